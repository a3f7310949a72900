package com.selmetia.util;

import android.content.DialogInterface;

/**
 * Negative button: only closes the dialog.
 */
class DismissClickListener2 implements DialogInterface.OnClickListener
{
	@Override
	public void onClick(DialogInterface dialog,int which)
	{
		dialog.dismiss();
	}
}
