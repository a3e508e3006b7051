package com.dragonminez.champions.natal.show.comum;

/**
 * As FASES DA DANCA como codigo testavel, separado do jogo: qual fase vigora num instante, que tipo de combate
 * vale em cada fase e o peso de cada tipo no sorteio. Puro: sem Minecraft.
 */
public final class NsFases {

    /** Fase de ataque. */
    public static final String ATAQUE = "ataque";
    /** Fase de esquiva. */
    public static final String ESQUIVA = "esquiva";
    /** Fase dos cristais. */
    public static final String CRISTAIS = "cristais";
    /** Fase aberta: conta como luta, com peso multiplicado por {@link Pesos#abertoVezes}. */
    public static final String ABERTO = "aberto";
    /** Fase da fogueira. */
    public static final String FOGUEIRA = "fogueira";

    /** Tipo de combate: luta. */
    public static final String T_LUTA = "luta";
    /** Tipo de combate: cristal. */
    public static final String T_CRISTAL = "cristal";
    /** Tipo de combate: esquiva. */
    public static final String T_ESQUIVA = "esquiva";
    /** Tipo de combate: fogueira. */
    public static final String T_FOGUEIRA = "fogueira";

    /** Alcance do campo das lascas de cristal. */
    public static final double CRISTAL_ALCANCE = 6.0;
    /** Cosseno minimo da mira de cristal (uns 25 graus a partir do centro da mira). */
    public static final double CRISTAL_COS = 0.906;

    /** Quanto depois de alvejado o campo ainda conta, em ms. */
    public static final long GRACA_MS = 1500;

    private NsFases() {
    }

    /**
     * O RATEIO: peso relativo de cada tipo de combate no sorteio. So valem as proporcoes. {@code 0} apaga o tipo.
     * {@code abertoVezes} multiplica a LUTA quando a fase e {@link #ABERTO}.
     */
    public static final class Pesos {
        public double luta = 1.0;
        public double cristal = 1.5;
        public double esquiva = 3.0;
        public double fogueira = 2.0;
        /** Multiplica {@link #luta} quando a fase e {@link #ABERTO}. */
        public double abertoVezes = 2.0;
        /** Fator (0..1) do peso de um tipo fora da fase em vigor. */
        public double foraDeFase = 0.5;

        /** Troca valores nao finitos pelo padrao e satura em 0..20 ({@code foraDeFase} em 0..1). */
        public Pesos normalizar() {
            // This changes the object in place and returns it for chaining. Example: a NaN luta
            // gives 1, 50 gives 20 and -1 gives 0.
            luta = fin(luta, 1.0);
            cristal = fin(cristal, 1.5);
            esquiva = fin(esquiva, 3.0);
            fogueira = fin(fogueira, 2.0);
            abertoVezes = fin(abertoVezes, 2.0);
            // foraDeFase is a factor, so it has its own 0..1 range.
            foraDeFase = !Double.isFinite(foraDeFase) ? 0.5 : Math.max(0.0, Math.min(1.0, foraDeFase));
            return this;
        }

        private static double fin(double v, double def) {
            return !Double.isFinite(v) ? def : Math.max(0.0, Math.min(20.0, v));
        }
    }

    /** E um dos tipos de combate conhecidos (luta, cristal, esquiva, fogueira)? */
    public static boolean tipoDeLuta(String tipo) {
        return T_LUTA.equals(tipo) || T_CRISTAL.equals(tipo) || T_ESQUIVA.equals(tipo) || T_FOGUEIRA.equals(tipo);
    }

    /** A fase que vigora no instante {@code t}: a ultima atribuicao ate ele. {@code null} = sem fase. */
    public static String faseEm(double[] tempos, Object[] valores, double t) {
        if (tempos == null || valores == null || tempos.length == 0 || t < tempos[0]) {
            return null;
        }
        int i = 0;
        // Times are expected in ascending order, and the scan stops at the shorter array. On equal
        // times the later entry wins. Example: times [0, 5, 10] at t 7 give the value at index 1.
        while (i + 1 < tempos.length && i + 1 < valores.length && tempos[i + 1] <= t) {
            i++;
        }
        // Any value type is read through toString.
        return valores[i] == null ? null : valores[i].toString();
    }

    /** O tipo de combate que vale na fase, ou {@code null}. */
    public static String tipoDaFase(String fase) {
        return fase == null ? null : switch (fase) {
            // ABERTO counts as a fight phase; its extra weight is applied in peso.
            case ATAQUE, ABERTO -> T_LUTA;
            case CRISTAIS -> T_CRISTAL;
            case ESQUIVA -> T_ESQUIVA;
            case "fogueira" -> T_FOGUEIRA;
            default -> null;
        };
    }

