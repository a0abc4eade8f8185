/*
 * Builds a comma-separated list of question marks, e.g. 3 gives ?,?,? and 0 gives an empty string.
 */
package com.obrelix.rsync.util;

public class StringUtils {
	
	
	public static String getNumberMark(int totalCount){
		StringBuffer sb = new StringBuffer(totalCount * 2);
		for(int j = 0; j < totalCount ; j ++) {
			sb.append("?");
			
			// The comma is skipped after the last mark, so the result is 2n-1 characters long.
			if(j < totalCount  - 1)
				sb.append(",");
		}
			
		return sb.toString();
	}

}
