/*
 * Fills in the installed version of each known module by asking a running JBoss. verificarVersoes
 * opens one CLI connection for the web URI and another, through recuperarDeployments, for the
 * deployment list; both close before any HTTP call. For every deployment whose contexts include a
 * module's context, it sends a GET to that context's "/versao" path and stores the first response
 * line on the module. Modules that match no deployment keep whatever installed version they
 * already had.
 */
package br.com.zalleto.instalador.business;

import br.com.zalleto.instalador.model.Modulo;
import br.com.zalleto.instalador.model.Params;
import br.com.zalleto.instalador.cli.boundary.JBossCli;
import br.com.zalleto.instalador.cli.entity.DeployVO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;

import org.apache.log4j.Logger;

public class DeployService {

    static Logger logger = Logger.getLogger(DeployService.class);

    private List<DeployVO> recuperarDeployments(Params params) throws Exception {

        try (JBossCli jBossCli = new JBossCli(params.getJbossIp(), params.getJbossPort())) {
            return jBossCli.getDeployments();
        }

    }

    public void verificarVersoes(Params params, List<Modulo> modulos) throws Exception {
        if (params.isDebug()){
            logger.info("Listando Módulos Instalados em "+params.getJbossIp());
        }
        URI uri = null;
        
        try (JBossCli jBossCli = new JBossCli(params.getJbossIp(), params.getJbossPort())) {
            uri = jBossCli.getWebUri();
        }
        
        List<DeployVO> deployments = recuperarDeployments(params);
        
        
        // A module matched by several deployments is queried once per match, and the last answer
        // is the one kept.
        for (DeployVO deploy : deployments) {            
            
            for (Modulo modulo : modulos) {
                
                if (deploy.getContexts().contains(modulo.getContexto())){
                    if (params.isDebug()){
                        logger.info("Verificando "+modulo.getNome());
                    }
                    // Only the host and port of the CLI web URI are reused; its scheme and path
                    // are dropped.
                    modulo.setVersaoInstalada(recuperarVersao(uri, modulo.getContexto()));

                    if (params.isDebug()){
                        logger.info(modulo.getNome()+" instalado "+modulo.getVersaoInstalada());
                    }
                }
                
            }
        }
        
    }
    
    private String recuperarVersao(URI uri, String contexto) throws IOException {
            
        URL url = new URL("http://"+uri.getHost()+":"+uri.getPort()+contexto+"/versao");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        // Any status other than 200 returns null, and that null replaces the module's installed
        // version.
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    conn.getInputStream()))) {
                return reader.readLine();
            }
        }
        return null;
    }

}
