/*
 * Writes edited text back to a file on a background thread and reports the outcome as a toast.
 * onPreExecute shows the progress bar and doInBackground saves. onProgressUpdate shows the message
 * and hides the bar, and onPostExecute hides it again. The encoding is read from the edit activity
 * once, when the task is built, and is used to convert file names in both directions.
 */
package org.nortavik.unixadmin;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.nortavik.unixadmin.activities.EditFileActivity;
import org.nortavik.unixadmin.activities.FileManagerFragment;
import org.nortavik.unixadmin.util.Data;
import org.nortavik.unixadmin.util.StringUtil;

public class EditedFileSaver extends AsyncTask<String, String, Void> {

    private final EditFileActivity editFile;
    private String encoding;

    public EditedFileSaver(EditFileActivity editFileActivity){
        this.editFile = editFileActivity;
        this.encoding = editFile.getEncoding();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        editFile.openProgressBar(true);
    }

    @Override
    protected Void doInBackground(String... params) {
        // execute must receive the content first and the encoded file name second; with fewer than
        // two arguments this throws before anything is written.
        clickOnSaveBtnInFileEdit(params[0], params[1]);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        editFile.openProgressBar(false);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // Failures send the error signal first and the message second; any other first value means
        // the file was saved.
        if (Data.PROGRESS_ERROR_SIGNAL.equals(values[0])) {
            Toast.makeText(editFile, editFile.getString(R.string.error_during_file_saving)
                + "; " + values[1], Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(editFile, editFile.getString(R.string.file_saved), Toast.LENGTH_LONG).show();
        }
        editFile.openProgressBar(false);
    }


    private void clickOnSaveBtnInFileEdit(String content, String fileNameInEnc) {
        PrintStream ps = null;
        OutputStream os = null;
        try {
            // The name is converted back with getFileNameInEncReverse, then resolved against the
            // current directory of the file manager's shared adapter.
            String fileName = getFileNameInEncReverse(fileNameInEnc);
            FileObject file = FileManagerFragment.savedAdapter.getCurrentDir().resolveFile(fileName);
            os = file.getContent().getOutputStream();
            ps = new PrintStream(os);
            ps.print(content);
            ps.flush();
            os.close();
            publishProgress("");
        } catch (Throwable w) {
            // A FileSystemException with a cause reports the cause's message, trimmed by
            // StringUtil.getMainInfoFromException; every other throwable reports its own message.
            if (w.getCause() != null && w instanceof FileSystemException) {
                publishProgress(Data.PROGRESS_ERROR_SIGNAL,
                        StringUtil.getMainInfoFromException(w.getCause().getMessage()));
                return;
            }
            publishProgress(Data.PROGRESS_ERROR_SIGNAL, w.getMessage());
        } finally {
            // The stream is closed before success is reported, since WebDAV uploads on close; after
            // an error both streams are closed here and a failure while closing is only logged.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Log.e("","", e);
                }
            }
            if (ps != null) {
                ps.close();
            }
        }
    }

    public String getFileNameInEncReverse(String s) {
        if (encoding != null) {
            try {
                // Decodes the platform-default bytes of s using the configured encoding; when the
                // encoding is unsupported it is logged and s is returned unchanged, as it is when
                // no encoding is set.
                return new String(s.getBytes(), encoding);
            } catch (UnsupportedEncodingException e) {
                Log.e("", "", e);
            }
        }
        return s;
    }

    public String getFileNameInEncoding(String s) {
        if (encoding != null) {
            try {
                // The inverse of getFileNameInEncReverse: encodes s with the configured encoding
                // and decodes those bytes with the platform default charset.
                return new String(s.getBytes(encoding));
            } catch (UnsupportedEncodingException e) {
                Log.e("", "", e);
            }
        }
        return s;
    }
}
