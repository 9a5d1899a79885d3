/*
 * Persists one saved jigsaw match per drawing, puzzle size and rotation flag in a single table
 * named by matchFile.key. It reads back either the full match state or small progress summaries
 * (ToastData). Writes go through replaceMatch, which deletes the row for that key and inserts a
 * new one; updateMatch first reads the stored row so its best time carries over. Reads build SQL
 * strings from the arguments, take a connection from the shared DynamicDatabase, map rows with
 * readMatchRow or readToastRow, and log failures instead of throwing. loadToasts fills an
 * in-memory toast cache for one theme, which findToast serves from for five seconds; createTable
 * is the only method that lets an SQLException reach its caller.
 */
package app.db;

import app.core.JigsawGame;
import app.database.DynamicDatabase;
import app.jigsaw.Logger;
import app.model.PhotoCategory;
import app.model.PieceCount;
import app.model.AnalyticsEvent;
import app.model.BackgroundTheme;
import app.model.StorageFile;
import app.data.PuzzleState;
import app.data.ToastData;
import app.util.ActorUtils;
import app.util.ColumnValues;
import app.util.AdConfig;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class MatchDataStore
{
    /**
     * Its key is the table name used in every statement here, so creation, indexing, queries and
     * rewrites all target the same table.
     */
    public static final StorageFile matchFile = StorageFile.SAVE_MATCH;

    // For caching multple toasts
    private final List<ToastData> cachedToasts = new ArrayList<ToastData>();
    /**
     * Wall-clock milliseconds of the last loadToasts call. findToast uses cachedToasts while the
     * current time is below cacheTime + 5000. Starting at 0 makes the first findToast call query
     * the table.
     */
    private long cacheTime = 0;

    /**
     * Used here only for platform.logAction after indexes are created.
     */
    private final JigsawGame appContext;
    /**
     * Source of every connection; each method hands its connection, statement and result set to
     * closeAll in a finally block.
     */
    private final DynamicDatabase dbConnections;

    public MatchDataStore(JigsawGame context, DynamicDatabase connections)
    {
        this.appContext = context;
        this.dbConnections = connections;
    }

    // ============================================================================
    // Public Function | Create table
    // ============================================================================

    public void createTable(final Connection connection) throws SQLException
    {
        Statement statement = null;
        String sql;

        // Standard table
        sql = "CREATE TABLE " + matchFile.key + " (" +
                "_id INTEGER PRIMARY KEY, " +
                "drawing_id INTEGER, " +
                "puzzle_size TEXT, " +
                "has_rotation INTEGER, " +
                "time_played INTEGER, " +
                "best_time INTEGER,  " +
                "match_token TEXT, " +
                "pieces_pos_x TEXT, " +
                "pieces_pos_y TEXT, " +
                "pieces_rot TEXT, " +
                "pieces_lock TEXT, " +
                "pieces_zorder TEXT,  " +
                "num_movements INTEGER, " +
                "interlock_seed INTEGER, " +
                "total_int_groups INTEGER, " +
                "desired_background TEXT, " +
                "total_snapped_pieces INTEGER, " +
                "drawing_theme TEXT " +
                ")";

        // The statement is closed on failure too. The caller owns the connection, and an
        // SQLException propagates to it.
        statement = connection.createStatement();
        try {
            // A plain CREATE TABLE with no IF NOT EXISTS, so running it against an existing table
            // throws.
            statement.execute(sql);
        } finally {
            statement.close();
        }
    }

    /**
     * Builds two composite indexes that mirror the WHERE clauses used below: drawing_id for the
     * finders and drawing_theme for loadToasts, each followed by puzzle_size and has_rotation.
     * Errors are logged, not thrown.
     */
    public void createIndexes()
    {
        String sql;
        Connection connection = null;
        Statement statement = null;

        try {
            connection = dbConnections.openConnection(true, false);
            statement = connection.createStatement();

            sql = "CREATE INDEX idx_save_match_on_columns ON " + matchFile.key + "(drawing_id, puzzle_size, has_rotation); ";
            // If this statement throws, the theme index is not attempted and no analytics event is
            // logged.
            statement.execute(sql);

            sql = "CREATE INDEX idx_save_match_theme ON " + matchFile.key + "(drawing_theme, puzzle_size, has_rotation); ";
            statement.execute(sql);

            // Index creation succeeded
            appContext.platform.logAction(AnalyticsEvent.CREATED_INDEX_MATCH_SAVE);

        } catch (Exception e) {
            Logger.error("DB_CREATE_INDEX_SAVEMATCH", e);
        }
        finally {
            // Exceptions from closing are swallowed, so cleanup cannot replace the error already
            // logged.
            try { dbConnections.closeAll(connection, statement, null); }
            catch (Exception e) {}
        }
    }

    // ============================================================================
    // Public Functions | Method
    // ============================================================================

    public boolean storeMatch(int drawingId, PhotoCategory theme, PieceCount puzzleSize, boolean hasRotation)
    {
        PuzzleState puzzleState = PuzzleState.create(drawingId, theme, puzzleSize, hasRotation);
        // The old row for this key is deleted rather than merged, unlike updateMatch, which first
        // reads the stored best_time.
        return replaceMatch(puzzleState);
    }

    /**
     * Returns the stored state for the drawing, size and rotation flag, or the zeroed default
     * built below when no row matches or the query fails. The theme argument only fills that
     * default; the WHERE clause does not filter on it.
     */
    public PuzzleState findMatch(int drawingId, PhotoCategory theme, PieceCount puzzleSize, boolean hasRotation)
    {
        // Default result if the query fails
        PuzzleState puzzleState = new PuzzleState(
                drawingId, theme, puzzleSize, hasRotation, 0, 0, "", "", "", "", "", "", 0, 0, 0, BackgroundTheme.BKG_01, 0
        );

        Connection connection = null;
        Statement statement = null;
        ResultSet results = null;

        try {
            connection = dbConnections.openConnection(true, true);
            statement = connection.createStatement();

            // prepare the sql statement
            String query = "SELECT * FROM " + matchFile.key + " WHERE drawing_id = " + drawingId +
                    " AND puzzle_size = '" + puzzleSize.name() + "' AND has_rotation = " + (hasRotation ? 1 : 0) + " ;";

            results = statement.executeQuery(query);
            // Only the first row is read; replaceMatch deletes before inserting, so one row per
            // key is expected.
            if (results.next()) {
                puzzleState = readMatchRow(results);
            }
        }
        catch (Exception error)
        {
            Logger.error("DB_DYNAMICS_GET_DYN_DATA_FROM_KEY",
                "DrawingId[" + drawingId + "]  PuzzSize[" + puzzleSize + "] HasRot[" + hasRotation + "]", error
            );
        }
        finally {
            // Close the connection
            try { dbConnections.closeAll(connection, statement, results); }
            catch (Exception e) {}
        }

        return puzzleState;
    }

    /**
     * The path depends on cache age. Example: loadToasts at 100000 ms sets cacheTime; a call at
     * 103000 checks 105000 <= 103000, which is false, so only cachedToasts is searched. A call at
     * 105000 passes the check and queries the table. In the cached path, a key missing from the
     * cache returns null without a query.
     */
    public ToastData findToast(int drawingId, PieceCount puzzleSize, boolean hasRotation)
    {
        ToastData toastData = null;

        // If we haven't cached for a while, do another query
        if (cacheTime + 5000 <= System.currentTimeMillis())
        {
            // Query the main table
            Connection connection = null;
            Statement statement = null;
            ResultSet results = null;

            try {
                connection = dbConnections.openConnection(true, true);
                statement = connection.createStatement();

                // prepare the sql statement
                String query = "SELECT time_played, drawing_id, total_snapped_pieces FROM " + matchFile.key +
                                " WHERE drawing_id = " + drawingId + " AND " +
                                "puzzle_size = '" + puzzleSize.name() + "' AND " +
                                "has_rotation = " + (hasRotation ? 1 : 0) + " ;";


                results = statement.executeQuery(query);
                // toastData stays null when no row matches or the query throws.
                if (results.next()) {
                    toastData = readToastRow(results, puzzleSize, hasRotation);
                }
            }
            catch (Exception error) {
                Logger.error("DB_DYNAMICS_GET_TOAST_DATA_FROM_KEY",
                    "DrawingId[" + drawingId + "]  PuzzSize[" + puzzleSize + "] HasRot[" + hasRotation + "]", error
                );
            }
            finally {
                // Close the connection
                try { dbConnections.closeAll(connection, statement, results); }
                catch (Exception e) {}
            }
        }

        // Check to see if we have a recent toast in the cache as well
        else {
            // The first cached toast that matches drawing id, size and rotation is returned.
            for (ToastData toast : cachedToasts) {
                if (toast.drawingId == drawingId &&
                    toast.puzzleSize == puzzleSize &&
                    toast.hasRotation == hasRotation ) {
                    toastData = toast; break;
                }
            }
        }

        return toastData;
    }

    // Retrieve a list of progress toasts
    public List<ToastData> findToasts(List<Integer> drawingIds, PieceCount puzzleSize, boolean hasRotation)
    {
        // Does not read or update the toast cache. The list holds one ToastData per matching row,
        // in the order the rows come back.
        List<ToastData> dataCollection = new ArrayList<ToastData>();
        // The text from ActorUtils.joinIds is placed directly inside the IN (...) clause below.
        String inVersion = ActorUtils.joinIds(drawingIds);

        // Query the main table
        Connection connection = null;
        Statement statement = null;
        ResultSet results = null;

        try {
            connection = dbConnections.openConnection(true, true);
            statement = connection.createStatement();

            // prepare the sql statement
            String query = "SELECT time_played, drawing_id, total_snapped_pieces FROM " + matchFile.key +
                    " WHERE drawing_id IN (" + inVersion + ") AND " +
                    "puzzle_size = '" + puzzleSize.name() + "' AND " +
                    "has_rotation = " + (hasRotation ? 1 : 0) + " ;";

            results = statement.executeQuery(query);
            while (results.next())
            {
                ToastData toast = readToastRow(results, puzzleSize, hasRotation);
                dataCollection.add(toast);
            }
        }
        catch (Exception error) {
            // On failure, toasts read before the error stay in the returned list.
            Logger.error("DB_DYNAMICS_GET_TOAST_DATA_LIST",
                "PuzzSize[" + puzzleSize + "] HasRot[" + hasRotation + "]", error
            );
        }
        finally {
            // Close the connection
            try { dbConnections.closeAll(connection, statement, results); }
            catch (Exception e) {}
        }

        return dataCollection;
    }

    // Lookup progress for so many puzzles
    public void loadToasts(PhotoCategory theme, PieceCount puzzleSize, boolean hasRotation)
    {
        // Wipe the previous cache
        this.cachedToasts.clear();
        // The cache is cleared and stamped before the query runs. A failed query therefore still
        // opens a five-second window in which findToast sees an empty or partial cache.
        this.cacheTime = System.currentTimeMillis();

        // Query the main table
        Connection connection = null;
        Statement statement = null;
        ResultSet results = null;

        try {
            connection = dbConnections.openConnection(true, true);
            statement = connection.createStatement();

            // prepare the sql statement
            String query = "SELECT time_played, drawing_id, total_snapped_pieces FROM " + matchFile.key +
                    " WHERE drawing_theme = '" + theme.name() + "' AND " +
                    "puzzle_size = '" + puzzleSize.name() + "' AND " +
                    "has_rotation = " + (hasRotation ? 1 : 0) + " ;";

            // Filters by theme, so findToast's cached path only finds drawings of the most
            // recently loaded theme.
            results = statement.executeQuery(query);
            while (results.next())
            {
                ToastData toast = readToastRow(results, puzzleSize, hasRotation);
                cachedToasts.add(toast);
            }
        }
        catch (Exception error) {
            Logger.error("DB_DYNAMICS_GET_MANY_TOAST_DATA",
                "PuzzSize[" + puzzleSize + "] HasRot[" + hasRotation + "]", error
            );
        }
        finally {
            // Close the connection
            try { dbConnections.closeAll(connection, statement, results); }
            catch (Exception e) {}
        }
    }

    // Update the match, keeping the personal best time up-to date
    public void updateMatch(PuzzleState puzzleState)
    {
        // Reads the stored row for this key. When none exists or the read fails, the default state
        // gives a bestTime of 0.
        PuzzleState combinedState = findMatch(puzzleState.drawingId, puzzleState.drawingTheme , puzzleState.puzzleSize, puzzleState.hasRotation);
        // The stored best time goes to PuzzleState.withBestTime before the row is replaced, so
        // saving progress does not drop it. How the two times are combined is decided there.
        puzzleState = PuzzleState.withBestTime(puzzleState, combinedState.bestTime);

        // The boolean result is discarded; a failed save is only logged inside replaceMatch.
        replaceMatch(puzzleState);
    }

    // ============================================================================
    // Private Functions | Re-usables
    // ============================================================================

    private PuzzleState readMatchRow(final ResultSet results) throws SQLException
    {
        // Columns are read by name, so the column order of SELECT * does not matter. By JDBC
        // rules, getInt returns 0 for SQL NULL.
        int drawingId = results.getInt("drawing_id");
        String theme = results.getString("drawing_theme");
        String puzzleSize = results.getString("puzzle_size");
        // Any positive stored value means rotation is on, which matches the 1/0 written and
        // compared by the queries.
        boolean hasRotation = results.getInt("has_rotation") > 0;

        int timePlayed = results.getInt("time_played");
        int bestTime = results.getInt("best_time");
        String matchToken = results.getString("match_token");

        String posX = results.getString("pieces_pos_x");
        String posY = results.getString("pieces_pos_y");
        String rotation = results.getString("pieces_rot");
        String locked = results.getString("pieces_lock");
        String zorder = results.getString("pieces_zorder");

        int moves = results.getInt("num_movements");
        int interlockSeed = results.getInt("interlock_seed");
        int intGroups = results.getInt("total_int_groups");

        String background = results.getString("desired_background");
        int snaps = results.getInt("total_snapped_pieces");

        // Validate the background result, default to first one
        PieceCount pieceSize = PieceCount.fromName(puzzleSize);
        // A background name that findByName cannot resolve falls back to BKG_01, so a loaded match
        // always has a background.
        BackgroundTheme theBackground = BackgroundTheme.findByName(background);
        theBackground = (theBackground != null ? theBackground : BackgroundTheme.BKG_01);

        // The constructor takes bestTime before timePlayed, the reverse of the order in which they
        // are read above.
        return new PuzzleState(drawingId, PhotoCategory.fromName(theme), pieceSize, hasRotation, bestTime, timePlayed,
                matchToken, posX, posY, rotation, locked, zorder, moves, interlockSeed, intGroups, theBackground, snaps
        );
    }

    /**
     * Reads only the three columns selected by the toast queries. Size and rotation come from the
     * caller, since they were WHERE conditions.
     */
    private ToastData readToastRow(final ResultSet results, PieceCount puzzleSize, boolean hasRotation) throws SQLException
    {
        int timePlayed = results.getInt("time_played");
        int drawingId = results.getInt("drawing_id");
        int snaps = results.getInt("total_snapped_pieces");

        // The second argument is true only when time_played is positive, so a row with 0 played
        // time yields false.
        return new ToastData(0, timePlayed > 0, drawingId, puzzleSize, hasRotation, snaps);
    }

    /**
     * Returns true only when both the DELETE and the INSERT ran without an exception.
     */
    private boolean replaceMatch(PuzzleState puzzleState)
    {
        boolean success = false;
        Connection connection = null;
        Statement statement = null;

        try {
            // The first flag passed to openConnection depends on AdConfig.isBlocked(). Every other
            // method here passes true. Either way the save then runs as one transaction.
            connection = dbConnections.openConnection(!AdConfig.isBlocked(), false);
            connection.setAutoCommit(false);
            statement = connection.createStatement();

            // Delete rows that have the same Drawing ID, Puzzle and Rotation Status
            // So that we replace data and don't create duplicate saves

            String query = String.format(
                    "DELETE FROM %s WHERE " +
                            "drawing_id = %d AND puzzle_size = '%s' AND has_rotation = %s ; ",
                matchFile.key, puzzleState.drawingId,
                puzzleState.puzzleSize.name(), puzzleState.hasRotation ? "1" : "0"

            );
            // The DELETE and the INSERT run in one transaction. If the INSERT fails, the DELETE is
            // rolled back, the old save stays and the method returns false.
            statement.executeUpdate(query);

            // Store the values
            ColumnValues values = puzzleState.toParams();

            // Create the main values
            query = String.format(
                "INSERT INTO %s (%s) VALUES (%s) ",
                matchFile.key, values.columnList(), values.valueList()
            );

            // Run the SQL query
            statement.executeUpdate(query); success = true;
        }
        catch (Exception error) {
            Logger.error("DB_ERR_SAVE_MATCH_DATA", error);
            // If openConnection threw, connection is null and the exception from this rollback is
            // swallowed.
            try { connection.rollback(); } catch (Exception e) {}
            success = false;
        }
        finally {
            // Close the connection
            try { dbConnections.closeAll(connection, statement, null); }
            catch (Exception e) {
                // Close errors are logged but do not change the returned success value.
                Logger.error("DB_ERR_CLOSING_CONN_SAVE_MATCH_DATA", e);
            }
        }

        return success;
    }
}
