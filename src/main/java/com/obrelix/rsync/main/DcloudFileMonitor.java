/*
 * Watches an upload directory with a Commons IO polling monitor and hands each round of file
 * events to a ZJPFileListener that syncs with the server. The monitor and observer are static, so
 * every instance shares them: constructing an instance replaces the monitor, and monitor()
 * replaces the observer. Callers must construct an instance, then call monitor, then start;
 * startMonitor and main both follow that order.
 */
package com.obrelix.rsync.main;

import com.obrelix.rsync.ui.DcloudSyncServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;

public class DcloudFileMonitor {
	String _userName;
	String _password;

	/**
	 * Shared by every instance, so stop and start on any instance act on whichever monitor was
	 * built last.
	 */
	static FileAlterationMonitor monitor = null;

	static FileAlterationObserver observer = null;

	/**
	 * Builds a fresh monitor polling every interval milliseconds, after detaching the current
	 * observer from the old monitor and stopping the old monitor.
	 */
	private DcloudFileMonitor(long interval) throws Exception{
		if (monitor == null) {
			monitor = new FileAlterationMonitor(interval);
		} else {
			if (observer != null) {
				monitor.removeObserver(observer);
			}
			try {
				monitor.stop();
			} catch (IllegalStateException e) {
				// the old monitor was never started, or is stopped already
			}
			
			monitor = new FileAlterationMonitor(interval);
		}
	}

	/**
	 * Only one observer is kept: a later call removes and destroys the previous one and watches the
	 * new path instead.
	 */
	public void monitor(String path,FileAlterationListener listener) {
		if (observer == null) {
			observer = new FileAlterationObserver(new File(path));
		} else {
			monitor.removeObserver(observer);
			try {
				observer.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
			observer = new FileAlterationObserver(new File(path));
		}
		monitor.addObserver(observer);
		observer.addListener(listener);
	}

	public void stop() throws Exception{
			monitor.stop();
	}

	public void start() throws Exception{
			monitor.start();
	}

	/**
	 * Each call builds a new instance and with it a new monitor, stopping the previous one.
	 */
	public static DcloudFileMonitor getInstance(long interval) throws Exception {
			return new DcloudFileMonitor(interval);
			
	}

	/**
	 * Sets up monitoring from string settings; interval is in milliseconds and is parsed with new
	 * Integer before any monitor is touched, so non-numeric text throws NumberFormatException and
	 * leaves the current monitor running.
	 */
	public static DcloudFileMonitor startMonitor(String username,
			String password, String uploadDir, String interval,
			String serverIP, String serverPort) throws NumberFormatException, Exception {
			ZJPFileListener zJPFileListener = new ZJPFileListener(username,
					password, uploadDir, interval, serverIP, serverPort);
			// 按配置的时间间隔构造监控对象
			DcloudFileMonitor m = DcloudFileMonitor
					.getInstance(new Integer(interval));
			m.monitor(uploadDir, zJPFileListener);
			m.start();
			return m;
	}

	public static void main(String[] args) throws Exception {
		try {
			// Reads account.properties from the working directory; the stream is closed even if
			// loading fails.
			InputStream in = new FileInputStream("account.properties");
			// properties文件对象
			Properties p = new Properties();
			try {
				p.load(in);
			} finally {
				in.close();
			}

			String username = p.getProperty("username");
			String passord = p.getProperty("password");
			String uploadDir = p.getProperty("uploadDir");
			String interval = p.getProperty("interval", "5000");
			String serverIP = p.getProperty("serverIP", "127.0.0.1");
			String serverPort = p.getProperty("serverPort", String.valueOf(DcloudSyncServer.DEFAULT_PORT));
			
			ZJPFileListener zJPFileListener = new ZJPFileListener(username,
					passord, uploadDir, interval, serverIP, serverPort);
			// 按配置的时间间隔构造监控对象
			DcloudFileMonitor m = new DcloudFileMonitor(new Integer(interval));
			m.monitor(uploadDir, zJPFileListener);
			m.start();
		} catch (Exception e) {
			// Any failure, from reading the file to starting the monitor, is printed and main
			// returns.
			e.printStackTrace();
		}
	}
}