    /**
     * O TIPO DE COMBATE DO ATAQUE, ditado pela fase: ataque/aberto mantem o tipo atual (ou luta), cristais forca
     * cristal, as fases sem golpe devolvem {@code null}; fase desconhecida ou nula mantem o tipo atual.
     */
    public static String tipoDoAtaque(String tipoAtual, String fase) {
        if (fase == null) {
            return tipoAtual;
        }
        return switch (fase) {
            case ATAQUE, ABERTO -> tipoAtual == null ? T_LUTA : tipoAtual;
            case CRISTAIS -> T_CRISTAL;
            // These phases have no strike, so they give null even when a type is set.
            case "esquiva", "fogueira", "segura", "jaula", "lascas", "chuva" -> null;
            // Unknown phases keep the current type, which may be null.
            default -> tipoAtual;
        };
    }

    /**
     * O PESO final do tipo sorteado, dadas as fases do bloco ({@code phA}/{@code phB}) e o rateio. Peso zerado
     * continua zero. Sem fase nenhuma vale o peso cheio; tipo de uma das fases vale o peso cheio (luta em
     * {@link #ABERTO} vezes {@link Pesos#abertoVezes}); fora de fase vale o peso vezes {@link Pesos#foraDeFase}.
     */
    public static double peso(Pesos pesos, String tipo, String phA, String phB) {
        if (pesos == null || tipo == null) {
            return 0;
        }
        double base = switch (tipo) {
            case T_LUTA -> pesos.luta;
            case T_CRISTAL -> pesos.cristal;
            case T_ESQUIVA -> pesos.esquiva;
            case T_FOGUEIRA -> pesos.fogueira;
            default -> 0.0;
        };
        // A zero or negative base returns 0 before any multiplier, so abertoVezes can never bring
        // back a removed type.
        if (base <= 0.0) {
            return 0.0;
        }
        if (phA == null && phB == null) {
            return Math.max(0.0, base); // sem nenhuma fase declarada = peso cheio
        }
        // phA is tested first. With phA ataque and phB aberto, luta gets the plain weight without
        // abertoVezes. A null phase matches nothing, so only the other one counts. Example: luta 1
        // in aberto with abertoVezes 2 gives 2.
        if (tipo.equals(tipoDaFase(phA))) {
            return T_LUTA.equals(tipo) && ABERTO.equals(phA) ? base * pesos.abertoVezes : base;
        }
        if (tipo.equals(tipoDaFase(phB))) {
            return T_LUTA.equals(tipo) && ABERTO.equals(phB) ? base * pesos.abertoVezes : base;
        }
        // Example: cristal 1.5 outside its phase with foraDeFase 0.5 gives 0.75.
        return base * pesos.foraDeFase;
    }

    /**
     * A mira {@code (dx, dy, dz)} a partir da origem aponta pro alvo, dentro de {@code alcance} e do cone
     * {@code cosMin}? O alvo e um corpo que sobe de {@code alvoY} com {@code altura}; mira-se no ponto do corpo
     * mais perto da altura da origem (entre {@code alvoY+0.3} e {@code alvoY+max(0.3, altura-0.2)}).
     */
    public static boolean miraCristal(double originX, double originY, double originZ, double dx, double dy,
                                     double dz, double alvoX, double alvoY, double alvoZ, double altura,
                                     double alcance, double cosMin) {
        // Example: alvoY 64 with altura 1.8 gives a band of 64.3..65.6, so an origin at 65 aims
        // level. A short body collapses the band to alvoY+0.3.
        double y = Math.max(alvoY + 0.3, Math.min(alvoY + Math.max(0.3, altura - 0.2), originY));
        double ax = alvoX - originX;
        double ay = y - originY;
        double az = alvoZ - originZ;
        double dist = Math.sqrt(ax * ax + ay * ay + az * az);
        double mod = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Being out of range or having a zero aim fails before the close-range check, so even a
        // touching target needs a nonzero aim.
        if (dist > alcance || mod < 1.0e-6) {
            return false;
        }
        // Within 0.6 the direction is not checked.
        if (dist < 0.6) {
            return true; // colado no alvo sempre conta
        }
        // Both vectors are normalized here, so unlike naMira the aim does not need unit length.
        return (dx * ax + dy * ay + dz * az) / (dist * mod) >= cosMin;
    }
}
