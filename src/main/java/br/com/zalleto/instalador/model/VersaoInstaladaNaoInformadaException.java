/*
 * Checked exception that Modulo.isUpdate throws when the installed version is null.
 */
package br.com.zalleto.instalador.model;

public class VersaoInstaladaNaoInformadaException extends Exception {

    private static final long serialVersionUID = 1L;

    public VersaoInstaladaNaoInformadaException(String msg) {
        super(msg);
    }
}
