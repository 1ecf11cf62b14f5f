/*
 * Checks the class analysis page after two middle-school periods are imported, reading its table
 * back as pipe-joined rows. openPage and shown put each test on a laid-out page. The tests then
 * call choose to filter, rows to read, and exportItem or pickerMenu to act on that same page. The
 * export tests compare the saved PDF and Word text with the rows the page showed. The pin test
 * checks that a hidden class stays hidden on a freshly opened page until it is unpinned.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;

import controllers.ClasseAnalysisController.SubjectRow;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import support.Fx;
import support.Imports;
import support.Reports;

/** Class analysis page on the two middle periods of support.Imports; the rows read: class|count|absent|ضعيف|مقبول|جيد|جيد جداً|ممتاز. */
class ClasseAnalysisTest {

    /**
     * P1 is the period the tests pick by label; A1, A2 and B1 are the class titles that start each
     * row returned by rows().
     */
    static final String P1 = "الفصل الأول - الفترة الأولى";
    static final String A1 = "الصف الأول المتوسط - 1", A2 = "الصف الأول المتوسط - 2", B1 = "الصف الثاني المتوسط - 1";

    /**
     * The import runs before the page is opened, so the page loads over that data; shown then
     * waits for the first layout.
     */
    static Parent openPage() throws Exception {
        MainDashboardController d = Fx.openMainWindow();
        Imports.twoMiddlePeriods(d);
        return shown(Fx.openPage(d, "/views/ClasseAnalysis.fxml"));
    }

    /** Waits for the page's first layout pass (the combos' skins), as a user sees it before choosing a filter. */
    static Parent shown(Parent page) {
        // A non-null skin on the subject combo is taken as the sign that the page has been laid
        // out.
        Fx.waitUntil("the page to show", () -> ((ComboBox<?>) Fx.node(page, "subjectComboBox")).getSkin() != null);
        return page;
    }

    @Test
    void pageCountsEachClassPerGradeForTheChosenPeriodAndSubject() throws Exception {
        Parent page = openPage();
        // The school name and stage label are joined with a space in one Fx.call, so a single
        // assertion checks both.
        assertEquals("مدرسة الاختبار المتوسطة المرحلة المتوسطة", Fx.call(() -> ((Label) Fx.node(page, "schoolNameInfo")).getText()
                + " " + ((Label) Fx.node(page, "stageLabel")).getText()));
        // The header check covers all nine columns, including the leading number column that
        // rows() leaves out.
        assertEquals(List.of("الرقم", "الصف", "العدد", "غائب", "ضعيف", "مقبول", "جيد", "جيد جداً", "ممتاز"), Fx.call(() -> {
            List<String> h = new ArrayList<>();
            for (TableColumn<?, ?> c : ((TableView<?>) Fx.node(page, "tableView")).getColumns()) h.add(c.getText());
            return h;
        }));

        // The period is set before the subject. A1's maths row shows how a row is built: two
        // students scoring 95 and 72 give count 2, with 1 in جيد and 1 in ممتاز. The total row
        // sums each column, so its count is 2 + 1 + 2 = 5.
        choose(page, "periodComboBox", P1);
        choose(page, "subjectComboBox", "الرياضيات");
        // 95 ممتاز, 72 جيد | 84 جيد جداً | 99 ممتاز, 45 ضعيف
        assertEquals(List.of(A1 + "|2|0|0|0|1|0|1", A2 + "|1|0|0|0|0|1|0", B1 + "|2|0|1|0|0|0|1", "المجموع|5|0|1|0|1|1|2"), rows(page));

        choose(page, "subjectComboBox", "العلوم");
        // 88 جيد جداً, absent | 79 جيد | 97 ممتاز, 52 ضعيف
        List<String> science = List.of(A1 + "|2|1|0|0|0|1|0", A2 + "|1|0|0|0|1|0|0", B1 + "|2|0|1|0|0|0|1", "المجموع|5|1|1|0|1|1|1");
        // After the second subject change the rows are awaited rather than asserted at once. In
        // science A1 has 88 and one absent mark, so its absent column is 1 and the total's absent
        // column is 1.
        Fx.waitUntil("the science rows", () -> rows(page).equals(science));
    }

