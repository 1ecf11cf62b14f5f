/*
 * Exercises the general academic results page through the real JavaFX main window, reading back
 * the text that each table cell actually renders. Each test opens the dashboard, imports
 * middle-stage workbooks, opens the page's FXML, and then drives it through combo boxes and
 * context-menu items. After each change it polls until the row count matches, and only then reads
 * the cells. The page stores pinned subject and view choices in user Preferences. The BeforeEach
 * hook clears those keys, so a pin saved by one test cannot change the columns or the view mode
 * seen by another test.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import support.Fx;
import support.Imports;
import support.NoorWorkbook;
import support.NoorWorkbook.Pupil;
import support.Reports;

class GeneralAcademicTest {

    // Period 2 (the last one), by student name: math, behaviour (40 + 58), science, attendance, لغتي, average of the three subjects.
    static final List<String> LAST_PERIOD = List.of(
            "1 أحمد علي 97 98 90 100 93 93.33", "2 خالد سعد 78 98 70 100 66 71.33", "3 سالم فهد 80 98 83 100 85 82.67",
            "4 فيصل عمر 50 98 61 100 55 55.33", "5 ماجد ناصر 100 98 98 100 99 99");

    /**
     * Set by Fx.openMainWindow before open() runs, because open() passes it to Fx.openPage.
     * Reopening the page reuses the same dashboard, so imported data stays loaded.
     */
    MainDashboardController dashboard;
    /**
     * Both this field and table are replaced on every open(), so references taken before a reopen
     * point at the old page.
     */
    Parent page;
    TableView<?> table;

    @BeforeEach
    void clearPageChoices() {
        // Clears the same package node the controller reads, removing the view mode, the pinned
        // flag and the hidden subjects.
        Preferences prefs = Preferences.userNodeForPackage(GeneralAcademicController.class);
        for (String key : new String[] {"GA_VIEW_MODE", "GA_PINNED_GLOBAL", "GA_HIDDEN_GLOBAL"}) prefs.remove(key);
    }

    void open() throws Exception {
        page = Fx.openPage(dashboard, "/views/GeneralAcademic.fxml");
        table = Fx.node(page, "tableView");
    }

    /**
     * Loads the two-period fixture. The tests then expect LAST_PERIOD, meaning the page opens on
     * the later period.
     */
    void openWithTwoPeriods() throws Exception {
        dashboard = Fx.openMainWindow();
        Imports.twoMiddlePeriods(dashboard);
        open();
    }

    /** The text each visible cell shows (and paints), a row a line. */
    List<String> rows() {
        // Each poll inserts its snapshot at index 0, so get(0) is always the latest attempt and is
        // the one returned once it contains no "?".
        List<List<String>> shown = new ArrayList<>();
        Fx.waitUntil("the table's cells", () -> {
            shown.add(0, drawnRows());
            return !shown.get(0).toString().contains("?");
        });
        return shown.get(0);
    }

    List<String> drawnRows() {
        return Fx.call(() -> {
            // Forcing CSS and layout makes the virtualised table create and update its cells for
            // the current items before they are looked up.
            table.applyCss();
            table.layout();
            List<String> out = new ArrayList<>();
            for (int r = 0; r < table.getItems().size(); r++) {
                List<String> cells = new ArrayList<>();
                // Only visible columns are joined, so hidden subjects drop out of the row text
                // entirely.
                for (TableColumn<?, ?> c : table.getColumns()) if (c.isVisible()) cells.add(cellText(c, r));
                out.add(String.join(" ", cells));
            }
            return out;
        });
    }

    String cellText(TableColumn<?, ?> col, int row) {
        for (Node n : table.lookupAll(".table-cell")) {
            TableCell<?, ?> cell = (TableCell<?, ?>) n;
            // A null text fill reports "(unpainted)", so a cell that has text but was never styled
            // cannot match the expected rows.
            if (cell.getTableColumn() == col && cell.getIndex() == row) return cell.getTextFill() == null ? "(unpainted)" : cell.getText();
        }
        // Marks a cell that does not exist yet. rows() keeps polling until no row contains this
        // marker.
        return "?";
    }

    @SuppressWarnings("unchecked")
    void select(String combo, String text) {
        Fx.run(() -> {
            ComboBox<Object> box = Fx.node(page, combo);
            // Items are matched by toString because they need not be Strings. If no item matches,
            // the value is unchanged and the caller's waitUntil times out. If several items match,
            // the last one wins.
            for (Object o : box.getItems()) if (o.toString().equals(text)) box.setValue(o);
        });
    }

    void menu(String text) {
        Fx.run(() -> Reports.item(table.getContextMenu(), text).fire());
    }

    Path report(String text, String ext) throws Exception {
        // The nanoTime suffix keeps several exports within one test from overwriting each other
        // under the APPDATA directory.
        Path file = Path.of(System.getenv("APPDATA"), "reports-GeneralAcademic", "ga" + System.nanoTime() + ext);
        return Reports.saveAs(Reports.item(table.getContextMenu(), text), file);
    }

    @Test
    void pageShowsScoresAndAverageOfEachStudentAndFiltersNarrowThem() throws Exception {
        openWithTwoPeriods();

        assertEquals(List.of("الرقم", "اسم الطالب/ة", "الرياضيات", "السلوك", "العلوم", "المواظبة", "لغتي", "المعدل"),
                Fx.call(() -> table.getColumns().stream().map(TableColumn::getText).toList()));
        assertEquals(LAST_PERIOD, rows());
        assertEquals("المرحلة المتوسطة", Fx.call(() -> ((Label) Fx.node(page, "stageLabel")).getText()));

        // Keeps the first three students, so the expected rows are the first three of LAST_PERIOD.
        select("safComboBox", Imports.FIRST);
        Fx.waitUntil("the first grade level", () -> table.getItems().size() == 3);
        assertEquals(LAST_PERIOD.subList(0, 3), rows());
        select("faselComboBox", "الفصل 2");
        Fx.waitUntil("fasel 2", () -> table.getItems().size() == 1);
        // The row number restarts at 1 for the filtered list, so student 3 appears as "1 سالم
        // فهد".
        assertEquals(List.of("1 سالم فهد 80 98 83 100 85 82.67"), rows());

        select("periodComboBox", "الفصل الأول - الفترة الأولى");
        // Waiting for five rows means the grade-level and class filters set above are expected not
        // to carry over to the new period.
        Fx.waitUntil("period 1", () -> table.getItems().size() == 5);
        // (95 + 88 + 91) / 3 and (72 + 64) / 2: the absent science mark is left out of the average
        assertEquals(List.of("1 أحمد علي 95 98 88 100 91 91.33", "2 خالد سعد 72 98 غائب 100 64 68"), rows().subList(0, 2));
    }

    @Test
    void pdfReportHoldsThePageFiguresInCairoWithTheHeaderImage() throws Exception {
        openWithTwoPeriods();
        assertEquals(LAST_PERIOD, rows());

        Path pdf = report("PDF", ".pdf");

        String text = Reports.pdfText(pdf);
        // right-to-left: the subjects come out last column first, then the name and the number
        for (String row : LAST_PERIOD) {
            String[] cells = row.split(" ");
            // Picks the subject columns in reverse. For the first row this yields "93 100 90 98
            // 97", leaving out the average and the name.
            assertTrue(text.contains(String.join(" ", cells[7], cells[6], cells[5], cells[4], cells[3])), row);
        }
        assertTrue(text.contains("1447-1446"), text);
        try (PDDocument doc = PDDocument.load(pdf.toFile())) {
            PDResources res = doc.getPage(0).getResources();
            List<String> fonts = new ArrayList<>();
            for (COSName n : res.getFontNames()) fonts.add(res.getFont(n).getName());
            // Every font used on the first page must end with this name, which also covers
            // subset-prefixed embedded fonts.
            assertTrue(fonts.stream().allMatch(f -> f.endsWith("Cairo-Regular")), fonts.toString());
            // Any XObject on the first page counts as the header image.
            assertTrue(res.getXObjectNames().iterator().hasNext(), "the header image");
        }
    }

    @Test
    void wordReportHoldsThePageFiguresForTheChosenGradeLevel() throws Exception {
        openWithTwoPeriods();
        select("safComboBox", Imports.FIRST);
        Fx.waitUntil("the first grade level", () -> table.getItems().size() == 3);

        Path docx = report("Word", ".docx");

        String text = Reports.wordText(docx);
        for (String row : LAST_PERIOD.subList(0, 3)) {
            // Drops the average, turns the first space into a tab, then turns every space before a
            // digit into a tab. For example "1 أحمد علي 97 98 90 100 93" becomes "1\tأحمد
            // علي\t97\t98\t90\t100\t93", keeping the space inside the name.
            assertTrue(text.contains(row.substring(0, row.lastIndexOf(' ')).replaceFirst(" ", "\t").replaceAll(" (\\d)", "\t$1")), row);
        }
        // The fifth student belongs to the other grade level, so the filter must carry into the
        // Word export.
        assertFalse(text.contains("ماجد ناصر"));
        assertTrue(text.contains("الصف (الأول المتوسط)"), text);
        try (XWPFDocument doc = new XWPFDocument(Files.newInputStream(docx))) {
            // Checks the first run in cell (1,1) of the document's second table.
            assertEquals("Cairo", doc.getTables().get(1).getRow(1).getCell(1).getParagraphs().get(0).getRuns().get(0).getFontFamily());
            byte[] logo = GeneralAcademicTest.class.getResourceAsStream("/images/moe.png").readAllBytes();
            // The first embedded picture must match the bundled image byte for byte.
            assertArrayEquals(logo, doc.getAllPictures().get(0).getData());
        }
    }

    @Test
    void percentAndGradeViewsFollowEachSubjectsMaximumAndStoredGrades() throws Exception {
        dashboard = Fx.openMainWindow();
        Parent settings = Fx.openPage(dashboard, "/views/Setting.fxml");
        // no math score above 60: math counts out of 60 (and 40 is added for the average: (94 + 90 + 80) / 3, (85 + 70) / 2, (94 + 90 + 1) / 3)
        Imports.importFiles(settings, "chooseMiddleFilesButton", NoorWorkbook.middle(Imports.workbook("sixty.xlsx"), Imports.S1P1,
                new Pupil("3001", "بدر سامي", 1).score("الرياضيات", 54.0).score("العلوم", 90.0).score("لغتي", 80.0),
                new Pupil("3002", "تركي هادي", 1).score("الرياضيات", 45.0).score("العلوم", null).score("لغتي", 70.0),
                new Pupil("3003", "سعد ماهر", 1).score("الرياضيات", 54.0).score("العلوم", 90.0).score("لغتي", 1.0)));
        open();
        // The averages here already include the added 40: row 2 is (85 + 70) / 2 = 77.5, with the
        // absent science mark skipped.
        assertEquals(List.of("1 بدر سامي 54 98 90 100 80 88", "2 تركي هادي 45 98 غائب 100 70 77.5", "3 سعد ماهر 54 98 90 100 1 61.67"), rows());

        // Only the subject cells change to percentages. The average column keeps its numbers.
        menu("نسبة");
        // 54 / 60 and 45 / 60; 1 out of 100 stays 1% in the report
        assertEquals(List.of("1 بدر سامي 90% 98% 90% 100% 80% 88", "2 تركي هادي 75% 98% غائب 100% 70% 77.5",
                "3 سعد ماهر 90% 98% 90% 100% 1% 61.67"), rows());
        String word = Reports.wordText(report("Word", ".docx"));
        assertTrue(word.contains("1\tبدر سامي\t90%\t98%\t90%\t100%\t80%"), word);
        // An absent mark is an empty cell between tabs in the Word export, not the absent label
        // shown on the page.
        assertTrue(word.contains("2\tتركي هادي\t75%\t98%\t\t100%\t70%"), word);
        assertTrue(word.contains("3\tسعد ماهر\t90%\t98%\t90%\t100%\t1%"), word);
        // Row 1 in PDF order: لغتي, attendance, science, behaviour, then math.
        assertTrue(Reports.pdfText(report("PDF", ".pdf")).contains("80% 100% 90% 98% 90%"));

        menu("تقدير");
        // the grades the workbook printed for each subject; the overall grade from the average
        assertEquals(List.of("1 بدر سامي ضعيف ممتاز ممتاز ممتاز جيد جداً جيد جداً", "2 تركي هادي ضعيف ممتاز غائب ممتاز جيد جيد",
                "3 سعد ماهر ضعيف ممتاز ممتاز ممتاز ضعيف مقبول"), rows());
    }

    @Test
    void periodWithoutDataShowsPlaceholderAndGradeFilterKeepsThatGrade() throws Exception {
        openWithTwoPeriods();

        // The grade filter uses the overall grade, so only the student averaging 55.33 remains.
        select("gradeComboBox", "ضعيف");
        Fx.waitUntil("the weak grade", () -> table.getItems().size() == 1);
        assertEquals(List.of("1 فيصل عمر 50 98 61 100 55 55.33"), rows());

        select("periodComboBox", "الفصل الأول - النهائي");
        Fx.waitUntil("the empty final", () -> table.getItems().isEmpty());
        assertEquals("لا يوجد بيانات لعرضها", Fx.call(() -> ((Label) table.getPlaceholder()).getText()));
        // With no data for the period, every subject column is removed, leaving only number, name
        // and average.
        assertEquals(List.of("الرقم", "اسم الطالب/ة", "المعدل"), Fx.call(() -> table.getColumns().stream().map(TableColumn::getText).toList()));
        assertEquals(List.of("الكل"), Fx.call(() -> List.copyOf(((ComboBox<?>) Fx.node(page, "safComboBox")).getItems()).stream().map(Object::toString).toList()));
    }

    @Test
    void pinnedSubjectChoiceAndViewModeSurviveReopeningThePage() throws Exception {
        openWithTwoPeriods();

        Fx.run(() -> {
            Menu subjects = (Menu) Reports.item(table.getContextMenu(), "اختيار المواد");
            // The submenu's contents are built by its onShowing handler, so it is invoked directly
            // before reading the grid.
            subjects.getOnShowing().handle(null);
            // The last item is a CustomMenuItem holding a ScrollPane around the GridPane of
            // subject cells.
            GridPane grid = (GridPane) ((ScrollPane) ((CustomMenuItem) subjects.getItems().get(subjects.getItems().size() - 1)).getContent()).getContent();
            for (Node cell : grid.getChildren()) {
                String name = ((Label) ((BorderPane) cell).getCenter()).getText();
                // Clicking the behaviour and attendance cells hides those columns. Each row then
                // shows four grades: math, science, لغتي and the overall grade.
                if (name.equals("السلوك") || name.equals("المواظبة")) cell.getOnMouseClicked().handle(null);
            }
        });
        menu("تثبيت الخيارات الحالية");
        menu("تقدير");
        assertEquals("1 أحمد علي ممتاز ممتاز ممتاز ممتاز", rows().get(0));

        // Reopening the page with the same dashboard must restore both the hidden subjects and the
        // grade view.
        open();
        assertEquals(List.of("1 أحمد علي ممتاز ممتاز ممتاز ممتاز", "2 خالد سعد جيد جيد مقبول جيد", "3 سالم فهد جيد جداً جيد جداً جيد جداً جيد جداً",
                "4 فيصل عمر ضعيف مقبول ضعيف ضعيف", "5 ماجد ناصر ممتاز ممتاز ممتاز ممتاز"), rows());

        menu("إلغاء التثبيت");
        menu("درجات");
        // After unpinning and switching back to scores, every subject column reappears, so the
        // rows equal LAST_PERIOD again.
        assertEquals(LAST_PERIOD, rows());
    }
}
