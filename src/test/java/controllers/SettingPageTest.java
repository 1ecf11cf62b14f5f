/*
 * Exercises the settings page's import of result workbooks in the primary, middle and secondary
 * layouts, along with its clear-data action and its mapping of period titles. Outcomes are checked
 * through page labels and SQL queries over the imported tables. Each test opens a new main window
 * and settings page. Workbooks are built by the NoorWorkbook helper from Pupil builders and passed
 * to a chooser button through importFiles. Each query returns one concatenated column compared as
 * an ordered list of strings, so the ORDER BY clauses fix the expected order.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static support.Imports.*;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import support.Fx;
import support.NoorWorkbook;
import support.NoorWorkbook.Pupil;


class SettingPageTest {

    /**
     * Kept so a test can open other pages, such as the start page, and read the dashboard's
     * message.
     */
    MainDashboardController dashboard;
    Parent page;

    @BeforeEach
    void openSettings() throws Exception {
        dashboard = Fx.openMainWindow();
        page = Fx.openPage(dashboard, "/views/Setting.fxml");
    }

    /** Two grade levels, two fasels, an absent mark and the ranks Noor prints. */
    static Path middleWorkbook(String name, String title) throws Exception {
        // Pupil 1002 has a null science score, which the import stores as absent, plus one subject
        // graded only by letter. ranks(a, b) become saf_rank and fasel_rank, as the first test
        // shows.
        return NoorWorkbook.middle(workbook(name), title,
                new Pupil("1001", "أحمد علي", 1).score("الرياضيات", 95.0).score("العلوم", 88.0).score("لغتي", 91.0).ranks(1, 1),
                new Pupil("1002", "خالد سعد", 1).score("الرياضيات", 72.0).score("العلوم", null).score("لغتي", 64.0).grade("المهارات الحياتية", "ممتاز").ranks(3, 2),
                new Pupil("1003", "سالم فهد", 2).score("الرياضيات", 84.0).score("العلوم", 79.0).score("لغتي", 90.0).ranks(2, 1));
    }

    @Test
    void importMiddleWorkbookWritesStudentsScoresAndSummaries() throws Exception {
        importFiles(page, "chooseMiddleFilesButton", middleWorkbook("middle.xlsx", S1P1));

        assertEquals("تم إدراج 1 ملف لمرحلة المتوسطة", Fx.call(() -> ((Label) Fx.node(page, "selectedFileLabel")).getText()));
        assertEquals("المرحلة المتوسطة", Fx.call(() -> ((Label) Fx.node(page, "stageLabel")).getText()));
        assertEquals(NoorWorkbook.SCHOOL, Fx.call(() -> ((Label) Fx.node(page, "schoolNameInfo")).getText()));
        Parent start = Fx.openPage(dashboard, "/views/StartPage.fxml");
        assertEquals(NoorWorkbook.SCHOOL + " المرحلة المتوسطة", Fx.call(() ->
                ((Label) Fx.node(start, "schoolNameInfo")).getText() + " " + ((Label) Fx.node(start, "stageLabel")).getText()));
        // GPA is the mean of the numeric subject scores alone: (95 + 88 + 91) / 3 = 91.33; 1002's
        // absent science is left out, so (72 + 64) / 2 = 68.0.
        assertEquals(List.of(
                "1001 أحمد علي 1 الصف الأول المتوسط 91.33 ممتاز 1 1",
                "1002 خالد سعد 1 الصف الأول المتوسط 68.0 مقبول 3 2",
                "1003 سالم فهد 2 الصف الأول المتوسط 84.33 جيد جداً 2 1"), rows(
                "SELECT st.student_code || ' ' || st.student_name || ' ' || f.fasel_num || ' ' || sa.saf_name || ' ' || ss.gpa"
                + " || ' ' || ss.grade || ' ' || ss.saf_rank || ' ' || ss.fasel_rank FROM student_summary ss"
                + " JOIN students st ON st.student_id = ss.student_id JOIN fasels f ON f.fasel_id = ss.fasel_id"
                + " JOIN safs sa ON sa.saf_id = ss.saf_id WHERE ss.period_id = 1 ORDER BY st.student_code"));
        // Behaviour 98 and attendance 100 rows are added for every pupil. The absent score is
        // null, so COALESCE prints a dash, and the letter-graded subject has no total either.
        assertEquals(List.of("الرياضيات 72.0 جيد", "السلوك 98.0 ممتاز", "العلوم - غائب", "المهارات الحياتية - ممتاز", "المواظبة 100.0 ممتاز", "لغتي 64.0 مقبول"), rows(
                "SELECT sc.subject_name || ' ' || COALESCE(sc.score_total, '-') || ' ' || sc.grade FROM scores sc"
                + " JOIN students st ON st.student_id = sc.student_id WHERE st.student_code = '1002' AND sc.period_id = 1"
                + " ORDER BY sc.subject_name"));
    }

    @Test
    void clearAllDataEmptiesImportedTablesAfterConfirmation() throws Exception {
        importFiles(page, "chooseMiddleFilesButton", middleWorkbook("clear.xlsx", S1P1));
        Button clear = Fx.node(page, "clearDataButton");
        // Fired later on the FX thread so this thread can press the confirmation dialog's button.
        javafx.application.Platform.runLater(clear::fire);
        Fx.pressDialogButton("تأكيد");

        Fx.waitUntil("the clear message", () -> "تم مسح البيانات".equals(((Label) Fx.node(page, "selectedFileLabel")).getText()));
        assertEquals(List.of("0 0 0 0 0"), rows("SELECT (SELECT COUNT(*) FROM scores) || ' ' || (SELECT COUNT(*) FROM students)"
                + " || ' ' || (SELECT COUNT(*) FROM student_summary) || ' ' || (SELECT COUNT(*) FROM fasels)"
                + " || ' ' || (SELECT COUNT(*) FROM schools)"));
    }

    @Test
    void primaryAndSecondaryLayoutsAreReadAndAnotherStageClearsTheOldOne() throws Exception {
        importFiles(page, "choosePrimaryFilesButton", NoorWorkbook.primaryEarly(workbook("primary.xlsx"),
                "نتيجة الفترة الأولى - الفصل الدراسي الأول للصف الثاني الابتدائي للعام الدراسي 1446-1447",
                new Pupil("3001", "ريم سالم", 1).score("القرآن الكريم", 90.0).score("لغتي", 80.0).score("الرياضيات", 70.0)));
        // A primary pupil with 90, 80 and 70 gets (90 + 80 + 70) / 3 = 80.0 in period 1.
        assertEquals(List.of("1 الصف الثاني الابتدائي 80.0 جيد جداً"), summaries());
        assertEquals("المرحلة الابتدائية", Fx.call(() -> ((Label) Fx.node(page, "stageLabel")).getText()));

        importFiles(page, "chooseSecondaryFilesButton",
                NoorWorkbook.secondary(workbook("sec-p2.xlsx"), "الفصل الدراسي الأول", "إشعار الفترة الثانية", "الصف الأول الثانوي",
                        new Pupil("4001", "عمر خالد", 3).score("الفيزياء", 88.0).score("الكيمياء", 76.0)),
                NoorWorkbook.secondaryFinal(workbook("sec-final.xlsx"), "نتيجة الفصل الدراسي الثاني - الصف الأول الثانوي",
                        new Pupil("4002", "يوسف علي", 2).score("الأحياء", 93.0).score("الكيمياء", 81.0).summary(92.5, "ممتاز")));

        // The second-period notice lands in period 2 with (88 + 76) / 2 = 82.0. The
        // second-semester result lands in period 6 with the sheet's own 92.5. The primary rows are
        // gone.
        assertEquals(List.of("2 الصف الأول الثانوي 82.0 جيد جداً", "6 الصف الأول الثانوي 92.5 ممتاز"), summaries());
        // Importing a second stage replaces the first, leaving one stage id in the schools table.
        assertEquals(List.of("3"), rows("SELECT DISTINCT stage_id FROM schools"));
        // Period 6 still stores behaviour and attendance rows, with attendance here at 95.0 rather
        // than 100.
        assertEquals(List.of("السلوك 98.0", "المواظبة 95.0"), rows("SELECT subject_name || ' ' || score_total FROM scores"
                + " WHERE period_id = 6 AND subject_name IN ('السلوك', 'المواظبة') ORDER BY subject_name"));
    }

    @Test
    void finalFileTakesItsSummaryFromTheSheetAndSemesterTwoPeriodOneLandsInPeriodFour() throws Exception {
        importFiles(page, "chooseMiddleFilesButton",
                NoorWorkbook.middle(workbook("final.xlsx"), "نتيجة الفصل الدراسي الأول",
                        new Pupil("1001", "أحمد علي", 1).score("الرياضيات", 95.0).score("العلوم", 88.0).summary(93.75, "ممتاز").ranks(1, 1)),
                NoorWorkbook.middle(workbook("s2p1.xlsx"), "إشعار درجات الفترة الأولى - الفصل الدراسي الثاني",
                        new Pupil("1001", "أحمد علي", 1).score("الرياضيات", 70.0).score("العلوم", 90.0)));

        // The semester result takes 93.75 from the sheet, not the mean of 95 and 88, which would
        // be 91.5. The second-semester first period lands in period 4 with (70 + 90) / 2 = 80.0.
        assertEquals(List.of("3 الصف الأول المتوسط 93.75 ممتاز", "4 الصف الأول المتوسط 80.0 جيد جداً"), summaries());
        assertEquals(List.of("1 1"), rows("SELECT saf_rank || ' ' || fasel_rank FROM student_summary WHERE period_id = 3"));
    }

    @Test
    void periodTitlesResolveToTheSixPeriods() throws Exception {
        // resolvePeriod is private, so reflection calls it on a controller built outside any FXML
        // load.
        Method resolvePeriod = SettingPageController.class.getDeclaredMethod("resolvePeriod", String.class);
        resolvePeriod.setAccessible(true);
        SettingPageController controller = new SettingPageController();
        String[] titles = {
                "إشعار درجات الفترة الأولى - الفصل الدراسي الأول",
                "إشعار درجات الفترة الثانية - الفصل الدراسي الأول",
                "نتيجة الفصل الدراسي الأول - الصف الثاني المتوسط",
                "إشعار درجات الفترة الأولى - الفصل الدراسي الثاني",
                "إشعار درجات الفترة الثانية - الفصل الدراسي الثاني",
                "نتيجة الفصل الدراسي الثاني - الصف الأول الثانوي"};
        for (int i = 0; i < titles.length; i++) {
            // The title at array index i must map to period i + 1; the boxed result compares equal
            // only as an Integer.
            assertEquals(i + 1, resolvePeriod.invoke(controller, titles[i]), titles[i]);
        }
    }

    @Test
    void malformedWorkbookIsRefusedAndNothingIsWritten() throws Exception {
        importFiles(page, "chooseMiddleFilesButton", middleWorkbook("good.xlsx", S1P1));
        List<String> before = summaries();

        Path valid = middleWorkbook("valid.xlsx", S1P2);
        // A valid second-period workbook is edited in memory. On its last sheet the cell at
        // zero-based row 29, column 16 is blanked, and the pupil code is written one column to the
        // right.
        try (Workbook wb = WorkbookFactory.create(valid.toFile(), null, false)) {
            Sheet last = wb.getSheetAt(wb.getNumberOfSheets() - 1);
            last.getRow(29).getCell(16).setBlank();
            last.getRow(29).createCell(17).setCellValue("1003");
            try (OutputStream os = Files.newOutputStream(workbook("moved-code.xlsx"))) {
                wb.write(os);
            }
        }
        // The edited copy is imported on its own after the good one.
        importFiles(page, "chooseMiddleFilesButton", workbook("moved-code.xlsx"));

        assertEquals("الملف او الملفات المدرجة غير صحيحة", Fx.message(dashboard));
        // Refusal leaves the stored summaries exactly as they were after the first import, so none
        // of the bad file's rows reach the database.
        assertEquals(before, summaries());
    }

    private static List<String> summaries() throws Exception {
        // Ordered by period and then GPA, so pupils within a period list from the lowest GPA up.
        return rows("SELECT ss.period_id || ' ' || sa.saf_name || ' ' || ss.gpa || ' ' || ss.grade FROM student_summary ss"
                + " JOIN safs sa ON sa.saf_id = ss.saf_id ORDER BY ss.period_id, ss.gpa");
    }
}
