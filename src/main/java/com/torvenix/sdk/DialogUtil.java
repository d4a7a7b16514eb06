/*
 * Only builds the dialog with the given message; nothing appears until the caller calls show().
 */
package com.torvenix.sdk;

import android.app.AlertDialog;
import android.content.Context;

/**
 * 对话框
 */
public final class DialogUtil {
	public static AlertDialog createLoadingDialog(Context context, String msg) {
		return new AlertDialog.Builder(context).setMessage(msg).create();
	}
}
