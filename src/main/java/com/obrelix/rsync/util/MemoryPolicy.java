/*
 * Enum with two constants, ZERO and IGNORE, carrying no fields or behavior.
 */
package com.obrelix.rsync.util;

public enum MemoryPolicy {
	ZERO, IGNORE
}
