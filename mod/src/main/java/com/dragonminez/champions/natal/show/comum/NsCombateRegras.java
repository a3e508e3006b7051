package com.dragonminez.champions.natal.show.comum;

/**
 * Regras puras do combate do NATAL! (Natal) - janelas de defesa, qual resultado o acerto produz, a geometria do
 * alvo, a carga, as lancas coletivas e o combo. Sem Minecraft, sem jogo. O jogo so le o que esta aqui +
 * {@link NsCombateConfig}.
 */
public final class NsCombateRegras {

    /** Sentinela de "ainda nao": nenhum evento casa. */
    public static final long AINDA = Long.MAX_VALUE;

    private NsCombateRegras() {
    }

    /** A defesa que o golpe pede. {@code QUALQUER} = esquiva ou bloqueio servem. */
    public enum Defesa {
        DESVIO("desvio"), BLOQUEIO("bloqueio"), QUALQUER("qualquer");

        public final String id;

        Defesa(String id) {
            this.id = id;
        }

        public static Defesa de(String s) {
            if (s == null) {
                return QUALQUER;
            }
            return switch (s.trim().toLowerCase(java.util.Locale.ROOT)) {
                case "desvio", "esquiva", "dash", "r" -> DESVIO;
                case "bloqueio", "guarda", "defesa" -> BLOQUEIO;
                default -> QUALQUER;
            };
        }

        /** A esquiva vale para todo golpe que nao pede so bloqueio. */
        public boolean aceitaDesvio() {
            return this != BLOQUEIO;
        }

        /** O bloqueio vale para todo golpe que nao pede so esquiva. */
        public boolean aceitaGuarda() {
            return this != DESVIO;
        }
    }

    /** O que a acao do landeiro fez num instante. */
    public enum Res {
        DESVIOU("desviou"), PERFEITO("perfeito"), BLOQUEOU("bloqueou"), APAROU("aparou"),
        ATINGIDO("atingido"), DERRUBADO("derrubado"), CAIU("caiu");

        public final String id;

        Res(String id) {
            this.id = id;
        }

        /** Escapou do golpe (esquiva, perfeita ou aparo). */
        public boolean salvou() {
            return this == DESVIOU || this == PERFEITO || this == APAROU;
        }
    }

    /** A defesa que o landeiro levantou no instante do golpe. Imutavel; tudo falso = tomou de cara. */
    public record Acao(boolean desviou, boolean perfeito, boolean bloqueou, boolean aparou) {
        public static final Acao NADA = new Acao(false, false, false, false);
    }

    /** Janela de golpe: o instante cai entre {@code antesMs} antes e {@code depoisMs} depois do evento. */
    public static boolean naJanela(long elapsedMs, long eventAt, int antesMs, int depoisMs) {
        return elapsedMs > 0L && elapsedMs >= eventAt - antesMs && elapsedMs <= eventAt + depoisMs;
    }

    /**
     * Avalia a acao em relacao a uma lista de instantes de resposta ({@code desvios}). So o que o golpe declara
     * em {@code defesa} decide se a esquiva ou a guarda seguram. {@code desvios} nulo = nenhuma esquiva.
     * Bloqueio pode exigir o foco frontal; esquiva nao.
     */
    public static Acao acao(long[] desvios, long elapsedMs, long parryAt, long blockSince, boolean atMaestro,
                            Defesa defesa, NsCombateConfig cfg) {
        boolean desviou = false;
        boolean perfeito = false;
        if (defesa.aceitaDesvio() && desvios != null) {
            // Any one instant in the list is enough. The loop does not stop early, so the two
            // flags can come from different instants.
            for (long dt : desvios) {
                if (naJanela(dt, elapsedMs, cfg.desvioAntesMs, cfg.desvioDepoisMs)) {
                    desviou = true;
                }
                // The perfect window keeps the same late edge as the dodge window and only changes
                // the early edge.
                if (naJanela(dt, elapsedMs, cfg.perfeitoAntesMs, cfg.desvioDepoisMs)) {
                    perfeito = true;
                }
            }
        }

        // Guarda: houve parry a tempo e a guarda ja estava levantada?
        boolean bloqueou = defesa.aceitaGuarda() && parryAt > 0L && parryAt <= elapsedMs + cfg.parryDepoisMs
                && blockSince > 0L && blockSince <= elapsedMs + 100L;
        // The front check runs after the timing test, so a guard raised while not facing loses the
        // parry below too. The timing test takes any parry up to parryDepoisMs after the hit. It
        // also needs a set blockSince (above 0) no later than 100 ms after the hit.
        if (bloqueou && cfg.bloqueioExigeFrente && !atMaestro) {
            bloqueou = false;
        }
        // A parry is a block whose parry instant also falls in the parry window, so it never
        // exists without a block.
        boolean aparou = bloqueou && naJanela(parryAt, elapsedMs, cfg.parryAntesMs, cfg.parryDepoisMs);
        // perfeito is masked by desviou: an instant inside the perfect window but outside the
        // dodge window is not perfect.
        return new Acao(desviou, desviou && perfeito, bloqueou, aparou);
    }

