/*
 * Creates a new workbook and opens each source file in turn, read-only, appending all of its
 * sheets cell by cell with the value and a cloned style. Progress goes to the controller's label
 * through Platform.runLater, so merge can run off the JavaFX thread. A file, cell, formula or
 * sheet part that can't be copied adds text to warnings instead of stopping the merge; only a
 * failure to write the result throws.
 */
package dralador;

import com.essex.core.EssexApp;
import com.essex.core.EssexLanguageBroker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbookType;

/**
 * Merges the sheets of Excel workbooks into one workbook.
 */
public class XlsMerger {
    /**
     * Excel's limit on the length of a sheet name.
     */
    private static final int SHEET_NAME_LENGTH = 31;

    /**
     * merge doesn't clear these lists; broken holds the paths of unreadable files, and warnings
     * holds readable messages.
     */
    public List<String> warnings = new ArrayList<String>();
    public List<String> broken = new ArrayList<String>();

    private final BfmController controller;

    /**
     * Styles of the result, by the index of the source style they were cloned from.
     */
    private final Map<Short, CellStyle> styles = new HashMap<Short, CellStyle>();

    public XlsMerger(BfmController controller) {
        this.controller = controller;
    }

    /**
     * Write every sheet of the files, in list order, into one workbook whose format follows the
     * extension of resultFilePath. A file that can't be read is listed in broken and skipped.
     * @param isActivated without a licence only the first two files are merged
     * @throws Exception when the result can't be written
     */
    public void merge(List<String> files, String resultFilePath, boolean isActivated) throws Exception {
        // Demo limit: a list of five files becomes its first two. subList is a view, so the
        // caller's list isn't changed here.
        if (!isActivated && files.size() > 2) {
            files = files.subList(0, 2);
        }

        String ext = EssexApp.getExtension(resultFilePath);

        // An extension of xls gives a binary workbook and xlsm a macro-enabled one, either in any
        // case; no extension or any other extension gives .xlsx.
        try (Workbook result = "xls".equalsIgnoreCase(ext) ? new HSSFWorkbook()
                : new XSSFWorkbook("xlsm".equalsIgnoreCase(ext) ? XSSFWorkbookType.XLSM : XSSFWorkbookType.XLSX)) {
            for (int i = 0; i < files.size(); i++) {
                // Files count from 1, so three files show 1 of 3, 2 of 3 and 3 of 3, even where a
                // file then proves broken.
                showProgress(i + 1, files.size());

                String path = files.get(i);
                Workbook source;

                try {
                    // Opened with no password and read-only; failure of any kind marks the path
                    // broken and moves on to the next file.
                    source = WorkbookFactory.create(new File(path), null, true);
                } catch (Exception e) {
                    broken.add(path);
                    warnings.add("Can't read " + path + ": " + e);
                    continue;
                }

                // Closes the source once its sheets are copied, before the next file is opened.
                try (source) {
                    // Style indexes belong to the source workbook, so without clearing, index 5 of
                    // a second file would map to the clone of index 5 of the first.
                    styles.clear();
                    // Only the last extension goes: "Q1.sales.xlsx" gives "Q1.sales".
                    String name = new File(path).getName().replaceFirst("\\.[^.]*$", "");

                    for (int s = 0; s < source.getNumberOfSheets(); s++) {
                        Sheet sheet = source.getSheetAt(s);
                        // A file book.xlsx with sheets Jan and Feb gives "book - Jan" and "book -
                        // Feb"; with one sheet it gives just "book".
                        String sheetName = source.getNumberOfSheets() > 1 ? name + " - " + sheet.getSheetName() : name;

                        copySheet(sheet, result.createSheet(uniqueSheetName(result, sheetName)), path);
                    }
                }
            }

            // Copied formulas carry no computed values, so recalculation is forced when the result
            // is opened.
            result.setForceFormulaRecalculation(true);

            // Written only after every source is closed.
            try (OutputStream out = new FileOutputStream(resultFilePath)) {
                result.write(out);
            }
        }
    }

