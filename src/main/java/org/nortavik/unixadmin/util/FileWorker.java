/*
 * Builds Commons VFS connection settings from a saved Connection and resolves its remote location
 * as a FileObject. initialize must run first: it gets the shared VFS manager, sets login
 * authentication, applies per-protocol options for FTP, SFTP, WebDAV or FTPS, and stores the
 * connection string. getFileObject then resolves that string with those options and keeps the
 * result in fileObj, which disconnect later closes on a background thread. pref supplies the
 * user-directory-as-root switches, and knownHosts feeds SFTP host key checking.
 */
package org.nortavik.unixadmin.util;

import android.content.SharedPreferences;
import android.util.Log;

import com.jcraft.jsch.UserInfo;

import java.io.File;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.UserAuthenticator;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.auth.StaticUserAuthenticator;
import org.apache.commons.vfs2.impl.DefaultFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.ftps.FtpsFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.webdav.WebdavFileSystemConfigBuilder;

public class FileWorker {

    /**
     * Holds the object from the last getFileObject call. It is null until then, and disconnect
     * does nothing while it is null.
     */
    public FileObject fileObj;

    private SharedPreferences pref;
    private File knownHosts;
    private FileSystemOptions options = null;
    private Connection connection;

    private String connectionString;

    /**
     * Set by initialize together with options and connectionString. getFileObject dereferences it,
     * so calling getFileObject before initialize throws a NullPointerException.
     */
    private FileSystemManager fsManager = null;


    public FileWorker(Connection connection, SharedPreferences pref, File knownHosts) {
        this.connection = connection;
        this.pref = pref;
        this.knownHosts = knownHosts;

    }

