/*
 * Receives messages from paired wearable nodes, records the sender's node id and hands each path
 * and payload to a cached thread pool as a MessageTask, so handling runs off the listener thread.
 * On creation it sets up the shared RokuControlHelper and registers a StatusListener with it.
 * sendStatusUpdate packs a connected flag and the helper's device ip, mac and name into UTF-8 JSON
 * for the status-update path.
 */
package org.telbenor.rokucontrol;

import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class PhoneRokuCommandService extends WearableListenerService {
    private static final String TAG = "PhoneRokuService";
    /**
     * The last sender's id, written when a message arrives and used by sendStatusUpdate as a
     * fallback target. It stays null until the first message with a path.
     */
    public String sourceNodeId;
    /**
     * Creates threads on demand and reuses idle ones. It is shut down in onDestroy, after which
     * new tasks are refused.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();

    @Override
    public final void onCreate() {
        super.onCreate();
        Log.d(TAG, "=== [PHONE] PhoneRokuCommandService created and initialized ===");
        // RokuControlHelper is shared static state; it is filled only once per process, so a later
        // service instance keeps the existing context, prefs and saved device. It restores the last
        // saved device so a status reply can report it before any new discovery.
        RokuControlHelper.INSTANCE.init(getApplicationContext());
        RokuControlHelper.INSTANCE.setOnStatusChanged(new StatusListener(this));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "=== [PHONE] PhoneRokuCommandService destroyed ===");
        executor.shutdown();
    }

    @Override
    public final void onMessageReceived(MessageEvent messageEvent) {
        final String sourceNodeId = messageEvent.getSourceNodeId();
        String path = messageEvent.getPath();
        // A message with no path is dropped before its sender is recorded.
        if (path == null) return;
        final byte[] data = messageEvent.getData();

        this.sourceNodeId = sourceNodeId;
        Log.d(TAG, "[PHONE] onMessageReceived: '" + path + "' from Watch: '" + sourceNodeId + "'");
        // The task gets its own copy of the sender id, so a later message that overwrites the
        // field cannot redirect it.
        executor.execute(new MessageTask(path, this, sourceNodeId, data));
    }

    public final void sendStatusUpdate(boolean connected, String targetNodeId) {
        JSONObject status = new JSONObject();
        try {
            status.put("connected", connected);
            status.put("ip", RokuControlHelper.INSTANCE.getRokuIp());
            status.put("mac", RokuControlHelper.INSTANCE.getRokuMac());
            status.put("name", RokuControlHelper.INSTANCE.getRokuName());
        } catch (JSONException e) {
            Log.e(TAG, "Cannot build status update: " + e.getMessage());
            return;
        }
        byte[] dataBytes = status.toString().getBytes(StandardCharsets.UTF_8);
        // Target order is the given id, then the stored sender, then every connected node. For
        // example, a call with null after a message from node A goes only to A.
        if (targetNodeId != null) {
            Wearable.getMessageClient(this).sendMessage(targetNodeId, RokuMessagePaths.PATH_STATUS_UPDATE, dataBytes);
        } else if (sourceNodeId != null) {
            Wearable.getMessageClient(this).sendMessage(sourceNodeId, RokuMessagePaths.PATH_STATUS_UPDATE, dataBytes);
        } else {
            // No known watch yet: send to every connected node
            Wearable.getNodeClient(this).getConnectedNodes().addOnSuccessListener(new NodesSuccessListener(new NodeSendCallback(this, dataBytes)));
        }
    }
}
