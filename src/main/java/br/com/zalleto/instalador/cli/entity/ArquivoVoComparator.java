/*
 * Orders files alphabetically by name using String.compareTo, which is case-sensitive.
 */
package br.com.zalleto.instalador.cli.entity;

import java.util.Comparator;

public class ArquivoVoComparator implements Comparator<ArquivoVO> {

  @Override
  public int compare(ArquivoVO o1, ArquivoVO o2) {
    return o1.getNome().compareTo(o2.getNome());
  }

}
