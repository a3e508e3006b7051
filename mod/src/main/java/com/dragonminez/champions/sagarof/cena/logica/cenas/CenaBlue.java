/*
 * Builds one 458-tick cutscene through a single CenaRof builder: actors with their visibility,
 * tint, hair, aura and face tracks, then one act that holds every camera flight and the screen
 * direction, then effects, sounds, music, fade and dialogue, before construir produces the scene.
 * The Trilha held in the local sobe is shared by both Goku actors' heights and by the rising light
 * rings, so the turn at VIRADA stays in step everywhere. Many flights are keyed on an older time
 * axis and moved into place with desloca. The helper antigo maps scene ticks back onto that axis
 * for the snowflakes.
 */
package com.dragonminez.champions.sagarof.cena.logica.cenas;

import com.dragonminez.champions.sagarof.cena.logica.Base;
import com.dragonminez.champions.sagarof.cena.logica.CenaRof;
import com.dragonminez.champions.sagarof.cena.logica.Cenario;
import com.dragonminez.champions.sagarof.cena.logica.CorposRof;
import com.dragonminez.champions.sagarof.cena.logica.Marca;
import com.dragonminez.champions.sagarof.cena.logica.ModeloAtor;
import com.dragonminez.champions.sagarof.cena.logica.Saida;
import com.dragonminez.champions.sagarof.cena.logica.Voo;
import com.dragonminez.champions.sagarof.cena.logica.fx.Efeitos;
import com.dragonminez.champions.sagarof.cena.logica.fx.Fx;
import com.dragonminez.champions.ultimates.divinas.diretor.Curva;
import com.dragonminez.champions.ultimates.divinas.diretor.Impacto;
import com.dragonminez.champions.ultimates.divinas.diretor.Osso;
import com.dragonminez.champions.ultimates.divinas.diretor.Ponto;
import com.dragonminez.champions.ultimates.divinas.diretor.PontoLivre;
import com.dragonminez.champions.ultimates.divinas.diretor.Trilha;

import net.minecraft.world.phys.Vec3;

/** A virada do Goku para o Blue diante do Freeza e do Vegeta, num unico ato de 458 tiques. */
public final class CenaBlue {

    /**
     * Identifier handed to CenaRof.de when the builder is created.
     */
    public static final String ID = "rof_blue";
    /**
     * Length in ticks for the builder and for the single act, which runs from 0 to DURACAO;
     * several end times below are written as the literal 458, so they must change together with
     * this value.
     */
    public static final int DURACAO = 458;

    /** O instante da virada para o azul. */
    public static final int VIRADA = 248;

    // Trechos do eixo antigo que a montagem deixa parados (ver antigo).
    private static final int SOME = 133, SOME_FIM = 241, CABELO = 266, CABELO_FIM = 296;

    /**
     * Colours are packed 0xRRGGBB ints, passed straight to tint, hair, light and effect calls.
     */
    private static final int AZUL = 0x2EC4FF, AZUL_CLARO = 0xC6F1FF, VERMELHO = 0xFF3B2A;
    private static final int CABELO_DEUS = 0xD3172F, CABELO_AZUL = 0x1FC8FF, PRETO = 0x17171C;

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private CenaBlue() {}

    /** Converte um tempo da cena para o eixo antigo: 133..241 e 266..296 ficam parados,
     *  o resto anda deslocado. */
    private static double antigo(double t) {
        // The mapping is continuous and never decreases, because each shift equals the time
        // already held: 241-108 is 133 and 266-108 and 296-138 are both 158. Worked values: 100
        // stays 100, 200 gives 133, 250 gives 142, 280 gives 158 and 300 gives 162.
        return t < SOME ? t : t < SOME_FIM ? 133 : t < CABELO ? t - 108 : t < CABELO_FIM ? 158 : t - 138;
    }

