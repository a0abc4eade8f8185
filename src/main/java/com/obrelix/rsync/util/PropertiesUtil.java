/*
 * Keeps one shared Properties object, loaded at class load from a file in the user's home
 * directory, and rewrites the whole set to that file after each set or remove. Loading, setting
 * and removing are static synchronized on the class, so they never interleave with one another,
 * while getValue reads without the lock. If the file cannot be created or opened before the first
 * load, properties stays null, and set, remove and get then do nothing or return null. I/O errors
 * are printed to stderr and swallowed rather than thrown.
 */
package com.obrelix.rsync.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PropertiesUtil {

    public static final String SENDING = "1";
    public static final String FAILURE = "2";

    // 配置文件名
    public static final String DCLOUD_FILE = "dcloud_failure_task.property";

    /**
     * Null until loadProperties reaches the new Properties() step; each reload replaces it with a
     * fresh object instead of merging into the old one.
     */
    private static Properties properties = null;

    static {
        // Runs once when the class is first used, so getValue works without an explicit load call.
        loadProperties();
    }

    public synchronized static void deletePropertiesFile() {
    }

    /**
     * Returns the live shared object, so changes made through it skip the file write that
     * setPropertyToFile performs.
     */
    public synchronized static Properties getProperties() {
        return properties;
    }

    public synchronized static void loadProperties() {

        // user.home plus separator plus file name, e.g. /home/u/dcloud_failure_task.property on a
        // Unix-like system.
        String path = System.getProperty("user.home") + File.separator + DCLOUD_FILE;
        InputStream in = null;
        try {
            File file = new File(path);
            // Creating an empty file first keeps the FileInputStream from failing on first run; an
            // empty file loads as an empty set.
            if(!file.exists()){
                file.createNewFile();
            }
            in = new FileInputStream(path);
            // The fresh object is assigned before load, so a read error midway leaves a partly
            // filled set in place, not the previous one.
            properties = new Properties();
            properties.load(in);
        } catch (FileNotFoundException e) {
            System.err.println("找不到配置文件：" + path);
            return;
        } catch (IOException e) {
            System.err.println("读取配置文件时出错：" + path);
            return;
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception e) {
                System.err.println("关闭配置文件：" + path + " 时出错！");
            }
        }


    }


    /**
     * 设置属性并写入配置文件
     *
     * @param key
     * @param value
     */
    public synchronized static void setPropertyToFile(String key, String value) {
        // Without a loaded set, nothing is stored or written, and the caller is not told.
        if (properties == null) {
            return;
        }
        // Memory is updated before the write, so if writing fails the in-memory value stays
        // changed while the file keeps its old content.
        properties.setProperty(key, value);
        FileOutputStream fos = null;
        String path = null;
        try {
            path = System.getProperty("user.home") + File.separator + DCLOUD_FILE;
            // FileOutputStream truncates the file and store writes a timestamp comment plus every
            // entry, so the file mirrors the whole in-memory set after each call.
            fos = new FileOutputStream(path);
            properties.store(fos, null);
        } catch (FileNotFoundException e) {
            System.err.println("找不到配置文件：" + path);
            return;
        } catch (IOException e) {
            System.err.println("设置配置文件时出错：" + path);
            return;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    System.err.println("关闭配置文件：" + path + " 时出错！");
                }
            }
        }
    }


    public synchronized static void removeKey(String key) {
        if (properties == null) {
            return;
        }
        // Same write-back as setPropertyToFile; removing an absent key still rewrites the file.
        properties.remove(key);
        FileOutputStream fos = null;
        String path = null;
        try {
            path = System.getProperty("user.home") + File.separator + DCLOUD_FILE;
            fos = new FileOutputStream(path);
            properties.store(fos, null);
        } catch (FileNotFoundException e) {
            System.err.println("找不到配置文件：" + path);
            return;
        } catch (IOException e) {
            System.err.println("设置配置文件时出错：" + path);
            return;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    System.err.println("关闭配置文件：" + path + " 时出错！");
                }
            }
        }
    }

    /**
     * Returns null both for a missing key and when no set is loaded.
     */
    public static String getValue(String key) {
        return properties == null ? null : properties.getProperty(key);
    }

    /**
     * Sets one sample key and removes another against the real file in the home directory.
     */
    public static void main(String[] args) {

        Map<String, String> map = new HashMap<String, String>();
        map.put("a", "11122");
        map.put("33", "22222");
        PropertiesUtil.setPropertyToFile("3sss222222223", "000000000211222vv2");
        PropertiesUtil.removeKey("ssf");
    }
}
