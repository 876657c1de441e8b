/*
 * Holds the key strings for reading and writing camera menu settings, plus static helpers that
 * translate setting values. The helpers convert between short codes such as "1080P60" and labels
 * such as "FHD 60fps" or Chinese text. Most conversions come in pairs, one for each direction, and
 * unmatched input falls back to "invalid", "Off", "关闭" or "错误" depending on the method. The value
 * arrays give the ordered choices for each setting. FindItem, getIndexof, License2Num and
 * Num2License move between a value and its position in those arrays. No state exists beyond these
 * static fields.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset;

import java.util.Locale;

public class DeviceTransform {
    /**
     * The read keys carry the full "Camera.Menu." path, except GET_RECORD_STATUS and GET_MERGE.
     */
    public static final String GET_DURATION = "Camera.Menu.LoopingVideo";
    public static final String GET_RECORD_STATUS = "Camera.Preview.MJPEG.status.record";
    public static final String GET_PARKING = "Camera.Menu.Parking";
    public static final String GET_RESOLUTION = "Camera.Menu.VideoRes";
    public static final String GET_VIDEOTIMElAPSE =  "Camera.Menu.VideoTimeLapse";
    public static final String GET_SOUNDRECORD =  "Camera.Menu.SoundRecord";
    public static final String GET_VOLUME ="Camera.Menu.volume";
    public static final String GET_SOUNDINDICATOR ="Camera.Menu.SoundIndicator";
    public static final String GET_FLICKER ="Camera.Menu.Flicker";
    public static final String GET_EXPOSURE ="Camera.Menu.EV";
    public static final String GET_GESTURE = "Camera.Menu.Gesture";
    public static final String GET_MERGE = "UserSetMerge";
    public static final String GET_VIDEO_CLIP_TIME = "Camera.Menu.VideoClipTime";
    public static final String GET_LDWS = "Camera.Menu.LDWS";
    public static final String GET_FCWS = "Camera.Menu.FCWS";
    public static final String GET_CAMERA_REC_TIME = "Camera.Menu.CameraRecTime";
    public static final String GET_GSENSOR = "Camera.Menu.GSensor";

    /**
     * The write keys are bare setting names without the "Camera.Menu." prefix, and SET_MERGE has
     * the same value as GET_MERGE.
     */
    public static final String SET_EXPOSURE = "EV";
    public static final String SET_RESOLUTION =  "Videores";
    public static final String SET_VOLUME = "volume";
    public static final String SET_SOUNDRECORD =  "SoundRecord";
    public static final String SET_VIDEOTIMElAPSE =  "VideoTimeLapse";
    public static final String FORMAT = "SD0";

    public static final String VERSION = "Camera.Menu.FWversion";
    public static final String SYNCTIME = "TimeSettings";
    public static final String SET_MERGE = "UserSetMerge";
    public static final String SET_DURATION =  "LoopingVideo";
    public static final String SET_FLICKER = "Flicker";
    public static final String SET_LDWS = "LDWS";
    public static final String SET_FCWS = "FCWS";
    public static final String SET_GSENSOR = "GSensor";
    public static final String SET_PARKING = "Parking";
    public static final String SET_SOUNDINDICATOR = "SoundIndicator";

    private static final String TAG = "DeviceTransform";

    /**
     * Only the 1080P and 720P codes are matched, so "4K30" from RESOLUTION_VAL returns "invalid".
     * Switching on a null string throws NullPointerException.
     */
    public static String Resolution2Device_res(String str){
        switch (str){
            case "1080P60":
                return "FHD 60fps";
            case "1080P30":
                return "FHD 30fps";
            case "720P60":
                return "HD 60fps";
            case "720P30":
                return "HD 30fps";
            default:
                return "invalid";
        }
    }

    /**
     * The inverse of Resolution2Device_res: the label must match exactly, case included, or the
     * result is "invalid".
     */
    public static String Device_res2Resolution(String str){
        switch (str){
            case "FHD 60fps":
                return "1080P60";
            case "FHD 30fps":
                return "1080P30";
            case "HD 60fps":
                return "720P60";
            case "HD 30fps":
                return "720P30";
            default:
                return "invalid";
        }
    }


    /**
     * "VGA" is the one code that does not follow the number pattern; it maps to "0.3M Pixels".
     */
    public static String ImageRes2Device_imaRes(String str){
        switch (str){
            case "3MP":
                return "3M Pixels";
            case "2MP":
                return "2M Pixels";
            case "1.2MP":
                return "1.2M Pixels";
            case "VGA":
                return "0.3M Pixels";
            default:
                return "invalid";
        }
    }

    public static String Device_imaRes2ImageRes(String str){
        switch (str){
            case "3M Pixels":
                return "3MP";
            case "2M Pixels":
                return "2MP";
            case "1.2M Pixels":
                return "1.2MP";
            case "0.3M Pixels":
                return "VGA";
            default:
                return "invalid";
        }
    }

    /**
     * The match is case-sensitive and expects upper-case input, so "Off" gives "invalid" while
     * "OFF" gives "Off".
     */
    public static String Motion2Device_Motion(String str){
        switch (str){
            case "OFF":
                return "Off";
            case "HIGH":
                return "High";
            case "MIDDLE":
                return "Middle";
            case "LOW":
                return "Low";
            default:
                return "invalid";
        }
    }

    /**
     * Chinese and English labels fall through to the same English result, so both "高" and "High"
     * return "High".
     */
    public static String Device_Motion2Motion(String str){
        switch (str){
            case "关闭":
            case "Off":
                return "Off";
            case "高":
            case "High":
                return "High";
            case "中":
            case "Middle":
                return "Middle";
            case "低":
            case "Low":
                return "Low";
            default:
                return "invalid";
        }
    }

    /**
     * Chinese input must match exactly, including the space in "50 赫兹", which "60赫兹" lacks.
     */
    public static String Device_Flicker2Flicker(String str){
        switch (str){
            case "60赫兹":
            case "60Hz":
                return "60Hz";
            case "50 赫兹":
            case "50Hz":
                return "50Hz";
            default:
                return "invalid";
        }
    }

    /**
     * Unlike the other mappers, this one falls back to a Chinese word, "错误", instead of "invalid".
     */
    public static String Duration2Chinese(String str){
        switch (str){
            case "1MIN":
                return "1分钟";
            case "3MIN":
                return "3分钟";
            case "5MIN":
                return "5分钟";
            default:
                return "错误";
        }
    }

    public static String Chinese2Duration(String str){
        switch (str){
            case "1分钟":
                return "1MIN";
            case "3分钟":
                return "3MIN";
            case "5分钟":
                return "5MIN";
            default:
                return "invalid";
        }
    }

    /**
     * Unmatched input becomes "Off" rather than an error marker, so a bad value reads as the
     * setting being off.
     */
    public static String Chinese2GSensor(String str){
        switch (str){
            case "关闭":
                return "Off";
            case "低":
                return "Low";
            case "中":
                return "Middle";
            case "高":
                return "High";
            default:
                return "Off";
        }
    }

    /**
     * Matching is case-sensitive apart from the explicit "OFF" case, so "HIGH" falls to the
     * default "关闭".
     */
    public static String GSensor2Chinese(String str){
        switch (str){
            case "OFF":
            case "Off":
                return "关闭";
            case "High":
                return "高";
            case "Middle":
                return "中";
            case "Low":
                return "低";
            default:
                return "关闭";
        }
    }

    /**
     * Returns "Off" while SSLY_VAL holds "OFF"; FindItem still finds index 0 because it ignores
     * case.
     */
    public static String Chinese2SSLY(String str){
        switch (str){
            case "关闭":
                return "Off";
            case "1秒钟":
                return "1SEC";
            case "5秒钟":
                return "5SEC";
            default:
                return "Off";
        }
    }

    /**
     * "Off", "OFF" and any unknown value all give "关闭".
     */
    public static String SSLY2Chinese(String str){
        switch (str){
            case "1SEC":
                return "1秒钟";
            case "5SEC":
                return "5秒钟";
            case "Off":
                return "关闭";
            case  "OFF":
                return "关闭";
            default:
                return "关闭";
        }
    }
    /**
     * Linear search that ignores case and returns the first matching index, or -1 when nothing
     * matches. For example, FindItem(SSLY_VAL, "off") returns 0. A null item never matches, but a
     * null array element throws.
     */
    public static int FindItem(String[] arrStr, String item){
        for (int i = 0; i < arrStr.length; i++) {
            if(arrStr[i].equalsIgnoreCase(item)){
                return i;
            }
        }
        return -1;
    }

    /**
     * Thirteen exposure codes in list order, with "EV0" in the middle at index 6.
     */
    public static String[] EV_val = {"EVN200","EVN167","EVN133","EVN100","EVN067","EVN033","EV0","EVP033","EVP067","EVP100","EVP133","EVP167","EVP200"};
    public static String[] RESOLUTION_VAL = {"4K15","4K30","1440P30","1296P30","1080P60","1080P30"};
    public static String[] DURATION_VAL = {"1MIN","3MIN","5MIN"};
    public static String[] GSENSOR_VAL = {"Off", "Low", "Middle", "High"};
    public static String[] SSLY_VAL = {"OFF", "1SEC", "5SEC"};
    /**
     * The _CH arrays are index-aligned with their code arrays: SSLY2Chinese(SSLY_VAL[i]) equals
     * SSLY_VAL_CH[i]. The same holds for DURATION_VAL_CH with Duration2Chinese and for
     * GSENSOR_VAL_CH with GSensor2Chinese, so one index can serve both arrays.
     */
    public static String[] SSLY_VAL_CH = {"关闭", "1秒钟", "5秒钟"};
    public static String[] DURATION_VAL_CH = {"1分钟","3分钟","5分钟"};
    public static String[] GSENSOR_VAL_CH = {"关闭", "低", "中", "高"};
    /**
     * Thirty-four entries; an entry's position is the number License2Num and Num2License exchange.
     */
    public static String[] License_VAL = {"京", "沪", "津", "渝", "冀", "晋", "蒙", "辽", "吉", "黑", "苏", "浙", "皖", "闽", "赣", "鲁", "豫", "鄂", "湘", "粤", "桂", "琼", "川", "贵", "云", "藏", "陕", "甘", "青", "宁", "新", "港", "澳", "台"};

    /**
     * Returns the entry's index as two digits; "沪" sits at index 1, so the result is "01".
     */
    public static String License2Num(String str){
        // Also returned when nothing matches, which makes an unknown input indistinguishable from
        // the first entry, "京".
        String retStr = "00";
        int i = 0;
        for(String val : License_VAL){
            if(val.equals(str)){
                //修复i个数到两位数
                retStr = String.format(Locale.getDefault(), "%02d", i);
                break;
            }
            else{
                i++;
            }
        }
        return retStr;
    }

    /**
     * parseInt accepts the zero-padded form, so "01" gives index 1 and "沪", reversing License2Num.
     * Non-numeric text throws NumberFormatException, and numbers outside 0 to 33 throw
     * ArrayIndexOutOfBoundsException.
     */
    public static String Num2License(String str){
        int indx = Integer.parseInt(str);
        return License_VAL[indx];
    }

    /**
     * Exact, case-sensitive search. Unlike FindItem, a miss returns data.length rather than -1, so
     * getIndexof(DURATION_VAL, "10MIN") returns 3, and callers must check the result before using
     * it as an index.
     */
    public static int getIndexof(String[] data, String findstr){
        int jj=0;
        for(String val : data) {
            if(val.equals(findstr)) {
                return jj;
            }
            jj++;
        }
        return jj;
    }

}
