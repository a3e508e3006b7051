package com.dragonminez.champions.rostos;

/**
 * Calcula a {@link RostoPose} final a cada frame, combinando:
 * <ul>
 *     <li>uma <b>base</b> viva (respiração, micro-movimento, piscada, tremor e direção do olhar puxada pelo giro);</li>
 *     <li>expressões <b>canalizadas por prioridade</b>, cada uma com fade in e fade out (nunca corta seco);</li>
 *     <li><b>mistura suave</b> entre a pose anterior e a nova quando muda de expressão.</li>
 * </ul>
 */
public final class RostoMotor {

    /**
     * Channel indices; a higher index means higher priority, because canalAtivo scans from CANAIS
     * - 1 down to 0. OCIOSO also serves as the fallback expression id in calcular.
     */
    public static final int OCIOSO = 0;
    public static final int ESTADO = 1;
    public static final int COMBATE = 2;
    public static final int ULTIMATE = 3;
    /** Canal reservado para cenas scriptadas. */
    public static final int CENA = 4;

    /**
     * Must equal the number of entries in the expr initializer below, or the loops over channels
     * will go out of bounds.
     */
    public static final int CANAIS = 5;

    private static final double SEMPRE = Double.POSITIVE_INFINITY;

    // estados dos canais
    private final int[] expr = {-1, -1, -1, -1, -1};
    private final double[] fim = new double[CANAIS];
    private final float[] intensidade = new float[CANAIS];

    // mistura: alvo (com intensidade), snapshot de origem, snapshot de destino
    private int alvo = OCIOSO;
    private float alvoInt = 1f;
    private final RostoPose de = new RostoPose();
    private final RostoPose para = new RostoPose();
    private final RostoPose base = new RostoPose();
    /**
     * Negative infinity makes the first sample land at u = 1, so the face starts settled. Both de
     * and para start neutral.
     */
    private double misturaT0 = Double.NEGATIVE_INFINITY;
    /**
     * Non-zero so amostrarMistura never divides by zero before the first retarget. After that it
     * is at least 0.02.
     */
    private float misturaDur = 0.001f;
    private float trocaBoca = 0.3f;
    private boolean entrando = true; // true = ease-out (entrada) | false = ease-in-out (saída)

    // piscada + possível segunda piscada dupla
    private long semente;
    /**
     * NaN means not scheduled yet. The first call to viva sets it relative to its own agora.
     */
    private double proximaPiscada = Double.NaN;
    /**
     * Far in the past, so no blink is in progress at start. For example, with agora = 0 and a
     * duration of 0.18, u is about 555 and piscada returns 0.
     */
    private double piscadaT0 = -100.0;
    private double piscadaSegunda = -100.0;
    private float piscadaDur = 0.18f;

    // sacada do olhar (alvo aleatório, volta ao centro depois) + olhada grande ocasional
    private double proximoOlhar = Double.NaN;
    private double olharT0 = -100.0;
    private float olhoDeX, olhoDeY, olhoParaX, olhoParaY;
    private float olhoX, olhoY; // direção atual da sacada
    private boolean grandeOlhar;

    // fase de respiração
    private final float fase;

    // fade de boca: novo fantasma sobe sobre o anterior (sem uma boca sumir e outra dar POP)
    private int bocaAtual = -1, bocaAnterior = -1;
    private double bocaT0 = -100.0;
    static final double BOCA_FADE = 0.12; // segundos do crossfade

    public RostoMotor(int entidade) {
        // An xorshift state of 0 would stay 0 forever, so a zero seed is replaced with 1.
        this.semente = 0x9E3779B97F4A7C15L ^ ((long) entidade * -4658895280553007687L);
        if (this.semente == 0L) this.semente = 1L;
        this.fase = rnd() * (float) (Math.PI * 2.0);
    }

    /** Ativa/atualiza um canal. {@code duracao} em segundos; {@code <= 0} = infinito. */
    public void definir(int canal, int expressao, double agora, double duracao, float intensidade) {
        if (canal < 0 || canal >= CANAIS) return;
        this.expr[canal] = expressao;
        // fim holds the absolute expiry time. canalAtivo treats fim <= agora as expired.
        this.fim[canal] = duracao > 0 ? agora + duracao : SEMPRE;
        this.intensidade[canal] = Math.max(0f, Math.min(1.25f, intensidade));
    }

    public void limpar(int canal) {
        // Only expr is reset; fim and intensidade are ignored while expr is -1.
        if (canal >= 0 && canal < CANAIS) this.expr[canal] = -1;
    }

