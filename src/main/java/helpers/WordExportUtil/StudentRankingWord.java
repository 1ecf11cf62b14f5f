/*
 * Builds Word (.docx) files with Apache POI from a JavaFX table or from per-student records. It
 * produces three kinds of output: a ranking or score report, a batch of guardian letters, and a
 * batch of thanks certificates. Each export creates a fresh XWPFDocument, sizes the page through
 * setupPage, adds an in-body official header table and then the content, and writes the file only
 * at the end. All layout comes from public static fields shared by every export, so changing one
 * field affects all later exports. Paragraph direction and logical START/END alignment are
 * resolved in applyParagraphDirectionAndAlign. Runs are styled by setRunFont plus raw OOXML
 * properties, so Arabic complex-script text gets the same size, bold and font as Latin text.
 */
package helpers.WordExportUtil;

import helpers.Student;
import helpers.UnifiedExportData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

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
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJcTable;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageOrientation;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblLayoutType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;

/**
 * Static-only utility: the private constructor blocks instances, and every export reads the public
 * static style fields at call time rather than taking them as parameters.
 */
public class StudentRankingWord {

    // ===== DTO =====
    public static class StudentDocItem {
        public final String name;
        /**
         * Already formatted average text; it is written verbatim into letters and certificates and
         * never passes through formatValue.
         */
        public final String gpaText;
        public final String grade;
        public StudentDocItem(String name, String gpaText, String grade) {
            this.name = name;
            this.gpaText = gpaText;
            this.grade = grade;
        }
    }

    // =========================
// 1) إعدادات ستايل وورد القابلة للتعديل (Constants)
// =========================

// ===== إعداد عام =====
public static boolean DOC_RTL = true;      // تفعيل RTL على مستوى الفقرة/الخلايا
/**
 * Only takes effect together with DOC_RTL; when both are true, tables get bidiVisual so their
 * first cell is drawn at the right edge.
 */
public static boolean TABLE_BIDI_VISUAL = true; // يجعل الجدول يمتد RTL (عند الرغبة)

// ===== إعدادات الصفحة =====
public static int PAGE_MARGIN_TWIPS = 720;      // 0.5 inch=720, 1 inch=1440
/**
 * Read only by setupPage; both batch exports set it to false around their setupPage call and then
 * restore it, so they are always portrait.
 */
public static boolean PAGE_LANDSCAPE_A4 = false; // true=عرضي, false=عمودي

// ===== ستايل عام =====
public static String FONT_AR = "Cairo";

/**
 * حجم موحد بالنقاط (pt) لنصوص الجداول والهيدر وعنوان التقرير.
 */
public static int UNIFIED_FONT_SIZE = 10;

/** أحجام العنوان والهيدر والجدول تأخذ القيمة الموحدة عند تحميل الكلاس */
public static int REPORT_TITLE_SIZE = UNIFIED_FONT_SIZE;
/**
 * Used for the optional second title line; the first line uses REPORT_TITLE_SIZE.
 */
public static int REPORT_SUBTITLE_SIZE = UNIFIED_FONT_SIZE;

/**
 * Size for the official header's right and left text blocks and for the logo fallback text.
 */
public static int HEADER_FONT_SIZE = UNIFIED_FONT_SIZE;
/**
 * Size for ranking data cells only; the ranking header row is written at a literal 10 pt instead.
 */
public static int TABLE_FONT_SIZE = UNIFIED_FONT_SIZE;

/** أحجام النصوص داخل مستندات الخطابات/الشهادات (بالنقاط pt) */
public static int DOCUMENT_BODY_FONT_SIZE = 14;
/**
 * Label and value sizes for the two-cell result card on certificates, written by
 * addCellCenteredBlock.
 */
public static int DOCUMENT_LABEL_FONT_SIZE = 12;
public static int DOCUMENT_VALUE_FONT_SIZE = 16;
public static int DOCUMENT_BANNER_TITLE_SIZE = 14;
public static int DOCUMENT_BANNER_SUBTITLE_SIZE = 12;
/**
 * Size of the student name inside the certificate name box.
 */
public static int DOCUMENT_NAME_FONT_SIZE = 28;
/**
 * Used for the leader and stamp labels and for the closing administration line in both batch
 * exports.
 */
public static int SIGNATURE_FONT_SIZE = 14;

/**
 * Colors are six-digit RRGGBB hex without '#', passed straight to POI setColor/setFill; this one
 * draws ranking and card grids and the certificate header separator.
 */
public static String BORDER_COLOR = "CBD5E1";
public static String HEADER_LINE_COLOR = "9CA3AF";
/**
 * Reused beyond the ranking header fill: it also colors the certificate top bar, the title banner
 * and the name box border.
 */
public static String TABLE_HEADER_BG = "1F4E79";
public static String TABLE_HEADER_FG = "FFFFFF";
/**
 * Fill for even-index data rows (the first, third and so on) and for both cells of the certificate
 * result card.
 */
public static String STRIPE_BG = "F3F6FA";
public static String TEXT_COLOR = "111827";

/**
 * Applied to all four sides of every ranking cell, in twips (1/1440 inch).
 */
public static int CELL_PADDING_TWIPS = 70;

/**
 * Passed to XWPFTableRow.setHeight for the ranking table's header row; data rows use
 * DATA_ROW_HEIGHT below.
 */
public static int HEADER_ROW_HEIGHT = 350; // twips
public static int DATA_ROW_HEIGHT = 320;   // twips

/**
 * When true the ranking header row gets the tblHeader flag, so Word repeats it at the top of each
 * page the table spans.
 */
public static boolean REPEAT_HEADER_ROW = true;
/**
 * When true, applySmartColumnWidths sets per-column twip widths after the ranking table is filled.
 */
public static boolean SMART_COLUMN_WIDTHS = true;

/**
 * When true, formatValue prints whole numbers without decimals, e.g. 92.0 becomes "92".
 */
public static boolean TRIM_DECIMAL_ZERO = true;
/**
 * Digits after the point for non-whole numbers in formatValue, with negatives treated as 0; e.g.
 * 87.64 prints "87.6".
 */
public static int DECIMAL_PLACES = 1;

// ===== هيدر رسمي (داخل المستند) =====
public static boolean OFFICIAL_HEADER_ENABLED = true;
/**
 * Loaded from the classpath by addHeaderLogo; a leading '/' makes the path absolute from the
 * classpath root. If it cannot be read, a bold text fallback is shown instead.
 */
public static String HEADER_LOGO_RESOURCE = "/images/moe.png";
/**
 * Converted by mmToEmu, e.g. 36 mm becomes 1,296,000 EMU wide and the 18 mm height becomes 648,000
 * EMU.
 */
public static int HEADER_LOGO_WIDTH_MM = 36;
public static int HEADER_LOGO_HEIGHT_MM = 18;

/**
 * The first two right-block lines; addHeaderRightBlock prints both in bold.
 */
public static String HEADER_RIGHT_LINE_1 = "المملكة العربية السعودية";
public static String HEADER_RIGHT_LINE_2 = "وزارة التعليم";
/**
 * Prefixes prepended to the education-department and school values, or to the dot placeholder when
 * those are missing from meta.
 */
public static String HEADER_RIGHT_LINE_3_PREFIX = "";
public static String HEADER_RIGHT_LINE_4_PREFIX = "";

/**
 * Labels for the header's left block; each is followed by its meta value or by HEADER_DOTS.
 */
public static String HEADER_LEFT_DOCNO_LABEL = "الرقم:";
public static String HEADER_LEFT_DATE_LABEL  = "التاريخ:";
public static String HEADER_LEFT_ATTS_LABEL  = "المرفقات:";
/**
 * Placeholder shown after a left-block label whose meta value is blank.
 */
public static String HEADER_DOTS = "...........";

    /**
     * Logical alignment: START and END are mapped to physical left or right in
     * applyParagraphDirectionAndAlign depending on DOC_RTL.
     */
    public enum FlowAlign {
        START,
        CENTER,
        END
    }

    /**
     * Zeroes spacing and all indents. Callers set any spacing they want after this call, because a
     * later call would erase it. Calling it after applyParagraphDirectionAndAlign also clears the
     * start indent set there; every shown call passes an indent of 0.
     */
    private static void tightenPara(XWPFParagraph p) {
        if (p == null) return;
        // إلغاء المسافات الجانبية/الداخلية غير المرغوبة
        p.setSpacingBefore(0);
        p.setSpacingAfter(0);
        p.setSpacingBetween(1.0);

        // إلغاء أي إزاحة يسار/يمين
        p.setIndentationLeft(0);
        p.setIndentationRight(0);

        p.setIndentationFirstLine(0);
    }

