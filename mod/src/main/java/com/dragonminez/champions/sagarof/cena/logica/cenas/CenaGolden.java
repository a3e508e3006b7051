/*
 * Assembles the Golden Freeza transformation cutscene as one CenaRof: the static montar fills a
 * single builder with four actors, two camera acts, screen post-processing, world effects, sounds,
 * music and a line of dialogue, then builds it. Every timing is a scene tick from 0 to DURACAO.
 * Many shots and effect curves are keyed on an older, shorter timeline and reach scene ticks
 * through antigo, the desloca shifts or the slowed clock tempoEfeitos. The helpers casca and
 * cratera only add effects to the builder they are handed, so their calls can sit anywhere before
 * construir.
 */
package com.dragonminez.champions.sagarof.cena.logica.cenas;

import com.dragonminez.champions.sagarof.cena.logica.CenaRof;
import com.dragonminez.champions.sagarof.cena.logica.Cenario;
import com.dragonminez.champions.sagarof.cena.logica.CorposRof;
import com.dragonminez.champions.sagarof.cena.logica.Marca;
import com.dragonminez.champions.sagarof.cena.logica.ModeloAtor;
import com.dragonminez.champions.sagarof.cena.logica.Saida;
import com.dragonminez.champions.sagarof.cena.logica.Voo;
import com.dragonminez.champions.sagarof.cena.logica.fx.Efeitos;
import com.dragonminez.champions.sagarof.cena.logica.fx.Fx;
import com.dragonminez.champions.sagarof.cena.logica.fx.Objetos;
import com.dragonminez.champions.ultimates.divinas.diretor.Curva;
import com.dragonminez.champions.ultimates.divinas.diretor.Impacto;
import com.dragonminez.champions.ultimates.divinas.diretor.Osso;
import com.dragonminez.champions.ultimates.divinas.diretor.Ponto;
import com.dragonminez.champions.ultimates.divinas.diretor.PontoLivre;
import com.dragonminez.champions.ultimates.divinas.diretor.Trilha;

import java.util.function.DoubleUnaryOperator;

import net.minecraft.world.phys.Vec3;

/**
 * A transformação dourada do Freeza: a casca racha, estoura em luz e o Ouro encara Goku e Vegeta.
 */
public final class CenaGolden {

    /**
     * Scene identifier passed to CenaRof.de together with the length below.
     */
    public static final String ID = "rof_golden";
    /**
     * Total length in ticks; every track, act and effect in montar ends at or before this tick,
     * and the second act covers the final 184 ticks (612 minus 428).
     */
    public static final int DURACAO = 612;

    /** Tique do estouro da transformação. */
    public static final int ESTOURO = 352;

    // Marcos da linha do tempo da cena.
    private static final int RACHA = 214;
    /**
     * The crack stretch 214–318 is 104 ticks long, which is why antigo subtracts 104 after it and
     * several shots use desloca(104).
     */
    private static final int RACHA_FIM = 318;
    /**
     * Ground-burst tick; tempoEfeitos runs at normal speed only before this point.
     */
    private static final int CHAO = 360;
    /**
     * Start of the close-up, where the Ouro, Goku and Vegeta clips restart from offset CHAO so the
     * close replays the moment of the burst.
     */
    private static final int PERTO = 386;
    /**
     * End of the first act; 428 minus the 172 that antigo subtracts gives 256, the old tick at
     * which the second act's shots begin.
     */
    private static final int PERTO_FIM = 428;

    /**
     * Packed RGB gold used as the outer or secondary colour of rings, threads, beams and the
     * shell.
     */
    private static final int OURO = 0xFFC83C;

    /**
     * Lighter packed RGB gold used as the highlight colour beside OURO.
     */
    private static final int OURO_CLARO = 0xFFF1B8;

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private CenaGolden() {}

    /**
     * Converte o tique da cena para a linha antiga: fica parada durante a racha e o close, e
     * desconta os trechos inseridos.
     */
    private static double antigo(double go) {
        // Before the crack the two timelines agree, for example 100 maps to 100.
        if (go < RACHA) return go;
        // Every tick of the crack stretch returns 214, so curves read through antigo stay frozen
        // while the shell cracks, for example 250 gives 214.
        if (go < RACHA_FIM) return RACHA;
        // After the crack the 104 inserted ticks are removed; 330 gives 226, and 318 gives 214, so
        // the mapping is continuous at RACHA_FIM.
        if (go < CHAO) return go - (RACHA_FIM - RACHA);
        // From the ground burst to the end of the close the old clock holds at 256; 359 gives 255,
        // so there is no jump at CHAO.
        if (go < PERTO_FIM) return 256.0;
        // 172 is the 104 crack ticks plus the 68 ticks from CHAO to PERTO_FIM; 428 gives 256 and
        // 612 gives 440.
        return go - 172.0;
    }

