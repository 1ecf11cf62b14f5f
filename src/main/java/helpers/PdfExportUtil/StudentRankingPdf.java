/*
 * Builds a right-to-left Arabic student results table as XHTML and renders it to a PDF file with
 * openhtmltopdf. Callers fill a ReportData with header HTML, title, subjects, student rows and
 * optional column widths. exportPdf opens the file, and renderToStream copies the bundled font to
 * a temp file, embeds the logo as a base64 data URI, calls buildXhtml and runs the renderer with
 * ICU bidi splitting and reordering. buildXhtml sizes columns through buildWidthPlan, escapes text
 * values, and emits columns in reverse so a left-to-right table reads right-to-left. exportHtmlPdf
 * skips table building and renders caller-supplied XHTML with the same font setup.
 */
package helpers.PdfExportUtil;

import com.openhtmltopdf.bidi.support.ICUBidiReorderer;
import com.openhtmltopdf.bidi.support.ICUBidiSplitter;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import helpers.UnifiedExportData;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class StudentRankingPdf {

    /**
     * Holds only static methods, so instances are blocked.
     */
    private StudentRankingPdf() {}

    /**
     * The left and right fields are HTML fragments passed through headerToSafeXhtml, so only br
     * tags survive as markup. The title may hold two lines separated by a newline, and the second
     * line becomes the subtitle.
     */
    public static class ReportHeader {
        public String rightHeaderHtml;
        public String leftHeaderHtml;
        /**
         * buildXhtml falls back to this same text when title is set to null.
         */
        public String title = "تقرير نتائج الطلاب";
    }

    /**
     * Only no, studentName and scoresBySubject are read when the PDF is built. Scores are looked
     * up by the exact subject string taken from ReportData.subjects.
     */
    public static class StudentRow {
        public int no;
        public String studentName;

        /**
         * A subject with no key gives an empty cell. Values are trimmed and escaped as text, never
         * parsed as numbers.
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

    public enum DataKind {
        SCORES,
        PERCENT,
        GRADES
    }

    public static class ReportData {
        public ReportHeader header = new ReportHeader();

        /**
         * List order sets the column order, starting from the right edge of the page. A null list
         * is treated as empty.
         */
        public List<String> subjects = new ArrayList<>();
        public List<StudentRow> students = new ArrayList<>();

        public final Map<String, Double> maxScoreBySubject = new LinkedHashMap<>();

        public DataKind dataKind = DataKind.SCORES;

        /**
         * Relative weights in the order number, name, then one per subject. They are scaled to 100
         * percent. A count other than subjects.size()+2, or a sum that is not positive, falls back
         * to the default split.
         */
        public List<Double> columnWidths = null;

        /**
         * A null or blank value falls back to the default student-name heading.
         */
        public String nameHeader = null;

        public boolean gradeCountsByRow = false;

        public boolean compactCategoryLabels = false;

        public String reportMarker = null;
    }

    public static void exportPdf(File outFile, ReportData data) throws Exception {
        // Delegates with includeCharts set to true.
        exportPdf(outFile, data, true);
    }

    public static void exportPdfFromUnifiedData(File outFile, UnifiedExportData unifiedData) throws Exception {
        // Takes the chart flag from the bundle itself. A null bundle counts as false, so the next
        // overload's null check raises the error.
        exportPdfFromUnifiedData(outFile, unifiedData, unifiedData != null && unifiedData.includeCharts);
    }

    public static void exportPdfFromUnifiedData(File outFile, UnifiedExportData unifiedData, boolean includeCharts) throws Exception {
        Objects.requireNonNull(unifiedData, "unifiedData is required");
        // The cast fails with ClassCastException if reportData holds another type. A null
        // reportData fails the data check in exportPdf.
        exportPdf(outFile, (ReportData) unifiedData.reportData, includeCharts);
    }

    public static void exportPdf(File outFile, ReportData data, boolean includeCharts) throws Exception {
        Objects.requireNonNull(outFile, "outFile is required");
        Objects.requireNonNull(data, "data is required");
        // FileOutputStream truncates any existing file. Try-with-resources closes it even when
        // rendering throws, which can leave a partly written file.
        try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(outFile))) {
            renderToStream(os, data, includeCharts);
            os.flush();
        }
    }

    /**
     * Renders the given markup directly with the same font and bidi setup as the table report.
     */
    public static void exportHtmlPdf(File outFile, String xhtml) throws Exception {
        Objects.requireNonNull(outFile, "outFile is required");
        Objects.requireNonNull(xhtml, "xhtml is required");
        try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(outFile))) {
            renderHtmlToStream(os, xhtml);
            os.flush();
        }
    }

    /**
     * For callers building their own XHTML. A missing resource or a read error yields an empty
     * string instead of an exception.
     */
    public static String getMoeLogoDataUri() {
        try {
            return resourceToDataUri("/images/moe.png", "image/png");
        } catch (Exception ignored) {
            return "";
        }
    }

    private static void renderToStream(OutputStream os, ReportData data, boolean includeCharts) throws Exception {

        // useFont is given a File, so the font is copied out of the classpath on every render.
        // Each call creates a new temp file that is removed only at JVM exit.
        File fontFile = extractResourceToTempFile("/fonts/Cairo-Regular.ttf", "arabic-font", ".ttf");

        // A missing logo gives an empty string and the header's center cell stays blank. A missing
        // font, by contrast, throws.
        String logoDataUri = resourceToDataUri("/images/moe.png", "image/png");

        String xhtml = buildXhtml(logoDataUri, data);

        PdfRendererBuilder builder = new PdfRendererBuilder();

        // This family name must match the font-family declared in the CSS built by buildXhtml.
        builder.useFont(fontFile, "Cairo");
        // ICU splitting and reordering place mixed Arabic and Latin runs in visual order.
        builder.useUnicodeBidiSplitter(new ICUBidiSplitter.ICUBidiSplitterFactory());
        builder.useUnicodeBidiReorderer(new ICUBidiReorderer());

        // With no base URI, relative URLs have nothing to resolve against, which is why the logo
        // is embedded inline.
        builder.withHtmlContent(xhtml, null);
        builder.toStream(os);
        // Layout and PDF writing both happen in this call; nothing reaches os before it.
        builder.run();
    }

    private static void renderHtmlToStream(OutputStream os, String xhtml) throws Exception {
        File fontFile = extractResourceToTempFile("/fonts/Cairo-Regular.ttf", "arabic-font", ".ttf");

        PdfRendererBuilder builder = new PdfRendererBuilder();
        builder.useFont(fontFile, "Cairo");
        builder.useUnicodeBidiSplitter(new ICUBidiSplitter.ICUBidiSplitterFactory());
        builder.useUnicodeBidiReorderer(new ICUBidiReorderer());

        builder.withHtmlContent(xhtml, null);
        builder.toStream(os);
        builder.run();
    }

    private static String buildXhtml(String logoDataUri, ReportData data) {
        // Null lists become empty, so a report with no subjects still renders the name and number
        // columns.
        List<String> subjects = data.subjects == null ? Collections.emptyList() : data.subjects;
        List<StudentRow> students = data.students == null ? Collections.emptyList() : data.students;

        // One pixel size drives the body, header, title and table text alike.
        int unifiedFont = 12;

        ColumnWidthPlan widthPlan = buildWidthPlan(data, subjects);
        double wNo = widthPlan.wNo;
        double wName = widthPlan.wName;
        List<Double> wSubs = widthPlan.wSubjects;

        String rightHeader = headerToSafeXhtml(data.header != null ? data.header.rightHeaderHtml : "");
        String leftHeader = headerToSafeXhtml(data.header != null ? data.header.leftHeaderHtml : "");

        String titleRaw = (data.header != null && data.header.title != null)
                ? data.header.title
                : "تقرير نتائج الطلاب";
        // Only the first two lines are used; any third line is dropped.
        String[] picked = pickTwoTitleLines(titleRaw);

        // The subtitle div is emitted only when the second line is not blank.
        String titleBlock =
                "<div class='title'>" + esc(picked[0]) + "</div>" +
                        ((picked[1] != null && !picked[1].trim().isEmpty())
                                ? "<div class='subtitle'>" + esc(picked[1]) + "</div>"
                                : "");

        StringBuilder thead = new StringBuilder();
        thead.append("<tr>");

        // The table is laid out left-to-right, so columns are emitted in reverse to read right-to-left.
        for (int i = subjects.size() - 1; i >= 0; i--) {
            // buildWidthPlan returns one width per subject, so the 0 fallback only guards the
            // lookup.
            double w = i < wSubs.size() ? wSubs.get(i) : 0;
            thead.append(thX(esc(subjects.get(i)), w));
        }

        String nameHeader = safe(data.nameHeader);
        if (nameHeader.isEmpty()) nameHeader = "اسم الطالب/ة";
        thead.append(thX(esc(nameHeader), wName));
        thead.append(thX("الرقم", wNo));
        thead.append("</tr>");

        StringBuilder tbody = new StringBuilder();
        // Rows keep list order. A null entry still produces a row with empty scores, a blank name
        // and number 0.
        for (StudentRow st : students) {
            tbody.append("<tr>");

            for (int i = subjects.size() - 1; i >= 0; i--) {
                String sub = subjects.get(i);
                // A subject missing from the row's map gives null, which fmtCell turns into an
                // empty cell.
                String val = (st != null && st.scoresBySubject != null) ? st.scoresBySubject.get(sub) : null;
                double w = i < wSubs.size() ? wSubs.get(i) : 0;
                tbody.append(tdCenterX(fmtCell(val), w));
            }

            tbody.append(tdNameX(st != null ? st.studentName : "", wName));
            // The number is stringified and then escaped like any other cell.
            tbody.append(tdCenterX(fmtCell(String.valueOf(st != null ? st.no : 0)), wNo));

            tbody.append("</tr>");
        }

        // The header table itself runs left-to-right with left text, centered logo and right text,
        // while each text cell is set to rtl. The separator rule follows it.
        String headerBlock =
                "  <table class='headerTable'>" +
                        "    <tr>" +
                        "      <td class='h-left'>" + leftHeader + "</td>" +
                        "      <td class='h-center'>" + ((logoDataUri == null || logoDataUri.isEmpty()) ? "" : ("<img class='logo' src='" + logoDataUri + "' alt='' />")) + "      </td>" +
                        "      <td class='h-right'>" + rightHeader + "</td>" +
                        "    </tr>" +
                        "  </table>" +
                        "  <div class='sep'></div>";

        // The -fs-table-paginate setting, together with thead displayed as table-header-group,
        // repeats the column headings on each page, and page-break-inside: avoid keeps each row
        // whole.
        return "<html xmlns='http://www.w3.org/1999/xhtml' lang='ar' dir='rtl'>" +
                "<head>" +
                "  <meta charset='UTF-8' />" +
                "  <style>" +
                "    @page { size: A4 portrait; margin: 10mm 16mm 16mm 16mm; }" +
                "    body { margin:0; padding:0; font-family:'Cairo', Arial, sans-serif; color:#111; font-size:" + unifiedFont + "px; }" +
                "    .headerTable { width:100%; border-collapse:collapse; table-layout:fixed; direction:ltr; }" +
                "    .headerTable td { vertical-align:top; }" +
                "    .h-left   { direction:rtl; text-align:right; font-size:" + unifiedFont + "px; line-height:1.5; width:33%; }" +
                "    .h-center { text-align:center; width:34%; }" +
                "    .h-right  { direction:rtl; text-align:right; font-size:" + unifiedFont + "px; line-height:1.15; width:33%; }" +
                "    .logo { width:120px; height:auto; margin-top:2px; }" +
                "    .sep { margin: 8px 0 12px; border-top: 2px solid #b9c3cf; }" +
                "    .title { text-align:center; font-size:" + unifiedFont + "px; font-weight:700; margin: 0 0 2px; }" +
                "    .subtitle { text-align:center; font-size:" + unifiedFont + "px; font-weight:600; margin: 0 0 14px; }" +

                "    .reportTable { width:100%; margin:0 auto; border-collapse:collapse; table-layout:fixed; direction:ltr; -fs-table-paginate: paginate; }" +
                "    .reportTable thead { display: table-header-group; }" +
                "    .reportTable thead th { background:#1f4e79; color:#fff; font-weight:700; border:1px solid #d0d7e2; padding:7px 6px; font-size:" + unifiedFont + "px; line-height:1.3; white-space:normal; text-align:center; }" +
                "    .reportTable tbody td { border:1px solid #d0d7e2; padding:7px 6px; font-size:" + unifiedFont + "px; line-height:1.35; white-space:normal; }" +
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

                titleBlock +

                "  <table class='reportTable'>" +
                "    <thead>" + thead + "</thead>" +
                "    <tbody>" + tbody + "</tbody>" +
                "  </table>" +
                "</body>" +
                "</html>";
    }

    /**
     * The double is written as is, so the default three-subject width appears as
     * 21.333333333333332%.
     */
    private static String thX(String text, double wPercent) {
        return "<th style='width:" + wPercent + "%'>" + text + "</th>";
    }

    private static String tdCenterX(String text, double wPercent) {
        return "<td class='c' style='width:" + wPercent + "%'>" + text + "</td>";
    }

    private static String tdNameX(String text, double wPercent) {
        // The name is escaped here, so callers pass raw text. td.name drops its padding and .vcell
        // supplies it, letting the table-display divs center the name vertically.
        return "<td class='name' style='width:" + wPercent + "%'><div class='vwrap'><div class='vcell'>" + esc(text) + "</div></div></td>";
    }

    /**
     * Percent widths for one render. A null subject list is replaced with an empty one, so callers
     * can always index by size.
     */
    private static final class ColumnWidthPlan {
        final double wNo;
        final double wName;
        final List<Double> wSubjects;

        ColumnWidthPlan(double wNo, double wName, List<Double> wSubjects) {
            this.wNo = wNo;
            this.wName = wName;
            this.wSubjects = wSubjects == null ? Collections.<Double>emptyList() : wSubjects;
        }
    }

    // Custom widths are ordered: number, name, then one per subject.
    private static ColumnWidthPlan buildWidthPlan(ReportData data, List<String> subjects) {
        int subjectCount = subjects == null ? 0 : subjects.size();

        if (data != null && data.columnWidths != null) {
            List<Double> w = normalizeWidths(data.columnWidths);
            // Example: weights [1,4,5] with one subject sum to 10, scale by 10, and give number
            // 10%, name 40% and subject 50%.
            if (w != null && w.size() == subjectCount + 2) {
                double wNo = w.get(0);
                double wName = w.get(1);
                List<Double> wSubs = new ArrayList<>();
                for (int i = 0; i < subjectCount; i++) wSubs.add(w.get(i + 2));
                return new ColumnWidthPlan(wNo, wName, wSubs);
            }
        }

        // Number 7% and name 29% leave 64% to share equally, so four subjects get 16% each.
        // Math.max avoids dividing by zero; with no subjects the list stays empty and only 36% is
        // assigned.
        double wNo = 7.0;
        double wName = 29.0;
        int n = Math.max(1, subjectCount);
        double wSub = (100.0 - wNo - wName) / n;
        List<Double> wSubs = new ArrayList<>();
        for (int i = 0; i < subjectCount; i++) wSubs.add(wSub);
        return new ColumnWidthPlan(wNo, wName, wSubs);
    }

    // Scales the widths so they add up to 100 percent; nulls and negatives count as zero.
    private static List<Double> normalizeWidths(List<Double> raw) {
        // Returning null tells buildWidthPlan to use the default split.
        if (raw == null || raw.isEmpty()) return null;
        double sum = 0;
        List<Double> clean = new ArrayList<>(raw.size());
        for (Double d : raw) {
            double v = d == null ? 0 : d;
            if (v < 0) v = 0;
            clean.add(v);
            sum += v;
        }
        // An all-zero or all-negative list would divide by zero, so it also falls back to
        // defaults.
        if (sum <= 0) return null;
        double k = 100.0 / sum;
        List<Double> out = new ArrayList<>(clean.size());
        // Example: [2,3,5] sums to 10, k is 10, and the output is [20,30,50].
        for (double v : clean) out.add(v * k);
        return out;
    }

    private static String[] pickTwoTitleLines(String titleRaw) {
        String raw = titleRaw == null ? "" : titleRaw;
        // The pattern accepts both \n and \r\n, and the -1 limit keeps empty lines. Example:
        // "A\r\nB\nC" gives "A" and "B", and C is dropped.
        String[] lines = raw.split("\\r?\\n", -1);
        String a = lines.length > 0 ? normalizeLastPeriodFilterLine(lines[0]) : "";
        String b = lines.length > 1 ? normalizeLastPeriodFilterLine(lines[1]) : "";
        return new String[]{a, b};
    }

    private static String normalizeLastPeriodFilterLine(String line) {
        String x = safe(line);
        if (x.isEmpty()) return "";

        // Lines without the last-period phrase are returned trimmed and otherwise unchanged.
        if (!x.contains("آخر فترة")) return x;

        // Only when the line also has both the semester and period words is the semester's
        // parenthesized value rewritten to the all value; both spacings before the parenthesis are
        // handled.
        if (x.contains("الفصل الدراسي") && x.contains("الفترة")) {
            x = x.replace("الفصل الدراسي (آخر فترة)", "الفصل الدراسي (الكل)");
            x = x.replace("الفصل الدراسي(آخر فترة)", "الفصل الدراسي (الكل)");
        }

        return x;
    }

    private static String safe(String s) {
        // Trims as well as replacing null, so whitespace-only values count as empty.
        return s == null ? "" : s.trim();
    }

    private static String fmtCell(String s) {
        return esc(safe(s));
    }

    private static String esc(String s) {
        if (s == null) return "";
        // The ampersand is replaced first so the entities added afterwards are not escaped a
        // second time.
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    // Escapes the header text while keeping line-break tags.
    private static String headerToSafeXhtml(String html) {
        if (html == null || html.trim().isEmpty()) return "";
        // Raw newlines remain in the text but collapse as whitespace in HTML; only br tags break
        // lines.
        String x = html.replace("\r\n", "\n").replace("\r", "\n");

        // Escaping & first makes entity text in the input show literally.
        x = x.replace("&", "&amp;");
        // The three br spellings are swapped for a placeholder so the next step leaves them
        // intact. Other spellings, such as uppercase BR, end up as visible text, and a literal
        // @@BR@@ in the input also becomes a break.
        x = x.replace("<br/>", "@@BR@@").replace("<br />", "@@BR@@").replace("<br>", "@@BR@@");

        x = x.replace("<", "&lt;").replace(">", "&gt;");
        x = x.replace("@@BR@@", "<br/>");
        return x;
    }

    private static File extractResourceToTempFile(String resourcePath, String prefix, String suffix) throws IOException {
        try (InputStream in = StudentRankingPdf.class.getResourceAsStream(resourcePath)) {
            // A missing font resource aborts the export with FileNotFoundException.
            if (in == null) throw new FileNotFoundException("Resource not found: " + resourcePath);
            File temp = Files.createTempFile(prefix, suffix).toFile();
            temp.deleteOnExit();
            // REPLACE_EXISTING is needed because createTempFile has already created the empty
            // file.
            Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return temp;
        }
    }

    private static String resourceToDataUri(String resourcePath, String mimeType) throws IOException {
        try (InputStream in = StudentRankingPdf.class.getResourceAsStream(resourcePath)) {
            // Unlike the font path, a missing image is not an error; the caller gets an empty
            // string.
            if (in == null) return "";
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = in.read(chunk)) != -1) buffer.write(chunk, 0, read);
            byte[] bytes = buffer.toByteArray();
            return "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString(bytes);
        }
    }
}
