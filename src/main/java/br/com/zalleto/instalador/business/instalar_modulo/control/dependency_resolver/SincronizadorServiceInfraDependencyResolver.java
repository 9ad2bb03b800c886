/*
 * Gives the shared SIA resolver base class the names it needs for the Sincronizador module. The
 * datasource is registered under the Fiscalizacao name but has its own JNDI binding.
 */
package br.com.zalleto.instalador.business.instalar_modulo.control.dependency_resolver;

import br.com.zalleto.instalador.model.Params;

public class SincronizadorServiceInfraDependencyResolver extends SiaServiceInfraDependencyResolverBasic {

	/**
	 * getDatasourceName returns this value. It is kept apart from JNDI_DATASOURCE_NAME, so
	 * renaming one does not change the other.
	 */
	public static final String DATASOURCE_NAME = "Fiscalizacao";
	public static final String JNDI_DATASOURCE_NAME = "SincronizadorSia";

	public SincronizadorServiceInfraDependencyResolver(Params params) {
		super(params);
	}

	@Override
	protected String getDatasourceName() {
		return SincronizadorServiceInfraDependencyResolver.DATASOURCE_NAME;
	}

	/**
	 * Registered as Fiscalizacao, which resolve checks for, but bound in JNDI as
	 * java:/jdbc/SincronizadorSia.
	 */
	@Override
	protected String getJndiName() {
		return JNDI_NAME + SincronizadorServiceInfraDependencyResolver.JNDI_DATASOURCE_NAME;
	}
}