    /**
     * Each call creates a new builder and returns a newly built scene; no static state is kept
     * between calls.
     */
    public static CenaRof montar() {
        // The crater field scenery supplies the named marker that every position below depends on.
        CenaRof.Construtor c = CenaRof.de(ID, DURACAO, Cenario.de("rof_campo_invasao_crateras"));

        // All actor and effect positions come from this marker, so moving it in the scenery moves
        // the whole scene.
        Marca palco = c.cenario().marca("palco.golden.chefe");
        Vec3 base = palco.pos();
        // Goku stands 25 units along x from the boss; the camera targets near x 25 in G3, G7c and
        // G14 point at this spot.
        Vec3 baseGoku = palco.mais(25, 0, 0);
        // Vegeta stands 1.2 further along x and 2.4 back in z from Goku; the G3 targets at x 25.4
        // fall between the two.
        Vec3 baseVegeta = palco.mais(26.2, 0, -2.4);

        // Freeza na forma final: some no estouro.
        c.ator("freeza", ModeloAtor.FREEZA)
                .em(base, palco.yaw())
                .clipe("rof.golden.freeza")
                .aparece(0, ESTOURO + 1)
                .tinta(0x6E3F08, Trilha.de(316, 0.0, 330, 0.75, 344, 0.92))
                .luz(Trilha.de(110, 0.0, 170, 0.4, 212, 0.75, 236, 0.6, 276, 0.8))
                .racha(0xFFD873,
                        Trilha.de(Curva.SAI, 236, 0.0, 247, 1.0),
                        Trilha.de(Curva.SAI, 250, 0.0, 260, 1.0),
                        Trilha.de(Curva.SAI, 262, 0.0, 273, 1.0),
                        Trilha.de(274, 0.0, 300, 1.0),
                        Trilha.de(236, 1.0, 276, 1.25, 290, 1.7, 318, 1.5, 344, 2.2))
                .pisca(4, 48, "freeza_fecha")
                .fala(52, 78, "freeza_fala")
                .rosto(139, 169, "freeza_fecha")
                .rosto(189, 250, "freeza_grito")
                .rosto(262, 332, "freeza_grito");

        // Ouro: entra logo depois do estouro e retoma o clipe a partir do chão.
        c.ator("ouro", ModeloAtor.FREEZA_OURO)
                .em(base, palco.yaw())
                .clipe(0, "rof.golden.freeza", 0.0, 0.0)
                .clipe(PERTO, "rof.golden.freeza", CHAO, 0.0)
                .aparece(ESTOURO + 1, DURACAO)
                .tinta(0xFFF6D2, Trilha.de(Curva.SAI,
                        353, 1.0,
                        358, 0.7,
                        384, 0.62,
                        396, 0.2,
                        428, 0.08,
                        466, 0.0))
                .luz(Trilha.de(ESTOURO, 1.0,
                        PERTO_FIM, 0.7,
                        PERTO_FIM + 34, 0.55,
                        PERTO_FIM + 74, 0.22,
                        DURACAO, 0.18))
                .aura(ESTOURO + 1, DURACAO, "divino2_frostdemon_2", Trilha.de(Curva.SAI,
                        ESTOURO + 1, 0.0,
                        ESTOURO + 5, 1.35,
                        PERTO_FIM + 38, 1.3,
                        PERTO_FIM + 84, 1.0,
                        DURACAO, 0.95), Trilha.UM)
                .rosto(ESTOURO, 398, "ouro_grito")
                .rosto(472, 488, "ouro_fecha")
                .pisca(504, 514, "ouro_fecha")
                .fala(516, 566, "ouro_fala")
                .pisca(567, 586, "ouro_fecha");

        // Goku de azul, de frente para o chefe.
        c.ator("goku", ModeloAtor.GOKU_AZUL)
                .em(baseGoku, palco.yaw() + 180.0)
                .clipe(0, "rof.golden.goku", 0.0, 0.0)
                .clipe(PERTO, "rof.golden.goku", CHAO, 0.0)
                .luz(Trilha.fixa(0.25))
                .cabelo(1, 0x1FC8FF, 0x1FC8FF, Trilha.UM, null)
                .cabeloVivo(Trilha.de(0, 0.02, 132, 0.03, 214, 0.07, 344, 0.1, 356, 0.16, 466, 0.05, 496, 0.02),
                        go -> new Vec3(0.02, 0.01, 0.05 * Fx.janela(354, 478, 12, go)),
                        Trilha.de(0, 0.006, 150, 0.02, 214, 0.034, 344, 0.05, 356, 0.07, 478, 0.008))
                .aura(0, DURACAO, "blue", Trilha.de(0, 0.35, 150, 0.5, 340, 0.6,
                        DURACAO - 146, 0.45, DURACAO - 30, 0.5, DURACAO - 14, 1.0), Trilha.UM)
                .pisca(0, 190, "goku_azul_fecha")
                .pisca(PERTO_FIM + 38, DURACAO - 26, "goku_azul_fecha")
                .rosto(196, 340, "goku_azul_serio")
                .rosto(DURACAO - 30, DURACAO, "goku_azul_serio");

        // Vegeta ao lado do Goku, sério desde o tique 92.
        c.ator("vegeta", ModeloAtor.VEGETA)
                .em(baseVegeta, palco.yaw() + 180.0)
                .clipe(0, "rof.golden.vegeta", 0.0, 0.0)
                .clipe(PERTO, "rof.golden.vegeta", CHAO, 0.0)
                .cabelo(2, 0x17171C)
                .cabeloVivo(Trilha.fixa(0.01),
                        go -> new Vec3(0.01, 0.0, 0.05 * Fx.janela(354, 478, 12, go)),
                        Trilha.de(0, 0.005, 214, 0.02, 356, 0.05, 478, 0.006))
                .rosto(92, DURACAO, "vegeta_serio");

        // The first act covers ticks 0 to 428 and so takes absolute scene ticks. Its shots follow
        // one another without a gap, from 0 to 428, and each shot ends exactly where the next
        // begins.
        c.ato(0, PERTO_FIM, palco.base(), "freeza", "goku", cena -> {
            // Bone and part handles are fetched once, and each key lambda calls em(go) on every
            // tick, so the camera follows the animated body and not a fixed spot.
            Voo.Onde olhos = cena.osso("freeza", Osso.OLHOS);
            Voo.Onde maoDir = cena.ponto("freeza", "right_forearm", 0.0, -6.4, 0.0);
            // The variable named boca follows the head bone, Osso.CABECA.
            Voo.Onde boca = cena.osso("freeza", Osso.CABECA);
            Voo.Onde peito = cena.osso("freeza", Osso.PEITO);

            // The keys at 0, 14, 31 and 50 cover the shot's span exactly; the later
            // fixed-coordinate shots follow the same pattern.
            cena.voo(0, 50, "G1 do rabo ao ombro",
                    Voo.de()
                            .chave(0, -2.5, 0.34, 0.5, 0.3, 1.2, 0.0, 92.0, -6.0)
                            .chave(14, -2.25, 0.62, 0.86, 0.5, 1.42, 0.0, 84.0, -4.0)
                            .chave(31, -2.3, 1.95, 1.05, 4.0, 1.6, -0.2, 62.0, -1.0)
                            .chave(50, -2.55, 2.45, 1.15, 14.0, 1.15, -0.5, 49.0, 1.5),
                    0.012, 0.7);
            cena.voo(50, 80, "G2 riso",
                    Voo.de()
                            .chave(50, 1.55, 1.74, 0.28, 0.10, 1.70, 0.02, 31.0, 0.0)
                            .chave(62, 2.30, 1.62, 0.46, 0.05, 1.58, 0.02, 36.0, 0.0)
                            .chave(80, 3.35, 1.46, 0.74, 0.00, 1.40, 0.00, 41.0, -1.5),
                    0.010, 0.6);
            // Both targets sit near x 25.4, between Goku's and Vegeta's offsets, so the pair is
            // framed from the boss's side.
            cena.voo(80, 104, "G3 Goku e Vegeta",
                    Voo.de()
                            .chave(80, 20.6, 1.20, 1.25, 25.4, 1.45, -0.95, 35.0, 2.0)
                            .chave(104, 21.2, 1.42, 0.86, 25.4, 1.55, -0.90, 31.0, 0.0),
                    0.012, 0.8);
            // Position and target follow the right forearm point and the head bone, so the close
            // shot keeps the moving hand in frame; these keys take no trailing pair of numbers.
            cena.voo(104, 132, "G4 a mão",
                    Voo.de()
                            .chave(104,
                                    go -> maoDir.em(go).m_82520_(0.62, -0.02, 0.16),
                                    go -> boca.em(go).m_82520_(0.0, 0.02, 0.06), 94.0, 5.0)
                            .chave(118,
                                    go -> maoDir.em(go).m_82520_(0.56, 0.03, 0.06),
                                    go -> boca.em(go).m_82520_(0.0, 0.04, 0.05), 92.0, 3.0)
                            .chave(132,
                                    go -> maoDir.em(go).m_82520_(0.50, 0.08, -0.04),
                                    go -> boca.em(go).m_82520_(0.0, 0.06, 0.03), 88.0, 0.0));
            // A fase da volta cresce como go² (0.55 + 0.45 go): começa lenta e acelera.
            cena.voo(132, 170, "G5 volta que acelera",
                    Voo.de()
                            .orbita(132, 170, 13, go -> go * go * (0.55 + 0.45 * go),
                                    Voo.Onde.fixo(0, 0, 0), 3.30, 2.35, 0.35, 2.70,
                                    16.0, 322.0, Voo.Onde.fixo(0, 1.05, 0),
                                    56.0, 70.0, 2.0, -12.0));

            // The position and target are both taken from the eyes bone, so the camera stays at a
            // constant offset from the face while it moves.
            cena.voo(170, 186, "G6 olhos",
                    Voo.de()
                            .chave(170, go -> olhos.em(go).m_82520_(1.30, 0.10, 0.14),
                                    go -> olhos.em(go).m_82520_(0.0, -0.02, 0.0), 23.0, -2.0)
                            .chave(186, go -> olhos.em(go).m_82520_(0.98, 0.04, 0.06),
                                    go -> olhos.em(go).m_82520_(0.0, 0.0, 0.0), 19.0, 1.0));

            // Cortes rápidos de 7 tiques até a racha.
            cena.voo(186, 193, "G7a pés",
                    Voo.de()
                            .chave(186, 0.86, 0.15, 0.50, -0.10, 0.50, 0.0, 94.0, 0.0)
                            .chave(193, 0.68, 0.19, 0.40, -0.10, 0.58, 0.0, 92.0, 4.0));
            cena.voo(193, 200, "G7b peito",
                    Voo.de()
                            .chave(193, 1.50, 0.95, -0.75, 0.0, 1.30, 0.0, 58.0, -4.0)
                            .chave(200, 1.25, 1.10, -0.55, 0.0, 1.38, 0.0, 54.0, -2.0));
            // A target of x 25 and height 1.83 matches Goku's offset at head height.
            cena.voo(200, 207, "G7c cabelo do Goku",
                    Voo.de()
                            .chave(200, 22.75, 1.66, 0.75, 25.0, 1.83, 0.0, 37.0, 4.0)
                            .chave(207, 22.95, 1.70, 0.62, 25.0, 1.85, 0.0, 33.0, 1.0));
            cena.voo(207, 214, "G7d o céu por dentro",
                    Voo.de()
                            .chave(207, 0.62, 0.22, 0.40, 0.10, 2.20, 0.05, 100.0, 0.0)
                            .chave(214, 0.50, 0.30, 0.30, 0.05, 2.60, 0.00, 102.0, 10.0));

            // The first crack shot opens exactly at RACHA, where antigo starts to hold at 214.
            cena.voo(214, 236, "F1 treme",
                    Voo.de()
                            .chave(214, 2.05, 0.34, -1.5, 0.0, 1.22, 0.0, 58.0, 5.0)
                            .chave(225, 1.85, 0.38, -1.35, 0.0, 1.30, 0.0, 55.0, 3.0)
                            .chave(236, 1.60, 0.46, -1.20, 0.0, 1.36, 0.0, 52.0, 1.0),
                    0.020, 1.5);
            cena.voo(236, 250, "F2 o peito",
                    Voo.de()
                            .chave(236, go -> peito.em(go).m_82520_(1.15, -0.14, -0.46),
                                    go -> peito.em(go).m_82520_(0.0, 0.02, 0.0), 38.0, -3.0)
                            .chave(250, go -> peito.em(go).m_82520_(0.86, 0.02, -0.32),
                                    go -> peito.em(go).m_82520_(0.0, 0.03, 0.0), 33.0, 0.0),
                    0.008, 1.8);
            // This point sits closer to the forearm (offset -1.5) than maoDir (offset -6.4) and is
            // created at this point because only F3 uses it.
            Voo.Onde maoEne = cena.ponto("freeza", "right_forearm", 0.0, -1.5, 0.0);
            cena.voo(250, 262, "F3 o braço",
                    Voo.de()
                            .chave(250, go -> maoEne.em(go).m_82520_(0.72, 0.20, 0.62),
                                    go -> maoEne.em(go).m_82520_(0.0, -0.02, -0.06), 46.0, 8.0)
                            .chave(262, go -> maoEne.em(go).m_82520_(0.58, 0.08, 0.40),
                                    go -> maoEne.em(go).m_82520_(0.0, 0.06, -0.14), 42.0, 3.0),
                    0.008, 1.8);
            cena.voo(262, 276, "F4 o rosto",
                    Voo.de()
                            .chave(262, go -> olhos.em(go).m_82520_(1.00, -0.02, -0.40),
                                    go -> olhos.em(go).m_82520_(0.0, -0.03, 0.0), 31.0, 4.0)
                            .chave(276, go -> olhos.em(go).m_82520_(0.78, -0.01, -0.20),
                                    go -> olhos.em(go).m_82520_(0.0, -0.02, 0.0), 25.0, 0.0),
                    0.007, 1.8);
            // The F shots fill the stretch that antigo freezes, so camera motion carries on while
            // the climate curves read through antigo hold still.
            cena.voo(276, 304, "F5 o céu doura",
                    Voo.de()
                            .chave(276, 4.6, 0.50, -2.6, 0.0, 1.35, 0.0, 62.0, -3.0)
                            .chave(289, 6.1, 0.80, -3.4, 0.0, 1.80, 0.0, 68.0, 0.0)
                            .chave(304, 7.2, 1.25, -3.9, 0.0, 2.20, 0.0, 70.0, 2.0),
                    0.012, 0.9);
            // Ends at RACHA_FIM, where the shifted old-timeline shots take over.
            cena.voo(304, 318, "F6 as costas",
                    Voo.de()
                            .chave(304, -2.5, 0.50, 1.5, 0.1, 1.10, 0.0, 64.0, 5.0)
                            .chave(318, -2.15, 0.95, 1.15, 0.1, 1.20, 0.0, 58.0, 1.0),
                    0.010, 1.2);

            // Planos escritos na linha antiga, deslocados 104 tiques para depois da racha.
            cena.voo(318, 344, "G8 a casca fecha",
                    Voo.de()
                            .chave(214, 5.4, 0.50, 2.6, 0.0, 1.40, 0.0, 60.0, 3.0)
                            .chave(228, 4.6, 0.56, 2.1, 0.0, 1.36, 0.0, 54.0, 1.0)
                            .chave(240, 4.0, 0.62, 1.7, 0.0, 1.32, 0.0, 50.0, 0.0)
                            .assenta().desloca(104));
            // Old keys 240 and 248 become 344 and 352, so this shot ends exactly at ESTOURO.
            cena.voo(344, 352, "G8b silêncio",
                    Voo.de()
                            .chave(240, 3.45, 1.20, 0.12, 0.0, 1.25, 0.0, 42.0, 1.5)
                            .chave(248, 2.95, 1.20, 0.00, 0.0, 1.26, 0.0, 42.0, 0.0)
                            .desloca(104));
            // Old keys 248 to 256 become 352 to 360, so the burst shot closes at CHAO, matching
            // antigo's subtraction of 104 in that range.
            cena.voo(352, 360, "G9 estouro",
                    Voo.de()
                            .chave(248, 3.50, 0.45, -1.30, 0.0, 1.30, 0.0, 52.0, -4.0)
                            .chave(250, 3.60, 0.46, -1.30, 0.0, 1.32, 0.0, 53.0, -4.0)
                            .chave(256, 5.40, 0.80, -1.10, 0.0, 1.45, 0.0, 68.0, 3.0)
                            .desloca(104));
            // This and every shot after it in the act are keyed in absolute scene ticks, with no
            // desloca.
            cena.voo(360, 386, "E0 a luz no chão",
                    Voo.de()
                            .chave(360, 12.00, 1.60, 6.4, 0.0, 1.40, 0.0, 62.0, 7.0)
                            .chave(368, 15.40, 4.40, 8.4, 0.0, 1.60, 0.0, 72.0, -4.0)
                            .chave(386, 18.20, 7.60, 10.0, 0.0, 2.00, 0.0, 76.0, 0.0),
                    0.020, 1.2);

            // Keys may fall between ticks; the 388.5 key lies inside the 384–400 window of the
            // lens effects.
            cena.voo(386, 396, "E1 a onda na lente",
                    Voo.de()
                            .chave(386, 3.5, 0.50, 1.1, 0.0, 1.30, 0.0, 58.0, -3.0)
                            .chave(388.5, 3.8, 0.58, 1.2, 0.0, 1.36, 0.0, 62.0, 9.0)
                            .chave(392, 4.8, 0.92, 1.5, 0.0, 1.46, 0.0, 65.0, -6.0)
                            .chave(396, 4.6, 0.88, 1.45, 0.0, 1.42, 0.0, 62.0, 2.0));

            // These handles read the Ouro actor, which only appears from tick 353, so they are
            // only used by shots that begin after the close starts.
            Voo.Onde rabo = cena.ponto("ouro", "tail5bio", 0, 0, 0);
            Voo.Onde peitoOuro = cena.osso("ouro", Osso.PEITO);
            Voo.Onde maoOuro = cena.ponto("ouro", "right_forearm", 0.0, -5.4, 0.0);
            cena.voo(396, 404, "E2 o rabo",
                    Voo.de()
                            .chave(396, go -> rabo.em(go).m_82520_(-1.15, 0.10, 1.05),
                                    go -> rabo.em(go).m_82520_(0.30, 0.10, 0.0), 52.0, -6.0)
                            .chave(404, go -> rabo.em(go).m_82520_(-0.95, 0.22, 0.85),
                                    go -> rabo.em(go).m_82520_(0.35, 0.16, 0.0), 48.0, -1.0));
            cena.voo(404, 412, "E3 o pé sai do chão",
                    Voo.de()
                            .chave(404, 0.95, 0.10, 0.62, 0.0, 0.22, 0.10, 66.0, 4.0)
                            .chave(412, 0.82, 0.13, 0.50, 0.0, 0.30, 0.08, 62.0, 0.0));
            cena.voo(412, 420, "E4 a gema",
                    Voo.de()
                            .chave(412, go -> peitoOuro.em(go).m_82520_(1.05, -0.12, 0.42),
                                    go -> peitoOuro.em(go).m_82520_(0, -0.02, 0), 37.0, 3.0)
                            .chave(420, go -> peitoOuro.em(go).m_82520_(0.82, 0.0, 0.28),
                                    go -> peitoOuro.em(go).m_82520_(0, 0.02, 0), 32.0, 0.0));
            cena.voo(420, 428, "E5 a mão fecha",
                    Voo.de()
                            .chave(420, go -> maoOuro.em(go).m_82520_(0.72, 0.06, 0.42),
                                    go -> maoOuro.em(go).m_82520_(0, 0.02, -0.05), 58.0, -5.0)
                            .chave(428, go -> maoOuro.em(go).m_82520_(0.58, 0.0, 0.30),
                                    go -> maoOuro.em(go).m_82520_(0, 0.04, -0.08), 50.0, 0.0));

            // The point always returns (0, 1.30, 0), whatever the tick.
            Ponto soberbo = PontoLivre.de(go -> new Vec3(0, 1.30, 0)); // ponto fixo do impacto
            // The exposure dips to -0.10 at 351 and jumps to 0.18 at 353, and the vignette drops
            // from 0.70 to 0.10 between 351 and 354, so the flash lands across the two ticks
            // around ESTOURO; the aberration peaks at 353 and is cleared by 398.
            cena.r().letterbox(Trilha.fixa(0.85))
                    .vinheta(Trilha.de(
                            0, 0.15, 120, 0.25,
                            214, 0.50, 236, 0.50, 276, 0.20, 304, 0.25,
                            340, 0.60, 351, 0.70, 354, 0.10,
                            PERTO_FIM, 0.16))
                    .exposicao(Trilha.de(0, 0.0, 200, -0.02, 304, 0.0, 351, -0.10,
                            353, 0.18, 366, 0.10, 392, 0.07, PERTO_FIM, 0.04))
                    .aberracao(Trilha.de(350, 0.0, 353, 0.4, 366, 0.10, 392, 0.10, 398, 0.0))
                    .tremor(150, 0.16, 40)
                    .tremor(186, 0.30, 28)
                    .tremor(RACHA, 0.26, 22)
                    .tremor(236, 0.40, 10)
                    .tremor(250, 0.40, 10)
                    .tremor(262, 0.45, 12)
                    .tremor(276, 0.36, 30)
                    .tremor(RACHA_FIM, 0.22, 26)
                    .tremor(ESTOURO, 1.0, 34)
                    .tremor(PERTO + 1, 0.90, 14)
                    // O estouro inverte a imagem em negativo.
                    .impacto(ESTOURO, soberbo, Impacto.PRETO_NO_BRANCO, Impacto.BRANCO_NO_PRETO)
                    .clarao(ESTOURO + 2, 0.45, 0xFFEFC0, 1, 12);
        });

        // The second act runs from 428 to 612, and its shots use act-local ticks from 0 to 184.
        c.ato(PERTO_FIM, DURACAO, palco.base(), "ouro", "goku", cena -> {
            // Planos escritos na linha antiga, trazidos para o começo do ato.
            int f = -256;

            // With f = -256, old key 256 becomes local 0 and old 306 becomes 50, matching the span
            // given for the shot; because old tick 256 equals scene tick 428, local t is scene
            // tick 428 + t.
            cena.voo(0, 50, "G10 atropelada",
                    Voo.de()
                            .chave(256, 6.0, 1.20, 2.5, 0.0, 1.40, 0.0, 72.0, 4.0)
                            .chave(261, 9.5, 2.50, 3.4, 0.0, 1.60, 0.2, 84.0, 15.0)
                            .chave(267, 17.0, 3.50, 4.1, 2.0, 1.50, 0.6, 86.0, 25.0)
                            .chave(274, 25.2, 2.90, 3.2, 9.0, 1.60, 0.4, 74.0, 8.0)
                            .chave(281, 27.7, 2.20, 2.0, 12.0, 1.50, -0.2, 58.0, -4.0)
                            .chave(289, 27.9, 1.98, 1.6, 12.0, 1.45, -0.3, 51.0, 1.0)
                            .chave(306, 27.5, 1.90, 1.4, 12.0, 1.45, -0.35, 46.0, 0.0)
                            .assenta().desloca(f));
            // Old keys 306 to 332 shift to local 50 to 76.
            cena.voo(50, 76, "G11 pelos flocos",
                    Voo.de()
                            .chave(306, 4.2, 0.60, 1.50, 0.0, 1.15, 0.0, 70.0, 5.0)
                            .chave(315, 3.0, 0.32, 1.05, 0.0, 0.62, 0.0, 82.0, 3.0)
                            .chave(324, 1.8, 0.42, 0.72, 0.05, 1.00, 0.0, 78.0, 0.0)
                            .chave(332, 1.35, 0.72, 0.55, 0.05, 1.50, 0.0, 70.0, -3.0)
                            .desloca(f));
            // The orbit's phase here is go -> go, so it turns at an even rate, unlike the phase in
            // G5 that speeds up; old 332 to 362 becomes local 76 to 106.
            cena.voo(76, 106, "G12 volta lenta",
                    Voo.de()
                            .orbita(332, 362, 6, go -> go,
                                    Voo.Onde.fixo(0, 0, 0), 6.60, 6.20, 0.75, 1.15,
                                    38.0, -16.0, Voo.Onde.fixo(0, 1.15, 0),
                                    29.0, 27.0, 0.0, 0.0)
                            .desloca(f),
                    0.010, 0.5);
            // Nine closely spaced keys move the position by only a few hundredths while the
            // seventh value steps down from 35 to 21.4; old 362 to 410 becomes local 106 to 154.
            cena.voo(106, 154, "G13 fala",
                    Voo.de()
                            .chave(362, 2.25, 1.60, -0.50, 0.0, 1.62, 0.0, 35.0, 1.0)
                            .chave(371.0, 2.20, 1.61, -0.47, 0.0, 1.63, 0.0, 34.6, 1.0)
                            .chave(379.5, 2.16, 1.62, -0.45, 0.0, 1.64, 0.0, 34.2, 1.0)
                            .chave(382.5, 2.12, 1.63, -0.43, 0.0, 1.66, 0.0, 28.6, 0.0)
                            .chave(387.0, 2.10, 1.63, -0.42, 0.0, 1.66, 0.0, 28.0, 0.0)
                            .chave(393.5, 2.08, 1.64, -0.40, 0.0, 1.67, 0.0, 27.7, 0.0)
                            .chave(396.5, 2.05, 1.65, -0.38, 0.0, 1.70, 0.0, 22.4, -1.0)
                            .chave(401.0, 2.03, 1.65, -0.37, 0.0, 1.70, 0.0, 22.0, -1.0)
                            .chave(410.0, 2.00, 1.66, -0.35, 0.0, 1.70, 0.0, 21.4, -1.0)
                            .desloca(f),
                    0.006, 0.5);
            // Between old ticks 418.5 and 423 the target x swings from 5 to 25, Goku's offset, and
            // the seventh value narrows from 46 to 12.4, giving a fast swing toward Goku.
            cena.voo(154, 170, "G14 chicote",
                    Voo.de()
                            .chave(410, 1.30, 1.46, -2.55, 0.40, 1.50, 0.0, 45.0, 2.0)
                            .chave(415.5, 1.40, 1.48, -2.40, 0.55, 1.50, 0.0, 43.0, 1.0)
                            .chave(418.5, 1.50, 1.50, -2.00, 5.00, 1.45, 0.6, 46.0, 7.0)
                            .chave(421, 1.50, 1.52, -1.90, 23.00, 1.45, 1.2, 30.0, -4.0)
                            .chave(423, 1.50, 1.52, -1.90, 25.00, 1.42, 0.1, 12.4, 1.0)
                            .chave(426, 1.52, 1.52, -1.90, 25.00, 1.40, 0.05, 11.6, 0.0)
                            .desloca(f));
            // Old 426 to 440 becomes local 170 to 184, which ends the act exactly at DURACAO.
            cena.voo(170, 184, "G15 por cima do ombro",
                    Voo.de()
                            .chave(426, -1.55, 1.95, 0.95, 12.0, 1.20, -0.20, 40.0, -2.0)
                            .chave(440, -1.90, 2.02, 1.15, 12.0, 1.25, -0.30, 42.0, 0.0)
                            .desloca(f),
                    0.010, 0.5);

            // Act-local ticks again, so the tremor at 0 hits at scene tick 428, together with the
            // sounds queued at PERTO_FIM.
            cena.r().letterbox(Trilha.fixa(0.85))
                    .vinheta(Trilha.de(0, 0.16, 74, 0.20))
                    .exposicao(Trilha.de(0, 0.04, 44, 0.0))
                    .tremor(0, 0.55, 26);
        });

        // Tempo dos efeitos: normal até o chão, depois corre mais devagar.
        DoubleUnaryOperator tempoEfeitos = go -> {
            // Before the ground burst the effect clock equals the scene tick.
            if (go < CHAO) {
                return go;
            }
            // The effect clock runs at 30% speed, so scene tick 386 reads 367.8.
            if (go < PERTO) {
                return CHAO + (go - CHAO) * 0.3;
            }
            // At PERTO the clock drops back to CHAO and rises again at 30%, so the close replays
            // the same effect times; 428 reads 372.6.
            if (go < PERTO_FIM) {
                return CHAO + (go - PERTO) * 0.3;
            }
            // Past the close the clock continues from the old timeline: at 428 velho is 256,
            // giving 372.6, so the curve is continuous.
            double velho = go - 172.0;
            // 15.4 is 44 old ticks times 0.35, so the switch to half speed at old 300 (scene 472,
            // clock 388.0) has no jump; scene 612 reads 458.0.
            return 372.6 + (velho < 300.0 ? (velho - 256.0) * 0.35 : 15.399999999999999 + (velho - 300.0) * 0.5);
        };

        // A four-colour stone palette shared by all three pedras effects; cratera picks two of
        // these same values for its own stones.
        int[] self = {0x3F4436, 0x59604A, 0x2E3229, 0x6B6A52};
        // Both pulses take the raw scene tick and not antigo, so they keep moving during the crack
        // while the ramps read through antigo stay frozen.
        DoubleUnaryOperator pulso1 = go -> Fx.janela(222, 330, 34, go);
        DoubleUnaryOperator pulso2 = go -> Fx.janela(262, 324, 22, go);

        // The brightness, tint, third and fourth climate channels ramp over old ticks 110 to 246;
        // since antigo holds 214 through the crack, the ramps stop there and only the pulses
        // change the weather until 318.
        c.efeito(0, ESTOURO,
                Efeitos.clima(go -> Fx.lerp(1.0, 0.26, Fx.passo(110, 246, antigo(go)))
                                + 0.26 * pulso2.applyAsDouble(go),
                        go -> Fx.cor(0xFFF3DA, 0xFFC65C, pulso1.applyAsDouble(go)),
                        go -> 0.25 * Fx.passo(120, 240, antigo(go)) * (1.0 - pulso1.applyAsDouble(go)),
                        go -> Fx.lerp(1.0, 0.22, Fx.passo(110, 246, antigo(go))) + 0.72 * pulso2.applyAsDouble(go)));
        // For go at or past 428, antigo already returns go - 172, so both branches of the
        // condition give the same value; at 400 the ramp input is 256, and at 500 it is 328, close
        // to the end of passo(248, 330).
        c.efeito(ESTOURO, DURACAO,
                Efeitos.clima(go -> Fx.lerp(1.25, 0.86, Fx.passo(248, 330, go < PERTO_FIM ? antigo(go) : go - 172.0)),
                        go -> Fx.cor(0xFFDC94, 0xFFEBC0, Fx.passo(PERTO_FIM, 506, go)),
                        go -> 0.0,
                        go -> Fx.lerp(1.15, 0.8, Fx.passo(248, 330, antigo(go)))));

        // The glow sits on Freeza's right forearm and flickers by ±0.05 at 0.7 rad per tick, and
        // its opacity window is 106–136 inside an effect that lives from 100 to 200.
        c.efeito(100, 200,
                Efeitos.brilho(go -> CorposRof.ponto(c.atorDe("freeza"), "right_forearm",
                                new Vec3(0.0, -3.2, 0.0), go),
                        go -> 0.22 + 0.05 * Math.sin(go * 0.7),
                        go -> 0.7 * Fx.janela(106, 136, 10, go), OURO_CLARO));
        // The threads grow over old ticks 118 to 232, and their last lambda eases from 1.0 to 0.62
        // over old 150 to 236; the fixed seed 71 keeps their layout the same on every run.
        c.efeito(118, ESTOURO,
                Efeitos.fios(go -> base, 2.5, 22, go -> Fx.passo(118, 232, antigo(go)),
                        go -> Fx.lerp(1.0, 0.62, Fx.passo(150, 236, antigo(go))), 1.6, 0.035,
                        OURO_CLARO, OURO, 71L));

        // The first shell pass uses no delay and stops at RACHA, so no shell is drawn during the
        // crack.
        casca(c, base, 204, 214, 0, OURO);
        // A delay of 104 makes the second pass at 318 read 214, so the shell continues exactly
        // where the first pass stopped.
        casca(c, base, RACHA_FIM, ESTOURO, 104, OURO);

        // Pedras que sobem do chão até o estouro e somem em seguida.
        c.efeito(84, 357, Efeitos.pedras(base, 2.2, 7.5, 64, 1.7,
                go -> go < RACHA ? go - 84.0 : 130.0 + (Math.min(go, 344.0) - RACHA) * 0.55, self,
                go -> go < ESTOURO ? 1.0 : 1.0 - Fx.passo(ESTOURO, 356, go), 9001L));
        // The boss stones rise with go - 84 until RACHA and then at 0.55 speed, capped at 344 (130
        // at 214, 201.5 at 344); Goku's stones instead use antigo capped at 240, so they stop at a
        // height input of 150.
        c.efeito(84, 357, Efeitos.pedras(baseGoku, 1.2, 2.9, 20, 1.1,
                go -> Math.min(antigo(go), 240.0) - 90.0, self,
                go -> go < ESTOURO ? 1.0 : 1.0 - Fx.passo(ESTOURO, 356, go), 9301L));
        // These stones start at 230 with a height input of 0, reach 102.6 at the 344 cap, and,
        // like the other two sets, fade out fully over ESTOURO to 356, before the effect ends at
        // 357.
        c.efeito(230, 357, Efeitos.pedras(base, 3.2, 11.0, 46, 4.6,
                go -> (Math.min(go, 344.0) - 230.0) * 0.9, self,
                go -> go < ESTOURO ? 1.0 : 1.0 - Fx.passo(ESTOURO, 356, go), 9601L));

        // Fachos de luz saindo do peito do Freeza durante a racha.
        c.efeito(238, 344, Efeitos.fachos(go -> CorposRof.osso(c.atorDe("freeza"), Osso.PEITO, go),
                7, 2.4, 0.16, go -> 0.55 * Fx.passo(238, 250, go) * (1.0 - Fx.passo(316, 340, go)),
                0.020, OURO_CLARO, OURO, 811L));
        // A second, larger set of 16 beams fades in over 270–290 and fades out over 310–332, well
        // before the first set fades out over 316–340.
        c.efeito(268, 344, Efeitos.fachos(go -> CorposRof.osso(c.atorDe("freeza"), Osso.PEITO, go),
                16, 8.5, 0.50, go -> 0.80 * Fx.passo(270, 290, go) * (1.0 - Fx.passo(310, 332, go)),
                0.030, OURO_CLARO, OURO, 877L));

        // Anéis de choque no estouro e de novo no close.
        for (int i = 0; i < 2; i++) {
            // Pass 0 lasts from ESTOURO to CHAO, and pass 1 repeats the rings during the close,
            // PERTO to PERTO_FIM.
            int t0 = i == 0 ? ESTOURO : PERTO;
            int t1 = i == 0 ? CHAO : PERTO_FIM;
            // The time arguments shift by 26 ticks on the second pass: 352 and 357 become 378 and
            // 383.
            int o = i * 26;
            c.efeito(t0, t1, Efeitos.anel(base, ESTOURO + o, 34.0, 26.0, 0.5, OURO_CLARO, OURO));
            c.efeito(t0, t1, Efeitos.anel(base, 357 + o, 40.0, 20.0, 0.3, 0xFFFFFF, OURO));
        }

        // The crater effects are added as a separate group; they cover CHAO to PERTO, plus a light
        // that starts at ESTOURO + 4.
        cratera(c, base);

        // Both lens hits fall inside the E1 shot (386–396), and their seeds differ, so their
        // patterns differ.
        c.efeito(384, 400, Efeitos.naLente(385, 14, 22, 0xC9B98A, 0.42, 515L));
        c.efeito(384, 398, Efeitos.naLente(386, 9, 10, 0xFFE9AE, 0.30, 525L));

        // After the close the rings return with fixed time arguments 420 and 425 until 472.
        c.efeito(PERTO_FIM, 472, Efeitos.anel(base, 420.0, 34.0, 26.0, 0.5, OURO_CLARO, OURO));
        c.efeito(PERTO_FIM, 472, Efeitos.anel(base, 425.0, 40.0, 20.0, 0.3, 0xFFFFFF, OURO));

        // The small stones under the raised foot rise at half speed from old 398 and fade in and
        // out within the 404–422 window, which matches the E3 shot.
        c.efeito(404, 422, Efeitos.pedras(base, 0.4, 1.5, 22, 0.5, go -> (go - 398.0) * 0.5, self,
                go -> Fx.janela(404, 422, 3, go), 9801L));

        // The dust clock equals go before CHAO and follows the slowed clock through the close.
        c.efeito(ESTOURO, 502, Efeitos.poeira(base, ESTOURO, 64.0, 17.0, 56, 0xB9AE86, 0.5, go -> {
            double lento = tempoEfeitos.applyAsDouble(go);
            // After the close, an extra half tick per tick is added on top of tempoEfeitos, so at
            // 472 the dust reads 388 + 22 = 410.
            return go < CHAO ? go : go < PERTO_FIM ? lento : lento + (go - PERTO_FIM) * 0.5;
        }, 77L));
        // The snow of flakes is drawn 1.3 above the base and uses the slowed clock directly, with
        // no extra speed after the close.
        c.efeito(ESTOURO, DURACAO, Efeitos.flocos(base.m_82520_(0, 1.3, 0), ESTOURO, 96.0, 5.2, 130, 0.13,
                tempoEfeitos, OURO_CLARO, OURO, 1.6, 4242L));

        // The light's strength ramps to 1.5 over old 104 to 240 and, after tick 200, carries a
        // ±0.12 flicker, with up to 0.9 added by pulse2 during the crack.
        c.efeito(100, ESTOURO, Efeitos.luz(go -> base.m_82520_(0, 1.2, 0), 12.0, OURO,
                go -> 1.5 * Fx.passo(104, 240, antigo(go)) + (go > 200.0 ? 0.12 * Math.sin(go * 1.3) : 0.0)
                        + 0.9 * pulso2.applyAsDouble(go)));
        // The strength falls from 3.4 to 0.85 over old 248 to 320; since antigo holds 256 during
        // the close (1/9 of the ramp), the drop mostly comes after 428 and ends at scene tick 492.
        c.efeito(ESTOURO, DURACAO, Efeitos.luz(go -> base.m_82520_(0, 1.6, 0), 30.0, OURO_CLARO,
                go -> Fx.lerp(3.4, 0.85, Fx.passo(248, 320, antigo(go)))));
        // Goku's blue light stays at 0.5 with a slow ±0.06 swell through the whole scene.
        c.efeito(0, DURACAO, Efeitos.luz(go -> baseGoku.m_82520_(0, 1.4, 0), 6.0, 0x2EC4FF,
                go -> 0.5 + 0.06 * Math.sin(go * 0.5)));

        // Most burst and crack sounds are placed at this point, 1.2 above the boss.
        Vec3 bocaOuro = base.m_82520_(0, 1.2, 0);
        // Many cue ticks are written relative to RACHA: RACHA - 108 is tick 106, and RACHA + 122
        // is 336; several cues share a tick, such as the two at ESTOURO.
        c.som(1, "ud_sfx_voo_vento", 0.35, 0.9, 70, null)
                .som(RACHA - 108, "ki_burning_charge", 0.35, 1.15, 44, bocaOuro)
                .som(RACHA - 96, "ki_spiritbomb_charge", 0.40, 0.90, 50, bocaOuro)
                .som(RACHA - 74, "aura_start", 0.60, 0.85, 0, bocaOuro)
                .som(RACHA - 64, "ud_sfx_queda_pedras", 0.40, 0.90, 0, bocaOuro)
                .som(RACHA - 41, "oozaru_heartbeat", 0.90, 1.00, 0, null)
                .som(RACHA - 33, "oozaru_heartbeat", 1.00, 1.05, 0, null)
                .som(RACHA - 25, "ki_explosion_charge", 0.8, 0.90, 40, bocaOuro)
                .som(RACHA - 21, "claymore_swing", 0.25, 0.80, 0, null)
                .som(RACHA - 14, "claymore_swing", 0.25, 0.95, 0, null)
                .som(RACHA - 7, "ud_sfx_voo_vento", 0.50, 1.20, 12, null)
                .som(214, "ki_charge_loop", 0.50, 0.80, 100, bocaOuro)
                .som(RACHA + 4, "ud_sfx_queda_pedras", 0.4, 0.75, 0, bocaOuro)
                .som(RACHA + 23, "ud_sfx_impacto_trinca", 0.80, 1.00, 0, bocaOuro)
                .som(RACHA + 24, "ki_sparks", 0.50, 1.00, 0, bocaOuro)
                .som(RACHA + 37, "ud_sfx_impacto_trinca", 0.75, 1.20, 0, bocaOuro)
                .som(RACHA + 38, "ki_sparks", 0.50, 1.15, 0, bocaOuro)
                .som(RACHA + 49, "ud_sfx_impacto_trinca", 0.95, 1.40, 0, bocaOuro)
                .som(RACHA + 50, "oozaru_growl_player", 0.45, 1.25, 20, bocaOuro)
                .som(RACHA + 62, "ki_supernova_charge", 0.75, 1.00, 42, bocaOuro)
                .som(RACHA + 64, "ud_sfx_queda_pedras", 0.6, 1.0, 0, bocaOuro)
                .som(RACHA + 91, "oozaru_heartbeat", 1.00, 0.90, 0, null)
                .som(RACHA + 104, "ki_explosion_charge", 0.8, 1.10, 22, bocaOuro)
                .som(RACHA + 122, "absorb1", 0.5, 0.80, 8, bocaOuro)
                .som(ESTOURO, "ki_explosion_impact", 1.0, 0.95, 0, bocaOuro)
                .som(ESTOURO, "transform_on", 0.90, 1.00, 0, bocaOuro)
                .som(ESTOURO + 2, "dragon_fist", 0.6, 0.90, 0, bocaOuro)
                .som(ESTOURO + 2, "ud_sfx_queda_pedras", 0.6, 0.90, 0, bocaOuro)
                .som(ESTOURO + 9, "ud_sfx_voo_vento", 0.8, 0.70, 24, null)
                .som(364, "ud_sfx_queda_pedras", 0.7, 0.75, 0, null)
                .som(368, "ki_explosion_impact", 0.5, 0.70, 0, bocaOuro)
                .som(PERTO + 1, "knockback_character", 0.95, 0.80, 0, null)
                .som(PERTO + 1, "ud_sfx_voo_vento", 0.90, 1.10, 26, null)
                .som(397, "claymore_swing", 0.60, 0.70, 0, null)
                .som(405, "ud_sfx_queda_pedras", 0.35, 1.30, 14, null)
                .som(413, "stack_form", 0.40, 1.20, 16, null)
                .som(424, "block2", 0.70, 0.80, 0, null)
                .som(PERTO_FIM, "ud_sfx_voo_vento", 1.0, 1.00, 46, null)
                .som(PERTO_FIM + 2, "ki_explosion_impact", 0.5, 1.10, 0, null)
                .som(478, "ki_charge_loop", 0.22, 1.10, 120, bocaOuro)
                .som(PERTO_FIM + 76, "aura_start", 0.40, 0.90, 0, bocaOuro)
                .som(DURACAO - 23, "claymore_swing", 0.55, 1.00, 0, null)
                .som(DURACAO - 19, "lockon", 0.60, 0.90, 0, null)
                .som(DURACAO - 16, "aura_start", 0.50, 1.20, 0, baseGoku);

        // The black overlay fades out over the first 7 ticks and back in over the last 8, so the
        // scene starts and ends on black.
        c.musica("dragonminez:cutscene.saga16_t14", 4.35, 0.85, 0.30, 2.5)
                .preto(Trilha.de(0, 1.0, 7, 0.0, DURACAO - 8, 0.0, DURACAO, 1.0));

        // RACHA + 294 is tick 508, so this line runs from 508 to 588, near Ouro's fala track at
        // 516–566.
        c.fala(RACHA + 294, 588, "freeza_ouro", 11);

        return c.construir();
    }

