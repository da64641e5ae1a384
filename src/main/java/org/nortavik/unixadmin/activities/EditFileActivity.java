/*
 * Displays file text passed in intent extras ("content", "is_readable_only", "file_name",
 * "encoding") in an editable text area. In read-only mode an InputFilter rejects every change and
 * Save is hidden. Otherwise Save hands the current text and file name to an EditedFileSaver task.
 * Of the FileManagerInterface methods, only openProgressBar does any work; the rest return null or
 * do nothing. Billing is prepared in onCreate and told about each resume.
 */
package org.nortavik.unixadmin.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import org.nortavik.unixadmin.EditedFileSaver;
import org.nortavik.unixadmin.R;
import org.nortavik.unixadmin.billing.util.BillingHelper;
import org.nortavik.unixadmin.util.ActivityHelper;

public class EditFileActivity extends ActionBarActivity implements FileManagerInterface {

    private BillingHelper billingHelper;

    private EditText editText;

    private TextView fileNameTextView;

    private String fileName;

    private String content;

    private String encoding;

    private boolean isReadableOnly;

    private ActivityHelper activityHelper;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_file_activity);
        editText = (EditText) findViewById(R.id.edit_file_text_area);
        fileNameTextView = (TextView) findViewById(R.id.edit_file_name);

        Bundle data = getIntent().getExtras();

        // Extras are read on every creation; the text is set only when there is no saved state,
        // since a recreated EditText restores the edited text itself.
        content = data.getString("content");
        isReadableOnly = data.getBoolean("is_readable_only");
        fileName = data.getString("file_name");
        encoding= data.getString("encoding");
        if (savedInstanceState == null) {
            editText.setText(content);
        }
        fileNameTextView.setText(fileName);

        // Long lines scroll sideways instead of wrapping.
        editText.setHorizontallyScrolling(true);
        editText.setHorizontalScrollBarEnabled(true);


        activityHelper = new ActivityHelper(this);
        billingHelper = new BillingHelper(this, activityHelper);
        // Pairs with onActivityResume in onResume.
        billingHelper.prepareBillingForGp();



       initActionBar();
    }

    @Override
    public void onResume(){
        super.onResume();
        billingHelper.onActivityResume();
    }


    private void initActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(fileName);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i(getClass().getName(), "onCreateOptionsMenu");

        getMenuInflater().inflate(R.menu.edit_file_fragment, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        Log.i(getClass().getName(), "onPrepareOptionsMenu");

        // Hide "Save file" option if it is readableOnly file
        MenuItem saveFileMenu = menu.findItem(R.id.m_saveFile);
        MenuItem exit = menu.findItem(R.id.m_exit);

        // Exit is hidden only when a ConnectionListFragment sits in the connection_list container;
        // instanceof is also false for null.
        Fragment whatIsFragment = getSupportFragmentManager().findFragmentById(R.id.connection_list);

        if (whatIsFragment != null && whatIsFragment instanceof ConnectionListFragment) {
            exit.setVisible(false);
        }


        if (isReadableOnly) {
            // The filter returns the slice of dst that a change would replace, so nothing is
            // removed and nothing is inserted. Example: deleting "ab" puts "ab" back, and typing
            // "x" over a selection keeps the selection.
            editText.setFilters(new InputFilter[] {
                    new InputFilter() {
                        public CharSequence filter(CharSequence src, int start,
                                                   int end, Spanned dst, int dstart, int dend) {
                            return dst.subSequence(dstart, dend);
                        }
                    }
            });
            saveFileMenu.setVisible(false);
        } else {
            editText.setFocusable(true);
            // A pass-through filter replaces the read-only one, so edits apply unchanged.
            editText.setFilters(new InputFilter[] {
                    new InputFilter() {
                        public CharSequence filter(CharSequence src, int start,
                                                   int end, Spanned dst, int dstart, int dend) {
                            return src;
                        }
                    }
            });
            saveFileMenu.setVisible(true);
        }




        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        Log.i(getClass().getName(), "onOptionsItemSelected");

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button behaves like Back.
                super.onBackPressed();
                break;
            case R.id.m_exit:
                finish();
                result = true;
                break;
            case R.id.m_saveFile:
                EditedFileSaver editedFileSaver=new EditedFileSaver(EditFileActivity.this);
                // The save runs as an asynchronous task on the current text, and the menu call
                // returns true at once.
                editedFileSaver.execute(editText.getText().toString(), fileName);
                break;
            case R.id.m_back:
                super.onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * This activity is not a MainActivity, so callers receive null.
     */
    @Override
    public MainActivity getAct() {
        return null;
    }

    @Override
    public void openProgressBar(boolean show) {
        Log.i(getClass().getName(), "setProgressBar(" + show + ")");
        // The progress display is handled by ActivityHelper.
        activityHelper.openProgressBar(show);
    }

    @Override
    public void setTaskStillRunning(boolean running) {

    }

    @Override
    public void setCommandToSend(String command) {

    }

    @Override
    public String getCommandToSend() {
        return null;
    }

    @Override
    public EditText getInputConsole() {
        return null;
    }

    @Override
    public ScrollView getScrollView() {
        return null;
    }

    @Override
    public TextView getTerminal() {
        return null;
    }

    @Override
    public void onPostPaste(Boolean success, Boolean toTemp, String... pasteDirName) {

    }

    /**
     * Holds the "encoding" extra unless setEncoding has replaced it.
     */
    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }
}
