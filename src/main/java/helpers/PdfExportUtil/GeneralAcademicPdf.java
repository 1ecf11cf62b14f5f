/*
 * Turns a ReportData of subjects and student rows into an XHTML document and renders it to PDF
 * with openhtmltopdf, using an embedded Cairo font and ICU bidi support for Arabic text. The
 * document has a header with an optional logo, a one- or two-line title and a right-to-left
 * results table. The public entry points either ask for a target through a JavaFX save dialog or
 * write to a given File. The UnifiedExportData bridges first convert a foreign reportData object
 * by reading its same-named fields reflectively. When charts are requested, a page break follows
 * the table, and the header and title are repeated above two Java2D charts embedded as base64 PNG
 * data URIs: a per-subject grade heatmap and a pie of overall grades. The only shared mutable
 * state is the lazily loaded chart font.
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
import java.lang.reflect.Field;
import java.nio.file.Files;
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

import javafx.stage.FileChooser;
import javafx.stage.Window;

import javax.imageio.ImageIO;

/** تصدير PDF كشف عام مبسط مع رأس رسمي. */
public final class GeneralAcademicPdf {
    /**
     * Private so the class stays a holder of static methods and nested types.
     */
    private GeneralAcademicPdf() {
    }

    /**
     * Header cells and title of the report. The two side fields may carry only the br and b tags
     * that headerToSafeXhtml lets through; any other markup is shown as escaped text. The title
     * may hold two lines separated by a newline.
     */
    public static class ReportHeader {
        public String rightHeaderHtml;
        public String leftHeaderHtml;
        /**
         * Default used when no title is supplied; buildXhtml falls back to the same text when the
         * field is set to null.
         */
        public String title = "تقرير نتائج الطلاب";
    }

    /**
     * One table row. The score map is keyed by the exact subject strings in ReportData.subjects,
     * so a missing key renders as an empty cell rather than failing.
     */
    public static class StudentRow {
        public int no;
        public String studentName;
        /**
         * Cell text per subject, printed through fmtCell, so Arabic-Indic digits and percent signs
         * are normalised at render time.
         */
        public final Map<String, String> scoresBySubject = new LinkedHashMap<>();
        public Double overallPct = null;
        /**
         * Grade labels per subject that feed the heatmap; they are normalised by
         * normalizeGradeLabelForCharts and are never printed in the table.
         */
        public final Map<String, String> rawGradesBySubject = new LinkedHashMap<>();
        /**
         * Overall grade counted in the pie chart. If it is blank and overallPct is also null, the
         * student is counted under the incomplete label.
         */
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

    /**
     * Everything the renderer reads. The lists and header may be replaced by callers, so rendering
     * treats null subjects and students as empty.
     */
    public static class ReportData {
        public ReportHeader header = new ReportHeader();
        public List<String> subjects = new ArrayList<>();
        public List<StudentRow> students = new ArrayList<>();
        public final Map<String, Double> maxScoreBySubject = new LinkedHashMap<>();
        public DataKind dataKind = DataKind.SCORES;
        /**
         * Optional relative widths in the order number, name, then each subject. They are used
         * only when the count equals subjects.size() + 2 and the positive sum is above zero;
         * otherwise the default plan applies.
         */
        public List<Double> columnWidths = null;
        /**
         * Header text for the name column; a null or blank value falls back to a fixed label.
         */
        public String nameHeader = null;
        public boolean gradeCountsByRow = false;
        public boolean compactCategoryLabels = false;
        public String reportMarker = null;
    }

    /**
     * Shows the save dialog and includes the charts page.
     */
    public static boolean exportPdf(Window owner, ReportData data) {
        return exportPdf(owner, data, true);
    }

