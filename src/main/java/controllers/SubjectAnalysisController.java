/*
 * Drives a JavaFX screen that counts, per subject, how many students received each grade, and
 * exports the same table to PDF or Word. On startup it reads which grades exist in the scores
 * table to decide the count and percentage columns, fills the period, saf and fasel filter boxes,
 * and runs one aggregate SQLite query whose results become SubjectRow objects plus a computed
 * total row. Filter changes cascade: a period change reloads the saf and fasel lists, a saf change
 * reloads the fasel list, and every change queries again. Subjects can be hidden from a context
 * menu, either for the session or pinned in user Preferences, and hiding only refilters the cached
 * rows without a new query. Exports gather their data on the JavaFX thread, then write a temporary
 * file on a background thread and move it onto the chosen path.
 */
package controllers;

import helpers.ExportComputationUtil;
import helpers.Fasel;
import helpers.PdfExportUtil.SubjectAnalysisPdf;
import helpers.Period;
import helpers.Saf;
import helpers.UnifiedExportData;
import helpers.WordExportUtil.SubjectAnalysisWord;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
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
import java.util.StringJoiner;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Task;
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

/**
 * Controller bound by FXML; the injected fields below are filled from the view before initialize
 * runs.
 */
public class SubjectAnalysisController implements Initializable {

    /**
     * Both labels are filled by updateStageLabel from the schools row with the highest school_id.
     */
    @FXML
    private Label stageLabel;

    @FXML
    private Label schoolNameInfo;

    /**
     * Filter boxes; each list starts with an id 0 entry, which getId turns into null so that level
     * applies no filter.
     */
    @FXML private ComboBox<Period> periodComboBox;
    @FXML private ComboBox<Saf> safComboBox;
    @FXML private ComboBox<Fasel> faselComboBox;

    /**
     * Shows the visible SubjectRow objects followed by one total row; its columns are built in
     * initTableColumns.
     */
    @FXML private TableView<SubjectRow> tableView;

    /**
     * Shared id 0 entry for the fasel box: the only item while no saf is chosen, and the first
     * item of each loaded fasel list.
     */
    private static final Fasel ALL_FASEL = new Fasel(0, "الكل");
    /**
     * Raised by withFilterUpdate so the combo handlers ignore the action events that programmatic
     * setAll and selectFirst calls fire.
     */
    private boolean updatingFilters = false;
    /**
     * Checked by applyColorByGrade; while false, cells get no grade style class.
     */
    private boolean colorize = true;
    /**
     * Keeps setupTableContextMenus from installing the row factory a second time.
     */
    private boolean rowFactoryInstalled = false;

    /**
     * Fixed order of the grade columns; currentGradeKeys keeps only the entries found in the data,
     * and a grade outside this list gets no column of its own.
     */
    private static final List<String> GRADE_DISPLAY_ORDER = Arrays.asList("ضعيف", "مقبول", "جيد",
            "جيد جداً", "ممتاز");

    /**
     * Grades that have columns, in GRADE_DISPLAY_ORDER order; loadTableData also uses their
     * positions to name SQL aliases.
     */
    private final List<String> currentGradeKeys = new ArrayList<>();
    /**
     * True when the stored grades contain the value that the absent column counts; decides whether
     * that column is added and exported.
     */
    private boolean hasAbsentGrade = false;
    /**
     * Kept so updateGradeColumnsVisibility can toggle the absent column, which is built even when
     * it is not added to the table.
     */
    private TableColumn<SubjectRow, Number> absentColRef;

    /**
     * Count and percentage columns keyed by grade, filled by initTableColumns so visibility can be
     * switched per grade.
     */
    private final Map<String, TableColumn<SubjectRow, Number>> gradeCountCols = new LinkedHashMap<>();
    private final Map<String, TableColumn<SubjectRow, Number>> gradePctCols = new LinkedHashMap<>();

    /**
     * Every row from the latest query, before hidden subjects are removed; hiding and showing
     * refilter this list without querying again.
     */
    private final List<SubjectRow> rawRows = new ArrayList<>();
    /**
     * Subject names in query order, which is also the order of the toggles in the context menu
     * grid.
     */
    private final List<String> subjectsForMenu = new ArrayList<>();
    /**
     * Session-only hidden subjects, used while the pinned flag in Preferences is false; period and
     * saf changes clear it.
     */
    private final Set<String> hiddenTransient = new HashSet<>();

    /**
     * Per-user preference node for this package; it holds the pinned flag and the hidden subject
     * list, so pinned choices survive restarts.
     */
    private final Preferences prefs = Preferences.userNodeForPackage(SubjectAnalysisController.class);
    /**
     * Key of the boolean that chooses between the stored hidden list and hiddenTransient.
     */
    private String pinnedKey() {
        return "SA_PINNED_SUBJECT_ROWS";
    }

    /**
     * Key of the hidden subjects string, stored as names joined by a pipe, for example the set {A,
     * B} becomes A|B in HashSet order.
     */
    private String hiddenKey() {
        return "SA_HIDDEN_SUBJECT_ROWS";
    }

    /**
     * Shows a grade's column pair only when that grade is in currentGradeKeys; grades without
     * built columns give null lookups and are skipped, and the absent column follows
     * hasAbsentGrade.
     */
    private void updateGradeColumnsVisibility() {
        Set<String> active = new HashSet<>(currentGradeKeys);
        for (String g : GRADE_DISPLAY_ORDER) {
            TableColumn<SubjectRow, Number> c1 = gradeCountCols.get(g);
            TableColumn<SubjectRow, Number> c2 = gradePctCols.get(g);
            boolean show = active.contains(g);
            if (c1 != null)
                c1.setVisible(show);
            if (c2 != null)
                c2.setVisible(show);
        }
        if (absentColRef != null)
            absentColRef.setVisible(hasAbsentGrade);
    }

    /**
     * Order matters: grades must be known before initTableColumns builds one column pair per
     * grade, and the combo boxes must hold selections before wireFilters and the first
     * loadTableData read them.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Runs once over all scores regardless of filters, so later filter changes never add or
        // drop grade columns.
        loadAvailableGradesFromDatabase();

        initTableColumns();
        setupTableContextMenus();

        // Shown whenever the items list is empty, including when every subject is hidden, because
        // no total row is added then.
        Label empty = new Label("لا يوجد بيانات لعرضها");
        empty.setStyle("-fx-font-size: 15px; -fx-text-fill: #b8c2cc; -fx-font-weight: bold;");
        tableView.setPlaceholder(empty);

        // Handlers are attached only after this block, so the selectFirst calls here do not
        // trigger a load; loadTableData runs once at the end of initialize.
        withFilterUpdate(() -> {
            periodComboBox.getItems().setAll(loadPeriodsWithAll());
            periodComboBox.getSelectionModel().selectFirst();

            reloadSafs();
            reloadFasels();

            updateStageLabel();
        });

        wireFilters();
        loadTableData();
    }

    /**
     * Builds the column set from scratch: number, subject, student count, the absent column when
     * hasAbsentGrade, then a count column and a percentage column for each grade in
     * currentGradeKeys. Sorting is turned off on the fixed columns so rows stay in query order
     * with the total row last.
     */
    private void initTableColumns() {
        tableView.getColumns().clear();

        TableColumn<SubjectRow, Void> noCol = new TableColumn<>("الرقم");
        noCol.setPrefWidth(50);
        noCol.setStyle("-fx-alignment: CENTER; -fx-font-weight: bold;");
        noCol.setSortable(false);

        // Numbers come from the cell index rather than the row data, so they follow the displayed
        // order; the total row shows a blank.
        noCol.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setText(null);
                    return;
                }
                int idx = getIndex();
                // getIndex can be -1 or stale while cells are reused, so an index outside the
                // items list shows nothing.
                if (idx < 0 || idx >= getTableView().getItems().size()) {
                    setText(null);
                    return;
                }

                SubjectRow r = getTableView().getItems().get(idx);
                if (r == null || r.isTotalRow()) {
                    setText("");
                    return;
                }

