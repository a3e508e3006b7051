package com.dragonminez.champions.artefatos;

import java.util.Locale;

/**
 * Cálculos puros, sem Minecraft. Nada daqui pode importar do net.minecraft.
 */
public final class ArtefatosCalculo {

    /**
     * One server tick in milliseconds. foco adds this as the gain step whenever the time since the
     * last glow cannot be used.
     */
    static final long TICK_MS = 50L;
    /** Maior intervalo (ms) desde o último brilho que ainda entra inteiro no ganho de foco. */
    static final long EMENDA_MS = 1500L;
    private ArtefatosCalculo() {}

    // ------------------------------------------------------------------
    // Teto por soma entre camadas mutuamente exclusivas
    // ------------------------------------------------------------------

    /**
     * Teto de uma camada: o valor dela, encaixado em [min, max]. Valor não finito
     * vira 1 (neutro), para não devolver NaN.
     */
    public static double teto(double valor, double min, double max) {
        // NaN or infinite input returns the neutral 1 instead of being clamped, because Math.max
        // and Math.min would pass NaN straight through.
        if (!Double.isFinite(valor)) return 1.0D;
        return Math.max(min, Math.min(max, valor));
    }

    /** Piso de uma camada: o valor dela, encaixado em [1 - maxReducao, 1]; não finito vira 1. */
    public static double piso(double valor, double maxReducao) {
        if (!Double.isFinite(valor)) return 1.0D;
        // maxReducao is itself clamped to [0, 0.9], so the floor never goes below 0.1. A
        // maxReducao of 0.4 gives [0.6, 1], and 2.0 still gives [0.1, 1].
        double minimo = 1.0D - Math.max(0.0D, Math.min(0.9D, maxReducao));
        return Math.max(minimo, Math.min(1.0D, valor));
    }

    /**
     * A soma final: o teto encaixado em [1, maxTotal] vezes o piso limitado
     * por {@code maxMitigacao}.
     */
    public static double camada(double teto, double piso, double maxTotal, double maxMitigacao) {
        // A maxTotal below 1 is raised to 1, so the ceiling factor is always at least 1 and the
        // product lies in [0.1, max(1, maxTotal)].
        return teto(teto, 1.0D, Math.max(1.0D, maxTotal)) * piso(piso, maxMitigacao);
    }

    // ------------------------------------------------------------------
    // Zenkai: o bônus cresce conforme a vida cai
    // ------------------------------------------------------------------

    /**
     * Zenkai Boost: 0 com a vida cheia, subindo em linha até o máximo quando a
     * vida chega ao limiar.
     */
    public static double zenkai(double vida, double maxVida, double limiar, double maximo) {
        // Written as !(maximo > 0) so that a NaN maximum also returns 0.
        if (!(maximo > 0.0D) || !Double.isFinite(vida)) return 0.0D;
        // When there is no room between limiar and full life, the bonus jumps from 0 to maximo.
        // This avoids dividing by zero or by a negative number.
        if (maxVida <= limiar) return vida <= limiar ? maximo : 0.0D;
        // The fraction of the band already lost, clamped to [0, 1]. With maxVida 100, limiar 30,
        // vida 65 and maximo 0.5: 35/70 = 0.5, so the bonus is 0.25.
        double vazio = Math.max(0.0D, Math.min(1.0D, (maxVida - vida) / (maxVida - limiar)));
        return maximo * vazio;
    }

    /**
     * Fator do perfil ativo: 1 - mult, com mult limitado a 0.9 para não zerar o dano.
     * Inativo ou não finito vale 1.
     */
    public static double perfil(boolean ocupado, double mult) {
        if (!ocupado || !Double.isFinite(mult)) return 1.0D;
        // mult 0.3 gives 0.7. mult 1.5 is capped at 0.9 and gives 0.1. A negative mult gives 1.
        return 1.0D - Math.max(0.0D, Math.min(0.9D, mult));
    }

    // ------------------------------------------------------------------
    // Janelas deslizantes
    // ------------------------------------------------------------------

    /** O grito sai quando a pilha chega ao máximo e não há silêncio. */
    public static boolean vozGrito(int tick, int duracao, boolean silencio) {
        return !silencio && duracao > 0 && tick >= duracao;
    }

    /** Voz: pilha até o máximo e o grito zera. */
    public static int vozDepois(int pilha, int maximo, boolean silencio) {
        if (maximo <= 0) return 0;
        // At the maximum the shout fires and the stack restarts at 0. With maximo 3 the stack runs
        // 0, 1, 2, 3, 0.
        if (vozGrito(pilha, maximo, silencio)) return 0;
        // Silence drops whatever was stacked, so the next value is 1.
        int entrada = silencio ? 0 : Math.max(0, pilha);
        return Math.min(maximo, entrada + 1);
    }

    /** Pressão que ainda vale agora: só conta se o golpe recente não estiver suspenso. */
    public static int pressaoAgora(int pilha, int maximo, boolean proprioGolpe, boolean suspenso) {
        // Anything other than an own, unsuspended hit counts as 0, so pressaoDepois restarts the
        // stack at 1.
        return proprioGolpe && !suspenso ? Math.max(0, Math.min(maximo, pilha)) : 0;
    }

