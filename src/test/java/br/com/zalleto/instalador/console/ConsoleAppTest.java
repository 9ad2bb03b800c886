package br.com.zalleto.instalador.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalleto.instalador.ComStandIns;
import br.com.zalleto.instalador.cli.boundary.JBossCli;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jboss.dmr.ModelNode;
import org.junit.jupiter.api.Test;

/** The console's jobs, each run as ./instalador in a JVM of its own against the stand-ins. */
class ConsoleAppTest extends ComStandIns {

    /**
     * This heading is printed only when the site offers a newer installer; its absence means no
     * notice.
     */
    private static final String NOVA_VERSAO = "Nova Versão do Instalador Disponível";

    @Test
    void helpMostraInstrucoesEAvisaVersaoNovaDoSite() throws Exception {
        // The console reports version 1.5.5 (see exemplosEVersao). Comparing part by part, 1
        // equals 1 and then 6 > 5, so 1.6.0 is newer and the notice must appear.
        standIns.setVersao("1.6.0");
        String saida = console("help");
        assertTrue(saida.contains("<<INSTRUCOES>>"), saida);
        assertTrue(saida.contains(NOVA_VERSAO) && saida.contains("Versao Disponivel: 1.6.0"), saida);
    }

    @Test
    void semAvisoQuandoSiteTemAMesmaVersaoOuEstaForaDoAr() throws Exception {
        // Same version as the installer, so every part compares equal and no notice is expected.
        standIns.setVersao("1.5.5");
        String igual = console("--help");
        assertTrue(igual.contains("<<INSTRUCOES>>") && !igual.contains(NOVA_VERSAO), igual);
        int portaFechada;
        try (ServerSocket s = new ServerSocket(0)) {
            // The socket closes on leaving the try, so nothing listens on this port; used as the
            // proxy port, it makes the site unreachable.
            portaFechada = s.getLocalPort();
        }
        // With no arguments and no site, the console still prints the instructions.
        String foraDoAr = console(portaFechada);
        assertTrue(foraDoAr.contains("<<INSTRUCOES>>") && !foraDoAr.contains(NOVA_VERSAO), foraDoAr);
    }

    @Test
    void exemplosEVersao() throws Exception {
        String exemplos = console("ex");
        assertTrue(exemplos.contains("Exemplo 1") && exemplos.contains("Exemplo 6"), exemplos);
        assertTrue(console("versao").contains("Versao deste instalador: 1.5.5"));
    }

    @Test
    void listarModulosMostraVersaoInstaladaLidaDoJBoss() throws Exception {
        // Before any deploy, the installed column is blank, so the issweb row ends right after the
        // padded available version with a newline.
        String antes = console("listar-modulos", "jboss-port=" + jbossPort());
        assertTrue(antes.contains("#Id|Nome       |Versao Disponivel |Versao Instalada"), antes);
        assertTrue(antes.contains("# 3|issweb-Web |2.4.1             |\n"), antes);
        assertTrue(antes.contains("./instalador instalar-modulo id="), antes);

        // a driver jar beside the module: a deployment with no web context
        File jar = trabalho.resolve("jaybird-2.2.4.jar").toFile();
        Files.write(jar.toPath(), arquivoDoSite("modules.zip"));
        File war = trabalho.resolve("issweb-2.4.1.war").toFile();
        Files.write(war.toPath(), arquivoDoSite("modulos/issweb-2.4.1.war"));
        // JBossCli is AutoCloseable, so the management connection closes even if a deploy fails;
        // the deploys go straight to the server, not through ./instalador.
        try (JBossCli cli = new JBossCli("127.0.0.1", jbossPort())) {
            cli.deploy(jar, "jaybird", false);
            cli.deploy(war, "issweb", false);
        }
        String depois = console("listar-modulos", "jboss-port=" + jbossPort());
        // The installed 2.4.1 is read back from the deployed war, while sipweb, which is not
        // deployed, keeps a blank column.
        assertTrue(depois.contains("# 3|issweb-Web |2.4.1             |2.4.1"), depois);
        assertTrue(depois.contains("# 1|sipweb-Web |3.7.1.500         |\n"), depois);
    }

