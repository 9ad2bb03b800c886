/*
 * Holds the settings of one server data source as a mutable, serializable bean. Each setter stores
 * its argument unchanged and each getter returns it, with no validation or conversion. A new
 * instance has null strings, false flags and zero pool sizes, except the validation SQL, which
 * starts preset.
 */
package br.com.zalleto.instalador.cli.entity;

import java.io.Serializable;

/**
 * Data source do servidor. A SQL de validacao padrao e aceita pelo Firebird, pois JBossCli
 * sempre a envia.
 */
public class DatasourceVO implements Serializable {

  /**
   * Kept fixed so instances serialized by one build can be read by another while the fields stay
   * compatible.
   */
  private static final long serialVersionUID = 1L;

  private String datasourceName;
  private String jndiName;
  private String connectionUrl;
  private String driverClass;
  private String driverName;
  private String userName;
  private String password;
  /**
   * Stored independently of useSecurityDomain. Setting either one leaves the other as it was.
   */
  private String securityDomain;
  private boolean useSecurityDomain;
  /**
   * Both pool sizes start at 0 and accept any int, negatives included. Nothing keeps minPoolSize
   * at or below maxPoolSize.
   */
  private int minPoolSize;
  private int maxPoolSize;
  /**
   * Free text, with no check against a set of isolation levels. Null until set.
   */
  private String transactionIsolation;
  private boolean useJta;
  private boolean useCcm;
  private boolean prefill;
  /**
   * The only field with a starting value. Passing null or another query to the setter replaces it,
   * with no fallback to this default.
   */
  private String checkValidConnectionSql = "select 1 from rdb$database";
  /**
   * Starts false, so a new instance reports itself disabled until setEnabled(true) is called.
   */
  private boolean enabled;

  public String getDatasourceName() {
    return datasourceName;
  }

  public void setDatasourceName(String datasourceName) {
    this.datasourceName = datasourceName;
  }

  public String getJndiName() {
    return jndiName;
  }

  public void setJndiName(String jndiName) {
    this.jndiName = jndiName;
  }

  public String getConnectionUrl() {
    return connectionUrl;
  }

  public void setConnectionUrl(String connectionUrl) {
    this.connectionUrl = connectionUrl;
  }

  public String getDriverClass() {
    return driverClass;
  }

  public void setDriverClass(String driverClass) {
    this.driverClass = driverClass;
  }

  public String getDriverName() {
    return driverName;
  }

  public void setDriverName(String driverName) {
    this.driverName = driverName;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getSecurityDomain() {
    return securityDomain;
  }

  public void setSecurityDomain(String securityDomain) {
    this.securityDomain = securityDomain;
  }

  public boolean isUseSecurityDomain() {
    return useSecurityDomain;
  }

  public void setUseSecurityDomain(boolean useSecurityDomain) {
    this.useSecurityDomain = useSecurityDomain;
  }

  public int getMinPoolSize() {
    return minPoolSize;
  }

  public void setMinPoolSize(int minPoolSize) {
    this.minPoolSize = minPoolSize;
  }

  public int getMaxPoolSize() {
    return maxPoolSize;
  }

  public void setMaxPoolSize(int maxPoolSize) {
    this.maxPoolSize = maxPoolSize;
  }

  public String getTransactionIsolation() {
    return transactionIsolation;
  }

  public void setTransactionIsolation(String transactionIsolation) {
    this.transactionIsolation = transactionIsolation;
  }

  public boolean isUseJta() {
    return useJta;
  }

  public void setUseJta(boolean useJta) {
    this.useJta = useJta;
  }

  public boolean isUseCcm() {
    return useCcm;
  }

  public void setUseCcm(boolean useCcm) {
    this.useCcm = useCcm;
  }

  public boolean isPrefill() {
    return prefill;
  }

  public void setPrefill(boolean prefill) {
    this.prefill = prefill;
  }

  public String getCheckValidConnectionSql() {
    return checkValidConnectionSql;
  }

  public void setCheckValidConnectionSql(String checkValidConnectionSql) {
    this.checkValidConnectionSql = checkValidConnectionSql;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

}
