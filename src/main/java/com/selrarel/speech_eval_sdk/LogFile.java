/*
 * Pairs a log file with the app id, language type and online flag taken from its name. All fields
 * are final, so an instance never changes after construction.
 */
package com.selrarel.speech_eval_sdk;

import java.io.File;

/**
 * One local log file with the fields its name carries: date_appId_langType_online|offline_level.
 */
class LogFile {
    private final File file;
    private final String appId;
    private final String langType;
    /**
     * True for online log files and false for offline ones, following the name's online|offline
     * field.
     */
    private final boolean online;

    LogFile(File file, String date, String appId, String langType, boolean online, String level) {
        this.file = file;
        this.appId = appId;
        this.langType = langType;
        this.online = online;
    }

    File getFile() {
        return file;
    }

    String getAppId() {
        return appId;
    }

    String getLangType() {
        return langType;
    }

    boolean isOnline() {
        return online;
    }
}
