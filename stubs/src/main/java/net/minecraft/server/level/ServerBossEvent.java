// Stand-in for the game's class (Minecraft 1.21.1): a boss bar the server shows to chosen players.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

/** What the players see is printed as {@code [bossbar] <id>: <text> <progress>} whenever it changes. */
public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(UUID.randomUUID(), name, color, overlay);
    }

    /** The id shown in the printed line; custom boss bars use their own. */
    protected String label() { return "bossbar"; }

    public boolean isVisible() { return visible; }
    public Collection<ServerPlayer> getPlayers() { return new ArrayList<>(players); }

    @Override
    public void setName(Component name) {
        super.setName(name);
        show();
    }

    @Override
    public void setProgress(float progress) {
        super.setProgress(Math.max(0.0F, Math.min(1.0F, progress)));
        show();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        show();
    }

    public void addPlayer(ServerPlayer player) {
        if (players.add(player)) show();
    }

    public void removePlayer(ServerPlayer player) { players.remove(player); }
    public void removeAllPlayers() { players.clear(); }

    private void show() {
        if (visible && !players.isEmpty()) {
            System.out.println("[bossbar] " + label() + ": " + name.getString() + " " + String.format(Locale.ROOT, "%.2f", progress));
        }
    }
}
