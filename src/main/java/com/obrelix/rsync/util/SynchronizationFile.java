/*
 * Records send and receive outcomes as two small key=value status files under sync/ in the working
 * directory. The static block creates sync/ and fixes both file paths. Each public method touches
 * its file if missing and then overwrites it in UTF-8 with a result line (1 or 0) and a message
 * line. A second tryGenerateSyncStatusFile overload, taking a directory, prefix and suffix,
 * creates an empty timestamped signal file instead.
 */
package com.obrelix.rsync.util;

import com.mchange.v2.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SynchronizationFile {

    /*
     * 同步状态文件放在 syncDir 文件夹下
     */

    private static File syncDir = null;

    private static File sendFileStatus = null;
    private static File receiveFileStatus = null;

    static {
        String workDir = System.getProperty("user.dir");
        String syncDirString = "sync";
        String sendFileStatusString = "sendFileStatus.conf";
        String receiveFileStatusString = "receiveFileStatus.conf";

        syncDir = new File(workDir + File.separator + syncDirString);
        // Created once at class load and only one level deep, so later writes assume it still
        // exists.
        if (!syncDir.exists())
            syncDir.mkdir();
        sendFileStatus = new File(syncDir + File.separator + sendFileStatusString);
        receiveFileStatus = new File(syncDir + File.separator + receiveFileStatusString);
    }

    private static File getReceiveSyncFile() {
        File statusFile = receiveFileStatus;
        if (!statusFile.exists()) {
            try {
                // A touch failure is only printed; the File is still returned and writeLines then
                // attempts its own creation.
                FileUtils.touch(statusFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return statusFile;
    }

    private static File getSenderSyncFile() {
        File statusFile = sendFileStatus;
        if (!statusFile.exists()) {
            try {
                FileUtils.touch(statusFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return statusFile;
    }

    private static void tryGenerateSyncStatusFile(String status, String msg, File file) {

        List<String> result = new ArrayList<String>();
        // The public wrappers pass "1" for success and "0" for failure; writeLines replaces prior
        // content, so only the latest outcome remains.
        result.add("result=" + status);
        result.add("resultMsg=" + msg);
        //写出到文件
        try {
            org.apache.commons.io.FileUtils.writeLines(file, "UTF-8", result);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void tryGenerateSenderSynchronizationFileFailureStatusFile() {
        tryGenerateSyncStatusFile("0", "失败", getSenderSyncFile());
    }

    public static void tryGenerateSenderSynchronizationSuccessStatusFile() {
        tryGenerateSyncStatusFile("1", "成功", getSenderSyncFile());
    }

    public static void tryGenerateReceiveSynchronizationFileFailureStatusFile() {
        tryGenerateSyncStatusFile("0", "失败", getReceiveSyncFile());
    }

    public static void tryGenerateReceiveSynchronizationSuccessStatusFile() {
        tryGenerateSyncStatusFile("1", "成功", getReceiveSyncFile());
    }


    /**
     * Chosen over the file-writing overload when the third argument is a String rather than a
     * File.
     */
    private static void tryGenerateSyncStatusFile(String templateDir, String prefix, String shutdownFileSuffix) {
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String currentTime = timeFormat.format(new Date());


        // Name is <prefix>_<14 digits>.start<suffix>, e.g. prefix send with suffix .shutdown gives
        // send_<time>.start.shutdown.
        File shutdownFile = new File(templateDir + File.separator + prefix + "_" + currentTime + ".start" + shutdownFileSuffix);
        try {
            if (!new File(templateDir).exists())
                new File(templateDir).mkdir();
            if (!shutdownFile.exists())
                FileUtils.touch(shutdownFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	public static void main(String[] args) {
	}

}
