/*
 * Checks the grade inflation page: its table with one row per subject, section and grade level,
 * its summary cards and status, its PDF and Word exports, its filters, its subject picker with
 * pinning, and the rule for scores out of 60. Most tests open a main window with both middle
 * periods imported. They then read the table and cards through static helpers that run on the FX
 * thread. The last test builds its own ten-pupil workbook, imports it through the settings page
 * and only then opens the page. Rows are compared as pipe-joined getter values, so any change to
 * rounding or field order shows at once.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;

import helpers.GradeInflationResult;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import support.Fx;
import support.Imports;
import support.NoorWorkbook;
import support.NoorWorkbook.Pupil;
import support.Reports;

/**
 * Period 2 (the last imported) of Imports.twoMiddlePeriods, scores out of 100, plus behaviour 98 (40 + 58) and
 * attendance 100 for every pupil. A row's index is 0.3 x average + 0.25 x (90+ rate) + 0.25 x (98+ rate), plus a
 * spread bonus only from 10 pupils on; the cards weight the rows by their pupil counts.
 */
class GradeInflationTest {

    /**
     * Subject names as they appear in the imported workbooks and in the table's subject column.
     */
    static final String MATH = "الرياضيات", SCIENCE = "العلوم", BEHAVIOUR = "السلوك", ATTENDANCE = "المواظبة";

    /**
     * Imports before opening, so the page's first load already has both periods and shows period
     * 2.
     */
    static Parent openWithTwoPeriods() throws Exception {
        MainDashboardController d = Fx.openMainWindow();
        Imports.twoMiddlePeriods(d);
        return Fx.openPage(d, "/views/GradeInflation.fxml");
    }

    @Test
    void pageFiguresFollowTheImportedScoresAndTheSafFilter() throws Exception {
        Parent page = openWithTwoPeriods();

        // 25 scores of period 2: sum 2195, 16 of them 90+, 13 of them 98+ -> 0.3*87.8 + 0.25*64 + 0.25*52 = 55.34
        List<String> all = rows(page);
        // Three groups of five subjects: two sections of the first grade level and one of the
        // second, in that order.
        assertEquals(15, all.size());
        // Scores 97 and 78: mean 87.5, one of two at 90+ gives 50, none at 98+, population
        // deviation 9.5. So 0.3 x 87.5 + 0.25 x 50 = 38.75, shown as 38.8; two pupils get no
        // spread bonus.
        assertEquals("الصف الأول المتوسط|الفصل 1|الرياضيات|2|87.5|50.0|0.0|9.5|38.8|متوسط", all.get(0));  // 97, 78
        // A single pupil scoring 83 gives 0.3 x 83 = 24.9, with both rates and the spread at zero.
        assertEquals("الصف الأول المتوسط|الفصل 2|العلوم|1|83.0|0.0|0.0|0.0|24.9|منخفض", all.get(7));     // 83
        // Scores 100 and 50: mean 75, both rates 50, deviation 25, so 22.5 + 12.5 + 12.5 = 47.5.
        assertEquals("الصف الثاني المتوسط|الفصل 1|الرياضيات|2|75.0|50.0|50.0|25.0|47.5|متوسط", all.get(10)); // 100, 50
        // Card text order: overall index with %, average, 90+ rate, 98+ rate, status; 55.34 rounds
        // to 55.3.
        assertEquals("55.3% 87.8 64% 52% متوسط", cards(page));
        // The section combo stays disabled while all grade levels are shown.
        assertTrue(Fx.call(() -> ((ComboBox<?>) Fx.node(page, "faselComboBox")).isDisabled()));

        select(page, "safComboBox", 2); // الصف الثاني المتوسط: 5 subjects x 2 pupils
        // The table reloads after the selection, so the test polls until it holds the five rows of
        // the second level.
        Fx.waitUntil("the second saf", () -> rows(page).size() == 5);
        // Behaviour 98 for both pupils: 0.3 x 98 + 25 + 25 = 79.4, with zero spread.
        assertEquals("الصف الثاني المتوسط|الفصل 1|السلوك|2|98.0|100.0|100.0|0.0|79.4|مرتفع", rows(page).get(1));
        // averages 75, 98, 79.5, 100, 77 -> 85.9; 90+ and 98+ both 7 of 10; 0.3*85.9 + 0.25*70 + 0.25*70 = 60.77
        assertEquals("60.8% 85.9 70% 70% متوسط", cards(page));
    }

