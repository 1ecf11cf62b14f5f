/*
 * Reads score rows from SQLite, converts each raw score_total to a percentage and groups them per
 * subject, saf and fasel to rate how inflated the marks look. analyze drives the flow:
 * loadScoreItems fetches filtered rows, buildSubjectMaxByName fixes a maximum per subject and
 * period, and percentOfSubject scales each score. Bucket then accumulates totals, and
 * loadPreviousAverages repeats the same steps for the preceding period to measure the jump.
 * loadSubjects separately supplies the subject list, whose first entry is the value loadScoreItems
 * treats as no subject filter.
 */
package helpers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import main.SqliteConnection;

/**
 * تحليل تضخم النتائج لكل مادة وصف وفصل.
 *
 * نقرأ score_total ثم نحوله إلى نسبة مئوية: في الأدوار النهائية (3 و6) يكون الحد الأعلى 100،
 * وفي غيرها يكون 60 ما لم تتجاوز أعلى درجة مسجلة للمادة 60 فيصبح 100.
 */
public class GradeInflationAnalyzer {

    /**
     * Null or non-positive filter arguments mean no filter; the subject filter is also ignored
     * when blank or equal to the sentinel that loadSubjects puts first.
     */
    public List<GradeInflationResult> analyze(Integer periodId, Integer safId, Integer faselId, String subjectFilter) {
        List<ScoreItem> items = loadScoreItems(periodId, safId, faselId, subjectFilter);
        // Maxima come only from the filtered rows, so narrowing to one fasel can change whether a
        // subject scales against 60 or 100.
        Map<String, Double> subjectMaxByName = buildSubjectMaxByName(items);
        // Insertion order is kept, so results follow the query order of saf_order, fasel_num and
        // subject.
        Map<String, Bucket> buckets = new LinkedHashMap<>();

        for (ScoreItem item : items) {
            // The period is appended because maxima are per subject and period, while the bucket
            // key below omits the period. Without a period filter, one bucket can therefore mix
            // rows from several periods, each scaled by its own maximum.
            item.score = percentOfSubject(item.rawScore, item.subjectName + "||" + item.periodId, subjectMaxByName);

            // Names and ids are both part of this key; the previous-period lookup uses only
            // subject and ids.
            String key = item.subjectName + "||" + item.safName + "||" + item.faselName + "||" + item.safId + "||" + item.faselId;
            Bucket bucket = buckets.get(key);
            if (bucket == null) {
                bucket = new Bucket(item.subjectName, item.safName, item.faselName, item.safId, item.faselId);
                buckets.put(key, bucket);
            }
            bucket.add(item.score, item.grade);
        }

        Map<String, Double> previousAverages = loadPreviousAverages(periodId, safId, faselId, subjectFilter);
        List<GradeInflationResult> results = new ArrayList<>();
        int no = 1;

        for (Bucket bucket : buckets.values()) {
            if (bucket.count <= 0) continue;

            double average = bucket.average();
            double stdDev = bucket.standardDeviation();
            double excellentRate = bucket.rate(bucket.excellentCount);
            double highRate = bucket.rate(bucket.highCount);   // نسبة 90 فأكثر بالمقياس الداخلي
            double fullRate = bucket.rate(bucket.fullCount);   // نسبة 98 فأكثر بالمقياس الداخلي

            String previousKey = bucket.subjectName + "||" + bucket.safId + "||" + bucket.faselId;
            double previousAverage = previousAverages.containsKey(previousKey) ? previousAverages.get(previousKey) : 0.0;
            // The jump stays 0 when there is no earlier average or it is 0. Example: average 88.4
            // against a previous 80.0 gives 8.4.
            double jump = previousAverage > 0.0 ? (average - previousAverage) : 0.0;

            // The index and note use unrounded values; only the stored fields are rounded to one
            // decimal.
            double index = calculateInflationIndex(bucket.count, average, highRate, fullRate, stdDev);
            String status = status(index);
            String note = buildNote(average, highRate, fullRate, stdDev, index);

            results.add(new GradeInflationResult(
                    no++,
                    bucket.subjectName,
                    bucket.safName,
                    bucket.faselName,
                    bucket.count,
                    round1(average),
                    round1(excellentRate),
                    round1(highRate),
                    round1(fullRate),
                    round1(stdDev),
                    round1(previousAverage),
                    round1(jump),
                    round1(index),
                    status,
                    note
            ));
        }

        // إعادة ترقيم النتائج.
        List<GradeInflationResult> renumbered = new ArrayList<>();
        int i = 1;
        for (GradeInflationResult r : results) {
            renumbered.add(new GradeInflationResult(
                    i++, r.getSubjectName(), r.getSafName(), r.getFaselName(), r.getStudentCount(),
                    r.getAverage(), r.getExcellentRate(), r.getHighRate(), r.getFullRate(), r.getStandardDeviation(),
                    r.getPreviousAverage(), r.getAverageJump(), r.getInflationIndex(), r.getStatus(), r.getNote()
            ));
        }
        return renumbered;
    }

