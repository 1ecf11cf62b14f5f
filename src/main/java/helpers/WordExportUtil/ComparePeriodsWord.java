/*
 * Builds a Word (.docx) report from a JavaFX TableView that compares grading periods, using Apache
 * POI. An export entry point sets up an A4 page and writes a three-cell official header, a title,
 * and a styled table copied from the view's visible leaf columns. It can then add a second page
 * with the same header and title, followed by chart images drawn with Java2D into PNG bytes.
 * Export options travel on the TableView's user data, which the unified-data entry point swaps in
 * and restores around the call. Most sizes, fonts and colors come from public static settings, and
 * right-to-left direction is applied per paragraph, run and table.
 */
package helpers.WordExportUtil;

import helpers.Student;
import helpers.UnifiedExportData;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import javax.imageio.ImageIO;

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
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLanguage;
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

public class ComparePeriodsWord {
	    /**
	     * Reads a field by name through reflection, searching the object's class first and then
	     * each superclass in turn; setAccessible lets it read private fields. Any failure at one
	     * level, such as no such field or refused access, moves the search up. Null is returned
	     * for a null object or when no class declares the name, so callers cannot tell a field
	     * that holds null from a missing field.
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
	     * Formats a chart value with at most two decimals, truncating rather than rounding, and
	     * drops trailing zeros. NaN and infinities give "0", and negatives are clamped to 0 first.
	     * Example: 3.456 becomes "3.45", 2.50 becomes "2.5", 4.0 becomes "4" and -1 becomes "0".
	     */
	    private static String formatUpTo2DecimalsNoRounding(double v) {

	        if (Double.isNaN(v) || Double.isInfinite(v)) return "0";
	        if (v < 0) v = 0;

	        // Going through Double.toString keeps the short decimal form of the double, so 0.29
	        // stays 0.29; the exact binary value would truncate to 0.28.
	        BigDecimal bd = new BigDecimal(Double.toString(v));
	        bd = bd.setScale(2, RoundingMode.DOWN);

	        String s = bd.stripTrailingZeros().toPlainString();
	        if (s.contains("E") || s.contains("e")) s = bd.setScale(2, RoundingMode.DOWN).toPlainString();

	        // Trailing zeros and a dangling point are trimmed only when the text has a decimal
	        // point, so whole numbers such as "100" keep their zeros.
	        if (s.indexOf('.') >= 0) {
	            while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
	            if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
	        }
	        return s;
	    }
    // ======================================================================
    // ✅ TEMPLATE SETTINGS
    // ======================================================================
    public static boolean DOC_RTL = true;
    /**
     * When DOC_RTL (the flag above) is also on, tables get the bidiVisual property so Word lays
     * their cells out right to left; turning either flag off removes it. Both flags are read each
     * time a table or paragraph is styled, so a change affects only later exports.
     */
    public static boolean TABLE_BIDI_VISUAL = true;
    /**
     * Page margin on all four sides, in twips (1440 per inch); 720 is half an inch.
     */
    public static int PAGE_MARGIN_TWIPS = 720;
    /**
     * Chooses A4 landscape over A4 portrait in setupPage.
     */
    public static boolean PAGE_LANDSCAPE_A4 = false; 

    /**
     * Font family name written into every run's ascii, hAnsi, complex-script and East Asian font
     * slots. Chart images load their font separately, from a bundled TrueType resource.
     */
    public static String FONT_AR = "Cairo";
    /**
     * Base point size. The size fields below copy it once, at class initialization, so changing
     * UNIFIED_FONT_SIZE at run time does not update them; each one must be set on its own.
     */
    public static int UNIFIED_FONT_SIZE = 10;

    public static int REPORT_TITLE_SIZE        = UNIFIED_FONT_SIZE;
    public static int REPORT_SUBTITLE_SIZE     = UNIFIED_FONT_SIZE;
    public static int HEADER_FONT_SIZE         = UNIFIED_FONT_SIZE;
    public static int HEADER_TITLE_SIZE        = UNIFIED_FONT_SIZE;
    public static int META_FONT_SIZE           = UNIFIED_FONT_SIZE;
    public static int DATA_FONT_SIZE           = UNIFIED_FONT_SIZE;
    public static int TABLE_FONT_SIZE          = UNIFIED_FONT_SIZE;

    public static int DASHBOARD_SUMMARY_LABEL_SIZE  = UNIFIED_FONT_SIZE;
    public static int DASHBOARD_SUMMARY_VALUE_SIZE  = UNIFIED_FONT_SIZE;

    public static int DASHBOARD_CARD_TITLE_SIZE     = UNIFIED_FONT_SIZE;
    public static int DASHBOARD_CARD_VALUE_SIZE     = UNIFIED_FONT_SIZE;

    public static int DASHBOARD_MINI_TITLE_SIZE     = UNIFIED_FONT_SIZE;
    public static int DASHBOARD_MINI_VALUE_SIZE     = UNIFIED_FONT_SIZE;
    public static int DASHBOARD_MINI_DETAIL_SIZE    = UNIFIED_FONT_SIZE;

    public static int DASHBOARD_OUTCOME_TITLE_SIZE  = UNIFIED_FONT_SIZE;
    public static int DASHBOARD_OUTCOME_VALUE_SIZE  = UNIFIED_FONT_SIZE;

    public static int DASHBOARD_OUTCOME_DETAIL_TITLE_SIZE = UNIFIED_FONT_SIZE;
    public static int DASHBOARD_OUTCOME_DETAIL_VALUE_SIZE = UNIFIED_FONT_SIZE;

    public static int DOCUMENT_BODY_FONT_SIZE      = 14;
    public static int DOCUMENT_LABEL_FONT_SIZE     = 12;
    public static int DOCUMENT_VALUE_FONT_SIZE     = 16;
    public static int DOCUMENT_BANNER_TITLE_SIZE   = 24;
    public static int DOCUMENT_BANNER_SUBTITLE_SIZE= 12;
    public static int DOCUMENT_NAME_FONT_SIZE      = 28;
    public static int SIGNATURE_FONT_SIZE          = 14;

    /**
     * Colors are six-digit RGB hex strings without a leading '#', the form the OOXML color and
     * fill attributes take here.
     */
    public static String BORDER_COLOR = "CBD5E1";
    public static String HEADER_LINE_COLOR = "9CA3AF"; 

    /**
     * Fill and text color of the data table's header row; TABLE_HEADER_BG also colors the thick
     * top bar of the certificate-style header.
     */
    public static String TABLE_HEADER_BG = "1F4E79";
    public static String TABLE_HEADER_FG = "FFFFFF";

    /**
     * Fill for data rows at even positions (the first, third, and so on), alternating with white.
     */
    public static String STRIPE_BG = "F3F6FA";
    public static String META_KEY_BG = "EEF2F7";
    public static String TEXT_COLOR = "111827";

    /**
     * Inner margin in twips on all four sides of each data-table cell; the official header uses
     * its own value of 30.
     */
    public static int CELL_PADDING_TWIPS = 70;

    /**
     * Header and data row heights, in twips.
     */
    public static int HEADER_ROW_HEIGHT = 350;
    public static int DATA_ROW_HEIGHT = 320;
    public static int META_ROW_HEIGHT = 420;
    /**
     * When on, the header row is marked to repeat at the top of each page the table spans.
     */
    public static boolean REPEAT_HEADER_ROW = true;
    /**
     * When on, applySmartColumnWidths replaces equal widths with an index share, a name share and
     * an equal split of the remainder.
     */
    public static boolean SMART_COLUMN_WIDTHS = true;

    /**
     * Percent widths of column 0 and column 1 in the smart layout; they are clamped to 1..30 and
     * 5..60 before use.
     */
    public static int COL_INDEX_PCT = 4;
    public static int COL_NAME_PCT  = 28;

    /**
     * When this is on, numeric cells whose value is whole (within 1e-9) print with no decimals;
     * other values use DECIMAL_PLACES digits.
     */
    public static boolean TRIM_DECIMAL_ZERO = true;
    public static int DECIMAL_PLACES = 1;
    /**
     * Computed at class load through mmToTwips: 5 mm gives round(5 / 25.4 × 1440) = 283 twips.
     */
    public static int META_START_INDENT_TWIPS = mmToTwips(5);

    /**
     * When off, exports skip the three-cell header on both the table page and the chart page.
     */
    public static boolean OFFICIAL_HEADER_ENABLED = true;
    /**
     * Classpath resource for the header image, embedded as PNG at the width and height below,
     * given in millimetres. When it cannot be loaded, a bold text line stands in.
     */
    public static String HEADER_LOGO_RESOURCE = "/images/moe.png";
    public static int HEADER_LOGO_WIDTH_MM  = 36;
    public static int HEADER_LOGO_HEIGHT_MM = 18;

    /**
     * Fixed lines of the right header block. The third and fourth lines put the prefixes below in
     * front of the administration and school values taken from meta.
     */
    public static String HEADER_RIGHT_LINE_1 = "المملكة العربية السعودية";
    public static String HEADER_RIGHT_LINE_2 = "وزارة التعليم";
    public static String HEADER_RIGHT_LINE_3_PREFIX = "";
    public static String HEADER_RIGHT_LINE_4_PREFIX = "";

    /**
     * Labels of the left header block; HEADER_DOTS fills in any value that meta leaves blank.
     */
    public static String HEADER_LEFT_DOCNO_LABEL = "الرقم:";
    public static String HEADER_LEFT_DATE_LABEL  = "التاريخ:";
    public static String HEADER_LEFT_ATTS_LABEL  = "المرفقات:";
    public static String HEADER_DOTS = "...........";

    /**
     * Base chart image size in millimetres. addPicture scales the width by its percentage and,
     * when the PNG decodes, replaces the height with one derived from the image's aspect ratio.
     * The gaps are paragraph spacing in twips, before the chart title and after the image.
     */
    public static int CHART_WIDTH_MM = 175;
    public static int CHART_HEIGHT_MM = 70;     
    public static int CHART_GAP_BEFORE = 120;
    public static int CHART_GAP_AFTER  = 140;

    /**
     * Chart font loaded once and shared. volatile makes the double-checked initialization in
     * getArabicFont publish the fully built font to other threads.
     */
    private static volatile java.awt.Font AR_BASE_CHART_FONT;

    /**
     * Logical alignment: START and END follow the text direction, so in right-to-left documents
     * START maps to right justification and END maps to left.
     */
    public enum FlowAlign { START, CENTER, END }

