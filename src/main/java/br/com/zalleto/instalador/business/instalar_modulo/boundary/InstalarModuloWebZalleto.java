/*
 * Installs a web module into a running JBoss server. First it may update the JBoss modules or
 * Tomcat limits and restart the server. It then gets the module archive by FTP or HTTP, or uses a
 * local path from the parameters. Last, it deploys the archive through the JBoss CLI after
 * resolving the service infrastructure that the module's context needs. instalar stores params and
 * progress in fields that the private download and deploy steps read. The two check methods decide
 * instalar's boolean flags from per-module version thresholds.
 */
package br.com.zalleto.instalador.business.instalar_modulo.boundary;

import br.com.zalleto.instalador.business.InstallJBossService;
import br.com.zalleto.instalador.business.instalar_modulo.control.dependency_resolver.AtualizadorServiceInfraDependencyResolver;
import br.com.zalleto.instalador.business.instalar_modulo.control.dependency_resolver.IsswebServiceInfraDependencyResolver;
import br.com.zalleto.instalador.business.instalar_modulo.control.dependency_resolver.ModuloServiceInfraDependencyResolver;
import br.com.zalleto.instalador.business.instalar_modulo.control.dependency_resolver.ScpiServiceInfraDependencyResolver;
import br.com.zalleto.instalador.business.instalar_modulo.control.dependency_resolver.ServicosWebServiceInfraDependencyResolver;
import br.com.zalleto.instalador.business.instalar_modulo.control.dependency_resolver.SincronizadorServiceInfraDependencyResolver;
import br.com.zalleto.instalador.business.instalar_modulo.control.dependency_resolver.SipwebServiceInfraDependencyResolver;
import br.com.zalleto.instalador.business.instalar_modulo.control.virtual_host.ConfiguraVirtualHost;
import br.com.zalleto.instalador.business.instalar_modulo.entity.ModuloWebZalleto;
import br.com.zalleto.instalador.cli.boundary.JBossCli;
import br.com.zalleto.instalador.cli.entity.ArquivoVO;
import br.com.zalleto.instalador.ftp.FTPUtil;
import br.com.zalleto.instalador.util.http.FileDownloader;
import br.com.zalleto.instalador.model.Params;
import br.com.zalleto.instalador.business.InstaladorProgress;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class InstalarModuloWebZalleto {

	static Logger logger = Logger.getLogger(InstalarModuloWebZalleto.class);

	/**
	 * Set by instalar and read by download, downloadFtp, downloadHttp and publicar, so those only
	 * work after instalar has assigned them.
	 */
	private Params params;
	private InstaladorProgress progress;

	public void instalar(ModuloWebZalleto modulo,
		Params params,
		InstaladorProgress progress,
		boolean updateModulesJboss,
		boolean updateTomcatMaxParameters) {
		this.params = params;
		this.progress = progress;

		// Each update step restarts JBoss on its own, so both flags true give two restarts; any
		// failure here stops the install before the download.
		try {
			if (updateModulesJboss) {
				InstallJBossService installJBossService = new InstallJBossService(this.params, this.progress);
				installJBossService.updateModules();
				installJBossService.restartJboss();
			}

			if (updateTomcatMaxParameters) {
				InstallJBossService installJBossService = new InstallJBossService(this.params, this.progress);
				installJBossService.updateTomcatMaxParameters();
				installJBossService.restartJboss();
			}
		} catch (Exception e) {
			logger.error(e);
			throw new RuntimeException(e);
		}

		// Only MalformedURLException is caught here; the RuntimeExceptions thrown by downloadFtp
		// and downloadHttp pass through unchanged.
		try {
			download(modulo);
		} catch (MalformedURLException e) {
			logger.error(e);
			throw new RuntimeException(e);
		}

		// publicar also runs when download found no file; it then fails through the logged
		// NullPointerException, wrapped here.
		try {
			publicar(modulo);
		} catch (Throwable e) {
			logger.error(e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * True when the name has two or more dots: "app.war.zip" gives 3 < 7, true; "app.war" gives
	 * equal indexes, false; no dot gives -1 < -1, false.
	 */
	private boolean isDoubleExtention(String nomeArquivo) {
		return nomeArquivo.indexOf(".") < nomeArquivo.lastIndexOf(".");
	}

	private void download(ModuloWebZalleto modulo) throws MalformedURLException {
		// A zipped archive with an inner extension is named without ".zip", e.g. "app.war.zip"
		// becomes "app.war", so the extension used below is "war". replace removes every ".zip"
		// occurrence.
		String nomeArquivo = FilenameUtils.getName(modulo.getUrlDownload());
		if (FilenameUtils.getExtension(nomeArquivo).equals("zip")
			&& isDoubleExtention(nomeArquivo)) {
			nomeArquivo = nomeArquivo.replace(".zip", "");
		}
		final String extention = FilenameUtils.getExtension(nomeArquivo);
		// The version is appended when the name lacks it, e.g. "app.war" with version "1.2"
		// becomes "app-1.2.war", written to the working directory.
		if (params.getDownloadFilePath() == null) {

			if (!nomeArquivo.contains(modulo.getVersaoDisponivel())) {
				nomeArquivo = FilenameUtils.getBaseName(nomeArquivo)
					.concat("-")
					.concat(modulo.getVersaoDisponivel())
					.concat(".")
					.concat(extention);
			}

			// An earlier file with the same name is deleted so the new download does not mix with
			// it.
			File file = new File(nomeArquivo);
			if (file.exists()) {
				file.delete();
			}
			logger.info("Baixando " + modulo.getNome());
			// Any type other than "FTP" is used as the URL scheme by downloadHttp, e.g. "http".
			if ("FTP".equals(modulo.getTipoDownload())) {
				downloadFtp(modulo, nomeArquivo);
			} else {
				downloadHttp(modulo, nomeArquivo);
			}
		} else {
			// With a configured path nothing is downloaded; that file is deployed as it is.
			nomeArquivo = params.getDownloadFilePath();
		}
		logger.info(nomeArquivo);
		File deploy = new File(nomeArquivo);
		// arquivoBaixado is only set when the file exists; otherwise it keeps its previous value.
		if (deploy.exists()) {
			modulo.setArquivoBaixado(new ArquivoVO(deploy));
			// "%,2d" groups thousands, e.g. 12345 prints as "12,345KB" in an English locale.
			logger.info(modulo.getNome() + " baixado com sucesso. "
				+ String.format("%,2dKB", modulo.getArquivoBaixado().getTamanhoEmKB()));
		} else {
			logger.info(modulo.getNome() + " nao foi baixado");
		}

	}

	private void downloadFtp(ModuloWebZalleto modulo, String nomeArquivo) {
		try {
			// The download URL carries no scheme, so its first segment is the host. E.g.
			// "ftp.host/pub/mods/app.war" gives server "ftp.host" and directory "pub/mods".
			// "ftp.host/app.war" leaves an empty directory, which becomes ".".
			String ftpServer = modulo.getUrlDownload().split("/")[0];
			String ftpDirectory = StringUtils.defaultIfEmpty(StringUtils.substring(FilenameUtils.getPathNoEndSeparator(modulo.getUrlDownload()).replace(ftpServer, ""), 1), ".");
			FTPUtil.downloadFromFTP(ftpServer,
				modulo.getUsrDownload(),
				modulo.getPwdDownload(), false,
				params.isProxyUse(),
				params.getProxyIp(),
				params.getProxyPort(),
				params.getProxyUser(),
				params.getProxyPasswd(),
				FilenameUtils.getName(modulo.getUrlDownload()),
				nomeArquivo,
				ftpDirectory,
				progress);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	private void downloadHttp(ModuloWebZalleto modulo, String nomeArquivo) {
		try {
			URL url = new URL(modulo.getTipoDownload().concat("://").concat(modulo.getUrlDownload()));
			FileDownloader.downloadFile(url,
				nomeArquivo,
				progress);
		} catch (MalformedURLException ex) {
			throw new RuntimeException(ex);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	private void publicar(ModuloWebZalleto modulo) throws Throwable {
		File file;
		// The NullPointerException from a module without a downloaded file is caught only to log
		// it, then rethrown.
		try {
			file = modulo.getArquivoBaixado().getFile();
		} catch (NullPointerException e) {
			logger.error("Arquivo ja baixado nao encontrado");
			throw e;
		}
		// The deployment name is the local file name, e.g. "app-1.2.war".
		String deploybasename = file.getName();
		// The virtual host is configured on the file before deployment, and only when one is set.
		if (!StringUtils.isEmpty(params.getVirtualHost())) {
			logger.info("Configurando Virtual Host");
			new ConfiguraVirtualHost().configuraModulo(file, params);
		}
		// The resolver and the deploy share one CLI connection, which try-with-resources closes
		// after the deploy.
		try (JBossCli cli = new JBossCli(params.getJbossIp(), params.getJbossPort())) {
			ModuloServiceInfraDependencyResolver moduloInfraDependencyResolver = createModuloInfraDependencyResolver(modulo);
			if (moduloInfraDependencyResolver != null) {
				moduloInfraDependencyResolver.resolve(cli);
			}
			logger.info("Instalando Modulo " + modulo.getNome());
			cli.deploy(file, deploybasename, params.isRemoveOldDeploys());
			// Deploy errors are only logged; instalar still returns normally.
			if (cli.getErrors().size() == 0) {
				logger.info(modulo.getNome() + " Instalado com Sucesso");
			} else {
				logger.info("Falha ao instalar modulo " + modulo.getNome());
			}
		}
	}

	/**
	 * The first matching substring wins, so a context such as "/sipweb" picks the Sipweb resolver.
	 * null means no resolution step runs.
	 */
	private ModuloServiceInfraDependencyResolver createModuloInfraDependencyResolver(ModuloWebZalleto modulo) {
		String context = modulo.getContexto().toLowerCase();
		if (context.contains("sip")) {
			return new SipwebServiceInfraDependencyResolver(params);
		} else if (context.contains("scpi")) {
			return new ScpiServiceInfraDependencyResolver(params);
		} else if (context.contains("atualizador")) {
			return new AtualizadorServiceInfraDependencyResolver(params);
		} else if (context.contains("sincronizador")) {
			return new SincronizadorServiceInfraDependencyResolver(params);
		} else if (context.contains("issweb")) {
			return new IsswebServiceInfraDependencyResolver(params);
		} else if (context.contains("servicosweb")) {
			return new ServicosWebServiceInfraDependencyResolver(params);
		}
		return null;
	}

	/**
	 * The key is the module name before the first "-", e.g. "sipweb-app" gives "sipweb". True only
	 * for a known key, an available version at or above the limit (equal qualifies), and modules
	 * not yet updated. Unknown keys return false without querying JBoss.
	 */
	public boolean checkUpdateModulesJboss(ModuloWebZalleto modulo, Params params, InstaladorProgress progress) {
		HashMap<String, Integer> mapVersionControl = new HashMap<>();
		mapVersionControl.put("sip", 801061);
		mapVersionControl.put("sipweb", 371281);
		String key = modulo.getNome().split("-")[0];
		Integer versaoLimite = mapVersionControl.get(key);
		if (versaoLimite == null) {
			return false;
		}
		InstallJBossService installJBossService = new InstallJBossService(params, progress);
		boolean updated = installJBossService.checkJbossModulesUpdated();
		return (modulo.getVersaoDisponivelNumber().compareTo(versaoLimite) >= 0) && (!updated);
	}

	/**
	 * Same decision as checkUpdateModulesJboss, with its own limits and checking whether the
	 * Tomcat parameters are already updated.
	 */
	public boolean checkUpdateTomcatMaxParameters(ModuloWebZalleto modulo, Params params, InstaladorProgress progress) {
		HashMap<String, Integer> mapVersionControl = new HashMap<>();
		mapVersionControl.put("sip", 801217);
		mapVersionControl.put("sipweb", 371437);
		String key = modulo.getNome().split("-")[0];
		Integer versaoLimite = mapVersionControl.get(key);
		if (versaoLimite == null) {
			return false;
		}
		InstallJBossService installJBossService = new InstallJBossService(params, progress);
		boolean updated = installJBossService.checkTomcatMaxParametersUpdated();
		return (modulo.getVersaoDisponivelNumber().compareTo(versaoLimite) >= 0) && (!updated);
	}

}
