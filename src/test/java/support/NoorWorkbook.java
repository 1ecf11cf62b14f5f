/*
 * Writes xlsx grade workbooks with Apache POI, one sheet a pupil, named by the pupil's code.
 * Header text and a subject table go at fixed cell addresses that depend on the layout. Pupil
 * collects the scores, printed grades, ranks and summary through chained calls. Each layout method
 * writes its headers with set, fills the subject table with table (or with its own loop for
 * primaryEarly), and then writes trailer rows at offsets from the row where the table ended. save
 * writes the file and creates its folders as needed. Because set skips null values, an absent mark
 * leaves an empty cell.
 */
package support;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** Builds small grade workbooks in the Noor export layouts that the settings page reads: one sheet a student. */
public final class NoorWorkbook {

    public static final String SCHOOL = "مدرسة الاختبار المتوسطة";
    public static final String YEAR = "1446-1447";

    public static final class Pupil {
        final String code;
        final String name;
        final int fasel;
        /**
         * Insertion order sets the table's row order. A repeated subject keeps its first position
         * but takes the new value.
         */
        final Map<String, Double> scores = new LinkedHashMap<>();
        final Map<String, String> grades = new LinkedHashMap<>();
        /**
         * These stay null unless ranks is called, and middleTwoLevels then writes no rank rows.
         */
        Integer safRank;
        Integer faselRank;
        Double gpa;
        String grade;

        public Pupil(String code, String name, int fasel) {
            this.code = code;
            this.name = name;
            this.fasel = fasel;
        }

        /** A null score is an absent mark (an empty cell). */
        public Pupil score(String subject, Double score) {
            scores.put(subject, score);
            return this;
        }

        /** A grade printed with no score beside it. */
        public Pupil grade(String subject, String grade) {
            // The null score still gives the subject a table row, and table then prints this grade
            // in place of one derived from a score.
            scores.put(subject, null);
            grades.put(subject, grade);
            return this;
        }

        public Pupil ranks(int saf, int fasel) {
            safRank = saf;
            faselRank = fasel;
            return this;
        }

        /** The GPA and overall grade that a final-period sheet prints. */
        public Pupil summary(double gpa, String grade) {
            // Only the middleTwoLevels final layout and secondaryFinal print these; left unset,
            // their cells are skipped.
            this.gpa = gpa;
            this.grade = grade;
            return this;
        }
    }

    /** Middle stage, first grade level: a regular period when the title names a period, else a final. */
    public static Path middle(Path file, String title, Pupil... pupils) throws Exception {
        // With an empty second array, only first-level sheets are written.
        return middleTwoLevels(file, title, pupils, new Pupil[0]);
    }