    @Test
    void pdfReportHoldsTheRowsThePageShows() throws Exception {
        Parent page = openWithTwoPeriods();
        select(page, "safComboBox", 2);
        Fx.waitUntil("the second saf", () -> rows(page).size() == 5);

        // Saves through the table's context menu, so the export covers the filtered rows.
        Path pdf = Reports.saveAs(menuItem(page, "تصدير PDF"), report("pdf"));

        String text = Reports.pdfText(pdf);
        // the PDF lays a row out right to left: status, index, spread, 98+, 90+, average, count, fasel
        assertTrue(text.contains("47.5% 25 50% 50% 75 2 1"), text);   // math: 100, 50
        assertTrue(text.contains("48.1% 22 50% 50% 77 2 1"), text);   // لغتي: 99, 55
        assertTrue(text.contains("80% 0 100% 100% 100 2 1"), text);   // attendance
        assertFalse(text.contains("38.8%"), text);                    // the first saf is filtered out
        try (PDDocument doc = PDDocument.load(pdf.toFile())) {
            PDResources res = doc.getPage(0).getResources();
            // Embedded fonts carry a subset prefix ahead of the plus sign, so only the suffix is
            // checked.
            for (COSName font : res.getFontNames()) assertTrue(res.getFont(font).getName().endsWith("+Cairo-Regular"));
            assertTrue(res.getXObjectNames().iterator().hasNext()); // the header image
        }
    }

    @Test
    void wordReportHoldsTheRowsThePageShows() throws Exception {
        Parent page = openWithTwoPeriods();

        Path docx = Reports.saveAs(menuItem(page, "تصدير Word"), report("docx"));

        String text = Reports.wordText(docx);
        // Word rows start with a running number and drop the first word of the grade-level name.
        // They show the rates with %, and row 15 is the last of the unfiltered table.
        assertTrue(text.contains("1\tالأول المتوسط\t1\tالرياضيات\t2\t87.5\t50%\t0%\t9.5\t38.8%\tمتوسط"), text);
        assertTrue(text.contains("15\tالثاني المتوسط\t1\tلغتي\t2\t77\t50%\t50%\t22\t48.1%\tمتوسط"), text);
        try (InputStream in = Files.newInputStream(docx); XWPFDocument doc = new XWPFDocument(in)) {
            // Table 1 holds a header row plus the 15 data rows. Its cells use Cairo, and row 0,
            // cell 1 of table 0 holds the header picture.
            assertEquals(1 + 15, doc.getTables().get(1).getRows().size());
            assertEquals("Cairo", doc.getTables().get(1).getRow(1).getCell(3).getParagraphs().get(0).getRuns().get(0).getFontFamily());
            assertFalse(doc.getTables().get(0).getRow(0).getCell(1).getParagraphs().get(0).getRuns().get(0).getEmbeddedPictures().isEmpty());
        }
    }