    /**
     * Sets or clears bidiVisual only. It is used for the header and signature layout tables so
     * that their cells keep the vertical alignment they were given, unlike applyTableDirection.
     */
    private static void applyTableDirectionOnly(XWPFTable t) {
        if (t == null) return;
        CTTblPr pr = t.getCTTbl().getTblPr();
        if (pr == null) pr = t.getCTTbl().addNewTblPr();

        // With bidiVisual on, cell 0 renders at the right, which is why the header puts its
        // right-hand block in cell 0.
        if (DOC_RTL && TABLE_BIDI_VISUAL) pr.addNewBidiVisual().setVal("1");
        else if (pr.isSetBidiVisual()) pr.unsetBidiVisual();
    }

    /**
     * No instances; everything is static.
     */
    private StudentRankingWord() {}

    // =========================
    // Public API: Full Export
    // =========================

    /**
     * Canonical Word exporter.
     *
     * هذا هو المدخل الموحد لتصدير وورد:
     * - يستقبل TableView (مع UserData WordTableBinding/WordOptions/String)
     * - يبني التقرير من TableView.
     */
    public static void exportWordFromUnifiedData(File outFile, UnifiedExportData unifiedData) throws Exception {
        // Throws NullPointerException with this message when no export data is passed.
        Objects.requireNonNull(unifiedData, "unifiedData is required");
        // The table view is mandatory; title, meta and Word options are read from unifiedData
        // alongside it.
        TableView<?> tableView = unifiedData.wordTableView;
        if (tableView == null) {
            throw new IllegalArgumentException("wordTableView is required for table exports");
        }

        // حافظ على UserData الأصلي (لو موجود) لتجنّب التعارض
        Object oldUserData = null;
        // Remembers whatever user data the table already carries so it can be restored in the
        // finally block.
        try { oldUserData = tableView.getUserData(); } catch (Exception ignored) {}

        try {
            // نمرر binding جاهز عبر UserData لتقرأ منه extractWordOptions
            tableView.setUserData(new UnifiedExportData.WordTableBinding(
                    unifiedData.wordOptions, unifiedData.wordUserDataMarker, unifiedData.wordReportData
            ));

            // Always exports without charts through the shared table path.
            exportInitialAndTable(outFile, unifiedData.reportTitle, unifiedData.meta, tableView, false);
        } finally {
            try { tableView.setUserData(oldUserData); } catch (Exception ignored) {}
        }
    }

    /**
     * Report pipeline in fixed order: page setup, meta defaults, official header, title, ranking
     * table, write. The export mode comes from tableView's user data, not from a parameter.
     */
    public static void exportInitialAndTable(
            File outFile,
            String reportTitle,
            LinkedHashMap<String, String> meta,
            TableView<?> tableView,
            boolean withCharts
    ) throws Exception {
        // The document is closed by try-with-resources, and the output file is opened only after
        // the whole body is built, so a failure while building creates no output file.
        try (XWPFDocument doc = new XWPFDocument()) {

            setupPage(doc);

            // A null meta is replaced by a local map; a non-null caller map is changed in place by
            // the next line.
            if (meta == null) meta = new LinkedHashMap<>();
            // Adds today's date as yyyy/MM/dd under the report-date key unless the caller already
            // supplied one.
            meta.putIfAbsent("تاريخ التقرير", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")));

            // The header is created before the title so it is the first body element.
            if (OFFICIAL_HEADER_ENABLED) {
                addOfficialHeaderInBody(doc, meta);
            }

            addReportTitle(doc, reportTitle);
            addTableFromTableView(doc, tableView,meta);

            // Creates or overwrites outFile with the finished document.
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                doc.write(fos);
            }
        }
    }

    // =========================
    // Page + Header
    // =========================

    private static void setupPage(XWPFDocument doc) {
        // Reuses the body's section properties when present, otherwise creates them, so margins
        // and size always land in one section.
        CTSectPr sectPr = doc.getDocument().getBody().isSetSectPr()
                ? doc.getDocument().getBody().getSectPr()
                : doc.getDocument().getBody().addNewSectPr();

        CTPageMar mar = sectPr.isSetPgMar() ? sectPr.getPgMar() : sectPr.addNewPgMar();
        // One margin value for all four sides; header and footer distances are fixed at 450 twips
        // and the gutter is zero.
        BigInteger v = BigInteger.valueOf(PAGE_MARGIN_TWIPS);
        mar.setTop(v);
        mar.setBottom(v);
        mar.setLeft(v);
        mar.setRight(v);
        mar.setHeader(BigInteger.valueOf(450));
        mar.setFooter(BigInteger.valueOf(450));
        mar.setGutter(BigInteger.ZERO);

        CTPageSz pgSz = sectPr.isSetPgSz() ? sectPr.getPgSz() : sectPr.addNewPgSz();
        // The two page dimensions in twips are swapped between orientations, and orient is set to
        // match so Word rotates the page.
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
     * Report-style header: no top bar, with a bottom line drawn in HEADER_LINE_COLOR.
     */
    private static void addOfficialHeaderInBody(XWPFDocument doc, LinkedHashMap<String, String> meta) {
        addOfficialHeaderInBody(doc, meta, false);
    }

    /**
     * Certificate style adds a thick top bar before the table and a BORDER_COLOR separator after
     * it. Report style draws its own bottom-border paragraph instead.
     */
    private static void addOfficialHeaderInBody(XWPFDocument doc, LinkedHashMap<String, String> meta, boolean certificateStyle) {
        if (certificateStyle) addHeaderTopBar(doc);

        // One borderless row with three cells: the text block, the logo and the labels. Widths of
        // 35/30/35 percent add up to the full 100 percent table width.
        XWPFTable t = doc.createTable(1, 3);
        setTableWidthPct(t, 100);
        removeTableBorders(t);
        // Fixed layout makes Word honour the set cell widths instead of auto-fitting to content.
        setTableFixedLayout(t);

        setColumnWidthPct(t, 0, 35);
        setColumnWidthPct(t, 1, 30);
        setColumnWidthPct(t, 2, 35);

        XWPFTableRow row = t.getRow(0);
        // A minimum row height of 420 twips; longer blocks still grow the row.
        row.setHeight(420);

        XWPFTableCell cRight = row.getCell(0);
        XWPFTableCell cLogo  = row.getCell(1);
        XWPFTableCell cLeft  = row.getCell(2);

        setCellPadding(cRight, 30);
        setCellPadding(cLogo,  30);
        setCellPadding(cLeft,  30);

        cRight.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
        cLogo.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
        cLeft.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);

        // pickFirst tries the Arabic key and then the English key, and the first non-blank value
        // wins.
        String admin  = pickFirst(meta, "إدارة التعليم", "education_department");
        String school = pickFirst(meta, "اسم المدرسة", "school_name");

        addHeaderRightBlock(
                cRight,
                HEADER_RIGHT_LINE_1,
                HEADER_RIGHT_LINE_2,
                HEADER_RIGHT_LINE_3_PREFIX + (isBlank(admin) ? ".........." : admin),
                HEADER_RIGHT_LINE_4_PREFIX + (isBlank(school) ? ".........." : school)
        );

        addHeaderLogo(cLogo);

        // Left-block values come from single Arabic keys only, with no English alternative.
        String docNo = pickFirst(meta, "الرقم");
        String date  = pickFirst(meta, "التاريخ");
        String atts  = pickFirst(meta, "المرفقات");

        addHeaderLeftBlock(
                cLeft,
                HEADER_LEFT_DOCNO_LABEL, isBlank(docNo) ? HEADER_DOTS : docNo,
                HEADER_LEFT_DATE_LABEL,  isBlank(date)  ? HEADER_DOTS : date,
                HEADER_LEFT_ATTS_LABEL,  isBlank(atts)  ? HEADER_DOTS : atts
        );

        // Direction is applied after the cells are filled; it leaves their TOP alignment
        // unchanged.
        applyTableDirectionOnly(t);

        if (certificateStyle) {
            addHeaderSeparatorLine(doc);
        } else {
            // An empty paragraph whose bottom border forms the rule under the header. Border sz is
            // in eighths of a point, so 6 gives 0.75 pt, and space 2 is the gap in points.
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

    /**
     * Draws a thick bar as the bottom border of an empty paragraph placed above the header table:
     * sz 30 is 3.75 pt, in the header fill color.
     */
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

    /**
     * Same thin 0.75 pt rule as the report header line, but in BORDER_COLOR, used under
     * certificate headers.
     */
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
            p.setSpacingAfter(i == lines.length - 1 ? 0 : 6);

            XWPFRun r = p.createRun();
            boolean bold = (i <= 1);
            int size = (i == 0) ? HEADER_FONT_SIZE : HEADER_FONT_SIZE;
            setRunFont(r, FONT_AR, size, bold, TEXT_COLOR);
            // Adds sz and szCs on top of setRunFont so the size also applies to the Arabic
            // complex-script text.
            forceRunSize(r, size);
            r.setText(safe(lines[i]));
        }
    }