    /**
     * Each call starts a new builder from CenaRof.de and returns the scene built from it. Actors
     * must be declared before the act and the effects, because those look actors up by name with
     * osso, ponto and atorDe.
     */
    public static CenaRof montar() {
        // The scenario name picks the map, and its mark supplies every position used below.
        CenaRof.Construtor c = CenaRof.de(ID, DURACAO, Cenario.de("rof_campo_invasao_crateras"));
        // The mark is the single anchor: o, bD, vD, freezaPerto and the rock path are all derived
        // from it.
        Marca caminhao = c.cenario().marca("palco.golden.chefe");
        // O Goku e o Vegeta olham no sentido oposto ao do Freeza.
        Vec3 o = caminhao.mais(25, 0, 0), bD = caminhao.pos(), vD = caminhao.mais(26.2, 0, -2.4);
        // The same yaw also feeds Base.de for the act and Base.direcao for the chest-light offset,
        // so those stay aligned with the Goku actors.
        double yaw = caminhao.yaw() + 180;

        // A subida do azul: altura dos dois Gokus e do anel de luz da virada.
        Trilha sobe = Trilha.de(Curva.SUAVE, new double[]{
                248, 0,  264, 1.05,  270, 1.5,  276, 2.75});
        // O pulso do cabelo do Goku em 91..105.
        Trilha tombo = Trilha.de(new double[]{91, 0,  93, 1.0,  97, 0,  103, 0,  105, 1.0});

        // === GOKU: do comeco ate logo depois da virada. ===
        c.ator("goku", ModeloAtor.GOKU).em(o, yaw)
                .clipe("rof.blue.goku")
                .aparece(0, VIRADA + 29) // 277: some quando o azul ja subiu.
                .entreAlturas(sobe, Trilha.fixa(99))
                .tinta(VERMELHO, Trilha.de(new double[]{91, 0,  94, 0.2,  98, 0.04,  103, 0.08,  105, 0.5, 108, 0.34, 119, 0.1, 126, 0.06, 160, 0}))
                .luz(Trilha.de(new double[]{92, 0,  105, 0.5,  133, 0.25,  175, 0,  200, 0.1,  218, 0.35, 241, 0.2}))
                .cabelo(1, PRETO, CABELO_DEUS, Trilha.ZERO, tombo)
                .cabeloVivo(Trilha.de(new double[]{88, 0,  94, 0.08,  99, 0.01,  103, 0.03, 107, 0.16, 133, 0.10, 165, 0}),
                        t -> new Vec3(0.015 * Fx.janela(0, 126, 10, t), 0,
                                0.010 * Math.sin(t * 0.07) * Fx.janela(0, 126, 10, t)),
                        Trilha.de(new double[]{88, 0.004,  94, 0.03,  99, 0.008,  107, 0.045,  128, 0.03,  160, 0, 241, 0,  248, 0.05}))
                .aura(91, 101, "deus", Trilha.de(new double[]{91, 0,  93, 0.8,  97, 0.5,  101, 0}), Trilha.UM)
                .aura(103, 176, "deus", Trilha.de(new double[]{103, 0,  106, 1.15,  112, 0.8,  133, 0.5, 172, 0}), Trilha.UM)
                .pisca(0, 68, "goku_fecha")
                .rosto(74, 104, "goku_fecha").rosto(104, 152, "goku_serio")
                .rosto(152, 240, "goku_fecha")
                .rosto(240, VIRADA, "goku_turquesa").rosto(VIRADA, 296, "goku_fecha");

        // === GOKU BLUE: aparece na virada e fica ate o fim. ===
        c.ator("azul", ModeloAtor.GOKU_AZUL).em(o, yaw)
                .clipe("rof.blue.goku")
                .aparece(VIRADA, 458)
                .entreAlturas(Trilha.fixa(-99), sobe)
                .tinta(AZUL_CLARO, Trilha.de(Curva.SAI, new double[]{VIRADA, 0.85,  VIRADA + 16, 0.42,  VIRADA + 26, 0.2, 290, 0.08, 338, 0}))
                .luz(Trilha.de(new double[]{VIRADA, 1,  VIRADA + 20, 0.8,  290, 0.5,  338, 0.55, 382, 0.3}))
                // O cabelo passa do tom do deus para o azul depois da virada.
                .cabelo(1, CABELO_DEUS, CABELO_AZUL,
                        Trilha.de(Curva.SUAVE, new double[]{275, 0,  287, 1}),
                        Trilha.de(new double[]{273, 0,  288, 1}))
                .cabeloVivo(Trilha.de(new double[]{266, 0.1,  275, 0.04,  286, 0.3,  294, 0.12,  331, 0.1, 345, 0.14, 382, 0.02}),
                        t -> new Vec3(0, 0, 0.030 * Fx.janela(VIRADA + 88, VIRADA + 124, 8, t)),
                        Trilha.de(new double[]{266, 0.05,  286, 0.06,  331, 0.04,  382, 0.006}))
                .aura(VIRADA, 458, "blue", Trilha.de(Curva.SAI, new double[]{VIRADA, 0,  VIRADA + 5, 1.2,  VIRADA + 52, 1.35, VIRADA + 83, 1.2,
                        VIRADA + 90, 1.35, VIRADA + 100, 1.0, VIRADA + 136, 0.6, 458, 0.5}), Trilha.UM)
                .rosto(VIRADA, 287, "goku_azul_fecha").rosto(331, 358, "goku_azul_serio")
                .rosto(358, 370, "goku_azul_fecha").pisca(370, 382, "goku_azul_fecha")
                .fala(384, 412, "goku_azul_fala")
                .rosto(438, 458, "goku_azul_serio");

        // === FREEZA: na marca ate 438; no fim, um segundo Freeza mais perto. ===
        Vec3 freezaPerto = caminhao.mais(18.8, 0, 0.7);
        // Freeza is visible from 0 to 438 and is then swapped for freeza_perto, which plays the
        // same clip, exactly when camera flight B12 begins at 438.
        c.ator("freeza", ModeloAtor.FREEZA).em(bD, caminhao.yaw())
                .clipe("rof.blue.freeza").aparece(0, 438).pisca(0, 420, "freeza_fecha");
        // The closer Freeza covers only the last 20 ticks, 438 to 458.
        c.ator("freeza_perto", ModeloAtor.FREEZA).em(freezaPerto, caminhao.yaw())
                .clipe("rof.blue.freeza").aparece(438, 458);
        // Vegeta's hair motion is gated by a window from VIRADA to VIRADA + 124, that is 248 to
        // 372, with a 10-tick edge passed to Fx.janela.
        c.ator("vegeta", ModeloAtor.VEGETA).em(vD, yaw)
                .clipe("rof.blue.vegeta")
                .cabelo(2, PRETO)
                .cabeloVivo(Trilha.fixa(0.01),
                        t -> new Vec3(0.012, 0, 0.050 * Fx.janela(VIRADA, VIRADA + 124, 10, t)),
                        Trilha.de(new double[]{0, 0.005,  VIRADA, 0.03,  VIRADA + 124, 0.006}))
                .pisca(0, 110, "vegeta_fecha")
                .rosto(112, 120, "vegeta_serio");

        // ============ ATO 0 — a cena inteira ============
        c.ato(0, DURACAO, Base.de(o, yaw), "goku", "freeza", cena -> {
            // Bone handles are resolved once here; the lambdas below call em(t) on them, so the
            // camera follows the animated bones on every tick.
            Voo.Onde olhosGoku = cena.osso("goku", Osso.OLHOS);
            Voo.Onde cabecaGoku = cena.osso("goku", Osso.CABECA);
            Voo.Onde peitoGoku = cena.osso("goku", Osso.PEITO);
            // A point taken relative to the right_forearm part; the B4 and B8 flights are keyed
            // around it as the fist.
            Voo.Onde punho = cena.ponto("goku", "right_forearm", 0, -6.4, 0);
            Voo.Onde olhosFreeza = cena.osso("freeza", Osso.OLHOS);

            // -- 0 a 133: antes do sumico --
            cena.voo(0, 50, "B1 aquece o pulso", Voo.de()
                    .chave(0,  2.6, 0.5, -3.7, 0.3, 1.05, 0.1, 50, -3)
                    .chave(24, 1.8, 1.0, -3.2, 0.25, 1.25, 0.05, 46, -1)
                    .chave(50, 0.75, 1.4, -2.6, 0.18, 1.46, 0.0, 40, 1), 0.012, 0.6);
            // The flights from 0 to 133 are placed end to end, each starting on the tick where the
            // previous one ends, so there is no gap between cuts.
            cena.voo(50, 72, "B2 por cima do ombro do Freeza", Voo.de()
                    .chave(50, 31.4, 1.86, 1.2, 3.0, 1.5, 0.62, 16, 1.5)
                    .chave(61, 30.7, 1.8, 1.02, 3.0, 1.42, 0.55, 14.2, 0)
                    .chave(72, 30.2, 1.76, 0.86, 3.0, 1.36, 0.5, 13, -1), 0.008, 0.5);
            // Both the position and the target lambdas read Goku's eye bone, so this shot stays on
            // the face while the model moves.
            cena.voo(72, 92, "B3 fecha os olhos", Voo.de()
                    .chave(72, t -> olhosGoku.em(t).m_82520_(1.90, -0.18, 0.55), t -> olhosGoku.em(t).m_82520_(0, -0.08, 0), 33, 2)
                    .chave(92, t -> olhosGoku.em(t).m_82520_(1.35, -0.02, 0.22), t -> olhosGoku.em(t).m_82520_(0, -0.03, 0), 24, 0));
            // The three keys at 92, 98 and 104 all take their position and target from the fist
            // point and Goku's head on the current tick.
            cena.voo(92, 104, "B4 o punho fecha", Voo.de()
                    .chave(92,  t -> punho.em(t).m_82520_(0.5, 0.02, 0.14), t -> punho.em(t).m_165921_(cabecaGoku.em(t), 0.35), 92, 7)
                    .chave(98,  t -> punho.em(t).m_82520_(0.4, 0.0, 0.08), t -> punho.em(t).m_165921_(cabecaGoku.em(t), 0.3), 92, 4)
                    .chave(104, t -> punho.em(t).m_82520_(0.36, -0.02, 0.02), t -> punho.em(t).m_165921_(cabecaGoku.em(t), 0.28), 90, 1));
            cena.voo(104, 112, "B5 o vermelho", Voo.de()
                    .chave(104, 2.2, 0.4, -1.05, 0, 1.1, 0, 68, -6)
                    .chave(108, 2.6, 0.46, -1.2, 0, 1.12, 0, 63, -2)
                    .chave(112, 2.75, 0.5, -1.2, 0, 1.12, 0, 61, 0));
            // Vegeta's eye handle is created here, right before its first use in B6.
            Voo.Onde olhosVegeta = cena.osso("vegeta", Osso.OLHOS);
            cena.voo(112, 119, "B6 Vegeta percebe", Voo.de()
                    .chave(112, t -> olhosVegeta.em(t).m_82520_(1.75, -0.28, -0.75), t -> olhosVegeta.em(t).m_82520_(0, -0.22, 0), 40, 3)
                    .chave(119, t -> olhosVegeta.em(t).m_82520_(1.5, -0.2, -0.6), t -> olhosVegeta.em(t).m_82520_(0, -0.16, 0), 36, 1));
            cena.voo(119, 126, "B6a as pedras param", Voo.de()
                    .chave(119, 1.95, 1.22, -1.25, 0.2, 1.28, 0.2, 52, 5)
                    .chave(126, 1.85, 1.20, -1.12, 0.2, 1.30, 0.2, 48, 3));
            cena.voo(126, 133, "B6b olho do Freeza", Voo.de()
                    .chave(126, t -> olhosFreeza.em(t).m_82520_(-1.05, -0.02, -0.30), t -> olhosFreeza.em(t).m_82520_(0, -0.02, 0), 25, -3)
                    .chave(133, t -> olhosFreeza.em(t).m_82520_(-0.90, 0, -0.24), t -> olhosFreeza.em(t).m_82520_(0, -0.01, 0), 21, -1));
            // N1 starts at 133, which is SOME, the point where antigo begins holding still.
            cena.voo(133, 185, "N1 o ki se recolhe", Voo.de()
                    .chave(133, 4.3, 0.20, 2.0, 0, 0.95, 0, 50, -3)
                    .chave(158, 3.4, 0.22, 1.55, 0, 1.0, 0, 47, -1)
                    .chave(185, 2.55, 0.30, 1.15, 0, 1.12, 0, 43, 0), 0.006, 0.4);
            cena.voo(185, 199, "N2 o pó parado", Voo.de()
                    .chave(185, 1.25, 1.16, 0.62, 22, 1.40, -0.2, 19, 2)
                    .chave(199, 1.40, 1.18, 0.50, 22, 1.42, -0.2, 17.5, 0));
            cena.voo(199, 227, "N3 a luz no peito", Voo.de()
                    .chave(199, t -> peitoGoku.em(t).m_82520_(1.75, -0.02, 0.50), t -> peitoGoku.em(t).m_82520_(0, 0.10, 0), 40, 1)
                    .chave(227, t -> peitoGoku.em(t).m_82520_(1.20, 0.03, 0.24), t -> peitoGoku.em(t).m_82520_(0, 0.06, 0), 33, 0), 0.005, 0.4);
            // N4 ends at 241, SOME_FIM, so the next flight starts exactly where the old axis
            // resumes moving.
            cena.voo(227, 241, "N4 de cima", Voo.de()
                    .chave(227, -1.0, 5.4, 0.5, 0.35, 0.4, 0, 62, -10)
                    .chave(241, -0.9, 4.5, 0.3, 0.3, 0.5, 0, 60, 2));
            // Chaves no eixo antigo (133..140), deslocadas para 241..248.
            cena.voo(241, 248, "B6c olho turquesa", Voo.de()
                    .chave(133, t -> olhosGoku.em(t).m_82520_(0.82, 0, 0.12), t -> olhosGoku.em(t).m_82520_(0, -0.02, 0), 19, 0)
                    .chave(140, t -> olhosGoku.em(t).m_82520_(0.76, 0, 0.08), t -> olhosGoku.em(t).m_82520_(0, -0.02, 0), 18, 0)
                    .desloca(108));

            // ============ VIRADA (248) ============
            cena.voo(VIRADA, VIRADA + 18, "B7 o azul sobe", sobe().desloca(108));

            // -- o cabelo vira --
            Voo.Onde cabecaAzul = cena.ponto("azul", "head", 0, 5.5, 0);
            // H covers CABELO to CABELO_FIM, 266 to 296, while antigo holds at 158. Flights after
            // this one therefore shift by 138 instead of 108; the extra 30 ticks equal the length
            // of this segment. The two uses of sobe() split it at old tick 158: with a shift of
            // 108 it covers old 140 to 158 in the window 248 to 266, and with a shift of 138 it
            // covers old 158 to 193 in the window 296 to 331.
            cena.voo(266, 296, "H a virada do cabelo", Voo.de()
                    .chave(266, t -> cabecaAzul.em(t).m_82520_(1.50, -0.20, 1.00), t -> cabecaAzul.em(t).m_82520_(0, 0, 0), 46, 5)
                    .chave(281, t -> cabecaAzul.em(t).m_82520_(1.50, -0.08, 0.72), t -> cabecaAzul.em(t).m_82520_(0, 0.14, 0), 44, 1)
                    .chave(296, t -> cabecaAzul.em(t).m_82520_(1.42, -0.02, 0.50), t -> cabecaAzul.em(t).m_82520_(0, 0.16, 0), 41, 0));

            // -- 296 a 458: chaves no eixo antigo, deslocadas em 138 --
            cena.voo(296, 331, "B7 por cima", sobe().desloca(138));

            // Keys at 193 and 202, shifted by 138, land on 331 and 340, matching the window.
            cena.voo(331, 340, "B8 as mãos fecham", Voo.de()
                    .chave(193, t -> punho.em(t).m_82520_(0.50, 0.16, -0.28), t -> punho.em(t).m_165921_(cabecaGoku.em(t), 0.4),
                            92, -8)
                    .chave(202, t -> punho.em(t).m_82520_(0.42, 0.05, -0.20), t -> punho.em(t).m_165921_(cabecaGoku.em(t), 0.3),
                            88, -3)
                    .desloca(138));
            // Old keys 202 to 216 shifted by 138 become 340 to 354, so this flight starts on the
            // tick B8 ends.
            cena.voo(340, 354, "B9 o anel atravessa", Voo.de()
                    .chave(202, 4.7, 0.60, -1.5, 0, 1.2, 0, 46, 2)
                    .chave(205, 5.0, 0.76, -1.5, 0, 1.22, 0, 52, -5)
                    .chave(209, 5.3, 0.88, -1.35, 0, 1.25, 0, 50, -3)
                    .chave(216, 5.2, 0.90, -1.2, 0, 1.2, 0, 45, 0)
                    .assenta()
                    .desloca(138));
            // B10 — a camera gira em volta do Goku
            cena.voo(354, 382, "B10 solta o ar", Voo.de()
                    .orbita(216, 244, 6, t -> t * (2.0 - t), Voo.Onde.fixo(0, 0, 0),
                            3.2, 2.7, 1.0, 1.4, 52, 18, Voo.Onde.fixo(0, 1.3, 0), 44, 38, 1.0, 0)
                    .desloca(138), 0.008, 0.5);
            // Old keys 244, 260 and 276 shifted by 138 become 382, 398 and 414, filling this
            // window exactly.
            cena.voo(382, 414, "B11a fala", Voo.de()
                    .chave(244, 2.35, 1.48, -0.95, 0, 1.5, 0.02, 33, 0)
                    .chave(260, 2.10, 1.54, -0.80, 0, 1.55, 0, 29, 0)
                    .chave(276, 1.95, 1.58, -0.66, 0, 1.6, 0, 26, 0)
                    .desloca(138), 0.008, 0.5);
            // Old keys 276 to 300 become 414 to 438, ending on the tick Freeza is swapped for the
            // closer copy.
            cena.voo(414, 438, "B11b o Freeza duvida", Voo.de()
                    .chave(276, t -> olhosFreeza.em(t).m_82520_(-4.60, -0.25, -0.80), t -> olhosFreeza.em(t).m_82520_(0, -0.20, 0), 26, 0)
                    .chave(288, t -> olhosFreeza.em(t).m_82520_(-2.60, -0.15, -0.45), t -> olhosFreeza.em(t).m_82520_(0, -0.16, 0), 44, 1)
                    .chave(300, t -> olhosFreeza.em(t).m_82520_(-1.75, -0.10, -0.30), t -> olhosFreeza.em(t).m_82520_(0, -0.14, 0), 60, 0)
                    .desloca(138));
            // Old keys 300 to 320 become 438 to 458, so the last flight ends on DURACAO.
            cena.voo(438, 458, "B12 entre as pernas", Voo.de()
                    .chave(300, -1.25, 0.14, 0.30, 5.0, 1.0, 0.05, 80, 5)
                    .chave(310, -1.10, 0.13, 0.14, 5.0, 0.96, 0.05, 74, 1)
                    .chave(320, -1.02, 0.13, 0.08, 5.0, 0.94, 0.05, 70, 0)
                    .desloca(138));

            // ====== direcao ======
            Ponto centro = PontoLivre.de(t -> new Vec3(0, 1.2, 0));
            // The tracks are written relative to VIRADA. For example, VIRADA - 156 is 92 and
            // VIRADA - 8 is 240, the exposure key VIRADA - 129 is 119, and the aberration rises
            // from 246 to a peak at 249 and falls back by 260. Moving VIRADA moves all of these
            // together, but the literal keys such as 105, 382 and SOME stay where they are.
            cena.r().letterbox(Trilha.fixa(0.85))
                    .vinheta(Trilha.de(new double[]{0, 0.15,  VIRADA - 156, 0.22,  VIRADA - 116, 0.5,
                            VIRADA - 48, 0.4,  VIRADA - 8, 0.55,  VIRADA - 1, 0.55,  VIRADA + 2, 0.12, 382, 0.2}))
                    .exposicao(Trilha.de(new double[]{0, 0,  VIRADA - 129, -0.02,  SOME, -0.06,
                            VIRADA - 1, -0.08,  VIRADA + 1, 0.12,  VIRADA + 20, 0.04,  VIRADA + 86, 0}))
                    .aberracao(Trilha.de(new double[]{VIRADA - 2, 0,  VIRADA + 1, 0.35,  VIRADA + 12, 0,
                            VIRADA + 92, 0,  VIRADA + 95, 0.25,  VIRADA + 102, 0}))
                    .tremor(105, 0.5, 10)
                    // a virada
                    .tremor(VIRADA, 0.85, 26)
                    .tremor(VIRADA + 94, 0.45, 12)
                    .impacto(VIRADA, centro, Impacto.BRANCO_NO_PRETO)
                    .clarao(VIRADA + 1, 0.4, 0xDDF4FF, 1, 9)
                    .clarao(105, 0.16, 0xFF6A4A, 1, 4);
        });

        // -------- efeitos --------
        int[] pedras = {0x3F4436, 0x59604A, 0x2E3229, 0x6B6A52};
        // Colour palette for the suspended debris, passed to each Efeitos.suspenso call.
        int[] sus = {0x6E7448, 0x8A8656, 0x4C5436, 0x9C9270};
        // Clima ate a virada; depois, o do azul.
        c.efeito(0, VIRADA, Efeitos.clima(t -> Fx.lerp(1.0, 0.55, Fx.passo(92, 136, t)),
                0xFFFFFF, t -> 0.35 * Fx.passo(112, 136, t) + 0.2 * Fx.janela(140, 246, 30, t),
                t -> Fx.lerp(1.0, 0.50, Fx.passo(92, 136, t))));
        // After the turn, both blend values move linearly over 248 to 382: the first from 0.80 to
        // 0.92 and the last from 0.75 to 0.95, with the middle term fixed at zero.
        c.efeito(VIRADA, 458, Efeitos.clima(t -> Fx.lerp(0.80, 0.92, Fx.passo(248, 382, t)),
                0xE3F2FF, t -> 0.0, t -> Fx.lerp(0.75, 0.95, Fx.passo(248, 382, t))));
        // Uma pedra que sobe ao lado do Goku ate a virada.
        c.efeito(4, VIRADA + 4, Efeitos.pedra(t -> o
                        .m_82520_(0.0, 0.0, 0.0)
                        .m_82549_(caminhao.base().dir(-1.35,
                                0.20 + 0.022 * Math.min(Math.max(0, t - 6), 34)
                                        + 0.0055 * Math.max(0, Math.min(t, 119) - 92) * 2.2, 1)),
                t -> 0.17 * Fx.passo(4, 8, t) * (1 - Fx.passo(VIRADA, VIRADA + 3, t)),
                t -> 0.05 * Math.min(t, 119) + 0.0015 * t, 0x59604A));
        // Pedras e poeira que sobem e param no ar ate a virada.
        c.efeito(30, VIRADA + 5, Efeitos.pedras(o, 1.5, 6, 46, 1.5,
                t -> (t < 119 ? t : 119 + (t - 119) * 0.012) - 34, pedras,
                t -> t < VIRADA ? 1.0 : 1 - Fx.passo(VIRADA, VIRADA + 4, t), 5101));
        // The time fed to the debris runs normally up to 119. After that it only grows by 14 times
        // an eased fraction of (t - 119) / 60, so the debris almost stops in the air. Visibility
        // fades in from 96 to 112 and out from 248 to 254.
        c.efeito(96, VIRADA + 6, Efeitos.suspenso(o, 4.2, 2.3, 70,
                t -> t < 119 ? t : 119 + 14.0 * Fx.sai((t - 119) / 60.0),
                t -> Fx.passo(96, 112, t) * (1 - Fx.passo(VIRADA, VIRADA + 6, t)), sus, 0.05,
                new Vec3(0.008, 0.002, -0.005), 6301));
        // Two short clusters from 184 to 200 use a constant time of 14 and of 3, so they hang
        // frozen for the N2 shot that covers 185 to 199.
        c.efeito(184, 200, Efeitos.suspenso(o.m_82520_(0.0, 1.0, 0.0).m_82549_(Base.de(o, yaw).dir(2.6, 0.00, 0.34)),
                0.85, 0.60, 26, t -> 14.0, t -> 1.0, sus, 0.022, Vec3.f_82478_, 6402));
        c.efeito(184, 200, Efeitos.suspenso(o.m_82549_(Base.de(o, yaw).dir(2.05, 1.12, 0.42)),
                0.10, 0.09, 2, t -> 3.0, t -> 1.0, sus, 0.045, Vec3.f_82478_, 6411));
        // O ki vermelho se recolhe no peito do Goku.
        c.efeito(134, 200, Efeitos.recolhe(t -> CorposRof.osso(c.atorDe("goku"), Osso.PEITO, t), 2.9, 54,
                t -> (t - 134.0) / 62.0, VERMELHO, 0xFFE9DA, 0.07, 6501));
        // The weight is 1.5 before tick 112 and 0.6 after it, so the red flare dims once Vegeta's
        // shot begins. It is also faded out between 133 and 174.
        c.efeito(91, 180, Efeitos.luz(t -> o.m_82520_(0, 1.2, 0),
                9, VERMELHO,
                t -> 0.8 * Fx.janela(91, 98, 2, t) + (t < 112 ? 1.5 : 0.6) * Fx.passo(103, 106, t) * (1 - Fx.passo(133, 174, t))));

        // A luz azul no peito antes da virada, com uma batida em 206 e outra em 218.
        c.efeito(VIRADA - 54, VIRADA, (t, l, s, z) -> {
            // The beats start at 206 and 218, the same ticks as the two heartbeat sounds, and the
            // second one is 25% stronger.
            double bat = batida(t, VIRADA - 42) + batida(t, VIRADA - 30) * 1.25;
            // The glow ramps in over the first ten ticks of the window, 194 to 204.
            double nasc = Fx.passo(VIRADA - 54, VIRADA - 44, t);
            double potencia = 0.5 * nasc + bat;
            // The light sits a short way from Goku's chest bone along the facing direction given
            // by Base.direcao(yaw), so it reads in front of the body.
            Vec3 base = CorposRof.osso(c.atorDe("goku"), Osso.PEITO, t)
                    .m_82549_(Base.direcao(yaw).m_82490_(0.16));
            // Brightness is capped with Math.min, at 1.4 for the white core and 1.0 for the blue
            // halo, so the beats cannot push it past those values.
            s.lote(Saida.Material.LUZ).brilho(base, 0.06 + 0.05 * bat, l, 0xFFFFFF, Math.min(1.4, potencia * 1.3));
            s.lote(Saida.Material.LUZ).brilho(base, 0.20 + 0.34 * bat, l, AZUL, Math.min(1.0, potencia * 0.7));
            s.luz(base, 4 + 3 * bat, AZUL, 0.25 * nasc + 0.9 * bat);
        });
        // Rings start at 206, 219 and 228. The second one begins its own timing one tick after its
        // effect window opens at 218.
        c.efeito(VIRADA - 42, VIRADA - 16, Efeitos.anel(o, VIRADA - 42, 26, 5.5, 0.12, AZUL_CLARO, AZUL));
        c.efeito(VIRADA - 30, VIRADA, Efeitos.anel(o, VIRADA - 29, 30, 7.5, 0.16, AZUL_CLARO, AZUL));
        c.efeito(VIRADA - 20, VIRADA, Efeitos.anel(o, VIRADA - 20, 24, 6, 0.14, AZUL_CLARO, AZUL));
        // Dois aneis de luz que sobem junto com o azul.
        c.efeito(VIRADA, VIRADA + 30, (t, l, s, z) -> {
            // sobe is 0 at 248, so Math.max keeps the rings at least 0.02 above the base point at
            // the start of the rise.
            Vec3 c0 = o.m_82520_(0, Math.max(0.02, sobe.em(t)), 0);
            // The two rings wobble in radius with sines at different speeds and phases, so they
            // never pulse together.
            Fx.anelDeLuz(s, c0, 0.55 + 0.12 * Math.sin(t * 1.4), 0.07, 40, AZUL_CLARO, 1.1, l);
            Fx.anelDeLuz(s, c0.m_82520_(0, 0.05, 0), 0.85 + 0.20 * Math.sin(t * 1.1 + 1), 0.05, 40,
                    AZUL, 0.80, l);
        });
        // A coluna de luz da virada, mais fraca durante a virada do cabelo.
        c.efeito(VIRADA, VIRADA + 106, Efeitos.coluna(t -> o,
                1.0, 5.2, 46, t -> 0.7 * Fx.passo(VIRADA, VIRADA + 5, t)
                * (1 - Fx.passo(VIRADA + 76, VIRADA + 104, t)) * (1 - 0.65 * Fx.janela(VIRADA + 18, VIRADA + 48, 3, t)),
                1.0, 0.06, AZUL_CLARO, AZUL, 611));
        // A ring at 248 for 40 ticks, and a second white-to-blue ring at 334 that lines up with
        // the tremor at VIRADA + 94 and the impact sound at 335.
        c.efeito(VIRADA, VIRADA + 92, Efeitos.anel(o, VIRADA, 40, 18, 0.4, AZUL_CLARO, AZUL));
        c.efeito(VIRADA + 86, VIRADA + 122, Efeitos.anel(o, VIRADA + 86, 34, 30, 0.55, 0xFFFFFF, AZUL));
        c.efeito(VIRADA + 86, VIRADA + 134, Efeitos.poeira(o, VIRADA + 86, 46,
                15, 40, 0x8F9C93, 0.40, t -> t, 78));
        c.efeito(VIRADA + 93, VIRADA + 106, Efeitos.naLente(VIRADA + 93, 11, 16, 0xA9C4CC, 0.30, 535));
        // Flocos que andam no eixo antigo (ver antigo).
        c.efeito(VIRADA, 382, Efeitos.flocos(o.m_82520_(0, 1.1, 0), VIRADA, 92, 2.6, 60, 0.07,
                t -> VIRADA + (antigo(t) - 140) * 0.7, 0xFFFFFF, AZUL_CLARO, -1.2, 808));
        // Intensity goes from 2.8 down to 0.8 over 248 to 382 through Fx.passo and Fx.lerp, then
        // stays there until the end.
        c.efeito(VIRADA, 458, Efeitos.luz(t -> o.m_82520_(0, 1.4, 0), 20, 0x3FC2FF,
                t -> Fx.lerp(2.8, 0.8, Fx.passo(VIRADA, 382, t))));

        // -------- sons --------
        Vec3 fora = o.m_82520_(0, 1.2, 0);
        // Sound cues match on-screen events: aura at 105, heartbeats at 206 and 218, and the
        // transform at 248. Some calls pass null instead of the fora position.
        c.som(1, "ud_sfx_voo_vento", 0.30, 0.9, 110, null)
                .som(13, "evasion2", 0.3, 0.8, 0, fora)
                .som(94, "aura_start", 0.45, 1.15, 9, fora)
                .som(99, "insta_form_off", 0.40, 1.00, 0, fora)
                .som(101, "block3", 0.5, 0.90, 0, fora)
                .som(105, "aura_start", 0.9, 0.95, 0, fora)
                .som(105, "ki_burning_charge", 0.5, 0.9, 30, fora)
                .som(106, "ki_charge_loop", 0.45, 0.9, 40, fora)
                .som(120, "insta_form_off", 0.35, 0.7, 0, null)
                .som(140, "transform_off", 0.5, 0.8, 0, fora)
                .som(206, "oozaru_heartbeat", 0.8, 1.0, 0, null)
                .som(218, "oozaru_heartbeat", 1.0, 1.06, 0, null)
                .som(229, "stack_form", 0.3, 0.8, 12, null)
                .som(248, "transform_on", 1.0, 1.05, 0, fora)
                .som(248, "ki_explosion_impact", 0.75, 1.15, 0, fora)
                .som(250, "ki_spiritbomb_charge", 0.55, 1.2, 70, fora)
                        .som(276, "fusion", 0.45, 1.25, 26, fora)
                .som(278, "ki_sparks", 0.5, 1.1, 0, fora)
                        .som(287, "lockon", 0.45, 1.20, 0, null)
                .som(298, "aura_start", 0.6, 1.1, 0, fora)
                .som(332, "block2", 0.4, 1.0, 0, fora)
                .som(335, "ki_explosion_impact", 0.55, 1.25, 0, fora)
                .som(343, "knockback_character", 0.8, 1.0, 0, null)
                .som(343, "ud_sfx_voo_vento", 0.7, 1.2, 24, null)
                .som(360, "transform_off", 0.3, 1.1, 0, fora)
                .som(364, "ki_charge_loop", 0.18, 1.2, 80, fora)
                .som(438, "oozaru_heartbeat", 0.55, 0.9, 0, null);
        // The track first plays from 10. The second call starts it again on the turn tick, from
        // 9.48 in the track.
        c.musica(10, 150, "dragonminez:cutscene.saga16_t18", 0.0, 0.85, 0.6, 1.2)
         // Relancada na virada, a partir de 9,48 na faixa.
         .musica(VIRADA, 0.0, "dragonminez:cutscene.saga16_t18", 9.48, 0.85, 0.02, 2.5)
         .preto(Trilha.de(new double[]{0, 1,  7, 0,  450, 0,  458, 1}));
        // Goku's dialogue line runs from 364 to 450, inside the time the Blue actor is visible.
        c.fala(364, 450, "goku", 12);
        // Builds the scene from everything registered on the builder above.
        return c.construir();
    }

