/*
 * Runs one client sync over a plain or TLS socket and records its outcome. start wraps run, turns
 * any exception into failure, writes a sender or receiver status file, and keeps a failed argument
 * line in a properties file for a retry. run parses the options and performs a line-based
 * handshake: greeting, then module, user, password, the options and a blank line. It then either
 * ends after the handshake, deleting local files the server did not list if asked to, or starts a
 * Generator/Receiver pair or a Sender with the seed the server sends. A run counts as successful
 * only when the server's last line is "@DONE".
 */
package com.obrelix.rsync.ui;

import com.obrelix.rsync.session.Generator;
import com.obrelix.rsync.session.Receiver;
import com.obrelix.rsync.session.RsyncTaskExecutor;
import com.obrelix.rsync.session.Sender;
import com.obrelix.rsync.session.ServerSessionConfig;
import com.obrelix.rsync.util.ArgumentParsingError;
import com.obrelix.rsync.util.PropertiesUtil;
import com.obrelix.rsync.util.SynchronizationFile;
import com.obrelix.rsync.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang.StringUtils;

/**
 * The client of one run: it sends its folder to the user's space, or with --receive receives into
 * it, as the arguments that ZJPFileListener builds say.
 *
 * Arguments: [options] FOLDER HOST::MODULE, with the options --port=N, --tls, -r, --times, -v,
 * --receive, --receiveMode=N, --receivefolder=DIR, --syncToLocal, --defer-write,
 * --needDeleteFile, --deleteFileNames=A;B.
 */
public class DcloudSyncClient {

    private static final Logger _log = Logger.getLogger(DcloudSyncClient.class.getName());
    private static final Charset CHARSET = Charset.forName("UTF-8");

    private final String _username;
    private final String _password;
    private final List<String> _list;

    /**
     * @param list the absolute paths of the files that changed; an upload sends only these, or the
     *             whole folder when the list is empty
     */
    public DcloudSyncClient(String username, String password, List<String> list) {
        _username = username;
        _password = password;
        _list = list;
    }

    /**
     * Runs the transfer, writes its status file and keeps a failed run for a retry.
     *
     * @return whether the run succeeded
     */
    public boolean start(String[] args) {
        // Receive is detected here as well, so the right status file is chosen even when run
        // throws before it finishes parsing.
        boolean isReceive = Arrays.asList(args).contains("--receive");
        boolean ok;
        try {
            ok = run(args);
        } catch (Exception e) {
            _log.log(Level.WARNING, "sync failed: " + StringUtils.join(args, " "), e);
            ok = false;
        }
        if (isReceive && ok) {
            SynchronizationFile.tryGenerateReceiveSynchronizationSuccessStatusFile();
        } else if (isReceive) {
            SynchronizationFile.tryGenerateReceiveSynchronizationFileFailureStatusFile();
        } else if (ok) {
            SynchronizationFile.tryGenerateSenderSynchronizationSuccessStatusFile();
        } else {
            SynchronizationFile.tryGenerateSenderSynchronizationFileFailureStatusFile();
        }
        // The key is the argument line joined by "|", so {"--receive","dir","h::m"} gives
        // "--receive|dir|h::m". Success removes the key, so a retried run with identical arguments
        // clears its own failure record.
        String key = StringUtils.join(args, "|");
        if (ok) {
            PropertiesUtil.removeKey(key);
        } else {
            PropertiesUtil.setPropertyToFile(key, PropertiesUtil.FAILURE);
        }
        return ok;
    }

