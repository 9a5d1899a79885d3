/*
 * Keeps a dynamic-database table of downloaded photo filenames keyed by the drawing id parsed from
 * each name, and answers whether one id, or how many of a set of ids, are present.
 * saveDownloadedPhotos rewrites the whole table from a filename list, and the two count queries
 * read from it. Each public method except createTable opens and closes its own connection;
 * failures are logged and give a default of 0 or false instead of an exception.
 */
package app.db;

import com.badlogic.gdx.Gdx;
import app.core.JigsawGame;
import app.database.DynamicDatabase;
import app.jigsaw.Logger;
import app.model.AnalyticsEvent;
import app.model.StorageFile;
import app.util.ActorUtils;
import app.util.ColumnValues;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class DownloadedPhotoTable {

    private static final StorageFile table = StorageFile.DOWNLOADED_PHOTOS;

    private final JigsawGame prefs;
    private final DynamicDatabase dynamicDb;

    public DownloadedPhotoTable(JigsawGame prefs, DynamicDatabase dynamicDb) {
        this.prefs = prefs;
        this.dynamicDb = dynamicDb;
    }

    public void createIndex() {
        Connection con = null;
        Statement st = null;

        try {
            con = dynamicDb.openConnection(true, false);
            st = con.createStatement();

            // Indexes drawing_id, the only column the count queries filter on; the analytics event
            // below is logged only when this statement succeeds.
            st.execute("CREATE INDEX idx_downloaded_id ON " + table.key + "(drawing_id); ");

            prefs.platform.logAction(AnalyticsEvent.CREATED_INDEX_DOWNLOADED_PHOTOS);

        } catch(Exception e) {
            Logger.error("DB_CREATE_INDEX_DOWNLOADED", e);
        } finally {
            try {dynamicDb.closeAll(con, st, null);} catch(Exception ignored) {}
        }
    }

    /**
     * Works on the caller's connection and leaves it open; SQL errors propagate to the caller.
     */
    public void createTable(Connection con) throws SQLException {
        String createTable = "CREATE TABLE " + table.key + " ("
                + "_id INTEGER PRIMARY KEY, "
                + "drawing_id INTEGER, "
                + "photo_filename TEXT )";

        Statement st = con.createStatement();
        st.execute(createTable);
        st.close();
    }

    public int getDownloadedCount(List<Integer> drawings) {
        // The ids become the body of the IN list, so the count covers every stored row whose
        // drawing_id is among them, and duplicate rows for one id each count.
        String whereClause = ActorUtils.joinIds(drawings);
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;

        int count = 0;

        try {
            con = dynamicDb.openConnection(true, true);
            st = con.createStatement();

            rs = st.executeQuery("SELECT count(*) FROM " + table.key + " WHERE drawing_id IN (" + whereClause + ") ;");
            if(rs.next()) {
                count = rs.getInt(1);
            }

        } catch(Exception e) {
            // This path logs through the libGDX application logger instead of Logger, and the
            // method still returns 0.
            Gdx.app.error(getClass().getSimpleName(), "getCountOfDownloadedPhotosOfIds: ", e);
        } finally {
            try {dynamicDb.closeAll(con, st, rs);} catch(Exception ignored) {}
        }

        return count;
    }

    public boolean isPhotoDownloaded(int photo_id) {
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;

        boolean downloaded = false;

        try {
            con = dynamicDb.openConnection(true, true);
            st = con.createStatement();

            // A row count above zero means downloaded; zero rows or a failed query gives false.
            rs = st.executeQuery("SELECT count(*) FROM " + table.key + " WHERE drawing_id = " + photo_id + " ;");
            if(rs.next()) {
                if(rs.getInt(1) > 0) {
                    downloaded = true;
                }
            }

        } catch(Exception e) {
            Gdx.app.error(getClass().getSimpleName(), "isPhotoDownloaded: ", e);
        } finally {
            try {dynamicDb.closeAll(con, st, rs);} catch(Exception ignored) {}
        }

        return downloaded;
    }

    public void saveDownloadedPhotos(List<String> filesToSave) {
        Connection con = null;
        Statement st = null;

        try {
            con = dynamicDb.openConnection(false, false);
            st = con.createStatement();

            // The table is emptied first, so after success it holds exactly the entries of
            // filesToSave with a positive parsed id, and an empty list leaves it empty.
            st.executeUpdate("DELETE FROM " + table.key + " ; ");

            for(final String filename : filesToSave) {
                final int photoId = ActorUtils.parseId(filename);
                // Filenames whose parsed id is zero or negative are skipped, so they are never
                // recorded as downloaded.
                if(photoId <= 0) {
                    continue;
                }

                ColumnValues values = new ColumnValues();
                values.putInt("drawing_id", photoId);
                values.putString("photo_filename", filename);

                st.executeUpdate("INSERT INTO " + table.key + " (" + values.columnList() + ") VALUES (" + values.valueList() + ") ");
            }
        } catch(Exception e) {
            // A failure partway rolls back the delete and the rows written up to that point.
            Logger.error("DB_ERR_SAVE_FINISHED_MATCH_DATA", e);
            try {con.rollback();} catch(Exception ignored) {}
        } finally {
            try {dynamicDb.closeAll(con, st, null);} catch(Exception ignored) {}
        }
    }
}
