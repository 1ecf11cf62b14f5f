/*
 * Shows each student's results across six periods side by side in a JavaFX table, reading from a
 * SQLite database, and exports the table to PDF or Word. initialize first reads the stage from the
 * latest schools row, because every loader depends on it. It then builds the fixed columns and one
 * column per period id, restores saved preferences, fills the four cascading filter combos and
 * loads the rows. The filter listeners rebuild the dependent lists inside withFilterUpdate and
 * then call loadTableData. That method fills either per-period summary gpa and grade, or
 * per-subject scores, into StudentRow cells. The cells and both exports render those values
 * through displayPeriodCellText, using the view mode chosen in the context menu.
 */
package controllers;

import helpers.Fasel;
import helpers.Saf;
import helpers.Student;
import helpers.Subject;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.file.Files;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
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
import javafx.stage.Modality;
import javafx.stage.Stage;

import main.SqliteConnection;

public class ComparePeriodsController implements Initializable {

	/**
	 * Header labels. They are filled by loadHeaderSchoolInfo and null-checked there and in the
	 * Word export before use.
	 */
	@FXML
	private Label stageLabel, schoolNameInfo;
	/**
	 * Cascading filters. An item id of 0, or a null selection mapped to 0 by getId, means no
	 * filter, so SQL conditions of the form (? = 0 OR col = ?) are switched off.
	 */
	@FXML
	private ComboBox<Saf> safComboBox;
	@FXML
	private ComboBox<Fasel> faselComboBox;
	@FXML
	private ComboBox<Student> studentNameComboBox;
	@FXML
	private ComboBox<Subject> subjectComboBox;

	@FXML
	private TableView<StudentRow> tableView;

	/**
	 * Chooses what each period cell shows. The choice is persisted by constant name, so renaming a
	 * constant makes restoreViewMode fall back to SCORES.
	 */
	private enum ViewMode {
		SCORES, PERCENT, GRADE
	}

	private ViewMode viewMode = ViewMode.SCORES;

	/**
	 * Stage id from the latest schools row. A value of 0 means no row or a failed query, and then
	 * every loader returns an empty table or only its "all" item.
	 */
	private int currentStageId = 0;

	/**
	 * Set by updateSubjectMax to 60 for subjects in SPECIAL_SUBJECTS_NORM and to 100 otherwise. It
	 * is read by percentFromScore and by the Word export max map.
	 */
	private double currentSubjectMax = 100.0;

	/**
	 * This order drives the table column order, the toggle grid and the export column order. The
	 * SQL IN (1,2,3,4,5,6) lists and the StudentRow constructor hard-code the same six ids, so a
	 * change here must be matched there.
	 */
	private final List<Integer> PERIOD_IDS = Arrays.asList(1, 2, 3, 4, 5, 6);
	/**
	 * Keyed by period id, and insertion-ordered so iteration follows PERIOD_IDS. The visibility of
	 * these columns decides which periods are pinned and exported.
	 */
	private final Map<Integer, TableColumn<StudentRow, PeriodCellData>> periodColumns = new LinkedHashMap<>();

	private Menu periodColumnsMenu;
	private RadioMenuItem miScores, miPercent, miGrade;

	/**
	 * Per-user preference node for this package. Keys come from the *Key methods, so every
	 * instance of this screen shares them.
	 */
	private final java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userNodeForPackage(getClass());

	/**
	 * Read once in initialize. When false, applyColorByGrade only strips the color classes and
	 * adds none.
	 */
	private boolean colorize = true;

	/**
	 * Raised by withFilterUpdate. Every combo listener returns early while it is true, so
	 * programmatic setAll/selectFirst calls do not trigger nested reloads.
	 */
	private boolean updatingFilters = false;

	/**
	 * Order matters here. The stage id must be known before any list or table load, columns must
	 * exist before pinned visibility is applied, and the view mode must be restored before the
	 * context menu syncs its radio items.
	 */
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		updateSchoolContext();

		loadHeaderSchoolInfo();

		initTableColumns();
		applyPinnedVisibility();

		colorize = prefs.getBoolean(colorKey(), true);

		restoreViewMode();

		initContextMenu();
		Label empty = new Label("لا يوجد بيانات لعرضها");
		empty.setStyle("-fx-font-size: 15px; -fx-text-fill: #b8c2cc; -fx-font-weight: bold;");
		tableView.setPlaceholder(empty);

		// Listeners are installed before the combos are filled. The fill runs under
		// withFilterUpdate, so it fires no loads, and the single explicit loadTableData below does
		// the first load.
		installFilterListeners();

		withFilterUpdate(() -> {
			// The latest period that has data limits the saf, fasel and student lists to entries
			// with summary rows in that period.
			Integer lastPeriodId = loadLastPeriodIdWithData();

			safComboBox.getItems().setAll(Saf.loadAvailableWithAll(lastPeriodId));
			safComboBox.getSelectionModel().selectFirst();

			// Saf id 0 lists the fasels of the whole stage, to match the unfiltered start.
			faselComboBox.getItems().setAll(loadFaselsWithAll(lastPeriodId, 0));
			faselComboBox.getSelectionModel().selectFirst();

			studentNameComboBox.getItems().setAll(buildStudentList(lastPeriodId, 0, 0));
			studentNameComboBox.getSelectionModel().selectFirst();

			subjectComboBox.getItems().setAll(buildSubjectList(0));
			subjectComboBox.getSelectionModel().selectFirst();

			// Fasel and student start disabled. The saf listener enables fasel once a specific saf
			// is chosen, and enables student once both saf and fasel are specific.
			faselComboBox.setDisable(true);
			studentNameComboBox.setDisable(true);
			subjectComboBox.setDisable(false);
		});

