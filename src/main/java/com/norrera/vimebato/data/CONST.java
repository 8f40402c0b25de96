/*
 * Holds the app's string keys and server endpoint URLs as shared constants, so code that writes a
 * value and code that reads it use the same string. Because they are static final Strings, Java
 * inlines them into each class that uses them. A changed value therefore takes effect only in
 * classes that are recompiled.
 */
package com.norrera.vimebato.data;

public class CONST {
    /**
     * Each key value in this class differs from every other, so any of them can share one map
     * without clashing.
     */
    public static final String CURRENT_TAB = "current tab";

    public static final String KEY_TO_CAMERA = "goToCamera";
    public static final String KEY_TO_GALLERY = "goToGallery";

    public static final String IS_LOG_IN_WITH_FB = "loginWithFb";

    public static final String VIDEO_PATH = "videoPath";
    public static final String  VIDEO_NAME = "videoName";
    public static final String ID_VIDEO = "idVideo";

    public static  final String TEXT_SEARCH = "textSearch";

    public static final String DENY_OR_ACCEPT_All_ALARM = "denyOrAcceptAllAlarm";
    public static final String IS_LAUNCH_ALARM_FIRST = "launchAlarmFromHomeFirst";

    public static final String HIS_RUNNING = "hisRunning";
    public static final String PENDING_RUNNING = "pendingRunning";
    public static final String ALARM_RUNNING = "alarmRunning";
    public static final String LIST_FRIEND_RUNNING = "listFriendRunning";

    public static final String IS_CANCEL_SEND_ALARM = "isCancelSendingVideo";
    public static final String USER_SEND_NAME = "userSendName";
    public static final String USER_ID = "userId";
    public static final String USER_RECEIVE_ID = "userReceiveId";

    public static final String ID_TOKEN = "idToken";

    public static final String NO_FRIEND = "noFriend";
    public static final String FIRST_FRIEND = "firstFriend";

    public static final String FIRST_RUN_HISTORY = "firstRunHistory";
    public static final String FIRST_RUN_PENDING = "firstRunPending";
    public static final String FIRST_RUN_ALARM = "firstRunAlarm";
    public static final String FIRST_RUN_FRIEND = "firstRunFriend";


    public static final String FIRST_RUN_FIND_FRIEND = "firstRunFindFriend";
    public static final String FIRST_RUN_FRIEND_ACTIVITY = "firstRunActivityFriend";

    /**
     * All endpoints share one server base path. If that path changes, these constants and the
     * literal URLs written inside the adapter classes must change together.
     */
    public static final String URI_CHECK_TIME_SEND = "http://app-server.example/vimebato/sendtime.php";
    public  static final String URI_UPLOAD_ALL_FRIEND = "http://app-server.example/vimebato/getfriendslist.php";
    public  static final  String URI_REMOVE_FRIEND = "http://app-server.example/vimebato/removefriend.php";
    public static final String URI_UPLOAD_USER = "http://app-server.example/vimebato/editinfo.php";
    public static final String URI_UPLOAD_IMAGE = "http://app-server.example/vimebato/uploadphoto.php";

    public static final String URL_MOON_SUN = "http://app-server.example/vimebato/moonmode.php";
}
