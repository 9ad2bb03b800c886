/*
 * Installs a JBoss server with a bundled JDK and runs later maintenance checks on it. install
 * downloads jboss.zip into the working directory and extracts it unless the target folder already
 * exists. It then always downloads and extracts the JDK zip that fits the OS and architecture,
 * applies domain-mode setup when asked, and finally registers and starts a Windows service or
 * adjusts the Linux scripts and logs the manual steps. The other public methods come in
 * check/update pairs for the -Xss JVM option, a Tomcat system property and the modules.zip
 * contents, plus restarts. All paths are built from the JBoss dir in params plus JBOSS_DIR.
 */
package br.com.zalleto.instalador.business;

import br.com.zalleto.instalador.business.instalar_jboss.control.SetupJbossDomainMode;
import br.com.zalleto.instalador.model.Params;
import br.com.zalleto.instalador.cli.control.CliException;
import br.com.zalleto.instalador.cli.boundary.JBossCli;
import br.com.zalleto.instalador.util.file.FileUtil;
import br.com.zalleto.instalador.util.http.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

public class InstallJBossService {

    /**
     * The four JDK archive names are picked by getJDKFilenameToDownload from the OS and whether it
     * is 64-bit.
     */
    private static final String JDK_LINUX32_FILENAME = "jdk-linux-32.zip";
    private static final String JDK_LINUX64_FILENAME = "jdk-linux-x64.zip";
    private static final String JDK_WIN32_FILENAME = "jdk-win-32.zip";
    private static final String JDK_WIN64_FILENAME = "jdk-win-64.zip";

    private static final String JBOSS_FILENAME = "jboss.zip";
    /**
     * Folder under params.getJbossDir() that every installation path is built on; install skips
     * extracting jboss.zip when it already exists.
     */
    private static final String JBOSS_DIR = "jboss-as-7.1.1.Final";
    private static final String MODULES_FILENAME = "modules.zip";

    /* Pilha das threads do JBoss, incluida nas opcoes da JVM quando nao informada */
    private static final String XSS_ARGUMENT = "-Xss2048k";
    /**
     * Created through the CLI with the value below by updateTomcatMaxParameters and looked up by
     * checkTomcatMaxParametersUpdated.
     */
    private static final String TOMCAT_MAX_PARAMETERS_PROPERTY = "org.apache.tomcat.util.http.Parameters.MAX_COUNT";
    private static final String TOMCAT_MAX_PARAMETERS_VALUE = "10000";
    /**
     * Server state that restartJboss waits for before it returns.
     */
    private static final String SERVER_STATE_RUNNING = "running";
    /**
     * restartJboss polls up to 120 times, 1000 ms apart, so it gives up after about two minutes
     * plus connection time.
     */
    private static final long RESTART_INTERVAL_MILLIS = 1000;
    private static final int RESTART_MAX_ATTEMPTS = 120;

    private final Logger logger = Logger.getLogger(InstallJBossService.class);

    private final Params params;
    private final InstaladorProgress progress;

    /**
     * Static, so other code can build paths to the installation without an instance.
     */
    public static String getDirName() {
        return JBOSS_DIR;
    }

    public InstallJBossService(final Params params, InstaladorProgress progress) {
        this.params = params;
        this.progress = progress;
    }

    /**
     * Archives are saved under their bare file name, relative to the working directory, and read
     * back from there for extraction.
     */
    public void install() throws IOException {

        String filename = JBOSS_FILENAME;

        logger.info("Baixando JBoss");
        download(filename, progress);
        logger.info("Download File: " + filename);

        File installationPathFile = new File(params.getJbossDir().concat(File.separator).concat(JBOSS_DIR));
        logger.info("Verificando diretorio antes de extrair: " + installationPathFile.toPath().toString());
        // Only the JBoss archive gets this existence check; the JDK below is extracted on every
        // run, over any existing jdk folder.
        if (!installationPathFile.exists()) {
            extractZip(new File(filename), params.getJbossDir(), progress);
        }

        filename = getJDKFilenameToDownload();

        logger.info("Baixando Java");
        download(filename, progress);
        logger.info("Download File: " + filename);

        extractZip(new File(filename), getJDKInstallationPath(), progress);

        // getJbossMode() must not be null, or this comparison throws.
        if (params.getJbossMode().equals(Params.JBossMode.DOMAIN)) {
            SetupJbossDomainMode setup = new SetupJbossDomainMode(params, JBOSS_DIR);
            setup.setup();
        }

        if (SystemUtils.IS_OS_WINDOWS) {

            installWindows();
            logger.info("JBoss Instalado com Sucesso");
        } else { /* Unix Users */

            installLinux();
            logger.info("Instalacao Concluida");
            logger.warn("Realize as operacoes necessarias para a inicializacao automatica do JBoss no Sistema Operacional");
            helpUnixUser();
        }

    }