    private void showProgress(final int number, final int count) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                controller.progressBarLabel.setText(EssexLanguageBroker.getText("txt.mergingFile",
                        "Merging file {0} of {1}...", number, count));
            }
        });
    }

    /**
     * @return the name made valid for Excel, with " (2)", " (3)"... where the result has it already
     */
    private String uniqueSheetName(Workbook result, String name) {
        // Makes the name valid for a sheet, which includes cutting it to 31 characters.
        String safe = WorkbookUtil.createSafeSheetName(name);
        String unique = safe;

        // "Data" taken gives "Data (2)", then "Data (3)"; a 31-character name gets " (2)", four
        // characters, after its first 27, so the total stays 31.
        for (int n = 2; result.getSheet(unique) != null; n++) {
            String suffix = " (" + n + ")";
            unique = safe.substring(0, Math.min(safe.length(), SHEET_NAME_LENGTH - suffix.length())) + suffix;
        }

        return unique;
    }

    private void copySheet(Sheet from, Sheet to, String path) {
        // For an .xls result these are the binary format's limits, 65536 rows and 256 columns, so
        // a large .xlsx source can be cut.
        SpreadsheetVersion limits = to.getWorkbook().getSpreadsheetVersion();
        boolean cut = false;

        for (Row row : from) {
            // Rows past the limit stop the whole sheet; row numbers are kept, so empty rows
            // between rows stay empty.
            if (row.getRowNum() > limits.getLastRowIndex()) {
                cut = true;
                break;
            }

            Row newRow = to.createRow(row.getRowNum());

            for (Cell cell : row) {
                // Only the rest of this row is skipped; later rows are still copied.
                if (cell.getColumnIndex() > limits.getLastColumnIndex()) {
                    cut = true;
                    break;
                }

                // A failing cell only adds a warning, and the new cell may stay empty.
                try {
                    Cell newCell = newRow.createCell(cell.getColumnIndex());
                    newCell.setCellStyle(copyStyle(cell.getCellStyle(), to.getWorkbook()));
                    copyValue(cell, newCell, cell.getCellType());
                } catch (RuntimeException e) {
                    warnings.add("Cell " + cell.getAddress() + " of " + from.getSheetName() + " in " + path
                            + " not copied: " + e);
                }
            }
        }

        // One warning per sheet, however many cells were cut.
        if (cut) {
            warnings.add("Cells of " + from.getSheetName() + " in " + path + " past the rows or columns of "
                    + limits.name() + " not copied");
        }
    }

    /**
     * Clone each source style once. Between .xls and .xlsx only the number format is copied.
     */
    private CellStyle copyStyle(CellStyle style, Workbook result) {
        // The cache is keyed by the source style index, so cells sharing a style share one clone,
        // which keeps down the number of styles the result gets.
        CellStyle copy = styles.get(style.getIndex());

        if (copy == null) {
            copy = result.createCellStyle();

            try {
                // Cloning across formats (.xls to .xlsx or back) throws IllegalArgumentException;
                // the fallback finds or adds the same number format string in the result.
                copy.cloneStyleFrom(style);
            } catch (IllegalArgumentException e) {
                copy.setDataFormat(result.createDataFormat().getFormat(style.getDataFormatString()));
            }

            styles.put(style.getIndex(), copy);
        }

        return copy;
    }

    /**
     * Blank cells and any other type fall to default and keep only their style.
     */
    private void copyValue(Cell from, Cell to, CellType type) {
        switch (type) {
            case STRING:
                to.setCellValue(from.getStringCellValue());
                break;
            case NUMERIC:
                to.setCellValue(from.getNumericCellValue());
                break;
            case BOOLEAN:
                to.setCellValue(from.getBooleanCellValue());
                break;
            case ERROR:
                to.setCellErrorValue(from.getErrorCellValue());
                break;
            case FORMULA:
                try {
                    to.setCellFormula(from.getCellFormula());
                } catch (RuntimeException e) {
                    // A formula the result can't take, such as one naming another sheet, keeps its
                    // last value.
                    warnings.add("Formula " + from.getCellFormula() + " at " + from.getAddress()
                            + " kept as its value: " + e.getMessage());
                    // Keeps the last computed value; the recursion goes one level deep, because
                    // the cached result type is never a formula.
                    copyValue(from, to, from.getCachedFormulaResultType());
                }
                break;
            default:
                break;
        }
    }
}
