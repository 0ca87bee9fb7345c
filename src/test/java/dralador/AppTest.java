/*
 * End-to-end tests that start the whole application once, drive it on the JavaFX thread through
 * fx, and check what it hands to the desktop through opened. The first test sees the window as
 * freshly started, and the last closes the application, so the order annotations matter.
 */
package dralador;

import static dralador.TestApp.click;
import static dralador.TestApp.controller;
import static dralador.TestApp.dialogTitle;
import static dralador.TestApp.fx;
import static dralador.TestApp.node;
import static dralador.TestApp.opened;
import static dralador.TestApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.essex.core.EssexApp;

import java.util.List;

import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AppTest {
    @BeforeAll
    static void start() throws Exception {
        TestApp.start(TestApp.OFFLINE);
    }

    /**
     * Fires the first item with exactly this text in any menu of the bar; if no item matches,
     * nothing happens, and the failure shows only in a later check.
     */
    static void menu(String text) throws Exception {
        fx(() -> {
            MenuBar bar = (MenuBar) TestApp.stage.getScene().lookup(".menu-bar");
            bar.getMenus().stream().flatMap(menu -> menu.getItems().stream())
                    .filter(item -> item.getText().equals(text)).findFirst().ifPresent(MenuItem::fire);
        });
    }

    @Test
    @Order(1)
    void startOpensTheMainWindowWithItsControls() throws Exception {
        for (String id : List.of("addFileBtn", "filesList", "clearTableBtn", "mergeBtn", "removeItemBtn", "helpBtn",
                "openCheckbox", "dragLabel", "dragOR", "dragBtn")) {
            assertNotNull(node(id), id);
        }
        assertEquals(DralaDor.appDetailName, fx(() -> TestApp.stage.getTitle()));
        // XLSX is the save format selected at start.
        assertEquals("XLSX", fx(() -> ((ChoiceBox<?>) node("saveAsChoiceBox")).getValue()));
        assertTrue(fx(() -> node("mergeBtn").isDisabled() && node("dragVbox").isVisible()
                && !node("progressBar").isVisible()));
        // The licence isn't activated at start, so the status bar shows the demo text.
        assertEquals("Demo version: merges 2 files at a time", fx(() -> ((Label) node("statusBar")).getText()));
    }

    @Test
    void helpPurchaseAndAboutOpenTheirPages() throws Exception {
        fx(() -> click(node("helpBtn")));
        menu("Purchase");
        // Both pages must have been opened, compared as exact strings, before the wait ends.
        waitFor(() -> opened().contains("http://product-site.example/help?mac1.0.0")
                && opened().contains("http://product-site.example/buy?mac1.0.0"));

        menu("About");
        assertEquals(DralaDor.appDetailName, dialogTitle());
        // Clicks every hyperlink in the About dialog's centre.
        fx(() -> controller.dialogs.getCenterVbox().lookupAll(".hyperlink").forEach(TestApp::click));
        waitFor(() -> opened().contains("http://product-site.example\n")
                && opened().contains("mailto:support@product-site.example"));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void ctrlDOpensTheLogAndCloseExits() throws Exception {
        fx(() -> {
            // A key release of D with only Control held, fired on the root, should open the log
            // file.
            TestApp.stage.getScene().getRoot().fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.D,
                    false, true, false, false));
        });
        waitFor(() -> opened().contains(EssexApp.logPath));

        // The JavaFX thread is captured first, so that after Close the test can check it ended
        // within ten seconds; nothing can run after this test.
        Thread fxThread = fx(Thread::currentThread);
        menu("Close");
        fxThread.join(10000);
        assertFalse(fxThread.isAlive());
    }
}
