/*
 * Shows per-subject grade statistics from GradeInflationAnalyzer in a JavaFX table: average,
 * high-score rates, standard deviation, inflation index and status. The period, Saf and Fasel
 * combo boxes cascade, and each user change reruns the analyzer. Rows then pass through a subject
 * visibility filter held in memory or, when pinned, in Java Preferences. Every filter change goes
 * through applyHiddenAndRefresh, which renumbers the visible rows, recomputes the five summary
 * cards and rebuilds the context menu. Exports snapshot the visible rows and filter labels on the
 * FX thread, then write a PDF or Word file on a background thread through a temporary sibling
 * file. SQLite queries supply the subject list, school header, subject nicknames and period names.
 */
package controllers;

import helpers.Fasel;
import helpers.GradeInflationAnalyzer;
import helpers.GradeInflationResult;
import helpers.PdfExportUtil.GradeInflationPdf;
import helpers.Period;
import helpers.Saf;
import helpers.WordExportUtil.GradeInflationWord;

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
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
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

public class GradeInflationController implements Initializable {
	/* ===================== FXML: Header labels ===================== */
	@FXML
	private Label schoolNameInfo;
	@FXML
	private Label stageLabel;
	/* ===================== FXML: Filter bar ===================== */
	@FXML
	private ComboBox<Period> periodComboBox;
	@FXML
	private ComboBox<Saf> safComboBox;
	@FXML
	private ComboBox<Fasel> faselComboBox;
	/* ===================== FXML: Summary Cards ===================== */
	@FXML
	private VBox averageCard;
	@FXML
	private VBox excellentCard;
	@FXML
	private VBox highCard;
	@FXML
	private VBox overallIndexCard;
	@FXML
	private VBox statusCard;
	@FXML
	private Label excellentLabel;
	@FXML
	private Label highLabel;
	@FXML
	private Label averageLabel;
	@FXML
	private Label overallIndexLabel;
	@FXML
	private Label statusLabel;
	/* ===================== FXML: Table ===================== */
	@FXML
	private TableView<GradeInflationResult> tableView;
	/* ===================== Data ===================== */
	private final GradeInflationAnalyzer analyzer = new GradeInflationAnalyzer();
	/**
	 * Unfiltered analyzer output for the current filters, with null rows dropped;
	 * applyHiddenAndRefresh rebuilds the table from this list each time, so hiding a subject never
	 * loses data.
	 */
	private final List<GradeInflationResult> rawRows = new ArrayList<>();
	/**
	 * Trimmed, distinct subject names for the current filters, read from the database by
	 * loadSubjectsForMenu. It drives the subject grid, hide-all and the exported subject text,
	 * independently of which rows the analyzer returned.
	 */
	private final List<String> subjectsForMenu = new ArrayList<>();
	/**
	 * Hidden subject names used while not pinned; the sets are compared against trimmed subject
	 * names. It is cleared on period or Saf change unless pinned, and currentHiddenSet hands out
	 * copies of it.
	 */
	private final Set<String> hiddenTransient = new HashSet<>();
	/* ===================== Preferences: hidden subjects ===================== */
	private final Preferences prefs = Preferences.userNodeForPackage(GradeInflationController.class);
	/**
	 * Preferences key for the boolean that switches the hidden-subject source from hiddenTransient
	 * to the persisted list, so a pinned choice survives filter changes and application restarts.
	 */
	private String pinnedKey() {
		return "GI_PINNED_SUBJECT_ROWS";
	}
	/**
	 * Preferences key for the pinned hidden subjects, stored as one string joined with '|'.
	 */
	private String hiddenKey() {
		return "GI_HIDDEN_SUBJECT_ROWS";
	}
	/* ===================== State ===================== */
	private boolean updatingFilters = false;
	/**
	 * Guards installTableContextMenu so the row factory is set only once, while the table-level
	 * menu is still rebuilt on every call.
	 */
	private boolean rowFactoryInstalled = false;


