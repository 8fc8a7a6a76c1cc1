// The host's part of the ICDx platform, which can't be had here: it builds each module's Settings from a JSON
// file, gives each module a home directory, joins the modules by queues, calls init(), prints each message that
// comes out of the last module as one JSON line, and calls shutdown() on every module when the app ends.
//
//   java -cp target/icdx-1.0-jar-with-dependencies.jar examples/Host.java APP.json
//
// APP.json: {"home": "DIR", "modules": [{"class": "...", "settings": {...}}, ...]}. In the order given, a module
// whose constructor takes a Source reads the queue that the module before it puts on (its Sink).
package examples;

import com.lanretro.lib.app.Module;
import com.lanretro.lib.app.SimpleModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleSettings;
import com.lanretro.lib.queue.Pipe;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Files;
import com.lanretro.lib.util.Json;

import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Host {
    public final List<Module> modules = new ArrayList<>();
    /** Where messages enter the first module, when it takes a Source. */
    public final Pipe<Message> in = new Pipe<>();
    /** Where the messages of the last module come out, or null when the last module sends them out itself. */
    public final Pipe<Message> out;

    public Host(Map<String, Object> app) throws Exception {
        Path home = Paths.get((String) app.getOrDefault("home", "home"));
        Pipe<Message> queue = in;
        for (Map<String, Object> module : Message.<List<Map<String, Object>>>cast(app.get("modules"))) {
            Class<?> type = Class.forName((String) module.get("class"));
            Map<String, Object> map = new LinkedHashMap<>(Message.cast(module.getOrDefault("settings", new LinkedHashMap<>())));
            Path dir = home.resolve((String) map.getOrDefault("name", type.getSimpleName()));
            java.nio.file.Files.createDirectories(dir);
            map.put(SimpleSettings.HOME, dir.toString());
            Constructor<?> constructor = type.getConstructors()[0];
            Class<?>[] parameters = constructor.getParameterTypes();
            Object[] args = new Object[parameters.length];
            for (int i = 0; i < args.length; i++) {
                if (parameters[i] == Settings.class) {
                    args[i] = new SimpleSettings(map);
                } else if (parameters[i] == Source.class) {
                    args[i] = queue;
                    queue = null;
                } else if (parameters[i] == Sink.class) {
                    args[i] = queue = new Pipe<>();
                }
            }
            modules.add((Module) constructor.newInstance(args));
        }
        out = queue;
        for (Module module : modules) {
            module.init();
        }
    }

    public void shutdown() {
        modules.forEach(Module::shutdown);
    }

    public static void main(String[] args) throws Exception {
        Host host = new Host(Message.cast(Files.readJson(Paths.get(args[0]))));
        Runtime.getRuntime().addShutdownHook(new Thread(host::shutdown));
        if (host.out == null) {
            Thread.currentThread().join();
        }
        for (Message message = host.out.take(); message != null && message != SimpleModule.SHUTDOWN; message = host.out.take()) {
            System.out.println(Json.toString(message.toMap()));
        }
    }
}
