/*
 * Builds a .docx report with Apache POI from a JavaFX TableView of per-class grade counts,
 * optionally followed by Java2D bar charts rendered to PNG. exportWordFromUnifiedData puts a
 * temporary binding in the view's user data and calls exportInitialAndTable. That method sets up
 * the page, writes the official header table, the title and the data table, then optionally a page
 * break, the header and title again, and the charts, and writes the file. The table and the charts
 * appear only when the visible leaf columns, minus GPA columns, pass looksLikeClassAnalysisCounts.
 * Styling is read from mutable public static fields at export time, and the chart font is cached
 * in one lazily loaded static field.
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
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
 * تصدير Word لجدول صفحة "تحليل الفصول" مع الرسوم البيانية.
 */
public class ClasseAnalysisWord {

    /**
     * Logical alignment used by applyParagraphDirectionAndAlign; START and END are mapped to a
     * physical LEFT or RIGHT justification there, depending on DOC_RTL.
     */
    public enum FlowAlign {START, CENTER, END}

    /**
     * Global direction switches read on every paragraph, run and table; TABLE_BIDI_VISUAL only has
     * an effect while DOC_RTL is also true.
     */
    public static boolean DOC_RTL = true;
    public static boolean TABLE_BIDI_VISUAL = true;

    /**
     * PAGE_LANDSCAPE_A4 selects which A4 size setupPage writes: 16838 by 11906 twips when true,
     * 11906 by 16838 otherwise.
     */
    public static int PAGE_MARGIN_TWIPS = 720;
    public static boolean PAGE_LANDSCAPE_A4 = false;

    /**
     * Font family written into every run's ascii, hAnsi, cs and eastAsia slots, so Latin digits
     * and Arabic text share one face.
     */
    public static String FONT_AR = "Cairo";

    /**
     * Every size below is initialised from this value when the class loads, so changing
     * UNIFIED_FONT_SIZE later does not update them; each must be set on its own.
     */
    public static int UNIFIED_FONT_SIZE = 10;
    public static int REPORT_TITLE_SIZE = UNIFIED_FONT_SIZE;
    public static int REPORT_SUBTITLE_SIZE = UNIFIED_FONT_SIZE;
    public static int HEADER_FONT_SIZE = UNIFIED_FONT_SIZE;
    public static int HEADER_TITLE_SIZE = UNIFIED_FONT_SIZE;
    public static int TABLE_FONT_SIZE = UNIFIED_FONT_SIZE;

    /**
     * Hex RGB strings without '#', written as-is into OOXML border, shading and run colour
     * attributes.
     */
    public static String BORDER_COLOR = "CBD5E1";
    public static String HEADER_LINE_COLOR = "9CA3AF";
    public static String TABLE_HEADER_BG = "1F4E79";
    public static String TABLE_HEADER_FG = "FFFFFF";
    public static String STRIPE_BG = "F3F6FA";
    public static String TEXT_COLOR = "111827";

    /**
     * CELL_PADDING_TWIPS is applied to all four sides of every data cell, and the row heights are
     * in twips: 320 twips is about 0.22 inch.
     */
    public static int CELL_PADDING_TWIPS = 70;
    public static int HEADER_ROW_HEIGHT = 350;
    public static int DATA_ROW_HEIGHT = 320;
    public static boolean REPEAT_HEADER_ROW = true;
    /**
     * When true, applySmartColumnWidths gives column 0 COL_INDEX_PCT and column 1 COL_NAME_PCT
     * percent of the table width, and shares the rest among the other columns.
     */
    public static boolean SMART_COLUMN_WIDTHS = true;
    public static int COL_INDEX_PCT = 7;
    public static int COL_NAME_PCT = 25;

    /**
     * Used by formatValue: whole numbers print with no decimals, and others print with
     * DECIMAL_PLACES digits, e.g. 12.0 gives "12" and 12.34 gives "12.3".
     */
    public static boolean TRIM_DECIMAL_ZERO = true;
    public static int DECIMAL_PLACES = 1;

    /**
     * Classpath path of the header logo, and its size in the document in millimetres, turned into
     * EMU by mmToEmu.
     */
    public static boolean OFFICIAL_HEADER_ENABLED = true;
    public static String HEADER_LOGO_RESOURCE = "/images/moe.png";
    public static int HEADER_LOGO_WIDTH_MM = 36;
    public static int HEADER_LOGO_HEIGHT_MM = 18;

    /**
     * Fixed text lines for the header cells; the line-3 and line-4 prefixes go before the
     * department and school values taken from meta.
     */
    public static String HEADER_RIGHT_LINE_1 = "المملكة العربية السعودية";
    public static String HEADER_RIGHT_LINE_2 = "وزارة التعليم";
    public static String HEADER_RIGHT_LINE_3_PREFIX = "";
    public static String HEADER_RIGHT_LINE_4_PREFIX = "";
    public static String HEADER_LEFT_DOCNO_LABEL = "الرقم:";
    public static String HEADER_LEFT_DATE_LABEL = "التاريخ:";
    public static String HEADER_LEFT_ATTS_LABEL = "المرفقات:";
    public static String HEADER_DOTS = "...........";

    /**
     * Nominal chart width and fallback height in millimetres, and the spacing in twips before a
     * chart title and after a chart picture.
     */
    public static int CHART_WIDTH_MM = 175;
    public static int CHART_HEIGHT_MM = 70;
    public static int CHART_GAP_BEFORE = 120;
    public static int CHART_GAP_AFTER = 140;

    /**
     * Sets spacing and indents to zero and line spacing to single so header paragraphs stack
     * tightly; null is ignored.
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
     * Creates tblPr if it is missing, then sets bidiVisual when both direction flags are on so
     * cell 0 shows at the right, and clears it otherwise.
     */
    private static void applyTableDirectionOnly(XWPFTable t) {
        if (t == null) return;
        CTTblPr pr = t.getCTTbl().getTblPr();
        if (pr == null) pr = t.getCTTbl().addNewTblPr();
        if (DOC_RTL && TABLE_BIDI_VISUAL) pr.addNewBidiVisual().setVal("1");
        else if (pr.isSetBidiVisual()) pr.unsetBidiVisual();
    }

    /**
     * Static-only helper, so the constructor is private.
     */
    private ClasseAnalysisWord() {}

    /**
     * Entry point for the unified export path; a null unifiedData fails at once, and a missing
     * wordTableView fails with IllegalArgumentException before any file is touched.
     */
    public static void exportWordFromUnifiedData(
            File outFile,
            UnifiedExportData unifiedData
    ) throws Exception {
        Objects.requireNonNull(unifiedData, "unifiedData is required");
        TableView<?> tableView = unifiedData.wordTableView;
        if (tableView == null) {
            throw new IllegalArgumentException("wordTableView is required for table exports");
        }

        // getUserData is wrapped in its own try so a failure here still leaves oldUserData as null
        // and the export goes on.
        Object oldUserData = null;
        try {
            oldUserData = tableView.getUserData();
        } catch (Exception ignored) {
        }

        // For the whole export the view's user data holds a WordTableBinding built from the
        // options, marker and report data carried by unifiedData.
        try {
            tableView.setUserData(new UnifiedExportData.WordTableBinding(
                    unifiedData.wordOptions,
                    unifiedData.wordUserDataMarker,
                    unifiedData.wordReportData
            ));
            exportInitialAndTable(
                    outFile,
                    unifiedData.reportTitle,
                    unifiedData.meta,
                    tableView,
                    unifiedData.includeCharts
            );
        } finally {
            // The earlier user data is restored in finally, so it comes back even when
            // exportInitialAndTable throws; an exception from the restore itself is swallowed.
            try {
                tableView.setUserData(oldUserData);
            } catch (Exception ignored) {
            }
        }
    }

