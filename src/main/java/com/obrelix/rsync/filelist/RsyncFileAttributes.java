package com.obrelix.rsync.filelist;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * The attributes of a file that a transfer needs: its kind, size and modification time.
 */
public final class RsyncFileAttributes {

	private final boolean _isDirectory;
	private final long _size;
	private final long _lastModifiedTime;

	public RsyncFileAttributes(boolean isDirectory, long size, long lastModifiedTime) {
		_isDirectory = isDirectory;
		_size = size;
		_lastModifiedTime = lastModifiedTime;
	}

	/**
	 * @return the attributes of path, or null when it does not exist or cannot be read
	 */
	public static RsyncFileAttributes statOrNull(Path path) {
		try {
			BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
			return new RsyncFileAttributes(attrs.isDirectory(), attrs.size(), attrs.lastModifiedTime().toMillis());
		} catch (IOException e) {
			return null;
		}
	}

	public boolean isDirectory() {
		return _isDirectory;
	}

	public long size() {
		return _size;
	}

	/**
	 * @return the modification time in milliseconds since the epoch
	 */
	public long lastModifiedTime() {
		return _lastModifiedTime;
	}
}
