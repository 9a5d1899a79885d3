/*
 * Owns two databases: a static one copied from bundled assets, and a dynamic one holding
 * preferences, saved and finished matches, downloads and custom photos. initialize() must run
 * first and prepares them in a fixed order: move the old Android file, apply debug resets, copy
 * the static database, create dynamic tables, restore a corrupted dynamic database from backup,
 * migrate it to version 6, then build indexes once. After that, the public methods route each
 * query to the table that owns the data, choosing static or dynamic storage by category or flag.
 */
package app.jigsaw;

import app.core.JigsawGame;
import app.data.PuzzleState;
import app.data.PuzzleConfig;
import app.data.ToastData;
import app.database.DynamicDatabase;
import app.database.StaticDatabase;
import app.model.PhotoCategory;
import app.model.PieceCount;
import app.photo.PuzzleTile;
import app.util.ActorUtils;
import app.util.AdConfig;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

public class DatabaseManager {
	private final JigsawGame context;
	private final StaticDatabase staticDatabase;
	private final DynamicDatabase dynamicDatabase;
	private boolean initialized = false;
	public boolean needsReload = false;

	public DatabaseManager(JigsawGame context) {
		this.context = context;
		this.staticDatabase = context.platform.createStaticDatabase();
		this.dynamicDatabase = context.platform.createDynamicDatabase();
	}

	/**
	 * Copies a named backup from the bundled configs folder over the dynamic database file, but
	 * only when the restore-debug flag is set. A missing asset is logged and nothing is copied.
	 */
	private void restoreDebugDatabase(String filename) {
		if (!AdConfig.isRestoreDebugDb()) {
			return;
		}
		FileHandle source = Gdx.files.internal("configs/" + filename);
		FileHandle dest = new FileHandle(ActorUtils.getDynamicDbFile());
		if (!source.exists()) {
			Gdx.app.log(getClass().getSimpleName(), "restoreDebugDynamicDatabaseFromAssets: File doesnt exist: " + source.path());
			return;
		}
		source.copyTo(dest);
		Gdx.app.log(getClass().getSimpleName(), "restoreDebugDynamicDatabaseFromAssets: Copied debug dyn db OK: " + filename);
	}

	/**
	 * A preference is stored as one row holding both a number and a text. putLong writes an empty
	 * text and putString writes 0, so a key should be read with the getter matching how it was
	 * written.
	 */
	private void putPref(String key, long longValue, String stringValue) {
		dynamicDatabase.deviceTable.setValue(key, longValue, stringValue);
	}

	/**
	 * Linear scan returning the first entry whose drawingId matches, or null.
	 */
	private ToastData findById(List<ToastData> list, int id) {
		for (ToastData d : list) {
			if (d.drawingId == id) {
				return d;
			}
		}
		return null;
	}

	/**
	 * Each index is built only once per database: its flag key is written as 1, then the table's
	 * index is created, and any later run that reads a nonzero flag skips that table. All flags,
	 * even the static one, live in the dynamic preferences table, so that table must already
	 * exist, which initialize() ensures by calling this last.
	 */
	private void createIndexes() {

		if (getPrefLong("prefs_index_created", 0) == 0) {
			putLong("prefs_index_created", 1);
			dynamicDatabase.deviceTable.createIndexes();
		}

		if (getPrefLong("savematch_index_created", 0) == 0) {
			putLong("savematch_index_created", 1);
			dynamicDatabase.logTable.createIndexes();
		}

		if (getPrefLong("savefinished_index_created", 0) == 0) {
			putLong("savefinished_index_created", 1);
			dynamicDatabase.eventTable.createIndexes();
		}

		if (getPrefLong("downloaded_index_created", 0) == 0) {
			putLong("downloaded_index_created", 1);
			dynamicDatabase.exportTable.createIndex();
		}

		if (getPrefLong("customphoto_index_created", 0) == 0) {
			putLong("customphoto_index_created", 1);
			dynamicDatabase.indexTable.createIndex();
		}

		if (getPrefLong("staticphotos_index_created", 0) == 0) {
			putLong("staticphotos_index_created", 1);
			staticDatabase.staticTable.createIndexes();
		}
	}

