/*
 * Loading dialog that shows a layout resource as its content, by default loading_dialog_view,
 * unless the second constructor supplies another.
 */
package com.soldavex.app.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

import com.soldavex.app.R;

public class LoadingDialogView extends AlertDialog
{
	private int mResId = R.layout.loading_dialog_view;

	public LoadingDialogView(Context context)
	{
		super(context);
	}

	public LoadingDialogView(Context context, int resId)
	{
		this(context);
		mResId = resId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout is applied only when the dialog is first created, so the resource chosen in
		// the constructor is the one shown.
		setContentView(mResId);
	}

}
