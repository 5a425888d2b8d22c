// Stand-in for KubeJS (scripting mod): the mod itself; it creates the plugins mods list, runs the server scripts at server start and has /kubejs reload server_scripts.
package dev.latvian.mods.kubejs;

import dev.latvian.mods.kubejs.plugin.KubeJSPlugin;
import dev.latvian.mods.kubejs.script.ScriptManager;
import dev.latvian.mods.kubejs.script.ScriptType;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

public class KubeJS {
    private final List<KubeJSPlugin> plugins = new ArrayList<>();
    private ScriptManager serverScripts;

    /** Constructed by the launcher as the game constructs a mod; its listeners go on the game bus. */
    public KubeJS() throws Exception {
        // Each mod names its plugin classes, one a line, in a kubejs.plugins.txt at its root.
        for (URL url : Collections.list(KubeJS.class.getClassLoader().getResources("kubejs.plugins.txt"))) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; )
                    if (!line.isBlank()) plugins.add((KubeJSPlugin) Class.forName(line.strip()).getConstructor().newInstance());
            }
        }
        NeoForge.EVENT_BUS.addListener(ServerStartingEvent.class, e -> {
            serverScripts = new ScriptManager(ScriptType.SERVER, FMLPaths.GAMEDIR.get().resolve("kubejs/server_scripts"), plugins);
            serverScripts.reload();
        });
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, e -> e.getDispatcher().register(Commands.literal("kubejs")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("reload").then(Commands.literal("server_scripts").executes(c -> {
                    int loaded = serverScripts.reload();
                    c.getSource().sendSuccess(() -> Component.literal("Reloaded " + loaded + " server scripts"), false);
                    return 1;
                })))));
    }
}
