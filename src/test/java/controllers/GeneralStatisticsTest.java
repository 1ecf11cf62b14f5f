/*
 * Drives the general statistics page through the JavaFX test helpers and checks its three summary
 * cards, its subject cards and its PDF and Word exports against figures for the two imported
 * middle periods. Each test starts from a new main window with both periods imported. It waits
 * until the cards settle on the unfiltered figures before it acts. Filters change by selecting
 * combo indexes on the FX thread, and the subject picker and pin actions are reached through the
 * page's context menu. A pin persists in user preferences, so an after-each step removes the two
 * pin keys for this stage.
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

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.AfterEach;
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
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import support.Fx;
import support.Imports;
import support.Reports;

/** Figures worked by hand from Imports.twoMiddlePeriods; "آخر فترة" is period 2, السلوك 98 and المواظبة 100 for all. */
class GeneralStatisticsTest {

    /**
     * The first subject card with every filter on its first item, its labels joined by spaces in
     * tree order; it serves again as the baseline after unpinning.
     */
    static final String MATH_P2 = "الرياضيات العدد الكلي 5 الناجحين 2 : ممتاز 1 : جيد جداً 1 : جيد 4 المتعثرين 1 : ضعيف 1"
            + " متوسط الدرجات 81% 81 أعلى درجة 100 أقل درجة 50";

    /**
     * Root of the loaded page; the helpers cast it to ScrollPane, so the view's root must stay
     * one.
     */
    Parent page;

    /**
     * Imports before opening, so the page loads with the data. Waiting on the cards means later
     * selections start from the settled all-filter figures.
     */
    @BeforeEach
    void openPage() throws Exception {
        MainDashboardController d = Fx.openMainWindow();
        Imports.twoMiddlePeriods(d);
        page = Fx.openPage(d, "/views/GeneralStatistics.fxml");
        // (81 + 80.4 + 79.6 + 98 + 100) / 5 = 87.8
        waitFor("5 | 87.8% | جيد جداً");
    }

    /**
     * Clears the preference node the controller's package uses, so a pin set in one test cannot
     * narrow the subjects of the next.
     */
    @AfterEach
    void unpin() {
        Preferences prefs = Preferences.userNodeForPackage(GeneralStatisticsController.class);
        prefs.remove("GS_PIN_ENABLED_STAGE_2");
        prefs.remove("GS_PIN_SUBJECTS_STAGE_2");
    }

    /**
     * Each narrower filter changes both the summary cards and the first subject card, and picking
     * a grade level rebuilds the section combo.
     */
    @Test
    void cardsFollowGradeLevelAndFaselFilters() {
        List<String> cards = subjects();
        assertEquals(5, cards.size());
        assertEquals(MATH_P2, cards.get(0));
        // Only a prefix is compared; the message argument prints the whole card when it fails.
        assertTrue(cards.get(4).startsWith("لغتي العدد الكلي 5 الناجحين 2 : ممتاز 1 : جيد جداً 3 المتعثرين 1 : مقبول 1 : ضعيف 2"), cards.get(4));

        select("safComboBox", 1); // الصف الأول: 1001, 1002, 1003; (85 + 81 + 81.33 + 98 + 100) / 5
        waitFor("3 | 89.06% | جيد جداً");
        // Once a grade level is chosen, the section combo offers the all entry plus one per
        // section of that level.
        assertEquals("[الكل, الفصل 1, الفصل 2]", Fx.call(() -> combo("faselComboBox").getItems().toString()));

        select("faselComboBox", 1); // 1001, 1002: (87.5 + 80 + 79.5 + 98 + 100) / 5
        waitFor("2 | 89% | جيد جداً");
        assertEquals("الرياضيات العدد الكلي 2 الناجحين 1 : ممتاز 1 : جيد 2 المتعثرين 0 متوسط الدرجات 87.5% 87.5 أعلى درجة 97 أقل درجة 78",
                subjects().get(0));
    }