    /** Avaliacao com UM instante de resposta. */
    public static Acao acao(long desvio, long elapsedMs, long parryAt, long blockSince, boolean atMaestro,
                            Defesa defesa, NsCombateConfig cfg) {
        // A single instant of 0 or less means no dodge, since naJanela rejects it.
        return acao(new long[]{desvio}, elapsedMs, parryAt, blockSince, atMaestro, defesa, cfg);
    }

    /**
     * Registra mais um instante de resposta numa lista de instantes de tamanho fixo. Instante ja presente nao muda
     * nada; senao ele toma o slot de menor valor (o mais antigo ou um vazio).
     */
    public static long[] empurra(long[] atuais, long instante, int tamanho) {
        // A null list starts as zeros, which are empty slots. A list of the wrong size is copied
        // and padded with zeros or cut. When the size already matches, the caller's array is
        // changed in place and returned.
        long[] v = atuais == null ? new long[tamanho] : atuais;
        if (v.length != tamanho) {
            v = java.util.Arrays.copyOf(v, tamanho);
        }
        // A duplicate instant is ignored, so a response reported twice never takes a second slot.
        for (long x : v) {
            if (x == instante) {
                return v;
            }
        }
        // This picks the smallest value, so with positive instants an empty 0 slot is taken before
        // any real one. Example: [500, 0, 300] plus 900 gives [500, 900, 300]. tamanho must be at
        // least 1, since the write below needs slot 0.
        int idx = 0;
        for (int i = 1; i < v.length; i++) {
            if (v[i] < v[idx]) {
                idx = i;
            }
        }
        v[idx] = instante;
        return v;
    }

    /**
     * Politica de queda. {@code PERMITIDO} = cai quando a vida zera; {@code LEVANTA_NA_HORA} = e derrubado e volta
     * no ato; {@code PROIBIDO} = a vida para em {@code pisoProibido}.
     */
    public enum Caido {
        PERMITIDO("permitido"), PROIBIDO("proibido"), LEVANTA_NA_HORA("levanta_na_hora");

        public final String id;

        Caido(String id) {
            this.id = id;
        }

        /**
         * Null or unknown text gives padrao, which may itself be null so callers can tell an
         * undeclared policy apart.
         */
        public static Caido de(String s, Caido padrao) {
            if (s == null) {
                return padrao;
            }
            return switch (s.trim().toLowerCase(java.util.Locale.ROOT)) {
                case "permitido", "sim", "cai" -> PERMITIDO;
                case "proibido", "nao", "não", "piso" -> PROIBIDO;
                case "levanta_na_hora", "levanta", "na_hora" -> LEVANTA_NA_HORA;
                default -> padrao;
            };
        }
    }

    /**
     * O que o acerto produz. {@code vida} e a vida RESTANTE (0..1); {@code dano} o quanto foi tirado dela;
     * {@code cai} = o campeao vai pro chao.
     */
    public record Saida(Res res, double dano, double vida, boolean cai) {
    }