    /**
     * With JBoss dir "/opt" on Linux this yields /opt/jboss-as-7.1.1.Final/jdk, the folder that
     * updateLinuxCliScript later points jboss-cli.sh at.
     */
    private String getJDKInstallationPath() {
        return params.getJbossDir().concat(File.separator).concat(JBOSS_DIR).concat(File.separator).concat("jdk");
    }

    /**
     * Does nothing when the chosen dir equals Params.getDefaultJBossDir(); only a custom dir leads
     * to the scripts being rewritten. Paths here use "/", since this runs only off Windows.
     */
    private void installLinux() throws IOException {
    	
    	/* Diretorio escolhido para instalacao */
		if (!Params.getDefaultJBossDir().equals(params.getJbossDir())) {
			
			InstallJBossLinux linuxInstall = new InstallJBossLinux();
			
			/* Atualizando o Script de Servico com o novo Diretorio */
			logger.info("Atualizando Script de Inicialização com Novo Diretório");
			// The standalone service script receives the new JBoss home folder.
			linuxInstall.updateLinuxServiceScript(
									new File(params.getJbossDir() 
									+ "/" 
									+ JBOSS_DIR 
									+ "/bin/init.d/jboss-as-standalone.sh"),
									params.getJbossDir() 
									+ "/" 
									+ JBOSS_DIR);
			
			/* Atualizando o Script de Servico JBOSS-CLI.sh com o java do novo Diretorio */
			logger.info("Atualizando Script do JBoss-cli com Novo Diretório");
			// jboss-cli.sh receives the full path of the bundled java binary instead of a folder.
			linuxInstall.updateLinuxCliScript(new File(params.getJbossDir() 
									+ "/" 
									+ JBOSS_DIR 
									+ "/bin/jboss-cli.sh"),
									params.getJbossDir() 
									+ "/" 
									+ JBOSS_DIR
									+ "/jdk/bin/java");
		}
        
	}
	
	/**
	 * Only logs the commands for an administrator to run by hand; nothing here changes the system.
	 */
	public void helpUnixUser(){
        logger.info("\n<<< PRÓXIMOS PASSOS >>>:\n");
        logger.info(""
                + "#adduser jboss\n"
                + "#chown -fR jboss:jboss " + params.getJbossDir() + "/" + JBOSS_DIR + "/\n"
				+ "#su jboss\n"
				+ "#chmod -R +x " + params.getJbossDir() + "/" + JBOSS_DIR + "/bin\n"
				+ "#chmod -R +x " + params.getJbossDir() + "/" + JBOSS_DIR + "/jdk\n"
				+ "\n"
                + "Inicializacao Automatica\n"
                + "Debian-like distribution (ex:Ubuntu)\n"
                + "\t#cp " + params.getJbossDir() 
                + "/" + JBOSS_DIR 
                + "/bin/init.d/jboss-as-7-standalone  /etc/init.d/\n"
                + "\t#update-rc.d jboss-as defaults\n"
                + "\n"
                + "RHEL-like distribution (ex:CentOS)\n"
                + "\t#ln -s -T " + params.getJbossDir() 
                + "/" + JBOSS_DIR 
                + "/bin/init.d/jboss-as-standalone.sh /etc/init.d/jboss-as\n"
                + "\t#chkconfig --add jboss-as --level 0356\n"
                + "\n"
                + "Se necessario execute o comando abaixo para listar as portas ocupadas.\n"
                + "#sudo netstat -tulpn\n"
                + "\n"
                + "Verifique como exibir estes itens novamente no help desta aplicação"
        );
	}
	
