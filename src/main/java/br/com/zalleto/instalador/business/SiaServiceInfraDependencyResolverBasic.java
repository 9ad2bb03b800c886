/*
 * Makes sure a Firebird datasource exists on the application server. resolve asks the JBossCli
 * whether the datasource named by the subclass exists. Only when it is absent does it build a
 * DatasourceVO from fixed driver, pool and credential settings plus a connection URL read from the
 * SIA ini file named in Params, then create and enable it.
 */
package br.com.zalleto.instalador.business;

import br.com.zalleto.instalador.business.instalar_modulo.control.dependency_resolver.ModuloServiceInfraDependencyResolver;
import br.com.zalleto.instalador.model.Params;
import br.com.zalleto.instalador.cli.boundary.JBossCli;
import br.com.zalleto.instalador.cli.entity.DatasourceVO;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.ini4j.InvalidFileFormatException;
import org.ini4j.Profile;
import org.ini4j.Wini;

public abstract class SiaServiceInfraDependencyResolverBasic implements ModuloServiceInfraDependencyResolver {
    protected static final String JNDI_NAME = "java:/jdbc/";
    private static final Logger logger = Logger
            .getLogger(SiaServiceInfraDependencyResolverBasic.class);
    private Params params;

    /**
     * Subclasses supply the single name used for the existence check, the datasource name and the
     * JNDI suffix, so it must stay the same between runs or each run would create another
     * datasource.
     */
    protected abstract String getDatasourceName();

    protected String getJndiName() {
        return JNDI_NAME + this.getDatasourceName();
    }

    public SiaServiceInfraDependencyResolverBasic(Params params) {
        this.params = params;
    }

    @Override
    public void resolve(JBossCli cli) throws Exception {
        // Skipping an existing datasource lets the installer run again without touching one
        // already configured.
        if (!cli.checkIfDatasourceExists(getDatasourceName())) {
            createDatasource(cli);
        }
    }

    private void createDatasource(JBossCli cli) throws Exception {
        logger.info("Criando Datasource " + this.getDatasourceName());
        DatasourceVO datasource = new DatasourceVO();
        datasource.setDatasourceName(this.getDatasourceName());
        datasource.setJndiName(this.getJndiName());
        datasource.setConnectionUrl(this.getConnectionUrlFromIni());
        datasource.setDriverName("jaybird_2.2.4");
        datasource.setDriverClass("org.firebirdsql.jdbc.FBDriver");
        datasource.setUserName("fscsia");
        datasource.setPassword("<DB_PASSWORD>");
        datasource.setMinPoolSize(5);
        datasource.setMaxPoolSize(15);
        datasource.setTransactionIsolation("TRANSACTION_READ_COMMITTED");
        datasource.setUseCcm(false);
        datasource.setUseJta(true);
        // Creation must come before enabling, since the enable call addresses the datasource by
        // the name just registered.
        cli.createDatasource(datasource);
        logger.info("Datasource criado com sucesso");
        cli.enableDatasource(datasource.getDatasourceName());
        logger.info("Datasource habilitado com sucesso");
    }

    /**
     * Reads SERVIDOR, PORTACON and Caminho_Base_Dados from the [SIA] section; a missing section or
     * path key ends in a NullPointerException.
     */
    private String getConnectionUrlFromIni()
            throws InvalidFileFormatException, IOException {
        Wini ini = new Wini(new File(params.getSiaIni()));
        Profile.Section section = ini.get("SIA");
        String servidor = section.get("SERVIDOR");
        String porta = section.get("PORTACON");
        // Runs of backslashes or slashes collapse to a single slash, so C:\Dados\\SIA.FDB becomes
        // C:/Dados/SIA.FDB.
        String caminho = section.get("Caminho_Base_Dados").replaceAll(
                "(\\\\+|/+)", Matcher.quoteReplacement("/"));
        // The arguments are strings, so MessageFormat inserts them without number formatting:
        // localhost, 3050 and that path give
        // jdbc:firebirdsql:localhost/3050:C:/Dados/SIA.FDB?lc_ctype=WIN1252.
        return new MessageFormat("jdbc:firebirdsql:{0}/{1}:{2}?lc_ctype=WIN1252")
                .format(new Object[] { servidor, porta, caminho });
    }
}
