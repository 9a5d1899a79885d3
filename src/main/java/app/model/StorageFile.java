package app.model;

/**
 * Files and keys stored by the application.
 */
public enum StorageFile {

    /**
     * Entries with a file also carry a format version; key-only entries have fileName null and
     * version 0.
     */
    STATIC_DB_VERSION("static_db_ver", "static_version.txt", 1),

    MATCH_RAW("photos_raw", "photos_raw.txt", 8),

    /** Information about a Save Match */
    SAVE_MATCH("save_match"),

    /** Information about a Finished Match */
    FINISHED_MATCH("finished_match"),

    /** In-app purchases already purchased */
    OWNED_IAPS("owned_iap"),

    /** Information about a Custom Photo created by the user */
    CUSTOM_PHOTO_RAW("custom_photo"),

    DYNAMIC_DB_VERSION("dynamic_db_ver"),

    /** Stores the general app preferences */
    PREFERENCES("preferences"),

    /**
     * Stores information about photos already downloaded
     */
    DOWNLOADED_PHOTOS("downloaded_photos");

    private StorageFile(String key, String file, int version) {
        this.key = key;
        this.fileName = file;
        this.version = version;
    }

    /**
     * False for every entry built with the key-only constructor.
     */
    public boolean hasFile() {
        return fileName != null;
    }

    private StorageFile(String key) {
        this.key = key;
        this.fileName = null;
        this.version = 0;
    }

    /** Key under which the data is stored */
    public final String key;

    /** File name, or null when there is none */
    public final String fileName;

    /** Version of the file format */
    public final int version;
}