    /**
     * Returns false when the dialog is cancelled or when any step fails. In both failure paths the
     * partially written file is deleted and the stack trace is printed, so callers only see the
     * boolean. A null owner or data throws before the dialog opens.
     */
    public static boolean exportPdf(Window owner, ReportData data, boolean includeCharts) {
        Objects.requireNonNull(owner, "owner is required");
        Objects.requireNonNull(data, "data is required");

        FileChooser chooser = new FileChooser();
        chooser.setTitle("حفظ تقرير PDF");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF Files", "*.pdf"));
        // The title may contain characters that are illegal in file names; safeFileName replaces
        // them, and a null header or title falls back to a fixed name.
        chooser.setInitialFileName(safeFileName(data.header != null && data.header.title != null ? data.header.title : "تقرير") + ".pdf");

        File out = chooser.showSaveDialog(owner);
        if (out == null) return false;

        // The dialog filter does not force the extension, so a name typed without ".pdf" gets it
        // appended here. The check is case-insensitive, so "a.PDF" is kept as is.
        if (!out.getName().toLowerCase(Locale.ROOT).endsWith(".pdf")) {
            out = new File(out.getAbsolutePath() + ".pdf");
        }

        try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
            renderToStream(os, data, includeCharts);
            // The stream is flushed before the size is read, so out.length() sees all the bytes
            // written so far.
            os.flush();

            long size = out.length();
            // A file under 200 bytes is treated as a failed render. It is removed and an exception
            // is thrown, which the catch below turns into a false return.
            if (size < 200) {
                try {
                    Files.deleteIfExists(out.toPath());
                } catch (Exception ignored) {
                }
                throw new RuntimeException("PDF size too small, export likely failed.");
            }
            return true;
        } catch (Exception ex) {
            try {
                Files.deleteIfExists(out.toPath());
            } catch (Exception ignored) {
            }
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * File-based variant with charts; unlike the dialog variant, any exception propagates to the
     * caller.
     */
    public static void exportPdf(File outFile, ReportData data) throws Exception {
        exportPdf(outFile, data, true);
    }

    /** Unified export bridge. */
    public static boolean exportPdfFromUnifiedData(Window owner, UnifiedExportData unifiedData) {
        // A null unifiedData yields false for includeCharts here, and the next overload then
        // throws NullPointerException from requireNonNull.
        return exportPdfFromUnifiedData(owner, unifiedData, unifiedData != null && unifiedData.includeCharts);
    }

    public static boolean exportPdfFromUnifiedData(Window owner, UnifiedExportData unifiedData, boolean includeCharts) {
        Objects.requireNonNull(unifiedData, "unifiedData is required");
        // The owner null check happens inside exportPdf, after the conversion has already run.
        return exportPdf(owner, toPdfReportData(unifiedData), includeCharts);
    }

    public static void exportPdfFromUnifiedData(File outFile, UnifiedExportData unifiedData) throws Exception {
        // Same chart default as the dialog bridge: the flag is read from
        // unifiedData.includeCharts.
        exportPdfFromUnifiedData(outFile, unifiedData, unifiedData != null && unifiedData.includeCharts);
    }

    public static void exportPdfFromUnifiedData(File outFile, UnifiedExportData unifiedData, boolean includeCharts) throws Exception {
        Objects.requireNonNull(unifiedData, "unifiedData is required");
        exportPdf(outFile, toPdfReportData(unifiedData), includeCharts);
    }

    /**
     * A ReportData is returned unchanged, without copying. Any other object is copied field by
     * field by name, so it only needs fields called header, subjects, students and so on, declared
     * on its class or on a superclass.
     */
    private static ReportData toPdfReportData(UnifiedExportData unifiedData) {
        Objects.requireNonNull(unifiedData, "unifiedData is required");
        Object raw = unifiedData.reportData;
        if (raw == null) throw new IllegalArgumentException("unifiedData.reportData is null");
        if (raw instanceof ReportData) return (ReportData) raw;

        ReportData out = new ReportData();
        copyMatchingFields(raw, out);

        // The reflective copy may set header or the lists to null, so they are restored to empty
        // defaults before rendering.
        if (out.header == null) out.header = new ReportHeader();
        if (out.subjects == null) out.subjects = new ArrayList<>();
        if (out.students == null) out.students = new ArrayList<>();
        if (out.maxScoreBySubject == null) {
            throw new IllegalStateException("maxScoreBySubject must not be null");
        }
        return out;
    }

    /**
     * Each source field is optional: a missing field reads as null and leaves the default in
     * place. Values of the wrong type are skipped rather than rejected.
     */
    private static void copyMatchingFields(Object src, ReportData out) {
        try {
            Class<?> srcClass = src.getClass();

            Object srcHeader = readField(srcClass, src, "header");
            if (srcHeader != null) {
                ReportHeader h = new ReportHeader();
                // Resolves to the ReportHeader overload, so only rightHeaderHtml, leftHeaderHtml
                // and title are copied from the source header object.
                copyMatchingFields(srcHeader, h);
                out.header = h;
            }

            Object srcSubjects = readField(srcClass, src, "subjects");
            if (srcSubjects instanceof List) {
                // Every element is converted with String.valueOf, so a null subject becomes the
                // text "null" and keeps its place in the column order.
                for (Object v : (List<?>) srcSubjects) out.subjects.add(String.valueOf(v));
            }

            Object srcStudents = readField(srcClass, src, "students");
            if (srcStudents instanceof List) {
                for (Object row : (List<?>) srcStudents) {
                    if (row == null) continue;
                    // Each source row is copied into a fresh StudentRow, so number 0 and an empty
                    // name remain when the source lacks those fields. Null rows are dropped.
                    StudentRow sr = new StudentRow(0, "");
                    copyMatchingFields(row, sr);
                    if (sr.scoresBySubject == null) {
                        throw new IllegalStateException("scoresBySubject must not be null");
                    }
                    if (sr.rawGradesBySubject == null) {
                        throw new IllegalStateException("rawGradesBySubject must not be null");
                    }
                    out.students.add(sr);
                }
            }

            Object srcMax = readField(srcClass, src, "maxScoreBySubject");
            if (srcMax instanceof Map) {
                // Keys are converted to strings. Values are taken from a Number or parsed from
                // text, and an entry is dropped when the key is null or the value cannot be
                // parsed.
                for (Map.Entry<?, ?> e : ((Map<?, ?>) srcMax).entrySet()) {
                    String k = e.getKey() == null ? null : String.valueOf(e.getKey());
                    Object v = e.getValue();
                    Double d = null;
                    if (v instanceof Number) d = ((Number) v).doubleValue();
                    else if (v != null) {
                        try {
                            d = Double.parseDouble(String.valueOf(v));
                        } catch (Exception ignored) {
                        }
                    }
                    if (k != null && d != null) out.maxScoreBySubject.put(k, d);
                }
            }

            Object dataKind = readField(srcClass, src, "dataKind");
            if (dataKind != null) {
                try {
                    // Matched by constant name through toString, so an enum from another type with
                    // the same names converts. Unknown names keep the SCORES default.
                    out.dataKind = DataKind.valueOf(String.valueOf(dataKind));
                } catch (Exception ignored) {
                }
            }

            Object columnWidths = readField(srcClass, src, "columnWidths");
            if (columnWidths instanceof List) {
                out.columnWidths = new ArrayList<>();
                // Entries that are neither numbers nor parsable text are skipped, which shortens
                // the list; buildWidthPlan then rejects it if the length no longer matches.
                for (Object v : (List<?>) columnWidths) {
                    if (v instanceof Number) out.columnWidths.add(((Number) v).doubleValue());
                    else if (v != null) {
                        try {
                            out.columnWidths.add(Double.parseDouble(String.valueOf(v)));
                        } catch (Exception ignored) {
                        }
                    }
                }
            }

            Object nameHeader = readField(srcClass, src, "nameHeader");
            if (nameHeader != null) out.nameHeader = String.valueOf(nameHeader);

            Object gradeCountsByRow = readField(srcClass, src, "gradeCountsByRow");
            // Only a real Boolean is accepted; a text value such as "true" leaves the default
            // false.
            if (gradeCountsByRow instanceof Boolean) out.gradeCountsByRow = (Boolean) gradeCountsByRow;

            Object compactCategoryLabels = readField(srcClass, src, "compactCategoryLabels");
            if (compactCategoryLabels instanceof Boolean) out.compactCategoryLabels = (Boolean) compactCategoryLabels;

            Object reportMarker = readField(srcClass, src, "reportMarker");
            if (reportMarker != null) out.reportMarker = String.valueOf(reportMarker);
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IllegalArgumentException("Unsupported reportData type for GeneralAcademicPdf: " + src.getClass().getName(), ex);
        }
    }

    /**
     * Copies only non-null values, so a null source title keeps the default title.
     */
    private static void copyMatchingFields(Object src, ReportHeader out) throws Exception {
        Class<?> c = src.getClass();
        Object v = readField(c, src, "rightHeaderHtml");
        if (v != null) out.rightHeaderHtml = String.valueOf(v);
        v = readField(c, src, "leftHeaderHtml");
        if (v != null) out.leftHeaderHtml = String.valueOf(v);
        v = readField(c, src, "title");
        if (v != null) out.title = String.valueOf(v);
    }

    private static void copyMatchingFields(Object src, StudentRow out) throws Exception {
        Class<?> c = src.getClass();

        // The row number is taken only from a Number; for example a Long of 7 becomes 7, while the
        // text "7" is ignored.
        Object v = readField(c, src, "no");
        if (v instanceof Number) out.no = ((Number) v).intValue();
        v = readField(c, src, "studentName");
        if (v != null) out.studentName = String.valueOf(v);

        v = readField(c, src, "overallPct");
        // A numeric value is taken directly; text such as "87.5" is parsed, and unparsable text
        // leaves overallPct null.
        if (v instanceof Number) out.overallPct = ((Number) v).doubleValue();
        else if (v != null) {
            try {
                out.overallPct = Double.parseDouble(String.valueOf(v));
            } catch (Exception ignored) {
            }
        }

        v = readField(c, src, "overallGrade");
        if (v != null) out.overallGrade = String.valueOf(v);

        Object scores = readField(c, src, "scoresBySubject");
        if (scores instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) scores).entrySet()) {
                if (e.getKey() != null) {
                    // Null values become empty strings so table cells render blank instead of
                    // "null"; entries with null keys are dropped.
                    out.scoresBySubject.put(String.valueOf(e.getKey()), e.getValue() == null ? "" : String.valueOf(e.getValue()));
                }
            }
        }

