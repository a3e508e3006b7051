/*
 * Static rules for the three trials: path-name parsing, the entry check, and cooldown and
 * time-limit arithmetic, plus small state trackers. Eco tracks a health pool measured in hits and
 * the phase it is in. Instinto counts windowed hits against an allowance and passes once time runs
 * out. Criacao tracks integrity and per-pillar channelling. Fight time is counted in ticks at 20
 * per second, and cooldowns in milliseconds.
 */
package com.dragonminez.champions.caminho.provacao;

import java.util.Arrays;
import java.util.Locale;

public final class ProvacaoRegras {

    private ProvacaoRegras() {
    }

    public enum Caminho {
        DESTRUICAO("destruicao"),
        ANJO("anjo"),
        KAIOSHIN("kaioshin");

        public final String id;

        Caminho(String id) {
            this.id = id;
        }

        public static Caminho de(String s) {
            if (s == null) return null;
            // Trimming and lowercasing with Locale.ROOT keeps matching independent of the server
            // locale, and unknown or null input yields null.
            return switch (s.trim().toLowerCase(Locale.ROOT)) {
                case "hakaishin", "destruicao", "destrui\u00e7\u00e3o", "destruction", "hakai", "beerus" -> DESTRUICAO;
                case "anjo", "angel", "whis" -> ANJO;
                case "kaioshin", "kai", "criacao", "cria\u00e7\u00e3o" -> KAIOSHIN;
                default -> null;
            };
        }
    }

    public static final String M_DESLIGADA = "provacao.motivo.desligada";
    public static final String M_SEM_CAMINHO = "provacao.motivo.sem_caminho";
    public static final String M_DEGRAU = "provacao.motivo.degrau";
    public static final String M_RECARGA = "provacao.motivo.recarga";
    public static final String M_JA_ATIVA = "provacao.motivo.ja_ativa";
    public static final String M_LOTADO = "provacao.motivo.lotado";
    public static final String M_JA_PASSOU = "provacao.motivo.ja_passou";

    /**
     * The first failing check wins, and an empty string means entry is allowed; for example, a
     * player who already passed and is also on cooldown gets M_JA_PASSOU.
     */
    public static String motivoEntrada(boolean ativa, Caminho caminho, int degrau, int degrauMinimo,
                                       boolean jaPassou, long agoraMs, long recargaAteMs, boolean ocupado) {
        if (!ativa) return M_DESLIGADA;
        if (caminho == null) return M_SEM_CAMINHO;
        if (jaPassou) return M_JA_PASSOU;
        if (degrau < degrauMinimo) return M_DEGRAU;
        if (recargaAteMs > agoraMs) return M_RECARGA;
        if (ocupado) return M_JA_ATIVA;
        return "";
    }

    public static long recargaAte(long agoraMs, int minutos) {
        // Negative minutes clamp to 0, and the long constant keeps the product from overflowing;
        // 20 minutes adds 1,200,000 ms.
        return agoraMs + Math.max(0, minutos) * 60_000L;
    }

    public static long segundosRestantes(long agoraMs, long ateMs) {
        if (ateMs <= agoraMs) return 0L;
        // Rounds up, so 1,001 ms left reports 2 seconds and exactly 1,000 ms reports 1.
        return (ateMs - agoraMs + 999L) / 1000L;
    }

    public static boolean tempoEsgotado(int ticksLuta, int limiteSegundos) {
        return ticksLuta >= limiteSegundos * 20;
    }

    public static int segundosQueFaltam(int ticksLuta, int limiteSegundos) {
        // Rounds up: with a 60-second limit, tick 1181 gives 1 and tick 1200 gives 0, and ticks
        // past the limit also give 0.
        return Math.max(0, (limiteSegundos * 20 - ticksLuta + 19) / 20);
    }

    public static boolean conta(long ultimoTick, long agora, int janela) {
        // A negative last tick means nothing has counted yet, and a window below 1 is treated as
        // 1; with a window of 4 after a hit at tick 10, a hit at 13 is rejected and one at 14
        // counts.
        return ultimoTick < 0L || (agora - ultimoTick) >= Math.max(1, janela);
    }

    public static final class Eco {
        public final double vidaMax;
        public final int fases;
        private double vida;

        public Eco(double vidaGolpes, int fases) {
            // The clamps keep fase and fracao from dividing by zero.
            this.vidaMax = Math.max(1.0, vidaGolpes);
            this.fases = Math.max(1, fases);
            this.vida = this.vidaMax;
        }

        public static double valor(boolean ki, float forcaAtaque) {
            if (ki) return 1.0;
            // Ki always counts as a full hit, while other attacks count fully only at strength 0.9
            // or more and otherwise count as half.
            return forcaAtaque >= 0.9f ? 1.0 : 0.5;
        }

