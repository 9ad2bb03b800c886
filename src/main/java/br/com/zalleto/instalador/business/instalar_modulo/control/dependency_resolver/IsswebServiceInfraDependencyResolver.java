/*
 * Supplies the datasource name IssWebFirebird to the shared Firebird setup in
 * SiaServiceInfraDependencyResolverBasic, which derives JNDI name java:/jdbc/IssWebFirebird and
 * reads connection details from the SIA ini file.
 */
package br.com.zalleto.instalador.business.instalar_modulo.control.dependency_resolver;

import br.com.zalleto.instalador.model.Params;

public class IsswebServiceInfraDependencyResolver extends SiaServiceInfraDependencyResolverBasic {

    public static final String DATASOURCE_NAME = "IssWebFirebird";

    public IsswebServiceInfraDependencyResolver(Params params) {
        super(params);
    }

    @Override
    protected String getDatasourceName() {
        return IsswebServiceInfraDependencyResolver.DATASOURCE_NAME;
    }
}
