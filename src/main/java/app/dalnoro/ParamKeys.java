/*
 * Defines parameter key strings as constants; every value is its identifier with the KEY_ prefix
 * removed and lowercased, so KEY_TIMELEFT holds "timeleft". Java string equality is
 * case-sensitive, so "TIMELEFT" would not equal KEY_TIMELEFT.
 */
package app.dalnoro;

/**
 * 参数key.
 */
public final class ParamKeys {
    public static final String KEY_DESC = "desc";
    public static final String KEY_QUA = "qua";
    public static final String KEY_PAR = "par";
    public static final String KEY_GRA = "gra";
    /**
     * KEY_DAT ("dat") and KEY_DATE ("date") are distinct keys despite the shared prefix.
     */
    public static final String KEY_DAT = "dat";
    public static final String KEY_T = "t";
    public static final String KEY_KVO = "kvo";
    public static final String KEY_FRE = "fre";
    public static final String KEY_AFF = "aff";
    public static final String KEY_PRO = "pro";
    public static final String KEY_TVM = "tvm";
    public static final String KEY_TWO = "two";
    public static final String KEY_CYC = "cyc";
    public static final String KEY_CYT = "cyt";
    public static final String KEY_WDR = "wdr";
    public static final String KEY_EXP = "exp";
    public static final String KEY_MOT = "mot";
    public static final String KEY_GAP = "gap";
    public static final String KEY_PHM = "phm";
    public static final String KEY_ACU = "acu";
    public static final String KEY_ISO = "iso";
    public static final String KEY_SOK = "sok";
    public static final String KEY_DEF = "def";
    public static final String KEY_RATE = "rate";
    public static final String KEY_BVO = "bvo";
    public static final String KEY_TIMEOUT = "timeout";
    public static final String KEY_ONLINE = "online";
    public static final String KEY_TYPE = "type";
    public static final String KEY_VER = "ver";
    public static final String KEY_LEVEL = "level";
    public static final String KEY_UUID = "uuid";
    /**
     * KEY_W and KEY_H hold the single letters "w" and "h", like KEY_T above.
     */
    public static final String KEY_W = "w";
    public static final String KEY_H = "h";
    public static final String KEY_FORMAT = "format";
    /**
     * KEY_FORMAT ("format") and KEY_FRM ("frm") are separate keys, not two spellings of one key.
     */
    public static final String KEY_FRM = "frm";
    public static final String KEY_PATH = "path";
    public static final String KEY_RES = "res";
    public static final String KEY_TIMELEFT = "timeleft";
    public static final String KEY_NUM = "num";
    public static final String KEY_FPS = "fps";
    public static final String KEY_STATUS = "status";
    public static final String KEY_LEFT = "left";
    public static final String KEY_TOTAL = "total";
    /**
     * KEY_PATH_ holds "path_", with the trailing underscore, so it does not equal KEY_PATH.
     */
    public static final String KEY_PATH_ = "path_";
    public static final String KEY_OFFSET = "offset";
    public static final String KEY_TIMEINV = "timeinv";
    public static final String KEY_DATE = "date";
    public static final String KEY_LAG = "lag";
    public static final String KEY_MIC = "mic";
    public static final String KEY_SSID = "ssid";
    public static final String KEY_PWD = "pwd";
}