    /** Expressão do canal ({@code -1} = nenhuma). */
    public int expressaoDoCanal(int canal) {
        return canal < 0 || canal >= CANAIS ? -1 : expr[canal];
    }

    /** Canal ativo de maior prioridade (ou {@code -1} se só a base). Canais expirados são limpos. */
    public int canalAtivo(double agora) {
        // Expired channels are cleared lazily here, so once a higher channel runs out, a lower one
        // takes over again.
        for (int c = CANAIS - 1; c >= 0; c--) {
            if (expr[c] < 0) continue;
            if (fim[c] <= agora) { expr[c] = -1; continue; } // expirou
            return c;
        }
        return -1;
    }

    /** Expressão alvo atual da mistura (OCIOSO se nenhum canal estiver ativo). */
    public int alvo() { return alvo; }

    /** Dispara uma piscada extra já, se nenhuma estiver em curso. */
    public void piscarAgora(double agora) {
        // Only starts if the last blink finished at least 0.05 s ago. With a duration of 0.18, a
        // new one is allowed from 0.23 s after the last start.
        if (agora - piscadaT0 > piscadaDur + 0.05) {
            piscadaT0 = agora;
            piscadaDur = 0.28f;
        }
    }

    /** Calcula a pose final no instante {@code agora} (segundos). */
    public void calcular(double agora, float giro, RostoPose out) {
        int c = canalAtivo(agora);
        int novo = c < 0 ? OCIOSO : expr[c];
        float novoInt = c < 0 ? 1f : intensidade[c];
        RostoCatalogo.Expressao xNovo = RostoCatalogo.expressao(novo);
        // An unknown expression id gives a neutral face and leaves all blend state untouched.
        if (xNovo == null) { out.neutra(); return; }

        // Intensity changes of 0.02 or less do not restart the blend, so small jitter does not
        // reset it every frame.
        if (novo != alvo || Math.abs(novoInt - alvoInt) > 0.02f) {
            RostoCatalogo.Expressao velho = RostoCatalogo.expressao(alvo);
            // Order matters: the current blended pose must be sampled into de while para and
            // misturaT0 still hold the old blend. The new blend then starts from the face as it is
            // now, with no jump.
            amostrarMistura(agora, de);
            moldar(xNovo, novoInt, para);
            entrando = novo != OCIOSO; // voltar à base = saída (ease-in-out)
            // Entering uses the new expression's entrada. Returning to OCIOSO uses the old
            // expression's saida, or 0.25 s if the old one is unknown.
            misturaDur = Math.max(0.02f, entrando
                    ? xNovo.entrada : (velho == null ? 0.25f : velho.saida));
            // When the target has no mouth of its own, the mouth switches later in the blend, at
            // 55%.
            trocaBoca = para.boca >= 0 ? xNovo.trocaBoca : 0.55f;
            misturaT0 = agora;
            alvo = novo;
            alvoInt = novoInt;
        }

        amostrarMistura(agora, base);

        // boca com fade: ao mudar a boca base, a anterior esvanece por baixo enquanto a nova sobe
        // por cima.
        if (base.boca != bocaAtual) {
            bocaAnterior = bocaAtual;
            bocaAtual = base.boca;
            bocaT0 = agora;
        }
        out.copiar(base);
        out.bocaMistura = (float) Math.min(1.0, Math.max(0.0, (agora - bocaT0) / BOCA_FADE));
        // Once the fade ends, bocaDe drops to -1 so the pose can be exactly neutral again.
        out.bocaDe = out.bocaMistura >= 1f ? -1 : bocaAnterior;
        out.boca = bocaAtual;
        viva(agora, giro, xNovo, out);
    }

    private void amostrarMistura(double agora, RostoPose dest) {
        float u = (float) Math.min(1.0, Math.max(0.0, (agora - misturaT0) / misturaDur));
        // At u = 0.5, ease-out gives t = 0.875 and ease-in-out gives t = 0.5. Both reach exactly 0
        // at u = 0 and 1 at u = 1.
        float t = entrando
                ? 1f - (1f - u) * (1f - u) * (1f - u)          // ease-out: a forma chega nítida
                : 0.5f - 0.5f * (float) Math.cos(Math.PI * u); // ease-in-out: a volta dissolve suave, sem "etapa"
        dest.misturar(de, para, t, trocaBoca);
    }

