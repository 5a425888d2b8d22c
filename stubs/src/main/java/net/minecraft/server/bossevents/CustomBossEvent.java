// Stand-in for the game's class (Minecraft 1.21.1): a boss bar made by id (as /bossbar does), with value and max.
package net.minecraft.server.bossevents;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;

public class CustomBossEvent extends ServerBossEvent {
    private final ResourceLocation id;
    private int value;
    private int max = 100;

    public CustomBossEvent(ResourceLocation id, Component name) {
        super(name, BossBarColor.WHITE, BossBarOverlay.PROGRESS);
        this.id = id;
    }

    @Override protected String label() { return id.toString(); }
    public ResourceLocation getTextId() { return id; }
    public int getValue() { return value; }
    public int getMax() { return max; }

    public void setValue(int value) {
        this.value = value;
        setProgress(max > 0 ? (float) value / max : 0);
    }

    public void setMax(int max) {
        this.max = max;
        setProgress(max > 0 ? (float) value / max : 0);
    }
}
