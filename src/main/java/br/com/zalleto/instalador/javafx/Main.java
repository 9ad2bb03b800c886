/*
 * Starts the JavaFX installer window. start first attaches the GUI and console appenders to the
 * log4j root logger. It then loads the window icon and the Main.fxml layout from the classpath and
 * shows them in a fixed-size scene. Any exception during start is printed, and the window is then
 * not shown.
 */
package br.com.zalleto.instalador.javafx;

import java.io.InputStream;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class Main extends Application {

    @Override
    public void start(Stage primaryStage) {
        try {
            // Logging is set up before the layout loads, so log output produced while loading is
            // already captured.
            initLog();
            primaryStage.setResizable(false);
            // getResource returns null when icon.png is absent, which ends in an exception caught
            // below.
            try (InputStream icone = getClass().getClassLoader().getResource("icon.png").openStream()) {
                primaryStage.getIcons().add(new Image(icone));
            }
            Group rootGroup = FXMLLoader.load(getClass().getClassLoader().getResource("Main.fxml"));
            Scene scene = new Scene(rootGroup, 665, 530);
            primaryStage.setScene(scene);
            primaryStage.setTitle("Instala\u00c3\u00a7\u00c3\u00a3o e Configura\u00c3\u00a7\u00c3\u00a3o de M\u00c3\u00b3dulos Java");
            primaryStage.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
        launch(args);
    }

    private void initLog() {
        InstaladorLogAppenderFx gui = new InstaladorLogAppenderFx();
        String pattern = "%m%n";
        // This layout is used only for the summary area, since the detail line builds its own
        // timestamp.
        gui.setLayout(new PatternLayout(pattern));
        gui.setThreshold(Level.ALL);
        Logger.getRootLogger().addAppender(gui);

        ConsoleAppender console = new ConsoleAppender(); //create appender
        //configure the appender
        pattern = "%d{yyyy-MM-dd HH:mm:ss} %-5p: %m%n";
        console.setLayout(new PatternLayout(pattern));
        console.setThreshold(Level.ALL);
        // activateOptions opens the console appender's output stream; without it the appender has
        // nowhere to write.
        console.activateOptions();
        //add appender to the root logger
        Logger.getRootLogger().addAppender(console);
    }
}
