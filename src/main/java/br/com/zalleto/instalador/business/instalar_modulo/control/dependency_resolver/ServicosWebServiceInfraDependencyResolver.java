/*
 * Supplies the datasource name ServicosWebFirebird to the shared Firebird setup in
 * SiaServiceInfraDependencyResolverBasic, giving JNDI name java:/jdbc/ServicosWebFirebird and a
 * connection URL read from the SIA ini file.
 */
package br.com.zalleto.instalador.business.instalar_modulo.control.dependency_resolver;

import br.com.zalleto.instalador.model.Params;

public class ServicosWebServiceInfraDependencyResolver extends SiaServiceInfraDependencyResolverBasic {

    public static final String DATASOURCE_NAME = "ServicosWebFirebird";

    public ServicosWebServiceInfraDependencyResolver(Params params) {
        super(params);
    }

    @Override
    protected String getDatasourceName() {
        return ServicosWebServiceInfraDependencyResolver.DATASOURCE_NAME;
    }
}