    /** A camera da subida, no eixo antigo (140..193); cada uso desloca para o seu trecho. */
    private static Voo sobe() {
        // The calls to sobe() in montar reach this method, not the local Trilha of the same name.
        // It returns a new Voo on every call, so each desloca shifts only its own copy.
        return Voo.de()
                .chave(140, 2.0, 0.2, -0.75, 0, 0.55, 0, 88, 9)
                .chave(149, 1.55, 0.5, -1.9, 0, 0.95, 0, 80, 6)
                .chave(159, -0.1, 1.0, -2.6, 0, 1.35, 0, 66, 1)
                .chave(169, -1.7, 1.75, -2.0, 0, 1.6, 0, 60, -4)
                .chave(178, -2.05, 2.5, -0.6, 0.1, 1.75, 0, 58, -5)
                .chave(186, -1.5, 3.1, 0.05, 0.9, 1.75, 0, 60, -2)
                .chave(193, -1.75, 2.95, 0.25, 5.0, 1.6, 0, 57, 0);
    }

    /** Uma batida a partir de {@code r}: sobe em 3 tiques e se apaga ate 17. */
    private static double batida(double s, double r) {
        // Before the start tick the pulse is zero, so a beat contributes nothing ahead of its
        // time.
        if (s < r) {
            return 0;
        }
        // Rises over 3 ticks and falls until 17 ticks after r. With r = 206: at tick 209 both
        // factors are complete and the result is full, and from tick 223 onward it is zero.
        return Fx.passo(0, 3, s - r) * (1 - Fx.passo(3, 17, s - r));
    }
}
