/*
 * Renders a right-to-left Arabic PDF report: a header band with an optional logo, a one- or
 * two-line title, and a student table, optionally followed by a page of charts. The export entry
 * points check their arguments and open the output file. renderToStream extracts the Cairo font,
 * inlines the logo as a data URI and hands the XHTML from buildXhtml to openhtmltopdf with ICU
 * bidi support. Charts are built only when the subject headers look like a period comparison;
 * per-period averages and grade counts are then drawn with Java2D and embedded as base64 PNGs. The
 * only shared mutable state is the lazily loaded chart font, plus a null dataKind being set to
 * SCORES on the caller's ReportData during chart building.
 */
package helpers.PdfExportUtil;

import com.openhtmltopdf.bidi.support.ICUBidiReorderer;
import com.openhtmltopdf.bidi.support.ICUBidiSplitter;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import helpers.UnifiedExportData;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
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
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Static-only helper; every entry point takes a ReportData and writes one complete PDF per call.
 */
public final class ComparePeriodsPdf {

    private ComparePeriodsPdf() {}

    /**
     * Header texts for the three-cell band at the top of each page section. Both side fields go
     * through headerToSafeXhtml, which keeps only line breaks and bold tags. The title may hold
     * two newline-separated lines, rendered as title and subtitle.
     */
    public static class ReportHeader {
        /**
         * Placed in the h-right cell. The header table is laid out left-to-right, so this is the
         * physical right side of the page.
         */
        public String rightHeaderHtml;
        /**
         * Placed in the h-left cell, the physical left side, opposite rightHeaderHtml.
         */
        public String leftHeaderHtml;
        /**
         * The default title; buildXhtml falls back to the same literal when header or title is
         * null.
         */
        public String title = "تقرير نتائج الطلاب";
    }

    /**
     * One table row. Its cells are looked up by subject header, so the values must be keyed
     * exactly as the strings in ReportData.subjects.
     */
    public static class StudentRow {
        /**
         * Printed in the rightmost column; a null StudentRow in the list prints 0 here.
         */
        public int no;
        public String studentName;

        /**
         * Raw cell text per subject header; a missing key prints an empty cell. The table shows
         * the text through fmtCell, while charts parse it according to ReportData.dataKind.
         */
        public final Map<String, String> scoresBySubject = new LinkedHashMap<>();

        public Double overallPct = null;

        public final Map<String, String> rawGradesBySubject = new LinkedHashMap<>();
        public String overallGrade = null;

        public StudentRow(int no, String studentName) {
            this.no = no;
            this.studentName = studentName;
        }
    }

    /**
     * Controls only how chart values are read: GRADES by grade words or percent bands, PERCENT as
     * a number clamped to 0..100, SCORES as a number divided by the subject's maximum. The table
     * prints raw text for every kind.
     */
    public enum DataKind { SCORES, PERCENT, GRADES }

    /**
     * Complete input for one export; the lists may be null and are then treated as empty.
     */
    public static class ReportData {
        public ReportHeader header = new ReportHeader();

        /**
         * Column order and lookup keys for scoresBySubject. Headers that match a period pattern
         * also become the periods of the comparison charts.
         */
        public List<String> subjects = new ArrayList<>();

        /**
         * Rows in print order. Rows whose name contains the word المجموع (total) are still printed
         * but are skipped by all chart aggregation.
         */
        public List<StudentRow> students = new ArrayList<>();

        /**
         * Used only for SCORES; a missing, zero or negative maximum makes toPercentByKind fall
         * back to reading the value as a percentage.
         */
        public final Map<String, Double> maxScoreBySubject = new LinkedHashMap<>();

        public DataKind dataKind = DataKind.SCORES;

        /**
         * Relative widths ordered as number, name, then each subject in subjects order, on any
         * scale. They are ignored unless the count is exactly subjects.size() + 2 and the sum is
         * positive.
         */
        public List<Double> columnWidths = null;

        /**
         * A null or blank value falls back to the default name column header.
         */
        public String nameHeader = null;

        public boolean gradeCountsByRow = false;

        public boolean compactCategoryLabels = false;

        public String reportMarker = null;
    }


    /**
     * includeCharts comes from the unified data; a null argument yields false here, and the
     * three-argument overload then throws with a message.
     */
    public static void exportPdfFromUnifiedData(File outFile, UnifiedExportData unifiedData) throws Exception {
        exportPdfFromUnifiedData(outFile, unifiedData, unifiedData != null && unifiedData.includeCharts);
    }

    public static void exportPdfFromUnifiedData(File outFile, UnifiedExportData unifiedData, boolean includeCharts) throws Exception {
        Objects.requireNonNull(unifiedData, "unifiedData is required");
        // reportData must actually be a ReportData, or the cast throws ClassCastException; a null
        // reportData fails the null check in exportPdf.
        ComparePeriodsPdf.exportPdf(outFile, (ReportData) unifiedData.reportData, includeCharts);
    }

    public static void exportPdf(File outFile, ReportData data) throws Exception {
        // Charts are requested by default; they still appear only when the data qualifies in
        // buildChartsSection.
        exportPdf(outFile, data, true);
    }

