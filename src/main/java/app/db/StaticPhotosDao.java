/*
 * Keeps the bundled catalogue of puzzle pictures in a table of a StaticDatabase and turns its rows
 * into PuzzleConfig objects. createTable builds the table on the caller's connection, then has the
 * database helper fill it, passing insertRow as the callback for each row. createIndexes adds
 * indexes for the id and theme lookups. The three read methods each open their own connection, map
 * rows through readRow, log failures through Logger and return an empty list, zero or null rather
 * than throwing. They close their resources through closeConnection in finally. Theme queries see
 * only rows whose is_active equals 1.
 */
package app.db;

import app.core.JigsawGame;
import app.data.PuzzleConfig;
import app.database.StaticDatabase;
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

public class StaticPhotosDao {
   /**
    * Public table entry whose key names the table in every statement here; set in the static block
    * at the end.
    */
   public static final StorageFile TABLE;
   private final JigsawGame app;
   private final StaticDatabase dbHelper;

   public StaticPhotosDao(JigsawGame app, StaticDatabase dbHelper) {
      this.app = app;
      this.dbHelper = dbHelper;
   }

   // Inserts one row of the bundled data; the fields are given in column order.
   private static void insertRow(StorageFile table, String[] row, Statement statement) {
      // The row needs at least eight fields. Parsing the first two fields runs outside the try, so
      // a non-numeric id or flag throws NumberFormatException out of insertRow instead of being
      // logged.
      ColumnValues values = new ColumnValues();
      int drawingId = Integer.parseInt(row[0]);
      int isActive = Integer.parseInt(row[1]);
      String theme = row[2];
      String defaultBackground = row[3];
      String title = row[4];
      String authorName = row[5];
      String authorUrl = row[6];
      String dateAdded = row[7];
      values.putInt("drawing_id", drawingId);
      values.putInt("is_active", isActive);
      values.putString("drawing_theme", theme);
      values.putString("default_bkg", defaultBackground);
      values.putString("drawing_title", title);
      values.putString("drawing_author_name", authorName);
      values.putString("drawing_author_url", authorUrl);
      values.putString("date_added", dateAdded);
      try {
         // Both lists come from the same ColumnValues, so columns and values line up. A failing
         // INSERT is logged with the table key, and insertRow still returns normally.
         String columns = values.columnList();
         String columnValues = values.valueList();
         StringBuilder sql = new StringBuilder();
         sql.append("INSERT INTO ");
         sql.append(table.key);
         sql.append(" (").append(columns).append(") ");
         sql.append("VALUES (").append(columnValues).append(") ");
         statement.executeUpdate(sql.toString());
      } catch (Exception e) {
         Logger.error("DB_ERR_POPULATE_STATIC_TABLE", "DB: " + table.key, e);
      }

   }

   /**
    * Maps the current row to a PuzzleConfig. Any positive is_active counts as active, while zero,
    * a negative value, or SQL NULL (read as 0 by getInt) counts as inactive. The theme and
    * background strings are resolved through PhotoCategory.fromName and
    * BackgroundTheme.findByName.
    */
   private PuzzleConfig readRow(ResultSet resultSet) throws SQLException {
      int drawingId = resultSet.getInt("drawing_id");
      int isActive = resultSet.getInt("is_active");
      boolean active;
      if (isActive > 0) {
         active = true;
      } else {
         active = false;
      }
      PhotoCategory category = PhotoCategory.fromName(resultSet.getString("drawing_theme"));
      BackgroundTheme background = BackgroundTheme.findByName(resultSet.getString("default_bkg"));
      String title = resultSet.getString("drawing_title");
      String authorName = resultSet.getString("drawing_author_name");
      String authorUrl = resultSet.getString("drawing_author_url");
      String dateAdded = resultSet.getString("date_added");
      return new PuzzleConfig(drawingId, active, category, background, title, authorName, authorUrl, dateAdded);
   }

   /**
    * drawing_id serves getBoardById, and the (drawing_theme, is_active) pair matches the WHERE
    * clause of both theme queries.
    */
   public void createIndexes() {
      Connection connection = null;
      Statement statement = null;

      try {
         connection = this.dbHelper.openConnection(true, false);
         statement = connection.createStatement();
         StorageFile table = TABLE;
         statement.execute("CREATE INDEX idx_staticphotos_drawing_id ON " + table.key + "(drawing_id); ");
         statement.execute("CREATE INDEX idx_staticphotos_drawing_theme ON " + table.key
               + "(drawing_theme, is_active); ");
         this.app.platform.logAction(AnalyticsEvent.CREATED_INDEX_STATIC_PHOTOS);
      } catch (Exception e) {
         Logger.error("DB_CREATE_INDEX_STATIC_PHOTOS", e);
      } finally {
         try {
            this.dbHelper.closeConnection(connection, statement, (ResultSet)null);
         } catch (Exception ignored) {
            // failures while closing are ignored
         }
      }
   }

