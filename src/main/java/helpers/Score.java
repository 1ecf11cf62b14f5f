/*
 * Plain mutable bean for one score record that links a period, a subject and a student by id; it
 * can be filled through the full constructor or through the no-argument constructor plus setters,
 * and no value is checked or derived here.
 */
package helpers;

public class Score {

	private int scoreId;
	private int periodId;
	private int subjectId;
	private int studentId;
	/**
	 * Score values and grade are nullable objects, so a missing mark stays null instead of reading
	 * as 0; callers that unbox them must check for null first.
	 */
	private Double scoreTotal;
	private Double scoreWeighted;
	private String grade;
	/**
	 * Held separately from scoreTotal; nothing in this class converts one into the other.
	 */
	private Double scoreTotal100;

	public Score() {
	}

	public Score(int scoreId, int periodId, int subjectId, int studentId, Double scoreTotal, Double scoreWeighted, String grade, Double scoreTotal100) {
		this.scoreId = scoreId;
		this.periodId = periodId;
		this.subjectId = subjectId;
		this.studentId = studentId;
		this.scoreTotal = scoreTotal;
		this.scoreWeighted = scoreWeighted;
		this.grade = grade;
		this.scoreTotal100 = scoreTotal100;
	}

	public int getScoreId() {
		return scoreId;
	}

	public void setScoreId(int scoreId) {
		this.scoreId = scoreId;
	}

	public int getPeriodId() {
		return periodId;
	}

	public void setPeriodId(int periodId) {
		this.periodId = periodId;
	}

	public int getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(int subjectId) {
		this.subjectId = subjectId;
	}

	public int getStudentId() {
		return studentId;
	}

	public void setStudentId(int studentId) {
		this.studentId = studentId;
	}

	public Double getScoreTotal() {
		return scoreTotal;
	}

	public void setScoreTotal(Double scoreTotal) {
		this.scoreTotal = scoreTotal;
	}

	public Double getScoreWeighted() {
		return scoreWeighted;
	}

	public void setScoreWeighted(Double scoreWeighted) {
		this.scoreWeighted = scoreWeighted;
	}

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public Double getScoreTotal100() {
		return scoreTotal100;
	}

	public void setScoreTotal100(Double scoreTotal100) {
		this.scoreTotal100 = scoreTotal100;
	}
}
