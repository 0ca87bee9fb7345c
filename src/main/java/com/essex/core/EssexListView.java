package com.essex.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.ListView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;

/**
 * List of files, filled by adding and dropping files of the allowed extensions, and kept in the
 * settings.
 */
public class EssexListView extends ListView<EssexListCellVal> {
    private static final String LIST_SETTING = "files_list";
    private static final String DIR_SETTING = "choose_dir";

    public ObservableList<EssexListCellVal> filesListData = FXCollections.observableArrayList();

    private List<String> allowedExtensions = new ArrayList<String>();
    private EssexListEvent onFilesListChange;

    public EssexListView() {
        setItems(filesListData);

        filesListData.addListener(new ListChangeListener<EssexListCellVal>() {
            @Override
            public void onChanged(Change<? extends EssexListCellVal> change) {
                if (onFilesListChange != null) {
                    onFilesListChange.handle();
                }
            }
        });

        // The list takes drops too, because the drop area above it hides once it has files.
        setOnDragOver(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent dragEvent) {
                onDragOver(dragEvent);
            }
        });

        setOnDragDropped(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent dragEvent) {
                onDragDropped(dragEvent);
            }
        });
    }

    public void setAllowedExtensions(String[] extensions) {
        allowedExtensions = Arrays.asList(extensions);
    }

    public void setOnFilesListChange(EssexListEvent event) {
        onFilesListChange = event;
    }

    /**
     * Add a file of an allowed extension, ignoring case, unless it is listed already. Its folder
     * is kept as the one to open the next file chooser in.
     */
    public void addFileToList(File file) {
        String ext = EssexApp.getExtension(file.getName());

        if (ext == null || !allowedExtensions.contains(ext.toLowerCase())) return;

        EssexListCellVal cell = new EssexListCellVal(file);

        for (EssexListCellVal listed : filesListData) {
            if (listed.getFullName().equals(cell.getFullName())) return;
        }

        EssexApp.settings.set(DIR_SETTING, file.getAbsoluteFile().getParent());
        filesListData.add(cell);
    }

    public void onDragOver(DragEvent dragEvent) {
        if (dragEvent.getDragboard().hasFiles()) {
            dragEvent.acceptTransferModes(TransferMode.COPY);
        }

        dragEvent.consume();
    }

    public void onDragDropped(DragEvent dragEvent) {
        boolean hasFiles = dragEvent.getDragboard().hasFiles();

        if (hasFiles) {
            for (File file : dragEvent.getDragboard().getFiles()) {
                addFileToList(file);
            }
        }

        dragEvent.setDropCompleted(hasFiles);
        dragEvent.consume();
    }

    public void removeSelected() {
        filesListData.removeAll(new ArrayList<EssexListCellVal>(getSelectionModel().getSelectedItems()));
    }

    public void cleanUp() {
        filesListData.clear();
    }

    public void saveListInSettings() {
        List<String> paths = new ArrayList<String>();

        for (EssexListCellVal cell : filesListData) {
            paths.add(cell.getFullName());
        }

        EssexApp.settings.set(LIST_SETTING, String.join("\n", paths));
    }

    /**
     * Add back the files kept in the settings, skipping those that no longer exist.
     */
    public void loadListFromSettings() {
        String saved = EssexApp.settings.get(LIST_SETTING);

        if (saved == null) return;

        for (String path : saved.split("\n")) {
            File file = new File(path);

            if (file.exists()) addFileToList(file);
        }
    }
}
