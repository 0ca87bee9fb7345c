package com.essex.core;

import java.io.File;

/**
 * One listed file, shown by its file name.
 */
public class EssexListCellVal {
    private final File file;

    public EssexListCellVal(File file) {
        this.file = file.getAbsoluteFile();
    }

    public String getFullName() {
        return file.getPath();
    }

    @Override
    public String toString() {
        return file.getName();
    }
}
