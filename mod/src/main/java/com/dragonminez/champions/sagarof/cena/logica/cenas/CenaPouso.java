/*
 * Assembles one scripted cutscene: montar feeds a CenaRof builder with actors, two camera acts,
 * visual effects, sounds, music, a black fade and a speech line, then returns the built scene.
 * Every position comes from three anchor points: Gohan's spot, the ship door and the foot of the
 * ramp. Some actors hold fixed places, while others supply an Ator.Lugar that gives a position and
 * yaw for each frame. Camera flights inside the second act use frames counted from that act's
 * start at 210, while effects and sounds use frames of the whole scene.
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
import com.dragonminez.champions.ultimates.divinas.diretor.Osso;
import com.dragonminez.champions.ultimates.divinas.diretor.Trilha;

import java.util.function.DoubleFunction;

import net.minecraft.world.phys.Vec3;

/** Cena do pouso da nave do Freeza diante de Gohan, Piccolo e Kuririn. */
// @formatter:off
public final class CenaPouso {

    public static final String ID = "rof_pouso";
    /**
     * Length of the whole scene in frames; act 2 ends here, and DURACAO - 210 gives its local
     * length of 350.
     */
    public static final int DURACAO = 560;
    /**
     * Purple colour as 0xRRGGBB, shared by Freeza's chest light and the fingertip glow and light.
     */
    private static final int ROXO = 0xC77BFF;

    /**
     * Private, so the class is used only through the static ID, DURACAO and montar.
     */
    private CenaPouso() {
    }

