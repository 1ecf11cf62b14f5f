/*
 * Imports per-student report-card workbooks into SQLite for a JavaFX settings screen, and shows,
 * edits and wipes the stored school data. A file choice for one stage runs chooseFilesForStage,
 * importExcelFile and importSheet: the first sheet fixes an ImportLayout of cell addresses, each
 * sheet's subject table is scanned and cleaned, and students, scores and one summary per student
 * and period are written. All files of one choice share one connection and transaction, so any
 * failing sheet rolls back everything, including a wipe by clearDataIfDifferentStage. Cell text is
 * read through getString, which cleans it with cleanSpacesOnly before any parsing.
 */
package controllers;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import main.HasMainController;
import main.SqliteConnection;

import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellAddress;

public class SettingPageController implements HasMainController {

    /**
     * Dashboard injected by setMainController. When it is null, imports and saves run inline
     * without the loader, and dialogs reach the dashboard through
     * MainDashboardController.getActiveInstance.
     */
    private MainDashboardController mainController;

    // Buttons + labels from FXML
    @FXML private Button choosePrimaryFilesButton;
    /**
     * These buttons, with clearDataButton and saveButton, are probed in order by
     * resolveWindowStage to find the window that owns the file chooser.
     */
    @FXML private Button chooseMiddleFilesButton;
    @FXML private Button chooseSecondaryFilesButton;
    /**
     * Status line written by setStatusMessage and setDeleteMessage. Neither method checks it for
     * null, so the FXML has to provide it.
     */
    @FXML private Label selectedFileLabel;
    @FXML private Button clearDataButton;

    // Edit controls (may be null when absent from the FXML)
    @FXML private TextField leaderField;
    @FXML private TextField counselorField;
    @FXML private Button saveButton;

    // Excel reading helpers
    private final DataFormatter formatter = new DataFormatter(true);

    /**
     * Shows the stored school's stage in Arabic via arabicStageName. loadSchoolInfo writes it on
     * every outcome.
     */
    @FXML private Label stageLabel;
    /**
     * Falls back to a placeholder school title when no school row exists or its name is blank.
     */
    @FXML private Label schoolNameInfo;

    /**
     * Stage chosen by the button the user pressed. It selects the layout family in resolveLayout
     * and, through getStageIdForSchoolStage, the stages row compared in clearDataIfDifferentStage.
     */
    private enum SchoolStage {
        PRIMARY, MIDDLE, SECONDARY
    }

    /**
     * Pairs a period id from resolvePeriod with the cell the text came from. Ids 1, 2 and 3 belong
     * to the first semester and 4, 5 and 6 to the second, with 3 and 6 meaning the semester's
     * final report. That cell becomes the layout's titleCell.
     */
    private static final class PeriodMatch {
        final int periodId;
        final CellAddress titleCell;

        PeriodMatch(int periodId, CellAddress titleCell) {
            this.periodId = periodId;
            this.titleCell = titleCell;
        }
    }

    /**
     * Describes a labelled value below the subject table. Rows whose labelCol text contains any of
     * labels give their valueCol number, and sumMatches decides whether findScoreByLabels returns
     * the first hit or the total of all hits.
     */
    private static final class SearchRule {
        final int labelCol;
        final int valueCol;
        final boolean sumMatches;
        final String[] labels;

        SearchRule(int labelCol, int valueCol, boolean sumMatches, String... labels) {
            this.labelCol = labelCol;
            this.valueCol = valueCol;
            this.sumMatches = sumMatches;
            this.labels = labels;
        }
    }

    /**
     * Labelled rank lookup for readRankValue. The first row below the table whose labelCol
     * contains label and whose valueCol holds a positive number supplies the rank.
     */
    private static final class RankRule {
        final int labelCol;
        final int valueCol;
        final String label;

        RankRule(int labelCol, int valueCol, String label) {
            this.labelCol = labelCol;
            this.valueCol = valueCol;
            this.label = label;
        }
    }

    /**
     * Fixed cell positions and scan settings for one report format. resolveLayout builds it from
     * the first sheet, and importExcelFile then applies it unchanged to every sheet of the same
     * workbook. Null members switch features off: a null gradeCol means no per-subject grade
     * column, a null stopLabel skips trimRangeByStopLabel, and null search or rank rules mean
     * nothing is read for them.
     */
    private static final class ImportLayout {
        final SchoolStage stage;
        final int periodId;
        /**
         * True for periods 3 and 6. It makes importSheet take GPA and grade from the sheet instead
         * of computing them. For secondary it also selects the title-based saf name and the
         * combo-row handling in appendSpecialRowsFromNotes.
         */
        final boolean finalPeriod;
        final boolean primaryGrade12;

        /**
         * Header cells. titleCell holds the period text and must be non-blank for
         * isWorkbookStructureValid. stageCell text drives resolveStage and, unless overridden, the
         * saf name. faselCell must hold an integer or be blank.
         */
        final CellAddress titleCell;
        final CellAddress deptCell;
        final CellAddress schoolCell;
        final CellAddress stageCell;
        final CellAddress faselCell;
        final CellAddress yearCell;

        /**
         * Student cells. codeCell keys the student row, nameCell gives the name, and
         * genderTypeCell or typeOnlyCell feed parseSchoolTypeAndGender. In every layout built here
         * at most one of the last two is set.
         */
        final CellAddress codeCell;
        final CellAddress nameCell;
        final CellAddress genderTypeCell;
        final CellAddress typeOnlyCell;

        /**
         * subjectCol and scoreCol are zero-based column indexes and subjectsStartRow is a
         * zero-based row index, all taken from CellAddress. The address Q24 therefore gives column
         * 16 and row 23.
         */
        final int subjectCol;
        final int subjectsStartRow;
        final int scoreCol;
        final Integer gradeCol;
        /**
         * Text whose first occurrence in the subject column, from subjectsStartRow on, ends the
         * table one row above it.
         */
        final String stopLabel;

        /**
         * Only regular (non-final) layouts carry these rules. They fill attendance and behavior
         * when the table itself has no such row.
         */
        final SearchRule attendanceRule;
        final SearchRule behaviorRule;

        /**
         * Only the wide primary and middle layouts set these. Secondary ranks are computed in SQL
         * by recalculateSecondaryRanks instead.
         */
        final RankRule safRankRule;
        final RankRule faselRankRule;

        ImportLayout(
                SchoolStage stage,
                int periodId,
                boolean finalPeriod,
                boolean primaryGrade12,
                CellAddress titleCell,
                CellAddress deptCell,
                CellAddress schoolCell,
                CellAddress stageCell,
                CellAddress faselCell,
                CellAddress yearCell,
                CellAddress codeCell,
                CellAddress nameCell,
                CellAddress genderTypeCell,
                CellAddress typeOnlyCell,
                int subjectCol,
                int subjectsStartRow,
                int scoreCol,
                Integer gradeCol,
                String stopLabel,
                SearchRule attendanceRule,
                SearchRule behaviorRule,
                RankRule safRankRule,
                RankRule faselRankRule) {
            this.stage = stage;
            this.periodId = periodId;
            this.finalPeriod = finalPeriod;
            this.primaryGrade12 = primaryGrade12;
            this.titleCell = titleCell;
            this.deptCell = deptCell;
            this.schoolCell = schoolCell;
            this.stageCell = stageCell;
            this.faselCell = faselCell;
            this.yearCell = yearCell;
            this.codeCell = codeCell;
            this.nameCell = nameCell;
            this.genderTypeCell = genderTypeCell;
            this.typeOnlyCell = typeOnlyCell;
            this.subjectCol = subjectCol;
            this.subjectsStartRow = subjectsStartRow;
            this.scoreCol = scoreCol;
            this.gradeCol = gradeCol;
            this.stopLabel = stopLabel;
            this.attendanceRule = attendanceRule;
            this.behaviorRule = behaviorRule;
            this.safRankRule = safRankRule;
            this.faselRankRule = faselRankRule;
        }
    }

    /**
     * Inclusive row span of a subject table plus the columns to read. It is produced by
     * detectDynamicTableRange and may be re-ended by trimRangeByStopLabel.
     */
    private static final class DetectedTableRange {
        final int startRow;
        final int endRow;
        final int subjectCol;
        final int scoreCol;
        final Integer gradeCol;

        DetectedTableRange(int startRow, int endRow, int subjectCol, int scoreCol, Integer gradeCol) {
            this.startRow = startRow;
            this.endRow = endRow;
            this.subjectCol = subjectCol;
            this.scoreCol = scoreCol;
            this.gradeCol = gradeCol;
        }
    }

    /**
     * One subject as it will be stored. score stays null when the cell is blank or holds an
     * absence mark. grade may be the absent label, a sheet grade, or one derived by
     * gradeLabelFromPercent.
     */
    private static final class ImportedScoreRow {
        final String subjectName;
        final Double score;
        final String grade;

        ImportedScoreRow(String subjectName, Double score, String grade) {
            this.subjectName = subjectName;
            this.score = score;
            this.grade = grade;
        }
    }

    /**
     * GPA and overall grade read off a final-period sheet. gpa is null and summaryGrade is empty
     * when no matching label row is found.
     */
    private static final class SummaryValues {
        final Double gpa;
        final String summaryGrade;

        SummaryValues(Double gpa, String summaryGrade) {
            this.gpa = gpa;
            this.summaryGrade = summaryGrade;
        }
    }

    /**
     * Tries the candidate cells in order and returns the first whose non-blank text resolvePeriod
     * accepts. A cell holding other text makes resolvePeriod throw; that exception is swallowed so
     * the next candidate is tried. Returns null when none matches, which resolveLayout treats as a
     * wrong file.
     */
    private PeriodMatch findPeriodMatch(Sheet sheet, CellAddress... candidates) {
        for (CellAddress cell : candidates) {
            if (cell == null) continue;
            String title = cleanSpacesOnly(getString(sheet, cell.getRow(), cell.getColumn()));
            if (title.isEmpty()) continue;
            try {
                return new PeriodMatch(resolvePeriod(title), cell);
            } catch (Exception ignore) {
            }
        }
        return null;
    }

    /**
     * Secondary reports are told apart by where the period text sits. E13 is accepted only when it
     * names a final period (3 or 6). Otherwise the semester in A4 and the period notice in O14 are
     * combined by resolveSecondaryRegularPeriod.
     */
    private PeriodMatch resolveSecondaryPeriodMatch(Sheet sheet) {
        if (sheet == null) return null;

        CellAddress finalTitleCell = new CellAddress("E13");
        String finalTitle = cleanSpacesOnly(getString(sheet, finalTitleCell.getRow(), finalTitleCell.getColumn()));
        if (!finalTitle.isEmpty()) {
            try {
                int periodId = resolvePeriod(finalTitle);
                // A non-final id read from E13 falls through to the A4/O14 reading, because
                // regular reports keep their period text there.
                if (periodId == 3 || periodId == 6) {
                    return new PeriodMatch(periodId, finalTitleCell);
                }
            } catch (Exception ignore) {
            }
        }

        CellAddress noticeCell = new CellAddress("O14");
        CellAddress semesterCell = new CellAddress("A4");

        String noticeText = cleanSpacesOnly(getString(sheet, noticeCell.getRow(), noticeCell.getColumn()));
        String semesterText = cleanSpacesOnly(getString(sheet, semesterCell.getRow(), semesterCell.getColumn()));

        // Both cells blank means the sheet is not a secondary report. Returning null lets the
        // caller reject it with the generic message instead of throwing.
        if (noticeText.isEmpty() && semesterText.isEmpty()) return null;

        // Throws when neither text names a recognizable semester and period. Nothing here catches
        // it, so it aborts the file.
        int periodId = resolveSecondaryRegularPeriod(semesterText, noticeText);
        // Whichever of the two cells is non-blank becomes titleCell, so the title test in
        // isWorkbookStructureValid passes for this sheet.
        CellAddress sourceCell = !noticeText.isEmpty() ? noticeCell : semesterCell;

        return new PeriodMatch(periodId, sourceCell);
    }

    /**
     * Maps the A4 semester text and the O14 notice text to ids 1, 2, 4 or 5. Both go through
     * normalizeArabicForMatch, which folds alef forms and final ya but not ta marbuta, so each
     * period word is tested in both spellings. Example: a semester text containing الفصل and
     * الأول, with a notice containing الثانية, gives 2.
     */
    private int resolveSecondaryRegularPeriod(String semesterText, String noticeText) {
        String semester = normalizeArabicForMatch(cleanSpacesOnly(semesterText));
        String notice = normalizeArabicForMatch(cleanSpacesOnly(noticeText));

        boolean semester1 = semester.contains("الفصل") && semester.contains("الاول");
        boolean semester2 = semester.contains("الفصل") && semester.contains("الثاني");

        boolean period1 = notice.contains("اولي") || notice.contains("اولى");
        boolean period2 = notice.contains("ثانيه") || notice.contains("ثانية");

        if (semester1) {
            if (period1) return 1;
            if (period2) return 2;
        }

        if (semester2) {
            if (period1) return 4;
            if (period2) return 5;
        }

        // Any other combination, including a final-period wording, is rejected with a message
        // naming the two cells.
        throw new RuntimeException("تعذر تحديد فترة الثانوي من A4/O14");
    }


