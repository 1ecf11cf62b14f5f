/*
 * Drives a JavaFX screen that lists students' results for a chosen period, saf and fasel, with one
 * dynamic column per subject and a final overall column, and exports the same view to PDF or DOCX.
 * SQLite queries fill Student rows and several maps keyed by student id. Cell renderers read those
 * maps through bindings that the shared renderTick counter invalidates. Filter handlers share the
 * updatingFilters flag so that programmatic combo resets never trigger reloads. Each selection
 * change refreshes the dependent combos and the subject columns before reloading rows, and view
 * mode, column pinning and colouring persist in user preferences.
 */
package controllers;

import helpers.ExportComputationUtil;
import helpers.Fasel;
import helpers.PdfExportUtil.GeneralAcademicPdf;
import helpers.Period;
import helpers.Saf;
import helpers.Student;
import helpers.UnifiedExportData;
import helpers.WordExportUtil.GeneralAcademicWord;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Function;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.css.PseudoClass;
import javafx.event.Event;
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
import javafx.scene.control.ListCell;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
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
 * Controller created by FXML loading. All state lives in instance fields that initialize fills in
 * a fixed order and that the filter, menu and export handlers later read on the JavaFX thread.
 */
public class GeneralAcademicController implements Initializable {

    @FXML private Label stageLabel;
    @FXML private Label schoolNameInfo;

    @FXML private ComboBox<Period> periodComboBox;
    @FXML private ComboBox<Saf> safComboBox;
    @FXML private ComboBox<Fasel> faselComboBox;
    /**
     * Optional in the FXML: every use of gradeComboBox checks for null first, so the screen still
     * loads and exports without a grade filter.
     */
    @FXML private ComboBox<String> gradeComboBox; // فلترة حسب التقدير العام (student_summary.grade)

    @FXML private TableView<Student> tableView;

    /**
     * Ordered subject key to column map. The key is the trimmed subject name used to look up
     * scores and grades on Student. Insertion order comes from loadSubjectMetaOrdered and is
     * reused for table column order, the menu grid and export order.
     */
    private final Map<String, TableColumn<Student, Double>> subjectColumns = new LinkedHashMap<>();
    /**
     * Created once by ensureGpaColumn and reused across subject rebuilds, so its cell factory and
     * binding are set up only one time; it is always moved back to the last position.
     */
    private TableColumn<Student, Number> gpaColumn;
    /**
     * GPA values shown in the overall column for the rows currently in the table. The map is
     * rebuilt on every load and on mode or visibility changes, and the column binding reads it
     * when renderTick changes.
     */
    private final Map<Integer, Double> gpaByStudentId = new HashMap<>();
    /**
     * GPA read from student_summary for every loaded student, including rows later removed by the
     * grade filter. A missing key means the database value was NULL, which drives the incomplete
     * state and the incomplete filter option.
     */
    private final Map<Integer, Double> storedGpaByStudentId = new HashMap<>();
    /**
     * Overall grade per student after normalizeStoredGrade, so a blank database value is stored as
     * null and spelling variants of the same grade compare equal.
     */
    private final Map<Integer, String> storedOverallGradeByStudentId = new HashMap<>();
    /**
     * Period whose rows are on screen, set at the end of each load; isIncompleteOverall reads it
     * to decide whether the incomplete label may appear.
     */
    private Integer currentEffectivePeriodId;

    /**
     * Stage of the most recent school row. Zero means no stage is known, and every query then
     * skips its stage condition instead of filtering on stage 0.
     */
    private int currentStageId = 0;
    /**
     * Its id 0 makes getId return null, which the queries read as no fasel filter.
     */
    private static final Fasel ALL_FASEL = new Fasel(0, "الكل");

    /**
     * True while code changes combo items or selections itself; each combo onAction returns early
     * while it is set, so resets do not cascade into reloads.
     */
    private boolean updatingFilters = false;

    private enum ViewMode { SCORES, PERCENT, GRADE }
    /**
     * Chooses what subject cells show: raw score, score as a percentage of the subject max, or the
     * stored grade text. It is restored from preferences in initialize.
     */
    private ViewMode viewMode = ViewMode.SCORES;

    /**
     * Counter that every cell binding depends on. Incrementing it forces all visible cells to
     * recompute even though the maps they read are not observable.
     */
    private final IntegerProperty renderTick = new SimpleIntegerProperty(0);
    /**
     * Effective maximum score per subject key, either 60 or 100, rebuilt on every subject refresh
     * and used for percentages and export metadata.
     */
    private final Map<String, Double> subjectMaxByKey = new HashMap<>();

    /**
     * Keys below are fixed strings, so view mode, pins and colouring are shared across all
     * periods, safs and fasels rather than stored per selection.
     */
    private final Preferences prefs = Preferences.userNodeForPackage(GeneralAcademicController.class);
    private String viewModeKey() { return "GA_VIEW_MODE"; }
    private String pinnedKey() { return "GA_PINNED_GLOBAL"; }
    private String hiddenKey() { return "GA_HIDDEN_GLOBAL"; }
    private String colorKey() { return "GA_COLORIZE"; }
    /**
     * When false, applyColorByGrade and applySpecialStateColor remove the colour classes but add
     * none, so cells show plain text.
     */
    private boolean colorize = true;
    /**
     * Cached highest period_id in scores, read once at startup and used as the last fallback when
     * no period is selected and no summary period matches the filters.
     */
    private Integer lastPeriodId;

    private RadioMenuItem miScores;
    private RadioMenuItem miPercent;
    private RadioMenuItem miGrade;

    /**
     * Icons of the subject grid most recently built for the menu, keyed by column, so show all or
     * hide all can update the open menu without rebuilding it.
     */
    private final Map<TableColumn<Student, Double>, StackPane> subjectMenuIcons = new HashMap<>();
    /**
     * CSS pseudo class toggled on the circle icon to style subjects whose column is visible.
     */
    private static final PseudoClass SUBJECT_MENU_ON = PseudoClass.getPseudoClass("on");

    // =========================
    // 🔵 بداية تهيئة شاشة المعدل الاكاديمي (initialize)
    // =========================
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Index and name columns must exist before subject columns are added, because subject
        // columns and the GPA column are appended after them.
        initTableStaticColumns();
        initGradeComboBoxDisplay();

        // Read before any filter work because resolveEffectivePeriodId may fall back to it during
        // the first subject and data loads below.
        lastPeriodId = loadLastPeriodId();

        // The stage id has to be known before any list or data query runs, since each of them
        // appends a stage condition when it is nonzero.
        currentStageId = loadStageId(getCurrentSchoolId());

        // رسالة الجدول الفارغ (تُستبدل برسالة التحميل أثناء جلب البيانات)
        Label empty = new Label("لا يوجد بيانات لعرضها");
        empty.setStyle("-fx-font-size: 15px; -fx-text-fill: #b8c2cc; -fx-font-weight: bold;");
        // Placeholder shown when the table has no rows; loadTableDataAsync replaces it with a
        // loading label and then restores an equivalent one.
        tableView.setPlaceholder(empty);

        // مهم: لا نستخدم Platform.runLater هنا
        withFilterUpdate(() -> {
            // Periods are filled first because reloadSafs and reloadFasels read the selected
            // period to limit their lists.
            periodComboBox.getItems().setAll(loadPeriodsWithAll());
            periodComboBox.getSelectionModel().selectFirst();

            if (gradeComboBox != null) {
                // Starts with only the all option; the real grade options are filled by
                // refreshGradeFilterItemsFromLoadedData after the first load.
                gradeComboBox.getItems().setAll("الكل");
                gradeComboBox.getSelectionModel().selectFirst();
            }

            // Any stored value other than PERCENT or GRADE, including a missing one, falls back to
            // SCORES.
            String saved = prefs.get(viewModeKey(), "SCORES");
            if ("PERCENT".equals(saved)) viewMode = ViewMode.PERCENT;
            else if ("GRADE".equals(saved)) viewMode = ViewMode.GRADE;
            else viewMode = ViewMode.SCORES;

            colorize = prefs.getBoolean(colorKey(), true);

            // Safs must be reloaded before fasels, because reloadFasels reads the saf selection
            // that reloadSafs has just reset.
            reloadSafs();
            reloadFasels();

            updateStageLabel();
            // Forced rebuild creates the subject columns, fills subjectMaxByKey, adds the GPA
            // column and applies any pinned visibility before the first rows arrive.
            rebuildSubjectColumns();
        });

        // Built after columns exist so syncMenuMode can mark the mode restored above; the subject
        // grid itself is rebuilt each time that submenu opens.
        initColumnMenu();
        // Handlers are attached only after the combos hold their initial values, so the setup
        // above cannot trigger partial reloads.
        wireFilters();

