/*
 * Drives the window of a tool that combines several spreadsheet files (xls, xlsx, xlsm) into one.
 * onLoaded must run first: it wires the event handlers, sets the starting control states, creates
 * the shared dialogs and status bar, and restores the saved file list. A change to the file list
 * drives onFilesListChange, which enables controls and picks a default output type. mergeFiles
 * asks where to save, hands the file names to an XlsMerger on a background Task, and reports on
 * the JavaFX thread when it ends. License checks and update checks also run on background threads,
 * and their results reach the UI through Platform.runLater.
 */
package dralador;

import com.essex.core.EssexApp;
import com.essex.core.EssexDialogs;
import com.essex.core.EssexLanguageBroker;
import com.essex.core.EssexLicense;
import com.essex.core.EssexListCellVal;
import com.essex.core.EssexListEvent;
import com.essex.core.EssexListView;
import com.essex.core.EssexSettings;
import com.essex.core.EssexStatusBar;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.DragEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

import org.apache.log4j.Logger;

/**
 *  Controller of Bulk File Merger software.
 */
public class BfmController implements Initializable {
    @FXML private Button addFileBtn;
    @FXML private EssexListView filesList;
    @FXML private Button clearTableBtn;
    @FXML private Button mergeBtn;
    @FXML private Button removeItemBtn;
    @FXML private Button helpBtn;
    @FXML private AnchorPane rootPane;

    @FXML private MenuItem activateMenu;
    @FXML private MenuItem updatesMenu;
    @FXML private MenuItem closeMenu;
    @FXML private ProgressBar progressBar;
    @FXML private CheckBox openCheckbox;

    @FXML private ChoiceBox saveAsChoiceBox;
    @FXML private Label dragLabel;
    @FXML private Label dragOR;
    @FXML private Button dragBtn;
    @FXML private VBox dragVbox;

    /**
     * Public, unlike the other injected controls, so code outside this class can also reach it;
     * mergeFiles shows it and empties its text when a merge starts.
     */
    @FXML public Label progressBarLabel;

    /**
     * Becomes true on the first mouse click on the save-as choice box and is never reset. From
     * then on, onFilesListChange no longer overrides the user's output type with the most common
     * extension.
     */
    private boolean saveAsChoosed = false;
    /**
     * Settings key that holds a Boolean. True means the startup update check in onLoaded is
     * skipped. The checkbox in showUpdateDialog writes it.
     */
    private String checkUpdatesOnStartProp = "neverCheckUpdateOnStart";

    /**
     * These are taken from EssexApp's static fields when the controller is constructed, so those
     * fields must already be set by then.
     */
    public Logger logger = EssexApp.logger;

    public EssexSettings settings = EssexApp.settings;
    public EssexLicense licenseEngine = EssexLicense.getInstance();
    /**
     * Null until onLoaded creates it from rootPane. Every dialog method below depends on onLoaded
     * having run.
     */
    public EssexDialogs dialogs;
    /**
     * Assigned late in onLoaded, after the background license check has started, so code that may
     * run before then checks it for null.
     */
    public EssexStatusBar statusBar;

