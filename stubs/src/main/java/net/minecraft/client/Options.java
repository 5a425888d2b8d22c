// Stand-in for the game's class (Minecraft 1.21.1): client options, reduced to key bindings and sound volumes.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.LinkedHashMap;
import java.util.Map;

public class Options {
    public final KeyMapping keyInventory =
            new KeyMapping("key.inventory", InputConstants.Type.KEYSYM, 'E', "key.categories.inventory");
    /** Every binding; RegisterKeyMappingsEvent appends the mod's ones. */
    public KeyMapping[] keyMappings = {keyInventory};
    /** Volume 0..1 per sound category, keyed by the category name ("master", "music", ...). */
    public final Map<String, Double> soundVolumes = new LinkedHashMap<>();

    public Options() {
        for (String c : new String[] {"master", "music", "record", "weather", "block", "hostile",
                "neutral", "player", "ambient", "voice"}) {
            soundVolumes.put(c, 1.0);
        }
    }
}