	/**
	 * The delete runs before the restore, so with both flags on, the dynamic database is wiped and
	 * then replaced by the bundled backup.
	 */
	private void resetDebugDatabase() {

		if (AdConfig.isDeleteDynamicDb()) {
			Gdx.app.log(getClass().getSimpleName(), "openDatabasesAndInitializeIfNeeded: DELETING DYNAMIC DB");
			ActorUtils.deleteDynamicDb();
		}

		if (AdConfig.isRestoreDebugDb()) {
			Gdx.app.log(getClass().getSimpleName(), "openDatabasesAndInitializeIfNeeded: RESTORING OLD DYNAMIC DEBUG DB");
			restoreDebugDatabase("jigdyn_bkp_ver2.db");
		}
	}

	/**
	 * Tables are created only when the stored version is 0 or less, including -1 when
	 * getDynamicVersion cannot read it. Any positive version skips this step.
	 */
	private void createTablesIfNeeded() {
		if (getDynamicVersion() > 0) {
			return;
		}
		dynamicDatabase.createTables();
	}

	/**
	 * Replaces the dynamic database file with backup 1 only when that backup exists and the
	 * current database reports itself corrupted.
	 */
	private void restoreFromBackup() {
		if (!ActorUtils.getBackupFile(1).exists()) {
			return;
		}

		boolean restore = dynamicDatabase.isCorrupted();
		if (!restore) {
			return;
		}

		if (restore) {
			Gdx.app.log(getClass().getSimpleName(), "initializeDynamicRestoreFromBackupIfNeeded: restoring from backup!");
		}

		File file = ActorUtils.getDynamicDbFile();
		FileHandle source = new FileHandle(file);
		ActorUtils.copyFile(ActorUtils.getBackupFile(1), source);
	}

	/**
	 * The dynamic schema is expected at version 6. A lower stored version is migrated from its
	 * current value up to 6, and an equal or higher one is left unchanged; for example, version 4
	 * calls migrate(4, 6).
	 */
	private void checkDynamicVersion() {
		int currentVersion = getDynamicVersion();
		int currentExpected = 6;

		if (currentVersion != currentExpected) {
			Logger.info("CurrDyn[" + currentVersion + "]  ExpDyn[" + currentExpected + "]");
		}

		if (currentVersion >= currentExpected) {
			return;
		}

		dynamicDatabase.migrate(currentVersion, currentExpected);
	}

	private void migrateOnAndroid() {
		if (Gdx.app.getType() != Application.ApplicationType.Android) {
			return;
		}
		migrateDatabaseFiles();
	}

	/**
	 * The old static file is deleted, since initialize() copies the static database from assets
	 * right after this. The old dynamic file is copied only when nothing exists at the new path,
	 * so an existing database there is never overwritten, and in that case the old file stays in
	 * place. Delete failures are logged and ignored.
	 */
	private void migrateDatabaseFiles() {

		FileHandle oldStatic = Gdx.files.local("jigstatics");
		if (oldStatic.exists()) {
			try {
				oldStatic.delete();
			} catch (Exception e) {
				Gdx.app.error(getClass().getSimpleName(), "initializeMigrateDatabaseFileToNewPath_Android: Failed to delete old static db file", e);
			}
		}

		FileHandle oldDynamic = Gdx.files.local("jigdynamics");
		if (oldDynamic.exists()) {
			File file = ActorUtils.getDynamicDbFile();
			if (!file.exists()) {
				FileHandle newDynamic = new FileHandle(file);
				oldDynamic.copyTo(newDynamic);
				try {
					oldDynamic.delete();
				} catch (Exception e) {
					Gdx.app.error(getClass().getSimpleName(), "initializeMigrateDatabaseFileToNewPath_Android: Failed to delete old dyn db file", e);
				}
				Gdx.app.log(getClass().getSimpleName(), "initializeMigrateDatabaseFileToNewPath_Android: Migrated dyn database file to new path");
			}
		}
	}