    /**
     * Clears spacing and indentation and sets single line spacing, so header cells and separator
     * lines stay compact; a null paragraph is ignored.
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
     * Sets or removes only the table's bidiVisual flag and leaves cell alignment untouched. It is
     * used for the borderless header table; data tables go through applyTableDirection.
     */
    private static void applyTableDirectionOnly(XWPFTable t) {
        if (t == null) return;
        CTTblPr pr = t.getCTTbl().getTblPr();
        if (pr == null) pr = t.getCTTbl().addNewTblPr();
        if (DOC_RTL && TABLE_BIDI_VISUAL) pr.addNewBidiVisual().setVal("1");
        else { if (pr.isSetBidiVisual()) pr.unsetBidiVisual(); }
    }


    /**
     * Exports with the chart page included.
     */
    public static void exportInitialAndTable(File outFile,
                                             String reportTitle,
                                             LinkedHashMap<String, String> meta,
                                             TableView<?> tableView) throws Exception {
        // Default path used by TableView exports.
        exportInitialAndTable(outFile, reportTitle, meta, tableView, true);
    }

    /**
     * Convenience overload used by exports that provide a UnifiedExportData.
     * Temporarily binds the Word options to the TableView's user data, exports
     * Header + Title + Table (and charts when includeCharts is set), then restores the user data.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void exportWordFromUnifiedData(File outFile, UnifiedExportData unifiedData) throws Exception {
        // The TableView is required because both the table and the charts are read from it; a
        // missing one fails before any file is touched.
        Objects.requireNonNull(unifiedData, "unifiedData is required");
        TableView tableView = unifiedData.wordTableView;
        if (tableView == null) {
            throw new IllegalArgumentException("wordTableView is required for table exports");
        }

        Object oldUserData = null;
        // Saves the current user data so the binding below can be undone; the wrapper is the first
        // thing extractWordOptions looks for.
        try { oldUserData = tableView.getUserData(); } catch (Exception ignore) {}
        try {
            tableView.setUserData(new UnifiedExportData.WordTableBinding(
                    unifiedData.wordOptions,
                    unifiedData.wordUserDataMarker,
                    unifiedData.wordReportData
            ));
            // The binding stays on the view for the whole export, so the table pass and the chart
            // pass read the same options; includeCharts decides whether the chart page is added.
            exportInitialAndTable(outFile, unifiedData.reportTitle, unifiedData.meta, tableView, unifiedData.includeCharts);
        } finally {
            // Runs even when the export throws, so the view gets back its previous user data. Any
            // error while restoring is swallowed, so it cannot hide the export's own exception.
            try { tableView.setUserData(oldUserData); } catch (Exception ignore) {}
        }
    }

  
    /**
     * Builds the whole document in memory and opens the output file only at the end, so a failure
     * before that point leaves outFile untouched. Page setup comes first because it creates the
     * section properties. Header, title and table follow in body order, and the chart page repeats
     * the header and title after a page break.
     */
    public static void exportInitialAndTable(File outFile,
                                             String reportTitle,
                                             LinkedHashMap<String, String> meta,
                                             TableView<?> tableView,
                                             boolean withCharts) throws Exception {
        try (XWPFDocument doc = new XWPFDocument()) {

            setupPage(doc);

            
            // A non-null meta is the caller's own map and gains the report date entry below; a
            // null one is replaced by an empty map so later lookups work.
            if (meta == null) meta = new LinkedHashMap<>();
            // Stores today's date as year/month/day only when the key is absent, so a date
            // supplied by the caller is kept.
            meta.putIfAbsent("تاريخ التقرير", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")));

            if (OFFICIAL_HEADER_ENABLED) {
                // Passing false selects the plain style: no top bar, and a thin rule underneath.
                addOfficialHeaderInBody(doc, meta, false);
            }

            addReportTitle(doc, reportTitle);
            addTableFromTableView(doc, tableView, meta);

          
            // Charts go on their own page, and the header and title are written again so that page
            // stands alone when printed.
            if (withCharts) {
                addPageBreak(doc);
                if (OFFICIAL_HEADER_ENABLED) {
                    addOfficialHeaderInBody(doc, meta, false);
                }
                addReportTitle(doc, reportTitle);
                addChartsFromTableView(doc, tableView, meta);
            }

            // The file is written while the document is still open; the try-with-resources blocks
            // then close both the stream and the document.
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                doc.write(fos);
            }
        }
    }

   
    /**
     * Overload without meta; it passes null, which the chart path does not read.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void addChartsFromTableView(XWPFDocument doc, TableView<?> tv) {
        addChartsFromTableView(doc, tv, null);
    }

    
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void addChartsFromTableView(XWPFDocument doc, TableView<?> tv, LinkedHashMap<String, String> meta) {

        // Returns silently for a null document or view. Otherwise it reads the same column list
        // the table uses, visible leaves without GPA columns, so chart columns line up with table
        // columns.
        if (doc == null || tv == null) return;

        // Use same export options as the table
        UnifiedExportData.WordOptions ctx = extractWordOptions(tv);

        // Every exception from reading cells or rendering is swallowed. A chart problem then
        // leaves the chart page with only its header and title, while the table page is still
        // written.
        try {
            List<TableColumn<?, ?>> cols = getVisibleLeafColumns(tv.getColumns());
            cols = stripGpaLeafColumns(cols);
            
            List<?> items = tv.getItems();

            // From the cells: (1) average per period (2) grade distribution per period
            addComparePeriodsCharts(doc, cols, items, ctx);
        } catch (Exception ignore) {}
    }

    
    /**
     * Overload without meta; the table path does not use meta either.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void addTableFromTableView(XWPFDocument doc, TableView<?> tv) {
        addTableFromTableView(doc, tv, null);
    }

    
    /**
     * A null view produces no table; the work is done in addGradesPageTableFromTableView.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void addTableFromTableView(XWPFDocument doc, TableView<?> tv, LinkedHashMap<String, String> meta) {
        if (tv == null) return;
        addGradesPageTableFromTableView(doc, tv, meta);
    }

    /**
     * Reuses the body's section properties when present, otherwise creates them. It then sets
     * equal margins, a 450-twip header and footer distance, no gutter, and A4 size. A4 is 11906 by
     * 16838 twips; landscape swaps the two values and marks the orientation.
     */
    private static void setupPage(XWPFDocument doc) {
        CTSectPr sectPr = doc.getDocument().getBody().isSetSectPr() ? doc.getDocument().getBody().getSectPr()
                : doc.getDocument().getBody().addNewSectPr();

        CTPageMar mar = sectPr.isSetPgMar() ? sectPr.getPgMar() : sectPr.addNewPgMar();
        BigInteger v = BigInteger.valueOf(PAGE_MARGIN_TWIPS);
        mar.setTop(v); mar.setBottom(v); mar.setLeft(v); mar.setRight(v);
        mar.setHeader(BigInteger.valueOf(450));
        mar.setFooter(BigInteger.valueOf(450));
        mar.setGutter(BigInteger.ZERO);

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
    }


    /**
     * Shorthand for the plain header style.
     */
    private static void addOfficialHeaderInBody(XWPFDocument doc, LinkedHashMap<String, String> meta) {
        addOfficialHeaderInBody(doc, meta, false);
    }

    /**
     * Appends a paragraph holding a single page-break run, so the content that follows starts on a
     * new page.
     */
    private static void addPageBreak(XWPFDocument doc) {
        XWPFParagraph p = doc.createParagraph();
        XWPFRun r = p.createRun();
        r.addBreak(org.apache.poi.xwpf.usermodel.BreakType.PAGE);
    }

    /**
     * Builds a borderless, fixed-layout one-row table of three cells at 35/30/35 percent of the
     * page width. The right cell holds fixed lines plus administration and school from meta, the
     * middle cell holds the logo, and the left cell holds the number, date and attachments labels;
     * blank meta values are replaced with dots. The certificate style adds a thick top bar before
     * the table and a plain separator after it. The default style adds a bottom-bordered empty
     * paragraph instead.
     */
    private static void addOfficialHeaderInBody(
            XWPFDocument doc,
            LinkedHashMap<String, String> meta,
            boolean certificateStyle
    ) {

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

        // With the table's bidiVisual flag on, cell 0 is shown at the right edge, which is why it
        // is named cRight; turning DOC_RTL off puts it on the left.
        XWPFTableCell cRight = row.getCell(0);
        XWPFTableCell cLogo  = row.getCell(1);
        XWPFTableCell cLeft  = row.getCell(2);

        setCellPadding(cRight, 30);
        setCellPadding(cLogo, 30);
        setCellPadding(cLeft, 30);

        cRight.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
        cLogo.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
        cLeft.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);

        // pickFirst tries the Arabic key and then the English one, and returns the first non-blank
        // trimmed value or an empty string.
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

        // Each left-block value comes from a single Arabic key; a blank or missing value becomes
        // HEADER_DOTS.
        String docNo = pickFirst(meta, "الرقم");
        String date  = pickFirst(meta, "التاريخ");
        String atts  = pickFirst(meta, "المرفقات");

        addHeaderLeftBlock(
                cLeft,
                HEADER_LEFT_DOCNO_LABEL, isBlank(docNo) ? HEADER_DOTS : docNo,
                HEADER_LEFT_DATE_LABEL,  isBlank(date)  ? HEADER_DOTS : date,
                HEADER_LEFT_ATTS_LABEL,  isBlank(atts)  ? HEADER_DOTS : atts
        );

        // Direction is set after the cells are filled. Only the bidiVisual flag is touched, so
        // each cell keeps its top vertical alignment.
        applyTableDirectionOnly(t);

