/*
 * Stores named preferences as rows in one table, where each row holds a name, an integer value and
 * a text value, and reads look a row up by name and fall back to a default the caller supplies.
 * Each public method except createTable opens its own connection from the DynamicDatabase, runs
 * its SQL, and sends any exception to Logger instead of throwing it. Connection and statement go
 * back to closeAll in a finally block. createTable works on a connection the caller owns and lets
 * SQLException reach the caller, and createIndexes expects that table to exist already.
 */
package app.db;

import com.badlogic.gdx.Gdx;
import app.core.JigsawGame;
import app.database.DynamicDatabase;
import app.jigsaw.Logger;
import app.model.AnalyticsEvent;
import app.model.StorageFile;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class PreferencesDao {
   /**
    * Storage entry whose key is used as the table name in every SQL string; assigned once in the
    * static block at the end of the class.
    */
   private static final StorageFile TABLE;
   private final JigsawGame app;
   private final DynamicDatabase database;

   public PreferencesDao(JigsawGame app, DynamicDatabase database) {
      this.app = app;
      this.database = database;
   }

   /**
    * The name-only index serves the lookups in the two getters, and the three-column index matches
    * the exact-match probe in setValue. The analytics event is sent only when both CREATE
    * statements succeed, because an exception jumps straight to the catch.
    */
   public void createIndexes() {
      Connection connection = null;
      Statement statement = null;

      try {
         connection = this.database.openConnection(true, false);
         statement = connection.createStatement();
         StorageFile table = TABLE;
         statement.execute("CREATE INDEX idx_pref_name ON " + table.key + "(pref_name); ");
         statement.execute("CREATE INDEX idx_prefs_full_key ON " + table.key
               + "(pref_name, pref_value_int, pref_value_text); ");
         this.app.platform.logAction(AnalyticsEvent.CREATED_INDEX_PREFS);
      } catch (Exception e) {
         Logger.error("DB_CREATE_INDEX_PREFS", e);
      } finally {
         try {
            this.database.closeAll(connection, statement, (ResultSet)null);
         } catch (Exception ignored) {
            // failures while closing are ignored
         }
      }
   }

   /**
    * Runs on the caller's connection and leaves it open, closing only its own statement. pref_name
    * has no unique constraint, so one row per name is kept only by setValue deleting before it
    * inserts.
    */
   public void createTable(Connection connection) throws SQLException {
      StorageFile table = TABLE;
      StringBuilder sql = new StringBuilder();
      sql.append("CREATE TABLE ");
      sql.append(table.key);
      sql.append(" (");
      sql.append("_id INTEGER PRIMARY KEY, ");
      sql.append("pref_name TEXT, ");
      sql.append("pref_value_int INTEGER, ");
      sql.append("pref_value_text TEXT ").append(") ");
      String createSql = sql.toString();
      Statement statement = connection.createStatement();
      try {
         statement.execute(createSql);
      } finally {
         statement.close();
      }
   }

   /**
    * Removes every row but keeps the table and its indexes.
    */
   public void deleteAll() {
      Connection connection = null;
      Statement statement = null;

      try {
         connection = this.database.openConnection(true, false);
         statement = connection.createStatement();
         statement.executeUpdate("DELETE FROM " + TABLE.key + " ; ");
         Gdx.app.log(this.getClass().getSimpleName(), "PREFS DB - Deleted all rows");
         Gdx.app.log(this.getClass().getSimpleName(), "PREFS DB - Deleted all rows");
         Gdx.app.log(this.getClass().getSimpleName(), "PREFS DB - Deleted all rows");
      } catch (Exception e) {
         Logger.error("DB_PREFS_DELETE_ALL", e);
      } finally {
         try {
            this.database.closeAll(connection, statement, (ResultSet)null);
         } catch (Exception ignored) {
            // failures while closing are ignored
         }
      }
   }

   /**
    * Returns the integer column of the row found for the name, or defaultValue when there is no
    * row or the query fails. For example, getLongValue("x", 5) with no row for "x" returns 5.
    * String.valueOf turns a null name into the text "null", so that row is searched instead.
    */
   public long getLongValue(String name, long defaultValue) {
      Connection connection = null;
      PreparedStatement statement = null;
      ResultSet resultSet = null;

      try {
         connection = this.database.openConnection(true, true);
         statement = connection.prepareStatement("SELECT * FROM " + TABLE.key + " WHERE pref_name = ? ; ");
         statement.setString(1, String.valueOf(name));
         resultSet = statement.executeQuery();
         // Only the first matching row is read.
         if (resultSet.next()) {
            defaultValue = resultSet.getLong("pref_value_int");
         }
      } catch (Exception e) {
         Logger.error("DB_PREFS_GET_INT_EXCEPT", e);
      } finally {
         try {
            this.database.closeAll(connection, statement, resultSet);
         } catch (Exception ignored) {
            // failures while closing are ignored
         }
      }

      return defaultValue;
   }

   /**
    * If a row exists but its text column is SQL NULL, getString yields null and the default is not
    * used.
    */
   public String getTextValue(String name, String defaultValue) {
      Connection connection = null;
      PreparedStatement statement = null;
      ResultSet resultSet = null;

      try {
         connection = this.database.openConnection(true, true);
         statement = connection.prepareStatement("SELECT * FROM " + TABLE.key + " WHERE pref_name = ? ; ");
         statement.setString(1, String.valueOf(name));
         resultSet = statement.executeQuery();
         if (resultSet.next()) {
            defaultValue = resultSet.getString("pref_value_text");
         }
      } catch (Exception e) {
         Logger.error("DB_PREFS_GET_TEXT_EXCEPT", e);
      } finally {
         try {
            this.database.closeAll(connection, statement, resultSet);
         } catch (Exception ignored) {
            // failures while closing are ignored
         }
      }

      return defaultValue;
   }

   /**
    * Both values are always written together. A null textValue is stored as the text "null"
    * through String.valueOf, and the probe compares against that same text, so repeated calls with
    * null still count as identical.
    */
   public void setValue(String name, long intValue, String textValue) {
      Connection connection = null;
      PreparedStatement statement = null;

      try {
         connection = this.database.openConnection(true, false);
         StorageFile table = TABLE;
         statement = connection.prepareStatement("SELECT 1 FROM " + table.key
               + " WHERE pref_name = ? AND pref_value_int = ? AND pref_value_text = ? ; ");
         statement.setString(1, String.valueOf(name));
         statement.setLong(2, intValue);
         statement.setString(3, String.valueOf(textValue));
         // the entry is only rewritten when no identical row is stored yet
         if (!statement.executeQuery().next()) {
            // Closed before the variable is reused, because the finally block only closes the
            // statement the variable holds last.
            statement.close();
            // Removes every earlier row with this name, so after the insert exactly one row
            // carries it.
            statement = connection.prepareStatement("DELETE FROM " + table.key + " WHERE pref_name = ? ; ");
            statement.setString(1, String.valueOf(name));
            statement.executeUpdate();
            statement.close();
            statement = connection.prepareStatement("INSERT INTO " + table.key
                  + " ( pref_name, pref_value_int, pref_value_text ) VALUES ( ?, ?, ? ); ");
            statement.setString(1, String.valueOf(name));
            statement.setLong(2, intValue);
            statement.setString(3, String.valueOf(textValue));
            statement.executeUpdate();
         }
      } catch (Exception e) {
         Logger.error("DB_PREFS_SET_VALUE_EXCEPT", e);
      } finally {
         try {
            this.database.closeAll(connection, statement, (ResultSet)null);
         } catch (Exception ignored) {
            // failures while closing are ignored
         }
      }
   }

   static {
      TABLE = StorageFile.PREFERENCES;
   }
}
