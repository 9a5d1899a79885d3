package app.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

import app.core.JigsawAndroidActivity;
import app.util.ActorUtils;

/**
 * The photo catalogue on Android: SQLite through SQLDroid, on ActorUtils' static database file.
 */
public class AndroidStaticDatabase extends StaticDatabase {

    public AndroidStaticDatabase(JigsawAndroidActivity activity) {
        super(activity.game);
    }

    /** A new connection, kept as the last one; auto-commit as asked. */
    @Override
    public Connection openConnection(boolean autoCommit, boolean suppressThrow) {
        // Each call replaces lastConnection and leaves the one before open.
        lastConnection = open(ActorUtils.getStaticDbFile(), autoCommit, suppressThrow);
        return lastConnection;
    }

    static Connection open(File file, boolean autoCommit, boolean suppressThrow) {
        try {
            // SQLite does not make missing folders, so the database folder is made first.
            file.getParentFile().mkdirs();
            // Loads the SQLDroid driver so that DriverManager accepts the jdbc:sqldroid: URL.
            Class.forName("org.sqldroid.SQLDroidDriver");
            Connection connection = DriverManager.getConnection("jdbc:sqldroid:" + file.getAbsolutePath());
            connection.setAutoCommit(autoCommit);
            return connection;
        } catch (Exception e) {
            // With suppressThrow, any failure, the folder or the driver included, gives null.
            if (suppressThrow) {
                return null;
            }
            throw new RuntimeException("Could not open database " + file, e);
        }
    }
}