                setText(String.valueOf(idx + 1));
            }
        });

        TableColumn<SubjectRow, String> subjectCol = new TableColumn<>("المادة");
        subjectCol.setCellValueFactory(cd -> cd.getValue().subjectProperty());
        subjectCol.setPrefWidth(120);
        subjectCol.setStyle("-fx-alignment: CENTER-LEFT;");
        subjectCol.setSortable(false);

        TableColumn<SubjectRow, Number> totalCol = new TableColumn<>("العدد");
        totalCol.setCellValueFactory(cd -> cd.getValue().studentCountProperty());
        totalCol.setPrefWidth(60);
        totalCol.setStyle("-fx-alignment: CENTER; -fx-font-weight: bold;");
        totalCol.setSortable(false);

        TableColumn<SubjectRow, Number> absentCol = new TableColumn<>("غائب");
        absentColRef = absentCol;
        absentCol.setCellValueFactory(cd -> cd.getValue().absentCountProperty());
        absentCol.setPrefWidth(60);
        absentCol.setStyle("-fx-alignment: CENTER; -fx-font-weight: bold;");
        absentCol.setSortable(false);

        // Cells are reused across rows, so each update first strips every grade style class before
        // deciding whether to add one.
        absentCol.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(Number v, boolean empty) {
                super.updateItem(v, empty);
                getStyleClass().removeAll("ga-cell-verygood", "ga-cell-vgood", "ga-cell-good", "ga-cell-mid",
                        "ga-cell-bad", "ga-cell-absent");

                setText(null);
                if (empty || v == null)
                    return;

                setText(String.valueOf(v.intValue()));

                // The total row is shown uncolored; only subject rows get a grade style.
                SubjectRow row = (getTableRow() == null) ? null
                        : (SubjectRow) getTableRow().getItem();
                if (row == null || row.isTotalRow())
                    return;

                // Colors by the column's grade, not by the value, so every subject row's absent
                // cell gets the absent style class.
                applyColorByGrade(this, "غائب");
            }
        });

        // The absent column joins the table only when that grade exists; otherwise it stays
        // detached and only absentColRef holds it.
        tableView.getColumns().addAll(noCol, subjectCol, totalCol);
        if (hasAbsentGrade) {
            tableView.getColumns().add(absentCol);
        }

        // Cleared so the maps hold only the columns of this build.
        gradeCountCols.clear();
        gradePctCols.clear();

        // Each grade gets a count column and a percentage column side by side; the lambdas capture
        // g so each cell reads its own grade's property.
        for (String g : currentGradeKeys) {
            TableColumn<SubjectRow, Number> col = new TableColumn<>(g);
            col.setCellValueFactory(cd -> cd.getValue().countProperty(g));
            col.setPrefWidth(65);
            col.setStyle("-fx-alignment: CENTER; -fx-font-weight: bold;");

            col.setCellFactory(column -> new TableCell<>() {
                @Override
                protected void updateItem(Number v, boolean empty) {
                    super.updateItem(v, empty);
                    getStyleClass().removeAll("ga-cell-verygood", "ga-cell-vgood", "ga-cell-good", "ga-cell-mid",
                            "ga-cell-bad", "ga-cell-absent");

                    setText(null);
                    if (empty || v == null)
                        return;

                    setText(String.valueOf(v.intValue()));

                    SubjectRow row = (getTableRow() == null) ? null : (SubjectRow) getTableRow().getItem();
                    if (row == null || row.isTotalRow())
                        return;

                    applyColorByGrade(this, g);
                }
            });

            TableColumn<SubjectRow, Number> pctCol = new TableColumn<>("%");
            pctCol.setCellValueFactory(cd -> cd.getValue().pctProperty(g));
            pctCol.setPrefWidth(60);
            pctCol.setStyle("-fx-alignment: CENTER; -fx-font-weight: bold;");

            pctCol.setCellFactory(column -> new TableCell<>() {
                @Override
                protected void updateItem(Number v, boolean empty) {
                    super.updateItem(v, empty);
                    getStyleClass().removeAll("ga-cell-verygood", "ga-cell-vgood", "ga-cell-good", "ga-cell-mid",
                            "ga-cell-bad", "ga-cell-absent");

                    setText(null);
                    if (empty || v == null)
                        return;

                    // Locale.US fixes the decimal point; for example 7 of 9 students gives
                    // 77.777..., shown as 77.8%.
                    setText(String.format(Locale.US, "%.1f%%", v.doubleValue()));

                    SubjectRow row = (getTableRow() == null) ? null : (SubjectRow) getTableRow().getItem();
                    if (row == null || row.isTotalRow())
                        return;

                    applyColorByGrade(this, g);
                }
            });

            gradeCountCols.put(g, col);
            gradePctCols.put(g, pctCol);

            tableView.getColumns().addAll(col, pctCol);
        }

        // Applies the grade and absent visibility rules to the columns just built.
        updateGradeColumnsVisibility();
    }

    /**
     * A period change reloads both dependent lists and a saf change reloads only the fasel list,
     * each inside withFilterUpdate so the reloads do not fire nested handlers; a fasel change only
     * queries again. Period and saf changes reset session-only hiding unless the hidden list is
     * pinned.
     */
    private void wireFilters() {
        periodComboBox.setOnAction(e -> {
            if (updatingFilters)
                return;
            withFilterUpdate(() -> {
                reloadSafs();
                reloadFasels();
                updateStageLabel();
                if (!prefs.getBoolean(pinnedKey(), false))
                    hiddenTransient.clear();
            });
            // Runs after the flag drops, so the query sees the new selection of every box.
            loadTableData();
        });

        safComboBox.setOnAction(e -> {
            if (updatingFilters)
                return;
            withFilterUpdate(() -> {
                reloadFasels();
                updateStageLabel();
                if (!prefs.getBoolean(pinnedKey(), false))
                    hiddenTransient.clear();
            });
            loadTableData();
        });

        faselComboBox.setOnAction(e -> {
            if (updatingFilters)
                return;
            loadTableData();
        });
    }

    /**
     * The finally block clears the flag even if a reload throws, so later user selections are not
     * ignored.
     */
    private void withFilterUpdate(Runnable r) {
        updatingFilters = true;
        try {
            r.run();
        } finally {
            updatingFilters = false;
        }
    }

    /**
     * Maps a filter item to its id, or null for null input, for id 0 and for any other type;
     * callers treat null as no filter.
     */
    private Integer getId(Object o) {
        if (o == null)
            return null;

        if (o instanceof Period)
            return ((Period) o).getId() == 0 ? null : ((Period) o).getId();
        if (o instanceof Saf)
            return ((Saf) o).getId() == 0 ? null : ((Saf) o).getId();
        if (o instanceof Fasel)
            return ((Fasel) o).getId() == 0 ? null : ((Fasel) o).getId();

        return null;
    }

    private void reloadSafs() {
        Integer periodId = getId(periodComboBox.getValue());
        safComboBox.getItems().setAll(loadSafsWithAll(periodId));
        safComboBox.getSelectionModel().selectFirst();
    }

    /**
     * Fasel lists are per saf, so with no saf chosen the box holds only ALL_FASEL and is disabled.
     * The raw saf id is read instead of getId so that id 0 reaches this branch.
     */
    private void reloadFasels() {
        Integer periodId = getId(periodComboBox.getValue());
        Saf safObj = safComboBox.getValue();
        // A null selection counts as id 0, the all entry.
        int rawSafId = (safObj == null) ? 0 : safObj.getId();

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
     * Collects distinct normalized grade values from the whole scores table. On a SQL error the
     * set stays empty, so neither grade columns nor the absent column are created.
     */
    private void loadAvailableGradesFromDatabase() {
        LinkedHashSet<String> normalizedGrades = new LinkedHashSet<>();

        // GROUP BY returns each stored grade text once; variant spellings are merged afterwards by
        // normalizeGrade.
        String sql = "SELECT grade FROM scores WHERE grade IS NOT NULL AND grade <> '' GROUP BY grade";

        try (Connection con = SqliteConnection.connect();
                PreparedStatement ps = con.prepareStatement(sql);
                ResultSet rs = ps.executeQuery()) {

            while (rs.next()) {
                String grade = normalizeGrade(rs.getString("grade"));
                if (grade != null && !grade.isEmpty()) {
                    normalizedGrades.add(grade);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        hasAbsentGrade = normalizedGrades.contains("غائب");

        // currentGradeKeys follows GRADE_DISPLAY_ORDER rather than database order; data holding
        // only two of the listed grades yields just those two, in their list order.
        currentGradeKeys.clear();
        for (String grade : GRADE_DISPLAY_ORDER) {
            if (normalizedGrades.contains(grade)) {
                currentGradeKeys.add(grade);
            }
        }
    }

    /**
     * Rebuilds rawRows from one query, then hands off to applyHiddenAndRefresh. The query has
     * three stages: target_summary picks which student and period pairs count, ranked_scores keeps
     * one score per student and subject, and the final SELECT counts students per subject and
     * grade.
     */
    private void loadTableData() {
        updateGradeColumnsVisibility();

        // Copied so the SQL aliases and the row reads below use the same snapshot of the keys.
        List<String> gradeKeys = new ArrayList<>(currentGradeKeys);

        rawRows.clear();
        subjectsForMenu.clear();
        // Cleared before the query, so on a SQL error the table ends up empty and shows the
        // placeholder.
        tableView.getItems().clear();

        Integer periodId = getId(periodComboBox.getValue());
        Integer safId = getId(safComboBox.getValue());
        Integer faselId = getId(faselComboBox.getValue());

        StringBuilder sb = new StringBuilder();
        List<Object> params = new ArrayList<>();

        // Parameters are added to params in the same order as their placeholders are appended,
        // which the binding loop relies on.
        sb.append("WITH target_summary AS (");
        // With a chosen period, students come from that period's summary rows, narrowed by saf and
        // fasel when those are set.
        if (periodId != null) {
            sb.append(" SELECT ss.student_id, ss.period_id ")
                    .append(" FROM student_summary ss ")
                    .append(" WHERE ss.period_id = ? ");
            params.add(periodId);

            if (safId != null) {
                sb.append(" AND ss.saf_id = ? ");
                params.add(safId);
            }
            if (faselId != null) {
                sb.append(" AND ss.fasel_id = ? ");
                params.add(faselId);
            }
        } else {
            // With the latest-period entry, each student is taken at the highest period_id among
            // their summary rows that also have scores, after the saf and fasel filters; a student
            // with scores in periods 2 and 4 is counted with period 4.
            sb.append(" SELECT ss.student_id, MAX(ss.period_id) AS period_id ")
                    .append(" FROM student_summary ss ")
                    .append(" WHERE EXISTS (SELECT 1 FROM scores sx WHERE sx.period_id = ss.period_id AND sx.student_id = ss.student_id) ");

            if (safId != null) {
                sb.append(" AND ss.saf_id = ? ");
                params.add(safId);
            }
            if (faselId != null) {
                sb.append(" AND ss.fasel_id = ? ");
                params.add(faselId);
            }
            sb.append(" GROUP BY ss.student_id ");
        }
        // ROW_NUMBER keeps one score per student and trimmed subject, preferring the highest
        // score_total and then the highest score_id, so duplicate score rows do not inflate
        // counts. The CASE folds the same three spellings of one grade that normalizeGrade folds.
        sb.append("), ranked_scores AS (")
                .append(" SELECT ts.student_id, ")
                .append("        TRIM(COALESCE(s.subject_name,'')) AS subject_key, ")
                .append("        CASE ")
                .append("          WHEN TRIM(COALESCE(s.grade,'')) IN ('جيد جدا','جيد جدًا','جيد جداً') THEN 'جيد جداً' ")
                .append("          ELSE TRIM(COALESCE(s.grade,'')) ")
                .append("        END AS grade_norm, ")
                .append("        ROW_NUMBER() OVER (PARTITION BY ts.student_id, TRIM(COALESCE(s.subject_name,'')) ")
                .append("                           ORDER BY s.score_total DESC, s.score_id DESC) AS rn ")
                .append(" FROM target_summary ts ")
                .append(" JOIN scores s ON s.period_id = ts.period_id AND s.student_id = ts.student_id ")
                .append(" WHERE s.subject_name IS NOT NULL AND TRIM(s.subject_name) <> '' ")
                .append(") ");

        // Because only rn = 1 survives, COUNT(student_id) is the number of distinct students with
        // that subject.
        sb.append("SELECT subject_key, ")
                .append("       COUNT(student_id) AS total_students ")
                .append(",      SUM(CASE WHEN grade_norm = 'غائب' THEN 1 ELSE 0 END) AS absent_cnt ");

        // Aliases are built from the position, not the grade text; with three keys the columns are
        // g0_cnt, g1_cnt and g2_cnt in currentGradeKeys order, and the read loop uses the same
        // positions.
        for (int gi = 0; gi < gradeKeys.size(); gi++) {
            String g = gradeKeys.get(gi);
            sb.append(", ")
                    .append("       SUM(CASE WHEN grade_norm = '").append(g).append("' THEN 1 ELSE 0 END) AS g")
                    .append(gi)
                    .append("_cnt ");
        }

        sb.append("FROM ranked_scores ")
                .append("WHERE rn = 1 ")
                .append("GROUP BY subject_key ")
                .append("ORDER BY subject_key;");

        try (Connection con = SqliteConnection.connect();
                PreparedStatement ps = con.prepareStatement(sb.toString())) {

            // Binds in list order, matching the placeholder order built above.
            int i = 1;
            for (Object o : params)
                ps.setObject(i++, o);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String subject = rs.getString("subject_key");
                    if (subject == null)
                        continue;
                    subject = subject.trim();
                    if (subject.isEmpty())
                        continue;

                    int total = rs.getInt("total_students");

                    // Every row gets the same key snapshot, so its percentage loop covers exactly
                    // the grade columns.
                    SubjectRow row = new SubjectRow(subject, gradeKeys);
                    row.setStudentCount(total);

                    // absent_cnt is always selected but read only when the absent column exists.
                    row.setAbsentCount(hasAbsentGrade ? rs.getInt("absent_cnt") : 0);

                    for (int gi = 0; gi < gradeKeys.size(); gi++) {
                        row.setCount(gradeKeys.get(gi), rs.getInt("g" + gi + "_cnt"));
                    }

                    // Percentages are derived from the counts just set and the student count.
                    row.recalcPercentages();

                    rawRows.add(row);
                    subjectsForMenu.add(subject);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Hiding is reapplied after every load, so a new query keeps the current hidden subjects.
        applyHiddenAndRefresh();
    }

    /**
     * Filters the cached rows by the effective hidden set and appends a total row computed over
     * the visible rows only. With nothing visible no total row is added, so the table shows its
     * placeholder instead of a lone total.
     */
    private void applyHiddenAndRefresh() {
        Set<String> hidden = currentHiddenSet();

        List<SubjectRow> visible = new ArrayList<>();
        for (SubjectRow r : rawRows) {
            if (!hidden.contains(r.getSubject()))
                visible.add(r);
        }

        if (!visible.isEmpty()) {
            SubjectRow totalRow = SubjectRow.totalRow(visible, currentGradeKeys);
            visible.add(totalRow);
        }

        tableView.getItems().setAll(visible);
        // Forces cells to redraw, since row numbers and color classes depend on index and row type
        // rather than on changed properties.
        tableView.refresh();
        // Rebuilt so the subjects grid in the table menu shows the new subject list and check
        // marks.
        refreshTableContextMenu();
    }

    /**
     * Returns a fresh set: parsed from Preferences when pinned, otherwise a copy of
     * hiddenTransient, so callers may change it without touching stored state. A missing or blank
     * stored string yields an empty set.
     */
    private Set<String> currentHiddenSet() {
        if (prefs.getBoolean(pinnedKey(), false)) {
            String raw = prefs.get(hiddenKey(), "");
            Set<String> out = new HashSet<>();
            if (raw != null && !raw.trim().isEmpty()) {
                // The pipe is escaped because split takes a regex, where an unescaped pipe is an
                // empty alternation that splits between every character.
                out.addAll(Arrays.asList(raw.split("\\|")));
            }
            return out;
        } else {
            return new HashSet<>(hiddenTransient);
        }
    }

    /**
     * When pinned, the change is made on a parsed copy and written back; otherwise it goes
     * straight into hiddenTransient. Names are trimmed to match the trimmed subject keys from the
     * query, and blank names are ignored.
     */
    private void setHidden(String subject, boolean hide) {
        if (subject == null || subject.trim().isEmpty())
            return;
        subject = subject.trim();

        boolean pinned = prefs.getBoolean(pinnedKey(), false);
        // In pinned mode the parsed set is a copy, so the change lasts only because it is saved
        // below.
        Set<String> hidden = pinned ? currentHiddenSet() : hiddenTransient;

        if (hide)
            hidden.add(subject);
        else
            hidden.remove(subject);

        if (pinned)
            savePinnedVisibility(hidden);
        applyHiddenAndRefresh();
    }

    /**
     * Hides only the subjects of the current result; when pinned this overwrites the stored list,
     * so previously hidden subjects absent from this result drop out of it.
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

    /**
     * Clears whichever hidden set is in force; pinning stays on.
     */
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
     * Saving the list also turns pinning on, so every caller that saves ends up in pinned mode.
     */
    private void savePinnedVisibility(Set<String> hidden) {
        prefs.put(hiddenKey(), String.join("|", hidden));
        prefs.putBoolean(pinnedKey(), true);
    }

    /**
     * Copies the effective hidden set, which before pinning is hiddenTransient, into Preferences
     * and switches to pinned mode.
     */
    private void pinNow() {
        Set<String> hidden = currentHiddenSet();
        savePinnedVisibility(hidden);
        applyHiddenAndRefresh();
    }

    /**
     * Drops the stored list and the session set alike, so every subject becomes visible again.
     */
    private void unpin() {
        prefs.remove(hiddenKey());
        prefs.putBoolean(pinnedKey(), false);
        hiddenTransient.clear();
        applyHiddenAndRefresh();
    }

    /**
     * Sets the table-wide menu and, only once, a row factory. Each row toggles the ga-total-row
     * pseudo-class for styling and builds a fresh menu on every right-click, so the subject grid
     * reflects the hidden state at that moment.
     */
    private void setupTableContextMenus() {
        refreshTableContextMenu();

        if (rowFactoryInstalled)
            return;
        rowFactoryInstalled = true;
        final javafx.css.PseudoClass TOTAL = javafx.css.PseudoClass.getPseudoClass("ga-total-row");

        tableView.setRowFactory(tv -> {
            TableRow<SubjectRow> row = new TableRow<>() {
                @Override
                protected void updateItem(SubjectRow item, boolean empty) {
                    super.updateItem(item, empty);

                    // Rows are reused, so the pseudo-class is set on every update and switches off
                    // for empty and subject rows.
                    pseudoClassStateChanged(TOTAL, !empty && item != null && item.isTotalRow());
                }
            };

            row.setOnContextMenuRequested(e -> {
                // Built at request time rather than once per row, because rows are reused and the
                // subject list changes after every load.
                row.setContextMenu(buildContextMenu(row.isEmpty() ? null : row.getItem()));
            });
            return row;
        });
    }

    private void refreshTableContextMenu() {
        tableView.setContextMenu(buildContextMenu(null));
    }

    /**
     * Builds a new menu on each call: a header item, a subjects submenu with show all, hide all,
     * pin, unpin and the toggle grid, and an export submenu for PDF and Word. The subject actions
     * end in applyHiddenAndRefresh and the export actions start a file export.
     */
    private ContextMenu buildContextMenu(SubjectRow selected) {
        ContextMenu menu = new ContextMenu();
        menu.setAutoHide(true);
        menu.getStyleClass().add("ga-vmenu");

        MenuItem viewHeader = new MenuItem("طريقة عرض البيانات");
        viewHeader.setGraphic(icon("🔁"));
        viewHeader.getStyleClass().add("ga-vmenu-header");

        Menu subjectsMenu = new Menu("اختيار المواد");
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

        subjectsMenu.getItems().addAll(showAll, hideAll,
                new SeparatorMenuItem(),
                pinNow, unpin,
                new SeparatorMenuItem(),
                createSubjectsGridItem());

        Menu exportMenu = new Menu("تصدير");
        exportMenu.setGraphic(icon("⎙"));

        MenuItem exportPdf = new MenuItem("تصدير PDF");
        exportPdf.setGraphic(icon("⧉"));
        exportPdf.setOnAction(e -> exportSubjectAnalysisPdf());

        MenuItem exportWord = new MenuItem("تصدير Word");
        exportWord.setGraphic(icon("✎"));
        exportWord.setOnAction(e -> exportSubjectAnalysisWord());

        exportMenu.getItems().addAll(exportPdf, new SeparatorMenuItem(), exportWord);

        menu.getItems().addAll(
                viewHeader,
                new SeparatorMenuItem(),
                subjectsMenu,
                new SeparatorMenuItem(),
                exportMenu);

        return menu;
    }

    /**
     * Lays subjects out two per row in query order; five subjects fill cells (0,0), (1,0), (0,1),
     * (1,1) and (0,2). The grid sits in a vertically scrolling pane about 260 pixels tall, and the
     * item does not close the menu when clicked, so several subjects can be toggled in one visit.
     */
    private CustomMenuItem createSubjectsGridItem() {
        GridPane grid = new GridPane();
        grid.getStyleClass().add("ga-subjects-grid");
        grid.setHgap(10);
        grid.setVgap(6);

        int colIndex = 0, rowIndex = 0;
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
        sp.setPrefViewportHeight(260);

        CustomMenuItem item = new CustomMenuItem(sp, false);
        item.setHideOnClick(false);
        return item;
    }

    /**
     * One toggle: a circle whose check mark and on pseudo-class show whether the subject is
     * visible. A click reads the effective hidden set, flips the subject through setHidden, then
     * reads the set again to update this cell in place, since the refresh builds a new menu rather
     * than changing the open one.
     */
    private Node createSubjectCell(String title, boolean visible) {
        Label text = new Label(title);
        text.getStyleClass().add("ga-subject-text");

        Label mark = new Label("✓");
        mark.getStyleClass().add("ga-circle-mark");
        mark.setVisible(visible);

        StackPane circle = new StackPane(mark);
        circle.getStyleClass().add("ga-circle");

        final javafx.css.PseudoClass ON = javafx.css.PseudoClass.getPseudoClass("on");
        circle.pseudoClassStateChanged(ON, visible);

        circle.setMinSize(14, 14);
        circle.setPrefSize(14, 14);
        circle.setMaxSize(14, 14);

        BorderPane cell = new BorderPane();
        cell.getStyleClass().add("ga-subject-row");
        cell.setPadding(new Insets(2, 6, 2, 6));
        cell.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        cell.setLeft(circle);
        cell.setCenter(text);

        cell.setOnMouseClicked(e -> {
            boolean isHidden = currentHiddenSet().contains(title);
            setHidden(title, !isHidden);

            boolean newVisible = !currentHiddenSet().contains(title);
            mark.setVisible(newVisible);
            circle.pseudoClassStateChanged(ON, newVisible);
        });

        return cell;
    }

    /**
     * Fixed 22 by 22 centered label holding a glyph, so the menu items' graphics take equal space.
     */
    private Node icon(String g) {
        Label l = new Label(g);
        l.getStyleClass().add("ga-icon");
        l.setMinSize(22, 22);
        l.setPrefSize(22, 22);
        l.setAlignment(Pos.CENTER);
        return l;
    }

    /**
     * Starts with an id 0 entry that getId maps to null, which makes loadTableData take each
     * student's latest scored period; real periods follow in period_id order. On a SQL error only
     * that first entry is returned.
     */
    private List<Period> loadPeriodsWithAll() {
        List<Period> list = new ArrayList<>();
        list.add(new Period(0, "آخر فترة"));

        String sql = "SELECT period_id AS id, period_name AS name FROM periods ORDER BY period_id";
        try (Connection c = SqliteConnection.connect();
             PreparedStatement ps = c.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            while (rs.next()) {
                list.add(new Period(rs.getInt("id"), rs.getString("name")));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Lists only safs with at least one student_summary row, within the given period when one is
     * set, ordered by saf_order, after an id 0 entry for all.
     */
    private List<Saf> loadSafsWithAll(Integer periodId) {
        List<Saf> list = new ArrayList<>();
        list.add(new Saf(0, "الكل"));

        StringBuilder sb = new StringBuilder();
        List<Object> params = new ArrayList<>();

        sb.append("SELECT sa.saf_id AS id, sa.saf_name AS name ")
                .append("FROM safs sa ")
                .append("WHERE EXISTS (")
                .append(" SELECT 1 FROM student_summary ss ")
                .append(" WHERE ss.saf_id = sa.saf_id ");

        if (periodId != null) {
            sb.append(" AND ss.period_id = ? ");
            params.add(periodId);
        }

        sb.append(") ORDER BY sa.saf_order");

        try (Connection c = SqliteConnection.connect();
             PreparedStatement ps = c.prepareStatement(sb.toString())) {

            int i = 1;
            for (Object o : params)
                ps.setObject(i++, o);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(new Saf(rs.getInt("id"), rs.getString("name")));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Lists the saf's fasels that have summary rows, within the period when one is set, ordered by
     * number, each labelled with a fixed prefix plus fasel_num. Without a real saf id it returns
     * only ALL_FASEL.
     */
    private List<Fasel> loadFaselsWithAll(Integer periodId, Integer safId) {
        List<Fasel> list = new ArrayList<>();
        list.add(ALL_FASEL);

        if (safId == null || safId == 0)
            return list;

        StringBuilder sb = new StringBuilder();
        List<Object> params = new ArrayList<>();

        sb.append("SELECT f.fasel_id AS id, f.fasel_num AS fasel_num ")
                .append("FROM fasels f ")
                .append("WHERE f.saf_id = ? ");
        params.add(safId);

        sb.append("AND EXISTS (")
                .append(" SELECT 1 FROM student_summary ss ")
                .append(" WHERE ss.fasel_id = f.fasel_id ");

        if (periodId != null) {
            sb.append(" AND ss.period_id = ? ");
            params.add(periodId);
        }

        sb.append(") ORDER BY f.fasel_num");

        try (Connection con = SqliteConnection.connect();
             PreparedStatement ps = con.prepareStatement(sb.toString())) {

            int i = 1;
            for (Object o : params)
                ps.setObject(i++, o);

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
     * Trims, returns null for blank input, and folds two alternate spellings of one grade into the
     * form used in GRADE_DISPLAY_ORDER, matching the CASE in loadTableData so grade keys and SQL
     * counts agree.
     */
    private String normalizeGrade(String grade) {
        if (grade == null)
            return null;

        String g = grade.trim();
        if (g.isEmpty()) {
            return null;
        }

        if ("جيد جدا".equals(g) || "جيد جدًا".equals(g)) {
            return "جيد جداً";
        }

        return g;
    }

    /**
     * Clears the six grade classes, then adds one chosen by the normalized grade; three grade
     * values share the absent class, and any other value leaves the cell unstyled.
     */
    private void applyColorByGrade(TableCell<?, ?> cell, String grade) {
        cell.getStyleClass().removeAll("ga-cell-verygood", "ga-cell-vgood", "ga-cell-good", "ga-cell-mid",
                "ga-cell-bad", "ga-cell-absent");
        if (!colorize)
            return;
        if (grade == null)
            return;

        String g = normalizeGrade(grade);
        if (g == null)
            return;

        if ("ممتاز".equals(g))
            cell.getStyleClass().add("ga-cell-verygood");
        else if ("جيد جداً".equals(g))
            cell.getStyleClass().add("ga-cell-vgood");
        else if ("جيد".equals(g))
            cell.getStyleClass().add("ga-cell-good");
        else if ("مقبول".equals(g))
            cell.getStyleClass().add("ga-cell-mid");
        else if ("ضعيف".equals(g))
            cell.getStyleClass().add("ga-cell-bad");
        else if ("راسب".equals(g) || "غائب".equals(g) || "غير مكتمل".equals(g))
            cell.getStyleClass().add("ga-cell-absent");
    }

    /**
     * Reads the school with the highest school_id together with its stage; three English stage
     * names get Arabic labels and any other name is shown as stored. No row, or any exception,
     * resets both labels to defaults.
     */
    private void updateStageLabel() {
        String sql = "SELECT sc.school_name, sg.stage_name FROM schools sc "
                + "LEFT JOIN stages sg ON sg.stage_id = sc.stage_id "
                + "ORDER BY sc.school_id DESC LIMIT 1";

        try (Connection conn = SqliteConnection.connect();
             PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            if (rs.next()) {
                schoolNameInfo.setText(rs.getString("school_name"));

                String stageName = rs.getString("stage_name");
                if ("Primary".equals(stageName)) {
                    stageLabel.setText("المرحلة الابتدائية");
                } else if ("Middle".equals(stageName)) {
                    stageLabel.setText("المرحلة المتوسطة");
                } else if ("Secondary".equals(stageName)) {
                    stageLabel.setText("المرحلة الثانوية");
                } else {
                    stageLabel.setText(stageName == null ? "" : stageName);
                }
            } else {
                schoolNameInfo.setText("اسم المدرسة");
                stageLabel.setText("");
            }
        } catch (Exception e) {
            schoolNameInfo.setText("اسم المدرسة");
            stageLabel.setText("");
            e.printStackTrace();
        }
    }

    /**
     * Returns the highest school_id, or 0 when there is no school or the query fails.
     */
    private int getCurrentSchoolId() {
        String sql = "SELECT school_id AS id FROM schools ORDER BY school_id DESC LIMIT 1";
        try (Connection con = SqliteConnection.connect();
                PreparedStatement ps = con.prepareStatement(sql);
                ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getInt("id") : 0;
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns the stage name joined to the given school, or an empty string for ids not above 0,
     * for a school with no matching stage and on error.
     */
    private String loadStageName(int schoolId) {
        if (schoolId <= 0)
            return "";
        String sql = "SELECT st.stage_name AS name FROM schools sc "
                + "JOIN stages st ON st.stage_id = sc.stage_id "
                + "WHERE sc.school_id = ?";
        try (Connection con = SqliteConnection.connect();
                PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, schoolId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString("name") : "";
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Maps the three English stage names to Arabic labels; any other non-null value is returned
     * unchanged.
     */
    private String arabicStageName(String value) {
        return switch (value) {
            case "Primary" -> "المرحلة الابتدائية";
            case "Middle" -> "المرحلة المتوسطة";
            case "Secondary" -> "المرحلة الثانوية";
            default -> value == null ? "" : value;
        };
    }

    /**
     * Opens a small window-modal dialog with a spinner and message over the owner, copying the
     * owner's icons when it is a Stage. Close requests are consumed, so only code holding the
     * returned Stage can close it.
     */
    private Stage showLoading(Window owner, String message) {
        ProgressIndicator pi = new ProgressIndicator();
        pi.setPrefSize(70, 70);

        Label msg = new Label(message);
        msg.setStyle("-fx-font-size: 16px; -fx-text-fill: #333;");

        VBox box = new VBox(14, pi, msg);
        box.setPadding(new Insets(18));
        box.setAlignment(Pos.CENTER);
        box.setStyle(
                "-fx-background-color: white; -fx-background-radius: 12; "
                        + "-fx-border-color: #D6DFEA; -fx-border-radius: 12;");

        StackPane root = new StackPane(box);
        root.setPadding(new Insets(10));
        root.setStyle("-fx-background-color: rgba(0,0,0,0.12);");

        Stage st = new Stage();
        st.initOwner(owner);
        try {
            if (owner instanceof Stage) {
                st.getIcons().addAll(((Stage) owner).getIcons());
            }
        } catch (Exception ignored) {
        }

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
     * Lets export lambdas throw checked exceptions, which Task.call passes on to the failure
     * handler.
     */
    @FunctionalInterface
    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    /**
     * Shows the loading dialog, then runs the action on a background thread inside a Task. The
     * Task's success and failure handlers run on the JavaFX thread; both close the dialog, and
     * failure also prints the exception and shows a warning with its message. The action runs off
     * that thread, so it works only on data captured beforehand.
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
            if (ex != null)
                ex.printStackTrace();
            showWarningMessage("تعذر إكمال التصدير", ex == null ? "حدث خطأ أثناء التصدير." : ex.getMessage());
        });

        // A daemon thread does not keep the application alive if the window closes during an
        // export.
        Thread th = new Thread(task, "export-task");
        th.setDaemon(true);
        th.start();
    }

    /**
     * Builds a temporary name beside the target by inserting a marker and the current millisecond
     * time before the extension, so report.pdf becomes report__tmp__ followed by the time and .pdf
     * in the same folder. Staying in that folder keeps the later move within one file system.
     */
    private static File tempSibling(File target) {
        File dir = target.getParentFile();
        String name = target.getName();
        int dot = name.lastIndexOf('.');
        String base = (dot >= 0) ? name.substring(0, dot) : name;
        String ext = (dot >= 0) ? name.substring(dot) : "";

        String tmp = base + "__tmp__" + System.currentTimeMillis() + ext;
        return new File(dir, tmp);
    }

    /**
     * Inserts a space and the number in parentheses before the last extension: report.pdf with n =
     * 2 gives report (2).pdf, and a name without a dot just gets the suffix at its end.
     */
    private static File withSuffix(File target, int n) {
        File dir = target.getParentFile();
        String name = target.getName();
        int dot = name.lastIndexOf('.');
        String base = (dot >= 0) ? name.substring(0, dot) : name;
        String ext = (dot >= 0) ? name.substring(dot) : "";
        return new File(dir, base + " (" + n + ")" + ext);
    }

    /**
     * Tries an atomic move onto the target first; if that throws, it tries report (1).pdf through
     * report (20).pdf in turn and returns the first path that works. If all 21 moves fail it
     * rethrows the first exception, and the temporary file stays where it was written.
     */
    private static File moveTempToTargetOrAlt(File tmp, File target) throws Exception {
        java.nio.file.Path src = tmp.toPath();
        java.nio.file.Path dst = target.toPath();

        try {
            Files.move(
                    src, dst,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            return target;
        } catch (Exception first) {
            for (int i = 1; i <= 20; i++) {
                File alt = withSuffix(target, i);
                try {
                    Files.move(
                            src, alt.toPath(),
                            StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                    return alt;
                } catch (Exception ignored) {
                }
            }
            throw first;
        }
    }

    /**
     * Builds the report on the JavaFX thread from the rows currently shown, total row included,
     * asks for a file, then writes a temporary PDF in the background and moves it onto the choice.
     * Columns are the student count, the absent count when that column exists, and a count and
     * percentage pair per grade.
     */
    private void exportSubjectAnalysisPdf() {
        try {
            // Maps each shown subject to its nickname, falling back to the name, for the subject
            // column.
            Map<String, String> exportSubjectLabels = buildExportSubjectLabelMap(extractSubjectsForExport());

            SubjectAnalysisPdf.ReportData data = new SubjectAnalysisPdf.ReportData();
            SchoolInfo si = loadSchoolInfo();

            data.header.title = buildReportTitle(si);
            // The header blocks are HTML fragments broken with br tags; null school fields become
            // empty text.
            data.header.rightHeaderHtml =
                    "المملكة العربية السعودية<br>"
                            + "وزارة التعليم<br>"
                            + (si.adminName == null ? "" : si.adminName) + "<br>"
                            + (si.schoolName == null ? "" : si.schoolName);

            data.header.leftHeaderHtml = "الرقم: .......<br>"
                    + "التاريخ: .....<br>"
                    + "المرفقات: ....";

            data.dataKind = SubjectAnalysisPdf.DataKind.SCORES;
            data.reportMarker = "SUBJECT_ANALYSIS_EXPORT";

            data.nameHeader = "المادة";

            // Column headers double as keys of each row's scoresBySubject map, so both loops must
            // build them the same way: a grade g gives the keys g and g followed by a space and a
            // percent sign.
            List<String> cols = new ArrayList<>();
            cols.add("العدد");

            if (hasAbsentGrade)
                cols.add("غائب");

            for (String g : currentGradeKeys) {
                cols.add(g);
                cols.add(g + " %");
            }
            data.subjects = cols;

            // Numbers every non-null row, so the total row also takes the next number here, unlike
            // the on-screen number column.
            int no = 1;
            for (SubjectRow r : tableView.getItems()) {
                if (r == null)
                    continue;

                SubjectAnalysisPdf.StudentRow row = new SubjectAnalysisPdf.StudentRow(
                        no++,
                        getExportSubjectLabel(r.getSubject(), exportSubjectLabels));

                row.scoresBySubject.put("العدد", String.valueOf(r.getStudentCount()));

                if (hasAbsentGrade)
                    row.scoresBySubject.put("غائب", String.valueOf(r.getAbsentCount()));

                for (String g : currentGradeKeys) {
                    row.scoresBySubject.put(g, String.valueOf(r.getCount(g)));

                    // Percentages below 1 keep two decimals so small shares do not print as 0.0;
                    // for example 0.5 gives 0.50% and 12.345 gives 12.3%.
                    double pct = r.getPct(g);
                    String pctText;
                    if (pct == 0.0) {
                        pctText = "0%";
                    } else if (pct < 1.0) {
                        pctText = String.format(Locale.US, "%.2f%%", pct); // يظهر 0.25%
                    } else {
                        pctText = String.format(Locale.US, "%.1f%%", pct); // يظهر 77.8%
                    }

                    row.scoresBySubject.put(g + " %", pctText);
                }

                data.students.add(row);
            }

            FileChooser fc = new FileChooser();
            fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF (*.pdf)", "*.pdf"));
            // The suggested name is built from the current filters and passed through
            // safeExportFileName.
            fc.setInitialFileName(safeExportFileName(buildExportBaseName()) + ".pdf");

            File chosen = fc.showSaveDialog(tableView.getScene().getWindow());
            if (chosen == null)
                return;

            // Appends .pdf when the chosen name lacks it, case-insensitively, so report.PDF is
            // kept and report becomes report.pdf.
            if (!chosen.getName().toLowerCase(Locale.ROOT).endsWith(".pdf")) {
                chosen = new File(chosen.getAbsolutePath() + ".pdf");
            }

            // The PDF path passes the prepared ReportData and no table view; the Word path passes
            // a table view and no ReportData.
            UnifiedExportData unifiedExportData = ExportComputationUtil.buildUnifiedTableExportDataForPdfWord(
                    buildReportTitle(si),
                    new LinkedHashMap<>(),
                    null,
                    null,
                    null,
                    data,
                    true);

            final File finalChosen = chosen;
            final UnifiedExportData finalUnifiedExportData = unifiedExportData;

            // Only the file writing and the move run off the JavaFX thread; everything they need
            // was captured in final locals above.
            runExportWithLoading("جاري تصدير PDF...", () -> {
                File tmp = tempSibling(finalChosen);

                SubjectAnalysisPdf.exportPdfFromUnifiedData(tmp, finalUnifiedExportData, true);

                moveTempToTargetOrAlt(tmp, finalChosen);
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the file first, then gathers school data and the filter selections as metadata plus
     * a cloned table as content, and writes and moves the file in the background like the PDF
     * export.
     */
    private void exportSubjectAnalysisWord() {
        try {
            javafx.stage.FileChooser fc = new javafx.stage.FileChooser();
            fc.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter("Word (*.docx)", "*.docx"));
            fc.setInitialFileName(safeExportFileName(buildExportBaseName()) + ".docx");

            File out = fc.showSaveDialog(tableView.getScene().getWindow());
            if (out == null)
                return;

            if (!out.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".docx")) {
                out = new File(out.getAbsolutePath() + ".docx");
            }

            SchoolInfo si = loadSchoolInfo();

            java.util.LinkedHashMap<String, String> meta = new java.util.LinkedHashMap<>();
            meta.put("إدارة التعليم", si.adminName);
            meta.put("اسم المدرسة", si.schoolName);
            meta.put("الرقم", ".......");
            meta.put("التاريخ", ".....");
            meta.put("المرفقات", "....");

            // Combo values are written through toString, with the all labels used when nothing is
            // selected.
            meta.put("الفترة", periodComboBox.getValue() == null ? "آخر فترة" : periodComboBox.getValue().toString());
            meta.put("الصف", safComboBox.getValue() == null ? "الكل" : safComboBox.getValue().toString());
            meta.put("الفصل", faselComboBox.getValue() == null ? "الكل" : faselComboBox.getValue().toString());
            // Subtracts the total row from the item count; five subjects plus the total give 5,
            // and an empty table gives 0 rather than -1.
            meta.put("عدد المواد", String.valueOf(Math.max(0, tableView.getItems().size() - 1)));

            Map<String, String> exportSubjectLabels = buildExportSubjectLabelMap(extractSubjectsForExport());
            final Map<String, String> finalExportSubjectLabels = exportSubjectLabels;
            TableView<SubjectRow> exportTableView = buildWordExportTableViewForExport(finalExportSubjectLabels);

            UnifiedExportData unifiedExportData = ExportComputationUtil.buildUnifiedTableExportDataForPdfWord(
                    buildReportTitle(si),
                    meta,
                    exportTableView,
                    null,
                    "SUBJECT_ANALYSIS_EXPORT",
                    null,
                    true);

            final File finalOut = out;
            final UnifiedExportData finalUnifiedExportData = unifiedExportData;

            runExportWithLoading("جاري تصدير Word...", () -> {
                File tmp = tempSibling(finalOut);

                SubjectAnalysisWord.exportWordFromUnifiedData(tmp, finalUnifiedExportData);

                moveTempToTargetOrAlt(tmp, finalOut);
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies the live table's columns into a detached TableView, ordered number, subject, count,
     * absent, then the grade columns in their existing order, matching columns by header text.
     * Visibility and widths are copied, so hidden grade columns stay hidden.
     */
    private TableView<SubjectRow> buildWordExportTableViewForExport(Map<String, String> exportSubjectLabels) {
        TableView<SubjectRow> exportTable = new TableView<>();
        // Tags the table with the same marker string used as the report marker elsewhere in this
        // controller.
        exportTable.setUserData("SUBJECT_ANALYSIS_EXPORT");

        List<TableColumn<SubjectRow, ?>> orderedColumns = new ArrayList<>();
        List<TableColumn<SubjectRow, ?>> remainingColumns = new ArrayList<>();

        List<TableColumn<SubjectRow, ?>> sourceColumns = tableView.getColumns();

        TableColumn<SubjectRow, ?> noCol = null;
        TableColumn<SubjectRow, ?> subjectCol = null;
        TableColumn<SubjectRow, ?> totalCol = null;
        TableColumn<SubjectRow, ?> absentCol = null;

        for (TableColumn<SubjectRow, ?> col : sourceColumns) {
            if (col == null)
                continue;

            String header = col.getText() == null ? "" : col.getText().trim();
            if ("الرقم".equals(header)) {
                noCol = col;
            } else if ("المادة".equals(header)) {
                subjectCol = col;
            } else if ("العدد".equals(header)) {
                totalCol = col;
            } else if ("غائب".equals(header)) {
                absentCol = col;
            } else {
                remainingColumns.add(col);
            }
        }

        if (noCol != null)
            orderedColumns.add(noCol);
        if (subjectCol != null)
            orderedColumns.add(subjectCol);
        if (totalCol != null)
            orderedColumns.add(totalCol);
        if (absentCol != null)
            orderedColumns.add(absentCol);

        orderedColumns.addAll(remainingColumns);

        for (TableColumn<SubjectRow, ?> originalCol : orderedColumns) {
            TableColumn<SubjectRow, Object> clonedCol = new TableColumn<>(originalCol.getText());

            clonedCol.setVisible(originalCol.isVisible());
            // Uses the rendered width once the column has been laid out, otherwise the preferred
            // width.
            clonedCol.setPrefWidth(
                    originalCol.getWidth() > 0 ? originalCol.getWidth() : originalCol.getPrefWidth());
            clonedCol.setMinWidth(originalCol.getMinWidth());
            clonedCol.setMaxWidth(originalCol.getMaxWidth());
            clonedCol.setSortable(originalCol.isSortable());
            clonedCol.setResizable(originalCol.isResizable());
            clonedCol.setStyle(originalCol.getStyle());
            clonedCol.setUserData(originalCol.getUserData());

            String header = originalCol.getText() == null ? "" : originalCol.getText().trim();

            if ("الرقم".equals(header)) {
                clonedCol.setCellValueFactory(cd -> {
                    SubjectRow row = cd.getValue();
                    if (row == null || row.isTotalRow()) {
                        return new SimpleObjectProperty<>("");
                    }
                    // Numbering is looked up in the live table so it matches what the user sees;
                    // the total row stays blank.
                    int index = tableView.getItems().indexOf(row);
                    return new SimpleObjectProperty<>(index >= 0 ? String.valueOf(index + 1) : "");
                });
            } else if ("المادة".equals(header)) {
                clonedCol.setCellValueFactory(cd -> {
                    SubjectRow row = cd.getValue();
                    String subject = row == null ? "" : row.getSubject();
                    return new SimpleObjectProperty<>(
                            getExportSubjectLabel(subject, exportSubjectLabels));
                });
            } else {
                // Other columns read their value through the original column's cell value factory,
                // so counts and percentages match the screen; a failure yields null for that cell.
                clonedCol.setCellValueFactory(cd -> {
                    try {
                        javafx.beans.value.ObservableValue<Object> obs = ((TableColumn<SubjectRow, Object>) originalCol)
                                .getCellObservableValue(cd.getValue());
                        return obs;
                    } catch (Exception ex) {
                        return null;
                    }
                });
            }

            exportTable.getColumns().add(clonedCol);
        }

        // The items are the same SubjectRow objects as the live table, total row included, so the
        // export reads the on-screen values.
        exportTable.getItems().setAll(tableView.getItems());
        return exportTable;
    }

    /**
     * Collects trimmed, non-blank subject names of the shown rows, the total row's label included.
     */
    private List<String> extractSubjectsForExport() {
        List<String> subjects = new ArrayList<>();

        for (SubjectRow row : tableView.getItems()) {
            if (row == null)
                continue;

            String subject = row.getSubject();
            if (subject == null)
                continue;

            subject = subject.trim();
            if (!subject.isEmpty()) {
                subjects.add(subject);
            }
        }

        return subjects;
    }

    /**
     * Looks up nicknames for the given subjects in one query with one placeholder per distinct
     * trimmed name. GROUP BY returns one row per subject, its nickname taken from one of that
     * subject's score rows; a blank nickname, a subject without score rows or a failed query all
     * leave the name mapped to itself.
     */
    private Map<String, String> buildExportSubjectLabelMap(List<String> subjects) {
        Map<String, String> labels = new HashMap<>();

        if (subjects == null || subjects.isEmpty()) {
            return labels;
        }

        LinkedHashSet<String> uniqueSubjects = new LinkedHashSet<>();
        for (String subject : subjects) {
            if (subject == null)
                continue;
            String trimmed = subject.trim();
            if (!trimmed.isEmpty()) {
                uniqueSubjects.add(trimmed);
            }
        }

        if (uniqueSubjects.isEmpty()) {
            return labels;
        }

        // Builds the IN list, for example three subjects give three comma-separated question
        // marks; the early returns above keep the list from being empty.
        StringJoiner placeholders = new StringJoiner(", ");
        for (int i = 0; i < uniqueSubjects.size(); i++) {
            placeholders.add("?");
        }

        String sql = "SELECT TRIM(COALESCE(subject_name, '')) AS subject_name, "
                + "TRIM(COALESCE(subject_nickname, '')) AS subject_nickname "
                + "FROM scores "
                + "WHERE TRIM(COALESCE(subject_name, '')) IN (" + placeholders + ") "
                + "GROUP BY TRIM(COALESCE(subject_name, ''))";

        try (Connection con = SqliteConnection.connect();
                PreparedStatement ps = con.prepareStatement(sql)) {

            int idx = 1;
            for (String subject : uniqueSubjects) {
                ps.setString(idx++, subject);
            }

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String subjectName = rs.getString("subject_name");
                    if (subjectName == null)
                        continue;

                    subjectName = subjectName.trim();
                    if (subjectName.isEmpty())
                        continue;

                    String nickname = rs.getString("subject_nickname");
                    if (nickname != null) {
                        nickname = nickname.trim();
                    }

                    // A blank nickname maps the subject to its own name.
                    labels.put(subjectName, (nickname == null || nickname.isEmpty()) ? subjectName : nickname);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Adds every subject the query did not return, such as the total row's label, mapped to
        // itself.
        for (String subject : uniqueSubjects) {
            labels.putIfAbsent(subject, subject);
        }

        return labels;
    }

    /**
     * Returns the trimmed label from the map, falling back to the trimmed name when the map is
     * null or the label is blank; null or blank names give an empty string.
     */
    private String getExportSubjectLabel(String subjectName, Map<String, String> exportSubjectLabels) {
        if (subjectName == null)
            return "";

        String key = subjectName.trim();
        if (key.isEmpty())
            return "";

        if (exportSubjectLabels == null)
            return key;

        String label = exportSubjectLabels.get(key);
        return (label == null || label.trim().isEmpty()) ? key : label.trim();
    }

    /**
     * Resolves the dashboard inside the runLater block, so a missing dashboard fails on the JavaFX
     * thread rather than in the caller.
     */
    private void showInfoMessage(String title, String message) {
        Platform.runLater(() -> getDashboard().showInfoMessage(title, message));
    }

    /**
     * Same deferred lookup as showInfoMessage; the export failure handler uses it.
     */
    private void showWarningMessage(String title, String message) {
        Platform.runLater(() -> getDashboard().showWarningMessage(title, message));
    }

    /**
     * Fields of the newest schools row used in export headers; each starts empty and stays so when
     * no row is found.
     */
    private static class SchoolInfo {
        String adminName = "";
        String schoolName = "";
        String academicYear = "";
    }

    /**
     * Reads the schools row with the highest school_id; a null column value replaces the empty
     * default.
     */
    private SchoolInfo loadSchoolInfo() {
        SchoolInfo si = new SchoolInfo();

        String sql = "SELECT department AS education_department, school_name, academic_year "
                + "FROM schools ORDER BY school_id DESC LIMIT 1";

        try (Connection con = SqliteConnection.connect();
                PreparedStatement ps = con.prepareStatement(sql);
                ResultSet rs = ps.executeQuery()) {

            if (rs.next()) {
                si.adminName = rs.getString("education_department");
                si.schoolName = rs.getString("school_name");
                si.academicYear = rs.getString("academic_year");
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return si;
    }

    /**
     * Builds the default export file name from the four filter selections as analysis title,
     * semester, period, saf and fasel joined by dashes, each unset part becoming the all label.
     * With the latest-period entry selected, the period text comes from resolveEffectivePeriodId
     * and arabicPeriodLabel instead of the combo text.
     */
    private String buildExportBaseName() {
        // Turns null, blank and the parenthesized all label from selText into the plain all label.
        java.util.function.Function<String, String> clean = s -> {
            if (s == null)
                return "الكل";
            s = s.trim();
            return "(الكل)".equals(s) ? "الكل" : (s.isEmpty() ? "الكل" : s);
        };

        // Strips the semester words and rebuilds a fixed phrase for the first and second semester;
        // any other text is kept after the generic prefix.
        java.util.function.Function<String, String> extractSemester = s -> {
            s = clean.apply(s);
            if ("الكل".equals(s))
                return "الكل";

            String t = s.replace("الفصل", "").replace("الدراسي", "").trim();

            if (t.contains("الأول") || t.contains("الاول")) {
                return "الفصل الدراسي الأول";
            }
            if (t.contains("الثاني")) {
                return "الفصل الدراسي الثاني";
            }
            return "الفصل الدراسي " + t;
        };

        // Checks ordinal words first and then digits, so period text containing only the digit 2
        // maps to the second-period phrase; other text is kept after the generic prefix.
        java.util.function.Function<String, String> extractPeriod = s -> {
            s = clean.apply(s);
            if ("الكل".equals(s))
                return "الكل";

            String t = s.replace("الفترة", "").trim();

            if (t.contains("الأولى") || t.contains("الاولى") || t.contains("الأول") || t.contains("الاول"))
                return "الفترة الأولى";
            if (t.contains("الثانية") || t.contains("الثاني"))
                return "الفترة الثانية";
            if (t.contains("الثالثة") || t.contains("الثالث"))
                return "الفترة الثالثة";
            if (t.contains("النهائية") || t.contains("النهائي"))
                return "الفترة النهائية";

            String n = t.replaceAll("[^0-9]", "").trim();
            if (!n.isEmpty()) {
                if ("1".equals(n))
                    return "الفترة الأولى";
                if ("2".equals(n))
                    return "الفترة الثانية";
                if ("3".equals(n))
                    return "الفترة الثالثة";
            }

            return "الفترة " + t;
        };

        java.util.function.Function<String, String> extractSaf = s -> {
            s = clean.apply(s);
            if ("الكل".equals(s))
                return "الكل";
            String t = s.replace("الصف", "").trim();
            return t.isEmpty() ? s.trim() : t;
        };

        java.util.function.Function<String, String> extractFasel = s -> {
            s = clean.apply(s);
            if ("الكل".equals(s))
                return "الكل";
            String t = s.replace("الفصل", "").trim();
            return t.isEmpty() ? s.trim() : t;
        };

        // These ids feed only the latest-period lookup; the text parts come from the combo items'
        // toString.
        Integer safId = getId(safComboBox.getValue());
        Integer faselId = getId(faselComboBox.getValue());

        Object selectedPeriodObj = periodComboBox.getValue();
        Integer selectedPeriodId = null;
        if (selectedPeriodObj instanceof Period) {
            int pid = ((Period) selectedPeriodObj).getId();
            selectedPeriodId = (pid == 0 ? null : pid);
        }

        // Only consulted when the latest-period entry is selected; a chosen period id comes back
        // unchanged.
        Integer effectivePeriodId = resolveEffectivePeriodId(selectedPeriodId, safId, faselId);

        String periodTxt;
        if (selectedPeriodId == null) {
            periodTxt = arabicPeriodLabel(
                    effectivePeriodId == null ? 0 : effectivePeriodId,
                    loadPeriodNameById(effectivePeriodId));
        } else {
            periodTxt = clean.apply(selText(selectedPeriodObj));
        }

        String semesterVal = "الكل";
        String periodVal = "الكل";

        // Period labels join semester and period with a dash, as arabicPeriodLabel produces them;
        // the left part feeds the semester and the right part the period, while text without a
        // dash feeds both from the whole string.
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

        // selText, clean and the helper's own clean are applied in turn; cleaning twice gives the
        // same result as once.
        String safVal = extractSaf.apply(clean.apply(selText(safComboBox.getValue())));
        String faselVal = extractFasel.apply(clean.apply(selText(faselComboBox.getValue())));

        return "تحليل المواد" +
                " - " + semesterVal +
                " - " + periodVal +
                " - " + safVal +
                " - " + faselVal;
    }

    /**
     * Replaces slash, colon, asterisk, question mark, double quote, angle brackets and pipe with a
     * hyphen, collapses whitespace runs to one space and strips trailing spaces and dots; a null,
     * blank or fully stripped name falls back to a default.
     */
    private static String safeExportFileName(String s) {
        if (s == null || s.trim().isEmpty())
            return "تقرير";
        String x = s.trim();
        x = x.replaceAll("[\\/:*?\"<>|]", "-");
        x = x.replaceAll("\\s+", " ").trim();
        x = x.replaceAll("[\\s.]+$", "");
        return x.isEmpty() ? "تقرير" : x;
    }

    /**
     * Renders a selection as text, turning null and the plain all label into the parenthesized
     * form that the cleaning helpers map back.
     */
    private static String selText(Object v) {
        String s = (v == null) ? "الكل" : String.valueOf(v);
        s = (s == null) ? "" : s.trim();
        if (s.equals("الكل"))
            return "(الكل)";
        return s;
    }

    /**
     * Builds a two-line title: semester, period and academic year on the first line, saf and fasel
     * on the second. Its helpers reduce values to bare ordinal words rather than the full phrases
     * used in the file name, and third-period text maps to the final-period word here.
     */
    private String buildReportTitle(SchoolInfo si) {
        String year = (si == null) ? "" : (si.academicYear == null ? "" : si.academicYear.trim());

        java.util.function.Function<Object, String> selTitle = v -> {
            String s = selText(v);
            if (s == null)
                return "الكل";
            s = s.trim();
            return s.equals("(الكل)") ? "الكل" : s;
        };

        // Unlike the clean in buildExportBaseName, this one does not unwrap the parenthesized
        // label; selTitle does that before values reach it.
        java.util.function.Function<String, String> clean = s -> {
            if (s == null)
                return "الكل";
            s = s.trim();
            return s.isEmpty() ? "الكل" : s;
        };

        java.util.function.Function<String, String> extractSemester = s -> {
            s = clean.apply(s);
            if ("الكل".equals(s))
                return "الكل";

            String t = s.replace("الفصل", "").replace("الدراسي", "").trim();
            if (t.isEmpty())
                t = s.trim();

            if (t.contains("الأول") || t.contains("الاول"))
                return "الأول";
            if (t.contains("الثاني"))
                return "الثاني";
            return t;
        };

        java.util.function.Function<String, String> extractPeriod = s -> {
            s = clean.apply(s);
            if ("الكل".equals(s))
                return "الكل";

            String t = s.replace("الفترة", "").trim();
            if (t.isEmpty())
                t = s.trim();

            if (t.contains("الأولى") || t.contains("الاولى") || t.contains("الأول") || t.contains("الاول"))
                return "الأولى";
            if (t.contains("الثانية") || t.contains("الثاني"))
                return "الثانية";
            if (t.contains("النهائية") || t.contains("النهائي") || t.contains("الثالثة") || t.contains("الثالث"))
                return "النهائية";

            return t;
        };

        java.util.function.Function<String, String> extractSaf = s -> {
            s = clean.apply(s);
            if ("الكل".equals(s))
                return "الكل";
            String t = s.replace("الصف", "").trim();
            return t.isEmpty() ? s.trim() : t;
        };

        java.util.function.Function<String, String> extractFasel = s -> {
            s = clean.apply(s);
            if ("الكل".equals(s))
                return "الكل";
            String t = s.replace("الفصل", "").trim();
            return t.isEmpty() ? s.trim() : t;
        };

        Integer safId = getId(safComboBox.getValue());
        Integer faselId = getId(faselComboBox.getValue());

        Object selectedPeriodObj = periodComboBox.getValue();
        Integer selectedPeriodId = null;
        if (selectedPeriodObj instanceof Period) {
            int pid = ((Period) selectedPeriodObj).getId();
            selectedPeriodId = (pid == 0 ? null : pid);
        }

        Integer effectivePeriodId = resolveEffectivePeriodId(selectedPeriodId, safId, faselId);

        String periodTxt;
        if (selectedPeriodId == null) {
            periodTxt = arabicPeriodLabel(
                    effectivePeriodId == null ? 0 : effectivePeriodId,
                    loadPeriodNameById(effectivePeriodId));
        } else {
            // selTitle strips the parentheses that selText adds to the all label, so the title
            // shows it bare.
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

        // The year is wrapped in left-to-right marks so its digits and separators keep their order
        // inside right-to-left text.
        String line1 = "الفصل الدراسي (" + semesterVal + ")"
                + " - "
                + "الفترة (" + periodVal + ")"
                + " - "
                + "العام \u200E" + year + "\u200E";

        String line2 = "الصف (" + safVal + ")" + " - " + "الفصل (" + faselVal + ")";

        return line1 + "\n" + line2;
    }

    /**
     * Returns a selected id unchanged; otherwise the highest period_id in student_summary,
     * narrowed by saf and fasel. WHERE 1=1 lets each optional filter start with AND, and wasNull
     * turns the MAX over no rows into null.
     */
    private Integer resolveEffectivePeriodId(Integer uiPeriodId, Integer safId, Integer faselId) {
        if (uiPeriodId != null)
            return uiPeriodId;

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
            for (Object p : params)
                ps.setObject(i++, p);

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
     * Returns the trimmed name of the period, or an empty string for null or 0 ids, unknown ids
     * and errors.
     */
    private String loadPeriodNameById(Integer periodId) {
        if (periodId == null || periodId == 0)
            return "";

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
     * Ids 1 to 6 map to fixed labels, three periods per semester. Other ids fall back to reading
     * an English name: Semester 2 Period 1 yields the second-semester, first-period label, while a
     * name matching only one of the two parts is returned unchanged.
     */
    private String arabicPeriodLabel(int periodId, String periodName) {
        return switch (periodId) {
            case 1 -> "الفصل الأول - الفترة الأولى";
            case 2 -> "الفصل الأول - الفترة الثانية";
            case 3 -> "الفصل الأول - الفترة النهائية";
            case 4 -> "الفصل الثاني - الفترة الأولى";
            case 5 -> "الفصل الثاني - الفترة الثانية";
            case 6 -> "الفصل الثاني - الفترة النهائية";
            default -> {
                if (periodName == null)
                    yield "";

                // Lowercased so matching ignores case, for example Term 1 matches the term 1
                // check.
                String n = periodName.toLowerCase();

                String sem = null;
                if (n.contains("semester 1") || n.contains("term 1"))
                    sem = "الفصل الأول";
                else if (n.contains("semester 2") || n.contains("term 2"))
                    sem = "الفصل الثاني";

                String per = null;
                if (n.contains("period 1") || n.contains("p1"))
                    per = "الفترة الأولى";
                else if (n.contains("period 2") || n.contains("p2"))
                    per = "الفترة الثانية";
                else if (n.contains("period 3") || n.contains("p3") || n.contains("final"))
                    per = "الفترة النهائية";

                // Both parts must be found; one alone does not produce a combined label.
                if (sem != null && per != null)
                    yield sem + " - " + per;
                yield periodName;
            }
        };
    }

    /**
     * Throws IllegalStateException when no dashboard instance is active.
     */
    private MainDashboardController getDashboard() {
        MainDashboardController dashboard = MainDashboardController.getActiveInstance();
        if (dashboard == null) {
            throw new IllegalStateException("MainDashboardController is not active.");
        }
        return dashboard;
    }

    /**
     * Picks the warning or info dialog from the title's wording. The dashboard is resolved before
     * runLater, so a missing dashboard throws in the calling thread.
     */
    private void showMessageBox(String title, String message) {
        MainDashboardController dashboard = getDashboard();
        Platform.runLater(() -> {
            if (isWarningTitle(title)) {
                dashboard.showWarningMessage(title, message);
            } else {
                dashboard.showInfoMessage(title, message);
            }
        });
    }

    /**
     * Delegates directly, without runLater, and returns the dashboard's answer.
     */
    private boolean showConfirmMessage(String title, String message) {
        return getDashboard().showConfirmMessage(title, message);
    }

    /**
     * Treats a title as a warning when it contains any of four keywords; a null title is not a
     * warning.
     */
    private boolean isWarningTitle(String title) {
        if (title == null) {
            return false;
        }
        return title.contains("تنبيه")
                || title.contains("تحذير")
                || title.contains("خطأ")
                || title.contains("تعذر");
    }

    /**
     * One table row: a subject with its student count, absent count and a count and percentage
     * property per grade. Table columns bind these properties directly, so setting a value updates
     * the shown cell. Rows made by totalRow carry a flag that the cells and exports use to blank
     * the number and skip coloring.
     */
    public static class SubjectRow {
        private final StringProperty subject = new SimpleStringProperty();
        private final IntegerProperty studentCount = new SimpleIntegerProperty(0);
        private final IntegerProperty absentCount = new SimpleIntegerProperty(0);

        private final Map<String, IntegerProperty> gradeCount = new HashMap<>();
        private final Map<String, DoubleProperty> gradePct = new HashMap<>();

        private final List<String> gradeKeys;
        private boolean totalRow = false;

        /**
         * Uses the full GRADE_DISPLAY_ORDER as keys.
         */
        public SubjectRow(String subject) {
            this(subject, GRADE_DISPLAY_ORDER);
        }

        /**
         * Null or empty keys fall back to GRADE_DISPLAY_ORDER; the keys are copied, so later
         * changes to the caller's list do not reach the row. Every key starts with a zero count
         * and a zero percentage.
         */
        public SubjectRow(String subject, List<String> gradeKeys) {
            this.subject.set(subject);
            List<String> keys = (gradeKeys == null || gradeKeys.isEmpty()) ? GRADE_DISPLAY_ORDER : gradeKeys;
            this.gradeKeys = new ArrayList<>(keys);

            for (String g : this.gradeKeys) {
                gradeCount.put(g, new SimpleIntegerProperty(0));
                gradePct.put(g, new SimpleDoubleProperty(0.0));
            }
        }

        /**
         * Sums counts across the given rows for each of its own keys and recomputes percentages
         * from the sums, so total percentages are weighted by student count: rows with 4 of 10 and
         * 6 of 20 give 10 of 30, which is 33.3%, not the 35% average of the two.
         */
        public static SubjectRow totalRow(List<SubjectRow> visibleRows, List<String> gradeKeys) {
            SubjectRow t = new SubjectRow("المجموع", gradeKeys);
            t.totalRow = true;

            int totalStudents = 0;
            int totalAbsent = 0;
            Map<String, Integer> sums = new HashMap<>();
            for (String g : t.gradeKeys)
                sums.put(g, 0);

            for (SubjectRow r : visibleRows) {
                if (r == null)
                    continue;
                totalStudents += r.getStudentCount();
                totalAbsent += r.getAbsentCount();
                for (String g : t.gradeKeys)
                    sums.put(g, sums.get(g) + r.getCount(g));
            }

            t.setStudentCount(totalStudents);
            t.setAbsentCount(totalAbsent);
            for (String g : t.gradeKeys)
                t.setCount(g, sums.get(g));

            t.recalcPercentages();
            return t;
        }

        public boolean isTotalRow() {
            return totalRow;
        }

        public String getSubject() {
            return subject.get();
        }

        public StringProperty subjectProperty() {
            return subject;
        }

        public int getStudentCount() {
            return studentCount.get();
        }

        public IntegerProperty studentCountProperty() {
            return studentCount;
        }

        /**
         * Negative values are clamped to 0, as in the other setters.
         */
        public void setStudentCount(int v) {
            studentCount.set(Math.max(0, v));
        }

        public int getAbsentCount() {
            return absentCount.get();
        }

        public IntegerProperty absentCountProperty() {
            return absentCount;
        }

        public void setAbsentCount(int v) {
            absentCount.set(Math.max(0, v));
        }

        /**
         * Unknown grades read as 0 without creating a property, unlike countProperty.
         */
        public int getCount(String grade) {
            IntegerProperty p = gradeCount.get(grade);
            return p == null ? 0 : p.get();
        }

        public void setCount(String grade, int v) {
            countProperty(grade).set(Math.max(0, v));
        }

        /**
         * Creates a zero property on first use, so a column bound to a grade the row lacks still
         * gets a live property.
         */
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
         * Recomputes count times 100 divided by the student count for each key, so 7 of 9 gives
         * 77.777...; with no students every percentage is 0 instead of a division by zero. Grades
         * added later through countProperty are outside gradeKeys and are not recomputed.
         */
        public void recalcPercentages() {
            int total = Math.max(0, getStudentCount());
            for (String g : gradeKeys) {
                double pct = (total <= 0) ? 0.0 : (getCount(g) * 100.0 / total);
                pctProperty(g).set(pct);
            }
        }
    }
}