    /**
     * Chooses the cell map for the expected stage after reading the period from the sheet. It
     * returns null when no period text is found, and callers turn that into the generic
     * invalid-file error. Secondary splits into one final layout and a regular one whose columns
     * shift with the grade. Primary uses a compact layout when the period sits in E15, and
     * otherwise the wide layout it shares with middle.
     */
    private ImportLayout resolveLayout(Sheet sheet, SchoolStage expectedStage) {
        if (sheet == null) return null;

        if (expectedStage == SchoolStage.SECONDARY) {
            PeriodMatch pm = resolveSecondaryPeriodMatch(sheet);
            if (pm == null) return null;

            // Final secondary report: fixed positions, a per-subject grade column (F), and a
            // subject table ending above the overall-grade label. It has no attendance, behavior
            // or rank rules, because the combo row and the SQL ranking cover them.
            if (pm.periodId == 3 || pm.periodId == 6) {
                return new ImportLayout(
                        SchoolStage.SECONDARY,
                        pm.periodId,
                        true,
                        false,
                        pm.titleCell,
                        new CellAddress("AB7"),
                        new CellAddress("U17"),
                        new CellAddress("E13"),
                        new CellAddress("T18"),
                        new CellAddress("AB9"),
                        new CellAddress("G21"),
                        new CellAddress("Y18"),
                        new CellAddress("R14"),
                        null,
                        new CellAddress("AD26").getColumn(),
                        new CellAddress("AD26").getRow(),
                        new CellAddress("I26").getColumn(),
                        new CellAddress("F26").getColumn(),
                        "التقدير",
                        null, null, null, null
                );
            }

            // Regular secondary reports place department, school and subject columns differently
            // per grade, so the grade is read from A6 first. Text naming neither the second nor
            // the third grade falls to the first-grade positions.
            String stageText = cleanSpacesOnly(
                    getString(sheet, new CellAddress("A6").getRow(), new CellAddress("A6").getColumn())
            );
            String normalized = normalizeArabicForMatch(stageText);

            boolean isSecond = normalized.contains("الثاني") && normalized.contains("ثانوي");
            boolean isThird = normalized.contains("الثالث") && normalized.contains("ثانوي");

            String deptCell = isThird ? "Y7" : (isSecond ? "X7" : "W7");
            String schoolCell = isThird ? "Y9" : (isSecond ? "X9" : "W9");

            String subjectStart;
            if (isThird) {
                // Third-grade regular reports move the subject column between periods: U for the
                // second period of either semester (ids 2 and 5), W for the first.
                subjectStart = (pm.periodId == 2 || pm.periodId == 5) ? "U24" : "W24";
            } else if (isSecond) {
                subjectStart = "S24";
            } else {
                subjectStart = "Q24";
            }

            // Regular secondary layout has no per-subject grade column, so extractDynamicScores
            // derives grades from scores. The table ends above the total row.
            return new ImportLayout(
                    SchoolStage.SECONDARY,
                    pm.periodId,
                    false,
                    false,
                    pm.titleCell,
                    new CellAddress(deptCell),
                    new CellAddress(schoolCell),
                    new CellAddress("A6"),
                    new CellAddress("A13"),
                    new CellAddress("A2"),
                    new CellAddress("B20"),
                    new CellAddress("B19"),
                    null,
                    null,
                    new CellAddress(subjectStart).getColumn(),
                    new CellAddress(subjectStart).getRow(),
                    new CellAddress("C24").getColumn(),
                    null,
                    "المجموع",
                    new SearchRule(
                            new CellAddress("E1").getColumn(),
                            new CellAddress("B1").getColumn(),
                            false,
                            "درجة المواظبة"
                    ),
                    new SearchRule(
                            new CellAddress("E1").getColumn(),
                            new CellAddress("B1").getColumn(),
                            true,
                            "درجة السلوك المتميز",
                            "درجة السلوك الإيجابي"
                    ),
                    null,
                    null
            );
        }

        if (expectedStage == SchoolStage.PRIMARY) {
            // E15 is tried first because a match there selects the compact layout below. K15 and
            // F15 select the wide layout.
            PeriodMatch pm = findPeriodMatch(sheet, new CellAddress("E15"), new CellAddress("K15"), new CellAddress("F15"));
            if (pm == null) return null;

            boolean isFinal = (pm.periodId == 3 || pm.periodId == 6);

            // Compact primary layout, identified only by the period text sitting in E15. That same
            // cell also serves as its stage and year cell.
            if ("E15".equals(pm.titleCell.formatAsString())) {
                return new ImportLayout(
                        SchoolStage.PRIMARY,
                        pm.periodId,
                        isFinal,
                        true,
                        pm.titleCell,
                        new CellAddress("AD11"),
                        new CellAddress("W20"),
                        new CellAddress("E15"),
                        new CellAddress(isFinal ? "AA28" : "Y28"),
                        new CellAddress("E15"),
                        new CellAddress("K23"),
                        new CellAddress("W21"),
                        new CellAddress("W19"),
                        null,
                        new CellAddress("Y26").getColumn(),
                        new CellAddress("Y26").getRow(),
                        new CellAddress("M26").getColumn(),
                        new CellAddress("L26").getColumn(),
                        isFinal ? "التقدير" : null,
                        null,
                        null,
                        null,
                        null
                );
            }

            // Wide primary layout, cell for cell the same as the middle layout below. Final
            // reports shift most cells a few columns right and the table up one row, add an
            // overall-grade stop label, and drop the attendance and behavior rules.
            return new ImportLayout(
                    SchoolStage.PRIMARY,
                    pm.periodId,
                    isFinal,
                    false,
                    pm.titleCell,
                    new CellAddress(isFinal ? "AM11" : "AJ11"),
                    new CellAddress(isFinal ? "AD26" : "AA26"),
                    new CellAddress(isFinal ? "J19" : "I19"),
                    new CellAddress(isFinal ? "AA28" : "Y28"),
                    new CellAddress(isFinal ? "AG24" : "AD23"),
                    new CellAddress(isFinal ? "S30" : "Q30"),
                    new CellAddress(isFinal ? "AI28" : "AF28"),
                    isFinal ? null : new CellAddress("AB21"),
                    isFinal ? new CellAddress("AE22") : null,
                    new CellAddress(isFinal ? "AU35" : "AQ36").getColumn(),
                    new CellAddress(isFinal ? "AU35" : "AQ36").getRow(),
                    new CellAddress(isFinal ? "AH35" : "AE36").getColumn(),
                    new CellAddress(isFinal ? "X35" : "W36").getColumn(),
                    isFinal ? "التقدير العام" : null,
                    isFinal ? null : new SearchRule(
                            new CellAddress("AT1").getColumn(),
                            new CellAddress("AO1").getColumn(),
                            false,
                            "درجة المواظبة"
                    ),
                    isFinal ? null : new SearchRule(
                            new CellAddress("AT1").getColumn(),
                            new CellAddress("AO1").getColumn(),
                            true,
                            "درجة السلوك المتميز",
                            "درجة السلوك الإيجابي"
                    ),
                    isFinal ? new RankRule(
                            new CellAddress("L1").getColumn(),
                            new CellAddress("G1").getColumn(),
                            "الترتيب على الصف"
                    ) : new RankRule(
                            new CellAddress("J1").getColumn(),
                            new CellAddress("G1").getColumn(),
                            "الترتيب على الصف"
                    ),
                    isFinal ? new RankRule(
                            new CellAddress("L1").getColumn(),
                            new CellAddress("G1").getColumn(),
                            "الترتيب على الفصل"
                    ) : new RankRule(
                            new CellAddress("J1").getColumn(),
                            new CellAddress("G1").getColumn(),
                            "الترتيب على الفصل"
                    )
            );
        }

        // Middle reports never use the compact E15 layout; only K15 and F15 are tried for the
        // period text.
        PeriodMatch pm = findPeriodMatch(sheet, new CellAddress("K15"), new CellAddress("F15"));
        if (pm == null) return null;

        boolean isFinal = (pm.periodId == 3 || pm.periodId == 6);

        return new ImportLayout(
                SchoolStage.MIDDLE,
                pm.periodId,
                isFinal,
                false,
                pm.titleCell,
                new CellAddress(isFinal ? "AM11" : "AJ11"),
                new CellAddress(isFinal ? "AD26" : "AA26"),
                new CellAddress(isFinal ? "J19" : "I19"),
                new CellAddress(isFinal ? "AA28" : "Y28"),
                new CellAddress(isFinal ? "AG24" : "AD23"),
                new CellAddress(isFinal ? "S30" : "Q30"),
                new CellAddress(isFinal ? "AI28" : "AF28"),
                isFinal ? null : new CellAddress("AB21"),
                isFinal ? new CellAddress("AE22") : null,
                new CellAddress(isFinal ? "AU35" : "AQ36").getColumn(),
                new CellAddress(isFinal ? "AU35" : "AQ36").getRow(),
                new CellAddress(isFinal ? "AH35" : "AE36").getColumn(),
                new CellAddress(isFinal ? "X35" : "W36").getColumn(),
                isFinal ? "التقدير العام" : null,
                isFinal ? null : new SearchRule(
                        new CellAddress("AT1").getColumn(),
                        new CellAddress("AO1").getColumn(),
                        false,
                        "درجة المواظبة"
                ),
                isFinal ? null : new SearchRule(
                        new CellAddress("AT1").getColumn(),
                        new CellAddress("AO1").getColumn(),
                        true,
                        "درجة السلوك المتميز",
                        "درجة السلوك الإيجابي"
                ),
                isFinal ? new RankRule(
                        new CellAddress("L1").getColumn(),
                        new CellAddress("G1").getColumn(),
                        "الترتيب على الصف"
                ) : new RankRule(
                        new CellAddress("J1").getColumn(),
                        new CellAddress("G1").getColumn(),
                        "الترتيب على الصف"
                ),
                isFinal ? new RankRule(
                        new CellAddress("L1").getColumn(),
                        new CellAddress("G1").getColumn(),
                        "الترتيب على الفصل"
                ) : new RankRule(
                        new CellAddress("J1").getColumn(),
                        new CellAddress("G1").getColumn(),
                        "الترتيب على الفصل"
                )
        );
    }