    /**
     * Row strings are percentage, average, then three counts as the PDF text extraction yields
     * them. The PDF uses the Arabic percent sign where the page and the Word file use %.
     */
    @Test
    void pdfReportHoldsThePageFigures() throws Exception {
        Path file = report("تصدير PDF", "gs" + System.nanoTime() + ".pdf");
        String text = Reports.pdfText(file);
        for (String s : List.of("87.8%", "جيد جداً", "الرياضيات", "81٪ - 81 1 4 5", "80.4٪ - 80.4 1 4 5", "79.6٪ - 79.6 2 3 5", "100٪ - 100 0 5 5"))
            assertTrue(text.contains(s), s + " in\n" + text);
        // Beyond the text, every font on page one must be a Cairo font, and the page must carry at
        // least one image object.
        try (PDDocument doc = PDDocument.load(file.toFile())) {
            PDResources res = doc.getPage(0).getResources();
            List<String> fonts = new ArrayList<>();
            for (COSName n : res.getFontNames()) fonts.add(res.getFont(n).getName());
            assertTrue(fonts.stream().allMatch(f -> f.contains("Cairo")), fonts.toString());
            assertTrue(res.getXObjectNames().iterator().hasNext(), "header image");
        }
    }

    /**
     * Word rows come out tab separated with the subject name last; the document must also hold a
     * picture, and its XML must name Cairo as the ASCII font.
     */
    @Test
    void wordReportHoldsThePageFigures() throws Exception {
        Path file = report("تصدير Word", "gs" + System.nanoTime() + ".docx");
        String text = Reports.wordText(file);
        for (String s : List.of("التقدير العام\tجيد جداً\tمتوسط الدرجات\t87.8%\tالعدد الكلي\t5", "81% - 81\t1\t4\t5\tالرياضيات",
                "80.4% - 80.4\t1\t4\t5\tالعلوم", "79.6% - 79.6\t2\t3\t5\tلغتي"))
            assertTrue(text.contains(s), s + " in\n" + text);
        try (InputStream in = Files.newInputStream(file); XWPFDocument doc = new XWPFDocument(in)) {
            assertFalse(doc.getAllPictures().isEmpty());
            assertTrue(doc.getDocument().xmlText().contains("w:ascii=\"Cairo\""));
        }
    }

    @Test
    void periodFilterCountsAbsentAsFailedAndEmptyPeriodShowsDashes() {
        select("periodComboBox", 1); // الفترة الأولى: 1002 absent in العلوم
        select("safComboBox", 1);
        select("faselComboBox", 1); // (83.5 + 88 + 77.5 + 98 + 100) / 5
        waitFor("2 | 89.4% | جيد جداً");
        // The absent pupil adds to the failing count under its own band, yet the average, the
        // highest and the lowest use only the one present score, 88.
        assertEquals("العلوم العدد الكلي 2 الناجحين 1 : جيد جداً 1 المتعثرين 1 : غائب 1 متوسط الدرجات 88% 88 أعلى درجة 88 أقل درجة 88",
                subjects().get(2));

        select("periodComboBox", 4); // الفصل الثاني - الفترة الأولى: nothing imported
        // With no scores the student count shows 0 and the average and grade show a dash.
        waitFor("0 | — | —");
        assertEquals(List.of(), subjects());
        // The empty period also resets the grade-level combo to its single all entry and disables
        // the section combo.
        assertEquals("[الكل]", Fx.call(() -> combo("safComboBox").getItems().toString()));
        assertTrue(Fx.call(() -> combo("faselComboBox").isDisabled()));
    }

    @Test
    void subjectPickerAveragesVisibleSubjectsAndPinKeepsThemAcrossFilters() {
        clickSubject("الرياضيات"); // (80.4 + 79.6 + 98 + 100) / 4
        waitFor("5 | 89.5% | جيد جداً");
        assertEquals(4, subjects().size());

        select("safComboBox", 1); // a new grade level shows every subject again
        waitFor("3 | 89.06% | جيد جداً");
        assertEquals(5, subjects().size());

        clickSubject("الرياضيات"); // (81 + 81.33 + 98 + 100) / 4
        waitFor("3 | 90.08% | ممتاز");
        // Pins the current subject choice; after returning to all grade levels the hidden subject
        // stays hidden, and the average 89.5 matches the first step.
        Fx.run(() -> menuItem("تثبيت الخيارات الحالية").fire());
        select("safComboBox", 0);
        waitFor("5 | 89.5% | جيد جداً");
        assertFalse(String.join(" ", subjects()).contains("الرياضيات"));

        // Hiding every subject leaves the student count at 5 but blanks the average and grade, and
        // no subject card stays visible.
        Fx.run(() -> menuItem("إخفاء الكل").fire());
        waitFor("5 | — | —");
        assertEquals(List.of(), subjects());
        // Unpinning brings all subjects back, so the cards and the first card return to the
        // unfiltered figures.
        Fx.run(() -> menuItem("إلغاء التثبيت").fire());
        waitFor("5 | 87.8% | جيد جداً");
        assertEquals(MATH_P2, subjects().get(0));
    }

