/*
 * Adds one label at the bottom left of the root and sets its text from the current licence state.
 * The text doesn't follow later changes, so refreshData has to be called again after activation.
 */
package com.essex.core;

import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;

/**
 * Bar along the bottom of the root pane that shows the licence state.
 */
public class EssexStatusBar {
    private final Label label = new Label();

    public EssexStatusBar(AnchorPane root) {
        // The id lets the label be found by lookup.
        label.setId("statusBar");
        AnchorPane.setLeftAnchor(label, 10.0);
        AnchorPane.setBottomAnchor(label, 4.0);
        root.getChildren().add(label);

        refreshData();
    }

    public void refreshData() {
        if (EssexLicense.getInstance().isActivated()) {
            label.setText(EssexLanguageBroker.getText("txt.statusActivated", "Licensed version"));
        } else {
            label.setText(EssexLanguageBroker.getText("txt.statusDemo", "Demo version: merges 2 files at a time"));
        }
    }
}
