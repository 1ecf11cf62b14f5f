/*
 * Builds a right-to-left DOCX academic report with Apache POI from a JavaFX TableView: an official
 * three-cell header, a title, a styled copy of the table's visible leaf columns and, optionally, a
 * second page with two PNG charts drawn with Java2D. The public export methods create the
 * document, set A4 size and margins, then append header, title and table in that order, and open
 * the output file only after all content is built. Per-export options and chart data reach the
 * private builders through the TableView's user data, which the unified-data entry point replaces
 * with a binding and restores afterwards. A thread-local can override the index column width for a
 * single export, while every other formatting choice comes from public static settings shared by
 * all exports and threads. Most fine formatting is written straight into the underlying
 * WordprocessingML beans rather than through POI's higher-level setters.
 */
package helpers.WordExportUtil;

import helpers.Student;
import helpers.UnifiedExportData;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import javax.imageio.ImageIO;

import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.TableRowAlign;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHpsMeasure;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLanguage;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPBdr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblLayoutType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTrPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageOrientation;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblLayoutType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;

/**
 * Static-only utility: the private constructor blocks instances, so all state lives in the public
 * static settings, the lazily loaded chart font and one thread-local.
 */
public class GeneralAcademicWord {

    /* ==========================================================
     * Report Data Models for Word Export
     * ========================================================== */

    public static class ReportHeader {
        /**
         * Defaults to empty strings, but adaptReportData overwrites both right and left texts with
         * null when the source header lacks those fields, because asString passes null through
         * unchanged.
         */
        public String rightHeaderHtml = "";
        public String leftHeaderHtml = "";
        public String title = "تقرير"; // Fallback title
    }

    /**
     * One student's line of chart input; both maps keep insertion order and are keyed by subject
     * name, so a subject missing from a map simply yields null on lookup.
     */
    public static class StudentRow {
        public int no;
        public String studentName;
        public Map<String, String> scoresBySubject = new LinkedHashMap<>();
        /**
         * Holds the per-subject grade labels that the heatmap normalizes and counts; values are
         * looked up with the exact strings in ReportData.subjects.
         */
        public Map<String, String> rawGradesBySubject = new LinkedHashMap<>();
        /**
         * Boxed so an absent percentage stays null; null here together with a blank overallGrade
         * sends the student to the incomplete bucket of the pie chart.
         */
        public Double overallPct;
        public String overallGrade;

        /**
         * Used by adaptReportData, which fills the fields one by one and leaves no at 0 when the
         * source value is not a Number.
         */
        public StudentRow() {}

        public StudentRow(int no, String studentName) {
            this.no = no;
            this.studentName = studentName;
        }
    }

    /**
     * Only assigned in adaptReportData, which parses the source value by exact constant name and
     * keeps SCORES when the name does not match any constant.
     */
    public enum DataKind { SCORES, PERCENT, GRADES }

    /**
     * Chart input model: the order of subjects fixes the heatmap's row order and students supply
     * the grades counted. All fields are public and mutable, and adaptReportData hands back an
     * instance of this type itself rather than a copy.
     */
    public static class ReportData {
        public ReportHeader header = new ReportHeader();
        public List<String> subjects = new ArrayList<>();
        public List<StudentRow> students = new ArrayList<>();
        /**
         * The reference is final, so adaptation fills this existing map instead of replacing it;
         * only entries whose source value is a Number are copied.
         */
        public final Map<String, Double> maxScoreBySubject = new LinkedHashMap<>();
        public DataKind dataKind = DataKind.SCORES;
        /**
         * Null means the source offered no list; adaptation sets a non-null list, possibly empty,
         * whenever the source field is a List, skipping non-numeric entries.
         */
        public List<Double> columnWidths = null;
        public String nameHeader = null;
        public boolean gradeCountsByRow = false;
        public boolean compactCategoryLabels = false;
        public String reportMarker = null;
    }