    /** Próximo valor da pilha: um acima da pressão que vale agora, até o máximo. */
    public static int pressaoDepois(int pilha, int maximo, boolean proprioGolpe, boolean suspenso) {
        if (maximo <= 0) return 0;
        return Math.min(maximo, pressaoAgora(pilha, maximo, proprioGolpe, suspenso) + 1);
    }

    /** Bônus da pressão, proporcional à pilha. */
    public static double pressao(int pilha, int maximo, double maxBonus) {
        if (maximo <= 0 || !(maxBonus > 0.0D)) return 0.0D;
        // This is double arithmetic with no integer truncation. pilha 3, maximo 5 and maxBonus 0.5
        // give 0.3.
        return maxBonus * Math.max(0, Math.min(maximo, pilha)) / maximo;
    }

    /** Testemunho: bônus cheio enquanto a marca ainda não expirou. */
    public static double testemunho(Long expira, long em, double maxBonus) {
        // A mark whose expiry equals the current time counts as expired. The null test must come
        // before the comparison, which unboxes the Long.
        return expira == null || expira <= em || !(maxBonus > 0.0D) ? 0.0D : maxBonus;
    }

    // ------------------------------------------------------------------
    // Zenkai: horizonte e janela de ação
    // ------------------------------------------------------------------

    /** O horizonte: o Zenkai limitado a [0, 0.9]. */
    public static double horizonte(double vida, double maxVida, double limiar, double maximo) {
        // Returns the same value as zenkai but never above 0.9, whatever maximo is.
        return Math.max(0.0D, Math.min(0.9D, zenkai(vida, maxVida, limiar, maximo)));
    }

    /**
     * True quando a ação é outra ou caiu fora da janela da última; "ki" não tem janela.
     */
    public static boolean acaoNova(String ultimoPapel, long ultimoEm, String papel, long em, int janelaMs) {
        // A null role always counts as new. A non-null role compared against a null last role is
        // also new.
        if (papel == null) return true;
        if (!papel.equals(ultimoPapel)) return true;
        long dif = em - ultimoEm;
        // A negative difference counts as new. "ki" uses a window of 0, so only an action in the
        // very same millisecond counts as a repeat.
        return dif < 0 || dif > ("ki".equals(papel) ? 0 : janelaMs);
    }

    /**
     * Buffer anelar do dano de entrada (normalizado). Cheio, o buffer
     * sobrescreve o mais velho.
     */
    public static final class JanelaDano {
        public static final int CAPACIDADE = 32;
        private final long[] quando = new long[CAPACIDADE];
        private final double[] quanto = new double[CAPACIDADE];
        private int proximo;
        private int usados;

        public void somar(long em, double mult) {
            // Zero, negative, NaN and infinite entries are dropped. Values above 1 are stored as
            // 1.
            if (mult <= 0.0D || !Double.isFinite(mult)) return;
            quando[proximo] = em;
            quanto[proximo] = Math.min(1.0D, mult);
            // The write index wraps around. Once 32 entries exist, each new entry replaces the
            // oldest.
            proximo = (proximo + 1) % CAPACIDADE;
            // usados stops at CAPACIDADE, so soma only reads slots that have actually been
            // written.
            if (usados < CAPACIDADE) usados++;
        }

        /** Soma dos eventos ainda dentro da janela, para trás a partir de {@code agora}. */
        public double soma(long agora, long janelaMs) {
            double total = 0.0D;
            for (int i = 0; i < usados; i++) {
                // Events stamped after agora are skipped. A negative window acts as 0 and counts
                // only events at exactly agora. Slot order does not affect the sum.
                if (quando[i] <= agora && agora - quando[i] <= Math.max(0L, janelaMs)) {
                    total += quanto[i];
                }
            }
            return total;
        }

        public void limpar() {
            // Old values stay in the arrays but are no longer read, because usados is 0.
            proximo = 0;
            usados = 0;
        }

        public int tamanho() {
            return usados;
        }
    }

    /**
     * O foco que vale agora: só enquanto o último brilho está dentro do gap.
     */
    public static double focoAgora(double foco, long ultimoBrilho, long agora, long gapMs) {
        // A ultimoBrilho of 0 or less means there has been no glow and gives 0. The gap boundary
        // is inclusive.
        boolean ativo = ultimoBrilho > 0 && agora - ultimoBrilho <= Math.max(0, gapMs);
        return ativo ? Math.max(0.0D, Math.min(1.0D, foco)) : 0.0D;
    }

    /**
     * O foco depois do ganho: soma ao foco atual o tempo desde o último brilho
     * (até {@link #EMENDA_MS}; fora disso, um tick) dividido por {@code gainMs}.
     */
    public static double foco(double foco, long ultimoBrilho, long agora, long gainMs, long gapMs) {
        // The gain starts from focoAgora, so focus whose gap has lapsed restarts from 0. The
        // elapsed time is used only when it falls in (0, EMENDA_MS]; otherwise one TICK_MS is
        // used. Example: foco 0.2, gainMs 3000, last glow 600 ms ago and within the gap gives 0.2
        // + 600/3000 = 0.4.
        double bruto = Math.min(1.0D, focoAgora(foco, ultimoBrilho, agora, gapMs)
                + (double) (ultimoBrilho > 0 && agora - ultimoBrilho > 0 && agora - ultimoBrilho <= EMENDA_MS ? agora - ultimoBrilho : TICK_MS) / Math.max(1L, gainMs));
        return Math.max(0.0D, Math.min(1.0D, bruto));
    }

