/*
 * Fetches the list of available modules, release or beta, as a JSON array from a central REST
 * service. It tries a primary server first and falls back to a secondary one. load appends the
 * parsed modules to the caller's list. It logs any failure instead of throwing, so the list then
 * keeps only what it held before.
 */
package br.com.zalleto.instalador.business.instalar_modulo.boundary;

import br.com.zalleto.instalador.business.instalar_modulo.entity.ModuloWebZalleto;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class RepositorioDeModulosWebZalleto {

	private static final String URI_RELEASE = "/release";
	private static final String URI_BETA = "/beta";
	private static final String URI_PRIMARIA_INSTALADOR_CENTRAL = "http://primary.example:5665/central/rest/modulos";
	private static final String URI_SECUNDARIA_INSTALADOR_CENTRAL = "http://secondary.example:5665/central/rest/modulos";

	static Logger logger = Logger.getLogger(RepositorioDeModulosWebZalleto.class);

	/**
	 * result must be non-null; items are appended, not replacing existing entries.
	 */
	public void load(List<ModuloWebZalleto> result, boolean release) {
		if (result == null) {
			throw new IllegalArgumentException("Informe o argumento ja instanciado");
		}
		try {
			logger.info("Recuperando Modulos Disponiveis - " + (release ? "Versao" : "Beta"));
			HttpURLConnection conn = buildHttpConnection(release);
			// null means neither server answered with HTTP 200, and the list is left unchanged.
			if (conn != null) {
				try {
					ModuloWebZalleto[] restItems = getModulosFromConnection(conn);
					Collections.addAll(result, restItems);
				} finally {
					conn.disconnect();
				}

			}
		} catch (Exception e) {
			logger.error(e);
		}
	}

	private ModuloWebZalleto[] getModulosFromConnection(HttpURLConnection conn) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		// Gson maps each JSON array element to a ModuloWebZalleto.
		ModuloWebZalleto[] restItems = new Gson().fromJson(reader, ModuloWebZalleto[].class);
		logger.info(restItems.length + " modulos disponiveis");
		reader.close();
		return restItems;
	}

	/**
	 * getResponseCode sends the request. An IOException from the primary, or a non-200 answer,
	 * moves on to the secondary. An IOException from the secondary propagates to load, which logs
	 * it.
	 */
	private HttpURLConnection buildHttpConnection(boolean release) throws IOException {
		HttpURLConnection result = buildHttpConnection(URI_PRIMARIA_INSTALADOR_CENTRAL, release);
		try {
			if (result.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return result;
			}
		} catch (IOException e) {
			// servidor primario fora do ar: tenta o secundario
		}
		result.disconnect();
		result = buildHttpConnection(URI_SECUNDARIA_INSTALADOR_CENTRAL, release);
		if (result.getResponseCode() == HttpURLConnection.HTTP_OK) {
			return result;
		} else {
			result.disconnect();
			return null;
		}
	}

	private HttpURLConnection buildHttpConnection(String path, boolean release) throws IOException {
		// E.g. release true turns the base path into ".../central/rest/modulos/release".
		URL url = new URL(path + (release ? URI_RELEASE : URI_BETA));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.setRequestProperty("Accept", "application/json");
		return conn;
	}

}