    private boolean run(String[] args) throws ArgumentParsingError, IOException, InterruptedException {
        int port = DcloudSyncServer.DEFAULT_PORT;
        boolean isTls = false;
        boolean isReceive = false;
        boolean isRecursive = false;
        boolean isPreserveTimes = false;
        boolean isSyncToLocal = false;
        boolean isDeferredWrite = false;
        String receiveMode = null;
        String receiveFolder = null;
        List<String> options = new ArrayList<String>();
        List<String> operands = new ArrayList<String>();
        // Every option is collected verbatim and forwarded to the server after login; -v,
        // --needDeleteFile and --deleteFileNames= are accepted but only forwarded. An unknown
        // option or a bad --port number throws, and start reports that as failure.
        for (String arg : args) {
            if (!arg.startsWith("-")) {
                operands.add(arg);
                continue;
            }
            options.add(arg);
            if (arg.startsWith("--port=")) {
                port = Integer.parseInt(arg.substring("--port=".length()));
            } else if (arg.equals("--tls")) {
                isTls = true;
            } else if (arg.equals("--receive")) {
                isReceive = true;
            } else if (arg.equals("-r")) {
                isRecursive = true;
            } else if (arg.equals("--times")) {
                isPreserveTimes = true;
            } else if (arg.equals("--syncToLocal")) {
                isSyncToLocal = true;
            } else if (arg.equals("--defer-write")) {
                isDeferredWrite = true;
            } else if (arg.startsWith("--receiveMode=")) {
                receiveMode = arg.substring("--receiveMode=".length());
            } else if (arg.startsWith("--receivefolder=")) {
                receiveFolder = arg.substring("--receivefolder=".length());
            } else if (!arg.equals("-v") && !arg.equals("--needDeleteFile") && !arg.startsWith("--deleteFileNames=")) {
                throw new ArgumentParsingError("unknown option " + arg);
            }
        }
        if (operands.size() != 2 || !operands.get(1).contains("::")) {
            throw new ArgumentParsingError("expected FOLDER HOST::MODULE, got " + operands);
        }
        String host = StringUtils.substringBefore(operands.get(1), "::");
        String module = StringUtils.substringAfter(operands.get(1), "::");
        // --receivefolder only redirects a receive; a send always uses the first operand.
        Path folder = Paths.get(isReceive && receiveFolder != null ? receiveFolder : operands.get(0))
                .toAbsolutePath().normalize();

        SocketFactory factory = isTls ? SSLSocketFactory.getDefault() : SocketFactory.getDefault();
        try (Socket socket = factory.createSocket(host, port)) {
            ReadableByteChannel in = Channels.newChannel(socket.getInputStream());
            WritableByteChannel out = Channels.newChannel(socket.getOutputStream());
            String greeting = ServerSessionConfig.readLine(in, CHARSET);
            // The greeting is checked before any credentials are written, so a peer that does not
            // greet as expected never receives them.
            if (!greeting.equals(ServerSessionConfig.GREETING)) {
                throw new IOException("not a sync server: " + greeting);
            }
            // Module, user and password go in this order, one line each. Any reply other than
            // "@OK" is a refusal, which is logged and returned as false without throwing.
            ServerSessionConfig.writeLine(out, CHARSET, module);
            ServerSessionConfig.writeLine(out, CHARSET, _username);
            ServerSessionConfig.writeLine(out, CHARSET, _password);
            String reply = ServerSessionConfig.readLine(in, CHARSET);
            if (!reply.equals("@OK")) {
                _log.warning(reply);
                return false;
            }
            for (String option : options) {
                ServerSessionConfig.writeLine(out, CHARSET, option);
            }
            // The empty line ends the option list.
            ServerSessionConfig.writeLine(out, CHARSET, "");

            Set<String> listed = new HashSet<String>();
            // The server lists paths as lines of the form "+ path"; collection stops at the first
            // other line, and that line decides what follows.
            String line = ServerSessionConfig.readLine(in, CHARSET);
            for (; line.startsWith("+ "); line = ServerSessionConfig.readLine(in, CHARSET)) {
                listed.add(line.substring(2));
            }
            if (line.equals("@EXIT")) {
                // With --receiveMode=-1 the work ends in the handshake, and local entries missing
                // from the listing are deleted. Listed files are left as they are, and nothing is
                // transferred.
                if (isReceive && "-1".equals(receiveMode)) {
                    deleteUnlisted(folder.toFile(), "", listed);
                }
            } else if (line.startsWith("@SEED: ")) {
                // The seed from "@SEED: n" is passed to each side; a non-numeric value throws
                // NumberFormatException.
                int seed = Integer.parseInt(line.substring("@SEED: ".length()));
                ExecutorService executor = Executors.newCachedThreadPool();
                try {
                    boolean ok;
                    if (isReceive) {
                        // Generator and Receiver share the socket: the generator writes on out and
                        // the receiver reads from in into folder. --syncToLocal feeds
                        // ignore-existing, so local files that already exist are kept.
                        Generator generator = Generator.newServerInstance(out, CHARSET, seed)
                                .setIsRecursive(isRecursive)
                                .setIsPreserveTimes(isPreserveTimes)
                                .setIsIgnoreExisting(isSyncToLocal)
                                .setIsInterruptible(true);
                        Receiver receiver = Receiver.newServerInstance(generator, in, CHARSET, folder.toString())
                                .setIsRecursive(isRecursive)
                                .setIsPreserveTimes(isPreserveTimes)
                                .setIsDeferredWrite(isDeferredWrite)
                                .setIsInterruptible(true);
                        ok = RsyncTaskExecutor.exec(executor, generator, receiver);
                    } else {
                        // A send offers sourceFiles(folder), meaning the changed files if any were
                        // given, or else the folder's top-level entries, with -r deciding
                        // recursion.
                        Sender sender = Sender.newClientInstance(in, out, sourceFiles(folder), folder, CHARSET, seed)
                                .setIsRecursive(isRecursive)
                                .setIsInterruptible(true);
                        ok = RsyncTaskExecutor.exec(executor, sender);
                    }
                    if (!ok) {
                        return false;
                    }
                } finally {
                    // shutdownNow in the finally block stops the pool's threads whether exec
                    // returned true, returned false or threw.
                    executor.shutdownNow();
                }
            } else {
                _log.warning(line);
                return false;
            }
            // After the session the server writes "@DONE" or "@FAILED"; anything but "@DONE" fails
            // the run even when the local side finished.
            return ServerSessionConfig.readLine(in, CHARSET).equals("@DONE");
        }
    }

