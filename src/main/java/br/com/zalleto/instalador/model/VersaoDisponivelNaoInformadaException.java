/*
 * Checked exception that Modulo.isUpdate throws when the available version is null.
 */
package br.com.zalleto.instalador.model;

public class VersaoDisponivelNaoInformadaException extends Exception {

    private static final long serialVersionUID = 1L;

    public VersaoDisponivelNaoInformadaException(String msg) {
        super(msg);
    }
}
