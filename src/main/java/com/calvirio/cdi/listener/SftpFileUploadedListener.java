package com.calvirio.cdi.listener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.sshd.common.AttributeRepository.AttributeKey;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.server.subsystem.sftp.AbstractSftpEventListenerAdapter;
import org.apache.sshd.server.subsystem.sftp.FileHandle;
import org.apache.sshd.server.subsystem.sftp.Handle;

/**
 * SFTP event listener of the embedded SFTP server: calls {@link #close(ServerSession, String, Handle)} once for each
 * uploaded file, after its handle is closed. Handles that were only read, and directory handles, are ignored.
 */
public class SftpFileUploadedListener extends AbstractSftpEventListenerAdapter {
    private static final Logger log = LogManager.getLogger(SftpFileUploadedListener.class);
    /**
     * set on a file handle once data was written through it
     */
    private static final AttributeKey<Boolean> WRITTEN = new AttributeKey<>();
    /**
     * set on a file handle when a write through it failed
     */
    private static final AttributeKey<Boolean> WRITE_FAILED = new AttributeKey<>();

    public SftpFileUploadedListener() {
    }

    @Override
    public void written(ServerSession session, String remoteHandle, FileHandle localHandle, long offset,
                        byte[] data, int dataOffset, int dataLen, Throwable thrown) {
        localHandle.setAttribute(thrown == null ? WRITTEN : WRITE_FAILED, Boolean.TRUE);
    }

    /**
     * sshd's callback after a handle is closed: hands the written files to {@link #close(ServerSession, String, Handle)}
     */
    @Override
    public void closed(ServerSession session, String remoteHandle, Handle localHandle, Throwable thrown) {
        if (!(localHandle instanceof FileHandle) || localHandle.getAttribute(WRITTEN) == null) {
            return;
        }
        if (thrown != null || localHandle.getAttribute(WRITE_FAILED) != null) {
            log.warn("user {} upload of {} failed, the file is not processed", session.getUsername(), localHandle.getFile(), thrown);
            return;
        }
        try {
            close(session, remoteHandle, localHandle);
        } catch (RuntimeException e) {
            log.error("process user {} uploaded file {} error", session.getUsername(), localHandle.getFile(), e);
        }
    }

    /**
     * A file was uploaded and its handle closed; subclasses process it here.
     *
     * @param localHandle its {@code getFile()} is the file's path in the user's virtual file system, such as "/a.csv"
     */
    public void close(ServerSession session, String remoteHandle, Handle localHandle) {
        log.info("user {} uploaded file {}", session.getUsername(), localHandle.getFile());
    }
}
