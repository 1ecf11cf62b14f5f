/*
 * Builds a right-to-left Word (.docx) grade-inflation report with Apache POI and writes it to a
 * file: an official three-column header table, a centred title, an eleven-column results table
 * and, on request, a second page with two bar charts drawn with Java2D and embedded as PNG images.
 * exportWord drives the whole flow. It sets up the page, fills default metadata, looks up subject
 * display labels once from the SQLite scores table, then passes that label map to both the table
 * and the chart builders. The public static fields are shared mutable settings that every helper
 * reads. DOC_RTL in particular switches paragraph bidi, run rtl flags, the START/END alignment
 * mapping and the visual column order of tables. Most formatting helpers edit the underlying OOXML
 * beans directly, adding elements the POI wrapper methods do not set.
 */
package helpers.WordExportUtil;

import helpers.GradeInflationResult;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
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
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import javax.imageio.ImageIO;

import main.SqliteConnection;

import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.TextAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHpsMeasure;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPBdr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblLayoutType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTrPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageOrientation;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblLayoutType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;

/**
 * Holds only static members, so callers use exportWord directly and never create an instance.
 */
public final class GradeInflationWord {

    private GradeInflationWord() {
    }

    /**
     * Mutable input for exportWord. exportWord adds default entries to meta, so the caller's map
     * is changed by an export. meta keeps insertion order, and the header reads fixed keys from
     * it.
     */
    public static class ReportData {
        /** عنوان التقرير الرئيسي */
        public String title = "تحليل تضخم الدرجات";
        /** الإدارة التعليمية */
        public String adminName = "";
        /** المدرسة */
        public String schoolName = "";
        /** معلومات إضافية */
        public final LinkedHashMap<String, String> meta = new LinkedHashMap<>();
        /** صفوف التقرير */
        public final List<GradeInflationResult> rows = new ArrayList<>();
    }

    /* ====================== ضبط الاتجاه ====================== */
    /** RTL للمستند/الجداول/الفقرات */
    public static boolean DOC_RTL = true;
    /** رص الأعمدة بصريًا داخل الجدول */
    public static boolean TABLE_BIDI_VISUAL = true;

    /**
     * Alignment relative to the writing direction, resolved in applyParagraphDirectionAndAlign.
     * With DOC_RTL set, START becomes jc RIGHT and END becomes jc LEFT; otherwise the mapping is
     * reversed. CENTER is the same either way.
     */
    public enum FlowAlign {
        START, CENTER, END
    }

    /* ====================== إعداد الصفحة ====================== */
    /** الهوامش 0.5 إنش = 720 twips */
    public static int PAGE_MARGIN_TWIPS = 720;
    /** اجعلها true إن أردت A4 أفقي */
    public static boolean PAGE_LANDSCAPE_A4 = false;

    /* ====================== الخط والأحجام ====================== */
    /** خط عربي موحّد بملف Cairo */
    public static String FONT_AR = "Cairo";
    /** حجم موحّد لكل خطوط التقرير */
    public static int UNIFIED_FONT_SIZE = 10;
    /** عنوان التقرير */
    public static int REPORT_TITLE_SIZE = UNIFIED_FONT_SIZE;
    /** عنوان فرعي للتقرير */
    public static int REPORT_SUBTITLE_SIZE = UNIFIED_FONT_SIZE;
    /** رأس التقرير العام */
    public static int HEADER_FONT_SIZE = UNIFIED_FONT_SIZE;
    /** عنوان نطاق الرأس الرسمي */
    public static int HEADER_TITLE_SIZE = UNIFIED_FONT_SIZE;
    /** خط البيانات الوصفية */
    public static int META_FONT_SIZE = UNIFIED_FONT_SIZE;
    /** خط داخل الجدول العام */
    public static int DATA_FONT_SIZE = UNIFIED_FONT_SIZE;
    /** خط رؤوس وخلايا جدول التحليل */
    public static int TABLE_FONT_SIZE = UNIFIED_FONT_SIZE;

    /* ====================== الألوان ====================== */
    /** حدود الجداول - رمادي */
    public static String BORDER_COLOR = "CBD5E1";
    /** خط فاصل الرأس الرسمي */
    public static String HEADER_LINE_COLOR = "9CA3AF";
    /** تظليل رأس الجدول - أزرق كحلي */
    public static String TABLE_HEADER_BG = "1F4E79";
    /** نص رأس الجدول - أبيض */
    public static String TABLE_HEADER_FG = "FFFFFF";
    /** تظليل الصفوف المخططة */
    public static String STRIPE_BG = "F3F6FA";
    /** تظليل عناوين البيانات الوصفية */
    public static String META_KEY_BG = "EEF2F7";
    /** لون النص الأساسي */
    public static String TEXT_COLOR = "111827";

    /* ====================== الجداول ====================== */
    /** المسافة الداخلية 0.05 إنش */
    public static int CELL_PADDING_TWIPS = 70;
    /**
     * Row heights in twips, passed to XWPFTableRow.setHeight. For example, 350 twips is about 0.24
     * inch; the header row uses 350 and data rows use 320.
     */
    public static int HEADER_ROW_HEIGHT = 350;
    public static int DATA_ROW_HEIGHT = 320;
    public static int META_ROW_HEIGHT = 420;
    /** كرر رأس الجدول عند الصفحات التالية */
    public static boolean REPEAT_HEADER_ROW = true;

    /* ====================== الترويسة الرسمية ====================== */
    public static String HEADER_LOGO_RESOURCE = "/images/moe.png";
    /**
     * Logo size in millimetres, converted by mmToEmu when embedded. For example, 36 mm becomes
     * 1,296,000 EMU.
     */
    public static int HEADER_LOGO_WIDTH_MM = 36;
    public static int HEADER_LOGO_HEIGHT_MM = 18;

    public static String HEADER_RIGHT_LINE_1 = "المملكة العربية السعودية";
    public static String HEADER_RIGHT_LINE_2 = "وزارة التعليم";
    public static String HEADER_RIGHT_LINE_3_PREFIX = "";
    public static String HEADER_RIGHT_LINE_4_PREFIX = "";

