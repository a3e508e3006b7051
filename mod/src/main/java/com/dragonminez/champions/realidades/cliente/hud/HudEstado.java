/*
 * Holds the client HUD state as public fields that other code writes and reads directly, with
 * nested value types for prototype and partner entries. It adds a queue check based on fase and
 * filaPos, and a static level lookup that parses a bundled JSON catalog once and shares the cached
 * map with every caller.
 */
package com.dragonminez.champions.realidades.cliente.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Estado do HUD no cliente. Mutavel. */
public final class HudEstado {

    public long agora;
    public boolean reduzido;
    public long entradaEm = -10_000L;
    public int fase;
    public String rota = "maquina";
    public int pos = 1;
    public String realidadeId = "";
    public String tituloChave = "";
    public boolean errante;
    public boolean verdadeiro;
    public boolean fim;
    /**
     * The array is final, so its length stays at 6 and only its entries change.
     */
    public final boolean[] errantes = new boolean[6];
    public int sala = 1;
    public int salasTotal = 3;
    public String tipoSala = "confronto";
    public long tempoMs;
    public boolean relogio = true;

    public long recordeMs = -1;
    public int vidas = 3;
    public int vidasMax = 3;
    public long vestigiosMostra;
    public long vestigiosGanho;
    /** {@code -1} = sem ganho registrado. */
    public long vestigiosSubiuEm = -1L;

    public String regraId = "";
    public float regraMedidor = -1f;
    public long regraProxima;
    public boolean placaRegra;

    /**
     * Final list: code that refreshes it must clear and refill it, because the reference cannot be
     * replaced.
     */
    public final List<Proto> prototipos = new ArrayList<>();
    public boolean dupla;
    public boolean assistida;
    public boolean atalho;
    public boolean divergencia;
    public boolean protegido;
    public boolean reconectando;
    /** Id da divergencia ativa ({@code ""} fora dela). */
    public String divergenciaId = "";
    public int filaPos;

    public final List<Parceiro> parceiros = new ArrayList<>();
    public float chefeVida = -1f;
    public String chefeNomeChave = "";

    public final List<HudAvisos.Aviso> avisos = new ArrayList<>();
    /** {@code -1} = sem queda registrada. */
    public long quedaEm = -1L;
    public int quedaVidas;
    /** {@code -1} = desconhecido. */
    public long protegidoDesde = -1L;
    /** {@code -1} = desconhecido. */
    public long protegidoAte = -1L;

    /** Prototipo exibido na barra. */
    public static final class Proto {
        public final String id;
        public final int mk;
        public final int nivel;
        /** {@code -1} = sem lampejo. */
        public long lampejoEm = -1L;
        public String acao = "";

        public Proto(String id, int mk, int nivel) {
            this.id = id;
            this.mk = mk;
            this.nivel = nivel;
        }
    }

    /** Aliado exibido no HUD; nome nulo vira {@code ""}. */
    public static final class Parceiro {
        public final UUID uuid;
        public final String nome;
        public final float vida;
        public final int vidas;
        /** {@code -1} = nao caiu. */
        public long caiuEm = -1L;

        public Parceiro(UUID uuid, String nome, float vida, int vidas) {
            this.uuid = uuid;
            this.nome = nome == null ? "" : nome;
            this.vida = vida;
            this.vidas = vidas;
        }
    }

    /** {@code true} na fase 1, ou na fase 0 com {@code filaPos > 0}. */
    public boolean naFila() { return fase == 1 || (fase == 0 && filaPos > 0); }

    /** Nivel (1..4) de um prototipo, lido do catalogo embutido. Catalogo lazy e cacheado; id desconhecido = 1. */
    private static volatile java.util.Map<String, Integer> niveis;

    /**
     * The first call builds the map and later calls reuse the cached one. If two threads see null
     * at the same time, each builds an equal map and the last write wins.
     */
    public static int nivel(String id) {
        java.util.Map<String, Integer> n = niveis;
        if (n == null) {
            n = new java.util.HashMap<>();
            // If the resource is absent, the stream is null and the map stays empty, so every id
            // resolves to 1.
            try (java.io.InputStream in = HudEstado.class
                    .getResourceAsStream("/data/dragonminez/realidades/prototipos.json")) {
                if (in != null) {
                    for (com.google.gson.JsonElement el : com.google.gson.JsonParser
                            .parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8))
                            .getAsJsonObject().getAsJsonArray("prototipos")) {
                        com.google.gson.JsonObject o = el.getAsJsonObject();
                        if (o.has("id")) {
                            // If an id appears twice, the later entry overwrites the earlier one,
                            // and an entry without "nivel" stores 1.
                            n.put(o.get("id").getAsString(),
                                    o.has("nivel") ? o.get("nivel").getAsInt() : 1);
                        }
                    }
                }
            } catch (Exception ignored) {
                // catalogo ilegivel = todo mundo nivel 1
            }
            // The map is cached even when it is empty or only partly filled after a parse failure,
            // so the catalog is never read again.
            niveis = n;
        }
        // Stored values are clamped to 1..4. A stored 7 returns 4, a stored 0 returns 1, and an
        // unknown id returns 1.
        return Math.max(1, Math.min(4, n.getOrDefault(id, 1)));
    }
}
