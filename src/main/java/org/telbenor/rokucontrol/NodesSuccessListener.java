/*
 * Bridges a Play services node-list task to a Kotlin per-node callback: on success the callback
 * runs once per node, in list order, so an empty list calls it zero times and a failed task never
 * reaches it.
 */
package org.telbenor.rokucontrol;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.wearable.Node;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Hands each connected node to the callback. */
public final class NodesSuccessListener implements OnSuccessListener<List<Node>> {
    private final Function1<Node, Unit> callback;

    public NodesSuccessListener(Function1<Node, Unit> callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(List<Node> nodes) {
        for (Node node : nodes) {
            callback.invoke(node);
        }
    }
}