	/**
	 * Runs on every initialize and overwrites the static database file with the bundled copy. The
	 * parent folder is created first so the copy has a destination.
	 */
	private void copyStaticDatabase() {
		FileHandle source = Gdx.files.internal("configs/jigstatics.db");
		FileHandle dest = new FileHandle(ActorUtils.getStaticDbFile());

		try {
			dest.parent().mkdirs();
		} catch (Exception e) {
			Gdx.app.error(getClass().getSimpleName(), "initializeCopyStaticFromInternalToDatabaseFolder: mkdirs except: ", e);
		}

		try {
			source.copyTo(dest);
			if (!AdConfig.isCreateStaticFromCsv()) {
				return;
			}
		} catch (Exception e) {
			Gdx.app.error(getClass().getSimpleName(), "initializeCopyStaticFromInternalToDatabaseFolder: Failed to copy Statics DB ", e);
		}

		// Reached when building from CSVs is enabled or when the copy failed
		Gdx.app.log(getClass().getSimpleName(), "initializeCopyStaticFromInternalToDatabaseFolder: CREATING DATABASE FROM CSVs!!!!!!!!!");
		staticDatabase.createStaticTables();
	}

	public void cacheSavedMatches(PhotoCategory category, PieceCount pieceCount, boolean rotation) {
		if (category == null) return;
		dynamicDatabase.logTable.loadToasts(category, pieceCount, rotation);
	}

	/**
	 * Both the finished-match record and the match log are written regardless. The dynamic
	 * database is backed up only when both writes report success.
	 */
	public void saveFinishedMatch(int photoIndex, PhotoCategory category, PieceCount pieceCount, boolean rotation, int time) {
		boolean s1 = dynamicDatabase.eventTable.saveFinishedMatch(photoIndex, category, pieceCount, rotation, time);
		boolean s2 = dynamicDatabase.logTable.storeMatch(photoIndex, category, pieceCount, rotation);
		if (!s1 || !s2) return;

		dynamicDatabase.backupIfNotCorrupted();
	}

	public void saveMatch(PuzzleState state) {
		dynamicDatabase.logTable.updateMatch(state);
	}

	public void putLong(String key, long value) {
		putPref(key, value, "");
	}

	public void putString(String key, String value) {
		putPref(key, 0, value);
	}

	/**
	 * The flag is cleared before the file list is read, then the download table is updated from
	 * whatever files storage currently lists.
	 */
	public void refreshDownloads() {
		needsReload = false;
		List<String> filenames = context.storage.listDownloadedFiles();
		dynamicDatabase.exportTable.saveDownloadedPhotos(filenames);
	}

	public void clearPreferences() {
		dynamicDatabase.deviceTable.deleteAll();
	}

	public int addCustomPhoto(int photoId) {
		return dynamicDatabase.indexTable.saveActiveDrawing(photoId);
	}

	public void deleteCustomPhoto(int photoIndex) {
		dynamicDatabase.indexTable.deleteDrawing(photoIndex);
	}

	public List<PuzzleConfig> getPhotoList(PhotoCategory category) {
		if (category == PhotoCategory.USER_CUSTOM) {
			return dynamicDatabase.indexTable.getAllCustomPhotos();
		} else {
			return staticDatabase.staticTable.getBoardsByTheme(category);
		}
	}

	public int getPhotoCount(PhotoCategory category) {
		if (category == PhotoCategory.USER_CUSTOM) {
			return dynamicDatabase.indexTable.getCustomPhotoCount();
		} else {
			return staticDatabase.staticTable.countBoardsByTheme(category);
		}
	}

	public PuzzleConfig getPhoto(int photoIndex, boolean custom) {
		if (custom) {
			return dynamicDatabase.indexTable.getCustomPhotoById(photoIndex);
		} else {
			return staticDatabase.staticTable.getBoardById(photoIndex);
		}
	}

