package br.com.zalleto.instalador.javafx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalleto.instalador.ComStandIns;
import br.com.zalleto.instalador.business.InstallJBossService;
import br.com.zalleto.instalador.business.InstaladorProgressNullObj;
import br.com.zalleto.instalador.business.instalar_modulo.entity.ModuloWebZalleto;
import br.com.zalleto.instalador.cli.boundary.JBossCli;
import br.com.zalleto.instalador.model.Params;
import br.com.zalleto.instalador.util.file.FileUtil;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The window's jobs: Main opens the real Main.fxml with its MainController, and the tests fire
 * its controls as a user does, against the stand-ins. Needs a display (Xvfb in .ci/run).
 */
class JanelaTest extends ComStandIns {

    /**
     * The window's saved parameters live in the JVM working folder. ComStandIns deletes files
     * there after each test, so every test starts with none saved.
     */
    private static final File PROPRIEDADES = new File("InstaladorJava.properties").getAbsoluteFile();
    private Stage stage;

    @BeforeAll
    static void iniciaJavaFx() {
        // Platform.startup may run only once per JVM, so it is called once for the class.
        Platform.startup(() -> { });
        // Otherwise closing the last window after a test would end the toolkit, and later tests
        // could not open a stage.
        Platform.setImplicitExit(false);
    }

    @AfterEach
    void fechaJanela() throws Exception {
        // The window list is copied on the FX thread first, because closing a stage removes it
        // from getWindows while it is being walked. Leftover dialogs are closed too.
        for (Window janela : fx(() -> List.copyOf(Window.getWindows()))) {
            fx(() -> {
                ((Stage) janela).close();
                return null;
            });
        }
    }

    private void abre() throws Exception {
        // Main.start must run on the FX thread; the stage is kept for the lookups done by no().
        stage = fx(() -> {
            Stage s = new Stage();
            new Main().start(s);
            return s;
        });
    }

    private void abreComJBoss() throws Exception {
        abre();
        escreve("#inputJbossPort", String.valueOf(jbossPort()));
    }

