/*
 * Contract whose implementations use a JBossCli to create missing server resources.
 */
package br.com.zalleto.instalador.business.instalar_modulo.control.dependency_resolver;

import br.com.zalleto.instalador.cli.boundary.JBossCli;

public interface ModuloServiceInfraDependencyResolver {

	void resolve(JBossCli cli) throws Exception;
}
