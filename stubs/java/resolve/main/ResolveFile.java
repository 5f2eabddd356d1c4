// Stand-in for the outside Excel-reading library's resolve.main.ResolveFile, which the
// service calls to read .xls/.xlsx files; this replacement is written on Apache POI.
package resolve.main;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ResolveFile {

    /**
     * Reads up to {@code count} rows of sheet {@code sheet} (0-based), starting at row index
     * {@code startRow} (0-based, so row 0 is the first row of the sheet; no header is skipped here,
     * a caller that wants to skip one passes 1). One String[] per row index up to the sheet's last
     * row, so a caller can page by adding the size of the result; a missing row gives an empty array.
     * Each array holds the cells 0..lastCellNum-1 of its row as DataFormatter shows them ("" if blank;
     * formula cells show their cached result), padded with "" to the width of the sheet's first row (the
     * header), so a row whose trailing cells are empty keeps its width.
     * A file POI cannot open, or a missing sheet, is an IOException.
     */
    public static List<String[]> ReadExcel(String path, int sheet, int startRow, int count) throws IOException {
        List<String[]> rows = new ArrayList<>();
        // read-only, so closing never writes the file back
        try (Workbook workbook = WorkbookFactory.create(new File(path), null, true)) {
            Sheet s = workbook.getSheetAt(sheet);
            DataFormatter formatter = new DataFormatter();
            formatter.setUseCachedValuesForFormulaCells(true);
            int last = s.getLastRowNum();
            Row first = s.getRow(s.getFirstRowNum());
            int width = first == null ? 0 : Math.max(first.getLastCellNum(), 0);
            for (int r = Math.max(startRow, 0); r <= last && rows.size() < count; r++) {
                Row row = s.getRow(r);
                if (row == null) {
                    rows.add(new String[0]);
                    continue;
                }
                int cells = Math.max(row.getLastCellNum(), width);
                String[] values = new String[cells];
                for (int c = 0; c < cells; c++) {
                    values[c] = formatter.formatCellValue(row.getCell(c)); // "" for a missing cell
                }
                rows.add(values);
            }
        } catch (RuntimeException e) { // e.g. empty/unknown file format, sheet index out of range
            throw new IOException("cannot read Excel file " + path + ": " + e.getMessage(), e);
        }
        return rows;
    }
}
