/*
 * Carries everything an export call needs in one mutable object: a kind, title, ordered metadata,
 * a chart flag, and untyped slots for table and dashboard report data. StudentRankingPdf reads
 * includeCharts and casts reportData to its ReportData. The word-prefixed fields, together with
 * WordOptions and WordTableBinding, carry a mode string, per-subject maxima and a marker.
 */
package helpers;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.scene.control.TableView;

public class UnifiedExportData {

    public enum Kind { TABLE_REPORT, DASHBOARD_REPORT }

    public Kind kind = Kind.TABLE_REPORT;
    public String reportTitle;
    /**
     * A LinkedHashMap keeps entries in insertion order.
     */
    public final LinkedHashMap<String, String> meta = new LinkedHashMap<>();

    public boolean includeCharts = true;

    public TableView<?> wordTableView;
    
    public WordOptions wordOptions;
    public String wordUserDataMarker;
    /**
     * Left untyped; the PDF table export casts it to StudentRankingPdf.ReportData.
     */
    public Object reportData;
    public Object wordReportData;

    public Object pdfDashboardReport;
    public Object wordDashboardReport;

    public static final class WordOptions {
        public final String mode;
        public final Map<String, Double> subjectMaxByKey;

        public boolean includeOverallColumns = true;

        public int topStudentsN = 10;

        public WordOptions(String mode, Map<String, Double> subjectMaxByKey) {
            // The mode is trimmed, and a null or blank mode becomes SCORES.
            this.mode = (mode == null || mode.trim().isEmpty()) ? "SCORES" : mode.trim();
            if (subjectMaxByKey == null) this.subjectMaxByKey = Collections.emptyMap();
            else this.subjectMaxByKey = Collections.unmodifiableMap(new HashMap<>(subjectMaxByKey));
        }
    }

    public static final class WordTableBinding {
        public final WordOptions options;
        public final String marker;
        public final Object wordReportData;

        public WordTableBinding(WordOptions options, String marker) {
            this(options, marker, null);
        }

        public WordTableBinding(WordOptions options, String marker, Object wordReportData) {
            this.options = options;
            this.marker = marker;
            this.wordReportData = wordReportData;
        }

        @Override
        public String toString() {
            // A non-blank marker is returned untrimmed. Otherwise the options' mode is used, or
            // SCORES when options is null.
            if (marker != null && !marker.trim().isEmpty()) return marker;
            return options == null ? "SCORES" : options.mode;
        }
    }
}