    private static <T> T fx(Callable<T> acao) throws Exception {
        // Runs acao on the FX thread and blocks for its result. Errors thrown there come back
        // wrapped by get, and a stuck FX thread fails the test after 30 seconds.
        FutureTask<T> tarefa = new FutureTask<>(acao);
        Platform.runLater(tarefa);
        return tarefa.get(30, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unchecked")
    private <T extends Node> T no(String id) {
        // Unchecked cast to the type the caller expects; the id is a CSS selector such as
        // "#tableView", and the lookup must run on the FX thread.
        return (T) stage.getScene().lookup(id);
    }

    private void escreve(String id, String texto) throws Exception {
        fx(() -> {
            ((TextInputControl) no(id)).setText(texto);
            return null;
        });
    }

    /** Fires a control without waiting: its handler may open a modal dialog. */
    private void clica(String id) {
        // fx() would block here until a shown dialog was answered, which only the test thread can
        // do, so the click is queued and the call returns at once.
        Platform.runLater(() -> ((javafx.scene.control.ButtonBase) no(id)).fire());
    }

    /** Polls on the FX thread, the only thread that changes the controls. */
    private static void espera(String oQue, BooleanSupplier condicao) throws Exception {
        // Limit of 60 seconds, polled every 100 ms; each poll is itself a call through fx().
        long limite = System.currentTimeMillis() + 60_000;
        while (!fx(condicao::getAsBoolean)) {
            if (System.currentTimeMillis() > limite) {
                throw new AssertionError("esperando: " + oQue);
            }
            Thread.sleep(100);
        }
    }

    /** The full log area, which only the FX thread changes. */
    private void esperaNoLog(String texto) throws Exception {
        // The full log area is read, not the short #memo area that Limpar clears.
        espera(texto, () -> ((TextArea) no("#memoAll")).getText().contains(texto));
    }

    @SuppressWarnings("unchecked")
    private List<ModuloWebZalleto> tabela() throws Exception {
        // The copy is taken on the FX thread, so the test reads a stable list while the window may
        // still change the table.
        return fx(() -> List.copyOf(((TableView<ModuloWebZalleto>) no("#tableView")).getItems()));
    }

    private void lista(String botao, int modulos) throws Exception {
        clica(botao);
        // The listing counts as finished when the table holds exactly the expected number of rows.
        espera("listagem", () -> ((TableView<?>) no("#tableView")).getItems().size() == modulos);
    }

    /** Answers the dialog that shows texto, with the button of that kind. */
    private static void responde(String texto, ButtonBar.ButtonData resposta) throws Exception {
        // First waits for the dialog to show, then presses each button whose ButtonData matches
        // resposta.
        espera("diálogo " + texto, () -> dialogo(texto) != null);
        fx(() -> {
            DialogPane pane = dialogo(texto);
            for (ButtonType tipo : pane.getButtonTypes()) {
                if (tipo.getButtonData() == resposta) {
                    ((Button) pane.lookupButton(tipo)).fire();
                }
            }
            return null;
        });
    }

    private static DialogPane dialogo(String texto) {
        for (Window janela : Window.getWindows()) {
            // A dialog is recognised by having a DialogPane as its scene root; the first whose
            // content text contains texto is returned, otherwise null.
            if (janela.getScene() != null && janela.getScene().getRoot() instanceof DialogPane) {
                DialogPane pane = (DialogPane) janela.getScene().getRoot();
                if (pane.getContentText() != null && pane.getContentText().contains(texto)) {
                    return pane;
                }
            }
        }
        return null;
    }

    /**
     * Deploys a site file under a chosen deployment name straight through the management API, so a
     * test can start with a module already installed.
     */
    private void implanta(String caminhoNoSite, String nome) throws Exception {
        File arquivo = trabalho.resolve(nome).toFile();
        Files.write(arquivo.toPath(), arquivoDoSite(caminhoNoSite));
        try (JBossCli cli = new JBossCli("127.0.0.1", jbossPort())) {
            cli.deploy(arquivo, nome, false);
        }
    }

    /** A JBoss installation from the site's jboss.zip, in the working folder. */
    private Path instalacao() throws Exception {
        Path zip = trabalho.resolve("jboss-original.zip");
        Files.write(zip, arquivoDoSite("jboss.zip"));
        // The zip unpacks under trabalho, so tests pass trabalho as the JBoss directory and find
        // the installation at getDirName.
        FileUtil.UnzipArchive(zip.toFile(), trabalho.toFile(), new InstaladorProgressNullObj());
        return trabalho.resolve(InstallJBossService.getDirName());
    }

    @Test
    void aberturaMostraTituloVersaoPadroesEAvisoDeAtualizacao() throws Exception {
        // The site offers 1.6.0, above the window's 1.5.7 shown in the title label, so an update
        // notice is expected and closed with OK.
        standIns.setVersao("1.6.0");
        abre();
        assertTrue(fx(() -> stage.getTitle().startsWith("Instala") && !stage.getIcons().isEmpty() && stage.isShowing()));
        assertEquals("Instalador Java 1.5.7", fx(() -> ((Label) no("#labelAppTitle")).getText()));
        assertEquals(Params.getDefaultSiaIni(), fx(() -> ((TextInputControl) no("#inputIniSia")).getText()));
        assertEquals(Params.getDefaultJBossDir(), fx(() -> ((TextInputControl) no("#inputJBossInstallDirecory")).getText()));
        assertEquals(Params.JBossMode.STANDALONE, fx(() -> ((ComboBox<?>) no("#selectJbossMode")).getValue()));
        responde("Nova Versão do Instalador Disponível", ButtonBar.ButtonData.OK_DONE);
    }

    @Test
    void listarModulosEListarBetaComVersaoInstalada() throws Exception {
        implanta("modulos/issweb-2.4.1.war", "issweb-2.4.1.war");
        abreComJBoss();
        // primary.example bypasses the proxy, so the window cannot reach it and must list from the
        // other server. The property is JVM-wide, hence it is cleared in finally.
        System.setProperty("http.nonProxyHosts", "primary.example"); // o servidor primário fora do ar
        try {
            lista("#btnListarModulos", 3);
        } finally {
            System.clearProperty("http.nonProxyHosts");
        }
        // Rows come in site order: issweb is third and shows the deployed 2.4.1, while the first
        // row has no installed version.
        ModuloWebZalleto issweb = tabela().get(2);
        assertEquals("2.4.1", issweb.getVersaoDisponivel());
        assertEquals("2.4.1", issweb.getVersaoInstalada());
        assertEquals(null, tabela().get(0).getVersaoInstalada());
        // The beta listing holds only issweb 2.5.0, still showing the installed 2.4.1, and leaves
        // install enabled.
        lista("#btnListarModulosBeta", 1);
        assertEquals("2.5.0", tabela().get(0).getVersaoDisponivel());
        assertEquals("2.4.1", tabela().get(0).getVersaoInstalada());
        assertFalse(fx(() -> no("#btnInstalarModulo").isDisabled()));
    }

    @Test
    void instalarModuloSelecionadoOuAvisarSemSelecao() throws Exception {
        abreComJBoss();
        escreve("#inputIniSia", ini("sia.ini"));
        lista("#btnListarModulos", 3);
        clica("#btnInstalarModulo");
        // With no row selected, install only logs a request to pick a module.
        esperaNoLog("Selecione um Módulo");

        fx(() -> {
            ((TableView<?>) no("#tableView")).getSelectionModel().select(2);
            return null;
        });
        clica("#btnInstalarModulo");
        esperaNoLog("issweb-Web Instalado com Sucesso");
        // The row's installed version is refreshed after the install; it is read on the FX thread.
        espera("versão na linha", () -> "2.4.1".equals(((ModuloWebZalleto) ((TableView<?>) no("#tableView")).getItems().get(2)).getVersaoInstalada()));
        assertTrue(modelo().get("deployment", "issweb-2.4.1.war", "enabled").asBoolean());
        assertTrue(modelo().get("subsystem", "datasources", "data-source").has("IssWebFirebird"));
    }

    @Test
    void sipwebAcimaDoLimiteAtualizaJBossEntaoInstalaRemovendoAnterior() throws Exception {
        Path jboss = instalacao();
        implanta("modulos/sipweb-3.7.1.500.ear", "sipweb-3.7.1.200.ear");
        abreComJBoss();
        escreve("#inputJBossInstallDirecory", trabalho.toString());
        escreve("#inputIniSip", ini("sipcon.ini"));
        fx(() -> {
            ((CheckBox) no("#ckRemoverVersaoAnterior")).setSelected(true);
            return null;
        });
        lista("#btnListarModulos", 3);
        fx(() -> {
            ((TableView<?>) no("#tableView")).getSelectionModel().select(0);
            return null;
        });
        clica("#btnInstalarModulo");
        // At this sipweb version the window asks to update and restart JBoss first; YES leads to
        // the modules and MAX_COUNT being added before the install.
        responde("necessário atualizar e reiniciar o Jboss", ButtonBar.ButtonData.YES);
        esperaNoLog("sipweb-Web Instalado com Sucesso");

        assertTrue(Files.exists(jboss.resolve("modules/org/firebirdsql/main/module.xml")));
        assertTrue(modelo().get("system-property").has("org.apache.tomcat.util.http.Parameters.MAX_COUNT"));
        assertEquals(List.of("sipweb-3.7.1.500.ear"), List.copyOf(modelo().get("deployment").keys()));
        assertTrue(modelo().get("deployment", "sipweb-3.7.1.500.ear", "enabled").asBoolean());
    }

    @Test
    void instalarArquivoJaBaixado() throws Exception {
        Path war = trabalho.resolve("issweb-local.war");
        Files.write(war, arquivoDoSite("modulos/issweb-2.4.1.war"));
        abreComJBoss();
        escreve("#inputIniSia", ini("sia.ini"));
        lista("#btnListarModulos", 3);
        // Ticking the no-download box shows the local file field, which is written only once it is
        // visible.
        clica("#ckSemDownload");
        espera("campo do arquivo", () -> no("#inputArquivoBaixado").isVisible());
        escreve("#inputArquivoBaixado", war.toString());
        fx(() -> {
            ((TableView<?>) no("#tableView")).getSelectionModel().select(2);
            return null;
        });
        clica("#btnInstalarModulo");
        esperaNoLog("issweb-Web Instalado com Sucesso");
        assertTrue(modelo().get("deployment", "issweb-local.war", "enabled").asBoolean());
        // Downloads go to the JVM working folder, and no catalogue-named war there shows the local
        // file was used.
        assertFalse(new File("issweb-2.4.1.war").exists(), "nada baixado");
    }

    @Test
    void removerDownloadsApagaOArquivoBaixadoPorFtp() throws Exception {
        abreComJBoss();
        escreve("#inputIniScpi", ini("scpi.ini"));
        lista("#btnListarModulos", 3);
        fx(() -> {
            ((TableView<?>) no("#tableView")).getSelectionModel().select(1);
            return null;
        });
        clica("#btnInstalarModulo");
        esperaNoLog("scpi-Web Instalado com Sucesso");
        // The FTP download of scpi lands in the JVM working folder; remove-downloads must delete
        // it.
        File baixado = new File("scpi-8.2.0.war");
        assertTrue(baixado.exists());
        clica("#btnRemoverDownloads");
        espera("arquivo removido", () -> !baixado.exists());
    }

    @Test
    void instalarJBossNoDiretorioEModoEscolhidos() throws Exception {
        abreComJBoss();
        Path dir = Files.createDirectories(trabalho.resolve("servidor"));
        escreve("#inputJBossInstallDirecory", dir.toString());
        // A one-element array lets the listener lambda record the highest progress. The listener
        // is attached on the FX thread before the install starts.
        double[] maior = {0};
        fx(() -> {
            ((ComboBox<Params.JBossMode>) no("#selectJbossMode")).setValue(Params.JBossMode.DOMAIN);
            ((ProgressBar) no("#pgbr")).progressProperty().addListener((o, antes, agora) -> maior[0] = Math.max(maior[0], agora.doubleValue()));
            return null;
        });
        clica("#btnInstalarJBoss");
        esperaNoLog("Instalacao Concluida");
        Path bin = dir.resolve(InstallJBossService.getDirName()).resolve("bin");
        assertTrue(Files.readString(bin.resolve("init.d/jboss-as.sh")).contains("domain mode"));
        assertTrue(Files.exists(dir.resolve(InstallJBossService.getDirName()).resolve("jdk/bin/java")));
        // Progress above zero at some point shows the bar moved during the install.
        assertTrue(maior[0] > 0, "progresso mostrado");
    }

    @Test
    void testarJBossConectaAjustaXssReiniciaEFalhaComServidorFora() throws Exception {
        Path jboss = instalacao();
        abreComJBoss();
        escreve("#inputJBossInstallDirecory", trabalho.toString());
        clica("#btnTestarJBoss");
        // The connection test asks to restart JBoss; answering YES leads to -Xss being written to
        // standalone.conf and a restart.
        responde("será necessário reiniciá-lo", ButtonBar.ButtonData.YES);
        esperaNoLog("JBoss reiniciado");
        // The buttons are enabled again only when the job ends, so the test waits before clicking
        // again.
        espera("botões de volta", () -> !no("#btnLimpar").isDisabled());
        assertTrue(Files.readString(jboss.resolve("bin/standalone.conf")).contains("-Xss"));
        esperaNoLog("Conexão Realizada com Sucesso.");

        standIns.getJBoss().stop();
        clica("#btnTestarJBoss");
        esperaNoLog("Não foi possível conectar.");
    }

    @Test
    void limparEsvaziaTabelaELog() throws Exception {
        abreComJBoss();
        lista("#btnListarModulos", 3);
        esperaNoLog("modulos disponiveis");
        clica("#btnLimpar");
        // Limpar empties the table and the short log, and install is disabled with no rows.
        espera("tabela e log vazios", () -> ((TableView<?>) no("#tableView")).getItems().isEmpty()
                && ((TextArea) no("#memo")).getText().isEmpty());
        assertTrue(fx(() -> no("#btnInstalarModulo").isDisabled()));
    }

    @Test
    void salvarParametrosCriptografaProxyENovaJanelaRelê() throws Exception {
        abre();
        escreve("#inputIpJboss", "10.0.0.7");
        escreve("#inputJbossPort", "9990");
        escreve("#inputProxyUser", "usuario.proxy");
        escreve("#inputProxyPwd", "senha-secreta");
        String sia = trabalho.resolve("sia.ini").toString();
        escreve("#inputIniSia", sia);
        String jbossDir = trabalho.resolve("servidor").toString();
        escreve("#inputJBossInstallDirecory", jbossDir);
        clica("#btnSalvarParametros");
        esperaNoLog("Parâmetros Salvos Com Sucesso");
        // The file is read as plain properties: Jboss.Ip is stored as typed, and Proxy.Pwd does
        // not hold the plain password.
        Properties salvas = new Properties();
        try (FileReader in = new FileReader(PROPRIEDADES)) {
            salvas.load(in);
        }
        assertEquals("10.0.0.7", salvas.getProperty("Jboss.Ip"));
        assertFalse(salvas.getProperty("Proxy.Pwd").contains("senha"));
        fx(() -> {
            stage.close();
            return null;
        });

        // A second Main on a new stage loads the saved file, so each field returns, including the
        // password in clear.
        abre();
        assertEquals("9990", fx(() -> ((TextInputControl) no("#inputJbossPort")).getText()));
        assertEquals("usuario.proxy", fx(() -> ((TextInputControl) no("#inputProxyUser")).getText()));
        assertEquals("senha-secreta", fx(() -> ((TextInputControl) no("#inputProxyPwd")).getText()));
        assertEquals(sia, fx(() -> ((TextInputControl) no("#inputIniSia")).getText()));
        assertEquals(jbossDir, fx(() -> ((TextInputControl) no("#inputJBossInstallDirecory")).getText()));
    }
}
