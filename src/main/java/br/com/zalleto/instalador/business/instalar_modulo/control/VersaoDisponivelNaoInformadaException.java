/*
 * Checked exception that carries only a message to its caller; it adds nothing beyond Exception.
 */
package br.com.zalleto.instalador.business.instalar_modulo.control;

public class VersaoDisponivelNaoInformadaException extends Exception {

    private static final long serialVersionUID = 1L;

    public VersaoDisponivelNaoInformadaException(String msg) {
        super(msg);
    }
}
