package com.obrelix.rsync.session;

import java.util.concurrent.Callable;

/**
 * One role of a transfer, run by RsyncTaskExecutor; it returns true on success.
 */
public interface RsyncTask extends Callable<Boolean> {

    /**
     * @return whether the task's channels are closed by interrupting it, so that a task that
     * blocks on them can be stopped
     */
    boolean isInterruptible();

}
