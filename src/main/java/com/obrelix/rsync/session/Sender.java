package com.obrelix.rsync.session;

import com.obrelix.rsync.filelist.FileInfo;
import com.obrelix.rsync.filelist.RsyncFileAttributes;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.CountingInputStream;
import org.apache.commons.io.output.CountingOutputStream;

/**
 * The sending role: it sends the file list, then each file that the other side's Generator asks
 * for, whole.
 *
 * The frames, numbers big-endian:
 * <ul>
 * <li>file list (Sender to Receiver): for each file an int name length, the name in the session's
 * charset ("/" separated, relative to the top of the transfer), a boolean isDirectory, a long size
 * and a long modification time in milliseconds; an int -1 ends the list. Files are numbered from
 * 0 in this order.</li>
 * <li>requests (Generator to Sender): an int file index each; -1 ends them.</li>
 * <li>files (Sender to Receiver): an int file index, a long length and the bytes; -1 ends
 * them.</li>
 * </ul>
 */
public final class Sender implements RsyncTask {

    private static final Logger _log = Logger.getLogger(Sender.class.getName());

    private final ReadableByteChannel _in;
    private final WritableByteChannel _out;
    private final List<Path> _sourceFiles;
    private final Path _root;
    private final Charset _charset;
    private final Statistics _stats = new Statistics();
    private boolean _isRecursive;
    private boolean _isInterruptible;

    private Sender(ReadableByteChannel in, WritableByteChannel out, List<Path> sourceFiles, Path root,
                   Charset charset) {
        _in = in;
        _out = out;
        _sourceFiles = sourceFiles;
        _root = root;
        _charset = charset;
    }

    /**
     * Each source file is named by its own name, at the top of the transfer.
     */
    public static Sender newServerInstance(ReadableByteChannel in, WritableByteChannel out,
                                           List<Path> sourceFiles, Charset charset, int checksumSeed) {
        return new Sender(in, out, sourceFiles, null, charset);
    }

    /**
     * Each source file is named by its path relative to root.
     */
    public static Sender newClientInstance(ReadableByteChannel in, WritableByteChannel out,
                                           List<Path> sourceFiles, Path root, Charset charset,
                                           int checksumSeed) {
        return new Sender(in, out, sourceFiles, root.toAbsolutePath().normalize(), charset);
    }

    public Sender setIsRecursive(boolean isRecursive) {
        _isRecursive = isRecursive;
        return this;
    }

    public Sender setIsInterruptible(boolean isInterruptible) {
        _isInterruptible = isInterruptible;
        return this;
    }

    @Override
    public boolean isInterruptible() {
        return _isInterruptible;
    }

    public Statistics statistics() {
        return _stats;
    }

    @Override
    public Boolean call() throws IOException {
        long start = System.currentTimeMillis();
        List<FileInfo> files = new ArrayList<FileInfo>();
        for (Path source : _sourceFiles) {
            Path path = source.toAbsolutePath().normalize();
            Path base = _root == null ? path.getParent() : _root;
            addFile(files, path, base.relativize(path).toString().replace(File.separatorChar, '/'));
        }
        long built = System.currentTimeMillis();
        _stats._fileListBuildTime = built - start;

        CountingInputStream countingIn = new CountingInputStream(Channels.newInputStream(_in));
        CountingOutputStream countingOut = new CountingOutputStream(Channels.newOutputStream(_out));
        DataInputStream in = new DataInputStream(countingIn);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(countingOut));
        try {
            for (FileInfo f : files) {
                byte[] name = f.name().getBytes(_charset);
                out.writeInt(name.length);
                out.write(name);
                out.writeBoolean(f.attrs().isDirectory());
                out.writeLong(f.attrs().size());
                out.writeLong(f.attrs().lastModifiedTime());
            }
            out.writeInt(-1);
            out.flush();
            _stats._totalFileListSize = countingOut.getByteCount();
            _stats._fileListTransferTime = System.currentTimeMillis() - built;

            for (int index = in.readInt(); index != -1; index = in.readInt()) {
                if (index < 0 || index >= files.size() || files.get(index).attrs().isDirectory()) {
                    throw new RsyncProtocolException("no file with index " + index);
                }
                sendFile(out, index, files.get(index).path());
            }
            out.writeInt(-1);
            out.flush();
            return true;
        } finally {
            _stats._totalRead = countingIn.getByteCount();
            _stats._totalWritten = countingOut.getByteCount();
        }
    }

    private void addFile(List<FileInfo> files, Path path, String name) {
        RsyncFileAttributes attrs = RsyncFileAttributes.statOrNull(path);
        if (attrs == null) {
            _log.warning("file vanished: " + path);
            return;
        }
        files.add(new FileInfo(path, name, attrs));
        _stats._numFiles++;
        if (!attrs.isDirectory()) {
            _stats._totalFileSize += attrs.size();
        } else if (_isRecursive) {
            File[] children = path.toFile().listFiles();
            if (children != null) {
                Arrays.sort(children);
                for (File child : children) {
                    addFile(files, child.toPath(), name + "/" + child.getName());
                }
            }
        }
    }

    private void sendFile(DataOutputStream out, int index, Path path) throws IOException {
        long length = Files.size(path);
        out.writeInt(index);
        out.writeLong(length);
        try (InputStream file = Files.newInputStream(path)) {
            if (IOUtils.copyLarge(file, out, 0, length) != length) {
                throw new IOException(path + " got shorter while it was sent");
            }
        }
        _stats._numTransferredFiles++;
        _stats._totalTransferredSize += length;
    }
}
