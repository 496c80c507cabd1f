/*
 * Builds the service endpoint URLs the SDK calls from static settings on SpeechEval.Params. Each
 * URL is a scheme, a host, an empty path prefix and a fixed path. The host is the configured
 * production or test server address, with a built-in default when that setting is empty. The
 * scheme switches between secure and plain variants on the Params host flag. Settings are read on
 * every call, so changes to Params apply to URLs built afterwards.
 */
package com.selrarel.speech_eval_sdk;

public class Constants {
    private static SpeechEval.Params params = new SpeechEval.Params();

    /**
     * The productionEnvironment flag picks which setting is read; only an empty string, not null,
     * falls back to the default host.
     */
    private static String getApiHost() {
        if (SpeechEval.Params.productionEnvironment) {
            return SpeechEval.Params.getServerAPI().isEmpty() ? "api.ai.eval-service.example" : SpeechEval.Params.getServerAPI();
        } else {
            return SpeechEval.Params.getTestServerAPI().isEmpty() ? "api.tmp.eval-service.example" : SpeechEval.Params.getTestServerAPI();
        }
    }

    private static String getServicePrefix() {
        return "";
    }

    private static String getSoePrefix() {
        return "";
    }

    private static String getHttpScheme() {
        // A true host flag selects plain http and false selects https; getWsScheme applies the
        // same rule to ws and wss.
        if (!SpeechEval.Params.host) {
            return "https://";
        } else {
            return "http://";
        }
    }

    private static String getWsScheme() {
        if (!SpeechEval.Params.host) {
            return "wss://";
        } else {
            return "ws://";
        }
    }

    public static String getActivateUrl() {
        return getHttpScheme() + getApiHost() + getServicePrefix() + "/auth/" + getVersion() + "/activate";
    }

    public static String getHttpUrl(SpeechEval.LangType testLanguageType, SpeechEval.Mode mode) {
        // The language contributes its getValue result and the mode its string form, so the path
        // is /soe/, then the language value, then the mode, then /v2/api.
        return getHttpScheme() + getApiHost() + getSoePrefix() + "/soe/" + testLanguageType.getValue() + "/" + mode + "/" + getVersion() + "/api";
    }

    public static String getSaveUrl() {
        return getHttpScheme() + getApiHost() + getServicePrefix() + "/log/v1/save";
    }

    public static String getSpeedUrl() {
        return getHttpScheme() + getApiHost() + getServicePrefix() + "/log/v1/speed";
    }

    public static String getTokenUrl() {
        return getHttpScheme() + getApiHost() + getServicePrefix() + "/auth/" + getVersion() + "/createToken";
    }

    public static String getUploadUrl() {
        return getHttpScheme() + getApiHost() + getServicePrefix() + "/log/v1/upload";
    }

    public static String getVersion() {
        return "v2";
    }

    public static String getWsUrl(SpeechEval.LangType testLanguageType, SpeechEval.Mode mode) {
        return getWsScheme() + getApiHost() + getSoePrefix() + "/soe/" + testLanguageType.getValue() + "/" + mode + "/" + getVersion() + "/ws";
    }
}
