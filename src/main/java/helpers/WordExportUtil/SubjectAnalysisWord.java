/*
 * Builds a Word (.docx) report with Apache POI from the rows and visible columns of a JavaFX
 * TableView. The document gets a three-cell official header, a centred title and a styled copy of
 * the table; an optional second page holds two heatmap images drawn with Java2D from the same
 * rows. The table builder and the chart builder take their columns the same way: they flatten the
 * visible leaf columns, drop GPA columns and reorder the rest by normalized Arabic headers, so
 * both show the same column order. The public static fields are shared, mutable layout settings
 * that are read while the document is being built, and the chart font is loaded once per class and
 * cached. The file is written last, after every part has been added to the in-memory document.
 */
package helpers.WordExportUtil;

import helpers.UnifiedExportData;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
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
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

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
 * SubjectAnalysisWord.java
 *
 * تصدير تقرير تحليل المواد إلى Word: الرأس الرسمي، العنوان، جدول المواد،
 * وصفحة مخططات (خرائط حرارية) اختيارية.
 */
public class SubjectAnalysisWord {
    /**
 * Formats a numeric value up to 2 decimal places WITHOUT rounding (truncate).
 * Example: 97.345 -> 97.34 (not 97.35)
 */
private static String formatUpTo2DecimalsNoRounding(double v) {
        // Non-finite input returns "0" and negative input is clamped to 0, so this formatter never
        // emits a minus sign, "NaN" or "Infinity" into a chart cell.
        if (Double.isNaN(v) || Double.isInfinite(v)) return "0";
        if (v < 0) v = 0;
        BigDecimal bd = BigDecimal.valueOf(v);
        // Because v is already non-negative here, RoundingMode.DOWN acts as a floor to two places:
        // 33.3333 becomes 33.33 and 12.999 becomes 12.99.
        bd = bd.setScale(2, RoundingMode.DOWN);
        // stripTrailingZeros can switch to exponent form for whole tens, for example 100.00
        // becomes 1E+2, and toPlainString on that yields "100"; the check on the next line covers
        // any case where an exponent still appears by falling back to the fixed two-place form.
        String s = bd.stripTrailingZeros().toPlainString();
        // avoid scientific notation
        if (s.contains("E") || s.contains("e")) s = bd.setScale(2, RoundingMode.DOWN).toPlainString();
        // The trailing-zero loop only runs when a decimal point is present, so "100.00" shrinks to
        // "100." and then "100", and "12.50" becomes "12.5", while an integer string such as "100"
        // keeps its own zeros.
        if (s.indexOf('.') >= 0) {
            // remove trailing zeros
            while (s.endsWith("0")) s = s.substring(0, s.length()-1);
            if (s.endsWith(".")) s = s.substring(0, s.length()-1);
        }
        return s;
}
    /* =========================
       Global document settings
       ========================= */
    public static boolean DOC_RTL = true;
    /**
     * When both this flag and DOC_RTL are true, each table built here gets a bidiVisual flag, so
     * Word places cell 0 at the right edge; otherwise an existing flag is removed.
     */
    public static boolean TABLE_BIDI_VISUAL = true;

    public static int PAGE_MARGIN_TWIPS = 720; // 0.5 inch
    /**
     * Makes setupPage choose A4 landscape (16838 x 11906 twips) instead of A4 portrait.
     */
    public static boolean PAGE_LANDSCAPE_A4 = false;

    // Fonts
    public static String FONT_AR = "Cairo";
    /**
     * Base point size. The size fields below copy its value once, when the class is initialised,
     * so changing UNIFIED_FONT_SIZE later only affects code that reads it directly, such as the
     * chart titles in addPicture, and not those fields.
     */
    public static int UNIFIED_FONT_SIZE = 10;

    /**
     * Title and subtitle sizes are applied in points through setFontSize and again in half-points
     * through forceRunSize, so that Latin and complex-script text render at the same size.
     */
    public static int REPORT_TITLE_SIZE = UNIFIED_FONT_SIZE;
    public static int REPORT_SUBTITLE_SIZE = UNIFIED_FONT_SIZE;

    public static int HEADER_FONT_SIZE = UNIFIED_FONT_SIZE;
    public static int HEADER_TITLE_SIZE = UNIFIED_FONT_SIZE; // "المملكة..."

    public static int META_FONT_SIZE = UNIFIED_FONT_SIZE;
    public static int DATA_FONT_SIZE = UNIFIED_FONT_SIZE;
    /**
     * Point size for each body cell of the subjects table; the header cells use a literal 10
     * instead.
     */
    public static int TABLE_FONT_SIZE = UNIFIED_FONT_SIZE;

    // Colors & table styling
    public static String BORDER_COLOR = "CBD5E1";     // border + separator
    /**
     * Colours are six-digit RRGGBB hex without a leading '#', the form OOXML colour attributes
     * take; this one colours the grey rule drawn under the plain official header.
     */
    public static String HEADER_LINE_COLOR = "9CA3AF";

    /**
     * Fill colour of the subjects table header row; the certificate-style top bar reuses it, so
     * the two match.
     */
    public static String TABLE_HEADER_BG = "1F4E79";
    public static String TABLE_HEADER_FG = "FFFFFF";

    /**
     * Fill for data rows at even indexes (the first, third, fifth data row and so on); odd rows
     * are white, and a row detected as a total overrides both with E5E7EB.
     */
    public static String STRIPE_BG = "F3F6FA";
    public static String META_KEY_BG = "EEF2F7";
    public static String TEXT_COLOR = "111827";

    /**
     * Cell margin in twips applied to all four sides of every subjects-table cell; 70 twips is
     * roughly 1.2 mm.
     */
    public static int CELL_PADDING_TWIPS = 70;
    public static int HEADER_ROW_HEIGHT = 350;
    public static int DATA_ROW_HEIGHT = 320;
    public static int META_ROW_HEIGHT = 420;

    /**
     * When true, the subjects table header row gets a tblHeader flag, so Word redraws it at the
     * top of every page the table spans.
     */
    public static boolean REPEAT_HEADER_ROW = true;

    /* =========================
       Smart column widths
       ========================= */
    public static boolean SMART_COLUMN_WIDTHS = true;

    // percentages
    public static int COL_INDEX_PCT = 7;  // column (1)
    /**
     * Column index 1 gets this share of the width; applySmartColumnWidths clamps it to 5..60 and
     * COL_INDEX_PCT to 1..30 before splitting what is left among the other columns.
     */
    public static int COL_NAME_PCT  = 20; // column (2)

    // Numeric formatting
    public static boolean TRIM_DECIMAL_ZERO = true;
    /**
     * Number of decimals formatValue uses for non-integral numbers; with the default of 1, 12.34
     * prints as 12.3, and a negative setting is treated as 0.
     */
    public static int DECIMAL_PLACES = 1;

    /* =========================
       Indentation & flow controls
       ========================= */

    /** محاذاة النص حسب اتجاه القراءة. */
    public enum FlowAlign { START, CENTER, END }
    /** Start indent (1440 twips = 1 inch). */
    public static int META_START_INDENT_TWIPS = mmToTwips(5);


    /* =========================
   Official header (DX) — TABLE
   ========================= */

    public static boolean OFFICIAL_HEADER_ENABLED = true;

    /**
     * Classpath resource read by addHeaderLogo; if it cannot be opened or embedded, the logo cell
     * shows a bold text label instead.
     */
    public static String HEADER_LOGO_RESOURCE = "/images/moe.png";
    /**
     * Logo box size in millimetres, converted by mmToEmu at 36000 EMU per mm: 36 mm becomes
     * 1,296,000 EMU and 18 mm becomes 648,000 EMU.
     */
    public static int HEADER_LOGO_WIDTH_MM  = 36;
    public static int HEADER_LOGO_HEIGHT_MM = 18;

    /**
     * The first two right-hand header lines are printed bold, and only the first uses
     * HEADER_TITLE_SIZE.
     */
    public static String HEADER_RIGHT_LINE_1 = "المملكة العربية السعودية";
    public static String HEADER_RIGHT_LINE_2 = "وزارة التعليم";
    /**
     * Prefixes put in front of the department and school values, or their dot placeholders, on
     * lines three and four; they are empty by default, so the value stands alone.
     */
    public static String HEADER_RIGHT_LINE_3_PREFIX = "";
    public static String HEADER_RIGHT_LINE_4_PREFIX = "";

    /**
     * Labels for the left header block. Each label is written as one run followed by a value run,
     * and a blank value is replaced by HEADER_DOTS.
     */
    public static String HEADER_LEFT_DOCNO_LABEL = "الرقم:";
    public static String HEADER_LEFT_DATE_LABEL  = "التاريخ:";
    public static String HEADER_LEFT_ATTS_LABEL  = "المرفقات:";

    // النقاط المنقطة المطلوبة عند عدم الإدخال
    public static String HEADER_DOTS = "...........";

    /* =========================
       Charts
       ========================= */

    public static int CHART_WIDTH_MM  = 175;
    /**
     * Fallback picture height, used by addPicture only when the PNG bytes cannot be read back to
     * measure their aspect ratio.
     */
    public static int CHART_HEIGHT_MM = 70;
    /**
     * Applied as paragraph spacing: the gap before goes on each chart title paragraph and the gap
     * after goes on each image paragraph.
     */
    public static int CHART_GAP_BEFORE = 120; // twips (المسافة قبل عنوان المخطط)
    public static int CHART_GAP_AFTER  = 140; // twips

    // Font cache for chart rendering (Arabic-capable)
    private static volatile Font AR_BASE_CHART_FONT = null;

    /**
     * All members are static; the private constructor prevents instances.
     */
    private SubjectAnalysisWord() {}

    /** Main entry point: export using UnifiedExportData. */
    public static void exportWordFromUnifiedData(File outFile, UnifiedExportData unifiedData) throws Exception {
        // Both checks run before any state changes, so a missing table view fails without its
        // userData being touched.
        Objects.requireNonNull(unifiedData, "unifiedData is required");
        if (unifiedData.wordTableView == null) throw new IllegalArgumentException("wordTableView is required for table exports");
    
        // The table view's userData is borrowed to carry options, marker and report data down to
        // extractWordOptions. The previous value is saved here and restored in the finally block,
        // even when the export throws, and a failing getter leaves null to be restored.
        Object oldUserData = null;
        try { oldUserData = unifiedData.wordTableView.getUserData(); } catch (Exception ignored) {}
        try {
            unifiedData.wordTableView.setUserData(new UnifiedExportData.WordTableBinding(
                    unifiedData.wordOptions,
                    unifiedData.wordUserDataMarker,
                    unifiedData.wordReportData
            ));
            // Everything downstream reads its options from tableView.getUserData(), so this call
            // has to run while the binding is installed.
            exportInitialAndTable(outFile, unifiedData.reportTitle, unifiedData.meta, unifiedData.wordTableView, unifiedData.includeCharts);
        } finally {
            try { unifiedData.wordTableView.setUserData(oldUserData); } catch (Exception ignored) {}
        }
    }

    /* =========================
       Main export entry
       ========================= */