    @Test
    void pdfReportHoldsThePageFiguresInCairoWithTheHeaderImage() throws Exception {
        Parent page = openPage();
        choose(page, "periodComboBox", P1);
        choose(page, "subjectComboBox", "الرياضيات");
        List<String> shown = rows(page);

        // The report is exported through the table's context-menu item and saved under a unique
        // path.
        Path file = Reports.saveAs(exportItem(page, "تصدير PDF"), report("pdf"));
        String text = Reports.pdfText(file);
        for (String row : shown) {
            // subList(1, 8) keeps the seven numbers after the class title. For example,
            // A1|2|0|0|0|1|0|1 gives 2 0 0 0 1 0 1, which reversed is 1 0 1 0 0 0 2, and the PDF
            // text must hold that run.
            List<String> counts = new ArrayList<>(List.of(row.split("\\|")).subList(1, 8));
            Collections.reverse(counts); // the PDF table runs right to left
            assertTrue(text.contains(String.join(" ", counts)), row + " in\n" + text);
        }
        // The header text of the report must carry the year span 1447-1446.
        assertTrue(text.contains("1447-1446"), text);
        try (PDDocument doc = PDDocument.load(file.toFile())) {
            PDResources res = doc.getPage(0).getResources();
            List<String> fonts = new ArrayList<>();
            for (COSName n : res.getFontNames()) fonts.add(res.getFont(n).getName());
            // The isEmpty check stops allMatch from passing on a page with no fonts at all.
            assertTrue(fonts.stream().allMatch(f -> f.contains("Cairo")) && !fonts.isEmpty(), fonts.toString());
            boolean image = false;
            // Any image XObject among page one's resources counts as the header image; form
            // XObjects are not searched here.
            for (COSName n : res.getXObjectNames()) image |= res.getXObject(n) instanceof PDImageXObject;
            assertTrue(image, "header image");
        }
    }

    @Test
    void wordReportHoldsThePageRowsInCairoWithTheHeaderImage() throws Exception {
        Parent page = openPage();
        // Only the grade level is chosen, so period, section and subject stay on all. The first
        // grade level's two classes plus the total make three rows.
        choose(page, "safComboBox", "الصف الأول المتوسط");
        List<String> shown = rows(page);
        assertEquals(3, shown.size());

        Path file = Reports.saveAs(exportItem(page, "تصدير Word"), report("docx"));
        String text = Reports.wordText(file);
        // The Word table keeps cells in page order, tab-separated, so swapping each '|' for a tab
        // gives the expected text.
        for (String row : shown) assertTrue(text.contains(row.replace('|', '\t')), row + " in\n" + text);
        // The title line names the chosen grade level and all for section and subject.
        assertTrue(text.contains("الصف (الأول المتوسط) - الفصل (الكل) - المادة (الكل)"), text);
        try (InputStream in = Files.newInputStream(file); XWPFDocument doc = new XWPFDocument(in);
             InputStream logo = getClass().getResourceAsStream("/images/moe.png")) {
            assertTrue(doc.getDocument().xmlText().contains("w:ascii=\"Cairo\""));
            // The first picture in the document must match the /images/moe.png resource byte for
            // byte.
            assertArrayEquals(logo.readAllBytes(), doc.getAllPictures().get(0).getData());
        }
    }

    @Test
    void allSubjectsCountsEachStudentOnceInEveryGradeHeHasAndTheFaselNarrowsIt() throws Exception {
        Parent page = openPage();
        choose(page, "periodComboBox", P1);
        choose(page, "safComboBox", "الصف الأول المتوسط");
        // Once a grade level is chosen, the section combo lists all plus that level's sections and
        // is enabled.
        assertEquals("[الكل, الفصل 1, الفصل 2] false", Fx.call(() -> {
            ComboBox<?> f = Fx.node(page, "faselComboBox");
            return f.getItems() + " " + f.isDisabled();
        }));
        // 1001: ممتاز, جيد جداً, ممتاز; 1002: جيد, absent, مقبول | 1003: جيد جداً, جيد, ممتاز (behaviour and attendance left out)
        assertEquals(List.of(A1 + "|2|1|0|1|1|1|1", A2 + "|1|0|0|0|1|1|1", "المجموع|3|1|0|1|2|2|2"), rows(page));

        // Section 2 leaves only A2, so the total row repeats A2's figures.
        choose(page, "faselComboBox", "الفصل 2");
        assertEquals(List.of(A2 + "|1|0|0|0|1|1|1", "المجموع|1|0|0|0|1|1|1"), rows(page));
    }

    @Test
    void periodWithoutDataShowsThePlaceholder() throws Exception {
        Parent page = openPage();
        choose(page, "periodComboBox", "الفصل الثاني - الفترة الأولى");

        TableView<?> table = Fx.node(page, "tableView");
        // One string checks four things: zero items, the placeholder text, a class combo holding
        // only all, and a disabled section combo.
        assertEquals("0 لا يوجد بيانات لعرضها [الكل] true", Fx.call(() -> table.getItems().size() + " "
                + ((Label) table.getPlaceholder()).getText() + " " + ((ComboBox<?>) Fx.node(page, "safComboBox")).getItems()
                + " " + ((ComboBox<?>) Fx.node(page, "faselComboBox")).isDisabled()));
        // The dashboard message read through Fx.message must stay empty.
        assertEquals("", Fx.message(MainDashboardController.getActiveInstance()));
    }

