/*
 * Gathers the library's shared values into nested holder classes: asset paths for manifest,
 * license and script files, integer identifiers, error codes, mode and animation selectors,
 * colours, picker formats and option keys. Every field outside the messages holder is a static
 * final constant, so callers read it directly and no instance is ever needed. The messages holder
 * is the only mutable state. Its static strings keep their initial values until
 * setLibDefinitionsMessage is given a Context, so code that shows those texts depends on that call
 * having run first.
 */
package m.client.android.library.core.common;

import android.content.Context;

import m.client.android.library.core.utils.CommonLibUtil;

public final class LibDefinitions {

    /**
     * Most paths come in pairs for the same file name, one under res/www/ and one directly under
     * res/.
     */
    public static final class strings {

        public static final String APP_MANIFEST_PATH = "res/www/AppManifest.xml";
        public static final String APP_MANIFEST_MULTIPATH = "res/AppManifest.xml";
        public static final String MANIFEST_PATH = "res/www/Manifest.xml";
        public static final String MANIFEST_MULTIPATH = "res/Manifest.xml";
        /**
         * The array order differs from declaration order: both Manifest.xml paths come before both
         * AppManifest.xml paths, and within each pair the res/www/ form comes first, so any scan
         * by index meets them in that order.
         */
        public static final String[] MANIFEST_FILES = {MANIFEST_PATH, MANIFEST_MULTIPATH, APP_MANIFEST_PATH, APP_MANIFEST_MULTIPATH};

        public static final String APP_ROOTING_CHECK_PATH = "native/checkrooting.plist";
        public static final String APP_WNINTERFACE_PATH = "wni/wnInterface.js";

        /**
         * All three license paths sit directly under res/ and end in .mobile.lic; APP_LICENSE_PATH
         * below lists them in this same order.
         */
        public static final String APP_LICENSE_MCORE_PATH = "res/mcore.mobile.lic";
        public static final String APP_LICENSE_MORPHEUS_PATH = "res/morpheus.mobile.lic";
        public static final String APP_LICENSE_ABLE_PATH = "res/able.mobile.lic";
        public static final String [] APP_LICENSE_PATH = {APP_LICENSE_MCORE_PATH, APP_LICENSE_MORPHEUS_PATH,APP_LICENSE_ABLE_PATH}; // LICENSE

        /**
         * The extension includes its leading dot, so plain concatenation works, e.g.
         * APP_WNINTERFACE_PATH + CIPHER_EXT_NAME gives wni/wnInterface.js.enc.
         */
        public static final String CIPHER_EXT_NAME = ".enc";

        /**
         * Each of these keys, down to SHOULD_REMOVE_ACTS, is spelled exactly as its field name, so
         * text such as VIDEO compares equal to the constant.
         */
        public static final String MOVIE = "MOVIE";
        public static final String VIDEO = "VIDEO";
        public static final String PHOTO = "PHOTO";
        public static final String VOICE = "VOICE";
        public static final String ALL = "ALL";

        public static final String COMMON = "COMMON";
        public static final String NATIVE = "NATIVE";
        public static final String WEB = "WEB";

        public static final String UI_THREAD = "UI_THREAD";
        public static final String CACHE_ENABLE = "CACHE_ENABLE";
        public static final String FILE_UPLOAD_PROGRESS_CANCELABLE = "FILE_UPLOAD_PROGRESS_CANCELABLE";
        public static final String RESOURCE_REMOVE_DELAY_TIME = "RESOURCE_REMOVE_DELAY_TIME";
        public static final String KEY_USE_LOCAL_SERVER= "KEY_USE_LOCAL_SERVER";
        public static final String KEY_USE_FILE_PROGRESS= "KEY_USE_FILE_PROGRESS";
        public static final String SHOULD_REMOVE_ACTS = "SHOULD_REMOVE_ACTS";

        /**
         * Lower-case and without slashes, so it is one path segment rather than a full path.
         */
        public static final String ANDROID_ASSET = "android_asset";
    }

    /**
     * ACTY_BASE through ACTY_CUSTOM_CROP run in steps of one from 61441 to 61468 with no gap or
     * repeat; a new built-in entry needs 61469 or above to stay distinct.
     */
    public static final class libactivities {

        public static final int ACTY_BASE = 61441; // 0xF001

