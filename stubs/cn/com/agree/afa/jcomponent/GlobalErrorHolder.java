package cn.com.agree.afa.jcomponent;

import cn.com.agree.afa.svc.javaengine.AppLogger;

/** Stand-in for the AFA platform: takes the error of the current trade, here by logging it. */
public class GlobalErrorHolder {
    public static void setGlobalError(String type, String code, String message) {
        AppLogger.log(AppLogger.LogLevel.ERROR, "全局错误 " + type + " " + code + ": " + message);
    }
}
