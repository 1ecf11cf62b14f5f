package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.Imports.*;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import support.Fx;
import support.NoorWorkbook;
import support.NoorWorkbook.Pupil;


class SettingPageTest {

    MainDashboardController dashboard;
    Parent page;

    @BeforeEach
    void openSettings() throws Exception {
        dashboard = Fx.openMainWindow();
        page = Fx.openPage(dashboard, "/views/Setting.fxml");
    }

    /** Two grade levels, two fasels, an absent mark and the ranks Noor prints. */
    static Path middleWorkbook(String name, String title) throws Exception {
        return NoorWorkbook.middle(workbook(name), title,
                new Pupil("1001", "أحمد علي", 1).score("الرياضيات", 95.0).score("العلوم", 88.0).score("لغتي", 91.0).ranks(1, 1),
                new Pupil("1002", "خالد سعد", 1).score("الرياضيات", 72.0).score("العلوم", null).score("لغتي", 64.0).ranks(3, 2),
                new Pupil("1003", "سالم فهد", 2).score("الرياضيات", 84.0).score("العلوم", 79.0).score("لغتي", 90.0).ranks(2, 1));
    }

    @Test
    void importMiddleWorkbookWritesStudentsScoresAndSummaries() throws Exception {
        importFiles(page, "chooseMiddleFilesButton", middleWorkbook("middle.xlsx", S1P1));

        assertEquals("تم إدراج 1 ملف لمرحلة المتوسطة", Fx.call(() -> ((Label) Fx.node(page, "selectedFileLabel")).getText()));
        assertEquals("المرحلة المتوسطة", Fx.call(() -> ((Label) Fx.node(page, "stageLabel")).getText()));
        assertEquals(NoorWorkbook.SCHOOL, Fx.call(() -> ((Label) Fx.node(page, "schoolNameInfo")).getText()));
        assertEquals(List.of(
                "1001 أحمد علي 1 الصف الأول المتوسط 91.33 ممتاز 1 1",
                "1002 خالد سعد 1 الصف الأول المتوسط 68.0 مقبول 3 2",
                "1003 سالم فهد 2 الصف الأول المتوسط 84.33 جيد جداً 2 1"), rows(
                "SELECT st.student_code || ' ' || st.student_name || ' ' || f.fasel_num || ' ' || sa.saf_name || ' ' || ss.gpa"
                + " || ' ' || ss.grade || ' ' || ss.saf_rank || ' ' || ss.fasel_rank FROM student_summary ss"
                + " JOIN students st ON st.student_id = ss.student_id JOIN fasels f ON f.fasel_id = ss.fasel_id"
                + " JOIN safs sa ON sa.saf_id = ss.saf_id WHERE ss.period_id = 1 ORDER BY st.student_code"));
        assertEquals(List.of("الرياضيات 72.0 جيد", "السلوك 98.0 ممتاز", "العلوم - غائب", "المواظبة 100.0 ممتاز", "لغتي 64.0 مقبول"), rows(
                "SELECT sc.subject_name || ' ' || COALESCE(sc.score_total, '-') || ' ' || sc.grade FROM scores sc"
                + " JOIN students st ON st.student_id = sc.student_id WHERE st.student_code = '1002' AND sc.period_id = 1"
                + " ORDER BY sc.subject_name"));
    }

    @Test
    void clearAllDataEmptiesImportedTablesAfterConfirmation() throws Exception {
        importFiles(page, "chooseMiddleFilesButton", middleWorkbook("clear.xlsx", S1P1));
        Button clear = Fx.node(page, "clearDataButton");
        javafx.application.Platform.runLater(clear::fire);
        Fx.pressDialogButton("تأكيد");

        Fx.waitUntil("the clear message", () -> "تم مسح البيانات".equals(((Label) Fx.node(page, "selectedFileLabel")).getText()));
        assertEquals(List.of("0 0 0 0 0"), rows("SELECT (SELECT COUNT(*) FROM scores) || ' ' || (SELECT COUNT(*) FROM students)"
                + " || ' ' || (SELECT COUNT(*) FROM student_summary) || ' ' || (SELECT COUNT(*) FROM fasels)"
                + " || ' ' || (SELECT COUNT(*) FROM schools)"));
    }
}
