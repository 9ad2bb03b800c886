package br.com.zalleto.instalador.business;

/**
 * Progresso que nao mostra nada.
 */
public class InstaladorProgressNullObj implements InstaladorProgress {

    @Override
    public void setProgress(double value) {
    }
}