    public static void exportInitialAndTable(
            File outFile,
            String reportTitle,
            LinkedHashMap<String, String> meta,
            TableView<?> tableView,
            boolean withCharts
    ) throws Exception {

        // try-with-resources closes the in-memory document even when building or writing fails.
        try (XWPFDocument doc = new XWPFDocument()) {
            // Page setup runs before any content. After it, a null meta becomes an empty map, and
            // a non-null caller map gets a report date in yyyy/MM/dd form added directly to it
            // unless that key is already present.
            setupPage(doc);

            // ✅ حماية: meta قد يكون null في بعض الاستدعاءات
            if (meta == null) meta = new LinkedHashMap<>();

            // إضافة تاريخ اليوم إلى ميتا إن لم يكن موجوداً (حسب الصيغة yyyy/MM/dd)
            meta.putIfAbsent("تاريخ التقرير", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")));

            // ✅ 1) Body official header (يمين / شعار / يسار)
            if (OFFICIAL_HEADER_ENABLED) {
                // The header looks up meta keys for department, school, number, date and
                // attachments; missing or blank keys are printed as dots.
                addOfficialHeaderInBody(doc, meta);
            }

            // ✅ 1.5) عنوان التقرير
            addReportTitle(doc, reportTitle);

            // ✅ 2) Main subjects table
            addSubjectsPageTableFromTableView(doc, tableView, meta);

            // ✅ 3) Charts page (new page), computed from the table
            if (withCharts) {
                // The charts page starts with a hard page break and repeats the header and title,
                // so they open the second page as they opened the first.
                addPageBreak(doc);
                if (OFFICIAL_HEADER_ENABLED) {
                  addOfficialHeaderInBody(doc, meta);
                }
              addReportTitle(doc, reportTitle);
              // The charts are recomputed from the same table view rows and columns, not from the
              // Word table that was just built.
              addSubjectsPageChartsFromTableView(doc, tableView, meta);
            }

            // The output file is opened only at this point, so a failure in any earlier step never
            // creates or truncates outFile.
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                doc.write(fos);
            }
        }
    }
/**
 * Encodes the image as PNG in memory; addPicture later reads these bytes twice, once to measure
 * them and once to embed them.
 */
private static byte[] toPngBytes(BufferedImage img) throws Exception {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ImageIO.write(img, "png", baos);
    return baos.toByteArray();
}
    /* =========================
       Page setup
       ========================= */

    private static void setupPage(XWPFDocument doc) {
        // Reuses the body-level section properties if they exist and creates them otherwise; page
        // size and margins are set on that final section.
        CTSectPr sectPr = doc.getDocument().getBody().isSetSectPr()
                ? doc.getDocument().getBody().getSectPr()
                : doc.getDocument().getBody().addNewSectPr();

        CTPageMar mar = sectPr.isSetPgMar() ? sectPr.getPgMar() : sectPr.addNewPgMar();
        // All four margins are set to a fixed 720 twips (half an inch), the header and footer
        // distances to 450 twips, and the gutter to zero.
        mar.setTop(BigInteger.valueOf(720));
        mar.setRight(BigInteger.valueOf(720));
        mar.setBottom(BigInteger.valueOf(720));
        mar.setLeft(BigInteger.valueOf(720));

        mar.setHeader(BigInteger.valueOf(450));
        mar.setFooter(BigInteger.valueOf(450));
        mar.setGutter(BigInteger.ZERO);

        CTPageSz pgSz = sectPr.isSetPgSz() ? sectPr.getPgSz() : sectPr.addNewPgSz();
        if (PAGE_LANDSCAPE_A4) {
            // At 1440 twips per inch, 16838 x 11906 twips is A4 at 297 x 210 mm; the portrait
            // branch swaps width and height.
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
     * Appends an empty paragraph whose single run carries a page break, so whatever is added next
     * starts on a new page.
     */
    private static void addPageBreak(XWPFDocument doc) {
        XWPFParagraph p = doc.createParagraph();
        XWPFRun r = p.createRun();
        r.addBreak(BreakType.PAGE);
    }

    /* =========================
       ✅ Page top header as a TABLE (3 cells: right/logo/left)
       ========================= */

    private static void addOfficialHeaderInBody(XWPFDocument doc, LinkedHashMap<String, String> meta) {
      // Body pages use the plain style: a grey rule under the header and no coloured bar above it.
      addOfficialHeaderInBody(doc, meta, false);
    }

    /**
     * Builds a borderless, full-width table of one row and three cells and fills them with the
     * right text block, the logo and the left block, then sets the table direction and draws a
     * rule. With certificateStyle, a thick coloured bar is added before the table and a
     * BORDER_COLOR separator replaces the grey rule.
     */
    private static void addOfficialHeaderInBody(XWPFDocument doc, LinkedHashMap<String, String> meta, boolean certificateStyle) {

        if (certificateStyle) {
            // شريط ملون أعلى الرأس
            addHeaderTopBar(doc);
        }

        // جدول رأس الصفحة: 1 صف × 3 أعمدة (يمين/شعار/يسار)
        XWPFTable t = doc.createTable(1, 3);
        // Fixed layout makes Word keep the 35/30/35 percentages instead of resizing the columns to
        // fit their content.
        setTableWidthPct(t, 100);
        removeTableBorders(t);
        setTableFixedLayout(t);

        // عرض الأعمدة (يمين 35% / شعار 30% / يسار 35%)
        setColumnWidthPct(t, 0, 35);
        setColumnWidthPct(t, 1, 30);
        setColumnWidthPct(t, 2, 35);

        // Cell 0 is the "right" block because, under RTL, applyTableDirectionOnly marks the table
        // bidiVisual, which puts cell 0 at the right edge.
        XWPFTableRow row = t.getRow(0);
        // 420 twips is a row height of about 7.4 mm.
        row.setHeight(420);

        // RTL: يعني "يمين" يبدأ من اليمين
        XWPFTableCell cRight = row.getCell(0);
        XWPFTableCell cLogo = row.getCell(1);
        XWPFTableCell cLeft = row.getCell(2);

        // A 30-twip padding keeps the three blocks close to their cell edges.
        setCellPadding(cRight, 30);
        setCellPadding(cLogo, 30);
        setCellPadding(cLeft, 30);

        cRight.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
        cLogo.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
        cLeft.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);

        // ✅ إدارة التعليم + اسم المدرسة
        String admin  = pickFirst(meta, "إدارة التعليم", "education_department");
        String school = pickFirst(meta, "اسم المدرسة", "school_name");

        // يمين: 2 نص ثابت + 2 نصوص (دمج سطر مع النقاط بدون تفريق)
        addHeaderRightBlock(cRight,
                HEADER_RIGHT_LINE_1,
                HEADER_RIGHT_LINE_2,
                HEADER_RIGHT_LINE_3_PREFIX + (isBlank(admin) ? ".........." : admin),
                HEADER_RIGHT_LINE_4_PREFIX + (isBlank(school) ? ".........." : school)
        );

        // شعار
        addHeaderLogo(cLogo);

        // يسار: ثلاث بيانات إدارية (تسمية + قيمة، أو نقاط إذا فارغة)
        String docNo = pickFirst(meta, "الرقم");
        String date  = pickFirst(meta, "التاريخ");
        String atts  = pickFirst(meta, "المرفقات");

        // Each left-hand value falls back to HEADER_DOTS when blank, while the right block uses
        // its own shorter literal dot string.
        addHeaderLeftBlock(cLeft,
                HEADER_LEFT_DOCNO_LABEL, (isBlank(docNo) ? HEADER_DOTS : docNo),
                HEADER_LEFT_DATE_LABEL,  (isBlank(date)  ? HEADER_DOTS : date),
                HEADER_LEFT_ATTS_LABEL, (isBlank(atts) ? HEADER_DOTS : atts)
        );

        // Unlike applyTableDirection, this sets direction only and leaves the TOP vertical
        // alignment set above in place.
        applyTableDirectionOnly(t);

        if (certificateStyle) {
            // خط فاصل تحت الجدول
            addHeaderSeparatorLine(doc);
        } else {
            // الخط الأصلي (رمادي)
            XWPFParagraph line = doc.createParagraph();
            // The rule is an empty paragraph with zero spacing whose bottom border is a single
            // 6-eighths-point (0.75 pt) line, drawn 2 points below the text in HEADER_LINE_COLOR.
            tightenPara(line);
            line.setSpacingBefore(0);
            line.setSpacingAfter(0);

            // Existing pPr, pBdr and bottom elements are reused when present instead of new ones
            // being appended.
            CTPPr ppr = line.getCTP().isSetPPr()
                    ? line.getCTP().getPPr()
                    : line.getCTP().addNewPPr();

            CTPBdr bdr = ppr.isSetPBdr() ? ppr.getPBdr() : ppr.addNewPBdr();

            CTBorder bottom = bdr.isSetBottom() ? bdr.getBottom() : bdr.addNewBottom();
            bottom.setVal(STBorder.SINGLE);
            bottom.setSz(BigInteger.valueOf(6));
            bottom.setColor(HEADER_LINE_COLOR);
            bottom.setSpace(BigInteger.valueOf(2));
        }
    }

    /**
     * Zeroes spacing and all indents and sets single line spacing. Calling it after
     * applyParagraphDirectionAndAlign clears any start indent that method set, which has no effect
     * in this file because every caller passes 0.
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
     * Does nothing for a null table and creates tblPr when it is missing; when the flag applies, a
     * new bidiVisual element is appended on each call.
     */
    private static void applyTableDirectionOnly(XWPFTable t) {
        if (t == null) return;
        CTTblPr pr = t.getCTTbl().getTblPr();
        if (pr == null) pr = t.getCTTbl().addNewTblPr();

        if (DOC_RTL && TABLE_BIDI_VISUAL) pr.addNewBidiVisual().setVal("1");
        else if (pr.isSetBidiVisual()) pr.unsetBidiVisual();
    }

    /* =========================
    Add a full-width colored header line above the official header (certificate style)
    ========================= */
    private static void addHeaderTopBar(XWPFDocument doc) {
        // The bar is an empty zero-spacing paragraph with a 30-eighths-point (3.75 pt) bottom
        // border in the table header colour, 1 point below the text.
        if (doc == null) return;

        // بارة ملونة سميكة أعلى الهيدر الرسمي
        XWPFParagraph p = doc.createParagraph();
        tightenPara(p);
        p.setSpacingBefore(0);
        p.setSpacingAfter(0);

        CTPPr ppr = p.getCTP().isSetPPr()
                ? p.getCTP().getPPr()
                : p.getCTP().addNewPPr();

        CTPBdr bdr = ppr.isSetPBdr()
                ? ppr.getPBdr()
                : ppr.addNewPBdr();

        CTBorder bottom = bdr.isSetBottom()
                ? bdr.getBottom()
                : bdr.addNewBottom();

        bottom.setVal(STBorder.SINGLE);
        bottom.setSz(BigInteger.valueOf(30));
        bottom.setColor(TABLE_HEADER_BG); // نفس لون رأس جدول التقرير
        bottom.setSpace(BigInteger.valueOf(1));
    }

    /* =========================
       Certificate-style separator line under the official header
    ========================= */
    private static void addHeaderSeparatorLine(XWPFDocument doc) {
        // Built the same way as the plain grey rule, 0.75 pt and 2 points below the text, but
        // coloured BORDER_COLOR.
        if (doc == null) return;
        XWPFParagraph line = doc.createParagraph();
        tightenPara(line);
        line.setSpacingBefore(0);
        line.setSpacingAfter(0);

        CTPPr ppr = line.getCTP().isSetPPr()
                ? line.getCTP().getPPr()
                : line.getCTP().addNewPPr();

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

            // مسافة بين الأسطر
            p.setSpacingAfter(i == lines.length - 1 ? 0 : 6);

            XWPFRun r = p.createRun();
            boolean bold = (i <= 1); // أول سطرين عريض
            // حجم العنوان للسطر الأول
            int size = (i == 0) ? HEADER_TITLE_SIZE : HEADER_FONT_SIZE;
            setRunFont(r, FONT_AR, size, bold, TEXT_COLOR);
            // forceRunSize writes both sz and szCs, so the complex-script size Arabic text uses
            // matches the Latin size that setFontSize set.
            forceRunSize(r, size);
            r.setText(safe(lines[i]));
        }
    }

