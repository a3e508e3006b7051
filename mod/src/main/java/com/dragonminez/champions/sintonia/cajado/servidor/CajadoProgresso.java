package com.dragonminez.champions.sintonia.cajado.servidor;

import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.sintonia.cajado.CajadoIds;
import com.dragonminez.champions.sintonia.cajado.NotaExame;
import com.dragonminez.champions.sintonia.cajado.medida.NotaExercicio;
import com.dragonminez.champions.sintonia.logica.SintoniaEstado;

import java.util.Iterator;
import java.util.Map;

/**
 * Leitura e escrita do progresso do cajado nas contagens do {@link SintoniaEstado},
 * por raca e chave.
 */
public final class CajadoProgresso {

    /** chaves dos motivos da Contagem usadas pelo cajado. */
    public static final String NOTA = "nota";
    /**
     * Consecutive failures since the last win. falhou adds 1 and venceu resets it to 0.
     */
    public static final String SEGUIDAS = "seguidas";
    /** melhor percentual alcancado nas falhas desde a ultima vitoria, 0-100. */
    public static final String MELHOR_PCT = "melhor_pct";
    /**
     * Prefix for per-rule failure counts inside motivos.
     */
    public static final String FALHA = "f."; // f.<regra> = contagem de falhas da regra
    /**
     * At most this many FALHA entries stay in motivos after podar.
     */
    public static final int FALHAS_GUARDADAS = 3;

    /** Chave do pedido, que zerar nunca apaga. */
    public static final String CHAVE_PEDIDO = "cajado.pedido";

    private CajadoProgresso() {}

    /** Leitura pura, sem criar chave; null = sem registro. */
    static SintoniaEstado.Contagem ler(SintoniaEstado progresso, String chave) {
        // Never creates a key, unlike progresso.contagem, which the writers use.
        return progresso == null ? null : progresso.licoes.get(chave);
    }

    public static String chaveExercicio(RacaDivina raca, String exercicio) {
        return CajadoIds.chaveProgresso(raca, exercicio);
    }

    public static boolean exercicioFeito(SintoniaEstado progresso, RacaDivina raca, String exercicio) {
        SintoniaEstado.Contagem contagem = ler(progresso, chaveExercicio(raca, exercicio));
        return contagem != null && contagem.vitorias > 0;
    }

    /** Melhor nota guardada do exercicio; null se nunca registrado. */
    public static NotaExercicio notaExercicio(SintoniaEstado progresso, RacaDivina raca, String exercicio) {
        SintoniaEstado.Contagem contagem = ler(progresso, chaveExercicio(raca, exercicio));
        return contagem == null ? null : NotaExercicio.porValor(contagem.motivos.getOrDefault(NOTA, 0));
    }

    public static NotaExame notaExame(SintoniaEstado progresso, RacaDivina raca, int nivel) {
        SintoniaEstado.Contagem contagem = ler(progresso, CajadoIds.chaveExame(raca, nivel));
        int valor = contagem == null ? 0 : contagem.motivos.getOrDefault(NOTA, 0);
        // Stored as ordinal + 1. Both 0 (absent) and out-of-range values read as null.
        return valor < 1 || valor > NotaExame.values().length ? null : NotaExame.values()[valor - 1];
    }

    /** Nivel da raca = quantos exames seguidos, a partir do 1, ja tem nota (no maximo 3). */
    public static int nivel(SintoniaEstado progresso, RacaDivina raca) {
        int nivel = 0;
        // Stops at the first gap. With levels 1 and 3 graded but not 2, the result is 1.
        while (nivel < 3 && notaExame(progresso, raca, nivel + 1) != null) {
            nivel++;
        }
        return nivel;
    }

    /** Os tres exercicios do nivel ja foram vencidos? */
    public static boolean exerciciosDoNivel(SintoniaEstado progresso, RacaDivina raca, int nivel) {
        for (int i = 1; i <= 3; i++) {
            // Exercise ids follow "<level>_<i>", e.g. "2_3".
            if (!exercicioFeito(progresso, raca, nivel + "_" + i)) {
                return false;
            }
        }
        return true;
    }

    public static int seguidas(SintoniaEstado.Contagem contagem) {
        return contagem == null ? 0 : contagem.motivos.getOrDefault(SEGUIDAS, 0);
    }

    public static long esperaAte(SintoniaEstado progresso, String chave) {
        SintoniaEstado.Contagem contagem = ler(progresso, chave);
        return contagem == null ? 0L : contagem.esperaAte;
    }

    /** Quantos exercicios base tem nota S. */
    public static int notasS(SintoniaEstado progresso, RacaDivina raca) {
        int total = 0;
        for (String exercicio : CajadoIds.exerciciosBase()) {
            if (notaExercicio(progresso, raca, exercicio) == NotaExercicio.S) {
                total++;
            }
        }
        return total;
    }

    /** Conta uma tentativa. */
    public static void tentou(SintoniaEstado progresso, String chave) {
        progresso.contagem(chave).tentativas++;
    }

