// Stand-in for the game's class (Minecraft 1.21.1): keyboard/mouse input constants.
package com.mojang.blaze3d.platform;

import java.util.Locale;
import java.util.Map;

public class InputConstants {
    public enum Type { KEYSYM, SCANCODE, MOUSE }

    // GLFW codes of the named keys the launcher can press; letters and digits are their ASCII code.
    private static final Map<String, Integer> NAMED = Map.of("ESCAPE", 256, "ENTER", 257, "TAB", 258,
            "BACKSPACE", 259, "SPACE", 32, "RIGHT", 262, "LEFT", 263, "DOWN", 264, "UP", 265);

    /** Stand-in helper: GLFW key code of a key name such as "TAB", "C" or "7"; -1 if unknown. */
    public static int keyCode(String name) {
        String n = name.toUpperCase(Locale.ROOT);
        if (NAMED.containsKey(n)) return NAMED.get(n);
        char c = n.length() == 1 ? n.charAt(0) : 0;
        return (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') ? c : -1;
    }

    /** Stand-in helper: display name of a key code, as shown in the controls screen ("Tab", "C"). */
    public static String keyName(int code) {
        for (Map.Entry<String, Integer> e : NAMED.entrySet()) {
            if (e.getValue() == code) return e.getKey().charAt(0) + e.getKey().substring(1).toLowerCase(Locale.ROOT);
        }
        return code > 32 && code < 127 ? String.valueOf((char) code) : "Key " + code;
    }
}
