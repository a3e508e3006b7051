/*
 * Builds one scripted cutscene in three phases: Sorbet charges and fires a red beam at the
 * blue-haired Goku, the blue form drops away, and the golden Freeza steps in. `montar` fills a
 * single `CenaRof.Construtor` in order: it reads two marks from the scenario, places four actors,
 * defines two camera acts, then schedules effects, sounds, music, the black fade and dialogue
 * before building. The timing constants tie actor visibility, camera cuts, effects and sounds to
 * the same moments.
 */
package com.dragonminez.champions.sagarof.cena.logica.cenas;

import com.dragonminez.champions.sagarof.cena.logica.Ator;
import com.dragonminez.champions.sagarof.cena.logica.Base;
import com.dragonminez.champions.sagarof.cena.logica.CenaRof;
import com.dragonminez.champions.sagarof.cena.logica.Cenario;
import com.dragonminez.champions.sagarof.cena.logica.Marca;
import com.dragonminez.champions.sagarof.cena.logica.ModeloAtor;
import com.dragonminez.champions.sagarof.cena.logica.Voo;
import com.dragonminez.champions.sagarof.cena.logica.fx.Efeitos;
import com.dragonminez.champions.sagarof.cena.logica.fx.Fx;
import com.dragonminez.champions.ultimates.divinas.diretor.Impacto;
import com.dragonminez.champions.ultimates.divinas.diretor.Osso;
import com.dragonminez.champions.ultimates.divinas.diretor.PontoLivre;
import com.dragonminez.champions.ultimates.divinas.diretor.Trilha;

import java.util.function.DoubleFunction;

import net.minecraft.world.phys.Vec3;

/**
 * Cena "O anel": o tiro da Sorbet acerta o Goku, o azul some, ele cai e o Freeza dourado pisa.
 */
public final class CenaAnel {
    /**
     * Only static members are used, so instances are never created.
     */
    private CenaAnel() {}

    /**
     * `DURACAO` is the last time for the ending actors, the second act, several effects and the
     * closing fade.
     */
    public static final String ID = "rof_anel";
    public static final int DURACAO = 240;

    /**
     * Shared beats: the shot fires at `TIRO` and hits four units later at `BATE`. `CAI` is where
     * the first act ends, the second starts and Freeza's placement switches.
     */
    public static final int TIRO = 122;
    public static final int BATE = 126;
    public static final int BASE = 168;
    public static final int CAI = 186;

    /**
     * Heading of the stage frame and both Goku actors. Freeza's yaw is derived from it.
     */
    static final double YAW = 116.6;
    /**
     * Red shared by Sorbet's charge, the beam, the impact flakes and the chest glow.
     */
    static final int VERMELHO = 0xFF6A5E;

