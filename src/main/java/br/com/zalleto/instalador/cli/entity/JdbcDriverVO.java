/*
 * Mutable serializable record describing a JDBC driver: its module or deployment origin,
 * datasource class names, version numbers and JDBC compliance flag. The only logic is getTipo,
 * which builds a label from the module fields when a module name is set and from the deployment
 * name otherwise.
 */
package br.com.zalleto.instalador.cli.entity;

import java.io.Serializable;

public class JdbcDriverVO implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Label prefixes used only by getTipo; because they are non-static and non-transient fields,
   * they are also written whenever an instance is serialized.
   */
  private final String MODULO = "Módulo";
  private final String DEPLOY = "Deploy";

  private String driverName;
  private String deploymentName;
  private String moduleName;
  private String moduleSlot;
  private String datasourceClassName;
  private String xaDatasourceClassName;
  private String className;

  private int majorVersion;
  private int minorVersion;

  private boolean jdbcCompliant;

  public String getDriverName() {
    return driverName;
  }

  public void setDriverName(String driverName) {
    this.driverName = driverName;
  }

  public String getDeploymentName() {
    return deploymentName;
  }

  public void setDeploymentName(String deploymentName) {
    this.deploymentName = deploymentName;
  }

  public String getModuleName() {
    return moduleName;
  }

  public void setModuleName(String moduleName) {
    this.moduleName = moduleName;
  }

  public String getModuleSlot() {
    return moduleSlot;
  }

  public void setModuleSlot(String moduleSlot) {
    this.moduleSlot = moduleSlot;
  }

  public String getDatasourceClassName() {
    return datasourceClassName;
  }

  public void setDatasourceClassName(String datasourceClassName) {
    this.datasourceClassName = datasourceClassName;
  }

  public String getXaDatasourceClassName() {
    return xaDatasourceClassName;
  }

  public void setXaDatasourceClassName(String xaDatasourceClassName) {
    this.xaDatasourceClassName = xaDatasourceClassName;
  }

  public int getMajorVersion() {
    return majorVersion;
  }

  public void setMajorVersion(int majorVersion) {
    this.majorVersion = majorVersion;
  }

  public int getMinorVersion() {
    return minorVersion;
  }

  public void setMinorVersion(int minorVersion) {
    this.minorVersion = minorVersion;
  }

  public boolean isJdbcCompliant() {
    return jdbcCompliant;
  }

  public void setJdbcCompliant(boolean jdbcCompliant) {
    this.jdbcCompliant = jdbcCompliant;
  }

  public String getClassName() {
    return className;
  }

  public void setClassName(String className) {
    this.className = className;
  }

  /**
   * A non-null moduleName selects the module form even when moduleSlot is null, which
   * StringBuilder appends as "null". For example, module "x" with slot "main" gives "Módulo - x -
   * slot: main", and with no module a deployment "d.jar" gives "Deploy - d.jar".
   */
  public String getTipo() {
    StringBuilder tipo = new StringBuilder();
    if (moduleName != null) {
      tipo.append(MODULO).append(" - ").append(moduleName).append(" - slot: ").append(moduleSlot);
    } else {
      tipo.append(DEPLOY).append(" - ").append(deploymentName);
    }

    return tipo.toString();
  }
}
