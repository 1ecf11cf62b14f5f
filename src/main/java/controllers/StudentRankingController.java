/*
 * Drives a JavaFX screen that lists students from the student_summary table with their saf, fasel,
 * both ranks, GPA and grade, filtered by period, saf, fasel, ranking mode and a grade or top-N
 * choice, and exports that list. Combo-box changes go through wireFilters, which refreshes the
 * dependent combos inside withFilterUpdate so the programmatic value changes do not re-enter the
 * handlers, and then calls loadTableData once to re-query SQLite and replace the table items. A
 * capture-phase context menu on the table offers PDF and Word exports of the ranking, plus batches
 * of guardian letters and thanks certificates built from the rows currently shown. Each export
 * picks a file on the FX thread, then writes a temporary sibling file on a background task behind
 * a modal progress window and moves it into place.
 */
package controllers;

import helpers.ExportComputationUtil;
import helpers.Fasel;
import helpers.PdfExportUtil.StudentRankingPdf;
import helpers.Period;
import helpers.Saf;
import helpers.UnifiedExportData;
import helpers.WordExportUtil.StudentRankingWord;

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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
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
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import main.SqliteConnection;

/**
 * Acts as the FXML controller: the injected controls must be present in the loaded view before
 * initialize runs. Methods that touch controls are reached from FXML setup, combo handlers, the
 * context menu and Task callbacks, which JavaFX delivers on the application thread. Only the
 * action passed to runExportWithLoading runs on another thread, so it must not read controls;
 * every export therefore captures its data before starting the task.
 */
public class StudentRankingController implements Initializable {

    // =========================
    // FXML
    // =========================
    @FXML
    private Label stageLabel; // يظهر: الابتدائية/المتوسطة/الثانوية
    /**
     * Set by loadHeaderSchoolInfo from the newest schools row; when there is no row or the query
     * throws, it falls back to a fixed placeholder text instead of staying blank.
     */
    @FXML
    private Label schoolNameInfo; // اسم المدرسة

    /**
     * Items come from Period.loadWithLastOption. getSelectedPeriodId treats id -1 as "latest
     * period with data" and id 0 as "no period filter", so both special entries must keep those
     * ids for the queries to filter correctly.
     */
    @FXML
    private ComboBox<Period> periodComboBox;
    /**
     * The first item is Saf.ALL, followed only by safs that have summary rows in the selected
     * period. getId turns an id of 0 into null, which every query reads as "no saf filter".
     */
    @FXML
    private ComboBox<Saf> safComboBox;
    /**
     * While the saf selection has id 0 this combo holds only ALL_FASEL and is disabled;
     * reloadFasels enables it and loads real fasels once a specific saf is chosen.
     */
    @FXML
    private ComboBox<Fasel> faselComboBox;

    /**
     * The selected string is compared with the RANK_ constants by equals, so it decides both the
     * SQL ORDER BY in loadTableData and which stored rank the top-N filter checks.
     */
    @FXML
    private ComboBox<String> rankingComboBox; // الكل / الترتيب على الصف / الترتيب على الفصل
    /**
     * The first three entries are fixed; the rest are the grade levels actually present for the
     * current period, saf and fasel, plus an incomplete entry when incomplete rows exist. Any
     * value other than the three fixed entries is sent to SQL as an exact grade to match.
     */
    @FXML
    private ComboBox<String> gradeComboBox; // الكل / العشرة الأوائل / الخمسة الأوائل / (المستويات) / غير مكتمل

    /**
     * The items of this table are the only input for every export and for the letter and
     * certificate counts, so whatever filters are active at that moment decide what gets exported.
     */
    @FXML
    private TableView<StudentRow> tableView;
    /**
     * Shared "all" entry whose id 0 maps to null in getId, meaning the queries add no fasel
     * condition. The same instance is put back into the combo on every reload.
     */
    private static final Fasel ALL_FASEL = new Fasel(0, "الكل");
    /**
     * getSelectedPeriodId resolves this id to a real period. buildReportTitle, buildExportBaseName
     * and resolveSelectedPeriodText compare against the literal -1, which has the same value, so
     * changing this constant alone would split their behaviour.
     */
    private static final int LAST_PERIOD_ITEM_ID = -1; // الخيار: آخر فترة عليها بيانات

    // ==========================================================
    // حماية منع event loops عند تحديث الكومبوهات برمجيا
    // ==========================================================
    private boolean updatingFilters = false;
    /**
     * The ranking and filter strings double as display text and as logic keys: loadTableData and
     * the title helpers compare combo values against them with equals, so editing a label changes
     * which branch runs.
     */
    private static final String RANK_ALL = "الكل";
    private static final String RANK_BY_SAF = "الترتيب على الصف";
    private static final String RANK_BY_FASEL = "الترتيب على الفصل";
    /**
     * Shares its text with RANK_ALL. In loadTableData a grade combo value that equals none of
     * FILTER_ALL, FILTER_TOP10 or FILTER_TOP5 becomes an exact SQL grade filter, which is how the
     * level and incomplete entries work.
     */
    private static final String FILTER_ALL = "الكل";
    private static final String FILTER_TOP10 = "العشرة الأوائل";
    private static final String FILTER_TOP5 = "الخمسة الأوائل";
    // ================= ترتيب المستويات (مهم للمطابقة التصاعدية/التنازلية) =================
    private static final List<String> GRADE_LEVELS = Arrays.asList(
            "ممتاز",
            "جيد جداً",
            "جيد",
            "مقبول",
            "ضعيف",
            "راسب"
    );

    /**
     * Makes installContextMenus idempotent, so calling it again does not stack a second set of
     * event filters on the table.
     */
    private boolean contextMenusInstalled = false;

    /**
     * One menu shared by the whole table and shown by the capture-phase filter in
     * installContextMenus rather than through TableView.setContextMenu.
     */
    private ContextMenu rankingContextMenu;

    /**
     * Held as fields so configureContextMenu can rewrite their labels with live counts and disable
     * them each time the menu opens.
     */
    private MenuItem miLettersPdf;
    private MenuItem miThanksPdf;
    private MenuItem miLettersWord;
    private MenuItem miThanksWord;

    /**
     * Order matters here: columns and the context menu are set up first, then the combos are
     * filled while updatingFilters is true, and only after that are the handlers wired and the
     * table loaded once.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Columns must exist before any items are set, because the number, GPA and grade cells
        // compute their text from the row and index.
        initTableColumns();
        installContextMenus();
        // Shown whenever the table items are empty, including after a failed query, because
        // loadTableData clears the items on SQLException.
        Label empty = new Label("لا يوجد بيانات لعرضها");
        empty.setStyle("-fx-font-size: 15px; -fx-text-fill: #b8c2cc; -fx-font-weight: bold;");
        tableView.setPlaceholder(empty);

        // The handlers are not wired yet, but running this block with the guard on also protects
        // against refreshGradeFilters or future handlers reacting to these programmatic
        // selections.
        withFilterUpdate(() -> {
            // Period
            List<Period> periods = loadPeriodsWithLastOption();
            periodComboBox.getItems().setAll(periods);
            // Picks whatever entry Period.loadWithLastOption put first; getSelectedPeriodId then
            // resolves it, for example id -1 becomes the latest period with data.
            periodComboBox.getSelectionModel().selectFirst();

            // Ranking
            rankingComboBox.getItems().setAll(RANK_ALL, RANK_BY_SAF, RANK_BY_FASEL);
            rankingComboBox.getSelectionModel().selectFirst();

            // Grade filter mode + levels (placeholder, will refresh after safs/fasels)
            List<String> filters = new ArrayList<>();
            filters.add(FILTER_ALL);
            filters.add(FILTER_TOP10);
            filters.add(FILTER_TOP5);
            // Placeholder list of every level; refreshGradeFilters replaces it below with only the
            // levels found in the data.
            filters.addAll(GRADE_LEVELS);
            gradeComboBox.getItems().setAll(filters);
            gradeComboBox.getSelectionModel().selectFirst();

            // Saf depends on period
            reloadSafs();
            // Fasel depends on saf + period
            reloadFasels();

            updateStageLabel();
            // Runs last because loadAvailableGradeFilters queries with the period, saf and fasel
            // chosen just above.
            refreshGradeFilters();

        });

        // Wiring after population means the initial selections never reach the handlers, so
        // loadTableData is triggered exactly once, on the next line.
        wireFilters();
        loadTableData();
    }

    /**
     * Installs one menu for the whole table and two capture-phase event filters; the guard field
     * makes repeat calls no-ops.
     */
    private void installContextMenus() {

        if (contextMenusInstalled) {
            return;
        }
        contextMenusInstalled = true;
        // =========================
        // Context Menu واحدة للجدول بالكامل
        // =========================
        rankingContextMenu = buildContextMenu();
        rankingContextMenu.setAutoHide(true);
        // Clearing the control's own context menu keeps JavaFX from showing a second menu
        // alongside the one shown by the filter.
        tableView.setContextMenu(null);

        // مهم: اعتراض الحدث قبل TableRow (Capture) حتى تظهر القائمة دائما
        tableView.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, ev -> {
            // The filter is registered before the field could be null, but the check keeps the
            // handler harmless if the menu is ever dropped.
            if (rankingContextMenu == null) {
                return;
            }
            // Counts are recomputed from the current table items right before showing, so the
            // labels always match the rows visible at that moment.
            configureContextMenu();
            // Hiding first lets a second right-click move an already open menu to the new pointer
            // position instead of leaving it where it was.
            rankingContextMenu.hide();
            rankingContextMenu.show(tableView, ev.getScreenX(), ev.getScreenY());
            // Consuming the event stops it from reaching rows or cells, so nothing else reacts to
            // the same right-click.
            ev.consume();
        });

