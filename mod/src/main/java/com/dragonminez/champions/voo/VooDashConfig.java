/*
 * Keeps the flight-dash settings as one shared Valores snapshot, loaded lazily from a JSON file
 * under the config directory's dragonminez folder. get loads on first use, with double-checked
 * locking over volatile fields, and usar replaces the snapshot directly. carregar reads and
 * normalizes the file and rewrites it when normalization changed it. It falls back to defaults
 * when FML paths are unavailable or the file cannot be read or parsed. normalizado clamps each
 * number to a fixed range and resets non-finite ones to defaults.
 */
package com.dragonminez.champions.voo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

public final class VooDashConfig {

    private VooDashConfig() {}

    public static final int SCHEMA = 1;

    public static final String ARQUIVO = "champions_flight_dash.json";

    public static final double KI_PADRAO = 0.12;

    public static final double FORCA_PADRAO = 1.35;

    public static final double ESCALA_PADRAO = 1.0;

    public static final class Valores {
        public int schemaVersion = SCHEMA;

        public boolean dashEnabled = true;

        public double dashKiCostPct = KI_PADRAO;

        public double combatDashForce = FORCA_PADRAO;

        public double searchDashDistanceScale = ESCALA_PADRAO;

        public Valores normalizado() {
            schemaVersion = SCHEMA;
            // Example: a ki cost of 1.5 becomes 1.0, and NaN becomes 0.12.
            dashKiCostPct = faixa(dashKiCostPct, 0.0, 1.0, KI_PADRAO);
            combatDashForce = faixa(combatDashForce, 0.25, 3.0, FORCA_PADRAO);
            searchDashDistanceScale = faixa(searchDashDistanceScale, 0.25, 2.0, ESCALA_PADRAO);
            return this;
        }

        /**
         * schemaVersion is not copied because normalizado resets it to SCHEMA.
         */
        public Valores copia() {
            Valores v = new Valores();
            v.dashEnabled = dashEnabled;
            v.dashKiCostPct = dashKiCostPct;
            v.combatDashForce = combatDashForce;
            v.searchDashDistanceScale = searchDashDistanceScale;
            return v.normalizado();
        }
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private static final Logger LOG = LogUtils.getLogger();

    /**
     * volatile lets threads that skip the lock in get see a fully assigned snapshot.
     */
    private static volatile Valores valores = new Valores().normalizado();

    private static volatile boolean carregado;

    public static Valores get() {
        if (!carregado) {
            synchronized (VooDashConfig.class) {
                if (!carregado) {
                    carregar();
                }
            }
        }
        return valores;
    }

    public static synchronized void usar(Valores v) {
        // A copy is stored, so later edits to the caller's object do not reach the shared
        // snapshot; null gives defaults. Setting carregado keeps get from loading the file over
        // it.
        valores = (v == null ? new Valores() : v.copia()).normalizado();
        carregado = true;
    }

    public static synchronized void carregar() {
        Path path;
        try {
            path = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve(ARQUIVO);
        } catch (RuntimeException semFml) {
            valores = new Valores().normalizado();
            carregado = true;
            return;
        }
        try {
            Files.createDirectories(path.getParent());
            if (Files.exists(path)) {
                String json = Files.readString(path, StandardCharsets.UTF_8);
                Valores lido = deJson(json);
                valores = lido;
                // Rewrite the file only when normalization changed its content.
                if (!GSON.toJson(lido).equals(json.replace("\r\n", "\n").trim())) {
                    // A failed write lands in the catch below and replaces the values just read
                    // with defaults.
                    Files.writeString(path, GSON.toJson(lido), StandardCharsets.UTF_8);
                }
            } else {
                valores = new Valores().normalizado();
                Files.writeString(path, GSON.toJson(valores), StandardCharsets.UTF_8);
            }
        } catch (Exception quebrado) {
            LOG.warn("[Voo] {} invalid ({}); using the defaults", ARQUIVO, quebrado.toString());
            valores = new Valores().normalizado();
        }
        // carregado is set even after a failure, so a broken file is not re-read on every get.
        carregado = true;
    }

    public static synchronized void salvar() {
        try {
            Path path = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve(ARQUIVO);
            Files.createDirectories(path.getParent());
            // get may trigger a load first, and that load can itself write the file.
            Files.writeString(path, GSON.toJson(get()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOG.warn("[Voo] could not write {}: {}", ARQUIVO, e.toString());
        }
    }

    public static Valores deJson(String json) {
        try {
            Valores v = GSON.fromJson(json, Valores.class);
            // Gson returns null for empty input, which becomes defaults. Fields missing from the
            // JSON keep their initializer values.
            return (v == null ? new Valores() : v).normalizado();
        } catch (JsonSyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String paraJson(Valores v) {
        return GSON.toJson(v);
    }

    static double faixa(double v, double min, double max, double padrao) {
        // NaN or infinity returns padrao; otherwise v is clamped into [min, max].
        return Double.isFinite(v) ? Math.max(min, Math.min(max, v)) : padrao;
    }
}
