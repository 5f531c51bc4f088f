/*
 * Shows a modal progress dialog built from the w38s_progress_dialog layout, with an optional
 * message and a cancelable flag. A Builder collects the settings, and create returns an unshown
 * LoadingDialog. show then inflates the view and builds and displays a new AlertDialog. dismiss
 * and isShowing work on the dialog from the last show call.
 */
package com.w38s.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import id.traveldata.android.R;

public class LoadingDialog
{
	/**
	 * This stays null until show is called, which is why dismiss and isShowing check it.
	 */
	AlertDialog dialog;
	Builder builder;

	private LoadingDialog(Builder builder)
	{
		this.builder = builder;
	}

	public void dismiss()
	{
		// Calling dismiss before show, or after the dialog has closed, does nothing.
		if(dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}
	}

	public boolean isShowing()
	{
		return dialog != null && dialog.isShowing();
	}

	/**
	 * Each call inflates a new view and creates a new AlertDialog, which replaces the dialog
	 * field.
	 */
	public void show()
	{
		View view = View.inflate(builder.context, R.layout.w38s_progress_dialog, null);
		MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(builder.context);

		// Without a message, the layout's own text is left as it is. setSelected(true) lets a
		// marquee-ellipsized TextView scroll.
		if(builder.message != null)
		{
			TextView messageView = view.findViewById(R.id.message);
			messageView.setText(builder.message);
			messageView.setSelected(true);
		}

		dialogBuilder.setView(view);
		// cancelable defaults to false, so the back key and outside taps do not close the dialog.
		dialogBuilder.setCancelable(builder.cancelable);

		dialog = dialogBuilder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialogInterface)
			{

			}
		});

		// The window background is made transparent, so only the layout's own shape is drawn.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.show();

	}

	public static class Builder
	{
		private final Context context;
		private String message = null;
		private boolean cancelable = false;

		public Builder(Context context)
		{
			this.context = context;
		}

		/**
		 * create does not show the dialog. Callers must call show on the result.
		 */
		public LoadingDialog create()
		{
			return new LoadingDialog(this);
		}

		public Builder setCancelable(boolean cancelable)
		{
			this.cancelable = cancelable;
			return this;
		}

		public Builder setMessage(String message)
		{
			this.message = message;
			return this;
		}

	}

}
