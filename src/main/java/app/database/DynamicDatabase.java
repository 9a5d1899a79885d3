/*
 * Manages the dynamic database through an abstract connection source shared by five table
 * interfaces and a version table. createTables calls deleteDynamicDb and then builds every table
 * on one connection. closeAll releases a result set, statement and connection after committing
 * pending work. backupIfNotCorrupted keeps up to five rotated file backups, at most one per hour
 * and only when isCorrupted accepts the finished-match count.
 */
package app.database;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.Gdx;
import app.util.ActorUtils;
import app.core.JigsawGame;
import app.db.CustomPhotoTable;
import app.db.DbVersionTable;
import app.db.DownloadedPhotoTable;
import app.db.FinishedMatchStore;
import app.db.MatchDataStore;
import app.db.PreferencesDao;
import app.jigsaw.Logger;
import app.version.DbVersionHandler;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public abstract class DynamicDatabase {

    /**
     * Millis of the last backup that passed the corruption check; 0 lets the first call proceed,
     * and it is set before rotating, so a failed rotation still starts the hour.
     */
    private long lastBackupTime = 0;

    // Updated whenever a connection is closed
    private String lastClosed;

    protected final JigsawGame context;

    public final DbVersionHandler tableSet;
    public final PreferencesDao deviceTable;
    public final MatchDataStore logTable;
    public final FinishedMatchStore eventTable;
    public final CustomPhotoTable indexTable;
    public final DownloadedPhotoTable exportTable;

    public DynamicDatabase(final JigsawGame context) {
        this.context = context;

        // Create Table DB Interface
        this.tableSet = new DbVersionTable(this.context, null, this, false);
        // Create Other Dynamic Table DB Interfaces
        this.deviceTable = new PreferencesDao(this.context, this);
        this.logTable = new MatchDataStore(this.context, this);
        this.eventTable = new FinishedMatchStore(this.context, this);
        this.indexTable = new CustomPhotoTable(this.context, this);
        this.exportTable = new DownloadedPhotoTable(this.context, this);
    }


    public abstract Connection openConnection(
        boolean firstTime,
        boolean surpressThrow
    );

    /**
     * Commits and restores auto-commit only when it was off; errors are just logged, so closeAll
     * still goes on to close the connection.
     */
    private void commitPending(final Connection openConnection) {
        try {
            if (openConnection.getAutoCommit())
                /* Nothing to do */
                return;

            openConnection.commit();
            openConnection.setAutoCommit(true);
        } catch (final Exception e) {
            Logger.error("DB_CLOSING_CONN_COMMIT_EXCEPT", e);
        }
    }

    /**
     * Moving from slot 4 down to slot 1 shifts each backup before its target slot is written; slot
     * 1 then takes a copy of the live file.
     */
    private void rotateBackups() {
        // Shift every backup one slot up, then copy the current file into slot 1
        for (
            int i = 4;
                i >= 1;
                i--) {
            ActorUtils.moveFile(
                ActorUtils.getBackupFile(i),
                ActorUtils.getBackupFile(i + 1)
            );
        }

        final File dataFile = ActorUtils.getDynamicDbFile();
        ActorUtils.copyFile(
            new FileHandle(dataFile),
            ActorUtils.getBackupFile(1)
        );
    }

    public void backupIfNotCorrupted() {
        // A backup at time T blocks every call up to and including T + 3,600,000 ms (one hour),
        // because the test uses >=.
        if (lastBackupTime + 3600000L >= System.currentTimeMillis())
            /* There's already a recent enough backup */
            return;

        // Corrupted data is never copied into the backups, and the time is not updated, so the
        // next call checks again.
        if (isCorrupted()) {
            Gdx.app.debug(
                getClass().getSimpleName(),
                "backupDatabaseIfNotCorrupted: database seems corrupted, not backing up"
            );

            return;
        }

        lastBackupTime = System.currentTimeMillis();
        try {
            rotateBackups();
        } catch (final Exception e) {
            Gdx.app.log(
                getClass().getSimpleName(),
                "backupDatabaseIfNotCorrupted: error rotating dbs: ",
                e
            );
        }
    }

    /**
     * Closes in reverse order of creation and accepts null for any argument; result-set and
     * statement errors are ignored so the connection is still reached.
     */
    public final void closeAll(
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

        commitPending(openConnection);

        // Close Connection
        try {
            openConnection.close();
        } catch (final Exception e) {
            Logger.error("DB_CLOSE_CONN_EXCEPT", e);
        }

        // Recorded even when close failed, as that error is only logged.
        this.lastClosed = ActorUtils.timestamp();
    }

    /**
     * deleteDynamicDb runs first, then every table is created in the listed order on one
     * connection, so this is destructive for existing dynamic data.
     */
    public final void createTables() {
        // Delete all dynamic
        try {
            ActorUtils.deleteDynamicDb();
        } catch (final Exception e) {
            Logger.error("DB_DYNAMICS_ON_CREATE_PRE_DELETE_EXCEPTION", e);
        }

        Connection openConnection = null;
        try {
            openConnection = this.openConnection(false, false);
            Gdx.app.debug(
                getClass().getSimpleName(),
                "createDatabaseAndTables: Creating DYNAMIC tables"
            );
            this.deviceTable.createTable(openConnection);
            this.logTable.createTable(openConnection);
            this.eventTable.createTable(openConnection);
            this.indexTable.createTable(openConnection);
            this.exportTable.createTable(openConnection);
            this.tableSet.createTable(openConnection);

        } catch (final Exception e) {
            // Any failure calls deleteDynamicDb again and is rethrown unchecked; finally still
            // runs closeAll, which accepts null if opening the connection failed.
            Logger.error(
                "DB_DYNAMICS_ON_CREATE_EXCEPTION",
                "Database Dynamics - Failed to create the tables, aborting",
                e
            );

            // Delete all dynamic
            ActorUtils.deleteDynamicDb();

            throw new RuntimeException(e);
        } finally {
            closeAll(openConnection, null, null);
        }
    }

    /**
     * Counts as corrupted when counting throws, when the count is zero or less, or when the
     * settings store records over 50 finished matches but the table holds under 10; e.g. 51 and 9
     * gives true, 50 and 5 gives false.
     */
    public boolean isCorrupted() {
        int realFinishedCount;
        try {
            realFinishedCount = this.eventTable.countAllFinished();
        } catch (final Exception e) {
            e.printStackTrace();
            return true;
        }

        if (realFinishedCount <= 0)
            // No matches, must be corrupted
            return true;

        final int finishedCount = this.context.settingsStore
            .getMatchesFinished();
        if (finishedCount > 50 && realFinishedCount < 10) {
            Gdx.app.debug(
                getClass().getSimpleName(),
                "isDynamicDatabaseCorrupted: prefs matches finished high and count low"
            );
            return true;
        }

        return false;
    }

    private void logUnimplementedMigration(final int oldVersion) {
        Logger.error(
            "DB_MIGR_UNIMPLEMENTED",
            "OldVer: " + oldVersion);
    }

    /**
     * Each version step from oldVersion to newVersion - 1 is only logged as unimplemented; 3 to 5
     * logs 3 and 4, and oldVersion >= newVersion logs nothing.
     */
    public void migrate(final int oldVersion, final int newVersion) {
        for (
            int i = oldVersion;
                i < newVersion;
                i++) {
            logUnimplementedMigration(i);
        }
    }
}
