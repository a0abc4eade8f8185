/*
 * Runs uploads end to end against the shared TLS server. The tests cover refused logins, kept
 * modification times, version copies and records driven by a .config file, and the skipping of
 * files whose size and time match. The last test needs no server: it writes one entry by hand into
 * a pipe and feeds it to a server-side Generator and Receiver pair.
 */
package com.obrelix.rsync;

import com.obrelix.rsync.main.ZJPFileListener;
import com.obrelix.rsync.service.ShareFileService;
import com.obrelix.rsync.session.Generator;
import com.obrelix.rsync.session.Receiver;
import com.obrelix.rsync.session.RsyncTaskExecutor;

import java.io.DataOutputStream;
import java.io.File;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class UploadTest extends SyncTestSupport {

    @Test
    public void loginIsRefusedOnWrongPasswordOrModule() throws Exception {
        user("t_login");
        user("t_other");
        File dir = tmp.newFolder();
        write(dir, "a.txt", "a");
        // A wrong password is refused.
        assertFalse(run("t_login", "wrong", listener("t_login", dir).upload()));
        // The right password is used here, but the listener names another user, and that is
        // refused as well.
        assertFalse(run("t_login", listener("t_other", dir).upload()));
        // Neither refusal may leave a space folder behind.
        assertFalse(space("t_login").exists() || space("t_other").exists());
        assertTrue(run("t_login", listener("t_login", dir).upload()));
        assertEquals("a", read(new File(space("t_login"), "a.txt")));
    }

    @Test
    public void uploadOverTlsKeepsTimesAndVersionsConfiguredFiles() throws Exception {
        String id = user("t_up");
        File dir = tmp.newFolder();
        File a = write(dir, "a.txt", "hello");
        // A fixed time lets the test check that the server copy keeps the exact modification time.
        a.setLastModified(1500000000000L);
        write(dir, "proj/c.txt", StringUtils.repeat("c", 20000));
        // This path also ends in proj/c.txt, but only the exact project path from .config may get
        // a version row; the abs_path query below relies on there being a single row.
        write(dir, "proj/aproj/c.txt", "ends like proj/c.txt");
        // The server counts versions on its own, 0.01 then 0.02, whatever number the .config line
        // carries.
        write(dir, ".config", "proj/c.txt:Biz:t-up-h1:1.0\n");
        ZJPFileListener listener = listener("t_up", dir);

        assertTrue(run("t_up", listener.upload()));
        File space = space("t_up");
        assertEquals("hello", read(new File(space, "a.txt")));
        assertEquals(1500000000000L, new File(space, "a.txt").lastModified());
        assertEquals(20000, new File(space, "proj/c.txt").length());
        assertEquals("0.01", value("select version from t_share_file where owner_id=? and project_name=?", id, "proj/c.txt"));
        String copy = value("select abs_path from t_share_file where owner_id=?", id);
        assertEquals(new File("versions/t_up/proj/0.01/c.txt").getAbsolutePath(), copy);
        assertEquals(20000, new File(copy).length());
        assertEquals("1", value("select count(*) from s_log where user_id=?", id));
        // The expected 19.53 matches 20000 / 1024 = 19.53 rounded to two places, the size of the
        // 20000-byte file.
        assertEquals("19.53", value("select space_used from s_user where id=?", id));
        assertTrue(Double.parseDouble(value("select web_traffic_used from s_user where id=?", id)) > 0);

        write(dir, "proj/c.txt", "changed");
        write(dir, ".config", "proj/c.txt:Biz:t-up-h2:1.1\n");
        assertTrue(run("t_up", listener.upload()));
        assertEquals("0.02", value("select max(version) from t_share_file where owner_id=?", id));
        assertEquals("changed", read(new File("versions/t_up/proj/0.02/c.txt")));
        // A project path with no rows gives null, not zero or an empty string.
        assertNull(ShareFileService.getMaxVersionByProjectPath("proj/none.txt", id));

        // A plain file where the 0.03 version folder would go makes the next version copy fail;
        // the upload must report false and record no 0.03 row.
        write(new File("versions/t_up/proj"), "0.03", "not a folder");
        write(dir, ".config", "proj/c.txt:Biz:t-up-h3:1.2\n");
        assertFalse(run("t_up", listener.upload()));
        assertEquals("0.02", value("select max(version) from t_share_file where owner_id=?", id));
    }

    @Test
    public void unchangedFilesAreNotSentAgain() throws Exception {
        user("t_same");
        File dir = tmp.newFolder();
        write(dir, "a.txt", "local");
        ZJPFileListener listener = listener("t_same", dir);
        assertTrue(run("t_same", listener.upload()));
        File remote = new File(space("t_same"), "a.txt");
        // The server copy gets different content of the same length ("local" and "other" are both
        // 5 bytes) and its old time back, so a size-and-time check sees nothing to send.
        long mtime = remote.lastModified();
        write(space("t_same"), "a.txt", "other");
        remote.setLastModified(mtime);

        assertTrue(run("t_same", listener.upload()));
        assertEquals("other", read(remote));
        // Again the same length, so only the time, moved 2000 ms later, marks the file as changed.
        write(dir, "a.txt", "loca2");
        new File(dir, "a.txt").setLastModified(mtime + 2000);
        assertTrue(run("t_same", listener.upload()));
        assertEquals("loca2", read(remote));
    }

    @Test
    public void receivedPathOutsideTheDestinationIsRefused() throws Exception {
        File dest = tmp.newFolder("dest");
        // Two in-memory pipes stand in for the network: the test writes into toReceiver, and the
        // Generator writes into fromGenerator.
        Pipe toReceiver = Pipe.open();
        Pipe fromGenerator = Pipe.open();
        // One file entry in the layout the Receiver reads: a length-prefixed UTF-8 name that
        // climbs out of dest, followed by the remaining fields.
        DataOutputStream sender = new DataOutputStream(Channels.newOutputStream(toReceiver.sink()));
        byte[] name = "../evil.txt".getBytes(StandardCharsets.UTF_8);
        sender.writeInt(name.length);
        sender.write(name);
        sender.writeBoolean(false);
        sender.writeLong(4);
        sender.writeLong(0);
        sender.writeInt(-1);
        sender.flush();

        // Interruptible, so shutdownNow() in the finally can stop both tasks if they block on the
        // pipes.
        Generator generator = Generator.newServerInstance(fromGenerator.sink(), StandardCharsets.UTF_8, 0)
                .setIsInterruptible(true);
        Receiver receiver = Receiver.newServerInstance(generator, toReceiver.source(), StandardCharsets.UTF_8,
                dest.getPath()).setIsInterruptible(true);
        ExecutorService executor = Executors.newCachedThreadPool();
        try {
            // The Receiver must refuse the entry, so the combined run reports failure.
            assertFalse(RsyncTaskExecutor.exec(executor, generator, receiver));
        } finally {
            executor.shutdownNow();
        }
        // "../evil.txt" resolved from dest lands in the temporary root; nothing may be written
        // there.
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }
}
