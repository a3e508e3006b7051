package com.dragonminez.champions.sintonia.apresentacao;

import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

/**
 * O palco da demonstração: fundo, marcas de defesa e contato, rótulos, a tecla do ensaio e,
 * fora das provas, a tira com o mini-quadro.
 */
public final class DemoPintor {

    private DemoPintor() {}

    static final float PI = (float) Math.PI;

    /** Altura da tira presa à base do palco. */
    public static final int TIRA = 38;

    /** Escala do mini-quadro desenhado na tira. */
    public static final float MINI = 0.6F;

    public static final float DISTANCIA = 2.0F;

    /** Geometria do palco: recinto, chão, escala e a posição e o rumo de cada figura. */
    public record Palco(int x, int y, int w, int h, float chao, float escala,
            float xAluno, float xWhis, float rumoAluno, float rumoWhis) {}

    /**
     * Organiza o palco a partir do recinto disponível. Fora das cenas de prova a tira
     * ocupa a base do recinto.
     */
    public static Palco palco(DemoRoteiro.Cena cena, int x, int y, int w, int h) {
        // Proof scenes keep the full height. Other scenes give up TIRA pixels at the bottom for
        // the strip, so h = 200 leaves a 162-pixel stage.
        int hPlano = DemoRoteiro.provacao(cena.id()) ? h : h - TIRA;
        float chao = y + hPlano - 7F;
        // Whis is 3.3 scales tall, so the top of his box lands 3 px below y. With hPlano = 162 the
        // scale is 152 / 3.3 ≈ 46.1.
        float escala = (hPlano - 10) / 3.3F;
        // Each figure stands one scale from the centre, so the two are always two scales apart.
        float meio = escala * 1.0F;
        // With Whis behind, the figures swap sides and headings, and the centre shifts left to
        // 0.45 of the width.
        if (cena.whisAtras()) {
            float centro = x + w * 0.45F;
            return new Palco(x, y, w, hPlano, chao, escala,
                    centro + meio, centro - meio, 225F, 135F);
        }
        float centro = x + w * 0.50F;
        return new Palco(x, y, w, hPlano, chao, escala,
                centro - meio, centro + meio, 135F, 225F);
    }

    /** Seno da direção em graus. */
    public static float frenteNaTela(float deg) {
        return (float) Math.sin(Math.toRadians(deg));
    }

    /** Cosseno da direção em graus. */
    public static float paraCamera(float rotY) {
        return (float) Math.cos(Math.toRadians(rotY));
    }

    /** A caixa do atleta: centrada nele, pés no chão. */
    public static float[] caixaAluno(Palco p) {
        float s = p.escala();
        return new float[] {
                p.xAluno() - 0.45F * s, p.chao() - 1.95F * s,
                p.xAluno() + 0.45F * s, p.chao() };
    }

    /** A caixa do Whis, no mesmo plano. */
    public static float[] caixaWhis(Palco p) {
        float s = p.escala();
        return new float[] {
                p.xWhis() - 0.6F * s, p.chao() - 3.3F * s,
                p.xWhis() + 0.6F * s, p.chao() };
    }

    /** A silhueta do Whis em três caixas: cabeça, ombros e tronco. */
    public static float[][] silhuetaWhis(Palco p) {
        float s = p.escala(); float cx = p.xWhis(); float ch = p.chao();
        return new float[][] {
                { cx - 0.3F * s, ch - 3.3F * s, cx + 0.3F * s, ch - 2.6F * s },
                { cx - 0.6F * s, ch - 2.6F * s, cx + 0.6F * s, ch - 2.0F * s },
                { cx - 0.55F * s, ch - 2.0F * s, cx + 0.55F * s, ch } };
    }

    /**
     * A posição da tecla do ensaio: acima do atleta, sem invadir a caixa do Whis, e
     * mantida dentro do recinto.
     */
    public static float[] lugarTecla(Palco p, int lt) {
        float s = p.escala();
        float[] wz = caixaWhis(p);
        boolean direita = p.xWhis() > p.xAluno();
        // With Whis on the right, the key is raised to 2.3 scales above the floor. Otherwise it
        // sits 4 px above the athlete's head, both minus 14 px.
        float yt = direita ? p.chao() - 2.3F * s - 14F
                : p.chao() - 1.95F * s - 4F - 14F;
        float ideal = p.xAluno() - lt / 2F; // desenhada SOBRE o atleta
        // afastada da caixa do Whis por uma pequena margem
        float x = direita
                ? Math.min(ideal, wz[0] - 0.25F * s - 3F - lt)
                : Math.max(ideal, wz[2] + 0.25F * s + 3F);
        // The stage clamp comes after the Whis margin, so the stage edges win a conflict. A key
        // wider than w - 6 ends up pinned to the left edge.
        x = Math.max(p.x() + 3, Math.min(p.x() + p.w() - 3 - lt, x));
        // The key never rises above 2 px below the stage top.
        return new float[] { x, Math.max(p.y() + 2, yt) };
    }

