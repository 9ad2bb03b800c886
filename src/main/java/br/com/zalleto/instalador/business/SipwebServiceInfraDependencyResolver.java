/*
 * Prepares the server for the SIPWeb module. resolve first makes sure a security domain exists,
 * then a Firebird datasource that authenticates through it, and creates each one only when the
 * JBossCli reports it absent. The connection URL comes from the SIP ini file named in Params, and
 * the datasource is enabled right after it is created.
 */
package br.com.zalleto.instalador.business;

import br.com.zalleto.instalador.business.instalar_modulo.control.dependency_resolver.ModuloServiceInfraDependencyResolver;
import br.com.zalleto.instalador.model.Params;
import br.com.zalleto.instalador.cli.boundary.JBossCli;
import br.com.zalleto.instalador.cli.entity.DatasourceVO;
import br.com.zalleto.instalador.cli.entity.SecurityDomainVO;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.ini4j.InvalidFileFormatException;
import org.ini4j.Profile;
import org.ini4j.Wini;

public class SipwebServiceInfraDependencyResolver implements
		ModuloServiceInfraDependencyResolver {
	public static final String DATASOURCE_NAME = "SipWebFirebird";
	/**
	 * The JNDI name is java:/SipWebFirebird, directly under java:/ with no jdbc subcontext.
	 */
	private static final String JNDI_NAME = "java:/" + DATASOURCE_NAME;
	private static final String SECURITY_DOMAIN_NAME = "SipwebSecurityDomain";

	public static final String CONNECTION_PARAMS = "defaultHoldable=true&encoding=WIN1252";
	private static final Logger logger = Logger
			.getLogger(SipwebServiceInfraDependencyResolver.class);
	private Params params;

	public SipwebServiceInfraDependencyResolver(Params params) {
		this.params = params;
	}

	@Override
	public void resolve(JBossCli cli) throws Exception {
		// The security domain is handled first because the datasource created below names it and
		// takes its credentials from it.
		if (!cli.checkIfSecurityDomainExists(SECURITY_DOMAIN_NAME)) {
			this.createSecurityDomain(cli);
		}

		if (!cli.checkIfDatasourceExists(DATASOURCE_NAME)) {
			this.createDatasource(cli);
		}
	}

	private void createSecurityDomain(JBossCli cli) throws Exception {
		logger.info("Criando SIPWeb Security Domain");
		SecurityDomainVO securityDomainVO = new SecurityDomainVO();
		securityDomainVO.setName(SECURITY_DOMAIN_NAME);
		securityDomainVO.setUsername("fscsip");
		securityDomainVO.setPassword("<DB_PASSWORD>");
		securityDomainVO.setFlag("required");

		cli.createSecurityDomain(securityDomainVO);
		logger.info("Security Domain SIPWeb criado com sucesso");
	}

	private void createDatasource(JBossCli cli) throws Exception {
		logger.info("Criando Datasource SIPWeb");
		DatasourceVO datasource = new DatasourceVO();
		datasource.setDatasourceName(DATASOURCE_NAME);
		datasource.setJndiName(JNDI_NAME);
		datasource.setConnectionUrl(this.getConnectionUrlFromSipIni());
		datasource.setDriverName("jaybird_2.2.4");
		datasource.setDriverClass("org.firebirdsql.jdbc.FBDriver");
		// Credentials come from the security domain rather than from a user name and password set
		// on the datasource.
		datasource.setSecurityDomain(SECURITY_DOMAIN_NAME);
		datasource.setUseSecurityDomain(true);
		datasource.setMinPoolSize(5);
		datasource.setMaxPoolSize(15);
		// The pool validates connections by running this query, so the target database must have a
		// readable empresa table.
		datasource.setCheckValidConnectionSql("select * from empresa");
		datasource.setTransactionIsolation("TRANSACTION_READ_COMMITTED");
		datasource.setUseCcm(false);
		datasource.setUseJta(true);
		// Prefill opens the minimum of five connections when the pool starts instead of on first
		// use.
		datasource.setPrefill(true);

		cli.createDatasource(datasource);
		logger.info("Datasource SIPWeb criado com sucesso");
		cli.enableDatasource(datasource.getDatasourceName());
		logger.info("Datasource SIPWeb habilitado com sucesso");
	}

	/**
	 * Host and port come from NOME and PORTA in [SERVIDOR], and the path comes from Caminho in
	 * [SIP] with runs of slashes or backslashes made single. For example, srv, 3050 and
	 * D:\Base\SIP.FDB give
	 * jdbc:firebirdsql:srv/3050:D:/Base/SIP.FDB?defaultHoldable=true&encoding=WIN1252. A missing
	 * section or Caminho key ends in a NullPointerException.
	 */
	private String getConnectionUrlFromSipIni()
			throws InvalidFileFormatException, IOException {
		Wini ini = new Wini(new File(params.getSipIni()));
		Profile.Section servidor = ini.get("SERVIDOR");
		String caminho = ini.get("SIP").get("Caminho")
				.replaceAll("(\\\\+|/+)", Matcher.quoteReplacement("/"));
		return new MessageFormat("jdbc:firebirdsql:{0}/{1}:{2}?{3}")
				.format(new Object[] { servidor.get("NOME"),
						servidor.get("PORTA"), caminho, CONNECTION_PARAMS });
	}
}