	/* =========================================================
	   Init
	   ========================================================= */
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// Columns must exist before loadTableData fills the table, and the header labels are read
		// once here from the schools table.
		initTableColumns();
		setupPlaceholder();
		updateStageLabel();
		/* === 1) Load periods (from Period.loadWithLastOption) === */
		withFilterUpdate(() -> {
			// Combo boxes are filled inside withFilterUpdate so the selectFirst calls do not reach
			// the listeners; the order period, Saf, Fasel matters because each reload reads the
			// selection made just before it.
			periodComboBox.getItems().setAll(Period.loadWithLastOption());
			periodComboBox.getSelectionModel().selectFirst(); // (Last)
			reloadSafs();   // (All)
			reloadFasels(); // (All)
		});
		// Listeners are wired only after the initial selections are made, and the first table load
		// happens once, explicitly, at the end.
		wireFilters();
		installTableContextMenu();
		loadTableData();
	}
	/* =========================================================
	   Table columns
	   ========================================================= */
	private void initTableColumns() {
		// Clearing first makes the method safe to call again without duplicating columns.
		tableView.getColumns().clear();
		// The first argument of each column is its header text; the second is the property key
		// that textCol or getNumber switches on.
		TableColumn<GradeInflationResult, Number> noCol = numberCol("\u0627\u0644\u0631\u0642\u0645", "no", 50);
		TableColumn<GradeInflationResult, String> safCol = textCol("\u0627\u0644\u0635\u0641", "safName", 120);
		TableColumn<GradeInflationResult, String> faselCol = textCol("\u0627\u0644\u0641\u0635\u0644", "faselName", 70);
		TableColumn<GradeInflationResult, String> subjectCol = textCol("\u0627\u0644\u0645\u0627\u062f\u0629", "subjectName", 120);
		TableColumn<GradeInflationResult, Number> countCol = numberCol("\u0627\u0644\u0639\u062f\u062f", "studentCount", 70);
		TableColumn<GradeInflationResult, Number> averageCol = numberCol("\u0627\u0644\u0645\u062a\u0648\u0633\u0637", "average", 90);
		TableColumn<GradeInflationResult, Number> highCol = percentCol("90 \u0641\u0623\u0643\u062b\u0631 %", "highRate", 90);
		TableColumn<GradeInflationResult, Number> fullCol = percentCol("98 \u0641\u0623\u0643\u062b\u0631 %", "fullRate", 90);
		TableColumn<GradeInflationResult, Number> stdCol = numberCol("\u0627\u0644\u062a\u0634\u062a\u062a", "standardDeviation", 90);
		TableColumn<GradeInflationResult, Number> indexCol = percentCol("\u0645\u0624\u0634\u0631 \u0627\u0644\u062a\u0636\u062e\u0645", "inflationIndex", 100);
		// Status column: text only, centered, colored by level
		TableColumn<GradeInflationResult, String> statusCol =
				textCol("\u0627\u0644\u062d\u0627\u0644\u0629", "status", 80);
		// Cells are reused across rows, so each update first removes every status class it could
		// have added before adding the one for the new value.
		statusCol.setCellFactory(col -> new TableCell<GradeInflationResult, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				// Clear previous style classes first
				getStyleClass().removeAll(
						"ga-cell-verygood","ga-cell-vgood","ga-cell-good",
						"ga-cell-mid","ga-cell-bad","ga-cell-absent","ga-cell-dash",
						"gi-status-low","gi-status-medium","gi-status-high"
						);
				setText(empty || item == null ? null : item);
				setAlignment(Pos.CENTER);
				// Style by value
				if (!empty && item != null) {
					// The two compared strings are the same literals updateOverallStatus writes
					// for index values of 70 and above and of 40 and above; any other non-null
					// text falls to the low style.
					if ("\u0645\u0631\u062a\u0641\u0639".equals(item)) {
						getStyleClass().add("gi-status-high");
					} else if ("\u0645\u062a\u0648\u0633\u0637".equals(item)) {
						getStyleClass().add("gi-status-medium");
					} else {
						getStyleClass().add("gi-status-low");
					}
				}
			}
		});
		// Add columns
		tableView.getColumns().addAll(
				noCol, safCol, faselCol, subjectCol, countCol,
				averageCol, highCol, fullCol, stdCol, indexCol, statusCol
				);
	}
	/**
	 * Builds a String column whose value is chosen by the property key; an unknown key yields an
	 * empty string, and a getter returning null gives a null cell value. Saf and Fasel names go
	 * through their formatters, so the table shows shortened names while the row keeps the raw
	 * ones.
	 */
	private TableColumn<GradeInflationResult, String> textCol(String title, String property, double width) {
		TableColumn<GradeInflationResult, String> col = new TableColumn<>(title);
		col.setPrefWidth(width);
		col.setCellValueFactory(data -> {
			GradeInflationResult r = data.getValue();
			String value = "";
			if ("subjectName".equals(property)) value = r.getSubjectName();
			else if ("safName".equals(property)) value = formatSafName(r.getSafName());
			else if ("faselName".equals(property)) value = formatFaselName(r.getFaselName());
			else if ("status".equals(property)) value = r.getStatus();
			else if ("note".equals(property)) value = r.getNote();
			// The wrapper is read-only, so edits in the table cannot write back to the result
			// object.
			return new ReadOnlyStringWrapper(value);
		});
		// Only the Saf and Fasel columns get a centering cell factory here; statusCol replaces
		// this default with its own factory after creation.
		if ("safName".equals(property) || "faselName".equals(property)) {
			col.setCellFactory(c -> new TableCell<GradeInflationResult, String>() {
				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					// Center the text in the cell
					setAlignment(Pos.CENTER);
					// Empty cell or null text -> no text
					setText(empty || item == null ? null : item);
				}
			});
		}
		return col;
	}
	/**
	 * Numeric column whose value comes from getNumber and renders through format1 with no percent
	 * sign; percentCol differs only in the flag passed to centeredNumberCell.
	 */
	private TableColumn<GradeInflationResult, Number> numberCol(String title, String property, double width) {
		TableColumn<GradeInflationResult, Number> col = new TableColumn<>(title);
		col.setPrefWidth(width);

		col.setCellValueFactory(data ->
		new ReadOnlyObjectWrapper<>(getNumber(data.getValue(), property))
				);

		col.setCellFactory(c -> centeredNumberCell(false));
		return col;
	}

	/**
	 * Same as numberCol, except that the cell appends '%' to the formatted value, for example
	 * 87.46 becomes "87.5%".
	 */
	private TableColumn<GradeInflationResult, Number> percentCol(String title, String property, double width) {
		TableColumn<GradeInflationResult, Number> col = new TableColumn<>(title);
		col.setPrefWidth(width);

		col.setCellValueFactory(data ->
		new ReadOnlyObjectWrapper<>(getNumber(data.getValue(), property))
				);

		col.setCellFactory(c -> centeredNumberCell(true));
		return col;
	}

	/**
	 * Shared centered cell for numbers; empty rows and null items show no text, so placeholder
	 * rows stay blank rather than showing 0.
	 */
	private TableCell<GradeInflationResult, Number> centeredNumberCell(boolean percent) {
		return new TableCell<GradeInflationResult, Number>() {
			@Override
			protected void updateItem(Number item, boolean empty) {
				super.updateItem(item, empty);

				setAlignment(Pos.CENTER);

				if (empty || item == null) {
					setText(null);
				} else {
					// The Number is read as a double so int counts and double rates use one
					// formatting path, where a count of 30 prints as "30".
					double v = item.doubleValue();

					if (percent) {
						setText(format1(v) + "%");
					} else {
						setText(format1(v));
					}
				}
			}
		};
	}

	/**
	 * Gives the card exactly one of three level classes; the comparisons are inclusive, so with
	 * limits 50 and 75 a value of 60 is medium, 75 is high and 49.9 is low. A null card is
	 * skipped, which keeps the call safe if the FXML lacks it.
	 */
	private void applyCardLevel(Node card,
			double value,
			double mediumLimit,
			double highLimit) {

		if (card == null) {
			return;
		}

		// Old level classes are removed first because this is called on every refresh and the card
		// must not carry two levels.
		card.getStyleClass().removeAll(
				"grade-card-low", "grade-card-medium", "grade-card-high"
				);

		if (value >= highLimit) {
			card.getStyleClass().add("grade-card-high");
		} else if (value >= mediumLimit) {
			card.getStyleClass().add("grade-card-medium");
		} else {
			card.getStyleClass().add("grade-card-low");
		}
	}

	/**
	 * Same three-level rule as applyCardLevel, applied to a label's text style classes instead of
	 * the card container.
	 */
	private void applyValueLevel(Label label,
			double value,
			double mediumLimit,
			double highLimit) {

		if (label == null) {
			return;
		}

		label.getStyleClass().removeAll(
				"grade-value-low", "grade-value-medium", "grade-value-high"
				);

		if (value >= highLimit) {
			label.getStyleClass().add("grade-value-high");
		} else if (value >= mediumLimit) {
			label.getStyleClass().add("grade-value-medium");
		} else {
			label.getStyleClass().add("grade-value-low");
		}
	}

	/**
	 * Maps a property key to a numeric getter; unknown keys give 0 rather than failing. The keys
	 * must match those passed to numberCol and percentCol exactly, including case.
	 */
	private Number getNumber(GradeInflationResult r, String property) {
		if ("no".equals(property)) return r.getNo();
		if ("studentCount".equals(property)) return r.getStudentCount();
		if ("average".equals(property)) return r.getAverage();
		if ("excellentRate".equals(property)) return r.getExcellentRate();
		if ("highRate".equals(property)) return r.getHighRate();
		if ("fullRate".equals(property)) return r.getFullRate();
		if ("standardDeviation".equals(property)) return r.getStandardDeviation();
		if ("averageJump".equals(property)) return r.getAverageJump();
		if ("inflationIndex".equals(property)) return r.getInflationIndex();
		// An unmatched key shows 0 in the table, so a misspelled key is not visible as an error.
		return 0;
	}
	/* =========================================================
	   Table ContextMenu
	   ========================================================= */
	private void installTableContextMenu() {
		// The table-level menu is rebuilt on every call so its subject grid matches
		// subjectsForMenu, while the row factory below is installed once.
		refreshTableContextMenu();
		// A second call would otherwise replace the row factory and recreate all rows.
		if (rowFactoryInstalled) return;
		rowFactoryInstalled = true;
		tableView.setRowFactory(tv -> {
			TableRow<GradeInflationResult> row = new TableRow<>();
			// The menu is built fresh on each request so the subject grid and its check marks
			// reflect the hidden set at that moment.
			row.setOnContextMenuRequested(event -> {
				// Always offer the menu, even on empty rows
				row.setContextMenu(buildContextMenu(row.isEmpty() ? null : row.getItem()));
			});
			return row;
		});
	}
	/**
	 * Called from applyHiddenAndRefresh, so the menu for the table background tracks the current
	 * subject list after each reload.
	 */
	private void refreshTableContextMenu() {
		tableView.setContextMenu(buildContextMenu(null));
	}
	/**
	 * Assembles the menu: a header item with no action, a subjects submenu with show-all,
	 * hide-all, pin, unpin and the subject grid, and an export submenu for PDF and Word.
	 */
	private ContextMenu buildContextMenu(GradeInflationResult selected) {
		ContextMenu menu = new ContextMenu();
		menu.setAutoHide(true);
		menu.getStyleClass().add("ga-vmenu");
		// Header
		MenuItem viewHeader = new MenuItem("\u0637\u0631\u064a\u0642\u0629 \u0639\u0631\u0636 \u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a");
		// Icons are text labels rendered through icon(), so each glyph shares the ga-icon style
		// and a fixed 22 by 22 size.
		viewHeader.setGraphic(icon("\ud83d\udd01"));
		viewHeader.getStyleClass().add("ga-vmenu-header");
		// Subjects submenu
		Menu subjectsMenu = new Menu("\u0627\u062e\u062a\u064a\u0627\u0631 \u0627\u0644\u0645\u0648\u0627\u062f");
		subjectsMenu.setGraphic(icon("\u2630"));
		MenuItem showAll = new MenuItem("\u0625\u0638\u0647\u0627\u0631 \u0627\u0644\u0643\u0644");
		showAll.setGraphic(icon("\u2713"));
		showAll.setOnAction(e -> showAllSubjects());
		MenuItem hideAll = new MenuItem("\u0625\u062e\u0641\u0627\u0621 \u0627\u0644\u0643\u0644");
		hideAll.setGraphic(icon("\ud83d\udeab"));
		hideAll.setOnAction(e -> hideAllSubjects());
		MenuItem pinNow = new MenuItem("\u062a\u062b\u0628\u064a\u062a \u0627\u0644\u062e\u064a\u0627\u0631\u0627\u062a \u0627\u0644\u062d\u0627\u0644\u064a\u0629");
		pinNow.setGraphic(icon("\ud83d\udccc"));
		pinNow.setOnAction(e -> pinNow());
		MenuItem unpin = new MenuItem("\u0625\u0644\u063a\u0627\u0621 \u0627\u0644\u062a\u062b\u0628\u064a\u062a");
		unpin.setGraphic(icon("\ud83d\udd13"));
		unpin.setOnAction(e -> unpin());
		subjectsMenu.getItems().addAll(
				showAll, hideAll,
				new SeparatorMenuItem(),
				pinNow, unpin,
				new SeparatorMenuItem(),
				createSubjectsGridItem()
				);

		// Export menu
		Menu exportMenu = new Menu("\u062a\u0635\u062f\u064a\u0631");
		exportMenu.setGraphic(icon("\u2399"));
		MenuItem exportPdf = new MenuItem("\u062a\u0635\u062f\u064a\u0631 PDF");
		exportPdf.setGraphic(icon("\u29c9"));
		exportPdf.setOnAction(e -> exportGradeInflationPdf());
		MenuItem exportWord = new MenuItem("\u062a\u0635\u062f\u064a\u0631 Word");
		exportWord.setGraphic(icon("\u270e"));
		exportWord.setOnAction(e -> exportGradeInflationWord());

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
	 * Lays out one toggle cell per subject in two columns inside a scroll pane. Check marks come
	 * from the hidden set read once at build time; each cell then updates its own mark after a
	 * click.
	 */
	private CustomMenuItem createSubjectsGridItem() {
		GridPane grid = new GridPane();
		grid.getStyleClass().add("ga-subjects-grid");
		grid.setHgap(10);
		grid.setVgap(6);
		int colIndex = 0;
		int rowIndex = 0;
		Set<String> hidden = currentHiddenSet();
		// Subjects fill row by row: for five subjects the positions are (0,0), (1,0), (0,1),
		// (1,1), (0,2), as GridPane.add takes column then row.
		for (String subject : subjectsForMenu) {
			Node cell = createSubjectCell(subject, !hidden.contains(subject));
			grid.add(cell, colIndex, rowIndex);
			colIndex++;
			// Wrapping at column 2 fixes the grid at two columns whatever the number of subjects.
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
		// The false argument and setHideOnClick(false) keep the menu open while the user toggles
		// several subjects in a row.
		CustomMenuItem item = new CustomMenuItem(sp, false);
		item.setHideOnClick(false);
		return item;
	}
	/**
	 * One clickable row for a subject: a 14-pixel circle with a check mark that shows when the
	 * subject is visible, laid out right to left so the circle sits at the leading edge.
	 */
	private Node createSubjectCell(String title, boolean visible) {
		Label text = new Label(title);
		text.getStyleClass().add("ga-subject-text");
		Label mark = new Label("\u2713");
		mark.getStyleClass().add("ga-circle-mark");
		mark.setVisible(visible);
		StackPane circle = new StackPane(mark);
		circle.getStyleClass().add("ga-circle");
		// The "on" pseudo-class lets CSS style the circle for visible subjects without swapping
		// style classes.
		final PseudoClass ON = PseudoClass.getPseudoClass("on");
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
		// Clicking toggles the subject through setHidden, which also refreshes the table and
		// cards, and then updates this cell in place.
		cell.setOnMouseClicked(e -> {
			// State is re-read from currentHiddenSet rather than from the mark, so pinned and
			// unpinned modes both toggle correctly.
			boolean isHidden = currentHiddenSet().contains(title);
			// toggle
			setHidden(title, !isHidden);
			// update UI
			boolean newVisible = !currentHiddenSet().contains(title);
			mark.setVisible(newVisible);
			circle.pseudoClassStateChanged(ON, newVisible);
		});
		return cell;
	}
	/**
	 * Wraps a glyph in a fixed-size centered label so menu icons line up regardless of glyph
	 * width.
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
	 * The styled placeholder appears whenever the table has no items, including when every subject
	 * is hidden.
	 */
	private void setupPlaceholder() {
		Label empty = new Label("\u0644\u0627 \u064a\u0648\u062c\u062f \u0628\u064a\u0627\u0646\u0627\u062a \u0644\u0639\u0631\u0636\u0647\u0627");
		empty.setStyle("-fx-font-size: 15px; -fx-text-fill: #b8c2cc; -fx-font-weight: bold;");
		tableView.setPlaceholder(empty);
	}
	/* =========================================================
	 * Filters (Period -> Saf -> Fasel)
	 * ========================================================= */
	private void wireFilters() {
		// Period change: Saf and Fasel lists are reloaded under withFilterUpdate so their
		// selectFirst calls do not trigger nested reloads, then the table loads once.
		periodComboBox.valueProperty().addListener((obs, o, v) -> {
			if (updatingFilters) return;
			// While updatingFilters is true, the listeners on all three combo boxes return early,
			// so programmatic resets here do not each start an analyzer run.
			withFilterUpdate(() -> {
				reloadSafs();
				reloadFasels();
				// Unpinned hidden subjects belong to the previous selection and are dropped;
				// pinned ones persist across filters.
				if (!prefs.getBoolean(pinnedKey(), false)) {
					hiddenTransient.clear();
				}
			});
			// Runs outside withFilterUpdate so it uses the final Saf and Fasel selections.
			loadTableData();
		});
		// Saf change reloads only the Fasel list, since the period stays the same.
		safComboBox.valueProperty().addListener((obs, o, v) -> {
			if (updatingFilters) return;
			withFilterUpdate(() -> {
				reloadFasels();
				if (!prefs.getBoolean(pinnedKey(), false)) {
					hiddenTransient.clear();
				}
			});
			loadTableData();
		});
		// Fasel is the last filter in the chain, so a change only reloads the table and keeps the
		// hidden subjects.
		faselComboBox.valueProperty().addListener((obs, o, v) -> {
			if (updatingFilters) return;
			loadTableData();
		});
	}
	/**
	 * Loads the Saf entries available for the resolved period and selects the first, which the
	 * existing comment marks as the all entry.
	 */
	private void reloadSafs() {
		Integer periodId = currentRealPeriodId();
		safComboBox.getItems().setAll(Saf.loadAvailableWithAll(periodId));
		// Selecting first always resets the Saf choice after a period change, even if the old Saf
		// is still available.
		safComboBox.getSelectionModel().selectFirst();
	}
	/**
	 * Loads Fasel entries for the resolved period and current Saf, selects the first, and disables
	 * the box when no specific Saf is chosen.
	 */
	private void reloadFasels() {
		Integer periodId = currentRealPeriodId();
		Saf saf = safComboBox.getSelectionModel().getSelectedItem();
		// A missing Saf passes null, leaving the choice of Fasel entries to
		// Fasel.loadAvailableWithAll.
		Integer safId = (saf == null ? null : saf.getId());
		faselComboBox.getItems().setAll(Fasel.loadAvailableWithAll(periodId, safId));
		faselComboBox.getSelectionModel().selectFirst();
		// An id of zero or less counts as no Saf, the same rule selectedSafId uses to send null to
		// the analyzer.
		boolean allSafSelected = (saf == null || saf.getId() <= 0);
		faselComboBox.setDisable(allSafSelected);
		if (allSafSelected) {
			faselComboBox.getSelectionModel().selectFirst();
		}
	}
	/* =========================================================
	   Load table data
	   ========================================================= */
	private void loadTableData() {
		// Filter ids resolve to null when the all entry is chosen (id zero or less) or nothing is
		// selected.
		Integer periodId = currentRealPeriodId();
		Integer safId = selectedSafId();
		Integer faselId = selectedFaselId();
		// The last argument is a fixed literal passed with every call; subject filtering is done
		// afterward in applyHiddenAndRefresh, not by the analyzer.
		List<GradeInflationResult> allRows = analyzer.analyze(
				periodId,
				safId,
				faselId,
				"\u0627\u0644\u0643\u0644"
				);
		// Both lists are replaced rather than merged, so the table and subject menu never mix
		// results from two filter states.
		rawRows.clear();
		subjectsForMenu.clear();
		if (allRows != null) {
			for (GradeInflationResult r : allRows) {
				if (r == null) continue;
				rawRows.add(r);
			}
		}
		// The subject list comes from its own query, so the menu can list a subject even when the
		// analyzer returns no row for it.
		subjectsForMenu.addAll(loadSubjectsForMenu(periodId, safId, faselId));
		applyHiddenAndRefresh();
	}
	/**
	 * Rebuilds the visible table from rawRows: rows whose trimmed subject is hidden are skipped,
	 * the rest are copied with new sequence numbers, and the cards and table menu are refreshed.
	 */
	private void applyHiddenAndRefresh() {
		Set<String> hidden = currentHiddenSet();
		List<GradeInflationResult> visible = new ArrayList<>();
		// Numbering restarts at 1 for the visible rows: with rows A, B, C and B hidden, A gets 1
		// and C gets 2, while rawRows keeps its original values.
		int no = 1;
		for (GradeInflationResult r : rawRows) {
			if (r == null) continue;
			// Trimming matches the hidden set, whose entries setHidden and loadSubjectsForMenu
			// both trim; a null subject becomes an empty string and is never hidden.
			String subject = safe(r.getSubjectName()).trim();
			if (hidden.contains(subject)) continue;
			// A new result object is made because only the sequence number changes and rawRows
			// must keep its own numbers for later refreshes.
			visible.add(new GradeInflationResult(
					no++,
					r.getSubjectName(),
					r.getSafName(),
					r.getFaselName(),
					r.getStudentCount(),
					r.getAverage(),
					r.getExcellentRate(),
					r.getHighRate(),
					r.getFullRate(),
					r.getStandardDeviation(),
					r.getPreviousAverage(),
					r.getAverageJump(),
					r.getInflationIndex(),
					r.getStatus(),
					r.getNote()
					));
		}
		// setAll replaces the list in one change, and refresh redraws cells whose values changed
		// even if the list itself looks equal.
		tableView.getItems().setAll(visible);
		tableView.refresh();
		updateCards(visible);
		// Rebuilt last so the menu's subject grid shows the state just applied.
		refreshTableContextMenu();
	}
	/* =========================================================
	   Hidden subjects state
	   ========================================================= */
	private Set<String> currentHiddenSet() {
		// Pinned mode parses the persisted '|'-joined string into a fresh set; a missing or blank
		// value gives an empty set. Both branches return a new set, so callers may change it
		// without side effects.
		if (prefs.getBoolean(pinnedKey(), false)) {
			String raw = prefs.get(hiddenKey(), "");
			Set<String> out = new HashSet<>();
			if (raw != null && !raw.trim().isEmpty()) {
				out.addAll(Arrays.asList(raw.split("\\|")));
			}
			return out;
		}
		// A copy is returned so callers cannot alter hiddenTransient by accident; setHidden edits
		// the field directly when it needs to.
		return new HashSet<>(hiddenTransient);
	}
	/**
	 * Adds or removes one trimmed subject; blank or null names are ignored. In pinned mode the
	 * change is written back to Preferences, otherwise hiddenTransient is changed in place; both
	 * paths end by refreshing the table.
	 */
	private void setHidden(String subject, boolean hide) {
		if (subject == null || subject.trim().isEmpty()) return;
		subject = subject.trim();
		boolean pinned = prefs.getBoolean(pinnedKey(), false);
		// When pinned, this is a fresh copy parsed from Preferences, so savePinnedVisibility below
		// is what makes the change stick; when unpinned, it is the field itself.
		Set<String> hidden = pinned ? currentHiddenSet() : hiddenTransient;
		if (hide) {
			hidden.add(subject);
		} else {
			hidden.remove(subject);
		}
		// Saving also sets the pinned flag to true, which it already is here.
		if (pinned) {
			savePinnedVisibility(hidden);
		}
		applyHiddenAndRefresh();
	}
	/**
	 * Hides every subject in the current menu list; the table then shows only rows whose subject
	 * is not in that list, such as rows with a blank subject.
	 */
	private void hideAllSubjects() {
		boolean pinned = prefs.getBoolean(pinnedKey(), false);
		if (pinned) {
			// Pinned mode replaces the whole stored list, so subjects hidden under other filters
			// and missing from the current menu are no longer stored as hidden.
			Set<String> h = new HashSet<>(subjectsForMenu);
			savePinnedVisibility(h);
		} else {
			hiddenTransient.clear();
			hiddenTransient.addAll(subjectsForMenu);
		}
		applyHiddenAndRefresh();
	}
	/**
	 * Clears the hidden set in whichever mode is active; pinned mode stays pinned with an empty
	 * stored list.
	 */
	private void showAllSubjects() {
		boolean pinned = prefs.getBoolean(pinnedKey(), false);
		if (pinned) {
			// An empty set joins to an empty string, which currentHiddenSet reads back as no
			// hidden subjects.
			savePinnedVisibility(Collections.emptySet());
		} else {
			hiddenTransient.clear();
		}
		applyHiddenAndRefresh();
	}
	/**
	 * Persists the hidden names joined with '|' and switches pinned mode on; every pinned edit
	 * goes through here.
	 */
	private void savePinnedVisibility(Set<String> hidden) {
		prefs.put(hiddenKey(), String.join("|", hidden));
		// Setting the flag after the list means a reader sees pinned mode only once a list has
		// been written.
		prefs.putBoolean(pinnedKey(), true);
	}
	/**
	 * Copies the hidden set currently in effect into Preferences, so the same subjects stay hidden
	 * after later filter changes.
	 */
	private void pinNow() {
		Set<String> hidden = currentHiddenSet();
		savePinnedVisibility(hidden);
		applyHiddenAndRefresh();
	}
	/**
	 * Drops the stored list, returns to transient mode and clears hiddenTransient, so every
	 * subject becomes visible again.
	 */
	private void unpin() {
		prefs.remove(hiddenKey());
		prefs.putBoolean(pinnedKey(), false);
		hiddenTransient.clear();
		applyHiddenAndRefresh();
	}
	/* =========================================================
	   Cards
	   ========================================================= */
	private void updateCards(List<GradeInflationResult> rows) {
		// Empty input shows zeros, sets the status from index 0 and puts every card and value at
		// the low level.
		if (rows == null || rows.isEmpty()) {

			overallIndexLabel.setText("0%");
			averageLabel.setText("0");
			excellentLabel.setText("0%");
			highLabel.setText("0%");

			// An index of 0 is below both thresholds, so the status label gets the third, low
			// text.
			updateOverallStatus(0);

			// No data: reset cards and values to the lowest level
			applyCardLevel(averageCard, 0, 50, 75);
			applyCardLevel(excellentCard, 0, 50, 75);
			applyCardLevel(highCard, 0, 50, 75);
			applyCardLevel(overallIndexCard, 0, 50, 70);
			applyCardLevel(statusCard, 0, 50, 70);

			applyValueLevel(averageLabel, 0, 50, 75);
			applyValueLevel(excellentLabel, 0, 50, 75);
			applyValueLevel(highLabel, 0, 50, 75);
			applyValueLevel(overallIndexLabel, 0, 50, 70);
			applyValueLevel(statusLabel, 0, 50, 70);

			return;
		}

		// Each statistic is averaged with the row's student count as the weight. Rows with index
		// 80 for 10 students and 40 for 30 students give (800 + 1200) / 40 = 50, not the plain
		// mean of 60.
		double totalStudents = 0;
		double weightedIndex = 0;
		double weightedAverage = 0;
		double weightedHigh = 0;
		double weightedFull = 0;

		for (GradeInflationResult r : rows) {
			// Negative counts are clamped to 0 so a bad row cannot subtract weight.
			int count = Math.max(0, r.getStudentCount());
			totalStudents += count;

			weightedIndex += r.getInflationIndex() * count;
			weightedAverage += r.getAverage() * count;
			weightedHigh += r.getHighRate() * count;
			weightedFull += r.getFullRate() * count;
		}

		// All counts being zero leaves every weighted sum at 0, so dividing by 1 instead gives 0
		// rather than NaN.
		if (totalStudents <= 0) {
			totalStudents = 1;
		}

		// The results are weighted means; with percentage inputs they keep the percentage scale
		// that the 50, 70 and 75 limits below assume.
		double indexValue = weightedIndex / totalStudents;
		double averageValue = weightedAverage / totalStudents;
		double highValue = weightedHigh / totalStudents;
		double fullValue = weightedFull / totalStudents;

		// Label names differ from their data: excellentLabel shows the weighted highRate and
		// highLabel the weighted fullRate, matching the card level calls below.
		overallIndexLabel.setText(format1(indexValue) + "%");
		averageLabel.setText(format1(averageValue));
		// The high-rate value is shown here with a percent sign, as in the table's highRate
		// column.
		excellentLabel.setText(format1(highValue) + "%");
		highLabel.setText(format1(fullValue) + "%");

		updateOverallStatus(indexValue);

		// ---- Style cards and values by level (low / medium / high)
		applyCardLevel(averageCard, averageValue, 50, 75);
		applyCardLevel(excellentCard, highValue, 50, 75);
		applyCardLevel(highCard, fullValue, 50, 75);
		applyCardLevel(overallIndexCard, indexValue, 50, 70);
		applyCardLevel(statusCard, indexValue, 50, 70);

		applyValueLevel(averageLabel, averageValue, 50, 75);
		applyValueLevel(excellentLabel, highValue, 50, 75);
		applyValueLevel(highLabel, fullValue, 50, 75);
		applyValueLevel(overallIndexLabel, indexValue, 50, 70);
		applyValueLevel(statusLabel, indexValue, 50, 70);
	}

	/**
	 * Picks one of three status texts from the weighted index: 70 or more, 40 or more, or below.
	 * An index of 50 gets the second text, while the index card and value styles use 50 and 70 as
	 * their limits.
	 */
	private void updateOverallStatus(double overallIndex) {
		if (statusLabel == null) return;

		// The boundaries are inclusive: exactly 70 takes the first text and exactly 40 the second.
		if (overallIndex >= 70) {
			statusLabel.setText("\u0645\u0631\u062a\u0641\u0639");
		} else if (overallIndex >= 40) {
			statusLabel.setText("\u0645\u062a\u0648\u0633\u0637");
		} else {
			statusLabel.setText("\u0645\u0646\u062e\u0641\u0636");
		}
	}
	/* =========================================================
	   DB: subjects list for the menu
	   ========================================================= */
	private List<String> loadSubjectsForMenu(Integer periodId, Integer safId, Integer faselId) {
		// Builds the distinct subject list for the menu from scores of the targeted students,
		// trimmed and sorted by SQL; errors are printed and an empty or partial list is returned.
		List<String> list = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		List<Object> params = new ArrayList<>();
		sb.append("WITH target_summary AS (");
		// With a period, the target is every student summary row in that period, narrowed by the
		// optional Saf and Fasel ids.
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
			// Without a period, each student is paired with the highest period id among summary
			// rows that have scores, so subjects come from each student's own latest scored
			// period.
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
		// Placeholders are added in the same order as params, which the binding loop below relies
		// on.
		sb.append(") ")
		.append("SELECT DISTINCT TRIM(COALESCE(s.subject_name,'')) AS subject_key ")
		.append("FROM target_summary ts ")
		.append("JOIN scores s ON s.period_id = ts.period_id AND s.student_id = ts.student_id ")
		.append("WHERE s.subject_name IS NOT NULL AND TRIM(s.subject_name) <> '' ")
		.append("ORDER BY subject_key");
		// Parameters are bound with setObject in list order, so only the ids chosen above reach
		// the SQL, never string concatenation.
		try (Connection con = SqliteConnection.connect();
				PreparedStatement ps = con.prepareStatement(sb.toString())) {
			int i = 1;
			for (Object o : params) {
				ps.setObject(i++, o);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String subject = safe(rs.getString("subject_key")).trim();
					// The SQL already filters blanks and uses DISTINCT; the null-safe trim and
					// contains check keep the list free of empty and duplicate entries after
					// Java-side trimming too.
					if (!subject.isEmpty() && !list.contains(subject)) {
						list.add(subject);
					}
				}
			}
		} catch (SQLException e) {
			// A failed query leaves the subject menu empty instead of interrupting the table load.
			e.printStackTrace();
		}
		return list;
	}
	/* =========================================================
	   IDs
	   ========================================================= */
	private Integer currentRealPeriodId() {
		// Returns null when nothing is selected or before the combo box is injected.
		Period selected = (periodComboBox == null ? null : periodComboBox.getSelectionModel().getSelectedItem());
		if (selected == null) return null;
		// The whole item list is passed so Period.resolveToRealPeriodId can map the chosen entry,
		// such as the first one that loadWithLastOption adds, to a stored period id.
		return Period.resolveToRealPeriodId(selected.getId(), periodComboBox.getItems());
	}
	/**
	 * Null means no Saf filter: an empty selection or an id of zero or less.
	 */
	private Integer selectedSafId() {
		Saf saf = (safComboBox == null ? null : safComboBox.getSelectionModel().getSelectedItem());
		// Ids of zero or less come from entries that stand for no specific Saf, and the analyzer
		// and SQL take null for them.
		return (saf == null || saf.getId() <= 0) ? null : saf.getId();
	}
	private Integer selectedFaselId() {
		Fasel fasel = (faselComboBox == null ? null : faselComboBox.getSelectionModel().getSelectedItem());
		return (fasel == null || fasel.getId() <= 0) ? null : fasel.getId();
	}
	/**
	 * Runs programmatic combo box changes with the listener guard raised; the finally block lowers
	 * it even if the action throws, otherwise all filters would stop responding.
	 */
	private void withFilterUpdate(Runnable action) {
		updatingFilters = true;
		try {
			action.run();
		} finally {
			// Not reentrant: a nested call would lower the flag while the outer action is still
			// running.
			updatingFilters = false;
		}
	}
	/* =========================================================
	   Stage label
	   ========================================================= */
	private void updateStageLabel() {
		// Reads the school with the highest school_id and its stage name through a left join, so a
		// school without a stage still gives a row with a null stage.
		String sql = "SELECT sc.school_name, sg.stage_name " +
				"FROM schools sc " +
				"LEFT JOIN stages sg ON sg.stage_id = sc.stage_id " +
				"ORDER BY sc.school_id DESC LIMIT 1";
		try (Connection conn = SqliteConnection.connect();
				PreparedStatement ps = conn.prepareStatement(sql);
				ResultSet rs = ps.executeQuery()) {
			if (rs.next()) {
				schoolNameInfo.setText(rs.getString("school_name"));
				String stageName = rs.getString("stage_name");
				// Three stage names stored in English are shown as fixed Arabic labels; any other
				// value is shown as stored, and null as empty.
				if ("Primary".equals(stageName)) {
					stageLabel.setText("\u0627\u0644\u0645\u0631\u062d\u0644\u0629 \u0627\u0644\u0627\u0628\u062a\u062f\u0627\u0626\u064a\u0629");
				} else if ("Middle".equals(stageName)) {
					stageLabel.setText("\u0627\u0644\u0645\u0631\u062d\u0644\u0629 \u0627\u0644\u0645\u062a\u0648\u0633\u0637\u0629");
				} else if ("Secondary".equals(stageName)) {
					stageLabel.setText("\u0627\u0644\u0645\u0631\u062d\u0644\u0629 \u0627\u0644\u062b\u0627\u0646\u0648\u064a\u0629");
				} else {
					// Unknown stage names pass through unchanged, so new stages appear without a
					// code change.
					stageLabel.setText(stageName == null ? "" : stageName);
				}
			} else {
				schoolNameInfo.setText("\u0627\u0633\u0645 \u0627\u0644\u0645\u062f\u0631\u0633\u0629");
				stageLabel.setText("");
			}
		} catch (Exception e) {
			// Any failure, including connection errors, falls back to the same default school text
			// as when no school row exists.
			schoolNameInfo.setText("\u0627\u0633\u0645 \u0627\u0644\u0645\u062f\u0631\u0633\u0629");
			stageLabel.setText("");
			e.printStackTrace();
		}
	}
	/* =========================================================
	   Small utils
	   ========================================================= */
	private String format1(double value) {
		// Values within 0.05 of a whole number print without decimals: 72.96 gives "73", 72.94
		// gives "72.9", and 5.0 gives "5".
		if (Math.abs(value - Math.round(value)) < 0.05) {
			return String.valueOf(Math.round(value));
		}
		// Locale.US fixes the decimal separator as a dot whatever the system locale.
		return String.format(Locale.US, "%.1f", value);
	}
	/**
	 * Normalizes a Saf name for display: trims, collapses inner whitespace, drops a leading
	 * five-character word-and-space prefix, and rewrites one of three trailing words into the same
	 * word with an extra two-character prefix.
	 */
	private String formatSafName(String value) {
		if (value == null) return "";
		String formatted = value.trim().replaceAll("\\s+", " ");
		// substring(5) removes exactly the four-letter prefix word and the space tested by
		// startsWith.
		if (formatted.startsWith("\u0627\u0644\u0635\u0641 ")) formatted = formatted.substring(5).trim();
		// Only the first matching suffix is rewritten, and the suffix length is taken from the
		// same literal so the cut always matches.
		if (formatted.endsWith(" \u0645\u062a\u0648\u0633\u0637")) {
			formatted = formatted.substring(0, formatted.length() - " \u0645\u062a\u0648\u0633\u0637".length()).trim() + " \u0627\u0644\u0645\u062a\u0648\u0633\u0637";
		} else if (formatted.endsWith(" \u0627\u0628\u062a\u062f\u0627\u0626\u064a")) {
			formatted = formatted.substring(0, formatted.length() - " \u0627\u0628\u062a\u062f\u0627\u0626\u064a".length()).trim() + " \u0627\u0644\u0627\u0628\u062a\u062f\u0627\u0626\u064a";
		} else if (formatted.endsWith(" \u062b\u0627\u0646\u0648\u064a")) {
			formatted = formatted.substring(0, formatted.length() - " \u062b\u0627\u0646\u0648\u064a".length()).trim() + " \u0627\u0644\u062b\u0627\u0646\u0648\u064a";
		}
		return formatted;
	}
	/**
	 * Normalizes a Fasel name the same way: trims, collapses whitespace and removes a leading
	 * six-character prefix (five letters and a space).
	 */
	private String formatFaselName(String value) {
		if (value == null) return "";
		String formatted = value.trim().replaceAll("\\s+", " ");
		// The prefix is removed only when followed by a space, so a name that is just the bare
		// word is kept.
		if (formatted.startsWith("\u0627\u0644\u0641\u0635\u0644 ")) {
			formatted = formatted.substring(6).trim();
		}
		return formatted;
	}
	/************** for exporting **************/
	private static class SchoolInfo {
		/**
		 * Fields start as empty strings, though loadSchoolInfo may overwrite them with null column
		 * values; builders wrap them in safe().
		 */
		String adminName = "";
		String schoolName = "";
		String academicYear ="";
	}


	/**
	 * Like Runnable but allowed to throw checked exceptions, so export code can run inside a Task
	 * whose call() propagates them to onFailed.
	 */
	@FunctionalInterface
	private interface ThrowingRunnable {
		void run() throws Exception;
	}

	/**
	 * Builds the report data on the FX thread, asks for a target file, then writes the PDF in the
	 * background. Errors before the background step are shown directly; later errors go through
	 * the task's failure handler.
	 */
	private void exportGradeInflationPdf() {
		try {
			SchoolInfo si = loadSchoolInfo();
			// Data is built before the dialog so the rows and filter labels are captured from the
			// table as they are at the moment export is chosen.
			GradeInflationPdf.ReportData d = buildPdfReportData(si);
			FileChooser fc = new FileChooser();
			fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF (*.pdf)", "*.pdf"));
			fc.setInitialFileName(safeExportFileName(buildPdfExportBaseName()) + ".pdf");
			// Cancelling the dialog returns null and ends the export without a message.
			File chosen = fc.showSaveDialog(tableView.getScene().getWindow());
			if (chosen == null) return;
			// The extension check ignores case, so "Report.PDF" is kept while "report" becomes
			// "report.pdf".
			if (!chosen.getName().toLowerCase(Locale.ROOT).endsWith(".pdf")) {
				chosen = new File(chosen.getAbsolutePath() + ".pdf");
			}
			final File finalChosen = chosen;
			// Writing to a temporary sibling and moving it afterward means an existing file at the
			// target is only replaced once a complete file exists.
			runExportWithLoading("\u062c\u0627\u0631\u064a \u062a\u0635\u062f\u064a\u0631 PDF...", () -> {
				File tmp = tempSibling(finalChosen);
				GradeInflationPdf.exportPdf(tmp, d, true);
				moveTempToTargetOrAlt(tmp, finalChosen);
			});
		} catch (Exception ex) {
			// Also catches failures from loadSchoolInfo's callers and the file dialog, showing the
			// exception message in the dashboard warning.
			ex.printStackTrace();
			showWarningMessage("\u062a\u0639\u0630\u0631 \u0625\u0643\u0645\u0627\u0644 \u0627\u0644\u062a\u0635\u062f\u064a\u0631", ex.getMessage());
		}
	}

	/**
	 * Same flow as the PDF export, with a .docx filter, the shared base name and Word report data.
	 */
	private void exportGradeInflationWord() {
		try {
			SchoolInfo si = loadSchoolInfo();
			// Word data keeps the full subject names, while the PDF data swaps in nicknames.
			GradeInflationWord.ReportData d = buildWordReportData(si);
			FileChooser fc = new FileChooser();
			fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Word (*.docx)", "*.docx"));
			fc.setInitialFileName(safeExportFileName(buildExportBaseName()) + ".docx");
			File chosen = fc.showSaveDialog(tableView.getScene().getWindow());
			if (chosen == null) return;
			if (!chosen.getName().toLowerCase(Locale.ROOT).endsWith(".docx")) {
				chosen = new File(chosen.getAbsolutePath() + ".docx");
			}
			final File finalChosen = chosen;
			runExportWithLoading("\u062c\u0627\u0631\u064a \u062a\u0635\u062f\u064a\u0631 Word...", () -> {
				File tmp = tempSibling(finalChosen);
				GradeInflationWord.exportWord(tmp, d, true);
				moveTempToTargetOrAlt(tmp, finalChosen);
			});
		} catch (Exception ex) {
			ex.printStackTrace();
			showWarningMessage("\u062a\u0639\u0630\u0631 \u0625\u0643\u0645\u0627\u0644 \u0627\u0644\u062a\u0635\u062f\u064a\u0631", ex.getMessage());
		}
	}

	/**
	 * Builds the PDF model: a two-line title, HTML right and left header blocks, the shared meta
	 * map and a copy of each visible row with its subject replaced by its export label.
	 */
	private GradeInflationPdf.ReportData buildPdfReportData(SchoolInfo si) {
		GradeInflationPdf.ReportData data = new GradeInflationPdf.ReportData();

		// Header
		data.header.title = buildReportTitle(si);
		// Header lines are joined with <br> because the PDF header fields take HTML; null school
		// values become empty strings.
		data.header.rightHeaderHtml =
				"\u0627\u0644\u0645\u0645\u0644\u0643\u0629 \u0627\u0644\u0639\u0631\u0628\u064a\u0629 \u0627\u0644\u0633\u0639\u0648\u062f\u064a\u0629<br>" +
						"\u0648\u0632\u0627\u0631\u0629 \u0627\u0644\u062a\u0639\u0644\u064a\u0645<br>" +
						safe(si.adminName) + "<br>" +
						safe(si.schoolName);

		data.header.leftHeaderHtml =
				"\u0627\u0644\u0631\u0642\u0645: .......<br>" +
						"\u0627\u0644\u062a\u0627\u0631\u064a\u062e: .....<br>" +
						"\u0627\u0644\u0645\u0631\u0641\u0642\u0627\u062a: ....";

		// Meta
		data.meta.putAll(buildExportMeta(si));

		// Labels are looked up in one query for all visible subjects instead of one query per row.
		Map<String, String> exportSubjectLabels = buildExportSubjectLabelMap(extractSubjectsForExport());

		// Rows
		for (GradeInflationResult r : tableView.getItems()) {
			if (r == null) continue;

			// Rows are copied rather than edited so the on-screen items keep their full subject
			// names.
			data.rows.add(new GradeInflationResult(
					r.getNo(),
					getExportSubjectLabel(r.getSubjectName(), exportSubjectLabels),
					r.getSafName(),
					r.getFaselName(),
					r.getStudentCount(),
					r.getAverage(),
					r.getExcellentRate(),
					r.getHighRate(),
					r.getFullRate(),
					r.getStandardDeviation(),
					r.getPreviousAverage(),
					r.getAverageJump(),
					r.getInflationIndex(),
					r.getStatus(),
					r.getNote()
					));
		}

		return data;
	}

	/**
	 * Builds the Word model from the same title and meta as the PDF, with separate admin and
	 * school fields.
	 */
	private GradeInflationWord.ReportData buildWordReportData(SchoolInfo si) {
		GradeInflationWord.ReportData data = new GradeInflationWord.ReportData();

		data.title = buildReportTitle(si);
		data.adminName = safe(si.adminName);
		data.schoolName = safe(si.schoolName);

		data.meta.putAll(buildExportMeta(si));

		// Rows are passed as they are shown in the table
		data.rows.addAll(new ArrayList<>(tableView.getItems()));

		return data;
	}

	/**
	 * Collects the trimmed, non-empty subject names of the visible rows in table order; duplicates
	 * remain and are removed by buildExportSubjectLabelMap.
	 */
	private List<String> extractSubjectsForExport() {
		List<String> subjects = new ArrayList<>();
		for (var row : tableView.getItems()) {
			if (row == null) continue;
			String subject = row.getSubjectName();
			if (subject == null) continue;
			subject = subject.trim();
			if (!subject.isEmpty()) {
				subjects.add(subject);
			}
		}
		return subjects;
	}

	/**
	 * Maps each distinct trimmed subject to its nickname from the scores table, falling back to
	 * the name itself when the nickname is blank, the subject is missing or the query fails.
	 */
	private Map<String, String> buildExportSubjectLabelMap(List<String> subjects) {
		Map<String, String> labels = new HashMap<>();
		if (subjects == null || subjects.isEmpty()) return labels;

		// LinkedHashSet removes duplicates while keeping order, so placeholders and bound values
		// line up: ["Math ", " Math", "Art"] becomes {Math, Art} and two placeholders "?, ?".
		LinkedHashSet<String> uniqueSubjects = new LinkedHashSet<>();
		for (String subject : subjects) {
			if (subject == null) continue;
			String trimmed = subject.trim();
			if (trimmed.isEmpty()) continue;
			uniqueSubjects.add(trimmed);
		}

		if (uniqueSubjects.isEmpty()) return labels;

		// The IN list needs one '?' per value, since a single placeholder cannot take a list.
		StringJoiner placeholders = new StringJoiner(", ");
		for (int i = 0; i < uniqueSubjects.size(); i++) placeholders.add("?");

		// Grouping by the trimmed name without an aggregate lets SQLite take the nickname from one
		// row of each group, so differing nicknames for one subject give just one of them.
		String sql =
				"SELECT " +
						"TRIM(COALESCE(subject_name, '')) AS subject_name, " +
						"TRIM(COALESCE(subject_nickname, '')) AS subject_nickname " +
						"FROM scores " +
						"WHERE TRIM(COALESCE(subject_name, '')) IN (" + placeholders + ") " +
						"GROUP BY TRIM(COALESCE(subject_name, ''))";

		try (Connection con = SqliteConnection.connect();
				PreparedStatement ps = con.prepareStatement(sql)) {

			int idx = 1;
			for (String subject : uniqueSubjects) {
				ps.setString(idx++, subject);
			}

			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String subjectName = rs.getString("subject_name");
					if (subjectName == null) continue;

					subjectName = subjectName.trim();
					if (subjectName.isEmpty()) continue;

					String nickname = rs.getString("subject_nickname");
					if (nickname != null) {
						nickname = nickname.trim();
					}

					// A blank nickname maps the subject to its own name, the same result as the
					// fallback loop below.
					labels.put(subjectName, (nickname != null && !nickname.isEmpty()) ? nickname : subjectName);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// Subjects the query did not return, or every subject after an SQL error, map to
		// themselves, so lookups always find a label.
		for (String subject : uniqueSubjects) {
			labels.putIfAbsent(subject, subject);
		}

		return labels;
	}

	/**
	 * Resolves the export label for a row's subject: null or blank names give an empty string, a
	 * null map or missing entry gives the trimmed name, otherwise the trimmed label.
	 */
	private String getExportSubjectLabel(String subjectName, Map<String, String> exportSubjectLabels) {
		if (subjectName == null) {
			return "";
		}

		String key = subjectName.trim();
		if (key.isEmpty()) {
			return "";
		}

		if (exportSubjectLabels == null) {
			return key;
		}

		String label = exportSubjectLabels.get(key);
		// A blank label falls back to the key so an export never shows an empty subject cell for a
		// named subject.
		return (label == null || label.trim().isEmpty()) ? key : label.trim();
	}

	/**
	 * LinkedHashMap keeps insertion order, so the exporters receive the meta entries in the order
	 * written here.
	 */
	private LinkedHashMap<String, String> buildExportMeta(SchoolInfo si) {
		LinkedHashMap<String, String> meta = new LinkedHashMap<>();
		meta.put("\u0625\u062f\u0627\u0631\u0629 \u0627\u0644\u062a\u0639\u0644\u064a\u0645", safe(si.adminName));
		meta.put("\u0627\u0633\u0645 \u0627\u0644\u0645\u062f\u0631\u0633\u0629", safe(si.schoolName));
		meta.put("\u0627\u0644\u0641\u062a\u0631\u0629", selectedText(periodComboBox == null ? null : periodComboBox.getValue()));
		meta.put("\u0627\u0644\u0635\u0641", selectedText(safComboBox == null ? null : safComboBox.getValue()));
		meta.put("\u0627\u0644\u0641\u0635\u0644", selectedText(faselComboBox == null ? null : faselComboBox.getValue()));
		meta.put("\u0627\u0644\u0645\u0627\u062f\u0629", selectedSubjectsText());
		// The record count is the number of visible rows after hiding, not the analyzer's full
		// result count.
		meta.put("\u0639\u062f\u062f \u0627\u0644\u0633\u062c\u0644\u0627\u062a", String.valueOf(tableView.getItems() == null ? 0 : tableView.getItems().size()));
		return meta;
	}

	/**
	 * Shows a small window-modal progress window owned by the main window; it cannot be closed by
	 * the user and stays open until the export task closes it.
	 */
	private Stage showLoading(Window owner, String message) {
		ProgressIndicator pi = new ProgressIndicator();
		pi.setPrefSize(70, 70);

		Label msg = new Label(message);
		msg.setStyle("-fx-font-size: 15px; -fx-text-fill: #333;");

		VBox box = new VBox(14, pi, msg);
		box.setPadding(new Insets(18));
		box.setAlignment(Pos.CENTER);
		box.setStyle(
				"-fx-background-color: white;" +
						" -fx-background-radius: 12;" +
						" -fx-border-color: #D6DFEA;" +
						" -fx-border-radius: 12;"
				);

		StackPane root = new StackPane(box);
		root.setPadding(new Insets(10));
		root.setStyle("-fx-background-color: rgba(0,0,0,0.12);");

		Stage st = new Stage();
		// Setting the owner before showing is required for WINDOW_MODAL to block input to that
		// window.
		st.initOwner(owner);

		// Copying the owner's icons is best-effort, and any failure there is ignored so the export
		// continues.
		try {
			if (owner instanceof Stage) {
				st.getIcons().addAll(((Stage) owner).getIcons());
			}
		} catch (Exception ignored) {
		}

		st.initModality(Modality.WINDOW_MODAL);
		st.setResizable(false);
		st.setTitle("\u062a\u0635\u062f\u064a\u0631");
		st.setScene(new Scene(root));
		st.setWidth(360);
		st.setHeight(220);
		// Consuming the close request keeps the user from dismissing the window while the task is
		// still running.
		st.setOnCloseRequest(event -> event.consume());
		st.show();
		return st;
	}

	/**
	 * Shows the loading window, then runs the action in a JavaFX Task on a new thread; the success
	 * and failure handlers run on the FX thread, close the window and report errors.
	 */
	private void runExportWithLoading(String message, ThrowingRunnable action) {
		Window owner = tableView.getScene().getWindow();
		Stage loading = showLoading(owner, message);

		// call() runs off the FX thread, so the action must not touch UI nodes; the export data is
		// built beforehand for that reason.
		Task<Void> task = new Task<>() {
			@Override
			protected Void call() throws Exception {
				action.run();
				return null;
			}
		};

		// Success only closes the window; no confirmation message is shown.
		task.setOnSucceeded(event -> loading.close());

		// A failure closes the window first and then shows the exception message, or a fixed
		// fallback text when no exception is set.
		task.setOnFailed(event -> {
			loading.close();
			Throwable ex = task.getException();
			if (ex != null) {
				ex.printStackTrace();
			}
			showWarningMessage(
					"\u062a\u0639\u0630\u0631 \u0625\u0643\u0645\u0627\u0644 \u0627\u0644\u062a\u0635\u062f\u064a\u0631",
					ex == null ? "\u062d\u062f\u062b \u062e\u0637\u0623 \u0623\u062b\u0646\u0627\u0621 \u0627\u0644\u062a\u0635\u062f\u064a\u0631." : ex.getMessage()
					);
		});

		// A named thread makes the export easy to spot in thread dumps.
		Thread th = new Thread(task, "grade-inflation-export-task");
		// A daemon thread does not keep the JVM alive if the application exits during an export.
		th.setDaemon(true);
		th.start();
	}

	/**
	 * Makes a temporary name next to the target: "report.pdf" becomes "report__tmp__<millis>.pdf"
	 * in the same directory, and a name without a dot gets the marker at the end.
	 */
	private static File tempSibling(File target) {
		File dir = target.getParentFile();
		String name = target.getName();
		int dot = name.lastIndexOf('.');
		String base = (dot >= 0) ? name.substring(0, dot) : name;
		String ext = (dot >= 0) ? name.substring(dot) : "";
		// Staying in the target's directory keeps the temp file on the same file store, which an
		// atomic move needs.
		return new File(dir, base + "__tmp__" + System.currentTimeMillis() + ext);
	}

	/**
	 * Alternative name with a numbered suffix before the extension: "report.pdf" and 2 give
	 * "report (2).pdf".
	 */
	private static File withSuffix(File target, int n) {
		File dir = target.getParentFile();
		String name = target.getName();
		int dot = name.lastIndexOf('.');
		String base = (dot >= 0) ? name.substring(0, dot) : name;
		String ext = (dot >= 0) ? name.substring(dot) : "";
		// lastIndexOf splits at the final dot, so "a.b.pdf" keeps "a.b" as its base.
		return new File(dir, base + " (" + n + ")" + ext);
	}

	/**
	 * Moves the finished temp file onto the target, or onto the first of "name (1)" to "name (20)"
	 * that accepts it, and returns the file used. If every move fails, the first exception is
	 * rethrown and the temp file stays in place.
	 */
	private static File moveTempToTargetOrAlt(File tmp, File target) throws Exception {
		Path src = tmp.toPath();
		Path dst = target.toPath();

		// The first attempt can fail when the target is open in another program; alternatives let
		// the export still succeed under a nearby name.
		try {
			Files.move(
					src,
					dst,
					StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE
					);
			return target;
		} catch (Exception first) {
			// Each alternative is tried with the same options, and failures are ignored until the
			// last one.
			for (int i = 1; i <= 20; i++) {
				File alt = withSuffix(target, i);
				try {
					Files.move(
							src,
							alt.toPath(),
							StandardCopyOption.REPLACE_EXISTING,
							StandardCopyOption.ATOMIC_MOVE
							);
					return alt;
				} catch (Exception ignored) {
				}
			}
			// Rethrowing the first error reports why the requested name failed rather than why the
			// twentieth alternative failed.
			throw first;
		}
	}

	/**
	 * Reads the school with the highest school_id; on no row or an SQL error, the fields keep
	 * their empty defaults.
	 */
	private SchoolInfo loadSchoolInfo() {

		SchoolInfo si = new SchoolInfo();

		// The department column is aliased, and the alias is what the getString call reads.
		String sql =
				"SELECT department AS education_department, school_name, academic_year " +
						"FROM schools ORDER BY school_id DESC LIMIT 1";

		try (Connection con = SqliteConnection.connect();
				PreparedStatement ps = con.prepareStatement(sql);
				ResultSet rs = ps.executeQuery()) {

			// Column values may be null, and every user of SchoolInfo wraps them in safe().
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
	 * Builds the two-line report title: semester, period and academic year on the first line, Saf
	 * and Fasel on the second, using a shared fallback word for any missing filter part.
	 */
	private String buildReportTitle(SchoolInfo si) {

		// A null SchoolInfo or academic year gives an empty year rather than the text "null".
		String year =
				si == null ? "" :
					si.academicYear == null ? "" : si.academicYear.trim();

		// Turns a combo value into title text, mapping null, blank and the parenthesized form of
		// the fallback word to the bare fallback word.
		Function<Object, String> selTitle = (v) -> {
			String s = selectedText(v);
			if (s == null) return "\u0627\u0644\u0643\u0644";
			s = s.trim();
			return s.equals("(\u0627\u0644\u0643\u0644)") ? "\u0627\u0644\u0643\u0644" : s;
		};

		Function<String, String> clean = (s) -> {
			if (s == null) return "\u0627\u0644\u0643\u0644";
			s = s.trim();
			return s.isEmpty() ? "\u0627\u0644\u0643\u0644" : s;
		};

		// Strips two fixed words from the semester part, falling back to the whole string if
		// nothing is left, then maps either spelling of one ordinal or a second ordinal to a fixed
		// word; other text is returned as is.
		Function<String, String> extractSemester = (s) -> {
			s = clean.apply(s);
			if ("\u0627\u0644\u0643\u0644".equals(s)) return "\u0627\u0644\u0643\u0644";

			// replace removes every occurrence, so the test below sees only the remaining word.
			String t = s.replace("\u0627\u0644\u0641\u0635\u0644", "").replace("\u0627\u0644\u062f\u0631\u0627\u0633\u064a", "").trim();
			if (t.isEmpty()) t = s.trim();

			if (t.contains("\u0627\u0644\u0623\u0648\u0644") || t.contains("\u0627\u0644\u0627\u0648\u0644")) return "\u0627\u0644\u0623\u0648\u0644";
			if (t.contains("\u0627\u0644\u062b\u0627\u0646\u064a")) return "\u0627\u0644\u062b\u0627\u0646\u064a";

			return t;
		};

		// Same approach for the period part: one word is removed, then three groups of spellings
		// are tested in order, so the first matching group wins and text matching none is returned
		// trimmed.
		Function<String, String> extractPeriod = (s) -> {
			s = clean.apply(s);
			if ("\u0627\u0644\u0643\u0644".equals(s)) return "\u0627\u0644\u0643\u0644";

			String t = s.replace("\u0627\u0644\u0641\u062a\u0631\u0629", "").trim();
			if (t.isEmpty()) t = s.trim();

			// Each group includes the shorter spelling, so a name containing the longer form
			// already matches on the shorter one.
			if (t.contains("\u0627\u0644\u0623\u0648\u0644\u0649") || t.contains("\u0627\u0644\u0627\u0648\u0644\u0649") || t.contains("\u0627\u0644\u0623\u0648\u0644") || t.contains("\u0627\u0644\u0627\u0648\u0644")) return "\u0627\u0644\u0623\u0648\u0644\u0649";
			if (t.contains("\u0627\u0644\u062b\u0627\u0646\u064a\u0629") || t.contains("\u0627\u0644\u062b\u0627\u0646\u064a")) return "\u0627\u0644\u062b\u0627\u0646\u064a\u0629";
			if (t.contains("\u0627\u0644\u0646\u0647\u0627\u0626\u064a\u0629") || t.contains("\u0627\u0644\u0646\u0647\u0627\u0626\u064a") || t.contains("\u0627\u0644\u062b\u0627\u0644\u062b\u0629") || t.contains("\u0627\u0644\u062b\u0627\u0644\u062b")) return "\u0627\u0644\u0646\u0647\u0627\u0626\u064a\u0629";

			return t;
		};

		Function<String, String> extractSaf = (s) -> {
			s = clean.apply(s);
			if ("\u0627\u0644\u0643\u0644".equals(s)) return "\u0627\u0644\u0643\u0644";

			String t = s.replace("\u0627\u0644\u0635\u0641", "").trim();
			return t.isEmpty() ? s.trim() : t;
		};

		Function<String, String> extractFasel = (s) -> {
			s = clean.apply(s);
			if ("\u0627\u0644\u0643\u0644".equals(s)) return "\u0627\u0644\u0643\u0644";

			String t = s.replace("\u0627\u0644\u0641\u0635\u0644", "").trim();
			return t.isEmpty() ? s.trim() : t;
		};

		Integer effectivePeriodId = currentRealPeriodId();

		// The resolved period id decides the label; a null id becomes 0, and loadPeriodNameById
		// returns an empty name for it.
		String periodTxt = arabicPeriodLabel(
				effectivePeriodId == null ? 0 : effectivePeriodId,
				loadPeriodNameById(effectivePeriodId)
				);

		String semesterVal = "\u0627\u0644\u0643\u0644";
		String periodVal = "\u0627\u0644\u0643\u0644";

		// Without a period, arabicPeriodLabel returns an empty string, which differs from the
		// fallback word; splitting it gives one empty part, which clean turns back into the
		// fallback word.
		if (!"\u0627\u0644\u0643\u0644".equals(periodTxt)) {

			// For ids 1 to 6 the label is two parts joined by " - ", so parts[0] holds the
			// semester and parts[1] the period.
			String[] parts = periodTxt.split("-");

			// A label with no hyphen, such as a raw period name, is given whole to both
			// extractors, each picking out its own keyword.
			if (parts.length >= 2) {
				semesterVal = extractSemester.apply(parts[0]);
				periodVal = extractPeriod.apply(parts[1]);
			} else {
				semesterVal = extractSemester.apply(periodTxt);
				periodVal = extractPeriod.apply(periodTxt);
			}
		}

		// The Saf value is combined from selTitle and extractSaf, so all entries and blanks show
		// the fallback word and a leading prefix word is removed.
		String safVal =
				extractSaf.apply(
						selTitle.apply(safComboBox == null ? null : safComboBox.getValue())
						);

		String faselVal =
				extractFasel.apply(
						selTitle.apply(faselComboBox == null ? null : faselComboBox.getValue())
						);

		// Left-to-right marks around the year keep its digits and separators in order inside the
		// right-to-left title.
		String line1 =
				"\u0627\u0644\u0641\u0635\u0644 \u0627\u0644\u062f\u0631\u0627\u0633\u064a (" + semesterVal + ") - " +
						"\u0627\u0644\u0641\u062a\u0631\u0629 (" + periodVal + ") - " +
						"\u0627\u0644\u0639\u0627\u0645 \u200E" + year + "\u200E";

		String line2 =
				"\u0627\u0644\u0635\u0641 (" + safVal + ") - " +
						"\u0627\u0644\u0641\u0635\u0644 (" + faselVal + ")";

		// The newline splits the title into the two lines the exporters receive in one string.
		return line1 + "\n" + line2;
	}

	/**
	 * PDF and Word exports share the same suggested file name through this call.
	 */
	private String buildPdfExportBaseName() {
		return buildExportBaseName();
	}

	/**
	 * Builds the suggested export file name from a fixed prefix plus semester, period, Saf and
	 * Fasel, each separated by " - "; safeExportFileName cleans it afterward.
	 */
	private String buildExportBaseName() {

		// Unlike the title's clean, this one also maps the parenthesized fallback word, so raw
		// combo text can be passed in directly.
		Function<String, String> clean = (s) -> {
			if (s == null) return "\u0627\u0644\u0643\u0644";
			s = s.trim();
			if ("(\u0627\u0644\u0643\u0644)".equals(s)) return "\u0627\u0644\u0643\u0644";
			return s.isEmpty() ? "\u0627\u0644\u0643\u0644" : s;
		};

		// Returns a full phrase rather than a bare ordinal, so the file name reads without the
		// title's parentheses; an unmatched value keeps the prefix word followed by the leftover
		// text.
		Function<String, String> extractSemester = (s) -> {
			s = clean.apply(s);
			if ("\u0627\u0644\u0643\u0644".equals(s)) return "\u0627\u0644\u0643\u0644";

			String t = s.replace("\u0627\u0644\u0641\u0635\u0644", "").replace("\u0627\u0644\u062f\u0631\u0627\u0633\u064a", "").trim();

			if (t.contains("\u0627\u0644\u0623\u0648\u0644") || t.contains("\u0627\u0644\u0627\u0648\u0644"))
				return "\u0627\u0644\u0641\u0635\u0644 \u0627\u0644\u062f\u0631\u0627\u0633\u064a \u0627\u0644\u0623\u0648\u0644";

			if (t.contains("\u0627\u0644\u062b\u0627\u0646\u064a"))
				return "\u0627\u0644\u0641\u0635\u0644 \u0627\u0644\u062f\u0631\u0627\u0633\u064a \u0627\u0644\u062b\u0627\u0646\u064a";

			return "\u0627\u0644\u0641\u0635\u0644 \u0627\u0644\u062f\u0631\u0627\u0633\u064a " + t;
		};

		// Tests spellings for four period names, then falls back to digits, and only then to the
		// prefix word plus the leftover text.
		Function<String, String> extractPeriod = (s) -> {
			s = clean.apply(s);
			if ("\u0627\u0644\u0643\u0644".equals(s)) return "\u0627\u0644\u0643\u0644";

			String t = s.replace("\u0627\u0644\u0641\u062a\u0631\u0629", "").trim();

			if (t.contains("\u0627\u0644\u0623\u0648\u0644\u0649") || t.contains("\u0627\u0644\u0627\u0648\u0644\u0649")
					|| t.contains("\u0627\u0644\u0623\u0648\u0644") || t.contains("\u0627\u0644\u0627\u0648\u0644"))
				return "\u0627\u0644\u0641\u062a\u0631\u0629 \u0627\u0644\u0623\u0648\u0644\u0649";

			if (t.contains("\u0627\u0644\u062b\u0627\u0646\u064a\u0629") || t.contains("\u0627\u0644\u062b\u0627\u0646\u064a"))
				return "\u0627\u0644\u0641\u062a\u0631\u0629 \u0627\u0644\u062b\u0627\u0646\u064a\u0629";

			if (t.contains("\u0627\u0644\u062b\u0627\u0644\u062b\u0629") || t.contains("\u0627\u0644\u062b\u0627\u0644\u062b"))
				return "\u0627\u0644\u0641\u062a\u0631\u0629 \u0627\u0644\u062b\u0627\u0644\u062b\u0629";

			if (t.contains("\u0627\u0644\u0646\u0647\u0627\u0626\u064a\u0629") || t.contains("\u0627\u0644\u0646\u0647\u0627\u0626\u064a"))
				return "\u0627\u0644\u0641\u062a\u0631\u0629 \u0627\u0644\u0646\u0647\u0627\u0626\u064a\u0629";

			// All digits are joined before comparison: "2" maps to the second period, while "12"
			// matches none and falls through to the generic phrase.
			String n = t.replaceAll("[^0-9]", "").trim();
			if (!n.isEmpty()) {
				if ("1".equals(n)) return "\u0627\u0644\u0641\u062a\u0631\u0629 \u0627\u0644\u0623\u0648\u0644\u0649";
				if ("2".equals(n)) return "\u0627\u0644\u0641\u062a\u0631\u0629 \u0627\u0644\u062b\u0627\u0646\u064a\u0629";
				if ("3".equals(n)) return "\u0627\u0644\u0641\u062a\u0631\u0629 \u0627\u0644\u062b\u0627\u0644\u062b\u0629";
			}

			return "\u0627\u0644\u0641\u062a\u0631\u0629 " + t;
		};

		Function<String, String> extractSaf = (s) -> {
			s = clean.apply(s);
			if ("\u0627\u0644\u0643\u0644".equals(s)) return "\u0627\u0644\u0643\u0644";

			String t = s.replace("\u0627\u0644\u0635\u0641", "").trim();
			return t.isEmpty() ? s.trim() : t;
		};

		Function<String, String> extractFasel = (s) -> {
			s = clean.apply(s);
			if ("\u0627\u0644\u0643\u0644".equals(s)) return "\u0627\u0644\u0643\u0644";

			String t = s.replace("\u0627\u0644\u0641\u0635\u0644", "").trim();
			return t.isEmpty() ? s.trim() : t;
		};

		Integer effectivePeriodId = currentRealPeriodId();

		String periodTxt = arabicPeriodLabel(
				effectivePeriodId == null ? 0 : effectivePeriodId,
						loadPeriodNameById(effectivePeriodId)
				);

		String semesterVal = "\u0627\u0644\u0643\u0644";
		String periodVal = "\u0627\u0644\u0643\u0644";

		if (!"\u0627\u0644\u0643\u0644".equals(periodTxt)) {

			String[] parts = periodTxt.split("-");

			if (parts.length >= 2) {
				semesterVal = extractSemester.apply(parts[0]);
				periodVal = extractPeriod.apply(parts[1]);
			} else {
				semesterVal = extractSemester.apply(periodTxt);
				periodVal = extractPeriod.apply(periodTxt);
			}
		}

		// clean runs twice, once here and once inside extractSaf, which gives the same result
		// since its output is already trimmed.
		String safVal = extractSaf.apply(
				clean.apply(selectedText(safComboBox == null ? null : safComboBox.getValue()))
				);

		String faselVal = extractFasel.apply(
				clean.apply(selectedText(faselComboBox == null ? null : faselComboBox.getValue()))
				);

		// The parts may contain characters such as ':' or '/', which safeExportFileName replaces
		// before the name reaches the file dialog.
		return "\u062a\u062d\u0644\u064a\u0644 \u062a\u0636\u062e\u0645 \u0627\u0644\u062f\u0631\u062c\u0627\u062a"
				+ " - " + semesterVal
				+ " - " + periodVal
				+ " - " + safVal
				+ " - " + faselVal;
	}

	/**
	 * Returns the given period id, or else the highest period_id in student_summary for the
	 * optional Saf and Fasel filters; null when no row matches or the query fails.
	 */
	private Integer resolveEffectivePeriodId(Integer uiPeriodId, Integer safId, Integer faselId) {

		// A period chosen in the UI always wins, and the database is not queried.
		if (uiPeriodId != null) {
			return uiPeriodId;
		}

		StringBuilder sql = new StringBuilder();
		List<Object> params = new ArrayList<>();

		// WHERE 1=1 lets each optional filter be appended with AND whether or not another filter
		// came before it.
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
			for (Object p : params) {
				ps.setObject(i++, p);
			}

			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					int id = rs.getInt("last_period_id");
					// MAX over no rows yields SQL NULL, which getInt reads as 0; wasNull turns
					// that case into null.
					return rs.wasNull() ? null : id;
				}
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Reads a period's trimmed name; null and 0 ids skip the query, and a missing row or SQL error
	 * gives an empty string.
	 */
	private String loadPeriodNameById(Integer periodId) {

		if (periodId == null || periodId == 0) {
			return "";
		}

		String sql =
				"SELECT period_name FROM periods WHERE period_id = ? LIMIT 1";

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
	 * Gives a two-part Arabic period label: ids 1 to 6 have fixed labels, and other ids fall back
	 * to English keywords in the period name. If both a semester and a period keyword are found,
	 * they are joined with " - "; otherwise the name is returned as given.
	 */
	private String arabicPeriodLabel(int periodId, String periodName) {

		// Ids 1 to 3 share the first semester part and 4 to 6 the second, each followed by first,
		// second and final period parts in that order.
		switch (periodId) {
		case 1: return "\u0627\u0644\u0641\u0635\u0644 \u0627\u0644\u0623\u0648\u0644 - \u0627\u0644\u0641\u062a\u0631\u0629 \u0627\u0644\u0623\u0648\u0644\u0649";
		case 2: return "\u0627\u0644\u0641\u0635\u0644 \u0627\u0644\u0623\u0648\u0644 - \u0627\u0644\u0641\u062a\u0631\u0629 \u0627\u0644\u062b\u0627\u0646\u064a\u0629";
		case 3: return "\u0627\u0644\u0641\u0635\u0644 \u0627\u0644\u0623\u0648\u0644 - \u0627\u0644\u0641\u062a\u0631\u0629 \u0627\u0644\u0646\u0647\u0627\u0626\u064a\u0629";
		case 4: return "\u0627\u0644\u0641\u0635\u0644 \u0627\u0644\u062b\u0627\u0646\u064a - \u0627\u0644\u0641\u062a\u0631\u0629 \u0627\u0644\u0623\u0648\u0644\u0649";
		case 5: return "\u0627\u0644\u0641\u0635\u0644 \u0627\u0644\u062b\u0627\u0646\u064a - \u0627\u0644\u0641\u062a\u0631\u0629 \u0627\u0644\u062b\u0627\u0646\u064a\u0629";
		case 6: return "\u0627\u0644\u0641\u0635\u0644 \u0627\u0644\u062b\u0627\u0646\u064a - \u0627\u0644\u0641\u062a\u0631\u0629 \u0627\u0644\u0646\u0647\u0627\u0626\u064a\u0629";
		default:
		}

		// An unknown id with no name returns an empty string, which buildReportTitle and
		// buildExportBaseName treat as no period.
		if (periodName == null) return "";
		// Matching is done on lower case, so "Semester 2 Final" matches both "semester 2" and
		// "final" and gets the fixed second-semester and final-period parts.
		String n = periodName.toLowerCase();

		String sem = null;
		if (n.contains("semester 1") || n.contains("term 1")) sem = "\u0627\u0644\u0641\u0635\u0644 \u0627\u0644\u0623\u0648\u0644";
		else if (n.contains("semester 2") || n.contains("term 2")) sem = "\u0627\u0644\u0641\u0635\u0644 \u0627\u0644\u062b\u0627\u0646\u064a";

		String per = null;
		if (n.contains("period 1") || n.contains("p1")) per = "\u0627\u0644\u0641\u062a\u0631\u0629 \u0627\u0644\u0623\u0648\u0644\u0649";
		else if (n.contains("period 2") || n.contains("p2")) per = "\u0627\u0644\u0641\u062a\u0631\u0629 \u0627\u0644\u062b\u0627\u0646\u064a\u0629";
		else if (n.contains("period 3") || n.contains("p3") || n.contains("final")) per = "\u0627\u0644\u0641\u062a\u0631\u0629 \u0627\u0644\u0646\u0647\u0627\u0626\u064a\u0629";

		// With only one of the two parts found, the raw name is kept rather than showing half a
		// label.
		if (sem != null && per != null) return sem + " - " + per;

		return periodName;
	}

	/**
	 * Makes a string usable as a file name: characters not allowed in Windows names become '-',
	 * whitespace collapses, and trailing spaces and dots are removed; null, blank or emptied input
	 * gives a fixed default name.
	 */
	private static String safeExportFileName(String s) {
		if (s == null || s.trim().isEmpty()) return "\u062a\u0642\u0631\u064a\u0631";
		String x = s.trim();
		// For example "a:b  c." becomes "a-b  c.", then "a-b c.", and finally "a-b c" after the
		// trailing-dot rule below.
		x = x.replaceAll("[\\\\/:*?\"<>|]", "-");
		x = x.replaceAll("\\s+", " ").trim();
		// Trailing dots and spaces are stripped because Windows does not keep them at the end of
		// file names.
		x = x.replaceAll("[\\s.]+$", "");
		return x.isEmpty() ? "\u062a\u0642\u0631\u064a\u0631" : x;
	}

	/**
	 * Describes the subject filter for the export meta: the fallback word when there are no menu
	 * subjects or none are hidden, a fixed message when all are hidden, otherwise the visible
	 * subjects in menu order.
	 */
	private String selectedSubjectsText() {
		if (subjectsForMenu.isEmpty()) return "\u0627\u0644\u0643\u0644";

		Set<String> hidden = currentHiddenSet();

		// Checked before the empty-set case, so hiding every subject is reported even if the list
		// has a single subject.
		if (hidden.containsAll(subjectsForMenu)) {
			return "\u0644\u0627 \u062a\u0648\u062c\u062f \u0645\u0648\u0627\u062f \u0645\u062d\u062f\u062f\u0629";
		}
		if (hidden.isEmpty()) {
			return "\u0627\u0644\u0643\u0644";
		}

		List<String> visible = new ArrayList<>();
		for (String subject : subjectsForMenu) {
			if (!hidden.contains(subject)) {
				visible.add(subject);
			}
		}

		// Names are joined with the Arabic comma U+060C followed by a space.
		return visible.isEmpty() ? "\u0644\u0627 \u062a\u0648\u062c\u062f \u0645\u0648\u0627\u062f \u0645\u062d\u062f\u062f\u0629" : String.join("\u060c ", visible);
	}

	/**
	 * Turns a combo value into display text through toString; null, blank and the parenthesized
	 * fallback word all become the bare fallback word.
	 */
	private static String selectedText(Object v) {
		if (v == null) return "\u0627\u0644\u0643\u0644";
		String s = String.valueOf(v).trim();
		return (s.isEmpty() || "(\u0627\u0644\u0643\u0644)".equals(s)) ? "\u0627\u0644\u0643\u0644" : s;
	}

	/**
	 * Null-to-empty guard used for database values and builder fields that may be null.
	 */
	private static String safe(String s) {
		return s == null ? "" : s;
	}


	/**
	 * Gets the running dashboard controller, which shows all dialogs for this screen; throws
	 * IllegalStateException when none is active.
	 */
	private MainDashboardController getDashboard() {
		MainDashboardController dashboard = MainDashboardController.getActiveInstance();
		if (dashboard == null) {
			throw new IllegalStateException("MainDashboardController is not active.");
		}
		return dashboard;
	}

	/**
	 * Sends the message to the dashboard as a warning or info dialog based on its title, on the FX
	 * thread.
	 */
	private void showMessageBox(String title, String message) {
		// The dashboard is resolved before runLater, so a missing dashboard throws to the caller
		// here rather than later on the FX thread.
		final MainDashboardController dashboard = getDashboard();

		Platform.runLater(() -> {
			if (isWarningTitle(title)) {
				dashboard.showWarningMessage(title, message);
			} else {
				dashboard.showInfoMessage(title, message);
			}
		});
	}

	/**
	 * Runs synchronously on the calling thread and returns the dashboard's answer, so it must be
	 * called from the FX thread.
	 */
	private boolean showConfirmMessage(String title, String message) {
		return getDashboard().showConfirmMessage(title, message);
	}

	/**
	 * A title counts as a warning if it contains any of four fixed words; the export error titles
	 * used in this class contain one of them.
	 */
	private boolean isWarningTitle(String title) {
		if (title == null) return false;

		return title.contains("\u062a\u0646\u0628\u064a\u0647")
				|| title.contains("\u062a\u062d\u0630\u064a\u0631")
				|| title.contains("\u062e\u0637\u0623")
				|| title.contains("\u062a\u0639\u0630\u0631");
	}

	/**
	 * The dashboard is looked up inside runLater, so a missing dashboard throws on the FX thread
	 * and not to the caller.
	 */
	private void showInfoMessage(String title, String message) {
		Platform.runLater(() -> getDashboard().showInfoMessage(title, message));
	}

	/**
	 * Safe to call from the export task handlers or any thread, since the dialog is always shown
	 * later on the FX thread.
	 */
	private void showWarningMessage(String title, String message) {
		Platform.runLater(() -> getDashboard().showWarningMessage(title, message));
	}

}
