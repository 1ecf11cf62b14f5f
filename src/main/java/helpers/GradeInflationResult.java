/*
 * Immutable row of per-subject grade statistics: the constructor takes all fifteen values in field
 * order, and every field is final with only a getter, so a result cannot change after it is built.
 * Nothing here computes or checks the numbers; each value is stored exactly as passed.
 */
package helpers;

public class GradeInflationResult {

	/**
	 * Row number as given by the caller, stored and returned unchanged.
	 */
	private final int no;
	private final String subjectName;
	private final String safName;
	private final String faselName;

	private final int studentCount;
	private final double average;

	private final double excellentRate;
	private final double highRate;
	private final double fullRate;
	private final double standardDeviation;

	/**
	 * previousAverage, averageJump and inflationIndex are supplied by the caller; none of them is
	 * derived from average in this class.
	 */
	private final double previousAverage;
	private final double averageJump;
	private final double inflationIndex;

	private final String status;
	private final String note;

	/**
	 * Arguments are positional and many neighbouring ones share the type double, so swapping, say,
	 * excellentRate and highRate compiles silently; keep call sites in this exact order.
	 */
	public GradeInflationResult( int no, String subjectName, String safName, String faselName, int studentCount, double average, double excellentRate, double highRate, double fullRate, double standardDeviation, double previousAverage, double averageJump, double inflationIndex, String status, String note ) {

		this.no = no;
		this.subjectName = subjectName;
		this.safName = safName;
		this.faselName = faselName;
		this.studentCount = studentCount;
		this.average = average;
		this.excellentRate = excellentRate;
		this.highRate = highRate;
		this.fullRate = fullRate;
		this.standardDeviation = standardDeviation;
		this.previousAverage = previousAverage;
		this.averageJump = averageJump;
		this.inflationIndex = inflationIndex;
		this.status = status;
		this.note = note;

	}

	public int getNo() {

		return no;

	}

	public String getSubjectName() {

		return subjectName;

	}

	public String getSafName() {

		return safName;

	}

	public String getFaselName() {

		return faselName;

	}

	public int getStudentCount() {

		return studentCount;

	}

	public double getAverage() {

		return average;

	}

	public double getExcellentRate() {

		return excellentRate;

	}

	public double getHighRate() {

		return highRate;

	}

	public double getFullRate() {

		return fullRate;

	}

	public double getStandardDeviation() {

		return standardDeviation;

	}

	public double getPreviousAverage() {

		return previousAverage;

	}

	public double getAverageJump() {

		return averageJump;

	}

	public double getInflationIndex() {

		return inflationIndex;

	}

	public String getStatus() {

		return status;

	}

	public String getNote() {

		return note;

	}

}
