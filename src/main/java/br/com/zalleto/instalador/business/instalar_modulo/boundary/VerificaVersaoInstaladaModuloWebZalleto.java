/*
 * Finds which versions of the given modules are deployed on a JBoss server. verificarVersoes reads
 * the server's web URI and its deployment list through two separate CLI connections. It matches
 * each deployment's contexts against each module's context. For each match it asks the module over
 * HTTP for its version and stores it on the module. recuperarDeploymentsEnabled returns only
 * enabled deployments and does not throw.
 */
package br.com.zalleto.instalador.business.instalar_modulo.boundary;

import br.com.zalleto.instalador.business.instalar_modulo.entity.ModuloWebZalleto;
import br.com.zalleto.instalador.cli.boundary.JBossCli;
import br.com.zalleto.instalador.cli.entity.DeployVO;
import br.com.zalleto.instalador.model.Params;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class VerificaVersaoInstaladaModuloWebZalleto {

	static Logger logger = Logger.getLogger(VerificaVersaoInstaladaModuloWebZalleto.class);

	/**
	 * Opens its own CLI connection, closed once the list is read.
	 */
	private List<DeployVO> recuperarDeployments(Params params) throws Exception {
		try (JBossCli jBossCli = new JBossCli(params.getJbossIp(), params.getJbossPort())) {
			return jBossCli.getDeployments();
		}
	}

	public void verificarVersoes(Params params, List<ModuloWebZalleto> modulos) throws Exception {
		URI uri;
		if (params.isDebug()) {
			logger.info("Listando Modulos Instalados em " + params.getJbossIp());
		}
		// The web URI supplies the host and port used to build each version URL.
		try (JBossCli jBossCli = new JBossCli(params.getJbossIp(), params.getJbossPort())) {
			uri = jBossCli.getWebUri();
		}
		List<DeployVO> deployments = recuperarDeployments(params);
		for (DeployVO deploy : deployments) {
			for (ModuloWebZalleto modulo : modulos) {
				// Deployments without contexts are skipped; the module context must equal one of
				// the deployment's contexts.
				if (deploy.getContexts() != null
					&& deploy.getContexts().contains(modulo.getContexto())) {
					if (params.isDebug()) {
						logger.info("Verificando " + modulo.getNome());
					}
					// A module matched by several deployments keeps the version from the last one;
					// a non-200 answer stores null.
					modulo.setVersaoInstalada(recuperarVersao(uri, modulo.getContexto()));
					if (params.isDebug()) {
						logger.info(modulo.getNome() + " instalado " + modulo.getVersaoInstalada());
					}
				}
			}
		}
	}

	private String recuperarVersao(URI uri, String contexto) throws IOException {
		URL url = new URL("http://" + uri.getHost() + ":" + uri.getPort() + contexto + "/versao");
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
				// Only the first line of the response body is taken as the version.
				return reader.readLine();
			}
		}
		return null;
	}

	/**
	 * Never returns null; disabled deployments are left out.
	 */
	public List<DeployVO> recuperarDeploymentsEnabled(Params params) {
		List<DeployVO> deployments = new ArrayList<>();
		try {
			for (DeployVO deploy : recuperarDeployments(params)) {
				if (deploy.isEnabled()) {
					deployments.add(deploy);
				}
			}
		} catch (Exception e) {
			// falha ao consultar o JBoss: registra o erro e devolve o que foi coletado
			logger.error(e);
		}
		return deployments;
	}
}
