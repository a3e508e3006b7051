package com.dragonminez.champions.bosses.fenda;

/**
 * Guarda o tempo reservado para as cenas do golpe final e da queda, a partir do momento da vitória,
 * e até quando a vitória segura a cena.
 */
public final class VitoriaCena {

    /** milissegundos por tique de jogo. */
    public static final long MS_POR_TIQUE = 50L;
    /** duração mínima, em tiques, de uma cena com duração declarada. */
    public static final int MIN_TIQUES = 10;

    private long golpeInicioMs;
    private long golpeMs;
    private long quedaInicioMs;
    private long fimMs;
    private boolean vitoria;

    /**
     * A duração de uma cena em milissegundos. Sem duração não há espera; abaixo do mínimo vale o mínimo.
     *
     * @param cenaId id da cena
     * @param durTiques duração da cena em tiques
     * @return a reserva e o aviso (vazio quando não há o que avisar)
     */
    public static Duracao duracao(String cenaId, int durTiques) {
        if (cenaId == null || cenaId.isEmpty()) return Duracao.NENHUMA;
        if (durTiques <= 0) {
            return new Duracao(0L, "cena " + cenaId + " sem dur: sem espera");
        }
        if (durTiques < MIN_TIQUES) {
            // For example, 4 ticks are raised to the minimum: 10 × 50 = 500 ms.
            return new Duracao(MIN_TIQUES * MS_POR_TIQUE,
                    "cena " + cenaId + " com dur " + durTiques + " abaixo do m\u00ednimo de " + MIN_TIQUES
                            + " tiques: vale " + MIN_TIQUES);
        }
        // The int is widened to long before the product. For example, 40 ticks give 40 × 50 = 2000
        // ms.
        return new Duracao(durTiques * MS_POR_TIQUE, "");
    }

    /** A reserva de uma cena e o aviso sobre a sua duração. */
    public record Duracao(long ms, String aviso) {
        public static final Duracao NENHUMA = new Duracao(0L, "");
    }

    /**
     * Registra a cena do golpe. Ignorado depois da vitória.
     *
     * @param inicioMs quando o golpe começou
     * @param golpeMs quanto a cena do golpe dura
     */
    public void golpe(long inicioMs, long golpeMs) {
        if (vitoria) return;
        // com mais de um golpe, vale o início mais tardio
        this.golpeInicioMs = Math.max(this.golpeInicioMs, inicioMs);
        this.golpeMs = Math.max(0, golpeMs);
    }

    /**
     * Marca a vitória e fixa o fim da reserva; chamadas seguintes só devolvem esse fim.
     *
     * @param quedaMs quanto a cena de queda dura
     * @param folgaMs folga somada ao fim de cada cena
     * @param tetoMs limite da reserva contado a partir de {@code agoraMs}
     * @return o fim da reserva, ou {@code 0} se não há o que esperar
     */
    public long vitoria(long agoraMs, long quedaMs, long folgaMs, long tetoMs) {
        if (vitoria) return fimMs;
        // The flag is never cleared, so one instance serves a single victory.
        vitoria = true;
        this.quedaInicioMs = agoraMs;
        long folga = Math.max(0, folgaMs);
        // o fim é o mais tardio entre o fim do golpe e o fim da queda
        long golpe = this.golpeInicioMs > 0 && this.golpeMs > 0
                ? this.golpeInicioMs + this.golpeMs + folga : 0;
        long queda = quedaMs > 0 ? agoraMs + quedaMs + folga : 0;
        long fim = Math.max(golpe, queda);
        // limitado pelo teto
        this.fimMs = fim <= agoraMs ? 0 : Math.min(fim, agoraMs + Math.max(0, tetoMs));
        return fimMs;
    }

    public boolean comecou() {
        return vitoria;
    }

    /** quando o golpe começou, ou 0 se não houve cena de golpe */
    public long golpeInicioMs() {
        return golpeInicioMs;
    }

    /** quando a cena de queda começou, ou 0 antes dela */
    public long quedaInicioMs() {
        return quedaInicioMs;
    }

    public long fimMs() {
        return fimMs;
    }

    /** verdadeiro enquanto a reserva ainda não terminou. */
    public boolean segura(long agoraMs) {
        return fimMs > 0 && agoraMs < fimMs;
    }

    /** Quanto da cena de queda já correu, limitado ao fim da reserva. */
    public long decorridoMs(long agoraMs) {
        if (!vitoria) return 0;
        // After the reserve ends, the value stops at fimMs - quedaInicioMs. With no reserve it
        // keeps growing with agoraMs.
        long ate = fimMs > 0 ? Math.min(agoraMs, fimMs) : agoraMs;
        return Math.max(0, ate - quedaInicioMs);
    }
}