    @Test
    void listarModulosDoServidorSecundarioOuSemCatalogo() throws Exception {
        // central1.example bypasses the proxy in the child JVM, so that host cannot be reached
        // there and the listing must come from the other server.
        opcoesJava = "-Dhttp.nonProxyHosts=central1.example";
        String secundario = console("listar-modulos", "jboss-port=" + jbossPort());
        assertTrue(secundario.contains("# 3|issweb-Web |2.4.1             |\n"), secundario);
        int portaFechada;
        try (ServerSocket s = new ServerSocket(0)) {
            portaFechada = s.getLocalPort();
        }
        String semCatalogo = console(portaFechada, "listar-modulos", "jboss-port=" + jbossPort());
        // With no catalogue, the header still prints, but the Nome column shrinks to the header
        // word plus a space. With modules it is 11 wide: "sipweb-Web" is 10 characters plus one
        // space.
        assertTrue(semCatalogo.contains("#Id|Nome |Versao Disponivel |Versao Instalada"), semCatalogo);
    }

    @Test
    void instalarModuloBaixaPorFtpEHttpResolveDependenciasEPublica() throws Exception {
        // Ids 2, 3 and 1 install in one run, each reading its own ini; sipweb is named last and
        // reports success only after the others.
        String saida = console("instalar-modulo", "id=2,3,1", "jboss-port=" + jbossPort(),
                "sip-ini=" + ini("sipcon.ini"), "sia-ini=" + ini("sia.ini"), "scpi-ini=" + ini("scpi.ini"));
        assertTrue(saida.contains("sipweb-Web Instalado com Sucesso"), saida);
        // console runs in trabalho, so downloads land there; each file must be non-empty.
        for (String arquivo : new String[] {"scpi-8.2.0.war", "issweb-2.4.1.war", "sipweb-3.7.1.500.ear"}) {
            assertTrue(Files.size(trabalho.resolve(arquivo)) > 0, arquivo);
        }
        ModelNode modelo = modelo();
        assertTrue(modelo.get("deployment", "sipweb-3.7.1.500.ear", "enabled").asBoolean());
        // The system property holds the absolute ini path given on the command line.
        assertEquals(trabalho.resolve("scpi.ini").toString(), modelo.get("system-property", "SCPI_INI_LOCATION", "value").asString());
        assertTrue(modelo.get("subsystem", "security", "security-domain").has("SipwebSecurityDomain"));
        ModelNode datasources = modelo.get("subsystem", "datasources", "data-source");
        // URL parts come from the sample ini in stubs/ini, and the charset parameter differs
        // between the sipweb and issweb datasources.
        assertEquals("jdbc:firebirdsql:srv-banco/3050:D:/dados/sip/SIP.FDB?defaultHoldable=true&encoding=WIN1252",
                datasources.get("SipWebFirebird", "connection-url").asString());
        assertEquals("SipwebSecurityDomain", datasources.get("SipWebFirebird", "security-domain").asString());
        assertEquals("jdbc:firebirdsql:srv-banco/3050:D:/dados/sia/SIA.FDB?lc_ctype=WIN1252",
                datasources.get("IssWebFirebird", "connection-url").asString());
        assertTrue(datasources.get("IssWebFirebird", "enabled").asBoolean());
        // The deployed sipweb answers /sipweb/versao with its own version, which shows the ear was
        // published and started.
        assertEquals("3.7.1.500", web("/sipweb/versao"));
    }