        public static final int ACTY_MAIN = 61442; // 0xF002 main
        public static final int ACTY_SUB = 61443; // 0xF003 sub

        public static final int ACTY_IMAGE_PICKER = 61444; // 0xF004 gallery
        public static final int ACTY_MOVIE_PICKER = 61445; // 0xF005 gallery
        public static final int ACTY_LISTIMAGE1 = 61446; // 0xF006 gallery listImage.setImageURI
        public static final int ACTY_LISTIMAGE2 = 61447; // 0xF007 gallery listImage.setImageBitmap

        public static final int ACTY_TAKE_PHOTO = 61448; // 0xF008 play camera and get a picture
        public static final int ACTY_TAKE_MOVIE = 61449; // 0xF009 play camera and get a movie
        public static final int ACTY_TAKE_VOICE = 61450; // 0xF00A play Voice

        public static final int ACTY_VIDEO_VIEW = 61451; // 0xF00B play Movie
        public static final int ACTY_WEBBROWSER = 61452; // 0xF00C
        public static final int ACTY_SECU_KEYBOARD = 61453; // 0xF00D
        public static final int ACTY_VOICE_PICKER = 61454; // 0xF00E
        public static final int ACTY_TRANSPARENT = 61455; // 0xF00F
        public static final int ACTY_START_PAGE = 61456; // 0xF010

        public static final int SYS_CALL = 61457; // 0xF011 call
        public static final int SYS_CALL_MARKET = 61458; // 0xF012 call
        public static final int SYS_ANOTHER_APP = 61459; // 0xF013 call
        public static final int SYS_CONNECT_MAP = 61460; // 0xF014 call
        public static final int SYS_SEND_MAIL = 61461; // 0xF015 call
        public static final int SYS_SEND_MSG = 61462; // 0xF016
        public static final int SYS_URL = 61463; // 0xF017 call

        public static final int ACTY_AUDIO_PLAY = 61464; // 0xF018 play gallery audio
        public static final int ACTY_CROP_PHOTO = 61465; // 0xF019 get a cropped picture
        public static final int ACTY_ALL_PICKER = 61466; // 0xF01A gallery(image,audio,movie)
        public static final int ACTY_CROP_PICKER = 61467; //0xF01B play camera and then crop it
        public static final int ACTY_CUSTOM_CROP = 61468; //0xF01C play camera and then crop it by yourself

        /**
         * 0xFF01 is 65281 and 0xFFFF is 65535, both above the built-in range, which leaves 61469
         * through 65280 free; every value in this class fits in 16 bits.
         */
        public static final int ACTY_PLUGIN = 0xFF01;    // 플러그인 시작 레벨..
        public static final int ACTY_CUSTOM = 0xFFFF;    // 커스트마이징을 위한 레벨..
    }

    public static final class errstatus {
        /**
         * Apart from 404 and 39321, the codes fill 9994 through 9998 one each: 9994 URL, 9995
         * cancel, 9996 connection, 9997 internal network, 9998 timeout.
         */
        public static final int ERROR_CANT_FIND_NETWORK = 404; // 0x0194
        public static final int ERROR_RETUREND_SERVER_ERROR = 39321; // 0x9999
        public static final int ERROR_WAITING_TIMEOUT = 9998; // 0x270E
        /**
         * ERROR_TRANSFERING_NETWORK below equals this value, so a switch cannot list both as case
         * labels, and a received 9997 cannot tell the two apart.
         */
        public static final int ERROR_INTERNAL_NETWORK = 9997; // 0x270D
        public static final int ERROR_URL = 9994; // 0x270A

        // same value as ERROR_INTERNAL_NETWORK(0x270D)
        public static final int ERROR_TRANSFERING_NETWORK = ERROR_INTERNAL_NETWORK;
        public static final int ERROR_CONNECTION = 9996; // 0x270C
        public static final int ERROR_CANCEL = 9995; // 0x270B
    }

    /**
     * Neither the class nor its fields are final, unlike the other holders: these are process-wide
     * mutable statics that any code may reassign, with no synchronization here.
     */
    public static class messages {
        public static String ERROR_MSG_CANT_FIND_NETWORK = "";
        public static String ERROR_MSG_WAITING_TIMEOUT = "";
        public static String ERROR_MSG_TRANSFERING_NETWORK = "";
        public static String ERROR_MSG_URL_ERROR = "";
        public static String ERROR_MSG_INTERNAL_NETWORK = "";
    }

