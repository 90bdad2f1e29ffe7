/*
 * Sends one fixed status-update payload to whichever node it is invoked with, on
 * PATH_STATUS_UPDATE through the service's MessageClient; the same bytes go to every node, and
 * Unit is returned only to satisfy Kotlin's Function1.
 */
package org.telbenor.rokucontrol;

import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Sends one status update to the node it is handed. */
public final class NodeSendCallback implements Function1<Node, Unit> {
    private final PhoneRokuCommandService service;
    private final byte[] data;

    public NodeSendCallback(PhoneRokuCommandService service, byte[] data) {
        this.service = service;
        this.data = data;
    }

    @Override
    public Unit invoke(Node node) {
        Wearable.getMessageClient(service).sendMessage(node.getId(), RokuMessagePaths.PATH_STATUS_UPDATE, data);
        return Unit.INSTANCE;
    }
}
