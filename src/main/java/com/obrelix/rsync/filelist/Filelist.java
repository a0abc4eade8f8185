package com.obrelix.rsync.filelist;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The files of a transfer, in segments of consecutive file indices. The sender numbers its files
 * from 0 in the order it sends them, and the receiving side keeps that numbering.
 */
public class Filelist {

	/**
	 * A run of files with consecutive indices, from startIndex up to but not including endIndex.
	 */
	public class Segment {
		private final int _startIndex;
		private final int _endIndex;
		private final Map<Integer, FileInfo> _files;

		private Segment(SegmentBuilder builder, Map<Integer, FileInfo> files) {
			_startIndex = _nextIndex;
			for (FileInfo f : builder._files) {
				files.put(_nextIndex++, f);
			}
			_endIndex = _nextIndex;
			_files = files;
		}

		public Map<Integer, FileInfo> files() {
			return _files;
		}

		public FileInfo getFileWithIndexOrNull(int index) {
			return _files.get(index);
		}

		@Override
		public String toString() {
			return "Segment[" + _startIndex + ", " + _endIndex + ")" + _files.values();
		}
	}

	/**
	 * Collects the files of one segment before the segment is numbered.
	 */
	public static class SegmentBuilder {
		private final List<FileInfo> _files = new ArrayList<>();

		public void add(FileInfo file) {
			_files.add(file);
		}
	}

	protected final List<Segment> _segments;
	private final boolean _isRecursive;
	private int _nextIndex;

	public Filelist(boolean isRecursive) {
		this(isRecursive, new ArrayList<Segment>());
	}

	protected Filelist(boolean isRecursive, List<Segment> segments) {
		_isRecursive = isRecursive;
		_segments = segments;
	}

	public Segment newSegment(SegmentBuilder builder) {
		return newSegment(builder, new TreeMap<Integer, FileInfo>());
	}

	protected Segment newSegment(SegmentBuilder builder, Map<Integer, FileInfo> files) {
		Segment segment = new Segment(builder, files);
		_segments.add(segment);
		return segment;
	}

	/**
	 * @return the segment holding fileIndex, or null when no segment holds it
	 */
	public Segment getSegmentWith(int fileIndex) {
		for (Segment segment : _segments) {
			if (fileIndex >= segment._startIndex && fileIndex < segment._endIndex) {
				return segment;
			}
		}
		return null;
	}

	/**
	 * @return the removed segment, or null when there is none
	 */
	public Segment deleteFirstSegment() {
		return _segments.isEmpty() ? null : _segments.remove(0);
	}

	@Override
	public String toString() {
		return "Filelist(recursive=" + _isRecursive + ", segments=" + _segments + ")";
	}
}
