package br.com.zalleto.instalador.business.instalar_modulo.control.dependency_resolver;

import br.com.zalleto.instalador.cli.boundary.JBossCli;
import br.com.zalleto.instalador.model.Params;

public class ScpiServiceInfraDependencyResolver implements ModuloServiceInfraDependencyResolver {

    private final Params params;

    public ScpiServiceInfraDependencyResolver(Params params) {
        this.params = params;
    }

    @Override
    public void resolve(JBossCli cli) throws Exception {
        
        // Any exception here, from the CLI or from reading the ini path, is ignored, so resolve
        // never throws.
        try{
            cli.createSystemProperty("SCPI_INI_LOCATION", params.getScpiIni());
        }catch(Exception ex){
        }
    }
}
