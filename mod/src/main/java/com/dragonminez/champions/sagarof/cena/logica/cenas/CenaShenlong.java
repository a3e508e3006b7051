/*
 * Builds the 600-tick cutscene registered as "rof_shenlong" and returns it from montar as one
 * CenaRof. Every position is derived from a few anchor points (frente, corpo, dragao, grupo,
 * posRa) that all share the Y of the "npc.sorbet" marker in the "rof_ultima_esfera" scenery, and
 * the actor places and effect lambdas capture those anchors. Actors, effects, sounds, music and
 * dialogue use absolute ticks. Camera flights and act-level effects inside each of the three acts
 * (0–170, 170–372, 372–600) count from the act's start, which is why later acts subtract ini.
 * Everything is registered on one construtor, and construir is called last.
 */
package com.dragonminez.champions.sagarof.cena.logica.cenas;

import com.dragonminez.champions.sagarof.cena.logica.Ator;
import com.dragonminez.champions.sagarof.cena.logica.Base;
import com.dragonminez.champions.sagarof.cena.logica.CenaRof;
import com.dragonminez.champions.sagarof.cena.logica.Cenario;
import com.dragonminez.champions.sagarof.cena.logica.Lente;
import com.dragonminez.champions.sagarof.cena.logica.ModeloAtor;
import com.dragonminez.champions.sagarof.cena.logica.Saida;
import com.dragonminez.champions.sagarof.cena.logica.Voo;
import com.dragonminez.champions.sagarof.cena.logica.fx.Efeitos;
import com.dragonminez.champions.sagarof.cena.logica.fx.Fx;
import com.dragonminez.champions.ultimates.divinas.diretor.Trilha;

import java.util.function.DoubleUnaryOperator;

import net.minecraft.world.phys.Vec3;

/**
 * Static holder for the cutscene; the private constructor keeps it from being instantiated.
 */
public final class CenaShenlong {

    public static final String ID = "rof_shenlong";
    /**
     * Total length in ticks; it bounds the last act, the long effects and the black fade track.
     */
    public static final int DURACAO = 600;
    /**
     * Tick where the first act ends and the dragon appears; pulso also switches formulas here.
     */
    public static final int DRAGAO = 170;
    /**
     * Tick where the third act starts and the stones begin falling.
     */
    public static final int PECAS = 372;
    /**
     * Tick where the body comes together; the third act's shake, the body ring and the flakes are
     * timed from it.
     */
    public static final int JUNTA = 474;
    /**
     * Tick where the dragon and its lights are gone; the dragon's alpha track reaches 0 here.
     */
    public static final int FIM_DRAGAO = 492;

    private static final int OURO = 0xFFC24A;
    private static final int VERDE = 0x7CE88A;

    private CenaShenlong() {
    }

