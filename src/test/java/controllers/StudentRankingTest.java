/*
 * Drives the student-ranking page through the real dashboard and checks what a user would see: the
 * drawn table rows, the filter combos, the right-click menu's labels and the PDF and Word files
 * its items write. openRanking starts a fresh main window, imports the two middle-stage period
 * workbooks and loads the page. shown reads the drawn rows as space-joined text for comparison
 * with PERIOD2 and PERIOD1. The report tests pass a menu item and a name from file to
 * Reports.saveAs, then check the result with pdf or word and assertInOrder. Every read or change
 * of a node goes through Fx.call or Fx.run, so it runs on the JavaFX thread.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.ContextMenuEvent;
import javafx.stage.Window;
import support.Fx;
import support.Imports;
import support.NoorWorkbook;
import support.NoorWorkbook.Pupil;
import support.Reports;

class StudentRankingTest {

    // Worked out from Imports.twoMiddlePeriods: GPA = mean of the present scores, ranks as the workbooks print them.
    // Cells: name, saf, fasel, rank on saf, rank on fasel, GPA, grade.
    static final List<String> PERIOD2 = List.of(
            "ماجد ناصر 2 1 1 1 99.00 ممتاز",       // (100+98+99)/3
            "أحمد علي 1 1 1 1 93.33 ممتاز",        // (97+90+93)/3
            "سالم فهد 1 2 2 1 82.67 جيد جداً",     // (80+83+85)/3
            "خالد سعد 1 1 3 2 71.33 جيد",          // (78+70+66)/3
            "فيصل عمر 2 1 2 2 55.33 ضعيف");        // (50+61+55)/3
    /**
     * Same order and ranks as PERIOD2, with different GPAs and one different grade, so the period
     * test can wait on the first row's GPA turning 98.0 to know the page has switched.
     */
    static final List<String> PERIOD1 = List.of(
            "ماجد ناصر 2 1 1 1 98.00 ممتاز",
            "أحمد علي 1 1 1 1 91.33 ممتاز",
            "سالم فهد 1 2 2 1 84.33 جيد جداً",
            "خالد سعد 1 1 3 2 68.00 مقبول",         // (72+64)/2, science absent
            "فيصل عمر 2 1 2 2 51.67 ضعيف");

    /**
     * The import comes before the page is loaded, so the page opens with both periods already in
     * the new database that Fx.openMainWindow starts from.
     */
    static Parent openRanking() throws Exception {
        MainDashboardController d = Fx.openMainWindow();
        Imports.twoMiddlePeriods(d);
        return open(d);
    }

    /** Opens the page and waits until it is drawn, so that its combos answer as they do for a user. */
    static Parent open(MainDashboardController d) throws Exception {
        Parent page = Fx.openPage(d, "/views/StudentRanking.fxml");
        // The wait covers every combo on the page, because choose sets values without waiting, and
        // a combo gets its skin only once it is shown.
        Fx.waitUntil("the page drawn", () -> page.lookupAll(".combo-box").stream().allMatch(c -> ((ComboBox<?>) c).getSkin() != null));
        return page;
    }

    /** The table as the user sees it: each row's cell texts after the number column, once every row is drawn. */
    static List<String> shown(Parent page) {
        TableView<?> t = Fx.node(page, "tableView");
        // drawn returns an empty list while any row is stale, so this also waits out the redraw
        // after a filter change. The wait ends only when each item has its own drawn row, so it
        // relies on the table showing all of its items at once. An empty table passes at once,
        // since 0 equals 0.
        Fx.waitUntil("the table drawn", () -> drawn(t).size() == t.getItems().size());
        return Fx.call(() -> drawn(t));
    }

    static List<String> drawn(TableView<?> t) {
        // Forcing CSS and layout here makes the rows and cells update before they are read,
        // instead of on the next pulse.
        t.applyCss();
        t.layout();
        // Keyed by row index, so the result follows table order whatever order lookupAll returns
        // the rows in.
        TreeMap<Integer, String> rows = new TreeMap<>();
        for (Node n : t.lookupAll(".table-row-cell")) {
            TableRow<?> r = (TableRow<?>) n;
            // Filler rows below the last item have no item and are skipped.
            if (r.getItem() == null) continue;
            // A row still holding an item from before a change means the view is stale; the empty
            // list makes waitUntil poll again.
            if (r.getItem() != t.getItems().get(r.getIndex())) return List.of();
            String[] cells = new String[t.getColumns().size()];
            for (Node c : r.getChildrenUnmodifiable()) {
                if (!(c instanceof TableCell<?, ?> tc)) continue;
                // A cell whose item differs from its column's current data for that row has not
                // been refreshed yet, so the same early return applies.
                if (!Objects.equals(tc.getItem(), tc.getTableColumn().getCellData(r.getIndex()))) return List.of();
                // Cells are placed by their column's position, not by child order, so the joined
                // text follows the column order.
                cells[t.getColumns().indexOf(tc.getTableColumn())] = tc.getText();
            }
            // subList(1, ...) drops the number column, leaving name, saf, fasel, both ranks, GPA
            // and grade as in PERIOD2.
            rows.put(r.getIndex(), String.join(" ", List.of(cells).subList(1, cells.length)));
        }
        return new ArrayList<>(rows.values());
    }

    /**
     * Picks the item whose String.valueOf equals the text; orElseThrow fails the test when no item
     * matches. It does not wait for the page to react, so callers follow it with shown or a
     * waitUntil.
     */
    static <T> void choose(Parent page, String combo, String text) {
        Fx.run(() -> {
            ComboBox<T> c = Fx.node(page, combo);
            c.setValue(c.getItems().stream().filter(i -> String.valueOf(i).equals(text)).findFirst().orElseThrow());
        });
    }

    /** The context menu as a right click on the table opens it (with its counts set). */
    static ContextMenu menu(Parent page) {
        TableView<?> t = Fx.node(page, "tableView");
        // A synthetic right-click request at local (5,5), screen (100,100), not from the keyboard,
        // lets the table's own handler fill in the counts and show the menu.
        Fx.run(() -> t.fireEvent(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 5, 5, 100, 100, false, null)));
        // The menu is found as the first showing ContextMenu among all open windows.
        ContextMenu m = Fx.call(() -> (ContextMenu) Window.getWindows().stream()
                .filter(w -> w instanceof ContextMenu && w.isShowing()).findFirst().orElseThrow());
        // Hiding it leaves the items' texts and disable flags as set, which the tests read
        // afterwards.
        Fx.run(m::hide);
        return m;
    }

    static Path file(String name) {
        // The nanoTime prefix gives each call a new file name, so saves do not overwrite earlier
        // reports.
        return Path.of(System.getenv("APPDATA"), "reports-StudentRanking", System.nanoTime() + name);
    }

    static String itemText(ContextMenu m, String text) {
        return Fx.call(() -> Reports.item(m, text).getText());
    }

    /** A row's figures (after its two-word name) as the PDF table prints them, right to left: GPA, ranks, fasel, saf. */
    static String pdfFigures(String row) {
        // Tokens 2 to 6 of a row are saf, fasel, both ranks and GPA, after a two-word name, and
        // the grade is dropped. Reversing matches the PDF's right-to-left reading: the figures 1 1
        // 1 1 93.33 become 93.33 1 1 1 1.
        List<String> c = new ArrayList<>(List.of(row.split(" ")).subList(2, 7));
        Collections.reverse(c);
        return String.join(" ", c);
    }

    @Test
    void pageRanksStudentsOfLastPeriodAndFollowsThePeriodFilter() throws Exception {
        Parent page = openRanking();

        // With no period chosen the page shows the last imported period, so the table must equal
        // PERIOD2.
        assertEquals("المرحلة المتوسطة", Fx.call(() -> ((Label) Fx.node(page, "stageLabel")).getText()));
        assertEquals(NoorWorkbook.SCHOOL, Fx.call(() -> ((Label) Fx.node(page, "schoolNameInfo")).getText()));
        assertEquals(PERIOD2, shown(page));
        ContextMenu m = menu(page);
        // The expected counts match the rows: in PERIOD2 one student is ضعيف for letters and two
        // are ممتاز for certificates. In PERIOD1 the letters count is 2, the ضعيف row plus the
        // مقبول row.
        assertEquals("طباعة خطابات أولياء الأمور (1)", itemText(m, "خطابات"));
        assertEquals("طباعة شهادات الشكر (2)", itemText(m, "شهادات"));

        choose(page, "periodComboBox", "الفصل الأول - الفترة الأولى");
        TableView<StudentRankingController.StudentRow> t = Fx.node(page, "tableView");
        // shown alone could pass on the old rows, since stale cells still match stale items;
        // waiting on the model's first GPA becoming 98.0 ensures the period 1 items are in place.
        Fx.waitUntil("the period 1 figures", () -> t.getItems().get(0).gpaProperty().get() == 98.0);
        assertEquals(PERIOD1, shown(page));
        m = menu(page);
        assertEquals("طباعة خطابات أولياء الأمور (2)", itemText(m, "خطابات"));
        assertEquals("طباعة شهادات الشكر (2)", itemText(m, "شهادات"));
    }

    /** Checks the PDF's fonts and header image and returns its page count and text. */
    static String pdf(Path f) throws Exception {
        try (PDDocument doc = PDDocument.load(f.toFile())) {
            PDResources r = doc.getPage(0).getResources();
            // Every font on the first page must be a Cairo one; contains allows the subset prefix
            // that embedded PDF font names carry.
            for (COSName n : r.getFontNames()) assertTrue(r.getFont(n).getName().contains("Cairo"), r.getFont(n).getName());
            // Any XObject on the first page is taken as the header image.
            assertTrue(r.getXObjectNames().iterator().hasNext(), "header image");
            // The page count comes first so callers can test it with startsWith, as in "1 pages".
            return doc.getNumberOfPages() + " pages\n" + Reports.pdfText(f);
        }
    }

    static String word(Path f) throws Exception {
        try (XWPFDocument doc = new XWPFDocument(Files.newInputStream(f))) {
            // The Word file must hold exactly one picture, the header, and at least one run set in
            // Cairo; its text is read again from the file after the document is closed.
            assertEquals(1, doc.getAllPictures().size(), "header image");
            assertTrue(doc.getParagraphs().stream().flatMap(p -> p.getRuns().stream()).anyMatch(x -> "Cairo".equals(x.getFontFamily())));
        }
        return Reports.wordText(f);
    }

    static void assertInOrder(String text, List<String> parts) {
        // Each part is searched for from the end of the previous match, so the parts must appear
        // in the given order without overlapping. For parts "99.00" then "93.33", a text holding
        // 93.33 before 99.00 fails.
        int at = 0;
        for (String p : parts) {
            int i = text.indexOf(p, at);
            assertTrue(i >= 0, "'" + p + "' after " + at + " in:\n" + text);
            at = i + p.length();
        }
    }

    @Test
    void pdfReportsHoldThePageFigures() throws Exception {
        Parent page = openRanking();
        List<String> rows = shown(page);
        ContextMenu m = menu(page);

        String table = pdf(Reports.saveAs(Reports.item(m, "تصدير PDF"), file("ranking.pdf")));
        // The PDF table must hold each page row's figures, reversed by pdfFigures, in the same
        // order as the page.
        assertInOrder(table, rows.stream().map(StudentRankingTest::pdfFigures).toList());

        String letters = pdf(Reports.saveAs(Reports.item(m, "خطابات"), file("letters.pdf")));
        // One letter page, holding 55.33, the only ضعيف GPA in PERIOD2; two certificate pages, for
        // the ممتاز GPAs 99.00 and 93.33 in ranking order.
        assertTrue(letters.startsWith("1 pages") && letters.contains("55.33"), letters);
        String thanks = pdf(Reports.saveAs(Reports.item(m, "شهادات"), file("thanks.pdf")));
        assertTrue(thanks.startsWith("2 pages"), thanks);
        assertInOrder(thanks, List.of("99.00", "93.33"));
    }

    @Test
    void wordReportsHoldThePageFiguresForTheChosenRanking() throws Exception {
        Parent page = openRanking();
        choose(page, "rankingComboBox", "الترتيب على الصف");
        List<String> rows = shown(page);   // rank on saf first, then GPA within a rank
        // With ranks on saf 1, 1, 2, 3, 2 for PERIOD2's rows, sorting by rank then GPA puts the
        // 55.33 row (rank 2) before the 71.33 row (rank 3), giving rows 0, 1, 2, 4, 3.
        assertEquals(List.of(PERIOD2.get(0), PERIOD2.get(1), PERIOD2.get(2), PERIOD2.get(4), PERIOD2.get(3)), rows);
        ContextMenu m = menu(page);
        // The Word export is a submenu; its first item writes the table, its third the letters and
        // its fourth the certificates.
        List<MenuItem> word = Fx.call(() -> ((Menu) Reports.item(m, "تصدير وورد")).getItems());

        String table = word(Reports.saveAs(word.get(0), file("ranking.docx")));
        assertTrue(table.contains("الترتيب (على الصف)"));
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            String[] c = rows.get(i).split(" ");   // Word columns: no, name, saf, fasel, rank on fasel, rank on saf, GPA
            // Lines are numbered from 1 in the page's sorted order and their cells are expected
            // tab-separated in the Word text.
            lines.add(String.join("\t", String.valueOf(i + 1), c[0] + " " + c[1], c[2], c[3], c[5], c[4], c[6]));
        }
        assertInOrder(table, lines);

        String letters = word(Reports.saveAs(word.get(2), file("letters.docx")));
        // The single letter goes to the ضعيف student and prints the GPA with its grade.
        assertTrue(letters.contains("فيصل عمر يحتاج") && letters.contains("55.33 بتقدير ضعيف"), letters);
        String thanks = word(Reports.saveAs(word.get(3), file("thanks.docx")));
        assertInOrder(thanks, List.of("ماجد ناصر", "99.00", "أحمد علي", "93.33"));
    }

    @Test
    void gradeSafAndFaselFiltersNarrowTheRanking() throws Exception {
        Parent page = openRanking();
        ComboBox<?> fasel = Fx.node(page, "faselComboBox");
        // The fasel combo stays disabled until a saf is chosen.
        assertTrue(Fx.call(fasel::isDisabled));

        choose(page, "gradeComboBox", "ضعيف");
        // The grade filter alone leaves only the ضعيف row of PERIOD2.
        assertEquals(List.of(PERIOD2.get(4)), shown(page));

        choose(page, "gradeComboBox", "الكل");
        choose(page, "safComboBox", Imports.FIRST);
        // The grade filter is set back to الكل first; the first saf then holds the three rows
        // whose saf column is 1.
        assertEquals(List.of(PERIOD2.get(1), PERIOD2.get(2), PERIOD2.get(3)), shown(page));
        assertEquals("[الكل, الفصل 1, الفصل 2] false", Fx.call(() -> fasel.getItems() + " " + fasel.isDisabled()));
        ComboBox<?> grade = Fx.node(page, "gradeComboBox");
        // Once a saf is chosen, the grade combo lists only the grades found in that saf, here
        // ممتاز, جيد جداً and جيد, after its fixed choices.
        assertEquals("[الكل, العشرة الأوائل, الخمسة الأوائل, ممتاز, جيد جداً, جيد]", Fx.call(() -> grade.getItems().toString()));

        choose(page, "faselComboBox", "الفصل 2");
        // Within the first saf only one row has fasel 2.
        assertEquals(List.of(PERIOD2.get(2)), shown(page));
    }

    @Test
    void periodWithoutDataShowsPlaceholderAndDisablesLettersAndCertificates() throws Exception {
        Parent page = openRanking();
        // Nothing was imported for this period.
        choose(page, "periodComboBox", "الفصل الأول - النهائي");

        TableView<?> t = Fx.node(page, "tableView");
        assertEquals("0 لا يوجد بيانات لعرضها", Fx.call(() -> t.getItems().size() + " " + ((Label) t.getPlaceholder()).getText()));
        // With no rows, the saf combo is left with only الكل.
        assertEquals("[الكل]", Fx.call(() -> ((ComboBox<?>) Fx.node(page, "safComboBox")).getItems().toString()));
        ContextMenu m = menu(page);
        // Both item counts fall to 0 and the items are disabled, so an empty report cannot be
        // asked for.
        assertEquals("طباعة خطابات أولياء الأمور (0) true", Fx.call(() -> Reports.item(m, "خطابات").getText() + " " + Reports.item(m, "خطابات").isDisable()));
        assertEquals("طباعة شهادات الشكر (0) true", Fx.call(() -> Reports.item(m, "شهادات").getText() + " " + Reports.item(m, "شهادات").isDisable()));
    }

    @Test
    void missingGpaShowsIncompleteAndTopFiveShareTiedRanks() throws Exception {
        MainDashboardController d = Fx.openMainWindow();
        // Seven pupils each get one mathematics score equal to their GPA, with workbook ranks 1 to
        // 7; an eighth has no score in either subject.
        double[] gpas = {90, 90, 85, 80, 75, 70, 65};
        List<Pupil> pupils = new ArrayList<>();
        for (int i = 0; i < gpas.length; i++) {
            pupils.add(new Pupil("300" + i, "طالب " + (char) ('أ' + i), 1).score("الرياضيات", gpas[i]).ranks(i + 1, i + 1));
        }
        pupils.add(new Pupil("3009", "طالب غائب", 1).score("الرياضيات", null).score("العلوم", null));
        // The workbook is imported through the settings page's middle-stage button as period S1P1,
        // the only period, so the ranking page shows it by default.
        Imports.importFiles(Fx.openPage(d, "/views/Setting.fxml"), "chooseMiddleFilesButton",
                NoorWorkbook.middle(Imports.workbook("inc.xlsx"), Imports.S1P1, pupils.toArray(new Pupil[0])));
        Parent page = open(d);

        List<String> all = shown(page);
        assertEquals(8, all.size());
        // The sixth row, GPA 70, is graded جيد.
        assertTrue(all.get(5).contains(" 70.00 جيد"), all.get(5));
        // The pupil without scores comes last, with dashes for both ranks and غير مكتمل as GPA and
        // grade.
        assertEquals("طالب غائب 1 1 - - غير مكتمل غير مكتمل", all.get(7));

        choose(page, "gradeComboBox", "الخمسة الأوائل");   // 90 and 90 share the first place: six students
        // The GPA places run 1, 1, 2, 3, 4, 5 for the first six rows, so 70 still falls within the
        // top five and 65 does not.
        assertEquals(all.subList(0, 6), shown(page));

        choose(page, "gradeComboBox", "غير مكتمل");
        // غير مكتمل is also a grade filter choice, leaving only the pupil without scores.
        assertEquals(List.of(all.get(7)), shown(page));
    }
}
