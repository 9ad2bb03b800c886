/*
 * Records whether the server runs, its state text, and its release codename and version, as a
 * serializable bean filled through setters. running starts false and the three strings start null.
 */
package br.com.zalleto.instalador.cli.entity;

import java.io.Serializable;

/**
 * Estado e versao do servidor.
 */
public class JBossVO implements Serializable {

  private static final long serialVersionUID = 1L;

  private boolean running;
  private String serverState;
  private String releaseCodename;
  private String releaseVersion;

  public void setRunning(boolean running) {
    this.running = running;
  }

  public void setServerState(String serverState) {
    this.serverState = serverState;
  }

  public void setReleaseCodename(String releaseCodename) {
    this.releaseCodename = releaseCodename;
  }

  public void setReleaseVersion(String releaseVersion) {
    this.releaseVersion = releaseVersion;
  }

}
