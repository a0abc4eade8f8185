package com.obrelix.rsync.session;

import com.obrelix.rsync.filelist.FileInfo;
import com.obrelix.rsync.filelist.Filelist;
import com.obrelix.rsync.filelist.RsyncFileAttributes;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

import org.apache.commons.io.output.CountingOutputStream;

/**
 * The receiving side's asking role: for each file of the list that the Receiver hands it, it
 * creates the directories and asks the Sender for the files that the destination lacks or holds
 * in another version. The frames are described in Sender.
 */
public final class Generator implements RsyncTask {

    private static final Logger _log = Logger.getLogger(Generator.class.getName());

    private final WritableByteChannel _out;
    private final BlockingQueue<Filelist.Segment> _segments = new LinkedBlockingQueue<Filelist.Segment>();
    /**
     * Shared with the Receiver: the Generator counts what is written, the Receiver the rest.
     */
    final Statistics _stats = new Statistics();
    private boolean _isRecursive;
    private boolean _isPreserveTimes;
    private boolean _isAlwaysItemize;
    private boolean _isIgnoreExisting;
    private boolean _isInterruptible;

    private Generator(WritableByteChannel out) {
        _out = out;
    }

    public static Generator newServerInstance(WritableByteChannel out, Charset charset, int checksumSeed) {
        return new Generator(out);
    }

    public Generator setIsRecursive(boolean isRecursive) {
        _isRecursive = isRecursive;
        return this;
    }

    /**
     * With preserved times a file whose size and modification time match is not asked for;
     * without them every file is.
     */
    public Generator setIsPreserveTimes(boolean isPreserveTimes) {
        _isPreserveTimes = isPreserveTimes;
        return this;
    }

    /**
     * Logs each file that is asked for.
     */
    public Generator setIsAlwaysItemize(boolean isAlwaysItemize) {
        _isAlwaysItemize = isAlwaysItemize;
        return this;
    }

    /**
     * Asks only for the files that the destination lacks.
     */
    public Generator setIsIgnoreExisting(boolean isIgnoreExisting) {
        _isIgnoreExisting = isIgnoreExisting;
        return this;
    }

    public Generator setIsInterruptible(boolean isInterruptible) {
        _isInterruptible = isInterruptible;
        return this;
    }

    @Override
    public boolean isInterruptible() {
        return _isInterruptible;
    }

    /**
     * Called by the Receiver with the segment it has read.
     */
    void generateSegment(Filelist.Segment segment) {
        _segments.add(segment);
    }

    @Override
    public Boolean call() throws IOException, InterruptedException {
        CountingOutputStream countingOut = new CountingOutputStream(Channels.newOutputStream(_out));
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(countingOut));
        try {
            Filelist.Segment segment = _segments.take();
            for (Map.Entry<Integer, FileInfo> entry : segment.files().entrySet()) {
                FileInfo f = entry.getValue();
                if (f.attrs().isDirectory()) {
                    Files.createDirectories(f.path());
                } else if (isWanted(f)) {
                    if (_isAlwaysItemize) {
                        _log.info(">f " + f.name());
                    }
                    out.writeInt(entry.getKey());
                }
            }
            out.writeInt(-1);
            out.flush();
            return true;
        } finally {
            _stats._totalWritten = countingOut.getByteCount();
        }
    }

    private boolean isWanted(FileInfo f) {
        RsyncFileAttributes local = RsyncFileAttributes.statOrNull(f.path());
        if (local == null) {
            return true;
        }
        return !_isIgnoreExisting && (!_isPreserveTimes || local.size() != f.attrs().size()
                || local.lastModifiedTime() != f.attrs().lastModifiedTime());
    }
}
