/*
 * Downloads files over a URL connection and queries their size and modification time. downloadFile
 * copies the response to a local file in 4096-byte chunks and reports progress after each chunk.
 * Progress is the bytes written so far divided by the connection's content length, sent to an
 * InstaladorProgress. getFileSize and getLastModified each open their own connection, read one
 * header value and then disconnect.
 */
package br.com.zalleto.instalador.util.http;

import br.com.zalleto.instalador.business.InstaladorProgress;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloader {

    /**
     * Tamanho do arquivo em bytes
     */
    public static long getFileSize(String fileUrl) throws IOException {
        URL url = new URL(fileUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            // getContentLength is an int and gives -1 when the length is unknown or does not fit
            // in an int.
            return conn.getContentLength();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Data do arquivo em milisegundos
     */
    public static long getLastModified(String fileUrl) throws IOException {
        URL url = new URL(fileUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        try {
            // Returns 0 when the server sends no Last-Modified header.
            return conn.getLastModified();
        } finally {
            conn.disconnect();
        }
    }

    public static void downloadFile(URL url, String filename, InstaladorProgress pgbr) throws MalformedURLException, IOException {
        URLConnection conex = url.openConnection();
        conex.setDoOutput(true);
        conex.setDoInput(true);

        // The output file is opened before the input stream, so it may be created or truncated
        // even if the download fails; both streams are closed either way.
        try (OutputStream out = new FileOutputStream(filename); InputStream in = conex.getInputStream()) {
            byte buffer[] = new byte[4096];
            int len = -1;
            long total = 0;
            float percentCompleted = 0;
            long fileSize = conex.getContentLength();

            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                total += len;
                // For a 10000-byte file the fractions are 0.4096, 0.8192 and then 1.0, which ends
                // the console bar's line.
                percentCompleted = (float) total / fileSize;
                pgbr.setProgress(percentCompleted);
            }
        }

    }

}
