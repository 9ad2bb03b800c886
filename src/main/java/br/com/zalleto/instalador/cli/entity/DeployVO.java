/*
 * Names one server deployment, its enabled flag and runtime name, and the web contexts it serves,
 * as a serializable bean.
 */
package br.com.zalleto.instalador.cli.entity;

import java.io.Serializable;
import java.util.List;

/**
 * Deployment do servidor e os contextos web que ele publica.
 */
public class DeployVO implements Serializable {

  private static final long serialVersionUID = 1L;

  private String name;
  private boolean enabled;
  private String runtimeName;
  /**
   * Kept by reference, not copied, so changes the caller later makes to the list show through
   * getContexts. Null until set.
   */
  private List<String> contexts;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setRuntimeName(String runtimeName) {
    this.runtimeName = runtimeName;
  }

  public List<String> getContexts() {
    return contexts;
  }

  public void setContexts(List<String> contexts) {
    this.contexts = contexts;
  }

}
