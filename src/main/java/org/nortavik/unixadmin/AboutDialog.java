/*
 * Builds an alert dialog whose message is the app name, the installed version name and an about
 * text, closed by a single OK button.
 */
package org.nortavik.unixadmin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Shows the app's name and version.
 */
public class AboutDialog extends AlertDialog {

    public AboutDialog(Context context) {
        super(context);
        String version = "";
        // When the package lookup fails, the version stays empty and the message shows the name
        // followed by a lone space.
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        setMessage(context.getString(R.string.app_name) + " " + version + "\n\n" + context.getString(R.string.about_text));
        // A null listener means the button only dismisses the dialog.
        setButton(BUTTON_POSITIVE, context.getString(R.string.ok), (OnClickListener) null);
    }
}