        if (certificateStyle) {
            addHeaderSeparatorLine(doc);
        } else {
            // Empty paragraph whose bottom border draws the rule under the header. Border sizes
            // are in eighths of a point, so 6 gives 0.75 pt, and the border sits 2 points from the
            // text.
            XWPFParagraph line = doc.createParagraph();
            tightenPara(line);
            line.setSpacingBefore(0);
            line.setSpacingAfter(0);

            CTPPr ppr = line.getCTP().isSetPPr()
                    ? line.getCTP().getPPr()
                    : line.getCTP().addNewPPr();

            CTPBdr bdr = ppr.isSetPBdr()
                    ? ppr.getPBdr()
                    : ppr.addNewPBdr();

            CTBorder bottom = bdr.isSetBottom()
                    ? bdr.getBottom()
                    : bdr.addNewBottom();

            bottom.setVal(STBorder.SINGLE);
            bottom.setSz(BigInteger.valueOf(6));
            bottom.setColor(HEADER_LINE_COLOR);
            bottom.setSpace(BigInteger.valueOf(2));
        }
    }


    /**
     * Writes a centred title paragraph of at most two lines, taken from the text split on line
     * breaks; any further lines are dropped. If the first line contains the marker "- العام ", it
     * is split after the last occurrence. The part after the marker goes into a separate
     * English-number run with Eastern Arabic digits converted, so the year keeps Western digits
     * inside the Arabic sentence. A non-blank second line follows a line break in its own bold
     * run.
     */
    private static void addReportTitle(XWPFDocument doc, String title) {
        XWPFParagraph p = doc.createParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        p.setSpacingBefore(140);
        p.setSpacingAfter(140);
        clearRuns(p);

        String raw = safe(title);
        // The limit of -1 keeps trailing empty strings, so a title ending in a newline still
        // yields two entries; the blank second line is skipped below.
        String[] lines = raw.split("\\r?\\n", -1);

        String line1 = lines.length > 0 ? normalizeLastPeriodFilterLine(lines[0]) : "";
        String line2 = lines.length > 1 ? normalizeLastPeriodFilterLine(lines[1]) : "";

        final String marker = "- العام ";
        int idx = line1.lastIndexOf(marker);

        if (idx >= 0) {
            String beforeYear = line1.substring(0, idx + marker.length());
            String yearPart = line1.substring(idx + marker.length());

            XWPFRun r1a = p.createRun();
            setRunFont(r1a, FONT_AR, REPORT_TITLE_SIZE, true, TEXT_COLOR);
            // The repeated size and bold calls add explicit sz, szCs, b and bCs elements on top of
            // what setRunFont set, so the title's size and weight also reach the complex-script
            // properties.
            r1a.setFontSize(REPORT_TITLE_SIZE);
            forceRunSize(r1a, REPORT_TITLE_SIZE);
            forceRunBold(r1a);
            r1a.setText(beforeYear);

            XWPFRun r1b = p.createRun();
            // Digit conversion changes nothing on text that is already converted, so converting
            // here and again inside setRunEnglishNumber gives the same result: "١٢" becomes "12"
            // either way.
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
     * Puts "(الكل)" instead of "(آخر فترة)" in the semester filter line.
     */
    private static String normalizeLastPeriodFilterLine(String line) {
        // Null or blank lines give "", and lines without "آخر فترة" are returned unchanged. The
        // replacement happens only when the line also contains both "الفصل الدراسي" and "الفترة".
        // It covers both the spaced and unspaced forms before the parenthesis.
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
     * Clears the cell and writes one paragraph per line, aligned to the END side (left in
     * right-to-left documents). The first two lines are bold, and the first uses the header title
     * size. Every line except the last gets 6 twips of space after it.
     */
    private static void addHeaderRightBlock(XWPFTableCell cell, String... lines) {
        clearCell(cell);
        for (int i = 0; i < lines.length; i++) {
            XWPFParagraph p = cell.addParagraph();
            applyParagraphDirectionAndAlign(p, FlowAlign.END, 0);
            tightenPara(p);
            p.setSpacingAfter(i == lines.length - 1 ? 0 : 6);

            XWPFRun r = p.createRun();
            boolean bold = (i <= 1);
            int size = (i == 0) ? HEADER_TITLE_SIZE : HEADER_FONT_SIZE;
            setRunFont(r, FONT_AR, size, bold, TEXT_COLOR);
            forceRunSize(r, size);
            r.setText(safe(lines[i]));
        }
    }

  
    /**
     * Clears the cell and writes three label/value paragraphs in order: number, date, attachments.
     */
    private static void addHeaderLeftBlock(XWPFTableCell cell, String k1, String v1, String k2, String v2, String k3, String v3) {
        clearCell(cell);
        writeHeaderKV(cell, k1, v1);
        writeHeaderKV(cell, k2, v2);
        writeHeaderKV(cell, k3, v3);
    }

    /**
     * Key and value go in two runs of one paragraph. A purely numeric value, such as "١٢٣" or
     * "45%", can then be set as an en-US run with Western digits while the label stays Arabic.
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
     * Replaces the cell content with one centred paragraph holding the logo image, sized in EMUs
     * from the millimetre settings. If the resource is missing, or reading or adding the picture
     * fails, a bold text line in the fixed color 22A699 is written instead.
     */
    private static void addHeaderLogo(XWPFTableCell cell) {
        clearCell(cell);
        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        tightenPara(p);

        try (InputStream is = ComparePeriodsWord.class.getResourceAsStream(HEADER_LOGO_RESOURCE)) {
            if (is == null) {
                XWPFRun r = p.createRun();
                setRunFont(r, FONT_AR, HEADER_FONT_SIZE, true, "22A699");
                r.setText("وزارة التعليم");
                return;
            }
            XWPFRun r = p.createRun();
            r.addPicture(is, Document.PICTURE_TYPE_PNG, "moe.png",
                    mmToEmu(HEADER_LOGO_WIDTH_MM), mmToEmu(HEADER_LOGO_HEIGHT_MM));
        } catch (Exception ex) {
            XWPFRun r = p.createRun();
            setRunFont(r, FONT_AR, HEADER_FONT_SIZE, true, "22A699");
            r.setText("وزارة التعليم");
        }
    }

    /* ===================== Charts (Word Images) ===================== */

    private static void forceRunSize(XWPFRun r, int sizePt) {
        // Adds explicit size elements in half-points (size × 2, so 10 pt becomes 20) for both
        // normal and complex-script text. Any error is ignored, and the run keeps the size set
        // earlier.
        try {
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr pr =
                    r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHpsMeasure sz = pr.addNewSz();
            sz.setVal(BigInteger.valueOf(sizePt * 2L));
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHpsMeasure szCs = pr.addNewSzCs();
            szCs.setVal(BigInteger.valueOf(sizePt * 2L));
        } catch (Throwable ignore) {}
    }

    /**
     * Adds a bold centred title paragraph, then a centred picture paragraph. The width is the
     * chart width scaled by widthPct. The height follows the PNG's aspect ratio, clamped to
     * 55..120 mm, or stays at CHART_HEIGHT_MM if the bytes cannot be decoded. Example: widthPct 98
     * gives round(175 × 0.98) = 172 mm, and a 1600×620 image then gets round(172 × 0.3875) = 67
     * mm.
     */
    private static void addPicture(XWPFDocument doc, String title, byte[] png, int widthPct) throws Exception {
        if (doc == null || png == null || png.length == 0) return;

        XWPFParagraph titleParagraph = doc.createParagraph();
        applyParagraphDirectionAndAlign(titleParagraph, FlowAlign.CENTER, 0);
        titleParagraph.setSpacingBefore(CHART_GAP_BEFORE);
        titleParagraph.setSpacingAfter(60);
        clearRuns(titleParagraph);

        XWPFRun rt = titleParagraph.createRun();
        setRunFont(rt, FONT_AR, UNIFIED_FONT_SIZE, true, TEXT_COLOR);
        rt.setFontSize(UNIFIED_FONT_SIZE);
        forceRunSize(rt, UNIFIED_FONT_SIZE);
        forceRunBold(rt);
        rt.setText(safe(title));

        int widthMm = (int) Math.round(CHART_WIDTH_MM * (widthPct / 100.0));
        int heightMm = CHART_HEIGHT_MM;
        try {
            BufferedImage bi = ImageIO.read(new ByteArrayInputStream(png));
            if (bi != null && bi.getWidth() > 0 && bi.getHeight() > 0) {
                double ratio = bi.getHeight() / (double) bi.getWidth();
                heightMm = (int) Math.round(widthMm * ratio);
                // The grouped grade chart's 1100×420 image works out to 66 mm at the same width,
                // inside the clamp range.
                heightMm = Math.max(55, Math.min(120, heightMm));
            }
        } catch (Exception ignore) {}

        XWPFParagraph p = doc.createParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        p.setSpacingBefore(20);
        p.setSpacingAfter(CHART_GAP_AFTER);
        clearRuns(p);

        XWPFRun r = p.createRun();
        // The picture reads from a fresh stream because the one given to ImageIO.read above has
        // already been consumed.
        try (ByteArrayInputStream bis = new ByteArrayInputStream(png)) {
            r.addPicture(bis, Document.PICTURE_TYPE_PNG, "chart.png",
                    mmToEmu(widthMm), mmToEmu(heightMm));
        }
    }

    /** Column key: a non-blank String user data, otherwise the trimmed header text. */
    private static String exportColumnKey(TableColumn<?, ?> col) {
        if (col == null) return "";
        Object ud = col.getUserData();
        if (ud instanceof String) {
            String key = ((String) ud).trim();
            if (!key.isEmpty()) return key;
        }
        String text = col.getText();
        return text == null ? "" : text.trim();
    }

    /** Cleans a grade cell text and unifies common spellings; returns null for blank or "-". */
    private static String normalizeGradeLabel(String raw) {
        // Returns null for null, blank or "-" input. Otherwise it strips directional marks and
        // non-breaking spaces, collapses whitespace, and maps a few escaped spellings onto single
        // forms, so later equality checks see one spelling per grade.
        if (raw == null) return null;
        String s = cleanCellText(String.valueOf(raw));
        if (s == null) return null;

        // cleanCellText removes only two marks; this chain also removes the Arabic letter mark and
        // the embedding and override characters that bidi-aware tables can insert around text.
        s = s.replace("\u200E", "").replace("\u200F", "").replace("\u061C", "")
                .replace("\u202A", "").replace("\u202B", "").replace("\u202C", "").replace("\u202D", "").replace("\u202E", "")
                .replace('\u00A0', ' ').replaceAll("\\s+", " ").trim();
        if (s.isEmpty() || "-".equals(s)) return null;

        if ("\u062C\u064A\u062F \u062C\u062F\u0627".equals(s)
                || "\u062C\u064A\u062F \u062C\u062F\u064B\u0627".equals(s)
                || "\u062C\u064A\u062F \u062C\u062F\u0627\u064B".equals(s)) return "\u062C\u064A\u062F \u062C\u062F\u0627\u064B";
        if ("\u0645\u0645\u062A\u0627\u0632 ".equals(s)) return "\u0645\u0645\u062A\u0627\u0632";
        if ("\u063A\u064A\u0627\u0628".equals(s) || "\u063A".equals(s)) return "\u063A\u0627\u0626\u0628";
        return s;
    }

    /**
     * Charts from the cells:
     * 1) average per compare-period column (grade rank 0..4 in GRADE mode, otherwise percent)
     * 2) grade level distribution (ضعيف/مقبول/جيد/جيد جداً/ممتاز) per compare-period column
     */
    private static void addComparePeriodsCharts(XWPFDocument doc,
                                               List<TableColumn<?, ?>> cols,
                                               List<?> items,
                                               UnifiedExportData.WordOptions ctx) throws Exception {
        // Returns without output when there are no rows. The first two columns are always kept as
        // the fixed ones. From column 2 on, only headers accepted by isComparePeriodHeader are
        // added, and if none is found there is nothing to chart.
        if (doc == null || cols == null || items == null || items.isEmpty()) return;

        // keep fixed columns (0,1) + ALL compare-period columns (names like "ف1ف1", "ف1-ف2", etc.)
        List<TableColumn<?, ?>> subset = new ArrayList<>();
        subset.add(cols.get(0));
        subset.add(cols.get(1));

        for (int i = 2; i < cols.size(); i++) {
            TableColumn<?, ?> c = cols.get(i);
            if (c == null) continue;
            String h = c.getText() == null ? "" : c.getText().trim();
            if (isComparePeriodHeader(h)) subset.add(c);
        }

        // nothing to chart
        if (subset.size() <= 2) return;

  
        // In GRADE mode the average chart uses the grade rank (0..4) instead of percentages.
        String mode = (ctx == null ? "SCORES" : ctx.mode);
        // The mode comparison ignores case, and null options count as scores. Grade mode averages
        // ranks 0..4 and scales the axis to 4; other modes average numeric cell values against an
        // axis of 100.
        if ("GRADE".equalsIgnoreCase(mode)) {
            LinkedHashMap<String, Double> avgRank = computeAverageGradeRankBySubject(subset, items);
            if (!avgRank.isEmpty()) {
                byte[] png = renderBarChartPng(avgRank, 4.0);
                addPicture(doc, "متوسط التقدير لكل فترة", png, 98);
            }
        } else {
            LinkedHashMap<String, Double> avgPct = computeAveragePercentFromCells(subset, items, ctx);
            if (!avgPct.isEmpty()) {
                byte[] png = renderBarChartPng(avgPct, 100.0);
                addPicture(doc, "متوسط النسبة لكل فترة", png, 98);
            }
        }

        // The distribution chart is attempted in every mode, because each cell is bucketed either
        // from its grade text or from a numeric percentage.
        GradeSubjectDist dist = computeGradeCountsPerSubject(subset, items, ctx);
        if (dist != null && dist.subjects != null && !dist.subjects.isEmpty()) {
            byte[] png = renderGroupedGradeBarsPng(dist);
            addPicture(doc, "توزيع التقديرات داخل كل فترة", png, 98);
        }
    }

   

    /**
     * Copies the view into a Word table: visible leaf columns minus GPA columns, a shaded header
     * row, and one row per item read through each column's cell value. Rows alternate between the
     * stripe fill and white. Values go through formatValue and digit conversion; column 1 is
     * aligned to the END side and the rest are centred. Widths and table direction are applied
     * last, once every cell exists.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void addGradesPageTableFromTableView(XWPFDocument doc, TableView<?> tv, LinkedHashMap<String, String> meta) {
        if (tv == null) return;
        extractWordOptions(tv);

        List<TableColumn<?, ?>> cols = getVisibleLeafColumns(tv.getColumns());
        cols = stripGpaLeafColumns(cols);
        List<?> items = tv.getItems();

        // Example: 30 items and 6 columns give a 31 × 6 table. An empty or null item list still
        // gets the header row, and at least one column is always created.
        int rowCount = (items == null ? 0 : items.size()) + 1;
        int colCount = Math.max(cols.size(), 1);

        XWPFTable t = doc.createTable(rowCount, colCount);
        setTableWidthPct(t, 100);
        setTableBorders(t, BORDER_COLOR);
        setTableFixedLayout(t);
        // Table alignment is set defensively; if it fails, the table keeps its default placement.
        try { t.setTableAlignment(TableRowAlign.CENTER); } catch (Throwable ignore) {}


        XWPFTableRow header = t.getRow(0);
        header.setHeight(HEADER_ROW_HEIGHT);
        if (REPEAT_HEADER_ROW) makeHeaderRepeat(header);

        for (int c = 0; c < cols.size(); c++) {
            XWPFTableCell cell = header.getCell(c);
            setCellShading(cell, TABLE_HEADER_BG);
            setCellPadding(cell, CELL_PADDING_TWIPS);

            // Normalize the number column header to "الرقم"
            String hRaw = cols.get(c).getText();
            // Any spacing or bidi-mark variant of the number header is shown as "الرقم"; other
            // headers are trimmed.
            String h = isNumberHeader(hRaw) ? "الرقم" : safe(hRaw);

            // Header text size is fixed at 10 here rather than taken from a setting.
            setCellTextFlow(cell, h, true, 10, TABLE_HEADER_FG, FlowAlign.CENTER, 0);
        }

        if (items != null) {
            for (int r = 0; r < items.size(); r++) {
                Object item = items.get(r);
                XWPFTableRow row = t.getRow(r + 1);
                row.setHeight(DATA_ROW_HEIGHT);
                boolean stripe = (r % 2 == 0);

                for (int c = 0; c < cols.size(); c++) {
                    XWPFTableCell cell = row.getCell(c);
                    setCellShading(cell, stripe ? STRIPE_BG : "FFFFFF");
                    setCellPadding(cell, CELL_PADDING_TWIPS);

                    TableColumn col = cols.get(c);
                    Object v = null;
                    ObservableValue<?> obs = null;
                    // A cell value that throws leaves v null, so the cell shows an empty string
                    // instead of stopping the export.
                    try { obs = col.getCellObservableValue(item); } catch (Exception ignore) {}
                    if (obs != null) v = obs.getValue();

                    // Number column uses the row index if blank
                    String hdr = (col.getText() == null ? "" : col.getText().trim());
                    String cellText = formatValue(v);
                    // Only a header that is exactly "الرقم" after trimming gets this fallback. A
                    // blank number cell then shows the one-based row position, for example 1 for
                    // the first item.
                    if ("الرقم".equals(hdr) && (cellText == null || cellText.trim().isEmpty())) {
                        cellText = String.valueOf(r + 1);
                    }

                    // Column 1 is aligned to the END side (left in right-to-left). Digits in every
                    // cell are converted to Western ones before the run type is chosen.
                    setCellTextFlow(cell, toEnglishDigits(cellText), false, TABLE_FONT_SIZE, TEXT_COLOR, (c == 1 ? FlowAlign.END : FlowAlign.CENTER), 0);
                }
            }
        }

        // Widths come last because setColumnWidthPct walks every existing row. Direction is
        // applied after them so the vertical centring covers all cells.
        if (SMART_COLUMN_WIDTHS) applySmartColumnWidths(t, cols);
        applyTableDirection(t);
    }

    /**
     * Gives column 0 and column 1 fixed percentages and splits what remains equally over the other
     * columns, using integer division. Example with 6 columns and default settings: 100 − 4 − 28 =
     * 68, shared by 4 columns, gives 17 each. A compare-periods layout then pins the number column
     * to 1000 twips, whatever its percentage was.
     */
    @SuppressWarnings({"rawtypes"})
    private static void applySmartColumnWidths(XWPFTable t, List<TableColumn<?, ?>> cols) {
        if (t == null || cols == null || cols.isEmpty()) return;

        int nTotal = 0;
        // The column count is read from the header row; it falls back to the column list when that
        // fails or yields zero.
        try { nTotal = (t.getRow(0) == null ? 0 : t.getRow(0).getTableCells().size()); } catch (Exception e) { nTotal = cols.size(); }
        if (nTotal <= 0) nTotal = cols.size();
        if (nTotal == 1) {
            setColumnWidthPct(t, 0, 100);
            return;
        }

        int idxPct = Math.max(1, Math.min(30, COL_INDEX_PCT));
        int namePct = Math.max(5, Math.min(60, COL_NAME_PCT));
        int remaining = 100 - idxPct - namePct;
        if (remaining < 10) remaining = Math.max(10, 100 - idxPct - namePct);

        int others = Math.max(nTotal - 2, 1);
        // Each column gets at least 1 percent. With many columns the integer share can leave a few
        // percent unassigned: 68 over 9 columns gives 7 each, 63 in total.
        int each = Math.max(1, remaining / others);

        setColumnWidthPct(t, 0, idxPct);
        setColumnWidthPct(t, 1, namePct);

        int lastSubjectCol = 2 + others - 1;
        for (int i = 2; i <= lastSubjectCol; i++) setColumnWidthPct(t, i, each);

        // Compare periods layout: give the number column a fixed width
        if (looksLikeComparePeriods(cols)) {
            int idxNo = -1;
            for (int i = 0; i < cols.size(); i++) {
                TableColumn<?, ?> c = cols.get(i);
                String h = (c == null || c.getText() == null) ? "" : c.getText().trim();
                if (isNumberHeader(h)) { idxNo = i; break; }
            }
            if (idxNo >= 0) {
                // A width in twips (dxa) replaces the percentage on the cell at that index in
                // every row; 1000 twips is about 17.6 mm.
                setColumnWidthDxa(t, idxNo, 1000);
            }
        }
    }

    /**
     * Returns true only when the headers include a number column, a student-name column, exact
     * "الصف" and "الفصل" columns, and at least one period-style header. The flag checks form an
     * else-if chain, so one header sets at most one flag, while the period pattern is tested on
     * every non-empty header.
     */
    private static boolean looksLikeComparePeriods(List<TableColumn<?, ?>> cols) {
        if (cols == null || cols.isEmpty()) return false;
        boolean hasNo = false, hasName = false, hasSaf = false, hasFasel = false;
        int periodLike = 0;
        for (TableColumn<?, ?> c : cols) {
            if (c == null) continue;
            String h = c.getText();
            h = (h == null ? "" : h.trim());
            if (h.isEmpty()) continue;
            if (isNumberHeader(h)) hasNo = true;
            else if (h.contains("اسم") && h.contains("طالب")) hasName = true;
            else if ("الصف".equals(h)) hasSaf = true;
            else if ("الفصل".equals(h)) hasFasel = true;

            String hn = h.replaceAll("\\s+", "");
            hn = hn.replace('-', '-').replace('–', '-');
            // With whitespace removed, headers such as "ف1ف2" or "ف1-2" match: the letter and
            // digits, then a dash or the letter, then digits.
            if (hn.matches("^ف\\d+[-ف]\\d+$")) periodLike++;
        }
        return hasNo && hasName && hasSaf && hasFasel && periodLike >= 1;
}

    /**
     * Sets paragraph bidi and the start-side indent, then maps the logical alignment to a
     * justification value. CENTER stays centred; END becomes left in right-to-left and right
     * otherwise; START is the opposite. Runs already in the paragraph get the rtl flag, and runs
     * created later get it from setRunFont.
     */
    private static void applyParagraphDirectionAndAlign(XWPFParagraph p, FlowAlign align, int indentStartTwips) {
        if (p == null) return;

        CTPPr ppr = p.getCTP().isSetPPr() ? p.getCTP().getPPr() : p.getCTP().addNewPPr();

        if (DOC_RTL) {
            ppr.addNewBidi().setVal("1");
            // In right-to-left paragraphs the start side is the right, so the start indent goes
            // into the right indentation; negative indents become 0.
            p.setIndentationRight(Math.max(0, indentStartTwips));
            p.setIndentationLeft(0);
        } else {
            if (ppr.isSetBidi()) ppr.unsetBidi();
            p.setIndentationLeft(Math.max(0, indentStartTwips));
            p.setIndentationRight(0);
        }

        // The jc element is created first so that getJc below never returns null.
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
            if (DOC_RTL) rpr.addNewRtl().setVal("1");
        }
    }

    /**
     * Handles bidiVisual the same way as applyTableDirectionOnly and also centres every cell
     * vertically; call it after all rows exist.
     */
    private static void applyTableDirection(XWPFTable t) {
        if (t == null) return;

        CTTblPr pr = t.getCTTbl().getTblPr();
        if (pr == null) pr = t.getCTTbl().addNewTblPr();

        if (DOC_RTL && TABLE_BIDI_VISUAL) pr.addNewBidiVisual().setVal("1");
        else { if (pr.isSetBidiVisual()) pr.unsetBidiVisual(); }

        for (XWPFTableRow row : t.getRows()) {
            for (XWPFTableCell cell : row.getTableCells()) {
                cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
            }
        }
    }

    /**
     * Reuses the cell's first paragraph, clears its runs, and writes the text as a single run.
     * Numeric text gets an en-US run so its digits stay Western; other text gets the Arabic font.
     * Direction and alignment are applied before the run is created.
     */
    private static void setCellTextFlow(XWPFTableCell cell, String text, boolean bold, int size,
                                        String colorHex, FlowAlign align, int indentStartTwips) {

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
     * Applies bold, size and color, then writes the font into all four rFonts slots so Latin,
     * complex-script and East Asian text all use it. A null or blank font name falls back to
     * FONT_AR, and a null color leaves the color unset.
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
     * Styles the run like Arabic text, tags it with the en-US language, and sets its text at
     * position 0 with Eastern Arabic digits converted. If adding the language tag fails, the error
     * is ignored and the text is still written.
     */
    private static void setRunEnglishNumber(XWPFRun run, String text, int size, boolean bold, String colorHex) {
        setRunFont(run, FONT_AR, size, bold, colorHex);
        try {
            CTRPr pr = run.getCTR().isSetRPr() ? run.getCTR().getRPr() : run.getCTR().addNewRPr();
            CTLanguage lang = pr.addNewLang();
            lang.setVal("en-US");
        } catch (Exception ignore) {}
        run.setText(toEnglishDigits(text == null ? "" : text), 0);
    }

    /* ===================== Column flatten ===================== */

    private static List<TableColumn<?, ?>> getVisibleLeafColumns(List<? extends TableColumn<?, ?>> cols) {
        // Flattens nested columns depth-first in display order, keeping only visible leaves. A
        // hidden parent hides its whole subtree, because the loop skips it before recursing.
        List<TableColumn<?, ?>> out = new ArrayList<>();
        for (TableColumn<?, ?> c : cols) {
            if (!c.isVisible()) continue;
            if (c.getColumns() != null && !c.getColumns().isEmpty()) out.addAll(getVisibleLeafColumns(c.getColumns()));
            else out.add(c);
        }
        return out;
    }

    

    /**
     * Drops null entries and leaf columns whose trimmed header is "المعدل" or "GPA" in any case;
     * null or empty input is returned as it is. Both the table and the charts call this, so their
     * column positions match.
     */
    private static List<TableColumn<?, ?>> stripGpaLeafColumns(List<TableColumn<?, ?>> cols) {
        if (cols == null || cols.isEmpty()) return cols;

        List<TableColumn<?, ?>> out = new ArrayList<>(cols.size());
        for (TableColumn<?, ?> c : cols) {
            if (c == null) continue;
            String h = c.getText();
            h = (h == null ? "" : h.trim());
            // Remove only GPA leaf columns (do NOT drop composite groups by key)
            if ("المعدل".equals(h) || "GPA".equalsIgnoreCase(h)) continue;
            out.add(c);
        }
        return out;
    }
    /**
     * Null gives "". Numbers use US formatting: whole values (within 1e-9) print without decimals
     * and others with DECIMAL_PLACES digits, so 7.0 gives "7" and 85.26 gives "85.3". Other
     * objects use their trimmed string form, and the text "null" in any case becomes empty.
     */
    private static String formatValue(Object v) {
        if (v == null) return "";
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            if (TRIM_DECIMAL_ZERO && Math.abs(d - Math.rint(d)) < 1e-9) return String.format(Locale.US, "%.0f", d);
            return String.format(Locale.US, "%." + Math.max(0, DECIMAL_PLACES) + "f", d);
        }
        String s = String.valueOf(v).trim();
        return s.equalsIgnoreCase("null") ? "" : s;
    }

    /**
     * A clear pattern with a fill color means the cell shows only the fill; an existing shading
     * element is reused.
     */
    private static void setCellShading(XWPFTableCell cell, String fillHex) {
        CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
        CTShd shd = tcPr.isSetShd() ? tcPr.getShd() : tcPr.addNewShd();
        shd.setVal(STShd.CLEAR);
        shd.setFill(fillHex);
    }

    /**
     * Percentage widths in OOXML are stored in fiftieths of a percent, so 100 becomes 5000.
     */
    private static void setTableWidthPct(XWPFTable table, int pct) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        CTTblWidth w = pr.isSetTblW() ? pr.getTblW() : pr.addNewTblW();
        w.setType(STTblWidth.PCT);
        w.setW(BigInteger.valueOf(pct * 50L));
    }

    /**
     * Fixed layout makes Word keep the set widths instead of resizing columns to fit their
     * content.
     */
    private static void setTableFixedLayout(XWPFTable table) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        CTTblLayoutType layout = pr.isSetTblLayout() ? pr.getTblLayout() : pr.addNewTblLayout();
        layout.setType(STTblLayoutType.FIXED);
    }

    /**
     * Adds all six table border elements, the four outer edges and the inside lines, with the same
     * style.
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
     * Border sizes are in eighths of a point, so 8 gives a 1-point single line.
     */
    private static void setBorder(CTBorder b, String hexColor) {
        b.setVal(STBorder.SINGLE);
        b.setSz(BigInteger.valueOf(8));
        b.setColor(hexColor);
    }

    /**
     * Sets the width of the cell at colIndex in every row, skipping rows too short to have it; pct
     * uses the same fiftieths unit as the table width.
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
     * Works like setColumnWidthPct but in twips (dxa), with negative widths clamped to 0.
     */
    private static void setColumnWidthDxa(XWPFTable table, int colIndex, int widthTwips) {
        for (XWPFTableRow row : table.getRows()) {
            if (row.getTableCells().size() <= colIndex) continue;
            XWPFTableCell cell = row.getCell(colIndex);
            CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
            CTTblWidth w = tcPr.isSetTcW() ? tcPr.getTcW() : tcPr.addNewTcW();
            w.setType(STTblWidth.DXA);
            w.setW(BigInteger.valueOf(Math.max(0, widthTwips)));
        }
    }

    /**
     * The tblHeader flag makes Word repeat this row at the top of each page. Errors are ignored,
     * and the row then simply does not repeat.
     */
    private static void makeHeaderRepeat(XWPFTableRow row) {
        try {
            CTTrPr trPr = row.getCtRow().isSetTrPr() ? row.getCtRow().getTrPr() : row.getCtRow().addNewTrPr();
            trPr.addNewTblHeader().setVal("1");
        } catch (Throwable ignore) {}
    }

    /**
     * Sets all four cell margins in twips; on error the cell keeps its default margins.
     */
    private static void setCellPadding(XWPFTableCell cell, int padTwips) {
        try {
            CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
            CTTcMar mar = tcPr.isSetTcMar() ? tcPr.getTcMar() : tcPr.addNewTcMar();

            mar.addNewTop().setW(BigInteger.valueOf(padTwips));    mar.getTop().setType(STTblWidth.DXA);
            mar.addNewBottom().setW(BigInteger.valueOf(padTwips)); mar.getBottom().setType(STTblWidth.DXA);
            mar.addNewLeft().setW(BigInteger.valueOf(padTwips));   mar.getLeft().setType(STTblWidth.DXA);
            mar.addNewRight().setW(BigInteger.valueOf(padTwips));  mar.getRight().setType(STTblWidth.DXA);
        } catch (Throwable ignore) {}
    }

    /**
     * Removes runs starting from the end, so the remaining indices stay valid while removing.
     */
    private static void clearRuns(XWPFParagraph p) {
        for (int i = p.getRuns().size() - 1; i >= 0; i--) p.removeRun(i);
    }

    /**
     * Returns the cell's existing first paragraph, or adds one when the cell has none.
     */
    private static XWPFParagraph firstParagraph(XWPFTableCell cell) {
        if (cell.getParagraphs() == null || cell.getParagraphs().isEmpty()) return cell.addParagraph();
        return cell.getParagraphs().get(0);
    }

    private static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }

    /**
     * Keys are tried in order; the first non-blank value is returned trimmed, and "" when none
     * matches. The map must be non-null.
     */
    private static String pickFirst(Map<String, String> map, String... keys) {
        for (String k : keys) {
            String v = map.get(k);
            if (!isBlank(v)) return v.trim();
        }
        return "";
    }

    private static String safe(String s) { return (s == null) ? "" : s.trim(); }

    /**
     * True when the text equals "الرقم" after removing directional marks and all whitespace, so a
     * spaced or mark-wrapped header also counts.
     */
    private static boolean isNumberHeader(String s) {
        if (s == null) return false;
        String n = s;
        n = n.replace("\u200F", "").replace("\u200E", "").replace("\u202A", "").replace("\u202B", "").replace("\u202C", "");
        n = n.replaceAll("\\s+", "");
        return "الرقم".equals(n);
    }

    /**
     * Maps Arabic-Indic and extended Arabic-Indic digits to ASCII digits and the Arabic decimal
     * separator to '.'; every other character is copied unchanged, and null gives "". Example:
     * "٨٥٫٥" becomes "85.5".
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
     * There are 25.4 mm per inch, and 1440 twips or 914400 EMUs per inch. Example: 36 mm gives
     * round(36 / 25.4 × 914400) = 1296000 EMUs.
     */
    private static int mmToTwips(int mm) { return (int) Math.round((mm / 25.4) * 1440.0); }
    private static int mmToEmu(int mm) { return (int) Math.round((mm / 25.4) * 914400.0); }

    /**
     * Trims the text and returns null when it is empty. It merges spelling variants: three escaped
     * forms collapse to one, and the run-together and hyphenated forms of "غير مكتمل" become the
     * spaced form.
     */
    private static String normalizeGrade(String g) {
        if (g == null) return null;
        g = g.trim();
        if (g.isEmpty()) return null;

        if ("\u062C\u064A\u062F \u062C\u062F\u0627".equals(g)
                || "\u062C\u064A\u062F \u062C\u062F\u064B\u0627".equals(g)
                || "\u062C\u064A\u062F \u062C\u062F\u0622".equals(g)) return "\u062C\u064A\u062F \u062C\u062F\u0627\u064B";
        if ("غيرمكتمل".equals(g) || "غير-مكتمل".equals(g)) return "غير مكتمل";
        return g;
    }

    /**
     * Turns long dashes and the tatweel into '-' and removes plain spaces. It then accepts term
     * digits 1–2 and period digits 1–3 in four shapes. Example: "ف1 - ف2" becomes "ف1-ف2" and
     * matches; "ف3ف1" does not, because the term digit must be 1 or 2.
     */
    private static boolean isComparePeriodHeader(String raw) {
        if (raw == null) return false;
        String s = raw.trim();
        if (s.isEmpty()) return false;

        s = s.replace("—", "-").replace("–", "-").replace("ـ", "-");
        s = s.replace(" ", "");
        // Accepts "ف1ف2", "2ف1ف", "ف1-ف2" / "ف1-2" and "2-ف1ف" / "2-1ف" forms.
        return s.matches("ف[12]ف[1-3]")
                || s.matches("[1-3]ف[12]ف")
                || s.matches("ف[12]-ف?[1-3]")
                || s.matches("[1-3]-ف?[12]ف");
    }

    /** Convert period label to Word-specific flipped phrasing: "ف1ف2" -> "2ف1ف" ; "ف1-2" -> "2ف1ف". */
    private static String toWordFlippedPeriodLabel(String raw) {
        // Normalises the text like isComparePeriodHeader, then rewrites both unflipped forms as
        // period digit, letter, term digit, letter: "ف1ف2" and "ف1-ف2" both give "2ف1ف". Text that
        // is already flipped is kept, the dashed flipped form "2-1ف" loses its dash, and anything
        // else is returned normalised.
        String s = safe(raw).trim();
        if (s.isEmpty()) return s;
        s = s.replace("—", "-").replace("–", "-").replace("ـ", "-");
        s = s.replace(" ", "");

        Matcher m;
        m = java.util.regex.Pattern.compile("^ف([12])ف([1-3])$").matcher(s);
        if (m.find()) {
            String term = m.group(1), p = m.group(2);
            return p + "ف" + term + "ف";
        }
        m = java.util.regex.Pattern.compile("^ف([12])-ف?([1-3])$").matcher(s);
        if (m.find()) {
            String term = m.group(1), p = m.group(2);
            return p + "ف" + term + "ف";
        }
        // Already flipped like 2ف1ف
        if (s.matches("^[1-3]ف[12]ف$")) return s;

        // e.g. 2-1ف or 2-ف1ف
        m = java.util.regex.Pattern.compile("^([1-3])-ف?([12])ف$").matcher(s);
        if (m.find()) {
            String p = m.group(1), term = m.group(2);
            return p + "ف" + term + "ف";
        }
        return s;
    }