    /** One middle workbook holding the first and the second grade levels. */
    public static Path middleTwoLevels(Path file, String title, Pupil[] first, Pupil[] second) throws Exception {
        // A title without the period word is treated as a final, which shifts almost every
        // address.
        boolean fin = !title.contains("الفترة");
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            // One index runs over both arrays. With 3 first and 2 second pupils, i = 3 picks
            // second[0] and labels it as the second level.
            for (int i = 0; i < first.length + second.length; i++) {
                Pupil p = i < first.length ? first[i] : second[i - first.length];
                String saf = i < first.length ? "الصف الأول المتوسط" : "الصف الثاني المتوسط";
                // POI needs sheet names in one workbook to be distinct, so the pupils in one call
                // need distinct codes.
                Sheet s = wb.createSheet(p.code);
                set(s, "K15", title);
                set(s, fin ? "AM11" : "AJ11", "إدارة التعليم بمنطقة الاختبار");
                set(s, fin ? "AD26" : "AA26", SCHOOL);
                set(s, fin ? "J19" : "I19", saf);
                set(s, fin ? "AA28" : "Y28", String.valueOf(p.fasel));
                set(s, fin ? "AG24" : "AD23", YEAR);
                set(s, fin ? "S30" : "Q30", p.code);
                set(s, fin ? "AI28" : "AF28", p.name);
                set(s, fin ? "AE22" : "AB21", "تعليم عام بنين");
                // In a regular sheet with three subjects, rows 36 to 38 are filled and r is 38.
                // The conduct rows then go to 41 to 43 and the ranks to 44 and 45. In a final
                // sheet the table fills 35 to 37, the grade goes to 38, the GPA to 39 and the
                // ranks to 43 and 44.
                int r = table(s, fin ? 34 : 35, fin ? "AU" : "AQ", fin ? "AH" : "AE", fin ? "X" : "W", p);
                String labelCol = fin ? "L" : "J";
                if (fin) {
                    set(s, "AU" + (r + 1), "التقدير العام");
                    set(s, "AK" + (r + 1), p.grade);
                    set(s, "AU" + (r + 2), "المعدل");
                    set(s, "X" + (r + 2), p.gpa);
                } else {
                    set(s, "AT" + (r + 3), "درجة المواظبة");
                    set(s, "AO" + (r + 3), 100.0);
                    set(s, "AT" + (r + 4), "درجة السلوك المتميز");
                    set(s, "AO" + (r + 4), 40.0);
                    set(s, "AT" + (r + 5), "درجة السلوك الإيجابي");
                    set(s, "AO" + (r + 5), 58.0);
                }
                // ranks sets both fields together, so faselRank is non-null here too. The casts
                // make set store numbers rather than text.
                if (p.safRank != null) {
                    set(s, labelCol + (r + 6), "الترتيب على الصف");
                    set(s, "G" + (r + 6), (double) p.safRank);
                    set(s, labelCol + (r + 7), "الترتيب على الفصل");
                    set(s, "G" + (r + 7), (double) p.faselRank);
                }
            }
            // Saving inside the try writes the workbook before it is closed.
            return save(wb, file);
        }
    }

    /** Primary grades 1-2: the title in E15 names the period, the grade level and the year. */
    public static Path primaryEarly(Path file, String title, Pupil... pupils) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            for (Pupil p : pupils) {
                Sheet s = wb.createSheet(p.code);
                set(s, "E15", title);
                set(s, "AD11", "إدارة التعليم بمنطقة الاختبار");
                set(s, "W20", "مدرسة الاختبار الابتدائية");
                set(s, "Y28", String.valueOf(p.fasel));
                set(s, "K23", p.code);
                set(s, "W21", p.name);
                set(s, "W19", "تعليم عام بنات");
                // Subjects start at row 26 in columns Y and M. This layout prints no grade column,
                // so a grade given without a score leaves M empty.
                int r = 25;
                for (Map.Entry<String, Double> e : p.scores.entrySet()) {
                    // When r reaches 27, row 28 is skipped, because its Y cell holds the fasel.
                    // With three subjects, the rows used are 26, 27 and 29.
                    if (r == 27) r++;
                    set(s, "Y" + (r + 1), e.getKey());
                    set(s, "M" + (r + 1), e.getValue());
                    r++;
                }
            }
            return save(wb, file);
        }
    }

    /** Secondary regular period, first grade level: A4 names the semester, O14 the period, A6 the grade level. */
    public static Path secondary(Path file, String semester, String notice, String saf, Pupil... pupils) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            for (Pupil p : pupils) {
                Sheet s = wb.createSheet(p.code);
                set(s, "A4", semester);
                set(s, "O14", notice);
                set(s, "A6", saf);
                set(s, "W7", "إدارة التعليم بمنطقة الاختبار");
                set(s, "W9", "ثانوية الاختبار");
                set(s, "A13", String.valueOf(p.fasel));
                set(s, "A2", YEAR);
                set(s, "B20", p.code);
                set(s, "B19", p.name);
                // This layout has no grade column. With two subjects, rows 24 and 25 are filled
                // and the total label lands in Q26.
                int r = table(s, 23, "Q", "C", null, p);
                set(s, "Q" + (r + 1), "المجموع");
            }
            return save(wb, file);
        }
    }

    /** Secondary final: the E13 title names the semester and, after its last dash, the grade level. */
    public static Path secondaryFinal(Path file, String title, Pupil... pupils) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            for (Pupil p : pupils) {
                Sheet s = wb.createSheet(p.code);
                set(s, "E13", title);
                set(s, "AB7", "إدارة التعليم بمنطقة الاختبار");
                set(s, "U17", "ثانوية الاختبار");
                set(s, "T18", String.valueOf(p.fasel));
                set(s, "AB9", YEAR);
                set(s, "G21", p.code);
                set(s, "Y18", p.name);
                set(s, "R14", "تعليم عام بنين");
                // The three trailer rows sit right below the last subject row, each with its label
                // in AD and its value in Z.
                int r = table(s, 25, "AD", "I", "F", p);
                set(s, "AD" + (r + 1), "السلوك الإيجابي والمتميز والمواظبة");
                set(s, "Z" + (r + 1), "38 60 95");
                set(s, "AD" + (r + 2), "التقدير");
                set(s, "Z" + (r + 2), p.grade);
                set(s, "AD" + (r + 3), "المعدل");
                set(s, "Z" + (r + 3), p.gpa);
            }
            return save(wb, file);
        }
    }

    /**
     * table writes one row an entry, starting one below firstRow (0-based), and returns firstRow
     * plus the entry count. That count is the last filled row in 1-based form, or firstRow itself
     * when there are no scores. Callers add offsets to it. A score gets a grade derived from its
     * value; a null score gets the printed grade from grades, which may be null and then leaves an
     * empty cell.
     */
    private static int table(Sheet s, int firstRow, String subjectCol, String scoreCol, String gradeCol, Pupil p) {
        int r = firstRow;
        for (Map.Entry<String, Double> e : p.scores.entrySet()) {
            set(s, subjectCol + (r + 1), e.getKey());
            set(s, scoreCol + (r + 1), e.getValue());
            if (gradeCol != null) set(s, gradeCol + (r + 1), e.getValue() != null ? grade(e.getValue()) : p.grades.get(e.getKey()));
            r++;
        }
        return r;
    }

    /**
     * Grades fall in bands at 90, 80, 70 and 60: 88.0 falls in the 80 band, 72.0 in the 70 band,
     * and 45.0 below 60 gets the last grade.
     */
    private static String grade(double score) {
        return score >= 90 ? "ممتاز" : score >= 80 ? "جيد جدا" : score >= 70 ? "جيد" : score >= 60 ? "مقبول" : "ضعيف";
    }

    /**
     * set reuses an existing row so that several cells on one row coexist, and createCell replaces
     * any cell already at that column. Only Double values become numeric cells; everything else,
     * an Integer included, is stored as text, which is why the fasel goes through String.valueOf
     * and the ranks are cast.
     */
    static void set(Sheet s, String address, Object value) {
        if (value == null) return;
        CellAddress a = new CellAddress(address);
        Row row = s.getRow(a.getRow()) == null ? s.createRow(a.getRow()) : s.getRow(a.getRow());
        Cell c = row.createCell(a.getColumn());
        if (value instanceof Double) c.setCellValue((Double) value);
        else c.setCellValue(value.toString());
    }

    private static Path save(XSSFWorkbook wb, Path file) throws Exception {
        // Files.newOutputStream truncates an existing file, so writing again to the same path
        // replaces the earlier workbook.
        Files.createDirectories(file.getParent());
        try (OutputStream os = Files.newOutputStream(file)) {
            wb.write(os);
        }
        return file;
    }
}
