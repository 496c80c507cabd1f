/*
 * Holds the SDK's catalogue of error codes as shared static ErrorCode constants, each pairing a
 * five-digit string code with a message chosen for the current UI language. Every constant is
 * built when the class is first loaded, and its constructor reads SpeechEval.Params.getI18n() at
 * that moment: with "zh" the Chinese text passed in is kept, otherwise an English text is looked
 * up by code. The newError factories build fresh instances from an existing constant, an int or a
 * string, and newErrorString renders a code plus optional detail as JSON text. Two ErrorCode
 * instances are told apart by their code alone.
 */
package com.selrarel.speech_eval_sdk;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public class ErrorCodes {
    /**
     * Code "00000" marks success; the constructor's switch has a matching case, so the message
     * reads "success" in every language.
     */
    public static ErrorCode success = new ErrorCode("00000", "success");
    /**
     * "11111" is a generic timeout whose message reads "timeout" in both language branches.
     */
    public static ErrorCode timeout = new ErrorCode("11111", "timeout");

    /**
     * Both fields are set only in the constructor and exposed only through getters, so a constant
     * shared by many callers keeps its code and message once built.
     */
    public static class ErrorCode {
        private String code;
        private String msg;

        public ErrorCode(String code, String msg) {
            // The language is sampled on each construction, so the static constants keep the
            // language in effect when ErrorCodes is first loaded, and a later i18n change only
            // reaches instances made afterwards through newError. getI18n() must return non-null
            // here, because equals is called on its result.
            boolean isChinese = SpeechEval.Params.getI18n().equals("zh");
            this.code = code;
            if (isChinese) {
                this.msg = msg;
            } else {
                // Non-Chinese locales get an English message by code; unknown codes keep the given message
                switch (code) {
                    // Cases follow the same leading-digit families as the constants below: 110xx
                    // token retrieval, 121xx activation and model files, 1219x online activation,
                    // 130xx permissions and connectivity, 23xxx evaluation and scoring.
                    case "11010":
                        this.msg = "Token retrieval timeout";
                        break;
                    case "11011":
                        this.msg = "Signature error";
                        break;
                    case "11014":
                        this.msg = "Token generation error";
                        break;
                    case "11012":
                        this.msg = "AppId not available";
                        break;
                    case "11013":
                        this.msg = "AppId does not exist";
                        break;
                    case "12101":
                        this.msg = "Activation expired or feature not activated";
                        break;
                    case "11111":
                        this.msg = "timeout";
                        break;
                    case "11015":
                    // Several codes share one case, so failures such as "11015" and "12102" get
                    // the same English text while keeping their own codes.
                    case "12102":
                        this.msg = "Illegal current time";
                        break;
                    case "12114":
                        this.msg = "Illegal machine";
                        break;
                    case "12103":
                        this.msg = "Offline model is not initialized";
                        break;
                    // Eight codes, 12150 and 12154 through 12160, share one English text although
                    // their Chinese texts differ; tell them apart by code.
                    case "12150":
                    case "12154":
                    case "12155":
                    case "12156":
                    case "12157":
                    case "12158":
                    case "12159":
                    case "12160":
                        this.msg = "Resource file does not exist";
                        break;
                    case "12141": // 模型文件不正确
                        this.msg = "Model file error";
                        break;
                    case "12151":
                    case "12152":
                        this.msg = "Initialization failed";
                        break;
                    case "12181":
                        this.msg = "Insufficient memory";
                        break;
                    case "12190":
                        this.msg = "Network error during online activation";
                        break;
                    case "12191":
                        this.msg = "AppId not available during online activation";
                        break;
                    case "12192":
                        this.msg = "AppId does not exist during online activation";
                        break;
                    case "12193":
                        this.msg = "Signature error during online activation";
                        break;
                    case "12194":
                        this.msg = "Insufficient quota during online activation";
                        break;
                    case "12198":
                    case "12199":
                        this.msg = "Other errors during online activation";
                        break;
                    case "13000":
                        this.msg = "Missing recording permission";
                        break;
                    case "13010":
                        this.msg = "Missing network permission";
                        break;
                    case "13011":
                        this.msg = "No network connection";
                        break;
                    case "23110":
                    case "23011":
                        this.msg = "Connection timeout";
                        break;
                    case "23111":
                        this.msg = "Connection lost";
                        break;
                    case "23112":
                    case "23212":
                        this.msg = "Return result timeout";
                        break;
                    case "23213":
                        this.msg = "Invoke order error";
                        break;
                    case "23221":
                    case "23121":
                        this.msg = "parameter missing";
                        break;
                    case "23122":
                    case "23222":
                        this.msg = "parameter error";
                        break;
                    case "23123":
                    case "23223":
                        this.msg = "Evaluation text content error";
                        break;
                    case "23124":
                    case "23224":
                        this.msg = "Evaluation text length exceeds limit";
                        break;
                    case "23226":
                    case "23126":
                        this.msg = "Reading audio file error";
                        break;
                    case "23225":
                        this.msg = "Incorrect audio save path";
                        break;
                    case "23301":
                        this.msg = "Online service processing times out";
                        break;
                    case "23201":
                        this.msg = "Audio length is 0";
                        break;
                    case "23202":
                        this.msg = "Audio length exceeds limit";
                        break;
                    case "23203":
                        this.msg = "Audio length too short";
                        break;
                    case "23204":
                        this.msg = "Audio volume too low";
                        break;
                    case "23208":
                        this.msg = "Sentence end silence exceeds threshold";
                        break;
                    case "23209":
                        this.msg = "Sentence start silence exceeds threshold";
                        break;
                    // Eighteen internal scoring codes in the 234xx range map to a single English
                    // message, so callers that need to distinguish them must compare codes, not
                    // messages.
                    case "23411":
                    case "23412":
                    case "23421":
                    case "23431":
                    case "23432":
                    case "23433":
                    case "23441":
                    case "23442":
                    case "23443":
                    case "23451":
                    case "23452":
                    case "23453":
                    case "23454":
                    case "23461":
                    case "23462":
                    case "23463":
                    case "23464":
                    case "23465":
                        this.msg = "Scoring failure";
                        break;
                    case "00000":
                        this.msg = "success";
                        break;
                    // For example, newError("99999", "x") in a non-Chinese locale yields the
                    // message "x".
                    default:
                        this.msg = msg;
                        break;
                }
            }
        }

        public String getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }

        @Override
        public String toString() {
            // Renders as {code='00000', msg='success'} for the success constant, wrapping each
            // value in single quotes with no escaping.
            return "{" +
                    "code='" + code + '\'' +
                    ", msg='" + msg + '\'' +
                    '}';
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            // Comparing getClass() rather than using instanceof means an instance of a subclass
            // never equals a plain ErrorCode, which keeps equals symmetric.
            if (obj == null || getClass() != obj.getClass()) return false;
            ErrorCode errorCode = (ErrorCode) obj;
            // Only the code counts: errWsConnFail and errWsConnLost1 both carry "23110" and are
            // equal, and an error built by newError with extra detail still equals the constant it
            // came from.
            return Objects.equals(code, errorCode.code);
        }

        @Override
        public int hashCode() {
            // Hashes the code alone, matching equals, so instances with the same code land in the
            // same bucket when used as keys in hash-based collections.
            return Objects.hash(code);
        }
    }

    /**
     * The constants below pass Chinese text; in a non-"zh" locale the constructor replaces it with
     * the English case for the same code where one exists.
     */
    public static ErrorCode errTokenTimeout = new ErrorCode("11010", "获取token超时");
    public static ErrorCode errTokenSignature = new ErrorCode("11011", "signature错误");
    public static ErrorCode errTokenAppIdDisabled = new ErrorCode("11012", "appid不可用");
    public static ErrorCode errTokenAppIdError = new ErrorCode("11013", "appid不存在");
    public static ErrorCode errTokenError = new ErrorCode("11014", "生成token错误");
    public static ErrorCode errTokenInvalidTime = new ErrorCode("11015", "非法的当前时间");

    public static ErrorCode errInvalidAuth = new ErrorCode("12101", "激活过期或者功能未激活");
    public static ErrorCode errInvalidTime = new ErrorCode("12102", "非法的当前时间");
    public static ErrorCode errInvalidMachine = new ErrorCode("12114", "非法的机器");
    public static ErrorCode errInitModel_ModelOrConfigFileDoseNotExist = new ErrorCode("12150", "读取模型文件失败");
    public static ErrorCode errInitModel_ModelOrConfigFileDoseNotExist4 = new ErrorCode("12154", "模型中config文件不存在");
    public static ErrorCode errInitModel_ModelOrConfigFileDoseNotExist5 = new ErrorCode("12155", "模型文件比对txt失败");
    public static ErrorCode errInitModel_ModelOrConfigFileDoseNotExist6 = new ErrorCode("12156", "模型文件version不一致");
    public static ErrorCode errInitModel_ModelOrConfigFileDoseNotExist7 = new ErrorCode("12157", "读取比对txt文件失败");
    public static ErrorCode errInitModel_ModelOrConfigFileDoseNotExist8 = new ErrorCode("12158", "模型中version.txt文件不存在");
    public static ErrorCode errInitModel_ModelOrConfigFileDoseNotExist9 = new ErrorCode("12159", "模型重复加载");
    public static ErrorCode errInitSession_InvalidModel = new ErrorCode("12160", "模型文件不正确");
    public static ErrorCode errNoEnoughSpace = new ErrorCode("12181", "存储空间不足");

    public static ErrorCode errNetwork = new ErrorCode("12190", "联网激活网络错误");
    public static ErrorCode errAppIdUnusable = new ErrorCode("12191", "联网激活appId状态为不可用");
    public static ErrorCode errAppIdNotExist = new ErrorCode("12192", "联网激活appId不存在");
    public static ErrorCode errInvalidAppSecret = new ErrorCode("12193", "联网激活signature错误(appSecret错误)");
    public static ErrorCode errNoRemaining = new ErrorCode("12194", "联网激活余量不足");
    public static ErrorCode errOnlineAuthOthers = new ErrorCode("12198", "联网激活其他错误");
    public static ErrorCode errOnlineAuthParams = new ErrorCode("12199", "联网激活参数错误");

    public static ErrorCode errLackRecordingPermission = new ErrorCode("13000", "缺少录音权限");
    public static ErrorCode errLackInternetPermission = new ErrorCode("13010", "缺少网络权限");
    public static ErrorCode errNoInternetConnection = new ErrorCode("13011", "无网络连接");
    public static ErrorCode errWsConnFail = new ErrorCode("23110", "连接超时");
    public static ErrorCode errWsConnLost = new ErrorCode("23111", "连接断开");
    public static ErrorCode errWsConnLost1 = new ErrorCode("23110", "连接超时");
    public static ErrorCode errResponseTimeout = new ErrorCode("23112", "返回结果超时");
    public static ErrorCode errResponseTimeout7 = new ErrorCode("23117", "返回结果超时");
    public static ErrorCode errResponseTimeout8 = new ErrorCode("23118", "返回结果超时");

    public static ErrorCode errOnlineParamAbsent = new ErrorCode("23121", "参数缺失");
    public static ErrorCode errOnlineParam = new ErrorCode("23122", "参数错误");
    public static ErrorCode errOnlineParam1 = new ErrorCode("23123", "评测文本内容错误");
    public static ErrorCode errOnlineRefTextTooLong = new ErrorCode("23124", "评测文本长度超限");
    public static ErrorCode errOnlineWavFile = new ErrorCode("23126", "读音频文件错误");
    public static ErrorCode errAudioEmpty = new ErrorCode("23201", "音频长度为0");
    public static ErrorCode errAudioTooLong = new ErrorCode("23202", "音频长度超限");
    public static ErrorCode errAudioTooShort = new ErrorCode("23203", "音频长度过短");
    public static ErrorCode errAudioVolumeTooLow = new ErrorCode("23204", "音频音量过低");

    public static ErrorCode errTimeout = new ErrorCode("23212", "返回结果超时");
    public static ErrorCode errInvokeOrder = new ErrorCode("23213", "调用顺序错误");
    public static ErrorCode errOfflineParamAbsent = new ErrorCode("23221", "参数缺失");
    public static ErrorCode errOfflineParam = new ErrorCode("23222", "参数错误");
    public static ErrorCode errOfflineRefTextContent = new ErrorCode("23223", "评测文本内容错误");
    public static ErrorCode errOfflineRefTextTooLong = new ErrorCode("23224", "评测文本长度超限");
    public static ErrorCode errInvalidAudioPath = new ErrorCode("23225", "保存音频路径错误");
    public static ErrorCode errOfflineWavFile = new ErrorCode("23226", "读音频文件错误");
    public static ErrorCode errOnlineTimeout = new ErrorCode("23301", "在线服务处理超时");

    public static ErrorCode errInternalCheckParamAbsent = new ErrorCode("23411", "评分失败");
    public static ErrorCode errInternalCheckOutJsonSize = new ErrorCode("23412", "评分失败");
    public static ErrorCode errInvalidModel = new ErrorCode("12141", "模型文件不正确");

    public static ErrorCode errInternalInitModelParamAbsent = new ErrorCode("23421", "评分失败");

    public static ErrorCode errInitModelOutJsonSize = new ErrorCode("12151", "初始化失败");

    public static ErrorCode errInternalInitSessionExceedMax = new ErrorCode("23431", "评分失败");
    public static ErrorCode errInternalInitSessionModelNotLoaded = new ErrorCode("23432", "评分失败");
    public static ErrorCode errInternalInitSessionParamAbsent = new ErrorCode("23433", "评分失败");
    public static ErrorCode errInitSessionOutJsonSize = new ErrorCode("12152", "初始化失败");

    /**
     * Reuses the code "23223" of errOfflineRefTextContent, so the two constants compare equal.
     */
    public static ErrorCode errInternalTextEmpty = new ErrorCode("23223", "评测文本内容错误");

    public static ErrorCode errInternalResetSessionInvalidParam = new ErrorCode("23441", "评分失败");
    /**
     * Shares "23224" with errOfflineRefTextTooLong, so the two constants compare equal.
     */
    public static ErrorCode errInternalTextTooLong = new ErrorCode("23224", "评测文本长度超限");

    public static ErrorCode errInternalResetSessionOutJsonSize = new ErrorCode("23442", "评分失败");
    public static ErrorCode errInternalResetSessionInvalidMode = new ErrorCode("23443", "评分失败");

    public static ErrorCode errInternalSetDataErr1 = new ErrorCode("23451", "评分失败");
    public static ErrorCode errInternalSetDataErr2 = new ErrorCode("23452", "评分失败");
    public static ErrorCode errInternalSetDataParam = new ErrorCode("23453", "评分失败");
    public static ErrorCode errInternalSetDataOutJsonSize = new ErrorCode("23454", "评分失败");
    /**
     * These two set-data codes sit outside the 234xx scoring family and carry their own
     * silence-threshold messages.
     */
    public static ErrorCode errInternalSetDataMaxS = new ErrorCode("23208", "句尾静音长度超过阈值");
    public static ErrorCode errInternalSetDataMaxP = new ErrorCode("23209", "句首静音长度超过阈值");

    public static ErrorCode errInternalGetResultErr1 = new ErrorCode("23461", "评分失败");
    public static ErrorCode errInternalGetResultErr2 = new ErrorCode("23462", "评分失败");
    public static ErrorCode errInternalGetResultParam = new ErrorCode("23463", "评分失败");
    public static ErrorCode errInternalGetResultOutJsonSize = new ErrorCode("23464", "评分失败");
    public static ErrorCode errInternalGetResultInvalidMode = new ErrorCode("23465", "评分失败");
    public static ErrorCode errInternalGetResultInvalidModeNull = new ErrorCode(
            "12103",
            "离线模型未初始化");

    public static ErrorCode newError(ErrorCodes.ErrorCode error, String sup) {
        // Appends the trimmed detail after a colon and skips it when null or blank: with language
        // "zh", newError(timeout, "  ws  ") yields code "11111" and message "timeout:ws", while a
        // null or "   " detail leaves "timeout". The combined text goes through the constructor
        // again, so its language rules apply to it as they do to any new code.
        return new ErrorCode(
                error.getCode(), error.getMsg()
                + (sup == null || sup.trim().isEmpty() ? "" : ":" + sup.trim()));
    }

    public static ErrorCode newError(int code, String msg) {
        // Renders the int in decimal without padding: 12101 becomes "12101", but 0 becomes "0",
        // which neither equals success's "00000" nor hits the "00000" case.
        return new ErrorCode(Integer.toString(code), msg);
    }

    public static ErrorCode newError(String code, String msg) {
        // A string code keeps its leading zeros, so newError("00000", "x") equals success and
        // reads "success" in a non-Chinese locale.
        return new ErrorCode(code, msg);
    }

    /**
     * A JSON text {"code":..,"msg":..}; sup gets the same blank check and trimming as in newError.
     */
    public static String newErrorString(ErrorCodes.ErrorCode error, String sup) {
        // Unlike newError, this builds the JSON straight from the existing code and message
        // without making a new ErrorCode, so no language lookup runs again; success with sup "ok"
        // gives {"code":"00000","msg":"success:ok"}.
        JSONObject json = new JSONObject();
        try {
            json.put("code", error.getCode());
            json.put(
                    "msg",
                    error.getMsg() + (sup == null || sup.trim().isEmpty() ? "" : ":" + sup.trim()));
        } catch (JSONException e) {
            // A failed put is only logged; the returned text then holds whatever keys were set
            // before the failure, possibly just "{}".
            e.printStackTrace();
        }
        // The code stays a JSON string rather than a number, so leading zeros such as those in
        // "00000" survive.
        return json.toString();
    }
}
