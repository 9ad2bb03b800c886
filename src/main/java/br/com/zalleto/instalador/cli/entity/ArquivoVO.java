/*
 * Snapshot of a local file's name, last-modified time and size, read once in the constructor, so
 * later changes to the file show only if the setters are called. Its natural order puts the newest
 * file first, while equality and hashing depend only on the name.
 */
package br.com.zalleto.instalador.cli.entity;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

public class ArquivoVO implements Serializable, Comparable<ArquivoVO> {

  private static final long serialVersionUID = 1L;

  private String nome;
  private Date dataModificacao;
  private long tamanho;
  private final File file;

  public ArquivoVO(File file) {
    this.file = file;
    this.nome = file.getName();
    this.dataModificacao = new Date(file.lastModified());
    this.tamanho = file.length();
  }

  public File getFile() {
    return file;
  }

  public String getNome() {
    return nome;
  }

  public void setNome(String nome) {
    this.nome = nome;
  }

  public Date getDataModificacao() {
    return dataModificacao;
  }

  public void setDataModificacao(Date dataModificacao) {
    this.dataModificacao = dataModificacao;
  }

  public long getTamanho() {
    return tamanho;
  }

  public void setTamanho(long tamanho) {
    this.tamanho = tamanho;
  }

  public long getTamanhoEmKB() {
    return Math.round(tamanho / 1024);
  }

  /**
   * Names longer than 20 characters keep their first 20 and gain "...", so a 25-character name
   * comes back as 23 characters.
   */
  public String getNomeTruncado() {
    if (nome.length() > 20) {
      return nome.substring(0, 20).concat("...");
    }
    return nome;
  }

  /**
   * Compares the other file's date against this one, which reverses the usual order, so sorting a
   * list puts the most recently modified file first.
   */
  @Override
  public int compareTo(ArquivoVO o) {
    return o.getDataModificacao().compareTo(this.getDataModificacao());
  }

  @Override
  public String toString() {
    return "{" + "nome=" + nome + ", dataModificacao=" + dataModificacao + ", tamanho=" + tamanho + '}';
  }

  @Override
  public int hashCode() {
    return (nome == null) ? 0 : nome.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final ArquivoVO other = (ArquivoVO) obj;
    if ((this.nome == null) ? (other.nome != null) : !this.nome.equals(other.nome)) {
      return false;
    }
    return true;
  }

}
