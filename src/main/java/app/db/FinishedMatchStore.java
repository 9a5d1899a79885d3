/*
 * Stores one best completion time for each drawing, piece count and rotation setting in a SQL
 * table, and answers count and best-time queries over it. Each method that reaches the database
 * opens its own connection, builds SQL from enum names and numbers, and closes everything in a
 * finally block. Failures are logged and the method returns 0, an empty list or false rather than
 * throwing. saveFinishedMatch reads the current best through getBestTime, keeps the smaller time,
 * then deletes the old row and inserts a new one. createTable works on a connection supplied by
 * the caller, and createIndexes adds indexes on the columns the queries filter by.
 */
package app.db;

import app.core.JigsawGame;
import app.data.ToastData;
import app.database.DynamicDatabase;
import app.jigsaw.Logger;
import app.model.AnalyticsEvent;
import app.model.PhotoCategory;
import app.model.PieceCount;
import app.model.StorageFile;
import app.util.ActorUtils;
import app.util.ColumnValues;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class FinishedMatchStore
{
    private final JigsawGame context;
    private final DynamicDatabase database;
    
    /**
     * Short-lived cache read by getBestTime, consulted only while lastLoadTime is less than five
     * seconds old.
     */
    private final List<ToastData> recentResults;
    /**
     * Milliseconds since the epoch. Starting at 0 puts the cache window already in the past, so
     * the first getBestTime call goes to the database.
     */
    private long lastLoadTime;

    /**
     * The key of this StorageFile is placed into every statement as the table name.
     */
    public static final StorageFile FINISHED_TABLE = StorageFile.FINISHED_MATCH;

    public FinishedMatchStore(JigsawGame context, DynamicDatabase database) {

        this.context = context;
        this.database = database;

        this.recentResults = new ArrayList<>();
        this.lastLoadTime = 0L;
    }

    /**
     * Errors are logged, not thrown. A failing statement skips the indexes after it and the
     * analytics call.
     */
    public void createIndexes() {

        Connection connection = null; Statement statement = null;
        try {
            connection = database.openConnection
                    (true, false);

            statement = connection.createStatement();

            // Leads with the exact key used by getBestTime, getBestTimes and the DELETE in
            // saveFinishedMatch.
            statement.execute
                    (
                            "CREATE INDEX idx_save_finished_on_main_key" +
                            " ON " +
                            FINISHED_TABLE.key +
                            "(drawing_id, puzzle_size, has_rotation); "
                    );

            // Covers every column in countFinished's filter, with best_time first.
            statement.execute
                    (
                            "CREATE INDEX idx_save_finished_on_besttime_theme" +
                            " ON " +
                            FINISHED_TABLE.key +
                            "(best_time, drawing_theme, puzzle_size, has_rotation); "
                    );

            // Covers the equality part of countFinished's filter, leaving best_time out.
            statement.execute
                    (
                            "CREATE INDEX idx_save_finished_on_theme_size_rot" +
                            " ON " +
                                FINISHED_TABLE.key +
                            "(drawing_theme, puzzle_size, has_rotation); "
                    );

            // Reached only when all three CREATE INDEX statements succeed.
            context.platform.logAction(AnalyticsEvent.CREATED_INDEX_MATCH_FINISHED);

        } catch(Exception ex) {
            Logger.error("DB_CREATE_INDEX_SAVEFINISHED", ex);
        }
        finally { try {database.closeAll(connection, statement, null);} catch (Exception e) { } }
    }

    /**
     * Uses the caller's connection and leaves it open; only the statement is closed here. A SQL
     * error, such as a table that already exists, passes to the caller.
     */
    public void createTable(Connection connection) throws SQLException {
        String createTable =
            "CREATE TABLE " + FINISHED_TABLE.key + " " +
                    "(_id INTEGER PRIMARY KEY, " +
                    "drawing_id INTEGER, " +
                    "puzzle_size TEXT, " +
                    "has_rotation INTEGER, " +
                    "best_time INTEGER, " +
                    "drawing_theme TEXT" +
                    " ) ; ";

        Statement statement = connection.createStatement();
        try {
            statement.execute(createTable);
        } finally {
            statement.close();
        }
    }

    /**
     * Counts rows with a positive best time for one theme, piece count and rotation flag. With
     * hasRotation true, the filter ends in has_rotation = 1. Returns 0 when nothing matches or the
     * query fails.
     */
    public int countFinished(PhotoCategory photoCategory, PieceCount puzzleSize, boolean hasRotation) {

        Connection connection = null; Statement statement = null; ResultSet result = null;
        // FIRST is the 1-based JDBC index of the count(*) column.
        final int FIRST = 1, TOTAL_COUNT = 0;

        int num = TOTAL_COUNT;
        try {
            connection = database.openConnection
                    (true, true);

            statement = connection.createStatement();
            result = statement.executeQuery
            (
                "SELECT count(*) FROM " + FINISHED_TABLE.key
                        + " " + "WHERE best_time > 0"
                        + " " + "AND drawing_theme = " + "'" + photoCategory.name() + "'"
                        + " " + "AND puzzle_size = " + "'" + puzzleSize.name() + "'"
                        + " " + "AND has_rotation = " + (hasRotation ? 1 : 0)
                        + " " + ";"
            );

            // If no row comes back, num keeps its starting value of 0.
            if(result.next()) {
                num = result.getInt(FIRST);
            }

        } catch (Exception ex) {
            Logger.error("DB_DYN_GET_COUNT_OF_FINISHED_BOARDS",
                    "PuzzSize[" + puzzleSize + "] HasRot[" + hasRotation + "]", ex
            );
        }
        finally { try {database.closeAll(connection, statement, result);} catch (Exception e) { } }
        return num;
    }

    /**
     * Unlike countFinished, this counts every row, including those whose best_time is 0.
     */
    public int countAllFinished() {

        Connection connection = null; Statement statement = null; ResultSet result = null;
        final int FIRST = 1, TOTAL_COUNT = 0;

        int totalCount = TOTAL_COUNT;
        try {
            connection = database.openConnection
                    (true, true);

            statement = connection.createStatement();
            result = statement.executeQuery
            (
                "SELECT count(*) FROM " + FINISHED_TABLE.key + " " + ";"
            );

            if(result.next()) {
                totalCount = result.getInt(FIRST);
            }

        } catch (Exception ex) {
            Logger.error("DB_DYN_GET_COUNT_OF_FINISHED_BOARDS_OVERALL", ex);
        }
        finally { try {database.closeAll(connection, statement, result);} catch (Exception e) { } }
        return totalCount;
    }

    /**
     * Counts rotated rows of any theme, size or time.
     */
    public int countRotatedFinished() {

        Connection connection = null; Statement statement = null; ResultSet result = null;
        final int FIRST = 1, TOTAL_COUNT = 0;

        int totalCount = TOTAL_COUNT;
        try {
            connection = database.openConnection
                    (true, true);

            statement = connection.createStatement();

            result = statement.executeQuery("SELECT count(*) FROM " + FINISHED_TABLE.key + " " +
                    "WHERE has_rotation = 1 ;");

            if(result.next()) {
                totalCount = result.getInt(FIRST);
            }

        } catch (Exception ex) {
            Logger.error("DB_DYN_GET_COUNT_OF_FINISHED_BOARDS_ROTATION", ex);
        }
        finally { try {database.closeAll(connection, statement, result);} catch (Exception e) { } }
        return totalCount;
    }

    /**
     * Answers from recentResults while the cache window is open, and otherwise looks up the stored
     * best_time for the exact key.
     */
    public int getBestTime(int drawingId, PieceCount puzzleSize, boolean hasRotation) {

        final int TIME_EXPIRE = (5 * 1000);//only cache for 5 seconds
        // Example: with lastLoadTime 10000, EXPIRE is 15000, so a call at NOW 14000 is served from
        // the list and a call at 16000 queries the database.
        final long EXPIRE = (lastLoadTime + TIME_EXPIRE);
        final long NOW = System.currentTimeMillis();

        if(EXPIRE > NOW) {
            for(ToastData res : recentResults) {
                if(res.drawingId == drawingId && res.puzzleSize == puzzleSize && res.hasRotation == hasRotation) {
                    return res.elapsedTime;
                }
            }
            // A cache miss inside the window returns 0, the same value as "no record", and does
            // not query the database.
            return 0;
        }

        Connection connection = null; Statement statement = null; ResultSet result = null;
        // 0 is both the no-row and the failure result, and saveFinishedMatch reads it as "no
        // previous time".
        final int TIME_NONZERO = 0;

        int bestTime = TIME_NONZERO;
        try {
            connection = database.openConnection
                    (true, true);

            statement = connection.createStatement();
            result = statement.executeQuery
            (
                "SELECT best_time FROM " + FINISHED_TABLE.key + " "
                + "WHERE drawing_id = " + drawingId + " "
                + "AND puzzle_size = " + "'" + puzzleSize.name() + "'" + " "
                + "AND has_rotation = " + (hasRotation ? 1 : 0) + " "
                + ";"
            );

            // Only the first matching row is read.
            if(result.next()) {
                bestTime = result.getInt("best_time");
            }

        } catch (Exception ex) {
            Logger.error("DB_DYN_GET_BEST_TIME_BY_KEY",
                    "DrawingId[" + drawingId + "]  "
                    + "PuzzSize[" + puzzleSize + "] HasRot[" + hasRotation + "]", ex
            );
        }
        finally { try {database.closeAll(connection, statement, result);} catch (Exception e) { } }
        return bestTime;
    }

    /**
     * Fetches best times for many drawings in one IN query. Drawings with no stored row get no
     * entry, so the list can be shorter than drawingIds. Its order is whatever the database
     * returns, since there is no ORDER BY.
     */
    public List<ToastData> getBestTimes(List<Integer> drawingIds, PieceCount puzzleSize, boolean hasRotation) {

        List<ToastData> results = new ArrayList<>();
        String drawingIdsList = ActorUtils.joinIds(drawingIds);
        Connection connection = null; Statement statement = null; ResultSet result = null;
        final int TRUE_VAL = 1;

        try {
            connection = database.openConnection
                    (true, true);

            statement = connection.createStatement();
            result = statement.executeQuery
            (
                "SELECT best_time, drawing_id FROM " + FINISHED_TABLE.key + " "
                + "WHERE drawing_id IN (" + drawingIdsList + ") "
                + "AND puzzle_size = " + "'" + puzzleSize.name() + "'" + " "
                + "AND has_rotation = " + (hasRotation ? TRUE_VAL : 0) + " "
                + ";"
            );

            while(result.next()) {
                int time = result.getInt("best_time");
                int drawingId = result.getInt("drawing_id");

                // Puzzle size and rotation come from the arguments, because the WHERE clause made
                // every row match them.
                ToastData data = new ToastData(
                        time, false, drawingId, puzzleSize, hasRotation, 0
                );
                results.add(data);
            }

        } catch (Exception ex) {
            Logger.error("DB_DYN_GET_BEST_TIME_BY_LIST",
                    "PuzzSize[" + puzzleSize + "] HasRot[" + hasRotation + "]", ex
            );
        }
        finally { try {database.closeAll(connection, statement, result);} catch (Exception e) { } }
        return results;
    }

    /**
     * Returns true only when the DELETE and the INSERT both run without an exception.
     */
    public boolean saveFinishedMatch(int drawingId, PhotoCategory photoCategory, PieceCount puzzleSize,
                                           boolean hasRotation, int clockCompleteTime)
    {
        int prevTime = getBestTime(drawingId, puzzleSize, hasRotation);
        // Keeps the smaller time. If the stored best is 90 and the new time is 75, 75 is saved. If
        // the new time is 120, 90 is saved again. If the stored value is 0, the new time is saved.
        if(clockCompleteTime < prevTime || prevTime == 0) {
            prevTime = clockCompleteTime;
        }

        Connection connection = null; Statement statement = null;

        try {
            // Opened as a transaction, so a failed INSERT can undo the DELETE.
            connection = database.openConnection
                    (false, false);

            statement = connection.createStatement();

            // Removing the existing row first keeps one row per drawing, size and rotation key,
            // with the INSERT below replacing it.
            statement.executeUpdate("DELETE FROM " + FINISHED_TABLE.key + " " +
                        "WHERE drawing_id = " + drawingId + " " +
                        "AND puzzle_size = " + "'" + puzzleSize.name() + "'" + " " +
                        "AND has_rotation = " + (hasRotation ? "1" : "0") + " " +
                        "; ");

            ColumnValues values = new ColumnValues();
            values.putInt("drawing_id", drawingId);
            values.putString("drawing_theme", photoCategory.name());
            values.putString("puzzle_size", puzzleSize.name());
            values.putInt("has_rotation", (hasRotation ? 1 : 0));
            values.putInt("best_time", prevTime);

            // The column list and placeholders come from the same ColumnValues object that bind()
            // then fills, so their order matches.
            PreparedStatement insert = connection.prepareStatement
            (
                "INSERT INTO " + FINISHED_TABLE.key
                        + " ("+ values.columnList() + ") VALUES (" + values.placeholders() + ") ");
            values.bind(insert);
            insert.executeUpdate();
            insert.close();
        }
        catch (Exception ex) {
            Logger.error("DB_ERR_SAVE_FINISHED_MATCH_DATA", ex);
            // The DELETE is undone with the failed INSERT, so the stored best time stays.
            try { connection.rollback(); } catch (Exception e) { }
            // false tells the caller that no new time was stored.
            return false;
        }
        finally { try {database.closeAll(connection, statement, null);} catch (Exception e) { } }

        return true;
    }

}
