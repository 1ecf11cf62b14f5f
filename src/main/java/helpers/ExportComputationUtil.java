/*
 * Assembles UnifiedExportData objects for PDF and Word exports in two shapes. A table report
 * carries a TableView, Word options, a marker string and report data. A dashboard report carries
 * separate PDF and Word dashboard objects. The eight-argument table builder reuses the
 * seven-argument one and only adds the Word-specific report data, and every builder copies
 * metadata entries into the result's own meta map.
 */
package helpers;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.scene.control.TableView;

public final class ExportComputationUtil {

    /**
     * Private constructor, since the class only offers static builders.
     */
    private ExportComputationUtil() {}

    /**
     * The constructor receives the mode and per-key subject maxima; the overall-columns flag is
     * set on the created object afterwards.
     */
    public static UnifiedExportData.WordOptions buildWordOptionsForExport(String mode, Map<String, Double> subjectMaxByKey, boolean includeOverallColumns) {
        UnifiedExportData.WordOptions out = new UnifiedExportData.WordOptions(mode, subjectMaxByKey);
        out.includeOverallColumns = includeOverallColumns;
        return out;
    }

    public static UnifiedExportData buildUnifiedTableExportDataForPdfWord(
            String reportTitle,
            LinkedHashMap<String, String> meta,
            TableView<?> wordTableView,
            UnifiedExportData.WordOptions wordOptions,
            String wordUserDataMarker,
            Object reportData,
            boolean includeCharts
    ) {
        UnifiedExportData out = new UnifiedExportData();
        out.kind = UnifiedExportData.Kind.TABLE_REPORT;
        out.reportTitle = reportTitle;
        // A null meta is allowed and simply adds no entries.
        if (meta != null) {
            out.meta.putAll(meta);
        }
        out.wordTableView = wordTableView;
        out.wordOptions = wordOptions;
        out.wordUserDataMarker = wordUserDataMarker;
        out.reportData = reportData;
        out.includeCharts = includeCharts;
        return out;
    }

    public static UnifiedExportData buildUnifiedTableExportDataForPdfWord(
            String reportTitle,
            LinkedHashMap<String, String> meta,
            TableView<?> wordTableView,
            UnifiedExportData.WordOptions wordOptions,
            String wordUserDataMarker,
            Object reportData,
            Object wordReportData,
            boolean includeCharts
    ) {
        // Fills the common table fields first, so both overloads differ only in wordReportData.
        UnifiedExportData out = buildUnifiedTableExportDataForPdfWord(
                reportTitle,
                meta,
                wordTableView,
                wordOptions,
                wordUserDataMarker,
                reportData,
                includeCharts
        );
        out.wordReportData = wordReportData;
        return out;
    }

    public static UnifiedExportData buildUnifiedDashboardExportDataForPdfWord(
            String reportTitle,
            LinkedHashMap<String, String> meta,
            Object pdfDashboardReport,
            Object wordDashboardReport
    ) {
        UnifiedExportData out = new UnifiedExportData();
        out.kind = UnifiedExportData.Kind.DASHBOARD_REPORT;
        out.reportTitle = reportTitle;
        if (meta != null) {
            out.meta.putAll(meta);
        }
        out.pdfDashboardReport = pdfDashboardReport;
        out.wordDashboardReport = wordDashboardReport;
        // Dashboard exports always request charts, and no parameter turns them off.
        out.includeCharts = true;
        return out;
    }
}
