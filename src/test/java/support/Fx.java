/*
 * Test helpers that run the program's start, views and controllers on one shared JavaFX toolkit
 * and reach into them. call and run hand work to the FX thread and block for the result, and
 * waitUntil polls a condition through call. field and openPage use reflection to read private
 * controller fields and call loadCenter. openMainWindow closes the previous stage, deletes the
 * database file and starts Main anew, so each test begins on an empty database. chooseFile drives
 * a native file dialog with the xdotool command.
 */
package support;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import controllers.MainDashboardController;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import main.Main;

/** Runs the program's own start, views and controllers on a JavaFX toolkit (under Xvfb in CI). */
public final class Fx {

    /**
     * Platform.startup throws if the toolkit is already running, so this flag, read and set under
     * the class lock, lets every test call start.
     */
    private static boolean started;
    /**
     * The one main window; openMainWindow closes it before opening the next.
     */
    private static Stage stage;

    public static synchronized void start() {
        if (!started) {
            Platform.startup(() -> {});
            // Closing the last window, as openMainWindow does, must not shut down the toolkit that
            // the next test needs.
            Platform.setImplicitExit(false);
            started = true;
        }
    }

    public static <T> T call(Callable<T> action) {
        FutureTask<T> task = new FutureTask<>(action);
        // Calling runLater and then blocking from the FX thread itself would wait forever, so on
        // that thread the task runs inline.
        if (Platform.isFxApplicationThread()) task.run();
        else Platform.runLater(task);
        try {
            // Waits up to 120 seconds; a failure or timeout in the action is rethrown as
            // IllegalStateException.
            return task.get(120, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void run(Runnable action) {
        call(() -> { action.run(); return null; });
    }

    public static void waitUntil(String what, BooleanSupplier condition) {
        // Polls every 100 ms for up to 60 seconds, evaluating the condition on the FX thread each
        // time.
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            if (call(condition::getAsBoolean)) return;
            sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it; the caller's loop carries on.
            Thread.currentThread().interrupt();
        }
    }

    /** The database file that SqliteConnection keeps under %APPDATA%/GradeAnalysis. */
    public static Path databaseFile() {
        return Path.of(System.getenv("APPDATA"), "GradeAnalysis", "grade_analysis.db");
    }

    /** Starts the program as Main does, on a new empty database, and waits for its licence check to end on the sign-up page. */
    public static MainDashboardController openMainWindow() throws Exception {
        start();
        if (stage != null) run(stage::close);
        // The file is removed before Main starts, so Main builds a new schema with its seeds.
        Files.deleteIfExists(databaseFile());
        stage = call(() -> {
            Stage s = new Stage();
            new Main().start(s);
            return s;
        });
        // start ran to completion inside call, so the active instance is the new window's
        // controller.
        MainDashboardController dashboard = MainDashboardController.getActiveInstance();
        // The licence check ends later than start, so this waits for the sign-up button to appear.
        waitUntil("the sign-up page", () -> content(dashboard).lookup("#signupButton") != null);
        return dashboard;
    }

    /** Loads a page through the dashboard's own page loading (loadCenter), as its side menu does. */
    public static Parent openPage(MainDashboardController dashboard, String fxml) throws Exception {
        // loadCenter is reached by reflection with setAccessible, so pages load as the dashboard
        // loads them.
        Method loadCenter = MainDashboardController.class.getDeclaredMethod("loadCenter", String.class);
        loadCenter.setAccessible(true);
        return call(() -> {
            loadCenter.invoke(dashboard, fxml);
            return content(dashboard);
        });
    }

    public static Parent content(MainDashboardController dashboard) {
        StackPane holder = field(dashboard, "contentHolder");
        // The page is the first child of the dashboard's contentHolder.
        return (Parent) holder.getChildren().get(0);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Node> T node(Parent page, String id) {
        // A ScrollPane's content becomes its child only once it has a skin, so ids are looked up
        // in the content directly unless the ScrollPane itself is sought.
        if (page instanceof ScrollPane && !id.equals(page.getId())) page = (Parent) ((ScrollPane) page).getContent();
        return (T) page.lookup("#" + id);
    }

    /** The text of the dashboard's floating message bar (showInfoMessage / showWarningMessage). */
    public static String message(MainDashboardController dashboard) {
        return call(() -> {
            Label label = field(dashboard, "floatingMessageTextLabel");
            // Before any message is shown the label may be null, which reads as "".
            return label == null ? "" : label.getText();
        });
    }

    /** Answers the file chooser that {@code trigger} opens, as a user would: the file's path typed as its name. */
    public static void chooseFile(Runnable trigger, Path path) {
        // Windows present before the trigger are noted, so the dialog is found as the new one.
        List<String> before = windows();
        // runLater without waiting, because the dialog would keep the FX call from returning until
        // it closed.
        Platform.runLater(trigger);
        String dialog = null;
        long end = System.currentTimeMillis() + 60_000;
        while (dialog == null && System.currentTimeMillis() < end) {
            sleep(200);
            for (String w : windows()) {
                // A new window at least 600 wide and 400 high counts as the dialog; smaller new
                // windows are passed over.
                if (!before.contains(w) && xdotool("getwindowgeometry", w).matches("(?s).*Geometry: ([6-9]\\d\\d|\\d{4})x([4-9]\\d\\d|\\d{4}).*")) dialog = w;
            }
        }
        if (dialog == null) throw new AssertionError("no file chooser opened");
        String chooser = dialog;
        sleep(1000);
        // Up to three rounds: focus the dialog, send ctrl+l and ctrl+a, type the absolute path,
        // then press Return up to three times while the dialog stays open.
        for (int attempt = 0; attempt < 3 && windows().contains(chooser); attempt++) {
            xdotool("windowfocus", "--sync", chooser);
            xdotool("key", "ctrl+l", "ctrl+a");
            sleep(300);
            xdotool("type", "--delay", "20", path.toAbsolutePath().toString());
            sleep(600);
            for (int i = 0; i < 3 && windows().contains(chooser); i++) {
                xdotool("key", "Return");
                sleep(1000);
            }
        }
        // If the dialog never closes, this fails after 60 seconds.
        waitUntil("the file chooser to close", () -> !windows().contains(chooser));
    }

    /** Presses the button of that text in the dashboard's open confirm dialog. */
    public static void pressDialogButton(String text) {
        // Waits until a button of that text exists, then fires it on the FX thread.
        waitUntil("a dialog button " + text, () -> dialogButton(text) != null);
        run(() -> dialogButton(text).fire());
    }

    /**
     * Searches every open window's scene for a .button of that text and returns the first match,
     * or null.
     */
    private static Button dialogButton(String text) {
        for (Window w : Window.getWindows()) {
            if (w.getScene() == null) continue;
            for (Node n : w.getScene().getRoot().lookupAll(".button")) {
                if (n instanceof Button && text.equals(((Button) n).getText())) return (Button) n;
            }
        }
        return null;
    }

    private static List<String> windows() {
        // Ids of visible windows whose class name matches java, split on whitespace; with none,
        // the list holds one empty string.
        return List.of(xdotool("search", "--onlyvisible", "--classname", "java").split("\\s+"));
    }

    private static String xdotool(String... args) {
        try {
            List<String> cmd = new ArrayList<>(List.of("xdotool"));
            cmd.addAll(List.of(args));
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // Output is read to the end before waitFor, so a full pipe cannot stall the process;
            // errors are merged into it.
            String out = new String(p.getInputStream().readAllBytes());
            p.waitFor();
            return out.trim();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            // Only fields declared on the owner's own runtime class are found, not inherited ones;
            // the unchecked cast fails only where the caller assigns the result.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