    /**
     * Replaces the cell's contents with three label/value paragraphs in the given order.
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
     * Writes the label and the value as separate runs. A value that is digits and symbols without
     * Arabic letters becomes an en-US run with Western digits, e.g. "١٢/٣" prints "12/3".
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
     * Centers the logo picture. When the resource is missing or loading fails, a bold text
     * fallback in a fixed color is written instead.
     */
    private static void addHeaderLogo(XWPFTableCell cell) {
        clearCell(cell);
        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        tightenPara(p);

        try (InputStream is = StudentRankingWord.class.getResourceAsStream(HEADER_LOGO_RESOURCE)) {
            if (is == null) {
                XWPFRun r = p.createRun();
                setRunFont(r, FONT_AR, HEADER_FONT_SIZE, true, "22A699");
                r.setText("وزارة التعليم");
                return;
            }
            XWPFRun r = p.createRun();
            // Embedded as PNG, with width and height converted from millimetres to EMU.
            r.addPicture(
                    is,
                    Document.PICTURE_TYPE_PNG,
                    "moe.png",
                    mmToEmu(HEADER_LOGO_WIDTH_MM),
                    mmToEmu(HEADER_LOGO_HEIGHT_MM)
            );
        } catch (Exception ex) {
            // The exception path writes the same fallback text as the missing-resource path.
            XWPFRun r = p.createRun();
            setRunFont(r, FONT_AR, HEADER_FONT_SIZE, true, "22A699");
            r.setText("وزارة التعليم");
        }
    }

    // =========================
    // Title
    // =========================