    /**
     * Labels of the left header block. HEADER_DOTS is written in place of any value whose metadata
     * key is missing or blank.
     */
    public static String HEADER_LEFT_DOCNO_LABEL = "الرقم:";
    public static String HEADER_LEFT_DATE_LABEL = "التاريخ:";
    public static String HEADER_LEFT_ATTS_LABEL = "المرفقات:";
    public static String HEADER_DOTS = "...........";

    /* ====================== الرسوم البيانية ====================== */
    public static int CHART_WIDTH_MM = 175;
    /**
     * Size of each chart on the page. The bitmap itself is 1600×640 px, a 2.5 ratio that matches
     * 175/70 mm, so the picture is scaled without distortion.
     */
    public static int CHART_HEIGHT_MM = 70;
    /**
     * Gaps in twips: the first is the spacing before each chart title, the second the spacing
     * after each chart image paragraph.
     */
    public static int CHART_GAP_BEFORE = 120;
    public static int CHART_GAP_AFTER = 140;

    /* ==================== واجهة التصدير ==================== */

    public static void exportWord(File outFile, ReportData data, boolean includeCharts) throws Exception {
        // Only outFile and data are required. data.rows may be empty, and addTable and firstRows
        // also tolerate a null list.
        Objects.requireNonNull(outFile, "outFile is required");
        Objects.requireNonNull(data, "data is required");

        // The document is closed by try-with-resources. The output file is written inside this
        // block, while the document is still open.
        try (XWPFDocument doc = new XWPFDocument()) {

            // Page size and margins go on the body-level section properties, which cover the whole
            // document, including the chart page added later.
            setupPage(doc);

            // ضمان وجود البيانات الوصفية
            data.meta.putIfAbsent("تاريخ التقرير", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")));
            // putIfAbsent lets values already supplied by the caller win. A blank adminName is
            // stored as "", which pickFirst treats as blank, so the header then tries the
            // "education_department" key and falls back to dots.
            data.meta.putIfAbsent("إدارة التعليم", safe(data.adminName));
            data.meta.putIfAbsent("اسم المدرسة", safe(data.schoolName));

            // Built once so that a single database query serves both the table and the charts, and
            // both show identical subject names.
            Map<String, String> subjectLabels = buildSubjectLabelMap(data.rows);

            // رأس التقرير
            addOfficialHeaderInBody(doc, data.meta);

            // العنوان
            addReportTitle(doc, data.title);
            
            // الجدول
            addTable(doc, data.rows, subjectLabels);
            
            // صفحة جديدة للرسوم (إذا مطلوبة)
            
            if (includeCharts) {
                // The chart page repeats the official header and the title, so the page can be
                // read on its own.
                addPageBreak(doc);
                addOfficialHeaderInBody(doc, data.meta);
                addReportTitle(doc, data.title);
                addCharts(doc, data.rows, subjectLabels);
            }
            // The file is opened only after all content is built. If any earlier step throws, no
            // output file is created or truncated.
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                doc.write(fos);
            }
        }
    }

    /* ==================== إعداد الصفحة ==================== */

    private static void setupPage(XWPFDocument doc) {
        // Reuses an existing sectPr if one is present, otherwise adds one. Every setting below is
        // then written onto that single element.
        CTSectPr sectPr = doc.getDocument().getBody().isSetSectPr()
                ? doc.getDocument().getBody().getSectPr()
                : doc.getDocument().getBody().addNewSectPr();

        // 720 twips is 0.5 inch on each side; the header and footer distances of 450 twips are 0.3
        // inch.
        CTPageMar mar = sectPr.isSetPgMar() ? sectPr.getPgMar() : sectPr.addNewPgMar();
        mar.setTop(BigInteger.valueOf(720L));
        mar.setRight(BigInteger.valueOf(720L));
        mar.setBottom(BigInteger.valueOf(720L));
        mar.setLeft(BigInteger.valueOf(720L));
        mar.setHeader(BigInteger.valueOf(450)); // 0.3 إنش
        mar.setFooter(BigInteger.valueOf(450)); // 0.3 إنش
        mar.setGutter(BigInteger.ZERO);

        CTPageSz pgSz = sectPr.isSetPgSz() ? sectPr.getPgSz() : sectPr.addNewPgSz();
        // A4 in twips is 11906 × 16838 (210 × 297 mm). Landscape swaps width and height and also
        // sets the orientation flag.
        if (PAGE_LANDSCAPE_A4) {
            pgSz.setW(BigInteger.valueOf(16838)); // A4 landscape width
            pgSz.setH(BigInteger.valueOf(11906)); // A4 landscape height
            pgSz.setOrient(STPageOrientation.LANDSCAPE);
        } else {
            pgSz.setW(BigInteger.valueOf(11906)); // A4 portrait width
            pgSz.setH(BigInteger.valueOf(16838)); // A4 portrait height
            pgSz.setOrient(STPageOrientation.PORTRAIT);
        }
    }

    /* ==================== رأس التقرير الرسمي ==================== */

