package org.nortavik.unixadmin;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.Collections;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.Handle;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;

/**
 * An SSH server on 127.0.0.1 for user "tester" with password "secret" or the given public key: its
 * shell is bash on a real pseudo terminal (through script; SIGINT is reset, since a run started in
 * the background ignores it and Ctrl+C would not reach commands), commands run as processes, its
 * SFTP root the given folder, where folders named "secret" cannot be opened.
 */
public class SshServerFixture implements AutoCloseable {
    public static final String USER = "tester";
    public static final String PASSWORD = "secret";

    public final SshServer server = SshServer.setUpDefaultServer();
    public volatile PublicKey allowedKey;

    public SshServerFixture(Path sftpRoot) throws IOException {
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        server.setPublickeyAuthenticator((user, key, session) -> USER.equals(user) && KeyUtils.compareKeys(key, allowedKey));
        server.setCommandFactory(new ProcessShellCommandFactory());
        server.setShellFactory(new ProcessShellFactory("script", "script", "-qfc", "env --default-signal=INT PS1='$ ' bash --norc --noprofile -i", "/dev/null"));
        SftpSubsystemFactory sftp = new SftpSubsystemFactory();
        sftp.addSftpEventListener(new SftpEventListener() {
            @Override
            public void opening(ServerSession session, String remoteHandle, Handle localHandle) throws IOException {
                if (localHandle.getFile().endsWith("secret")) {
                    throw new AccessDeniedException(localHandle.getFile().toString(), null, "Access denied");
                }
            }
        });
        server.setSubsystemFactories(Collections.singletonList(sftp));
        server.setFileSystemFactory(new VirtualFileSystemFactory(sftpRoot));
        server.start();
    }

    public int port() {
        return server.getPort();
    }

    @Override
    public void close() throws IOException {
        server.stop(true);
    }
}