    private static void addReportTitle(XWPFDocument doc, String title) {
        // عنوان مركزي + سطر ثاني بنفس الأسلوب، مع تثبيت الحجم/العريض مباشرة على الـ runs.
        XWPFParagraph p = doc.createParagraph();
        // The title paragraph is centered with 140 twips of space before and after.
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        p.setSpacingBefore(140);
        p.setSpacingAfter(140);
        clearRuns(p);

        String raw = safe(title);
        // The -1 limit keeps empty trailing parts; only the first two lines are used and any
        // further lines are dropped.
        String[] lines = raw.split("\\r?\\n", -1);
        String line1 = lines.length > 0 ? normalizeLastPeriodFilterLine(lines[0]) : "";
        String line2 = lines.length > 1 ? normalizeLastPeriodFilterLine(lines[1]) : "";

        String marker = "- العام ";
        // lastIndexOf picks the final occurrence of the year marker, so only the text after it is
        // treated as the year.
        int idx = line1.lastIndexOf(marker);
        if (idx >= 0) {
            // The first part keeps the marker including its trailing space; the rest becomes a
            // separate numeric run. For example, a year part of "٢٣" prints as "23".
            String beforeYear = line1.substring(0, idx + marker.length());
            String yearPart = line1.substring(idx + marker.length());

            XWPFRun r1a = p.createRun();
            setRunFont(r1a, FONT_AR, REPORT_TITLE_SIZE, true, TEXT_COLOR);
            // setRunFont already sets the size. forceRunSize and forceRunBold add sz/szCs and
            // b/bCs so the Arabic complex-script text is also sized and bold.
            r1a.setFontSize(REPORT_TITLE_SIZE);
            forceRunSize(r1a, REPORT_TITLE_SIZE);
            forceRunBold(r1a);
            r1a.setText(beforeYear);

            XWPFRun r1b = p.createRun();
            // setRunEnglishNumber writes the text itself, so this run needs no separate setText.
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

        // سطر ثاني (اختياري)
        if (line2 != null && !line2.trim().isEmpty()) {
            // A line-break run keeps both lines in one paragraph, so they share its centering and
            // spacing.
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
     * Returns trimmed text. Only a line that mentions the last-period phrase and also contains
     * both the semester and period words is rewritten: its semester label changes from "last
     * period" to "all", in either of the two spacing forms.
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
     * Size is in half-points, so 10 pt writes 20. sz covers normal text and szCs covers
     * complex-script text. Any error is swallowed so that styling cannot abort an export.
     */
    private static void forceRunSize(XWPFRun r, int sizePt) {
        try {
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr pr =
                    r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHpsMeasure sz = pr.addNewSz();
            sz.setVal(BigInteger.valueOf(sizePt * 2L));
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHpsMeasure szCs = pr.addNewSzCs();
            szCs.setVal(BigInteger.valueOf(sizePt * 2L));
        } catch (Throwable ignored) {}
    }

    
    /**
     * Sets both b and bCs, so bold applies to Latin and to complex-script Arabic runs; errors are
     * ignored as in forceRunSize.
     */
    private static void forceRunBold(XWPFRun r) {
        try {
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr pr =
                    r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff b = pr.addNewB();
            b.setVal("1");
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff bCs = pr.addNewBCs();
            bCs.setVal("1");
        } catch (Throwable ignored) {}
    }

    // =========================
    // Table (Ranking Export)
    // =========================

    private static UnifiedExportData.WordOptions extractWordOptions(TableView<?> tv) {
        // Resolution order: the binding's options, then the binding's marker, then a WordOptions
        // stored directly, then any other object's string form, and finally "SCORES".
        if (tv == null) return null;
        Object ud = tv.getUserData();
        if (ud instanceof UnifiedExportData.WordTableBinding binding) {
            if (binding.options != null) return binding.options;
            // A marker alone is wrapped in a new WordOptions in the same way as a plain string
            // value.
            if (binding.marker != null) return new UnifiedExportData.WordOptions(binding.marker, null);
        }
        if (ud instanceof UnifiedExportData.WordOptions o) return o;
        // Any other user data object becomes a mode through String.valueOf; this includes a
        // binding that has neither options nor marker.
        if (ud != null) return new UnifiedExportData.WordOptions(String.valueOf(ud), null);
        // With no user data at all, the mode defaults to "SCORES".
        return new UnifiedExportData.WordOptions("SCORES", null);
    }

    /**
     * The subject key for a column: trimmed non-empty String user data wins, otherwise the trimmed
     * header text, otherwise "". Grade mode uses it to look up per-subject grades.
     */
    private static String exportColumnKey(TableColumn<?, ?> col) {
        if (col != null) {
            Object ud = col.getUserData();
            if (ud instanceof String s) {
                String key = s.trim();
                if (!key.isEmpty()) return key;
            }
            String text = col.getText();
            if (text != null) return text.trim();
        }
        return "";
    }

    /**
     * Guards against a null table and delegates to the ranking table builder.
     */
    private static void addTableFromTableView(XWPFDocument doc, TableView<?> tv, LinkedHashMap<String, String> meta) {
        if (tv == null) return;
        addRankingPageTableFromTableView(doc, tv,meta);
    }

    /**
     * Matches header texts to known roles; if a role appears twice, the later column wins. Widths
     * are in twips, e.g. [#, name, GPA, grade] gives 900 + 3600 + 1300 + 1600 = 7400.
     */
    private static void applySmartColumnWidths(XWPFTable t, List<TableColumn<?, ?>> cols) {
        if (t == null || cols == null || cols.isEmpty()) return;

        int idxNo = -1;
        int idxName = -1;
        int idxClassRank = -1;
        int idxGradeRank = -1;
        int idxGpa = -1;
        int idxGrade = -1;

        for (int i = 0; i < cols.size(); i++) {
            String h = cols.get(i) == null || cols.get(i).getText() == null ? "" : cols.get(i).getText().trim();
            if (h.equals("الرقم") || h.equals("#")) idxNo = i;
            else if (h.equals("اسم الطالب") || h.equals("اسم الطالبة") || h.equals("اسم الطالب/ة") || h.equals("الاسم")) idxName = i;
            else if (h.equals("ترتيب الفصل")) idxClassRank = i;
            else if (h.equals("ترتيب الصف")) idxGradeRank = i;
            else if (h.equals("المعدل") || h.equals("المتوسط") || h.equals("النسبة") || h.equals("GPA")) idxGpa = i;
            else if (h.equals("التقدير")) idxGrade = i;
        }

        int n = cols.size();
        int[] widths = new int[n];
        // Unrecognised columns get the 1800-twip default.
        for (int i = 0; i < n; i++) widths[i] = 1800; // default

        if (idxNo >= 0) widths[idxNo] = 900;
        if (idxName >= 0) widths[idxName] = 3600;   // أكبر عمود
        if (idxClassRank >= 0) widths[idxClassRank] = 1400;
        if (idxGradeRank >= 0) widths[idxGradeRank] = 1400;
        if (idxGpa >= 0) widths[idxGpa] = 1300;
        if (idxGrade >= 0) widths[idxGrade] = 1600;

        // Each width is written to that column's cell in every row.
        for (int i = 0; i < n; i++) setColumnWidthDxa(t, i, widths[i]);
    }

    /**
     * Builds the ranking grid. It has one header row from the visible leaf columns, then one row
     * per table item, with striped fills and per-column value formatting chosen by the export
     * mode.
     */
    private static void addRankingPageTableFromTableView(XWPFDocument doc, TableView<?> tv,LinkedHashMap<String, String> meta) {
        if (tv == null) return;

        UnifiedExportData.WordOptions ctx = extractWordOptions(tv);
        // A null options object falls back to the "SCORES" mode.
        String mode = (ctx == null) ? "SCORES" : ctx.mode;

        // Only visible leaf columns are exported; nested column headers are flattened in order.
        List<TableColumn<?, ?>> cols = getVisibleLeafColumns(tv.getColumns());
        List<?> items = tv.getItems();
        // Adds one header row to the item count. Zero items gives a header-only table, and zero
        // visible columns still creates a one-column table with empty cells.
        int rowCount = (items == null ? 0 : items.size()) + 1;
        int colCount = Math.max(cols.size(), 1);

        XWPFTable t = doc.createTable(rowCount, colCount);
        setTableWidthPct(t, 100);
        setTableBorders(t, BORDER_COLOR);
        setTableFixedLayout(t);
        try {
            // Centering is wrapped in a catch so a failure here does not stop the export.
            t.setTableAlignment(TableRowAlign.CENTER);
        } catch (Throwable ignored) {
        }

        // Header
        XWPFTableRow header = t.getRow(0);
        // Header height is set first, then the row may be flagged to repeat on each page.
        header.setHeight(HEADER_ROW_HEIGHT);
        if (REPEAT_HEADER_ROW) makeHeaderRepeat(header);

        for (int c = 0; c < cols.size(); c++) {
            XWPFTableCell cell = header.getCell(c);
            setCellShading(cell, TABLE_HEADER_BG);
            setCellPadding(cell, CELL_PADDING_TWIPS);

            String hRaw = cols.get(c).getText();
            // Any header that reduces to the number label after bidi-mark and whitespace stripping
            // is printed in its plain form.
            String h = isNumberHeader(hRaw) ? "الرقم" : safe(hRaw);
            // الرؤوس بحجم ثابت 10pt
            setCellTextFlow(cell, h, true, 10, TABLE_HEADER_FG, FlowAlign.CENTER, 0);
        }

        // Body
        if (items != null) {
            // Data row r goes into table row r + 1, because row 0 is the header.
            for (int r = 0; r < items.size(); r++) {
                Object item = items.get(r);
                XWPFTableRow row = t.getRow(r + 1);
                row.setHeight(DATA_ROW_HEIGHT);
                // Even indices are striped, so the first data row is shaded and the second is
                // white.
                boolean stripe = (r % 2 == 0);

                for (int c = 0; c < cols.size(); c++) {
                    XWPFTableCell cell = row.getCell(c);
                    setCellShading(cell, stripe ? STRIPE_BG : "FFFFFF");
                    setCellPadding(cell, CELL_PADDING_TWIPS);

                    // A raw TableColumn is used so getCellObservableValue accepts the item typed
                    // as Object.
                    TableColumn col = cols.get(c);
                    Object v = null;
                    ObservableValue<?> obs = null;
                    // The cell value comes through the column's value factory. Exceptions are
                    // ignored, and a missing value formats as "".
                    try { obs = col.getCellObservableValue(item); } catch (Exception ignored) {}
                    if (obs != null) v = obs.getValue();

                    // محاذاة افتراضية: CENTER، وعمود "اسم الطالب/ة" بمحاذاة END
                    String hdr = col.getText()==null ? "" : col.getText().trim();
                    // Only a header exactly equal to the combined student-name label gets END
                    // alignment; every other column is centered.
                    FlowAlign alignment = "اسم الطالب/ة".equals(hdr) ? FlowAlign.END : FlowAlign.CENTER;

                    String cellText = formatValue(v);

                    // In GRADE or GRADES mode (case-insensitive), from the third column on, a
                    // Student row's text is replaced by subjectGradeProperty for that column's
                    // key, and a blank grade shows "-". Non-Student items keep their formatted
                    // value.
                    if ("GRADE".equalsIgnoreCase(mode) || "GRADES".equalsIgnoreCase(mode)) {
                        // أول عمودين (الرقم + الاسم) يبقيان كما هما؛ بقية الأعمدة تُقرأ تقديراتها من كائن الطالب
                        if (c >= 2 && item instanceof Student st) {
                            String key = exportColumnKey(col);
                            String g = st.subjectGradeProperty(key).getValue();
                            cellText = (g == null || g.trim().isEmpty()) ? "-" : g.trim();
                        }
                    }

                    // عمود الفصل: الأرقام فقط (بدون "الفصل")
                    if ("الفصل".equals(hdr)) {
                        // Class column: digits only. formatFaselCellText has already converted
                        // them to Western digits, so no second conversion is applied.
                        cellText = formatFaselCellText(cellText);
                        setCellTextFlow(cell, cellText, false, TABLE_FONT_SIZE, TEXT_COLOR, FlowAlign.CENTER, 0);
                    } else {
                        // All other cells have Arabic-Indic and extended digits converted to
                        // Western digits before writing.
                        setCellTextFlow(cell, toEnglishDigits(cellText), false, TABLE_FONT_SIZE, TEXT_COLOR, alignment, 0);
                    }
                }
            }
        }

        // Widths are applied after the cells are filled; they only set each cell's tcW.
        if (SMART_COLUMN_WIDTHS) applySmartColumnWidths(t, cols);

        // Besides direction, applyTableDirection centers every cell vertically.
        applyTableDirection(t);
    }

    /**
     * Keeps only the digits, e.g. "الفصل ٣" gives "3". Empty input gives "", "-" stays "-", and
     * text with no digits is returned whole with any digits converted.
     */
    private static String formatFaselCellText(String raw) {
        String s = safe(raw).trim();
        if (s.isEmpty()) return "";
        if ("-".equals(s)) return "-";
        // استخراج الأرقام فقط (بدون "الفصل" أو أي نصوص)
        String n = s.replaceAll("[^0-9٠-٩۰-۹]", "");
        n = safe(toEnglishDigits(n)).trim();
        if (n.isEmpty()) return safe(toEnglishDigits(s)).trim();
        return n;
    }

    // =========================
    // Direction / Alignment
    // =========================

    private static void applyParagraphDirectionAndAlign(XWPFParagraph p, FlowAlign align, int indentStartTwips) {
        if (p == null) return;

        CTPPr ppr = p.getCTP().isSetPPr() ? p.getCTP().getPPr() : p.getCTP().addNewPPr();

        // Direction
        if (DOC_RTL) {
            // In RTL the start side is the right, so the requested start indent goes there and a
            // negative value is clamped to 0.
            ppr.addNewBidi().setVal("1");
            p.setIndentationRight(Math.max(0, indentStartTwips));
            p.setIndentationLeft(0);
        } else {
            if (ppr.isSetBidi()) ppr.unsetBidi();
            p.setIndentationLeft(Math.max(0, indentStartTwips));
            p.setIndentationRight(0);
        }

        // Alignment (POI Alignment + STJc في CTPPr)
        if (!ppr.isSetJc()) ppr.addNewJc();

        if (align == FlowAlign.CENTER) {
            // Alignment is written to the raw CTPPr jc and also through POI's setAlignment, so
            // both stay in agreement.
            ppr.getJc().setVal(STJc.CENTER);
            p.setAlignment(ParagraphAlignment.CENTER);
        } else if (align == FlowAlign.END) {
            // In RTL, END is the left edge.
            if (DOC_RTL) {
                ppr.getJc().setVal(STJc.LEFT);
                p.setAlignment(ParagraphAlignment.LEFT);
            } else {
                ppr.getJc().setVal(STJc.RIGHT);
                p.setAlignment(ParagraphAlignment.RIGHT);
            }
        } else { // START
            if (DOC_RTL) {
                ppr.getJc().setVal(STJc.RIGHT);
                p.setAlignment(ParagraphAlignment.RIGHT);
            } else {
                ppr.getJc().setVal(STJc.LEFT);
                p.setAlignment(ParagraphAlignment.LEFT);
            }
        }

        // Run direction
        for (XWPFRun r : p.getRuns()) {
            // Only runs present at call time get rtl. Most callers create runs afterwards, and
            // those receive rtl from setRunFont instead.
            if (r == null) continue;
            CTRPr rpr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
            if (DOC_RTL) rpr.addNewRtl().setVal("1");
        }
    }

    /**
     * Applies bidiVisual like applyTableDirectionOnly and also forces CENTER vertical alignment on
     * every cell.
     */
    private static void applyTableDirection(XWPFTable t) {
        if (t == null) return;
        CTTblPr pr = t.getCTTbl().getTblPr();
        if (pr == null) pr = t.getCTTbl().addNewTblPr();

        if (DOC_RTL && TABLE_BIDI_VISUAL) {
            pr.addNewBidiVisual().setVal("1");
        } else if (pr.isSetBidiVisual()) {
            pr.unsetBidiVisual();
        }

        // محاذاة عمودية ثابتة: CENTER داخل كل خلية
        for (XWPFTableRow row : t.getRows()) {
            for (XWPFTableCell cell : row.getTableCells()) {
                cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
            }
        }
    }

    /**
     * Writes into the cell's first paragraph only, replacing its runs. Numeric-looking text
     * becomes an en-US run; anything else uses the Arabic font.
     */
    private static void setCellTextFlow(
            XWPFTableCell cell,
            String text,
            boolean bold,
            int size,
            String colorHex,
            FlowAlign align,
            int indentStartTwips
    ) {
        XWPFParagraph p = firstParagraph(cell);
        clearRuns(p);
        // تباعد أسطر 1.0 + إلغاء أي مسافات إضافية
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
     * Sets the same font name on the ascii, hAnsi, cs and eastAsia slots, so Arabic and Latin
     * characters share one font. A blank font falls back to FONT_AR, and a null color leaves the
     * color unset.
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

        if (DOC_RTL) {
            // Under DOC_RTL the run is marked right-to-left.
            pr.addNewRtl().setVal("1");
        }
    }

    // =========================
    // Helpers: Number digits + run fonts
    // =========================

    private static void setRunEnglishNumber(XWPFRun run, String text, int size, boolean bold, String colorHex) {
        setRunFont(run, FONT_AR, size, bold, colorHex);

        try {
            CTRPr pr = run.getCTR().isSetRPr() ? run.getCTR().getRPr() : run.getCTR().addNewRPr();

            // Mark run language as en-US
            CTLanguage lang = pr.addNewLang();
            lang.setVal("en-US");
        } catch (Exception ignored) {}

        run.setText(toEnglishDigits(text == null ? "" : text), 0);
    }

    /**
     * True only for non-blank text that has a digit or percent sign and no Arabic letters;
     * Arabic-Indic digits and separators are excluded from the letter check. E.g. "95%" and "١٢"
     * are true, while "الفصل 3" is false.
     */
    private static boolean shouldUseEnglishNumberRun(String text) {
        String s = safe(text).trim();
        if (s.isEmpty()) return false;

        // contains any digit/percent
        if (!s.matches(".*[0-9٠-٩۰-۹%٪].*")) return false;

        // if contains arabic letters, treat as mixed ar text
        if (s.matches(".*[\\u0600-\\u06FF&&[^\\u0660-\\u0669\\u066A\\u066B\\u066C]]+.*")) return false;

        return true;
    }

    // =========================
    // Table utils
    // =========================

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
     * Numbers are formatted with Locale.US, so the decimal point is always '.'; other values are
     * trimmed strings.
     */
    private static String formatValue(Object v) {
        if (v == null) return "";
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            // A 1e-9 tolerance treats near-integers such as 3.0000000001 as whole and prints "3".
            if (TRIM_DECIMAL_ZERO && Math.abs(d - Math.rint(d)) < 1e-9) return String.format(Locale.US, "%.0f", d);
            return String.format(Locale.US, "%." + Math.max(0, DECIMAL_PLACES) + "f", d);
        }
        String s = String.valueOf(v).trim();
        // The literal text "null" in any case prints as empty.
        return s.equalsIgnoreCase("null") ? "" : s;
    }

    /**
     * A CLEAR pattern with a fill gives a solid background in the given color.
     */
    private static void setCellShading(XWPFTableCell cell, String fillHex) {
        CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
        CTShd shd = tcPr.isSetShd() ? tcPr.getShd() : tcPr.addNewShd();
        shd.setVal(STShd.CLEAR);
        shd.setFill(fillHex);
    }

    /**
     * OOXML percentage width is in fiftieths of a percent, so 100 writes 5000 and 90 writes 4500.
     */
    private static void setTableWidthPct(XWPFTable table, int pct) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        CTTblWidth w = pr.isSetTblW() ? pr.getTblW() : pr.addNewTblW();
        w.setType(STTblWidth.PCT);
        w.setW(BigInteger.valueOf(pct * 50L));
    }

    /**
     * Fixed layout stops Word from resizing columns to fit their content.
     */
    private static void setTableFixedLayout(XWPFTable table) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        CTTblLayoutType layout = pr.isSetTblLayout() ? pr.getTblLayout() : pr.addNewTblLayout();
        layout.setType(STTblLayoutType.FIXED);
    }

