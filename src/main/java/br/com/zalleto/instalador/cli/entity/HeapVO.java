/*
 * Carries four JVM memory figures as a serializable bean filled through setters. Each starts at 0
 * and accepts any long, with no check that used fits within committed or max.
 */
package br.com.zalleto.instalador.cli.entity;

import java.io.Serializable;

/**
 * Uso de memoria da JVM, em bytes.
 */
public class HeapVO implements Serializable {

  private static final long serialVersionUID = 1L;

  private long init;
  private long committed;
  private long max;
  private long used;

  public void setInit(long init) {
    this.init = init;
  }

  public void setCommitted(long committed) {
    this.committed = committed;
  }

  public void setMax(long max) {
    this.max = max;
  }

  public void setUsed(long used) {
    this.used = used;
  }

}
