package com.dragonminez.champions.garimpo.cliente.cena;

public final class GarimpoCenaLinha {

    // ---- Tempos das animações (segundos), independentes do FPS ----------

    /** Cena de chegada: trecho no espaço antes da descida do POD. */
    public static final double CHEGADA_ESPACO = 1.05;
    public static final double CHEGADA_TOTAL = 5.2;

    /** Cena de abatido: queda, depois espera e resgate pelo POD. */
    public static final double ABATIDO_QUEDA = 0.75;
    public static final double ABATIDO_RESGATE = 1.2;

    /** Cena de saída: o POD sobe e a câmera acompanha o teleporte. */
    public static final double SAIDA_TELEPORTE = 1.2;
    public static final double SAIDA_TOTAL = 2.4;
    public static final long SEGURA_MAX_MS = 8_000L;

    private GarimpoCenaLinha() {}

    /**
     * True only while terminal is false and under 8000 ms have passed; at exactly 8000 ms it is
     * already false.
     */
    public static boolean segura(boolean terminal, long decorridoMs) {
        return !terminal && decorridoMs < SEGURA_MAX_MS;
    }

    /** Estado visual por quadro. Objeto reutilizável, sem alocação por frame. */
    public static final class Quadro {
        /** O POD deve ser desenhado. */
        public boolean pod;
        public final double[] podPos = new double[3];
        /** 0 fechado, 1 aberto. */
        public double podAbre;
        /** Intensidade do rastro de propulsão, 0..1. */
        public double podRastro;
        public double podEscala = 1;
        /** Segundos desde o estouro no mundo; negativo quando não há estouro. */
        public double popMundoS = -1;
        public final double[] popPos = new double[3];

        /** Câmera cinemática aplicada pelo clipe. */
        public boolean camera;
        public final double[] olho = new double[3];
        public final double[] alvo = new double[3];
        public double fov = 70;
        /** Tremor da câmera, já atenuado. */
        public double tremor;

        /** Intensidade do rastro, 0..1. */
        public double rastro;
        /** Intensidade do estouro em tela, 0..1. */
        public double pop;
        /** Dessaturação da tela, 0..1. */
        public double dessatura;
        /** Vinheta, 0..1. */
        public double vinheta;
        /** Bolha, 0..1. */
        public double bolha;
        /** Clarão, 0..1. */
        public double clarao;
        /** Véu escuro, 0..1. */
        public double escuro;
        /** Visibilidade do jogador (false - oculto). */
        public boolean jogadorVisivel = true;
        /** Progresso da casca, 0..1. */
        public double casca;
        /** HUD do jogador: 1 cheio, 0 invisível. */
        public double hud = 1;
        /** A cena está ativa (alguma coisa a desenhar). */
        public boolean ativo;
        /** Fase da cena: 0 primeira parte, 1 segunda parte. */
        public int lado;

        /**
         * Resets only the scalar fields; podPos, popPos, olho and alvo keep the previous frame's
         * values, so read them only when pod, camera or popMundoS >= 0 says they were written this
         * frame.
         */
        public void zerar() {
            ativo = false;
            lado = 0;
            pod = false;
            podAbre = 0;
            podRastro = 0;
            podEscala = 1;
            popMundoS = -1;
            camera = false;
            fov = 70;
            tremor = 0;
            rastro = 0;
            pop = 0;
            dessatura = 0;
            vinheta = 0;
            bolha = 0;
            clarao = 0;
            escuro = 0;
            jogadorVisivel = true;
            casca = 0;
            hud = 1;
        }
    }

    // ---- Primitivas de curva ---------------------------------------------

