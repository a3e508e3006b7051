/*
 * Assembles the 200-tick "rof_rebobinar" cutscene through the CenaRof builder. It first sets up
 * the actors with their clips, lights and visibility windows, then three camera acts, timed
 * effects, sounds, music, the fade track and one dialogue line, and construir() returns the scene.
 * BATE, ESPACO and CHAO split the timeline. Whis, Bills and Goku float in space until ESPACO, and
 * the staff hit at BATE starts rings, glow and shake. ESPACO to CHAO shows the planet rebuilding
 * high above the group, and from CHAO the ground shot with Freeza and Vegeta plays. Most effect
 * windows are written in terms of these constants, so changing one shifts them.
 */
package com.dragonminez.champions.sagarof.cena.logica.cenas;

import com.dragonminez.champions.sagarof.cena.logica.Ator;
import com.dragonminez.champions.sagarof.cena.logica.Base;
import com.dragonminez.champions.sagarof.cena.logica.CenaRof;
import com.dragonminez.champions.sagarof.cena.logica.Cenario;
import com.dragonminez.champions.sagarof.cena.logica.ModeloAtor;
import com.dragonminez.champions.sagarof.cena.logica.Saida;
import com.dragonminez.champions.sagarof.cena.logica.Voo;
import com.dragonminez.champions.sagarof.cena.logica.fx.Efeitos;
import com.dragonminez.champions.sagarof.cena.logica.fx.Fx;
import com.dragonminez.champions.sagarof.cena.logica.fx.Objetos;
import com.dragonminez.champions.ultimates.divinas.diretor.Trilha;

import net.minecraft.world.phys.Vec3;

/** Whis bate o cajado e o tempo volta: o planeta se refaz no espaço e a cena retorna ao Freeza e ao Vegeta. */
public final class CenaRebobinar {

    public static final String ID = "rof_rebobinar";
    public static final int DURACAO = 200;
    /**
     * Tick of the staff strike. The staff_tap clip starts at 90, nine ticks earlier, and the
     * tremor, flash, strike rings and glow are all offset from this tick.
     */
    public static final int BATE = 99;
    public static final int ESPACO = 112;
    /**
     * Start of the ground act. Freeza and Vegeta appear here, and the space sky set by the first
     * effect ends here.
     */
    public static final int CHAO = 150;
    private static final int CIANO = 0x8FE3FF;
    private static final int BRASA = 0xFFB060;

    private CenaRebobinar() {
    }

