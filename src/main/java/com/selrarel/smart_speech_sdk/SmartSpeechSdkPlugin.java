/*
 * Connects a Dart-side plugin to the native RecorderManager singleton over a MethodChannel named
 * "smart_speech_sdk", in both directions. Incoming calls are matched by name in onMethodCall and
 * sent to handlers that unpack a positional argument list, forward the values to RecorderManager,
 * and reply with null. Outgoing events go the other way: RecorderManager calls the ResultListener
 * methods, each of which posts to the main looper and then invokes a Dart method with a small map
 * of values. The channel and context are set in onAttachedToEngine, so the handlers and the send
 * methods depend on attachment having run first.
 */
package com.selrarel.smart_speech_sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;
import java.util.List;

/**
 * Plays three roles: it is registered with the Flutter engine, it answers calls arriving on the
 * channel, and it is the listener RecorderManager reports events to, so one instance carries
 * traffic both ways.
 */
public class SmartSpeechSdkPlugin implements FlutterPlugin, MethodCallHandler, ResultListener {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private MethodChannel channel;

  /**
   * Application context captured at attach time and passed to every RecorderManager.getInstance
   * call, so each handler reaches the same manager through it.
   */
  private Context context;

  /**
   * Created when the plugin is constructed and bound to the main looper; every listener callback
   * hops through it because Flutter requires channel invocations on the platform main thread,
   * while the callbacks may arrive on other threads.
   */
  private Handler mainHandler = new Handler(Looper.getMainLooper());

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    // The channel name must match the one used on the Dart side; a mismatch means calls are never
    // delivered in either direction.
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "smart_speech_sdk");
    channel.setMethodCallHandler(this);
    // Must be set before the next line, which passes it to getInstance; in the other order the
    // first getInstance call would receive null.
    context = flutterPluginBinding.getApplicationContext();
    // Registers this plugin so RecorderManager events flow to the send methods below.
    RecorderManager.getInstance(context).setListener(this);
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // Stops handling incoming calls, and RecorderManager no longer sends events to this plugin.
    channel.setMethodCallHandler(null);
    // Uses the context stored at attach time, so it reaches the manager instance that holds this
    // plugin as its listener.
    RecorderManager.getInstance(context).setListener(null);
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    // Each Dart method name maps to one handler; every recognised name except engineSetModePath
    // forwards to RecorderManager, and an unknown name falls to the default branch.
    switch (call.method) {
      case "engineCreate":
        handleCreate(call, result);
        break;
      case "engineFeed":
        handleFeed(call, result);
        break;
      case "engineStart":
        handleStart(call, result);
        break;
      case "engineStartRecorder":
        handleStartRecorder(call, result);
        break;
      case "engineSetLangType":
        handleSetLangType(call, result);
        break;
      case "engineSetScale":
        handleSetScale(call, result);
        break;
      case "engineSetConnectTimeout":
        handleSetConnectTimeout(call, result);
        break;
      case "engineSetLooseness":
        handleSetLooseness(call, result);
        break;
      case "engineSetPauseInterval":
        handleSetPauseInterval(call, result);
        break;
      case "engineSetResponseTimeout":
        handleSetResponseTimeout(call, result);
        break;
      case "engineSetSampleRate":
        handleSetSampleRate(call, result);
        break;
      case "engineSetUserId":
        handleSetUserId(call, result);
        break;
      case "engineSetModePath":
        // Accepted but ignored
        result.success(null);
        break;
      case "engineGetSdkVersion":
        handleGetSdkVersion(call, result);
        break;
      case "engineGetDeviceId":
        handleGetDeviceId(call, result);
        break;
      case "engineSetAudioSavePath":
        handleSetAudioSavePath(call, result);
        break;
      case "engineSetClientData":
        handleSetClientData(call, result);
        break;
      case "engineSetAudioUrl":
        handleSetAudioUrl(call, result);
        break;
      case "engineSetServerAPI":
        handleSetServerAPI(call, result);
        break;
      case "engineDestroy":
        handleDestroy(call, result);
        break;
      case "engineCancel":
        handleCancel(call, result);
        break;
      case "engineStop":
        handleStop(call, result);
        break;
      case "engineSetMaxPrefixSilence":
        handleSetMaxPrefixSilence(call, result);
        break;
      case "engineSetMaxPrefixSilenceMs":
        handleSetMaxPrefixSilenceMs(call, result);
        break;
      case "engineSetMaxSuffixSilence":
        handleSetMaxSuffixSilence(call, result);
        break;
      case "engineSetMaxSuffixSilenceMs":
        handleSetMaxSuffixSilenceMs(call, result);
        break;
      case "engineSetRatio":
        handleSetRatio(call, result);
        break;
      case "engineSetOnline":
        handleSetOnline(call, result);
        break;
      case "engineSetPrecision":
        handleSetPrecision(call, result);
        break;
      case "engineSetMini":
        handleSetMini(call, result);
        break;
      case "engineSetSaveAudio":
        handleSetSaveAudio(call, result);
        break;
      case "engineSetRealtime":
        handleSetRealtime(call, result);
        break;
      case "engineSetParamsJson":
        handleSetParamsJson(call, result);
        break;
      case "engineSetEnableWS":
        handleSetEnableWS(call, result);
        break;
      case "engineSetConnti":
        handleSetConnti(call, result);
        break;
      case "getPlatformOS":
        handleGetPlatformOS(call, result);
        break;
      case "getPlatformVersion":
        handleGetPlatformVersion(call, result);
        break;
      default:
        // Tells the Dart side the name is not handled, which surfaces there as a missing-plugin
        // error rather than a hang.
        result.notImplemented();
        break;
    }
  }

  private void handleGetPlatformVersion(@NonNull MethodCall call, @NonNull Result result) {
    // Getters reply with the manager's value directly and read no arguments.
    result.success(RecorderManager.getInstance(context).getPlatformVersion());
  }

  private void handleGetPlatformOS(@NonNull MethodCall call, @NonNull Result result) {
    result.success(RecorderManager.getInstance(context).getPlatformOS());
  }

  private void handleSetConnti(@NonNull MethodCall call, @NonNull Result result) {
    // Arguments arrive as a positional list; only element 0 is read here, so any extra elements
    // are ignored.
    List<Object> args = call.arguments();
    // With no argument list the method returns before result is used, so no reply is sent for that
    // call; the same pattern appears in every handler that reads arguments.
    if (args == null)
      return;
    // The standard codec delivers a Dart int as Integer only when it fits in 32 bits and as Long
    // otherwise, so a value such as 3000000000 fails this cast with a ClassCastException.
    int timeout = ((Integer)args.get(0)).intValue();

    RecorderManager.getInstance(context).setConnti(timeout);
    result.success(null);
  }

  private void handleSetEnableWS(MethodCall call, @NonNull Result result) {
    List<Object> args = call.arguments();
    if (args == null)
      return;
    // The first element must be a Dart bool; any other type fails the Boolean cast, and null fails
    // on unboxing.
    boolean enable = ((Boolean)args.get(0)).booleanValue();

    RecorderManager.getInstance(context).setEnableWS(enable);
    result.success(null);
  }

  private void handleSetParamsJson(MethodCall call, @NonNull Result result) {
    List<Object> args = call.arguments();
    if (args == null)
      return;
    // A Dart null reaches the manager as a null String, because the cast does not reject it.
    String options = (String)args.get(0);

    RecorderManager.getInstance(context).setParamsJson(options);
    result.success(null);
  }

  private void handleSetRealtime(MethodCall call, @NonNull Result result) {
    List<Object> args = call.arguments();
    if (args == null)
      return;
    boolean enable = ((Boolean)args.get(0)).booleanValue();

    RecorderManager.getInstance(context).setRealtime(enable);
    result.success(null);
  }

  private void handleSetSaveAudio(MethodCall call, @NonNull Result result) {
    List<Object> args = call.arguments();
    if (args == null)
      return;
    boolean enable = ((Boolean)args.get(0)).booleanValue();

    RecorderManager.getInstance(context).setSaveAudio(enable);
    result.success(null);
  }

  private void handleSetMini(MethodCall call, @NonNull Result result) {
    List<Object> args = call.arguments();
    if (args == null)
      return;
    int mini = ((Integer)args.get(0)).intValue();

    RecorderManager.getInstance(context).setMini(mini);
    result.success(null);
  }

  private void handleSetPrecision(MethodCall call, @NonNull Result result) {
    List<Object> args = call.arguments();
    if (args == null)
      return;
    String precision = (String)args.get(0);

    RecorderManager.getInstance(context).setPrecision(precision);
    result.success(null);
  }

  private void handleSetOnline(MethodCall call, @NonNull Result result) {
    List<Object> args = call.arguments();
    if (args == null)
      return;
    boolean online = ((Boolean)args.get(0)).booleanValue();

    RecorderManager.getInstance(context).setOnline(online);
    result.success(null);
  }

  private void handleSetRatio(MethodCall call, @NonNull Result result) {
    List<Object> args = call.arguments();
    if (args == null)
      return;
    // Requires a Dart double: 0.5 arrives as Double and passes, but a whole number sent as 1
    // arrives as Integer and fails this cast, so the Dart side must send 1.0.
    double ratio = ((Double)args.get(0)).doubleValue();

    RecorderManager.getInstance(context).setRatio(ratio);
    result.success(null);
  }

  private void handleSetMaxSuffixSilenceMs(MethodCall call, @NonNull Result result) {
    List<Object> args = call.arguments();
    if (args == null)
      return;
    int ms = ((Integer)args.get(0)).intValue();

    RecorderManager.getInstance(context).setMaxSuffixSilenceMs(ms);
    result.success(null);
  }

  private void handleSetMaxSuffixSilence(MethodCall call, @NonNull Result result) {
    List<Object> args = call.arguments();
    if (args == null)
      return;
    int back = ((Integer)args.get(0)).intValue();

    RecorderManager.getInstance(context).setMaxSuffixSilence(back);
    result.success(null);
  }

  private void handleSetMaxPrefixSilenceMs(MethodCall call, @NonNull Result result) {
    List<Object> args = call.arguments();
    if (args == null)
      return;
    int ms = ((Integer)args.get(0)).intValue();

    RecorderManager.getInstance(context).setMaxPrefixSilenceMs(ms);
    result.success(null);
  }

  private void handleSetMaxPrefixSilence(MethodCall call, @NonNull Result result) {
    List<Object> args = call.arguments();
    if (args == null)
      return;
    int back = ((Integer)args.get(0)).intValue();

    RecorderManager.getInstance(context).setMaxPrefixSilence(back);
    result.success(null);
  }

  private void handleStop(MethodCall call, @NonNull Result result) {
    // Takes no arguments and replies as soon as the manager call returns.
    RecorderManager.getInstance(context).stop();
    result.success(null);
  }

  private void handleCancel(MethodCall call, @NonNull Result result) {
    RecorderManager.getInstance(context).cancel();
    result.success(null);
  }

  private void handleDestroy(MethodCall call, @NonNull Result result) {
    // Clears the manager's engine state through its own method; the listener set at attach stays
    // registered.
    RecorderManager.getInstance(context).destory();
    result.success(null);
  }

  private void handleSetServerAPI(MethodCall call, @NonNull Result result) {
    List<Object> args = call.arguments();
    if (args == null)
      return;
    String api = (String)args.get(0);

    RecorderManager.getInstance(context).setServerAPI(api);
    result.success(null);
  }

  private void handleSetAudioUrl(MethodCall call, @NonNull Result result) {
    List<Object> args = call.arguments();
    if (args == null)
      return;
    boolean enable = ((Boolean)args.get(0)).booleanValue();

    RecorderManager.getInstance(context).setAudioUrl(enable);
    result.success(null);
  }

  private void handleSetClientData(MethodCall call, @NonNull Result result) {
    List<Object> args = call.arguments();
    if (args == null)
      return;
    String json = (String)args.get(0);

    RecorderManager.getInstance(context).setClientData(json);
    result.success(null);
  }

  private void handleSetAudioSavePath(MethodCall call, @NonNull Result result) {
    List<Object> args = call.arguments();
    if (args == null)
      return;
    String path = (String)args.get(0);

    RecorderManager.getInstance(context).setAudioSavePath(path);
    result.success(null);
  }

  private void handleGetDeviceId(MethodCall call, @NonNull Result result) {
    result.success(RecorderManager.getInstance(context).getDeviceId());
  }

  private void handleGetSdkVersion(MethodCall call, @NonNull Result result) {
    result.success(RecorderManager.getInstance(context).getSDKVersion());
  }

  private void handleSetSampleRate(MethodCall call, @NonNull Result result) {
    List<Object> args = call.arguments();
    if (args == null)
      return;
    // Relies on auto-unboxing instead of intValue(); the effect is the same, and a null element
    // throws NullPointerException.
    int sampleRate = (Integer)args.get(0);

    RecorderManager.getInstance(context).setSampleRate(sampleRate);
    result.success(null);
  }

  private void handleSetResponseTimeout(MethodCall call, @NonNull Result result) {
    List<Object> args = call.arguments();
    if (args == null)
      return;
    int timeout = ((Integer)args.get(0)).intValue();

    RecorderManager.getInstance(context).setResponseTimeout(timeout);
    result.success(null);
  }

  private void handleSetPauseInterval(MethodCall call, @NonNull Result result) {
    List<Object> args = call.arguments();
    if (args == null)
      return;
    int interval = ((Integer)args.get(0)).intValue();

    RecorderManager.getInstance(context).setPauseInterval(interval);
    result.success(null);
  }

  private void handleSetLooseness(MethodCall call, @NonNull Result result) {
    List<Object> args = call.arguments();
    if (args == null)
      return;
    int looseness = (Integer)args.get(0);

    RecorderManager.getInstance(context).setLooseness(looseness);
    result.success(null);
  }

  private void handleSetConnectTimeout(MethodCall call, @NonNull Result result) {
    List<Object> args = call.arguments();
    if (args == null)
      return;
    int timeout = (Integer)args.get(0);

    RecorderManager.getInstance(context).setConnectTimeout(timeout);
    result.success(null);
  }

  private void handleSetScale(MethodCall call, @NonNull Result result) {
    List<Object> args = call.arguments();
    if (args == null)
      return;
    int scale = (Integer)args.get(0);

    RecorderManager.getInstance(context).setScale(scale);
    result.success(null);
  }

  private void handleSetUserId(MethodCall call, @NonNull Result result) {
    List<Object> args = call.arguments();
    if (args == null)
      return;
    String userId = (String)args.get(0);

    RecorderManager.getInstance(context).setUserId(userId);
    result.success(null);
  }

  private void handleStartRecorder(MethodCall call, @NonNull Result result) {
    // Starts recording through the manager, unlike engineStart, which calls start(); events from
    // either come back through the listener methods below.
    RecorderManager.getInstance(context).startRecorder();
    result.success(null);
  }

  private void handleSetLangType(MethodCall call, @NonNull Result result) {
    List<Object> args = call.arguments();
    if (args == null)
      return;
    String langType = (String)args.get(0);

    RecorderManager.getInstance(context).setLangType(langType);
    result.success(null);
  }

  private void handleStart(MethodCall call, @NonNull Result result) {
    RecorderManager.getInstance(context).start();
    result.success(null);
  }

  private void handleFeed(MethodCall call, @NonNull Result result) {
    List<Object> args = call.arguments();
    if (args == null)
      return;
    // A Dart Uint8List is delivered as byte[], which is what this cast expects; a plain Dart List
    // of ints would arrive as a List and fail.
    byte[] data = (byte[])args.get(0);

    RecorderManager.getInstance(context).setFeed(data);
    result.success(null);
  }

  private void handleCreate(MethodCall call, @NonNull Result result) {
    // Needs at least nine elements in a fixed order, and an element missing from the end throws
    // IndexOutOfBoundsException; for example, index 2 is the sample rate, read here as a String,
    // while engineSetSampleRate takes an Integer.
    List<Object> args = call.arguments();
    if (args == null)
      return;
    String appKey = (String)args.get(0);
    String appSecret = (String)args.get(1);
    String sampleRate = (String)args.get(2);
    String oralTypeEn = (String)args.get(3);
    String oralTypeZh = (String)args.get(4);
    String oralTypeJa = (String)args.get(5);
    String i18n = (String)args.get(6);
    String serverApi = (String)args.get(7);
    String audioSavePath = (String)args.get(8);

    // The nine values are passed in the same order they were read, so reordering the list on the
    // Dart side changes which parameter gets which value.
    RecorderManager.getInstance(context).init(appKey, appSecret, sampleRate, oralTypeEn, oralTypeZh, oralTypeJa, i18n, serverApi, audioSavePath);
    result.success(null);
  }

  /**
   * Builds a one-entry map so the Dart handler reads the task id under the key "taskId".
   */
  private void sendWsStart(String taskId) {
    HashMap<String, Object> params=new HashMap<>();
    params.put("taskId", taskId);
    // Runs on the main thread only because onWsStart posts it through mainHandler; calling it
    // directly from a worker thread would break Flutter's threading rule.
    channel.invokeMethod("onWsStart", params);
  }

  private void sendStopSending() {
    // Sends an empty string as the argument, so the Dart handler receives a non-null value
    // carrying no data.
    channel.invokeMethod("onStopSending", "");
  }

  private void sendStartRecording() {
    channel.invokeMethod("onStartRecording", "");
  }

  /**
   * The keys code, msg and taskId form the contract with the Dart handler; renaming one here
   * without the Dart side leaves that field null there.
   */
  private void sendError(String taskId, String code, String msg) {
    HashMap<String, Object> params=new HashMap<>();
    params.put("code", code);
    params.put("msg", msg);
    params.put("taskId", taskId);
    channel.invokeMethod("onError", params);
  }

  /**
   * Same map layout as sendError, sent under a different method name so the Dart side can tell
   * warnings from errors.
   */
  private void sendWarning(String taskId, String code, String msg) {
    HashMap<String, Object> params=new HashMap<>();
    params.put("code", code);
    params.put("msg", msg);
    params.put("taskId", taskId);
    channel.invokeMethod("onWarning", params);
  }

  private void sendResult(String result, boolean isFinished) {
    HashMap<String, Object> params=new HashMap<>();
    // The "result" key carries the recognition text unchanged. The "online" key carries the
    // boolean passed in as isFinished.
    params.put("result", result);
    params.put("online", isFinished);
    channel.invokeMethod("onResult", params);
  }

  private void sendSaveAudioFile(String path) {
    HashMap<String, Object> params=new HashMap<>();
    params.put("path", path);
    channel.invokeMethod("onSaveAudioFile", params);
  }

  /**
   * Carries only the text under "result", without the flag that sendResult adds, so Dart tells the
   * two apart by method name.
   */
  private void sendRealtimeResult(String result) {
    HashMap<String, Object> params=new HashMap<>();
    params.put("result", result);
    channel.invokeMethod("onRealtimeResult", params);
  }

  /**
   * The volume goes as a Dart double under "volume".
   */
  private void sendVolume(double val) {
    HashMap<String, Object> params=new HashMap<>();
    params.put("volume", val);
    channel.invokeMethod("onGetVolume", params);
  }

  private void sendAudio(byte[] data) {
    HashMap<String, Object> params=new HashMap<>();
    // The bytes are sent unchanged under "data"; the codec delivers them to Dart as a Uint8List.
    params.put("data", data);
    channel.invokeMethod("onGetAudio", params);
  }

  /**
   * The outgoing method name is "engineInitState", not the on-prefixed form the other events use,
   * so the Dart handler must listen for that exact string.
   */
  private void sendEngineInitState(String code, String msg) {
    HashMap<String, Object> params=new HashMap<>();
    params.put("code", code);
    params.put("msg", msg);
    channel.invokeMethod("engineInitState", params);
  }

  /**
   * Each callback only posts a task; because the main looper runs posted tasks in order, events
   * posted from one thread reach Dart in the order RecorderManager reported them.
   */
  @Override
  public void onWsStart(String taskId) {
    // The lambda captures the task id at the time of the callback, so it is still available when
    // the post runs later on the main thread.
    mainHandler.post(() -> {
      sendWsStart(taskId);
    });
  }

  @Override
  public void onStopSending() {
    mainHandler.post(() -> {
      sendStopSending();
    });
  }

  @Override
  public void onStartRecording() {
    mainHandler.post(() -> {
      sendStartRecording();
    });
  }

  @Override
  public void onError(String taskId, String code, String err) {
    mainHandler.post(() -> {
      sendError(taskId, code, err);
    });
  }

  @Override
  public void onWarning(String taskId, String code, String msg) {
    mainHandler.post(() -> {
      sendWarning(taskId, code, msg);
    });
  }

  @Override
  public void onResult(String result, boolean isFinished) {
    // isFinished is captured here and sent under the "online" key by sendResult.
    mainHandler.post(() -> {
      sendResult(result, isFinished);
    });
  }

  @Override
  public void onSaveAudioFile(String path) {
    mainHandler.post(() -> {
      sendSaveAudioFile(path);
    });
  }

  @Override
  public void onRealtimeResult(String data) {
    mainHandler.post(() -> {
      sendRealtimeResult(data);
    });
  }

  @Override
  public void onGetVolume(double val) {
    mainHandler.post(() -> {
      sendVolume(val);
    });
  }

  @Override
  public void onGetAudio(byte[] data) {
    // The lambda keeps a reference to the array passed in until the main thread runs it and the
    // channel encodes the bytes.
    mainHandler.post(() -> {
      sendAudio(data);
    });
  }

  @Override
  public void engineInitState(String code, String msg) {
    // Delivered like the other events, through the main-thread queue, so it is ordered with them.
    mainHandler.post(() -> {
      sendEngineInitState(code, msg);
    });
  }
}
