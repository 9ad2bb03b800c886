/*
 * Creates and enables a Firebird datasource when the one named by the subclass is not yet on the
 * server. Subclasses supply only that name; the JNDI name is derived from it, and the connection
 * URL is built from the SIA section of the ini file at params.getSiaIni(). Driver, pool sizes,
 * isolation and transaction settings are fixed here, so every subclass gets the same configuration
 * apart from its name.
 */
package br.com.zalleto.instalador.business.instalar_modulo.control.dependency_resolver;

import br.com.zalleto.instalador.cli.boundary.JBossCli;
import br.com.zalleto.instalador.cli.entity.DatasourceVO;
import br.com.zalleto.instalador.model.Params;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.ini4j.InvalidFileFormatException;
import org.ini4j.Profile;
import org.ini4j.Wini;

public abstract class SiaServiceInfraDependencyResolverBasic implements ModuloServiceInfraDependencyResolver {

    /**
     * Prefix joined to the datasource name; for example IssWebFirebird gives
     * java:/jdbc/IssWebFirebird.
     */
    protected static final String JNDI_NAME = "java:/jdbc/";
    private static final Logger logger = Logger.getLogger(SiaServiceInfraDependencyResolverBasic.class);
    private final Params params;

    protected abstract String getDatasourceName();

    protected String getJndiName() {
        return JNDI_NAME + getDatasourceName();
    }

    public SiaServiceInfraDependencyResolverBasic(Params params) {
        this.params = params;
    }

    /**
     * Creation is skipped when a datasource with this name already exists, so running the
     * installer again leaves an existing definition untouched instead of adding it a second time.
     */
    @Override
    public void resolve(JBossCli cli) throws Exception {
        //Verifica se o datasource necessario ja existe
        if (!cli.checkIfDatasourceExists(getDatasourceName())) {
            createDatasource(cli);
        }
    }

    private void createDatasource(JBossCli cli) throws Exception {
        logger.info("Criando Datasource " + getDatasourceName());
        DatasourceVO datasource = new DatasourceVO();
        datasource.setDatasourceName(getDatasourceName());
        datasource.setJndiName(getJndiName());
        datasource.setConnectionUrl(getConnectionUrlFromIni());
        datasource.setDriverName("jaybird_2.2.4");
        datasource.setDriverClass("org.firebirdsql.jdbc.FBDriver");
        datasource.setUserName("fscsia");
        datasource.setPassword("<db-password>");
        datasource.setMinPoolSize(5);
        datasource.setMaxPoolSize(15);
        datasource.setTransactionIsolation("TRANSACTION_READ_COMMITTED");
        datasource.setUseCcm(false);
        datasource.setUseJta(true);
        cli.createDatasource(datasource);
        logger.info("Datasource criado com sucesso");
        // Enabling is reached only after createDatasource returns normally, and it uses the same
        // name, so a failed creation throws before any enable is attempted.
        cli.enableDatasource(datasource.getDatasourceName());
        logger.info("Datasource habilitado com sucesso");
    }

    private String getConnectionUrlFromIni() throws InvalidFileFormatException, IOException {

        // If the ini file has no SIA section, ini.get returns null and the section lookups below
        // end in a NullPointerException, as does a missing Caminho_Base_Dados key on replaceAll.
        Wini ini = new Wini(new File(params.getSiaIni()));

        Profile.Section section = ini.get("SIA");

        String servidor = section.get("SERVIDOR");
        String porta = section.get("PORTACON");
        // Each run of backslashes or of forward slashes collapses to one forward slash, e.g.
        // C:\\Dados\\BASE.FDB becomes C:/Dados/BASE.FDB.
        String caminho = section.get("Caminho_Base_Dados").replaceAll("(\\\\+|/+)", Matcher.quoteReplacement("/"));

        // Example: SERVIDOR srv, PORTACON 3050 and that path give
        // jdbc:firebirdsql:srv/3050:C:/Dados/BASE.FDB?lc_ctype=WIN1252; the port is a String here,
        // so MessageFormat inserts it without number formatting.
        return new MessageFormat("jdbc:firebirdsql:{0}/{1}:{2}?lc_ctype=WIN1252").format(new Object[]{servidor, porta, caminho});
    }
}
