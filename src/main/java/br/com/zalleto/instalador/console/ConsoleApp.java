/*
 * Command-line entry point of the installer. main keeps the raw arguments in arglist, recreates
 * the log file, attaches console and file logging, and then prints help or examples. Otherwise it
 * parses the options into the shared static Params and runs one command: list modules, install
 * JBoss, install modules, update modules or show the version. Static fields carry state between
 * steps: buildParams fills params and, as a side effect, modulosIds, while loadModulos fills
 * modulos, so the module commands depend on buildParams having run first. All three branches of
 * main also check for a newer installer release.
 */
package br.com.zalleto.instalador.console;

import br.com.zalleto.instalador.business.DeployService;
import br.com.zalleto.instalador.business.InstaladorProgress;
import br.com.zalleto.instalador.business.InstaladorProgressNullObj;
import br.com.zalleto.instalador.business.InstallJBossService;
import br.com.zalleto.instalador.business.ModuloService;
import br.com.zalleto.instalador.model.Modulo;
import br.com.zalleto.instalador.model.Params;
import br.com.zalleto.instalador.model.RepositorioDeModulos;
import br.com.zalleto.instalador.model.VersaoInstaladaNaoInformadaException;
import br.com.zalleto.util.VersionControl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class ConsoleApp {
    /**
     * Stays null until main assigns it after configureLogger, so nothing that runs earlier in main
     * may log through it.
     */
    private static Logger logger;

    // Comando que ativa o log completo em caso de erros.
    private static final String DEBUG_CMD          = "debug";
    /**
     * buildParams and getLogFileName match option names by substring, while main's dispatch uses
     * whole-argument equality, so commands such as listar-modulos must be given on their own and
     * options take the form name=value.
     */
    private static final String INSTALAR_MODULO_ID_PARAM = "id";

    private static final String DOWNLOAD_PARAM             = "download";
    private static final String PROXY_PWD_PARAM            = "proxy-pwd";
    private static final String PROXY_USR_PARAM            = "proxy-usr";
    private static final String PROXY_PORTA_PARAM          = "proxy-port";
    private static final String PROXY_IP_PARAM             = "proxy-ip";
    private static final String SIP_INI_PARAM              = "sip-ini";
    private static final String SIA_INI_PARAM              = "sia-ini";
    private static final String SCPI_INI_PARAM             = "scpi-ini";
    private static final String JBOSS_PORTA_PARAM          = "jboss-port";
    private static final String JBOSS_IP_PARAM             = "jboss-ip";
    private static final String VIRTUAL_HOST_PARAM         = "virtual-host";
    private static final String SALVAR_LOG_CMD             = "salvar-log";
    private static final String ARQUIVO_LOG_PARAM          = "arquivo-log";
    private static final String INSTALAR_JBOSS_DIR_PARAM   = "jboss-dir";
    private static final String INSTALAR_MODULO_CMD        = "instalar-modulo";
    private static final String INSTALAR_JBOSS_MODE_PARAM  = "mode";
    private static final String INSTALAR_JBOSS_CMD         = "instalar-jboss";
    private static final String LISTAR_MODULOS_CMD         = "listar-modulos";
    private static final String EXEMPLOS_CMD               = "ex";
    private static final String JDK_DIR_PARAM              = "jdk-dir";
    private static final String ATUALIZAR_MODULO_CMD       = "atualizar-modulo";

    /**
     * Holds the raw arguments for the whole run; buildParams, getLogFileName and the command
     * dispatch read this list rather than args.
     */
    private static final List<String> arglist = new ArrayList<String>();
    private static final String INSTALAR_JBOSS_HELP_PARAM = "help";
    private static final String SHOW_VERSAO = "versao";

    /**
     * Set only by buildParams from the id option, split on commas; it stays null when no id option
     * is given.
     */
    private static String[] modulosIds;
    /**
     * Filled by loadModulos. instalarModulo loads it only if it is still null, while
     * atualizarModulos and listarModulos reload it every time.
     */
    private static List<Modulo> modulos;

    private static InstaladorProgress progress = new InstaladorProgressBarConsole();

    /**
     * Built by buildParams in main; getParams builds it lazily if a path reaches it without that
     * step.
     */
    private static Params params;

    public static void main(String[] args) {
        // Must be filled before the log is deleted and before configureLogger, because
        // getLogFileName scans it for the arquivo-log option.
        Collections.addAll(arglist, args);

        try {
            // Deleting the old log before the file appender opens it in append mode gives each run
            // a fresh file. When the file does not exist, forceDelete throws, and that is ignored.
            FileUtils.forceDelete(new File(getLogFileName()));
        } catch (IOException e) {
            // delete failed do nothing
        }

        configureLogger();

        logger = Logger.getLogger(ConsoleApp.class);

        // Help is chosen when there are no arguments or when the first one, in any case, is /?,
        // --help or help; the examples need ex as the only argument.
        if ((args.length == 0)
                || args[0].toLowerCase().equals("/?")
                || args[0].toLowerCase().equals("--help")
                || args[0].toLowerCase().equals("help")) {
            printHelp();
            checkInstaladorNewVersion();
        }
        else if ((args.length == 1)
                && args[0].toLowerCase().equals(EXEMPLOS_CMD)) {
            printExemplos();
            checkInstaladorNewVersion();
        }
        else {
            checkInstaladorNewVersion();

            // Parsing runs outside the try below, so an invalid option is logged by buildParams
            // and its exception leaves main without the debug handling.
            buildParams();

            try {

                // Commands are tried in this fixed order against whole arguments, so if several
                // are given only the first one in this order runs.
                if (arglist.contains(LISTAR_MODULOS_CMD))
                    listarModulos();
                else if (arglist.contains(INSTALAR_JBOSS_CMD)) {
                    // The word help as a separate argument reprints the JBoss post-install steps
                    // instead of installing.
                    if (arglist.contains(INSTALAR_JBOSS_HELP_PARAM)) {
                        printInstalarJBossHelp();
                    }
                    else {
                        instalarJBoss();
                    }
                }
                else if (arglist.contains(INSTALAR_MODULO_CMD))
                    instalarModulo();
                else if (arglist.contains(ATUALIZAR_MODULO_CMD))
                    atualizarModulos();
                else if (arglist.contains(SHOW_VERSAO))
                    printVersion();
                else
                    logger.error("Parametro invalido");

            } catch (Exception e) {
                // Only with the debug argument is the full stack trace printed; otherwise the
                // exception goes through log4j to both the console and the log file.
                if (arglist.contains(DEBUG_CMD)) {
                    e.printStackTrace();
                } else {
                    logger.error(e);
                }
            } finally {
                logger.info("\n");
            }
        }
    }

    /**
     * Reinstalls the module only when isUpdate is true. A VersaoInstaladaNaoInformadaException is
     * logged as the module not being installed and is skipped. Any other exception propagates and
     * stops the modules that remain.
     */
    private static void atualizarModulo(Modulo modulo,
            ModuloService moduloService) throws Exception {
        try {
            logger.info("Verificando atualização do " + modulo.getNome());

            if (modulo.isUpdate()) {
                logger.info("Atualizando módulo");

                moduloService.instalar(modulo, getParams(), progress);
            } else {
                logger.info("Não é necessário atualizar o módulo");
            }
        } catch (Exception e) {
            if (e instanceof VersaoInstaladaNaoInformadaException) {
                logger.info("Módulo não instalado");
            }
            else {
                throw e;
            }
        }
    }

    private static void atualizarModulos() throws Exception {
        loadModulos();

        DeployService deployService = new DeployService();
        // Versions are checked across the whole list before the loop, which then reads isUpdate on
        // the same Modulo objects.
        deployService.verificarVersoes(getParams(), modulos);

        ModuloService moduloService = new ModuloService();

        // With an id option, only the listed modules are handled: id=2,x,9 updates module 2 if it
        // exists, logs x as invalid and logs 9 as not found when no module has that id. Without
        // the option, every loaded module is tried.
        if ((modulosIds != null) && (modulosIds.length > 0)) {
            for (String id : modulosIds) {
                if (StringUtils.isNumeric(id)) {
                    Modulo modulo = findModuloById(Integer.parseInt(id));

                    if (modulo != null) {
                        atualizarModulo(modulo, moduloService);
                    } else {
                        logger.error("Módulo não encontrado id=" + id);
                    }
                } else {
                    logger.error("Módulo Inválido id=" + id
                            + ", informe um número.");
                }
            }
        } else {
            for (Modulo modulo : modulos) {
                atualizarModulo(modulo, moduloService);
            }
        }
    }

    private static void printVersion() {
        logger.info("Versao deste instalador: " + getVersao());
    }

    /**
     * The banner is logged only when VersionControl reports the repository version as higher than
     * getVersao; the fixed-width box does not adjust to the length of the version strings.
     */
    private static void checkInstaladorNewVersion() {
        RepositorioDeModulos repo = new RepositorioDeModulos();

        String versaoDisponivel = repo.getInstaladorVersion();
        String versaoInstalada = getVersao();

        if (VersionControl.isVersaoDisponivelSuperior(
                versaoDisponivel, versaoInstalada))
            logger.info(
                "\n/------------------------------------------------------------------\\\n" +
                "| Nova Versão do Instalador Disponível.                            |\n" +
                "| Acesse www.empresa.example/instalador para baixar a atualização. |\n" +
                "| Versao Instalada:  "+ versaoInstalada  +"                                         |\n" +
                "| Versao Disponivel: "+ versaoDisponivel +"                                         |\n" +
                "\\------------------------------------------------------------------/");
    }

    private static String getVersao() {
        return "1.5.5";
    }

    private static void loadModulos() {
        // Each call replaces modulos with a fresh list for the repository to fill, so earlier
        // results are discarded.
        modulos = new ArrayList<Modulo>();
        new RepositorioDeModulos().load(modulos, false);
    }

    private static void listarModulos() throws Exception {
        loadModulos();

        DeployService deployService = new DeployService();
        deployService.verificarVersoes(getParams(), modulos);

        int maxLengthNome = "Nome".length();
        // Neither column is narrower than its header, even with no module listed. The name column
        // follows the longest name; for example, names "SIA" and "SIPWeb" give a width of 6.
        int maxLengthVersaoDisponivel = "Versao Disponivel".length();

        for (Modulo modulo : modulos) {
            if (modulo.getNome().length() > maxLengthNome)
                maxLengthNome = modulo.getNome().length();

            if (modulo.getVersaoDisponivel().length() > maxLengthVersaoDisponivel)
                maxLengthVersaoDisponivel = modulo.getVersaoDisponivel()
                        .length();
        }

        logger.info("");

        StringBuilder sb = new StringBuilder();
        sb.append("#Id|");
        sb.append(String.format("%-" + maxLengthNome + "s", "Nome") + " |");
        sb.append(String.format("%-" + maxLengthVersaoDisponivel + "s",
                        "Versao Disponivel")
                        + " |");
        sb.append("Versao Instalada");

        logger.info(sb.toString());

        for (int i = 0; i < modulos.size(); i++) {
            Modulo modulo = modulos.get(i);
            sb = new StringBuilder();
            // Ids are right-aligned in two characters, so id 3 prints as # 3| and ids above 99
            // widen the row.
            sb.append("#" + String.format("%2s", modulo.getId()) + "|");
            sb.append(String.format("%-" + maxLengthNome + "s",
                            modulo.getNome())
                            + " |");
            sb.append(String.format("%-" + maxLengthVersaoDisponivel + "s",
                            modulo.getVersaoDisponivel())
                            + " |");

            // The installed column stays empty when no installed version is known.
            if (modulo.getVersaoInstalada() != null) {
                sb.append(modulo.getVersaoInstalada());
            }

            logger.info(sb.toString());
        }

        if (modulos.size() > 0) {
            logger.info("");
            // The suggested id is the id of a module picked at random from the list.
            int randomIndex = new Random().nextInt(modulos.size());
            sb = new StringBuilder();
            sb.append("Para instalar o ");
            sb.append(modulos.get(randomIndex).getNome());
            sb.append(" execute:\n");

            // The suggested command starts with instalador on Windows and ./instalador elsewhere,
            // followed for example by instalar-modulo id=4.
            if (SystemUtils.IS_OS_WINDOWS) {
                sb.append("instalador ");
            } else {
                sb.append("./instalador ");
            }

            sb.append("instalar-modulo id=");
            sb.append(Integer.toString(modulos.get(randomIndex).getId()));
            logger.info(sb.toString());
        }
    }

    /**
     * Scans every argument and, for the first option name it contains, keeps the text between the
     * first and second equals signs: proxy-pwd=ab=c yields ab. The order of these checks decides
     * which option an argument matches, and a later repeat of an option overrides an earlier one.
     */
    private static void buildParams() {

        String jbossIp = null, jbossUsr = null, jbossPwd = null,
                scpiIni = null, siaIni = null, sipIni = null, proxyIp = null,
                proxyUser = null, proxyPasswd = null, virtualHost = null,
                downloadFilePath = null, jdkDir = null;

        String jbossDir = null;
        // An omitted port stays 0, and proxyUse becomes true only when proxy-ip appears.
        int jbossPort = 0, proxyPort = 0;
        boolean proxyUse = false, debug = false;
        Params.JBossMode jbossMode = null;

        try {
            for (int i = 0; i < arglist.size(); i++) {
                String arg = arglist.get(i);

                if (arg.contains(JBOSS_IP_PARAM)) {
                    jbossIp = arg.split("=")[1];
                } else if (arg.contains(JBOSS_PORTA_PARAM)) {
                    jbossPort = Integer.parseInt(arg.split("=")[1]);
                } else if (arg.contains(INSTALAR_JBOSS_DIR_PARAM)) {
                    jbossDir = arg.split("=")[1];
                } else if (arg.contains(PROXY_IP_PARAM)) {
                    proxyIp = arg.split("=")[1];
                    proxyUse = true;
                } else if (arg.contains(PROXY_PORTA_PARAM)) {
                    proxyPort = Integer.parseInt(arg.split("=")[1]);
                } else if (arg.contains(PROXY_USR_PARAM)) {
                    proxyUser = arg.split("=")[1];
                } else if (arg.contains(PROXY_PWD_PARAM)) {
                    proxyPasswd = arg.split("=")[1];
                } else if (arg.contains(INSTALAR_MODULO_ID_PARAM)) {
                    // id=1,3 gives modulosIds of 1 and 3; each command that reads them checks them
                    // later.
                    modulosIds = arg.split("=")[1].split(",");
                } else if (arg.contains(SCPI_INI_PARAM)) {
                    scpiIni = arg.split("=")[1];
                } else if (arg.contains(SIP_INI_PARAM)) {
                    sipIni = arg.split("=")[1];
                } else if (arg.contains(SIA_INI_PARAM)) {
                    siaIni = arg.split("=")[1];
                } else if (arg.contains(VIRTUAL_HOST_PARAM)) {
                    virtualHost = arg.split("=")[1];
                } else if (arg.contains(DOWNLOAD_PARAM)) {
                    downloadFilePath = arg.split("=")[1];
                } else if (arg.contains(JDK_DIR_PARAM)) {
                    jdkDir = arg.split("=")[1];
                } else if (arg.contains(INSTALAR_JBOSS_MODE_PARAM)) {
                    // The value is upper-cased before the enum lookup, so mode=domain looks up
                    // DOMAIN; an unknown value throws and is reported below.
                    jbossMode = Params.JBossMode.valueOf(arg.split("=")[1].toUpperCase());
                } else if (arg.contains(DEBUG_CMD)) {
                    debug = true;
                }
            }

            params = new Params(jbossIp, jbossPort, jbossUsr, jbossPwd, jbossDir, scpiIni,
                    siaIni, sipIni, proxyUse, proxyIp, proxyPort, proxyUser, proxyPasswd,
                    virtualHost, downloadFilePath, jdkDir, jbossMode, debug);
        } catch (Exception e) {
            // An option without an equals sign or a non-numeric port also lands here: the error is
            // logged and the exception is rethrown to the caller.
            logger.error("Parâmetro ou Opção Inválida");
            throw e;
        }
    }

    private static Params getParams() {

        // main builds params before any command runs, so this lazy branch only matters for a
        // caller that is reached without that step.
        if (params == null) {
            buildParams();
        }

        return params;
    }

    private static void printExemplos() {
        logger.info("Exemplo 1 (Instalar o JBoss numa pasta diferente da padrao para o SO):");
        logger.info("    instalador " + INSTALAR_JBOSS_CMD + " " + INSTALAR_JBOSS_DIR_PARAM + "="
                + Params.getDefaultJBossDir());
        logger.info("Exemplo 2 (Listar os modulos disponiveis para download e verificar a versao):");
        logger.info("    instalador listar-modulos");
        logger.info("Exemplo 3 (Instalar um modulo):");
        logger.info("    instalador instalar-modulo id=1");
        logger.info("Exemplo 4 (instalar um modulo com virtual-host):");
        logger.info("    instalador instalar-modulo id=1 "
                + "virtual-host=sipweb jdk-dir="
                + Params.getDefaultJBossDir() + File.separator
                + InstallJBossService.getDirName() + File.separator + "jdk");
        logger.info("Exemplo 5 (instalar um modulo com download ja realizado):");
        logger.info("    instalador instalar-modulo id=1 "
                + "download=c:\\empresa\\sip_7\\sipweb.ear");
        logger.info("Exemplo 6 (instalar um modulo com virtual-host com download ja realizado):");
        logger.info("    misturar os exemplos 4 e 5");
    }

    /**
     * Both appenders attach to the root logger at INFO. The console receives bare messages in
     * UTF-8, and the file receives a timestamp and level before each message and appends to the
     * path from getLogFileName.
     */
    private static void configureLogger() {
        ConsoleAppender console = new ConsoleAppender(); // create appender
        // configure the appender
        String PATTERN = "%m%n";
        console.setLayout(new PatternLayout(PATTERN));
        console.setEncoding("utf-8");
        console.setThreshold(Level.INFO);
        console.activateOptions();
        // add appender to any Logger (here is root)
        Logger.getRootLogger().addAppender(console);

        FileAppender fa = new FileAppender();
        fa.setName("Instalador-Log-File");
        fa.setFile(getLogFileName());
        fa.setLayout(new PatternLayout("%d{yyyy-MM-dd HH:mm:ss} %-5p: %m%n"));
        fa.setThreshold(Level.INFO);
        fa.setAppend(true);
        // activateOptions applies the settings above and opens the file; the appender must be
        // fully configured before this call.
        fa.activateOptions();

        // add appender to any Logger (here is root)
        Logger.getRootLogger().addAppender(fa);
    }

    private static void printInstalarJBossHelp() {
        new InstallJBossService(getParams(), new InstaladorProgressNullObj())
                .helpUnixUser();
    }

    /**
     * The first argument containing arquivo-log supplies the path after the equals sign; otherwise
     * Instalador.log.txt is used, resolved against the working directory.
     */
    private static String getLogFileName() {
        for (String arg : arglist) {
            if (arg.contains(ARQUIVO_LOG_PARAM)) {
                return arg.split("=")[1];
            }
        }
        return "Instalador.log.txt";
    }

    /**
     * Requires an id=... argument. Without one, modulosIds is null and only an error is logged.
     */
    private static void instalarModulo() {
        if (modulosIds == null) {
            logger.error("Informe o parâmetro " + INSTALAR_MODULO_ID_PARAM + "=");
            return;
        }
        // An already loaded list is reused, and unlike the update path, no version check runs here
        // before installing.
        if (modulos == null)
            loadModulos();

        ModuloService moduloService = new ModuloService();

        // Ids are installed in the order given, so id=3,1 installs module 3 first; an invalid or
        // unknown id is only logged and the loop moves on.
        for (String id : modulosIds) {
            if (StringUtils.isNumeric(id)) {
                Modulo modulo = findModuloById(Integer.parseInt(id));

                if (modulo != null) {
                    moduloService.instalar(
                            modulo, getParams(), progress);
                } else {
                    logger.error("Módulo não encontrado" + " id=" + id);
                }
            } else {
                logger.error("Módulo Inválido id=" + id + ", informe um número.");
            }
        }
    }

    /**
     * Linear search that returns the first module with the given id, or null; modulos must already
     * be loaded.
     */
    private static Modulo findModuloById(int id) {
        for (Modulo modulo : modulos) {
            if (modulo.getId() == id)
                return modulo;
        }
        return null;
    }

    private static void instalarJBoss() throws IOException {
        new InstallJBossService(getParams(), progress).install();
    }

    /**
     * The help text is built from the same constants that the parser and dispatch match, so
     * renaming a constant changes what is shown and what is accepted.
     */
    private static void printHelp() {
        logger.info("<<INSTRUCOES>>\n");

        // jboss
        logger.info(INSTALAR_JBOSS_CMD);
        logger.info("Parametros:");
        logger.info("    " + INSTALAR_JBOSS_DIR_PARAM + " (padrao="
                + Params.getDefaultJBossDir() + ")");
        logger.info("    " + INSTALAR_JBOSS_MODE_PARAM + " (ex: "
                + INSTALAR_JBOSS_MODE_PARAM + "=domain) (padrão=standalone)");
        logger.info("    " + INSTALAR_JBOSS_HELP_PARAM
                + " (exibe passos pós-instalação novamente)");
        logger.info("");

        logger.info(LISTAR_MODULOS_CMD);
        logger.info("Parametros:");
        logger.info("    " + JBOSS_IP_PARAM + " (padrao="
                + Params.getDefaultLoopBackIp() + ")");
        logger.info("    " + JBOSS_PORTA_PARAM + " (padrao="
                + Params.getDefaultJBossPort() + ")");
        logger.info("    " + PROXY_IP_PARAM);
        logger.info("    " + PROXY_PORTA_PARAM);
        logger.info("    " + PROXY_USR_PARAM);
        logger.info("    " + PROXY_PWD_PARAM);
        logger.info("");

        logger.info(INSTALAR_MODULO_CMD);
        logger.info("Parametros:");
        logger.info("    " + INSTALAR_MODULO_ID_PARAM + "="
                + "[numeros dos modulos separados por virgula do comando listar-modulos]");
        logger.info("    " + SCPI_INI_PARAM + " (padrao=" + Params.getDefaultScpiIni() + ")");
        logger.info("    " + SIA_INI_PARAM  + " (padrao=" + Params.getDefaultSiaIni()  + ")");
        logger.info("    " + SIP_INI_PARAM  + " (padrao=" + Params.getDefaultSipIni()  + ")");
        logger.info("    " + DOWNLOAD_PARAM + " (caminho completo do arquivo baixado)");
        logger.info("    " + VIRTUAL_HOST_PARAM + " (nome do virtual-host jdk-dir obrigatorio)");
        logger.info("    " + JDK_DIR_PARAM + " (caminho completo da JDK sem barra final)");
        logger.info("");

        logger.info(SALVAR_LOG_CMD);
        logger.info("Parametros:");
        logger.info("    " + ARQUIVO_LOG_PARAM
                + "=[caminho completo com nome do arquivo]");
        logger.info("");
        logger.info(DEBUG_CMD);
        logger.info("    (indicador para printStackTrace quando houver erros)");
        logger.info(EXEMPLOS_CMD);
        logger.info("    (Exibir Exemplos)");
        logger.info(SHOW_VERSAO);
        logger.info("    (Exibir a Versao Deste Instalador)");
    }
}
