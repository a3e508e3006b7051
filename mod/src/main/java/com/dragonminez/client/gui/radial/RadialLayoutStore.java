package com.dragonminez.client.gui.radial;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The order the player gives each utility-menu category, by category key, as lists of entry
 * order keys; kept in config/dragonminez/radial_layout.json.
 */
public final class RadialLayoutStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Map<String, List<String>> ORDERS = new LinkedHashMap<>();
    private static boolean loaded;

    private RadialLayoutStore() {
    }

    static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("radial_layout.json");
    }

    public static synchronized void setOrder(String category, List<String> keys) {
        load();
        if (category != null && keys != null) {
            ORDERS.put(category, new ArrayList<>(keys));
        }
    }

    public static synchronized List<String> getOrder(String category) {
        load();
        List<String> order = ORDERS.get(category);
        return order == null ? List.of() : List.copyOf(order);
    }

    /**
     * The entries sorted by the saved order of the category: known keys first in saved order,
     * the rest after them in their own order.
     */
    public static <T> List<T> sorted(String category, List<T> entries, Function<T, String> key) {
        List<String> order = getOrder(category);
        List<T> out = new ArrayList<>(entries);
        out.sort(Comparator.comparingInt(e -> {
            int i = order.indexOf(key.apply(e));
            return i < 0 ? Integer.MAX_VALUE : i;
        }));
        return out;
    }

    public static synchronized void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        Path file = file();
        if (!Files.isRegularFile(file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Map<String, List<String>> read = GSON.fromJson(reader, new TypeToken<Map<String, List<String>>>() { }.getType());
            if (read != null) {
                ORDERS.putAll(read);
            }
        } catch (IOException | RuntimeException e) {
            ORDERS.clear();
        }
    }

    public static synchronized void save() {
        Path file = file();
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(ORDERS, writer);
            }
        } catch (IOException e) {
            // The order stays in memory for this session.
        }
    }

    /** Forgets everything in memory (the file is kept). */
    static synchronized void reset() {
        ORDERS.clear();
        loaded = false;
    }
}
