package com.dragonminez.champions.bosses.vigilia;

import java.util.List;
import java.util.Locale;

/**
 * A casca PURA do comando de prova (sem Forge): parse dos argumentos do {@code /admvigilia}, recusando
 * entradas inválidas (golpe errado, fase fora de 1..4, flag desligada), e textos de ajuda e de motivo.
 */
public final class VigiliaProvaArgs {

    private VigiliaProvaArgs() {}

    /** Propriedade de sistema que LIGA o comando: ausente/outra coisa = gancho desligado. */
    public static final String PROPRIEDADE = "dragonminez.champions.vigilia.prova";

    /** Os golpes disparáveis à mão ("lamina" sozinho aponta a direita). */
    public static final List<String> GOLPES = List.of(
            "lamina_d", "lamina_e", "lagrimas", "varredura", "clarao", "marcado", "olhar_total");

    /** Virada de fase: abaixo de 72/44/18%. */
    public static final double[] VIRADAS = {0.72, 0.44, 0.18};

    /** Prazo (ms) de espera por um golpe. */
    public static final long PRAZO_GOLPE_MS = 10_000;

    public static boolean ligada(String valor) {
        // null, blank or any value other than "true" (any case, ignoring spaces) leaves the hook
        // off.
        return valor != null && valor.trim().equalsIgnoreCase("true");
    }

    /** "1".."4" para o índice 0..3 da fase; -1 fora da faixa. */
    public static int fase(String texto) {
        if (texto == null) return -1;
        try {
            int n = Integer.parseInt(texto.trim());
            return (n >= 1 && n <= 4) ? n - 1 : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** "lamina" sozinho aponta a lâmina da DIREITA; o resto é o nome da lista ou null. */
    public static String golpe(String nome) {
        if (nome == null) return null;
        // Locale.ROOT keeps the lowercasing the same on any machine, independent of its language
        // settings.
        String n = nome.trim().toLowerCase(Locale.ROOT);
        if (n.equals("lamina")) return "lamina_d";
        return GOLPES.contains(n) ? n : null;
    }

    /**
     * Alvo da barra: 1% abaixo da virada da fase atual, mais 1% por habilidade, sem descer abaixo da
     * próxima virada (+0.5%) ou de 2% na última fase. Fase fora da faixa dá 1.
     */
    public static double alvoBarra(int faseAtual, int habilidades, double[] viradas) {
        if (faseAtual < 0 || faseAtual >= viradas.length) return 1;
        // For example, phase 0 with 2 skills gives chao = 0.72-0.01-0.02 = 0.69, above piso 0.445,
        // so the result is 0.69.
        double chao = viradas[faseAtual] - 0.01 - 0.01 * Math.max(0, habilidades);
        // Phase index 2 is the last one in VIRADAS, so its floor is 0.02. faseAtual=3 is rejected
        // above and returns 1.
        double piso = faseAtual + 1 < viradas.length ? viradas[faseAtual + 1] + 0.005 : 0.02; // não abaixo da próxima virada
        // With many skills chao goes negative, is clamped to 0, and piso wins. For example, phase
        // 2 with 30 skills gives 0.02.
        return Math.max(piso, Math.max(0, chao));
    }

    /** A queda (Δ hp negativo), ou 0 quando não há queda. */
    public static double delta(double hpAtual, double novoHp) {
        // A rise or no change gives 0, never a positive value.
        return hpAtual > novoHp ? novoHp - hpAtual : 0;
    }

    /**
     * Em quais FASES (índices 0..3, inclusivos) cada golpe se conta, na ordem de {@link #GOLPES}.
     * Um golpe fora da lista cai na faixa inteira.
     */
    private static final int[][] FASES_DO_GOLPE = {{0, 3}, {0, 3}, {0, 3}, {1, 2}, {1, 3}, {0, 2}, {3, 3}};

    private static int[] faixa(String golpe) {
        int indice = GOLPES.indexOf(golpe);
        // An unknown name gets 0..3, so foraDaFase is false for every valid phase.
        return indice < 0 ? new int[]{0, 3} : FASES_DO_GOLPE[indice];
    }

    /** A primeira fase em que o golpe se conta (0-indexada). */
    public static int primeiraFase(String golpe) {
        return faixa(golpe)[0];
    }

    /** A faixa em português ("só a fase 4" ou "fases 2 a 3"). */
    public static String fasesDoGolpe(String golpe) {
        int[] f = faixa(golpe);
        return f[0] == f[1] ? "só a fase " + (f[0] + 1)
                : "fases " + (f[0] + 1) + " a " + (f[1] + 1);
    }

    /** Se a fase está fora da faixa em que o golpe se conta. */
    public static boolean foraDaFase(String golpe, int fase) {
        int[] f = faixa(golpe);
        return fase < f[0] || fase > f[1];
    }

    /** Por que o golpe pedido não saiu, na ordem de prioridade dos impedimentos. */
    public static String motivo(boolean ativa, boolean abertoExposto, boolean cenaTocando,
                                boolean golpeNoAr, boolean executando, int alvosValidos) {
        // Checked in order and the first hit wins, so the more specific reasons come first.
        if (!ativa) return "luta não ativa (sala esperando ou fora de combate)";
        if (cenaTocando) return "cena ou linha própria tocando (o motor espera ela acabar)"; // antes de "abertoExposto", que mascararia a cena
        if (golpeNoAr) return "golpe anterior ainda no ar";
        if (executando) return "o corpo está viajando entre postos";
        if (abertoExposto) return "boss aberto/exposto (o corpo pode estar atordoado: o motor não ataca)";
        if (alvosValidos == 0) return "sem alvo válido (ninguém lutando em pé e fora da trégua)";
        return "corpo ocupado (castando, atordoado ou em reação) ou intervalo do motor";
    }

    /** A ajuda do comando. */
    public static String ajuda() {
        return "/admvigilia fase <1-4> | golpe <"
                + String.join("|", List.of("lamina", "lagrimas", "varredura", "clarao", "marcado", "olhar_total"))
                + "> | status";
    }
}