    /** O centro horizontal de uma etiqueta encostada à direita do palco. */
    public static float xEtiqueta(Palco p, int largura) {
        return p.x() + p.w() - 4 - largura / 2F;
    }

    /** O fundo do palco: gradiente, halos e o chão. */
    public static void fundo(Pincel pincel, Palco p, int acento) {
        int x = p.x(); int y = p.y(); int w = p.w(); int h = p.h();
        pincel.gradV(x, y, x + w, y + h, 0xFF0D1824, 0xFF070C13);
        pincel.halo((p.xAluno() + p.xWhis()) / 2F, p.chao() - p.escala() * 1.1F,
                w * 0.42F, h * 0.55F, acento, 0.10F);
        pincel.halo((p.xAluno() + p.xWhis()) / 2F, p.chao(), w * 0.45F, 7F, 0xFF9AD8F0, 0.12F);
        pincel.gradV(x, Math.round(p.chao()), x + w, y + h,
                SintoniaCores.alfa(0xFF16314A, 0.55F), SintoniaCores.alfa(0xFF05090E, 0.2F));
    }

    /** Estado da animação do mini-quadro da tira. */
    private static final CartaoAnim MINI_ANIM = new CartaoAnim();
    private static String miniId = "";
    private static VivoQuadro miniUltimo;
    private static long miniAnterior;

