/*
 * Looks up resources by name through the context given to init, which must run first or every
 * lookup fails on the null context.
 */
package com.torvenix.sdk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Finds the app's resources by name.
 */
public final class ResourceHelper {
	private static Context context;

	public static void init(Context ctx) {
		context = ctx;
	}

	/**
	 * getIdentifier gives 0 for an unknown name; every ".xml" is removed first, so "dialog.xml"
	 * and "dialog" resolve to the same layout.
	 */
	private static int getId(String name, String type) {
		return context.getResources().getIdentifier(name.replace(".xml", ""), type, context.getPackageName());
	}

	public static View loadLayout(String name) {
		return LayoutInflater.from(context).inflate(getId(name, "layout"), null);
	}

	public static Drawable loadDrawable(String name) {
		int id = getId(name, "drawable");
		return id == 0 ? null : context.getResources().getDrawable(id, context.getTheme());
	}

	public static View findViewByName(View view, String idName) {
		return view.findViewById(getId(idName, "id"));
	}
}