    /**
     * Aplica a acao no golpe. Esquiva, perfeita ou aparo zeram o dano. Senao tira {@code dano} (vezes
     * {@code danoFator}, limitado a 0..{@code danoMax}) e o bloqueio multiplica por {@code fatorBloqueio}.
     * {@code caidoScn} = {@link Caido#PERMITIDO} (vida zerada cai com {@code vidaCaido}),
     * {@link Caido#LEVANTA_NA_HORA} (derrubado, volta com {@code vidaLevantaNaHora}) ou {@link Caido#PROIBIDO}
     * (a vida so desce ate {@code pisoProibido}).
     */
    public static Saida resolver(double vidaAtual, double dano, Acao acao, Caido caidoScn, NsCombateConfig cfg) {
        // Life is clamped to 0.001..1, and a non-finite value counts as full, so every branch
        // below starts from a live champion.
        double vida = Double.isFinite(vidaAtual) ? Math.max(0.001, Math.min(1.0, vidaAtual)) : 1.0;

        // Order matters. A perfect dodge is also a dodge, so it is tested first to report
        // PERFEITO, and a dodge wins over a parry.
        if (acao.perfeito()) {
            return new Saida(Res.PERFEITO, 0.0, vida, false);
        }
        if (acao.desviou()) {
            return new Saida(Res.DESVIOU, 0.0, vida, false);
        }
        if (acao.aparou()) {
            return new Saida(Res.APAROU, 0.0, vida, false);
        }

        // Passou - calcula o dano (fator da config, limite maximo) e, se guardou, o bloqueio reduz.
        double base = Double.isFinite(dano) ? dano : cfg.danoPadrao;
        // The cap applies before the block factor. Example: dano 0.4, danoFator 1.5 and danoMax
        // 0.5 give 0.5; blocked with fatorBloqueio 0.5 it becomes 0.25. A non-finite dano uses
        // danoPadrao, and a non-finite factor counts as 1.
        double d = Math.max(0.0, Math.min(cfg.danoMax, base * (Double.isFinite(cfg.danoFator) ? cfg.danoFator : 1.0)));
        if (acao.bloqueou()) {
            d *= cfg.fatorBloqueio;
        }
        // With damage off, the hit still reports BLOQUEOU or ATINGIDO, only with zero damage.
        if (!cfg.dano) {
            d = 0.0;
        }
        Res res = acao.bloqueou() ? Res.BLOQUEOU : Res.ATINGIDO;
        // With cfg.caido off the policy is always PROIBIDO. Otherwise the scene policy wins, then
        // cfg.caidoPadrao, then PERMITIDO.
        Caido politica = cfg.caido ? (caidoScn != null ? caidoScn : Caido.de(cfg.caidoPadrao, Caido.PERMITIDO))
                : Caido.PROIBIDO;

        if (politica == Caido.PROIBIDO) {
            double piso = cfg.pisoProibido;
            // At or under the floor, or with no damage, life is left as it is.
            if (vida <= piso || d <= 0.0) {
                return new Saida(res, 0.0, vida, false);
            }
            // Example: vida 0.3, piso 0.1 and d 0.5 give vida 0.1 and dano 0.2. The reported
            // damage is only what was actually taken.
            double novo = Math.max(piso, vida - d);
            return new Saida(res, vida - novo, novo, false);
        }

        double atual = vida - d;
        // Any remainder of 1e-6 or less counts as no life left.
        if (atual > 1e-6) {
            return new Saida(res, d, atual, false);
        }
        if (politica == Caido.LEVANTA_NA_HORA) {
            // Knocked down: the whole previous life is reported as damage, life resets to
            // vidaLevantaNaHora, and cai stays false.
            return new Saida(Res.DERRUBADO, vida, cfg.vidaLevantaNaHora, false);
        }
        // Reported damage is vida minus vidaCaido, floored at 0, since the fallen champion keeps
        // vidaCaido.
        return new Saida(Res.CAIU, Math.max(0.0, vida - cfg.vidaCaido), cfg.vidaCaido, true);
    }

    // ---- geometria -----

    /**
     * Cilindro com folga em volta do alvo: raio horizontal {@code max(0.5, raio) + 0.6}; na altura, de -6 ate
     * {@code max(8, raio*0.75 + 4)}.
     */
    public static boolean naArea(double dx, double dy, double dz, double raio) {
        double lim = Math.max(0.5, raio) + 0.6;
        // Example: raio 2 gives a horizontal radius of 2.6 and a top of 8, and raio 16 gives 16.6
        // and 16. Both height limits are exclusive.
        return dx * dx + dz * dz <= lim * lim && dy > -6.0 && dy < Math.max(8.0, raio * 0.75 + 4.0);
    }

    /**
     * Quadro local: origem {@code (ox, oy, oz)} e frente unitaria {@code (fx, fz)} no plano horizontal.
     * {@code mundo(r, u, f)} leva lateral/altura/frente pro mundo.
     */
    public record Quadro(double ox, double oy, double oz, double fx, double fz) {
        public double[] mundo(double r, double u, double f) {
            // The lateral axis is (-fz, fx). Facing -z (fx 0, fz -1), a positive r goes to +x and
            // a positive f to -z.
            return new double[]{ox - fz * r + fx * f, oy + u, oz + fx * r + fz * f};
        }

        /** Manda um vetor no quadro pro mundo (sem o deslocamento ate a origem). */
        public double[] gira(double r, double u, double f) {
            return new double[]{-fz * r + fx * f, u, fx * r + fz * f};
        }
    }

    /** Quadro a partir de um yaw em graus: frente {@code (sin yaw, -cos yaw)}. */
    public static Quadro casa(double ox, double oy, double oz, double yawDeg) {
        double rad = Math.toRadians(yawDeg);
        // Yaw 0 faces -z and yaw 90 faces +x. The forward vector always has unit length.
        return new Quadro(ox, oy, oz, Math.sin(rad), -Math.cos(rad));
    }

    /** Quadro olhando na direcao {@code (dx, dz)}; direcao nula olha pra {@code -z}. */
    public static Quadro mapa(double ox, double oy, double oz, double dx, double dz) {
        double comp = Math.hypot(dx, dz);
        if (comp < 1e-6) {
            // A zero direction gives the same frame as casa with yaw 0.
            return new Quadro(ox, oy, oz, 0.0, -1.0);
        }
        return new Quadro(ox, oy, oz, dx / comp, dz / comp);
    }

