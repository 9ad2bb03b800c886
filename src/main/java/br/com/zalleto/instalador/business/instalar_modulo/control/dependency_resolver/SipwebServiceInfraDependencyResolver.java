/*
 * Prepares the SipWeb server resources: a security domain holding the database login and a
 * Firebird datasource that authenticates through it. resolve checks each by name and creates only
 * what is missing, handling the domain first because the datasource definition refers to it. The
 * connection URL comes from the SERVIDOR and SIP sections of the ini file at params.getSipIni(),
 * with fixed driver parameters appended as its query string.
 */
package br.com.zalleto.instalador.business.instalar_modulo.control.dependency_resolver;

import br.com.zalleto.instalador.cli.boundary.JBossCli;
import br.com.zalleto.instalador.cli.entity.DatasourceVO;
import br.com.zalleto.instalador.cli.entity.SecurityDomainVO;
import br.com.zalleto.instalador.model.Params;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.ini4j.InvalidFileFormatException;
import org.ini4j.Profile;
import org.ini4j.Wini;

public class SipwebServiceInfraDependencyResolver implements ModuloServiceInfraDependencyResolver {

    public static final String DATASOURCE_NAME = "SipWebFirebird";
    /**
     * Resolves to java:/SipWebFirebird, without the jdbc segment that the SIA-based resolvers put
     * in their JNDI names.
     */
    private static final String JNDI_NAME = "java:/" + DATASOURCE_NAME;
    private static final String SECURITY_DOMAIN_NAME = "SipwebSecurityDomain";
    /**
     * Appended after the database path as the query string of the connection URL.
     */
    public static final String CONNECTION_PARAMS = "defaultHoldable=true&encoding=WIN1252";
    private static final Logger logger = Logger.getLogger(SipwebServiceInfraDependencyResolver.class);

    private final Params params;

    public SipwebServiceInfraDependencyResolver(Params params) {
        this.params = params;
    }

    @Override
    public void resolve(JBossCli cli) throws Exception {
        // The domain comes first because the datasource created below names it for its
        // credentials, so it has to exist when the datasource is defined.
        if (!cli.checkIfSecurityDomainExists(SECURITY_DOMAIN_NAME)) {
            createSecurityDomain(cli);
        }
        if (!cli.checkIfDatasourceExists(DATASOURCE_NAME)) {
            createDatasource(cli);
        }
    }

    private void createSecurityDomain(JBossCli cli) throws Exception {
        logger.info("Criando SIPWeb Security Domain");
        SecurityDomainVO securityDomainVO = new SecurityDomainVO();
        securityDomainVO.setName(SECURITY_DOMAIN_NAME);
        securityDomainVO.setUsername("fscsip");
        securityDomainVO.setPassword("<db-password>");
        securityDomainVO.setFlag("required");
        cli.createSecurityDomain(securityDomainVO);
        logger.info("Security Domain SIPWeb criado com sucesso");
    }

    private void createDatasource(JBossCli cli) throws Exception {
        logger.info("Criando Datasource SIPWeb");
        DatasourceVO datasource = new DatasourceVO();
        datasource.setDatasourceName(DATASOURCE_NAME);
        datasource.setJndiName(JNDI_NAME);
        datasource.setConnectionUrl(getConnectionUrlFromSipIni());
        datasource.setDriverName("jaybird_2.2.4");
        datasource.setDriverClass("org.firebirdsql.jdbc.FBDriver");
        // Credentials come from the security domain rather than from a user name and password set
        // on the datasource.
        datasource.setSecurityDomain(SECURITY_DOMAIN_NAME);
        datasource.setUseSecurityDomain(true);
        datasource.setMinPoolSize(5);
        datasource.setMaxPoolSize(15);
        // Query the pool runs to validate a connection; with prefill the pool opens its minimum of
        // 5 connections up front.
        datasource.setCheckValidConnectionSql("select * from empresa");
        datasource.setTransactionIsolation("TRANSACTION_READ_COMMITTED");
        datasource.setUseCcm(false);
        datasource.setUseJta(true);
        datasource.setPrefill(true);
        cli.createDatasource(datasource);
        logger.info("Datasource SIPWeb criado com sucesso");
        cli.enableDatasource(datasource.getDatasourceName());
        logger.info("Datasource SIPWeb habilitado com sucesso");
    }

    private String getConnectionUrlFromSipIni() throws InvalidFileFormatException, IOException {

        Wini ini = new Wini(new File(params.getSipIni()));

        Profile.Section servidorSection = ini.get("SERVIDOR");
        Profile.Section sipSection = ini.get("SIP");

        // Runs of backslashes or slashes become one slash, e.g. D:\\sip\\SIP.FDB turns into
        // D:/sip/SIP.FDB; a missing SIP section or Caminho key ends in a NullPointerException.
        String caminho = sipSection.get("Caminho").replaceAll("(\\\\+|/+)", Matcher.quoteReplacement("/"));

        // Example: NOME srv, PORTA 3050 and that path give
        // jdbc:firebirdsql:srv/3050:D:/sip/SIP.FDB?defaultHoldable=true&encoding=WIN1252.
        return new MessageFormat("jdbc:firebirdsql:{0}/{1}:{2}?{3}").format(new Object[]{servidorSection.get("NOME"), servidorSection.get("PORTA"), caminho, CONNECTION_PARAMS});
    }
}
