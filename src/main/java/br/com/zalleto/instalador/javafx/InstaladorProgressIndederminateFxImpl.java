/*
 * Implements InstaladorProgress as a no-op: the constructor ignores the given indicator and
 * setProgress discards every value.
 */
package br.com.zalleto.instalador.javafx;

import br.com.zalleto.instalador.business.InstaladorProgress;

import javafx.scene.control.ProgressIndicator;

public class InstaladorProgressIndederminateFxImpl implements InstaladorProgress {

	public InstaladorProgressIndederminateFxImpl(ProgressIndicator pgin) {

	}

	@Override
	public void setProgress(double value) {
	}

}
