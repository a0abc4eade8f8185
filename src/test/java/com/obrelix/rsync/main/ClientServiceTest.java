/*
 * Tests the client-side service and file monitor. The service is started as a separate JVM whose
 * home and working folder are a temporary folder, and the test reads its control/startstatus.conf
 * to check a first start, a refused second start and a stop. Other tests step a ZJPFileListener
 * through its static receive-step cycle, store a failed run and retry it once a server appears,
 * let DcloudFileMonitor sync in both directions, and check that a monitor watches only its latest
 * path.
 */
package com.obrelix.rsync.main;

import com.obrelix.rsync.SyncTestSupport;
import com.obrelix.rsync.ui.DcloudSyncServer;
import com.obrelix.rsync.util.PropertiesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.lang.StringUtils;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ClientServiceTest extends SyncTestSupport {

    /**
     * Pointing user.home and the working directory at workDir keeps the child's
     * account.properties, control and system folders inside the test folder; its output goes to
     * out.log.
     */
    private Process clientServer(File workDir, String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/java");
        // main compiled at once drops its dead locals, as it does after a long run
        command.add("-Xcomp");
        command.add("-XX:CompileOnly=client.server.ClientServer::main");
        command.add("-Duser.home=" + workDir);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("client.server.ClientServer");
        for (String arg : args) {
            command.add(arg);
        }
        return new ProcessBuilder(command).directory(workDir).redirectErrorStream(true)
                .redirectOutput(new File(workDir, "out.log")).start();
    }

    /**
     * An empty list while the file is missing lets waitFor keep polling until the child writes it.
     */
    private static List<String> status(File workDir) throws Exception {
        File file = new File(workDir, "control/startstatus.conf");
        return file.exists() ? FileUtils.readLines(file, "UTF-8") : new ArrayList<String>();
    }

    @Test
    public void startWritesItsStatusSecondStartSeesTheLockAndStopEndsIt() throws Exception {
        File work = tmp.newFolder();
        File dir = tmp.newFolder("watched");
        write(work, "account.properties", "username=t_cs\npassword=secret\nuploadDir=" + dir + "\ninterval=60000\n");
        Process first = clientServer(work);
        waitFor(() -> status(work).contains("result=1"));
        assertEquals("monitordir=" + dir, status(work).get(2));
        assertTrue(status(work).get(3).startsWith("pid="));
        assertEquals(dir.getPath(), read(new File(work, "system/start.monitor")));
        String pid = status(work).get(3).substring("pid=".length());
        // A forced GC in the child, together with -Xcomp, checks that the service keeps running
        // after main's locals are gone; first.isAlive() below confirms it.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/jcmd", pid, "GC.run")
                .start().waitFor());

        // The second start must exit by itself; its status file lists the pid before monitordir,
        // the reverse of the first start.
        assertTrue(clientServer(work).waitFor(30, TimeUnit.SECONDS));
        assertTrue(status(work).get(2).startsWith("pid="));
        assertEquals("monitordir=" + dir, status(work).get(3));
        assertTrue(first.isAlive());

        // Running with "stop" must end the first process, with exit code 0.
        assertTrue(clientServer(work, "stop").waitFor(30, TimeUnit.SECONDS));
        assertTrue(first.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, first.exitValue());
    }

    @Test
    public void startWithoutUserNameWritesTheAccountError() throws Exception {
        File work = tmp.newFolder();
        write(work, "account.properties", "password=secret\nuploadDir=" + work + "\n");
        assertTrue(clientServer(work).waitFor(30, TimeUnit.SECONDS));
        assertEquals("resultMsg=账号错误", status(work).get(1));
    }

    @Test
    public void listenerRunsTheReceiveStepsInOrderAndChangesDoNotAdvanceThem() throws Exception {
        user("t_steps");
        File dir = tmp.newFolder();
        ZJPFileListener listener = listener("t_steps", dir);
        // receiveStep is static and shared, so it is reset to -1 and the first synchronize runs
        // step 0.
        ZJPFileListener.receiveStep = -1;
        // Steps run 0 to 5 once, then wrap to 1, so step 0 happens only on the first pass: after 5
        // come 1 and 2.
        int[] expected = {0, 1, 2, 3, 4, 5, 1, 2};
        for (int step : expected) {
            listener.synchronize();
            assertEquals(step, ZJPFileListener.receiveStep);
        }
        // After a directory change, the next synchronize leaves the step at 2 instead of moving on
        // to 3.
        listener.onDirectoryChange(dir);
        listener.synchronize();
        assertEquals(2, ZJPFileListener.receiveStep);
    }

    @Test
    public void failedTaskIsStoredAndRetriedUntilItSucceeds() throws Exception {
        user("t_retry");
        File dir = tmp.newFolder();
        // The keys are copied first, so removing them does not change the set being looped over.
        for (Object key : new ArrayList<Object>(PropertiesUtil.getProperties().keySet())) {
            PropertiesUtil.removeKey(key.toString());
        }
        // Nothing listens on PORT + 1 yet, so the run fails and its "|"-joined arguments are
        // stored as FAILURE.
        int port = PORT + 1;
        ZJPFileListener listener = listener("t_retry", dir, port);
        String[] args = listener.receivedOtherUserSendVersionFiles();
        String key = StringUtils.join(args, "|");
        assertFalse(run("t_retry", args));
        assertEquals(PropertiesUtil.FAILURE, PropertiesUtil.getValue(key));

        DcloudSyncServer server = serve(port);
        try {
            // Set to 5, so the next synchronize wraps to 1; that same pass retries the stored
            // task, and the key disappears once the retry succeeds.
            ZJPFileListener.receiveStep = 5;
            listener.synchronize();
            assertEquals(1, ZJPFileListener.receiveStep);
            waitFor(() -> PropertiesUtil.getValue(key) == null);
        } finally {
            // Only the extra server is closed; the shared one keeps running for the other tests.
            server.close();
        }
    }

    @Test
    public void monitorKeepsTheFolderAndTheSpaceInStep() throws Exception {
        user("t_mon");
        File dir = tmp.newFolder();
        File space = space("t_mon");
        write(space, "s.txt", "from server");
        write(dir, "stale.txt", "x");
        // Reset so the monitor's listener starts from step 0, which pulls s.txt from the space and
        // removes the local stale.txt.
        ZJPFileListener.receiveStep = -1;
        DcloudFileMonitor monitor = DcloudFileMonitor.startMonitor("t_mon", PASSWORD, dir.getPath(), "200",
                "127.0.0.1", String.valueOf(PORT));
        try {
            waitFor(() -> new File(dir, "s.txt").exists() && !new File(dir, "stale.txt").exists());
            write(dir, "new/n.txt", "new");
            waitFor(() -> new File(space, "new/n.txt").exists());
            new File(dir, "s.txt").delete();
            waitFor(() -> !new File(space, "s.txt").exists());
        } finally {
            monitor.stop();
        }
    }

    @Test
    public void aNewPathOrMonitorStopsWatchingTheOldOnes() throws Exception {
        File old = tmp.newFolder();
        File now = tmp.newFolder();
        List<String> created = new CopyOnWriteArrayList<String>();
        FileAlterationListenerAdaptor listener = new FileAlterationListenerAdaptor() {
            @Override
            public void onFileCreate(File file) {
                created.add(file.getName());
            }
        };
        DcloudFileMonitor monitor = DcloudFileMonitor.getInstance(50);
        monitor.monitor(old.getPath(), listener);
        // The second monitor() call replaces the first path, so old.txt must not be reported; the
        // 200 ms sleep gives the old folder time to show up if it were still watched.
        monitor.monitor(now.getPath(), listener);
        monitor.start();
        write(old, "old.txt", "o");
        write(now, "now.txt", "n");
        waitFor(() -> created.contains("now.txt"));
        Thread.sleep(200);
        assertEquals(Arrays.asList("now.txt"), created);

        // Asking for a new instance must stop the running monitor thread; this is checked by
        // waiting until no thread's stack shows FileAlterationMonitor.run.
        DcloudFileMonitor.getInstance(50);
        waitFor(() -> !Arrays.deepToString(Thread.getAllStackTraces().values().toArray()).contains("FileAlterationMonitor.run"));
    }
}