    /** A real tinyproxy, with basic auth, on a free port: the FTP download goes through it. */
    @Test
    void instalarModuloPorFtpAtravesDoProxyInformado() throws Exception {
        // A free port for tinyproxy, found by binding and then releasing it.
        int porta;
        try (ServerSocket s = new ServerSocket(0)) {
            porta = s.getLocalPort();
        }
        Path log = trabalho.resolve("tinyproxy.log");
        // tinyproxy accepts only localhost and requires basic auth with the same user and password
        // passed to the console below; it logs connections to a file that is read afterwards.
        Path conf = Files.writeString(trabalho.resolve("tinyproxy.conf"), String.join("\n", "Port " + porta,
                "Allow 127.0.0.1", "BasicAuth usuario1 segredo1", "LogFile \"" + log + "\"",
                "PidFile \"" + trabalho.resolve("tinyproxy.pid") + "\"", ""));
        // -d keeps tinyproxy in the foreground so destroy stops it; its output goes to a file so
        // an unread pipe cannot stall it.
        Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.toString())
                .redirectErrorStream(true).redirectOutput(trabalho.resolve("tinyproxy.out").toFile()).start();
        try {
            String saida = console("instalar-modulo", "id=2", "jboss-port=" + jbossPort(), "scpi-ini=" + ini("scpi.ini"),
                    "proxy-ip=127.0.0.1", "proxy-port=" + porta, "proxy-usr=usuario1", "proxy-pwd=segredo1");
            assertTrue(saida.contains("scpi-Web Instalado com Sucesso"), saida);
            assertTrue(modelo().get("deployment", "scpi-8.2.0.war", "enabled").asBoolean());
            String conexoes = Files.readString(log);
            assertTrue(conexoes.contains("CONNECT " + standIns.getHost() + ":" + standIns.getFtpPort() + " "), conexoes);
        } finally {
            // This runs on failure too, so no proxy is left holding the port.
            proxy.destroy();
            proxy.waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void instalarDeNovoSubstituiODeployDoMesmoNome() throws Exception {
        String sia = "sia-ini=" + ini("sia.ini");
        // issweb 2.4.1 (id 3) and then 2.5.0 (id 4) go in under the same name, and only the newer
        // war remains deployed.
        console("instalar-modulo", "id=3", "jboss-port=" + jbossPort(), sia);
        console("instalar-modulo", "id=4", "jboss-port=" + jbossPort(), sia);
        assertEquals(Set.of("issweb-2.5.0.war"), modelo().get("deployment").keys());
        assertEquals("2.5.0", web("/issweb/versao"));
    }

    @Test
    void instalarArquivoJaBaixadoComVirtualHost() throws Exception {
        // a file name with no dash, and a JDK folder with a space in its path
        Path ear = trabalho.resolve("meusipweb.ear");
        Files.write(ear, arquivoDoSite("modulos/sipweb-3.7.1.500.ear"));
        // A symlink whose name has a space points at the running JDK, so jdk-dir tests a path with
        // a space without copying a JDK.
        Path jdk = Files.createSymbolicLink(trabalho.resolve("meu jdk"), Path.of(System.getProperty("java.home")));
        // download= uses the local ear instead of fetching, and virtual-host makes the module
        // answer at the root, hence /versao below.
        String saida = console("instalar-modulo", "id=1", "jboss-port=" + jbossPort(), "sip-ini=" + ini("sipcon.ini"),
                "download=" + ear, "virtual-host=sipweb", "jdk-dir=" + jdk);
        assertTrue(saida.contains("Configurando Virtual Host") && saida.contains("Instalado com Sucesso"), saida);
        // No file under the catalogue name exists, so nothing was fetched, and the deployment
        // keeps the local file's name.
        assertFalse(Files.exists(trabalho.resolve("sipweb-3.7.1.500.ear")), "nada baixado");
        assertTrue(modelo().get("deployment", "meusipweb.ear", "enabled").asBoolean());
        assertEquals("3.7.1.500", web("/versao"));
    }

    @Test
    void instalarModuloComIdInvalidoOuInexistente() throws Exception {
        // A non-number and an unknown number give different messages.
        assertTrue(console("instalar-modulo", "id=abc").contains("Módulo Inválido id=abc, informe um número."));
        assertTrue(console("instalar-modulo", "id=99").contains("Módulo não encontrado id=99"));
    }

    @Test
    void atualizarModuloReinstalaSoQuandoHaVersaoNova() throws Exception {
        String porta = "jboss-port=" + jbossPort();
        String sia = "sia-ini=" + ini("sia.ini");
        console("instalar-modulo", "id=3", porta, sia);
        // After issweb 2.4.1 is installed: id 3 is already current, id 4 has a newer version and
        // is installed, and id 1 was never installed. So all three messages must appear.
        String saida = console("atualizar-modulo", "id=3,4,1", porta, sia);
        assertTrue(saida.contains("Não é necessário atualizar o módulo"), saida);
        assertTrue(saida.contains("Atualizando módulo"), saida);
        assertTrue(saida.contains("Módulo não instalado"), saida);
        assertEquals("2.5.0", web("/issweb/versao"));
    }

    @Test
    void instalarJBossEmModoDominioNumDiretorioProprio() throws Exception {
        Path dir = Files.createDirectories(trabalho.resolve("servidor"));
        String saida = console("instalar-jboss", "jboss-dir=" + dir, "mode=domain");
        assertTrue(saida.contains("PRÓXIMOS PASSOS"), saida);
        // The server unpacks to jboss-as-7.1.1.Final under jboss-dir, with a bundled JDK in jdk/;
        // the scripts checked below are rewritten with that absolute path.
        Path jboss = dir.resolve("jboss-as-7.1.1.Final");
        Path bin = jboss.resolve("bin");
        assertTrue(Files.exists(jboss.resolve("jdk/bin/java")));
        assertTrue(Files.exists(bin.resolve("service-standalone.bat")) && Files.exists(bin.resolve("service.bat")));
        assertTrue(Files.readString(bin.resolve("init.d/jboss-as.sh")).contains("domain mode"));
        assertTrue(Files.readString(bin.resolve("init.d/jboss-as-standalone.sh")).contains("JBOSS_HOME=\"" + jboss + "\""));
        assertTrue(Files.readString(bin.resolve("jboss-cli.sh")).contains("JAVA=\"" + jboss + "/jdk/bin/java\""));

        // With help, instalar-jboss prints the next steps only and downloads nothing.
        String ajuda = console("instalar-jboss", "help", "jboss-dir=" + dir);
        assertTrue(ajuda.contains("PRÓXIMOS PASSOS") && !ajuda.contains("Baixando JBoss"), ajuda);
    }

    @Test
    void arquivoDeLogDebugEParametroInvalido() throws Exception {
        Path log = trabalho.resolve("meu.log");
        // arquivo-log= also writes the output to the given file, where errors carry an ERROR
        // prefix.
        assertTrue(console("xyz", "arquivo-log=" + log).contains("Parametro invalido"));
        assertTrue(Files.readString(log, StandardCharsets.UTF_8).contains("ERROR: Parametro invalido"));

        // A download path that does not exist makes the install fail; stack frames from the
        // program's packages show only when debug is added.
        String[] falha = {"instalar-modulo", "id=1", "jboss-port=" + jbossPort(), "download=" + trabalho.resolve("nao-existe.ear")};
        assertFalse(console(falha).contains("\tat br.com.zalleto"));
        // The array is copied with one extra slot so the same arguments run again with debug last.
        String[] comDebug = java.util.Arrays.copyOf(falha, falha.length + 1);
        comDebug[falha.length] = "debug";
        assertTrue(console(comDebug).contains("\tat br.com.zalleto"));
    }

    private String web(String caminho) throws Exception {
        URL url = new URL("http://127.0.0.1:" + standIns.getJBoss().getWebPort() + caminho);
        try (var in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }
}
