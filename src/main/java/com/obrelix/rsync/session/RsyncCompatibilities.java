package com.obrelix.rsync.session;

final class RsyncCompatibilities {

	/*
	 * The capabilities of the protocol.
	 */
	public static final byte CF_INC_RECURSE = 1 << 0; // incremental recursion
	public static final byte CF_SYMLINK_TIMES = 1 << 1; // symlink lmod
	public static final byte CF_SYMLINK_ICONV = 1 << 2; // convert symlink data
	public static final byte CF_SAFE_FLIST = 1 << 3; // received safe file list

	/**
	 * Not instantiable.
	 */
	private RsyncCompatibilities() {
	}

}
