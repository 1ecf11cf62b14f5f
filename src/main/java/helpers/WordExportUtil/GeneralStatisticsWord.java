/*
 * Builds a two-page Word report of general statistics from a DashboardReport and writes it to a
 * file, using Apache POI's XWPF model plus low-level OOXML beans for properties XWPF does not set
 * directly. exportWordFromUnifiedData accepts only the dashboard kind and passes it to
 * exportDashboardCards. That method lays out page one (body header table, title, three-card
 * summary bar, per-subject table) and, after a page break, page two (header and title again, then
 * two bar charts). The charts are drawn with Java2D, encoded as PNG bytes and embedded as pictures
 * sized in millimetres. Layout and styling come from public static fields read on every call, and
 * the lazily loaded chart font is the only other shared state.
 */
package helpers.WordExportUtil;

import helpers.UnifiedExportData;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.imageio.ImageIO;

import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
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
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageOrientation;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblLayoutType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;

/**
 * =========================================================
 * GeneralStatisticsWord
 * ---------------------------------------------------------
 * يخرج Word لتقرير الإحصاءات العامة:
 * - رأس رسمي وزاري.
 * - عنوان التقرير يقرأ من unified_data.report_title.
 * - شريط ملخص: التقدير العام / متوسط الدرجات / العدد الكلي.
 * - جدول ملخص + رسوم إحصائية مبسطة.
 */
public class GeneralStatisticsWord {

