/*
 * Shows mobile data usage for the current month, for today and for each month of the current year
 * as a bar chart, and lets the user switch the usage warning on or off. onCreate reads the warning
 * flag from the launching intent and wires the back button. initComponents then binds and sizes
 * the views, and only after that can initBarChartView fill them, so this order must be kept. All
 * figures come from DbUtil queries on mobile-network rows and are converted from bytes to MB with
 * two decimals. Toggling the switch stores "0" (on) or "1" (off) and passes a setDataFlowWarn call
 * to MainActivity.mainActivity.sendJavascript.
 */
package com.ralviria.pinganyun;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralviria.pinganyunn.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * 流量统计设置
 */
public class DataFlowSetting extends Activity {

	private String TAG = DataFlowSetting.class.getCanonicalName();
	
	// 流量统计告警开关
	private ToggleButton dataflowWarnBtn;
	
	// 当月流量
	private TextView currMonthDataflow;
	
	// 当天流量
	private TextView todayDataflow;
	
	/** Chart */
	private LinearLayout chart;
	private RelativeLayout titleLayout;
	private LinearLayout dataflowWarnLayout;
	private LinearLayout dataFlowLayout;
	
	private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
	private XYSeries mCurrentSeries;
	private XYSeriesRenderer mCurrentRenderer;
	private String mDateFormat;
	
	/**
	 * Warning flag taken from the intent extra "dataflowWran", where "0" means the switch is on
	 * and any other value means off. It must be non-null before initComponents runs, because
	 * equals is called on it there.
	 */
	private String dataflowWran;
	
	private ImageButton backBtn;
    
	private GraphicalView mChartView;
	
