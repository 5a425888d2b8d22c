// Stand-in for KubeJS (scripting mod): names a plugin makes visible to the scripts of one type.
package dev.latvian.mods.kubejs.script;

public interface BindingRegistry {
    ScriptType type();

    void add(String name, Object value);
}
