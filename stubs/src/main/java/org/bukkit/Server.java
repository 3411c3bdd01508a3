// Stand-in for a Bukkit server: not the game, only what a plug-in meets. It loads a plug-in by its
// plugin.yml, runs its commands and scheduled tasks, calls its event handlers for joins, quits,
// clicks, drags and sign edits, and keeps the players, one world and the registered services.
// It is also the plug-in manager, the services manager and the scheduler.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.block.Sign;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File folder;
    private final World world = new World();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final List<Command> commands = new ArrayList<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<UUID, Player> players = new HashMap<>();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    public Server(File folder) {
        this.folder = folder;
        Bukkit.server = this;
    }

    /** Adds a plug-in named Vault and registers the economy it provides. */
    public void useEconomy(Economy economy) {
        JavaPlugin vault = new JavaPlugin();
        vault.init(this, "Vault", new File(folder, "plugins/Vault"), null, Map.of());
        plugins.put("Vault", vault);
        services.put(Economy.class, economy);
    }

    /**
     * Loads the plug-in in a jar or a classes folder as a server would: plugin.yml names it, its
     * main class, its commands and its permissions. The plug-in is then enabled.
     */
    public JavaPlugin load(File source) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {source.toURI().toURL()},
            getClass().getClassLoader());
        Map<?, ?> description;
        try (InputStream input = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(input);
        }
        String name = String.valueOf(description.get("name"));
        Map<String, Command> pluginCommands = new LinkedHashMap<>();
        section(description.get("commands")).forEach((commandName, settings) -> {
            Object aliases = section(settings).get("aliases");
            Command command = new Command(String.valueOf(commandName), aliases instanceof List<?> list
                ? list.stream().map(String::valueOf).toList()
                : aliases == null ? List.of() : List.of(aliases.toString()));
            pluginCommands.put(command.getName(), command);
            commands.add(command);
        });
        section(description.get("permissions")).forEach((permission, settings) ->
            permissionDefaults.put(String.valueOf(permission), String.valueOf(section(settings).get("default"))));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(description.get("main")))
            .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name), loader, pluginCommands);
        plugins.put(name, plugin);
        plugin.onEnable();
        return plugin;
    }

    private static Map<?, ?> section(Object value) {
        return value instanceof Map<?, ?> map ? map : Map.of();
    }

    /** Disables every plug-in, the last loaded first. */
    public void stop() {
        List<JavaPlugin> loaded = new ArrayList<>(plugins.values());
        for (int index = loaded.size() - 1; index >= 0; index--) {
            loaded.get(index).onDisable();
        }
        plugins.clear();
        tasks.clear();
    }

    public Server getPluginManager() {
        return this;
    }

    public Server getServicesManager() {
        return this;
    }

    public JavaPlugin getPlugin(String name) {
        return plugins.get(name);
    }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        Object provider = services.get(service);
        return provider == null ? null : new RegisteredServiceProvider<>((T) provider);
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(method.getParameterTypes()[0], method, listener));
            }
        }
    }

    /** Hands the event to every handler that takes its class, and answers it. */
    public <T extends Event> T call(T event) {
        for (Handler handler : handlers) {
            if (handler.type() == event.getClass()) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (InvocationTargetException exception) {
                    throw new IllegalStateException(exception.getCause());
                } catch (IllegalAccessException exception) {
                    throw new IllegalStateException(exception);
                }
            }
        }
        return event;
    }

    public void runTask(JavaPlugin plugin, Runnable task) {
        runTaskTimer(plugin, task, 1L, 0L);
    }

    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        runTaskTimer(plugin, task, delay, 0L);
    }

    /** A period of 0 runs the task once. */
    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(task, currentTick + Math.max(1L, delay), period));
    }

    /** Advances the clock, 20 ticks a second, running each task when its tick comes. */
    public void tick(long count) {
        for (long step = 0; step < count; step++) {
            currentTick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (task.due > currentTick) {
                    continue;
                }
                if (task.period > 0) {
                    task.due += task.period;
                } else {
                    tasks.remove(task);
                }
                task.runnable.run();
            }
        }
    }

    /** A typed command line, with or without its slash. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        for (Command command : commands) {
            if (command.execute(sender, words[0], args)) {
                return;
            }
        }
        sender.sendMessage("Unknown command.");
    }

    /** Declared permissions follow their plugin.yml default; undeclared ones are for ops. */
    public boolean isDefaultPermission(String permission, boolean op) {
        return switch (permissionDefaults.getOrDefault(permission, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    /** The player of that name, known from now on whether online or not. */
    public Player player(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return players.computeIfAbsent(id, ignored -> new Player(this, id, name, new Location(world, 0.5, 64, 0.5)));
    }

    public Player join(String name) {
        Player player = player(name);
        online.put(player.getUniqueId(), player);
        call(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String name) {
        Player player = player(name);
        call(new PlayerQuitEvent(player));
        player.closeInventory();
        player.openSign(null);
        online.remove(player.getUniqueId());
    }

    /** An online player, else null. */
    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        return players.containsKey(id) ? players.get(id) : new OfflinePlayer(id, null);
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public World getWorld() {
        return world;
    }

    /** A click on a raw slot of the player's open screen; answers whether it was cancelled. */
    public boolean click(Player player, int rawSlot) {
        Inventory top = player.getOpenInventory();
        return top != null && call(new InventoryClickEvent(new InventoryView(top), player, rawSlot)).isCancelled();
    }

    /** A drag over the player's open screen; answers whether it was cancelled. */
    public boolean drag(Player player) {
        Inventory top = player.getOpenInventory();
        return top != null && call(new InventoryDragEvent(new InventoryView(top), player)).isCancelled();
    }

    /** The player submits the sign being edited with up to four lines. */
    public void sign(Player player, String... lines) {
        Sign sign = player.getEditingSign();
        if (sign == null) {
            return;
        }
        player.openSign(null);
        String[] typed = {"", "", "", ""};
        System.arraycopy(lines, 0, typed, 0, Math.min(4, lines.length));
        if (!call(new SignChangeEvent(sign.getBlock(), player, typed)).isCancelled()) {
            for (int index = 0; index < typed.length; index++) {
                sign.setLine(index, typed[index]);
            }
            sign.update(false, false);
        }
    }

    private record Handler(Class<?> type, Method method, Listener listener) {
    }

    private static final class Task {
        private final Runnable runnable;
        private final long period;
        private long due;

        private Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }
    }
}
