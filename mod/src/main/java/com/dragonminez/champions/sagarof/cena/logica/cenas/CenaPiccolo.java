/*
 * Builds a three-act cutscene in which a purple beam fired from Freeza's forearm at tick 80
 * strikes the spot in front of Gohan where Piccolo has just landed, and Piccolo lies on the ground
 * from tick 176. Every position comes from two named marks of the scenario, so moving a mark moves
 * the actors, the beam target and the ground effects together. Camera shots inside each act count
 * ticks from that act's start, while effects, sounds, speech and the black fade use absolute scene
 * ticks. Changing TIRO or CAI therefore shifts the act boundaries, but the hard-coded absolute
 * ticks in the effects and sounds do not move with them.
 */
package com.dragonminez.champions.sagarof.cena.logica.cenas;

import com.dragonminez.champions.sagarof.cena.logica.Ator;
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
 * Cena do Piccolo: 288 ticks em três atos, com o raio do Freeza no tick 80.
 */
public final class CenaPiccolo {

    /**
     * Scene identifier passed to CenaRof.de as the key of the built scene.
     */
    public static final String ID = "rof_piccolo";
    /** Duração da cena em ticks. */
    public static final int DURACAO = 288;

    /** Tick do disparo do raio. */
    public static final int TIRO = 80;
    /** Início do ato III; a partir daqui o Piccolo fica deitado. */
    public static final int CAI = 176;

    /**
     * Purple colour shared by the forearm charge, the beam and the chest glow; the flocos effect
     * repeats the same value as a literal.
     */
    private static final int ROXO = 0xC77BFF;

    /**
     * Only the static montar is meant to be used, so instances are not allowed.
     */
    private CenaPiccolo() {}

