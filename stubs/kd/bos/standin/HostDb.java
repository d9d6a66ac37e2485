// Stand-in for the host platform: the one in-process H2 database behind every SQL route, created from the schema file.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.dataentity.entity.DynamicObject;

public final class HostDb {

    private static final String URL = "jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE";
    private static final String SCHEMA = "/db/schema.sql";
    private static Connection connection;

    /** A piece of work on the connection. */
    public interface Work<T> {
        T run(Connection conn) throws Exception;
    }

    private HostDb() {
    }

    private static synchronized Connection connection() throws SQLException, IOException {
        if (connection == null) {
            connection = DriverManager.getConnection(URL);
            createSchema(connection);
        }
        return connection;
    }

    private static void createSchema(Connection conn) throws SQLException, IOException {
        try (InputStream in = HostDb.class.getResourceAsStream(SCHEMA); Statement st = conn.createStatement()) {
            String script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            for (String sql : script.split(";")) {
                if (!sql.replaceAll("--[^\\n]*", "").trim().isEmpty()) {
                    st.execute(sql);
                }
            }
        }
    }

    /** Runs statements that may write; the tables that share data with the store are brought in line before and read back after. */
    public static synchronized <T> T update(Work<T> work) {
        return run(conn -> {
            OneCopy.toTables(conn);
            T result = work.run(conn);
            OneCopy.fromTables(conn);
            return result;
        });
    }

    /** Runs a query on tables brought in line with the store. */
    public static synchronized <T> T read(Work<T> work) {
        return run(conn -> {
            OneCopy.toTables(conn);
            return work.run(conn);
        });
    }

    /** After a save (after) or delete (after null) of a record: the tables it shares with another entity, and that entity, follow. */
    static synchronized void written(String entity, DynamicObject before, DynamicObject after) {
        if (OneCopy.shares(entity)) {
            run(conn -> {
                OneCopy.written(conn, entity, before, after);
                return null;
            });
        }
    }

    private static <T> T run(Work<T> work) {
        try {
            return work.run(connection());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Drops every table and creates the schema again. */
    public static synchronized void reset() {
        if (connection == null) {
            return;
        }
        try (Statement st = connection.createStatement()) {
            st.execute("DROP ALL OBJECTS");
            createSchema(connection);
        } catch (SQLException | IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
