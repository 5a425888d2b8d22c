// Stand-in for NeoForge's event (NeoForge 21.1): once per client tick; Post comes at its end.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    public static class Post extends ClientTickEvent {}
}
