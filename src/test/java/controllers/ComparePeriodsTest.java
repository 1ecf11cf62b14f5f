/*
 * Checks the period comparison page, which sets each student's number, name, grade level, section
 * and one value per period side by side, with dashes in the remaining period columns. startProgram
 * clears the page's stored choices and opens a new main window before each test. Tests import the
 * two middle periods, open the page, narrow it with select and wait with awaitRows, which compares
 * the text drawn in visible cells through shown. Exports are taken from the table's context menu
 * and checked for figures, fonts and an image. The view-mode and picker tests drive the same menu
 * and then read what the table shows.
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
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import support.Fx;
import support.Imports;
import support.NoorWorkbook;
import support.NoorWorkbook.Pupil;
import support.Reports;

class ComparePeriodsTest {

    /**
     * The page is opened by this resource path, and opening it again is how the pin tests check
     * what persists.
     */
    static final String PAGE = "/views/ComparePeriods.fxml";

    /**
     * Set anew in startProgram, so each test works on its own main window.
     */
    MainDashboardController dashboard;

    /** The page keeps its view mode and pinned columns in the user's preferences: start each test from the defaults. */
    @BeforeEach
    void startProgram() throws Exception {
        Preferences prefs = Preferences.userNodeForPackage(ComparePeriodsController.class);
        // flush writes the removals before the window opens, so the page starts from its default
        // view mode and columns.
        for (String key : List.of("COMPARE_PERIODS_VIEW_MODE", "COMPARE_PERIODS_PINNED", "COMPARE_PERIODS_HIDDEN_PERIODS")) prefs.remove(key);
        prefs.flush();
        dashboard = Fx.openMainWindow();
    }

    /** GPA per period (mean of the three subjects; the absent mark left out), and the maths scores once filtered. */
    @Test
    void tableSetsEachStudentsResultsOfBothPeriodsSideBySideAndFollowsFilters() throws Exception {
        // Each period column is a student's average. For example, 91.33 is (95 + 88 + 91) / 3, and
        // خالد's 68 is (72 + 64) / 2 with his absent science mark left out.
        Imports.twoMiddlePeriods(dashboard);
        Parent page = Fx.openPage(dashboard, PAGE);
        TableView<?> table = Fx.node(page, "tableView");

        awaitRows(table, List.of(
                "1 أحمد علي 1 1 91.33 93.33 - - - -",
                "2 خالد سعد 1 1 68 71.33 - - - -",
                "3 سالم فهد 1 2 84.33 82.67 - - - -",
                "4 فيصل عمر 2 1 51.67 55.33 - - - -",
                "5 ماجد ناصر 2 1 98 99 - - - -"));

        // The first grade level and maths leave three students with their maths scores. Section
        // and then name narrow the table further.
        select(page, "safComboBox", Imports.FIRST);
        select(page, "subjectComboBox", "الرياضيات");
        awaitRows(table, List.of(
                "1 أحمد علي 1 1 95 97 - - - -",
                "2 خالد سعد 1 1 72 78 - - - -",
                "3 سالم فهد 1 2 84 80 - - - -"));

        select(page, "faselComboBox", "الفصل 1");
        awaitRows(table, List.of("1 أحمد علي 1 1 95 97 - - - -", "2 خالد سعد 1 1 72 78 - - - -"));
        select(page, "studentNameComboBox", "خالد سعد");
        awaitRows(table, List.of("1 خالد سعد 1 1 72 78 - - - -"));
    }

    @Test
    void pdfReportHoldsThePageFiguresInCairoWithHeaderImage() throws Exception {
        Imports.twoMiddlePeriods(dashboard);
        Parent page = Fx.openPage(dashboard, PAGE);
        TableView<?> table = Fx.node(page, "tableView");
        // The second grade level leaves only فيصل and ماجد.
        select(page, "safComboBox", Imports.SECOND);
        awaitRows(table, List.of("1 فيصل عمر 2 1 51.67 55.33 - - - -", "2 ماجد ناصر 2 1 98 99 - - - -"));

        Path pdf = Reports.saveAs(Reports.item(table.getContextMenu(), "PDF"), report("second.pdf"));
        String text = Reports.pdfText(pdf);
        // The shown students' figures must appear in the PDF, and first-grade averages must not,
        // so the export follows the filter.
        for (String figure : List.of("51.67", "55.33", "98", "99")) assertTrue(text.contains(figure), figure + " in " + text);
        for (String other : List.of("91.33", "93.33", "84.33")) assertFalse(text.contains(other), other);
        try (PDDocument doc = PDDocument.load(pdf.toFile())) {
            PDResources res = doc.getPage(0).getResources();
            List<String> fonts = new ArrayList<>();
            for (COSName n : res.getFontNames()) fonts.add(res.getFont(n).getName());
            // At least one font on page one must be a Cairo font.
            assertTrue(fonts.stream().anyMatch(f -> f.contains("Cairo")), fonts.toString());
            // hasImage also looks inside form XObjects, in case the header image is nested.
            assertTrue(hasImage(res));
        }
    }

    @Test
    void wordReportHoldsThePageFiguresInCairoWithHeaderImage() throws Exception {
        Imports.twoMiddlePeriods(dashboard);
        Parent page = Fx.openPage(dashboard, PAGE);
        TableView<?> table = Fx.node(page, "tableView");
        select(page, "subjectComboBox", "لغتي");
        awaitRows(table, List.of(
                "1 أحمد علي 1 1 91 93 - - - -",
                "2 خالد سعد 1 1 64 66 - - - -",
                "3 سالم فهد 1 2 90 85 - - - -",
                "4 فيصل عمر 2 1 58 55 - - - -",
                "5 ماجد ناصر 2 1 98 99 - - - -"));

        Path docx = Reports.saveAs(Reports.item(table.getContextMenu(), "Word"), report("lughati.docx"));
        String text = Reports.wordText(docx);
        // Each expected row ends with a tab, so the second period's score must be followed by
        // another cell.
        for (String row : List.of("1\tأحمد علي\t1\t1\t91\t93\t", "2\tخالد سعد\t1\t1\t64\t66\t", "3\tسالم فهد\t1\t2\t90\t85\t",
                "4\tفيصل عمر\t2\t1\t58\t55\t", "5\tماجد ناصر\t2\t1\t98\t99\t")) assertTrue(text.contains(row), row + " in " + text);
        assertTrue(text.contains("المادة (لغتي)"));
        try (InputStream in = Files.newInputStream(docx); XWPFDocument doc = new XWPFDocument(in)) {
            assertFalse(doc.getAllPictures().isEmpty());
            // w:cs is the WordprocessingML attribute for the complex-script font, which applies to
            // Arabic text.
            assertTrue(doc.getDocument().xmlText().contains("w:cs=\"Cairo\""));
        }
    }

    /** Percent: maths in a period counts out of 60 (the page's special subjects, capped at 100%), in a final out of 100; absent stays "غائب". */
    @Test
    void viewModesShowPercentByThePeriodsMaximumAndTheWorkbookGrades() throws Exception {
        Imports.twoMiddlePeriods(dashboard);
        Parent settings = Fx.openPage(dashboard, "/views/Setting.fxml");
        // A first-semester final workbook is imported with one pupil, 1001, who scored 45 in
        // maths. That score shows in the third value column below.
        Imports.importFiles(settings, "chooseMiddleFilesButton", NoorWorkbook.middle(Imports.workbook("final.xlsx"),
                "إشعار نتيجة الفصل الدراسي الأول", new Pupil("1001", "أحمد علي", 1).score("الرياضيات", 45.0).summary(45.0, "ضعيف")));
        Parent page = Fx.openPage(dashboard, PAGE);
        TableView<?> table = Fx.node(page, "tableView");
        // In science خالد's absent first-period mark shows as غائب.
        select(page, "subjectComboBox", "العلوم");
        awaitRows(table, List.of(
                "1 أحمد علي 1 1 88 90 - - - -",
                "2 خالد سعد 1 1 غائب 70 - - - -",
                "3 سالم فهد 1 2 79 83 - - - -",
                "4 فيصل عمر 2 1 52 61 - - - -",
                "5 ماجد ناصر 2 1 97 98 - - - -"));

        select(page, "subjectComboBox", "الرياضيات");
        // In percent mode period maths counts out of 60. فيصل's 45 and 50 become 75% and 83.33%,
        // while 95 / 60 is capped at 100%. The final's 45 counts out of 100, giving 45%.
        Fx.run(() -> Reports.item(table.getContextMenu(), "نسبة").fire());
        awaitRows(table, List.of(
                "1 أحمد علي 1 1 100% 100% 45% - - -",
                "2 خالد سعد 1 1 100% 100% - - - -",
                "3 سالم فهد 1 2 100% 100% - - - -",
                "4 فيصل عمر 2 1 75% 83.33% - - - -",
                "5 ماجد ناصر 2 1 100% 100% - - - -"));

        // Grade mode shows a grade word per value; أحمد's final shows the ضعيف that the workbook's
        // summary gave.
        Fx.run(() -> Reports.item(table.getContextMenu(), "تقدير").fire());
        awaitRows(table, List.of(
                "1 أحمد علي 1 1 ممتاز ممتاز ضعيف - - -",
                "2 خالد سعد 1 1 جيد جيد - - - -",
                "3 سالم فهد 1 2 جيد جداً جيد جداً - - - -",
                "4 فيصل عمر 2 1 ضعيف ضعيف - - - -",
                "5 ماجد ناصر 2 1 ممتاز ممتاز - - - -"));
    }

    /** The columns' picker hides periods; pinned, the choice holds when the page opens again, until unpinned. */
    @Test
    void periodPickerHidesColumnsAndPinKeepsTheChoiceForTheNextOpening() throws Exception {
        Imports.twoMiddlePeriods(dashboard);
        TableView<?> table = Fx.node(Fx.openPage(dashboard, PAGE), "tableView");
        // All period columns are hidden and then only the toggle labelled ف1ف2 is clicked back on.
        // The single value column left shows the second-period averages, for example 93.33 rather
        // than 91.33.
        Fx.run(() -> Reports.item(table.getContextMenu(), "إخفاء الكل").fire());
        Fx.run(() -> Event.fireEvent(periodToggle(table, "ف1ف2"), new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null)));
        awaitRows(table, List.of("1 أحمد علي 1 1 93.33", "2 خالد سعد 1 1 71.33", "3 سالم فهد 1 2 82.67",
                "4 فيصل عمر 2 1 55.33", "5 ماجد ناصر 2 1 99"));
        // Pinning stores the current column choice, so the page opened next starts with the same
        // single column.
        Fx.run(() -> Reports.item(table.getContextMenu(), "تثبيت").fire());

        TableView<?> again = Fx.node(Fx.openPage(dashboard, PAGE), "tableView");
        assertEquals("1 أحمد علي 1 1 93.33", firstRow(again));
        // Unpinning restores every period column on the page already open.
        Fx.run(() -> Reports.item(again.getContextMenu(), "إلغاء التثبيت").fire());
        assertEquals("1 أحمد علي 1 1 91.33 93.33 - - - -", firstRow(again));
        // A further opening after the unpin shows all period columns again.
        assertEquals("1 أحمد علي 1 1 91.33 93.33 - - - -", firstRow(Fx.node(Fx.openPage(dashboard, PAGE), "tableView")));
    }

    @Test
    void pageWithoutImportedDataShowsItsPlaceholder() throws Exception {
        Parent page = Fx.openPage(dashboard, PAGE);
        TableView<?> table = Fx.node(page, "tableView");

        // The placeholder must be both visible and attached to a scene before its text is read.
        Fx.waitUntil("the placeholder", () -> table.getPlaceholder().isVisible() && table.getPlaceholder().getScene() != null);
        assertEquals("لا يوجد بيانات لعرضها", Fx.call(() -> ((Label) table.getPlaceholder()).getText()));
        // With nothing imported, every filter combo holds only all.
        for (String combo : List.of("safComboBox", "faselComboBox", "studentNameComboBox", "subjectComboBox")) {
            assertEquals("[الكل]", Fx.call(() -> String.valueOf(((ComboBox<?>) Fx.node(page, combo)).getItems())));
        }
        assertTrue(Fx.call(() -> table.getItems().isEmpty()));
        assertEquals("", Fx.message(dashboard));
    }

    /**
     * Waits for at least one drawn row before returning the first one.
     */
    static String firstRow(TableView<?> table) {
        Fx.waitUntil("a row", () -> !shown(table).isEmpty());
        return shown(table).get(0);
    }

    /**
     * Only custom items wrapping a ScrollPane are searched, and within them each grid cell is
     * matched by its centre label. The AssertionError names the period so a missing toggle fails
     * clearly.
     */
    static Node periodToggle(TableView<?> table, String period) {
        Menu picker = (Menu) Reports.item(table.getContextMenu(), "اختيار الفترات");
        for (MenuItem i : picker.getItems()) {
            if (!(i instanceof CustomMenuItem c) || !(c.getContent() instanceof ScrollPane sp)) continue;
            for (Node cell : ((GridPane) sp.getContent()).getChildren()) {
                if (period.equals(((Label) ((BorderPane) cell).getCenter()).getText())) return cell;
            }
        }
        throw new AssertionError("no toggle for " + period);
    }

    static Path report(String name) {
        return Path.of(System.getenv("APPDATA"), "reports-ComparePeriods", System.nanoTime() + "-" + name);
    }

    /**
     * Recurses into form XObjects, so an image at any nesting depth makes this return true.
     */
    static boolean hasImage(PDResources res) throws Exception {
        for (COSName n : res.getXObjectNames()) {
            if (res.isImageXObject(n)) return true;
            if (res.getXObject(n) instanceof PDFormXObject form && hasImage(form.getResources())) return true;
        }
        return false;
    }

    /** Chooses the combo's item of that text on the FX thread, as a user's pick does. */
    static void select(Parent page, String combo, String text) {
        ComboBox<?> box = Fx.node(page, combo);
        // Waits until an item with that text exists, then selects it by its index among the items'
        // string forms.
        Fx.waitUntil(combo + " holding " + text, () -> box.getItems().stream().anyMatch(i -> text.equals(String.valueOf(i))));
        Fx.run(() -> box.getSelectionModel().select(box.getItems().stream().map(String::valueOf).toList().indexOf(text)));
    }

    static void awaitRows(TableView<?> table, List<String> expected) {
        // Polls until the drawn rows equal the expected list exactly, in order.
        Fx.waitUntil("the rows " + expected, () -> expected.equals(shown(table)));
    }

    /** The text of every shown row's cells, in column order, joined by a space. */
    static List<String> shown(TableView<?> table) {
        return Fx.call(() -> {
            // layout brings the row cells in line with the current items before they are read.
            table.layout();
            List<String> out = new ArrayList<>();
            for (Node n : table.lookupAll(".table-row-cell")) {
                TableRow<?> row = (TableRow<?>) n;
                // Row cells without an item, or with an index past the last item, are skipped. The
                // padding loop fills the list so that each row lands at its own index, whatever
                // order lookupAll returns.
                if (row.getItem() == null || row.getIndex() >= table.getItems().size()) continue;
                while (out.size() <= row.getIndex()) out.add("");
                // Only visible TableCells are joined, so hidden period columns drop out of the row
                // string.
                out.set(row.getIndex(), row.getChildrenUnmodifiable().stream().filter(c -> c instanceof TableCell && c.isVisible())
                        .map(c -> String.valueOf(((TableCell<?, ?>) c).getText())).collect(Collectors.joining(" ")));
            }
            return out;
        });
    }
}