		loadTableData();
	}

	private void initTableColumns() {
		tableView.getColumns().clear();

		TableColumn<StudentRow, Void> noCol = new TableColumn<>("الرقم");
		noCol.setPrefWidth(51);
		noCol.setStyle("-fx-alignment: CENTER; -fx-font-weight: bold;");
		noCol.setSortable(false);
		// The row number comes from the cell index, not from the data, so it renumbers itself
		// after every reload. The bounds check leaves spare rows below the last item blank.
		noCol.setCellFactory(col -> new TableCell<StudentRow, Void>() {
			@Override
			protected void updateItem(Void item, boolean empty) {
				super.updateItem(item, empty);
				if (empty) {
					setText(null);
				} else {
					int idx = getIndex();
					if (idx >= 0 && idx < getTableView().getItems().size()) {
						setText(String.valueOf(idx + 1));
					} else {
						setText(null);
					}
				}
			}
		});

		TableColumn<StudentRow, String> nameCol = new TableColumn<>("اسم الطالب/ة");
		nameCol.setCellValueFactory(d -> d.getValue().nameProperty());
		nameCol.setPrefWidth(210);
		nameCol.setSortable(false);
		nameCol.setCellFactory(col -> new TableCell<StudentRow, String>() {
			{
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

		TableColumn<StudentRow, Number> safCol = new TableColumn<>("الصف");
		safCol.setPrefWidth(60);
		safCol.setSortable(false);
		safCol.setCellValueFactory(d -> d.getValue().safOrderProperty());
		safCol.setCellFactory(col -> centeredBoldNumberCell());

		TableColumn<StudentRow, Number> faselCol = new TableColumn<>("الفصل");
		faselCol.setPrefWidth(60);
		faselCol.setSortable(false);
		faselCol.setCellValueFactory(d -> d.getValue().faselNumProperty());
		faselCol.setCellFactory(col -> centeredBoldNumberCell());

		tableView.getColumns().addAll(noCol, nameCol, safCol, faselCol);

		// pid is a fresh variable in each iteration. That lets each column's value factory and
		// header capture its own period.
		for (int pid : PERIOD_IDS) {

			TableColumn<StudentRow, PeriodCellData> col = new TableColumn<>(shortPeriodName(pid));
			col.setPrefWidth(80);
			col.setSortable(false);
			col.setCellValueFactory(d -> d.getValue().periodDataProperty(pid));
			col.setCellFactory(c -> new TableCell<StudentRow, PeriodCellData>() {
				{
					setAlignment(Pos.CENTER);
				}

				@Override
				protected void updateItem(PeriodCellData item, boolean empty) {
					super.updateItem(item, empty);

					// Cells are reused across rows, so the text and all six color classes are
					// cleared before each render. Otherwise a color from the previous row would
					// carry over.
					setText(null);
					getStyleClass().removeAll("ga-cell-verygood", "ga-cell-vgood", "ga-cell-good", "ga-cell-mid",
							"ga-cell-bad", "ga-cell-absent");

					if (empty)
						return;

					// StudentRow never stores null, because setPeriodData substitutes a
					// placeholder. A missing period therefore normally arrives as hasRecord=false
					// and shows "-" through displayPeriodCellText.
					if (item == null) {
						setText("-");
						return;
					}

					// The mode is read at render time. Switching mode only calls
					// tableView.refresh(), which reruns updateItem without reloading data.
					ViewMode effective = viewMode;

					final String display = displayPeriodCellText(item, effective);
					setText(display);

					// ✅ لون حسب وضع العرض:
					// - وضع "تقدير": نلوّن حسب نص التقدير
					// - وضع "درجات" أو "%": نلوّن حسب grade المخزن، أما (غائب) و(غير مكتمل) فتُلوَّن
					// حسب النص المعروض
					if (item != null && item.hasRecord && display != null && !"-".equals(display)) {
						if (effective == ViewMode.GRADE) {
							applyColorByGrade(this, display);
						} else {
							if ("غائب".equals(display) || "غير مكتمل".equals(display)) {
								applyColorByGrade(this, display);
							} else {
								// The stored grade is normalized before coloring. For example, in
								// SCORES mode a cell showing "45" whose grade is "جيد جدا" becomes
								// "جيد جداً" and gets ga-cell-vgood.
								String g = normalizeGrade(item.grade);
								if (g != null && !g.isEmpty()) {
									applyColorByGrade(this, g);
								}
							}
						}
					}
				}
			});

			periodColumns.put(pid, col);
			tableView.getColumns().add(col);
		}

	}

	/**
	 * Shows the number's int value bold and centered. The SQL COALESCE turns missing saf_order and
	 * fasel_num into 0, which is shown as "0" rather than blank.
	 */
	private TableCell<StudentRow, Number> centeredBoldNumberCell() {
		return new TableCell<StudentRow, Number>() {
			{
				setStyle("-fx-alignment: CENTER; -fx-font-weight: bold;");
			}

			@Override
			protected void updateItem(Number item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setText(null);
				} else {
					setText(String.valueOf(item.intValue()));
				}
			}
		};
	}

	private void initContextMenu() {
		ContextMenu menu = new ContextMenu();
		menu.getStyleClass().add("ga-vmenu");

		MenuItem viewHeader = new MenuItem("طريقة عرض البيانات");
		viewHeader.setGraphic(icon("🔁"));
		viewHeader.getStyleClass().add("ga-vmenu-header");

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

		// Each mode handler persists the mode name, syncs the radio items and refreshes the table.
		// No query is needed because every PeriodCellData already holds score, percent and grade.
		miScores.setOnAction(e -> {
			viewMode = ViewMode.SCORES;
			prefs.put(viewModeKey(), viewMode.name());
			syncMenuMode();
			tableView.refresh();
		});
		miPercent.setOnAction(e -> {
			viewMode = ViewMode.PERCENT;
			prefs.put(viewModeKey(), viewMode.name());
			syncMenuMode();
			tableView.refresh();
		});
		miGrade.setOnAction(e -> {
			viewMode = ViewMode.GRADE;
			prefs.put(viewModeKey(), viewMode.name());
			syncMenuMode();
			tableView.refresh();
		});
		periodColumnsMenu = new Menu("اختيار الفترات");
		periodColumnsMenu.setGraphic(icon("☰"));

		MenuItem showAll = new MenuItem("إظهار الكل");
		showAll.setGraphic(icon("✓"));
		// Show all and hide all re-save the hidden list only when visibility is already pinned, so
		// unpinned changes last only for this session.
		showAll.setOnAction(e -> {
			periodColumns.values().forEach(c -> c.setVisible(true));
			if (prefs.getBoolean(pinnedKey(), false))
				savePinnedVisibility();
		});

		MenuItem hideAll = new MenuItem("إخفاء الكل");
		hideAll.setGraphic(icon("🚫"));
		hideAll.setOnAction(e -> {
			periodColumns.values().forEach(c -> c.setVisible(false));
			if (prefs.getBoolean(pinnedKey(), false))
				savePinnedVisibility();
		});

		MenuItem pinNow = new MenuItem("تثبيت الخيارات الحالية");
		pinNow.setGraphic(icon("📌"));
		pinNow.setOnAction(e -> savePinnedVisibility());

		MenuItem unpin = new MenuItem("إلغاء التثبيت");
		unpin.setGraphic(icon("🔓"));
		unpin.setOnAction(e -> clearPinnedVisibility());

		// The trailing separator marks the spot where rebuildPeriodColumnsGrid appends the toggle
		// grid each time.
		periodColumnsMenu.getItems().addAll(showAll, hideAll, new SeparatorMenuItem(), pinNow, unpin,
				new SeparatorMenuItem());

		Menu exportMenu = new Menu("تصدير");
		exportMenu.setGraphic(icon("⎙"));

		MenuItem exportPdf = new MenuItem("تصدير PDF");
		exportPdf.setGraphic(icon("⧉"));
		exportPdf.setOnAction(e -> exportComparePeriodsPdf());

		MenuItem exportWord = new MenuItem("تصدير Word");
		exportWord.setGraphic(icon("✎"));
		exportWord.setOnAction(e -> exportComparePeriodsWord());

		exportMenu.getItems().addAll(exportPdf, new SeparatorMenuItem(), exportWord);

		menu.getItems().addAll(viewHeader, miScores, miPercent, miGrade, new SeparatorMenuItem(), periodColumnsMenu,
				new SeparatorMenuItem(), exportMenu);

		// The grid is rebuilt on every context-menu request, so its check marks reflect the
		// current column visibility.
		tableView.setOnContextMenuRequested(e -> {
			syncMenuMode();
			rebuildPeriodColumnsGrid();
		});
		tableView.setContextMenu(menu);
		syncMenuMode();
		rebuildPeriodColumnsGrid();
	}

	/**
	 * SeparatorMenuItem is a subclass of CustomMenuItem, so it is excluded explicitly. Only the
	 * old grid item is removed and the separators stay.
	 */
	private void rebuildPeriodColumnsGrid() {
		if (periodColumnsMenu == null)
			return;
		periodColumnsMenu.getItems().removeIf(x -> (x instanceof CustomMenuItem) && !(x instanceof SeparatorMenuItem));
		periodColumnsMenu.getItems().add(createPeriodColumnsGridItem());
	}

	/**
	 * Selects the radio item that matches viewMode. The shared ToggleGroup keeps exactly one of
	 * the three selected.
	 */
	private void syncMenuMode() {
		miScores.setDisable(false);
		miPercent.setDisable(false);

		miScores.setSelected(viewMode == ViewMode.SCORES);
		miPercent.setSelected(viewMode == ViewMode.PERCENT);
		miGrade.setSelected(viewMode == ViewMode.GRADE);
	}

	/**
	 * Builds a 22x22 centered label holding a glyph. It is styled ga-icon and used as a menu item
	 * graphic.
	 */
	private Node icon(String g) {
		Label l = new Label(g);
		l.getStyleClass().add("ga-icon");
		l.setMinSize(22, 22);
		l.setPrefSize(22, 22);
		l.setAlignment(Pos.CENTER);
		return l;
	}

	// ===================== Persist View Mode =====================
	private String viewModeKey() {
		return "COMPARE_PERIODS_VIEW_MODE";
	}

	private String colorKey() {
		return "COMPARE_PERIODS_COLORIZE";
	}

	/**
	 * ViewMode.valueOf throws for an unknown stored name. The catch then falls back to SCORES, so
	 * a bad preference never breaks initialization.
	 */
	private void restoreViewMode() {
		try {
			String v = prefs.get(viewModeKey(), ViewMode.SCORES.name());
			viewMode = ViewMode.valueOf(v);
		} catch (Exception ignore) {
			viewMode = ViewMode.SCORES;
		}
	}

	// ===================== Persist / Pin columns visibility =====================
	private String pinnedKey() {
		return "COMPARE_PERIODS_PINNED";
	}

	private String hiddenKey() {
		return "COMPARE_PERIODS_HIDDEN_PERIODS";
	}

	/**
	 * Stores the ids of the hidden period columns joined by "|" and marks visibility as pinned.
	 * For example, periods 2 and 5 hidden store "2|5", and all columns visible stores "".
	 */
	private void savePinnedVisibility() {
		List<String> hidden = new ArrayList<>();
		for (Map.Entry<Integer, TableColumn<StudentRow, PeriodCellData>> e : periodColumns.entrySet()) {
			if (!e.getValue().isVisible())
				hidden.add(String.valueOf(e.getKey()));
		}
		prefs.put(hiddenKey(), String.join("|", hidden));
		prefs.putBoolean(pinnedKey(), true);
	}

	/**
	 * Runs only when pinned. String.split takes a regex, so the pipe is escaped. A blank value
	 * hides nothing. Every id not in the set is shown, so "2|5" hides columns 2 and 5 and shows
	 * the other four.
	 */
	private void applyPinnedVisibility() {
		if (!prefs.getBoolean(pinnedKey(), false))
			return;
		String raw = prefs.get(hiddenKey(), "");
		Set<String> hidden = new HashSet<>();
		if (!raw.trim().isEmpty())
			hidden.addAll(Arrays.asList(raw.split("\\|")));
		for (Map.Entry<Integer, TableColumn<StudentRow, PeriodCellData>> e : periodColumns.entrySet()) {
			e.getValue().setVisible(!hidden.contains(String.valueOf(e.getKey())));
		}
	}

	/**
	 * Unpinning removes the hidden list, clears the flag and shows every period column again.
	 */
	private void clearPinnedVisibility() {
		prefs.remove(hiddenKey());
		prefs.putBoolean(pinnedKey(), false);
		for (TableColumn<StudentRow, PeriodCellData> col : periodColumns.values())
			col.setVisible(true);
	}

	// ===== Grid Menu =====
	private CustomMenuItem createPeriodColumnsGridItem() {
		GridPane grid = new GridPane();
		grid.getStyleClass().add("ga-subjects-grid");
		grid.setHgap(10);
		grid.setVgap(6);

		int colIndex = 0, rowIndex = 0;
		for (int pid : PERIOD_IDS) {
			TableColumn<StudentRow, PeriodCellData> col = periodColumns.get(pid);
			if (col == null)
				continue;

			Node cell = createToggleCell(shortPeriodName(pid), col);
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
		sp.setPrefViewportHeight(160);

		// The item is built and configured so that a click does not hide the menu. The user can
		// toggle several periods without reopening it.
		CustomMenuItem item = new CustomMenuItem(sp, false);
		item.setHideOnClick(false);
		return item;
	}

	/**
	 * The icon's "on" pseudo-class and check mark start from the column's current visibility. The
	 * listener keeps them in sync with changes from any source, such as show all, hide all or
	 * unpin. A click flips visibility and re-saves only when pinned.
	 */
	private Node createToggleCell(String title, TableColumn<?, ?> col) {
		Label text = new Label(title);
		text.getStyleClass().add("ga-subject-text");

		StackPane icon = createCircleCheckIcon(col.isVisible());
		final PseudoClass ON = PseudoClass.getPseudoClass("on");
		icon.pseudoClassStateChanged(ON, col.isVisible());

		col.visibleProperty().addListener((obs, ov, nv) -> {
			boolean v = Boolean.TRUE.equals(nv);
			icon.pseudoClassStateChanged(ON, v);
			// Child 0 is the check-mark label created by createCircleCheckIcon. Its visibility
			// mirrors the column.
			if (!icon.getChildren().isEmpty() && icon.getChildren().get(0) instanceof Label) {
				((Label) icon.getChildren().get(0)).setVisible(v);
			}
		});

		BorderPane cell = new BorderPane();
		cell.getStyleClass().add("ga-subject-row");
		cell.setPadding(new Insets(2, 6, 2, 6));
		cell.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
		cell.setLeft(icon);
		cell.setCenter(text);

		cell.setOnMouseClicked(e -> {
			boolean newV = !col.isVisible();
			col.setVisible(newV);
			if (prefs.getBoolean(pinnedKey(), false))
				savePinnedVisibility();
		});

		return cell;
	}

	/**
	 * Fixed 14x14 circle whose check mark is visible only when checked. Min, pref and max sizes
	 * are all set so the layout cannot stretch it.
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
// GRADE HELPERS
// =========================
	private String normalizeGrade(String g) {
		if (g == null) {
			return null;
		}
		g = g.trim();
		if ("جيد جدا".equals(g)) {
			return "جيد جداً";
		}

		return g;
	}

	/**
	 * Always strips the six color classes first, then adds at most one. A grade text not listed
	 * here leaves the cell uncolored. The three status texts راسب, غائب and غير مكتمل share
	 * ga-cell-absent.
	 */
	private void applyColorByGrade(TableCell<?, ?> cell, String grade) {
		cell.getStyleClass().removeAll("ga-cell-verygood", "ga-cell-vgood", "ga-cell-good", "ga-cell-mid", "ga-cell-bad",
				"ga-cell-absent");

		if (!colorize)
			return;

		if (grade == null)
			return;
		final String g = normalizeGrade(grade);
		if (g == null)
			return;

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

	// ===== Export PDF (Compare Periods) =====
	private static class SchoolInfo {
		String schoolName;
		String adminName;
	}

	/**
	 * Takes the school with the highest school_id, and uses its department column as the admin
	 * name. SQL errors are swallowed, so the result is an object with null fields.
	 */
	private SchoolInfo loadSchoolInfo() {
		SchoolInfo si = new SchoolInfo();
		String sql = "SELECT school_name, department FROM schools ORDER BY school_id DESC LIMIT 1";
		try (Connection con = SqliteConnection.connect();
				PreparedStatement ps = con.prepareStatement(sql);
				ResultSet rs = ps.executeQuery()) {
			if (rs.next()) {
				si.schoolName = rs.getString("school_name");
				si.adminName = rs.getString("department");
			}
		} catch (SQLException e) {
			// ignore
		}
		return si;
	}

	/**
	 * sel turns a null value, a blank toString or the literal "(الكل)" into "الكل". Any other
	 * value is shown by its trimmed toString.
	 */
	private String buildReportTitle(SchoolInfo si) {
		java.util.function.Function<Object, String> sel = (v) -> {
			String s = (v == null) ? "الكل" : String.valueOf(v);
			s = (s == null) ? "الكل" : s.trim();
			if (s.isEmpty())
				s = "الكل";
			if ("(الكل)".equals(s))
				s = "الكل";
			return s;
		};

		String saf = sel.apply((safComboBox == null) ? null : safComboBox.getValue());
		String fasel = sel.apply((faselComboBox == null) ? null : faselComboBox.getValue());
		String sub = sel.apply((subjectComboBox == null) ? null : subjectComboBox.getValue());

		return "مقارنة الفترات  " + "الصف (" + saf + ") " + " الفصل (" + fasel + ") " + " المادة (" + sub + ")";
	}

	/**
	 * Everything up to the save dialog runs on the FX thread and snapshots the current table items
	 * and visible period columns into ReportData. Only the file write runs in the background.
	 */
	private void exportComparePeriodsPdf() {
		try {

			helpers.PdfExportUtil.ComparePeriodsPdf.ReportData data = new helpers.PdfExportUtil.ComparePeriodsPdf.ReportData();

			SchoolInfo si = loadSchoolInfo();
			data.header.title = buildReportTitle(si);
			data.header.rightHeaderHtml = "المملكة العربية السعودية<br>وزارة التعليم<br>"
					+ (si.adminName == null ? "" : si.adminName) + "<br>"
					+ (si.schoolName == null ? "" : si.schoolName);
			data.header.leftHeaderHtml = "الرقم: .......<br>التاريخ: .....<br>المرفقات: ....";

			// dataKind حسب وضع العرض الحالي
			ViewMode effective = this.viewMode;
			if (effective == ViewMode.PERCENT) {
				data.dataKind = helpers.PdfExportUtil.ComparePeriodsPdf.DataKind.PERCENT;
			} else if (effective == ViewMode.GRADE) {
				data.dataKind = helpers.PdfExportUtil.ComparePeriodsPdf.DataKind.GRADES;
			} else {
				data.dataKind = helpers.PdfExportUtil.ComparePeriodsPdf.DataKind.SCORES;
			}

			// Columns = subjects list: (الصف، الفصل) + فترات الظاهرة فقط
			List<String> cols = new ArrayList<>();
			cols.add("الصف");
			cols.add("الفصل");
			for (int pid : PERIOD_IDS) {
				TableColumn<StudentRow, PeriodCellData> c = periodColumns.get(pid);
				if (c != null && c.isVisible()) {
					cols.add(shortPeriodNamePdf(pid));
				}
			}
			data.subjects = cols;

			// maxScoreBySubject
			data.maxScoreBySubject.clear();
			// Every PDF column, including saf and fasel, is given a max of 100.
			for (String k : cols) {

				data.maxScoreBySubject.put(k, 100.0);
			}

			// Students
			int no = 1;
			// Numbering follows the current table order starting at 1. A null row is skipped
			// without consuming a number.
			for (StudentRow r : tableView.getItems()) {
				if (r == null)
					continue;
				helpers.PdfExportUtil.ComparePeriodsPdf.StudentRow row = new helpers.PdfExportUtil.ComparePeriodsPdf.StudentRow(
						no++, safe(r.nameProperty().get()));
				row.scoresBySubject.put("الصف", String.valueOf(r.safOrderProperty().get()));
				row.scoresBySubject.put("الفصل", String.valueOf(r.faselNumProperty().get()));

				for (int pid : PERIOD_IDS) {
					TableColumn<StudentRow, PeriodCellData> c = periodColumns.get(pid);
					if (c != null && c.isVisible()) {
						PeriodCellData d = r.periodDataProperty(pid).get();
						String cell = "";
						// Uses the same text as the on-screen cell for the current mode, except
						// that "-" becomes an empty cell.
						cell = displayPeriodCellTextForExport(d, effective);
						row.scoresBySubject.put(shortPeriodNamePdf(pid), cell);
					}
				}
				data.students.add(row);
			}

			javafx.stage.FileChooser fc = new javafx.stage.FileChooser();
			fc.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter("PDF (*.pdf)", "*.pdf"));

			String s = (safComboBox.getValue() == null) ? "الكل" : safComboBox.getValue().toString();
			String f = (faselComboBox.getValue() == null) ? "الكل" : faselComboBox.getValue().toString();
			String st = (studentNameComboBox.getValue() == null) ? "الكل" : studentNameComboBox.getValue().toString();
			String sub = (subjectComboBox.getValue() == null) ? "الكل" : subjectComboBox.getValue().toString();

			fc.setInitialFileName("مقارنة الفترات" + " - " + s + " - " + f + " - " + st + " - " + sub + ".pdf");

			File chosen = fc.showSaveDialog(tableView.getScene().getWindow());
			if (chosen == null)
				return;

			// Appends the extension when the user typed a name without it. The check is
			// case-insensitive, so "x.PDF" is kept as is.
			if (!chosen.getName().toLowerCase(Locale.ROOT).endsWith(".pdf")) {
				chosen = new File(chosen.getAbsolutePath() + ".pdf");
			}

			// ================= Unified Export Pipeline (PDF) =================
			// نحول بيانات التقرير الجاهزة (ReportData) إلى UnifiedExportData
			helpers.UnifiedExportData unifiedExportData = helpers.ExportComputationUtil
					.buildUnifiedTableExportDataForPdfWord(buildReportTitle(si),
							new java.util.LinkedHashMap<String, String>(), null, null, null, data, true);

			// Effectively final copies let the background lambda capture the chosen file and the
			// prepared data.
			File finalChosen2 = chosen;
			helpers.UnifiedExportData finalUnifiedExportData = unifiedExportData;

			// Writes to a "(tmp)" sibling first and then moves it over the target. A failed write
			// therefore leaves any existing target untouched, and a failed replace falls back to
			// an alternate name.
			runExportWithLoading("جاري تصدير PDF...", () -> {
				File tmp = tempSibling(finalChosen2);

				helpers.PdfExportUtil.ComparePeriodsPdf.exportPdfFromUnifiedData(tmp, finalUnifiedExportData, true);

				moveTempToTargetOrAlt(tmp, finalChosen2);
			});

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	// ===== Export Word (Compare Periods) =====
	private void exportComparePeriodsWord() {
		try {
			javafx.stage.FileChooser fc = new javafx.stage.FileChooser();
			fc.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter("Word (*.docx)", "*.docx"));

			String s = (safComboBox.getValue() == null) ? "الكل" : safComboBox.getValue().toString();
			String f = (faselComboBox.getValue() == null) ? "الكل" : faselComboBox.getValue().toString();
			String st = (studentNameComboBox.getValue() == null) ? "الكل" : studentNameComboBox.getValue().toString();
			String sub = (subjectComboBox.getValue() == null) ? "الكل" : subjectComboBox.getValue().toString();
			fc.setInitialFileName("مقارنة الفترات" + " - " + s + " - " + f + " - " + st + " - " + sub + ".docx");

			File out = fc.showSaveDialog(tableView.getScene().getWindow());
			if (out == null)
				return;
			if (!out.getName().toLowerCase(Locale.ROOT).endsWith(".docx")) {
				out = new File(out.getAbsolutePath() + ".docx");
			}

			SchoolInfo si = loadSchoolInfo();

			// Insertion order is kept, so the metadata entries reach the Word exporter in the
			// order they are put.
			java.util.LinkedHashMap<String, String> meta = new java.util.LinkedHashMap<>();
			meta.put("إدارة التعليم", si.adminName);
			meta.put("اسم المدرسة", si.schoolName);
			meta.put("الرقم", ".......");
			meta.put("التاريخ", ".....");
			meta.put("المرفقات", "....");

			// Uses the stage label's text with any colons removed.
			meta.put("المرحلة", (stageLabel == null) ? "" : stageLabel.getText().replace(":", "").trim());
			meta.put("الصف", (safComboBox.getValue() == null) ? "الكل" : safComboBox.getValue().toString());
			meta.put("الفصل", (faselComboBox.getValue() == null) ? "الكل" : faselComboBox.getValue().toString());
			meta.put("الطالب",
					(studentNameComboBox.getValue() == null) ? "الكل" : studentNameComboBox.getValue().toString());
			meta.put("المادة", (subjectComboBox.getValue() == null) ? "الكل" : subjectComboBox.getValue().toString());
			meta.put("عدد الطلاب", String.valueOf(Math.max(0, tableView.getItems().size())));

			// ============================
			// ✅ نحسب الجدول + الأعمدة الظاهرة
			// ============================
			javafx.scene.control.TableView<ExportRow> exportTable = buildExportTableForWord();

			ViewMode effective = this.viewMode;
			String mode;
			if (effective == ViewMode.PERCENT) {
				mode = "PERCENT";
			} else if (effective == ViewMode.GRADE) {
				mode = "GRADE";
			} else {
				mode = "SCORES";
			}

			// maxBySubject: أعمدة الفترات الظاهرة فقط
			java.util.Map<String, Double> maxMap = new java.util.HashMap<>();
			// Keys match the Word table headers from shortPeriodName. Every visible period gets
			// the same max, for example 60 for each when a special subject is selected. A
			// non-positive currentSubjectMax falls back to 100.
			double mx = currentSubjectMax > 0 ? currentSubjectMax : 100.0;
			for (int pid : PERIOD_IDS) {
				TableColumn<StudentRow, PeriodCellData> c = periodColumns.get(pid);
				if (c != null && c.isVisible()) {
					maxMap.put(shortPeriodName(pid), mx);
				}
			}

			helpers.UnifiedExportData.WordOptions wordOptions = helpers.ExportComputationUtil
					.buildWordOptionsForExport(mode, maxMap, false);

			// ================= Unified Export Pipeline (Word) =================
			// نمرر WordOptions + TableView (الأعمدة الظاهرة فقط)
			helpers.UnifiedExportData unifiedExportData = helpers.ExportComputationUtil
					.buildUnifiedTableExportDataForPdfWord(buildReportTitle(si), meta, exportTable, wordOptions,
							null, null, true);

			File finalOut2 = out;
			helpers.UnifiedExportData finalUnifiedExportData = unifiedExportData;

			runExportWithLoading("جاري تصدير Word...", () -> {
				File tmp = tempSibling(finalOut2);

				helpers.WordExportUtil.ComparePeriodsWord.exportWordFromUnifiedData(tmp, finalUnifiedExportData);

				moveTempToTargetOrAlt(tmp, finalOut2);
			});

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Mirrors the four fixed columns plus one column per visible period. Values are read from
	 * ExportRow, so the table does not change if the live table reloads afterwards.
	 */
	private TableView<ExportRow> buildExportTableForWord() {
		TableView<ExportRow> tv = new TableView<>();
		tv.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

		TableColumn<ExportRow, Number> cNo = new TableColumn<>("الرقم");
		cNo.setCellValueFactory(d -> new ReadOnlyIntegerWrapper(d.getValue().no));
		cNo.setStyle("-fx-alignment: CENTER;");

		TableColumn<ExportRow, String> cName = new TableColumn<>("اسم الطالب/ة");
		cName.setCellValueFactory(d -> new ReadOnlyStringWrapper(d.getValue().name));
		cName.setStyle("-fx-alignment: CENTER_RIGHT;");

		TableColumn<ExportRow, String> cSaf = new TableColumn<>("الصف");
		cSaf.setCellValueFactory(d -> new ReadOnlyStringWrapper(d.getValue().saf));
		cSaf.setStyle("-fx-alignment: CENTER;");

		TableColumn<ExportRow, String> cFasel = new TableColumn<>("الفصل");
		cFasel.setCellValueFactory(d -> new ReadOnlyStringWrapper(d.getValue().fasel));
		cFasel.setStyle("-fx-alignment: CENTER;");

		tv.getColumns().addAll(cNo, cName, cSaf, cFasel);

		for (int pid : PERIOD_IDS) {
			TableColumn<StudentRow, PeriodCellData> c = periodColumns.get(pid);
			if (c != null && c.isVisible()) {
				TableColumn<ExportRow, String> pc = new TableColumn<>(shortPeriodName(pid));
				final int p = pid;
				// A period with no entry in periodVals shows as an empty string.
				pc.setCellValueFactory(d -> new ReadOnlyStringWrapper(d.getValue().periodVals.getOrDefault(p, "")));
				pc.setStyle("-fx-alignment: CENTER;");
				tv.getColumns().add(pc);
			}
		}

		javafx.collections.ObservableList<ExportRow> items = javafx.collections.FXCollections.observableArrayList();

		int no = 1;
		final ViewMode effective = this.viewMode;
		for (StudentRow r : tableView.getItems()) {
			if (r == null)
				continue;

			ExportRow er = new ExportRow(no++, safe(r.nameProperty().get()),
					String.valueOf(r.safOrderProperty().get()), String.valueOf(r.faselNumProperty().get()));

			for (int pid : PERIOD_IDS) {
				TableColumn<StudentRow, PeriodCellData> c = periodColumns.get(pid);
				if (c != null && c.isVisible()) {
					PeriodCellData d = r.periodDataProperty(pid).get();

					String cell = displayPeriodCellTextForExport(d, effective);
					er.periodVals.put(pid, cell);
				}
			}
			items.add(er);
		}

		tv.setItems(items);
		return tv;
	}

	/**
	 * Holds one exported row. periodVals is keyed by period id and filled only for the periods
	 * that are visible.
	 */
	private static class ExportRow {
		final int no;
		final String name;
		final String saf;
		final String fasel;
		final java.util.Map<Integer, String> periodVals = new java.util.HashMap<>();

		ExportRow(int no, String name, String saf, String fasel) {
			this.no = no;
			this.name = name;
			this.saf = saf;
			this.fasel = fasel;
		}
	}

	/**
	 * Maps null to "" so export rows never carry a null name.
	 */
	private String safe(String s) {
		return (s == null) ? "" : s;
	}

	/**
	 * Lets export jobs throw checked exceptions. Task.call rethrows them, and Task routes them to
	 * its onFailed handler.
	 */
	@FunctionalInterface
	private interface ThrowingRunnable {
		void run() throws Exception;
	}

	/**
	 * Builds a small window-modal progress stage over the owner and copies the owner's icons when
	 * the owner is a Stage. The close request is consumed, so only the task handlers can close it.
	 */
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

		st.setOnCloseRequest(e -> e.consume());

		st.show();
		return st;
	}

	/**
	 * The owner is null when the table is not yet in a scene. The job runs on a new thread, so it
	 * may use only data prepared beforehand; both export lambdas capture only a file and the
	 * prepared UnifiedExportData. Task calls the succeeded and failed handlers on the FX thread,
	 * where they close the progress window.
	 */
	private void runExportWithLoading(String message, ThrowingRunnable job) {
		javafx.stage.Window owner = (tableView != null && tableView.getScene() != null) ? tableView.getScene().getWindow() : null;

		Stage loading = showLoading(owner, message);

		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				job.run();
				return null;
			}
		};

		task.setOnSucceeded(e -> loading.close());
		task.setOnFailed(e -> {
			loading.close();
			Throwable ex = task.getException();
			if (ex != null)
				ex.printStackTrace();
			// Failure shows a warning through the dashboard after printing the stack trace.
			showWarningMessage("خطأ",
					"تعذر التصدير. تأكد أن الملف غير مفتوح ثم أعد المحاولة.");
		});

		loading.show();

		Thread th = new Thread(task, "export-thread");
		th.start();
	}

	/**
	 * Inserts " (tmp)" before the last extension. For example, "report.pdf" becomes "report
	 * (tmp).pdf". A dot at index 0 is not treated as an extension, so ".pdf" becomes ".pdf (tmp)".
	 */
	private File tempSibling(File target) {

		String name = target.getName();
		String base = name;
		String ext = "";
		int dot = name.lastIndexOf('.');
		if (dot > 0) {
			base = name.substring(0, dot);
			ext = name.substring(dot);
		}
		return new File(target.getParentFile(), base + " (tmp)" + ext);
	}

	/**
	 * First tries to replace the target. If that move throws, it moves the temp file to "name
	 * (نسخة).ext" instead, so "report.docx" becomes "report (نسخة).docx". If the second move also
	 * fails, the exception propagates to the Task's failure handler.
	 */
	private void moveTempToTargetOrAlt(File tmp, File target) throws Exception {
		try {
			Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception ex) {

			String name = target.getName();
			String base = name;
			String ext = "";
			int dot = name.lastIndexOf('.');
			if (dot > 0) {
				base = name.substring(0, dot);
				ext = name.substring(dot);
			}
			File alt = new File(target.getParentFile(), base + " (نسخة)" + ext);
			Files.move(tmp.toPath(), alt.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * The listeners form a cascade: saf resets fasel, student and subject; fasel resets student;
	 * student and subject only reload. Each listener does its list rebuild under the guard, then
	 * reloads the table once.
	 */
	private void installFilterListeners() {

		safComboBox.valueProperty().addListener((obs, oldV, newV) -> {
			if (updatingFilters)
				return;

			withFilterUpdate(() -> {
				Integer lastPeriodId = loadLastPeriodIdWithData();
				// Saf id 0 disables the fasel combo. The student combo is enabled only when both
				// saf and fasel are specific. The fasel selection changed here does not fire the
				// fasel listener, so its effects are applied inline.
				int safId = getId(newV);
				faselComboBox.getItems().setAll(loadFaselsWithAll(lastPeriodId, safId));
				faselComboBox.getSelectionModel().selectFirst();
				faselComboBox.setDisable(safId == 0);

				int faselId = getId(faselComboBox.getValue());
				studentNameComboBox.getItems().setAll(buildStudentList(lastPeriodId, safId, faselId));
				studentNameComboBox.getSelectionModel().selectFirst();
				studentNameComboBox.setDisable(true);
				if (safId != 0 && faselId != 0)
					studentNameComboBox.setDisable(false);

				subjectComboBox.getItems().setAll(buildSubjectList(safId));
				subjectComboBox.getSelectionModel().selectFirst();
				subjectComboBox.setDisable(false);
			});

			// Runs after the guard is cleared, giving exactly one table load per user change.
			loadTableData();
		});

		faselComboBox.valueProperty().addListener((obs, oldV, newV) -> {
			if (updatingFilters)
				return;

			withFilterUpdate(() -> {

				Integer lastPeriodId = loadLastPeriodIdWithData();

				int safId = getId(safComboBox.getValue());
				int faselId = getId(newV);

				studentNameComboBox.getItems().setAll(buildStudentList(lastPeriodId, safId, faselId));
				studentNameComboBox.getSelectionModel().selectFirst();

				studentNameComboBox.setDisable(safId == 0 || faselId == 0);
			});

			loadTableData();
		});

		studentNameComboBox.valueProperty().addListener((obs, oldV, newV) -> {
			if (updatingFilters)
				return;
			loadTableData();
		});

		// updateSubjectMax must run before the load, because percentFromScore and the Word export
		// read currentSubjectMax.
		subjectComboBox.valueProperty().addListener((obs, oldV, newV) -> {
			if (updatingFilters)
				return;
			updateSubjectMax();
			loadTableData();
		});
	}

	/**
	 * Null or id 0 means all subjects, which uses a max of 100. Subjects from buildSubjectList
	 * have negative ids, so every real subject reaches the name check. A name whose normKey is in
	 * SPECIAL_SUBJECTS_NORM gets 60.
	 */
	private void updateSubjectMax() {
		Subject subj = subjectComboBox.getValue();
		if (subj == null || subj.getId() == 0) {
			currentSubjectMax = 100.0;
			return;
		}

		String subjectKey = subj.toString();
		if (isSpecialSubject(subjectKey)) {
			currentSubjectMax = 60.0;
		} else {
			currentSubjectMax = 100.0;
		}
	}

	/**
	 * Sets the guard, runs r and clears the guard in finally, even if r throws. A nested call
	 * would clear the flag when the inner call returns.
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
	 * Holds one immutable cell. hasRecord=false marks a period with no data, shown as "-".
	 * hasRecord=true with every value null is shown as incomplete. In the all-subjects mode, score
	 * and percent both hold the gpa.
	 */
	private static class PeriodCellData {
		final Double score;
		final Double percent;
		final String grade;
		final boolean hasRecord;

		PeriodCellData(Double score, Double percent, String grade) {
			this(score, percent, grade, true);
		}

		PeriodCellData(Double score, Double percent, String grade, boolean hasRecord) {
			this.score = score;
			this.percent = percent;
			this.grade = grade;
			this.hasRecord = hasRecord;
		}
	}

	// =========================
// MAIN LOAD DATA
// =========================
	private void loadTableData() {
		int safId = getId(safComboBox.getValue());
		int faselId = getId(faselComboBox.getValue());
		int studentId = getId(studentNameComboBox.getValue());
		Subject subject = subjectComboBox.getValue();
		int subjectId = subject == null ? 0 : subject.getId();

		// The subject is matched by name, not id. The key is the subject's toString, compared in
		// SQL against the trimmed subject_name.
		String subjectNameKey = subject == null ? null : subject.toString();
		if (subjectId == 0) {
			subjectNameKey = null;
		}

		// Without a stage, the table is emptied and the placeholder label shows.
		if (currentStageId == 0) {
			tableView.getItems().clear();
			return;
		}

// =========================
// ALL SUBJECTS => gpa/grade من student_summary
// =========================
		if (subjectId == 0 || subjectNameKey == null || subjectNameKey.trim().isEmpty()) {
			loadAllSubjectsAggregatedRows(safId, faselId, studentId);
			return;
		}

		List<StudentRow> rows = new ArrayList<>();
		Map<Integer, StudentRow> rowByStudent = new HashMap<>();

// ✅ الأساس: صف وفصل كل طالب من آخر فترة له
		final String rowSql = "WITH filtered AS (" + "  SELECT ss.student_id, ss.saf_id, ss.fasel_id, ss.period_id "
				+ "  FROM student_summary ss " + "  JOIN safs sa ON sa.saf_id = ss.saf_id "
				+ "  WHERE sa.stage_id = ? " + "    AND ss.period_id IN (1,2,3,4,5,6) " + "    AND (? = 0 OR ss.saf_id = ?) "
				+ "    AND (? = 0 OR ss.fasel_id = ?) " + "    AND (? = 0 OR ss.student_id = ?) " + "), "
				+ "last_period AS (" + "  SELECT student_id, MAX(period_id) AS max_period_id " + "  FROM filtered "
				+ "  GROUP BY student_id " + ") " + "SELECT DISTINCT f.student_id AS student_id, "
				+ "st.student_name AS student_name, " + "f.saf_id AS saf_id, "
				+ "COALESCE(sa.saf_order,0) AS saf_order, " + "COALESCE(fs.fasel_num,0) AS fasel_num "
				+ "FROM filtered f " + "JOIN last_period lp ON lp.student_id = f.student_id AND lp.max_period_id = f.period_id "
				+ "JOIN students st ON st.student_id = f.student_id " + "LEFT JOIN safs sa ON sa.saf_id = f.saf_id "
				+ "LEFT JOIN fasels fs ON fs.fasel_id = f.fasel_id "
				+ "ORDER BY sa.saf_order, fs.fasel_num, st.student_name";

		try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(rowSql)) {
			// Seven bindings, in placeholder order: the stage, then saf, fasel and student, each
			// given twice.
			int p = 1;
			ps.setInt(p++, currentStageId);
			ps.setInt(p++, safId);
			ps.setInt(p++, safId);
			ps.setInt(p++, faselId);
			ps.setInt(p++, faselId);
			ps.setInt(p++, studentId);
			ps.setInt(p++, studentId);

			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					int sid = rs.getInt("student_id");
					String name = rs.getString("student_name");
					int rowSafId = rs.getInt("saf_id");
					int safOrder = rs.getInt("saf_order");
					int faselNum = rs.getInt("fasel_num");

					StudentRow r = new StudentRow(sid, name, safOrder, faselNum);
					r.setSafId(rowSafId);
					rows.add(r);
					rowByStudent.put(sid, r);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			tableView.getItems().clear();
			return;
		}

		// When no student matches, the table is cleared and the score query is skipped.
		if (rows.isEmpty()) {
			tableView.getItems().clear();
			return;
		}

// ✅ كل الصفوف: متوسط الدرجة والنسبة وأفضل تقدير لكل (طالب، فترة)
		if (safId == 0) {
			fillSubjectByNameAcrossSaf(rowByStudent, safId, faselId, studentId, subjectNameKey.trim());
		} else {
// ✅ صف محدد: درجة المادة لكل (طالب، فترة) حسب التصفية
			fillSubjectSpecific(rowByStudent, safId, faselId, studentId, subjectNameKey.trim());
		}

		// Replaces the items with a fresh list and refreshes, so cell colors and modes re-render.
		tableView.setItems(FXCollections.observableArrayList(rows));
		tableView.refresh();
	}

	/**
	 * Uses the same filters and latest-placement rule as the subject path, but returns one row per
	 * summary record per period. Rows are ordered by saf, fasel, name and period, so each
	 * student's first record creates their row in display order. A later record for the same
	 * student and period overwrites the earlier one.
	 */
	private void loadAllSubjectsAggregatedRows(int safId, int faselId, int studentId) {
		List<StudentRow> rows = new ArrayList<>();
		Map<Integer, StudentRow> rowByStudent = new LinkedHashMap<>();

		final String sql = "WITH filtered AS ("
				+ "  SELECT ss.student_id, ss.saf_id, ss.fasel_id, ss.period_id, ss.gpa, ss.grade "
				+ "  FROM student_summary ss " + "  JOIN safs sa ON sa.saf_id = ss.saf_id "
				+ "  WHERE sa.stage_id = ? " + "    AND ss.period_id IN (1,2,3,4,5,6) " + "    AND (? = 0 OR ss.saf_id = ?) "
				+ "    AND (? = 0 OR ss.fasel_id = ?) " + "    AND (? = 0 OR ss.student_id = ?) " + "), "
				+ "last_period AS (" + "  SELECT student_id, MAX(period_id) AS max_period_id " + "  FROM filtered "
				+ "  GROUP BY student_id " + "), " + "row_info AS (" + "  SELECT DISTINCT f.student_id, f.saf_id, f.fasel_id, "
				+ "         COALESCE(sa.saf_order,0) AS saf_order, " + "         COALESCE(fs.fasel_num,0) AS fasel_num "
				+ "  FROM filtered f " + "  JOIN last_period lp ON lp.student_id = f.student_id AND lp.max_period_id = f.period_id "
				+ "  LEFT JOIN safs sa ON sa.saf_id = f.saf_id " + "  LEFT JOIN fasels fs ON fs.fasel_id = f.fasel_id "
				+ ") " + "SELECT f.student_id AS student_id, st.student_name AS student_name, "
				+ "       ri.saf_id AS row_saf_id, ri.saf_order AS saf_order, ri.fasel_num AS fasel_num, "
				+ "       f.period_id AS period_id, f.gpa AS gpa, f.grade AS grade "
				+ "FROM filtered f JOIN row_info ri ON ri.student_id = f.student_id "
				+ "JOIN students st ON st.student_id = f.student_id "
				+ "ORDER BY ri.saf_order, ri.fasel_num, st.student_name, f.period_id";

		try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sql)) {
			int p = 1;
			ps.setInt(p++, currentStageId);
			ps.setInt(p++, safId);
			ps.setInt(p++, safId);
			ps.setInt(p++, faselId);
			ps.setInt(p++, faselId);
			ps.setInt(p++, studentId);
			ps.setInt(p++, studentId);

			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					int sid = rs.getInt("student_id");
					StudentRow r = rowByStudent.get(sid);
					if (r == null) {
						r = new StudentRow(sid, rs.getString("student_name"), rs.getInt("saf_order"), rs.getInt("fasel_num"));
						r.setSafId(rs.getInt("row_saf_id"));
						rowByStudent.put(sid, r);
						rows.add(r);
					}

					int pid = rs.getInt("period_id");
					// getDouble returns 0 for SQL NULL, so getObject is checked first to keep a
					// missing gpa as null rather than 0.
					Double gpa = rs.getObject("gpa") == null ? null : rs.getDouble("gpa");
					String grade = normalizeGrade(rs.getString("grade"));

					Double pct = gpa;

					// hasRecord is true even when both gpa and grade are null. Such a cell shows
					// as incomplete rather than "-".
					r.setPeriodData(pid, new PeriodCellData(gpa, pct, grade, true));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			tableView.getItems().clear();
			return;
		}

		tableView.setItems(FXCollections.observableArrayList(rows));
		tableView.refresh();
	}

// =========================
// Subject Specific
// =========================
	private void fillSubjectSpecific(Map<Integer, StudentRow> rowByStudent, int safId, int faselId, int studentId,
			String subjectNameKey) {
		final String sql = "SELECT sc.student_id AS student_id, sc.period_id AS period_id, ss.saf_id AS saf_id, "
				+ "       sc.score_total AS score_total, sc.grade AS grade, "
				+ "       TRIM(COALESCE(sc.subject_name,'')) AS subject_name "
				+ "FROM scores sc JOIN student_summary ss ON ss.student_id = sc.student_id AND ss.period_id = sc.period_id "
				+ "JOIN safs sa ON sa.saf_id = ss.saf_id " + "WHERE sa.stage_id = ? " + "  AND sc.period_id IN (1,2,3,4,5,6) "
				+ "  AND TRIM(COALESCE(sc.subject_name,'')) = ? " + "  AND (? = 0 OR ss.saf_id = ?) "
				+ "  AND (? = 0 OR ss.fasel_id = ?) " + "  AND (? = 0 OR sc.student_id = ?) ";

		try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sql)) {
			int p = 1;
			ps.setInt(p++, currentStageId);
			// Bindings: the stage, then the subject name, then the saf, fasel and student filters,
			// each twice.
			ps.setString(p++, subjectNameKey);
			ps.setInt(p++, safId);
			ps.setInt(p++, safId);
			ps.setInt(p++, faselId);
			ps.setInt(p++, faselId);
			ps.setInt(p++, studentId);
			ps.setInt(p++, studentId);

			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					int sid = rs.getInt("student_id");
					int pid = rs.getInt("period_id");
					int rowSafId = rs.getInt("saf_id");
					Double score = rs.getObject("score_total") == null ? null : rs.getDouble("score_total");

					String actualSubjectName = rs.getString("subject_name");
					// The percent uses the period and the stored subject name, so a final period
					// always divides by 100 even for a special subject.
					Double pct = calcPercent(score, pid, actualSubjectName);

					String grade = normalizeGrade(rs.getString("grade"));

					StudentRow r = rowByStudent.get(sid);
					if (r != null) {
						r.setPeriodData(pid, new PeriodCellData(score, pct, grade, true));
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

// =========================
// All Saf + Specific Subject (المطابقة على اسم المادة)
// =========================
	private void fillSubjectByNameAcrossSaf(Map<Integer, StudentRow> rowByStudent, int safId, int faselId, int studentId,
			String subjectNameKey) {
		// count counts only rows with a score. calcPercent returns a value whenever the score is
		// non-null, so sumPct and sumScore cover the same rows.
		class Agg {
			double sumScore = 0.0;
			double sumPct = 0.0;
			int count = 0;

			int bestRank = -1;
			String bestGrade = null;
		}

		Map<Integer, Map<Integer, Agg>> agg = new HashMap<>();

		final String sql = "SELECT sc.student_id AS student_id, sc.period_id AS period_id, ss.saf_id AS saf_id, "
				+ "       sc.score_total AS score_total, sc.grade AS grade, "
				+ "       TRIM(COALESCE(sc.subject_name,'')) AS subject_name "
				+ "FROM scores sc JOIN student_summary ss ON ss.student_id = sc.student_id AND ss.period_id = sc.period_id "
				+ "JOIN safs sa ON sa.saf_id = ss.saf_id " + "WHERE sa.stage_id = ? " + "  AND sc.period_id IN (1,2,3,4,5,6) "
				+ "  AND TRIM(COALESCE(sc.subject_name,'')) = ? " + "  AND (? = 0 OR ss.saf_id = ?) "
				+ "  AND (? = 0 OR ss.fasel_id = ?) " + "  AND (? = 0 OR sc.student_id = ?) ";

		try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sql)) {
			int p = 1;
			ps.setInt(p++, currentStageId);
			ps.setString(p++, subjectNameKey);
			ps.setInt(p++, safId);
			ps.setInt(p++, safId);
			ps.setInt(p++, faselId);
			ps.setInt(p++, faselId);
			ps.setInt(p++, studentId);
			ps.setInt(p++, studentId);

			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					int sid = rs.getInt("student_id");
					int pid = rs.getInt("period_id");
					int rowSafId = rs.getInt("saf_id");

					Double score = rs.getObject("score_total") == null ? null : rs.getDouble("score_total");

					String actualSubjectName = rs.getString("subject_name");
					Double pct = calcPercent(score, pid, actualSubjectName);

					String grade = normalizeGrade(rs.getString("grade"));
					int rank = gradeRank(grade);

					Map<Integer, Agg> byPeriod = agg.computeIfAbsent(sid, k -> new HashMap<>());
					Agg a = byPeriod.computeIfAbsent(pid, k -> new Agg());

					// A row with a null score is left out of the averages but can still supply the
					// best grade.
					if (score != null) {
						a.sumScore += score;
						if (pct != null)
							a.sumPct += pct;
						a.count++;
					}

					// bestRank starts at -1, so any non-null grade (rank 0 or more) replaces it,
					// while a null grade never does. The strict > keeps the first of equal ranks.
					if (rank > a.bestRank) {
						a.bestRank = rank;
						a.bestGrade = grade;
					}

				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// Only students already in the row map receive data. Periods with no aggregate keep their
		// hasRecord=false placeholder.
		for (Map.Entry<Integer, StudentRow> ent : rowByStudent.entrySet()) {
			int sid = ent.getKey();
			StudentRow r = ent.getValue();
			Map<Integer, Agg> byPeriod = agg.get(sid);
			if (byPeriod == null)
				continue;

			for (Map.Entry<Integer, Agg> pe : byPeriod.entrySet()) {
				int pid = pe.getKey();
				Agg a = pe.getValue();

				// When every score was null, both averages are null. The cell then shows
				// incomplete, or the best grade in GRADE mode.
				Double avgScore = (a.count > 0) ? (a.sumScore / a.count) : null;
				Double avgPct = (a.count > 0) ? (a.sumPct / a.count) : null;

				String best = (a.bestRank >= 0) ? a.bestGrade : null;

				r.setPeriodData(pid, new PeriodCellData(avgScore, avgPct, best, true));
			}
		}
	}

	/**
	 * Ranks the five grade texts from 5 down to 1, any other non-null text as 0 and null as -1.
	 * Only the tanween form of "جيد جداً" ranks 4, so callers pass normalizeGrade output.
	 */
	private int gradeRank(String grade) {
		if (grade == null)
			return -1;
		String g = grade.trim();
		if ("ممتاز".equals(g))
			return 5;
		if ("جيد جداً".equals(g))
			return 4;
		if ("جيد".equals(g))
			return 3;
		if ("مقبول".equals(g))
			return 2;
		if ("ضعيف".equals(g))
			return 1;

		return 0;
	}

	// =========================
// Filter lists
// =========================
	private ObservableList<Student> buildStudentList(Integer periodId, int safId, int faselId) {
		ObservableList<Student> list = FXCollections.observableArrayList();
		Student all = new Student();
		all.setStudentId(0);
		all.setStudentName("الكل");
		list.add(all);

		if (currentStageId == 0)
			return list;

		StringBuilder sb = new StringBuilder();
		sb.append("SELECT DISTINCT ss.student_id AS id, st.student_name AS name ");
		sb.append("FROM student_summary ss ");
		sb.append("JOIN students st ON st.student_id = ss.student_id ");
		sb.append("JOIN safs sa ON sa.saf_id = ss.saf_id ");
		sb.append("WHERE sa.stage_id = ? ");
		if (periodId != null)
			sb.append("AND ss.period_id = ? ");
		if (safId != 0)
			sb.append("AND ss.saf_id = ? ");
		if (faselId != 0)
			sb.append("AND ss.fasel_id = ? ");
		sb.append("ORDER BY st.student_name ");

		try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sb.toString())) {

			int p = 1;
			ps.setInt(p++, currentStageId);
			if (periodId != null)
				ps.setInt(p++, periodId);
			if (safId != 0)
				ps.setInt(p++, safId);
			if (faselId != 0)
				ps.setInt(p++, faselId);

			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Student s = new Student();
					s.setStudentId(rs.getInt("id"));
					s.setStudentName(rs.getString("name"));
					list.add(s);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Starts with Fasel.ALL. The EXISTS clause keeps only fasels with at least one summary row, in
	 * the given period when one is passed. params collects the bindings in the order the clauses
	 * are appended.
	 */
	private List<Fasel> loadFaselsWithAll(Integer periodId, int safId) {
		List<Fasel> list = new ArrayList<>();
		list.add(Fasel.ALL);

		if (currentStageId == 0)
			return list;

		StringBuilder sb = new StringBuilder();
		List<Object> params = new ArrayList<>();

		sb.append("SELECT f.fasel_id AS id, f.fasel_num AS num ").append("FROM fasels f ")
				.append("JOIN safs sa ON sa.saf_id = f.saf_id ").append("WHERE sa.stage_id = ? ");

		params.add(currentStageId);

		if (safId != 0) {
			sb.append("AND f.saf_id = ? ");
			params.add(safId);
		}

		sb.append("AND EXISTS (").append("SELECT 1 FROM student_summary ss ").append("WHERE ss.fasel_id = f.fasel_id ");
		if (periodId != null) {
			sb.append("AND ss.period_id = ? ");
			params.add(periodId);
		}
		sb.append(") ").append("ORDER BY f.fasel_num ASC, f.fasel_id ASC");

		try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sb.toString())) {

			int p = 1;
			for (Object param : params) {
				ps.setObject(p++, param);
			}

			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					list.add(new Fasel(rs.getInt("id"), "الفصل " + rs.getInt("num")));
				}
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Subject ids here are synthetic: -1, -2 and so on in name order. They are not database ids
	 * and they shift when the list changes. Only 0 means all, and every other subject is matched
	 * later by name.
	 */
	private ObservableList<Subject> buildSubjectList(int safId) {
		ObservableList<Subject> list = FXCollections.observableArrayList();
		list.add(new Subject(0, "الكل"));

		if (currentStageId == 0)
			return list;

		StringBuilder sql = new StringBuilder();
		List<Object> params = new ArrayList<>();

		sql.append("SELECT DISTINCT TRIM(sc.subject_name) AS name ").append("FROM scores sc ")
				.append("JOIN student_summary ss ON ss.student_id = sc.student_id AND ss.period_id = sc.period_id ")
				.append("JOIN safs sa ON sa.saf_id = ss.saf_id ").append("WHERE sc.subject_name IS NOT NULL ")
				.append("AND TRIM(sc.subject_name) <> '' ").append("AND sc.period_id IN (1,2,3,4,5,6) ")
				.append("AND sa.stage_id = ? ");

		params.add(currentStageId);

		if (safId != 0) {
			sql.append("AND ss.saf_id = ? ");
			params.add(safId);
		}

		sql.append("ORDER BY name");

		try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sql.toString())) {
			int p = 1;
			for (Object param : params) {
				ps.setObject(p++, param);
			}

			int idx = 1;
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String name = rs.getString("name");
					if (name == null || name.trim().isEmpty())
						continue;
					list.add(new Subject(-idx, name.trim()));
					idx++;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Takes stage_id from the school with the highest school_id. No row or a SQL error leaves 0,
	 * which makes every loader return nothing.
	 */
	private void updateSchoolContext() {
		final String sql = "SELECT s.stage_id AS stage_id FROM schools s ORDER BY s.school_id DESC LIMIT 1";
		try (Connection con = SqliteConnection.connect();
				PreparedStatement ps = con.prepareStatement(sql);
				ResultSet rs = ps.executeQuery()) {
			if (rs.next()) {
				currentStageId = rs.getInt("stage_id");
			} else {
				currentStageId = 0;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			currentStageId = 0;
		}
	}

	// ===== شريط المدرسة العلوي =====
	private void loadHeaderSchoolInfo() {
		final String sql = "SELECT sc.school_name, sg.stage_name FROM schools sc "
				+ "LEFT JOIN stages sg ON sg.stage_id = sc.stage_id ORDER BY sc.school_id DESC LIMIT 1";
		try (Connection conn = SqliteConnection.connect();
				PreparedStatement ps = conn.prepareStatement(sql);
				ResultSet rs = ps.executeQuery()) {
			if (rs.next()) {
				if (schoolNameInfo != null)
					schoolNameInfo.setText(rs.getString("school_name"));
				String stageName = rs.getString("stage_name");
				if (stageLabel != null) {
					if ("Primary".equalsIgnoreCase(stageName))
						stageLabel.setText("المرحلة الابتدائية");
					else if ("Middle".equalsIgnoreCase(stageName))
						stageLabel.setText("المرحلة المتوسطة");
					else if ("Secondary".equalsIgnoreCase(stageName))
						stageLabel.setText("المرحلة الثانوية");
					else
						stageLabel.setText(stageName == null ? "" : stageName);
				}
			} else {
				if (schoolNameInfo != null)
					schoolNameInfo.setText("اسم المدرسة");
				if (stageLabel != null)
					stageLabel.setText("");
			}
		} catch (Exception e) {
			if (schoolNameInfo != null)
				schoolNameInfo.setText("اسم المدرسة");
			if (stageLabel != null)
				stageLabel.setText("");
			e.printStackTrace();
		}
	}

	/**
	 * getInt returns 0 for the NULL that MAX gives on an empty table, which triggers the fallback
	 * to scores. If scores is also empty or fails, the result is 6. The method never returns null,
	 * so callers' periodId != null branches always filter.
	 */
	private Integer loadLastPeriodIdWithData() {
		final String sql1 = "SELECT MAX(period_id) AS pid FROM student_summary";
		try (Connection con = SqliteConnection.connect();
				PreparedStatement ps = con.prepareStatement(sql1);
				ResultSet rs = ps.executeQuery()) {
			if (rs.next()) {
				int pid = rs.getInt("pid");
				if (pid > 0)
					return pid;
			}
		} catch (SQLException ignore) {

		}

		final String sql2 = "SELECT MAX(period_id) AS pid FROM scores";
		try (Connection con = SqliteConnection.connect();
				PreparedStatement ps = con.prepareStatement(sql2);
				ResultSet rs = ps.executeQuery()) {
			if (rs.next()) {
				int pid = rs.getInt("pid");
				return pid > 0 ? pid : 6;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return 6;
	}

// =========================
// Helpers
// =========================
	private int getId(Saf s) {
		return s == null ? 0 : s.getId();
	}

	private int getId(Fasel f) {
		return f == null ? 0 : f.getId();
	}

	private int getId(Student s) {
		return s == null ? 0 : s.getStudentId();
	}

	/**
	 * Rounds half-up to two decimals and strips trailing zeros. For example, 12.345 gives "12.35"
	 * and 15.0 gives "15". toPlainString avoids "1E+2" for 100. NaN, infinity and "-0" all become
	 * "0".
	 */
	private static String formatSmart(double v) {
		if (Double.isNaN(v) || Double.isInfinite(v))
			return "0";

		BigDecimal bd = BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();

		String s = bd.toPlainString();
		if ("-0".equals(s))
			s = "0";
		return s;
	}

	/**
	 * Names are stored as normKey output, so spelling variants of the same subject match after
	 * normalization.
	 */
	private static final Set<String> SPECIAL_SUBJECTS_NORM = new HashSet<>();
	static {
		for (String s : Arrays.asList("الرياضيات", "رياضيات", "العلوم", "علوم", "اللغة العربية", "لغتي", "عربي",
				"العربية", "اللغة الإنجليزية", "اللغة الانجليزية", "إنجليزي", "انجليزي", "الانجليزي", "الإنجليزي")) {
			SPECIAL_SUBJECTS_NORM.add(normKey(s));
		}
	}

	/**
	 * Ids 3 and 6 are the last period of each group of three. They are always scored out of 100.
	 */
	private static boolean isFinalPeriod(int periodId) {
		return periodId == 3 || periodId == 6;
	}

	private static boolean isSpecialSubject(String subjectKey) {
		return SPECIAL_SUBJECTS_NORM.contains(normKey(subjectKey));
	}

	/**
	 * Trims the text, then drops tatweel, whitespace and direction marks. It folds hamza forms of
	 * alef to bare alef, ى to ي, ة to ه, ؤ to و and ئ to ي. After NFD it removes combining marks,
	 * keeps only Arabic letters, Latin letters and digits, and lowercases the result. So "إنجليزي"
	 * and "انجليزي" yield the same key.
	 */
	private static String normKey(String s) {
		if (s == null)
			return "";
		String x = s.trim();
		x = x.replace("\u0640", "");
		x = x.replaceAll("[\\s\\u200f\\u200e]+", "");
		x = x.replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا');
		x = x.replace('ى', 'ي');
		x = x.replace('ة', 'ه');
		x = x.replace('ؤ', 'و').replace('ئ', 'ي');
		x = java.text.Normalizer.normalize(x, java.text.Normalizer.Form.NFD);
		x = x.replaceAll("[\u064B-\u065F\u0670\u06D6-\u06ED\\p{M}]", "");
		x = x.replaceAll("[^\\p{IsArabic}A-Za-z0-9]", "");
		return x.toLowerCase(Locale.ROOT);
	}

	/**
	 * For example, a score of 45 in a special subject gives 75% in period 2 (out of 60) but 45% in
	 * period 3 (out of 100).
	 */
	private double effectiveMaxForPeriodSubject(int periodId, String subjectKey) {
		if (isFinalPeriod(periodId)) {
			return 100.0;
		}

		return isSpecialSubject(subjectKey) ? 60.0 : 100.0;
	}

	/**
	 * A null score gives null. Otherwise it divides score×100 by the effective max in BigDecimal
	 * to ten places, rounding half-up, and clamps the result to 0..100. A score of 70 out of 60
	 * therefore shows 100%.
	 */
	private Double calcPercent(Double score, int periodId, String subjectKey) {
		if (score == null)
			return null;
		double max = effectiveMaxForPeriodSubject(periodId, subjectKey);
		if (max <= 0)
			max = 100.0;
		double pct;
		try {
			java.math.BigDecimal s = java.math.BigDecimal.valueOf(score);
			java.math.BigDecimal m = java.math.BigDecimal.valueOf(max);
			if (m.compareTo(java.math.BigDecimal.ZERO) == 0)
				return 0.0;
			java.math.BigDecimal p = s.multiply(java.math.BigDecimal.valueOf(100)).divide(m, 10,
					java.math.RoundingMode.HALF_UP);
			pct = p.doubleValue();
		} catch (Exception ex) {
			pct = (score / max) * 100.0;
		}
		if (Double.isNaN(pct) || Double.isInfinite(pct))
			pct = 0.0;
		if (pct < 0)
			pct = 0.0;
		if (pct > 100)
			pct = 100.0;
		return pct;
	}

	/**
	 * Truncates, rather than rounds, to two decimals and appends "%". For example, 66.6666 gives
	 * "66.66%" and 75.0 gives "75%".
	 */
	private String formatPercentNoRound(double pct) {
		BigDecimal bd = BigDecimal.valueOf(pct).setScale(2, RoundingMode.DOWN).stripTrailingZeros();
		return bd.toPlainString() + "%";
	}

	/**
	 * Ids 1 to 3 belong to group 1 and ids 4 to 6 to group 2, numbered 1 to 3 within the group.
	 * For example, id 5 gives "ف2ف2" and id 4 gives "ف2ف1".
	 */
	private String shortPeriodName(int periodId) {
		int term = (periodId <= 3) ? 1 : 2;
		int p = (periodId <= 3) ? periodId : (periodId - 3);
		return "ف" + term + "ف" + p;
	}

// اسم الفترة المختصر لتصدير PDF بترتيب معكوس (رقم الفترة أولاً)
	private String shortPeriodNamePdf(int periodId) {
		int term = (periodId <= 3) ? 1 : 2;
		int p = (periodId <= 3) ? periodId : (periodId - 3);
		return p + "ف" + term + "ف";
	}

	/**
	 * Used only when a cell has a score but no percent. It divides by currentSubjectMax rather
	 * than by the period rule, returns 0 for NaN or infinity and clamps the result to 0..100.
	 */
	private Double percentFromScore(Double score) {
		if (score == null)
			return null;
		double max = currentSubjectMax > 0 ? currentSubjectMax : 100.0;

		double pct;
		try {
			java.math.BigDecimal s = java.math.BigDecimal.valueOf(score.doubleValue());
			java.math.BigDecimal m = java.math.BigDecimal.valueOf(max);

			if (m.compareTo(java.math.BigDecimal.ZERO) == 0)
				return 0.0;
			java.math.BigDecimal p = s.multiply(java.math.BigDecimal.valueOf(100)).divide(m, 10, RoundingMode.HALF_UP);

			pct = p.doubleValue();
		} catch (Exception ex) {
			pct = (score / max) * 100.0;
		}

		if (Double.isNaN(pct) || Double.isInfinite(pct))
			return 0.0;

		if (pct < 0)
			pct = 0.0;
		if (pct > 100)
			pct = 100.0;
		return pct;
	}

	/**
	 * No record gives "-". GRADE mode shows the trimmed grade, or "غير مكتمل" when there is none.
	 * PERCENT and SCORES show "غائب" when that is the grade, otherwise the formatted value, or
	 * "غير مكتمل" when it is missing. For example, score 54, percent 90 and grade ممتاز show "54",
	 * "90%" and "ممتاز".
	 */
	private String displayPeriodCellText(PeriodCellData item, ViewMode effective) {
		if (item == null || !item.hasRecord) {
			return "-";
		}

		String grade = normalizeGrade(item.grade);
		boolean absent = "غائب".equals(grade);

		// NOTE:
		// "غائب" is a real recorded status, not an incomplete entry.
		// Only rows without an actual grade/record count as "غير مكتمل".
		boolean incomplete = (item.score == null && item.percent == null && (grade == null || grade.trim().isEmpty()));

		if (effective == ViewMode.GRADE) {
			if (grade != null && !grade.trim().isEmpty()) {
				return grade.trim();
			}
			return incomplete ? "غير مكتمل" : "غير مكتمل";
		} else if (effective == ViewMode.PERCENT) {
			if (absent) {
				return "غائب";
			}

			Double pct = (item.percent != null) ? item.percent : percentFromScore(item.score);
			if (pct == null) {
				return incomplete ? "غير مكتمل" : "غير مكتمل";
			}
			return formatPercentNoRound(pct);
		} else {
			if (absent) {
				return "غائب";
			}

			if (item.score == null) {
				return incomplete ? "غير مكتمل" : "غير مكتمل";
			}
			return formatSmart(item.score);
		}
	}

	/**
	 * Maps "-" to an empty string, so periods without a record leave blank cells in the exports.
	 */
	private String displayPeriodCellTextForExport(PeriodCellData item, ViewMode effective) {
		String s = displayPeriodCellText(item, effective);
		return "-".equals(s) ? "" : s;
	}

	/**
	 * Throws IllegalStateException when no dashboard instance is active, rather than returning
	 * null.
	 */
	private MainDashboardController getDashboard() {
		MainDashboardController dashboard = MainDashboardController.getActiveInstance();
		if (dashboard == null) {
			throw new IllegalStateException("MainDashboardController is not active.");
		}
		return dashboard;
	}

	/**
	 * Resolves the dashboard immediately, so a missing dashboard throws on the caller's thread.
	 * The display is then queued on the FX thread, choosing a warning or an info box by title.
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
	 * A title counts as a warning when it contains any of the three alert keywords. A null title
	 * counts as info.
	 */
	private boolean isWarningTitle(String title) {
		if (title == null) {
			return false;
		}

		return title.contains("تنبيه")
				|| title.contains("تحذير")
				|| title.contains("خطأ");
	}

	/**
	 * Both helpers can be called from any thread. The dashboard is looked up inside runLater, so a
	 * missing dashboard fails on the FX thread.
	 */
	private void showInfoMessage(String title, String message) {
		Platform.runLater(() -> getDashboard().showInfoMessage(title, message));
	}

	private void showWarningMessage(String title, String message) {
		Platform.runLater(() -> getDashboard().showWarningMessage(title, message));
	}

	/**
	 * One table row. Every period from 1 to 6 is pre-seeded with a hasRecord=false placeholder, so
	 * cells show "-" until a loader fills them, and the properties are never null.
	 */
	public static class StudentRow {
		private final int studentId;
		/**
		 * The saf id of the student's latest period, while safOrder holds the value shown in the
		 * column.
		 */
		private int safId = 0;

		private final StringProperty name = new SimpleStringProperty("");
		private final IntegerProperty safOrder = new SimpleIntegerProperty(0);
		private final IntegerProperty faselNum = new SimpleIntegerProperty(0);

		private final Map<Integer, ObjectProperty<PeriodCellData>> periodData = new HashMap<>();

		StudentRow(int studentId, String name, int safOrder, int faselNum) {
			this.studentId = studentId;
			this.name.set(name);
			this.safOrder.set(safOrder);
			this.faselNum.set(faselNum);
			for (int pid : Arrays.asList(1, 2, 3, 4, 5, 6))
				periodData.put(pid, new SimpleObjectProperty<>(new PeriodCellData(null, null, null, false)));
		}

		void setSafId(int safId) {
			this.safId = safId;
		}

		int getSafId() {
			return safId;
		}

		int getStudentId() {
			return studentId;
		}

		StringProperty nameProperty() {
			return name;
		}

		IntegerProperty safOrderProperty() {
			return safOrder;
		}

		IntegerProperty faselNumProperty() {
			return faselNum;
		}

		/**
		 * computeIfAbsent creates a placeholder property for an id outside 1 to 6 too, so callers
		 * never get null.
		 */
		ObjectProperty<PeriodCellData> periodDataProperty(int periodId) {
			return periodData.computeIfAbsent(periodId,
					k -> new SimpleObjectProperty<>(new PeriodCellData(null, null, null, false)));
		}

		/**
		 * Sets the existing property instead of replacing it, so any bound cell updates. A null
		 * value is stored as a placeholder.
		 */
		void setPeriodData(int periodId, PeriodCellData data) {
			ObjectProperty<PeriodCellData> p = periodDataProperty(periodId);
			p.set(data == null ? new PeriodCellData(null, null, null, false) : data);
		}
	}
}