    @Test
    void faselFilterNarrowsTheRowsAndAPeriodWithoutDataShowsThePlaceholder() throws Exception {
        Parent page = openWithTwoPeriods();
        select(page, "safComboBox", 1);
        // Choosing the first grade level enables the section combo with the all entry and its two
        // sections.
        assertEquals("[الكل, الفصل 1, الفصل 2]", Fx.call(() -> ((ComboBox<?>) Fx.node(page, "faselComboBox")).getItems().toString()));

        select(page, "faselComboBox", 2); // only pupil 1003: 80, 98, 83, 100, 85
        Fx.waitUntil("fasel 2", () -> rows(page).size() == 5);
        // average 89.2; 90+ and 98+ both 2 of 5 -> 0.3*89.2 + 0.25*40 + 0.25*40 = 46.76
        assertEquals("46.8% 89.2 40% 40% متوسط", cards(page));

        select(page, "periodComboBox", 3); // الفصل الأول - النهائي: nothing imported
        Fx.waitUntil("the empty period", () -> rows(page).isEmpty());
        // An empty period drops the cards to zeros and the low status, shows the table's
        // placeholder, and resets the grade-level combo to the all entry alone.
        assertEquals("0% 0 0% 0% منخفض", cards(page));
        assertEquals("لا يوجد بيانات لعرضها", Fx.call(() -> ((Label) table(page).getPlaceholder()).getText()));
        assertEquals("[الكل]", Fx.call(() -> ((ComboBox<?>) Fx.node(page, "safComboBox")).getItems().toString()));
    }

    @Test
    void hiddenSubjectsLeaveTableAndCardsAndAPinKeepsThemOnReload() throws Exception {
        Parent page = openWithTwoPeriods();
        // Kept so the page can be reopened and, in the finally block, reached again through the
        // dashboard's current content.
        MainDashboardController d = MainDashboardController.getActiveInstance();
        clickSubject(page, BEHAVIOUR);
        clickSubject(page, ATTENDANCE);

        // the 15 academic scores: sum 1205 -> 80.3; 6 of them 90+, 3 of them 98+ -> 24.1 + 10 + 5 = 39.1, below 40
        assertEquals(9, rows(page).size());
        assertEquals("39.1% 80.3 40% 20% منخفض", cards(page));

        // The pin must survive reopening the page: the new instance starts with both subjects
        // still hidden.
        Fx.run(() -> menuItem(page, "تثبيت الخيارات الحالية").fire());
        try {
            Parent again = Fx.openPage(d, "/views/GradeInflation.fxml");
            assertEquals(9, rows(again).size());
            assertFalse(rows(again).stream().anyMatch(r -> r.contains(BEHAVIOUR) || r.contains(ATTENDANCE)));
        } finally {
            // Unpins on the page the dashboard now shows, even when the reload checks fail, so the
            // pin cannot reach other tests.
            Fx.run(() -> menuItem(Fx.content(d), "إلغاء التثبيت").fire());
        }
        // After unpinning, the page reloads with all 15 rows.
        assertEquals(15, rows(Fx.content(d)).size());
    }

    @Test
    void scoresUpToSixtyAreOutOfSixtyAndTenPupilsWithLowSpreadGetTheBonus() throws Exception {
        MainDashboardController d = Fx.openMainWindow();
        Pupil[] pupils = new Pupil[10];
        for (int i = 0; i < 10; i++) {
            // Ten pupils in section 1 with codes 300 to 309. The first five score 60 in math and
            // 95 in science, the other five 57 and 65.
            pupils[i] = new Pupil("30" + i, "طالب " + i, 1).score(MATH, i < 5 ? 60.0 : 57.0).score(SCIENCE, i < 5 ? 95.0 : 65.0);
        }
        // The workbook goes in through the settings page's middle-file button under the
        // first-period title, so its scores land in period 1.
        Imports.importFiles(Fx.openPage(d, "/views/Setting.fxml"), "chooseMiddleFilesButton",
                NoorWorkbook.middle(Imports.workbook("scale.xlsx"), Imports.S1P1, pupils));
        Parent page = Fx.openPage(d, "/views/GradeInflation.fxml");

        List<String> rows = rows(page);
        // math: no score over 60, so 60 and 57 are 100% and 95%; spread 2.5 (<= 3) adds 20:
        // 0.3*97.5 + 0.25*100 + 0.25*50 + 20 = 86.75
        assertEquals("الصف الأول المتوسط|الفصل 1|الرياضيات|10|97.5|100.0|50.0|2.5|86.8|مرتفع", rows.get(0));
        // science: 65 is over 60, so out of 100; spread 15 adds nothing: 0.3*80 + 0.25*50 = 36.5
        assertEquals("الصف الأول المتوسط|الفصل 1|العلوم|10|80.0|50.0|0.0|15.0|36.5|متوسط", rows.get(2));
        // behaviour 98 for all: 29.4 + 25 + 25 + 20 = 99.4; attendance 100: capped at 100
        assertEquals("الصف الأول المتوسط|الفصل 1|السلوك|10|98.0|100.0|100.0|0.0|99.4|مرتفع", rows.get(1));
        assertEquals("الصف الأول المتوسط|الفصل 1|المواظبة|10|100.0|100.0|100.0|0.0|100.0|مرتفع", rows.get(3));
        // (86.8 + 36.5 + 99.4 + 100) / 4 = 80.675, at or above 70
        assertEquals("80.7% 93.9 87.5% 62.5% مرتفع", cards(page));
    }