    /**
     * All six edges, outer and inner, get the same single line.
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
     * Border size is in eighths of a point, so 8 is a 1 pt line.
     */
    private static void setBorder(CTBorder b, String hexColor) {
        b.setVal(STBorder.SINGLE);
        b.setSz(BigInteger.valueOf(8));
        b.setColor(hexColor);
    }

    /**
     * Sets all six edges to NONE, used for the layout-only header, banner and signature tables.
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
     * Writes a percentage width into the given column's cell in every row; rows with fewer cells
     * are skipped.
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
     * Same as setColumnWidthPct but in twips (dxa), with negative widths clamped to 0.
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
     * The tblHeader flag makes this row repeat at the top of each page; errors are ignored.
     */
    private static void makeHeaderRepeat(XWPFTableRow row) {
        try {
            CTTrPr trPr = row.getCtRow().isSetTrPr() ? row.getCtRow().getTrPr() : row.getCtRow().addNewTrPr();
            trPr.addNewTblHeader().setVal("1");
        } catch (Throwable ignored) {}
    }

    /**
     * Sets all four cell margins in twips; any error is swallowed so the export continues.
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

    // =========================
    // Misc utils
    // =========================

    private static void clearRuns(XWPFParagraph p) {
        // Removes runs from the end backwards so that the remaining indices stay valid.
        for (int i = p.getRuns().size() - 1; i >= 0; i--) p.removeRun(i);
    }

    /**
     * Returns the existing first paragraph, or adds one when the cell has none.
     */
    private static XWPFParagraph firstParagraph(XWPFTableCell cell) {
        if (cell.getParagraphs() == null || cell.getParagraphs().isEmpty()) return cell.addParagraph();
        return cell.getParagraphs().get(0);
    }