    /** Desenha tudo que fica sobre o fundo: chão, marcas, rótulos, a tecla e a tira. */
    public static void sobre(Pincel pincel, DemoRoteiro.Cena cena, Palco p, float fase, long agora,
            boolean pausado, ComoFuncionaPintor.Teclas teclas, TextosSintonia t, int acento) {
        int x = p.x(); int y = p.y(); int w = p.w();
        float chao = p.chao();
        float s = p.escala();
        // Defence and contact effects are anchored at this height, 1.15 scales above the floor.
        float altoCorpo = chao - s * 1.15F; // a altura do tronco
        // a linha do chão, esmaecendo nas pontas
        pincel.gradH(x + 6, Math.round(chao), x + w / 2, Math.round(chao) + 1,
                SintoniaCores.alfa(0xFF9AD8F0, 0F), SintoniaCores.alfa(0xFF9AD8F0, 0.28F));
        pincel.gradH(x + w / 2, Math.round(chao), x + w - 6, Math.round(chao) + 1,
                SintoniaCores.alfa(0xFF9AD8F0, 0.28F), SintoniaCores.alfa(0xFF9AD8F0, 0F));

        // --- defesas: arco, anel, halo e lampejo junto ao atleta, com o rótulo de perfeita
        for (float df : cena.defesas()) {
            // k runs from 0 to 1 over the 0.22 of the phase after the defence, and the effect is
            // skipped outside that window.
            float k = (fase - df) / 0.22F;
            if (k <= 0 || k >= 1) continue;
            boolean leftSlash = cena.whisAtras();
            float mao = p.xAluno() + (leftSlash ? -s * 0.28F : s * 0.28F);
            float op = 1F - SintoniaCores.sai(k);
            // A phase of PI mirrors the arc to the athlete's other side when Whis is behind.
            float ph = leftSlash ? PI : 0F;
            Traco.arco(pincel, p.xAluno(), altoCorpo, s * (0.55F + 0.25F * k), 2F * op + 0.6F,
                    ph - 0.95F, ph + 0.95F, 18,
                    SintoniaCores.alfa(SintoniaCores.mix(acento, 0xFFFFFFFF, 0.55F), op));
            Traco.anel(pincel, p.xAluno(), altoCorpo, s * (0.45F + 1.10F * k), 1.1F, 32,
                    SintoniaCores.alfa(acento, 0.45F * op));
            pincel.halo(mao, altoCorpo, s * 0.6F, s * 0.6F, acento, 0.85F * op);
            if (k < 0.30F) // o lampejo só no começo
                Traco.lampejo(pincel, mao, altoCorpo, s * 0.55F * (1F - k / 0.30F),
                        SintoniaCores.alfa(0xFFFFFFFF, 0.95F));
            // The width passed is the label width plus 8, the same as the plate in rotulo, so the
            // plate's right edge sits 4 px inside the stage.
            rotulo(pincel, SintoniaHudPintor.maiusculas(t.t("sintonia.guia.demo.perfeita")),
                    xEtiqueta(p, pincel.largura(SintoniaHudPintor.maiusculas(t.t("sintonia.guia.demo.perfeita"))) + 8),
                    y + 1, k, 0xFF92CBA8);
        }

        // --- contatos: lampejo e halo junto ao Whis, com raios se abrindo
        for (float ct : cena.contatos()) {
            float k = (fase - ct) / 0.16F;
            if (k <= 0 || k >= 1) continue;
            float mao = p.xWhis() - s * 0.22F;
            float op = 1F - k;
            Traco.lampejo(pincel, mao, altoCorpo, s * 0.45F * (1F - k * 0.6F),
                    SintoniaCores.alfa(0xFFFFFFFF, 0.9F * op));
            pincel.halo(mao, altoCorpo, s * 0.5F, s * 0.5F, acento, 0.7F * op);
            for (int i = 0; i < 6; i++) {
                // Six rays are drawn 0.14π apart, spanning 0.7π from the starting angle.
                float ang = 2.042035F + i * PI * 0.14F;
                float raio0 = s * 0.12F, raio1 = s * (0.2F + 0.45F * SintoniaCores.sai(k));
                Traco.seg(pincel, mao + (float) Math.cos(ang) * raio0, altoCorpo + (float) Math.sin(ang) * raio0,
                        mao + (float) Math.cos(ang) * raio1, altoCorpo + (float) Math.sin(ang) * raio1, 1.1F,
                        SintoniaCores.alfa(SintoniaCores.clarear(acento, 0.4F), op));
            }
        }

        // --- finta: só o rótulo
        if (cena.finta() >= 0) {
            float k = (fase - cena.finta()) / 0.25F;
            if (k > 0 && k < 1)
                rotulo(pincel, SintoniaHudPintor.maiusculas(t.t("sintonia.guia.demo.finta")),
                        xEtiqueta(p, pincel.largura(SintoniaHudPintor.maiusculas(t.t("sintonia.guia.demo.finta"))) + 8),
                        y + 1, k, 0xFFE58A80);
        }

        // --- o sinal de "agora", em meia escala
        if (cena.agora() >= 0) {
            float k = (fase - cena.agora()) / 0.3F;
            if (k > 0 && k < 1)
                pincel.desloca(x, y, () -> pincel.escala(0F, 0F, 0.5F, () ->
                        TelaPintor.sinal(pincel, w * 2, 40, t.t("sintonia.fala.agora"),
                                k < 0.2F ? k / 0.2F : 1F - SintoniaCores.suave((k - 0.6F) / 0.4F),
                                k * 1.2F, acento)));
        }

        // --- a tecla do ensaio, acima do atleta
        if (!cena.papel().isEmpty()) {
            float puxe = DemoRoteiro.tecla(cena, fase);
            // The release hint holds from 0.06 before the feint until 0.2 after it.
            boolean soltaAqui = cena.finta() >= 0
                    && fase >= cena.finta() - 0.06F && fase <= cena.finta() + 0.2F;
            String nome = ComoFuncionaPintor.nomeTecla(teclas, t, cena.papel());
            // The key is never narrower than 15 px, and its name is fitted to 92 px.
            int lt = Math.max(15, pincel.largura(pincel.caber(nome, 92)) + 9);
            float[] lugar = lugarTecla(p, lt);
            float lx = lugar[0]; float ly = lugar[1];
            if (puxe > 0.05F && !pausado)
                pincel.halo(lx + lt / 2F, ly + 7F, lt * 0.9F, 16F, acento, 0.35F * puxe);
            // Past half pull, the key is drawn 1 px lower, like a pressed key.
            ComoFuncionaPintor.tecla(pincel, lx, ly + (puxe > 0.5F ? 1F : 0F), nome, acento, soltaAqui, puxe);
        }

        // --- fora das provas, a tira
        if (!DemoRoteiro.provacao(cena.id()))
            tira(pincel, cena, p, fase, agora, pausado, teclas, t, acento);
    }

    /** Pico parabólico em torno de {@code centro}: 1 no centro, 0 a partir de ±{@code raio}. */
    static float pico(float v, float centro, float raio) {
        float d = Math.abs(v - centro) / raio;
        // At half the radius away this gives 1 - 0.25 = 0.75.
        return d >= 1F ? 0F : 1F - d * d;
    }