    /**
     * Numbers join through string concatenation, so doubles print as 87.5 or 50.0, and the status
     * is the row's own label text.
     */
    static List<String> rows(Parent page) {
        return Fx.call(() -> {
            List<String> out = new ArrayList<>();
            for (GradeInflationResult r : table(page).getItems()) {
                out.add(String.join("|", r.getSafName(), r.getFaselName(), r.getSubjectName(), "" + r.getStudentCount(), "" + r.getAverage(),
                        "" + r.getHighRate(), "" + r.getFullRate(), "" + r.getStandardDeviation(), "" + r.getInflationIndex(), r.getStatus()));
            }
            return out;
        });
    }

    /**
     * Card labels joined by single spaces in the order index, average, 90+ rate, 98+ rate, status.
     */
    static String cards(Parent page) {
        return Fx.call(() -> text(page, "overallIndexLabel") + " " + text(page, "averageLabel") + " " + text(page, "excellentLabel")
                + " " + text(page, "highLabel") + " " + text(page, "statusLabel"));
    }

    static String text(Parent page, String id) {
        return ((Label) Fx.node(page, id)).getText();
    }

    /**
     * The double cast lets the wildcard node become a typed table without a second unchecked
     * warning.
     */
    @SuppressWarnings("unchecked")
    static TableView<GradeInflationResult> table(Parent page) {
        return (TableView<GradeInflationResult>) (TableView<?>) Fx.node(page, "tableView");
    }

    static void select(Parent page, String combo, int index) {
        Fx.run(() -> ((ComboBox<?>) Fx.node(page, combo)).getSelectionModel().select(index));
    }

    /**
     * The context menu is read on the FX thread; the item is then found by its text.
     */
    static javafx.scene.control.MenuItem menuItem(Parent page, String text) {
        ContextMenu menu = Fx.call(() -> table(page).getContextMenu());
        return Reports.item(menu, text);
    }

    /** Clicks a subject's cell in the context menu's subject picker, as a user does. */
    static void clickSubject(Parent page, String subject) {
        // The grid lives in the first custom item of the picker submenu whose content is a
        // ScrollPane.
        CustomMenuItem picker = (CustomMenuItem) Fx.call(() -> ((javafx.scene.control.Menu) menuItem(page, "اختيار المواد")).getItems()
                .stream().filter(i -> i instanceof CustomMenuItem && ((CustomMenuItem) i).getContent() instanceof ScrollPane).findFirst().get());
        Fx.run(() -> {
            GridPane grid = (GridPane) ((ScrollPane) picker.getContent()).getContent();
            for (Node cell : grid.getChildren()) {
                // Matches a cell only when one of its .label nodes has exactly the subject's text.
                // The click then marks the primary button down and is flagged as synthesized.
                if (cell.lookupAll(".label").stream().anyMatch(l -> subject.equals(((Label) l).getText()))) {
                    Event.fireEvent(cell, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                            false, false, false, false, true, false, false, true, false, false, null));
                }
            }
        });
    }

    /**
     * The file name carries nanoTime so repeated runs never reuse a report; Path.of throws if
     * APPDATA is unset.
     */
    static Path report(String ext) {
        return Path.of(System.getenv("APPDATA"), "reports-GradeInflation", "gi" + System.nanoTime() + "." + ext);
    }
}
