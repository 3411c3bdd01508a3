// Stand-in for Bukkit's JavaPlugin: what the stand-in server gives a plug-in it loads, its data
// folder, its commands and its config.yml with the jar's copy as defaults.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.YamlConfiguration;

public class JavaPlugin {
    private final Logger logger = Logger.getAnonymousLogger();
    private Server server;
    private File dataFolder;
    private URLClassLoader loader;
    private Map<String, Command> commands;
    private YamlConfiguration config;

    /** Called by the server before onEnable. */
    public void init(Server server, String name, File dataFolder, URLClassLoader loader,
                     Map<String, Command> commands) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.commands = commands;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                System.out.println("[" + name + "] " + record.getLevel() + ": " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Command getCommand(String name) {
        return commands.get(name);
    }

    public Server getServer() {
        return server;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        URL resource = loader.findResource("config.yml");
        // With no config.yml in the jar this just returns, unlike Bukkit, whose saveResource
        // throws IllegalArgumentException there.
        if (file.exists() || resource == null) {
            return;
        }
        try (InputStream input = resource.openStream()) {
            dataFolder.mkdirs();
            Files.copy(input, file.toPath());
        } catch (IOException exception) {
            logger.severe("Could not save config.yml: " + exception.getMessage());
        }
    }

    public YamlConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        URL resource = loader.findResource("config.yml");
        if (resource != null) {
            try (InputStream input = resource.openStream()) {
                config.setDefaults(YamlConfiguration.loadConfiguration(input));
            } catch (IOException exception) {
                logger.severe("Could not read the default config.yml: " + exception.getMessage());
            }
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException exception) {
            logger.severe("Could not save config.yml: " + exception.getMessage());
        }
    }
}