    /**
     * Formats a number with at most two decimals, truncating instead of rounding; NaN and
     * infinities give "0" and negatives are treated as 0. Going through Double.toString keeps the
     * shortest decimal form, so 0.29 stays 0.29 rather than its binary expansion being cut to
     * 0.28. Examples: 12.349 gives "12.34", 3.10 gives "3.1", 7.0 gives "7".
     */
    private static String formatUpTo2DecimalsNoRounding(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v)) return "0";
        if (v < 0) v = 0;
        BigDecimal bd = new BigDecimal(Double.toString(v));
        bd = bd.setScale(2, RoundingMode.DOWN);
        String s = bd.stripTrailingZeros().toPlainString();
        if (s.contains("E") || s.contains("e")) {
            s = bd.setScale(2, RoundingMode.DOWN).toPlainString();
        }
        // Trailing zeros are trimmed only when a decimal point is present, so an integer string
        // such as "100" keeps its zeros; a point left dangling at the end is dropped as well.
        if (s.indexOf('.') >= 0) {
            while (s.endsWith("0")) {
                s = s.substring(0, s.length() - 1);
            }
            if (s.endsWith(".")) {
                s = s.substring(0, s.length() - 1);
            }
        }
        return s;
    }


    // =========================================================
    // CONFIG
    // =========================================================
    public static boolean DOC_RTL = true;
    /**
     * Both this flag and DOC_RTL must be true for applyTableDirectionOnly to mark a table
     * bidiVisual. DOC_RTL on its own also drives paragraph bidi, the run rtl flags and how START
     * and END map to left and right.
     */
    public static boolean TABLE_BIDI_VISUAL = true;

    /**
     * Page margin on all four sides, in twips (1440 per inch), so 720 is half an inch.
     */
    public static int PAGE_MARGIN_TWIPS = 720;
    /**
     * Makes setupPage use A4 landscape by swapping the page width and height; otherwise it uses A4
     * portrait.
     */
    public static boolean PAGE_LANDSCAPE_A4 = false;

    /**
     * Font family written into every text run; the chart images use a separate font loaded by
     * getArabicFont.
     */
    public static String FONT_AR = "Cairo";
    /**
     * Point size that the size fields below start from. They copy it once at class initialisation,
     * so changing UNIFIED_FONT_SIZE later does not change them.
     */
    public static int UNIFIED_FONT_SIZE = 10;
    public static int REPORT_TITLE_SIZE = UNIFIED_FONT_SIZE;
    public static int REPORT_SUBTITLE_SIZE = UNIFIED_FONT_SIZE;
    public static int HEADER_FONT_SIZE = UNIFIED_FONT_SIZE;
    public static int HEADER_TITLE_SIZE = UNIFIED_FONT_SIZE;
    public static int META_FONT_SIZE = UNIFIED_FONT_SIZE;
    public static int TABLE_FONT_SIZE = UNIFIED_FONT_SIZE;

    /**
     * Point sizes of the label and value lines inside the three summary cards.
     */
    public static int DASHBOARD_SUMMARY_LABEL_SIZE = UNIFIED_FONT_SIZE;
    public static int DASHBOARD_SUMMARY_VALUE_SIZE = UNIFIED_FONT_SIZE;

    /**
     * Colours are six-digit RGB hex without a leading '#', the form Word's color and fill
     * attributes take. BORDER_COLOR also paints the table grids and the separator rule.
     */
    public static String BORDER_COLOR = "CBD5E1";
    public static String HEADER_LINE_COLOR = "9CA3AF";
    public static String TABLE_HEADER_BG = "1F4E79";
    public static String TABLE_HEADER_FG = "FFFFFF";
    public static String STRIPE_BG = "F3F6FA";
    public static String TEXT_COLOR = "111827";

    /**
     * Cell margin in twips applied to all four sides of every subject-table cell; the row heights
     * below are also in twips.
     */
    public static int CELL_PADDING_TWIPS = 70;
    public static int HEADER_ROW_HEIGHT = 350;
    public static int DATA_ROW_HEIGHT = 320;

    /**
     * When false, neither page gets the body header table or the rule line under it.
     */
    public static boolean OFFICIAL_HEADER_ENABLED = true;
    /**
     * Classpath path of the PNG logo; its width and height in millimetres are turned into EMU by
     * mmToEmu.
     */
    public static String HEADER_LOGO_RESOURCE = "/images/moe.png";
    public static int HEADER_LOGO_WIDTH_MM = 36;
    public static int HEADER_LOGO_HEIGHT_MM = 18;

    public static String HEADER_RIGHT_LINE_1 = "المملكة العربية السعودية";
    public static String HEADER_RIGHT_LINE_2 = "وزارة التعليم";
    public static String HEADER_RIGHT_LINE_3_PREFIX = "";
    public static String HEADER_RIGHT_LINE_4_PREFIX = "";

    /**
     * Labels of the three key/value header lines; HEADER_DOTS is written when a value is blank.
     */
    public static String HEADER_LEFT_DOCNO_LABEL = "الرقم:";
    public static String HEADER_LEFT_DATE_LABEL = "التاريخ:";
    public static String HEADER_LEFT_ATTS_LABEL = "المرفقات:";
    public static String HEADER_DOTS = "...........";

    /**
     * Chart picture width in millimetres before widthPct scaling, and the height used when the PNG
     * cannot be read back. The two gaps are paragraph spacing in twips.
     */
    public static int CHART_WIDTH_MM = 175;
    public static int CHART_HEIGHT_MM = 70;
    public static int CHART_GAP_BEFORE = 120;
    public static int CHART_GAP_AFTER = 140;

    /**
     * Zeroes spacing before and after and all indentation and sets single line spacing. Callers
     * that want a gap set spacing after this call, because a later setter overwrites it.
     */
    private static void tightenPara(XWPFParagraph p) {
        if (p == null) return;
        p.setSpacingBefore(0);
        p.setSpacingAfter(0);
        p.setSpacingBetween(1.0);
        p.setIndentationLeft(0);
        p.setIndentationRight(0);
        p.setIndentationFirstLine(0);
    }

    /**
     * Marks the table visually right-to-left, with the first cell drawn on the right, only when
     * both direction flags are set; otherwise any such mark is removed. Only the official header
     * table comes through here, so the summary and subject tables keep left-to-right cell order.
     */
    private static void applyTableDirectionOnly(XWPFTable t) {
        if (t == null) return;
        CTTblPr pr = t.getCTTbl().getTblPr();
        if (pr == null) pr = t.getCTTbl().addNewTblPr();
        if (DOC_RTL && TABLE_BIDI_VISUAL) {
            pr.addNewBidiVisual().setVal("1");
        } else {
            if (pr.isSetBidiVisual()) pr.unsetBidiVisual();
        }
    }

    /**
     * All members are static, so the class is never instantiated.
     */
    private GeneralStatisticsWord() {
    }

    /**
     * Input for the whole report. totalStudents and gradeLabel feed the summary bar directly,
     * avgPercent is shown there as a ready-made percentage, and subjects feeds the table and both
     * charts. subjects starts as an empty list, and null entries in it are skipped.
     */
    public static class DashboardReport {
        public int totalStudents;
        public double avgPercent;
        public String gradeLabel;
        public List<DashboardSubjectRow> subjects = new ArrayList<>();
    }

    /**
     * One subject's figures. avgScore is a raw mark out of subjectMax, which the table and the
     * average chart turn into a percentage; success and failed are counts divided by totalStudents
     * for the second chart. Rows with totalStudents of zero or less are left out of both charts
     * but still get a table row.
     */
    public static class DashboardSubjectRow {
        public String subjectTitle;
        public int totalStudents;
        public int success;
        public int failed;
        public int excellent;
        public int veryGood;
        public int good;
        public int acceptable;
        public int weak;
        public int low;
        public int absent;
        public double avgScore;
        public int maxScore;
        public int minScore;
        public double subjectMax;
    }

    /**
     * Only DASHBOARD_REPORT is supported; any other kind throws UnsupportedOperationException.
     * wordDashboardReport is cast to DashboardReport, so it must hold one, and a null there fails
     * the null check in exportDashboardCards.
     */
    public static void exportWordFromUnifiedData(File outFile, UnifiedExportData unifiedData) throws Exception {
        Objects.requireNonNull(unifiedData, "unifiedData is required");
        if (unifiedData.kind == UnifiedExportData.Kind.DASHBOARD_REPORT) {
            exportDashboardCards(outFile, unifiedData.reportTitle, unifiedData.meta, (DashboardReport) unifiedData.wordDashboardReport);
        } else {
            throw new UnsupportedOperationException("This class supports General Statistics dashboard export only.");
        }
    }

    /**
     * Builds the whole document in memory and then writes it. headerMeta is a copy, so the
     * caller's map is left unchanged. Its number, date and attachments entries are always replaced
     * by eight-dot placeholders before either header is drawn.
     */
    public static void exportDashboardCards(File outFile, String reportTitle,
            LinkedHashMap<String, String> meta, DashboardReport rep) throws Exception {
        Objects.requireNonNull(outFile, "outFile is required");
        Objects.requireNonNull(rep, "rep is required");

        try (XWPFDocument doc = new XWPFDocument()) {
            setupPage(doc);
            // A null meta becomes an empty map, so pickFirst can call get without a null check.
            if (meta == null) meta = new LinkedHashMap<>();
            LinkedHashMap<String, String> headerMeta = new LinkedHashMap<>(meta);
            headerMeta.put("الرقم", "........");
            headerMeta.put("التاريخ", "........");
            headerMeta.put("المرفقات", "........");

            // الصفحة الأولى: شريط الملخص وجدول المواد
            if (OFFICIAL_HEADER_ENABLED) addOfficialHeaderInBody(doc, headerMeta);
            // Each helper appends at the end of the body, so the order of these calls is the order
            // on the page.
            addReportTitle(doc, reportTitle);
            addDashboardSummaryBarAdmin(doc, rep);
            addDashboardSubjectsAdminTable(doc, rep);

            // کروت الصفحة الثانیة: الرسوم الإحصائیة فقط بنفس الهویة
            addPageBreak(doc);
            // The header is body content, not a Word page header, so it has to be added again
            // after the page break for the second page to carry it.
            if (OFFICIAL_HEADER_ENABLED) addOfficialHeaderInBody(doc, headerMeta);
            addReportTitle(doc, reportTitle);
            addDashboardChartsAdmin(doc, rep);

            // The file is opened only after the document is fully built, so an exception while
            // building leaves outFile untouched. Closing the XWPFDocument afterwards releases it.
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                doc.write(fos);
            }
        }
    }

    // =========================================================
    // بطاقة مختصرة: شريط بثلاثة كروت أفقية داخل جدول واحد
    // التقدير العام / متوسط الدرجات / العدد الكلي
    // =========================================================
    private static void addDashboardSummaryBarAdmin(XWPFDocument doc, DashboardReport rep) {
        // One row of three cards: cell 0 holds the grade, cell 1 the average and cell 2 the total.
        // This table gets no bidiVisual, so cell 0 is the leftmost card.
        XWPFTable t = doc.createTable(1, 3);
        setTableWidthPct(t, 100);
        setTableFixedLayout(t);
        setTableBorders(t, BORDER_COLOR);

        XWPFTableRow row = t.getRow(0);
        // Row height of 850 twips gives room for the two stacked lines in each card.
        row.setHeight(850);

        // Negative totals are shown as 0; an average of 85.567 becomes "85.56%".
        String total = String.valueOf(Math.max(0, rep.totalStudents));
        String avgTxt = formatUpTo2DecimalsNoRounding(rep.avgPercent) + "%";
        String grade = safe(rep.gradeLabel);

        fillSummaryCell(row.getCell(0), "التقدير العام", grade, true);
        fillSummaryCell(row.getCell(1), "متوسط الدرجات", avgTxt, false);
        fillSummaryCell(row.getCell(2), "العدد الكلي", total, false);

        // Draws an explicit 1-point divider on the left edge of the middle and last cards, on top
        // of the table grid.
        addCellLeftBorder(row.getCell(1), BORDER_COLOR);
        addCellLeftBorder(row.getCell(2), BORDER_COLOR);

        // Empty spacer paragraph with 120 twips before and after, separating the bar from the
        // subject table.
        XWPFParagraph gap = doc.createParagraph();
        tightenPara(gap);
        gap.setSpacingBefore(120);
        gap.setSpacingAfter(120);
    }

    /**
     * Rebuilds the cell as two centred paragraphs, a grey label and then the value. Values
     * accepted by shouldUseEnglishNumberRun, such as "85.5%" or "240", get their text from
     * setRunEnglishNumber with ASCII digits. setText at the end runs only in the other case, so
     * the text is never written twice. An Arabic grade label goes through setRunFont.
     */
    private static void fillSummaryCell(XWPFTableCell cell, String label, String value, boolean bigValue) {
        setCellPadding(cell, 120);
        cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
        // Removing the cell's default paragraph first keeps an empty line from sitting above the
        // label.
        clearCellParagraphs(cell);

        XWPFParagraph p1 = cell.addParagraph();
        applyParagraphDirectionAndAlign(p1, FlowAlign.CENTER, 0);
        XWPFRun r1 = p1.createRun();
        setRunFont(r1, FONT_AR, DASHBOARD_SUMMARY_LABEL_SIZE, false, "6B7280");
        forceRunSize(r1, DASHBOARD_SUMMARY_LABEL_SIZE);
        r1.setText(safe(label));

        XWPFParagraph p2 = cell.addParagraph();
        applyParagraphDirectionAndAlign(p2, FlowAlign.CENTER, 0);
        XWPFRun r2 = p2.createRun();
        if (shouldUseEnglishNumberRun(value)) setRunEnglishNumber(r2, value, DASHBOARD_SUMMARY_VALUE_SIZE, false, null);
        else setRunFont(r2, FONT_AR, DASHBOARD_SUMMARY_VALUE_SIZE, false, null);
        forceRunSize(r2, DASHBOARD_SUMMARY_VALUE_SIZE);
        if (!shouldUseEnglishNumberRun(value)) r2.setText(safe(value));
    }

    /**
     * Header row plus one row per subjects entry; the table is skipped entirely when there are
     * none. The five columns, left to right, are average, failed, passed, count and subject, with
     * widths 18/10/10/10/52 percent that add up to 100.
     */
    private static void addDashboardSubjectsAdminTable(XWPFDocument doc, DashboardReport rep) {
        if (rep == null || rep.subjects == null || rep.subjects.isEmpty()) return;

        final int COLS = 5;
        XWPFTable t = doc.createTable(rep.subjects.size() + 1, COLS);
        setTableWidthPct(t, 100);
        setTableFixedLayout(t);
        setTableBorders(t, BORDER_COLOR);

        // Widths are written into the matching cell of every row, not just the header row.
        setColumnWidthPct(t, 0, 18);
        setColumnWidthPct(t, 1, 10);
        setColumnWidthPct(t, 2, 10);
        setColumnWidthPct(t, 3, 10);
        setColumnWidthPct(t, 4, 52);

        XWPFTableRow hr = t.getRow(0);
        hr.setHeight(HEADER_ROW_HEIGHT);
        setCellShading(hr.getCell(0), TABLE_HEADER_BG);
        setCellShading(hr.getCell(1), TABLE_HEADER_BG);
        setCellShading(hr.getCell(2), TABLE_HEADER_BG);
        setCellShading(hr.getCell(3), TABLE_HEADER_BG);
        setCellShading(hr.getCell(4), TABLE_HEADER_BG);
        for (int c = 0; c < COLS; c++) {
            setCellPadding(hr.getCell(c), CELL_PADDING_TWIPS);
            hr.getCell(c).setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
        }

        setCellTextFlow(hr.getCell(0), "متوسط الدرجات", true, TABLE_FONT_SIZE, TABLE_HEADER_FG, FlowAlign.CENTER, 0);
        setCellTextFlow(hr.getCell(1), "المتعثرين", true, TABLE_FONT_SIZE, TABLE_HEADER_FG, FlowAlign.CENTER, 0);
        setCellTextFlow(hr.getCell(2), "الناجحين", true, TABLE_FONT_SIZE, TABLE_HEADER_FG, FlowAlign.CENTER, 0);
        setCellTextFlow(hr.getCell(3), "العدد", true, TABLE_FONT_SIZE, TABLE_HEADER_FG, FlowAlign.CENTER, 0);
        setCellTextFlow(hr.getCell(4), "المادة", true, TABLE_FONT_SIZE, TABLE_HEADER_FG, FlowAlign.CENTER, 0);

        for (int i = 0; i < rep.subjects.size(); i++) {
            DashboardSubjectRow r = rep.subjects.get(i);
            // A null entry leaves its pre-created row in place with empty cells.
            if (r == null) continue;

            XWPFTableRow row = t.getRow(i + 1);
            row.setHeight(DATA_ROW_HEIGHT);

            // The average cell shows the percentage of subjectMax and then the raw mark. avgScore
            // 42.5 with subjectMax 50 gives 85, printed as "85% - 42.5". With subjectMax of 0 or
            // less the percentage is 0, and the result is clamped to 0..100.
            double avgRaw = Math.max(0, r.avgScore);
            double avgPct = 0.0;
            if (r.subjectMax > 0) avgPct = (avgRaw * 100.0) / r.subjectMax;
            if (Double.isNaN(avgPct) || Double.isInfinite(avgPct)) avgPct = 0.0;
            avgPct = Math.max(0.0, Math.min(100.0, avgPct));

            String avgTxt = formatUpTo2DecimalsNoRounding(avgPct) + "%" + " - " + formatUpTo2DecimalsNoRounding(avgRaw);
            String failed = String.valueOf(Math.max(0, r.failed));
            String success = String.valueOf(Math.max(0, r.success));
            String total = String.valueOf(Math.max(0, r.totalStudents));
            String subject = safe(r.subjectTitle);

            // Data rows with odd index (second, fourth, ...) get the stripe background; i counts
            // data rows only, so the header row is not affected.
            if (i % 2 == 1) {
                for (int c = 0; c < COLS; c++) setCellShading(row.getCell(c), STRIPE_BG);
            }
            for (int c = 0; c < COLS; c++) {
                setCellPadding(row.getCell(c), CELL_PADDING_TWIPS);
                row.getCell(c).setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
            }

            setCellTextFlow(row.getCell(0), avgTxt, false, TABLE_FONT_SIZE, TEXT_COLOR, FlowAlign.CENTER, 0);
            setCellTextFlow(row.getCell(1), failed, false, TABLE_FONT_SIZE, TEXT_COLOR, FlowAlign.CENTER, 0);
            setCellTextFlow(row.getCell(2), success, false, TABLE_FONT_SIZE, TEXT_COLOR, FlowAlign.CENTER, 0);
            setCellTextFlow(row.getCell(3), total, false, TABLE_FONT_SIZE, TEXT_COLOR, FlowAlign.CENTER, 0);
            // The subject name is end-aligned, and a null colour leaves the run's colour unset.
            setCellTextFlow(row.getCell(4), subject, false, TABLE_FONT_SIZE, null, FlowAlign.END, 0);
        }

        XWPFParagraph gap = doc.createParagraph();
        tightenPara(gap);
        gap.setSpacingBefore(120);
        gap.setSpacingAfter(60);
    }

    /**
     * Removes paragraphs from last to first so the indexes stay valid while the list shrinks; a
     * null paragraph list counts as zero.
     */
    private static void clearCellParagraphs(XWPFTableCell cell) {
        int pCount = cell.getParagraphs() == null ? 0 : cell.getParagraphs().size();
        for (int i = pCount - 1; i >= 0; i--) cell.removeParagraph(i);
    }

    /**
     * Renders both charts at 1100×420 pixels (the height can grow with the subject count) and
     * embeds each at 98 percent of CHART_WIDTH_MM. Both share one try, so if the first fails the
     * second is not attempted, and the document is still saved without charts.
     */
    private static void addDashboardChartsAdmin(XWPFDocument doc, DashboardReport rep) {
        if (doc == null || rep == null || rep.subjects == null || rep.subjects.isEmpty()) return;
        try {
            byte[] h = renderDashboardHistogramPng(rep, 1100, 420);
            addPicture(doc, "متوسط الدرجات حسب المادة", h, 98);

            byte[] b = renderDashboardBubbleScatterPng(rep, 1100, 420);
            addPicture(doc, "نسبة النجاح والتعثر حسب المادة", b, 98);
        } catch (Exception ignored) {
            // لا يفشل التصدير إذا تعذر تصوير جزء من الرسم.
        }
    }

    /**
     * Renders the average-by-subject chart and encodes it as PNG bytes.
     */
    private static byte[] renderDashboardHistogramPng(DashboardReport rep, int w, int h) throws Exception {
        BufferedImage img = drawDashboardHistogram(rep, w, h);
        return toPngBytes(img);
    }

    /**
     * Renders the success/fail chart and encodes it as PNG bytes.
     */
    private static byte[] renderDashboardBubbleScatterPng(DashboardReport rep, int w, int h) throws Exception {
        BufferedImage img = drawDashboardBubbleScatter(rep, w, h);
        return toPngBytes(img);
    }

    /**
     * Encodes the image as PNG into an in-memory buffer.
     */
    private static byte[] toPngBytes(BufferedImage img) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", baos);
        return baos.toByteArray();
    }

    /**
     * Bars are ordered from highest to lowest average percentage.
     */
    private static BufferedImage drawDashboardHistogram(DashboardReport rep, int W, int H) {
        List<DashboardSubjectRow> rows = dashboardRowsSortedByAverage(rep);
        return drawDashboardAverageBySubjectChart(rows, W, H);
    }

    /**
     * Draws one horizontal stacked bar per subject, a green success share followed by a red fail
     * share, sorted by fail rate from high to low. The image height grows to give 26 px per row
     * plus 80 px padding: 20 subjects give max(420, 600) = 600.
     */
    private static BufferedImage drawDashboardBubbleScatter(DashboardReport rep, int W, int H) {
        List<DashboardSubjectRow> rows = dashboardRowsSortedByFailRate(rep);
        H = Math.max(H, 80 + Math.max(1, rows.size()) * 26);
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        try {
            enableQuality(g);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, W, H);

            // The 90 px side margins hold subject names and outside labels, and the 40 px top and
            // bottom margins hold the axis labels; with W 1100, plotW is 920. rowH splits the
            // remaining height evenly but is at least 26, and each bar is 10 px shorter than its
            // row. Three subjects in 420 px give rowH 113 and barH 103.
            int padL = 90, padR = 90, padT = 40, padB = 40;
            int plotW = W - padL - padR;
            int n = Math.max(1, rows.size());
            int rowH = Math.max(26, (H - padT - padB) / n);
            int barH = Math.max(18, rowH - 10);

            Font fLabel = getArabicFont(16f);
            Font fValue = getArabicFont(17f);
            Font fAxis = getArabicFont(13f);

            // Six vertical grid lines at 0, 20, ... 100 percent. The line for i=1 lands at x = 90
            // + round(920 × 0.2) = 274, and each label is centred 24 px below the plot bottom.
            for (int i = 0; i <= 5; i++) {
                int x = padL + (int) Math.round(plotW * (i / 5.0));
                g.setColor(new Color(226, 232, 240));
                g.drawLine(x, padT, x, H - padB + 8);
                g.setColor(new Color(60, 60, 60));
                g.setFont(fAxis);
                String t = String.valueOf(i * 20) + "٪";
                drawCentered(g, t, x, H - padB + 24);
            }

            for (int i = 0; i < rows.size(); i++) {
                DashboardSubjectRow r = rows.get(i);
                int y = padT + i * rowH;
                double successPct = dashboardSuccessPct(r);
                double failPct = dashboardFailPct(r);
                // The fail segment starts where success ends and is clipped to the remaining plot
                // width, so counts that add to more than 100 percent stay inside the plot. 70%
                // success and 40% fail give 644 px and min(276, 368) = 276 px.
                int successW = (int) Math.round(plotW * (successPct / 100.0));
                int failW = Math.max(0, Math.min(plotW - successW, (int) Math.round(plotW * (failPct / 100.0))));

                g.setColor(new Color(46, 125, 50));
                g.fillRoundRect(padL, y, successW, barH, 14, 14);
                g.setColor(new Color(198, 40, 40));
                g.fillRoundRect(padL + successW, y, failW, barH, 14, 14);

                g.setFont(fLabel);
                g.setColor(new Color(20, 20, 20));
                FontMetrics fm = g.getFontMetrics();
                String name = safe(r.subjectTitle);
                // Names are right-aligned to end 14 px left of the plot but never start before x =
                // 8. The baseline centres the font ascent within the bar.
                g.drawString(name, Math.max(8, padL - 14 - fm.stringWidth(name)), y + ((barH + fm.getAscent()) / 2) - 2);

                g.setFont(fValue);
                FontMetrics vfm = g.getFontMetrics();
                String sTxt = formatUpTo2DecimalsNoRounding(successPct) + "٪";
                String fTxt = formatUpTo2DecimalsNoRounding(failPct) + "٪";
                // A value is written inside its segment only if the segment is more than 16 px
                // wider than the text; a success segment that is too narrow gets no label.
                if (successW > vfm.stringWidth(sTxt) + 16) {
                    g.setColor(Color.WHITE);
                    drawCentered(g, sTxt, padL + successW / 2, y + ((barH + vfm.getAscent()) / 2) - 2);
                }
                if (failW > vfm.stringWidth(fTxt) + 16) {
                    g.setColor(Color.WHITE);
                    drawCentered(g, fTxt, padL + successW + failW / 2, y + ((barH + vfm.getAscent()) / 2) - 2);
                } else {
                    // تسمية خارج الشريط عندما يكون الجزء الفاشل صغيراً، لمنع خروج النص خارج اللوحة.
                    g.setColor(new Color(198, 40, 40));
                    int tw = vfm.stringWidth(fTxt);
                    // The outside label goes 8 px after the bar end, no further right than 10 px
                    // into the right margin, and is pulled back so its right edge stays 8 px
                    // inside the image.
                    int tx = Math.min(W - padR + 10, padL + successW + failW + 8);
                    if (tx + tw > W - 8) tx = W - 8 - tw;
                    g.drawString(fTxt, tx, y + ((barH + vfm.getAscent()) / 2) - 2);
                }
            }

            // Legend below the plot, in the same green and red as the bar segments.
            g.setFont(getArabicFont(12f));
            g.setColor(new Color(46, 125, 50));
            g.drawString("الناجحون", padL, H - 14);
            g.setColor(new Color(198, 40, 40));
            g.drawString("المتعثرون", padL + 100, H - 14);

            g.setColor(new Color(210, 215, 226));
            g.setStroke(new BasicStroke(1.2f));
            // Rounded frame inset 10 px from every image edge.
            g.drawRoundRect(10, 10, W - 20, H - 20, 16, 16);
            return img;
        } finally {
            g.dispose();
        }
    }

    /**
     * Each subject gets a light full-width track and a blue fill proportional to its average
     * percentage, followed by the percentage text. The row and grid geometry matches the stacked
     * chart.
     */
    private static BufferedImage drawDashboardAverageBySubjectChart(List<DashboardSubjectRow> rows, int W, int H) {
        H = Math.max(H, 80 + Math.max(1, rows.size()) * 26);
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        try {
            enableQuality(g);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, W, H);

            int padL = 90, padR = 90, padT = 40, padB = 40;
            int plotW = W - padL - padR;
            int n = Math.max(1, rows.size());
            int rowH = Math.max(26, (H - padT - padB) / n);
            int barH = Math.max(18, rowH - 10);

            Font fLabel = getArabicFont(16f);
            Font fValue = getArabicFont(17f);
            Font fAxis = getArabicFont(13f);

            for (int i = 0; i <= 5; i++) {
                int x = padL + (int) Math.round(plotW * (i / 5.0));
                g.setColor(new Color(226, 232, 240));
                g.drawLine(x, padT, x, H - padB + 8);
                g.setColor(new Color(60, 60, 60));
                g.setFont(fAxis);
                String t = String.valueOf(i * 20) + "٪";
                drawCentered(g, t, x, H - padB + 24);
            }

            for (int i = 0; i < rows.size(); i++) {
                DashboardSubjectRow r = rows.get(i);
                int y = padT + i * rowH;
                double avgPct = dashboardAveragePct(r);
                int fillW = (int) Math.round(plotW * (avgPct / 100.0));

                g.setColor(new Color(247, 249, 252));
                g.fillRoundRect(padL, y, plotW, barH, 14, 14);
                g.setColor(new Color(29, 78, 216));
                g.fillRoundRect(padL, y, fillW, barH, 14, 14);

                g.setFont(fLabel);
                g.setColor(new Color(20, 20, 20));
                FontMetrics fm = g.getFontMetrics();
                String name = safe(r.subjectTitle);
                g.drawString(name, Math.max(8, padL - 14 - fm.stringWidth(name)), y + ((barH + fm.getAscent()) / 2) - 2);

                g.setFont(fValue);
                String valTxt = formatUpTo2DecimalsNoRounding(avgPct) + "٪";
                FontMetrics vfm = g.getFontMetrics();
                int tw = vfm.stringWidth(valTxt);
                // The label sits 10 px after the fill, no further right than 12 px into the right
                // margin, and shifts left if it would pass W - 8. For a 100% bar, min(1022, 90 +
                // 920 + 10) = 1020, so any text wider than 72 px is moved back.
                int tx = Math.min(W - padR + 12, padL + fillW + 10);
                if (tx + tw > W - 8) tx = W - 8 - tw;
                g.drawString(valTxt, tx, y + ((barH + vfm.getAscent()) / 2) - 2);
            }

            g.setColor(new Color(210, 215, 226));
            g.setStroke(new BasicStroke(1.2f));
            g.drawRoundRect(10, 10, W - 20, H - 20, 16, 16);
            return img;
        } finally {
            g.dispose();
        }
    }

    /**
     * Copies the non-null subjects with positive totalStudents and sorts them by average
     * percentage from high to low. List.sort is stable, so ties keep their input order. A null
     * report or subject list gives an empty list.
     */
    private static List<DashboardSubjectRow> dashboardRowsSortedByAverage(DashboardReport rep) {
        ArrayList<DashboardSubjectRow> rows = new ArrayList<>();
        if (rep == null || rep.subjects == null) return rows;
        for (DashboardSubjectRow r : rep.subjects) {
            if (r == null || Math.max(0, r.totalStudents) <= 0) continue;
            rows.add(r);
        }
        rows.sort(Comparator.comparingDouble(GeneralStatisticsWord::dashboardAveragePct).reversed());
        return rows;
    }

    /**
     * Same filter as dashboardRowsSortedByAverage, but sorted by fail percentage from high to low.
     */
    private static List<DashboardSubjectRow> dashboardRowsSortedByFailRate(DashboardReport rep) {
        ArrayList<DashboardSubjectRow> rows = new ArrayList<>();
        if (rep == null || rep.subjects == null) return rows;
        for (DashboardSubjectRow r : rep.subjects) {
            if (r == null || Math.max(0, r.totalStudents) <= 0) continue;
            rows.add(r);
        }
        rows.sort(Comparator.comparingDouble(GeneralStatisticsWord::dashboardFailPct).reversed());
        return rows;
    }

    /**
     * avgScore as a percentage of subjectMax: negative scores count as 0, a subjectMax of 0 or
     * less gives 0, and the result is clamped to 100. 42.5 out of 50 gives 85.
     */
    private static double dashboardAveragePct(DashboardSubjectRow r) {
        if (r == null) return 0.0;
        double avgRaw = Math.max(0, r.avgScore);
        double pct = 0.0;
        if (r.subjectMax > 0) pct = (avgRaw * 100.0) / r.subjectMax;
        if (Double.isNaN(pct) || Double.isInfinite(pct)) pct = 0.0;
        return Math.max(0.0, Math.min(100.0, pct));
    }

    /**
     * success as a percentage of totalStudents, clamped to 0..100; 18 of 24 gives 75. A total of
     * zero or less returns 0 before any division.
     */
    private static double dashboardSuccessPct(DashboardSubjectRow r) {
        if (r == null || r.totalStudents <= 0) return 0.0;
        double pct = (Math.max(0, r.success) * 100.0) / Math.max(1, r.totalStudents);
        if (Double.isNaN(pct) || Double.isInfinite(pct)) pct = 0.0;
        return Math.max(0.0, Math.min(100.0, pct));
    }

    /**
     * failed as a percentage of totalStudents, clamped to 0..100; 6 of 24 gives 25.
     */
    private static double dashboardFailPct(DashboardSubjectRow r) {
        if (r == null || r.totalStudents <= 0) return 0.0;
        double pct = (Math.max(0, r.failed) * 100.0) / Math.max(1, r.totalStudents);
        if (Double.isNaN(pct) || Double.isInfinite(pct)) pct = 0.0;
        return Math.max(0.0, Math.min(100.0, pct));
    }

    /**
     * Reuses the body's section properties if present, otherwise creates them. Header and footer
     * distances are 450 twips and the gutter is zero.
     */
    private static void setupPage(XWPFDocument doc) {
        CTSectPr sectPr = doc.getDocument().getBody().isSetSectPr() ? doc.getDocument().getBody().getSectPr()
                : doc.getDocument().getBody().addNewSectPr();

        CTPageMar mar = sectPr.isSetPgMar() ? sectPr.getPgMar() : sectPr.addNewPgMar();
        BigInteger v = BigInteger.valueOf(PAGE_MARGIN_TWIPS);
        mar.setTop(v);
        mar.setBottom(v);
        mar.setLeft(v);
        mar.setRight(v);
        mar.setHeader(BigInteger.valueOf(450));
        mar.setFooter(BigInteger.valueOf(450));
        mar.setGutter(BigInteger.ZERO);

        CTPageSz pgSz = sectPr.isSetPgSz() ? sectPr.getPgSz() : sectPr.addNewPgSz();
        // 11906 by 16838 twips is A4 (210 by 297 mm); landscape swaps the two values and sets the
        // orientation to match.
        if (PAGE_LANDSCAPE_A4) {
            pgSz.setW(BigInteger.valueOf(16838));
            pgSz.setH(BigInteger.valueOf(11906));
            pgSz.setOrient(STPageOrientation.LANDSCAPE);
        } else {
            pgSz.setW(BigInteger.valueOf(11906));
            pgSz.setH(BigInteger.valueOf(16838));
            pgSz.setOrient(STPageOrientation.PORTRAIT);
        }
    }

    /**
     * The page break sits in its own paragraph, so everything appended afterwards starts on a new
     * page.
     */
    private static void addPageBreak(XWPFDocument doc) {
        XWPFParagraph p = doc.createParagraph();
        XWPFRun r = p.createRun();
        r.addBreak(BreakType.PAGE);
    }

    /**
     * Default style: the thin rule below the table and no top bar.
     */
    private static void addOfficialHeaderInBody(XWPFDocument doc, LinkedHashMap<String, String> meta) {
        addOfficialHeaderInBody(doc, meta, false);
    }

    /**
     * Three-cell borderless table with widths 35/30/35: cell 0 holds the official lines, cell 1
     * the logo and cell 2 the number, date and attachments. With both RTL flags set,
     * applyTableDirectionOnly places cell 0 on the right. certificateStyle adds a thick bar above
     * and uses addHeaderSeparatorLine in place of the inline rule.
     */
    private static void addOfficialHeaderInBody(XWPFDocument doc, LinkedHashMap<String, String> meta,
            boolean certificateStyle) {
        if (certificateStyle) {
            addHeaderTopBar(doc);
        }
        XWPFTable t = doc.createTable(1, 3);
        setTableWidthPct(t, 100);
        removeTableBorders(t);
        setTableFixedLayout(t);
        setColumnWidthPct(t, 0, 35);
        setColumnWidthPct(t, 1, 30);
        setColumnWidthPct(t, 2, 35);

        XWPFTableRow row = t.getRow(0);
        row.setHeight(420);
        XWPFTableCell cRight = row.getCell(0);
        XWPFTableCell cLogo = row.getCell(1);
        XWPFTableCell cLeft = row.getCell(2);

        setCellPadding(cRight, 30);
        setCellPadding(cLogo, 30);
        setCellPadding(cLeft, 30);
        cRight.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
        cLogo.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
        cLeft.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);

        // Each value prefers the Arabic key and falls back to the English one; if both are blank,
        // ten dots are printed.
        String admin = pickFirst(meta, "إدارة التعليم", "education_department");
        String school = pickFirst(meta, "اسم المدرسة", "school_name");

        addHeaderRightBlock(cRight,
                HEADER_RIGHT_LINE_1,
                HEADER_RIGHT_LINE_2,
                HEADER_RIGHT_LINE_3_PREFIX + (isBlank(admin) ? ".........." : admin),
                HEADER_RIGHT_LINE_4_PREFIX + (isBlank(school) ? ".........." : school));

        addHeaderLogo(cLogo);

        // In the exportDashboardCards flow these three keys always hold the eight-dot placeholder,
        // so the HEADER_DOTS fallback applies only when a caller passes blank values.
        String docNo = pickFirst(meta, "الرقم");
        String date = pickFirst(meta, "التاريخ");
        String atts = pickFirst(meta, "المرفقات");
        addHeaderLeftBlock(cLeft,
                HEADER_LEFT_DOCNO_LABEL, isBlank(docNo) ? HEADER_DOTS : docNo,
                HEADER_LEFT_DATE_LABEL, isBlank(date) ? HEADER_DOTS : date,
                HEADER_LEFT_ATTS_LABEL, isBlank(atts) ? HEADER_DOTS : atts);

        applyTableDirectionOnly(t);

        if (certificateStyle) {
            addHeaderSeparatorLine(doc);
        } else {
            // The rule is an empty paragraph with a 6-eighths (0.75 pt) bottom border in
            // HEADER_LINE_COLOR, spaced 2 points from the text.
            XWPFParagraph line = doc.createParagraph();
            tightenPara(line);
            line.setSpacingBefore(0);
            line.setSpacingAfter(0);
            CTPPr ppr = line.getCTP().isSetPPr() ? line.getCTP().getPPr() : line.getCTP().addNewPPr();
            CTPBdr bdr = ppr.isSetPBdr() ? ppr.getPBdr() : ppr.addNewPBdr();
            CTBorder bottom = bdr.isSetBottom() ? bdr.getBottom() : bdr.addNewBottom();
            bottom.setVal(STBorder.SINGLE);
            bottom.setSz(BigInteger.valueOf(6));
            bottom.setColor(HEADER_LINE_COLOR);
            bottom.setSpace(BigInteger.valueOf(2));
        }
    }

    /**
     * Thick bar: an empty paragraph with a 30-eighths (3.75 pt) bottom border in the table-header
     * blue.
     */
    private static void addHeaderTopBar(XWPFDocument doc) {
        if (doc == null) return;
        XWPFParagraph p = doc.createParagraph();
        tightenPara(p);
        p.setSpacingBefore(0);
        p.setSpacingAfter(0);
        CTPPr ppr = p.getCTP().isSetPPr() ? p.getCTP().getPPr() : p.getCTP().addNewPPr();
        CTPBdr bdr = ppr.isSetPBdr() ? ppr.getPBdr() : ppr.addNewPBdr();
        CTBorder bottom = bdr.isSetBottom() ? bdr.getBottom() : bdr.addNewBottom();
        bottom.setVal(STBorder.SINGLE);
        bottom.setSz(BigInteger.valueOf(30));
        bottom.setColor(TABLE_HEADER_BG);
        bottom.setSpace(BigInteger.valueOf(1));
    }

    /**
     * Same form as the inline rule, but in BORDER_COLOR.
     */
    private static void addHeaderSeparatorLine(XWPFDocument doc) {
        if (doc == null) return;
        XWPFParagraph p = doc.createParagraph();
        tightenPara(p);
        p.setSpacingBefore(0);
        p.setSpacingAfter(0);
        CTPPr ppr = p.getCTP().isSetPPr() ? p.getCTP().getPPr() : p.getCTP().addNewPPr();
        CTPBdr bdr = ppr.isSetPBdr() ? ppr.getPBdr() : ppr.addNewPBdr();
        CTBorder bottom = bdr.isSetBottom() ? bdr.getBottom() : bdr.addNewBottom();
        bottom.setVal(STBorder.SINGLE);
        bottom.setSz(BigInteger.valueOf(6));
        bottom.setColor(BORDER_COLOR);
        bottom.setSpace(BigInteger.valueOf(2));
    }

    /**
     * Clears the cell and writes each line as its own end-aligned paragraph. The first two lines
     * are bold, the first uses HEADER_TITLE_SIZE, and every line but the last gets 6 twips after
     * it.
     */
    private static void addHeaderRightBlock(XWPFTableCell cell, String... lines) {
        clearCell(cell);
        for (int i = 0; i < lines.length; i++) {
            XWPFParagraph p = cell.addParagraph();
            applyParagraphDirectionAndAlign(p, FlowAlign.END, 0);
            tightenPara(p);
            p.setSpacingAfter(i == lines.length - 1 ? 0 : 6);
            XWPFRun r = p.createRun();
            boolean bold = i <= 1;
            int size = i == 0 ? HEADER_TITLE_SIZE : HEADER_FONT_SIZE;
            setRunFont(r, FONT_AR, size, bold, TEXT_COLOR);
            forceRunSize(r, size);
            r.setText(safe(lines[i]));
        }
    }

    /**
     * Clears the cell and writes three key/value lines, one paragraph each, in the given order.
     */
    private static void addHeaderLeftBlock(XWPFTableCell cell,
            String k1, String v1, String k2, String v2, String k3, String v3) {
        clearCell(cell);
        writeHeaderKV(cell, k1, v1);
        writeHeaderKV(cell, k2, v2);
        writeHeaderKV(cell, k3, v3);
    }

    /**
     * Key and value are separate runs in one paragraph, so a numeric value can carry ASCII digits
     * and an en-US language tag while the label keeps the Arabic settings. No space is inserted
     * between them.
     */
    private static void writeHeaderKV(XWPFTableCell cell, String key, String val) {
        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.END, 0);
        tightenPara(p);
        XWPFRun rk = p.createRun();
        setRunFont(rk, FONT_AR, HEADER_FONT_SIZE, false, TEXT_COLOR);
        forceRunSize(rk, HEADER_FONT_SIZE);
        rk.setText(safe(key));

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
     * Embeds the classpath logo at its configured size. If the resource is missing, or embedding
     * throws, it writes bold teal text instead. The stream is closed by try-with-resources either
     * way.
     */
    private static void addHeaderLogo(XWPFTableCell cell) {
        clearCell(cell);
        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        tightenPara(p);
        try (InputStream is = GeneralStatisticsWord.class.getResourceAsStream(HEADER_LOGO_RESOURCE)) {
            if (is == null) {
                XWPFRun r = p.createRun();
                setRunFont(r, FONT_AR, HEADER_FONT_SIZE, true, "22A699");
                r.setText("وزارة التعليم");
                return;
            }
            XWPFRun r = p.createRun();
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

    /**
     * Centred title paragraph with 140 twips above and below. Only the first two newline-separated
     * lines are used, each through normalizeLastPeriodFilterLine, and later lines are dropped. The
     * -1 limit keeps empty trailing parts, so a title ending in a newline still has an empty
     * second line, which is then skipped.
     */
    private static void addReportTitle(XWPFDocument doc, String title) {
        XWPFParagraph p = doc.createParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        p.setSpacingBefore(140);
        p.setSpacingAfter(140);
        clearRuns(p);

        String raw = safe(title);
        String[] lines = raw.split("\\r?\\n", -1);
        String line1 = lines.length > 0 ? normalizeLastPeriodFilterLine(lines[0]) : "";
        String line2 = lines.length > 1 ? normalizeLastPeriodFilterLine(lines[1]) : "";

        // السطر الأول: العنوان والعام الدراسي إن وجد.
        // ما بعد "- العام " يكتب في تشغيلة مستقلة بأرقام إنجليزية.
        String marker = "- العام ";
        // lastIndexOf means that when the marker appears twice, only the final occurrence splits
        // the line. Text up to the end of the marker stays Arabic, and the remainder becomes an
        // English-number run with Arabic-Indic digits turned into ASCII.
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

        // السطر الثاني إن وجد: في سطر جديد بالخط العربي.
        if (line2 != null && !line2.trim().isEmpty()) {
            // A separate run holding a line break puts the subtitle on a new line within the same
            // paragraph.
            XWPFRun br = p.createRun();
            br.addBreak();

            XWPFRun r2 = p.createRun();
            setRunFont(r2, FONT_AR, REPORT_SUBTITLE_SIZE, true, TEXT_COLOR);
            r2.setFontSize(REPORT_SUBTITLE_SIZE);
            forceRunSize(r2, REPORT_SUBTITLE_SIZE);
            forceRunBold(r2);
            r2.setText(line2);
        }
    }

    /**
     * Rewrites only lines that mention "آخر فترة" (last period) and also contain both the semester
     * and period words. In those, the semester label's "(آخر فترة)", with or without a space
     * before the parenthesis, becomes "(الكل)". Other lines come back trimmed, and null gives "".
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
     * Writes the size in half-points to both sz and szCs, so complex-script (Arabic) text gets it
     * too: 10 pt becomes 20. Failures are ignored, leaving whatever setFontSize already set.
     */
    private static void forceRunSize(XWPFRun r, int sizePt) {
        try {
            CTRPr pr = r.getCTR().isSetRPr()
                    ? r.getCTR().getRPr() : r.getCTR().addNewRPr();

            CTHpsMeasure sz = pr.addNewSz();
            sz.setVal(BigInteger.valueOf(sizePt * 2L));

            CTHpsMeasure szCs = pr.addNewSzCs();
            szCs.setVal(BigInteger.valueOf(sizePt * 2L));
        } catch (Throwable ignored) {
        }
    }
    /**
     * Sets both b and bCs, so bold also applies to complex-script text; errors are ignored.
     */
    private static void forceRunBold(XWPFRun r) {
        try {
            CTRPr pr = r.getCTR().isSetRPr()
                    ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
            CTOnOff b = pr.addNewB();
            b.setVal("1");
            CTOnOff bCs = pr.addNewBCs();
            bCs.setVal("1");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Adds a centred bold caption and then the picture paragraph; null or empty bytes add nothing.
     * Width is CHART_WIDTH_MM × widthPct/100: 175 × 0.98 = 171.5, rounded to 172 mm. Height
     * follows the PNG's aspect ratio, clamped to 55..120 mm, so a 1100×420 image gives round(172 ×
     * 420/1100) = 66 mm.
     */
    private static void addPicture(XWPFDocument doc, String title, byte[] png, int widthPct) throws Exception {
        if (doc == null || png == null || png.length == 0) return;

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

        int widthMm = (int) Math.round(CHART_WIDTH_MM * (widthPct / 100.0));
        int heightMm = CHART_HEIGHT_MM;

        // If the bytes cannot be decoded back into an image, the height stays at CHART_HEIGHT_MM.
        try {
            BufferedImage bi = ImageIO.read(new ByteArrayInputStream(png));
            if (bi != null && bi.getWidth() > 0 && bi.getHeight() > 0) {
                double ratio = (double) bi.getHeight() / (double) bi.getWidth();
                heightMm = (int) Math.round(widthMm * ratio);
                heightMm = Math.max(55, Math.min(120, heightMm));
            }
        } catch (Exception ignored) {
        }

        XWPFParagraph p = doc.createParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        p.setSpacingBefore(20);
        p.setSpacingAfter(CHART_GAP_AFTER);
        clearRuns(p);
        XWPFRun r = p.createRun();
        // Both dimensions are converted from millimetres to EMU, the unit addPicture takes.
        try (ByteArrayInputStream bis = new ByteArrayInputStream(png)) {
            r.addPicture(bis,
                    Document.PICTURE_TYPE_PNG,
                    "chart.png",
                    mmToEmu(widthMm),
                    mmToEmu(heightMm));
        }
    }

    /**
     * Delegates to the four-argument drawCenteredText.
     */
    private static void drawCentered(Graphics2D g, String s, int centerX, int baselineY) {
        drawCenteredText(g, s, centerX, baselineY);
    }

    /**
     * Draws text centred in the box (x, y, w, h). Both offsets are clamped at 0, so text larger
     * than the box starts at its top-left corner instead of moving outside it.
     */
    private static void drawCenteredText(Graphics2D g, String text, int x, int y, int w, int h) {
        if (g == null) return;
        String s = safe(text);
        FontMetrics fm = g.getFontMetrics();
        int tx = x + Math.max(0, (w - fm.stringWidth(s)) / 2);
        int ty = y + Math.max(0, (h - fm.getHeight()) / 2) + fm.getAscent();
        g.drawString(s, tx, ty);
    }

    /**
     * Centres text on centerX with the given baseline. Multi-line text (split on \n) is stacked
     * around baselineY with a line height of at least 16 px: two lines with lineH 20 get baselines
     * at baselineY and baselineY + 20.
     */
    private static void drawCenteredText(Graphics2D g, String s, int centerX, int baselineY) {
        if (s == null) s = "";
        String[] lines = s.split("\\n", -1);
        if (lines.length <= 1) {
            FontMetrics fm = g.getFontMetrics();
            int w = fm.stringWidth(s);
            g.drawString(s, centerX - w / 2, baselineY);
            return;
        }

        FontMetrics fm = g.getFontMetrics();
        int lineH = Math.max(16, fm.getHeight());
        int totalH = lineH * lines.length;
        int firstBaseline = baselineY - totalH / 2 + lineH;
        for (int i = 0; i < lines.length; i++) {
            String ln = lines[i] == null ? "" : lines[i];
            int w = fm.stringWidth(ln);
            int y = firstBaseline + (i * lineH);
            g.drawString(ln, centerX - w / 2, y);
        }
    }

    /**
     * Turns on antialiasing for shapes and text, quality rendering and bicubic interpolation
     * before any drawing.
     */
    private static void enableQuality(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    }

    /**
     * Base font shared by all chart drawing and created once; volatile so the double-checked
     * locking in getArabicFont publishes it to other threads.
     */
    private static volatile Font AR_BASE_CHART_FONT;

    /**
     * On first use, loads the bundled TTF from the classpath and registers it with the local
     * GraphicsEnvironment; without that resource it takes the first installed family that can show
     * the Arabic probe. Returns the base font derived to the requested size. Any exception returns
     * plain SansSerif at the rounded size and leaves the base null, so the next call tries again.
     */
    private static Font getArabicFont(float size) {
        try {
            if (AR_BASE_CHART_FONT == null) {
                synchronized (GeneralStatisticsWord.class) {
                    if (AR_BASE_CHART_FONT == null) {
                        try (InputStream is = GeneralStatisticsWord.class.getResourceAsStream("/fonts/Cairo-Regular.ttf")) {
                            if (is != null) {
                                AR_BASE_CHART_FONT = Font.createFont(Font.TRUETYPE_FONT, is);
                                GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(AR_BASE_CHART_FONT);
                            } else {
                                AR_BASE_CHART_FONT = pickFirstWorkingFont(new String[]{
                                    "Cairo", "Segoe UI", "Arial", "Tahoma", "Traditional Arabic", "Times New Roman", "SansSerif"
                                });
                            }
                        }
                    }
                }
            }
            return AR_BASE_CHART_FONT.deriveFont(Font.PLAIN, size);
        } catch (Exception e) {
            return new Font("SansSerif", Font.PLAIN, Math.round(size));
        }
    }

    /**
     * Returns the first family that can display every character of the probe (canDisplayUpTo
     * returns -1), otherwise SansSerif. The size 12 is replaced when the caller derives a new
     * size.
     */
    private static Font pickFirstWorkingFont(String[] families) {
        String probe = "اللغة العربية ١٢٣٤٥٪ ممتاز جيد جداً";
        for (String fam : families) {
            try {
                Font f = new Font(fam, Font.PLAIN, 12);
                if (f.canDisplayUpTo(probe) == -1) return f;
            } catch (Exception ignored) {
            }
        }
        return new Font("SansSerif", Font.PLAIN, 12);
    }

    /**
     * Alignment relative to the reading direction; applyParagraphDirectionAndAlign turns it into a
     * concrete jc value.
     */
    public enum FlowAlign {
        START, CENTER, END
    }

    /**
     * Sets paragraph bidi according to DOC_RTL and puts the start indentation on the right side
     * under RTL or the left side otherwise, with negatives becoming 0. CENTER always centres; END
     * maps to LEFT under RTL and RIGHT otherwise, and START the reverse. Runs already in the
     * paragraph are marked rtl here, and runs created later get that flag from setRunFont.
     */
    private static void applyParagraphDirectionAndAlign(XWPFParagraph p, FlowAlign align, int indentStartTwips) {
        if (p == null) return;
        CTPPr ppr = p.getCTP().isSetPPr() ? p.getCTP().getPPr() : p.getCTP().addNewPPr();

        if (DOC_RTL) {
            ppr.addNewBidi().setVal("1");
            p.setIndentationRight(Math.max(0, indentStartTwips));
            p.setIndentationLeft(0);
        } else {
            if (ppr.isSetBidi()) {
                ppr.unsetBidi();
            }
            p.setIndentationLeft(Math.max(0, indentStartTwips));
            p.setIndentationRight(0);
        }

        // Creates jc if absent so that getJc below never returns null.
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

        for (XWPFRun r : p.getRuns()) {
            if (r == null) continue;
            CTRPr rpr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
            if (DOC_RTL) {
                rpr.addNewRtl().setVal("1");
            }
        }
    }

    /**
     * Reuses the cell's first paragraph, drops its runs, zeroes its spacing, applies direction and
     * alignment, then writes a single run. Numeric text is routed the same way as in
     * fillSummaryCell, so setText is skipped when setRunEnglishNumber has already written it.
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
        if (shouldUseEnglishNumberRun(text)) setRunEnglishNumber(r, text, size, bold, colorHex);
        else setRunFont(r, FONT_AR, size, bold, colorHex);
        forceRunSize(r, size);
        if (!shouldUseEnglishNumberRun(text)) r.setText(safe(text));
    }

    /**
     * Writes the family into all four font slots (ascii, hAnsi, cs, eastAsia), so Arabic
     * complex-script text uses it too. A blank font falls back to FONT_AR, a null colour leaves
     * the colour unset, and under RTL the run is marked rtl.
     */
    private static void setRunFont(XWPFRun r, String font, int size, boolean bold, String colorHex) {
        r.setBold(bold);
        r.setFontSize(size);
        if (colorHex != null) r.setColor(colorHex);
        String ff = (font == null || font.trim().isEmpty()) ? FONT_AR : font.trim();
        r.setFontFamily(ff);

        CTRPr pr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
        CTFonts f = pr.addNewRFonts();
        f.setAscii(ff);
        f.setHAnsi(ff);
        f.setCs(ff);
        f.setEastAsia(ff);
        if (DOC_RTL) {
            pr.addNewRtl().setVal("1");
        }
    }

    /**
     * Styles the run like Arabic text, tags it en-US and writes the text at position 0 with Arabic
     * digits and decimal separator made ASCII, so "٨٥٫٥" becomes "85.5". A failure while tagging
     * the language is ignored.
     */
    private static void setRunEnglishNumber(XWPFRun run, String text, int size, boolean bold, String colorHex) {
        setRunFont(run, FONT_AR, size, bold, colorHex);
        try {
            CTRPr pr = run.getCTR().isSetRPr() ? run.getCTR().getRPr() : run.getCTR().addNewRPr();
            CTLanguage lang = pr.addNewLang();
            lang.setVal("en-US");
        } catch (Exception ignored) {
        }
        run.setText(toEnglishDigits(text == null ? "" : text), 0);
    }

    /**
     * True when the trimmed text contains a digit (ASCII or Arabic-Indic forms) or a percent sign,
     * and no character from the Arabic block U+0600–U+06FF other than Arabic-Indic digits, the
     * Arabic percent sign and the decimal and thousands separators. "85% - 42.5" gives true, "12
     * طالب" gives false, "ممتاز" gives false for lacking a digit, and blank gives false.
     */
    private static boolean shouldUseEnglishNumberRun(String text) {
        String s = safe(text).trim();
        if (s.isEmpty()) return false;
        if (!s.matches(".*[0-9٠-٩۰-۹%٪].*")) return false;
        return !s.matches(".*[\u0600-\u06FF&&[^٠-٩٪٫٬]]+.*");
    }

    /**
     * The CLEAR pattern with a fill gives a solid background in the fill colour.
     */
    private static void setCellShading(XWPFTableCell cell, String fillHex) {
        CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
        CTShd shd = tcPr.isSetShd() ? tcPr.getShd() : tcPr.addNewShd();
        shd.setVal(STShd.CLEAR);
        shd.setFill(fillHex);
    }

    /**
     * Single 1-point (8 eighths) left border in the given colour.
     */
    private static void addCellLeftBorder(XWPFTableCell cell, String hexColor) {
        if (cell == null) return;
        CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
        CTTcBorders borders = tcPr.isSetTcBorders() ? tcPr.getTcBorders() : tcPr.addNewTcBorders();
        CTBorder b = borders.isSetLeft() ? borders.getLeft() : borders.addNewLeft();
        b.setVal(STBorder.SINGLE);
        b.setSz(BigInteger.valueOf(8));
        b.setColor(hexColor);
    }

    /**
     * The OOXML pct unit is fiftieths of a percent, so 100 becomes 5000.
     */
    private static void setTableWidthPct(XWPFTable table, int pct) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        CTTblWidth w = pr.isSetTblW() ? pr.getTblW() : pr.addNewTblW();
        w.setType(STTblWidth.PCT);
        w.setW(BigInteger.valueOf(pct * 50L));
    }

    /**
     * Fixed layout makes Word keep the given widths instead of resizing columns to fit their
     * content.
     */
    private static void setTableFixedLayout(XWPFTable table) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        CTTblLayoutType layout = pr.isSetTblLayout() ? pr.getTblLayout() : pr.addNewTblLayout();
        layout.setType(STTblLayoutType.FIXED);
    }

    /**
     * All six edges (outer frame and inner grid) become single 1-point lines in the given colour.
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
        b.setSz(BigInteger.valueOf(8));
        b.setColor(hexColor);
    }

    /**
     * Sets all six edges to NONE, so neither the outer frame nor the inner grid is drawn.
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
     * Writes the percentage width to the cell at colIndex in every row, skipping rows that have
     * fewer cells; uses the same ×50 unit as the table width.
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
     * Sets all four cell margins in twips (dxa); any failure is swallowed so the export continues.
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
        } catch (Throwable ignored) {
        }
    }

    /**
     * Removes runs from last to first so the indexes stay valid.
     */
    private static void clearRuns(XWPFParagraph p) {
        for (int i = p.getRuns().size() - 1; i >= 0; i--) p.removeRun(i);
    }

    /**
     * Cells created by createTable already hold one empty paragraph; reusing it avoids a blank
     * line above the text. A paragraph is created if there is none.
     */
    private static XWPFParagraph firstParagraph(XWPFTableCell cell) {
        if (cell.getParagraphs() == null || cell.getParagraphs().isEmpty()) return cell.addParagraph();
        return cell.getParagraphs().get(0);
    }

    /**
     * Same backwards removal as clearCellParagraphs, but expects a non-null paragraph list.
     */
    private static void clearCell(XWPFTableCell cell) {
        int pc = cell.getParagraphs().size();
        for (int i = pc - 1; i >= 0; i--) cell.removeParagraph(i);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Returns the trimmed value of the first key whose value is not blank, otherwise "". The map
     * must not be null.
     */
    private static String pickFirst(Map<String, String> map, String... keys) {
        for (String k : keys) {
            String v = map.get(k);
            if (!isBlank(v)) return v.trim();
        }
        return "";
    }

    /**
     * null becomes "", anything else is trimmed; most text passes through here before it is
     * written or drawn.
     */
    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Maps Arabic-Indic and extended Arabic-Indic digits to ASCII 0-9 and the Arabic decimal
     * separator to '.'. Every other character, including ٪ and ٬, passes through unchanged, and
     * null gives "".
     */
    private static String toEnglishDigits(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '٠': out.append('0'); break;
                case '١': out.append('1'); break;
                case '٢': out.append('2'); break;
                case '٣': out.append('3'); break;
                case '٤': out.append('4'); break;
                case '٥': out.append('5'); break;
                case '٦': out.append('6'); break;
                case '٧': out.append('7'); break;
                case '٨': out.append('8'); break;
                case '٩': out.append('9'); break;
                case '۰': out.append('0'); break;
                case '۱': out.append('1'); break;
                case '۲': out.append('2'); break;
                case '۳': out.append('3'); break;
                case '۴': out.append('4'); break;
                case '۵': out.append('5'); break;
                case '۶': out.append('6'); break;
                case '۷': out.append('7'); break;
                case '۸': out.append('8'); break;
                case '۹': out.append('9'); break;
                case '٫': out.append('.'); break;
                default: out.append(c); break;
            }
        }
        return out.toString();
    }

    /**
     * 25.4 mm per inch and 914400 EMU per inch make 1 mm equal to 36000 EMU, so 36 mm gives
     * 1,296,000.
     */
    private static int mmToEmu(int mm) {
        return (int) Math.round((mm / 25.4) * 914400.0);
    }
}