    public static CenaRof montar() {
        CenaRof.Construtor construtor = CenaRof.de(ID, DURACAO, Cenario.de("rof_ultima_esfera"));
        Vec3 marca = construtor.cenario().marca("npc.sorbet").pos();
        Vec3 frente = new Vec3(80.5, marca.f_82480_, 41.0);
        Vec3 corpo = new Vec3(80.5, marca.f_82480_, 37.6);
        Vec3 dragao = new Vec3(79.5, marca.f_82480_ + 4.0, 25.5);

        // Sorbet and Tagoma stand near frente until tick 490, then jump beside corpo (see troca),
        // which is after the body has formed.
        construtor.ator("sorbet", ModeloAtor.SORBET)
                .em(troca(frente.m_82520_(0, 0, 4.6), 180, corpo.m_82520_(0.35, 0, 1.9), 180))
                .clipe("rof.shenlong.sorbet")
                .luz(Trilha.fixa(0.15));
        construtor.ator("tagoma", ModeloAtor.TAGOMA)
                .em(troca(frente.m_82520_(-1.9, 0, 5.6), 176, corpo.m_82520_(-0.75, 0, 2.2), 172))
                .clipe("rof.shenlong.tagoma")
                .luz(Trilha.fixa(0.12));

        Vec3[] tropas = {frente.m_82520_(2.3, 0, 5.9), frente.m_82520_(3.9, 0, 6.6), frente.m_82520_(-3.7, 0, 6.8), frente.m_82520_(0.7, 0, 7.4)};
        ModeloAtor[] modelosTropa = {ModeloAtor.SOLDADO_1, ModeloAtor.SOLDADO_2, ModeloAtor.SOLDADO_3, ModeloAtor.SOLDADO_1};
        // Four soldiers face 178 + 6 * (i - 1.5) degrees, so i = 0..3 gives 169, 175, 181 and 187,
        // fanned around 178. The clip's third argument differs per soldier (0, 17, 34, 51).
        for (int i = 0; i < 4; i++) {
            construtor.ator("soldado" + (i + 1), modelosTropa[i])
                    .em(tropas[i], 178 + 6 * (i - 1.5))
                    .clipe(0, "rof.comum.tropa", i * 17, 0);
        }
        Vec3 grupo = new Vec3(71.2, marca.f_82480_, 43.4);
        // Each member of the trio switches to its "susto_trio" clip a few ticks apart (104, 107,
        // 105) and returns to idle 36 ticks later. 104 matches the "evasion1" sound and the start
        // of shot S3, which frames this group.
        construtor.ator("pilaf", ModeloAtor.PILAF).em(grupo, -118)
                .clipe(0, "rof.penetra.pilaf.parado_vivo", 0, 0)
                .clipe(104, "rof.penetra.pilaf.susto_trio", 0, 3)
                .clipe(140, "rof.penetra.pilaf.parado_vivo", 0, 6);
        construtor.ator("mai", ModeloAtor.MAI).em(grupo.m_82520_(0.9, 0, 0.9), -128)
                .clipe(0, "rof.penetra.mai.parado_vivo", 0, 0)
                .clipe(107, "rof.penetra.mai.susto_trio", 0, 3)
                .clipe(143, "rof.penetra.mai.parado_vivo", 0, 6);
        construtor.ator("shu", ModeloAtor.SHU).em(grupo.m_82520_(-0.6, 0, 1.3), -116)
                .clipe(0, "rof.penetra.shu.parado_vivo", 0, 0)
                .clipe(105, "rof.penetra.shu.susto_trio", 0, 3)
                .clipe(141, "rof.penetra.shu.parado_vivo", 0, 6);

        // The dragon's place is computed per tick. It sways 0.5 sideways, bobs 0.5 vertically and
        // starts 5 below dragao, and that drop is scaled by 1 - Fx.passo(170, 236, f), so it
        // shrinks as that step advances. The yaw swings within ±3 degrees.
        construtor.ator("shenlong", ModeloAtor.SHENLONG)
                .em(new Ator.Lugar() {
                    // Example: at f = 170 with the step still at 0, the vertical offset is -5 +
                    // 0.5 * sin(5.95).
                    public Vec3 pos(double f) {
                        return dragao.m_82520_(0.5 * Math.sin(f * 0.02),
                                -5.0 * (1 - Fx.passo(170, 236, f)) + 0.5 * Math.sin(f * 0.035), 0);
                    }

                    public double yaw(double f) {
                        return 3.0 * Math.sin(f * 0.017);
                    }
                })
                .clipe("rof.shenlong.espera")
                .escala(Trilha.fixa(2.4))
                .aparece(170, FIM_DRAGAO)
                .entreAlturas(
                        Trilha.fixa(-9),
                        Trilha.de(new double[]{ 174, -4.0, 230, 30 }))
                .tinta(0xFFE9A0, Trilha.de(new double[]{ 170, 1.0, 206, 0.75, 244, 0, 480, 0, 492, 1.0 }))

                .luz(Trilha.de(new double[]{170, 1.0, 250, 0.55, 492, 0.7}))
                .alfa(Trilha.de(new double[]{ 484, 1.0, 492, 0 }));

        // The reassembled body appears at 472. Its tint track runs from 1.0 at 472 to 0.55 at 484
        // and 0 at 520, so the tint is strongest while the stones are still merging.
        construtor.ator("corpo", ModeloAtor.FREEZA_CLASSICO)
                .em(corpo, 35)
                .clipe("rof.shenlong.corpo")
                .aparece(472, 600)
                .tinta(0xFFF0C8, Trilha.de(new double[]{ 472, 1.0, 484, 0.55, 520, 0 }))
                .luz(Trilha.de(new double[]{474, 0.9, 530, 0.12}));

        // The last visible actor, shown only from 500, is yawed by Base.yaw from its own spot
        // toward frente and raised 0.92.
        Vec3 posRa = new Vec3(88.1, marca.f_82480_, 48.6);
        construtor.ator("ra", ModeloAtor.RA)
                .em(posRa.m_82520_(0, 0.92, 0), Base.yaw(posRa, frente))
                .clipe("rof.shenlong.ra")
                .escala(Trilha.fixa(0.72))
                .luz(Trilha.fixa(0.15))
                .aparece(500, 600);

        // First act. Each shot blends two camera setups (position, look target, then two numbers)
        // across its tick range. Shake and flash at 92/93 line up with the first lightning bolt
        // and the sky change at 92.
        construtor.ato(0, DRAGAO, Base.de(frente, 180), "sorbet", "tagoma", a -> {
            a.voo(0, 58, "S1 as sete", Direcao.geral(a,
                    0, 58, frente.m_82520_(-1.5, 0.34, 1.9), frente.m_82520_(0, 0.2, 0), 58, 5,
                    frente.m_82520_(0.6, 0.62, 2.6), frente.m_82520_(-0.1, 0.75, -1.0), 50, -1),
                    0.010, 0.40);
            a.voo(58, 104, "S2 o céu fecha", Direcao.geral(a,
                    58, 104, frente.m_82520_(1.6, 2.3, 9.4), frente.m_82520_(0, 3.5, -3.0), 62, -2,
                    frente.m_82520_(1.1, 1.5, 8.3), frente.m_82520_(-0.5, 12.0, -12.0), 74, 2),
                    0.012, 0.60);
            a.voo(104, 148, "S3 a gangue", Direcao.geral(a,
                    104, 148, grupo.m_82520_(3.1, 0.72, -1.1), grupo.m_82520_(0.2, 0.66, 0.6), 46, 3,
                    grupo.m_82520_(2.2, 0.62, -0.5), grupo.m_82520_(0.2, 0.68, 0.6), 42, -2),
                    0.020, 1.20);
            a.voo(148, 170, "S4 as Esferas pulsam", Direcao.geral(a,
                    148, 170, frente.m_82520_(1.0, 0.5, 1.6), frente.m_82520_(0, 0.2, 0), 52, -4,
                    frente.m_82520_(0.5, 0.7, 1.05), frente.m_82520_(0, 0.25, 0), 62, 6),
                    0.014, 1.40);

            a.r().letterbox(Trilha.fixa(0.85)).vinheta(Trilha.de(new double[]{0, 0.14, 90, 0.30, 150, 0.40}))
                    .tremor(92, 0.3, 18).tremor(150, 0.4, 20)
                    .clarao(93, 0.30, 0xDCE6FF, 1, 7).clarao(166, 0.45, 0xFFEBB0, 3, 8);
        });

        construtor.ato(170, PECAS, Base.de(frente, 180), "sorbet", "tagoma", a -> {
        // ini is this act's start tick; PECAS - ini = 202 is the act's length in act-local ticks.
        final int ini = 170;
            // The rise shot uses world-fixed camera points, while its look targets climb from 2 to
            // 15 above frente as the dragon rises.
            a.voo(0, 66, "S5 o dragão sobe", Voo.de()
                    .chave(0, Direcao.no(a, new Vec3(83.7, 19.9, 52.0)),
                            Direcao.no(a, frente.m_82520_(0, 2.0, -8.0)), 78, -3)
                    .chave(30, Direcao.no(a, new Vec3(84.4, 20.6, 53.5)),
                            Direcao.no(a, frente.m_82520_(-0.4, 11.0, -13.0)), 84, 0)
                    .chave(66, Direcao.no(a, new Vec3(84.9, 21.3, 55.0)),
                            Direcao.no(a, frente.m_82520_(-0.6, 15.0, -15.0)), 78, 2),
                    0.020, 1.00);
            a.voo(66, 132, "S6 Sorbet pede",
                    Direcao.rosto(a, "sorbet", 66, 132, 0.02,
                            Direcao.foco(2.9, -26.0, -0.55, 42, -3), Direcao.foco(2.3, -14.0, -0.42, 37), Direcao.foco(2.0, -6.0, -0.32, 34, 2)),
                    0.012, 0.70);
            // onde is a point read off the dragon's "cabeca" bone. Shot S7 builds its camera and
            // target from onde.em(f) at each tick, so the framing follows the swaying, rising
            // dragon.
            Voo.Onde onde = a.ponto("shenlong", "cabeca", 0, 2.0, -14.0);
            a.voo(132, PECAS - ini, "S7 Shenlong", Voo.de()
                    .chave(132, f -> onde.em(f).m_82520_(0, 0, 0).m_82520_(-13.0, -5.5, -5.0),
                            f -> onde.em(f).m_82520_(0, 0.5, 0), 46, -2)
                    .chave(170, f -> onde.em(f).m_82520_(-11.0, -4.2, -2.4),
                            f -> onde.em(f).m_82520_(0, 0.4, 0), 41, 0)
                    .chave(PECAS - ini, f -> onde.em(f).m_82520_(-9.6, -3.2, -0.5),
                            f -> onde.em(f).m_82520_(0, 0.3, 0), 36, 1),
                    0.020, 0.40);

            // The act-local tremor at 0 and flash at 0 fall on absolute tick 170, when the dragon
            // appears.
            a.r().letterbox(Trilha.fixa(0.85)).vinheta(Trilha.fixa(0.24))
                    .exposicao(Trilha.de(new double[]{0, 0.14, 40, 0.02}))
                    .tremor(0, 0.80, 46).tremor(132, 0.2, 60)
                    .clarao(0, 0.4, 0xFFEBB0, 0, 12);
        });

        construtor.ato(372, DURACAO, Base.de(frente, 180), "sorbet", "tagoma", a -> {
        // ini = 372, so 474 - ini = 102 and 492 - ini - 6 = 114 convert the join and dragon-end
        // ticks into this act's local time.
        final int ini = 372;
            a.voo(0, 58, "S8 as peças caem", Voo.de()
                    .chave(0, Direcao.no(a, corpo.m_82520_(-0.4, 0.50, 1.6)), Direcao.no(a, corpo.m_82520_(0, 18.0, -3.0)), 92, 8)
                    .chave(30, Direcao.no(a, corpo.m_82520_(0.20, 0.56, 1.90)), Direcao.no(a, corpo.m_82520_(0, 15.0, -3.0)), 88, -2)
                    .chave(58, Direcao.no(a, corpo.m_82520_(0.9, 0.7, 2.5)), Direcao.no(a, corpo.m_82520_(0, 5.0, -1.6)), 78, -8),
                    0.010, 0.50);
            // The body-joining shot orbits for the 60 ticks from 58 to 118, that is absolute ticks
            // 430 to 490, around points offset from the origin given to orbita.
            a.voo(58, 118, "S9 o corpo se junta", Voo.de()
                    .orbita(58, 118, 8, f -> f,
                            Voo.Onde.fixo(3.4, 0, 0), 4.6, 3.1, 2.0, 1.0, 208, 154,
                            Voo.Onde.fixo(3.4, 0.5, 0), 52, 42, 2.0, -2),
                    0.012, 0.60);

            a.voo(118, 168, "S10 eles olham",
                    Direcao.geral(a, 118, 168,
                            corpo.m_82520_(0.60, 0.35, -1.00), corpo.m_82520_(-0.10, 1.35, 2.00), 62, 5,
                            corpo.m_82520_(0.15, 0.50, -1.20), corpo.m_82520_(-0.15, 1.32, 2.00), 54, 1),
                    0.010, 0.50);
            // ombro is 1.4 above the last actor's spot. sentido is the unit direction from that
            // spot toward frente, so both camera keys sit 3.4 and then 2.5 along it, pushing in
            // while looking at ombro.
            Vec3 ombro = posRa.m_82520_(0, 1.4, 0);
            Vec3 sentido = frente.m_82546_(posRa).m_82541_();
            a.voo(168, DURACAO - ini, "S11 a rã", Direcao.geral(a,
                    168, 600 - ini,
                    ombro.m_82549_(sentido.m_82490_(3.4)).m_82520_(1.1, 0.25, 0.9), ombro.m_82520_(0, 0.02, 0), 40, -2,
                    ombro.m_82549_(sentido.m_82490_(2.5)).m_82520_(0.35, 0.1, 0.3), ombro.m_82520_(0, 0.06, 0), 34, 1),
                    0.008, 0.40);

            // The shake at 102 and the flash at 100 fall on absolute 474 and 472, the body join.
            // The second flash at 114 falls on 486, as the dragon fades out.
            a.r().letterbox(Trilha.fixa(0.85)).vinheta(Trilha.de(new double[]{0, 0.24, 170, 0.30}))
                    .tremor(474 - ini, 0.5, 16)
                    .clarao(474 - ini - 2, 0.42, 0xFFF3D0, 3, 10).clarao(492 - ini - 6, 0.30, 0xFFF3D0, 5, 8);
        });

        // fade is the product of a rise between 60 and 94 and a fall between 492 and 520. All four
        // weather channels blend by it, so the storm builds after tick 60 and clears after the
        // dragon leaves.
        DoubleUnaryOperator fade = f -> Fx.passo(60, 94, f) * (1 - Fx.passo(492, 520, f));
        construtor.efeito(0, DURACAO, Efeitos.clima(
                f -> Fx.lerp(1.0, 0.46, fade.applyAsDouble(f)),
                f -> Fx.cor(0xFFFFFF, 0xBFD2E8, fade.applyAsDouble(f)),
                f -> 0.15 * fade.applyAsDouble(f),
                f -> Fx.lerp(1.0, f > 92 ? 0.8 : 0.3, fade.applyAsDouble(f)) ));
        // Swaps in the night sky from 92 until 498.
        construtor.efeito(92, 498, (f, l, s, lat) -> s.ceu("rof_canion_noite"));
        // Five bolts, each with its own strike tick from the array: x steps from -22 to 26 by 12,
        // z alternates between -34 and -25, and each bolt ends 30 lower with a different sideways
        // drift and seed (300, 340, ... 460).
        for (int i = 0; i < 5; i++) {
            Vec3 raio = frente.m_82520_(-22 + i * 12, 46, -34 + (i % 2) * 9);
            construtor.efeito(90, 260, Efeitos.relampago(
                    (new double[]{ 92, 118, 141, 176, 214 })[i], 9, raio, raio.m_82520_(4 - i * 2, -30, 2),
                    0.12, 0xBFD8FF, 300 + i * 40L));
        }

        // Before DRAGAO the pulse oscillates around 0.35 by ±0.25 and gains up to 1.2 as
        // Fx.passo(146, 168) advances. From DRAGAO on it is a flat 1.4 scaled by 1 - Fx.passo(480,
        // 492).
        DoubleUnaryOperator pulso = f -> f < DRAGAO
                ? 0.35 + 0.25 * Math.sin(f * 0.22) + 1.2 * Fx.passo(146, 168, f)
                : 1.4 * (1 - Fx.passo(480, 492, f));
        // Draws seven spheres: k = 0..5 sit on a circle of radius 0.62 at 60-degree steps
        // (2π·k/6), and k = 6 sits in the centre. Each samples the pulse 2·k ticks ahead, so the
        // glow ripples around the ring, and sphere k carries k + 1 stars.
        construtor.efeito(0, 494, (f, l, s, lat) -> {
            for (int k = 0; k < 7; k++) {
                double a = Math.PI * 2 * k / 6.0;
                double energia = pulso.applyAsDouble(f + k * 2);
                Vec3 c = k == 6 ? frente.m_82520_(0, 0.24, 0)
                        : frente.m_82520_(Math.cos(a) * 0.62, 0.22, Math.sin(a) * 0.62);
                // Detail drops from 14 to 10 when lat is set. The colour blend factor is energy *
                // 0.5 clamped to 0..1, so it saturates at an energy of 2.
                Fx.esfera(s, c, 0.21, lat ? 10 : 14,
                        Fx.cor(0xF08A1E, 0xFFE08A, Fx.lim(energia * 0.5, 0, 1)), 0x9A4A08, 0xFFF6DA, 1.0, l);
                estrelas(s, c, k + 1, 0.21, l);
                s.lote(Saida.Material.LUZ).brilho(c, 0.34 + 0.5 * Fx.lim(energia, 0, 1.5), l,
                        OURO, 0.28 + 0.4 * Fx.lim(energia, 0, 1.2));
            }
        });
        // The light's strength is 0.5 + 1.4 × pulso clamped to 0..1.4, so it tops out at 2.46.
        construtor.efeito(0, FIM_DRAGAO, Efeitos.luz(f -> frente.m_82520_(0, 0.8, 0), 10, OURO,
                f -> 0.5 + 1.4 * Fx.lim(pulso.applyAsDouble(f), 0, 1.4)));
        // The column fades in across 166–176 and out across 232–260, inside its 164–262 window.
        construtor.efeito(164, 262, Efeitos.coluna(f -> frente,
                1.5, 34,
                46, f -> Fx.passo(166, 176, f) * (1 - Fx.passo(232, 260, f)),
                1.6, 0.24, 0xFFF7DC, OURO, 611));
        construtor.efeito(170, 240, Efeitos.anel(frente, 170, 30, 17, 0.5, 0xFFF3C0, OURO));
        construtor.efeito(170, 260, Efeitos.poeira(frente, 170, 54, 12, 40, 0x8E98A8, 0.34, f -> f, 621));

        // Light above the dragon ramps in between 180 and 240 and is cut between 482 and 492.
        construtor.efeito(170, FIM_DRAGAO, Efeitos.luz(f -> dragao.m_82520_(0, 8, 4), 42, VERDE,
                f -> 1.2 * Fx.passo(180, 240, f) * (1 - Fx.passo(482, 492, f))));
        // i takes only -1 and 1, placing one glow 3.2 to each side of the head bone. Each glow
        // ramps in between 228 and 250.
        for (int i = -1; i <= 1; i += 2) {
            construtor.efeito(200, FIM_DRAGAO, Efeitos.brilho(Direcao.noOsso(construtor, "shenlong", "cabeca", i * 3.2, 4.4, -10), 
                    f -> 0.50 + 0.06 * Math.sin(f * 0.5), 
                    f -> 0.75 * Fx.passo(228, 250, f), 
                    0xFF3A2A));
        }

        // pedras caem do alto e se juntam no ponto onde o corpo surge
        construtor.efeito(372, 482, (f, l, s, lat) -> {
            // Thirty stones, each with its own seed v = 7000 + k for the Fx.entre values. aberto
            // rises over 60 ticks after PECAS plus a per-stone delay of 0–34; a stone is skipped
            // until that value is above 0. solto advances from a per-stone start between 438 and
            // 452 up to 472.
            for (int k = 0; k < 30; k++) {
                long v = 7000 + k;
                double aberto = Fx.lim((f - PECAS - Fx.entre(v, 1, 0, 34)) / 60.0, 0, 1);
                double solto = Fx.passo(438 + Fx.entre(v, 2, 0, 14), 472, f);
                if (aberto <= 0) continue;
                double ang = Fx.entre(v, 3, 0, Math.PI * 2), raio = Fx.entre(v, 4, 0.5, 4.2);
                // The path has three layers. A point 21 above corpo is blended toward a ring near
                // corpo by the eased factor 1 - (1 - aberto)^1.7, so aberto 0.5 gives about 0.69.
                // A small sway is added. The result is then pulled toward a spot close to the body
                // by solto², so the final merge starts slowly.
                Vec3 alvo = corpo.m_82520_(Math.cos(ang) * raio * 1.2, 21,
                                Math.sin(ang) * raio - 1.0)

                        .m_165921_(corpo.m_82520_(Math.cos(ang) * raio * 0.72, 0.55 + Fx.entre(v, 5, 0, 0.9),
                                Math.sin(ang) * raio * 0.55), 1 - Math.pow(1 - aberto, 1.7))
                        .m_82520_(0.2 * Math.sin(f * 0.05 + k), 0.12 * Math.sin(f * 0.07 + k * 2), 0.2 * Math.cos(f * 0.045 + k))

                        .m_165921_(corpo.m_82520_(Fx.entre(v, 6, -0.35, 0.35), 0.3 + Fx.entre(v, 7, -0.12, 0.2), Fx.entre(v, 8, -0.8, 0.8)), solto * solto);
                // Stones shrink to 45% of their size as solto reaches 1. Detail is 4 instead of 2
                // when size over distance to the eye exceeds 0.05.
                double tam = Fx.entre(v, 9, 0.2, 0.45) * (1 - 0.55 * solto);
                double esp = f * Fx.entre(v, 10, 0.02, 0.07) + k;
                // Multiples of 4 take the first colour, other multiples of 3 the second, and the
                // rest the third.
                Fx.pedra(s, alvo, tam, esp, esp * 1.3, esp * 0.6, k % 4 == 0 ? 0x7A4FA8 : k % 3 == 0 ? 0xC9C6D8 : 0xEDEAF6,
                        tam / alvo.m_82554_(l.olho()) > 0.05 ? 4 : 2, v * 31);
                s.lote(Saida.Material.LUZ).brilho(alvo, tam * 2.2, l, 0xFFE6B0, 0.22 + 0.5 * solto);
                // Streaks toward the body are drawn only once solto passes 0.02, and their length
                // grows with solto.
                if (solto > 0.02) s.lote(Saida.Material.LUZ)
                        .risco(alvo, corpo.m_82520_(0, 0.3, 0).m_82546_(alvo), tam * 3.0 * solto, tam * 0.5, l, 0xFFE6B0, 0.5 * solto);
            }
        });
        construtor.efeito(454, DURACAO, Efeitos.luz(f -> corpo.m_82520_(0, 0.7, 0), 8,
                0xFFE9C0, f -> 1.6 * Fx.janela(456, 540, 18, f)));
        construtor.efeito(470, 530, Efeitos.anel(corpo, JUNTA, 24, 6, 0.18, 0xFFF3D0, 0xC9A0FF));
        construtor.efeito(JUNTA, 560, Efeitos.flocos(corpo.m_82520_(0, 0.5, 0), JUNTA, 70, 2.2, 46, 0.05,
                f -> f, 0xFFF3D0, 0xC9A0FF, 1.0, 733));
        construtor.efeito(496, DURACAO, Efeitos.pedra(f -> posRa.m_82520_(0, 0.42, 0),
                f -> 0.98, f -> 0.35, 0x6E6A62));

        // Sound ticks are absolute: 172 matches the dragon's arrival, and 474/475 match the body
        // join.
        construtor.som(1, "ud_sfx_voo_vento", 0.25, 0.80, 150, null)

                .som(60, "ud_sfx_voo_vento", 0.50, 0.60, 60, null)

                .som(93, "ud_sfx_faisca_raio", 0.80, 0.70, 0, null)
                .som(104, "evasion1", 0.40, 1.30, 0, null)
                .som(118, "ud_sfx_faisca_raio", 0.50, 0.90, 0, null)
                .som(141, "ud_sfx_faisca_raio", 0.60, 0.80, 0, null)
                .som(148, "ki_spiritbomb_charge", 0.70, 0.90, 20, null)
                .som(168, "ki_explosion_impact", 0.80, 0.80, 0, null)
                .som(172, "shenron", 1.00, 1.00, 0, null)
                .som(173, "ud_sfx_queda_pedras", 0.50, 0.80, 0, null)
                .som(176, "ud_sfx_faisca_raio", 0.60, 0.70, 0, null)
                .som(214, "ud_sfx_faisca_raio", 0.50, 1.00, 0, null)

                .som(302, "oozaru_heartbeat", 0.60, 0.70, 0, null)
                .som(374, "ki_charge_loop", 0.16, 0.70, 96, null)
                .som(378, "ud_sfx_voo_vento", 0.30, 1.20, 80, null)
                .som(438, "absorb1", 0.45, 0.90, 30, null)
                .som(474, "transform_on", 0.55, 1.00, 0, null)
                .som(475, "ud_sfx_impacto_trinca", 0.50, 1.20, 0, null)
                .som(486, "tp", 0.60, 0.70, 0, null)
                .som(520, "oozaru_heartbeat", 0.80, 0.80, 0, null)
                .som(532, "oozaru_heartbeat", 0.80, 0.85, 0, null)
                .som(556, "block1", 0.30, 1.60, 0, null);
        construtor.musica("dragonminez:cutscene.saga16_rf03", 14.75, 0.85, 0.30, 2.5);
        // Black screen from 1.0 at tick 0 to clear by 10, held clear until 588, then back to 1.0
        // at 600.
        construtor.preto(Trilha.de(new double[]{0, 1.0, 10, 0, 588, 0, 600, 1.0}));

        // Dialogue lines for Sorbet (238–298) and the dragon (304–370) both fall inside the second
        // act.
        construtor.fala(238, 298, "sorbet", 22)
                .fala(304, 370, "shenlong", 3);
        return construtor.construir();
    }

