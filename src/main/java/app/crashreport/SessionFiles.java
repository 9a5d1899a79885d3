package app.crashreport;

import app.report.ReportFiles.NativeAppInfo;

import java.io.File;

/**
 * The files that the native crash handler wrote for one session.
 */
public interface SessionFiles {
    File getMinidumpFile();

    File getMetadataFile();

    File getCustomFile();

    NativeAppInfo getNativeAppInfo();

    File getAppFile();

    File getDeviceFile();

    /**
     * The folder that holds this session's files.
     */
    File getFilesDirectory();
}