    @Test
    void lastPeriodRowsFollowTheClassPickerAndItsPin() throws Exception {
        Parent page = openPage();
        // The period combo is left at its starting value, so the expected counts are the last
        // period's.
        choose(page, "subjectComboBox", "العلوم");
        // last period (2): 90 ممتاز, 70 جيد | 83 جيد جداً | 98 ممتاز, 61 مقبول
        assertEquals(List.of(A1 + "|2|0|0|0|1|0|1", A2 + "|1|0|0|0|0|1|0", B1 + "|2|0|0|1|0|0|1", "المجموع|5|0|0|1|1|1|2"), rows(page));

        // Clicking B1 in the picker removes its row, and the total falls from 5 students to 3.
        clickInPicker(page, B1);
        List<String> withoutB1 = List.of(A1 + "|2|0|0|0|1|0|1", A2 + "|1|0|0|0|0|1|0", "المجموع|3|0|0|0|1|1|1");
        assertEquals(withoutB1, rows(page));
        // The unpin sits in finally so the pinned choice does not outlast this test, even when an
        // assertion fails.
        try {
            Fx.run(() -> Reports.item(pickerMenu(page), "تثبيت الخيارات الحالية").fire());
            // A fresh load of the page on the same dashboard must come back without B1 once the
            // subject is chosen again.
            Parent again = shown(Fx.openPage(MainDashboardController.getActiveInstance(), "/views/ClasseAnalysis.fxml"));
            choose(again, "subjectComboBox", "العلوم");
            assertEquals(withoutB1, rows(again));
        } finally {
            // The unpin acts on whatever page the dashboard holds at that moment, found through
            // Fx.content.
            Fx.run(() -> Reports.item(pickerMenu(Fx.content(MainDashboardController.getActiveInstance())), "إلغاء التثبيت").fire());
        }
        // Four rows (three classes plus the total) shows that B1 is listed again.
        assertEquals(4, rows(Fx.content(MainDashboardController.getActiveInstance())).size());
    }

    /**
     * The item is picked by its toString text, and orElseThrow fails the test when no item
     * matches. There is no wait for the items to load.
     */
    static <T> void choose(Parent page, String combo, String text) {
        ComboBox<T> c = Fx.node(page, combo);
        Fx.run(() -> c.setValue(c.getItems().stream().filter(i -> text.equals(i.toString())).findFirst().orElseThrow()));
    }

    /**
     * The first column, the running number, is skipped, so a row reads class|count|absent and then
     * the grade bands. getCellData reads the cell values from the columns, not the drawn cells.
     */
    static List<String> rows(Parent page) {
        TableView<SubjectRow> table = Fx.node(page, "tableView");
        return Fx.call(() -> {
            List<String> out = new ArrayList<>();
            for (SubjectRow r : table.getItems()) {
                List<String> cells = new ArrayList<>();
                for (TableColumn<SubjectRow, ?> c : table.getColumns().subList(1, table.getColumns().size())) cells.add(String.valueOf(c.getCellData(r)));
                out.add(String.join("|", cells));
            }
            return out;
        });
    }

    /**
     * Finds the export item by its text in the table's own context menu.
     */
    static javafx.scene.control.MenuItem exportItem(Parent page, String text) {
        return Reports.item(Fx.call(() -> ((TableView<?>) Fx.node(page, "tableView")).getContextMenu()), text);
    }

    /**
     * System.nanoTime in the file name keeps each saved report distinct.
     */
    static Path report(String ext) {
        return Path.of(System.getenv("APPDATA"), "reports-ClasseAnalysis", "x" + System.nanoTime() + "." + ext);
    }

    /** Right-clicks the first row, as a user opens the page's menu with its class picker. */
    static ContextMenu pickerMenu(Parent page) {
        return Fx.call(() -> {
            // The first row cell that holds an item is used, because empty filler rows have none.
            TableRow<?> row = (TableRow<?>) page.lookupAll(".table-row-cell").stream().filter(n -> !((TableRow<?>) n).isEmpty()).findFirst().orElseThrow();
            // The row's own handler is called directly with a synthetic event, and the method then
            // returns whatever context menu the row holds.
            row.getOnContextMenuRequested().handle(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 5, 5, 100, 100, false, null));
            return row.getContextMenu();
        });
    }

    static void clickInPicker(Parent page, String title) {
        ContextMenu menu = pickerMenu(page);
        Fx.run(() -> {
            javafx.scene.control.Menu picker = (javafx.scene.control.Menu) Reports.item(menu, "اختيار الفصول");
            // The picker's last item wraps a ScrollPane whose GridPane holds one BorderPane cell
            // per class.
            CustomMenuItem grid = (CustomMenuItem) picker.getItems().get(picker.getItems().size() - 1);
            for (Node cell : ((GridPane) ((ScrollPane) grid.getContent()).getContent()).getChildren()) {
                if (title.equals(((Label) ((BorderPane) cell).getCenter()).getText())) {
                    // A single primary click is fired on each cell whose centre label equals the
                    // title.
                    Event.fireEvent(cell, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                            false, false, false, false, true, false, false, true, false, false, null));
                }
            }
            // The menu is hidden after the click, inside the same Fx.run.
            menu.hide();
        });
    }
}
