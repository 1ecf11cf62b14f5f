package support;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;

/** Writes a page's report through its own menu item and file chooser, and reads the file back. */
public final class Reports {

    /** Fires the menu item, names the file in the save dialog, and waits for the report to be moved into place. */
    public static Path saveAs(MenuItem item, Path file) throws Exception {
        Files.createDirectories(file.getParent());
        Fx.chooseFile(item::fire, file);
        // The report can exist before the loader has finished, so the second wait also requires
        // that no "__tmp__" file remains beside it.
        Fx.waitUntil("the report " + file.getFileName(), () -> Files.exists(file));
        Fx.waitUntil("the loader to end", () -> {
            try (var dir = Files.list(file.getParent())) {
                return dir.noneMatch(p -> p.getFileName().toString().contains("__tmp__"));
            } catch (Exception e) {
                // A listing that fails counts as not finished, so the wait tries again.
                return false;
            }
        });
        return file;
    }

    /** The first item whose text contains {@code text}, in the menu or its sub-menus. */
    public static MenuItem item(ContextMenu menu, String text) {
        return Fx.call(() -> find(menu.getItems(), text));
    }

    private static MenuItem find(Iterable<MenuItem> items, String text) {
        for (MenuItem i : items) {
            // Items with null text are passed over. The search is depth-first, so a match inside a
            // sub-menu wins over any later top-level item.
            if (i.getText() != null && i.getText().contains(text)) return i;
            if (i instanceof Menu) {
                MenuItem inner = find(((Menu) i).getItems(), text);
                if (inner != null) return inner;
            }
        }
        // null when no item in the tree matches.
        return null;
    }

    public static String pdfText(Path file) throws Exception {
        try (PDDocument doc = PDDocument.load(file.toFile())) {
            return new PDFTextStripper().getText(doc);
        }
    }

    public static String wordText(Path file) throws Exception {
        try (InputStream in = Files.newInputStream(file); XWPFWordExtractor ex = new XWPFWordExtractor(new XWPFDocument(in))) {
            return ex.getText();
        }
    }
}