   /**
    * The table is created and then filled through the same statement, which is closed only after
    * populateTable returns. An exception from either step reaches the caller, and the statement is
    * still closed.
    */
   public void createTable(Connection connection) throws SQLException {
      StorageFile table = TABLE;
      StringBuilder sql = new StringBuilder();
      sql.append("CREATE TABLE ");
      sql.append(table.key);
      sql.append(" (");
      sql.append("_id INTEGER PRIMARY KEY, ");
      sql.append("drawing_id INTEGER, ");
      sql.append("is_active INTEGER, ");
      sql.append("drawing_theme TEXT, ");
      sql.append("default_bkg TEXT, ");
      sql.append("drawing_title TEXT, ");
      sql.append(" drawing_author_name TEXT, ");
      sql.append("drawing_author_url TEXT, ");
      sql.append("date_added TEXT ");
      sql.append(")");
      String createSql = sql.toString();
      Statement statement = connection.createStatement();
      try {
         statement.execute(createSql);
         this.dbHelper.populateTable(statement, table, StaticPhotosDao::insertRow);
      } finally {
         statement.close();
      }
   }

   /**
    * The enum constant name is placed inside a quoted literal, so stored drawing_theme values must
    * equal it exactly. A null category throws inside the try and yields an empty list. If reading
    * fails partway, the rows read so far are returned.
    */
   public List<PuzzleConfig> getBoardsByTheme(PhotoCategory category) {
      List<PuzzleConfig> boards = new ArrayList<>();
      Connection connection = null;
      Statement statement = null;
      ResultSet resultSet = null;

      try {
         connection = this.dbHelper.openConnection(true, true);
         statement = connection.createStatement();
         resultSet = statement.executeQuery("SELECT * FROM " + TABLE.key + " WHERE drawing_theme = '"
               + category.name() + "' AND is_active = 1 ; ");
         while (resultSet.next()) {
            boards.add(this.readRow(resultSet));
         }
      } catch (Exception e) {
         Logger.error("DB_STATICS_GET_BOARD_RAW_DATA", e);
      } finally {
         try {
            this.dbHelper.closeConnection(connection, statement, resultSet);
         } catch (Exception ignored) {
            // failures while closing are ignored
         }
      }

      return boards;
   }

   /**
    * Same filter as getBoardsByTheme. Because failures are logged and return 0, a result of 0
    * means either no active board or a failed query.
    */
   public int countBoardsByTheme(PhotoCategory category) {
      Connection connection = null;
      Statement statement = null;
      ResultSet resultSet = null;
      int count = 0;

      try {
         connection = this.dbHelper.openConnection(true, true);
         statement = connection.createStatement();
         resultSet = statement.executeQuery("SELECT COUNT(*) FROM " + TABLE.key + " WHERE drawing_theme = '"
               + category.name() + "' AND is_active = 1 ; ");
         if (resultSet.next()) {
            count = resultSet.getInt(1);
         }
      } catch (Exception e) {
         Logger.error("DB_STATICS_GET_BOARD_COUNT_OF_THEME", e);
      } finally {
         try {
            this.dbHelper.closeConnection(connection, statement, resultSet);
         } catch (Exception ignored) {
            // failures while closing are ignored
         }
      }

      return count;
   }

   /**
    * Returns null when no row has this id or the query fails. There is no is_active filter here,
    * so inactive boards are returned too, and only the first match is used.
    */
   public PuzzleConfig getBoardById(int drawingId) {
      Statement statement = null;
      ResultSet resultSet = null;
      Connection connection = null;
      PuzzleConfig board = null;

      try {
         connection = this.dbHelper.openConnection(true, true);
         statement = connection.createStatement();
         resultSet = statement.executeQuery("SELECT * FROM " + TABLE.key + " WHERE drawing_id = " + drawingId + " ;");
         if (resultSet.next()) {
            board = this.readRow(resultSet);
         }
      } catch (Exception e) {
         Logger.error("DB_STATICS_GET_BOARD_DATA_FROM_ID", "DrawingId: " + drawingId, e);
      } finally {
         try {
            this.dbHelper.closeConnection(connection, statement, resultSet);
         } catch (Exception ignored) {
            // failures while closing are ignored
         }
      }

      return board;
   }

   static {
      TABLE = StorageFile.MATCH_RAW;
   }
}
