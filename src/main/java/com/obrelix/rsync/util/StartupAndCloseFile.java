/*
 * Writes status and signal files under the working directory: a key=value start status file in
 * control/ and timestamped signal files in system/. The static block fixes the control and system
 * paths and the process id once, and the getters create the folders lazily before each use. Each
 * status writer builds a list of key=value lines and overwrites startstatus.conf in UTF-8, so only
 * the last status written survives. getFileLock offers a non-blocking inter-process lock on a file
 * chosen by the caller.
 */
package com.obrelix.rsync.util;

import client.server.ClientServer;

import com.mchange.v2.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StartupAndCloseFile {

    /*
     * 启动状态文件放在 controlDir 文件夹下
     */

    private static File controlDir = null;
    private static File systemDir = null;

    private static File startStatusFile = null;
    /**
     * Fetched once at class load and written into the success status lines.
     */
    private static String pid = null;

    static {
        String workDir = System.getProperty("user.dir");
        String controlDirString = "control";
        String systemDirString = "system";
        String startStatusFileString = "startstatus.conf";

        controlDir = new File(workDir + File.separator + controlDirString);
        systemDir = new File(workDir + File.separator + systemDirString);
        // Only the paths are built here; the folder and file are created on first use by the
        // getters.
        startStatusFile = new File(controlDir + File.separator + startStatusFileString);
        pid = PID.getPID();
    }

    /**
     * Creates control/ first so the touch has a parent folder; mkdir makes one level only, so the
     * working directory itself must exist.
     */
    private static File getStartStatusFile() {
        if (!controlDir.exists())
            controlDir.mkdir();

        File statusFile = startStatusFile;
        if (!statusFile.exists()) {
            try {
                // A touch failure is only printed and the File is still returned, so the later
                // write reports its own error.
                FileUtils.touch(statusFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return statusFile;
    }

    public static void main(String args[]) {

    }

    /**
     * 返回control目录，不存在时先创建
     *
     * @return
     */
    public static File getStartupFile() {
        // The mkdir result is ignored; if creation fails, the returned File names a missing
        // folder.
        if (!controlDir.exists())
            controlDir.mkdir();
        return controlDir;
    }

    /**
     * 返回system目录，不存在时先创建
     *
     * @return
     */
    public static File getSystemFile() {
        if (!systemDir.exists())
            systemDir.mkdir();
        return systemDir;
    }


    /**
     * 把control文件夹下面路径中带有start的文件都删掉
     */
    public static void deleteOtherAboutStartFile() {
        // Reassigns the same object, ensuring the folder exists before listing.
        controlDir = getStartupFile();
        File[] files = StartupAndCloseFile.controlDir.listFiles();
        for (File file : files) {
            // indexOf > 0 tests the whole absolute path, not just the name, e.g.
            // control/startstatus.conf always matches, and with a working directory such as
            // /opt/start/app every file in control/ matches.
            if (file.getAbsolutePath().indexOf("start") > 0) {
                file.delete();
            }
        }

    }

    /**
     * 尝试获取文件锁
     *
     * @return
     * @throws IOException
     */
    public static FileLock getFileLock(File startLockFile) throws IOException {
        // tryLock returns null when another process holds the lock; the file is closed then. It
        // throws if this JVM already holds an overlapping lock. The lock lasts only while the
        // channel stays open, so the caller owns the returned lock and must keep it.
        RandomAccessFile randomAccessFile = new RandomAccessFile(startLockFile, "rw");
        FileChannel fileChannel = randomAccessFile.getChannel();
        FileLock fileLock = fileChannel.tryLock();
        if (fileLock == null) {
            randomAccessFile.close();
        }
        return fileLock;
    }

    /**
     * Produces system/<yyyyMMddHHmmss>.start.shutdown after first clearing start-named files from
     * control/.
     */
    public static void tryGenerateCloseFile() {
        String shutdownFileSuffix = ".shutdown";


        String templateDir = StartupAndCloseFile.getSystemFile().getAbsolutePath();
        tryGenerateShutdownFile(templateDir, shutdownFileSuffix);
    }


    /**
     * 以状态文件的形式写出账号错误的启动状态
     */
    public static void tryGenerateAccountErrorFile() {
        String failureReasonString = "账号错误";

        List<String> result = new ArrayList<String>();
        result.add("result=0");
        result.add("resultMsg=" + failureReasonString);
        // uploadDir is read at call time; a null value is written as the text null by string
        // concatenation.
        result.add("monitordir=" + ClientServer.uploadDir);
        //写出到文件
        File file = getStartStatusFile();
        try {
            // writeLines replaces the file's previous content rather than appending.
            org.apache.commons.io.FileUtils.writeLines(file, "UTF-8", result);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * 写出启动成功状态文件，监控目录取自system目录下的start.monitor文件
     */
    public static void tryGenerateStartupSuccessForAlreadyStatusFile() {

        List<String> result = new ArrayList<String>();
        result.add("result=1");
        result.add("resultMsg=" + "成功");

        result.add("pid=" + pid);
        systemDir = StartupAndCloseFile.getSystemFile();
        String alreadyMontiorDir = "";
        // monitordir is taken from this file's content and stays empty if the file is missing or
        // unreadable.
        File startMonitorFile = new File(StartupAndCloseFile.systemDir, "start.monitor");
        if (startMonitorFile.exists()) {
            try {
                // The content is used verbatim, so a trailing newline in start.monitor lands
                // inside the monitordir line.
                alreadyMontiorDir = org.apache.commons.io.FileUtils.readFileToString(startMonitorFile, "UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        result.add("monitordir=" + alreadyMontiorDir);

        //写出到文件
        File file = getStartStatusFile();
        try {
            org.apache.commons.io.FileUtils.writeLines(file, "UTF-8", result);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void tryGenerateStartupFailureStatusFile(String failureReason) {

        // A null reason becomes the generic failure text, so resultMsg never reads null.
        if (failureReason == null) {
            failureReason = "失败";
        }
        List<String> result = new ArrayList<String>();
        result.add("result=0");
        result.add("resultMsg=" + failureReason);
        result.add("monitordir=" + ClientServer.uploadDir);
        //写出到文件
        File file = getStartStatusFile();
        try {
            org.apache.commons.io.FileUtils.writeLines(file, "UTF-8", result);
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    /**
     * 写出启动成功状态文件
     */
    public static void tryGenerateStartupSuccessStatusFile() {

        List<String> result = new ArrayList<String>();
        result.add("result=1");
        result.add("resultMsg=" + "成功");
        // Same fields as the other success writer, except that monitordir comes from uploadDir and
        // precedes pid.
        result.add("monitordir=" + ClientServer.uploadDir);
        result.add("pid=" + pid);

        //写出到文件
        File file = getStartStatusFile();
        try {
            org.apache.commons.io.FileUtils.writeLines(file, "UTF-8", result);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * 先清理control目录下带start的文件，再在templateDir下生成 "时间.start" + 后缀 的信号文件
     *
     * @param templateDir
     * @param shutdownFileSuffix 文件后缀
     */

    public static void tryGenerateShutdownFile(String templateDir, String shutdownFileSuffix) {

        // Clearing control/ first removes start-named files there, startstatus.conf included,
        // before the new signal file appears.
        deleteOtherAboutStartFile();

        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        // Second resolution gives 14 digits; two calls within the same second build the same name,
        // and the exists check then keeps the single file.
        String currentTime = timeFormat.format(new Date());


        File shutdownFile = new File(templateDir + File.separator + currentTime + ".start" + shutdownFileSuffix);
        try {
            // mkdir creates only the last folder level; if its parent is missing, touch fails and
            // the error is printed.
            if (!new File(templateDir).exists())
                new File(templateDir).mkdir();
            if (!shutdownFile.exists())
                FileUtils.touch(shutdownFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