    /**
     * Clears the cell and writes three label/value paragraphs in the fixed order number, date,
     * attachments.
     */
    private static void addHeaderLeftBlock(XWPFTableCell cell,
                                          String k1, String v1,
                                          String k2, String v2,
                                          String k3, String v3) {
        clearCell(cell);
        writeHeaderKV(cell, k1, v1);
        writeHeaderKV(cell, k2, v2);
        writeHeaderKV(cell, k3, v3);
    }

    /**
     * The label and the value are separate runs. A value with digits or a percent sign and no
     * Arabic letters, such as "١٤٤٦/٠٥/١٢", gets an en-US run and is printed as "1446/05/12"; any
     * other value stays in a plain Arabic run.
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
     * Empties the cell and adds one centred paragraph. A missing resource, or any exception while
     * reading or embedding it, produces a bold text label in colour 22A699 in place of the
     * picture.
     */
    private static void addHeaderLogo(XWPFTableCell cell) {
        clearCell(cell);
        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        tightenPara(p);

        // تحميل الشعار من الموارد، وإلا نص بديل
        try (InputStream is = SubjectAnalysisWord.class.getResourceAsStream(HEADER_LOGO_RESOURCE)) {
            if (is == null) {
                XWPFRun r = p.createRun();
                setRunFont(r, FONT_AR, HEADER_FONT_SIZE, true, "22A699");
                r.setText("وزارة التعليم");
                return;
            }
            XWPFRun r = p.createRun();
            // The picture is embedded as PNG type and sized in EMU from the millimetre settings.
            r.addPicture(is, Document.PICTURE_TYPE_PNG, "moe.png",
                    mmToEmu(HEADER_LOGO_WIDTH_MM), mmToEmu(HEADER_LOGO_HEIGHT_MM));
        } catch (Exception e) {
            XWPFRun r = p.createRun();
            setRunFont(r, FONT_AR, HEADER_FONT_SIZE, true, "22A699");
            r.setText("وزارة التعليم");
        }
    }

    /* =========================
       Report title
       ========================= */