    static double sat(double v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    /** Interpolação suave Hermite de t entre inicio e fim. */
    static double suave(double inicio, double fim, double t) {
        // inicio and fim must differ: equal bounds make the ratio infinite or NaN, and sat does
        // not clamp NaN.
        double x = sat((t - inicio) / (fim - inicio));
        // Smoothstep 3x² - 2x³, flat at both ends; x = 0.5 gives 0.5.
        return x * x * (3 - 2 * x);
    }

    /** Ease-out cúbico: começa rápido e desacelera. */
    static double sai(double x) {
        double t = sat(x);
        // Example: x = 0.5 gives 1 - 0.125 = 0.875.
        return 1 - (1 - t) * (1 - t) * (1 - t);
    }

    /** Ease-in-out cúbico, simétrico. */
    static double entraSai(double x) {
        double t = sat(x);
        // Both branches give 0.5 at t = 0.5, so the curve is continuous.
        return t < 0.5 ? 4 * t * t * t : 1 - Math.pow(-2 * t + 2, 3) / 2;
    }

    static void lerp(double[] saída, double[] de, double[] para, double k) {
        for (int i = 0; i < 3; i++) saída[i] = de[i] + (para[i] - de[i]) * k;
    }

    /** Interpola ângulo e distância ao redor do alvo em vez de cortar em linha reta. */
    static void orbita(double[] saída, double[] alvo, double[] de, double[] para, double k) {
        // Angle and radius are measured in the XZ plane only; alvo[1] is ignored and height is
        // interpolated linearly.
        double a0 = Math.atan2(de[2] - alvo[2], de[0] - alvo[0]);
        double a1 = Math.atan2(para[2] - alvo[2], para[0] - alvo[0]);
        while (a1 - a0 > Math.PI) a1 -= Math.PI * 2;
        while (a1 - a0 < -Math.PI) a1 += Math.PI * 2;
        double raio0 = Math.hypot(de[0] - alvo[0], de[2] - alvo[2]);
        double raio1 = Math.hypot(para[0] - alvo[0], para[2] - alvo[2]);
        double ângulo = a0 + (a1 - a0) * k;
        double raio = raio0 + (raio1 - raio0) * k;
        double y = de[1] + (para[1] - de[1]) * k;
        saída[0] = alvo[0] + Math.cos(ângulo) * raio;
        saída[1] = y;
        saída[2] = alvo[2] + Math.sin(ângulo) * raio;
    }

    // ---- Cenas -----------------------------------------------------------

    /**
     * Chegada: primeiro a câmera acompanha o trajeto de origem até
     * alvoNoPlaneta no espaço; depois o POD desce sobre pod, abre e a
     * câmera orbita até trás dele. reduzido desliga tremor e mudança de FOV.
     *
     * <p>ângulo é o rumo em radianos; s em segundos a partir do início.</p>
     */
    public static void chegada(double s, double[] origem, double[] alvoNoPlaneta,
                               double[] pod, double ângulo, double[] mundo, boolean reduzido, Quadro q) {
        q.zerar();
        // Outside the clip the frame stays zeroed with ativo false.
        if (s < 0 || s > CHEGADA_TOTAL) return;
        q.ativo = true;
        q.camera = true;

        if (s < CHEGADA_ESPACO) {
            q.lado = 0;
            double f = sai(s / CHEGADA_ESPACO);
            double dx = alvoNoPlaneta[0] - origem[0];
            double dy = alvoNoPlaneta[1] - origem[1];
            double dz = alvoNoPlaneta[2] - origem[2];
            // The floor of 0.001 avoids dividing by zero when origem equals alvoNoPlaneta.
            double comprimento = Math.max(0.001, Math.sqrt(dx * dx + dy * dy + dz * dz));
            double fx = dx / comprimento;
            double fy = dy / comprimento;
            double fz = dz / comprimento;
            // The camera closes in from 6 to 3 units behind origem and sits 1.6 to the side,
            // perpendicular to the path in XZ.
            double recuo = 6 - 3 * f;
            q.olho[0] = origem[0] - fx * recuo + fz * 1.6;
            q.olho[1] = origem[1] + 3.4 - f;
            q.olho[2] = origem[2] - fz * recuo - fx * 1.6;
            // The look target moves from 35% to 75% of the way to alvoNoPlaneta.
            lerp(q.alvo, origem, alvoNoPlaneta, 0.35 + 0.4 * f);
            q.fov = reduzido ? 70 : 70 + 18 * suave(0.2, 0.95, s);
            q.rastro = suave(0.15, 0.8, s);
            q.pop = suave(0.52, 0.86, s);
            q.hud = 1 - suave(0, 0.25, s);
            return;
        }

        q.lado = 1;
        // From here s counts from the start of the second part, and every threshold below is
        // relative to it.
        s -= CHEGADA_ESPACO;
        q.pop = 1 - suave(0, 0.7, s);
        q.hud = suave(3.45, 3.75, s);
        double cos = Math.cos(ângulo), sin = Math.sin(ângulo);

        double f = sai(s / 1.5);
        q.pod = true;
        q.podPos[0] = pod[0];
        // The POD starts 60 units above its rest point, 0.9 above pod, and lands at s = 1.5, when
        // sai saturates.
        q.podPos[1] = pod[1] + 0.9 + (1 - f) * 60.0;
        q.podPos[2] = pod[2];

        q.podRastro = 1 - suave(1.2, 1.7, s);

        // Estouro do impacto no chão.
        if (s >= 1.5) {
            q.popMundoS = s - 1.5;
            q.popPos[0] = pod[0];
            q.popPos[1] = pod[1] + 0.4;
            q.popPos[2] = pod[2];
        }
        // Triangular shake peaking at 0.35 at s = 1.55 and zero outside 1.3..1.8.
        q.tremor = reduzido ? 0 : 0.35 * Math.max(0, 1 - Math.abs(s - 1.55) / 0.25);
        q.podAbre = suave(1.85, 2.45, s);
        q.podEscala = 1 - suave(2.6, 2.95, s);
        q.pod = q.podEscala > 0.01;
        // Estouro do POD ao sumir.
        if (s >= 2.9) {
            // Overwrites the impact burst, so only the latest world burst is reported.
            q.popMundoS = s - 2.9;
            q.popPos[0] = pod[0];
            q.popPos[1] = pod[1] + 1.2;
            q.popPos[2] = pod[2];
        }
        // The player appears at 2.3, while the POD is still opening (1.85..2.45).
        q.jogadorVisivel = s > 2.3;
        q.casca = s > 2.3 ? 1 : 0;

        double[] de = {
                pod[0] + cos * 16 - sin * 8,
                pod[1] + 9,
                pod[2] + sin * 16 + cos * 8
        };
        double[] para = {pod[0] - cos * 3.6, pod[1] + 2.9, pod[2] - sin * 3.6};
        double[] olharDe = {q.podPos[0], q.podPos[1] + 0.5, q.podPos[2]};
        double[] olharPara = {
                pod[0] + cos * 30 + (mundo[0] - pod[0]) * 0.1,
                pod[1] + 2.5,
                pod[2] + sin * 30 + (mundo[2] - pod[2]) * 0.1
        };
        // The eye moves between s = 2.4 and 4.0; the look target uses k³ so it lags behind the
        // eye.
        double k = entraSai(suave(2.4, 4.0, s));
        orbita(q.olho, pod, de, para, k);
        lerp(q.alvo, olharDe, olharPara, k * k * k);
        q.fov = 70;
        // The camera is released at 4.05, i.e. 5.15 s in total, just before CHEGADA_TOTAL (5.2).
        q.camera = s < 4.05;
    }

    /**
     * Abatido: queda com dessaturação, vinheta e clarão; depois, passada a
     * espera, o POD abre em resgateNoPlaneta e a câmera orbita até trás dele.
     * ângulo em radianos; s e espera em segundos.
     */
    public static void abatido(double s, double[] quedaNoPlaneta, double[] resgateNoPlaneta,
                               double ângulo, double espera, boolean reduzido, Quadro q) {
        q.zerar();
        // Total length depends on espera, so the caller must pass the same espera on every frame.
        if (s < 0 || s > ABATIDO_QUEDA + espera + ABATIDO_RESGATE) return;
        q.ativo = true;
        q.hud = 1;

        if (s < ABATIDO_QUEDA) {
            q.lado = 0;
            q.dessatura = 0.85 * suave(0, 0.4, s);
            q.vinheta = 0.7 * suave(0, 0.4, s);
            q.bolha = suave(0.1, 0.5, s);
            q.popMundoS = s >= 0.32 ? s - 0.32 : -1;
            q.popPos[0] = quedaNoPlaneta[0];
            q.popPos[1] = quedaNoPlaneta[1] + 1.0;
            q.popPos[2] = quedaNoPlaneta[2];
            q.clarao = suave(0.5, 0.72, s);
            // The player is hidden at 0.45, before the flash peaks at 0.72.
            q.jogadorVisivel = s < 0.45;
            return;
        }

        q.lado = 1;
        s -= ABATIDO_QUEDA;
        q.clarao = 1 - suave(0, 0.35, s);
        // Colour and vignette return between espera - 0.6 and espera + 0.4; with espera below 0.6
        // the fade already starts at s = 0.
        q.dessatura = 0.85 * (1 - suave(espera - 0.6, espera + 0.4, s));
        q.vinheta = 0.5 * (1 - suave(espera - 0.6, espera + 0.4, s));
        q.camera = true;

        q.pod = true;
        q.podPos[0] = resgateNoPlaneta[0];
        q.podPos[1] = resgateNoPlaneta[1] + 0.9;
        q.podPos[2] = resgateNoPlaneta[2];
        q.podAbre = suave(espera + 0.05, espera + 0.45, s);
        q.podEscala = 1 - suave(espera + 0.45, espera + 0.7, s);
        q.pod = q.podEscala > 0.01;

        q.jogadorVisivel = s > espera + 0.35;
        q.casca = q.jogadorVisivel ? 1 : 0;

        double cos = Math.cos(ângulo), sin = Math.sin(ângulo);
        // Leve balanço do ponto de partida da órbita durante a espera.
        double balanço = 0.25 * Math.sin(s * 0.4);
        double[] de = {
                resgateNoPlaneta[0] + Math.cos(ângulo + 0.9 + balanço) * 13,
                resgateNoPlaneta[1] + 6.5,
                resgateNoPlaneta[2] + Math.sin(ângulo + 0.9 + balanço) * 13
        };
        // 3.6 units behind the heading, while olharPara looks 30 units ahead.
        double[] para = {resgateNoPlaneta[0] - cos * 3.6, resgateNoPlaneta[1] + 2.9,
                resgateNoPlaneta[2] - sin * 3.6};
        double k = entraSai(suave(espera + 0.35, espera + 1.2, s));
        orbita(q.olho, resgateNoPlaneta, de, para, k);
        double[] olharDe = {resgateNoPlaneta[0], resgateNoPlaneta[1] + 1.4, resgateNoPlaneta[2]};
        double[] olharPara = {resgateNoPlaneta[0] + cos * 30, resgateNoPlaneta[1] + 2.5,
                resgateNoPlaneta[2] + sin * 30};
        lerp(q.alvo, olharDe, olharPara, k * k * k);
    }

    /**
     * Saída: o jogador entra no POD, que fecha e sobe; depois a câmera recua
     * atrás de alvoNoPlaneta olhando para posMundo. ângulo em radianos.
     */
    public static void saida(double s, double[] posPlaneta, double ângulo,
                             double[] alvoNoPlaneta, double[] posMundo, boolean reduzido, Quadro q) {
        q.zerar();
        if (s < 0 || s > SAIDA_TOTAL) return;
        q.ativo = true;
        q.camera = true;
        q.hud = 1 - suave(0, 0.3, s);

        if (s < SAIDA_TELEPORTE) {
            q.lado = 0;
            q.pod = true;
            // The squared smoothstep starts slowly and reaches a 45-unit rise by s = 1.15.
            double subida = Math.pow(suave(0.45, 1.15, s), 2);
            q.podPos[0] = posPlaneta[0];
            q.podPos[1] = posPlaneta[1] + 0.9 + subida * 45;
            q.podPos[2] = posPlaneta[2];
            q.podAbre = 1 - suave(0, 0.4, s);
            q.podRastro = suave(0.45, 0.6, s);
            // The player is hidden at 0.35, while the POD closes over 0..0.4.
            q.jogadorVisivel = s < 0.35;
            double cos = Math.cos(ângulo), sin = Math.sin(ângulo);
            // The camera is fixed beside posPlaneta and only its target follows the rising POD.
            q.olho[0] = posPlaneta[0] + cos * 9 - sin * 5;
            q.olho[1] = posPlaneta[1] + 2.0;
            q.olho[2] = posPlaneta[2] + sin * 9 + cos * 5;
            q.alvo[0] = q.podPos[0];
            q.alvo[1] = q.podPos[1] + 0.5;
            q.alvo[2] = q.podPos[2];
            q.fov = reduzido ? 70 : 70 + 10 * suave(0.5, 1.1, s);
            q.pop = suave(0.85, 1.18, s);
            return;
        }

        q.lado = 1;
        s -= SAIDA_TELEPORTE;
        q.pop = 1 - suave(0, 0.6, s);
        double dx = posMundo[0] - alvoNoPlaneta[0];
        double dz = posMundo[2] - alvoNoPlaneta[2];
        // The floor avoids dividing by zero when posMundo is directly above or below
        // alvoNoPlaneta.
        double distância = Math.max(0.001, Math.hypot(dx, dz));
        double k = entraSai(suave(0.2, 1.2, s));
        // The eye pulls back from 3.5 to 4.5 units behind alvoNoPlaneta, on the side away from
        // posMundo, and rises from 1.8 to 2.4.
        double[] de = {alvoNoPlaneta[0] - dx / distância * 3.5, alvoNoPlaneta[1] + 1.8,
                alvoNoPlaneta[2] - dz / distância * 3.5};
        double[] para = {alvoNoPlaneta[0] - dx / distância * 4.5, alvoNoPlaneta[1] + 2.4,
                alvoNoPlaneta[2] - dz / distância * 4.5};
        lerp(q.olho, de, para, k);
        q.alvo[0] = posMundo[0];
        q.alvo[1] = posMundo[1];
        q.alvo[2] = posMundo[2];
        // Released at 1.15, i.e. 2.35 s in total, just before SAIDA_TOTAL (2.4).
        q.camera = s < 1.15;
    }
}
