/*
 * Unpacks a zip archive into a target folder, rejecting entries that would land outside it and
 * reporting per-entry progress.
 */
package br.com.zalleto.instalador.util.file;

import br.com.zalleto.instalador.business.InstaladorProgress;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtil {

    /**
     * Extrai todas as entradas do zip em destDir, criando as pastas, e informa o andamento de 0 a
     * 1. Uma entrada que cairia fora de destDir e recusada.
     */
    public static void UnzipArchive(File zip, File destDir, InstaladorProgress progress) throws IOException {
        // Canonicalizing resolves symlinks and relative parts, so the startsWith check below
        // compares real paths on both sides.
        Path destino = destDir.getCanonicalFile().toPath();
        try (ZipFile zipFile = new ZipFile(zip)) {
            int total = zipFile.size();
            int extraidos = 0;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // normalize folds ".." segments, so an entry named "../x" resolves beside destino
                // instead of inside it and is rejected.
                Path alvo = destino.resolve(entry.getName()).normalize();
                if (!alvo.startsWith(destino)) {
                    throw new IOException("Entrada do pacote fora do diretório de destino: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(alvo);
                } else {
                    Files.createDirectories(alvo.getParent());
                    try (InputStream in = zipFile.getInputStream(entry)) {
                        Files.copy(in, alvo, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                // Progress counts entries, not bytes: with 4 entries it reports 0.25, 0.5, 0.75
                // and 1.0. An empty zip never enters the loop, so a total of 0 is never divided
                // by.
                progress.setProgress((double) ++extraidos / total);
            }
        }
    }
}
