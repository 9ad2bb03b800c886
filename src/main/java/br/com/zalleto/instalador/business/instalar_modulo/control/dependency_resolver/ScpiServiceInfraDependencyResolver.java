package br.com.zalleto.instalador.business.instalar_modulo.control.dependency_resolver;

import br.com.zalleto.instalador.cli.boundary.JBossCli;
import br.com.zalleto.instalador.model.Params;

import org.apache.log4j.Logger;

public class ScpiServiceInfraDependencyResolver implements ModuloServiceInfraDependencyResolver {

    private static final Logger logger = Logger.getLogger(ScpiServiceInfraDependencyResolver.class);

    private final Params params;

    public ScpiServiceInfraDependencyResolver(Params params) {
        this.params = params;
    }

    @Override
    public void resolve(JBossCli cli) throws Exception {
        
        // Any exception here, from the CLI or from reading the ini path, is logged and ignored, so
        // resolve never throws.
        try{
            cli.createSystemProperty("SCPI_INI_LOCATION", params.getScpiIni());
        }catch(Exception ex){
            logger.error("Não foi possível criar SCPI_INI_LOCATION", ex);
        }
    }
}
