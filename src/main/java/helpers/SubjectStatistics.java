/*
 * Per-subject statistics bean that also decides a subject's effective maximum score:
 * getEffectiveSubjectMaxScore resolves the period, substituting lastPeriodId for the -1 and 0
 * sentinels, returns 100 for final periods and otherwise defers to getMaxScoreBySchoolType. Both
 * methods need schoolType set to "general" or "quran", in any case or spacing, or they throw
 * IllegalStateException. The remaining fields are plain values filled through the constructor or
 * setters.
 */
package helpers;

public class SubjectStatistics {

	private int subjectId;
	private String subjectName;
	/**
	 * Fallback maximum, used only when neither typed maximum is set.
	 */
	private double subjectMaxScore;

	private Double generalMaxScore;
	private Double quranMaxScore;

	// سياق الفترة
	private int periodId; // قد يكون -1 = آخر فترة
	/**
	 * Needed to resolve a periodId of -1 or 0; when it is null those ids are not replaced and can
	 * never count as final.
	 */
	private Integer lastPeriodId;

	private String schoolType; // "general" | "quran"

	// بيانات إحصائية
	private double totalScore;
	private double avgScore;
	private int classRank;
	private int gradeRank;

	// بيانات إضافية
	private String safName;
	private String faslName;
	private String gradeLabel;

	// إحصائيات الصف
	private int totalStudents;
	/**
	 * maxScore and minScore are ints kept apart from subjectMaxScore and the typed maximums; the
	 * max-score methods below never read them.
	 */
	private int successCount;
	private int failedCount;
	private int maxScore;
	private int minScore;

	public SubjectStatistics() {
	}

	public SubjectStatistics(int subjectId, String subjectName, double subjectMaxScore, double totalScore, double avgScore, int classRank, int gradeRank, String safName, String faslName, String gradeLabel) {
		this.subjectId = subjectId;
		this.subjectName = subjectName;
		this.subjectMaxScore = subjectMaxScore;
		this.totalScore = totalScore;
		this.avgScore = avgScore;
		this.classRank = classRank;
		this.gradeRank = gradeRank;
		this.safName = safName;
		this.faslName = faslName;
		this.gradeLabel = gradeLabel;
	}

	/** يطبع schoolType فقط (لا يقرر نسبة هنا) */
	public void normalizeSchoolType() {

		// Null is left as is so validateSchoolType can report it; the field itself is rewritten,
		// so getSchoolType returns the normalized value afterwards.
		if (schoolType == null) {
			return;
		}

		schoolType = schoolType.trim().toLowerCase();

	}

	/** تحقق أساسي: لازم يكون general/quran */
	private void validateSchoolType() {

		// Normalizing first means " Quran " passes validation and is stored as "quran".
		normalizeSchoolType();

		if (schoolType == null || schoolType.isEmpty()) {
			throw new IllegalStateException("schoolType is required (general/quran) before calculating max score.");
		}

		if (!schoolType.equals("general") && !schoolType.equals("quran")) {
			throw new IllegalStateException("Invalid schoolType: " + schoolType + " (expected: general or quran).");
		}

	}

	/** يرجّع النهاية العظمى حسب نوع المدرسة */
	public double getMaxScoreBySchoolType() {

		validateSchoolType();

		// لا توجد نهاية عظمى حسب النوع: ارجع لـ subjectMaxScore
		if (generalMaxScore == null && quranMaxScore == null) {
			// Example: both typed maximums null and subjectMaxScore 40 gives 40; a subjectMaxScore
			// of 0 or below gives 100.
			return subjectMaxScore > 0 ? subjectMaxScore : 100.0;
		}

		// Once either typed maximum is set, only the one for the current type counts: a quran
		// school with generalMaxScore 50 and quranMaxScore null gets 100, neither 50 nor
		// subjectMaxScore.
		if (schoolType.equals("general")) {
			return (generalMaxScore != null && generalMaxScore > 0) ? generalMaxScore : 100.0;
		}

		// quran
		return (quranMaxScore != null && quranMaxScore > 0) ? quranMaxScore : 100.0;

	}