    /**
     * @return the changed files, or the contents of the folder when none changed
     */
    private List<Path> sourceFiles(Path folder) {
        List<Path> sources = new ArrayList<Path>();
        // A null list and an empty list both fall back to the folder contents.
        if (_list != null && !_list.isEmpty()) {
            for (String file : _list) {
                sources.add(Paths.get(file));
            }
        } else {
            // listFiles returns null when the folder is not a directory or cannot be read, which
            // gives an empty source list rather than an exception.
            File[] children = folder.toFile().listFiles();
            if (children != null) {
                for (File child : children) {
                    sources.add(child.toPath());
                }
            }
        }
        return sources;
    }

    /**
     * Deletes what lies under dir and is not in listed, the paths relative to the folder.
     */
    private static void deleteUnlisted(File dir, String prefix, Set<String> listed) throws IOException {
        // The same null case applies here, so nothing is deleted.
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Names are built with "/" relative to the top folder, the form the listing uses.
            // Example: with listed {"sub","sub/keep.txt"} and local gone/x.txt, sub/keep.txt and
            // sub/stale.txt, "gone" is unlisted and deleted whole. "sub" is listed and is a
            // directory, so the method recurses with prefix "sub/", deletes "sub/stale.txt" and
            // keeps "sub/keep.txt".
            String name = prefix + child.getName();
            if (!listed.contains(name)) {
                _log.info("deleting " + child);
                Util.deleteRecursive(child);
            } else if (child.isDirectory()) {
                deleteUnlisted(child, name + "/", listed);
            }
        }
    }
}
