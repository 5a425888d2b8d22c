// Stand-in for NeoForge: posted on the mod bus so the mod registers its payload handlers.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
    /** The version names the mod's protocol; with one process on both sides it always matches. */
    public PayloadRegistrar registrar(String version) { return new PayloadRegistrar(); }
}
