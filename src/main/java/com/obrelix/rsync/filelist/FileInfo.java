package com.obrelix.rsync.filelist;

import java.nio.file.Path;

/**
 * One entry of a file list: its local path, its name relative to the top of the transfer ("/"
 * separated) and its attributes.
 */
public final class FileInfo {

	private final Path _path;
	private final String _name;
	private final RsyncFileAttributes _attrs;

	public FileInfo(Path path, String name, RsyncFileAttributes attrs) {
		_path = path;
		_name = name;
		_attrs = attrs;
	}

	public Path path() {
		return _path;
	}

	public String name() {
		return _name;
	}

	public RsyncFileAttributes attrs() {
		return _attrs;
	}

	@Override
	public String toString() {
		return _name;
	}
}
