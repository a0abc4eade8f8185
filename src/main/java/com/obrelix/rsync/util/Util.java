package com.obrelix.rsync.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class Util {

	/**
	 * Deletes a file, or a directory with all its contents.
	 */
	public static void deleteRecursive(File file) throws IOException {
		FileUtils.forceDelete(file);
	}
}
