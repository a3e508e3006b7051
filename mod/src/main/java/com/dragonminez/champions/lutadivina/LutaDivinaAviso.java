package com.dragonminez.champions.lutadivina;

import com.mojang.logging.LogUtils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pontos onde o erro é engolido, mas não em silêncio: a primeira ocorrência
 * de cada ponto+causa vira um warn no log (ponto + exceção). Dedup por
 * ponto+causa num conjunto concorrente.
 */
public final class LutaDivinaAviso {
    private LutaDivinaAviso() {}

    /** Teto de pontos distintos (origem+causa) que chegam a avisar; depois
     *  dele, nenhum aviso novo. */
    static final int MAX = 16;
    private static final Set<String> VISTOS =
            ConcurrentHashMap.newKeySet();

    /** Tenta avisar; {@code true} na 1ª ocorrência de cada ponto+causa, até
     *  {@link #MAX} pontos — as vezes seguintes são silenciosas. */
    public static boolean uma(String origem, Throwable erro) {
        // A null error logs nothing and takes no slot.
        if (erro == null) return false;
        // The key uses erro.toString(), which is class plus message. The same exception type with
        // a different message counts as a separate point.
        final String chave = origem + " | " + erro;
        // The size check comes before add, so once MAX keys are stored no new key is added. Keys
        // already stored fail add, so they stay silent too.
        if (VISTOS.size() >= MAX || !VISTOS.add(chave)) return false;
        try {
            LogUtils.getLogger()
                    .warn("[LD] {} falhou (a forma divina cai no soco de sempre): {}",
                            origem, erro.toString(), erro);
        } catch (Throwable ignorado) {}
        return true;
    }

    /** Registra no boot o que foi lido; warn quando não há nenhum estilo nas armas. */
    static void boot(LutaDivinaDados dados) {
        final String linha = linhaDeBoot(dados);
        try {
            // This uses the same empty test as linhaDeBoot, so the warn level always goes with the
            // "nenhum estilo" text.
            if (dados == null || dados.estilosArmas.entrySet().isEmpty()) {
                LogUtils.getLogger().warn(linha);
            } else {
                LogUtils.getLogger().info(linha);
            }
        } catch (Throwable ignorado) {}
    }

    /** Puro. */
    static String linhaDeBoot(LutaDivinaDados dados) {
        if (dados == null || dados.estilosArmas.entrySet().isEmpty()) {
            return "[LD] dados: nenhum estilo divino (data/dragonminez/luta_divina/ não foi lido): toda forma luta no soco de sempre";
        }
        return "[LD] dados: " + dados.formas.size() + " formas, "
                + dados.estilosArmas.size() + " estilos nas armas, "
                + dados.clipes.size() + " clipes";
    }

    /** Esquece os pontos já avisados. */
    static void esquecer() { VISTOS.clear(); }
}
