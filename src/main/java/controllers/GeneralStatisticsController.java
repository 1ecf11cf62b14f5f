/*
 * JavaFX controller for a statistics dashboard that reads a local SQLite database and shows
 * school-wide counts, an overall average and a grade, plus one card per subject, all filtered by
 * period, saf and fasel combo boxes. Filter changes call refreshStatisticsAsync, which runs the
 * queries on a background Task; applyResults then rebuilds the cards, visibility properties and
 * context menu on the FX thread. Per-subject visibility lives in shared maps keyed by card id and
 * is either held only in memory or pinned per stage in Preferences. The overall grade appears only
 * after the count and average animations finish. PDF and Word exports reuse the cached results,
 * keep only visible subjects, and write to a temp file that is then moved into place.
 */
package controllers;

import helpers.ExportComputationUtil;
import helpers.Fasel;
import helpers.PdfExportUtil.GeneralStatisticsPdf;
import helpers.Period;
import helpers.Saf;
import helpers.SubjectStatistics;
import helpers.UnifiedExportData;
import helpers.WordExportUtil.GeneralStatisticsWord;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Task;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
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
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import main.SqliteConnection;

public class GeneralStatisticsController {

	@FXML
	private ScrollPane mainScroll;

	@FXML
	private Label stageLabel;

	@FXML
	private Label schoolNameInfo;

	@FXML
	private ComboBox<Period> periodComboBox;

	@FXML
	private ComboBox<Saf> safComboBox;

	@FXML
	private ComboBox<Fasel> faselComboBox;

	@FXML
	private Label totalStudentsValue;

	@FXML
	private ProgressBar totalStudentsProgress;

	@FXML
	private StackPane studentsCircle;

	@FXML
	private Label generalAvgValue;

	@FXML
	private ProgressBar generalAvgProgress;

	@FXML
	private StackPane avgCircle;

	@FXML
	private Label generalGradeValue;

	@FXML
	private ProgressBar generalGradeProgress;

	@FXML
	private StackPane gradeCircle;

	@FXML
	private VBox subjectsContainer;

	/**
	 * Shared "all" entry with id 0. Every loader and query here reads a fasel id of 0 as "no fasel
	 * filter". It is also the only item shown when no saf is chosen.
	 */
	private static final Fasel ALL_FASEL = new Fasel(0, "الكل");

	/**
	 * Sentinel id for the "latest period" choice. Code that reads the selected period compares its
	 * id with this value and passes it to resolveEffectivePeriodId to get a real period id.
	 */
	private static final int LAST_PERIOD_ID = -1;
	private static final Period LAST_PERIOD = Period.LAST;

	/**
	 * Set while the code itself refills or reselects combo items, so the value listeners return
	 * early and do not start extra refreshes.
	 */
	private boolean updatingFilters = false;

	/**
	 * Stage of the newest school row. A value of 0 turns off the stage condition in every "(? = 0
	 * OR sa.stage_id = ?)" clause. It is also part of both Preferences keys, so each stage keeps
	 * its own pin.
	 */
	private int currentStageId = 0;

	/**
	 * Grade-label counts per subject card, keyed by the card id from makeCardId. A successful
	 * refresh replaces the contents in one step before the cards are built, and createSubjectCard
	 * and buildSubjectRowsLite read from it.
	 */
	private final Map<Integer, SubjectBreakdown> subjectBreakdownMap = new HashMap<>();

	/**
	 * Latest background refresh. It is kept so a newer filter change can cancel it before it
	 * delivers stale results.
	 */
	private Task<Void> refreshTask;

	/**
	 * Results of the last applied refresh, which the exports reuse instead of querying again.
	 * updateOverallAverageFromVisibleSubjects overwrites avgPercent and gradeLabel with values
	 * computed from the visible subjects.
	 */
	private DashboardStats lastDashboard;
	private List<SubjectStatistics> lastSubjects = new ArrayList<>();

	// =========================
	// ✅ القائمة العلوية المطلوبة
	// =========================
	private final Preferences prefs = Preferences.userNodeForPackage(GeneralStatisticsController.class);

	// Prefs keys per stage
	private static final String GS_PIN_ENABLED_PREFIX = "GS_PIN_ENABLED_STAGE_";

	/**
	 * Key prefix for the pinned list of stable subject titles, one entry per stage.
	 */
	private static final String GS_PIN_LIST_PREFIX = "GS_PIN_SUBJECTS_STAGE_";
	// لاستخدام separator آمن داخل preferences بدون تعقيد

	private static final String GS_PIN_SEP = "\u001F"; // Unit Separator

	// تخزين الإخفاء وقت التشغيل لكل مادة (لا يضيف GUI)
	private final Set<Integer> runtimeHiddenSubjects = new HashSet<>();

	/**
	 * Key for one stage, for example "GS_PIN_ENABLED_STAGE_2" when currentStageId is 2. Pins saved
	 * under one stage are never read under another.
	 */
	private String pinEnabledKey() {
		return GS_PIN_ENABLED_PREFIX + currentStageId;
	}

	private String pinListKey() {
		return GS_PIN_LIST_PREFIX + currentStageId;
	}

	// =========================
	// ✅ Runtime visibility per semester (وقت التشغيل) + Pin per semester
	// =========================
	private final Map<Integer, String> subjectStableKeys = new HashMap<>();
	/**
	 * One visibility property per card. The card's visible and managed flags are bound to it, and
	 * its listener recomputes the overall average.
	 */
	private final Map<Integer, BooleanProperty> subjectVisibleProps = new HashMap<>();
	private final Map<Integer, VBox> subjectCards = new HashMap<>();

	private Integer lastPeriodId = 0;

	// ============================================================
	// ✅ شاشة التحميل + انتظار انتهاء العدّ + ترتيب عرض (الدرجة آخر شيء + تأخير)
	// ============================================================
	private boolean awaitingTopGrade = false;
	private boolean topTotalAnimDone = true;
	private boolean topAvgAnimDone = true;
	private String pendingGradeText = "—";
	private double pendingGradeProgress = 0.0;

	/**
	 * Period id that the latest refresh resolved to. It is set on the FX thread before the task
	 * starts, so createSubjectCard and the visible-average code use the same period as the queried
	 * data when they pick the subject maximum through effectiveMax.
	 */
	private Integer lastEffectivePeriodId = null;

	/**
	 * The order matters here. The stage id has to be loaded first because every dropdown query
	 * filters on it. The combos are filled inside withFilterUpdate so their listeners do not fire,
	 * the listeners are attached only after the first selections are made, and then one refresh is
	 * started. The context menu is built now with no subjects and rebuilt once results arrive.
	 */
	public void initialize() {
		int schoolId = getCurrentSchoolId();
		currentStageId = loadStageId(schoolId);

		loadHeaderSchoolInfo();
		lastPeriodId = loadLastPeriodId();

		withFilterUpdate(() -> {
			periodComboBox.getItems().setAll(loadPeriodsWithAll());
			if (!periodComboBox.getItems().isEmpty()) {
				periodComboBox.getSelectionModel().selectFirst();
			}

			reloadSafs();
			reloadFasels();
		});

		wireFilters();
		refreshStatisticsAsync();

		// ===== القائمة العلوية =====
		installMainMenu();
	}

	// ===============================
	// Filters
	// ===============================
	private void wireFilters() {
		// A new period changes which saf and fasel items exist, so both lists are reloaded and
		// reset to their first ("all") entry under the guard, and then one refresh runs.
		periodComboBox.valueProperty().addListener((obs, oldV, newV) -> {
			if (updatingFilters)
				return;
			withFilterUpdate(() -> {
				reloadSafs();
				reloadFasels();
			});
			refreshStatisticsAsync();
		});

		// A new saf empties the session-hidden set, because the old choices were made for a
		// different set of subjects. Only the fasel list depends on the saf, so only it is
		// reloaded.
		safComboBox.valueProperty().addListener((obs, oldV, newV) -> {
			if (updatingFilters)
				return;
			// إعادة ضبط الإخفاء المؤقت (وقت التشغيل) عند تغيير الصف
			runtimeHiddenSubjects.clear();
			withFilterUpdate(this::reloadFasels);
			refreshStatisticsAsync();
		});

		// A fasel change only refreshes the data. applyResults reapplies the session-hidden set to
		// the new cards by card id.
		faselComboBox.valueProperty().addListener((obs, oldV, newV) -> {
			if (updatingFilters)
				return;
			// الفصل يعيد تجهيز المواد؛ الإخفاء المؤقت يطبق بعد البناء مباشرة
			refreshStatisticsAsync();
		});
	}

	/**
	 * The saf list depends on the selected period, and selecting the first item puts the filter
	 * back to the id-0 "all" entry.
	 */
	private void reloadSafs() {
		Integer periodId = getId(periodComboBox.getValue());

		safComboBox.getItems().setAll(loadSafsWithAll(periodId));
		safComboBox.getSelectionModel().selectFirst();
	}

	/**
	 * Fasels are loaded only for one saf. When the saf is "all" (id 0), the box holds just
	 * ALL_FASEL and is disabled, which keeps the fasel filter at 0.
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
	 * The finally block clears the guard even when a loader throws. Otherwise every later user
	 * selection would be ignored.
	 */
	private void withFilterUpdate(Runnable r) {
		updatingFilters = true;
		try {
			r.run();
		} finally {
			updatingFilters = false;
		}
	}

