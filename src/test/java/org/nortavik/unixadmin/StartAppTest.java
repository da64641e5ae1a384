/*
 * Checks that the package's launch intent resolves to MainActivity and that starting it shows the
 * connection list pane open, with its list fragment, the empty-state fragment and an action bar.
 * It then renders the whole window into a bitmap and writes it out as a PNG, and NATIVE graphics
 * mode makes that drawing produce real pixels.
 */
package org.nortavik.unixadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.nortavik.unixadmin.activities.ConnectionListFragment;
import org.nortavik.unixadmin.activities.MainActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher does and saves a screenshot of its main screen to
 * target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest extends AppTestSupport {

    @Test
    public void launcherStartsMainScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resolved from the manifest's launcher entry, so this fails if the launcher activity is
        // renamed or moved.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = startMain(launch);
        assertTrue(activity.getSlidingPaneLayout().isOpen());

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.connection_list)
                instanceof ConnectionListFragment);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("noActiveConnections"));
        assertNotNull(activity.getSupportActionBar());

        View decor = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so the window must already have been laid
        // out by startMain.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        try (FileOutputStream out = new FileOutputStream(new File("target", "main-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
