package com.obrelix.rsync.util;

import java.lang.management.ManagementFactory;

/**
 * 当前进程号
 */
public class PID {

	/**
	 * The runtime name has the form pid@host.
	 */
	public static String getPID() {
		String name = ManagementFactory.getRuntimeMXBean().getName();
		return name.substring(0, name.indexOf('@'));
	}
}