        // يضمن إغلاق القائمة عند الضغط بالزر الأيسر على الجدول
        tableView.addEventFilter(MouseEvent.MOUSE_PRESSED, ev -> {
            // Only a primary press closes the menu; a secondary press goes on to the context-menu
            // filter, which hides and reshows it.
            if (rankingContextMenu != null && ev.getButton() == MouseButton.PRIMARY) {
                rankingContextMenu.hide();
            }
        });
    }

    /**
     * Builds two submenus, each with a full-table export and two batch items; the batch items are
     * stored in fields so their counts can be refreshed on every opening.
     */
    private ContextMenu buildContextMenu() {
        ContextMenu menu = new ContextMenu();
        menu.getStyleClass().add("ga-vmenu");

        // ===== PDF =====
        Menu pdfMenu = new Menu("تصدير بي دي اف");
        pdfMenu.setGraphic(icon("⎙"));

        MenuItem exportPdf = new MenuItem("تصدير PDF");
        exportPdf.setGraphic(icon("⧉"));
        exportPdf.setOnAction(e -> exportStudentRankingPdf());

        // The "(0)" label is only the initial text; configureContextMenu overwrites it with the
        // real count before each show.
        miLettersPdf = new MenuItem("طباعة خطابات أولياء الأمور (0)");
        miLettersPdf.setGraphic(icon("✉"));
        miLettersPdf.setOnAction(e -> printGuardianLettersPdfBatch());

        miThanksPdf = new MenuItem("طباعة شهادات الشكر (0)");
        miThanksPdf.setGraphic(icon("★"));
        miThanksPdf.setOnAction(e -> printThanksCertificatesPdfBatch());

        pdfMenu.getItems().addAll(exportPdf,
                new SeparatorMenuItem(),
                miLettersPdf, miThanksPdf);

        // ===== Word =====
        Menu wordMenu = new Menu("تصدير وورد");
        wordMenu.setGraphic(icon("✎"));

        MenuItem exportWord = new MenuItem("تصدير Word");
        exportWord.setGraphic(icon("✎"));
        exportWord.setOnAction(e -> exportStudentRankingWord());

        miLettersWord = new MenuItem("طباعة خطابات أولياء الأمور (0)");
        miLettersWord.setGraphic(icon("✉"));
        miLettersWord.setOnAction(e -> printGuardianLettersWordBatch());

        miThanksWord = new MenuItem("طباعة شهادات الشكر (0)");
        miThanksWord.setGraphic(icon("★"));
        miThanksWord.setOnAction(e -> printThanksCertificatesWordBatch());

        wordMenu.getItems().addAll(exportWord,
                new SeparatorMenuItem(),
                miLettersWord, miThanksWord);

        // Top-level order is PDF submenu, separator, Word submenu; the ga-vmenu style class added
        // above lets the stylesheet style this menu.
        menu.getItems().addAll(pdfMenu, new SeparatorMenuItem(), wordMenu);
        return menu;
    }

    /**
     * Letters count rows whose grade is one of three lower levels and certificates count rows with
     * the top level, using the same predicates as the eligibility lists, so a label count equals
     * the number of pages the batch will produce.
     */
    private void configureContextMenu() {
        // الخطابات: الضعيف/المقبول/الراسب، الشهادات: الممتاز (من الجدول الحالي)
        List<StudentRow> items = (tableView == null) ? Collections.emptyList() : tableView.getItems();
        int lettersCount = countForGuardianLetters(items);
        int thanksCount = countForThanks(items);

        if (miLettersPdf != null) {
            miLettersPdf.setText("طباعة خطابات أولياء الأمور (" + lettersCount + ")");
            // An item is disabled when its count is 0, so the batch handlers are normally reached
            // only with at least one eligible row; they still recheck and show a message on empty.
            miLettersPdf.setDisable(lettersCount <= 0);
        }
        if (miLettersWord != null) {
            miLettersWord.setText("طباعة خطابات أولياء الأمور (" + lettersCount + ")");
            miLettersWord.setDisable(lettersCount <= 0);
        }
        if (miThanksPdf != null) {
            miThanksPdf.setText("طباعة شهادات الشكر (" + thanksCount + ")");
            miThanksPdf.setDisable(thanksCount <= 0);
        }
        if (miThanksWord != null) {
            miThanksWord.setText("طباعة شهادات الشكر (" + thanksCount + ")");
            miThanksWord.setDisable(thanksCount <= 0);
        }
    }

    /**
     * Trims and collapses internal whitespace only, e.g. "  a   b " becomes "a b". Unlike
     * normalizeGrade it does not unify spelling variants, so the exact-match predicates below
     * depend on the grades already being in their stored form.
     */
    private static String normGrade(String s) {
        if (s == null) {
            return "";
        }
        String g = s.trim();
        g = g.replaceAll("\\s+", " ");
        return g;
    }

    /**
     * Rows marked incomplete carry the incomplete text as their grade from loadTableData, so they
     * never match these three levels and never receive a guardian letter.
     */
    private static boolean isGuardianLetterGrade(String g) {
        g = normGrade(g);
        return "ضعيف".equals(g) || "مقبول".equals(g) || "راسب".equals(g);
    }

    private static boolean isThanksGrade(String g) {
        g = normGrade(g);
        return "ممتاز".equals(g);
    }

    /**
     * Null rows are skipped; a null list returns 0. The grade is normalised per row by
     * isGuardianLetterGrade before comparison.
     */
    private static int countForGuardianLetters(List<StudentRow> items) {
        int c = 0;
        if (items == null) {
            return 0;
        }
        for (StudentRow r : items) {
            if (r == null) {
                continue;
            }
            String g = (r.gradeProperty() == null) ? null : r.gradeProperty().get();
            if (isGuardianLetterGrade(g)) {
                c++;
            }
        }
        return c;
    }

    private static int countForThanks(List<StudentRow> items) {
        int c = 0;
        if (items == null) {
            return 0;
        }
        for (StudentRow r : items) {
            if (r == null) {
                continue;
            }
            String g = (r.gradeProperty() == null) ? null : r.gradeProperty().get();
            if (isThanksGrade(g)) {
                c++;
            }
        }
        return c;
    }

    /**
     * Builds a fixed 22x22 centred label used as a menu graphic; the glyph is plain text styled by
     * the ga-icon class.
     */
    private Node icon(String g) {
        Label l = new Label(g);
        l.getStyleClass().add("ga-icon");
        l.setMinSize(22, 22);
        l.setPrefSize(22, 22);
        l.setAlignment(Pos.CENTER);
        return l;
    }

    // =========================
    // تصدير PDF (بدون عمود فرع)
    // =========================
    private void exportStudentRankingPdf() {
        // Builds the report data from the table on the FX thread, asks for a target file, then
        // hands only the prepared data to the background task; any exception in the preparation
        // steps is printed and the export is silently abandoned.
        try {
            StudentRankingPdf.ReportData data = new StudentRankingPdf.ReportData();
            // Read once and reused for the title and the header; fields can be null when the
            // schools columns are NULL, which is why the header below null-checks them.
            SchoolInfo si = loadSchoolInfo();

            // 1) عنوان (سطران) + الترويسة اليمنى/اليسرى
            data.header.title = buildReportTitle(si);

            // Four lines joined with <br/>, so the header is HTML; admin and school names are
            // inserted without escaping here, unlike the letter builders, which pass them through
            // esc.
            data.header.rightHeaderHtml = "المملكة العربية السعودية<br/>"
                    + "وزارة التعليم<br/>"
                    + (si.adminName == null ? "" : si.adminName) + "<br/>"
                    + (si.schoolName == null ? "" : si.schoolName);

            // Number, date and attachments are printed as dotted blanks to be filled in by hand.
            data.header.leftHeaderHtml = "الرقم: .......<br/>"
                    + "التاريخ: .....<br/>"
                    + "المرفقات: .......";

            // 2) جدول (بدون فرع)
            data.dataKind = StudentRankingPdf.DataKind.SCORES;
            // The keys put into scoresBySubject below are exactly these strings, and the order of
            // this list is saf, fasel, saf rank, fasel rank, GPA.
            data.subjects = Arrays.asList("الصف", "الفصل", "الترتيب على الصف", "الترتيب على الفصل", "المعدل");

            // Numbering restarts at 1 per export and only counts non-null rows, so it matches the
            // on-screen numbering column.
            int no = 1;
            for (StudentRow r : tableView.getItems()) {
                if (r == null) {
                    continue;
                }

                StudentRankingPdf.StudentRow row
                        = new StudentRankingPdf.StudentRow(no++, safe(r.nameProperty().get()));

                // الصف/الفصل هنا أرقام
                row.scoresBySubject.put("الصف", formatExportNumber(r.safOrderProperty().get()));
                // formatExportNumber prints "-" for 0, which is the value loadTableData gets from
                // the COALESCE when a student has no saf or fasel row.
                row.scoresBySubject.put("الفصل", formatExportNumber(r.faselNumProperty().get()));

                // الترتيب على الصف ثم على الفصل، ثم المعدل (أو "غير مكتمل")
                int fr = (r.faselRankProperty() == null) ? 0 : r.faselRankProperty().get();
                // Ranks of 0 or below, produced by the COALESCE for missing ranks, print as "-";
                // e.g. a student with no fasel rank shows "-" in that column.
                int sr = (r.safRankProperty() == null) ? 0 : r.safRankProperty().get();
                double gpa = (r.gpaProperty() == null) ? 0.0 : r.gpaProperty().get();

                // Saf rank is stored first, matching the position of its key in subjects, then
                // fasel rank.
                row.scoresBySubject.put("الترتيب على الصف", (sr <= 0) ? "-" : String.valueOf(sr));
                row.scoresBySubject.put("الترتيب على الفصل", (fr <= 0) ? "-" : String.valueOf(fr));
                // displayGpaText gives the incomplete text instead of 0.00 for rows whose GPA was
                // NULL in the database.
                row.scoresBySubject.put("المعدل", displayGpaText(r));

                data.students.add(row);
            }

            // The suggested file name is the filter summary from buildExportBaseName, cleaned of
            // characters that are not allowed in file names.
            FileChooser fc = new FileChooser();
            fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF (*.pdf)", "*.pdf"));
            fc.setInitialFileName(safeExportFileName(buildExportBaseName()) + ".pdf");

            // Blocks until the dialog closes; null means the user cancelled, and nothing has been
            // written yet at that point.
            File chosen = fc.showSaveDialog(tableView.getScene().getWindow());
            if (chosen == null) {
                return;
            }
            // The chooser does not guarantee the extension, so it is appended when missing; the
            // check is case-insensitive, e.g. "report.PDF" stays as it is.
            if (!chosen.getName().toLowerCase(Locale.ROOT).endsWith(".pdf")) {
                chosen = new File(chosen.getAbsolutePath() + ".pdf");
            }

            // ✅ بناء موحد لبيانات التصدير
            UnifiedExportData unifiedExportData
                    = ExportComputationUtil.buildUnifiedTableExportDataForPdfWord(
                            buildReportTitle(si),
                            new LinkedHashMap<>(),
                            null,
                            null,
                            null,
                            data,
                            false
                    );

            // Copies into final locals so the lambda can capture them; the task must not touch
            // tableView or the combos.
            final File finalChosen = chosen;
            final UnifiedExportData finalUnifiedExportData = unifiedExportData;

            // The loading window is shown only after the user has picked a file, so cancelling the
            // dialog never flashes it.
            runExportWithLoading("جاري تصدير PDF...", () -> {
                try {
                    // Writing to a temporary sibling first means an existing target file is only
                    // replaced after the export succeeds; moveTempToTargetOrAlt then moves it into
                    // place or to an alternative name.
                    File tmp = tempSibling(finalChosen);
                    StudentRankingPdf.exportPdfFromUnifiedData(tmp, finalUnifiedExportData, false);
                    moveTempToTargetOrAlt(tmp, finalChosen);
                } catch (Exception ex) {
                    // ThrowingRunnable would accept the checked exception directly; wrapping
                    // changes the failure dialog text to the wrapped exception's toString, since
                    // that becomes the RuntimeException message.
                    throw new RuntimeException(ex);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // =========================
    // تصدير Word (عنوان مرتب + جدول بدون عمود ملاحظة)
    // =========================
    private void exportStudentRankingWord() {
        // Unlike the PDF path, the file is chosen before any data is gathered, so cancelling skips
        // the database query for school info.
        try {
            FileChooser fc = new FileChooser();
            fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Word (*.docx)", "*.docx"));
            fc.setInitialFileName(safeExportFileName(buildExportBaseName()) + ".docx");

            // Null means the dialog was cancelled; nothing is exported.
            File out = fc.showSaveDialog(tableView.getScene().getWindow());
            if (out == null) {
                return;
            }
            if (!out.getName().toLowerCase(Locale.ROOT).endsWith(".docx")) {
                out = new File(out.getAbsolutePath() + ".docx");
            }

            // -------- meta (بلوك الأعلى) --------
            SchoolInfo si = loadSchoolInfo();

            // LinkedHashMap keeps the insertion order of these labelled values, so the order of
            // the put calls is the order in which they are handed over.
            LinkedHashMap<String, String> meta = new LinkedHashMap<>();
            meta.put("إدارة التعليم", si.adminName);
            meta.put("اسم المدرسة", si.schoolName);

            // والأرقام (.......) بدل الفراغ
            meta.put("الرقم", ".......");
            meta.put("التاريخ", ".....");
            meta.put("المرفقات", "....");

            // الفلاتر الحالية
            meta.put("المرحلة", cleanStageLabelText(stageLabel == null ? null : stageLabel.getText()));
            // Uses the raw period selection text, so choosing the last-period option shows that
            // option's literal label here rather than the resolved period name.
            meta.put("الفترة", resolveSelectedPeriodText());

            meta.put("", resolveSafTitleValueShort());
            // Short forms from the resolve helpers, e.g. ranking by fasel becomes the shorter "on
            // fasel" wording and "all" stays as the all word.
            meta.put("الترتيب", resolveRankingTitleValueShort());
            // The current grade combo value goes in as it is, including the top-10 or top-5
            // entries.
            meta.put("التقدير", resolveGradeTitleValueShort());

            // عداد الطلاب
            meta.put("عدد الطلاب", String.valueOf(Math.max(0, tableView.getItems().size())));

            // -------- جدول Word (بدون عمود فرع) --------
            TableView<ExportRow> exportTable = buildExportTableForWord();

            // ✅ بناء موحد لبيانات التصدير
            UnifiedExportData unifiedExportData
                    = ExportComputationUtil.buildUnifiedTableExportDataForPdfWord(
                            buildReportTitle(si),
                            meta,
                            exportTable,
                            null,
                            "STUDENTS_RANKING",
                            null,
                            false
                    );

            // Captured for the background lambda; the table snapshot already lives in exportTable
            // inside the unified data.
            final File finalOut = out;
            final UnifiedExportData finalUnifiedExportData = unifiedExportData;

            // Same temp-then-move sequence as the PDF export, with the Word writer in between.
            runExportWithLoading("جاري تصدير Word...", () -> {
                try {
                    File tmp = tempSibling(finalOut);
                    StudentRankingWord.exportWordFromUnifiedData(tmp, finalUnifiedExportData);
                    moveTempToTargetOrAlt(tmp, finalOut);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // =========================
    // خطابات أولياء الأمور وشهادات الشكر
    // =========================
    private List<StudentRow> eligibleForGuardianLetters() {
        // Returns a new list in table order, so letters come out in the same order as the visible
        // rows; an absent table or items list gives an empty list.
        List<StudentRow> out = new ArrayList<>();
        if (tableView == null || tableView.getItems() == null) {
            return out;
        }
        for (StudentRow r : tableView.getItems()) {
            if (r == null) {
                continue;
            }
            // Uses "" instead of null for the missing case; both normalise to an empty string and
            // match no grade.
            String g = (r.gradeProperty() == null) ? "" : r.gradeProperty().get();
            if (isGuardianLetterGrade(g)) {
                out.add(r);
            }
        }
        return out;
    }

    /**
     * Same scan as eligibleForGuardianLetters but with the top-level predicate; rows keep their
     * on-screen order.
     */
    private List<StudentRow> eligibleForThanksCertificates() {
        List<StudentRow> out = new ArrayList<>();
        if (tableView == null || tableView.getItems() == null) {
            return out;
        }
        for (StudentRow r : tableView.getItems()) {
            if (r == null) {
                continue;
            }
            String g = (r.gradeProperty() == null) ? "" : r.gradeProperty().get();
            if (isThanksGrade(g)) {
                out.add(r);
            }
        }
        return out;
    }

    /**
     * Checks eligibility first, then asks for a file, then builds the whole XHTML on the FX
     * thread; only the HTML-to-PDF rendering and the move run in the background.
     */
    private void printGuardianLettersPdfBatch() {
        try {
            List<StudentRow> eligible = eligibleForGuardianLetters();
            // Guards the case where the menu item was invoked while enabled but the table changed,
            // e.g. a filter reload between opening the menu and clicking.
            if (eligible.isEmpty()) {
                showInfoMessage("خطابات أولياء الأمور", "لا يوجد طلاب مستحقون ضمن الجدول الحالي !!");
                return;
            }

            FileChooser fc = new FileChooser();
            fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF (*.pdf)", "*.pdf"));
            // normalizeSelection turns null or empty text into the all word, so the suggested name
            // is never left with a blank period part.
            String p = normalizeSelection(resolveSelectedPeriodText());
            fc.setInitialFileName("خطابات أولياء الأمور - " + p + ".pdf");

            // Null from a cancelled dialog stops here before any school info or HTML is built.
            File out = fc.showSaveDialog(tableView.getScene().getWindow());
            if (out == null) {
                return;
            }
            if (!out.getName().toLowerCase(Locale.ROOT).endsWith(".pdf")) {
                out = new File(out.getAbsolutePath() + ".pdf");
            }

            // Loaded after the dialog so cancelling costs no query; the period text is the
            // selection label, not a resolved period name.
            SchoolInfo si = loadSchoolInfo();
            String period = normalizeSelection(resolveSelectedPeriodText());

            // The markup depends on the current table rows, so it is built before the task starts;
            // the lambda only captures the finished string.
            String xhtml = buildGuardianLettersXhtml(eligible, si, period);

            final File finalOut = out;
            runExportWithLoading("جاري إنشاء خطابات أولياء الأمور (PDF)...", () -> {
                try {
                    File tmp = tempSibling(finalOut);
                    StudentRankingPdf.exportHtmlPdf(tmp, xhtml);
                    moveTempToTargetOrAlt(tmp, finalOut);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Mirrors printGuardianLettersPdfBatch with the certificate eligibility and builder; one page
     * per top-level student.
     */
    private void printThanksCertificatesPdfBatch() {
        try {
            List<StudentRow> eligible = eligibleForThanksCertificates();
            // Shows an informational message rather than a warning, because isWarningTitle is not
            // consulted on this path and showInfoMessage always uses the info dialog.
            if (eligible.isEmpty()) {
                showInfoMessage("شهادات الشكر", "لا يوجد طلاب مستحقون ضمن الجدول الحالي !!");
                return;
            }

            FileChooser fc = new FileChooser();
            fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF (*.pdf)", "*.pdf"));
            String p = normalizeSelection(resolveSelectedPeriodText());
            fc.setInitialFileName("شهادات الشكر - " + p + ".pdf");

            File out = fc.showSaveDialog(tableView.getScene().getWindow());
            if (out == null) {
                return;
            }
            if (!out.getName().toLowerCase(Locale.ROOT).endsWith(".pdf")) {
                out = new File(out.getAbsolutePath() + ".pdf");
            }

            // Loaded after the file is chosen; a missing schools row leaves empty names and year
            // in the certificates.
            SchoolInfo si = loadSchoolInfo();
            String period = normalizeSelection(resolveSelectedPeriodText());

            String xhtml = buildThanksCertificatesXhtml(eligible, si, period);

            final File finalOut = out;
            runExportWithLoading("جاري إنشاء شهادات الشكر (PDF)...", () -> {
                try {
                    File tmp = tempSibling(finalOut);
                    StudentRankingPdf.exportHtmlPdf(tmp, xhtml);
                    moveTempToTargetOrAlt(tmp, finalOut);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Word variant: instead of HTML it prepares a list of name, GPA text and grade per student and
     * passes it with the meta block to the Word batch writer.
     */
    private void printGuardianLettersWordBatch() {
        try {
            List<StudentRow> eligible = eligibleForGuardianLetters();
            if (eligible.isEmpty()) {
                showInfoMessage("خطابات أولياء الأمور", "لا يوجد طلاب مستحقون ضمن الجدول الحالي !!");
                return;
            }

            FileChooser fc = new FileChooser();
            fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Word (*.docx)", "*.docx"));
            String p = normalizeSelection(resolveSelectedPeriodText());
            fc.setInitialFileName("خطابات أولياء الأمور - " + p + ".docx");

            File out = fc.showSaveDialog(tableView.getScene().getWindow());
            if (out == null) {
                return;
            }
            if (!out.getName().toLowerCase(Locale.ROOT).endsWith(".docx")) {
                out = new File(out.getAbsolutePath() + ".docx");
            }

            SchoolInfo si = loadSchoolInfo();

            String period = normalizeSelection(resolveSelectedPeriodText());

            // Each item carries display text, so incomplete rows, if ever eligible, would show the
            // incomplete wording rather than 0.00.
            List<StudentRankingWord.StudentDocItem> items = new ArrayList<>();
            for (StudentRow r : eligible) {
                // المعدل/التقدير: لو "غير مكتمل" نخليه يظهر كما هو
                String gpaText = displayGpaText(r);
                // displayGradeText also unifies spelling variants of the very-good grade before it
                // is written out.
                String grade = displayGradeText(r);
                items.add(new StudentRankingWord.StudentDocItem(safe(r.nameProperty().get()), gpaText, grade));
            }

            // Same label order and dotted placeholders as the ranking Word export, without the
            // filter fields.
            LinkedHashMap<String, String> meta = new LinkedHashMap<>();
            meta.put("إدارة التعليم", si.adminName);
            meta.put("اسم المدرسة", si.schoolName);

            // والأرقام (.......) بدل الفراغ
            meta.put("الرقم", ".......");
            meta.put("التاريخ", ".....");
            meta.put("المرفقات", "....");

            final File finalOut = out;

            runExportWithLoading("جاري إنشاء خطابات أولياء الأمور (Word)...", () -> {
                try {
                    File tmp = tempSibling(finalOut);
                    // The academic year is passed separately from meta; when the schools row is
                    // missing it stays an empty string.
                    StudentRankingWord.exportGuardianLettersBatch(tmp, meta, period, si.academicYear, items);
                    moveTempToTargetOrAlt(tmp, finalOut);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Word counterpart of the certificate batch; builds the same item list as the letters batch
     * but sends it to the certificate writer.
     */
    private void printThanksCertificatesWordBatch() {
        try {
            List<StudentRow> eligible = eligibleForThanksCertificates();
            if (eligible.isEmpty()) {
                showInfoMessage("شهادات الشكر", "لا يوجد طلاب مستحقون ضمن الجدول الحالي !!");
                return;
            }

            FileChooser fc = new FileChooser();
            fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Word (*.docx)", "*.docx"));
            String p = normalizeSelection(resolveSelectedPeriodText());
            fc.setInitialFileName("شهادات الشكر - " + p + ".docx");

            File out = fc.showSaveDialog(tableView.getScene().getWindow());
            if (out == null) {
                return;
            }
            if (!out.getName().toLowerCase(Locale.ROOT).endsWith(".docx")) {
                out = new File(out.getAbsolutePath() + ".docx");
            }

            SchoolInfo si = loadSchoolInfo();

            String period = normalizeSelection(resolveSelectedPeriodText());

            List<StudentRankingWord.StudentDocItem> items = new ArrayList<>();
            for (StudentRow r : eligible) {
                String gpaText = displayGpaText(r);
                String grade = displayGradeText(r);
                items.add(new StudentRankingWord.StudentDocItem(safe(r.nameProperty().get()), gpaText, grade));
            }

            LinkedHashMap<String, String> meta = new LinkedHashMap<>();
            meta.put("إدارة التعليم", si.adminName);
            meta.put("اسم المدرسة", si.schoolName);

            // والأرقام (.......) بدل الفراغ
            meta.put("الرقم", ".......");
            meta.put("التاريخ", ".....");
            meta.put("المرفقات", "....");

            final File finalOut = out;

            runExportWithLoading("جاري إنشاء شهادات الشكر (Word)...", () -> {
                try {
                    File tmp = tempSibling(finalOut);
                    // The period string is the normalised selection label, so the last-period
                    // option appears as its literal label in the certificates.
                    StudentRankingWord.exportThanksCertificatesBatch(tmp, meta, period, si.academicYear, items);
                    moveTempToTargetOrAlt(tmp, finalOut);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // ===== CSS موحد لإعادة استخدام الاتجاه RTL والتنسيق =====
    private String buildCommonCss() {
        // Stylesheet shared by the guardian letters. The page frame is drawn by .page:before,
        // inset 5mm inside the page padding; .header and .meta are forced left-to-right so their
        // cells lay out left, centre, right regardless of the right-to-left body.
        return ""
                + "html,body{margin:0;padding:0;}"
                + "body{font-family:'Cairo',sans-serif;direction:rtl;unicode-bidi:embed;color:#111827;}"
                + "@page{size:A4 portrait;margin:14mm;}"
                + ".page{position:relative;border:none;padding:10mm 10mm 12mm 10mm;min-height:245mm;box-sizing:border-box;overflow:hidden;}"
                + ".page:before{content:'';position:absolute;top:5mm;left:5mm;right:5mm;bottom:5mm;border:3px solid #1F4E79;}"
                + ".inner{position:relative;z-index:2;}"
                + ".content{position:relative;z-index:2;}"
                + ".wm{position:absolute;left:0;right:0;top:120mm;text-align:center;opacity:0.07;z-index:1;}"
                + ".wm img{width:72%;}"
                + ".header{display:table;width:100%;table-layout:fixed;direction:ltr;min-height:58px;}"
                + ".hcell{display:table-cell;vertical-align:top;font-size:12px;line-height:1.6;}"
                + ".hcell.left{text-align:left;direction:ltr;unicode-bidi:embed;}"
                + ".hcell.right{text-align:right;direction:rtl;unicode-bidi:embed;}"
                + ".hcell.logo{text-align:center;}"
                + ".hcell.logo img{height:80px;}"
                + ".meta{width:100%;border-collapse:collapse;direction:ltr;}"
                + ".meta td{padding:0 0 2mm 0;}"
                + ".meta .mlbl{white-space:nowrap;width:26%;text-align:right;direction:rtl;unicode-bidi:embed;}"
                + ".meta .mdots{height:14px;width:74%;text-align:right;font-weight:700;}"
                + ".hr{border-top:1px solid #CBD5E1;margin:6mm 0 8mm 0;}"
                + ".banner{display:block;width:100%;max-width:none;margin:0;background:#1F4E79;color:#fff;text-align:center;font-size:18px;font-weight:800;padding:5mm 0;border-radius:0;}"
                + ".subtitle{font-size:13px;text-align:center;margin-top:3mm;color:#4B5563;}"
                + ".body{font-size:15px;line-height:2;text-align:center;margin-top:6mm;}"
                + ".body.rightText{text-align:right;}"
                + ".namebox{border:2px solid #1F4E79;border-radius:6mm;padding:7mm 6mm;margin:10mm auto 8mm auto;width:92%;font-size:30px;font-weight:900;text-align:center;background:#F8FAFC;}"
                + ".card{width:62%;margin:8mm auto 0 auto;border:1.5px solid #CBD5E1;border-radius:6mm;background:#F9FAFB;padding:6mm 0;}"
                + ".cardtable{width:100%;table-layout:fixed;border-collapse:collapse;font-size:14px;}"
                + ".cardtable td{padding:2mm;text-align:center;}"
                + ".cardlabel{font-size:13px;color:#374151;font-weight:700;margin-bottom:1mm;}"
                + ".cardvalue{font-size:16px;font-weight:800;}"
                + ".footer{display:table;width:100%;margin-top:16mm;font-size:13px;direction:rtl;}"
                + ".fcell{display:table-cell;width:50%;vertical-align:top;}"
                + ".fcell.sig{text-align:right;direction:rtl;}"
                + ".fcell.stamp{text-align:left;direction:rtl;}"
                + ".sign{display:table;width:100%;margin-top:14mm;font-size:13px;direction:ltr;}"
                + ".sign .cell{display:table-cell;width:50%;vertical-align:top;}"
                + ".sign .cell.sig{text-align:right;direction:rtl;}"
                + ".sign .cell.st{text-align:left;direction:rtl;}"
                + ".signT{width:100%;margin-top:18mm;border-collapse:collapse;font-size:14px;direction:ltr;}"
                + ".signT td{width:50%;vertical-align:top;padding:0 6mm;}"
                + ".signT .sig{direction:rtl;text-align:right;}"
                + ".signT .stamp{direction:rtl;text-align:left;}"
                + ".admin{text-align:center;margin-top:6mm;font-weight:800;font-size:14px;}"
                + ".ltr{direction:ltr;unicode-bidi:embed;display:inline-block;}"
                + ".pagebreak{page-break-after:always;}";
    }

    // ===== CSS خاص بالشهادات =====
    private String buildCertificateCss() {
        // Certificate stylesheet; it repeats most common rules but centres the watermark with a
        // transform, rounds the banner and namebox, and separates card cells with a left border
        // except on the first cell.
        return ""
                + "html,body{margin:0;padding:0;}"
                + "body{font-family:'Cairo',sans-serif;direction:rtl;unicode-bidi:embed;color:#111827;}"
                + "@page{size:A4 portrait;margin:14mm;}"
                + ".page{position:relative;border:none;padding:10mm;box-sizing:border-box;overflow:hidden;}"
                + ".page:before{content:'';position:absolute;top:5mm;left:5mm;right:5mm;bottom:5mm;border:3px solid #1F4E79;}"
                + ".inner{position:relative;}"
                + ".wm{position:absolute;left:50%;top:55%;transform:translate(-50%,-50%);opacity:0.04;z-index:0;}"
                + ".wm img{width:240px;}"
                + ".content{position:relative;z-index:1;}"
                + ".header{display:table;width:100%;table-layout:fixed;direction:ltr;min-height:58px;}"
                + ".hcell{display:table-cell;vertical-align:top;font-size:12px;line-height:1.6;}"
                + ".hcell.right{text-align:right;direction:rtl;unicode-bidi:embed;}"
                + ".hcell.left{text-align:left;direction:ltr;unicode-bidi:embed;}"
                + ".hcell.logo{text-align:center;}"
                + ".hcell.logo img{height:80px;}"
                + ".meta{width:100%;border-collapse:collapse;direction:ltr;}"
                + ".meta td{padding:0 0 2mm 0;}"
                + ".meta .mlbl{white-space:nowrap;width:26%;text-align:right;direction:rtl;unicode-bidi:embed;}"
                + ".meta .mdots{height:14px;width:74%;text-align:right;font-weight:700;}"
                + ".hr{border-top:1px solid #CBD5E1;margin:6mm 0 8mm 0;}"
                + ".banner{width:100%;margin:8mm 0 0 0;background:#1F4E79;color:#fff;text-align:center;font-size:20px;font-weight:900;padding:4mm 0;border-radius:7mm;}"
                + ".subtitle{font-size:13px;text-align:center;margin-top:4mm;color:#6B7280;}"
                + ".body{font-size:16px;line-height:2;text-align:center;margin-top:8mm;}"
                + ".namebox{width:86%;margin:10mm auto 0 auto;border:2px solid #1F4E79;border-radius:8mm;background:#F8FAFC;padding:2.5mm 8mm;font-size:20px;font-weight:900;text-align:center;}"
                + ".card{width:70%;margin:10mm auto 0 auto;border:1px solid #CBD5E1;border-radius:7mm;background:#ffffff;overflow:hidden;}"
                + ".cardtable{width:100%;border-collapse:collapse;font-size:16px;table-layout:fixed;}"
                + ".cardtable td{padding:5mm 0;text-align:center;border-left:1px solid #E5E7EB;}"
                + ".cardtable td:first-child{border-left:none;}"
                + ".cardlabel{font-size:13px;color:#374151;font-weight:700;margin-bottom:1mm;}"
                + ".cardvalue{font-size:17px;font-weight:900;}"
                + ".signT{width:100%;margin-top:18mm;border-collapse:collapse;font-size:14px;direction:ltr;}"
                + ".signT td{width:50%;vertical-align:top;padding:0 6mm;}"
                + ".signT .sig{direction:rtl;text-align:right;}"
                + ".signT .stamp{direction:rtl;text-align:left;}"
                + ".admin{text-align:center;margin-top:6mm;font-weight:800;font-size:14px;}"
                + ".ltr{direction:ltr;unicode-bidi:embed;display:inline-block;}"
                + ".pagebreak{page-break-after:always;}";
    }

    // =========================================================================
    // خطابات أولياء الأمور (XHTML RTL) + شعار الوزارة
    // =========================================================================
    private String buildGuardianLettersXhtml(List<StudentRow> students, SchoolInfo si, String period) throws Exception {
        // The logo is inlined as a data URI so the HTML needs no external files; when it is null
        // or empty the logo cell is left empty below.
        String logo = StudentRankingPdf.getMoeLogoDataUri();
        String css = buildCommonCss();

        // Two fixed lines followed by admin and school names, both escaped; esc turns a null from
        // the database into an empty string.
        String rightHeader = "المملكة العربية السعودية<br/>"
                + "وزارة التعليم<br/>"
                + esc(si.adminName) + "<br/>"
                + esc(si.schoolName);

        // Inside the left-to-right .meta table the dotted cell comes first, so it sits on the left
        // and the Arabic label on the right.
        String leftHeader = "<table class='meta'>"
                + "<tr><td class='mdots'>.....</td><td class='mlbl'>الرقم:</td></tr>"
                + "<tr><td class='mdots'>.....</td><td class='mlbl'>التاريخ:</td></tr>"
                + "<tr><td class='mdots'>.....</td><td class='mlbl'>المرفقات:</td></tr>"
                + "</table>";

        StringBuilder sb = new StringBuilder();
        // The markup is assembled by string concatenation; every database value inserted below
        // goes through esc first.
        sb.append("<!DOCTYPE html><html><head><meta charset='UTF-8'/>")
                .append("<style>").append(css).append("</style>")
                .append("</head><body>");

        // One page per student, in the order the eligibility list gives them.
        for (int i = 0; i < students.size(); i++) {
            StudentRow r = students.get(i);
            String gpaText = displayGpaText(r);

            // normGrade only tidies whitespace here; displayGradeText has already unified
            // spellings and handled incomplete rows.
            String grade = normGrade(displayGradeText(r));

            // Every page except the last gets the pagebreak class, so n students produce n pages
            // without a trailing blank page; e.g. three students give breaks after pages one and
            // two.
            sb.append("<div class='page").append(i < students.size() - 1 ? " pagebreak" : "").append("'>")
                    .append("<div class='content'>")
                    .append("<div class='header'>")
                    .append("<div class='hcell left'>").append(leftHeader).append("</div>")
                    .append("<div class='hcell logo'>")
                    .append((logo != null && !logo.isEmpty()) ? "<img src='" + logo + "'/>" : "")
                    .append("</div>")
                    .append("<div class='hcell right'>").append(rightHeader).append("</div>")
                    .append("</div>")
                    .append("<div class='hr'></div>")
                    .append("<div class='banner'>إشعار ولي أمر الطالب</div>")
                    .append("<div class='body rightText'>")
                    .append("<div style='margin-top:6mm;font-weight:700;'>المكرم/ ولي أمر الطالب</div>")
                    .append("<div style='margin-top:4mm;'>")
                    .append("نود إعلامكم بأن ابنكم/ابنتكم <b>").append(esc(safe(r.nameProperty().get()))).append("</b> يحتاج لبعض الدعم الإضافي، ")
                    .append("حيث بلغ معدله الحالي <b>").append(esc(gpaText)).append("</b> بتقدير <b>").append(esc(grade)).append("</b>")
                    .append(" خلال ").append(esc(period)).append(" من العام الدراسي ")
                    .append("<span class='ltr'>").append(esc(si.academicYear)).append("</span>")
                    .append("</div>")

                    .append("<div style='margin-top:4mm;'>")
                    .append("لذا نقترح خطة بسيطة تتضمن تخصيص وقت لمراجعة الدروس يوميًا، وحضور جلسات تقوية أو دعم إضافي حسب الحاجة، ")
                    .append("مع متابعة التقدم والتواصل المستمر مع المعلم/ـة.")
                    .append("</div>")

                    .append("<div style='margin-top:4mm;'>")
                    .append("هدفنا هو مساعدة الطالب/ة على النجاح وتجاوز أي صعوبات بطريقة بناءة وداعمة، ")
                    .append("كما نرحب بأي استفسارات أو مقترحات من جانبكم.")
                    .append("</div>")

                    .append("<div style='margin-top:8mm;'>مع خالص التقدير،</div>")
                    .append("</div>")

                    // الختم + القائد
                    .append("<table class='signT'><tr>")
                    .append("<td class='stamp'><b>الختم:</b></td>")
                    .append("<td class='sig'><b>قائد/ة المدرسة:</b></td>")
                    .append("</tr></table>")
                    .append("<div class='admin'>إدارة المدرسة</div>")
                    .append("</div>")
                    .append("</div>");
        }

        // Closes the document opened before the loop; an empty student list would give a body with
        // no pages, but callers return before that.
        sb.append("</body></html>");
        return sb.toString();
    }

    // =========================================================================
    // شهادات الشكر (XHTML RTL) + شعار الوزارة + محاذاة أفضل
    // =========================================================================
    private String buildThanksCertificatesXhtml(List<StudentRow> students, SchoolInfo si, String period) throws Exception {
        // Same logo source as the letters; the certificates use their own stylesheet from
        // buildCertificateCss.
        String logo = StudentRankingPdf.getMoeLogoDataUri();
        String css = buildCertificateCss();

        String rightHeader = "المملكة العربية السعودية<br/>"
                + "وزارة التعليم<br/>"
                + esc(si.adminName) + "<br/>"
                + esc(si.schoolName);

        String leftHeader = "<table class='meta'>"
                + "<tr><td class='mdots'>.....</td><td class='mlbl'>الرقم:</td></tr>"
                + "<tr><td class='mdots'>.....</td><td class='mlbl'>التاريخ:</td></tr>"
                + "<tr><td class='mdots'>.....</td><td class='mlbl'>المرفقات:</td></tr>"
                + "</table>";

        StringBuilder sb = new StringBuilder();
        // Declares the XHTML namespace on the root element, unlike the letters document, whose
        // root has none.
        sb.append("<!DOCTYPE html><html xmlns='http://www.w3.org/1999/xhtml'><head>")
                .append("<meta charset='UTF-8'/>")
                .append("<style>").append(css).append("</style>")
                .append("</head><body>");

        for (int i = 0; i < students.size(); i++) {
            StudentRow r = students.get(i);

            String gpaText = displayGpaText(r);
            String grade = normGrade(displayGradeText(r));

            // Same last-page rule as the letters: the pagebreak class is added to all but the
            // final page, which is wrapped in page, inner and content divs.
            sb.append("<div class='page").append(i < students.size() - 1 ? " pagebreak" : "").append("'>")
                    .append("<div class='inner'>");

            sb.append("<div class='content'>")
                    // header: يسار (الأرقام) - وسط (الشعار) - يمين (الترويسة العربية)
                    .append("<div class='header'>")
                    .append("<div class='hcell left'>").append(leftHeader).append("</div>")
                    .append("<div class='hcell logo'>")
                    .append((logo != null && !logo.isEmpty()) ? "<img src='" + logo + "'/>" : "")
                    .append("</div>")
                    .append("<div class='hcell right'>").append(rightHeader).append("</div>")
                    .append("</div>")
                    .append("<div class='hr'></div>");

            sb.append("<div class='banner'>شهادة شكر وتقدير</div>");
            // The school name is escaped; a null name from the database prints as nothing between
            // the bold tags.
            sb.append("<div class='body'>تتقدم مدرسة <b>").append(esc(si.schoolName)).append("</b> بخالص الشكر والتقدير للطالب/ة:</div>");
            sb.append("<div class='namebox'>").append(esc(safe(r.nameProperty().get()))).append("</div>");

            sb.append("<div class='body'>وذلك نظير تفوقه/ا وتميزه/ا الدراسي خلال <b>")
                    .append(esc(period)).append("</b> من العام الدراسي <b>")
                    .append("<span class='ltr'>").append(esc(si.academicYear)).append("</span>")
                    .append("</b></div>");

            // Two-cell card: grade first, then GPA text, laid out as a fixed-layout table so both
            // cells get equal width.
            sb.append("<div class='card'><table class='cardtable'><tr>")
                    .append("<td><div class='cardlabel'>التقدير</div><div class='cardvalue'>").append(esc(grade)).append("</div></td>")
                    .append("<td><div class='cardlabel'>المعدل</div><div class='cardvalue'>").append(esc(gpaText)).append("</div></td>")
                    .append("</tr></table></div>");

            // قسم الختم يسار + قسم قائد المدرسة يمين (محاذاة بتوجيه LTR على مستوى الجدول)
            sb.append("<div class='p' style='margin-top:10mm;'>مع تمنياتنا له/ا بدوام التوفيق والنجاح.</div>")
                    .append("<table class='signT'><tr>")
                    .append("<td class='stamp'><b>الختم:</b></td>")
                    .append("<td class='sig'><b>قائد/ة المدرسة:</b></td>")
                    .append("</tr></table>");

            // Fixed signature line below the stamp and leader table; no database value is used.
            sb.append("<div class='admin'>إدارة المدرسة</div>");

            // Closes content, inner and page in that order, matching the three divs opened for
            // this student.
            sb.append("</div>") // content
                    .append("</div>") // inner
                    .append("</div>"); // page
        }

        sb.append("</body></html>");
        return sb.toString();
    }

    /**
     * Replaces ampersand first so the entities produced by the later replacements are not
     * themselves re-escaped; e.g. "A&B<C" becomes "A&amp;B&lt;C". Null becomes "".
     */
    private static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    // =========================
    // Helpers (Export)
    // =========================
    private static String safe(String s) {
        // Null-to-empty helper used wherever a name goes into a map, list or markup.
        return (s == null) ? "" : s;
    }

    /**
     * Zero or negative means the LEFT JOIN or COALESCE found nothing, so it prints "-"; e.g. 0
     * gives "-" and 3 gives "3".
     */
    private static String formatExportNumber(int n) {
        return (n <= 0) ? "-" : String.valueOf(n);
    }

    // =========================
    // GPA display helpers
    // - gpa = null => "غير مكتمل"
    // - grade null/فارغ => "غير مكتمل" (حتى لا يظهر null)
    // =========================
    private static String displayGpaText(StudentRow r) {
        // Uses the flag set from wasNull in loadTableData, not the numeric value, because an
        // incomplete row still carries 0.0 in its GPA property.
        if (r == null || r.isGpaIncomplete()) {
            return "غير مكتمل";
        }
        // Locale.US forces a dot decimal separator and two places, e.g. 95.456 becomes "95.46",
        // regardless of the system locale.
        return String.format(Locale.US, "%.2f", r.gpaProperty().get());
    }

    /**
     * Incomplete rows and rows with a blank grade both come out as the incomplete text; otherwise
     * the grade goes through normalizeGrade.
     */
    private static String displayGradeText(StudentRow r) {
        if (r == null || r.isGpaIncomplete()) {
            return "غير مكتمل";
        }
        String g = (r.gradeProperty() == null) ? "" : safe(r.gradeProperty().get()).trim();
        // normalizeGrade cannot return null here because g is non-empty after the trim, so the
        // result is always a non-null string.
        return g.isEmpty() ? "غير مكتمل" : normalizeGrade(g);
    }

    /**
     * Returns null for null or whitespace-only input, maps three spellings of the very-good level
     * to the one in GRADE_LEVELS, and passes everything else through trimmed with single spaces.
     */
    private static String normalizeGrade(String grade) {
        if (grade == null) {
            return null;
        }
        String g = grade.trim();
        g = g.replaceAll("\\s+", " ");
        if (g.isEmpty()) {
            return null;
        }

        // توحيد صيغ كتابة جيد جداً
        if ("جيد جدا".equals(g) || "جيد جدًا".equals(g) || "جيد جداً".equals(g)) {
            // This is the spelling GRADE_LEVELS uses, so both the filter lookup and the colour
            // mapping rely on this unification.
            return "جيد جداً";
        }

        // دعم "غير مكتمل"
        if ("غير مكتمل".equals(g)) {
            return "غير مكتمل";
        }

        return g;
    }

    // =========================
    // ألوان التقدير داخل خلايا الجدول
    // =========================
    private void applyColorByGrade(TableCell<?, ?> cell, String grade) {
        // Cells are reused as the table scrolls, so all six grade classes are removed before
        // adding one; otherwise an old colour would stay on a recycled cell.
        cell.getStyleClass().removeAll("ga-cell-verygood", "ga-cell-vgood", "ga-cell-good", "ga-cell-mid", "ga-cell-bad", "ga-cell-absent");

        if (grade == null) {
            return;
        }
        // Unifies the very-good spellings before matching, so each of the three accepted spellings
        // gets the same style class.
        String g = normalizeGrade(grade);
        if (g == null) {
            return;
        }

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

    // =========================
    // Table for Word export (بدون عمود ملاحظة)
    // =========================
    private TableView<ExportRow> buildExportTableForWord() {
        // Builds an off-screen table as a carrier for columns and preformatted string rows; it is
        // never shown, only handed to the export util with the rest of the unified data.
        TableView<ExportRow> tv = new TableView<>();
        tv.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        // The same tag string is passed to buildUnifiedTableExportDataForPdfWord as the table
        // kind, so the two values agree.
        tv.setUserData("STUDENTS_RANKING"); //tag

        TableColumn<ExportRow, Number> noCol = new TableColumn<>("الرقم");
        // Unlike the on-screen table, numbering here is stored in each row, so it does not depend
        // on cell indices.
        noCol.setCellValueFactory(d -> d.getValue().noProperty());
        noCol.setPrefWidth(50);
        noCol.setStyle("-fx-alignment: CENTER;");
        noCol.setSortable(false);

        TableColumn<ExportRow, String> nameCol = new TableColumn<>("اسم الطالب/ة");
        nameCol.setCellValueFactory(d -> d.getValue().nameProperty());
        nameCol.setPrefWidth(240);
        nameCol.setStyle("-fx-alignment: CENTER_RIGHT;");
        nameCol.setSortable(false);

        TableColumn<ExportRow, String> safCol = new TableColumn<>("الصف");
        safCol.setCellValueFactory(d -> d.getValue().safProperty());
        safCol.setPrefWidth(60);
        safCol.setStyle("-fx-alignment: CENTER;");
        safCol.setSortable(false);

        TableColumn<ExportRow, String> faselCol = new TableColumn<>("الفصل");
        faselCol.setCellValueFactory(d -> d.getValue().faselProperty());
        faselCol.setPrefWidth(60);
        faselCol.setStyle("-fx-alignment: CENTER;");
        faselCol.setSortable(false);

        TableColumn<ExportRow, String> srCol = new TableColumn<>("الترتيب على الصف");
        srCol.setCellValueFactory(d -> d.getValue().safRankProperty());
        srCol.setPrefWidth(140);
        srCol.setStyle("-fx-alignment: CENTER;");
        srCol.setSortable(false);

        TableColumn<ExportRow, String> frCol = new TableColumn<>("الترتيب على الفصل");
        frCol.setCellValueFactory(d -> d.getValue().faselRankProperty());
        frCol.setPrefWidth(140);
        frCol.setStyle("-fx-alignment: CENTER;");
        frCol.setSortable(false);

        TableColumn<ExportRow, String> gpaCol = new TableColumn<>("المعدل");
        gpaCol.setCellValueFactory(d -> d.getValue().gpaProperty());
        gpaCol.setPrefWidth(70);
        gpaCol.setStyle("-fx-alignment: CENTER;");
        gpaCol.setSortable(false);
        // ✅ لا نضيف عمود "النسخة"

        tv.getColumns().addAll(noCol, nameCol, safCol, faselCol, frCol, srCol, gpaCol);

        // Rows are built from a snapshot of the current items, with every value already converted
        // to display text.
        List<ExportRow> rows = new ArrayList<>();
        // Counts only non-null rows, so numbers stay contiguous even if a null slipped into the
        // items.
        int i = 1;
        for (StudentRow r : tableView.getItems()) {
            if (r == null) {
                continue;
            }

            int fr = (r.faselRankProperty() == null) ? 0 : r.faselRankProperty().get();
            int sr = (r.safRankProperty() == null) ? 0 : r.safRankProperty().get();

            String gpaText = displayGpaText(r);

            rows.add(new ExportRow(
                    i++,
                    safe(r.nameProperty().get()),
                    formatExportNumber(r.safOrderProperty().get()),
                    formatExportNumber(r.faselNumProperty().get()),
                    (fr <= 0) ? "-" : String.valueOf(fr),
                    (sr <= 0) ? "-" : String.valueOf(sr),
                    gpaText
            ));
        }
        // This table's columns are added with fasel rank before saf rank, the reverse of the
        // on-screen table, and each row's values follow that same order.
        tv.getItems().setAll(rows);
        return tv;
    }

    // =========================
    // نافذة تحميل أثناء التصدير
    // =========================
    private Stage showLoading(Window owner, String message) {
        // Builds a small modal window with a spinner and message, owned by the table's window so
        // it stays on top and blocks input to that window until closed.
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
            // Copies the owner's icons when the owner is a Stage; failures here are ignored
            // because icons are cosmetic.
            if (owner instanceof Stage) {
                st.getIcons().addAll(((Stage) owner).getIcons());
            }
        } catch (Exception ignored) {
        }
        // WINDOW_MODAL blocks only the owner window, leaving other application windows usable
        // during the export.
        st.initModality(Modality.WINDOW_MODAL);
        st.setResizable(false);
        st.setTitle("تصدير");
        st.setScene(new Scene(root));
        st.setWidth(360);
        st.setHeight(220);
        // منع إغلاق النافذة يدويا أثناء التصدير
        st.setOnCloseRequest(ev -> ev.consume());
        // show() returns immediately, so the caller can start the background task while the window
        // is visible.
        st.show();
        return st;
    }

    /**
     * Lets export actions declare checked exceptions; Task.call passes them on, and they surface
     * through getException in onFailed.
     */
    @FunctionalInterface
    private interface ThrowingRunnable {

        void run() throws Exception;
    }

    /**
     * Shows the loading window, runs the action on a new daemon thread, and closes the window on
     * success or failure; both callbacks run on the FX thread because Task delivers them there.
     */
    private void runExportWithLoading(String message, ThrowingRunnable action) {
        // Requires the table to be in a showing scene; all callers run from a context menu on that
        // table, so the window exists.
        Window owner = tableView.getScene().getWindow();
        Stage loading = showLoading(owner, message);

        // call() runs the action and returns null; any throwable marks the task failed.
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                action.run();
                return null;
            }
        };

        // Nothing else is shown on success; the only visible result is the file on disk.
        task.setOnSucceeded(ev -> loading.close());
        // Closes the window first, prints the cause, then shows a warning whose text is the
        // exception message, e.g. the wrapped exception's toString when the lambda wrapped it.
        task.setOnFailed(ev -> {
            loading.close();
            Throwable ex = task.getException();
            if (ex != null) {
                ex.printStackTrace();
            }
            // showWarningMessage posts through Platform.runLater, so the dialog opens after the
            // current callback returns.
            showWarningMessage("تعذر إكمال التصدير",
                    (ex == null) ? "حدث خطأ أثناء التصدير." : ex.getMessage());
        });

        // A fresh thread per export, so two exports started in quick succession run in parallel
        // and each opens its own loading window.
        Thread th = new Thread(task, "export-task");
        // Daemon status means the thread does not keep the JVM running if the application exits
        // mid-export.
        th.setDaemon(true);
        th.start();
    }

    /**
     * Builds a name in the target's directory, e.g. "report.pdf" becomes
     * "report.__tmp__<millis>.pdf", so the later move stays inside the same directory.
     */
    private static File tempSibling(File target) {
        String name = target.getName();
        int dot = name.lastIndexOf('.');
        String base = (dot >= 0) ? name.substring(0, dot) : name;
        String ext = (dot >= 0) ? name.substring(dot) : "";
        // The millisecond timestamp keeps two exports to the same target from sharing a temporary
        // name unless they start in the same millisecond.
        return new File(target.getParentFile(), base + ".__tmp__" + System.currentTimeMillis() + ext);
    }

    /**
     * Inserts " (n)" before the last extension, e.g. ("report.pdf", 2) gives "report (2).pdf";
     * without a dot, "report" gives "report (2)".
     */
    private static File withSuffix(File target, int n) {
        String name = target.getName();
        int dot = name.lastIndexOf('.');
        String base = (dot >= 0) ? name.substring(0, dot) : name;
        String ext = (dot >= 0) ? name.substring(dot) : "";
        return new File(target.getParentFile(), base + " (" + n + ")" + ext);
    }

    // ينقل الملف المؤقت إلى الهدف، وإن تعذر يجرب أسماء بديلة " (n)"
    private static File moveTempToTargetOrAlt(File src, File target) throws Exception {
        // First tries the chosen path itself, replacing an existing file; if that succeeds the
        // chosen path is returned.
        try {
            Files.move(src.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            return target;
        } catch (Exception first) {
            // On failure, tries "name (1)" up to "name (20)" in order and returns the first that
            // accepts the move.
            for (int i = 1; i <= 20; i++) {
                File alt = withSuffix(target, i);
                try {
                    Files.move(src.toPath(), alt.toPath(),
                            StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                    return alt;
                } catch (Exception ignored) {
                }
            }
            // When all 21 attempts fail, the original exception is rethrown, which makes the task
            // fail and the warning appear; the temporary file is left where it was.
            throw first;
        }
    }
    /**
     * Message dialogs go through the active dashboard; with none active this throws
     * IllegalStateException instead of failing silently.
     */
    private MainDashboardController getDashboard() {
        MainDashboardController dashboard = MainDashboardController.getActiveInstance();
        if (dashboard == null) {
            throw new IllegalStateException("MainDashboardController is not active.");
        }
        return dashboard;
    }

    /**
     * Resolves the dashboard on the calling thread, so a missing dashboard throws here, then posts
     * the dialog; the title alone picks warning or info through isWarningTitle.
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
     * Calls the dashboard synchronously and returns its answer, so it has to be called on a thread
     * where the dashboard's confirm dialog can block.
     */
    private boolean showConfirmMessage(String title, String message) {
        return getDashboard().showConfirmMessage(title, message);
    }

    /**
     * Substring match on four alert words, e.g. a title beginning with the word for "could not"
     * counts as a warning; null never does.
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
     * getDashboard runs inside the runLater lambda, so a missing dashboard throws on the FX thread
     * rather than in the caller.
     */
    private void showInfoMessage(String title, String message) {
        Platform.runLater(() -> getDashboard().showInfoMessage(title, message));
    }

    private void showWarningMessage(String title, String message) {
        Platform.runLater(() -> getDashboard().showWarningMessage(title, message));
    }
    /**
     * Fields start as "", but loadSchoolInfo overwrites them with whatever getString returns,
     * including null for NULL columns, so consumers null-check or use esc.
     */
    private static class SchoolInfo {

        String adminName = "";
        String schoolName = "";
        String academicYear = "";
    }
     /**
      * Reads the newest schools row by highest school_id; with no rows, or on SQLException, the
      * empty defaults are returned and the error is only printed.
      */
     private SchoolInfo loadSchoolInfo() {
        SchoolInfo si = new SchoolInfo();
        String sql
                = "SELECT department AS education_department, school_name, academic_year "
                + "FROM schools ORDER BY school_id DESC LIMIT 1";

        // All three resources are closed by try-with-resources in reverse order, even if reading a
        // column fails.
        try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {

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

    // =========================
    // Header info
    // =========================
    private static String selText(Object v) {
        // Maps null to the all word and wraps an exact all word in parentheses, e.g. "all" becomes
        // "(all)"; any other value is trimmed and returned.
        String s = (v == null) ? "الكل" : String.valueOf(v);
        s = (s == null) ? "" : s.trim();
        return s.equals("الكل") ? "(الكل)" : s;
    }

    /**
     * Builds a two-line title: semester, period and year, then saf, fasel, ranking and grade. For
     * the last-period option it resolves the real period and labels it, e.g. period 4 gives
     * "second semester - first period", which deriveSemester and derivePeriod shorten to the
     * ordinal words placed in the brackets.
     */
    private String buildReportTitle(SchoolInfo si) {
        // السنة دائما من loadSchoolInfo()
        String year = (si != null && si.academicYear != null) ? si.academicYear.trim() : "";

        // ---- الفترة (المحددة من الكومبو) + الفترة الفعلية عند اختيار "آخر فترة" ----
        Period p = periodComboBox.getValue();

        // null means the last-period option was chosen; any other id, including 0, is used as
        // selected.
        Integer selectedPeriodId = null;
        if (p != null) {
            int pid = p.getId();
            // -1 = "آخر فترة"
            selectedPeriodId = (pid == -1) ? null : pid;
        }

        Integer safId = getId(safComboBox.getValue());
        Integer faselId = getId(faselComboBox.getValue());

        // Returns the selected id unchanged, or, for the last-period option, the highest period_id
        // in student_summary limited to the chosen saf and fasel.
        Integer effectivePeriodId = resolveEffectivePeriodId(selectedPeriodId, safId, faselId);
        String periodTxt;
        // With no data the effective id is null and 0 is passed on; the int overload of
        // loadPeriodNameById is the one chosen because the conditional expression has type int,
        // and arabicPeriodLabel then returns "".
        if (selectedPeriodId == null) {
            // آخر فترة => عرض "آخر فترة عليها بيانات" بصيغة عربية واضحة
            periodTxt = arabicPeriodLabel(effectivePeriodId == null ? 0 : effectivePeriodId,
                    loadPeriodNameById(effectivePeriodId == null ? 0 : effectivePeriodId));
        } else {
            // Non-last selections use the Period's own toString.
            periodTxt = (p == null) ? "الكل" : String.valueOf(p).trim();
        }

        // استخراج الفصل الدراسي + الفترة (بدون أسماء طويلة)
        String semesterVal = "الكل";
        String periodVal = "الكل";

        // Empty or all text leaves both parts as all; e.g. an empty label from a missing period
        // gives all and all.
        if (periodTxt != null && !periodTxt.trim().isEmpty() && !"الكل".equals(periodTxt.trim())) {
            // Labels are expected as "semester - period"; with one part, both helpers receive the
            // whole text and pick out what they recognise.
            String[] parts = periodTxt.split("-");
            if (parts.length >= 2) {
                semesterVal = deriveSemester(parts[0].trim());
                periodVal = derivePeriod(parts[1].trim());
            } else {
                semesterVal = deriveSemester(periodTxt);
                periodVal = derivePeriod(periodTxt);
            }
        }
        // Guards against the derive helpers returning blanks, mapping them back to the all word.
        semesterVal = normalizeSelection(semesterVal);
        periodVal = normalizeSelection(periodVal);

        // ---- الترتيب ----
        String rankVal = resolveRankingTitleValueShort(); // (الكل / على الفصل / على الصف)

        // ---- المستوى ----
        String gradeVal = resolveGradeTitleValueShort(); // (الكل / الأوائل / ...)

        // ---- الصف + الفصل ----
        String safVal = resolveSafTitleValueShort(); // (الكل / الأول / ...)
        // Uses the Fasel's toString, e.g. a loaded fasel prints as the fasel word followed by its
        // number.
        String faselVal = normalizeSelection(faselComboBox.getValue() == null ? "الكل" : faselComboBox.getValue().toString());

        // ---- سطران ----
        String line1 = "الفصل الدراسي (" + semesterVal + ") - الفترة (" + periodVal + ") - العام \u200e" + year + "\u200e";
        // The year on the first line is wrapped in left-to-right marks so its digits and
        // separators keep their order inside right-to-left text; the two lines are joined with a
        // newline.
        String line2 = "الصف (" + safVal + ") - الفصل (" + faselVal + ") - الترتيب (" + rankVal + ") - التقدير (" + gradeVal + ")";
        return line1 + "\n" + line2;
    }

    // =========================
    // Export file name (no long spaces)
    // =========================
    private String buildExportBaseName() {

        // Turns null, empty or "(all)" into the plain all word, so file-name parts never carry
        // parentheses.
        Function<Object, String> selTitle = (v) -> {
            String s = (v == null) ? "الكل" : String.valueOf(v);
            s = (s == null) ? "" : s.trim();
            return "(الكل)".equals(s) || s.isEmpty() ? "الكل" : s;
        };

        // Produces the long semester form, e.g. "second semester" text becomes the full "second
        // school semester" wording; unrecognised text is appended after the semester prefix.
        Function<String, String> extractSemester = (s) -> {
            s = normalizeSelection(s);
            if ("الكل".equals(s)) {
                return "الكل";
            }

            String t = s.replace("الفصل", "").replace("الدراسي", "").trim();
            if (t.contains("الأول") || t.contains("الاول")) {
                return "الفصل الدراسي الأول";
            }
            if (t.contains("الثاني")) {
                return "الفصل الدراسي الثاني";
            }
            return "الفصل الدراسي " + t;
        };

        // Maps ordinal words or the digits 1 to 3 to full period names; e.g. "period 2" gives the
        // second-period name. Anything else is returned after the period word with the stripped
        // text.
        Function<String, String> extractPeriod = (s) -> {
            s = normalizeSelection(s);
            if ("الكل".equals(s)) {
                return "الكل";
            }

            String t = s.replace("الفترة", "").trim();

            if (t.contains("الأولى") || t.contains("الاولى") || t.contains("الأول") || t.contains("الاول")) {
                return "الفترة الأولى";
            }
            if (t.contains("الثانية") || t.contains("الثاني")) {
                return "الفترة الثانية";
            }
            if (t.contains("الثالثة") || t.contains("الثالث")) {
                return "الفترة الثالثة";
            }
            if (t.contains("النهائية") || t.contains("النهائي") || t.contains("نهاية")) {
                return "الفترة النهائية";
            }

            // Keeps only digits, so "P3" becomes "3"; digits other than 1, 2 and 3 fall through to
            // the generic form.
            String n = t.replaceAll("[^0-9]", "").trim();
            if (!n.isEmpty()) {
                if ("1".equals(n)) {
                    return "الفترة الأولى";
                }
                if ("2".equals(n)) {
                    return "الفترة الثانية";
                }
                if ("3".equals(n)) {
                    return "الفترة الثالثة";
                }
            }
            return "الفترة " + t;
        };

        // Strips the saf word so the name part stays short; if nothing remains, the original
        // trimmed text is kept.
        Function<String, String> extractSaf = (v) -> {
            String s = normalizeSelection(v);
            if ("الكل".equals(s)) {
                return "الكل";
            }
            String t = s.replace("الصف", "").trim();
            return t.isEmpty() ? s.trim() : t;
        };

        Function<String, String> extractFasel = (v) -> {
            String s = normalizeSelection(v);
            if ("الكل".equals(s)) {
                return "الكل";
            }
            String t = s.replace("الفصل", "").trim();
            return t.isEmpty() ? s.trim() : t;
        };

        // ---------- الفصل الدراسي + الفترة (نستخرج من اسم الفترة المعروض) ----------
        Period p = periodComboBox.getValue();
        // Same resolution as buildReportTitle, so the file name and the title describe the same
        // period.
        Integer selectedPeriodId = null;
        if (p != null) {
            int pid = p.getId();
            selectedPeriodId = (pid == -1) ? null : pid; // "آخر فترة" = -1
        }

        Integer safId = getId(safComboBox.getValue());
        Integer faselId = getId(faselComboBox.getValue());

        // Runs a database query when the last-period option is selected, so building a file name
        // can touch SQLite.
        Integer effectivePeriodId = resolveEffectivePeriodId(selectedPeriodId, safId, faselId);

        String periodTxt;
        // e.g. resolved id 5 gives "second semester - second period", which the lambdas turn into
        // the long semester and period names.
        if (selectedPeriodId == null) {
            periodTxt = arabicPeriodLabel(effectivePeriodId == null ? 0 : effectivePeriodId,
                    loadPeriodNameById(effectivePeriodId == null ? 0 : effectivePeriodId));
        } else {
            periodTxt = selTitle.apply(periodComboBox.getValue());
        }

        String semesterVal = "الكل";
        String periodVal = "الكل";
        // An empty periodTxt is not the all word, so it is split; extractSemester("") then
        // normalises it back to the all word.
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

        // selTitle runs first so "(all)" and empty both reach extractSaf as the all word.
        String safVal = extractSaf.apply(selTitle.apply(safComboBox.getValue()));
        String faselVal = extractFasel.apply(selTitle.apply(faselComboBox.getValue()));

        String rankVal = normalizeSelection(resolveRankingTitleValueShort());
        String gradeVal = normalizeSelection(resolveGradeTitleValueShort());

        // ✅ مسافة واحدة فقط بين العناصر
        return "الترتيب والتقدير"
                + " - " + semesterVal
                + " - " + periodVal
                + " - " + safVal
                + " - " + faselVal
                + " - " + rankVal
                + " - " + gradeVal;
    }

    /**
     * Replaces characters that file systems commonly reject with "-", collapses whitespace and
     * drops trailing spaces or dots; e.g. "a/b. " becomes "a-b". Blank input or a fully stripped
     * result falls back to a fixed default name.
     */
    private static String safeExportFileName(String s) {
        if (s == null || s.trim().isEmpty()) {
            return "تقرير";
        }
        String x = s.trim();
        // Covers backslash, slash, colon, asterisk, question mark, double quote, angle brackets
        // and pipe.
        x = x.replaceAll("[\\\\/:*?\"<>|]", "-");
        x = x.replaceAll("\\s+", " ").trim();
        // Trailing dots and spaces are removed because the extension is appended right after this
        // base name.
        x = x.replaceAll("[\\s.]+$", "");
        return x.isEmpty() ? "تقرير" : x;
    }

    /**
     * Resolves a usable period id: a real UI id is returned as is; otherwise the latest period
     * that has summary rows for the chosen saf and fasel is looked up, e.g. saf 3 with rows in
     * periods 1 and 2 gives 2.
     */
    private Integer resolveEffectivePeriodId(Integer uiPeriodId, Integer safId, Integer faselId) {

        // A non-null id, even 0, skips the query entirely.
        if (uiPeriodId != null) {
            return uiPeriodId;
        }

        // آخر فترة عليها بيانات ضمن الصف/الفصل المحدد
        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList<>();

        // "WHERE 1=1" lets each optional condition be appended with a leading AND.
        sql.append("SELECT MAX(ss.period_id) AS last_period_id ")
                .append("FROM student_summary ss ")
                .append("WHERE 1=1 ");

        // Ids of 0 or below are skipped, so they widen the search to all safs or fasels.
        if (safId != null && safId > 0) {
            sql.append("AND ss.saf_id = ? ");
            params.add(safId);
        }
        if (faselId != null && faselId > 0) {
            sql.append("AND ss.fasel_id = ? ");
            params.add(faselId);
        }

        try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sql.toString())) {

            int i = 1;
            for (Object p : params) {
                ps.setObject(i++, p);
            }

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    int id = rs.getInt("last_period_id");
                    // MAX over no rows still yields one row holding NULL, so wasNull turns the
                    // no-data case into null rather than 0.
                    return rs.wasNull() ? null : id;
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Fixed labels for ids 1 to 6; for other ids it scans the English period name for semester and
     * period keywords and falls back to the name itself, or "" when the name is null.
     */
    private String arabicPeriodLabel(int periodId, String periodName) {
        // يحول كود الفترة إلى نص عربي جاهز للعنوان
        switch (periodId) {
            // Ids 1-3 belong to the first semester and 4-6 to the second, each ending with its
            // final period.
            case 1:
                return "الفصل الأول - الفترة الأولى";
            case 2:
                return "الفصل الأول - الفترة الثانية";
            case 3:
                return "الفصل الأول - الفترة النهائية";
            case 4:
                return "الفصل الثاني - الفترة الأولى";
            case 5:
                return "الفصل الثاني - الفترة الثانية";
            case 6:
                return "الفصل الثاني - الفترة النهائية";
            default:
                break;
        }

        // fallback: لو periodId مو معروف، حاول من period_name إن كان يحوي شيء
        if (periodName == null) {
            return "";
        }

        // Lower-casing makes "Semester 1" and "semester 1" match the same keywords.
        String n = periodName.toLowerCase(Locale.ROOT);

        // محاولة استنتاج الفصل
        String sem = null;
        if (n.contains("semester 1") || n.contains("term 1")) {
            sem = "الفصل الأول";
        } else if (n.contains("semester 2") || n.contains("term 2")) {
            sem = "الفصل الثاني";
        }

        // محاولة استنتاج الفترة
        String per = null;
        // Substring checks, so "p1" also matches inside longer words; the first matching branch
        // wins.
        if (n.contains("period 1") || n.contains("p1")) {
            per = "الفترة الأولى";
        } else if (n.contains("period 2") || n.contains("p2")) {
            per = "الفترة الثانية";
        } else if (n.contains("period 3") || n.contains("p3") || n.contains("final")) {
            per = "الفترة النهائية";
        }

        // Both parts are required; one recognised part alone falls through to the raw name.
        if (sem != null && per != null) {
            return sem + " - " + per;
        }

        // آخر شيء: رجّع الاسم كما هو
        return periodName;
    }

    /**
     * Returns the trimmed name or "" for a null or 0 id, a missing row or a query error; never
     * null.
     */
    private String loadPeriodNameById(Integer periodId) {
        if (periodId == null || periodId == 0) {
            return "";
        }
        String sql = "SELECT period_name FROM periods WHERE period_id = ? LIMIT 1";
        try (java.sql.Connection c = SqliteConnection.connect(); java.sql.PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setInt(1, periodId);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String s = rs.getString(1);
                    return (s == null) ? "" : s.trim();
                }
            }
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Collapses null, blank and "(all)" to the plain all word so later equality checks only need
     * one form.
     */
    private static String normalizeSelection(String s) {
        if (s == null) {
            return "الكل";
        }
        s = s.trim();
        if (s.isEmpty()) {
            return "الكل";
        }
        if ("(الكل)".equals(s)) {
            return "الكل";
        }
        return s;
    }

    /**
     * Removes a leading stage word plus an optional ASCII or full-width colon, e.g. "stage:
     * secondary" becomes "secondary"; if nothing is left the all word is returned.
     */
    private static String cleanStageLabelText(String raw) {
        String s = normalizeSelection(raw);
        if (s.startsWith("المرحلة")) {
            // The regex also eats whitespace, so "stage secondary" without a colon is shortened as
            // well.
            s = s.replaceFirst("^المرحلة\\s*[:\uff1a]?\\s*", "").trim();
            s = s.isEmpty() ? "الكل" : s;
        }
        return s;
    }

    // تحويلات مختصرة لعناوين الترتيب/التقدير والصف
    private String resolveRankingTitleValueShort() {
        // Converts the two ranking labels to short title forms; the all word and any unknown value
        // pass through after normalisation.
        String v = (rankingComboBox == null) ? null : rankingComboBox.getValue();
        v = normalizeSelection(v);
        if ("الكل".equals(v)) {
            return "الكل";
        }
        if (RANK_BY_FASEL.equals(v)) {
            return "على الفصل";
        }
        if (RANK_BY_SAF.equals(v)) {
            return "على الصف";
        }
        return v;
    }

    /**
     * No mapping is applied: top-10, top-5, level names and the incomplete label appear in titles
     * exactly as in the combo.
     */
    private String resolveGradeTitleValueShort() {
        String v = (gradeComboBox == null) ? null : gradeComboBox.getValue();
        v = normalizeSelection(v);
        if ("الكل".equals(v)) {
            return "الكل";
        }
        return v;
    }

    /**
     * Any Saf with id 0 reads as all, whatever its toString; otherwise its trimmed text is used.
     */
    private String resolveSafTitleValueShort() {
        Saf s = safComboBox == null ? null : safComboBox.getValue();
        if (s == null) {
            return "الكل";
        }
        if (s.getId() == 0) {
            return "الكل";
        }

        String v = String.valueOf(s).trim();
        v = normalizeSelection(v); // يحول (الكل) إلى الكل
        return v;
    }

    /**
     * Looks at the text before the first "-", then tries Arabic ordinals, then an English
     * "semester N", and finally returns the text with the semester words removed, e.g. "Semester
     * 2" gives the second ordinal.
     */
    private static String deriveSemester(String periodName) {
        if (periodName == null) {
            return "الكل";
        }
        String s = periodName.trim();
        if (s.isEmpty()) {
            return "الكل";
        }

        // Split on "-" here so the helper also works when given a whole "semester - period" label.
        String[] parts = s.split("-");
        String first = parts.length > 0 ? parts[0].trim() : s;

        if (first.contains("الأول")) {
            return "الأول";
        }
        if (first.contains("الثاني")) {
            return "الثاني";
        }

        String lower = first.toLowerCase(Locale.ROOT);
        if (lower.contains("semester")) {
            // Removes everything up to "semester" and keeps digits, e.g. "Semester 1 (2)" becomes
            // "12", which the contains check maps to the first ordinal.
            String n = first.replaceAll("(?i).*semester\\s*", "").replaceAll("[^0-9]", "");
            if ("1".equals(n) || n.contains("1")) {
                return "الأول";
            }
            if ("2".equals(n) || n.contains("2")) {
                return "الثاني";
            }
        }

        String t = first.replace("الفصل", "").replace("الدراسي", "").trim();
        return t.isEmpty() ? "الكل" : t;
    }

    /**
     * Works on the part after the first "-" when present, then tries end-of-term words, Arabic
     * ordinals, English "period N", then plain digits; leftover text with the period word removed
     * is the last resort.
     */
    private static String derivePeriod(String periodName) {
        if (periodName == null) {
            return "الكل";
        }
        String s = periodName.trim();
        if (s.isEmpty()) {
            return "الكل";
        }

        String[] parts = s.split("-");
        // For a string without "-", the whole trimmed text is examined.
        String base = parts.length >= 2 ? parts[1].trim() : s;

        String lower = base.toLowerCase(Locale.ROOT);
        // The end-of-term check runs first, so such a label never reaches the ordinal tests.
        if (base.contains("نهاية") || lower.contains("final") || lower.contains("end")) {
            return "نهاية فصل";
        }

        // The masculine form is a substring of the feminine one, so both spellings hit this
        // branch; the same holds for each later pair.
        if (base.contains("الأولى") || base.contains("الأول")) {
            return "الأولى";
        }
        if (base.contains("الثانية") || base.contains("الثاني")) {
            return "الثانية";
        }
        if (base.contains("الثالثة") || base.contains("الثالث")) {
            return "الثالثة";
        }
        if (base.contains("الرابعة") || base.contains("الرابع")) {
            return "الرابعة";
        }
        if (base.contains("الخامسة") || base.contains("الخامس")) {
            return "الخامسة";
        }
        if (base.contains("السادسة") || base.contains("السادس")) {
            return "السادسة";
        }

        // e.g. "Period 3" strips to "3", which mapArabicOrdinal turns into the third ordinal.
        if (lower.contains("period")) {
            String n = base.replaceAll("(?i).*period\\s*", "").replaceAll("[^0-9]", "");
            String mapped = mapArabicOrdinal(n);
            if (mapped != null) {
                return mapped;
            }
        }

        // Catches digits anywhere, e.g. "P2" gives "2"; combined digits such as "12" do not map
        // and fall through.
        String n = base.replaceAll("[^0-9]", "");
        String mapped = mapArabicOrdinal(n);
        if (mapped != null) {
            return mapped;
        }

        String t = base.replace("الفترة", "").trim();
        return t.isEmpty() ? "الكل" : t;
    }

    /**
     * Maps exactly "1" to "6" to feminine ordinals; anything else, including "0", "7" or
     * multi-digit strings, returns null so callers can try another rule.
     */
    private static String mapArabicOrdinal(String n) {
        if (n == null) {
            return null;
        }
        n = n.trim();
        if (n.isEmpty()) {
            return null;
        }
        switch (n) {
            case "1":
                return "الأولى";
            case "2":
                return "الثانية";
            case "3":
                return "الثالثة";
            case "4":
                return "الرابعة";
            case "5":
                return "الخامسة";
            case "6":
                return "السادسة";
            default:
                return null;
        }
    }
    /**
     * Returns the literal last-period label for id -1 and the all word for id 0, unlike
     * getSelectedPeriodId, which resolves -1 to a real id; letter file names and texts therefore
     * use this label.
     */
    private String resolveSelectedPeriodText() {
        Period p = periodComboBox.getValue();
        if (p == null) {
            return "الكل";
        }
        int id = p.getId();
        if (id == -1) {
            return "آخر فترة";
        }
        if (id == 0) {
            return "الكل";
        }
        return p.toString();
    }
    /**
     * Chosen when an int is passed, as in the title builders; unlike the Integer overload it
     * returns null for a missing row or error, which arabicPeriodLabel maps to "".
     */
    private String loadPeriodNameById(int periodId) {
        String sql = "SELECT period_name FROM periods WHERE period_id = ? LIMIT 1";
        try (Connection c = SqliteConnection.connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setInt(1, periodId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getString(1);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    // =========================
    // Table Init
    // =========================
    private void initTableColumns() {

        // Clearing first means columns defined in the FXML are replaced rather than duplicated.
        tableView.getColumns().clear();

        // الرقم (1..n) + غير قابل للترتيب
        TableColumn<StudentRow, Void> noCol = new TableColumn<>("الرقم");
        noCol.setPrefWidth(50);
        noCol.setStyle("-fx-alignment: CENTER; -fx-font-weight: bold;");
        noCol.setSortable(false);
        // This column has no value factory; the text comes from the cell's index, so numbering
        // follows display order after every reload.
        noCol.setCellFactory(tc -> new TableCell<>() {
            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setText(null);
                    return;
                }
                // Guards against stale indices while the items list shrinks during a reload.
                int idx = getIndex();
                if (idx < 0 || idx >= getTableView().getItems().size()) {
                    setText(null);
                    return;
                }
                setText(String.valueOf(idx + 1));
            }
        });

        TableColumn<StudentRow, String> nameCol = new TableColumn<>("اسم الطالب/ة");
        nameCol.setCellValueFactory(d -> d.getValue().nameProperty());
        nameCol.setPrefWidth(200);
        nameCol.setSortable(false);
        nameCol.setCellFactory(tc -> new TableCell<>() {
            {
                // Left-to-right orientation with right alignment keeps mixed-script names in order
                // while aligning them to the right edge.
                setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
                setStyle("-fx-alignment: CENTER_RIGHT;");
                setWrapText(true);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? null : item);
            }
        });

        // الصف = رقم - غير قابل للترتيب ("-" إذا لم يوجد)
        TableColumn<StudentRow, Number> safCol = new TableColumn<>("الصف");
        // Shows the saf order number from safs, which loadTableData coalesces to 0 when the LEFT
        // JOIN finds no saf.
        safCol.setCellValueFactory(d -> d.getValue().safOrderProperty());
        safCol.setPrefWidth(50);
        safCol.setStyle("-fx-alignment: CENTER; -fx-font-weight: bold;");
        safCol.setSortable(false);
        safCol.setCellFactory(tc -> new TableCell<>() {
            @Override
            protected void updateItem(Number item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    return;
                }
                int v = item.intValue();
                // Reuses the export formatter, so the table and the exports both show "-" for 0.
                setText(formatExportNumber(v));
            }
        });

        // الفصل = رقم - غير قابل للترتيب ("-" إذا لم يوجد)
        TableColumn<StudentRow, Number> faselCol = new TableColumn<>("الفصل");
        faselCol.setCellValueFactory(d -> d.getValue().faselNumProperty());
        faselCol.setPrefWidth(60);
        faselCol.setStyle("-fx-alignment: CENTER; -fx-font-weight: bold;");
        faselCol.setSortable(false);
        faselCol.setCellFactory(tc -> new TableCell<>() {
            @Override
            protected void updateItem(Number item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    return;
                }
                int v = item.intValue();
                setText(formatExportNumber(v));
            }
        });

        // الترتيب على الصف
        TableColumn<StudentRow, Number> safRankCol = new TableColumn<>("الترتيب على الصف");
        safRankCol.setCellValueFactory(d -> d.getValue().safRankProperty());
        safRankCol.setPrefWidth(140);
        safRankCol.setStyle("-fx-alignment: CENTER; -fx-font-weight: bold;");
        safRankCol.setSortable(false);
        safRankCol.setCellFactory(tc -> new TableCell<>() {
            @Override
            protected void updateItem(Number item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    return;
                }
                int v = item.intValue();
                // Rank 0 comes from COALESCE for a missing rank and prints "-"; e.g. 0 gives "-"
                // and 2 gives "2".
                setText(v <= 0 ? "-" : String.valueOf(v));
            }
        });

        // الترتيب على الفصل
        TableColumn<StudentRow, Number> faselRankCol = new TableColumn<>("الترتيب على الفصل");
        faselRankCol.setCellValueFactory(d -> d.getValue().faselRankProperty());
        faselRankCol.setPrefWidth(140);
        faselRankCol.setStyle("-fx-alignment: CENTER; -fx-font-weight: bold;");
        faselRankCol.setSortable(false);
        faselRankCol.setCellFactory(tc -> new TableCell<>() {
            @Override
            protected void updateItem(Number item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    return;
                }
                int v = item.intValue();
                setText(v <= 0 ? "-" : String.valueOf(v));
            }
        });

        // المعدل
        TableColumn<StudentRow, Number> gpaCol = new TableColumn<>("المعدل");
        // The cell value is only the number; the incomplete flag and grade come from the row item
        // inside the cell.
        gpaCol.setCellValueFactory(d -> d.getValue().gpaProperty());
        gpaCol.setPrefWidth(89);
        gpaCol.setStyle("-fx-alignment: CENTER; -fx-font-weight: bold;");
        gpaCol.setSortable(false);
        gpaCol.setCellFactory(tc -> new TableCell<>() {
            {
                setStyle("-fx-alignment: CENTER; -fx-font-size: 15px; -fx-font-weight: bold;");
            }

            @Override
            protected void updateItem(Number value, boolean empty) {
                super.updateItem(value, empty);

                if (empty) {
                    setText(null);
                    applyColorByGrade(this, null);
                    return;
                }

                // getTableRow can be null or hold no item while cells are being laid out; then row
                // is null and displayGradeText returns the incomplete text.
                Object rawRowItem = (getTableRow() == null) ? null : getTableRow().getItem();
                StudentRow row = (rawRowItem instanceof StudentRow) ? (StudentRow) rawRowItem : null;

                // لون المعدل حسب التقدير
                String gradeText = displayGradeText(row);
                // The GPA cell is coloured by the row's grade, not by the number, so both cells of
                // a row share one colour.
                applyColorByGrade(this, gradeText);

                // إذا "غير مكتمل" لا نطبع رقم
                if (row != null && row.isGpaIncomplete()) {
                    // Without this, incomplete rows would print 0.00, since their GPA property
                    // holds 0.0.
                    setText("غير مكتمل");
                    return;
                }

                if (value == null) {
                    setText(null);
                } else {
                    // Same two-decimal, dot-separated format as displayGpaText, e.g. 88.5 prints
                    // as "88.50".
                    setText(String.format(Locale.US, "%.2f", value.doubleValue()));
                }
            }
        });

        // التقدير — يظهر "غير مكتمل" بدل null + يلوّن حسب القيمة
        TableColumn<StudentRow, String> gradeCol = new TableColumn<>("التقدير");
        // The value factory keeps the cell bound to the grade property, but the text below is
        // taken from the whole row.
        gradeCol.setCellValueFactory(d -> d.getValue().gradeProperty());
        gradeCol.setPrefWidth(90);
        gradeCol.setStyle("-fx-alignment: CENTER; -fx-font-weight: bold;");
        gradeCol.setSortable(false);
        gradeCol.setCellFactory(tc -> new TableCell<>() {
            @Override
            protected void updateItem(String g, boolean empty) {
                super.updateItem(g, empty);

                if (empty) {
                    setText(null);
                    applyColorByGrade(this, null);
                    return;
                }

                Object rawRowItem = (getTableRow() == null) ? null : getTableRow().getItem();
                StudentRow row = (rawRowItem instanceof StudentRow) ? (StudentRow) rawRowItem : null;

                // Reads the row rather than the cell value so incomplete rows always show the
                // incomplete wording and very-good spellings are unified.
                String gradeText = displayGradeText(row);
                setText(gradeText);
                applyColorByGrade(this, gradeText);
            }
        });

        // ✅ لا يوجد عمود (فرع)
        tableView.getColumns().addAll(
                noCol,
                nameCol,
                safCol,
                faselCol,
                safRankCol,
                faselRankCol,
                gpaCol,
                gradeCol
        );
    }

    // =========================
    // Wiring
    // =========================
    private void wireFilters() {

        // Any programmatic change made while updatingFilters is true returns here; JavaFX fires a
        // ComboBox onAction whenever its value changes, including from select calls.
        periodComboBox.setOnAction(e -> {
            // This guard is what stops reloadSafs and reloadFasels, which select values on other
            // combos, from triggering their handlers and reloading the table again.
            if (updatingFilters) {
                return;
            }
            withFilterUpdate(() -> {
                // Saf choices depend on the period, so both saf and fasel lists are rebuilt and
                // reset to their first entries.
                reloadSafs();      // saf مرتبط بالفترة
                reloadFasels();    // fasel مرتبط بالصف + الفترة
                updateStageLabel();
                refreshGradeFilters();
            });
            // Runs outside withFilterUpdate after all dependent combos have settled, so the table
            // is queried once with the final filter set.
            loadTableData();
        });

        // A saf change resets the fasel list, and refreshGradeFilters then drops the grade choice
        // if that level no longer exists for the new scope.
        safComboBox.setOnAction(e -> {
            if (updatingFilters) {
                return;
            }
            withFilterUpdate(() -> {
                reloadFasels();    // يعتمد على الصف
                updateStageLabel();
                refreshGradeFilters();
            });
            loadTableData();
        });

        // Only the grade list depends on the fasel, so the saf list is left untouched.
        faselComboBox.setOnAction(e -> {
            if (updatingFilters) {
                return;
            }
            // faselComboBox لا يغير الصف، لذلك لا نعيد تحميل الصفوف
            withFilterUpdate(() -> {
                refreshGradeFilters();
            });
            loadTableData();
        });

        // Ranking and grade changes affect only the query, not other combos, so they reload the
        // table directly.
        rankingComboBox.setOnAction(e -> {
            if (updatingFilters) {
                return;
            }
            loadTableData();
        });

        gradeComboBox.setOnAction(e -> {
            if (updatingFilters) {
                return;
            }
            loadTableData();
        });
    }

    /**
     * Sets the guard for the duration of the runnable and always clears it in finally; nested use
     * would clear it early, which is why refreshGradeFilters saves and restores it instead.
     */
    private void withFilterUpdate(Runnable r) {
        updatingFilters = true;
        try {
            r.run();
        } finally {
            updatingFilters = false;
        }
    }

    // =========================
    // gradeComboBox filters data (حسب الفترة + الصف + الفصل) + إظهار "غير مكتمل"
    // =========================
    private List<String> currentGradeLevels() {
        // Single place that supplies the level list; its order decides the order of level entries
        // in the grade combo.
        return GRADE_LEVELS;
    }

    /**
     * Rebuilds the grade combo as the three fixed entries plus the levels present for the current
     * filters, keeping the previous choice when it is still listed, otherwise falling back to all.
     */
    private void refreshGradeFilters() {
        if (gradeComboBox == null) {
            return;
        }

        // Captured before setAll, because replacing the items clears the current value.
        String prev = gradeComboBox.getValue();

        // always keep the first 3 items
        List<String> filters = new ArrayList<>();
        filters.add(FILTER_ALL);
        filters.add(FILTER_TOP10);
        filters.add(FILTER_TOP5);

        // add available grade levels depending on (period, saf, fasel)
        filters.addAll(loadAvailableGradeFilters());

        // Saves and restores the guard rather than clearing it, so when called inside
        // withFilterUpdate the outer guard is still on afterwards.
        boolean old = updatingFilters;
        updatingFilters = true;
        try {
            gradeComboBox.getItems().setAll(filters);
            // e.g. with a weak-level filter active, switching to a fasel with no weak students
            // falls back to all instead of leaving the choice dangling.
            if (prev != null && filters.contains(prev)) {
                gradeComboBox.getSelectionModel().select(prev);
            } else {
                gradeComboBox.getSelectionModel().select(FILTER_ALL);
            }
        } finally {
            updatingFilters = old;
        }
    }

    /**
     * Runs two queries: distinct non-blank grades in the scope, kept only when they normalise to a
     * GRADE_LEVELS entry, and an existence check for incomplete rows. Levels are returned in
     * GRADE_LEVELS order, with the incomplete entry last when found.
     */
    private List<String> loadAvailableGradeFilters() {
        Integer periodId = getSelectedPeriodId();
        Integer safId = getId(safComboBox.getValue());
        Integer faselId = getId(faselComboBox.getValue());

        List<String> ordered = new ArrayList<>();
        List<String> levels = currentGradeLevels();

        Set<String> found = new LinkedHashSet<>();
        boolean hasIncomplete = false;

        // 1) grades present
        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList<>();
        // The grade filter itself is not used here, so the list reflects the whole period, saf and
        // fasel scope.
        sql.append("SELECT DISTINCT ss.grade AS grade_filter FROM student_summary ss ");

        List<String> where = new ArrayList<>();
        if (periodId != null) {
            where.add("ss.period_id = ?");
            params.add(periodId);
        }
        if (safId != null) {
            where.add("ss.saf_id = ?");
            params.add(safId);
        }
        if (faselId != null) {
            where.add("ss.fasel_id = ?");
            params.add(faselId);
        }
        where.add("ss.grade IS NOT NULL");
        where.add("TRIM(ss.grade) <> ''");

        // The WHERE clause is never empty, because the two grade conditions are always added.
        sql.append("WHERE ").append(String.join(" AND ", where)).append(' ');

        try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sql.toString())) {
            int idx = 1;
            for (Object p : params) {
                ps.setObject(idx++, p);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Unifies spellings so a stored variant of very good is recognised as the
                    // GRADE_LEVELS entry.
                    String g = normalizeGrade(rs.getString("grade_filter"));
                    if (g == null || g.isEmpty()) {
                        continue;
                    }
                    // Grades outside the known levels are ignored, e.g. an unexpected label in the
                    // data never appears as a filter.
                    if (levels.contains(g)) {
                        found.add(g);
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // 2) incomplete students exist? (gpa NULL and grade empty)
        StringBuilder sqlNull = new StringBuilder();
        List<Object> nullParams = new ArrayList<>();
        sqlNull.append("SELECT 1 FROM student_summary ss ");

        List<String> whereNull = new ArrayList<>();
        if (periodId != null) {
            whereNull.add("ss.period_id = ?");
            nullParams.add(periodId);
        }
        if (safId != null) {
            whereNull.add("ss.saf_id = ?");
            nullParams.add(safId);
        }
        if (faselId != null) {
            whereNull.add("ss.fasel_id = ?");
            nullParams.add(faselId);
        }
        // This check requires both a NULL GPA and a blank grade before it offers the incomplete
        // entry.
        whereNull.add("ss.gpa IS NULL AND (ss.grade IS NULL OR TRIM(ss.grade) = '')");

        sqlNull.append("WHERE ").append(String.join(" AND ", whereNull)).append(" LIMIT 1");

        try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sqlNull.toString())) {
            int idx = 1;
            for (Object p : nullParams) {
                ps.setObject(idx++, p);
            }
            try (ResultSet rs = ps.executeQuery()) {
                // LIMIT 1 on the query means any single matching row is enough.
                hasIncomplete = rs.next();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Iterating GRADE_LEVELS rather than found gives a stable best-to-worst order regardless
        // of database order.
        for (String g : levels) {
            if (found.contains(g)) {
                ordered.add(g);
            }
        }
        if (hasIncomplete) {
            ordered.add("غير مكتمل");
        }
        return ordered;
    }

    // =========================
    // Load: periods / safs / fasels
    // =========================
    private Integer loadLastPeriodIdWithData() {
        // آخر period_id موجود فعلا داخل student_summary
        String sql = "SELECT MAX(period_id) AS id FROM student_summary";
        // Returns the highest period_id in student_summary, or null when the table is empty (MAX
        // gives NULL) or on error.
        try (java.sql.Connection c = SqliteConnection.connect(); java.sql.PreparedStatement ps = c.prepareStatement(sql); java.sql.ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                int id = rs.getInt("id");
                return rs.wasNull() ? null : id;
            }
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Selects the period matching Period.findLastPeriodIdWithData when it is in the list,
     * otherwise the last entry for two or more items, or the first for a single item.
     */
    private void selectLastPeriod(List<Period> periods) {
        if (periods == null || periods.isEmpty()) {
            return;
        }

        // 1) إذا عندنا period_id موجود داخل student_summary، اختاره حسب id
        Integer lastWithData = Period.findLastPeriodIdWithData();
        // Ids are compared by value, since getId returns an int and the Integer is unboxed for ==.
        if (lastWithData != null) {
            for (Period p : periods) {
                if (p != null && p.getId() == lastWithData) {
                    periodComboBox.getSelectionModel().select(p);
                    return;
                }
            }
        }

        // 2) fallback: آخر عنصر في القائمة إن وُجد أكثر من عنصر، وإلا أول عنصر
        if (periods.size() >= 2) {
            // Fallback when the latest-with-data id is absent from the list: the list's final
            // entry is selected.
            periodComboBox.getSelectionModel().select(periods.get(periods.size() - 1));
        } else {
            periodComboBox.getSelectionModel().selectFirst();
        }
    }

    /**
     * Rebuilds safs for the resolved period; with the last-period option that is the real latest
     * period, not id -1.
     */
    private void reloadSafs() {
        Integer periodId = getSelectedPeriodId();
        safComboBox.getItems().setAll(loadSafsWithAll(periodId));
        // Always resets to the first entry, the all saf, so a period change never keeps a saf that
        // may not exist there.
        safComboBox.getSelectionModel().selectFirst();
    }

    /**
     * Disables and empties the fasel combo for the all saf; otherwise enables it and loads the
     * fasels of that saf that have rows in the period.
     */
    private void reloadFasels() {
        Integer periodId = getSelectedPeriodId();
        Saf safObj = safComboBox.getValue();

        // Uses the raw id, not getId, because 0 is the value that marks the all saf here.
        int rawSafId = (safObj == null) ? 0 : safObj.getId();

        // ✅ إذا كان الصف "الكل" -> خلي الفصل "الكل" وعطّل الكمبوبوكس
        if (rawSafId == 0) {
            // Keeps exactly one entry so getId sees id 0 and the queries add no fasel condition.
            faselComboBox.getItems().setAll(ALL_FASEL);
            faselComboBox.getSelectionModel().selectFirst();
            // Disabling prevents choosing a fasel without a saf; the next branch re-enables the
            // combo.
            faselComboBox.setDisable(true);
            return; // مهم حتى ما يكمل ويحمّل فصول حسب saf_id=0
        }

        // ✅ هنا الصف رقم فعلي -> شغّل الفصل وحمّل الفصول
        faselComboBox.setDisable(false);

        Integer safId = rawSafId;

        // loadFaselsWithAll starts with ALL_FASEL, so selectFirst picks all fasels of the chosen
        // saf.
        faselComboBox.getItems().setAll(loadFaselsWithAll(periodId, safId));
        faselComboBox.getSelectionModel().selectFirst();
    }

    // =========================
    // Main search
    // =========================
    private void loadTableData() {
        // Reads all filters, builds one SQL query with a CTE, keeps one row per student, applies
        // the exact grade filter in SQL and the top-N filter in Java, then replaces the table
        // items; on SQLException the table is cleared.
        Integer periodId = getSelectedPeriodId();
        Integer safId = getId(safComboBox.getValue());
        Integer faselId = getId(faselComboBox.getValue());

        // Null combo values default to all, so the method works even before items are set.
        String rankMode = rankingComboBox.getValue();
        if (rankMode == null) {
            rankMode = RANK_ALL;
        }

        String filterMode = gradeComboBox.getValue();
        if (filterMode == null) {
            filterMode = FILTER_ALL;
        }

        // top-10 and top-5 set a limit and leave the grade unfiltered; any other non-all value
        // becomes an exact grade match.
        Integer topLimit = null;
        String gradeFilter = null;
        if (FILTER_TOP10.equals(filterMode)) {
            topLimit = 10;
        } else if (FILTER_TOP5.equals(filterMode)) {
            topLimit = 5;
        } else if (!FILTER_ALL.equals(filterMode)) {
            // e.g. choosing the incomplete entry matches the incomplete text produced by the CASE
            // in the base query.
            gradeFilter = filterMode;
        }

        // Rank modes sort by the stored rank with missing ranks pushed to the end via 999999, then
        // by GPA and name; the all mode sorts by GPA then name. In SQLite NULL sorts last under
        // DESC, so incomplete rows end up at the bottom.
        final String orderBy;
        if (RANK_BY_FASEL.equals(rankMode)) {
            // e.g. fasel ranks 2, 0, 1 sort as 1, 2 and then the 0 row, because 0 is replaced by
            // 999999.
            orderBy = "ORDER BY CASE WHEN fasel_rank IS NULL OR fasel_rank <= 0 THEN 999999 ELSE fasel_rank END ASC, gpa DESC, student_name ASC";
        } else if (RANK_BY_SAF.equals(rankMode)) {
            orderBy = "ORDER BY CASE WHEN saf_rank IS NULL OR saf_rank <= 0 THEN 999999 ELSE saf_rank END ASC, gpa DESC, student_name ASC";
        } else {
            orderBy = "ORDER BY gpa DESC, student_name ASC";
        }

        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList<>();

        // The base CTE joins summary, student, saf and fasel rows, coalesces missing orders and
        // ranks to 0, keeps GPA as NULL when missing, and derives a single grade text where NULL
        // GPA or blank grade becomes the incomplete label.
        sql.append("WITH base AS (")
                // gpa في DB ممكن يكون NULL (غير مكتمل) - لا نحوله إلى 0
                .append("  SELECT st.student_id AS student_id,")
                .append("         st.student_name AS student_name,")
                .append("         COALESCE(sa.stage_id, 0) AS stage_id,")
                .append("         COALESCE(sa.saf_order, 0) AS saf_order,")
                .append("         COALESCE(f.fasel_num, 0) AS fasel_num,")
                .append("         COALESCE(ss.fasel_rank, 0) AS fasel_rank,")
                .append("         COALESCE(ss.saf_rank,   0) AS saf_rank,")
                .append("         ss.gpa AS gpa,")
                .append("         CASE")
                .append("           WHEN ss.gpa IS NULL THEN 'غير مكتمل'")
                .append("           WHEN TRIM(COALESCE(ss.grade,'')) = '' THEN 'غير مكتمل'")
                .append("           WHEN TRIM(COALESCE(ss.grade,'')) IN ('جيد جدا','جيد جدًا','جيد جداً') THEN 'جيد جداً'")
                .append("           ELSE TRIM(ss.grade)")
                .append("         END AS grade")
                .append("  FROM student_summary ss")
                .append("  JOIN students st ON st.student_id = ss.student_id")
                .append("  LEFT JOIN safs sa ON sa.saf_id = ss.saf_id")
                .append("  LEFT JOIN fasels f ON f.fasel_id = ss.fasel_id");

        List<String> where = new ArrayList<>();
        if (periodId != null) {
            where.add("ss.period_id = ?");
            params.add(periodId);
        }
        if (safId != null) {
            where.add("ss.saf_id = ?");
            params.add(safId);
        }
        if (faselId != null) {
            where.add("ss.fasel_id = ?");
            params.add(faselId);
        }
        // Without any selected filter the base CTE reads every summary row, e.g. all periods when
        // the period is all.
        if (!where.isEmpty()) {
            sql.append("  WHERE ").append(String.join(" AND ", where));
        }

        // ROW_NUMBER partitioned by student keeps the row with the highest GPA per student, so a
        // student with several summary rows in scope appears once.
        sql.append("), uniq AS (")
                .append("  SELECT *,")
                .append("         ROW_NUMBER() OVER (PARTITION BY student_id ORDER BY gpa DESC, student_name ASC) AS rn")
                .append("  FROM base")
                .append(") ")
                .append("SELECT student_id, student_name, stage_id, saf_order, fasel_num, fasel_rank, saf_rank, gpa, grade ")
                .append("FROM uniq ")
                .append("WHERE rn = 1");

        // gradeFilter خاص (مستوى محدد أو غير مكتمل)
        if (gradeFilter != null) {
            // Applied after deduplication, so it tests the grade of each student's kept row only.
            sql.append(" AND grade = ?");
            params.add(gradeFilter);
        }

        sql.append(" ").append(orderBy);

        List<StudentRow> rows = new ArrayList<>();

        try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sql.toString())) {

            int p = 1;
            for (Object o : params) {
                ps.setObject(p++, o);
            }

            // Second deduplication in Java; after rn = 1 it only matters if the query ever returns
            // a student twice.
            Set<Integer> seen = new HashSet<>();

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int sid = rs.getInt("student_id");
                    if (!seen.add(sid)) {
                        continue;
                    }

                    int safOrder = rs.getInt("saf_order");
                    int faselNum = rs.getInt("fasel_num");

                    double gpaValue = rs.getDouble("gpa");
                    // getDouble returns 0.0 for NULL, so wasNull is the only way to tell a missing
                    // GPA from a real zero.
                    boolean gpaIncomplete = rs.wasNull(); // لأن gpa يمكن تكون NULL

                    StudentRow row = new StudentRow(
                            rs.getString("student_name"),
                            safOrder,
                            faselNum,
                            rs.getInt("fasel_rank"),
                            rs.getInt("saf_rank"),
                            gpaValue,
                            rs.getString("grade"),
                            gpaIncomplete
                    );

                    rows.add(row);
                }
            }

            // topLimit filter:
            if (topLimit != null) {
                // Top-N after the query: rank modes keep rows whose stored rank is 1..N, the all
                // mode keeps students within the first N distinct GPAs.
                List<StudentRow> filtered = new ArrayList<>();
                if (RANK_BY_FASEL.equals(rankMode)) {
                    for (StudentRow r : rows) {
                        int rk = r.faselRankProperty().get();
                        // Rank 0, from COALESCE, is excluded; with all fasels selected, every
                        // fasel's ranks 1..N are kept, so more than N rows can appear.
                        if (rk >= 1 && rk <= topLimit) {
                            filtered.add(r);
                        }
                    }
                } else if (RANK_BY_SAF.equals(rankMode)) {
                    for (StudentRow r : rows) {
                        int rk = r.safRankProperty().get();
                        if (rk >= 1 && rk <= topLimit) {
                            filtered.add(r);
                        }
                    }
                } else {
                    // عام: الأوائل = أفضل topLimit على مستوى المدرسة (المعدلات المتساوية تأخذ نفس الترتيب)
                    double prevGpa = Double.NaN;
                    // Dense rank over rows already sorted by GPA; equal GPAs share a rank.
                    int overallRank = 0;
                    for (StudentRow r : rows) {
                        double g = r.gpaProperty().get();
                        // e.g. top-5 over GPAs 99, 99, 97, 96, 95, 94, 93 gives ranks 1, 1, 2, 3,
                        // 4, 5, 6, so six rows are kept and the loop stops at 93.
                        if (Double.isNaN(prevGpa) || Double.compare(g, prevGpa) != 0) {
                            overallRank++;
                            prevGpa = g;
                        }
                        if (overallRank <= topLimit) {
                            filtered.add(r);
                        } else {
                            // Rows are sorted by GPA descending, so once the rank exceeds N no
                            // later row can qualify.
                            break;
                        }
                    }
                }
                tableView.getItems().setAll(filtered);
            } else {
                tableView.getItems().setAll(rows);
            }

        } catch (SQLException e) {
            e.printStackTrace();
            // Clearing makes the placeholder appear instead of showing results from the previous
            // filter set.
            tableView.getItems().clear();
        }
    }

    // =========================
    // Data loaders
    // =========================
    private List<Period> loadPeriodsWithLastOption() {
        // Delegates to Period; the list is expected to include the special entries that
        // getSelectedPeriodId interprets.
        return Period.loadWithLastOption();
    }

    /**
     * Starts with Saf.ALL and adds safs that have at least one summary row, in the selected period
     * when one is given, ordered by saf_order then id.
     */
    private List<Saf> loadSafsWithAll(Integer periodId) {
        List<Saf> list = new ArrayList<>();
        list.add(Saf.ALL);

        // يعرض فقط الصفوف التي لديها طلاب مطابقين
        // شرط الصف = (الفترة المحددة إن وُجدت)
        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList<>();

        // EXISTS keeps each saf once however many summary rows it has.
        sql.append("SELECT sa.saf_id AS id, sa.saf_name AS name ")
                .append("FROM safs sa ")
                .append("WHERE EXISTS ( ")
                .append("    SELECT 1 FROM student_summary ss ")
                .append("    WHERE ss.saf_id = sa.saf_id ");

        if (periodId != null) {
            sql.append("AND ss.period_id = ? ");
            params.add(periodId);
        }

        sql.append(") ")
                .append("ORDER BY sa.saf_order ASC, sa.saf_id ASC");

        try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sql.toString())) {

            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(new Saf(
                            rs.getInt("id"),
                            rs.getString("name")
                    ));
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Starts with ALL_FASEL; for a null or 0 saf id returns only that entry, otherwise adds the
     * saf's fasels that have summary rows, in the period when given.
     */
    private List<Fasel> loadFaselsWithAll(Integer periodId, Integer safId) {
        List<Fasel> list = new ArrayList<>();
        list.add(ALL_FASEL);

        // لا يحمّل أي فصل إذا لم يتم اختيار صف
        if (safId == null || safId == 0) {
            // Returns before the query so no fasel list is built for the all saf.
            return list;
        }

        // الفصول التي لديها طلاب مطابقين فقط
        // شرط = الصف المختار + الفترة (إن وُجدت)
        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList<>();

        // safId is bound first and periodId second, matching the order of the two placeholders.
        sql.append("SELECT f.fasel_id AS id, f.fasel_num AS fasel_num ")
                .append("FROM fasels f ")
                .append("WHERE f.saf_id = ? ")
                .append("AND EXISTS ( ")
                .append("    SELECT 1 FROM student_summary ss ")
                .append("    WHERE ss.fasel_id = f.fasel_id ");

        params.add(safId);

        if (periodId != null) {
            sql.append("AND ss.period_id = ? ");
            params.add(periodId);
        }

        sql.append(") ")
                .append("ORDER BY f.fasel_num ASC, f.fasel_id ASC");

        try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sql.toString())) {

            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // The display name is built from the fasel number, e.g. number 2 gives the
                    // fasel word followed by 2.
                    list.add(new Fasel(
                            rs.getInt("id"),
                            "الفصل " + rs.getInt("fasel_num")
                    ));
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Resolves the combo to a query id: -1 becomes the latest period with data, 0 becomes null (no
     * filter), any other id is returned as is.
     */
    private Integer getSelectedPeriodId() {
        Period p = periodComboBox.getValue();
        if (p == null) {
            return null;
        }

        int id = p.getId();
        if (id == LAST_PERIOD_ITEM_ID) {
            // If Period finds no data, the fallback scans the combo from the end for the last
            // entry that is not the -1 option.
            Integer lastWithData = Period.findLastPeriodIdWithData();
            if (lastWithData != null) {
                return lastWithData;
            }
            // fallback: آخر عنصر في القائمة يحمل id != -1
            List<Period> items = periodComboBox.getItems();
            // Iterates backwards so the last listed real period is chosen, e.g. items [-1, 1, 2]
            // yield 2.
            for (int i = items.size() - 1; i >= 0; i--) {
                Period it = items.get(i);
                if (it != null && it.getId() != LAST_PERIOD_ITEM_ID) {
                    return it.getId();
                }
            }
            return null;
        }
        // Id 0 is the all-periods entry; null removes the period condition from every query.
        if (id == 0) {
            return null;
        }
        return id;
    }

    /**
     * Maps id 0 to null for Period, Saf and Fasel so an all entry removes the filter; any other
     * type also gives null.
     */
    private Integer getId(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof Period) {
            return ((Period) o).getId() == 0 ? null : ((Period) o).getId();
        }
        if (o instanceof Saf) {
            return ((Saf) o).getId() == 0 ? null : ((Saf) o).getId();
        }
        if (o instanceof Fasel) {
            return ((Fasel) o).getId() == 0 ? null : ((Fasel) o).getId();
        }
        return null;
    }

    /**
     * Called after filter changes, but it refreshes both header labels from the newest schools
     * row, independent of the current filters.
     */
    private void updateStageLabel() {
        loadHeaderSchoolInfo();
    }

    /**
     * تحميل معلومات الترويسة: اسم المدرسة + نوع المرحلة
     */
    private void loadHeaderSchoolInfo() {
        // LEFT JOIN keeps the school name even when its stage_id matches no stage; then stage_name
        // is NULL and the stage label is set to "".
        String sql
                = "SELECT sc.school_name, sg.stage_name "
                + "FROM schools sc "
                + "LEFT JOIN stages sg ON sg.stage_id = sc.stage_id "
                + "ORDER BY sc.school_id DESC LIMIT 1";

        try (Connection conn = SqliteConnection.connect(); PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {

            if (rs.next()) {
                // اسم المدرسة
                if (schoolNameInfo != null) {
                    schoolNameInfo.setText(rs.getString("school_name"));
                }

                // نوع المرحلة (عربي)
                String stageName = rs.getString("stage_name");
                if (stageLabel != null) {
                    // Known English stage names are shown as Arabic labels; anything else is shown
                    // as stored.
                    if ("Primary".equals(stageName)) {
                        stageLabel.setText("المرحلة الابتدائية");
                    } else if ("Middle".equals(stageName)) {
                        stageLabel.setText("المرحلة المتوسطة");
                    } else if ("Secondary".equals(stageName)) {
                        stageLabel.setText("المرحلة الثانوية");
                    } else {
                        stageLabel.setText(stageName == null ? "" : stageName);
                    }
                }

            } else {
                if (schoolNameInfo != null) {
                    schoolNameInfo.setText("اسم المدرسة");
                }
                if (stageLabel != null) {
                    stageLabel.setText("");
                }
            }

        } catch (Exception e) {
            // Any exception, not only SQLException, resets both labels to their defaults before
            // printing.
            if (schoolNameInfo != null) {
                schoolNameInfo.setText("اسم المدرسة");
            }
            if (stageLabel != null) {
                stageLabel.setText("");
            }
            e.printStackTrace();
        }
    }

    /**
     * Returns the highest school_id, or 0 when there are no schools or the query fails.
     */
    private int getCurrentSchoolId() {
        String sql = "SELECT school_id AS id FROM schools ORDER BY school_id DESC LIMIT 1";
        try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {

            return rs.next() ? rs.getInt("id") : 0;

        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Ids of 0 or below return "" without a query; the inner JOIN also gives "" when the school
     * has no matching stage.
     */
    private String loadStageName(int schoolId) {
        if (schoolId <= 0) {
            return "";
        }

        String sql
                = "SELECT st.stage_name AS name "
                + "FROM schools sc "
                + "JOIN stages st ON st.stage_id = sc.stage_id "
                + "WHERE sc.school_id = ?";

        try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sql)) {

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
     * Same English-to-Arabic mapping as loadHeaderSchoolInfo, with unknown values passed through.
     */
    private String arabicStageName(String value) {
        switch (value) {
            case "Primary":
                return "المرحلة الابتدائية";
            case "Middle":
                return "المرحلة المتوسطة";
            case "Secondary":
                return "المرحلة الثانوية";
            default:
                return (value == null) ? "" : value;
        }
    }

    // =========================
    // Export Row model (لا يوجد "فرع")
    // =========================
    private static class ExportRow {

        /**
         * All values except the number are stored as preformatted strings, so the export table
         * holds exactly the text that ends up in the document.
         */
        private final IntegerProperty no = new SimpleIntegerProperty();
        private final StringProperty name = new SimpleStringProperty();
        private final StringProperty saf = new SimpleStringProperty();
        private final StringProperty fasel = new SimpleStringProperty();
        private final StringProperty faselRank = new SimpleStringProperty();
        private final StringProperty safRank = new SimpleStringProperty();
        private final StringProperty gpa = new SimpleStringProperty();

        /**
         * Null arguments become "", so no cell in the export table ever holds null.
         */
        ExportRow(int no, String name, String saf, String fasel, String faselRank, String safRank, String gpa) {
            this.no.set(no);
            this.name.set(name == null ? "" : name);
            this.saf.set(saf == null ? "" : saf);
            this.fasel.set(fasel == null ? "" : fasel);
            this.faselRank.set(faselRank == null ? "" : faselRank);
            this.safRank.set(safRank == null ? "" : safRank);
            this.gpa.set(gpa == null ? "" : gpa);
        }

        IntegerProperty noProperty() {
            return no;
        }

        StringProperty nameProperty() {
            return name;
        }

        StringProperty safProperty() {
            return saf;
        }

        StringProperty faselProperty() {
            return fasel;
        }

        StringProperty faselRankProperty() {
            return faselRank;
        }

        StringProperty safRankProperty() {
            return safRank;
        }

        StringProperty gpaProperty() {
            return gpa;
        }
    }

    // =========================
    // Row model
    // =========================
    public static class StudentRow {

        /**
         * One JavaFX property per column, so the table cells bind directly to these fields.
         */
        private final StringProperty name = new SimpleStringProperty();
        private final IntegerProperty safOrder = new SimpleIntegerProperty();
        private final IntegerProperty faselNum = new SimpleIntegerProperty();
        private final IntegerProperty faselRank = new SimpleIntegerProperty();
        private final IntegerProperty safRank = new SimpleIntegerProperty();
        /**
         * Holds 0.0 for incomplete rows, because getDouble maps NULL to 0; read gpaIncomplete
         * before trusting this value.
         */
        private final DoubleProperty gpa = new SimpleDoubleProperty();
        /**
         * Set from wasNull in loadTableData; displayGpaText, displayGradeText and the GPA cell
         * check it to show the incomplete text instead of a number.
         */
        private final BooleanProperty gpaIncomplete = new SimpleBooleanProperty(false);
        private final StringProperty grade = new SimpleStringProperty();

        /**
         * Takes the incomplete flag separately from gpa so a real 0.0 and a missing GPA remain
         * distinguishable.
         */
        public StudentRow(String name,
                int safOrder,
                int faselNum,
                int faselRank,
                int safRank,
                double gpa,
                String grade,
                boolean gpaIncomplete) {
            this.name.set(name == null ? "" : name);
            this.safOrder.set(safOrder);
            this.faselNum.set(faselNum);
            this.faselRank.set(faselRank);
            this.safRank.set(safRank);
            this.gpa.set(gpa);
            this.gpaIncomplete.set(gpaIncomplete);
            // A null grade is stored as "", which the letter and certificate predicates treat as
            // no grade.
            this.grade.set(grade == null ? "" : grade);
        }

        public StringProperty nameProperty() {
            return name;
        }

        public IntegerProperty safOrderProperty() {
            return safOrder;
        }

        public IntegerProperty faselNumProperty() {
            return faselNum;
        }

        public IntegerProperty faselRankProperty() {
            return faselRank;
        }

        public IntegerProperty safRankProperty() {
            return safRank;
        }

        public DoubleProperty gpaProperty() {
            return gpa;
        }

        public BooleanProperty gpaIncompleteProperty() {
            return gpaIncomplete;
        }

        /**
         * Convenience read of the flag; all code paths that display a GPA check it first.
         */
        public boolean isGpaIncomplete() {
            return gpaIncomplete.get();
        }

        public StringProperty gradeProperty() {
            return grade;
        }
    }
}