	public int countFinished(PhotoCategory c, PieceCount pieceCount, boolean rotation) {
		return dynamicDatabase.eventTable.countFinished(c, pieceCount, rotation);
	}

	public int countFinished() {
		return dynamicDatabase.eventTable.countAllFinished();
	}

	/**
	 * The missing count is the list size minus the downloaded count, floored at 0. For example, 10
	 * tiles with 7 downloaded gives 3, and a downloaded count of 12 gives 0.
	 */
	public int countMissing(List<PuzzleTile> list) {
		List<Integer> indexesList = new ArrayList<>();
		for (PuzzleTile photo : list) {
			indexesList.add(photo.index);
		}
		int downloaded = dynamicDatabase.exportTable.getDownloadedCount(indexesList);
		int total = list.size();
		if (downloaded >= total) {
			return 0;
		} else {
			return total - downloaded;
		}
	}

	/**
	 * Any exception while reading the version yields -1, which createTablesIfNeeded and
	 * checkDynamicVersion both treat as needing setup.
	 */
	public int getDynamicVersion() {
		try {
			return dynamicDatabase.tableSet.getVersion();
		} catch (Exception e) {
			return -1;
		}
	}

	public PuzzleState getMatch(int photoIndex, PhotoCategory category, PieceCount pieceCount, boolean rotation) {
		return dynamicDatabase.logTable.findMatch(photoIndex, category, pieceCount, rotation);
	}

	/**
	 * The best time from the finished-match table always overwrites elapsedTime, whether the info
	 * came from the match log or was newly created.
	 */
	public ToastData getOrCreatePhotoInfo(int photoIndex, PieceCount pieceCount, boolean rotation) {
		int score = dynamicDatabase.eventTable.getBestTime(photoIndex, pieceCount, rotation);
		ToastData info = dynamicDatabase.logTable.findToast(photoIndex, pieceCount, rotation);
		if (info == null) {
			info = new ToastData(score, false, photoIndex, pieceCount, rotation, 0);
		}
		info.elapsedTime = score;
		return info;
	}

	// returns a list of ToastData of the same size of the indexes
	public List<ToastData> getPhotoInfos(List<Integer> indexes, PieceCount pieceCount, boolean rotation) {
		List<ToastData> finishList = dynamicDatabase.logTable.findToasts(indexes, pieceCount, rotation);
		List<ToastData> eventList = dynamicDatabase.eventTable.getBestTimes(indexes, pieceCount, rotation);

		List<ToastData> result = new ArrayList<>();
		for (Integer index : indexes) {

			ToastData f = findById(finishList, index);
			ToastData e = findById(eventList, index);

			// For each index, the match-log entry wins and takes its elapsedTime from the
			// best-time entry when one exists. Otherwise the best-time entry is used alone, and if
			// neither exists a zeroed placeholder is built.
			ToastData info = null;
			if (e != null) info = e;

			if (f != null) {
				info = f;
				if (e != null) {
					info.elapsedTime = e.elapsedTime;
				}
			}

			if (info == null) info = new ToastData(0, false, index, pieceCount, rotation, 0);

			result.add(info);
		}
		return result;
	}

	public long getPrefLong(String key, long defaultValue) {
		return dynamicDatabase.deviceTable.getLongValue(key, defaultValue);
	}

	public String getPrefString(String key, String defaultValue) {
		return dynamicDatabase.deviceTable.getTextValue(key, defaultValue);
	}

	/**
	 * Order matters: files are moved and debug resets applied before the static copy and table
	 * steps touch them, tables exist before the backup check and migration, and indexes come last
	 * because their flags live in the preferences table.
	 */
	public void initialize() {
		this.migrateOnAndroid();
		this.resetDebugDatabase();
		this.copyStaticDatabase();
		this.createTablesIfNeeded();
		this.restoreFromBackup();
		this.checkDynamicVersion();
		this.createIndexes();
		this.initialized = true;
	}

	public boolean isDownloaded(int index) {
		return this.dynamicDatabase.exportTable.isPhotoDownloaded(index);
	}
}
