package app.jigsaw;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.core.JigsawGame;
import app.data.SaveSlot;
import app.model.Language;
import app.model.PhotoCategory;
import app.model.PieceCount;
import app.model.PreferenceKey;
import app.photo.SaveEntry;

import app.util.ActorUtils;
import app.util.AdConfig;

/**
 * Simple class to be able to use preferences with timestamps to get an order by age. Caches the data and saves it back into the persistent
 * storage when existing.
 */
public class JigsawPrefs {
    private final JigsawGame app;

    /**
     * string cache
     */
    private final HashMap<String, SaveSlot> cache = new HashMap<>();

    /**
     * @param jigsaw jigsaw
     */
    public JigsawPrefs(JigsawGame jigsaw) {
        this.app = jigsaw;
    }

    /**
     * stats: append one app execution start
     */
    public void recordExecution() {
        // check if the last execution is 30 min old, only then count it
        PreferenceKey key = PreferenceKey.JIGSAW_LAST_EXECUTION_CONSIDERED;
        // Missing key yields 0, so the first run is always counted.
        long lastRecord = getLong(key, null, 0);
        long now = System.currentTimeMillis();
        // A stored time in the future, e.g. after the clock was set back, is treated as never
        // recorded, so the 30 min window cannot block counting for a long time.
        if (lastRecord > now) {
            lastRecord = 0;
        }
        // 30 min is 1,800,000 ms; a start at 10:00 stored as last means starts before 10:30 are
        // ignored.
        if (lastRecord + 30 * 60 * 1000 > now) {
            return;
        }

        // The counter and timestamp are only written once the 30 min check passes, so quick
        // restarts neither raise the count nor move the window.
        key = PreferenceKey.JIGSAW_NUMBER_OF_EXECUTIONS;
        int numberOfExecutions = getInt(key, null, 0);
        numberOfExecutions++;
        putInt(key, null, numberOfExecutions);
        putLong(PreferenceKey.JIGSAW_LAST_EXECUTION_CONSIDERED, null, now);
    }

    /**
     * @return true after more than 20 counted app starts
     */
    public boolean isFrequentUser() {
        return getInt(PreferenceKey.JIGSAW_NUMBER_OF_EXECUTIONS, null, 0) > 20;
    }

    /**
     * define if zoom is locked on a match after it was touched the first time
     *
     * @param locked true if locked
     */
    public void setZoomLocked(boolean locked) {
        putBoolean(PreferenceKey.JIGSAW_IS_ZOOM_LOCKED, null, locked);
        // The game's zoomLocked flag follows the new lock value.
        app.zoomLocked = locked;
    }

    /**
     * @return true if it is locked after the first touch on a match
     */
    public boolean isZoomLocked() {
        return getBoolean(PreferenceKey.JIGSAW_IS_ZOOM_LOCKED, null, true);
    }


    /**
     * toggle sound
     *
     * @param on true if sound should be played
     */
    public void setSoundEffectsEnabled(boolean on) {
        putBoolean(PreferenceKey.JIGSAW_SOUNDEFFECTS, null, on);
    }

    /**
     * @return true if sound effects were enabled
     */
    public boolean isSoundEffectsEnabled() {
        return getBoolean(PreferenceKey.JIGSAW_SOUNDEFFECTS, null, true);
    }

    /**
     * @param theme theme
     * @return stored time in ms for a specific theme
     */
    public long getPlayedThemeMs(PhotoCategory theme) {
        if (theme == null) {
            return 0;
        }
        // Per-theme keys append the enum name to the base key, e.g. JIGSAW_PLAYED_THEME_MS_ plus
        // the category name.
        return getLong(PreferenceKey.JIGSAW_PLAYED_THEME_MS_, theme.name(), 0);
    }

    /**
     * general setter for integer setting
     *
     * @param key    name of setting
     * @param id     id (can be null)
     * @param number integer value to be set
     */
    private void putInt(PreferenceKey key, String id, int number) {
        // Ints are stored as longs; getInt casts back, so values outside the int range would be
        // truncated on read.
        putLong(key, id, number);
    }

