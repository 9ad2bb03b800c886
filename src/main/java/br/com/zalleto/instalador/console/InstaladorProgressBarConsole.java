/*
 * Draws a 50-character text progress bar on standard output for a fraction from 0 to 1,
 * overwriting the same console line on each call and ending the line when the value is exactly 1.
 */
package br.com.zalleto.instalador.console;

import br.com.zalleto.instalador.business.InstaladorProgress;

public class InstaladorProgressBarConsole implements InstaladorProgress  {

    @Override
    public void setProgress(double value) {
        int width = 50; // progress bar width in chars

        StringBuilder sb = new StringBuilder();
        sb.append("\r");
        sb.append("[");
        int i = 0;
        // Fills i + 1 cells up to value*width, so 0.5 gives 26 '=' and leaves i at 26, followed by
        // '>' and 24 spaces; 1.0 gives 51 '=' and no arrow.
        for (; i <= (int) (value*width); i++) {
            sb.append("=");
        }
        if(i <= width){
            sb.append(">");
        }
        for (; i < width; i++) {
            sb.append(" ");
        }

        sb.append("] ");
        // Prints the percentage with two decimals, e.g. 0.5 becomes "50.00%".
        sb.append(String.format("%2.2f", value*100) + "%");
        if (value == 1) {
            sb.append("\n");
        }
        System.out.print(sb.toString());

    }

}
