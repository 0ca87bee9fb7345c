package dralador;

import com.essex.core.EssexApp;
import com.essex.core.EssexSettings;

import java.io.File;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Start of Bulk File Merger software.
 */
public class DralaDor extends Application {
    public static String appVersion = "1.0.0";
    public static String appDetailName = "Bulk File Merger";

    @Override
    public void start(Stage stage) throws Exception {
        // Settings and the log are kept in the application's folder in the user's home.
        File appDir = new File(System.getProperty("user.home"), ".dralador");
        appDir.mkdirs();

        // The controller copies these values when it is constructed, so they are set before the
        // layout is loaded.
        EssexApp.appVersion = appVersion;
        EssexApp.appDetailName = appDetailName;
        EssexApp.logPath = new File(appDir, "dralador.log").getPath();
        EssexApp.logger = Logger.getLogger(DralaDor.class);
        EssexApp.settings = new EssexSettings(new File(appDir, "settings.properties"));

        Logger.getRootLogger().removeAllAppenders();
        Logger.getRootLogger().addAppender(new FileAppender(new PatternLayout("%d %-5p %c - %m%n"), EssexApp.logPath));
        Logger.getRootLogger().setLevel(Level.DEBUG);

        FXMLLoader loader = new FXMLLoader(getClass().getResource("bfm.fxml"));
        Scene scene = new Scene(loader.load());
        BfmController controller = loader.getController();

        stage.setTitle(appDetailName);
        stage.setScene(scene);
        stage.setUserData(controller);
        stage.show();

        controller.onLoaded(scene, stage);
    }

    public static void main(String[] args) {
        launch(args);
    }
}
