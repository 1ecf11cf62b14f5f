/*
 * Carries summary counts and an average for one period, plus the rule for which maximum score to
 * scale against.
 */
package helpers;

public class GeneralStatistics {

    private int totalStudents;
    private int successCount;
    private double avgScore;
    private int failedCount;
    private int periodId;

    // يُستخدم بدل periodId عندما تكون قيمته -1
    private Integer lastPeriodId;

    /**
     * إن كان الدور نهائي (3 أو 6) => 100
     * وإلا ترجع الحد الأعلى الفعلي المُمرر (subjectMaxScore) إن كان > 0 وإلا 100 كـ fallback.
     */
    public double effectiveMax(double subjectMaxScore) {
        // Example: periodId -1 with lastPeriodId 6 resolves to 6 and returns 100, while a null
        // lastPeriodId keeps -1 and leaves the subject maximum to decide.
        int p = periodId;
        if (p == -1 && lastPeriodId != null) p = lastPeriodId;

        if (p == 3 || p == 6) return 100.0;

        // Example: periodId 2 with subjectMaxScore 60 returns 60, while 0 or a negative value
        // returns 100.
        return (subjectMaxScore > 0.0) ? subjectMaxScore : 100.0;
    }

    public int getTotalStudents() { return totalStudents; }
    public void setTotalStudents(int totalStudents) { this.totalStudents = totalStudents; }

    public int getSuccessCount() { return successCount; }
    public void setSuccessCount(int successCount) { this.successCount = successCount; }

    public double getAvgScore() { return avgScore; }
    public void setAvgScore(double avgScore) { this.avgScore = avgScore; }

    public int getFailedCount() { return failedCount; }
    public void setFailedCount(int failedCount) { this.failedCount = failedCount; }

    public int getPeriodId() { return periodId; }
    public void setPeriodId(int periodId) { this.periodId = periodId; }

    public Integer getLastPeriodId() { return lastPeriodId; }
    public void setLastPeriodId(Integer lastPeriodId) { this.lastPeriodId = lastPeriodId; }
}