	private void getValue() {
		dataflowWran = this.getIntent().getStringExtra("dataflowWran");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dataflow_setting);
		// Must run before initComponents, which reads dataflowWran.
		getValue();
		backBtn = (ImageButton) findViewById(R.id.btn_bck);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				DataFlowSetting.this.finish();
			}
		});
		// initComponents assigns chart, currMonthDataflow and todayDataflow, and initBarChartView
		// writes to them, so it has to come second.
		initComponents();
		initBarChartView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * 初始化柱状图
	 */
	private void initBarChartView() {
		// Largest monthly MB value seen, used to set the top of the y axis.
		double maxFlow = 0;
		List<Map<String, Object>> dataFlows = DbUtil.queryDataFlowEveryMonth(ConnectivityManager.TYPE_MOBILE);
		Map<String,Object> currMonthDataflowMap = DbUtil.queryDataFlowCurrMonth(ConnectivityManager.TYPE_MOBILE);
		Map<String,Object> todayDataflowMap = DbUtil.queryDataFlowToday(ConnectivityManager.TYPE_MOBILE);
		// The month and day queries return an empty map when no rows match, so get returns null
		// and toMBSize shows 0.0MB.
		currMonthDataflow.setText(String.valueOf(toMBSize((Double)currMonthDataflowMap.get("dataflow")))+"MB");
		todayDataflow.setText(String.valueOf(toMBSize((Double)todayDataflowMap.get("dataflow")))+"MB");
		// Thirteen slots let slot i hold month i directly; slot 0 stays 0 and sits under the "月份"
		// label at x 0.
		double[] data = new double[13];
		// index walks dataFlows, which holds only the months that have data, in ascending order,
		// with "month" as two-digit text such as "03". For example, rows for months 03 and 07 fill
		// data[3] and data[7], advance index at each match and leave every other month at 0.
		for(int i=1,index=0;i<=12;i++){
			if(dataFlows.size()>index
					&&Integer.valueOf(((String)dataFlows.get(index).get("month")))==i
					){
				if (index>=dataFlows.size()) {
					break;
				}
				data[i]=toMBSize((Double)dataFlows.get(index).get("dataflow"));
				maxFlow=Math.max(maxFlow, data[i]);
				index++;
			}else{
				data[i]=0;
			}
		}
		
		String[] titles = new String[] {"流量"};  
        ArrayList<double[]> value = new ArrayList<double[]>();
        value.add(data);
        
        int[] colors = new int[] { Color.rgb(124,199, 252)};
        ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressbar);
        progressBar.setVisibility(View.GONE);
        // The x range 0..12.5 leaves half a bar of room after December, and the y range
        // 0..maxFlow+50 keeps the tallest bar and its value label below the top. The progress bar
        // is hidden just before the chart is added.
        chart.addView(xychar(titles, value, colors, 13, 1, new double[] { 0, 12.5, 0, 50+maxFlow },new int[]{0,1,2,3,4,5,6,7,8,9,10,11,12}, "当年各月流量统计" ,true) ,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	
	}
	
	/**
	 * 字节转成MB，保留两位小数
	 * @param bytes 字节数，为空时按0计
	 * @return MB数
	 */
	private Double toMBSize(Double bytes){
		// Null counts as 0. The value is divided by 1024² and rounded to hundredths: 5,000,000
		// bytes gives 4.768..., times 100 is 476.8, which rounds to 477, giving 4.77.
		if (bytes==null) {
			bytes=0.0;
		}
		return Math.round((bytes/(1024.0*1024.0))*100)/100.0;
	}
	
	/**
	 * Builds one XYSeries and one renderer per title, pairing values.get(i)[k] with xValues[k].
	 * Each values array therefore must be no longer than xValues, and colors needs one entry per
	 * title.
	 */
	public GraphicalView xychar(String[] title, ArrayList<double[]> values,
			int[] colors, int xCount, int x1, double[] range,int[] xValues, String chartTitle,
			boolean showValues) {
		XYMultipleSeriesRenderer xyRenderer = new XYMultipleSeriesRenderer();
		XYMultipleSeriesDataset xyDataset = new XYMultipleSeriesDataset();
		for (int i = 0; i < title.length; i++) {
			XYSeries series = new XYSeries(title[i]);
			double[] seriesValues = values.get(i);
			for (int k = 0; k < seriesValues.length; k++) {
				series.add(xValues[k], seriesValues[k]);
			}
			xyDataset.addSeries(series);
			XYSeriesRenderer renderer = new XYSeriesRenderer();
			renderer.setColor(colors[i]);// 设置颜色
			renderer.setPointStyle(PointStyle.SQUARE);
			xyRenderer.addSeriesRenderer(renderer);
		}
		// A label count of zero hides the numeric labels on both axes; the x axis shows the text
		// labels added further down instead.
		xyRenderer.setXLabels(0);
		xyRenderer.setYLabels(0);
		xyRenderer.setXAxisMin(0);
		// setRange, called later, replaces these x limits with the values from range.
		xyRenderer.setXAxisMax(xCount-0.5);
		xyRenderer.setAxesColor(Color.rgb(205,205,205));
		xyRenderer.setXLabelsAlign(Paint.Align.CENTER);
		xyRenderer.setYLabelsAlign(Paint.Align.RIGHT);
		xyRenderer.setShowGrid(true);
		xyRenderer.setShowAxes(true);
		xyRenderer.setBarSpacing(0.2);
		xyRenderer.setInScroll(false);
		xyRenderer.setPanEnabled(false, false);
		xyRenderer.setClickEnabled(false);
		xyRenderer.setXLabelsColor(Color.rgb(136,136,136));
		xyRenderer.setYLabelsColor(0,Color.rgb(136,136,136));
		int length = xyRenderer.getSeriesRendererCount();
		xyRenderer.setChartTitle(chartTitle);
		
		xyRenderer.setLabelsColor(Color.rgb(136,136,136));
		xyRenderer.setMargins(new int[] {50, 50, 50, 50}); 
		xyRenderer.setLegendTextSize(20);//设定注释文字大小
		xyRenderer.setAxisTitleTextSize(20);//设定轴标题字体文字大小
		xyRenderer.setChartTitleTextSize(20);//设定图表标题文字大小
		xyRenderer.setLabelsTextSize(20);//设定显示数据的文字大小
		// range is {xMin, xMax, yMin, yMax}.
		xyRenderer.setRange(range);
		xyRenderer.setMarginsColor(Color.rgb(255,255,255));
		xyRenderer.setApplyBackgroundColor(true);
		xyRenderer.setBackgroundColor(Color.rgb(255,255,255));
		// length was read after every series renderer had been added, so each series draws value
		// labels on its bars when showValues is true.
		for (int i = 0; i < length; i++) {
			SimpleSeriesRenderer ssr = xyRenderer.getSeriesRendererAt(i);		
			ssr.setChartValuesTextAlign(Paint.Align.RIGHT);
			ssr.setChartValuesTextSize(20);
			ssr.setDisplayChartValues(showValues);//在条形上显示数字
		}
		xyRenderer.setPanEnabled(false);
		xyRenderer.setZoomEnabled(false);
		// Label positions match the x values 0..12 used for the data, with 1 to 12 being the
		// months.
		xyRenderer.addXTextLabel(0, "月份");
		xyRenderer.addXTextLabel(1, "1月");
		xyRenderer.addXTextLabel(2, "2月");
		xyRenderer.addXTextLabel(3, "3月");
		xyRenderer.addXTextLabel(4, "4月");
		xyRenderer.addXTextLabel(5, "5月");
		xyRenderer.addXTextLabel(6, "6月");
		xyRenderer.addXTextLabel(7, "7月");
		xyRenderer.addXTextLabel(8, "8月");
		xyRenderer.addXTextLabel(9, "9月");
		xyRenderer.addXTextLabel(10, "10月");
		xyRenderer.addXTextLabel(11, "11月");
		xyRenderer.addXTextLabel(12, "12月");
		xyRenderer.setYTitle("流量(MB)");
		
		return ChartFactory.getBarChartView(getApplicationContext(),
				xyDataset, xyRenderer, BarChart.Type.DEFAULT);
	}

	
	private void initComponents() {
		dataflowWarnBtn = (ToggleButton)findViewById(R.id.dataflow_warn_btn);
		// Checked means the warning is on, which matches the value "0".
		dataflowWarnBtn.setChecked(dataflowWran.equals("0"));
		dataflowWarnBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton btnView, boolean isChecked) {
				// Each change swaps the switch image and rewrites dataflowWran, then passes a
				// string such as "setDataFlowWarn(0)" to MainActivity.mainActivity.sendJavascript.
				if(isChecked){
					btnView.setBackgroundResource(R.drawable.switch_on);
					dataflowWran="0";
				}else{
					btnView.setBackgroundResource(R.drawable.switch_off);	
					dataflowWran="1";
				}
				MainActivity.mainActivity.sendJavascript("setDataFlowWarn("+dataflowWran+")");
			}
		});
		currMonthDataflow=(TextView)findViewById(R.id.currMonth_dataflow);
		todayDataflow=(TextView)findViewById(R.id.today_dataflow);
		chart =(LinearLayout)findViewById(R.id.chart);
		
		// Screen size in pixels, used to size the data area.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
	
		dataFlowLayout = (LinearLayout)findViewById(R.id.data_flow_ll);
		
		dataflowWarnLayout = (LinearLayout)findViewById(R.id.dataflow_warn_ll);
		
		titleLayout = (RelativeLayout)findViewById(R.id.big_title_rl);
		
		ViewGroup.LayoutParams dataFlowParams = dataFlowLayout.getLayoutParams();
		// The data area takes the screen height left after the title bar, the warning row and 40
		// px, e.g. 1920 − 96 − 120 − 40 = 1664. It reads the heights stored in those layouts'
		// params, so they need fixed pixel heights; MATCH_PARENT and WRAP_CONTENT are negative
		// constants and would be subtracted as such.
		dataFlowParams.height = dm.heightPixels -titleLayout.getLayoutParams().height-dataflowWarnLayout.getLayoutParams().height-40;
		dataFlowParams.width = dm.widthPixels;
		dataFlowLayout.setLayoutParams(dataFlowParams);
		
		ViewGroup.LayoutParams chartParams = chart.getLayoutParams();
		// The chart is 40 px shorter than its container, which is 1624 in the example above.
		chartParams.height = dataFlowParams.height-40;
		chart.setLayoutParams(chartParams);
		
		
		// setChecked ran before the listener was attached, so the listener never set the first
		// image; it is set here to match the initial state.
		if(dataflowWran.equals("0")){
			dataflowWarnBtn.setBackgroundResource(R.drawable.switch_on);
		}else{
			dataflowWarnBtn.setBackgroundResource(R.drawable.switch_off);
		}
	}
}