    // escala os campos da expressão por intensidade (olhos/olhar interpolam até o neutro)
    private static void moldar(RostoCatalogo.Expressao x, float k, RostoPose dest) {
        // Openness and pupil scale their offset from 1, not from 0. For example, abre 0.4 at k =
        // 0.5 becomes 0.7. A k above 1 (up to 1.25) exaggerates the pose. Below k = 0.35 the mouth
        // stays -1.
        dest.neutra();
        RostoPose m = x.pose;
        for (int i = 0; i < 2; i++) {
            dest.abre[i] = 1f + (m.abre[i] - 1f) * k;
            dest.inclina[i] = m.inclina[i] * k;
            dest.baixa[i] = m.baixa[i] * k;
            dest.sob[i] = m.sob[i] * k;
            dest.sobInc[i] = m.sobInc[i] * k;
        }
        dest.olhoX = m.olhoX * k;
        dest.olhoY = m.olhoY * k;
        dest.pupila = 1f + (m.pupila - 1f) * k;
        dest.brilho = m.brilho * k;
        dest.semPupila = m.semPupila * k;
        // boca "liga" a partir de 35% de intensidade (sussurro realça olho, não troca boca)
        dest.boca = k >= 0.35f ? m.boca : -1;
    }

    /** Sobrepõe a vida (respiração, tremor, micro-movimento, piscada, direção do olhar). */
    private void viva(double agora, float giro, RostoCatalogo.Expressao x, RostoPose out) {
        // piscada idle iniciada pelo próprio rosto
        if (Double.isNaN(proximaPiscada)) proximaPiscada = agora + 0.6 + rnd() * 2.5;
        // piscar acts as a rate factor. At 0.01 or less, idle blinks are off and the check simply
        // repeats every second.
        if (x.piscar > 0.01f && agora >= proximaPiscada) {
            piscadaT0 = agora;
            // duração pelo estilo da expressão:
            //  - respira alto → piscada longa;
            //  - piscar baixo → piscada mais rápida;
            // ~15% das piscadas viram PISCADA DUPLA
            piscadaDur = x.respira > 1.4f ? 0.44f
                    : (x.piscar < 0.75f ? 0.30f : 0.32f + rnd() * 0.05f);
            // The optional second blink starts 0.06 to 0.14 s after the first one ends.
            piscadaSegunda = rnd() < 0.15f ? agora + piscadaDur + 0.06 + rnd() * 0.08 : -100.0;
            // piscar baixo = janelas maiores/mais raras (intervalo dividido pelo piscar)
            double espera = (1.9 + rnd() * 3.8 + (rnd() < 0.1f ? 2.5 : 0.0)) / x.piscar;
            // The base wait is 1.9 to 5.7 s, plus 2.5 s in 10% of cases, divided by piscar. With
            // piscar = 0.5 that gives 3.8 to 11.4 s.
            proximaPiscada = agora + espera;
        } else if (x.piscar <= 0.01f && agora >= proximaPiscada) {
            proximaPiscada = agora + 1.0;
        }
        // 2ª piscada do par
        if (piscadaSegunda > 0 && agora >= piscadaSegunda) { piscadaT0 = piscadaSegunda; piscadaSegunda = -100.0; piscadaDur = 0.28f; }
        // The second blink of a pair overrides the start time with a fixed 0.28 s duration. b
        // stays within 0..1.
        float b = piscada((float) ((agora - piscadaT0) / piscadaDur));

        // ---- sacada do olhar: olhada pontual (rápida + amplitude real), depois volta ao centro.
        if (Double.isNaN(proximoOlhar)) proximoOlhar = agora + rnd() * 1.5;
        if (agora >= proximoOlhar) {
            olhoDeX = olhoX; olhoDeY = olhoY;
            // olhada grande ~18%; depois de uma grande, a próxima é pequena perto do centro
            boolean grande = !grandeOlhar && rnd() < 0.18f;
            // A big look never follows another big look. Big looks reach 0.55 to 0.90 horizontally
            // with a random sign, and -0.27 to 0.33 vertically.
            if (grande) {
                olhoParaX = sinal() * (0.55f + rnd() * 0.35f);
                olhoParaY = (rnd() - 0.45f) * 0.6f;
            } else if (grandeOlhar) {
                // logo após uma grande: volta para perto do centro
                olhoParaX = (rnd() - 0.5f) * 0.2f;
                olhoParaY = (rnd() - 0.5f) * 0.12f;
            } else {
                // olhada padrão (mais à esquerda/direita que cima/baixo)
                olhoParaX = (rnd() + rnd() - 1f) * 0.32f;
                // The sum of two rnd() calls minus 1 is triangular and centred on 0, so small
                // offsets are more likely than edge ones.
                olhoParaY = (rnd() + rnd() - 1f) * 0.16f;
            }
            grandeOlhar = grande;
            olharT0 = agora;
            // janela mais curta (~0,45–1,05s) após uma olhada grande
            proximoOlhar = agora + (grande ? 0.45 + rnd() * 0.6 : 0.7 + rnd() * 2.4);
        }
        // rampa rápida (smoothstep) pro alvo da sacada
        float s = (float) Math.min(1.0, (agora - olharT0) / 0.07);
        // Smoothstep over 0.07 s, so each saccade settles quickly without a hard jump.
        s = s * s * (3f - 2f * s);
        olhoX = olhoDeX + (olhoParaX - olhoDeX) * s;
        olhoY = olhoDeY + (olhoParaY - olhoDeY) * s;

        float tt = (float) agora;
        // Olhar VIVO = sacadas discretas + uma deriva LENTA SUBJACENTE + leve puxão pelo giro.
        float derivaX = 0.025f * (float) Math.sin(tt * 1.7f + fase)
                + 0.015f * (float) Math.sin(tt * 4.3f + fase * 2f);
        float derivaY = 0.020f * (float) Math.sin(tt * 1.3f + fase * 3f);
        // The turn pull saturates at ±0.6. For example, a giro of 130 gives 0.5, and anything
        // beyond ±156 is clamped.
        float puxa = clamp(giro / 260f, -0.6f, 0.6f); // acompanha o corpo (eixo horizontal)
        // olharLivre=0 segura o olhar FIXO na pose (não mexe).
        out.olhoX = clamp(out.olhoX + x.olharLivre * (olhoX + derivaX) + puxa, -1f, 1f);
        // olharLivre scales the saccade and drift but not the turn pull, so even a fixed gaze
        // still follows the body.
        out.olhoY = clamp(out.olhoY + x.olharLivre * (olhoY + derivaY), -1f, 1f);

        // respiração: oscila pálpebra inferior (sob) e abertura
        float r = (float) Math.sin((float) (Math.PI * 2.0) * x.respiraHz * tt + fase) * x.respira;
        // TREMOR: ruído de alta frequência (dois senos descasados)
        float tr = x.tremor;
        // The noise is only computed when tremor is positive; otherwise it stays at 0.
        float n1 = tr <= 0f ? 0f : (float) (Math.sin(tt * 81.7 + fase) * 0.6 + Math.sin(tt * 113.1 + fase * 1.7) * 0.4);
        float n2 = tr <= 0f ? 0f : (float) (Math.sin(tt * 97.3 + fase * 2.3) * 0.6 + Math.sin(tt * 61.9 + fase) * 0.4);
        for (int i = 0; i < 2; i++) {
            float micro = 0.012f * (float) Math.sin(tt * (0.9f + 0.37f * i) + fase * (1 + i)); // pálpebra viva
            // sob is not clamped here, while abre is kept within 0..1.45 and baixa within 0..0.85.
            out.sob[i] += 0.016f * r + micro + tr * 0.045f * n1;     // respiração/tremor → oscila sob
            out.abre[i] = clamp(out.abre[i] + 0.018f * r + tr * 0.035f * n2, 0f, 1.45f); // tremor → oscila abertura
            out.baixa[i] = clamp(out.baixa[i] + 0.12f * b, 0f, 0.85f);
            out.sob[i] -= 0.035f * b; // piscada (uma única vez — respiração já foi somada acima)
        }
        out.piscada = b;
        out.olhoX = clamp(out.olhoX + tr * 0.05f * n2, -1f, 1f); // olho tremendo
    }

    /** Curva de piscada: 0 → fecha → mantém → reabre suave. */
    static float piscada(float u) {
        if (u <= 0f || u >= 1f) return 0f;
        if (u < 0.35f) { float k = u / 0.35f; return k * k; }      // fecha (ease-in)
        if (u < 0.50f) return 1f;                                   // fechada
        float k = (u - 0.50f) / 0.50f;                              // reabre
        // This equals (1 - k)², so the reopening starts fast and slows down. For example, u = 0.75
        // gives 0.25, and u = 0.2 gives about 0.33.
        return 1f - (1f - (1f - k) * (1f - k));
    }

    /**
     * 64-bit xorshift; the top 24 bits give a value in [0, 1). Every call advances the state, so
     * adding or removing any rnd() call changes all later random choices for this entity.
     */
    private float rnd() {
        long x = semente;
        x ^= (x << 13); x ^= (x >>> 7); x ^= (x << 17);
        semente = x;
        return (x >>> 40) / (float) (1L << 24);
    }

    private float sinal() { return rnd() < 0.5f ? -1f : 1f; }

    static float clamp(float v, float a, float b) { return v < a ? a : (v > b ? b : v); }
}
