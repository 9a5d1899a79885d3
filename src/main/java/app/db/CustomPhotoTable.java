/*
 * Stores which custom drawings are active in a dynamic-database table keyed by drawing id, and
 * turns active rows into puzzle configs with fixed custom-category defaults. Each public method
 * except createTable opens its own connection from the dynamic database and closes it in a finally
 * block, so callers share no open state; createTable works on a connection the caller supplies.
 * Saves replace the active rows for an id, deletes clear them, and every read filters on is_active
 * = 1, so rows with any other flag never reach callers. Database errors are logged and turned into
 * a default result instead of being thrown.
 */
package app.db;

import app.core.JigsawGame;
import app.data.PuzzleConfig;
import app.database.DynamicDatabase;
import app.jigsaw.Logger;
import app.model.AnalyticsEvent;
import app.model.BackgroundTheme;
import app.model.PhotoCategory;
import app.model.StorageFile;
import app.util.ColumnValues;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class CustomPhotoTable {

    /**
     * All SQL in this class builds its table name from this storage entry's key.
     */
    private static final StorageFile table = StorageFile.CUSTOM_PHOTO_RAW;

    private final JigsawGame prefs;
    private final DynamicDatabase dynamicDb;

    public CustomPhotoTable(JigsawGame prefs, DynamicDatabase dynamicDb) {
        this.prefs = prefs;
        this.dynamicDb = dynamicDb;
    }

    /**
     * Only drawing_id and is_active come from the row; every other config field is a constant, so
     * two results differ only in id and flag. A stored is_active of 1 gives true, while 0 or a
     * negative value gives false.
     */
    private PuzzleConfig readRow(ResultSet rs) throws SQLException {
        int drawingId = rs.getInt("drawing_id");
        boolean active = rs.getInt("is_active") > 0;

        return new PuzzleConfig(drawingId, active, PhotoCategory.USER_CUSTOM, BackgroundTheme.BKG_01, "Custom", "Custom", "", "");
    }

    public int saveActiveDrawing(final int drawingId) {
        Connection con = null;
        Statement st = null;

        try {
            // Opened as a transaction, so a failed INSERT can undo the DELETE.
            con = dynamicDb.openConnection(false, false);
            st = con.createStatement();

            // Clearing the existing active rows first means saving id 42 twice leaves a single
            // (42, 1) row instead of two.
            st.executeUpdate("DELETE FROM " + table.key + " WHERE drawing_id = " + drawingId + " AND is_active = 1 ; ");

            ColumnValues values = new ColumnValues();
            values.putInt("drawing_id", drawingId);
            values.putInt("is_active", 1);

            st.executeUpdate("INSERT INTO " + table.key + " (" + values.columnList() + ") VALUES (" + values.valueList() + ") ");

        } catch(Exception e) {
            Logger.error("DB_EXCEPT_CREATE_CUSTOM_BOARD", "NewDrawingId: " + drawingId, e);
            try {con.rollback();} catch(Exception ignored) {}
        } finally {
            try {dynamicDb.closeAll(con, st, null);} catch(Exception ignored) {}
        }

        // The given id is returned in every case, including when the delete or insert failed.
        return drawingId;
    }

    public void createIndex() {
        Connection con = null;
        Statement st = null;

        try {
            con = dynamicDb.openConnection(true, false);
            st = con.createStatement();

            // The composite index covers the drawing_id and is_active filters that the lookups
            // below use.
            st.execute("CREATE INDEX idx_drawing_id ON " + table.key + "(drawing_id, is_active); ");

            // Logged only after the index statement succeeds, because an exception jumps past it
            // to the catch.
            prefs.platform.logAction(AnalyticsEvent.CREATED_INDEX_CUSTOMPHOTO);

        } catch(Exception e) {
            Logger.error("DB_CREATE_INDEX_CUSTOM_PHOTO", e);
        } finally {
            try {dynamicDb.closeAll(con, st, null);} catch(Exception ignored) {}
        }
    }

    /**
     * Runs on the caller's connection and closes only its own statement, leaving the connection
     * open; an SQLException propagates to the caller.
     */
    public void createTable(Connection con) throws SQLException {
        String createTable = "CREATE TABLE " + table.key + " ("
                + "_id INTEGER PRIMARY KEY, "
                + "drawing_id INTEGER, "
                + "is_active INTEGER )";

        Statement st = con.createStatement();
        st.execute(createTable);
        st.close();
    }

    public void deleteDrawing(int drawingId) {
        Connection con = null;
        Statement st = null;

        try {
            con = dynamicDb.openConnection(true, false);
            st = con.createStatement();

            // Only active rows for the id are removed; rows whose is_active is not 1 stay in the
            // table.
            st.executeUpdate("DELETE FROM " + table.key + " WHERE drawing_id = " + drawingId + " AND is_active = 1 ; ");

        } catch(Exception e) {
            Logger.error("DB_EXCEPT_DELETE_CUSTOM_BOARD", "DrawingId: " + drawingId, e);
        } finally {
            try {dynamicDb.closeAll(con, st, null);} catch(Exception ignored) {}
        }
    }

    public List<PuzzleConfig> getAllCustomPhotos() {
        List<PuzzleConfig> photos = new ArrayList<>();

        Connection con = null;
        Statement st = null;
        ResultSet rs = null;

        try {
            con = dynamicDb.openConnection(true, true);
            st = con.createStatement();

            rs = st.executeQuery("SELECT * FROM " + table.key + " WHERE is_active = 1 ;");
            // If reading fails partway, rows already added stay in the list, so callers may get a
            // partial or empty list rather than an error.
            while(rs.next()) {
                photos.add(readRow(rs));
            }

        } catch(Exception e) {
            Logger.error("DB_DYN_GET_ALL_CUSTOM_PHOTOS", e);
        } finally {
            try {dynamicDb.closeAll(con, st, rs);} catch(Exception ignored) {}
        }

        return photos;
    }

    public int getCustomPhotoCount() {
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;

        int count = 0;

        try {
            con = dynamicDb.openConnection(true, true);
            st = con.createStatement();

            // Returns 0 when the query fails, the same result as an empty table.
            rs = st.executeQuery("SELECT COUNT(*) FROM " + table.key + " WHERE is_active = 1 ;");
            if(rs.next()) {
                count = rs.getInt(1);
            }

        } catch(Exception e) {
            Logger.error("DB_DYN_GET_PHOTO_COUNT_OF_CUSTOM_THEME", e);
        } finally {
            try {dynamicDb.closeAll(con, st, rs);} catch(Exception ignored) {}
        }

        return count;
    }

    public PuzzleConfig getCustomPhotoById(int drawingId) {
        PuzzleConfig photo = null;

        Connection con = null;
        Statement st = null;
        ResultSet rs = null;

        try
        {
            con = dynamicDb.openConnection(true, true);
            st = con.createStatement();

            rs = st.executeQuery("SELECT * FROM " + table.key + " WHERE drawing_id = " + drawingId + " AND is_active = 1 ;");

            // Only the first matching active row is read; the result stays null when none matches
            // or the query fails.
            if (rs.next()) {
                photo = readRow(rs);
            }
        }
        catch (Exception e) {
            Logger.error("DB_DYNAMICS_GET_CUSTOM_PHOTO_DATA_BY_ID", "DrawingId: " + drawingId, e);
        } finally {
            try {dynamicDb.closeAll(con, st, rs);} catch(Exception ignored) {}
        }

        return photo;
    }
}
