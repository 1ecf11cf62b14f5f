/*
 * Turns a list of GradeInflationResult rows into a right-to-left A4 PDF report. exportPdf opens
 * the output file and passes it to renderToStream. renderToStream copies the bundled Cairo font to
 * a temporary file, builds one XHTML string with buildHtml, and runs the openhtmltopdf builder
 * with ICU bidi support. buildHtml joins a header with the logo as a base64 data URI, a title, the
 * data table and, when asked, a chart page whose two bar charts are drawn with Java2D and embedded
 * as PNG data URIs. Row text goes through esc and header text through headerToSafeXhtml, so the
 * XHTML parser gets well-formed markup.
 */
package helpers.PdfExportUtil;

import com.openhtmltopdf.bidi.support.ICUBidiReorderer;
import com.openhtmltopdf.bidi.support.ICUBidiSplitter;
import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import helpers.GradeInflationResult;

import java.awt.Color;
import java.awt.Font;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.imageio.ImageIO;

/**
 * أداة تصدير تقرير "تحليل تضخم الدرجات" إلى ملف PDF.
 *
 * <p>يستخدم مكتبة <b>openhtmltopdf</b> لتحويل قالب الـ HTML إلى PDF.
 * الصورة الشعار moe.png تُضمَّن كـ Base64 داخل الـ HTML (Data URI).</p>
 *
 * <h3>مصدر الصورة</h3>
 * <p>يفترض وجود الصورة في الكلاسباث بالمسار: {@code /images/moe.png}</p>
 *
 * <h3>مصدر الخط العربي</h3>
 * <p>يفترض وجود خط عربي (Cairo-Regular.ttf) في الكلاسباث بالمسار:
 * {@code /fonts/Cairo-Regular.ttf}</p>
 * <p>ثم يتم تمرير ملف مؤقت للـ Builder عبر useFont(File, family).</p>
 */
public final class GradeInflationPdf {

    /**
     * Private constructor: the class only offers static methods.
     */
    private GradeInflationPdf() {}

    /* ==========================
       Data Model
       ========================== */

    /** حاوية بيانات التقرير */
    public static class ReportData {
        /**
         * Not final, so a caller may replace it or set it to null; buildHeader and buildTitle
         * check for null and fall back to empty text.
         */
        public ReportHeader header = new ReportHeader();
        public final LinkedHashMap<String, String> meta = new LinkedHashMap<>();
        /**
         * Rows are rendered in list order, one table line each; only the first 14 non-null entries
         * are charted.
         */
        public final List<GradeInflationResult> rows = new ArrayList<>();
    }

    /** نصوص الهيدر */
    public static class ReportHeader {
        /**
         * May contain plain text plus the three <br> spellings and <b>…</b>; headerToSafeXhtml
         * escapes every other tag.
         */
        public String rightHeaderHtml = "";
        public String leftHeaderHtml = "";
        /**
         * Text before the first line break becomes the title, a non-blank second line becomes the
         * subtitle, and any further lines are dropped.
         */
        public String title = "تحليل تضخم الدرجات";
    }

    /* ==========================
       Public API
       ========================== */