    public static void exportPdf(File outFile, ReportData data, boolean includeCharts) throws Exception {
        Objects.requireNonNull(outFile, "outFile is required");
        Objects.requireNonNull(data, "data is required");

        // The file is created or truncated before rendering starts, so a rendering failure leaves
        // a partial file behind. try-with-resources still closes the stream.
        try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(outFile))) {
            renderToStream(os, data, includeCharts);
            os.flush();
        }
    }

    private static void renderToStream(OutputStream os, ReportData data, boolean includeCharts) throws Exception {
        // useFont is given a File, so the bundled TTF is copied to a new temp file on every call,
        // removed only at JVM exit. A missing font resource throws and aborts the export.
        File fontFile = extractResourceToTempFile("/fonts/Cairo-Regular.ttf", "arabic-font", ".ttf");

        // A missing logo resource yields an empty string, and buildXhtml then leaves out the img
        // tag.
        String logoDataUri = resourceToDataUri("/images/moe.png", "image/png");

        String xhtml = buildXhtml(logoDataUri, data, includeCharts);

        PdfRendererBuilder builder = new PdfRendererBuilder();
        // The family name registered here must match the font-family 'Cairo' in the CSS, or the
        // Arabic text falls back to fonts that may lack its glyphs.
        builder.useFont(fontFile, "Cairo");

        // The ICU splitter and reorderer give correct visual order to Arabic text mixed with
        // digits and Latin runs.
        builder.useUnicodeBidiSplitter(new ICUBidiSplitter.ICUBidiSplitterFactory());
        builder.useUnicodeBidiReorderer(new ICUBidiReorderer());

        // The base URI is null because the logo and every chart are inlined as data URIs, so no
        // relative resources need resolving.
        builder.withHtmlContent(xhtml, null);
        builder.toStream(os);

        // run() lays out the document and writes the PDF to os; it leaves closing to exportPdf.
        builder.run();
    }


    /**
     * Assembles the whole document as one XHTML string: CSS, the header band, title, the paginated
     * table, then the optional charts page. Cell text is escaped by the cell helpers; only the
     * header fragments and the logo URI are inserted as markup.
     */
    private static String buildXhtml(String logoDataUri, ReportData data, boolean includeCharts) {
        // Null lists become empty; with no subjects the table has only the name and number
        // columns.
        List<String> subjects = data.subjects == null ? Collections.emptyList() : data.subjects;
        List<StudentRow> students = data.students == null ? Collections.emptyList() : data.students;

        int subjCount = subjects.size();


        // All three sizes are 12px; headerFont and tableFont are spliced into the table CSS below.
        int unifiedFont = 12;
        int headerFont = unifiedFont;
        int tableFont = unifiedFont;

        ColumnWidthPlan widthPlan = buildWidthPlan(data, subjects);
        double wNo = widthPlan.wNo;
        double wName = widthPlan.wName;
        List<Double> wSubs = widthPlan.wSubjects;

        // A null header gives empty side cells rather than failing.
        String rightHeader = headerToSafeXhtml(data.header != null ? data.header.rightHeaderHtml : "");
        String leftHeader  = headerToSafeXhtml(data.header != null ? data.header.leftHeaderHtml  : "");
        String titleRaw    = (data.header != null && data.header.title != null) ? data.header.title : "تقرير نتائج الطلاب";

        // Only the first two lines of the title are used, each passed through the last-period
        // normalization; any further lines are dropped.
        String[] picked = pickTwoTitleLines(titleRaw);
        String titleLine1 = picked[0];
        String titleLine2 = picked[1];

        // The subtitle div is emitted only when the second line has visible text, so a one-line
        // title adds no extra spacing.
        String titleBlock = "<div class='title'>" + esc(titleLine1) + "</div>"
                + ((titleLine2 != null && !titleLine2.trim().isEmpty())
                ? ("<div class='subtitle'>" + esc(titleLine2) + "</div>")
                : "");

        StringBuilder thead = new StringBuilder();
        thead.append("<tr>");

        // The table runs left-to-right, so subjects are emitted last to first. For subjects [A, B,
        // C] the header reads C, B, A, name, number, which puts A next to the name column at the
        // right edge.
        for (int i = subjCount - 1; i >= 0; i--) {
            // The width list is indexed by the original subject index, not the display position,
            // so each column keeps its own width after the reversal.
            double w = (i >= 0 && i < wSubs.size()) ? wSubs.get(i) : 0.0;
            String h = subjects.get(i);
            String show = h;
            thead.append(thX(esc(show), w));
        }

        String nameHdr = safe(data != null ? data.nameHeader : null);
        // Default name column header when nameHeader is null or blank.
        if (nameHdr.isEmpty()) nameHdr = "اسم الطالب/ة";
        thead.append(thX(esc(nameHdr), wName));
        // The number header is a fixed literal and contains no markup characters, so it is not
        // escaped.
        thead.append(thX("الرقم", wNo));
        thead.append("</tr>");

        StringBuilder tbody = new StringBuilder();
        // Each row repeats the reversed header order so cells line up with their columns.
        for (StudentRow st : students) {
            tbody.append("<tr>");

            for (int i = subjCount - 1; i >= 0; i--) {
                String sub = subjects.get(i);
                // A null row or a missing subject key prints an empty cell.
                String val = st == null ? null : st.scoresBySubject.get(sub);
                if (val == null) val = "";
                double w = (i >= 0 && i < wSubs.size()) ? wSubs.get(i) : 0.0;

                // fmtCell escapes the text and wraps percentages in a left-to-right span.
                tbody.append(tdCenterX(fmtCell(val), w));
            }

            // tdNameX escapes the name itself, so the raw string is passed here.
            tbody.append(tdNameX((st == null ? "" : st.studentName), wName));
            tbody.append(tdCenterX(fmtCell(String.valueOf(st == null ? 0 : st.no)), wNo));

            tbody.append("</tr>");
        }

        // Built once and reused on the charts page, so that page repeats the same header band.
        String headerBlock =
                "  <table class='headerTable'>" +
                "    <tr>" +
                "      <td class='h-left'>" + leftHeader + "</td>" +
                "      <td class='h-center'>" +
                ((logoDataUri != null && !logoDataUri.isEmpty())
                        ? ("        <img class='logo' src='" + logoDataUri + "' alt='' />")
                        : "") +
                "      </td>" +
                "      <td class='h-right'>" + rightHeader + "</td>" +
                "    </tr>" +
                "  </table>" +
                "  <div class='sep'></div>";

        // buildChartsPageSection may still return an empty string, and then no page break or
        // second page is emitted.
        String chartsPage = includeCharts ? buildChartsPageSection(headerBlock, titleRaw, data) : "";

        // In the CSS, -fs-table-paginate with thead displayed as table-header-group repeats the
        // column header on every PDF page, and page-break-inside: avoid on rows keeps a student
        // row from splitting across pages. The header and report tables are direction:ltr while
        // the body is rtl, which is why columns are emitted in reverse order.
        return
                "<html xmlns='http://www.w3.org/1999/xhtml' lang='ar' dir='rtl'>" +
                "<head>" +
                "  <meta charset='UTF-8' />" +
                "  <style>" +
                "    @page { size: A4 portrait; margin: 10mm 16mm 16mm 16mm; }" +
                "    body { margin:0; padding:0; font-family:'Cairo', Arial, sans-serif; color:#111; font-size:12px; }" +

                "    .headerTable { width:100%; border-collapse:collapse; table-layout:fixed; direction:ltr; }" +
                "    .headerTable td { vertical-align:top; }" +

                "    .h-left   { direction:rtl; text-align:right; font-size:12px; line-height:1.5; width:33%; }" +
                "    .h-center { text-align:center; width:34%; }" +
                "    .h-right  { direction:rtl; text-align:right; font-size:12px; line-height:1.15; width:33%; }" +

                "    .logo { width:120px; height:auto; margin-top:2px; }" +

                "    .sep { margin: 8px 0 12px; border-top: 2px solid #b9c3cf; }" +

                "    .title { text-align:center; font-size:12px; font-weight:700; margin: 0 0 2px; }" +
                "    .subtitle { text-align:center; font-size:12px; font-weight:600; margin: 0 0 14px; }" +

                "    .pageBreak { page-break-before: always; }" +

                "    .chartsTable{ width:100%; table-layout:fixed; border-collapse:separate; border-spacing:0 12px; }" +
                "    .chartsTable td{ width:100%; vertical-align:top; }" +
                "    .chartBox { border:1px solid #d0d7e2; border-radius:8px; padding:10px; page-break-inside:avoid; }" +
                "    .chartTitle { text-align:center; font-weight:700; margin: 0 0 8px; font-size:12px; }" +
                "    .chartNote { text-align:center; color:#555; font-size:12px; margin-top:6px; }" +
                "    .chartBox img { width:100%; height:auto; display:block; }" +

                "    .reportTable { width:100%; margin:0 auto; border-collapse:collapse; table-layout:fixed; direction:ltr; -fs-table-paginate: paginate; }" +
                "    .reportTable thead { display: table-header-group; }" +

                "    .reportTable thead th {" +
                "      background:#1f4e79; color:#fff; font-weight:700;" +
                "      border:1px solid #d0d7e2; padding:7px 6px;" +
                "      font-size:" + headerFont + "px; line-height:1.3;" +
                "      white-space: normal; text-align:center;" +
                "    }" +

                "    .reportTable tbody td {" +
                "      border:1px solid #d0d7e2; padding:7px 6px;" +
                "      font-size:" + tableFont + "px; line-height:1.35;" +
                "      white-space: normal;" +
                "    }" +

                "    .reportTable tbody tr:nth-child(even) td { background:#f3f6fb; }" +
                "    .reportTable tr { page-break-inside: avoid; }" +

                "    .c { text-align:center; }" +
                "    .name { text-align:right; direction:rtl; }" +
                "    td.name { padding:0 !important; }" +

                "    .vwrap { display:table; width:100%; height:100%; }" +
                "    .vcell { display:table-cell; vertical-align:middle; padding:7px 6px; }" +
                "  </style>" +
                "</head>" +
                "<body>" +
                headerBlock +
                "  " + titleBlock +
                "  <table class='reportTable'>" +
                "    <thead>" + thead + "</thead>" +
                "    <tbody>" + tbody + "</tbody>" +
                "  </table>" +
                chartsPage +
                "</body>" +
                "</html>";
    }

    /**
     * Returns an empty string when there is no chart content, so no blank page is added. Otherwise
     * it starts a new page and repeats the header band and title above the charts.
     */
    private static String buildChartsPageSection(String headerBlock, String titleRaw, ReportData data) {
        String chartsContent = buildChartsSection(data);
        if (chartsContent == null || chartsContent.trim().isEmpty()) return "";

        // The title is recomputed exactly as in buildXhtml so both pages show identical title
        // lines.
        String[] picked = pickTwoTitleLines(titleRaw);
        String line1 = picked[0];
        String line2 = picked[1];

        String titleBlock = "<div class='title'>" + esc(line1) + "</div>"
                + ((line2 != null && !line2.trim().isEmpty())
                ? ("<div class='subtitle'>" + esc(line2) + "</div>")
                : "");

        return
                "<div class='pageBreak'></div>" +
                headerBlock +
                titleBlock +
                chartsContent;
    }

    /**
     * Width is written as a raw double percentage, for example 22.666666666666668%. The text is
     * inserted unescaped, so callers pass escaped text.
     */
    private static String thX(String text, double wPercent) {
        return "<th style='width:" + wPercent + "%'>" + text + "</th>";
    }

    /**
     * Centred cell for numeric and subject values; like thX, the text must already be escaped.
     */
    private static String tdCenterX(String text, double wPercent) {
        return "<td class='c' style='width:" + wPercent + "%'>" + text + "</td>";
    }

    /**
     * The nested display:table and table-cell divs centre the name vertically. td.name has its
     * padding removed so the padding comes from vcell alone.
     */
    private static String tdNameX(String text, double wPercent) {
        return "<td class='name' style='width:" + wPercent + "%'>" +
               "<div class='vwrap'><div class='vcell'>" + esc(text) + "</div></div>" +
               "</td>";
    }


    /**
     * Column widths as percentages of the table width. wSubjects follows subjects order, not the
     * reversed display order.
     */
    private static final class ColumnWidthPlan {
        final double wNo;
        final double wName;
        final List<Double> wSubjects;

        ColumnWidthPlan(double wNo, double wName, List<Double> wSubjects) {
            this.wNo = wNo;
            this.wName = wName;
            // A null list becomes empty so callers can index with a bounds check and no null
            // check.
            this.wSubjects = (wSubjects == null ? Collections.emptyList() : wSubjects);
        }
    }

    /**
     * Uses the caller's widths when they fit, otherwise a fixed split. With three subjects the
     * default gives number 6, name 26 and each subject (100 - 6 - 26) / 3 ≈ 22.67, a total of 100.
     */
    private static ColumnWidthPlan buildWidthPlan(ReportData data, List<String> subjects) {
        int subjectCount = (subjects == null ? 0 : subjects.size());

        if (data != null && data.columnWidths != null) {
            List<Double> w = normalizeWidths(data.columnWidths);
            // A size mismatch, for example widths for four subjects with only three shown,
            // silently falls back to the default split.
            if (w != null && w.size() == (subjectCount + 2)) {
                double wNo = w.get(0);
                double wName = w.get(1);
                List<Double> wSubs = new ArrayList<>();
                for (int i = 0; i < subjectCount; i++) wSubs.add(w.get(i + 2));
                return new ColumnWidthPlan(wNo, wName, wSubs);
            }
        }

        double wNo = 6.0;
        double wName = 26.0;
        // Guards against dividing by zero; with no subjects the loop below adds nothing, so the
        // unused remainder leaves the table short of 100%.
        int n = Math.max(1, subjectCount);
        double wSub = (100.0 - wNo - wName) / n;

        List<Double> wSubs = new ArrayList<>();
        for (int i = 0; i < subjectCount; i++) wSubs.add(wSub);
        return new ColumnWidthPlan(wNo, wName, wSubs);
    }

    /**
     * Scales widths so they sum to 100. Nulls and negatives count as 0, and a non-positive total
     * returns null to signal no usable widths. Example: [1, 3, 2, 2] sums to 8, k = 12.5, giving
     * [12.5, 37.5, 25, 25].
     */
    private static List<Double> normalizeWidths(List<Double> raw) {
        if (raw == null || raw.isEmpty()) return null;

        double sum = 0;
        List<Double> clean = new ArrayList<>(raw.size());
        for (Double d : raw) {
            double v = (d == null ? 0.0 : d);
            if (v < 0) v = 0;
            clean.add(v);
            sum += v;
        }
        if (sum <= 0) return null;

        double k = 100.0 / sum;
        List<Double> norm = new ArrayList<>(clean.size());
        for (double v : clean) norm.add(v * k);
        return norm;
    }


    /**
     * Null-tolerant trim used by most string checks in this class.
     */
    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }


    /**
     * Rewrites a title line only when it contains the phrase آخر فترة together with both the
     * semester word and the period word. The parenthesised last-period marker after the semester
     * label, with or without a space before the bracket, becomes (الكل); any other line is
     * returned trimmed.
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
     * Always returns exactly two strings, never null. The split accepts \n or \r\n, and limit -1
     * keeps empty lines, so "A\n\nB" yields "A" and an empty second line. A null or empty title
     * gives two empty strings.
     */
    private static String[] pickTwoTitleLines(String titleRaw) {
        String raw = titleRaw == null ? "" : titleRaw;
        String[] lines = raw.split("\r?\n", -1);
        String line1 = lines.length > 0 ? normalizeLastPeriodFilterLine(lines[0]) : "";
        String line2 = lines.length > 1 ? normalizeLastPeriodFilterLine(lines[1]) : "";
        return new String[]{line1, line2};
    }


    /**
     * Returns empty markup (no charts page) when subjects or students are null, and a note box
     * when either list is empty. Otherwise charts come only for compare-periods data. A null
     * dataKind is written back as SCORES on the caller's object.
     */
    private static String buildChartsSection(ReportData data) {
        if (data == null || data.subjects == null || data.students == null) return "";

        if (data.dataKind == null) data.dataKind = DataKind.SCORES;
        if (data.subjects.isEmpty() || data.students.isEmpty()) {
            return
                    "<div class='chartBox'>" +
                    "  <div class='chartNote'>لا توجد بيانات كافية لعرض الشارت !!</div>" +
                    "</div>";
        }

        if (looksLikeComparePeriodsReport(data)) {
            return buildComparePeriodsChartsSection(data);
        }

        return "";
    }

    /**
     * Needs at least three period-shaped headers plus either both the exact class and section
     * headers (الصف and الفصل) or a title containing مقارنة الفترات. For example headers الصف,
     * الفصل, ف1ف1, ف1ف2, ف1ف3 qualify; two period columns never do.
     */
    private static boolean looksLikeComparePeriodsReport(ReportData data) {
        if (data == null || data.subjects == null) return false;

        boolean titleMatch = false;
        try {
            String t = safe(data.header != null ? data.header.title : null);
            if (!t.isEmpty()) titleMatch = (t.contains("مقارنة الفترات"));
        } catch (Exception ignore) {}

        boolean hasSaf = false;
        boolean hasFasel = false;
        int periodCols = 0;

        for (String h : data.subjects) {
            String s = safe(h).trim();
            if (s.isEmpty()) continue;

            if ("الصف".equals(s)) hasSaf = true;
            if ("الفصل".equals(s)) hasFasel = true;

            if (isComparePeriodHeader(s)) periodCols++;
        }

        return periodCols >= 3 && ((hasSaf && hasFasel) || titleMatch);
    }

    /**
     * Dashes and tatweel are turned into hyphens and plain spaces removed before matching. Four
     * shapes pass: ف + term 1-2 + ف + period 1-3, the digit-first mirror of that, and two
     * hyphenated forms where the inner ف is optional, for example "ف1 - 3". Only ASCII digits are
     * accepted.
     */
    private static boolean isComparePeriodHeader(String raw) {
        String s = safe(raw).trim();
        if (s.isEmpty()) return false;

        s = s.replace("\u2014", "-").replace("\u2013", "-").replace("\u0640", "-");
        s = s.replace(" ", "");

        return s.matches("ف[12]ف[1-3]")
                || s.matches("[1-3]ف[12]ف")
                || s.matches("ف[12]-ف?[1-3]")
                || s.matches("[1-3]-ف?[12]ف");
    }

    /**
     * Rewrites every accepted period shape to the digit-first form period ف term ف for chart
     * labels: "ف1ف3" and "ف1-3" both become "3ف1ف", and "3-ف1ف" becomes "3ف1ف". Other text is
     * returned with dashes and spaces normalized.
     */
    private static String toPdfFlippedPeriodLabel(String raw) {
        String s = safe(raw).trim();
        if (s.isEmpty()) return s;

        s = s.replace("\u2014", "-").replace("\u2013", "-").replace("\u0640", "-");
        s = s.replace(" ", "");

        Matcher m = Pattern.compile("^ف([12])ف([1-3])$").matcher(s);
        if (m.find()) return m.group(2) + "ف" + m.group(1) + "ف";

        m = Pattern.compile("^ف([12])-ف?([1-3])$").matcher(s);
        if (m.find()) return m.group(2) + "ف" + m.group(1) + "ف";

        if (s.matches("^[1-3]ف[12]ف$")) return s;

        m = Pattern.compile("^([1-3])-ف?([12])ف$").matcher(s);
        if (m.find()) return m.group(1) + "ف" + m.group(2) + "ف";

        return s;
    }

    /**
     * Periods are the trimmed headers in subject order and are used as scoresBySubject keys, so
     * row keys must match the trimmed header text. The first chart shows a per-period average, the
     * second the grade distribution; an empty result for either replaces the whole section with a
     * note.
     */
    private static String buildComparePeriodsChartsSection(ReportData data) {
        List<String> periods = new ArrayList<>();
        for (String h : data.subjects) {
            String s = safe(h).trim();
            if (isComparePeriodHeader(s)) periods.add(s);
        }
        if (periods.isEmpty()) return "";

        String chart1Title;
        String chart1Img;

        // GRADES plots the average rank on a 0..4 axis; every other kind plots the average
        // percentage on 0..100 with the Arabic percent sign as unit.
        if (data.dataKind == DataKind.GRADES) {
            LinkedHashMap<String, Double> avgRank = buildAvgGradeRankPerPeriod(data, periods);
            if (avgRank.isEmpty()) {
                return "<div class='chartBox'><div class='chartNote'>لا توجد بيانات كافية لعرض الشارت !!</div></div>";
            }
            chart1Title = "متوسط التقدير لكل فترة";

            // Keys are relabelled for drawing. Two headers that flip to the same label, such as
            // "ف1ف3" and "3ف1ف", collapse into one bar holding the later value.
            LinkedHashMap<String, Double> avgRankChart = new LinkedHashMap<>();
            for (Map.Entry<String, Double> e : avgRank.entrySet()) {
                avgRankChart.put(toPdfFlippedPeriodLabel(e.getKey()), e.getValue());
            }

            chart1Img = buildComparePeriodsAvgBarPngDataUri(avgRankChart, 1100, 420, 4.0, "");

        } else {
            LinkedHashMap<String, Double> avgPct = buildAvgPercentPerPeriod(data, periods);
            if (avgPct.isEmpty()) {
                return "<div class='chartBox'><div class='chartNote'>لا توجد بيانات كافية لعرض الشارت !!</div></div>";
            }
            chart1Title = "متوسط النسبة لكل فترة";

            LinkedHashMap<String, Double> avgPctChart = new LinkedHashMap<>();
            for (Map.Entry<String, Double> e : avgPct.entrySet()) {
                avgPctChart.put(toPdfFlippedPeriodLabel(e.getKey()), e.getValue());
            }

            chart1Img = buildComparePeriodsAvgBarPngDataUri(avgPctChart, 1100, 420, 100.0, "\u066a");
        }

        // Computed independently of the averages; if no period has any counted grade, the note
        // replaces both charts.
        GradeSubjectDist dist = buildGradeDistributionPerPeriod(data, periods);
        if (dist == null || dist.subjects == null || dist.subjects.isEmpty()) {
            return "<div class='chartBox'><div class='chartNote'>لا توجد بيانات كافية لعرض الشارت !!</div></div>";
        }
        String chart2Title = "توزيع التقديرات داخل كل فترة";
        // Copies the counts under the flipped labels; the int arrays are shared, not copied.
        GradeSubjectDist distPdf = new GradeSubjectDist();
        for (String p : dist.subjects) {
            String lab = toPdfFlippedPeriodLabel(p);
            distPdf.subjects.add(lab);
            distPdf.countsBySubject.put(lab, dist.countsBySubject.get(p));
        }

        // Charts are drawn at 1100x420 px and scaled to the box width by the .chartBox img CSS.
        String chart2Img = buildGradeDistGroupedBarPngDataUri(distPdf, 1100, 420);

        // A single-column table with spaced rows; each chart box avoids breaking across pages.
        return
                "<table class='chartsTable'>" +
                "  <tr><td><div class='chartBox'>" +
                "    <div class='chartTitle'>" + esc(chart1Title) + "</div>" +
                "    <img alt='' src='" + chart1Img + "'/>" +
                "  </div></td></tr>" +
                "  <tr><td><div class='chartBox'>" +
                "    <div class='chartTitle'>" + esc(chart2Title) + "</div>" +
                "    <img alt='' src='" + chart2Img + "'/>" +
                "  </div></td></tr>" +
                "</table>";
    }

    /**
     * Mean percentage per period over the non-total rows. Blank or unparsable cells are skipped,
     * not counted as zero: values 80, empty, 60 average to 70. Periods without any usable value
     * are left out of the map.
     */
    private static LinkedHashMap<String, Double> buildAvgPercentPerPeriod(ReportData data, List<String> periods) {
        LinkedHashMap<String, Double> out = new LinkedHashMap<>();
        if (data == null || data.students == null) return out;

        for (String p : periods) {
            double sum = 0.0;
            int cnt = 0;

            for (StudentRow st : data.students) {
                if (st == null || st.studentName == null) continue;
                if (st.studentName.contains("المجموع")) continue;

                String raw = (st.scoresBySubject == null ? null : st.scoresBySubject.get(p));
                Double pct = toPercentByKind(data, p, raw);
                if (pct == null || Double.isNaN(pct) || Double.isInfinite(pct)) continue;

                sum += pct;
                cnt++;
            }

            if (cnt > 0) out.put(p, sum / cnt);
        }
        return out;
    }

    /**
     * Mean grade rank (0..4) per period. Text grades are ranked by gradeRank; otherwise a number
     * is read as a percentage, clamped to 0..100, turned into a grade band and ranked. Example:
     * "95", "جيد" and "" give (4 + 2) / 2 = 3.0.
     */
    private static LinkedHashMap<String, Double> buildAvgGradeRankPerPeriod(ReportData data, List<String> periods) {
        LinkedHashMap<String, Double> out = new LinkedHashMap<>();
        if (data == null || data.students == null) return out;

        for (String p : periods) {
            double sum = 0.0;
            int cnt = 0;

            for (StudentRow st : data.students) {
                if (st == null || st.studentName == null) continue;
                if (st.studentName.contains("المجموع")) continue;

                String raw = (st.scoresBySubject == null ? null : st.scoresBySubject.get(p));
                Integer r = gradeRank(raw);
                if (r == null) {
                    Double n = tryParseNumber(raw);
                    if (n != null) {
                        double pct = clamp(n, 0.0, 100.0);
                        r = gradeRank(gradeFromPercent(pct));
                    }
                }
                if (r == null) continue;

                sum += r;
                cnt++;
            }

            if (cnt > 0) out.put(p, sum / cnt);
        }
        return out;
    }

    /**
     * subjects holds period labels here; each counts array has five slots indexed by grade rank 0
     * (lowest) to 4 (highest).
     */
    private static class GradeSubjectDist {
        final List<String> subjects = new ArrayList<>();
        final Map<String, int[]> countsBySubject = new LinkedHashMap<>();
        final List<String> gradeLabels = new ArrayList<>();
    }

    /**
     * The five grade bands from lowest to highest, in the same order as gradeRank values and the
     * chart legend.
     */
    private static final String[] CORE_GRADE_LABELS = new String[]{
            "ضعيف", "مقبول", "جيد", "جيد جدا\u064b", "ممتاز"
    };

    /**
     * Counts how many non-total rows fall into each grade rank per period. GRADES cells are ranked
     * like buildAvgGradeRankPerPeriod; other kinds go through toPercentByKind and the percent
     * bands. Periods with zero counts are left out.
     */
    private static GradeSubjectDist buildGradeDistributionPerPeriod(ReportData data, List<String> periods) {
        GradeSubjectDist dist = new GradeSubjectDist();
        if (data == null || data.students == null) return dist;

        LinkedHashMap<String, int[]> tmp = new LinkedHashMap<>();
        for (String p : periods) tmp.put(p, new int[5]);

        for (StudentRow st : data.students) {
            if (st == null || st.studentName == null) continue;
            if (st.studentName.contains("المجموع")) continue;

            for (String p : periods) {
                String raw = (st.scoresBySubject == null ? null : st.scoresBySubject.get(p));
                Integer r = null;

                if (data.dataKind == DataKind.GRADES) {
                    r = gradeRank(raw);
                    if (r == null) {
                        Double n = tryParseNumber(raw);
                        if (n != null) r = gradeRank(gradeFromPercent(clamp(n, 0.0, 100.0)));
                    }
                } else {
                    Double pct = toPercentByKind(data, p, raw);
                    if (pct != null) r = gradeRank(gradeFromPercent(pct));
                }
                if (r == null) continue;

                int[] arr = tmp.get(p);
                if (arr == null) continue;
                // Guards the array index; gradeRank only returns 0..4, so every counted rank fits.
                if (r < 0 || r >= arr.length) continue;
                arr[r]++;
            }
        }

        for (String p : periods) {
            int[] arr = tmp.get(p);
            if (arr == null) continue;
            int s = 0;
            for (int v : arr) s += v;
            if (s <= 0) continue;

            dist.subjects.add(p);
            dist.countsBySubject.put(p, arr);
        }

        return dist;
    }


    /**
     * Draws the bar chart and returns it as an inline PNG data URI; yUnit is passed through to the
     * drawing method.
     */
    private static String buildComparePeriodsAvgBarPngDataUri(Map<String, Double> avgByPeriod,
                                                             int w, int h,
                                                             double maxY,
                                                             String yUnit) {
        BufferedImage img = drawComparePeriodsAvgBarChart(avgByPeriod, w, h, maxY, yUnit);
        return bufferedImageToDataUri(img);
    }

    private static String buildGradeDistGroupedBarPngDataUri(GradeSubjectDist dist, int w, int h) {
        BufferedImage img = drawGradeDistributionGrouped(dist, w, h);
        return bufferedImageToDataUri(img);
    }

    /**
     * Encodes the image as PNG in memory; any failure becomes an unchecked exception that aborts
     * the whole export.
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

    /**
     * One bar per map entry in insertion order, evenly spaced, on a y-axis from 0 to maxY with six
     * gridlines. Values are clamped to 0..maxY, null or non-finite values draw as 0, and labels
     * longer than 14 characters are cut with an ellipsis.
     */
    private static BufferedImage drawComparePeriodsAvgBarChart(Map<String, Double> data,
                                                               int width, int height,
                                                               double maxY,
                                                               String yUnit) {

        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();

        try {
            enableQuality(g);

            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);

            g.setColor(new Color(208, 215, 226));
            g.setStroke(new BasicStroke(2f));
            g.drawRoundRect(10, 10, width - 20, height - 20, 16, 16);

            // At 1100x420 this leaves a plot area of 982 x 288 px.
            int padL = 78, padR = 40, padT = 40, padB = 92;
            int plotW = width - padL - padR;
            int plotH = height - padT - padB;

            int x0 = padL;
            int y0 = padT + plotH;

            g.setColor(new Color(248, 250, 252));
            g.fillRoundRect(x0 - 8, padT - 10, plotW + 16, plotH + 20, 14, 14);

            g.setColor(new Color(226, 232, 240));
            g.setStroke(new BasicStroke(1f));

            Font fAxis = getArabicFont(18f);

            // Tick labels are rounded integers: maxY 100 gives 0, 20, ... 100, while maxY 4 gives
            // 0, 1, 2, 2, 3, 4.
            for (int i = 0; i <= 5; i++) {
                double frac = i / 5.0;
                int y = padT + (int) Math.round(plotH * (1 - frac));
                g.drawLine(x0, y, x0 + plotW, y);

                String tick = String.valueOf((int) Math.round(maxY * frac));
                g.setFont(fAxis);
                g.setColor(new Color(90, 90, 90));
                g.drawString(tick, 26, y + 6);

                g.setColor(new Color(226, 232, 240));
            }

            g.setColor(new Color(208, 215, 226));
            g.setStroke(new BasicStroke(2f));
            g.drawLine(x0, y0, x0 + plotW, y0);

            List<Map.Entry<String, Double>> entries = new ArrayList<>(data.entrySet());

            int n = Math.max(1, entries.size());
            double groupW = (double) plotW / n;

            // Bar width is 32% of the group, kept between 26 and 85 px. Three periods give groups
            // of about 327 px, so the bar is capped at 85; twelve periods give about 82 px groups
            // and 26.2 px bars.
            double barW = Math.max(26, Math.min(85, groupW * 0.32));

            Color[] palette = new Color[]{
                    new Color(47, 128, 237),
                    new Color(39, 174, 96),
                    new Color(242, 153, 74),
                    new Color(155, 81, 224),
                    new Color(45, 156, 219)
            };

            Font fVal = getArabicFont(20f);
            Font fLab = getArabicFont(18f);

            for (int i = 0; i < entries.size(); i++) {
                Map.Entry<String, Double> e = entries.get(i);

                String name = e.getKey() == null ? "" : e.getKey().trim();
                if (name.length() > 14) name = name.substring(0, 14) + "\u2026";

                double val = (e.getValue() == null ? 0.0 : e.getValue());
                if (Double.isNaN(val) || Double.isInfinite(val)) val = 0.0;
                val = clamp(val, 0.0, maxY);

                int cx = (int) Math.round(x0 + (i + 0.5) * groupW);
                int x = (int) Math.round(cx - barW / 2.0);

                // Bar height is proportional to the value: 72.5 of 100 on a 288 px plot gives 209
                // px.
                double frac = (maxY <= 0 ? 0 : (val / maxY));
                int bh = (int) Math.round(plotH * frac);
                int y = y0 - bh;

                int bw = (int) Math.round(barW);

                // Colours repeat after five bars.
                Color base = palette[i % palette.length];
                // The top of the gradient is the base colour lightened by 40 per channel, capped
                // at 255.
                Color top = new Color(Math.min(255, base.getRed() + 40),
                        Math.min(255, base.getGreen() + 40),
                        Math.min(255, base.getBlue() + 40));

                // A faint translucent copy offset by 3 and 5 px acts as a drop shadow.
                g.setColor(new Color(0, 0, 0, 16));
                g.fillRoundRect(x + 3, y + 5, bw, bh, 22, 22);

                GradientPaint gp = new GradientPaint(x, y, top, x, y + bh, base);
                g.setPaint(gp);
                g.fillRoundRect(x, y, bw, bh, 22, 22);

                g.setFont(fVal);
                String sv;
                // Percent charts (maxY exactly 100) show one decimal, rank charts two.
                if (maxY == 100.0) {
                    sv = String.format(Locale.US, "%.1f", val);
                } else {
                    sv = String.format(Locale.US, "%.2f", val);
                }

                FontMetrics fm = g.getFontMetrics();
                int pillW = fm.stringWidth(sv) + 26;
                int pillH = 28;
                int px = cx - pillW / 2;
                int py = y - pillH - 8;
                // The value pill is kept just inside the top padding so a full-height bar cannot
                // push it off the image.
                if (py < padT - 2) py = padT - 2;

                g.setColor(new Color(0, 0, 0, 14));
                g.fillRoundRect(px + 2, py + 3, pillW, pillH, 12, 12);

                g.setColor(Color.WHITE);
                g.fillRoundRect(px, py, pillW, pillH, 12, 12);
                g.setColor(new Color(208, 215, 226));
                g.drawRoundRect(px, py, pillW, pillH, 12, 12);

                g.setColor(new Color(30, 30, 30));
                g.drawString(sv, cx - (fm.stringWidth(sv) / 2), py + 20);

                g.setFont(fLab);
                g.setColor(new Color(30, 30, 30));
                // Period labels sit 34 px below the x-axis, centred under each bar.
                drawCentered(g, name, cx, y0 + 34);
            }

            // Returning inside try still runs the finally; disposing the Graphics2D leaves the
            // image usable.
            return img;
        } finally {
            g.dispose();
        }
    }

    /**
     * Grouped bars: one group per period, each with five bars in rank order matching the colour
     * legend on the right. At most ten groups are drawn, and the y-axis runs to the largest count
     * over the drawn groups.
     */
    private static BufferedImage drawGradeDistributionGrouped(GradeSubjectDist dist, int width, int height) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();

        try {
            enableQuality(g);

            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);

            String[] gradeLabels = new String[]{"ضعيف", "مقبول", "جيد", "جيد جدا\u064b", "ممتاز"};
            Color[] colors = new Color[]{
                    new Color(213, 95, 95),
                    new Color(235, 170, 95),
                    new Color(158, 132, 201),
                    new Color(120, 168, 232),
                    new Color(134, 196, 143)
            };

            List<String> subs = new ArrayList<>(dist.subjects);
            // With no periods this returns a plain white image without the border, which is drawn
            // last.
            if (subs.isEmpty()) return img;

            if (subs.size() > 10) subs = subs.subList(0, 10);

            // Starting at 1 keeps the height division below defined when every count is zero.
            int maxV = 1;
            for (String s : subs) {
                int[] c = dist.countsBySubject.get(s);
                if (c == null) continue;
                for (int k = 0; k < 5; k++) maxV = Math.max(maxV, c[k]);
            }

            int padL = 80;
            // The wide right padding reserves room for the legend.
            int padR = 250;
            int padT = 50;
            int padB = 120;

            // At 1100x420 the plot area is 770 x 250 px.
            int plotW = width - padL - padR;
            int plotH = height - padT - padB;

            int x0 = padL;
            int y0 = padT + plotH;

            g.setColor(new Color(226, 232, 240));
            g.setStroke(new BasicStroke(1f));

            Font fAxis = getArabicFont(18f);
            for (int i = 0; i <= 5; i++) {
                double frac = i / 5.0;
                int y = padT + (int) Math.round(plotH * (1 - frac));
                g.drawLine(x0, y, x0 + plotW, y);

                // Ticks are rounded: a largest count of 3 gives 0, 1, 1, 2, 2, 3.
                String tick = String.valueOf((int) Math.round(maxV * frac));
                g.setFont(fAxis);
                g.setColor(new Color(60, 60, 60));
                g.drawString(tick, 24, y + 6);

                g.setColor(new Color(226, 232, 240));
            }

            g.setColor(new Color(208, 215, 226));
            g.setStroke(new BasicStroke(2f));
            g.drawLine(x0, y0, x0 + plotW, y0);

            int n = Math.max(1, subs.size());
            double groupW = (double) plotW / n;

            // The five bars share 70% of a group, with at least 10 px per bar and 3 px gaps, and
            // are centred. Four groups: groupW 192.5, barW 26.95, gap 3, bars plus gaps 146.75,
            // left margin 22.875.
            double barW = Math.max(10, (groupW * 0.70) / 5.0);
            double gapInGroup = Math.max(3, (groupW * 0.70 - barW * 5) / 4.0);
            double leftInGroup = (groupW - (barW * 5 + gapInGroup * 4)) / 2.0;

            g.setColor(new Color(208, 215, 226));
            g.setStroke(new BasicStroke(1.5f));
            for (int i = 0; i < subs.size(); i++) {
                // Separators go on each group's right edge; the last one falls on the plot edge
                // and is skipped by the strict bounds check.
                int sx = (int) Math.round(x0 + (i + 1) * groupW);
                if (sx > x0 && sx < x0 + plotW) {
                    g.drawLine(sx, padT, sx, y0);
                }
            }

            Font fVal = getArabicFont(20f);
            Font fLab = getArabicFont(19f);

            for (int i = 0; i < subs.size(); i++) {
                String sub = subs.get(i);
                int[] c = dist.countsBySubject.get(sub);
                if (c == null) c = new int[5];

                double gx = x0 + i * groupW;

                for (int k = 0; k < 5; k++) {
                    int v = (k < c.length ? c[k] : 0);
                    // Bar height scales each count against the largest drawn count; a zero count
                    // draws a zero-height bar.
                    int h = (int) Math.round((v / (double) maxV) * plotH);
                    int x = (int) Math.round(gx + leftInGroup + k * (barW + gapInGroup));
                    int y = y0 - h;

                    g.setColor(colors[k]);
                    g.fillRoundRect(x, y, (int) Math.round(barW), h, 10, 10);

                    // Only counts of five or more get a number above the bar, so small bars stay
                    // uncluttered.
                    if (v >= 5) {
                        g.setFont(fVal);
                        g.setColor(new Color(20, 20, 20));
                        String sv = String.valueOf(v);

                        FontMetrics fmV = g.getFontMetrics();
                        int tx = x + (int) Math.round(barW / 2.0) - (fmV.stringWidth(sv) / 2);
                        int ty = y - 10;
                        // Labels on tall bars are pushed down to stay inside the plot's top
                        // padding.
                        if (ty < padT + 18) ty = padT + 18;
                        g.drawString(sv, tx, ty);
                    }
                }

                String sName = sub == null ? "" : sub.trim();
                if (sName.length() > 14) sName = sName.substring(0, 14) + "\u2026";

                g.setFont(fLab);
                g.setColor(new Color(20, 20, 20));
                drawCentered(g, sName, (int) Math.round(gx + groupW / 2.0), y0 + 48);
            }

            // The legend is right-aligned 30 px from the image edge, one row every 38 px, with the
            // colour box 26 px left of the text start.
            int legendRight = width - 30;
            int ly = padT + 26;
            g.setFont(getArabicFont(19f));
            FontMetrics lm = g.getFontMetrics();

            for (int k = 0; k < 5; k++) {
                String lab = gradeLabels[k];
                int sw = lm.stringWidth(lab);
                int textX = legendRight - sw;

                int y = ly + k * 38;

                int boxX = textX - 26;
                g.setColor(colors[k]);
                g.fillRoundRect(boxX, y, 18, 18, 6, 6);

                g.setColor(new Color(20, 20, 20));
                g.drawString(lab, textX, y + 14);
            }

            // The border is drawn last so bars and labels never cover it.
            g.setColor(new Color(208, 215, 226));
            g.setStroke(new BasicStroke(2f));
            g.drawRoundRect(10, 10, width - 20, height - 20, 16, 16);

            return img;

        } finally {
            g.dispose();
        }
    }

    /**
     * Returns null for blank, "-" or "null". Spelling variants of the very-good label collapse to
     * the form with tanween, and variants of the incomplete label collapse to the spaced form.
     */
    private static String normalizeGradeLabelForCharts(String raw) {
        String g = safe(raw).trim();
        if (g.isEmpty() || "-".equals(g) || "null".equalsIgnoreCase(g)) return null;
        if ("جيد جدا".equals(g) || "جيد جد\u064bا".equals(g) || "جيد جدآ".equals(g) || "جيد جدا\u064b".equals(g)) return "جيد جدا\u064b";
        if ("غيرمكتمل".equals(g) || "غير-مكتمل".equals(g) || "غير مكتمل".equals(g)) return "غير مكتمل";
        return g;
    }

    /**
     * Colours match drawGradeDistributionGrouped for the five core grades. The fail label shares
     * the lowest grade's colour, absent and incomplete share a grey, and anything else, including
     * null, gets a lighter grey.
     */
    private static Color colorForGradeLabel(String grade) {
        String g = normalizeGradeLabelForCharts(grade);
        if ("ضعيف".equals(g) || "راسب".equals(g)) return new Color(213, 95, 95);
        if ("مقبول".equals(g)) return new Color(235, 170, 95);
        if ("جيد".equals(g)) return new Color(158, 132, 201);
        if ("جيد جدا\u064b".equals(g)) return new Color(120, 168, 232);
        if ("ممتاز".equals(g)) return new Color(134, 196, 143);
        if ("غائب".equals(g) || "غير مكتمل".equals(g)) return new Color(148, 163, 184);
        return new Color(203, 213, 225);
    }

    /**
     * Percent bands with inclusive lower bounds: 90 and above is the top grade, 89.99 the next, 60
     * the lowest pass, and anything under 60, including negatives, the lowest grade. NaN and
     * infinities give null.
     */
    private static String gradeFromPercent(double pct) {
        if (Double.isNaN(pct) || Double.isInfinite(pct)) return null;
        if (pct >= 90) return "ممتاز";
        if (pct >= 80) return "جيد جدا\u064b";
        if (pct >= 70) return "جيد";
        if (pct >= 60) return "مقبول";
        return "ضعيف";
    }

    /**
     * Maps grade text to 0..4 after folding hamza and madda alef forms to bare alef, ta marbuta to
     * ha, and stripping harakat. Checks run in order, so the top grade and the mastery words come
     * first, very good is tested before plain good, and Latin A-F are tried last. Unrecognized
     * text gives null.
     */
    private static Integer gradeRank(String s) {
        if (s == null) return null;
        String x = s.trim();
        if (x.isEmpty()) return null;

        x = x.replace("\u0623", "\u0627").replace("\u0625", "\u0627").replace("\u0622", "\u0627");
        x = x.replace("\u0629", "\u0647");
        x = x.replace("\u064b", "").replace("\u064c", "").replace("\u064d", "");
        x = x.replace("\u0651", "").replace("\u064e", "").replace("\u064f", "").replace("\u0650", "").replace("\u0652", "");

        if (x.contains("ممتاز")) return 4;
        if (x.contains("متقن")) return 4;
        if (x.contains("متقدم")) return 3;
        if (x.contains("متمكن")) return 2;
        // A cell needs both words (غير and مجتاز) to count as a not-passed rank 0.
        if (x.contains("غير") && x.contains("مجتاز")) return 0;

        if (x.contains("جيد") && (x.contains("جدا") || x.contains("جدا\u064b") || x.contains("جد"))) return 3;
        // Plain good must be the whole text or be followed by a space; other text merely
        // containing it falls through to the later checks.
        if (x.equals("جيد") || x.contains("جيد ")) return 2;

        if (x.contains("مقبول")) return 1;
        if (x.contains("ضعيف")) return 0;

        String u = x.toUpperCase(Locale.ROOT);
        if (u.equals("A") || u.equals("A+")) return 4;
        if (u.equals("B") || u.equals("B+")) return 3;
        if (u.equals("C") || u.equals("C+")) return 2;
        if (u.equals("D") || u.equals("D+")) return 1;
        if (u.equals("E")) return 1;
        if (u.equals("F")) return 0;

        return null;
    }

    private static double clamp(double v, double lo, double hi) {
        // NaN passes through unchanged because both comparisons are false.
        return (v < lo ? lo : (v > hi ? hi : v));
    }

    /**
     * Antialiasing matters most for the Arabic glyph curves drawn into the chart PNGs.
     */
    private static void enableQuality(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    }

    /**
     * Centres text horizontally on centerX with the current font. Single-line text uses y as its
     * baseline; multi-line text is centred vertically around y, so three lines with a 24 px line
     * height start 24 px above y.
     */
    private static void drawCentered(Graphics2D g, String text, int centerX, int y) {
        if (text == null) text = "";

        if (text.indexOf('\n') >= 0) {
            String[] ls = text.split("\n", -1);
            FontMetrics fm = g.getFontMetrics();
            int lh = fm.getHeight();
            int startY = y - (int) Math.round((ls.length - 1) * lh / 2.0);
            for (int i = 0; i < ls.length; i++) {
                String ln = (ls[i] == null ? "" : ls[i].trim());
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
     * Loaded once per class and shared across threads; volatile makes the double-checked locking
     * below publish the font safely. Each call derives its own size from it.
     */
    private static volatile Font AR_BASE_FONT;

    /**
     * Prefers the bundled Cairo font, then the first installed family that can show the Arabic
     * probe text. Any exception, including a still-null base font, falls back to SansSerif at the
     * requested size truncated to int.
     */
    private static Font getArabicFont(float size) {
        try {
            if (AR_BASE_FONT == null) {
                synchronized (ComparePeriodsPdf.class) {
                    if (AR_BASE_FONT == null) {
                        try (InputStream in = ComparePeriodsPdf.class.getResourceAsStream("/fonts/Cairo-Regular.ttf")) {
                            if (in != null) {
                                Font f = Font.createFont(Font.TRUETYPE_FONT, in);
                                AR_BASE_FONT = f;
                            }
                        } catch (Exception ignored) {}

                        if (AR_BASE_FONT == null) {
                            AR_BASE_FONT = pickFirstWorkingFont(new String[]{
                                    "Cairo", "Segoe UI", "Arial", "Tahoma", "Traditional Arabic",
                                    "Times New Roman", "SansSerif"
                            });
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
     * Returns the first family whose font can render the whole probe: Arabic letters, Arabic-Indic
     * digits, the Arabic percent sign and grade words. If none can, it returns plain SansSerif.
     */
    private static Font pickFirstWorkingFont(String[] families) {
        String probe = "اللغة العربية \u0661\u0662\u0663\u0664\u0665\u066a ممتاز جيد جدا\u064b";
        for (String fam : families) {
            try {
                Font f = new Font(fam, Font.PLAIN, 12);
                if (f.canDisplayUpTo(probe) == -1) return f;
            } catch (Exception ignored) {}
        }
        return new Font("SansSerif", Font.PLAIN, 12);
    }


    /**
     * Replaces & first so the entities added for < and > are not escaped again; null becomes an
     * empty string.
     */
    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    /**
     * Keeps only line breaks (three spellings) and plain bold tags. They are swapped for
     * placeholders, the rest is escaped, then restored, so "<b>X</b><br><i>Y</i>" becomes
     * "<b>X</b><br />&lt;i&gt;Y&lt;/i&gt;". Placeholder text already in the input is also turned
     * into tags.
     */
    private static String headerToSafeXhtml(String htmlLike) {
        if (htmlLike == null) return "";
        String s = htmlLike;

        s = s.replace("<br/>", "__BR__")
                .replace("<br />", "__BR__")
                .replace("<br>", "__BR__");

        s = s.replace("<b>", "__B0__")
                .replace("</b>", "__B1__");

        s = esc(s);

        s = s.replace("__BR__", "<br />")
                .replace("__B0__", "<b>")
                .replace("__B1__", "</b>");

        return s;
    }


    /**
     * Returns an empty string, not an error, when the resource is missing.
     */
    private static String resourceToDataUri(String resourcePath, String mime) throws IOException {
        try (InputStream is = ComparePeriodsPdf.class.getResourceAsStream(resourcePath)) {
            if (is == null) return "";
            byte[] bytes = readAllBytesCompat(is);
            String b64 = Base64.getEncoder().encodeToString(bytes);
            return "data:" + mime + ";base64," + b64;
        }
    }

    /**
     * A missing resource throws FileNotFoundException. The copy is marked for deletion at JVM exit
     * and is left in place for the renderer to read.
     */
    private static File extractResourceToTempFile(String resourcePath, String prefix, String suffix) throws IOException {
        try (InputStream is = ComparePeriodsPdf.class.getResourceAsStream(resourcePath)) {
            if (is == null) throw new FileNotFoundException("Resource not found: " + resourcePath);
            File temp = File.createTempFile(prefix, suffix);
            temp.deleteOnExit();
            try (OutputStream os = new FileOutputStream(temp)) {
                byte[] buf = new byte[8192];
                int r;
                while ((r = is.read(buf)) != -1) {
                    os.write(buf, 0, r);
                }
            }
            return temp;
        }
    }

    /**
     * Reads the stream to its end in 8 KB chunks; closing it is the caller's job.
     */
    private static byte[] readAllBytesCompat(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int r;
        while ((r = is.read(buf)) != -1) {
            bos.write(buf, 0, r);
        }
        return bos.toByteArray();
    }


    /**
     * Converts a cell to a 0..100 percentage. PERCENT clamps the number. SCORES honours an
     * explicit percent sign, divides by a positive subject maximum, or accepts a bare 0..100
     * value. "18" with maximum 20 gives 90; "130" without a maximum gives null. GRADES and blanks
     * give null.
     */
    private static Double toPercentByKind(ReportData data, String subjectName, String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        if (s.isEmpty()) return null;

        if (data == null || data.dataKind == null) return null;

        if (data.dataKind == DataKind.PERCENT) {
            Double n = tryParseNumber(s);
            if (n == null) return null;
            return clamp(n, 0, 100);
        }

        if (data.dataKind == DataKind.SCORES) {
            Double n = tryParseNumber(s);
            if (n == null) return null;

            // The sign is checked on the raw text, so "45٪" counts as 45% and ignores any maximum
            // score.
            if (hasPercentSign(raw)) return clamp(n, 0, 100);

            Double mx = (data.maxScoreBySubject == null ? null : data.maxScoreBySubject.get(subjectName));
            if (mx != null && !(mx <= 0)) return clamp((n / mx) * 100.0, 0, 100);

            if (n >= 0 && n <= 100) return clamp(n, 0, 100);

            return null;
        }

        return null;
    }

    /**
     * Converts Arabic-Indic digits and the Arabic percent sign, drops one trailing percent, then
     * keeps only ASCII digits and dots. The result is therefore never negative. Text with several
     * dots fails to parse and gives null, as does text without digits.
     */
    private static Double tryParseNumber(String s) {
        if (s == null) return null;
        String x = s.trim();
        if (x.isEmpty()) return null;

        x = toEnglishDigits(x).replace("\u066a", "%");
        if (x.endsWith("%")) x = x.substring(0, x.length() - 1).trim();

        String cleaned = x.replaceAll("[^0-9\\.]", "");
        if (cleaned.isEmpty()) return null;

        try {
            return Double.parseDouble(cleaned);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Accepts either the ASCII or the Arabic percent sign.
     */
    private static boolean hasPercentSign(String s) {
        if (s == null) return false;
        return (s.contains("%") || s.contains("\u066A"));
    }

    /**
     * Maps Arabic-Indic and Extended Arabic-Indic digits and the Arabic decimal separator to
     * ASCII; every other character is copied unchanged.
     */
    private static String toEnglishDigits(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\u0660': out.append('0'); break; // ٠
                case '\u0661': out.append('1'); break; // ١
                case '\u0662': out.append('2'); break; // ٢
                case '\u0663': out.append('3'); break; // ٣
                case '\u0664': out.append('4'); break; // ٤
                case '\u0665': out.append('5'); break; // ٥
                case '\u0666': out.append('6'); break; // ٦
                case '\u0667': out.append('7'); break; // ٧
                case '\u0668': out.append('8'); break; // ٨
                case '\u0669': out.append('9'); break; // ٩
                case '\u06F0': out.append('0'); break; // ۰
                case '\u06F1': out.append('1'); break; // ۱
                case '\u06F2': out.append('2'); break; // ۲
                case '\u06F3': out.append('3'); break; // ۳
                case '\u06F4': out.append('4'); break; // ۴
                case '\u06F5': out.append('5'); break; // ۵
                case '\u06F6': out.append('6'); break; // ۶
                case '\u06F7': out.append('7'); break; // ۷
                case '\u06F8': out.append('8'); break; // ۸
                case '\u06F9': out.append('9'); break; // ۹

                case '\u066B': out.append('.'); break; // ٫ -> .
                default:
                    out.append(c);
                    break;
            }
        }
        return out.toString();
    }

    /**
     * Digits become ASCII and the text is trimmed. Any percent sign is removed and a single ASCII
     * % appended, wrapped in a left-to-right span so number and sign keep their order in the
     * right-to-left page: "٪٤٥" shows as 45%. A lone percent sign is only escaped.
     */
    static String fmtCell(String raw) {
        if (raw == null) raw = "";
        String a = toEnglishDigits(raw).trim();

        boolean hasPct = (a.indexOf('%') >= 0 || a.indexOf('\u066A') >= 0); // 066A = ٪

        if (hasPct) {
            String num = a.replace("%", "").replace("\u066A", "").trim();
            if (num.isEmpty()) return esc(a);
            String token = num + "%";

            return "<span dir='ltr' style='direction:ltr; display:inline-block;'>" + esc(token) + "</span>";
        }

        return esc(a);
    }
}
