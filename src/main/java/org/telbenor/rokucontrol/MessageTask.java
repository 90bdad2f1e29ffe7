/*
 * Carries out one message that a watch node sent to the phone, chosen by its path, against the
 * shared RokuControlHelper.INSTANCE, and answers only the asking node through the Wearable
 * MessageClient. A ping is answered at once with a pong. Connect, disconnect, send-key and
 * launch-app act without a reply here. Discover replies later, from the scan's callback, echoing
 * the watch's requestId. Only the paths that read the payload parse it as UTF-8 JSON, and a
 * malformed or incomplete payload is logged and dropped, so the watch then gets no answer.
 */
package org.telbenor.rokucontrol;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.util.Log;

import com.google.android.gms.wearable.Wearable;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one watch message on the phone, per the protocol in RokuCommandRouter's header comment; the
 * Roku work is RokuControlHelper's.
 */
public final class MessageTask implements Runnable {
    /**
     * TestSupport's phoneReceived reads the log under this tag.
     */
    private static final String TAG = "PhoneRokuService";
    private final String path;
    private final PhoneRokuCommandService service;
    private final String sourceNodeId;
    private final byte[] data;

    public MessageTask(String path, PhoneRokuCommandService service, String sourceNodeId, byte[] data) {
        this.path = path;
        this.service = service;
        this.sourceNodeId = sourceNodeId;
        this.data = data;
    }

    @Override
    public void run() {
        RokuControlHelper roku = RokuControlHelper.INSTANCE;
        try {
            switch (path) {
                case RokuMessagePaths.PATH_PING:
                    JSONObject pong = device().put("hasWifi", hasWifi()).put("connected", roku.isConnected());
                    reply(RokuMessagePaths.PATH_PONG, pong);
                    break;
                case RokuMessagePaths.PATH_CONNECT:
                    // The status listener sends the result to the watch.
                    roku.connect();
                    break;
                case RokuMessagePaths.PATH_DISCONNECT:
                    roku.disconnect();
                    break;
                case RokuMessagePaths.PATH_SEND_KEY: {
                    JSONObject json = json();
                    String ip = json.optString("ip");
                    // optString gives an empty string when "ip" is absent, and both that case and
                    // an explicit empty value reach sendKey as null; a missing "key" throws and
                    // ends in the catch below.
                    roku.sendKey(json.getString("key"), ip.isEmpty() ? null : ip);
                    break;
                }
                case RokuMessagePaths.PATH_LAUNCH_APP:
                    roku.launchApp(json().getString("appId"));
                    break;
                case RokuMessagePaths.PATH_DISCOVER: {
                    JSONObject json = json();
                    String requestId = json.getString("requestId");
                    // timeoutMs defaults to 4000 when absent, and a missing requestId throws
                    // before any scan starts. The lambda cannot throw the checked JSONException,
                    // so it catches its own.
                    roku.discoverTv(json.optLong("timeoutMs", 4000L), success -> {
                        try {
                            reply(RokuMessagePaths.PATH_DISCOVERY_RESPONSE,
                                    device().put("requestId", requestId).put("success", success));
                        } catch (JSONException e) {
                            Log.e(TAG, "Cannot build discovery response: " + e.getMessage());
                        }
                    });
                    break;
                }
                default:
                    Log.w(TAG, "Unknown path " + path);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Bad message on " + path + ": " + e.getMessage());
        }
    }

    private JSONObject json() throws JSONException {
        return new JSONObject(new String(data, StandardCharsets.UTF_8));
    }

    /**
     * org.json's put removes the key when the value is null, so before any device is saved the
     * reply holds no ip, mac or name.
     */
    private static JSONObject device() throws JSONException {
        RokuControlHelper roku = RokuControlHelper.INSTANCE;
        return new JSONObject().put("ip", roku.getRokuIp()).put("mac", roku.getRokuMac()).put("name", roku.getRokuName());
    }

    private boolean hasWifi() {
        ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // A null capabilities result gives false, as does an active network without Wi-Fi
        // transport, such as a cellular one.
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    private void reply(String replyPath, JSONObject json) {
        Wearable.getMessageClient(service).sendMessage(sourceNodeId, replyPath, json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
