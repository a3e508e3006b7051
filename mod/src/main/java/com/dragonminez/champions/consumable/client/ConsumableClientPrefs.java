package com.dragonminez.champions.consumable.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Preferencias de consumibles que SOLO afectan al cliente (render e input local). Archivo
 * independiente de la config común.
 */
public final class ConsumableClientPrefs {

    /** Borde de la hotbar donde cuelga la banda del HUD de consumibles. */
    public enum Side { RIGHT, LEFT, HIDDEN }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final class Values {
        String hudSide = "RIGHT";
    }

    private static Values values;

    private ConsumableClientPrefs() { }

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("consumiveis-cliente.json");
    }

    /**
     * The file is loaded once, on first use. A missing, unreadable or malformed file, or one Gson
     * parses to null (for example an empty file), leaves the defaults. The file is never reread
     * afterwards.
     */
    private static Values values() {
        if (values == null) {
            Values loaded = null;
            try {
                Path path = file();
                if (Files.exists(path)) {
                    loaded = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), Values.class);
                }
            } catch (Exception ignored) { /* corrupto o ilegible: defaults */ }
            values = loaded == null ? new Values() : loaded;
        }
        return values;
    }

    /** Lado configurado; nombre inválido en el JSON degrada a RIGHT. */
    public static Side side() {
        try {
            // String.valueOf turns a null hudSide into "null", which then falls back to RIGHT.
            // Locale.ROOT keeps the uppercasing independent of the user's locale.
            return Side.valueOf(String.valueOf(values().hudSide).trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException invalid) {
            return Side.RIGHT;
        }
    }

    /** Avanza RIGHT → LEFT → HIDDEN → RIGHT y lo persiste. */
    public static Side cycleSide() {
        Side next = switch (side()) {
            case RIGHT -> Side.LEFT;
            case LEFT -> Side.HIDDEN;
            case HIDDEN -> Side.RIGHT;
        };
        // Memory is updated before the write, so a failed save still changes the side for this
        // session.
        values().hudSide = next.name();
        try {
            Path path = file();
            // Creates the config subfolder on the first save.
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(values()), StandardCharsets.UTF_8);
        } catch (Exception ignored) { /* sin persistencia: el cambio vive el resto de la sesión */ }
        return next;
    }
}
