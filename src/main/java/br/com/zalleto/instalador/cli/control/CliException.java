/*
 * Checked exception for the command line layer that carries an optional mensagem apart from the
 * standard Throwable message; the String-only constructor leaves getMessage null.
 */
package br.com.zalleto.instalador.cli.control;

public class CliException extends Exception {

  private static final long serialVersionUID = 1L;

  private String mensagem;

  public CliException() {
    super();
  }

  public CliException(Exception e) {
    super(e);
  }

  public CliException(String mensagem, String message, Throwable cause) {
    super(message, cause);
    this.mensagem = mensagem;
  }

  public CliException(String mensagem) {
    super();
    this.mensagem = mensagem;
  }

  public String getMensagem() {
    return mensagem;
  }

}
