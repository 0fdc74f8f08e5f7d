package com.github.retrooper.packetevents.event;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for PacketEvents' API and the server's part: packet events reach listeners from LOWEST to MONITOR. */
public class EventManager {
    private record Registration(PacketListener listener, PacketListenerPriority priority) { }

    private final List<Registration> listeners = new CopyOnWriteArrayList<>();

    /**
     * Returns nothing, where PacketEvents' registerListener returns the registered
     * PacketListenerCommon.
     */
    public void registerListener(PacketListener listener, PacketListenerPriority priority) {
        listeners.add(new Registration(listener, priority));
    }

    public void registerListener(PacketListenerAbstract listener) {
        registerListener(listener, listener.getPriority());
    }

    public void unregisterListener(PacketListener listener) {
        listeners.removeIf(registration -> registration.listener() == listener);
    }

    public void callEvent(ProtocolPacketEvent event) {
        for (Registration registration : listeners.stream()
                .sorted(Comparator.comparing(Registration::priority)).toList()) {
            if (event instanceof PacketReceiveEvent receive) registration.listener().onPacketReceive(receive);
            else registration.listener().onPacketSend((PacketSendEvent) event);
        }
    }
}