        Object grades = readField(c, src, "rawGradesBySubject");
        if (grades instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) grades).entrySet()) {
                if (e.getKey() != null) {
                    out.rawGradesBySubject.put(String.valueOf(e.getKey()), e.getValue() == null ? "" : String.valueOf(e.getValue()));
                }
            }
        }
    }

    /**
     * Walks from the given class up through its superclasses and returns the first declared field
     * with this name, so a subclass field hides a same-named parent field. Returns null when no
     * class in the chain declares it. Other reflection errors are rethrown wrapped in
     * RuntimeException.
     */
    private static Object readField(Class<?> type, Object target, String name) {
        Class<?> c = type;
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                // setAccessible lets private fields of the source object be read.
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException ignored) {
                c = c.getSuperclass();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        return null;
    }

    /**
     * Writes straight to the given file with no dialog, size check or cleanup; failures propagate
     * as exceptions.
     */
    public static void exportPdf(File outFile, ReportData data, boolean includeCharts) throws Exception {
        Objects.requireNonNull(outFile, "outFile is required");
        Objects.requireNonNull(data, "data is required");
        try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(outFile))) {
            renderToStream(os, data, includeCharts);
            os.flush();
        }
    }

    private static void renderToStream(OutputStream os, ReportData data, boolean includeCharts) throws Exception {
        // useFont takes a File, so the bundled font is copied to a temp file on every render. A
        // missing font resource throws FileNotFoundException and stops the export.
        File fontFile = extractResourceToTempFile("/fonts/Cairo-Regular.ttf", "arabic-font", ".ttf");
        // A missing logo resource yields an empty string, and buildXhtml then leaves the logo img
        // out.
        String logoDataUri = resourceToDataUri("/images/moe.png", "image/png");
        String xhtml = buildXhtml(logoDataUri, data, includeCharts);

        PdfRendererBuilder builder = new PdfRendererBuilder();
        builder.useFont(fontFile, "Cairo");
        // The ICU bidi splitter and reorderer let mixed Arabic and Latin runs be ordered
        // correctly.
        builder.useUnicodeBidiSplitter(new ICUBidiSplitter.ICUBidiSplitterFactory());
        builder.useUnicodeBidiReorderer(new ICUBidiReorderer());
        // The null base URI works because the only external resource, the logo, is inlined as a
        // data URI.
        builder.withHtmlContent(xhtml, null);
        builder.toStream(os);
        builder.run();
    }

    private static String buildXhtml(String logoDataUri, ReportData data, boolean includeCharts) {
        // Null lists are treated as empty, so a report with no subjects still renders a header row
        // with just the name and number columns.
        List<String> subjects = data.subjects == null ? Collections.emptyList() : data.subjects;
        List<StudentRow> students = data.students == null ? Collections.emptyList() : data.students;

        // One font size is used for headers, table and titles; the three variables exist only to
        // feed different CSS rules.
        int unifiedFont = 12;
        int headerFont = unifiedFont;
        int tableFont = unifiedFont;

        ColumnWidthPlan widthPlan = buildWidthPlan(data, subjects);
        double wNo = widthPlan.wNo;
        double wName = widthPlan.wName;
        List<Double> wSubs = widthPlan.wSubjects;

        // Side header fields pass through headerToSafeXhtml, so only br and b survive as markup
        // and everything else is escaped.
        String rightHeader = headerToSafeXhtml(data.header != null ? data.header.rightHeaderHtml : "");
        String leftHeader = headerToSafeXhtml(data.header != null ? data.header.leftHeaderHtml : "");

        String titleRaw = (data.header != null && data.header.title != null)
                ? data.header.title : "تقرير نتائج الطلاب";

        // Only the first two newline-separated lines of the title are shown; any further lines are
        // dropped.
        String[] picked = pickTwoTitleLines(titleRaw);
        String titleLine1 = picked[0];
        String titleLine2 = picked[1];

        String titleBlock =
                "<div class='title'>" + esc(titleLine1) + "</div>" +
                        ((titleLine2 == null || titleLine2.trim().isEmpty())
                                ? ""
                                : "<div class='subtitle'>" + esc(titleLine2) + "</div>");

        // ===== header row (RTL) =====
        StringBuilder thead = new StringBuilder();
        // The table is styled direction:ltr, so cells are emitted in reverse visual order.
        // Subjects run from last to first, then name, then number, which puts the number column at
        // the far right and the first subject next to the name.
        thead.append("<tr>");
        for (int i = subjects.size() - 1; i >= 0; i--) {
            // The fallback width of 0.0 applies only if the width plan has fewer entries than
            // subjects.
            double w = (i >= 0 && i < wSubs.size()) ? wSubs.get(i) : 0.0;
            // Subject names are escaped here because thX inserts its text raw.
            thead.append(thX(esc(subjects.get(i)), w));
        }
        String nameHdr = safe((data != null) ? data.nameHeader : null);
        if (nameHdr.isEmpty()) nameHdr = "اسم الطالب/ة";
        thead.append(thX(esc(nameHdr), wName));
        thead.append(thX("الرقم", wNo));
        thead.append("</tr>");

        // ===== body rows =====
        StringBuilder tbody = new StringBuilder();
        // Every row is built in the same reversed order as the header so the cells line up under
        // their headings.
        for (StudentRow st : students) {
            tbody.append("<tr>");
            for (int i = subjects.size() - 1; i >= 0; i--) {
                String sub = subjects.get(i);
                // A null row is rendered with empty subject cells, an empty name and number 0
                // rather than failing.
                String val = st != null ? st.scoresBySubject.get(sub) : null;
                if (val == null) val = "";
                double w = (i >= 0 && i < wSubs.size()) ? wSubs.get(i) : 0.0;
                tbody.append(tdCenterX(fmtCell(val), w));
            }

            // tdNameX escapes the name itself, so it is passed raw here.
            tbody.append(tdNameX(st != null ? st.studentName : "", wName));
            // The number goes through fmtCell like the scores, which escapes it and normalises its
            // digits.
            tbody.append(tdCenterX(fmtCell(String.valueOf(st != null ? st.no : 0)), wNo));
            tbody.append("</tr>");
        }

        // ===== header table =====
        String headerBlock =
                "  <table class='headerTable'>" +
                        "    <tr>" +
                        "      <td class='h-left'>" + leftHeader + "</td>" +
                        "      <td class='h-center'>" +
                        ((logoDataUri != null && !logoDataUri.isEmpty())
                                ? "        <img class='logo' src='" + logoDataUri + "' alt='' />"
                                : "") +
                        "      </td>" +
                        "      <td class='h-right'>" + rightHeader + "</td>" +
                        "    </tr>" +
                        "  </table>" +
                        "  <div class='sep'></div>";

        // The charts page reuses the same header block and title text, so it repeats the first
        // page's header after a page break.
        String chartsPage = includeCharts ? buildChartsPageSection(headerBlock, titleRaw, data) : "";

        // The CSS sets A4 portrait margins, repeats the table header on every page through
        // display:table-header-group and -fs-table-paginate, and avoids splitting a row or a chart
        // box across pages. The name cell drops its padding and uses the vwrap and vcell
        // table-cell pair to centre the name vertically.
        return "" +
                "<html xmlns='http://www.w3.org/1999/xhtml' lang='ar' dir='rtl'>" +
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
                "    .pageBreak { page-break-before: always; }" +
                "    .chartsTable{ width:100%; table-layout:fixed; border-collapse:separate; border-spacing:0 12px; }" +
                "    .chartsTable td{ width:100%; vertical-align:top; }" +
                "    .chartBox { border:1px solid #d0d7e2; border-radius:8px; padding:10px; page-break-inside:avoid; }" +
                "    .chartTitle { text-align:center; font-weight:700; margin: 0 0 8px; font-size:" + tableFont + "px; }" +
                "    .chartNote { text-align:center; color:#555; font-size:" + tableFont + "px; margin-top:6px; }" +
                "    .chartBox img { width:100%; height:auto; display:block; }" +
                "    .reportTable { width:100%; margin:0 auto; border-collapse:collapse; table-layout:fixed; direction:ltr; -fs-table-paginate: paginate; }" +
                "    .reportTable thead { display: table-header-group; }" +
                "    .reportTable thead th { background:#1f4e79; color:#fff; font-weight:700; border:1px solid #d0d7e2; padding:7px 6px; font-size:" + headerFont + "px; line-height:1.3; white-space: normal; text-align:center; }" +
                "    .reportTable tbody td { border:1px solid #d0d7e2; padding:7px 6px; font-size:" + tableFont + "px; line-height:1.35; white-space: normal; }" +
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
                "</body></html>";
    }

    private static String buildChartsPageSection(String headerBlock, String titleRaw, ReportData data) {
        // Returns nothing when no chart markup is produced, so no empty page or page break is
        // added.
        String chartsContent = buildChartsSection(data);
        if (chartsContent == null || chartsContent.trim().isEmpty()) return "";

        // The title lines are recomputed from the raw title with the same rules as the first page.
        String[] picked = pickTwoTitleLines(titleRaw);
        String line1 = picked[0];
        String line2 = picked[1];

        String titleBlock =
                "<div class='title'>" + esc(line1) + "</div>" +
                        ((line2 == null || line2.trim().isEmpty())
                                ? ""
                                : "<div class='subtitle'>" + esc(line2) + "</div>");

        // The empty pageBreak div forces the charts onto a new page through its page-break-before
        // rule.
        return "<div class='pageBreak'></div>" +
                headerBlock +
                titleBlock +
                chartsContent;
    }

    // ===== width helpers =====
    private static String thX(String text, double wPercent) {
        // The text is inserted without escaping, so callers must pass already escaped content. The
        // width is a percentage of the table, for example 22.0 gives style='width:22.0%'.
        return "<th style='width:" + wPercent + "%'>" + text + "</th>";
    }

    private static String tdCenterX(String text, double wPercent) {
        // Centred data cell; like thX it expects markup that is already escaped, which fmtCell
        // supplies.
        return "<td class='c' style='width:" + wPercent + "%'>" + text + "</td>";
    }

    private static String tdNameX(String text, double wPercent) {
        // Unlike thX and tdCenterX, this escapes its own text, so callers must not escape the name
        // first.
        return "<td class='name' style='width:" + wPercent + "%'><div class='vwrap'><div class='vcell'>" + esc(text) + "</div></div></td>";
    }

    /**
     * Column widths as percentages of the table width; the subject list runs parallel to
     * ReportData.subjects.
     */
    private static final class ColumnWidthPlan {
        final double wNo;
        final double wName;
        final List<Double> wSubjects;

        ColumnWidthPlan(double wNo, double wName, List<Double> wSubjects) {
            this.wNo = wNo;
            this.wName = wName;
            this.wSubjects = wSubjects == null ? Collections.emptyList() : wSubjects;
        }
    }

    /**
     * Custom widths win only when, after normalising, their count is exactly subjects + 2.
     * Otherwise the number column takes 6%, the name 26%, and the subjects share the rest equally;
     * three subjects each get (100 - 6 - 26) / 3 ≈ 22.67%.
     */
    private static ColumnWidthPlan buildWidthPlan(ReportData data, List<String> subjects) {
        int subjectCount = subjects == null ? 0 : subjects.size();

        if (data != null && data.columnWidths != null) {
            List<Double> w = normalizeWidths(data.columnWidths);
            if (w != null && w.size() == subjectCount + 2) {
                double wNo = w.get(0);
                double wName = w.get(1);
                List<Double> wSubs = new ArrayList<>();
                for (int i = 0; i < subjectCount; i++) wSubs.add(w.get(i + 2));
                return new ColumnWidthPlan(wNo, wName, wSubs);
            }
        }

        double wNo = 6.0;
        double wName = 26.0;
        // Math.max guards the division when there are no subjects; the loop below then adds
        // nothing.
        int n = Math.max(1, subjectCount);
        double wSub = (100.0 - wNo - wName) / n;

        List<Double> wSubs = new ArrayList<>();
        for (int i = 0; i < subjectCount; i++) wSubs.add(wSub);
        return new ColumnWidthPlan(wNo, wName, wSubs);
    }

    /**
     * Scales the widths so they sum to 100, treating null and negative entries as 0. For example
     * [1, 2, 1, 1] sums to 5, k = 20, giving [20, 40, 20, 20]. It returns null for an empty list
     * or a non-positive sum, which sends buildWidthPlan to its defaults.
     */
    private static List<Double> normalizeWidths(List<Double> raw) {
        if (raw == null || raw.isEmpty()) return null;
        double sum = 0.0;
        List<Double> clean = new ArrayList<>(raw.size());
        for (Double d : raw) {
            double v = d == null ? 0.0 : d;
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
     * Null-tolerant trim used across the file, so null inputs flow through as empty strings.
     */
    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Rewrites one fixed parenthesised phrase in a title line into a fixed replacement, and only
     * when the line also contains the two other phrases checked here. Both spacing variants before
     * the parenthesis are handled; every other line is returned trimmed.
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

    private static String[] pickTwoTitleLines(String titleRaw) {
        String raw = (titleRaw == null) ? "" : titleRaw;
        // The -1 limit keeps trailing empty pieces, and the pattern accepts both LF and CRLF
        // endings. "A\r\nB\nC" yields A and B, and the second slot is empty for a one-line title.
        String[] lines = raw.split("\r?\n", -1);
        String a = lines.length > 0 ? normalizeLastPeriodFilterLine(lines[0]) : "";
        String b = lines.length > 1 ? normalizeLastPeriodFilterLine(lines[1]) : "";
        return new String[]{a, b};
    }

    private static String buildChartsSection(ReportData data) {
        // Empty subjects or students produce a note box instead of charts, while null data
        // produces no section at all.
        if (data == null || data.subjects == null || data.students == null) return "";
        if (data.subjects.isEmpty() || data.students.isEmpty()) {
            return "" +
                    "<div class='chartBox'>" +
                    "  <div class='chartNote'>لا توجد بيانات كافية لعرض الشارت !!</div>" +
                    "</div>";
        }

        // Pie counts come from each row's overall grade; the heatmap below uses the per-subject
        // raw grades.
        LinkedHashMap<String, Double> overall = buildOverallGradeDistributionFromSummaryGrade(data);

        GradeSubjectDist heat = buildGeneralAcademicHeatmapDist(data);
        // Height grows with the subject count but never goes below 420 px. Three subjects give
        // max(420, 110 + 3·46 = 248) = 420, while ten give 570.
        String chart1Img = buildGradeHeatmapPngDataUri(heat, 1100, Math.max(420, 110 + heat.subjects.size() * 46));

        // Zero-count grades are removed so they get no slice or legend row.
        String chart2Img = buildDynamicGradePiePngDataUri(filterPositiveCounts(overall), 900, 420);

        // Each chart sits in its own table row and chartBox so the PDF can keep each one whole on
        // a page.
        return "" +
                "<table class='chartsTable'>" +
                "  <tr><td><div class='chartBox'>" +
                "    <div class='chartTitle'>عدد الطلاب في كل تقدير حسب المادة</div>" +
                "    <img alt='' src='" + chart1Img + "'/>" +
                "  </div></td></tr>" +
                "  <tr><td><div class='chartBox'>" +
                "    <div class='chartTitle'>توزيع التقدير العام للطلاب</div>" +
                "    <img alt='' src='" + chart2Img + "'/>" +
                "  </div></td></tr>" +
                "</table>";

    }
    /**
     * Fixed display order for known grade labels in both charts. Labels not listed here are placed
     * after these in first-seen order.
     */
    private static final String[] GENERAL_ACADEMIC_GRADE_ORDER = {
            "ممتاز", "جيد جداً", "جيد", "مقبول", "ضعيف", "راسب", "غير مكتمل"
    };

    /**
     * Maps blank, "-" and "null" (any case) to null, meaning no grade. Several spelling variants
     * of two labels are folded into the single spellings used in GENERAL_ACADEMIC_GRADE_ORDER, so
     * counts and colours match; every other label comes back trimmed.
     */
    private static String normalizeGradeLabelForCharts(String raw) {
        String g = safe(raw).trim();
        if (g.isEmpty() || "-".equals(g) || "null".equalsIgnoreCase(g)) return null;
        if ("جيد جدا".equals(g) || "جيد جدًا".equals(g) || "جيد جدآ".equals(g) || "جيد جداً".equals(g)) return "جيد جداً";
        if ("غيرمكتمل".equals(g) || "غير-مكتمل".equals(g) || "غير مكتمل".equals(g)) return "غير مكتمل";
        return g;
    }

    /**
     * Input is normalised first, so spelling variants share a colour. The two lowest grades share
     * one colour, the incomplete label shares another with the label isAbsentGradeLabel matches,
     * and unknown or null labels get a neutral fallback.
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
     * Collects the distinct normalised grades across all students and subjects, then orders them
     * with known labels first in GENERAL_ACADEMIC_GRADE_ORDER order and unknown ones after in
     * first-seen order. For example, seen labels {X, جيد, ممتاز} come out as [ممتاز, جيد, X].
     */
    private static List<String> extractPresentGeneralAcademicGrades(ReportData data) {
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        if (data == null || data.students == null) return new ArrayList<>();
        for (StudentRow st : data.students) {
            if (st == null || st.rawGradesBySubject == null) continue;
            for (String sub : data.subjects) {
                String g = normalizeGradeLabelForCharts(st.rawGradesBySubject.get(sub));
                if (g != null) seen.add(g);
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

    private static GradeSubjectDist buildGeneralAcademicHeatmapDist(ReportData data) {
        GradeSubjectDist dist = new GradeSubjectDist();
        if (data == null || data.subjects == null || data.students == null) return dist;

        // When no grades are present at all, the full known order is used so the heatmap still
        // shows its columns with zero counts.
        List<String> labels = extractPresentGeneralAcademicGrades(data);
        if (labels.isEmpty()) {
            labels = Arrays.asList("ممتاز", "جيد جداً", "جيد", "مقبول", "ضعيف", "راسب", "غير مكتمل");
        }
        dist.gradeLabels.addAll(labels);

        for (String sub : data.subjects) {
            dist.subjects.add(sub);
            // Each subject gets a zero-filled array indexed in parallel with gradeLabels, created
            // before counting so subjects without grades still appear as rows.
            dist.countsBySubject.put(sub, new int[labels.size()]);
        }

        for (StudentRow st : data.students) {
            if (st == null || st.rawGradesBySubject == null) continue;
            for (String sub : dist.subjects) {
                String g = normalizeGradeLabelForCharts(st.rawGradesBySubject.get(sub));
                if (g == null) continue;
                // A grade counts once per student per subject in the column whose index it has in
                // labels; labels outside the list are skipped.
                int idx = labels.indexOf(g);
                if (idx < 0) continue;
                int[] arr = dist.countsBySubject.get(sub);
                if (arr != null && idx < arr.length) arr[idx]++;
            }
        }
        return dist;
    }

    /**
     * Keeps entries with values above zero in their original order; null, zero and negative values
     * are dropped. Applying it twice gives the same map.
     */
    private static LinkedHashMap<String, Double> filterPositiveCounts(LinkedHashMap<String, Double> counts) {
        LinkedHashMap<String, Double> out = new LinkedHashMap<>();
        if (counts == null) return out;
        for (Map.Entry<String, Double> e : counts.entrySet()) {
            double v = (e == null || e.getValue() == null) ? 0 : e.getValue();
            if (v > 0) out.put(e.getKey(), v);
        }
        return out;
    }

    private static String buildGradeHeatmapPngDataUri(GradeSubjectDist dist, int w, int h) {
        return bufferedImageToDataUri(drawGradeHeatmap(dist, w, h));
    }

    private static String formatPercentCell(double value) {
        double v = clamp(value, 0, 100);
        if (Math.abs(v - Math.rint(v)) < 0.05) return String.format(Locale.US, "%.0f%%", v);
        return String.format(Locale.US, "%.1f%%", v);
    }

    private static boolean isAbsentGradeLabel(String label) {
        String s = safe(label).trim();
        return "غائب".equals(s);
    }

    private static String formatPercentHeatmapCell(String gradeLabel, double value) {
        if (isAbsentGradeLabel(gradeLabel)) {
            return String.format(Locale.US, "%.0f", Math.rint(Math.max(0, value)));
        }
        return formatPercentCell(value);
    }

    private static String buildDynamicGradePiePngDataUri(LinkedHashMap<String, Double> counts, int w, int h) {
        return bufferedImageToDataUri(drawDynamicGradePieChart(counts, w, h));
    }

    /**
     * Draws a grid with one row per subject and one column per grade label, each cell showing a
     * count. The subject label column is on the left and the header row on top, inside a rounded
     * frame.
     */
    private static BufferedImage drawGradeHeatmap(GradeSubjectDist dist, int width, int height) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        try {
            enableQuality(g);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);

            // Uses a five-label fallback when the distribution has no labels.
            List<String> grades = dist.gradeLabels.isEmpty()
                    ? Arrays.asList("ضعيف", "مقبول", "جيد", "جيد جداً", "ممتاز")
                    : dist.gradeLabels;

            int rows = Math.max(1, dist.subjects.size());
            int cols = Math.max(1, grades.size());

            int outer = 20;
            int top = 28;
            int bottom = 22;
            int headerH = 44;
            // Row height is clamped to 28–38 px. With height 420 and 3 subjects, (420 - 28 - 22 -
            // 44) / 3 = 108, clamped to 38.
            int rowH = Math.max(28, Math.min(38, (height - top - bottom - headerH) / rows));
            int labelW = Math.max(140, Math.min(260, width / 4));
            // With width 1100 and 7 grades, labelW = max(140, min(260, 275)) = 260 and colW =
            // max(90, (1100 - 40 - 260) / 7 = 114) = 114. tableW is then 1058, and tableX =
            // max(20, 21) = 21 centres the grid.
            int colW = Math.max(90, (width - outer * 2 - labelW) / cols);
            int tableW = labelW + colW * cols;
            int tableX = Math.max(20, (width - tableW) / 2);
            int tableY = top;

            Font headerFont = getArabicFont(20f);
            Font labelFont = getArabicFont(20f);
            Font valueFont = getArabicFont(20f);

            // maxV starts at 1 so the opacity ratio below never divides by zero when all counts
            // are 0.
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
                // The grade header text is centred horizontally, with its baseline 28 px below the
                // table top.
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
                // A subject missing from the map gets a zero row rather than an exception.
                if (arr == null) arr = new int[cols];

                for (int c = 0; c < cols; c++) {
                    int x = tableX + labelW + c * colW;
                    int v = c < arr.length ? arr[c] : 0;
                    Color base = colorForGradeLabel(grades.get(c));
                    // Opacity scales with the count relative to the largest cell. With maxV = 10,
                    // v = 5 gives 0.20 + 0.65 × 0.5 = 0.525, v = 10 gives 0.85, and empty cells
                    // are fixed at 0.12.
                    float alpha = 0.20f + 0.65f * ((float) v / (float) maxV);
                    if (v <= 0) alpha = 0.12f;

                    // Each cell is painted white first and then tinted with the grade colour at
                    // that opacity, so the shade does not depend on the grey table background. The
                    // previous composite is restored before the border and text are drawn.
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
                    drawCentered(g, String.valueOf(v), x + colW / 2, y + rowH / 2 + 6);
                }
            }

            return img;
        } finally {
            g.dispose();
        }
    }

    /**
     * When no positive counts remain, drawGradePieChart substitutes a single placeholder slice and
     * calls back here. The placeholder is positive, so this recursion stops after one round.
     */
    private static BufferedImage drawDynamicGradePieChart(LinkedHashMap<String, Double> counts, int width, int height) {
        LinkedHashMap<String, Double> filtered = filterPositiveCounts(counts);
        if (filtered.isEmpty()) {
            return drawGradePieChart(counts, width, height);
        }

        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        try {
            enableQuality(g);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);

            List<String> labels = new ArrayList<>(filtered.keySet());
            List<Double> vals = new ArrayList<>();
            double total = 0;
            for (String lab : labels) {
                double v = filtered.get(lab) == null ? 0 : filtered.get(lab);
                vals.add(v);
                total += v;
            }
            // Guards the division when no slice has a positive value.
            if (total <= 0) total = 1;

            int pad = 40;
            int legendW = 280;
            int pieW = width - legendW - pad * 2;
            int pieH = height - pad * 2;
            // The pie is a square centred in the space left of a 280 px legend. At 900×420, pieW
            // is 540 and pieH is 340, so d = 340 at x = 140, y = 40.
            int d = Math.min(pieW, pieH);
            int x = pad + (pieW - d) / 2;
            int y = pad + (pieH - d) / 2;

            double start = 0;
            for (int i = 0; i < labels.size(); i++) {
                double v = vals.get(i);
                if (v <= 0) continue;
                // Slice angles are shares of 360 degrees; counts 3 and 1 give 270 and 90. Java2D
                // arcs start at three o'clock and run counter-clockwise, and the angles are
                // rounded to whole degrees for each call.
                double ang = (v / total) * 360.0;
                g.setColor(colorForGradeLabel(labels.get(i)));
                g.fillArc(x, y, d, d, (int) Math.round(start), (int) Math.round(ang));
                g.setColor(Color.WHITE);
                g.setStroke(new BasicStroke(3f));
                // A thick white arc over each slice draws the gaps between slices.
                g.drawArc(x, y, d, d, (int) Math.round(start), (int) Math.round(ang));
                start += ang;
            }

            g.setColor(new Color(208, 215, 226));
            g.setStroke(new BasicStroke(3f));
            g.drawOval(x, y, d, d);

            // A second pass recomputes the same angles to place each count label at 30% of the
            // diameter from the centre, along the slice's middle angle. It runs after all slices
            // are filled so no slice paints over a label.
            start = 0;
            for (int i = 0; i < labels.size(); i++) {
                double v = vals.get(i);
                if (v <= 0) continue;
                double ang = (v / total) * 360.0;
                double mid = Math.toRadians(start + ang / 2.0);
                int rx = x + d / 2 + (int) Math.round(Math.cos(mid) * (d * 0.30));
                int ry = y + d / 2 - (int) Math.round(Math.sin(mid) * (d * 0.30));

                String txt = String.valueOf((int) Math.round(v));
                g.setFont(getArabicFont(18f));
                g.setColor(Color.WHITE);
                FontMetrics fm = g.getFontMetrics();
                int tw = fm.stringWidth(txt);
                int th = fm.getAscent();
                // Adding a third of the ascent to the baseline approximately centres the digits
                // vertically on the point.
                g.drawString(txt, rx - tw / 2, ry + th / 3);

                start += ang;
            }

            int legendRight = width - 40;
            int ly = pad + 40;
            g.setFont(getArabicFont(16f));
            FontMetrics lm = g.getFontMetrics();
            // Legend rows are right-aligned to 40 px from the edge and spaced 42 px apart, each
            // with a colour square 26 px to the left of its text. The text is "(%pct) count
            // label", where pct is the slice's share of the total formatted by formatPercentSmart.
            for (int i = 0; i < labels.size(); i++) {
                int vv = (int) Math.round(vals.get(i));
                double pctVal = (vals.get(i) / total) * 100.0;
                String pctStr = formatPercentSmart(pctVal);
                String txt = "(%" + pctStr + ") " + vv + " " + labels.get(i);

                int sw = lm.stringWidth(txt);
                int yRow = ly + i * 42;
                int textX = legendRight - sw;
                int boxX = textX - 26;
                g.setColor(colorForGradeLabel(labels.get(i)));
                g.fillRoundRect(boxX, yRow, 18, 18, 6, 6);
                g.setColor(new Color(20, 20, 20));
                g.drawString(txt, textX, yRow + 16);
            }

            g.setColor(new Color(208, 215, 226));
            g.setStroke(new BasicStroke(2f));
            g.drawRoundRect(10, 10, width - 20, height - 20, 16, 16);

            return img;
        } finally {
            g.dispose();
        }
    }


    /**
     * countsBySubject arrays are indexed in parallel with gradeLabels, and subjects fixes the row
     * order.
     */
    private static class GradeSubjectDist {
        final List<String> subjects = new ArrayList<>();
        final Map<String, int[]> countsBySubject = new LinkedHashMap<>();
        final List<String> gradeLabels = new ArrayList<>();
    }

    /**
     * Seeds the seven known labels at zero so the pie follows this fixed order. A student with no
     * overall grade and no overallPct is counted as incomplete, as is the label isAbsentGradeLabel
     * matches. Labels outside the seven are not counted, and zero entries are removed before
     * returning.
     */
    private static LinkedHashMap<String, Double> buildOverallGradeDistributionFromSummaryGrade(ReportData data) {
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
            String g = normalizeGradeLabelForCharts(st.overallGrade);
            if ((g == null || g.trim().isEmpty()) && st.overallPct == null) g = "غير مكتمل";
            if ("غائب".equals(g)) g = "غير مكتمل";
            if (g != null && out.containsKey(g)) out.put(g, out.get(g) + 1.0);
        }

        return filterPositiveCounts(out);
    }

    /**
     * Encodes the image as a PNG data URI for embedding in the XHTML; an encoding failure becomes
     * a RuntimeException that ends the export.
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

    private static void enableQuality(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    }

    private static double clamp(double v, double lo, double hi) {
        return (v < lo) ? lo : (v > hi ? hi : v);
    }

    /**
     * Converts Arabic-Indic digits, trims, and escapes the result. Text containing a Latin or
     * Arabic percent sign has every such sign stripped and one "%" appended, wrapped in an LTR
     * span so the sign stays after the number in RTL text; "٨٥٪" becomes "85%". A value that is
     * only a percent sign is escaped as is.
     */
    static String fmtCell(String raw) {
        if (raw == null) raw = "";
        String a = toEnglishDigits(raw).trim();
        boolean hasPct = (a.indexOf('%') >= 0) || (a.indexOf('٪') >= 0);
        if (hasPct) {
            String num = a.replace("%", "").replace("٪", "").trim();
            if (num.isEmpty()) return esc(a);
            String token = num + "%";
            return "<span dir='ltr' style='direction:ltr; display:inline-block;'>" + esc(token) + "</span>";
        }
        return esc(a);
    }

    /**
     * Escapes only &, < and >, which is enough for element text; the values are not placed in
     * quoted attributes.
     */
    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    /**
     * Only the exact lowercase forms <br>, <br/>, <br /> and the <b> pair survive, protected by
     * placeholders while esc runs. Other tags are escaped, so "<b>X</b><br><i>" becomes
     * "<b>X</b><br />&lt;i&gt;". All breaks come out in the self-closing form XHTML needs.
     */
    private static String headerToSafeXhtml(String htmlLike) {
        if (htmlLike == null) return "";
        String s = htmlLike;
        s = s.replace("<br/>", "__BR__")
                .replace("<br />", "__BR__")
                .replace("<br>", "__BR__");
        s = s.replace("<b>", "__B0__").replace("</b>", "__B1__");
        s = esc(s);
        s = s.replace("__BR__", "<br />")
                .replace("__B0__", "<b>")
                .replace("__B1__", "</b>");
        return s;
    }

    /**
     * Copies a classpath resource into a new temp file that the JVM deletes on exit; a missing
     * resource throws FileNotFoundException.
     */
    private static File extractResourceToTempFile(String resourcePath, String prefix, String suffix) throws IOException {
        try (InputStream is = GeneralAcademicPdf.class.getResourceAsStream(resourcePath)) {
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
     * A missing resource yields an empty string rather than an exception, which callers treat as
     * no image.
     */
    private static String resourceToDataUri(String resourcePath, String mime) throws IOException {
        try (InputStream is = GeneralAcademicPdf.class.getResourceAsStream(resourcePath)) {
            if (is == null) return "";
            byte[] bytes = readAllBytesCompat(is);
            String b64 = Base64.getEncoder().encodeToString(bytes);
            return "data:" + mime + ";base64," + b64;
        }
    }

    /**
     * Reads the stream to the end in 8 KB chunks and leaves closing it to the caller.
     */
    private static byte[] readAllBytesCompat(InputStream is) throws IOException {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int r;
        while ((r = is.read(buf)) != -1) bos.write(buf, 0, r);
        return bos.toByteArray();
    }

    /**
     * Replaces each character that Windows forbids in file names with "_", so "a/b:c" becomes
     * "a_b_c"; a null or blank title becomes "report".
     */
    private static String safeFileName(String s) {
        if (s == null || s.trim().isEmpty()) return "report";
        return s.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
    }

    /**
     * Maps Arabic-Indic digits to ASCII digits one character at a time and leaves every other
     * character, including the Arabic percent sign, unchanged.
     */
    private static String toEnglishDigits(String s) {
        if (s == null || s.isEmpty()) return "";
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '٠':
                    out.append('0');
                    break;
                case '١':
                    out.append('1');
                    break;
                case '٢':
                    out.append('2');
                    break;
                case '٣':
                    out.append('3');
                    break;
                case '٤':
                    out.append('4');
                    break;
                case '٥':
                    out.append('5');
                    break;
                case '٦':
                    out.append('6');
                    break;
                case '٧':
                    out.append('7');
                    break;
                case '٨':
                    out.append('8');
                    break;
                case '٩':
                    out.append('9');
                    break;
                default:
                    out.append(ch);
                    break;
            }
        }
        return out.toString();
    }

    /**
     * Volatile so the double-checked lazy load in getArabicFont publishes the fully built Font to
     * other threads.
     */
    private static volatile Font cairoChartBaseFont;

    private static Font getArabicFont(float size) {
        // Sizes are rounded and floored at 12, so a request for 10f still yields 12 pt.
        int finalSize = Math.max(12, Math.round(size));
        try {
            if (cairoChartBaseFont == null) {
                // The second null check inside the lock keeps concurrent callers from loading the
                // font twice. If the resource is missing, the field stays null and the load is
                // retried on later calls.
                synchronized (GeneralAcademicPdf.class) {
                    if (cairoChartBaseFont == null) {
                        try (InputStream is = GeneralAcademicPdf.class.getResourceAsStream("/fonts/Cairo-Regular.ttf")) {
                            if (is != null) {
                                cairoChartBaseFont = Font.createFont(Font.TRUETYPE_FONT, is);
                            }
                        }
                    }
                }
            }
            if (cairoChartBaseFont != null) {
                return cairoChartBaseFont.deriveFont(Font.PLAIN, finalSize);
            }
        } catch (Exception ignored) {
        }

        // Fallback when the bundled font cannot be loaded. A Font built from a name the system
        // lacks reports another family, so each candidate is accepted only if its family or font
        // name matches; otherwise plain SansSerif is used.
        List<String> candidates = Arrays.asList("Cairo", "Cairo Regular", "Arial", "SansSerif");
        for (String name : candidates) {
            Font f = new Font(name, Font.PLAIN, finalSize);
            String family = safe(f.getFamily(Locale.ROOT));
            String fontName = safe(f.getFontName(Locale.ROOT));
            if (family.equalsIgnoreCase(name) || fontName.toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) {
                return f.deriveFont(Font.PLAIN, finalSize);
            }
        }
        return new Font("SansSerif", Font.PLAIN, finalSize);
    }

    /**
     * Centres the text horizontally at centerX using the current font's width; baselineY is the
     * text baseline, not its vertical centre.
     */
    private static void drawCentered(Graphics2D g, String text, int centerX, int baselineY) {
        String s = safe(text);
        FontMetrics fm = g.getFontMetrics();
        int w = fm.stringWidth(s);
        g.drawString(s, centerX - w / 2, baselineY);
    }

    /**
     * Drops the decimal when the value is within 0.05 of a whole number, so 50.02 gives "50" and
     * 33.333 gives "33.3". Locale.US keeps the decimal point a dot.
     */
    private static String formatPercentSmart(double value) {
        if (Math.abs(value - Math.rint(value)) < 0.05) {
            return String.format(Locale.US, "%.0f", value);
        }
        return String.format(Locale.US, "%.1f", value);
    }

    /**
     * Substitutes a single placeholder slice when no positive counts remain, so an empty pie still
     * shows one labelled slice at 100%.
     */
    private static BufferedImage drawGradePieChart(LinkedHashMap<String, Double> counts, int width, int height) {
        LinkedHashMap<String, Double> filtered = filterPositiveCounts(counts);
        if (filtered.isEmpty()) {
            filtered = new LinkedHashMap<>();
            filtered.put("لا توجد بيانات", 1.0);
        }
        return drawDynamicGradePieChart(filtered, width, height);
    }
}