    public void initialize() throws FileSystemException {
        //Initializes the file system manager
        try {
            fsManager = VFS.getManager();
        } catch (FileSystemException ex) {
            Log.e("", "", ex);
            // Rethrown after logging so the caller stops before any options are built.
            throw ex;
        }
        options = new FileSystemOptions();

        //Set Authentication
        if (connection.getLogin() != null && connection.getLogin().length() > 0) {
            // The domain is null, so only the user name and password are supplied.
            UserAuthenticator auth = new StaticUserAuthenticator(null, connection.getLogin(), connection.getPassword());
            //Sets authentication with options
            try {
                DefaultFileSystemConfigBuilder.getInstance().setUserAuthenticator(options, auth);
            } catch (FileSystemException ex) {
                // A failure here is only logged; initialization goes on without an authenticator.
                Log.e("", "", ex);
            }
        }

        //For FTP
        if (connection.getProtocol().equalsIgnoreCase("FTP")) {

            // The same stored timeout is used for both the data and the socket timeout, cast to
            // int for the builder.
            FtpFileSystemConfigBuilder.getInstance().setDataTimeout(options, (int) connection.getTimeout());
            FtpFileSystemConfigBuilder.getInstance().setSoTimeout(options, (int) connection.getTimeout());
            FtpFileSystemConfigBuilder.getInstance().setUserDirIsRoot(options, pref.getBoolean("ftp_user_dir_as_root", false));
            if (connection.getFtpMode() != null) {
                // Any mode other than "passive" (in any case) selects active mode. A null mode
                // leaves the builder's default.
                FtpFileSystemConfigBuilder.getInstance().setPassiveMode(options, connection.getFtpMode().equalsIgnoreCase("passive"));
            }

            if (connection.getCharset() != null) {
                FtpFileSystemConfigBuilder.getInstance().setControlEncoding(options, connection.getCharset());
            }

            FtpFileSystemConfigBuilder.getInstance().setServerLanguageCode(options, "TYPE: L8");


        } else if (connection.getProtocol().equalsIgnoreCase("SFTP")) {
            SftpFileSystemConfigBuilder configBuilder = SftpFileSystemConfigBuilder.getInstance();
            configBuilder.setUserDirIsRoot(options, pref.getBoolean("sftp_user_dir_as_root", false));
            configBuilder.setTimeout(options, (int) connection.getTimeout());
            try {
                // The checking policy comes from the known-hosts file and this connection. Any
                // exception is wrapped so callers only have to handle FileSystemException.
                configBuilder.setStrictHostKeyChecking(options, SshConnectionTask.hostKeyChecking(knownHosts, connection));
            } catch (Exception e) {
                throw new FileSystemException(e);
            }
            configBuilder.setKnownHosts(options, knownHosts);

            // getPrivKey and getPassphrase are dereferenced, so they must not be null here. An
            // empty string means no key file or no passphrase.
            if (connection.getPrivKey().length() != 0) {
                configBuilder.setIdentities(options, new File[]{new File(connection.getPrivKey())});
            }
            if (connection.getPassphrase().length() != 0) {
                // The passphrase is passed through SftpUserInfo so the key can be unlocked without
                // an interactive prompt.
                configBuilder.setUserInfo(options, new SftpUserInfo(connection.getPassphrase()));
            }
        } else if (connection.getProtocol().equalsIgnoreCase("WEBDAV")) {
            if (connection.getCharset() != null) {
                WebdavFileSystemConfigBuilder.getInstance().setUrlCharset(options, connection.getCharset());
            }
        } else if (connection.getProtocol().equalsIgnoreCase("FTPS")) {
            FtpsFileSystemConfigBuilder.getInstance().setDataTimeout(options, (int) connection.getTimeout());
            FtpsFileSystemConfigBuilder.getInstance().setUserDirIsRoot(options, pref.getBoolean("ftps_user_dir_as_root", false));
            if (connection.getFtpMode() != null) {
                FtpsFileSystemConfigBuilder.getInstance().setPassiveMode(options, connection.getFtpMode().equalsIgnoreCase("passive"));
            }

            if (connection.getFtpsEncrMode() != null) {
                // The encryption mode is lower-cased before it is passed as the FTPS type.
                FtpsFileSystemConfigBuilder.getInstance().setFtpsType(options, connection.getFtpsEncrMode().toLowerCase());
            }

            if (connection.getCharset() != null) {
                FtpsFileSystemConfigBuilder.getInstance().setControlEncoding(options, connection.getCharset());
            }
        }

        // Built last; getFileObject resolves exactly this string.
        connectionString = connection.buildConnectionString();
    }


    /**
     * Each call resolves again and replaces fileObj, so disconnect only closes the most recently
     * resolved object.
     */
    public FileObject getFileObject() throws FileSystemException {
        try {
            fileObj = fsManager.resolveFile(connectionString, options);
        } catch (FileSystemException ex) {
            Log.e("", "", ex);
            throw ex;
        }
        return fileObj;
    }

    public void disconnect() {
        if (fileObj != null) {
            // Closing runs on a new thread so the caller returns at once. close failures are
            // caught and logged, so closeFileSystem still runs afterwards.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        fileObj.close();
                    } catch (FileSystemException e) {
                        Log.e("", "", e);
                    }
                    fsManager.closeFileSystem(fileObj.getFileSystem());
                }
            });
            t.start();
        }
    }

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }


    /**
     * Non-interactive JSch UserInfo. It supplies a fixed passphrase and no password. It accepts
     * the passphrase and password prompts so JSch reads the stored values, and it answers no to
     * every yes/no question.
     */
    private class SftpUserInfo implements UserInfo {
        private String passphrase;

        private SftpUserInfo(String passphrase) {
            this.passphrase = passphrase;
        }

        public String getPassphrase() {
            return passphrase;
        }

        public String getPassword() {
            return null;
        }

        public boolean promptPassword(String message) {
            return true;
        }

        public boolean promptPassphrase(String message) {
            return true;
        }

        public boolean promptYesNo(String message) {
            return false;
        }

        public void showMessage(String message) {

        }
    }
}
