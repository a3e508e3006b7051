/*
 * Builds the arrival cutscene, 300 long, on the crater field, using fixed world coordinates for
 * every character. Yaws between pairs of those points make the Goku and the Freeza face each other
 * and point the Bulma at the Bills. The Bills gets an animated yaw and appears with the Whis at
 * CHEGA. One act covers the whole duration with six contiguous camera cuts. The light, dust and
 * particle effects burst from a point beside the Bills around CHEGA, and an ice-cream cup is
 * carried between the bone points of the Bulma and the Bills. Sounds, music, the black track and
 * dialogue follow the same times.
 */
package com.dragonminez.champions.sagarof.cena.logica.cenas;

import com.dragonminez.champions.sagarof.cena.logica.Ator;
import com.dragonminez.champions.sagarof.cena.logica.Base;
import com.dragonminez.champions.sagarof.cena.logica.CenaRof;
import com.dragonminez.champions.sagarof.cena.logica.Cenario;
import com.dragonminez.champions.sagarof.cena.logica.ModeloAtor;
import com.dragonminez.champions.sagarof.cena.logica.Voo;
import com.dragonminez.champions.sagarof.cena.logica.fx.Efeitos;
import com.dragonminez.champions.sagarof.cena.logica.fx.Fx;
import com.dragonminez.champions.sagarof.cena.logica.fx.Objetos;
import com.dragonminez.champions.ultimates.divinas.diretor.Trilha;

import java.util.function.DoubleFunction;

import net.minecraft.world.phys.Vec3;

/**
 * A chegada do Bills e do Whis no meio da luta entre o Goku e o Freeza
 * dourado.
 */
public final class CenaBillsChega {

    public static final String ID = "rof_bills_chega";

    public static final int DURACAO = 300;

    /** Instante em que o Bills e o Whis aparecem. */
    public static final int CHEGA = 22;

    private CenaBillsChega() {
    }

