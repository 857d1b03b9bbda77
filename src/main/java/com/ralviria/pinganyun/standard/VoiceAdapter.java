/*
 * Backs a list view with voice recording records, each a map of string fields. The list is held by
 * reference; count, item lookup and row binding all read it by position, and each row shows the
 * map's filetime, createtime and filepath values in three text views.
 */
package com.ralviria.pinganyun.standard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralviria.pinganyunn.R;

import java.util.List;
import java.util.Map;

public class VoiceAdapter extends BaseAdapter{

    protected static final String TAG = "VoiceAdapter";
    private List<Map<String,String>> voices;
    private Context context;

    /**
     * The list is stored without copying, so changes made to it elsewhere appear on the next
     * refresh.
     */
    public VoiceAdapter(Context context, List<Map<String,String>> voices) {
        this.context = context;
        this.voices = voices;


    }


    @Override
    public int getCount() {
        return voices.size();
    }

    @Override
    public Object getItem(int index) {

        return voices.get(index);
    }

    @Override
    public long getItemId(int index) {

        // The position serves as the id, so ids shift whenever the list is reordered.
        return index;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; voice_item is inflated only when none is given.
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.voice_item,null);
        }

        // A key missing from the map yields null, which a TextView shows as empty text.
        String filetime = voices.get(position).get("filetime");
        String filepath = voices.get(position).get("filepath");
        String createtime = voices.get(position).get("createtime");


        //实例化
        TextView voice_length_tv = (TextView) convertView.findViewById(R.id.voice_length_tv);
        TextView voice_ctreatetime_tv = (TextView) convertView.findViewById(R.id.voice_ctreatetime_tv);
        TextView voice_filepath_tv = (TextView) convertView.findViewById(R.id.voice_filepath_tv);

        //绑定数据
        voice_length_tv.setText(filetime);
        voice_ctreatetime_tv.setText(createtime);
        voice_filepath_tv.setText(filepath);

        return convertView;



    }
}