    public static void exportInitialAndTable(
            File outFile,
            String reportTitle,
            LinkedHashMap<String, String> meta,
            TableView<?> tableView,
            boolean withCharts
    ) throws Exception {
        try (XWPFDocument doc = new XWPFDocument()) {
            setupPage(doc);

            // A null meta is replaced by an empty map; a non-null map passed in by the caller is
            // changed in place by the putIfAbsent below.
            if (meta == null) meta = new LinkedHashMap<>();
            // Adds the current date as yyyy/MM/dd, e.g. "2024/03/07" style, only when that key is
            // absent, so a date supplied by the caller wins.
            meta.putIfAbsent("تاريخ التقرير", LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("yyyy/MM/dd")));

            // The first page order is header, title, table; the order matters because each add
            // method appends to the end of the body.
            if (OFFICIAL_HEADER_ENABLED) addOfficialHeaderInBody(doc, meta);
            addReportTitle(doc, reportTitle);
            addTableFromTableView(doc, tableView, meta);

            // The charts start on a fresh page that repeats the official header and the title;
            // addChartsFromTableView still adds nothing when the columns fail the class-analysis
            // check.
            if (withCharts) {
                addPageBreak(doc);
                if (OFFICIAL_HEADER_ENABLED) addOfficialHeaderInBody(doc, meta);
                addReportTitle(doc, reportTitle);
                addChartsFromTableView(doc, tableView, meta);
            }

            // The document is serialised while still inside the XWPFDocument try block, because
            // closing the document first would leave nothing to write.
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                doc.write(fos);
            }
        }
    }

    /**
     * Reuses the body's sectPr and pgMar when present, or creates them, so calling this twice
     * changes values instead of adding elements.
     */
    private static void setupPage(XWPFDocument doc) {
        CTSectPr sectPr = doc.getDocument().getBody().isSetSectPr()
                ? doc.getDocument().getBody().getSectPr()
                : doc.getDocument().getBody().addNewSectPr();

        CTPageMar mar = sectPr.isSetPgMar() ? sectPr.getPgMar() : sectPr.addNewPgMar();
        // 720 twips on each side is half an inch, since 1440 twips make an inch; header and footer
        // distances are 450 twips.
        mar.setTop(BigInteger.valueOf(720));
        mar.setRight(BigInteger.valueOf(720));
        mar.setBottom(BigInteger.valueOf(720));
        mar.setLeft(BigInteger.valueOf(720));
        mar.setHeader(BigInteger.valueOf(450));
        mar.setFooter(BigInteger.valueOf(450));
        mar.setGutter(BigInteger.ZERO);

        // Page size and orientation are set inside a catch of Throwable, so a failure leaves the
        // section with margins only and the export continues.
        try {
            CTPageSz pgSz = sectPr.isSetPgSz() ? sectPr.getPgSz() : sectPr.addNewPgSz();
            if (PAGE_LANDSCAPE_A4) {
                pgSz.setW(BigInteger.valueOf(16838));
                pgSz.setH(BigInteger.valueOf(11906));
                pgSz.setOrient(STPageOrientation.LANDSCAPE);
            } else {
                pgSz.setW(BigInteger.valueOf(11906));
                pgSz.setH(BigInteger.valueOf(16838));
                pgSz.setOrient(STPageOrientation.PORTRAIT);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * A paragraph holding a single page-break run; whatever is added next starts on a new page.
     */
    private static void addPageBreak(XWPFDocument doc) {
        XWPFParagraph p = doc.createParagraph();
        XWPFRun r = p.createRun();
        r.addBreak(BreakType.PAGE);
    }

    /**
     * The report path always uses the plain header style, which draws a thin line under the header
     * table.
     */
    private static void addOfficialHeaderInBody(XWPFDocument doc, LinkedHashMap<String, String> meta) {
        addOfficialHeaderInBody(doc, meta, false);
    }

    private static void addOfficialHeaderInBody(XWPFDocument doc, LinkedHashMap<String, String> meta, boolean certificateStyle) {
        if (certificateStyle) {
            addHeaderTopBar(doc);
        }

        // A one-row, three-cell borderless table with fixed layout at 35/30/35 percent; cell 0
        // holds the ministry lines, cell 1 the logo and cell 2 the number, date and attachment
        // fields.
        XWPFTable t = doc.createTable(1, 3);
        setTableWidthPct(t, 100);
        removeTableBorders(t);
        setTableFixedLayout(t);
        setColumnWidthPct(t, 0, 35);
        setColumnWidthPct(t, 1, 30);
        setColumnWidthPct(t, 2, 35);

        // Row height 420 twips; all three cells use 30 twips of padding and top vertical alignment
        // so their text blocks line up at the top.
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

        // Each value is looked up under an Arabic key and then an English key; the first non-blank
        // one wins, and a blank result is shown as a row of dots.
        String admin = pickFirst(meta, "إدارة التعليم", "education_department");
        String school = pickFirst(meta, "اسم المدرسة", "school_name");

        addHeaderRightBlock(cRight,
                HEADER_RIGHT_LINE_1,
                HEADER_RIGHT_LINE_2,
                HEADER_RIGHT_LINE_3_PREFIX + (isBlank(admin) ? ".........." : admin),
                HEADER_RIGHT_LINE_4_PREFIX + (isBlank(school) ? ".........." : school)
        );

        addHeaderLogo(cLogo);

        // These keys are read exactly; a key that is absent or blank shows HEADER_DOTS after its
        // label.
        String docNo = pickFirst(meta, "الرقم");
        String date = pickFirst(meta, "التاريخ");
        String atts = pickFirst(meta, "المرفقات");

        addHeaderLeftBlock(cLeft,
                HEADER_LEFT_DOCNO_LABEL, isBlank(docNo) ? HEADER_DOTS : docNo,
                HEADER_LEFT_DATE_LABEL, isBlank(date) ? HEADER_DOTS : date,
                HEADER_LEFT_ATTS_LABEL, isBlank(atts) ? HEADER_DOTS : atts
        );

        // Applied after the cells are filled; with both direction flags on, cell 0, the ministry
        // lines, shows on the right of the page.
        applyTableDirectionOnly(t);

        if (certificateStyle) {
            addHeaderSeparatorLine(doc);
        } else {
            // An empty paragraph whose bottom border forms the rule under the header; its size 6
            // in eighths of a point gives a 0.75 pt line, 2 points below the text.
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

    private static void addHeaderRightBlock(XWPFTableCell cell, String... lines) {
        clearCell(cell);
        for (int i = 0; i < lines.length; i++) {
            XWPFParagraph p = cell.addParagraph();
            applyParagraphDirectionAndAlign(p, FlowAlign.END, 0);
            tightenPara(p);
            // Six twips after each line except the last, so the block ends flush with the cell
            // padding.
            p.setSpacingAfter(i == lines.length - 1 ? 0 : 6);
            XWPFRun r = p.createRun();
            boolean bold = (i <= 1);
            int size = (i == 0) ? HEADER_TITLE_SIZE : HEADER_FONT_SIZE;
            setRunFont(r, FONT_AR, size, bold, TEXT_COLOR);
            // forceRunSize writes the size into both sz and szCs, so Arabic text, which takes the
            // complex-script size, renders at the same point size.
            forceRunSize(r, size);
            r.setText(safe(lines[i]));
        }
    }

    /**
     * Empties the cell and writes three label and value pairs in order, one paragraph per pair.
     */
    private static void addHeaderLeftBlock(XWPFTableCell cell, String k1, String v1, String k2, String v2, String k3, String v3) {
        clearCell(cell);
        writeHeaderKV(cell, k1, v1);
        writeHeaderKV(cell, k2, v2);
        writeHeaderKV(cell, k3, v3);
    }

    /**
     * The label and the value go into separate runs, so a purely numeric value can be marked en-US
     * and converted to ASCII digits while the label keeps the Arabic formatting.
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
        // e.g. "1445/05/01" or "٣" uses the number run, while a value holding Arabic letters stays
        // an Arabic run.
        if (shouldUseEnglishNumberRun(v)) {
            setRunEnglishNumber(rv, v, HEADER_FONT_SIZE, false, TEXT_COLOR);
        } else {
            setRunFont(rv, FONT_AR, HEADER_FONT_SIZE, false, TEXT_COLOR);
            forceRunSize(rv, HEADER_FONT_SIZE);
            rv.setText(v);
        }
    }

    /**
     * Puts the classpath PNG into a centred paragraph at HEADER_LOGO_WIDTH_MM by
     * HEADER_LOGO_HEIGHT_MM; the defaults of 36 by 18 mm become 1,296,000 by 648,000 EMU.
     */
    private static void addHeaderLogo(XWPFTableCell cell) {
        clearCell(cell);
        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        tightenPara(p);

        try (InputStream is = ClasseAnalysisWord.class.getResourceAsStream(HEADER_LOGO_RESOURCE)) {
            // A missing resource, or any exception while reading or embedding it, falls back to
            // the fixed ministry name in bold coloured text, so the header cell is never empty.
            if (is == null) {
                XWPFRun r = p.createRun();
                setRunFont(r, FONT_AR, HEADER_FONT_SIZE, true, "22A699");
                r.setText("وزارة التعليم");
                return;
            }

            XWPFRun r = p.createRun();
            r.addPicture(is, Document.PICTURE_TYPE_PNG, "moe.png", mmToEmu(HEADER_LOGO_WIDTH_MM), mmToEmu(HEADER_LOGO_HEIGHT_MM));
        } catch (Exception ex) {
            XWPFRun r = p.createRun();
            setRunFont(r, FONT_AR, HEADER_FONT_SIZE, true, "22A699");
            r.setText("وزارة التعليم");
        }
    }

    /**
     * Writes the title as one centred bold paragraph; only the first two lines of the title are
     * used, with a line break between them, and any further lines are dropped.
     */
    private static void addReportTitle(XWPFDocument doc, String title) {
        XWPFParagraph p = doc.createParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        p.setSpacingBefore(140);
        p.setSpacingAfter(140);
        // Removes any runs the new paragraph already has, so the runs created below are its only
        // content.
        clearRuns(p);

        String raw = safe(title);
        // The limit -1 keeps empty trailing parts, so "a\n" yields two elements and line2 is
        // empty, and the second line is then skipped by the blank check.
        String[] lines = raw.split("\\r?\\n", -1);
        String line1 = lines.length > 0 ? normalizeLastPeriodFilterLine(lines[0]) : "";
        String line2 = lines.length > 1 ? normalizeLastPeriodFilterLine(lines[1]) : "";

        String marker = "- العام ";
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
            // setRunEnglishNumber also sets this run's text, which is why r1b gets no setText call
            // of its own.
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

        // line2 is never null here; the check only skips a blank second line, so a one-line title
        // adds no break.
        if (line2 != null && !line2.trim().isEmpty()) {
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
     * Only a line that contains both the semester phrase and "الفترة" has "(آخر فترة)" after the
     * semester phrase replaced with "(الكل)", with or without the space before the bracket; other
     * lines come back trimmed.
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
     * OOXML run sizes are in half-points, so 10 pt is written as 20 in both sz and szCs; errors
     * are swallowed and leave whatever size setRunFont set.
     */
    private static void forceRunSize(XWPFRun r, int sizePt) {
        try {
            CTRPr pr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
            CTHpsMeasure sz = pr.addNewSz();
            sz.setVal(BigInteger.valueOf((long) sizePt * 2));
            CTHpsMeasure szCs = pr.addNewSzCs();
            szCs.setVal(BigInteger.valueOf((long) sizePt * 2));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sets b and bCs so bold also applies to complex-script (Arabic) text; any error is swallowed.
     */
    private static void forceRunBold(XWPFRun r) {
        try {
            CTRPr pr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
            CTOnOff b = pr.addNewB();
            b.setVal("1");
            CTOnOff bCs = pr.addNewBCs();
            bCs.setVal("1");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Every exception from building charts is swallowed, so a chart failure gives a document
     * without charts while the table page is still written.
     */
    private static void addChartsFromTableView(XWPFDocument doc, TableView<?> tv, LinkedHashMap<String, String> meta) {
        if (tv == null) return;
        try {
            List<TableColumn<?, ?>> cols = stripGpaLeafColumns(getVisibleLeafColumns(tv.getColumns()));
            if (looksLikeClassAnalysisCounts(cols)) {
                addClassesPageChartsFromTableView(doc, tv, meta);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Draws the per-class stacked chart in pages of at most 14 classes, then the overall chart on
     * a page of its own, reading the same filtered columns and items the table used.
     */
    private static void addClassesPageChartsFromTableView(XWPFDocument doc, TableView<?> tv, LinkedHashMap<String, String> meta) throws Exception {
        if (doc == null || tv == null) return;
        List<TableColumn<?, ?>> cols = stripGpaLeafColumns(getVisibleLeafColumns(tv.getColumns()));
        @SuppressWarnings("unchecked")
        List<?> items = (List<?>) tv.getItems();
        // Grade labels come from the column headers, and each class row gives an int[] of counts
        // in the same order as gradeLabels.
        GradeSubjectDist classesPageBars = computeGradeCountsPerClass(items, cols);
        if (classesPageBars != null && classesPageBars.subjects != null && !classesPageBars.subjects.isEmpty()) {
            // 14 classes per chart, e.g. 30 classes give parts = ceil(30/14) = 3 charts of 14, 14
            // and 2 bars with "(1/3)" style suffixes on the titles.
            final int CHUNK = 14;
            final List<String> all = new ArrayList<>(classesPageBars.subjects);
            final int parts = (int) Math.ceil(all.size() / (double) CHUNK);
            for (int p = 0; p < parts; p++) {
                int from = p * CHUNK;
                int to = Math.min(all.size(), from + CHUNK);
                if (from >= to) break;
                // Each part copies every grade label so colours and the legend stay the same
                // across parts, and copies only the counts of its own slice of classes.
                GradeSubjectDist classesPagePartDist = new GradeSubjectDist();
                classesPagePartDist.gradeLabels.addAll(classesPageBars.gradeLabels);
                for (int i = from; i < to; i++) {
                    String key = all.get(i);
                    classesPagePartDist.subjects.add(key);
                    classesPagePartDist.countsBySubject.put(key, classesPageBars.countsBySubject.get(key));
                }
                // Image height grows 56 px per bar from a base of 260: 14 bars give 260 + 784 =
                // 1044 px, 2 bars give 372 px, capped at 1100.
                int dynH = Math.min(1100, 260 + (to - from) * 56);
                byte[] classesPagePng = renderHorizontalStackedGradeBarsPng(classesPagePartDist, 1600, dynH);
                String title = "عدد الطلاب في كل تقدير حسب الصف" + (parts > 1 ? (" (" + (p + 1) + "/" + parts + ")") : "");
                addPicture(doc, title, classesPagePng, 98);
                // A page break goes between parts but not after the last, so the overall chart
                // below adds its own break.
                if (p < parts - 1) addPageBreak(doc);
            }
        }

        // Reads one row only, the total row, rather than summing class rows, so the chart shows
        // exactly the totals shown in the table.
        LinkedHashMap<String, Double> classesPageOverall = computeOverallGradeCountsFromTotalRow(items, cols);
        if (classesPageOverall != null && !classesPageOverall.isEmpty()) {
            addPageBreak(doc);
            byte[] classesPageOverallChart = renderOverallGradeBarsPng(classesPageOverall);
            addPicture(doc, "إجمالي عدد الطلاب في كل تقدير", classesPageOverallChart, 98);
        }
    }

    /**
     * Decides whether the table is a class-analysis count table: it needs at least 5 columns, one
     * header exactly "الصف" after trimming, and at least one other non-empty header that
     * isClassAnalysisGradeHeader accepts.
     */
    private static boolean looksLikeClassAnalysisCounts(List<TableColumn<?, ?>> cols) {
        if (cols == null || cols.size() < 5) return false;
        boolean hasSaf = false;
        int dynamicGradeHits = 0;
        for (TableColumn<?, ?> c : cols) {
            if (c == null) continue;
            String h = c.getText();
            h = (h == null) ? "" : h.trim();
            if (h.isEmpty()) continue;
            // The class column is counted separately, so it never counts as a grade column.
            if ("الصف".equals(h)) {
                hasSaf = true;
                continue;
            }
            if (isClassAnalysisGradeHeader(h)) {
                dynamicGradeHits++;
            }
        }
        return hasSaf && dynamicGradeHits >= 1;
    }

    /**
     * A header counts as a grade unless it is one of four fixed non-grade headers, so any other
     * column in the table becomes a grade series in the charts.
     */
    private static boolean isClassAnalysisGradeHeader(String header) {
        String h = cleanCellText(header);
        if (h.isEmpty()) return false;
        return !"الرقم".equals(h)
                && !"الصف".equals(h)
                && !"العدد".equals(h)
                && !"المجموع".equals(h);
    }

    /**
     * Returns cleaned grade headers in column order with duplicates removed, which fixes the
     * series order and the palette colour of each grade.
     */
    private static List<String> extractDynamicGradeHeaders(List<TableColumn<?, ?>> cols) {
        List<String> out = new ArrayList<>();
        if (cols == null) return out;
        for (TableColumn<?, ?> c : cols) {
            if (c == null) continue;
            String h = cleanCellText(c.getText());
            if (!isClassAnalysisGradeHeader(h)) continue;
            if (out.contains(h)) continue;
            out.add(h);
        }
        return out;
    }

    /**
     * Builds one bar per data row: the label comes from the "الصف" cell and the counts from each
     * grade column, read through getCellObservableValue so computed columns work the same as plain
     * ones.
     */
    private static GradeSubjectDist computeGradeCountsPerClass(List<?> items, List<TableColumn<?, ?>> cols) {
        GradeSubjectDist d = new GradeSubjectDist();
        if (items == null || items.isEmpty() || cols == null || cols.isEmpty()) return d;

        // Index of the first column headed exactly "الصف"; -1 when there is none, and then every
        // label falls back to the row number.
        int idxSaf = -1;
        for (int i = 0; i < cols.size(); i++) {
            String h = (cols.get(i) != null && cols.get(i).getText() != null) ? cols.get(i).getText().trim() : "";
            if ("الصف".equals(h)) { idxSaf = i; break; }
        }

        List<String> grades = extractDynamicGradeHeaders(cols);
        d.gradeLabels.addAll(grades);
        List<TableColumn<?, ?>> gradeCols = new ArrayList<>();
        for (String grade : grades) {
            TableColumn<?, ?> c = findColByExactHeader(cols, grade);
            // The two spellings of the "very good" grade, with and without the final tanween, are
            // tried in turn so a header written either way is found; a grade still not found stays
            // null and its counts stay 0.
            if (c == null && "جيد جداً".equals(grade)) c = findColByExactHeader(cols, "جيد جدا");
            else if (c == null && "جيد جدا".equals(grade)) c = findColByExactHeader(cols, "جيد جداً");
            gradeCols.add(c);
        }

        // r counts every item, null ones included, so the fallback label r + 1 matches the row's
        // position in the view.
        for (int r = 0; r < items.size(); r++) {
            Object item = items.get(r);
            if (item == null) continue;

            String saf = "";
            if (idxSaf >= 0) {
                try {
                    TableColumn<?, ?> scol = cols.get(idxSaf);
                    ObservableValue<?> sobs = null;
                    try { sobs = ((TableColumn) scol).getCellObservableValue(item); } catch (Exception ignored) {}
                    Object sv = (sobs == null) ? null : sobs.getValue();
                    saf = (sv == null) ? "" : String.valueOf(sv).trim();
                } catch (Exception ignored) {}
            }
            // A row whose class text contains "المجموع" is the total row and is left out of the
            // per-class chart.
            if (saf.contains("المجموع")) continue;
            if (saf.isEmpty()) saf = String.valueOf(r + 1);
            // compactClassLabel shortens labels such as "الصف الأول - 2" to "1-2" so they fit left
            // of the bars.
            saf = compactClassLabel(saf);

            // Cells that are missing, non-numeric, NaN or infinite stay 0; other values are
            // rounded, e.g. 7.6 becomes 8.
            int[] arr = new int[grades.size()];
            for (int gi = 0; gi < gradeCols.size(); gi++) {
                TableColumn<?, ?> c = gradeCols.get(gi);
                if (c == null) continue;
                try {
                    ObservableValue<?> obs = ((TableColumn) c).getCellObservableValue(item);
                    Object raw = (obs == null) ? null : obs.getValue();
                    Double dv = toDouble(raw);
                    if (dv != null && !Double.isNaN(dv) && !Double.isInfinite(dv)) {
                        arr[gi] = (int) Math.round(dv);
                    }
                } catch (Exception ignored) {}
            }

            d.subjects.add(saf);
            d.countsBySubject.put(saf, arr);
        }
        return d;
    }

    /**
     * Returns grade to count, in column order; each grade starts at 0.0, so a grade whose cell
     * cannot be read still shows as an empty bar.
     */
    private static LinkedHashMap<String, Double> computeOverallGradeCountsFromTotalRow(List<?> items, List<TableColumn<?, ?>> cols) {
        LinkedHashMap<String, Double> out = new LinkedHashMap<>();
        if (items == null || items.isEmpty() || cols == null || cols.isEmpty()) return out;

        List<String> grades = extractDynamicGradeHeaders(cols);
        for (String g : grades) out.put(g, 0.0);

        int idxSaf = -1;
        for (int i = 0; i < cols.size(); i++) {
            String h = (cols.get(i) != null && cols.get(i).getText() != null) ? cols.get(i).getText().trim() : "";
            if ("الصف".equals(h)) { idxSaf = i; break; }
        }

        // The first row whose class cell contains "المجموع" is taken as the total row.
        Object totalItem = null;
        for (Object item : items) {
            if (item == null) continue;
            String saf = "";
            if (idxSaf >= 0) {
                try {
                    TableColumn<?, ?> scol = cols.get(idxSaf);
                    ObservableValue<?> sobs = null;
                    try { sobs = ((TableColumn) scol).getCellObservableValue(item); } catch (Exception ignored) {}
                    Object sv = (sobs == null) ? null : sobs.getValue();
                    saf = (sv == null) ? "" : String.valueOf(sv).trim();
                } catch (Exception ignored) {}
            }
            if (saf.contains("المجموع")) { totalItem = item; break; }
        }

        // With no such row the last item is used, on the rule that totals come last; items is
        // non-empty here because of the guard above.
        if (totalItem == null) totalItem = items.get(items.size() - 1);
        for (String g : grades) {
            TableColumn<?, ?> c = findColByExactHeader(cols, g);
            if (c == null && "جيد جداً".equals(g)) c = findColByExactHeader(cols, "جيد جدا");
            else if (c == null && "جيد جدا".equals(g)) c = findColByExactHeader(cols, "جيد جداً");
            if (c == null) continue;
            try {
                ObservableValue<?> obs = ((TableColumn) c).getCellObservableValue(totalItem);
                Object raw = (obs == null) ? null : obs.getValue();
                Double dv = toDouble(raw);
                // Only a finite numeric value replaces the 0.0 placeholder, so the overall chart
                // uses the unrounded totals.
                if (dv != null && !Double.isNaN(dv) && !Double.isInfinite(dv)) out.put(g, dv);
            } catch (Exception ignored) {}
        }
        return out;
    }

    /**
     * The table is added only for class-analysis column layouts, so any other view gets a document
     * with just the header and title.
     */
    private static void addTableFromTableView(XWPFDocument doc, TableView<?> tv, LinkedHashMap<String, String> meta) {
        if (tv == null) return;
        List<TableColumn<?, ?>> cols = stripGpaLeafColumns(getVisibleLeafColumns(tv.getColumns()));
        if (looksLikeClassAnalysisCounts(cols)) {
            addClassesPageTableFromTableView(doc, tv, meta);
        }
    }

    /**
     * Builds a bordered, fixed-layout table with one header row plus one row per item, filling
     * cells through each column's cell value factory.
     */
    private static void addClassesPageTableFromTableView(XWPFDocument doc, TableView<?> tv, LinkedHashMap<String, String> meta) {
        if (tv == null) return;
        List<TableColumn<?, ?>> cols = stripGpaLeafColumns(getVisibleLeafColumns(tv.getColumns()));

        List<?> items = tv.getItems();
        // One extra row for the header; the column count is at least 1 because a POI table cannot
        // have zero cells.
        int rowCount = (items == null ? 0 : items.size()) + 1;
        int colCount = Math.max(cols.size(), 1);

        XWPFTable t = doc.createTable(rowCount, colCount);
        setTableWidthPct(t, 100);
        setTableBorders(t, BORDER_COLOR);
        setTableFixedLayout(t);
        // Centring the table on the page is optional and any error from it is ignored.
        try { t.setTableAlignment(TableRowAlign.CENTER); } catch (Throwable ignored) {}

        XWPFTableRow header = t.getRow(0);
        header.setHeight(HEADER_ROW_HEIGHT);
        // tblHeader on row 0 makes Word repeat the header row at the top of every page the table
        // crosses.
        if (REPEAT_HEADER_ROW) makeHeaderRepeat(header);

        for (int c = 0; c < cols.size(); c++) {
            XWPFTableCell cell = header.getCell(c);
            setCellShading(cell, TABLE_HEADER_BG);
            setCellPadding(cell, CELL_PADDING_TWIPS);
            String hRaw = (cols.get(c).getText());
            // Header text that equals "الرقم" once direction marks and spaces are removed is
            // written in its plain form; other headers are trimmed.
            String h = isNumberHeader(hRaw) ? "الرقم" : safe(hRaw);
            setCellTextFlow(cell, h, true, 10, TABLE_HEADER_FG, FlowAlign.CENTER, 0);
        }

        if (items != null) {
            for (int r = 0; r < items.size(); r++) {
                Object item = items.get(r);
                // rowIsTotal comes from an isTotalRow() method found by reflection on the row
                // object; a missing method, a non-Boolean result or a null item leaves it false.
                boolean rowIsTotal = false;
                if (item != null) {
                    try {
                        Method m = item.getClass().getMethod("isTotalRow");
                        Object rv = m.invoke(item);
                        if (rv instanceof Boolean) rowIsTotal = (Boolean) rv;
                    } catch (Exception ignored) {}
                }
                XWPFTableRow row = t.getRow(r + 1);
                row.setHeight(DATA_ROW_HEIGHT);
                // Even rows, counting from the first data row, get STRIPE_BG and odd rows white,
                // which alternates the row shading.
                boolean stripe = (r % 2 == 0);

                for (int c = 0; c < cols.size(); c++) {
                    XWPFTableCell cell = row.getCell(c);
                    setCellShading(cell, stripe ? STRIPE_BG : "FFFFFF");
                    setCellPadding(cell, CELL_PADDING_TWIPS);

                    TableColumn col = cols.get(c);
                    Object v = null;
                    ObservableValue<?> obs = null;
                    try { obs = col.getCellObservableValue(item); } catch (Exception ignored) {}
                    if (obs != null) v = obs.getValue();

                    String hdr = (col.getText() == null) ? "" : col.getText().trim();
                    String cellText = formatValue(v);
                    // An empty "الرقم" cell is filled with the 1-based row number, except on the
                    // total row, which stays blank.
                    if ("الرقم".equals(hdr) && (cellText == null || cellText.trim().isEmpty())) {
                        cellText = rowIsTotal ? "" : String.valueOf(r + 1);
                    }
                    // Every cell has Eastern digits turned into ASCII; column 1 is aligned to the
                    // END side and all other columns are centred.
                    setCellTextFlow(cell, toEnglishDigits(cellText), false, TABLE_FONT_SIZE, TEXT_COLOR, (c == 1 ? FlowAlign.END : FlowAlign.CENTER), 0);
                }
            }
        }

        // Widths and direction are applied after all rows exist, because setColumnWidthPct and
        // applyTableDirection touch each row's cells.
        if (SMART_COLUMN_WIDTHS) applySmartColumnWidths(t, cols);
        applyTableDirection(t);
    }

    /**
     * Chart input: subjects holds the bar labels in drawing order, and countsBySubject maps each
     * label to counts indexed like gradeLabels.
     */
    private static class GradeSubjectDist {
        final List<String> subjects = new ArrayList<>();
        final LinkedHashMap<String, int[]> countsBySubject = new LinkedHashMap<>();
        final List<String> gradeLabels = new ArrayList<>();
    }

    /**
     * Removes paragraphs from the last index down so the indices still to be removed stay valid.
     */
    private static void clearCell(XWPFTableCell cell) {
        int pc = cell.getParagraphs().size();
        for (int i = pc - 1; i >= 0; i--) cell.removeParagraph(i);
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
     * Sets all six table border edges, outer and inside, to NONE so the header table draws no
     * lines.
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
     * Fixed layout makes Word use the given column widths instead of resizing columns to fit their
     * content.
     */
    private static void setTableFixedLayout(XWPFTable table) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        CTTblLayoutType layout = pr.isSetTblLayout() ? pr.getTblLayout() : pr.addNewTblLayout();
        layout.setType(STTblLayoutType.FIXED);
    }

    /**
     * Table width in Word comes from per-cell tcW values, so the percentage is written into the
     * cell at colIndex in every row; rows too short to have that cell are skipped.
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
     * Cell margins of type DXA are in twips; any failure is swallowed and leaves the table's
     * default cell margins.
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
     * Returns the trimmed value of the first key whose value is non-blank, or "" when none is; map
     * must be non-null.
     */
    private static String pickFirst(Map<String, String> map, String... keys) {
        for (String k : keys) {
            String v = map.get(k);
            if (!isBlank(v)) return v.trim();
        }
        return "";
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Sets paragraph direction and justification together: with DOC_RTL it adds bidi and puts the
     * start indent on the right, otherwise it removes bidi and indents from the left; negative
     * indents become 0.
     */
    private static void applyParagraphDirectionAndAlign(XWPFParagraph p, FlowAlign align, int indentStartTwips) {
        if (p == null) return;
        CTPPr ppr = p.getCTP().isSetPPr() ? p.getCTP().getPPr() : p.getCTP().addNewPPr();

        if (DOC_RTL) {
            ppr.addNewBidi().setVal("1");
            p.setIndentationRight(Math.max(0, indentStartTwips));
            p.setIndentationLeft(0);
        } else {
            if (ppr.isSetBidi()) ppr.unsetBidi();
            p.setIndentationLeft(Math.max(0, indentStartTwips));
            p.setIndentationRight(0);
        }

        // jc is created if missing, so the getJc() calls below never return null.
        if (!ppr.isSetJc()) ppr.addNewJc();

        // Mapping: CENTER is always centre; END becomes LEFT under DOC_RTL and RIGHT otherwise;
        // START becomes RIGHT under DOC_RTL and LEFT otherwise.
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

        // Only runs that already exist get the rtl flag here; runs created later get it from
        // setRunFont.
        for (XWPFRun r : p.getRuns()) {
            if (r == null) continue;
            CTRPr rpr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
            if (DOC_RTL) rpr.addNewRtl().setVal("1");
        }
    }

    /**
     * Sets bold, size, colour and font through the POI API and then directly in rFonts, since the
     * cs slot controls the font Word uses for Arabic; a blank font falls back to FONT_AR.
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
        if (DOC_RTL) pr.addNewRtl().setVal("1");
    }

    /**
     * Maps null to "" and also trims, so every caller gets a trimmed, non-null string.
     */
    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * True only for non-empty text that has at least one Western or Eastern digit or a percent
     * sign, and no Arabic-block character other than Arabic-Indic digits and the Arabic percent,
     * decimal and thousands signs.
     */
    private static boolean shouldUseEnglishNumberRun(String text) {
        String s = safe(text).trim();
        if (s.isEmpty()) return false;
        if (!s.matches(".*[0-9٠-٩۰-۹%٪].*")) return false;
        // If the text contains other Arabic letters, keep it in the Arabic RTL context.
        return !s.matches(".*[\u0600-\u06FF&&[^٠-٩٪٫٬]]+.*");
    }

    /**
     * Keeps the Arabic font and the rtl flag from setRunFont, then tags the run en-US and writes
     * the text with ASCII digits, replacing any text already in the run.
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
     * 914400 EMU per inch divided by 25.4 gives 36000 EMU per millimetre, so 36 mm becomes
     * 1,296,000.
     */
    private static int mmToEmu(int mm) {
        return (int) Math.round((mm / 25.4) * 914400.0);
    }

    /**
     * Removes runs from the last index down so the indices still to be removed stay valid.
     */
    private static void clearRuns(XWPFParagraph p) {
        for (int i = p.getRuns().size() - 1; i >= 0; i--) p.removeRun(i);
    }

    /**
     * Maps Arabic-Indic and Extended Arabic-Indic digits to ASCII and the Arabic decimal separator
     * to '.', leaving every other character as is, e.g. "١٢٫٥" becomes "12.5"; null becomes "".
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
                default: out.append(c); break;
            }
        }
        return out.toString();
    }

    /**
     * Returns the cell's first paragraph, adding one if the cell has none, so text can always be
     * written into it.
     */
    private static XWPFParagraph firstParagraph(XWPFTableCell cell) {
        if (cell.getParagraphs() == null || cell.getParagraphs().isEmpty()) return cell.addParagraph();
        return cell.getParagraphs().get(0);
    }

    /**
     * Flattens nested columns depth-first into the leaf columns in display order; a hidden parent
     * hides its whole subtree.
     */
    private static List<TableColumn<?, ?>> getVisibleLeafColumns(List<? extends TableColumn<?, ?>> cols) {
        List<TableColumn<?, ?>> out = new ArrayList<>();
        for (TableColumn<?, ?> c : cols) {
            if (!c.isVisible()) continue;
            if (c.getColumns() != null && !c.getColumns().isEmpty()) out.addAll(getVisibleLeafColumns(c.getColumns()));
            else out.add(c);
        }
        return out;
    }

    /**
     * Draws one horizontal bar per class, split into segments per grade coloured from the palette
     * by grade index, with the class label on the left, the row total on the right and a legend at
     * the far right; returns PNG bytes.
     */
    private static byte[] renderHorizontalStackedGradeBarsPng(GradeSubjectDist dist, int W, int H) throws Exception {
        if (W <= 0) W = 1600;
        if (H <= 0) H = 620;

        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        try {
            enableQuality(g);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, W, H);

            Color[] palette = new Color[]{
                    new Color(213, 95, 95),
                    new Color(235, 170, 95),
                    new Color(158, 132, 201),
                    new Color(120, 168, 232),
                    new Color(134, 196, 143),
                    new Color(98, 182, 177),
                    new Color(201, 149, 99),
                    new Color(160, 160, 160)
            };
            List<String> labels = (dist.gradeLabels == null) ? new ArrayList<>() : new ArrayList<>(dist.gradeLabels);

            // Layout at W = 1600: padL 140 and padR 320 leave a plot width of 1140 px; padT 40 and
            // padB 90 leave a plot height of H - 130.
            int legendW = 230;
            int padL = 140;
            int padR = legendW + 90;
            int padT = 40;
            int padB = 90;

            int plotW = W - padL - padR;
            int plotH = H - padT - padB;

            int x0 = padL;
            int y0 = padT;
            int x1 = x0 + plotW;

            int n = (dist != null && dist.subjects != null) ? dist.subjects.size() : 0;
            // With no classes, or no grade series, a blank white image is returned instead of an
            // empty plot.
            if (n <= 0) return toPngBytes(img);

            // With no grade labels the series count is taken from the first count array found, so
            // the bars still draw without a legend.
            int seriesCount = labels.size();
            if (seriesCount <= 0) {
                for (String s : dist.subjects) {
                    int[] arr = dist.countsBySubject.get(s);
                    if (arr != null) {
                        seriesCount = arr.length;
                        break;
                    }
                }
            }
            if (seriesCount <= 0) return toPngBytes(img);

            // Bars are 22 to 32 px tall with gaps of 10 to 18 px; for 14 bars at H = 1044 the plot
            // is 914 px, 914 / 14 - 10 = 55 is capped at 32, the gap is 16, and they need 14 * 48
            // - 16 = 656 px, which fits.
            int barH = Math.max(22, Math.min(32, (plotH / n) - 10));
            int gap = Math.max(10, Math.min(18, barH / 2));
            int neededH = n * (barH + gap) - gap;
            // If the bars still overflow, only the bar height shrinks, to no less than 18 px; the
            // gap stays the same.
            if (neededH > plotH) {
                barH = Math.max(18, (plotH - (n - 1) * gap) / n);
            }

            // The scale is the largest class total, at least 1 so the division below never divides
            // by zero; negative counts are treated as 0.
            int maxTotal = 1;
            for (String s : dist.subjects) {
                int[] c = dist.countsBySubject.get(s);
                if (c == null) continue;
                int t = 0;
                for (int k = 0; k < seriesCount && k < c.length; k++) t += Math.max(0, c[k]);
                if (t > maxTotal) maxTotal = t;
            }

            g.setColor(new Color(226, 232, 240));
            g.setStroke(new BasicStroke(1f));
            Font fAxis = getArabicFont(32f);
            // Six vertical grid lines at fifths of the scale, e.g. maxTotal 40 gives ticks 0, 8,
            // 16, 24, 32 and 40.
            for (int i = 0; i <= 5; i++) {
                double frac = i / 5.0;
                int x = x0 + (int) Math.round(plotW * frac);
                g.drawLine(x, y0, x, y0 + plotH);
                String tick = String.valueOf((int) Math.round(maxTotal * frac));
                g.setFont(fAxis);
                g.setColor(new Color(60, 60, 60));
                // Four pixels per character is a rough centring of the tick text under its line.
                g.drawString(tick, x - (tick.length() * 4), y0 + plotH + 30);
                g.setColor(new Color(226, 232, 240));
            }

            Font fLab = getArabicFont(32f);
            Font fVal = getArabicFont(32f);
            FontMetrics fmLab = g.getFontMetrics(fLab);
            FontMetrics fmVal = g.getFontMetrics(fVal);

            g.setColor(new Color(203, 213, 225));
            g.setStroke(new BasicStroke(1.4f));
            g.drawRoundRect(10, 10, W - 20, H - 20, 16, 16);

            // Bars are drawn top-down in dist.subjects order, each starting on a light rounded
            // track the full width of the plot.
            for (int i = 0; i < n; i++) {
                String name = dist.subjects.get(i);
                int[] c = dist.countsBySubject.get(name);
                // A class with no count array gets zeros, so it still shows a track and a total of
                // 0.
                if (c == null) c = new int[seriesCount];

                int total = 0;
                for (int k = 0; k < seriesCount && k < c.length; k++) total += Math.max(0, c[k]);

                int y = y0 + i * (barH + gap);

                g.setColor(new Color(242, 242, 242));
                g.fillRoundRect(x0, y, plotW, barH, 14, 14);

                // Segments are laid end to end from x0, so a bar's length is its total on the
                // shared scale.
                int x = x0;
                for (int k = 0; k < seriesCount; k++) {
                    int v = (k < c.length) ? Math.max(0, c[k]) : 0;
                    if (v <= 0) continue;
                    // Segment width is its share of maxTotal times the plot width, e.g. 10 of 40
                    // gives round(0.25 * 1140) = 285 px.
                    int w = (int) Math.round((v / (double) maxTotal) * plotW);
                    if (w <= 0) continue;

                    g.setColor(palette[k % palette.length]);
                    g.fillRoundRect(x, y, w, barH, 14, 14);

                    // A segment shows its count only when it is at least 44 px wide, so labels do
                    // not spill out of thin segments.
                    if (w >= 44) {
                        String sv = String.valueOf(v);
                        g.setFont(fVal);
                        g.setColor(new Color(15, 15, 15));
                        int tw = fmVal.stringWidth(sv);
                        int tx = x + (w / 2) - (tw / 2);
                        int ty = y + (barH / 2) + (fmVal.getAscent() / 2) - 2;
                        g.drawString(sv, tx, ty);
                    }
                    x += w;
                }

                g.setFont(fLab);
                g.setColor(new Color(20, 20, 20));
                String lab = (name == null) ? "" : name;
                int tw = fmLab.stringWidth(lab);
                // Class labels are right-aligned 12 px left of the plot but never start left of x
                // = 10.
                int lx = x0 - 12 - tw;
                int ly = y + (barH / 2) + (fmLab.getAscent() / 2) - 2;
                g.drawString(lab, Math.max(10, lx), ly);

                g.setFont(fVal);
                g.setColor(new Color(20, 20, 20));
                String st = String.valueOf(total);
                int ty2 = y + (barH / 2) + (fmVal.getAscent() / 2) - 2;
                // The row total is drawn 18 px right of the plot's right edge, in the space kept
                // by padR.
                g.drawString(st, x1 + 18, ty2);
            }

            // Legend entries are right-aligned to W - 30, 40 px apart, each with an 18 px swatch
            // 28 px left of its text, using the same palette index as the segments.
            int legendRight = W - 30;
            int ly = y0 + 10;
            g.setFont(getArabicFont(32f));
            FontMetrics lm = g.getFontMetrics();
            for (int k = 0; k < labels.size(); k++) {
                String lab = labels.get(k);
                int sw = lm.stringWidth(lab);
                int textX = legendRight - sw;
                int yy = ly + k * 40;

                int boxX = textX - 28;
                g.setColor(palette[k % palette.length]);
                g.fillRoundRect(boxX, yy, 18, 18, 6, 6);

                g.setColor(new Color(20, 20, 20));
                g.drawString(lab, textX, yy + 16);
            }

            return toPngBytes(img);
        } finally {
            g.dispose();
        }
    }

    /**
     * Adds a bold centred title paragraph, then a centred paragraph holding the PNG; null or empty
     * bytes add nothing, not even the title.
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

        // widthPct scales CHART_WIDTH_MM, e.g. 98 percent of 175 is 171.5, which Math.round makes
        // 172 mm.
        int widthMm = (int) Math.round(CHART_WIDTH_MM * (widthPct / 100.0));
        int heightMm = CHART_HEIGHT_MM;

        // The height follows the image's aspect ratio, e.g. 1600 by 1044 gives 172 * 0.6525 = 112
        // mm; if the PNG cannot be decoded, CHART_HEIGHT_MM is used.
        try {
            BufferedImage bi = ImageIO.read(new ByteArrayInputStream(png));
            if (bi != null && bi.getWidth() > 0 && bi.getHeight() > 0) {
                double ratio = (double) bi.getHeight() / (double) bi.getWidth();
                heightMm = (int) Math.round(widthMm * ratio);
                // Clamped to 55 to 120 mm, so a short 1600 by 372 chart, which would be 40 mm, is
                // stretched to 55 mm.
                heightMm = Math.max(55, Math.min(120, heightMm));
            }
        } catch (Exception ignored) {
        }

        // The picture sits in its own paragraph, 20 twips below the title and CHART_GAP_AFTER
        // above what follows.
        XWPFParagraph p = doc.createParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        p.setSpacingBefore(20);
        p.setSpacingAfter(CHART_GAP_AFTER);
        clearRuns(p);

        XWPFRun r = p.createRun();
        try (ByteArrayInputStream bis = new ByteArrayInputStream(png)) {
            r.addPicture(bis, Document.PICTURE_TYPE_PNG, "chart.png",
                    mmToEmu(widthMm),
                    mmToEmu(heightMm));
        }
    }

    /**
     * Draws one plain horizontal bar per grade at a fixed 1200 by 620 px, each bar coloured by its
     * position, with the grade name on the left and the rounded count on the right.
     */
    private static byte[] renderOverallGradeBarsPng(LinkedHashMap<String, Double> counts) throws Exception {
        final int W = 1200;
        final int H = 620;
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        try {
            enableQuality(g);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, W, H);

            List<String> labels = counts == null ? new ArrayList<>() : new ArrayList<>(counts.keySet());
            Color[] colors = new Color[]{
                    new Color(46, 125, 50),
                    new Color(25, 103, 188),
                    new Color(16, 136, 204),
                    new Color(245, 166, 35),
                    new Color(211, 47, 47),
                    new Color(126, 87, 194),
                    new Color(0, 137, 123),
                    new Color(141, 110, 99)
            };
            // An empty map yields a blank white image; the finally block still disposes the
            // graphics.
            if (labels.isEmpty()) return toPngBytes(img);

            double[] vals = new double[labels.size()];
            // Values are clamped at 0 and the scale is at least 1, so all-zero totals draw empty
            // tracks instead of dividing by zero.
            int maxVal = 1;
            for (int i = 0; i < labels.size(); i++) {
                Double v = counts == null ? null : counts.get(labels.get(i));
                vals[i] = v == null ? 0 : Math.max(0, v);
                maxVal = Math.max(maxVal, (int) Math.round(vals[i]));
            }

            // Leaves a chart area of 1200 - 330 = 870 px by 620 - 155 = 465 px; the wide left pad
            // holds the grade names.
            int padL = 210;
            int padR = 120;
            int padT = 70;
            int padB = 85;
            int chartW = W - padL - padR;
            int chartH = H - padT - padB;

            g.setColor(new Color(203, 213, 225));
            g.setStroke(new BasicStroke(1.4f));
            g.drawRoundRect(10, 10, W - 20, H - 20, 16, 16);

            g.setColor(new Color(226, 232, 240));
            g.setStroke(new BasicStroke(1f));
            int ticks = 4;
            for (int i = 0; i <= ticks; i++) {
                double frac = i / (double) ticks;
                int x = padL + (int) Math.round(chartW * frac);
                g.drawLine(x, padT, x, padT + chartH);
                String tick = String.valueOf((int) Math.round(maxVal * frac));
                g.setFont(getArabicFont(24f));
                g.setColor(new Color(100, 116, 139));
                FontMetrics tfm = g.getFontMetrics();
                g.drawString(tick, x - tfm.stringWidth(tick) / 2, padT + chartH + 32);
                g.setColor(new Color(226, 232, 240));
            }

            int n = labels.size();
            int gap = 26;
            // Bar height is kept between 28 and 42 px, e.g. 5 grades give (465 - 104) / 5 = 72,
            // which is capped at 42; many grades can push bars below the chart area.
            int barH = Math.min(42, Math.max(28, (chartH - (n - 1) * gap) / n));
            Font f = getArabicFont(24f);
            g.setFont(f);
            FontMetrics fm = g.getFontMetrics();

            for (int i = 0; i < n; i++) {
                int y = padT + i * (barH + gap);
                int value = (int) Math.round(vals[i]);
                // Fill width is value / maxVal times 870, e.g. 12 of 30 gives 348 px; a zero value
                // draws only the empty track.
                int fillW = (int) Math.round((value / (double) maxVal) * chartW);

                g.setColor(new Color(248, 250, 252));
                g.fillRoundRect(padL, y, chartW, barH, 12, 12);
                g.setColor(new Color(203, 213, 225));
                g.setStroke(new BasicStroke(1f));
                g.drawRoundRect(padL, y, chartW, barH, 12, 12);

                if (fillW > 0) {
                    g.setColor(colors[i % colors.length]);
                    g.fillRoundRect(padL, y, fillW, barH, 12, 12);
                }

                g.setColor(new Color(55, 65, 81));
                String grade = labels.get(i);
                int gy = y + ((barH + fm.getAscent()) / 2) - 2;
                // Grade names are right-aligned 18 px left of the chart area, and counts are drawn
                // 12 px to its right on the same baseline.
                g.drawString(grade, padL - fm.stringWidth(grade) - 18, gy);

                String valueTxt = String.valueOf(value);
                g.drawString(valueTxt, padL + chartW + 12, gy);
            }
        } finally {
            g.dispose();
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bos);
        return bos.toByteArray();
    }

    /**
     * Finds the first column whose header, after normalizeQualitativeSubjectHeader, equals the
     * normalized target; a "الرقم" target also matches headers that equal it once direction marks
     * and spaces are removed.
     */
    private static TableColumn<?, ?> findColByExactHeader(List<TableColumn<?, ?>> cols, String header) {
        if (cols == null) return null;
        // Because normalization maps every header holding a percent sign or "نسبة" to one value,
        // any such target matches the first such column.
        String h = normalizeQualitativeSubjectHeader(header);
        for (TableColumn<?, ?> c : cols) {
            if (c == null) continue;
            String tRaw = (c.getText() == null) ? "" : c.getText();
            String t = normalizeQualitativeSubjectHeader(tRaw);
            if ("الرقم".equals(h)) {
                if (isNumberHeader(tRaw) || "الرقم".equals(t)) return c;
            } else if (t.equals(h)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Shortens a class label for the chart: first tries the numeric "grade-section" code, then
     * strips a leading "الصف " and splits on a dash or a trailing number into two lines.
     */
    private static String compactClassLabel(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        if (s.isEmpty()) return s;

        // A code like "1-2" is used whenever both the grade ordinal and the section number can be
        // read.
        String code = toSafFaselCode(s);
        if (code != null && !code.isEmpty()) return code;

        if (s.startsWith("الصف")) {
            s = s.replaceFirst("^الصف\\s+", "").trim();
        }

        // Em and en dashes become '-', e.g. "متوسط – أ" becomes "متوسط" and "ف أ" on two lines.
        s = s.replace("—", "-").replace("–", "-");
        int dash = s.indexOf('-');
        if (dash >= 0) {
            String a = s.substring(0, dash).trim();
            String b = s.substring(dash + 1).trim();
            if (!b.isEmpty()) return a + "\nف " + b;
            return a;
        }

        // With no dash, a trailing ASCII number becomes the section, e.g. "ثاني متوسط 3" becomes
        // "ثاني متوسط" and "ف 3".
        String[] parts = s.split("\\s+");
        if (parts.length >= 2) {
            String last = parts[parts.length - 1].trim();
            if (last.matches("\\d+")) {
                String a = s.substring(0, s.length() - last.length()).trim();
                if (!a.isEmpty()) return a + "\nف " + last;
            }
        }

        return s;
    }

    /**
     * Numbers convert directly; anything else is parsed from its trimmed string, and a parse
     * failure gives null rather than an exception.
     */
    private static Double toDouble(Object v) {
        if (v == null) return null;
        if (v instanceof Number) return ((Number) v).doubleValue();
        try { return Double.parseDouble(String.valueOf(v).trim()); }
        catch (Exception e) { return null; }
    }

    /**
     * Adds all six border edges as single lines of size 8, which in eighths of a point is 1 pt, in
     * the given colour.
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

    /**
     * tblHeader marks this row as one Word repeats on each page; any error is swallowed.
     */
    private static void makeHeaderRepeat(XWPFTableRow row) {
        try {
            CTTrPr trPr = row.getCtRow().isSetTrPr() ? row.getCtRow().getTrPr() : row.getCtRow().addNewTrPr();
            trPr.addNewTblHeader().setVal("1");
        } catch (Throwable ignored) {
        }
    }

    /**
     * The CLEAR pattern with a fill colour gives a solid background of fillHex.
     */
    private static void setCellShading(XWPFTableCell cell, String fillHex) {
        CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
        CTShd shd = tcPr.isSetShd() ? tcPr.getShd() : tcPr.addNewShd();
        shd.setVal(STShd.CLEAR);
        shd.setFill(fillHex);
    }

    /**
     * Rewrites the cell's first paragraph with a single run, choosing the en-US number run or the
     * Arabic run through shouldUseEnglishNumberRun, and always setting both size elements.
     */
    private static void setCellTextFlow(XWPFTableCell cell, String text, boolean bold, int size, String colorHex, FlowAlign align, int indentStartTwips) {
        XWPFParagraph p = firstParagraph(cell);
        clearRuns(p);
        p.setSpacingBefore(0);
        p.setSpacingAfter(0);
        p.setSpacingBetween(1.0);
        applyParagraphDirectionAndAlign(p, align, indentStartTwips);

        XWPFRun r = p.createRun();
        if (shouldUseEnglishNumberRun(text)) {
            setRunEnglishNumber(r, text, size, bold, colorHex);
            forceRunSize(r, size);
        } else {
            setRunFont(r, FONT_AR, size, bold, colorHex);
            forceRunSize(r, size);
            r.setText(safe(text));
        }
    }

    /**
     * Numbers within 1e-9 of a whole value print with no decimals when TRIM_DECIMAL_ZERO is on;
     * the others use DECIMAL_PLACES with Locale.US so the decimal point is '.'.
     */
    private static String formatValue(Object v) {
        if (v == null) return "";
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            if (TRIM_DECIMAL_ZERO && Math.abs(d - Math.rint(d)) < 1e-9) return String.format(Locale.US, "%.0f", d);
            return String.format(Locale.US, "%." + Math.max(0, DECIMAL_PLACES) + "f", d);
        }
        // Non-numbers are trimmed, and the literal text "null" in any case becomes "", so such
        // cells print blank.
        String s = String.valueOf(v).trim();
        return s.equalsIgnoreCase("null") ? "" : s;
    }

    /**
     * The column count comes from the built table's first row, falling back to cols.size(); a
     * single column takes 100 percent.
     */
    private static void applySmartColumnWidths(XWPFTable t, List<TableColumn<?, ?>> cols) {
        if (t == null || cols == null || cols.isEmpty()) return;
        int nTotal = 0;
        try {
            nTotal = (t.getRow(0) == null) ? 0 : t.getRow(0).getTableCells().size();
        } catch (Exception ignore) { nTotal = cols.size(); }
        if (nTotal <= 0) nTotal = cols.size();

        // For one column the index and name shares do not apply, so it simply fills the width.
        if (nTotal == 1) {
            setColumnWidthPct(t, 0, 100);
            return;
        }

        // The index share is clamped to 1..30 and the name share to 5..60; with 7 and 25, 68
        // percent is left for the other columns.
        int idxPct = Math.max(1, Math.min(30, COL_INDEX_PCT));
        int namePct = Math.max(5, Math.min(60, COL_NAME_PCT));
        int remaining = 100 - idxPct - namePct;
        if (remaining < 10) remaining = Math.max(10, 100 - idxPct - namePct);

        // The rest is split evenly: 6 columns give 68 / 4 = 17 each, totalling 100; 9 columns give
        // 68 / 7 = 9 each, totalling 95, the remainder dropped by integer division.
        int others = Math.max(nTotal - 2, 1);
        int each = Math.max(1, remaining / others);

        setColumnWidthPct(t, 0, idxPct);
        setColumnWidthPct(t, 1, namePct);

        // The last column set is nTotal - 1, so every column from index 2 onward gets the same
        // share.
        int lastSubjectCol = (2 + others) - 1;
        for (int i = 2; i <= lastSubjectCol; i++) setColumnWidthPct(t, i, each);
    }

    /**
     * Applies the same bidiVisual rule as applyTableDirectionOnly, then centres every cell
     * vertically.
     */
    private static void applyTableDirection(XWPFTable t) {
        if (t == null) return;
        CTTblPr pr = t.getCTTbl().getTblPr();
        if (pr == null) pr = t.getCTTbl().addNewTblPr();
        if (DOC_RTL && TABLE_BIDI_VISUAL) pr.addNewBidiVisual().setVal("1");
        else if (pr.isSetBidiVisual()) pr.unsetBidiVisual();

        for (XWPFTableRow row : t.getRows()) {
            for (XWPFTableCell cell : row.getTableCells()) {
                cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
            }
        }
    }

    /**
     * Removes columns headed "المعدل" or "GPA" in any case, and null columns, so averages neither
     * count toward the detection threshold nor appear in the table or charts; a null or empty list
     * comes back as is.
     */
    private static List<TableColumn<?, ?>> stripGpaLeafColumns(List<TableColumn<?, ?>> cols) {
        if (cols == null || cols.isEmpty()) return cols;
        List<TableColumn<?, ?>> out = new ArrayList<>(cols.size());
        for (TableColumn<?, ?> c : cols) {
            if (c == null) continue;
            String h = c.getText();
            h = (h == null) ? "" : h.trim();
            if ("المعدل".equals(h) || "GPA".equalsIgnoreCase(h)) continue;
            out.add(c);
        }
        return out;
    }

    private static int mmToTwips(int mm) {
        return (int) Math.round((mm / 25.4) * 1440.0);
    }

    /**
     * Compares with "الرقم" after removing RLM, LRM, the LRE/RLE/PDF embedding marks and all
     * whitespace, so a header typed with hidden marks still matches.
     */
    private static boolean isNumberHeader(String s) {
        if (s == null) return false;
        String n = s;
        n = n.replace("\u200F", "").replace("\u200E", "").replace("\u202A", "").replace("\u202B", "").replace("\u202C", "");
        n = n.replaceAll("\\s+", "");
        return "الرقم".equals(n);
    }

    /**
     * Pulls the text after "value:" up to the next ']' from a header that looks like a property's
     * toString, e.g. "StringProperty [value: ممتاز]" gives "ممتاز"; other text is returned
     * trimmed.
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
     * Turns on shape and text antialiasing and quality rendering for the chart images.
     */
    private static void enableQuality(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    }

    private static int sum4(int[] c) {
        if (c == null || c.length < 4) return 0;
        return c[0] + c[1] + c[2] + c[3];
    }

    /**
     * Base chart font, loaded once and shared; volatile so the double-checked locking in
     * getArabicFont sees a fully built Font.
     */
    private static volatile java.awt.Font AR_BASE_CHART_FONT;

    /**
     * Returns the cached base font derived to the requested size and loads it on first use,
     * preferring the bundled Cairo TTF and registering it with the graphics environment.
     */
    private static java.awt.Font getArabicFont(float size) {
        try {
            // The check outside and inside the lock lets concurrent first calls load the font once
            // without locking on later calls.
            if (AR_BASE_CHART_FONT == null) {
                synchronized (ClasseAnalysisWord.class) {
                    if (AR_BASE_CHART_FONT == null) {
                        try (InputStream is = ClasseAnalysisWord.class.getResourceAsStream("/fonts/Cairo-Regular.ttf")) {
                            if (is != null) {
                                AR_BASE_CHART_FONT = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, is);
                                GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(AR_BASE_CHART_FONT);
                            } else {
                                AR_BASE_CHART_FONT = pickFirstWorkingFont(new String[]{"Cairo", "Segoe UI", "Arial", "Tahoma", "Traditional Arabic", "Times New Roman", "SansSerif"});
                            }
                        }
                    }
                }
            }
            // deriveFont returns a new sized copy, so the cached base font is never changed.
            return AR_BASE_CHART_FONT.deriveFont(java.awt.Font.PLAIN, size);
        } catch (Exception e) {
            return new java.awt.Font("SansSerif", java.awt.Font.PLAIN, java.lang.Math.round(size));
        }
    }

    /**
     * Returns the first named font that can display the Arabic letter alef, or a 12 pt SansSerif
     * when none can; callers derive the size they need.
     */
    private static java.awt.Font pickFirstWorkingFont(String[] names) {
        if (names != null) {
            for (String n : names) {
                if (n == null || n.trim().isEmpty()) continue;
                try {
                    java.awt.Font f = new java.awt.Font(n, java.awt.Font.PLAIN, 12);
                    if (f != null && f.canDisplay('ا')) return f;
                } catch (Exception ignored) {
                }
            }
        }
        return new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 12);
    }

    private static String normalizeGradeLabel(String label) {
        if (label == null) return null;
        String s = label.trim();
        if (s.isEmpty()) return null;
        s = s.replace("أ", "ا").replace("إ", "ا").replace("آ", "ا");
        s = s.replace("ى", "ي").replace("ة", "ه");
        s = s.replaceAll("\\s+", " ");
        if ("جيد جدا".equals(s) || "جيد جداً".equals(s)) return "جيد جداً";
        if ("ممتاز".equals(s)) return "ممتاز";
        if ("جيد".equals(s)) return "جيد";
        if ("مقبول".equals(s)) return "مقبول";
        if ("ضعيف".equals(s) || "راسب".equals(s)) return "ضعيف";
        if ("غائب".equals(s)) return "غائب";
        if ("غير مكتمل".equals(s) || "غير مكتمله".equals(s)) return "غير مكتمل";
        return label.trim();
    }

    /**
     * Returns the first run of ASCII digits as an int, since \d matches only 0-9 here; no digits,
     * or a number too large for int, gives null.
     */
    private static Integer extractFirstInt(String s) {
        if (s == null) return null;
        Matcher m = Pattern.compile("(\\d+)").matcher(s);
        if (m.find()) {
            try { return Integer.parseInt(m.group(1)); } catch (Exception ignored) { return null; }
        }
        return null;
    }

    /**
     * Turns an ordinal word for one to six, with or without the article or hamza, into its number;
     * otherwise takes the first positive integer in the text, or null.
     */
    private static Integer arabicOrdinalToInt(String s) {
        if (s == null) return null;
        String x = s.trim();
        if (x.isEmpty()) return null;
        if ("الاول".equals(x) || "الأول".equals(x) || "اول".equals(x)) return 1;
        if ("الثاني".equals(x) || "ثاني".equals(x)) return 2;
        if ("الثالث".equals(x) || "ثالث".equals(x)) return 3;
        if ("الرابع".equals(x) || "رابع".equals(x)) return 4;
        if ("الخامس".equals(x) || "خامس".equals(x)) return 5;
        if ("السادس".equals(x) || "سادس".equals(x)) return 6;
        Integer n = extractFirstInt(x);
        return (n != null && n > 0) ? n : null;
    }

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
     * Maps header variants onto one key each: number headers to "الرقم", student-name headers to
     * "المادة", "عدد الطلاب" to "العدد", and any percentage header to "النسبة"; others come back
     * trimmed.
     */
    private static String normalizeQualitativeSubjectHeader(String h) {
        h = (h == null) ? "" : h.trim();
        if (isNumberHeader(h)) return "الرقم";
        if (h.equals("اسم الطالب/ة") || h.equals("اسم الطالب") || h.equals("اسم الطالبة")) return "المادة";
        if (h.equals("عدد الطلاب")) return "العدد";
        if (h.contains("%") || h.contains("٪") || h.contains("نسبة")) return "النسبة";
        return h;
    }

    /**
     * Builds "grade-section" from labels like "الصف الثالث - 1", giving "3-1"; it returns "" when
     * either number is missing or not positive.
     */
    private static String toSafFaselCode(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        if (s.isEmpty()) return "";
        s = s.replace("—", "-").replace("–", "-");
        s = s.replaceFirst("^الصف\\s+", "").trim();

        Integer faselNo = null;
        // The section number is taken from the text after the first dash, and when that fails,
        // from the first integer left after removing the section words.
        String[] parts = s.split("\\s*-\\s*");
        if (parts.length >= 2) {
            faselNo = extractFirstInt(parts[1]);
        }
        if (faselNo == null) {
            faselNo = extractFirstInt(s.replaceAll("(الفصل|فصل|ف)\\s*", " "));
        }

        // The grade is read from the first word before the dash, e.g. "الثالث" from "الثالث
        // متوسط", which arabicOrdinalToInt turns into 3.
        String gradePart = (parts.length >= 1) ? parts[0].trim() : s;
        if (gradePart.isEmpty()) gradePart = s;
        String firstToken = gradePart;
        if (firstToken.contains(" ")) {
            firstToken = firstToken.split("\\s+", 2)[0];
        }

        Integer safNo = arabicOrdinalToInt(firstToken);
        if (safNo != null && faselNo != null && safNo > 0 && faselNo > 0) {
            return safNo + "-" + faselNo;
        }
        return "";
    }

    /**
     * A single line of size 8, which in eighths of a point is 1 pt, in the given colour.
     */
    private static void setBorder(CTBorder b, String hexColor) {
        b.setVal(STBorder.SINGLE);
        b.setSz(BigInteger.valueOf(8));
        b.setColor(hexColor);
    }

    /**
     * Encodes the image as PNG into memory and returns the bytes.
     */
    private static byte[] toPngBytes(BufferedImage img) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", baos);
        return baos.toByteArray();
    }
}