/**
 * Looks first for the binding wrapper set by exportWordFromUnifiedData. It then looks for any
 * user-data object with a field named "options" of the right type, found by reflection through its
 * class hierarchy. Any other value, a null view, or any error gives null.
 */
private static UnifiedExportData.WordOptions extractWordOptions(TableView<?> tv) {
        if (tv == null) return null;
        try {
            Object ud = tv.getUserData();
            // ✅ Official binding wrapper
            if (ud instanceof UnifiedExportData.WordTableBinding)
                return ((UnifiedExportData.WordTableBinding) ud).options;

            // ✅ Backward-compatible: anything with a field named options
            Object maybe = readField(ud, "options");
            if (maybe instanceof UnifiedExportData.WordOptions)
                return (UnifiedExportData.WordOptions) maybe;

        } catch (Throwable ignore) {}
        return null;
    }




    /**
     * Empty paragraph whose top border (18 eighths, so 2.25 pt) in the table header color forms
     * the bar above the certificate-style header.
     */
    private static void addHeaderTopBar(XWPFDocument doc) {
        XWPFParagraph p = doc.createParagraph();
        tightenPara(p);

        CTPPr ppr = p.getCTP().isSetPPr()
                ? p.getCTP().getPPr()
                : p.getCTP().addNewPPr();

        CTPBdr bdr = ppr.isSetPBdr()
                ? ppr.getPBdr()
                : ppr.addNewPBdr();

        CTBorder top = bdr.isSetTop()
                ? bdr.getTop()
                : bdr.addNewTop();

        top.setVal(STBorder.SINGLE);
        top.setSz(BigInteger.valueOf(18)); // سمك الشريط
        top.setColor(TABLE_HEADER_BG);
    }


    /**
     * Sets every outer and inside border to none with zero size, reusing elements that already
     * exist, so the header table shows no grid.
     */
    private static void removeTableBorders(XWPFTable table) {
        if (table == null) return;

        CTTblPr pr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        CTTblBorders borders = pr.isSetTblBorders() ? pr.getTblBorders() : pr.addNewTblBorders();

        for (CTBorder b : new CTBorder[]{
                borders.isSetTop() ? borders.getTop() : borders.addNewTop(),
                borders.isSetBottom() ? borders.getBottom() : borders.addNewBottom(),
                borders.isSetLeft() ? borders.getLeft() : borders.addNewLeft(),
                borders.isSetRight() ? borders.getRight() : borders.addNewRight(),
                borders.isSetInsideH() ? borders.getInsideH() : borders.addNewInsideH(),
                borders.isSetInsideV() ? borders.getInsideV() : borders.addNewInsideV()
        }) {
            b.setVal(STBorder.NONE);
            b.setSz(BigInteger.ZERO);
        }
    }


    /**
     * Thin rule under the certificate-style header: a 0.75-pt bottom border in HEADER_LINE_COLOR,
     * without the 2-point spacing the plain style adds.
     */
    private static void addHeaderSeparatorLine(XWPFDocument doc) {
        XWPFParagraph line = doc.createParagraph();
        tightenPara(line);

        CTPPr ppr = line.getCTP().isSetPPr()
                ? line.getCTP().getPPr()
                : line.getCTP().addNewPPr();

        CTPBdr bdr = ppr.isSetPBdr()
                ? ppr.getPBdr()
                : ppr.addNewPBdr();

        CTBorder bottom = bdr.isSetBottom()
                ? bdr.getBottom()
                : bdr.addNewBottom();

        bottom.setVal(STBorder.SINGLE);
        bottom.setSz(BigInteger.valueOf(6));
        bottom.setColor(HEADER_LINE_COLOR);
    }

    /** Force Bold on a run (RTL-safe, applies w:b + w:bCs). */
    private static void forceRunBold(XWPFRun r) {
        // Sets bold through the API and also adds the b and bCs elements directly. Errors in the
        // second step are ignored, and the bold already set by the API call stays.
        if (r == null) return;
        r.setBold(true);
        try {
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr pr =
                    r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff _b = pr.addNewB();
            _b.setVal("1");
            // RTL/complex-script (Arabic) bold
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff _bCs = pr.addNewBCs();
            _bCs.setVal("1");
        } catch (Throwable ignore) {}
    }

    /**
     * Removes paragraphs from the last one back so indices stay valid; the cell is left empty
     * until the caller adds a paragraph.
     */
    private static void clearCell(XWPFTableCell cell) {
        if (cell == null) return;
        for (int i = cell.getParagraphs().size() - 1; i >= 0; i--) {
            cell.removeParagraph(i);
        }
    }

    /**
     * True for an optional sign, digits, an optional decimal part and an optional percent sign,
     * checked after Eastern digits are converted and the text is trimmed. "-12.5%" and "٩٠"
     * qualify; "12 kg" and "1,000" do not.
     */
    private static boolean shouldUseEnglishNumberRun(String s) {
        if (s == null) return false;
        String x = toEnglishDigits(s).trim();
        return x.matches("[-+]?\\d+(\\.\\d+)?%?");
    }

    /**
     * Null gives "". Removes the two directional marks, turns non-breaking spaces into spaces,
     * collapses runs of whitespace, and trims.
     */
    private static String cleanCellText(String s) {
        if (s == null) return "";
        return s.replace("\u200F", "").replace("\u200E", "").replace('\u00A0', ' ').replaceAll("\\s+", " ").trim();
    }

    /**
     * Turns on shape and text antialiasing and quality rendering before the charts are drawn.
     */
    private static void enableQuality(Graphics2D g) {
        if (g == null) return;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    }

    /**
     * Loads the base chart font once. It uses the bundled TrueType file when present, registering
     * it with the local graphics environment; otherwise it takes the first installed family that
     * can display a sample of Arabic text and digits. Each call derives a plain font at the
     * requested size. Any failure returns a SansSerif font at the rounded size.
     */
    private static java.awt.Font getArabicFont(float size) {
        try {
            if (AR_BASE_CHART_FONT == null) {
                synchronized (ComparePeriodsWord.class) {
                    if (AR_BASE_CHART_FONT == null) {
                        try (InputStream is = ComparePeriodsWord.class.getResourceAsStream("/fonts/Cairo-Regular.ttf")) {
                            if (is != null) {
                                AR_BASE_CHART_FONT = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, is);
                                GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(AR_BASE_CHART_FONT);
                            } else {
                                AR_BASE_CHART_FONT = pickFirstWorkingFont(new String[]{"Cairo","Segoe UI","Arial","Tahoma","Traditional Arabic","Times New Roman","SansSerif"});
                            }
                        }
                    }
                }
            }
            // deriveFont returns a new font at the size and leaves the shared base font unchanged.
            return AR_BASE_CHART_FONT.deriveFont(java.awt.Font.PLAIN, size);
        } catch (Exception e) {
            return new java.awt.Font("SansSerif", java.awt.Font.PLAIN, Math.round(size));
        }
    }

    /**
     * canDisplayUpTo returns -1 only when every character of the probe can be drawn, so a family
     * without Arabic glyphs is passed over. The last resort is SansSerif at 12.
     */
    private static java.awt.Font pickFirstWorkingFont(String[] families) {
        String probe = "اللغة العربية ١٢٣٤٥٪ ممتاز جيد جداً";
        for (String fam : families) {
            try {
                java.awt.Font f = new java.awt.Font(fam, java.awt.Font.PLAIN, 12);
                if (f.canDisplayUpTo(probe) == -1) return f;
            } catch (Exception ignore) {}
        }
        return new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 12);
    }

    /**
     * Centres the string horizontally using its width in the current font; baselineY is the text
     * baseline, not its top.
     */
    private static void drawCenteredText(Graphics2D g, String s, int centerX, int baselineY) {
        if (g == null || s == null) return;
        java.awt.FontMetrics fm = g.getFontMetrics();
        g.drawString(s, centerX - fm.stringWidth(s) / 2, baselineY);
    }

    /**
     * Encodes the image as PNG into memory so it can be embedded in the document.
     */
    private static byte[] toPngBytes(BufferedImage img) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", baos);
        return baos.toByteArray();
    }

   
    /**
     * Draws a single-series bar chart at 1600×620 pixels: a rounded frame, six horizontal grid
     * lines with tick labels, and one colored bar per map entry in insertion order. Each bar has
     * its value above it and its key centred below. The y scale tops out at the larger of the
     * highest value and yMaxOptional, so an axis of 100 or 4 stays fixed unless a value exceeds
     * it. The Graphics2D is disposed in the finally block even if encoding fails.
     */
    private static byte[] renderBarChartPng(LinkedHashMap<String, Double> values, double yMaxOptional) throws Exception {
        final int W = 1600, H = 620;
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        try {
            enableQuality(g);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, W, H);

            g.setColor(new Color(226, 232, 240));
            g.setStroke(new BasicStroke(2f));
            g.drawRoundRect(18, 18, W - 36, H - 36, 28, 28);

            int padL = 95, padR = 45, padT = 45, padB = 155;
            // The plot area is 1600 − 95 − 45 = 1460 pixels wide and 620 − 45 − 155 = 420 pixels
            // high, with the baseline y0 at 465.
            int plotW = W - padL - padR;
            int plotH = H - padT - padB;
            int x0 = padL;
            int y0 = padT + plotH;

            double maxV = 0.0;
            for (Double v : values.values()) {
                if (v != null && v > maxV) maxV = v;
            }
            if (yMaxOptional > 0) maxV = Math.max(maxV, yMaxOptional);
            // An empty or all-zero series with no fixed maximum falls back to 1, so the height
            // division below never divides by zero.
            if (maxV <= 0) maxV = 1.0;

            // ===== Y axis grid =====
            g.setColor(new Color(226, 232, 240));
            g.setStroke(new BasicStroke(1f));
            java.awt.Font fAxis = getArabicFont(26f);
            for (int i = 0; i <= 5; i++) {
                double frac = i / 5.0;
                int y = padT + (int) Math.round(plotH * (1.0 - frac));
                g.drawLine(x0, y, x0 + plotW, y);

                String tick = String.format(Locale.US, "%.0f", maxV * frac);
                g.setFont(fAxis);
                g.setColor(new Color(100, 116, 139));
                g.drawString(tick, 28, y + 5);
                g.setColor(new Color(226, 232, 240));
            }

            // axis line
            g.setColor(new Color(148, 163, 184));
            g.setStroke(new BasicStroke(2f));
            g.drawLine(x0, y0, x0 + plotW, y0);

            // bars
            int n = Math.max(1, values.size());
            // The bar width starts from the space left after n + 1 gaps and is clamped to 18..90
            // pixels; the gaps are then recomputed so the bars spread across the full plot.
            // Example with 3 bars: gap 60.8, width 405.6 clamped to 90, final gap (1460 − 270) / 4
            // = 297.5.
            double gap = Math.max(16.0, plotW / (double) (n * 8));
            double barW = (plotW - gap * (n + 1)) / (double) n;
            barW = Math.max(18.0, Math.min(90.0, barW));
            gap = (plotW - barW * n) / (double) (n + 1);

            java.awt.Font fLabel = getArabicFont(28f);
            java.awt.Font fValue = getArabicFont(28f);

            Color[] palette = new Color[]{
                    new Color(37, 99, 235),
                    new Color(16, 185, 129),
                    new Color(245, 158, 11),
                    new Color(239, 68, 68),
                    new Color(139, 92, 246),
                    new Color(14, 165, 233)
            };

            int i = 0;
            for (Map.Entry<String, Double> e : values.entrySet()) {
                double v = e.getValue() == null ? 0.0 : e.getValue();
                // Bar height is proportional to the scale maximum: 75 on a scale of 100 gives
                // round(0.75 × 420) = 315 pixels. Null values draw as zero-height bars labelled 0.
                int bh = (int) Math.round((v / maxV) * plotH);

                int x = (int) Math.round(x0 + gap + i * (barW + gap));
                int y = y0 - bh;

                // shadow
                g.setColor(new Color(0, 0, 0, 18));
                g.fillRoundRect(x + 3, y + 3, (int) Math.round(barW), bh, 16, 16);

                // bar
                Color fill = palette[i % palette.length];
                g.setColor(fill);
                g.fillRoundRect(x, y, (int) Math.round(barW), bh, 16, 16);

                // highlight
                g.setColor(new Color(255, 255, 255, 70));
                g.fillRoundRect(x + 2, y + 2, (int) Math.round(barW - 4), Math.max(8, bh / 5), 14, 14);

                // value label
                g.setFont(fValue);
                g.setColor(new Color(15, 23, 42));
                // Values are truncated to two decimals, not rounded, so an average of 3.456 is
                // shown as 3.45.
                String valTxt = formatUpTo2DecimalsNoRounding(v);
                int valW = g.getFontMetrics().stringWidth(valTxt);
                g.drawString(valTxt, x + ((int) Math.round(barW) - valW) / 2, y - 10);

                // x-axis label
                String label = safe(e.getKey());
                g.setFont(fLabel);
                int cx = x + (int) Math.round(barW / 2.0);
                int ly = y0 + 26;

                drawCenteredText(g, label, cx, ly);

                i++;
            }

            return toPngBytes(img);
        } finally {
            g.dispose();
        }
    }

    /* ===================== Cell-based helpers ===================== */

    private static LinkedHashMap<String, Double> computeAveragePercentFromCells(
            List<TableColumn<?, ?>> cols, List<?> items, UnifiedExportData.WordOptions ctx) {

        // For each column from index 2, averages the numeric cells across all rows and maps the
        // column key to that average, keeping column order. Percent signs in either script are
        // removed and Eastern digits converted, so "80%" and "٩٠" give 80 and 90, which average to
        // 85. Blank or unparsable cells are skipped, and a column with no numeric cell gets no
        // entry.
        LinkedHashMap<String, Double> out = new LinkedHashMap<>();
        if (cols == null || items == null) return out;

        // Average of each compare-period column (names like "ف1ف1", "ف1-ف2", ...)
        // Columns are expected: [0]=index, [1]=name, [2..] = compare-period columns
        for (int c = 2; c < cols.size(); c++) {
            TableColumn col = cols.get(c);
            String key = exportColumnKey(col);

            double sum = 0.0;
            int cnt = 0;

            for (Object item : items) {
                try {
                    ObservableValue<?> obs = col.getCellObservableValue(item);
                    Object v = (obs == null ? null : obs.getValue());
                    String s = toEnglishDigits(cleanCellText(String.valueOf(v == null ? "" : v))).replace("%", "").replace("٪", "");
                    if (s.isEmpty()) continue;
                    double d = Double.parseDouble(s);
                    sum += d;
                    cnt++;
                } catch (Exception ignore) {}
            }
            if (cnt > 0) out.put(key, sum / cnt);
        }

        return out;
    }

    /**
     * Grade distribution per column (grouped counts):
     * For each column key: counts for 5 buckets:
     * [ضعيف, مقبول, جيد, جيد جداً, ممتاز]
     */
    private static class GradeSubjectDist {
        /**
         * Holds the distribution chart data. subjects keeps insertion order for drawing, and
         * countsBySubject maps each label to five counts indexed lowest grade first, matching
         * gradeBucketIndex. labels lists the same grades from highest to lowest.
         */
        List<String> subjects = new ArrayList<>();
        LinkedHashMap<String, int[]> countsBySubject = new LinkedHashMap<>();
        List<String> labels = Arrays.asList("ممتاز", "جيد جداً", "جيد", "مقبول", "ضعيف");
    }

    private static GradeSubjectDist computeGradeCountsPerSubject(
            List<TableColumn<?, ?>> cols, List<?> items, UnifiedExportData.WordOptions ctx) {

        // For each column from index 2, counts cells into five buckets, lowest grade first. A cell
        // is bucketed from its grade text when the text is recognised, otherwise from its numeric
        // value read as a percentage clamped to 0..100. Example: "ممتاز" goes to bucket 4, "85%"
        // goes to bucket 3 through gradeFromPercent, and "-" or empty text is not counted. Columns
        // with no counted cell are left out, and kept columns are labelled with the flipped period
        // phrasing.
        GradeSubjectDist dist = new GradeSubjectDist();
        if (cols == null || items == null) return dist;

        for (int c = 2; c < cols.size(); c++) {
            TableColumn col = cols.get(c);
            String key = exportColumnKey(col);

            int[] arr = new int[5];
            for (Object item : items) {
                try {
                    ObservableValue<?> obs = col.getCellObservableValue(item);
                    Object v = (obs == null ? null : obs.getValue());
                    String raw = String.valueOf(v == null ? "" : v);

                    // Accept textual grades OR numeric percent.
                    String g = normalizeGradeLabel(raw);
                    Integer idx = gradeBucketIndex(g);
                    if (idx == null) {
                        // A cell that is neither a recognised grade nor a number makes parseDouble
                        // throw, and the catch below skips that cell.
                        String numeric = toEnglishDigits(cleanCellText(raw)).replace("%", "").replace("٪", "");
                        if (!numeric.isEmpty()) {
                            double pct = Double.parseDouble(numeric);
                            if (Double.isFinite(pct)) {
                                if (pct < 0) pct = 0;
                                if (pct > 100) pct = 100;
                                idx = gradeBucketIndex(gradeFromPercent(pct));
                            }
                        }
                    }
                    if (idx == null) continue;
                    arr[idx]++;
                } catch (Exception ignore) {}
            }

            // Save column only if at least one count exists
            int sum = 0;
            for (int v : arr) sum += Math.max(0, v);

            if (sum > 0) {
                // Word-specific: show compare periods with flipped phrasing (ف1ف2 → 2ف1ف)
                String label = toWordFlippedPeriodLabel(key);
                dist.subjects.add(label);
                dist.countsBySubject.put(label, arr);
            }
        }
        return dist;
    }

    /** Grouped bars per column + count above bars of 5 or more + legend on the right. */
    private static byte[] renderGroupedGradeBarsPng(GradeSubjectDist dist) throws Exception {
        // Draws one group of five bars per column at 1100×420 pixels, lowest grade on the left of
        // each group. A legend on the right lists the grades in the same order as the bar colors.
        // Only the first ten groups are drawn, and an empty distribution still returns a blank
        // white PNG.
        final int W = 1100, H = 420;
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        try {
            enableQuality(g);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, W, H);

            String[] gradeLabels = new String[]{"ضعيف", "مقبول", "جيد", "جيد جداً", "ممتاز"};
            Color[] colors = new Color[]{
                    new Color(213, 95, 95),   // ضعيف
                    new Color(235, 170, 95),  // مقبول
                    new Color(158, 132, 201), // جيد
                    new Color(120, 168, 232), // جيد جداً
                    new Color(134, 196, 143)  // ممتاز
            };

            List<String> subs = new ArrayList<>(dist.subjects);
            if (subs.isEmpty()) return toPngBytes(img);

            // Limit to avoid overflow
            if (subs.size() > 10) subs = subs.subList(0, 10);

            // The scale maximum starts at 1, so the height division below never divides by zero.
            int maxV = 1;
            for (String s : subs) {
                int[] c = dist.countsBySubject.get(s);
                if (c == null) continue;
                for (int k = 0; k < 5 && k < c.length; k++) {
                    if (c[k] > maxV) maxV = c[k];
                }
            }

            // Layout
            int padL = 80, padR = 250, padT = 50, padB = 120;
            // The plot area is 1100 − 80 − 250 = 770 by 420 − 50 − 120 = 250 pixels; the wide
            // right padding leaves room for the legend.
            int plotW = W - padL - padR;
            int plotH = H - padT - padB;
            int x0 = padL;
            int y0 = padT + plotH;

            // grid
            g.setColor(new Color(226, 232, 240));
            g.setStroke(new BasicStroke(1f));
            java.awt.Font fAxis = getArabicFont(18f);
            for (int i = 0; i <= 5; i++) {
                double frac = i / 5.0;
                int y = padT + (int) Math.round(plotH * (1.0 - frac));
                g.drawLine(x0, y, x0 + plotW, y);

                String tick = String.valueOf((int) Math.round(maxV * frac));
                g.setFont(fAxis);
                g.setColor(new Color(60, 60, 60));
                g.drawString(tick, 24, y + 6);
                g.setColor(new Color(226, 232, 240));
            }

            // axis line
            g.setColor(new Color(208, 215, 226));
            g.setStroke(new BasicStroke(2f));
            g.drawLine(x0, y0, x0 + plotW, y0);

            int n = Math.max(1, subs.size());
            double groupW = plotW / (double) n;
            // The five bars share 70 percent of each group's width, each at least 10 pixels wide,
            // with gaps of at least 3. Example with 3 groups: group width 256.7, bar width 35.9,
            // gap 3, left offset (256.7 − 191.7) / 2 = 32.5.
            double barW = Math.max(10, (groupW * 0.70) / 5.0);
            double gapInGroup = Math.max(3, (groupW * 0.70 - barW * 5.0) / 4.0);
            double leftInGroup = (groupW - (barW * 5.0 + gapInGroup * 4.0)) / 2.0;

            // group separators
            g.setColor(new Color(208, 215, 226));
            g.setStroke(new BasicStroke(1.5f));
            for (int i = 0; i < subs.size(); i++) {
                int sx = (int) Math.round(x0 + (i + 1) * groupW);
                // Separators are drawn only between groups; the line after the last group falls on
                // the plot edge and is skipped.
                if (sx > x0 && sx < x0 + plotW) g.drawLine(sx, padT, sx, y0);
            }

            java.awt.Font fVal = getArabicFont(20f);
            java.awt.Font fLab = getArabicFont(19f);

            for (int i = 0; i < subs.size(); i++) {
                String sub = subs.get(i);
                int[] c = dist.countsBySubject.get(sub);
                if (c == null) c = new int[5];

                double gx = x0 + i * groupW;

                for (int k = 0; k < 5; k++) {
                    int v = (k < c.length ? c[k] : 0);
                    int h = (int) Math.round((v / (double) maxV) * plotH);
                    int x = (int) Math.round(gx + leftInGroup + k * (barW + gapInGroup));
                    int y = y0 - h;

                    g.setColor(colors[k]);
                    g.fillRoundRect(x, y, (int) Math.round(barW), h, 10, 10);

                    // value above bar (only if large enough)
                    if (v >= 5) {
                        g.setFont(fVal);
                        g.setColor(new Color(20, 20, 20));
                        String sv = String.valueOf(v);
                        java.awt.FontMetrics fmV = g.getFontMetrics();
                        int tx = x + (int) Math.round(barW / 2.0) - fmV.stringWidth(sv) / 2;
                        int ty = y - 10;
                        if (ty < padT + 18) ty = padT + 18; // keep inside
                        g.drawString(sv, tx, ty);
                    }
                }

                // group label
                String sName = sub == null ? "" : sub.trim();
                // Group labels longer than 14 characters are cut to 14 and end with an ellipsis.
                if (sName.length() > 14) sName = sName.substring(0, 14) + "…";
                g.setFont(fLab);
                g.setColor(new Color(20, 20, 20));
                drawCenteredText(g, sName, (int) Math.round(gx + groupW / 2.0), y0 + 48);
            }

            // legend at right
            int legendRight = W - 30;
            // Legend entries are right-aligned 30 pixels from the image edge and spaced 38 pixels
            // apart, each with an 18-pixel swatch placed 26 pixels to the left of its text.
            int ly = padT + 26;
            g.setFont(getArabicFont(19f));
            java.awt.FontMetrics lm = g.getFontMetrics();
            for (int k = 0; k < 5; k++) {
                String lab = gradeLabels[k];
                int sw = lm.stringWidth(lab);
                int textX = legendRight - sw;
                int y = ly + k * 38;

                // color swatch
                int boxX = textX - 26;
                g.setColor(colors[k]);
                g.fillRoundRect(boxX, y, 18, 18, 6, 6);

                g.setColor(new Color(20, 20, 20));
                g.drawString(lab, textX, y + 14);
            }

            // soft border
            g.setColor(new Color(208, 215, 226));
            g.setStroke(new BasicStroke(2f));
            g.drawRoundRect(10, 10, W - 20, H - 20, 16, 16);

            return toPngBytes(img);
        } finally {
            g.dispose();
        }
    }

    /**
     * Maps a percentage to a grade name with thresholds at 90, 80, 70 and 60, each inclusive at
     * its lower bound: 89.9 gives "جيد جداً" and 59.99 gives "ضعيف". NaN and infinities give null.
     */
    private static String gradeFromPercent(double pct) {
        if (Double.isNaN(pct) || Double.isInfinite(pct)) return null;
        if (pct >= 90) return "ممتاز";
        if (pct >= 80) return "جيد جداً";
        if (pct >= 70) return "جيد";
        if (pct >= 60) return "مقبول";
        return "ضعيف";
    }

    /**
     * Runs both normalizers, then returns 0 for the lowest grade up to 4 for the highest, or null
     * for any unrecognised text.
     */
    private static Integer gradeBucketIndex(String g) {
        g = normalizeGradeLabel(g);
        String n = normalizeGrade(g);

        if ("ضعيف".equals(n)) return 0;              // أقل من 60%
        if ("مقبول".equals(n)) return 1;             // من 60% إلى 69%
        if ("جيد".equals(n)) return 2;               // من 70% إلى 79%
        if ("جيد جداً".equals(n)) return 3;          // من 80% إلى 89%
        if ("ممتاز".equals(n)) return 4;             // من 90% فأكثر
        return null;
    }

    /** Convert standard grade labels to an ordinal scale (0..4). */
    private static double gradeToRank0to4(String g) {
        // Uses the same normalisation as gradeBucketIndex. NaN marks an unrecognised grade, so
        // callers can skip it with isFinite.
        g = normalizeGradeLabel(g);
        String n = normalizeGrade(g);

        if ("ممتاز".equals(n)) return 4.0;
        if ("جيد جداً".equals(n)) return 3.0;
        if ("جيد".equals(n)) return 2.0;
        if ("مقبول".equals(n)) return 1.0;
        if ("ضعيف".equals(n)) return 0.0;

        return Double.NaN;
    }

    /**
     * Average grade level over all rows for each column from index 2 on.
     * Uses ordinal scale (0..4). Returns map: columnKey -> avgRank(0..4).
     */
    private static LinkedHashMap<String, Double> computeAverageGradeRankBySubject(
            List<TableColumn<?, ?>> cols, List<?> items) {

        // Returns an empty map when there are no columns beyond the first two. Student rows are
        // read through subjectGradeProperty using the column key; other rows are read through the
        // column's cell value, and unrecognised grades are skipped. Example: "ممتاز", "جيد" and a
        // blank cell average to (4 + 2) / 2 = 3.0. Columns with an empty key or no ranked cell are
        // left out.
        LinkedHashMap<String, Double> out = new LinkedHashMap<>();
        if (cols == null || cols.size() <= 2 || items == null) return out;

        for (int c = 2; c < cols.size(); c++) {
            TableColumn col = cols.get(c);
            String subjectKey = exportColumnKey(col);
            if (subjectKey.isEmpty()) continue;

            double sum = 0.0;
            int cnt = 0;
            for (Object item : items) {
                String g = null;
                if (item instanceof helpers.Student) {
                    g = ((helpers.Student) item).subjectGradeProperty(subjectKey).getValue();
                } else {
                    ObservableValue<?> obs = null;
                    try { obs = col.getCellObservableValue(item); } catch (Exception ignore) {}
                    Object v = (obs == null ? null : obs.getValue());
                    g = (v == null ? null : String.valueOf(v));
                }
                double r = gradeToRank0to4(g);
                if (!Double.isFinite(r)) continue;
                sum += r;
                cnt++;
            }
            if (cnt > 0) out.put(subjectKey, sum / cnt);
        }
        return out;
    }

}