    /**
     * FXMLLoader calls this after field injection, so the labels and fields exist when the stored
     * school is shown.
     */
    public void initialize() {
        loadSchoolInfo();
    }
    private boolean columnExists(Connection conn, String table, String column) {
        try (PreparedStatement ps = conn.prepareStatement("PRAGMA table_info(" + table + ")")) {
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String col = rs.getString("name");
                    if (col != null && col.equalsIgnoreCase(column)) {
                        return true;
                    }
                }
            }
        } catch (Exception ignore) {}
        return false;
    }


    /**
     * Fills the header labels and edit fields from the newest school row. Leader and counselor are
     * read in their own try blocks because buildLoadSchoolSql leaves those columns out when the
     * table lacks them, and reading a missing column throws; the field is then cleared. Any wider
     * failure resets the labels to their placeholders and prints the stack trace.
     */
    private void loadSchoolInfo() {
        try (Connection conn = SqliteConnection.connect();
             PreparedStatement ps = conn.prepareStatement(buildLoadSchoolSql(conn));
             ResultSet rs = ps.executeQuery()) {

            if (rs.next()) {

                if (schoolNameInfo != null) {
                    String schoolName = rs.getString("school_name");
                    schoolNameInfo.setText(schoolName != null && !schoolName.trim().isEmpty()
                            ? schoolName
                            : "اسم المدرسة");
                }

                String stageName = rs.getString("stage_name");
                stageLabel.setText(arabicStageName(stageName));

                if (leaderField != null) {
                    try {
                        String leader = rs.getString("leader");
                        leaderField.setText(leader == null ? "" : leader);
                    } catch (Exception ignore) {
                        leaderField.setText("");
                    }
                }

                if (counselorField != null) {
                    try {
                        String counselor = rs.getString("counselor");
                        counselorField.setText(counselor == null ? "" : counselor);
                    } catch (Exception ignore) {
                        counselorField.setText("");
                    }
                }

            } else {
                if (schoolNameInfo != null) {
                    schoolNameInfo.setText("اسم المدرسة");
                }
                stageLabel.setText("");
            }


        } catch (Exception e) {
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
     * Builds the select list from the columns that exist, so the query runs on a schools table
     * without leader or counselor. The LEFT JOIN keeps the school even when its stage_id matches
     * no stages row. stage_name is then null, and arabicStageName turns that into an empty label.
     */
    private String buildLoadSchoolSql(Connection conn) {
        boolean hasLeader = columnExists(conn, "schools", "leader");
        boolean hasCounselor = columnExists(conn, "schools", "counselor");

        String select = "SELECT sc.school_id, sc.school_name, st.stage_name";
        if (hasLeader) select += ", sc.leader";
        if (hasCounselor) select += ", sc.counselor";

        select += " FROM schools sc LEFT JOIN stages st ON st.stage_id = sc.stage_id ORDER BY sc.school_id DESC LIMIT 1";
        return select;
    }


    /**
     * Prefers the injected dashboard and falls back to the static active instance. With neither,
     * the IllegalStateException surfaces in the caller, so no dialog can be shown before a
     * dashboard exists.
     */
    private MainDashboardController getDashboard() {
        if (mainController != null) return mainController;

        MainDashboardController dashboard = MainDashboardController.getActiveInstance();
        if (dashboard == null) {
            throw new IllegalStateException("MainDashboardController is not active.");
        }
        return dashboard;
    }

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

    private boolean isWarningTitle(String title) {
        if (title == null) return false;
        return title.contains("تنبيه")
                || title.contains("تحذير")
                || title.contains("خطأ");
    }

    /**
     * Posts the dialog with Platform.runLater so it can be called from any thread. The dashboard
     * is looked up when the runnable runs, not when it is queued.
     */
    private void showInfoMessage(String title, String message) {
        javafx.application.Platform.runLater(() ->
                getDashboard().showInfoMessage(title, message)
        );
    }

    /**
     * Same deferral as showInfoMessage. Callers inside runWithLoader wrap it in a second runLater,
     * which only adds one more pass through the FX event queue.
     */
    private void showWarningMessage(String title, String message) {
        javafx.application.Platform.runLater(() ->
                getDashboard().showWarningMessage(title, message)
        );
    }

    @Override
    public void setMainController(MainDashboardController controller) {
        this.mainController = controller;
    }

    /**
     * Each of the three stage buttons passes its stage and the Arabic stage title used in status
     * and error messages.
     */
    @FXML
    private void onChoosePrimaryFiles() {
        chooseFilesForStage(SchoolStage.PRIMARY, "الابتدائية");
    }

    @FXML
    private void onChooseMiddleFiles() {
        chooseFilesForStage(SchoolStage.MIDDLE, "المتوسطة");
    }

    @FXML
    private void onChooseSecondaryFiles() {
        chooseFilesForStage(SchoolStage.SECONDARY, "الثانوية");
    }

    /**
     * Lets the user pick several Excel files and imports them all in one transaction on a fresh
     * connection. Auto-commit is switched off first, so the optional full wipe, every file's
     * writes and the secondary rank updates commit or roll back together. Without a dashboard the
     * work runs right here; with one it runs inside runWithLoader and posts its UI updates through
     * Platform.runLater.
     */
    private void chooseFilesForStage(SchoolStage targetStage, String stageTitle) {
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Excel Files", "*.xls", "*.xlsx")
        );

        Stage stage = resolveWindowStage();
        List<File> files = chooser.showOpenMultipleDialog(stage);
        // Cancelling the dialog returns null, and an empty selection does nothing.
        if (files == null || files.isEmpty()) return;

        // The label first reports how many files were chosen. It is replaced by the inserted
        // message only after commit.
        setStatusMessage("تم اختيار " + files.size() + " ملف لمرحلة " + stageTitle);

        if (mainController == null) {
            try (Connection conn = SqliteConnection.connect()) {
                conn.setAutoCommit(false);
                try {
                    // Must run before the first import. It may delete all imported rows when the
                    // database holds another stage, and doing this inside the same transaction
                    // means a failed import restores them.
                    clearDataIfDifferentStage(conn, targetStage);
                    for (File f : files) importExcelFile(conn, f, targetStage);
                    conn.commit();
                } catch (Exception ex) {
                    // Rollback errors are ignored so the original exception, whose message may be
                    // user-facing Arabic text, reaches resolveImportErrorMessage.
                    try { conn.rollback(); } catch (Exception ignore) {}
                    throw ex;
                }
                setStatusMessage("تم إدراج " + files.size() + " ملف لمرحلة " + stageTitle);
                // Reloaded because imports overwrite the school row that the header shows.
                loadSchoolInfo();
            } catch (Exception e) {
                e.printStackTrace();
                showWarningMessage("خطأ", resolveImportErrorMessage(e, stageTitle));
            }
            return;
        }

        // Inside the loader, an import failure and a connection failure are reported separately.
        // Only the import failure uses the exception's own message.
        mainController.runWithLoader(() -> {
            try (Connection conn = SqliteConnection.connect()) {
                conn.setAutoCommit(false);
                try {
                    clearDataIfDifferentStage(conn, targetStage);
                    for (File f : files) importExcelFile(conn, f, targetStage);
                    conn.commit();
                    javafx.application.Platform.runLater(() -> {
                        setStatusMessage("تم إدراج " + files.size() + " ملف لمرحلة " + stageTitle);
                        loadSchoolInfo();
                    });
                } catch (Exception ex) {
                    try { conn.rollback(); } catch (Exception ignore) {}
                    ex.printStackTrace();
                    javafx.application.Platform.runLater(() ->
                            showWarningMessage("خطأ", resolveImportErrorMessage(ex, stageTitle))
                    );
                }
            } catch (Exception e) {
                e.printStackTrace();
                javafx.application.Platform.runLater(() ->
                        showWarningMessage("خطأ", "تعذر الاتصال بقاعدة البيانات.")
                );
            }
        });
    }


    /**
     * Owner window for the file chooser, taken from the first known button that is attached to a
     * scene. A null result lets the chooser open without an owner.
     */
    private Stage resolveWindowStage() {
        if (choosePrimaryFilesButton != null && choosePrimaryFilesButton.getScene() != null) {
            return (Stage) choosePrimaryFilesButton.getScene().getWindow();
        } else if (chooseMiddleFilesButton != null && chooseMiddleFilesButton.getScene() != null) {
            return (Stage) chooseMiddleFilesButton.getScene().getWindow();
        } else if (chooseSecondaryFilesButton != null && chooseSecondaryFilesButton.getScene() != null) {
            return (Stage) chooseSecondaryFilesButton.getScene().getWindow();
        } else if (clearDataButton != null && clearDataButton.getScene() != null) {
            return (Stage) clearDataButton.getScene().getWindow();
        } else if (saveButton != null && saveButton.getScene() != null) {
            return (Stage) saveButton.getScene().getWindow();
        }
        return null;
    }

    private String getStageDisplayName(SchoolStage stage) {
        switch (stage) {
            case PRIMARY:
                return "الابتدائية";
            case MIDDLE:
                return "المتوسطة";
            case SECONDARY:
                return "الثانوية";
            default:
                return "غير معروفة";
        }
    }

    /**
     * Prefers the exception's message; for import failures raised in this class, that is an Arabic
     * text meant for the user. A blank or missing message falls back to a generic text naming the
     * stage.
     */
    private String resolveImportErrorMessage(Exception ex, String stageTitle) {
        String message = ex == null ? null : ex.getMessage();

        if (message != null && !message.trim().isEmpty()) {
            return message;
        }

        return "حدث خطأ أثناء إدراج ملفات مرحلة " + stageTitle + ".";
    }

    /**
     * Keeps only one stage's data in the database. It collects the stage ids of all safs that have
     * summaries and wipes everything through clearImportedData, unless that set is empty or holds
     * exactly the target stage. Example: summaries exist for stage ids 1 and 2 and the target is
     * 1, so the set has two ids and all imported data is removed first.
     */
    private void clearDataIfDifferentStage(Connection conn, SchoolStage targetStage) throws Exception {
        int targetStageId = getStageIdForSchoolStage(conn, targetStage);
        java.util.HashSet<Integer> existingStageIds = new java.util.HashSet<>();

        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT DISTINCT sf.stage_id FROM student_summary ss INNER JOIN safs sf ON sf.saf_id = ss.saf_id");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) existingStageIds.add(rs.getInt(1));
        }

        if (existingStageIds.isEmpty()) return;
        if (existingStageIds.size() == 1 && existingStageIds.contains(targetStageId)) return;

        clearImportedData(conn);
    }

    /**
     * Maps the enum to the English stage_name stored in stages and reads its id. A missing stages
     * row aborts the import.
     */
    private int getStageIdForSchoolStage(Connection conn, SchoolStage stage) throws Exception {
        String stageName;
        switch (stage) {
            case PRIMARY:
                stageName = "Primary";
                break;
            case MIDDLE:
                stageName = "Middle";
                break;
            case SECONDARY:
                stageName = "Secondary";
                break;
            default:
                throw new RuntimeException("مرحلة غير معروفة");
        }

        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT stage_id FROM stages WHERE stage_name=?")) {
            ps.setString(1, stageName);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt(1);
            }
        }

        throw new RuntimeException("Stage not found for name: " + stageName);
    }

    /**
     * Imports one workbook. It validates the first sheet, derives the layout and period from it,
     * and gathers per-subject score maxima across all sheets. It then feeds every sheet through
     * importSheet using one set of statements, which are prepared once per file and rebound for
     * each student.
     */
    private void importExcelFile(Connection conn, File file, SchoolStage expectedStage) throws Exception {
        try (FileInputStream fis = new FileInputStream(file);
             Workbook wb = WorkbookFactory.create(fis)) {

            validateWorkbookMatchesStage(file, wb, expectedStage);

            Sheet firstSheet = wb.getSheetAt(0);
            ImportLayout layout = resolveLayout(firstSheet, expectedStage);
            // Repeats the check validateWorkbookMatchesStage just made, so layout is non-null from
            // here on.
            if (layout == null || !isWorkbookStructureValid(firstSheet, layout)) {
                throw new RuntimeException("الملف او الملفات المدرجة غير صحيحة");
            }

            // Every sheet is stored under the first sheet's period, whatever a later sheet's title
            // says.
            int periodId = layout.periodId;

            // Computed before any sheet is imported, because a subject's 60-versus-100 scale
            // depends on the highest score any student in the file got for it.
            Map<String, Double> fileSubjectMaxima = collectFileSubjectMaxima(wb, expectedStage, layout);

            try (
                    PreparedStatement psSelectStudentIdByCode = conn.prepareStatement(
                            "SELECT student_id FROM students WHERE student_code=? ORDER BY student_id DESC LIMIT 1");

                    PreparedStatement psUpdateStudentNameByCode = conn.prepareStatement(
                            "UPDATE students SET student_name=? WHERE student_code=?");

                    PreparedStatement psInsertStudent = conn.prepareStatement(
                            "INSERT INTO students(student_code, student_name) VALUES (?,?)",
                            Statement.RETURN_GENERATED_KEYS);

                    PreparedStatement psDeleteScoresByStudentPeriod = conn.prepareStatement(
                            "DELETE FROM scores WHERE student_id=? AND period_id=?");

                    PreparedStatement psDeleteSummaryByStudentPeriod = conn.prepareStatement(
                            "DELETE FROM student_summary WHERE student_id=? AND period_id=?");

                    PreparedStatement psInsertStudentSummary = conn.prepareStatement(
                            "INSERT INTO student_summary(student_id, period_id, saf_id, fasel_id, gpa, grade, saf_rank, fasel_rank) VALUES (?,?,?,?,?,?,?,?)");

                    PreparedStatement psInsertScore = conn.prepareStatement(
                            "INSERT INTO scores(student_id, subject_name, subject_nickname, period_id, score_total, grade) VALUES (?,?,?,?,?,?)")
            ) {
                // Tracks the period|saf pairs already cleared by resetSafData in this file. The
                // first sheet of a class clears old rows, and later sheets of the same class add
                // to them instead of wiping their classmates.
                java.util.HashSet<String> resetDone = new java.util.HashSet<>();

                for (int i = 0; i < wb.getNumberOfSheets(); i++) {
                    Sheet sheet = wb.getSheetAt(i);
                    importSheet(
                            sheet,
                            conn,
                            periodId,
                            layout,
                            psSelectStudentIdByCode,
                            psUpdateStudentNameByCode,
                            psInsertStudent,
                            psDeleteScoresByStudentPeriod,
                            psDeleteSummaryByStudentPeriod,
                            psInsertStudentSummary,
                            psInsertScore,
                            resetDone,
                            fileSubjectMaxima
                    );
                }

                // Secondary sheets carry no rank rules, so ranks for the whole period are
                // recomputed in SQL after each secondary file. This also covers students from
                // earlier files.
                if (expectedStage == SchoolStage.SECONDARY) {
                    recalculateSecondaryRanks(conn, periodId);
                }
            }

        } catch (RuntimeException ex) {
            // RuntimeExceptions pass through unchanged to keep their Arabic messages. Checked
            // exceptions, such as IO or format errors from POI, are wrapped with the file name
            // below.
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException("الملف غير صحيح أو تالف: " + file.getName(), ex);
        }
    }

    private void onCancel() {
        try {
            resolveWindowStage().close();
        } catch (Exception ignore) {
        }
    }

    /**
     * True for attendance, behavior and activity rows, after normalizeSubjectKey has folded any
     * name containing those words to its fixed key. These rows are stored as scores but left out
     * of the computed GPA and the file maxima.
     */
    private boolean isSpecialSubjectName(String subjectName) {
        String s = normalizeSubjectKey(subjectName);
        return s.equals("السلوك") || s.equals("المواظبة") || s.equals("النشاط");
    }

    /**
     * Secondary subject names can carry star marks. Three star-like characters become spaces and
     * runs of spaces collapse, so the name matches its nickname key.
     */
    private String cleanSecondarySubjectName(String subjectName) {
        return cleanSpacesOnly(subjectName)
                .replace("ـ", "")
                .replace('*', ' ')
                .replace('✱', ' ')
                .replace('∗', ' ')
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Drops the high/low qualifiers from secondary grade text so only the base grade is stored,
     * and restores the tanween on the very-good label. Example: a grade reading ممتاز مرتفع is
     * stored as ممتاز.
     */
    private String normalizeSecondaryGradeLabel(String grade) {
        String s = cleanSpacesOnly(grade).replace("ـ", "").replaceAll("\\s+", " ").trim();
        if (s.isEmpty()) return s;

        s = s.replace("مرتفع", "")
                .replace("منخفض", "")
                .replaceAll("\\s+", " ")
                .trim();

        if (s.equals("جيد جدا")) return "جيد جداً";
        return s;
    }

    /**
     * Detects the secondary row that packs positive behavior, distinguished behavior and
     * attendance into one cell. Ta marbuta is folded to ha here because normalizeArabicForMatch
     * leaves it alone.
     */
    private boolean isSecondaryBehaviorAttendanceCombo(String subjectName) {
        String n = normalizeArabicForMatch(subjectName).replace('ة', 'ه');
        return n.contains("ايجابي")
                && n.contains("متميز")
                && n.contains("مواظبه");
    }

    /**
     * Key used to merge and look up subjects. Any name mentioning attendance, behavior or activity
     * collapses to one fixed key, checked in that order, so a name containing both attendance and
     * behavior gets the attendance key. Other names keep their normalized text.
     */
    private String normalizeSubjectKey(String value) {
        String s = cleanSpacesOnly(value)
                .replace("ـ", "")
                .replaceAll("\\s+", " ")
                .trim();

        s = normalizeArabicForMatch(s);

        if (s.contains("المواظبه") || s.contains("مواظبه") || s.contains("المواظبة") || s.contains("مواظبة")) {
            return "المواظبة";
        }
        if (s.contains("السلوك") || s.contains("سلوك")) {
            return "السلوك";
        }
        if (s.contains("النشاط") || s.contains("نشاط")) {
            return "النشاط";
        }

        return s;
    }

    /**
     * Any subject text containing one of these words (totals, averages, grades, ranks, result,
     * weighted totals, absence counts) ends table detection and is never stored as a subject.
     */
    private boolean isLikelySummaryRow(String subjectName) {
        String s = normalizeArabicForMatch(subjectName);

        return s.contains("المجموع")
                || s.contains("مجموع")
                || s.contains("المعدل")
                || s.contains("التقديرالعام")
                || s.contains("التقدير")
                || s.contains("الترتيب")
                || s.contains("ترتيبالصف")
                || s.contains("ترتيبالفصل")
                || s.contains("نتيجةالطالب")
                || s.contains("مجموعالدرجاتالموزونه")
                || s.contains("مجموعالدرجاتالموزونة")
                || s.contains("غياببعذر")
                || s.contains("غياببدونعذر");
    }

    /**
     * A subject cell counts only when it is non-blank, not a summary label and not purely digits,
     * so serial-number cells in the subject column are skipped.
     */
    private boolean looksLikeValidSubjectRow(String subjectName) {
        String s = cleanSpacesOnly(subjectName);
        if (s.isEmpty()) return false;
        if (isLikelySummaryRow(s)) return false;

        String n = normalizeArabicForMatch(s);
        if (n.matches("^\\d+$")) return false;

        return true;
    }

    /**
     * Finds where a student's subject table ends. From subjectsStartRow it walks down to
     * fallbackSubjectsEndRow plus 12 or the sheet's last row, whichever is smaller. It remembers
     * the last row with a plausible subject name plus a score, a grade or a special-subject name,
     * and stops at the first summary-label row or after two blank subject cells since the last
     * accepted row. With no accepted row the end becomes fallbackSubjectsEndRow, which both
     * callers pass as the sheet's last row.
     */
    private DetectedTableRange detectDynamicTableRange(
            Sheet sheet,
            int subjectsStartRow,
            int fallbackSubjectsEndRow,
            int subjectCol,
            int scoreCol,
            Integer gradeCol
    ) {
        int start = subjectsStartRow;
        int maxRow = Math.min(sheet.getLastRowNum(), fallbackSubjectsEndRow + 12);

        int lastValidRow = -1;
        int emptyStreak = 0;

        for (int r = start; r <= maxRow; r++) {
            String subjectName = cleanSpacesOnly(getString(sheet, r, subjectCol))
                    .replace("ـ", "")
                    .replaceAll("\\s+", " ")
                    .trim();

            if (subjectName.isEmpty()) {
                emptyStreak++;
                // Blanks before the first accepted row never stop the scan, so a gap just under
                // the header is tolerated.
                if (lastValidRow >= 0 && emptyStreak >= 2) break;
                continue;
            }

            if (isLikelySummaryRow(subjectName)) {
                break;
            }

            String rawScore = cleanSpacesOnly(getString(sheet, r, scoreCol));
            String rawGrade = (gradeCol == null) ? "" : cleanSpacesOnly(getString(sheet, r, gradeCol));

            boolean hasScoreLikeValue = !rawScore.isEmpty();
            boolean hasGradeLikeValue = !rawGrade.isEmpty();

            // A non-blank subject with neither score nor grade is not accepted, and it does not
            // reset the blank count either. Example: accepted row 30, blank 31, unscored label 32
            // and blank 33 end the scan with end row 30.
            if (looksLikeValidSubjectRow(subjectName) && (hasScoreLikeValue || hasGradeLikeValue || isSpecialSubjectName(subjectName))) {
                lastValidRow = r;
                emptyStreak = 0;
            }
        }

        // lastValidRow stays -1 when nothing was accepted, which is always below start.
        if (lastValidRow < start) {
            lastValidRow = fallbackSubjectsEndRow;
        }

        return new DetectedTableRange(start, lastValidRow, subjectCol, scoreCol, gradeCol);
    }

    /**
     * Turns each row of the range into an ImportedScoreRow keyed by normalizeSubjectKey, in sheet
     * order. A repeated key replaces the earlier value but keeps its position in the map.
     */
    private LinkedHashMap<String, ImportedScoreRow> extractDynamicScores(
            Sheet sheet,
            Connection conn,
            int stageId,
            int safId,
            String schoolType,
            int periodId,
            DetectedTableRange range
    ) throws Exception {
        LinkedHashMap<String, ImportedScoreRow> rows = new LinkedHashMap<>();

        for (int r = range.startRow; r <= range.endRow; r++) {
            String subjectName = cleanSpacesOnly(getString(sheet, r, range.subjectCol))
                    .replace("ـ", "")
                    .replaceAll("\\s+", " ")
                    .trim();

            // Rows with stage id 3 get the secondary cleanup of names and grades.
            if (stageId == 3) {
                subjectName = cleanSecondarySubjectName(subjectName);
            }

            if (!looksLikeValidSubjectRow(subjectName)) continue;

            // The key, not the displayed name, decides merging, so two spellings of a subject that
            // differ only in hamza or spacing end up as one row.
            String normalizedKey = normalizeSubjectKey(subjectName);

            Double score = getNullableNumeric(sheet, r, range.scoreCol);

            String subjectGrade = (range.gradeCol == null) ? "" : cleanSpacesOnly(getString(sheet, r, range.gradeCol));
            if (stageId == 3) {
                subjectGrade = normalizeSecondaryGradeLabel(subjectGrade);
            }

            // An x or a multiplication sign in the grade column marks the subject as absent.
            if (subjectGrade.equalsIgnoreCase("x") || subjectGrade.equals("×")) {
                subjectGrade = "غائب";
            }

            String rawScoreText = cleanSpacesOnly(getString(sheet, r, range.scoreCol));
            // A subject is absent when its score cell holds one of the absence marks (x, ×, -, —),
            // or when score and grade are both blank. Absent rows keep the null score returned by
            // getNullableNumeric.
            boolean isAbsent = rawScoreText == null || (rawScoreText.trim().isEmpty() && subjectGrade.isEmpty())
                    || rawScoreText.equalsIgnoreCase("x")
                    || rawScoreText.equals("×")
                    || rawScoreText.equals("-")
                    || rawScoreText.equals("—");

            if (isAbsent) {
                subjectGrade = "غائب";
            }

            // The combined behavior/attendance row is split using the numbers in column Z: the
            // first two are added for behavior and the third is attendance. Example: text with 45,
            // 50 and 98 gives behavior 95 and attendance 98. With fewer than three numbers the row
            // is dropped.
            if (stageId == 3 && isSecondaryBehaviorAttendanceCombo(subjectName)) {
                String comboScoreText = cleanSpacesOnly(getString(sheet, r, new CellAddress("Z1").getColumn()));
                List<Double> nums = extractNumbers(comboScoreText);
                if (nums.size() >= 3) {
                    Double behavior = nums.get(0) + nums.get(1);
                    Double attendance = nums.get(2);
                    rows.put("المواظبة", new ImportedScoreRow("المواظبة", attendance, gradeLabelFromPercent(attendance)));
                    rows.put("السلوك", new ImportedScoreRow("السلوك", behavior, gradeLabelFromPercent(behavior)));
                }
                continue;
            }

            // Regular-period rows with stage id 3 have no grade column, so the grade is derived
            // from the raw score. Final periods keep whatever grade the sheet gave.
            if (stageId == 3 && periodId != 3 && periodId != 6
                    && (subjectGrade == null || subjectGrade.trim().isEmpty())
                    && score != null) {
                subjectGrade = gradeLabelFromPercent(score);
            }

            // Special subjects get a derived grade whenever the sheet gave none, for any stage.
            if (isSpecialSubjectName(normalizedKey) && (subjectGrade == null || subjectGrade.trim().isEmpty()) && score != null) {
                subjectGrade = gradeLabelFromPercent(score);
            }

            // The row keeps the cleaned display name; only the map key is normalized.
            rows.put(normalizedKey, new ImportedScoreRow(subjectName, score, subjectGrade));
        }

        return rows;
    }

    /**
     * Rejects a workbook with no sheets, or whose first sheet yields no layout for the chosen
     * stage or lacks any of the five cells isWorkbookStructureValid needs. Every case throws the
     * same generic invalid-file message.
     */
    private void validateWorkbookMatchesStage(File file, Workbook wb, SchoolStage expectedStage) {
        if (wb == null || wb.getNumberOfSheets() == 0) {
            throw new RuntimeException("الملف او الملفات المدرجة غير صحيحة");
        }

        Sheet firstSheet = wb.getSheetAt(0);
        ImportLayout layout = resolveLayout(firstSheet, expectedStage);

        if (layout == null) {
            throw new RuntimeException("الملف او الملفات المدرجة غير صحيحة");
        }

        if (!isWorkbookStructureValid(firstSheet, layout)) {
            throw new RuntimeException("الملف او الملفات المدرجة غير صحيحة");
        }
    }

    /**
     * Re-ranks every stage id 3 summary of the period by GPA in three steps: clear both ranks, set
     * saf_rank within each saf, then set fasel_rank within each saf and fasel. The rank is one
     * plus the number of distinct higher GPAs, so ties share a rank and no numbers are skipped:
     * GPAs 95, 95 and 90 rank 1, 1 and 2. Rows with a null GPA keep the null ranks from the first
     * step.
     */
    private void recalculateSecondaryRanks(Connection conn, int periodId) throws Exception {
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE student_summary " +
                        "SET saf_rank = NULL, fasel_rank = NULL " +
                        "WHERE period_id = ? " +
                        "AND saf_id IN (SELECT saf_id FROM safs WHERE stage_id = 3)")) {
            ps.setInt(1, periodId);
            ps.executeUpdate();
        }

        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE student_summary AS ss " +
                        "SET saf_rank = ( " +
                        "    SELECT COUNT(DISTINCT ss2.gpa) + 1 " +
                        "    FROM student_summary ss2 " +
                        "    WHERE ss2.period_id = ss.period_id " +
                        "      AND ss2.saf_id = ss.saf_id " +
                        "      AND ss2.gpa IS NOT NULL " +
                        "      AND ss.gpa IS NOT NULL " +
                        "      AND ss2.gpa > ss.gpa " +
                        ") " +
                        "WHERE ss.period_id = ? " +
                        "AND ss.saf_id IN (SELECT saf_id FROM safs WHERE stage_id = 3) " +
                        "AND ss.gpa IS NOT NULL")) {
            ps.setInt(1, periodId);
            ps.executeUpdate();
        }

        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE student_summary AS ss " +
                        "SET fasel_rank = ( " +
                        "    SELECT COUNT(DISTINCT ss2.gpa) + 1 " +
                        "    FROM student_summary ss2 " +
                        "    WHERE ss2.period_id = ss.period_id " +
                        "      AND ss2.saf_id = ss.saf_id " +
                        "      AND ss2.fasel_id = ss.fasel_id " +
                        "      AND ss2.gpa IS NOT NULL " +
                        "      AND ss.gpa IS NOT NULL " +
                        "      AND ss2.gpa > ss.gpa " +
                        ") " +
                        "WHERE ss.period_id = ? " +
                        "AND ss.saf_id IN (SELECT saf_id FROM safs WHERE stage_id = 3) " +
                        "AND ss.gpa IS NOT NULL")) {
            ps.setInt(1, periodId);
            ps.executeUpdate();
        }
    }

    /**
     * Writes one student sheet in this order: school row, saf and fasel, class reset on first
     * sight, student row, then the student's scores and summary for the period. The per-student
     * deletes run before inserting, so re-importing a student for a period replaces their earlier
     * rows even when those sit under another saf. The statements and the two shared collections
     * come from importExcelFile and stay open for the whole file.
     */
    private void importSheet(
            Sheet sheet,
            Connection conn,
            int periodId,
            ImportLayout layout,

            PreparedStatement psSelectStudentIdByCode,
            PreparedStatement psUpdateStudentNameByCode,
            PreparedStatement psInsertStudent,

            PreparedStatement psDeleteScoresByStudentPeriod,
            PreparedStatement psDeleteSummaryByStudentPeriod,
            PreparedStatement psInsertStudentSummary,

            PreparedStatement psInsertScore,

            Set<String> resetDone,
            Map<String, Double> fileSubjectMaxima
    ) throws Exception {

        // Each sheet must pass the same five-cell check as the first one. One failing sheet aborts
        // the file and, through the caller's transaction, the whole import.
        if (layout == null || !isWorkbookStructureValid(sheet, layout)) {
            throw new RuntimeException("الملف او الملفات المدرجة غير صحيحة");
        }

        // School meta
        String stageText = getString(sheet, layout.stageCell.getRow(), layout.stageCell.getColumn());
        String schoolName = getString(sheet, layout.schoolCell.getRow(), layout.schoolCell.getColumn());
        String educationDepartment = getString(sheet, layout.deptCell.getRow(), layout.deptCell.getColumn());
        String academicYear = getString(sheet, layout.yearCell.getRow(), layout.yearCell.getColumn());

        String safNameOverride = null;
        // Both primary layouts take the academic year and the saf name from the title text when it
        // contains them, overriding yearCell and stageCell.
        if (layout.stage == SchoolStage.PRIMARY && layout.titleCell != null) {
            String titleText = cleanSpacesOnly(getString(sheet, layout.titleCell.getRow(), layout.titleCell.getColumn()));

            String derivedYear = deriveAcademicYearFromTitle(titleText);
            if (!derivedYear.isEmpty()) academicYear = derivedYear;

            String derivedSaf = deriveSafFromTitle(titleText);
            if (!derivedSaf.isEmpty()) safNameOverride = derivedSaf;
        }

        String schoolType = "";
        String gender = "";

        // typeOnlyCell is read first, and genderTypeCell overrides its school type when both
        // exist. Gender is parsed only from genderTypeCell.
        if (layout.typeOnlyCell != null) {
            String[] parsed = parseSchoolTypeAndGender(getString(sheet, layout.typeOnlyCell.getRow(), layout.typeOnlyCell.getColumn()), false);
            schoolType = parsed[0];
        }

        if (layout.genderTypeCell != null) {
            String[] parsed = parseSchoolTypeAndGender(getString(sheet, layout.genderTypeCell.getRow(), layout.genderTypeCell.getColumn()), true);
            schoolType = parsed[0];
            gender = parsed[1];
        }

        // The database stage comes from the sheet's stage text, not from the button pressed.
        int stageId = resolveStage(conn, stageText);

        // Runs for every valid sheet, so the single school row ends up holding the values of the
        // last sheet processed.
        upsertSchool(conn, schoolName, stageId, schoolType, educationDepartment, gender, academicYear);

        // Saf (grade/class)
        String safName;
        // Final secondary reports name the grade in their title cell. Every other layout uses the
        // title-derived name or the stageCell text.
        if (layout.stage == SchoolStage.SECONDARY && layout.finalPeriod && layout.titleCell != null) {
            safName = deriveSecondarySafFromTitle(getString(sheet, layout.titleCell.getRow(), layout.titleCell.getColumn()));
        } else {
            safName = (safNameOverride != null) ? safNameOverride : getString(sheet, layout.stageCell.getRow(), layout.stageCell.getColumn());
        }

        String faselText = getString(sheet, layout.faselCell.getRow(), layout.faselCell.getColumn());

        int safId = getOrCreateSaf(conn, stageId, cleanSpacesOnly(safName));

        // The reset happens before the empty-name check below, so even a skipped sheet clears its
        // class for the period once.
        String resetKey = periodId + "|" + safId;
        if (!resetDone.contains(resetKey)) {
            resetSafData(conn, periodId, safId);
            resetDone.add(resetKey);
        }

        // A blank fasel cell means fasel 1. Non-numeric text throws NumberFormatException, which
        // passes through importExcelFile unchanged and aborts the import.
        int faselId = getOrCreateFasel(conn, safId, cleanSpacesOnly(faselText));

        // Student info
        String studentName = getString(sheet, layout.nameCell.getRow(), layout.nameCell.getColumn())
                .replaceFirst("(?i)^اسم\\s*الطالب\\s*[:：]?\\s*", "")
                .replaceAll("\\s+", " ")
                .trim();

        // A blank code cell makes the key SHEET: plus the sheet name, so such a student is matched
        // on re-import only through a sheet of the same name.
        String studentCodeText = cleanSpacesOnly(getString(sheet, layout.codeCell.getRow(), layout.codeCell.getColumn()));
        if (studentCodeText.isEmpty()) {
            studentCodeText = "SHEET:" + sheet.getSheetName();
        }

        // Sheets without a student name are skipped after the school, saf and fasel steps. By this
        // point the name has already lost any leading student-name label and colon.
        if (studentName.isEmpty()) return;

        // The sheet's last row doubles as the fallback end, so a table with no accepted row runs
        // to the bottom of the sheet.
        DetectedTableRange detectedRange = detectDynamicTableRange(
                sheet,
                layout.subjectsStartRow,
                sheet.getLastRowNum(),
                layout.subjectCol,
                layout.scoreCol,
                layout.gradeCol
        );

        // When a stop label exists it decides the end row, even past the detected end, because
        // trimRangeByStopLabel scans to the sheet's last row.
        if (layout.stopLabel != null && !layout.stopLabel.trim().isEmpty()) {
            detectedRange = trimRangeByStopLabel(sheet, detectedRange, layout.stopLabel);
        }

        LinkedHashMap<String, ImportedScoreRow> scoreRows = extractDynamicScores(
                sheet,
                conn,
                stageId,
                safId,
                schoolType,
                periodId,
                detectedRange
        );

        // Attendance and behavior missing from the table are looked for below endRow. This must
        // follow extractDynamicScores, because it checks which keys are already present.
        appendSpecialRowsFromNotes(scoreRows, sheet, detectedRange.endRow, layout);

        // Ranks are read only for layouts with rank rules. Secondary ranks stay null here and are
        // filled later by recalculateSecondaryRanks.
        Integer safRank = readRankValue(sheet, detectedRange.endRow, layout.safRankRule);
        Integer faselRank = readRankValue(sheet, detectedRange.endRow, layout.faselRankRule);

        int studentDbId = getOrCreateStudentId(
                psSelectStudentIdByCode, psUpdateStudentNameByCode, psInsertStudent,
                studentCodeText, studentName
        );

        psDeleteScoresByStudentPeriod.setInt(1, studentDbId);
        psDeleteScoresByStudentPeriod.setInt(2, periodId);
        psDeleteScoresByStudentPeriod.executeUpdate();

        psDeleteSummaryByStudentPeriod.setInt(1, studentDbId);
        psDeleteSummaryByStudentPeriod.setInt(2, periodId);
        psDeleteSummaryByStudentPeriod.executeUpdate();

        psInsertScore.clearBatch();

        // Average on a 100 scale for non-final periods; special subjects and null scores are
        // excluded.
        double normalSum100 = 0.0;
        int normalCount = 0;

        for (ImportedScoreRow row : scoreRows.values()) {
            if (row.score != null && !isSpecialSubjectName(row.subjectName)) {
                double maxScore = resolveMaxScoreForPeriod(fileSubjectMaxima.get(normalizeSubjectKey(row.subjectName)), periodId);
                // Subjects whose file maximum is at most 60 are scaled by adding 40, then clamped
                // to 0..100. Example: a score of 45 in a subject whose best score in the file was
                // 58 counts as 85, while 72 in a subject whose best was 95 stays 72. The stored
                // score keeps the raw value.
                double score100 = (maxScore <= 60.0) ? (row.score + 40.0) : row.score;
                if (score100 < 0.0) score100 = 0.0;
                if (score100 > 100.0) score100 = 100.0;

                normalSum100 += score100;
                normalCount++;
            }

            // Every row, special or absent, is stored; a null score and an empty grade become SQL
            // NULL in addScoreBatchRow.
            addScoreBatchRow(psInsertScore, studentDbId, periodId, row.subjectName, row.score, row.grade);
        }

        psInsertScore.executeBatch();

        Double gpa = null;
        String summaryGrade = "";

        // Final reports carry their own GPA and overall grade, read from labelled cells under the
        // table.
        if (layout.finalPeriod) {
            SummaryValues sv = detectDynamicSummaryValues(
                    sheet,
                    detectedRange.endRow,
                    layout.scoreCol,
                    layout.gradeCol,
                    null,
                    null
            );
            gpa = sv.gpa;
            summaryGrade = sv.summaryGrade;
        } else {
            if (normalCount > 0) {
                // Rounded to two decimals. Example: 85, 90 and 85 average 86.666…, which is stored
                // as 86.67 with the 80-to-90 grade label.
                gpa = Math.round((normalSum100 / normalCount) * 100.0) / 100.0;
            }
            if (gpa != null) {
                summaryGrade = gradeLabelFromPercent(gpa);
            }
        }

        // This insert follows the earlier delete for this student and period, which leaves one
        // summary row per student and period.
        psInsertStudentSummary.setInt(1, studentDbId);
        psInsertStudentSummary.setInt(2, periodId);
        psInsertStudentSummary.setInt(3, safId);
        psInsertStudentSummary.setInt(4, faselId);

        if (gpa == null) {
            psInsertStudentSummary.setNull(5, Types.REAL);
        } else {
            psInsertStudentSummary.setDouble(5, gpa);
        }

        if (summaryGrade != null && !summaryGrade.isEmpty()) {
            psInsertStudentSummary.setString(6, summaryGrade);
        } else {
            psInsertStudentSummary.setNull(6, Types.VARCHAR);
        }

        if (safRank == null) psInsertStudentSummary.setNull(7, Types.INTEGER);
        else psInsertStudentSummary.setInt(7, safRank);

        if (faselRank == null) psInsertStudentSummary.setNull(8, Types.INTEGER);
        else psInsertStudentSummary.setInt(8, faselRank);

        psInsertStudentSummary.executeUpdate();
    }

    /**
     * A sheet fits the layout when five cells are non-blank: title, school, student code, student
     * name and the first subject cell.
     */
    private boolean isWorkbookStructureValid(Sheet sheet, ImportLayout layout) {
        if (layout == null) return false;

        String title = cleanSpacesOnly(getString(sheet, layout.titleCell.getRow(), layout.titleCell.getColumn()));
        String school = cleanSpacesOnly(getString(sheet, layout.schoolCell.getRow(), layout.schoolCell.getColumn()));
        String code = cleanSpacesOnly(getString(sheet, layout.codeCell.getRow(), layout.codeCell.getColumn()));
        String name = cleanSpacesOnly(getString(sheet, layout.nameCell.getRow(), layout.nameCell.getColumn()));
        String firstSubject = cleanSpacesOnly(getString(sheet, layout.subjectsStartRow, layout.subjectCol));

        return !title.isEmpty()
                && !school.isEmpty()
                && !code.isEmpty()
                && !name.isEmpty()
                && !firstSubject.isEmpty();
    }

    /**
     * Searches from the table start to the sheet's last row for the first subject cell containing
     * the stop label, and ends the range on the row above it, never before the start row. Example:
     * start row 25 with the label in row 33 gives end row 32, and the label in row 25 gives a
     * one-row range. Without a hit the range is returned unchanged.
     */
    private DetectedTableRange trimRangeByStopLabel(Sheet sheet, DetectedTableRange range, String stopLabel) {
        String normalizedStop = normalizeArabicForMatch(stopLabel);

        for (int r = range.startRow; r <= sheet.getLastRowNum(); r++) {
            String subject = normalizeArabicForMatch(getString(sheet, r, range.subjectCol));
            if (!subject.isEmpty() && subject.contains(normalizedStop)) {
                return new DetectedTableRange(range.startRow, Math.max(range.startRow, r - 1), range.subjectCol, range.scoreCol, range.gradeCol);
            }
        }

        return range;
    }

    /**
     * Completes attendance and behavior. For final secondary reports it finds the combined row in
     * the table and removes the entry it produced (the attendance key, since normalizeSubjectKey
     * checks attendance first). It then re-adds both values split from column Z, stopping at the
     * first such row. For other layouts it fills only keys still missing, using the layout's
     * search rules below the table.
     */
    private void appendSpecialRowsFromNotes(
            LinkedHashMap<String, ImportedScoreRow> rows,
            Sheet sheet,
            int tableEndRow,
            ImportLayout layout
    ) {
        if (layout.finalPeriod && layout.stage == SchoolStage.SECONDARY) {
            for (int r = layout.subjectsStartRow; r <= tableEndRow; r++) {
                String subjectName = cleanSecondarySubjectName(cleanSpacesOnly(getString(sheet, r, layout.subjectCol)));
                if (isSecondaryBehaviorAttendanceCombo(subjectName)) {
                    rows.remove(normalizeSubjectKey(subjectName));

                    String raw = getString(sheet, r, new CellAddress("Z1").getColumn());
                    List<Double> nums = extractNumbers(raw);
                    // Fewer than three numbers leaves neither attendance nor behavior, because the
                    // table's entry was already removed.
                    if (nums.size() >= 3) {
                        Double behavior = nums.get(0) + nums.get(1);
                        Double attendance = nums.get(2);

                        rows.put("المواظبة", new ImportedScoreRow("المواظبة", attendance, gradeLabelFromPercent(attendance)));
                        rows.put("السلوك", new ImportedScoreRow("السلوك", behavior, gradeLabelFromPercent(behavior)));
                    }
                    break;
                }
            }
            return;
        }

        // The search starts one row below the table end, so subject rows are never read as labels.
        if (!rows.containsKey("المواظبة") && layout.attendanceRule != null) {
            Double v = findScoreByLabels(sheet, tableEndRow + 1, layout.attendanceRule);
            if (v != null) rows.put("المواظبة", new ImportedScoreRow("المواظبة", v, gradeLabelFromPercent(v)));
        }

        if (!rows.containsKey("السلوك") && layout.behaviorRule != null) {
            Double v = findScoreByLabels(sheet, tableEndRow + 1, layout.behaviorRule);
            if (v != null) rows.put("السلوك", new ImportedScoreRow("السلوك", v, gradeLabelFromPercent(v)));
        }
    }

    /**
     * Scans up to 21 rows from startRow. Without sumMatches the first matching row with a number
     * wins; with it, every matching number is added. Example: the behavior rule finding 20 beside
     * one label and 80 beside the other returns 100. Returns null when nothing numeric matched.
     */
    private Double findScoreByLabels(Sheet sheet, int startRow, SearchRule rule) {
        if (rule == null) return null;

        Double total = null;
        int maxRow = Math.min(sheet.getLastRowNum(), startRow + 20);

        for (int r = startRow; r <= maxRow; r++) {
            String label = cleanSpacesOnly(getString(sheet, r, rule.labelCol));
            if (label.isEmpty()) continue;

            if (textContainsAny(label, rule.labels)) {
                Double value = getNullableNumeric(sheet, r, rule.valueCol);
                if (value != null) {
                    if (!rule.sumMatches) {
                        return value;
                    }
                    total = (total == null ? 0.0 : total) + value;
                }
            }
        }

        return total;
    }

    /**
     * Looks up to 26 rows from startRow for the rank label and returns the first positive value
     * rounded to an int, so 3.0 becomes 3. Zero, blank cells and absence marks are skipped.
     */
    private Integer readRankValue(Sheet sheet, int startRow, RankRule rule) {
        if (rule == null) return null;

        int maxRow = Math.min(sheet.getLastRowNum(), startRow + 25);
        for (int r = Math.max(0, startRow); r <= maxRow; r++) {
            String label = cleanSpacesOnly(getString(sheet, r, rule.labelCol));
            if (label.isEmpty()) continue;

            if (textContainsAny(label, rule.label)) {
                Double value = getNullableNumeric(sheet, r, rule.valueCol);
                if (value != null && value > 0) {
                    return (int) Math.round(value);
                }
            }
        }

        return null;
    }
    private Double extractLastNumberFromText(String text) {
        List<Double> nums = extractNumbers(text);
        return nums.isEmpty() ? null : nums.get(nums.size() - 1);
    }

    private Double sumFirstTwoNumbersFromText(String text) {
        List<Double> nums = extractNumbers(text);
        if (nums.isEmpty()) return null;
        if (nums.size() == 1) return nums.get(0);
        return nums.get(0) + nums.get(1);
    }


    /**
     * Binds one scores row and adds it to the batch. The nickname comes from SUBJECT_NICKNAME_MAP,
     * or falls back to the cleaned subject name.
     */
    private void addScoreBatchRow(
            PreparedStatement psInsertScore,
            int studentDbId,
            int periodId,
            String subjectName,
            Double score,
            String grade

    ) throws Exception {
        String subjectNickname = getSubjectNickname(subjectName);
        psInsertScore.setInt(1, studentDbId);
        psInsertScore.setString(2, subjectName);
        psInsertScore.setString(3, subjectNickname);
        psInsertScore.setInt(4, periodId);
        if (score == null) {
            psInsertScore.setNull(5, Types.REAL);
        } else {
            psInsertScore.setDouble(5, score);
        }
        if (grade != null && !grade.isEmpty()) {
            psInsertScore.setString(6, grade);
        } else {
            psInsertScore.setNull(6, Types.VARCHAR);
        }
        psInsertScore.addBatch();
    }

    /**
     * Separates blank cells and absence marks (null) from numbers. Only after that is the cell
     * read numerically, so a blank cell never turns into 0.0.
     */
    private Double getNullableNumeric(Sheet sheet, int r, int c) {
        String raw = getString(sheet, r, c);
        if (raw == null || raw.trim().isEmpty()) return null;
        if (raw.equals("×")
                || raw.equalsIgnoreCase("x")
                || raw.equals("-")
                || raw.equals("—")) return null;
        // Text that is neither blank nor an absence mark but holds no digits still comes back as 0
        // from getNumeric.
        return getNumeric(sheet, r, c);
    }

    /**
     * Returns every signed decimal number in the text, in order, after Arabic digits are mapped to
     * ASCII. Example: text reading ٤٥ / ٥٠ / ٩٨ gives 45, 50 and 98.
     */
    private List<Double> extractNumbers(String text) {
        ArrayList<Double> out = new ArrayList<>();
        String normalized = normalizeNumberText(cleanSpacesOnly(text));
        Matcher m = Pattern.compile("-?\\d+(?:\\.\\d+)?").matcher(normalized);
        while (m.find()) {
            try {
                out.add(Double.parseDouble(m.group()));
            } catch (Exception ignore) {
            }
        }
        return out;
    }

    /**
     * Resolves a student id by code. The newest row with that code wins, and the name is refreshed
     * on every row sharing the code. Otherwise a new row is inserted and its generated key
     * returned, with a second lookup by code if no key comes back.
     */
    private int getOrCreateStudentId(
            PreparedStatement psSelectByCode,
            PreparedStatement psUpdateNameByCode,
            PreparedStatement psInsert,
            String code,
            String name
    ) throws Exception {

        psSelectByCode.setString(1, code);
        try (ResultSet rs = psSelectByCode.executeQuery()) {
            if (rs.next()) {
                int id = rs.getInt(1);

                psUpdateNameByCode.setString(1, name);
                psUpdateNameByCode.setString(2, code);
                psUpdateNameByCode.executeUpdate();

                return id;
            }
        }

        psInsert.setString(1, code);
        psInsert.setString(2, name);
        psInsert.executeUpdate();

        try (ResultSet keys = psInsert.getGeneratedKeys()) {
            if (keys.next()) return keys.getInt(1);
        }

        psSelectByCode.setString(1, code);
        try (ResultSet rs = psSelectByCode.executeQuery()) {
            if (rs.next()) {
                int id = rs.getInt(1);

                psUpdateNameByCode.setString(1, name);
                psUpdateNameByCode.setString(2, code);
                psUpdateNameByCode.executeUpdate();

                return id;
            }
        }

        throw new RuntimeException("❌ لم يتم العثور على ID للطالب بعد الإدخال");
    }

    /**
     * Final periods always count on 100. For other periods the file's best score decides: at most
     * 60 means a 60-point subject, and anything higher, or no data, means 100.
     */
    private double resolveMaxScoreForPeriod(Double observedMax, int periodId) {
        if (periodId == 3 || periodId == 6) return 100.0;

        if (observedMax == null) return 100.0;
        return observedMax <= 60.0 ? 60.0 : 100.0;
    }

    /**
     * For regular periods, records the highest numeric score per subject key across all sheets of
     * the workbook. Special subjects and blank or absence scores are ignored, and final periods
     * return an empty map.
     */
    private Map<String, Double> collectFileSubjectMaxima(
            Workbook wb,
            SchoolStage expectedStage,
            ImportLayout baseLayout
    ) {
        Map<String, Double> subjectMaxima = new java.util.HashMap<>();
        if (wb == null || baseLayout == null) return subjectMaxima;

        int periodId = baseLayout.periodId;
        if (periodId == 3 || periodId == 6) return subjectMaxima;

        for (int i = 0; i < wb.getNumberOfSheets(); i++) {
            Sheet sheet = wb.getSheetAt(i);
            ImportLayout layout = resolveLayout(sheet, expectedStage);
            // Unlike importSheet, each sheet resolves its own layout here. Sheets of another
            // period, or failing the structure check, are skipped and do not shape the maxima.
            if (layout == null || layout.periodId != periodId || !isWorkbookStructureValid(sheet, layout)) continue;

            DetectedTableRange range = detectDynamicTableRange(
                    sheet,
                    layout.subjectsStartRow,
                    sheet.getLastRowNum(),
                    layout.subjectCol,
                    layout.scoreCol,
                    layout.gradeCol
            );

            if (layout.stopLabel != null && !layout.stopLabel.trim().isEmpty()) {
                range = trimRangeByStopLabel(sheet, range, layout.stopLabel);
            }

            for (int r = range.startRow; r <= range.endRow; r++) {
                String subjectName = cleanSpacesOnly(getString(sheet, r, range.subjectCol))
                        .replace("ـ", "")
                        .replaceAll("\\s+", " ")
                        .trim();

                if (!looksLikeValidSubjectRow(subjectName) || isSpecialSubjectName(subjectName)) continue;

                Double score = getNullableNumeric(sheet, r, range.scoreCol);
                if (score == null) continue;

                String key = normalizeSubjectKey(subjectName);
                Double prev = subjectMaxima.get(key);
                if (prev == null || score > prev) {
                    subjectMaxima.put(key, score);
                }
            }
        }

        return subjectMaxima;
    }

    /**
     * Clears one saf's data for one period before its sheets are imported. Scores are deleted
     * before summaries because the score delete finds its students through the summary rows.
     * Students are deleted only after both, and only when no scores or summaries remain for them
     * in any period. Unused fasels of the saf are then dropped, and AUTOINCREMENT counters restart
     * for tables left empty.
     */
    private void resetSafData(Connection conn, int periodId, int safId) throws Exception {
        ArrayList<Integer> studentIds = new ArrayList<>();

        // Student ids are captured first because the summary rows that link them to the saf are
        // deleted below.
        try (PreparedStatement ps0 = conn.prepareStatement(
                "SELECT DISTINCT student_id FROM student_summary WHERE period_id=? AND saf_id=?"
        )) {
            ps0.setInt(1, periodId);
            ps0.setInt(2, safId);
            try (ResultSet rs = ps0.executeQuery()) {
                while (rs.next()) studentIds.add(rs.getInt(1));
            }
        }

        try (PreparedStatement ps1 = conn.prepareStatement(
                "DELETE FROM scores WHERE period_id=? AND student_id IN (SELECT student_id FROM student_summary WHERE period_id=? AND saf_id=?)"
        )) {
            ps1.setInt(1, periodId);
            ps1.setInt(2, periodId);
            ps1.setInt(3, safId);
            ps1.executeUpdate();
        }

        try (PreparedStatement psDelSummary = conn.prepareStatement("DELETE FROM student_summary WHERE period_id=? AND saf_id=?")) {
            psDelSummary.setInt(1, periodId);
            psDelSummary.setInt(2, safId);
            psDelSummary.executeUpdate();
        }

        if (!studentIds.isEmpty()) {
            try (PreparedStatement ps2 = conn.prepareStatement(
                    "DELETE FROM students " +
                            "WHERE student_id=? " +
                            "AND NOT EXISTS (SELECT 1 FROM scores sc WHERE sc.student_id=students.student_id) " +
                            "AND NOT EXISTS (SELECT 1 FROM student_summary sps WHERE sps.student_id=students.student_id)"
            )) {
                for (Integer sid : studentIds) {
                    ps2.setInt(1, sid);
                    ps2.addBatch();
                }
                ps2.executeBatch();
            }
        }

        // A fasel survives if any summary row of this saf, in any period, still refers to it.
        try (PreparedStatement ps3 = conn.prepareStatement(
                "DELETE FROM fasels " +
                        "WHERE saf_id=? " +
                        "AND fasel_id NOT IN (SELECT DISTINCT fasel_id FROM student_summary WHERE saf_id=?)"
        )) {
            ps3.setInt(1, safId);
            ps3.setInt(2, safId);
            ps3.executeUpdate();
        }

        resetAutoIncrementIfEmpty(conn, "scores");
        resetAutoIncrementIfEmpty(conn, "students");
        resetAutoIncrementIfEmpty(conn, "fasels");
        resetAutoIncrementIfEmpty(conn, "student_summary");
    }

    /**
     * Deleting a table's row in sqlite_sequence makes SQLite start its AUTOINCREMENT ids again
     * from 1. This is done only when the table has no rows left.
     */
    private void resetAutoIncrementIfEmpty(Connection conn, String tableName) throws Exception {
        boolean empty = true;
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT 1 FROM " + tableName + " LIMIT 1")) {
            if (rs.next()) empty = false;
        }

        if (empty) {
            try (PreparedStatement ps = conn.prepareStatement("DELETE FROM sqlite_sequence WHERE name=?")) {
                ps.setString(1, tableName);
                ps.executeUpdate();
            }
        }
    }


    /**
     * Turns a period title into ids 1 to 6. The semester comes from الفصل followed by the first or
     * second ordinal, with an optional الدراسي between, and the period from the first or second
     * period word. A semester with no period word means its final report (3 or 6). Example: الفصل
     * الدراسي الثاني with الفترة الأولى gives 4, while الفصل الدراسي الأول alone gives 3. Text
     * with no recognizable semester throws.
     */
    private int resolvePeriod(String rawText) {
        String text = normalizeArabicForMatch(cleanSpacesOnly(rawText));

        boolean semester1 = text.matches("(?s).*الفصل\\s+(الدراسي\\s+)?الاول.*");

        boolean semester2 = text.matches("(?s).*الفصل\\s+(الدراسي\\s+)?الثاني.*");

        boolean period1 =
                text.contains("اولي") || text.contains("اولى");
        boolean period2 =
                text.contains("ثانيه") || text.contains("ثانية");


        if (semester1) {
            if (period1) return 1;
            if (period2) return 2;
            return 3;
        }

        if (semester2) {
            if (period1) return 4;
            if (period2) return 5;
            return 6;
        }

        throw new RuntimeException("❌ لم يتم التعرف على الفصل من النص: " + rawText);
    }

    /**
     * Keeps a single schools row. It inserts one when the table is empty, and otherwise overwrites
     * the row returned by LIMIT 1 with this sheet's values. Nulls become empty strings, and a
     * blank school type becomes general.
     */
    private int upsertSchool(
            Connection conn,
            String schoolName,
            int stageId,
            String schoolType,
            String dept,
            String gender,
            String year
    ) throws Exception {

        Integer schoolId = null;

        try (PreparedStatement ps = conn.prepareStatement("SELECT school_id FROM schools LIMIT 1");
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) schoolId = rs.getInt(1);
        }

        String deptVal = (dept == null) ? "" : dept.trim();
        String genderVal = (gender == null) ? "" : gender.trim();
        String nameVal = (schoolName == null) ? "" : schoolName.trim();
        String typeVal = (schoolType == null || schoolType.trim().isEmpty()) ? "general" : schoolType.trim();
        String yearVal = (year == null) ? "" : year.trim();

        if (schoolId == null) {
            String insertSql = "INSERT INTO schools (stage_id, school_type, school_name, department, gender, academic_year) VALUES (?,?,?,?,?,?)";
            try (PreparedStatement ins = conn.prepareStatement(insertSql, Statement.RETURN_GENERATED_KEYS)) {
                ins.setInt(1, stageId);
                ins.setString(2, typeVal);
                ins.setString(3, nameVal);
                ins.setString(4, deptVal);
                ins.setString(5, genderVal);
                ins.setString(6, yearVal);
                ins.executeUpdate();

                try (ResultSet keys = ins.getGeneratedKeys()) {
                    if (keys.next()) return keys.getInt(1);
                }
            }

            try (PreparedStatement ps = conn.prepareStatement("SELECT school_id FROM schools ORDER BY school_id DESC LIMIT 1");
                 ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt(1);
            }

            throw new RuntimeException("❌ تعذر إدراج سجل المدرسة في جدول schools");

        } else {
            String sql = "UPDATE schools SET stage_id=?, school_type=?, school_name=?, department=?, gender=?, academic_year=? WHERE school_id=?";
            try (PreparedStatement upd = conn.prepareStatement(sql)) {
                upd.setInt(1, stageId);
                upd.setString(2, typeVal);
                upd.setString(3, nameVal);
                upd.setString(4, deptVal);
                upd.setString(5, genderVal);
                upd.setString(6, yearVal);
                upd.setInt(7, schoolId);
                upd.executeUpdate();
            }
            return schoolId;
        }
    }


    /**
     * Picks the stages row from the sheet's stage text: text containing the primary word gives
     * Primary, the intermediate word gives Middle, and anything else, blank included, gives
     * Secondary.
     */
    private int resolveStage(Connection conn, String text) throws Exception {
        text = cleanSpacesOnly(text);
        String name = text.contains("ابتدائي") ? "Primary" : (text.contains("متوسط") ? "Middle" : "Secondary");

        try (PreparedStatement ps = conn.prepareStatement("SELECT stage_id FROM stages WHERE stage_name=?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt(1);
            }
        }

        throw new RuntimeException("❌ Stage not found for name: " + name);
    }


    /**
     * Finds an existing saf of the stage by name; it never inserts, and an unknown name aborts the
     * import. Matching tries the exact name first, then the name with the grade prefix (الصف or
     * صف) removed, added or shortened. Last comes a loose pass over all safs of the stage,
     * comparing names stripped of the prefix and of every word-initial ال. Example: الرابع
     * الابتدائي from a primary title matches a stored الصف الرابع الابتدائي in the second step.
     */
    private int getOrCreateSaf(Connection conn, int stageId, String name) throws Exception {
        name = cleanSpacesOnly(name);
        String nameNoPrefix = name;

        if (nameNoPrefix.startsWith("الصف")) {
            // The long prefix is four letters and the short one two, hence the substring offsets.
            nameNoPrefix = nameNoPrefix.substring(4).trim();
        } else if (nameNoPrefix.startsWith("صف")) {
            nameNoPrefix = nameNoPrefix.substring(2).trim();
        }

        String nameWithPrefix = "الصف " + nameNoPrefix;
        String nameWithShortPrefix = "صف " + nameNoPrefix;

        try (PreparedStatement ps =
                     conn.prepareStatement("SELECT saf_id FROM safs WHERE stage_id=? AND saf_name=?")) {
            ps.setInt(1, stageId);
            ps.setString(2, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt(1);
            }
        }

        for (String alt : new String[]{nameNoPrefix, nameWithPrefix, nameWithShortPrefix}) {
            if (alt == null || alt.isEmpty() || alt.equals(name)) continue;
            try (PreparedStatement ps =
                         conn.prepareStatement("SELECT saf_id FROM safs WHERE stage_id=? AND saf_name=?")) {
                ps.setInt(1, stageId);
                ps.setString(2, alt);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) return rs.getInt(1);
                }
            }
        }

        // Example: الصف الثالث المتوسط becomes ثالث متوسط, and a stored صف الثالث المتوسط reduces
        // to the same text.
        String target = cleanSpacesOnly(nameNoPrefix).replaceAll("(^|\\s)ال", "$1").trim();

        try (PreparedStatement ps =
                     conn.prepareStatement("SELECT saf_id, saf_name FROM safs WHERE stage_id=?")) {
            ps.setInt(1, stageId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String dbName = rs.getString("saf_name");
                    String dbNoPrefix = cleanSpacesOnly(dbName);
                    if (dbNoPrefix.startsWith("الصف")) {
                        dbNoPrefix = dbNoPrefix.substring(4).trim();
                    } else if (dbNoPrefix.startsWith("صف")) {
                        dbNoPrefix = dbNoPrefix.substring(2).trim();
                    }
                    String dbNorm = cleanSpacesOnly(dbNoPrefix).replaceAll("(^|\\s)ال", "$1").trim();
                    if (dbNorm.equals(target)) return rs.getInt("saf_id");
                }
            }
        }

        throw new RuntimeException("❌ Saf not found (سجل ثابت): " + name);
    }


    /**
     * Finds the fasel with this number in the saf, or inserts it and returns the new id. Blank
     * text means fasel 1, and non-numeric text throws NumberFormatException.
     */
    private int getOrCreateFasel(Connection conn, int safId, String faselText) throws Exception {
        if (faselText == null || faselText.trim().isEmpty()) faselText = "1";
        int faselNumber = Integer.parseInt(faselText.trim());

        try (PreparedStatement ps = conn.prepareStatement("SELECT fasel_id FROM fasels WHERE saf_id=? AND fasel_num=?")) {
            ps.setInt(1, safId);
            ps.setInt(2, faselNumber);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt(1);
            }
        }

        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO fasels(saf_id, fasel_num) VALUES (?,?)",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setInt(1, safId);
            ps.setInt(2, faselNumber);
            ps.executeUpdate();

            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next()) return rs.getInt(1);
            }
        }

        throw new RuntimeException("❌ لم يتم الحصول على ID للفصل");
    }

    private int detectBestColumn(Sheet sheet, int startRow, int endRow, int[] candidateCols) {
        int scanEnd = Math.min(endRow, startRow + 4);

        int bestCol = -1;
        int bestCount = 0;

        for (int c : candidateCols) {
            int count = 0;
            for (int r = startRow; r <= scanEnd; r++) {
                String v = getString(sheet, r, c);
                if (v != null && !v.isEmpty()) count++;
            }
            if (count > bestCount) {
                bestCount = count;
                bestCol = c;
            }
        }

        return (bestCount > 0) ? bestCol : -1;
    }

    /**
     * Every cell read goes through here. A missing row or cell gives an empty string; otherwise
     * the formatted cell text is cleaned by cleanSpacesOnly, so callers never see null.
     */
    private String getString(Sheet sheet, int r, int c) {
        Row row = sheet.getRow(r);
        if (row == null) return "";

        Cell cell = row.getCell(c);
        if (cell == null) return "";

        return cleanSpacesOnly(formatter.formatCellValue(cell));
    }

    /**
     * Missing rows or cells read as 0. POI refuses getNumericCellValue on text cells; the
     * displayed text is then parsed with parseDoubleSafe, which also yields 0 when it finds no
     * digits.
     */
    private double getNumeric(Sheet sheet, int r, int c) {
        Row row = sheet.getRow(r);
        if (row == null) return 0;

        Cell cell = row.getCell(c);
        if (cell == null) return 0;

        try {
            return cell.getNumericCellValue();
        } catch (Exception e) {
            String s = formatter.formatCellValue(cell);
            return parseDoubleSafe(s);
        }
    }

    private int pickFirstNonZeroRow(Sheet sheet, int[] candidateRows, int col) {
        if (candidateRows == null || candidateRows.length == 0) return 0;

        for (int rr : candidateRows) {
            try {
                double v = getNumeric(sheet, rr, col);
                if (v > 0) return rr;
            } catch (Exception ignore) {
            }
        }

        return candidateRows[0];
    }
    /**
     * Normalizes both sides with normalizeArabicForMatch before a plain substring test, so
     * diacritics and alef forms do not affect the match.
     */
    private boolean textContainsAny(String text, String... keywords) {
        String t = normalizeArabicForMatch(text);
        for (String k : keywords) {
            if (t.contains(normalizeArabicForMatch(k))) return true;
        }
        return false;
    }

    /**
     * Reads the GPA and overall grade of a final report from up to 13 rows starting at
     * searchStartRow. Each row is checked against two column sets: primary/middle (label AU, GPA
     * X, grade AK) and secondary (label AD, values Z). A later matching row overwrites an earlier
     * one. A GPA must be positive, a grade must pass isArabicSummaryGradeValue, and the fallback
     * cells are tried last.
     */
    private SummaryValues detectDynamicSummaryValues(
            Sheet sheet,
            int searchStartRow,
            int scoreCol,
            Integer gradeCol,
            CellAddress fallbackGpaCell,
            CellAddress fallbackSummaryGradeCell
    ) {
        Double gpa = null;
        String summaryGrade = "";

        int maxRow = Math.min(sheet.getLastRowNum(), searchStartRow + 12);

        int primaryMiddleLabelCol = new CellAddress("AU1").getColumn();
        int primaryMiddleGpaCol = new CellAddress("X1").getColumn();
        int primaryMiddleGradeCol = new CellAddress("AK1").getColumn();

        int secondaryLabelCol = new CellAddress("AD1").getColumn();
        int secondaryValueCol = new CellAddress("Z1").getColumn();

        for (int r = searchStartRow; r <= maxRow; r++) {
            String primaryMiddleLabel = cleanSpacesOnly(getString(sheet, r, primaryMiddleLabelCol));
            String secondaryLabel = cleanSpacesOnly(getString(sheet, r, secondaryLabelCol));

            if (!primaryMiddleLabel.isEmpty()) {
                if (textContainsAny(primaryMiddleLabel, "المعدل")) {
                    Double v = getNullableNumeric(sheet, r, primaryMiddleGpaCol);
                    if (v != null && v > 0) gpa = v;
                }

                if (textContainsAny(primaryMiddleLabel, "التقدير العام", "التقدير")) {
                    String g = cleanSpacesOnly(getString(sheet, r, primaryMiddleGradeCol));
                    // isArabicSummaryGradeValue keeps numbers and label text out of summaryGrade.
                    // Accepted text is reduced to a canonical grade name.
                    if (!g.isEmpty() && isArabicSummaryGradeValue(g)) {
                        summaryGrade = normalizeStoredSummaryGrade(g);
                    }
                }
            }

            if (!secondaryLabel.isEmpty()) {
                if (textContainsAny(secondaryLabel, "المعدل")) {
                    Double v = getNullableNumeric(sheet, r, secondaryValueCol);
                    if (v != null && v > 0) gpa = v;
                }

                if (textContainsAny(secondaryLabel, "التقدير العام", "التقدير")) {
                    String g = cleanSpacesOnly(getString(sheet, r, secondaryValueCol));
                    if (!g.isEmpty() && isArabicSummaryGradeValue(g)) {
                        summaryGrade = normalizeStoredSummaryGrade(g);
                    }
                }
            }
        }

        // Fallback cells are consulted only when the scan found nothing usable.
        if ((gpa == null || gpa <= 0) && fallbackGpaCell != null) {
            Double v = getNullableNumeric(sheet, fallbackGpaCell.getRow(), fallbackGpaCell.getColumn());
            if (v != null && v > 0) gpa = v;
        }

        if ((summaryGrade == null || summaryGrade.trim().isEmpty()) && fallbackSummaryGradeCell != null) {
            String g = cleanSpacesOnly(getString(sheet, fallbackSummaryGradeCell.getRow(), fallbackSummaryGradeCell.getColumn()));
            if (!g.isEmpty() && isArabicSummaryGradeValue(g)) {
                summaryGrade = normalizeStoredSummaryGrade(g);
            }
        }

        return new SummaryValues(gpa, summaryGrade);
    }
    /**
     * A grade value must be non-numeric, contain at least one Arabic letter, and not be one of the
     * label words. So 87.5 or a copied label cell is rejected.
     */
    private boolean isArabicSummaryGradeValue(String raw) {
        String g = cleanSpacesOnly(raw);
        if (g.isEmpty()) return false;
        if (getNullableNumericText(g) != null) return false;
        if (!g.matches(".*[\\u0600-\\u06FF].*")) return false;

        if (textContainsAny(g, "التقدير", "التقدير العام", "المعدل", "مجموع")) {
            return false;
        }

        return true;
    }
    /**
     * Text-only counterpart of getNullableNumeric. Arabic digits are mapped and a percent sign is
     * dropped, and anything not parseable as a whole, such as 87 درجة, gives null. Example: ٨٧٫٥%
     * reads as 87.5.
     */
    private Double getNullableNumericText(String raw) {
        if (raw == null) return null;
        String s = normalizeNumberText(cleanSpacesOnly(raw));
        if (s.isEmpty()) return null;
        if (s.equals("×") || s.equalsIgnoreCase("x") || s.equals("-") || s.equals("—")) return null;
        try {
            return Double.parseDouble(s.replace("%", ""));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reduces grade text to one of six canonical labels by substring tests on the space-free
     * normalized text. Very good is tested before good because it contains it. Example: جيد جداً
     * loses its tanween and spaces to become جيدجدا and is stored as جيد جداً. Unrecognized text
     * is kept as cleaned.
     */
    private String normalizeStoredSummaryGrade(String raw) {
        String g = cleanSpacesOnly(raw).replaceAll("\\s+", " ").trim();
        if (g.isEmpty()) return "";

        String n = normalizeArabicForMatch(g);
        String ns = n.replaceAll("\\s+", "");

        if (ns.contains("ممتاز")) return "ممتاز";
        if (ns.contains("جيدجدا")) return "جيد جداً";
        if (ns.contains("جيد")) return "جيد";
        if (ns.contains("مقبول")) return "مقبول";
        if (ns.contains("ضعيف")) return "ضعيف";
        if (ns.contains("راسب")) return "راسب";

        return g;
    }
    /**
     * Looks up the whole normalized name, not a part of it, so a subject needs its own map entry
     * to get a short name. Otherwise the cleaned full name is used.
     */
    private String getSubjectNickname(String subjectName) {
        String originalName = cleanSpacesOnly(subjectName);
        String normalizedName = normalizeSubjectNicknameKey(subjectName);
        String nickname = SUBJECT_NICKNAME_MAP.get(normalizedName);
        return (nickname != null) ? nickname : originalName;
    }

    /**
     * Produces the matching form of Arabic text. Harakat and Quranic marks are removed,
     * hamza-carrying alefs become bare alef, alef maqsura and hamza-on-ya become ya, hamza-on-waw
     * becomes waw, and lone hamza is dropped. Ta marbuta is left as is, which is why callers test
     * both the ة and ه spellings.
     */
    private String normalizeArabicForMatch(String s) {
        s = cleanSpacesOnly(s);
        if (s.isEmpty()) return "";

        s = s.replaceAll("[\\u064B-\\u065F\\u0670\\u06D6-\\u06ED]", "");

        s = s.replace('أ', 'ا')
                .replace('إ', 'ا')
                .replace('آ', 'ا')
                .replace('ى', 'ي')
                .replace('ؤ', 'و')
                .replace('ئ', 'ي')
                .replace("ء", "");

        return s.trim().replaceAll("\\s+", " ");
    }

    private boolean isSafPrimaryGrade456(String safNameClean) {
        String t = normalizeArabicForMatch(safNameClean);

        boolean isPrimary =
                t.contains("ابتدائي")
                        || t.contains("الابتدائي")
                        || t.contains("ابتدائية");

        if (!isPrimary) return false;

        boolean isFourth = t.contains("الرابع");
        boolean isFifth = t.contains("الخامس");
        boolean isSixth = t.contains("السادس");

        return isFourth || isFifth || isSixth;
    }

    /**
     * Returns {type, gender}. type is quran when the text mentions memorization or the Quran, and
     * general otherwise. gender is the boys or girls word, taken from the last word first and
     * otherwise found anywhere, and only when allowGender is true. Example: a cell reading تحفيظ
     * قرآن بنين gives quran and بنين.
     */
    private String[] parseSchoolTypeAndGender(String raw, boolean allowGender) {
        String t = cleanSpacesOnly(raw);

        String schoolType = "general";
        String gender = "";

        if (t.startsWith("تعليم عام") || t.startsWith("قسم عام")) {
            schoolType = "general";
        } else if (t.startsWith("تحفيظ") || t.startsWith("قرآن") || t.startsWith("قران")) {
            schoolType = "quran";
        } else if (t.contains("تحفيظ") || t.contains("قرآن") || t.contains("قران")) {
            schoolType = "quran";
        } else if (t.contains("تعليم عام") || t.contains("قسم عام")) {
            schoolType = "general";
        }

        // Calls for typeOnlyCell pass false, so a gender word in that cell is ignored.
        if (allowGender && !t.isEmpty()) {
            String[] parts = t.split("\\s+");
            String last = parts[parts.length - 1];

            if (last.equals("بنين") || last.equals("بنات")) {
                gender = last;
            } else if (t.contains("بنين")) {
                gender = "بنين";
            } else if (t.contains("بنات")) {
                gender = "بنات";
            }
        }

        return new String[]{schoolType, gender};
    }

    /**
     * Bands of 10 from 90 down to 60, lower bound inclusive; anything below 60 gets the weak
     * label. Example: 79.99 is good, 80 is very good.
     */
    private String gradeLabelFromPercent(double pct) {
        if (pct >= 90.0) return "ممتاز";
        if (pct >= 80.0) return "جيد جداً";
        if (pct >= 70.0) return "جيد";
        if (pct >= 60.0) return "مقبول";
        return "ضعيف";
    }

    /**
     * Base cleanup for all cell text. No-break and narrow spaces and direction marks become
     * spaces, zero-width characters and tatweel vanish, then whitespace is trimmed and collapsed.
     * Null becomes an empty string, which lets callers chain string calls.
     */
    private String cleanSpacesOnly(String s) {
        if (s == null) return "";
        s = s.replace("\u00A0", " ")
                .replace("\u2007", " ")
                .replace("\u202F", " ")
                .replace("\u200B", "")
                .replace("\uFEFF", "")
                .replace("\u200F", " ")
                .replace("\u200E", " ")
                .replace("ـ", "");
        return s.trim().replaceAll("\\s+", " ");
    }
    /**
     * Maps Arabic-Indic and Extended Arabic-Indic digits to ASCII and the Arabic decimal separator
     * to a dot. Arabic and Latin commas and the Arabic thousands mark are dropped. Example: ٨٥٫٥
     * becomes 85.5 and 1,250 becomes 1250.
     */
    private String normalizeNumberText(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());

        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);

            switch (ch) {
                case '٠': sb.append('0'); break;
                case '١': sb.append('1'); break;
                case '٢': sb.append('2'); break;
                case '٣': sb.append('3'); break;
                case '٤': sb.append('4'); break;
                case '٥': sb.append('5'); break;
                case '٦': sb.append('6'); break;
                case '٧': sb.append('7'); break;
                case '٨': sb.append('8'); break;
                case '٩': sb.append('9'); break;

                case '۰': sb.append('0'); break;
                case '۱': sb.append('1'); break;
                case '۲': sb.append('2'); break;
                case '۳': sb.append('3'); break;
                case '۴': sb.append('4'); break;
                case '۵': sb.append('5'); break;
                case '۶': sb.append('6'); break;
                case '۷': sb.append('7'); break;
                case '۸': sb.append('8'); break;
                case '۹': sb.append('9'); break;

                case '٫': sb.append('.'); break;
                case '٬':
                case '،':
                case ',':
                    break;

                default:
                    sb.append(ch);
            }
        }

        return sb.toString();
    }

    /**
     * Returns the first number found in the text, or 0 for null, blank text, absence marks or text
     * without digits. Example: درجة 87.5 من 100 gives 87.5.
     */
    private double parseDoubleSafe(String s) {
        if (s == null) return 0;
        s = cleanSpacesOnly(s);
        if (s.isEmpty()) return 0;
        if (s.equals("×") || s.equalsIgnoreCase("x") || s.equals("-") || s.equals("—")) return 0;

        s = normalizeNumberText(s);

        Matcher m = Pattern.compile("-?\\d+(?:\\.\\d+)?").matcher(s);
        if (!m.find()) return 0;

        try {
            return Double.parseDouble(m.group());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Empties every imported table and resets their AUTOINCREMENT counters. Stages and safs are
     * kept, since getOrCreateSaf only finds safs and never creates them. The caller supplies the
     * transaction.
     */
    private void clearImportedData(Connection conn) throws Exception {
        try (Statement st = conn.createStatement()) {
            st.executeUpdate("DELETE FROM scores");
            st.executeUpdate("DELETE FROM students");
            st.executeUpdate("DELETE FROM student_summary");
            st.executeUpdate("DELETE FROM fasels");
            st.executeUpdate("DELETE FROM schools");

            st.executeUpdate("DELETE FROM sqlite_sequence WHERE name='scores'");
            st.executeUpdate("DELETE FROM sqlite_sequence WHERE name='students'");
            st.executeUpdate("DELETE FROM sqlite_sequence WHERE name='student_summary'");
            st.executeUpdate("DELETE FROM sqlite_sequence WHERE name='fasels'");
            st.executeUpdate("DELETE FROM sqlite_sequence WHERE name='schools'");
        }
    }


    /**
     * Asks for confirmation, then wipes imported data in one transaction on the calling thread.
     * Success shows a red status line; failure shows a warning dialog.
     */
    @FXML
    private void onClearAllData() {
        boolean confirmed = showConfirmMessage(
                "تأكيد عملية المسح",
                "سيتم حذف البيانات التالية نهائياً:\n\nهل أنت متأكد من المتابعة؟"
        );

        if (!confirmed) return;

        try (Connection conn = SqliteConnection.connect()) {
            conn.setAutoCommit(false);
            try {
                clearImportedData(conn);
                conn.commit();
            } catch (Exception ex) {
                try { conn.rollback(); } catch (Exception ignore) {}
                throw ex;
            }
            setDeleteMessage("تم مسح البيانات");

        } catch (Exception e) {
            e.printStackTrace();
            showWarningMessage("خطأ", "تعذر مسح البيانات.");
        }
    }

    /**
     * Status text for import progress. setDeleteMessage uses the same style with a red text
     * colour.
     */
    private void setStatusMessage(String text) {
        selectedFileLabel.setText(text);
        selectedFileLabel.setStyle(
                "-fx-font-family: 'Cairo';" +
                        "-fx-font-size: 15px;" +
                        "-fx-text-fill: #60758d;" +
                        "-fx-font-weight: bold;" +
                        "-fx-alignment: center-right;"
        );
    }

    private void setDeleteMessage(String text) {
        selectedFileLabel.setText(text);
        selectedFileLabel.setStyle(
                "-fx-font-family: 'Cairo';" +
                        "-fx-font-size: 15px;" +
                        "-fx-text-fill: #d64545;" +
                        "-fx-font-weight: bold;" +
                        "-fx-alignment: center-right;"
        );
    }
    /**
     * Matches the English stage name case-insensitively by substring and returns its Arabic
     * display form. Unknown names are shown as stored, and null as empty.
     */
    private String arabicStageName(String stageEn) {
        if (stageEn == null) return "";
        String s = stageEn.trim().toLowerCase();

        if (s.contains("primary")) return "المرحلة الابتدائية";
        if (s.contains("middle")) return "المرحلة المتوسطة";
        if (s.contains("secondary")) return "المرحلة الثانوية";

        return stageEn;
    }


    /**
     * Builds a canonical secondary grade name from a final report title. The text after the last
     * hyphen, en dash or em dash is tested first, because the part before it may carry other
     * ordinals. A title like الفصل الدراسي الأول - الصف الثاني الثانوي contains the first-ordinal
     * word in its semester part, and the whole-title test alone would return first grade. Without
     * a match, the cleaned title is returned.
     */
    private String deriveSecondarySafFromTitle(String title) {
        String cleaned = cleanSpacesOnly(title);
        String normalized = normalizeArabicForMatch(cleaned);

        String tail = cleaned;
        int dash = Math.max(cleaned.lastIndexOf('-'), Math.max(cleaned.lastIndexOf('–'), cleaned.lastIndexOf('—')));
        if (dash >= 0 && dash + 1 < cleaned.length()) {
            tail = cleaned.substring(dash + 1).trim();
        }

        String tailNormalized = normalizeArabicForMatch(tail);

        if (tailNormalized.contains("الاول") && tailNormalized.contains("ثانوي")) {
            return "الصف الأول الثانوي";
        }
        if (tailNormalized.contains("الثاني") && tailNormalized.contains("ثانوي")) {
            return "الصف الثاني الثانوي";
        }
        if (tailNormalized.contains("الثالث") && tailNormalized.contains("ثانوي")) {
            return "الصف الثالث الثانوي";
        }

        if (normalized.contains("الصف") && normalized.contains("الاول") && normalized.contains("ثانوي")) {
            return "الصف الأول الثانوي";
        }
        if (normalized.contains("الصف") && normalized.contains("الثاني") && normalized.contains("ثانوي")) {
            return "الصف الثاني الثانوي";
        }
        if (normalized.contains("الصف") && normalized.contains("الثالث") && normalized.contains("ثانوي")) {
            return "الصف الثالث الثانوي";
        }

        return cleaned;
    }

    /**
     * Cuts the grade out of a primary title: the text after للصف (or, failing that, الصف) up to
     * للعام or the end. Example: … للصف الرابع الابتدائي للعام الدراسي … gives الرابع الابتدائي.
     * Returns empty when no marker is found, leaving the stageCell text in use.
     */
    private String deriveSafFromTitle(String title) {
        title = cleanSpacesOnly(title);
        if (title.isEmpty()) return "";

        int idx = title.indexOf("للصف");
        String marker = "للصف";
        if (idx < 0) {
            idx = title.indexOf("الصف");
            marker = "الصف";
        }
        if (idx < 0) return "";

        int start = idx + marker.length();

        int end = title.indexOf("للعام", start);
        if (end < 0) end = title.indexOf("للعام الدراسي", start);
        if (end < 0) end = title.length();

        String seg = title.substring(start, end);
        seg = cleanSpacesOnly(seg);

        seg = seg.replace("لـ", "").trim();

        return seg;
    }

    /**
     * Finds the first pair of 3- or 4-digit numbers joined by a hyphen or dash, after Arabic
     * digits are converted, and returns them as a-b. Example: text with ١٢٣ – ٤٥٦ yields 123-456.
     * Returns empty when no pair is found, so importSheet keeps the yearCell value.
     */
    private String deriveAcademicYearFromTitle(String title) {
        if (title == null) return "";

        String s = cleanSpacesOnly(title);
        if (s.isEmpty()) return "";

        s = normalizeNumberText(s)
                .replace('\u2013', '-')
                .replace('\u2014', '-');

        java.util.regex.Matcher m =
                java.util.regex.Pattern.compile("(\\d{3,4})\\s*-\\s*(\\d{3,4})").matcher(s);

        if (m.find()) {
            return m.group(1) + "-" + m.group(2);
        }

        return "";
    }

    /**
     * Saves leader and counselor on the school row with the lowest id, updating only the columns
     * that exist. Example: with only leader present the statement is UPDATE schools SET leader=?
     * WHERE school_id=?, and the id binds to index 2. Both paths do the same work; the dashboard
     * path runs inside runWithLoader and posts dialogs with Platform.runLater.
     */
    @FXML
    private void onSaveSchoolInfo() {

        String leader = (leaderField == null) ? "" : leaderField.getText();
        String counselor = (counselorField == null) ? "" : counselorField.getText();

        leader = (leader == null) ? "" : leader.trim();
        counselor = (counselor == null) ? "" : counselor.trim();

        // Blank input becomes null, so the column is cleared rather than set to an empty string.
        final String leaderFinal = leader.isEmpty() ? null : leader;
        final String counselorFinal = counselor.isEmpty() ? null : counselor;

        if (mainController == null) {
            try (Connection conn = SqliteConnection.connect()) {

                boolean hasLeader = columnExists(conn, "schools", "leader");
                boolean hasCounselor = columnExists(conn, "schools", "counselor");

                // With neither column present there is nothing to update, so the user is warned
                // instead of running an empty SET.
                if (!hasLeader && !hasCounselor) {
                    showWarningMessage(
                            "تنبيه",
                            "جدول schools لا يحتوي على الحقول (leader / counselor).\n" +
                                    "أضفها يدويًا (خارج البرنامج) ثم أعد المحاولة."
                    );
                    return;
                }

                Integer schoolId = null;
                try (PreparedStatement ps = conn.prepareStatement("SELECT school_id FROM schools ORDER BY school_id ASC LIMIT 1");
                     ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) schoolId = rs.getInt(1);
                }

                if (schoolId == null) {
                    showWarningMessage("تنبيه", "لا توجد بيانات مدرسة في جدول schools.");
                    return;
                }

                StringBuilder sql = new StringBuilder("UPDATE schools SET ");
                int sets = 0;

                if (hasLeader) {
                    sql.append("leader=?");
                    sets++;
                }
                if (hasCounselor) {
                    if (sets > 0) sql.append(", ");
                    sql.append("counselor=?");
                    sets++;
                }
                sql.append(" WHERE school_id=?");

                try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
                    int idx = 1;
                    if (hasLeader) ps.setString(idx++, leaderFinal);
                    if (hasCounselor) ps.setString(idx++, counselorFinal);
                    ps.setInt(idx, schoolId);
                    ps.executeUpdate();
                }

                showInfoMessage("تم", "تم حفظ البيانات بنجاح.");

            } catch (Exception e) {
                e.printStackTrace();
                showWarningMessage("خطأ", "تعذر حفظ البيانات.");
            }
            return;
        }

        mainController.runWithLoader(() -> {
            try (Connection conn = SqliteConnection.connect()) {

                boolean hasLeader = columnExists(conn, "schools", "leader");
                boolean hasCounselor = columnExists(conn, "schools", "counselor");

                if (!hasLeader && !hasCounselor) {
                    javafx.application.Platform.runLater(() ->
                            showWarningMessage(
                                    "تنبيه",
                                    "جدول schools لا يحتوي على الحقول (leader / counselor).\n" +
                                            "أضفها يدويًا (خارج البرنامج) ثم أعد المحاولة."
                            )
                    );
                    return;
                }

                Integer schoolId = null;
                try (PreparedStatement ps = conn.prepareStatement("SELECT school_id FROM schools ORDER BY school_id ASC LIMIT 1");
                     ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) schoolId = rs.getInt(1);
                }

                if (schoolId == null) {
                    javafx.application.Platform.runLater(() ->
                            showWarningMessage("تنبيه", "لا توجد بيانات مدرسة في القاعدة !!")
                    );
                    return;
                }

                StringBuilder sql = new StringBuilder("UPDATE schools SET ");
                int sets = 0;

                if (hasLeader) {
                    sql.append("leader=?");
                    sets++;
                }
                if (hasCounselor) {
                    if (sets > 0) sql.append(", ");
                    sql.append("counselor=?");
                    sets++;
                }
                sql.append(" WHERE school_id=?");

                try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
                    int idx = 1;
                    if (hasLeader) ps.setString(idx++, leaderFinal);
                    if (hasCounselor) ps.setString(idx++, counselorFinal);
                    ps.setInt(idx, schoolId);
                    ps.executeUpdate();
                }

                javafx.application.Platform.runLater(() ->
                        showInfoMessage("تم", "تم حفظ البيانات بنجاح.")
                );

            } catch (Exception e) {
                e.printStackTrace();
                javafx.application.Platform.runLater(() ->
                        showWarningMessage("خطأ", "تعذر حفظ البيانات.")
                );
            }
        });
    }
    /**
     * Applied once by the static block below, when the class loads and before any workbook is
     * opened. Apache POI's ZipSecureFile then rejects .xlsx packages with more than 10,000
     * entries, or entries whose compressed-to-uncompressed size ratio is below 0.001.
     */
    private static final int EXCEL_MAX_FILE_COUNT = 10_000;

    static {
        ZipSecureFile.setMaxFileCount(EXCEL_MAX_FILE_COUNT);
        ZipSecureFile.setMinInflateRatio(0.001);
    }

    /**
     * Maps a normalized full subject name to the short name stored in scores.subject_nickname; it
     * is built once at class load. Several names share a nickname: the four Quran variants all map
     * to القرآن.
     */
    private static final Map<String, String> SUBJECT_NICKNAME_MAP = buildSubjectNicknameMap();

    private static Map<String, String> buildSubjectNicknameMap() {
        Map<String, String> map = new HashMap<>();

        registerSubjectNickname(map, "القرآن الكريم والدراسات الإسلامية", "القرآن");
        registerSubjectNickname(map, "القرآن الكريم والتفسير", "القرآن");
        registerSubjectNickname(map, "القرآن الكريم وتفسيره", "القرآن");
        registerSubjectNickname(map, "القرآن الكريم", "القرآن");

        registerSubjectNickname(map, "علوم القرآن", "علوم القرآن");
        registerSubjectNickname(map, "القراءات", "القراءات");
        registerSubjectNickname(map, "التفسير", "التفسير");
        registerSubjectNickname(map, "التجويد", "التجويد");
        registerSubjectNickname(map, "التوحيد", "التوحيد");

        registerSubjectNickname(map, "الحديث", "الحديث");
        registerSubjectNickname(map, "مصطلح الحديث", "مصطلح الحديث");

        registerSubjectNickname(map, "الفرائض", "الفرائض");
        registerSubjectNickname(map, "الفقه", "الفقه");
        registerSubjectNickname(map, "أصول الفقه", "أصول الفقه");

        registerSubjectNickname(map, "الرياضيات", "الرياضيات");
        registerSubjectNickname(map, "العلوم", "العلوم");
        registerSubjectNickname(map, "الأحياء", "الأحياء");
        registerSubjectNickname(map, "الفيزياء", "الفيزياء");
        registerSubjectNickname(map, "الكيمياء", "الكيمياء");

        registerSubjectNickname(map, "التاريخ", "التاريخ");
        registerSubjectNickname(map, "الجغرافيا", "الجغرافيا");
        registerSubjectNickname(map, "علوم الأرض والفضاء", "الفضاء");
        registerSubjectNickname(map, "الإحصاء", "الإحصاء");

        registerSubjectNickname(map, "اللغة العربية", "العربية");
        registerSubjectNickname(map, "الكفايات اللغوية", "الكفايات");
        registerSubjectNickname(map, "الدراسات اللغوية", "اللغوية");
        registerSubjectNickname(map, "الدراسات الأدبية", "الأدبية");
        registerSubjectNickname(map, "الدراسات البلاغية والنقدية", "البلاغية");

        registerSubjectNickname(map, "المعرفة المالية", "المعرفة المالية");
        registerSubjectNickname(map, "الإدارة المالية", "الإدارة المالية");
        registerSubjectNickname(map, "صناعة القرار في الأعمال", "صناعة القرار");
        registerSubjectNickname(map, "مقدمة في الأعمال", "مقدمة الأعمال");
        registerSubjectNickname(map, "مبادئ الإدارة", "الإدارة");
        registerSubjectNickname(map, "المهارات الإدارية", "المهارات الإدارية");
        registerSubjectNickname(map, "مبادئ الاقتصاد", "الاقتصاد");
        registerSubjectNickname(map, "مبادئ القانون", "القانون");
        registerSubjectNickname(map, "تطبيقات في القانون", "تطبيقات القانون");
        registerSubjectNickname(map, "تخطيط الحملات التسويقية", "تخطيط الحملات");

        registerSubjectNickname(map, "السكرتارية والإدارة المكتبية", "السكرتارية");
        registerSubjectNickname(map, "إدارة الفعاليات", "الفعاليات");

        registerSubjectNickname(map, "المهارات الرقمية", "الرقمية");
        registerSubjectNickname(map, "المهارات رقمية", "الرقمية");
        registerSubjectNickname(map, "التقنية الرقمية", "التقنية");
        registerSubjectNickname(map, "المواطنة الرقمية", "المواطنة");

        registerSubjectNickname(map, "الذكاء الاصطناعي", "الذكاء");
        registerSubjectNickname(map, "هندسة البرمجيات", "البرمجيات");
        registerSubjectNickname(map, "التصميم الهندسي", "التصميم");
        registerSubjectNickname(map, "الأمن السيبراني", "السيبراني");
        registerSubjectNickname(map, "إنترنت الأشياء", "إنترنت الأشياء");
        registerSubjectNickname(map, "علم البيانات", "البيانات");
        registerSubjectNickname(map, "الهندسة", "الهندسة");

        registerSubjectNickname(map, "الدراسات الاجتماعية", "اجتماعيات");
        registerSubjectNickname(map, "الدراسات النفسية والاجتماعية", "اجتماعيات");
        registerSubjectNickname(map, "علم البيئة", "البيئة");

        registerSubjectNickname(map, "مبادئ العلوم الصحية", "العلوم الصحية");
        registerSubjectNickname(map, "الرعاية الصحية", "الرعاية الصحية");
        registerSubjectNickname(map, "التربية الصحية", "التربية الصحية");
        registerSubjectNickname(map, "أنظمة جسم الإنسان", "جسم الإنسان");
        registerSubjectNickname(map, "التربية البدنية والدفاع عن النفس", "البدنية");
        registerSubjectNickname(map, "التربية الصحية والبدنية", "البدنية");
        registerSubjectNickname(map, "اللياقة والثقافة الصحية", "اللياقة");
        registerSubjectNickname(map, "المهارات الحياتية والأسرية", "الحياتية");
        registerSubjectNickname(map, "المهارات الحياتية", "الحياتية");

        registerSubjectNickname(map, "اللغة الإنجليزية", "الإنجليزية");
        registerSubjectNickname(map, "اللغة الصينية", "الصينية");

        registerSubjectNickname(map, "التربية الفنية", "الفنية");
        registerSubjectNickname(map, "التفكير الناقد", "التفكير");
        registerSubjectNickname(map, "البحث ومصادر المعلومات", "البحث");
        registerSubjectNickname(map, "التربية المهنية", "المهنية");
        registerSubjectNickname(map, "الفنون", "الفنون");
        registerSubjectNickname(map, "النشاط", "النشاط");

        return map;
    }

    /**
     * Keys are normalized the same way as lookups in getSubjectNickname, so entries written with
     * hamza forms still match sheet text. A later entry with the same normalized key replaces the
     * earlier one.
     */
    private static void registerSubjectNickname(Map<String, String> map, String subjectName, String nickname) {
        String normalizedSubject = normalizeSubjectNicknameKey(subjectName);
        if (!normalizedSubject.isEmpty()) {
            map.put(normalizedSubject, nickname);
        }
    }

    /**
     * Static copy of cleanSpacesOnly followed by normalizeArabicForMatch, needed because the map
     * is built in a static context where the instance methods are unavailable. Example: اللغة
     * الإنجليزية becomes اللغة الانجليزية.
     */
    private static String normalizeSubjectNicknameKey(String value) {
        if (value == null) return "";

        String s = value
                .replace("\u00A0", " ")
                .replace("\u2007", " ")
                .replace("\u202F", " ")
                .replace("\u200B", "")
                .replace("\uFEFF", "")
                .replace("\u200F", " ")
                .replace("\u200E", " ")
                .replace("ـ", "")
                .trim()
                .replaceAll("\\s+", " ");

        if (s.isEmpty()) return "";

        s = s.replaceAll("[\\u064B-\\u065F\\u0670\\u06D6-\\u06ED]", "");

        s = s.replace('أ', 'ا')
                .replace('إ', 'ا')
                .replace('آ', 'ا')
                .replace('ى', 'ي')
                .replace('ؤ', 'و')
                .replace('ئ', 'ي')
                .replace("ء", "")
                .replaceAll("\\s+", " ");

        return s.trim().replaceAll("\\s+", " ");
    }
}