    public static CenaRof montar() {
        CenaRof.Construtor a = CenaRof.de(ID, DURACAO, Cenario.de("rof_campo_invasao_crateras"));

        // These are absolute scenario coordinates, and the Base below takes the Bills point with
        // yaw 165, the same starting yaw the Bills uses.
        Vec3 gk = new Vec3(178.2, 31.00, 196.4);
        Vec3 fz = new Vec3(183.6, 31.50, 199.4);
        Vec3 bills = new Vec3(181.6, 31.00, 203.6);
        Vec3 whis = new Vec3(183.4, 31.00, 204.6);
        Vec3 bulma = new Vec3(180.0, 31.00, 204.2);
        // A base fica no Bills.
        Base base = Base.de(bills, 165.0);
        // Each yaw is computed once from two fixed points, so the facings never update if a
        // position changes later in the scene.
        double ygkFz = Base.yaw(gk, fz);
        double yfzGk = Base.yaw(fz, gk);
        double ybulmaBills = Base.yaw(bulma, bills);
        double ybillsBu = Base.yaw(bills, bulma);

        // O Goku e o Freeza se encaram.
        a.ator("goku", ModeloAtor.GOKU_AZUL).em(gk, ygkFz)
                .clipe("rof.bills_chega.goku")
                .cabelo(1, 0x1FC8FF, 0x1FC8FF, Trilha.UM, null)
                .luz(Trilha.fixa(0.22))
                .aura(0, DURACAO, "blue", Trilha.de(new double[]{0, 0.95, 24, 0.90, 60, 0.40,
                                DURACAO, 0.30}),
                        Trilha.UM)
                .rosto(0, 118, "goku_azul_serio")
                .pisca(122, DURACAO, "goku_azul_fecha");
        // The Freeza's aura track drops from 0.95 at 88 to 0.35 at 104, the same span in which his
        // own light fades below.
        a.ator("ouro", ModeloAtor.FREEZA_OURO).em(fz, yfzGk)
                .clipe("rof.bills_chega.freeza").luz(Trilha.fixa(0.20))
                .aura(0, DURACAO, "divino2_frostdemon_2",
                        Trilha.de(new double[]{0, 1.0, 88, 0.95, 104, 0.35, DURACAO, 0.30}), Trilha.UM)
                .pisca(116, DURACAO, "ouro_fecha");
        // O Bills se vira para a Bulma quando ela aparece.
        a.ator("bills", ModeloAtor.BILLS).em(new Ator.Lugar() {
                    @Override
                    public Vec3 pos(double config) {
                        return bills;
                    }

                    @Override
                    public double yaw(double config) {
                        // The yaw holds at 165 until 230 and ends at the Bulma-facing yaw by 246,
                        // following Fx.passo over that span. This starts just after the Bulma
                        // appears at 226.
                        return Fx.lerp(165.0, ybillsBu, Fx.passo(230, 246, config));
                    }
                })
                .clipe(CHEGA, "rof.bills.idle", 0, 0)
                .clipe(CHEGA + 118, "rof.bills.talk_hands_back", 4, 8)
                .clipe(CHEGA + 202, "rof.bills.idle", 0, 8)
                .clipe(CHEGA + 230, "rof.bills.talk_dismiss", 0, 10)
                .luz(Trilha.de(new double[]{CHEGA, 0.9, CHEGA + 30, 0.16}))
                // Chega branco e a tinta some.
                .tinta(0xFFFFFF, Trilha.de(new double[]{CHEGA, 1.0, CHEGA + 22, 0.0}))
                .aparece(CHEGA, DURACAO);
        // The yaw 165 + 6 = 171 is fixed, while the Bills turns. The white tint track reaches 0 at
        // CHEGA + 22 = 44.
        a.ator("whis", ModeloAtor.WHIS).em(whis, 165.0 + 6)
                .clipe(CHEGA, "rof.whis.idle", 0, 0)
                .luz(Trilha.de(new double[]{CHEGA, 0.9, CHEGA + 30, 0.16}))
                .tinta(0xFFFFFF, Trilha.de(new double[]{CHEGA, 1.0, CHEGA + 22, 0.0}))
                .aparece(CHEGA, DURACAO);
        // The Bulma appears at 166 + 60 = 226, which is one tick before the cup effect starts at
        // 227.
        a.ator("bulma", ModeloAtor.BULMA).em(bulma, ybulmaBills)
                .clipe("rof.bills_chega.bulma").luz(Trilha.fixa(0.16))
                .aparece(166 + 60, DURACAO);

        // The cut bounds 0, 46, 92, 118, 140, 228 and 300 leave no gaps, so the last cut ends with
        // the act at DURACAO.
        a.ato(0, DURACAO, base, "bills", "ouro", c -> {
            c.voo(0, 46, "F1 a luz no meio da luta", Direcao.geral(c,
                            0, 46,
                            new Vec3(180.2, 32.2, 192.6), new Vec3(181.4, 33.2, 203.0), 74, 4,
                            new Vec3(180.6, 32.5, 193.2), new Vec3(181.8, 33.0, 203.0), 66,
                            -1),
                    0.014, 0.8);
            // Three keyframes sit at the cut's edges and middle (46, 66, 92). Across them, the
            // second argument to c.junto climbs from 0.25 to 1.10 to 1.85.
            c.voo(46, 92, "F2 quem chegou", Voo.de()
                            .chave(46,
                                    c.junto("bills", 1.70, 0.22, 0.75),
                                    c.junto("bills", 0.0, 0.25, 0.0), 52, -5)
                            .chave(66,
                                    c.junto("bills", 2.0, 0.90, 0.6),
                                    c.junto("bills", 0.0, 1.10, 0.0), 50, -1)
                            .chave(92,
                                    c.junto("bills", 2.10, 1.75, 0.4),
                                    c.junto("bills", 0.0, 1.85, 0.05), 42, 1),
                    0.010, 0.5);
            c.voo(92, 118, "F3 Freeza trava", Direcao.rosto(c, "ouro", 92, 118, -0.04,
                            Direcao.foco(2.30, 26, -0.06, 42, -4),
                            Direcao.foco(1.75, 14, -0.02, 34, -1)),
                    0.012, 0.6);
            c.voo(118, 140, "F4 Goku", Direcao.rosto(c, "goku", 118, 140, 0.0,
                            Direcao.foco(2.40, 20, 0.05, 40, 2),
                            Direcao.foco(2.05, 13, 0.02, 36)),
                    0.010, 0.5);
            c.voo(140, 228, "F5 vim tomar sorvete", Direcao.rosto(c, "bills", 140, 228, -0.06,
                            Direcao.foco(2.60, 24, 0.02, 38, 1),
                            Direcao.foco(2.20, 12, 0.00, 34),
                            Direcao.foco(2.00, 5, -0.02, 31, -1)),
                    0.008, 0.4);
            c.voo(228, 300, "F6 a taça", Direcao.geral(c,
                            228, 300,
                            new Vec3(181.5, 32.75, 200.5), new Vec3(180.8, 32.2, 203.9), 46, 1,
                            new Vec3(181.2, 32.5, 201.2), new Vec3(180.95, 32.3, 203.8), 38,
                            -1),
                    0.010, 0.5);

            // Both tremors line up with sounds: the first at CHEGA = 22 with the arrival sounds,
            // and the second at CHEGA + 74 = 96 with the louder heartbeat.
            c.r()
                    .letterbox(Trilha.fixa(0.85))
                    .vinheta(Trilha.de(new double[]{0, 0.16, 46, 0.22}))
                    .clarao(CHEGA, 0.4, 0xE8F6FF, 2, 14)
                    // O chão treme na chegada
                    .tremor(CHEGA, 0.60, 14)
                    // e de novo, mais fraco.
                    .tremor(CHEGA + 74, 0.25, 10);
        });

        // Ponto onde a luz da chegada brota.
        Vec3 centro = new Vec3(182.4, 31.00, 204.0);
        // The effect lives from 8 to 56, and its janela covers CHEGA - 12 = 10 to CHEGA + 32 = 54
        // with a 9 ramp, so it fades before the effect ends.
        a.efeito(8.0, 56.0, Efeitos.coluna(t -> centro, 1.5, 44, 30,
                t -> Fx.janela(CHEGA - 12, CHEGA + 32, 9, t),
                0.06, 0.12, 0xFFFFFF, 0xBFE6FF, 77L));
        // Size grows from 0.6 to 3.0 as Fx.passo goes from 12 to 22. Opacity reaches at most 0.95
        // inside the window 10..56.
        a.efeito(8.0, 60.0, Efeitos.brilho(t -> centro.m_82520_(0, 1.4, 0), t -> 0.6 + 2.4 * Fx.passo(CHEGA - 10, CHEGA, t), t -> 0.95 * Fx.janela(CHEGA - 12, CHEGA + 34, 8, t), 0xDDF2FF));
        a.efeito(8.0, 70.0, Efeitos.luz(t -> centro.m_82520_(0, 1.6, 0), 12, 0xDDF2FF, t -> 2.4 * Fx.janela(CHEGA - 12, CHEGA + 46, 12, t)));
        // The ring, dust and flakes all start at 22, the same instant as CHEGA, and each uses its
        // own fixed seed.
        a.efeito(22.0, 60.0, Efeitos.anel(centro, CHEGA, 30, 8, 0.30, 0xFFFFFF, 0xBFE6FF));
        a.efeito(22.0, 80.0, Efeitos.poeira(centro, CHEGA, 46, 5, 24, 0xB8AE92, 0.4, t -> t, 81L));
        a.efeito(22.0, 90.0, Efeitos.flocos(centro.m_82520_(0, 1.2, 0), CHEGA, 60, 2.6, 40, 0.07,
                t -> t, 0xFFFFFF, 0xBFE6FF, 1.2, 91L));
        // The climate value rises from 0.95 by up to 0.25 during the window 12..50 around the
        // arrival.
        a.efeito(0.0, 300.0, Efeitos.clima(t -> 0.95 + 0.25 * Fx.janela(CHEGA - 10, CHEGA + 28, 10, t), 0xFFF6E4, t -> 0.0, t -> 0.95));
        // Luzes próprias do Freeza e do Goku, que enfraquecem depois da chegada.
        a.efeito(0.0, 300.0, Efeitos.luz(t -> fz.m_82520_(0, 1.3, 0), 7, 0xFFC83C,
                t -> Fx.lerp(1.1, 0.4, Fx.passo(88, 106, t))));
        // The Goku's light goes from 0.9 to 0.35 over 24..60, the same times at which his aura
        // drops from 0.90 to 0.40.
        a.efeito(0.0, 300.0, Efeitos.luz(t -> gk.m_82520_(0, 1.3, 0), 6, 0x2EC4FF,
                t -> Fx.lerp(0.9, 0.35, Fx.passo(24, 60, t))));

        // Offsets are relative to each bone. The two Bulma forearm points are averaged below to
        // place the cup between her hands.
        DoubleFunction<Vec3> bulB = Direcao.noOsso(a, "bulma",
                "right_forearm", 0.0, -6.6, 0.0);
        DoubleFunction<Vec3> bulE = Direcao.noOsso(a, "bulma",
                "left_forearm", 0.0, -6.6, 0.0);
        DoubleFunction<Vec3> billsOso = Direcao.noOsso(a, "bills",
                "right_hand", 0.0, -1.2, -1.4);
        // A taça começa entre as mãos da Bulma e passa para a mão do Bills.
        a.efeito(227.0, 300.0, Objetos.sorvete(t -> bulB.apply(t)
                        .m_165921_(bulE.apply(t), 0.5).m_82520_(0, 0.02, 0)
                        .m_165921_(billsOso.apply(t).m_82520_(0, -0.02, 0),
                                Fx.passo(260, 268, t)),
                t -> 0.8));

        // The sound times are in scene time. CHEGA + 240 = 262 falls inside the 260..268 cup
        // handoff.
        a.som(1, "aura_start", 0.35, 1.0, 0, null);
        a.som(8, "ki_spiritbomb_charge", 0.35, 1.50, 16, null);
        a.som(CHEGA, "tp", 0.8, 0.90, 0, null);
        a.som(CHEGA + 1, "ud_sfx_queda_pedras", 0.30, 1.1, 0, null);
        a.som(CHEGA + 2, "ki_explosion_impact", 0.35, 1.30, 0, null);
        a.som(CHEGA + 74, "oozaru_heartbeat", 0.8, 1.1, 0, null);
        // 102 + 4 = 106 puts the second heartbeat at the end of the Freeza's light fade (88..106).
        a.som(102 + 4, "oozaru_heartbeat", 0.7, 1.05, 0, null);
        a.som(CHEGA + 78, "transform_off", 0.35, 0.80, 0, null);
        a.som(CHEGA + 240, "parry", 0.25, 1.8, 0, null);
        a.musica("dragonminez:cutscene.saga15_t01", 0.0, 0.85, 0.3, 2.5);
        // As time/value pairs: 1 at 0, 0 by CHEGA - 15 = 7, held at 0 until CHEGA + 266 = 288, and
        // 1 at 300.
        a.preto(Trilha.de(new double[]{0, 1.0, CHEGA - 15, 0.0,
                CHEGA + 266, 0.0, DURACAO, 1.0}));
        // The window runs from CHEGA + 124 = 146 to CHEGA + 200 = 222, inside the F5 cut
        // (140..228).
        a.fala(CHEGA + 124, CHEGA + 200, "bills", 13);
        return a.construir();
    }
}