    private static void addReportTitle(XWPFDocument doc, String title) {
        // The title is a single centred paragraph with 140 twips above and below; a second title
        // line goes into the same paragraph after a line break instead of into a new paragraph.
        XWPFParagraph p = doc.createParagraph();

        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        p.setSpacingBefore(140);
        p.setSpacingAfter(140);
        clearRuns(p);

        // إذا وُجد '\n' نخليه سطرين داخل نفس الفقرة باستخدام Break
        String raw = safe(title);
        // The -1 limit keeps trailing empty strings, so "A\n" splits into ["A", ""], and the blank
        // second entry is skipped below. Any lines after the second are not printed.
        String[] lines = raw.split("\\r?\\n", -1);

        String line1 = lines.length > 0 ? normalizeLastPeriodFilterLine(lines[0]) : "";
        String line2 = lines.length > 1 ? normalizeLastPeriodFilterLine(lines[1]) : "";

        // If line1 contains "- العام ", the year part after it is rendered as a separate run in English digits.
        String marker = "- العام ";
        // lastIndexOf splits at the last occurrence of the marker. For "تحليل المواد - العام
        // ١٤٤٦", the first run holds the text through the marker, and the second holds "1446" in
        // an en-US run, converted by toEnglishDigits.
        int idx = line1.lastIndexOf(marker);
        if (idx >= 0) {
            String beforeYear = line1.substring(0, idx + marker.length()); // includes marker
            String yearPart = line1.substring(idx + marker.length());      // e.g. "2025"
            // Render text and year as two runs
            XWPFRun r1a = p.createRun();
            setRunFont(r1a, FONT_AR, REPORT_TITLE_SIZE, true, TEXT_COLOR);
            // setFontSize repeats what setRunFont already set; forceRunSize then adds the
            // complex-script size and forceRunBold the complex-script bold, which the Arabic title
            // text uses.
            r1a.setFontSize(REPORT_TITLE_SIZE);
            forceRunSize(r1a, REPORT_TITLE_SIZE);
            forceRunBold(r1a);
            r1a.setText(beforeYear);

            XWPFRun r1b = p.createRun();
            // Year in English digits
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

        // line2 cannot be null at this point, because both sources return "" or trimmed text, so
        // this only tests for a non-blank subtitle.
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
     * إذا احتوى السطر على "آخر فترة" و"الفصل الدراسي" و"الفترة" معاً،
     * تُستبدل "الفصل الدراسي (آخر فترة)" بـ "الفصل الدراسي (الكل)".
     */
    private static String normalizeLastPeriodFilterLine(String line) {
        // Through safe, the line is trimmed even when no replacement is made. Both the spaced and
        // the unspaced "(آخر فترة)" forms after the semester phrase become "(الكل)", but only when
        // the line also contains "الفترة".
        String x = safe(line);
        if (x.isEmpty()) return "";
        if (!x.contains("آخر فترة")) return x;

        if (x.contains("الفصل الدراسي") && x.contains("الفترة")) {
            x = x.replace("الفصل الدراسي (آخر فترة)", "الفصل الدراسي (الكل)");
            x = x.replace("الفصل الدراسي(آخر فترة)", "الفصل الدراسي (الكل)");
        }
        return x;
    }

    /** Force run font size (sz/szCs, in half-points). */
    private static void forceRunSize(XWPFRun r, int sizePt) {
        // Values are in half-points, so size 10 writes sz=20 and szCs=20. Any failure is
        // swallowed, so a styling error does not stop the export.
        try {
            CTRPr pr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
            CTHpsMeasure sz = pr.addNewSz();
            sz.setVal(BigInteger.valueOf(sizePt * 2L));
            CTHpsMeasure szCs = pr.addNewSzCs();
            szCs.setVal(BigInteger.valueOf(sizePt * 2L));
        } catch (Throwable ignore) {}
    }

    /** Force run bold (b/bCs). */
    private static void forceRunBold(XWPFRun r) {
        // b sets Latin bold and bCs complex-script bold; Word uses bCs for Arabic runs. Errors are
        // swallowed in the same way as in forceRunSize.
        try {
            CTRPr pr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
            CTOnOff b = pr.addNewB();
            b.setVal("1");
            CTOnOff bCs = pr.addNewBCs();
            bCs.setVal("1");
        } catch (Throwable ignore) {}
    }

    /* =========================
       Charts page
       ========================= */

  private static void addSubjectsPageChartsFromTableView(XWPFDocument doc,
                                                       TableView<?> tv,
                                                       LinkedHashMap<String, String> meta) throws Exception {
    // Prepares the columns the same way as the table: visible leaves, no GPA column, reordered
    // with the absence column right after the count. It then renders two heatmaps, each added only
    // when it has at least one subject row.
    if (doc == null || tv == null) return;

    List<TableColumn<?, ?>> cols = getVisibleLeafColumns(tv.getColumns());
    cols = stripGpaLeafColumns(cols);
    List<?> items = tv.getItems();

        // The absence flag only affects column order; the grade lookups below find columns by
        // header text, not by position.
        cols = reorderQualitativeSubjectColumns(cols, true);

    // The returned model is never null, but it is empty when the table has no rows or no columns,
    // and then no picture is added.
    GradeSubjectDist d = computeQualitativeGradeCountsPerSubject(items, cols);
    if (d != null && !d.subjects.isEmpty()) {
      // Make chart height adapt to number of subjects so one image serves as a table
      int rows = Math.max(1, d.subjects.size());
      // The height grows with the number of subjects: 5 subjects give 90 + 300 + 30 = 420 px,
      // which the renderer splits into a 58 px header and rows of 60 px.
      int dynamicHeight = 90 + rows * 60 + 30; // header + rows + paddings

      byte[] heatPng = renderGradeHeatmapPng(d, 1600, dynamicHeight);
      // 98 means 98 percent of CHART_WIDTH_MM when addPicture sizes the image.
      addPicture(doc, "عدد الطلاب في كل تقدير حسب المادة", heatPng, 98);
    }

    // Percent heatmap (grade counts; denominator = العدد)
    GradeSubjectHeatmapDist pd = computeQualitativeGradePercentHeatmap(items, cols);
    // The second chart shows percentages of each subject's count column, with the absence column
    // shown as a raw count.
    if (pd != null && !pd.subjects.isEmpty()) {
      int rows = Math.max(1, pd.subjects.size());
      int dynamicHeight = 90 + rows * 60 + 30;
      byte[] heat2 = renderGradeHeatmapPng(pd, 1600, dynamicHeight);
      addPicture(doc, "نسبة التقديرات داخل كل مادة", heat2, 98);
    }
  }

    /* =========================
       ✅ Chart image embed
       ========================= */

    private static void addPicture(XWPFDocument doc, String title, byte[] png, int widthPct) throws Exception {
        // Adds nothing for null or empty bytes, which is what both renderers return for a null
        // model.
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

        // With CHART_WIDTH_MM at 175 and widthPct at 98, 175 x 0.98 = 171.5, which rounds to 172
        // mm.
        int widthMm = (int) Math.round(CHART_WIDTH_MM * (widthPct / 100.0));
        int heightMm = CHART_HEIGHT_MM;

        // Keep the image aspect ratio (height clamped to 55..120 mm)
        try {
            BufferedImage bi = ImageIO.read(new ByteArrayInputStream(png));
            if (bi != null && bi.getWidth() > 0 && bi.getHeight() > 0) {
                // For a 1600 x 420 image the ratio is 0.2625, giving 45 mm, which the clamp raises
                // to 55 mm; 20 subjects give 1320 px, about 142 mm, which is capped at 120 mm.
                double ratio = (double) bi.getHeight() / (double) bi.getWidth();
                heightMm = (int) Math.round(widthMm * ratio);
                heightMm = Math.max(55, Math.min(120, heightMm));
            }
        } catch (Exception ignored) {}

        XWPFParagraph p = doc.createParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        p.setSpacingBefore(20);
        p.setSpacingAfter(CHART_GAP_AFTER);
        clearRuns(p);
        XWPFRun r = p.createRun();

        // A fresh stream is created because the measuring read above used the first one.
        try (ByteArrayInputStream bis = new ByteArrayInputStream(png)) {
            r.addPicture(bis, Document.PICTURE_TYPE_PNG, "chart.png", mmToEmu(widthMm), mmToEmu(heightMm));
        }
    }

    /* =========================
       Data model (from TableView)
       ========================= */

    private static UnifiedExportData.WordOptions extractWordOptions(TableView<?> tv) {
        // Resolution order: the binding's options, then options built from the binding's marker,
        // then WordOptions stored directly, then any other userData taken as a mode string, then
        // mode "SCORES". A binding with neither options nor marker falls into the string case, and
        // only a null table view returns null.
        if (tv == null) return null;
        Object ud = tv.getUserData();
    
        if (ud instanceof UnifiedExportData.WordTableBinding) {
            UnifiedExportData.WordTableBinding b = (UnifiedExportData.WordTableBinding) ud;
            if (b.options != null) return b.options;
            if (b.marker != null) return new UnifiedExportData.WordOptions(b.marker, null);
        }
    
        // لو جت WordOptions مباشرة
        if (ud instanceof UnifiedExportData.WordOptions) return (UnifiedExportData.WordOptions) ud;
    
        // fallback: أي قيمة أخرى كنص
        if (ud != null) return new UnifiedExportData.WordOptions(String.valueOf(ud), null);
    
        // fallback افتراضي
        return new UnifiedExportData.WordOptions("SCORES", null);
    }

    /**
     * Returns the binding's marker, the userData as text, or null when there is no userData.
     */
    private static String extractWordUserDataMarker(TableView<?> tv) {
        if (tv == null) return null;
        Object ud = tv.getUserData();
        if (ud instanceof UnifiedExportData.WordTableBinding) {
            return ((UnifiedExportData.WordTableBinding) ud).marker;
        }
        return ud == null ? null : String.valueOf(ud);
    }

    
    /* =========================
       Qualitative computations (per-subject distribution)
       ========================= */

    /** Normalize qualitative grade labels for consistent charts/tables. */
    private static String normalizeGradeLabel(String raw) {
        // Returns null for missing, empty or "-" values. The text first goes through
        // cleanCellText, which unwraps "value:" property text.
        if (raw == null) return null;
        String s = cleanCellText(String.valueOf(raw));
        if (s == null) return null;

        // remove bidi/invisible marks
        s = s.replace("\u200E", "")
             .replace("\u200F", "")
             .replace("\u061C", "")
             .replace("\u202A", "").replace("\u202B", "")
             .replace("\u202C", "").replace("\u202D", "")
             .replace("\u202E", "");
        // Non-breaking spaces become plain spaces before runs of whitespace collapse, so "جيد
        // جدا" turns into "جيد جدا" and then matches the variant check below.
        s = s.replace('\u00A0', ' ');
        s = s.replaceAll("\\s+", " ").trim();
        if (s.isEmpty() || "-".equals(s)) return null;

        // unify common variants
        if ("جيد جدا".equals(s) || "جيد جدًا".equals(s) || "جيد جداً".equals(s)) return "جيد جداً";
        if ("ممتاز ".equals(s)) return "ممتاز";
        // Both absence spellings map to "غائب", the label that gradeDisplayOrder and
        // gradeColorForLabel test for.
        if ("غياب".equals(s) || "غ".equals(s)) return "غائب";

        return s;
    }

    /**
     * Sort key used by both renderers, lower first: known grades get 10 to 80 in steps of 10,
     * unknown labels 900 and blank labels 1000, so unrecognised headers sort after every known
     * grade.
     */
    private static int gradeDisplayOrder(String label) {
        String s = normalizeGradeLabel(label);
        if (s == null) return 1000;
        if ("ممتاز".equals(s)) return 10;
        if ("جيد جداً".equals(s)) return 20;
        if ("جيد".equals(s)) return 30;
        if ("مقبول".equals(s)) return 40;
        if ("ضعيف".equals(s)) return 50;
        if ("راسب".equals(s)) return 60;
        if ("غير مكتمل".equals(s)) return 70;
        if ("غائب".equals(s)) return 80;
        return 900;
    }

    /**
     * Gives the base tint of a heatmap cell, which the renderer blends over white at a variable
     * alpha. The two failing grades share a red, blank labels get light grey and unknown labels
     * indigo.
     */
    private static Color gradeColorForLabel(String label) {
        String s = normalizeGradeLabel(label);
        if (s == null) return new Color(203, 213, 225);
        if ("ممتاز".equals(s)) return new Color(134, 196, 143);
        if ("جيد جداً".equals(s)) return new Color(120, 168, 232);
        if ("جيد".equals(s)) return new Color(158, 132, 201);
        if ("مقبول".equals(s)) return new Color(235, 170, 95);
        if ("ضعيف".equals(s) || "راسب".equals(s)) return new Color(213, 95, 95);
        if ("غائب".equals(s)) return new Color(148, 163, 184);
        if ("غير مكتمل".equals(s)) return new Color(125, 211, 252);
        return new Color(99, 102, 241);
    }

    /** Clean a TableView cell text (sometimes values come as "value:..." debug strings). */
    private static String cleanCellText(String s) {
        // Returns "" for null and trimmed text otherwise. When "value:" appears, it returns the
        // trimmed text up to the next ']' or the end, so "StringProperty [value: جيد]" gives
        // "جيد"; if that inner text is empty, the whole trimmed string is returned.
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
     * Builds one int[] per subject row, where index i holds the count for gradeLabels.get(i).
     */
    private static GradeSubjectDist computeQualitativeGradeCountsPerSubject(List<?> items, List<TableColumn<?, ?>> cols) {
        GradeSubjectDist d = new GradeSubjectDist();
        if (items == null || items.isEmpty() || cols == null || cols.isEmpty()) return d;

        // The first column whose normalized header is "المادة" names the rows; student-name
        // headers normalize to it too. Without such a column, each row is labelled by its 1-based
        // position.
        int idxSubject = -1;
        for (int i = 0; i < cols.size(); i++) {
            String h = normalizeQualitativeSubjectHeader(cols.get(i) == null ? "" : cols.get(i).getText());
            if ("المادة".equals(h)) { idxSubject = i; break; }
        }

        // Grades present among the table headers (standard order); if none, fallback to default list.
        List<String> grades = extractQualitativeHeatmapGradeHeaders(cols);
        // Seven-label fallback used when no grade header is found; no column matches then, so each
        // row gets seven zeros.
        if (grades.isEmpty()) {
            grades = Arrays.asList("ممتاز", "جيد جداً", "جيد", "مقبول", "ضعيف", "راسب", "غائب");
        }
        d.gradeLabels.addAll(grades);

        // Null items and rows whose subject contains "المجموع" are skipped, but r still counts
        // them, so fallback labels keep the table's numbering: the third row after a skipped null
        // row is still labelled "3".
        for (int r = 0; r < items.size(); r++) {
            Object item = items.get(r);
            if (item == null) continue;

            String subject = "";
            if (idxSubject >= 0) {
                try {
                    TableColumn<?, ?> scol = cols.get(idxSubject);
                    ObservableValue<?> sobs = null;
                    try {
                        // The raw cast lets a wildcard-typed column accept the item; any failure
                        // here leaves the subject empty.
                        sobs = ((TableColumn) scol).getCellObservableValue(item);
                    } catch (Exception ignored) {
                        sobs = null;
                    }
                    Object sv = (sobs == null ? null : sobs.getValue());
                    subject = (sv == null ? "" : String.valueOf(sv)).trim();
                } catch (Exception ignored) {
                }
            }

            // Skip the total row
            if (subject.contains("المجموع")) continue;

            if (subject.isEmpty()) subject = String.valueOf(r + 1);

            int[] arr = new int[grades.size()];
            for (int gi = 0; gi < grades.size(); gi++) {
                String g = grades.get(gi);
                TableColumn<?, ?> gCol = findColByExactHeader(cols, g);
                // A header spelled "جيد جدا", without the final mark, is also accepted for "جيد
                // جداً".
                if (gCol == null && "جيد جداً".equals(g)) gCol = findColByExactHeader(cols, "جيد جدا");

                Integer v = null;
                if (gCol != null) {
                    try {
                        ObservableValue<?> obs = ((TableColumn) gCol).getCellObservableValue(item);
                        Object raw = (obs == null ? null : obs.getValue());
                        Double dv = toDouble(raw);
                        if (dv != null && !Double.isNaN(dv) && !Double.isInfinite(dv)) {
                            // Values are rounded half up, so 4.6 counts as 5 and the text "7"
                            // parses to 7; unparseable, non-finite or negative values end up as 0.
                            v = (int) Math.round(dv);
                        }
                    } catch (Exception ignored) {
                        v = null;
                    }
                }
                arr[gi] = (v == null ? 0 : Math.max(0, v));
            }

            // A repeated subject name is added to subjects again, but its map entry is replaced,
            // so both rows draw the counts read last.
            d.subjects.add(subject);
            d.countsBySubject.put(subject, arr);
        }

        return d;
    }

    /**
     * Returns the standard grade labels present among the column headers, in standard grade order.
     */
    private static List<String> extractQualitativeHeatmapGradeHeaders(List<TableColumn<?, ?>> cols) {
        // Only eight exact normalized headers are accepted; percentage columns normalize to
        // "النسبة" and never match. The unmarked spelling is normalized, so it is added only once,
        // and the result follows the fixed order from best grade to absence whatever the column
        // order.
        LinkedHashSet<String> present = new LinkedHashSet<>();
        if (cols != null) {
            for (TableColumn<?, ?> col : cols) {
                if (col == null) continue;
                String h = normalizeQualitativeSubjectHeader(col.getText());
                if (h == null || h.trim().isEmpty()) continue;

                if ("ممتاز".equals(h) ||
                    "جيد جداً".equals(h) ||
                    "جيد جدا".equals(h) ||
                    "جيد".equals(h) ||
                    "مقبول".equals(h) ||
                    "ضعيف".equals(h) ||
                    "راسب".equals(h) ||
                    "غائب".equals(h)) {
                    present.add(normalizeGradeLabel(h));
                }
            }
        }

        List<String> ordered = new ArrayList<>();
        for (String g : new String[]{"ممتاز","جيد جداً","جيد","مقبول","ضعيف","راسب","غائب"}) {
            if (present.contains(g)) ordered.add(g);
        }
        return ordered;
    }

    /**
     * Stores two parallel arrays per subject: values set the cell colour and texts hold what is
     * drawn.
     */
    private static GradeSubjectHeatmapDist computeQualitativeGradePercentHeatmap(
            List<?> items, List<TableColumn<?, ?>> cols) {

        GradeSubjectHeatmapDist d = new GradeSubjectHeatmapDist();
        if (items == null || items.isEmpty() || cols == null || cols.isEmpty()) return d;

        int idxSubject = -1;
        int idxTotal = -1;
        // Unlike the count version, this loop does not break, so the last matching column wins for
        // both the subject and the total.
        for (int i = 0; i < cols.size(); i++) {
            String h = normalizeQualitativeSubjectHeader(cols.get(i) == null ? "" : cols.get(i).getText());
            if ("المادة".equals(h)) idxSubject = i;
            else if ("العدد".equals(h)) idxTotal = i;
        }

        // Grades present among the table headers; if none, fallback to a default list
        List<String> grades = extractQualitativeHeatmapGradeHeaders(cols);
        // This fallback has five labels, while the count chart's fallback has seven.
        if (grades.isEmpty()) grades = new ArrayList<>(Arrays.asList("ممتاز","جيد جداً","جيد","مقبول","غائب"));
        d.gradeLabels.addAll(grades);

        for (int r = 0; r < items.size(); r++) {
            Object item = items.get(r);
            if (item == null) continue;

            String subject = "";
            if (idxSubject >= 0) {
                try {
                    TableColumn<?, ?> scol = cols.get(idxSubject);
                    ObservableValue<?> sobs = null;
                    try { sobs = ((TableColumn) scol).getCellObservableValue(item); } catch (Exception ignored) { sobs = null; }
                    Object sv = (sobs == null ? null : sobs.getValue());
                    subject = (sv == null ? "" : String.valueOf(sv)).trim();
                } catch (Exception ignored) {
                }
            }
            if (subject.contains("المجموع")) continue;
            if (subject.isEmpty()) subject = String.valueOf(r + 1);

            Integer total = null;
            if (idxTotal >= 0) {
                try {
                    TableColumn<?, ?> tcol = cols.get(idxTotal);
                    ObservableValue<?> tobs = null;
                    try { tobs = ((TableColumn) tcol).getCellObservableValue(item); } catch (Exception ignored) { tobs = null; }
                    Object tvv = (tobs == null ? null : tobs.getValue());
                    // parseIntLike keeps only digits and '-', so "25 طالب" and "٢٥" both give 25;
                    // a missing or unparseable total makes every percentage 0.
                    total = parseIntLike(tvv);
                } catch (Exception ignored) {
                }
            }

            double[] values = new double[grades.size()];
            String[] texts = new String[grades.size()];
            for (int gi = 0; gi < grades.size(); gi++) {
                String g = grades.get(gi);
                TableColumn<?, ?> gCol = findColByExactHeader(cols, g);
                if (gCol == null && "جيد جداً".equals(g)) gCol = findColByExactHeader(cols, "جيد جدا");
                Integer cnt = null;
                if (gCol != null) {
                    try {
                        ObservableValue<?> obs = ((TableColumn) gCol).getCellObservableValue(item);
                        Object raw = (obs == null ? null : obs.getValue());
                        cnt = parseIntLike(raw);
                    } catch (Exception ignored) {}
                }
                int safeCnt = (cnt == null ? 0 : Math.max(0, cnt));

                // "غائب" must be shown as a count, not converted to a percentage.
                if ("غائب".equals(g)) {
                    // Because this count sits among the percentages, the renderer's colour maximum
                    // covers both: 150 absences make maxV 150 and fade a 100% cell to alpha 0.2 +
                    // 0.65 x 100/150 ≈ 0.63.
                    values[gi] = safeCnt;
                    texts[gi] = String.valueOf(safeCnt);
                    continue;
                }

                // 7 of 25 gives 28.0, shown as "28%"; 1 of 3 gives 33.333..., shown as "33.33%"; a
                // missing or zero total gives 0 and "0%".
                double pct = (total == null || total <= 0) ? 0.0 : (safeCnt * 100.0 / total);
                if (Double.isNaN(pct) || Double.isInfinite(pct)) pct = 0.0;
                // The clamp stops a count larger than its total from going past 100.
                pct = Math.max(0.0, Math.min(100.0, pct));
                values[gi] = pct;
                // DOWN (no rounding)
                texts[gi] = formatUpTo2DecimalsNoRounding(pct) + "%";
            }

            d.subjects.add(subject);
            d.valuesBySubject.put(subject, values);
            d.textBySubject.put(subject, texts);
        }

        return d;
    }

    /**
     * Numbers convert directly and other values are parsed from trimmed text; a parse failure
     * returns null instead of throwing. The text "NaN" parses, and callers filter out non-finite
     * results.
     */
    private static Double toDouble(Object v) {
        if (v == null) return null;
        if (v instanceof Number) return ((Number) v).doubleValue();
        try { return Double.parseDouble(String.valueOf(v).trim()); } catch (Exception e) { return null; }
    }

    /** Render with a default size derived from the number of subjects. */
    private static byte[] renderGradeHeatmapPng(GradeSubjectDist d) throws Exception {
      // Default height is max(620, 150 + 62 per subject): 5 subjects give 460, raised to 620, and
      // 10 subjects give 770.
      return renderGradeHeatmapPng(d, 1600,
        Math.max(620, 150 + ((d == null || d.subjects == null) ? 0 : d.subjects.size()) * 62));
    }
  
        
    /** Render grade distribution as ONE dynamic-height table/heatmap image (Java2D). */
    
    private static byte[] renderGradeHeatmapPng(GradeSubjectDist d, int w, int h) throws Exception {
      // Draws a subject label column plus one tinted cell per grade per subject on a white
      // background and returns the PNG bytes; a null model returns an empty array, which
      // addPicture ignores.
      if (d == null) return new byte[0];

      List<String> grades = (d.gradeLabels != null && !d.gradeLabels.isEmpty())
        ? new ArrayList<>(d.gradeLabels)
        : new ArrayList<>(Arrays.asList("ممتاز","جيد جداً","جيد","مقبول","ضعيف","راسب","غائب"));
      // The sort works on a copy, while each counts array stays indexed by gradeLabels order; the
      // two line up because extractQualitativeHeatmapGradeHeaders and the fallbacks already list
      // grades in display order.
      grades.sort((a,b) -> Integer.compare(gradeDisplayOrder(a), gradeDisplayOrder(b)));

      // dataRows and cols are at least 1, so the row-height and column-width divisions never
      // divide by zero.
      final int dataRows = Math.max(1, d.subjects == null ? 0 : d.subjects.size());
      final int cols = Math.max(1, grades.size());

      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      try {
        enableQuality(g);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);

        final int outer = 28;
        final int top = 34;
        final int bottom = 26;
        final int headerH = 58;
        // For 1600 x 420 with seven grades and 5 subjects: rowH = max(42, 302/5) = 60, labelW =
        // max(220, min(360, 400)) = 360, colW = max(120, 1184/7) = 169, tableW = 1543, tableX =
        // max(20, 28) = 28.
        final int rowH = Math.max(42, (h - top - bottom - headerH) / dataRows);
        final int labelW = Math.max(220, Math.min(360, w / 4));
        final int colW = Math.max(120, (w - outer*2 - labelW) / cols);
        final int tableW = labelW + colW * cols;
        final int tableX = Math.max(20, (w - tableW) / 2);
        final int tableY = top;
        final Font headerFont = getArabicFont(32f);
        final Font labelFont = getArabicFont(32f);
        final Font valueFont = getArabicFont(32f);

        // maxV starts at 1, so an all-zero table does not divide by zero. It is the largest count
        // anywhere in the image, so shading compares cells across all subjects, not within one
        // row.
        int maxV = 1;
        for (String s : d.subjects) {
          int[] arr = d.countsBySubject.get(s);
          if (arr == null) continue;
          for (int v : arr) maxV = Math.max(maxV, v);
        }

        // outer frame
        g.setColor(new Color(203,213,225));
        g.setStroke(new BasicStroke(2.2f));
        // The frame sits 15 px outside the table on each side, with 18 px corner arcs.
        g.drawRoundRect(tableX - 15, tableY - 15, tableW + 30, headerH + rowH * dataRows + 30, 18, 18);

        // header background
        g.setColor(new Color(243,244,246));
        g.fillRoundRect(tableX, tableY, tableW, headerH, 18, 18);
        g.setColor(new Color(203,213,225));
        g.drawLine(tableX, tableY + headerH, tableX + tableW, tableY + headerH);

        // header cells
        g.setFont(headerFont);
        // Header cells start after the label column, so the corner above the subject labels shows
        // only the rounded grey background.
        for (int c = 0; c < cols; c++) {
          int x = tableX + labelW + c * colW;
          g.setColor(new Color(243,244,246));
          g.fillRect(x, tableY, colW, headerH);
          g.setColor(new Color(203,213,225));
          g.drawRect(x, tableY, colW, headerH);
          g.setColor(new Color(55,65,81));
          drawCenteredText(g, grades.get(c), x, tableY, colW, headerH);
        }

        // rows
        g.setFont(labelFont);
        for (int r = 0; r < dataRows; r++) {
          String sub = safe(d.subjects.get(r));
          int y = tableY + headerH + r * rowH;

          // subject label cell
          g.setColor(new Color(243,244,246));
          g.fillRect(tableX, y, labelW, rowH);
          g.setColor(new Color(203,213,225));
          g.drawRect(tableX, y, labelW, rowH);
          g.setColor(new Color(55,65,81));
          drawCenteredText(g, sub, tableX, y, labelW, rowH);

          int[] arr = d.countsBySubject.get(d.subjects.get(r));
          // A subject without a map entry is drawn with zeros.
          if (arr == null) arr = new int[cols];
          for (int c = 0; c < cols; c++) {
            int x = tableX + labelW + c * colW;
            int v = (c < arr.length ? arr[c] : 0);

            Color base = gradeColorForLabel(grades.get(c));
            // Alpha runs linearly from 0.20 to 0.85: with maxV 10, a count of 5 gives 0.525, the
            // maximum gives 0.85, and zero gets a faint 0.12.
            float alpha = 0.20f + 0.65f * ((float) v / (float) maxV);
            if (v <= 0) alpha = 0.12f;

            // White is painted first and the tint is laid over it with SRC_OVER, so alpha blends
            // against white; the old composite is restored so borders and text are drawn opaque.
            Composite old = g.getComposite();
            g.setColor(Color.WHITE);
            g.fillRect(x, y, colW, rowH);
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.min(1f, alpha)));
            g.setColor(base);
            g.fillRect(x, y, colW, rowH);
            g.setComposite(old);

            g.setColor(new Color(203,213,225));
            g.drawRect(x, y, colW, rowH);
            g.setFont(valueFont);
            g.setColor(new Color(31,41,55));
            drawCenteredText(g, String.valueOf(v), x, y, colW, rowH);
          }
        }

        return toPngBytes(img);
      } finally {
        // dispose runs in finally, so the graphics context is released even when PNG encoding
        // throws.
        g.dispose();
      }
    }

