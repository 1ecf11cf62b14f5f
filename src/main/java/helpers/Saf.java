/*
 * Builds the list of safs offered for selection. The shared ALL entry (id 0) comes first, then
 * each saf that has rows in student_summary, limited to one period when one is given. toString
 * supplies the shown text.
 */
package helpers;

import java.util.ArrayList;
import java.util.List;

public class Saf {

    private int id;
    private String name;

    public static final Saf ALL = new Saf(0, "الكل");

    public static List<Saf> loadAvailableWithAll(Integer periodId) {
        List<Saf> list = new ArrayList<>();
        list.add(ALL);

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT sa.saf_id AS id, sa.saf_name AS name ")
          .append("FROM safs sa ")
          .append("WHERE EXISTS (SELECT 1 FROM student_summary ss WHERE ss.saf_id = sa.saf_id ");
        // A null periodId drops the period filter, so a saf is listed if it has summary rows in
        // any period. In that case there is no placeholder and nothing is bound.
        if (periodId != null) sb.append("AND ss.period_id = ? ");
        sb.append(") ORDER BY sa.saf_order, sa.saf_id");

        try (java.sql.Connection c = main.SqliteConnection.connect();
             java.sql.PreparedStatement ps = c.prepareStatement(sb.toString())) {
            if (periodId != null) ps.setInt(1, periodId);

            try (java.sql.ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(new Saf(rs.getInt("id"), rs.getString("name")));
                }
            }
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }

        return list;
    }

    public Saf(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() { return id; }

    @Override
    public String toString() { return name; }
}
