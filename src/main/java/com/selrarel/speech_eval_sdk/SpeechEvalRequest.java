/*
 * Builds the JSON request description that goes into an evaluation result, and passes session
 * control and audio calls through to one SpeechEvalSession engine. buildRequestJson parses the
 * given result text and nests connection data and a "request" object under "params". The request
 * object holds the scoring options from SpeechEval.Params, and the language type and mode decide
 * which extra keys are added to or removed from the params JSON. start, evaluateStream,
 * evaluateBytes, fetchResult and stop forward to the engine field, with each enum language type
 * turned into its getValue() form first.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class SpeechEvalRequest {

    /**
     * One engine per request object, so every session call made through this instance reaches the
     * same SpeechEvalSession.
     */
    private final SpeechEvalSession engine = new SpeechEvalSession();

    /**
     * resultJson must be a JSON text holding a "result" object; the request is added to that
     * object. If resultJson doesn't parse or has no "result", it is returned unchanged.
     */
    String buildRequestJson(
            Context context,
            String sessionId,
            String resultJson,
            SpeechEval.Params params,
            String appId) {
        try {
            // getJSONObject throws JSONException when "result" is absent or isn't an object, which
            // sends control to the catch block.
            JSONObject result = new JSONObject(resultJson).getJSONObject("result");
            JSONObject requestWrapper = new JSONObject();
            JSONObject connection = new JSONObject();
            connection.put("sdk", "android");
            connection.put("version", "1.5.2.2");
            // Only zhHans takes the Chinese model version; enUS and any other language type take
            // the English one.
            connection.put("modelVersion", params.getLangType() == SpeechEval.LangType.zhHans
                    ? params.getZnModelVer()
                    : params.getEnModelVer());
            connection.put("online", false);
            connection.put("core", SpeechEvalSession.getVersion());
            connection.put("appId", appId);
            connection.put("gateway", "");
            connection.put("userId", params.getUserId());
            connection.put("deviceId", SpeechEvalAuth.getAndroidId(context));
            requestWrapper.put("connection", connection);
            JSONObject requestJson = new JSONObject();
            requestJson.put("langType", params.getLangType());
            requestJson.put("sampleRate", params.getSampleRate());
            requestJson.put("looseness", params.getLooseness());
            requestJson.put("scale", params.getScale());
            // Placeholder. It is swapped for an unquoted number after serialization, so "ratio"
            // ends up as a JSON number rather than a string.
            requestJson.put("ratio", "");
            requestJson.put("format", "pcm");
            requestJson.put("mini", params.getMini());
            requestJson.put("clientData", params.getClientData());
            requestJson.put("precision", params.getPrecision());
            requestJson.put("audioUrl", params.isAudioUrl());
            // "realtime" is written only in SENTENCE and CHAPTER modes, so the key is absent in
            // every other mode.
            if (params.getMode() == SpeechEval.Mode.SENTENCE ||
                    params.getMode() == SpeechEval.Mode.CHAPTER) {
                requestJson.put("realtime", params.isRealtime());
            }
            requestJson.put("connti", params.getConnti());
            requestJson.put("connectTimeout", params.getConnectTimeout());
            requestJson.put("responseTimeout", params.getResponseTimeout());
            requestJson.put("maxPrefixSilence", params.getMaxPrefixSilence());
            requestJson.put("maxSuffixSilence", params.getMaxSuffixSilence());
            requestJson.put("maxPrefixSilenceMs", params.getMaxPrefixSilenceMs());
            requestJson.put("maxSuffixSilenceMs", params.getMaxSuffixSilenceMs());
            requestJson.put("pauseInterval", params.getPauseInterval());
            // Every put and remove below changes the object that getParamsJson returned.
            JSONObject requestParams = params.getParamsJson();
            requestParams.put("symbol", params.getSymbol());
            // For zhHans, each of CHAPTER, SENTENCE and WORD adds its own set of keys. Any other
            // mode adds nothing beyond "symbol".
            if (params.getLangType() == SpeechEval.LangType.zhHans) {
                if (params.getMode() == SpeechEval.Mode.CHAPTER) {
                    requestParams.put("realtime_full", params.getRealtimeFull());
                    requestParams.put("enable_fluency_dict", params.getEnableFluencyDict());
                    requestParams.put("phonemes", params.getPhonemes());
                    requestParams.put("pronunciation", params.getPronunciation());
                    requestParams.put("clause_sign", params.getClauseSign());
                }
                if (params.getMode() == SpeechEval.Mode.SENTENCE) {
                    requestParams.put("realtime_full", params.getRealtimeFull());
                    requestParams.put("comparison", params.getComparison1());
                    requestParams.put("pronunciation", params.getPronunciation());
                    requestParams.put("phonemes", params.getPhonemes());
                }
                if (params.getMode() == SpeechEval.Mode.WORD) {
                    requestParams.put("pronunciation", params.getPronunciation());
                }
            }
            // For enUS, PHONEME and WORD also remove keys that may already be present, so those
            // option keys can't carry over into the request. SENTENCE and CHAPTER only add keys.
            if (params.getLangType() == SpeechEval.LangType.enUS) {
                if (params.getMode() == SpeechEval.Mode.PHONEME) {
                    requestParams.remove("accent");
                    requestParams.put("dict_type", params.getDicttype());
                    requestParams.put("dict_input", params.getDictInput());
                    requestParams.remove("phonemes");
                    requestParams.remove("realtime_full");
                    requestParams.remove("rhythm");
                    requestParams.remove("enable_fluency_dict");
                    requestParams.remove("accent");
                    requestParams.remove("clause_sign");
                }
                if (params.getMode() == SpeechEval.Mode.SENTENCE) {
                    requestParams.put("realtime_full", params.getRealtimeFull());
                    requestParams.put("comparison", params.getComparison1());
                    requestParams.put("dict_type", params.getDicttype());
                    requestParams.put("accent", params.getAccent());
                    requestParams.put("pronunciation", params.getPronunciation());
                }
                if (params.getMode() == SpeechEval.Mode.CHAPTER) {
                    requestParams.put("phonemes", params.getPhonemes());
                    requestParams.put("realtime_full", params.getRealtimeFull());
                    requestParams.put("rhythm", params.getRhythm());
                    requestParams.put("dict_type", params.getDicttype());
                    requestParams.put("accent", params.getAccent());
                    requestParams.put("enable_fluency_dict", params.getEnableFluencyDict());
                    requestParams.put("pronunciation", params.getPronunciation());
                    requestParams.put("clause_sign", params.getClauseSign());
                }
                if (params.getMode() == SpeechEval.Mode.WORD) {
                    requestParams.put("dict_type", params.getDicttype());
                    requestParams.put("accent", params.getAccent());
                    requestParams.put("pronunciation", params.getPronunciation());
                    requestParams.remove("dict_input");
                    requestParams.remove("phonemes");
                    requestParams.remove("realtime_full");
                    requestParams.remove("rhythm");
                    requestParams.remove("enable_fluency_dict");
                    requestParams.remove("clause_sign");
                }
            }
            // The nesting ends up as result.params.request.params for the mode options, with
            // result.params.connection beside result.params.request.
            requestJson.put("params", requestParams);
            requestWrapper.put("request", requestJson);
            result.put("params", requestWrapper);
            result.put("taskId", sessionId);
            // Seconds since the epoch, obtained by integer division of the millisecond clock.
            result.put("timestamp", System.currentTimeMillis() / 1000L);
            result.put("audioUrl", "");
            // Three decimals at most, with trailing zeros dropped, and a dot under every locale.
            DecimalFormat ratioFormat = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));
            // 1.0E-4 is added before rounding to at most three decimals. For example, 0.5 becomes
            // 0.5001 and prints "0.5", and 1.0 becomes 1.0001 and prints "1".
            String ratioText = ratioFormat.format(params.getRatio() + 1.0E-4D);
            // replaceAll acts on the whole serialized text, so every "ratio":"" pair in it is
            // replaced, including any that came with the input result.
            return result.toString().replaceAll("\"ratio\":\"\"", "\"ratio\":" + ratioText);
        } catch (JSONException e) {
            e.printStackTrace();
            // Any JSONException from parsing or from a put returns the input text with nothing
            // added.
            return resultJson;
        }
    }

    /**
     * Resets the engine's state for the given session.
     */
    void stop(SpeechEval session) {
        engine.reset(session);
    }

    String start(
            SpeechEval session,
            Context context,
            String appId,
            String appSecret,
            int responseTimeoutMs,
            String appKey) {
        // Returns whatever text initEngine produces. The credentials and response timeout pass
        // through unchanged.
        return engine.initEngine(context, session, appId, appSecret, responseTimeoutMs, appKey);
    }

    String evaluateBytes(
            SpeechEval session,
            byte[] audioBytes,
            SpeechEval.LangType langType,
            int sampleRate,
            SpeechEval.Mode mode,
            boolean saveAudio,
            SpeechEvalSession.AudioListener audioListener) {
        // Feeds one block of audio bytes to the engine. The language is passed as its getValue()
        // form.
        return engine.feedAudio(session, audioBytes, langType.getValue(), sampleRate, mode, saveAudio, audioListener);
    }

    String evaluateStream(
            SpeechEval session,
            Context context,
            String appId,
            SpeechEval.LangType langType,
            SpeechEval.Mode mode,
            int looseness,
            int scale,
            int sampleRate,
            String refText,
            String ratio,
            boolean saveAudio,
            SpeechEvalSession.AuthCallback fileCallback,
            boolean realtime,
            int maxPrefixSilence,
            int maxSuffixSilence,
            int connti,
            int maxPrefixSilenceMs,
            int maxSuffixSilenceMs,
            String precision,
            int pauseInterval) {
        // Opens a streamed evaluation. All the options pass through in the same order, apart from
        // langType, which is converted with getValue().
        return engine.startSession(session, context, appId, langType.getValue(), mode, looseness, scale, sampleRate, refText, ratio, saveAudio, fileCallback, realtime, maxPrefixSilence, maxSuffixSilence, connti, maxPrefixSilenceMs, maxSuffixSilenceMs, precision, pauseInterval);
    }

    void fetchResult(
            SpeechEval session,
            boolean saveAudio,
            SpeechEval.LangType langType,
            int sampleRate,
            SpeechEvalSession.ResultCallback resultCallback) {
        // The result comes back through resultCallback, not as a return value.
        engine.fetchResult(session, saveAudio, langType.getValue(), sampleRate, resultCallback);
    }
}
