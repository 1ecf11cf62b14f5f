/*
 * Turns a ReportData model into an A4 portrait, right-to-left PDF. buildXhtml builds one XHTML
 * string that holds a three-cell header, a one- or two-line title, the results table and, on
 * request, a second page with two heatmap images. renderToStream passes that string to
 * OpenHTMLtoPDF with the bundled Cairo font and ICU bidi support. Column widths come from
 * buildWidthPlan, and headers and titles switch to the qualitative subject-analysis form when
 * isQualitativeSubjectAnalysisReport matches the data. The charts page reads the same rows again,
 * builds per-row count and percentage grids, paints them with Java2D and embeds them as base64 PNG
 * data URIs. The only mutable static state is the lazily loaded chart font in AR_BASE_FONT, and
 * buildChartsSection also writes SCORES into a null dataKind on the caller's data.
 */
package helpers.PdfExportUtil;

import com.openhtmltopdf.bidi.support.ICUBidiReorderer;
import com.openhtmltopdf.bidi.support.ICUBidiSplitter;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import helpers.UnifiedExportData;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.imageio.ImageIO;

/**
 * SubjectAnalysisPdf (OpenHTML to PDFBox)
 * - Portrait
 * - 3-cell header (left text, logo, right text)
 * - 2-line Arabic centered title
 * - RTL table
 * - Uses logo
 * - Optional charts page: heatmaps as PNG (Grades × Subjects)
 *   - Heatmap A: Students count per grade per subject
 *   - Heatmap B: Percentage distribution per grade per subject
 *   - Total rows (names containing "المجموع") are left out of the charts.
 * - NO charts are painted into the main report table (thead/tbody).
 * - Optional columnWidths (array) let external callers control column widths.
 *   If columnWidths is null/empty/mismatched, a default width strategy is used.
 */
public final class SubjectAnalysisPdf {

    /**
     * The class has only static members, so the private constructor keeps it from being
     * instantiated.
     */
    private SubjectAnalysisPdf() {}

    /**
     * Text for the page header. The left and right strings go through headerToSafeXhtml, so only
     * br and b tags survive as markup and all other markup is escaped. The title may span several
     * lines, and pickTwoTitleLines chooses which two are printed.
     */
    public static class ReportHeader {
        public String rightHeaderHtml;
        public String leftHeaderHtml;
        /**
         * This default is used while the caller leaves title untouched. buildXhtml falls back to
         * the same text when the header or the title is null.
         */
        public String title = "تقرير نتائج الطلاب";
    }

    /**
     * One printed table row. In the subject-analysis layout, studentName holds the subject name,
     * and scoresBySubject holds the count, grade-band and percentage cells keyed by column header.
     * The charts code also treats studentName as the row label.
     */
    public static class StudentRow {
        public int no;
        public String studentName;

        /**
         * Keys must equal the strings in ReportData.subjects exactly, because cells are looked up
         * by header text. A missing key prints an empty cell, and column order comes from the
         * subjects list, not from this map.
         */
        public final Map<String, String> scoresBySubject = new LinkedHashMap<>();

        public Double overallPct = null;

        /**
         * Within this class, only extractPresentGeneralAcademicGrades reads this map, and it looks
         * it up with the same subject keys as scoresBySubject.
         */
        public final Map<String, String> rawGradesBySubject = new LinkedHashMap<>();
        public String overallGrade = null;

        /**
         * no is printed as-is in the rightmost number column, and studentName fills the name
         * column.
         */
        public StudentRow(int no, String studentName) {
            this.no = no;
            this.studentName = studentName;
        }
    }

    /**
     * Kind of values held in the cells. buildChartsSection replaces a null value with SCORES
     * before charting.
     */
    public static enum DataKind { SCORES, PERCENT, GRADES }

    /**
     * Input model for one export. subjects fixes both the column order and the keys used to read
     * each row's maps. Null subjects or students lists are treated as empty by the table code.
     */
    public static class ReportData {
        public ReportHeader header = new ReportHeader();

        public List<String> subjects = new ArrayList<>();

        public List<StudentRow> students = new ArrayList<>();

        public final Map<String, Double> maxScoreBySubject = new LinkedHashMap<>();

        public DataKind dataKind = DataKind.SCORES;

        /**
         * Column widths (percentages) of the printed columns.
         * IMPORTANT:
         * - If provided, the size MUST equal (subjectsCount + 2), in this order:
         *   [noCol, nameCol, subjects...]
         * - Values are treated as relative units and normalized automatically.
         * - If null/empty/mismatch => fallback to default width calculation.
         */
        public List<Double> columnWidths = null;

        /**
         * Header for the name column, also used as the row-axis word in the first chart title.
         * When it is null or blank, buildXhtml picks a default for the layout, and the charts fall
         * back to the subject word.
         */
        public String nameHeader = null;
        public boolean gradeCountsByRow = false;
        public boolean compactCategoryLabels = false;
        /**
         * Report type marker used by report detection.
         * "SUBJECT_ANALYSIS_EXPORT" forces the qualitative subject-analysis layout.
         */
        public String reportMarker = null;
    }

    /**
     * Convenience overload that always includes the charts page.
     */
    public static void exportPdf(File outFile, ReportData data) throws Exception {
        exportPdf(outFile, data, true);
    }

    /**
     * Export entrypoint powered by UnifiedExportData.
     */
    public static void exportPdfFromUnifiedData(File outFile, UnifiedExportData unifiedData) throws Exception {
        // Charts follow unifiedData.includeCharts. A null unifiedData yields false here, and the
        // three-argument overload then throws NullPointerException through requireNonNull.
        exportPdfFromUnifiedData(outFile, unifiedData, unifiedData != null && unifiedData.includeCharts);
    }

    /**
     * Export entrypoint powered by UnifiedExportData (explicit includeCharts).
     */
    public static void exportPdfFromUnifiedData(File outFile, UnifiedExportData unifiedData, boolean includeCharts) throws Exception {
        Objects.requireNonNull(unifiedData, "unifiedData is required");
        // reportData must hold a ReportData instance, otherwise this cast throws
        // ClassCastException before any file is opened.
        exportPdf(outFile, (ReportData) unifiedData.reportData, includeCharts);
    }

