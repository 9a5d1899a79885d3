package app.database;

import java.sql.Connection;

import app.core.JigsawAndroidActivity;
import app.util.ActorUtils;

/**
 * The player's database on Android: SQLite through SQLDroid, on ActorUtils' dynamic database file.
 */
public class AndroidDynamicDatabase extends DynamicDatabase {

    public AndroidDynamicDatabase(JigsawAndroidActivity activity) {
        super(activity.game);
    }

    /** A new connection; auto-commit as asked. A failure throws, or gives null when suppressed. */
    @Override
    public Connection openConnection(boolean autoCommit, boolean suppressThrow) {
        // Uses the same opener as the static database but keeps no reference, so each connection
        // is the caller's to close.
        return AndroidStaticDatabase.open(ActorUtils.getDynamicDbFile(), autoCommit, suppressThrow);
    }
}
