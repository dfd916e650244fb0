package com.dalvaza.papi.connectors.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvaza.config.bean.BooleanChecked;
import com.dalvaza.papi.helper.Meta;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Test;

/** The FTP backend against Apache FtpServer on loopback, user "scan" with password "secret", home the tree. */
public class FTPBackendTest extends RemoteBackendTestBase {
    /**
     * Set by start and reused by stop and failing, so failing reaches the running server's real
     * port.
     */
    FtpServer server;
    int port;

    @Override
    protected String start(File tree) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a port; the real one is read back from the "default"
        // listener after the server starts.
        listener.setPort(0);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        // Keeps passive data connections on loopback, like the control connection.
        data.setPassiveAddress("127.0.0.1");
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        factory.addListener("default", listener.createListener());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        // The user store lives in a properties file in the temporary folder. The user is written
        // to it through the manager before the server is created.
        users.setFile(tmp.newFile("users.properties"));
        factory.setUserManager(users.createUserManager());
        BaseUser user = new BaseUser();
        user.setName("scan");
        user.setPassword("secret");
        user.setHomeDirectory(tree.getAbsolutePath());
        // WritePermission is the user's only authority.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
        port = ((DefaultFtpServer) server).getListener("default").getPort();
        return "ftp://127.0.0.1:" + port + "/";
    }

    @Override
    protected void stop() {
        server.stop();
    }

    @Override
    protected Map<String, String> settings(String root) {
        Map<String, String> s = super.settings(root);
        // Only ftp: roots get credentials; any other root keeps the base settings unchanged.
        if (root.startsWith("ftp:"))
            auth(s, "secret");
        return s;
    }

    static void auth(Map<String, String> s, String password) {
        // The keys under FilesystemRootPaths.0.ConnectivityConfig.0 pick FTPFileWrapperConfig as
        // the connectivity component and give it the username and password.
        s.put("config.FilesystemRootPaths.0.ConnectivityConfig.0.ComponentClassName", FTPFileWrapperConfig.class.getName());
        s.put("config.FilesystemRootPaths.0.ConnectivityConfig.0.Authentication.Username", "scan");
        s.put("config.FilesystemRootPaths.0.ConnectivityConfig.0.Authentication.Password", password);
    }

    @Override
    protected void change(File tree, String path, String content) throws Exception {
        File file = new File(tree, path);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        // the listing gives the time to the minute
        file.setLastModified(file.lastModified() + 120000);
    }

    @Override
    protected Map<String, String> failing() {
        // Starts from the base settings rather than this class's override, so the only password
        // set is the wrong one.
        Map<String, String> s = super.settings("ftp://127.0.0.1:" + port + "/");
        auth(s, "wrong");
        return s;
    }

    @Override
    protected void checkError(Exception e) {
        assertTrue(String.valueOf(e), String.valueOf(e).contains("login failed"));
    }

    @Override
    protected boolean own(String meta) {
        // No meta name counts as belonging to this backend, while the HDFS version claims the
        // hdfs_ and owner_ names.
        return false;
    }

    @Test
    public void aChildIsInItsListedFolderAndARootPathIsDecodedOnce() throws Exception {
        File tree = tmp.newFolder("plus");
        // A folder named a+b checks that the plus sign is kept as it is, both when found in a
        // listing and when it is part of the root URL.
        new File(tree, "a+b").mkdir();
        Files.write(new File(tree, "a+b/one.txt").toPath(), "1".getBytes(StandardCharsets.UTF_8));
        String root = start(tree);
        try {
            FilesystemConnectorConfig config = new FilesystemConnectorConfig();
            config.setSkipDirectorySymbolicLinks(new BooleanChecked(true));
            FTPFileWrapper top = new FTPFileWrapper(config, root, "scan", "secret");
            // Each folder is listed before a child is asked for, and the child must be found
            // within that listing.
            top.enumerateFiles();
            FileInterface folder = top.getChild("a+b");
            folder.enumerateFiles();
            assertTrue(folder.getChild("one.txt").getAbsolutePath().endsWith("/a+b/one.txt"));
            // this server lists the owner's rights alone: the group's read right is set on the listed entry
            FTPFileWrapper one = (FTPFileWrapper) folder.getChild("one.txt");
            one.ftpEntry.setPermission(FTPFile.GROUP_ACCESS, FTPFile.READ_PERMISSION, true);
            StringBuilder security = new StringBuilder();
            for (Meta meta : one.getSecurityMetas()) security.append(meta.getValue()).append(';');
            // With the group read right set, the security metas must include the value
            // ftp:group:group.
            assertTrue(security.toString(), security.toString().contains("ftp:group:group;"));
            // A root URL ending in a+b must give the name /a+b, with the plus sign unchanged.
            assertEquals("/a+b", new FTPFileWrapper(config, root + "a+b", "scan", "secret").getName());
        } finally {
            // This test starts the server itself, so it stops it in finally even when an assertion
            // fails.
            stop();
        }
    }
}
