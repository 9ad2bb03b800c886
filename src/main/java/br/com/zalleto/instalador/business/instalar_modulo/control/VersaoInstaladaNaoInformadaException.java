/*
 * Checked exception holding just a caller-supplied message, with no fields or behaviour beyond
 * Exception itself.
 */
package br.com.zalleto.instalador.business.instalar_modulo.control;

public class VersaoInstaladaNaoInformadaException extends Exception {

    private static final long serialVersionUID = 1L;

    public VersaoInstaladaNaoInformadaException(String msg) {
        super(msg);
    }
}
