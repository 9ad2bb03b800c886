/*
 * Builds small files in a temporary folder, runs one production file routine on each, and then
 * checks the bytes left on disk. Each zip entry holds its own name as content, so an extracted
 * file shows which entry it came from. JUnit gives every test a fresh dir, so nothing needs
 * cleaning up.
 */
package br.com.zalleto.instalador.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalleto.instalador.business.instalar_modulo.control.virtual_host.ConfiguraVirtualHostXmlApplication;
import br.com.zalleto.instalador.business.instalar_modulo.control.virtual_host.ConfiguraVirtualHostXmlJBossWeb;
import br.com.zalleto.instalador.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The file rules the installation jobs rest on: unzip, script rewrites, virtual-host XML edits. */
class ArquivosTest {

    @TempDir
    Path dir;

    /**
     * Names ending in "/" become directory entries with no bytes. Every other entry holds its own
     * name, encoded in the platform charset.
     */
    private File zip(String... entradas) throws IOException {
        File zip = dir.resolve("teste.zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            for (String entrada : entradas) {
                out.putNextEntry(new ZipEntry(entrada));
                if (!entrada.endsWith("/")) {
                    out.write(entrada.getBytes());
                }
                out.closeEntry();
            }
        }
        return zip;
    }

    @Test
    void unzipExtraiTudoEInformaOAndamento() throws IOException {
        List<Double> andamento = new ArrayList<>();
        File destino = dir.resolve("destino").toFile();
        FileUtil.UnzipArchive(zip("a/", "a/b/c.txt", "d.txt"), destino, andamento::add);
        assertEquals("a/b/c.txt", Files.readString(destino.toPath().resolve("a/b/c.txt")));
        assertTrue(Files.exists(destino.toPath().resolve("d.txt")));
        // Progress is reported once per entry, and the directory entry counts too. The three
        // entries give 1/3, 2/3 and then 1.0, compared as exact doubles.
        assertEquals(List.of(1.0 / 3, 2.0 / 3, 1.0), andamento);
    }

    @Test
    void unzipRecusaEntradaForaDoDestino() throws IOException {
        File destino = dir.resolve("destino").toFile();
        File zip = zip("../fora.txt");
        // "../fora.txt" would resolve to dir itself, outside destino, so the unzip must throw
        // IOException and, as the next check shows, write nothing there.
        assertThrows(IOException.class, () -> FileUtil.UnzipArchive(zip, destino, new InstaladorProgressNullObj()));
        assertFalse(Files.exists(dir.resolve("fora.txt")));
    }

    @Test
    void scriptsLinuxApontamParaONovoDiretorio() throws IOException {
        Path servico = dir.resolve("jboss-as-standalone.sh");
        Files.writeString(servico, "if [ -z \"$JBOSS_HOME\" ]; then\n  JBOSS_HOME=/usr/share/jboss-as\nfi\nexport JBOSS_HOME\n");
        // The new path holds "$1" on purpose: the expected text keeps it literally, so the rewrite
        // must not treat it as a regex group reference.
        new InstallJBossLinux().updateLinuxServiceScript(servico.toFile(), "/opt/j$1/jboss");
        // Only the JBOSS_HOME assignment changes, and its value gains double quotes; indentation
        // and all other lines stay byte for byte.
        assertEquals("if [ -z \"$JBOSS_HOME\" ]; then\n  JBOSS_HOME=\"/opt/j$1/jboss\"\nfi\nexport JBOSS_HOME\n", Files.readString(servico));

        Path cli = dir.resolve("jboss-cli.sh");
        Files.writeString(cli, "if [ \"x$JAVA\" = \"x\" ]; then\n    JAVA=\"java\"\nfi\n\"$JAVA\" -jar x\n");
        // Likewise, only the JAVA="java" default inside the if block is replaced, and the later
        // "$JAVA" use is left alone.
        new InstallJBossLinux().updateLinuxCliScript(cli.toFile(), "/opt/jdk/bin/java");
        assertEquals("if [ \"x$JAVA\" = \"x\" ]; then\n    JAVA=\"/opt/jdk/bin/java\"\nfi\n\"$JAVA\" -jar x\n", Files.readString(cli));
    }

    @Test
    void virtualHostReescreveJBossWebEApplicationXml() throws Exception {
        Path jbossWeb = dir.resolve("jboss-web.xml");
        Files.writeString(jbossWeb, "<jboss-web><context-root>/sipweb</context-root></jboss-web>");
        // The context root becomes "/" and a virtual-host element carrying the given name is
        // added.
        new ConfiguraVirtualHostXmlJBossWeb("sipweb.exemplo").configuraXml(jbossWeb.toFile());
        String web = Files.readString(jbossWeb);
        assertTrue(web.contains("<context-root>/</context-root>") && web.contains("<virtual-host>sipweb.exemplo</virtual-host>"), web);

        Path application = dir.resolve("application.xml");
        Files.writeString(application, "<application><module><web><web-uri>a.war</web-uri><context-root>a</context-root></web></module>"
                + "<module><web><web-uri>b.war</web-uri><context-root>/b</context-root></web></module></application>");
        new ConfiguraVirtualHostXmlApplication().configuraXml(application.toFile());
        String app = Files.readString(application);
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts
        // occurrences: both modules, written with and without a leading slash, must end up at "/".
        assertEquals(2, app.split("<context-root>/</context-root>", -1).length - 1, app);
        // The rest of each module, such as its web-uri, survives the rewrite.
        assertTrue(app.contains("<web-uri>a.war</web-uri>"));
    }
}
