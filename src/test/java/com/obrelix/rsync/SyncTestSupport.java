/*
 * Gives the tests one shared TLS sync server and the helpers that drive it. startServer makes a
 * self-signed keystore and points this JVM's key and trust stores at it, so the server and every
 * in-process client accept each other; it then starts the server on a daemon thread. The static
 * field keeps that server alive for every test class run in the same JVM. Tests reset a user with
 * user(), build client listeners with listener() and run them with run(), check the database
 * through sql() and value(), and poll for asynchronous results with waitFor().
 */
package com.obrelix.rsync;

import com.obrelix.rsync.main.ZJPFileListener;
import com.obrelix.rsync.service.DButil;
import com.obrelix.rsync.ui.DcloudSyncClient;
import com.obrelix.rsync.ui.DcloudSyncServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * One TLS server for all tests, on the database of jdbc.properties and the folders of
 * server.properties; users made here have ids that start with "t-".
 */
public abstract class SyncTestSupport {

    /**
     * Fixed port of the shared server; ClientServiceTest uses PORT + 1 when it needs a port with
     * no server behind it.
     */
    public static final int PORT = 24415;
    public static final String PASSWORD = "secret";

    private static DcloudSyncServer server;

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so test folders never
     * leak between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        if (server != null) {
            return;
        }
        // Kept under target/ and reused on later runs; keytool is run only when the file is
        // missing.
        File keystore = new File("target/test-keystore.jks");
        if (!keystore.exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "test", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=localhost", "-keystore", keystore.getPath(),
                    "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
            // A nonzero keytool exit fails the class here, before any SSL property points at a
            // missing file.
            assertEquals(0, keytool.waitFor());
        }
        // The same keystore serves as both key store and trust store, so the self-signed
        // CN=localhost certificate is trusted by clients in this JVM; these properties must be set
        // before serve() so the default SSL setup reads them.
        for (String store : new String[]{"keyStore", "trustStore"}) {
            System.setProperty("javax.net.ssl." + store, keystore.getAbsolutePath());
            System.setProperty("javax.net.ssl." + store + "Password", "changeit");
        }
        server = serve(PORT);
    }

    public static DcloudSyncServer serve(int port) throws IOException {
        DcloudSyncServer s = new DcloudSyncServer(port, true, StandardCharsets.UTF_8, true);
        // serve() runs on its own thread so the caller returns at once; as a daemon it does not
        // keep the JVM from exiting when the tests end.
        Thread thread = new Thread(s::serve);
        thread.setDaemon(true);
        thread.start();
        return s;
    }

    /**
     * Each call opens its own connection and closes it in finally, even when the update throws.
     */
    public static void sql(String sql, Object... params) throws SQLException {
        Connection conn = DButil.getConnection();
        try {
            new QueryRunner().update(conn, sql, params);
        } finally {
            DbUtils.closeQuietly(conn);
        }
    }

    /**
     * ScalarHandler takes the first column of the first row; the result is turned into a string so
     * numbers compare as text, e.g. count(*) gives "1". No row or an SQL null both give null.
     */
    public static String value(String sql, Object... params) throws SQLException {
        Connection conn = DButil.getConnection();
        try {
            Object v = new QueryRunner().query(conn, sql, new ScalarHandler<Object>(), params);
            return v == null ? null : v.toString();
        } finally {
            DbUtils.closeQuietly(conn);
        }
    }

    /**
     * Makes the user anew, with an empty space and no versions, and returns its id.
     */
    public static String user(String name) throws Exception {
        // The "t-" prefix keeps test users apart from any other rows in the shared database.
        String id = "t-" + name;
        // Rows that refer to the id are deleted first and the s_user row last, so the user starts
        // with no logs, shares or send records.
        sql("delete from s_log where user_id=?", id);
        sql("delete from t_share_file where owner_id=?", id);
        sql("delete from t_share_file_send_record where receiver_id=?", id);
        sql("delete from t_transfer_file_send_record where receiver_id=?", id);
        sql("delete from t_business_file_send_record where receiver_id=?", id);
        sql("delete from t_upgrade_file_send_record where receiver_id=?", id);
        sql("delete from s_user where id=?", id);
        // The database hashes the password itself; logins with PASSWORD succeed only while MD5Util
        // produces the same hex, which UtilitiesTest checks.
        sql("insert into s_user (id, user_name, password) values (?, ?, md5(?))", id, name, PASSWORD);
        // Both folders are relative to the working directory and use the lower-cased name,
        // matching space() and the versions/<name> paths the upload test expects.
        FileUtils.deleteDirectory(space(name));
        FileUtils.deleteDirectory(new File("versions", name.toLowerCase()));
        return id;
    }

    public static File space(String name) {
        return new File("spaces", name.toLowerCase());
    }

    public static File write(File dir, String name, String content) throws IOException {
        File file = new File(dir, name);
        FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
        return file;
    }

    public static String read(File file) throws IOException {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    /**
     * Logs in as name with PASSWORD, syncs dir, and talks to the local server on the given port.
     */
    public static ZJPFileListener listener(String name, File dir, int port) {
        return new ZJPFileListener(name, PASSWORD, dir.getAbsolutePath(), "200", "127.0.0.1", String.valueOf(port));
    }

    public static ZJPFileListener listener(String name, File dir) {
        return listener(name, dir, PORT);
    }

    public static boolean run(String name, String password, String[] args) {
        // A new client per call, so no session state carries over between runs; the boolean is
        // whatever start() reports.
        return new DcloudSyncClient(name, password, new ArrayList<String>()).start(args);
    }

    public static boolean run(String name, String[] args) {
        return run(name, PASSWORD, args);
    }

    /**
     * Polls up to 200 times with 100 ms sleeps, about 20 seconds in all; the final assert checks
     * once more, so a condition that turns true on the last poll passes and one still false fails.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }
}
