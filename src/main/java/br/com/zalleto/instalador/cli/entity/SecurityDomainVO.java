/*
 * Describes one security domain with a single login module and its credentials, as a serializable
 * bean. Setters store values as given, and name, cacheType, flag, username and password start
 * null.
 */
package br.com.zalleto.instalador.cli.entity;

import java.io.Serializable;

/**
 * Dominio de seguranca com um login module. O padrao e o SecureIdentity, cuja senha e
 * codificada por JBossCli, em autenticacao classic.
 */
public class SecurityDomainVO implements Serializable {

  private static final long serialVersionUID = 1L;

  private String name;
  private String cacheType;
  /**
   * setLoginModule may replace this default with any text, null included.
   */
  private String loginModule = "SecureIdentity";
  private String flag;
  private String username;
  private String password;
  /**
   * Has no setter, so getAuthentication returns this starting value for every instance.
   */
  private String authentication = "classic";
  private boolean changePassword;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setCacheType(String cacheType) {
    this.cacheType = cacheType;
  }

  public String getLoginModule() {
    return loginModule;
  }

  public void setLoginModule(String loginModule) {
    this.loginModule = loginModule;
  }

  public String getFlag() {
    return flag;
  }

  /**
   * Null until set. No check limits it to particular flag values.
   */
  public void setFlag(String flag) {
    this.flag = flag;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getAuthentication() {
    return authentication;
  }

  public boolean getChangePassword() {
    return changePassword;
  }

}
