/*
 * Starts the application inside the test JVM and gives the tests their shared handles: the stage,
 * the controller the app stores as the stage's user data, and helpers that run code on the JavaFX
 * thread, find nodes by id, click them and read the shown dialog. start deletes the settings file
 * in the .dralador folder of the user's home and writes only the given settings before launching;
 * restart opens a new stage on whatever settings are saved then. startServer runs the licence
 * server script as a child java process that is destroyed when the JVM exits. waitFor polls for
 * effects that arrive later, for up to ten seconds.
 */
package dralador;

import com.essex.core.EssexSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

/**
 * Starts the application as a user does, with settings the test gives, and drives it on the
 * JavaFX thread.
 */
class TestApp {
    /**
     * The app's folder in the user's home; start deletes and rewrites settings.properties here.
     */
    static final File APP_DIR = new File(System.getProperty("user.home"), ".dralador");
    /**
     * start deletes this file and opened() reads it, giving an empty string when it is absent.
     */
    static final Path OPENED = Path.of("target", "opened.txt");

    /**
     * A licence server address where nothing answers.
     */
    static final String UNREACHABLE = "http://localhost:1";

    /**
     * Settings of a start that makes no update check and reaches no licence server.
     */
    static final Map<String, String> OFFLINE = Map.of("neverCheckUpdateOnStart", "true",
            "license_server", UNREACHABLE);

    /**
     * Both are set by restart; each restart replaces them with the new stage and its controller.
     */
    static Stage stage;
    static BfmController controller;

    /**
     * Start the stand-in licence server as a process.
     * @return its base URL
     */
    static String startServer(String version) throws Exception {
        int port;
        // Port 0 lets the OS choose a free port, which is released again when the socket closes so
        // the server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the single-file script with the same Java as the tests, relative to the working
        // directory, with error output merged so the line read below comes from either stream.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LicenseServer.java",
                String.valueOf(port), version).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Blocks until the process prints its first line, which the script prints after it starts
        // listening.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        return "http://localhost:" + port;
    }

    /**
     * Start the application afresh with these settings only.
     */
    static void start(Map<String, String> settings) throws Exception {
        // The old file is deleted before EssexSettings opens it, so only the given keys end up in
        // it.
        APP_DIR.mkdirs();
        Files.deleteIfExists(OPENED);
        new File(APP_DIR, "settings.properties").delete();
        EssexSettings file = new EssexSettings(new File(APP_DIR, "settings.properties"));
        settings.forEach(file::set);
        try {
            // Platform.startup works once per JVM; a later test class gets IllegalStateException
            // here, which is ignored.
            Platform.startup(() -> { });
        } catch (IllegalStateException e) {
            // Started already.
        }
        restart();
    }

    /**
     * Start the application again, on the settings it left.
     */
    static void restart() throws Exception {
        // A Stage may only be built on the JavaFX thread; the previous stage is not closed here.
        fx(() -> {
            stage = new Stage();
            new DralaDor().start(stage);
            return controller = (BfmController) stage.getUserData();
        });
    }

    /**
     * Queues call on the JavaFX thread and blocks the test thread on its result; an exception
     * thrown there comes back wrapped in ExecutionException, and after 20 seconds a
     * TimeoutException ends the wait.
     */
    static <T> T fx(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    static void fx(Runnable action) throws Exception {
        // Executors.callable wraps the action into a Callable returning null.
        fx(Executors.callable(action));
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T node(String id) {
        // The cast is unchecked: T is the type the caller expects, so a wrong type fails with
        // ClassCastException at the call site, and an unknown id gives null.
        return (T) stage.getScene().lookup("#" + id);
    }

    static void click(Node node) {
        // A synthesized single primary-button click at the node's origin with no modifier keys;
        // only MOUSE_CLICKED handlers receive it, as no press or release is sent.
        node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null));
    }

    /**
     * @return the title of the dialog shown, or null when none is shown
     */
    static String dialogTitle() throws Exception {
        return fx(() -> {
            // The title is the first label of the panel holding the centre box, and that panel's
            // parent's visibility decides whether a dialog counts as shown.
            Node panel = controller.dialogs.getCenterVbox().getParent();
            return panel.getParent().isVisible() ? ((Label) panel.lookup(".label")).getText() : null;
        });
    }

    static String dialogText() throws Exception {
        return fx(() -> {
            // The message is the first label inside the centre box; an empty string when the box
            // holds none.
            Node label = controller.dialogs.getCenterVbox().lookup(".label");
            return label == null ? "" : ((Label) label).getText();
        });
    }

    static String opened() throws Exception {
        return Files.exists(OPENED) ? Files.readString(OPENED) : "";
    }

    interface Check {
        boolean test() throws Exception;
    }

    static void waitFor(Check condition) throws Exception {
        // 200 tries 50 ms apart give the 10 s in the message; the condition may itself call fx.
        for (int i = 0; i < 200; i++) {
            if (condition.test()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in 10 s");
    }
}
