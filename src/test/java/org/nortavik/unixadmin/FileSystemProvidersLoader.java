package org.nortavik.unixadmin;

import java.nio.file.spi.FileSystemProvider;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Loads the installed file system providers once, outside Robolectric's sandbox, before the first
 * test. Robolectric's first start on a machine opens a jar as a file system from inside the
 * sandbox; sshd-sftp's provider can't be built through the sandbox's class loader.
 */
public class FileSystemProvidersLoader extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        FileSystemProvider.installedProviders();
    }
}