    public static CenaRof montar() {
        final CenaRof.Construtor c = CenaRof.de(ID, DURACAO,
                Cenario.de("rof_campo_invasao_crateras"));

        Marca palco = c.cenario().marca("palco.anel");
        Marca mira = c.cenario().marca("cena.sorbet.mira");
        // Local frame at the stage point turned by `YAW`. Offsets given to `mundo` and `dir` below
        // are relative to the stage.
        Base base = Base.de(palco.pos(), YAW);

        // posições do Freeza antes e depois da queda
        Vec3 fr = base.mundo(4.1, 0, 0.20);
        Vec3 pisa = base.mundo(0.95, 0, 0.82);

        // Blue Goku is shown up to 168. His aura is gone by 132. The white tint flashes to 0.8 at
        // the hit (126) and climbs back to 0.85 at 168, which covers the swap to the next actor.
        c.ator("goku", ModeloAtor.GOKU_AZUL).em(palco.pos(), YAW)
                .clipe("rof.anel.goku")
                .cabelo(1, 0x1FC8FF, 0x1FC8FF, Trilha.UM, null)
                .luz(Trilha.fixa(0.20))
                .aura(0, 132, "blue", Trilha.de(new double[]{
                        0, 0.5, 110, 0.4, 126, 0.35, 132, 0.0}), Trilha.UM)
                .tinta(0xEAF6FF, Trilha.de(new double[]{
                        0, 0, 125, 0, 126, 0.8, 130, 0, 164, 0, 168, 0.85}))
                .rosto(126, 168, "goku_azul_fecha")
                .aparece(0, 168);

        // Starts at 168, exactly where blue Goku stops, with the same spot, heading and clip. Its
        // tint begins at the same 0.85 and clears by 178, so the switch happens under white.
        c.ator("caido", ModeloAtor.GOKU).em(palco.pos(), YAW)
                .clipe("rof.anel.goku")
                .cabelo(1, 0x17171C)
                .luz(Trilha.fixa(0.12))
                .tinta(0xEAF6FF, Trilha.de(new double[]{168, 0.85, 178, 0}))
                .rosto(168, 212, "goku_fecha")
                .aparece(168, DURACAO);

        // Placement switches at `CAI`. At d=185 it returns `fr` and yaw 296.6. At d=186 it returns
        // `pisa` and yaw 26.6.
        c.ator("ouro", ModeloAtor.FREEZA_OURO).em(new Ator.Lugar() {
                    public Vec3 pos(double d) { return d < CAI ? fr : pisa; }

                    public double yaw(double d) {
                        return d < CAI ? YAW + 180 : YAW - 90;
                    }
                })
                .clipe("rof.anel.freeza")
                .luz(Trilha.fixa(0.22))
                .aura(186, DURACAO, "divino2_frostdemon_2",
                        Trilha.de(new double[]{186, 0.5, 240, 0.9}), Trilha.UM)
                .rosto(0, 44, "ouro_fecha")
                .fala(204, DURACAO, "ouro_fala");

        // Her light holds at 0.12 until 100, peaks at 0.6 on the shot (122), then falls to 0.15 by
        // 140.
        c.ator("sorbet", ModeloAtor.SORBET).em(mira.pos(), mira.yaw())
                .clipe("rof.anel.sorbet")
                .luz(Trilha.de(new double[]{
                        0, 0.12, 100, 0.12, 122, 0.6, 140, 0.15}));

        // Time-dependent bone points. `mao` is an offset point on Sorbet's right forearm and
        // `peitoGoku` is the blue Goku's chest. Several effects below read them.
        DoubleFunction<Vec3> mao = Direcao.noOsso(c, "sorbet", "right_forearm", 0, -6.2, -0.4);
        DoubleFunction<Vec3> peitoGoku = Direcao.noOsso(c, "goku", Osso.PEITO);

        // First act, from 0 to `CAI`, framed in the stage base.
        c.ato(0, 186, base, "goku", "ouro", cena -> {

            cena.voo(0, 40, "G1 de joelhos",
                    Direcao.ombro(cena, "goku", cena.osso("ouro", Osso.CABECA),
                            0, 40, 2.5, 1.0, 0.3, 46, 2.1, 0.9, 0.15, 40), 0.01, 0.5);

            cena.voo(40, 70, "G2 ele sorri",
                    Direcao.rosto(cena, "ouro", 40, 70, 0,
                            Direcao.foco(1.9, 22, 0.12, 37, 3),
                            Direcao.foco(1.5, 11, 0.05, 30)), 0.01, 0.5);

            // Camera targets here are in base-local coordinates, so the forearm's world point is
            // converted through `base.local`.
            Voo.Onde bracoSorbet = d -> base.local(mao.apply(d));
            Voo.Onde olhosSorbet = cena.osso("sorbet", Osso.OLHOS);
            // The framed point sits 42% of the way from the forearm point toward Sorbet's eyes.
            cena.voo(70, 118, "G3 o anel",
                    Direcao.parte(cena, "sorbet",
                            d -> bracoSorbet.em(d).m_165921_(olhosSorbet.em(d), 0.42),
                            70, 118, 0,
                            Direcao.foco(1.6, 24, 0.04, 40, 4),
                            Direcao.foco(1.25, 14, 0.02, 37),
                            Direcao.foco(1.05, 8, 0, 34, -2)), 0.012, 0.8);

            // Three keys span the shot (122) and the hit (126), moving the camera outward from 118
            // to 142.
            cena.voo(118, 142, "G4 o tiro",
                    Voo.de()
                            .chave(118, 2.5, 0.95, -1.15, 0.10, 1.25, 0, 60, 5)
                            .chave(127, 2.7, 1.00, -1.25, 0.05, 1.25, 0, 62, -4)
                            .chave(142, 3.1, 1.15, -1.50, 0.00, 1.15, 0, 56, 0), 0.020, 1.2);

            cena.voo(142, 172, "G5 o azul some",
                    Direcao.rosto(cena, "goku", 142, 172, -0.06,
                            Direcao.foco(2.3, -22, 0.02, 40, -4),
                            Direcao.foco(1.95, -12, -0.02, 35),
                            Direcao.foco(1.85, -6, -0.04, 33, 2)), 0.01, 0.9);

            cena.voo(172, CAI, "G5b ele cai",
                    Voo.de()
                            .chave(172, 1.4, 0.50, -4.0, 0.10, 0.90, 0, 50, -4)
                            .chave(CAI, 1.1, 0.45, -3.5, 0.20, 0.70, 0, 48, 2), 0.020, 1.2);

            // Post effects pivot on `BATE`: shake and an impact frame at 126, a flash at `TIRO`+6
            // = 128, and aberration reaching 0.35 at 128 and clearing by 150.
            cena.r().letterbox(Trilha.fixa(0.85))
                    .vinheta(Trilha.de(new double[]{
                            0, 0.16, 70, 0.30, BATE, 0.20, 150, 0.34}))
                    .tremor(BATE, 1.0, 14)
                    .impacto(BATE, PontoLivre.de(d -> new Vec3(0.1, 1.3, 0)),
                            Impacto.PRETO_NO_BRANCO, Impacto.BRANCO_NO_PRETO)
                    .clarao(TIRO + 6, 0.42, 0xFFE0D8, 1, 9)
                    .aberracao(Trilha.de(new double[]{
                            BATE, 0, BATE + 2, 0.35, 150, 0}));
        });

        // The act lasts 240−186 = 54, matching the camera move from 0 to 54. Its shake at 14
        // therefore falls at 200, together with the `hammer_slam` sound.
        c.ato(CAI, DURACAO, base, "ouro", "caido", cena -> {

            cena.voo(0, 54, "G6 o pé",
                    Voo.de()
                            .chave(0.0, 2.3, 0.50, -3.1, 1.0, 0.75, 0.4, 54, -6)
                            .chave(22.0, 2.0, 0.46, -2.8, 1.0, 0.95, 0.5, 56, -1)
                            .chave(54.0, 1.7, 0.42, -2.5, 0.98, 1.20, 0.6, 58, 3),
                    0.012, 0.6);

            cena.r().letterbox(Trilha.fixa(0.85))
                    .vinheta(Trilha.fixa(0.30))
                    .tremor(14, 0.5, 8);
        });

        // The first value eases from 0.95 to 0.80 across 126–146, after the hit. The second grows
        // across 130–150.
        c.efeito(0, DURACAO,
                Efeitos.clima(d -> Fx.lerp(0.95, 0.80, Fx.passo(126, 146, d)), 0xFFF2E6,
                        d -> 0.30 * Fx.passo(130, 150, d), d -> 0.9));
        // Red glow at Sorbet's hand. The first function grows by up to 0.22 over 96–122 with a
        // small sine wobble. The second fades in over 70–84 and out over 126–138, after the shot.
        c.efeito(64, 140, Efeitos.brilho(mao,
                d -> 0.05 + 0.22 * Fx.passo(96, 122, d) + 0.015 * Math.sin(d * 1.4),
                d -> 0.9 * Fx.passo(70, 84, d) * (1 - Fx.passo(126, 138, d)), VERMELHO));
        c.efeito(64, 140, Efeitos.brilho(mao,
                d -> 0.03 + 0.06 * Fx.passo(100, 122, d),
                d -> Fx.passo(72, 90, d) * (1 - Fx.passo(125, 136, d)), 0xFFFFFF));
        c.efeito(90, 140, Efeitos.luz(mao, 5.0, VERMELHO,
                d -> 1.4 * Fx.passo(96, 122, d) * (1 - Fx.passo(126, 138, d))));
        // Gathering particles run from 90 to 122, ending as the beam fires.
        c.efeito(90, 122, Efeitos.recolhe(mao, 1.1, 26,
                d -> Fx.passo(90, 122, d), 0xFFFFFF, VERMELHO, 0.035, 611L));
        // The far end is Goku's chest at the hit time, pushed past it along the unit direction
        // from the hand (at `TIRO`) to that chest. The push distance grows from 0.20 to 2.1 over
        // 126–131. Fixed sample times keep this line steady while bones move. It extends over
        // 122–126, then holds at 1.1 until 132 and fades by 150.
        c.efeito(TIRO, 152, Efeitos.feixe(mao,
                d -> peitoGoku.apply(BATE).m_82549_(peitoGoku.apply(BATE)
                        .m_82546_(mao.apply(TIRO)).m_82541_()
                        .m_82490_(0.20 + 1.9 * Fx.passo(BATE, 131, d))),
                0.070, d -> Fx.passo(TIRO, BATE, d),
                d -> d < 132 ? 1.1 : 1.1 * (1 - Fx.passo(132, 150, d)), VERMELHO));
        // Burst origin is 1.25 above the stage and 0.30 along the base's forward axis, near where
        // the beam strikes.
        c.efeito(BATE, 170, Efeitos.flocos(palco.pos().m_82520_(0, 1.25, 0)
                        .m_82549_(base.dir(0.30, 0, 0)),
                BATE, 44, 3.4, 36, 0.06, d -> d, 0xFFFFFF, VERMELHO, 1.6, 621L));
        // The chest glow pulses around the hit and is gone by 184, just before `CAI`.
        c.efeito(BATE, CAI, Efeitos.brilho(peitoGoku,
                d -> 0.16 + 0.40 * Fx.janela(BATE, 136, 4, d),
                d -> 0.85 * (1 - Fx.passo(160, 184, d)), VERMELHO));
        c.efeito(BATE, CAI, Efeitos.luz(peitoGoku, 5.0, VERMELHO,
                d -> 1.6 * (1 - Fx.passo(134, 182, d))));
        // Blue flakes from 150 to 200, while the blue form fades.
        c.efeito(150, 200, Efeitos.flocos(palco.pos().m_82520_(0, 1.5, 0),
                154, 44, 1.5, 40, 0.06, d -> d, 0xEAF6FF, 0x2EC4FF, -0.6, 631L));
        // Constant golden light 1.3 above Freeza's post-fall spot, from `CAI` on.
        c.efeito(CAI, DURACAO, Efeitos.luz(d -> pisa.m_82520_(0, 1.3, 0), 6.0,
                0xFFC83C, d -> 0.7));
        // Dust near the stomp point, starting at 198 just before the slam at 200.
        c.efeito(196, 236, Efeitos.poeira(base.mundo(1.0, 0, 0.20), 198, 34,
                2.2, 14, 0xB8AE92, 0.34, d -> d, 641L));

        // Sound cues follow the beats: the laser at `TIRO`, the impact at `BATE` with a punch one
        // unit later, and the form-off at the 168 actor swap.
        c.som(1, "ud_sfx_voo_vento", 0.20, 0.8, 60, null)
                .som(58, "oozaru_heartbeat", 0.40, 0.8, 0, null)
                .som(78, "lockon", 0.35, 1.4, 0, null)
                .som(92, "ki_disk_charge", 0.50, 1.4, 30, null)
                .som(TIRO, "laserbeam", 0.90, 1.15, 0, null)
                .som(BATE, "ki_explosion_impact", 0.60, 1.2, 0, null)
                .som(BATE + 1, "critic_punch1", 0.70, 0.9, 0, null)
                .som(150, "oozaru_heartbeat", 0.80, 0.7, 0, null)
                .som(168, "insta_form_off", 0.60, 1.0, 0, null)
                .som(176, "block3", 0.50, 0.7, 0, null)
                .som(200, "hammer_slam", 0.45, 1.2, 0, null);

        c.musica("dragonminez:cutscene.saga16_rf25", 21.3, 0.85, 0.30, 2.0);
        // Fully black at 0, clear by 7, clear until 230, then black again at `DURACAO`.
        c.preto(Trilha.de(new double[]{
                0, 1, 7, 0, 230, 0, DURACAO, 1}));
        // Sorbet's line runs from 74 to 116, ending before the shot.
        c.fala(74, 116, "sorbet", 32);
        return c.construir();
    }
}