    // lugar fixo que troca de posição e direção no tick 490
    private static Ator.Lugar troca(Vec3 a, double ya, Vec3 b, double yb) {
        return new Ator.Lugar() {
            @Override
            public Vec3 pos(double f) {
                return f < 490.0 ? a : b;
            }

            @Override
            public double yaw(double f) {
                return f < 490.0 ? ya : yb;
            }
        };
    }

    // desenha as estrelas da esfera na face voltada para a câmera
    static void estrelas(Saida s, Vec3 c, int n, double r, Lente l) {
        // Sizes scale by k = r / 0.21, so at r = 0.21 every offset is used as written. v sets the
        // stars 0.20·k from the centre toward the eye, just inside the sphere's surface.
        double k = r / 0.21;
        Vec3 d = l.direita().m_82490_(k), a = l.cima().m_82490_(k);
        Vec3 v = l.olho().m_82546_(c).m_82541_().m_82490_(0.20 * k);
        for (int i = 0; i < n; i++) {
            // With more than four stars, the last one goes in the centre and the rest are spread
            // over n - 1 angles. Example: n = 5 puts four stars 90 degrees apart starting at 0.6
            // rad and one in the middle. n = 4 spreads all four, and n = 1 sits in the centre.
            double ang = 2 * Math.PI * i / Math.max(1, n - (n > 4 ? 1 : 0)) + 0.6;
            double dist = n == 1 || (n > 4 && i == n - 1) ? 0 : 0.075, l2 = 0.026;
            Vec3 ce = c.m_82549_(v).m_82549_(d.m_82490_(Math.cos(ang) * dist)).m_82549_(a.m_82490_(Math.sin(ang) * dist));
            // Each star is a diamond whose corners lie 0.026 along the camera's right and up axes,
            // so it always faces the viewer.
            s.lote(Saida.Material.CORPO).face(
                    ce.m_82546_(d.m_82490_(l2)), ce.m_82549_(a.m_82490_(l2)),
                    ce.m_82549_(d.m_82490_(l2)), ce.m_82546_(a.m_82490_(l2)),
                    0, 0, 1, 1, 0xC4261A, 1.0);
        }
    }
}