	// ===============================
	// Async loading
	// ===============================
	private void refreshStatisticsAsync() {
		if (refreshTask != null && refreshTask.isRunning()) {
			refreshTask.cancel();
		}

		Integer pUi = getId(periodComboBox.getValue());
		Integer sa = getId(safComboBox.getValue());
		Integer f = getId(faselComboBox.getValue());

		// ✅ اعتبار (-1) = آخر فترة
		Integer p = resolveEffectivePeriodId(pUi, sa, f);

		// ✅ هنا فقط نخزن الفترة الفعالة بعد حسابها
		lastEffectivePeriodId = p;

		// Results are kept in the task's own fields and moved into controller state only in
		// succeeded, which JavaFX runs on the FX thread. Cards and shared maps are therefore
		// touched from one thread only.
		refreshTask = new Task<Void>() {
			private DashboardStats dash;
			private List<SubjectStatistics> subjects;
			private final Map<Integer, SubjectBreakdown> breakdowns = new HashMap<>();

			@Override
			protected Void call() {
				dash = loadDashboardStats(p, sa, f);
				// Breakdowns go into a task-local map first, so the shared subjectBreakdownMap is
				// not changed while the UI might be reading it.
				subjects = loadSubjectStatisticsWithBreakdown(p, sa, f, breakdowns);
				return null;
			}

			@Override
			protected void succeeded() {
				// Also covers a cancel that arrives after the task has finished its work.
				if (isCancelled())
					return;
				// The shared map must be filled before applyResults, because createSubjectCard
				// reads the breakdowns while it builds each card.
				subjectBreakdownMap.clear();
				subjectBreakdownMap.putAll(breakdowns);
				applyResults(dash, subjects);
			}

			@Override
			protected void failed() {
				if (getException() != null)
					getException().printStackTrace();
			}
		};

		Thread t = new Thread(refreshTask, "general-stats-refresh");
		// Daemon thread, so a refresh still in progress does not keep the JVM running when the
		// application exits.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Rebuilds the dashboard from fresh results. It caches them for export, starts the count
	 * animation with the grade held back, resets the average card, recreates one card and one
	 * visibility property per subject, reapplies the pinned or session visibility, computes the
	 * average from the visible subjects, and finally rebuilds the menu so it lists the new
	 * subjects.
	 */
	private void applyResults(DashboardStats dash, List<SubjectStatistics> subjects) {
		lastDashboard = dash;
		lastSubjects = (subjects == null) ? new ArrayList<>() : new ArrayList<>(subjects);

		// ✅ ابدأ حالة العدّ
		awaitingTopGrade = true;
		topTotalAnimDone = false;
		topAvgAnimDone = false;
		pendingGradeText = "—";
		pendingGradeProgress = 0.0;

		// ✅ أثناء انتظار انتهاء الأعداد: اعرض شريط الدرجة فارغ
		setGradeCard("—", 0.0);

		// The bar's target is total / max(total, 1). Any non-zero count fills it completely, and 0
		// students gives 0 / 1 = 0 rather than a division by zero.
		animateNumberStat(totalStudentsValue, totalStudentsProgress, studentsCircle, dash.totalStudents,
				Math.max(dash.totalStudents, 1), false, () -> {
					topTotalAnimDone = true;
					maybeShowPendingGrade();
				});

		// The average shows a dash and an empty bar until updateOverallAverageFromVisibleSubjects
		// starts its own animation a few steps later.
		if (generalAvgValue != null)
			generalAvgValue.setText("—");
		if (generalAvgProgress != null)
			generalAvgProgress.setProgress(0);
		if (generalAvgProgress != null && avgCircle != null) {
			updateProgressColor(generalAvgProgress, avgCircle, 0.0);
		}

		// All four collections are keyed by card id and describe only the cards on screen, so they
		// are cleared together before the rebuild.
		subjectsContainer.getChildren().clear();
		subjectCards.clear();
		subjectVisibleProps.clear();
		subjectStableKeys.clear();

		if (subjects != null) {
			for (SubjectStatistics s : subjects) {
				if (s == null)
					continue;

				int sid = s.getSubjectId();
				// Each new card starts visible. The listener recomputes the average whenever the
				// card is shown or hidden, including during the bulk changes made by
				// applySubjectVisibilityFromState.
				BooleanProperty vis = new SimpleBooleanProperty(true);

				subjectVisibleProps.put(sid, vis);
				vis.addListener((obs, ov, nv) -> updateOverallAverageFromVisibleSubjects());

				subjectStableKeys.put(sid, extractStableSubjectKey(s));

				VBox card = createSubjectCard(s);

				// ربط الظهور بالـ Property (مؤقت لهذه الجلسة فقط)
				card.visibleProperty().bind(vis);
				// Binding managed as well as visible makes a hidden card take no space in the
				// VBox, so the remaining cards close the gap.
				card.managedProperty().bind(vis);

				subjectCards.put(sid, card);
				subjectsContainer.getChildren().add(card);
			}
		}

		// Runs after every property exists, so pinned or session state reaches every card. Each
		// change it makes fires the average listener, and each new average animation stops the one
		// before it.
		applySubjectVisibilityFromState();

		updateOverallAverageFromVisibleSubjects();

		// ✅ بعد كل تحميل/تحديث، أعد بناء القائمة العلوية حتى تعكس أسماء المواد الفعلية
		installMainMenu();
	}

	// ===============================
	// القائمة العلوية (MenuItem)
	// ===============================
	private void installMainMenu() {

		ContextMenu menu = new ContextMenu();
		menu.setAutoHide(true);
		menu.getStyleClass().add("ga-vmenu");

		// Header
		MenuItem viewHeader = new MenuItem("طريقة عرض البيانات");
		viewHeader.setGraphic(icon("🔁"));
		viewHeader.getStyleClass().add("ga-vmenu-header");

		// ===== اختيار المواد (باقي القوائم داخلها) =====
		Menu cardsMenu = new Menu("اختيار المواد");
		cardsMenu.setGraphic(icon("☰"));

		MenuItem showAll = new MenuItem("إظهار الكل");
		showAll.setGraphic(icon("✓"));
		// Setting every property fires the card bindings and the average listener. The hidden set
		// is then synced, and an active pin is saved again so the stored list follows the change.
		showAll.setOnAction(e -> {
			for (BooleanProperty p : subjectVisibleProps.values())
				p.set(true);
			syncHiddenFromProps();
			if (prefs.getBoolean(pinEnabledKey(), false)) {
				savePinnedVisibility();
			}
		});

		MenuItem hideAll = new MenuItem("إخفاء الكل");
		hideAll.setGraphic(icon("🚫"));
		hideAll.setOnAction(e -> {
			for (BooleanProperty p : subjectVisibleProps.values())
				p.set(false);
			syncHiddenFromProps();
			if (prefs.getBoolean(pinEnabledKey(), false)) {
				savePinnedVisibility();
			}
		});

		// Saves the stable titles of the visible subjects and turns pinning on for the current
		// stage.
		MenuItem pinNow = new MenuItem("تثبيت الخيارات الحالية");
		pinNow.setGraphic(icon("📌"));
		pinNow.setOnAction(e -> {
			savePinnedVisibility();
		});

		// Removes the stage's pin and shows every subject again.
		MenuItem unpin = new MenuItem("إلغاء التثبيت");
		unpin.setGraphic(icon("🔓"));
		unpin.setOnAction(e -> {
			clearPinnedVisibility();
		});

		// ✅ شبكة عمودين + كروت متساوية
		cardsMenu.getItems().setAll(showAll, hideAll, new SeparatorMenuItem(), pinNow, unpin,
				new SeparatorMenuItem(), createSubjectsGridItem());

		// ===== تصدير =====
		Menu exportMenu = new Menu("تصدير");
		exportMenu.setGraphic(icon("⎙"));

		MenuItem exportPdf = new MenuItem("تصدير PDF");
		exportPdf.setGraphic(icon("⧉"));
		exportPdf.setOnAction(e -> exportGeneralStatisticsPdf());

		MenuItem exportWord = new MenuItem("تصدير Word");
		exportWord.setGraphic(icon("✎"));
		exportWord.setOnAction(e -> exportGeneralStatisticsWord());

		exportMenu.getItems().setAll(exportPdf, new SeparatorMenuItem(), exportWord);

		menu.getItems().setAll(viewHeader, new SeparatorMenuItem(), cardsMenu, new SeparatorMenuItem(), exportMenu);

		// ✅ الثبات: ContextMenu على مستوى العنصر الرئيسي (ScrollPane) لا على الـ View
		if (mainScroll != null) {
			mainScroll.setContextMenu(menu);
		}
	}

	// ===============================
	// ✅ قائمة “اختيار المواد” داخل ScrollPane (شبكة عمودين)
	// ✅ المادة بمجموعات (فصول دراسية) تظهر كعنصر واحد بعلامة صح/فارغة
	//    وعند الضغط يتم (إظهار/إخفاء) كل نسخ المادة في كل المجموعات دفعة واحدة.
	// ===============================
	private CustomMenuItem createSubjectsGridItem() {

		GridPane grid = new GridPane();
		grid.getStyleClass().add("ga-subjects-grid");
		grid.setHgap(10);
		grid.setVgap(6);

		int col = 0;
		int row = 0;

		// ✅ Group by stable title -> [subjectId,...]
		List<SubjectStatistics> src = (lastSubjects == null) ? new ArrayList<>() : lastSubjects;
		LinkedHashMap<String, List<Integer>> groups = new LinkedHashMap<>();

		for (SubjectStatistics s : src) {
			if (s == null)
				continue;
			int sid = s.getSubjectId();
			if (!subjectVisibleProps.containsKey(sid))
				continue;

			String key = subjectStableKeys.containsKey(sid) ? subjectStableKeys.get(sid) : extractStableSubjectKey(s);
			if (key == null)
				key = "";
			key = key.trim();
			if (key.isEmpty()) {
				key = (s.getSubjectName() == null) ? ("#" + sid) : s.getSubjectName().trim();
			}

			groups.computeIfAbsent(key, k -> new ArrayList<>()).add(sid);
		}

		for (Map.Entry<String, List<Integer>> en : groups.entrySet()) {
			String title = en.getKey();
			List<Integer> ids = en.getValue();

			// ✅ Cell يمثل "مجموعة مواد"
			Node cell = createSubjectGroupCell(title, ids);
			if (cell == null)
				continue;

			grid.add(cell, col, row);

			col++;
			// Wraps after the second column, so the grid is always two cells wide.
			if (col == 2) {
				col = 0;
				row++;
			}
		}

		ScrollPane sp = new ScrollPane(grid);
		sp.getStyleClass().add("ga-subjects-scroll");
		sp.setFitToWidth(true);
		sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		sp.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
		// The viewport is capped at 260 pixels so a long subject list scrolls instead of making
		// the menu taller than the screen.
		sp.setPrefViewportHeight(260);

		// The second constructor argument and setHideOnClick(false) keep the menu open, so several
		// subjects can be toggled in a row.
		CustomMenuItem item = new CustomMenuItem(sp, false);
		item.setHideOnClick(false);
		return item;
	}

	// ============================================================
	// ✅ Stable subject key: "الفصل الدراسي الأول - الفترة الأولى - اسم المادة" -> "اسم
	// المادة"
	// ============================================================
	private String extractStableSubjectKey(SubjectStatistics s) {
		String fullTitle = (s != null && s.getSubjectName() != null) ? s.getSubjectName().trim() : "";
		if (fullTitle.isEmpty())
			return "";

		String[] parts = fullTitle.split("\\s-\\s");
		if (parts.length >= 3 && parts[0] != null && parts[0].startsWith("الفصل")) {
			StringBuilder sb = new StringBuilder();
			for (int i = 2; i < parts.length; i++) {
				if (i > 2)
					sb.append(" - ");
				sb.append(parts[i]);
			}
			return sb.toString().trim();
		}

		return fullTitle;
	}

	// ============================================================
	// ✅ Cell يمثل مجموعة مواد (تظهر كعنصر واحد)
	// ============================================================
	private Node createSubjectGroupCell(String title, List<Integer> subjectIds) {
		if (subjectIds == null || subjectIds.isEmpty())
			return null;

		List<BooleanProperty> props = new ArrayList<>();
		for (Integer id : subjectIds) {
			if (id == null)
				continue;
			BooleanProperty p = subjectVisibleProps.get(id);
			if (p != null)
				props.add(p);
		}
		if (props.isEmpty())
			return null;

		// ✅ المجموعة تظهر "محددة" فقط إذا كل عناصرها ظاهرة
		BooleanBinding allVisible = Bindings.createBooleanBinding(() -> {
			for (BooleanProperty p : props) {
				if (p != null && !p.get())
					return false;
			}
			return true;
		}, props.toArray(new javafx.beans.Observable[0]));

		Label text = new Label(title);
		text.getStyleClass().add("ga-subject-text");

		// The icon's initial state is taken from the binding before the listener is attached.
		// Later changes switch the "on" pseudo-class and show or hide the mark label, which is the
		// icon's first child as built in createCircleCheckIcon.
		StackPane icon = createCircleCheckIcon(allVisible.get());
		PseudoClass ON = PseudoClass.getPseudoClass("on");
		icon.pseudoClassStateChanged(ON, allVisible.get());
		allVisible.addListener((obs, ov, nv) -> {
			icon.pseudoClassStateChanged(ON, nv);
			((Label) icon.getChildren().get(0)).setVisible(nv);
		});

		javafx.scene.layout.BorderPane cell = new javafx.scene.layout.BorderPane();
		cell.getStyleClass().add("ga-subject-row");
		cell.setPadding(new Insets(2, 6, 2, 6));
		cell.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

		cell.setLeft(icon);
		cell.setCenter(text);

		cell.setOnMouseClicked(e -> {
			boolean newV = !allVisible.get();
			for (BooleanProperty p : props) {
				if (p != null)
					p.set(newV);
			}
			syncHiddenFromProps();
			if (prefs.getBoolean(pinEnabledKey(), false)) {
				savePinnedVisibility();
			}
		});

		return cell;
	}

	// ============================================================
	// ✅ يبني "اسم عرض" للقائمة: يحذف الفصل والفترة من بداية الاسم
	// ============================================================
	private String extractSubjectTitleForMenu(SubjectStatistics s) {
		String fullTitle = (s != null && s.getSubjectName() != null) ? s.getSubjectName().trim() : "";
		if (fullTitle.isEmpty())
			return "";

		// بعد loadSubjectStatisticsWithBreakdown لما يكون allPeriod=true:
		// "الفصل ... - الفترة ... - اسم المادة"
		String[] parts = fullTitle.split("\\s-\\s");

		if (parts.length >= 3 && parts[0] != null && parts[0].startsWith("الفصل")) {
			StringBuilder sb = new StringBuilder();
			for (int i = 2; i < parts.length; i++) {
				if (i > 2)
					sb.append(" - ");
				sb.append(parts[i]);
			}
			return sb.toString().trim();
		}

		return fullTitle;
	}

	// ============================================================
	// ✅ Cell واضح يظهر كـ "قائمة" مواد فقط، حجم العلامة صغير، والعلامة
	// تظهر عند التفعيل
	// ============================================================
	private Node createSubjectCell(String title, BooleanProperty visibleProp) {
		Label text = new Label(title);
		text.getStyleClass().add("ga-subject-text");

		StackPane icon = createCircleCheckIcon(visibleProp.get());
		PseudoClass ON = PseudoClass.getPseudoClass("on");
		icon.pseudoClassStateChanged(ON, visibleProp.get());
		visibleProp.addListener((obs, ov, nv) -> {
			icon.pseudoClassStateChanged(ON, nv);
			((Label) icon.getChildren().get(0)).setVisible(nv);
		});

		javafx.scene.layout.BorderPane cell = new javafx.scene.layout.BorderPane();
		cell.getStyleClass().add("ga-subject-row");
		cell.setPadding(new Insets(2, 6, 2, 6));
		cell.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

		// ✅ العلامة: يسار الصف (مع أنك مهيئ RTL، فهذا يضعها يمين الكرت)
		cell.setLeft(icon);

		// ✅ النص: يملأ الباقي
		cell.setCenter(text);

		// الضغط على أي مكان من الصف يعكس على visibleProp
		cell.setOnMouseClicked(e -> {
			boolean newV = !visibleProp.get();
			visibleProp.set(newV);
			syncHiddenFromProps();
			if (prefs.getBoolean(pinEnabledKey(), false)) {
				savePinnedVisibility();
			}
		});

		return cell;
	}

	// ✅ دائرة “العلامة الدائرية” مع ✓ تظهر عند التفعيل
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

	/**
	 * Wraps a glyph in a fixed 22 by 22 centred label so all menu icons take the same width.
	 */
	private Node icon(String g) {
		Label l = new Label(g);
		l.getStyleClass().add("ga-icon");
		l.setMinSize(22, 22);
		l.setPrefSize(22, 22);
		l.setAlignment(Pos.CENTER);
		return l;
	}

	// ===============================
	// Runtime hidden sync + pinned state (وقت التشغيل)
	// ===============================
	private void syncHiddenFromProps() {
		runtimeHiddenSubjects.clear();
		for (Map.Entry<Integer, BooleanProperty> e : subjectVisibleProps.entrySet()) {
			if (e.getValue() != null && !e.getValue().get()) {
				runtimeHiddenSubjects.add(e.getKey());
			}
		}
	}

	/**
	 * With pinning on, a card is visible exactly when its stable title is in the pinned set. An
	 * empty pin list, or a card with no usable title, is shown. Example: pinned {"رياضيات"} with
	 * cards "رياضيات" and "علوم" hides "علوم". With pinning off, every card not in the
	 * session-hidden set is shown, and ids of subjects that are no longer loaded are ignored. The
	 * set is synced in both cases.
	 */
	private void applySubjectVisibilityFromState() {
		// إذا التثبيت مُفعّل: استخدم قائمة التثبيت لاتخاذ القرار
		if (prefs.getBoolean(pinEnabledKey(), false)) {
			Set<String> pinnedSubjects = loadPinnedSubjectsSet();

			// ✅ حماية: إذا قائمة التثبيت فارغة لهذه المرحلة، لا تخفي أي شيء (عرض الكل)
			boolean emptyPin = (pinnedSubjects == null || pinnedSubjects.isEmpty());

			for (Map.Entry<Integer, BooleanProperty> e : subjectVisibleProps.entrySet()) {
				String key = subjectStableKeys.get(e.getKey());
				if (emptyPin || key == null || key.trim().isEmpty()) {
					e.getValue().set(true);
				} else {
					e.getValue().set(pinnedSubjects.contains(key));
				}
			}

			syncHiddenFromProps();
			return;
		}

		// وإلا: رجوع للإخفاء المؤقت (وقت التشغيل)
		Set<Integer> hidden = new HashSet<>(runtimeHiddenSubjects); // نسخة آمنة
		for (Map.Entry<Integer, BooleanProperty> e : subjectVisibleProps.entrySet()) {
			e.getValue().set(!hidden.contains(e.getKey()));
		}

		syncHiddenFromProps();
	}

	// ===============================
	// Pinned state (تثبيت على الفصول الدراسية) = stable titles
	// ===============================
	private Set<String> loadPinnedSubjectsSet() {
		Set<String> set = new LinkedHashSet<>();
		String raw = prefs.get(pinListKey(), "");
		if (raw == null)
			return set;
		raw = raw.trim();
		if (raw.isEmpty())
			return set;

		String[] parts = raw.split(GS_PIN_SEP);
		for (String p : parts) {
			if (p == null)
				continue;
			String v = p.trim();
			if (!v.isEmpty())
				set.add(v);
		}
		return set;
	}

	/**
	 * Stores one stable title per visible card and turns the pin flag on. The same subject in
	 * several periods becomes one entry. If nothing is visible, an empty list is saved, and the
	 * next apply reads that as "show all".
	 */
	private void savePinnedVisibility() {
		Set<String> shown = new LinkedHashSet<>();

		for (Map.Entry<Integer, BooleanProperty> e : subjectVisibleProps.entrySet()) {
			if (e.getValue() != null && e.getValue().get()) {
				String key = subjectStableKeys.get(e.getKey());
				if (key != null) {
					key = key.trim();
					if (!key.isEmpty())
						shown.add(key);
				}
			}
		}

		prefs.put(pinListKey(), String.join(GS_PIN_SEP, shown));
		prefs.putBoolean(pinEnabledKey(), true);
	}

	/**
	 * Removes the stored list and turns the flag off, then drops the session-hidden set and shows
	 * every card. Each property change also updates the average.
	 */
	private void clearPinnedVisibility() {
		prefs.remove(pinListKey());
		prefs.putBoolean(pinEnabledKey(), false);

		// العودة إلى وقت التشغيل: كل شيء ظاهر
		runtimeHiddenSubjects.clear();
		for (BooleanProperty p : subjectVisibleProps.values()) {
			p.set(true);
		}
	}

	// ===============================
	// Loading (Dialog) – رسالة "جاري التصدير"
	// ===============================
	private Stage showLoading(javafx.stage.Window owner, String message) {
		ProgressIndicator pi = new ProgressIndicator();
		pi.setPrefSize(70, 70);

		Label msg = new Label(message);
		msg.setStyle("-fx-font-size: 15px; -fx-text-fill: #333;");

		VBox box = new VBox(14, pi, msg);
		box.setPadding(new Insets(18));
		box.setAlignment(Pos.CENTER);
		box.setStyle(
				"-fx-background-color: white; -fx-background-radius: 12; -fx-border-color: #D6DFEA; -fx-border-radius: 12;");

		// ✅ خلفية شبه شفافة حول الصندوق
		StackPane root = new StackPane(box);
		root.setPadding(new Insets(10));
		root.setStyle("-fx-background-color: rgba(0,0,0,0.12);");

		Stage st = new Stage();
		st.initOwner(owner);
		try {
			if (owner instanceof Stage) {
				st.getIcons().addAll(((Stage) owner).getIcons());
			}
		} catch (Exception ignore) {
		}
		st.initModality(Modality.WINDOW_MODAL);
		st.setResizable(false);
		st.setTitle("تصدير");
		st.setScene(new Scene(root));

		st.setWidth(360);
		st.setHeight(220);

		st.setOnCloseRequest(javafx.event.Event::consume);
		st.show();
		return st;
	}

	/**
	 * Lets an export lambda throw checked exceptions. Task.call passes them to the task's failed
	 * handler.
	 */
	@FunctionalInterface
	private interface ThrowingRunnable {
		void run() throws Exception;
	}

	/**
	 * Returns without doing anything if there is no window to own the dialog. The action runs on a
	 * daemon thread. On success the dialog closes, and on failure it closes and a warning shows
	 * the exception message, or a generic text when there is no exception. Both handlers run on
	 * the FX thread.
	 */
	private void runExportWithLoading(String message, ThrowingRunnable action) {
		javafx.stage.Window owner = (mainScroll == null || mainScroll.getScene() == null) ? null
				: mainScroll.getScene().getWindow();
		if (owner == null)
			return;

		Stage loading = showLoading(owner, message);

		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				action.run();
				return null;
			}
		};