    private static void addOfficialHeaderInBody(XWPFDocument doc, LinkedHashMap<String, String> meta) {
        // The header is a borderless 1×3 table with a fixed layout, so the 35/30/35 percent column
        // split does not shift with content. Cell 0 is named cRight because the bidiVisual flag
        // set below shows the first column on the right.
        XWPFTable t = doc.createTable(1, 3);
        setTableWidthPct(t, 100);
        removeTableBorders(t);
        setTableFixedLayout(t);

        setColumnWidthPct(t, 0, 35);
        setColumnWidthPct(t, 1, 30);
        setColumnWidthPct(t, 2, 35);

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

        // Each lookup tries the Arabic key first, then an English key, and takes the first
        // non-blank value.
        String admin = pickFirst(meta, "إدارة التعليم", "education_department");
        String school = pickFirst(meta, "اسم المدرسة", "school_name");

        // A missing admin or school value is shown as a dotted placeholder, so the line is never
        // empty.
        addHeaderRightBlock(
                cRight,
                HEADER_RIGHT_LINE_1,
                HEADER_RIGHT_LINE_2,
                HEADER_RIGHT_LINE_3_PREFIX + (isBlank(admin) ? ".........." : admin),
                HEADER_RIGHT_LINE_4_PREFIX + (isBlank(school) ? ".........." : school)
        );
        addHeaderLogo(cLogo);

        // These keys differ from "تاريخ التقرير", which exportWord adds. The date field therefore
        // shows dots unless the caller puts an "التاريخ" entry into meta.
        String docNo = pickFirst(meta, "الرقم");
        String date = pickFirst(meta, "التاريخ");
        String atts = pickFirst(meta, "المرفقات");

        addHeaderLeftBlock(
                cLeft,
                HEADER_LEFT_DOCNO_LABEL, (isBlank(docNo) ? HEADER_DOTS : docNo),
                HEADER_LEFT_DATE_LABEL, (isBlank(date) ? HEADER_DOTS : date),
                HEADER_LEFT_ATTS_LABEL, (isBlank(atts) ? HEADER_DOTS : atts)
        );

        // Direction is applied after the cells are filled. The property is table-level, so cell
        // contents are not affected by the order.
        applyTableDirectionOnly(t);

        // An otherwise empty paragraph whose bottom border draws the separator line under the
        // header. Border size 6 is in eighths of a point, giving 0.75 pt; the space of 2 is in
        // points.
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

    /**
     * clearCell removes the cell's default empty paragraph, so the text starts at the top. The
     * first two lines are bold, and every line except the last gets 6 twips of spacing after it.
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
            int size = (i == 0 ? HEADER_TITLE_SIZE : HEADER_FONT_SIZE);
            setRunFont(r, FONT_AR, size, bold, TEXT_COLOR);
            forceRunSize(r, size);
            r.setText(safe(lines[i]));
        }
    }

    /**
     * Writes three label/value lines in the order given, after clearing the cell's default
     * paragraph.
     */
    private static void addHeaderLeftBlock(XWPFTableCell cell, String k1, String v1, String k2, String v2, String k3, String v3) {
        clearCell(cell);

        writeHeaderKV(cell, k1, v1);
        writeHeaderKV(cell, k2, v2);
        writeHeaderKV(cell, k3, v3);
    }

    /**
     * Label and value go into two runs of the same paragraph with no separator added. Any colon
     * must come from the label text, as the default labels supply it.
     */
    private static void writeHeaderKV(XWPFTableCell cell, String key, String val) {
        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.END, 0);
        tightenPara(p);

        XWPFRun rk = p.createRun();
        setRunFont(rk, FONT_AR, HEADER_FONT_SIZE, false, TEXT_COLOR);
        forceRunSize(rk, HEADER_FONT_SIZE);
        rk.setText(safe(key));

        XWPFRun rv = p.createRun();
        setRunFont(rv, FONT_AR, HEADER_FONT_SIZE, false, TEXT_COLOR);
        forceRunSize(rv, HEADER_FONT_SIZE);
        rv.setText(safe(val));
    }

    /**
     * The logo is read from the classpath. If the resource is missing, or reading or embedding it
     * throws, a bold coloured text line is written instead, so the header always has a centre
     * entry. The stream is closed even on the early return.
     */
    private static void addHeaderLogo(XWPFTableCell cell) {
        clearCell(cell);
        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        tightenPara(p);

        try (InputStream is = GradeInflationWord.class.getResourceAsStream(HEADER_LOGO_RESOURCE)) {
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

    /* ==================== العنوان الرئيسي ==================== */

    private static void addReportTitle(XWPFDocument doc, String title) {
        // The title is split on LF or CRLF. The -1 limit keeps trailing empty pieces, so "A\n"
        // yields two lines: "A", then a break and an empty run. The first line uses
        // REPORT_TITLE_SIZE and the rest REPORT_SUBTITLE_SIZE; every line is bold.
        XWPFParagraph p = doc.createParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        p.setSpacingBefore(140);
        p.setSpacingAfter(140);

        String raw = safe(title);
        String[] lines = raw.split("\\r?\\n", -1);

        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                XWPFRun br = p.createRun();
                br.addBreak();
            }
            XWPFRun r = p.createRun();
            int size = (i == 0 ? REPORT_TITLE_SIZE : REPORT_SUBTITLE_SIZE);
            setRunFont(r, FONT_AR, size, true, TEXT_COLOR);
            forceRunSize(r, size);
            forceRunBold(r);
            r.setText(lines[i]);
        }
    }

    /* ==================== جدول البيانات ==================== */

