package br.com.zalleto.instalador.business;

/**
 * Recebe o andamento de uma tarefa, de 0 a 1.
 */
public interface InstaladorProgress {

    void setProgress(double value);
}
