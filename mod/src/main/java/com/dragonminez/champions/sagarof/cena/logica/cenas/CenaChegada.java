/*
 * Builds the arrival cutscene as a CenaRof by filling one builder from CenaRof.de and then calling
 * construir at the end. The builder receives actors, three camera acts, effects, sounds, music, a
 * black fade and subtitles, in that order. Every position is an offset from a single stage mark,
 * so moving that mark moves the whole scene together. Actor tracks, effects and sounds share one
 * absolute tick timeline, while the shots inside each act count from that act's first tick. CHEGA
 * and TIRO tie several of these together, but many of the matching ticks are written as literals
 * next to them.
 */
package com.dragonminez.champions.sagarof.cena.logica.cenas;

import com.dragonminez.champions.sagarof.cena.logica.Ator;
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

/**
 * A chegada de Goku e Vegeta ao campo da invasao.
 *
 * <p>Tres atos numa unica linha do tempo. <b>A (0–158)</b>: Kuririn sente o ki, Goku e depois
 * Vegeta aparecem no palco. <b>B (158–240)</b>: Freeza observa, Ginyu avanca, e Vegeta carrega e
 * dispara da mao. <b>C (240–360)</b>: Vegeta, e depois os dois lado a lado diante de Freeza.
 */
public final class CenaChegada {

    public static final String ID = "rof_chegada";
    /**
     * The climate effect uses this value directly, while act C, Goku and Vegeta's appearance
     * windows and the last fade keyframe end at a literal 360 that must be changed along with it.
     */
    public static final int DURACAO = 360;

    /** O tick em que Goku aparece no palco. */
    public static final int CHEGA = 56;
    /** O tiro saindo da mao do Vegeta. */
    public static final int TIRO = 222;

    /**
     * Shared tint for the arrival glow and ring, Vegeta's charge glow and light, the beam and the
     * impact flakes.
     */
    private static final int AZUL = 0x9FD0FF;
    /**
     * Passed as the hair colour for both Goku and Vegeta.
     */
    private static final int PRETO = 0x17171C;

    /**
     * Has no instances; the scene only exists through montar.
     */
    private CenaChegada() {
    }