    /**
     * Path.of throws if APPDATA is unset; callers add System.nanoTime to the name so each run
     * writes a new file.
     */
    Path report(String item, String name) throws Exception {
        Path file = Path.of(System.getenv("APPDATA"), "reports-GeneralStatistics", name);
        return Reports.saveAs(menuItem(item), file);
    }

    /**
     * Export and picker items hang on the ScrollPane's context menu, not on a control inside it.
     */
    MenuItem menuItem(String text) {
        return Reports.item(((ScrollPane) page).getContextMenu(), text);
    }

    /** Clicks the subject's row in the menu's subject picker. */
    void clickSubject(String subject) {
        // The grid sits in the last item of the picker submenu. A cell matches when its joined
        // label text ends with the subject. Each match gets a synthesized primary single click
        // with the primary-down flag set.
        Fx.run(() -> {
            Menu picker = (Menu) menuItem("اختيار المواد");
            CustomMenuItem grid = (CustomMenuItem) picker.getItems().get(picker.getItems().size() - 1);
            for (Node cell : ((GridPane) ((ScrollPane) grid.getContent()).getContent()).getChildren()) {
                if (labels(cell).trim().endsWith(subject)) Event.fireEvent(cell, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                        MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null));
            }
        });
    }

    /**
     * Runs on the FX thread; the selection alone sets off the page's reload, so callers follow it
     * with waitFor.
     */
    void select(String comboId, int index) {
        Fx.run(() -> combo(comboId).getSelectionModel().select(index));
    }

    ComboBox<?> combo(String id) {
        return node(id);
    }

    /** A node of the page: the ScrollPane's content holds them all, skin or not. */
    <T extends Node> T node(String id) {
        return Fx.node((Parent) ((ScrollPane) page).getContent(), id);
    }

    /**
     * Same " | " layout as waitFor's target, used only to report what the page showed on failure.
     */
    String cards() {
        return Fx.call(() -> String.join(" | ", text("totalStudentsValue"), text("generalAvgValue"), text("generalGradeValue")));
    }

    String text(String id) {
        return ((Label) node(id)).getText();
    }

    /** Waits for the three cards (students, general average, general grade) to end on these values. */
    void waitFor(String cards) {
        try {
            // The condition rebuilds the string cards() returns. The catch rethrows with the
            // displayed values appended, since the helper's own message holds only the expected
            // ones.
            Fx.waitUntil("cards " + cards, () -> cards.equals(String.join(" | ", text("totalStudentsValue"), text("generalAvgValue"), text("generalGradeValue"))));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", shown: " + cards());
        }
    }

    /** The visible subject cards, each as its labels joined. */
    List<String> subjects() {
        return Fx.call(() -> {
            List<String> out = new ArrayList<>();
            // Invisible cards are skipped, so subjects hidden by the picker or a pin drop out of
            // the list.
            for (Node card : ((VBox) node("subjectsContainer")).getChildren()) if (card.isVisible()) out.add(labels(card).trim());
            return out;
        });
    }

    /**
     * Depth-first walk: a Label's own text, then a space, comes before anything below it. Callers
     * trim the trailing space.
     */
    static String labels(Node n) {
        StringBuilder sb = new StringBuilder();
        if (n instanceof Label) sb.append(((Label) n).getText()).append(' ');
        if (n instanceof Parent) for (Node c : ((Parent) n).getChildrenUnmodifiable()) sb.append(labels(c));
        return sb.toString();
    }
}