    // ---- carga e lancas --------------------------------

    /**
     * Que fracao do dano a carga rende: o tempo segurado sobre {@code dur*fracaoCheia} (teto 1), vezes
     * {@code bonusPerfeito} (soltou perfeito), 1 (soltou) ou {@code semSoltar}, e {@code bonusForma} com forma.
     */
    public static double parteDaCarga(long cargaElapsedMs, long durMs, boolean soltou, boolean perfeito,
                                      boolean forma, NsCombateConfig cfg) {
        // No duration or no time held gives nothing.
        if (durMs <= 0L || cargaElapsedMs <= 0L) {
            return 0.0;
        }
        double janela = durMs * cfg.carga.fracaoCheia;
        // Example: dur 4000 with fracaoCheia 0.5 gives a 2000 ms window. Held for 1000 ms that is
        // 0.5, and times bonusPerfeito 1.2 it is 0.6. With bonuses the result can go above 1.
        double frac = Math.min(1.0, cargaElapsedMs / janela);
        double escala = soltou ? (perfeito ? cfg.carga.bonusPerfeito : 1.0) : cfg.carga.semSoltar;
        if (forma) {
            escala *= cfg.carga.bonusForma;
        }
        return frac * escala;
    }

    /** O que cada lanca coletiva carrega: a soma dividida, nunca o total em cada uma. */
    public static double coletiva(double dano, int lancas) {
        // Example: 0.9 over 3 lances gives 0.3 each. Zero or negative lances carry nothing.
        return lancas <= 0 ? 0.0 : dano / lancas;
    }

    /**
     * O alvo {@code (tx, ty, tz)} esta na mira {@code (dx, dy, dz)} a partir de {@code (ox, oy, oz)}? O angulo ate
     * o alvo e comparado ao angulo que {@code raio} ocupa naquela distancia, mais {@code folgaGraus}. A mira entra
     * sem normalizar.
     */
    public static boolean naMira(double ox, double oy, double oz, double dx, double dy, double dz,
                                 double tx, double ty, double tz, double raio, double folgaGraus) {
        double ax = tx - ox;
        double ay = ty - oy;
        double az = tz - oz;
        double dist = Math.sqrt(ax * ax + ay * ay + az * az);
        // A target at the origin always counts, which also avoids dividing by zero.
        if (dist < 1e-6) {
            return true;
        }
        // This divides only by dist, so the aim must have unit length for the value to be a
        // cosine. The clamp keeps acos defined.
        double cos = Math.max(-1.0, Math.min(1.0, (ax * dx + ay * dy + az * dz) / dist));
        // Example: raio 1 at dist 10 gives about 5.71 degrees, plus folgaGraus. A negative raio
        // counts as 0.
        return Math.toDegrees(Math.acos(cos)) <= Math.toDegrees(Math.atan2(Math.max(0.0, raio), dist)) + folgaGraus;
    }

    /** O segmento {@code a-b} passa a no maximo {@code raio} do centro {@code c}? */
    public static boolean cruzaEsfera(double ax, double ay, double az, double bx, double by, double bz,
                                      double cx, double cy, double cz, double raio) {
        double ex = bx - ax;
        double ey = by - ay;
        double ez = bz - az;
        double comp2 = ex * ex + ey * ey + ez * ez;
        // t is the projection of the center onto the segment, clamped to 0..1 so the closest point
        // stays between a and b. A near zero-length segment tests only point a.
        double t = comp2 < 1e-9 ? 0.0 : Math.max(0.0, Math.min(1.0, ((cx - ax) * ex + (cy - ay) * ey + (cz - az) * ez) / comp2));
        double dx = ax + ex * t - cx;
        double dy = ay + ey * t - cy;
        double dz = az + ez * t - cz;
        // Touching at exactly raio counts.
        return dx * dx + dy * dy + dz * dz <= raio * raio;
    }

    // ---- combo ----------------------------------------------------------

    /** Golpe dentro da janela do anterior soma; fora vira {@code 1}. {@code ultimoMs<=0} = primeiro golpe. */
    public static int combo(int atual, long ultimoMs, long agoraMs, long janelaMs) {
        // Example: ultimo 1000, agora 1400 and janela 500 add one. The count stops at 999.
        return ultimoMs > 0L && agoraMs - ultimoMs <= janelaMs ? Math.min(999, atual + 1) : 1;
    }

    /** Sequencia: salvou soma; bloqueou mantem; o resto zera. Limite de 999. */
    public static int sequencia(int atual, Res res) {
        if (res.salvou()) {
            return Math.min(999, atual + 1);
        }
        // A block keeps the run. Being hit, knocked down or falling resets it to 0.
        return res == Res.BLOQUEOU ? atual : 0;
    }
}