    /**
     * general setter for string setting
     *
     * @param key   name of setting
     * @param id    id (can be null)
     * @param value string value to be set
     */
    private void putString(PreferenceKey key, String id, String value) {
        String keyName = buildKey(key, id);
        // Nothing is written to storage when the cached value is unchanged.
        if (!updateEntry(keyName, 0, value)) return;
        // A string setting also stores its number part as 0 in the cache, but only the string is
        // written to storage.
        persist(keyName, false);
    }

    /**
     * general setter for long setting
     *
     * @param key  name of setting
     * @param id   id (can be null)
     * @param time long value
     */
    private void putLong(PreferenceKey key, String id, long time) {
        String keyName = buildKey(key, id);
        if (!updateEntry(keyName, time, null)) return;
        // Only the number is written to storage; the cached string becomes null.
        persist(keyName, true);
    }

    /**
     * reserve the next custom photo id
     *
     * @return the new custom photo id
     */
    public int nextCustomPhotoId() {
        // Reading, incrementing and storing are not atomic; concurrent callers could get the same
        // id.
        int nextId = getLastCustomPhotoId() + 1;
        putInt(PreferenceKey.JIGSAW_LAST_CUSTOM_PHOTO_ID, null, nextId);
        return nextId;
    }


    /**
     * return the last added custom photo id, never below 20000
     */
    private int getLastCustomPhotoId() {
        PreferenceKey key = PreferenceKey.JIGSAW_LAST_CUSTOM_PHOTO_ID;
        int def = 20000;
        int id = getInt(key, null, def);
        // Stored ids below 20000, including a missing key, are raised to 20000, so the first
        // reserved id is 20001.
        if (id < def) {
            return def;
        }
        return id;
    }


