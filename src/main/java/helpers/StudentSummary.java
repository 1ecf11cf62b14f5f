/*
 * Mutable bean for one student's summary in one period, holding ids, a weighted total, a GPA and
 * two ranks; it stores values only and computes none of them.
 */
package helpers;

public class StudentSummary {

	private int id;
	private int studentId;

	// مهم: الملخص لازم يعرف الفترة
	private int periodId;

	/**
	 * Group ids, score values and ranks are nullable so an unassigned or not-yet-computed value
	 * stays null; unboxing them without a null check throws NullPointerException.
	 */
	private Integer safId;
	private Integer faselId;

	private Double studentWeighted;
	private Double gpa;

	/**
	 * Two separate ranks, one for each grouping id above; neither is calculated in this class.
	 */
	private Integer faselRank;
	private Integer safRank;

	public StudentSummary() {
	}

	/**
	 * Parameters follow field order; the Integer and Double ones accept null.
	 */
	public StudentSummary(int id, int studentId, int periodId, Integer safId, Integer faselId, Double studentWeighted, Double gpa, Integer faselRank, Integer safRank) {
		this.id = id;
		this.studentId = studentId;
		this.periodId = periodId;
		this.safId = safId;
		this.faselId = faselId;
		this.studentWeighted = studentWeighted;
		this.gpa = gpa;
		this.faselRank = faselRank;
		this.safRank = safRank;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getStudentId() {
		return studentId;
	}

	public void setStudentId(int studentId) {
		this.studentId = studentId;
	}

	public int getPeriodId() {
		return periodId;
	}

	public void setPeriodId(int periodId) {
		this.periodId = periodId;
	}

	public Integer getSafId() {
		return safId;
	}

	public void setSafId(Integer safId) {
		this.safId = safId;
	}

	public Integer getFaselId() {
		return faselId;
	}

	public void setFaselId(Integer faselId) {
		this.faselId = faselId;
	}

	public Double getStudentWeighted() {
		return studentWeighted;
	}

	public void setStudentWeighted(Double studentWeighted) {
		this.studentWeighted = studentWeighted;
	}

	public Double getGpa() {
		return gpa;
	}

	public void setGpa(Double gpa) {
		this.gpa = gpa;
	}

	public Integer getFaselRank() {
		return faselRank;
	}

	public void setFaselRank(Integer faselRank) {
		this.faselRank = faselRank;
	}

	public Integer getSafRank() {
		return safRank;
	}

	public void setSafRank(Integer safRank) {
		this.safRank = safRank;
	}
}
