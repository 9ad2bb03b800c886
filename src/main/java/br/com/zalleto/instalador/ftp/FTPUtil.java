/*
 * Static helpers that connect to an FTP server, optionally through an HTTP proxy, either to list a
 * directory or to download one file while reporting progress. Both methods follow the same
 * sequence: build the client, split an optional port from the host, connect, check the reply code,
 * log in, choose active or passive mode and change to the directory. Any refused step ends with
 * FtpException. The download path also switches to binary mode, looks up the file size in the
 * listing and passes it to CopyStreamAdapterInstalador, so progress is reported as a fraction.
 * Each call opens and closes its own connection.
 */
package br.com.zalleto.instalador.ftp;

import br.com.zalleto.instalador.business.InstaladorProgress;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPHTTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamAdapter;

public class FTPUtil {

    private static final Logger logger = Logger.getLogger(FTPUtil.class.getName());

    /**
     * Turns transferred byte counts into a fraction of the expected size; filesize is stored as a
     * float so the division keeps decimals, and 512 of 2048 bytes reports 0.25.
     */
    static class CopyStreamAdapterInstalador extends CopyStreamAdapter {

        private final InstaladorProgress pgbr;

        private final float filesize;

        public CopyStreamAdapterInstalador(InstaladorProgress pgbr, long filesize) {
            this.pgbr = pgbr;
            this.filesize = filesize;
        }

