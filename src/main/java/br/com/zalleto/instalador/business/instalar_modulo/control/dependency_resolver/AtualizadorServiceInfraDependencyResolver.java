/*
 * Gives the shared SIA resolver base class the names it needs for the Atualizador module. It
 * overrides both the registered datasource name and the JNDI binding.
 */
package br.com.zalleto.instalador.business.instalar_modulo.control.dependency_resolver;

import br.com.zalleto.instalador.model.Params;

public class AtualizadorServiceInfraDependencyResolver extends SiaServiceInfraDependencyResolverBasic {

	public static final String DATASOURCE_NAME = "AtualizadorDS";
	/**
	 * This holds only the JNDI suffix; getJndiName appends it to the inherited JNDI_NAME prefix.
	 */
	public static final String JNDI_DATASOURCE_NAME = "Atualizador";

	public AtualizadorServiceInfraDependencyResolver(Params params) {
		super(params);
	}

	@Override
	protected String getDatasourceName() {
		return AtualizadorServiceInfraDependencyResolver.DATASOURCE_NAME;
	}

	/**
	 * Registered as AtualizadorDS but bound in JNDI as java:/jdbc/Atualizador, so the two names
	 * differ.
	 */
	@Override
	protected String getJndiName() {
		return JNDI_NAME + AtualizadorServiceInfraDependencyResolver.JNDI_DATASOURCE_NAME;
	}
}