		task.setOnSucceeded(ev -> loading.close());

		task.setOnFailed(ev -> {
			loading.close();
			Throwable ex = task.getException();
			if (ex != null)
				ex.printStackTrace();
			showWarningMessage("تعذر إكمال التصدير", ex == null ? "حدث خطأ أثناء التصدير." : ex.getMessage());
		});

		Thread th = new Thread(task, "export-task");
		th.setDaemon(true);
		th.start();
	}

	/**
	 * Builds a temp path in the target's own directory, so the final move stays on one file
	 * system. Example: "report.pdf" gives "report__tmp__" plus the current milliseconds plus
	 * ".pdf". A name with no dot gets no extension.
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
	 * Example: "report.pdf" with 2 gives "report (2).pdf". The last dot separates the extension,
	 * so "a.b.docx" gives "a.b (2).docx".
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
	 * First tries an atomic replace, then a plain replace. If both fail, it tries the names "(1)"
	 * through "(30)" from withSuffix and returns the first one that succeeds. If all of those
	 * fail, the temp file is left in place and returned.
	 */
	private static File moveTempToTargetOrAlt(File tmp, File target) throws Exception {
		Path src = tmp.toPath();
		Path dst = target.toPath();
		try {
			try {
				Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
				return target;
			} catch (Exception atomicFail) {
				Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING);
				return target;
			}
		} catch (Exception e1) {
			for (int i = 1; i <= 30; i++) {
				File alt = withSuffix(target, i);
				try {
					Files.move(src, alt.toPath(), StandardCopyOption.REPLACE_EXISTING);
					return alt;
				} catch (Exception ignored) {
				}
			}
			return tmp;
		}
	}

	// ===============================
	// Export PDF (General Statistics) – الصيغة الرسمية
	// ===============================
	private void exportGeneralStatisticsPdf() {
		try {
			javafx.stage.Window owner = (mainScroll == null || mainScroll.getScene() == null) ? null
					: mainScroll.getScene().getWindow();
			if (owner == null)
				return;

			SchoolInfo si = loadSchoolInfo();
			String title = buildTwoLineTitle(si.academicYear);

			// تحديد الفترة/الصف/الفصل الحالي
			Integer pUi = getId(periodComboBox.getValue());
			Integer sa = getId(safComboBox.getValue());
			Integer f = getId(faselComboBox.getValue());
			Integer p = resolveEffectivePeriodId(pUi, sa, f);

			DashboardStats dash = (lastDashboard != null) ? lastDashboard : loadDashboardStats(p, sa, f);
			List<SubjectStatistics> subjects = (lastSubjects != null && !lastSubjects.isEmpty()) ? lastSubjects
					: loadSubjectStatisticsWithBreakdown(p, sa, f, subjectBreakdownMap);

			subjects = filterVisibleSubjectsForExport(subjects);

			GeneralStatisticsPdf.DashboardReport rep = new GeneralStatisticsPdf.DashboardReport();
			rep.title = title;

			// School fields are HTML-escaped because this header is passed as HTML.
			rep.rightHeaderHtml = "المملكة العربية السعودية<br>" + "وزارة التعليم<br>" + safeHtml(si.adminName) + "<br>"
					+ safeHtml(si.schoolName);

			rep.leftHeaderHtml = "الرقم: ......<br>" + "التاريخ: .....<br>" + "المرفقات: ....";
			rep.reportDate = null;
			rep.filtersLine = null;

			rep.totalStudents = dash.totalStudents;
			double overall = computeOverallAvgPercentFromSubjects(subjects, p);
			rep.avgPercent = Double.isNaN(overall) ? 0.0 : overall;
			rep.gradeLabel = gradeFromPercent(rep.avgPercent);

			// ✅ صفوف المواد الظاهرة فقط
			rep.subjects = buildPdfSubjectRows(subjects, p);

			FileChooser fc = new FileChooser();
			fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF (*.pdf)", "*.pdf"));
			fc.setInitialFileName(safeExportFileName(buildExportBaseName()) + ".pdf");
			File chosen = fc.showSaveDialog(owner);
			if (chosen == null)
				return;
			// Lower-casing with Locale.ROOT accepts ".PDF" regardless of the default locale. Any
			// other name gets ".pdf" appended.
			if (!chosen.getName().toLowerCase(Locale.ROOT).endsWith(".pdf")) {
				chosen = new File(chosen.getAbsolutePath() + ".pdf");
			}

			// The unified export data is built before the background task starts, so the worker
			// thread never reads combo boxes or controller state.
			UnifiedExportData unifiedExportData = ExportComputationUtil
					.buildUnifiedDashboardExportDataForPdfWord(title, new LinkedHashMap<>(), rep, null);

			File finalChosen = chosen;
			UnifiedExportData finalUnifiedExportData = unifiedExportData;
			// The file is written to a temp sibling first and then moved, so the chosen path only
			// ever receives a completed file.
			runExportWithLoading("جاري تصدير PDF...", () -> {
				File tmp = tempSibling(finalChosen);
				GeneralStatisticsPdf.exportPdfFromUnifiedData(tmp, finalUnifiedExportData);
				moveTempToTargetOrAlt(tmp, finalChosen);
			});

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// ===============================
	// Export WORD (General Statistics)
	// ===============================
	private void exportGeneralStatisticsWord() {
		try {
			javafx.stage.Window owner = (mainScroll == null || mainScroll.getScene() == null) ? null
					: mainScroll.getScene().getWindow();
			if (owner == null)
				return;

			SchoolInfo si = loadSchoolInfo();
			String title = buildTwoLineTitle(si.academicYear);

			Integer pUi = getId(periodComboBox.getValue());
			Integer sa = getId(safComboBox.getValue());
			Integer f = getId(faselComboBox.getValue());
			Integer p = resolveEffectivePeriodId(pUi, sa, f);

			DashboardStats dash = (lastDashboard != null) ? lastDashboard : loadDashboardStats(p, sa, f);
			List<SubjectStatistics> subjects = (lastSubjects != null && !lastSubjects.isEmpty()) ? lastSubjects
					: loadSubjectStatisticsWithBreakdown(p, sa, f, subjectBreakdownMap);

			subjects = filterVisibleSubjectsForExport(subjects);

			FileChooser chooser = new FileChooser();
			chooser.setTitle("تصدير Word");
			chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Word Files", "*.docx"));
			chooser.setInitialFileName(safeExportFileName(buildExportBaseName()) + ".docx");

			File out = chooser.showSaveDialog(owner);
			if (out == null)
				return;
			// Files not ending in ".docx" (compared in lower case) get the extension appended.
			if (!out.getName().toLowerCase().endsWith(".docx"))
				out = new File(out.getAbsolutePath() + ".docx");

			LinkedHashMap<String, String> meta = new LinkedHashMap<>();
			meta.put("إدارة التعليم", si.adminName);
			meta.put("اسم المدرسة", si.schoolName);
			meta.put("تاريخ التقرير", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")));

			GeneralStatisticsWord.DashboardReport rep = new GeneralStatisticsWord.DashboardReport();
			rep.totalStudents = dash.totalStudents;
			double overall = computeOverallAvgPercentFromSubjects(subjects, p);
			rep.avgPercent = Double.isNaN(overall) ? 0.0 : overall;
			rep.gradeLabel = gradeFromPercent(rep.avgPercent);

			rep.subjects = buildWordSubjectRows(subjects, p);

			UnifiedExportData unifiedExportData = ExportComputationUtil
					.buildUnifiedDashboardExportDataForPdfWord(title, meta, null, rep);

			File finalOut = out;
			UnifiedExportData finalUnifiedExportData = unifiedExportData;

			runExportWithLoading("جاري تصدير Word...", () -> {
				File tmp = tempSibling(finalOut);
				GeneralStatisticsWord.exportWordFromUnifiedData(tmp, finalUnifiedExportData);
				moveTempToTargetOrAlt(tmp, finalOut);
			});

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * "&" is replaced first, so the entities added for "<" and ">" are not escaped again. Example:
	 * "A&B<C" gives "A&amp;B&lt;C". Null gives "".
	 */
	private static String safeHtml(String s) {
		if (s == null)
			return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ===============================
	// Export helpers
	// ===============================
	private String buildExportBaseName() {

		java.util.function.Function<Object, String> selText = v -> {
			String s = v == null ? "الكل" : String.valueOf(v);
			s = s == null ? "" : s.trim();
			return s.isEmpty() ? "الكل" : s;
		};

		java.util.function.Function<String, String> clean = s -> {
			if (s == null)
				return "الكل";
			s = s.trim();
			if ("(الكل)".equals(s))
				return "الكل";
			return s.isEmpty() ? "الكل" : s;
		};

		// Example: " الفصل الأول" loses the words "الفصل" and "الدراسي", leaving "الأول", and is
		// rebuilt as "الفصل الدراسي الأول". Text matching neither ordinal is kept after the "الفصل
		// الدراسي " prefix.
		java.util.function.Function<String, String> extractSemester = s -> {
			s = clean.apply(s);
			if ("الكل".equals(s))
				return "الكل";
			String t = s.replace("الفصل", "").replace("الدراسي", "").trim();
			if (t.contains("الأول"))
				return "الفصل الدراسي الأول";
			if (t.contains("الثاني"))
				return "الفصل الدراسي الثاني";
			return "الفصل الدراسي " + t;
		};

		// Ordinals are checked in order first, second, final. Example: " الفترة الثانية" gives
		// "الفترة الثانية".
		java.util.function.Function<String, String> extractPeriod = s -> {
			s = clean.apply(s);
			if ("الكل".equals(s))
				return "الكل";
			String t = s.replace("الفترة", "").trim();
			if (t.contains("الأولى") || t.contains("الأول"))
				return "الفترة الأولى";
			if (t.contains("الثانية") || t.contains("الثاني"))
				return "الفترة الثانية";
			if (t.contains("النهائية") || t.contains("نهائي"))
				return "الفترة النهائية";
			return "الفترة " + t;
		};

		java.util.function.Function<String, String> extractSaf = s -> {
			s = clean.apply(s);
			if ("الكل".equals(s))
				return "الكل";
			return s.replace("الصف", "").trim();
		};

		// Removes only the word "الفصل", so an item whose text is "الفصل 2" contributes "2".
		java.util.function.Function<String, String> extractFasel = s -> {
			s = clean.apply(s);
			if ("الكل".equals(s))
				return "الكل";
			return s.replace("الفصل", "").trim();
		};

		Integer pUi = getId(periodComboBox.getValue());
		Integer sa = getId(safComboBox.getValue());
		Integer fId = getId(faselComboBox.getValue());

		Integer effectivePeriodId = resolveEffectivePeriodId(pUi, sa, fId);

		String periodTxt;
		if (pUi != null && pUi == LAST_PERIOD_ID) {
			periodTxt = arabicPeriodLabel(effectivePeriodId == null ? 0 : effectivePeriodId,
					loadPeriodNameById(effectivePeriodId));
		} else {
			periodTxt = selText.apply(periodComboBox.getValue());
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

		String safVal = extractSaf.apply(selText.apply(safComboBox.getValue()));
		String faselVal = extractFasel.apply(selText.apply(faselComboBox.getValue()));

		return "التحليل الاحصائي - " + semesterVal + " - " + periodVal + " - " + safVal + " - " + faselVal;
	}

	/**
	 * Characters that are not allowed in Windows file names (\ / : * ? " < > |) become "-", runs
	 * of whitespace become one space, and trailing dots and spaces are removed. Example: "a:b. "
	 * gives "a-b". Null, blank or fully stripped input gives "تقرير".
	 */
	private static String safeExportFileName(String name) {
		if (name == null)
			return "تقرير";
		String s = name.trim();
		if (s.isEmpty())
			return "تقرير";

		s = s.replaceAll("[\\\\/:*?\"<>|]", "-");
		s = s.replaceAll("\\s+", " ").trim();

		while (s.endsWith(".") || s.endsWith(" ")) {
			s = s.substring(0, s.length() - 1);
		}
		return s.isEmpty() ? "تقرير" : s;
	}

	/**
	 * ✅ Filter subjects for export based on visible props. ✅ إن لم توجد خصائص
	 * ظهور، يرجع القائمة كما هي.
	 */
	private List<SubjectStatistics> filterVisibleSubjectsForExport(List<SubjectStatistics> subjects) {
		if (subjects == null || subjects.isEmpty())
			return subjects;
		if (subjectVisibleProps == null || subjectVisibleProps.isEmpty())
			return subjects;

		List<SubjectStatistics> out = new ArrayList<>();
		for (SubjectStatistics s : subjects) {
			if (s == null)
				continue;
			BooleanProperty p = subjectVisibleProps.get(s.getSubjectId());
			// إذا لا يوجد افتراضياً -> نعتبره ظاهر
			if (p == null || p.get())
				out.add(s);
		}
		return out;
	}

	// ===============================
	// Table rows builders (PDF & WORD)
	// ===============================
	private String buildFiltersLine() {
		String period = (periodComboBox == null || periodComboBox.getValue() == null) ? ""
				: periodComboBox.getValue().toString();
		String saf = (safComboBox == null || safComboBox.getValue() == null) ? "" : safComboBox.getValue().toString();
		String fasel = (faselComboBox == null || faselComboBox.getValue() == null) ? ""
				: faselComboBox.getValue().toString();

		if (period == null || period.trim().isEmpty())
			period = "الكل";
		if (saf == null || saf.trim().isEmpty())
			saf = "الكل";
		if (fasel == null || fasel.trim().isEmpty())
			fasel = "الكل";

		return "الفترة: " + period + "   |   الصف: " + saf + "   |   الفصل: " + fasel;
	}

	/**
	 * Shared row shape that is filled once and then copied into both the PDF and the Word row
	 * types, so the cleanup of values is done in one place.
	 */
	private static class DashboardSubjectRowLite {
		String subjectTitle;
		int totalStudents, success, failed, excellent, veryGood, good, acceptable, weak, low, absent;
		double avgScore;
		int maxScore, minScore;
		double subjectMax;
	}

	/**
	 * A subject with no stored breakdown gets all-zero counts. A NaN, infinite or negative average
	 * becomes 0. The maximum comes from effectiveMax, so a period with id 3 or 6 always reports
	 * 100.
	 */
	private List<DashboardSubjectRowLite> buildSubjectRowsLite(List<SubjectStatistics> subjects,
			Integer effectivePeriodId) {
		List<DashboardSubjectRowLite> out = new ArrayList<>();
		if (subjects == null)
			return out;

		for (SubjectStatistics s : subjects) {
			if (s == null)
				continue;

			DashboardSubjectRowLite r = new DashboardSubjectRowLite();
			r.subjectTitle = (s.getSubjectName() == null) ? "" : s.getSubjectName().trim();

			SubjectBreakdown bd = subjectBreakdownMap.containsKey(s.getSubjectId())
					? subjectBreakdownMap.get(s.getSubjectId())
					: new SubjectBreakdown();

			r.totalStudents = s.getTotalStudents();
			r.success = s.getSuccessCount();
			r.failed = s.getFailedCount();

			r.excellent = bd.excellent;
			r.veryGood = bd.veryGood;
			r.good = bd.good;
			r.acceptable = bd.acceptable;
			r.weak = bd.weak;
			r.low = bd.low;
			r.absent = bd.absent;

			double avg = s.getAvgScore();
			if (Double.isNaN(avg) || Double.isInfinite(avg))
				avg = 0.0;
			if (avg < 0)
				avg = 0.0;
			r.avgScore = avg;

			r.maxScore = s.getMaxScore();
			r.minScore = s.getMinScore();

			// ✅ اعتماد الدرجة العظمى للمادة حسب الفترة الفعّالة
			r.subjectMax = effectiveMax(s.getSubjectMaxScore(), effectivePeriodId);

			out.add(r);
		}

		return out;
	}

	/**
	 * Copies each cleaned row field by field into the PDF row type.
	 */
	private List<GeneralStatisticsPdf.DashboardSubjectRow> buildPdfSubjectRows(List<SubjectStatistics> subjects,
			Integer effectivePeriodId) {
		List<GeneralStatisticsPdf.DashboardSubjectRow> out = new ArrayList<>();
		for (DashboardSubjectRowLite s : buildSubjectRowsLite(subjects, effectivePeriodId)) {
			GeneralStatisticsPdf.DashboardSubjectRow r = new GeneralStatisticsPdf.DashboardSubjectRow();
			r.subjectTitle = s.subjectTitle;
			r.totalStudents = s.totalStudents;
			r.success = s.success;
			r.failed = s.failed;
			r.excellent = s.excellent;
			r.veryGood = s.veryGood;
			r.good = s.good;
			r.acceptable = s.acceptable;
			r.weak = s.weak;
			r.low = s.low;
			r.absent = s.absent;
			r.avgScore = s.avgScore;
			r.maxScore = s.maxScore;
			r.minScore = s.minScore;
			r.subjectMax = s.subjectMax;
			out.add(r);
		}
		return out;
	}

	/**
	 * Copies each cleaned row field by field into the Word row type.
	 */
	private List<GeneralStatisticsWord.DashboardSubjectRow> buildWordSubjectRows(List<SubjectStatistics> subjects,
			Integer effectivePeriodId) {
		List<GeneralStatisticsWord.DashboardSubjectRow> out = new ArrayList<>();
		for (DashboardSubjectRowLite s : buildSubjectRowsLite(subjects, effectivePeriodId)) {
			GeneralStatisticsWord.DashboardSubjectRow r = new GeneralStatisticsWord.DashboardSubjectRow();
			r.subjectTitle = s.subjectTitle;
			r.totalStudents = s.totalStudents;
			r.success = s.success;
			r.failed = s.failed;
			r.excellent = s.excellent;
			r.veryGood = s.veryGood;
			r.good = s.good;
			r.acceptable = s.acceptable;
			r.weak = s.weak;
			r.low = s.low;
			r.absent = s.absent;
			r.avgScore = s.avgScore;
			r.maxScore = s.maxScore;
			r.minScore = s.minScore;
			r.subjectMax = s.subjectMax;
			out.add(r);
		}
		return out;
	}

	// ===============================
	// Header
	// ===============================
	private void loadHeaderSchoolInfo() {
		String sql = "SELECT sc.school_name, sg.stage_name " + "FROM schools sc "
				+ "LEFT JOIN stages sg ON sg.stage_id = sc.stage_id " + "ORDER BY sc.school_id DESC LIMIT 1";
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

	// ===============================
	// Title from schools table (department + school_name + academic_year)
	// ===============================
	private SchoolInfo loadSchoolInfo() {
		SchoolInfo si = new SchoolInfo();
		String sql = "SELECT department AS education_department, school_name, academic_year FROM schools "
				+ "ORDER BY school_id DESC LIMIT 1";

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

	// ✅ Normalize Arabic/Persian digits -> English digits
	private static String toEnglishDigits(String s) {
		if (s == null)
			return "";
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\u0660':
				out.append('0');
				break;
			case '\u0661':
				out.append('1');
				break;
			case '\u0662':
				out.append('2');
				break;
			case '\u0663':
				out.append('3');
				break;
			case '\u0664':
				out.append('4');
				break;
			case '\u0665':
				out.append('5');
				break;
			case '\u0666':
				out.append('6');
				break;
			case '\u0667':
				out.append('7');
				break;
			case '\u0668':
				out.append('8');
				break;
			case '\u0669':
				out.append('9');
				break;

			case '\u06f0':
				out.append('0');
				break;
			case '\u06f1':
				out.append('1');
				break;
			case '\u06f2':
				out.append('2');
				break;
			case '\u06f3':
				out.append('3');
				break;
			case '\u06f4':
				out.append('4');
				break;
			case '\u06f5':
				out.append('5');
				break;
			case '\u06f6':
				out.append('6');
				break;
			case '\u06f7':
				out.append('7');
				break;
			case '\u06f8':
				out.append('8');
				break;
			case '\u06f9':
				out.append('9');
				break;

			default:
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Builds the two-line export title "الفصل الدراسي (X) - الفترة (Y) - العام year" and "الصف (S)
	 * - الفصل (F)". Unlike buildExportBaseName it keeps only the bare ordinal, accepts spellings
	 * without hamza, and converts a stored year to ASCII digits. If removing a keyword leaves
	 * nothing, the original text is kept.
	 */
	private String buildTwoLineTitle(String year) {
		String y = toEnglishDigits((year == null) ? "" : year.trim());

		java.util.function.Function<Object, String> selText = v -> {
			String s = v == null ? "الكل" : String.valueOf(v);
			s = s == null ? "" : s.trim();
			return s.isEmpty() ? "الكل" : s;
		};

		java.util.function.Function<String, String> clean = s -> {
			if (s == null)
				return "الكل";
			s = s.trim();
			if ("(الكل)".equals(s))
				return "الكل";
			return s.isEmpty() ? "الكل" : s;
		};

		java.util.function.Function<String, String> extractSemester = s -> {
			s = clean.apply(s);
			if ("الكل".equals(s))
				return "الكل";

			// صيغ شائعة: "الفصل الدراسي الأول" / "الفصل الدراسي الثاني"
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

			// صيغ شائعة: "الفترة الاولى" / "الفترة الثانية" / "الفترة 1" ...
			String t = s.replace("الفترة", "").trim();
			if (t.isEmpty())
				t = s.trim();

			if (t.contains("الأولى") || t.contains("الاولى") || t.contains("الأول") || t.contains("الاول"))
				return "الأولى";
			if (t.contains("الثانية") || t.contains("الثاني"))
				return "الثانية";
			if (t.contains("النهائية") || t.contains("نهائي"))
				return "النهائية";

			// خيار أرقام
			String n = t.replaceAll("[^0-9]", "").trim();
			if (!n.isEmpty()) {
				if ("1".equals(n))
					return "الأولى";
				if ("2".equals(n))
					return "الثانية";
				if ("3".equals(n))
					return "النهائية";
			}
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

		Integer pUi = getId(periodComboBox.getValue());
		Integer sa = getId(safComboBox.getValue());
		Integer f = getId(faselComboBox.getValue());

		Integer effectivePeriodId = resolveEffectivePeriodId(pUi, sa, f);

		String periodTxt;
		if (pUi != null && pUi == LAST_PERIOD_ID) {
			periodTxt = arabicPeriodLabel(effectivePeriodId == null ? 0 : effectivePeriodId,
					loadPeriodNameById(effectivePeriodId));
		} else {
			periodTxt = selText.apply(periodComboBox.getValue());
		}

		// ✅ مطلوب: الفصل (رقم) - الفترة (ترتيب) - العام
		String semesterVal = "الكل";
		String periodVal = "الكل";

		if (!"الكل".equals(periodTxt)) {
			String[] parts = periodTxt.split("-");
			if (parts.length >= 2) {
				semesterVal = extractSemester.apply(parts[0]);
				periodVal = extractPeriod.apply(parts[1]);
			} else {
				// fallback
				semesterVal = extractSemester.apply(periodTxt);
				periodVal = extractPeriod.apply(periodTxt);
			}
		}

		String safVal = extractSaf.apply(selText.apply(safComboBox.getValue()));
		String faselVal = extractFasel.apply(selText.apply(faselComboBox.getValue()));

		// ✅ السطر الأول (العام محاط بعلامتي LRM)
		String line1 = "الفصل الدراسي (" + semesterVal + ") - الفترة (" + periodVal
				+ ") - العام \u200e" + y + "\u200e";

		// ✅ السطر الثاني
		String line2 = "الصف (" + safVal + ") - الفصل (" + faselVal + ")";

		return line1 + "\n" + line2;
	}

	/**
	 * Null or 0 returns "" without opening a connection. The name is trimmed, and a missing row or
	 * an SQL error also gives "".
	 */
	private String loadPeriodNameById(Integer periodId) {
		if (periodId == null || periodId == 0)
			return "";
		String sql = "SELECT period_name FROM periods WHERE period_id = ? LIMIT 1";
		try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sql)) {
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

	// ===============================
	// ✅ شريط الدرجة العامة (الآخر) + تثبيت القيم الصحيحة
	// ===============================
	private void setGradeCard(String grade, double progress) {
		if (generalGradeValue != null) {
			generalGradeValue.setText(grade == null ? "—" : grade);
			if (!generalGradeValue.getStyleClass().contains("stat-value"))
				generalGradeValue.getStyleClass().add("stat-value");
			if (!generalGradeValue.getStyleClass().contains("grade-value"))
				generalGradeValue.getStyleClass().add("grade-value");
		}
		double p = clamp01(progress);
		if (generalGradeProgress != null)
			generalGradeProgress.setProgress(p);
		if (generalGradeProgress != null && gradeCircle != null) {
			updateProgressColor(generalGradeProgress, gradeCircle, p);
		}
	}

	/**
	 * Shows the held-back grade only while a load is pending and both top animations have
	 * finished. Clearing the flag afterwards makes later average updates set the grade card
	 * directly.
	 */
	private void maybeShowPendingGrade() {
		if (!awaitingTopGrade)
			return;
		if (!topTotalAnimDone || !topAvgAnimDone)
			return;

		setGradeCard(pendingGradeText, pendingGradeProgress);
		awaitingTopGrade = false;
	}

	/**
	 * NaN becomes 0 and values are clamped to 0–1. Example: 1.3 gives 1.0 and -0.2 gives 0.0.
	 */
	private double clamp01(double v) {
		if (Double.isNaN(v))
			return 0.0;
		return Math.max(0.0, Math.min(1.0, v));
	}

	// ===============================
	// Dropdown loaders
	// ===============================
	private List<Saf> loadSafsWithAll(Integer periodId) {
		List<Saf> list = new ArrayList<>();
		list.add(new Saf(0, "الكل"));

		boolean filterPeriod = (periodId != null && periodId != 0 && periodId != LAST_PERIOD_ID);

		StringBuilder sb = new StringBuilder();
		List<Object> params = new ArrayList<>();

		sb.append("SELECT sa.saf_id AS id, sa.saf_name AS name ").append("FROM safs sa ")
				.append("WHERE (? = 0 OR sa.stage_id = ?) ").append("AND EXISTS (").append(" SELECT 1 FROM student_summary ss ")
				.append(" WHERE ss.saf_id = sa.saf_id ");

		params.add(currentStageId);
		params.add(currentStageId);

		if (filterPeriod) {
			sb.append(" AND ss.period_id = ? ");
			params.add(periodId);
		}

		sb.append(") ").append("ORDER BY sa.saf_order, sa.saf_name");

		try (Connection c = SqliteConnection.connect(); PreparedStatement ps = c.prepareStatement(sb.toString())) {
			int i = 1;
			for (Object o : params)
				ps.setObject(i++, o);

			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					list.add(new Saf(rs.getInt("id"), rs.getString("name")));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Only fasels of the given saf that have summary rows in the current stage, and in the chosen
	 * period when one is set, are listed. Each is labelled "الفصل " plus its number and ordered by
	 * number, then id. A null or 0 saf returns just ALL_FASEL.
	 */
	private List<Fasel> loadFaselsWithAll(Integer periodId, Integer safId) {
		List<Fasel> list = new ArrayList<>();
		list.add(ALL_FASEL);

		if (safId == null || safId == 0)
			return list;

		boolean filterPeriod = (periodId != null && periodId != 0 && periodId != LAST_PERIOD_ID);

		StringBuilder sb = new StringBuilder();
		List<Object> params = new ArrayList<>();

		sb.append("SELECT f.fasel_id AS id, f.fasel_num AS fasel_num ").append("FROM fasels f ")
				.append("WHERE f.saf_id = ? ").append("AND EXISTS (").append(" SELECT 1 FROM student_summary ss ")
				.append(" JOIN safs sa ON sa.saf_id = ss.saf_id ").append(" WHERE ss.fasel_id = f.fasel_id ")
				.append(" AND (? = 0 OR sa.stage_id = ?) ");

		params.add(safId);
		params.add(currentStageId);
		params.add(currentStageId);

		if (filterPeriod) {
			sb.append(" AND ss.period_id = ? ");
			params.add(periodId);
		}

		sb.append(") ").append("ORDER BY f.fasel_num ASC, f.fasel_id ASC");

		try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sb.toString())) {
			int i = 1;
			for (Object o : params)
				ps.setObject(i++, o);

			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					list.add(new Fasel(rs.getInt("id"), "الفصل " + rs.getInt("fasel_num")));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	// ===============================
	// KPI loaders (based on student_summary only)
	// ===============================
	private DashboardStats loadDashboardStats(Integer periodId, Integer safId, Integer faselId) {
		DashboardStats out = new DashboardStats();

		Integer safVal = (safId == null || safId == 0) ? null : safId;
		Integer faselVal = (faselId == null || faselId == 0) ? null : faselId;

		if (periodId == null || periodId == 0) {
			out.totalStudents = 0;
			out.avgPercent = 0.0;
			out.gradeLabel = gradeFromPercent(out.avgPercent);
			return out;
		}

		StringBuilder sb = new StringBuilder();
		List<Object> params = new ArrayList<>();

		sb.append("WITH per_student AS ( ")
				.append("   SELECT ss.student_id AS student_id, MAX(ss.gpa) AS gpa ")
				.append("   FROM student_summary ss ").append("   JOIN safs sa ON sa.saf_id = ss.saf_id ")
				.append("   WHERE (? = 0 OR sa.stage_id = ?) ").append("     AND ss.period_id = ? ");

		params.add(currentStageId);
		params.add(currentStageId);
		params.add(periodId);

		if (safVal != null) {
			sb.append(" AND ss.saf_id = ? ");
			params.add(safVal);
		}
		if (faselVal != null) {
			sb.append(" AND ss.fasel_id = ? ");
			params.add(faselVal);
		}

		// COALESCE turns the NULL average of an empty result into 0, so a filter that matches
		// nothing reports 0 students and 0 percent.
		sb.append("   GROUP BY ss.student_id ").append(") ").append("SELECT ")
				.append("  COUNT(*) AS total_students, ").append("  COALESCE(AVG(gpa), 0) AS avg_percent ")
				.append("FROM per_student");

		try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sb.toString())) {

			int i = 1;
			for (Object o : params)
				ps.setObject(i++, o);

			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					out.totalStudents = rs.getInt("total_students");

					double avg = rs.getDouble("avg_percent");
					if (Double.isNaN(avg))
						avg = 0.0;
					out.avgPercent = Math.max(0.0, Math.min(100.0, avg));
					out.gradeLabel = gradeFromPercent(out.avgPercent);

					// These two counts are always set to 0 here.
					out.testedStudents = 0;
					out.absentStudents = 0;
				}
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return out;
	}

	// ===============================
	// ✅ احتساب "المتوسط العام" من متوسطات المواد الممرّرة
	// - يعتمد على per-subject avg% الذي يراعي الدرجة العظمى
	// ===============================
	private double computeOverallAvgPercentFromSubjects(List<SubjectStatistics> subjects, Integer effectivePeriodId) {
		if (subjects == null || subjects.isEmpty())
			return Double.NaN;

		int p = (effectivePeriodId == null) ? 0 : effectivePeriodId;
		boolean special = (p == 3 || p == 6); // فترة نهائية

		double sum = 0.0;
		int count = 0;

		for (SubjectStatistics s : subjects) {
			if (s == null)
				continue;
			if (s.getTotalStudents() <= 0)
				continue; // لا نحسب مادة بلا طلاب

			double avgScore = s.getAvgScore();
			if (Double.isNaN(avgScore))
				continue;

			// ✅ عظمى المادة (تظل كما هي) – وإذا كانت الفترة نهائية نعتمد 100
			double max = s.getSubjectMaxScore();
			if (special)
				max = 100.0;
			if (max <= 0)
				max = 100.0;

			double pct = (avgScore / max) * 100.0;
			if (Double.isNaN(pct))
				continue;

			if (pct < 0)
				pct = 0;
			if (pct > 100)
				pct = 100;

			sum += pct;
			count++;
		}

		if (count == 0)
			return Double.NaN;

		double res = sum / count;
		if (res < 0)
			res = 0;
		if (res > 100)
			res = 100;
		return res;
	}

	/**
	 * Periods 3 and 6, which arabicPeriodLabel names as final periods, always use 100. Other
	 * periods use the subject's maximum when it is positive, otherwise 100.
	 */
	private double effectiveMax(double subjectMax, Integer effectivePeriodId) {
		int p = (effectivePeriodId == null) ? 0 : effectivePeriodId;
		boolean special = (p == 3 || p == 6);
		if (special)
			return 100.0;
		return (subjectMax > 0) ? subjectMax : 100.0;
	}

	// ===============================
	// ✅ لون كرت "المتوسط العام" يعتمد على متوسطات المواد المعروضة (يتبع الإظهار/التثبيت)
	// ===============================
	private double computeSubjectAvgPercent(SubjectStatistics s, Integer effectivePeriodId) {
		if (s == null)
			return Double.NaN;
		if (s.getTotalStudents() <= 0)
			return Double.NaN; // مادة لا طلاب فيها لا تؤثر

		double avg = s.getAvgScore();
		if (Double.isNaN(avg) || Double.isInfinite(avg))
			return Double.NaN;
		if (avg < 0)
			avg = 0;

		double max = effectiveMax(s.getSubjectMaxScore(), effectivePeriodId);
		if (max <= 0)
			max = 100.0;

		double pct = (avg / max) * 100.0;
		if (Double.isNaN(pct) || Double.isInfinite(pct))
			return Double.NaN;
		if (pct < 0)
			pct = 0;
		if (pct > 100)
			pct = 100;
		return pct;
	}

	/**
	 * Averages computeSubjectAvgPercent over the loaded subjects whose property is not false (a
	 * missing property counts as visible), using the period the last refresh resolved to. It
	 * returns NaN when nothing is loaded, no properties exist, or no subject contributes.
	 */
	private double computeOverallAvgPercentFromVisibleSubjects() {
		if (lastSubjects == null || lastSubjects.isEmpty())
			return Double.NaN;

		// إذا لا توجد خصائص ظهور (حالة نادرة) نرجع NaN حتى لا نكسر الشريط
		if (subjectVisibleProps == null || subjectVisibleProps.isEmpty())
			return Double.NaN;

		double sum = 0.0;
		int cnt = 0;

		for (SubjectStatistics s : lastSubjects) {
			if (s == null)
				continue;

			BooleanProperty vis = subjectVisibleProps.get(s.getSubjectId());
			if (vis != null && !vis.get())
				continue; // ✅ فقط المواد الظاهرة

			double pct = computeSubjectAvgPercent(s, lastEffectivePeriodId);
			if (Double.isNaN(pct))
				continue;

			sum += pct;
			cnt++;
		}

		if (cnt == 0)
			return Double.NaN;

		double res = sum / cnt;
		if (res < 0)
			res = 0;
		if (res > 100)
			res = 100;
		return res;
	}

	/**
	 * Runs after each load and each visibility change. With no usable subject, any running average
	 * animation is stopped, the card shows a dash, and the grade is set to a dash, through the
	 * pending gate during a load or directly otherwise. Otherwise the cached dashboard and the
	 * pending grade are updated and the average animates, and its completion callback releases or
	 * sets the grade.
	 */
	private void updateOverallAverageFromVisibleSubjects() {
		double pct = computeOverallAvgPercentFromVisibleSubjects();

		// إذا لا توجد مواد ظاهرة -> نخلي الكرت يعطي قيم فارغة
		if (Double.isNaN(pct)) {
			Object running = (generalAvgValue == null) ? null : generalAvgValue.getProperties().get("pctTimeline");
			if (running instanceof Timeline)
				((Timeline) running).stop();
			if (generalAvgValue != null)
				generalAvgValue.setText("—");
			if (generalAvgProgress != null)
				generalAvgProgress.setProgress(0.0);
			if (generalAvgProgress != null && avgCircle != null) {
				updateProgressColor(generalAvgProgress, avgCircle, 0.0);
			}

			// ✅ الدرجة العامة (الآخر) تتبع نفس الإظهار/التثبيت
			pendingGradeText = "—";
			pendingGradeProgress = 0.0;
			topAvgAnimDone = true;

			if (awaitingTopGrade) {
				// لا نكسر قواعد التأخير؛ ننتظر حتى تنتهي أنيميشن العدّ
				maybeShowPendingGrade();
			} else {
				setGradeCard("—", 0.0);
			}
			return;
		}

		// نحدّث بيانات اللوح/الدرجة بالقيمة المحسوبة
		if (lastDashboard != null) {
			// Keeps the cached dashboard equal to what is on screen.
			lastDashboard.avgPercent = pct;
			lastDashboard.gradeLabel = gradeFromPercent(pct);
		}

		// ✅ (أثناء التحميل) خزّن الدرجة العامة كقيمة معلّقة (آخر شيء + تأخير)
		pendingGradeText = gradeFromPercent(pct);
		pendingGradeProgress = pct / 100.0;

		// نفس أنيميشن الأرقام (لكن الشريط يأخذ قيمة حقيقية)
		topAvgAnimDone = false;
		setPercentStatDouble(generalAvgValue, generalAvgProgress, avgCircle, pct, () -> {
			topAvgAnimDone = true;
			if (awaitingTopGrade) {
				maybeShowPendingGrade();
			} else {
				// في حالة تحديث لاحق (تبديل إظهار/تثبيت) بدون انتظار تحميل كامل
				setGradeCard(pendingGradeText, pendingGradeProgress);
			}
		});
	}

	/**
	 * Turns NaN or infinite values into 0 and clamps to 0–100 before animating, so the label never
	 * shows an invalid number.
	 */
	private void setPercentStatDouble(Label valueLabel, ProgressBar progressBar, StackPane circle, double percent) {
		setPercentStatDouble(valueLabel, progressBar, circle, percent, null);
	}

	private void setPercentStatDouble(Label valueLabel, ProgressBar progressBar, StackPane circle, double percent,
			Runnable onFinished) {
		if (valueLabel == null)
			return;
		double pct = percent;
		if (Double.isNaN(pct) || Double.isInfinite(pct))
			pct = 0.0;
		if (pct < 0)
			pct = 0;
		if (pct > 100)
			pct = 100;

		animatePercentStatDouble(valueLabel, progressBar, circle, pct, onFinished);
	}

	private void animatePercentStatDouble(Label valueLabel, ProgressBar progressBar, StackPane circle, double percent) {
		animatePercentStatDouble(valueLabel, progressBar, circle, percent, null);
	}

	/**
	 * أنيميشن مثل animateStat لكن يدعم percent بقيم عشرية (مثل 54.25) ويعرض
	 * "54.25%".
	 */
	private void animatePercentStatDouble(Label valueLabel, ProgressBar progressBar, StackPane circle, double percent,
			Runnable onFinished) {
		if (valueLabel == null)
			return;

		double target = Math.max(0, Math.min(100, percent));
		double targetProgress = target / 100.0;

		Object old = valueLabel.getProperties().get("pctTimeline");
		if (old instanceof Timeline)
			((Timeline) old).stop();

		ProgressBar pb = progressBar;
		StackPane cp = circle;

		Timeline timeline = new Timeline();
		timeline.setCycleCount(1);
		final int frames = 60;
		final double duration = 1.2; // ✅ نفس animateStat (1.2 ثانية)

		for (int i = 0; i <= frames; i++) {
			double p = i / (double) frames;
			double animated = target * p;

			KeyFrame kf = new KeyFrame(Duration.seconds(duration * p), ev -> {
				valueLabel.setText(formatUpTo2NoRound(animated) + "%");
				if (pb != null)
					pb.setProgress(p * targetProgress);
			});
			timeline.getKeyFrames().add(kf);
		}

		// The final frame writes the exact target, because the intermediate frames were truncated.
		timeline.setOnFinished(ev -> {
			valueLabel.setText(formatUpTo2NoRound(target) + "%");
			if (pb != null)
				pb.setProgress(targetProgress);
			if (pb != null && cp != null)
				updateProgressColor(pb, cp, targetProgress);
			if (onFinished != null)
				onFinished.run();
		});

		valueLabel.getProperties().put("pctTimeline", timeline);
		timeline.play();
	}

	// إظهار حتى خانتين عشريتين بدون تقريب (مثلاً 75.666 -> 75.66) ويحذف الأصفار
	// الزائدة
	private static String formatUpTo2NoRound(double v) {
		if (Double.isNaN(v) || Double.isInfinite(v))
			return "0";
		BigDecimal bd = BigDecimal.valueOf(v).setScale(2, RoundingMode.DOWN).stripTrailingZeros();
		String s = bd.toPlainString();
		if ("-0".equals(s) || "-0.0".equals(s))
			return "0";
		return s;
	}

	/**
	 * Bands of ten from 90 downwards, and anything below 50 gets the lowest label. Example: 89.99
	 * gives "جيد جداً". NaN gives a dash.
	 */
	private String gradeFromPercent(double p) {
		if (Double.isNaN(p))
			return "—";
		if (p >= 90)
			return "ممتاز";
		if (p >= 80)
			return "جيد جداً";
		if (p >= 70)
			return "جيد";
		if (p >= 60)
			return "مقبول";
		if (p >= 50)
			return "ضعيف";
		return "متدني";
	}

	/**
	 * Period ids 1 to 6 have fixed labels: ids 1 to 3 are the first semester's first, second and
	 * final period, and ids 4 to 6 the second semester's. Any other id is matched against English
	 * keywords in the lower-cased name. Example: "Semester 2 - Final" gives "الفصل الثاني - الفترة
	 * النهائية". When either part is not found, the raw name is returned, and null gives "".
	 */
	private String arabicPeriodLabel(int periodId, String periodName) {
		switch (periodId) {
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
			if (periodName == null)
				return "";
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
			else if (n.contains("final"))
				per = "الفترة النهائية";

			if (sem != null && per != null)
				return sem + " - " + per;
			return periodName;
		}
	}

	/**
	 * Puts the period in the millions place and a non-negative name hash below it. Example: period
	 * 2 gives 2,000,000 plus the hash modulo 1,000,000. A non-positive period is treated as 0.
	 */
	private int makeCardId(int periodId, String subjectName) {
		int p = (periodId <= 0) ? 0 : periodId;
		int h = (subjectName == null) ? 0 : subjectName.hashCode();
		h = Math.abs(h);
		return (p * 1_000_000) + (h % 1_000_000);
	}

	/**
	 * Builds one row per subject, or per period and subject when all periods are shown and a saf
	 * is chosen. target_summary selects the students and periods that match the stage, period, saf
	 * and fasel filters. filtered_scores joins their scores and drops blank subject names. scored
	 * sets the maximum to 100 when any score in the partition is above 60, otherwise to 60.
	 * Example: scores 45, 58 and 60 give 60, and one score of 61 gives 100. The breakdown map is
	 * cleared first and filled with one entry per row.
	 */
	private List<SubjectStatistics> loadSubjectStatisticsWithBreakdown(Integer periodId, Integer safId,
			Integer faselId, Map<Integer, SubjectBreakdown> breakdowns) {
		breakdowns.clear();

		List<SubjectStatistics> list = new ArrayList<>();

		boolean allPeriod = (periodId == null || periodId == 0);

		Integer safVal = (safId == null || safId == 0) ? null : safId;
		Integer faselVal = (faselId == null || faselId == 0) ? null : faselId;

		boolean groupByName = (safVal == null);

		// The inferred maximum is computed per period only when rows are grouped by period as
		// well. Otherwise all periods of a subject share one maximum.
		String partitionCols = (allPeriod && !groupByName) ? "period_id, subject_name" : "subject_name";

		StringBuilder sql = new StringBuilder();
		List<Object> params = new ArrayList<>();

		sql.append("WITH target_summary AS ( ").append("  SELECT ss.student_id, ss.period_id ")
				.append("  FROM student_summary ss ").append("  JOIN safs sa ON sa.saf_id = ss.saf_id ")
				.append("  WHERE (? = 0 OR sa.stage_id = ?) ");

		params.add(currentStageId);
		params.add(currentStageId);

		if (!allPeriod) {
			sql.append(" AND ss.period_id = ? ");
			params.add(periodId);
		}

		if (safVal != null) {
			sql.append(" AND ss.saf_id = ? ");
			params.add(safVal);
		}

		if (faselVal != null) {
			sql.append(" AND ss.fasel_id = ? ");
			params.add(faselVal);
		}

		sql.append("  GROUP BY ss.student_id, ss.period_id ").append("), filtered_scores AS ( ")
				.append("  SELECT sc.period_id, sc.subject_name, sc.student_id, sc.score_total, sc.grade, p.period_name ")
				.append("  FROM target_summary ts ")
				.append("  JOIN scores sc ON sc.student_id = ts.student_id AND sc.period_id = ts.period_id ")
				.append("  LEFT JOIN periods p ON p.period_id = sc.period_id ")
				.append("  WHERE sc.subject_name IS NOT NULL AND TRIM(sc.subject_name) <> '' ").append("), scored AS ( ")
				.append("  SELECT period_id, subject_name, student_id, score_total, grade, period_name, ")
				.append("         CASE WHEN MAX(COALESCE(score_total, 0)) OVER (PARTITION BY ").append(partitionCols)
				.append(") > 60 THEN 100 ELSE 60 END AS inferred_max ").append("  FROM filtered_scores ")
				.append(") ").append("SELECT ");

		if (allPeriod)
			sql.append("period_id, MAX(period_name) AS period_name, ");

		// Average, highest and lowest consider only positive scores, so zero and NULL totals do
		// not pull the numbers down. Grade labels are counted by exact match after trimming and
		// lower-casing, with two spellings of the second label accepted.
		sql.append("subject_name, ").append("MAX(inferred_max) AS subject_max_score, ")
				.append("COUNT(DISTINCT student_id) AS total_students, ")
				.append("AVG(CASE WHEN score_total > 0 THEN score_total END) AS avg_score, ")
				.append("MAX(CASE WHEN score_total > 0 THEN score_total END) AS max_score, ")
				.append("MIN(CASE WHEN score_total > 0 THEN score_total END) AS min_score, ")
				.append("SUM(CASE WHEN LOWER(TRIM(COALESCE(grade, ''))) IN ('ممتاز') THEN 1 ELSE 0 END) AS excellent, ")
				.append("SUM(CASE WHEN LOWER(TRIM(COALESCE(grade, ''))) IN ('جيد جدا', 'جيد جداً') THEN 1 ELSE 0 END) AS very_good, ")
				.append("SUM(CASE WHEN LOWER(TRIM(COALESCE(grade, ''))) IN ('جيد') THEN 1 ELSE 0 END) AS good, ")
				.append("SUM(CASE WHEN LOWER(TRIM(COALESCE(grade, ''))) IN ('مقبول') THEN 1 ELSE 0 END) AS acceptable, ")
				.append("SUM(CASE WHEN LOWER(TRIM(COALESCE(grade, ''))) IN ('ضعيف') THEN 1 ELSE 0 END) AS weak, ")
				.append("SUM(CASE WHEN LOWER(TRIM(COALESCE(grade, ''))) IN ('متدني') THEN 1 ELSE 0 END) AS low, ")
				.append("SUM(CASE WHEN LOWER(TRIM(COALESCE(grade, ''))) IN ('غائب') THEN 1 ELSE 0 END) AS absent, ")
				.append("SUM(CASE WHEN LOWER(TRIM(COALESCE(grade, ''))) IN ('راسب') THEN 1 ELSE 0 END) AS failed_direct ")
				.append("FROM scored ").append("GROUP BY ");

		if (allPeriod && !groupByName)
			sql.append("period_id, ");

		sql.append("subject_name ").append("ORDER BY ");

		if (allPeriod)
			sql.append("period_id, ");

		sql.append("subject_name");

		try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sql.toString())) {

			int i = 1;
			for (Object o : params)
				ps.setObject(i++, o);

			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					// Without the all-periods mode every row belongs to the requested period, so
					// that id is used for the card id.
					int pId = allPeriod ? rs.getInt("period_id") : (periodId == null ? 0 : periodId);

					String baseName = rs.getString("subject_name");
					String subjectTitle = allPeriod ? (arabicPeriodLabel(pId, rs.getString("period_name")) + " - "
							+ baseName) : baseName;

					int cardSubjectId = makeCardId(pId, baseName);

					int subjectMax = rs.getInt("subject_max_score");

					int total = rs.getInt("total_students");

					int excellent = rs.getInt("excellent");
					int veryGood = rs.getInt("very_good");
					int good = rs.getInt("good");
					int acceptable = rs.getInt("acceptable");
					int weak = rs.getInt("weak");
					int low = rs.getInt("low");
					int absent = rs.getInt("absent");
					int failedDirect = rs.getInt("failed_direct");

					// JDBC getDouble and getInt return 0 for SQL NULL, so a subject with no
					// positive score gets 0 for its average, highest and lowest.
					double avgScore = rs.getDouble("avg_score");
					int maxScore = rs.getInt("max_score");
					int minScore = rs.getInt("min_score");

					SubjectStatistics s = new SubjectStatistics();
					s.setSubjectId(cardSubjectId);
					s.setSubjectName(subjectTitle);
					s.setSubjectMaxScore(subjectMax <= 0 ? 100.0 : subjectMax);
					s.setTotalStudents(total);

					// Example: 10 and 0 and 5 in the three passing labels, with 3 "مقبول" and 2
					// "غائب", gives success 15 and failed 5. "راسب" is counted only in the failed
					// total.
					s.setSuccessCount(excellent + veryGood + good);
					s.setFailedCount(acceptable + weak + low + absent + failedDirect);

					s.setAvgScore(avgScore);
					s.setMaxScore(maxScore);
					s.setMinScore(minScore);

					breakdowns.put(cardSubjectId, new SubjectBreakdown(excellent, veryGood, good, acceptable,
							weak, low, absent, failedDirect));

					// Rows with no students get a breakdown entry but no card.
					if (total > 0)
						list.add(s);
				}
			}

		} catch (SQLException ex) {
			ex.printStackTrace();
		}

		return list;
	}

	/**
	 * Splits the title with the same rule as extractStableSubjectKey and shows the period part in
	 * front of the subject name. Below it is a 33/33/34 percent grid: total, passing and failing
	 * counts with their per-label breakdown in the first row, then average, highest and lowest in
	 * the second. "راسب" appears in the breakdown only when the stage is secondary. The breakdown
	 * is read from subjectBreakdownMap, so that map must already hold the current results.
	 */
	private VBox createSubjectCard(SubjectStatistics s) {

		String fullTitle = (s.getSubjectName() == null) ? "" : s.getSubjectName().trim();

		String periodPart = null;
		String subjectPart = fullTitle;

		String[] parts = fullTitle.split("\\s-\\s");
		if (parts.length >= 3 && parts[0] != null && parts[0].startsWith("الفصل")) {
			periodPart = parts[0] + " - " + parts[1];
			StringBuilder sb = new StringBuilder();
			for (int i = 2; i < parts.length; i++) {
				if (i > 2)
					sb.append(" - ");
				sb.append(parts[i]);
			}
			subjectPart = sb.toString().trim();
		}

		Label subjectLabel = new Label(subjectPart);
		subjectLabel.getStyleClass().add("subject-title");
		subjectLabel.setStyle("-fx-text-fill: #1d4ed8; -fx-font-weight: 800;");
		subjectLabel.setWrapText(true);
		subjectLabel.setMaxWidth(Double.MAX_VALUE);

		Region spacer = new Region();
		javafx.scene.layout.HBox.setHgrow(spacer, javafx.scene.layout.Priority.ALWAYS);

		javafx.scene.layout.HBox header = new javafx.scene.layout.HBox(6);
		header.setMaxWidth(Double.MAX_VALUE);
		header.setAlignment(Pos.CENTER_LEFT);
		header.setFillHeight(true);

		if (periodPart != null && !periodPart.isEmpty()) {
			Label periodLabel = new Label(periodPart + " - ");
			periodLabel.getStyleClass().add("subject-title");
			periodLabel.setWrapText(true);
			periodLabel.setMaxWidth(Double.MAX_VALUE);

			javafx.scene.layout.HBox.setHgrow(subjectLabel, javafx.scene.layout.Priority.ALWAYS);
			header.getChildren().addAll(periodLabel, subjectLabel);
		} else {
			header.getChildren().add(subjectLabel);
		}

		GridPane grid = new GridPane();
		grid.setHgap(20);
		grid.setVgap(16);

		ColumnConstraints c1 = new ColumnConstraints();
		c1.setPercentWidth(33);
		ColumnConstraints c2 = new ColumnConstraints();
		c2.setPercentWidth(33);
		ColumnConstraints c3 = new ColumnConstraints();
		c3.setPercentWidth(34);

		grid.getColumnConstraints().addAll(c1, c2, c3);

		grid.add(createMiniCard("العدد الكلي", s.getTotalStudents(), null), 0, 0);

		SubjectBreakdown bd = subjectBreakdownMap.containsKey(s.getSubjectId()) ? subjectBreakdownMap
				.get(s.getSubjectId()) : new SubjectBreakdown();

		grid.add(createMiniCardWithBreakdown("الناجحين", s.getSuccessCount(), "success",
				new String[] { "ممتاز", "جيد جداً", "جيد" },
				new int[] { bd.excellent, bd.veryGood, bd.good }), 1, 0);

		String[] failedLabels = isSecondaryStage()
				? new String[] { "مقبول", "ضعيف", "متدني", "غائب", "راسب" }
				: new String[] { "مقبول", "ضعيف", "متدني", "غائب" };

		int[] failedCounts = isSecondaryStage()
				? new int[] { bd.acceptable, bd.weak, bd.low, bd.absent, bd.failedDirect }
				: new int[] { bd.acceptable, bd.weak, bd.low, bd.absent };

		grid.add(createMiniCardWithBreakdown("المتعثرين", s.getFailedCount(), "danger", failedLabels, failedCounts), 2,
				0);

		double avgRaw = s.getAvgScore();
		if (Double.isNaN(avgRaw) || Double.isInfinite(avgRaw))
			avgRaw = 0;
		if (avgRaw < 0)
			avgRaw = 0;

		double maxSubj = effectiveMax(s.getSubjectMaxScore(), lastEffectivePeriodId);
		if (maxSubj <= 0)
			maxSubj = 100.0;

		// Example: an average of 49 against a maximum of 60 gives 81.66%. The text becomes "49
		// (81.66%)" and uses the "warning" class, because it is at least 50 but below 85.
		double avgPct = (avgRaw / maxSubj) * 100.0;
		if (Double.isNaN(avgPct) || Double.isInfinite(avgPct))
			avgPct = 0;
		if (avgPct < 0)
			avgPct = 0;
		if (avgPct > 100)
			avgPct = 100;

		String avgText = formatUpTo2NoRound(avgRaw) + "    (" + formatUpTo2NoRound(avgPct) + "%)";

		grid.add(createMiniCardText("متوسط الدرجات", avgText, (avgPct >= 85) ? "success" : (avgPct >= 50) ? "warning" : "danger"), 0, 1);
		// Values below 0 show a dash, and a subject with no positive score shows "0".
		grid.add(createMiniCardText("أعلى درجة", formatDashIfEmpty(s.getMaxScore()), "success"), 1, 1);
		grid.add(createMiniCardText("أقل درجة", formatDashIfEmpty(s.getMinScore()), "danger"), 2, 1);

		VBox box = new VBox(14, header, grid);
		box.setFillWidth(true);
		box.getStyleClass().add("subject-card");
		return box;
	}

	/**
	 * Highest period id in scores. It returns null when the table is empty (wasNull) or the query
	 * fails, which resolveEffectivePeriodId then replaces with 1.
	 */
	private Integer loadLastPeriodId() {
		String sql = "SELECT MAX(period_id) AS last_id FROM scores";
		try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sql);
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

	private String formatDashIfEmpty(int value) {
		return value < 0 ? "—" : String.valueOf(value);
	}

	private VBox createMiniCard(String title, int value, String type) {
		return createMiniCardText(title, String.valueOf(value), type);
	}

	// ✅ تنسيق: النسبة أقصى اليسار + الرقم أقصى اليمين
	// (يدعم سواء valueText = "49    (81.48%)" أو "49.00    (81.48%)")
	private VBox createMiniCardText(String title, String valueText, String type) {
		Label t = new Label(title);
		t.getStyleClass().add("stat-title");
		t.setMaxWidth(Double.MAX_VALUE);

		VBox box;

		// نكتشف النسبة بين قوسين
		if (valueText != null && valueText.contains("(") && valueText.contains("%")) {
			String raw = valueText.trim();

			// استخرج النسبة داخل القوس، واحذف كل شيء من بداية "(" إلى نهاية ")"
			String numberPart = raw.replaceAll("\\(.*?%\\)", "").trim();
			String percentPart = raw.replaceAll(".*?\\((.*?%)\\).*", "$1");

			Label num = new Label(numberPart);
			num.getStyleClass().add("stat-value");

			Label pct = new Label(percentPart);
			pct.getStyleClass().add("stat-value");

			// ✅ ترتيب ثابت: النسبة يسار، الرقم يمين (بغض النظر عن RTL)
			Region spacer = new Region();
			javafx.scene.layout.HBox.setHgrow(spacer, javafx.scene.layout.Priority.ALWAYS);

			javafx.scene.layout.HBox h = new javafx.scene.layout.HBox(10, pct, spacer, num);

			h.setMaxWidth(Double.MAX_VALUE);
			h.setAlignment(Pos.CENTER);
			h.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);

			box = new VBox(6, t, h);
		} else {
			Label v = new Label(valueText == null ? "" : valueText);
			v.getStyleClass().add("stat-value");
			v.setMaxWidth(Double.MAX_VALUE);
			box = new VBox(6, t, v);
		}

		box.setFillWidth(true);
		box.setAlignment(Pos.TOP_RIGHT);
		box.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
		box.getStyleClass().add("mini-stat-card");
		if (type != null)
			box.getStyleClass().add(type);
		return box;
	}

	/**
	 * Breakdown lines are listed only when the total is positive, and only for counts above 0,
	 * each as "count : label". Any label containing "غائب" is drawn in purple. The loop stops at
	 * the shorter of the two arrays. With no lines, the row holds just the spacer and the total,
	 * pushed to the right.
	 */
	private VBox createMiniCardWithBreakdown(String title, int total, String type, String[] labels, int[] counts) {
		Label t = new Label(title);
		t.getStyleClass().add("stat-title");
		t.setMaxWidth(Double.MAX_VALUE);

		Label v = new Label(String.valueOf(total));
		v.getStyleClass().add("stat-value");
		v.setMaxWidth(Double.MAX_VALUE);

		VBox leftDetails = new VBox(4);
		leftDetails.getStyleClass().add("mini-breakdown");
		leftDetails.setAlignment(Pos.TOP_LEFT);

		boolean hasAny = false;

		if (total > 0) {
			for (int i = 0; i < labels.length && i < counts.length; i++) {
				if (counts[i] > 0) {
					hasAny = true;

					Label line = new Label(counts[i] + " : " + labels[i]);
					line.getStyleClass().add("mini-breakdown-line");

					// ✅ غائب/متغيبون بنفسجي فقط
					if ("غائب".equals(labels[i]) || (labels[i] != null && labels[i].contains("غائب"))) {
						line.getStyleClass().add("mini-breakdown-line-absent");
						line.setStyle("-fx-text-fill: #6d28d9; -fx-font-weight: 700;");
					}

					line.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
					line.setAlignment(Pos.CENTER_LEFT);

					leftDetails.getChildren().add(line);
				}
			}
		}

		// ✅ الرقم يمين، والسطور يسار (واضح)
		VBox rightValue = new VBox(v);
		rightValue.setAlignment(Pos.TOP_RIGHT);

		Region spacer = new Region();
		javafx.scene.layout.HBox.setHgrow(spacer, javafx.scene.layout.Priority.ALWAYS);

		javafx.scene.layout.HBox content = hasAny ? new javafx.scene.layout.HBox(10, leftDetails, spacer, rightValue)
				: new javafx.scene.layout.HBox(10, spacer, rightValue);

		content.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
		content.setAlignment(Pos.TOP_CENTER);

		VBox box = new VBox(6, t, content);
		box.setFillWidth(true);
		box.setAlignment(Pos.TOP_RIGHT);
		box.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
		box.getStyleClass().add("mini-stat-card");
		box.getStyleClass().add("with-breakdown");
		if (type != null)
			box.getStyleClass().add(type);

		return box;
	}

	// ===============================
	// Animated stats + color + grade
	// ===============================
	private void animateNumberStat(Label valueLabel, ProgressBar progressBar, StackPane circle, int currentValue,
			int totalValue, boolean isPercent) {
		animateNumberStat(valueLabel, progressBar, circle, currentValue, totalValue, isPercent, null);
	}

	/**
	 * Wrapper for animateStat that keeps the optional completion callback.
	 */
	private void animateNumberStat(Label valueLabel, ProgressBar progressBar, StackPane circle, int currentValue,
			int totalValue, boolean isPercent, Runnable onFinished) {
		animateStat(valueLabel, progressBar, circle, currentValue, totalValue, isPercent, onFinished);
	}

	private void animateStat(Label valueLabel, ProgressBar progressBar, StackPane circle, int currentValue,
			int totalValue, boolean isPercent) {
		animateStat(valueLabel, progressBar, circle, currentValue, totalValue, isPercent, null);
	}

	/**
	 * A total of 0 is replaced by 1 to avoid dividing by zero. 61 keyframes over 1.2 seconds show
	 * the rounded value at each fraction p. Example: for 250 the frame at 0.6 seconds shows 125.
	 * The finished handler writes the exact value and colour, then runs the callback that the
	 * grade gate waits on.
	 */
	private void animateStat(Label valueLabel, ProgressBar progressBar, StackPane circle, int currentValue,
			int totalValue, boolean isPercent, Runnable onFinished) {
		if (valueLabel == null)
			return;

		if (totalValue == 0)
			totalValue = 1;

		ProgressBar pb = progressBar;
		StackPane cp = circle;

		double targetProgress = (double) currentValue / totalValue;

		Timeline timeline = new Timeline();
		timeline.setCycleCount(1);

		final int frames = 60;
		final double duration = 1.2; // ثانية فقط

		for (int i = 0; i <= frames; i++) {
			double p = i / (double) frames;
			int animatedValue = (int) Math.round(p * currentValue);

			KeyFrame kf = new KeyFrame(Duration.seconds(duration * p), ev -> {
				valueLabel.setText(isPercent ? animatedValue + "%" : String.valueOf(animatedValue));

				if (pb != null)
					pb.setProgress(p * targetProgress);
			});
			timeline.getKeyFrames().add(kf);
		}

		timeline.setOnFinished(ev -> {
			valueLabel.setText(isPercent ? currentValue + "%" : String.valueOf(currentValue));

			if (pb != null)
				pb.setProgress(targetProgress);

			if (pb != null && cp != null) {
				updateProgressColor(pb, cp, targetProgress);
			}

			if (onFinished != null)
				onFinished.run();
		});

		timeline.play();
	}

	/**
	 * Below 0.40 is red, below 0.70 amber, and otherwise green. Example: 0.55 gives amber.
	 * setStyle replaces the whole inline style, so each call fully overrides the previous colour.
	 */
	private void updateProgressColor(ProgressBar bar, StackPane circle, double progress) {
		String color;
		String bgColor;

		if (progress < 0.40) {
			color = "#EF4444";
			bgColor = "rgba(239,68,68,0.12)";
		} else if (progress < 0.70) {
			color = "#F59E0B";
			bgColor = "rgba(245,158,11,0.12)";
		} else {
			color = "#22C55E";
			bgColor = "rgba(34,197,94,0.12)";
		}

		bar.setStyle("-fx-accent: " + color + ";");
		circle.setStyle("-fx-border-color: " + color + ";" + "-fx-background-color: " + bgColor + ";");
	}

	// ===============================
	// Stage helpers + ComboBox loaders + IDs
	// ===============================
	private boolean isSecondaryStage() {
		// Stage id 3 is the one that adds "راسب" to the card breakdowns.
		return currentStageId == 3;
	}

	/**
	 * Id of the newest school row, or 1 when there is no row or the query fails.
	 */
	private int getCurrentSchoolId() {
		String sql = "SELECT school_id FROM schools ORDER BY school_id DESC LIMIT 1";
		try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sql);
				ResultSet rs = ps.executeQuery()) {
			if (rs.next())
				return rs.getInt(1);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 1;
	}

	/**
	 * Stage of the given school. 0 when there is no row or on error, which removes the stage
	 * condition from every query.
	 */
	private int loadStageId(int schoolId) {
		String sql = "SELECT stage_id FROM schools WHERE school_id = ? LIMIT 1";
		try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setInt(1, schoolId);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next())
					return rs.getInt("stage_id");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Stage name joined from stages for the given school, or "" when there is no row or on error.
	 */
	private String loadStageName(int schoolId) {
		String sql = "SELECT st.stage_name " + "FROM schools sc "
				+ "LEFT JOIN stages st ON st.stage_id = sc.stage_id " + "WHERE sc.school_id = ? LIMIT 1";
		try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setInt(1, schoolId);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next())
					return rs.getString("stage_name");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Matches the lower-cased English stage name by substring. Unmatched text is returned
	 * unchanged, and null gives "".
	 */
	private String arabicStageName(String stageEn) {
		if (stageEn == null)
			return "";
		String s = stageEn.trim().toLowerCase();
		if (s.contains("primary"))
			return "المرحلة الابتدائية";
		if (s.contains("middle"))
			return "المرحلة المتوسطة";
		if (s.contains("secondary"))
			return "المرحلة الثانوية";
		return stageEn;
	}

	/**
	 * The latest-period entry is added first, so selectFirst in initialize chooses it by default.
	 * Real periods follow in id order. An SQL error leaves only that entry.
	 */
	private List<Period> loadPeriodsWithAll() {
		List<Period> list = new ArrayList<>();
		list.add(LAST_PERIOD);

		String sql = "SELECT period_id, period_name FROM periods ORDER BY period_id";
		try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sql);
				ResultSet rs = ps.executeQuery()) {
			while (rs.next())
				list.add(new Period(rs.getInt("period_id"), rs.getString("period_name")));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Reads the id from any of the three combo item types. Null or any other type gives null.
	 */
	private Integer getId(Object obj) {
		if (obj == null)
			return null;
		if (obj instanceof Period)
			return ((Period) obj).getId();
		if (obj instanceof Saf)
			return ((Saf) obj).getId();
		if (obj instanceof Fasel)
			return ((Fasel) obj).getId();
		return null;
	}

	// ✅ (-1) => آخر فترة
	private Integer resolveEffectivePeriodId(Integer uiPeriodId, Integer safId, Integer faselId) {
		if (uiPeriodId != null && uiPeriodId != LAST_PERIOD_ID)
			return uiPeriodId;

		Integer safVal = (safId == null || safId == 0) ? null : safId;
		Integer faselVal = (faselId == null || faselId == 0) ? null : faselId;

		StringBuilder sb = new StringBuilder();
		List<Object> params = new ArrayList<>();

		sb.append("SELECT MAX(ss.period_id) AS period_id ").append("FROM student_summary ss ")
				.append("JOIN safs sa ON sa.saf_id = ss.saf_id ").append("WHERE (? = 0 OR sa.stage_id = ?) ");

		params.add(currentStageId);
		params.add(currentStageId);

		if (safVal != null) {
			sb.append(" AND ss.saf_id = ? ");
			params.add(safVal);
		}
		if (faselVal != null) {
			sb.append(" AND ss.fasel_id = ? ");
			params.add(faselVal);
		}

		try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sb.toString())) {

			int i = 1;
			for (Object o : params)
				ps.setObject(i++, o);

			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					int p = rs.getInt("period_id");
					if (!rs.wasNull() && p > 0)
						return p;
				}
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}

		Integer fallback = loadLastPeriodId();
		return (fallback == null || fallback == 0) ? 1 : fallback;
	}

	// ===============================
	// Dashboard messages
	// ===============================
	private MainDashboardController getDashboard() {
		MainDashboardController dashboard = MainDashboardController.getActiveInstance();
		if (dashboard == null) {
			throw new IllegalStateException("MainDashboardController is not active.");
		}
		return dashboard;
	}

	/**
	 * A title containing any of the four warning words is shown as a warning, otherwise as
	 * information. The dashboard is looked up before runLater, so a missing dashboard throws in
	 * the caller's thread.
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

	/**
	 * Null titles are never treated as warnings.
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
	 * The dashboard is looked up inside runLater, so the message is shown on the FX thread even
	 * when this is called from a worker thread.
	 */
	private void showInfoMessage(String title, String message) {
		Platform.runLater(() -> getDashboard().showInfoMessage(title, message));
	}

	private void showWarningMessage(String title, String message) {
		Platform.runLater(() -> getDashboard().showWarningMessage(title, message));
	}

	/**
	 * Fields start as empty strings, so a missing school row still gives usable header text.
	 */
	private static class SchoolInfo {
		String adminName = "";
		String schoolName = "";
		String academicYear = "";
	}

	/**
	 * Defaults stand for an empty result: no students, 0 percent and a dash for the grade.
	 */
	private static class DashboardStats {
		int totalStudents = 0;
		int testedStudents = 0;
		int absentStudents = 0;
		double avgPercent = 0.0;
		String gradeLabel = "—";
	}

	/**
	 * Counts per grade label for one subject card. The first three add up to the passing total,
	 * and the remaining five add up to the failing total.
	 */
	private static class SubjectBreakdown {
		int excellent; // ممتاز
		int veryGood; // جيد جدا
		int good; // جيد
		int acceptable; // مقبول
		int weak; // ضعيف
		int low; // متدني
		int absent; // غائب
		int failedDirect; // راسب (يُحسب ضمن المتعثرين فقط)

		/**
		 * All-zero breakdown used when a card id has no stored entry.
		 */
		SubjectBreakdown() {
		}

		SubjectBreakdown(int excellent, int veryGood, int good, int acceptable, int weak, int low, int absent,
				int failedDirect) {
			this.excellent = excellent;
			this.veryGood = veryGood;
			this.good = good;
			this.acceptable = acceptable;
			this.weak = weak;
			this.low = low;
			this.absent = absent;
			this.failedDirect = failedDirect;
		}
	}
}