    /**
     * Returns the sentinel first, then distinct trimmed subject names with scores, under the same
     * optional period, saf and fasel filters as loadScoreItems.
     */
    public List<String> loadSubjects(Integer periodId, Integer safId, Integer faselId) {
        List<String> list = new ArrayList<>();
        list.add("الكل");

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT DISTINCT s.subject_name AS subject_name ")
           .append("FROM scores s ")
           .append("JOIN student_summary ss ON ss.student_id = s.student_id AND ss.period_id = s.period_id ")
           .append("WHERE s.score_total IS NOT NULL ");

        List<Object> params = new ArrayList<>();
        if (periodId != null && periodId > 0) {
            sql.append("AND s.period_id = ? ");
            params.add(periodId);
        }
        if (safId != null && safId > 0) {
            sql.append("AND ss.saf_id = ? ");
            params.add(safId);
        }
        if (faselId != null && faselId > 0) {
            sql.append("AND ss.fasel_id = ? ");
            params.add(faselId);
        }
        sql.append("ORDER BY s.subject_name");

        try (Connection conn = SqliteConnection.connect();
             PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String subject = rs.getString("subject_name");
                    // DISTINCT runs on untrimmed values, so names that differ only by surrounding
                    // spaces appear more than once after trimming.
                    if (subject != null && !subject.trim().isEmpty()) {
                        list.add(subject.trim());
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Each row becomes a ScoreItem whose score starts equal to the raw score; callers replace it
     * with the percentage.
     */
    private List<ScoreItem> loadScoreItems(Integer periodId, Integer safId, Integer faselId, String subjectName) {
        List<ScoreItem> list = new ArrayList<>();

        StringBuilder sql = new StringBuilder();
        // The LEFT JOINs keep scores whose saf or fasel row is missing; such items get id 0 and an
        // empty name.
        sql.append("SELECT s.subject_name AS subject_name, s.score_total AS score_total, s.grade AS grade, s.period_id AS period_id, ")
           .append("sa.saf_id AS saf_id, sa.saf_name AS saf_name, f.fasel_id AS fasel_id, f.fasel_num AS fasel_num ")
           .append("FROM scores s ")
           .append("JOIN student_summary ss ON ss.student_id = s.student_id AND ss.period_id = s.period_id ")
           .append("LEFT JOIN safs sa ON sa.saf_id = ss.saf_id ")
           .append("LEFT JOIN fasels f ON f.fasel_id = ss.fasel_id ")
           .append("WHERE s.score_total IS NOT NULL ");

        List<Object> params = new ArrayList<>();
        // Each clause is appended together with its parameter, so bind fills the placeholders in
        // matching order.
        if (periodId != null && periodId > 0) {
            sql.append("AND s.period_id = ? ");
            params.add(periodId);
        }
        if (safId != null && safId > 0) {
            sql.append("AND ss.saf_id = ? ");
            params.add(safId);
        }
        if (faselId != null && faselId > 0) {
            sql.append("AND ss.fasel_id = ? ");
            params.add(faselId);
        }
        if (subjectName != null && !subjectName.trim().isEmpty() && !"الكل".equals(subjectName.trim())) {
            sql.append("AND s.subject_name = ? ");
            params.add(subjectName.trim());
        }
        sql.append("ORDER BY sa.saf_order, f.fasel_num, s.subject_name");

        try (Connection conn = SqliteConnection.connect();
             PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    double score = rs.getDouble("score_total");
                    if (rs.wasNull()) continue;

                    ScoreItem item = new ScoreItem();
                    item.subjectName = safe(rs.getString("subject_name"));
                    item.rawScore = score;
                    item.periodId = rs.getInt("period_id");
                    item.score = score;
                    item.grade = normalizeGrade(rs.getString("grade"));
                    item.safId = rs.getInt("saf_id");
                    item.faselId = rs.getInt("fasel_id");
                    item.safName = safe(rs.getString("saf_name"));
                    int faselNum = rs.getInt("fasel_num");
                    // wasNull refers to fasel_num, which is read just before, giving an empty name
                    // when the fasel join found nothing.
                    item.faselName = rs.wasNull() ? "" : ("الفصل " + faselNum);
                    list.add(item);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    private Map<String, Double> loadPreviousAverages(Integer periodId, Integer safId, Integer faselId, String subjectName) {
        // With no specific period there is no predecessor, so every jump in analyze becomes 0.
        if (periodId == null || periodId <= 0) return new HashMap<>();

        Integer previousPeriodId = findPreviousPeriodId(periodId);
        if (previousPeriodId == null || previousPeriodId <= 0) return new HashMap<>();

        // The previous period uses the same saf, fasel and subject filters and is scaled by its
        // own maxima, so both averages are percentages.
        List<ScoreItem> previousItems = loadScoreItems(previousPeriodId, safId, faselId, subjectName);
        Map<String, Double> subjectMaxByName = buildSubjectMaxByName(previousItems);
        Map<String, Bucket> buckets = new HashMap<>();
        for (ScoreItem item : previousItems) {
            item.score = percentOfSubject(item.rawScore, item.subjectName + "||" + item.periodId, subjectMaxByName);
            // This key must match previousKey in analyze.
            String key = item.subjectName + "||" + item.safId + "||" + item.faselId;
            Bucket bucket = buckets.get(key);
            if (bucket == null) {
                bucket = new Bucket(item.subjectName, item.safName, item.faselName, item.safId, item.faselId);
                buckets.put(key, bucket);
            }
            bucket.add(item.score, item.grade);
        }

        Map<String, Double> map = new HashMap<>();
        for (Map.Entry<String, Bucket> e : buckets.entrySet()) {
            map.put(e.getKey(), e.getValue().average());
        }
        return map;
    }

    private Integer findPreviousPeriodId(int periodId) {
        // The predecessor is the largest period_id below the given one in periods, whether or not
        // that period has scores.
        String sql = "SELECT MAX(period_id) AS id FROM periods WHERE period_id < ?";
        try (Connection conn = SqliteConnection.connect();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, periodId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    int value = rs.getInt("id");
                    // MAX over no rows still returns one row with NULL, which becomes null here.
                    return rs.wasNull() ? null : value;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static boolean isFinalPeriod(Integer periodId) {
        return periodId != null && (periodId == 3 || periodId == 6);
    }

    /**
     * Example for a non-final period: if a subject's highest raw score is 55, the max is 60 and a
     * raw 54 becomes 90%. If the highest is 72, the max is 100 and 54 stays 54%. Periods 3 and 6
     * always use 100.
     */
    private Map<String, Double> buildSubjectMaxByName(List<ScoreItem> items) {
        Map<String, Double> observedMaxByName = new HashMap<>();
        Map<String, Double> effectiveMaxByName = new HashMap<>();
        Map<String, Integer> periodByKey = new HashMap<>();
        if (items == null) return effectiveMaxByName;

        for (ScoreItem item : items) {
            // Rows with a blank subject get no entry, so percentOfSubject falls back to 100 for
            // them.
            if (item == null || item.subjectName == null || item.subjectName.trim().isEmpty()) continue;
            String subjectName = item.subjectName.trim() + "||" + item.periodId;
            periodByKey.put(subjectName, item.periodId);
            double current = observedMaxByName.containsKey(subjectName) ? observedMaxByName.get(subjectName) : 0.0;
            if (item.rawScore > current) {
                observedMaxByName.put(subjectName, item.rawScore);
            }
        }

        for (Map.Entry<String, Double> entry : observedMaxByName.entrySet()) {
            double observed = entry.getValue() == null ? 0.0 : entry.getValue();
            double max = isFinalPeriod(periodByKey.get(entry.getKey()))
                    ? 100.0
                    : (observed > 60.0 ? 100.0 : 60.0);
            effectiveMaxByName.put(entry.getKey(), max);
        }
        return effectiveMaxByName;
    }

    private double percentOfSubject(double score, String subjectName, Map<String, Double> subjectMaxByName) {
        // Zero or negative scores return 0 before any lookup.
        if (score <= 0.0) return 0.0;
        String key = subjectName == null ? "" : subjectName.trim();
        // The key is trimmed to match the trimmed names used when building the map; a missing key
        // or a non-positive max means 100.
        double max = subjectMaxByName == null ? 100.0 : subjectMaxByName.getOrDefault(key, 100.0);
        if (max <= 0.0) max = 100.0;
        double pct = (score / max) * 100.0;
        if (Double.isNaN(pct) || Double.isInfinite(pct)) pct = 0.0;
        if (pct < 0.0) pct = 0.0;
        if (pct > 100.0) pct = 100.0;
        return pct;
    }

    /**
     * Adds four capped parts: the average up to 30, the share at 90 or more up to 25, the share at
     * 98 or more up to 25, and up to 20 for low spread when there are at least 10 students.
     * Example: count 20, average 85, highRate 40, fullRate 10 and stdDev 6 give 25.5 + 10 + 2.5 +
     * 10 = 48.
     */
    private double calculateInflationIndex(int count, double average, double highRate, double fullRate, double stdDev) {
        double index = 0.0;
        index += Math.min(30.0, Math.max(0.0, average * 0.30));
        index += Math.min(25.0, Math.max(0.0, highRate * 0.25));
        index += Math.min(25.0, Math.max(0.0, fullRate * 0.25));

        // انخفاض التمايز يرفع المؤشر، لكن الانخفاض وحده ليس تضخماً إلا مع ارتفاع المتوسط/النسب.
        if (count >= 10) {
            if (stdDev <= 3.0) index += 20.0;
            else if (stdDev <= 5.0) index += 16.0;
            else if (stdDev <= 8.0) index += 10.0;
            else if (stdDev <= 12.0) index += 5.0;
        }
        return Math.max(0.0, Math.min(100.0, index));
    }

    /**
     * Three bands: 65 and above, 35 up to 65, and below 35; the 48 from the example above lands in
     * the middle band.
     */
    private String status(double index) {
        if (index >= 65.0) return "مرتفع";
        if (index >= 35.0) return "متوسط";
        return "منخفض";
    }

    /**
     * Each threshold adds its own note, so several notes can appear together. The fallback note
     * appears only when none apply, and it picks its wording by the same 35 cutoff that status
     * uses.
     */
    private String buildNote(double average, double highRate, double fullRate, double stdDev, double index) {
        List<String> notes = new ArrayList<>();
        if (highRate >= 70.0) notes.add("ارتفاع نسبة 90 فأكثر");
        if (fullRate >= 25.0) notes.add("كثرة الدرجات شبه الكاملة");
        if (average >= 90.0) notes.add("متوسط المادة مرتفع");
        if (stdDev <= 5.0) notes.add("ضعف التمايز بين الطلاب");
        if (notes.isEmpty()) notes.add(index >= 35.0 ? "مؤشرات متوسطة تحتاج مراجعة" : "المؤشرات ضمن النطاق الطبيعي");
        return join(notes, "، ");
    }

    /**
     * Integers are bound with setInt and anything else as its string form, at 1-based positions in
     * list order.
     */
    private static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            Object p = params.get(i);
            if (p instanceof Integer) ps.setInt(i + 1, (Integer) p);
            else ps.setString(i + 1, String.valueOf(p));
        }
    }

    /**
     * Folds two spelling variants of one grade into a single form; other grades are only trimmed.
     */
    private static String normalizeGrade(String grade) {
        if (grade == null) return "";
        String g = grade.trim();
        if ("جيد جدا".equals(g) || "جيد جدًا".equals(g)) return "جيد جداً";
        return g;
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Rounds half up to one decimal, e.g. 84.25 becomes 84.3 and 84.24 becomes 84.2.
     */
    private static double round1(double value) {
        return Math.round(value * 10.0) / 10.0;
    }

    private static String join(List<String> values, String delimiter) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) sb.append(delimiter);
            sb.append(values.get(i));
        }
        return sb.toString();
    }

    /**
     * One score row: rawScore is the value read from the database, and score is its percentage
     * once scaled.
     */
    private static class ScoreItem {
        String subjectName;
        String safName;
        String faselName;
        int safId;
        int faselId;
        int periodId;
        double rawScore;
        double score;
        String grade;
    }

    /**
     * Running totals for one group; keeping the sum and the sum of squares lets the average and
     * spread be computed without storing each score.
     */
    private static class Bucket {
        final String subjectName;
        final String safName;
        final String faselName;
        final int safId;
        final int faselId;
        int count;
        int excellentCount;
        int highCount;
        int fullCount;
        double sum;
        double sumSquares;

        Bucket(String subjectName, String safName, String faselName, int safId, int faselId) {
            this.subjectName = subjectName;
            this.safName = safName;
            this.faselName = faselName;
            this.safId = safId;
            this.faselId = faselId;
        }

        void add(double score, String grade) {
            count++;
            sum += score;
            sumSquares += score * score;
            if (score >= 90.0) highCount++;
            // A score of 98 or more is also counted in highCount, so fullCount never exceeds it.
            if (score >= 98.0) fullCount++;
            // The grade counter is independent of the score, so excellentRate can differ from
            // highRate.
            if ("ممتاز".equals(normalizeGrade(grade))) excellentCount++;
        }

        double average() {
            return count <= 0 ? 0.0 : sum / count;
        }

        /**
         * Population deviation from the totals: scores 80 and 90 give 14500 / 2 - 85 squared = 25,
         * so 5. A single score gives 0, and a small negative variance from floating-point rounding
         * is clamped to 0.
         */
        double standardDeviation() {
            if (count <= 1) return 0.0;
            double avg = average();
            double variance = (sumSquares / count) - (avg * avg);
            return Math.sqrt(Math.max(0.0, variance));
        }

        /**
         * Example: 3 of 12 students gives 25.0.
         */
        double rate(int part) {
            return count <= 0 ? 0.0 : (part * 100.0 / count);
        }
    }
}
