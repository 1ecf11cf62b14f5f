/*
 * Opens a JDBC connection to the program's SQLite file, creating its folder first. Only when the
 * file did not exist before does it run the bundled schema script. The caller owns the returned
 * connection; on any failure the error is printed and null is returned.
 */
package main;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class SqliteConnection {

    private static final String DB_FILE_NAME = "grade_analysis.db";

    // The program's local database under %APPDATA%/GradeAnalysis; a new file gets the schema and its seed rows.
    public static Connection connect() {
        try {
            File dbFolder = new File(System.getenv("APPDATA") + File.separator + "GradeAnalysis");
            if (!dbFolder.exists()) {
                dbFolder.mkdirs();
            }

            File dbFile = new File(dbFolder, DB_FILE_NAME);
            // Existence is checked before connecting because connecting creates an empty file,
            // after which the schema step would be skipped.
            boolean isNew = !dbFile.exists();

            Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
            if (isNew) {
                createSchema(conn);
            }
            return conn;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void createSchema(Connection conn) throws Exception {
        String script;
        try (InputStream is = SqliteConnection.class.getResourceAsStream("/db/schema.sql")) {
            script = new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }

        try (Statement st = conn.createStatement()) {
            // The script is split on semicolons, and blank pieces, such as the text after the last
            // one, are skipped.
            for (String sql : script.split(";")) {
                if (!sql.isBlank()) {
                    st.executeUpdate(sql);
                }
            }
        }
    }
}
