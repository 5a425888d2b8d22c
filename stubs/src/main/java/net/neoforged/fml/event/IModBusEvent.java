// Stand-in for NeoForge (FML): marks events that are posted on the mod bus, not on NeoForge.EVENT_BUS.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
