/*
 * Lists or downloads files on an FTP server, opening a fresh session on each call, either directly
 * or tunnelled through an HTTP proxy with FTPHTTPClient. Both public methods run the same
 * sequence: split an optional port off the server name, connect, check the greeting reply, log in,
 * pick active or passive mode, change to the given directory, then list or retrieve. IOExceptions
 * are logged and rewrapped as FtpException, and the connection is closed in finally whatever the
 * outcome. During a download the nested adapter turns transferred bytes into a 0-to-1 fraction for
 * an InstaladorProgress.
 */
package br.com.zalleto.instalador.util.ftp;

import br.com.zalleto.instalador.business.InstaladorProgress;
import br.com.zalleto.instalador.ftp.FtpException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPHTTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamAdapter;

public class FTPUtil {

    private static final Logger logger
            = Logger.getLogger(FTPUtil.class.getName());

    /**
     * Receives byte counts from FTPClient during retrieveFile and forwards them as a fraction of
     * the expected file size.
     */
    static class CopyStreamAdapterInstalador extends
            CopyStreamAdapter {

        private final InstaladorProgress pgbr;
        /**
         * Kept as a float so that totalBytesTransferred / filesize divides in floating point
         * instead of truncating to 0.
         */
        private float filesize;

        public CopyStreamAdapterInstalador(InstaladorProgress pgbr,
                final long filesize) {
            this.pgbr = pgbr;
            this.filesize = filesize;
        }

        @Override
        public void bytesTransferred(long totalBytesTransferred,
                int bytesTransferred, long streamSize) {
            // A size of 0 means the file was missing from the listing or is empty; no progress is
            // reported then, which avoids dividing by zero. Example: 512 of 2048 bytes reports
            // 0.25.
            if (filesize > 0) {
                pgbr.setProgress(totalBytesTransferred / filesize);
            }

        }
    }

    /**
     * Returns the entries of ftpDirectory. proxyPort is parsed from text here, so a non-numeric
     * value throws NumberFormatException, which is not an IOException and leaves the method
     * unwrapped.
     */
    public static FTPFile[] listFilesFromFTP(String ftpServer, String username,
            String password, boolean useActiveMode, boolean useProxy,
            String proxyHost, String proxyPort, String proxyUser,
            String proxyPassword, String ftpDirectory) throws FtpException {

        FTPClient ftpClient = null;
        FTPFile[] lista;

        try {
            if (useProxy) {
                ftpClient = new FTPHTTPClient(proxyHost, Integer.parseInt(proxyPort),
                        proxyUser, proxyPassword);
            } else {
                ftpClient = new FTPClient();
            }

            int port = 0;
            // Accepts "host" or "host:port": "ftp.example:2121" connects to ftp.example on port
            // 2121. A string with more than one colon is passed whole as the host, and the default
            // port is used.
            String[] parts = ftpServer.split(":");

            if (parts.length == 2) {
                ftpServer = parts[0];
                port = Integer.parseInt(parts[1]);
            }

            if (port > 0) {
                ftpClient.connect(ftpServer, port);
            } else {
                ftpClient.connect(ftpServer);
            }

            logger.log(
                    Level.FINEST,
                    "Connected to {0} on {1}",
                    new Object[]{ftpServer,
                        port > 0 ? port : ftpClient.getDefaultPort()}
            );

            // After connect, the reply code is the server's greeting. Anything that is not a
            // positive completion (2xx) means the server refused the session.
            int replyCode = ftpClient.getReplyCode();

            if (!FTPReply.isPositiveCompletion(replyCode)) {
                ftpClient.disconnect();

                logger.log(Level.WARNING,
                        "O servidor FTP recusou a conexão");

                throw new FtpException(
                        "O servidor FTP recusou a conexão");
            }

            boolean login = ftpClient.login(username, password);

            if (!login) {
                logger.log(Level.WARNING,
                        "Não foi possível se conectar ao servidor FTP com as credenciais fornecidas");

                throw new FtpException(
                        "Não foi possível se conectar ao servidor FTP com as credenciais fornecidas");
            }

            // The mode is set after login and before any data command. Passive has the client open
            // the data connection to the server; active has the server connect back to the client.
            if (useActiveMode) {
                ftpClient.enterLocalActiveMode();
            } else {
                ftpClient.enterLocalPassiveMode();
            }

            boolean changeWorkingDirectory = ftpClient.changeWorkingDirectory(ftpDirectory);

            if (!changeWorkingDirectory) {
                logger.log(Level.WARNING,
                        "O diretório fornecido não existe no servidor FTP");

                throw new FtpException(
                        "O diretório fornecido não existe no servidor FTP");
            }

            lista = ftpClient.listFiles();

            ftpClient.noop(); // check that control connection is working OK

            ftpClient.logout();
        } catch (IOException e) {
            // Disconnecting here leaves isConnected false, so the finally block does not
            // disconnect a second time.
            if (ftpClient != null && ftpClient.isConnected()) {
                try {
                    ftpClient.disconnect();
                } catch (IOException f) {
                    // do nothing
                }
            }

            logger.log(Level.SEVERE, null, e);

            throw new FtpException(e);
        } finally {
            // Runs on every exit path, including after a successful logout. An FtpException thrown
            // here replaces whatever exception was already leaving the try block.
            if (ftpClient != null && ftpClient.isConnected()) {
                try {
                    ftpClient.disconnect();
                } catch (IOException f) {
                    throw new FtpException(
                            "Erro ao desconectar-se do FTP");
                }
            }
        }

        return lista;
    }