        @Override
        public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
            // A size of 0, as when the file was not found in the listing, means progress is never
            // reported rather than dividing by zero.
            if (filesize > 0) {
                pgbr.setProgress(totalBytesTransferred / filesize);
            }
        }
    }

    public static FTPFile[] listFilesFromFTP(String ftpServer, String username, String password, boolean useActiveMode, boolean useProxy, String proxyHost, String proxyPort, String proxyUser, String proxyPassword, String ftpDirectory)
            throws FtpException {

        FTPFile[] lista;

        FTPClient client = null;
        try {

            // Here the proxy port arrives as a String and is parsed, so a non-numeric value throws
            // NumberFormatException, which the IOException handler does not catch.
            if (useProxy) {
                client = new FTPHTTPClient(proxyHost, Integer.parseInt(proxyPort), proxyUser, proxyPassword);
            } else {
                client = new FTPClient();
            }

            int port = 0;

            // Only a value with exactly one colon is split: "ftp.host:2121" connects to port 2121,
            // while a bare host, or one with several colons, is used whole with the client's
            // default port.
            String[] parts = ftpServer.split(":");
            if (parts.length == 2) {
                ftpServer = parts[0];
                port = Integer.parseInt(parts[1]);
            }

            if (port > 0) {
                client.connect(ftpServer, port);
            } else {
                client.connect(ftpServer);
            }

            logger.log(Level.FINEST, "Connected to {0} on {1}",
                    new Object[]{ftpServer, port > 0
                                ? port
                                : client.getDefaultPort()
                    });
            int replyCode = client.getReplyCode();

            // The FtpException thrown here and below is not an IOException, so it skips the catch
            // block, and the finally block disconnects any connection still open.
            if (!(FTPReply.isPositiveCompletion(replyCode))) {
                client.disconnect();
                logger.log(Level.WARNING, "O servidor FTP recusou a conexão");
                throw new FtpException("O servidor FTP recusou a conexão");
            }

            boolean login = client.login(username, password);
            if (!login) {
                logger.log(Level.WARNING, "Não foi possível se conectar ao servidor FTP com as credenciais fornecidas");
                throw new FtpException("Não foi possível se conectar ao servidor FTP com as credenciais fornecidas");
            }

            if (useActiveMode) {
                client.enterLocalActiveMode();
            } else {
                client.enterLocalPassiveMode();
            }

            boolean changeWorkingDirectory = client.changeWorkingDirectory(ftpDirectory);

            if (!changeWorkingDirectory) {
                logger.log(Level.WARNING, "O diretório fornecido não existe no servidor FTP");
                throw new FtpException("O diretório fornecido não existe no servidor FTP");
            }

            lista = client.listFiles();

            client.noop();
            client.logout();

        } catch (IOException e) {
            // Disconnects early on an I/O failure; the finally block then finds the client
            // disconnected and does not disconnect a second time.
            if (client.isConnected()) {
                try {
                    client.disconnect();
                } catch (IOException ex) {
                    // ignored
                }
            }
            logger.log(Level.SEVERE, null, e);
            throw new FtpException(e);
        } finally {
            if (client.isConnected()) {
                try {
                    client.disconnect();
                } catch (IOException e) {
                    // A failed disconnect is reported as FtpException from the finally block,
                    // which replaces any exception already being thrown.
                    throw new FtpException("Erro ao desconectar-se do FTP");
                }
            }
        }

        return lista;
    }

    public static void downloadFromFTP(String ftpServer, String username, String password, boolean useActiveMode, boolean useProxy, String proxyHost, int proxyPort, String proxyUser, String proxyPassword, String fileNameServer, String fileNameLocal, String ftpDirectory, InstaladorProgress pgbr)
            throws FtpException {

        FTPClient client = null;
        OutputStream data = null;

        try {

            // The local file is opened before connecting, so it is created, or truncated if it
            // already exists, even when the connection or login fails later.
            data = new FileOutputStream(fileNameLocal);

            if (useProxy) {
                client = new FTPHTTPClient(proxyHost, proxyPort, proxyUser, proxyPassword);
            } else {
                client = new FTPClient();
            }

            int port = 0;
            String[] parts = ftpServer.split(":");
            if (parts.length == 2) {
                ftpServer = parts[0];
                port = Integer.parseInt(parts[1]);
            }

            if (port > 0) {
                client.connect(ftpServer, port);
            } else {
                client.connect(ftpServer);
            }

            logger.log(Level.FINEST, "Connected to {0} on {1}",
                    new Object[]{ftpServer, port > 0
                                ? port
                                : client.getDefaultPort()
                    });
            int replyCode = client.getReplyCode();

            if (!(FTPReply.isPositiveCompletion(replyCode))) {
                client.disconnect();
                logger.log(Level.WARNING, "O servidor FTP recusou a conexão");
                throw new FtpException("O servidor FTP recusou a conexão");
            }

            boolean login = client.login(username, password);
            if (!login) {
                logger.log(Level.WARNING, "Não foi possível se conectar ao servidor FTP com as credenciais fornecidas");
                throw new FtpException("Não foi possível se conectar ao servidor FTP com as credenciais fornecidas");
            }

            if (useActiveMode) {
                client.enterLocalActiveMode();
            } else {
                client.enterLocalPassiveMode();
            }

            boolean changeWorkingDirectory = client.changeWorkingDirectory(ftpDirectory);

            if (!changeWorkingDirectory) {
                logger.log(Level.WARNING, "O diretório fornecido não existe no servidor FTP");
                throw new FtpException("O diretório fornecido não existe no servidor FTP");
            }

            // Binary type is set before retrieveFile so the transfer copies the bytes unchanged.
            client.setFileType(FTP.BINARY_FILE_TYPE);

            // The size comes from the directory listing; if several entries share the name the
            // last one wins, and if none matches it stays 0 and no progress is reported.
            long filesize = 0;
            FTPFile[] files = client.listFiles();
            for (FTPFile ftpFile : files) {
                if (ftpFile.getName().equals(fileNameServer)) {
                    filesize = ftpFile.getSize();
                }
            }

            CopyStreamAdapter streamListener = new CopyStreamAdapterInstalador(pgbr, filesize);
            client.setCopyStreamListener(streamListener);

            // retrieveFile writes into the stream opened at the start and reports each chunk to
            // the listener registered just before it.
            boolean retrieved = client.retrieveFile(fileNameServer, data);

            if (!retrieved) {
                logger.log(Level.WARNING, "Não foi possível recuperar o arquivo no servidor FTP");
                throw new FtpException("Não foi possível recuperar o arquivo no servidor FTP");
            }

            client.noop();
            client.logout();

        } catch (IOException e) {
            if (client != null && client.isConnected()) {
                try {
                    client.disconnect();
                } catch (IOException ex) {
                    // ignored
                }
            }
            logger.log(Level.SEVERE, null, e);
            throw new FtpException(e);
        } finally {
            // The output stream is closed before disconnecting; a close failure is rethrown
            // unchecked as RuntimeException rather than as FtpException.
            if (data != null) {
                try {
                    data.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            if (client != null && client.isConnected()) {
                try {
                    client.disconnect();
                } catch (IOException e) {
                    throw new FtpException("Erro ao desconectar-se do FTP");
                }
            }
        }
    }
}
