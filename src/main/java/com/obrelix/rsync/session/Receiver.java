/*
 * Reads the receiving side's input: call parses the list frames into one segment of a fresh
 * ConcurrentFilelist and hands it to the Generator, whose blocked take then returns. After that it
 * reads file frames until an index of -1. The Statistics object belongs to the Generator, and this
 * class adds the file counts, sizes and bytes read to it. Each written file is recorded both in a
 * list and in a map keyed by its absolute path, which callers read through the getters. The
 * setters take effect only if called before call.
 */
package com.obrelix.rsync.session;

import com.obrelix.rsync.filelist.ConcurrentFilelist;
import com.obrelix.rsync.filelist.FileInfo;
import com.obrelix.rsync.filelist.Filelist;
import com.obrelix.rsync.filelist.RsyncFileAttributes;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.CountingInputStream;

/**
 * The receiving side's writing role: it reads the file list, hands it to its Generator, then
 * writes each file the Sender sends. Every received path must stay inside the destination. The
 * frames are described in Sender.
 */
public final class Receiver implements RsyncTask {

    private final Generator _generator;
    private final ReadableByteChannel _in;
    private final Charset _charset;
    private final RestrictedPath _destination;
    private final List<FileInfo> _receivedFiles = new ArrayList<FileInfo>();
    /**
     * Keys are absolute path strings, and every value put here is TRUE.
     */
    private final Map<String, Boolean> _needToCopyFileToOverWrite = new HashMap<String, Boolean>();
    private boolean _isRecursive;
    private boolean _isPreserveTimes;
    private boolean _isDeferredWrite;
    private boolean _isInterruptible;

    private Receiver(Generator generator, ReadableByteChannel in, Charset charset, String destination) {
        _generator = generator;
        _in = in;
        _charset = charset;
        // The destination string doubles as the module name in RestrictedPath's error messages.
        _destination = new RestrictedPath(destination, Paths.get(destination));
    }

    public static Receiver newServerInstance(Generator generator, ReadableByteChannel in, Charset charset,
                                             String destination) {
        return new Receiver(generator, in, charset, destination);
    }

    public Receiver setIsRecursive(boolean isRecursive) {
        _isRecursive = isRecursive;
        return this;
    }

    public Receiver setIsPreserveTimes(boolean isPreserveTimes) {
        _isPreserveTimes = isPreserveTimes;
        return this;
    }

    /**
     * Writes each file beside its target first, and moves it into place when it is complete.
     */
    public Receiver setIsDeferredWrite(boolean isDeferredWrite) {
        _isDeferredWrite = isDeferredWrite;
        return this;
    }

    public Receiver setIsInterruptible(boolean isInterruptible) {
        _isInterruptible = isInterruptible;
        return this;
    }

    @Override
    public boolean isInterruptible() {
        return _isInterruptible;
    }

    /**
     * @return the files written so far, with their absolute paths; the list fills as the transfer
     * runs
     */
    public List<FileInfo> getReceivedFiles() {
        // Returns the live list, not a copy.
        return _receivedFiles;
    }

    /**
     * @return the absolute paths of the files written so far
     */
    public Map<String, Boolean> getNeedToCopyFileToOverWrite() {
        return _needToCopyFileToOverWrite;
    }

    public Statistics statistics() {
        return _generator._stats;
    }

    @Override
    public Boolean call() throws IOException {
        Statistics stats = _generator._stats;
        CountingInputStream countingIn = new CountingInputStream(Channels.newInputStream(_in));
        DataInputStream in = new DataInputStream(countingIn);
        try {
            ConcurrentFilelist filelist = new ConcurrentFilelist(_isRecursive);
            Filelist.SegmentBuilder builder = new Filelist.SegmentBuilder();
            for (int length = in.readInt(); length != -1; length = in.readInt()) {
                byte[] bytes = new byte[length];
                in.readFully(bytes);
                String name = new String(bytes, _charset);
                // Java evaluates arguments left to right, so the boolean, size and time are read
                // in frame order.
                RsyncFileAttributes attrs = new RsyncFileAttributes(in.readBoolean(), in.readLong(), in.readLong());
                // resolve throws RsyncSecurityException for a name that normalizes outside the
                // destination, such as "a/../../b", which ends the session before any file is
                // written.
                builder.add(new FileInfo(_destination.resolve(name), name, attrs));
                stats._numFiles++;
                // Directories count as files but add nothing to the size.
                stats._totalFileSize += attrs.isDirectory() ? 0 : attrs.size();
            }
            // Here the count covers only the list frames; one file named "a" in UTF-8 takes
            // 4+1+1+8+8 = 22 bytes, plus 4 for the closing -1, giving 26.
            stats._totalFileListSize = countingIn.getByteCount();
            // The fresh list numbers this segment from 0, matching the Sender; until it is handed
            // over the Generator sends no requests, so no file frames arrive.
            _generator.generateSegment(filelist.newSegment(builder));

            for (int index = in.readInt(); index != -1; index = in.readInt()) {
                Filelist.Segment segment = filelist.getSegmentWith(index);
                FileInfo f = segment == null ? null : segment.getFileWithIndexOrNull(index);
                // Unknown indices and directories are refused, just as the Sender refuses them.
                if (f == null || f.attrs().isDirectory()) {
                    throw new RsyncProtocolException("no file with index " + index);
                }
                stats._totalTransferredSize += receiveFile(in, f);
                stats._numTransferredFiles++;
            }
            filelist.deleteFirstSegment();
            return true;
        } finally {
            // Set in finally so the byte count is kept even when the transfer fails.
            stats._totalRead = countingIn.getByteCount();
        }
    }

    /**
     * @return the length of the file
     */
    private long receiveFile(DataInputStream in, FileInfo f) throws IOException {
        long length = in.readLong();
        Path target = f.path();
        // Parents are created here as well, since the list need not contain the file's directory.
        Files.createDirectories(target.getParent());
        // With deferred write, /d/a.txt is first written as /d/.a.txt.part.
        Path written = _isDeferredWrite ? target.resolveSibling("." + target.getFileName() + ".part") : target;
        try (OutputStream out = Files.newOutputStream(written)) {
            // Copies at most length bytes so the next frame stays unread; a shorter count means
            // the stream ended early.
            if (IOUtils.copyLarge(in, out, 0, length) != length) {
                throw new EOFException("connection closed while receiving " + f.name());
            }
        }
        if (_isDeferredWrite) {
            Files.move(written, target, StandardCopyOption.REPLACE_EXISTING);
        }
        if (_isPreserveTimes) {
            // Set after the bytes are written and moved, since writing would change the time
            // again.
            Files.setLastModifiedTime(target, FileTime.fromMillis(f.attrs().lastModifiedTime()));
        }
        // Stated after the time is set, so the recorded attributes show the preserved time.
        _receivedFiles.add(new FileInfo(target, f.name(), RsyncFileAttributes.statOrNull(target)));
        _needToCopyFileToOverWrite.put(target.toString(), Boolean.TRUE);
        return length;
    }
}
