// Stand-in for the game's enum (Minecraft 1.21.1): a player's game mode.
package net.minecraft.world.level;

import java.util.Locale;

import net.minecraft.world.entity.player.Abilities;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public String getName() { return name().toLowerCase(Locale.ROOT); }

    /** Sets the abilities each mode grants, as switching mode does in the game. */
    public void updatePlayerAbilities(Abilities abilities) {
        boolean creative = this == CREATIVE;
        abilities.mayfly = creative || this == SPECTATOR;
        abilities.instabuild = creative;
        abilities.invulnerable = creative || this == SPECTATOR;
        abilities.flying = this == SPECTATOR || (creative && abilities.flying);
        abilities.mayBuild = this == SURVIVAL || creative;
    }
}