    /**
     * Looks up five string resources by name through CommonLibUtil.getResourceString and
     * overwrites the fields. The transfer and internal messages come from different resources
     * although both error codes are 9997, so the text shown depends on which field is read, not on
     * the code. Each call reads the resources again and replaces all five.
     */
    public static void setLibDefinitionsMessage(Context context) {
        messages.ERROR_MSG_CANT_FIND_NETWORK = CommonLibUtil.getResourceString(context, "mp_network_connection_error");
        messages.ERROR_MSG_WAITING_TIMEOUT = CommonLibUtil.getResourceString(context, "mp_network_timeout");
        messages.ERROR_MSG_TRANSFERING_NETWORK = CommonLibUtil.getResourceString(context, "mp_network_error");
        messages.ERROR_MSG_URL_ERROR = CommonLibUtil.getResourceString(context, "mp_network_url_error");
        messages.ERROR_MSG_INTERNAL_NETWORK = CommonLibUtil.getResourceString(context, "error_msg_internal_network1");
    }

    /**
     * Independent groups share this holder and each restarts at 0, so an int only has meaning
     * within its group: 1 is VERSION_CHECK, TRANS_KIND_DOWNLOAD, ACTY_SINGLE_TOP,
     * PAGE_LOAD_STAUTS_NORMAL and TAB_INIT_ONRESTORE alike.
     */
    public static final class constants {
        public static final int FIRST_LOAD = 0; // 처음 구동(업데이트 체크 및 시스템 업데이트시 사용)
        public static final int VERSION_CHECK = 1; // 버전 체크 상태
        public static final int ENDED_INITIALIZ = 2; // 초기화 종료

        // 다운로드시 모듈 성격 구분 정보
        public static final int TRANS_KIND_UPLOAD = 0; // 업로드 데이터 전송
        public static final int TRANS_KIND_DOWNLOAD = 1; // 다운로드 데이터 전송
        public static final int TRANS_KIND_DOWNLOADLIST_INFO = 2; // 다운로드 리스트 정보 수신

        public static final int ACTY_NORMAL = 0;
        public static final int ACTY_SINGLE_TOP = 1;
        public static final int ACTY_NEW_TASK = 2;
        public static final int ACTY_NO_HISTORY = 3;
        public static final int ACTY_REORDER_TO_FRONT = 4;
        public static final int ACTY_CLEAR_TOP = 5;

        public static final int PAGE_LOAD_STAUTS_INIT = 0;
        public static final int PAGE_LOAD_STAUTS_NORMAL = 1;
        public static final int PAGE_LOAD_STAUTS_TAB = 2;
        public static final int PAGE_LOAD_STAUTS_REPLACE = 3;

        public static final int TAB_INIT_ONINIT = 0;
        public static final int TAB_INIT_ONRESTORE = 1;
        public static final int TAB_BACK_PAGE = 2;
    }

    /**
     * string_ani below declares the same thirteen names in the same order, so value n here matches
     * the n-th entry there, e.g. 8 is ANI_FADE and FADE.
     */
    public static final class animations {

        public static final int ANI_NONE = 0;
        public static final int ANI_DEFAULT = 1;
        public static final int ANI_SLIDE_LEFT = 2;
        public static final int ANI_SLIDE_RIGHT = 3;
        public static final int ANI_SLIDE_TOP = 4;
        public static final int ANI_SLIDE_BOTTOM = 5;
        public static final int ANI_ZOOM_IN = 6;
        public static final int ANI_ZOOM_OUT = 7;
        public static final int ANI_FADE = 8;
        public static final int ANI_MODAL_UP = 9;
        public static final int ANI_MODAL_DOWN = 10;
        public static final int ANI_MODAL_LEFT = 11;
        public static final int ANI_MODAL_RIGHT = 12;
    }

    /**
     * Each text is the field name with the ANI_ prefix removed, e.g. ANI_MODAL_UP holds MODAL_UP.
     */
    public static final class string_ani {

