/*
 * Builds and returns a 240-tick cutscene through the CenaRof builder: positions come from the
 * scenery's "palco.relogio" markers, three actors are placed and animated, and three acts starting
 * at ticks 0, 70 and 150 hold the camera flights and post-effects. Act flight keyframes are
 * counted from the act's start, which is why they are written as absolute tick minus act start,
 * while effects, sounds and actor tracks use absolute ticks and the named beat constants. The
 * hands' midpoint and the Freeza chest point are time functions shared by the charge, beam and
 * travelling-light effects, so moving one bone offset moves all of them together.
 */
package com.dragonminez.champions.sagarof.cena.logica.cenas;

import com.dragonminez.champions.sagarof.cena.logica.Base;
import com.dragonminez.champions.sagarof.cena.logica.CenaRof;
import com.dragonminez.champions.sagarof.cena.logica.Cenario;
import com.dragonminez.champions.sagarof.cena.logica.Marca;
import com.dragonminez.champions.sagarof.cena.logica.ModeloAtor;
import com.dragonminez.champions.sagarof.cena.logica.Saida;
import com.dragonminez.champions.sagarof.cena.logica.Voo;
import com.dragonminez.champions.sagarof.cena.logica.fx.Efeitos;
import com.dragonminez.champions.sagarof.cena.logica.fx.Fx;
import com.dragonminez.champions.ultimates.divinas.diretor.Impacto;
import com.dragonminez.champions.ultimates.divinas.diretor.Osso;
import com.dragonminez.champions.ultimates.divinas.diretor.PontoLivre;
import com.dragonminez.champions.ultimates.divinas.diretor.Trilha;

import java.util.function.DoubleFunction;

import net.minecraft.world.phys.Vec3;

/** Golpe final: Goku junta o KI entre as mãos, o feixe atinge o Freeza, que some na explosão de luz, e Goku sorri. */
public final class CenaGolpeFinal {
    /**
     * Private so the class is only used through the static montar() and its constants.
     */
    private CenaGolpeFinal() {
    }

    public static final String ID = "rof_golpe_final";
    /**
     * Passed to the builder as the scene length; the last keyframes of the black track and several
     * effects end exactly at this tick.
     */
    public static final int DURACAO = 240;
    /**
     * Beat ticks: the beam is released at SOLTA, reaches the target at BATE and the explosion
     * starts at ESTOURA; the literal 200 used for the actor swap and the smile matches SORRI.
     */
    public static final int SOLTA = 70;
    public static final int BATE = 96;
    public static final int ESTOURA = 150;
    public static final int SORRI = 200;

    private static final int AZUL = 0x6FD0FF;
    private static final int AZUL_FORTE = 0x2E9BFF;
    private static final int OURO = 0xFFE9A8;

