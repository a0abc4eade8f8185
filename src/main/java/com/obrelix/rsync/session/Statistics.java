package com.obrelix.rsync.session;

/**
 * What one transfer moved. Whole files are sent, so all transferred data is literal data.
 */
public class Statistics {

    int _numFiles;
    int _numTransferredFiles;
    long _totalFileSize;
    long _totalTransferredSize;
    long _totalFileListSize;
    long _fileListBuildTime;
    long _fileListTransferTime;
    long _totalRead;
    long _totalWritten;

    public int numFiles() {
        return _numFiles;
    }

    public int numTransferredFiles() {
        return _numTransferredFiles;
    }

    public long totalFileSize() {
        return _totalFileSize;
    }

    public long totalTransferredSize() {
        return _totalTransferredSize;
    }

    public long totalLiteralSize() {
        return _totalTransferredSize;
    }

    public long totalMatchedSize() {
        return 0;
    }

    public long totalFileListSize() {
        return _totalFileListSize;
    }

    /**
     * @return milliseconds
     */
    public long fileListBuildTime() {
        return _fileListBuildTime;
    }

    /**
     * @return milliseconds
     */
    public long fileListTransferTime() {
        return _fileListTransferTime;
    }

    public long totalRead() {
        return _totalRead;
    }

    public long totalWritten() {
        return _totalWritten;
    }

    /**
     * @return the bytes the transfer read and wrote
     */
    public long totalWebtracffic() {
        return _totalRead + _totalWritten;
    }
}
