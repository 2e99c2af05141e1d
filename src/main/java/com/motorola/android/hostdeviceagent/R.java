package com.motorola.android.hostdeviceagent;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class string {
        public static final int ACTION_TETHERED_CHECK_UPDATE=0x7f030010;
        public static final int ACTION_TETHERED_CHECK_UPDATE_RESPONSE=0x7f030011;
        public static final int ACTION_TETHERED_UPDATE_NOTIFICATION=0x7f030012;
        public static final int ACTION_TETHERED_UPDATE_NOTIFICATION_RESPONSE=0x7f030013;
        public static final int ACTION_TETHERED_UPDATE_RESULT=0x7f030016;
        public static final int ACTION_TETHERED_UPDATE_STATUS_CALL=0x7f030015;
        public static final int ACTION_TETHERED_UPDATE_UPLOAD_STATUS=0x7f030014;
        public static final int API_VERSION=0x7f030008;
        public static final int BAD_FILE_SIZE=0x7f03001f;
        public static final int BAD_PACKAGE=0x7f030037;
        public static final int CUS_BUSY=0x7f03003d;
        public static final int CUS_ERR=0x7f030033;
        public static final int CUS_FREE=0x7f03003c;
        public static final int DIR_NOT_EMPTY=0x7f030025;
        public static final int ECB=0x7f030036;
        public static final int ERRLOG_FILE_NAME=0x7f03000f;
        public static final int EXTRA_ERROR=0x7f03001a;
        public static final int EXTRA_ERROR_LOG=0x7f03001b;
        public static final int EXTRA_KEY_VERSION=0x7f030019;
        public static final int EXTRA_REQUEST_ID=0x7f030017;
        public static final int EXTRA_SIZE=0x7f030018;
        public static final int FAIL_COPY=0x7f03002a;
        public static final int FAIL_CREATE_DIR=0x7f030029;
        public static final int FAIL_DEL=0x7f030026;
        public static final int FAIL_GET_PATH=0x7f030022;
        public static final int FAIL_GET_VER=0x7f03001e;
        public static final int HDAException=0x7f03003a;
        public static final int INVALID_FILE=0x7f030028;
        public static final int INVALID_GET=0x7f03002c;
        public static final int INVALID_POST=0x7f03002e;
        public static final int INVALID_SIZE=0x7f03002f;
        public static final int INVALID_VER=0x7f030039;
        public static final int IN_CALL=0x7f030035;
        public static final int JSON_BL=0x7f030042;
        public static final int JSON_DF=0x7f030043;
        public static final int JSON_DV=0x7f030041;
        public static final int JSON_ECB=0x7f030049;
        public static final int JSON_ERR=0x7f03001c;
        public static final int JSON_FP=0x7f030046;
        public static final int JSON_FSR=0x7f030045;
        public static final int JSON_INCALL=0x7f030048;
        public static final int JSON_SF=0x7f030044;
        public static final int JSON_STATUS=0x7f030047;
        public static final int LOW_BATT=0x7f030034;
        public static final int LOW_SPACE=0x7f03003b;
        public static final int MISS_DSTVER=0x7f030030;
        public static final int MISS_OPTION=0x7f030031;
        public static final int MONITOR_PERIOD=0x7f030000;
        public static final int NO_FILE=0x7f030024;
        public static final int NULL_PARTITION=0x7f03001d;
        public static final int NULL_PATH=0x7f030023;
        public static final int PACKAGE_NOT_FOUND=0x7f030038;
        public static final int PREFS_KEY_ERRLOG=0x7f03000e;
        public static final int PREFS_KEY_RESULT=0x7f03000d;
        public static final int PREFS_RESULT=0x7f03000c;
        public static final int REL_VERSION=0x7f030007;
        public static final int RESULT_FAIL=0x7f03003f;
        public static final int RESULT_NONE=0x7f030040;
        public static final int RESULT_SUCCESS=0x7f03003e;
        public static final int SECURITY_ERR=0x7f030027;
        public static final int SIZE_MISMATCH_REMOVE=0x7f030020;
        public static final int SIZE_MISMATCH_RESERVE=0x7f030021;
        public static final int SOCKSTREAM_DEFAULT_BUFFER_SIZE=0x7f030001;
        public static final int UNSUPPORT_GET=0x7f03002b;
        public static final int UNSUPPORT_OPTION=0x7f030032;
        public static final int UNSUPPORT_POST=0x7f03002d;
        public static final int USBLANDOWN_INTENT=0x7f03000a;
        public static final int USBLANUP_INTENT=0x7f030009;
        public static final int USBLAN_HTTP_BACKLOG=0x7f030004;
        public static final int USBLAN_HTTP_CLINET_TIMEOUT=0x7f030003;
        public static final int USBLAN_HTTP_MAXCONNECTIONS=0x7f030005;
        public static final int USBLAN_HTTP_PORT=0x7f030002;
        public static final int USBLAN_HTTP_SERVER_ACCEPT_TIMEOUT=0x7f030006;
        public static final int WAIT_CUS_TIMEOUT_S=0x7f03000b;
        public static final int app_name=0x7f03004a;
    }
    public static final class array {
        public static final int CONF_USB_INTERFACE_NAME=0x7f040000;
        public static final int HTTP_API_HANDLERS=0x7f040003;
        public static final int USBLAN_SERVICES=0x7f040001;
        public static final int WIFI_SERVICES=0x7f040002;
    }
}