    private static void addTable(XWPFDocument doc, List<GradeInflationResult> rows, Map<String, String> subjectLabels) {
        // The eleven headers must stay in the same order and count as the vals array below, since
        // cells are filled by matching index.
        String[] headers = {
                "الرقم", "الصف", "الفصل", "المادة", "العدد",
                "المتوسط", "90 فأكثر %", "98 فأكثر %",
                "التشتت", "مؤشر التضخم", "الحالة"
        };

        // There is always at least one body row. For example, zero rows gives 2 table rows (header
        // plus one blank row), while 5 rows gives 6.
        int rowCount = Math.max(1, rows == null ? 0 : rows.size()) + 1;
        XWPFTable t = doc.createTable(rowCount, headers.length);

        setTableWidthPct(t, 100);       // 100%
        setTableFixedLayout(t);
        applyTableDirectionOnly(t);
        setTableBorders(t);
        XWPFTableRow hr = t.getRow(0);
        hr.setHeight(HEADER_ROW_HEIGHT);
        // The header row is marked to repeat on each page the table spans, unless
        // REPEAT_HEADER_ROW is off.
        repeatTableHeader(hr);
        for (int i = 0; i < headers.length; i++) {
            XWPFTableCell cell = hr.getCell(i);
            setCellPadding(cell, CELL_PADDING_TWIPS);
            // Header cells get white text on the dark fill; they are not bold.
            setCellText(cell, headers[i], FlowAlign.CENTER, false, TABLE_FONT_SIZE, TABLE_HEADER_FG);
            shade(cell, TABLE_HEADER_BG);
        }

        if (rows != null) {
            // rIdx starts at 1 because row 0 is the header. It is both the target row index and
            // the stripe counter, so the 2nd, 4th, … data rows (rIdx 2, 4, …) are shaded.
            int rIdx = 1;
            for (GradeInflationResult r : rows) {
                XWPFTableRow tr = t.getRow(rIdx);
                tr.setHeight(DATA_ROW_HEIGHT);
                // The rates and the inflation index are formatted by fmt, then given a "%" suffix;
                // the average and the dispersion are not. Grade and class names are shortened by
                // cleanSaf and cleanFasel.
                String[] vals = {
                        String.valueOf(r.getNo()),
                        cleanSaf(r.getSafName()),
                        cleanFasel(r.getFaselName()),
                        subjectDisplayName(r, subjectLabels),
                        String.valueOf(r.getStudentCount()),
                        fmt(r.getAverage()),
                        fmt(r.getHighRate()) + "%",
                        fmt(r.getFullRate()) + "%",
                        fmt(r.getStandardDeviation()),
                        fmt(r.getInflationIndex()) + "%",
                        safe(r.getStatus())
                };
                for (int c = 0; c < vals.length; c++) {
                    XWPFTableCell cell = tr.getCell(c);
                    setCellPadding(cell, CELL_PADDING_TWIPS);
                    setCellText(cell, vals[c], FlowAlign.CENTER, false, TABLE_FONT_SIZE, TEXT_COLOR);
                    if ((rIdx % 2) == 0) {
                        shade(cell, STRIPE_BG);
                    }
                }
                rIdx++;
            }
        }
    }

    /* ==================== الرسوم البيانية ==================== */

    private static void addCharts(XWPFDocument doc, List<GradeInflationResult> rows, Map<String, String> subjectLabels) throws Exception {
        // الرسوم تعرض أول 14 صفًا فقط
        List<GradeInflationResult> chartRows = firstRows(rows, 14);

        // firstRows drops null entries and keeps at most 14, so the charts stay readable. When
        // nothing is left, a message paragraph replaces both charts.
        if (chartRows.isEmpty()) {
            XWPFParagraph p = doc.createParagraph();
            applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
            XWPFRun r = p.createRun();
            setRunFont(r, FONT_AR, TABLE_FONT_SIZE, false, TEXT_COLOR);
            forceRunSize(r, TABLE_FONT_SIZE);
            r.setText("لا توجد بيانات كافية لعرض الشارت !!");
            return;
        }

        // Chart 1: Average + High + Full
        addChart(
                doc,
                "المتوسط ونسب 90 فأكثر و98 فأكثر",
                buildGroupedBarChart(chartRows, 1600, 640, subjectLabels)
        );

        // Chart 2: Inflation Index
        addChart(
                doc,
                "مؤشر تضخم الدرجات حسب المادة",
                buildInflationBarChart(chartRows, 1600, 640, subjectLabels)
        );
    }

    /**
     * Writes a bold title paragraph, then an image paragraph. The bitmap is encoded to PNG in
     * memory and embedded at the millimetre size converted to EMU, so its pixel size only sets the
     * resolution.
     */
    private static void addChart(XWPFDocument doc, String title, BufferedImage img) throws Exception {
        XWPFParagraph titleP = doc.createParagraph();
        applyParagraphDirectionAndAlign(titleP, FlowAlign.CENTER, 0);
        titleP.setSpacingBefore(CHART_GAP_BEFORE);
        titleP.setSpacingAfter(80);
        XWPFRun titleRun = titleP.createRun();
        setRunFont(titleRun, FONT_AR, TABLE_FONT_SIZE, true, TEXT_COLOR);
        forceRunSize(titleRun, TABLE_FONT_SIZE);
        forceRunBold(titleRun);
        titleRun.setText(title);
        XWPFParagraph p = doc.createParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        p.setSpacingAfter(CHART_GAP_AFTER);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", baos);
        try (InputStream in = new ByteArrayInputStream(baos.toByteArray())) {
            XWPFRun r = p.createRun();
            r.addPicture(in, Document.PICTURE_TYPE_PNG, "chart.png",
                    mmToEmu(CHART_WIDTH_MM), mmToEmu(CHART_HEIGHT_MM));
        }
    }

