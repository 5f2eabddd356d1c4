package com.calvirio.cdi.ftp;

import java.io.IOException;

import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Ftplet of the embedded FTP server; subclasses process the uploaded files in {@link #onUploadEnd}.
 */
public class FtpEventListener extends DefaultFtplet {
    private static final Logger log = LogManager.getLogger(FtpEventListener.class);

    /**
     * log the upload and let the server go on
     */
    @Override
    public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {
        log.info("user {} uploaded file {}", session.getUser() == null ? null : session.getUser().getName(), request.getArgument());
        return super.onUploadEnd(session, request);
    }
}
