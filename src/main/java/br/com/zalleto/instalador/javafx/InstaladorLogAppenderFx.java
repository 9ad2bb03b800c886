/*
 * Records every log4j event as a timestamped line in a shared in-memory list and mirrors that line
 * into a detailed text area. INFO, WARN and ERROR events are also formatted with the appender's
 * layout and sent to a summary text area. Both text areas are static and set separately through
 * the setters. Events logged before a text area is set reach only the list. saveToFile writes the
 * whole list to disk.
 */
package br.com.zalleto.instalador.javafx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.TextArea;

import org.apache.log4j.Level;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggingEvent;

public class InstaladorLogAppenderFx extends WriterAppender {

    private static volatile TextArea lowLevelTextArea = null;
    private static volatile TextArea highLevelTextArea = null;
    /**
     * The list is synchronized because append may be called from any logging thread while
     * saveToFile reads it.
     */
    private volatile static List<String> logdetail = Collections.synchronizedList(new ArrayList<>());
    /**
     * The single argument, the event time in epoch milliseconds, is reused by each field to build
     * a bracketed year-month-day hour:minute:second stamp.
     */
    private final static String DETAIL_MSG_FORMAT = "[%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS]";

    public static void setTextAreaLowLevel(TextArea value) {
        lowLevelTextArea = value;
    }

    public static void setTextAreaHighLevel(TextArea value) {
        highLevelTextArea = value;
    }

    @Override
    public void append(LoggingEvent loggingEvent) {
        // The level is padded to five characters so messages line up, as "INFO " beside "ERROR".
        String logdetailMessage = String.format(DETAIL_MSG_FORMAT, loggingEvent.timeStamp) + " "
                + String.format("%-5s", loggingEvent.getLevel().toString())
                + ": "
                + loggingEvent.getMessage().toString() + "\n";
        logdetail.add(logdetailMessage);
        if (highLevelTextArea != null) {
            appendMessageToTextArea(logdetailMessage, highLevelTextArea);
        }
        // Levels are compared by identity with the log4j constants, so DEBUG, TRACE and FATAL
        // events go only to the detail list and area.
        if (loggingEvent.getLevel() == Level.INFO || loggingEvent.getLevel() == Level.ERROR || loggingEvent.getLevel() == Level.WARN) {
            String message = this.layout.format(loggingEvent);
            appendMessageToTextArea(message, lowLevelTextArea);
        }

    }

    private void appendMessageToTextArea(final String message, final TextArea textArea) {
        try {
            // appendText must run on the JavaFX application thread, while append can be called
            // from any thread, so the update is queued with runLater.
            Platform.runLater(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (textArea != null) {
                            textArea.appendText(message);
                        }
                    } catch (Throwable t) {
                        System.out.println("Unable to append log to text area: " + t.getMessage());
                    }
                }
            });
        } catch (IllegalStateException e) {
            // FX toolkit not running yet; the event is kept only in logdetail.
        }
    }

    public static void saveToFile(File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            // The whole iteration holds the list's lock, because iterating a synchronized list is
            // not itself synchronized.
            synchronized (logdetail) {
                for (String logitem : logdetail) {
                    // getBytes uses the platform default charset.
                    out.write(logitem.getBytes());
                }
            }
            out.flush();
        }
    }
}
