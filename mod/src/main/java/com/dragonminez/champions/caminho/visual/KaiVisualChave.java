/*
 * Decides whether each Kaioshin visual effect is enabled, from a properties file under config that
 * is loaded on first use and cached. A JVM system property overrides the file for any single key.
 * The master key "tudo" gates every effect. recarregar drops the cache so the next check rereads
 * the file.
 */
package com.dragonminez.champions.caminho.visual;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public final class KaiVisualChave {

    private KaiVisualChave() {}

    public static final String[] EFEITOS = {
            "bencao", "barreira", "restaurar", "cura", "prova", "sementeBlocos", "promocao"};

    private static volatile Properties props;

    /**
     * The double-checked read of the volatile field needs no lock. Two threads racing here may
     * both load the file, and the last write wins. A missing or unreadable file leaves an empty
     * set, so every effect then counts as enabled.
     */
    private static Properties props() {
        Properties p = props;
        if (p != null) return p;
        p = new Properties();
        try {
            Path f = Path.of("config", "dragonminez", "caminho", "visual_kaioshin.properties");
            if (Files.isRegularFile(f)) {
                try (Reader r = Files.newBufferedReader(f)) {
                    p.load(r);
                }
            }
        } catch (Exception ignored) {
        }
        props = p;
        return p;
    }

    public static void recarregar() {
        props = null;
    }

    public static boolean ligado(String efeito) {
        if (!valor("dragonminez.visual.kaioshin", "tudo")) {
            return false;
        }
        // A null effect checks only the master switch.
        return efeito == null || valor("dragonminez.visual.kaioshin." + efeito, efeito);
    }

    // System property wins over the config file; anything other than "false" counts as enabled.
    private static boolean valor(String prop, String chave) {
        String s = System.getProperty(prop);
        if (s == null) s = props().getProperty(chave);
        return s == null || !s.trim().equalsIgnoreCase("false");
    }
}