    /**
     * Vertical grouped bars on a fixed 0–100 scale. With margins 90/40/55/140, chartW is 1470 and
     * chartH is 445 for a 1600×640 image. Each value is clamped to 0..100, so an average of 80
     * draws a bar round(80×445/100) = 356 px tall.
     */
    private static BufferedImage buildGroupedBarChart(List<GradeInflationResult> rows, int width, int height,
            Map<String, String> subjectLabels) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        prep(g);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        int left = 90, right = 40, top = 55, bottom = 140;
        int chartW = width - left - right;
        int chartH = height - top - bottom;
        // Grid + Y axis
        g.setStroke(new BasicStroke(2f));
        g.setColor(new Color(229, 231, 235));
        // Six gridlines, at 0, 20, …, 100, are spaced chartH/5 apart. The colour switches to dark
        // grey for each axis label and back to light grey for the next line.
        for (int i = 0; i <= 5; i++) {
            int y = top + chartH - (chartH * i / 5);
            g.drawLine(left, y, left + chartW, y);
            g.setColor(new Color(90, 90, 90));
            g.drawString(String.valueOf(i * 20), 25, y + 5);
            g.setColor(new Color(229, 231, 235));
        }
        // Each row gets an equal slice of width, at least 34 px. For 14 rows: groupW = 1470/14 =
        // 105, barW = 105/5 = 21, and three bars with two 4 px gaps span 71 px. The group is
        // therefore offset (105−71)/2 = 17 px to centre it.
        int groupW = Math.max(34, chartW / Math.max(1, rows.size()));
        int barW = Math.max(7, groupW / 5);
        Color[] colors = {
            new Color(31, 78, 121),
            new Color(22, 101, 52),
            new Color(154, 52, 18)
        };
        for (int i = 0; i < rows.size(); i++) {
            GradeInflationResult r = rows.get(i);
            double[] vals = {r.getAverage(), r.getHighRate(), r.getFullRate()};
            int baseX = left + i * groupW + Math.max(2, (groupW - (barW * 3 + 8)) / 2);
            for (int j = 0; j < vals.length; j++) {
                int h = (int) Math.round((Math.min(100, Math.max(0, vals[j])) * chartH) / 100.0);
                int x = baseX + j * (barW + 4);
                int y = top + chartH - h;
                g.setColor(colors[j]);
                g.fillRoundRect(x, y, barW, h, 8, 8);
            }
            g.setColor(new Color(55, 65, 81));
            // The subject label, shortened to 14 characters plus a grade-class code, is drawn
            // rotated under the centre of its group, 28 px below the axis.
            drawVertical(g, chartLabel(r, subjectLabels, 14), left + i * groupW + groupW / 2, top + chartH + 28);
        }
        // The legend starts 560 px from the right edge, which is x = 1040 for the 1600 px width.
        drawLegend(g, new String[]{"المتوسط", "90 فأكثر", "98 فأكثر"}, colors, width - 560, 24);
        g.dispose();
        return img;
    }

    /**
     * Horizontal bars, one per row, on a fixed 0–100 scale. The 280 px left margin holds the
     * labels drawn at x = 25, and chartW = 1600−280−95 = 1225. For 14 rows, rowH = (640−70)/14 =
     * 40. An index of 50 fills round(50×1225/100) = 613 px of the full-width light track.
     */
    private static BufferedImage buildInflationBarChart(List<GradeInflationResult> rows, int width, int height,
            Map<String, String> subjectLabels) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        prep(g);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        int left = 280, right = 95, top = 35, bottom = 35;
        int chartW = width - left - right;
        int rowH = Math.max(28, (height - top - bottom) / Math.max(1, rows.size()));
        for (int i = 0; i < rows.size(); i++) {
            GradeInflationResult r = rows.get(i);
            int y = top + i * rowH + 4;
            g.setColor(new Color(55, 65, 81));
            g.drawString(chartLabel(r, subjectLabels, 24), 25, y + 20);
            g.setColor(new Color(229, 231, 235));
            g.fillRoundRect(left, y, chartW, rowH - 8, 10, 10);
            int w = (int) Math.round((Math.min(100, Math.max(0, r.getInflationIndex())) * chartW) / 100.0);
            g.setColor(new Color(31, 78, 121));
            g.fillRoundRect(left, y, w, rowH - 8, 10, 10);
            g.setColor(new Color(17, 24, 39));
            // The unclamped index, formatted by fmt, is printed 12 px to the right of the track,
            // so a value above 100 still shows its real number.
            g.drawString(fmt(r.getInflationIndex()) + "%", left + chartW + 12, y + 20);
        }
        g.dispose();
        return img;
    }

    /**
     * Turns on shape and text antialiasing and sets a 22 px SansSerif font. Every label in both
     * charts uses this font.
     */
    private static void prep(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font("SansSerif", Font.PLAIN, 22));
    }

    /**
     * Each legend entry is a 26×15 swatch with its label 36 px to the right. Entries are 170 px
     * apart, and the text baseline sits at the bottom of the swatch.
     */
    private static void drawLegend(Graphics2D g, String[] labels, Color[] colors, int x, int y) {
        for (int i = 0; i < labels.length; i++) {
            g.setColor(colors[i]);
            g.fillRoundRect(x + i * 170, y, 26, 15, 4, 4);
            g.setColor(new Color(55, 65, 81));
            g.drawString(labels[i], x + i * 170 + 36, y + 15);
        }
    }

    /**
     * Draws on a copy of the Graphics, so the rotation does not leak back to the caller. After the
     * −90° turn about (x, y) the text reads upward, starting 92 px below the anchor.
     */
    private static void drawVertical(Graphics2D g, String s, int x, int y) {
        Graphics2D gg = (Graphics2D) g.create();
        gg.rotate(-Math.PI / 2, x, y);
        gg.drawString(s == null ? "" : s, x - 92, y + 5);
        gg.dispose();
    }

    /**
     * Returns a new list, never null. Null entries are skipped and do not count toward max.
     */
    private static List<GradeInflationResult> firstRows(List<GradeInflationResult> rows, int max) {
        List<GradeInflationResult> out = new ArrayList<>();
        if (rows == null) {
            return out;
        }
        for (GradeInflationResult r : rows) {
            if (r == null) {
                continue;
            }
            out.add(r);
            if (out.size() >= max) {
                break;
            }
        }
        return out;
    }

    /* ==================== خلايا الجدول ==================== */

    private static void setCellText(XWPFTableCell cell, String text, FlowAlign align,
            boolean bold, int size, String color) {
        clearCell(cell);

        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, align, 0);
        p.setVerticalAlignment(TextAlignment.CENTER);
        tightenPara(p);

        XWPFRun r = p.createRun();
        setRunFont(r, FONT_AR, size, bold, color);
        forceRunSize(r, size);
        if (bold) {
            forceRunBold(r);
        }

        String[] lines = safe(text).split("\\r?\\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                r.addBreak();
            }
            r.setText(lines[i]);
        }
        cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
    }

    /**
     * Removes paragraphs from the last index down, so the remaining indices stay valid as the list
     * shrinks. The cell is left with no paragraphs, so the caller must add one.
     */
    private static void clearCell(XWPFTableCell cell) {
        if (cell == null) {
            return;
        }
        for (int i = cell.getParagraphs().size() - 1; i >= 0; i--) {
            cell.removeParagraph(i);
        }
    }

    /**
     * Sets only the fill colour of the cell shading, reusing existing shading properties when
     * present.
     */
    private static void shade(XWPFTableCell cell, String color) {
        CTTcPr pr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
        CTShd shd = pr.isSetShd() ? pr.getShd() : pr.addNewShd();
        shd.setFill(color);
    }

    /* ==================== تنسيق ==================== */

    private static void setRunFont(XWPFRun r, String font, int size, boolean bold, String colorHex) {
        r.setBold(bold);
        r.setFontSize(size);
        if (colorHex != null) {
            r.setColor(colorHex);
        }

        String ff = (font == null || font.trim().isEmpty()) ? FONT_AR : font.trim();
        r.setFontFamily(ff);

        CTRPr pr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
        CTFonts f = pr.addNewRFonts();
        f.setAscii(ff);
        f.setHAnsi(ff);
        f.setCs(ff);
        f.setEastAsia(ff);

        if (DOC_RTL) {
            pr.addNewRtl().setVal("1");
        }
    }

    /**
     * OOXML sizes are in half-points, so 10 pt is written as 20. szCs is set alongside sz because
     * complex-script text such as Arabic takes its size from szCs. Errors are swallowed, so a
     * formatting failure does not abort the export.
     */
    private static void forceRunSize(XWPFRun r, int sizePt) {
        try {
            CTRPr pr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();

            CTHpsMeasure sz = pr.addNewSz();
            sz.setVal(BigInteger.valueOf(sizePt * 2L));

            CTHpsMeasure szCs = pr.addNewSzCs();
            szCs.setVal(BigInteger.valueOf(sizePt * 2L));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sets both b and bCs, so bold also applies to complex-script (Arabic) text, not just Latin
     * runs. Errors are swallowed here as well.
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
     * Resets spacing to zero, single line spacing and all indents. Callers that want extra spacing
     * set it after this call, as addHeaderRightBlock does for spacingAfter.
     */
    private static void tightenPara(XWPFParagraph p) {
        if (p == null) {
            return;
        }
        p.setSpacingBefore(0);
        p.setSpacingAfter(0);
        p.setSpacingBetween(1.0);
        p.setIndentationLeft(0);
        p.setIndentationRight(0);
        p.setIndentationFirstLine(0);
    }

    /**
     * indentStartTwips goes on the start side: the right indent under RTL, otherwise the left
     * indent. Negative values are clamped to 0. Alignment is written both into the jc element and
     * through the POI setter.
     */
    private static void applyParagraphDirectionAndAlign(XWPFParagraph p, FlowAlign align, int indentStartTwips) {
        if (p == null) {
            return;
        }

        CTPPr ppr = p.getCTP().isSetPPr() ? p.getCTP().getPPr() : p.getCTP().addNewPPr();

        if (DOC_RTL) {
            ppr.addNewBidi().setVal("1");
            p.setIndentationRight(Math.max(0, indentStartTwips));
            p.setIndentationLeft(0);
        } else {
            if (ppr.isSetBidi()) {
                ppr.unsetBidi();
            }
            p.setIndentationLeft(Math.max(0, indentStartTwips));
            p.setIndentationRight(0);
        }

        if (!ppr.isSetJc()) {
            ppr.addNewJc();
        }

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

        // Apply <w:rtl/> to existing runs
        for (XWPFRun r : p.getRuns()) {
            try {
                CTRPr rpr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
                if (DOC_RTL) {
                    rpr.addNewRtl().setVal("1");
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * With DOC_RTL and TABLE_BIDI_VISUAL both on, bidiVisual makes column 0 display on the right.
     * Otherwise any existing flag is removed.
     */
    private static void applyTableDirectionOnly(XWPFTable t) {
        if (t == null) {
            return;
        }
        CTTblPr pr = t.getCTTbl().getTblPr();
        if (pr == null) {
            pr = t.getCTTbl().addNewTblPr();
        }
        if (DOC_RTL && TABLE_BIDI_VISUAL) {
            pr.addNewBidiVisual().setVal("1");
        } else {
            if (pr.isSetBidiVisual()) {
                pr.unsetBidiVisual();
            }
        }
    }

    /**
     * Percentage table widths are stored in fiftieths of a percent, so 100% is written as 5000.
     */
    private static void setTableWidthPct(XWPFTable t, int pct) {
        CTTblPr pr = t.getCTTbl().getTblPr();
        if (pr == null) {
            pr = t.getCTTbl().addNewTblPr();
        }
        CTTblWidth w = pr.isSetTblW() ? pr.getTblW() : pr.addNewTblW();
        w.setType(STTblWidth.PCT);
        w.setW(BigInteger.valueOf(pct * 50L));
    }

    /**
     * A fixed layout keeps column widths from being recalculated from cell content.
     */
    private static void setTableFixedLayout(XWPFTable t) {
        CTTblPr pr = t.getCTTbl().getTblPr();
        if (pr == null) {
            pr = t.getCTTbl().addNewTblPr();
        }
        CTTblLayoutType layout = pr.isSetTblLayout() ? pr.getTblLayout() : pr.addNewTblLayout();
        layout.setType(STTblLayoutType.FIXED);
    }

    /**
     * Writes the width onto the column's cell in every row. Rows with too few cells are skipped,
     * and a null or empty table is ignored. The units are the same as in setTableWidthPct: 35%
     * becomes 1750.
     */
    private static void setColumnWidthPct(XWPFTable t, int col, int pct) {
        if (t == null || t.getRows().isEmpty()) {
            return;
        }
        for (XWPFTableRow row : t.getRows()) {
            if (row.getTableCells().size() <= col) {
                continue;
            }
            XWPFTableCell cell = row.getCell(col);
            CTTcPr pr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
            CTTblWidth w = pr.isSetTcW() ? pr.getTcW() : pr.addNewTcW();
            w.setType(STTblWidth.PCT);
            w.setW(BigInteger.valueOf(pct * 50L));
        }
    }

    /**
     * All four cell margins are set in dxa (twips); for example, 70 twips is about 0.05 inch.
     * Errors are swallowed, leaving default padding.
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
     * All six border positions are set to NONE, so the header table shows no lines.
     */
    private static void removeTableBorders(XWPFTable t) {
        t.setInsideHBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "FFFFFF");
        t.setInsideVBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "FFFFFF");
        t.setTopBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "FFFFFF");
        t.setBottomBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "FFFFFF");
        t.setLeftBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "FFFFFF");
        t.setRightBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "FFFFFF");
    }

    /**
     * Single borders of size 4, in eighths of a point, give a 0.5 pt line on every edge and inner
     * gridline.
     */
    private static void setTableBorders(XWPFTable t) {
        t.setInsideHBorder(XWPFTable.XWPFBorderType.SINGLE, 4, 0, BORDER_COLOR);
        t.setInsideVBorder(XWPFTable.XWPFBorderType.SINGLE, 4, 0, BORDER_COLOR);
        t.setTopBorder(XWPFTable.XWPFBorderType.SINGLE, 4, 0, BORDER_COLOR);
        t.setBottomBorder(XWPFTable.XWPFBorderType.SINGLE, 4, 0, BORDER_COLOR);
        t.setLeftBorder(XWPFTable.XWPFBorderType.SINGLE, 4, 0, BORDER_COLOR);
        t.setRightBorder(XWPFTable.XWPFBorderType.SINGLE, 4, 0, BORDER_COLOR);
    }

    /**
     * Adds tblHeader to the row, so a word processor repeats it at the top of each page the table
     * continues onto.
     */
    private static void repeatTableHeader(XWPFTableRow row) {
        if (!REPEAT_HEADER_ROW || row == null) {
            return;
        }
        try {
            CTTrPr trPr = row.getCtRow().isSetTrPr() ? row.getCtRow().getTrPr() : row.getCtRow().addNewTrPr();
            CTOnOff header = trPr.addNewTblHeader();
            header.setVal("1");
        } catch (Throwable ignored) {
        }
    }

    /**
     * The page break sits in a run of its own, new paragraph, so content added afterwards starts
     * on the next page.
     */
    private static void addPageBreak(XWPFDocument doc) {
        XWPFParagraph p = doc.createParagraph();
        XWPFRun r = p.createRun();
        r.addBreak(BreakType.PAGE);
    }

    /* ==================== أدوات مساعدة ==================== */

    private static int mmToEmu(int mm) {
        // 1 mm is 36,000 EMU (914,400 per inch ÷ 25.4). For example, 175 mm becomes 6,300,000. The
        // int cast holds values up to about 59,000 mm.
        return (int) Math.round(mm * 36000.0);
    }

    /**
     * تنسيق الأرقام العشرية كنص
     */
    private static String fmt(double v) {
        // NaN and infinities print as "0", and negative values are clamped to 0. Double.toString
        // keeps the short decimal form, so 12.34 is truncated (not rounded) to "12.3", 99.99
        // becomes "99.9", and 80.0 becomes "80".
        if (Double.isNaN(v) || Double.isInfinite(v)) {
            return "0";
        }
        BigDecimal bd = new BigDecimal(Double.toString(Math.max(0.0, v)));
        bd = bd.setScale(1, RoundingMode.DOWN);
        String s = bd.stripTrailingZeros().toPlainString();
        if (s.contains("E") || s.contains("e")) {
            s = bd.setScale(1, RoundingMode.DOWN).toPlainString();
        }
        // Trailing zeros after the decimal point are removed, then a bare trailing point, so
        // "80.0" ends as "80".
        if (s.indexOf('.') >= 0) {
            while (s.endsWith("0")) {
                s = s.substring(0, s.length() - 1);
            }
            if (s.endsWith(".")) {
                s = s.substring(0, s.length() - 1);
            }
        }
        return s;
    }

    /**
     * تحويل null إلى نص فارغ
     */
    private static String safe(String s) {
        return s == null ? "" : s;
    }

    /**
     * Whitespace-only strings count as blank.
     */
    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Returns the first non-blank value, untrimmed, in the order the keys are given. Returns ""
     * when no key matches or meta is null.
     */
    private static String pickFirst(LinkedHashMap<String, String> meta, String... keys) {
        if (meta == null || keys == null) {
            return "";
        }
        for (String k : keys) {
            if (meta.containsKey(k) && !isBlank(meta.get(k))) {
                return meta.get(k);
            }
        }
        return "";
    }

    /**
     * Trims, then cuts to n−1 characters plus an ellipsis, so the result is never longer than n.
     * For example, a 20-character subject with n = 14 becomes 13 characters plus "…".
     */
    private static String shortLabel(String s, int n) {
        if (s == null) {
            return "";
        }
        s = s.trim();
        return s.length() <= n ? s : s.substring(0, Math.max(0, n - 1)) + "…";
    }

    /**
     * Collects distinct trimmed, non-empty subject names in first-seen order, then runs one IN
     * query with one placeholder per name. GROUP BY gives one row per name; since nickname is not
     * aggregated, SQLite takes it from one of that group's rows.
     */
    private static Map<String, String> buildSubjectLabelMap(List<GradeInflationResult> rows) {
        Map<String, String> labels = new HashMap<>();
        if (rows == null || rows.isEmpty()) {
            return labels;
        }

        LinkedHashSet<String> uniqueSubjects = new LinkedHashSet<>();
        for (GradeInflationResult r : rows) {
            if (r == null) {
                continue;
            }
            String subject = safe(r.getSubjectName()).trim();
            if (!subject.isEmpty()) {
                uniqueSubjects.add(subject);
            }
        }

        if (uniqueSubjects.isEmpty()) {
            return labels;
        }

        StringJoiner placeholders = new StringJoiner(", ");
        for (int i = 0; i < uniqueSubjects.size(); i++) {
            placeholders.add("?");
        }

        String sql = "SELECT TRIM(COALESCE(subject_name, '')) AS subject_name, "
                + "TRIM(COALESCE(subject_nickname, '')) AS subject_nickname "
                + "FROM scores "
                + "WHERE TRIM(COALESCE(subject_name, '')) IN (" + placeholders + ") "
                + "GROUP BY TRIM(COALESCE(subject_name, ''))";

        try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sql)) {
            int idx = 1;
            for (String subject : uniqueSubjects) {
                ps.setString(idx++, subject);
            }

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String subjectName = rs.getString("subject_name");
                    if (subjectName == null) {
                        continue;
                    }
                    subjectName = subjectName.trim();
                    if (subjectName.isEmpty()) {
                        continue;
                    }

                    String nickname = rs.getString("subject_nickname");
                    if (nickname != null) {
                        nickname = nickname.trim();
                    }
                    // An empty or null nickname falls back to the subject name itself.
                    labels.put(subjectName, (nickname == null || nickname.isEmpty()) ? subjectName : nickname);
                }
            }
        } catch (SQLException e) {
            // A database error is only printed and does not stop the export. The loop below still
            // maps every subject to itself.
            e.printStackTrace();
        }

        // Ensures every subject seen in the rows has a label, so later lookups never miss because
        // the query failed or returned no row.
        for (String subject : uniqueSubjects) {
            labels.putIfAbsent(subject, subject);
        }

        return labels;
    }

    /**
     * Uses the trimmed label when it is present and non-blank, otherwise the trimmed subject name.
     * A null row or an empty subject gives "".
     */
    private static String subjectDisplayName(GradeInflationResult r, Map<String, String> subjectLabels) {
        if (r == null) {
            return "";
        }
        String subject = safe(r.getSubjectName()).trim();
        if (subject.isEmpty()) {
            return "";
        }
        if (subjectLabels != null) {
            String label = subjectLabels.get(subject);
            if (label != null && !label.trim().isEmpty()) {
                return label.trim();
            }
        }
        return subject;
    }

    /**
     * Builds "subject grade-class". For example, "الصف الثاني متوسط" is cleaned to "الثاني
     * المتوسط", which contains "ثاني" and gives "2", and "الفصل 3" gives "3", so the label is
     * "subject 2-3". If only one number is found it is used alone; if neither is found, the
     * subject stands alone.
     */
    private static String chartLabel(GradeInflationResult r, Map<String, String> subjectLabels, int subjectMax) {
        if (r == null) {
            return "";
        }

        String subject = shortLabel(subjectDisplayName(r, subjectLabels), subjectMax);
        String safNo = arabicOrderNumber(cleanSaf(r.getSafName()));
        String faselNo = arabicOrderNumber(cleanFasel(r.getFaselName()));

        String code = "";
        if (!safNo.isEmpty() && !faselNo.isEmpty()) {
            code = safNo + "-" + faselNo;
        } else if (!safNo.isEmpty()) {
            code = safNo;
        } else if (!faselNo.isEmpty()) {
            code = faselNo;
        }

        return code.isEmpty() ? subject : (subject + " " + code).trim();
    }

    /**
     * Digits take priority: all ASCII and Arabic-Indic digits are joined in order and converted,
     * so "١٢ أ" becomes "12". Only when there are no digits are the ordinal words checked, in
     * order from first to tenth, with the first containment match winning.
     */
    private static String arabicOrderNumber(String value) {
        if (value == null) {
            return "";
        }

        String s = value.trim().replaceAll("\\s+", " ");
        if (s.isEmpty()) {
            return "";
        }

        String digits = s.replaceAll("[^0-9٠-٩]", "");
        if (!digits.isEmpty()) {
            return toEnglishDigits(digits);
        }

        if (s.contains("الأول") || s.contains("الاول") || s.contains("أول") || s.contains("اول")) {
            return "1";
        }
        if (s.contains("الثاني") || s.contains("ثاني")) {
            return "2";
        }
        if (s.contains("الثالث") || s.contains("ثالث")) {
            return "3";
        }
        if (s.contains("الرابع") || s.contains("رابع")) {
            return "4";
        }
        if (s.contains("الخامس") || s.contains("خامس")) {
            return "5";
        }
        if (s.contains("السادس") || s.contains("سادس")) {
            return "6";
        }
        if (s.contains("السابع") || s.contains("سابع")) {
            return "7";
        }
        if (s.contains("الثامن") || s.contains("ثامن")) {
            return "8";
        }
        if (s.contains("التاسع") || s.contains("تاسع")) {
            return "9";
        }
        if (s.contains("العاشر") || s.contains("عاشر")) {
            return "10";
        }

        return "";
    }

    /**
     * Maps each Arabic-Indic digit to its ASCII counterpart and leaves every other character
     * unchanged.
     */
    private static String toEnglishDigits(String s) {
        if (s == null) {
            return "";
        }
        return s
                .replace('٠', '0').replace('١', '1').replace('٢', '2').replace('٣', '3').replace('٤', '4')
                .replace('٥', '5').replace('٦', '6').replace('٧', '7').replace('٨', '8').replace('٩', '9');
    }

    /**
     * Collapses whitespace and drops a leading "الصف ". Then at most one trailing stage word is
     * turned into its definite form, so "الصف الأول متوسط" becomes "الأول المتوسط".
     */
    private static String cleanSaf(String value) {
        if (value == null) {
            return "";
        }

        String formatted = value.trim().replaceAll("\\s+", " ");
        if (formatted.startsWith("الصف ")) {
            formatted = formatted.substring("الصف ".length()).trim();
        }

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
     * Collapses whitespace and drops a leading "الفصل ", so "الفصل  2" becomes "2".
     */
    private static String cleanFasel(String value) {
        if (value == null) {
            return "";
        }

        String formatted = value.trim().replaceAll("\\s+", " ");
        if (formatted.startsWith("الفصل ")) {
            formatted = formatted.substring("الفصل ".length()).trim();
        }

        return formatted;
    }
}