        public static final String ANI_NONE = "NONE";
        public static final String ANI_DEFAULT = "DEFAULT";
        public static final String ANI_SLIDE_LEFT = "SLIDE_LEFT";
        public static final String ANI_SLIDE_RIGHT = "SLIDE_RIGHT";
        public static final String ANI_SLIDE_TOP = "SLIDE_TOP";
        public static final String ANI_SLIDE_BOTTOM = "SLIDE_BOTTOM";
        public static final String ANI_ZOOM_IN = "ZOOM_IN";
        public static final String ANI_ZOOM_OUT = "ZOOM_OUT";
        public static final String ANI_FADE = "FADE";
        public static final String ANI_MODAL_UP = "MODAL_UP";
        public static final String ANI_MODAL_DOWN = "MODAL_DOWN";
        public static final String ANI_MODAL_LEFT = "MODAL_LEFT";
        public static final String ANI_MODAL_RIGHT = "MODAL_RIGHT";
    }

    /**
     * Both values are lower-case, so String.equals with HARDWARE in any other case fails.
     */
    public static final class LAYER {

        public static final String HARDWARE = "hardware";
        public static final String SOFTWARE = "software";

    }

    /**
     * PORT and LAND are 1 and 2, but the reversed forms follow ALL in the opposite order:
     * LAND_REVERSE 4, PORT_REVERSE 5.
     */
    public static final class orientation {

        public static final int DEFAULT = 0;
        public static final int PORT = 1;
        public static final int LAND = 2;
        public static final int ALL = 3;
        public static final int LAND_REVERSE = 4;
        public static final int PORT_REVERSE = 5;
    }

    /**
     * Every value has a zero top byte. COLOR_EGRD_BACK and COLOR_FOCUS_BACK share 0xFF7801, and
     * COLOR_DISABLE_FORE and COLOR_DISABLE_LINE share 0x848284.
     */
    public static final class colors {

        public static final int COLOR_TRANSPARENT = 0xEDEDED;

        public static final int COLOR_BACK = 0xFFFFFF; // Default
        public static final int COLOR_FORE = 0x3F3C3B; // Default
        public static final int COLOR_OUTLINE = 0x373EFF; // Default
        public static final int COLOR_INLINE = 0xBAB7A3; // Default

        public static final int COLOR_SGRD_BACK = 0xEA002C; // SingleGrid Color
        public static final int COLOR_EGRD_BACK = 0xFF7801; // EditGrid Color

        public static final int COLOR_FOCUS_BACK = 0xFF7801; // Focus Background color
        public static final int COLOR_FOCUS_FORE = 0xBB0000; // Focus Foreground color
        public static final int COLOR_FOCUS_LINE = 0xFE741C; // Focus Line color

        // Color_Cancel
        public static final int COLOR_DISABLE_BACK = 0xD6D3CE;
        public static final int COLOR_DISABLE_FORE = 0x848284;
        public static final int COLOR_DISABLE_LINE = 0x848284;

    }

    /**
     * Ten selectors numbered 0 through 9 in declaration order, with DEFALUT as 0.
     */
    public static final class picker {

        public final static int DEFALUT = 0;
        public final static int HM12 = 1;
        public final static int HM24 = 2;
        public final static int YMD = 3;
        public final static int YM = 4;
        public final static int MMYYYY = 5;
        public final static int YYYY = 6;
        public final static int MM = 7;
        public final static int DD = 8;
        public final static int DMY = 9;
    }

    public static final class pickerFocus {
        public final static int NONE = 0;
        public final static int FOCUS = 1;
        public final static int LONGPRESS = 2;
    }
    
    /**
     * DEFAULT is -1, outside the 0 to 3 range of the other kinds, so it never collides with them.
     */
    public static final class network {

        public static final int MOBILE = 0;
        public static final int WIFI = 1;
        public static final int WIBRO = 2;
        public static final int BLUETOOTH = 3;
        public static final int DEFAULT = -1;
    }
    
    public static final class str_media {

        public static final String INTERNAL = "INTERNAL";
        public static final String EXTERNAL = "EXTERNAL";
        public static final String TARGET_STORAGE = "TARGET_STORAGE";
    }
    
    /**
     * These are key names, not a path or password: the values are the texts CERT_PATH and
     * CERT_PASSWORD.
     */
    public static final class str_certificatioin {

        public static final String PATH = "CERT_PATH";
        public static final String PASSWORD = "CERT_PASSWORD";
    }

    /**
     * 0xF000 is 61440, one below ACTY_BASE (61441), so it equals no libactivities value.
     */
    public static final int LAYOUT_MAINVIEW_ID = 0xF000;

}
