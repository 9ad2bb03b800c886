package br.com.zalleto.instalador.javafx;

import br.com.zalleto.instalador.business.DeployService;
import br.com.zalleto.instalador.business.InstaladorProgress;
import br.com.zalleto.instalador.business.InstaladorProgressNullObj;
import br.com.zalleto.instalador.business.InstallJBossService;
import br.com.zalleto.instalador.business.ModuloService;
import br.com.zalleto.instalador.model.Modulo;
import br.com.zalleto.instalador.model.Params;
import br.com.zalleto.instalador.model.RepositorioDeModulos;
import br.com.zalleto.util.VersionControl;
import br.com.zalleto.util.criptografy.LoginCriptografy;
import br.com.zalleto.util.criptografy.LoginCriptografyFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.animation.FadeTransition;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.util.Duration;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class MainController implements Initializable {

    private static final String PROPERTIES_FILENAME = "InstaladorJava.properties";

    private static Logger logger = Logger.getLogger(MainController.class);

    @FXML
    private TableView<Modulo> tableView;

    @FXML
    private TableColumn<Modulo, String> columnNome;

    @FXML
    private TableColumn<Modulo, String> columnVersaoDisponivel;

    @FXML
    private TableColumn<Modulo, String> columnVersaoInstalada;

    @FXML
    private TextArea memo;

    @FXML
    private TextArea memoAll;

    @FXML
    private Button btnInstalarJBoss;

    @FXML
    private Button btnListarModulos;

    @FXML
    private Button btnInstalarModulo;

    @FXML
    private Button btnLimpar;

    @FXML
    private Button btnTestarJBoss;

    @FXML
    private TabPane tabPane;

    @FXML
    private TextField inputIpJboss;

    @FXML
    private TextField inputJbossPort;

    @FXML
    private TextField inputJbossUsr;

    @FXML
    private PasswordField inputJbossPwd;

    @FXML
    private TextField inputJBossInstallDirecory;

    @FXML
    private TextField inputIniScpi;

    @FXML
    private TextField inputIniSia;

    @FXML
    private TextField inputIniSip;

    @FXML
    private CheckBox checkProxyUse;

    @FXML
    private TextField inputProxyIp;

    @FXML
    private TextField inputProxyPort;

    @FXML
    private TextField inputProxyUser;

    @FXML
    private TextField inputProxyPwd;

    @FXML
    private ProgressBar pgbr;

    @FXML
    private ProgressIndicator pgin;

    @FXML
    private CheckBox ckSemDownload;

    @FXML
    private TextField inputVirtualHost;

    @FXML
    private TextField inputArquivoBaixado;

    @FXML
    private ComboBox<Params.JBossMode> selectJbossMode;

    @FXML
    private Label labelAppTitle;

    private ObservableList<Modulo> modulos;

    @Override
    @SuppressWarnings("unchecked")
    public void initialize(URL url, ResourceBundle rb) {
        labelAppTitle.setText("Instalador Java " + getVersao());

        pgin.setVisible(false);
        // Log output is routed to both text areas: memo and memoAll.
        InstaladorLogAppenderFx.setTextAreaLowLevel(memo);
        InstaladorLogAppenderFx.setTextAreaHighLevel(memoAll);
        columnNome.setCellValueFactory(new PropertyValueFactory("nome"));
        columnVersaoDisponivel.setCellValueFactory(new PropertyValueFactory("versaoDisponivel"));
        columnVersaoInstalada.setCellValueFactory(new PropertyValueFactory("versaoInstalada"));
        tabPane.getSelectionModel().select(0);
        initSelectJbossMode();
        // Called with null to sync the downloaded-file field with the checkbox at startup. The
        // event argument is not read.
        onCkSemDownloadClick(null);

        // Runs after the controls are set up, so saved values overwrite the FXML defaults.
        loadProperties();
        // Runs on a background thread so startup does not wait on the repository.
        checkInstaladorNewVersion();
    }

    private void checkInstaladorNewVersion() {

        Task<Void> task = new Task<Void>() {

            @Override
            protected Void call() throws Exception {

                RepositorioDeModulos repo = new RepositorioDeModulos();
                String versaoDisponivel = repo.getInstaladorVersion();
                String versaoInstalada = MainController.getVersao();
                // Failing the task when already up to date keeps the alert from showing
                if (!VersionControl.isVersaoDisponivelSuperior(versaoDisponivel, versaoInstalada)) {
                    throw new Exception("Instalador Atualizado");
                }
                return null;
            }

            @Override
            protected void succeeded() {
                // Task callbacks run on the JavaFX Application Thread, so showing the Alert here
                // is allowed.
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("Atualizar Instalador");
                alert.setHeaderText(null);
                alert.setContentText("Nova Versão do Instalador Disponível.\n"
                        + "Acesse www.softwarehouse.example/instalador para baixar a atualização.");
                alert.showAndWait();
                super.succeeded();
            }

            @Override
            protected void failed() {
                super.failed();
            }
        };
        new Thread(task).start();
    }

    private void initSelectJbossMode() {
        // STANDALONE is preselected so getParams never sees an empty mode unless the user clears
        // it.
        selectJbossMode.getItems().addAll(Params.JBossMode.values());
        selectJbossMode.setValue(Params.JBossMode.STANDALONE);
    }

    private void fadeInOn(Node node) {
        // Fades over 2 s from opacity 0.5 up to 1.0.
        final FadeTransition ft = new FadeTransition(
                Duration.millis(2000),
                node);
        ft.setFromValue(0.5);
        ft.setToValue(1.0);
        // autoReverse only matters with cycleCount above 1. With the default single cycle the node
        // stays at the end opacity.
        ft.setAutoReverse(true);
        ft.play();
    }

    private void fadeOutOn(Node node) {
        // Fades over 2 s from opacity 1.0 down to 0.5, marking the control as busy.
        final FadeTransition ft = new FadeTransition(
                Duration.millis(2000),
                node);
        ft.setFromValue(1.0);
        ft.setToValue(0.5);
        ft.setAutoReverse(true);
        ft.play();
    }

    @FXML
    public void onVerificar(ActionEvent event) {

        // Switches to the first tab so the module table is visible.
        if (tabPane.getSelectionModel().getSelectedIndex() != 0) {
            tabPane.getSelectionModel().select(0);
        }
        final ProgressIndicator pin = pgin;
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // The old list may still be shown by the table, so it is emptied before being
                // replaced.
                if (modulos != null) {
                    modulos.clear();
                }
                modulos = FXCollections.observableArrayList();
                new RepositorioDeModulos().load(modulos, true);
                DeployService deployService = new DeployService();
                try {
                    deployService.verificarVersoes(getParams(), modulos);
                    // The table gets the new list only when verificarVersoes passes. A failure is
                    // logged and swallowed, so the task still ends in succeeded().
                    tableView.setItems(modulos);
                } catch (Exception e) {
                    logger.error(e.getMessage());
                }
                return null;
            }

            @Override
            protected void running() {
                super.running();
                // -1 puts the indicator in indeterminate mode.
                pin.setProgress(-1f);
                pin.setVisible(true);
                fadeOutOn(btnListarModulos);
                btnInstalarModulo.setDisable(true);
                tabPane.getSelectionModel().select(0);
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                fadeInOn(btnListarModulos);
                // The install button is re-enabled only when at least one module was loaded.
                if (modulos.size() > 0) {
                    fadeInOn(btnInstalarModulo);
                    btnInstalarModulo.setDisable(false);
                }
                pin.setVisible(false);
            }

            @Override
            protected void failed() {
                super.failed();
                pin.setVisible(false);
            }
        };
        new Thread(task).start();
    }

    public TableView<Modulo> getTableView() {
        return tableView;
    }

    @FXML
    public void onTestJbossConnection(ActionEvent event) {
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                Params params = getParams();
                // The null progress object discards progress updates, since the test has no bar to
                // drive.
                InstallJBossService installjb = new InstallJBossService(params,
                        new InstaladorProgressNullObj());
                installjb.testJBossInstallation();
                return null;
            }

            @Override
            protected void running() {
                super.running();
                btnTestarJBoss.setDisable(true);
                fadeOutOn(btnTestarJBoss);
                logger.info("Conectando ao JBoss...");
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                fadeInOn(btnTestarJBoss);
                btnTestarJBoss.setDisable(false);
                logger.info("Conexão Realizada com Sucesso");
            }
        };
        new Thread(task).start();

    }

    @FXML
    public void onLimpar(ActionEvent event) {
        // Clears the shared list, which empties the table when it is showing it. memoAll is kept.
        if (modulos != null) {
            modulos.clear();
        }
        memo.clear();
        btnInstalarModulo.setDisable(true);
        fadeOutOn(btnInstalarModulo);

    }

    @FXML
    public void onInstalarJboss(ActionEvent event) throws Exception {
        final InstaladorProgress progress = new InstaladorProgressBarFxImpl(pgbr);
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // The field text is null when the checkbox is unchecked, see onCkSemDownloadClick.
                new InstallJBossService(getParams(inputArquivoBaixado.getText()),
                        progress).install();
                return null;
            }

            @Override
            protected void running() {
                super.running();
                btnInstalarJBoss.setDisable(true);
                fadeOutOn(btnInstalarJBoss);
                pgin.setVisible(true);
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                fadeInOn(btnInstalarJBoss);
                btnInstalarJBoss.setDisable(false);
                pgin.setVisible(false);
                // Resets the bar for the next run. On failure or cancel it keeps its last value.
                pgbr.setProgress(0d);
            }

            @Override
            protected void failed() {
                super.failed();
                pgin.setVisible(false);
                fadeInOn(btnInstalarJBoss);
                btnInstalarJBoss.setDisable(false);
            }

            @Override
            protected void cancelled() {
                super.cancelled();
                pgin.setVisible(false);
                fadeInOn(btnInstalarJBoss);
                btnInstalarJBoss.setDisable(false);
            }
        };
        new Thread(task).start();
    }

    public Params getParams() {
        // No download path is passed. Used for version checks and connection tests, which take no
        // local file.
        return getParams(null);
    }

    public Params getParams(String downloadFilePath) {
        // Blank port fields become 0. Any other non-numeric text throws NumberFormatException out
        // of getParams, which fails the task that called it. The proxy port is compared with ""
        // only, so whitespace is parsed.
        return new Params(inputIpJboss.getText(),
                StringUtils.isEmpty(inputJbossPort.getText()) ? 0 : Integer.parseInt(inputJbossPort.getText()),
                inputJbossUsr.getText(),
                inputJbossPwd.getText(),
                inputJBossInstallDirecory.getText(),
                inputIniScpi.getText(),
                inputIniSia.getText(),
                inputIniSip.getText(),
                checkProxyUse.isSelected(),
                inputProxyIp.getText(),
                inputProxyPort.getText().equals("") ? 0 : Integer.parseInt(inputProxyPort.getText()),
                inputProxyUser.getText(),
                inputProxyPwd.getText(),
                null,
                downloadFilePath,
                null,
                selectJbossMode.getValue(),
                false
        );
    }

    @FXML
    public void onCkSemDownloadClick(ActionEvent event) {
        inputArquivoBaixado.setVisible(ckSemDownload.isSelected());
        // A hidden field is cleared to null, so the install tasks pass a null download path
        // instead of a stale one.
        if (!ckSemDownload.isSelected()) {
            inputArquivoBaixado.setText(null);
        }

    }

    @FXML
    public void onInstalarModulos(ActionEvent event) {
        // The selection is read on the FX thread before the task starts. With nothing selected,
        // only a log line is written.
        final Modulo modulo = tableView.getSelectionModel().getSelectedItem();
        final InstaladorProgress progress = new InstaladorProgressBarFxImpl(pgbr);
        final TableView<Modulo> tv = tableView;
        if (modulo != null) {
            Task<Void> task = new Task<Void>() {
                @Override
                protected Void call() throws Exception {
                    ModuloService files = new ModuloService();
                    files.instalar(modulo, getParams(inputArquivoBaixado.getText()), progress);
                    return null;
                }

                @Override
                protected void succeeded() {
                    super.succeeded();
                    disableCtrls(false);
                    pgbr.setProgress(0d);
                    // After a successful install the available version is taken as the installed
                    // one.
                    modulo.setVersaoInstalada(modulo.getVersaoDisponivel());
                    updateVersaoInstalada();
                }

                private void updateVersaoInstalada() {
                    // Removing and re-adding the column rebuilds its cells, so they read
                    // versaoInstalada again after it was changed above. The column always ends up
                    // last in the table.
                    tv.getColumns().remove(columnVersaoInstalada);
                    tv.getColumns().add(columnVersaoInstalada);
                }

                @Override
                protected void running() {
                    super.running();
                    disableCtrls(true);
                }

                @Override
                protected void failed() {
                    super.failed();
                    disableCtrls(false);
                }

                @Override
                protected void cancelled() {
                    super.cancelled();
                    disableCtrls(false);
                }

                // Locks the install and clear buttons while a module install runs. Every end state
                // (succeeded, failed, cancelled) unlocks them.
                private void disableCtrls(Boolean value) {
                    pgin.setVisible(value);
                    btnInstalarJBoss.setDisable(value);
                    btnInstalarModulo.setDisable(value);
                    btnLimpar.setDisable(value);
                }

            };
            new Thread(task).start();
        } else {
            logger.info("Selecione um Módulo");
        }

    }

    public ObservableList<Modulo> getModulos() {
        return modulos;
    }

    public void setModulos(ObservableList<Modulo> modulos) {
        this.modulos = modulos;
    }

    @FXML
    public void onSalvarLogInstalador(ActionEvent event) {

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Informe o Nome do Arquivo de Log");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Arquivo Log", "*.log"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Arquivo Texto", "*.txt"));
        // The event target is cast to Button, so these handlers only work when fired from a
        // button.
        File file = fileChooser.showSaveDialog(((Button) event.getTarget()).getScene().getWindow());
        if (file != null) {
            try {
                InstaladorLogAppenderFx.saveToFile(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @FXML
    public void onSalvarLogJboss() {
        logger.warn("Função Indisponível");
    }

    @FXML
    public void onSalvarParams(ActionEvent event) {
        saveProperties();
        logger.info("Parâmetros Salvos Com Sucesso");
    }

    /**
     * Keys must match saveProperties. A missing key gives null text, and Proxy.Use then reads as
     * false.
     */
    private void loadProperties() {
        Properties prop = new Properties();
        try {
            // A relative name resolves against the working directory.
            File file = new File(PROPERTIES_FILENAME);
            if (file.exists()) {
                prop.load(new FileInputStream(file));
                inputIpJboss.setText(prop.getProperty("Jboss.Ip"));
                inputJbossPort.setText(prop.getProperty("Jboss.port"));
                inputIniScpi.setText(prop.getProperty("Scpi.Ini"));
                inputIniSip.setText(prop.getProperty("Sip.Ini"));
                checkProxyUse.selectedProperty().set(Boolean.parseBoolean(prop.getProperty("Proxy.Use")));
                inputProxyIp.setText(prop.getProperty("Proxy.Ip"));
                inputProxyPort.setText(prop.getProperty("Proxy.Port"));
                LoginCriptografy cripto = LoginCriptografyFactory.getNewLoginCriptografySipweb();
                // The proxy credentials are stored encrypted and decrypted here with the same
                // cripto factory used when saving.
                inputProxyUser.setText(cripto.getCleanText(prop.getProperty("Proxy.User")));
                inputProxyPwd.setText(cripto.getCleanText(prop.getProperty("Proxy.Pwd")));
            } else {
                inputJBossInstallDirecory.setText(Params.getDefaultJBossDir());
                inputIniScpi.setText(Params.getDefaultScpiIni());
                inputIniSia.setText(Params.getDefaultSiaIni());
                inputIniSip.setText(Params.getDefaultSipIni());
            }
        } catch (IOException e) {
            logger.error(e);
        }
    }

    private void saveProperties() {
        Properties prop = new Properties();
        try {
            prop.setProperty("Jboss.Ip", inputIpJboss.getText());
            prop.setProperty("Jboss.port", inputJbossPort.getText());
            prop.setProperty("Scpi.Ini", inputIniScpi.getText());
            prop.setProperty("Sip.Ini", inputIniSip.getText());
            prop.setProperty("Proxy.Use", Boolean.toString(checkProxyUse.isSelected()));
            prop.setProperty("Proxy.Ip", inputProxyIp.getText());
            prop.setProperty("Proxy.Port", inputProxyPort.getText());
            LoginCriptografy cripto = LoginCriptografyFactory.getNewLoginCriptografySipweb();
            // Stored encrypted. loadProperties reverses this with getCleanText.
            prop.setProperty("Proxy.User", cripto.getCriptoText(inputProxyUser.getText()));
            prop.setProperty("Proxy.Pwd", cripto.getCriptoText(inputProxyPwd.getText()));
            // Overwrites the whole file. Only the keys set above are kept.
            prop.store(new FileWriter(PROPERTIES_FILENAME), null);
        } catch (IOException e) {
            logger.error(e);
        }
    }

    @FXML
    public void onClose() {
        // Deletes, from the working directory, files named after the last segment of each download
        // URL. For example "a/b/app.war" gives "app.war".
        if (modulos != null) {
            for (Modulo modulo : modulos) {
                File file = new File(FilenameUtils.getName(modulo.getUrlDownload()));
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    @FXML
    public void onLocalizarScpiIni(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Selecione o Arquivo Scpi.ini");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Arquivo ini", "*.ini"));
        File file = fileChooser.showOpenDialog(((Button) event.getTarget()).getScene().getWindow());
        if (file != null) {
            inputIniScpi.setText(file.getAbsolutePath());
        }
    }

    @FXML
    public void onLocalizarSiaIni(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Selecione o Arquivo sia.ini");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Arquivo ini", "*.ini"));
        File file = fileChooser.showOpenDialog(((Button) event.getTarget()).getScene().getWindow());
        if (file != null) {
            inputIniSia.setText(file.getAbsolutePath());
        }
    }

    @FXML
    public void onLocalizarSipIni(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Selecione o Arquivo sip.ini");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Arquivo ini", "*.ini"));
        File file = fileChooser.showOpenDialog(((Button) event.getTarget()).getScene().getWindow());
        if (file != null) {
            inputIniSip.setText(file.getAbsolutePath());
        }
    }

    @FXML
    public void onLocalizarJBossInstalationDirectory(ActionEvent event) {
        DirectoryChooser dirChooser = new DirectoryChooser();
        dirChooser.setTitle("Selecione o Diretório de Instalação do JBoss");
        File file = dirChooser.showDialog(((Button) event.getTarget()).getScene().getWindow());
        // Only an existing directory is accepted. Otherwise the field keeps its value.
        if (file != null && file.isDirectory()) {
            inputJBossInstallDirecory.setText(file.getAbsolutePath());
        }
    }

    /**
     * Shown in the title and compared with the repository's installer version to decide on the
     * update alert.
     */
    public static String getVersao() {
        return "1.5.5";
    }
}
