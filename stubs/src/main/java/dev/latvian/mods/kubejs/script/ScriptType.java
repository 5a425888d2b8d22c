// Stand-in for KubeJS (scripting mod): the script folders (startup_scripts, server_scripts, client_scripts).
package dev.latvian.mods.kubejs.script;

public enum ScriptType {
    STARTUP,
    SERVER,
    CLIENT
}
