// Stand-in for KubeJS (scripting mod): loads the scripts of one script type.
package dev.latvian.mods.kubejs.script;

import dev.latvian.mods.kubejs.plugin.KubeJSPlugin;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ScriptManager {
    public final ScriptType scriptType;
    private final Path folder;
    private final List<KubeJSPlugin> plugins;

    public ScriptManager(ScriptType scriptType, Path folder, List<KubeJSPlugin> plugins) {
        this.scriptType = scriptType;
        this.folder = folder;
        this.plugins = plugins;
    }

    /**
     * The plugins' hooks, then every .js file of the folder in name order, all in one scope so
     * scripts see each other's globals. A broken script is reported and the others still load;
     * returns how many loaded.
     */
    public int reload() {
        plugins.forEach(p -> p.beforeScriptsLoaded(this));
        List<Path> files;
        try {
            Files.createDirectories(folder);
            try (Stream<Path> s = Files.list(folder)) {
                files = s.filter(f -> f.toString().endsWith(".js")).sorted().toList();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        int loaded = 0;
        try (Context cx = Context.enter()) {
            cx.setLanguageVersion(Context.VERSION_ES6);
            Scriptable scope = cx.initStandardObjects();
            BindingRegistry bindings = new BindingRegistry() {
                @Override public ScriptType type() { return scriptType; }

                @Override public void add(String name, Object value) {
                    ScriptableObject.putProperty(scope, name, Context.javaToJS(value, scope));
                }
            };
            plugins.forEach(p -> p.registerBindings(bindings));
            for (Path f : files) {
                try (Reader r = Files.newBufferedReader(f)) {
                    cx.evaluateReader(scope, r, folder.getFileName() + "/" + f.getFileName(), 1, null);
                    loaded++;
                } catch (IOException | RhinoException e) {
                    System.out.println("[kubejs] " + f.getFileName() + ": " + e.getMessage());
                }
            }
        }
        System.out.println("[kubejs] " + folder.getFileName() + ": loaded " + loaded + "/" + files.size() + " scripts");
        return loaded;
    }
}
