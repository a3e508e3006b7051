package com.dragonminez.champions.vitrines.logica;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Regras puras da vitrine: matematica, geometria e curvas, sem nenhum tipo
 * de jogo.
 */
public final class VitrineRegras {

    private VitrineRegras() {}

    public static final double FOLGA_PISO = 2.0;

    /**
     * Dano limitado pelo que o ataque sobra acima do piso da defesa
     * (defesa x fracao, arredondado para cima, no minimo 1), dividido pelo
     * divisor. Sem dados validos devolve o bruto (nunca negativo).
     */
    public static BigDecimal danoComPiso(BigDecimal ataqueCriador,
                                         BigDecimal defesaAlvo,
                                         BigDecimal bruto,
                                         double fracao, double divisor) {
        // A null bruto gives 0. A zero or negative defense skips the floor and returns bruto.
        if (bruto == null || bruto.signum() <= 0 || ataqueCriador == null
                || defesaAlvo == null || defesaAlvo.signum() <= 0) {
            return bruto == null ? BigDecimal.ZERO : bruto.max(BigDecimal.ZERO);
        }
        // fracao limitada a 0..0.95
        double fr = Math.max(0.0, Math.min(0.95, fracao));
        // Example: defesa 100, fracao 0.333, floor 34. With ataque 100 the pool is 66, halved by
        // divisor 2 to 33, then capped by bruto.
        BigDecimal piso = defesaAlvo.multiply(BigDecimal.valueOf(fr))
                .setScale(0, RoundingMode.CEILING)
                .max(BigDecimal.ONE);
        BigDecimal piscina = ataqueCriador.subtract(piso);
        if (piscina.signum() <= 0) return BigDecimal.ZERO;
        // A divisor below 1 acts as 1, so the result never exceeds the pool. It rounds down to a
        // whole number.
        return bruto.min(piscina.divide(BigDecimal.valueOf(Math.max(1.0, divisor)),
                0, RoundingMode.FLOOR));
    }

    /** O ritual comeca quando ativo, nao bloqueado e delta dentro do limite. */
    public static boolean ritualComeca(double delta, double frameDoArm,
                                       boolean janelaDura, boolean jaComecou) {
        // delta equal to frameDoArm still starts the ritual.
        return janelaDura && !jaComecou && delta <= frameDoArm;
    }

    /** Gravidade extra acima de 1, limitada a 0..5. */
    public static double gravidadeExtra(double gravidade) {
        return Math.max(0.0, Math.min(5.0, gravidade - 1.0));
    }

    /** Altura do pulo em blocos: 1.25 / gravidade (gravidade minima 1). */
    public static double alturaDoPulo(double gravidade) {
        // Gravity below 1 acts as 1, so the jump never exceeds 1.25.
        return 1.25 / Math.max(1.0, gravidade);
    }

    /**
     * Ponto da roda: N pontos igualmente espacados em volta, a partir do
     * angulo inicial (graus).
     *
     * @return {x, z}
     */
    public static double[] pontoDaRoda(int i, int total, double raio, double anguloInicial) {
        // A total of 0 or less acts as 1. Example: i 1, total 4, start 0 gives 90 degrees, about
        // (0, raio).
        double ang = Math.toRadians(anguloInicial + i * 360.0 / Math.max(1, total));
        return new double[]{Math.cos(ang) * raio, Math.sin(ang) * raio};
    }

    /** Curva smoothstep 3t^2-2t^3: o pulso abre e fecha sem degrau. */
    public static double su(double t) {
        t = Math.max(0.0, Math.min(1.0, t));
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Presenca em tick: 0 fora de [inicio, fica]; abre em {@code abre}
     * ticks e fecha em {@code fecha} ticks antes de {@code fica}.
     */
    public static double presenca(double tick, double inicio,
                                  double abre, double fica, double fecha) {
        // Both ends are inclusive. abre and fecha are floored at 1 tick. The nearer edge wins.
        // Example: inicio 0, abre 10, tick 5 gives 0.5.
        if (tick < inicio || tick > fica) return 0.0;
        double a = su((tick - inicio) / Math.max(1.0, abre));
        double b = su((fica - tick) / Math.max(1.0, fecha));
        return Math.min(a, b);
    }

    /** Raio interpolado de {@code de} a {@code ate} a partir de {@code inicio}, durante {@code duracao}. */
    public static double raioEm(double age, double de, double ate,
                                double inicio, double duracao) {
        double f = su((age - inicio) / Math.max(1.0, duracao));
        return de + (ate - de) * f;
    }

    /** Nome do tipo de desenho: o trecho entre '[' e ':', ou o texto inteiro. */
    public static String nomeDoTipoDeDesenho(String classeDoFormato) {
        // A null input becomes the text "null" instead of throwing.
        String nome = String.valueOf(classeDoFormato);
        int ini = nome.indexOf('[');
        int fim = nome.indexOf(':');
        // Needs ':' after '['. Example: "x[lines:y]" gives "lines".
        return ini >= 0 && fim > ini ? nome.substring(ini + 1, fim) : nome;
    }

    /** Tipo sem luz: sombra, texto ou linhas. */
    public static boolean tipoSemLuz(String nomeTipo) {
        String nome = nomeDoTipoDeDesenho(nomeTipo);
        return nome.contains("shadow") || nome.startsWith("text")
                || nome.equals("lines") || nome.equals("line_strip");
    }

    // ==================== mira ====================

    /** Fase visual da mira. */
    public enum Mira {
        NADA,
        AVISO,
        SOLTA,
        VOLTA
    }

    /**
     * Aneis da mira. Devolve {@code [raioEspiral, alfaEspiral, brilhoSolta]}
     * pelo avanco 0..1 dentro da fase.
     */
    public static double[] anelDaMira(Mira fase, double tickNaFase) {
        // tickNaFase is taken as a 0..1 fraction of the phase.
        double u = Math.max(0.0, Math.min(1.0, tickNaFase));
        switch (fase) {
            case AVISO:
                // entra largo e estreita enquanto acende
                return new double[]{3.2 - 1.7 * su(u), 0.35 + 0.65 * u, 0.0};
            case SOLTA:
                // abre e some, com brilho crescente
                return new double[]{1.5 + 0.5 * u, 0.9 - 0.45 * u, 0.25 + 0.5 * su(u)};
            case VOLTA:
                // estreita e some
                return new double[]{2.0 - 0.5 * su(u), 0.8 * (1 - u), 0.0};
            default:
                return new double[]{0.0, 0.0, 0.0};
        }
    }

    /** Altura da chama: 0.5 + 2.6 * raiz da carga (0..1). */
    public static double alturaDaChama(double carga) {
        // Example: carga 0.25 gives 0.5 + 2.6 x 0.5 = 1.8.
        return 0.5 + 2.6 * Math.sqrt(Math.max(0.0, Math.min(1.0, carga)));
    }
}
