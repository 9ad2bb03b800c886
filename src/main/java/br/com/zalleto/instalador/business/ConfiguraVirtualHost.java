/*
 * Rewrites a module archive's deployment descriptors so that its web modules answer at context
 * root "/" on the configured virtual host. configuraModulo first edits the application.xml and
 * jboss-web.xml entries of the outer archive through scanZip. extractWars then copies each WAR
 * entry into the working directory, and scanZip edits each copy in turn. The JDK jar tool, run
 * with uf, writes each edited WAR back into the outer archive under the same entry path, and the
 * extracted copy is then deleted. configura makes each XML edit through a temporary file.
 */
package br.com.zalleto.instalador.business;

import br.com.zalleto.instalador.business.instalar_modulo.control.virtual_host.ConfiguraVirtualHostXmlApplication;
import br.com.zalleto.instalador.business.instalar_modulo.control.virtual_host.ConfiguraVirtualHostXmlIntf;
import br.com.zalleto.instalador.business.instalar_modulo.control.virtual_host.ConfiguraVirtualHostXmlJBossWeb;
import br.com.zalleto.instalador.model.Params;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.xml.sax.SAXException;

public class ConfiguraVirtualHost {

    public ConfiguraVirtualHost() {
    }

    public void configuraModulo(File file, Params params) throws IOException, ParserConfigurationException, SAXException, TransformerException {

        // The outer archive is rewritten before its WARs are extracted, so the later jar uf calls
        // add to an archive whose own descriptors are already changed.
        scanZip(file, params.getVirtualHost());

        List<String> files = extractWars(file);
        for (String f : files) {
            File warFile = new File(f);
            scanZip(warFile, params.getVirtualHost());

            // A JDK directory of /opt/jdk gives /opt/jdk/bin/ on Unix. A null JDK directory throws
            // here, and only once at least one WAR was found.
            String jarPath = params.getJdkDir().concat(File.separator).concat("bin").concat(File.separator);
            // f is the relative entry name, such as web/app.war. jar resolves it against the
            // working directory, where extractWars wrote it, and stores it under that same entry
            // path.
            String[] cmd = {jarPath + "jar", "uf", file.getAbsolutePath(), f};
            Process process = Runtime.getRuntime().exec(cmd);
            // Any non-blank text on stderr counts as failure. Reading the stream to its end blocks
            // until jar closes it.
            String error = IOUtils.toString(process.getErrorStream());
            if (StringUtils.isNotBlank(error)) {
                throw new IOException("Ocorreu um erro ao atualizar o pacote ear\n" + error);
            }
            process.destroy();

            // When the delete fails, removal waits until the JVM exits.
            if (!warFile.delete()) {
                warFile.deleteOnExit();
            }
        }

    }

    private void scanZip(File file, String virtualHostName) throws ZipException, ParserConfigurationException, IOException, SAXException, TransformerException {

        // The jar: URI opens the archive as a zip filesystem, and changes made through fs are
        // written into the file when it closes at the end of the try block.
        Map<String, String> env = new HashMap<>();
        env.put("create", "true");
        URI uri = URI.create("jar:" + file.toPath().toUri());
        try (FileSystem fs = FileSystems.newFileSystem(uri, env);
                ZipFile zip = new ZipFile(file)) {

            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();

                // Names match by substring, so an entry whose path contains application.xml at any
                // depth is edited. The continue stops such an entry from also being tested for
                // jboss-web.xml.
                if (entry.getName().contains("application.xml")) {
                    configura(fs.getPath(entry.getName()), new ConfiguraVirtualHostXmlApplication());
                    continue;
                }

                if (entry.getName().contains("jboss-web.xml")) {
                    configura(fs.getPath(entry.getName()), new ConfiguraVirtualHostXmlJBossWeb(virtualHostName));
                }
            }
        }
    }

    /**
     * The configurator needs a java.io.File, so the entry is copied out to a temp file, edited
     * there and copied back over the entry. The temp file itself is removed only at JVM exit.
     */
    private void configura(Path xmlfilepath, ConfiguraVirtualHostXmlIntf configurador) throws ParserConfigurationException, IOException, SAXException, TransformerException {
        File xmltempfile = File.createTempFile(getClass().getCanonicalName(), ".xml");
        Files.copy(xmlfilepath, xmltempfile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        configurador.configuraXml(xmltempfile);
        Files.copy(xmltempfile.toPath(), xmlfilepath, StandardCopyOption.REPLACE_EXISTING);
        xmltempfile.deleteOnExit();
    }

    /**
     * Returns the names of the extracted WAR entries in archive order. An archive with no matching
     * entry gives an empty list, and the loop in configuraModulo then does nothing.
     */
    private List<String> extractWars(File file) throws ZipException, IOException, ParserConfigurationException, SAXException, TransformerException {
        List<String> warNames = new ArrayList<>();

        try (ZipFile zip = new ZipFile(file)) {

            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // This is a substring match, so any name containing .war is extracted.
                if (entry.getName().contains(".war")) {
                    File tempWar = new File(entry.getName());
                    // The target is checked before parent directories are created or any byte is
                    // written.
                    verificaDentroDoDiretorioDeTrabalho(tempWar, entry.getName());
                    tempWar.getAbsoluteFile().getParentFile().mkdirs();
                    FileOutputStream tempOutWar = new FileOutputStream(tempWar);
                    IOUtils.copy(zip.getInputStream(entry), tempOutWar);
                    tempOutWar.close();

                    warNames.add(entry.getName());
                    // The extracted copy is also scheduled for deletion at JVM exit, alongside the
                    // delete in configuraModulo.
                    tempWar.deleteOnExit();
                }
            }
        }

        return warNames;
    }

    /**
     * With working directory /work, web/app.war resolves to /work/web/app.war and passes.
     * ../app.war resolves to /app.war and throws, and so does x.war/.., which canonicalises to
     * /work itself.
     */
    private static void verificaDentroDoDiretorioDeTrabalho(File target, String entryName) throws IOException {
        Path base = new File("").getCanonicalFile().toPath();
        Path resolved = target.getCanonicalFile().toPath();
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            throw new IOException("Entrada do pacote fora do diretório de trabalho: " + entryName);
        }
    }
}