    /**
     * Builds a fresh scene on each call; actors are registered before the acts that frame them by
     * name, and construir is called last.
     */
    public static CenaRof montar() {
        // The builder collects every actor, act, effect and sound below under the ID and total
        // length.
        CenaRof.Construtor c = CenaRof.de(ID, DURACAO, Cenario.de("rof_campo_invasao"));

        // Ponto de Gohan
        Vec3 g = new Vec3(150.5, 31.0, 179.0);
        // Porta da nave e pé da rampa
        Vec3 nave = new Vec3(122.5, 38.0, 140.5);
        Vec3 pb = new Vec3(134.0, 31.0, 152.0);

        // Landing spot at the ramp foot, shifted 2.2 on x and z and raised 1.5, so y is 32.5
        // against the ground's 31.
        Vec3 aterrissa = pb.m_82520_(2.2, 1.5, 2.2);
        // The two yaws point in opposite directions along the same line, so Freeza and Gohan face
        // each other.
        double yawFrente = Base.yaw(aterrissa, g);            // Freeza fica diante do Gohan
        double yawGohan = Base.yaw(g, aterrissa);            // Gohan fica de frente para o pouso

        Vec3 frente = Base.direcao(yawFrente);                // para a frente do Freeza
        // Adding 90 to a yaw gives the sideways direction; formation, officers and camera offsets
        // along flanco are measured from Freeza's line of sight.
        Vec3 flanco = Base.direcao(yawFrente + 90);           // à direita do Freeza
        Vec3 flancoG = Base.direcao(yawGohan + 90);           // à direita do Gohan

        // Same x and z as the landing spot but at ground height 31, used as the centre for the
        // troops, the officers and the act 2 cameras.
        Vec3 anel = new Vec3(aterrissa.f_82479_, 31.0, aterrissa.f_82481_);

        // Gohan
        c.ator("gohan", ModeloAtor.GOHAN)
                .em(g, yawGohan)
                .clipe("rof.pouso.gohan")
                .luz(Trilha.fixa(0.1));

        // Piccolo e Kuririn ao lado de Gohan
        c.ator("piccolo", ModeloAtor.PICCOLO)
                .em(g.m_82549_(flancoG.m_82490_(2.8)).m_82546_(Base.direcao(yawGohan).m_82490_(0.8)), yawGohan)
                .clipe("rof.pouso.piccolo")
                .luz(Trilha.fixa(0.1));

        // Kuririn has no single clip but a timeline: idle from 0, looking up from 40, on guard
        // from 296, each with its own blend frames.
        c.ator("kuririn", ModeloAtor.KURIRIN)
                .escala(Trilha.fixa(0.9))
                .em(g.m_82549_(flancoG.m_82490_(-2.6)).m_82546_(Base.direcao(yawGohan).m_82490_(0.6)), yawGohan)
                .clipe(0, "rof.comum.parado2", 0, 0)
                .clipe(40, "rof.comum.olha_alto", 0, 12)
                .clipe(296, "rof.comum.guarda", 0, 16)
                .luz(Trilha.fixa(0.1));

        // Freeza. Aparece no quadro 244 e desce da porta entre 262 e 340
        c.ator("freeza", ModeloAtor.FREEZA_PRIMEIRA)
                .em(new Ator.Lugar() {
                    public Vec3 pos(double t) {
                        // Progress of the descent between frames 262 and 340; until 262 Freeza
                        // stands at the door, although he is shown from 244.
                        double k = Fx.passo(262, 340, t);
                        Vec3 portaI = nave.m_82520_(1.0, 0.6, 1.0);
                        // The straight path from door to landing spot gains a lift of 0.8 * sin(pi
                        // * k), which is zero at both ends and 0.8 at k = 0.5, so the descent arcs
                        // over the ramp.
                        return portaI.m_165921_(aterrissa, k).m_82520_(0, 0.8 * Math.sin(Math.PI * k), 0);
                    }

                    public double yaw(double t) {
                        return yawFrente;
                    }
                })
                .clipe("rof.pouso.freeza")
                .aparece(244, DURACAO)
                .luz(Trilha.fixa(0.18));

        // Tropa que desce a rampa a partir do quadro 128, dois a dois.
        ModeloAtor[] vest = new ModeloAtor[]{ModeloAtor.SOLDADO_1, ModeloAtor.SOLDADO_2, ModeloAtor.SOLDADO_3};
        // Heading from the door down to the ramp foot, shared by every descending soldier as both
        // walking and facing direction.
        double yawRampa = Base.yaw(nave, pb);
        Vec3 flancoRampa = Base.direcao(yawRampa + 90);
        for (int i = 0; i < 10; i++) {
            // Integer division pairs the soldiers: i = 0 and 1 start at 128, 2 and 3 at 143, up to
            // 8 and 9 at 188.
            double t0p = 128 + (i / 2) * 15;
            // Even indices walk on one side of the ramp and odd indices on the other, 0.9 off the
            // centre line.
            double lado = (i % 2 == 0) ? -0.9 : 0.9;
            Vec3 p0 = nave.m_82549_(flancoRampa.m_82490_(lado));
            Vec3 pmeio = pb.m_82549_(flancoRampa.m_82490_(lado * 1.4));
            // The end point spreads the column: i = 0 stops 7.6 ahead and 2.7 to the side, i = 9
            // stops 4.0 ahead and 10.8 to the other side.
            Vec3 p1 = pb.m_82549_(Base.direcao(yawRampa).m_82490_(4.0 + (9 - i) * 0.4))
                    .m_82549_(flancoRampa.m_82490_(lado * (3 + i)));
            // Models cycle through the three soldier outfits by index, and each clip is offset by
            // i frames so the column does not move in step.
            c.ator("desce" + i, vest[i % 3])
                    .em(new Ator.Lugar() {
                        public Vec3 pos(double t) {
                            // Each soldier takes 82 frames from its own start; the ratio is
                            // clamped to 0..1 so it stays at the door before and at its end point
                            // after.
                            double k = Fx.lim((t - t0p) / 82.0, 0, 1);
                            // The first 80% of progress covers the ramp to the widened foot point,
                            // and the last 20% fans out to the final spot.
                            return k < 0.8 ? p0.m_165921_(pmeio, k / 0.8) : pmeio.m_165921_(p1, (k - 0.8) / 0.2);
                        }

                        public double yaw(double t) {
                            return yawRampa;
                        }
                    })
                    .clipe(0, "rof.comum.tropa_anda", i * 5, 0)
                    .clipe(t0p + 82, "rof.comum.tropa", i * 9, 5)
                    .aparece(t0p - 4, 262);
        }
        // Tropa em formação dos dois lados do Freeza
        for (int k = 0; k < 2; k++) {
            for (int i = 0; i < 16; i++) {
                // Left block (k = 0) sits 3.6 to 9.3 on one side of Freeza, right block (k = 1)
                // 6.4 to 12.1 on the other, in four columns 1.9 apart.
                double fx = k == 0 ? -(3.6 + (i % 4) * 1.9) : 6.4 + (i % 4) * 1.9;
                // Four rows per block at depths 3.4, 1.4, -0.6 and -2.6 along Freeza's forward
                // direction.
                double depth = 3.4 - (i / 4) * 2.0;
                // One soldier in three plays the plain stance and the others the shouting clip,
                // shifted by k so the blocks differ.
                String anim = ((i + k) % 3 == 0) ? "rof.comum.tropa" : "rof.comum.tropa_grita";
                // The model index mixes column, row and side, so neighbours in a block rarely
                // share an outfit.
                c.ator("tropa" + k + "_" + i, vest[(i + i / 4 + k) % 3])
                        .em(anel.m_82549_(frente.m_82490_(depth)).m_82549_(flanco.m_82490_(fx)), yawFrente)
                        .clipe(0, anim, i * 7 + k * 11, 0)
                        .aparece(206, DURACAO);
            }
        }

        // The officers stand at 2.3, 3.5 and 4.9 to Freeza's side, between him and the right block
        // that starts at 6.4, and appear at 206 with the troops.
        c.ator("sorbet", ModeloAtor.SORBET)
                .em(anel.m_82549_(frente.m_82490_(-0.2)).m_82549_(flanco.m_82490_(2.3)), yawFrente)
                .clipe(0, "rof.comum.atras", 0, 0)
                .aparece(206, DURACAO).luz(Trilha.fixa(0.1));
        c.ator("tagoma", ModeloAtor.TAGOMA)
                .em(anel.m_82549_(frente.m_82490_(-0.6)).m_82549_(flanco.m_82490_(3.5)), yawFrente)
                .clipe(0, "rof.comum.cruzados", 0, 0)
                .aparece(206, DURACAO).luz(Trilha.fixa(0.1));
        c.ator("shisami", ModeloAtor.SHISAMI)
                .em(anel.m_82549_(frente.m_82490_(-0.9)).m_82549_(flanco.m_82490_(4.9)), yawFrente)
                .clipe(0, "rof.comum.parado", 30, 0)
                .aparece(206, DURACAO).luz(Trilha.fixa(0.1));

        // Planos

        Base b0 = Base.de(g, yawGohan);
        // Gohan's forward direction, used in D12 to place the camera behind him.
        Vec3 frenteG = Base.direcao(yawGohan);

        // Ato 1 (0-210)
        c.ato(0, 210, b0, "gohan", "piccolo", cena -> {
            // D1 (0 a 50): a câmera se aproxima devagar.
            cena.voo(0, 50, "D1 a sombra", Voo.de()
                            .chave(0, Voo.Onde.fixo(5.0, 0.95, -1.5), Voo.Onde.fixo(0, 1.15, 0.2), 56, -4)
                            .chave(26, Voo.Onde.fixo(4.6, 1.0, -0.6), Voo.Onde.fixo(0, 1.3, 0.1), 54, 0)
                            .chave(50, Voo.Onde.fixo(4.2, 1.05, 0.3), Voo.Onde.fixo(0, 1.5, 0.2), 52, 2),
                    0.010, 0.5);
            // D2/D3 (50 a 104): rostos de Gohan e Piccolo.
            cena.voo(50, 80, "D2 Gohan",
                    Direcao.rosto(cena, "gohan", 50, 80, 0.02, Direcao.foco(2.2, 20, -0.5, 36, -2), Direcao.foco(1.85, 10, -0.45, 31)),
                    0.012, 0.8);
            // Each rosto call frames the named actor's face over the given frames, with foco
            // values as the framing keys.
            cena.voo(80, 104, "D3 Piccolo",
                    Direcao.rosto(cena, "piccolo", 80, 104, 0.02, Direcao.foco(2.3, -24, -0.4, 36, 2), Direcao.foco(2.0, -14, -0.35, 32)),
                    0.012, 0.8);
            // D4 (104 a 150): a nave pousa.
            cena.voo(104, 150, "D4 a nave pousa", Voo.de()
                            .chave(104, Voo.Onde.fixo(-4.2, 2.1, 1.4), Voo.Onde.fixo(50, 11, -6.6), 60, 2)
                            .chave(128, Voo.Onde.fixo(-3.9, 2.0, 1.2), Voo.Onde.fixo(52, 9, -6.6), 56, -1)
                            .chave(150, Voo.Onde.fixo(-4.6, 2.3, 1.7), Voo.Onde.fixo(52, 9, -6.6), 60, 1),
                    0.050, 1.6);
            // D5 (150 a 210): a rampa.
            cena.voo(150, 210, "D5 a rampa",
                    Direcao.geral(cena, 150, 210,
                            pb.m_82520_(5.6, 1.1, -1.4), nave.m_82520_(1.0, 1.0, 1.0), 58, -4,
                            pb.m_82520_(6.6, 1.5, 3.4), pb.m_82520_(-5.0, 4.0, -5.0), 50, 0),
                    0.010, 0.6);

            // Letterbox, vinheta e tremores do pouso
            cena.r().letterbox(Trilha.fixa(0.85))
                    .vinheta(Trilha.de(new double[]{0, 0.12, 50, 0.26, 150, 0.18}))
                    .tremor(100, 0.8, 50)
                    .tremor(132, 0.35, 30);
        });

        // Ato 2 (210-560)

        c.ato(210, DURACAO, b0, "freeza", "gohan", cena -> {
            // D6 (0 a 52, ato local): a tropa.
            cena.voo(0, 52, "D6 a tropa", Direcao.geral(cena, 0, 52,
                            anel.m_82549_(frente.m_82490_(5.6)).m_82549_(flanco.m_82490_(-11.6)).m_82520_(0, 0.95, 0),
                            anel.m_82549_(frente.m_82490_(2.4)).m_82549_(flanco.m_82490_(-4.0)).m_82520_(0, 1.5, 0),
                            66, 5,
                            anel.m_82549_(frente.m_82490_(9.5)).m_82549_(flanco.m_82490_(-9.0)).m_82520_(0, 6.0, 0),
                            anel.m_82549_(frente.m_82490_(0.5)).m_82549_(flanco.m_82490_(1.5)).m_82520_(0, 1.2, 0),
                            64, 0),
                    0.010, 0.5);
            // D7 (52 a 120, ato local): o alvo segue o peito do Freeza enquanto ele sai.
            Voo.Onde peitoFreeza = cena.osso("freeza", Osso.PEITO);
            // The first two keys aim straight at the chest bone, and the last adds 0.35 upward, so
            // the view tilts up as Freeza nears.
            cena.voo(52, 120, "D7 Freeza sai",
                    Voo.de()
                            .chave(52, Direcao.no(cena, anel.m_82549_(frente.m_82490_(6.6)).m_82549_(flanco.m_82490_(-1.7)).m_82520_(0, 0.95, 0)),
                            peitoFreeza, 26, 4)
                            .chave(86, Direcao.no(cena, anel.m_82549_(frente.m_82490_(5.6)).m_82549_(flanco.m_82490_(-1.2)).m_82520_(0, 1.0, 0)),
                                    peitoFreeza, 32, 0)
                            .chave(120, Direcao.no(cena, anel.m_82549_(frente.m_82490_(3.9)).m_82549_(flanco.m_82490_(-0.7)).m_82520_(0, 1.2, 0)),
                                    t -> peitoFreeza.em(t).m_82520_(0, 0.35, 0), 34, -2),
                    0.010, 0.5);
            // D8 (120 a 148, ato local): Gohan em guarda.
            cena.voo(120, 148, "D8 Gohan em guarda",
                    Direcao.rosto(cena, "gohan", 120, 148, -0.1, Direcao.foco(2.5, -30, -0.12, 38, 3), Direcao.foco(2.1, -20, -0.08, 34)),
                    0.014, 0.8);
            // D9 (148 a 172, ato local): Kuririn.
            cena.voo(148, 172, "D9 Kuririn",
                    Direcao.rosto(cena, "kuririn", 148, 172, -0.08, Direcao.foco(2.2, 26, 0, 38, -3), Direcao.foco(1.8, 16, 0, 33)),
                    0.016, 1.0);
            // D10 (172 a 192, ato local): sobre o ombro do Freeza, olhando para Gohan.
            cena.voo(172, 192, "D10 o inteiro",
                    Direcao.ombro(cena, "freeza", Direcao.no(cena, g.m_82520_(0, 1.2, 0)), 172, 192,
                            3.4, 1.05, 0.35, 26, 3, 0.9, 0.3, 22),
                    0.010, 0.5);
            // D11 (192 a 268, ato local): Freeza fala.
            cena.voo(192, 268, "D11 fala",
                    Direcao.rosto(cena, "freeza", 192, 268, -0.08, Direcao.foco(2.6, 28, -0.25, 38, 2), Direcao.foco(2.15, 16, -0.16, 34), Direcao.foco(1.9, 8, -0.08, 31, -1)),
                    0.008, 0.4);
            // D12 (268 a 302, ato local): Gohan e Freeza frente a frente.
            cena.voo(268, 302, "D12 frente a frente",
                    Direcao.geral(cena, 268, 302,
                            g.m_82546_(frenteG.m_82490_(6.4)).m_82549_(flancoG.m_82490_(0.4)).m_82520_(0, 1.0, 0), anel.m_82520_(0, 2.4, 0),
                            36, 2,
                            g.m_82546_(frenteG.m_82490_(5.6)).m_82549_(flancoG.m_82490_(-0.2)).m_82520_(0, 1.25, 0), anel.m_82520_(0, 2.8, 0),
                            33, -1),
                    0.010, 0.5);
            // D13 (302 a 350, ato local): entre o dedo e os olhos do Freeza.
            Voo.Onde dedoFreeza = cena.ponto("freeza", "right_forearm", 0, -6.4, 0);
            // D13 targets a point 35% of the way from the fingertip to the eyes, recomputed each
            // frame from both bones.
            Voo.Onde cabecaFreeza = cena.osso("freeza", Osso.OLHOS);
            // Ending at DURACAO - 210 = 350 in local frames runs this shot to the last frame of
            // the scene.
            cena.voo(302, DURACAO - 210, "D13 o dedo",
                    Direcao.parte(cena, "freeza", t -> dedoFreeza.em(t).m_165921_(cabecaFreeza.em(t), 0.35),
                            302, DURACAO - 210, 0,
                            Direcao.foco(1.45, 14, -0.10, 66, -4),
                            Direcao.foco(1.20, 10, -0.04, 74),
                            Direcao.foco(0.98, 8, 0, 80, 3)),
                    0.006, 0.4);

            // The vignette array alternates frame and value, deepening from 0.14 to 0.40 by local
            // frame 300.
            cena.r().letterbox(Trilha.fixa(0.85))
                    .vinheta(Trilha.de(new double[]{0, 0.14, 190, 0.24, 300, 0.40}));
        });

        // Efeitos

        // Clima
        c.efeito(0, 150, Efeitos.clima(
                t -> Fx.lerp(1.08, 0.42, Fx.passo(8, 40, t)) + 0.40 * Fx.passo(96, 130, t),
                0xF2F0FF, t -> 0.0,
                t -> Fx.lerp(1.00, 0.74, Fx.passo(8, 44, t)) + 0.20 * Fx.passo(96, 130, t)));
        // Constant values take over at 150; with both steps of the first climate curve at full, it
        // reaches 0.82 and 0.94, close to these 0.84 and 0.94.
        c.efeito(150, DURACAO, Efeitos.clima(
                t -> 0.84, 0xF2F0FF, t -> 0.0, t -> 0.94));

        // Poeira suspensa ao redor de Gohan
        c.efeito(10, 150, Efeitos.suspenso(
                g.m_82520_(0, 0.10, 0), 9.0, 2.6, 90,
                t -> t * 1.2,
                t -> 0.7 * Fx.passo(12, 40, t) * (1.0 - Fx.passo(130, 150, t)),
                new int[]{0x6E8A3C, 0x8FA650, 0xC2B27A}, 0.06, new Vec3(0.20, 0.01, 0.12), 0x51));

        // Nuvem de poeira do pouso da nave
        c.efeito(100, 260, Efeitos.poeira(
                new Vec3(118, 31, 136), 102, 120, 46, 70, 0xA79C7E,
                0.5, t -> t, 0x5B));

        // Poeira na lente durante o pouso
        c.efeito(96, 152, Efeitos.naLente(98, 52, 40, 0xB9AE8E, 0.5, 0x5F));

        // Luz pulsante junto à nave
        c.efeito(100, 220, Efeitos.luz(t -> new Vec3(120.0, 36.0, 138.0),
                22.0, 0xD9C2FF, t -> 0.8 + 0.2 * Math.sin(t * 0.3)));

        // Luz roxa no peito do Freeza
        c.efeito(244, DURACAO, Efeitos.luz(Direcao.noOsso(c, "freeza", Osso.PEITO),
                6.0, ROXO, t -> 0.5));

        // Brilho na ponta do dedo do Freeza
        DoubleFunction<Vec3> braco = Direcao.noOsso(c, "freeza", "right_forearm", 0, -8.4, -0.6);
        // Three effects share the same forearm offset: a purple glow, a white core and a purple
        // light, all ramping between frames 514 and 552.
        c.efeito(512, DURACAO, Efeitos.brilho(braco,
                t -> 0.10 + 0.16 * Fx.passo(516, 552, t) + 0.02 * Math.sin(t * 1.4),
                t -> 0.95 * Fx.passo(514, 532, t), ROXO));
        c.efeito(512, DURACAO, Efeitos.brilho(braco,
                t -> 0.05 + 0.05 * Fx.passo(520, 552, t),
                t -> Fx.passo(518, 536, t), 0xFFFFFF));
        c.efeito(512, DURACAO, Efeitos.luz(braco, 4.0, ROXO,
                t -> 1.2 * Fx.passo(514, 540, t)));

        // Som
        c.som(1, "ud_sfx_voo_vento", 0.30, 0.6, 60, null)
                .som(8, "ki_charge_loop", 0.28, 0.5, 140, null)
                .som(60, "ud_sfx_voo_vento", 0.50, 0.8, 80, null)
                .som(104, "ki_explosion_impact", 0.6, 0.6, 0, null)
                .som(106, "ud_sfx_queda_pedras", 0.7, 0.8, 0, null)
                .som(112, "knockback_character", 0.5, 0.6, 0, null)
                .som(150, "claymore_slam", 0.5, 0.8, 0, null);
        // Eight impacts seven frames apart, from 156 to 205, with pitch alternating between 0.7
        // and 0.75.
        for (int i = 0; i < 8; i++)
            c.som(156 + i * 7, "block1", 0.22, 0.7 + 0.05 * (i % 2), 0, null);
        c.som(214, "oozaru_growl_player", 0.18, 1.5, 40, null)
                .som(262, "ki_charge_loop", 0.16, 0.9, 90, null)
                .som(330, "evasion1", 0.30, 0.8, 0, null)
                .som(334, "block2", 0.30, 0.9, 0, null)
                .som(382, "oozaru_heartbeat", 0.6, 0.8, 0, null)
                .som(514, "ki_disk_charge", 0.5, 1.1, 40, null)
                .som(530, "ki_sparks", 0.3, 1.3, 0, null);

        // Música
        c.musica("dragonminez:cutscene.saga16_rf13", 25.39, 0.85, 0.30, 2.5);
        // Starts black, clears by frame 10, stays clear until 550 and returns to black at 560, the
        // scene's last frame.
        c.preto(Trilha.de(new double[]{0, 1, 10, 0, 550, 0, 560, 1}));

        // Fala do Freeza
        c.fala(404, 478,"freeza", 25);

        return c.construir();
    }
}
// @formatter:on