    /**
     * find the position of a puzzle in the last played list
     *
     * @param photoId         photo id
     * @param photoCategory   photo category
     * @param custom          true for a custom photo
     * @param numberOfPieces  number of pieces
     * @param rotation        true when pieces turn
     * @return position of the hit or negative number if no hit
     */
    private int indexOfPuzzle(int photoId, PhotoCategory photoCategory, boolean custom, PieceCount numberOfPieces,
                              boolean rotation) {
        String value = new SaveEntry(photoId, photoCategory, custom, numberOfPieces, rotation).serialize();
        // Only slots 0 to 2 of the last played list are searched.
        for (int i = 0; i < 3; i++) {
            String prevValue = getPuzzleInfo(i);
            // Cleared slots hold an empty string and are skipped.
            if (prevValue == null || prevValue.length() == 0) continue;
            // Matching ignores case of the serialized entry.
            if (prevValue.equalsIgnoreCase(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * puzzle info getter
     *
     * @param index number of last puzzle sequence
     * @return puzzle info
     */
    private String getPuzzleInfo(int index) {
        // The slot index is appended to the key, giving keys like JIGSAW_LASTPLAYEDPUZZLE_INFO_0.
        return getString(PreferenceKey.JIGSAW_LASTPLAYEDPUZZLE_INFO_, "" + index, "");
    }

    /**
     * puzzle info setter
     *
     * @param index number of last puzzle sequence
     * @param info  puzzle data to be set
     */
    private void setPuzzleInfo(int index, String info) {
        putString(PreferenceKey.JIGSAW_LASTPLAYEDPUZZLE_INFO_, "" + index, info);
    }

    /**
     * clear puzzle info at index
     *
     * @param index number of last puzzle sequence
     */
    private void clearPuzzleInfo(int index) {
        setPuzzleInfo(index, "");
    }

    /**
     * copy a puzzle info to another index
     *
     * @param fromIndex source index
     * @param toIndex   target index
     */
    private void shiftPuzzleInfo(int fromIndex, int toIndex) {
        String info = getPuzzleInfo(fromIndex);
        setPuzzleInfo(toIndex, info);
    }

    /**
     * remove a puzzle from the last played list and move the following entries up
     *
     * @param photoId         photo id
     * @param photoCategory   photo category of game
     * @param custom          true for a custom photo
     * @param numberOfPieces  int of pieces
     * @param rotation        true when pieces turn
     */
    public void removeLastPlayed(int photoId, PhotoCategory photoCategory, boolean custom, PieceCount numberOfPieces,
                                 boolean rotation) {
        int index = indexOfPuzzle(photoId, photoCategory, custom, numberOfPieces, rotation);
        // Nothing changes when the puzzle is not in the list.
        if (index < 0) return;
        clearPuzzleInfo(index);

        // index of the last of the 3 slots
        int size = 2;
        // Moves later entries up by one; removing slot 0 copies 1 to 0 and 2 to 1.
        for (int i = index; i < size; i++) {
            shiftPuzzleInfo(i + 1, i);
        }
        // The last slot is emptied because its content was copied one place up.
        clearPuzzleInfo(size);
    }

    /**
     * add puzzle information at the top of the last played list (3 entries)
     *
     * @param photoId         photo id
     * @param photoCategory   photo category of game
     * @param custom          true for a custom photo
     * @param numberOfPieces  int of pieces
     * @param rotation        true when pieces turn
     */
    public void addLastPlayed(int photoId, PhotoCategory photoCategory, boolean custom, PieceCount numberOfPieces,
                              boolean rotation) {
        // Removing an existing copy first keeps the same puzzle from appearing twice.
        removeLastPlayed(photoId, photoCategory, custom, numberOfPieces, rotation);
        // Shifts from the end down, 1 to 2 then 0 to 1, so no entry is overwritten before it is
        // copied; the old slot 2 is dropped.
        for (int i = 2; i > 0; i--) {
            shiftPuzzleInfo(i - 1, i);
        }
        String info = new SaveEntry(photoId, photoCategory, custom, numberOfPieces, rotation).serialize();
        // The newest puzzle always ends up in slot 0.
        setPuzzleInfo(0, info);
    }

    /**
     * stats: append one photo match ended
     */
    public void incrementMatchesFinished() {
        PreferenceKey key = PreferenceKey.JIGSAW_NUMBER_OF_MATCHES_FINISHED;
        int number = getInt(key, null, 0);
        number++;
        putInt(key, null, number);
    }

    /**
     * stats: get number of finished matches
     *
     * @return number of finished matches
     */
    public int getMatchesFinished() {
        return getInt(PreferenceKey.JIGSAW_NUMBER_OF_MATCHES_FINISHED, null, 0);
    }

    /**
     * increment the remindMeLater counter
     */
    public void incrementRemindMeLaterCount() {
        PreferenceKey key = PreferenceKey.JIGSAW_LAST_COUNT_OF_REMIND_ME_LATER;
        int number = getInt(key, null, 0);
        number++;
        putInt(key, null, number);
    }

    /**
     * get last count of remind me later
     *
     * @return last count of remind me later
     */
    public int getRemindMeLaterCount() {
        return getInt(PreferenceKey.JIGSAW_LAST_COUNT_OF_REMIND_ME_LATER, null, 0);
    }

    /**
     * @return list of last puzzle entries, max 3
     */
    public List<SaveEntry> getLastPlayedPuzzles() {
        List<SaveEntry> list = new ArrayList<>();
        boolean demoPrefs = AdConfig.isDemoMode();
        // Demo mode returns a fixed list and ignores stored entries.
        if (demoPrefs) {
            list.add(new SaveEntry(14, PhotoCategory.BEACHES_01, false, PieceCount.PIECES_0289, false));
            list.add(new SaveEntry(253, PhotoCategory.LANDMARKS_01, false, PieceCount.PIECES_0064, false));
            list.add(new SaveEntry(318, PhotoCategory.PETS_01, false, PieceCount.PIECES_1024, false));
            return list;
        }
        for (int i = 0; i < 3; i++) {
            SaveEntry entry = getLastPlayedPuzzle(i);
            if (entry != null) {
                list.add(entry);
            }
        }
        return list;
    }

    /**
     * @param number puzzle number
     * @return last puzzle entry
     */
    private SaveEntry getLastPlayedPuzzle(int number) {
        String puzzleInfo = getString(PreferenceKey.JIGSAW_LASTPLAYEDPUZZLE_INFO_, "" + number, null);
        // Missing, empty or very short values of 5 characters or fewer are treated as no entry.
        if (puzzleInfo == null || puzzleInfo.length() <= 5) return null;
        return SaveEntry.parse(puzzleInfo);
    }

    /**
     * @return true if the app rating has been finished
     */
    public boolean isAppRateFinished() {
        return getBoolean(PreferenceKey.JIGSAW_APP_RATE_FINISHED, null, false);
    }

    public boolean isPieceRotation() {
        return getBoolean(PreferenceKey.JIGSAW_SELECTED_PIECE_ROTATION, null, false);
    }

    public void setPieceRotation(boolean pieceRotation) {
        putBoolean(PreferenceKey.JIGSAW_SELECTED_PIECE_ROTATION, null, pieceRotation);
        // Changing rotation triggers a state refresh of the game.
        app.refreshState();
    }

    public boolean isHighQualityPiecesMode() {
        return getBoolean(PreferenceKey.JIGSAW_HIGH_QUALITY_PIECES_MODE, null, true);
    }

    public boolean isWarnedTooManyPieces() {
        return getBoolean(PreferenceKey.JIGSAW_WARNED_TOO_MANY_PIECES_FOR_DEVICE, null, false);
    }

    public void setHighQualityPiecesMode(boolean highQuality) {
        putBoolean(PreferenceKey.JIGSAW_HIGH_QUALITY_PIECES_MODE, null, highQuality);
        // The hints flag follows the high quality mode value.
        app.hintsEnabled = highQuality;
    }

    /**
     * define the language
     *
     * @param language language
     */
    public void setLastSelectedLanguage(Language language) {
        // The language must not be null; its enum name is stored.
        putString(PreferenceKey.JIGSAW_LAST_SELECTED_LANGUAGE, null, language.name());
    }

    /**
     * define if this app has loaded the system language before
     */
    public void setSystemLanguageLoaded() {
        putBoolean(PreferenceKey.HAS_LOADED_SYSTEM_LANGUAGE, null, true);
    }

    /**
     * @return last saved language
     */
    public Language getLastSelectedLanguage() {
        String language = getString(PreferenceKey.JIGSAW_LAST_SELECTED_LANGUAGE, null, null);
        if (language != null && language.length() != 0) {
            return Language.fromName(language);
        }
        return null;
    }

    /**
     * define the number of matches before the game suggests to go +1 in difficulty level
     *
     * @param matches number of  matches
     */
    public void setMatchesBeforeSuggestingMorePieces(int matches) {
        putInt(PreferenceKey.JIGSAW_NUM_MATCHES_BEFORE_SUGGESTING_MORE_PIECES, null, matches);
    }

    /**
     * @return the number of matches before the game suggests to go +1 in difficulty level
     */
    public int getMatchesBeforeSuggestingMorePieces() {
        PreferenceKey key = PreferenceKey.JIGSAW_NUM_MATCHES_BEFORE_SUGGESTING_MORE_PIECES;
        int defNumber = 8;
        int matches = getInt(key, null, defNumber);
        // Stored values below 8, including a missing key, are raised to 8.
        if (matches < defNumber) {
            matches = defNumber;
        }
        // Test mode always returns 2, whatever is stored.
        if (AdConfig.isTestMode()) {
            return 2;
        }
        return matches;
    }

    /**
     * use number of pieces
     *
     * @return number of pieces
     */
    public PieceCount getNumberOfPieces() {
        PreferenceKey key = PreferenceKey.JIGSAW_SELECTED_NUMBER_OF_PIECES;
        PieceCount def = PieceCount.PIECES_0025;
        int pieces = getInt(key, null, def.pieceCount);
        // A stored count that maps to no PieceCount value is replaced by the default, and the
        // default is written back.
        PieceCount test = PieceCount.fromPieceCount(pieces);
        if (test != null) {
            return test;
        }
        putInt(key, null, def.pieceCount);
        return def;
    }

    /**
     * define the number of pieces
     *
     * @param numberOfPieces number of pieces
     */
    public void setNumberOfPieces(PieceCount numberOfPieces) {
        putInt(PreferenceKey.JIGSAW_SELECTED_NUMBER_OF_PIECES, null, numberOfPieces.pieceCount);
        // Changing the piece count triggers a state refresh of the game.
        app.refreshState();
    }

    /**
     * store the current time for a category
     *
     * @param category category
     */
    public void setPlayedThemeMs(PhotoCategory category) {
        if (category == null) {
            return;
        }
        putLong(PreferenceKey.JIGSAW_PLAYED_THEME_MS_, category.name(), System.currentTimeMillis());
    }

    /**
     * @return indicator for timer shown in game
     */
    public boolean isTimerShowing() {
        return getBoolean(PreferenceKey.JIGSAW_IS_TIMER_SHOWING, null, true);
    }

    /**
     * timer for this photo can be shown
     *
     * @param showTimer true for yes
     */
    public void setTimerShowing(boolean showTimer) {
        putBoolean(PreferenceKey.JIGSAW_IS_TIMER_SHOWING, null, showTimer);
    }

    /**
     * general setter for boolean setting
     *
     * @param key  name of setting
     * @param id   id (can be null)
     * @param bool boolean value to be set
     */
    private void putBoolean(PreferenceKey key, String id, boolean bool) {
        // Booleans are stored as 1 or 0; any value above 0 reads as true.
        putInt(key, id, bool ? 1 : 0);
    }

    /**
     * @return true if the system language was already loaded
     */
    public boolean hasLoadedSystemLanguage() {
        return getBoolean(PreferenceKey.HAS_LOADED_SYSTEM_LANGUAGE, null, false);
    }

    /**
     * @return true if zoom was used on a match
     */
    public boolean hasUsedZoomOnMatch() {
        return getBoolean(PreferenceKey.JIGSAW_HAS_USED_ZOOM_ON_MATCH, null, false);
    }

    /**
     * store the app rating result
     *
     * @param fullRating true for a full rating
     */
    public void setAppRateFinished(boolean fullRating) {
        // Both results are above 0, so isAppRateFinished reads either as true.
        int value;
        if (fullRating) {
            value = 1;
        } else {
            value = 2;
        }
        putInt(PreferenceKey.JIGSAW_APP_RATE_FINISHED, null, value);
    }

    public void setHasChangedPuzzleSize() {
        putBoolean(PreferenceKey.JIGSAW_HAS_CHANGED_PUZZLE_SIZE, null, true);
    }

    /**
     * @return true if the puzzle size was changed before
     */
    public boolean hasChangedPuzzleSize() {
        // Test mode always reports the size as unchanged.
        if (AdConfig.isTestMode()) {
            return false;
        }
        return getBoolean(PreferenceKey.JIGSAW_HAS_CHANGED_PUZZLE_SIZE, null, false);
    }

    /**
     * call in case the device had not enough memory to show too many pieces on run
     */
    public void setWarnedTooManyPieces() {
        putBoolean(PreferenceKey.JIGSAW_WARNED_TOO_MANY_PIECES_FOR_DEVICE, null, true);
    }

    /**
     * call in case the user has toggled the top image visibility on match ended
     */
    public void setMatchEndTrophyToggled() {
        putBoolean(PreferenceKey.JIGSAW_MATCHEND_EVER_CLICKED_TO_TOGGLE_TROPHY, null, true);
    }

    /**
     * @return true if the trophy was ever toggled on match end
     */
    public boolean isMatchEndTrophyToggled() {
        return getBoolean(PreferenceKey.JIGSAW_MATCHEND_EVER_CLICKED_TO_TOGGLE_TROPHY, null, false);
    }

    /**
     * call in case the user has used zoom on a match
     */
    public void setUsedZoomOnMatch() {
        putBoolean(PreferenceKey.JIGSAW_HAS_USED_ZOOM_ON_MATCH, null, true);
    }

    /**
     * write the cached data of a key into the persistent storage
     *
     * @param key    key name
     * @param number true to take number, false for string data
     */
    private void persist(String key, boolean number) {
        // Writes only what is cached; a key never cached is not written.
        SaveSlot entry = cache.get(key);
        if (entry == null) {
            return;
        }
        if (number) {
            app.photoManager.putLong(key, entry.getTimestamp());
        } else {
            app.photoManager.putString(key, entry.getToken());
        }
    }

    /**
     * update entry if changed
     *
     * @param key    key name
     * @param number number for new number
     * @param value  string value for new string
     * @return true if changed, false if not
     */
    private boolean updateEntry(String key, long number, String value) {
        SaveSlot settingEntry = getOrCreateEntry(key);
        long lastTimestamp = settingEntry.getTimestamp();
        String lastToken = settingEntry.getToken();
        // An entry counts as changed when either the number or the string differs.
        if (lastTimestamp != number || !ActorUtils.isEqual(lastToken, value)) {
            settingEntry.set(number, value);
            return true;
        }
        return false;
    }

    /**
     * @param key key name
     * @return entry or when not existing a new one created
     */
    private SaveSlot getOrCreateEntry(String key) {
        SaveSlot entry = cache.get(key);
        if (entry == null) {
            entry = new SaveSlot();
            cache.put(key, entry);
        }
        return entry;
    }

    /**
     * build a key from the preference key and id
     *
     * @param id  id
     * @param key prefs key
     * @return key to use in prefs
     */
    private String buildKey(PreferenceKey key, String id) {
        // A null id uses the bare enum name; otherwise the id is appended with no separator.
        return id == null ? key.name() : key.name() + id;
    }

    /**
     * create an entry and init it with the data
     *
     * @param key    key of data
     * @param time   timestamp
     * @param string string value
     * @return inited entry
     */
    private SaveSlot initEntry(String key, long time, String string) {
        SaveSlot settingEntry = getOrCreateEntry(key);
        settingEntry.set(time, string);
        return settingEntry;
    }

    /**
     * general getter for timestamped setting
     *
     * @param key           name of setting
     * @param dataDefault   number value in case of not existing yet
     * @param stringDefault string value in case of not existing yet
     * @return cached entry, loaded from storage if not cached yet
     */
    private SaveSlot getEntry(String key, long dataDefault, String stringDefault) {
        SaveSlot settingEntry = cache.get(key);
        if (settingEntry == null) {
            // Both the string and the number are loaded for every key, since one cache entry holds
            // both.
            String token = app.photoManager.getPrefString(key, stringDefault);
            long timestamp = app.photoManager.getPrefLong(key, dataDefault);
            // Once cached, later reads never go back to storage, so the given default only matters
            // on the first read of a key.
            settingEntry = initEntry(key, timestamp, token);
        }
        return settingEntry;
    }

    /**
     * general getter for string setting
     *
     * @param key    name of setting
     * @param id     id of setting (can be null)
     * @param orElse value in case of berfore not existing
     * @return string value of setting
     */
    private String getString(PreferenceKey key, String id, String orElse) {
        // The number part is loaded with default 0 for string keys.
        SaveSlot value = getEntry(buildKey(key, id), 0, orElse);
        if (value == null) {
            return orElse;
        }
        return value.getToken();
    }

    /**
     * general getter for integer setting
     *
     * @param key    name of setting
     * @param id     id of setting (can be null)
     * @param orElse value in case of berfore not existing
     * @return integer value of setting
     */
    private int getInt(PreferenceKey key, String id, int orElse) {
        long data = getLong(key, id, orElse);
        // The cast truncates longs outside the int range.
        return (int) data;
    }

    /**
     * general getter for long setting
     *
     * @param key    name of setting
     * @param id     id of setting (can be null)
     * @param orElse value in case of berfore not existing
     * @return long value of setting
     */
    private long getLong(PreferenceKey key, String id, long orElse) {
        SaveSlot value = getEntry(buildKey(key, id), orElse, null);
        if (value == null) {
            return orElse;
        }
        return value.getTimestamp();
    }

    /**
     * general getter for boolean setting
     *
     * @param key          name of setting
     * @param id           id of setting (can be null)
     * @param defaultValue value in case of not existing
     * @return boolean value of setting
     */
    private boolean getBoolean(PreferenceKey key, String id, boolean defaultValue) {
        int number = getInt(key, id, defaultValue ? 1 : 0);
        return number > 0;
    }

    /**
     * store the time of the last remind me later
     */
    public void recordRemindMeLater() {
        putLong(PreferenceKey.JIGSAW_APP_LAST_REMIND_ME_LATER, null, System.currentTimeMillis());
    }

    /**
     * @return the last remind me later execution
     */
    public long getLastRemindMeLater() {
        long lastRecord = getLong(PreferenceKey.JIGSAW_APP_LAST_REMIND_ME_LATER, null, 0);
        // Times more than 5 s in the future count as not recorded and return 0.
        if (lastRecord > System.currentTimeMillis() + 5000) {
            lastRecord = 0L;
        }
        return lastRecord;
    }

    /**
     * store the time of the last app update check
     */
    public void recordAppUpdateCheck() {
        putLong(PreferenceKey.LAST_CHECKED_APP_UPDATE, null, System.currentTimeMillis());
    }

    /**
     * @return the last execution check time
     */
    public long getLastAppUpdateCheck() {
        long lastRecord = getLong(PreferenceKey.LAST_CHECKED_APP_UPDATE, null, 0);
        if (lastRecord > System.currentTimeMillis() + 5000) {
            lastRecord = 0;
        }
        return lastRecord;
    }

    /**
     * call when status of gdpr has changed
     */
    public void setConsentUmpStatus(int status) {
        putInt(PreferenceKey.CONSENT_LAST_CONSENT_UMP_STATUS, null, status);
    }

    /**
     * @return the last stored consent status, -1 if none was stored
     */
    public int getConsentUmpStatus() {
        // -1 marks that no status has been stored.
        return getInt(PreferenceKey.CONSENT_LAST_CONSENT_UMP_STATUS, null, -1);
    }

    /**
     * the privacy dialog has been accepted
     */
    public void setPrivacyPolicyAccepted() {
        putBoolean(PreferenceKey.HAS_ACCEPTED_PRIVACY_POLICY, null, true);
    }

    /**
     * the privacy dialog has been accepted
     */
    public boolean isPrivacyPolicyAccepted() {
        return getBoolean(PreferenceKey.HAS_ACCEPTED_PRIVACY_POLICY, null, false);
    }

    /**
     * store the time of the last file size download
     */
    public void recordDownloadedFileSizes() {
        putLong(PreferenceKey.JIGSAW_APP_LAST_DOWNLOADED_FILE_SIZES, null, System.currentTimeMillis());
    }

    /**
     * @return the time of the last file size download, 0 if none or in the future
     */
    public long getLastDownloadedFileSizes() {
        long lastRecord = getLong(PreferenceKey.JIGSAW_APP_LAST_DOWNLOADED_FILE_SIZES, null, 0);
        if (lastRecord > System.currentTimeMillis() + 5000) {
            lastRecord = 0L;
        }
        return lastRecord;
    }

}