	/**
	 * نهاية عظمى "فعالة" للمادة حسب الفترة والسياق.
	 * - الفترات النهائية (3/6) => 100
	 * - غير ذلك => حسب نوع المدرسة (general/quran)
	 */
	public double getEffectiveSubjectMaxScore() {

		// Validation runs before the period check, so even a final period throws when schoolType
		// is missing or unknown.
		validateSchoolType();

		// A local copy is resolved so the stored periodId, possibly a sentinel, is left unchanged.
		int p = this.periodId;

		// آخر فترة أو الكل: استخدم lastPeriodId إن وجد
		if ((p == -1 || p == 0) && lastPeriodId != null) {
			p = lastPeriodId;
		}

		// Same final ids as SchoolContext.isFinalPeriod. Example: periodId -1 with lastPeriodId 6
		// gives 100; periodId 2 in a general school with generalMaxScore 50 gives 50.
		boolean isFinal = (p == 3 || p == 6);

		if (isFinal) {
			return 100.0;
		}

		return getMaxScoreBySchoolType();

	}

	/* =========================
	   GETTERS / SETTERS
	   ========================= */

	public int getSubjectId() {

		return subjectId;

	}

	public void setSubjectId( int subjectId ) {

		this.subjectId = subjectId;

	}

	public String getSubjectName() {

		return subjectName;

	}

	public void setSubjectName( String subjectName ) {

		this.subjectName = subjectName;

	}

	public double getSubjectMaxScore() {

		return subjectMaxScore;

	}

	public void setSubjectMaxScore( double subjectMaxScore ) {

		this.subjectMaxScore = subjectMaxScore;

	}

	public Double getGeneralMaxScore() {

		return generalMaxScore;

	}

	public void setGeneralMaxScore( Double generalMaxScore ) {

		this.generalMaxScore = generalMaxScore;

	}

	public Double getQuranMaxScore() {

		return quranMaxScore;

	}

	public void setQuranMaxScore( Double quranMaxScore ) {

		this.quranMaxScore = quranMaxScore;

	}

	public int getPeriodId() {

		return periodId;

	}

	public void setPeriodId( int periodId ) {

		this.periodId = periodId;

	}

	public void setPeriodId( Integer periodId ) {

		// A null period becomes 0, which getEffectiveSubjectMaxScore treats like the -1 sentinel.
		this.periodId = (periodId == null) ? 0 : periodId;

	}

	public Integer getLastPeriodId() {

		return lastPeriodId;

	}

	public void setLastPeriodId( Integer lastPeriodId ) {

		this.lastPeriodId = lastPeriodId;

	}

	public String getSchoolType() {

		return schoolType;

	}

	public void setSchoolType( String schoolType ) {

		this.schoolType = schoolType;

	}

	public double getTotalScore() {

		return totalScore;

	}

	public void setTotalScore( double totalScore ) {

		this.totalScore = totalScore;

	}

	public double getAvgScore() {

		return avgScore;

	}

	public void setAvgScore( double avgScore ) {

		this.avgScore = avgScore;

	}

	public int getClassRank() {

		return classRank;

	}

	public void setClassRank( int classRank ) {

		this.classRank = classRank;

	}

	public int getGradeRank() {

		return gradeRank;

	}

	public void setGradeRank( int gradeRank ) {

		this.gradeRank = gradeRank;

	}

	public String getSafName() {

		return safName;

	}

	public void setSafName( String safName ) {

		this.safName = safName;

	}

	public String getFaslName() {

		return faslName;

	}

	public void setFaslName( String faslName ) {

		this.faslName = faslName;

	}

	public String getGradeLabel() {

		return gradeLabel;

	}

	public void setGradeLabel( String gradeLabel ) {

		this.gradeLabel = gradeLabel;

	}

	public int getTotalStudents() {

		return totalStudents;

	}

	public void setTotalStudents( int totalStudents ) {

		this.totalStudents = totalStudents;

	}

	public int getSuccessCount() {

		return successCount;

	}

	public void setSuccessCount( int successCount ) {

		this.successCount = successCount;

	}

	public int getFailedCount() {

		return failedCount;

	}

	public void setFailedCount( int failedCount ) {

		this.failedCount = failedCount;

	}

	public int getMaxScore() {

		return maxScore;

	}

	public void setMaxScore( int maxScore ) {

		this.maxScore = maxScore;

	}

	public int getMinScore() {

		return minScore;

	}

	public void setMinScore( int minScore ) {

		this.minScore = minScore;

	}
}