    public static CenaRof montar() {
        CenaRof.Construtor c = CenaRof.de(ID, DURACAO, Cenario.de("rof_campo_invasao_crateras"));
        Marca relogio = c.cenario().marca("palco.relogio");
        Marca relogioChefe = c.cenario().marca("palco.relogio.chefe");
        Base base = relogio.base();
        // Goku stands at an offset from the stage marker's base, while Freeza sits directly on the
        // boss marker; pontoKi is a second, fixed charge point that is not tied to Goku's bones.
        Vec3 goku = base.mundo(1.3, 0, 2.0);
        Vec3 freeza = relogioChefe.pos();
        Vec3 comEsteMano = base.mundo(0, 1.6, 0);
        Vec3 pontoKi = base.mundo(1.15, 1.12, -0.42);

        c.ator("goku", ModeloAtor.GOKU_AZUL).em(goku, relogio.yaw()).clipe("rof.golpe.goku")
                .cabelo(1, 0x1FC8FF, 0x1FC8FF, Trilha.UM, null)
                .cabeloVivo(Trilha.de(0, 0.03, 70, 0.12, 140, 0.10, 180, 0.02), t -> new Vec3(0, 0.02, 0.06 * Fx.janela(70, 190, 8, t)),
                        Trilha.de(0, 0.006, 70, 0.05, 180, 0.008))
                .luz(Trilha.de(0, 0.25, 60, 0.55, 70, 0.9, 180, 0.25))
                .aura(0, 200, "blue", Trilha.de(0, 0.8, 60, 1.1, 72, 1.35, 170, 0.9, 200, 0.5), Trilha.UM)
                .fala(10, 44, "goku_azul_fala")
                .rosto(44, 200, "goku_azul_serio")
                .aparece(0, 200);
        // The second Goku shares the position, yaw and clip of the first and appears from 200 to
        // 240, exactly when the first one disappears, so the swap is seamless; its tint fades from
        // 0.5 to 0 over ticks 200 to 210.
        c.ator("goku2", ModeloAtor.GOKU).em(goku, relogio.yaw()).clipe("rof.golpe.goku").cabelo(1, 0x17171C)
                .luz(Trilha.de(200, 0.5, 220, 0.2))
                .tinta(0xEAF6FF, Trilha.de(200, 0.5, 210, 0.0))
                .rosto(200, 211, "goku_fecha")
                .rosto(211, 240, "goku_sorri")
                .aparece(200, 240);
        // Freeza's alpha falls from 1 to 0 between 138 and 150, and his visibility window ends at
        // ESTOURA, so he is fully faded by the time the explosion starts.
        c.ator("freeza", ModeloAtor.FREEZA).em(freeza, relogioChefe.yaw()).clipe("rof.golpe.freeza")
                .luz(Trilha.de(0, 0.14, 70, 0.30, 96, 1.0))
                .rosto(0, 90, "freeza_fecha")
                .rosto(90, 160, "freeza_grito")
                .tinta(0xEAF6FF, Trilha.de(0, 0, 96, 0, 104, 0.12, 124, 0.30, 132, 0.80, 146, 1.0))
                .alfa(Trilha.de(138, 1.0, 150, 0.0))
                .aparece(0, 150);

        // o KI se junta no ponto médio entre os antebraços do Goku; o alvo é o peito do Freeza
        DoubleFunction<Vec3> antDireito = Direcao.noOsso(c, "goku", "right_forearm", 0, -7.2, 0);
        DoubleFunction<Vec3> antEsquerdo = Direcao.noOsso(c, "goku", "left_forearm", 0, -7.2, 0);
        // Each forearm point is taken 7.2 units down the bone, and lerping the two by 0.5 gives
        // the midpoint between the hands for any tick.
        DoubleFunction<Vec3> maos = t -> antDireito.apply(t).m_165921_(antEsquerdo.apply(t), 0.5);
        DoubleFunction<Vec3> peitoFreeza = Direcao.noOsso(c, "freeza", Osso.PEITO);

        c.ato(0, 70, base, "goku", "freeza", b -> {
            b.voo(0, 46, "K1 junto comigo",
                    Direcao.rosto(b, "goku", 0, 46, -0.22,
                            Direcao.foco(2.3, 34, -0.15, 46, -4),
                            Direcao.foco(2.0, 24, -0.12, 42),
                            Direcao.foco(1.85, 18, -0.10, 39, 2)), 0.012, 0.8);
            b.voo(46, 70, "K2 os dois golpes",
                    Voo.de()
                            .chave(46, Voo.Onde.fixo(0, 1.6, 0), Voo.Onde.fixo(12, 1.1, 0.7), 74, 2)
                            .chave(60, Voo.Onde.fixo(-0.10, 1.56, 0), Voo.Onde.fixo(12, 1.0, 0.6), 80, -2)
                            .chave(70, Voo.Onde.fixo(-0.35, 1.6, 0), Voo.Onde.fixo(12, 0.8, 0.4), 88, 0),
                    0.02, 1.2);
            b.r().letterbox(Trilha.fixa(0.85))
                    .vinheta(Trilha.de(0, 0.20, 46, 0.3, 70, 0.4))
                    .tremor(50, 0.35, 20);
        });
        // This act's flight times are local: 96 - 70 = 26 puts the K3/K4 cut and the impact at
        // absolute tick BATE, and 124 - 70 = 54 places the K4/K5 cut at tick 124.
        c.ato(70, 150, base, "freeza", "goku", b -> {
            b.voo(0, 96 - 70, "K3 juntos",
                    Voo.de()
                            .chave(0, 2.4, 1.2, 9.5, 5.0, 1.5, 0, 62, -7)
                            .chave(8, 9.0, 2.2, 11.5, 11.0, 1.2, 0, 66, 4)
                            .chave(96 - 70, 18.0, 2.6, 10.0, 20.0, 1.2, 0, 60, -1),
                    0.03, 1.6);
            b.voo(96 - 70, 124 - 70, "K4 ele segura",
                    Direcao.rosto(b, "freeza", 96 - 70, 124 - 70, -0.35,
                            Direcao.foco(3.5, 70, 0, 48, 5),
                            Direcao.foco(3.1, 60, 0.02, 44, -2),
                            Direcao.foco(2.8, 54, 0.04, 41)), 0.03, 1.8);
            b.voo(124 - 70, 150 - 70, "K5 some na luz",
                    Voo.de()
                            .chave(124 - 70, 23.4, 0.9, 4.4, 27.6, 1.5, 0, 58, -6)
                            .chave(138 - 70, 23.0, 1.1, 5.0, 28.4, 1.6, 0, 62, 3)
                            .chave(150 - 70, 21.4, 1.7, 6.4, 28.6, 1.8, 0, 70, 0),
                    0.03, 1.8);
            b.r().letterbox(Trilha.fixa(0.85))
                    .vinheta(Trilha.de(0, 0.10, 60, 0.16))
                    .exposicao(Trilha.de(0, 0, 50, 0.04, 79, 0.16))
                    .aberracao(Trilha.de(0, 0.20, 20, 0.10, 70, 0.3))
                    .tremor(0, 0.8, 26)
                    .tremor(96 - 70, 1.0, 54)
                    .impacto(96 - 70, PontoLivre.de(t -> new Vec3(26.5, 1.2, 0.0)),
                            Impacto.PRETO_NO_BRANCO, Impacto.BRANCO_NO_PRETO)
                    .clarao(0, 0.35, 0xDDF2FF, 1, 8);
        });
        // Local time 50 here is absolute 200, so the K6/K7 cut lines up with the swap to the
        // second Goku actor.
        c.ato(150, 240, base, "goku", "freeza", b -> {
            b.voo(0, 200 - 150, "K6 a luz sobe",
                    Voo.de()
                            .chave(0, -3.2, 1.2, 0.4, 16.0, 3.0, 0.8, 60, 5)
                            .chave(10, -3.8, 1.4, 0.3, 18.0, 5.0, 0.8, 66, -3)
                            .chave(200 - 150, -5.4, 2.0, 0.2, 20.0, 6.5, 0.8, 62, 0),
                    0.02, 1.2);
            b.voo(200 - 150, 240 - 150, "K7 ele sorri",
                    Direcao.rosto(b, "goku2", 200 - 150, 240 - 150, -0.05,
                            Direcao.foco(2.4, -40, 0.02, 40, -2),
                            Direcao.foco(2.1, -46, 0.00, 35)), 0.01, 0.5);
            b.r().letterbox(Trilha.fixa(0.85))
                    .vinheta(Trilha.de(0, 0.05, 50, 0.18))
                    .exposicao(Trilha.de(0, 0.18, 20, 0.06, 50, 0.0))
                    .tremor(0, 1.0, 30)
                    .clarao(0, 0.45, 0xEAF6FF, 0, 16);
        });

        // The first function starts from 0.9, loses up to 0.18 during the 8 to 76 window and gains
        // up to 0.25 during 70 to 200; the colour is blended between two tones by a 20 to 196
        // window.
        c.efeito(0, 240, Efeitos.clima(t -> 0.9 - 0.18 * Fx.janela(8, 76, 10, t) + 0.25 * Fx.janela(70, 200, 10, t),
                t -> Fx.cor(0xFFF6EA, 0xBFE4FF, Fx.janela(20, 196, 20, t)), t -> 0.0, t -> 0.95));

        // KI se juntando entre as mãos
        c.efeito(4, 74, Efeitos.brilho(maos, t -> 0.12 + 0.42 * Fx.passo(6, 62, t) + 0.03 * Math.sin(t * 1.3),
                t -> 0.95 * Fx.passo(4, 14, t), AZUL_FORTE));
        c.efeito(4, 74, Efeitos.brilho(maos, t -> 0.06 + 0.20 * Fx.passo(8, 64, t),
                t -> Fx.passo(6, 18, t), 0xFFFFFF));
        c.efeito(4, 74, Efeitos.recolhe(maos, 1.8, 36, t -> Fx.passo(6, 70, t), 0xFFFFFF, AZUL, 0.04, 911L));
        c.efeito(10, 74, Efeitos.luz(maos, 6, AZUL, t -> 2.2 * Fx.passo(10, 60, t)));
        // Second charge at pontoKi that runs only from tick 46: p rises from 46 to 62 and scales
        // the sphere radius from 0.10 to 0.22 and the glow intensities; the light version uses 10
        // sphere segments instead of 18.
        c.efeito(46, 74, (t, fita, saida, leve) -> {
            double p = Fx.passo(46, 62, t);
            Fx.esfera(saida, pontoKi, 0.10 + 0.12 * p + 0.010 * Math.sin(t * 1.5), leve ? 10 : 18,
                    0xFFFDF0, 0xFFD978, 0xFFFFFF, 0.95, fita);
            saida.lote(Saida.Material.LUZ).brilho(pontoKi, 0.40 + 0.35 * p, fita, OURO, 0.8 * p);
            saida.lote(Saida.Material.LUZ).brilho(pontoKi, 0.20 + 0.12 * p, fita, 0xFFFFFF, 0.9 * p);
            saida.luz(pontoKi, 4, OURO, 1.4 * p);
        });
        c.efeito(46, 74, Efeitos.recolhe(t -> pontoKi, 1.1, 26, t -> Fx.passo(46, 70, t), 0xFFFFFF, OURO, 0.03, 921L));
        // alvo do feixe: peito do Freeza, parado a partir do impacto
        DoubleFunction<Vec3> origemFeixe = t -> peitoFreeza.apply(Math.min(t, BATE))
                .m_82549_(base.dir(1, -0.10, 0));

        // Two beams share this endpoint: a wider blue one from the hands and a thinner golden one
        // from pontoKi that starts one tick later with a different sine phase.
        c.efeito(70, 172, Efeitos.feixe(maos, origemFeixe, 0.62,
                t -> Fx.passo(70, 94, t), t -> Fx.janela(69, 170, 5, t) * (1.0 + 0.08 * Math.sin(t * 1.9)), AZUL_FORTE));
        c.efeito(70, 172, Efeitos.feixe(t -> pontoKi, origemFeixe, 0.46,
                t -> Fx.passo(71, 96, t), t -> Fx.janela(70, 168, 5, t) * (1.0 + 0.08 * Math.sin(t * 2.1 + 1)), 0xFFD978));
        c.efeito(70, 172, (t, fita, saida, leve) -> {
            // The spiral runs from the midpoint between the hands and pontoKi, so it sits between
            // the starting points of both beams.
            Vec3 de = maos.apply(t).m_165921_(pontoKi, 0.5);
            Vec3 para = origemFeixe.apply(t);
            Vec3 eixo = para.m_82546_(de).m_82541_();
            // lado and cima are built perpendicular to the beam axis and are used as the plane the
            // spiral turns in.
            Vec3 lado = eixo.m_82537_(new Vec3(0, 1, 0)).m_82541_();
            Vec3 cima = lado.m_82537_(eixo);
            double p = Fx.passo(70, 96, t);
            double sopro = Fx.janela(70, 170, 6, t);
            // Two strands, with a phase offset of PI for the second, wind on opposite sides of the
            // axis; the first strand is pale blue and the second pale gold.
            for (int fio = 0; fio < 2; fio++) {
                int n = leve ? 22 : 44;
                Vec3[] pontos = new Vec3[n];
                double[] larguras = new double[n];
                double[] intens = new double[n];
                int[] cores = new int[n];
                for (int i = 0; i < n; i++) {
                    // q runs from 0 to p along the strand, so the spiral grows together with the
                    // beam's extension; for example at p = 0.5 the last point is halfway to the
                    // target.
                    double q = (i / (double) (n - 1)) * p;
                    double volta = q * 26 - t * 0.5 + fio * Math.PI;
                    // The radius widens from 0.75 at the start to 1.25 at full length, and
                    // subtracting t * 0.5 in volta makes the spiral turn over time.
                    double raio = 0.75 + 0.5 * q;
                    pontos[i] = de.m_165921_(para, q).m_82549_(lado.m_82490_(Math.cos(volta) * raio))
                            .m_82549_(cima.m_82490_(Math.sin(volta) * raio));
                    larguras[i] = 0.05;
                    cores[i] = fio == 0 ? 0xDDF2FF : 0xFFF0C8;
                    // The sine profile begins near 0.19 (sin of 0.06 PI) and falls to 0 at the
                    // last point, because min caps the argument at PI, so each strand fades out at
                    // the target end.
                    intens[i] = 0.7 * sopro * Math.sin(Math.PI * Math.min(1, 0.06 + i / (double) (n - 1)));
                }
                saida.fita(pontos, larguras, cores, intens, fita);
            }
        });
        // The target glow grows slowly from 96 to 124 and then jumps by up to 2.2 between 128 and
        // 150, leading into the explosion.
        c.efeito(BATE, 160, Efeitos.brilho(origemFeixe,
                t -> 0.55 + 0.3 * Fx.passo(96, 124, t) + 2.2 * Fx.passo(128, 150, t), t -> 0.9, 0xEAF6FF));
        c.efeito(BATE, ESTOURA, Efeitos.flocos(freeza.m_82520_(0, 1.3, 0), BATE, 60, 6.0, 70, 0.1,
                t -> t, 0xFFFFFF, AZUL, 1.2, 931L));
        c.efeito(BATE, 190, Efeitos.poeira(freeza, BATE, 80, 8.0, 40, 0xB8AE92, 0.5, t -> t, 941L));
        // pedras lançadas do ponto do impacto
        c.efeito(BATE, 190, Efeitos.pedras(freeza, 2, 8.0, 60, 3.0, t -> (t - BATE) * 0.9,
                new int[]{0x3F4436, 0x59604A, 0x6B6A52}, t -> Fx.janela(BATE, 186, 10, t), 951L));
        // Before BATE the light travels from the hands toward Freeza as Fx.passo(SOLTA, BATE, t)
        // rises; from BATE on it stays fixed 1.6 above Freeza.
        c.efeito(SOLTA, 240, Efeitos.luz(t -> t < BATE ? maos.apply(t).m_165921_(freeza, Fx.passo(SOLTA, BATE, t))
                : freeza.m_82520_(0, 1.6, 0), 22, AZUL, t -> 3.0 * Fx.janela(70, 226, 10, t)));

        // explosão: coluna de luz, clarão e esfera crescendo sobre o Freeza
        c.efeito(ESTOURA, 226, Efeitos.coluna(t -> freeza.m_82520_(0, -2, 0), 4.6, 46, 40,
                t -> Fx.janela(ESTOURA, 224, 14, t), 0.10, 0.5, 0xFFFFFF, AZUL, 961L));
        // Radius grows from 4 to 13 over the first 24 ticks after ESTOURA, because the argument is
        // clamped to [0, 1], and the intensity fades between 186 and 224.
        c.efeito(ESTOURA, 226, Efeitos.brilho(t -> freeza.m_82520_(0, 3, 0),
                t -> 4.0 + 9.0 * Fx.sai(Fx.lim((t - ESTOURA) / 24.0, 0, 1)),
                t -> 0.95 * (1.0 - Fx.passo(186, 224, t)), 0xDDF2FF));
        c.efeito(ESTOURA, 206, (t, fita, saida, leve) -> {
            // q reaches 1 at tick 196 (150 + 46) and stays clamped for the last ten ticks of this
            // effect; for example at tick 173, q = 0.5.
            double q = Fx.lim((t - ESTOURA) / 46.0, 0, 1);
            // sumir stays at 1 until q passes 0.45, about tick 171, then drives the sphere and
            // glow toward zero as q reaches 1.
            double sumir = 1.0 - Fx.passo(0.45, 1.0, q);
            Fx.esfera(saida, freeza.m_82520_(0, 0.5, 0), 3.0 + 11.0 * Fx.sai(q), leve ? 20 : 36,
                    0xF4FBFF, AZUL, 0xFFFFFF, 0.80 * sumir, fita);
            saida.lote(Saida.Material.LUZ).brilho(freeza.m_82520_(0, 3, 0), 8.0 + 20.0 * Fx.sai(q), fita, AZUL, 0.8 * sumir);
        });
        c.efeito(ESTOURA, 220, Efeitos.anel(freeza, ESTOURA, 40, 26, 0.7, 0xFFFFFF, AZUL));
        c.efeito(ESTOURA, 240, Efeitos.poeira(freeza, ESTOURA + 2, 84, 16, 54, 0xB9AE86, 0.5, t -> t, 971L));
        c.efeito(ESTOURA, 240, Efeitos.flocos(freeza.m_82520_(0, 4, 0), ESTOURA, 88, 8.0, 110, 0.14,
                t -> t, 0xFFFFFF, AZUL, -0.3, 981L));
        // partículas na lente logo depois da explosão
        c.efeito(ESTOURA + 6, 182, Efeitos.naLente(160, 18, 16, 0xC9B98A, 0.36, 991L));

        // Sounds are keyed to the same beats as the effects, with two impact sounds layered at
        // BATE and a lower-pitched impact at ESTOURA.
        c.som(1, "aura_start", 0.4, 1.0, 0, null)
                .som(4, "ki_kame_charge", 0.7, 1.0, 60, null)
                .som(46, "ki_burning_charge", 0.5, 1.2, 24, null)
                .som(SOLTA, "ki_kame_fire", 1.0, 1.0, 0, null)
                .som(71, "ki_beam_fire", 0.7, 1.1, 0, null)
                .som(BATE, "ki_explosion_impact", 0.7, 1.0, 0, null)
                .som(BATE, "dragon_fist", 0.5, 0.9, 0, null)
                .som(104, "oozaru_growl_player", 0.4, 1.3, 30, null)
                .som(132, "ki_explosion_charge", 0.7, 1.0, 18, null)
                .som(ESTOURA, "ki_explosion_impact", 1.1, 0.75, 0, null)
                .som(151, "ki_supernova_fire", 0.8, 0.9, 0, null)
                .som(ESTOURA + 6, "ud_sfx_queda_pedras", 0.6, 0.9, 0, null)
                .som(ESTOURA + 8, "ud_sfx_voo_vento", 0.8, 1.0, 40, null)
                .som(200, "insta_form_off", 0.4, 1.0, 0, null);
        c.musica("dragonminez:cutscene.saga16_rf29", 3.79, 0.85, 0.30, 2.5);
        // The black track starts at 1, drops to 0 by tick 7, stays at 0 until 230 and returns to 1
        // at DURACAO, so the scene opens and closes on the same level.
        c.preto(Trilha.de(0, 1, 7, 0, 230, 0, 240, 1));
        // The speech track runs from 10 to 46 for Goku, matching his speaking face from 10 to 44
        // and the first camera shot, which ends at 46.
        c.fala(10, 46, "goku", 34);
        return c.construir();
    }
}
