/*
 * Checked exception for FTP failures; the String-only constructor stores its text in mensagem,
 * read through getMensagem, while getMessage stays null for it.
 */
package br.com.zalleto.instalador.ftp;

public class FtpException extends Exception {

  private static final long serialVersionUID = 1L;

  private String mensagem;

  public FtpException() {
    super();
  }

  public FtpException(Exception e) {
    super(e);
  }

  public FtpException(String mensagem, String message, Throwable cause) {
    super(message, cause);
    this.mensagem = mensagem;
  }

  public FtpException(String mensagem) {
    super();
    this.mensagem = mensagem;
  }

  public String getMensagem() {
    return mensagem;
  }

}