    /** Percent-value heatmap/table (displays text as-is). Colors still follow the selected grade. */
    private static byte[] renderGradeHeatmapPng(GradeSubjectHeatmapDist d, int w, int h) throws Exception {
      // Uses the same layout as the count renderer, but reads double values for the tint and
      // prints the precomputed texts, such as "28%", inside the cells.
      if (d == null) return new byte[0];

      List<String> grades = (d.gradeLabels != null && !d.gradeLabels.isEmpty())
        ? new ArrayList<>(d.gradeLabels)
        : new ArrayList<>(Arrays.asList("ممتاز","جيد جداً","جيد","مقبول","ضعيف","راسب","غائب"));
      grades.sort((a,b) -> Integer.compare(gradeDisplayOrder(a), gradeDisplayOrder(b)));

      final int dataRows = Math.max(1, d.subjects == null ? 0 : d.subjects.size());
      final int cols = Math.max(1, grades.size());

      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      try {
        enableQuality(g);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);

        final int outer = 28;
        final int top = 34;
        final int bottom = 26;
        final int headerH = 58;
        final int rowH = Math.max(42, (h - top - bottom - headerH) / dataRows);
        final int labelW = Math.max(220, Math.min(360, w / 4));
        final int colW = Math.max(120, (w - outer*2 - labelW) / cols);
        final int tableW = labelW + colW * cols;
        final int tableX = Math.max(20, (w - tableW) / 2);
        final int tableY = top;
        final Font headerFont = getArabicFont(32f);
        final Font labelFont = getArabicFont(32f);
        final Font valueFont = getArabicFont(32f);

        // maxV is at least 1.0 and includes absence counts, since they share the values arrays.
        double maxV = 1.0;
        for (String s : d.subjects) {
          double[] arr = d.valuesBySubject.get(s);
          if (arr == null) continue;
          for (double v : arr) maxV = Math.max(maxV, v);
        }

        g.setColor(new Color(203,213,225));
        g.setStroke(new BasicStroke(2.2f));
        g.drawRoundRect(tableX - 15, tableY - 15, tableW + 30, headerH + rowH * dataRows + 30, 18, 18);

        g.setColor(new Color(243,244,246));
        g.fillRoundRect(tableX, tableY, tableW, headerH, 18, 18);
        g.setColor(new Color(203,213,225));
        g.drawLine(tableX, tableY + headerH, tableX + tableW, tableY + headerH);

        g.setFont(headerFont);
        for (int c = 0; c < cols; c++) {
          int x = tableX + labelW + c * colW;
          g.setColor(new Color(243,244,246));
          g.fillRect(x, tableY, colW, headerH);
          g.setColor(new Color(203,213,225));
          g.drawRect(x, tableY, colW, headerH);
          g.setColor(new Color(55,65,81));
          drawCenteredText(g, grades.get(c), x, tableY, colW, headerH);
        }

        g.setFont(labelFont);
        for (int r = 0; r < dataRows; r++) {
          String sub = safe(d.subjects.get(r));
          int y = tableY + headerH + r * rowH;

          g.setColor(new Color(243,244,246));
          g.fillRect(tableX, y, labelW, rowH);
          g.setColor(new Color(203,213,225));
          g.drawRect(tableX, y, labelW, rowH);
          g.setColor(new Color(55,65,81));
          drawCenteredText(g, sub, tableX, y, labelW, rowH);

          double[] arr = d.valuesBySubject.get(d.subjects.get(r));
          String[] txtArr = d.textBySubject.get(d.subjects.get(r));
          if (arr == null) arr = new double[cols];
          if (txtArr == null) txtArr = new String[cols];

          for (int c = 0; c < cols; c++) {
            int x = tableX + labelW + c * colW;
            double v = (c < arr.length ? arr[c] : 0.0);
            // When no text is stored, the value is printed truncated to two decimals without a
            // percent sign, so 12.345 shows as "12.34".
            String display = (c < txtArr.length && txtArr[c] != null) ? txtArr[c] : formatUpTo2DecimalsNoRounding(v);

            Color base = gradeColorForLabel(grades.get(c));
            // With maxV at 100, a 28% cell gets alpha 0.2 + 0.65 x 0.28 = 0.382.
            float alpha = 0.20f + 0.65f * (float) (v / maxV);
            if (v <= 0.0) alpha = 0.12f;

            Composite old = g.getComposite();
            g.setColor(Color.WHITE);
            g.fillRect(x, y, colW, rowH);
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.min(1f, alpha)));
            g.setColor(base);
            g.fillRect(x, y, colW, rowH);
            g.setComposite(old);

            g.setColor(new Color(203,213,225));
            g.drawRect(x, y, colW, rowH);
            g.setFont(valueFont);
            g.setColor(new Color(31,41,55));
            drawCenteredText(g, display, x, y, colW, rowH);
          }
        }

        return toPngBytes(img);
      } finally {
        g.dispose();
      }
    }

    
    /**
     * Centres horizontally by string width and vertically by font height, then adds the ascent to
     * get the baseline; in a 60 px row, a font 46 px high with a 35 px ascent gets its baseline at
     * y + 7 + 35. Text wider than the box starts at its left edge, because the offset is clamped
     * at 0.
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
 * Centres each line on centerX; several lines form a block centred on baselineY, so three lines
 * with lineH 20 get baselines at baselineY - 10, + 10 and + 30.
 */
