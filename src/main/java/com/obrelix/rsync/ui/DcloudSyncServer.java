/*
 * Accepts sync connections on a plain or TLS server socket and runs each one on a cached thread
 * pool. Every connection gets its own RsyncServerSession, configured with the server's charset and
 * deferred-write flag. The session also receives modules from the provider for the client's
 * address and this server instance. After the session the server writes "@DONE" or "@FAILED", the
 * last line a client reads, and then closes the socket. main parses options and blocks in serve
 * until the server socket closes.
 */
package com.obrelix.rsync.ui;

import com.obrelix.rsync.session.ModuleProvider;
import com.obrelix.rsync.session.RsyncServerSession;
import com.obrelix.rsync.session.ServerSessionConfig;
import com.obrelix.rsync.util.ArgumentParsingError;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * The sync server: one RsyncServerSession per connection, on the modules of
 * ModuleProvider.getDefault().
 */
public class DcloudSyncServer {

    public static final int DEFAULT_PORT = 14415;

    private static final String USAGE =
            "usage: DcloudSyncServer [--port=N] [--tls] [--defer-write] [--charset=NAME]";

    private static final Logger _log = Logger.getLogger(DcloudSyncServer.class.getName());

    /**
     * There is one pool per user name, created on first request and kept for the life of the
     * server.
     */
    private final Map<String, ExecutorService> _userThreadPools = new ConcurrentHashMap<String, ExecutorService>();
    private final ExecutorService _connections = Executors.newCachedThreadPool();
    private final ModuleProvider _moduleProvider = ModuleProvider.getDefault();
    private final ServerSocket _serverSocket;
    private final Charset _charset;
    private final boolean _isDeferredWrite;

    public DcloudSyncServer(int port, boolean isTls, Charset charset, boolean isDeferredWrite) throws IOException {
        ServerSocketFactory factory = isTls ? SSLServerSocketFactory.getDefault() : ServerSocketFactory.getDefault();
        _serverSocket = factory.createServerSocket(port);
        _charset = charset;
        _isDeferredWrite = isDeferredWrite;
    }

    /**
     * @return the pool of the user's sessions, the same for the same user
     */
    public ExecutorService getUserThreadPool(String user) {
        // computeIfAbsent on the ConcurrentHashMap is atomic per key, so concurrent calls for one
        // user get the same pool.
        return _userThreadPools.computeIfAbsent(user, k -> Executors.newCachedThreadPool());
    }

    /**
     * Accepts connections until the server socket is closed.
     */
    public void serve() {
        _log.info("listening on port " + _serverSocket.getLocalPort());
        // close() makes a blocked accept throw; the isClosed checks then end the loop without
        // logging that exception as a warning.
        while (!_serverSocket.isClosed()) {
            try {
                final Socket socket = _serverSocket.accept();
                _connections.submit(new Runnable() {
                    @Override
                    public void run() {
                        session(socket);
                    }
                });
            } catch (IOException e) {
                if (!_serverSocket.isClosed()) {
                    _log.log(Level.WARNING, "accept failed", e);
                }
            }
        }
    }

    public void close() throws IOException {
        _serverSocket.close();
    }

    private void session(Socket socket) {
        try (Socket s = socket) {
            ReadableByteChannel in = Channels.newChannel(s.getInputStream());
            WritableByteChannel out = Channels.newChannel(s.getOutputStream());
            RsyncServerSession session = new RsyncServerSession();
            session.setCharset(_charset);
            session.setIsDeferredWrite(_isDeferredWrite);
            boolean ok;
            try {
                // Modules are fetched anew for each connection, and a provider failure is caught
                // here like a session failure and reported as "@FAILED".
                ok = session.transfer(_connections, in, out,
                        _moduleProvider.newAnonymous(s.getInetAddress()), true, this);
            } catch (Exception e) {
                _log.log(Level.WARNING, "session with " + s.getInetAddress() + " failed", e);
                ok = false;
            }
            // This line is written even after a failed session, so the client's final read gets an
            // answer. If the peer is gone, the write's IOException falls through to the FINE log
            // below.
            ServerSessionConfig.writeLine(out, _charset, ok ? "@DONE" : "@FAILED");
        } catch (IOException e) {
            _log.log(Level.FINE, "connection closed", e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = DEFAULT_PORT;
        boolean isTls = false;
        boolean isDeferredWrite = false;
        Charset charset = Charset.forName("UTF-8");
        try {
            for (String arg : args) {
                if (arg.startsWith("--port=")) {
                    port = Integer.parseInt(arg.substring("--port=".length()));
                } else if (arg.equals("--tls")) {
                    isTls = true;
                } else if (arg.equals("--defer-write")) {
                    isDeferredWrite = true;
                } else if (arg.startsWith("--charset=")) {
                    charset = Charset.forName(arg.substring("--charset=".length()));
                } else {
                    throw new ArgumentParsingError("unknown option " + arg);
                }
            }
        } catch (ArgumentParsingError | IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.err.println(USAGE);
            System.exit(1);
        }
        // A failure to bind the port escapes main as an IOException.
        new DcloudSyncServer(port, isTls, charset, isDeferredWrite).serve();
    }
}
