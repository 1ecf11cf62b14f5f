/*
 * Builds a table of grade counts for a school. It has one row for each Saf and Fasel pair, showing
 * how many students it holds, how many are absent and how many got each grade. The rows are
 * filtered by the period, Saf, Fasel and subject chosen in four combo boxes, and a totals row is
 * added at the end. initialize reads the school's stage and the grades that occur in the scores,
 * builds the columns and fills the filters, then runs the first query. A change to a filter
 * reloads the filters below it and runs loadTableData again, which rebuilds rawRows and
 * subjectsForMenu. A context menu hides or shows rows, either for the session or pinned in
 * Preferences, and exports the visible table to PDF or Word on a background thread through a
 * temporary file that is moved into place.
 */
package controllers;

import helpers.ExportComputationUtil;
import helpers.Fasel;
import helpers.PdfExportUtil.ClasseAnalysisPdf;
import helpers.Period;
import helpers.Saf;
import helpers.UnifiedExportData;
import helpers.WordExportUtil.ClasseAnalysisWord;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.prefs.Preferences;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.concurrent.Task;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import main.SqliteConnection;

public class ClasseAnalysisController implements Initializable {

    @FXML private Label stageLabel;      // المرحلة الدراسية
    @FXML private Label schoolNameInfo;  // اسم المدرسة (معلومة ثابتة)

    @FXML private ComboBox<Period> periodComboBox;
    @FXML private ComboBox<Saf> safComboBox;
    @FXML private ComboBox<Fasel> faselComboBox;
    @FXML private ComboBox<SubjectItem> subjectComboBox;

    @FXML private TableView<SubjectRow> tableView;

    /**
     * Sentinel entries with id 0. getId turns id 0 into null, and the query builders read null as
     * "no filter", so choosing either of these removes that filter.
     */
    private static final Fasel ALL_FASEL = new Fasel(0, "الكل");
    private static final SubjectItem ALL_SUBJECT = new SubjectItem(0, "الكل");

    /**
     * Set only inside withFilterUpdate. Calls such as setAll and selectFirst on a combo box can
     * fire its onAction handler, and every handler returns early while this is true, so filling
     * one filter never starts a cascade or a query halfway through.
     */
    private boolean updatingFilters = false;

    /**
     * Fixes both the set and the order of the grade columns. activeGrades keeps only the entries
     * found in the scores table, in this order, so a grade outside this list never gets a column
     * of its own.
     */
    private static final List<String> CORE_GRADES = Arrays.asList(
            "ضعيف", "مقبول", "جيد", "جيد جداً", "ممتاز"
    );

    /**
     * Filled once in initialize and then shared by the column builder, the SQL generator, the
     * result reader and both exports. A grade's index here becomes its SQL alias g{index}_cnt, so
     * the query and the reading loop must walk the list in the same order.
     */
    private final List<String> activeGrades = new ArrayList<>();

    /**
     * rawRows holds every row from the last query before hiding. subjectsForMenu holds the same
     * row keys in the same order and feeds the hide/show grid and hideAllSubjects.
     */
    private final List<SubjectRow> rawRows = new ArrayList<>();
    private final List<String> subjectsForMenu = new ArrayList<>();

    /**
     * Row keys hidden while nothing is pinned. It is cleared when the period or Saf changes,
     * unless pinned mode is on, because the row keys depend on those filters.
     */
    private final Set<String> hiddenTransient = new HashSet<>();

    /**
     * User preferences node for this package. It stores the pinned flag and the hidden row keys as
     * one '|'-joined string, under the keys returned by pinnedKey and hiddenKey.
     */
    private final Preferences prefs = Preferences.userNodeForPackage(ClasseAnalysisController.class);

    /**
     * Filled by loadSchoolContext. schoolStageId is the stage every query falls back to when a Saf
     * does not yield one.
     */
    private Integer schoolStageId = null;
    private String schoolType = null;

    /**
     * Nothing in this class sets this to false. When it is false, applyColorByGrade only strips
     * the grade style classes.
     */
    private boolean colorize = true;

    /**
     * Collapses null, blank and "(الكل)" into the single token "الكل", so callers compare against
     * one value; for example " (الكل) " trims to "(الكل)" and returns "الكل".
     */
    private static String normalizeSelection(String s) {
        if (s == null) return "الكل";
        s = s.trim();
        if (s.isEmpty()) return "الكل";
        if ("(الكل)".equals(s)) return "الكل";
        return s;
    }

    /**
     * Removes a leading "المرحلة", an optional ASCII or full-width colon and the spaces after
     * them. For example "المرحلة المتوسطة" becomes "المتوسطة", and a label holding only "المرحلة"
     * becomes "الكل".
     */
    private static String cleanStageLabelText(String raw) {
        String s = normalizeSelection(raw);
        if (s.startsWith("المرحلة")) {
            s = s.replaceFirst("^المرحلة\\s*[:：]?\\s*", "").trim();
            s = s.isEmpty() ? "الكل" : s;
        }
        return s;
    }

    /**
     * Preference key names. Renaming them drops the pinned choices users have already saved.
     */
    private String pinnedKey() { return "SA_PINNED_SUBJECT_ROWS"; }
    private String hiddenKey() { return "SA_HIDDEN_SUBJECT_ROWS"; }

    /**
     * Reads the schools row with the highest school_id. SQL errors are swallowed so the defaults
     * below apply. getInt returns 0 for a NULL stage_id, and the zero check catches that the same
     * way as a missing row.
     */
    private void loadSchoolContext() {
        try (Connection con = SqliteConnection.connect();
             PreparedStatement ps = con.prepareStatement(
                     "SELECT stage_id, school_type FROM schools ORDER BY school_id DESC LIMIT 1");
             ResultSet rs = ps.executeQuery()) {

            if (rs.next()) {
                schoolStageId = rs.getInt("stage_id");
                schoolType = rs.getString("school_type");
                if (schoolType != null) schoolType = schoolType.trim();
            }
        } catch (SQLException ignored) { }

        if (schoolType == null) schoolType = "general";
        if (schoolStageId == null || schoolStageId == 0) {
            schoolStageId = 2; // متوسطة افتراضيًا
        }
    }