private static void drawCenteredText(Graphics2D g, String s, int centerX, int baselineY) {
      if (s == null) s = "";
      // Support explicit newlines
      String[] lines = s.split("\\n", -1);

      if (lines.length <= 1) {
            FontMetrics fm = g.getFontMetrics();
            int w = fm.stringWidth(s);
            g.drawString(s, centerX - w / 2, baselineY);
        } else {
        FontMetrics fm = g.getFontMetrics();
        int lineH = Math.max(16, fm.getHeight());
        int totalH = lineH * lines.length;
        // Center the block around the given baseline
        int firstBaseline = (baselineY - totalH / 2) + lineH;
        for (int i = 0; i < lines.length; i++) {
            String ln = lines[i] == null ? "" : lines[i];
            int w = fm.stringWidth(ln);
            int y = firstBaseline + i * lineH;
            g.drawString(ln, centerX - w / 2, y);
        }
    }
    }

    /**
     * Turns on antialiasing for shapes and text, quality rendering and bicubic interpolation
     * before anything is drawn.
     */
    private static void enableQuality(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    }

    /**
     * Double-checked locking on the volatile field loads the base font once per class, and later
     * calls only derive a size from it. The bundled TTF is preferred and registered with the local
     * graphics environment; otherwise the first installed family that passes the probe is used.
     * Any exception returns a plain SansSerif font without caching it, so the next call tries
     * again.
     */
    private static Font getArabicFont(float size) {
        try {
            if (AR_BASE_CHART_FONT == null) {
                synchronized (SubjectAnalysisWord.class) {
                    if (AR_BASE_CHART_FONT == null) {
                        Font base;
                        try (InputStream is = SubjectAnalysisWord.class.getResourceAsStream("/fonts/Cairo-Regular.ttf")) {
                            if (is != null) {
                                base = Font.createFont(Font.TRUETYPE_FONT, is);
                                GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(base);
                            } else {
                                base = pickFirstWorkingFont(new String[]{"Cairo","Segoe UI","Arial","Tahoma","Traditional Arabic","Times New Roman","SansSerif"});
                            }
                        }
                        AR_BASE_CHART_FONT = base;
                    }
                }
            }
            return AR_BASE_CHART_FONT.deriveFont(Font.PLAIN, size);
        } catch (Exception e) {
            return new Font("SansSerif", Font.PLAIN, Math.round(size));
        }
    }

    /**
     * Returns the first family whose font can show every character of the probe (canDisplayUpTo
     * returns -1). The probe covers Arabic letters, Arabic-Indic digits and the Arabic percent
     * sign, and SansSerif is returned if none qualifies.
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

    /* =========================
       Subjects page table from TableView
       ========================= */

    private static void addSubjectsPageTableFromTableView(XWPFDocument doc, TableView<?> tv, LinkedHashMap<String, String> meta) {
        // Passes true for the flag, the same setting the charts page uses.
        addSubjectsPageTableCore(doc, tv, meta, true);
    }

    /**
     * Creates a table with one header row plus one row per item and fills each cell from the
     * normalized column header and the cell's observable value, shading and formatting each cell
     * by its role.
     */
    private static void addSubjectsPageTableCore(XWPFDocument doc, TableView<?> tv, LinkedHashMap<String, String> meta, boolean subjectsPageAllowQualitativeDetection) {
        if (tv == null) return;

        UnifiedExportData.WordOptions ctx = extractWordOptions(tv);
        String mode = (ctx == null ? "SCORES" : ctx.mode);
        extractWordUserDataMarker(tv);

        List<TableColumn<?, ?>> cols = getVisibleLeafColumns(tv.getColumns());
        List<?> items = tv.getItems();

        cols = stripGpaLeafColumns(cols);

        boolean isSubjectAnalysisExport = true;
        boolean isQual = true;

        // Uses the same reordering as the charts page, so the table and the heatmaps list columns
        // in the same order.
        cols = reorderQualitativeSubjectColumns(cols, true);

        int qualIdxSubject = -1;
        int qualIdxTotal = -1;
        for (int i = 0; i < cols.size(); i++) {
            String h = normalizeQualitativeSubjectHeader(cols.get(i) == null ? "" : cols.get(i).getText());
            if ("المادة".equals(h)) qualIdxSubject = i;
            else if ("العدد".equals(h)) qualIdxTotal = i;
        }

        // null items give a table with only the header row; an empty column list still creates one
        // column, which stays empty.
        int rowCount = 1 + (items == null ? 0 : items.size());
        int colCount = Math.max(cols.size(), 1);

        XWPFTable t = doc.createTable(rowCount, colCount);
        setTableWidthPct(t, 100);
        setTableBorders(t, BORDER_COLOR);
        setTableFixedLayout(t);
        try { t.setTableAlignment(TableRowAlign.CENTER); } catch (Throwable ignore) {}

        // header
        XWPFTableRow header = t.getRow(0);
        header.setHeight(HEADER_ROW_HEIGHT);
        if (REPEAT_HEADER_ROW) makeHeaderRepeat(header);

        for (int c = 0; c < cols.size(); c++) {
            XWPFTableCell cell = header.getCell(c);
            setCellShading(cell, TABLE_HEADER_BG);
            setCellPadding(cell, CELL_PADDING_TWIPS);
            String hRaw = cols.get(c).getText();
            String h = normalizeQualitativeSubjectHeader(hRaw);
            // Percentage headers, meaning any header containing %, ٪ or "نسبة", are shown as a
            // bare "٪".
            if ("النسبة".equals(h)) h = "٪";
            // ✅ عمود الرقم في جداول التحليل: نعرض "الرقم" دائماً
            if (isNumberHeader(hRaw) || "الرقم".equals(h)) h = "الرقم";

            // Header text is bold 10 pt in TABLE_HEADER_FG on TABLE_HEADER_BG, centred.
            setCellTextFlow(cell, h, true, 10, TABLE_HEADER_FG, FlowAlign.CENTER, 0);
        }

        // body
        if (items != null) {
            for (int r = 0; r < items.size(); r++) {
                Object item = items.get(r);

                String qualSubjectText = null;
                boolean qualTotalRow = false;
                // Total-row detection needs a subject column; without one, no row is shaded as a
                // total and number cells are never left blank.
                if (qualIdxSubject >= 0) {
                    try {
                        TableColumn<?, ?> scol = cols.get(qualIdxSubject);
                        ObservableValue<?> sobs = null;
                        try { sobs = ((TableColumn) scol).getCellObservableValue(item); } catch (Exception ignored) { sobs = null; }
                        Object sv = (sobs == null ? null : sobs.getValue());
                        qualSubjectText = (sv == null ? "" : String.valueOf(sv)).trim();
                        if (qualSubjectText.contains("المجموع")) qualTotalRow = true;
                    } catch (Exception ignored) {
                    }
                }

                XWPFTableRow row = t.getRow(r + 1);
                row.setHeight(DATA_ROW_HEIGHT);
                // r % 2 == 0 means the first data row is striped.
                boolean stripe = (r % 2 == 0);

                for (int c = 0; c < cols.size(); c++) {
                    XWPFTableCell cell = row.getCell(c);
                    // A total row's grey wins over striping.
                    String bg = qualTotalRow ? "E5E7EB" : (stripe ? STRIPE_BG : "FFFFFF");
                    setCellShading(cell, bg);
                    setCellPadding(cell, CELL_PADDING_TWIPS);

                    TableColumn<?, ?> col = cols.get(c);
                    Object v = null;
                    ObservableValue<?> obs = null;
                    try { obs = ((TableColumn) col).getCellObservableValue(item); } catch (Exception ignored) { obs = null; }
                    if (obs != null) v = obs.getValue();
                    // The subject column and column index 1 are END-aligned, and every other
                    // column is centred.
                    FlowAlign a = (c == qualIdxSubject) ? FlowAlign.END : (c == 1) ? FlowAlign.END : FlowAlign.CENTER;
                    String nh = normalizeQualitativeSubjectHeader(((TableColumn<?, ?>) col).getText());
                    String cellText;
                    if ("الرقم".equals(nh)) {
                        // ✅ عمود الرقم: القيمة إن وجدت، وإلا الرقم التسلسلي (عدا صف المجموع)
                        String txt = formatValue(v).trim();
                        // An empty number cell gets r + 1, the row's 1-based position; on a total
                        // row it stays blank.
                        cellText = (!txt.isEmpty() ? txt : (qualTotalRow ? "" : String.valueOf(r + 1)));
                    } else if ("النسبة".equals(nh)) {
                        // النسبة = (العدد في العمود السابق) / (قيمة عمود العدد) * 100
                        Integer total = null;
                        if (qualIdxTotal >= 0) {
                            try {
                                TableColumn<?, ?> tcol = cols.get(qualIdxTotal);
                                ObservableValue<?> tobs = null;
                                try { tobs = ((TableColumn) tcol).getCellObservableValue(item); } catch (Exception ignored) { tobs = null; }
                                total = parseIntLike(tobs == null ? null : tobs.getValue());
                            } catch (Exception ignored) {
                            }
                        }
                        Integer cnt = null;
                        if (c - 1 >= 0) {
                            try {
                                TableColumn<?, ?> ccol = cols.get(c - 1);
                                ObservableValue<?> cobs = null;
                                try { cobs = ((TableColumn) ccol).getCellObservableValue(item); } catch (Exception ignored) { cobs = null; }
                                cnt = parseIntLike(cobs == null ? null : cobs.getValue());
                            } catch (Exception ignored) {
                            }
                        }
                        // Percent equals the previous column's count over the count column times
                        // 100: 7 and 25 give 28.0, shown as "28%". A missing or zero total, or an
                        // unparseable count, shows "-". This relies on each percentage column
                        // directly following its grade column, which the reordering arranges.
                        cellText = (total == null || total <= 0 || cnt == null) ? "-" : formatPercentAr((cnt * 100.0) / total);
                    } else {
                        cellText = formatValue(v);
                    }

                    // Every cell text goes through toEnglishDigits, so Arabic-Indic digits inside
                    // names also become ASCII digits.
                    setCellTextFlow(cell, toEnglishDigits(cellText), false, TABLE_FONT_SIZE, TEXT_COLOR, a, 0);
                }
            }
        }

        // Direction is applied last, so the vertical centring reaches every cell, including the
        // header row.
        if (SMART_COLUMN_WIDTHS) applySmartColumnWidths(t, cols);
        applyTableDirection(t);
    }

    /**
     * Gives the first two columns fixed shares and splits the rest equally, counting columns from
     * the first row's cells. With the defaults of 7 and 20, 73 is left, so twelve columns give ten
     * others 7 each, a total of 97%; the remainder of the integer division is not handed out.
     */
    private static void applySmartColumnWidths(XWPFTable t, List<TableColumn<?, ?>> cols) {
        if (t == null || cols == null || cols.isEmpty()) return;

        int nTotal = 0;
        try {
            nTotal = (t.getRow(0) == null ? 0 : t.getRow(0).getTableCells().size());
        } catch (Exception ignore) {
            nTotal = cols.size();
        }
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
        int each = Math.max(1, remaining / others);

        setColumnWidthPct(t, 0, idxPct);
        setColumnWidthPct(t, 1, namePct);

        int lastSubjectCol = 2 + others - 1;
        for (int i = 2; i <= lastSubjectCol; i++) setColumnWidthPct(t, i, each);
    }

    /* =========================
       Direction helpers
       ========================= */

    private static void applyParagraphDirectionAndAlign(XWPFParagraph p, FlowAlign align, int indentStartTwips) {
        // Sets bidi and the start indent, then jc: CENTER stays centred, END becomes LEFT under
        // RTL and RIGHT under LTR, and START becomes the opposite. Runs already in the paragraph
        // get an rtl flag; runs added later get it from setRunFont.
        if (p == null) return;

        CTPPr ppr = p.getCTP().isSetPPr() ? p.getCTP().getPPr() : p.getCTP().addNewPPr();

        if (DOC_RTL) {
            ppr.addNewBidi().setVal("1");
            // RTL: "Start" = اليمين
            p.setIndentationRight(Math.max(0, indentStartTwips));
            p.setIndentationLeft(0);
        } else {
            if (ppr.isSetBidi()) ppr.unsetBidi();
            // LTR: "Start" = اليسار
            p.setIndentationLeft(Math.max(0, indentStartTwips));
            p.setIndentationRight(0);
        }

        if (!ppr.isSetJc()) ppr.addNewJc();

        if (align == FlowAlign.CENTER) {
            ppr.getJc().setVal(STJc.CENTER);
            p.setAlignment(ParagraphAlignment.CENTER);
        } else if (align == FlowAlign.END) {
            // END: RTL → LEFT، LTR → RIGHT
            if (DOC_RTL) {
                ppr.getJc().setVal(STJc.LEFT);
                p.setAlignment(ParagraphAlignment.LEFT);
            } else {
                ppr.getJc().setVal(STJc.RIGHT);
                p.setAlignment(ParagraphAlignment.RIGHT);
            }
        } else {
            // Start: محاذاة مباشرة حسب الاتجاه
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
     * Does the same as applyTableDirectionOnly, then centres every cell vertically.
     */
    private static void applyTableDirection(XWPFTable t) {
        if (t == null) return;
        CTTblPr pr = t.getCTTbl().getTblPr();
        if (pr == null) pr = t.getCTTbl().addNewTblPr();

        if (DOC_RTL && TABLE_BIDI_VISUAL) pr.addNewBidiVisual().setVal("1");
        else if (pr.isSetBidiVisual()) pr.unsetBidiVisual();

        // محاذاة عمودية في الوسط داخل كل الخلايا
        for (XWPFTableRow row : t.getRows()) {
            for (XWPFTableCell cell : row.getTableCells()) {
                cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
            }
        }
    }

    /**
     * Reuses the cell's first paragraph, removes its runs, tightens spacing, applies direction and
     * alignment, then writes a single run; text that looks numeric is written through an en-US
     * run.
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

        // أرقام إنجليزية داخل الجداول أيضاً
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
     * Writes the family into all four rFonts slots (ascii, hAnsi, cs, eastAsia), so Arabic
     * complex-script text uses the same font as Latin text. A blank font name falls back to
     * FONT_AR, and a null colour leaves the run colour unset.
     */
    private static void setRunFont(XWPFRun r, String font, int size, boolean bold, String colorHex) {
        r.setBold(bold);
        r.setFontSize(size);
        if (colorHex != null) r.setColor(colorHex);

        String ff = font == null || font.trim().isEmpty() ? FONT_AR : font.trim();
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
     * ✅ Run خاصة للأرقام: أرقام إنجليزية بالخط العربي.
     * - نضيف w:lang=en-US
     */
    private static void setRunEnglishNumber(XWPFRun run, String text, int size, boolean bold, String colorHex) {
        // Marks the run en-US and writes the text with ASCII digits at text position 0 of the run.
        setRunFont(run, FONT_AR, size, bold, colorHex);
        try {
            CTRPr pr = run.getCTR().isSetRPr() ? run.getCTR().getRPr() : run.getCTR().addNewRPr();
            CTLanguage lang = pr.addNewLang();
            lang.setVal("en-US");
        } catch (Exception ignored) {}
        run.setText(toEnglishDigits(text == null ? "" : text), 0);
    }

    /**
     * True when the text has a digit or percent sign and no character in the Arabic block other
     * than Arabic-Indic digits and the ٪ ٫ ٬ separators: "28%" and "٢٥" pass, while "5 طلاب" and
     * "" do not.
     */
    private static boolean shouldUseEnglishNumberRun(String text) {
        String s = safe(text).trim();
        if (s.isEmpty()) return false;
        // لو فيه أرقام (عربي/هندي/إنجليزي) أو % + ليس فيه حروف عربية
        if (!s.matches(".*[0-9٠-٩۰-۹%٪].*")) return false;
        return !s.matches(".*[\u0600-\u06FF&&[^٠-٩٪٫٬]]+.*");
    }

    /* =========================
       Column selection helpers
       ========================= */

    private static List<TableColumn<?, ?>> getVisibleLeafColumns(List<? extends TableColumn<?, ?>> cols) {
        // Flattens the columns depth-first: a hidden column is dropped along with all its
        // children, and a visible group adds its visible leaves in order, so group headers
        // themselves are not exported.
        List<TableColumn<?, ?>> out = new ArrayList<>();
        for (TableColumn<?, ?> c : cols) {
            if (!c.isVisible()) continue;
            if (c.getColumns() != null && !c.getColumns().isEmpty()) out.addAll(getVisibleLeafColumns(c.getColumns()));
            else out.add(c);
        }
        return out;
    }

    /** Subject Analysis Word export: Do NOT export the "المعدل"/GPA column at all (even if visible). */
    private static List<TableColumn<?, ?>> stripGpaLeafColumns(List<TableColumn<?, ?>> cols) {
        // Drops columns whose trimmed header is exactly "المعدل" or "GPA" in any case, and drops
        // null entries; a null or empty list is returned unchanged.
        if (cols == null || cols.isEmpty()) return cols;
        List<TableColumn<?, ?>> out = new ArrayList<>(cols.size());
        for (TableColumn<?, ?> c : cols) {
            if (c == null) continue;
            String h = c.getText();
            h = (h == null ? "" : h.trim());
            if ("المعدل".equals(h) || "GPA".equalsIgnoreCase(h)) continue;
            out.add(c);
        }
        return out;
    }

    /* =========================
       Formatting helpers
       ========================= */

    private static String formatValue(Object v) {
        // With TRIM_DECIMAL_ZERO set, numbers within 1e-9 of an integer print without decimals
        // (12.0 becomes "12"); other numbers use DECIMAL_PLACES and US locale (12.34 becomes
        // "12.3"). Non-numbers become trimmed text, and the literal "null" becomes "".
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
     * 0.4629 prints as "0.46%", 50.0 as "50%" and 33.333 as "33.3%"; a leading "-0" loses its
     * minus sign, so -0.0 prints as "0%".
     */
    private static String formatPercentAr(double pct) {
        if (Double.isNaN(pct) || Double.isInfinite(pct)) return "-";

        // For tiny percentages (e.g. 0.46%), show more decimals so it doesn't look like 0%.
        double ap = Math.abs(pct);
        String fmt;
        if (ap > 0.0 && ap < 1.0) {
            fmt = "%.2f";
        } else if (Math.abs(pct - Math.rint(pct)) < 1e-6) {
            fmt = "%.0f";
        } else {
            fmt = "%.1f";
        }
        String s = String.format(Locale.US, fmt, pct);
        if (s.startsWith("-0")) s = s.substring(1);
        return s + "%";
    }

    /**
     * Numbers are truncated by intValue, so 7.9 gives 7. Text loses its percent signs, has
     * Arabic-Indic digits mapped, then keeps only digits and '-', so "٢٥٪" gives 25. Empty, "-",
     * "null" or values that do not fit an int return null.
     */
    private static Integer parseIntLike(Object v) {
        if (v == null) return null;
        if (v instanceof Number) return ((Number) v).intValue();
        String s = String.valueOf(v).trim();
        if (s.isEmpty() || "null".equalsIgnoreCase(s)) return null;
        s = s.replace("%", "").replace("٪", "").trim();
        s = s.replace('٠', '0').replace('١', '1').replace('٢', '2').replace('٣', '3').replace('٤', '4')
                .replace('٥', '5').replace('٦', '6').replace('٧', '7').replace('٨', '8').replace('٩', '9');
        s = s.replaceAll("[^0-9-]", "");
        if (s.isEmpty() || "-".equals(s)) return null;
        try { return Integer.parseInt(s); } catch (Exception ignore) { return null; }
    }

    /* =========================
       XWPF helpers
       ========================= */

    private static void setCellShading(XWPFTableCell cell, String fillHex) {
        // The CLEAR pattern with a fill colour gives a solid background of fillHex.
        CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
        CTShd shd = tcPr.isSetShd() ? tcPr.getShd() : tcPr.addNewShd();
        shd.setVal(STShd.CLEAR);
        shd.setFill(fillHex);
    }

    /**
     * OOXML pct widths are in fiftieths of a percent, so 100 is written as 5000.
     */
    private static void setTableWidthPct(XWPFTable table, int pct) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        CTTblWidth w = pr.isSetTblW() ? pr.getTblW() : pr.addNewTblW();
        w.setType(STTblWidth.PCT);
        w.setW(BigInteger.valueOf(pct * 50L)); // 5000 = 100%
    }

    /**
     * Fixed layout makes Word use the given widths instead of fitting columns to their content.
     */
    private static void setTableFixedLayout(XWPFTable table) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        CTTblLayoutType layout = pr.isSetTblLayout() ? pr.getTblLayout() : pr.addNewTblLayout();
        layout.setType(STTblLayoutType.FIXED);
    }

    /**
     * Sets all six border slots (outer edges and inner gridlines) to single lines of 8 eighths, 1
     * pt, in the given colour.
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
     * Sets all six border slots to NONE, so the header table draws no lines.
     */
    private static void removeTableBorders(XWPFTable table) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        CTTblBorders borders = pr.isSetTblBorders() ? pr.getTblBorders() : pr.addNewTblBorders();

        CTBorder none = (CTBorder) CTBorder.Factory.newInstance();
        none.setVal(STBorder.NONE);

        borders.setTop(none);
        borders.setBottom(none);
        borders.setLeft(none);
        borders.setRight(none);
        borders.setInsideH(none);
        borders.setInsideV(none);
    }

    /**
     * Writes the same tcW to the given column index in every row, skipping rows with fewer cells;
     * the units match setTableWidthPct.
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
     * Same as setColumnWidthPct but with absolute widths in twips; negative widths become 0.
     */
    @SuppressWarnings("unused")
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
     * Sets tblHeader on the row properties; any failure is swallowed and the row simply does not
     * repeat.
     */
    private static void makeHeaderRepeat(XWPFTableRow row) {
        try {
            CTTrPr trPr = row.getCtRow().isSetTrPr() ? row.getCtRow().getTrPr() : row.getCtRow().addNewTrPr();
            trPr.addNewTblHeader().setVal("1");
        } catch (Throwable ignored) {}
    }

    /**
     * Appends top, bottom, left and right cell margins, each in dxa (twips); any failure is
     * swallowed.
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
        } catch (Throwable ignored) {}
    }

    /**
     * Removes runs from the last to the first, so the indexes of the runs still to be removed do
     * not shift.
     */
    private static void clearRuns(XWPFParagraph p) {
        for (int i = p.getRuns().size() - 1; i >= 0; i--) p.removeRun(i);
    }

    /**
     * A cell normally comes from createTable with one empty paragraph; reusing it keeps the cell
     * free of a blank leading paragraph.
     */
    private static XWPFParagraph firstParagraph(XWPFTableCell cell) {
        if (cell.getParagraphs() == null || cell.getParagraphs().isEmpty()) return cell.addParagraph();
        return cell.getParagraphs().get(0);
    }

    /**
     * Removes every paragraph from the end backwards; each caller then adds its own paragraphs.
     */
    private static void clearCell(XWPFTableCell cell) {
        int pc = cell.getParagraphs().size();
        for (int i = pc - 1; i >= 0; i--) cell.removeParagraph(i);
    }

    /* =========================
       Small utils
       ========================= */

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Returns the trimmed value of the first key, in the given order, whose value is non-blank, or
     * "" if none; map must not be null.
     */
    private static String pickFirst(Map<String, String> map, String... keys) {
        for (String k : keys) {
            String v = map.get(k);
            if (!isBlank(v)) return v.trim();
        }
        return "";
    }

    /**
     * Null becomes "" and everything else is trimmed, so every caller of safe gets trimmed text.
     */
    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }

    /** Detect the numbering column ("الرقم", ignoring bidi marks and spaces). */
    private static boolean isNumberHeader(String s) {
        // Removes directional marks (LRM, RLM, embeddings) and all whitespace before comparing, so
        // "الرقم" with a trailing RLM or inner spaces still matches.
        if (s == null) return false;
        String n = s;
        n = n.replace("\u200F", "").replace("\u200E", "")
             .replace("\u202A", "").replace("\u202B", "").replace("\u202C", "");
        n = n.replaceAll("\\s+", "");
        return "الرقم".equals(n);
    }

    /**
     * Maps Arabic-Indic and Extended Arabic-Indic digits to ASCII and the Arabic decimal separator
     * to '.', so "٢٥٫٥" becomes "25.5"; every other character, including ٪, is kept.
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
     * 1440 twips per inch and 25.4 mm per inch: 5 mm gives 283.46, rounded to 283.
     */
    private static int mmToTwips(int mm) {
        return (int) Math.round((mm / 25.4) * 1440.0);
    }

    /**
     * 914400 EMU per inch works out to 36000 EMU per millimetre.
     */
    private static int mmToEmu(int mm) {
        return (int) Math.round((mm / 25.4) * 914400.0);
    }

    /* =========================
       Column lookup helpers
       ========================= */

    private static String normalizeQualitativeSubjectHeader(String h) {
        // Maps the number header to "الرقم", student-name headers to "المادة", the student-count
        // header to "العدد", and any header containing %, ٪ or "نسبة" to "النسبة"; other headers
        // are returned trimmed. Both the table and the charts compare against these normalized
        // names.
        h = (h == null ? "" : h).trim();

        // Numbering column
        if (isNumberHeader(h)) return "الرقم";

        if (h.equals("اسم الطالب/ة") || h.equals("اسم الطالب") || h.equals("اسم الطالبة")) return "المادة";
        if (h.equals("عدد الطلاب")) return "العدد";
        if (h.contains("%") || h.contains("٪") || h.contains("نسبة")) return "النسبة";
        return h;
    }

    /**
     * Both sides are normalized, so a lookup for "العدد" finds a column headed "عدد الطلاب". The
     * first match is returned, so with several percentage columns a lookup for "النسبة" returns
     * the first of them.
     */
    private static TableColumn<?, ?> findColByExactHeader(List<TableColumn<?, ?>> cols, String header) {
        if (cols == null) return null;
        String h = normalizeQualitativeSubjectHeader(header);

        for (TableColumn<?, ?> c : cols) {
            if (c == null) continue;
            String tRaw = (c.getText() == null ? "" : c.getText());
            String t = normalizeQualitativeSubjectHeader(tRaw);

            // Numbering column: match "الرقم" only
            if ("الرقم".equals(h)) {
                if (isNumberHeader(tRaw) || "الرقم".equals(t)) return c;
                continue;
            }

            if (t.equals(h)) return c;
        }
        return null;
    }

    /**
     * Returns the first column whose raw header contains a percent sign and the grade text. For
     * "جيد", headers containing "جيد جد" are skipped, so "٪ جيد جداً" does not match; a bare "٪"
     * header never matches, and the caller then falls back to the column next to the grade.
     */
    private static TableColumn<?, ?> findPctColForGrade(List<TableColumn<?, ?>> cols, String grade) {
        if (cols == null) return null;
        String g = (grade == null ? "" : grade).trim();

        for (TableColumn<?, ?> c : cols) {
            if (c == null) continue;
            String t = (c.getText() == null ? "" : c.getText()).trim();
            if ("جيد".equals(g) && t.contains("جيد جد")) continue;
            if ((t.contains("%") || t.contains("٪")) && t.contains(g)) return c;
        }
        return null;
    }

    /**
     * Reorders columns:
     * الرقم | المادة | العدد | تقدير (then its %)
     * Everything else stays appended in original order.
     */
    private static List<TableColumn<?, ?>> reorderQualitativeSubjectColumns(List<TableColumn<?, ?>> cols) {
        // Orders the columns without moving the absence column after the count.
        return reorderQualitativeSubjectColumns(cols, false);
    }

    /**
     * @param includeAbsentAfterCount if true: places غائب right after العدد, before the 5 grade sets (ضعيف..ممتاز)
     */
    private static List<TableColumn<?, ?>> reorderQualitativeSubjectColumns(List<TableColumn<?, ?>> cols, boolean includeAbsentAfterCount) {
        // Builds a new list: number, subject, count, the absence column if requested, then each
        // grade from weakest to best followed by its percentage column, then every remaining
        // column in its original order. The contains checks keep any column from appearing twice,
        // and a null list is returned unchanged.
        if (cols == null) return cols;

        List<TableColumn<?, ?>> ordered = new ArrayList<>();

        // 1) الترقيم أولاً: "الرقم"
        TableColumn<?, ?> cNo = findColByExactHeader(cols, "الرقم");
        if (cNo != null) ordered.add(cNo);

        // 2) المادة ثم العدد
        TableColumn<?, ?> cSubject = findColByExactHeader(cols, "المادة");
        if (cSubject == null) cSubject = findColByExactHeader(cols, "اسم الطالب/ة");
        if (cSubject == null) cSubject = findColByExactHeader(cols, "اسم الطالب");
        if (cSubject != null) ordered.add(cSubject);

        TableColumn<?, ?> cCount = findColByExactHeader(cols, "العدد");
        if (cCount == null) cCount = findColByExactHeader(cols, "عدد الطلاب");
        if (cCount != null) ordered.add(cCount);

        // 3) غائب بعد العدد
        if (includeAbsentAfterCount) {
            TableColumn<?, ?> cAbsent = findColByExactHeader(cols, "غائب");
            if (cAbsent != null && !ordered.contains(cAbsent)) ordered.add(cAbsent);
        }

        // 4) ثم التقديرات (ضعيف..ممتاز)، وكل تقدير تتبعه نسبته
        String[] grades = new String[]{ "ضعيف", "مقبول", "جيد", "جيد جداً", "ممتاز" };
        for (String g : grades) {
            TableColumn<?, ?> gCol = findColByExactHeader(cols, g);
            if (gCol != null && !ordered.contains(gCol)) ordered.add(gCol);

            TableColumn<?, ?> pCol = findPctColForGrade(cols, g);
            if (pCol == null && gCol != null) {
                // Fallback: a bare "٪" column directly after the grade column in the original
                // list. For example, [المادة, ممتاز, ٪, جيد, ٪, العدد] becomes [المادة, العدد,
                // جيد, ٪, ممتاز, ٪].
                int gi = cols.indexOf(gCol);
                if (gi >= 0 && gi + 1 < cols.size()) {
                    TableColumn<?, ?> cand = cols.get(gi + 1);
                    String nh = normalizeQualitativeSubjectHeader(cand == null ? "" : cand.getText());
                    if ("النسبة".equals(nh)) pCol = cand;
                }
            }
            if (pCol != null && !ordered.contains(pCol)) ordered.add(pCol);
        }

        // 5) fallback: أي أعمدة لم يتم ترتيبها تُضاف بعد المرتب (لا نفقد أي عمود)
        for (TableColumn<?, ?> c : cols) {
            if (c != null && !ordered.contains(c)) ordered.add(c);
        }
        return ordered;
    }

    /* =========================
       Qualitative distribution models
       ========================= */

    private static class GradeSubjectDist {
        /**
         * Subjects in row order, each with a counts array indexed like gradeLabels.
         */
        final List<String> subjects = new ArrayList<>();
        final LinkedHashMap<String, int[]> countsBySubject = new LinkedHashMap<>();
        final List<String> gradeLabels = new ArrayList<>();
    }

    /**
     * Same shape as GradeSubjectDist, but with parallel double values and display texts for each
     * subject.
     */
    private static class GradeSubjectHeatmapDist {
        final List<String> subjects = new ArrayList<>();
        final LinkedHashMap<String, double[]> valuesBySubject = new LinkedHashMap<>();
        final LinkedHashMap<String, String[]> textBySubject = new LinkedHashMap<>();
        final List<String> gradeLabels = new ArrayList<>();
    }
}
