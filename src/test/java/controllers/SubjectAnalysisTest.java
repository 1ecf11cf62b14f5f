/*
 * Opens the subject-analysis page on the two imported middle-stage periods before each test and
 * checks its rows against figures worked out from the marks. The tests also cover the saf, fasel
 * and period filters, the PDF and Word exports and the context menu's subject picker with its
 * pinning. rows reads cell data straight from the visible columns, not drawn cells. choose sets a
 * combo's value, then polls rows until the first row reads the expected text; that wait is how
 * each test knows the page has recomputed.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import support.Fx;
import support.Imports;
import support.NoorWorkbook;
import support.Reports;

/**
 * Subject analysis of the workbooks in Imports.twoMiddlePeriods. A row reads: subject, count, absent, then count and rate
 * of each band ضعيف مقبول جيد جيد جداً ممتاز. Worked out from the marks: period 2 (the last) الرياضيات 97 78 80 100 50,
 * العلوم 90 70 83 98 61, لغتي 93 66 85 99 55, السلوك 98 and المواظبة 100 for all five; the second saf is the last two.
 */
class SubjectAnalysisTest {

    /**
     * Mathematics in the last period: 50 falls in ضعيف, 78 in جيد, 80 in جيد جداً, 97 and 100 in
     * ممتاز; each rate is the band count over the count, so 1/5 = 20.0% and 2/5 = 40.0%.
     */
    static final String MATH_LAST = "الرياضيات 5 0 1 20.0% 0 0.0% 1 20.0% 1 20.0% 2 40.0%";
    /**
     * Five subjects of five marks give 25; ضعيف holds the mathematics 50 and لغتي 55, 2/25 = 8.0%,
     * and ممتاز holds 2 + 2 + 2 + 5 + 5 = 16, 64.0%.
     */
    static final String TOTAL_LAST = "المجموع 25 0 2 8.0% 2 8.0% 2 8.0% 3 12.0% 16 64.0%";
    /**
     * The second saf's mathematics marks are 100 and 50, one each in ممتاز and ضعيف, 1/2 = 50.0%.
     */
    static final String MATH_SAF2 = "الرياضيات 2 0 1 50.0% 0 0.0% 0 0.0% 0 0.0% 1 50.0%";
    /**
     * Two pupils across five subjects give 10: ضعيف 50 and 55, مقبول the science 61, and seven
     * ممتاز marks, 70.0%.
     */
    static final String TOTAL_SAF2 = "المجموع 10 0 2 20.0% 1 10.0% 0 0.0% 0 0.0% 7 70.0%";

    MainDashboardController dashboard;
    Parent page;

    @BeforeEach
    void openPage() throws Exception {
        dashboard = Fx.openMainWindow();
        Imports.twoMiddlePeriods(dashboard);
        page = Fx.openPage(dashboard, "/views/SubjectAnalysis.fxml");
    }

    /** Each table row as shown: every visible column after the row number, rates as "%.1f%%". */
    List<String> rows() {
        return Fx.call(() -> {
            TableView<?> table = Fx.node(page, "tableView");
            List<TableColumn<?, ?>> cols = new ArrayList<>(table.getVisibleLeafColumns());
            List<String> out = new ArrayList<>();
            for (int i = 0; i < table.getItems().size(); i++) {
                StringBuilder sb = new StringBuilder();
                for (TableColumn<?, ?> c : cols.subList(1, cols.size())) {
                    Object v = c.getCellData(i);
                    sb.append(sb.length() == 0 ? "" : " ").append(v instanceof Double ? String.format(Locale.US, "%.1f%%", v) : v);
                }
                out.add(sb.toString());
            }
            return out;
        });
    }

    /**
     * Chooses the combo item of that text and waits for the first row to read {@code first}. The combo's skin fires its
     * onAction on a value change, so the combo must have been shown first, as for a user.
     */
    void choose(String combo, String item, String first) {
        Fx.waitUntil(combo + " shown", () -> ((ComboBox<?>) Fx.node(page, combo)).getSkin() != null);
        Fx.run(() -> {
            ComboBox<Object> c = Fx.node(page, combo);
            c.setValue(c.getItems().stream().filter(i -> i.toString().equals(item)).findFirst().orElseThrow());
        });
        // orElse("") lets an empty table match a first row of "", which is how the empty period is
        // waited for.
        Fx.waitUntil(item, () -> rows().stream().findFirst().orElse("").equals(first));
    }

