package com.obrelix.rsync.session;

import com.obrelix.rsync.service.PriceAndOrderService;
import com.obrelix.rsync.service.ShareFileService;
import com.obrelix.rsync.service.TransferFileService;
import com.obrelix.rsync.service.UpgradeFileService;
import com.obrelix.rsync.service.UserService;
import com.obrelix.rsync.ui.Configuration;
import com.obrelix.rsync.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The server's side of the handshake, and what it learnt from the client.
 *
 * The handshake is line based, each line ended by "\n", in the session's charset:
 * <ol>
 * <li>server: the greeting {@value #GREETING}</li>
 * <li>client: the module name, the user name and the password, a line each</li>
 * <li>server: "@OK", or "@ERROR: " and the reason, which ends the session</li>
 * <li>client: its options, a line each, then an empty line</li>
 * <li>server: "@SEED: " and the checksum seed, after which the transfer runs; or "@EXIT" when the
 * work ended in the handshake, with the list of the user's space before it in receive mode
 * -1, a line "+ " and a path each</li>
 * </ol>
 * After the transfer the server sends "@DONE" or "@FAILED".
 */
public final class ServerSessionConfig {

    public static final String GREETING = "@DCLOUD: 1";

    private static final Logger _log = Logger.getLogger(ServerSessionConfig.class.getName());

    private final Charset _charset;
    private final List<Path> _sourceFiles = new ArrayList<Path>();
    private SessionStatus _status = SessionStatus.OK;
    private String _username;
    private RestrictedPath _space;
    private Path _finishedPath;
    private boolean _isSender;
    private boolean _isRecursive;
    private boolean _isPreserveTimes;
    private boolean _isSyncToLocal;
    private int _verbosity;
    private int _checksumSeed;
    private String _receiveMode = "";
    private Map _needSendFilesInfoMap;

    private ServerSessionConfig(Charset charset) {
        _charset = charset;
    }

    public static ServerSessionConfig handshake(Charset charset, ReadableByteChannel in, WritableByteChannel out,
                                                Modules modules) throws RsyncException {
        ServerSessionConfig cfg = new ServerSessionConfig(charset);
        try {
            writeLine(out, charset, GREETING);
            String moduleName = readLine(in, charset);
            cfg._username = readLine(in, charset);
            String password = readLine(in, charset);
            Module module;
            try {
                module = modules.get(moduleName);
            } catch (ModuleException e) {
                return cfg.refuse(out, e.getMessage());
            }
            if (!UserService.validateUserAndPasswd(cfg._username, password)
                    || !moduleName.equals(cfg._username.toLowerCase())) {
                return cfg.refuse(out, "auth failed on module " + moduleName);
            }
            writeLine(out, charset, "@OK");
            cfg._space = module.restrictedPath();
            cfg._finishedPath = Configuration.getVersionsFolder().resolve(module.name());

            String deleteFileNames = null;
            for (String arg = readLine(in, charset); !arg.isEmpty(); arg = readLine(in, charset)) {
                if (arg.equals("--receive")) {
                    cfg._isSender = true;
                } else if (arg.equals("-r")) {
                    cfg._isRecursive = true;
                } else if (arg.equals("--times")) {
                    cfg._isPreserveTimes = true;
                } else if (arg.equals("-v")) {
                    cfg._verbosity++;
                } else if (arg.equals("--syncToLocal")) {
                    cfg._isSyncToLocal = true;
                } else if (arg.startsWith("--receiveMode=")) {
                    cfg._receiveMode = arg.substring("--receiveMode=".length());
                } else if (arg.startsWith("--deleteFileNames=")) {
                    deleteFileNames = arg.substring("--deleteFileNames=".length());
                }
            }

            if (deleteFileNames != null) {
                for (String name : deleteFileNames.split(";")) {
                    Path path = cfg._space.resolve(name);
                    File file = path.toFile();
                    if (!path.equals(cfg._space.get_rootPath()) && file.exists()) {
                        Util.deleteRecursive(file);
                        _log.info("deleted " + file + " for user:" + cfg._username);
                    }
                }
                return cfg.exit(out);
            }
            if (cfg._isSender && !cfg._isSyncToLocal) {
                if (cfg._receiveMode.equals("-1")) {
                    for (String name : list(cfg._space.get_rootPath().toFile(), "")) {
                        writeLine(out, charset, "+ " + name);
                    }
                    return cfg.exit(out);
                }
                cfg._needSendFilesInfoMap = loadPendingFiles(cfg._receiveMode, cfg._username);
                List<?> pending = cfg.getOnlyIncludeFileList();
                if (pending == null || pending.isEmpty()) {
                    return cfg.exit(out);
                }
            }
            cfg._checksumSeed = new SecureRandom().nextInt();
            writeLine(out, charset, "@SEED: " + cfg._checksumSeed);
            return cfg;
        } catch (IOException | SQLException e) {
            throw new RsyncException(e);
        }
    }

    private static Map loadPendingFiles(String receiveMode, String username) throws SQLException {
        switch (receiveMode) {
            case "0":
                return ShareFileService.getAllPendingSendFiles(username);
            case "1":
                return TransferFileService.getAllPendingSendFiles(username);
            case "2":
                return PriceAndOrderService.getPriceAndOrderFiles(username);
            case "3":
                return UpgradeFileService.getAllPendingSendFiles(username);
            default:
                return null;
        }
    }

    /**
     * @return the paths under dir, relative to the top of the list ("/" separated), directories
     * before their contents
     */
    private static List<String> list(File dir, String prefix) {
        List<String> names = new ArrayList<String>();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                names.add(prefix + child.getName());
                if (child.isDirectory()) {
                    names.addAll(list(child, prefix + child.getName() + "/"));
                }
            }
        }
        return names;
    }

    private ServerSessionConfig refuse(WritableByteChannel out, String reason) throws IOException {
        _log.warning(reason + " for user:" + _username);
        writeLine(out, _charset, "@ERROR: " + reason);
        _status = SessionStatus.ERROR;
        return this;
    }

    private ServerSessionConfig exit(WritableByteChannel out) throws IOException {
        writeLine(out, _charset, "@EXIT");
        _status = SessionStatus.EXIT;
        return this;
    }

    /**
     * Reads one line, byte by byte, so that nothing after it is taken from the channel.
     *
     * @throws EOFException when the channel ends first
     */
    public static String readLine(ReadableByteChannel in, Charset charset) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        ByteBuffer b = ByteBuffer.allocate(1);
        while (true) {
            b.clear();
            if (in.read(b) < 0) {
                throw new EOFException("connection closed");
            }
            if (b.get(0) == '\n') {
                return new String(line.toByteArray(), charset);
            }
            line.write(b.get(0));
        }
    }

    public static void writeLine(WritableByteChannel out, Charset charset, String line) throws IOException {
        ByteBuffer b = ByteBuffer.wrap((line + "\n").getBytes(charset));
        while (b.hasRemaining()) {
            out.write(b);
        }
    }

    public SessionStatus status() {
        return _status;
    }

    public String getUsername() {
        return _username;
    }

    /**
     * @return whether this server sends, which the client asks for with --receive
     */
    public boolean isSender() {
        return _isSender;
    }

    public boolean isRecursive() {
        return _isRecursive;
    }

    public boolean isPreserveTimes() {
        return _isPreserveTimes;
    }

    public boolean isSyncToLocal() {
        return _isSyncToLocal;
    }

    public int verbosity() {
        return _verbosity;
    }

    public Charset charset() {
        return _charset;
    }

    public int checksumSeed() {
        return _checksumSeed;
    }

    /**
     * @return the files to send; the session fills it
     */
    public List<Path> sourceFiles() {
        return _sourceFiles;
    }

    public String getReceiveMode() {
        return _receiveMode;
    }

    /**
     * @return what the service of the receive mode returned for the pending files
     */
    public Map getNeedSendFilesInfoMap() {
        return _needSendFilesInfoMap;
    }

    public List<String> getOnlyIncludeFileList() {
        return _needSendFilesInfoMap == null ? null : (List<String>) _needSendFilesInfoMap.get("path");
    }

    public Map<String, String> getProjectPathMap() {
        return _needSendFilesInfoMap == null ? null : (Map<String, String>) _needSendFilesInfoMap.get("project_path");
    }

    public Map<String, String> getProjectIdAndPathMap() {
        return _needSendFilesInfoMap == null ? null : (Map<String, String>) _needSendFilesInfoMap.get("projectIdAndPath");
    }

    /**
     * @return the user's space
     */
    public Path getReceiverDestination() {
        return _space.get_rootPath();
    }

    /**
     * @return the user's space
     */
    public Path getTransferPath() {
        return _space.get_rootPath();
    }

    /**
     * @return the user's folder of versions
     */
    public Path getFinishedPath() {
        return _finishedPath;
    }
}
