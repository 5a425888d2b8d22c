package com.peldalin;

/**
 * Lists the relics, each with a registry id, a cooldown in ticks and a use count; 0 uses marks a
 * non-damageable relic. RelicItem reads all three values.
 */
public enum RelicType {
    //               id            cooldown(tick)  usi
    THOR  ("relic_thor",    200, 12),  // 10s
    HERMES("relic_hermes",  160, 40),  // 8s
    SEEKER("relic_seeker",  600, 24),  // 30s
    PHOENIX("relic_phoenix",  0,  0),  // passivo illimitato
    FROST ("relic_frost",   400, 16),  // 20s
    RETURN("relic_return",  900, 32),  // 45s
    MOUNT ("relic_mount",   600, 20);  // 30s

    public final String id;
    public final int cooldownTicks;
    public final int uses; // 0 = illimitato

    RelicType(String id, int cooldownTicks, int uses) {
        this.id = id;
        this.cooldownTicks = cooldownTicks;
        this.uses = uses;
    }

    /**
     * Keys are built from the constant name, not from id: MOUNT gives "relic.peldalin.mount.name"
     * and "relic.peldalin.mount.lore".
     */
    public String nameKey() { return "relic.peldalin." + name().toLowerCase() + ".name"; }
    public String loreKey() { return "relic.peldalin." + name().toLowerCase() + ".lore"; }
}