    /** Registra a vitoria: zera a sequencia de falhas e o melhor percentual. */
    public static boolean venceu(SintoniaEstado progresso, String chave, int nota, double segundos) {
        SintoniaEstado.Contagem contagem = progresso.contagem(chave);
        contagem.vitorias++;
        contagem.motivos.put(SEGUIDAS, 0);
        contagem.motivos.remove(MELHOR_PCT);
        // guarda so a melhor nota.
        int antes = contagem.motivos.getOrDefault(NOTA, 0);
        // Only a higher value replaces the stored grade. A worse run still counts as a victory.
        if (nota > antes) {
            contagem.motivos.put(NOTA, nota);
        }
        // guarda o menor tempo, arredondado a decimos de segundo.
        if (segundos > 0.0 && (contagem.melhor <= 0.0 || segundos < contagem.melhor)) {
            contagem.melhor = Math.round(segundos * 10.0) / 10.0;
        }
        return nota > antes; // a nota melhorou?
    }

    /**
     * Registra a falha: soma a sequencia, guarda o melhor percentual alcancado, conta a
     * regra que falhou (so as mais frequentes ficam) e estende a espera.
     */
    public static void falhou(SintoniaEstado progresso, String chave, String regra, double pioreDaVida, long esperaAte) {
        SintoniaEstado.Contagem contagem = progresso.contagem(chave);
        contagem.falhas++;
        contagem.motivos.merge(SEGUIDAS, 1, Integer::sum);
        // Clamped to 0..1 and turned into a percentage. Example: 0.876 gives 88.
        int pct = (int) Math.round(Math.max(0.0, Math.min(1.0, pioreDaVida)) * 100.0);
        if (pct > contagem.motivos.getOrDefault(MELHOR_PCT, 0)) {
            contagem.motivos.put(MELHOR_PCT, pct);
        }
        String estigma = FALHA + curto(regra);
        contagem.motivos.merge(estigma, 1, Integer::sum);
        // Pruning runs after the increment. A new rule starting at 1 can itself be the entry
        // removed.
        podar(contagem.motivos);
        // The wait is only ever extended, never shortened.
        contagem.esperaAte = Math.max(contagem.esperaAte, esperaAte);
    }

    /** Conta uma desistencia. */
    public static void desistiu(SintoniaEstado progresso, String chave) {
        progresso.contagem(chave).desistencias++;
    }

    /**
     * Concede o nivel: exercicios ainda nao vencidos ganham nota B e o exame recebe a
     * nota dada, sem tempo registrado.
     */
    public static void conceder(SintoniaEstado progresso, RacaDivina raca, int nivel, NotaExame nota) {
        for (int i = 1; i <= 3; i++) {
            String chave = chaveExercicio(raca, nivel + "_" + i);
            // Exercises already won keep their grade and time.
            if (!exercicioFeito(progresso, raca, nivel + "_" + i)) {
                venceu(progresso, chave, NotaExercicio.B.valor(), 0.0);
            }
        }
        // venceu only raises grades, so an exam with a better saved grade keeps it.
        venceu(progresso, CajadoIds.chaveExame(raca, nivel), nota.ordinal() + 1, 0.0);
    }

    /** Apaga as contagens do cajado (de uma raca, ou todas se null), exceto o pedido; devolve quantas. */
    public static int zerar(SintoniaEstado progresso, RacaDivina raca) {
        int apagadas = 0;
        // A null race matches every "cajado." key. CHAVE_PEDIDO also has that prefix, so it is
        // spared by name below.
        String prefixo = raca == null ? "cajado." : "cajado." + raca.id + ".";
        Iterator<String> it = progresso.licoes.keySet().iterator();
        while (it.hasNext()) {
            String chave = it.next();
            if (chave.startsWith(prefixo) && !chave.equals(CHAVE_PEDIDO)) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the key set.
                it.remove();
                apagadas++;
            }
        }
        return apagadas;
    }

    /** 'dir:id.junto' -> 'dir_id_junto', limpo e cortado em 40 caracteres. */
    static String curto(String regra) {
        // A null or empty rule becomes "regra".
        String base = regra == null || regra.isEmpty() ? "regra" : regra;
        int i = base.indexOf(':');
        if (i > 0) {
            // Only the first colon is replaced here. Any other character outside a-z, 0-9 and _
            // (uppercase included) becomes _ in the next step.
            base = base.substring(0, i) + "_" + base.substring(i + 1);
        }
        String limpo = base.replaceAll("[^a-z0-9_]", "_");
        // The cut keeps every key at most 40 + FALHA.length() characters.
        return limpo.length() > 40 ? limpo.substring(0, 40) : limpo;
    }

    /** So as FALHAS_GUARDADAS mais frequentes sobrevivem. */
    private static void podar(Map<String, Integer> motivos) {
        while (true) {
            String menor = null;
            int menorValor = Integer.MAX_VALUE;
            int falhas = 0;
            for (var e : motivos.entrySet()) {
                if (!e.getKey().startsWith(FALHA)) {
                    continue;
                }
                falhas++;
                // The strict < means that among equal lowest counts, the first one met in
                // iteration order is dropped.
                if (e.getValue() < menorValor) {
                    menorValor = e.getValue();
                    menor = e.getKey();
                }
            }
            // Removes the lowest count one entry at a time until no more than FALHAS_GUARDADAS
            // remain.
            if (falhas <= FALHAS_GUARDADAS || menor == null) {
                return;
            }
            motivos.remove(menor);
        }
    }
}