    /**
     * Looks up a field by name on the object's runtime class and then each superclass in turn,
     * making it accessible before reading. Any exception, such as the field not existing or access
     * being refused, moves the search one level up; reaching Object's parent (null) ends the walk
     * and returns null.
     */
    private static Object readField(Object obj, String name) {
        if (obj == null) return null;
        Class<?> c = obj.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(obj);
            } catch (Exception ignore) {
                c = c.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Keeps null as null instead of turning it into the text "null", so callers can tell a missing
     * value from a present one.
     */
    private static String asString(Object v) {
        return v == null ? null : String.valueOf(v);
    }

    /**
     * Copies any object that has ReportData-like field names into a real ReportData by reflection,
     * field by field, converting numbers through Number and everything else through
     * String.valueOf. Each field is copied only when present with a usable type, so missing or
     * mistyped fields keep the defaults of a fresh ReportData. An actual ReportData is returned as
     * the same instance, so later changes by the caller are visible to the export.
     */
    private static ReportData adaptReportData(Object source) {
        if (source == null) return null;
        if (source instanceof ReportData) return (ReportData) source;

        // Accept foreign ReportData shapes through reflection,
        // then copy only the fields Word export needs.
        ReportData out = new ReportData();

        // The title only replaces the fallback title when the source provides one; the two header
        // texts are copied even when null.
        Object header = readField(source, "header");
        if (header != null) {
            out.header.rightHeaderHtml = asString(readField(header, "rightHeaderHtml"));
            out.header.leftHeaderHtml = asString(readField(header, "leftHeaderHtml"));
            String title = asString(readField(header, "title"));
            if (title != null) out.header.title = title;
        }

        // Each element is stringified, so a list of non-string subjects still works; null elements
        // stay null.
        Object subjects = readField(source, "subjects");
        if (subjects instanceof List) {
            for (Object x : (List<?>) subjects) out.subjects.add(asString(x));
        }

        Object students = readField(source, "students");
        if (students instanceof List) {
            // Every element of the source list yields one row, even when it has none of the
            // expected fields, because readField returns null rather than throwing.
            for (Object raw : (List<?>) students) {
                StudentRow row = new StudentRow();
                Object no = readField(raw, "no");
                if (no instanceof Number) row.no = ((Number) no).intValue();
                row.studentName = asString(readField(raw, "studentName"));

                // Keys and values are both stringified, so subject keys must stringify to the same
                // text as the subjects list for later lookups to match.
                Object scores = readField(raw, "scoresBySubject");
                if (scores instanceof Map) {
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) scores).entrySet()) {
                        row.scoresBySubject.put(asString(e.getKey()), asString(e.getValue()));
                    }
                }
                Object grades = readField(raw, "rawGradesBySubject");
                if (grades instanceof Map) {
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) grades).entrySet()) {
                        row.rawGradesBySubject.put(asString(e.getKey()), asString(e.getValue()));
                    }
                }
                // Only a Number is accepted; a percentage stored as text leaves overallPct null,
                // which can place the student in the incomplete pie bucket.
                Object pct = readField(raw, "overallPct");
                if (pct instanceof Number) row.overallPct = ((Number) pct).doubleValue();
                row.overallGrade = asString(readField(raw, "overallGrade"));
                out.students.add(row);
            }
        }

        Object maxMap = readField(source, "maxScoreBySubject");
        if (maxMap instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) maxMap).entrySet()) {
                Object v = e.getValue();
                if (v instanceof Number) out.maxScoreBySubject.put(asString(e.getKey()), ((Number) v).doubleValue());
            }
        }

        // The source value goes through String.valueOf, which for an enum without its own toString
        // is the constant name, so a foreign enum with matching names maps across; for example
        // PERCENT becomes DataKind.PERCENT while an unknown name keeps SCORES.
        String dataKind = asString(readField(source, "dataKind"));
        if (dataKind != null) {
            try { out.dataKind = DataKind.valueOf(dataKind); } catch (Exception ignore) {}
        }

        // A List source always yields a non-null list here, even if none of its entries are
        // numbers.
        Object widths = readField(source, "columnWidths");
        if (widths instanceof List) {
            out.columnWidths = new ArrayList<>();
            for (Object x : (List<?>) widths) {
                if (x instanceof Number) out.columnWidths.add(((Number) x).doubleValue());
            }
        }

        // These four optional settings are overwritten only when the source holds a value of the
        // expected type; otherwise the ReportData defaults (null or false) remain.
        String nameHeader = asString(readField(source, "nameHeader"));
        if (nameHeader != null) out.nameHeader = nameHeader;
        Object gradeCountsByRow = readField(source, "gradeCountsByRow");
        if (gradeCountsByRow instanceof Boolean) out.gradeCountsByRow = (Boolean) gradeCountsByRow;
        Object compactCategoryLabels = readField(source, "compactCategoryLabels");
        if (compactCategoryLabels instanceof Boolean) out.compactCategoryLabels = (Boolean) compactCategoryLabels;
        String reportMarker = asString(readField(source, "reportMarker"));
        if (reportMarker != null) out.reportMarker = reportMarker;

        return out;
    }

    /* ==========================================================
     * ✅ Settings (المصدر المعتمد)
     * ========================================================== */

    // Misc
    public static boolean DOC_RTL = true;
    /**
     * Table bidiVisual is written only when both this and DOC_RTL are true; otherwise any existing
     * bidiVisual element is removed from the table properties.
     */
    public static boolean TABLE_BIDI_VISUAL = true;

    // Page
    public static int PAGE_MARGIN_TWIPS = 720; // 0.5 inch
    /**
     * Read by setupPage on every export: true swaps the A4 width and height in twips and marks the
     * section landscape.
     */
    public static boolean PAGE_LANDSCAPE_A4 = false;

    // Fonts
    public static String FONT_AR = "Cairo"; // تأكدي أن الخط مثبت عند الطلاب

    // ✅ All text sizes are forced to the same unified PT size.
    public static int UNIFIED_FONT_SIZE = 10;
    /**
     * These sizes copy UNIFIED_FONT_SIZE once, when the class initializes; assigning
     * UNIFIED_FONT_SIZE later changes only the chart titles, which read it directly, and not these
     * fields.
     */
    public static int REPORT_TITLE_SIZE = UNIFIED_FONT_SIZE;
    public static int REPORT_SUBTITLE_SIZE = UNIFIED_FONT_SIZE;
    /**
     * HEADER_TITLE_SIZE applies to the first right-header line only; every other header line and
     * the left block use HEADER_FONT_SIZE.
     */
    public static int HEADER_FONT_SIZE = UNIFIED_FONT_SIZE;
    public static int HEADER_TITLE_SIZE = UNIFIED_FONT_SIZE;
    /**
     * Used for both the shaded header row and every data cell of the exported table.
     */
    public static int TABLE_FONT_SIZE = UNIFIED_FONT_SIZE;

    // Colors (HEX without #)
    public static String BORDER_COLOR = "CBD5E1";
    /**
     * Colour of the bottom border on the empty paragraph that separates the official header from
     * the title.
     */
    public static String HEADER_LINE_COLOR = "9CA3AF";

    /**
     * Header cells of the data table are filled with TABLE_HEADER_BG and their bold text uses
     * TABLE_HEADER_FG.
     */
    public static String TABLE_HEADER_BG = "1F4E79";
    public static String TABLE_HEADER_FG = "FFFFFF";
    /**
     * Fill for data rows with an even index, so the first, third and fifth data rows are shaded
     * and the others are white.
     */
    public static String STRIPE_BG = "F3F6FA";
    public static String TEXT_COLOR = "111827";

    // Table / spacing
    public static int CELL_PADDING_TWIPS = 70;
    /**
     * Row heights in twips passed to XWPFTableRow.setHeight; 350 twips is 17.5 points.
     */
    public static int HEADER_ROW_HEIGHT = 350;
    public static int DATA_ROW_HEIGHT = 320;
    /**
     * When true, the table's first row is marked as a header row so it repeats at the top of every
     * page the table spans.
     */
    public static boolean REPEAT_HEADER_ROW = true;

    // Column widths
    public static boolean SMART_COLUMN_WIDTHS = true;
    /**
     * Default width share of the first column; applySmartColumnWidths clamps it to 1..30 and
     * prefers the per-export thread-local value when one is set.
     */
    public static int COL_INDEX_PCT = 4;
    /**
     * Width share of the second column, clamped to 5..60 when applied; the remaining share is
     * split across all later columns.
     */
    public static int COL_NAME_PCT = 28;
    /**
     * Per-thread override of COL_INDEX_PCT for the current export only; set and removed around the
     * export call so pooled threads do not inherit a stale value.
     */
    private static final java.lang.ThreadLocal<Integer> EXPORT_COL_INDEX_PCT = new java.lang.ThreadLocal<>();

    // Formatting
    public static boolean TRIM_DECIMAL_ZERO = true;
    /**
     * Used by formatValue: with TRIM_DECIMAL_ZERO whole numbers print without decimals (12.0
     * becomes 12), other numbers use this many places, with negatives treated as 0 (12.34 becomes
     * 12.3 at 1).
     */
    public static int DECIMAL_PLACES = 1;

    /* ==========================================================
     * ✅ Header Settings - قابلة للتخصيص
     * ========================================================== */

    public static boolean OFFICIAL_HEADER_ENABLED = true;

    // ✅ Resource path for logo (حطي الصورة داخل resources/images/moe.png)
    public static String HEADER_LOGO_RESOURCE = "/images/moe.png";

    // ✅ Logo size in mm
    public static int HEADER_LOGO_WIDTH_MM = 36;
    /**
     * Both logo dimensions are converted by mmToEmu at 36000 EMU per millimetre, so 36 by 18 mm
     * becomes 1,296,000 by 648,000 EMU.
     */
    public static int HEADER_LOGO_HEIGHT_MM = 18;

    // ✅ Right header content (يمين)
    public static String HEADER_RIGHT_LINE_1 = "المملكة العربية السعودية";
    /**
     * Lines one and two are written bold, and line one also uses HEADER_TITLE_SIZE.
     */
    public static String HEADER_RIGHT_LINE_2 = "وزارة التعليم";
    /**
     * These prefixes are prepended to the department and school values from meta, or to a dotted
     * placeholder when those values are blank.
     */
    public static String HEADER_RIGHT_LINE_3_PREFIX = "";
    public static String HEADER_RIGHT_LINE_4_PREFIX = "";

    // ✅ Left header content (يسار)
    public static String HEADER_LEFT_DOCNO_LABEL = "الرقم:";
    /**
     * Each label is written as its own run directly before its value in the same paragraph, one
     * label per left-header line.
     */
    public static String HEADER_LEFT_DATE_LABEL  = "التاريخ:";
    public static String HEADER_LEFT_ATTS_LABEL  = "المرفقات:";

    // ✅ Dots placeholder
    public static String HEADER_DOTS = "...........";

    /* ==========================================================
     * ✅ Chart placement
     * ========================================================== */
    public static int CHART_WIDTH_MM = 175;
    /**
     * Used only as the fallback picture height when the PNG cannot be decoded; otherwise the
     * height follows the image's aspect ratio.
     */
    public static int CHART_HEIGHT_MM = 70;
    /**
     * Gaps in twips: GAP_BEFORE is spacing above each chart title paragraph and GAP_AFTER is
     * spacing below each picture paragraph.
     */
    public static int CHART_GAP_BEFORE = 120;
    public static int CHART_GAP_AFTER = 140;

    /**
     * Logical alignment: applyParagraphDirectionAndAlign maps START and END to physical left or
     * right depending on DOC_RTL, while CENTER is identical in both directions.
     */
    public enum FlowAlign { START, CENTER, END }

    // private constructor
    private GeneralAcademicWord() {}

    /* ==========================================================
     * ✅ Period Context Bridge
     * ========================================================== */
    public static void setExportPeriodId(Integer periodId) {
        // Intentionally a no-op.
    }

    /**
     * Convenience overload that always appends the chart page.
     */
    public static void exportInitialAndTable(File outFile, String reportTitle, LinkedHashMap<String,String> meta,
                                             TableView<?> tableView) throws Exception {
        exportInitialAndTable(outFile, reportTitle, meta, tableView, true);
    }

    /**
     * Exports using a UnifiedExportData bundle; the data must name the TableView to copy,
     * otherwise an IllegalArgumentException is thrown before anything is written.
     */
    public static void exportWordFromUnifiedData(File outFile, UnifiedExportData unifiedData) throws Exception {
        Objects.requireNonNull(unifiedData, "unifiedData is required");
        TableView<?> tableView = unifiedData.wordTableView;
        if (tableView == null) {
            throw new IllegalArgumentException("wordTableView is required for table exports");
        }

        Object oldUserData = null;
        // Reading user data is guarded so an unexpected exception cannot stop the export before it
        // starts.
        try { oldUserData = tableView.getUserData(); } catch (Exception ignore) {}
        try {
            // The private builders get options and chart data only from the TableView's user data,
            // so the binding must be in place before exportInitialAndTable runs.
            tableView.setUserData(new UnifiedExportData.WordTableBinding(
                    unifiedData.wordOptions,
                    unifiedData.wordUserDataMarker,
                    unifiedData.wordReportData
            ));
            exportInitialAndTable(outFile, unifiedData.reportTitle, unifiedData.meta, tableView, unifiedData.includeCharts);
        } finally {
            // Runs even when the export throws, so the caller's TableView always gets its earlier
            // user data back.
            try { tableView.setUserData(oldUserData); } catch (Exception ignore) {}
        }
    }

    /**
     * Same as {@link #exportWordFromUnifiedData(File, UnifiedExportData)}, but overrides the index column
     * width percent used by the smart column-width algorithm for this export only.
     */
    public static void exportWordFromUnifiedData(File outFile, UnifiedExportData unifiedData, int colIndexPct) throws Exception {
        // Values outside 1..30 are clamped later, so a large override such as 50 ends up as 30.
        EXPORT_COL_INDEX_PCT.set(colIndexPct);
        try {
            exportWordFromUnifiedData(outFile, unifiedData);
        } finally {
            // Removing rather than resetting restores the COL_INDEX_PCT default for any later
            // export on this thread.
            EXPORT_COL_INDEX_PCT.remove();
        }
    }

    /**
     * Builds the entire document in memory and writes it once at the end, so a failure while
     * building leaves an existing output file untouched. The order is page setup, optional
     * official header, title and table, then, when charts are requested, a page break, the header
     * and title again and the charts.
     */
    public static void exportInitialAndTable(File outFile, String reportTitle, LinkedHashMap<String,String> meta,
                                             TableView<?> tableView, boolean withCharts) throws Exception {

        // Try-with-resources closes the POI document whether the write succeeds or fails.
        try (XWPFDocument doc = new XWPFDocument()) {
            setupPage(doc);

            // ✅ تأكيد تاريخ التقرير
            if (meta == null) meta = new LinkedHashMap<>();
            // A missing report-date entry is filled with today's date in yyyy/MM/dd form; when the
            // caller passes a map, that map itself gains the entry.
            meta.putIfAbsent("تاريخ التقرير", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")));

            // Header
            if (OFFICIAL_HEADER_ENABLED) addOfficialHeaderInBody(doc, meta);

            // Title
            addReportTitle(doc, reportTitle);

            // Table
            addTableFromTableView(doc, tableView);

            // ✅ Page Break ثم تكرار الهيدر والعنوان ثم الرسومات
            if (withCharts) {
                // The chart page repeats the header and title so it reads as a standalone page.
                addPageBreak(doc);
                if (OFFICIAL_HEADER_ENABLED) addOfficialHeaderInBody(doc, meta);
                addReportTitle(doc, reportTitle);
                // خذ محتوى ReportData من جدول العرض نفسه
                addChartsFromTableView(doc, tableView);
            }

            // The output stream is opened only after the document is complete and closed right
            // after writing.
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                doc.write(fos);
            }
        }
    }

    /**
     * Reuses the body's section properties if present, else creates them, so repeated calls modify
     * a single section.
     */
    private static void setupPage(XWPFDocument doc) {
        CTSectPr sectPr = doc.getDocument().getBody().isSetSectPr()
                ? doc.getDocument().getBody().getSectPr()
                : doc.getDocument().getBody().addNewSectPr();

        CTPageMar mar = sectPr.isSetPgMar() ? sectPr.getPgMar() : sectPr.addNewPgMar();
        // Margins are fixed at 720 twips on all four sides, with header and footer distances of
        // 450 twips and no gutter.
        mar.setTop(BigInteger.valueOf(720));
        mar.setRight(BigInteger.valueOf(720));
        mar.setBottom(BigInteger.valueOf(720));
        mar.setLeft(BigInteger.valueOf(720));
        mar.setHeader(BigInteger.valueOf(450));
        mar.setFooter(BigInteger.valueOf(450));
        mar.setGutter(BigInteger.ZERO);

        CTPageSz pgSz = sectPr.isSetPgSz() ? sectPr.getPgSz() : sectPr.addNewPgSz();
        if (PAGE_LANDSCAPE_A4) {
            // A4 in twips is 11906 by 16838; landscape swaps the two values.
            pgSz.setW(BigInteger.valueOf(16838)); // A4 Landscape
            pgSz.setH(BigInteger.valueOf(11906));
            pgSz.setOrient(STPageOrientation.LANDSCAPE);
        } else {
            pgSz.setW(BigInteger.valueOf(11906)); // A4 Portrait
            pgSz.setH(BigInteger.valueOf(16838));
            pgSz.setOrient(STPageOrientation.PORTRAIT);
        }
    }

    /**
     * A page break is a run inside a new empty paragraph, so the next content starts at the top of
     * a new page.
     */
    private static void addPageBreak(XWPFDocument doc) {
        XWPFParagraph p = doc.createParagraph();
        XWPFRun r = p.createRun();
        r.addBreak(BreakType.PAGE);
    }

    /* ==========================================================
     * Header
     * ========================================================== */

    private static void addOfficialHeaderInBody(XWPFDocument doc, LinkedHashMap<String,String> meta) {
        // Lays the header out as a borderless one-row, three-cell table so the right text, logo
        // and left fields sit side by side, then adds a paragraph with a bottom border as a
        // divider line under it.
        XWPFTable t = doc.createTable(1, 3);

        setTableWidthPct(t, 100);
        removeTableBorders(t);
        setTableFixedLayout(t);

        // 35, 30 and 35 percent add up to 100; setColumnWidthPct writes them in fiftieths of a
        // percent, for example 35 becomes 1750.
        setColumnWidthPct(t, 0, 35);
        setColumnWidthPct(t, 1, 30);
        setColumnWidthPct(t, 2, 35);

        XWPFTableRow row = t.getRow(0);
        // Row height of 420 twips, which is 21 points.
        row.setHeight(420);

        XWPFTableCell cRight = row.getCell(0); // اليمين
        XWPFTableCell cLogo  = row.getCell(1); // وسط
        XWPFTableCell cLeft  = row.getCell(2); // يسار

        // Small 30-twip padding on all four sides keeps the header compact compared with the data
        // table's CELL_PADDING_TWIPS.
        setCellPadding(cRight, 30);
        setCellPadding(cLogo, 30);
        setCellPadding(cLeft, 30);

        cRight.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
        cLogo.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
        cLeft.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);

        // pickFirst tries the keys in order and returns the first non-blank trimmed value, or an
        // empty string, so either key spelling in meta fills the line.
        String admin = pickFirst(meta, "إدارة التعليم", "education_department");
        String school = pickFirst(meta, "اسم المدرسة", "school_name");

        addHeaderRightBlock(
                cRight,
                HEADER_RIGHT_LINE_1,
                HEADER_RIGHT_LINE_2,
                HEADER_RIGHT_LINE_3_PREFIX + (isBlank(admin) ? ".........." : admin),
                HEADER_RIGHT_LINE_4_PREFIX + (isBlank(school) ? ".........." : school)
        );

        addHeaderLogo(cLogo);

        // Each left field has a single lookup key; a blank or missing value falls back to
        // HEADER_DOTS.
        String docNo = pickFirst(meta, "الرقم");
        String date = pickFirst(meta, "التاريخ");
        String atts = pickFirst(meta, "المرفقات");

        addHeaderLeftBlock(
                cLeft,
                HEADER_LEFT_DOCNO_LABEL, (isBlank(docNo) ? HEADER_DOTS : docNo),
                HEADER_LEFT_DATE_LABEL,  (isBlank(date) ? HEADER_DOTS : date),
                HEADER_LEFT_ATTS_LABEL,  (isBlank(atts) ? HEADER_DOTS : atts)
        );

        // Applies only table direction; unlike applyTableDirection, cell vertical alignment stays
        // TOP as set above.
        applyTableDirectionOnly(t);

        XWPFParagraph line = doc.createParagraph();
        tightenPara(line);
        line.setSpacingBefore(0);
        line.setSpacingAfter(0);
        // The border is written on an empty paragraph rather than on the table, giving a
        // full-width rule between header and title.
        CTPPr ppr = line.getCTP().isSetPPr() ? line.getCTP().getPPr() : line.getCTP().addNewPPr();
        CTPBdr bdr = ppr.isSetPBdr() ? ppr.getPBdr() : ppr.addNewPBdr();
        CTBorder bottom = bdr.isSetBottom() ? bdr.getBottom() : bdr.addNewBottom();
        bottom.setVal(STBorder.SINGLE);
        // Border size is in eighths of a point, so 6 is a 0.75-point line, with 2 points of space
        // between text and line.
        bottom.setSz(BigInteger.valueOf(6));
        bottom.setColor(HEADER_LINE_COLOR);
        bottom.setSpace(BigInteger.valueOf(2));
    }

    /**
     * Writes one paragraph per line into the cell after removing its default paragraph, so the
     * block starts at the top. Lines are aligned with FlowAlign.END, spaced 6 twips apart except
     * after the last line.
     */
    private static void addHeaderRightBlock(XWPFTableCell cell, String... lines) {
        clearCell(cell);

        for (int i = 0; i < lines.length; i++) {
            XWPFParagraph p = cell.addParagraph();
            applyParagraphDirectionAndAlign(p, FlowAlign.END, 0);
            tightenPara(p);
            p.setSpacingAfter(i == lines.length - 1 ? 0 : 6);
            XWPFRun r = p.createRun();

            // Only the first two lines are bold; only the first uses the title size.
            boolean bold = (i <= 1);
            int size = (i == 0) ? HEADER_TITLE_SIZE : HEADER_FONT_SIZE;

            setRunFont(r, FONT_AR, size, bold, TEXT_COLOR);
            // forceRunSize also writes the complex-script size, which Arabic text takes its size
            // from.
            forceRunSize(r, size);
            r.setText(safe(lines[i]));
        }
    }

    /**
     * Clears the cell and writes three label/value lines in the given order.
     */
    private static void addHeaderLeftBlock(XWPFTableCell cell,
                                           String k1, String v1,
                                           String k2, String v2,
                                           String k3, String v3) {
        clearCell(cell);

        // ✅ تنسيق أوضح: الاسم أولاً ثم القيمة
        writeHeaderKV(cell, k1, v1);
        writeHeaderKV(cell, k2, v2);
        writeHeaderKV(cell, k3, v3);
    }

    /**
     * Writes one paragraph with two runs, label then value. A value made only of digits, percent
     * signs and digit separators goes into an English-number run with ASCII digits; any other
     * value stays an ordinary Arabic run.
     */
    private static void writeHeaderKV(XWPFTableCell cell, String key, String val) {
        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.END, 0);
        tightenPara(p);

        // الاسم: Cairo
        XWPFRun rk = p.createRun();
        setRunFont(rk, FONT_AR, HEADER_FONT_SIZE, false, TEXT_COLOR);
        forceRunSize(rk, HEADER_FONT_SIZE);
        rk.setText(safe(key));

        // القيمة: أرقام إنجليزية إذا كانت رقمية
        String v = safe(val);
        XWPFRun rv = p.createRun();
        if (shouldUseEnglishNumberRun(v)) {
            setRunEnglishNumber(rv, v, HEADER_FONT_SIZE, false, TEXT_COLOR);
        } else {
            setRunFont(rv, FONT_AR, HEADER_FONT_SIZE, false, TEXT_COLOR);
            forceRunSize(rv, HEADER_FONT_SIZE);
            rv.setText(v);
        }
    }

    /**
     * Places the logo image from the classpath in the centre cell; when the resource is absent or
     * any step throws, a bold text run in a fixed colour is written instead, so the header still
     * has a middle cell.
     */
    private static void addHeaderLogo(XWPFTableCell cell) {
        clearCell(cell);
        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        tightenPara(p);
        // Try-with-resources closes the resource stream in every branch, including the early
        // return.
        try (InputStream is = GeneralAcademicWord.class.getResourceAsStream(HEADER_LOGO_RESOURCE)) {
            if (is == null) {
                XWPFRun r = p.createRun();
                setRunFont(r, FONT_AR, HEADER_FONT_SIZE, true, "22A699");
                r.setText("وزارة التعليم");
                return;
            }
            XWPFRun r = p.createRun();
            // The picture is declared as PNG, so the resource at HEADER_LOGO_RESOURCE must hold
            // PNG data for the image to display.
            r.addPicture(is,
                    Document.PICTURE_TYPE_PNG,
                    "moe.png",
                    mmToEmu(HEADER_LOGO_WIDTH_MM),
                    mmToEmu(HEADER_LOGO_HEIGHT_MM));
        } catch (Exception ex) {
            XWPFRun r = p.createRun();
            setRunFont(r, FONT_AR, HEADER_FONT_SIZE, true, "22A699");
            r.setText("وزارة التعليم");
        }
    }

    /* ==========================================================
     * Title
     * ========================================================== */

    private static void addReportTitle(XWPFDocument doc, String title) {
        // Writes a centred title paragraph from at most the first two lines of the given title;
        // further lines are dropped. A null title becomes an empty line.
        XWPFParagraph p = doc.createParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        p.setSpacingBefore(140);
        p.setSpacingAfter(140);

        clearRuns(p);

        String raw = safe(title);
        // The -1 limit keeps empty lines, so a title of "A\n" gives a blank second line, which is
        // then skipped below.
        String[] lines = raw.split("\\r?\\n", -1);
        String line1 = lines.length > 0 ? normalizeLastPeriodFilterLine(lines[0]) : "";
        String line2 = lines.length > 1 ? normalizeLastPeriodFilterLine(lines[1]) : "";

        // Split the first line after "العام " so the year is written with English digits.
        String marker = "- العام ";
        // lastIndexOf uses the last occurrence, so only the text after the final marker becomes
        // the English-digit run; a line without the marker is written as one run.
        int idx = line1.lastIndexOf(marker);
        if (idx >= 0) {
            String beforeYear = line1.substring(0, idx + marker.length());
            String yearPart = line1.substring(idx + marker.length());

            XWPFRun r1a = p.createRun();
            setRunFont(r1a, FONT_AR, REPORT_TITLE_SIZE, true, TEXT_COLOR);
            r1a.setFontSize(REPORT_TITLE_SIZE);
            forceRunSize(r1a, REPORT_TITLE_SIZE);
            forceRunBold(r1a);
            r1a.setText(beforeYear);

            XWPFRun r1b = p.createRun();
            // Arabic-Indic digits after the marker are converted to ASCII digits, and the run is
            // tagged en-US by setRunEnglishNumber.
            setRunEnglishNumber(r1b, toEnglishDigits(yearPart), REPORT_TITLE_SIZE, true, TEXT_COLOR);
            r1b.setFontSize(REPORT_TITLE_SIZE);
            forceRunSize(r1b, REPORT_TITLE_SIZE);
            forceRunBold(r1b);
        } else {
            XWPFRun r1 = p.createRun();
            setRunFont(r1, FONT_AR, REPORT_TITLE_SIZE, true, TEXT_COLOR);
            r1.setFontSize(REPORT_TITLE_SIZE);
            forceRunSize(r1, REPORT_TITLE_SIZE);
            forceRunBold(r1);
            r1.setText(line1);
        }

        // The second line, when not blank, follows a line break inside the same paragraph, so both
        // lines share the centred alignment and spacing.
        if (!line2.trim().isEmpty()) {
            XWPFRun br = p.createRun();
            br.addBreak();

            XWPFRun r2 = p.createRun();
            // ✅ توحيد المقاس
            setRunFont(r2, FONT_AR, REPORT_SUBTITLE_SIZE, true, TEXT_COLOR);
            r2.setFontSize(REPORT_SUBTITLE_SIZE);
            forceRunSize(r2, REPORT_SUBTITLE_SIZE);
            forceRunBold(r2);
            r2.setText(line2);
        }
    }

    /**
     * Returns the trimmed line, rewriting one parenthesized phrase (written with or without a
     * space before the parenthesis) into a fixed replacement, but only when the line contains all
     * three trigger substrings checked below; other lines pass through unchanged.
     */
    private static String normalizeLastPeriodFilterLine(String line) {
        String x = safe(line);
        if (x.isEmpty()) return "";
        if (!x.contains("آخر فترة")) return x;
        if (x.contains("الفصل الدراسي") && x.contains("الفترة")) {
            x = x.replace("الفصل الدراسي (آخر فترة)", "الفصل الدراسي (الكل)");
            x = x.replace("الفصل الدراسي(آخر فترة)", "الفصل الدراسي (الكل)");
        }
        return x;
    }

    /**
     * Writes the size in half-points into both sz and szCs, so 10 pt becomes 20; szCs governs
     * complex-script text such as Arabic. Any failure is swallowed so the run keeps whatever size
     * it had.
     */
    private static void forceRunSize(XWPFRun r, int sizePt) {
        try {
            CTRPr pr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
            CTHpsMeasure sz = pr.addNewSz();
            sz.setVal(BigInteger.valueOf(sizePt * 2L));
            CTHpsMeasure szCs = pr.addNewSzCs();
            szCs.setVal(BigInteger.valueOf(sizePt * 2L));
        } catch (Throwable ignore) { }
    }

    /**
     * Sets bold for both Latin (b) and complex-script (bCs) text; failures are swallowed and leave
     * the run's earlier bold setting.
     */
    private static void forceRunBold(XWPFRun r) {
        try {
            CTRPr pr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
            CTOnOff b = pr.addNewB();
            b.setVal("1");
            CTOnOff bCs = pr.addNewBCs();
            bCs.setVal("1");
        } catch (Throwable ignore) { }
    }

    /* ==========================================================
     * Charts
     * ========================================================== */

    private static void addChartsFromTableView(XWPFDocument doc, TableView<?> tv) {
        // Draws and appends two charts from the ReportData bound to the TableView: a per-subject
        // grade heatmap and an overall-grade pie. Without bound report data nothing is added, and
        // any exception is swallowed, so the chart page may then hold only the repeated header and
        // title.
        if (doc == null || tv == null) return;

        try {
            // ✅ ReportData المرتبط بجدول العرض
            ReportData data = extractWordPdfReportData(tv);
            if (data == null) return;

            // =========================
            // 1) خريطة حرارية: كل مقرر × جميع التقديرات
            // =========================
            GradeSubjectDist bars = buildGeneralAcademicHeatmapDistFromPdfData(data);
            if (bars != null && !bars.subjects.isEmpty()) {
                int rows = Math.max(1, bars.subjects.size());
                // Image height grows with subject count: 90 + 60 per subject + 30 pixels, so 5
                // subjects give a 1600 by 420 pixel image.
                int dynamicHeight = 90 + (rows * 60) + 30;
                byte[] png = renderGradeHeatmapPng(bars, 1600, dynamicHeight);
                // 98 percent of CHART_WIDTH_MM; addPicture derives the height from the image's
                // aspect ratio.
                addPicture(doc, "عدد الطلاب في كل تقدير حسب المادة", png, 98);
            }

            // =========================
            // 2) التقدير العام الدائري
            // =========================
            LinkedHashMap<String, Double> overall = buildOverallGradeDistributionFromSummaryGradeWord(data);
            // The overall map drops empty buckets, so the pie is skipped only when no student
            // falls into any of the seven fixed buckets.
            if (overall != null && !overall.isEmpty()) {
                byte[] pie = renderDynamicPieGradeDistributionPng(overall);
                addPicture(doc, "توزيع التقدير العام للطلاب", pie, 98);
            }

        } catch (Exception ignore) {}
    }

    /**
     * Canonical order of the seven grade labels; present grades are listed in this order first,
     * and gradeDisplayOrder ranks the same labels 10 through 70.
     */
    private static final List<String> GENERAL_ACADEMIC_GRADE_ORDER = Arrays.asList(
            "ممتاز",
            "جيد جداً",
            "جيد",
            "مقبول",
            "ضعيف",
            "راسب",
            "غير مكتمل"
    );

    private static String normalizeGradeLabelForChartsWord(String raw) {
        return normalizeGradeLabel(raw);
    }

    /**
     * Counts, for each subject, how many students hold each normalized grade label. Labels are the
     * grades actually found, sorted by gradeDisplayOrder, or the seven fixed labels when none are
     * found; counts arrays are indexed like gradeLabels.
     */
    private static GradeSubjectDist buildGeneralAcademicHeatmapDistFromPdfData(ReportData data) {
        GradeSubjectDist dist = new GradeSubjectDist();
        if (data == null || data.subjects == null || data.students == null) return dist;

        List<String> labels = extractPresentGeneralAcademicGradesWord(data);
        // With no grades at all the chart still shows all seven columns, every count zero.
        if (labels.isEmpty()) {
            labels = new ArrayList<>(Arrays.asList("ممتاز", "جيد جداً", "جيد", "مقبول", "ضعيف", "راسب", "غير مكتمل"));
        } else {
            labels = new ArrayList<>(labels);
            // The sort is stable, so labels with equal rank, such as several unknown labels at
            // 900, keep their first-seen order.
            labels.sort((a, b) -> Integer.compare(gradeDisplayOrder(a), gradeDisplayOrder(b)));
        }

        dist.gradeLabels.addAll(labels);
        // Each subject gets a zero-filled array with one slot per label.
        for (String sub : data.subjects) {
            dist.subjects.add(sub);
            dist.countsBySubject.put(sub, new int[labels.size()]);
        }
        for (StudentRow st : data.students) {
            if (st == null || st.rawGradesBySubject == null) continue;
            for (String sub : dist.subjects) {
                // Null or unknown labels are skipped, so blank, dash and grades outside the label
                // list add nothing to any cell.
                String g = normalizeGradeLabelForChartsWord(st.rawGradesBySubject.get(sub));
                if (g == null) continue;
                int idx = labels.indexOf(g);
                if (idx < 0) continue;
                int[] arr = dist.countsBySubject.get(sub);
                if (arr != null && idx < arr.length) arr[idx]++;
            }
        }
        return dist;
    }

    /**
     * Counts students per overall grade into seven fixed buckets kept in canonical order, then
     * removes empty buckets. Grades outside the seven are not counted.
     */
    private static LinkedHashMap<String, Double> buildOverallGradeDistributionFromSummaryGradeWord(ReportData data) {
        LinkedHashMap<String, Double> out = new LinkedHashMap<>();
        out.put("ممتاز", 0.0);
        out.put("جيد جداً", 0.0);
        out.put("جيد", 0.0);
        out.put("مقبول", 0.0);
        out.put("ضعيف", 0.0);
        out.put("راسب", 0.0);
        out.put("غير مكتمل", 0.0);

        if (data == null || data.students == null) return out;

        for (StudentRow st : data.students) {
            if (st == null) continue;
            String g = normalizeGradeLabelForChartsWord(st.overallGrade);
            // A blank grade with no percentage counts as incomplete; a blank grade with a
            // percentage is not counted at all.
            if ((g == null || g.trim().isEmpty()) && st.overallPct == null) g = "غير مكتمل";
            // The normalized absence label is merged into the incomplete bucket.
            if ("غائب".equals(g)) g = "غير مكتمل";
            if (g != null && out.containsKey(g)) {
                out.put(g, out.get(g) + 1.0);
            }
        }

        // Removal through the iterator avoids a ConcurrentModificationException while dropping
        // zero buckets.
        Iterator<Map.Entry<String, Double>> it = out.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Double> e = it.next();
            if (e.getValue() == null || e.getValue() <= 0.0) it.remove();
        }
        return out;
    }

    /**
     * Appends a bold centred title paragraph and then a centred picture paragraph; does nothing
     * for a missing or empty PNG. widthPct scales CHART_WIDTH_MM.
     */
    private static void addPicture(XWPFDocument doc, String title, byte[] png, int widthPct) throws Exception {
        if (doc == null || png == null || png.length == 0) return;

        // ✅ Chart title paragraph, placed right above the chart.
        XWPFParagraph titlePara = doc.createParagraph();
        applyParagraphDirectionAndAlign(titlePara, FlowAlign.CENTER, 0);
        titlePara.setSpacingBefore(CHART_GAP_BEFORE);
        titlePara.setSpacingAfter(60);
        clearRuns(titlePara);
        XWPFRun rt = titlePara.createRun();
        setRunFont(rt, FONT_AR, UNIFIED_FONT_SIZE, true, TEXT_COLOR);
        rt.setFontSize(UNIFIED_FONT_SIZE);
        forceRunSize(rt, UNIFIED_FONT_SIZE);
        forceRunBold(rt);
        rt.setText(safe(title));

        // For example 175 mm at 98 percent is 171.5, rounded to 172 mm.
        int widthMm = (int)Math.round(CHART_WIDTH_MM * (widthPct / 100.0));
        int heightMm = CHART_HEIGHT_MM;

        // ✅ Keep image proportional (prevents “flattened/compressed chart”)
        try {
            BufferedImage bi = ImageIO.read(new ByteArrayInputStream(png));
            if (bi != null && bi.getWidth() > 0 && bi.getHeight() > 0) {
                // Height follows the image's ratio, clamped to 55..120 mm: a 1600 by 420 heatmap
                // gives 172 × 0.2625 ≈ 45, raised to 55 mm, while the 1200 by 620 pie gives about
                // 89 mm.
                double ratio = (double) bi.getHeight() / (double) bi.getWidth();
                heightMm = (int)Math.round(widthMm * ratio);

                // حصر الارتفاع بين 55 و 120 مم
                heightMm = Math.max(55, Math.min(120, heightMm));
            }
        } catch (Exception ignore) {}

        // The picture sits in its own paragraph so its spacing is set independently of the title.
        XWPFParagraph p = doc.createParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        p.setSpacingBefore(20);
        // Space after the chart.
        p.setSpacingAfter(CHART_GAP_AFTER);
        clearRuns(p);
        XWPFRun r = p.createRun();

        try (ByteArrayInputStream bis = new ByteArrayInputStream(png)) {
            // Width and height are converted from millimetres to EMU, the unit POI expects for
            // pictures.
            r.addPicture(bis, Document.PICTURE_TYPE_PNG, "chart.png", mmToEmu(widthMm), mmToEmu(heightMm));
        }
    }

    /* ==========================================================
     * Helpers for charts (extract/normalize/render)
     * ========================================================== */

    private static ReportData extractWordPdfReportData(TableView<?> tv) {
        // Only a WordTableBinding in the TableView's user data yields report data, after
        // adaptReportData turns its payload into a ReportData; any other user data returns null,
        // which skips the charts.
        if (tv == null) return null;
        Object ud = tv.getUserData();
        if (ud instanceof UnifiedExportData.WordTableBinding) {
            return adaptReportData(((UnifiedExportData.WordTableBinding) ud).wordReportData);
        }
        return null;
    }

    /**
     * Resolves the table options from the TableView's user data, in order: the binding's options,
     * the binding's marker wrapped in new options, options stored directly, any other object's
     * text wrapped in new options, and finally new options built from "SCORES". It returns null
     * only when the TableView is null.
     */
    private static UnifiedExportData.WordOptions extractWordOptions(TableView<?> tv) {
        if (tv == null) return null;
        Object ud = tv.getUserData();

        if (ud instanceof UnifiedExportData.WordTableBinding binding) {
            if (binding.options != null) return binding.options;
            if (binding.marker != null) return new UnifiedExportData.WordOptions(binding.marker, null);
        }

        if (ud instanceof UnifiedExportData.WordOptions) {
            return (UnifiedExportData.WordOptions) ud;
        }

        if (ud != null) return new UnifiedExportData.WordOptions(String.valueOf(ud), null);

        return new UnifiedExportData.WordOptions("SCORES", null);
    }

    /**
     * Identifies a column for subject lookups: non-blank string user data wins, else the trimmed
     * header text, else an empty string. The key is used for both subject max scores and student
     * grades.
     */
    private static String exportColumnKey(TableColumn<?, ?> col) {
        if (col != null) {
            Object ud = col.getUserData();
            if (ud instanceof String) {
                String key = ((String) ud).trim();
                if (!key.isEmpty()) return key;
            }
            String text = col.getText();
            if (text != null) return text.trim();
        }
        return "";
    }

    /**
     * Canonical form of a grade label for counting and ranking. It unwraps property-style text,
     * removes directional marks, turns no-break spaces into spaces and collapses whitespace; empty
     * or dash values become null, spelling variants of one label collapse to a single form, and
     * two absence spellings map to one absence label.
     */
    private static String normalizeGradeLabel(String raw) {
        if (raw == null) return null;

        String s = cleanCellText(String.valueOf(raw));
        if (s == null) return null;

        s = s.replace("\u200e", "")
                .replace("\u200f", "")
                .replace("\u061c", "")
                .replace("\u202a", "")
                .replace("\u202b", "")
                .replace("\u202c", "")
                .replace("\u202d", "")
                .replace("\u202e", "")
                .replace('\u00A0', ' ')
                .replaceAll("\\s+", " ")
                .trim();

        // Null here tells callers to skip the value rather than count it.
        if (s.isEmpty() || "-".equals(s)) return null;

        if ("جيد جدا".equals(s) || "جيد جدًا".equals(s) || "جيد جداً".equals(s)) {
            return "جيد جداً";
        }
        if ("ممتاز ".equals(s)) return "ممتاز";
        if ("غياب".equals(s) || "غ".equals(s)) return "غائب";

        return s;
    }

    /**
     * Ranks labels for sorting: the seven canonical labels get 10..70, the absence label 80, any
     * other label 900 and null 1000, so unknown labels sort after all known ones.
     */
    private static int gradeDisplayOrder(String label) {
        String s = normalizeGradeLabel(label);
        if (s == null) return 1000;

        if ("ممتاز".equals(s)) return 10;
        if ("جيد جداً".equals(s)) return 20;
        if ("جيد".equals(s)) return 30;
        if ("مقبول".equals(s)) return 40;
        if ("ضعيف".equals(s)) return 50;
        if ("راسب".equals(s)) return 60;
        if ("غير مكتمل".equals(s)) return 70;
        if ("غائب".equals(s)) return 80;

        return 900;
    }

    /**
     * Returns a fixed colour per normalized label; the fifth and sixth canonical labels share one
     * red, unknown labels get a single fallback colour and null gets grey.
     */
    private static java.awt.Color gradeColorForLabel(String label) {
        String s = normalizeGradeLabel(label);
        if (s == null) return new java.awt.Color(203, 213, 225);

        if ("ممتاز".equals(s)) return new java.awt.Color(134, 196, 143);
        if ("جيد جداً".equals(s)) return new java.awt.Color(120, 168, 232);
        if ("جيد".equals(s)) return new java.awt.Color(158, 132, 201);
        if ("مقبول".equals(s)) return new java.awt.Color(235, 170, 95);
        if ("ضعيف".equals(s) || "راسب".equals(s)) return new java.awt.Color(213, 95, 95);
        if ("غائب".equals(s)) return new java.awt.Color(148, 163, 184);
        if ("غير مكتمل".equals(s)) return new java.awt.Color(125, 211, 252);

        return new java.awt.Color(99, 102, 241);
    }

    /**
     * Strips a property-style wrapper: for input such as "[value: 12]" it returns "12". Null
     * becomes an empty string, and an empty inner value returns the whole trimmed text.
     */
    private static String cleanCellText(String s) {
        if (s == null) return "";
        s = s.trim();
        if (s.isEmpty()) return s;
        int i = s.indexOf("value:");
        if (i >= 0) {
            int start = i + "value:".length();
            int end = s.indexOf(']', start);
            if (end < 0) end = s.length();
            String inner = s.substring(start, end).trim();
            if (!inner.isEmpty()) return inner;
        }
        return s;
    }

    /**
     * Draws the distribution as a grid: one row per subject, one column per grade, each cell
     * tinted with the grade's colour at an opacity proportional to its count and labelled with the
     * count. Returns PNG bytes, or an empty array for a null distribution.
     */
    private static byte[] renderGradeHeatmapPng(GradeSubjectDist dist, int width, int height) throws Exception {
        if (dist == null) return new byte[0];

        // Grades are re-sorted here, so column order matches gradeDisplayOrder even if the
        // caller's list was unsorted.
        List<String> grades = (dist.gradeLabels == null || dist.gradeLabels.isEmpty())
                ? new ArrayList<>(Arrays.asList("ممتاز", "جيد جداً", "جيد", "مقبول", "ضعيف", "راسب", "غائب"))
                : new ArrayList<>(dist.gradeLabels);
        grades.sort((a, b) -> Integer.compare(gradeDisplayOrder(a), gradeDisplayOrder(b)));

        // At least one row and column, so the size arithmetic below never divides by zero.
        int rows = Math.max(1, dist.subjects == null ? 0 : dist.subjects.size());
        int cols = Math.max(1, grades.size());

        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        try {
            enableQuality(g);
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, width, height);

            // With width 1600, 7 grades and 5 subjects at height 420: labelW = 360, colW = (1600 -
            // 56 - 360) / 7 = 169, tableW = 1543, tableX = 28 and rowH = (420 - 34 - 26 - 58) / 5
            // = 60.
            int outer = 28;
            int top = 34;
            int bottom = 26;
            int headerH = 58;
            int rowH = Math.max(42, (height - top - bottom - headerH) / rows);
            int labelW = Math.max(220, Math.min(360, width / 4));
            int colW = Math.max(120, (width - outer * 2 - labelW) / cols);
            int tableW = labelW + colW * cols;
            int tableX = Math.max(20, (width - tableW) / 2);
            int tableY = top;

            java.awt.Font headerFont = getArabicFont(32f);
            java.awt.Font labelFont = getArabicFont(32f);
            java.awt.Font valueFont = getArabicFont(32f);

            // Starting at 1 keeps the opacity ratio defined when every count is zero.
            int maxV = 1;
            for (String sub : dist.subjects) {
                int[] arr = dist.countsBySubject.get(sub);
                if (arr == null) continue;
                for (int v : arr) maxV = Math.max(maxV, v);
            }

            // outer stylish card
            g.setColor(new java.awt.Color(203, 213, 225));
            g.setStroke(new java.awt.BasicStroke(2.2f));
            // The outer rounded frame sits 15 pixels outside the grid on every side.
            g.drawRoundRect(tableX - 15, tableY - 15, tableW + 30, headerH + rowH * rows + 30, 18, 18);
            g.setColor(new java.awt.Color(243, 244, 246));
            g.fillRoundRect(tableX, tableY, tableW, headerH, 18, 18);
            g.setColor(new java.awt.Color(203, 213, 225));
            g.drawLine(tableX, tableY + headerH, tableX + tableW, tableY + headerH);

            g.setFont(headerFont);
            // Grade headers are drawn to the right of the subject label column, one colW-wide cell
            // each.
            for (int c = 0; c < cols; c++) {
                int x = tableX + labelW + c * colW;
                g.setColor(new java.awt.Color(243, 244, 246));
                g.fillRect(x, tableY, colW, headerH);
                g.setColor(new java.awt.Color(203, 213, 225));
                g.drawRect(x, tableY, colW, headerH);
                g.setColor(new java.awt.Color(55, 65, 81));
                drawCenteredText(g, grades.get(c), x, tableY, colW, headerH);
            }

            g.setFont(labelFont);
            // Rows use the subjects list order; a subject without a counts array is drawn with
            // zeros.
            for (int r = 0; r < rows; r++) {
                String sub = safe(dist.subjects.get(r));
                int y = tableY + headerH + r * rowH;

                g.setColor(new java.awt.Color(243, 244, 246));
                g.fillRect(tableX, y, labelW, rowH);
                g.setColor(new java.awt.Color(203, 213, 225));
                g.drawRect(tableX, y, labelW, rowH);
                g.setColor(new java.awt.Color(55, 65, 81));
                drawCenteredText(g, sub, tableX, y, labelW, rowH);

                int[] arr = dist.countsBySubject.get(dist.subjects.get(r));
                if (arr == null) arr = new int[cols];
                for (int c = 0; c < cols; c++) {
                    int x = tableX + labelW + c * colW;
                    int v = c < arr.length ? arr[c] : 0;
                    java.awt.Color base = gradeColorForLabel(grades.get(c));
                    // Opacity rises from 0.20 to 0.85 with the count relative to the largest
                    // count, so with maxV 10 a count of 5 gives 0.525; zero cells use 0.12.
                    float alpha = 0.20f + (0.65f * ((float) v / (float) maxV));
                    if (v <= 0) alpha = 0.12f;
                    // The cell is filled white first and the tinted layer is blended over it, then
                    // the previous composite is restored so borders and text draw opaque.
                    java.awt.Composite old = g.getComposite();
                    g.setColor(java.awt.Color.WHITE);
                    g.fillRect(x, y, colW, rowH);
                    g.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, Math.min(1f, alpha)));
                    g.setColor(base);
                    g.fillRect(x, y, colW, rowH);
                    g.setComposite(old);
                    g.setColor(new java.awt.Color(203, 213, 225));
                    g.drawRect(x, y, colW, rowH);
                    g.setFont(valueFont);
                    g.setColor(new java.awt.Color(31, 41, 55));
                    drawCenteredText(g, String.valueOf(v), x, y, colW, rowH);
                }
            }
            // The finally block disposes the Graphics2D after the bytes are produced.
            return toPngBytes(img);
        } finally {
            g.dispose();
        }
    }

    /**
     * Draws a pie of the given counts with a legend, at a fixed 1200 by 620 pixels. Only labels
     * with a positive count get slices; when none are positive all seven canonical labels are
     * listed with zero counts and no slice is drawn.
     */
    private static byte[] renderDynamicPieGradeDistributionPng(LinkedHashMap<String, Double> counts) throws Exception {
        List<String> labels = new ArrayList<>();
        if (counts != null) {
            for (Map.Entry<String, Double> e : counts.entrySet()) {
                double v = e.getValue() == null ? 0.0 : e.getValue();
                if (v > 0) labels.add(e.getKey());
            }
        }
        if (labels.isEmpty()) {
            labels.addAll(Arrays.asList("ممتاز", "جيد جداً", "جيد", "مقبول", "ضعيف", "راسب", "غير مكتمل"));
        }
        // Slices and legend entries follow gradeDisplayOrder rather than the map's order.
        labels.sort((a, b) -> Integer.compare(gradeDisplayOrder(a), gradeDisplayOrder(b)));

        int W = 1200;
        int H = 620;
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        try {
            enableQuality(g);
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, W, H);

            double total = 0;
            double[] vals = new double[labels.size()];
            for (int i = 0; i < labels.size(); i++) {
                Double v = counts == null ? null : counts.get(labels.get(i));
                vals[i] = v == null ? 0.0 : v;
                total += vals[i];
            }
            // A zero total is replaced by 1 so the percentage arithmetic stays finite.
            if (total <= 0) total = 1.0;

            int pad = 40;
            int legendW = 320;
            g.setColor(new java.awt.Color(203, 213, 225));
            g.setStroke(new java.awt.BasicStroke(1.4f));
            g.drawRoundRect(10, 10, W - 20, H - 20, 16, 16);

            // The pie takes the area left of the 320-pixel legend: pieW = 800 and pieH = 540, so d
            // = 540 and the circle starts at x = 170, y = 40.
            int pieW = W - legendW - pad * 2;
            int pieH = H - pad * 2;
            int d = Math.min(pieW, pieH);
            int x = pad + (pieW - d) / 2;
            int y = pad + (pieH - d) / 2;
            double start = 0.0;

            for (int i = 0; i < labels.size(); i++) {
                double v = vals[i];
                if (v <= 0) continue;
                // Each slice's angle is its share of 360 degrees; counts 3 and 1 give 270 and 90.
                // Start and extent are rounded separately when drawn.
                double ang = v / total * 360.0;
                g.setColor(gradeColorForLabel(labels.get(i)));
                g.fillArc(x, y, d, d, (int)Math.round(start), (int)Math.round(ang));
                g.setColor(java.awt.Color.WHITE);
                g.setStroke(new java.awt.BasicStroke(3f));
                g.drawArc(x, y, d, d, (int)Math.round(start), (int)Math.round(ang));

                // The count is drawn at 30 percent of the diameter from the centre along the
                // slice's middle angle; y is subtracted because screen y grows downward.
                double mid = Math.toRadians(start + ang / 2.0);
                int rx = x + d / 2 + (int) Math.round(Math.cos(mid) * (d * 0.30));
                int ry = y + d / 2 - (int) Math.round(Math.sin(mid) * (d * 0.30));
                g.setFont(getArabicFont(28f));
                g.setColor(java.awt.Color.WHITE);
                g.drawString(String.valueOf((int)Math.round(v)), rx - 6, ry + 8);
                start += ang;
            }

            g.setColor(new java.awt.Color(208, 215, 226));
            g.setStroke(new java.awt.BasicStroke(3f));
            g.drawOval(x, y, d, d);

            // Legend rows start 30 pixels inside the legend area and are 42 pixels apart.
            int lx = W - legendW + 30;
            int ly = pad + 40;
            g.setFont(getArabicFont(24f));
            for (int i = 0; i < labels.size(); i++) {
                g.setColor(gradeColorForLabel(labels.get(i)));
                g.fillRoundRect(lx, ly + i * 42, 18, 18, 6, 6);
                g.setColor(new java.awt.Color(20, 20, 20));
                int vv = (int)Math.round(vals[i]);
                // For counts 3 of 4 the legend shows 3 and 75%; percentages are rounded per row
                // and may not add up to exactly 100.
                int pct = (int)Math.round(vals[i] / total * 100.0);
                String txt = labels.get(i) + " - " + vv + " (" + pct + "%)";
                g.drawString(txt, lx + 32, ly + i * 42 + 15);
            }
            return toPngBytes(img);
        } finally {
            g.dispose();
        }
    }

    /**
     * Encodes the image as PNG into memory and returns its bytes.
     */
    private static byte[] toPngBytes(BufferedImage img) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", baos);
        return baos.toByteArray();
    }

    /**
     * Centres text in the box using font metrics; the offsets are clamped at 0, so text wider than
     * the box starts at its left edge.
     */
    private static void drawCenteredText(java.awt.Graphics2D g, String text, int x, int y, int w, int h) {
        if (g == null) return;
        String s = safe(text);
        java.awt.FontMetrics fm = g.getFontMetrics();
        int tx = x + Math.max(0, (w - fm.stringWidth(s)) / 2);
        int ty = y + Math.max(0, (h - fm.getHeight()) / 2) + fm.getAscent();
        g.drawString(s, tx, ty);
    }

    /**
     * Turns on antialiasing, quality rendering and bicubic interpolation for smoother chart lines
     * and text.
     */
    private static void enableQuality(java.awt.Graphics2D g) {
        g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(java.awt.RenderingHints.KEY_RENDERING, java.awt.RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    }

    /**
     * Lazily created base font shared by all chart renders; volatile so the double-checked
     * initialisation in getArabicFont publishes a fully built font.
     */
    private static volatile java.awt.Font AR_BASE_CHART_FONT = null;
    /**
     * Returns the base font at the requested size, loading it once. A bundled TrueType file on the
     * classpath is preferred and registered with the graphics environment; otherwise the first
     * listed family that can render Arabic is used. Any exception yields a plain SansSerif font of
     * the rounded size.
     */
    private static java.awt.Font getArabicFont(float size) {
        try {
            if (AR_BASE_CHART_FONT == null) {
                synchronized (GeneralAcademicWord.class) {
                    if (AR_BASE_CHART_FONT == null) {
                        // The second null check inside the lock stops two threads from loading the
                        // font twice.
                        try (InputStream is = GeneralAcademicWord.class.getResourceAsStream("/fonts/Cairo-Regular.ttf")) {
                            if (is != null) {
                                AR_BASE_CHART_FONT = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, is);
                                java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(AR_BASE_CHART_FONT);
                            } else {
                                AR_BASE_CHART_FONT = pickFirstWorkingFont(new String[]{
                                        "Cairo",
                                        "Segoe UI",
                                        "Arial",
                                        "Tahoma",
                                        "Traditional Arabic",
                                        "Times New Roman",
                                        "SansSerif"
                                });
                            }
                        }
                    }
                }
            }
            // deriveFont keeps the shared base untouched and returns a resized plain copy.
            return AR_BASE_CHART_FONT.deriveFont(java.awt.Font.PLAIN, size);
        } catch (Exception e) {
            return new java.awt.Font("SansSerif", java.awt.Font.PLAIN, Math.round(size));
        }
    }

    /**
     * Returns the first family whose 12-point font can show every character of a fixed Arabic
     * probe string, else SansSerif.
     */
    private static java.awt.Font pickFirstWorkingFont(String[] families) {
        String probe = "اللغة العربية ١٢٣٤٥٪ ممتاز جيد جداً";
        for (String fam : families) {
            try {
                java.awt.Font f = new java.awt.Font(fam, java.awt.Font.PLAIN, 12);
                // canDisplayUpTo returns -1 only when the whole string is displayable.
                if (f.canDisplayUpTo(probe) == -1) return f;
            } catch (Exception ignore) {}
        }
        return new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 12);
    }

    /* ==========================================================
     * Table
     * ========================================================== */

    private static void addTableFromTableView(XWPFDocument doc, TableView<?> tv) {
        // Copies the TableView's visible leaf columns, minus GPA columns, into a new bordered
        // table: one header row plus one row per item. Cell text comes from each column's cell
        // value, shown as a percentage of the subject maximum in PERCENT mode or as the student's
        // grade in GRADE or GRADES mode from the third column on, and is otherwise formatted
        // generically. All digits are converted to ASCII.
        if (tv == null) return;

        UnifiedExportData.WordOptions ctx = extractWordOptions(tv);
        String mode = (ctx == null ? "SCORES" : ctx.mode);

        // ✅ الأعمدة الظاهرة بدون أعمدة المعدل
        List<TableColumn<?, ?>> cols = stripGpaLeafColumns(getVisibleLeafColumns(tv.getColumns()));

        // The TableView's item type is unknown here, so items are handled as plain Objects.
        @SuppressWarnings("unchecked")
        List<?> items = (List<?>) tv.getItems();

        // One header row plus one row per item; an empty TableView yields just the header row.
        int rowCount = (items == null ? 0 : items.size()) + 1;
        // At least one column, so a TableView with no visible columns still yields a valid table,
        // left blank.
        int colCount = Math.max(cols.size(), 1);

        XWPFTable t = doc.createTable(rowCount, colCount);

        setTableWidthPct(t, 100);
        setTableBorders(t, BORDER_COLOR);
        setTableFixedLayout(t);

        // Center the table on the page.
        try {
            // Guarded because a failure here should only lose the centring, not the export.
            t.setTableAlignment(TableRowAlign.CENTER);
        } catch (Throwable ignore) {}

        XWPFTableRow header = t.getRow(0);
        header.setHeight(HEADER_ROW_HEIGHT);
        // Marking the header row lets it repeat at the top of every page the table spans.
        if (REPEAT_HEADER_ROW) makeHeaderRepeat(header);

        for (int c = 0; c < cols.size(); c++) {
            XWPFTableCell cell = header.getCell(c);
            setCellShading(cell, TABLE_HEADER_BG);
            setCellPadding(cell, CELL_PADDING_TWIPS);

            String hRaw = cols.get(c).getText();
            String h = safe(hRaw);
            // A header that reduces to the number label after removing directional marks and
            // spaces is rewritten in its plain form.
            if (isNumberHeader(hRaw) || "الرقم".equals(h)) h = "الرقم";

            setCellTextFlow(cell, h, true, TABLE_FONT_SIZE, TABLE_HEADER_FG, FlowAlign.CENTER, 0);
        }

        if (items != null) {
            for (int r = 0; r < items.size(); r++) {
                Object item = items.get(r);
                XWPFTableRow row = t.getRow(r + 1);
                row.setHeight(DATA_ROW_HEIGHT);

                // Stripes start with the first data row (index 0).
                boolean stripe = (r % 2 == 0);

                for (int c = 0; c < cols.size(); c++) {
                    XWPFTableCell cell = row.getCell(c);
                    setCellShading(cell, stripe ? STRIPE_BG : "FFFFFF");
                    setCellPadding(cell, CELL_PADDING_TWIPS);

                    // Raw type so getCellObservableValue accepts an item of unknown type; a
                    // failing or missing value leaves v null, which formats as an empty cell.
                    TableColumn col = cols.get(c);

                    Object v = null;
                    try {
                        ObservableValue<?> obs = col.getCellObservableValue(item);
                        if (obs != null) v = obs.getValue();
                    } catch (Exception ignore) {}

                    // The second column (the name column) aligns to the logical end; all others
                    // are centred.
                    FlowAlign align = (c == 1 ? FlowAlign.END : FlowAlign.CENTER);

                    String cellText;
                    if ("PERCENT".equalsIgnoreCase(mode) && v instanceof Number && c >= 2) {
                        // Divides by the subject's max score, defaulting to 100: a raw 18 with max
                        // 20 shows 90%, and with no entry 18 shows 18%. A zero max gives infinity,
                        // shown as a dash.
                        double pct = ((Number) v).doubleValue() * 100.0 / ctx.subjectMaxByKey.getOrDefault(exportColumnKey(col), 100.0);
                        cellText = (Double.isNaN(pct) || Double.isInfinite(pct)) ? "-" : formatPercentAr(pct);
                    } else if (("GRADE".equalsIgnoreCase(mode) || "GRADES".equalsIgnoreCase(mode)) && c >= 2 && item instanceof Student) {
                        String key = exportColumnKey(col);
                        String g = ((Student) item).subjectGradeProperty(key).getValue();
                        cellText = (g == null || g.trim().isEmpty()) ? "-" : g.trim();
                    } else {
                        cellText = formatValue(v);
                    }

                    // أرقام عربية -> إنجليزية
                    setCellTextFlow(cell, toEnglishDigits(cellText), false, TABLE_FONT_SIZE, TEXT_COLOR, align, 0);
                }
            }
        }

        // Widths are set after filling cells because setColumnWidthPct writes to every row's
        // cells.
        if (SMART_COLUMN_WIDTHS) {
            applySmartColumnWidths(t, cols);
        }

        // Direction is applied last so every row receives vertical centring.
        applyTableDirection(t);
    }

    /**
     * Gives column 0 the index share, column 1 the name share and splits the rest evenly across
     * the other columns. With 6 columns, 4 + 28 + 4 × 17 = 100; with 5 columns each gets 68 / 3 =
     * 22, so the shares add up to 98.
     */
    private static void applySmartColumnWidths(XWPFTable t, List<TableColumn<?, ?>> cols) {
        if (t == null || cols == null || cols.isEmpty()) return;

        int nTotal = 0;
        try {
            // The column count is taken from the header row's cells, which matches the created
            // table.
            nTotal = t.getRow(0) == null ? 0 : t.getRow(0).getTableCells().size();
        } catch (Exception ignore) {
            nTotal = cols.size();
        }
        if (nTotal <= 0) nTotal = cols.size();
        // A single column takes the full width.
        if (nTotal <= 1) {
            setColumnWidthPct(t, 0, 100);
            return;
        }

        Integer exportIdxPct = EXPORT_COL_INDEX_PCT.get();
        // The thread-local override wins when set; either value is clamped to 1..30.
        int idxPct = Math.max(1, Math.min(30, exportIdxPct == null ? COL_INDEX_PCT : exportIdxPct));
        int namePct = Math.max(5, Math.min(60, COL_NAME_PCT));
        int remaining = 100 - idxPct - namePct;
        if (remaining < 10) remaining = Math.max(10, 100 - idxPct - namePct);

        // At least one remaining column is assumed, so the division is never by zero.
        int others = Math.max(nTotal - 2, 1);
        int each = Math.max(1, remaining / others);

        setColumnWidthPct(t, 0, idxPct);
        if (nTotal > 1) setColumnWidthPct(t, 1, namePct);
        for (int i = 2; i < nTotal; i++) setColumnWidthPct(t, i, each);
    }

    /* ==========================================================
     * Formatting
     * ========================================================== */

    private static void tightenPara(XWPFParagraph p) {
        // Removes spacing and indentation and sets single line spacing, for dense header and title
        // blocks.
        if (p == null) return;
        p.setSpacingBefore(0);
        p.setSpacingAfter(0);
        p.setSpacingBetween(1.0);
        p.setIndentationLeft(0);
        p.setIndentationRight(0);
        p.setIndentationFirstLine(0);
    }

    /**
     * Sets or clears table bidiVisual from DOC_RTL and TABLE_BIDI_VISUAL without touching cell
     * alignment.
     */
    private static void applyTableDirectionOnly(XWPFTable t) {
        if (t == null) return;
        CTTblPr pr = t.getCTTbl().getTblPr();
        if (pr == null) pr = t.getCTTbl().addNewTblPr();

        if (DOC_RTL && TABLE_BIDI_VISUAL) pr.addNewBidiVisual().setVal("1");
        else { if (pr.isSetBidiVisual()) pr.unsetBidiVisual(); }
    }

    /**
     * Sets paragraph direction, indentation and justification from logical settings: under DOC_RTL
     * the paragraph gets bidi, the start indent goes on the right, END maps to LEFT and START to
     * RIGHT; otherwise bidi is removed and the mapping flips. Only runs present at call time are
     * marked rtl; runs created later get it from setRunFont.
     */
    private static void applyParagraphDirectionAndAlign(XWPFParagraph p, FlowAlign align, int indentStartTwips) {
        if (p == null) return;

        CTPPr ppr = p.getCTP().isSetPPr() ? p.getCTP().getPPr() : p.getCTP().addNewPPr();

        // Negative indents are clamped to 0, and the opposite side is reset to 0.
        if (DOC_RTL) {
            ppr.addNewBidi().setVal("1");
            p.setIndentationRight(Math.max(0, indentStartTwips));
            p.setIndentationLeft(0);
        } else {
            if (ppr.isSetBidi()) ppr.unsetBidi();
            p.setIndentationLeft(Math.max(0, indentStartTwips));
            p.setIndentationRight(0);
        }

        // Creating jc first lets the three branches below set it through getJc without a null
        // check.
        if (!ppr.isSetJc()) ppr.addNewJc();

        if (align == FlowAlign.CENTER) {
            ppr.getJc().setVal(STJc.CENTER);
            p.setAlignment(ParagraphAlignment.CENTER);
        } else if (align == FlowAlign.END) {
            if (DOC_RTL) {
                ppr.getJc().setVal(STJc.LEFT);
                p.setAlignment(ParagraphAlignment.LEFT);
            } else {
                ppr.getJc().setVal(STJc.RIGHT);
                p.setAlignment(ParagraphAlignment.RIGHT);
            }
        } else {
            if (DOC_RTL) {
                ppr.getJc().setVal(STJc.RIGHT);
                p.setAlignment(ParagraphAlignment.RIGHT);
            } else {
                ppr.getJc().setVal(STJc.LEFT);
                p.setAlignment(ParagraphAlignment.LEFT);
            }
        }

        // Existing runs are marked right-to-left so their Arabic text orders correctly inside the
        // bidi paragraph.
        for (XWPFRun r : p.getRuns()) {
            if (r == null) continue;
            CTRPr rpr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
            if (DOC_RTL) rpr.addNewRtl().setVal("1");
        }
    }

    /**
     * Like applyTableDirectionOnly, but also centres every cell vertically; used for the data
     * table.
     */
    private static void applyTableDirection(XWPFTable t) {
        if (t == null) return;

        CTTblPr pr = t.getCTTbl().getTblPr();
        if (pr == null) pr = t.getCTTbl().addNewTblPr();

        // ✅ RTL عبر Bidi فقط (بدون شفرات معقدة)
        if (DOC_RTL && TABLE_BIDI_VISUAL) pr.addNewBidiVisual().setVal("1");
        else { if (pr.isSetBidiVisual()) pr.unsetBidiVisual(); }

        // Runs after filling, so each cell of every row is covered.
        for (XWPFTableRow row : t.getRows()) {
            for (XWPFTableCell cell : row.getTableCells()) {
                cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
            }
        }
    }

    /**
     * Replaces a cell's text: the first paragraph is reused with its runs cleared, so calling
     * again overwrites rather than appends. Numeric-only text gets an English-number run; anything
     * else gets an Arabic run in FONT_AR.
     */
    private static void setCellTextFlow(XWPFTableCell cell, String text, boolean bold, int size, String colorHex,
                                        FlowAlign align, int indentStartTwips) {
        XWPFParagraph p = firstParagraph(cell);
        clearRuns(p);

        p.setSpacingBefore(0);
        p.setSpacingAfter(0);
        p.setSpacingBetween(1.0);

        applyParagraphDirectionAndAlign(p, align, indentStartTwips);

        XWPFRun r = p.createRun();
        // Both branches force sz and szCs so numbers and Arabic text show at the same size.
        if (shouldUseEnglishNumberRun(text)) {
            setRunEnglishNumber(r, text, size, bold, colorHex);
            forceRunSize(r, size);
        } else {
            setRunFont(r, FONT_AR, size, bold, colorHex);
            forceRunSize(r, size);
            r.setText(safe(text));
        }
    }

    /* ==========================================================
     * Fonts (✅ حل Cairo)
     * ========================================================== */

    private static void setRunFont(XWPFRun r, String font, int size, boolean bold, String colorHex) {
        // Sets bold, size and colour through POI, then writes the same family into all four rFonts
        // slots so Latin, complex-script and East Asian characters share one font. A blank font
        // name falls back to FONT_AR, and a null colour leaves the colour unchanged.
        r.setBold(bold);
        r.setFontSize(size);
        if (colorHex != null) r.setColor(colorHex);

        String ff = (font == null || font.trim().isEmpty()) ? FONT_AR : font.trim();
        r.setFontFamily(ff);

        // ✅ التزام صارم لنفس الاسم + إجبار العربي
        CTRPr pr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
        CTFonts f = pr.addNewRFonts();
        f.setAscii(ff);
        f.setHAnsi(ff);
        f.setCs(ff);       // Complex Script (عربي/عبري)
        f.setEastAsia(ff); // توحيد إضافي

        // ✅ تأكيد RTL للنص العربي
        if (DOC_RTL) {
            // Marks the run right-to-left when DOC_RTL is set, including runs created after their
            // paragraph's direction was applied.
            pr.addNewRtl().setVal("1");
        }
    }

    /**
     * Formats the run like Arabic text but tags its language en-US and writes the text with ASCII
     * digits at position 0; null text becomes empty.
     */
    private static void setRunEnglishNumber(XWPFRun r, String text, int size, boolean bold, String colorHex) {
        setRunFont(r, FONT_AR, size, bold, colorHex);
        try {
            CTRPr pr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
            CTLanguage lang = pr.addNewLang();
            lang.setVal("en-US");
        } catch (Exception ignore) {}
        r.setText(toEnglishDigits(text == null ? "" : text), 0);
    }

    /**
     * True only for text that contains a digit (Latin, Arabic-Indic or extended) or a percent sign
     * and no character from the Arabic block other than Arabic-Indic digits and the Arabic
     * percent, decimal and thousands signs. For example 90% and Arabic-Indic 15 give true, while a
     * value mixing digits with Arabic words gives false; blank text gives false.
     */
    private static boolean shouldUseEnglishNumberRun(String text) {
        String s = safe(text).trim();
        if (s.isEmpty()) return false;
        if (!s.matches(".*[0-9\u0660-\u0669\u06f0-\u06f9%\u066a].*")) return false;
        // The character class subtracts the allowed digits and signs from the Arabic block, so any
        // remaining Arabic letter makes the match succeed and the method return false.
        return !s.matches(".*[\u0600-\u06ff&&[^\u0660-\u0669\u066a\u066b\u066c]]+.*");
    }

    /* ==========================================================
     * Data helpers
     * ========================================================== */

    private static List<TableColumn<?, ?>> getVisibleLeafColumns(List<? extends TableColumn<?, ?>> cols) {
        // Flattens nested column headers into their visible leaf columns in display order; a
        // hidden parent hides its whole subtree.
        List<TableColumn<?, ?>> out = new ArrayList<>();
        for (TableColumn<?, ?> c : cols) {
            if (!c.isVisible()) continue;
            if (c.getColumns() != null && !c.getColumns().isEmpty()) out.addAll(getVisibleLeafColumns(c.getColumns()));
            else out.add(c);
        }
        return out;
    }

    /**
     * Drops null columns and those whose trimmed header is the Arabic GPA label or GPA in any
     * case, keeping the rest in order. A null or empty input is returned as is.
     */
    private static List<TableColumn<?, ?>> stripGpaLeafColumns(List<TableColumn<?, ?>> cols) {
        if (cols == null || cols.isEmpty()) return cols;
        List<TableColumn<?, ?>> out = new ArrayList<>(cols.size());
        for (TableColumn<?, ?> c : cols) {
            if (c == null) continue;
            String h = c.getText();
            h = (h == null ? "" : h.trim());
            if ("المعدل".equals(h) || "GPA".equalsIgnoreCase(h)) continue;
            out.add(c);
        }
        return out;
    }

    /**
     * Turns a cell value into text: null becomes empty, numbers use US formatting with trailing
     * zeros trimmed or DECIMAL_PLACES places, and other values are trimmed strings with the
     * literal text null treated as empty.
     */
    private static String formatValue(Object v) {
        if (v == null) return "";
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            // A tolerance of 1e-9 treats values like 11.9999999999 as whole, printing 12.
            if (TRIM_DECIMAL_ZERO && Math.abs(d - Math.rint(d)) < 1e-9) return String.format(Locale.US, "%.0f", d);
            return String.format(Locale.US, "%." + Math.max(0, DECIMAL_PLACES) + "f", d).replace("'", "");
        }
        String s = String.valueOf(v).trim();
        return s.equalsIgnoreCase("null") ? "" : s;
    }

    /**
     * Formats a percentage with a trailing percent sign: magnitudes between 0 and 1 use two
     * decimals (0.5 becomes 0.50%), whole values none (75 becomes 75%), others one (66.666 becomes
     * 66.7%). NaN and infinity give a dash.
     */
    private static String formatPercentAr(double pct) {
        if (Double.isNaN(pct) || Double.isInfinite(pct)) return "-";

        double ap = Math.abs(pct);
        String fmt;
        if (ap > 0 && ap < 1.0) fmt = "%.2f";
        else if (Math.abs(pct - Math.rint(pct)) < 1e-6) fmt = "%.0f";
        else fmt = "%.1f";

        String s = String.format(Locale.US, fmt, pct);
        // A leading -0 loses its minus sign, so -0.3 prints as 0.30%.
        if (s.startsWith("-0")) s = s.substring(1);
        return s + "%";
    }

    /* ==========================================================
     * Word XML Helpers
     * ========================================================== */

    private static void setCellShading(XWPFTableCell cell, String fillHex) {
        // CLEAR pattern with a fill colour gives a solid background.
        CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
        CTShd shd = tcPr.isSetShd() ? tcPr.getShd() : tcPr.addNewShd();
        shd.setVal(STShd.CLEAR);
        shd.setFill(fillHex);
    }

    /**
     * OOXML percentage widths are in fiftieths of a percent, so 100 percent is written as 5000.
     */
    private static void setTableWidthPct(XWPFTable table, int pct) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        CTTblWidth w = pr.isSetTblW() ? pr.getTblW() : pr.addNewTblW();
        w.setType(STTblWidth.PCT);
        w.setW(BigInteger.valueOf(pct * 50L));
    }

    /**
     * Fixed layout makes the columns follow the widths set on cells instead of resizing to their
     * content.
     */
    private static void setTableFixedLayout(XWPFTable table) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        CTTblLayoutType layout = pr.isSetTblLayout() ? pr.getTblLayout() : pr.addNewTblLayout();
        layout.setType(STTblLayoutType.FIXED);
    }

    /**
     * Sets all six table borders, outer and inner, to a single line in the given colour.
     */
    private static void setTableBorders(XWPFTable table, String hexColor) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        CTTblBorders borders = pr.isSetTblBorders() ? pr.getTblBorders() : pr.addNewTblBorders();

        setBorder(borders.addNewTop(), hexColor);
        setBorder(borders.addNewBottom(), hexColor);
        setBorder(borders.addNewLeft(), hexColor);
        setBorder(borders.addNewRight(), hexColor);
        setBorder(borders.addNewInsideH(), hexColor);
        setBorder(borders.addNewInsideV(), hexColor);
    }

    private static void setBorder(CTBorder b, String hexColor) {
        b.setVal(STBorder.SINGLE);
        // Border size is in eighths of a point, so 8 is a 1-point line.
        b.setSz(BigInteger.valueOf(8));
        b.setColor(hexColor);
    }

    /**
     * Sets all six table border edges to NONE, for the header layout table.
     */
    private static void removeTableBorders(XWPFTable table) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        CTTblBorders borders = pr.isSetTblBorders() ? pr.getTblBorders() : pr.addNewTblBorders();

        CTBorder none = CTBorder.Factory.newInstance();
        none.setVal(STBorder.NONE);

        borders.setTop(none);
        borders.setBottom(none);
        borders.setLeft(none);
        borders.setRight(none);
        borders.setInsideH(none);
        borders.setInsideV(none);
    }

    /**
     * Sets the width on the given column's cell in every row; rows too short for the index are
     * skipped. Widths use fiftieths of a percent, so 17 percent is 850.
     */
    private static void setColumnWidthPct(XWPFTable table, int colIndex, int pct) {
        for (XWPFTableRow row : table.getRows()) {
            if (row.getTableCells().size() <= colIndex) continue;
            XWPFTableCell cell = row.getCell(colIndex);
            CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
            CTTblWidth w = tcPr.isSetTcW() ? tcPr.getTcW() : tcPr.addNewTcW();
            w.setType(STTblWidth.PCT);
            w.setW(BigInteger.valueOf(pct * 50L));
        }
    }

    /**
     * tblHeader marks the row to repeat at the top of each page; failures are swallowed.
     */
    private static void makeHeaderRepeat(XWPFTableRow row) {
        try {
            CTTrPr trPr = row.getCtRow().isSetTrPr() ? row.getCtRow().getTrPr() : row.getCtRow().addNewTrPr();
            trPr.addNewTblHeader().setVal("1");
        } catch (Throwable ignore) { }
    }

    /**
     * Sets all four cell margins in twips (DXA); failures are swallowed and leave default margins.
     */
    private static void setCellPadding(XWPFTableCell cell, int padTwips) {
        try {
            CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
            CTTcMar mar = tcPr.isSetTcMar() ? tcPr.getTcMar() : tcPr.addNewTcMar();

            mar.addNewTop().setW(BigInteger.valueOf(padTwips));
            mar.getTop().setType(STTblWidth.DXA);

            mar.addNewBottom().setW(BigInteger.valueOf(padTwips));
            mar.getBottom().setType(STTblWidth.DXA);

            mar.addNewLeft().setW(BigInteger.valueOf(padTwips));
            mar.getLeft().setType(STTblWidth.DXA);

            mar.addNewRight().setW(BigInteger.valueOf(padTwips));
            mar.getRight().setType(STTblWidth.DXA);
        } catch (Throwable ignore) { }
    }

    /**
     * Removes runs from the end so the remaining indices stay valid while removing.
     */
    private static void clearRuns(XWPFParagraph p) {
        for (int i = p.getRuns().size() - 1; i >= 0; i--) p.removeRun(i);
    }

    /**
     * Reuses the cell's first paragraph when present, else adds one, so each cell ends up with one
     * text paragraph.
     */
    private static XWPFParagraph firstParagraph(XWPFTableCell cell) {
        if (cell.getParagraphs() != null && !cell.getParagraphs().isEmpty()) return cell.getParagraphs().get(0);
        return cell.addParagraph();
    }

    /**
     * Removes paragraphs from the end so indices stay valid.
     */
    private static void clearCell(XWPFTableCell cell) {
        int pc = cell.getParagraphs().size();
        for (int i = pc - 1; i >= 0; i--) cell.removeParagraph(i);
    }

    /**
     * Whitespace-only text counts as blank, like null.
     */
    private static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }

    /**
     * Returns the first non-blank value among the keys, trimmed, or an empty string; the map must
     * not be null.
     */
    private static String pickFirst(Map<String,String> map, String... keys) {
        for (String k : keys) {
            String v = map.get(k);
            if (!isBlank(v)) return v.trim();
        }
        return "";
    }

    /**
     * Maps null to an empty string and trims, so callers can write or test the result directly.
     */
    private static String safe(String s) { return s == null ? "" : s.trim(); }

    /**
     * Compares the header with the number label after removing directional marks and all
     * whitespace, so headers with embedded marks or spaces still match.
     */
    private static boolean isNumberHeader(String s) {
        if (s == null) return false;
        String n = s.replace("\u200f", "").replace("\u200e", "")
                .replace("\u202a", "").replace("\u202b", "")
                .replace("\u202c", "")
                .replaceAll("\\s+", "");
        return "الرقم".equals(n);
    }

    /**
     * Replaces Arabic-Indic and extended Arabic-Indic digits with ASCII digits and the Arabic
     * decimal separator with a dot; other characters are kept and null becomes an empty string.
     */
    private static String toEnglishDigits(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\u0660','\u06f0' -> out.append('0');
                case '\u0661','\u06f1' -> out.append('1');
                case '\u0662','\u06f2' -> out.append('2');
                case '\u0663','\u06f3' -> out.append('3');
                case '\u0664','\u06f4' -> out.append('4');
                case '\u0665','\u06f5' -> out.append('5');
                case '\u0666','\u06f6' -> out.append('6');
                case '\u0667','\u06f7' -> out.append('7');
                case '\u0668','\u06f8' -> out.append('8');
                case '\u0669','\u06f9' -> out.append('9');
                case '\u066b' -> out.append('.');
                default -> out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * 914400 EMU per inch divided by 25.4 mm gives 36000 EMU per millimetre, so 10 mm is 360,000.
     */
    private static int mmToEmu(int mm) { return (int)Math.round((mm / 25.4) * 914400.0); }

    /**
     * Collects the normalized grade labels found across all students and subjects, then returns
     * those among the seven canonical labels in canonical order, followed by any other labels in
     * first-seen order.
     */
    private static List<String> extractPresentGeneralAcademicGradesWord(ReportData data) {
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        if (data != null && data.students != null && data.subjects != null) {
            for (StudentRow st : data.students) {
                if (st == null || st.rawGradesBySubject == null) continue;
                for (String sub : data.subjects) {
                    String g = normalizeGradeLabelForChartsWord(st.rawGradesBySubject.get(sub));
                    if (g != null) seen.add(g);
                }
            }
        }

        List<String> out = new ArrayList<>();
        for (String g : GENERAL_ACADEMIC_GRADE_ORDER) {
            if (seen.contains(g)) out.add(g);
        }
        for (String g : seen) {
            if (!out.contains(g)) out.add(g);
        }
        return out;
    }

    /**
     * Heatmap input: subjects sets the row order, gradeLabels the column order, and each counts
     * array holds one count per grade label for its subject.
     */
    private static class GradeSubjectDist {
        final List<String> subjects = new ArrayList<>();
        final LinkedHashMap<String, int[]> countsBySubject = new LinkedHashMap<>();
        final List<String> gradeLabels = new ArrayList<>();
    }
}