    /**
     * Saves fileNameServer from ftpDirectory into the local file fileNameLocal and reports
     * progress through pgbr. Unlike listFilesFromFTP, this method takes proxyPort as an int, not
     * text.
     */
    public static void downloadFromFTP(String ftpServer, String username,
            String password, boolean useActiveMode, boolean useProxy,
            String proxyHost, int proxyPort, String proxyUser,
            String proxyPassword, String fileNameServer,
            String fileNameLocal, String ftpDirectory,
            InstaladorProgress pgbr) throws FtpException {

        FTPClient ftpClient = null;
        OutputStream data = null;

        try {
            // The local file is opened before connecting, so it is created or truncated even when
            // the connection or login fails later.
            data = new FileOutputStream(fileNameLocal);

            if (useProxy) {
                ftpClient = new FTPHTTPClient(proxyHost, proxyPort, proxyUser,
                        proxyPassword);
            } else {
                ftpClient = new FTPClient();
            }

            int port = 0;
            String[] parts = ftpServer.split(":");

            if (parts.length == 2) {
                ftpServer = parts[0];
                port = Integer.parseInt(parts[1]);
            }

            if (port > 0) {
                ftpClient.connect(ftpServer, port);
            } else {
                ftpClient.connect(ftpServer);
            }

            logger.log(
                    Level.FINEST,
                    "Connected to {0} on {1}",
                    new Object[]{ftpServer,
                        port > 0 ? port : ftpClient.getDefaultPort()}
            );

            int replyCode = ftpClient.getReplyCode();

            if (!FTPReply.isPositiveCompletion(replyCode)) {
                ftpClient.disconnect();

                logger.log(Level.WARNING,
                        "O servidor FTP recusou a conexão");

                throw new FtpException(
                        "O servidor FTP recusou a conexão");
            }

            boolean login = ftpClient.login(username, password);

            if (!login) {
                logger.log(Level.WARNING,
                        "Não foi possível se conectar ao servidor FTP com as credenciais fornecidas");

                throw new FtpException(
                        "Não foi possível se conectar ao servidor FTP com as credenciais fornecidas");
            }

            if (useActiveMode) {
                ftpClient.enterLocalActiveMode();
            } else {
                ftpClient.enterLocalPassiveMode();
            }

            boolean changeWorkingDirectory = ftpClient.changeWorkingDirectory(ftpDirectory);

            if (!changeWorkingDirectory) {
                logger.log(Level.WARNING,
                        "O diretório fornecido não existe no servidor FTP");

                throw new FtpException(
                        "O diretório fornecido não existe no servidor FTP");
            }

            // Binary type keeps the bytes unchanged, whereas FTPClient's default ASCII type may
            // rewrite line endings in the transferred file.
            ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);

            FTPFile[] files;
            long filesize = 0;
            files = ftpClient.listFiles();

            // Looks up the expected size for the progress fraction. If no entry has that name,
            // filesize stays 0 and no progress is reported. If names repeat, the last match wins.
            for (FTPFile ftpFile : files) {
                if (ftpFile.getName().equals(fileNameServer)) {
                    filesize = ftpFile.getSize();
                }
            }

            CopyStreamAdapter streamListener = new CopyStreamAdapterInstalador(
                    pgbr, filesize);

            // The listener must be installed before retrieveFile so that this transfer reports to
            // it.
            ftpClient.setCopyStreamListener(streamListener);

            boolean retrieved = ftpClient.retrieveFile(fileNameServer, data);

            if (!retrieved) {
                logger.log(Level.WARNING,
                        "Não foi possível recuperar o arquivo no servidor FTP");

                throw new FtpException(
                        "Não foi possível recuperar o arquivo no servidor FTP");
            }

            ftpClient.noop(); // check that control connection is working OK

            ftpClient.logout();
        } catch (IOException e) {
            if (ftpClient != null && ftpClient.isConnected()) {
                try {
                    ftpClient.disconnect();
                } catch (IOException f) {
                    // do nothing
                }
            }

            logger.log(Level.SEVERE, null, e);

            throw new FtpException(e);
        } finally {
            // The output stream is closed before disconnecting. A failure while closing is
            // rethrown unchecked as a RuntimeException.
            if (data != null) {
                try {
                    data.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            if (ftpClient != null && ftpClient.isConnected()) {
                try {
                    ftpClient.disconnect();
                } catch (IOException f) {
                    throw new FtpException(
                            "Erro ao desconectar-se do FTP");
                }
            }
        }
    }

}
