package com.peldalin.kubejs;

import com.peldalin.ScriptedCommands;

import dev.latvian.mods.kubejs.plugin.KubeJSPlugin;
import dev.latvian.mods.kubejs.script.BindingRegistry;
import dev.latvian.mods.kubejs.script.ScriptManager;
import dev.latvian.mods.kubejs.script.ScriptType;

/**
 * Plugin that wires the PeldaLin scripted-command API into KubeJS server scripts.
 */
@SuppressWarnings("UnstableApiUsage")
public class PeldaLinKubeJSPlugin implements KubeJSPlugin {

    @Override
    public void beforeScriptsLoaded(ScriptManager manager) {
        // Clearing only for server scripts, before they load, means a reload starts without
        // commands registered by the previous run.
        if (manager.scriptType == ScriptType.SERVER) {
            ScriptedCommands.clear();
        }
    }

    @Override
    public void registerBindings(BindingRegistry bindings) {
        // Binding is skipped for other script types, so "PeldaLin" exists only in server_scripts.
        if (bindings.type() == ScriptType.SERVER) {
            // Registra il binding "PeldaLin" accessibile nei server_scripts
            bindings.add("PeldaLin", ScriptedCommands.Api.INSTANCE);
        }
    }
}
