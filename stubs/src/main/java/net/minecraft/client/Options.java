// Stand-in for the game's class (Minecraft 1.21.1): client options, reduced to key bindings and sound volumes.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.LinkedHashMap;
import java.util.Map;

public class Options {
    public final KeyMapping keyInventory =
            new KeyMapping("key.inventory", InputConstants.Type.KEYSYM, 'E', "key.categories.inventory");
    // Walking: a press of one of these keys counts as holding it for the next tick.
    public final KeyMapping keyUp = new KeyMapping("key.forward", InputConstants.Type.KEYSYM, 'W', "key.categories.movement");
    public final KeyMapping keyLeft = new KeyMapping("key.left", InputConstants.Type.KEYSYM, 'A', "key.categories.movement");
    public final KeyMapping keyDown = new KeyMapping("key.back", InputConstants.Type.KEYSYM, 'S', "key.categories.movement");
    public final KeyMapping keyRight = new KeyMapping("key.right", InputConstants.Type.KEYSYM, 'D', "key.categories.movement");
    /** Every binding; RegisterKeyMappingsEvent appends the mod's ones. */
    public KeyMapping[] keyMappings = {keyInventory, keyUp, keyLeft, keyDown, keyRight};
    /** Volume 0..1 per sound category, keyed by the category name ("master", "music", ...). */
    public final Map<String, Double> soundVolumes = new LinkedHashMap<>();

    public Options() {
        for (String c : new String[] {"master", "music", "record", "weather", "block", "hostile",
                "neutral", "player", "ambient", "voice"}) {
            soundVolumes.put(c, 1.0);
        }
    }
}
