/*
 * Static helpers that compare the running API level with fixed releases, ask an activity to
 * rebuild its options menu, and read the theme background color.
 */
package org.nortavik.unixadmin.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v7.app.ActionBarActivity;

public class VersionHelper {

	private static int backgroundColor;

	public static void refreshActionBarMenu(ActionBarActivity activity) {
        activity.supportInvalidateOptionsMenu();
	}

	public static boolean isMoreThenHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
	
	public static boolean isMoreThen14() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
	
	public static int getBackgroundColor(Context context) {
		// Zero marks "not read yet", so the first context's theme sets the cached color for the
		// process; a theme color of exactly 0 is read again on each call.
		if (backgroundColor == 0){
			TypedArray ta = context.getTheme().obtainStyledAttributes(new int[] {
				android.R.attr.colorBackground,
			    android.R.attr.textColorPrimary,
			});
			// Index 0 is colorBackground; the fallback applies when the theme leaves it unset.
			backgroundColor = ta.getColor(0, 0x00FF00FF);
			ta.recycle();
		}
		return backgroundColor;
	}
}
