/*
 * Runs receive and delete flows end to end. Each test creates a user and its server space, seeds
 * files and database send records, asks a ZJPFileListener for the argument line of one flow, runs
 * it, and then checks the local folder, the space and the record states. Mode -1 deletes stale
 * local files and sync-to-local fetches only missing ones. Modes 0 to 3 deliver shared versions,
 * files from another user's space, prices and orders, and upgrade files, and a delivered record
 * moves to state "2".
 */
package com.obrelix.rsync;

import com.obrelix.rsync.main.ZJPFileListener;
import com.obrelix.rsync.service.PriceAndOrderService;

import java.io.File;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ReceiveTest extends SyncTestSupport {

    @Test
    public void deleteRemovesTheNamedFilesFromTheSpace() throws Exception {
        user("t_del");
        File dir = tmp.newFolder();
        File space = space("t_del");
        write(space, "a.txt", "a");
        write(space, "b.txt", "b");
        write(space, "sub/c.txt", "c");
        write(space, "d.txt", "d");
        ZJPFileListener listener = listener("t_del", dir);
        listener.onFileDelete(new File(dir, "a.txt"));
        listener.onDirectoryDelete(new File(dir, "sub"));

        // The named file and the whole named directory leave the space, while the unnamed b.txt
        // stays.
        assertTrue(run("t_del", listener.delete()));
        assertFalse(new File(space, "a.txt").exists());
        assertFalse(new File(space, "sub").exists());
        assertTrue(new File(space, "b.txt").exists());
        // A listener built directly with the same folder checks that a second delete run, after
        // the first, still succeeds.
        listener = new ZJPFileListener("t_del", PASSWORD, dir + File.separator, "200", "127.0.0.1", "" + PORT);
        listener.onFileDelete(new File(dir, "d.txt"));
        assertTrue(run("t_del", listener.delete()));
        assertFalse(new File(space, "d.txt").exists());
    }

    @Test
    public void modeMinusOneDeletesLocalFilesTheSpaceLacks() throws Exception {
        user("t_list");
        File dir = tmp.newFolder();
        write(space("t_list"), "sub/keep.txt", "k");
        write(dir, "sub/keep.txt", "local");
        write(dir, "sub/stale.txt", "s");
        write(dir, "gone/x.txt", "x");

        assertTrue(run("t_list", listener("t_list", dir).receivedServerSendFileListAndClientDeleteFile()));
        // keep.txt is listed by the server, so its local content stays "local"; this mode only
        // deletes and transfers nothing.
        assertEquals("local", read(new File(dir, "sub/keep.txt")));
        assertFalse(new File(dir, "sub/stale.txt").exists());
        assertFalse(new File(dir, "gone").exists());
    }

    @Test
    public void syncToLocalDownloadsOnlyMissingFiles() throws Exception {
        user("t_s2l");
        File dir = tmp.newFolder();
        write(space("t_s2l"), "a.txt", "server");
        write(space("t_s2l"), "sub/b.txt", "b");
        write(dir, "a.txt", "mine");

        assertTrue(run("t_s2l", listener("t_s2l", dir).receivedSyncToLocalTransferFiles()));
        // The existing a.txt keeps its local "mine", and only the missing sub/b.txt is downloaded.
        assertEquals("mine", read(new File(dir, "a.txt")));
        assertEquals("b", read(new File(dir, "sub/b.txt")));
    }

    @Test
    public void modeZeroSendsSharedVersionsToTheirProjectPath() throws Exception {
        String id = user("t_m0");
        File dir = tmp.newFolder();
        File version = write(tmp.newFolder(), "0.01/c.txt", "v1");
        // The upsert lets reruns reuse the id with this run's fresh temporary path.
        sql("insert into t_share_file (id, abs_path, project_name) values ('t-m0-f', ?, 'proj/c.txt') "
                + "on conflict (id) do update set abs_path=excluded.abs_path", version.getAbsolutePath());
        sql("insert into t_share_file_send_record (id, share_file_id, receiver_id, send_type, state) "
                + "values ('t-m0-r', 't-m0-f', ?, '1', '0')", id);
        ZJPFileListener listener = listener("t_m0", dir);

        assertTrue(run("t_m0", listener.receivedOtherUserSendVersionFiles()));
        // The version lands under its project_name path, proj/c.txt.
        assertEquals("v1", read(new File(dir, "proj/c.txt")));
        assertEquals("2", value("select state from t_share_file_send_record where id='t-m0-r'"));
        // A second run with no pending record still succeeds.
        assertTrue(run("t_m0", listener.receivedOtherUserSendVersionFiles()));
    }

    @Test
    public void modeOneSendsFilesFromTheSendersSpace() throws Exception {
        String sender = user("t_m1s");
        String id = user("t_m1");
        File dir = tmp.newFolder();
        write(space("t_m1s"), "docs/d.txt", "doc");
        sql("insert into t_transfer_file_send_record (id, file, sender_id, receiver_id, state) "
                + "values ('t-m1-r', 'docs/d.txt', ?, ?, '0')", sender, id);

        assertTrue(run("t_m1", listener("t_m1", dir).receivedOtherUserSendUnversionFiles()));
        // Only the file name arrives, so docs/d.txt lands as d.txt at the top of the folder.
        assertEquals("doc", read(new File(dir, "d.txt")));
        assertEquals("2", value("select state from t_transfer_file_send_record where id='t-m1-r'"));
    }

    @Test
    public void modeTwoSendsPricesAndOrdersAndRetriesAFailedSend() throws Exception {
        String sender = user("t_m2s");
        String id = user("T_m2");
        write(space("t_m2s"), "p.csv", "price");
        write(space("t_m2s"), "o.csv", "order");
        sql("insert into t_business_file_send_record (id, file_name, file_type, send_user_name, sender_id, "
                + "receive_user_name, receiver_id, state) values ('t-m2-p', 'p.csv', 'P', 't_m2s', ?, 'T_m2', ?, '0'), "
                + "('t-m2-o', 'o.csv', 'O', 't_m2s', ?, 'T_m2', ?, '0')", sender, id, sender, id);
        // Using a plain file as the target folder makes this receive fail.
        File notAFolder = write(tmp.getRoot(), "file", "");

        assertFalse(run("T_m2", listener("T_m2", notAFolder).receivedPriceAndOrderFiles()));
        // After the failed run the price record returns to "0" and both files are still offered,
        // so a later run can send them again.
        waitFor(() -> "0".equals(value("select state from t_business_file_send_record where id='t-m2-p'")));
        assertEquals(2, ((List<?>) PriceAndOrderService.getPriceAndOrderFiles("T_m2").get("sendFiles")).size());

        File dir = tmp.newFolder();
        assertTrue(run("T_m2", listener("T_m2", dir).receivedPriceAndOrderFiles()));
        // File type P lands under .prices/<sender>/ and file type O under .orders/<sender>/.
        assertEquals("price", read(new File(dir, ".prices/t_m2s/p.csv")));
        assertEquals("order", read(new File(dir, ".orders/t_m2s/o.csv")));
        assertEquals("2", value("select state from t_business_file_send_record where id='t-m2-o'"));
    }

    @Test
    public void modeThreeSendsUpgradeFilesUnderUpdate() throws Exception {
        String id = user("t_m3");
        File dir = tmp.newFolder();
        File source = tmp.newFolder();
        // Earlier rows with this prefix are removed, so each run starts from only the rows
        // inserted next.
        sql("delete from t_upgrade_dir where id like 't-m3-%'");
        sql("delete from t_upgrade_file where id like 't-m3-%'");
        sql("insert into t_upgrade_dir (id, dir_name, full_path) values ('t-m3-d1', 'tools', 'a|tools'), "
                + "('t-m3-d2', 'top', 'top')");
        sql("insert into t_upgrade_file (id, abs_path, orig_name, dir) values ('t-m3-f1', ?, 'tool.exe', 't-m3-d1'), "
                + "('t-m3-f2', ?, 'readme.txt', 't-m3-d2')", write(source, "1", "tool").getAbsolutePath(),
                write(source, "2", "readme").getAbsolutePath());
        sql("insert into t_upgrade_file_send_record (id, upgrade_file_id, receiver_id, state) "
                + "values ('t-m3-r1', 't-m3-f1', ?, '0'), ('t-m3-r2', 't-m3-f2', ?, '0')", id, id);

        assertTrue(run("t_m3", listener("t_m3", dir).receivedUpgradeFiles()));
        // Files go under .update/<dir_name>/<orig_name>: dir_name "tools" with full_path "a|tools"
        // yields .update/tools/tool.exe, and the stored file name "1" is not used.
        assertEquals("tool", read(new File(dir, ".update/tools/tool.exe")));
        assertEquals("readme", read(new File(dir, ".update/readme.txt")));
        assertEquals("2", value("select state from t_upgrade_file_send_record where id='t-m3-r1'"));
    }
}