    /** يولّد ملف PDF فقط. */
    public static void exportPdf(File outFile, ReportData data, boolean includeCharts) throws Exception {
        // Both arguments are checked before the FileOutputStream is created, so null input never
        // creates or truncates the target file.
        Objects.requireNonNull(outFile, "outFile is required");
        Objects.requireNonNull(data, "data is required");

        // try-with-resources closes the file even if rendering throws, but whatever bytes were
        // already written stay in it.
        try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(outFile))) {
            renderToStream(os, data, includeCharts);
            os.flush();
        }
    }

    /* ==========================
       PDF Renderer
       ========================== */

    private static void renderToStream(java.io.OutputStream os, ReportData data, boolean includeCharts) throws Exception {
        // The font is extracted before any HTML is built or written. If the resource is missing,
        // FileNotFoundException ends the export before os receives any bytes.
        File fontFile = extractResourceToTempFile("/fonts/Cairo-Regular.ttf", "arabic-font", ".ttf");

        String html = buildHtml(data, includeCharts);

        PdfRendererBuilder builder = new PdfRendererBuilder();
        // The family name "Cairo" must match the font-family in buildHtml's stylesheet, or the
        // Arabic text falls back to other fonts.
        builder.useFont(fontFile, "Cairo"); // Font-family
        // The ICU splitter and reorderer split mixed Arabic and Latin runs and put them in visual
        // order; without them Arabic text would lay out in logical order.
        builder.useUnicodeBidiSplitter(new ICUBidiSplitter.ICUBidiSplitterFactory());
        builder.useUnicodeBidiReorderer(new ICUBidiReorderer());
        builder.defaultTextDirection(BaseRendererBuilder.TextDirection.RTL);

        // A null base URI is enough because the logo and charts are inline data URIs, so nothing
        // needs resolving against a base location.
        builder.withHtmlContent(html, null);
        builder.toStream(os);
        // run() lays out the document and writes the PDF into os; closing os is left to the
        // caller.
        builder.run();
    }

    /* ==========================
       HTML Builder (Template)
       ========================== */

    private static String buildHtml(ReportData data, boolean includeCharts) throws Exception {
        // If the logo resource is missing, this is an empty string and buildHeader leaves out the
        // img element instead of failing.
        String logoDataUri = resourceToDataUri("/images/moe.png", "image/png");

        String headerBlock = buildHeader(data, logoDataUri);
        String titleBlock  = buildTitle(data);
        String tableBlock  = buildTable(data.rows);
        // The same header and title strings are reused on the chart page, so that page repeats the
        // first page's heading.
        String chartsBlock = includeCharts ? buildChartsPage(headerBlock, titleBlock, data.rows) : "";

        // One pixel size is used for body text, header cells, titles, table cells, chart titles
        // and the chart note; changing FS resizes them all together.
        final int FS = 12;

        return ""
                + "<html xmlns='http://www.w3.org/1999/xhtml' lang='ar' dir='rtl'>"
                + "<head>"
                + "  <meta charset='UTF-8' />"
                + "  <style>"
                + "    @page { size: A4 portrait; margin: 10mm 16mm 16mm 16mm; }"
                + "    html { direction:rtl; }"
                + "    body { margin:0; padding:0; font-family:'Cairo', Arial, sans-serif; color:#111; background:#ffffff; font-size:" + FS + "px; direction:rtl; text-align:right; }"

                + "    .headerTable { width:100%; border-collapse:collapse; table-layout:fixed; direction:ltr; }"
                + "    .headerTable td { vertical-align:top; }"
                + "    .h-left   { direction:rtl; text-align:right; font-size:" + FS + "px; line-height:1.5; width:33%; }"
                + "    .h-center { text-align:center; width:34%; }"
                + "    .h-right  { direction:rtl; text-align:right; font-size:" + FS + "px; line-height:1.15; width:33%; }"
                + "    .logo { width:120px; height:auto; margin-top:2px; }"

                + "    .sep { margin: 8px 0 12px; border-top: 2px solid #b9c3cf; }"
                + "    .title { text-align:center; font-size:" + FS + "px; font-weight:700; margin: 0 0 2px; }"
                + "    .subtitle { text-align:center; font-size:" + FS + "px; font-weight:600; margin: 0 0 14px; }"

                /* جدول البيانات */
                + "    .data { width:100%; margin:0 auto; border-collapse:collapse; table-layout:fixed; direction:ltr; -fs-table-paginate: paginate; }"
                + "    .data thead { display: table-header-group; }"
                + "    .data th { background:#1f4e79; color:#fff; font-weight:700; border:1px solid #d0d7e2; padding:7px 6px; font-size:" + FS + "px; line-height:1.3; white-space:normal; text-align:center; direction:rtl; }"
                + "    .data td { border:1px solid #d0d7e2; padding:7px 6px; font-size:" + FS + "px; line-height:1.35; white-space:normal; text-align:center; direction:rtl; }"
                + "    .data tbody tr:nth-child(even) td { background:#f3f6fb; }"
                + "    .data tr { page-break-inside: avoid; }"

                + "    .subjectCell { text-align:right; direction:rtl; }"

                + "    .statusHigh { color:#9a3412; font-weight:800; }"
                + "    .statusMid { color:#2563eb; font-weight:800; }"
                + "    .statusOk { color:#166534; font-weight:800; }"

                + "    .pageBreak { page-break-before: always; }"
                + "    .chartsTable { width:100%; table-layout:fixed; border-collapse:separate; border-spacing:0 12px; direction:rtl; }"
                + "    .chartsTable td { width:100%; vertical-align:top; }"
                + "    .chartBox { border:1px solid #d0d7e2; border-radius:8px; padding:10px; page-break-inside:avoid; }"
                + "    .chartTitle { text-align:center; font-weight:700; margin:0 0 8px; font-size:" + FS + "px; }"
                + "    .chartBox img { width:100%; height:auto; display:block; }"
                + "    .chartNote { text-align:center; color:#555; font-size:" + FS + "px; margin:18px; }"
                + "  </style>"
                + "</head>"
                + "<body>"
                + headerBlock
                + titleBlock
                + tableBlock
                + chartsBlock
                + "</body></html>";
    }

    /* ==========================
       Builders: هيدر/عنوان/ميتا/جداول
       ========================== */

    private static String buildHeader(ReportData data, String logoDataUri) {
        // A null header is treated as two empty sides. Each side passes through headerToSafeXhtml,
        // so only <br> and <b> survive as markup.
        String rightHeader = headerToSafeXhtml(data.header != null ? data.header.rightHeaderHtml : "");
        String leftHeader  = headerToSafeXhtml(data.header != null ? data.header.leftHeaderHtml  : "");

        // headerTable is styled direction:ltr, so the h-left cell stays at the physical left edge
        // even on an RTL page, and the logo sits in the middle column.
        return ""
                + "  <table class='headerTable'>"
                + "    <tr>"
                + "      <td class='h-left'>" + leftHeader  + "</td>"
                + "      <td class='h-center'>"
                + ((logoDataUri != null && !logoDataUri.isEmpty())
                    ? ("<img class='logo' src='" + logoDataUri + "' alt='' />")
                    : "")
                + "      </td>"
                + "      <td class='h-right'>" + rightHeader + "</td>"
                + "    </tr>"
                + "  </table>"
                + "  <div class='sep'></div>";
    }

    /**
     * Splits the title on LF or CRLF with limit -1. "A\nB\nC" gives title A, subtitle B, and C is
     * dropped. "A\n" gives only title A, because its second element is empty.
     */
    private static String buildTitle(ReportData data) {
        String titleRaw = (data != null && data.header != null && data.header.title != null) ? data.header.title : "";
        String[] titleLines = titleRaw.split("\r?\n", -1);
        String line1 = titleLines.length > 0 ? titleLines[0] : "";
        String line2 = titleLines.length > 1 ? titleLines[1] : "";

        String out = "<div class='title'>" + esc(line1) + "</div>";
        // A second line that is only whitespace yields no subtitle div, so the title keeps its
        // smaller bottom margin.
        if (line2 != null && !line2.trim().isEmpty()) {
            out += "<div class='subtitle'>" + esc(line2) + "</div>";
        }
        return out;
    }

    private static String buildMeta(LinkedHashMap<String,String> meta) {
        if (meta == null || meta.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        sb.append("<table class='meta'>");
        int i=0;
        for (Map.Entry<String,String> e : meta.entrySet()) {
            if (i % 3 == 0) sb.append("<tr>");
            sb.append("<td class='k'>").append(esc(e.getKey())).append("</td>")
              .append("<td>").append(esc(e.getValue())).append("</td>");
            if (i % 3 == 2) sb.append("</tr>");
            i++;
        }
        if (i % 3 != 0) {
            while (i % 3 != 0) { sb.append("<td class='k'></td><td></td>"); i++; }
            sb.append("</tr>");
        }
        sb.append("</table>");
        return sb.toString();
    }

    /**
     * The table is styled direction:ltr, so the first header cell appended shows at the far left.
     * Columns are therefore appended in reverse reading order, ending with the row number at the
     * right. The percentage widths add up to 96.
     */
    private static String buildTable(List<GradeInflationResult> rows) {
        // أعرض الأعمدة: (المادة) ثم (الصف).
        StringBuilder sb = new StringBuilder();
        sb.append("<table class='data'>");
        sb.append("<thead><tr>")
          .append(th("الحالة", 8))
          .append(th("مؤشر التضخم", 10))
                .append(th("التشتت", 8))
                .append(th("98 فأكثر %", 9))
                .append(th("90 فأكثر %", 9))
                .append(th("المتوسط", 8))
                .append(th("العدد", 7))
                .append(th("الفصل", 7))
                .append(th("المادة", 14))
                .append(th("الصف", 11))
                .append(th("الرقم", 5))
                .append("</tr></thead><tbody>");

        // A null list yields a table with only the header row.
        if (rows != null) {
            for (GradeInflationResult r : rows) {
                // The cells must be appended in the same order as the th cells above. Rates get a
                // "%" after fmt, e.g. a high rate of 87.96 shows as "88%".
                sb.append("<tr>")
                        .append(statusTd(r.getStatus()))
                        .append(td(fmt(r.getInflationIndex()) + "%"))
                        .append(td(fmt(r.getStandardDeviation())))
                        .append(td(fmt(r.getFullRate()) + "%"))
                        .append(td(fmt(r.getHighRate()) + "%"))
                        .append(td(fmt(r.getAverage())))
                        .append(td(String.valueOf(r.getStudentCount())))
                        .append(td(cleanFasel(r.getFaselName())))
                        .append(tdClass(r.getSubjectName(), "subjectCell"))
                        .append(td(cleanSaf(r.getSafName())))
                        .append(td(String.valueOf(r.getNo())))
                        .append("</tr>");
            }
        }

        sb.append("</tbody></table>");
        return sb.toString();
    }

    /**
     * The width is written as an inline percentage, and the header text is escaped.
     */
    private static String th(String s, int w) {
        return "<th style='width:" + w + "%'>" + esc(s) + "</th>";
    }

    private static String td(String s) {
        return "<td>" + esc(s) + "</td>";
    }

    private static String tdClass(String s, String cls) {
        return "<td class='" + cls + "'>" + esc(s) + "</td>";
    }

    /**
     * Only two exact status strings get the statusHigh or statusMid colour. Any other value,
     * including null, gets statusOk, and esc shows null as an empty cell.
     */
    private static String statusTd(String s) {
        String cls = "statusOk";
        if ("مرتفع".equals(s)) cls = "statusHigh";
        else if ("متوسط".equals(s)) cls = "statusMid";
        return "<td class='" + cls + "'>" + esc(s) + "</td>";
    }

    /* ==========================
       Charts (أعمدة مجمّعة + شريط لكل مادة)
       ========================== */

    private static String buildChartsPage(String headerBlock, String titleBlock, List<GradeInflationResult> rows) throws Exception {
        // Caps the charts at 14 rows. If there is no chartable row, the page shows only the
        // heading and a note, with no images.
        List<GradeInflationResult> chartRows = firstRows(rows, 14);
        if (chartRows.isEmpty()) {
            return "<div class='pageBreak'></div>" + headerBlock + titleBlock + "<div class='chartNote'>لا توجد بيانات كافية لعرض الشارت !!</div>";
        }

        // Pixel sizes of the PNGs. The chartBox img rule scales them to the box width, so these
        // numbers set the aspect ratio and text sharpness, not the printed size.
        String chart1 = dataUri(buildGroupedBarChart(chartRows, 1000, 340));
        String chart2 = dataUri(buildInflationBarChart(chartRows, 1000, 300));

        return ""
                + "<div class='pageBreak'></div>"
                + headerBlock
                + titleBlock
                + "<table class='chartsTable'>"
                + "<tr><td><div class='chartBox'><div class='chartTitle'>المتوسط ونسب 90 فأكثر و98 فأكثر</div><img alt='' src='" + chart1 + "'/></div></td></tr>"
                + "<tr><td><div class='chartBox'><div class='chartTitle'>مؤشر تضخم الدرجات حسب المادة</div><img alt='' src='" + chart2 + "'/></div></td></tr>"
                + "</table>";
    }

    /**
     * Skips null entries and stops once max rows are collected. For [a, null, b, c] with max 2 it
     * returns [a, b]; a null list gives an empty list.
     */
    private static List<GradeInflationResult> firstRows(List<GradeInflationResult> rows, int max) {
        List<GradeInflationResult> out = new ArrayList<>();
        if (rows == null) return out;
        for (GradeInflationResult r : rows) {
            if (r == null) continue;
            out.add(r);
            if (out.size() >= max) break;
        }
        return out;
    }

    /**
     * Draws three bars per row (average, 90+ rate, 98+ rate) on a 0–100 scale. At 1000×340 the
     * plot area is 900 wide (1000−70−30) and 165 high (340−35−140). The 140px bottom margin leaves
     * room for the rotated labels.
     */
    private static BufferedImage buildGroupedBarChart(List<GradeInflationResult> rows, int width, int height) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        prep(g);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);

        int left = 70, right = 30, top = 35, bottom = 140;
        int chartW = width - left - right;
        int chartH = height - top - bottom;
        g.setColor(new Color(229, 231, 235));
        for (int i = 0; i <= 5; i++) {
            // Six gridlines from the baseline at y=200 (i=0) to the top at y=35 (i=5). Each gets a
            // label i*20 at x=18, so the axis reads 0 to 100.
            int y = top + chartH - (chartH * i / 5);
            g.drawLine(left, y, left + chartW, y);
            g.setColor(new Color(90, 90, 90));
            drawString(g, String.valueOf(i * 20), 18, y + 5);
            g.setColor(new Color(229, 231, 235));
        }

        // Group width is the plot width divided among the rows, never below 28px. With 14 rows:
        // 900/14 = 64, and barW = 64/5 = 12.
        int groupW = Math.max(28, chartW / Math.max(1, rows.size()));
        int barW = Math.max(5, groupW / 5);
        Color[] colors = {new Color(31, 78, 121), new Color(22, 101, 52), new Color(154, 52, 18)};

        for (int i = 0; i < rows.size(); i++) {
            GradeInflationResult r = rows.get(i);
            double[] vals = {r.getAverage(), r.getHighRate(), r.getFullRate()};
            // Centres three bars and two 3px gaps (barW*3+6 wide) inside the group, with at least
            // a 2px offset. With groupW 64 and barW 12: (64−42)/2 = 11, so baseX = 70 + i*64 + 11.
            int baseX = left + i * groupW + Math.max(2, (groupW - (barW * 3 + 6)) / 2);
            for (int j = 0; j < vals.length; j++) {
                // Values are clamped to 0–100 and then scaled to the plot height. For 82.5:
                // round(82.5*165/100) = 136, so the bar spans y=64 to the baseline at 200.
                int h = (int) Math.round(Math.min(100, Math.max(0, vals[j])) * chartH / 100.0);
                int x = baseX + j * (barW + 3);
                int y = top + chartH - h;
                g.setColor(colors[j]);
                g.fillRoundRect(x, y, barW, h, 6, 6);
            }
            g.setColor(new Color(55, 65, 81));
            String label = chartLabel(r, 14);
            // The label is rotated and anchored at the group's centre, 28px below the baseline.
            drawVertical(g, label, left + i * groupW + groupW / 2, top + chartH + 28);
        }

        // The legend starts 390px from the right edge, with entries 125px apart; labels pair with
        // colours by index.
        drawLegend(g, new String[]{"المتوسط", "90 فأكثر", "98 فأكثر"}, colors, width - 390, 15);
        g.dispose();
        return img;
    }

    /**
     * Draws one horizontal bar per row, giving the inflation index on a 0–100 track, with the
     * label on the left and the value on the right.
     */
    private static BufferedImage buildInflationBarChart(List<GradeInflationResult> rows, int width, int height) {
        // The image grows to fit the rows at 22px each plus 50px of margins. With 14 rows, 50+308
        // = 358 replaces the requested 300.
        height = Math.max(height, 25 + 25 + 22 * Math.max(1, rows.size()));
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        prep(g);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);

        int left = 210, right = 75, top = 25, bottom = 25;
        int chartW = width - left - right;
        // With 358px height and 14 rows, (358−50)/14 = 22, so each row is 22px tall with a 15px
        // bar (rowH−7).
        int rowH = Math.max(22, (height - top - bottom) / Math.max(1, rows.size()));

        for (int i = 0; i < rows.size(); i++) {
            GradeInflationResult r = rows.get(i);
            int y = top + i * rowH + 3;
            g.setColor(new Color(55, 65, 81));
            drawString(g, chartLabel(r, 15), 20, y + 16);
            g.setColor(new Color(229, 231, 235));
            g.fillRoundRect(left, y, chartW, rowH - 7, 8, 8);
            // The index is clamped to 0–100 and scaled to the 715px track (1000−210−75). An index
            // of 40 gives round(40*715/100) = 286px.
            int w = (int) Math.round(Math.min(100, Math.max(0, r.getInflationIndex())) * chartW / 100.0);
            g.setColor(new Color(31, 78, 121));
            g.fillRoundRect(left, y, w, rowH - 7, 8, 8);
            g.setColor(new Color(17, 24, 39));
            drawString(g, fmt(r.getInflationIndex()) + "%", left + chartW + 10, y + 16);
        }
        g.dispose();
        return img;
    }

    /**
     * Turns on antialiasing for shapes and text and sets a 17pt font for all text on the chart.
     */
    private static void prep(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(chartFont(17f));
    }

    /**
     * Reads the font from the classpath again on every call. Any failure, or a missing resource,
     * falls back to SansSerif at the rounded size, so charts still render without Cairo.
     */
    private static Font chartFont(float size) {
        try {
            try (InputStream is = GradeInflationPdf.class.getResourceAsStream("/fonts/Cairo-Regular.ttf")) {
                if (is != null) return Font.createFont(Font.TRUETYPE_FONT, is).deriveFont(Font.PLAIN, size);
            }
        } catch (Exception ignored) {}
        return new Font("SansSerif", Font.PLAIN, Math.round(size));
    }

    /**
     * Uses colors[i] for labels[i], so colors must be at least as long as labels. Each swatch is
     * 20×12, and its text starts 28px to the right.
     */
    private static void drawLegend(Graphics2D g, String[] labels, Color[] colors, int x, int y) {
        for (int i = 0; i < labels.length; i++) {
            g.setColor(colors[i]);
            g.fillRoundRect(x + i * 125, y, 20, 12, 4, 4);
            g.setColor(new Color(55, 65, 81));
            drawString(g, labels[i], x + i * 125 + 28, y + 12);
        }
    }

    /**
     * Passes an empty string for null, because Graphics2D.drawString rejects a null string.
     */
    private static void drawString(Graphics2D g, String s, int x, int y) { g.drawString(s == null ? "" : s, x, y); }

    /**
     * Draws on a copy of g so the rotation does not affect later drawing. After the −90° turn, the
     * offset (−92, 5) puts the start of the text 92px below and 5px right of the anchor, and the
     * text reads upward.
     */
    private static void drawVertical(Graphics2D g, String s, int x, int y) {
        Graphics2D gg = (Graphics2D) g.create();
        gg.rotate(-Math.PI / 2, x, y);
        gg.drawString(s == null ? "" : s, x - 92, y + 5);
        gg.dispose();
    }

    /**
     * Encodes the image as PNG in memory and wraps it as a data URI for an img src.
     */
    private static String dataUri(BufferedImage img) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", baos);
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(baos.toByteArray());
    }

    /* ==========================
       Helpers: Resources/Utils
       ========================== */

    /** يقرأ مورد من الكلاسباث ويعيده كـ Data URI. يُستخدم لتضمين moe.png داخل HTML. */
    private static String resourceToDataUri(String resourcePath, String mime) throws IOException {
        // A missing resource gives an empty string rather than an exception, so a missing logo
        // does not stop the export.
        try (InputStream is = GradeInflationPdf.class.getResourceAsStream(resourcePath)) {
            if (is == null) return "";
            byte[] bytes = readAllBytesCompat(is);
            String b64 = Base64.getEncoder().encodeToString(bytes);
            return "data:" + mime + ";base64," + b64;
        }
    }

    /** ينسخ مورد من الكلاسباث إلى ملف مؤقت (لاستخدامه في useFont) */
    private static File extractResourceToTempFile(String resourcePath, String prefix, String suffix) throws IOException {
        // Unlike the logo, a missing font throws. The copy is marked deleteOnExit, so it stays on
        // disk until the JVM exits, and each export makes a new temp file.
        try (InputStream is = GradeInflationPdf.class.getResourceAsStream(resourcePath)) {
            if (is == null) throw new FileNotFoundException("Resource not found: " + resourcePath);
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

    /** يقرأ كل البايتات من الدفق (بديل readAllBytes) */
    private static byte[] readAllBytesCompat(InputStream is) throws IOException {
        // Copies the stream in 8 KB chunks until read returns −1; the caller closes the stream.
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int r;
        while ((r = is.read(buf)) != -1) bos.write(buf, 0, r);
        return bos.toByteArray();
    }

    /** هروب HTML بسيط للنصوص داخل الجداول/الميتا */
    private static String esc(Object v) {
        // Null becomes an empty string. & is replaced first so the entities added by later
        // replacements are not escaped again: "a<b&c" becomes "a&lt;b&amp;c".
        String s = (v == null) ? "" : String.valueOf(v);
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /**
     * نسمح فقط بوسم {@code <br/>} أو {@code <br />} أو {@code <br>} و {@code <b>...</b>}
     * ونحوِل أي وسوم أخرى إلى نص عادي لتجنّب كسر محلّل XHTML.
     */
    private static String headerToSafeXhtml(String htmlLike) {
        // Swaps the allowed tags for placeholders, escapes everything, then puts the tags back in
        // XHTML form. "x<br>y<i>z" becomes "x<br />y&lt;i&gt;z".
        if (htmlLike == null) return "";
        String s = htmlLike;
        // طبيع حالات <br> المختلفة
        s = s.replace("<br/>", "__BR__").replace("<br />", "__BR__").replace("<br>", "__BR__");
        // حافظ على <b>...</b> لو موجودة
        s = s.replace("<b>", "__B0__").replace("</b>", "__B1__");
        // الآن هروب باقي النص
        s = esc(s);
        // رجّع الوسوم المسموحة
        s = s.replace("__BR__", "<br />")
             .replace("__B0__", "<b>")
             .replace("__B1__", "</b>");
        return s;
    }

    /**
     * NaN and infinities print as "0". A value within 0.05 of a whole number prints as that
     * integer, so 87.96 gives "88" rather than "88.0", while 87.94 gives "87.9". Locale.US keeps
     * the decimal point a dot.
     */
    private static String fmt(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v)) return "0";
        // إزالة المنازل العشرية إن كانت 0
        if (Math.abs(v - Math.round(v)) < 0.05) return String.valueOf(Math.round(v));
        return String.format(Locale.US, "%.1f", v);
    }

    /**
     * Trims, then cuts text longer than n to n−1 characters plus an ellipsis, so the result is at
     * most n long. With n=14, a 20-character subject keeps its first 13 characters.
     */
    private static String shortLabel(String s, int n) {
        if (s == null) return "";
        s = s.trim();
        return s.length() <= n ? s : s.substring(0, Math.max(0, n - 1)) + "…";
    }

    /**
     * Adds the saf and fasel numbers to the shortened subject as "saf-fasel", or whichever one
     * exists. A subject with saf "2" and fasel "3" becomes "subject 2-3".
     */
    private static String chartLabel(GradeInflationResult r, int subjectMax) {
        if (r == null) return "";
        String subject = shortLabel(r.getSubjectName(), subjectMax);
        String safNo = arabicOrderNumber(cleanSaf(r.getSafName()));
        String faselNo = arabicOrderNumber(cleanFasel(r.getFaselName()));
        String code = "";
        if (!safNo.isEmpty() && !faselNo.isEmpty()) code = safNo + "-" + faselNo;
        else if (!safNo.isEmpty()) code = safNo;
        else if (!faselNo.isEmpty()) code = faselNo;
        return code.isEmpty() ? subject : (subject + " " + code).trim();
    }

    /**
     * Reduces a name to a number. All digits in it, ASCII or Arabic-Indic, are joined, so "1 / 3"
     * gives "13". With no digits, ordinal words are checked in sequence and the first match
     * returns 1 to 10. No match gives an empty string.
     */
    private static String arabicOrderNumber(String value) {
        if (value == null) return "";
        String s = value.trim().replaceAll("\\s+", " ");
        if (s.isEmpty()) return "";
        String digits = s.replaceAll("[^0-9٠-٩]", "");
        if (!digits.isEmpty()) return toEnglishDigits(digits);
        if (s.contains("الأول") || s.contains("الاول") || s.contains("أول") || s.contains("اول")) return "1";
        if (s.contains("الثاني") || s.contains("ثاني")) return "2";
        if (s.contains("الثالث") || s.contains("ثالث")) return "3";
        if (s.contains("الرابع") || s.contains("رابع")) return "4";
        if (s.contains("الخامس") || s.contains("خامس")) return "5";
        if (s.contains("السادس") || s.contains("سادس")) return "6";
        if (s.contains("السابع") || s.contains("سابع")) return "7";
        if (s.contains("الثامن") || s.contains("ثامن")) return "8";
        if (s.contains("التاسع") || s.contains("تاسع")) return "9";
        if (s.contains("العاشر") || s.contains("عاشر")) return "10";
        return "";
    }

    /**
     * Maps each Arabic-Indic digit to its ASCII digit and leaves every other character as it is.
     */
    private static String toEnglishDigits(String s) {
        if (s == null) return "";
        return s.replace('٠', '0')
                .replace('١', '1')
                .replace('٢', '2')
                .replace('٣', '3')
                .replace('٤', '4')
                .replace('٥', '5')
                .replace('٦', '6')
                .replace('٧', '7')
                .replace('٨', '8')
                .replace('٩', '9');
    }

    /**
     * Collapses whitespace and drops the five-character leading word "الصف ". Only the first
     * matching trailing stage word is rewritten in its "ال" form; other text is returned unchanged
     * apart from spacing.
     */
    private static String cleanSaf(String value) {
        if (value == null) return "";
        String formatted = value.trim().replaceAll("\\s+", " ");
        if (formatted.startsWith("الصف ")) formatted = formatted.substring(5).trim();
        if (formatted.endsWith(" متوسط")) {
            formatted = formatted.substring(0, formatted.length() - " متوسط".length()).trim() + " المتوسط";
        } else if (formatted.endsWith(" ابتدائي")) {
            formatted = formatted.substring(0, formatted.length() - " ابتدائي".length()).trim() + " الابتدائي";
        } else if (formatted.endsWith(" ثانوي")) {
            formatted = formatted.substring(0, formatted.length() - " ثانوي".length()).trim() + " الثانوي";
        }
        return formatted;
    }

    /**
     * Collapses whitespace and drops the six-character leading word "الفصل ", leaving the rest for
     * display or for arabicOrderNumber.
     */
    private static String cleanFasel(String value) {
        if (value == null) return "";
        String formatted = value.trim().replaceAll("\\s+", " ");
        if (formatted.startsWith("الفصل ")) formatted = formatted.substring(6).trim();
        return formatted;
    }
}
