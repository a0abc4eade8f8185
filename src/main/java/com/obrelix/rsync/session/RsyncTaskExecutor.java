package com.obrelix.rsync.session;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the roles of a transfer at the same time.
 */
public final class RsyncTaskExecutor {

    private static final Logger _log = Logger.getLogger(RsyncTaskExecutor.class.getName());

    private RsyncTaskExecutor() {
    }

    /**
     * Runs the tasks on executor and waits for them. When one fails, the others are cancelled.
     *
     * @return true only when every task returned true
     */
    public static boolean exec(ExecutorService executor, RsyncTask... tasks) throws InterruptedException {
        CompletionService<Boolean> ecs = new ExecutorCompletionService<Boolean>(executor);
        List<Future<Boolean>> futures = new ArrayList<Future<Boolean>>();
        for (RsyncTask task : tasks) {
            futures.add(ecs.submit(task));
        }
        boolean ok = true;
        try {
            for (int i = 0; i < tasks.length && ok; i++) {
                try {
                    ok = ecs.take().get();
                } catch (ExecutionException e) {
                    _log.log(Level.WARNING, "transfer failed", e.getCause());
                    ok = false;
                }
            }
        } finally {
            for (int i = 0; i < tasks.length; i++) {
                futures.get(i).cancel(tasks[i].isInterruptible());
            }
        }
        return ok;
    }
}
