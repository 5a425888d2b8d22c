// Stand-in for KubeJS (scripting mod): the hooks a plugin gets before scripts load and to add bindings.
package dev.latvian.mods.kubejs.plugin;

import dev.latvian.mods.kubejs.script.BindingRegistry;
import dev.latvian.mods.kubejs.script.ScriptManager;

public interface KubeJSPlugin {
    default void beforeScriptsLoaded(ScriptManager manager) {}

    default void registerBindings(BindingRegistry bindings) {}
}
