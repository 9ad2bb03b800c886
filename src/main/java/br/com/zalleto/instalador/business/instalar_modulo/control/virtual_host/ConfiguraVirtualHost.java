/*
 * Rewrites the deployment descriptors of an EAR so its modules use the given virtual host, both in
 * the EAR itself and in each WAR packed inside it. Descriptors are changed in place through a zip
 * file system, each copied to a temp file for a ConfiguraVirtualHostXmlIntf implementation to
 * edit. Nested WARs are extracted under the working directory, edited the same way, and written
 * back into the EAR with the JDK jar tool, which is why a JDK directory is required. Extracted
 * WARs are deleted once merged, or at JVM exit.
 */
package br.com.zalleto.instalador.business.instalar_modulo.control.virtual_host;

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

	public void configuraModulo(File file, Params params) throws IOException, ParserConfigurationException, SAXException, TransformerException {

		// Checked before anything is touched, so a missing JDK path stops the run before the EAR
		// is edited.
		if (params.getJdkDir() == null) {
			throw new IllegalStateException("Informe o caminho da JDK para utilizar Virtual Host");
		}

		// First pass edits only descriptors stored directly in the EAR; entries inside nested WARs
		// are not listed by this scan.
		scanZip(file, params.getVirtualHost());

		List<String> files = extractWars(file);

		for (String f : files) {
			File warFile = new File(f);
			scanZip(warFile, params.getVirtualHost());

			// Example: a JDK dir of /opt/jdk gives /opt/jdk/bin/jar on Unix.
			String jarPath = params.getJdkDir().concat(File.separator).concat("bin").concat(File.separator);
			// Because f is the entry name extracted relative to the working directory, jar uf
			// stores the edited WAR under that same entry name, replacing the old one.
			String[] cmd = {jarPath + "jar", "uf",
					file.getAbsolutePath(), f};

			Process process = Runtime.getRuntime().exec(cmd);
			// Reading stderr to its end blocks until the tool closes that stream; any non-blank
			// output is treated as failure and aborts the remaining WARs.
			String error = IOUtils.toString(process.getErrorStream());

			if (StringUtils.isNotBlank(error)) {
				throw new IOException("Ocorreu um erro ao atualizar o pacote ear\n" + error);
			}

			process.destroy();

			// When immediate deletion fails, removal is deferred to JVM exit.
			if (!warFile.delete()) {
				warFile.deleteOnExit();
			}
		}

	}

	/**
	 * Opens the archive twice: ZipFile lists the entries while the zip FileSystem rewrites them,
	 * and changes made through fs reach the archive when fs closes at the end of the try block.
	 * Names are matched by substring, so paths such as META-INF/application.xml or
	 * WEB-INF/jboss-web.xml are picked up.
	 */
	private void scanZip(File file, String virtualHostName) throws ZipException, IOException, ParserConfigurationException, SAXException,
			TransformerException {

		Map<String, String> env = new HashMap<>();
		env.put("create", "true");
		URI uri = URI.create("jar:" + file.toPath().toUri());

                try (FileSystem fs = FileSystems.newFileSystem(uri, env); ZipFile zip = new ZipFile(file)) {
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = entries.nextElement();
                        if (entry.getName().contains("application.xml")) {
                            configura(fs.getPath(entry.getName()), new ConfiguraVirtualHostXmlApplication());
                        } else if (entry.getName().contains("jboss-web.xml")) {
                            configura(fs.getPath(entry.getName()), new ConfiguraVirtualHostXmlJBossWeb(virtualHostName));
                        }
                    }
                }
	}

	/**
	 * Copies the entry out to a temp file, lets the configurator edit it, then copies it back;
	 * REPLACE_EXISTING is needed both times because createTempFile has already created the temp
	 * file and the entry already exists in the archive.
	 */
	private void configura(Path xmlfilepath, ConfiguraVirtualHostXmlIntf configurador) throws IOException, ParserConfigurationException, SAXException, TransformerException {
		File xmltempfile = File.createTempFile(this.getClass().getCanonicalName(), ".xml");

		Files.copy(xmlfilepath, xmltempfile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		configurador.configuraXml(xmltempfile);
		Files.copy(xmltempfile.toPath(), xmlfilepath, StandardCopyOption.REPLACE_EXISTING);

		xmltempfile.deleteOnExit();
	}

	/**
	 * Extracts each entry whose name contains .war to the same relative path under the working
	 * directory and returns those names, which configuraModulo uses both as file paths and as jar
	 * arguments.
	 */
	private List<String> extractWars(File file) throws ZipException, IOException, ParserConfigurationException, SAXException, TransformerException {
		List<String> warNames = new ArrayList<>();
		
                try (ZipFile zip = new ZipFile(file)) {
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = entries.nextElement();
                        if (entry.getName().contains(".war")) {
                            // extrai o war para um arquivo temporario
                            File tempWar = new File(entry.getName());
                            // Runs before any byte is written, so a rejected name stops extraction
                            // with an IOException.
                            verificaDestinoDentroDoDiretorioAtual(tempWar, entry.getName());
                            // Creates parent folders for entry names with directories, e.g.
                            // lib/app.war.
                            tempWar.getAbsoluteFile().getParentFile().mkdirs();
                            FileOutputStream tempOutWar = new FileOutputStream(tempWar);
                            IOUtils.copy(zip.getInputStream(entry), tempOutWar);
                            tempOutWar.close();
                            warNames.add(entry.getName());
                            // apagar ao encerrar a JVM
                            tempWar.deleteOnExit();
                        }
                    }
                }
		return warNames;
	}

	/**
	 * Both paths are made canonical, so .. segments and symbolic links are resolved before
	 * comparing: an entry such as ../app.war lands outside the working directory and is rejected,
	 * as is any name that resolves to the directory itself.
	 */
	private static void verificaDestinoDentroDoDiretorioAtual(File destino, String nomeEntrada) throws IOException {
		Path base = new File("").getCanonicalFile().toPath();
		Path alvo = destino.getCanonicalFile().toPath();
		if (!alvo.startsWith(base) || alvo.equals(base)) {
			throw new IOException("Entrada do pacote fora do diretorio de trabalho: " + nomeEntrada);
		}
	}
}