    /**
     * Returns the stage of the given Saf. A null safId, an unknown Saf or an SQL error falls back
     * to schoolStageId. A NULL stage_id comes back as 0, which is why callers also test for zero.
     */
    private Integer resolveStageId(Integer safId) {
        if (safId != null) {
            try (Connection con = SqliteConnection.connect();
                 PreparedStatement ps = con.prepareStatement(
                         "SELECT stage_id FROM safs WHERE saf_id = ? LIMIT 1")) {
                ps.setInt(1, safId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) return rs.getInt("stage_id");
                }
            } catch (SQLException ignored) { }
        }
        return schoolStageId;
    }

    /**
     * Finds the stage from the Arabic text currently in stageLabel and is used when no Saf is
     * chosen. The text is matched by substring, mapped to an English stage_name and looked up in
     * stages, with fixed ids 1, 2 and 3 used if no row is found. For example "المرحلة الثانوية" is
     * cleaned to "الثانوية", contains "ثان", maps to "Secondary", and gives that row's id, or 3.
     * Blank, "all" or unrecognised text gives null.
     */
    private Integer resolveStageIdFromStageLabel() {
        if (stageLabel == null) return null;

        String stageText = cleanStageLabelText(stageLabel.getText());
        if (stageText == null) return null;

        stageText = stageText.trim();
        if (stageText.isEmpty() || "الكل".equals(stageText)) return null;

        String stageEn = null;
        if (stageText.contains("ابتد")) stageEn = "Primary";
        else if (stageText.contains("متوسط")) stageEn = "Middle";
        else if (stageText.contains("ثان")) stageEn = "Secondary";
        if (stageEn == null) return null;

        try (Connection con = SqliteConnection.connect();
             PreparedStatement ps = con.prepareStatement(
                     "SELECT stage_id FROM stages WHERE stage_name = ? LIMIT 1")) {
            ps.setString(1, stageEn);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt("stage_id");
            }
        } catch (SQLException ignored) { }

        switch (stageEn) {
            case "Primary": return 1;
            case "Middle": return 2;
            case "Secondary": return 3;
            default: return null;
        }
    }

    /**
     * Folds three spellings of the "very good" grade into the spelling used in CORE_GRADES, so
     * values from the database match column names. The CASE expressions inside loadTableData do
     * the same folding in SQL, and both must change together.
     */
    private String normalizeGrade(String grade) {
        if (grade == null) return null;
        String g = grade.trim();
        if (g.isEmpty()) return null;

        if ("جيد جدا".equals(g) || "جيد جدًا".equals(g) || "جيد جداً".equals(g)) {
            return "جيد جداً";
        }
        return g;
    }

    /**
     * Scans the distinct non-blank grades across all scores, with no stage or period filter, and
     * normalizes them. It skips the absent label, which has its own fixed column. It then keeps
     * only the CORE_GRADES entries that were found, in CORE_GRADES order. For example the values
     * "جيد جدا", "ممتاز", "غائب" and "راسب" give ["جيد جداً", "ممتاز"]. If the query fails the
     * list ends up empty and only the fixed columns are built.
     */
    private void loadAvailableGradesFromDatabase() {
        LinkedHashSet<String> normalizedGrades = new LinkedHashSet<>();
        String sql = "SELECT DISTINCT TRIM(COALESCE(grade, '')) AS grade " +
                "FROM scores " +
                "WHERE TRIM(COALESCE(grade, '')) <> ''";

        try (Connection con = SqliteConnection.connect();
             PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String grade = normalizeGrade(rs.getString("grade"));
                if (grade == null || grade.isEmpty()) continue;
                if ("غائب".equals(grade)) continue;
                normalizedGrades.add(grade);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        activeGrades.clear();
        for (String grade : CORE_GRADES) {
            if (normalizedGrades.contains(grade)) {
                activeGrades.add(grade);
            }
        }
    }

    /**
     * Table cells are reused for different rows, so every grade style class is removed before one
     * is added. A null grade therefore just clears the cell. "راسب", "غائب" and "غير مكتمل" all
     * share the absent style.
     */
    private void applyColorByGrade(TableCell<?, ?> cell, String grade) {
        cell.getStyleClass().removeAll(
                "ga-cell-verygood", "ga-cell-vgood", "ga-cell-good", "ga-cell-mid", "ga-cell-bad", "ga-cell-absent"
        );

        if (!colorize) return;
        if (grade == null) return;

        String g = normalizeGrade(grade);
        if (g == null) return;

        if ("ممتاز".equals(g)) {
            cell.getStyleClass().add("ga-cell-verygood");
        } else if ("جيد جداً".equals(g)) {
            cell.getStyleClass().add("ga-cell-vgood");
        } else if ("جيد".equals(g)) {
            cell.getStyleClass().add("ga-cell-good");
        } else if ("مقبول".equals(g)) {
            cell.getStyleClass().add("ga-cell-mid");
        } else if ("ضعيف".equals(g)) {
            cell.getStyleClass().add("ga-cell-bad");
        } else if ("راسب".equals(g) || "غائب".equals(g) || "غير مكتمل".equals(g)) {
            cell.getStyleClass().add("ga-cell-absent");
        }
    }

    /**
     * The school context and activeGrades must load before initTableColumns, because the columns
     * are built from activeGrades. The filters are filled before wireFilters attaches their
     * handlers, and loadTableData runs last, once every filter has a value.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        loadSchoolContext();
        loadAvailableGradesFromDatabase();

        initTableColumns();

        Label empty = new Label("لا يوجد بيانات لعرضها");
        empty.setStyle("-fx-font-size: 15px; -fx-text-fill: #b8c2cc; -fx-font-weight: bold;");
        tableView.setPlaceholder(empty);

        withFilterUpdate(() -> {
            periodComboBox.getItems().setAll(loadPeriodsWithAll());
            periodComboBox.getSelectionModel().selectFirst();

            // Order matters: reloadFasels reads the Saf just selected, and reloadSubjects reads
            // both the period and the Saf.
            reloadSafs();
            reloadFasels();
            reloadSubjects();

            // The stage text set here is what resolveStageIdFromStageLabel parses on later subject
            // reloads when the Saf filter is "all".
            updateStageLabel();
        });

        installContextMenus();
        wireFilters();

        loadTableData();
    }

    /**
     * Clears and rebuilds every column: four fixed ones, then one per active grade. Columns are
     * built only here, so they follow activeGrades as it was at initialize.
     */
    private void initTableColumns() {
        tableView.getColumns().clear();

        TableColumn<SubjectRow, Void> noCol = new TableColumn<>("الرقم");
        noCol.setPrefWidth(50);
        noCol.setStyle("-fx-alignment: CENTER; -fx-font-weight: bold;");
        noCol.setSortable(false);
        // The number shows the row's position from getIndex, not data from the row, so it stays
        // 1..n whatever is hidden. The totals row is left blank. The bounds check covers cells
        // updated for an index outside the current items.
        noCol.setCellFactory(tc -> new TableCell<SubjectRow, Void>() {
            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) { setText(null); return; }

                int idx = getIndex();
                if (idx < 0 || idx >= getTableView().getItems().size()) { setText(null); return; }

                SubjectRow r = getTableView().getItems().get(idx);
                if (r == null) { setText(""); return; }

                if (r.isTotalRow()) {
                    setText("");
                } else {
                    setText(String.valueOf(idx + 1));
                }
            }
        });

        // The header says "الصف", but the value is subject_key: the trimmed Saf name, " - ", then
        // the Fasel number.
        TableColumn<SubjectRow, String> subjectCol = new TableColumn<>("الصف");
        subjectCol.setCellValueFactory(d -> d.getValue().subjectProperty());
        subjectCol.setPrefWidth(220);
        subjectCol.setStyle("-fx-alignment: CENTER-LEFT;");
        subjectCol.setSortable(false);

        TableColumn<SubjectRow, Number> totalCol = new TableColumn<>("العدد");
        totalCol.setCellValueFactory(d -> d.getValue().studentCountProperty());
        totalCol.setPrefWidth(99);
        totalCol.setStyle("-fx-alignment: CENTER; -fx-font-weight: bold;");
        totalCol.setSortable(false);

        TableColumn<SubjectRow, Number> absentCol = new TableColumn<>("غائب");
        absentCol.setCellValueFactory(d -> d.getValue().absentCountProperty());
        absentCol.setPrefWidth(75);
        absentCol.setStyle("-fx-alignment: CENTER; -fx-font-weight: bold;");
        absentCol.setSortable(false);
        // Every non-total cell in this column gets the absent style, whatever its count. The
        // totals row is left unstyled.
        absentCol.setCellFactory(tc -> new TableCell<SubjectRow, Number>() {
            @Override
            protected void updateItem(Number item, boolean empty) {
                super.updateItem(item, empty);

                applyColorByGrade(this, null);

                if (empty || item == null) {
                    setText(null);
                } else {
                    // The cell's own item is only the Number, so the row object is read from the
                    // TableRow to tell whether this is the totals row.
                    Object rawRowItem = getTableRow() == null ? null : getTableRow().getItem();
                    SubjectRow row = rawRowItem instanceof SubjectRow ? (SubjectRow) rawRowItem : null;
                    boolean isTotal = row != null && row.isTotalRow();

                    setText(String.valueOf(item.intValue()));
                    if (!isTotal) {
                        applyColorByGrade(this, "غائب");
                    }
                }
            }
        });

        tableView.getColumns().addAll(noCol, subjectCol, totalCol, absentCol);

        // The lambdas capture g, so each column binds to that grade's count property and colours
        // with that grade. countProperty creates a zero property for an unknown grade, so the
        // binding is never null.
        for (String g : activeGrades) {
            TableColumn<SubjectRow, Number> cnt = new TableColumn<>(g);
            cnt.setCellValueFactory(d -> d.getValue().countProperty(g));
            cnt.setPrefWidth(90);
            cnt.setStyle("-fx-alignment: CENTER; -fx-font-weight: bold;");
            cnt.setSortable(false);
            cnt.setCellFactory(tc -> new TableCell<SubjectRow, Number>() {
                @Override
                protected void updateItem(Number item, boolean empty) {
                    super.updateItem(item, empty);

                    applyColorByGrade(this, null);

                    if (empty || item == null) {
                        setText(null);
                    } else {
                        Object rawRowItem = getTableRow() == null ? null : getTableRow().getItem();
                        SubjectRow row = rawRowItem instanceof SubjectRow ? (SubjectRow) rawRowItem : null;
                        boolean isTotal = row != null && row.isTotalRow();

                        setText(String.valueOf(item.intValue()));
                        if (!isTotal) {
                            applyColorByGrade(this, g);
                        }
                    }
                }
            });
            tableView.getColumns().add(cnt);
        }
    }

    /**
     * Cascade rules: a new period resets the Saf list to its first entry, which resets the Fasel
     * and subject lists too; a new Saf resets Fasel and subjects. The query runs after
     * withFilterUpdate returns, so it sees the final selections and the guard is cleared.
     */
    private void wireFilters() {
        periodComboBox.setOnAction(e -> {
            if (updatingFilters) return;
            withFilterUpdate(() -> {
                reloadSafs();
                reloadFasels();
                reloadSubjects();
                updateStageLabel();
                if (!prefs.getBoolean(pinnedKey(), false)) {
                    hiddenTransient.clear();
                }
            });
            loadTableData();
        });

        safComboBox.setOnAction(e -> {
            if (updatingFilters) return;
            withFilterUpdate(() -> {
                reloadFasels();
                reloadSubjects();
                updateStageLabel();
                if (!prefs.getBoolean(pinnedKey(), false)) {
                    hiddenTransient.clear();
                }
            });
            loadTableData();
        });

        // Fasel and subject have no dependent filters, so a change to either only runs the query
        // again.
        faselComboBox.setOnAction(e -> {
            if (updatingFilters) return;
            loadTableData();
        });

        // Guarded because the subject filter may not be injected; every other use of it checks for
        // null too.
        if (subjectComboBox != null) {
            subjectComboBox.setOnAction(e -> {
                if (updatingFilters) return;
                loadTableData();
            });
        }
    }

    /**
     * The finally block clears the flag even when a reload throws, so the handlers cannot stay
     * muted.
     */
    private void withFilterUpdate(Runnable r) {
        updatingFilters = true;
        try { r.run(); } finally { updatingFilters = false; }
    }

    /**
     * Turns a filter selection into an id, where null means "no filter": -1 for Period (the
     * last-period option) and 0 for the other types. Subjects loaded from the database carry id
     * -1, which is not mapped, so only ALL_SUBJECT yields null.
     */
    private Integer getId(Object o) {
        if (o == null) return null;
        if (o instanceof Period) return ((Period) o).getId() == -1 ? null : ((Period) o).getId();
        if (o instanceof Saf) return ((Saf) o).getId() == 0 ? null : ((Saf) o).getId();
        if (o instanceof Fasel) return ((Fasel) o).getId() == 0 ? null : ((Fasel) o).getId();
        if (o instanceof SubjectItem) return ((SubjectItem) o).getId() == 0 ? null : ((SubjectItem) o).getId();
        return null;
    }

    /**
     * Replaces the Saf list for the chosen period and selects whatever Saf.loadAvailableWithAll
     * returns first.
     */
    private void reloadSafs() {
        Integer periodId = getId(periodComboBox.getValue());
        safComboBox.getItems().setAll(loadSafsWithAll(periodId));
        safComboBox.getSelectionModel().selectFirst();
    }

    /**
     * Fasels are listed per Saf. With no Saf (null or id 0) the combo box holds only ALL_FASEL and
     * is disabled, so the Fasel filter stays off.
     */
    private void reloadFasels() {
        Integer periodId = getId(periodComboBox.getValue());
        Saf safObj = safComboBox.getValue();
        int rawSafId = safObj == null ? 0 : safObj.getId();

        if (rawSafId == 0) {
            faselComboBox.getItems().setAll(ALL_FASEL);
            faselComboBox.getSelectionModel().selectFirst();
            faselComboBox.setDisable(true);
            return;
        }

        faselComboBox.setDisable(false);
        faselComboBox.getItems().setAll(loadFaselsWithAll(periodId, rawSafId));
        faselComboBox.getSelectionModel().selectFirst();
    }

    /**
     * Keeps the user's subject across reloads by matching trimmed names. Database items are
     * recreated on each load and SubjectItem does not override equals, so matching objects would
     * fail. For example, if a chosen subject is missing from the new list, the first item,
     * ALL_SUBJECT, is selected. The replacement runs under the guard so the subject handler does
     * not query.
     */
    private void reloadSubjects() {
        if (subjectComboBox == null) return;

        SubjectItem selected = subjectComboBox.getValue();
        String selectedName = selected == null ? null : (selected.getName() == null ? null : selected.getName().trim());

        Integer periodId = getId(periodComboBox.getValue());
        Integer safId = getId(safComboBox.getValue());

        List<SubjectItem> items = loadSubjectsWithAll(periodId, safId);

        SubjectItem toSelect = items.isEmpty() ? null : items.get(0);
        if (selectedName != null && !selectedName.isEmpty()) {
            for (SubjectItem it : items) {
                if (it != null && it.getName() != null && selectedName.equals(it.getName().trim())) {
                    toSelect = it;
                    break;
                }
            }
        }

        SubjectItem finalToSelect = toSelect;
        withFilterUpdate(() -> {
            subjectComboBox.getItems().setAll(items);
            if (finalToSelect != null) {
                subjectComboBox.getSelectionModel().select(finalToSelect);
                subjectComboBox.setValue(finalToSelect);
            } else {
                subjectComboBox.getSelectionModel().clearSelection();
                subjectComboBox.setValue(null);
            }
        });
    }

    /**
     * Lists the distinct trimmed subject names that have scores for students in the chosen period,
     * stage and Saf, with ALL_SUBJECT first. The stage comes from the Saf if one is set, otherwise
     * from the stage label, and finally from schoolStageId. SQL errors are printed and leave only
     * ALL_SUBJECT in the list.
     */
    List<SubjectItem> loadSubjectsWithAll(Integer periodId, Integer safId) {
        List<SubjectItem> list = new ArrayList<>();
        list.add(ALL_SUBJECT);

        Integer stageId = (safId == null) ? resolveStageIdFromStageLabel() : resolveStageId(safId);
        if (stageId == null || stageId == 0) stageId = schoolStageId;

        StringBuilder sb = new StringBuilder();
        List<Object> params = new ArrayList<>();

        sb.append("SELECT DISTINCT TRIM(s.subject_name) AS name ")
                .append("FROM scores s ")
                .append("JOIN student_summary ss ON ss.student_id = s.student_id AND ss.period_id = s.period_id ")
                .append("JOIN safs sa ON sa.saf_id = ss.saf_id ")
                .append("WHERE s.subject_name IS NOT NULL ")
                .append("AND TRIM(s.subject_name) <> '' ");

        if (periodId != null) {
            sb.append("AND s.period_id = ? ");
            params.add(periodId);
        }

        // The two named subjects are left out when a specific period other than 3 or 6 is chosen;
        // arabicPeriodLabel labels 3 and 6 as final periods. With the last-period option (null)
        // they stay in.
        if (periodId != null && periodId != 3 && periodId != 6) {
            sb.append("AND TRIM(s.subject_name) NOT IN ('السلوك','المواظبة') ");
        }

        if (stageId != null) {
            sb.append("AND sa.stage_id = ? ");
            params.add(stageId);
        }

        if (safId != null) {
            sb.append("AND ss.saf_id = ? ");
            params.add(safId);
        }

        sb.append("ORDER BY name");

        try (Connection c = SqliteConnection.connect();
             PreparedStatement ps = c.prepareStatement(sb.toString())) {

            // Parameters are bound in the order their placeholders were appended, so each
            // conditional append and its params.add must stay together.
            int i = 1;
            for (Object o : params) ps.setObject(i++, o);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String name = rs.getString("name");
                    if (name == null) continue;
                    name = name.trim();
                    if (name.isEmpty()) continue;
                    // Id -1 marks a real subject. getId keeps it non-null, which sends
                    // loadTableData down the single-subject branch.
                    list.add(new SubjectItem(-1, name));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Rebuilds rawRows and subjectsForMenu from scratch for the current filters, then applies
     * hiding. With ALL_SUBJECT selected it counts grades per student across all subjects; with a
     * specific subject it counts that subject's grade per student. Both queries return one row per
     * Saf and Fasel, ordered by saf_order and then fasel_num.
     */
    private void loadTableData() {
        rawRows.clear();
        subjectsForMenu.clear();
        tableView.getItems().clear();

        Integer periodId = getId(periodComboBox.getValue());
        Integer safId = getId(safComboBox.getValue());
        Integer faselId = getId(faselComboBox.getValue());

        SubjectItem selectedSubject = subjectComboBox == null ? null : subjectComboBox.getValue();
        Integer subjectId = selectedSubject == null ? null : getId(selectedSubject);
        String subjectName = selectedSubject == null ? null : selectedSubject.getName();

        // Every query is limited to one stage: the chosen Saf's stage, or the school's stage when
        // no Saf is chosen or its stage is 0.
        Integer stageIdFilter = resolveStageId(safId);
        if (stageIdFilter == null || stageIdFilter == 0) {
            stageIdFilter = schoolStageId;
        }

        StringBuilder sb = new StringBuilder();
        List<Object> params = new ArrayList<>();

        // All-subjects branch. last_period finds each student's highest period_id inside the
        // stage, Saf and Fasel filters, and is used only when the period filter is off.
        if (subjectId == null) {
            sb.append("WITH last_period AS (")
                    .append("  SELECT ss.student_id, MAX(ss.period_id) AS last_period_id ")
                    .append("  FROM student_summary ss ")
                    .append("  JOIN safs sa ON sa.saf_id = ss.saf_id ")
                    .append("  WHERE sa.stage_id = ? ");
            params.add(stageIdFilter);

            if (safId != null) {
                sb.append("AND ss.saf_id = ? ");
                params.add(safId);
            }

            if (faselId != null) {
                sb.append("AND ss.fasel_id = ? ");
                params.add(faselId);
            }

            // ss_base holds the student_summary rows for the chosen period, or for each student's
            // own latest period, along with the row key and sort columns. With the last-period
            // option, different students can come from different periods.
            sb.append("  GROUP BY ss.student_id")
                    .append("), ss_base AS (")
                    .append("  SELECT ss.student_id, ss.saf_id, ss.fasel_id, ss.period_id, ")
                    .append("         (TRIM(sa.saf_name) || ' - ' || CAST(f.fasel_num AS TEXT)) AS subject_key, ")
                    .append("         sa.saf_order AS saf_order, f.fasel_num AS fasel_num ")
                    .append("  FROM student_summary ss ")
                    .append("  JOIN safs sa ON sa.saf_id = ss.saf_id ")
                    .append("  JOIN fasels f ON f.fasel_id = ss.fasel_id ")
                    .append("  LEFT JOIN last_period lp ON lp.student_id = ss.student_id ")
                    .append("  WHERE sa.stage_id = ? ");
            params.add(stageIdFilter);

            if (periodId != null) {
                sb.append("AND ss.period_id = ? ");
                params.add(periodId);
            } else {
                sb.append("AND ss.period_id = lp.last_period_id ");
            }

            if (safId != null) {
                sb.append("AND ss.saf_id = ? ");
                params.add(safId);
            }
            if (faselId != null) {
                sb.append("AND ss.fasel_id = ? ");
                params.add(faselId);
            }

            // scores_filtered attaches each student's scores from that same period and folds the
            // grade spellings the way normalizeGrade does.
            sb.append(") ")
                    .append(", scores_filtered AS (")
                    .append("  SELECT sb.student_id, sb.saf_id, sb.fasel_id, TRIM(COALESCE(s.subject_name,'')) AS subject_name, ")
                    .append("         s.score_id, s.score_total, ")
                    .append("         CASE ")
                    .append("           WHEN TRIM(COALESCE(s.grade,'')) IN ('جيد جدا','جيد جدًا','جيد جداً') THEN 'جيد جداً' ")
                    .append("           ELSE TRIM(COALESCE(s.grade,'')) ")
                    .append("         END AS grade_norm ")
                    .append("  FROM ss_base sb ")
                    .append("  JOIN scores s ON s.student_id = sb.student_id AND s.period_id = sb.period_id ")
                    .append("  WHERE TRIM(COALESCE(s.subject_name,'')) <> '' ");

            // Same subject exclusion rule as in loadSubjectsWithAll.
            if (periodId != null && periodId != 3 && periodId != 6) {
                sb.append(" AND TRIM(COALESCE(s.subject_name,'')) NOT IN ('السلوك','المواظبة') ");
            }

            // scores_ranked keeps, for each student and subject, the score with the highest
            // score_total, breaking ties by the highest score_id. grades_by_student then reduces
            // this to the distinct grades each student holds.
            sb.append(") ")
                    .append(", scores_ranked AS (")
                    .append("  SELECT sf.*, ")
                    .append("         ROW_NUMBER() OVER (PARTITION BY sf.student_id, sf.subject_name ORDER BY sf.score_total DESC, sf.score_id DESC) AS rn ")
                    .append("  FROM scores_filtered sf ")
                    .append(") ")
                    .append(", grades_by_student AS (")
                    .append("  SELECT DISTINCT sr.student_id, sr.saf_id, sr.fasel_id, sr.grade_norm ")
                    .append("  FROM scores_ranked sr ")
                    .append("  WHERE sr.rn = 1 ")
                    .append(") ")
                    .append("SELECT sb.subject_key, sb.saf_order, sb.fasel_num, ")
                    .append("       COUNT(DISTINCT sb.student_id) AS total_students, ")
                    .append("       COUNT(DISTINCT CASE WHEN gbs.grade_norm = 'غائب' THEN sb.student_id END) AS absent_cnt");

            // Adds one COUNT DISTINCT column per active grade, aliased by its index in
            // activeGrades. A student counts once in each grade they hold in any subject, so the
            // grade columns can add up to more than the total. For example, a student with ممتاز
            // in one subject and جيد in another adds 1 to both columns but only 1 to
            // total_students.
            for (int gi = 0; gi < activeGrades.size(); gi++) {
                String g = activeGrades.get(gi);
                String alias = "g" + gi + "_cnt";
                sb.append(", COUNT(DISTINCT CASE WHEN gbs.grade_norm = '").append(g).append("' THEN sb.student_id END) ")
                        .append("AS ").append(alias);
            }

            // The LEFT JOIN keeps students who have no scores, so they count in total_students but
            // in no grade column.
            sb.append(" FROM ss_base sb ")
                    .append(" LEFT JOIN grades_by_student gbs ")
                    .append("   ON gbs.student_id = sb.student_id AND gbs.saf_id = sb.saf_id AND gbs.fasel_id = sb.fasel_id ")
                    .append("GROUP BY sb.subject_key, sb.saf_order, sb.fasel_num ")
                    .append("ORDER BY sb.saf_order, sb.fasel_num;");

        } else {
            // Single-subject branch. Here last_period comes from scores filtered by the subject
            // name, so each student's latest period is the latest one with a score in that
            // subject.
            sb.append("WITH last_period AS (")
                    .append("  SELECT ss.student_id, MAX(s.period_id) AS last_period_id ")
                    .append("  FROM scores s ")
                    .append("  JOIN student_summary ss ON ss.student_id = s.student_id AND ss.period_id = s.period_id ")
                    .append("  JOIN safs sa ON sa.saf_id = ss.saf_id ")
                    .append("  WHERE sa.stage_id = ? ");
            params.add(stageIdFilter);

            if (safId != null) {
                sb.append("AND ss.saf_id = ? ");
                params.add(safId);
            }

            if (faselId != null) {
                sb.append("AND ss.fasel_id = ? ");
                params.add(faselId);
            }

            if (subjectName != null && !subjectName.trim().isEmpty() && !"الكل".equals(subjectName.trim())) {
                sb.append("AND TRIM(COALESCE(s.subject_name,'')) = ? ");
                params.add(subjectName.trim());
            }

            sb.append("  GROUP BY ss.student_id")
                    .append("), scores_filtered AS (")
                    .append("  SELECT ss.student_id, ss.saf_id, ss.fasel_id, s.period_id, TRIM(COALESCE(s.subject_name,'')) AS subject_name, ")
                    .append("         s.score_id, s.score_total, ")
                    .append("         CASE ")
                    .append("           WHEN TRIM(COALESCE(s.grade,'')) IN ('جيد جدا','جيد جدًا','جيد جداً') THEN 'جيد جداً' ")
                    .append("           ELSE TRIM(COALESCE(s.grade,'')) ")
                    .append("         END AS grade_norm ")
                    .append("  FROM scores s ")
                    .append("  JOIN student_summary ss ON ss.student_id = s.student_id AND ss.period_id = s.period_id ")
                    .append("  JOIN safs sa ON sa.saf_id = ss.saf_id ")
                    .append("  LEFT JOIN last_period lp ON lp.student_id = s.student_id ")
                    .append("  WHERE sa.stage_id = ? ");
            params.add(stageIdFilter);

            if (periodId != null) {
                sb.append("AND s.period_id = ? ");
                params.add(periodId);
            } else {
                sb.append("AND s.period_id = lp.last_period_id ");
            }

            if (safId != null) {
                sb.append("AND ss.saf_id = ? ");
                params.add(safId);
            }
            if (faselId != null) {
                sb.append("AND ss.fasel_id = ? ");
                params.add(faselId);
            }

            if (subjectName != null && !subjectName.trim().isEmpty() && !"الكل".equals(subjectName.trim())) {
                sb.append("AND TRIM(COALESCE(s.subject_name,'')) = ? ");
                params.add(subjectName.trim());
            }

            // The ranking keeps one row per student for the subject. Only students with a score in
            // that subject are counted, unlike the left join in the other branch.
            sb.append(") ")
                    .append(", scores_ranked AS (")
                    .append("  SELECT sf.student_id, sf.subject_name, ")
                    .append("         (TRIM(sa.saf_name) || ' - ' || CAST(f.fasel_num AS TEXT)) AS subject_key, ")
                    .append("         sa.saf_order AS saf_order, f.fasel_num AS fasel_num, sf.grade_norm, ")
                    .append("         ROW_NUMBER() OVER (PARTITION BY sf.student_id, sf.subject_name ORDER BY sf.score_total DESC, sf.score_id DESC) AS rn ")
                    .append("  FROM scores_filtered sf ")
                    .append("  JOIN safs sa ON sa.saf_id = sf.saf_id ")
                    .append("  JOIN fasels f ON f.fasel_id = sf.fasel_id ")
                    .append(") ")
                    .append("SELECT subject_key, saf_order, fasel_num, ")
                    .append("       COUNT(DISTINCT student_id) AS total_students, ")
                    .append("       SUM(CASE WHEN grade_norm = 'غائب' THEN 1 ELSE 0 END) AS absent_cnt");

            for (int gi = 0; gi < activeGrades.size(); gi++) {
                String g = activeGrades.get(gi);
                String alias = "g" + gi + "_cnt";
                sb.append(", SUM(CASE WHEN grade_norm = '").append(g).append("' THEN 1 ELSE 0 END) AS ").append(alias);
            }

            sb.append(" FROM scores_ranked ")
                    .append("WHERE rn = 1 ")
                    .append("GROUP BY subject_key, saf_order, fasel_num ")
                    .append("ORDER BY saf_order, fasel_num;");
        }

        // An SQLException is printed, and the table then shows whatever rows were read before it,
        // which may be none.
        try (Connection con = SqliteConnection.connect();
             PreparedStatement ps = con.prepareStatement(sb.toString())) {

            int i = 1;
            for (Object o : params) ps.setObject(i++, o);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // In SQLite, concatenating a NULL saf_name or fasel_num gives NULL, so rows
                    // without a usable key are skipped here.
                    String subject = rs.getString("subject_key");
                    if (subject == null) continue;
                    subject = subject.trim();
                    if (subject.isEmpty()) continue;

                    int total = rs.getInt("total_students");

                    SubjectRow row = new SubjectRow(subject, activeGrades);
                    row.setStudentCount(total);
                    row.setAbsentCount(rs.getInt("absent_cnt"));

                    // Reads the grade aliases by the same index the query generator used.
                    for (int gi = 0; gi < activeGrades.size(); gi++) {
                        int v = rs.getInt("g" + gi + "_cnt");
                        row.setCount(activeGrades.get(gi), v);
                    }

                    // Each grade's percentage is its count times 100 over total_students; for
                    // example 5 out of 25 gives 20.0.
                    row.recalcPercentages();
                    rawRows.add(row);
                    subjectsForMenu.add(subject);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        applyHiddenAndRefresh();
    }

    /**
     * Applies the current hidden set to rawRows and computes the totals row from the visible rows
     * only, so the totals match what is shown. If every row is hidden or there is no data, no
     * totals row is added and the placeholder appears. refresh recomputes the index-based number
     * cells and the styled cells.
     */
    private void applyHiddenAndRefresh() {
        Set<String> hidden = currentHiddenSet();
        List<SubjectRow> visible = new ArrayList<>();
        for (SubjectRow r : rawRows) {
            if (!hidden.contains(r.getSubject())) visible.add(r);
        }

        if (!visible.isEmpty()) {
            SubjectRow totalRow = SubjectRow.totalRow(visible);
            visible.add(totalRow);
        }

        tableView.getItems().setAll(visible);
        tableView.refresh();
    }

    /**
     * In pinned mode the hidden set is parsed from the stored '|'-joined string, and an empty
     * string gives an empty set. Otherwise it is a copy of hiddenTransient. Both paths return a
     * fresh set the caller may change.
     */
    private Set<String> currentHiddenSet() {
        if (prefs.getBoolean(pinnedKey(), false)) {
            String raw = prefs.get(hiddenKey(), "");
            Set<String> out = new HashSet<>();
            if (raw != null && !raw.trim().isEmpty()) {
                out.addAll(Arrays.asList(raw.split("\\|")));
            }
            return out;
        } else {
            return new HashSet<>(hiddenTransient);
        }
    }

    /**
     * Ignores blank keys. When pinned, it edits a fresh copy and writes it back to preferences;
     * otherwise it changes hiddenTransient directly. The table is re-filtered in both cases.
     */
    private void setHidden(String subject, boolean hide) {
        if (subject == null || subject.trim().isEmpty()) return;
        subject = subject.trim();

        boolean pinned = prefs.getBoolean(pinnedKey(), false);
        Set<String> hidden = pinned ? currentHiddenSet() : hiddenTransient;

        if (hide) hidden.add(subject);
        else hidden.remove(subject);

        if (pinned) savePinnedVisibility(hidden);
        applyHiddenAndRefresh();
    }

    /**
     * Hides the keys from the last query. In pinned mode this replaces the whole saved list, so
     * keys saved under other filter choices are dropped.
     */
    private void hideAllSubjects() {
        boolean pinned = prefs.getBoolean(pinnedKey(), false);
        if (pinned) {
            Set<String> h = new HashSet<>(subjectsForMenu);
            savePinnedVisibility(h);
        } else {
            hiddenTransient.clear();
            hiddenTransient.addAll(subjectsForMenu);
        }
        applyHiddenAndRefresh();
    }

    private void showAllSubjects() {
        boolean pinned = prefs.getBoolean(pinnedKey(), false);
        if (pinned) {
            savePinnedVisibility(Collections.emptySet());
        } else {
            hiddenTransient.clear();
        }
        applyHiddenAndRefresh();
    }

    /**
     * Saving always turns pinned mode on. An empty set is stored as an empty string, which
     * currentHiddenSet reads back as nothing hidden.
     */
    private void savePinnedVisibility(Set<String> hidden) {
        prefs.put(hiddenKey(), String.join("|", hidden));
        prefs.putBoolean(pinnedKey(), true);
    }

    /**
     * Freezes whatever is hidden now, transient or already pinned, into preferences.
     */
    private void pinNow() {
        Set<String> hidden = currentHiddenSet();
        savePinnedVisibility(hidden);
        applyHiddenAndRefresh();
    }

    /**
     * Removes the saved list, turns pinned mode off and clears the transient set, so every row
     * shows again.
     */
    private void unpin() {
        prefs.remove(hiddenKey());
        prefs.putBoolean(pinnedKey(), false);
        hiddenTransient.clear();
        applyHiddenAndRefresh();
    }

    /**
     * The table-level menu, used on empty space, is built once here. initialize calls this before
     * loadTableData, so its subject grid holds the keys that exist at that moment.
     */
    private void installContextMenus() {
        tableView.setContextMenu(buildContextMenu(null));

        final PseudoClass TOTAL = PseudoClass.getPseudoClass("ga-total-row");

        // The ga-total-row pseudo-class lets CSS style the totals row. It is recomputed on every
        // update because rows are reused.
        tableView.setRowFactory(tv -> {
            TableRow<SubjectRow> row = new TableRow<>() {
                @Override
                protected void updateItem(SubjectRow item, boolean empty) {
                    super.updateItem(item, empty);
                    pseudoClassStateChanged(TOTAL, (!empty && item != null && item.isTotalRow()));
                }
            };

            // The menu is rebuilt on every request, so the subject grid shows the current keys and
            // hidden state. Consuming the event keeps the table-level menu from opening as well.
            row.setOnContextMenuRequested(e -> {
                ContextMenu menu = buildContextMenu(row.isEmpty() ? null : row.getItem());
                row.setContextMenu(menu);
                menu.show(row, e.getScreenX(), e.getScreenY());
                e.consume();
            });

            return row;
        });
    }

    /**
     * Builds a header item with no action, a submenu with show all, hide all, pin, unpin and the
     * subject grid, and an export submenu for PDF and Word.
     */
    private ContextMenu buildContextMenu(SubjectRow selected) {
        ContextMenu menu = new ContextMenu();
        menu.setAutoHide(true);
        menu.getStyleClass().add("ga-vmenu");

        MenuItem viewHeader = new MenuItem("طريقة عرض البيانات");
        viewHeader.setGraphic(icon("🔁"));
        viewHeader.getStyleClass().add("ga-vmenu-header");

        Menu subjectsMenu = new Menu("اختيار الفصول");
        subjectsMenu.setGraphic(icon("☰"));

        MenuItem showAll = new MenuItem("إظهار الكل");
        showAll.setGraphic(icon("✓"));
        showAll.setOnAction(e -> showAllSubjects());

        MenuItem hideAll = new MenuItem("إخفاء الكل");
        hideAll.setGraphic(icon("🚫"));
        hideAll.setOnAction(e -> hideAllSubjects());

        MenuItem pinNow = new MenuItem("تثبيت الخيارات الحالية");
        pinNow.setGraphic(icon("📌"));
        pinNow.setOnAction(e -> pinNow());

        MenuItem unpin = new MenuItem("إلغاء التثبيت");
        unpin.setGraphic(icon("🔓"));
        unpin.setOnAction(e -> unpin());

        subjectsMenu.getItems().addAll(
                showAll,
                hideAll,
                new SeparatorMenuItem(),
                pinNow,
                unpin,
                new SeparatorMenuItem(),
                createSubjectsGridItem()
        );

        Menu exportMenu = new Menu("تصدير");
        exportMenu.setGraphic(icon("⎙"));

        MenuItem exportPdf = new MenuItem("تصدير PDF");
        exportPdf.setGraphic(icon("⧉"));
        exportPdf.setOnAction(e -> exportClassAnalysisPdf());

        MenuItem exportWord = new MenuItem("تصدير Word");
        exportWord.setGraphic(icon("✎"));
        exportWord.setOnAction(e -> exportClassAnalysisWord());

        exportMenu.getItems().addAll(
                exportPdf,
                new SeparatorMenuItem(),
                exportWord
        );

        menu.getItems().addAll(
                viewHeader,
                new SeparatorMenuItem(),
                subjectsMenu,
                new SeparatorMenuItem(),
                exportMenu
        );

        return menu;
    }

    /**
     * Lays the row keys out two per grid row; for example five keys go to (0,0), (1,0), (0,1),
     * (1,1), (0,2). The CustomMenuItem does not hide on click, so several rows can be toggled
     * while the menu stays open.
     */
    private CustomMenuItem createSubjectsGridItem() {
        GridPane grid = new GridPane();
        grid.getStyleClass().add("ga-subjects-grid");
        grid.setHgap(10);
        grid.setVgap(6);

        int colIndex = 0;
        int rowIndex = 0;
        Set<String> hidden = currentHiddenSet();

        for (String subject : subjectsForMenu) {
            Node cell = createSubjectCell(subject, !hidden.contains(subject));
            grid.add(cell, colIndex, rowIndex);
            colIndex++;
            if (colIndex == 2) {
                colIndex = 0;
                rowIndex++;
            }
        }

        ScrollPane sp = new ScrollPane(grid);
        sp.getStyleClass().add("ga-subjects-scroll");
        sp.setFitToWidth(true);
        sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        sp.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        sp.setPrefViewportWidth(520);
        sp.setMinViewportWidth(520);
        sp.setPrefViewportHeight(260);

        CustomMenuItem item = new CustomMenuItem(sp, false);
        item.setHideOnClick(false);
        return item;
    }

    private Node createSubjectCell(String title, boolean visible) {
        final PseudoClass ON = PseudoClass.getPseudoClass("on");

        Label text = new Label(title);
        text.getStyleClass().add("ga-subject-text");

        text.setMinWidth(200);
        text.setPrefWidth(200);
        text.setMaxWidth(200);
        text.setWrapText(false);

        Label mark = new Label("✓");
        mark.getStyleClass().add("ga-circle-mark");
        mark.setVisible(visible);

        StackPane circle = new StackPane(mark);
        circle.getStyleClass().add("ga-circle");
        circle.setMinSize(14, 14);
        circle.setPrefSize(14, 14);
        circle.setMaxSize(14, 14);
        circle.pseudoClassStateChanged(ON, visible);

        BorderPane cell = new BorderPane();
        cell.getStyleClass().add("ga-subject-row");
        cell.setPadding(new Insets(2, 8, 2, 8));

        cell.setPrefWidth(230);
        cell.setMinWidth(230);

        cell.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        cell.setLeft(circle);
        cell.setCenter(text);

        // The click reads the live hidden set instead of the visible flag captured at build time,
        // so pinned and unpinned modes both toggle correctly. It reads the set again afterwards to
        // update the check mark.
        cell.setOnMouseClicked(e -> {
            boolean isHidden = currentHiddenSet().contains(title);
            setHidden(title, !isHidden);

            boolean nowVisible = !currentHiddenSet().contains(title);
            mark.setVisible(nowVisible);
            circle.pseudoClassStateChanged(ON, nowVisible);
        });

        return cell;
    }

    private Node icon(String g) {
        Label l = new Label(g);
        l.getStyleClass().add("ga-icon");
        l.setMinSize(22, 22);
        l.setPrefSize(22, 22);
        l.setAlignment(Pos.CENTER);
        return l;
    }

    private List<Period> loadPeriodsWithAll() {
        return Period.loadWithLastOption();
    }

    private List<Saf> loadSafsWithAll(Integer periodId) {
        return Saf.loadAvailableWithAll(periodId);
    }

    /**
     * Lists only the Fasels of this Saf that have student_summary rows, in the chosen period when
     * one is set. They are sorted by number and then id and labelled "الفصل " plus the number,
     * after ALL_FASEL. A null or 0 Saf returns only ALL_FASEL.
     */
    private List<Fasel> loadFaselsWithAll(Integer periodId, Integer safId) {
        List<Fasel> list = new ArrayList<>();
        list.add(ALL_FASEL);

        if (safId == null || safId == 0) return list;

        StringBuilder sb = new StringBuilder();
        List<Object> params = new ArrayList<>();

        sb.append("SELECT f.fasel_id AS id, f.fasel_num AS fasel_num ")
                .append("FROM fasels f ")
                .append("WHERE f.saf_id = ? ");
        params.add(safId);

        sb.append("AND EXISTS (")
                .append("SELECT 1 FROM student_summary ss ")
                .append("WHERE ss.fasel_id = f.fasel_id ");
        if (periodId != null) {
            sb.append("AND ss.period_id = ? ");
            params.add(periodId);
        }
        sb.append(") ");

        sb.append("ORDER BY f.fasel_num ASC, f.fasel_id ASC");

        try (Connection c = SqliteConnection.connect();
             PreparedStatement ps = c.prepareStatement(sb.toString())) {

            int i = 1;
            for (Object o : params) ps.setObject(i++, o);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(new Fasel(rs.getInt("id"), "الفصل " + rs.getInt("fasel_num")));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Shows the newest school's name and an Arabic label for its English stage_name, or the raw
     * name if it is not recognised. With no school row or an error, a placeholder name and an
     * empty stage are shown; resolveStageIdFromStageLabel then returns null for the empty stage.
     */
    private void updateStageLabel() {
        String sql = "SELECT sc.school_name, sg.stage_name FROM schools sc " +
                "LEFT JOIN stages sg ON sg.stage_id = sc.stage_id " +
                "ORDER BY sc.school_id DESC LIMIT 1";

        try (Connection conn = SqliteConnection.connect();
             PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            if (rs.next()) {
                if (schoolNameInfo != null) schoolNameInfo.setText(rs.getString("school_name"));

                String stageName = rs.getString("stage_name");
                if (stageLabel != null) {
                    if      ("Primary".equals(stageName))   stageLabel.setText("المرحلة الابتدائية");
                    else if ("Middle".equals(stageName))    stageLabel.setText("المرحلة المتوسطة");
                    else if ("Secondary".equals(stageName)) stageLabel.setText("المرحلة الثانوية");
                    else                                    stageLabel.setText(stageName == null ? "" : stageName);
                }

            } else {
                if (schoolNameInfo != null) schoolNameInfo.setText("اسم المدرسة");
                if (stageLabel != null) stageLabel.setText("");
            }

        } catch (Exception e) {
            if (schoolNameInfo != null) schoolNameInfo.setText("اسم المدرسة");
            if (stageLabel != null) stageLabel.setText("");
            e.printStackTrace();
        }
    }

    /**
     * Modal to the owner window. Its close request is consumed, so only code can close it;
     * runExportWithLoading closes it when the task succeeds or fails. The owner's icons are copied
     * when the owner is a Stage.
     */
    private Stage showLoading(Window owner, String message) {
        ProgressIndicator pi = new ProgressIndicator();
        pi.setPrefSize(70, 70);

        Label msg = new Label(message);
        msg.setStyle("-fx-font-size: 15px; -fx-text-fill: #333;");

        VBox box = new VBox(14, pi, msg);
        box.setPadding(new Insets(18));
        box.setAlignment(Pos.CENTER);
        box.setStyle("-fx-background-color: white; -fx-background-radius: 12; -fx-border-color: #D6DFEA; -fx-border-radius: 12;");

        StackPane root = new StackPane(box);
        root.setPadding(new Insets(10));
        root.setStyle("-fx-background-color: rgba(0,0,0,0.12);");

        Stage st = new Stage();
        st.initOwner(owner);

        try {
            if (owner instanceof Stage) st.getIcons().addAll(((Stage) owner).getIcons());
        } catch (Exception ignored) { }

        st.initModality(Modality.WINDOW_MODAL);
        st.setResizable(false);
        st.setTitle("تصدير");
        st.setScene(new Scene(root));
        st.setWidth(360);
        st.setHeight(220);
        st.setOnCloseRequest(e -> e.consume());
        st.show();

        return st;
    }

    /**
     * Lets export lambdas throw checked exceptions out of Task.call, where they become the task's
     * failure.
     */
    @FunctionalInterface
    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    /**
     * The dialog is shown on the FX thread, and the action runs on a daemon thread, so it does not
     * block application exit. The success and failure handlers run on the FX thread: both close
     * the dialog, and failure shows the exception message. Everything the action needs is computed
     * before this call, while still on the FX thread.
     */
    private void runExportWithLoading(String message, ThrowingRunnable action) {
        Window owner = tableView.getScene().getWindow();
        Stage loading = showLoading(owner, message);

        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                action.run();
                return null;
            }
        };

        task.setOnSucceeded(e -> loading.close());
        task.setOnFailed(e -> {
            loading.close();
            Throwable ex = task.getException();
            if (ex != null) ex.printStackTrace();
            showWarningMessage("تعذر إكمال التصدير", ex == null ? "حدث خطأ أثناء التصدير." : ex.getMessage());
        });

        Thread th = new Thread(task, "export-task");
        th.setDaemon(true);
        th.start();
    }

    /**
     * Puts the temporary file in the target's own folder, so the later move stays on one file
     * store. For example "report.pdf" becomes "report__tmp__<millis>.pdf", and a name without a
     * dot just gets the suffix.
     */
    private static File tempSibling(File target) {
        File dir = target.getParentFile();
        String name = target.getName();

        int dot = name.lastIndexOf('.');
        String base = dot >= 0 ? name.substring(0, dot) : name;
        String ext  = dot >= 0 ? name.substring(dot) : "";

        String tmp = base + "__tmp__" + System.currentTimeMillis() + ext;
        return new File(dir, tmp);
    }

    /**
     * For example "report.pdf" with 2 gives "report (2).pdf".
     */
    private static File withSuffix(File target, int n) {
        File dir = target.getParentFile();
        String name = target.getName();
        int dot = name.lastIndexOf('.');
        String base = dot >= 0 ? name.substring(0, dot) : name;
        String ext  = dot >= 0 ? name.substring(dot) : "";
        return new File(dir, base + " (" + n + ")" + ext);
    }

    /**
     * First tries an atomic move that replaces the target. If that fails, it tries " (1)" through
     * " (20)" beside the target and returns the name actually used. If all 21 attempts fail, the
     * first exception is rethrown and the temporary file is left in place.
     */
    private static File moveTempToTargetOrAlt(File tmp, File target) throws Exception {
        Path src = tmp.toPath();
        Path dst = target.toPath();

        try {
            Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return target;
        } catch (Exception first) {
            for (int i = 1; i <= 20; i++) {
                File alt = withSuffix(target, i);
                try {
                    Files.move(src, alt.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                    return alt;
                } catch (Exception ignored) { }
            }
            throw first;
        }
    }

    /**
     * Collects the header, columns and rows from the table on the FX thread, asks for the file,
     * builds the unified export data and writes it on the background thread. The data columns are
     * the count, absent and active-grade headers, matching the table's header text.
     */
    private void exportClassAnalysisPdf() {
        try {
            ClasseAnalysisPdf.ReportData data =
                    new ClasseAnalysisPdf.ReportData();
            data.nameHeader = "الصف";
            data.gradeCountsByRow = true;
            data.compactCategoryLabels = true;

            SchoolInfo si = loadSchoolInfo();

            data.header.title = buildReportTitle(si);

            data.header.rightHeaderHtml =
                    "المملكة العربية السعودية<br>" +
                            "وزارة التعليم<br>" +
                            (si.adminName == null ? "" : si.adminName) + "<br>" +
                            (si.schoolName == null ? "" : si.schoolName);

            data.header.leftHeaderHtml =
                    "الرقم: .......<br>" +
                            "التاريخ: .....<br>" +
                            "المرفقات: ....";

            data.dataKind = ClasseAnalysisPdf.DataKind.PERCENT;

            List<String> cols = new ArrayList<>();
            cols.add("العدد");
            cols.add("غائب");
            for (String g : activeGrades) cols.add(g);
            data.subjects = cols;

            // Turns on-screen widths into percentages. The number column gets a fixed 6 percent,
            // and the other 94 is split in proportion to the name column and each data column. For
            // example, widths of 220 for the name and 99, 75, 90 and 90 for the data give a
            // denominator of 574: name about 36.0, count 16.2, absent 12.3 and each grade 14.7.
            // Headers containing a percent sign are skipped. Any failure leaves columnWidths
            // unset.
            try {
                List<TableColumn<SubjectRow, ?>> leaf = new ArrayList<>();
                Consumer<TableColumn<SubjectRow, ?>> walk = new Consumer<>() {
                    @Override
                    public void accept(TableColumn<SubjectRow, ?> c) {
                        if (c == null) return;
                        if (c.getColumns() != null && !c.getColumns().isEmpty()) {
                            for (TableColumn<SubjectRow, ?> cc : c.getColumns()) accept(cc);
                        } else {
                            leaf.add(c);
                        }
                    }
                };
                for (TableColumn<SubjectRow, ?> c : tableView.getColumns()) walk.accept(c);

                Map<String, Double> wMap = new HashMap<>();
                for (TableColumn<SubjectRow, ?> c : leaf) {
                    if (c == null || !c.isVisible()) continue;
                    String h = c.getText() == null ? "" : c.getText().trim();
                    if (h.contains("%") || h.contains("٪")) continue;
                    wMap.put(h, c.getWidth());
                }

                double wName = wMap.getOrDefault("الصف", wMap.getOrDefault("المادة", 220.0));
                double wNo   = 60.0;

                double wSumSubs = 0.0;
                for (String h : cols) {
                    Double w = wMap.get(h);
                    if (w != null) wSumSubs += w;
                }
                // Keeps the average fallback and the denominator above zero when no data column
                // width was found.
                if (wSumSubs <= 0) wSumSubs = 1.0;

                List<Double> wPct = new ArrayList<>();
                wPct.add(6.0);

                double rest = 94.0;
                double denom = wName + wSumSubs;
                double namePct = rest * (wName / denom);
                wPct.add(namePct);

                for (String h : cols) {
                    Double w = wMap.get(h);
                    // A column whose header was not found gets the average width of the found
                    // ones.
                    double p = rest * (((w == null) ? (wSumSubs / cols.size()) : w) / denom);
                    wPct.add(p);
                }

                data.columnWidths = wPct;
            } catch (Exception ignored) { }

            // Exports the rows currently shown, including the totals row, numbered in order, so
            // the totals row also gets the next number here.
            int no = 1;
            for (SubjectRow r : tableView.getItems()) {
                if (r == null) continue;
                ClasseAnalysisPdf.StudentRow row =
                        new ClasseAnalysisPdf.StudentRow(no++, r.getSubject());

                row.scoresBySubject.put("العدد", String.valueOf(r.getStudentCount()));
                row.scoresBySubject.put("غائب", String.valueOf(r.getAbsentCount()));
                for (String g : activeGrades) row.scoresBySubject.put(g, String.valueOf(r.getCount(g)));
                data.students.add(row);
            }

            FileChooser fc = new FileChooser();
            fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF (*.pdf)", "*.pdf"));
            fc.setInitialFileName(safeExportFileName(buildExportBaseName()) + ".pdf");
            File chosen = fc.showSaveDialog(tableView.getScene().getWindow());
            if (chosen == null) return;
            // Adds the extension when the chosen name lacks it.
            if (!chosen.getName().toLowerCase(Locale.ROOT).endsWith(".pdf")) {
                chosen = new File(chosen.getAbsolutePath() + ".pdf");
            }

            // 1. بناء كائن التصدير الموحد من بيانات الجدول
            UnifiedExportData unifiedExportData = ExportComputationUtil.buildUnifiedTableExportDataForPdfWord(
                    buildReportTitle(si), new LinkedHashMap<>(),
                    null, null, null,
                    data, true
            );

            // 2. إرساله إلى دالة التصدير
            File finalChosen = chosen;
            // Copies into effectively final locals for the background lambda.
            UnifiedExportData finalUnifiedExportData = unifiedExportData;
            runExportWithLoading("جاري تصدير PDF...", () -> {
                File tmp = tempSibling(finalChosen);
                ClasseAnalysisPdf.exportPdfFromUnifiedData(tmp, finalUnifiedExportData, true);
                moveTempToTargetOrAlt(tmp, finalChosen);
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the file first, then builds the metadata and the unified data directly from
     * tableView, so the export follows the table as displayed. The count entry is the number of
     * rows minus the totals row, floored at 0 for an empty table.
     */
    private void exportClassAnalysisWord() {
        try {
            FileChooser fc = new FileChooser();
            fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Word (*.docx)", "*.docx"));
            String defaultName = buildExportBaseName();
            fc.setInitialFileName(safeExportFileName(defaultName) + ".docx");
            File out = fc.showSaveDialog(tableView.getScene().getWindow());
            if (out == null) return;
            if (!out.getName().toLowerCase(Locale.ROOT).endsWith(".docx")) out = new File(out.getAbsolutePath() + ".docx");

            SchoolInfo si = loadSchoolInfo(); // نحتاجه هنا لقراءة الاسم

            LinkedHashMap<String, String> meta = new LinkedHashMap<>();
            meta.put("إدارة التعليم", si.adminName);
            meta.put("اسم المدرسة", si.schoolName);
            meta.put("الرقم", ".......");
            meta.put("التاريخ", ".....");
            meta.put("المرفقات", "....");
            // Uses each selection's toString, with the given defaults when nothing is selected.
            meta.put("الفترة", periodComboBox.getValue() == null ? "آخر فترة" : periodComboBox.getValue().toString());
            meta.put("الصف", safComboBox.getValue() == null ? "الكل" : safComboBox.getValue().toString());
            meta.put("الفصل", faselComboBox.getValue() == null ? "الكل" : faselComboBox.getValue().toString());
            meta.put("عدد المواد", String.valueOf(Math.max(0, tableView.getItems().size() - 1)));

            // 1. بناء كائن التصدير الموحد من الجدول والواجهة مباشرة
            UnifiedExportData unifiedExportData = ExportComputationUtil.buildUnifiedTableExportDataForPdfWord(
                    buildReportTitle(si), meta,
                    tableView, null, null,
                    null, true
            );

            // 2. إرساله إلى دالة التصدير
            File finalOut = out;
            UnifiedExportData finalUnifiedExportData = unifiedExportData;
            runExportWithLoading("جاري تصدير Word...", () -> {
                File tmp = tempSibling(finalOut);
                ClasseAnalysisWord.exportWordFromUnifiedData(tmp, finalUnifiedExportData);
                moveTempToTargetOrAlt(tmp, finalOut);
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the newest school. The fields start as empty strings but take whatever getString
     * returns, which can be null, so callers check for null.
     */
    private SchoolInfo loadSchoolInfo() {
        SchoolInfo si = new SchoolInfo();
        String sql = "SELECT department AS education_department, school_name, academic_year FROM schools ORDER BY school_id DESC LIMIT 1";
        try (Connection con = SqliteConnection.connect();
             PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                si.adminName     = rs.getString("education_department");
                si.schoolName    = rs.getString("school_name");
                si.academicYear  = rs.getString("academic_year");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return si;
    }

    /**
     * Null and "الكل" both become "(الكل)"; anything else becomes its trimmed toString.
     */
    private static String selText(Object v) {
        String s = v == null ? "الكل" : String.valueOf(v);
        s = s == null ? "" : s.trim();
        return s.equals("الكل") ? "(الكل)" : s;
    }

    /**
     * Builds the default file name "تحليل الفصول - semester - period - Saf - Fasel - subject". For
     * the last-period option it resolves the real latest period and labels it. For example id 2
     * gives "الفصل الأول - الفترة الثانية", which is split on '-' into "الفصل الدراسي الأول" and
     * "الفترة الثانية".
     */
    private String buildExportBaseName() {
        Function<String, String> clean = s -> {
            if (s == null) return "الكل";
            s = s.trim();
            if ("(الكل)".equals(s)) return "الكل";
            return s.isEmpty() ? "الكل" : s;
        };

        // The text is stripped of "الفصل" and "الدراسي" and then matched by keyword. Anything
        // unmatched is kept after the prefix "الفصل الدراسي ".
        Function<String, String> extractSemester = s -> {
            s = clean.apply(s);
            if ("الكل".equals(s)) return "الكل";
            String t = s.replace("الفصل", "").replace("الدراسي", "").trim();
            if (t.contains("الأول") || t.contains("الاول")) return "الفصل الدراسي الأول";
            if (t.contains("الثاني")) return "الفصل الدراسي الثاني";
            return "الفصل الدراسي " + t;
        };

        // Keywords are tested in order, and "الأولى" also contains "الأول", so the first branch
        // catches both.
        Function<String, String> extractPeriod = s -> {
            s = clean.apply(s);
            if ("الكل".equals(s)) return "الكل";
            String t = s.replace("الفترة", "").trim();

            if (t.contains("الأولى") || t.contains("الاولى") || t.contains("الأول") || t.contains("الاول")) return "الفترة الأولى";
            if (t.contains("الثانية") || t.contains("الثاني")) return "الفترة الثانية";
            if (t.contains("الثالثة") || t.contains("الثالث") || t.contains("النهائية") || t.contains("النهائي")) return "الفترة النهائية";

            // Digit fallback: for example "P2" keeps "2" and gives the second period. Other
            // digits, such as "12", fall through to "الفترة " plus the text.
            String n = t.replaceAll("[^0-9]", "").trim();
            if (!n.isEmpty()) {
                if ("1".equals(n)) return "الفترة الأولى";
                if ("2".equals(n)) return "الفترة الثانية";
                if ("3".equals(n)) return "الفترة النهائية";
            }
            return "الفترة " + t;
        };

        // Drops the word "الصف" and keeps the original text when nothing else is left.
        Function<String, String> extractSaf = s -> {
            s = clean.apply(s);
            if ("الكل".equals(s)) return "الكل";
            String t = s.replace("الصف", "").trim();
            return t.isEmpty() ? s.trim() : t;
        };

        Function<String, String> extractFasel = s -> {
            s = clean.apply(s);
            if ("الكل".equals(s)) return "الكل";
            String t = s.replace("الفصل", "").trim();
            return t.isEmpty() ? s.trim() : t;
        };

        Integer safId = getId(safComboBox.getValue());
        Integer faselId = getId(faselComboBox.getValue());

        Object selectedPeriodObj = periodComboBox.getValue();
        Integer selectedPeriodId = null;
        if (selectedPeriodObj instanceof Period) {
            selectedPeriodId = ((Period) selectedPeriodObj).getId();
        }

        Integer effectivePeriodId = resolveEffectivePeriodId(
                selectedPeriodId != null && selectedPeriodId == -1 ? null : selectedPeriodId, safId, faselId);

        String periodTxt;
        if (selectedPeriodId != null && selectedPeriodId == -1) {
            String periodName = loadPeriodNameById(effectivePeriodId);
            periodTxt = arabicPeriodLabel(effectivePeriodId == null ? 0 : effectivePeriodId, periodName);
        } else {
            periodTxt = clean.apply(selText(selectedPeriodObj));
        }

        String semesterVal = "الكل";
        String periodVal = "الكل";

        // The text is split on '-' only when a period was found; "الكل" leaves the semester and
        // period as "الكل".
        if (!"الكل".equals(periodTxt)) {
            String[] parts = periodTxt.split("-");
            if (parts.length >= 2) {
                semesterVal = extractSemester.apply(parts[0]);
                periodVal = extractPeriod.apply(parts[1]);
            } else {
                semesterVal = extractSemester.apply(periodTxt);
                periodVal = extractPeriod.apply(periodTxt);
            }
        }

        String safVal = extractSaf.apply(clean.apply(selText(safComboBox.getValue())));
        String faselVal = extractFasel.apply(clean.apply(selText(faselComboBox.getValue())));

        String subjectVal = "الكل";
        if (subjectComboBox != null && subjectComboBox.getValue() != null) {
            String s = clean.apply(selText(subjectComboBox.getValue()));
            if (s != null && !s.trim().isEmpty()) subjectVal = s.trim();
        }

        return "تحليل الفصول" + " - " + semesterVal + " - " + periodVal + " - " + safVal + " - " + faselVal + " - " + subjectVal;
    }

    /**
     * Replaces / : * ? " < > | with '-', collapses whitespace and strips trailing dots and spaces,
     * so "a/b: c." becomes "a-b- c". An empty result becomes "تقرير".
     */
    private static String safeExportFileName(String s) {
        if (s == null || s.trim().isEmpty()) return "تقرير";
        String x = s.trim();
        x = x.replaceAll("[\\/:*?\"<>|]", "-");
        x = x.replaceAll("\\s+", " ").trim();
        x = x.replaceAll("[\\s.]+$", "");
        return x.isEmpty() ? "تقرير" : x;
    }

    /**
     * Builds a two-line title: semester, period and year, then Saf, Fasel and subject, using short
     * forms such as "الأول". The year is wrapped in U+200E left-to-right marks so its digits and
     * separators keep their order inside Arabic text. If no period exists, the label is empty, the
     * split gives one part, and clean turns it into "الكل" for both the semester and the period.
     */
    private String buildReportTitle(SchoolInfo si) {
        String year = (si == null ? "" : (si.academicYear == null ? "" : si.academicYear.trim()));

        Function<Object, String> selTitle = v -> {
            String s = selText(v);
            if (s == null) return "الكل";
            s = s.trim();
            return s.equals("(الكل)") ? "الكل" : s;
        };

        Function<String, String> clean = s -> {
            if (s == null) return "الكل";
            s = s.trim();
            return s.isEmpty() ? "الكل" : s;
        };

        Function<String, String> extractSemester = s -> {
            s = clean.apply(s);
            if ("الكل".equals(s)) return "الكل";
            String t = s.replace("الفصل", "").replace("الدراسي", "").trim();
            if (t.isEmpty()) t = s.trim();
            if (t.contains("الأول") || t.contains("الاول")) return "الأول";
            if (t.contains("الثاني")) return "الثاني";
            return t;
        };

        Function<String, String> extractPeriod = s -> {
            s = clean.apply(s);
            if ("الكل".equals(s)) return "الكل";
            String t = s.replace("الفترة", "").trim();
            if (t.isEmpty()) t = s.trim();
            if (t.contains("الأولى") || t.contains("الاولى") || t.contains("الأول") || t.contains("الاول")) return "الأولى";
            if (t.contains("الثانية") || t.contains("الثاني")) return "الثانية";
            if (t.contains("النهائية") || t.contains("النهائي") || t.contains("الثالثة") || t.contains("الثالث")) return "النهائية";
            return t;
        };

        Function<String, String> extractSaf = s -> {
            s = clean.apply(s);
            if ("الكل".equals(s)) return "الكل";
            String t = s.replace("الصف", "").trim();
            return t.isEmpty() ? s.trim() : t;
        };

        Function<String, String> extractFasel = s -> {
            s = clean.apply(s);
            if ("الكل".equals(s)) return "الكل";
            String t = s.replace("الفصل", "").trim();
            return t.isEmpty() ? s.trim() : t;
        };

        Integer safId = getId(safComboBox.getValue());
        Integer faselId = getId(faselComboBox.getValue());

        Object selectedPeriodObj = periodComboBox.getValue();
        Integer selectedPeriodId = null;
        if (selectedPeriodObj instanceof Period) {
            selectedPeriodId = ((Period) selectedPeriodObj).getId();
            // The last-period option is turned into null here, so the title shows the resolved
            // latest period.
            if (selectedPeriodId != null && selectedPeriodId == -1) selectedPeriodId = null;
        }

        Integer effectivePeriodId = resolveEffectivePeriodId(selectedPeriodId, safId, faselId);

        String periodTxt;
        if (selectedPeriodId == null) {
            String periodName = loadPeriodNameById(effectivePeriodId);
            periodTxt = arabicPeriodLabel(effectivePeriodId == null ? 0 : effectivePeriodId, periodName);
        } else {
            periodTxt = selTitle.apply(selectedPeriodObj);
        }

        String semesterVal = "الكل";
        String periodVal = "الكل";

        if (!"الكل".equals(periodTxt)) {
            String[] parts = periodTxt.split("-");
            if (parts.length >= 2) {
                semesterVal = extractSemester.apply(parts[0]);
                periodVal = extractPeriod.apply(parts[1]);
            } else {
                semesterVal = extractSemester.apply(periodTxt);
                periodVal = extractPeriod.apply(periodTxt);
            }
        }

        String safVal = extractSaf.apply(selTitle.apply(safComboBox.getValue()));
        String faselVal = extractFasel.apply(selTitle.apply(faselComboBox.getValue()));

        String subjectVal = "الكل";
        if (subjectComboBox != null && subjectComboBox.getValue() != null) {
            String s = selTitle.apply(subjectComboBox.getValue());
            if (s != null && !s.trim().isEmpty()) subjectVal = s.trim();
        }

        String line1 =
                "الفصل الدراسي (" + semesterVal + ") - " +
                        "الفترة (" + periodVal + ") - " +
                        "العام \u200e" + year + "\u200e";

        String line2 =
                "الصف (" + safVal + ") - " +
                        "الفصل (" + faselVal + ") - " +
                        "المادة (" + subjectVal + ")";

        return line1 + "\n" + line2;
    }

    /**
     * A chosen period is returned unchanged. Otherwise it takes the highest period_id in
     * student_summary for the Saf and Fasel filters, without a stage filter. That is one value for
     * everyone, unlike the per-student latest period in loadTableData. MAX over no rows is NULL,
     * which wasNull turns into null.
     */
    private Integer resolveEffectivePeriodId(Integer uiPeriodId, Integer safId, Integer faselId) {
        if (uiPeriodId != null) return uiPeriodId;

        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList<>();

        sql.append("SELECT MAX(ss.period_id) AS last_period_id ")
                .append("FROM student_summary ss ")
                .append("WHERE 1=1 ");

        if (safId != null) {
            sql.append("AND ss.saf_id = ? ");
            params.add(safId);
        }
        if (faselId != null) {
            sql.append("AND ss.fasel_id = ? ");
            params.add(faselId);
        }

        try (Connection con = SqliteConnection.connect();
             PreparedStatement ps = con.prepareStatement(sql.toString())) {

            int i = 1;
            for (Object p : params) ps.setObject(i++, p);

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    int id = rs.getInt("last_period_id");
                    return rs.wasNull() ? null : id;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns an empty string for a null or 0 id, a missing row or an SQL error.
     */
    private String loadPeriodNameById(Integer periodId) {
        if (periodId == null || periodId == 0) return "";
        String sql = "SELECT period_name FROM periods WHERE period_id = ? LIMIT 1";
        try (Connection con = SqliteConnection.connect();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, periodId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String s = rs.getString("period_name");
                    return s == null ? "" : s.trim();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Ids 1 to 6 map to fixed semester and period labels. Any other id is labelled from keywords
     * in the English period name. For example "Semester 2 Period 1" lowercases to a match on both
     * keywords and gives "الفصل الثاني - الفترة الأولى". If only one part matches, the raw name is
     * returned.
     */
    private String arabicPeriodLabel(int periodId, String periodName) {
        switch (periodId) {
            case 1: return "الفصل الأول - الفترة الأولى";
            case 2: return "الفصل الأول - الفترة الثانية";
            case 3: return "الفصل الأول - الفترة النهائية";
            case 4: return "الفصل الثاني - الفترة الأولى";
            case 5: return "الفصل الثاني - الفترة الثانية";
            case 6: return "الفصل الثاني - الفترة النهائية";
        }

        if (periodName == null) return "";
        String n = periodName.toLowerCase();

        String sem = null;
        if (n.contains("semester 1") || n.contains("term 1")) sem = "الفصل الأول";
        else if (n.contains("semester 2") || n.contains("term 2")) sem = "الفصل الثاني";

        String per = null;
        if (n.contains("period 1") || n.contains("p1")) per = "الفترة الأولى";
        else if (n.contains("period 2") || n.contains("p2")) per = "الفترة الثانية";
        else if (n.contains("period 3") || n.contains("p3") || n.contains("final")) per = "الفترة النهائية";

        if (sem != null && per != null) return sem + " - " + per;
        return periodName;
    }

    /**
     * Throws IllegalStateException when no dashboard is active. Inside the runLater lambdas below,
     * that happens on the FX thread when the runnable runs.
     */
    private MainDashboardController getDashboard() {
        MainDashboardController dashboard = MainDashboardController.getActiveInstance();
        if (dashboard == null) {
            throw new IllegalStateException("MainDashboardController is not active.");
        }
        return dashboard;
    }

    /**
     * Chooses warning or info by keywords in the title. The dashboard is looked up before
     * runLater, so a missing dashboard throws in the caller.
     */
    private void showMessageBox(String title, String message) {
        MainDashboardController dashboard = getDashboard();
        javafx.application.Platform.runLater(() -> {
            if (isWarningTitle(title)) {
                dashboard.showWarningMessage(title, message);
            } else {
                dashboard.showInfoMessage(title, message);
            }
        });
    }

    private boolean showConfirmMessage(String title, String message) {
        return getDashboard().showConfirmMessage(title, message);
    }

    /**
     * The export failure title "تعذر إكمال التصدير" matches the last keyword.
     */
    private boolean isWarningTitle(String title) {
        if (title == null) return false;
        return title.contains("تنبيه")
                || title.contains("تحذير")
                || title.contains("خطأ")
                || title.contains("تعذر");
    }

    /**
     * runLater lets this be called from the export task handlers or any other thread; the
     * dashboard is looked up when the runnable runs.
     */
    private void showInfoMessage(String title, String message) {
        javafx.application.Platform.runLater(() -> getDashboard().showInfoMessage(title, message));
    }

    private void showWarningMessage(String title, String message) {
        javafx.application.Platform.runLater(() -> getDashboard().showWarningMessage(title, message));
    }

    private static class SchoolInfo {
        String adminName = "";
        String schoolName = "";
        String academicYear = "";
    }

    /**
     * The name is trimmed and null becomes "". toString feeds the combo box text and selText. No
     * equals override, so list lookups match by identity, which is why reloadSubjects compares
     * names.
     */
    static class SubjectItem {
        private final int id;
        private final String name;
        SubjectItem(int id, String name) { this.id = id; this.name = name == null ? "" : name.trim(); }
        int getId() { return id; }
        String getName() { return name; }
        @Override public String toString() { return name; }
    }

    /**
     * One table row: its key, the student and absent counts, and a count and percentage property
     * for each grade. The grades list is copied, so later changes to the caller's list do not
     * change the row.
     */
    static class SubjectRow {
        private final javafx.beans.property.StringProperty subject = new javafx.beans.property.SimpleStringProperty();
        private final IntegerProperty studentCount = new SimpleIntegerProperty(0);
        private final IntegerProperty absentCount = new SimpleIntegerProperty(0);

        private final Map<String, IntegerProperty> gradeCount = new HashMap<>();
        private final Map<String, DoubleProperty> gradePct = new HashMap<>();

        private boolean totalRow = false;
        private final List<String> grades;

        public SubjectRow(String subject, List<String> grades) {
            this.grades = grades == null ? new ArrayList<>() : new ArrayList<>(grades);
            this.subject.set(subject);
            for (String g : this.grades) {
                gradeCount.put(g, new SimpleIntegerProperty(0));
                gradePct.put(g, new SimpleDoubleProperty(0.0));
            }
        }

        /**
         * Builds the "المجموع" row by summing the students, absentees and each grade's count over
         * the given rows. It takes its grade list from the first row, and an empty input gives no
         * grades. Percentages are recomputed from the summed total, not averaged.
         */
        public static SubjectRow totalRow(List<SubjectRow> visibleRows) {
            List<String> grades = (visibleRows == null || visibleRows.isEmpty())
                    ? Collections.emptyList()
                    : visibleRows.get(0).grades;

            SubjectRow t = new SubjectRow("المجموع", grades);
            t.totalRow = true;

            int totalStudents = 0;
            int totalAbsent = 0;

            Map<String, Integer> sums = new HashMap<>();
            for (String g : grades) sums.put(g, 0);

            for (SubjectRow r : visibleRows) {
                if (r == null) continue;
                totalStudents += r.getStudentCount();
                totalAbsent += r.getAbsentCount();
                for (String g : grades) sums.put(g, sums.get(g) + r.getCount(g));
            }

            t.setStudentCount(totalStudents);
            t.setAbsentCount(totalAbsent);
            for (String g : grades) t.setCount(g, sums.getOrDefault(g, 0));

            t.recalcPercentages();
            return t;
        }

        public boolean isTotalRow() { return totalRow; }

        public String getSubject() { return subject.get(); }
        public javafx.beans.property.StringProperty subjectProperty() { return subject; }

        public int getStudentCount() { return studentCount.get(); }
        public IntegerProperty studentCountProperty() { return studentCount; }
        /**
         * Negative inputs are clamped to 0 by both setters.
         */
        public void setStudentCount(int v) { studentCount.set(Math.max(0, v)); }

        public int getAbsentCount() { return absentCount.get(); }
        public IntegerProperty absentCountProperty() { return absentCount; }
        public void setAbsentCount(int v) { absentCount.set(Math.max(0, v)); }

        /**
         * An unknown grade reads as 0. setCount ignores an unknown grade, while countProperty
         * creates a property for it.
         */
        public int getCount(String grade) {
            IntegerProperty p = gradeCount.get(grade);
            return p == null ? 0 : p.get();
        }

        public void setCount(String grade, int v) {
            IntegerProperty p = gradeCount.get(grade);
            if (p != null) p.set(Math.max(0, v));
        }

        public IntegerProperty countProperty(String grade) {
            return gradeCount.computeIfAbsent(grade, k -> new SimpleIntegerProperty(0));
        }

        public double getPct(String grade) {
            DoubleProperty p = gradePct.get(grade);
            return p == null ? 0.0 : p.get();
        }

        public DoubleProperty pctProperty(String grade) {
            return gradePct.computeIfAbsent(grade, k -> new SimpleDoubleProperty(0.0));
        }

        /**
         * Each grade's percentage is its count times 100 over the student count, and 0 when there
         * are no students; the absent count gets no percentage. For example 3 out of 12 gives
         * 25.0.
         */
        public void recalcPercentages() {
            int total = Math.max(0, getStudentCount());
            for (String g : grades) {
                double pct = (total <= 0) ? 0.0 : (getCount(g) * 100.0 / total);
                pctProperty(g).set(pct);
            }
        }
    }
}
