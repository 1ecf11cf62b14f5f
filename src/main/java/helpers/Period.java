/*
 * Period choices: loadAll reads the periods table in id order, the two load...Option methods put a
 * sentinel entry in front, and resolveToRealPeriodId turns the LAST sentinel back into a real id.
 * Each database method opens its own connection, prints any SQLException and returns an empty
 * list, null or an empty string rather than throwing.
 */
package helpers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import main.SqliteConnection;

public class Period {

	private int id;
	private String name;

	/**
	 * Sentinel ids; real period ids are expected to be positive, which resolveToRealPeriodId
	 * relies on when it scans for getId() > 0.
	 */
	public static final int ALL_PERIOD_ID = 0;
	public static final int LAST_PERIOD_ID = -1;

	public static final Period ALL = new Period(ALL_PERIOD_ID, "الكل");
	public static final Period LAST = new Period(LAST_PERIOD_ID, "آخر فترة");

	public static List<Period> loadAll() {

		List<Period> list = new ArrayList<>();

		String sql = "SELECT period_id AS id, period_name AS name " + "FROM periods ORDER BY period_id";

		try (Connection c = SqliteConnection.connect(); PreparedStatement ps = c.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {

			while (rs.next()) {

				list.add(new Period(rs.getInt("id"), rs.getString("name")));

			}

		} catch (SQLException e) {

			e.printStackTrace();

		}

		return list;

	}

	public static List<Period> loadWithLastOption() {

		List<Period> list = new ArrayList<>();

		list.add(LAST);
		// LAST comes first, followed by the real periods in ascending id order.
		list.addAll(loadAll());

		return list;

	}

	public static List<Period> loadWithAllOption() {

		List<Period> list = new ArrayList<>();

		list.add(ALL);
		list.addAll(loadAll());

		return list;

	}

	public static Integer findLastPeriodIdWithData() {

		// The summary table is tried first; scores is only consulted when it yields no id.
		Integer v = queryMaxInt("SELECT MAX(period_id) AS id FROM student_summary");

		if (v != null) {
			return v;
		}

		return queryMaxInt("SELECT MAX(period_id) AS id FROM scores");

	}

	private static Integer queryMaxInt(String sql) {

		try (Connection c = SqliteConnection.connect()) {

			try (PreparedStatement ps = c.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {

				if (rs.next()) {

					// MAX over an empty table still returns one row whose value is SQL NULL, and
					// getInt reports that as 0, so wasNull is what separates "no data" from an id
					// of 0.
					int id = rs.getInt("id");

					if (rs.wasNull()) {
						return null;
					}

					return id;

				}

			}

		} catch (SQLException e) {

			e.printStackTrace();

		}

		return null;

	}

	public static Integer resolveToRealPeriodId(Integer selectedId, List<Period> comboItems) {

		if (selectedId == null) {
			return null;
		}

		if (selectedId.intValue() == LAST_PERIOD_ID) {

			Integer last = findLastPeriodIdWithData();

			if (last != null) {
				return last;
			}

			if (comboItems != null) {

				// Scanning an id-ordered list from the end returns the highest real id, e.g.
				// [LAST(-1), 1, 2, 3] gives 3; sentinel entries are skipped by the positive-id
				// check.
				for (int i = comboItems.size() - 1; i >= 0; i--) {

					Period p = comboItems.get(i);

					if (p != null && p.getId() > 0) {
						return p.getId();
					}

				}

			}

			return null;

		}

		return selectedId;

	}

	public static String loadNameById(int periodId) {

		String sql = "SELECT period_name AS name FROM periods WHERE period_id = ? LIMIT 1";

		try (Connection c = SqliteConnection.connect()) {

			try (PreparedStatement ps = c.prepareStatement(sql)) {

				ps.setInt(1, periodId);

				try (ResultSet rs = ps.executeQuery()) {

					if (rs.next()) {
						return rs.getString("name");
					}

				}

			}

		} catch (SQLException e) {

			e.printStackTrace();

		}

		// Returned both when no period matches and when the query fails.
		return "";

	}

	public Period(int id, String name) {

		this.id = id;
		this.name = name;

	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {

		return arabicName(name);

	}

	private String arabicName(String value) {

		// Exact, case-sensitive matches only; any other name is shown unchanged, and name must not
		// be null because a switch on a null String throws NullPointerException.
		switch (value) {

			case "Semester 1 - Period 1":
				return "الفصل الأول - الفترة الأولى";

			case "Semester 1 - Period 2":
				return "الفصل الأول - الفترة الثانية";

			case "Semester 1 - Final":
				return "الفصل الأول - النهائي";

			case "Semester 2 - Period 1":
				return "الفصل الثاني - الفترة الأولى";

			case "Semester 2 - Period 2":
				return "الفصل الثاني - الفترة الثانية";

			case "Semester 2 - Final":
				return "الفصل الثاني - النهائي";

			default:
				return value;

		}

	}

}
