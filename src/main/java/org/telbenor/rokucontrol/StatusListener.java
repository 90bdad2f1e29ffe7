package org.telbenor.rokucontrol;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The phone service's status callback on RokuControlHelper: each connection result is sent to the
 * watch as a status update.
 */
public final class StatusListener implements Function1<Boolean, Unit> {
    private final PhoneRokuCommandService service;

    public StatusListener(PhoneRokuCommandService service) {
        this.service = service;
    }

    @Override
    public Unit invoke(Boolean connected) {
        // Only the connection flag is sent; the second argument is always null from here.
        service.sendStatusUpdate(connected, null);
        return Unit.INSTANCE;
    }
}
