/*
 * Builds a Toast with a custom layout whose message, background shape and icon depend on a numeric
 * type from 1 to 5.
 */
package com.travel.app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import id.traveldata.android.R;

public class CustomToast extends Toast {
	
	/**
	 * Type codes passed to makeToast; the branches there compare against these same literal
	 * values.
	 */
	public static int TYPE_SUCCESS = 1;
	
	public static int TYPE_WARNING = 2;
	
	public static int TYPE_ERROR = 3;
	
	public static int TYPE_INFO = 4;
	
	public static int TYPE_DEFAULT = 5;
	
	public static Toast makeToast(Context context, String text, int duration, int type){
		
		Toast toast = new Toast(context);
		toast.setDuration(duration);

		
		@SuppressLint({"ResourceType", "InflateParams"}) View layout = View.inflate(context, R.layout.toast_layout, null);
		
		TextView messageView = layout.findViewById(R.id.toast_text);
		LinearLayout layoutType = layout.findViewById(R.id.toast_type);
		ImageView iconView = layout.findViewById(R.id.toast_icon);
		
		messageView.setText(text);
		
		// Types 1 to 4 each set a coloured background shape and a matching icon; for example, type
		// 3 gives error_shape with the close icon. Any other value leaves the layout's own
		// background and icon as inflated.
		if(type == 1) {
			layoutType.setBackgroundResource(R.drawable.success_shape);
			iconView.setImageResource(R.drawable.ic_check_black_24dp);
		}else if(type == 2) {
			layoutType.setBackgroundResource(R.drawable.warning_shape);
			iconView.setImageResource(R.drawable.ic_warning_black_24dp);
		}else if(type == 3) {
			layoutType.setBackgroundResource(R.drawable.error_shape);
			iconView.setImageResource(R.drawable.ic_close_black_24dp);
		}else if(type == 4) {
			layoutType.setBackgroundResource(R.drawable.info_shape);
			iconView.setImageResource(R.drawable.ic_info_outline_black_24dp);
		}else if(type == 5) {
			layoutType.setBackgroundResource(R.drawable.default_shape);
			// The default type keeps the plain shape and removes the icon from the layout
			// entirely.
			iconView.setVisibility(View.GONE);
		}
		
		toast.setDuration(duration);
		toast.setView(layout);
		
		return toast;
	}

	protected CustomToast() {
		super(null);
	}

}