    /** A tira na base do palco: o mini-quadro animado e, nas cenas de contenção, a tecla de ki. */
    static void tira(Pincel pincel, DemoRoteiro.Cena cena, Palco p, float fase, long agora, boolean pausado,
            ComoFuncionaPintor.Teclas teclas, TextosSintonia t, int acento) {
        int x = p.x(); int base = p.y() + p.h(); int w = p.w();
        pincel.fill(x, base, x + w, base + TIRA, 0xFF0A121B);
        pincel.fill(x + 4, base, x + w - 4, base + 1, SintoniaCores.alfa(0xFF2A3E50, 0.9F));
        VivoQuadro quadro = DemoRoteiro.vivo(cena, fase);
        // The mini-frame state is static and shared. A new scene id or a clock running backwards
        // resets it, and the first frame is applied 2000 ms in the past so it starts settled.
        if (!cena.id().equals(miniId) || agora < miniAnterior) { // cena nova ou tempo voltou
            MINI_ANIM.reiniciar(cena.id());
            miniId = cena.id();
            // Clearing this makes the check below apply the current frame again at agora, unless
            // quadro is null.
            miniUltimo = null;
            MINI_ANIM.aplicar(quadro, agora - 2000L); // já assentado
        }
        if (quadro != miniUltimo) {
            MINI_ANIM.aplicar(quadro, agora);
            miniUltimo = quadro;
        }
        // This is kept every frame so a backwards clock can be noticed on the next call.
        miniAnterior = agora;
        MINI_ANIM.passo(agora);
        // This is a prefix test, so any id starting with either string counts as containment.
        boolean conter = cena.id().startsWith("conter_1") || cena.id().startsWith("conter_2");
        // na contenção o mini-quadro encosta à esquerda; nas demais fica centrado
        int xMini = conter ? x + 4 : x + Math.round((w - 126.00001F) / 2F);
        pincel.desloca(xMini, base + 1, () -> pincel.escala(0, 0, MINI, () -> {
            if (quadro.prova())
                SintoniaHudPintor.prova(pincel, quadro, VASO_MINI(quadro, agora), MINI_ANIM, t, agora, true, 0xFFEBC568, 0);
            else
                SintoniaHudPintor.licao(pincel, quadro, MINI_ANIM, t, agora, true, 0);
        }));
        // a tecla de ki à direita do mini-quadro, se couber
        float yt = base + 12F;
        float xt = x + 4 + 126.00001F + 6F;
        if (conter) {
            String nome = ComoFuncionaPintor.nomeTecla(teclas, t, "ki");
            int lt = Math.max(15, pincel.largura(pincel.caber(nome, 92)) + 9);
            // The ki key is drawn only if it fits past xt. When it fits, it is right-aligned to
            // the stage, not placed at xt.
            if (xt + lt <= x + w - 4)
                ComoFuncionaPintor.tecla(pincel, x + w - 6 - lt, yt, nome, acento, true, 0);
        }
    }

    /**
     * One shared VasoEstado serves every mini proof, and each call advances it to agora.
     */
    private static final VasoEstado VASO = new VasoEstado();

    private static VasoEstado VASO_MINI(VivoQuadro q, long agora) {
        VASO.aplicar(q, agora);
        VASO.passo(agora);
        return VASO;
    }

    /** Um rótulo centrado em {@code cx}, que sobe um pouco, aparece e se apaga ao longo de {@code k}. */
    static void rotulo(Pincel pincel, String texto, float cx, float y, float k, int cor) {
        // Outside the open range (0, 1) nothing is drawn, so callers can pass k unclamped.
        if (k <= 0 || k >= 1) return;
        // The alpha rises over the first 0.15 of k and fades from 0.55 to 1.
        float a = k < 0.15F ? k / 0.15F : 1F - SintoniaCores.suave((k - 0.55F) / 0.45F);
        int w = pincel.largura(texto) + 8;
        float dy = y + 2F - SintoniaCores.sai(k);
        pincel.comAlfa(a, () -> {
            pincel.plate(Math.round(cx - w / 2F), Math.round(dy - 2F), w, 11, 2,
                    SintoniaCores.alfa(0xFF05090E, 0.8F));
            pincel.texto(texto, cx, dy, cor, false, 1);
        });
    }

    /** Desenha a cena inteira, sem os corpos: fundo e tudo que fica sobre ele. */
    public static void semCorpos(Pincel pincel, String cenario, int x, int y, int w, int h,
            long agora, boolean pausado, ComoFuncionaPintor.Teclas teclas, TextosSintonia t, int acento) {
        DemoRoteiro.Cena cena = DemoRoteiro.cena(cenario);
        Palco p = palco(cena, x, y, w, h);
        fundo(pincel, p, acento);
        // The phase is computed once here, and every layer of this frame uses that same value.
        sobre(pincel, cena, p, DemoRoteiro.fase(cena, agora, pausado), agora, pausado, teclas, t, acento);
    }

    static float limitar(float v) { return SintoniaCores.limita(v); }
}
