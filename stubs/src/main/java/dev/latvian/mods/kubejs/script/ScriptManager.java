// Stand-in for KubeJS (scripting mod): loads the scripts of one script type.
package dev.latvian.mods.kubejs.script;

public class ScriptManager {
    public final ScriptType scriptType;

    public ScriptManager(ScriptType scriptType) { this.scriptType = scriptType; }
}
