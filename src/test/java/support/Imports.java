/*
 * Imports grade workbooks the way a user does. It opens the settings page, fires a stage button,
 * answers its file chooser with each path through the Fx helpers, and polls until the status label
 * reports insertion or the dashboard shows a message. twoMiddlePeriods writes two middle-stage
 * workbooks with NoorWorkbook under the APPDATA books folder and imports them in period order.
 * rows reads the first column of a query back from the same SQLite database, so tests can check
 * what the imports stored.
 */
package support;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import controllers.MainDashboardController;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import main.SqliteConnection;
import support.NoorWorkbook.Pupil;

/** Imports workbooks through the settings page as a user does: the stage button, its file chooser, the loader. */
public final class Imports {

    /**
     * Both notice titles contain the period word, so middleTwoLevels lays them out as
     * regular-period sheets rather than finals.
     */
    public static final String S1P1 = "إشعار درجات الفترة الأولى - الفصل الدراسي الأول";
    public static final String S1P2 = "إشعار درجات الفترة الثانية - الفصل الدراسي الأول";
    /**
     * These equal the grade-level labels that middleTwoLevels writes into each sheet, so tests can
     * match stored rows against them.
     */
    public static final String FIRST = "الصف الأول المتوسط";
    public static final String SECOND = "الصف الثاني المتوسط";

    /** Chooses each workbook in turn through the stage button's file chooser and waits for its import to end. */
    public static void importFiles(Parent settingPage, String stageButton, Path... files) throws Exception {
        Label status = Fx.node(settingPage, "selectedFileLabel");
        Button button = Fx.node(settingPage, stageButton);
        // Fetched once, before the loop, so every wait can check the same dashboard for an error
        // or notice message.
        MainDashboardController dashboard = MainDashboardController.getActiveInstance();
        for (Path file : files) {
            // The label is cleared before each file so that the previous file's success text
            // cannot end this file's wait at once.
            Fx.run(() -> status.setText(""));
            Fx.chooseFile(button::fire, file);
            Fx.waitUntil("the import to end", () -> status.getText().startsWith("تم إدراج") || !Fx.message(dashboard).isEmpty());
        }
    }

    public static Path workbook(String name) {
        // If APPDATA is unset, Path.of receives null and throws.
        return Path.of(System.getenv("APPDATA"), "books", name);
    }

    /**
     * The middle-stage workbooks of two periods (semester 1, periods 1 and 2), imported through the settings page:
     * two grade levels, the first with two fasels; weak and excellent students in each.
     */
    public static void twoMiddlePeriods(MainDashboardController dashboard) throws Exception {
        // Both imports go through this one page and button, period one before period two.
        Parent settings = Fx.openPage(dashboard, "/views/Setting.fxml");
        // Pupil codes 1001 to 1003 are in the first level and 2001 to 2002 in the second. The same
        // codes reappear in the second period, so that import meets students already stored. The
        // null science mark for 1002 becomes an empty cell.
        importFiles(settings, "chooseMiddleFilesButton", NoorWorkbook.middleTwoLevels(workbook("p1.xlsx"), S1P1, new Pupil[] {
                new Pupil("1001", "أحمد علي", 1).score("الرياضيات", 95.0).score("العلوم", 88.0).score("لغتي", 91.0).ranks(1, 1),
                new Pupil("1002", "خالد سعد", 1).score("الرياضيات", 72.0).score("العلوم", null).score("لغتي", 64.0).ranks(3, 2),
                new Pupil("1003", "سالم فهد", 2).score("الرياضيات", 84.0).score("العلوم", 79.0).score("لغتي", 90.0).ranks(2, 1)
        }, new Pupil[] {
                new Pupil("2001", "ماجد ناصر", 1).score("الرياضيات", 99.0).score("العلوم", 97.0).score("لغتي", 98.0).ranks(1, 1),
                new Pupil("2002", "فيصل عمر", 1).score("الرياضيات", 45.0).score("العلوم", 52.0).score("لغتي", 58.0).ranks(2, 2)
        }));
        importFiles(settings, "chooseMiddleFilesButton", NoorWorkbook.middleTwoLevels(workbook("p2.xlsx"), S1P2, new Pupil[] {
                new Pupil("1001", "أحمد علي", 1).score("الرياضيات", 97.0).score("العلوم", 90.0).score("لغتي", 93.0).ranks(1, 1),
                new Pupil("1002", "خالد سعد", 1).score("الرياضيات", 78.0).score("العلوم", 70.0).score("لغتي", 66.0).ranks(3, 2),
                new Pupil("1003", "سالم فهد", 2).score("الرياضيات", 80.0).score("العلوم", 83.0).score("لغتي", 85.0).ranks(2, 1)
        }, new Pupil[] {
                new Pupil("2001", "ماجد ناصر", 1).score("الرياضيات", 100.0).score("العلوم", 98.0).score("لغتي", 99.0).ranks(1, 1),
                new Pupil("2002", "فيصل عمر", 1).score("الرياضيات", 50.0).score("العلوم", 61.0).score("لغتي", 55.0).ranks(2, 2)
        }));
    }

    /**
     * Every row's first column is read as a string, in result order; a query with no rows gives an
     * empty list.
     */
    public static List<String> rows(String sql) throws Exception {
        List<String> out = new ArrayList<>();
        try (Connection c = SqliteConnection.connect(); ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) out.add(rs.getString(1));
        }
        return out;
    }
}
