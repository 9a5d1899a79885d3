/*
 * Reads and seeds the single version row of either the static or the dynamic database, chosen once
 * by the constructor flag. The storage entry picked there decides, through hasFile, which database
 * every connection is opened from and closed by. createTable builds the version table and fills
 * it: the static path hands row insertion to the static database's populateTable with a callback,
 * while the dynamic path writes a fixed value itself. getVersion then reports the stored number,
 * or -1 when it cannot be read.
 */
package app.db;

import app.core.JigsawGame;
import app.database.DynamicDatabase;
import app.database.StaticDatabase;
import app.jigsaw.Logger;
import app.model.StorageFile;
import app.version.DbVersionHandler;
import app.util.ColumnValues;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DbVersionTable implements DbVersionHandler {

    private final JigsawGame prefs;
    private final StaticDatabase staticDb;
    private final DynamicDatabase dynamicDb;
    /**
     * Fixed at construction; both the SQL table key and the static-or-dynamic routing come from
     * it.
     */
    private final StorageFile version;

    public DbVersionTable(JigsawGame prefs, StaticDatabase staticDb, DynamicDatabase dynamicDb, boolean forStatic) {
        this.prefs = prefs;
        this.staticDb = staticDb;
        this.dynamicDb = dynamicDb;

        if(forStatic) {
            version = StorageFile.STATIC_DB_VERSION;
        } else {
            version = StorageFile.DYNAMIC_DB_VERSION;
        }
    }

    /**
     * Must pick the same database as openConnection below, since both test version.hasFile().
     */
    private void closeResources(Connection con, Statement st, ResultSet rs) {
        if (version.hasFile()) {
            staticDb.closeConnection(con, st, rs);
        } else {
            dynamicDb.closeAll(con, st, rs);
        }
    }

    private void insertCurrentVersion(Connection con) {
        Statement st = null;
        try {
            st = con.createStatement();
            // Uses its own statement on the caller's connection; a failure is logged and not
            // rethrown, so createTable still returns normally.
            st.executeUpdate("INSERT INTO " + version.key + " ( db_version ) VALUES ( '" + 6 + "' ); ");

        } catch(Exception e) {
            Logger.error("DB_INSERT_CURRENT_DYN_VER_EXCEPT", e);
        } finally {
            if(st != null) {
                try {st.close();} catch(Exception ignored) {}
            }
        }
    }

    /**
     * Only the first field of split is used, parsed as an int; a non-numeric first field throws
     * NumberFormatException out of this method because only SQLException is caught.
     */
    private static void insertStaticVersion(StorageFile staticFile, String[] split, Statement st) {
        int initVersion = Integer.parseInt(split[0]);

        ColumnValues values = new ColumnValues();
        values.putInt("db_version", initVersion);

        try {
            st.executeUpdate("INSERT INTO " + staticFile.key + " (" + values.columnList() + ") VALUES (" + values.valueList() + ") ");
        } catch (SQLException e) {
            Logger.error("DB_ERR_POPULATE_STATIC_TABLE", "DB: " + staticFile.key, e);
        }
    }

    private Connection openConnection(boolean startTransaction, boolean readOnly) {
        if (version.hasFile()) {
            return staticDb.openConnection(startTransaction, readOnly);
        } else {
            return dynamicDb.openConnection(startTransaction, readOnly);
        }
    }

    @Override
    public int getVersion() {
        int dbVersion = -1;

        Connection con = null;
        Statement st = null;
        ResultSet rs = null;

        try {
            con = openConnection(true, true);

            st = con.createStatement();

            rs = st.executeQuery("SELECT * FROM " + version.key + " ; ");
            // Only the first row is read, and an empty table leaves the result at -1.
            if(rs.next()) {
                dbVersion = rs.getInt("db_version");
            }

        } catch(SQLException dbE) {
            // version table not readable: report -1 without logging
        } catch(Exception e) {
            Logger.error("SQL_CURR_VER", "DB Table: " + version.name(), e);

        } finally {
            try {closeResources(con, st, rs);} catch(Exception ignored) {}
        }

        return dbVersion;
    }

    @Override
    public void createTable(Connection con) throws SQLException {
        String createTable = "CREATE TABLE " + version.key + " ("
                + "_id INTEGER PRIMARY KEY, "
                + "db_version INTEGER )";

        Statement st = con.createStatement();
        st.execute(createTable);

        // For the static file the statement stays open while populateTable runs the callback with
        // it and is closed afterwards; the dynamic path closes it first because
        // insertCurrentVersion creates its own.
        if (version.hasFile()) {
            staticDb.populateTable(st, version, DbVersionTable::insertStaticVersion);
            st.close();
        } else {
            st.close();
            insertCurrentVersion(con);
        }
    }
}
