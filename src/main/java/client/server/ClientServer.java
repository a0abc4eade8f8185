package client.server;

import com.obrelix.rsync.main.DcloudFileMonitor;
import com.obrelix.rsync.ui.DcloudSyncServer;
import com.obrelix.rsync.util.StartupAndCloseFile;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.channels.FileLock;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The client service: "ClientServer" starts it in the working directory, "ClientServer stop" asks
 * the running one to stop. It reads account.properties (the keys of DcloudFileMonitor.main), keeps
 * one instance with system/start.lock, writes its start-up status to control/startstatus.conf and
 * stops when a *.shutdown file appears in system/.
 */
public class ClientServer {

	/**
	 * The folder the client service watches; the start-up status files report it.
	 */
	public static String uploadDir;

	/**
	 * The single-instance lock; it lasts only while it stays reachable, so it is kept here.
	 */
	private static FileLock lock;

	private static final FileFilter SHUTDOWN_FILES = new FileFilter() {
		@Override
		public boolean accept(File file) {
			return file.getName().endsWith(".shutdown");
		}
	};

	public static void main(String[] args) throws Exception {
		if (args.length > 0 && args[0].equals("stop")) {
			StartupAndCloseFile.tryGenerateCloseFile();
			return;
		}
		File systemDir = StartupAndCloseFile.getSystemFile();
		// 单实例：锁在进程退出时释放
		lock = StartupAndCloseFile.getFileLock(new File(systemDir, "start.lock"));
		if (lock == null) {
			StartupAndCloseFile.tryGenerateStartupSuccessForAlreadyStatusFile();
			return;
		}
		// 之前留下的停止信号不属于本实例
		for (File old : systemDir.listFiles(SHUTDOWN_FILES)) {
			old.delete();
		}
		DcloudFileMonitor monitor;
		try {
			Properties p = new Properties();
			try (InputStream in = new FileInputStream("account.properties")) {
				p.load(in);
			}
			uploadDir = p.getProperty("uploadDir");
			String username = p.getProperty("username");
			String password = p.getProperty("password");
			if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
				StartupAndCloseFile.tryGenerateAccountErrorFile();
				return;
			}
			FileUtils.writeStringToFile(new File(systemDir, "start.monitor"), uploadDir, "UTF-8");
			monitor = DcloudFileMonitor.startMonitor(username, password, uploadDir,
					p.getProperty("interval", "5000"), p.getProperty("serverIP", "127.0.0.1"),
					p.getProperty("serverPort", String.valueOf(DcloudSyncServer.DEFAULT_PORT)));
		} catch (Exception e) {
			e.printStackTrace();
			StartupAndCloseFile.tryGenerateStartupFailureStatusFile(e.getMessage());
			return;
		}
		StartupAndCloseFile.tryGenerateStartupSuccessStatusFile();

		while (systemDir.listFiles(SHUTDOWN_FILES).length == 0) {
			Thread.sleep(1000);
		}
		for (File file : systemDir.listFiles(SHUTDOWN_FILES)) {
			file.delete();
		}
		monitor.stop();
		// the listener's pools hold threads of their own
		System.exit(0);
	}
}