    /**
     * Registers actors, acts, effects, sounds, music, the black fade and the speech on one
     * builder, then returns what c.construir() produces.
     */
    public static CenaRof montar() {
        // Marks are looked up by name in the "rof_campo_invasao" scenario.
        CenaRof.Construtor c = CenaRof.de(ID, DURACAO, Cenario.de("rof_campo_invasao"));
        Marca palcoGohan = c.cenario().marca("palco.coracao.gohan");
        Marca freezaMarca = c.cenario().marca("palco.coracao.chefe");
        // O Freeza fica um bloco acima da marca do chefe.
        Vec3 freezaTopo = freezaMarca.pos().m_82520_(0.0, 1.0, 0.0);
        // Ponto à frente do Gohan onde o raio acerta.
        Vec3 frente = palcoGohan.mais(1.25, 0.0, 0.0);
        // Onde o corpo do Piccolo fica deitado no ato III.
        Vec3 posDeitado = palcoGohan.mais(1.85, 0.0, 0.38);

        c.ator("gohan", ModeloAtor.GOHAN)
                .em(palcoGohan.pos(), palcoGohan.yaw()).clipe("rof.piccolo.gohan")
                .luz(Trilha.fixa(0.12));

        c.ator("freeza", ModeloAtor.FREEZA_PRIMEIRA)
                .em(freezaTopo, freezaMarca.yaw()).clipe("rof.piccolo.freeza")
                .luz(Trilha.fixa(0.2));

        c.ator("piccolo", ModeloAtor.PICCOLO)
                .em(new Ator.Lugar() {
                    @Override
                    public Vec3 pos(double t) {
                        // From CAI onward the body stays at one fixed spot and the arc below no
                        // longer applies.
                        if (t >= CAI) return posDeitado;
                        // Avança em arco suave até a frente do Gohan entre os ticks 56 e 74
                        double f = Fx.lim((t - 56) / 18.0, 0, 1);
                        // Smoothstep of f, so the motion eases in and out. At t=65,
                        // f=(65-56)/18=0.5 and s=0.5.
                        double s = f * f * (3 - 2 * f);
                        // Offset from Gohan's mark. At s=0 it is (-4.6, 0, 5.6); at s=1 it is
                        // (1.25, 0, 0), which equals frente. At s=0.5 it is (-1.675, 0.25, 2.8),
                        // the top of the hop, since sin(PI*0.5)=1.
                        return palcoGohan.mais(-4.6 + 5.85 * s,
                                0.25 * Math.sin(Math.PI * s), 5.6 * (1 - s));
                    }

                    // The offset is scaled by Fx.passo(58, 68, t), but only until tick 66; from
                    // then on the yaw is exactly Gohan's.
                    @Override
                    public double yaw(double t) {
                        // Chega virado 46 graus e volta à direção do Gohan entre 58 e 68
                        return t < 66 ? palcoGohan.yaw() - 46 + 46 * Fx.passo(58, 68, t)
                                : palcoGohan.yaw();
                    }
                }).clipe("rof.piccolo.piccolo")
                .luz(Trilha.de(0, 0.1, TIRO, 0.12, TIRO + 2, 0.50, 120, 0.16))
                .aparece(52, DURACAO);

        // === ATO I (0..80) ================================================

        c.ato(0, TIRO, palcoGohan.base(), "freeza", "gohan", cena -> {
            // Relative ticks 0..40 frame a point between Freeza's forearm (6.4 below along the
            // bone, -0.80*8) and his eyes, passing through three focus stages.
            cena.voo(0, 40, "I1 o dedo",
                    Direcao.parte(cena, "freeza", t ->
                                    cena.ponto("freeza", "right_forearm", 0, -0.80 * 8, 0).em(t)
                                            .m_165921_(cena.osso("freeza", Osso.OLHOS).em(t), 0.45),
                            0, 40, 0,
                            Direcao.foco(2.0, 18, -0.12, 48, 3.0),
                            Direcao.foco(1.55, 10, -0.06, 54),
                            Direcao.foco(1.30, 6, -0.02, 60, -2.0)),
                    0.008, 0.5);

            // Shots chain end to start (0..40, 40..58, 58..72, 72..80), so any change to one
            // boundary must be matched in the neighbouring shot.
            cena.voo(40, 58, "I2 Gohan ergue o rosto",
                    Direcao.rosto(cena, "gohan", 40, 58, 0.02,
                            Direcao.foco(2.0, -22, 0.12, 40, -3.0),
                            Direcao.foco(1.7, -12, 0.06, 35)),
                    0.014, 1.0);

            // Both keys look at Piccolo's chest bone while he travels from tick 56 to tick 74.
            cena.voo(58, 72, "I3 Piccolo dispara",
                    Voo.de()
                            .chave(58, Voo.Onde.fixo(1.9, 0.95, 3.4),
                                    t -> cena.osso("piccolo", Osso.PEITO).em(t),
                                    70, 9)
                            .chave(72, Voo.Onde.fixo(3.2, 1.10, 2.4),
                                    t -> cena.osso("piccolo", Osso.PEITO).em(t),
                                    62, 2),
                    0.020, 1.4);

            cena.voo(72, TIRO, "I4 ele para na frente",
                    Voo.de()
                            .chave(72, Voo.Onde.fixo(4.0, 0.95, -1.5), Voo.Onde.fixo(1.2, 1.30, 0),
                                    66, -6)
                            .chave(TIRO, Voo.Onde.fixo(3.5, 0.98, -1.2), Voo.Onde.fixo(1.2, 1.35, 0),
                                    62, -2),
                    0.030, 1.6);

            cena.r().letterbox(Trilha.fixa(0.85))
                    .vinheta(Trilha.de(0, 0.26, 56, 0.18))
                    .tremor(72, 0.5, 8);
        });

        // === ATO II (80..176) =============================================

        c.ato(TIRO, CAI, palcoGohan.base(), "piccolo", "gohan", cena -> {
            // Ticks here are relative: 0 is absolute tick 80, the beam shot.
            cena.voo(0, 16, "I5 o raio",
                    Voo.de()
                            .chave(0, Voo.Onde.fixo(1.6, 1.15, 5.4),
                                    Voo.Onde.fixo(1.4, 1.3, 0), 58, 6)
                            .chave(16, Voo.Onde.fixo(1.4, 1.20, 4.9),
                                    Voo.Onde.fixo(1.2, 1.3, 0), 56, 2),
                    0.030, 1.6);

            // Covers relative 16..62, absolute 96..142, the slowed moment after impact.
            cena.voo(16, 62, "I6 o tempo para",
                    Direcao.rosto(cena, "piccolo", 16, 62, -0.2,
                            Direcao.foco(3.0, 10, -0.15, 44, -5.0),
                            Direcao.foco(2.5, 40, -0.08, 39, -2.0),
                            Direcao.foco(2.2, 56, 0, 36)),
                    0.008, 0.4);

            // CAI - TIRO = 96 is the length of act II, so this shot runs to the act's end.
            cena.voo(62, CAI - TIRO, "I7 os olhos do Gohan",
                    Direcao.ombro(cena, "gohan", cena.osso("piccolo", Osso.CABECA),
                            62, CAI - TIRO, 2.6, 2.5, 0.45, 46, 2.2, 2.25, 0.30, 41),
                    0.012, 0.8);

            // Tremor and impact at relative tick 1 fall on absolute tick 81, matching the
            // "ki_explosion_impact" sound.
            cena.r().letterbox(Trilha.fixa(0.85))
                    .vinheta(Trilha.de(0, 0.18, 20, 0.34))
                    .tremor(1, 0.9, 14)
                    .impacto(1, PontoLivre.de(t -> new Vec3(1.2, 1.3, 0)), Impacto.PRETO_NO_BRANCO,
                            Impacto.BRANCO_NO_PRETO)
                    .clarao(3, 0.42, 0xF0D8FF, 1, 10)
                    .aberracao(Trilha.de(0, 0, 2, 0.35, 26, 0));
        });

        // === ATO III (176..288) ===========================================

        c.ato(CAI, DURACAO, palcoGohan.base(), "piccolo", "gohan", cena -> {
            // Relative 0..66 is absolute 176..242; the Piccolo speech at 184..240 lies inside this
            // shot.
            cena.voo(0, 66, "I8 a fala",
                    Direcao.parte(cena, "piccolo",
                            Direcao.parado(t -> cena.osso("piccolo", Osso.CABECA).em(t)
                                    .m_165921_(cena.osso("gohan", Osso.OLHOS).em(t), 0.55), 30),
                            0, 66, 0,
                            Direcao.foco(3.2, 98, 0.72, 42, 3.0),
                            Direcao.foco(2.85, 84, 0.60, 39),
                            Direcao.foco(2.65, 72, 0.52, 37, -1.0)),
                    0.008, 0.4);

            // A câmera sobe enquanto segue os olhos do Gohan.
            cena.voo(66, DURACAO - CAI, "I9 o grito",
                    Voo.de()
                            .chave(66, Voo.Onde.fixo(2.6, 1.1, 1.1),
                                    t -> cena.osso("gohan", Osso.OLHOS).em(t), 44, -4)
                            .chave(82, Voo.Onde.fixo(2.9, 2.3, 1.4),
                                    t -> cena.osso("gohan", Osso.OLHOS).em(t), 48, 0)
                            .chave(DURACAO - CAI, Voo.Onde.fixo(3.4, 6.6, 2.2),
                                    t -> cena.osso("gohan", Osso.OLHOS).em(t)
                                            .m_82520_(0.3, -0.4, 0), 56, 4.0),
                    0.016, 1.0);

            // Tremor at relative 70 is absolute 246, together with the "aura_start" sound and the
            // ring and dust effects.
            cena.r().letterbox(Trilha.fixa(0.85))
                    .vinheta(Trilha.fixa(0.32))
                    .tremor(70, 0.6, 30);
        });

        // === EFEITOS ======================================================

        c.efeito(0, DURACAO, Efeitos.clima(
                t -> Fx.lerp(0.95, 0.66, Fx.passo(80, 92, t))
                        + 0.12 * Fx.passo(176, 196, t),
                0xF2F0FF,
                t -> 0.55 * Fx.janela(84, 180, 12, t) + 0.18 * Fx.passo(176, 206, t),
                t -> 0.80));

        final DoubleFunction<Vec3> mao = Direcao.noOsso(c, "freeza", "right_forearm", 0.0, -8.4, -0.6);
        final DoubleFunction<Vec3> peito = Direcao.noOsso(c, "piccolo", Osso.PEITO);

        // Carga roxa na ponta do antebraço do Freeza.
        c.efeito(8, 92, Efeitos.brilho(mao,
                t -> 0.07 + 0.16 * Fx.passo(10, 40, t) + 0.02 * Math.sin(t * 1.4),
                t -> 0.95 * Fx.passo(8, 20, t) * (1.0 - Fx.passo(82, 92, t)),
                ROXO));
        // White core layered over the purple charge, with a slightly later fade-in (10..24) and an
        // earlier fade-out end (90).
        c.efeito(8, 92, Efeitos.brilho(mao,
                t -> 0.04 + 0.05 * Fx.passo(14, 40, t),
                t -> Fx.passo(10, 24, t) * (1.0 - Fx.passo(82, 90, t)),
                0xFFFFFF));
        // The light fades with the glow over 82..92, just after the beam fires at 80.
        c.efeito(8, 92, Efeitos.luz(mao, 5, ROXO,
                t -> 1.30 * Fx.passo(10, 40, t) * (1.0 - Fx.passo(82, 92, t))));

        // O raio vai do antebraço do Freeza até o ponto à frente do Gohan.
        c.efeito(79, 106, Efeitos.feixe(mao,
                t -> frente.m_82520_(0, 1.32, 0),
                0.09,
                t -> Fx.passo(79, 79 + 2.6, t),
                t -> t < 89 ? 1.0 : 1.0 - Fx.passo(89, 89 + 15, t),
                ROXO));
        // Glow on Piccolo's chest where the beam hits, brightest in the 80..90 window and fading
        // over 120..148.
        c.efeito(80, 150, Efeitos.brilho(peito,
                t -> 0.18 + 0.50 * Fx.janela(80, 90, 4, t),
                t -> 0.9 * (1.0 - Fx.passo(120, 148, t)),
                ROXO));
        // The chest light decays over 86..146, longer than the glow's fade.
        c.efeito(80, 150, Efeitos.luz(peito, 6, ROXO,
                t -> 2.0 * (1.0 - Fx.passo(86, 146, t))));

        // Maps scene time to effect time, which runs at full speed until 84 and then at 0.16
        // speed. Example: t=134 gives 80+4+50*0.16=92, and t=176 gives 98.72, so the debris barely
        // moves while time stands still.
        c.efeito(80, CAI, Efeitos.flocos(frente.m_82520_(0.0, 1.3, 0.0), 81, 92, 2.6, 34, 0.055,
                t -> 80 + (t < 84 ? t - 80 : 4 + (t - 80 - 4) * 0.16),
                0xF0E0FF, 0xC77BFF, 1.4, 811));
        // Effect clock runs at a tenth of scene speed: t=86 gives 40.6 and t=176 gives 49.6.
        c.efeito(86, CAI, Efeitos.suspenso(frente.m_82520_(0.0, 0.2, 0.0), 5.0, 2.4, 60,
                t -> 40 + (t - 80) * 0.10,
                t -> 0.6 * Fx.janela(88, 174, 10, t),
                new int[] { 0x6E8A3C, 0x8FA650, 0xC2B27A }, 0.05, new Vec3(0.05, 0.004, 0.03), 823));

        // Ground dust at the impact point, active from 62 to 100, around Piccolo's landing and the
        // beam.
        c.efeito(62, 100, Efeitos.poeira(frente, 70, 30, 3.2, 18, 0x9C937A,
                0.34, t -> t, 831));

        // Ring and dust start at 242, the first tick of camera shot I9 (relative 66 of act III),
        // and use 246 as their inner start tick.
        c.efeito(242, DURACAO, Efeitos.anel(palcoGohan.pos(), 246, 30, 9, 0.30,
                0xE8F0FF, 0x9FC0FF));
        c.efeito(242, DURACAO, Efeitos.poeira(palcoGohan.pos(), 246, 40, 6, 26, 0x9C937A,
                0.40, t -> t, 841));

        // Sound ticks are absolute and are tied to scene events: 80 is TIRO, 176 is CAI, and 246
        // is the burst in act III.
        c.som(1, "ud_sfx_voo_vento", 0.20, 0.8, 60, null)
                .som(10, "ki_disk_charge", 0.40, 1.2, 60, null)
                .som(40, "oozaru_heartbeat", 0.60, 0.9, 0, null)
                .som(58, "zanzoken", 0.50, 0.9, 0, null)
                .som(72, "block2", 0.50, 0.7, 0, null)
                .som(80, "laserbeam", 0.90, 1.0, 0, null)
                .som(81, "ki_explosion_impact", 0.50, 1.2, 0, null)
                .som(100, "oozaru_heartbeat", 0.9, 0.7, 0, null)
                .som(128, "oozaru_heartbeat", 0.8, 0.65, 0, null)
                .som(156, "oozaru_heartbeat", 0.7, 0.6, 0, null)
                .som(176, "block3", 0.40, 0.6, 0, null)
                .som(246, "aura_start", 0.6, 1.0, 0, null)
                .som(247, "ud_sfx_queda_pedras", 0.4, 0.9, 0, null);

        // Scene music is named by its resource id.
        c.musica("dragonminez:cutscene.saga15_s07", 0.00, 0.85, 0.30, 2.5);

        // Read as tick/value pairs: fully black at 0, clear by 8, black again over the last 12
        // ticks.
        c.preto(Trilha.de(0, 1, 8, 0, DURACAO - 12, 0, DURACAO, 1));

        // Speech window 184..240 in absolute ticks, during the I8 shot of act III.
        c.fala(184, 240, "piccolo", 10);

        // Builds the scene only after every actor, act and effect has been registered on c.
        return c.construir();
    }
}