    public static CenaRof montar() {
        CenaRof.Construtor c = CenaRof.de(ID, DURACAO, Cenario.de("rof_campo_invasao_crateras"));
        // Group position raised by CenaTerra.SOBE. The bubble, its ring and the staff light are
        // placed relative to it.
        Vec3 alto = CenaTerra.GRUPO.m_82549_(CenaTerra.SOBE);

        // ==== Elenco ====
        Vec3 w = new Vec3(188.5, 31, 203.5).m_82549_(CenaTerra.SOBE);
        Vec3 b = new Vec3(190.2, 31, 204.9).m_82549_(CenaTerra.SOBE);
        Vec3 g = new Vec3(186.3, 31, 202.6).m_82549_(CenaTerra.SOBE);
        double yw = Base.yaw(CenaTerra.GRUPO, CenaTerra.CAIDO);
        c.ator("whis", ModeloAtor.WHIS).em(flutua(w, yw)).clipe(0, "rof.whis.talk_1", 0, 0)
                .clipe(90, "rof.whis.staff_tap", 0, 5).luz(Trilha.fixa(0.22)).aparece(0, ESPACO);
        c.ator("bills", ModeloAtor.BILLS).em(flutua(b, yw)).clipe(0, "rof.bills.talk_arms_crossed", 0, 0)
                .luz(Trilha.fixa(0.18)).aparece(0, ESPACO);
        // Goku faces Whis. Both raw positions would get the same SOBE offset, so the yaw between
        // them is the same. He disappears at 96, while his face setting runs to ESPACO.
        c.ator("goku", ModeloAtor.GOKU).em(flutua(g, Base.yaw(new Vec3(186.3, 31, 202.6), new Vec3(188.5, 31, 203.5))))
                .clipe(0, "rof.comum.guarda", 0, 0).cabelo(1, 0x17171C)
                .luz(Trilha.fixa(0.18)).rosto(0, ESPACO, "goku_serio").aparece(0, 96);
        // Freeza e Vegeta só aparecem na volta ao chão.
        c.ator("freeza", ModeloAtor.FREEZA).em(CenaTerra.CAIDO, -62.3).clipe(CHAO, "rof.rebobinar.freeza", 0, 0)
                .luz(Trilha.fixa(0.20)).rosto(CHAO, DURACAO, "freeza_grito").aparece(CHAO, DURACAO);
        // Vegeta's hair and aura use a single cyan-blue colour. He is visible only from CHAO to
        // DURACAO, matching the ground act.
        c.ator("vegeta", ModeloAtor.VEGETA_AZUL).em(new Vec3(184.5, 31, 198.6), 117.7).clipe(CHAO, "rof.comum.guarda", 0, 0)
                .cabelo(2, 0x1FC8FF, 0x1FC8FF, Trilha.UM, null).luz(Trilha.fixa(0.20))
                .aura(CHAO, DURACAO, "blue", Trilha.fixa(0.7), Trilha.UM).aparece(CHAO, DURACAO);

        // ==== Ato I — o Whis fala e o cajado bate ====
        c.ato(0, ESPACO, Base.de(alto, yw), "whis", "goku", cena -> {
            cena.voo(0, 96, "J1 três minutos", Direcao.rosto(cena, "whis", 0, 96, -0.08,
                    Direcao.foco(3.0, 26, 0.02, 40, 2.0), Direcao.foco(2.4, 13, 0, 35),
                    Direcao.foco(2.1, 5, -0.02, 32, -1.0)), 0.008, 0.4);
            // Camera points for the strike, taken relative to Whis through cena.junto. J2 passes
            // through bate, bota and depois at ticks 96, 100 and 112.
            Voo.Onde antes = cena.junto("whis", 0.3, 0.15, 0.5);
            Voo.Onde bate = cena.junto("whis", 1.7, 0.35, 1.1);
            Voo.Onde bota = cena.junto("whis", 1.9, 0.42, 1.25);
            Voo.Onde depois = cena.junto("whis", 3.2, 1.6, 1.7);
            Voo.Onde nada = cena.junto("whis", 0, 1.2, 0);
            cena.voo(96, ESPACO, "J2 o cajado bate", Voo.de()
                    .chave(96, bate, antes, 70, 6).chave(100, bota, antes, 78, -4)
                    .chave(ESPACO, depois, nada, 84, 10).parte(), 0.02, 1.2);
            cena.r().letterbox(Trilha.fixa(0.85)).vinheta(Trilha.fixa(0.26))
                    .tremor(BATE, 0.7, 12).clarao(BATE + 7, 0.45, 0xE8FAFF, 6, 0)
                    .aberracao(Trilha.de(new double[] { BATE, 0, ESPACO, 0.5 }));
        });

        // ==== Ato II — o tempo volta e o planeta se refaz no espaço ====
        Base altoPasso = Base.de(CenaTerra.GRUPO.m_82520_(0, 230, 0), 0);
        // Planet centre, 46 units along the local x of a base placed 230 above GRUPO. The J3 keys
        // repeat (46, 0, 0) as their second point.
        Vec3 planeta = altoPasso.mundo(46, 0, 0);
        // Act II lasts 38 ticks (112 to 150), so voo(0, 38) covers the whole act.
        c.ato(ESPACO, CHAO, altoPasso, "whis", "whis", cena -> {
            cena.voo(0, 38, "J3 tudo volta", Voo.de()
                    .chave(0, -8, 3, 2, 46, 0, 0, 62, -6)
                    .chave(14, 3, 2, 0.4, 46, 0, 0, 52, 4)
                    .chave(38, 18, 0.6, -0.4, 46, 0, 0, 44, 0), 0.02, 1.0);
            cena.r().letterbox(Trilha.fixa(0.85)).vinheta(Trilha.fixa(0.40))
                    .aberracao(Trilha.de(new double[] { 0, 0.5, 30, 0.2 })).clarao(0, 0.45, 0xE8FAFF, 0, 10);
        });

        // ==== Ato III — de volta ao chão: Freeza e Vegeta ====
        c.ato(CHAO, DURACAO, Base.de(CenaTerra.CAIDO, -62.3), "freeza", "vegeta", cena -> {
            cena.voo(0, 50, "J4 o punho volta", Voo.de()
                    .chave(0, 1.5, 0.34, 1.2, 0.7, 0.4, 0.2, 78, 5)
                    .chave(22, 2.2, 0.60, 1.5, 0.3, 0.9, 0, 70, -2)
                    .chave(50, 3.5, 1.15, 1.9, 0.2, 1.4, -0.2, 58, 0), 0.016, 0.9);
            cena.r().letterbox(Trilha.fixa(0.85)).vinheta(Trilha.fixa(0.24)).clarao(0, 0.3, 0xE8FAFF, 0, 8);
        });

        // ==== Efeitos ====
        c.efeito(0, CHAO, (d, l, s, p) -> {
            // From tick 0 to CHAO the stage is hidden and the sky is space.
            s.semPalco();
            s.ceu("espaco");
        });

        // A bolha em volta do grupo.
        c.efeito(0, ESPACO, Objetos.bolha(d -> alto.m_82520_(0.3, 1.1, 0), d -> 3.9, d -> 0.42, CIANO));
        c.efeito(0, ESPACO, (d, l, s, p) -> Fx.anel(s, alto.m_82520_(0.3, -0.02, 0), 0, 3.4, 44, CIANO, 0.30, CIANO, 0.02));

        // Detritos suspensos em volta do grupo e a luz do cajado.
        c.efeito(0, ESPACO, Efeitos.suspenso(alto.m_82520_(-20, -8, -22), 26, 18, 120,
                d -> d < BATE ? 80 + d * 0.3 : 110 - (d - BATE) * 6.0, d -> 0.9,
                new int[] { BRASA, 0x6A4A38, 0x3A2E2A, 0xFF8A3A }, 0.22, new Vec3(0.02, 0.006, 0.015), 891L));
        c.efeito(0, ESPACO, Efeitos.luz(d -> alto.m_82520_(0, 2.6, 0), 7, 0xDCEEFF, d -> 0.9));

        // Foot of the staff: 0.35 along Whis's facing, 0.5 to his side (yaw + 90) and 0.03 up. The
        // strike rings and the glow are centred here.
        Vec3 pe = w.m_82549_(Base.direcao(yw).m_82490_(0.35)).m_82549_(Base.direcao(yw + 90).m_82490_(0.5)).m_82520_(0, 0.03, 0);
        c.efeito(BATE, ESPACO, (d, l, s, p) -> {
            for (int i = 0; i < 3; i++) { // três anéis do bastão, defasados
                // Ring i starts 2*i ticks after BATE and grows over 9 ticks. At tick 104, ring 0
                // has t = 5/9 and ring 2 has t = (104 - 99 - 4) / 9 ≈ 0.11.
                double t = Fx.lim((d - BATE - i * 2) / 9.0, 0, 1);
                // Rings that have not started yet are skipped, so each appears only once its
                // offset has passed.
                if (t <= 0) continue;
                // The inner radius is 0.9 of the outer, giving a thin band, and both alphas fade
                // to 0 as t reaches 1.
                Fx.anel(s, pe.m_82520_(0, 0.02 * i, 0), 7 * Fx.sai(t) * 0.9, 7 * Fx.sai(t), 64, 0xFFFFFF, 0.9 * (1 - t), CIANO, 0.5 * (1 - t));
            }
        });
        // Glow brightness rises to 0.9 over the four ticks before BATE. Its size grows from 0.3 to
        // 2.5 between BATE and ESPACO.
        c.efeito(BATE - 4, ESPACO, Efeitos.brilho(d -> pe, d -> 0.3 + 2.2 * Fx.passo(BATE, ESPACO, d),
                d -> 0.9 * Fx.passo(BATE - 4, BATE, d), 0xEAF8FF));

        // O planeta se refaz: as pedras voltam ao lugar e os anéis de luz se fecham sobre ele.
        c.efeito(ESPACO, CHAO, (d, l, s, p) -> {
            // nasce is 1 at ESPACO and falls linearly to 0 at tick 132. The flying stones and the
            // wide glow scale with it.
            double nasce = 1 - Fx.lim((d - ESPACO) / 20.0, 0, 1);
            double ring = Fx.passo(ESPACO + 12, ESPACO + 20, d);
            Objetos.planeta(s, planeta, 13, 1.35 - (d - ESPACO) * 0.012, (1 - Fx.passo(ESPACO + 16, ESPACO + 32, d)), 0.85 * (1 - Fx.passo(ESPACO + 24, ESPACO + 36, d)),
                    ring, l);
            // Glow radius shrinks from 40 to 14 as nasce drops to 0.
            s.lote(Saida.Material.LUZ).brilho(planeta, 14 + 26 * nasce, l, 0xD8E4F0, 0.8 * nasce);
            // pedras voando para o lugar de volta
            for (int i = 0; i < (p ? 22 : 44); i++) {
                // Per-stone key. Channels 1 to 4 of rs give the stone's azimuth, height, reach and
                // size.
                long rs = 5200 + i;
                // e is the vertical part of the direction and rr = sqrt(1 - e*e) the horizontal
                // part, so dir has length 1.
                double a = Fx.entre(rs, 1, 0, Math.PI * 2), e = Fx.entre(rs, 2, -1, 1),
                        rr = Math.sqrt(1 - e * e), r0 = Fx.entre(rs, 3, 0.25, 1.1);
                // Once nasce drops below 0.02, after about tick 131.6, the first pass breaks and
                // no stones are drawn.
                if (nasce < 0.02) break;
                Vec3 dir = new Vec3(rr * Math.cos(a), e, rr * Math.sin(a));
                // The distance 8 + 46 * r0 * nasce pulls each stone inward. With r0 = 1 it goes
                // from 54 at ESPACO to 8 at tick 132.
                Vec3 pos = planeta.m_82549_(dir.m_82490_(8 + 46 * r0 * nasce));
                // Stones grow as they arrive: the size factor runs from 0.6 when nasce = 1 up to
                // 1.
                Fx.pedra(s, pos, Fx.entre(rs, 4, 0.5, 2.4) * (1 - 0.4 * nasce), nasce * 40 * 0.03 * r0 + rs, nasce * 40 * 0.04, nasce * 40 * 0.02, 0x7E848C, 3, rs);
            }
            // anéis de luz se fechando sobre o planeta
            for (int i = 0; i < 4; i++) {
                // Four rings, a quarter cycle apart. t advances 0.06 per tick, so each ring
                // repeats about every 16.7 ticks.
                double t = (d - ESPACO) * 0.06 + i * 0.25;
                t %= 1;
                // Radius shrinks from 23.5 at t = 0 to 14.5 at t = 1. The alpha, 0.5 * sin(t*PI),
                // is 0 at both ends, which hides the wrap of t.
                Fx.anelDeLuz(s, planeta, 9 * (1 - t) + 14.5, 0.3, 72, 0xEAF8FF, 0.5 * Math.sin(t * Math.PI), l);
            }
        });
        // The clock is placed from the camera each frame, 9 ahead and 2.5 up, so it keeps its spot
        // in view while the camera moves.
        c.efeito(ESPACO + 8, CHAO, (d, l, s, p) ->
                Objetos.relogio(d2 -> l.olho().m_82549_(l.frente().m_82490_(9)).m_82549_(l.cima().m_82490_(2.5)), 0.85,
                        d2 -> 0.25 * Fx.passo(ESPACO + 10, ESPACO + 34, d2),
                        d2 -> Fx.janela(ESPACO + 8, ESPACO + 42, 8, d2), CIANO).desenhar(d, l, s, p));

        // ==== De volta ao chão ====
        Vec3 frio = Base.de(CenaTerra.CAIDO, -62.3).mundo(0.95, 0.02, 0.25);
        // The scene settles after the cold flash. The first value eases from 1.20 to 0.92 by tick
        // 172, the colour warms by 176, and the third value fades between 156 and 182.
        c.efeito(CHAO, DURACAO, Efeitos.clima(d -> Fx.lerp(1.20, 0.92, Fx.passo(CHAO, 172, d)),
                d -> Fx.cor(0xDDF2FF, 0xFFF6EA, Fx.passo(CHAO, 176, d)),
                d -> 0.8 * (1 - Fx.passo(CHAO + 6, CHAO + 32, d)), d -> 0.95));
        // The cracks sit in Freeza's frame. Their first value fades over 150 to 178 and their
        // second over 158 to 180, and the window closes at 182.
        c.efeito(CHAO, CHAO + 32, Objetos.rachaduras(frio, 13, 20, 0.4, 1.6,
                d -> 1 - Fx.passo(CHAO, CHAO + 28, d),
                d -> 0.8 * (1 - Fx.passo(CHAO + 8, CHAO + 30, d)), 0xFFFFFF, CIANO, 831L));
        // pedras em volta da cratera
        c.efeito(CHAO, DURACAO, Efeitos.pedras(CenaTerra.CAIDO, 1.0, 6.0, 40, 2.0,
                d -> 40 - (d - CHAO) * 1.4,
                new int[] { 0x3F4436, 0x59604A, 0x6B6A52 }, d -> 1 - Fx.passo(CHAO + 20, CHAO + 40, d), 841L));
        // O relógio sobre o Freeza caído.
        c.efeito(CHAO, DURACAO, Objetos.relogio(d -> CenaTerra.CAIDO.m_82549_(Base.direcao(27.700000000000003).m_82490_(-1.3)).m_82520_(0, 2.35, 0), 0.55,
                d -> 0.25, d -> Fx.passo(CHAO + 6, CHAO + 18, d) * (0.85 + 0.15 * Math.sin(d * 0.6)), CIANO));

        // ==== Trilha ====
        c.som(1, "ud_sfx_voo_vento", 0.15, 0.70, 60, null)
                .som(92, "claymore_swing", 0.30, 1.30, 0, null)
                .som(BATE, "mace_slam", 0.90, 1.40, 0, null)
                .som(BATE + 1, "transform_off", 0.70, 1.30, 0, null)
                .som(ESPACO, "absorb1", 0.80, 0.70, 30, null)
                .som(ESPACO + 2, "ki_explosion_charge", 0.50, 1.40, 34, null)
                .som(CHAO, "tp", 0.70, 0.80, 0, null)
                .som(CHAO + 8, "ud_sfx_impacto_trinca", 0.40, 1.40, 0, null)
                .som(CHAO + 14, "block1", 0.30, 1.70, 0, null)
                .som(CHAO + 24, "block1", 0.30, 1.70, 0, null)
                .som(CHAO + 34, "block1", 0.30, 1.70, 0, null);
        c.musica("dragonminez:cutscene.saga16_t10", 7.05, 0.85, 0.3, 2.0);
        // Fade track as tick/value pairs: black at 0, clear by 7, clear until 190, and black again
        // at DURACAO.
        c.preto(Trilha.de(new double[] { 0, 1, 7, 0, 190, 0, DURACAO, 1 }));
        // Whis's line runs from tick 10 to 94, before the staff strike.
        c.fala(10, 94, "whis", 16);
        return c.construir();
    }

    /** Lugar fixo que flutua suavemente para cima e para baixo. */
    private static Ator.Lugar flutua(Vec3 p, double yw) {
        return new Ator.Lugar() {
            @Override
            public Vec3 pos(double t) {
                // The actor bobs ±0.07 with a period of about 105 ticks (2π / 0.06). The x
                // coordinate sets the phase, so actors at different x bob out of step.
                return p.m_82520_(0, 0.07 * Math.sin(t * 0.06 + p.f_82479_), 0);
            }

            @Override
            public double yaw(double t) {
                return yw;
            }
        };
    }
}
