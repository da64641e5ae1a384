package org.nortavik.unixadmin;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * FTP (plain, explicit and implicit FTPS) servers on 127.0.0.1 over one root folder, and a WebDAV
 * server over its folder "dav". The FTP user is "tester" with password "secret"; "slow" reads at
 * 100 kB/s.
 */
public class FileServersFixture implements AutoCloseable {
    /**
     * Home folder of both FTP users; WebDAV serves only its dav subfolder.
     */
    public final Path root;
    private final FtpServer ftp;
    private final Tomcat tomcat = new Tomcat();

    public FileServersFixture() throws Exception {
        root = Files.createTempDirectory("served");
        File keystore = new File(Files.createTempDirectory("tls").toFile(), "ftp.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "ftp", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                "-storepass", "secret123", "-keypass", "secret123").inheritIO().start();
        // Waiting for keytool to exit makes sure the keystore file is written before the SSL
        // configuration is built from it.
        keytool.waitFor();
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keystore);
        ssl.setKeystorePassword("secret123");
        ssl.setKeystoreType("PKCS12");

        FtpServerFactory factory = new FtpServerFactory();
        // ftpPort looks listeners up by these names. "explicit" carries SSL but starts plain, so
        // clients upgrade the connection; "implicit" speaks TLS from the first byte.
        factory.addListener("default", listener(false, null));
        factory.addListener("explicit", listener(false, ssl));
        factory.addListener("implicit", listener(true, ssl));
        org.apache.ftpserver.ftplet.UserManager users = new PropertiesUserManagerFactory().createUserManager();
        users.save(user("tester", 0));
        // The rate is in bytes per second: 100 * 1024 = 102400, while tester's 0 sets no limit.
        users.save(user("slow", 100 * 1024));
        factory.setUserManager(users);
        ftp = factory.createServer();
        ftp.start();

        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.setHostname("127.0.0.1");
        // Port 0 lets the system choose a free port; webdavPort reads the bound one from the
        // connector after start.
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        // The context's document base is the dav subfolder, created here if it is absent, so a
        // request for /a.txt maps to root/dav/a.txt.
        Context context = tomcat.addContext("", Files.createDirectories(root.resolve("dav")).toString());
        Wrapper servlet = Tomcat.addServlet(context, "webdav", new WebdavServlet());
        // Listings on and read-only off let tests both browse and write through WebDAV.
        servlet.addInitParameter("listings", "true");
        servlet.addInitParameter("readonly", "false");
        context.addServletMappingDecoded("/*", "webdav");
        FilterDef dav = new FilterDef();
        dav.setFilterName("dav");
        // The filter runs in front of the servlet for every path.
        dav.setFilter(FileServersFixture::davRules);
        context.addFilterDef(dav);
        FilterMap map = new FilterMap();
        map.setFilterName("dav");
        map.addURLPatternDecoded("/*");
        context.addFilterMap(map);
        tomcat.start();
    }

    /**
     * Tomcat ends its PROPFIND elements with line breaks, which VFS's WebDAV client reads as extra
     * content of a resource type; the answer is passed on without them. A PUT on a file without
     * its owner's write bit is refused with 403, as by a server that does not run as root.
     */
    private static void davRules(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // The request URI is mapped to its file under the dav folder so that permissions can be
        // checked before the servlet acts.
        Path target = Paths.get(request.getServletContext().getRealPath(((HttpServletRequest) request).getRequestURI()));
        // Only an existing file is checked; a PUT that creates a new file goes through.
        if ("PUT".equals(((HttpServletRequest) request).getMethod()) && Files.exists(target)
                && !Files.getPosixFilePermissions(target).contains(PosixFilePermission.OWNER_WRITE)) {
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        if (!"PROPFIND".equals(((HttpServletRequest) request).getMethod())) {
            chain.doFilter(request, response);
            return;
        }
        StringWriter body = new StringWriter();
        // The wrapper collects whatever the servlet writes through getWriter in body, so nothing
        // reaches the client until it has been compacted.
        chain.doFilter(request, new HttpServletResponseWrapper((HttpServletResponse) response) {
            @Override
            public PrintWriter getWriter() {
                return new PrintWriter(body);
            }
        });
        // For example, "</d:prop>\n  <d:status>" becomes "</d:prop><d:status>". The content length
        // is set from the compacted UTF-8 bytes.
        byte[] compacted = body.toString().replaceAll(">\\s+<", "><").getBytes(StandardCharsets.UTF_8);
        response.setContentLength(compacted.length);
        response.getOutputStream().write(compacted);
    }

    private static org.apache.ftpserver.listener.Listener listener(boolean implicit, SslConfigurationFactory ssl) {
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        // With implicit true, the listener starts TLS as soon as a client connects; otherwise, a
        // listener given ssl only offers it on request.
        listener.setImplicitSsl(implicit);
        if (ssl != null) {
            listener.setSslConfiguration(ssl.createSslConfiguration());
        }
        return listener.createListener();
    }

    private BaseUser user(String name, int rate) {
        BaseUser user = new BaseUser();
        user.setName(name);
        user.setPassword("secret");
        user.setHomeDirectory(root.toString());
        // Both users share one password and the root folder and may write. The rate caps downloads
        // only, while uploads get 0.
        user.setAuthorities(Arrays.asList(new WritePermission(), new TransferRatePermission(rate, 0)));
        return user;
    }

    public int ftpPort(String listener) {
        // The cast to DefaultFtpServer gives access to listeners by the names set in the
        // constructor.
        return ((DefaultFtpServer) ftp).getListener(listener).getPort();
    }

    public int webdavPort() {
        return tomcat.getConnector().getLocalPort();
    }

    @Override
    public void close() throws Exception {
        ftp.stop();
        // Tomcat is stopped and then destroyed, which releases its connector and context.
        tomcat.stop();
        tomcat.destroy();
    }
}