        // Runs synchronously with the values set above.
        loadTableData(); // يعتمد على القيم التي تم ضبطها أعلاه
    }

    // =========================
    // 🔵 بداية ربط فلاتر الشاشة (wireFilters)
    // =========================
    private void wireFilters() {
        // A period change cascades: saf and fasel lists are rebuilt for the new period and reset
        // to their all entries before the subject columns and rows are refreshed.
        periodComboBox.setOnAction(e -> {
            if (updatingFilters) return;

            // One-element arrays carry values out of the lambda, because locals captured by a
            // lambda must be effectively final.
            final Integer[] effectivePeriodId = new Integer[1];
            final Integer[] safId = new Integer[1];
            final Integer[] faselId = new Integer[1];

            // Reloading inside the guard resets saf and fasel selections without firing their own
            // handlers, which would otherwise load the table two extra times.
            withFilterUpdate(() -> {
                reloadSafs();
                reloadFasels();

                safId[0] = getId(safComboBox.getValue());
                faselId[0] = getId(faselComboBox.getValue());
                // The ids are read after the reload, so they reflect the reset selections; with
                // the all entries selected both are null and resolveEffectivePeriodId sees only
                // the period choice.
                effectivePeriodId[0] = resolveEffectivePeriodId(getId(periodComboBox.getValue()), safId[0], faselId[0]);

                // Not forced, so columns are rebuilt only when the ordered subject key list
                // differs, while the effective maxima are always recomputed.
                refreshSubjectColumnsIfNeeded(false, effectivePeriodId[0], safId[0], faselId[0]);
            });

            // Runs outside the guard, with the same resolved ids used for the columns, so the rows
            // and columns describe one selection.
            loadTableData(effectivePeriodId[0], safId[0], faselId[0]);
        });

        // A saf change keeps the period and rebuilds only the fasel list, which depends on the
        // chosen saf.
        safComboBox.setOnAction(e -> {
            if (updatingFilters) return;

            final Integer[] effectivePeriodId = new Integer[1];
            final Integer[] safId = new Integer[1];
            final Integer[] faselId = new Integer[1];

            withFilterUpdate(() -> {
                reloadFasels();

                safId[0] = getId(safComboBox.getValue());
                faselId[0] = getId(faselComboBox.getValue());
                effectivePeriodId[0] = resolveEffectivePeriodId(getId(periodComboBox.getValue()), safId[0], faselId[0]);

                refreshSubjectColumnsIfNeeded(false, effectivePeriodId[0], safId[0], faselId[0]);
            });

            loadTableData(effectivePeriodId[0], safId[0], faselId[0]);
        });

        // A fasel change resets no other combo, so the ids can be resolved before the guarded
        // column refresh.
        faselComboBox.setOnAction(e -> {
            if (updatingFilters) return;

            final Integer safId = getId(safComboBox.getValue());
            final Integer faselId = getId(faselComboBox.getValue());
            final Integer effectivePeriodId = resolveEffectivePeriodId(getId(periodComboBox.getValue()), safId, faselId);

            withFilterUpdate(() -> refreshSubjectColumnsIfNeeded(false, effectivePeriodId, safId, faselId));

            loadTableData(effectivePeriodId, safId, faselId);
        });

        if (gradeComboBox != null) {
            // Changing only the grade filter leaves the subject columns as they are and reloads
            // rows with the current period, saf and fasel.
            gradeComboBox.setOnAction(e -> {
                if (updatingFilters) return;
                // إعادة تحميل الجدول مع تطبيق فلتر التقدير المختار
                loadTableData();
            });
        }
    }

    /**
     * The finally block clears the flag even if the action throws, so a failed reload cannot leave
     * every filter handler disabled.
     */
    private void withFilterUpdate(Runnable r) {
        updatingFilters = true;
        try { r.run(); } finally { updatingFilters = false; }
    }

    /**
     * Both cells render the raw string and clear text for empty cells, so a reused cell never
     * keeps an old grade label.
     */
    private void initGradeComboBoxDisplay() {
        if (gradeComboBox == null) return;
        gradeComboBox.setButtonCell(new ListCell<>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item);
            }
        });
        gradeComboBox.setCellFactory(cb -> new ListCell<>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item);
            }
        });
    }

    /**
     * Maps the all or latest sentinels to null: Period id -1, Saf id 0 and Fasel id 0 all return
     * null, which the queries treat as no filter. Any other object type also yields null.
     */
    private Integer getId(Object o) {
        if (o == null) return null;
        if (o instanceof Period) return ((Period) o).getId() == -1 ? null : ((Period) o).getId();
        if (o instanceof Saf) return ((Saf) o).getId() == 0 ? null : ((Saf) o).getId();
        if (o instanceof Fasel) return ((Fasel) o).getId() == 0 ? null : ((Fasel) o).getId();
        return null;
    }

    // =========================
    // 🔵 بداية حل معرف الفترة الفعلي (resolveEffectivePeriodId)
    // =========================
    private Integer resolveEffectivePeriodId(Integer requestedPeriodId, Integer safId, Integer faselId) {
        // An explicit period always wins. With none, the newest period that has summary rows under
        // the same saf, fasel and stage filters is used, and only then the latest period found in
        // scores.
        if (requestedPeriodId != null) return requestedPeriodId;

        Integer latest = findLatestPeriodIdWithData(safId, faselId);
        if (latest != null) return latest;

        // fallback: آخر فترة في جدول الدرجات
        return lastPeriodId != null ? lastPeriodId : loadLastPeriodId();
    }

    /**
     * An aggregate query without GROUP BY always returns one row, so an empty match comes back as
     * a NULL pid, which wasNull turns into a null result.
     */
    private Integer findLatestPeriodIdWithData(Integer safId, Integer faselId) {
        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList<>();

        // The safs join exists only so the stage condition can filter by the saf's stage.
        sql.append("SELECT MAX(ss.period_id) AS pid ")
                .append("FROM student_summary ss ")
                .append("JOIN safs sa ON sa.saf_id = ss.saf_id ")
                .append("WHERE 1 = 1 ");

        if (safId != null) { sql.append("AND ss.saf_id = ? "); params.add(safId); }
        if (faselId != null) { sql.append("AND ss.fasel_id = ? "); params.add(faselId); }
        if (currentStageId != 0) { sql.append("AND sa.stage_id = ? "); params.add(currentStageId); }

        try (Connection con = SqliteConnection.connect()) {
            try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
                bindParams(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        int pid = rs.getInt("pid");
                        return rs.wasNull() ? null : pid;
                    }
                }
            }
        } catch (SQLException e) {
            // On failure the error is printed and null is returned, so resolveEffectivePeriodId
            // moves on to its fallback.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns 0 without querying when the school id is zero or negative, and also when no row
     * matches or the query fails; 0 later disables stage filtering.
     */
    private int loadStageId(int schoolId) {
        if (schoolId <= 0) return 0;
        String sql = "SELECT stage_id AS sid FROM schools WHERE school_id = ?";
        try (Connection con = SqliteConnection.connect();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, schoolId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt("sid") : 0;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Selecting the first entry always picks Saf.ALL, because loadSafsWithAll inserts it ahead of
     * the queried safs.
     */
    private void reloadSafs() {
        Integer periodId = getId(periodComboBox.getValue());
        safComboBox.getItems().setAll(loadSafsWithAll(periodId));
        safComboBox.getSelectionModel().selectFirst();
    }

    private void reloadFasels() {
        Integer periodId = getId(periodComboBox.getValue());
        Saf safObj = safComboBox.getValue();
        // Reads the raw id rather than getId, because id 0 must reach the disabled branch below
        // instead of becoming null.
        int rawSafId = (safObj == null) ? 0 : safObj.getId();

        // With all safs selected the fasel combo holds only the all entry and is disabled, since
        // fasels are listed per saf.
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
     * Clearing first removes every column, including any subject or GPA column, so this runs only
     * at startup, before dynamic columns are added.
     */
    private void initTableStaticColumns() {
        tableView.getColumns().clear();

        TableColumn<Student, Number> indexCol = new TableColumn<>("الرقم");
        // The index value is set by loadTableDataAsync after grade filtering, so numbering stays
        // continuous for the visible rows; sorting is off to keep that order.
        indexCol.setCellValueFactory(data -> data.getValue().indexProperty());
        indexCol.setPrefWidth(50);
        indexCol.setStyle("-fx-alignment: CENTER; -fx-font-weight: bold;");
        indexCol.setSortable(false);

        TableColumn<Student, String> nameCol = new TableColumn<>("اسم الطالب/ة");
        nameCol.setCellValueFactory(data -> data.getValue().studentNameProperty());
        nameCol.setPrefWidth(182);
        nameCol.setStyle("-fx-alignment: CENTER-LEFT;");
        nameCol.setSortable(false);

        tableView.getColumns().addAll(indexCol, nameCol);
    }

    /**
     * Column changes must run on the JavaFX thread, so a call from another thread is re-posted
     * with Platform.runLater and returns at once.
     */
    private void ensureGpaColumn() {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::ensureGpaColumn);
            return;
        }
        if (gpaColumn == null) {
            gpaColumn = new TableColumn<>("المعدل");
            gpaColumn.setPrefWidth(90);
            gpaColumn.setStyle("-fx-alignment: CENTER;");
            gpaColumn.setSortable(false);

            // The only dependency is renderTick, so the value is looked up in gpaByStudentId again
            // only when recomputeDisplayedGpaForCurrentRows or a new cell asks for it.
            gpaColumn.setCellValueFactory(cellData ->
                    Bindings.createObjectBinding(() -> {
                        Student st = cellData.getValue();
                        if (st == null) return null;
                        Double v = gpaByStudentId.get(st.getStudentId());
                        return (v == null) ? null : v;
                    }, renderTick)
            );

            gpaColumn.setCellFactory(tc -> new TableCell<Student, Number>() {
                @Override
                protected void updateItem(Number item, boolean empty) {
                    super.updateItem(item, empty);
                    // Cells are reused while scrolling, so text, style and every grade class are
                    // reset before the new item is drawn.
                    setText(null);
                    setStyle("-fx-alignment: CENTER;");
                    getStyleClass().removeAll(
                            "ga-cell-verygood", "ga-cell-vgood", "ga-cell-good", "ga-cell-mid", "ga-cell-bad",
                            "ga-cell-absent", "ga-cell-dash"
                    );
                    if (empty) return;

                    Student st = getTableRow() == null ? null : (Student) getTableRow().getItem();

                    // With no GPA, the cell shows the incomplete label only when
                    // isIncompleteOverall holds, meaning a final period with no grade; otherwise
                    // it shows a dash.
                    if (item == null) {
                        if (isIncompleteOverall(st)) {
                            setText("غير مكتمل");
                            applySpecialStateColor(this, "غير مكتمل");
                        } else {
                            setText("-");
                            getStyleClass().add("ga-cell-dash");
                        }
                        return;
                    }

                    double pct = item.doubleValue();

                    // In grade mode the stored overall grade is shown as text instead of the
                    // number, and a student with no grade in a final period shows the incomplete
                    // label.
                    if (viewMode == ViewMode.GRADE) {
                        String g = (st == null) ? null : storedOverallGradeByStudentId.get(st.getStudentId());
                        g = normalizeStoredGrade(g);
                        if ((g == null || g.isEmpty()) && isIncompleteOverall(st)) {
                            setText("غير مكتمل");
                            applySpecialStateColor(this, "غير مكتمل");
                        } else {
                            setText((g == null || g.isEmpty()) ? "-" : g);
                            applyColorByGrade(this, g);
                        }
                    } else {
                        // The stored value is shown unchanged in both score and percent modes,
                        // formatted to at most two decimals without a percent sign; colour follows
                        // the overall grade.
                        setText(formatSmartNoRound(pct));

                        String overallGrade = (st == null) ? null : normalizeStoredGrade(storedOverallGradeByStudentId.get(st.getStudentId()));
                        if ((overallGrade == null || overallGrade.isEmpty()) && isIncompleteOverall(st)) {
                            applySpecialStateColor(this, "غير مكتمل");
                        } else {
                            applyColorByGrade(this, overallGrade);
                        }
                    }
                }
            });
        }

        gpaColumn.setText("المعدل");

        // Removing and re-adding puts the GPA column last, for example after subject columns were
        // appended behind it; if it is already last, nothing changes.
        if (tableView.getColumns().isEmpty() || tableView.getColumns().get(tableView.getColumns().size() - 1) != gpaColumn) {
            tableView.getColumns().remove(gpaColumn);
            tableView.getColumns().add(gpaColumn);
        }
    }

    // =========================
    // 🔵 بداية جلب المواد الديناميكية وإنشاء أعمدتها (rebuildSubjectColumns)
    // =========================
    private void rebuildSubjectColumns() {
        refreshSubjectColumnsIfNeeded(true);
    }

    /**
     * Resolves the ids from the current combo values, for callers such as initialize that have no
     * ids at hand.
     */
    private void refreshSubjectColumnsIfNeeded(boolean forceRebuild) {
        Integer safId = getId(safComboBox.getValue());
        Integer faselId = getId(faselComboBox.getValue());
        Integer periodId = resolveEffectivePeriodId(getId(periodComboBox.getValue()), safId, faselId);

        refreshSubjectColumnsIfNeeded(forceRebuild, periodId, safId, faselId);
    }

    /**
     * Loads subject keys with their highest observed scores, refreshes the maxima, and rebuilds
     * columns only when forced or when the ordered key list changed.
     */
    private void refreshSubjectColumnsIfNeeded(boolean forceRebuild, Integer periodId, Integer safId, Integer faselId) {
        List<SubjectMeta> metas = loadSubjectMetaOrdered(periodId, safId, faselId);

        List<String> keys = new ArrayList<>();
        Map<String, Double> dbMax = new HashMap<>();
        for (SubjectMeta m : metas) {
            // Null or blank keys are skipped, so no column ever gets an empty header.
            if (m == null || m.key == null) continue;
            String k = m.key.trim();
            if (k.isEmpty()) continue;
            keys.add(k);
            dbMax.put(k, m.observedMax);
        }

        // Refreshed even when the columns stay, because a new period can move a subject between 60
        // and 100 points, which changes every percentage.
        subjectMaxByKey.clear();
        subjectMaxByKey.putAll(buildEffectiveMaxByKey(periodId, keys, dbMax));

        List<String> currentKeys = new ArrayList<>(subjectColumns.keySet());
        // Compares ordered lists, so the same subjects arriving in a different order still trigger
        // a rebuild.
        if (!forceRebuild && currentKeys.equals(keys)) {
            ensureGpaColumn();
            return;
        }

        // The GPA column comes out first so new subject columns are appended after the name
        // column; ensureGpaColumn puts it back at the end.
        if (gpaColumn != null) tableView.getColumns().remove(gpaColumn);

        // Removes only the dynamic subject columns; the index and name columns stay in place.
        tableView.getColumns().removeIf(col -> subjectColumns.containsValue(col));
        subjectColumns.clear();

        for (String subjectKey : keys) {
            TableColumn<Student, Double> col = new TableColumn<>(subjectKey);
            col.setMinWidth(70);
            col.setPrefWidth(widthForSubjectColumn(subjectKey));

            // Depends on that student's score property and on renderTick, so the cell redraws when
            // the score changes or when view mode or visibility forces a refresh.
            col.setCellValueFactory(data -> Bindings.createObjectBinding(() -> {
                Student st = data.getValue();
                return (st == null) ? null : st.subjectScoreProperty(subjectKey).getValue();
            }, data.getValue().subjectScoreProperty(subjectKey), renderTick));

            col.setCellFactory(tc -> new TableCell<Student, Double>() {
                @Override
                protected void updateItem(Double item, boolean empty) {
                    super.updateItem(item, empty);
                    setText(null);
                    setStyle("-fx-alignment: CENTER;");
                    getStyleClass().removeAll(
                            "ga-cell-verygood", "ga-cell-vgood", "ga-cell-good", "ga-cell-mid", "ga-cell-bad",
                            "ga-cell-absent", "ga-cell-dash"
                    );
                    if (empty) return;

                    // Grade and score are read from the row's Student rather than only from the
                    // cell item, because grade mode needs the stored grade even when the score is
                    // null.
                    Student st = getTableRow() == null ? null : (Student) getTableRow().getItem();
                    if (st == null) return;

                    // In grade mode an absent grade shows the absent label, any other stored grade
                    // shows as text with its colour, and a missing grade shows a dash.
                    String storedGrade = normalizeStoredGrade(st.subjectGradeProperty(subjectKey).getValue());
                    if (viewMode == ViewMode.GRADE) {
                        if (isAbsentStoredGrade(storedGrade)) {
                            setText("غائب");
                            applySpecialStateColor(this, "غائب");
                            return;
                        }
                        if (storedGrade != null && !storedGrade.isEmpty()) {
                            setText(storedGrade);
                            applyColorByGrade(this, storedGrade);
                        } else {
                            setText("-");
                            getStyleClass().add("ga-cell-dash");
                        }
                        return;
                    }

                    Double sc = st.subjectScoreProperty(subjectKey).getValue();
                    // A missing score shows the absent label when the stored grade marks absence,
                    // otherwise a dash.
                    if (sc == null) {
                        if (isAbsentStoredGrade(storedGrade)) {
                            setText("غائب");
                            applySpecialStateColor(this, "غائب");
                        } else {
                            setText("-");
                            getStyleClass().add("ga-cell-dash");
                        }
                        return;
                    }

                    // Example with a 60-point subject: a score of 45 gives 75 in percent mode,
                    // while score mode shows 45.
                    double pct = GeneralAcademicController.this.percentOfSubject(sc, subjectKey);

                    if (viewMode == ViewMode.PERCENT) setText(formatPercentNoRound(pct));
                    else setText(formatSmartNoRound(sc));

                    // Colour always follows the stored grade, not the number, so a score of 45
                    // with a stored good grade gets the good class in every mode.
                    if (isAbsentStoredGrade(storedGrade)) applySpecialStateColor(this, "غائب");
                    else applyColorByGrade(this, storedGrade);
                }
            });

            col.setVisible(true);
            col.setStyle("-fx-alignment: CENTER;");

            // Registered under its trimmed key, so visibility, pins, averages and exports can all
            // find it by subject name.
            subjectColumns.put(subjectKey, col);
            tableView.getColumns().add(col);
        }

        // Pins are applied last because every new column starts visible; a pinned hidden list then
        // hides the matching columns again.
        ensureGpaColumn();
        applyPinnedVisibility();
    }

    /**
     * Width grows with the trimmed title length: up to 8 characters gives 70, 9 to 14 gives 90,
     * and longer titles get 110.
     */
    private double widthForSubjectColumn(String subjectKey) {
        if (subjectKey == null) return 70;
        int len = subjectKey.trim().length();
        if (len <= 8) return 70;
        if (len <= 14) return 90;
        return 110;
    }

    // =========================
    // 🔵 بداية قائمة خيارات طرق عرض البيانات (initColumnMenu)
    // =========================
    private void initColumnMenu() {
        // The table's context menu holds three parts: the exclusive view mode choices, the subject
        // visibility submenu with pin actions, and the export submenu.
        ContextMenu menu = new ContextMenu();
        menu.getStyleClass().add("ga-vmenu");

        MenuItem viewHeader = new MenuItem("طريقة عرض البيانات");
        viewHeader.setGraphic(icon("🔁"));
        viewHeader.getStyleClass().add("ga-vmenu-header");

        // One ToggleGroup keeps exactly one of the three mode items selected.
        ToggleGroup modeGroup = new ToggleGroup();
        miScores = new RadioMenuItem("درجات");
        miScores.setGraphic(icon("▦"));
        miScores.setToggleGroup(modeGroup);

        miPercent = new RadioMenuItem("نسبة");
        miPercent.setGraphic(icon("％"));
        miPercent.setToggleGroup(modeGroup);

        miGrade = new RadioMenuItem("تقدير");
        miGrade.setGraphic(icon("★"));
        miGrade.setToggleGroup(modeGroup);

        // Each mode handler returns early if the mode is unchanged; otherwise it saves the mode,
        // syncs the radio items and bumps renderTick through the recompute so every cell redraws
        // in the new format.
        miScores.setOnAction(e -> {
            if (viewMode == ViewMode.SCORES) return;
            viewMode = ViewMode.SCORES;
            prefs.put(viewModeKey(), "SCORES");
            syncMenuMode();
            recomputeDisplayedGpaForCurrentRows();
        });
        miPercent.setOnAction(e -> {
            if (viewMode == ViewMode.PERCENT) return;
            viewMode = ViewMode.PERCENT;
            prefs.put(viewModeKey(), "PERCENT");
            syncMenuMode();
            recomputeDisplayedGpaForCurrentRows();
        });
        miGrade.setOnAction(e -> {
            if (viewMode == ViewMode.GRADE) return;
            viewMode = ViewMode.GRADE;
            prefs.put(viewModeKey(), "GRADE");
            syncMenuMode();
            recomputeDisplayedGpaForCurrentRows();
        });

        Menu columnsMenu = new Menu("اختيار المواد");
        columnsMenu.setGraphic(icon("☰"));

        MenuItem showAll = new MenuItem("إظهار الكل");
        showAll.setGraphic(icon("✓"));

        MenuItem hideAll = new MenuItem("إخفاء الكل");
        hideAll.setGraphic(icon("🚫"));

        // Shows every subject column, refreshes any open grid icons and, only while pinning is on,
        // saves the new state so the pin follows the change.
        showAll.setOnAction(e -> {
            for (TableColumn<Student, Double> c : subjectColumns.values()) c.setVisible(true);
            updateOpenSubjectMenuIcons();
            if (prefs.getBoolean(pinnedKey(), false)) savePinnedVisibility();
            recomputeDisplayedGpaForCurrentRows();
        });

        hideAll.setOnAction(e -> {
            for (TableColumn<Student, Double> c : subjectColumns.values()) c.setVisible(false);
            updateOpenSubjectMenuIcons();
            if (prefs.getBoolean(pinnedKey(), false)) savePinnedVisibility();
            recomputeDisplayedGpaForCurrentRows();
        });

        MenuItem pinNow = new MenuItem("تثبيت الخيارات الحالية");
        pinNow.setGraphic(icon("📌"));
        // Pinning saves the currently hidden subjects and switches pinning on for later rebuilds.
        pinNow.setOnAction(e -> savePinnedVisibility());

        MenuItem unpin = new MenuItem("إلغاء التثبيت");
        unpin.setGraphic(icon("🔓"));
        unpin.setOnAction(e -> clearPinnedVisibility());

        columnsMenu.getItems().addAll(showAll, hideAll, new SeparatorMenuItem(), pinNow, unpin, new SeparatorMenuItem());
        // The grid is rebuilt each time the submenu opens so it lists the current subjects and
        // visibility. SeparatorMenuItem extends CustomMenuItem, which is why it is excluded from
        // removal.
        columnsMenu.setOnShowing(ev -> {
            columnsMenu.getItems().removeIf(x -> x instanceof CustomMenuItem && !(x instanceof SeparatorMenuItem));
            columnsMenu.getItems().add(createSubjectsGridItem());
        });

        Menu exportMenu = new Menu("تصدير");
        exportMenu.setGraphic(icon("⎙"));

        MenuItem exportPdf = new MenuItem("تصدير PDF");
        exportPdf.setGraphic(icon("⧉"));
        exportPdf.setOnAction(e -> exportGeneralAcademicPdf());

        MenuItem exportWord = new MenuItem("تصدير Word");
        exportWord.setGraphic(icon("✎"));
        exportWord.setOnAction(e -> exportGeneralAcademicWord());

        exportMenu.getItems().addAll(exportPdf, new SeparatorMenuItem(), exportWord);

        menu.getItems().setAll(
                viewHeader,
                miScores, miPercent, miGrade,
                new SeparatorMenuItem(),
                columnsMenu,
                new SeparatorMenuItem(),
                exportMenu
        );

        // Called again on every context menu request, so the radio items always match viewMode.
        syncMenuMode();
        tableView.setContextMenu(menu);
        tableView.setOnContextMenuRequested(e -> syncMenuMode());
    }

    /**
     * Clears the icon map first so only the newest grid's icons are tracked. Subjects fill two per
     * row: five subjects land in rows 0, 0, 1, 1 and 2.
     */
    private CustomMenuItem createSubjectsGridItem() {
        subjectMenuIcons.clear();
        GridPane grid = new GridPane();
        grid.getStyleClass().add("ga-subjects-grid");
        grid.setHgap(10);
        grid.setVgap(6);

        int colIndex = 0;
        int rowIndex = 0;

        for (Map.Entry<String, TableColumn<Student, Double>> entry : subjectColumns.entrySet()) {
            String key = entry.getKey();
            TableColumn<Student, Double> col = entry.getValue();

            Node cell = createSubjectCell(key, col);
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

        // Hide on click is off so several subjects can be toggled without the menu closing after
        // each click.
        CustomMenuItem item = new CustomMenuItem(sp, false);
        item.setHideOnClick(false);
        return item;
    }

    /**
     * Builds one row of the grid; a click flips the column's visibility, updates the icon,
     * re-saves pins when pinning is on and recomputes the GPA view.
     */
    private Node createSubjectCell(String title, TableColumn<Student, Double> col) {
        Label text = new Label(title);
        text.getStyleClass().add("ga-subject-text");

        StackPane icon = createCircleCheckIcon(col.isVisible());
        updateSubjectMenuIcon(icon, col.isVisible());
        subjectMenuIcons.put(col, icon);

        BorderPane cell = new BorderPane();
        cell.getStyleClass().add("ga-subject-row");
        cell.setPadding(new Insets(2, 6, 2, 6));
        // Right to left orientation mirrors the BorderPane, so the icon placed with setLeft
        // appears on the right of the label, matching Arabic reading order.
        cell.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        cell.setLeft(icon);
        cell.setCenter(text);

        cell.setOnMouseClicked(e -> {
            boolean newV = !col.isVisible();
            col.setVisible(newV);
            updateSubjectMenuIcon(icon, newV);

            if (prefs.getBoolean(pinnedKey(), false)) savePinnedVisibility();
            recomputeDisplayedGpaForCurrentRows();
        });

        return cell;
    }

    /**
     * Sets the pseudo class for CSS and hides or shows the check mark, which is the icon's first
     * child as built by createCircleCheckIcon.
     */
    private void updateSubjectMenuIcon(StackPane icon, boolean visible) {
        if (icon == null) return;
        icon.pseudoClassStateChanged(SUBJECT_MENU_ON, visible);
        if (!icon.getChildren().isEmpty() && icon.getChildren().get(0) instanceof Label) {
            ((Label) icon.getChildren().get(0)).setVisible(visible);
        }
    }

    private void updateOpenSubjectMenuIcons() {
        for (var e : subjectMenuIcons.entrySet()) {
            TableColumn<Student, Double> col = e.getKey();
            StackPane icon = e.getValue();
            if (col == null) continue;
            updateSubjectMenuIcon(icon, col.isVisible());
        }
    }

    /**
     * Fixed 14 by 14 circle holding a check mark that starts visible only when the column is
     * visible.
     */
    private StackPane createCircleCheckIcon(boolean checked) {
        Label mark = new Label("✓");
        mark.getStyleClass().add("ga-circle-mark");
        mark.setVisible(checked);

        StackPane circle = new StackPane(mark);
        circle.getStyleClass().add("ga-circle");
        circle.setMinSize(14, 14);
        circle.setPrefSize(14, 14);
        circle.setMaxSize(14, 14);
        return circle;
    }

    // =========================
    // 🔵 بداية تحميل بيانات الجدول وتعبئتها (loadTableData)
    // =========================
    private void loadTableData() {
        // Resolves the ids from the combos the same way the filter handlers do, for callers that
        // only need a reload with the current selection.
        Integer safId = getId(safComboBox.getValue());
        Integer faselId = getId(faselComboBox.getValue());
        Integer effectivePeriodId = resolveEffectivePeriodId(getId(periodComboBox.getValue()), safId, faselId);
        loadTableData(effectivePeriodId, safId, faselId);
    }

    // نسخة تأخذ period/saf/fasel جاهزين
    private void loadTableData(Integer effectivePeriodId, Integer safId, Integer faselId) {
        loadTableDataAsync(effectivePeriodId, safId, faselId);
    }

    // يحمّل الطلاب ودرجاتهم مباشرة على الخيط الحالي ثم يطبّق فلتر التقدير ويعبّئ الجدول
    private void loadTableDataAsync(Integer effectivePeriodId, Integer safId, Integer faselId) {
        String gradeFilterUi;
        // A null, blank or all selection means no grade filter; any other text must match a
        // student's normalized overall grade exactly.
        if (gradeComboBox == null || gradeComboBox.getValue() == null) {
            gradeFilterUi = null;
        } else {
            String v = gradeComboBox.getValue().trim();
            gradeFilterUi = (v.isEmpty() || "الكل".equals(v)) ? null : v;
        }

        // Placeholder: رسالة تحميل
        tableView.setPlaceholder(new Label("جاري التحميل..."));

        // Insertion order follows the query's ORDER BY on student_name, so rows appear sorted by
        // name.
        final Map<Integer, Student> rows = new LinkedHashMap<>();
        final Map<Integer, Double> storedGpaMap = new HashMap<>();
        final Map<Integer, String> storedOverallGradeMap = new HashMap<>();

        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList<>();

        // ranked_scores keeps one score row per student, period and trimmed subject: non-null
        // scores first, then the highest score, then the largest score_id. Scores 40, NULL and 52
        // keep 52. The main query starts from student_summary with a LEFT JOIN, so students
        // without scores still appear.
        sql.append("WITH ranked_scores AS ( ")
                .append("SELECT s.student_id, s.period_id, TRIM(s.subject_name) AS subject_key, ")
                .append("s.score_total, s.grade, ")
                .append("ROW_NUMBER() OVER ( ")
                .append("PARTITION BY s.student_id, s.period_id, TRIM(s.subject_name) ")
                .append("ORDER BY CASE WHEN s.score_total IS NULL THEN 1 ELSE 0 END, s.score_total DESC, s.score_id DESC ")
                .append(") AS rn ")
                .append("FROM scores s ")
                .append("WHERE s.subject_name IS NOT NULL AND TRIM(s.subject_name) <> '' ")
                .append(") ")
                .append("SELECT st.student_id AS student_pk, st.student_name, ")
                .append("ss.gpa AS avg_pct, ")
                .append("ss.grade AS summary_grade, ")
                .append("s.subject_key AS subject_key, ")
                .append("s.score_total AS score, s.grade AS grade ")
                .append("FROM student_summary ss ")
                .append("JOIN students st ON st.student_id = ss.student_id ")
                .append("LEFT JOIN ranked_scores s ON s.student_id = ss.student_id AND s.period_id = ss.period_id AND s.rn = 1 ")
                .append("JOIN safs sa ON sa.saf_id = ss.saf_id ")
                .append("WHERE ss.period_id = ? ");

        // The period is bound first to match the first placeholder; each optional condition
        // appends its value in the same order as its text.
        params.add(effectivePeriodId);

        if (safId != null) { sql.append("AND ss.saf_id = ? "); params.add(safId); }
        if (faselId != null) { sql.append("AND ss.fasel_id = ? "); params.add(faselId); }
        if (currentStageId != 0) { sql.append("AND sa.stage_id = ? "); params.add(currentStageId); }

        sql.append("ORDER BY st.student_name");

        try (Connection con = SqliteConnection.connect();
             PreparedStatement ps = con.prepareStatement(sql.toString())) {
            bindParams(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                // Numbering in first-seen order here is only provisional; rows are renumbered
                // after the grade filter.
                int index = 1;
                while (rs.next()) {
                    int studentPk = rs.getInt("student_pk");
                    // The query returns one row per student and subject, so the first row creates
                    // the Student and later rows only add subjects.
                    Student student = rows.get(studentPk);
                    if (student == null) {
                        student = new Student();
                        student.setStudentId(studentPk);
                        student.setStudentName(rs.getString("student_name"));
                        student.indexProperty().set(index++);
                        rows.put(studentPk, student);

                        // GPA and summary grade repeat on every row of a student, so they are read
                        // only with the first row; a NULL GPA leaves no map entry.
                        double gpa = rs.getDouble("avg_pct");
                        if (!rs.wasNull()) storedGpaMap.put(studentPk, gpa);

                        String summaryGrade = normalizeStoredGrade(rs.getString("summary_grade"));
                        storedOverallGradeMap.put(studentPk, summaryGrade);
                    }
                    String subjectKey = rs.getString("subject_key");
                    // A null key comes from the LEFT JOIN when the student has no scores; the
                    // student is kept without subject values.
                    if (subjectKey == null) continue;
                    subjectKey = subjectKey.trim();
                    if (subjectKey.isEmpty()) continue;
                    String grade = rs.getString("grade");
                    grade = (grade == null) ? null : grade.trim();
                    grade = normalizeStoredGrade(grade);
                    double scoreVal = rs.getDouble("score");
                    // A NULL score still stores its grade, so absent marks can show even without a
                    // number.
                    if (rs.wasNull()) {
                        student.setSubjectScore(subjectKey, null);
                        if (grade != null && !grade.isEmpty()) student.setSubjectGrade(subjectKey, grade);
                        continue;
                    }
                    Double prevScore = student.subjectScoreProperty(subjectKey).getValue();
                    // If the same key arrives again, the higher score wins, along with its grade.
                    if (prevScore == null || scoreVal > prevScore) {
                        student.setSubjectScore(subjectKey, scoreVal);
                        if (grade != null && !grade.isEmpty()) student.setSubjectGrade(subjectKey, grade);
                    }
                }
            }
        } catch (SQLException e) {
            // A query failure is printed and whatever rows were already read are still shown.
            e.printStackTrace();
        }

        // تطبيق فلتر التقدير وبناء القائمة النهائية
        List<Student> out = new ArrayList<>();
        if (gradeFilterUi != null) {
            for (Student st : rows.values()) {
                String overallGrade = normalizeStoredGrade(storedOverallGradeMap.get(st.getStudentId()));
                // The incomplete option matches students with neither a stored GPA nor an overall
                // grade, whatever the period; the incomplete cell label additionally needs a final
                // period.
                if ("غير مكتمل".equals(gradeFilterUi)) {
                    if (storedGpaMap.get(st.getStudentId()) == null && (overallGrade == null || overallGrade.isEmpty())) {
                        out.add(st);
                    }
                    continue;
                }
                if (gradeFilterUi.equals(overallGrade)) {
                    out.add(st);
                }
            }
        } else {
            out.addAll(rows.values());
        }

        // Renumbering keeps the visible index continuous: if the filter keeps the second and
        // fourth students, they become 1 and 2.
        int idx = 1;
        for (Student st : out) st.indexProperty().set(idx++);

        // تحديث الحقول الداخلية
        storedGpaByStudentId.clear();
        storedGpaByStudentId.putAll(storedGpaMap);
        storedOverallGradeByStudentId.clear();
        storedOverallGradeByStudentId.putAll(storedOverallGradeMap);
        currentEffectivePeriodId = effectivePeriodId;

        gpaByStudentId.clear();
        for (Student st : out) {
            if (st == null) continue;
            gpaByStudentId.put(st.getStudentId(), computeDisplayedGpaForStudent(st));
        }

        // تحديث الـ TableView والـ ComboBox
        refreshGradeFilterItemsFromLoadedData(storedGpaMap, storedOverallGradeMap);
        tableView.getItems().setAll(out);

        // منع ظهور/اختفاء scrollbars بشكل غير مستقر بسبب إعادة حساب العرض أو التغير الديناميكي للأعمدة
        stabilizeTableViewScrollBars();

        // إعادة ضبط placeholder
        Label empty = new Label("لا يوجد بيانات لعرضها");
        empty.setStyle("-fx-font-size: 15px; -fx-text-fill: #b8c2cc; -fx-font-weight: bold;");
        tableView.setPlaceholder(empty);
    }
    // =========================
    // 🔵 نهاية تحميل بيانات الجدول وتعبئتها (loadTableData)
    // =========================

    // =========================
    // يقلل كثرة إظهار/إخفاء scrollbar للجدول
    // يعيد حساب CSS والتخطيط على دفعتين بعد تعبئة الجدول
    // =========================
    private void stabilizeTableViewScrollBars() {
        // Runs the layout in two deferred passes after the rows change, each applying CSS and
        // laying out again, so column widths and scrollbars settle before the user sees them.
        if (tableView == null) return;

        // أولاً نطلب تحديث العرض وتخطيط الأعمدة
        tableView.refresh();
        tableView.requestLayout();

        // في الـ Runnable التالي نطلب إعادة حساب تطبيق CSS وتخطيط الجدول ليقلل حدوث إعادة حساب عرض لاحقة
        Platform.runLater(() -> {
            tableView.applyCss();
            tableView.layout();
            tableView.requestLayout();

            // تخطيط إضافي واحد آخر لزيادة الاستقرار
            Platform.runLater(() -> {
                tableView.applyCss();
                tableView.layout();
                // تحديث إضافي لتثبيت ارتفاع الصفوف وعرض الأعمدة
                tableView.refresh();
            });
        });
    }

    /**
     * Rebuilds the grade options from the loaded data, keeps the current choice when still
     * offered, and otherwise falls back to all.
     */
    private void refreshGradeFilterItemsFromLoadedData(Map<Integer, Double> gpaMap, Map<Integer, String> gradeMap) {
        if (gradeComboBox == null) return;

        String selected = gradeComboBox.getValue();

        LinkedHashSet<String> found = new LinkedHashSet<>();
        boolean hasIncomplete = false;

        if (gradeMap != null) {
            for (var e : gradeMap.entrySet()) {
                Integer studentId = e.getKey();
                String g = normalizeStoredGrade(e.getValue());
                if (g != null && !g.isEmpty()) {
                    found.add(g);
                    continue;
                }

                // A student with a blank grade and no GPA adds the incomplete option.
                Double gpa = (gpaMap == null || studentId == null) ? null : gpaMap.get(studentId);
                if (gpa == null) hasIncomplete = true;
            }
        }

        List<String> wanted = new ArrayList<>();
        wanted.add("الكل");

        // Options follow this fixed order, and grades outside the list, such as absent, are never
        // offered.
        List<String> order = Arrays.asList("ممتاز", "جيد جداً", "جيد", "مقبول", "ضعيف", "راسب");
        for (String g : order) {
            if (found.contains(g)) wanted.add(g);
        }

        // "غير مكتمل" عند وجود طالب بلا معدل ولا تقدير
        if (hasIncomplete) wanted.add("غير مكتمل");

        // Example: with ممتاز selected and no student graded ممتاز after a reload, the selection
        // falls back to الكل.
        String finalSelected = (selected != null && wanted.contains(selected)) ? selected : wanted.get(0);

        // Inside the guard so setting items and value does not fire the grade handler, which would
        // reload the table again.
        withFilterUpdate(() -> {
            gradeComboBox.getItems().setAll(wanted);
            gradeComboBox.getSelectionModel().select(finalSelected);
            gradeComboBox.setValue(finalSelected);
        });
    }

    /**
     * Returns subject keys with the highest score seen for each, treating a NULL score as 0.
     */
    private List<SubjectMeta> loadSubjectMetaOrdered(Integer periodId, Integer safId, Integer faselId) {
        List<SubjectMeta> list = new ArrayList<>();
        boolean allSaf = (safId == null);

        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList<>();

        if (allSaf) {
            // With all safs, the highest score is first found per saf and subject, so each subject
            // can be counted by how many safs use it.
            sql.append("WITH scores_filtered AS ( ")
                    .append("SELECT ss.saf_id, TRIM(s.subject_name) AS subject_key, MAX(COALESCE(s.score_total, 0)) AS max_score ")
                    .append("FROM student_summary ss ")
                    .append("JOIN scores s ON s.student_id = ss.student_id AND s.period_id = ss.period_id ")
                    .append("JOIN safs sa ON sa.saf_id = ss.saf_id ")
                    .append("WHERE s.subject_name IS NOT NULL AND TRIM(s.subject_name) <> '' ");

            if (periodId != null) { sql.append("AND ss.period_id = ? "); params.add(periodId); }
            if (faselId != null) { sql.append("AND ss.fasel_id = ? "); params.add(faselId); }
            if (currentStageId != 0) { sql.append("AND sa.stage_id = ? "); params.add(currentStageId); }

            // Subjects used by every saf in the result come first, then the rest, alphabetically
            // within each group. With safs 1 and 2, a subject in both comes before one found only
            // in saf 1.
            sql.append("GROUP BY ss.saf_id, TRIM(s.subject_name) ")
                    .append("), key_stats AS ( ")
                    .append("SELECT subject_key, COUNT(*) AS saf_count, MAX(max_score) AS max_score FROM scores_filtered GROUP BY subject_key ")
                    .append("), saf_total AS ( ")
                    .append("SELECT COUNT(DISTINCT saf_id) AS total_saf FROM scores_filtered ")
                    .append(") ")
                    .append("SELECT ks.subject_key, ks.max_score FROM key_stats ks, saf_total st ")
                    .append("ORDER BY CASE WHEN ks.saf_count = st.total_saf THEN 0 ELSE 1 END, ks.subject_key");
        } else {
            // For one saf the subjects are simply sorted by trimmed name.
            sql.append("SELECT TRIM(s.subject_name) AS subject_key, MAX(COALESCE(s.score_total, 0)) AS max_score ")
                    .append("FROM student_summary ss ")
                    .append("JOIN scores s ON s.student_id = ss.student_id AND s.period_id = ss.period_id ")
                    .append("JOIN safs sa ON sa.saf_id = ss.saf_id ")
                    .append("WHERE ss.saf_id = ? ");
            params.add(safId);

            if (periodId != null) { sql.append("AND ss.period_id = ? "); params.add(periodId); }
            if (faselId != null) { sql.append("AND ss.fasel_id = ? "); params.add(faselId); }
            if (currentStageId != 0) { sql.append("AND sa.stage_id = ? "); params.add(currentStageId); }

            sql.append("AND s.subject_name IS NOT NULL AND TRIM(s.subject_name) <> '' ")
                    .append("GROUP BY TRIM(s.subject_name) ")
                    .append("ORDER BY subject_key");
        }

        try (Connection con = SqliteConnection.connect()) {
            try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
                bindParams(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String k = rs.getString("subject_key");
                        if (k == null) continue;
                        k = k.trim();
                        if (k.isEmpty()) continue;

                        // A NULL maximum is stored as 0, which buildEffectiveMaxByKey turns into
                        // 60 outside final periods.
                        double mx = rs.getDouble("max_score");
                        if (rs.wasNull()) mx = 0.0;

                        list.add(new SubjectMeta(k, mx));
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    private List<Period> loadPeriodsWithAll() {
        return Period.loadWithLastOption();
    }

    /**
     * Saf.ALL comes first, followed by the safs of the current stage that have at least one
     * summary row in the given period, or in any period when it is null.
     */
    private List<Saf> loadSafsWithAll(Integer periodId) {
        List<Saf> list = new ArrayList<>();
        list.add(Saf.ALL);

        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList<>();
        sql.append("SELECT sa.saf_id AS id, sa.saf_name AS name ")
                .append("FROM safs sa ")
                .append("WHERE 1 = 1 ");

        if (currentStageId != 0) { sql.append("AND sa.stage_id = ? "); params.add(currentStageId); }

        sql.append("AND EXISTS (SELECT 1 FROM student_summary ss WHERE ss.saf_id = sa.saf_id ");
        if (periodId != null) { sql.append("AND ss.period_id = ? "); params.add(periodId); }
        sql.append(") ");

        sql.append("ORDER BY sa.saf_order, sa.saf_id");

        try (Connection con = SqliteConnection.connect()) {
            try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
                bindParams(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        list.add(new Saf(rs.getInt("id"), rs.getString("name")));
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * ALL_FASEL comes first; without a real saf id no query runs. Each fasel is labelled with its
     * number and is listed only if it has summary rows in the period.
     */
    private List<Fasel> loadFaselsWithAll(Integer periodId, Integer safId) {
        List<Fasel> list = new ArrayList<>();
        list.add(ALL_FASEL);

        if (safId == null || safId == 0) return list;

        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList<>();
        sql.append("SELECT f.fasel_id AS id, f.fasel_num AS fasel_num ")
                .append("FROM fasels f ")
                .append("JOIN safs sa ON sa.saf_id = f.saf_id ")
                .append("WHERE f.saf_id = ? ");
        params.add(safId);

        if (currentStageId != 0) { sql.append("AND sa.stage_id = ? "); params.add(currentStageId); }

        sql.append("AND EXISTS (SELECT 1 FROM student_summary ss WHERE ss.fasel_id = f.fasel_id ");
        if (periodId != null) { sql.append("AND ss.period_id = ? "); params.add(periodId); }
        sql.append(") ");

        sql.append("ORDER BY f.fasel_num, f.fasel_id");

        try (Connection con = SqliteConnection.connect()) {
            try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
                bindParams(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        list.add(new Fasel(rs.getInt("id"), "الفصل " + rs.getInt("fasel_num")));
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Parameters bind by position starting at 1, so the list must follow the order of the
     * placeholders in the SQL text.
     */
    private void bindParams(PreparedStatement ps, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
    }

    /**
     * Reads the school with the highest school_id, the same row getCurrentSchoolId and
     * loadSchoolInfo use, and maps known English stage names to Arabic labels.
     */
    private void updateStageLabel() {
        String sql =
                "SELECT sc.school_name, sg.stage_name " +
                        "FROM schools sc " +
                        "LEFT JOIN stages sg ON sg.stage_id = sc.stage_id " +
                        "ORDER BY sc.school_id DESC LIMIT 1";
        try (var conn = SqliteConnection.connect();
             var ps = conn.prepareStatement(sql);
             var rs = ps.executeQuery()) {

            if (rs.next()) {
                if (schoolNameInfo != null) schoolNameInfo.setText(rs.getString("school_name"));

                String stageName = rs.getString("stage_name");
                if (stageLabel != null) {
                    if ("Primary".equals(stageName)) stageLabel.setText("المرحلة الابتدائية");
                    else if ("Middle".equals(stageName)) stageLabel.setText("المرحلة المتوسطة");
                    else if ("Secondary".equals(stageName)) stageLabel.setText("المرحلة الثانوية");
                    else stageLabel.setText(stageName == null ? "" : stageName);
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
     * Returns 0 when there is no school row or the query fails.
     */
    private int getCurrentSchoolId() {
        final String sql = "SELECT school_id AS id FROM schools ORDER BY school_id DESC LIMIT 1";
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
     * Stores hidden subject keys joined with a pipe character and turns pinning on; visible
     * columns are not stored, so new subjects start visible.
     */
    private void savePinnedVisibility() {
        List<String> hidden = new ArrayList<>();
        for (var e : subjectColumns.entrySet()) {
            if (!e.getValue().isVisible()) hidden.add(e.getKey());
        }
        prefs.put(hiddenKey(), String.join("|", hidden));
        prefs.putBoolean(pinnedKey(), true);
    }

    /**
     * Example: a stored value A|B hides columns A and B and shows every other column. An empty
     * value shows all.
     */
    private void applyPinnedVisibility() {
        if (!prefs.getBoolean(pinnedKey(), false)) return;
        String raw = prefs.get(hiddenKey(), "");
        Set<String> hidden = new HashSet<>();
        // The pipe is escaped because split takes a regular expression in which an unescaped pipe
        // means alternation.
        if (!raw.trim().isEmpty()) hidden.addAll(Arrays.asList(raw.split("\\|")));

        for (var e : subjectColumns.entrySet()) {
            e.getValue().setVisible(!hidden.contains(e.getKey()));
        }
    }

    /**
     * Unpinning also makes every column visible again and redraws the grid icons and the table.
     */
    private void clearPinnedVisibility() {
        prefs.remove(hiddenKey());
        prefs.putBoolean(pinnedKey(), false);
        for (var col : subjectColumns.values()) col.setVisible(true);
        updateOpenSubjectMenuIcons();
        recomputeDisplayedGpaForCurrentRows();
    }

    // الفترة النهائية = period_id 3 أو 6
    private static boolean isFinalPeriod(Integer periodId) {
        // Used both to force a 100-point maximum and to limit the incomplete label to these
        // periods.
        return periodId != null && (periodId == 3 || periodId == 6);
    }

    // الأقصى 60، إلا في الفترة النهائية أو إذا تجاوزت أعلى درجة 60 -> 100
    private Map<String, Double> buildEffectiveMaxByKey(Integer periodId, List<String> keys, Map<String, Double> observedMaxByKey) {
        // Example: observed maxima of 55 and 85 in period 2 give 60 and 100; in period 3 both give
        // 100.
        Map<String, Double> out = new HashMap<>();
        for (String k : keys) {
            if (k == null) continue;
            String key = k.trim();
            if (key.isEmpty()) continue;

            double observed = observedMaxByKey.getOrDefault(key, 0.0);

            double max;
            if (isFinalPeriod(periodId)) {
                max = 100.0; // النهائية: دائماً 100
            } else {
                max = (observed > 60.0) ? 100.0 : 60.0;
            }

            out.put(key, max);
        }
        return out;
    }

    private Integer loadLastPeriodId() {
        // The aggregate always returns one row, so an empty scores table yields a NULL that
        // becomes null.
        String sql = "SELECT MAX(period_id) AS last_id FROM scores";
        try (Connection con = SqliteConnection.connect();
             PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            if (rs.next()) {
                int v = rs.getInt("last_id");
                return rs.wasNull() ? null : v;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Percentage of the subject's effective maximum, clamped to the 0 to 100 range. Example: 45
     * with max 60 gives 75. Scores of zero or less give 0, and unknown subjects assume 100.
     */
    private double percentOfSubject(double score, String subjectKey) {
        if (score <= 0) return 0.0;
        double max = subjectMaxByKey.getOrDefault(subjectKey, 100.0);
        if (max <= 0) max = 100.0;
        double pct = (score / max) * 100.0;

        if (Double.isNaN(pct) || Double.isInfinite(pct)) pct = 0.0;
        if (pct < 0) pct = 0;
        if (pct > 100) pct = 100;
        return pct;
    }

    /**
     * For 60-point subjects adds 40 to the score instead of scaling, then clamps to 0 to 100.
     * Example: 45 with max 60 gives 85, while 85 with max 100 stays 85.
     */
    private double averagePercentOfSubject(double score, String subjectKey) {
        if (score <= 0) return 0.0;
        double max = subjectMaxByKey.getOrDefault(subjectKey, 100.0);
        if (max <= 0) max = 100.0;
        double pct = (max <= 60.0) ? (score + 40.0) : score;
        if (Double.isNaN(pct) || Double.isInfinite(pct)) pct = 0.0;
        if (pct < 0) pct = 0;
        if (pct > 100) pct = 100;
        return pct;
    }

    /**
     * Spelling variants of the very good grade collapse to one form, so colours, filters and
     * option lists compare equal. Blank input becomes null.
     */
    private String normalizeStoredGrade(String grade) {
        if (grade == null) return null;
        String g = grade.trim();
        if (g.isEmpty()) return null;
        if ("جيد جدا".equals(g) || "جيد جداً".equals(g) || "جيد جدآ".equals(g)) return "جيد جداً";
        return g;
    }

    private double computeAverageForAllSubjects(Student st) {
        if (st == null) return 0.0;
        double sumPct = 0;
        int count = 0;

        for (var entry : subjectColumns.entrySet()) {
            if (entry == null || entry.getValue() == null || !entry.getValue().isVisible()) continue;
            String subjectKey = entry.getKey();
            if (subjectKey == null) continue;

            Double sc = st.subjectScoreProperty(subjectKey).getValue();
            if (sc == null) continue;
            sumPct += averagePercentOfSubject(sc, subjectKey);
            count++;
        }
        return (count == 0) ? 0.0 : (sumPct / count);
    }

    private double computeAverageForSubjects(Student st, List<String> subjectKeys) {
        if (st == null || subjectKeys == null || subjectKeys.isEmpty()) return 0.0;

        double sumPct = 0.0;
        int count = 0;

        for (String subjectKey : subjectKeys) {
            if (subjectKey == null || subjectKey.trim().isEmpty()) continue;
            Double sc = st.subjectScoreProperty(subjectKey).getValue();
            if (sc == null) continue;
            sumPct += averagePercentOfSubject(sc, subjectKey);
            count++;
        }
        return (count == 0) ? 0.0 : (sumPct / count);
    }

    /**
     * Returns the stored summary GPA, or null when the database had none.
     */
    private Double computeDisplayedGpaForStudent(Student st) {
        if (st == null) return null;
        return storedGpaByStudentId.get(st.getStudentId());
    }

    /**
     * Returns the stored GPA, with 0.0 in place of a missing value, for the export rows.
     */
    private double computeDisplayedExportGpaForStudent(Student st, List<String> subjectKeys) {
        if (st == null) return 0.0;
        Double v = storedGpaByStudentId.get(st.getStudentId());
        return (v == null) ? 0.0 : v;
    }

    /**
     * Rebuilds the displayed GPA for the current rows and then bumps renderTick, which every cell
     * binding depends on, so all cells redraw.
     */
    private void recomputeDisplayedGpaForCurrentRows() {
        gpaByStudentId.clear();

        if (tableView == null || tableView.getItems() == null) return;

        for (Student st : tableView.getItems()) {
            if (st == null) continue;
            Double value = computeDisplayedGpaForStudent(st);
            gpaByStudentId.put(st.getStudentId(), value);
        }

        if (gpaColumn != null) gpaColumn.setText("المعدل");

        renderTick.set(renderTick.get() + 1);
    }

    private boolean isAbsentStoredGrade(String grade) {
        String g = normalizeStoredGrade(grade);
        return "غائب".equals(g);
    }

    /**
     * True only in a final period, for a student with neither a stored GPA nor an overall grade;
     * in other periods such a student shows a dash.
     */
    private boolean isIncompleteOverall(Student st) {
        if (st == null) return false;
        // غير مكتمل يظهر فقط في الفترة النهائية
        if (!isFinalPeriod(currentEffectivePeriodId)) return false;

        Double gpa = storedGpaByStudentId.get(st.getStudentId());
        String grade = normalizeStoredGrade(storedOverallGradeByStudentId.get(st.getStudentId()));
        return gpa == null && (grade == null || grade.isEmpty());
    }

    /**
     * Absent, incomplete and failing labels share the absent class; with colouring off, only the
     * bold centring is applied.
     */
    private void applySpecialStateColor(TableCell<Student, ?> cell, String text) {
        cell.setAlignment(Pos.CENTER);
        cell.setStyle("-fx-alignment: CENTER; -fx-font-weight: 700;");
        cell.getStyleClass().removeAll(
                "ga-cell-verygood", "ga-cell-vgood", "ga-cell-good", "ga-cell-mid", "ga-cell-bad",
                "ga-cell-absent"
        );
        if (!colorize || text == null) return;

        String t = normalizeStoredGrade(text);
        if ("غائب".equals(t) || "غير مكتمل".equals(t) || "راسب".equals(t)) {
            cell.getStyleClass().add("ga-cell-absent");
        }
    }

    /**
     * Maps each known grade to one CSS class; unknown grades leave the cell uncoloured.
     */
    private void applyColorByGrade(TableCell<Student, ?> cell, String grade) {
        cell.setAlignment(Pos.CENTER);
        cell.setStyle("-fx-alignment: CENTER; -fx-font-weight: 700;");

        cell.getStyleClass().removeAll(
                "ga-cell-verygood", "ga-cell-vgood", "ga-cell-good", "ga-cell-mid", "ga-cell-bad",
                "ga-cell-absent"
        );

        if (!colorize) return;
        if (grade == null) return;

        String g = normalizeStoredGrade(grade);
        if (g == null) return;

        if ("ممتاز".equals(g)) cell.getStyleClass().add("ga-cell-verygood");
        else if ("جيد جداً".equals(g)) cell.getStyleClass().add("ga-cell-vgood");
        else if ("جيد".equals(g)) cell.getStyleClass().add("ga-cell-good");
        else if ("مقبول".equals(g)) cell.getStyleClass().add("ga-cell-mid");
        else if ("ضعيف".equals(g)) cell.getStyleClass().add("ga-cell-bad");
        else if ("راسب".equals(g) || "غائب".equals(g) || "غير مكتمل".equals(g)) {
            cell.getStyleClass().add("ga-cell-absent");
        }
    }

    /**
     * Uniform 22 by 22 label used as the graphic for menu items.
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
     * Skipped before initColumnMenu has created the radio items.
     */
    private void syncMenuMode() {
        if (miScores == null || miPercent == null || miGrade == null) return;
        miScores.setSelected(viewMode == ViewMode.SCORES);
        miPercent.setSelected(viewMode == ViewMode.PERCENT);
        miGrade.setSelected(viewMode == ViewMode.GRADE);
    }

    /**
     * Modal loading window owned by the main window; it shares the owner's icons when available.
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
        } catch (Exception ignored) {}
        st.initModality(Modality.WINDOW_MODAL);
        st.setResizable(false);
        st.setTitle("تصدير");
        st.setScene(new Scene(root));
        st.setWidth(360);
        st.setHeight(220);
        // Consuming the close request stops the user from closing it, so only the task handlers
        // close it.
        st.setOnCloseRequest(Event::consume);
        st.show();
        return st;
    }

    private void runExportWithLoading(String message, ThrowingRunnable action) {
        // Owner is the table's window, so the table must already be in a scene when an export
        // starts.
        Window owner = tableView.getScene().getWindow();
        Stage loading = showLoading(owner, message);

        // The export action runs on a background thread, off the JavaFX thread, so the UI stays
        // responsive.
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                action.run();
                return null;
            }
        };

        // Task handlers run on the JavaFX thread, so closing the window and showing the warning
        // here is allowed.
        task.setOnSucceeded(ev -> {
            try { loading.close(); } catch (Exception ignored) {}
        });

        task.setOnFailed(ev -> {
            try { loading.close(); } catch (Exception ignored) {}
            Throwable ex = task.getException();
            if (ex != null) ex.printStackTrace();
            // Use the dashboard modal to show error
            showWarningMessage("تعذر إكمال التصدير", ex == null ? "حدث خطأ أثناء التصدير." : ex.getMessage());
        });

        Thread t = new Thread(task, "GA-Export");
        // A daemon thread does not keep the application running after the main window closes.
        t.setDaemon(true);
        t.start();
    }

    @FunctionalInterface
    private interface ThrowingRunnable { void run() throws Exception; }

    /**
     * Example: report.pdf becomes report__tmp__ followed by the current milliseconds and .pdf, in
     * the same folder so the final move stays within one directory.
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
     * Example: report.pdf with n equal to 2 becomes report (2).pdf.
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
     * Moves the finished temporary file onto the chosen name. If that fails, it tries the names
     * with suffixes 1 through 20, and after twenty failures it rethrows the first error.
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
                } catch (Exception ignored) {}
            }
            throw first;
        }
    }

    // نص الاختيار في الفلتر؛ القيمة null تعني "آخر فترة" وتُكتب بين قوسين
    private static String selText(Object v) {
        String s = (v == null) ? "آخر فترة" : String.valueOf(v);
        s = (s == null) ? "" : s.trim();
        if (s.equals("آخر فترة")) return "(آخر فترة)";
        return s;
    }

    /**
     * Builds a two-line title: semester, period and year on the first line, and saf, fasel and
     * grade on the second, each defaulting to all.
     */
    private String buildReportTitle(SchoolInfo si) {
        final String year = (si == null) ? "" : ((si.academicYear == null) ? "" : si.academicYear.trim());

        Function<Object, String> selTitle = (v) -> {
            String s = selText(v);
            if (s == null) return "الكل";
            s = s.trim();
            if (s.equals("(الكل)")) return "الكل";
            return s;
        };

        Function<String, String> clean = (t) -> {
            if (t == null) return "الكل";
            t = t.trim();
            return t.isEmpty() ? "الكل" : t;
        };

        // Example: الفصل الأول becomes الأول after removing the prefix; other text is returned
        // unchanged.
        Function<String, String> extractSemester = (s) -> {
            s = clean.apply(s);
            if ("الكل".equals(s)) return "الكل";
            String t = s.replace("الفصل", "");
            t = t.replace("الدراسي", "").trim();
            if (t.isEmpty()) t = s.trim();
            if (t.contains("الأول") || t.contains("الاول")) return "الأول";
            if (t.contains("الثاني")) return "الثاني";
            return t;
        };

        Function<String, String> extractPeriod = (s) -> {
            s = clean.apply(s);
            if ("الكل".equals(s)) return "الكل";
            String t = s.replace("الفترة", "").trim();
            if (t.isEmpty()) t = s.trim();
            if (t.contains("الأولى") || t.contains("الاولى") || t.contains("الأول") || t.contains("الاول")) return "الأولى";
            if (t.contains("الثانية") || t.contains("الثاني")) return "الثانية";
            if (t.contains("الثالثة") || t.contains("الثالث")) return "الثالثة";
            if (t.contains("النهائية") || t.contains("النهائي")) return "النهائية";
            String n = t.replaceAll("[^0-9]", "").trim();
            if (!n.isEmpty()) {
                if ("1".equals(n)) return "الأولى";
                if ("2".equals(n)) return "الثانية";
                if ("3".equals(n)) return "الثالثة";
            }
            return t;
        };

        Function<String, String> extractSaf = (s) -> {
            s = clean.apply(s);
            if ("الكل".equals(s)) return "الكل";
            String t = s.replace("الصف", "").trim();
            return t.isEmpty() ? s.trim() : t;
        };

        Function<String, String> extractFasel = (s) -> {
            s = clean.apply(s);
            if ("الكل".equals(s)) return "الكل";
            String t = s.replace("الفصل", "").trim();
            return t.isEmpty() ? s.trim() : t;
        };

        // عند period == -1: أظهر الفترة الفعلية التي تم تحميلها
        Integer safId = getId(safComboBox.getValue());
        Integer faselId = getId(faselComboBox.getValue());
        Object selectedPeriodObj = periodComboBox.getValue();
        Integer selectedPeriodId = (selectedPeriodObj instanceof Period) ? ((Period) selectedPeriodObj).getId() : null;

        // Period -1 means latest, so it is passed as null and the period actually loaded is
        // resolved for the label.
        Integer effectivePeriodId = resolveEffectivePeriodId(selectedPeriodId != null && selectedPeriodId == -1 ? null : selectedPeriodId, safId, faselId);

        String periodTxt;
        if (selectedPeriodId != null && selectedPeriodId == -1) {
            periodTxt = arabicPeriodLabel(effectivePeriodId == null ? 0 : effectivePeriodId, loadPeriodNameById(effectivePeriodId));
        } else {
            periodTxt = selTitle.apply(selectedPeriodObj);
        }

        String semesterVal = "الكل";
        String periodVal   = "الكل";
        if (!"الكل".equals(periodTxt)) {
            // A label such as الفصل الأول - الفترة الثانية splits on the dash into الأول and
            // الثانية; without a dash both extractors read the whole text.
            String[] parts = periodTxt.split("-");
            if (parts.length >= 2) {
                semesterVal = extractSemester.apply(parts[0]);
                periodVal   = extractPeriod.apply(parts[1]);
            } else {
                semesterVal = extractSemester.apply(periodTxt);
                periodVal   = extractPeriod.apply(periodTxt);
            }
        }

        String safVal = extractSaf.apply(selTitle.apply(safComboBox.getValue()));
        String faselVal = extractFasel.apply(selTitle.apply(faselComboBox.getValue()));

        String gradeVal = "الكل";
        if (gradeComboBox != null && gradeComboBox.getValue() != null) {
            String g = gradeComboBox.getValue().trim();
            if (!g.isEmpty() && !"(الكل)".equals(g)) gradeVal = g;
        }

        // The left-to-right marks around the year keep it in its own direction inside the
        // right-to-left line.
        String line1 =
                "الفصل الدراسي (" + semesterVal + ") - " +
                        "الفترة (" + periodVal + ") - " +
                        "العام \u200e" + year + "\u200e";

        String line2 =
                "الصف (" + safVal + ") - " +
                        "الفصل (" + faselVal + ") - " +
                        "التقدير (" + gradeVal + ")";

        return line1 + "\n" + line2;
    }

    /**
     * Like buildReportTitle, but keeps the full semester and period words and joins all parts with
     * dashes for a file name. Example: الفصل الأول - الفترة الثانية gives الفصل الدراسي الأول and
     * الفترة الثانية.
     */
    private String buildExportBaseName() {
        Function<String, String> clean = (t) -> {
            if (t == null) return "الكل";
            t = t.trim();
            if ("(الكل)".equals(t)) return "الكل";
            return t.isEmpty() ? "الكل" : t;
        };

        Function<String, String> extractSemester = (t) -> {
            t = clean.apply(t);
            if ("الكل".equals(t)) return "الكل";
            t = t.replace("الفصل", "");
            t = t.replace("الدراسي", "").trim();
            if (t.contains("الأول") || t.contains("الاول")) return "الفصل الدراسي الأول";
            if (t.contains("الثاني")) return "الفصل الدراسي الثاني";
            return "الفصل الدراسي " + t;
        };

        Function<String, String> extractPeriod = (t) -> {
            t = clean.apply(t);
            if ("الكل".equals(t)) return "الكل";
            t = t.replace("الفترة", "").trim();
            if (t.contains("الأولى") || t.contains("الاولى") || t.contains("الأول") || t.contains("الاول")) return "الفترة الأولى";
            if (t.contains("الثانية") || t.contains("الثاني")) return "الفترة الثانية";
            if (t.contains("الثالثة") || t.contains("الثالث")) return "الفترة الثالثة";
            if (t.contains("النهائية") || t.contains("النهائي")) return "الفترة النهائية";
            String n = t.replaceAll("[^0-9]", "").trim();
            if (!n.isEmpty()) {
                if ("1".equals(n)) return "الفترة الأولى";
                if ("2".equals(n)) return "الفترة الثانية";
                if ("3".equals(n)) return "الفترة الثالثة";
            }
            return "الفترة " + t;
        };

        Function<String, String> extractSaf = (s) -> {
            s = clean.apply(s);
            if ("الكل".equals(s)) return "الكل";
            String t = s.replace("الصف", "").trim();
            return t.isEmpty() ? s.trim() : t;
        };

        Function<String, String> extractFasel = (s) -> {
            s = clean.apply(s);
            if ("الكل".equals(s)) return "الكل";
            String t = s.replace("الفصل", "").trim();
            return t.isEmpty() ? s.trim() : t;
        };

        // عند period == -1: أظهر الفترة الفعلية التي تم تحميلها
        Integer safId = getId(safComboBox.getValue());
        Integer faselId = getId(faselComboBox.getValue());
        Object selectedPeriodObj = periodComboBox.getValue();
        Integer selectedPeriodId = (selectedPeriodObj instanceof Period) ? ((Period) selectedPeriodObj).getId() : null;

        Integer effectivePeriodId = resolveEffectivePeriodId(selectedPeriodId != null && selectedPeriodId == -1 ? null : selectedPeriodId, safId, faselId);

        String periodTxt;
        if (selectedPeriodId != null && selectedPeriodId == -1) {
            periodTxt = arabicPeriodLabel(effectivePeriodId == null ? 0 : effectivePeriodId, loadPeriodNameById(effectivePeriodId));
        } else {
            periodTxt = clean.apply(selText(selectedPeriodObj));
        }

        String semesterVal = "الكل";
        String periodVal   = "الكل";
        if (!"الكل".equals(periodTxt)) {
            String[] parts = periodTxt.split("-");
            if (parts.length >= 2) {
                semesterVal = extractSemester.apply(parts[0]);
                periodVal   = extractPeriod.apply(parts[1]);
            } else {
                semesterVal = extractSemester.apply(periodTxt);
                periodVal   = extractPeriod.apply(periodTxt);
            }
        }

        String safVal   = extractSaf.apply(clean.apply(selText(safComboBox.getValue())));
        String faselVal = extractFasel.apply(clean.apply(selText(faselComboBox.getValue())));

        String gradeVal = "الكل";
        if (gradeComboBox != null && gradeComboBox.getValue() != null) {
            String g = gradeComboBox.getValue().trim();
            if (!g.isEmpty() && !"(الكل)".equals(g)) gradeVal = g;
        }

        return "التحصيل الدراسي - " +
                semesterVal + " - " +
                periodVal + " - " +
                safVal + " - " +
                faselVal + " - " +
                gradeVal;
    }

    private static String safeExportFileName(String s) {
        // Replaces the characters / : * ? " < > | with dashes, collapses whitespace and strips
        // trailing spaces and dots. A blank result falls back to a default name.
        if (s == null || s.trim().isEmpty()) return "تقرير";
        String x = s.trim();
        x = x.replaceAll("[\\/:*?\"<>|]", "-");
        x = x.replaceAll("\\s+", " ").trim();
        x = x.replaceAll("[\\s.]+$", ""); // إزالة الفراغات والنقاط في النهاية
        return x.isEmpty() ? "تقرير" : x;
    }

    private String loadPeriodNameById(Integer periodId) {
        // Null or 0 returns an empty name without querying; a missing row or a failure also yields
        // empty text.
        if (periodId == null || periodId == 0) return "";
        String sql = "SELECT period_name FROM periods WHERE period_id = ? LIMIT 1";
        try (Connection con = SqliteConnection.connect();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, periodId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String s = rs.getString("period_name");
                    return (s == null) ? "" : s.trim();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return "";
    }

    private String arabicPeriodLabel(int periodId, String periodName) {
        // حسب جدول periods: 1..6 (الفصل الدراسي 1: 1-2-3 ، الفصل الدراسي 2: 4-5-6)
        switch (periodId) {
            case 1: return "الفصل الأول - الفترة الأولى";
            case 2: return "الفصل الأول - الفترة الثانية";
            case 3: return "الفصل الأول - الفترة النهائية";
            case 4: return "الفصل الثاني - الفترة الأولى";
            case 5: return "الفصل الثاني - الفترة الثانية";
            case 6: return "الفصل الثاني - الفترة النهائية";
            default:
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
    }

    // =========================
    // عناوين أعمدة المواد في التصدير:
    // - subject_nickname إن وُجد، وإلا subject_name
    // - إذا تكرر subject_nickname نكتب subject_name بدلاً منه
    // =========================
    private Map<String, String> buildExportSubjectLabelMap(List<String> subjectKeys) {
        // Returns an ordered map from subject key to export header, falling back to the key when
        // no nickname exists.
        Map<String, String> labels = new LinkedHashMap<>();
        if (subjectKeys == null || subjectKeys.isEmpty()) return labels;

        // 1) جلب subject_nickname لكل subject_name (اسم التعريف = subject_name)
        Map<String, String> dbLabels = new HashMap<>();

        StringBuilder sql = new StringBuilder(
                "SELECT TRIM(subject_name) AS subject_key, " +
                        "MAX(CASE WHEN subject_nickname IS NOT NULL AND TRIM(subject_nickname) <> '' THEN TRIM(subject_nickname) END) AS subject_label " +
                        "FROM scores " +
                        "WHERE subject_name IS NOT NULL AND TRIM(subject_name) <> '' " +
                        "AND TRIM(subject_name) IN ("
        );

        // One placeholder per key, so the IN list always matches the number of bound values; the
        // early return above prevents an empty IN list.
        for (int i = 0; i < subjectKeys.size(); i++) {
            if (i > 0) sql.append(",");
            sql.append("?");
        }
        sql.append(") GROUP BY TRIM(subject_name)");

        // Any failure here leaves dbLabels empty, and every header then falls back to its subject
        // key.
        try (Connection con = SqliteConnection.connect();
             PreparedStatement ps = con.prepareStatement(sql.toString())) {

            int i = 1;
            for (String key : subjectKeys) {
                ps.setString(i++, key == null ? "" : key.trim());
            }

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String key = rs.getString("subject_key");
                    if (key == null) continue;
                    key = key.trim();
                    if (key.isEmpty()) continue;

                    String label = rs.getString("subject_label");
                    if (label != null) label = label.trim();

                    if (label == null || label.isEmpty()) label = key;

                    dbLabels.put(key, label);
                }
            }
        } catch (Exception ignored) {}

        // 2) فك التعارض: لو nickname مكرر على أكثر من subject_name => أعرض subject_name بدل ذلك
        Set<String> used = new HashSet<>();
        // Example: keys K1 and K2 both nicknamed N give N for K1 and K2 for K2, so two columns
        // never share a header.
        for (String key : subjectKeys) {
            if (key == null) continue;
            String trimmedKey = key.trim();
            if (trimmedKey.isEmpty()) continue;

            String label = dbLabels.getOrDefault(trimmedKey, trimmedKey);
            if (used.contains(label)) {
                label = trimmedKey;
            }
            used.add(label);
            labels.put(trimmedKey, label);
        }

        return labels;
    }

    @SuppressWarnings("unchecked")
    private TableView<Student> buildWordExportTableViewWithNicknameHeaders(
            Map<String, String> exportSubjectLabels,
            UnifiedExportData.WordOptions ctx
    ) {
        TableView<Student> exportTable = new TableView<>();
        exportTable.setUserData(ctx);
        exportTable.getItems().setAll(tableView.getItems());
        for (TableColumn<Student, ?> originalCol : tableView.getColumns()) {
            TableColumn<Student, Object> clonedCol = new TableColumn<>(originalCol.getText());
            clonedCol.setVisible(originalCol.isVisible());
            if (subjectColumns.containsValue(originalCol)) {
                String originalKey = originalCol.getText() == null ? "" : originalCol.getText().trim();
                String exportLabel = exportSubjectLabels.getOrDefault(originalKey, originalKey);
                clonedCol.setText(exportLabel);
                clonedCol.setUserData(originalKey);
            }
            // Each copied cell reads the original column's observable value, so the copy shows
            // what the table shows.
            clonedCol.setCellValueFactory(cd -> {
                try {
                    return (ObservableValue<Object>) (ObservableValue<?>) originalCol.getCellObservableValue(cd.getValue());
                } catch (Exception ex) {
                    return null;
                }
            });
            exportTable.getColumns().add(clonedCol);
        }
        return exportTable;
    }

    // تصدير PDF: يبني ReportData من أعمدة المواد المرئية
    private void exportGeneralAcademicPdf() {
        // Builds the report data on the JavaFX thread from the visible subject columns and current
        // rows, asks for a file, then writes it in the background through a temporary file.
        try {
            GeneralAcademicWord.ReportData data = new GeneralAcademicWord.ReportData();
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

            if (viewMode == ViewMode.PERCENT) data.dataKind = GeneralAcademicWord.DataKind.PERCENT;
            else if (viewMode == ViewMode.GRADE) data.dataKind = GeneralAcademicWord.DataKind.GRADES;
            else data.dataKind = GeneralAcademicWord.DataKind.SCORES;

            data.reportMarker = "GENERAL_ACADEMIC_EXPORT";

            // Only visible subject columns are exported, in table order.
            List<String> subjects = new ArrayList<>();
            for (var e : subjectColumns.entrySet()) {
                if (e.getValue() != null && e.getValue().isVisible()) subjects.add(e.getKey());
            }
            Map<String, String> exportSubjectLabels = buildExportSubjectLabelMap(subjects);
            data.subjects = new ArrayList<>();
            for (String subjectKey : subjects) {
                data.subjects.add(exportSubjectLabels.getOrDefault(subjectKey, subjectKey));
            }

            // Maxima are keyed by export label because the report data refers to subjects by
            // label.
            data.maxScoreBySubject.clear();
            for (String subjectKey : subjects) {
                double mx = subjectMaxByKey.getOrDefault(subjectKey, 100.0);
                if (mx <= 0) mx = 100.0;
                data.maxScoreBySubject.put(exportSubjectLabels.getOrDefault(subjectKey, subjectKey), mx);
            }

            int no = 1;
            for (Student st : tableView.getItems()) {
                if (st == null) continue;
                GeneralAcademicWord.StudentRow row = new GeneralAcademicWord.StudentRow(no++, st.getStudentName());
                row.overallPct = computeDisplayedExportGpaForStudent(st, subjects);

                String overallGrade = normalizeStoredGrade(storedOverallGradeByStudentId.get(st.getStudentId()));
                if (overallGrade != null && !overallGrade.trim().isEmpty()) row.overallGrade = overallGrade.trim();

                for (String subjectKey : subjects) {
                    String exportSubjectLabel = exportSubjectLabels.getOrDefault(subjectKey, subjectKey);
                    String cell = "";
                    // Each subject cell follows the view mode: grade text, percentage of the
                    // effective maximum, or the formatted score. A missing value becomes an empty
                    // string.
                    if (viewMode == ViewMode.GRADE) {
                        String g = st.subjectGradeProperty(subjectKey).getValue();
                        if (g != null) {
                            g = g.trim();
                            if (g.equals("جيد جدا")) g = "جيد جداً";
                        }
                        cell = (g == null || g.trim().isEmpty()) ? "" : g.trim();
                    } else if (viewMode == ViewMode.PERCENT) {
                        Double sc = st.subjectScoreProperty(subjectKey).getValue();
                        if (sc != null) {
                            double pct = percentOfSubject(sc, subjectKey);
                            cell = formatPercentNoRound(pct);
                        }
                    } else {
                        Double sc = st.subjectScoreProperty(subjectKey).getValue();
                        if (sc != null) {
                            cell = formatSmartNoRound(sc);
                        }
                    }
                    row.scoresBySubject.put(exportSubjectLabel, cell);

                    // The raw grade is always exported too, whatever the view mode, with the very
                    // good variant normalized.
                    String rawGrade = st.subjectGradeProperty(subjectKey).getValue();
                    if (rawGrade != null) {
                        rawGrade = rawGrade.trim();
                        if (rawGrade.equals("جيد جدا")) rawGrade = "جيد جداً";
                    }
                    row.rawGradesBySubject.put(exportSubjectLabel, (rawGrade == null) ? "" : rawGrade);
                }

                data.students.add(row);
            }

            // The file chooser opens only after the data is built, so cancelling simply returns
            // without writing anything.
            FileChooser fc = new FileChooser();
            fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF (*.pdf)", "*.pdf"));
            fc.setInitialFileName(GeneralAcademicController.safeExportFileName(this.buildExportBaseName()) + ".pdf");
            File chosen = fc.showSaveDialog(tableView.getScene().getWindow());
            if (chosen == null) return;
            // Adds .pdf when the chosen name lacks it, checking case-insensitively with the root
            // locale.
            if (!chosen.getName().toLowerCase(Locale.ROOT).endsWith(".pdf")) {
                chosen = new File(chosen.getAbsolutePath() + ".pdf");
            }
            UnifiedExportData unifiedExportData = ExportComputationUtil.buildUnifiedTableExportDataForPdfWord(
                buildReportTitle(si),
                new LinkedHashMap<String, String>(),
                null,
                null,
                null,
                data,
                true
            );

            final File finalChosen = chosen;
            final UnifiedExportData finalUnifiedExportData = unifiedExportData;
            runExportWithLoading("جاري تصدير PDF...", () -> {
                File tmp = GeneralAcademicController.tempSibling(finalChosen);
                GeneralAcademicPdf.exportPdfFromUnifiedData(tmp, finalUnifiedExportData, true);
                GeneralAcademicController.moveTempToTargetOrAlt(tmp, finalChosen);
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // تصدير Word: يبني نفس ReportData مثل PDF مع جدول بعناوين التصدير
    private void exportGeneralAcademicWord() {
        // Asks for the file first, then builds metadata, a copied table with export headers and
        // the same report data as the PDF path before writing in the background.
        try {
            FileChooser fc = new FileChooser();
            fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Word (*.docx)", "*.docx"));
            fc.setInitialFileName(GeneralAcademicController.safeExportFileName(this.buildExportBaseName()) + ".docx");
            File out = fc.showSaveDialog(tableView.getScene().getWindow());
            if (out == null) return;

            if (!out.getName().toLowerCase(Locale.ROOT).endsWith(".docx")) {
                out = new File(out.getAbsolutePath() + ".docx");
            }

            SchoolInfo si = loadSchoolInfo();
            LinkedHashMap<String, String> meta = new LinkedHashMap<>();
            meta.put("إدارة التعليم", si.adminName);
            meta.put("اسم المدرسة", si.schoolName);
            meta.put("الرقم", ".......");
            meta.put("التاريخ", ".....");
            meta.put("المرفقات", "....");
            meta.put("المرحلة", stageLabel.getText());
            // Null selections fall back to the latest period or the all text; otherwise each combo
            // item's toString is recorded.
            meta.put("الفترة", periodComboBox.getValue() == null ? "آخر فترة" : periodComboBox.getValue().toString());
            meta.put("الصف", safComboBox.getValue() == null ? "الكل" : safComboBox.getValue().toString());
            meta.put("الفصل", faselComboBox.getValue() == null ? "الكل" : faselComboBox.getValue().toString());
            meta.put("عدد الطلاب", String.valueOf(tableView.getItems().size()));
            String mode;
            if (viewMode == ViewMode.PERCENT) {
                mode = "PERCENT";
            } else if (viewMode == ViewMode.GRADE) {
                mode = "GRADE";
            } else {
                mode = "SCORES";
            }
            // Word options get the mode name and the subject maxima map built for the current
            // selection.
            UnifiedExportData.WordOptions wordOptions = ExportComputationUtil.buildWordOptionsForExport(mode, subjectMaxByKey, false);
            List<String> exportSubjectKeys = new ArrayList<>();
            for (var e : subjectColumns.entrySet()) {
                if (e.getValue() != null && e.getValue().isVisible()) exportSubjectKeys.add(e.getKey());
            }
            Map<String, String> exportSubjectLabels = buildExportSubjectLabelMap(exportSubjectKeys);
            TableView<Student> exportTableView = buildWordExportTableViewWithNicknameHeaders(exportSubjectLabels, wordOptions);

            GeneralAcademicWord.ReportData data = new GeneralAcademicWord.ReportData();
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

            if (viewMode == ViewMode.PERCENT) data.dataKind = GeneralAcademicWord.DataKind.PERCENT;
            else if (viewMode == ViewMode.GRADE) data.dataKind = GeneralAcademicWord.DataKind.GRADES;
            else data.dataKind = GeneralAcademicWord.DataKind.SCORES;

            data.reportMarker = "GENERAL_ACADEMIC_EXPORT";

            for (String subjectKey : exportSubjectKeys) {
                String exportSubjectLabel = exportSubjectLabels.getOrDefault(subjectKey, subjectKey);
                data.subjects.add(exportSubjectLabel);
                double mx = subjectMaxByKey.getOrDefault(subjectKey, 100.0);
                if (mx <= 0) mx = 100.0;
                data.maxScoreBySubject.put(exportSubjectLabel, mx);
            }

            int no = 1;
            for (Student st : tableView.getItems()) {
                if (st == null) continue;
                GeneralAcademicWord.StudentRow row = new GeneralAcademicWord.StudentRow(no++, st.getStudentName());
                row.overallPct = computeDisplayedExportGpaForStudent(st, exportSubjectKeys);

                String overallGrade = normalizeStoredGrade(storedOverallGradeByStudentId.get(st.getStudentId()));
                if (overallGrade != null && !overallGrade.trim().isEmpty()) row.overallGrade = overallGrade.trim();

                for (String subjectKey : exportSubjectKeys) {
                    String exportSubjectLabel = exportSubjectLabels.getOrDefault(subjectKey, subjectKey);
                    String cell = "";
                    if (viewMode == ViewMode.GRADE) {
                        String g = st.subjectGradeProperty(subjectKey).getValue();
                        if (g != null) {
                            g = g.trim();
                            if (g.equals("جيد جدا")) g = "جيد جداً";
                        }
                        cell = (g == null || g.trim().isEmpty()) ? "" : g.trim();
                    } else if (viewMode == ViewMode.PERCENT) {
                        Double sc = st.subjectScoreProperty(subjectKey).getValue();
                        if (sc != null) {
                            double pct = percentOfSubject(sc, subjectKey);
                            cell = formatPercentNoRound(pct);
                        }
                    } else {
                        Double sc = st.subjectScoreProperty(subjectKey).getValue();
                        if (sc != null) {
                            cell = formatSmartNoRound(sc);
                        }
                    }
                    row.scoresBySubject.put(exportSubjectLabel, cell);

                    String rawGrade = st.subjectGradeProperty(subjectKey).getValue();
                    if (rawGrade != null) {
                        rawGrade = rawGrade.trim();
                        if (rawGrade.equals("جيد جدا")) rawGrade = "جيد جداً";
                    }
                    row.rawGradesBySubject.put(exportSubjectLabel, (rawGrade == null) ? "" : rawGrade);
                }

                data.students.add(row);
            }

            UnifiedExportData unifiedExportData = ExportComputationUtil.buildUnifiedTableExportDataForPdfWord(
                buildReportTitle(si),
                meta,
                exportTableView,
                wordOptions,
                "GENERAL_ACADEMIC_EXPORT",
                null,
                data,
                true
            );

            final File finalOut = out;
            final UnifiedExportData finalUnifiedExportData = unifiedExportData;
            runExportWithLoading("جاري تصدير Word...", () -> {
                File tmp = GeneralAcademicController.tempSibling(finalOut);
                GeneralAcademicWord.exportWordFromUnifiedData(tmp, finalUnifiedExportData, 6);
                GeneralAcademicController.moveTempToTargetOrAlt(tmp, finalOut);
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // loadSchoolInfo - يجلب إدارة التعليم واسم المدرسة والعام الدراسي من جدول schools
    private SchoolInfo loadSchoolInfo() {
        // Reads the newest school row. Fields keep empty text when no row exists, but may become
        // null when a column is NULL, so callers check for null.
        SchoolInfo si = new SchoolInfo();
        final String sql = "SELECT department AS education_department, school_name, academic_year FROM schools ORDER BY school_id DESC LIMIT 1";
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

    private static class SchoolInfo {
        /**
         * Defaults are empty strings, so a missing school row still yields blank header parts.
         */
        String adminName = "";
        String schoolName = "";
        String academicYear = "";
    }

    // ===== تنسيق بمنزلتين عشريتين كحد أقصى وبدون أصفار زائدة =====
    private static String formatSmartNoRound(double v) {
        // Rounds half up to two decimals and drops trailing zeros: 87.455 gives 87.46 and 90.0
        // gives 90. NaN and infinity print as 0.
        if (Double.isNaN(v) || Double.isInfinite(v)) return "0";
        BigDecimal bd = BigDecimal.valueOf(v)
                .setScale(2, RoundingMode.HALF_UP)
                .stripTrailingZeros();
        String s = bd.toPlainString();
        if ("-0".equals(s)) s = "0";
        return s;
    }

    private static String formatPercentNoRound(double pct) {
        // Same formatting with a percent sign appended, for example 75.5 gives 75.5%.
        return formatSmartNoRound(pct) + "%";
    }

    // دوال مساعدة لعرض الرسائل عبر لوحة التحكم الرئيسية
    private MainDashboardController getDashboard() {
        // Throws IllegalStateException when no dashboard instance is active.
        MainDashboardController dashboard = MainDashboardController.getActiveInstance();
        if (dashboard == null) {
            throw new IllegalStateException("MainDashboardController is not active.");
        }
        return dashboard;
    }

    /**
     * Titles with a warning keyword use the warning dialog and all others the info dialog; the
     * dashboard call runs later on the JavaFX thread.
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

    private boolean showConfirmMessage(String title, String message) {
        return getDashboard().showConfirmMessage(title, message);
    }

    private boolean isWarningTitle(String title) {
        // True when the title contains any of the four warning words.
        if (title == null) return false;
        return title.contains("تنبيه") ||
                title.contains("تحذير") ||
                title.contains("خطأ") ||
                title.contains("تعذر");
    }

    private void showInfoMessage(String title, String message) {
        // Deferred with runLater so it can be called from any thread.
        Platform.runLater(() -> getDashboard().showInfoMessage(title, message));
    }

    private void showWarningMessage(String title, String message) {
        Platform.runLater(() -> getDashboard().showWarningMessage(title, message));
    }

    // ===== Classes داخلية =====
    private static class SubjectMeta {
        /**
         * Trimmed subject key with the highest score seen for it in the current selection.
         */
        final String key;
        final double observedMax;
        SubjectMeta(String key, double observedMax) { this.key = key; this.observedMax = observedMax; }
    }

}