    /**
     * Removes every paragraph from the end backwards, so the content added next starts at the top
     * of the cell without a leftover blank line.
     */
    private static void clearCell(XWPFTableCell cell) {
        int pc = cell.getParagraphs().size();
        for (int i = pc - 1; i >= 0; i--) cell.removeParagraph(i);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Returns the trimmed value of the first key whose value is non-blank, or "" if none is. The
     * map must be non-null.
     */
    private static String pickFirst(Map<String, String> map, String... keys) {
        for (String k : keys) {
            String v = map.get(k);
            if (!isBlank(v)) return v.trim();
        }
        return "";
    }

    /**
     * Null becomes "", and every other value is trimmed.
     */
    private static String safe(String s) {
        return (s == null) ? "" : s.trim();
    }

    /**
     * Strips the RLM, LRM, LRE, RLE and PDF marks and all whitespace before comparing, so a header
     * padded with bidi marks or spaces still matches the number label.
     */
    private static boolean isNumberHeader(String s) {
        if (s == null) return false;
        String n = s;
        n = n.replace("\u200F", "")
                .replace("\u200E", "")
                .replace("\u202A", "").replace("\u202B", "").replace("\u202C", "");
        n = n.replaceAll("\\s+", "");
        return "الرقم".equals(n);
    }

    /**
     * Maps Arabic-Indic and extended Arabic-Indic digits to 0-9 and the Arabic decimal separator
     * to '.'; every other character passes through unchanged.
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

                // الفاصلة العشرية العربية ٫ تتحول إلى نقطة انجليزية .
                case '٫': out.append('.'); break;

                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * 914400 EMU per inch divided by 25.4 mm per inch gives 36000 EMU per mm, e.g. 18 mm becomes
     * 648,000.
     */
    private static int mmToEmu(int mm) {
        return (int) Math.round((mm / 25.4d) * 914400d);
    }
    /**
     * تصدير إشعار ولي الأمر بنفس تصميم/ترتيب الشهادات.
     *
     * ترتيب الصفحة:
     * 1) تكرار هيدر المدرسة الرسمي (داخل المستند)
     * 2) عنوان الإشعار داخل شريط
     * 3) التحية ونص الإشعار (الاسم + المعدل + التقدير)
     * 4) فقرات الدعم والخاتمة
     * 5) توقيع قائد المدرسة + ختم المدرسة (جدول شفاف داخل المستند)
     * 6) سطر "إدارة المدرسة"
     */
    @SuppressWarnings("rawtypes")
    public static void exportGuardianLettersBatch(
            File outFile,
            LinkedHashMap<String, String> headerMeta,
            String period,
            String schoolYear,
            List<StudentDocItem> students
    ) throws Exception {
        // A null student list becomes empty; the file is then written with page settings only and
        // no letters.
        if (outFile == null) throw new IllegalArgumentException("outFile is required");
        if (students == null) students = Collections.emptyList();

        try (XWPFDocument doc = new XWPFDocument()) {
            // الإشعار: عمودي
            boolean oldLandscape = PAGE_LANDSCAPE_A4;
            // Forces portrait only for the setupPage call, the only code that reads the flag, and
            // restores the caller's value immediately afterwards.
            PAGE_LANDSCAPE_A4 = false;
            setupPage(doc);
            PAGE_LANDSCAPE_A4 = oldLandscape;

            // Each student gets a full letter on its own page.
            for (int i = 0; i < students.size(); i++) {
                StudentDocItem s = students.get(i);

                // 1) تكرار هيدر المدرسة (داخل المستند)
                addOfficialHeaderInBody(doc, (headerMeta == null ? new LinkedHashMap<>() : headerMeta), true);

                // 2) عنوان الإشعار
                addCertificateTitleBanner(doc, "إشعار ولي أمر الطالب", null);

                // مسافة صغيرة بعد عنوان الإشعار
                XWPFParagraph spTitle = doc.createParagraph();
                // Empty spacer paragraph giving 220 twips of space under the banner.
                tightenPara(spTitle);
                spTitle.setSpacingBefore(0);
                spTitle.setSpacingAfter(220);

// تحية بسيطة
                addLetterPara(doc, "المكرم/ ولي أمر الطالب", true);

// نص الإشعار
                XWPFParagraph p1 = doc.createParagraph();
                // Body paragraph built from alternating plain and bold runs, with line spacing
                // 1.35 and 120 twips before.
                tightenPara(p1);
                p1.setSpacingBetween(1.35);
                p1.setSpacingBefore(120);
                p1.setSpacingAfter(0);
                // END alignment, which places the paragraph at the left under DOC_RTL.
                applyParagraphDirectionAndAlign(p1, FlowAlign.END, 0);

                XWPFRun r1 = p1.createRun();
                setRunFont(r1, FONT_AR, DOCUMENT_BODY_FONT_SIZE, false, TEXT_COLOR);
                r1.setText("نود إعلامكم بأن ابنكم/ابنتكم ");

                // الاسم بخط عريض
                XWPFRun r2 = p1.createRun();
                setRunFont(r2, FONT_AR, DOCUMENT_BODY_FONT_SIZE, true, TEXT_COLOR);
                r2.setText(s.name == null ? "" : s.name);
                // Explicit b/bCs and rFonts on top of setRunFont ensure the name is bold and in
                // FONT_AR for complex-script text as well.
                org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr rPr2 =
                        r2.getCTR().isSetRPr() ? r2.getCTR().getRPr() : r2.getCTR().addNewRPr();
                rPr2.addNewB().setVal("1");
                rPr2.addNewBCs().setVal("1");
                org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts fonts2 = rPr2.addNewRFonts();
                fonts2.setAscii(FONT_AR);
                fonts2.setHAnsi(FONT_AR);
                fonts2.setCs(FONT_AR);
                fonts2.setEastAsia(FONT_AR);
                r2.setBold(true);

                XWPFRun r3 = p1.createRun();
                setRunFont(r3, FONT_AR, DOCUMENT_BODY_FONT_SIZE, false, TEXT_COLOR);
                r3.setText(" يحتاج لبعض الدعم الإضافي، حيث بلغ معدله الحالي ");

                XWPFRun r4 = p1.createRun();
                setRunFont(r4, FONT_AR, DOCUMENT_BODY_FONT_SIZE, true, TEXT_COLOR);
                // The average text is printed exactly as supplied.
                r4.setText(s.gpaText == null ? "" : s.gpaText);
                org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr rPr4 =
                        r4.getCTR().isSetRPr() ? r4.getCTR().getRPr() : r4.getCTR().addNewRPr();
                rPr4.addNewB().setVal("1");
                rPr4.addNewBCs().setVal("1");
                org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts fonts4 = rPr4.addNewRFonts();
                fonts4.setAscii(FONT_AR);
                fonts4.setHAnsi(FONT_AR);
                fonts4.setCs(FONT_AR);
                fonts4.setEastAsia(FONT_AR);
                r4.setBold(true);

                XWPFRun r5 = p1.createRun();
                setRunFont(r5, FONT_AR, DOCUMENT_BODY_FONT_SIZE, false, TEXT_COLOR);
                r5.setText(" بتقدير ");

                XWPFRun r6 = p1.createRun();
                setRunFont(r6, FONT_AR, DOCUMENT_BODY_FONT_SIZE, true, TEXT_COLOR);
                r6.setText(s.grade == null ? "" : s.grade);
                org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr rPr6 =
                        r6.getCTR().isSetRPr() ? r6.getCTR().getRPr() : r6.getCTR().addNewRPr();
                rPr6.addNewB().setVal("1");
                rPr6.addNewBCs().setVal("1");
                org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts fonts6 = rPr6.addNewRFonts();
                fonts6.setAscii(FONT_AR);
                fonts6.setHAnsi(FONT_AR);
                fonts6.setCs(FONT_AR);
                fonts6.setEastAsia(FONT_AR);
                r6.setBold(true);

                XWPFRun r7 = p1.createRun();
                setRunFont(r7, FONT_AR, DOCUMENT_BODY_FONT_SIZE, false, TEXT_COLOR);
                String tail = "";
                if (!isBlank(period) && !"الكل".equals(period.trim())) tail += " خلال " + period;
                if (!isBlank(schoolYear)) tail += " من العام الدراسي " + wrapLtr(schoolYear);
                tail += ".";
                r7.setText(tail);

                // فقرة دعم
                addLetterPara(doc, "نأمل منكم الاطلاع على بيانات المعدل والتقدير الموضحة أعلاه، ودعم الطالب/ة عبر المتابعة المنزلية والتواصل مع المدرسة.", false);

                // Fixed support paragraphs, each END-aligned with 1.35 line spacing via
                // addLetterPara.
                addLetterPara(doc, "لذا نقترح خطة بسيطة تتضمن تخصيص وقت لمراجعة الدروس يوميًا، وحضور جلسات تقوية أو دعم إضافي حسب الحاجة، مع متابعة التقدم والتواصل المستمر مع المعلم/ـة.", false);
                addLetterPara(doc, "هدفنا هو مساعدة الطالب/ة على النجاح وتجاوز أي صعوبات بطريقة بناءة وداعمة، كما نرحب بأي استفسارات أو مقترحات من جانبكم.", false);
// خاتمة الرسالة
                addLetterPara(doc, "مع خالص التقدير،", false);
                // The signature and stamp table follows the closing line.
                addSignatureAndStampCertificate(doc);

// هوية المدرسة
                XWPFParagraph admin = doc.createParagraph();
                // Centered bold administration line closing each letter.
                tightenPara(admin);
                admin.setSpacingBefore(120);
                applyParagraphDirectionAndAlign(admin, FlowAlign.CENTER, 0);
                XWPFRun ar = admin.createRun();
                setRunFont(ar, FONT_AR, SIGNATURE_FONT_SIZE, true, TEXT_COLOR);
                ar.setBold(true);
                org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr arPr =
                        ar.getCTR().isSetRPr() ? ar.getCTR().getRPr() : ar.getCTR().addNewRPr();
                arPr.addNewB().setVal("1");
                arPr.addNewBCs().setVal("1");
                org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts fontsAr = arPr.addNewRFonts();
                fontsAr.setAscii(FONT_AR);
                fontsAr.setHAnsi(FONT_AR);
                fontsAr.setCs(FONT_AR);
                fontsAr.setEastAsia(FONT_AR);
                ar.setText("إدارة المدرسة");



                // A page break goes between students only, so the last letter adds no blank page.
                if (i < students.size() - 1) {
                    addPageBreak(doc);
                }
            }

            // The file is written once, after all letters are built.
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                doc.write(fos);
            }
        }
    }

