/*
 * Adapts a JavaFX ProgressIndicator to InstaladorProgress by forwarding each progress value
 * straight to the wrapped control.
 */
package br.com.zalleto.instalador.javafx;

import br.com.zalleto.instalador.business.InstaladorProgress;

import javafx.scene.control.ProgressIndicator;

public class InstaladorProgressBarFxImpl implements InstaladorProgress {

    private ProgressIndicator pgbr;

    public InstaladorProgressBarFxImpl(ProgressIndicator pgbr) {
        this.pgbr = pgbr;
    }

    @Override
    public void setProgress(double value) {
        pgbr.setProgress(value);
    }

}
