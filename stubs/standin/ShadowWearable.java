/*
 * Stand-in for Google Play services' Wearable data layer between one watch and one paired phone,
 * whose service is not on these machines. A Robolectric shadow of Wearable's Context getters hands
 * out in-process clients of the real package's types. Calls from the phone app's listener service
 * are the phone's; all others are the watch's. Pairing the phone is the host's part (paired), and
 * so is a phone app that has stopped answering (phoneAppAnswers false: messages to it are lost).
 */
package standin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.MessageOptions;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Wearable.class)
public class ShadowWearable {
    public static final String WATCH = "watch-node";
    public static final String PHONE = "phone-node";
    /** Set by the host: the phone is paired and connected. */
    public static volatile boolean paired;
    public static volatile boolean phoneAppAnswers = true;
    private static final List<MessageClient.OnMessageReceivedListener> watchListeners = new CopyOnWriteArrayList<>();
    private static WearableListenerService phoneService;

    /** Back to a watch with no paired phone, as the host starts each run. */
    public static void reset() {
        paired = false;
        phoneAppAnswers = true;
        watchListeners.clear();
        phoneService = null;
    }

    @Implementation
    protected static MessageClient getMessageClient(Context context) {
        return new Messages(context);
    }

    @Implementation
    protected static CapabilityClient getCapabilityClient(Context context) {
        return new Capabilities(context);
    }

    @Implementation
    protected static NodeClient getNodeClient(Context context) {
        return new Nodes(context);
    }

    private static boolean onPhone(Context context) {
        return context instanceof WearableListenerService;
    }

    private static Node node(String id) {
        return new Node() {
            @Override public String getId() { return id; }
            @Override public String getDisplayName() { return id; }
            // isNearby is fixed at true here, whereas Play services reports whether the node is
            // nearby.
            @Override public boolean isNearby() { return true; }
        };
    }

    private static <T> Task<T> unreachable() {
        return Tasks.forException(new ApiException(new Status(4000, "TARGET_NODE_NOT_CONNECTED")));
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("not used by the app");
    }

    /** Delivers on the main looper, as the data layer calls its listeners. */
    private static void deliver(Context context, String from, String to, String path, byte[] data) {
        MessageEvent event = new MessageEvent() {
            @Override public int getRequestId() { return 0; }
            @Override public String getPath() { return path; }
            @Override public byte[] getData() { return data; }
            @Override public String getSourceNodeId() { return from; }
        };
        new Handler(Looper.getMainLooper()).post(() -> {
            if (to.equals(WATCH)) {
                for (MessageClient.OnMessageReceivedListener listener : watchListeners) listener.onMessageReceived(event);
            } else if (phoneAppAnswers) {
                phoneService(context).onMessageReceived(event);
            }
        });
    }

    /** The listener service that the manifest declares for the message, created as the host does. */
    private static synchronized WearableListenerService phoneService(Context context) {
        if (phoneService == null) {
            Intent intent = new Intent("com.google.android.gms.wearable.MESSAGE_RECEIVED", Uri.parse("wear://" + WATCH + "/roku"))
                    .setPackage(context.getPackageName());
            ResolveInfo info = context.getPackageManager().queryIntentServices(intent, 0).get(0);
            try {
                Class<? extends WearableListenerService> type =
                        Class.forName(info.serviceInfo.name).asSubclass(WearableListenerService.class);
                phoneService = Robolectric.buildService(type, intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return phoneService;
    }

    static final class Messages extends MessageClient {
        private final Context context;

        Messages(Context context) {
            super(context, GoogleApi.Settings.DEFAULT_SETTINGS);
            this.context = context;
        }

        @Override
        public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
            String from = onPhone(context) ? PHONE : WATCH;
            if (!paired || nodeId == null || nodeId.equals(from) || !(nodeId.equals(WATCH) || nodeId.equals(PHONE))) {
                return unreachable();
            }
            deliver(context.getApplicationContext(), from, nodeId, path, data);
            return Tasks.forResult(1);
        }

        @Override
        public Task<Void> addListener(OnMessageReceivedListener listener) {
            if (!onPhone(context)) watchListeners.add(listener);
            return Tasks.forResult(null);
        }

        @Override
        public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
            return Tasks.forResult(watchListeners.remove(listener));
        }

        /**
         * This overload throws in this stub, unlike Play services, where sendMessage with
         * MessageOptions sends the message as the three-argument form does.
         */
        @Override public Task<Integer> sendMessage(String n, String p, byte[] d, MessageOptions o) { throw unsupported(); }
        /**
         * Registering a listener with a URI filter also throws here, while Play services registers
         * it for messages matching that URI.
         */
        @Override public Task<Void> addListener(OnMessageReceivedListener l, Uri u, int f) { throw unsupported(); }
    }

    static final class Capabilities extends CapabilityClient {
        private final Context context;

        Capabilities(Context context) {
            super(context, GoogleApi.Settings.DEFAULT_SETTINGS);
            this.context = context;
        }

        /** The phone node when it is paired and the app advertises the capability there. */
        @Override
        public Task<CapabilityInfo> getCapability(String name, int filter) {
            // The filter argument is ignored in this stub; Play services uses it to choose between
            // all nodes and reachable nodes.
            int id = context.getResources().getIdentifier("android_wear_capabilities", "array", context.getPackageName());
            boolean advertised = id != 0 && Arrays.asList(context.getResources().getStringArray(id)).contains(name);
            Set<Node> nodes = paired && advertised ? Collections.singleton(node(PHONE)) : new HashSet<>();
            return Tasks.forResult(new CapabilityInfo() {
                @Override public String getName() { return name; }
                @Override public Set<Node> getNodes() { return nodes; }
            });
        }

        @Override
        public Task<Void> addListener(OnCapabilityChangedListener listener, String name) {
            // The listener is not kept, so it is never called here, unlike Play services, which
            // notifies it when the capability's nodes change.
            return Tasks.forResult(null);
        }

        /**
         * getAllCapabilities and the capability calls below throw in this stub, while Play
         * services carries them out.
         */
        @Override public Task<Map<String, CapabilityInfo>> getAllCapabilities(int f) { throw unsupported(); }
        @Override public Task<Void> addLocalCapability(String c) { throw unsupported(); }
        @Override public Task<Void> removeLocalCapability(String c) { throw unsupported(); }
        @Override public Task<Boolean> removeListener(OnCapabilityChangedListener l, String c) { throw unsupported(); }
        @Override public Task<Void> addListener(OnCapabilityChangedListener l, Uri u, int f) { throw unsupported(); }
        @Override public Task<Boolean> removeListener(OnCapabilityChangedListener l) { throw unsupported(); }
    }

    static final class Nodes extends NodeClient {
        private final Context context;

        Nodes(Context context) {
            super(context, GoogleApi.Settings.DEFAULT_SETTINGS);
            this.context = context;
        }

        /** The other node, while paired. */
        @Override
        public Task<List<Node>> getConnectedNodes() {
            return Tasks.forResult(paired ? Collections.singletonList(node(onPhone(context) ? WATCH : PHONE)) : Collections.emptyList());
        }

        /**
         * getLocalNode throws here; Play services returns the device's own node, as it does the
         * companion package for a node.
         */
        @Override public Task<Node> getLocalNode() { throw unsupported(); }
        @Override public Task<String> getCompanionPackageForNode(String n) { throw unsupported(); }
    }
}
