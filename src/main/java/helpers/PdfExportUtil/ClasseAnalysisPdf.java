/*
 * Turns a ReportData into an A4 right-to-left PDF. buildXhtml assembles one XHTML string: a
 * three-cell header with the logo inlined as a data URI, a one- or two-line title, and a paginated
 * table whose columns are written in reverse order. renderToStream then renders that string with
 * openhtmltopdf, the bundled Cairo font and ICU bidi support. When charts are requested and
 * gradeCountsByRow is set, per-row grade counts are collected into GradeSubjectDist and drawn with
 * Java2D into PNGs. Those images are base64-embedded and appended after a page break. All members
 * are static, and the lazily loaded chart font is the only shared state.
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.imageio.ImageIO;

public final class ClasseAnalysisPdf {

    /**
     * Private so the class cannot be instantiated; every entry point is a static method.
     */
    private ClasseAnalysisPdf() {}

    /* =========================
       Models
       ========================= */
    public static class ReportHeader {
        /**
         * Raw header text for one header cell; only the three spellings of the line-break tag
         * survive as markup, and everything else is escaped by headerToSafeXhtml before it reaches
         * the page.
         */
        public String rightHeaderHtml;
        public String leftHeaderHtml;
        /**
         * The first line of the title becomes the bold title and the second becomes the subtitle;
         * pickTwoTitleLines drops any further lines.
         */
        public String title = "تقرير نتائج الطلاب";
    }

    /**
     * One printed table row. The number goes in the rightmost cell and studentName in the name
     * cell. In grade-count mode the name is a group label and the map values are counts rather
     * than scores.
     */
    public static class StudentRow {
        public int no;
        public String studentName;
        /**
         * Keys must match entries of ReportData.subjects exactly; a missing key prints an empty
         * cell and counts as 0 in the charts.
         */
        public final Map<String, String> scoresBySubject = new LinkedHashMap<>();
        public StudentRow(int no, String studentName) {
            this.no = no;
            this.studentName = studentName;
        }
    }

    /**
     * Holds a single constant, which is the default value of ReportData.dataKind.
     */
    public enum DataKind {
        PERCENT // الوحيد
    }

    /**
     * Public mutable holder filled by the caller; buildXhtml treats null subject and student lists
     * as empty rather than failing.
     */
    public static class ReportData {
        public ReportHeader header = new ReportHeader();

        /** أعمدة المواد فقط (لا تحتوي "الرقم" ولا الاسم) */
        public List<String> subjects = new ArrayList<>();

        /**
         * A null entry still produces a table row, with empty score and name cells and the number
         * 0.
         */
        public List<StudentRow> students = new ArrayList<>();
        public DataKind dataKind = DataKind.PERCENT;

        /**
         * عروض الأعمدة (تُحوَّل إلى نسب مئوية مجموعها 100):
         * columnWidths[0]=رقم, [1]=اسم, [2..]=مواد
         * إذا null → يحسب توزيع تلقائي.
         */
        public List<Double> columnWidths = null;

        /** عنوان عمود اسم الطالب/فرع/غياب... */
        public String nameHeader = null; // مثال: "فرع", "الطالب", "الغياب"

        /**
         * تقارير العدّ حسب الصف:
         * في هذه الحالة تكون ReportData.subjects قائمة أعمدة التقدير (ممتاز/جيد جداً/...)
         * وكل صف students[i] يمثل صف (اسم مجموعة) مع قيمة العدد داخل كل عمود.
         */
        public boolean gradeCountsByRow = false;

        /**
         * يختصر تسميات الصفوف الطويلة داخل مخطط التوزيع
         * مثلاً: "1-4 م متوسط" -> "1-4".
         */
        public boolean compactCategoryLabels = false;
    }


    /**
     * Despite its field name, subjects holds chart row labels in display order, and
     * countsBySubject maps each label to its grade-to-count map. The list gives the order and the
     * map gives the values.
     */
    private static final class GradeSubjectDist {
        final List<String> subjects = new ArrayList<>();
        final LinkedHashMap<String, LinkedHashMap<String, Integer>> countsBySubject = new LinkedHashMap<>();
    }

    /**
     * Column widths in percent. A null subject list becomes an empty list so callers can
     * index-guard with size() alone.
     */
    private static final class ColumnWidthPlan {
        final double wNo;
        final double wName;
        final List<Double> wSubjects;

        /**
         * wNo and wName are the number and name columns; wSubjects follows the order of
         * ReportData.subjects, not the reversed display order.
         */
        ColumnWidthPlan(double wNo, double wName, List<Double> wSubjects) {
            this.wNo = wNo;
            this.wName = wName;
            this.wSubjects = wSubjects == null ? Collections.emptyList() : wSubjects;
        }
    }

    /* =========================
       Public API
       ========================= */

    /** التصدير الموحد من UnifiedExportData إلى PDF */
    public static void exportPdfFromUnifiedData(File outFile, UnifiedExportData unifiedData) throws Exception {
        // Takes the chart switch from the data itself; null data yields false here and is then
        // rejected by requireNonNull in the next overload.
        exportPdfFromUnifiedData(outFile, unifiedData, unifiedData != null && unifiedData.includeCharts);
    }

    public static void exportPdfFromUnifiedData(File outFile, UnifiedExportData unifiedData, boolean includeCharts) throws Exception {
        Objects.requireNonNull(unifiedData, "unifiedData is required");
        // reportData must be a ReportData or the cast throws ClassCastException; a null reportData
        // passes the cast and is rejected by exportPdf.
        exportPdf(outFile, (ReportData) unifiedData.reportData, includeCharts);
    }

    /** التصدير الأساسي: يكتب إلى ملف */
    public static void exportPdf(File outFile, ReportData data) throws Exception {
        // Charts are included by default; they still appear only when gradeCountsByRow is set.
        exportPdf(outFile, data, true);
    }

    /** التصدير الأساسي مع خيار تضمين الرسوم البيانية */
    public static void exportPdf(File outFile, ReportData data, boolean includeCharts) throws Exception {
        Objects.requireNonNull(outFile, "outFile is required");
        Objects.requireNonNull(data, "data is required");

        // The output file is opened (created or truncated) before rendering starts;
        // try-with-resources closes it even if rendering throws.
        try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(outFile))) {
            renderToStream(os, data, includeCharts);
            os.flush();
        }
    }

    /** كتابة الـ PDF إلى أي OutputStream */
    private static void renderToStream(OutputStream os, ReportData data, boolean includeCharts) throws Exception {
        // useFont below takes a File, so the bundled font is copied to a new temp file on every
        // export. A missing resource throws FileNotFoundException and aborts the export.
        File fontFile = extractResourceToTempFile("/fonts/Cairo-Regular.ttf", "arabic-font", ".ttf");

        // Inlining the logo as a data URI means the renderer needs no base URI to find it; a
        // missing resource throws here.
        String logoDataUri = resourceToDataUri("/images/moe.png", "image/png");

        String xhtml = buildXhtml(logoDataUri, data, includeCharts);

        PdfRendererBuilder builder = new PdfRendererBuilder();
        // The family name registered here must match the font-family used in the CSS, or text
        // falls back to another font.
        builder.useFont(fontFile, "Cairo");

        // ✅ دعم عربي حقيقي (RTL + Shaping)
        builder.useUnicodeBidiSplitter(new ICUBidiSplitter.ICUBidiSplitterFactory());
        // The splitter and reorderer together handle mixed Arabic and Latin runs in right-to-left
        // order.
        builder.useUnicodeBidiReorderer(new ICUBidiReorderer());

        // A null base URI is enough because every image in the document is an inline data URI.
        builder.withHtmlContent(xhtml, null);
        builder.toStream(os);
        // Renders synchronously into os; flushing and closing are left to the caller, as exportPdf
        // does.
        builder.run();
    }

    /* =========================
       Build XHTML
       ========================= */

    private static String buildXhtml(String logoDataUri, ReportData data, boolean includeCharts) {
        // With an empty subject list the table still has the name and number columns and one row
        // per student.
        List<String> subjects = (data.subjects == null) ? Collections.emptyList() : data.subjects;
        List<StudentRow> students = (data.students == null) ? Collections.emptyList() : data.students;

        int unifiedFont = 12; // ✅ الحجم الموحد الوحيد
        // The plan always holds exactly subjects.size() subject widths, so the index guards below
        // only matter if that changes.
        ColumnWidthPlan widthPlan = buildWidthPlan(data, subjects);
        double wNo = widthPlan.wNo;
        double wName = widthPlan.wName;
        List<Double> wSubs = widthPlan.wSubjects;

        String rightHeader = headerToSafeXhtml(data.header != null ? data.header.rightHeaderHtml : "");
        String leftHeader  = headerToSafeXhtml(data.header != null ? data.header.leftHeaderHtml : "");

        String titleRaw = (data.header != null && data.header.title != null) ? data.header.title : "تقرير نتائج الطلاب";
        // Returns two trimmed lines; a blank second line omits the subtitle div entirely.
        String[] tt = pickTwoTitleLines(titleRaw);
        String titleBlock =
                "<div class='title'>" + esc(tt[0]) + "</div>" +
                (tt[1] == null || tt[1].trim().isEmpty() ? "" : "<div class='subtitle'>" + esc(tt[1]) + "</div>");

        // ===== Table head =====
        StringBuilder thead = new StringBuilder();
        thead.append("<tr>");

        // subjects RTL: iterate reversed
        for (int i = subjects.size() - 1; i >= 0; i--) {
            double w = (i < wSubs.size()) ? wSubs.get(i) : 0.0;
            thead.append(thX(esc(safe(subjects.get(i))), w));
        }

        String nameHdr = safe(data.nameHeader);
        // Blank or null nameHeader falls back to the default label; buildChartsSection uses the
        // same fallback for chart titles.
        if (nameHdr.isEmpty()) nameHdr = "الصف";
        thead.append(thX(esc(nameHdr), wName));

        // Written without esc because it is a constant with no markup characters.
        thead.append(thX("الرقم", wNo));
        thead.append("</tr>");

        // ===== Table body =====
        StringBuilder tbody = new StringBuilder();
        for (StudentRow st : students) {
            tbody.append("<tr>");

            for (int i = subjects.size() - 1; i >= 0; i--) {
                String sub = subjects.get(i);
                // A missing subject key gives null, which fmtCell turns into an empty cell.
                String val = (st == null) ? "" : st.scoresBySubject.get(sub);
                double w = (i < wSubs.size()) ? wSubs.get(i) : 0.0;
                tbody.append(tdCenterX(fmtCell(val), w));
            }

            // The name is passed unescaped because tdNameX escapes it; escaping here as well would
            // show entities literally.
            tbody.append(tdNameX(st != null ? st.studentName : "", wName));
            // A null row prints 0 as its number.
            tbody.append(tdCenterX(fmtCell(String.valueOf(st != null ? st.no : 0)), wNo));

            tbody.append("</tr>");
        }

        // ===== Header block =====
        String headerBlock =
                "<table class='headerTable'><tr>" +
                "<td class='h-left'>" + leftHeader + "</td>" +
                "<td class='h-center'>" +
                    ((logoDataUri == null || logoDataUri.isEmpty()) ? "" : ("<img class='logo' src='" + logoDataUri + "' alt='' />")) +
                "</td>" +
                "<td class='h-right'>" + rightHeader + "</td>" +
                "</tr></table>" +
                "<div class='sep'></div>";

        // Empty when charts are off or buildChartsSection has nothing to show, so no extra page is
        // added.
        String chartsPage = includeCharts ? buildChartsPageSection(headerBlock, titleRaw, data) : "";

        // The markup is kept well-formed XHTML, with self-closing meta, img and br tags and all
        // text escaped. -fs-table-paginate, together with thead as table-header-group, repeats the
        // column header on each page. page-break-inside:avoid keeps table rows and chart boxes
        // from splitting across pages.
        return "<html xmlns='http://www.w3.org/1999/xhtml' lang='ar' dir='rtl'>" +
                "<head>" +
                "<meta charset='UTF-8' />" +
                "<style>" +

                "@page { size:A4 portrait; margin:10mm 16mm 16mm 16mm; }" +

                "body { margin:0; padding:0; font-family:'Cairo', Arial, sans-serif; color:#111; font-size:"
                        + unifiedFont + "px; }" +

                ".headerTable { width:100%; border-collapse:collapse; table-layout:fixed; direction:ltr; }" +
                ".headerTable td { vertical-align:top; }" +

                ".h-left { direction:rtl; text-align:right; font-size:12px; line-height:1.5; width:33%; }" +
                ".h-center { text-align:center; width:34%; }" +
                ".h-right { direction:rtl; text-align:right; font-size:12px; line-height:1.15; width:33%; }" +

                ".logo { width:120px; height:auto; margin-top:2px; }" +

                ".sep { margin:8px 0 12px; border-top:2px solid #b9c3cf; }" +

                ".title { text-align:center; font-size:12px; font-weight:700; margin:0 0 2px; }" +
                ".subtitle { text-align:center; font-size:12px; font-weight:600; margin:0 0 14px; }" +

                ".pageBreak { page-break-before: always; }" +

                ".chartsTable { width:100%; table-layout:fixed; border-collapse:separate; border-spacing:0 12px; }" +
                ".chartsTable td { width:100%; vertical-align:top; }" +
                ".chartBox { border:1px solid #d0d7e2; border-radius:8px; padding:10px; page-break-inside:avoid; }" +
                ".chartTitle { text-align:center; font-weight:700; margin:0 0 8px; font-size:12px; }" +
                ".chartNote { text-align:center; color:#555; font-size:12px; margin-top:6px; }" +
                ".chartBox img { width:100%; height:auto; display:block; }" +

                ".reportTable { width:100%; margin:0 auto; border-collapse:collapse; table-layout:fixed; direction:ltr; " +
                    "-fs-table-paginate: paginate; }" +
                ".reportTable thead { display:table-header-group; }" +

                ".reportTable thead th { background:#1f4e79; color:#fff; font-weight:700; border:1px solid #d0d7e2; " +
                    "padding:7px 6px; font-size:12px; line-height:1.3; white-space:normal; text-align:center; }" +
                ".reportTable tbody td { border:1px solid #d0d7e2; padding:7px 6px; font-size:12px; line-height:1.35; white-space:normal; }" +
                ".reportTable tbody tr:nth-child(even) td { background:#f3f6fb; }" +
                ".reportTable tr { page-break-inside:avoid; }" +

                ".c { text-align:center; }" +
                ".name { text-align:right; direction:rtl; }" +

                /* ✅ عمود الاسم: توسيط عمودي */
                "td.name { padding:0 !important; }" +
                ".vwrap { display:table; width:100%; height:100%; }" +
                ".vcell { display:table-cell; vertical-align:middle; padding:7px 6px; }" +

                "</style>" +
                "</head>" +
                "<body>" +
                headerBlock +
                titleBlock +
                "<table class='reportTable'>" +
                "<thead>" + thead + "</thead>" +
                "<tbody>" + tbody + "</tbody>" +
                "</table>" +
                chartsPage +
                "</body></html>";
    }

    private static String buildChartsPageSection(String headerBlock, String titleRaw, ReportData data) {
        String chartsContent = buildChartsSection(data);
        // Returning early prevents a page break that would lead to a page with only the header.
        if (chartsContent == null || chartsContent.trim().isEmpty()) return "";
        String[] tt = pickTwoTitleLines(titleRaw);
        String titleBlock =
                "<div class='title'>" + esc(tt[0]) + "</div>" +
                (tt[1] == null || tt[1].trim().isEmpty() ? "" : "<div class='subtitle'>" + esc(tt[1]) + "</div>");
        // The charts page starts with a forced page break and repeats the header block and title
        // before the charts.
        return "<div class='pageBreak'></div>" + headerBlock + titleBlock + chartsContent;
    }

    private static String thX(String text, double wPercent) {
        // The double is concatenated as-is, giving values such as 18.0% or 33.333333333333336%;
        // CSS accepts either form.
        return "<th style='width:" + wPercent + "%'>" + text + "</th>";
    }

    /**
     * Text must already be escaped; fmtCell does that for every caller.
     */
    private static String tdCenterX(String text, double wPercent) {
        return "<td class='c' style='width:" + wPercent + "%'>" + text + "</td>";
    }

    /**
     * The cell's own padding is zeroed by td.name and moved to the inner vcell div. The div pair
     * acts as table and table-cell so the name can be vertically centred in tall rows.
     */
    private static String tdNameX(String text, double wPercent) {
        return "<td class='name' style='width:" + wPercent + "%'>" +
                "<div class='vwrap'><div class='vcell'>" + esc(text) + "</div></div>" +
                "</td>";
    }

    /**
     * Explicit widths win only when normalization succeeds and the count matches. Otherwise the
     * number and name columns get 7% and 18%, and the remaining 75% is split evenly, so three
     * subjects get 25% each.
     */
    private static ColumnWidthPlan buildWidthPlan(ReportData data, List<String> subjects) {
        int subjectCount = subjects == null ? 0 : subjects.size();
        if (data != null && data.columnWidths != null) {
            List<Double> w = normalizeWidths(data.columnWidths);
            if (w != null && w.size() == subjectCount + 2) {
                double wNo = w.get(0);
                double wName = w.get(1);
                List<Double> wSubs = new ArrayList<>();
                for (int i = 0; i < subjectCount; i++) {
                    wSubs.add(w.get(i + 2));
                }
                return new ColumnWidthPlan(wNo, wName, wSubs);
            }
        }

        double wNo = 7.0;
        double wName = 18.0;
        double remaining = Math.max(0.0, 100.0 - wNo - wName);
        // With no subjects there is nothing to split, and the plan holds only the two fixed
        // widths.
        double each = subjectCount <= 0 ? 0.0 : (remaining / subjectCount);
        List<Double> wSubs = new ArrayList<>();
        for (int i = 0; i < subjectCount; i++) wSubs.add(each);
        return new ColumnWidthPlan(wNo, wName, wSubs);
    }

    /**
     * Null and negative entries count as 0, and the rest are scaled to sum to 100: [1, 3, 4, 2]
     * sums to 10 and becomes [10, 30, 40, 20]. An empty list or a zero total returns null, so the
     * caller uses the automatic plan.
     */
    private static List<Double> normalizeWidths(List<Double> raw) {
        if (raw == null || raw.isEmpty()) return null;
        double sum = 0.0;
        List<Double> clean = new ArrayList<>(raw.size());
        for (Double d : raw) {
            double v = (d == null || d < 0) ? 0.0 : d;
            clean.add(v);
            sum += v;
        }
        if (sum <= 0.0) return null;
        double k = 100.0 / sum;
        List<Double> out = new ArrayList<>(clean.size());
        for (double v : clean) out.add(v * k);
        return out;
    }

    private static String buildChartsSection(ReportData data) {
        // Charts exist only in grade-count mode; the empty result makes buildChartsPageSection add
        // nothing.
        if (data == null || !data.gradeCountsByRow || data.subjects == null || data.students == null) return "";

        GradeSubjectDist perRow = buildGradeCountsDistributionByRow(data);
        if (perRow.subjects.isEmpty()) {
            // Shown when every row was skipped (blank label, total row or all-zero counts) or when
            // there are no grade columns.
            return "<div class='chartBox'><div class='chartNote'>لا توجد بيانات كافية لعرض الشارت !!</div></div>";
        }

        // Per-grade totals across the same filtered rows feed the final overall chart.
        LinkedHashMap<String, Double> overall = buildOverallGradeCountsFromDist(perRow);
        List<String> gradeColumns = extractGradeColumns(data);

        String overallBar = buildOverallGradeBarPngDataUri(overall, gradeColumns, 900, 420);

        // Rows are split into images of at most 14. For example, 30 rows give parts = 3, covering
        // rows 0–13, 14–27 and 28–29.
        final int CHUNK = 14; // أقصى عدد صفوف في كل مخطط
        List<String> all = new ArrayList<>(perRow.subjects);
        int parts = (int) Math.ceil(all.size() / (double) CHUNK);
        String byLabel = safe(data.nameHeader).isEmpty() ? "الصف" : safe(data.nameHeader);

        StringBuilder sb = new StringBuilder();
        sb.append("<table class='chartsTable'>");
        for (int p = 0; p < parts; p++) {
            int from = p * CHUNK;
            int to = Math.min(all.size(), from + CHUNK);
            if (from >= to) break;

            GradeSubjectDist part = new GradeSubjectDist();
            for (int i = from; i < to; i++) {
                String k = all.get(i);
                part.subjects.add(k);
                // The chunk shares the count maps with perRow rather than copying them; nothing
                // here mutates them.
                part.countsBySubject.put(k, perRow.countsBySubject.get(k));
            }

            // Height grows 42 px per row from a 250 px base and is capped at 860 px. A full chunk
            // of 14 gives 838 px and a single row gives 292 px.
            int dynH = Math.min(860, 250 + (to - from) * 42);
            String barImg = buildGradeDistHorizontalStackedBarPngDataUri(part, gradeColumns, data.compactCategoryLabels, 1100, dynH);

            if (p > 0) {
                // Closes the current table and opens a new one after a page break, so each chunk
                // after the first starts a new page.
                sb.append("</table><div class='pageBreak'></div><table class='chartsTable'>");
            }

            // The (p/parts) suffix is added only when the rows needed more than one image.
            String t = "عدد الطلاب في كل تقدير حسب " + byLabel + (parts > 1 ? (" (" + (p + 1) + "/" + parts + ")") : "");
            sb.append("<tr><td><div class='chartBox'><div class='chartTitle'>")
              .append(esc(t))
              .append("</div><img alt='' src='")
              .append(barImg)
              .append("'/></div></td></tr>");
        }
        // The overall chart always gets its own page after the last per-row chart.
        sb.append("</table><div class='pageBreak'></div><table class='chartsTable'>")
          .append("<tr><td><div class='chartBox'><div class='chartTitle'>إجمالي عدد الطلاب في كل تقدير</div><img alt='' src='")
          .append(overallBar)
          .append("'/></div></td></tr></table>");

        return sb.toString();
    }

    /**
     * Builds one entry per usable row: null rows, blank labels and labels containing either total
     * word are skipped. Each grade column is parsed with parseIntSafe and clamped at 0, and rows
     * summing to 0 are dropped. A repeated label is listed twice, but the map keeps only the later
     * counts, so both entries use them.
     */
    private static GradeSubjectDist buildGradeCountsDistributionByRow(ReportData data) {
        GradeSubjectDist out = new GradeSubjectDist();
        List<String> grades = extractGradeColumns(data);
        if (data == null || data.students == null || grades.isEmpty()) return out;

        for (StudentRow row : data.students) {
            if (row == null) continue;

            String label = safe(row.studentName);
            if (label.isEmpty() || label.contains("المجموع") || label.contains("الإجمالي")) continue;

            LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
            int sum = 0;
            for (String grade : grades) {
                // Non-numeric text counts as 0; "12.6" rounds to 13, and "-3" is clamped to 0 on
                // the next lines.
                int v = parseIntSafe(row.scoresBySubject.get(grade));
                counts.put(grade, Math.max(0, v));
                sum += Math.max(0, v);
            }

            if (sum <= 0) continue;
            out.subjects.add(label);
            out.countsBySubject.put(label, counts);
        }
        return out;
    }

    /**
     * Sums each grade's count across the listed rows. Keys come only from the per-row maps, so
     * they are the grade columns of extractGradeColumns.
     */
    private static LinkedHashMap<String, Double> buildOverallGradeCountsFromDist(GradeSubjectDist dist) {
        LinkedHashMap<String, Double> out = new LinkedHashMap<>();
        if (dist == null) return out;
        for (String row : dist.subjects) {
            LinkedHashMap<String, Integer> counts = dist.countsBySubject.get(row);
            if (counts == null) continue;
            for (Map.Entry<String, Integer> e : counts.entrySet()) {
                out.put(e.getKey(), out.getOrDefault(e.getKey(), 0.0) + Math.max(0, e.getValue()));
            }
        }
        return out;
    }

    /**
     * Builds the chart grade list from the subject headers. It trims and de-duplicates them, drops
     * blanks and the two count-column headers, puts the six known grades first in a fixed order,
     * then adds any other headers in input order. The unhamzated spelling of the second grade is
     * not in the preferred list, so it sorts with the extras.
     */
    private static List<String> extractGradeColumns(ReportData data) {
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        if (data == null || data.subjects == null) return new ArrayList<>();
        for (String s : data.subjects) {
            String h = safe(s);
            if (h.isEmpty()) continue;
            if ("العدد".equals(h) || "عدد الطلاب".equals(h)) continue;
            seen.add(h);
        }

        // ترتيب مرغوب إن وُجد، ثم أي أعمدة إضافية
        List<String> out = new ArrayList<>();
        String[] preferred = {"ممتاز", "جيد جداً", "جيد", "مقبول", "ضعيف", "غائب"};
        for (String p : preferred) {
            // remove returns true only when the grade was present, so each preferred grade is
            // added at most once and never again among the extras.
            if (seen.remove(p)) out.add(p);
        }
        out.addAll(seen);
        return out;
    }

    private static String buildGradeDistHorizontalStackedBarPngDataUri(GradeSubjectDist dist, List<String> gradeColumns, boolean compactLabels, int width, int height) {
        BufferedImage img = drawGradeDistributionHorizontalStacked(dist, gradeColumns, compactLabels, width, height);
        // Encoding failure yields an empty string, leaving the img tag with an empty src.
        return bufferedImageToDataUri(img);
    }

    private static String buildGradePiePngDataUri(LinkedHashMap<String, Double> overall, List<String> gradeColumns, int width, int height) {
        // Draws the donut chart of the overall totals and embeds it as a PNG data URI.
        BufferedImage img = drawGradePieChart(overall, gradeColumns, width, height);
        return bufferedImageToDataUri(img);
    }

    private static String buildOverallGradeBarPngDataUri(LinkedHashMap<String, Double> overall, List<String> gradeColumns, int width, int height) {
        BufferedImage img = drawOverallGradeBarChart(overall, gradeColumns, width, height);
        return bufferedImageToDataUri(img);
    }

    /**
     * Draws one horizontal bar per row, each spanning the full chart width with segments in
     * proportion to that row's own total, so every bar is a 100% stack. maxTotal is used only for
     * the tick labels. Labels sit to the left of the bars, row totals to the right and the grade
     * legend at the bottom.
     */
    private static BufferedImage drawGradeDistributionHorizontalStacked(GradeSubjectDist dist, List<String> gradeColumns, boolean compactLabels, int width, int height) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        try {
            enableQuality(g);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);

            int padL = 170;
            int padR = 80;
            int padT = 30;
            int padB = 40;

            // At least 1, so an empty chunk cannot divide by zero.
            int count = Math.max(1, dist.subjects.size());
            int usableH = Math.max(1, height - padT - padB);
            // Rows get at least 28 px each. With the 838 px height of a full chunk, usableH is 768
            // and step is 54, so barH = min(24, 44) = 24.
            int step = Math.max(28, usableH / count);
            int barH = Math.min(24, step - 10);

            int maxTotal = 1;
            for (String s : dist.subjects) {
                int total = 0;
                Map<String, Integer> m = dist.countsBySubject.get(s);
                if (m != null) {
                    for (String grade : gradeColumns) total += Math.max(0, m.getOrDefault(grade, 0));
                }
                maxTotal = Math.max(maxTotal, total);
            }

            g.setFont(getArabicFont(18f));
            FontMetrics fm = g.getFontMetrics();

            int chartW = Math.max(1, width - padL - padR);
            g.setColor(new Color(215, 222, 232));
            // Five gridlines at 0, 25, 50, 75 and 100% of the chart width; tick labels use integer
            // division, so a maxTotal of 10 prints 0, 2, 5, 7 and 10.
            for (int i = 0; i <= 4; i++) {
                int x = padL + (chartW * i / 4);
                g.drawLine(x, padT, x, height - padB + 4);
                String tick = String.valueOf((maxTotal * i) / 4);
                int tw = fm.stringWidth(tick);
                g.setColor(new Color(91,102,115));
                g.drawString(tick, x - tw / 2, height - 12);
                g.setColor(new Color(215, 222, 232));
            }

            for (int i = 0; i < dist.subjects.size(); i++) {
                String rawLabel = dist.subjects.get(i);
                // Labels go through compactSafFaselLabel when compaction is forced or when the
                // label looks like a class and section name.
                String label = compactLabels || looksLikeSafFaselLabel(rawLabel)
                    ? compactSafFaselLabel(rawLabel)
                    : rawLabel;
                // Centres the bar vertically within its row slot.
                int y = padT + i * step + Math.max(0, (step - barH) / 2);

                // Row label right side (supports multi-line labels)
                g.setColor(new Color(31, 45, 61));
                // Right-aligned 10 px left of the bars; labels that compactSafFaselLabel split
                // into two lines are drawn 13 px apart.
                drawMultilineRightAligned(g, label, padL - 10, y + 3, 13);

                int x = padL;
                Map<String, Integer> m = dist.countsBySubject.get(rawLabel);
                int total = 0;
                if (m != null) {
                    for (String grade : gradeColumns) total += Math.max(0, m.getOrDefault(grade, 0));
                }
                // Guarded to at least 1 so the segment division below never divides by zero.
                total = Math.max(1, total);

                for (String grade : gradeColumns) {
                    int v = (m == null) ? 0 : Math.max(0, m.getOrDefault(grade, 0));
                    // With width 1100 the chart is 850 px wide; counts 5, 3 and 2 (total 10) give
                    // segments of 425, 255 and 170 px.
                    int segW = (int) Math.round((chartW * v) / (double) total);
                    // Small non-zero counts still show a 2 px sliver. The clamp then trims any
                    // segment that would run past the bar end after rounding or slivers.
                    if (v > 0 && segW < 2) segW = 2;
                    if (x + segW > padL + chartW) segW = (padL + chartW) - x;
                    if (segW <= 0) continue;

                    g.setColor(colorForGradeLabel(grade));
                    g.fillRoundRect(x, y, segW, barH, 10, 10);

                    String txt = String.valueOf(v);
                    g.setFont(getArabicFont(20f));
                    FontMetrics vfm = g.getFontMetrics();
                    // The count is printed inside a segment only when the segment is wider than
                    // the text plus 10 px.
                    if (segW > vfm.stringWidth(txt) + 10) {
                        g.setColor(Color.WHITE);
                        drawCentered(g, txt, x + segW / 2, y + (barH + vfm.getAscent()) / 2 - 2);
                    }

                    x += segW;
                }

                g.setColor(new Color(184, 194, 206));
                // The outline spans the full chart width, framing the stack even when rounding
                // leaves a gap at the end.
                g.drawRoundRect(padL, y, chartW, barH, 10, 10);

                g.setColor(new Color(74, 85, 99));
                String totalTxt = String.valueOf(total);
                g.drawString(totalTxt, padL + chartW + 8, y + (barH + fm.getAscent()) / 2 - 2);
            }

            // The legend lists every grade column, including grades with no count in this chunk.
            drawGradeLegend(g, gradeColumns, width, height);

            // ✅ الإطار
            g.setColor(new Color(199, 209, 222));
            g.setStroke(new BasicStroke(1.4f));
            // Outer frame inset 10 px from every edge.
            g.drawRoundRect(10, 10, width - 20, height - 20, 16, 16);

            return img;
        } finally {
            g.dispose();
        }
    }

    /**
     * Draws one bar per grade whose rounded total is above 0, in gradeColumns order, scaled to the
     * largest total. Unlike the stacked chart, bar lengths are comparable across grades.
     */
    private static BufferedImage drawOverallGradeBarChart(LinkedHashMap<String, Double> overall, List<String> gradeColumns, int width, int height) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        try {
            enableQuality(g);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);

            List<String> activeGrades = new ArrayList<>();
            int maxValue = 0;
            for (String grade : gradeColumns) {
                int v = (int) Math.round(Math.max(0, overall.getOrDefault(grade, 0.0)));
                if (v > 0) {
                    activeGrades.add(grade);
                    maxValue = Math.max(maxValue, v);
                }
            }

            // With no positive totals, the image shows only the centred message and no frame.
            if (activeGrades.isEmpty()) {
                g.setColor(new Color(85,85,85));
                g.setFont(getArabicFont(16f));
                drawCentered(g, "لا توجد بيانات كافية لعرض الشارت !!", width / 2, height / 2);
                return img;
            }

            int padL = 190;
            int padR = 90;
            int padT = 34;
            int padB = 42;
            int count = activeGrades.size();
            int usableH = Math.max(1, height - padT - padB);
            // Each bar gets at least 42 px of height.
            int step = Math.max(42, usableH / Math.max(1, count));
            int barH = Math.min(28, step - 12);
            int chartW = Math.max(1, width - padL - padR);

            g.setFont(getArabicFont(16f));
            FontMetrics fm = g.getFontMetrics();

            // Vertical axis ticks/gridlines
            g.setColor(new Color(215, 222, 232));
            for (int i = 0; i <= 4; i++) {
                int x = padL + (chartW * i / 4);
                g.drawLine(x, padT, x, height - padB + 4);
                String tick = String.valueOf((maxValue * i) / 4);
                int tw = fm.stringWidth(tick);
                g.setColor(new Color(91,102,115));
                g.drawString(tick, x - tw / 2, height - 12);
                g.setColor(new Color(215, 222, 232));
            }

            for (int i = 0; i < activeGrades.size(); i++) {
                String grade = activeGrades.get(i);
                int value = (int) Math.round(Math.max(0, overall.getOrDefault(grade, 0.0)));
                int y = padT + i * step + Math.max(0, (step - barH) / 2);

                g.setColor(new Color(31, 45, 61));
                // Right-aligns the grade name so it ends 12 px left of the bars.
                int labelX = padL - 12 - fm.stringWidth(grade);
                g.drawString(grade, labelX, y + (barH + fm.getAscent()) / 2 - 2);

                // The chart width is 900 - 190 - 90 = 620; totals of 40 and 20 give bars of 620
                // and 310 px.
                int barW = (int) Math.round((chartW * value) / (double) Math.max(1, maxValue));
                if (value > 0 && barW < 2) barW = 2;

                g.setColor(colorForGradeLabel(grade));
                g.fillRoundRect(padL, y, barW, barH, 10, 10);
                g.setColor(new Color(184, 194, 206));
                g.drawRoundRect(padL, y, chartW, barH, 10, 10);

                g.setColor(new Color(74, 85, 99));
                String valueTxt = String.valueOf(value);
                g.drawString(valueTxt, padL + chartW + 8, y + (barH + fm.getAscent()) / 2 - 2);
            }

            // Rounded frame
            g.setColor(new Color(199, 209, 222));
            g.setStroke(new BasicStroke(1.4f));
            g.drawRoundRect(10, 10, width - 20, height - 20, 16, 16);

            return img;
        } finally {
            g.dispose();
        }
    }

    /**
     * Draws slices clockwise from the top in gradeColumns order. A white hole of 45% of the
     * diameter turns the pie into a donut, with the total in its centre. A legend on the right
     * shows each non-zero grade with its percentage.
     */
    private static BufferedImage drawGradePieChart(LinkedHashMap<String, Double> overall, List<String> gradeColumns, int width, int height) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        try {
            enableQuality(g);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);

            double sum = 0.0;
            for (String grade : gradeColumns) sum += Math.max(0, overall.getOrDefault(grade, 0.0));
            if (sum <= 0) {
                g.setColor(new Color(85, 85, 85));
                g.setFont(getArabicFont(16f));
                drawCentered(g, "لا توجد بيانات كافية لعرض الشارت !!", width / 2, height / 2);
                return img;
            }

            // The diameter is limited by both the height (leaving 70 px) and the left half of the
            // width.
            int pieSize = Math.min(height - 70, width / 2 - 40);
            int pieX = 40;
            int pieY = Math.max(20, (height - pieSize) / 2);

            double start = 90.0;
            g.setFont(getArabicFont(13f));
            for (String grade : gradeColumns) {
                double value = Math.max(0.0, overall.getOrDefault(grade, 0.0));
                if (value <= 0) continue;
                // Negative extents run clockwise in Java2D: with a sum of 40, a value of 10 spans
                // -90°, and start advances so the next slice begins where this one ends.
                double extent = -(value * 360.0 / sum); // clockwise

                g.setColor(colorForGradeLabel(grade));
                g.fill(new java.awt.geom.Arc2D.Double(pieX, pieY, pieSize, pieSize, start, extent, java.awt.geom.Arc2D.PIE));
                start += extent;
            }

            g.setColor(Color.WHITE);
            int hole = (int) (pieSize * 0.45);
            g.fillOval(pieX + (pieSize - hole) / 2, pieY + (pieSize - hole) / 2, hole, hole);
            g.setColor(new Color(35, 47, 62));
            g.setFont(getArabicFont(20f));
            drawCentered(g, String.valueOf((int) Math.round(sum)), pieX + pieSize / 2, pieY + pieSize / 2 + 6);

            int lx = pieX + pieSize + 45;
            int ly = pieY + 10;
            g.setFont(getArabicFont(20f));
            FontMetrics fm = g.getFontMetrics();

            for (String grade : gradeColumns) {
                double value = Math.max(0.0, overall.getOrDefault(grade, 0.0));
                if (value <= 0) continue;
                // Percentages are of the grade-column sum; for example, 10 of 30 gives 33.33 after
                // formatPercentSmart.
                double pct = (value * 100.0) / sum;

                g.setColor(colorForGradeLabel(grade));
                g.fillRoundRect(lx, ly, 18, 18, 6, 6);
                g.setColor(new Color(35, 47, 62));
                String text = grade + " - " + formatPercentSmart(pct) + "%";
                g.drawString(text, lx + 28, ly + fm.getAscent() + 1);
                ly += 28;
            }

            // Rounded frame
            g.setColor(new Color(199, 209, 222));
            g.setStroke(new BasicStroke(1.4f));
            g.drawRoundRect(10, 10, width - 20, height - 20, 16, 16);

            return img;
        } finally {
            g.dispose();
        }
    }

    private static void drawGradeLegend(Graphics2D g, List<String> gradeColumns, int width, int height) {
        g.setFont(getArabicFont(12f));
        FontMetrics fm = g.getFontMetrics();
        int x = 24;
        int y = height - 14;
        for (String grade : gradeColumns) {
            int tw = fm.stringWidth(grade);
            if (x + 22 + tw > width - 24) {
                y -= 22;
                x = 24;
            }
            g.setColor(colorForGradeLabel(grade));
            g.fillRoundRect(x, y - 11, 14, 14, 5, 5);
            g.setColor(new Color(45, 57, 71));
            g.drawString(grade, x + 20, y);
            x += 28 + tw;
        }
    }

    /**
     * Treats a label as a class and section name if it contains the class word together with a
     * hyphen, or contains either section word.
     */
    private static boolean looksLikeSafFaselLabel(String raw) {
        String s = safe(raw);
        return !s.isEmpty()
                && ((s.contains("الصف") && s.contains("-"))
                || s.contains("الفصل")
                || s.contains("فصل"));
    }

    /**
     * First tries toSafFaselCode; for example, the sample label from the field comment splits into
     * "1" and "4 ..." and becomes "1-4". Failing that, text around a hyphen becomes a two-line
     * label: the first word after the class prefix, then the right part without its section word.
     * Otherwise only the class prefix is removed.
     */
    private static String compactSafFaselLabel(String raw) {
        String s = safe(raw);
        if (s.isEmpty()) return s;

        String code = toSafFaselCode(s);
        if (!code.isEmpty()) return code;

        String[] parts = s.split("\\s*-\\s*");
        if (parts.length >= 2) {
            String left = safe(parts[0]).replaceFirst("^الصف\\s+", "").trim();
            if (left.contains(" ")) {
                left = left.split("\\s+", 2)[0];
            }
            String right = safe(parts[1]).replaceFirst("^(الفصل|فصل)\\s*", "").trim();
            return left + "\n" + right;
        }
        return s.replaceFirst("^الصف\\s+", "").trim();
    }

    private static String toSafFaselCode(String raw) {
        // En and em dashes are normalised to a hyphen so the split below also recognises them.
        String s = safe(raw)
                .replace("—", "-")
                .replace("–", "-");
        if (s.isEmpty()) return "";

        s = s.replaceFirst("^الصف\\s+", "").trim();
        String[] parts = s.split("\\s*-\\s*");

        Integer faselNo = null;
        if (parts.length >= 2) {
            faselNo = extractFirstInt(parts[1]);
        } else {
            // Without a hyphen, the section words are blanked out and the first number left in the
            // text is taken as the section number.
            faselNo = extractFirstInt(s.replaceAll("(الفصل|فصل|ف)\\s*", " "));
        }

        String gradePart = (parts.length >= 1 ? safe(parts[0]) : s).trim();
        String firstToken = gradePart.contains(" ") ? gradePart.split("\\s+", 2)[0] : gradePart;
        // The first word of the left part gives the class number, either as an ordinal word or as
        // a digit run.
        Integer safNo = arabicOrdinalToInt(firstToken);

        // Returns a code only when both numbers were found and are positive; otherwise the caller
        // falls back to text compaction.
        if (safNo == null || faselNo == null || safNo <= 0 || faselNo <= 0) return "";
        return safNo + "-" + faselNo;
    }

    /**
     * Java's \d matches only ASCII 0–9 unless UNICODE_CHARACTER_CLASS is set, so the first ASCII
     * digit run is taken. A run too long for int makes parseInt throw, and the catch returns null.
     */
    private static Integer extractFirstInt(String s) {
        if (s == null) return null;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)").matcher(s);
        if (!m.find()) return null;
        try {
            String token = m.group(1);
            StringBuilder ascii = new StringBuilder();
            for (int i = 0; i < token.length(); i++) {
                char ch = token.charAt(i);
                if (Character.isDigit(ch)) {
                    int v = Character.getNumericValue(ch);
                    if (v >= 0 && v <= 9) ascii.append((char) ('0' + v));
                }
            }
            if (ascii.length() == 0) return null;
            return Integer.parseInt(ascii.toString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Normalises the hamzated alef, strips the definite article and maps ordinal stems for 1–10 by
     * prefix. The stems for 2, 3 and 8 share two letters and are told apart by the third. Anything
     * else falls back to the first ASCII digit run.
     */
    private static Integer arabicOrdinalToInt(String token) {
        String t = safe(token).replace("أ", "ا");
        if (t.startsWith("ال")) t = t.substring(2);

        if (t.startsWith("اول")) return 1;
        if (t.startsWith("ثان")) return 2;
        if (t.startsWith("ثال")) return 3;
        if (t.startsWith("راب")) return 4;
        if (t.startsWith("خام")) return 5;
        if (t.startsWith("ساد")) return 6;
        if (t.startsWith("ساب")) return 7;
        if (t.startsWith("ثام")) return 8;
        if (t.startsWith("تاس")) return 9;
        if (t.startsWith("عاش")) return 10;
        return extractFirstInt(t);
    }

    /**
     * Null or unparsable input gives 0, and fractional values round half up through Math.round.
     */
    private static int parseIntSafe(String s) {
        try {
            Double d = tryParseNumber(s);
            return d == null ? 0 : (int) Math.round(d);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Strips percent signs and commas, then keeps digits (any Unicode decimal digit mapped to
     * 0–9), the first ASCII or Arabic decimal separator, and a minus only before any digit. For
     * example, "1,234.5%" gives 1234.5, "1.2.3" gives 1.23, and a lone "-" or "." gives null.
     */
    private static Double tryParseNumber(String raw) {
        String s = safe(raw);
        if (s.isEmpty()) return null;
        s = s.replace("٪", "").replace("%", "").replace(",", "").trim();
        StringBuilder out = new StringBuilder();
        boolean dotSeen = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (Character.isDigit(ch)) {
                int v = Character.getNumericValue(ch);
                if (v >= 0 && v <= 9) out.append((char) ('0' + v));
            } else if ((ch == '.' || ch == '٫') && !dotSeen) {
                out.append('.');
                dotSeen = true;
            } else if (ch == '-' && out.length() == 0) {
                out.append('-');
            }
        }
        if (out.length() == 0 || "-".equals(out.toString()) || ".".equals(out.toString())) return null;
        try {
            return Double.parseDouble(out.toString());
        } catch (Exception e) {
            return null;
        }
    }

    private static String[] pickTwoTitleLines(String titleRaw) {
        // The -1 limit keeps empty lines, so a title starting with a newline gives an empty first
        // line; \r?\n handles both line-ending styles.
        String[] lines = ((titleRaw == null) ? "" : titleRaw).split("\\r?\\n", -1);
        String l1 = lines.length > 0 ? safe(lines[0]) : "";
        String l2 = lines.length > 1 ? safe(lines[1]) : "";
        return new String[]{l1, l2};
    }

    private static String fmtCell(String s) {
        // Trims before escaping, so surrounding spaces never reach the cell.
        return esc(safe(s));
    }

    private static String safe(String s) {
        return (s == null) ? "" : s.trim();
    }

    /**
     * The ampersand is replaced first so the entities added afterwards are not escaped twice;
     * newlines become XHTML line breaks.
     */
    private static String esc(String s) {
        String x = (s == null) ? "" : s;
        return x.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;")
                .replace("\n", "<br/>");
    }

    /**
     * The three line-break spellings are swapped for a placeholder, everything is escaped, and the
     * placeholder becomes a self-closing break. Any other tag appears as literal text, and
     * placeholder text already in the input also becomes a break.
     */
    private static String headerToSafeXhtml(String html) {
        String x = (html == null) ? "" : html;
        x = x.replace("<br>", "__BR__").replace("<br/>", "__BR__").replace("<br />", "__BR__");
        x = esc(x);
        x = x.replace("__BR__", "<br/>");
        return x;
    }

    /**
     * Gives each known grade a fixed colour, shared by the bars, slices and legends; both
     * spellings of the second grade match, and unknown labels are grey.
     */
    private static Color colorForGradeLabel(String grade) {
        String g = safe(grade);
        if ("ممتاز".equals(g)) return new Color(46, 125, 50);
        if ("جيد جداً".equals(g) || "جيد جدا".equals(g)) return new Color(21, 101, 192);
        if ("جيد".equals(g)) return new Color(2, 136, 209);
        if ("مقبول".equals(g)) return new Color(249, 168, 37);
        if ("ضعيف".equals(g)) return new Color(239, 108, 0);
        if ("غائب".equals(g)) return new Color(198, 40, 40);
        return new Color(96, 125, 139);
    }

    /**
     * Prints whole numbers without decimals (25.0 gives "25") and one-decimal values with one
     * digit (12.5 gives "12.5"). Anything else gets two decimals with trailing zeros removed:
     * 33.333 gives "33.33", and 12.504 gives "12.50" and then "12.5".
     */
    private static String formatPercentSmart(double v) {
        if (Math.abs(v - Math.rint(v)) < 1e-9) return String.valueOf((int) Math.rint(v));
        if (Math.abs(v * 10 - Math.rint(v * 10)) < 1e-9) return String.format(java.util.Locale.US, "%.1f", v);
        return String.format(java.util.Locale.US, "%.2f", v).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /**
     * Turns on antialiasing for shapes and text so the rounded bars and Arabic glyphs stay smooth
     * once the PNG is scaled in the PDF.
     */
    private static void enableQuality(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    }

    /**
     * Centres only horizontally; baselineY is the text baseline, not its middle.
     */
    private static void drawCentered(Graphics2D g, String text, int cx, int baselineY) {
        FontMetrics fm = g.getFontMetrics();
        g.drawString(text, cx - fm.stringWidth(text) / 2, baselineY);
    }

    /**
     * Each line is trimmed and right-aligned at rightX. Adding the ascent to firstBaseline makes
     * that value act as the top of the first line, and later lines move down by lineGap.
     */
    private static void drawMultilineRightAligned(Graphics2D g, String text, int rightX, int firstBaseline, int lineGap) {
        String[] lines = (text == null ? "" : text).split("\\n", -1);
        FontMetrics fm = g.getFontMetrics();
        int y = firstBaseline + fm.getAscent();
        for (String line : lines) {
            String s = safe(line);
            int x = rightX - fm.stringWidth(s);
            g.drawString(s, x, y);
            y += lineGap;
        }
    }

    /**
     * Volatile so the double-checked locking in getArabicFont publishes the fully created font to
     * other threads.
     */
    private static volatile Font AR_BASE_FONT;

    /**
     * Loads the bundled font once and derives each requested size from it. If the resource is
     * missing or unreadable, a font requested by name is used instead, and any failure while
     * deriving returns a SansSerif font of that size.
     */
    private static Font getArabicFont(float size) {
        try {
            if (AR_BASE_FONT == null) {
                synchronized (ClasseAnalysisPdf.class) {
                    if (AR_BASE_FONT == null) {
                        try (InputStream in = ClasseAnalysisPdf.class.getResourceAsStream("/fonts/Cairo-Regular.ttf")) {
                            if (in != null) {
                                Font f = Font.createFont(Font.TRUETYPE_FONT, in);
                                AR_BASE_FONT = f;
                            }
                        } catch (Exception ignore) {}
                        if (AR_BASE_FONT == null) AR_BASE_FONT = new Font("Cairo", Font.PLAIN, 12);
                    }
                }
            }
            return AR_BASE_FONT.deriveFont(Font.PLAIN, size);
        } catch (Exception e) {
            return new Font("SansSerif", Font.PLAIN, (int) size);
        }
    }

    /**
     * Any encoding failure returns an empty string instead of throwing.
     */
    private static String bufferedImageToDataUri(BufferedImage img) {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            ImageIO.write(img, "png", bos);
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(bos.toByteArray());
        } catch (Exception e) {
            return "";
        }
    }

    /* =========================
       Resource helpers
       ========================= */

    private static String resourceToDataUri(String resourcePath, String mimeType) throws IOException {
        // Throws FileNotFoundException when the resource is absent, which stops the export.
        byte[] bytes = readAllBytesCompat(resourcePath);
        return "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * The temp file is created before the resource is opened, so it exists until the JVM exits
     * even when the resource is missing; deleteOnExit removes it only then.
     */
    private static File extractResourceToTempFile(String resourcePath, String prefix, String suffix) throws IOException {
        File tmp = File.createTempFile(prefix, suffix);
        tmp.deleteOnExit();

        try (InputStream in = ClasseAnalysisPdf.class.getResourceAsStream(resourcePath);
             OutputStream out = new FileOutputStream(tmp)) {

            if (in == null) throw new FileNotFoundException("Missing resource: " + resourcePath);

            // Copies in 8 KB blocks until read returns -1 at the end of the stream.
            byte[] buf = new byte[8192];
            int r;
            while ((r = in.read(buf)) != -1) out.write(buf, 0, r);
        }

        return tmp;
    }

    /**
     * Reads the whole resource into memory with a manual 8 KB copy loop; a missing resource throws
     * FileNotFoundException.
     */
    private static byte[] readAllBytesCompat(String resourcePath) throws IOException {
        try (InputStream in = ClasseAnalysisPdf.class.getResourceAsStream(resourcePath);
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {

            if (in == null) throw new FileNotFoundException("Missing resource: " + resourcePath);

            byte[] buf = new byte[8192];
            int r;
            while ((r = in.read(buf)) != -1) bos.write(buf, 0, r);
            return bos.toByteArray();
        }
    }
}
