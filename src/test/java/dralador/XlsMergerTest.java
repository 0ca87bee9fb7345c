/*
 * Merges workbooks written here with Apache POI through the app's XlsMerger and reopens the result
 * to check it. Each input sheet holds its own name as text, a date cell and a formula, so the
 * tests can see whether values, date formats and formulas survive a merge across the xls and xlsx
 * formats. The expected names show the sheet naming: a single-sheet file gives a sheet named after
 * the file, a multi-sheet file gives "file - sheet", and names stay unique and within Excel's
 * rules. The merger is built on the running controller, whose progress label the first test reads.
 */
package dralador;

import static dralador.TestApp.controller;
import static dralador.TestApp.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XlsMergerTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        TestApp.start(TestApp.OFFLINE);
    }

    /**
     * Write a workbook whose sheets each hold a text, a date and a formula.
     */
    static String workbook(String name, String... sheets) throws Exception {
        // name may include a folder, as in d1/Sales.xlsx, so parent folders are created first.
        File file = dir.resolve(name).toFile();
        file.getParentFile().mkdirs();
        // The extension picks the format: .xls gives the binary HSSF format, anything else XSSF.
        try (Workbook book = name.endsWith(".xls") ? new HSSFWorkbook() : new XSSFWorkbook();
             FileOutputStream out = new FileOutputStream(file)) {
            // One date style per book, shared by every sheet's date cell; without it the date
            // would read back as a plain number.
            CellStyle date = book.createCellStyle();
            date.setDataFormat(book.createDataFormat().getFormat("yyyy-mm-dd"));
            for (String sheet : sheets) {
                Row row = book.createSheet(sheet).createRow(0);
                row.createCell(0).setCellValue(sheet);
                // Date(0) is the epoch; the formula in C1 refers to A1, the sheet-name text.
                row.createCell(1).setCellValue(new Date(0));
                row.getCell(1).setCellStyle(date);
                row.createCell(2).setCellFormula("LEN(A1)*2");
            }
            book.write(out);
        }
        return file.getPath();
    }

    static XlsMerger merge(List<String> files, String result, boolean isActivated) throws Exception {
        XlsMerger merger = new XlsMerger(controller);
        // The result goes into the temporary folder; isActivated false applies the two-file demo
        // limit.
        merger.merge(files, dir.resolve(result).toString(), isActivated);
        return merger;
    }

    static List<String> sheetNames(String result) throws Exception {
        // WorkbookFactory detects the format from the file's content, so this helper reads xls and
        // xlsx results alike.
        try (Workbook book = WorkbookFactory.create(dir.resolve(result).toFile())) {
            List<String> names = new ArrayList<>();
            book.forEach(sheet -> names.add(sheet.getSheetName()));
            return names;
        }
    }

    @Test
    void mergeWritesEverySheetWithItsValuesDatesAndFormulas() throws Exception {
        List<String> files = List.of(workbook("one.xls", "First"), workbook("two.xlsx", "Jan", "Feb"),
                workbook("three.xlsx", "Only"));
        // One xls with one sheet, one xlsx with two and one xlsx with one, so four sheets are
        // expected.
        XlsMerger merger = merge(files, "merged.xlsx", true);

        assertTrue(merger.broken.isEmpty());
        // Single-sheet files are named after the file without its extension; the two-sheet file
        // gives "two - Jan" and "two - Feb", in their original order.
        assertEquals(List.of("one", "two - Jan", "two - Feb", "three"), sheetNames("merged.xlsx"));
        try (Workbook book = WorkbookFactory.create(dir.resolve("merged.xlsx").toFile())) {
            for (Sheet sheet : book) {
                Row row = sheet.getRow(0);
                // The epoch date must come back as the same Date and still carry a date format,
                // including from the xls input.
                assertEquals(new Date(0), row.getCell(1).getDateCellValue());
                assertTrue(DateUtil.isCellDateFormatted(row.getCell(1)));
                assertEquals("LEN(A1)*2", row.getCell(2).getCellFormula());
            }
            assertEquals("Feb", book.getSheetAt(2).getRow(0).getCell(0).getStringCellValue());
        }
        // Progress reaches the label later on the JavaFX thread, so it is polled; its last text
        // names the third of three files.
        TestApp.waitFor(() -> fx(() -> controller.progressBarLabel.getText()).equals("Merging file 3 of 3..."));
    }

    @Test
    void demoMergesOnlyTheFirstTwoFiles() throws Exception {
        List<String> files = List.of(workbook("a.xlsx", "S"), workbook("b.xlsx", "S"), workbook("c.xlsx", "S"));
        // Without activation only a and b are merged, though three files are given.
        merge(files, "demo.xlsx", false);

        assertEquals(List.of("a", "b"), sheetNames("demo.xlsx"));
    }

    @Test
    void brokenInputIsListedAndTheOthersStillMerge() throws Exception {
        // Plain text under an xlsx name cannot be opened as a workbook; it must appear in broken
        // by the path as given, while good.xlsx still merges.
        String broken = Files.writeString(dir.resolve("broken.xlsx"), "not a workbook").toString();
        XlsMerger merger = merge(List.of(broken, workbook("good.xlsx", "S")), "partial.xlsx", true);

        assertEquals(List.of(broken), merger.broken);
        assertEquals(List.of("good"), sheetNames("partial.xlsx"));
    }

    @Test
    void resultFormatFollowsItsExtension() throws Exception {
        List<String> files = List.of(workbook("x.xlsx", "S"), workbook("y.xls", "S"));
        // The same inputs written as .xls and .xlsm: the xls result must be HSSF and keep the date
        // format of the first sheet, which comes from x.xlsx, and the xlsm result must be a
        // macro-enabled package.
        merge(files, "out.xls", true);
        merge(files, "out.xlsm", true);

        try (Workbook xls = WorkbookFactory.create(dir.resolve("out.xls").toFile());
             XSSFWorkbook xlsm = (XSSFWorkbook) WorkbookFactory.create(dir.resolve("out.xlsm").toFile())) {
            assertTrue(xls instanceof HSSFWorkbook);
            assertTrue(xlsm.getPackagePart().getContentType().contains("macroEnabled"));
            assertTrue(DateUtil.isCellDateFormatted(xls.getSheetAt(0).getRow(0).getCell(1)));
        }
        // A result inside a folder that does not exist must make merge throw.
        assertThrows(Exception.class, () -> merge(files, "missing/out.xlsx", true));
    }

    @Test
    void sheetNamesAreUniqueAndValidForExcel() throws Exception {
        // Contains the characters [ ] : * that Excel forbids in sheet names and runs well past the
        // 31-character limit.
        String longName = "Quarterly [report]: north region *final* of 2024.xlsx";
        // Sales and sales differ only in case and must still count as duplicates, so the second
        // becomes "sales (2)"; the long name appears twice from different folders.
        List<String> files = List.of(workbook("d1/Sales.xlsx", "S"), workbook("d2/sales.xlsx", "S"),
                workbook(longName, "S"), workbook("d3/" + longName, "S"));
        merge(files, "names.xlsx", true);

        List<String> names = sheetNames("names.xlsx");
        assertEquals(List.of("Sales", "sales (2)"), names.subList(0, 2));
        // The repeated long name keeps 27 characters and adds " (2)", four more, so it reaches
        // exactly 31.
        assertEquals(names.get(2).substring(0, 27) + " (2)", names.get(3));
        for (String name : names) {
            assertTrue(name.length() <= 31);
            // None of [ ] : * ? / \ may remain in any name.
            assertFalse(name.matches(".*[\\[\\]:*?/\\\\].*"));
        }
    }
}
