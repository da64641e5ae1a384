/*
 * Exercises the main activity's menu and the settings screens under Robolectric: settings headers
 * and their keys, premium-only terminal colour preferences, About, purchase and donation items,
 * the rate link, the timing of the help prompt, ad visibility and the back button. Settings are
 * reached by taking the intent that the settings item starts and building PrefActivity from it.
 * Each header's fragment is then opened in its own PrefActivity. Premium state is switched through
 * app().setPremium, and values are read back from the default shared preferences.
 */
package org.nortavik.unixadmin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.nortavik.unixadmin.AppTestSupport;
import org.nortavik.unixadmin.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest extends AppTestSupport {

    /**
     * Row i lists the keys that must exist on the screen of header i, so the rows must follow the
     * header order, all seven of them.
     */
    private static final String[][] KEYS = {
            {"use_pre_auth_password", "use_external_editor", "use_back_btn", "use_suggestion"},
            {"ssh_font_size_new", "ssh_font_type", "ssh_font_typeface", "ssh_font_color", "ssh_back_color",
                    "ssh_on_off_text_highlighting", "ssh_hide_spec_characters", "ssh_default_timeout_new"},
            {"telnet_font_size_new", "telnet_font_type", "telnet_font_typeface", "telnet_font_color", "telnet_back_color",
                    "telnet_on_off_text_highlighting", "telnet_hide_spec_characters", "telnet_default_timeout_new"},
            {"ftp_user_dir_as_root", "ftp_default_timeout_new"},
            {"ftps_user_dir_as_root", "ftps_default_timeout_new"},
            {"sftp_user_dir_as_root", "sftp_default_timeout_new"},
            {"webdav_default_timeout_new"}};

    private static List<PreferenceActivity.Header> headers() throws Exception {
        clickMenu(startMain(), R.id.m_settings);
        // Robolectric only records started activities, so the settings activity is built from the
        // captured intent.
        Intent settings = shadowOf(main()).getNextStartedActivity();
        PrefActivity activity = Robolectric.buildActivity(PrefActivity.class, settings).setup().get();
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        activity.onBuildHeaders(headers);
        return headers;
    }

    /**
     * The one-slot array hands the controller back to the caller, which later uses the activity
     * for strings and for the home button; each call overwrites it.
     */
    private static PreferenceFragment screen(PreferenceActivity.Header header, ActivityController<PrefActivity>[] holder) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrefActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, header.fragment)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, header.fragmentArguments);
        holder[0] = Robolectric.buildActivity(PrefActivity.class, intent).setup();
        idle();
        // The screen's preference fragment is expected as the first fragment of the new activity.
        return (PreferenceFragment) holder[0].get().getFragmentManager().getFragments().get(0);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void settingsHeadersOpenScreensWithTheKeysTheCodeReads() throws Exception {
        List<PreferenceActivity.Header> headers = headers();
        assertEquals(7, headers.size());
        @SuppressWarnings("unchecked")
        ActivityController<PrefActivity>[] holder = new ActivityController[1];
        for (int i = 0; i < headers.size(); i++) {
            PreferenceFragment fragment = screen(headers.get(i), holder);
            for (String key : KEYS[i]) {
                assertNotNull(key, fragment.findPreference(key));
            }
        }
        // font sizes are chosen from a list, so the terminal always parses a number
        for (String protocol : new String[]{"ssh", "telnet"}) {
            ListPreference size = (ListPreference) screen(headers.get(protocol.equals("ssh") ? 1 : 2), holder)
                    .findPreference(protocol + "_font_size_new");
            for (CharSequence value : size.getEntryValues()) {
                // parseFloat throws on any entry that is not a number, which fails the test.
                Float.parseFloat(value.toString());
            }
            size.setValue("18");
            assertEquals("18", prefs().getString(protocol + "_font_size_new", null));
        }

        // The home item finishes the settings activity.
        holder[0].get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(holder[0].get().isFinishing());
    }

    private static void click(Preference preference) throws Exception {
        // Preference.onClick is not public, so it is called through reflection to run the
        // preference's own click behaviour, such as toggling or opening a dialog.
        Method onClick = Preference.class.getDeclaredMethod("onClick");
        onClick.setAccessible(true);
        onClick.invoke(preference);
        // The click listener is invoked separately, because calling onClick does not trigger it.
        if (preference.getOnPreferenceClickListener() != null) {
            preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        }
        idle();
    }

    @Test
    public void terminalColoursAndHighlightingArePremiumOnly() throws Exception {
        List<PreferenceActivity.Header> headers = headers();
        @SuppressWarnings("unchecked")
        ActivityController<PrefActivity>[] holder = new ActivityController[1];
        for (String protocol : new String[]{"ssh", "telnet"}) {
            PreferenceFragment fragment = screen(headers.get(protocol.equals("ssh") ? 1 : 2), holder);
            app().setPremium(false);
            // Without premium, the font colour item opens the payment dialog instead of the colour
            // choice.
            click(fragment.findPreference(protocol + "_font_color"));
            assertEquals(holder[0].get().getString(R.string.give_money_header),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            click(fragment.findPreference(protocol + "_on_off_text_highlighting"));
            // Highlighting still toggles on without premium, and the font colour reads back as
            // white.
            assertTrue(prefs().getBoolean(protocol + "_on_off_text_highlighting", false));
            assertEquals(Color.WHITE, prefs().getInt(protocol + "_font_color", 0));

            app().setPremium(true);
            click(fragment.findPreference(protocol + "_back_color"));
            // Item 4 of the colour list stores green.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
            assertEquals(Color.GREEN, prefs().getInt(protocol + "_back_color", 0));
            click(fragment.findPreference(protocol + "_on_off_text_highlighting"));
            // A second click toggles highlighting back off.
            assertFalse(prefs().getBoolean(protocol + "_on_off_text_highlighting", true));
        }
    }

    @Test
    public void aboutShowsTheProgramDialog() throws Exception {
        clickMenu(startMain(), R.id.m_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals(main().getString(R.string.about_program), shadowOf(about).getTitle().toString());
    }

    @Test
    public void purchasesAndDonationsAreRefusedByTheStandIn() throws Exception {
        startMain();
        assertTrue(menuItemVisible(main(), R.id.m_buy_full));
        clickMenu(main(), R.id.m_buy_full);
        // Each failure shows a toast that begins with the purchase_failed text, followed by
        // further detail.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main().getString(R.string.purchase_failed)));
        for (int i = 0; i < 3; i++) {
            ShadowToast.reset();
            clickMenu(main(), R.id.m_donate);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main().getString(R.string.purchase_failed)));
        }
        assertFalse(app().isPremium());
        app().setPremium(true);
        // Once premium is set, the buy item is hidden.
        assertFalse(menuItemVisible(main(), R.id.m_buy_full));
    }

    @Test
    public void rateOpensTheStorePageOrTheWebPage() throws Exception {
        startMain();
        clickMenu(main(), R.id.m_give_mark);
        assertEquals("market", shadowOf(main()).getNextStartedActivity().getData().getScheme());

        // From here on, starting an activity that no registered component handles throws, so the
        // market link fails and the app falls back to an http link, which the browser filter added
        // below accepts.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browse");
        shadowOf(main().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(main().getPackageManager()).addIntentFilterForActivity(browser, filter);
        clickMenu(main(), R.id.m_give_mark);
        assertEquals("http", shadowOf(main()).getNextStartedActivity().getData().getScheme());
    }

    private static int helpPrompts() {
        int count = 0;
        // Counts every alert titled need_help shown so far in this test, including dialogs from
        // earlier activities.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && RuntimeEnvironment.getApplication().getString(R.string.need_help)
                    .equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void helpPromptFollowsItsRules() throws Exception {
        SharedPreferences history = RuntimeEnvironment.getApplication().getSharedPreferences("all_ua_history", 0);
        for (int i = 0; i < 15; i++) {
            // Clearing the history before each build makes every one of the 15 starts look like a
            // first start.
            history.edit().clear().commit();
            Robolectric.buildActivity(MainActivity.class).setup();
        }
        assertEquals("never on a first start", 0, helpPrompts());

        app().setPremium(true);
        MainActivity activity = startMain();
        for (int i = 0; i < 60; i++) {
            activity.showDialogWithHelpAsk();
        }
        assertEquals("never for premium", 0, helpPrompts());

        app().setPremium(false);
        // The prompt may take several calls to appear, so the loop stops at the first one, up to
        // 60 calls.
        for (int i = 0; i < 60 && helpPrompts() == 0; i++) {
            activity.showDialogWithHelpAsk();
        }
        assertEquals(1, helpPrompts());
        // Showing the prompt stores its time, and that time blocks any further prompt during the
        // next 60 calls.
        long asked = history.getLong("time_of_last_help_asked", 0);
        assertTrue(asked > 0);
        for (int i = 0; i < 60; i++) {
            activity.showDialogWithHelpAsk();
        }
        assertEquals("not again within two days", 1, helpPrompts());
    }

    @Test
    public void adsShowWithoutPremiumAndHideWithIt() throws Exception {
        startMain();
        assertEquals(View.VISIBLE, main().findViewById(R.id.adView).getVisibility());
        app().setPremium(true);
        // Ad visibility is updated only after a pause and resume; switching premium alone is not
        // enough for this check.
        controller.pause().resume();
        idle();
        assertEquals(View.GONE, main().findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void backClosesThePaneThenExitsOnTheSecondPress() throws Exception {
        startMain();
        assertTrue(main().getSlidingPaneLayout().isOpen());
        main().onBackPressed();
        idle();
        assertFalse(main().getSlidingPaneLayout().isOpen());

        main().onBackPressed();
        // The first back press after the pane is closed only shows a toast.
        assertEquals(main().getString(R.string.back_handler_in_main), ShadowToast.getTextOfLatestToast());
        assertFalse(main().isFinishing());
        // 2.1 seconds pass, so the earlier press no longer counts: the next press shows the toast
        // again, and only the press right after it finishes the activity.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        main().onBackPressed();
        assertFalse(main().isFinishing());
        main().onBackPressed();
        assertTrue(main().isFinishing());
    }

    @Test
    public void exitFinishes() throws Exception {
        clickMenu(startMain(), R.id.m_exit);
        assertTrue(main().isFinishing());
    }
}
