/*
 * Drives the files list of the running application through its own controls and checks which files
 * it keeps. Each test starts from an emptied list. Files are written empty into a shared temporary
 * folder, then added either through the list's add method or by firing a drop event that carries
 * them on a local dragboard. The paths the controller reports are cut to their file names so they
 * can be compared with the names written. All UI access goes through TestApp.fx, so it runs on the
 * JavaFX thread.
 */
package dralador;

import static dralador.TestApp.click;
import static dralador.TestApp.controller;
import static dralador.TestApp.fx;
import static dralador.TestApp.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.essex.core.EssexApp;
import com.essex.core.EssexListView;
import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.Toolkit;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilesListTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        TestApp.start(TestApp.OFFLINE);
    }

    @BeforeEach
    void clear() throws Exception {
        // Empties the list before each test; the call gets null for its argument, as no event
        // triggers it.
        fx(() -> controller.clearTable(null));
    }

    static File file(String name) throws Exception {
        // Writes an empty file and returns it; an existing file of that name is truncated, so
        // repeating a name yields the same path, which the duplicate cases below depend on.
        return Files.writeString(dir.resolve(name), "").toFile();
    }

    static void add(String... names) throws Exception {
        for (String name : names) {
            File file = file(name);
            // The list is looked up inside the lambda, so the node lookup also happens on the
            // JavaFX thread.
            fx(() -> list().addFileToList(file));
        }
    }

    static EssexListView list() {
        return node("filesList");
    }

    static List<String> listed() throws Exception {
        // Each full path is mapped to its last part, so the path of a.xlsx in the temporary folder
        // reads as "a.xlsx".
        return fx(() -> controller.filesListToStringList().stream().map(p -> new File(p).getName()).toList());
    }

    static void drop(Node target, String... names) throws Exception {
        List<File> files = new java.util.ArrayList<>();
        for (String name : names) files.add(file(name));
        fx(() -> {
            // No drag gesture is in progress, so a dragboard is built on a local clipboard through
            // JavaFX internals and given the files under DataFormat.FILES, as a drop from the
            // desktop would carry them.
            Dragboard board = DragboardHelper.createDragboard(Toolkit.getToolkit().createLocalClipboard());
            board.setContent(Map.of(DataFormat.FILES, files));
            // Only DRAG_DROPPED is fired, with COPY as the transfer mode and no gesture source,
            // target or pick result; no DRAG_OVER step comes first.
            target.fireEvent(new DragEvent(DragEvent.DRAG_DROPPED, board, 0, 0, 0, 0, TransferMode.COPY,
                    null, null, null));
        });
    }

    @Test
    void addTakesAllowedFilesOnceAndRemembersTheirFolder() throws Exception {
        // Four adds: notes.txt is expected refused by its extension, the upper-case b.XLS
        // accepted, and the second a.xlsx dropped as a duplicate, leaving two entries in the order
        // added.
        add("a.xlsx", "b.XLS", "notes.txt", "a.xlsx");

        assertEquals(List.of("a.xlsx", "b.XLS"), listed());
        assertEquals(dir.toString(), EssexApp.settings.get("choose_dir"));
        assertFalse(fx(() -> node("mergeBtn").isDisabled() || node("saveAsChoiceBox").isDisabled()));
        assertFalse(fx(() -> node("dragVbox").isVisible()));
    }

    @Test
    void dropOnTheDropAreaOrTheListAddsAllowedFiles() throws Exception {
        // d.xlsm arrives in both drops but is listed once and d.txt is refused; both the drop area
        // and the list itself must accept drops.
        drop(node("dragVbox"), "d.xlsm", "d.txt");
        drop(list(), "e.xls", "d.xlsm");

        assertEquals(List.of("d.xlsm", "e.xls"), listed());
    }

    @Test
    void removeTakesTheSelectedFilesAway() throws Exception {
        add("f.xlsx", "g.xlsx", "h.xlsx");
        fx(() -> {
            // Selects the first and third entries, f and h; after Remove only g is left, and with
            // a single file the merge button is expected disabled.
            list().getSelectionModel().selectIndices(0, 2);
            click(node("removeItemBtn"));
        });

        assertEquals(List.of("g.xlsx"), listed());
        assertTrue(fx(() -> node("mergeBtn").isDisabled()));
    }

    @Test
    void clearEmptiesTheListAndShowsTheDropArea() throws Exception {
        add("i.xlsx", "j.xlsx");
        // fire() runs the button's action directly, whereas click only sends a mouse event.
        fx(() -> ((Button) node("clearTableBtn")).fire());

        assertEquals(List.of(), listed());
        assertTrue(fx(() -> node("dragVbox").isVisible() && node("removeItemBtn").isDisabled()));
    }

    @Test
    void listComesBackAfterARestartWithoutVanishedFiles() throws Exception {
        add("k.xlsx", "l.xlsx");
        // l.xlsx is deleted while the app still lists it, so the list restored at restart must
        // skip it.
        Files.delete(dir.resolve("l.xlsx"));
        TestApp.restart();

        assertEquals(List.of("k.xlsx"), listed());
    }

    @Test
    void saveAsFollowsTheMostCommonExtensionUntilClicked() throws Exception {
        // Restarts first so this test works on a new choice box that no earlier test has clicked.
        TestApp.restart();
        ChoiceBox<?> saveAs = node("saveAsChoiceBox");
        add("m.xls", "n.xlsm", "o.xlsm");
        // Two of the three files are xlsm, so XLSM wins over XLS.
        assertEquals("XLSM", fx(saveAs::getValue));

        fx(() -> click(saveAs));
        // After the click, p and q make xls three of five files, yet the choice must stay XLSM.
        add("p.xls", "q.xls");
        assertEquals("XLSM", fx(saveAs::getValue));
    }
}