    /**
     * Left empty: all setup happens in onLoaded, which receives the Scene and Stage that this
     * method does not get.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    /**
     * The steps run in a fixed order. Handlers go first, then the background license check, then
     * the empty-list control state and the dialogs. The update check follows, then the status bar
     * and the list callback. The saved list loads last, so its change callback finds every control
     * and the status bar in place.
     */
    public void onLoaded(Scene scene, Stage stage) {
        baseEvents();
        isLicenseValid();

        // The progress widgets stay hidden except while a merge runs.
        progressBar.setVisible(false);
        progressBarLabel.setVisible(false);

        filesList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // These states match an empty list: nothing to remove, clear or merge, and the drop zone
        // is shown.
        removeItemBtn.setDisable(true);
        clearTableBtn.setDisable(true);
        mergeBtn.setDisable(true);
        saveAsChoiceBox.setDisable(true);
        dragLabel.setVisible(true);
        dragOR.setVisible(true);
        dragBtn.setVisible(true);
        dragVbox.setVisible(true);

        //Select default save as choice
        saveAsChoiceBox.getSelectionModel().selectFirst();

        // dialogs must exist before updatesCheck below, because that check may post a dialog from
        // its background task.
        dialogs = new EssexDialogs(rootPane);

        // Ctrl+D, checked on key release anywhere in the scene, opens the log file with the
        // system's default handler.
        final KeyCombination debug = new KeyCodeCombination(KeyCode.D, KeyCombination.CONTROL_DOWN);

        scene.addEventHandler(KeyEvent.KEY_RELEASED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent keyEvent) {
                if (debug.match(keyEvent)) {
                    EssexApp.systemOpenFile(new File(EssexApp.logPath));
                }
            }
        });

        // A stored true suppresses the check. A missing key (null) or false lets it run, so a new
        // install checks by default.
        Boolean neverCheckUpdate = settings.getBoolean(checkUpdatesOnStartProp);

        // Passing true makes the check silent except when a newer version is found.
        if (neverCheckUpdate == null || neverCheckUpdate.equals(false)) {
            updatesCheck(true);
        }


        statusBar = new EssexStatusBar(rootPane);
        filesList.setAllowedExtensions(new String[]{"xls", "xlsx", "xlsm"});
        // The callback first updates the controls for the new list, then saves the list to
        // settings so it comes back on the next start.
        filesList.setOnFilesListChange(new EssexListEvent() {
            @Override
            public void handle() {
                onFilesListChange();
                filesList.saveListInSettings();
            }
        });

        // Restoring the list after the callback is registered fires onFilesListChange, so the
        // buttons and the save-as default match the restored files.
        filesList.loadListFromSettings();

    }

    /**
     * mergeFiles passes this controller to XlsMerger through this method.
     */
    public BfmController getController() {
        return this;
    }

    /**
     * Despite the name, returns nothing. It runs licenseEngine.checkValidate on a new thread so
     * the UI is not blocked, then refreshes the status bar on the JavaFX thread.
     */
    public void isLicenseValid() {
        Task job = new Task<Integer>() {
            @Override
            protected Integer call() throws Exception {
                licenseEngine.checkValidate();

                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        // statusBar may still be null if this runs before onLoaded has created it.
                        if(statusBar != null) {
                            statusBar.refreshData();
                        }
                    }
                });

                return 1;
            }
        };

        Thread worker = new Thread(job);
        worker.start();
    }

    public void baseEvents() {

        // Any click, even one that keeps the current value, counts as the user choosing the output
        // type and stops automatic selection.
        saveAsChoiceBox.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (!saveAsChoosed)
                {
                    logger.debug("Got mouse click event on merge as choice box, preventing auto-select...");
                    saveAsChoosed = true;
                }
            }
        });

        // The drop-zone VBox sits over the empty list, so drag-over and drop events on it are
        // passed to the list. Dropping files on the placeholder then works like dropping them on
        // the list.
        dragVbox.setOnDragDropped(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent dragEvent) {
                filesList.onDragDropped(dragEvent);
            }
        });

        dragVbox.setOnDragOver(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent dragEvent) {
                filesList.onDragOver(dragEvent);
            }
        });

        // Any change of the selected item enables Remove. onFilesListChange disables it again when
        // the list becomes empty.
        filesList.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Object>() {
            public void changed(ObservableValue<? extends Object> observableValue, Object o, Object o2) {
                removeItemBtn.setDisable(false);
            }
        });

        removeItemBtn.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                filesList.removeSelected();
            }
        });

        activateMenu.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                showLicenseEnter();
            }
        });

        helpBtn.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                EssexApp.openWebpage(getHelpUrl());
            }
        });

        // Platform.exit ends the JavaFX application from the menu.
        closeMenu.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                Platform.exit();
            }
        });

        // A manual check passes false, so the user also sees a confirmation or an error.
        updatesMenu.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                updatesCheck(false);
            }
        });
    }

    /**
     * Check for application updates.
     * @param isOnStart if enabled than it's called on application start and missing new update error can not happen
     */
    public void updatesCheck(final Boolean isOnStart) {

        // Kept in a final local so the anonymous Task and its failure handler can read it. Startup
        // checks set it false, manual checks set it true.
        final Boolean showAfterwards = !isOnStart;

        Task job = new Task<Void>() {
            @Override
            public Void call() throws Exception {
                // Runs on the worker thread. A null result ends the task with no dialog at all,
                // even for a manual check.
                final String version = licenseEngine.getLatestVersion();

                if (version != null) {
                    // A positive comparison means the published version is newer than the running
                    // one. For example, latest 2.1 against current 2.0 shows the update dialog.
                    if (EssexApp.compareVersions(version, DralaDor.appVersion) > 0) {
                        logger.debug("New version is available: " + version + "; Current: " + DralaDor.appVersion + ";");

                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                showUpdateDialog(version);
                            }});

                    } else if (showAfterwards) {
                        // Only a manual check reports "up to date"; a startup check stays silent.
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                dialogs.showVersionIsOkDialog();
                            }});

                    }
                }

                return null;
            }
        };

        // Reached if getLatestVersion or the comparison throws. The handler runs on the JavaFX
        // thread, and only a manual check shows the error.
        job.setOnFailed(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent workerStateEvent) {
                if (showAfterwards) {
                    dialogs.showErrorDialog("There was an error while checking application version. Please, contact administrator.");
                }
            }
        });

        // A plain thread that is not a daemon runs the task, so the UI thread returns at once.
        Thread worker = new Thread(job);
        worker.start();
    }

    public void showAboutDialog() {
        dialogs.showInformationMessage(EssexApp.appDetailName);

        Label version = new Label(EssexLanguageBroker.getText("txt.version", "Version {0}",
                EssexApp.appVersion));
        Hyperlink web = new Hyperlink(EssexLanguageBroker.getText("txt.aboutWebsite", "Website: {0}",
                "http://product-site.example"));

        // fire on a Hyperlink marks it as visited, and no action handler is set at this point; the
        // mouse-click handler below opens the page.
        web.fire();

        web.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                EssexApp.openWebpage("http://product-site.example");
            }
        });

        Hyperlink email = new Hyperlink(EssexLanguageBroker.getText("txt.aboutEmail", "Email: {0}",
                "support@product-site.example"));

        email.fire();

        email.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                EssexApp.openEmailClient("support@product-site.example");
            }
        });

        Label copyright = new Label(EssexLanguageBroker.getText("txt.aboutCopyright", "{0}. All rights reserved.",
                "\u00A9 Acme Corp"));

        // The links act on mouse clicks rather than actions, so only clicking them opens the page
        // or the mail client.
        dialogs.getCenterVbox().getChildren().addAll(version, web, email, copyright);
    }

    /**
     * Heading shows the running version; the body names new_version. The checkbox saves the
     * startup-check preference, and the link opens the download page.
     */
    public void showUpdateDialog(String new_version) {
        dialogs.showInformationMessage(DralaDor.appDetailName + " " + DralaDor.appVersion);

        Label label = new Label("New application version " + new_version + " is available.");
        Hyperlink hyperlink = new Hyperlink("http://product-site.example/download");
        
        // Marks the link visited before it is shown, as the About dialog does.
        hyperlink.fire();

        CheckBox checkbox = new CheckBox();
        checkbox.setText("Never check for updates during start-up");

        // The checkbox starts from the stored preference; with no stored value it stays unchecked.
        Boolean checkboxSelected = settings.getBoolean(checkUpdatesOnStartProp);

        if (checkboxSelected != null) checkbox.setSelected(checkboxSelected);

        // Each toggle writes the new value at once under the same key onLoaded reads, so the
        // choice takes effect on the next start.
        checkbox.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean aBoolean, Boolean aBoolean2) {
                settings.set(checkUpdatesOnStartProp, observableValue.getValue());
            }
        });

        // Opening the download page also exits the application, presumably so the new version can
        // be installed over it.
        hyperlink.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                EssexApp.openWebpage("http://product-site.example/download");
                Platform.exit();
            }
        });

        dialogs.getCenterVbox().getChildren().addAll(label, hyperlink, checkbox);
    }

    /**
     * Shows the key-entry dialog and handles OK. A valid key shows thanks. An invalid one turns OK
     * into "Try Again", which rebuilds this dialog from the start.
     */
    public void showLicenseEnter() {

        String defaultKey = licenseEngine.getWorkingKey();
        // A null working key becomes an empty field instead of passing null to the dialog.
        if (defaultKey == null) defaultKey = "";

        dialogs.showLicenseInput(defaultKey);

        dialogs.getButtonOk().setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // Surrounding spaces are trimmed. An empty or all-space entry does nothing, and
                // the OK button stays usable.
                String license = dialogs.licenseTextField.getText().trim();
                if (license.length() > 0) {

                    // OK is disabled while activation runs so a second click cannot start another
                    // one. doActivation runs on the JavaFX thread, so the UI waits for it.
                    dialogs.getButtonOk().setDisable(true);
                    dialogs.setDefaultEvents();

                    // On success the status bar refreshes to show the new license state; the null
                    // check covers onLoaded not yet having created it.
                    if (licenseEngine.doActivation(license)) {
                        dialogs.showInformationMessage(EssexApp.appDetailName,
                                EssexLanguageBroker.getText("txt.licenseThanks","Thank you for registering the software!"));
                        if(statusBar != null) {
                            statusBar.refreshData();
                        }
                    } else {
                        dialogs.showInformationMessage(EssexApp.appDetailName,
                                EssexLanguageBroker.getText("txt.licenseWrong","Sorry, you have entered an invalid license key."));
                        
                        // On failure the same dialog is reused. Its OK text and handler are
                        // swapped, and Cancel is shown.
                        dialogs.getButtonOk().setText(EssexLanguageBroker.getText("txt.licenseTryAgain", "Try Again"));
                        dialogs.getButtonCancel().setVisible(true);

                        // This replaces the submit handler, so the next OK click retries instead
                        // of submitting the same key again.
                        dialogs.getButtonOk().setOnMouseClicked(new EventHandler<MouseEvent>() {
                            @Override
                            public void handle(MouseEvent event) {
                                dialogs.setDefaultEvents();
                                dialogs.clear();

                                // runLater defers rebuilding the dialog until the current click
                                // has been handled and the dialog cleared.
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        showLicenseEnter();
                                    }
                                });
                            }
                        });
                    }
                }

                // Runs on every path, including an empty key, so OK is never left disabled after a
                // click.
                dialogs.getButtonOk().setDisable(false);
            }
        });
    }

    /**
     * Shown after a merge when no license is active. OK is repurposed as "Purchase license..." and
     * Cancel puts the old label back.
     */
    public void showMergeCompletedNoLicense() {
        dialogs.showInformationMessage("Your Excel merge is complete!");

        dialogs.getButtonCancel().setVisible(true);
        // The old OK text is captured so the Cancel handler can restore it; the dialog's buttons
        // are shared with other dialogs.
        String okText = dialogs.getButtonOk().getText();
        dialogs.getButtonOk().setText("Purchase license...");

        final int filesLimit = 2;
        Label label = new Label(
                "The demo version of " + DralaDor.appDetailName + " has merged " + filesLimit + " Excel files." +
                        " To begin merging unlimited files, please purchase a license key from our web store.");

        label.setWrapText(true);
        label.setAlignment(Pos.CENTER);
        label.setTextAlignment(TextAlignment.CENTER);

        dialogs.getCenterVbox().getChildren().addAll(label);

        dialogs.getButtonOk().setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // The query string tells the store page the platform and the app version, for
                // example version 3.0 on Windows gives "?win3.0". Any other OS is sent as mac.
                String arg = "?mac" + DralaDor.appVersion;
                if (EssexApp.isWindows()) {
                    arg = "?win" + DralaDor.appVersion;
                }

                EssexApp.openWebpage("http://product-site.example/buy" + arg);
            }
        });

        // Cancel only restores the OK text and clears the dialog. It does not reset the OK handler
        // that opens the store page.
        dialogs.getButtonCancel().setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                dialogs.getButtonOk().setText(okText);
                dialogs.clear();
            }
        });
    }


    /**
     * Builds the help address from the same platform and version suffix as the purchase links,
     * using EssexApp.appVersion.
     */
    public String getHelpUrl() {
        String arg = "?mac" + EssexApp.appVersion;
        if (EssexApp.isWindows()) {
            arg = "?win" + EssexApp.appVersion;
        }

        return "http://product-site.example/help" + arg;
    }

    /**
     * Called when user clicked on "Add File"
     */
    @FXML
    public void handleAddFile(Event e) {
        // Three separate filters let the user switch the dialog between the three accepted
        // formats.
        FileChooser fileChooser = new FileChooser();

        FileChooser.ExtensionFilter xlsExtFilter = new FileChooser.ExtensionFilter("XLS File (*.xls)", "*.xls");
        FileChooser.ExtensionFilter xlsxExtFilter = new FileChooser.ExtensionFilter("XLSX File (*.xlsx)", "*.xlsx");
        FileChooser.ExtensionFilter xlsmExtFilter = new FileChooser.ExtensionFilter("XLSM File (*.xlsm)", "*.xlsm");

        fileChooser.getExtensionFilters().add(xlsExtFilter);
        fileChooser.getExtensionFilters().add(xlsxExtFilter);
        fileChooser.getExtensionFilters().add(xlsmExtFilter);

        fileChooser.setTitle("Open Excel File");

        // The initial directory is used only if the stored path still exists and is a directory.
        // Otherwise the dialog uses its own default.
        String current_dir = settings.get("choose_dir");

        if (current_dir != null) {
            File path = new File(current_dir);

            if (path.exists() && path.isDirectory()) {
                fileChooser.setInitialDirectory(path);
            }
        }

        // The dialog is modal to the main window. It returns null when cancelled, which adds
        // nothing.
        List<File> files = fileChooser.showOpenMultipleDialog(rootPane.getScene().getWindow());

        // Each chosen file goes through the list's own add method. The list's change callback then
        // updates the controls.
        if (files != null) {
            for (File toAdd : files) {
                filesList.addFileToList(toAdd);
            }
        }
    }

    /**
     * Called when user clicked on "Clear Table"
     */
    @FXML
    public void clearTable(Event e) {
        filesList.cleanUp();
    }

    /**
     * Called when user clicked on "Help"
     */
    @FXML
    public void onHelp(ActionEvent e) {
        EssexApp.openWebpage(getHelpUrl());
    }

    /**
     * Called when user clicked on "Purchase"
     */
    @FXML
    public void onPurchase(ActionEvent e) {
        // Same address scheme as the purchase button in showMergeCompletedNoLicense.
        String arg = "?mac" + DralaDor.appVersion;
        if (EssexApp.isWindows()) {
            arg = "?win" + DralaDor.appVersion;
        }

        EssexApp.openWebpage("http://product-site.example/buy" + arg);
    }

    /**
     * Called when user clicked on "About"
     */
    @FXML
    public void onAbout(ActionEvent e) {
        showAboutDialog();
    }

    /**
     * Run sound feedback on successful merge
     */
    public void playSuccessSound() {
        try
        {
            // Any failure, such as a missing resource, no audio device or an unsupported format,
            // is only logged. The sound is optional feedback.
            final Clip clip = AudioSystem.getClip();
            AudioInputStream inputStream = AudioSystem.getAudioInputStream(
                    this.getClass().getResource("media/completeSound.wav"));

            // open loads the whole clip into memory, so the input stream can be closed straight
            // away.
            clip.open(inputStream);
            inputStream.close();
            // Closing the clip when playback stops frees its audio line. Each merge opens a new
            // clip, so without this the lines would pile up.
            clip.addLineListener(new LineListener() {
                @Override
                public void update(LineEvent event) {
                    if (event.getType() == LineEvent.Type.STOP) clip.close();
                }
            });
            // start returns at once and playback continues in the background.
            clip.start();

        } catch (Exception e)
        {
            logger.error(EssexApp.getStackTrace(e));
        }
    }

    /**
     * Locks every input while a merge runs, so the list and settings cannot change under the
     * background task. enableBasicControls undoes it from both task handlers.
     */
    public void disableBasicControls() {
        filesList.setDisable(true);
        addFileBtn.setDisable(true);
        clearTableBtn.setDisable(true);
        removeItemBtn.setDisable(true);
        mergeBtn.setDisable(true);
        saveAsChoiceBox.setDisable(true);
        openCheckbox.setDisable(true);
        helpBtn.setDisable(true);
    }

    /**
     * Recomputes control states from the list size. Clear needs at least one file, Merge and the
     * save-as choice need at least two, and the drop zone shows only while the list is empty. For
     * example, one file enables Clear, keeps Merge disabled and hides the drop zone.
     */
    public void onFilesListChange() {
        ObservableList items = this.filesList.getItems();

        // Remove is only disabled here. Enabling it is left to the selection listener, so it stays
        // off until something is selected.
        if (items.size() == 0) {
            clearTableBtn.setDisable(true);
            removeItemBtn.setDisable(true);
        } else {
            clearTableBtn.setDisable(false);
        }

        if (items.size() >= 2) {
            mergeBtn.setDisable(false);
            saveAsChoiceBox.setDisable(false);
        } else {
            mergeBtn.setDisable(true);
            saveAsChoiceBox.setDisable(true);
        }

        if (items.size() == 0) {
            dragLabel.setVisible(true);
            dragOR.setVisible(true);
            dragBtn.setVisible(true);
            dragVbox.setVisible(true);
        } else {
            dragLabel.setVisible(false);
            dragOR.setVisible(false);
            dragBtn.setVisible(false);
            dragVbox.setVisible(false);
        }

        // Until the user has clicked the save-as box, the default output type follows the current
        // list contents.
        if (!saveAsChoosed)
        {
            setDefaultSaveAs();
        }
    }

    /**
     * Turns every control back on, including Remove and Merge, whatever the list holds.
     */
    public void enableBasicControls() {
        filesList.setDisable(false);
        addFileBtn.setDisable(false);
        removeItemBtn.setDisable(false);
        clearTableBtn.setDisable(false);
        mergeBtn.setDisable(false);
        saveAsChoiceBox.setDisable(false);
        openCheckbox.setDisable(false);
        helpBtn.setDisable(false);
    }

    /**
     * Count extensions of files
     * @param names list of files names
     * @return descendant sorted array of extensions
     */
    public String[] prepareExtensions(List<String> names) {
        // Returns the distinct extensions, most frequent first. For a.xls, b.xlsx and c.xls, the
        // counts are xls=2 and xlsx=1, giving [xls, xlsx]. An empty list gives an empty array.
        List<String> exts = new ArrayList<String>();

        for (String elm: names) {
            exts.add(EssexApp.getExtension(elm));
        }

        // Final so the comparator below can read it. Each extension maps to the number of names
        // that have it.
        final Map<String, Integer> counter = new HashMap<String, Integer>();

        for(String str : exts){
            counter.put(str, 1 + (counter.containsKey(str) ?
                    counter.get(str) : 0));
        }

        List<String> list = new ArrayList<String>(counter.keySet());

        // Sorting in descending order of count. Extensions with equal counts keep the HashMap key
        // order, which is not specified, so ties have no defined winner.
        Collections.sort(list, new Comparator<String>() {
            public int compare(String x, String y){
                return counter.get(y) - counter.get(x);
            }
        });

        return list.toArray(new String[list.size()]);
    }

    /**
     * Create list of strings from files list
     * @return list of files names
     */
    public List<String> filesListToStringList() {
        // Collects the full name of each entry in list order; XlsMerger later receives this list.
        List<String> files = new ArrayList<String>();
        Iterator<EssexListCellVal> i = filesList.filesListData.iterator();

        while (i.hasNext()) {
            EssexListCellVal cell = i.next();

            files.add(cell.getFullName());
        }

        return files;
    }

    /**
     * Selects the save-as item that matches the most common extension in the list, ignoring case.
     * If no item matches, or the list is empty, the current selection stays.
     */
    public void setDefaultSaveAs() {
        logger.info("Trying to set default extension to merge");
        List<String> files = filesListToStringList();

        String[] exts = prepareExtensions(files);

        if (exts.length > 0) {
            ObservableList<Object> items = saveAsChoiceBox.getItems();

            // The first matching item wins, and the loop stops there.
            for (Object s: items) {
                if (exts[0].toLowerCase().equals(s.toString().toLowerCase())) {
                    logger.info("Set default merge ext to: " + s.toString());
                    saveAsChoiceBox.getSelectionModel().select(s);
                    break;
                }
            }
        }
    }

    /**
     * Get path where to save merged file
     * @param file selected file
     * @param selectedExt selected extension
     * @return full path of file
     */
    private String getSaveFilePath(File file, String selectedExt) {
        // On Windows, if the chosen name has no extension, the selected type is appended in
        // lowercase. For example, Merged with XLSX becomes Merged.xlsx. On other systems the path
        // is returned as chosen.
        String path = file.getPath();

        if (EssexApp.isWindows() && EssexApp.getExtension(file.getPath()) == null) {
            logger.debug("WARNING: No result file extension found on Win, appending: " + selectedExt);
            path = file.getPath() + "." + selectedExt.toLowerCase();
        }

        return path;
    }

    /**
     * Called when user clicked on "Merge"
     */
    @FXML
    public void mergeFiles(Event e) {
        // Captured before any dialog opens, so the merge uses the list as it is when Merge was
        // clicked.
        final List<String> files = filesListToStringList();

        FileChooser saveDialog = new FileChooser();
        saveDialog.setTitle("Save merged file as");

        String initalFileName = "Merged Excel";

        // Assumes an item is selected; onLoaded selects the first one and setDefaultSaveAs only
        // switches to another.
        String selectedExt = saveAsChoiceBox.getSelectionModel().getSelectedItem().toString();

        // On Windows the suggested name carries the extension, for example "Merged Excel.xlsx". On
        // other systems the file filter alone supplies it.
        if (EssexApp.isWindows()) initalFileName += "." + selectedExt.toLowerCase();

        // Produces a filter label such as "XLSX (*.xlsx)". The only filter matches the selected
        // type.
        String name = String.format("%s (*.%s)", selectedExt.toUpperCase(), selectedExt.toLowerCase());

        saveDialog.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                                                                                    name,
                                                                                    String.format("*.%s", selectedExt.toLowerCase())
                                                                            ));
        saveDialog.setInitialFileName(initalFileName);

        // The last folder saved to is offered again if it still exists. The success handler stores
        // it.
        String save_path = settings.get("save_path");

        if (save_path != null) {
            File save_dir = new File(save_path);

            if (save_dir.exists() && save_dir.isDirectory()) {
                saveDialog.setInitialDirectory(save_dir);
            }
        }

        // Null means the user cancelled, and the whole method then does nothing.
        File mergedFile = saveDialog.showSaveDialog(rootPane.getScene().getWindow());

        if (mergedFile != null) {
            // The path is made final so the background task and both handlers can use it.
            final String resultFilePath = getSaveFilePath(mergedFile, selectedExt);
            final File resultFile = new File(resultFilePath);
            // If the path has no parent directory, getParent returns null and this constructor
            // throws. Writability is judged on that parent directory.
            File resultPath = new File (resultFile.getParent());

            logger.debug("Path is writable: " + resultPath.canWrite() + "; File exists: " +
                    resultFile.exists() + ";" +
                    " File is writable: " + resultFile.canWrite() + " File is locked: " + EssexApp.isFileLocked(resultFile));

            // Either a writable folder or an existing writable file is enough. The check below
            // then refuses a file that another process holds locked.
            boolean writable = resultPath.canWrite() || resultFile.canWrite();

            if (!writable) {
                logger.error("Can't save file: " + resultFile.getPath() + " at " + resultPath);
                dialogs.showInformationMessage(EssexLanguageBroker.getText("txt.warning","Warning!"),
                        EssexLanguageBroker.getText("txt.fileWriteProtected",
                            "File \"{0}\" is write protected or already opened! Can't save.",
                                resultFile.getPath()));

                return;

            } else if (writable && EssexApp.isFileLocked(resultFile)) {
                logger.error("File is writable but locked by other process: " + resultFile.getPath() + " at " + resultPath);
                dialogs.showInformationMessage(EssexLanguageBroker.getText("txt.warning","Warning!"),
                                               EssexLanguageBroker.getText("txt.fileAlreadyOpened",
                                               "File: \"{0}\" is currently open. You must either close the document or give your merged file a different name.",
                                                resultFile.getPath()));
                return;
            }

            // The UI switches to its busy state before the task starts. Both task handlers reverse
            // it.
            progressBar.setVisible(true);
            progressBarLabel.setVisible(true);
            progressBarLabel.setText("");

            disableBasicControls();

            // Whole seconds since the epoch, used later to report how long the merge took.
            final long mergeStartTime = System.currentTimeMillis() / 1000L;

            // XlsMerger is given this controller, and afterwards its warnings and broken lists are
            // read in the handlers.
            final XlsMerger merger = new XlsMerger(getController());

            // This catch covers only building and starting the task. Errors inside the merge make
            // the Task fail and go to setOnFailed.
            try {
                Task job = new Task<Integer>() {
                    @Override
                    protected Integer call() throws Exception {
                        logger.debug("Merging start");
                        logger.debug("Expecting to save merged file in: " + resultFilePath);

                        // Runs on the worker thread. The activation flag is passed so the merger
                        // can treat licensed and unlicensed runs differently.
                        merger.merge(files, resultFilePath, licenseEngine.isActivated());

                        if (merger.warnings.size() > 0) {
                            for (String warn: merger.warnings) {
                                logger.error(warn);
                            }
                        }

                        return 1;
                    }
                };

                // Task handlers run on the JavaFX thread, so they can change controls and show
                // dialogs directly.
                job.setOnFailed(new EventHandler<WorkerStateEvent>() {
                    @Override
                    public void handle(WorkerStateEvent workerStateEvent) {
                        //Enable basic controls when merge task completed
                        enableBasicControls();

                        progressBar.setVisible(false);
                        progressBarLabel.setVisible(false);

                        dialogs.showErrorDialog(EssexLanguageBroker.getText("txt.mergerError",
                                                    "There was critical errors while merging. Merged file could be broken. Please, contact administrator."));
                        // The exception thrown from call is taken from the Task and logged with
                        // its stack trace.
                        Throwable exception = workerStateEvent.getSource().getException();

                        logger.error("There was an error while merging: " + EssexApp.getStackTrace(exception));
                    }
                });

                // Runs once the merge task has completed. It restores the controls and plays the
                // sound, then reports broken inputs or the normal result.
                job.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
                    @Override
                    public void handle(WorkerStateEvent workerStateEvent) {
                        //Enable basic controls when merge task completed
                        enableBasicControls();
                        progressBar.setVisible(false);
                        progressBarLabel.setVisible(false);

                        playSuccessSound();

                        // If any input was reported broken, the message lists their file names and
                        // the method returns early. In that case it skips the timing, the purchase
                        // prompt, opening the result and saving the folder.
                        if (merger.broken.size() > 0) {
                            dialogs.showInformationMessage(EssexApp.appDetailName,
                                    EssexLanguageBroker.getText("txt.mergeComplete","Your Excel merge is complete!"));

                            String errorMessage = EssexLanguageBroker.getText("txt.mergerBrokenFiles",
                                        " Bulk File Merger has detected a problem with one of your files. Please refer to our help page and try again") +" :";
                            List<String> broken = merger.broken;
                            // Joins base names after the colon, for example ": a.xls, b.xls".
                            for (int k = 0; k < broken.size(); k++) {
                                File file = new File(broken.get(k));
                                if  (k==0) {
                                    errorMessage += " " + file.getName();
                                } else {
                                errorMessage += ", " + file.getName() ;
                                }
                            }
                            Label label = new Label();
                            label.setText(errorMessage);
                            label.setWrapText(true);

                            dialogs.getCenterVbox().getChildren().add(label);

                            return;
                        }

                        // Licensed runs report the count and duration; unlicensed runs get the
                        // purchase prompt.
                        if (licenseEngine.isActivated()) {
                            dialogs.showInformationMessage(EssexApp.appDetailName,
                                    EssexLanguageBroker.getText("txt.mergeComplete","Your Excel merge is complete!"));

                            // Elapsed whole seconds, raised to at least 1 so a fast merge never
                            // reports 0. For example, a start at 100 and an end at 100 reports 1
                            // second.
                            long secDiff = (System.currentTimeMillis() / 1000L - mergeStartTime);
                            if (secDiff < 1) secDiff = 1;

                            // Merge needs two or more files, so "files" is the usual case.
                            String fileWord = files.size() < 2 ? "file" : "files";

                            String timeMessage = EssexLanguageBroker.getText("txt.mergedInSeconds",
                                                                             "({0} {1} merged in {2} seconds!)",
                                                                             files.size(), fileWord, secDiff);
                            String timeMessageSecondLessThan2 = EssexLanguageBroker.getText("txt.mergedInSecond",
                                                                                         "({0} {1} merged in {2} second!)",
                                                                                         files.size(), fileWord, secDiff);
                            Label label = new Label();
                            label.setAlignment(Pos.CENTER);

                            // Under 2 seconds, which after the clamp means exactly 1, uses the
                            // singular wording.
                            if (secDiff < 2)
                                label.setText(timeMessageSecondLessThan2);
                            else
                                label.setText(timeMessage);

                            dialogs.getCenterVbox().getChildren().add(label);

                        } else {
                            showMergeCompletedNoLicense();
                        }

                        // The merged file opens with the system's default application only if the
                        // user ticked the checkbox.
                        if (openCheckbox.isSelected()) {
                            logger.debug("Running external command to open file, thread: " +
                                    Thread.currentThread().getName());

                            EssexApp.systemOpenFile(resultFile);
                        }

                        // The folder is stored after a clean merge so the next save dialog opens
                        // there.
                        settings.set("save_path", resultFile.getParentFile().toString());
                    }
                });

                // The task runs on its own thread, and mergeFiles returns while the UI stays
                // disabled.
                Thread worker = new Thread(job);
                worker.start();
            } catch (Exception exc) {
                logger.error(EssexApp.getStackTrace(exc));
                dialogs.showErrorDialog(EssexLanguageBroker.getText("txt.mergerError",
                                            "There were errors while merging."));
            }
        }
    }
}
