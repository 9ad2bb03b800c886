/*
 * Fetches the list of available modules and the installer version over HTTP. load asks
 * buildHttpConnection for a connection that has already answered 200, trying the primary module
 * server and then the secondary. It hands that connection to getModulosFromConnection, which
 * parses the JSON array with Gson, and appends the modules to the caller's list. Network and parse
 * errors are logged, not thrown, so callers see only an unchanged or partly filled list, or an
 * empty version string.
 */
package br.com.zalleto.instalador.model;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class RepositorioDeModulos {

    private static final String URI_RELEASE = "/release";
    private static final String URI_PRIMARIA_INSTALADOR_CENTRAL = "http://central1.example:5665/central/rest/modulos";
    private static final String URI_SECUNDARIA_INSTALADOR_CENTRAL = "http://central2.example:5665/central/rest/modulos";
    static Logger logger = Logger.getLogger(RepositorioDeModulos.class);

    /**
     * Appends to result and never clears it, so entries already there stay. When release is true
     * the request goes to the "/release" sub-path. If neither server answers 200, the list is left
     * as it was. Any exception from either server or from parsing is logged and swallowed.
     */
    public void load(List<Modulo> result, boolean release) {

    	if (result == null) {
            throw new IllegalArgumentException("Informe o argumento já instanciado");
        }

        try {
            logger.info("Recuperando Módulos Disponíveis");
            HttpURLConnection conn = buildHttpConnection(release);

            if (conn != null) {
                try {
                    Modulo[] restItems = getModulosFromConnection(conn);
                    Collections.addAll(result, restItems);
                } finally {
                    // Disconnecting in finally releases the connection even when reading or
                    // parsing throws.
                    conn.disconnect();
                }
            }

        } catch (Exception e) {
            logger.error(e);
        }
    }

    private Modulo[] getModulosFromConnection(HttpURLConnection conn) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                conn.getInputStream()));

        // The body must be a JSON array of Modulo objects, which Gson reads straight from the
        // stream.
        Modulo[] restItems = new Gson().fromJson(reader,
                Modulo[].class);
        logger.info(restItems.length + " módulos disponíveis");
        reader.close();
        return restItems;
    }

    // Tries the primary server first, then the secondary when the primary does not answer 200 or
    // cannot be reached; null if neither answers 200
    private HttpURLConnection buildHttpConnection(boolean release) throws IOException {
        HttpURLConnection result = buildHttpConnection(RepositorioDeModulos.URI_PRIMARIA_INSTALADOR_CENTRAL, release);
        try {
            // getResponseCode is what actually sends the request, so an IOException here means the
            // primary could not be reached, and control falls through to the secondary.
            if (result.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return result;
            }
        } catch (IOException e) {
            // servidor primário fora do ar: tenta o secundário
        }
        result.disconnect();
        result = buildHttpConnection(RepositorioDeModulos.URI_SECUNDARIA_INSTALADOR_CENTRAL, release);
        // Unlike the primary, an IOException from the secondary is not caught here and propagates
        // to load's catch block.
        if (result.getResponseCode() == HttpURLConnection.HTTP_OK) {
            return result;
        }
        result.disconnect();

        return null;
    }

    private HttpURLConnection buildHttpConnection(String path, boolean release) throws IOException {
        URL url = new URL(path + (release ? URI_RELEASE : ""));
        // openConnection does not contact the server yet. The request goes out on the caller's
        // first getResponseCode or getInputStream call.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept", "application/json");

        return conn;
    }

    /**
     * Returns the first line of the plain-text body, or an empty string if any step throws. If the
     * body holds no line at all, readLine yields null and that is what is returned.
     */
    public String getInstaladorVersion() {
        String versao = "";
        try {

            URL url = new URL("http://www.instalador.example/instalador/versao.txt");

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            try {
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept", "text/plain");

                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        conn.getInputStream()));

                try {
                    versao = reader.readLine();
                } finally {
                    reader.close();
                }
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            logger.error(e);
        }

        return versao;
    }
}