    ContextMenu menu() {
        // The menu is the table's own context menu, read without a right-click.
        return Fx.call(() -> ((TableView<?>) Fx.node(page, "tableView")).getContextMenu());
    }

    static Path report(String name) {
        // The nanoTime prefix keeps each saved file name new.
        return Path.of(System.getenv("APPDATA"), "reports-SubjectAnalysis", System.nanoTime() + name);
    }

    @Test
    void lastPeriodShowsGradeBandsPerSubjectAndSafFilterNarrowsThem() throws Exception {
        // The period combo starts on آخر فترة, the last imported period.
        assertEquals(List.of(NoorWorkbook.SCHOOL, "المرحلة المتوسطة", "آخر فترة"), Fx.call(() -> List.of(
                ((Label) Fx.node(page, "schoolNameInfo")).getText(), ((Label) Fx.node(page, "stageLabel")).getText(),
                ((ComboBox<?>) Fx.node(page, "periodComboBox")).getValue().toString())));
        assertEquals(List.of(MATH_LAST,
                "السلوك 5 0 0 0.0% 0 0.0% 0 0.0% 0 0.0% 5 100.0%",
                "العلوم 5 0 0 0.0% 1 20.0% 1 20.0% 1 20.0% 2 40.0%",
                "المواظبة 5 0 0 0.0% 0 0.0% 0 0.0% 0 0.0% 5 100.0%",
                "لغتي 5 0 1 20.0% 1 20.0% 0 0.0% 1 20.0% 2 40.0%",
                TOTAL_LAST), rows());

        choose("safComboBox", Imports.SECOND, MATH_SAF2);
        // The total is still the sixth row after the saf filter.
        assertEquals(TOTAL_SAF2, rows().get(5));
    }

    @Test
    void pdfReportHoldsThePageFigures() throws Exception {
        String text = Reports.pdfText(Reports.saveAs(Reports.item(menu(), "PDF"), report("x.pdf")));

        // the PDF reads its RTL rows right to left and writes a zero rate as 0%
        for (String row : List.of(MATH_LAST, TOTAL_LAST)) {
            // Items 1 to 12 drop the subject and keep count, absent and the ten band cells; after
            // reversal MATH_LAST's figures start 40.0% 2 20.0% 1, with each 0.0% written 0%.
            List<String> cells = new ArrayList<>(List.of(row.replace(" 0.0%", " 0%").split(" ")).subList(1, 13));
            Collections.reverse(cells);
            assertTrue(text.contains(String.join(" ", cells)), String.join(" ", cells));
        }
    }

    @Test
    void wordReportHoldsThePageFiguresForTheChosenSaf() throws Exception {
        choose("safComboBox", Imports.SECOND, MATH_SAF2);
        String text = Reports.wordText(Reports.saveAs(Reports.item(menu(), "Word"), report("x.docx")));

        // Word drops a rate's ".0"
        assertTrue(text.contains("الصف (الثاني المتوسط) - الفصل (الكل)"), text);
        for (String row : List.of(MATH_SAF2, TOTAL_SAF2)) {
            // Each ".0%" becomes "%" and spaces become tabs, so 50.0% is matched as 50% while a
            // rate such as 33.3% stays as it is.
            assertTrue(text.contains(row.replace(".0%", "%").replace(' ', '\t')), row);
        }
    }