    /** Conta como golpe quando o intervalo é finito e alcança {@code maxGap}. */
    public static boolean contaComoGolpe(double intervaloSegundos, double maxGap) {
        // A NaN or infinite interval never counts. An interval exactly equal to maxGap does count.
        return Double.isFinite(intervaloSegundos) && intervaloSegundos >= maxGap;
    }

    // ------------------------------------------------------------------
    // Triggers e gates
    // ------------------------------------------------------------------

    // ------------------------------------------------------------------
    // Singularidade
    // ------------------------------------------------------------------

    /**
     * O deslocamento que sobra: a distância menos a folga de 1, até {@code alcanceMax}.
     * Dentro da folga, além do limite ou com distância não finita, nada.
     */
    public static double singularidadeDeslocamento(double distancia, double limite, double alcanceMax) {
        // The finiteness test still catches NaN even though it comes after the comparison with 1,
        // because NaN <= 1 is false. A distance of exactly 1 gives 0.
        if (distancia <= 1.0D || !(alcanceMax > 0.0D) || !Double.isFinite(distancia)) return 0.0D;
        // A distance past limite gives nothing; it is not capped.
        if (distancia > limite) return 0.0D;
        return Math.min(alcanceMax, distancia - 1.0D);
    }

    /**
     * Vetor do impulso na direção (dx, dz), com força até 0.9. No chão o alcance
     * de referência é menor e o alvo ganha um pulinho.
     */
    public static double[] singularidadeImpulso(double dx, double dz, double distancia, double raio, boolean naoVoa) {
        // Only horizontal distance is used. distancia serves as the limit and raio as the cap.
        double perto = singularidadeDeslocamento(Math.hypot(dx, dz), distancia, raio);
        if (perto <= 0.0D) return new double[]{0.0D, 0.0D, 0.0D};
        // On the ground, a distance of 4 leaves 3, giving force 3/5 = 0.6. In the air the same
        // distance gives 3/11 ≈ 0.27. On the ground the 0.9 cap is reached at a distance of 5.5.
        double mag = Math.min(0.9D, perto / (naoVoa ? 5.0D : 11.0D));
        // perto > 0 guarantees this distance is above 1, so the divisions below never divide by
        // zero.
        double dist = Math.hypot(dx, dz);
        double ux = dx / dist;
        double uz = dz / dist;
        // No chão, um pulinho fraco.
        double y = naoVoa ? 0.12D : 0.0D;
        return new double[]{ux * mag, y, uz * mag};
    }

    /** Dano proporcional ao consumido, até 100%. */
    public static double singularidadeDano(double progresso, double consumido) {
        if (!(progresso > 0.0D) || !(consumido > 0.0D)) return 0.0D;
        // A consumido above 1 counts as 1. progresso is not capped.
        return progresso * Math.min(1.0D, consumido);
    }

    /**
     * Quanto rebobinar: posição × fração, nunca mais do que foi consumido.
     */
    public static double rebobinar(double posicao, double consumido, double fracao) {
        if (!(posicao > 0.0D) || !(consumido > 0.0D) || !(fracao > 0.0D)) return 0.0D;
        // posicao 40 with fracao 0.25 gives 10, reduced to consumido if that is smaller.
        return Math.max(0.0D, Math.min(consumido, posicao * fracao));
    }

    /**
     * True quando o dano vem de uma passiva: linhagem, artefatos, script
     * secundário ou dreno de bio.
     */
    public static boolean danoDePassiva(String origem) {
        if (origem == null) return false;
        // Locale.ROOT keeps the lowercasing the same on every server locale. The two prefixes must
        // come first, while "bio_drain" may appear anywhere.
        String o = origem.toLowerCase(Locale.ROOT);
        return o.startsWith("linhagem:") || o.startsWith("artefatos:")
                || o.equals("champions:script_secondary") || o.contains("bio_drain");
    }

    /** Golpe forte quando qualquer uma das quatro direções de ataque está ativa. */
    public static boolean golpeForte(boolean atktup, boolean atkdown, boolean atkright, boolean atkleft) {
        return atktup || atkdown || atkright || atkleft;
    }

    // Singularidade: folga, velocidade máxima e alcances no chão e no ar.

    public static final double SING_FOLGA = 1.0D;
    /**
     * These equal the literals used in singularidadeDeslocamento and singularidadeImpulso.
     * Changing a constant alone does not change what those methods do.
     */
    public static final double SING_VEL_MAX = 0.9D;
    public static final double SING_ALCANCE_CHAO = 5.0D;
    public static final double SING_ALCANCE_AR = 11.0D;

}
