/*
 * Outcome codes for an executed operation, including rollback and required restart.
 */
package br.com.zalleto.instalador.cli.entity;

public enum Status {

  SUCCESS,
  ROLLED_BACK,
  NOT_EXECUTED,
  FAILED,
  CONFIGURATION_MODIFIED_REQUIRES_RESTART
}