    private void installWindows() {
        try {
            logger.info("Registrando Servico no Windows");
            String binpath = params.getJbossDir() + File.separator + JBOSS_DIR + File.separator + "bin";
            String cmd = binpath + File.separator + "service.bat";
            File dir = new File(binpath);

            // waitFor makes the service exist before start is sent on the next call.
            Runtime.getRuntime().exec(new String[] {cmd, "install"}, null, dir).waitFor();

            logger.info("Iniciando JBoss");
            Runtime.getRuntime().exec(new String[] {cmd, "start"}, null, dir).waitFor();

            // Fixed 10 s pause so the server can come up before the CLI probe connects.
            Thread.sleep(10000);
            
            // Only standalone mode is probed; a domain install skips the test.
            if (params.getJbossMode().equals(Params.JBossMode.STANDALONE)) {
                logger.info("Testando JBoss");
                testJBossInstallation();
                logger.info("JBoss Testado");
            }

        } catch (IOException | InterruptedException | CliException e) {
            // Checked failures become a RuntimeException, so install stops and its caller sees the
            // error.
            logger.error(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Success means the CLI connected and returned a state; the state is only logged at debug
     * level, not compared with "running".
     */
    public void testJBossInstallation() throws CliException {

        try (JBossCli cli = new JBossCli(params.getJbossIp(), params.getJbossPort())) {
            String serverState = cli.getServerState();
            logger.debug(serverState);
        }

    }

    /**
     * An IOException while unzipping is rethrown unchecked, which aborts install or updateModules.
     */
    private void extractZip(File theFile, String installationPath, InstaladorProgress progress) {
        try {
            logger.info("Extraindo em: " + installationPath);
            FileUtil.UnzipArchive(theFile, new File(installationPath), progress);
            logger.info("\nArquivos Extraidos com Sucesso");
        } catch (IOException e) {
            logger.error(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * The remote URL is a fixed base plus the file name, and the local copy keeps that same name.
     * Any failure turns into a RuntimeException.
     */
    private void download(String filename, InstaladorProgress progress) {

        try {
            FileDownloader.downloadFile(new URL("http://www.instalador.example/instalador/" + filename), filename, progress);
            logger.info("\nArquivo baixado com sucesso");
        } catch (Exception e) {
            logger.error("Não foi possível baixar o Arquivo");
            throw new RuntimeException(e);
        }

    }

    private String getJDKFilenameToDownload() {
        if (SystemUtils.IS_OS_WINDOWS) {
            if (isWin64()) {
                return JDK_WIN64_FILENAME;
            } else {
                return JDK_WIN32_FILENAME;
            }
        } else {
            // Any "64" in the architecture selects the 64-bit JDK, e.g. "amd64"; "x86", "i386" or
            // a null value fall back to 32-bit.
            if (SystemUtils.OS_ARCH != null && SystemUtils.OS_ARCH.indexOf("64") > -1) {
                return JDK_LINUX64_FILENAME;
            } else {
                return JDK_LINUX32_FILENAME;
            }

        }

    }

    /**
     * On Windows, a 64-bit system is detected by the presence of the ProgramFiles(x86) variable;
     * elsewhere it falls back to os.arch as above.
     */
    private boolean isWin64() {
        if (System.getProperty("os.name").contains("Windows")) {
            return (System.getenv("ProgramFiles(x86)") != null);
        } else {
            return (System.getProperty("os.arch").indexOf("64") > -1);
        }
    }

    /**
     * Same folder that install checks before extracting JBoss.
     */
    private File getInstallationPath() {
        return new File(params.getJbossDir().concat(File.separator).concat(JBOSS_DIR));
    }

    /**
     * Inclui o argumento -Xss nas opcoes da JVM da instalacao quando ainda nao ha um. Retorna
     * true quando alterou o arquivo (o JBoss precisa ser reiniciado).
     */
    public boolean checkArgumentXssJboss() {
        File conf;
        String opcao;
        // Windows uses the .bat config and a set line; other systems use the shell config and a
        // JAVA_OPTS assignment.
        if (SystemUtils.IS_OS_WINDOWS) {
            conf = new File(getInstallationPath(), "bin" + File.separator + "standalone.conf.bat");
            opcao = "set \"JAVA_OPTS=%JAVA_OPTS% " + XSS_ARGUMENT + "\"";
        } else {
            conf = new File(getInstallationPath(), "bin" + File.separator + "standalone.conf");
            opcao = "JAVA_OPTS=\"$JAVA_OPTS " + XSS_ARGUMENT + "\"";
        }
        try {
            // A missing file, or any "-Xss" already in the text (even inside a comment), leaves
            // the file alone and returns false.
            if (!conf.isFile() || new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8).contains("-Xss")) {
                return false;
            }
            // Line separators on both sides keep the new line from joining the file's last line
            // when it has no trailing newline.
            Files.write(conf.toPath(), (System.lineSeparator() + opcao + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.APPEND);
            logger.info("Argumento " + XSS_ARGUMENT + " incluído em " + conf);
            return true;
        } catch (IOException e) {
            logger.error(e);
            // A read or write failure is logged and reported as false, the same result as "nothing
            // to change".
            return false;
        }
    }

    /**
     * Reinicia o servico do JBoss para aplicar as novas opcoes da JVM.
     */
    public void restartService() throws IOException, InterruptedException, CliException {
        // Windows stops and then starts the service through service.bat, waiting for each; other
        // systems restart through the CLI and wait for the running state.
        if (SystemUtils.IS_OS_WINDOWS) {
            String binpath = getInstallationPath() + File.separator + "bin";
            File dir = new File(binpath);
            logger.info("Parando JBoss");
            Runtime.getRuntime().exec(new String[] {binpath + File.separator + "service.bat", "stop"}, null, dir).waitFor();
            logger.info("Iniciando JBoss");
            Runtime.getRuntime().exec(new String[] {binpath + File.separator + "service.bat", "start"}, null, dir).waitFor();
        } else {
            restartJboss();
        }
    }

    /**
     * Reinicia o JBoss e aguarda ate que ele responda "running".
     */
    public void restartJboss() throws CliException, InterruptedException {
        logger.info("Reiniciando JBoss");
        try (JBossCli cli = new JBossCli(params.getJbossIp(), params.getJbossPort())) {
            // The restart request goes through its own connection, which is closed before polling
            // begins.
            cli.restart();
        }
        for (int tentativa = 0; tentativa < RESTART_MAX_ATTEMPTS; tentativa++) {
            // It sleeps before the first check, so the state is never read on the connection that
            // is going down.
            Thread.sleep(RESTART_INTERVAL_MILLIS);
            try (JBossCli cli = new JBossCli(params.getJbossIp(), params.getJbossPort())) {
                if (SERVER_STATE_RUNNING.equals(cli.getServerState())) {
                    logger.info("JBoss reiniciado");
                    return;
                }
            } catch (CliException e) {
                // a conexao cai enquanto o servidor reinicia
            }
        }
        // Reached only after all 120 attempts fail or never report "running".
        throw new CliException("O JBoss não voltou a responder após reiniciar");
    }

    public boolean checkTomcatMaxParametersUpdated() {
        try (JBossCli cli = new JBossCli(params.getJbossIp(), params.getJbossPort())) {
            return cli.checkSystemPropertyExists(TOMCAT_MAX_PARAMETERS_PROPERTY);
        } catch (CliException e) {
            logger.error("Não foi possível verificar " + TOMCAT_MAX_PARAMETERS_PROPERTY);
            return false;
        }
    }

    public void updateTomcatMaxParameters() throws CliException {
        logger.info("Criando " + TOMCAT_MAX_PARAMETERS_PROPERTY);
        try (JBossCli cli = new JBossCli(params.getJbossIp(), params.getJbossPort())) {
            // Creates the property with value 10000; nothing checks first whether it already
            // exists.
            cli.createSystemProperty(TOMCAT_MAX_PARAMETERS_PROPERTY, TOMCAT_MAX_PARAMETERS_VALUE);
        }
    }

    /**
     * Verifica se a instalacao ja tem todos os arquivos, do mesmo tamanho, que o modules.zip do
     * site traz.
     */
    public boolean checkJbossModulesUpdated() {
        File installationPath = getInstallationPath();
        // If there is no installation folder, it returns false without downloading anything.
        if (!installationPath.isDirectory()) {
            return false;
        }
        try {
            // modules.zip is downloaded again on every call and overwrites the local copy in the
            // working directory.
            download(MODULES_FILENAME, progress);
            try (ZipFile zip = new ZipFile(MODULES_FILENAME)) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    File instalado = new File(installationPath, entry.getName());
                    // Each file entry must exist with the same byte size. getSize() is -1 when the
                    // zip does not record a size, which counts as a mismatch. Extra installed
                    // files are ignored.
                    if (!entry.isDirectory() && (!instalado.isFile() || instalado.length() != entry.getSize())) {
                        return false;
                    }
                }
            }
            return true;
        } catch (IOException | RuntimeException e) {
            logger.error("Não foi possível verificar os módulos do JBoss");
            return false;
        }
    }

    /**
     * Extracts modules.zip over the installation folder, replacing any files of the same name.
     */
    public void updateModules() {
        logger.info("Baixando Módulos do JBoss");
        download(MODULES_FILENAME, progress);
        extractZip(new File(MODULES_FILENAME), getInstallationPath().getPath(), progress);
    }

}
