/*
 * Callback contract: insert one parsed row of a storage file through the given statement.
 */
package app.database;

import app.model.StorageFile;

import java.sql.Statement;

public interface RowInserter {
    void insertRow(StorageFile file, String[] fields, Statement st);
}
