package com.dragonminez.champions.planet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Loads and saves the planet's JSON files under {@code config/dragonminez/}.
 *
 * <ul>
 *   <li>A missing file is written with the default values and those values are used.</li>
 *   <li>A file that cannot be read or parsed falls back to the defaults and reports the
 *       file name and the error.</li>
 * </ul>
 */
public final class PlanetJson {

    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Volatile, so a directory set on one thread is seen by later dir() calls on other threads.
     */
    private static volatile Path override;

    private PlanetJson() {}

    /** Point the loader at another directory. {@code null} restores the default one. */
    public static void directory(Path directory) {
        override = directory;
    }

    /** The {@code config/dragonminez/} directory, creating it on first use. */
    public static Path dir() {
        Path dir = override != null ? override : FMLPaths.CONFIGDIR.get().resolve("dragonminez");
        // A failure to create the directory is swallowed. The path is still returned, and the
        // problem surfaces later as a load or save error.
        try { Files.createDirectories(dir); } catch (Exception ignored) {}
        return dir;
    }

    /** A loaded value and the load error, or {@code null} if there was none. */
    public record Loaded<T>(T value, String error) {
        public boolean ok() { return error == null; }
    }

    /** Load a file as {@code type}, writing {@code defaults.get()} when it does not exist. */
    public static <T> Loaded<T> load(String name, Class<T> type, Supplier<T> defaults) {
        Path path = dir().resolve(name);
        try {
            // If writing the defaults fails, the catch calls defaults.get() again and reports the
            // file, so the supplier may run twice.
            if (!Files.exists(path)) {
                T fresh = defaults.get();
                Files.writeString(path, GSON.toJson(fresh), StandardCharsets.UTF_8);
                return new Loaded<>(fresh, null);
            }
            T parsed = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), type);
            // An empty file parses to null. The defaults are then used with no error, and the file
            // is not rewritten.
            return new Loaded<>(parsed == null ? defaults.get() : parsed, null);
        } catch (Exception broken) {
            // Fall back to the defaults and report the file.
            return new Loaded<>(defaults.get(), name + ": " + broken.getMessage());
        }
    }

    /** Write a value as pretty JSON. */
    public static void save(String name, Object value) {
        try {
            Files.writeString(dir().resolve(name), GSON.toJson(value), StandardCharsets.UTF_8);
        } catch (Exception failure) {
            // save never throws; a failed write only prints to standard error.
            System.err.println("[DMZ] Could not write " + name + ": " + failure.getMessage());
        }
    }

    /** Parse arbitrary JSON into the generic tree. */
    public static JsonElement parse(String text) {
        return JsonParser.parseString(text);
    }
}
