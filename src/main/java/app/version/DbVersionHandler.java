package app.version;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The version table of a database.
 */
public interface DbVersionHandler {

    /**
     * Creates the version table through a connection the caller supplies.
     */
    void createTable(Connection connection) throws SQLException;

    int getVersion();
}