    /**
     * All crater effects last until PERTO, so they vanish when the close begins and do not replay
     * with it.
     */
    private static void cratera(CenaRof.Construtor c, Vec3 base) {
        // The light rises to 5 over ESTOURO + 4 to + 12 (356–364) and then loses 45% over 368 to
        // 386.
        c.efeito(ESTOURO + 4, PERTO, Efeitos.luz(go -> base.m_82520_(0, 3, 0), 60.0, OURO_CLARO, go -> 5 * Fx.passo(ESTOURO + 4, ESTOURO + 12, go) * (1 - 0.45 * Fx.passo(ESTOURO + 16, PERTO, go))));
        c.efeito(CHAO, PERTO, Efeitos.anel(base, ESTOURO + 3, 30.0, 34.0, 2.4, 0xFFFFFF, OURO));
        c.efeito(CHAO, PERTO, Efeitos.anel(base, ESTOURO + 11, 30.0, 26.0, 1.1, OURO_CLARO, OURO));
        // The glow size grows from 4.5 to 11 over the first 20 ticks after CHAO, and its opacity
        // drops from 0.9 to 0.6 over the last 16 ticks before PERTO.
        c.efeito(CHAO, PERTO, Efeitos.brilho(go -> base.m_82520_(0, 1.6, 0), go -> 4.5 + 6.5 * Fx.sai(Fx.lim((go - CHAO) / 20.0, 0, 1)), go -> 0.9 - 0.3 * Fx.passo(PERTO - 16, PERTO, go), OURO_CLARO));
        c.efeito(CHAO, PERTO, Efeitos.fachos(go -> base.m_82520_(0, 1.4, 0), 14, 13.0, 0.9, go -> 0.5 * (1 - 0.5 * Fx.passo(PERTO - 18, PERTO, go)), 0.012, OURO_CLARO, OURO, 8811L));
        // The dust time starts at ESTOURO + 7.2 at CHAO and advances 0.9 per tick, so it lags the
        // real tick.
        c.efeito(CHAO, PERTO, Efeitos.poeira(base, ESTOURO, 56.0, 22.0, 96, 0xB9853C, 0.7, go -> ESTOURO + (go - CHAO + 8) * 0.9, 8821L));
        // The cracks spread over 358 to 369 and fade from 0.95 to 0 between 373 and PERTO.
        c.efeito(CHAO, PERTO, Objetos.rachaduras(base.m_82520_(0, 0.06, 0), 15, 26.0, 0.55, 2.6,
                go -> Fx.passo(ESTOURO + 6, ESTOURO + 17, go), go -> 0.95 * (1 - Fx.passo(ESTOURO + 21, PERTO, go)),
                0xFFFFFF, OURO, 8831L));
        // Esfera de luz que cresce no chão e lança pedras para fora.
        c.efeito(CHAO, PERTO, (go, lente, s, d) -> {
            // The growth factor starts at 3/26 (about 0.115) at CHAO and reaches 1 at tick 383,
            // three ticks before PERTO, clamped to [0, 1].
            double z = Fx.lim((go - CHAO + 3) / 26.0, 0, 1);
            // The radius goes from 2.6 to 13.1; the sphere is drawn with 20 segments when d is set
            // and 36 otherwise, and its opacity of 0.62 fades to zero while z goes from 0.4 to 1.
            Fx.esfera(s, base.m_82520_(0, 0.4, 0), 2.6 + 10.5 * Fx.sai(z), d ? 20 : 36, 0xFFF6D2, OURO, 0xFFFFFF, 0.62 * (1 - Fx.passo(0.4, 1, z)), lente);
            // The glow goes through the LUZ material batch, and its size and strength follow the
            // same z as the sphere.
            s.lote(Saida.Material.LUZ).brilho(base.m_82520_(0, 2, 0), 7 + 16 * Fx.sai(z), lente, OURO, 0.6 * (1 - 0.5 * z));
            // 16 stones when d is set, 34 otherwise.
            for (int i = 0; i < (d ? 16 : 34); i++) {
                // Each stone's seed depends only on its index, so every value taken from it is the
                // same on every frame and the stone keeps its place from frame to frame.
                long sub = 8900 + i;
                // The second argument of Fx.entre picks a separate channel of the same seed,
                // giving independent angle, distance and height ranges per stone.
                double ang = Fx.entre(sub, 1, 0, Math.PI * 2), d0 = Fx.entre(sub, 2, 8, 24), a0 = Fx.entre(sub, 3, 1.2, 6.5), z2 = Fx.sai(z);
                // The spin grows by 0.06 per tick from a seed-dependent start; the three spin axes
                // use 1, 1.3 and 0.7 times this value.
                double ray = (go - CHAO) * 0.06 + sub;
                // The horizontal radius grows from 1.5 to 1.5 + d0, and the height 0.2 + a0·z2 -
                // 2.6·z² arcs and then drops; at z = 1 with a0 = 1.2 it ends at -1.2. Every third
                // stone takes the lighter palette colour.
                Fx.pedra(s, base.m_82520_(Math.cos(ang) * (1.5 + d0 * z2), 0.2 + a0 * z2 - 2.6 * z * z, Math.sin(ang) * (1.5 + d0 * z2)),
                        Fx.entre(sub, 4, 0.10, 0.50), ray, ray * 1.3, ray * 0.7, i % 3 == 0 ? 0x6B6A52 : 0x3F4436, 2, sub);
            }
        });
    }

    /**
     * The shell grows over 206–239 and thickens over 222–240, both on go minus atraso, with a
     * ±0.07 wobble once that delayed tick passes 240; with atraso 104, scene tick 344 gives 240,
     * where the wobble begins.
     */
    private static void casca(CenaRof.Construtor c, Vec3 base, int t0, int t1, double atraso, int cor) {
        // A casca cresce, engrossa e, depois de 240 na linha atrasada, pulsa.
        c.efeito(t0, t1, Efeitos.casca(go -> base.m_82520_(0, -0.08, 0), 1.12, 2.75,
                go -> Fx.passo(206, 239, go - atraso),
                go -> 0.10 + 0.20 * Fx.passo(222, 240, go - atraso)
                        + (go - atraso > 240.0 ? 0.07 * Math.sin((go - atraso - 240.0) * 0.9) : 0.0),
                0xFFFBE4, cor));
    }
}