        public void golpe(double valor) {
            vida = Math.max(0.0, vida - Math.max(0.0, valor));
        }

        public double vida() {
            return vida;
        }

        public boolean derrotado() {
            return vida <= 0.0;
        }

        public int fase() {
            if (vida <= 0.0) return fases;
            double perdida = (vidaMax - vida) / vidaMax;
            // With 150 health and 3 phases, 100 health left is one third lost and gives phase 2;
            // the epsilon keeps exact boundaries from flooring one step too low.
            return Math.min(fases, 1 + (int) Math.floor(perdida * fases + 1e-9));
        }

        public float fracao() {
            return (float) (vida / vidaMax);
        }
    }

    public static int intervaloPorFase(int[] lista, int fase) {
        if (lista == null || lista.length == 0) return 40;
        // The phase is clamped into the array, so phase 0 uses the first entry and phase 5 of a
        // three-entry list uses the last.
        return Math.max(4, lista[Math.max(0, Math.min(lista.length - 1, fase - 1))]);
    }

    public static int onda(int ticksLuta, int segundosPorOnda, int ondas) {
        int t = Math.max(1, segundosPorOnda) * 20;
        // With 12-second waves (240 ticks), tick 500 is wave 3, and the result stays between 1 and
        // ondas.
        return Math.max(1, Math.min(ondas, 1 + ticksLuta / t));
    }

    public static int intervaloOnda(int base, int passo, int onda, int minimo) {
        return Math.max(minimo, base - passo * (onda - 1));
    }

    public static final class Instinto {
        public final int maxAcertos;
        private int acertos;
        private long ultimo = -1L;

        public Instinto(int maxAcertos) {
            this.maxAcertos = Math.max(0, maxAcertos);
        }

        public boolean acerto(long tick, int janela) {
            // Rejected hits do not move the window, because ultimo changes only when a hit counts.
            if (!conta(ultimo, tick, janela)) return false;
            ultimo = tick;
            acertos++;
            return true;
        }

        public int acertos() { return acertos; }
        /**
         * Exactly maxAcertos hits still passes, and the next counted hit fails.
         */
        public boolean reprovado() { return acertos > maxAcertos; }
        public boolean aprovado(int ticksLuta, int limiteSegundos) {
            return !reprovado() && tempoEsgotado(ticksLuta, limiteSegundos);
        }
    }

    public static final class Criacao {
        public final int pilares;
        public final int ticksPilar;
        private double integridade = 100.0;
        private final int[] canal;
        private final boolean[] feito;

        public Criacao(int pilares, int segundosPilar) {
            this.pilares = Math.max(1, pilares);
            this.ticksPilar = Math.max(1, segundosPilar) * 20;
            this.canal = new int[this.pilares];
            this.feito = new boolean[this.pilares];
        }

        public void corromper(int focosPerto, double porSegundo) {
            if (focosPerto <= 0) return;
            integridade = Math.max(0.0, integridade - (focosPerto * porSegundo) / 20.0);
        }

        public double integridade() { return integridade; }

        public boolean semente() { return integridade > 0.0; }

        public boolean canalizar(int i, boolean perto, boolean parado) {
            if (i < 0 || i >= pilares || feito[i]) return false;
            // Leaving range or moving resets that pillar to zero, so 8 seconds needs 160
            // consecutive qualifying ticks.
            if (!perto || !parado) { canal[i] = 0; return false; }
            // Returns true only on the completing tick, and finished pillars return false
            // afterwards.
            if (++canal[i] >= ticksPilar) { feito[i] = true; canal[i] = 0; return true; }
            return false;
        }

        /**
         * Clears only in-progress channelling and keeps completed pillars.
         */
        public void interromper() { Arrays.fill(canal, 0); }

        public float progresso(int i) {
            if (i < 0 || i >= pilares) return 0f;
            return feito[i] ? 1f : (float) canal[i] / ticksPilar;
        }

        public boolean feito(int i) { return i >= 0 && i < pilares && feito[i]; }

        public int restaurados() {
            int n = 0;
            for (boolean b : feito) if (b) n++;
            return n;
        }

        public boolean vitoria() { return semente() && restaurados() >= pilares; }
    }

    public static int ondaCorrupcao(int ticksLuta, int segundosOnda) {
        // Unlike onda, this has no upper bound; focosDaOnda caps the result instead.
        return 1 + ticksLuta / (Math.max(1, segundosOnda) * 20);
    }

    public static int focosDaOnda(int base, int passo, int n, int teto) {
        // Yields at least 1 focus even when teto is below 1.
        return Math.max(1, Math.min(teto, base + passo * (n - 1)));
    }
}
