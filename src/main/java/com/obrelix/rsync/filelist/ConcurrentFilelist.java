/*
 * Makes the filelist usable from several threads: the segment list is a synchronized list, and
 * toString, getSegmentWith and deleteFirstSegment hold that list's lock for the whole inherited
 * call.
 */
package com.obrelix.rsync.filelist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Filelist that can be used from different threads.
 */
public class ConcurrentFilelist extends Filelist {
	public ConcurrentFilelist(boolean isRecursive) {
		super(isRecursive, Collections.synchronizedList(new ArrayList<>()));
	}

	@Override
	public String toString() {
		String s;
		synchronized (_segments) {
			s = super.toString();
		}
		return s;
	}

	@Override
	public Segment newSegment(SegmentBuilder builder) {
		// Each new segment is given a ConcurrentSkipListMap, a sorted map that allows concurrent
		// access.
		return super.newSegment(builder, new ConcurrentSkipListMap());
	}

	@Override
	public Segment getSegmentWith(int fileIndex) {
		assert fileIndex >= 0;
		Segment segmentWith;
		synchronized (_segments) {
			segmentWith = super.getSegmentWith(fileIndex);
		}
		return segmentWith;
	}

	@Override
	public Segment deleteFirstSegment() {
		Segment segment;
		synchronized (_segments) {
			segment = super.deleteFirstSegment();
		}
		return segment;
	}
	
}