    /**
     * تصدير شهادات الشكر والتقدير، شهادة لكل طالب في صفحة مستقلة.
     */
    @SuppressWarnings("rawtypes")
    public static void exportThanksCertificatesBatch(
            File outFile,
            LinkedHashMap<String, String> headerMeta,
            String period,
            String schoolYear,
            List<StudentDocItem> students
    ) throws Exception {
        // Same structure as the letters: portrait page, one certificate per student, page breaks
        // only between them.
        if (outFile == null) throw new IllegalArgumentException("outFile is required");
        if (students == null) students = Collections.emptyList();

        try (XWPFDocument doc = new XWPFDocument()) {
            // شهادات الشكر: عمودي دائمًا
            boolean oldLandscape = PAGE_LANDSCAPE_A4;
            // Forces portrait just for setupPage and restores the caller's value right after.
            PAGE_LANDSCAPE_A4 = false;
            setupPage(doc);
            PAGE_LANDSCAPE_A4 = oldLandscape;

            for (int i = 0; i < students.size(); i++) {
                StudentDocItem s = students.get(i);

                // 1) تكرار هيدر المدرسة (داخل المستند)
                addOfficialHeaderInBody(doc, (headerMeta == null ? new LinkedHashMap<>() : headerMeta), true);

                // 2) عنوان الشهادة + مسافة بعده
                addCertificateTitleBanner(doc, "شهادة شكر وتقدير", null);

                XWPFParagraph spTitle = doc.createParagraph();
                // Spacer giving 180 twips under the banner.
                tightenPara(spTitle);
                spTitle.setSpacingBefore(0);
                spTitle.setSpacingAfter(180);

                // 3) سطر التقديم + بطاقة الاسم
                String school = pickFirst(headerMeta == null ? new LinkedHashMap<>() : headerMeta, "اسم المدرسة", "school_name");
                // Without a school name in the meta map, a literal placeholder label is printed.
                if (isBlank(school)) school = "اسم المدرسة";
                // The size is a literal 14 here, not DOCUMENT_BODY_FONT_SIZE.
                addCenteredPara(doc, "تتقدم مدرسة " + school + " بخالص الشكر والتقدير للطالب/ة:", 14, false);
                // The name box appends its own 120-twip spacer paragraph after the box.
                addCertificateNameBox(doc, s.name);

                XWPFParagraph spName = doc.createParagraph();
                tightenPara(spName);
                spName.setSpacingBefore(0);
                spName.setSpacingAfter(160);

                // 4) سطر إنجاز زمني
                String py = "وذلك نظير تفوقه/ا وتميزه/ا الدراسي";
                // Same period and year rule as the letters, but without a trailing period.
                if (!isBlank(period) && !"الكل".equals(period.trim())) py += " خلال " + period;
                if (!isBlank(schoolYear)) py += " من العام الدراسي " + wrapLtr(schoolYear);
                addCenteredPara(doc, py, 14, false);

                // 5) بطاقة نتائج (جدول) بإطار ومحاذاة وسط
                XWPFTable card = doc.createTable(1, 2);
                // Two-cell result card at 90 percent width, centered, bordered and shaded.
                setTableWidthPct(card, 90);
                setTableAlignCenter(card);
                setTableFixedLayout(card);
                setTableBorders(card, BORDER_COLOR);

                XWPFTableRow row = card.getRow(0);
                XWPFTableCell c1 = row.getCell(0);
                XWPFTableCell c2 = row.getCell(1);

                setCellPadding(c1, 120);
                setCellPadding(c2, 120);
                setCellShading(c1, STRIPE_BG);
                setCellShading(c2, STRIPE_BG);

                // New cells come with an empty paragraph; clearing first keeps the label as the
                // top line.
                clearCell(c1);
                clearCell(c2);

                // The average and grade texts are printed as supplied; null prints as empty.
                addCellCenteredBlock(c1, "المعدل", s.gpaText);
                addCellCenteredBlock(c2, "التقدير", s.grade);

                // 6) رسالة تحفيزية
                XWPFParagraph sp = doc.createParagraph();
                // Empty spacer paragraph with 260 twips before, separating the card from the
                // closing line.
                tightenPara(sp);
                sp.setSpacingBefore(260);
                sp.setSpacingAfter(0);
                addCenteredPara(doc, "مع تمنياتنا له/ا بدوام التوفيق والنجاح.", 14, false);
                XWPFParagraph spSig = doc.createParagraph();
                tightenPara(spSig);
                spSig.setSpacingBefore(0);
                spSig.setSpacingAfter(220);

                // 7) توقيع قائد المدرسة + ختم المدرسة (إطار شفاف داخل المستند)
                addSignatureAndStampCertificate(doc);

                // 8) هوية المدرسة
                XWPFParagraph admin = doc.createParagraph();
                tightenPara(admin);
                admin.setSpacingBefore(120);
                applyParagraphDirectionAndAlign(admin, FlowAlign.CENTER, 0);
                XWPFRun ar = admin.createRun();
                setRunFont(ar, FONT_AR, SIGNATURE_FONT_SIZE, true, TEXT_COLOR);

                ar.setText("إدارة المدرسة");


                // Breaks only between certificates, never after the last one.
                if (i < students.size() - 1) {
                    addPageBreak(doc);
                }
            }

            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                doc.write(fos);
            }
        }
    }

    // =========================
