/*
 * Manages the static database, with one photo table and a version table sharing an abstract
 * connection source. createStaticTables calls resetStatic and creates both tables on one
 * connection. populateTable replaces a table's rows from the config file named by a StorageFile,
 * one row per non-empty line via a RowInserter. closeConnection releases resources and forgets the
 * tracked lastConnection when it is the one closed.
 */
package app.database;

import com.badlogic.gdx.Gdx;
import app.util.ActorUtils;
import app.core.JigsawGame;
import app.db.DbVersionTable;
import app.db.StaticPhotosDao;
import app.jigsaw.Logger;
import app.model.StorageFile;

import java.io.BufferedReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Database holding the static tables, which are filled from the bundled
 * config files.
 */
public abstract class StaticDatabase {

    protected final JigsawGame context;
    public final DbVersionTable tableSet;
    public final StaticPhotosDao staticTable;

    /**
     * closeConnection resets this to null when the connection it closes is this one; closing any
     * other connection only logs a debug message.
     */
    protected Connection lastConnection = null;

    /**
     * The version table is built with this as its static database and null where a dynamic
     * database would go, with true as its flag.
     */
    public StaticDatabase(final JigsawGame context) {
        this.context = context;

        // Create Other Static Table DB Interfaces
        this.tableSet = new DbVersionTable(this.context, this, null, true);
        this.staticTable = new StaticPhotosDao(this.context, this);
    }

    public abstract Connection openConnection(
        boolean firstTime,
        boolean surpressThrow
    );

    /**
     * A limit of -1 keeps trailing empty fields, so "a;;" yields three fields, not one; that count
     * is what populateTable checks.
     */
    private String[] splitLine(final String line) {
        if (line == null)
            return null;

        return line.split(";", -1);
    }

    public final void closeConnection(
        final Connection openConnection,
        final Statement stmt,
        final ResultSet rs
    ) {
        // Close ResultSet
        if (rs != null) {
            try {
                rs.close();
            } catch (final Exception e) {}
        }

        // Close Statement
        if (stmt != null) {
            try {
                stmt.close();
            } catch (final Exception e) {}
        }

        if (openConnection == null)
            /* Nothing to do */
            return;

        // Restore auto-commit
        try {
            // No explicit commit is made; auto-commit is just switched back on, which under JDBC
            // commits any open transaction.
            if (!openConnection.getAutoCommit())
                openConnection.setAutoCommit(true);
        } catch (final Exception e) {
            Logger.error("DB_CLOSING_CONN_COMMIT_EXCEPT", e);
        }

        // Close Connection
        try {
            openConnection.close();
        } catch (final Exception e) {
            Logger.error("DB_CLOSE_CONN_EXCEPT", e);
        }

        if (openConnection == this.lastConnection) {
            this.lastConnection = null;
        } else {
            Gdx.app.debug(
                getClass().getSimpleName(),
                "closeConnection STATIC: Closed another connection (and not the lastConnection)"
            );
        }
    }

    /**
     * resetStatic runs first; on failure it runs again and the error is rethrown unchecked, while
     * finally closes the connection, null included.
     */
    public final void createStaticTables() {
        // Delete all static
        try {
            ActorUtils.resetStatic();
        } catch (final Exception e) {
            Logger.error("DB_STATICS_ON_CREATE_PRE_DELETE_EXCEPTION", e);
        }

        Connection openConnection = null;
        try {
            openConnection = this
                .openConnection(false, false);
            Gdx.app.debug(
                getClass().getSimpleName(),
                "createDatabaseAndTables: Creating STATIC tables"
            );
            this.staticTable.createTable(openConnection);
            this.tableSet.createTable(openConnection);
        } catch (final Exception e) {
            Logger.error("DB_STATICS_ONCREATE_ERROR", e);
            // Delete all static
            ActorUtils.resetStatic();
            throw new RuntimeException(e);
        } finally {
            closeConnection(openConnection, null, null);
        }
    }

    /**
     * The first line is read before the table is cleared, so a file that can't be opened or read
     * fails before any rows are deleted; an empty file still clears the table.
     */
    public final void populateTable(
        final Statement st,
        final StorageFile file,
        final RowInserter inserter
    ) {
        Reader fis = null;
        BufferedReader br = null;
        String line = null;
        int lNum = 0;
        String[] fields = null;

        try {
            // Read the config file, clear the table and insert one row per non-empty line
            fis = Gdx.files.internal("configs/" + file.fileName).reader();

            br = new BufferedReader(fis);
            line = br.readLine();
            st.executeUpdate("DELETE FROM " + file.key + " ; ");

            while (line != null) {
                // SKIP EMPTY LINES
                if (line.length() > 0) {
                    fields = splitLine(line);
                    // A field count different from the file's version stops the load, and the
                    // error goes on to the caller.
                    if (fields.length != file.version) {
                        // Example: with version 4, "a;b;c;" gives four fields and passes, while
                        // "a;b;c" gives three and throws.
                        final String message = "populateTable[" + file + "] - Invalid number of fields! Line: "
                            + lNum + " Expected[" + file.version + "] Found[" + fields.length + "]";
                        Logger.error(
                            "POPULATE_STATIC_FIELDS_ERROR",
                            message
                        );

                        throw new RuntimeException(message);
                    }

                    // PROCESS CURRENT LINE
                    inserter.insertRow(
                        file,
                        fields,
                        st
                    );
                }

                // Advance to next line
                line = br.readLine();
                // lNum counts every line read, empty ones included, starting at 0, so error
                // messages give a zero-based line index.
                lNum++;
            }
        } catch (final Exception e) {
            // Errors are printed and rethrown, so the caller learns that the load failed.
            e.printStackTrace();
            // A field-count RuntimeException thrown above is caught here too and wrapped again.
            throw new RuntimeException(e);
        } finally {
            try {
                br.close();
            } catch (final Exception e) {}

            try {
                fis.close();
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }
}
