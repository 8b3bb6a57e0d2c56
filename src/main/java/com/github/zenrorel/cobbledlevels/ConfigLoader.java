package com.github.zenrorel.cobbledlevels;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ConfigLoader {

    /**
     * Cached after the first call, so later edits to the file are not read again during this run.
     */
    private static CobbledLevelsConfig config;

    /** Set when the file could not be read, so the defaults used in its place are not written over it. */
    private static boolean loadFailed;

    public static CobbledLevelsConfig loadConfig() {
        if (config == null) {
            // Path to config/cobbledlevels.json
            Path configFilePath = Paths.get("config", "cobbledlevels.json");
            File configFile = configFilePath.toFile();

            // Ensure the directory Structure exists
            if (!configFile.getParentFile().exists()) {
                boolean dirCreated = configFile.getParentFile().mkdirs();
                // If creation fails, writing the default file fails too, and loading then falls
                // back to defaults.
                if (dirCreated) {
                    System.out.println("Created config directory.");
                }
            }

            if (!configFile.exists()) {
                createDefaultConfig(configFile);
            }

            config = loadConfigFromFile(configFilePath);
            // Rewrites the file from the loaded object, so fields absent from the JSON are added
            // with their default values. This must follow the assignment above, since saveConfig
            // writes the static field. A file that could not be read is left for the user to mend.
            if (!loadFailed) saveConfig(configFile); // Save the updated config
        }

        return config;
    }

    // Load config from file
    private static CobbledLevelsConfig loadConfigFromFile(Path path) {
        try (FileReader reader = new FileReader(path.toFile())) {
            Gson gson = new Gson();
            // Fields missing from the JSON keep the values set by the no-arg constructor.
            CobbledLevelsConfig loaded = gson.fromJson(reader, CobbledLevelsConfig.class);
            // An empty file yields null; fall back to defaults
            return loaded != null ? loaded : new CobbledLevelsConfig();
        } catch (JsonParseException | IOException e) {
            loadFailed = true;
            System.out.println("Error loading config from file: " + path + ", using default values.");
            e.printStackTrace();
            return new CobbledLevelsConfig();
        }
    }

    // Create default config if it doesn't exist
    private static void createDefaultConfig(File configFile) {
        try (FileWriter writer = new FileWriter(configFile)) {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            CobbledLevelsConfig defaultConfig = new CobbledLevelsConfig();
            gson.toJson(defaultConfig, writer);
            System.out.println("Created default config file: " + configFile.getPath());
        } catch (IOException e) {
            System.out.println("Failed to create default config file: " + configFile.getPath());
            e.printStackTrace();
        }
    }

    // Save updated config
    private static void saveConfig(File configFile) {
        try (FileWriter writer = new FileWriter(configFile)) {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            gson.toJson(config, writer);
            System.out.println("Config file updated with new fields.");
        } catch (IOException e) {
            System.out.println("Failed to update config file.");
            e.printStackTrace();
        }
    }
}