// Professional layout helpers
// =========================

    private static void addLetterPara(XWPFDocument doc, String text, boolean bold) {
        // Appends an END-aligned body paragraph with 1.35 line spacing and 120 twips before; null
        // text prints as empty.
        XWPFParagraph p = doc.createParagraph();
        tightenPara(p);
        p.setSpacingBetween(1.35);
        p.setSpacingBefore(120);
        p.setSpacingAfter(0);
        applyParagraphDirectionAndAlign(p, FlowAlign.END, 0);
        XWPFRun r = p.createRun();
        setRunFont(r, FONT_AR, DOCUMENT_BODY_FONT_SIZE, bold, TEXT_COLOR);
        r.setText(text == null ? "" : text);
    }

    /**
     * Appends a centered paragraph with 1.15 line spacing, 140 twips before and 60 after.
     */
    private static void addCenteredPara(XWPFDocument doc, String text, int size, boolean bold) {
        XWPFParagraph p = doc.createParagraph();
        tightenPara(p);
        p.setSpacingBetween(1.15);
        p.setSpacingBefore(140);
        p.setSpacingAfter(60);
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        XWPFRun r = p.createRun();
        setRunFont(r, FONT_AR, size, bold, TEXT_COLOR);
        r.setText(text == null ? "" : text);
    }

    /**
     * Appends a bold label paragraph followed by a larger bold value paragraph; the caller clears
     * the cell first so these are its only lines.
     */
    private static void addCellCenteredBlock(XWPFTableCell cell, String label, String value) {
        XWPFParagraph lp = cell.addParagraph();
        tightenPara(lp);
        applyParagraphDirectionAndAlign(lp, FlowAlign.CENTER, 0);
        XWPFRun lr = lp.createRun();
        setRunFont(lr, FONT_AR, DOCUMENT_LABEL_FONT_SIZE, true, TEXT_COLOR);
        lr.setText(label == null ? "" : label);

        XWPFParagraph vp = cell.addParagraph();
        tightenPara(vp);
        applyParagraphDirectionAndAlign(vp, FlowAlign.CENTER, 0);
        XWPFRun vr = vp.createRun();
        setRunFont(vr, FONT_AR, DOCUMENT_VALUE_FONT_SIZE, true, TEXT_COLOR);
        vr.setText(value == null ? "" : value);
    }

    /**
     * Centers the table itself on the page through the table-level jc, independent of text
     * alignment.
     */
    private static void setTableAlignCenter(XWPFTable t) {
        if (t == null) return;
        CTTblPr pr = t.getCTTbl().getTblPr();
        if (pr == null) pr = t.getCTTbl().addNewTblPr();
        if (!pr.isSetJc()) pr.addNewJc();
        pr.getJc().setVal(STJcTable.CENTER);
    }

    /**
     * One borderless, shaded cell at 70 percent width with the title in white bold.
     */
    private static void addCertificateTitleBanner(XWPFDocument doc, String title, String subtitle) {
        XWPFTable banner = doc.createTable(1, 1);
        setTableWidthPct(banner, 70);
        setTableFixedLayout(banner);
        removeTableBorders(banner);
        setTableAlignCenter(banner);

        XWPFTableCell cell = banner.getRow(0).getCell(0);
        // 220 twips of padding on each side gives the banner its height around the title.
        setCellPadding(cell, 220);
        setCellShading(cell, TABLE_HEADER_BG);
        clearCell(cell);

        XWPFParagraph p = cell.addParagraph();
        tightenPara(p);
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        XWPFRun r = p.createRun();
        setRunFont(r, FONT_AR, DOCUMENT_BANNER_TITLE_SIZE, true, "FFFFFF");
        r.setBold(true);

        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr rPr =
                r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHpsMeasure sz = rPr.addNewSz();
        sz.setVal(BigInteger.valueOf(DOCUMENT_BANNER_TITLE_SIZE * 2L));
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHpsMeasure szCs = rPr.addNewSzCs();
        szCs.setVal(BigInteger.valueOf(DOCUMENT_BANNER_TITLE_SIZE * 2L));

        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff b = rPr.addNewB();
        b.setVal("1");
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff bCs = rPr.addNewBCs();
        bCs.setVal("1");

        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts fonts = rPr.addNewRFonts();
        fonts.setAscii(FONT_AR);
        fonts.setHAnsi(FONT_AR);
        fonts.setCs(FONT_AR);
        fonts.setEastAsia(FONT_AR);
        r.setText(title == null ? "" : title);

        // The subtitle goes in a separate paragraph after the banner table, not inside its cell,
        // and is skipped when blank; both callers pass null.
        if (subtitle != null && !subtitle.trim().isEmpty()) {
            XWPFParagraph st = doc.createParagraph();
            tightenPara(st);
            st.setSpacingBefore(100);
            st.setSpacingAfter(60);
            applyParagraphDirectionAndAlign(st, FlowAlign.CENTER, 0);
            XWPFRun sr = st.createRun();
            setRunFont(sr, FONT_AR, DOCUMENT_BANNER_SUBTITLE_SIZE, false, "6B7280");
            sr.setText(subtitle == null ? "" : subtitle);
        }
    }

    /**
     * Bordered single cell at 90 percent width holding the name in the large name size.
     */
    private static void addCertificateNameBox(XWPFDocument doc, String studentName) {
        XWPFTable box = doc.createTable(1, 1);
        setTableWidthPct(box, 90);
        setTableFixedLayout(box);
        setTableBorders(box, TABLE_HEADER_BG);
        setTableAlignCenter(box);

        XWPFTableCell cell = box.getRow(0).getCell(0);
        setCellPadding(cell, 260);
        setCellShading(cell, "F8FAFC");
        clearCell(cell);

        XWPFParagraph p = cell.addParagraph();
        tightenPara(p);
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);

        XWPFRun r = p.createRun();
        setRunFont(r, FONT_AR, DOCUMENT_NAME_FONT_SIZE, true, TEXT_COLOR);

        r.setText(studentName == null ? "" : studentName);

        // Trailing 120-twip spacer, so the caller's next paragraph does not touch the box.
        XWPFParagraph sp = doc.createParagraph();
        tightenPara(sp);
        sp.setSpacingBefore(120);
        sp.setSpacingAfter(0);
    }

    /**
     * Borderless two-cell table at 80 percent width with the leader label in cell 0 and the stamp
     * label in cell 1.
     */
    private static void addSignatureAndStampCertificate(XWPFDocument doc) {
        XWPFTable t = doc.createTable(1, 2);
        setTableWidthPct(t, 80);
        setTableAlignCenter(t);
        removeTableBorders(t);
        setTableFixedLayout(t);
        // Equal halves; fixed layout keeps them equal whatever the text length.
        setColumnWidthPct(t, 0, 50);
        setColumnWidthPct(t, 1, 50);

        XWPFTableRow row = t.getRow(0);
        XWPFTableCell cLeader = row.getCell(0);
        XWPFTableCell cStamp = row.getCell(1);

        setCellPadding(cLeader, 80);
        setCellPadding(cStamp, 80);

        clearCell(cLeader);
        clearCell(cStamp);

        // Leader
        XWPFParagraph p1 = cLeader.addParagraph();
        tightenPara(p1);
        // The leader label uses END and the stamp label uses START, which map to left and right
        // under DOC_RTL.
        applyParagraphDirectionAndAlign(p1, FlowAlign.END, 0);
        XWPFRun r1 = p1.createRun();
        setRunFont(r1, FONT_AR, SIGNATURE_FONT_SIZE, true, TEXT_COLOR);
        r1.setBold(true);
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr rPr1 =
                r1.getCTR().isSetRPr() ? r1.getCTR().getRPr() : r1.getCTR().addNewRPr();
        rPr1.addNewB().setVal("1");
        rPr1.addNewBCs().setVal("1");
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts fonts1 = rPr1.addNewRFonts();
        fonts1.setAscii(FONT_AR);
        fonts1.setHAnsi(FONT_AR);
        fonts1.setCs(FONT_AR);
        fonts1.setEastAsia(FONT_AR);
        r1.setText("قائد/ة المدرسة:");

        // Stamp
        XWPFParagraph p2 = cStamp.addParagraph();
        tightenPara(p2);
        applyParagraphDirectionAndAlign(p2, FlowAlign.START, 0);
        XWPFRun r2 = p2.createRun();
        setRunFont(r2, FONT_AR, SIGNATURE_FONT_SIZE, true, TEXT_COLOR);
        r2.setBold(true);
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr rPr2 =
                r2.getCTR().isSetRPr() ? r2.getCTR().getRPr() : r2.getCTR().addNewRPr();
        rPr2.addNewB().setVal("1");
        rPr2.addNewBCs().setVal("1");
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts fonts2 = rPr2.addNewRFonts();
        fonts2.setAscii(FONT_AR);
        fonts2.setHAnsi(FONT_AR);
        fonts2.setCs(FONT_AR);
        fonts2.setEastAsia(FONT_AR);
        r2.setText("الختم:");

        // Direction only: the cells keep their default vertical alignment.
        applyTableDirectionOnly(t);
    }

    /**
     * A page break run in its own paragraph starts the next student on a new page.
     */
    private static void addPageBreak(XWPFDocument doc) {
        if (doc == null) return;
        XWPFParagraph p = doc.createParagraph();
        XWPFRun r = p.createRun();
        r.addBreak(BreakType.PAGE);
    }
    /**
     * LRM marks on both sides keep the year's characters in left-to-right order inside Arabic
     * text. Null or blank input returns "".
     */
    private static String wrapLtr(String s) {
        if (s == null) return "";
        s = s.trim();
        if (s.isEmpty()) return "";
        // Left-To-Right Mark على الطرفين
        return "\u200E" + s + "\u200E";
    }

}
