/*
 * Enum with two constants, THROW and RETURN_NULL, carrying no fields or behavior.
 */
package com.obrelix.rsync.util;

public enum ErrorPolicy {
	THROW, RETURN_NULL
}
