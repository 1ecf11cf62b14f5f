/*
 * Renders a dashboard of per-subject statistics as a right-to-left Arabic A4 PDF. The public entry
 * points take a UnifiedExportData wrapper or a DashboardReport, and either ask the user for a
 * target file through a JavaFX save dialog or write to a given File. Rendering builds one XHTML
 * string: a header table with an optional logo, the title, a summary bar, a subject table and a
 * charts page. openhtmltopdf turns it into a PDF using a font copied to a temp file and ICU bidi
 * support. Both charts are drawn with Java2D, encoded to PNG and inlined as base64 data URIs.
 * Chart text uses one lazily loaded AWT font kept in a shared static field.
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
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javafx.stage.FileChooser;
import javafx.stage.Window;

import javax.imageio.ImageIO;

public final class GeneralStatisticsPdf {

    /**
     * Private constructor so the class cannot be instantiated; every method is static and the
     * nested model classes are static too.
     */
    private GeneralStatisticsPdf() {}

    /**
     * Base AWT font for chart text, filled on the first call to getArabicFont under double-checked
     * locking. It is volatile so other threads see a fully built Font. Once set it is never
     * cleared, so later calls only derive sizes from it.
     */
    private static volatile Font AR_BASE_FONT;

    /**
     * Dialog-based entry point. It returns false when the user cancels or rendering fails. It
     * throws NullPointerException for null data and IllegalArgumentException for any kind other
     * than DASHBOARD_REPORT. The cast throws ClassCastException if pdfDashboardReport holds
     * another type. A null report passes the cast and is then rejected by exportDashboardPdf.
     */
    public static boolean exportPdfFromUnifiedData(Window owner, UnifiedExportData unifiedData) {
        Objects.requireNonNull(unifiedData, "unifiedData is required");

        if (unifiedData.kind != UnifiedExportData.Kind.DASHBOARD_REPORT) {
            throw new IllegalArgumentException("Only DASHBOARD_REPORT is supported in GeneralStatisticsPdf.");
        }
        return exportDashboardPdf(owner, (DashboardReport) unifiedData.pdfDashboardReport);
    }

    /**
     * File-based twin of the dialog entry point with the same kind check. Failures propagate as
     * exceptions instead of a false return, so callers must handle them.
     */
    public static void exportPdfFromUnifiedData(File outFile, UnifiedExportData unifiedData) throws Exception {
        Objects.requireNonNull(unifiedData, "unifiedData is required");

        if (unifiedData.kind != UnifiedExportData.Kind.DASHBOARD_REPORT) {
            throw new IllegalArgumentException("Only DASHBOARD_REPORT is supported in GeneralStatisticsPdf.");
        }
        exportDashboardPdf(outFile, (DashboardReport) unifiedData.pdfDashboardReport);
    }

    // ======================================================================================
    // ✅ Helpers
    // ======================================================================================

    private static String bufferedImageToDataUri(BufferedImage img) {
        // Encodes the image as PNG in memory and prefixes the data URI header so the result can go
        // straight into an img src. Any encoding failure is rethrown unchecked, which aborts the
        // whole PDF render rather than leaving a broken image.
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            ImageIO.write(img, "png", baos);
            String b64 = Base64.getEncoder().encodeToString(baos.toByteArray());
            return "data:image/png;base64," + b64;
        } catch (Exception e) {
            throw new RuntimeException("Failed to encode PNG", e);
        }
    }

    /**
     * Called first on each chart Graphics2D, before any drawing, so rounded bars and glyph edges
     * come out antialiased. Hints set after a shape is drawn would not affect that shape.
     */
    private static void enableQuality(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    }

    /**
     * Centers text horizontally on centerX using the width measured in the current font, so
     * callers must set the font first; y is the baseline. Null is drawn as empty. Multi-line text
     * is split on '\n' with trailing empty lines kept, and the first baseline moves up by half the
     * block height. Example: three lines at line height 20 give startY = y - 20 and baselines at
     * y-20, y and y+20, so the block is vertically centered on y. Each line is trimmed before it
     * is measured.
     */
    private static void drawCentered(Graphics2D g, String text, int centerX, int y) {
        if (text == null) text = "";
        if (text.indexOf('\n') >= 0) {
            String[] ls = text.split("\n", -1);
            FontMetrics fm = g.getFontMetrics();
            int lh = fm.getHeight();
            int startY = y - (int) Math.round(((ls.length - 1) * (double) lh) / 2.0);
            for (int i = 0; i < ls.length; i++) {
                String ln = ls[i] == null ? "" : ls[i].trim();
                int w = fm.stringWidth(ln);
                g.drawString(ln, centerX - (w / 2), startY + i * lh);
            }
        } else {
            FontMetrics fm = g.getFontMetrics();
            int w = fm.stringWidth(text);
            g.drawString(text, centerX - (w / 2), y);
        }
    }

    /**
     * Maps ASCII 0-9 to Arabic-Indic digits and copies every other character unchanged. Example:
     * "12.5" becomes "١٢.٥" with the ASCII dot left in place. Null yields "".
     */
    private static String toArabicDigits(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '0': sb.append('٠'); break;
                case '1': sb.append('١'); break;
                case '2': sb.append('٢'); break;
                case '3': sb.append('٣'); break;
                case '4': sb.append('٤'); break;
                case '5': sb.append('٥'); break;
                case '6': sb.append('٦'); break;
                case '7': sb.append('٧'); break;
                case '8': sb.append('٨'); break;
                case '9': sb.append('٩'); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Formats a value with at most two decimals by truncating, not rounding, and drops trailing
     * zeros. NaN and infinities give "0", and negatives are clamped to 0 first. Building the
     * BigDecimal from Double.toString uses the shortest decimal form, so 0.29 stays 0.29. The
     * exact binary value would be 0.2899... and truncate to 0.28. Examples: 87.456 gives "87.45",
     * 90.10 gives "90.1", and 100.0 gives "100" because toPlainString expands the stripped 1E+2.
     */
    private static String formatUpTo2DecimalsNoRounding(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v)) return "0";
        if (v < 0) v = 0;

        BigDecimal bd = new BigDecimal(Double.toString(v));
        bd = bd.setScale(2, RoundingMode.DOWN);

        String s = bd.stripTrailingZeros().toPlainString();
        if (s.contains("E") || s.contains("e")) s = bd.setScale(2, RoundingMode.DOWN).toPlainString();
        if (s.indexOf('.') >= 0) {
            while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
            if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * Reverse of toArabicDigits for both Arabic-Indic and Extended Arabic-Indic digits, and it
     * also turns the Arabic decimal separator into '.'. Numbers typed in either script therefore
     * come out in one ASCII form. The Arabic percent sign is left as is; fmtCell handles it
     * separately.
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
                case '٫': out.append('.'); break;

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

                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Normalizes a table cell value. Digits become ASCII and the text is trimmed. If any percent
     * sign (ASCII or Arabic) is present, every one is removed and a single trailing ASCII '%' is
     * added. The token goes in an LTR inline-block span so number and sign keep their order inside
     * RTL text. Example: "٪ ٨٥" becomes "٪ 85", then num "85", then token "85%". A value that is
     * only a percent sign is returned escaped without the span. All output is escaped.
     */
    static String fmtCell(String raw) {
        if (raw == null) raw = "";
        String a = toEnglishDigits(raw).trim();
        boolean hasPct = a.indexOf('%') >= 0 || a.indexOf('٪') >= 0;
        if (hasPct) {
            String num = a.replace("%", "").replace("٪", "").trim();
            if (num.isEmpty()) return esc(a);
            String token = num + "%";
            return "<span dir='ltr' style='direction:ltr; display:inline-block;'>"
                    + esc(token)
                    + "</span>";
        }
        return esc(a);
    }

    /**
     * Escapes &, < and > for element content. Ampersand is replaced first so the entities produced
     * by the later replacements are not escaped a second time. Quotes are left as they are, so the
     * result belongs in text, not in attribute values.
     */
    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Keeps only line breaks and bold from header text. The three br spellings and the b tags
     * become placeholder tokens, everything else is escaped, and the tokens are restored as
     * well-formed XHTML with br self-closed. Example: "A<br>B<i>x</i>" becomes "A<br
     * />B&lt;i&gt;x&lt;/i&gt;". Input that already contains a placeholder token is also turned
     * into the matching tag.
     */
    private static String headerToSafeXhtml(String htmlLike) {
        if (htmlLike == null) return "";
        String s = htmlLike;

        s = s.replace("<br/>", "__BR__").replace("<br />", "__BR__").replace("<br>", "__BR__");
        s = s.replace("<b>", "__B0__").replace("</b>", "__B1__");

        s = esc(s);

        s = s.replace("__BR__", "<br />")
             .replace("__B0__", "<b>")
             .replace("__B1__", "</b>");

        return s;
    }

    /**
     * Reads a classpath resource into a data URI. A missing resource returns "" rather than
     * throwing, and buildDashboardXhtml treats "" as no logo. The whole resource is held in memory
     * while encoding.
     */
    private static String resourceToDataUri(String resourcePath, String mime) throws IOException {
        try (InputStream is = GeneralStatisticsPdf.class.getResourceAsStream(resourcePath)) {
            if (is == null) return "";
            byte[] bytes = readAllBytesCompat(is);
            String b64 = Base64.getEncoder().encodeToString(bytes);
            return "data:" + mime + ";base64," + b64;
        }
    }

    /**
     * Copies a classpath resource into a new temp file because the font is registered with the PDF
     * builder from a File. A missing resource throws FileNotFoundException and aborts the render.
     * Each call creates a separate temp file, marked for deletion only when the JVM exits.
     */
    private static File extractResourceToTempFile(String resourcePath, String prefix, String suffix) throws IOException {
        try (InputStream is = GeneralStatisticsPdf.class.getResourceAsStream(resourcePath)) {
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

    /**
     * Reads until end of stream in 8 KB chunks and returns the collected bytes. The stream is not
     * closed here; the caller's try-with-resources does that.
     */
    private static byte[] readAllBytesCompat(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int r;
        while ((r = is.read(buf)) != -1) bos.write(buf, 0, r);
        return bos.toByteArray();
    }

    /**
     * Replaces characters that Windows forbids in file names with '_' and trims the result. Null
     * or blank input gives "report". Example: "a/b:c" becomes "a_b_c".
     */
    private static String safeFileName(String s) {
        if (s == null || s.trim().isEmpty()) return "report";
        return s.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
    }

    /**
     * Returns up to n entries in descending value order in an insertion-ordered map, leaving src
     * untouched. Null values count as -1e9 and so sort after ordinary values. Collections.sort is
     * stable, so ties keep their source order. n of 0 or less gives an empty map.
     */
    private static Map<String, Double> topN(Map<String, Double> src, int n) {
        List<Map.Entry<String, Double>> entries = new ArrayList<>(src.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, Double>>() {
            @Override public int compare(Map.Entry<String, Double> a, Map.Entry<String, Double> b) {
                double va = a.getValue() == null ? -1e9 : a.getValue();
                double vb = b.getValue() == null ? -1e9 : b.getValue();
                return Double.compare(vb, va);
            }
        });
        Map<String, Double> out = new LinkedHashMap<String, Double>();
        for (int i = 0; i < entries.size() && i < n; i++) {
            out.put(entries.get(i).getKey(), entries.get(i).getValue());
        }
        return out;
    }

    /**
     * Builds a comma-separated list of question marks. Example: 3 gives "?,?,?", and 0 or a
     * negative count gives "".
     */
    private static String makeInPlaceholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) sb.append(",");
            sb.append("?");
        }
        return sb.toString();
    }

    /**
     * Trims, then cuts to at most max characters. When max is greater than 3, the last three
     * characters of the result are "...". Example: "Mathematics" with max 8 gives "Mathe...". A
     * max of 1 to 3 cuts hard with no ellipsis, and 0 or less gives "".
     */
    private static String shortenLabel(String s, int max) {
        if (s == null) return "";
        s = s.trim();
        if (max <= 0) return "";
        if (s.length() <= max) return s;
        if (max <= 3) return s.substring(0, max);
        return s.substring(0, max - 3) + "...";
    }

    // ======================================================================================
    // ✅ PUBLIC MODEL (GeneralStatistics ONLY)
    // ======================================================================================

    public static class DashboardSubjectRow {
        /**
         * Subject label for the table, the charts and the cards; it is trimmed before use, and
         * null shows as empty.
         */
        public String subjectTitle;
        /**
         * Row total. A row with 0 or fewer students still appears in the table but is left out of
         * both charts. It is also the denominator for the success and fail percentages.
         */
        public int totalStudents;
        /**
         * Pass and fail counts; negatives are shown as 0. In the stacked chart the fail segment is
         * clamped so the two segments never exceed the plot width.
         */
        public int success;
        public int failed;

        /**
         * Breakdown counts listed under the success box of the subject card.
         */
        public int excellent;
        public int veryGood;
        public int good;

        /**
         * Breakdown counts listed under the fail box of the subject card, four entries that fill
         * its 2x2 grid.
         */
        public int acceptable;
        public int weak;
        public int low;
        public int absent;

        /**
         * Raw average on the subject's own scale. It is turned into a percentage by dividing by
         * subjectMax, and negatives are clamped to 0.
         */
        public double avgScore;
        /**
         * Extremes shown on the subject card; a negative value is displayed as a dash instead of a
         * number.
         */
        public int maxScore;
        public int minScore;
        /**
         * Highest possible score for the subject. When it is 0 or less the average percentage is
         * taken as 0 instead of dividing.
         */
        public double subjectMax;
    }

    /**
     * Report input filled by callers; null text fields are rendered as empty.
     */
    public static class DashboardReport {
        /**
         * Header cell texts. Only br and b survive as markup; any other tag is escaped by
         * headerToSafeXhtml and shows as literal text.
         */
        public String rightHeaderHtml;
        public String leftHeaderHtml;
        /**
         * The first line becomes the main title and a non-blank second line becomes the subtitle.
         * Lines after the second are not rendered.
         */
        public String title;

        public String reportDate;
        public String filtersLine;

        /**
         * Summary figures shown as given, not recomputed from subjects. The total is clamped to at
         * least 0, and avgPercent is truncated to two decimals.
         */
        public int totalStudents;
        public double avgPercent;
        public String gradeLabel;

        /**
         * Subject rows in display order for the table; the charts sort their own copies.
         */
        public List<DashboardSubjectRow> subjects;

        /**
         * Starts with an empty list so callers can add rows directly. A null set later is
         * tolerated by the table and chart builders.
         */
        public DashboardReport() {
            this.subjects = new ArrayList<DashboardSubjectRow>();
        }
    }

    // ======================================================================================
    // ✅ DASHBOARD (GeneralStatistics)
    // ======================================================================================

    public static boolean exportDashboardPdf(Window owner, DashboardReport rep) {
        // Requires an owner because the save dialog is shown over that window. A chosen name
        // without a ".pdf" ending, checked case-insensitively, gets the extension appended.
        Objects.requireNonNull(owner, "owner is required");
        Objects.requireNonNull(rep, "rep is required");

        FileChooser chooser = new FileChooser();
        chooser.setTitle("حفظ تقرير PDF");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF Files", "*.pdf"));
        chooser.setInitialFileName("تقرير الاحصاءات العامة.pdf");

        // Null means the user cancelled, reported as false with nothing written.
        File out = chooser.showSaveDialog(owner);
        if (out == null) return false;

        if (!out.getName().toLowerCase(Locale.ROOT).endsWith(".pdf")) {
            out = new File(out.getAbsolutePath() + ".pdf");
        }

        // Resources close before the catch block runs, so the catch deletes a closed partial file.
        // Failures are printed and turned into false instead of propagating.
        try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
            renderDashboardToStream(os, rep);
            os.flush();

            // The flush above is needed so buffered bytes reach the file before its length is
            // read. Output under 200 bytes is treated as a failed render: the file is deleted and
            // the thrown exception lands in the catch below.
            long size = out.length();
            if (size < 200) {
                try { Files.deleteIfExists(out.toPath()); } catch (Exception ignored) {}
                throw new RuntimeException("PDF size too small, export likely failed.");
            }
            return true;
        } catch (Exception e) {
            try { Files.deleteIfExists(out.toPath()); } catch (Exception ignored) {}
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes exactly to outFile with no extension added, no size check and no deletion on failure;
     * exceptions go to the caller.
     */
    public static void exportDashboardPdf(File outFile, DashboardReport rep) throws Exception {
        Objects.requireNonNull(outFile, "outFile is required");
        Objects.requireNonNull(rep, "rep is required");

        try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(outFile))) {
            renderDashboardToStream(os, rep);
            os.flush();
        }
    }

    /**
     * Order matters: the font file and logo must exist before the XHTML and builder are prepared,
     * and run() does the actual rendering into os after toStream sets the target.
     */
    private static void renderDashboardToStream(OutputStream os, DashboardReport rep) throws Exception {
        // The bundled font is required; a missing resource throws here before any PDF bytes are
        // written.
        File fontFile = extractResourceToTempFile("/fonts/Cairo-Regular.ttf", "arabic-font", ".ttf");

        // نص فارغ إذا لم يوجد الشعار، فلا يُعرض داخل الجدول
        String logoDataUri = resourceToDataUri("/images/moe.png", "image/png");

        String xhtml = buildDashboardXhtml(logoDataUri, rep);

        PdfRendererBuilder builder = new PdfRendererBuilder();
        // The family name registered here must match the font-family used in the stylesheet, or
        // Arabic text falls back to other fonts.
        builder.useFont(fontFile, "Cairo");
        // ICU bidi splitting and reordering let Arabic runs and the isolated LTR numbers lay out
        // in the right visual order.
        builder.useUnicodeBidiSplitter(new ICUBidiSplitter.ICUBidiSplitterFactory());
        builder.useUnicodeBidiReorderer(new ICUBidiReorderer());
        // The base URI is null, so nothing relative can be resolved; this is why the logo and
        // charts are inlined as data URIs.
        builder.withHtmlContent(xhtml, null);

        builder.toStream(os);
        builder.run();
    }

    /**
     * Every font size in the stylesheet uses unifiedFont, so changing it rescales all text
     * together. The header and title blocks are built once and reused on the charts page so that
     * page repeats them.
     */
    private static String buildDashboardXhtml(String logoDataUri, DashboardReport rep) {
        int unifiedFont = 12;

        String rightHeader = headerToSafeXhtml(rep.rightHeaderHtml == null ? "" : rep.rightHeaderHtml);
        String leftHeader  = headerToSafeXhtml(rep.leftHeaderHtml == null ? "" : rep.leftHeaderHtml);

        String titleRaw = rep.title == null ? "" : rep.title;
        // Splits on LF or CRLF, and the -1 limit keeps empty lines so line positions stay fixed.
        String[] titleLines = titleRaw.split("\r?\n", -1);
        String titleLine1 = (titleLines.length > 0 ? titleLines[0] : "");
        String titleLine2 = (titleLines.length > 1 ? titleLines[1] : "");

        // The header table is laid out LTR with the left header in the first cell, while each text
        // cell sets RTL for its own content. The middle cell stays empty when no logo data URI is
        // available.
        String headerBlock =
                "  <table class='headerTable'>" +
                "    <tr>" +
                "      <td class='h-left'>" + leftHeader + "</td>" +
                "      <td class='h-center'>" +
                (logoDataUri == null || logoDataUri.isEmpty() ? "" : ("<img class='logo' src='" + logoDataUri + "' alt='' />")) +
                "      </td>" +
                "      <td class='h-right'>" + rightHeader + "</td>" +
                "    </tr>" +
                "  </table>" +
                "  <div class='sep'></div>";

        // Title text is escaped. The first line is always emitted, even when empty, while the
        // subtitle div is added only when the second line has non-space content.
        String titleBlock =
                "<div class='title'>" + esc(titleLine1) + "</div>" +
                (titleLine2 == null || titleLine2.trim().isEmpty()
                        ? ""
                        : ("<div class='subtitle'>" + esc(titleLine2) + "</div>"));

        String metaBlock = "";

        // ملخص واحد: (تقدير عام + متوسط الدرجات + العدد الكلي)
        String summaryBar = buildDashboardSummaryBar(rep);

        String subjects = buildDashboardSubjectTable(rep.subjects);

        // Charts on a new page
        String chartsPage = buildDashboardChartsPageSection(headerBlock, titleBlock, rep);

        // The XHTML must be well-formed because it is parsed as XML, hence the self-closed img, br
        // and meta tags. The page is A4 portrait and the document is RTL. The -fs-table-paginate
        // setting plus the table-header-group on thead repeat the subject table's column headers
        // on each page it spans. page-break-inside: avoid keeps a row or chart box from splitting
        // across pages.
        return ""
                + "<html xmlns='http://www.w3.org/1999/xhtml' lang='ar' dir='rtl'>"
                + "<head>"
                + "  <meta charset='UTF-8' />"
                + "  <style>"
                + "    @page { size: A4 portrait; margin: 10mm 16mm 18mm 16mm; }"
                + "    body { margin:0; padding:0; font-family:'Cairo', Arial, sans-serif; color:#111; background:#ffffff; font-size:" + unifiedFont + "px; }"

                + "    .headerTable { width:100%; border-collapse:collapse; table-layout:fixed; direction:ltr; }"
                + "    .headerTable td { vertical-align:top; }"
                + "    .h-left   { direction:rtl; text-align:right; font-size:" + unifiedFont + "px; line-height:1.5; width:33%; }"
                + "    .h-center { text-align:center; width:34%; }"
                + "    .h-right  { direction:rtl; text-align:right; font-size:" + unifiedFont + "px; line-height:1.15; width:33%; }"
                + "    .logo { width:120px; height:auto; margin-top:2px; }"

                + "    .sep { margin: 8px 0 10px; border-top: 2px solid #b9c3cf; }"

                + "    .title { text-align:center; font-size:" + unifiedFont + "px; font-weight:900; margin: 0 0 6px; }"
                + "    .subtitle { text-align:center; font-size:" + unifiedFont + "px; font-weight:900; margin: 0 0 14px; }"

                + "    .summaryBox { border:1px solid #d0d7e2; background:#ffffff; padding:10px 12px; margin: 0 0 14px; }"
                + "    .summaryTable { width:100%; border-collapse:collapse; table-layout:fixed; direction:ltr !important; }"
                + "    .summaryTable td { vertical-align:middle; padding:8px 6px; }"
                + "    .sumLabel { font-size:" + unifiedFont + "px; color:#6b7280; text-align:center; margin-bottom:4px; }"
                + "    .sumValue { font-size:" + unifiedFont + "px; font-weight:400; text-align:center; }"
                + "    .sumSep { border-left: 1px solid #e5e7eb; }"
                + "    .summaryTable td + td { border-left: 1px solid #e5e7eb; }"

                + "    .dataTable { width:100%; margin:0 auto; border-collapse:collapse; table-layout:fixed; direction:ltr; -fs-table-paginate: paginate; }"
                + "    .dataTable thead { display: table-header-group; }"
                + "    .dataTable thead th { background:#1f4e79; color:#fff; font-weight:700; border:1px solid #d0d7e2; padding:7px 6px; font-size:" + unifiedFont + "px; line-height:1.3; white-space: normal; text-align:center; }"
                + "    .dataTable tbody td { border:1px solid #d0d7e2; padding:7px 6px; font-size:" + unifiedFont + "px; line-height:1.35; white-space: normal; }"
                + "    .dataTable tbody tr:nth-child(even) td { background:#f3f6fb; }"
                + "    .dataTable tr { page-break-inside: avoid; }"

                + "    .tdSub { text-align:right; direction:rtl; font-weight:400; }"
                + "    .tdC { text-align:center; font-size:" + unifiedFont + "px; }"
                + "    .rowEven td { background:#f3f6fb; }"
                + "    .pct { font-weight:700; }"
                + "    .bar { height:8px; background:#e5e7eb; border-radius:999px; overflow:hidden; margin-top:4px; }"
                + "    .barFill { height:8px; background:#1d4ed8; }"

                + "    .pageBreak { page-break-before: always; }"
                + "    .chartsTable{ width:100%; table-layout:fixed; border-collapse:separate; border-spacing:0 12px; margin-top: 10px; }"
                + "    .chartsTable td{ width:100%; vertical-align:top; }"
                + "    .chartBox { border:1px solid #d0d7e2; border-radius:8px; padding:10px; page-break-inside:avoid; }"
                + "    .chartTitle { text-align:center; font-weight:700; margin: 0 0 12px; font-size:" + unifiedFont + "px; }"
                + "    .chartNote { text-align:center; color:#555; font-size:" + unifiedFont + "px; margin-top:6px; }"
                + "    .chartBox img { width:100%; height:auto; display:block; }"
                + "  </style>"
                + "</head>"
                + "<body>"
                + headerBlock
                + titleBlock
                + summaryBar
                + subjects
                + chartsPage
                + "</body>"
                + "</html>";
    }

    /**
     * Three summary cells in an LTR table, so the grade sits at the left and the total at the
     * right. The average is wrapped in a directional isolate so the percent sign stays after the
     * number. Example: avgPercent 78.456 shows as "78.45%". The grade label is escaped, and the
     * total is clamped to at least 0.
     */
    private static String buildDashboardSummaryBar(DashboardReport rep) {
        String total = String.valueOf(Math.max(0, rep.totalStudents));
        String avgTxt = lri(formatUpTo2DecimalsNoRounding(rep.avgPercent) + "%");
        String grade = esc(rep.gradeLabel == null ? "" : rep.gradeLabel);

        return ""
                + "<div class='summaryBox'>"
                + "<table class='summaryTable' dir='ltr' style='direction:ltr;'>"
                + "<tr>"
                + "<td>"
                + "<div class='sumLabel'>التقدير العام</div>"
                + "<div class='sumValue'>" + grade + "</div>"
                + "</td>"
                + "<td class='sumSep'>"
                + "<div class='sumLabel'>متوسط الدرجات</div>"
                + "<div class='sumValue'>" + avgTxt + "</div>"
                + "</td>"
                + "<td class='sumSep'>"
                + "<div class='sumLabel'>العدد الكلي</div>"
                + "<div class='sumValue'>" + total + "</div>"
                + "</td>"
                + "</tr>"
                + "</table>"
                + "</div>";
    }

    /**
     * Null or empty rows give "" and no table at all. Columns are written in a fixed LTR order so
     * the subject ends up rightmost, and their widths add up to 100%.
     */
    private static String buildDashboardSubjectTable(List<DashboardSubjectRow> rows) {
        if (rows == null || rows.isEmpty()) return "";

        StringBuilder sb = new StringBuilder();
        sb.append("<table class='dataTable' dir='ltr' style='direction:ltr;'>");

        // LTR ثابت: متوسط الدرجات | المتعثرين | الناجحين | العدد | المادة
        sb.append("<thead><tr>")
          .append("<th style='width:16%'>متوسط الدرجات</th>")
          .append("<th style='width:10%'>المتعثرين</th>")
          .append("<th style='width:10%'>الناجحين</th>")
          .append("<th style='width:10%'>العدد</th>")
          .append("<th style='width:54%'>المادة</th>")
          .append("</tr></thead><tbody>");

        for (int i = 0; i < rows.size(); i++) {
            DashboardSubjectRow r = rows.get(i);
            // Null rows are skipped, but i still advances, so the striping follows list positions,
            // not printed rows.
            if (r == null) continue;

            String subject = esc(r.subjectTitle == null ? "" : r.subjectTitle.trim());

            int total = Math.max(0, r.totalStudents);
            int success = Math.max(0, r.success);
            int failed = Math.max(0, r.failed);

            // Same percentage rule as dashboardAveragePct. Example: avgScore 42.5 with subjectMax
            // 50 gives 85, the cell text "85٪ - 42.5" and a bar 85% wide.
            double avgRaw = Math.max(0.0, r.avgScore);
            double avgPctD = 0.0;
            if (r.subjectMax > 0) avgPctD = (avgRaw * 100.0) / r.subjectMax;
            if (Double.isNaN(avgPctD) || Double.isInfinite(avgPctD)) avgPctD = 0.0;
            avgPctD = Math.max(0.0, Math.min(100.0, avgPctD));

            // This truncated string also serves as the CSS width of the bar fill, so the width
            // stays between 0% and 100%.
            String avgPct = formatUpTo2DecimalsNoRounding(avgPctD);
            String avgRawTxt = formatUpTo2DecimalsNoRounding(avgRaw);

            // النسبة والمتوسط في نفس الخلية، معزولة باتجاه LTR
            String avgTxt = lri(avgPct + "٪ - " + avgRawTxt);

            // Odd indexes get the rowEven class, the same rows the nth-child(even) rule shades
            // when no null rows are skipped.
            String trCls = (i % 2 == 1) ? " class='rowEven'" : "";

            sb.append("<tr").append(trCls).append(">");

            // Avg cell (with bar)
            sb.append("<td class='tdC'>")
              .append("<span class='pct'>").append(avgTxt).append("</span>")
              .append("<div class='bar'><div class='barFill' style='width:").append(avgPct).append("%'></div></div>")
              .append("</td>");

            // Failed
            sb.append("<td class='tdC'>").append(String.valueOf(failed)).append("</td>");

            // Success
            sb.append("<td class='tdC'>").append(String.valueOf(success)).append("</td>");

            // Total
            sb.append("<td class='tdC'>").append(String.valueOf(total)).append("</td>");

            // Subject
            sb.append("<td class='tdSub'>").append(subject).append("</td>");

            sb.append("</tr>");
        }

        sb.append("</tbody></table>");
        return sb.toString();
    }

    // ✅ Charts on a NEW PAGE: each chart inside its own row in a charts table (spacing between them)
    private static String buildDashboardChartsPageSection(String headerBlock, String titleBlock, DashboardReport rep) {
        // buildDashboardChartsSection returns non-empty markup in both of its branches, so this
        // page, with its forced break and the repeated header and title, is added on every render.
        String charts = buildDashboardChartsSection(rep);
        if (charts == null || charts.trim().isEmpty()) return "";
        return ""
                + "<div class='pageBreak'></div>"
                + headerBlock
                + titleBlock
                + charts;
    }

    private static String buildDashboardChartsSection(DashboardReport rep) {
        // With no subjects, a note box replaces both charts so the charts page is not blank.
        if (rep == null || rep.subjects == null || rep.subjects.isEmpty()) {
            return "<div class='chartBox'>"
                    + "  <div class='chartNote'>لا توجد بيانات كافية لعرض الشارت !!</div>"
                    + "</div>";
        }

        int count = rep.subjects.size();
        // The first chart grows 26px per subject from a 160px base, clamped to 260..420. Example:
        // 5 subjects give 290, 2 give 212 raised to 260, and 12 give 472 lowered to 420.
        int histHeight = 160 + (count * 26);
        histHeight = Math.max(260, histHeight);
        histHeight = Math.min(420, histHeight);

        // Both images are 1100px wide and are scaled to the box width by the chartBox img rule. If
        // every subject has 0 students, the charts show only the grid.
        String hist = buildDashboardHistogramPngDataUri(rep, 1100, histHeight);
        String scatter = buildDashboardBubbleScatterPngDataUri(rep, 1100, 420);

        // Chart #1 row
        String row1 = ""
                + "<tr><td>"
                + "<div class='chartBox'>"
                + "    <div class='chartTitle'>متوسط الدرجات حسب المادة</div>"
                + "    <img alt='' src='" + hist + "'/>"
                + "  </div>"
                + "</td></tr>";

        // Chart #2 row
        String row2 = ""
                + "<tr><td>"
                + "<div class='chartBox'>"
                + "    <div class='chartTitle'>نسبة النجاح والتعثر حسب المادة</div>"
                + "    <img alt='' src='" + scatter + "'/>"
                + "  </div>"
                + "</td></tr>";

        return ""
                + "<table class='chartsTable'>"
                + "  " + row1
                + "  " + row2
                + "</table>";
    }

    private static String buildDashboardHistogramPngDataUri(DashboardReport rep, int w, int h) {
        // Draws at the requested size and inlines the PNG; the stacked-bar wrapper below works the
        // same way.
        BufferedImage img = drawDashboardHistogram(rep, w, h);
        return bufferedImageToDataUri(img);
    }

    private static String buildDashboardBubbleScatterPngDataUri(DashboardReport rep, int w, int h) {
        BufferedImage img = drawDashboardBubbleScatter(rep, w, h);
        return bufferedImageToDataUri(img);
    }

    private static BufferedImage drawDashboardHistogram(DashboardReport rep, int width, int height) {
        // Order by subject average (percentage) descending
        List<DashboardSubjectRow> rows = dashboardRowsSortedByAverage(rep);
        return drawDashboardAverageBySubjectChart(rows, width, height);
    }

    /**
     * Draws one horizontal bar per map entry in map order, with each value clamped to 0..100 and
     * read as a percentage. Rows split the plot height evenly with a 26px floor, and bars are row
     * height minus 10, at least 18px. Example: width 1100 gives plotW 920, and a value of 45 fills
     * 414px. A null value draws as 0.
     */
    private static BufferedImage drawCountBarChart(LinkedHashMap<String, Integer> data, int width, int height) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        try {
            enableQuality(g);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);

            int padL = 90, padR = 90, padT = 40, padB = 40;
            int plotW = width - padL - padR;
            int n = Math.max(1, data.size());
            int rowH = Math.max(26, (height - padT - padB) / n);
            int barH = Math.max(18, rowH - 10);

            Font fLabel = getArabicFont(15f);
            Font fValue = getArabicFont(16f);
            Font fAxis  = getArabicFont(12f);

            List<Map.Entry<String,Integer>> entries = new ArrayList<Map.Entry<String,Integer>>(data.entrySet());

            // Six vertical grid lines at 0%, 20% up to 100%, each labelled below the plot area.
            for (int i = 0; i <= 5; i++) {
                int x = padL + (int) Math.round(plotW * (i / 5.0));
                g.setColor(new Color(238, 242, 247));
                g.drawLine(x, padT, x, height - padB + 8);

                g.setColor(new Color(85, 85, 85));
                g.setFont(fAxis);
                String t = String.valueOf(i * 20) + "٪";
                drawCentered(g, t, x, height - padB + 24);
            }

            for (int i = 0; i < entries.size(); i++) {
                Map.Entry<String, Integer> e = entries.get(i);
                int y = padT + i * rowH;

                int val = Math.max(0, Math.min(100, e.getValue() == null ? 0 : e.getValue()));
                int fillW = (int) Math.round(plotW * (val / 100.0));

                g.setColor(new Color(247, 249, 252));
                g.fillRoundRect(padL, y, plotW, barH, 14, 14);

                g.setColor(new Color(31, 78, 121));
                g.fillRoundRect(padL, y, fillW, barH, 14, 14);

                String name = e.getKey() == null ? "" : e.getKey().trim();
                g.setFont(fLabel);
                g.setColor(new Color(17, 17, 17));
                FontMetrics fm = g.getFontMetrics();
                // The name is right-aligned 14px left of the plot and clamped to x = 8 when it is
                // wider than the left padding.
                g.drawString(name, Math.max(8, padL - 14 - fm.stringWidth(name)), y + (barH + fm.getAscent()) / 2 - 2);

                String valTxt = String.valueOf(val) + "٪";
                g.setFont(fValue);
                FontMetrics vfm = g.getFontMetrics();
                int tw = vfm.stringWidth(valTxt);

                // The value label starts 10px after the fill but no further right than 12px into
                // the right padding. It is then pulled left so it ends at least 8px inside the
                // image.
                int tx = Math.min(width - padR + 12, padL + fillW + 10);
                if (tx + tw > width - 8) tx = (width - 8) - tw;

                g.drawString(valTxt, tx, y + (barH + vfm.getAscent()) / 2 - 2);
            }

            g.setColor(new Color(199, 209, 222));
            g.setStroke(new BasicStroke(1.4f));
            g.drawRoundRect(10, 10, width - 20, height - 20, 16, 16);

            return img;
        } finally {
            g.dispose();
        }
    }

    private static BufferedImage drawDashboardBubbleScatter(DashboardReport rep, int width, int height) {
        // Draws one stacked horizontal bar per subject: a green success segment from the left
        // edge, then a red fail segment right after it. Subjects are ordered by fail rate, highest
        // first.
        List<DashboardSubjectRow> rows = dashboardRowsSortedByFailRate(rep);

        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        try {
            enableQuality(g);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);

            int padL = 90, padR = 90, padT = 40, padB = 40;
            int plotW = width - padL - padR;
            int n = Math.max(1, rows.size());
            int rowH = Math.max(1, (height - padT - padB) / n);
            // Bar height is row height minus 10 with an 18px floor, capped at row height minus 2
            // and at least 1. Example: height 420 leaves 340px of plot. Ten rows give rowH 34 and
            // barH 24, while thirty rows give rowH 11 and barH 9.
            int barH = Math.max(1, Math.min(rowH - 2, Math.max(18, rowH - 10)));

            Font fLabel = getArabicFont(15f);
            Font fValue = getArabicFont(16f);
            Font fAxis  = getArabicFont(12f);

            for (int i = 0; i <= 5; i++) {
                int x = padL + (int) Math.round(plotW * (i / 5.0));
                g.setColor(new Color(238, 242, 247));
                g.drawLine(x, padT, x, height - padB + 8);

                g.setColor(new Color(85, 85, 85));
                g.setFont(fAxis);
                String t = String.valueOf(i * 20) + "٪";
                drawCentered(g, t, x, height - padB + 24);
            }

            for (int i = 0; i < rows.size(); i++) {
                DashboardSubjectRow r = rows.get(i);
                int y = padT + i * rowH;

                double successPct = dashboardSuccessPct(r);
                double failPct = dashboardFailPct(r);

                int successW = (int) Math.round(plotW * (successPct / 100.0));
                // The fail width is clamped to the space left after success, so the stacked bar
                // never passes the plot's right edge. Example: 40 students with 30 passing and 10
                // failing give 75% and 25%, or 690px and 230px of 920.
                int failW = Math.max(0, Math.min(plotW - successW, (int) Math.round(plotW * (failPct / 100.0))));

                g.setColor(new Color(46, 125, 50));
                g.fillRoundRect(padL, y, successW, barH, 14, 14);

                g.setColor(new Color(198, 40, 40));
                g.fillRoundRect(padL + successW, y, failW, barH, 14, 14);

                g.setFont(fLabel);
                g.setColor(new Color(17, 17, 17));
                FontMetrics fm = g.getFontMetrics();
                String name = (r.subjectTitle == null ? "" : r.subjectTitle.trim());
                g.drawString(name, Math.max(8, padL - 14 - fm.stringWidth(name)), y + (barH + fm.getAscent()) / 2 - 2);

                g.setFont(fValue);
                FontMetrics vfm = g.getFontMetrics();

                String sTxt = formatUpTo2DecimalsNoRounding(successPct) + "٪";
                String fTxt = formatUpTo2DecimalsNoRounding(failPct) + "٪";

                // A segment's label is drawn in white inside the segment only when the segment is
                // wider than the text plus 16px. Otherwise the success label is omitted.
                if (successW > (vfm.stringWidth(sTxt) + 16)) {
                    g.setColor(Color.WHITE);
                    drawCentered(g, sTxt, padL + (successW / 2), y + (barH + vfm.getAscent()) / 2 - 2);
                }

                if (failW > (vfm.stringWidth(fTxt) + 16)) {
                    g.setColor(Color.WHITE);
                    drawCentered(g, fTxt, padL + successW + (failW / 2), y + (barH + vfm.getAscent()) / 2 - 2);
                } else {
                    g.setColor(new Color(198, 40, 40));
                    int tw = vfm.stringWidth(fTxt);
                    int tx = Math.min(width - padR + 10, padL + successW + failW + 8);
                    if (tx + tw > width - 8) tx = (width - 8) - tw;
                    g.drawString(fTxt, tx, y + (barH + vfm.getAscent()) / 2 - 2);
                }
            }

            // Colour legend for the two segments, drawn near the bottom edge.
            g.setFont(getArabicFont(12f));
            g.setColor(new Color(46, 125, 50));
            g.drawString("الناجحون", padL, height - 14);

            g.setColor(new Color(198, 40, 40));
            g.drawString("المتعثرون", padL + 100, height - 14);

            g.setColor(new Color(199, 209, 222));
            g.setStroke(new BasicStroke(1.4f));
            g.drawRoundRect(10, 10, width - 20, height - 20, 16, 16);

            return img;
        } finally {
            g.dispose();
        }
    }

    /**
     * Builds a new list without null rows or rows with 0 or fewer students, so the report's own
     * order is untouched. List.sort is stable, so subjects with equal averages keep their input
     * order.
     */
    private static List<DashboardSubjectRow> dashboardRowsSortedByAverage(DashboardReport rep) {
        ArrayList<DashboardSubjectRow> rows = new ArrayList<DashboardSubjectRow>();
        if (rep == null || rep.subjects == null) return rows;
        for (DashboardSubjectRow r : rep.subjects) {
            if (r == null) continue;
            if (Math.max(0, r.totalStudents) <= 0) continue;
            rows.add(r);
        }
        rows.sort(Comparator.comparingDouble(GeneralStatisticsPdf::dashboardAveragePct).reversed());
        return rows;
    }

    /**
     * Same filtering as the average ordering, but sorted by fail percentage, highest first.
     */
    private static List<DashboardSubjectRow> dashboardRowsSortedByFailRate(DashboardReport rep) {
        ArrayList<DashboardSubjectRow> rows = new ArrayList<DashboardSubjectRow>();
        if (rep == null || rep.subjects == null) return rows;
        for (DashboardSubjectRow r : rep.subjects) {
            if (r == null) continue;
            if (Math.max(0, r.totalStudents) <= 0) continue;
            rows.add(r);
        }
        rows.sort(Comparator.comparingDouble(GeneralStatisticsPdf::dashboardFailPct).reversed());
        return rows;
    }

    /**
     * Draws horizontal average-percentage bars for rows in the given order: a light track across
     * the full plot width with a blue fill on top. Padding is 30px at top and bottom, and bars are
     * row height minus 8, at least 16, capped at row height minus 2. Example: height 290 with 5
     * rows gives a 230px plot, rowH 46 and barH 38. An empty list draws only the grid and frame.
     */
    private static BufferedImage drawDashboardAverageBySubjectChart(List<DashboardSubjectRow> rows, int width, int height) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        try {
            enableQuality(g);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);

            int count = Math.max(1, rows.size());
            int padL = 90, padR = 90, padT = 30, padB = 30;
            int plotW = width - padL - padR;
            int rowH = Math.max(1, (height - padT - padB) / count);
            int barH = Math.max(1, Math.min(rowH - 2, Math.max(16, rowH - 8)));

            Font fLabel = getArabicFont(15f);
            Font fValue = getArabicFont(16f);
            Font fAxis  = getArabicFont(12f);

            // grid
            for (int i = 0; i <= 5; i++) {
                int x = padL + (int) Math.round(plotW * (i / 5.0));
                g.setColor(new Color(238, 242, 247));
                g.drawLine(x, padT, x, height - padB + 8);

                g.setColor(new Color(85, 85, 85));
                g.setFont(fAxis);
                String t = String.valueOf(i * 20) + "٪";
                drawCentered(g, t, x, height - padB + 24);
            }

            for (int i = 0; i < rows.size(); i++) {
                DashboardSubjectRow r = rows.get(i);
                int y = padT + i * rowH;

                double avgPct = dashboardAveragePct(r);
                // Example: 62.5% on a 920px plot gives a fill of 575px.
                int fillW = (int) Math.round(plotW * (avgPct / 100.0));

                // track
                g.setColor(new Color(247, 249, 252));
                g.fillRoundRect(padL, y, plotW, barH, 14, 14);

                // fill (blue)
                g.setColor(new Color(29, 78, 216));
                g.fillRoundRect(padL, y, fillW, barH, 14, 14);

                // label
                g.setFont(fLabel);
                g.setColor(new Color(17, 17, 17));
                FontMetrics fm = g.getFontMetrics();
                String name = (r.subjectTitle == null ? "" : r.subjectTitle.trim());
                g.drawString(name, Math.max(8, padL - 14 - fm.stringWidth(name)), y + (barH + fm.getAscent()) / 2 - 2);

                // value after bar
                g.setFont(fValue);
                String valTxt = formatUpTo2DecimalsNoRounding(avgPct) + "٪";
                FontMetrics vfm = g.getFontMetrics();
                int tw = vfm.stringWidth(valTxt);

                // The label follows the fill by 10px, is capped 12px into the right padding, and
                // is pulled left so it ends at least 8px inside the image.
                int tx = Math.min(width - padR + 12, padL + fillW + 10);
                if (tx + tw > width - 8) tx = (width - 8) - tw;

                g.drawString(valTxt, tx, y + (barH + vfm.getAscent()) / 2 - 2);
            }

            g.setColor(new Color(199, 209, 222));
            g.setStroke(new BasicStroke(1.4f));
            g.drawRoundRect(10, 10, width - 20, height - 20, 16, 16);

            return img;
        } finally {
            g.dispose();
        }
    }

    /**
     * Returns the average as a percentage of subjectMax, clamped to 0..100. A null row or a
     * subjectMax of 0 or less gives 0. Example: avgScore 18 with subjectMax 20 gives 90.
     */
    private static double dashboardAveragePct(DashboardSubjectRow r) {
        if (r == null) return 0.0;
        double avgRaw = Math.max(0.0, r.avgScore);
        double pct = 0.0;
        if (r.subjectMax > 0) pct = (avgRaw * 100.0) / r.subjectMax;
        if (Double.isNaN(pct) || Double.isInfinite(pct)) pct = 0.0;
        return Math.max(0.0, Math.min(100.0, pct));
    }

    /**
     * Returns success over totalStudents as a percentage, clamped to 0..100. A null row or a total
     * of 0 or less gives 0. Example: 30 of 40 gives 75.
     */
    private static double dashboardSuccessPct(DashboardSubjectRow r) {
        if (r == null || r.totalStudents <= 0) return 0.0;
        double pct = (Math.max(0, r.success) * 100.0) / Math.max(1, r.totalStudents);
        if (Double.isNaN(pct) || Double.isInfinite(pct)) pct = 0.0;
        return Math.max(0.0, Math.min(100.0, pct));
    }

    /**
     * Same rule as the success percentage, using the failed count. Example: 10 of 40 gives 25.
     */
    private static double dashboardFailPct(DashboardSubjectRow r) {
        if (r == null || r.totalStudents <= 0) return 0.0;
        double pct = (Math.max(0, r.failed) * 100.0) / Math.max(1, r.totalStudents);
        if (Double.isNaN(pct) || Double.isInfinite(pct)) pct = 0.0;
        return Math.max(0.0, Math.min(100.0, pct));
    }

    /**
     * Builds three cards in the order total, average, grade. Numbers are converted to Arabic-Indic
     * digits, and the average sits in an LTR isolate so the percent sign stays after the number.
     * The total is clamped to at least 0, and the grade is escaped.
     */
    private static String buildDashboardTopCards(DashboardReport rep) {
        String total  = toArabicDigits(String.valueOf(Math.max(0, rep.totalStudents)));
        String avgTxt = lri(toArabicDigits(formatUpTo2DecimalsNoRounding(rep.avgPercent)) + "٪");
        String grade  = esc(rep.gradeLabel == null ? "" : rep.gradeLabel);

        return ""
                + "<table class='cards3'>"
                + "<tr>"
                + "<td><div class='cardBox'>"
                + "<div class='cardTitle'>العدد الكلي</div>"
                + "<div class='circle'><div class='circleIn'>" + total + "</div></div>"
                + "</div></td>"
                + "<td><div class='cardBox'>"
                + "<div class='cardTitle'>متوسط الدرجات</div>"
                + "<div class='circle'><div class='circleIn'>" + avgTxt + "</div></div>"
                + "</div></td>"
                + "<td><div class='cardBox'>"
                + "<div class='cardTitle'>التقدير العام</div>"
                + "<div class='cardValue'>" + grade + "</div>"
                + "</div></td>"
                + "</tr>"
                + "</table>";
    }

    /**
     * Lays out subject cards two per table row. An odd count leaves the last second cell empty,
     * and a null entry yields an empty cell.
     */
    private static String buildDashboardSubjectCards(List<DashboardSubjectRow> rows) {
        if (rows == null || rows.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        sb.append("<table class='subjectGrid'>");
        int idx = 0;
        while (idx < rows.size()) {
            DashboardSubjectRow a = rows.get(idx++);
            DashboardSubjectRow b = (idx < rows.size()) ? rows.get(idx++) : null;

            sb.append("<tr>");
            sb.append("<td>");
            if (a != null) sb.append(buildOneSubjectCard(a));
            sb.append("</td>");
            sb.append("<td>");
            if (b != null) sb.append(buildOneSubjectCard(b));
            sb.append("</td>");
            sb.append("</tr>");
        }
        sb.append("</table>");
        return sb.toString();
    }

    /**
     * Splits the title on single-whitespace-dash-whitespace. When there are at least three parts
     * and the first starts with a fixed Arabic word, the first two parts become a period prefix
     * and the rest are rejoined with " - " as the subject. Example: "A - B - C - D" with such an A
     * gives a plain "A - B - " followed by a styled "C - D". Any other title is shown whole as the
     * subject.
     */
    private static String buildOneSubjectCard(DashboardSubjectRow r) {
        String fullTitle = (r.subjectTitle == null ? "" : r.subjectTitle.trim());

        String periodPart = null;
        String subjectPart = fullTitle;

        String[] parts = fullTitle.split("\\s-\\s");
        if (parts.length >= 3 && parts[0] != null && parts[0].startsWith("الفصل")) {
            periodPart = parts[0] + " - " + parts[1];
            StringBuilder sb = new StringBuilder();
            for (int i = 2; i < parts.length; i++) {
                if (i > 2) sb.append(" - ");
                sb.append(parts[i]);
            }
            subjectPart = sb.toString().trim();
        }

        String header;
        if (periodPart != null && !periodPart.isEmpty()) {
            header = "<span>" + esc(periodPart) + " - </span>"
                    + "<span class='subjectPart'>" + esc(subjectPart) + "</span>";
        } else {
            header = "<span class='subjectPart'>" + esc(subjectPart) + "</span>";
        }

        // Same percentage rule as dashboardAveragePct. Here the raw average comes first and the
        // isolated percentage second, both in Arabic-Indic digits.
        double avgRaw = Math.max(0.0, r.avgScore);
        double avgPctD = 0.0;
        if (r.subjectMax > 0) avgPctD = (avgRaw * 100.0) / r.subjectMax;
        if (Double.isNaN(avgPctD) || Double.isInfinite(avgPctD)) avgPctD = 0.0;
        avgPctD = Math.max(0.0, Math.min(100.0, avgPctD));

        String avgRawTxt = toArabicDigits(formatUpTo2DecimalsNoRounding(avgRaw));
        String avgPctTxt = toArabicDigits(formatUpTo2DecimalsNoRounding(avgPctD));
        String avgTxt = avgRawTxt + " - " + lri(avgPctTxt + "٪");

        // A negative maximum or minimum is shown as a dash instead of a number.
        String maxTxt = (r.maxScore < 0 ? "—" : toArabicDigits(String.valueOf(r.maxScore)));
        String minTxt = (r.minScore < 0 ? "—" : toArabicDigits(String.valueOf(r.minScore)));

        return ""
                + "<div class='subjectCard'>"
                + "<div class='subjectHeader'>" + header + "</div>"
                + "<table class='miniGrid'>"
                + "<tr>"
                + mini("العدد الكلي", toArabicDigits(String.valueOf(Math.max(0, r.totalStudents))), null)
                + miniOutcome("الناجحين", toArabicDigits(String.valueOf(Math.max(0, r.success))), "success",
                        new String[]{"ممتاز","جيد جداً","جيد"},
                        new int[]{ r.excellent, r.veryGood, r.good })
                + miniOutcome("المتعثرين", toArabicDigits(String.valueOf(Math.max(0, r.failed))), "fail",
                        new String[]{"مقبول","ضعيف","متدني","غائب"},
                        new int[]{ r.acceptable, r.weak, r.low, r.absent })
                + "</tr>"
                + "<tr>"
                + mini("متوسط الدرجات", avgTxt, null)
                + mini("أعلى درجة", maxTxt, null)
                + mini("أقل درجة", minTxt, null)
                + "</tr>"
                + "</table>"
                + "</div>";
    }

    /**
     * Escapes the title but inserts the value as given, so callers must pass markup that is
     * already safe. The subject card passes digit strings and isolate-wrapped text.
     */
    private static String mini(String t, String v, String cls) {
        return "<td>"
                + "<div class='mini'>"
                + "<div class='miniT'>" + esc(t) + "</div>"
                + "<div class='miniV'>" + (v == null ? "" : v) + "</div>"
                + "</div>"
                + "</td>";
    }

    /**
     * Renders a small box with a title, a value and "label: count" lines for as many pairs as both
     * arrays allow. Counts are clamped to at least 0 and shown in Arabic-Indic digits.
     */
    private static String miniBd(String t, String v, String[] labels, int[] counts) {
        StringBuilder bd = new StringBuilder();
        bd.append("<div class='bd'>");
        if (labels != null && counts != null) {
            int n = Math.min(labels.length, counts.length);
            for (int i = 0; i < n; i++) {
                bd.append("<div><span>").append(esc(labels[i])).append(":</span> ")
                   .append(toArabicDigits(String.valueOf(Math.max(0, counts[i]))))
                   .append("</div>");
            }
        }
        bd.append("</div>");

        return "<td>"
                + "<div class='mini'>"
                + "<div class='miniT'>" + esc(t) + "</div>"
                + "<div class='miniV'>" + (v == null ? "" : v) + "</div>"
                + bd
                + "</div>"
                + "</td>";
    }

    /**
     * Builds an outcome box whose classes are outcomeBox plus the variant, for example "outcomeBox
     * success". Up to three breakdown items fill one row of exactly three cells, padded with
     * blanks. More than three use a fixed 2x2 grid, so items past the fourth are not shown.
     * Example: three success labels give one row, and four fail labels fill the 2x2 grid. Unlike
     * mini, the value is escaped here.
     */
    private static String miniOutcome(String title, String value, String variant, String[] labels, int[] counts) {
        String cls = "outcomeBox" + (variant == null ? "" : (" " + variant));
        StringBuilder grid = new StringBuilder();

        int n = (labels == null || counts == null) ? 0 : Math.min(labels.length, counts.length);

        if (n > 0) {
            if (n <= 3) {
                grid.append("<table class='outGrid'><tr>");
                for (int i = 0; i < 3; i++) {
                    String lab = (i < n) ? esc(labels[i]) : "";
                    String val = (i < n) ? toArabicDigits(String.valueOf(Math.max(0, counts[i]))) : "";
                    grid.append("<td><div class='outCell'>")
                        .append("<div class='outLab'>").append(lab).append("</div>")
                        .append("<div class='outVal'>").append(val).append("</div>")
                        .append("</div></td>");
                }
                grid.append("</tr></table>");
            } else {
                grid.append("<table class='outGrid'>");
                int cols = 2;
                int rows = 2;
                int idx = 0;
                for (int r = 0; r < rows; r++) {
                    grid.append("<tr>");
                    for (int c = 0; c < cols; c++) {
                        String lab = (idx < n) ? esc(labels[idx]) : "";
                        String val = (idx < n) ? toArabicDigits(String.valueOf(Math.max(0, counts[idx]))) : "";
                        grid.append("<td><div class='outCell'>")
                            .append("<div class='outLab'>").append(lab).append("</div>")
                            .append("<div class='outVal'>").append(val).append("</div>")
                            .append("</div></td>");
                        idx++;
                    }
                    grid.append("</tr>");
                }
                grid.append("</table>");
            }
        }

        return "<td>"
                + "<div class='" + cls + "'>"
                + "<div class='outTitle'>" + esc(title) + "</div>"
                + "<div class='outTotal'>" + esc(value) + "</div>"
                + grid
                + "</div>"
                + "</td>";
    }

    private static Font getArabicFont(float size) {
        try {
            // Double-checked locking: the unsynchronized check keeps later calls lock-free, and
            // the second check inside the lock stops two threads from both loading the font.
            if (AR_BASE_FONT == null) {
                synchronized (GeneralStatisticsPdf.class) {
                    if (AR_BASE_FONT == null) {
                        try (InputStream in = GeneralStatisticsPdf.class.getResourceAsStream("/fonts/Cairo-Regular.ttf")) {
                            if (in != null) {
                                // createFont yields a 1-point font, which is why the return
                                // statement derives the requested size from it.
                                Font f = Font.createFont(Font.TRUETYPE_FONT, in);
                                AR_BASE_FONT = f;
                            }
                        } catch (Exception ignored) {}

                        // If the bundled font cannot be loaded, an installed family is chosen
                        // instead. pickFirstWorkingFont returns a Font on every path, so the field
                        // is set after the first call.
                        if (AR_BASE_FONT == null) {
                            AR_BASE_FONT = pickFirstWorkingFont(new String[]{
                                    "Cairo", "Segoe UI", "Arial", "Tahoma", "Traditional Arabic",
                                    "Times New Roman", Font.SANS_SERIF
                            });
                        }
                    }
                }
            }
            return AR_BASE_FONT.deriveFont(Font.PLAIN, size);
        } catch (Exception e) {
            // Any failure while loading or deriving falls back to the logical sans-serif font at
            // the size truncated to an int.
            return new Font(Font.SANS_SERIF, Font.PLAIN, (int) size);
        }
    }

    /**
     * Returns the first family that can display every character of a probe string holding Arabic
     * letters, Arabic-Indic digits and the Arabic percent sign. canDisplayUpTo returns -1 when all
     * characters are displayable. If none qualifies, it returns logical sans-serif at 12 without
     * checking.
     */
    private static Font pickFirstWorkingFont(String[] families) {
        String probe = "اللغة العربية ١٢٣٤٥٪ ممتاز جيد جداً";
        for (String fam : families) {
            try {
                Font f = new Font(fam, Font.PLAIN, 12);
                if (f.canDisplayUpTo(probe) == -1) return f;
            } catch (Exception ignored) {}
        }
        return new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    }

    /**
     * Wraps the text in LEFT-TO-RIGHT ISOLATE (U+2066) and POP DIRECTIONAL ISOLATE (U+2069) so it
     * lays out as one LTR unit inside RTL text, handled by the bidi support set on the builder.
     * Null gives "" with no marks.
     */
    private static String lri(String s) {
        if (s == null) return "";
        return "\u2066" + s + "\u2069";
    }
}
