/*
 * Checks start-up on an empty database: the sign-up page with the side menu locked, the seeded
 * tables, and the sign-up form, both against a local licence server process and with a phone the
 * form rejects. Each test begins with Fx.openMainWindow, which deletes the database file first, so
 * the seeds and counts come from a fresh schema. rows turns the first column of a query into
 * strings for comparison.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import controllers.MainDashboardController;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import support.Fx;

class StartTest {

    @Test
    void startOnNewDatabaseShowsSignupPageWithSideMenuLocked() throws Exception {
        MainDashboardController dashboard = Fx.openMainWindow();

        VBox sideMenu = Fx.field(dashboard, "sideMenu");
        assertTrue(Fx.call(sideMenu::isDisabled));
        // The sign-up page is recognised by its schoolPhone field.
        assertTrue(Fx.call(() -> Fx.content(dashboard).lookup("#schoolPhone") != null));
    }

    @Test
    void newDatabaseHoldsSchemaAndSeeds() throws Exception {
        Fx.openMainWindow();

        // The database is read through the program's own SqliteConnection.connect.
        try (Connection c = SqliteConnection.connect()) {
            assertEquals(List.of("1 Primary", "2 Middle", "3 Secondary"),
                    rows(c, "SELECT stage_id || ' ' || stage_name FROM stages ORDER BY stage_id"));
            assertEquals(List.of("1 Semester 1 - Period 1", "2 Semester 1 - Period 2", "3 Semester 1 - Final",
                    "4 Semester 2 - Period 1", "5 Semester 2 - Period 2", "6 Semester 2 - Final"),
                    rows(c, "SELECT period_id || ' ' || period_name FROM periods ORDER BY period_id"));
            // Each stage has its safs seeded: six for primary, three for middle, three for
            // secondary.
            assertEquals(List.of("1 6", "2 3", "3 3"),
                    rows(c, "SELECT stage_id || ' ' || COUNT(*) FROM safs GROUP BY stage_id ORDER BY stage_id"));
            // sqlite_sequence gets a row for an AUTOINCREMENT table once that table has had an
            // insert, so zero means none of them has yet.
            assertEquals(List.of("0"), rows(c, "SELECT COUNT(*) FROM sqlite_sequence"));
        }
    }

    @Test
    void signupReachesLicenceServerAndShowsItsRefusal() throws Exception {
        // Runs stubs/LicenseServer.java as a single-file source program on port 18765, with the
        // test JVM's own java launcher, or java from the path when that is unknown.
        Process server = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
                "stubs/LicenseServer.java", "18765").inheritIO().start();
        try {
            // Polls until the port accepts a connection, so sign-up is not tried before the server
            // listens.
            Fx.waitUntil("the licence server stand-in", () -> {
                try (Socket s = new Socket("127.0.0.1", 18765)) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            });
            MainDashboardController dashboard = Fx.openMainWindow();
            signup(dashboard, "0512345678");

            // The server refuses the licence, the message bar shows that, and the side menu stays
            // disabled.
            Fx.waitUntil("the server's refusal", () -> Fx.message(dashboard).contains("لم يتم تفعيل الترخيص"));
            VBox sideMenu = Fx.field(dashboard, "sideMenu");
            assertTrue(Fx.call(sideMenu::isDisabled));
        } finally {
            // Destroyed in finally so the server process does not outlive a failed test.
            server.destroy();
        }
    }

    @Test
    void signupWithBadPhoneWarnsWithoutAskingTheServer() throws Exception {
        MainDashboardController dashboard = Fx.openMainWindow();
        // This phone fails the field check.
        signup(dashboard, "0612345678");

        Fx.waitUntil("the field warning", () -> Fx.message(dashboard).contains("أدخلت قيمة غير صحيحة"));
        try (Connection c = SqliteConnection.connect()) {
            // An empty signup table shows that nothing was saved.
            assertEquals(List.of("0"), rows(c, "SELECT COUNT(*) FROM signup"));
        }
    }

    private static void signup(MainDashboardController dashboard, String phone) {
        // The fields are filled and the button fired in one call on the FX thread, so the handler
        // sees all three values.
        Fx.run(() -> {
            Parent page = Fx.content(dashboard);
            ((TextField) page.lookup("#schoolName")).setText("مدرسة الاختبار");
            ((TextField) page.lookup("#schoolCity")).setText("الرياض");
            ((TextField) page.lookup("#schoolPhone")).setText(phone);
            ((Button) page.lookup("#signupButton")).fire();
        });
    }

    /**
     * Each row's first column is read as a string, in the query's order.
     */
    static List<String> rows(Connection c, String sql) throws Exception {
        List<String> out = new ArrayList<>();
        try (ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) out.add(rs.getString(1));
        }
        return out;
    }
}
