/*
 * Loads the most recent school row, with its stage name joined in, into a mutable context object
 * and normalizes it; static helpers map a selected period to a concrete one and flag final
 * periods. A failure and an empty schools table both yield a blank context whose ints are 0 and
 * strings null, so callers should expect null fields.
 */
package helpers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import main.SqliteConnection;

public class SchoolContext {

	private int schoolId;
	private int stageId;
	private String stageName;
	private String schoolType;
	private String schoolName;
	private String department;
	private String gender;
	private String academicYear;

	public static SchoolContext loadLatest() {

		// The LEFT JOIN keeps the school even without a matching stage, leaving stage_name null;
		// the highest school_id is taken as the latest.
		String sql = "SELECT " + "sc.school_id, " + "sc.stage_id, " + "st.stage_name, " + "sc.school_type, " + "       sc.school_name, " + "sc.department, " + "sc.gender, " + "sc.academic_year " + "FROM schools sc " + "LEFT JOIN stages st ON st.stage_id = sc.stage_id " + "ORDER BY sc.school_id DESC " + "LIMIT 1;";

		try (Connection con = SqliteConnection.connect(); PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {

			if (!rs.next()) {
				return new SchoolContext();
			}

			SchoolContext ctx = new SchoolContext();

			ctx.schoolId = rs.getInt("school_id");
			ctx.stageId = rs.getInt("stage_id");
			ctx.stageName = rs.getString("stage_name");
			ctx.schoolType = rs.getString("school_type");
			ctx.schoolName = rs.getString("school_name");
			ctx.department = rs.getString("department");
			ctx.gender = rs.getString("gender");
			ctx.academicYear = rs.getString("academic_year");

			ctx.normalize();

			return ctx;

		} catch (SQLException e) {

			e.printStackTrace();
			return new SchoolContext();

		}

	}

	public void normalize() {

		if (schoolType != null) {

			// Any value other than "quran" after trimming and lowercasing, including an empty
			// string, becomes "general"; a null type stays null.
			String s = schoolType.trim().toLowerCase();

			schoolType = s.equals("quran") ? "quran" : "general";

		}

		if (stageName != null) {
			stageName = stageName.trim();
		}

	}

	public static int resolvePeriodId(Integer selectedPeriodId, Integer lastPeriodId) {

		if (selectedPeriodId == null) {

			// With no selection: (null, 5) gives 5, while (null, null) or (null, 0) gives 0.
			return (lastPeriodId != null && lastPeriodId > 0) ? lastPeriodId : 0;

		}

		int p = selectedPeriodId;

		// -1 and 0 are replaced only when a positive last id exists: (-1, 5) gives 5, but (-1,
		// null) returns -1 unchanged.
		if ((p == -1 || p == 0) && lastPeriodId != null && lastPeriodId > 0) {
			return lastPeriodId;
		}

		return p;

	}

	public static boolean isFinalPeriod(int periodId) {

		// Only period ids 3 and 6 count as final; SubjectStatistics.getEffectiveSubjectMaxScore
		// tests the same pair.
		return periodId == 3 || periodId == 6;

	}

	public String stageArabic() {

		if (stageName == null) {
			return "";
		}

		// Unknown stage names are returned as stored.
		switch (stageName) {

			case "Primary":
				return "المرحلة الابتدائية";

			case "Middle":
				return "المرحلة المتوسطة";

			case "Secondary":
				return "المرحلة الثانوية";

			default:
				return stageName;

		}

	}

	public int getSchoolId() {
		return schoolId;
	}

	public void setSchoolId(int schoolId) {
		this.schoolId = schoolId;
	}

	public int getStageId() {
		return stageId;
	}

	public void setStageId(int stageId) {
		this.stageId = stageId;
	}

	public String getStageName() {
		return stageName;
	}

	public void setStageName(String stageName) {
		this.stageName = stageName;
	}

	public String getSchoolType() {
		return schoolType;
	}

	public void setSchoolType(String schoolType) {
		this.schoolType = schoolType;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getAcademicYear() {
		return academicYear;
	}

	public void setAcademicYear(String academicYear) {
		this.academicYear = academicYear;
	}

}
