/*
 * Checks licence activation and update checks against three local HTTP servers, publishing a newer
 * version, the running version and no version, plus an address where nothing answers. The app is
 * started once with a kept licence key and the newer-version server, so the update dialog shows at
 * startup; OrderAnnotation runs that test first, before other tests change the server. Each later
 * test points the license_server setting at the server it needs, drives the controller on the
 * JavaFX thread, and reads the dialog's title and text back through TestApp.
 */
package dralador;

import static dralador.TestApp.click;
import static dralador.TestApp.controller;
import static dralador.TestApp.dialogText;
import static dralador.TestApp.dialogTitle;
import static dralador.TestApp.fx;
import static dralador.TestApp.node;
import static dralador.TestApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.essex.core.EssexApp;
import com.essex.core.EssexLicense;

import java.io.IOException;
import java.util.Map;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LicenseTest {
    /**
     * Base URLs of the three servers, filled once in start.
     */
    static String newer;
    static String same;
    static String none;

    @BeforeAll
    static void start() throws Exception {
        // Each server is its own process on a free port; startServer returns only after the
        // server's first line of output.
        newer = TestApp.startServer("9.0.0");
        same = TestApp.startServer(DralaDor.appVersion);
        none = TestApp.startServer("");
        // KEPT-KEY is the key the Try Again path must later put back into the entry field.
        TestApp.start(Map.of("license_server", newer, "license_key", "KEPT-KEY"));
    }

    static void useServer(String url) {
        // The tests below rely on the next check using this server without a restart.
        EssexApp.settings.set("license_server", url);
    }

    @Test
    @Order(1)
    void startShowsANewVersionAndKeepsTheNeverCheckBox() throws Exception {
        // The update dialog is titled with the application name and version and appears some time
        // after startup, hence the polling.
        waitFor(() -> (DralaDor.appDetailName + " " + DralaDor.appVersion).equals(dialogTitle()));
        assertEquals("New application version 9.0.0 is available.", dialogText());

        // Ticks the first check box inside the dialog body; the setting is expected to follow at
        // once.
        fx(() -> ((CheckBox) controller.dialogs.getCenterVbox().lookup(".check-box")).setSelected(true));
        assertEquals(Boolean.TRUE, EssexApp.settings.getBoolean("neverCheckUpdateOnStart"));
    }

    @Test
    void manualUpdateCheckSaysUpToDateOrShowsTheError() throws Exception {
        useServer(same);
        // false makes a manual check, which reports both success and failure in a dialog, unlike
        // the check at start tested below.
        fx(() -> controller.updatesCheck(false));
        waitFor(() -> dialogText().startsWith("You have the latest version"));

        useServer(TestApp.UNREACHABLE);
        fx(() -> controller.updatesCheck(false));
        waitFor(() -> "Error".equals(dialogTitle()));
    }

    @Test
    void startUpdateCheckStaysSilentOnFailure() throws Exception {
        useServer(TestApp.UNREACHABLE);
        fx(() -> {
            controller.dialogs.clear();
            controller.updatesCheck(true);
        });
        // A silent failure gives nothing to wait for, so the test sleeps a fixed second and then
        // expects no dialog; dialogs.clear() first removes any dialog left by an earlier test.
        Thread.sleep(1000);

        assertNull(dialogTitle());
    }

    @Test
    void latestVersionIsNullWhenNoneIsPublishedAndThrowsWhenUnreachable() throws Exception {
        useServer(none);
        // The server answers an empty body, which must read as no published version rather than as
        // an error.
        assertNull(EssexLicense.getInstance().getLatestVersion());

        useServer(TestApp.UNREACHABLE);
        assertThrows(IOException.class, () -> EssexLicense.getInstance().getLatestVersion());
    }

    @Test
    void refusedKeyOffersTryAgainAndEmptyKeyIsIgnored() throws Exception {
        useServer(newer);
        fx(() -> {
            controller.showLicenseEnter();
            // A blank key: the OK click must leave the enter-key dialog in place.
            controller.dialogs.licenseTextField.setText("  ");
            click(controller.dialogs.getButtonOk());
        });
        assertEquals("Enter your license key", dialogTitle());

        fx(() -> {
            // The server refuses every key, so this one yields the invalid-key dialog, whose OK
            // button then reads Try Again.
            controller.dialogs.licenseTextField.setText("ABCD-1234");
            click(controller.dialogs.getButtonOk());
        });
        assertEquals("Sorry, you have entered an invalid license key.", dialogText());
        assertEquals("Try Again", fx(() -> controller.dialogs.getButtonOk().getText()));
        assertFalse(EssexLicense.getInstance().isActivated());

        // Try Again reopens the key dialog, filled with the kept key rather than the refused one.
        fx(() -> click(controller.dialogs.getButtonOk()));
        waitFor(() -> "Enter your license key".equals(dialogTitle()));
        assertEquals("KEPT-KEY", fx(() -> controller.dialogs.licenseTextField.getText()));
    }

    @Test
    void keptKeyRefusedAtStartLeavesTheStatusBarInDemo() throws Exception {
        useServer(newer);
        // The result of checking the kept key arrives later, so the test sleeps before reading the
        // status bar.
        fx(() -> controller.isLicenseValid());
        Thread.sleep(1000);

        assertFalse(EssexLicense.getInstance().isActivated());
        assertEquals("Demo version: merges 2 files at a time", fx(() -> ((Label) node("statusBar")).getText()));
    }
}
