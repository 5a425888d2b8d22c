// Stand-in for the game's class (Minecraft 1.21.1): the server's boss bars by id.
package net.minecraft.server.bossevents;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class CustomBossEvents {
    private final Map<ResourceLocation, CustomBossEvent> events = new LinkedHashMap<>();

    public CustomBossEvent get(ResourceLocation id) { return events.get(id); }

    public CustomBossEvent create(ResourceLocation id, Component name) {
        CustomBossEvent event = new CustomBossEvent(id, name);
        events.put(id, event);
        return event;
    }

    public void remove(CustomBossEvent event) { events.remove(event.getTextId()); }

    public Collection<CustomBossEvent> getEvents() { return events.values(); }
}
