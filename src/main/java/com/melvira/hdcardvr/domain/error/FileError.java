/*
 * Defines a throwable for local file operations that carries both a text message and a numeric
 * code, with two static switches mapping each to the other. Building from a code first turns it
 * into its message, and the message constructor then derives the stored code back from that text,
 * so both constructors end with a matching pair.
 */
package com.melvira.hdcardvr.domain.error;

/**
 * Extends Throwable directly, so it is a checked type that methods such as LocalFile.delete must
 * declare.
 */
public class FileError extends Throwable {
    public final static int NO_ERROR = 0;
    public final static int EXTERNAL_STORAGE_NOT_MOUNTED = -2;
    public final static int FILE_NOT_EXISTS = -3;
    public final static int FILE_NOT_INTACT = -4;
    public final static int UNKNOWN_ERROR = -1;

    public final static String NO_ERROR_STRING = "everything is OK";
    public final static String EXTERNAL_STORAGE_NOT_MOUNTED_STRING = "external storage not mounted";
    public final static String FILE_NOT_EXISTS_STRING = "file not exists";
    public final static String FILE_NOT_INTACT_STRING = "file not intact";
    public final static String UNKNOWN_ERROR_STRING = "unknown error";


    private int mError;

    /**
     * An unrecognised code, e.g. 7, becomes "unknown error" and is then stored as -1, not as 7.
     */
    public FileError(int error) {
        this(error2String(error));
    }

    public FileError(String detailMessage) {
        super(detailMessage);
        mError = string2Error(detailMessage);
    }

    public int getError() {
        return mError;
    }

    /**
     * Any text other than the five known messages maps to UNKNOWN_ERROR, so a free-form message
     * never yields a distinct code; a null string makes the switch throw NullPointerException.
     */
    public static int string2Error(String string) {
        switch (string) {
            case NO_ERROR_STRING:
                return NO_ERROR;
            case EXTERNAL_STORAGE_NOT_MOUNTED_STRING:
                return EXTERNAL_STORAGE_NOT_MOUNTED;
            case FILE_NOT_EXISTS_STRING:
                return FILE_NOT_EXISTS;
            case FILE_NOT_INTACT_STRING:
                return FILE_NOT_INTACT;
            case UNKNOWN_ERROR_STRING:
                return UNKNOWN_ERROR;
            default:
                return UNKNOWN_ERROR;
        }

    }

    public static String error2String(int error) {
        switch (error) {
            case NO_ERROR:
                return NO_ERROR_STRING;
            case EXTERNAL_STORAGE_NOT_MOUNTED:
                return EXTERNAL_STORAGE_NOT_MOUNTED_STRING;
            case FILE_NOT_EXISTS:
                return FILE_NOT_EXISTS_STRING;
            case FILE_NOT_INTACT:
                return FILE_NOT_INTACT_STRING;
            default:
                return UNKNOWN_ERROR_STRING;
        }
    }
}