    /**
     * Starts a new builder on each call, so each call assembles its own scene from scratch.
     */
    public static CenaRof montar() {
        CenaRof.Construtor c = CenaRof.de(ID, DURACAO, Cenario.de("rof_campo_invasao"));
        // Each later offset and yaw is taken from this one mark.
        Marca m = c.cenario().marca("palco.sacrificio");
        // Goku's and Vegeta's spots are kept in variables because the arrival effect loop reuses
        // them.
        Vec3 pGoku = m.mais(0, 0, -1.15);
        Vec3 pVegeta = m.mais(-0.3, 0, 1.25);

        // --- Elenco ------------------------------------------------------------------------
        c.ator("goku", ModeloAtor.GOKU).em(pGoku, m.yaw())
                .clipe("rof.chegada.goku").cabelo(1, PRETO)
                .luz(Trilha.de(
                        0, 0.12, 56, 0.6, 68, 0.12
                ))
                .tinta(0xFFFFFF, Trilha.de(
                        56, 1, 62, 0
                ))
                .aparece(56, 360)
                .fala(92, 148, "goku_fala")
                .pisca(150, 360, "goku_fecha");

        // Vegeta's tracks repeat Goku's five ticks later: light peaks at 0.6 on tick 61 and
        // settles to 0.12 by 73, the white tint runs from 61 to 67, and he is visible from 61. His
        // serious face covers the charge from 206 to 244, and his speech from 244 to 312 sits
        // inside the subtitle at 244–314.
        c.ator("vegeta", ModeloAtor.VEGETA).em(pVegeta, m.yaw())
                .clipe("rof.chegada.vegeta").cabelo(2, PRETO)
                .luz(Trilha.de(
                        0, 0.12, 61, 0.6, 73, 0.12
                ))
                .tinta(0xFFFFFF, Trilha.de(
                        61, 1, 67, 0
                ))
                .aparece(61, 360)
                .fala(244, 312, "vegeta_fala")
                .rosto(206, 244, "vegeta_serio")
                .pisca(312, 350, "vegeta_fecha");
        // Kuririn is scaled to 0.9, and his light is fixed at the 0.12 level the arriving heroes
        // settle back to.
        c.ator("kuririn", ModeloAtor.KURIRIN).escala(Trilha.fixa(0.9))
                .em(m.mais(-5.2, 0, -2.6), m.yaw())
                .clipe("rof.chegada.kuririn")
                .luz(Trilha.fixa(0.12));
        // Gohan only holds the shared kneeling clip for the whole scene.
        c.ator("gohan", ModeloAtor.GOHAN).em(m.mais(-5.8, 0, 2.2), m.yaw())
                .clipe(0, "rof.comum.ajoelhado", 0, 0)
                .luz(Trilha.fixa(0.12));
        // Freeza is raised 1.6 and turned opposite the stage yaw; the last shot, H9, looks toward
        // a point close to him.
        Vec3 pFreeza = m.mais(19, 1.6, -3.4);
        c.ator("freeza", ModeloAtor.FREEZA_PRIMEIRA).em(pFreeza, m.yaw() + 180)
                .clipe("rof.chegada.freeza")
                .luz(Trilha.fixa(0.18));

        // Ginyu avanca do fundo em direcao ao palco entre os ticks 182 e 222, e some depois do tiro.
        c.ator("ginyu", ModeloAtor.GINYU).em(new Ator.Lugar() {
                    public Vec3 pos(double t) {
                        // The ratio is 0 at tick 182 and 1 at tick 222, forty ticks later, which
                        // is the shot tick.
                        double k = Fx.lim((t - 182) / 40.0, 0, 1);
                        // Tracing the formula: k=0 gives the offset (14.5, 0, 1.5), k=0.5 gives x
                        // = 14.5 - 12.3*0.5*0.85 ≈ 9.27, and k=1 gives (2.2, 0, 1.25), the same
                        // spot where the impact flakes spawn. The factor 0.7+0.3k makes him cover
                        // ground slowly at first and faster near the end.
                        return m.mais(14.5 - 12.3 * k * (0.7 + 0.3 * k), 0, 1.5 - 0.25 * k);
                    }

                    public double yaw(double t) {
                        // Ginyu faces back toward the stage, the same way Freeza does.
                        return m.yaw() + 180;
                    }
                })
                .clipe("rof.chegada.ginyu")
                .luz(Trilha.de(
                        0, 0.12, 220, 0.12, 223, 0.9
                ))
                .tinta(0xE8F4FF, Trilha.de(
                        221, 0, 224, 1
                ))
                .alfa(Trilha.de(
                        226, 1, 234, 0
                ))
                .aparece(150, 234);

        // --- Ato A (0–158) -----------------------------------------------------------------
        c.ato(0, 158, m.base(), "kuririn", "goku", sh -> {
            // Act A starts at 0, so its shot ticks are also absolute: H1 stays on Kuririn until
            // 42, H2 runs 42–88 so that Goku's arrival at 56 lands mid-shot, and H3 holds on Goku
            // until 158.
            sh.voo(0, 42, "H1 o ki", Direcao.rosto(sh,
                            "kuririn", 0, 42, 0,
                            Direcao.foco(2.5, 26, 0.06, 42, 3),
                            Direcao.foco(2.0, 14, 0.00, 35)),
                    0.010, 0.5);
            // Between the keys at 42, 62 and 88, the camera offset moves x from 3.0 to 4.2 and
            // raises the look point from 0.80 to 1.35.
            sh.voo(42, 88, "H2 num piscar", Voo.de().chave(42,
                            Voo.Onde.fixo(3.0, 1.00, -2.8),
                            Voo.Onde.fixo(0, 0.80, 0.1),
                            58, -5
                    ).chave(62,
                            Voo.Onde.fixo(3.3, 1.02, -2.1),
                            Voo.Onde.fixo(0, 0.80, 0.0),
                            60, -2
                    ).chave(88,
                            Voo.Onde.fixo(4.2, 1.05, -0.9),
                            Voo.Onde.fixo(0, 1.35, 0.1),
                            54, 1
                    ),
                    0.012, 0.7);
            sh.voo(88, 158, "H3 Goku", Direcao.rosto(sh,
                            "goku", 88, 158, -0.06,
                            Direcao.foco(2.5, -22, -0.08, 39, 2),
                            Direcao.foco(2.1, -12, -0.04, 34),
                            Direcao.foco(1.95, -6, 0.00, 32, -1)),
                    0.008, 0.4);
            // The tremor at CHEGA shakes the frame on Goku's arrival.
            sh.r().letterbox(Trilha.fixa(0.85))
                    .vinheta(Trilha.fixa(0.18))
                    .tremor(CHEGA, 0.4, 10);
        });

        // --- Ato B (158–240) ---------------------------------------------------------------
        // Os tempos dos planos sao relativos ao inicio do ato.
        c.ato(158, 240, m.base(), "freeza", "vegeta", sh -> {
            // Subtracting inicio turns absolute ticks into act ticks: TIRO - inicio = 64 and 240 -
            // inicio = 82.
            int inicio = 158;
            sh.voo(0, 24, "H4 Freeza v\u00ea", Direcao.rosto(sh,
                            "freeza", 0, 24, -0.04,
                            Direcao.foco(2.3, 20, -0.12, 38, 2),
                            Direcao.foco(1.85, 9, -0.06, 32)),
                    0.010, 0.5);
            // H5 runs from 24 to 50 (ticks 182–208) over Vegeta's shoulder toward Ginyu's chest
            // bone, beginning just as Ginyu starts to move at 182.
            sh.voo(24, 50, "H5 o Ginyu vem", Direcao.ombro(sh,
                            "vegeta", sh.osso("ginyu", Osso.PEITO),
                            24, 50,
                            2.5, 1.35, 0.35, 44,
                            2.1, 1.20, 0.25, 38),
                    0.020, 1.2);
            // H6 runs from 50 to 64 (ticks 208–222) on a point of the right forearm close to the
            // muniArm attachment, which uses -7.6 instead of -7.
            sh.voo(50, TIRO - inicio, "H6 a m\u00e3o",
                    Direcao.parte(sh,
                            "vegeta", sh.ponto("vegeta", "right_forearm", 0, -7, 0),
                            50, TIRO - inicio, 0,
                            Direcao.foco(1.35, 16, 0.05, 82, 6),
                            Direcao.foco(0.82, 8, 0.03, 96, 2)),
                    0.020, 1.2);
            // H7 starts exactly on the shot at tick 222 and lasts until the act ends at 240.
            sh.voo(TIRO - inicio, 240 - inicio, "H7 o clar\u00e3o", Voo.de().chave(TIRO - inicio,
                            Voo.Onde.fixo(0.9, 1.20, 6.2),
                            Voo.Onde.fixo(1.5, 1.25, 1.2),
                            54, -6
                    ).chave(240 - inicio,
                            Voo.Onde.fixo(1.0, 1.10, 5.4),
                            Voo.Onde.fixo(1.7, 1.25, 1.2),
                            50, -1
                    ),
                    0.030, 1.8);
            // The first tremor at 24 (tick 182) matches Ginyu's advance. The heavy tremor and the
            // impact land at 64 (tick 222), and the flash follows at 66 (tick 224).
            sh.r().letterbox(Trilha.fixa(0.85))
                    .vinheta(Trilha.fixa(0.20))
                    .tremor(24, 0.30, 26)
                    .tremor(TIRO - inicio, 1.0, 16)
                    .impacto(TIRO - inicio, PontoLivre.de(t -> new Vec3(1.6, 1.25, 1.25)),
                            Impacto.PRETO_NO_BRANCO, Impacto.BRANCO_NO_PRETO)
                    .clarao(TIRO - inicio + 2, 0.44, 0xDCEEFF, 1, 10);
        });

        // --- Ato C (240–360) ---------------------------------------------------------------
        c.ato(240, 360, m.base(), "vegeta", "goku", sh -> {
            // Here 360 - inicio = 120, the end of act C.
            int inicio = 240;
            // H8 covers 0–74 (ticks 240–314), which spans Vegeta's subtitle.
            sh.voo(0, 74, "H8 Vegeta", Direcao.rosto(sh,
                            "vegeta", 0, 74, -0.05,
                            Direcao.foco(2.4, 32, 0.04, 39, -2),
                            Direcao.foco(2.0, 18, 0.02, 34),
                            Direcao.foco(1.85, 9, 0, 31, 1)),
                    0.008, 0.4);
            // H9 fills ticks 314–360, starting right as Vegeta's subtitle ends.
            sh.voo(74, 360 - inicio, "H9 lado a lado", Voo.de().chave(74,
                            Voo.Onde.fixo(-4.6, 1.15, 0.5),
                            Voo.Onde.fixo(19, 3.4, -2.0),
                            46, 1
                    ).chave(360 - inicio,
                            Voo.Onde.fixo(-3.9, 1.55, 0.2),
                            Voo.Onde.fixo(19, 3.0, -2.6),
                            40, -1
                    ),
                    0.010, 0.5);
            // All three acts use the same 0.85 letterbox, so the cuts between acts do not change
            // the frame.
            sh.r().letterbox(Trilha.fixa(0.85)).vinheta(Trilha.fixa(0.20));
        });

        // --- Efeitos -------------------------------------------------------------------------
        // Clima presente o tempo todo.
        c.efeito(0, DURACAO, Efeitos.clima(t -> 0.95, 0xF4F4FF,
                t -> 0.0, t -> 0.95));

        // Chegada (Goku aos 56, Vegeta aos 61): risco de luz vertical, anel e poeira.
        for (int i = 0; i < 2; i++) {
            // Iteration 0 handles Goku and iteration 1 handles Vegeta.
            Vec3 pos = i == 0 ? pGoku : pVegeta;
            // This gives t0 = 56 and 61, which must match the aparece, luz and tinta ticks written
            // as literals on both actors.
            double t0 = CHEGA + i * 5;
            // The streak window opens 3 ticks before the arrival and closes 10 after it: 53–66 for
            // Goku and 58–71 for Vegeta.
            c.efeito(t0 - 3, t0 + 10, (t, cam, out, y) -> {
                // The weight v, taken over that same window, scales the streak's length, width and
                // alpha as well as the glow's size and alpha.
                double v = Fx.janela(t0 - 3, t0 + 10, 3, t);
                // The streak starts 1.0 above the hero's feet and points straight up.
                out.lote(Saida.Material.LUZ)
                        .risco(pos.m_82520_(0, 1.0, 0), new Vec3(0, 1, 0),
                                2.6 * v, 0.12 * v, cam, 0xEAF6FF, v);
                out.lote(Saida.Material.LUZ)
                        .brilho(pos.m_82520_(0, 1.0, 0), 1.1 * v, cam, AZUL, 0.5 * v);
            });
            // The ring lasts 30 ticks and the dust below lasts 40, both starting on the arrival
            // tick.
            c.efeito(t0, t0 + 30, Efeitos.anel(pos, t0, 22, 3.6, 0.14, 0xEAF6FF, AZUL));
            // The seed becomes 900 for Goku and 940 for Vegeta, so the two dust bursts differ.
            c.efeito(t0, t0 + 40, Efeitos.poeira(pos, t0, 34, 2.6, 16, 0x9C937A, 0.3, t -> t, 900 + i * 40));
        }

        // Brilho e luz na mao do Vegeta, presos ao antebraco, carregando ate o tiro.
        DoubleFunction<Vec3> muniArm = Direcao.noOsso(c,
                "vegeta", "right_forearm", 0, -7.6, 0);
        // Ticks 204–212 and 224–230 shape the glow's alpha, and ticks 206–222 grow its size from
        // 0.10 toward 0.52, which peaks on the shot.
        c.efeito(204, 230, Efeitos.brilho(muniArm,
                t -> 0.10 + 0.42 * Fx.passo(206, 222, t),
                t -> 0.95 * Fx.passo(204, 212, t) * (1 - Fx.passo(224, 230, t)), AZUL));
        // This light follows the same forearm point with radius 8 and intensity up to 2.0. It
        // fades from 228 to 242, so it outlasts the glow.
        c.efeito(204, 242, Efeitos.luz(muniArm, 8, AZUL, t ->
                2.0 * Fx.passo(206, 222, t) * (1 - Fx.passo(228, 242, t))));

        // O feixe da mao do Vegeta ate o alvo.
        c.efeito(221, 244, Efeitos.feixe(muniArm,
                t -> m.mais(20, 1.5, 1.6),
                0.42, t -> Fx.passo(221, 225, t),
                t -> t < 230 ? 1.2 : 1.2 * (1 - Fx.passo(230, 242, t)), AZUL));

        // Flocos e poeira do impacto.
        c.efeito(TIRO, 290, Efeitos.flocos(m.mais(2.2, 1.2, 1.25), TIRO + 2, 54, 4.2, 60, 0.08,
                t -> t, 0xEAF6FF, AZUL, 1.8, 951L));
        // The dust uses seed 961 and the flakes use 951, both distinct from the arrival seeds. The
        // dust sits at x 2.4, just past the flakes at 2.2.
        c.efeito(TIRO, 300, Efeitos.poeira(m.mais(2.4, 0, 1.25), TIRO + 1, 58, 4.4, 28,
                0xA79C7E, 0.4, t -> t, 961L));

        // --- Som -----------------------------------------------------------------------------
        c.som(1, "ud_sfx_voo_vento", 0.22, 0.80, 50, null)
                .som(20, "lockon", 0.35, 0.8, 0, null)
                .som(CHEGA, "tp", 0.7, 1.1, 0, null)                    // chegada do Goku
                .som(61, "tp_short", 0.6, 1.0, 0, null)                     // chegada do Vegeta
                .som(168, "evasion1", 0.3, 0.8, 0, null)
                .som(184, "oozaru_growl_player", 0.25, 1.3, 30, null)
                // Cinco golpes espacados de 6 ticks, alternando o tom.
                .som(186, "block1", 0.20, 0.90, 0, null)
                .som(192, "block1", 0.20, 0.95, 0, null)
                .som(198, "block1", 0.20, 0.90, 0, null)
                .som(204, "block1", 0.20, 0.95, 0, null)
                .som(210, "block1", 0.20, 0.90, 0, null)
                // A carga e o tiro do Vegeta.
                .som(206, "ki_burning_charge", 0.45, 1.3, 16, null)
                .som(TIRO, "ki_burning_fire", 0.80, 1.0, 0, null)
                .som(223, "ki_explosion_impact", 0.70, 0.9, 0, null)
                .som(226, "ud_sfx_queda_pedras", 0.40, 0.9, 0, null)
                .som(318, "ud_sfx_voo_vento", 0.25, 0.9, 40, null);

        // --- Musica --------------------------------------------------------------------------
        c.musica("dragonminez:cutscene.saga16_rf19", 32.73, 0.85, 0.30, 2.5);

        // --- Fade do preto -------------------------------------------------------------------
        c.preto(Trilha.de(
                0, 1, 8, 0, 348, 0, 360, 1
        ));

        // --- Legendas ------------------------------------------------------------------------
        c.fala(90, 150, "goku", 28)
                .fala(244, 314, "vegeta", 29);

        // construir comes after every registration, so anything added to c below this line would
        // not reach the returned scene.
        return c.construir();
    }
}
