/*
 * Builds one overlay in the constructor and reuses it for every message. Each show method calls
 * clear and setDefaultEvents, sets the title and the OK text, hides Cancel and the licence field,
 * and brings the overlay to the front. A caller that needs more fills the centre VBox after the
 * show call, as the two-argument showInformationMessage and showLicenseInput do. A caller that
 * needs other button handlers sets them after the show call, because setDefaultEvents replaces
 * them on every show.
 */
package com.essex.core;

import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * One dialog laid over the root pane, hidden until shown: a title, a centre for any content, a
 * licence-key field, and OK and Cancel buttons.
 */
public class EssexDialogs {
    /**
     * Public so a caller can read the entered key after OK; only showLicenseInput shows it, and
     * every other show hides it and takes it out of layout.
     */
    public TextField licenseTextField = new TextField();

    private final Label title = new Label();
    private final VBox centerVbox = new VBox(5);
    private final Button buttonOk = new Button();
    private final Button buttonCancel = new Button("Cancel");
    /**
     * Full-size layer holding the panel; it is visible only between a show call and clear.
     */
    private final StackPane overlay;

    public EssexDialogs(AnchorPane root) {
        title.setStyle("-fx-font-weight: bold; -fx-font-size: 14;");
        centerVbox.setAlignment(Pos.CENTER);

        HBox buttons = new HBox(10, buttonOk, buttonCancel);
        buttons.setAlignment(Pos.CENTER);

        VBox panel = new VBox(10, title, centerVbox, licenseTextField, buttons);
        panel.setAlignment(Pos.CENTER);
        // The width cap of 440 and the preferred height keep the StackPane from stretching the
        // panel over the whole root, so the panel stays centred.
        panel.setMaxSize(440, Region.USE_PREF_SIZE);
        panel.setStyle("-fx-background-color: white; -fx-border-color: gray; -fx-padding: 15;");

        overlay = new StackPane(panel);
        overlay.setStyle("-fx-background-color: rgba(0, 0, 0, 0.4);");
        // Anchoring all four sides at 0 makes the overlay cover the root pane, and it keeps
        // covering it as the root resizes.
        AnchorPane.setTopAnchor(overlay, 0.0);
        AnchorPane.setRightAnchor(overlay, 0.0);
        AnchorPane.setBottomAnchor(overlay, 0.0);
        AnchorPane.setLeftAnchor(overlay, 0.0);
        overlay.setVisible(false);
        root.getChildren().add(overlay);
    }

    public VBox getCenterVbox() {
        return centerVbox;
    }

    public Button getButtonOk() {
        return buttonOk;
    }

    public Button getButtonCancel() {
        return buttonCancel;
    }

    /**
     * OK and Cancel only close the dialog.
     */
    public void setDefaultEvents() {
        // One handler serves both buttons, set as onMouseClicked so that it replaces any handler a
        // caller set for an earlier dialog.
        EventHandler<MouseEvent> close = new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                clear();
            }
        };

        buttonOk.setOnMouseClicked(close);
        buttonCancel.setOnMouseClicked(close);
    }

    /**
     * Empty the centre and hide the dialog.
     */
    public void clear() {
        // Only content added by the previous show is removed; the title, button texts and field
        // visibility stay until the next show sets them.
        centerVbox.getChildren().clear();
        overlay.setVisible(false);
    }

    /**
     * Show the dialog with a title and an empty centre for the caller to fill.
     */
    public void showInformationMessage(String titleText) {
        // Clearing first keeps the content of an earlier dialog from piling up in the centre.
        clear();
        setDefaultEvents();
        title.setText(titleText);
        buttonOk.setText(EssexLanguageBroker.getText("txt.ok", "OK"));
        // Cancel only turns invisible, so it keeps its place in the button row; the licence field
        // is also unmanaged, so the panel closes its gap.
        buttonCancel.setVisible(false);
        licenseTextField.setVisible(false);
        licenseTextField.setManaged(false);
        // Nodes added to the root after this constructor would otherwise draw over the dialog.
        overlay.toFront();
        overlay.setVisible(true);
    }

    public void showInformationMessage(String titleText, String text) {
        showInformationMessage(titleText);

        Label label = new Label(text);
        label.setWrapText(true);
        centerVbox.getChildren().add(label);
    }

    public void showErrorDialog(String text) {
        showInformationMessage(EssexLanguageBroker.getText("txt.error", "Error"), text);
    }

    public void showVersionIsOkDialog() {
        // {0} in the default text becomes appVersion, which must be set before this call.
        showInformationMessage(EssexApp.appDetailName, EssexLanguageBroker.getText("txt.versionIsOk",
                "You have the latest version, {0}.", EssexApp.appVersion));
    }

    /**
     * Ask for a licence key.
     * @param key the key the field holds at first
     */
    public void showLicenseInput(String key) {
        // Starts from the common show, then undoes its hiding of the licence field and of Cancel.
        showInformationMessage(EssexLanguageBroker.getText("txt.licenseEnter", "Enter your license key"));
        licenseTextField.setText(key);
        licenseTextField.setVisible(true);
        licenseTextField.setManaged(true);
        buttonCancel.setVisible(true);
    }
}
