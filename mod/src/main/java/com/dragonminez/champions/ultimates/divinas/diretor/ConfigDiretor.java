/*
 * Reads the director's switches from the "diretor" value of ConfigUltimatesDivinas, parsing again
 * whenever that config's snapshot object changes. It turns them into a bitmask, sent over the
 * network, for a given ultimate. A JVM property of "false", an unknown ultimate, a false "ativo"
 * or a per-ultimate switch each yield 0.
 */
package com.dragonminez.champions.ultimates.divinas.diretor;

import com.dragonminez.champions.ultimates.divinas.familias.ConfigUltimatesDivinas;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Set;

public final class ConfigDiretor {
    // Propriedade da JVM que desliga o diretor antes de qualquer chave
    public static final String JVM = "dragonminez.champions.diretorDivino";

    // Bits enviados pela rede
    public static final int ATIVO = 1;
    public static final int CAMERA = 1 << 1;
    public static final int TELA = 1 << 2;
    public static final int MUNDO = 1 << 3;
    public static final int PECAS = 1 << 4;
    public static final int PALCO = 1 << 5;
    public static final int CORPOS = 1 << 6;
    public static final int FLUIDEZ = 1 << 7;
    public static final int AOREDOR = 1 << 8;
    /**
     * All nine bits, ATIVO through AOREDOR.
     */
    public static final int TUDO = 511;

    public record Chaves(boolean ativo, boolean camera, boolean tela, boolean mundo, boolean pecas, boolean palco,
            boolean corpos, boolean fluidez, boolean aoredor, Set<String> desligadas) {
        public static final Chaves PADRAO = new Chaves(true, true, true, true, true, true, true, true, true, Set.of());
    }

    /**
     * The last parsed switches and the config snapshot they came from; chaves() compares snapshots
     * by reference.
     */
    private static volatile Chaves chaves = Chaves.PADRAO;
    private static volatile Object lidoDe;

    private ConfigDiretor() {
    }

    public static boolean desligadoNaJvm() {
        // Only "false", ignoring case and surrounding spaces, disables; an absent property counts
        // as "true".
        return "false".equalsIgnoreCase(System.getProperty(JVM, "true").trim());
    }

    public static Chaves chaves() {
        ConfigUltimatesDivinas.Valores atual = ConfigUltimatesDivinas.get();
        if (atual != lidoDe) {
            chaves = ler(ConfigUltimatesDivinas.valor("diretor"));
            lidoDe = atual;
        }
        return chaves;
    }

    // "ativo" desliga tudo; uma chave com o nome da rede desliga so ela
    public static Chaves ler(String json) {
        if (json == null || json.isBlank()) return Chaves.PADRAO;
        try {
            com.google.gson.JsonElement raiz = JsonParser.parseString(json);
            if (!raiz.isJsonObject()) return Chaves.PADRAO;
            JsonObject o = raiz.getAsJsonObject();
            java.util.Set<String> desligadas = new java.util.LinkedHashSet<>();
            for (var e : o.entrySet()) {
                String chave = e.getKey();
                // Known switch names and "_doc" are skipped, as is any key not set to boolean
                // false; for example {"raio": false} adds "raio_ultimate".
                if (java.util.Set.of("ativo", "camera", "tela", "mundo", "pecas", "palco", "corpos", "fluidez",
                        "aoredor", "_doc").contains(chave) || sim(o, chave)) continue;
                desligadas.add(chave.endsWith("_ultimate") ? chave : chave + "_ultimate");
            }
            return new Chaves(sim(o, "ativo"), sim(o, "camera"), sim(o, "tela"), sim(o, "mundo"),
                    sim(o, "pecas"), sim(o, "palco"), sim(o, "corpos"), sim(o, "fluidez"), sim(o, "aoredor"),
                    java.util.Set.copyOf(desligadas));
        } catch (RuntimeException ignorado) {
            // Any runtime failure while parsing, such as malformed JSON, falls back to all
            // switches on.
            return Chaves.PADRAO;
        }
    }

    // Só um booleano false desliga; ausente ou de outro tipo vale true
    private static boolean sim(JsonObject o, String chave) {
        com.google.gson.JsonElement valor = o.get(chave);
        return valor == null || !valor.isJsonPrimitive() || !valor.getAsJsonPrimitive().isBoolean()
                || valor.getAsBoolean();
    }

    /**
     * True exactly when paraRede is not 0, since every non-zero result includes ATIVO.
     */
    public static boolean ativo(String rede) {
        return (paraRede(rede) & ATIVO) != 0;
    }

    public static int paraRede(String rede) {
        if (desligadoNaJvm() || DiretorDivino.de(rede) == null) return 0;
        Chaves c = chaves();
        // desligadas holds only names ending in "_ultimate", so rede must carry that suffix to be
        // switched off this way. With only camera false, the result is 511 minus 2, which is 509.
        if (!c.ativo || c.desligadas.contains(rede)) return 0;
        int bits = ATIVO;
        if (c.camera) bits |= CAMERA;
        if (c.tela) bits |= TELA;
        if (c.mundo) bits |= MUNDO;
        if (c.pecas) bits |= PECAS;
        if (c.palco) bits |= PALCO;
        if (c.corpos) bits |= CORPOS;
        if (c.fluidez) bits |= FLUIDEZ;
        if (c.aoredor) bits |= AOREDOR;
        return bits;
    }
}
