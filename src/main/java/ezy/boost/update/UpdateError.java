/*
 * Value that UpdateManager's background work returns when no APK results; it is handed on to
 * OnFinishListener.onFailure.
 */
package ezy.boost.update;

/**
 * Why a check ended without an update: a code and a message. Only UPDATE_NO_NEWER is not an error.
 */
public class UpdateError {
    /**
     * Codes fall into ranges by stage: 1xxx no update, 2xxx the check itself, 3xxx the download.
     */
    public static final int UPDATE_NO_NEWER = 1001;
    public static final int CHECK_NO_WIFI = 2001;
    public static final int CHECK_FAILED = 2002;
    public static final int DOWNLOAD_FAILED = 3001;
    public static final int DOWNLOAD_VERIFY = 3002;

    public final int code;
    public final String message;

    public UpdateError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public boolean isError() {
        return code != UPDATE_NO_NEWER;
    }

    @Override
    public String toString() {
        // E.g. "[1001]已是最新版本" for code 1001.
        return "[" + code + "]" + message;
    }
}