    @Test
    void chosenPeriodCountsAbsenteesFaselNarrowsAndEmptyPeriodShowsPlaceholder() throws Exception {
        ComboBox<?> fasel = Fx.node(page, "faselComboBox");
        assertTrue(Fx.call(fasel::isDisabled));

        // period 1: 1002 has no science mark; he counts in العدد and غائب, in no band
        choose("periodComboBox", "الفصل الأول - الفترة الأولى", MATH_LAST);
        // In period 1 the science row counts five pupils with one absent, so its bands add up to
        // four; the total shows that absentee as 1 absent of 25.
        assertEquals(List.of("العلوم 5 1 1 20.0% 0 0.0% 1 20.0% 1 20.0% 1 20.0%",
                "المجموع 25 1 3 12.0% 1 4.0% 2 8.0% 2 8.0% 16 64.0%"), List.of(rows().get(2), rows().get(5)));

        // The first saf has three pupils, so one mark is 1/3 = 33.3%.
        choose("safComboBox", Imports.FIRST, "الرياضيات 3 0 0 0.0% 0 0.0% 1 33.3% 1 33.3% 1 33.3%");
        assertEquals("false [الكل, الفصل 1, الفصل 2]", Fx.call(() -> fasel.isDisabled() + " " + fasel.getItems()));
        // Fasel 2 of the first saf has one pupil, so a band holding him reads 100.0%.
        choose("faselComboBox", "الفصل 2", "الرياضيات 1 0 0 0.0% 0 0.0% 0 0.0% 1 100.0% 0 0.0%");
        assertEquals("المجموع 5 0 0 0.0% 0 0.0% 1 20.0% 1 20.0% 3 60.0%", rows().get(5));

        // semester 1 final: nothing imported
        choose("periodComboBox", "الفصل الأول - النهائي", "");
        assertEquals(List.of(0, "لا يوجد بيانات لعرضها", "[الكل]"), Fx.call(() -> {
            TableView<?> table = Fx.node(page, "tableView");
            return List.of(table.getItems().size(), ((Label) table.getPlaceholder()).getText(),
                    ((ComboBox<?>) Fx.node(page, "safComboBox")).getItems().toString());
        }));
    }

    /** Clicks the subject's cell in the context menu's subject picker. */
    void toggle(String subject) {
        Fx.run(() -> {
            // The picker is the submenu اختيار المواد; its seventh item wraps a ScrollPane holding
            // a GridPane of BorderPane cells, each with its subject's Label in the center.
            Menu subjects = (Menu) menu().getItems().stream().filter(i -> "اختيار المواد".equals(i.getText())).findFirst().orElseThrow();
            GridPane grid = (GridPane) ((ScrollPane) ((CustomMenuItem) subjects.getItems().get(6)).getContent()).getContent();
            for (Node cell : grid.getChildren()) {
                if (subject.equals(((Label) ((BorderPane) cell).getCenter()).getText())) {
                    // The click is fired straight at the cell, so the menu need not be shown; each
                    // call flips that subject, and a second call on the same subject undoes the
                    // first.
                    Event.fireEvent(cell, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                            false, false, false, false, true, false, false, true, false, false, null));
                }
            }
        });
    }

    @Test
    void hiddenSubjectsLeaveTheTotalAndStayHiddenAcrossFiltersOnlyWhenPinned() throws Exception {
        // With السلوك and المواظبة hidden, three subjects of five marks give 15, so 2 ضعيف marks
        // read 2/15 = 13.3%.
        String total = "المجموع 15 0 2 13.3% 2 13.3% 2 13.3% 3 20.0% 6 40.0%";
        try {
            toggle("السلوك");
            toggle("المواظبة");
            assertEquals(List.of("الرياضيات", "العلوم", "لغتي", "المجموع"), rows().stream().map(r -> r.split(" ")[0]).toList());
            assertEquals(total, rows().get(3));

            choose("periodComboBox", "الفصل الأول - الفترة الثانية", MATH_LAST);
            // Without pinning, a period change brings back all six rows and the full total.
            assertEquals(TOTAL_LAST, rows().get(5));

            toggle("السلوك");
            toggle("المواظبة");
            Fx.run(() -> Reports.item(menu(), "تثبيت الخيارات الحالية").fire());
            choose("periodComboBox", "آخر فترة", MATH_LAST);
            // After pinning, the two subjects stay hidden when the period changes back, so the
            // three-subject total returns.
            assertEquals(total, rows().get(3));
        } finally {
            // The pin is lifted in finally, so it happens even when an assertion above fails.
            Fx.run(() -> Reports.item(menu(), "إلغاء التثبيت").fire());
        }
        // Once unpinned, the page shows all subjects again.
        assertEquals(TOTAL_LAST, rows().get(5));
    }
}
