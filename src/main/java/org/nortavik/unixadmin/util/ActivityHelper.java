/*
 * Bundles UI chores for one activity: a reusable progress dialog, banner and interstitial ads,
 * purchase, donation, rating and help dialogs, a file-type picker and a network check. Both
 * openProgressBar overloads reconfigure and show the same ProgressDialog built in the constructor,
 * or dismiss it, so the mode set last decides its look. The ad methods branch on the application's
 * isAmazon() flag, change views through runOnUiThread, and keep the Amazon view in a field that
 * destroy() later releases. Purchase and donation choices go to
 * BillingHelper.upgradeToPremiumOrDonate as product id strings.
 */
package org.nortavik.unixadmin.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdTargetingOptions;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;

import java.text.NumberFormat;
import java.util.Arrays;

import org.nortavik.unixadmin.R;
import org.nortavik.unixadmin.activities.MainActivity;
import org.nortavik.unixadmin.billing.util.BillingHelper;
import org.nortavik.unixadmin.billing.util.IabHelper;

public class ActivityHelper {

    public static final int RC_REQUEST = 10001;

    Activity activity;

    /**
     * Static, so all instances share it; each constructor overwrites it with getClass().getName(),
     * and it stays null until the first instance is built.
     */
    private static String TAG;

    /**
     * Builds the shared dialog at once, so the activity must already be usable as a dialog
     * context.
     */
    public ActivityHelper(Activity activity) {
        this.activity = activity;
        TAG = getClass().getName();
        buildProgressDialog();
    }

    /**
     * One dialog serves both modes, so anything one mode sets and the other does not, such as the
     * title, the cancel button or the message when no name is given, carries over.
     */
    private ProgressDialog progressDialog;

    private AdLayout amazonAdView;

    private IabHelper mHelper;

