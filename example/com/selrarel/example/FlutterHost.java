/*
 * Acts as the Flutter side of the plugin in Robolectric tests. The constructor seeds device state:
 * the Android id, two granted permissions and a connected Wi-Fi network. attach() hands the plugin
 * a binding whose messenger is this object, so the plugin's handler arrives through
 * setMethodCallHandler. Tests drive the plugin through call(), which needs a synchronous reply,
 * while output the plugin sends later lands in events through send(). await() runs the main looper
 * and hands out each matching event only once.
 */
package com.selrarel.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Plays the Flutter host under Robolectric: the device state a phone would have, and the Dart end
 * of the plugin's channels. Dart's calls go in through call(); what the plugin sends back is kept
 * in events, in the order it arrived.
 */
public class FlutterHost implements BinaryMessenger {
    /**
     * Written into Settings.Secure by the constructor, so the plugin's device-id query answers
     * exactly this value.
     */
    public static final String ANDROID_ID = "host-device-0001";
    /** What call() answers when the plugin says notImplemented. */
    public static final Object NOT_IMPLEMENTED = new Object();
    /**
     * Private marker, distinct from null, so call() can tell a success(null) reply from no reply
     * at all.
     */
    private static final Object NO_REPLY = new Object();

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Appended to from whatever thread the plugin sends on; a copy-on-write list lets await() and
     * names() iterate a snapshot while new events arrive.
     */
    public final List<MethodCall> events = new CopyOnWriteArrayList<>();
    /**
     * Compared by identity, so await() returns every event object once, even when two events carry
     * the same method and arguments.
     */
    private final Set<MethodCall> awaited = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Only one handler is kept: the channel name is ignored and a later registration replaces the
     * earlier one. Calling call() before attach() fails on this null field.
     */
    private MethodChannel.MethodCallHandler handler;

    public FlutterHost() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // The plugin's permission checks, such as HttpUtils.hasInternetPermission, see these two
        // as granted.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports an active, connected Wi-Fi network so connectivity checks pass.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    public void attach(FlutterPlugin plugin) {
        // The binding carries this host as its messenger, which is how the plugin's
        // setMethodCallHandler call lands here.
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, this));
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        this.handler = handler;
    }

    @Override
    public void send(String channel, MethodCall call) {
        events.add(call);
    }

    /**
     * Sends a call as Dart would, its arguments as a list; answers what the plugin replied. A call
     * the plugin never replies to would leave Dart's await hanging, so it fails here.
     */
    public Object call(String method, Object... args) {
        // One-element array so the anonymous Result can write the reply. It keeps NO_REPLY unless
        // the handler answers before onMethodCall returns, so a reply posted later from another
        // thread still counts as none.
        Object[] reply = {NO_REPLY};
        handler.onMethodCall(new MethodCall(method, Arrays.asList(args)), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void notImplemented() {
                reply[0] = NOT_IMPLEMENTED;
            }
        });
        if (reply[0] == NO_REPLY) {
            throw new IllegalStateException("no reply to " + method);
        }
        return reply[0];
    }

    /**
     * Delivers what the plugin posted to the main thread until an event of that name arrives that
     * no earlier await returned.
     */
    public MethodCall await(String method, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The deadline is checked before each pass, so a timeout of zero or less fails without
        // idling even once.
        while (System.currentTimeMillis() < end) {
            // Runs whatever the plugin posted to the main looper before scanning, so events it
            // sends from there are already in the list.
            shadowOf(Looper.getMainLooper()).idle();
            for (MethodCall event : events) {
                // add() returns false for an event already handed out, so two awaits for onResult
                // return the first onResult and then the second.
                if (event.method.equals(method) && awaited.add(event)) {
                    return event;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + method + " within " + timeoutMillis + " ms; events: " + names());
    }

    public String names() {
        // Method names, each followed by a space, for example "engineInitState onResult "; used in
        // failure messages.
        StringBuilder names = new StringBuilder();
        for (MethodCall event : events) {
            names.append(event.method).append(' ');
        }
        return names.toString();
    }

    /** 16 kHz mono 16-bit PCM: a 440 Hz tone of the given length. */
    public static byte[] tone(int millis) {
        // 16000 samples a second at two bytes each is 32 bytes per millisecond, so 1000 ms gives
        // 32000 bytes, that is 16000 samples.
        byte[] pcm = new byte[millis * 32];
        for (int i = 0; i < pcm.length / 2; i++) {
            // The peak of 8000 stays inside the short range; sample i falls at time i/16000 s.
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            // Little-endian, low byte first, which is how PCM samples are stored in a WAV file.
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }
}