    /**
     * Main entry point. Both arguments are checked first, so a null argument fails before the
     * output file is created or truncated.
     */
    public static void exportPdf(File outFile, ReportData data, boolean includeCharts) throws Exception {
        Objects.requireNonNull(outFile, "outFile is required");
        Objects.requireNonNull(data, "data is required");

        // try-with-resources closes the file stream even when rendering throws, so the handle is
        // not leaked. The file has already been created or truncated when it opens.
        try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(outFile))) {
            renderToStream(os, data, includeCharts);
            os.flush();
        }
    }

    /**
     * The font must be a real File because it is registered with useFont(File, family), so it is
     * copied out of the classpath first. A missing font resource throws FileNotFoundException. A
     * missing logo only yields an empty data URI, and the header then leaves the logo out.
     */
    private static void renderToStream(OutputStream os, ReportData data, boolean includeCharts) throws Exception {
        File fontFile = extractResourceToTempFile("/fonts/Cairo-Regular.ttf", "arabic-font", ".ttf");
        String logoDataUri = resourceToDataUri("/images/moe.png", "image/png");

        String xhtml = buildXhtml(logoDataUri, data, includeCharts);

        PdfRendererBuilder builder = new PdfRendererBuilder();
        // The family name "Cairo" must match the font-family in the generated CSS, otherwise the
        // renderer falls back to fonts that may not shape Arabic.
        builder.useFont(fontFile, "Cairo");
        // The ICU splitter and reorderer let the renderer lay out Arabic text mixed with Latin
        // digits and percent tokens in the right visual order.
        builder.useUnicodeBidiSplitter(new ICUBidiSplitter.ICUBidiSplitterFactory());
        builder.useUnicodeBidiReorderer(new ICUBidiReorderer());
        // The logo and chart images are embedded as data URIs, so no base URI is needed to resolve
        // them.
        builder.withHtmlContent(xhtml, null);

        builder.toStream(os);

        // run performs layout and writing, so toStream must already be set. Any rendering failure
        // propagates to exportPdf.
        builder.run();
    }

    /**
     * Returns the whole document as one string: CSS, the header block, the title, the table and,
     * optionally, the charts page. Styles are inline, so no external resources are fetched.
     */
    private static String buildXhtml(String logoDataUri, ReportData data, boolean includeCharts) {

        // Null lists become empty lists, so a report without data still renders the header row of
        // the table.
        List<String> subjects = (data.subjects == null) ? Collections.emptyList() : data.subjects;
        List<StudentRow> students = (data.students == null) ? Collections.emptyList() : data.students;

        final int subjectsCount = subjects.size();
        // One 12px size drives both the table-header and body cell fonts in the CSS below.
        final int unifiedFont = 12;
        final int headerFont = unifiedFont;
        final int tableFont = unifiedFont;

        // ---------------------------
        // Fixed widths (percentage)
        // ---------------------------
        // if columnWidths provided, size must equal (subjectsCount + 2).
        final ColumnWidthPlan widthPlan = buildWidthPlan(data, subjects);
        // The width plan always has one subject width per subject, in subject order, in percent of
        // the table width.
        final double wNo = widthPlan.wNo;
        final double wName = widthPlan.wName;
        final List<Double> wSubs = widthPlan.wSubjects;

        // ---------- Header (3 cells) ----------
        String rightHeader = headerToSafeXhtml(data.header == null ? "" : data.header.rightHeaderHtml);
        // Header text passes through headerToSafeXhtml, and a null header yields empty left and
        // right cells rather than an exception.
        String leftHeader  = headerToSafeXhtml(data.header == null ? "" : data.header.leftHeaderHtml);

        // The raw title may hold several lines. It is kept unsplit here because the charts page
        // builds its own title from it again.
        String titleRaw = (data.header == null || data.header.title == null)
                ? "تقرير نتائج الطلاب"
                : data.header.title;
        // When this is true, subject headers are relabelled below, and the name column defaults to
        // the subject label.
        final boolean isSubjectAnalysis = isQualitativeSubjectAnalysisReport(data);

        // pickTwoTitleLines always returns two entries. An empty second line suppresses the
        // subtitle div.
        String[] picked = pickTwoTitleLines(titleRaw);
        String titleLine1 = picked[0];
        String titleLine2 = picked[1];

        String titleBlock =
                "<div class='title'>" + esc(titleLine1) + "</div>" +
                        ((titleLine2 == null || titleLine2.trim().isEmpty())
                                ? ""
                                : ("<div class='subtitle'>" + esc(titleLine2) + "</div>")
                        );

        // ---------- Table header (RTL) ----------
        StringBuilder thead = new StringBuilder();
        // The header row is built in the same column order as every body row, so cells line up
        // under their headings.
        thead.append("<tr>");
        // The table is laid out with direction:ltr, so right-to-left order is produced by emitting
        // columns in reverse. For subjects [A, B, C] the cells are C, B, A, name, number, which
        // puts the number column at the right edge of the page.
        for (int i = subjectsCount - 1; i >= 0; i--) {
            // wSubs has exactly subjectsCount entries, so this lookup normally returns the planned
            // width. 0.0 is only the fallback value.
            double w = (i >= 0 && i < wSubs.size()) ? wSubs.get(i) : 0.0;
            String h = subjects.get(i);
            String show = h;
            // In the subject-analysis layout, "عدد الطلاب" is shortened to "العدد", any header
            // that contains a percent sign is shown as just "%", and "جيد جدا" gets the "جيد جداً"
            // spelling. Other headers print trimmed and unchanged.
            if (isSubjectAnalysis && h != null) {
                String hh = h.trim();
                if ("عدد الطلاب".equals(hh)) hh = "العدد";
                if (isPercentHeader(hh)) show = "%";
                else {
                    if ("جيد جدا".equals(hh)) hh = "جيد جداً";
                    show = hh;
                }
            }
            // thX inserts its text raw, so the label is escaped here.
            thead.append(thX(esc(show), w));
        }
        // data cannot be null at this point, because the table loop above already used it. The
        // null check only keeps safe's contract.
        String nameHdr = safe(data == null ? null : data.nameHeader);
        // Default name-column header: the subject label for subject-analysis reports, otherwise
        // the student label.
        if (nameHdr.isEmpty()) nameHdr = isSubjectAnalysis ? "المادة" : "اسم الطالب/ة";
        thead.append(thX(esc(nameHdr), wName));
        // The number column has a fixed label and is emitted last, so it appears rightmost.
        thead.append(thX("الرقم", wNo));
        thead.append("</tr>");

        // ---------- Table rows (RTL) ----------
        StringBuilder tbody = new StringBuilder();
        // Each student row yields one tr. A null entry in the list still gets a row, with empty
        // cells and the number 0.
        for (StudentRow st : students) {
            tbody.append("<tr>");

            // same order as header: subjects (reverse), then name, then no
            for (int i = subjectsCount - 1; i >= 0; i--) {
                String sub = subjects.get(i);
                // Cells are found by the exact header string. Keys that differ in spacing or
                // spelling leave the cell blank.
                String val = (st == null) ? null : st.scoresBySubject.get(sub);
                if (val == null) val = "";
                double w = (i >= 0 && i < wSubs.size()) ? wSubs.get(i) : 0.0;

                // fmtCell converts digits to Latin and wraps percentages in an LTR span. Its
                // output is already escaped, so tdCenterX adds nothing.
                tbody.append(tdCenterX(fmtCell(val), w));
            }

            // tdNameX escapes the name itself, so the raw string is passed here.
            tbody.append(tdNameX((st == null) ? "" : st.studentName, wName));
            // The row number goes through fmtCell like any other cell so it gets the same digit
            // handling.
            tbody.append(tdCenterX(fmtCell(String.valueOf(st == null ? 0 : st.no)), wNo));

            tbody.append("</tr>");
        }

        // ---------- Header HTML ----------
        String headerBlock =
                "  <table class='headerTable'>" +
                        "    <tr>" +
                        "      <td class='h-left'>" + leftHeader + "</td>" +
                        "      <td class='h-center'>" +
                        ((logoDataUri == null || logoDataUri.isEmpty())
                                ? ""
                                : "        <img class='logo' src='" + logoDataUri + "' alt='' />"
                        ) +
                        "      </td>" +
                        "      <td class='h-right'>" + rightHeader + "</td>" +
                        "    </tr>" +
                        "  </table>" +
                        "  <div class='sep'></div>";

        // The charts page reuses the same header block, so the logo and header texts repeat on
        // that page.
        String chartsPage = includeCharts
                ? buildChartsPageSection(headerBlock, titleRaw, data)
                : "";

        // Paging rules live in the CSS. -fs-table-paginate with thead as table-header-group
        // repeats the column header on every page, and page-break-inside: avoid keeps rows whole.
        // The name cell drops its padding so the vwrap/vcell pair can centre the text vertically.
        return ""
                + "<html xmlns='http://www.w3.org/1999/xhtml' lang='ar' dir='rtl'>"
                + "<head>"
                + "  <meta charset='UTF-8' />"
                + "  <style>"
                + "    @page { size: A4 portrait; margin: 10mm 16mm 16mm 16mm; }"
                + "    body { margin:0; padding:0; font-family:'Cairo', Arial, sans-serif; color:#111; font-size:12px; }"
                + "    .headerTable { width:100%; border-collapse:collapse; table-layout:fixed; direction:ltr; }"
                + "    .headerTable td { vertical-align:top; }"
                + "    .h-left   { direction:rtl; text-align:right; font-size:12px; line-height:1.5; width:33%; }"
                + "    .h-center { text-align:center; width:34%; }"
                + "    .h-right  { direction:rtl; text-align:right; font-size:12px; line-height:1.15; width:33%; }"
                + "    .logo { width:120px; height:auto; margin-top:2px; }"
                + "    .sep { margin: 8px 0 12px; border-top: 2px solid #b9c3cf; }"
                + "    .title { text-align:center; font-size:12px; font-weight:700; margin: 0 0 2px; }"
                + "    .subtitle { text-align:center; font-size:12px; font-weight:600; margin: 0 0 14px; }"
                + "    .pageBreak { page-break-before: always; }"
                + "    .chartsTable{ width:100%; table-layout:fixed; border-collapse:separate; border-spacing:0 12px; }"
                + "    .chartsTable td{ width:100%; vertical-align:top; }"
                + "    .chartBox { border:1px solid #d0d7e2; border-radius:8px; padding:10px; page-break-inside:avoid; }"
                + "    .chartTitle { text-align:center; font-weight:700; margin: 0 0 8px; font-size:12px; }"
                + "    .chartNote { text-align:center; color:#555; font-size:12px; margin-top:6px; }"
                + "    .chartBox img { width:100%; height:auto; display:block; }"
                + "    .reportTable { width:100%; margin:0 auto; border-collapse:collapse; table-layout:fixed; direction:ltr; -fs-table-paginate: paginate; }"
                + "    .reportTable thead { display: table-header-group; }"
                + "    .reportTable thead th {"
                + "      background:#1f4e79; color:#fff; font-weight:700;"
                + "      border:1px solid #d0d7e2; padding:7px 6px;"
                + "      font-size:" + headerFont + "px; line-height:1.3;"
                + "      white-space: normal; text-align:center;"
                + "    }"
                + "    .reportTable tbody td {"
                + "      border:1px solid #d0d7e2; padding:7px 6px;"
                + "      font-size:" + tableFont + "px; line-height:1.35;"
                + "      white-space: normal;"
                + "    }"
                + "    .reportTable tbody tr:nth-child(even) td { background:#f3f6fb; }"
                + "    .reportTable tr { page-break-inside: avoid; }"
                + "    .c { text-align:center; }"
                + "    .name { text-align:right; direction:rtl; }"
                + "    td.name { padding:0 !important; }"
                + "    .vwrap { display:table; width:100%; height:100%; }"
                + "    .vcell { display:table-cell; vertical-align:middle; padding:7px 6px; }"
                + "  </style>"
                + "</head>"
                + "<body>"
                + headerBlock
                + "  "  + titleBlock + ""
                + "  <table class='reportTable'>"
                + "    <thead>" + thead + "</thead>"
                + "    <tbody>" + tbody + "</tbody>"
                + "  </table>"
                + chartsPage
                + "</body>"
                + "</html>";
    }

    /**
     * Returns an empty string when there is no chart content at all. Otherwise it returns a forced
     * page break followed by the header, the title and the charts.
     */
    private static String buildChartsPageSection(String headerBlock, String titleRaw, ReportData data) {
        String chartsContent = buildChartsSection(data);
        // buildChartsSection returns "" only for null data or null lists. Empty lists produce a
        // note box, so that case still adds the charts page.
        if (chartsContent == null || chartsContent.trim().isEmpty()) return "";

        // The title is derived again from the raw string with the same rules, so it matches the
        // title on the first page.
        String[] picked = pickTwoTitleLines(titleRaw);
        String line1 = picked[0];
        String line2 = picked[1];

        String titleBlock =
                "<div class='title'>" + esc(line1) + "</div>" +
                        ((line2 == null || line2.trim().isEmpty()) ? "" : ("<div class='subtitle'>" + esc(line2) + "</div>"));

        return "<div class='pageBreak'></div>"
                + headerBlock
                + titleBlock
                + chartsContent;
    }

    // ---------- cell helpers (RTL + percent alignment) ----------

    private static String thX(String text, double wPercent) {
        // The width is printed with Java's default double formatting, for example
        // 24.333333333333332%. The renderer accepts the long decimal.
        return "<th style='width:" + wPercent + "%'>" + text + "</th>";
    }

    private static String tdCenterX(String text, double wPercent) {
        // The text is inserted unescaped, so callers must pass markup that is already escaped, as
        // fmtCell produces.
        return "<td class='c' style='width:" + wPercent + "%'>" + text + "</td>";
    }

    /**
     * The nested table-display divs centre multi-line names vertically, because td.name has its
     * padding removed in the CSS.
     */
    private static String tdNameX(String text, double wPercent) {
        return "<td class='name' style='width:" + wPercent + "%'>"
                + "<div class='vwrap'><div class='vcell'>" + esc(text) + "</div></div>"
                + "</td>";
    }

    // ================================
    // Column width planning
    // ================================

    private static final class ColumnWidthPlan {
        /**
         * Percent widths for the number column, the name column and each subject in subject order.
         * They sum to about 100 only when the caller's widths were normalized or the default plan
         * is used with at least one subject.
         */
        final double wNo;
        final double wName;
        final List<Double> wSubjects;

        ColumnWidthPlan(double wNo, double wName, List<Double> wSubjects) {
            this.wNo = wNo;
            this.wName = wName;
            // A null subject list is stored as an empty list, so callers can index and size it
            // without null checks.
            this.wSubjects = (wSubjects == null) ? Collections.emptyList() : wSubjects;
        }
    }

    /**
     * Builds the column width plan:
     * 1) If report provides columnWidths and size == subjectsCount + 2, use it.
     * 2) Otherwise use a default: No=7%, Name=20%, remaining spread equally among subjects.
     */
    private static ColumnWidthPlan buildWidthPlan(ReportData data, List<String> subjects) {
        // Caller widths are normalized before their count is compared with subjectCount + 2.
        final int subjectCount = (subjects == null) ? 0 : subjects.size();

        // 1) Widths supplied by the caller
        if (data != null && data.columnWidths != null) {
            List<Double> w = normalizeWidths(data.columnWidths);
            // With 3 subjects the list must have 5 entries. With 4 or 6 entries it falls through
            // to the defaults with no error.
            if (w != null && w.size() == (subjectCount + 2)) {
                // Order of the list: [noCol, nameCol, subjects...]
                double wNo = w.get(0);
                double wName = w.get(1);
                List<Double> wSubs = new ArrayList<>();
                for (int i = 0; i < subjectCount; i++) {
                    // Subject widths start at index 2, after the number and name entries.
                    wSubs.add(w.get(i + 2));
                }
                return new ColumnWidthPlan(wNo, wName, wSubs);
            }
            // If mismatch => fallback to default
        }

        // 2) Default
        final double wNo = 7.0;
        // Default plan: 7% for the number, 20% for the name, and the remaining 73% split evenly.
        // For example, 3 subjects get 24.33% each.
        final double wName = 20.0;
        // Math.max keeps the division away from zero. With no subjects the loop below adds
        // nothing, so the computed 73% is simply not used.
        final int n = Math.max(1, subjectCount);
        final double wSub = (100.0 - wNo - wName) / n;

        List<Double> wSubs = new ArrayList<>();
        for (int i = 0; i < subjectCount; i++) wSubs.add(wSub);

        return new ColumnWidthPlan(wNo, wName, wSubs);
    }

    /**
     * Normalizes width array to sum = ~100
     */
    private static List<Double> normalizeWidths(List<Double> raw) {
        // Returns null for a null or empty list so that buildWidthPlan falls back to the defaults.
        if (raw == null || raw.isEmpty()) return null;

        double sum = 0.0;
        List<Double> clean = new ArrayList<>(raw.size());
        for (Double d : raw) {
            // Null and negative entries count as zero-width columns rather than failing.
            double v = (d == null) ? 0.0 : d;
            if (v < 0.0) v = 0.0;
            clean.add(v);
            sum += v;
        }
        // An all-zero or all-null list cannot be scaled, so it is rejected and the defaults apply.
        if (sum <= 0.0) return null;

        // Each value is scaled so the total becomes 100. For example, [1, 3, 2, 2] sums to 8, k is
        // 12.5 and the result is [12.5, 37.5, 25, 25].
        double k = 100.0 / sum;
        List<Double> norm = new ArrayList<>(clean.size());
        for (Double d : clean) norm.add(d * k);
        return norm;
    }

    /**
     * Detects a subject grades summary from its column headers: a student count column,
     * at least 3 percentage columns and the weak/acceptable/good bands.
     */
    private static boolean looksLikeSubjectGradesSummary(List<String> subjects) {
        // Header-based detection. It needs at least 7 columns, a count column, at least three
        // percentage columns and the "ضعيف", "مقبول" and "جيد" band columns. Headers are compared
        // after trimming only.
        if (subjects == null) return false;

        // Expected subjects example:
        // [عدد الطلاب, ضعيف, مقبول, جيد, جيد جداً, ممتاز, %ممتاز, %جيد جداً, %جيد, %مقبول, %ضعيف]
        if (subjects.size() < 7) return false;

        // The count column may use either the long or the short label, and the first match ends
        // the scan.
        boolean hasTotal = false;
        for (String s : subjects) {
            String t = safe(s);
            if ("عدد الطلاب".equals(t) || "العدد".equals(t)) {
                hasTotal = true;
                break;
            }
        }
        if (!hasTotal) return false;

        // Percentage columns are counted by isPercentHeader, so any header containing a percent
        // sign counts toward the required three.
        int pctCols = 0;
        boolean hasWeak = false;
        boolean hasMid = false;
        boolean hasGood = false;

        for (String s : subjects) {
            String t = safe(s);
            if (isPercentHeader(t)) pctCols++;
            if ("ضعيف".equals(t)) hasWeak = true;
            if ("مقبول".equals(t)) hasMid = true;
            if ("جيد".equals(t)) hasGood = true;
        }

        // percentage columns + qualitative bands (weak/mid/good) are core subject-analysis profile
        return pctCols >= 3 && hasWeak && hasMid && hasGood;
    }

    // ================================
    // Existing helpers
    // ================================

    private static String safe(String s) { return (s == null) ? "" : s.trim(); }

    /**
     * Returns true for any trimmed header that contains "%" or "٪" anywhere, for example "%ممتاز"
     * or "ممتاز %". Null and blank headers return false.
     */
    private static boolean isPercentHeader(String header) {
        String h = safe(header);
        if (h.isEmpty()) return false;
        return h.equals("%")
                || h.equals("٪")
                || h.endsWith(" %")
                || h.endsWith("%")
                || h.endsWith("٪")
                || h.contains("%")
                || h.contains("٪");
    }

    /**
     * Lines without "آخر فترة" come back trimmed and otherwise unchanged. When a line also names
     * the semester and the period, the "(آخر فترة)" semester phrase, with or without a space
     * before the bracket, is rewritten to "(الكل)".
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
     * Chooses the two printed title lines. For a title of three or more lines whose first line is
     * exactly "تحليل المواد النوعي", with "الفصل الدراسي" in line two and "الصف" in line three, it
     * returns lines two and three. Otherwise it returns lines one and two, and any further lines
     * are dropped.
     */
    private static String[] pickTwoTitleLines(String titleRaw) {
        String raw = (titleRaw == null) ? "" : titleRaw;
        // The pattern splits on both \n and \r\n. The -1 limit keeps empty lines, so line
        // positions do not shift.
        String[] lines = raw.split("\\r?\\n", -1);

        String l0 = lines.length > 0 ? safe(lines[0]) : "";
        String l1 = lines.length > 1 ? normalizeLastPeriodFilterLine(lines[1]) : "";
        String l2 = lines.length > 2 ? normalizeLastPeriodFilterLine(lines[2]) : "";

        if (lines.length >= 3) {
            boolean looksLikeFilters = l1.contains("الفصل الدراسي") && l2.contains("الصف");
            boolean isSubjectAnalysis = "تحليل المواد النوعي".equals(l0);
            if (looksLikeFilters && isSubjectAnalysis) {
                return new String[] { l1, l2 };
            }
        }

        // The first line is also passed through the period rewrite. For a one-line title the
        // second entry is empty.
        String firstLine = lines.length > 0 ? normalizeLastPeriodFilterLine(lines[0]) : "";
        String secondLine = lines.length > 1 ? normalizeLastPeriodFilterLine(lines[1]) : "";
        return new String[] { firstLine, secondLine };
    }

    /**
     * Builds the two chart boxes as an HTML table. It returns "" for null inputs and a single note
     * box when there are no subjects or no rows.
     */
    private static String buildChartsSection(ReportData data) {
        if (data == null || data.subjects == null || data.students == null) return "";
        // This writes into the caller's ReportData, so the default remains after the export.
        if (data.dataKind == null) data.dataKind = DataKind.SCORES;
        if (data.subjects.isEmpty() || data.students.isEmpty()) return "<div class='chartBox'>  <div class='chartNote'>لا توجد بيانات كافية لعرض الشارت !!</div></div>";

        // Both grids are built from the same rows and the same grade list, so their columns match.
        GradeSubjectDist perSub = buildQualitativeSubjectGradeDistribution(data);
        GradeSubjectPercentDist heatPercents = buildQualitativeSubjectPercentageDistribution(data);
        // data is known to be non-null here, because the early return above handles null.
        String byLabel = safe(data == null ? null : data.nameHeader);
        if (byLabel.isEmpty()) byLabel = "المادة";

        // Images are 1100px wide and scaled to the box by CSS. The height grows by 46px per
        // subject row with a 420px minimum, so 10 rows give 110 + 460 = 570px.
        String chart1Img = buildGradeHeatmapPngDataUri(perSub, 1100, Math.max(420, 110 + perSub.subjects.size() * 46));
        String chart2Img = buildGradePercentHeatmapPngDataUri(heatPercents, 1100, Math.max(420, 110 + heatPercents.subjects.size() * 46));

        return ""
                + "<table class='chartsTable'>"
                + "  <tr><td><div class='chartBox'>"
                + "    <div class='chartTitle'>" + esc("عدد الطلاب في كل تقدير حسب " + byLabel) + "</div>"
                + "    <img alt='' src='" + chart1Img + "'/>"
                + "  </div></td></tr>"
                + "  <tr><td><div class='chartBox'>"
                + "    <div class='chartTitle'>" + esc("نسبة التقديرات داخل كل مادة") + "</div>"
                + "    <img alt='' src='" + chart2Img + "'/>"
                + "  </div></td></tr>"
                + "</table>";
    }

    /**
     * An explicit reportMarker of SUBJECT_ANALYSIS_EXPORT, trimmed and compared ignoring case,
     * decides at once. Otherwise either the first title line or the header profile must match, and
     * then a count column, a "ضعيف" column and at least three percentage columns are all still
     * required. Null subjects return false even with the marker set.
     */
    private static boolean isQualitativeSubjectAnalysisReport(ReportData data) {
        if (data == null) return false;
        if (data.subjects == null) return false;

        if ("SUBJECT_ANALYSIS_EXPORT".equalsIgnoreCase(safe(data.reportMarker))) return true;

        boolean titleMatch = false;
        if (data.header != null && data.header.title != null) {
            String[] lines = data.header.title.split("\\r?\\n", -1);
            String l0 = lines.length > 0 ? safe(lines[0]) : "";
            titleMatch = "تحليل المواد النوعي".equals(l0);
        }

        // The title match only replaces the header-profile check. The column checks below still
        // apply.
        if (!titleMatch && !looksLikeSubjectGradesSummary(data.subjects)) return false;

        boolean hasCount = false;
        boolean hasWeak = false;
        int pctCols = 0;

        for (String s : data.subjects) {
            String h = safe(s);
            if ("العدد".equals(h) || "عدد الطلاب".equals(h)) hasCount = true;
            if ("ضعيف".equals(h)) hasWeak = true;
            if (isPercentHeader(h)) pctCols++;
        }

        return hasCount && hasWeak && pctCols >= 3;
    }

    /**
     * Canonical left-to-right column order for the qualitative charts. Labels not in this list are
     * kept and appended after these.
     */
    private static final String[] QUALITATIVE_GRADE_ORDER = {"ممتاز", "جيد جداً", "جيد", "مقبول", "ضعيف", "راسب", "غائب"};

    /**
     * Derives the chart grade columns from the report headers by dropping percentage, count,
     * number and name headers. The rest is sorted into canonical order, and unknown labels follow
     * in first-seen order. For example, [عدد الطلاب, ضعيف, جيد, ممتاز, %جيد, %ضعيف, %ممتاز] yields
     * [ممتاز, جيد, ضعيف].
     */
    private static List<String> extractQualitativeGradesFromReportSubjects(ReportData data) {
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        if (data == null || data.subjects == null) return new ArrayList<>();

        for (String raw : data.subjects) {
            String h = normalizeGradeLabelForCharts(raw);
            // normalizeGradeLabelForCharts returns null for blank, "-" and "null" headers, so
            // those are skipped.
            if (h == null || h.isEmpty()) continue;
            if (isPercentHeader(h)) continue;
            if ("العدد".equals(h) || "عدد الطلاب".equals(h) || "الرقم".equals(h)) continue;
            if ("المادة".equals(h) || "اسم الطالب/ة".equals(h) || "اسم الطالب".equals(h) || "اسم الطالبة".equals(h)) continue;
            seen.add(h);
        }

        List<String> out = new ArrayList<>();
        for (String g : QUALITATIVE_GRADE_ORDER) {
            if (seen.contains(g)) out.add(g);
        }
        // Labels outside the canonical order are appended after it, so no column is lost.
        for (String g : seen) {
            if (!out.contains(g)) out.add(g);
        }
        return out;
    }

    /**
     * Builds the count grid. Each non-total row becomes one chart row, and each grade column is
     * read from the cell whose key equals the label. Values go through tryParseNumber and are
     * rounded, so "12.6" gives 13, and blank or unparsable cells give 0.
     */
    private static GradeSubjectDist buildQualitativeSubjectGradeDistribution(ReportData data) {
        GradeSubjectDist dist = new GradeSubjectDist();
        if (data == null || data.students == null) return dist;

        List<String> grades = extractQualitativeGradesFromReportSubjects(data);
        // With no grade columns found, the full canonical order is used. Lookups then find no
        // cells, so every count is 0.
        if (grades.isEmpty()) grades = Arrays.asList(QUALITATIVE_GRADE_ORDER);
        dist.gradeLabels.addAll(grades);

        for (StudentRow st : data.students) {
            if (st == null) continue;
            String subject = safe(st.studentName);
            // Rows whose label contains "المجموع" are totals and are left out, so they do not
            // dominate the colour scale.
            if (subject.contains("المجموع")) continue;

            int[] arr = new int[grades.size()];
            for (int i = 0; i < grades.size(); i++) {
                String g = grades.get(i);
                String raw = st.scoresBySubject == null ? null : st.scoresBySubject.get(g);
                Double n = tryParseNumber(raw);
                arr[i] = (n == null) ? 0 : (int) Math.round(n);
            }
            // A blank row label is replaced by its 1-based position among the kept rows. For
            // example, the third kept row becomes "3".
            dist.subjects.add(subject.isEmpty() ? String.valueOf(dist.subjects.size() + 1) : subject);
            dist.countsBySubject.put(dist.subjects.get(dist.subjects.size() - 1), arr);
        }

        return dist;
    }

    /**
     * Builds the percentage grid. For each non-total row and grade it reads an explicit percentage
     * cell if one exists, otherwise derives the value from the count and the row total. The absent
     * column keeps its raw count instead of a percentage.
     */
    private static GradeSubjectPercentDist buildQualitativeSubjectPercentageDistribution(ReportData data) {
        GradeSubjectPercentDist dist = new GradeSubjectPercentDist();
        if (data == null || data.students == null) return dist;

        List<String> grades = extractQualitativeGradesFromReportSubjects(data);
        if (grades.isEmpty()) grades = Arrays.asList(QUALITATIVE_GRADE_ORDER);
        dist.gradeLabels.addAll(grades);

        for (StudentRow st : data.students) {
            if (st == null) continue;
            String subject = safe(st.studentName);
            if (subject.contains("المجموع")) continue;

            // The row total comes from the short or the long count label. It stays 0 when missing
            // or not positive, which disables derived percentages.
            double countTotal = 0.0;
            if (st.scoresBySubject != null) {
                Double totalCount = tryParseNumber(st.scoresBySubject.get("العدد"));
                if (totalCount == null) totalCount = tryParseNumber(st.scoresBySubject.get("عدد الطلاب"));
                if (totalCount != null && totalCount > 0) countTotal = totalCount;
            }

            double[] arr = new double[grades.size()];
            for (int i = 0; i < grades.size(); i++) {
                String g = grades.get(i);

                Double pct = null;
                if (st.scoresBySubject != null) {
                    // Four spellings of the percentage key are tried in order, and the first that
                    // parses wins.
                    pct = tryParseNumber(st.scoresBySubject.get(g + " %"));
                    if (pct == null) pct = tryParseNumber(st.scoresBySubject.get(g + "%"));
                    if (pct == null) pct = tryParseNumber(st.scoresBySubject.get(g + " النسبة"));
                    if (pct == null) pct = tryParseNumber(st.scoresBySubject.get("النسبة " + g));

                    Double count = tryParseNumber(st.scoresBySubject.get(g));
                    // For the absent label the raw count replaces any percentage found, and
                    // formatPercentHeatmapCell later prints it without a percent sign.
                    if (isAbsentGradeLabel(g)) {
                        pct = (count == null) ? 0.0 : count;
                    } else if (pct == null && countTotal > 0 && count != null) {
                        // Derived only when no explicit percentage was found. For example, a count
                        // of 6 out of a total of 24 gives 25.0.
                        pct = (count * 100.0) / countTotal;
                    }
                }

                // Missing values become 0. Negative values are clamped to 0 so they cannot produce
                // a negative alpha when shading.
                if (pct == null) pct = 0.0;
                arr[i] = Math.max(0.0, pct);
            }

            String subjectKey = subject.isEmpty() ? String.valueOf(dist.subjects.size() + 1) : subject;
            dist.subjects.add(subjectKey);
            dist.percentagesBySubject.put(subjectKey, arr);
        }

        return dist;
    }

    /**
     * Overall count per grade. Values come from the first row whose label contains "المجموع" if
     * its grade cells sum above zero. Otherwise the grade cells of all other rows are added up.
     * Negative and unparsable cells count as 0.
     */
    private static LinkedHashMap<String, Double> buildQualitativeOverallGradeDistributionFromCounts(ReportData data) {
        LinkedHashMap<String, Double> out = new LinkedHashMap<>();
        List<String> grades = extractQualitativeGradesFromReportSubjects(data);
        if (grades.isEmpty()) grades = Arrays.asList(QUALITATIVE_GRADE_ORDER);

        for (String g : grades) out.put(g, 0.0);

        if (data == null || data.students == null) return out;

        StudentRow total = null;
        for (StudentRow st : data.students) {
            if (st == null) continue;
            String n = safe(st.studentName);
            if (n.contains("المجموع")) {
                total = st;
                break;
            }
        }

        if (total != null && total.scoresBySubject != null) {
            double sum = 0.0;
            for (String g : grades) {
                Double v = tryParseNumber(total.scoresBySubject.get(g));
                if (v == null || v < 0.0) v = 0.0;
                out.put(g, v);
                sum += v;
            }
            // An all-zero total row falls through to summing the individual rows.
            if (sum > 0.0) return out;
        }

        for (StudentRow st : data.students) {
            if (st == null || st.scoresBySubject == null) continue;
            String subject = safe(st.studentName);
            if (subject.contains("المجموع")) continue;

            for (String g : grades) {
                Double v = tryParseNumber(st.scoresBySubject.get(g));
                if (v == null || v < 0.0) continue;
                out.put(g, out.get(g) + v);
            }
        }

        return out;
    }

    /**
     * PNG-encodes the image into memory and returns a data URI for an img tag. Encoding failures
     * are rethrown unchecked, which stops the export.
     */
    private static String bufferedImageToDataUri(BufferedImage img) {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            ImageIO.write(img, "png", baos);
            String b64 = Base64.getEncoder().encodeToString(baos.toByteArray());
            return "data:image/png;base64," + b64;
        } catch (Exception e) {
            throw new RuntimeException("Failed to encode PNG", e);
        }
    }

    private static final String[] GENERAL_ACADEMIC_GRADE_ORDER = {"ممتاز", "جيد جداً", "جيد", "مقبول", "ضعيف", "راسب", "غير مكتمل"};

    /**
     * Trims the label and maps spelling variants of the very-good and incomplete grades to one
     * form each, so lookups and colours match. It returns null for blank, "-" and "null",
     * case-insensitive.
     */
    private static String normalizeGradeLabelForCharts(String raw) {
        String g = safe(raw).trim();
        if (g.isEmpty() || "-".equals(g) || "null".equalsIgnoreCase(g)) return null;
        if ("جيد جدا".equals(g) || "جيد جدًا".equals(g) || "جيد جدآ".equals(g) || "جيد جداً".equals(g)) return "جيد جداً";
        if ("غيرمكتمل".equals(g) || "غير-مكتمل".equals(g) || "غير مكتمل".equals(g)) return "غير مكتمل";
        return g;
    }

    /**
     * Both weak and fail share the red shade, and absent and incomplete share slate. Any
     * unrecognized label gets a light neutral gray.
     */
    private static Color colorForGradeLabel(String grade) {
        String g = normalizeGradeLabelForCharts(grade);
        if ("ضعيف".equals(g) || "راسب".equals(g)) return new Color(213, 95, 95);
        if ("مقبول".equals(g)) return new Color(235, 170, 95);
        if ("جيد".equals(g)) return new Color(158, 132, 201);
        if ("جيد جداً".equals(g)) return new Color(120, 168, 232);
        if ("ممتاز".equals(g)) return new Color(134, 196, 143);
        if ("غائب".equals(g) || "غير مكتمل".equals(g)) return new Color(148, 163, 184);
        return new Color(203, 213, 225);
    }

    /**
     * Collects the normalized grades found in each row's rawGradesBySubject, looked up by subject.
     * Known grades are ordered by GENERAL_ACADEMIC_GRADE_ORDER, followed by the rest in first-seen
     * order.
     */
    private static List<String> extractPresentGeneralAcademicGrades(ReportData data) {
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        if (data != null && data.students != null) {
            for (StudentRow st : data.students) {
                if (st == null || st.rawGradesBySubject == null) continue;
                for (String sub : data.subjects) {
                    String g = normalizeGradeLabelForCharts(st.rawGradesBySubject.get(sub));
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
     * Draws the count heatmap and returns it as a PNG data URI.
     */
    private static String buildGradeHeatmapPngDataUri(GradeSubjectDist dist, int w, int h) {
        BufferedImage img = drawGradeHeatmap(dist, w, h);
        return bufferedImageToDataUri(img);
    }

    /**
     * Draws the percentage heatmap and returns it as a PNG data URI.
     */
    private static String buildGradePercentHeatmapPngDataUri(GradeSubjectPercentDist dist, int w, int h) {
        BufferedImage img = drawGradePercentHeatmap(dist, w, h);
        return bufferedImageToDataUri(img);
    }

    /**
     * Clamps to 0..100 and drops the decimal when the value is within 0.05 of a whole number. For
     * example, 49.97 prints "50%", 33.333 prints "33.3%" and 120 prints "100%". Locale.US keeps
     * the dot as decimal separator.
     */
    private static String formatPercentCell(double value) {
        double v = clamp(value, 0.0, 100.0);
        if (Math.abs(v - Math.rint(v)) < 0.05) return String.format(Locale.US, "%.0f%%", v);
        return String.format(Locale.US, "%.1f%%", v);
    }

    private static boolean isAbsentGradeLabel(String label) {
        String s = safe(label).trim();
        return "غائب".equals(s);
    }

    /**
     * The absent column holds a count, not a percentage, so it prints a rounded whole number
     * without a percent sign.
     */
    private static String formatPercentHeatmapCell(String gradeLabel, double value) {
        if (isAbsentGradeLabel(gradeLabel)) {
            return String.format(Locale.US, "%.0f", Math.rint(Math.max(0.0, value)));
        }
        return formatPercentCell(value);
    }

    /**
     * Paints the percentage grid with the grade labels across the top and the subject labels down
     * the left side. Each cell is shaded in its grade colour, with opacity relative to the largest
     * value. For width 1100, height 570, 10 rows and 7 grades, rowH is 38, labelW 275, colW 112
     * and tableW 1059, which puts tableX at 20.
     */
    private static BufferedImage drawGradePercentHeatmap(GradeSubjectPercentDist dist, int width, int height) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        try {
            enableQuality(g);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);

            // Falls back to the canonical grade order when the distribution carries no labels.
            List<String> grades = (dist.gradeLabels.isEmpty()) ? Arrays.asList(QUALITATIVE_GRADE_ORDER) : dist.gradeLabels;
            // A minimum of one row and one column keeps the size arithmetic below from dividing by
            // zero.
            int rows = Math.max(1, dist.subjects.size());
            int cols = Math.max(1, grades.size());

            int outer = 20;
            int top = 28;
            int bottom = 22;
            int headerH = 44;
            // Row height is the free height divided evenly among the rows, clamped to 28..38px, so
            // a tall image does not stretch the rows.
            int rowH = Math.max(28, Math.min(38, (height - top - bottom - headerH) / rows));
            int labelW = Math.max(160, Math.min(280, width / 4));
            // Columns are at least 92px wide, and the table is then centred, with a minimum x of
            // 20.
            int colW = Math.max(92, (width - outer * 2 - labelW) / cols);
            int tableW = labelW + colW * cols;
            int tableX = Math.max(20, (width - tableW) / 2);
            int tableY = top;

            Font headerFont = getArabicFont(20f);
            Font labelFont = getArabicFont(20f);
            Font valueFont = getArabicFont(20f);

            // Starting at 1 keeps v / maxV finite, and it keeps grids whose values are all below 1
            // from reaching full opacity.
            double maxV = 1.0;
            for (String sub : dist.subjects) {
                double[] arr = dist.percentagesBySubject.get(sub);
                if (arr == null) continue;
                for (double v : arr) {
                    maxV = Math.max(maxV, v);
                }
            }

            // The rounded gray panel is drawn first. The header strip, labels and cells are
            // painted over it.
            g.setColor(new Color(229, 231, 235));
            g.fillRoundRect(tableX, tableY, tableW, headerH + rowH * rows, 16, 16);
            g.setColor(new Color(203, 213, 225));
            g.setStroke(new BasicStroke(1.2f));
            g.drawRoundRect(tableX, tableY, tableW, headerH + rowH * rows, 16, 16);

            g.setColor(new Color(243, 244, 246));
            g.fillRoundRect(tableX, tableY, tableW, headerH, 16, 16);
            g.setColor(new Color(203, 213, 225));
            g.drawLine(tableX, tableY + headerH, tableX + tableW, tableY + headerH);

            g.setFont(headerFont);
            for (int c = 0; c < cols; c++) {
                int x = tableX + labelW + c * colW;
                g.setColor(new Color(243, 244, 246));
                g.fillRect(x, tableY, colW, headerH);
                g.setColor(new Color(203, 213, 225));
                g.drawRect(x, tableY, colW, headerH);
                g.setColor(new Color(55, 65, 81));
                // A fixed offset of 28px places the header text baseline inside the 44px header
                // band.
                drawCentered(g, grades.get(c), x + colW / 2, tableY + 28);
            }

            g.setFont(labelFont);
            for (int r = 0; r < rows; r++) {
                String sub = safe(dist.subjects.get(r));

                int y = tableY + headerH + r * rowH;
                g.setColor(new Color(243, 244, 246));
                g.fillRect(tableX, y, labelW, rowH);
                g.setColor(new Color(203, 213, 225));
                g.drawRect(tableX, y, labelW, rowH);
                g.setColor(new Color(55, 65, 81));
                // The +6 shifts the baseline so the 20pt text looks vertically centred in the row.
                drawCentered(g, sub, tableX + labelW / 2, y + rowH / 2 + 6);

                double[] arr = dist.percentagesBySubject.get(dist.subjects.get(r));
                if (arr == null) arr = new double[cols];

                for (int c = 0; c < cols; c++) {
                    int x = tableX + labelW + c * colW;
                    double v = (c < arr.length) ? arr[c] : 0.0;

                    Color base = colorForGradeLabel(grades.get(c));
                    // Opacity grows linearly from 0.16 to 0.85. For example, v = 50 with maxV =
                    // 100 gives 0.505. Zero cells use a fixed faint 0.10.
                    float alpha = 0.16f + 0.69f * (float) (v / maxV);
                    if (v <= 0.0001) alpha = 0.10f;

                    // The cell is filled white before the translucent colour is applied, so the
                    // shade blends over white rather than the gray panel. Restoring the composite
                    // keeps borders and text opaque.
                    Composite old = g.getComposite();
                    g.setColor(Color.WHITE);
                    g.fillRect(x, y, colW, rowH);
                    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.min(1f, alpha)));
                    g.setColor(base);
                    g.fillRect(x, y, colW, rowH);
                    g.setComposite(old);

                    g.setColor(new Color(203, 213, 225));
                    g.drawRect(x, y, colW, rowH);

                    g.setFont(valueFont);
                    g.setColor(new Color(31, 41, 55));
                    // Each value is formatted for its column, so the absent column shows a plain
                    // count.
                    drawCentered(g, formatPercentHeatmapCell(grades.get(c), v), x + colW / 2, y + rowH / 2 + 6);
                }
            }

            return img;
        } finally {
            g.dispose();
        }
    }

    /**
     * Same layout as the percentage heatmap, but for integer counts, with slightly smaller minimum
     * widths and an opacity range of 0.20 to 0.85. It falls back to five core grade labels when
     * the distribution has none.
     */
    private static BufferedImage drawGradeHeatmap(GradeSubjectDist dist, int width, int height) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        try {
            enableQuality(g);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);

            List<String> grades = (dist.gradeLabels.isEmpty()) ? Arrays.asList("ضعيف","مقبول","جيد","جيد جداً","ممتاز") : dist.gradeLabels;
            int rows = Math.max(1, dist.subjects.size());
            int cols = Math.max(1, grades.size());

            int outer = 20;
            int top = 28;
            int bottom = 22;
            int headerH = 44;
            int rowH = Math.max(28, Math.min(38, (height - top - bottom - headerH) / rows));
            int labelW = Math.max(140, Math.min(260, width / 4));
            int colW = Math.max(90, (width - outer * 2 - labelW) / cols);

            int tableW = labelW + colW * cols;
            int tableX = Math.max(20, (width - tableW) / 2);
            int tableY = top;

            Font headerFont = getArabicFont(20f);
            Font labelFont = getArabicFont(20f);
            Font valueFont = getArabicFont(20f);

            // An integer maximum starting at 1 keeps the float division below from dividing by
            // zero.
            int maxV = 1;
            for (String sub : dist.subjects) {
                int[] arr = dist.countsBySubject.get(sub);
                if (arr == null) continue;
                for (int v : arr) maxV = Math.max(maxV, v);
            }

            g.setColor(new Color(229, 231, 235));
            g.fillRoundRect(tableX, tableY, tableW, headerH + rowH * rows, 16, 16);
            g.setColor(new Color(203, 213, 225));
            g.setStroke(new BasicStroke(1.2f));
            g.drawRoundRect(tableX, tableY, tableW, headerH + rowH * rows, 16, 16);

            g.setColor(new Color(243, 244, 246));
            g.fillRoundRect(tableX, tableY, tableW, headerH, 16, 16);
            g.setColor(new Color(203, 213, 225));
            g.drawLine(tableX, tableY + headerH, tableX + tableW, tableY + headerH);

            g.setFont(headerFont);
            for (int c = 0; c < cols; c++) {
                int x = tableX + labelW + c * colW;
                g.setColor(new Color(243, 244, 246));
                g.fillRect(x, tableY, colW, headerH);
                g.setColor(new Color(203, 213, 225));
                g.drawRect(x, tableY, colW, headerH);
                g.setColor(new Color(55, 65, 81));
                drawCentered(g, grades.get(c), x + colW / 2, tableY + 28);
            }

            g.setFont(labelFont);
            for (int r = 0; r < rows; r++) {
                String sub = safe(dist.subjects.get(r));

                int y = tableY + headerH + r * rowH;
                g.setColor(new Color(243, 244, 246));
                g.fillRect(tableX, y, labelW, rowH);
                g.setColor(new Color(203, 213, 225));
                g.drawRect(tableX, y, labelW, rowH);
                g.setColor(new Color(55, 65, 81));
                drawCentered(g, sub, tableX + labelW / 2, y + rowH / 2 + 6);

                int[] arr = dist.countsBySubject.get(dist.subjects.get(r));
                if (arr == null) arr = new int[cols];

                for (int c = 0; c < cols; c++) {
                    int x = tableX + labelW + c * colW;
                    int v = (c < arr.length) ? arr[c] : 0;
                    Color base = colorForGradeLabel(grades.get(c));
                    // Float division keeps fractions. For example, v = 3 with maxV = 12 gives 0.20
                    // + 0.1625 = 0.3625. Zero counts use a fixed 0.12.
                    float alpha = 0.20f + 0.65f * ((float) v / (float) maxV);
                    if (v <= 0) alpha = 0.12f;

                    Composite old = g.getComposite();
                    g.setColor(Color.WHITE);
                    g.fillRect(x, y, colW, rowH);
                    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.min(1f, alpha)));
                    g.setColor(base);
                    g.fillRect(x, y, colW, rowH);
                    g.setComposite(old);

                    g.setColor(new Color(203, 213, 225));
                    g.drawRect(x, y, colW, rowH);

                    g.setFont(valueFont);
                    g.setColor(new Color(31, 41, 55));
                    // Counts are drawn as plain integers.
                    drawCentered(g, String.valueOf(v), x + colW / 2, y + rowH / 2 + 6);
                }
            }

            return img;
        } finally {
            g.dispose();
        }
    }

    /* ================= Data classes ================= */

    private static class GradeSubjectDist {
        // subject-level distribution of grades
        final List<String> subjects = new ArrayList<>();
        /**
         * Keys are the strings in subjects. Index i of each array belongs to gradeLabels.get(i).
         */
        final Map<String, int[]> countsBySubject = new LinkedHashMap<>(); // subject -> counts per grade
        final List<String> gradeLabels = new ArrayList<>();
    }

    private static class GradeSubjectPercentDist {
        // subject-level distribution of grades in percentages
        final List<String> subjects = new ArrayList<>();
        /**
         * Keys are the strings in subjects. Index i of each array is the value for
         * gradeLabels.get(i), a percentage except in the absent column.
         */
        final Map<String, double[]> percentagesBySubject = new LinkedHashMap<>();
        final List<String> gradeLabels = new ArrayList<>();
    }

    /* ================= Helpers ================= */

    private static final String[] CORE_GRADE_LABELS = {"ضعيف", "مقبول", "جيد", "جيد جداً", "ممتاز"};
    /**
     * Base font for chart text, loaded once and shared by all calls and threads. volatile is
     * needed for the double-checked locking in getArabicFont.
     */
    private static volatile Font AR_BASE_FONT;

    /**
     * Lenient parse. "٪" counts as "%", a trailing percent sign is dropped, then every character
     * other than digits and dots is removed. For example, "12.5 ٪" gives 12.5 and "1,200" gives
     * 1200. Null, blank or digit-free input gives null.
     */
    private static Double tryParseNumber(String s) {
        if (s == null) return null;
        String x = s.trim();
        if (x.isEmpty()) return null;

        x = x.replace("٪", "%");
        if (x.endsWith("%")) x = x.substring(0, x.length() - 1).trim();
        String cleaned = x.replaceAll("[^0-9\\.]", "");
        if (cleaned.isEmpty()) return null;

        try {
            // Leftovers such as "1.2.3" fail to parse and give null instead of an exception.
            return Double.parseDouble(cleaned);
        } catch (Exception e) {
            return null;
        }
    }

    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /**
     * Turns on antialiasing and quality hints, so text and rounded borders stay smooth when the
     * PNG is scaled into the PDF.
     */
    private static void enableQuality(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    }

    /**
     * Centres the text horizontally on centerX, with y as the baseline. Multi-line text is centred
     * as a block around y. For example, 3 lines with a line height of 30 start at y - 30.
     */
    private static void drawCentered(Graphics2D g, String text, int centerX, int y) {
        if (text == null) text = "";
        if (text.indexOf('\n') >= 0) {
            String[] ls = text.split("\n", -1);
            FontMetrics fm = g.getFontMetrics();
            int lh = fm.getHeight();
            int startY = y - (int) Math.round(((ls.length - 1) * lh) / 2.0);
            for (int i = 0; i < ls.length; i++) {
                String ln = ls[i] == null ? "" : ls[i].trim();
                int w = fm.stringWidth(ln);
                g.drawString(ln, centerX - w / 2, startY + i * lh);
            }
            return;
        }
        FontMetrics fm = g.getFontMetrics();
        int w = fm.stringWidth(text);
        g.drawString(text, centerX - w / 2, y);
    }

    /**
     * Fallback order: the bundled Cairo resource, then the first system family that can show the
     * Arabic probe text, then plain SansSerif if anything throws. The cached base font is resized
     * with deriveFont for each call.
     */
    private static Font getArabicFont(float size) {
        try {
            if (AR_BASE_FONT == null) {
                synchronized (SubjectAnalysisPdf.class) {
                    if (AR_BASE_FONT == null) {
                        try (InputStream in = SubjectAnalysisPdf.class.getResourceAsStream("/fonts/Cairo-Regular.ttf")) {
                            if (in != null) {
                                Font f = Font.createFont(Font.TRUETYPE_FONT, in);
                                AR_BASE_FONT = f;
                            }
                        } catch (Exception ignored) {}

                        if (AR_BASE_FONT == null) {
                            // Only reached when the bundled resource is missing or fails to load.
                            // The chosen font is cached the same way as the bundled one.
                            AR_BASE_FONT = pickFirstWorkingFont(new String[] {"Cairo", "Segoe UI", "Arial", "Tahoma", "Traditional Arabic", "Times New Roman", "SansSerif"});
                        }
                    }
                }
            }
            return AR_BASE_FONT.deriveFont(Font.PLAIN, size);
        } catch (Exception e) {
            return new Font("SansSerif", Font.PLAIN, (int) size);
        }
    }

    /**
     * canDisplayUpTo returns -1 only when every character of the probe, including Arabic-Indic
     * digits and the Arabic percent sign, can be drawn.
     */
    private static Font pickFirstWorkingFont(String[] families) {
        String probe = "اللغة العربية ١٢٣٤٥٪ ممتاز جيد جداً";
        for (String fam : families) {
            try {
                Font f = new Font(fam, Font.PLAIN, 12);
                if (f.canDisplayUpTo(probe) == -1) return f;
            } catch (Exception ignored) {}
        }
        return new Font("SansSerif", Font.PLAIN, 12);
    }

   // ============================
    // Formatting + escaping helpers
    // ============================

    /**
     * Converts raw cell content into PDF-safe HTML.
     * - Digits are normalized to English/Latin.
     * - Percent values are emitted as LTR tokens so shaping stays stable in RTL rows.
     */
    static String fmtCell(String raw) {
        // For example, "٤٥٫٥ ٪" becomes the token "45.5%" inside an LTR span. A lone "%" has no
        // number, so it is returned escaped as plain text.
        if (raw == null) raw = "";
        String trimmed = toEnglishDigits(raw).trim();

        // Consider both % and Arabic ٪ as percent marker.
        boolean hasPct = (trimmed.indexOf('%') >= 0) || (trimmed.indexOf('٪') >= 0);
        if (hasPct) {
            String num = trimmed.replace("%", "").replace("٪", "").trim();
            if (num.isEmpty()) {
                // Let normal escaping handle weird values.
                return esc(trimmed);
            }

            // Normalize percent token so XHTML renderer shapes Latin glyphs correctly.
            String token = num + "%";
            return "<span dir='ltr' style='direction:ltr; display:inline-block;'>" + esc(token) + "</span>";
        }

        // Non-percent values: just escape as-is.
        return esc(trimmed);
    }

    /**
     * Converts Arabic-Indic / Persian digits into Latin digits.
     * Keeps all other chars unchanged.
     */
    private static String toEnglishDigits(String s) {
        // Maps each listed digit and the Arabic decimal separator to one ASCII character, so the
        // output has the same length as the input.
        if (s == null) return "";
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                // Arabic-Indic digits
                case '٠' -> { out.append('0'); }
                case '١' -> { out.append('1'); }
                case '٢' -> { out.append('2'); }
                case '٣' -> { out.append('3'); }
                case '٤' -> { out.append('4'); }
                case '٥' -> { out.append('5'); }
                case '٦' -> { out.append('6'); }
                case '٧' -> { out.append('7'); }
                case '٨' -> { out.append('8'); }
                case '٩' -> { out.append('9'); }
                // Persian digits
                case '۰' -> { out.append('0'); }
                case '۱' -> { out.append('1'); }
                case '۲' -> { out.append('2'); }
                case '۳' -> { out.append('3'); }
                case '۴' -> { out.append('4'); }
                case '۵' -> { out.append('5'); }
                case '۶' -> { out.append('6'); }
                case '۷' -> { out.append('7'); }
                case '۸' -> { out.append('8'); }
                case '۹' -> { out.append('9'); }
                // Arabic decimal separator -> ASCII dot
                case '٫' -> { out.append('.'); }
                default -> out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * The ampersand is replaced first so the entities produced next are not escaped twice.
     */
    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }


    /**
     * Converts an HTML-ish header string into an XHTML-safe fragment.
     * We only preserve explicit <br/>, <br />, <br>, <b> and </b> markers from UI text.
     */
    private static String headerToSafeXhtml(String htmlLike) {
        // Allowed tags are swapped for placeholders before escaping, then restored as well-formed
        // XHTML. For example, "a<br>b<i>" becomes "a<br />b&lt;i&gt;".
        if (htmlLike == null) return "";
        String s = htmlLike;
        s = s.replace("<br/>", "__BR__").replace("<br />", "__BR__").replace("<br>", "__BR__");
        s = s.replace("<b>", "__B0__").replace("</b>", "__B1__");
        s = esc(s);
        s = s.replace("__BR__", "<br />").replace("__B0__", "<b>").replace("__B1__", "</b>");
        return s;
    }
    /**
     * Returns "" instead of throwing when the resource is missing, and buildXhtml then leaves the
     * logo img out.
     */
    private static String resourceToDataUri(String resourcePath, String mime) throws IOException {
        try (InputStream is = SubjectAnalysisPdf.class.getResourceAsStream(resourcePath)) {
            if (is == null) return "";
            byte[] bytes = readAllBytesCompat(is);
            String b64 = Base64.getEncoder().encodeToString(bytes);
            return "data:" + mime + ";base64," + b64;
        }
    }

    /**
     * Each call writes a new temporary copy of the resource. It is only deleted when the JVM
     * exits.
     */
    private static File extractResourceToTempFile(String resourcePath, String prefix, String suffix) throws IOException {
        try (InputStream is = SubjectAnalysisPdf.class.getResourceAsStream(resourcePath)) {
            if (is == null) {
                throw new FileNotFoundException("Resource not found: " + resourcePath);
            }
            File temp = File.createTempFile(prefix, suffix);
            temp.deleteOnExit();

            try (OutputStream os = new FileOutputStream(temp)) {
                byte[] buf = new byte[8192];
                int r;
                while ((r = is.read(buf)) != -1) os.write(buf, 0, r);
            }
            return temp;
        }
    }

    /**
     * Reads to end of stream without closing it, because the caller's try-with-resources owns the
     * stream.
     */
    private static byte[] readAllBytesCompat(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int r;
        while ((r = is.read(buf)) != -1) bos.write(buf, 0, r);
        return bos.toByteArray();
    }

    /**
     * Replaces path and reserved filename characters with "_". For example, "a/b:c" becomes
     * "a_b_c", and null or blank input becomes "report".
     */
    private static String safeFileName(String s) {
        if (s == null || s.trim().isEmpty()) return "report";
        return s.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
    }
}