    private void buildProgressDialog() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    }

    /**
     * true calls show() only when the dialog is not already visible, so repeated calls do not
     * stack; false dismisses it, and any Throwable from dismiss is logged and swallowed so hiding
     * never throws to the caller.
     */
    public void openProgressBar(boolean isSetting) {

        Log.i(getClass().getName(), "setProgressBar(" + isSetting + ")");

        if (isSetting) {
            formIndeterminateProgressDialog();
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } else {
            try {
                progressDialog.dismiss();
            } catch (Throwable e) {
                Log.e(TAG, "", e);
            }
        }

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void formIndeterminateProgressDialog() {
        progressDialog.setMessage(activity.getString(R.string.loading));
        progressDialog.setIndeterminate(true);
        // These two setters need API 11, hence the version check and @TargetApi; passing null
        // hides the count and percentage text under the bar.
        if (VersionHelper.isMoreThenHoneycomb()) {
            try {
                progressDialog.setProgressNumberFormat(null);
                progressDialog.setProgressPercentFormat(null);
            } catch (NullPointerException e) {
            }
        }

        progressDialog.setCancelable(true);
    }

    /**
     * Same show and dismiss contract as the one-argument overload, with a bar at progress out of
     * max. Both are narrowed to int, so they must fit: a max of 3,000,000,000 would become
     * -1,294,967,296. cancelable must be non-null by the time the cancel button is pressed.
     */
    public void openProgressBar(final boolean isSetting, String name,
                                long max, long progress, final Cancelable cancelable) {

        Log.i(getClass().getName(), "setProgressBar(" + isSetting + ")");

        if (isSetting) {
            formProgressDialogWithProgress(name, (int) max, progress, cancelable);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } else {
            try {
                progressDialog.dismiss();
            } catch (Throwable e) {
                Log.e(TAG, "", e);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void formProgressDialogWithProgress(String name, int max, long progress, final Cancelable cancelable) {
        if (name != null && name.length() > 0){
            progressDialog.setMessage(name);
        }
        progressDialog.setTitle(activity.getString(R.string.loading));
        // Back press cannot close this mode, so the negative button below is the only way out for
        // the user, and it always calls cancelable.cancel() before dismissing.
        progressDialog.setCancelable(false);
        // Max is set before progress, since the dialog limits progress to the current max.
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(max);
        progressDialog.setProgress((int) progress);
        if (VersionHelper.isMoreThenHoneycomb()) {
            progressDialog.setProgressNumberFormat(activity.getString(R.string.download_progress));
            progressDialog.setProgressPercentFormat(NumberFormat.getPercentInstance());
        }
        // Registered again on every call, so the listener always holds the cancelable of the
        // latest call.
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        cancelable.cancel();
                        progressDialog.dismiss();
                    }
                });
    }

    /**
     * Returns without doing anything for a non-null activity that is not a MainActivity; otherwise
     * the banner chosen by isAmazon() is enabled, shown and loaded on the UI thread. The
     * application must be a GlobalSaver or the cast throws.
     */
    public void showAd() {
        if (!(activity instanceof MainActivity) && activity != null){
            return;
        }
        if (!((GlobalSaver)activity.getApplication()).isAmazon()){
            final AdView adView = (AdView) activity.findViewById(R.id.adView);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adView != null) {
                        AdRequest adRequest = new AdRequest();
                        adView.loadAd(adRequest);
                        // The banner is loaded again here after being made visible, so the view
                        // gets two load requests per call.
                        adView.setEnabled(true);
                        adView.setVisibility(View.VISIBLE);
                        adView.loadAd(new AdRequest());
                    }
                    // Create the interstitial
                    if (MainActivity.interstitial == null) {
                        // The field is static, so the interstitial is created and loaded only
                        // while it is still null, however many helpers call showAd.
                        MainActivity.interstitial = new InterstitialAd(activity, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                        AdRequest adRequest = new AdRequest();
                    	MainActivity.interstitial.loadAd(adRequest);
                    }
                }
            });
        } else {
            // The layout must contain amazon_adview, since the Runnable uses it without a null
            // check; keeping it in the field lets destroy() release it.
            amazonAdView = (AdLayout) activity.findViewById(R.id.amazon_adview);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    amazonAdView.setEnabled(true);
                    amazonAdView.setVisibility(View.VISIBLE);
                    AdTargetingOptions adOptions = new AdTargetingOptions();
                    amazonAdView.loadAd(adOptions);
                }
            });
        }
    }

    /**
     * Uses the same MainActivity guard as showAd; the banner is disabled and set to GONE, and the
     * Amazon view is destroyed as well.
     */
    public void hideAd() {
        if (!(activity instanceof MainActivity) && activity != null) {
            return;
        }
        if (!((GlobalSaver)activity.getApplication()).isAmazon()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AdView adView = (AdView) activity.findViewById(R.id.adView);
                    if (adView != null) {
                        AdRequest adRequest = new AdRequest();
                        adView.loadAd(adRequest);
                        adView.setEnabled(false);
                        adView.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            amazonAdView = (AdLayout) activity.findViewById(R.id.amazon_adview);
        	    activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    amazonAdView.setEnabled(false);
                    amazonAdView.setVisibility(View.GONE);
                    amazonAdView.destroy();
                }
            });
        }
    }


    /**
     * string is a resource id used as the title; Buy requests the proversion product, and Cancel
     * has an empty listener because AlertDialog closes itself on any button click.
     */
    public void showDialogWithPurchase(int string, final BillingHelper billingHelper) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                    billingHelper.upgradeToPremiumOrDonate("proversion");
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        }).setTitle(string)
                .setMessage(Html.fromHtml(activity.getString(R.string.give_money_text)));
        AlertDialog dialog = builder.create();
        // The message TextView only exists once the dialog is shown, so its text size is set after
        // show().
        dialog.show();
        ((TextView)dialog.findViewById(android.R.id.message)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
    }

    public void showAskHelpDialog(final BillingHelper billingHelper){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                billingHelper.upgradeToPremiumOrDonate("proversion");
            }
        }).setNeutralButton(R.string.give_mark, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                rateApplication();
            }
        }).setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        }).setTitle(R.string.need_help)
                .setMessage(Html.fromHtml(activity.getString(R.string.need_help_text)));

        AlertDialog dialog = builder.create();
        dialog.show();
        // Runs after show() for the same reason as in showDialogWithPurchase; only email addresses
        // in the message become tappable.
        Linkify.addLinks((TextView)dialog.findViewById(android.R.id.message), Linkify.EMAIL_ADDRESSES);

        // Records the current time in milliseconds each time the dialog appears, whatever button
        // is then chosen; commit() writes synchronously.
        SharedPreferences setting = activity.getSharedPreferences(Data.ALL, Activity.MODE_PRIVATE);
        setting.edit().putLong(Data.TIME_OF_LAST_HELP_ASKED, System.currentTimeMillis()).commit();

    }

    public IabHelper getmHelper() {
        return mHelper;
    }

    /**
     * Adapter order and switch cases must match: tapping "3$", position 1, sends "three_dollar".
     */
    public void showPickDonateSumDialog(final BillingHelper billingHelper) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.select_donate_sum);


        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                activity, android.R.layout.select_dialog_item);
        adapter.add("1$");
        adapter.add("3$");
        adapter.add("5$");

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        billingHelper.upgradeToPremiumOrDonate("one_dollar");
                        break;
                    case 1:
                        billingHelper.upgradeToPremiumOrDonate("three_dollar");
                        break;
                    case 2:
                        billingHelper.upgradeToPremiumOrDonate("five_dollar");
                        break;
                }
            }

        });

        AlertDialog dlg = builder.create();
        dlg.show();

    }
 
	public void setmHelper(IabHelper mHelper) {
		this.mHelper = mHelper;
	}

    /**
     * When isAmazon() is false it tries a market: URI and falls back to the web page if no app
     * handles that scheme; otherwise it opens the web URL with no fallback, so an
     * ActivityNotFoundException there reaches the caller.
     */
    public void rateApplication(){
        if (!((GlobalSaver)activity.getApplication()).isAmazon()){
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://details?id=" + activity.getPackageName())));
            } catch (ActivityNotFoundException e) {
                activity.startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
            }
        } else {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + activity.getPackageName())));
        }
    }


    public void showSelectFileTypeDialog(final String fileName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.select_file_type);


        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                activity, android.R.layout.select_dialog_item, Arrays.asList(activity
                .getResources().getStringArray(R.array.file_types)));

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        ((MainActivity)activity).openFileInExternalEditor(fileName, "text/*");
                        break;
                    case 1:
                        ((MainActivity)activity).openFileInExternalEditor(fileName, "video/*");
                        break;
                    case 2:
                        ((MainActivity)activity).openFileInExternalEditor(fileName, "image/*");
                        break;
                    case 3:
                        ((MainActivity)activity).openFileInExternalEditor(fileName, "audio/*");
                        break;
                    case 4:
                        ((MainActivity)activity).openFileInExternalEditor(fileName, null);
                        break;
                }
            }

        });

        AlertDialog dlg = builder.create();
        dlg.show();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check if we are connected
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Returns true at once for "local fs" in any case, or when a network is connected. Otherwise
     * it shows a warning and returns false without waiting; OK opens system settings with request
     * code 0. protocolName must be non-null.
     */
    public boolean checkIfNetworkEnabled(String protocolName) {
        if (protocolName.equalsIgnoreCase("local fs") || isNetworkAvailable()) {
            return true;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.drawable.warining);
        builder.setTitle(R.string.no_internet_connection);
        builder.setMessage(R.string.please_activ_it);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivityForResult(
                                new Intent(Settings.ACTION_SETTINGS), 0);
                    }
                });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
        return false;
    }

    /**
     * Only the Amazon banner is held here; it is set only if showAd or hideAd looked it up.
     */
    public void destroy() {
        if (amazonAdView != null) {
            amazonAdView.destroy();
        }
    }
}
