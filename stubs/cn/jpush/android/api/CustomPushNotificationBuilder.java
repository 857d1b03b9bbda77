// Stand-in of the JPush SDK: a notification drawn with the app's own layout and the ids of its icon, title and text.
package cn.jpush.android.api;

import android.content.Context;

public class CustomPushNotificationBuilder extends BasicPushNotificationBuilder {

	public final int layout;
	public final int iconId;
	public final int titleId;
	public final int textId;

	public int layoutIconDrawable;

	public CustomPushNotificationBuilder(Context context, int layout, int iconId, int titleId, int textId) {
		super(context);
		this.layout = layout;
		this.iconId = iconId;
		this.titleId = titleId;
		this.textId = textId;
	}
}
