/*
 * Main window controller of a JavaFX installer: it lists the modules available from a repository,
 * compares them with the versions installed on a JBoss server, installs JBoss or a selected
 * module, and saves the connection and proxy settings to a properties file. Each long operation
 * runs as a JavaFX Task on a new thread, with its call() running in the background and its
 * running/succeeded/failed/cancelled callbacks running on the FX thread, where buttons, the
 * progress indicator and dialogs are updated. Every service call gets a Params built from the form
 * fields at that moment through getParams. The modulos list is shared by the listing tasks, the
 * table, onLimpar and onClose.
 */
package br.com.zalleto.instalador.javafx;

import br.com.zalleto.instalador.business.InstallJBossService;
import br.com.zalleto.instalador.business.instalar_modulo.boundary.InstalarModuloWebZalleto;
import br.com.zalleto.instalador.business.instalar_modulo.boundary.RepositorioDeModulosWebZalleto;
import br.com.zalleto.instalador.business.instalar_modulo.boundary.VerificaVersaoInstaladaModuloWebZalleto;
import br.com.zalleto.instalador.business.instalar_modulo.entity.ModuloWebZalleto;
import br.com.zalleto.instalador.model.Params.JBossMode;
import br.com.zalleto.instalador.model.Params;
import br.com.zalleto.instalador.business.InstaladorProgress;
import br.com.zalleto.instalador.business.InstaladorProgressNullObj;
import br.com.zalleto.instalador.model.RepositorioDeModulos;
import br.com.zalleto.util.VersionControl;
import br.com.zalleto.util.criptografy.LoginCriptografy;
import br.com.zalleto.util.criptografy.LoginCriptografyFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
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

	/**
	 * Relative name, so the file is read and written in the process working directory.
	 */
	private static final String PROPERTIES_FILENAME = "InstaladorJava.properties";

	private static Logger logger = Logger.getLogger(MainController.class);

	@FXML
	private TableView<ModuloWebZalleto>				tableView;

	@FXML
	private TableColumn<ModuloWebZalleto, String>			columnNome;

	@FXML
	private TableColumn<ModuloWebZalleto, String>			columnVersaoDisponivel;

	@FXML
	private TableColumn<ModuloWebZalleto, String>			columnVersaoInstalada;

	@FXML
	private TextArea									memo;

	@FXML
	private TextArea									memoAll;

	@FXML
	private Button										btnInstalarJBoss;

	@FXML
	private Button										btnListarModulos;

	@FXML
	private Button										btnListarModulosBeta;

	@FXML
	private Button										btnInstalarModulo;

	@FXML
	private Button										btnLimpar;
	
	@FXML
	private Button										btnTestarJBoss;

	@FXML
	private TabPane									tabPane;

	@FXML
	private TextField									inputIpJboss;

	@FXML
	private TextField									inputJbossPort;

	@FXML
	private TextField									inputJbossUsr;

	@FXML
	private PasswordField								inputJbossPwd;

	@FXML
	private TextField									inputJBossInstallDirecory;

	@FXML
	private TextField									inputIniScpi;

	@FXML
	private TextField                             	inputIniSia;

	@FXML
	private TextField									inputIniSip;

	@FXML
	private CheckBox									checkProxyUse;

	@FXML
	private TextField									inputProxyIp;

	@FXML
	private TextField									inputProxyPort;

	@FXML
	private TextField									inputProxyUser;

	@FXML
	private TextField									inputProxyPwd;

	@FXML
	private ProgressBar								pgbr;

	@FXML
	private ProgressIndicator							pgin;

	@FXML
	private CheckBox									ckSemDownload;

	@FXML
	private TextField									inputVirtualHost;

	@FXML
	private TextField									inputArquivoBaixado;

	@FXML
	private ComboBox<JBossMode>						selectJbossMode;
	
	@FXML
	private Label										labelAppTitle;
	
	@FXML
	private CheckBox 								ckRemoverVersaoAnterior;

	/**
	 * Null until the first listing. Each listing task replaces it from a background thread, and
	 * the table is pointed at the new list afterwards.
	 */
	private ObservableList<ModuloWebZalleto>				modulos;
	
	private HashMap<String,Integer> mapVersionControl = new HashMap<>();

	public void initialize(URL url, ResourceBundle rb) {
		
		labelAppTitle.setText("Instalador Java " + getVersao());
		
		pgin.setVisible(false);
		InstaladorLogAppenderFx.setTextAreaLowLevel(memo);
		InstaladorLogAppenderFx.setTextAreaHighLevel(memoAll);
		columnNome.setCellValueFactory(new PropertyValueFactory<>("nome"));
		columnVersaoDisponivel.setCellValueFactory(new PropertyValueFactory<>("versaoDisponivel"));
		columnVersaoDisponivel.setStyle("-fx-alignment: CENTER;");
		columnVersaoInstalada.setCellValueFactory(new PropertyValueFactory<>("versaoInstalada"));
		columnVersaoInstalada.setStyle("-fx-alignment: CENTER;");
		tabPane.getSelectionModel().select(0);
		initSelectJbossMode();
		// Called with a null event just to make the downloaded-file field's visibility match the
		// checkbox's starting state.
		onCkSemDownloadClick(null);
		
		// loadProperties must run before checkConfigurationJboss, because that method builds its
		// Params from the form fields at call time and would otherwise see empty fields.
		loadProperties();
		checkInstaladorNewVersion();
		checkConfigurationJboss();	
			
	}
	
	/**
	 * Runs the version lookup in the background so startup does not block on the repository. The
	 * update alert is shown only when the task succeeds.
	 */
	private void checkInstaladorNewVersion() {
		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				String versaoDisponivel = new RepositorioDeModulos().getInstaladorVersion(); 
				String versaoInstalada = getVersao();
				// Throwing is what turns "not newer" into a failed task, so the alert in
				// succeeded() appears only when the available version is strictly higher. Lookup
				// errors also end in failed(), which shows nothing.
				if(!VersionControl.isVersaoDisponivelSuperior(versaoDisponivel, versaoInstalada)) {
					throw new Exception("Instalador Atualizado");
				}
				return null;
			}
			
			@Override
			protected void succeeded() {
				// succeeded() runs on the FX thread, which is why an Alert can be built and shown
				// here.
				Alert alert = new Alert(Alert.AlertType.INFORMATION);
				alert.setTitle("Atualizar Instalador");
				alert.setHeaderText(null);
				alert.setContentText("Nova Versão do Instalador Disponível.\nAcesse www.empresa.example/instalador para baixar a atualização.");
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
		
		selectJbossMode.getItems().addAll(JBossMode.values());
		selectJbossMode.setValue(JBossMode.STANDALONE); 
	}
	
	/**
	 * Animates the node's opacity from 0.5 to 1.0. fadeOutOn does the reverse, and the pair is
	 * used to dim buttons while a task runs and restore them afterwards.
	 */
	private void fadeInOn(Node node){
		//duracao da animacao
		FadeTransition ft = new FadeTransition(Duration.millis(2000), node);
		ft.setFromValue(0.5);
		ft.setToValue(1.0);
		ft.setAutoReverse(true);
		ft.play();
	}
	
	private void fadeOutOn(Node node) {
        FadeTransition ft = new FadeTransition(Duration.millis(2000), node);
        ft.setFromValue(1.0);
        ft.setToValue(0.5);
        ft.setAutoReverse(true);
        ft.play();
	}

	/**
	 * Lists modules by calling load with true, then fills in the installed versions from the
	 * server. The Install button is enabled only if the resulting list is non-empty.
	 */
	@FXML
	public void onVerificar(ActionEvent event) {
		
		if(tabPane.getSelectionModel().getSelectedIndex() != 0) {
			tabPane.getSelectionModel().select(0);
		}
		
		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				Platform.runLater(memo::clear);
				if (modulos != null) {
					Platform.runLater(modulos::clear);
				}
				// A fresh list is built on every listing. The old one is cleared first, on the FX
				// thread, so a table still bound to it shows empty until the new list is set.
				modulos = FXCollections.observableArrayList();

		        RepositorioDeModulosWebZalleto mWeb = new RepositorioDeModulosWebZalleto();
				// The second argument is the only difference from onVerificarBeta, which passes
				// false.
				mWeb.load(modulos, true);
				
				VerificaVersaoInstaladaModuloWebZalleto deployService = new VerificaVersaoInstaladaModuloWebZalleto();
				try {
					// A failure here is caught and only logged, so the task still succeeds, but
					// the table is not given the new list.
					deployService.verificarVersoes(getParams(),  modulos);
					// The list is copied to a local so the runLater lambda sets the list built by
					// this task, even if another listing reassigns the field before the lambda
					// runs.
					ObservableList<ModuloWebZalleto> lista = modulos;
					Platform.runLater(() -> tableView.setItems(lista));
				} catch (Exception e) {
					e.printStackTrace();
					logger.error(e.getMessage());
				}
				return null;
			}

			@Override
			protected void running() {
				super.running();
				pgin.setProgress(-1.0);
				pgin.setVisible(true);
				
				fadeOutOn(btnListarModulos);
				fadeOutOn(btnListarModulosBeta);				
				btnInstalarModulo.setDisable(true);
				tabPane.getSelectionModel().select(0);
			}

			@Override
			protected void succeeded() {
				super.succeeded();
				fadeInOn(btnListarModulos);
				fadeInOn(btnListarModulosBeta);
				
				// If loading yielded no modules, the Install button stays disabled as set in
				// running().
				if(modulos.size() > 0) {
					fadeInOn(btnInstalarModulo);
					btnInstalarModulo.setDisable(false);					
				}
				
				pgin.setVisible(false);
			}

			@Override
			protected void failed() {
				super.failed();
				pgin.setVisible(false);
			}
		};
		new Thread(task).start();
	}

	/**
	 * Same flow as onVerificar, except that load gets false, the version-check error is logged
	 * without a stack trace, and failed() also logs a message.
	 */
	@FXML
	public void onVerificarBeta(ActionEvent event) {
		if(tabPane.getSelectionModel().getSelectedIndex() != 0) {
			tabPane.getSelectionModel().select(0);
		}
		
		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				Platform.runLater(memo::clear);
				if (modulos != null) {
					Platform.runLater(modulos::clear);
				}
				modulos = FXCollections.observableArrayList();

		        RepositorioDeModulosWebZalleto mWeb = new RepositorioDeModulosWebZalleto();
				mWeb.load(modulos, false);
				
				VerificaVersaoInstaladaModuloWebZalleto deployService = new VerificaVersaoInstaladaModuloWebZalleto();
				try {
					deployService.verificarVersoes(getParams(),  modulos);
					ObservableList<ModuloWebZalleto> lista = modulos;
					Platform.runLater(() -> tableView.setItems(lista));
				} catch (Exception e) {
					logger.error(e.getMessage());
				}
				return null;
			}

			@Override
			protected void running() {
				super.running();
				pgin.setProgress(-1.0);
				pgin.setVisible(true);
				
				fadeOutOn(btnListarModulos);
				fadeOutOn(btnListarModulosBeta);				
				btnInstalarModulo.setDisable(true);
				tabPane.getSelectionModel().select(0);
			}

			@Override
			protected void succeeded() {
				super.succeeded();
				fadeInOn(btnListarModulos);
				fadeInOn(btnListarModulosBeta);
				if(modulos.size() > 0) {
					fadeInOn(btnInstalarModulo);
					btnInstalarModulo.setDisable(false);					
				}
				
				pgin.setVisible(false);
			}

			@Override
			protected void failed() {
				super.failed();
				pgin.setVisible(false);
				logger.error("Não foi possível listar os módulos.");
			}
		};
		new Thread(task).start();		
	}

	public TableView<ModuloWebZalleto> getTableView() {
		return tableView;
	}

	/**
	 * Runs the configuration check and then a connection test against the server in the form. The
	 * success or failure message depends only on whether testJBossInstallation throws.
	 */
	@FXML
	public void onTestJbossConnection(ActionEvent event) {
		
		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				
				Platform.runLater(memo::clear);				
				
				// This starts a separate task on its own thread and returns at once. The test
				// below does not wait for it, and that task's outcome does not affect this one.
				checkConfigurationJboss();
				
				Params params = getParams();
				// A null-object progress is passed, so the test does not drive the progress bar.
				InstallJBossService installjb = new InstallJBossService(params, new InstaladorProgressNullObj());
				installjb.testJBossInstallation();
				return null;
			}
			
			@Override
			protected void running() {
				super.running();				
				btnTestarJBoss.setDisable(true);  
				fadeOutOn(btnTestarJBoss);
				logger.info("Tentativa de conexão com o JBoss...");
			}
			
			@Override
			protected void succeeded() {
				super.succeeded();
				fadeInOn(btnTestarJBoss);				
				btnTestarJBoss.setDisable(false);
				logger.info("Conexão Realizada com Sucesso.");
			}
			
			@Override
			protected void failed() {
				super.failed();
				fadeInOn(btnTestarJBoss);				
				btnTestarJBoss.setDisable(false);
				logger.info("Não foi possível conectar.");
			}
		};
		new Thread(task).start();
	}
	
	/**
	 * Clearing the list also empties the table if the table is bound to it. Install is disabled
	 * until the next listing.
	 */
	@FXML
	public void onLimpar(ActionEvent event) {
		if (modulos != null) {
			modulos.clear();
		}
		memo.clear();
		btnInstalarModulo.setDisable(true);
        
		fadeOutOn(btnInstalarModulo);				

	}

	/**
	 * Installs JBoss using the form parameters. If the no-download checkbox is set, the path typed
	 * in inputArquivoBaixado is used; otherwise that field is null (see onCkSemDownloadClick).
	 */
	@FXML
	public void onInstalarJboss(ActionEvent event) throws Exception {
		
		// Built on the FX thread before the task starts and shared with the service, which reports
		// progress into pgbr.
		InstaladorProgress progress = new InstaladorProgressBarFxImpl(pgbr);
		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				Platform.runLater(memo::clear);
				// getParams runs inside call(), so the fields are read when the background thread
				// starts, not when the button was clicked.
				InstallJBossService installjb = new InstallJBossService(getParams(inputArquivoBaixado.getText()), progress);
				installjb.install();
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
				// Only a successful run resets the bar to zero. After a failure or cancellation it
				// keeps its last value.
				pgbr.setProgress(0);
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
		return getParams(null);
	}

	/**
	 * An empty JBoss port becomes 0, and so does a proxy port equal to ""; any other non-numeric
	 * port text throws NumberFormatException from parseInt. Arguments are positional, so their
	 * order must match the Params constructor.
	 */
	public Params getParams(String downloadFilePath) {
		return new Params(
				inputIpJboss.getText(), 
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
				inputProxyUser.getText(), inputProxyPwd.getText(), null, 
				downloadFilePath,
				null, 
				selectJbossMode.getValue(), 
				false,
				ckRemoverVersaoAnterior.isSelected()  //RemoverVersaoAnterior
		);
	}

	/**
	 * When unchecked, the field is hidden and set to null, so later getParams calls receive a null
	 * download path.
	 */
	@FXML
	public void onCkSemDownloadClick(ActionEvent event) {
		inputArquivoBaixado.setVisible(ckSemDownload.isSelected()); 
		if(!ckSemDownload.isSelected()) {
			inputArquivoBaixado.setText(null);
		}
	}

	/**
	 * The JBoss-update and Tomcat-parameter checks run synchronously on the FX thread so the
	 * confirmation dialog can be shown before any background work starts.
	 */
	@FXML
	public void onInstalarModulos(ActionEvent event) {
		
		ModuloWebZalleto modulo = tableView.getSelectionModel().getSelectedItem();
		InstaladorProgress progress = new InstaladorProgressBarFxImpl(pgbr);
		InstalarModuloWebZalleto moduloService = new InstalarModuloWebZalleto();
		// The null guard skips both checks when no row is selected; both flags are then false and
		// execution falls through to the "Selecione um Módulo" log.
		boolean updateModulesJboss = modulo != null && moduloService.checkUpdateModulesJboss(modulo, getParams(), progress);
		boolean updateTomcatMaxParameters = modulo != null && moduloService.checkUpdateTomcatMaxParameters(modulo, getParams(), progress);
		
		// If either check is true, the user must confirm. Answering No, or closing with no answer,
		// aborts before any task is created.
		if(updateModulesJboss || updateTomcatMaxParameters) {
			if(!onConfirmDialog(Alert.AlertType.INFORMATION, "Jboss", "Para instalar a versão será necessário atualizar e reiniciar o Jboss.\nDeseja continuar?")){
				logger.info("Instalação cancelada");
				return;
			}
		}
		
		if (modulo != null) {
			Task<Void> task = new Task<Void>() {

				@Override
				protected Void call() throws Exception {
					Platform.runLater(memo::clear);					
					// The two flags computed before the dialog are passed on, so the service
					// applies exactly the updates the user agreed to.
					moduloService.instalar(modulo, getParams(inputArquivoBaixado.getText()), progress, updateModulesJboss, updateTomcatMaxParameters);					
					return null;
				}
				
				@Override
				protected void succeeded() {
					super.succeeded();
					disableCtrls(false);
					pgbr.setProgress(0);
					// The installed version is set to the available one locally rather than
					// re-queried from the server.
					modulo.setVersaoInstalada(modulo.getVersaoDisponivel());
					updateVersaoInstalada();
				}
				
				// Removing and re-adding the column makes the table rebuild that column's cells so
				// the new installed version appears; re-adding puts the column at the end of the
				// column list.
				private void updateVersaoInstalada() {
					tableView.getColumns().remove(columnVersaoInstalada);
					tableView.getColumns().add(columnVersaoInstalada);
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
				
				// Disables or enables both install buttons and the clear button together, and
				// shows the spinner while disabled.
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

	public ObservableList<ModuloWebZalleto> getModulos() {
		return modulos;
	}

	public void setModulos(ObservableList<ModuloWebZalleto> modulos) {
		this.modulos = modulos;
	}

	@FXML
	public void onSalvarLogInstalador(ActionEvent event) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Informe o Nome do Arquivo de Log");
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Arquivo Log", "*.log"));		
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Arquivo Texto", "*.txt"));
		
		// Casts the event target to Button to find the owner window, so this handler must be fired
		// from a Button.
		File file = fileChooser.showSaveDialog(((Button) event.getTarget()).getScene().getWindow());
		if (file != null) {
			try {
				InstaladorLogAppenderFx.saveToFile(file);
			} catch (IOException e) {
				logger.error(e);
			}
		}
	}

	@FXML
	public void onSalvarLogJboss() {
		logger.warn("Função Indisponível");
	}

	/**
	 * The success message is logged only when saveProperties returns true; its IOException path
	 * has already logged the error.
	 */
	@FXML
	public void onSalvarParams(ActionEvent event) {
		if (saveProperties()) {
			logger.info("Parâmetros Salvos Com Sucesso");
		}
	}

	private void loadProperties() {
		// The keys read here must match the ones written in saveProperties. The install directory
		// and the sia.ini path take their defaults when the file lacks them.
		Properties prop = new Properties();
		try {
			File file = new File(PROPERTIES_FILENAME);
			if (file.exists()) {
				try (FileInputStream in = new FileInputStream(file)) {
					prop.load(in);
				}
				inputIpJboss.setText(prop.getProperty("Jboss.Ip"));
				inputJbossPort.setText(prop.getProperty("Jboss.port"));
				inputIniScpi.setText(prop.getProperty("Scpi.Ini"));
				inputIniSia.setText(prop.getProperty("Sia.Ini", Params.getDefaultSiaIni()));
				inputJBossInstallDirecory.setText(prop.getProperty("Jboss.Dir", Params.getDefaultJBossDir()));
				inputIniSip.setText(prop.getProperty("Sip.Ini"));
				checkProxyUse.selectedProperty().set(Boolean.parseBoolean(prop.getProperty("Proxy.Use")));
				inputProxyIp.setText(prop.getProperty("Proxy.Ip"));
				inputProxyPort.setText(prop.getProperty("Proxy.Port"));
				// Proxy user and password are stored encoded and are decoded here with the same
				// factory-made helper that saveProperties uses to encode them.
				LoginCriptografy cripto = LoginCriptografyFactory.getNewLoginCriptografySipweb();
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

	/**
	 * Writes every field under the keys loadProperties reads, replacing the whole file, and
	 * returns false only when an IOException occurs.
	 */
	private boolean saveProperties() {
		Properties prop = new Properties();
		try {
			prop.setProperty("Jboss.Ip", inputIpJboss.getText());
			prop.setProperty("Jboss.port", inputJbossPort.getText());
			prop.setProperty("Scpi.Ini", inputIniScpi.getText());
			prop.setProperty("Sia.Ini", inputIniSia.getText());
			prop.setProperty("Sip.Ini", inputIniSip.getText());
			prop.setProperty("Jboss.Dir", inputJBossInstallDirecory.getText());
			prop.setProperty("Proxy.Use", Boolean.toString(checkProxyUse.isSelected()));
			prop.setProperty("Proxy.Ip", inputProxyIp.getText());
			prop.setProperty("Proxy.Port", inputProxyPort.getText());
			LoginCriptografy cripto = LoginCriptografyFactory.getNewLoginCriptografySipweb();
			// Credentials are encoded before storing, matching getCleanText in loadProperties.
			prop.setProperty("Proxy.User", cripto.getCriptoText(inputProxyUser.getText()));
			prop.setProperty("Proxy.Pwd", cripto.getCriptoText(inputProxyPwd.getText()));
			try (FileWriter writer = new FileWriter(PROPERTIES_FILENAME)) {
				prop.store(writer, null);
			}
			return true;
		} catch (IOException e) {
			logger.error(e);
			return false;
		}
	}

	/**
	 * Deletes from the working directory files named by the last segment of each listed module's
	 * download URL; for example a/b/m.war maps to the local file m.war. Files that were never
	 * downloaded are skipped by the exists check.
	 */
	@FXML
	public void onClose() {
		// Remove os arquivos baixados dos modulos listados
		if (modulos != null) {
			for (ModuloWebZalleto modulo : modulos) {
				File file = new File(FilenameUtils.getName(modulo.getUrlDownload()));
				if (file.exists())
					file.delete();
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
		// The chooser returns null on cancel. The directory check also keeps a non-directory path
		// out of the field.
		if (file != null && file.isDirectory()) {
			inputJBossInstallDirecory.setText(file.getAbsolutePath());
		}
	}
	
	/**
	 * Shown in the window title and compared with the repository's installer version in
	 * checkInstaladorNewVersion.
	 */
	public static String getVersao() {
		return "1.5.7";
	}

	//TYPE = CONFIRMATION, ERROR, INFORMATION, NONE, WARNING;
	private boolean onConfirmDialog(Alert.AlertType alertType, String title, String text) {
		
		Alert alert = new Alert(alertType);
		alert.setTitle(title);
		alert.setHeaderText(null);
		alert.setContentText(text);

		// The default buttons are replaced by Yes and No so the answer can be told apart by
		// ButtonData.
		alert.getButtonTypes().clear();
		alert.getButtonTypes().add(new ButtonType("Sim", ButtonBar.ButtonData.YES)); 
		alert.getButtonTypes().add(new ButtonType("Não", ButtonBar.ButtonData.NO)); 

		// Returns true only for the Yes button. An empty result or any other button yields false.
		Optional<ButtonType> result = alert.showAndWait();
		if (result.isPresent()){
		    ButtonType buttonTypeResult = result.get();
		    if (buttonTypeResult.getButtonData().equals(ButtonBar.ButtonData.YES)){
		         return true;
		    } else {
			     return false;
		    }
		}
		
		return false;
	}
	

	/**
	 * The service and its Params are created on the calling thread before the task starts, so they
	 * reflect the form as it is at that moment. At startup this is after loadProperties.
	 */
	private void checkConfigurationJboss() {
		InstaladorProgress progress = new InstaladorProgressBarFxImpl(pgbr);
		InstallJBossService installJBossService = new InstallJBossService(getParams(), progress);
		
		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				Platform.runLater(memo::clear);
				// When the check returns false the task is cancelled, so cancelled() runs instead
				// of succeeded() and no restart prompt appears. The prompt is shown only when the
				// check returns true.
				if(!installJBossService.checkArgumentXssJboss()) {
					this.cancel();
				}
				return null;
			}

			@Override
			protected void running() {
				super.running();
				
				pgin.setProgress(-1.0);
				pgin.setVisible(true);				
			}
			
			@Override
			protected void cancelled() {
				super.cancelled();				
				pgin.setVisible(false);								
			}

			@Override
			protected void succeeded() {
				super.succeeded();		
				logger.info("Configurações atualizadas");
				pgin.setVisible(false);
				
	    		// Runs on the FX thread, so the modal dialog blocks there until the user answers.
	    		// Only Yes starts the restart task.
	    		if(onConfirmDialog(Alert.AlertType.WARNING, "Jboss", "As configurações do servidor Jboss foram ajustadas e será necessário reiniciá-lo.\nDeseja reiniciar agora?")){
	    			confirmRestartService();
	    		} 
			}

			@Override
			protected void failed() {
				super.failed();
				logger.info("Erro ao verificar configurações do Jboss");
				pgin.setVisible(false);
			}
		};
		new Thread(task).start();	
	}
	
	/**
	 * Restarts the server in the background, blocking listing and clearing while the restart runs.
	 * Both success and failure re-enable those buttons and hide the spinner.
	 */
	private void confirmRestartService() {

		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				
				// Params are read from the form inside call(), on the background thread, at the
				// moment the restart starts.
				InstaladorProgress progress = new InstaladorProgressBarFxImpl(pgbr);
				InstallJBossService installJBossService = new InstallJBossService(getParams(), progress);
				installJBossService.restartService();				
				return null;
			}

			@Override
			protected void running() {
				super.running();
				pgin.setProgress(-1.0);
				pgin.setVisible(true);
				disableButtons(true);
			}
			
			@Override
			protected void succeeded() {
				super.succeeded();
				pgin.setVisible(false);
				disableButtons(false);					
			}

			@Override
			protected void failed() {
				super.failed();
				pgin.setVisible(false);
				disableButtons(false);				
			}
		};
		new Thread(task).start();	
	}
	
	/**
	 * Covers only the listing and clear buttons. The install buttons are handled separately by
	 * disableCtrls in onInstalarModulos.
	 */
	private void disableButtons(boolean disable) {
		btnListarModulos.setDisable(disable);
		btnListarModulosBeta.setDisable(disable);
		btnLimpar.setDisable(disable);
	}

}
