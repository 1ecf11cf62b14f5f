/*
 * Holds a selectable fasel's id and display name, and loads from SQLite the list offered for a saf
 * and optional period. The list always starts with the shared ALL entry (id 0), followed by fasels
 * that have at least one matching student_summary row, ordered by fasel_num. Equality and hashing
 * use only the id.
 */
package helpers;

import java.util.ArrayList;
import java.util.List;

public class Fasel {

    private int id;
    private String name;

    public static final int ALL_FASEL_ID = 0;
    public static final Fasel ALL = new Fasel(ALL_FASEL_ID, "الكل");

    public static List<Fasel> loadAvailableWithAll(Integer periodId, Integer safId) {
        List<Fasel> list = new ArrayList<>();
        list.add(ALL);

        // With no saf chosen (null or 0), only ALL is returned and the database is not queried.
        if (safId == null || safId == 0) return list;

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT DISTINCT f.fasel_id AS id, f.fasel_num AS fasel_num ")
          .append("FROM fasels f ")
          .append("JOIN student_summary ss ON ss.fasel_id = f.fasel_id ")
          .append("WHERE f.saf_id = ? ");
        if (periodId != null) sb.append("AND ss.period_id = ? ");
        sb.append("ORDER BY f.fasel_num, f.fasel_id");

        try (java.sql.Connection c = main.SqliteConnection.connect();
             java.sql.PreparedStatement ps = c.prepareStatement(sb.toString())) {
            // Placeholders bind in the order they were appended: saf_id at 1, then period_id at 2
            // only when the period clause was added.
            int idx = 1;
            ps.setInt(idx++, safId);
            if (periodId != null) ps.setInt(idx, periodId);

            try (java.sql.ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(new Fasel(rs.getInt("id"), "الفصل " + rs.getInt("fasel_num")));
                }
            }
        } catch (java.sql.SQLException e) {
            // On a SQL error the rows read so far stay in the list, so callers still get at least
            // ALL.
            e.printStackTrace();
        }

        return list;
    }

    public Fasel(int id) {
        this.id = id;
        // This name is built from the id, whereas loadAvailableWithAll builds names from
        // fasel_num, so two objects with the same id can show different names.
        this.name = "الفصل " + id;
    }

    public Fasel(int id, String name) {
        this.id = id;
        this.name = name;   
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because only ids are compared, any Fasel built with id 0 equals ALL.
        if (!(o instanceof Fasel)) return false;
        Fasel other = (Fasel) o;
        return this.id == other.id;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(id);
    }

    @Override
    public String toString() { return name; }
}
