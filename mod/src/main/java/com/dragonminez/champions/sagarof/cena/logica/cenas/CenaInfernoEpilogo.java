/*
 * Builds the inferno epilogue cutscene as one CenaRof through the scene builder. It places the
 * cocoon, ten plush figures and seven flying figures at named marks of the "rof_inferno" set. It
 * then adds two camera acts, a petal effect, music with a black track, sounds and two speech
 * lines. All timing is in ticks against the constants below. The first act runs from 0 to ACORDA
 * and the second from ACORDA to DURACAO, and the second act writes its keys relative to ACORDA.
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
import com.dragonminez.champions.ultimates.divinas.diretor.Osso;
import com.dragonminez.champions.ultimates.divinas.diretor.Trilha;

import net.minecraft.world.phys.Vec3;

/**
 * Epílogo no inferno: a banda de pelúcias, os anjinhos e as fadas em festa, e depois o casulo
 * acordando no meio dela.
 */
public final class CenaInfernoEpilogo {

    public static final String ID = "rof_inferno_epilogo";
    /**
     * Scene length in ticks. The second act, the petal effect and the black track's closing keys
     * all end here, so changing it moves them too.
     */
    public static final int DURACAO = 300;

    /**
     * These cues must stay in increasing order. The second act subtracts ACORDA from VE, FALA,
     * GRITO and DURACAO to get its local ticks, e.g. VE - ACORDA = 32 and GRITO - ACORDA = 124.
     */
    public static final int DANCA = 54;    // a festa começa
    public static final int FESTA = 98;    // o número principal
    public static final int ACORDA = 138;  // o casulo acorda
    public static final int VE = 170;      // ele olha
    public static final int FALA = 212;    // ele fala
    public static final int GRITO = 262;   // ele grita
    /**
     * The shared act base is placed this far below the cocoon mark by subtracting it from y.
     */
    private static final double BAIXO = 20.0;

    private CenaInfernoEpilogo() {
    }

    /**
     * One light track is shared by every plush and flying figure. The cocoon gets its own dimmer
     * value of 0.45.
     */
    private static final Trilha LUZ = Trilha.fixa(0.8);

    /**
     * Monta a cena.
     */
    public static CenaRof montar() {
        CenaRof.Construtor c = CenaRof.de(ID, DURACAO, Cenario.de("rof_inferno"));

        // O casulo, parado na sua marca.
        Marca casuloMarca = c.cenario().marca("casulo");
        Vec3 casulo = casuloMarca.pos();
        // The cocoon switches clips at three ticks: 0, DANCA + 68 = 122 (while the camera is still
        // on the band) and GRITO = 262.
        c.ator("casulo", ModeloAtor.CASULO).em(casulo, casuloMarca.yaw())
                .clipe(0.0, "rof.prologo.casulo", 110.0, 0.0)
                .clipe(DANCA + 68.0, "rof.prologo.casulo", 300.0, 4.0)
                .clipe(GRITO, "rof.prologo.casulo", 470.0, 4.0)
                .luz(Trilha.fixa(0.45));

        // A banda do teatro. Os quatro primeiros tocam instrumentos; os outros dançam.
        String[] instrumentos = {"trompete", "tambor", "bumbo", "pratos"};
        // There are ten models, one per loop pass below, and the first four line up with the four
        // instruments.
        ModeloAtor[] coelhos = {
                ModeloAtor.COELHA, ModeloAtor.URSO, ModeloAtor.ELEFANTE, ModeloAtor.URSO_PRETO,
                ModeloAtor.LEAO, ModeloAtor.GATO, ModeloAtor.PANDA, ModeloAtor.URSO_ROSADO,
                ModeloAtor.URSO_MARROM, ModeloAtor.SAPO
        };
        // Mark and actor names are 1-based (palco.pelucia.1 to .10) while the arrays are 0-based,
        // hence i + 1.
        for (int i = 0; i < 10; i++) {
            Marca m = c.cenario().marca("palco.pelucia." + (i + 1));
            // The value i * 7 % 18 spreads the ten figures over 0..17, e.g. i = 3 gives 3 and i =
            // 5 gives 17. The second clip starts at FESTA + (i % 4) * 3: i = 0 switches at 98, i =
            // 1 and i = 5 at 101, and i = 7 at 107. Figures that are not musicians alternate by
            // parity, so i = 4 celebrates and i = 5 waves.
            c.ator("pelucia" + (i + 1), coelhos[i]).em(m.pos(), m.yaw())
                    // tocam quase todo o número (cada um no seu ritmo)
                    .clipe(0.0, (i < 4 ? "rof.fig.pelucia.toca_" + instrumentos[i] : "rof.fig.pelucia.danca"),
                            i * 7 % 18, 0.0)
                    // na festa, os músicos seguem tocando e os outros comemoram ou acenam
                    .clipe(FESTA + (i % 4) * 3,
                            (i < 4 ? "rof.fig.pelucia.toca_" + instrumentos[i]
                                    : (i % 2 == 0 ? "rof.fig.pelucia.comemora" : "rof.fig.pelucia.acena")),
                            0.0, 3.0)
                    .luz(LUZ);
        }

        // Os anjinhos voando.
        ModeloAtor[] anjinhos = {ModeloAtor.ANJO_VERMELHO, ModeloAtor.ANJO_VERDE,
                ModeloAtor.ANJO_AMARELO, ModeloAtor.ANJO_ROXO, ModeloAtor.ANJO_ROSA};
        // Only four of the five angel models are used here. The fifth, ANJO_ROSA, is placed by
        // hand at a fairy mark below.
        for (int i = 0; i < 4; i++) {
            voa(c, "anjo" + (i + 1), anjinhos[i], "cena.anjinho." + (i + 1), i,
                    "rof.fig.anjinho.danca", "rof.fig.anjinho.festa");
        }
        // As fadas e o quinto anjinho, que ocupa uma das marcas das fadas.
        voa(c, "fada", ModeloAtor.FADA, "cena.fada", 4, "rof.fig.fada.canta", "rof.fig.fada.festa");
        // The phases 4, 6 and 7 follow the angels' 0 to 3, so no two flying figures share a drift
        // phase or a festa switch tick (FESTA + i, e.g. 105 for i = 7).
        voa(c, "fada2", ModeloAtor.FADA, "cena.fadas.4", 6, "rof.fig.fada.danca", "rof.fig.fada.festa");
        voa(c, "anjo5", ModeloAtor.ANJO_ROSA, "cena.fadas.3", 7, "rof.fig.anjinho.canta", "rof.fig.anjinho.festa");

        // Primeiro ato: a festa, antes de o casulo acordar.
        Base base = Base.de(casulo.m_82520_(0.0, -BAIXO, 0.0), casuloMarca.yaw());
        // The act base sits BAIXO below the cocoon, with the cocoon's yaw. This act starts at 0,
        // so its flight ticks are absolute.
        c.ato(0, ACORDA, base, "casulo", "pelucia2", ato -> {
            // Uma volta lenta até a árvore.
            ato.voo(0, 54, "V1 a árvore outra vez",
                    Direcao.geral(ato, 0, 54, new Vec3(46, 38, 96), new Vec3(74, 33, 60), 48, -3,
                            new Vec3(66.8, 32.9, 71.6), new Vec3(73.5, 31.9, 60.6), 42, 1),
                    0.012, 0.6);

            // A banda dançando.
            ato.voo(54, 98, "V2 a banda dança",
                    Direcao.geral(ato, 54, 98, new Vec3(72.4, 27.0, 66.2), new Vec3(70.6, 26.0, 70.6), 52, 4,
                            new Vec3(75.0, 27.4, 65.6), new Vec3(76.9, 26.9, 70.6), 48, -2),
                    0.014, 0.8);

            // O número corre de fada em anjinho, de anjinho em pelúcia.
            ato.voo(98, 108, "V3 a fada",
                    Direcao.rosto(ato, "fada", 98, 108, -0.12,
                            Direcao.foco(1.9, 24, 0.10, 46, 4), Direcao.foco(1.55, 14, 0.06, 41)));
            // The close-ups after the fairy take ten ticks each and end exactly at ACORDA (138),
            // so the second act follows with no gap. V5 and V6 begin at 118 and 128, the same
            // ticks as the sounds at DANCA + 64 and DANCA + 74.
            ato.voo(108, 118, "V4 o anjinho",
                    Direcao.rosto(ato, "anjo2", 108, 118, -0.14,
                            Direcao.foco(1.5, -24, 0.10, 48, -5), Direcao.foco(1.2, -13, 0.06, 44, -1)));
            ato.voo(118, 128, "V5 o tambor",
                    Direcao.rosto(ato, "pelucia2", 118, 128, -0.28,
                            Direcao.foco(1.9, 22, 0.10, 52, 4), Direcao.foco(1.55, 12, 0.02, 48, 1)));
            ato.voo(128, 138, "V6 a coelha",
                    Direcao.rosto(ato, "pelucia1", 128, 138, -0.12,
                            Direcao.foco(1.8, -24, 0.12, 52, -5), Direcao.foco(1.45, -13, 0.04, 48, -1)));
            // Letterbox and vignette are held at fixed values for the whole first act.
            ato.r().letterbox(Trilha.fixa(0.85))
                    .vinheta(Trilha.fixa(0.12));
        });

        // Segundo ato: o casulo acorda.
        c.ato(ACORDA, DURACAO, base, "casulo", "fada", ato -> {
            // Perto dos olhos do casulo.
            Voo.Onde olhos2 = ato.osso("casulo", Osso.OLHOS);
            // Keys here are local to the act, so 0 is tick 138 and VE - ACORDA is 32. This flight
            // and V10 anchor to olhos2.em(0), the eye position at the act's first tick, rather
            // than to the eye position at later ticks.
            ato.voo(0, VE - ACORDA, "V7 os olhos outra vez",
                    Voo.de()
                            .chave(0, os -> olhos2.em(0).m_82520_(1.5, -0.34, -0.75),
                                    os -> olhos2.em(0).m_82520_(0, -0.02, 0), 30, -3)
                            .chave(VE - ACORDA, os -> olhos2.em(0).m_82520_(1.12, -0.2, -0.4),
                                    os -> olhos2.em(0).m_82520_(0, 0.0, 0), 25, 0));
            // 170 devagar, junto do casulo.
            ato.voo(VE - ACORDA, FALA - ACORDA, "V8 quem está lá",
                    Voo.de()
                            .chave(VE - ACORDA, ato.junto("casulo", -1.9, 2.5, 1.5), ato.junto("casulo", 5.0, -1.3, -1.2), 62, 4)
                            .chave(FALA - ACORDA, ato.junto("casulo", -1.5, 2.3, 1.2), ato.junto("casulo", 6.0, -1.2, -0.6), 52, -1),
                    0.012, 0.6);
            // 212-262 acompanha os olhos só em parte, mais perto da posição inicial deles.
            ato.voo(FALA - ACORDA, GRITO - ACORDA, "V9 de novo, não",
                    Voo.de()
                            .chave(FALA - ACORDA, os -> olhos2.em(os).m_165921_(olhos2.em(0), 0.7).m_82520_(2.3, -0.25, 1.0),
                                    os -> olhos2.em(os).m_165921_(olhos2.em(0), 0.7).m_82520_(0, -0.1, 0), 33, 2)
                            .chave(GRITO - ACORDA, os -> olhos2.em(os).m_165921_(olhos2.em(0), 0.7).m_82520_(1.8, -0.15, 0.55),
                                    os -> olhos2.em(os).m_165921_(olhos2.em(0), 0.7).m_82520_(0, -0.06, 0), 27, -1),
                    0.008, 0.4);
            // 262 em diante a câmera se afasta dos olhos.
            ato.voo(GRITO - ACORDA, DURACAO - ACORDA, "V10 a festa continua",
                    Voo.de()
                            .chave(GRITO - ACORDA, os -> olhos2.em(0).m_82520_(1.5, -0.5, -0.3),
                                    os -> olhos2.em(0).m_82520_(0, -0.1, 0), 46, -4)
                            .chave(GRITO - ACORDA + 12, os -> olhos2.em(0).m_82520_(2.3, -0.9, -0.6),
                                    os -> olhos2.em(0).m_82520_(0, -0.15, 0), 60, 2)
                            .chave(DURACAO - ACORDA, os -> olhos2.em(0).m_82520_(7.2, -3.0, -2.4),
                                    os -> olhos2.em(0).m_82520_(0, -0.7, 0), 72, 0),
                    0.016, 1.0);
            // The tremor starts at local tick GRITO + 10 - ACORDA = 134, which is absolute 272,
            // the same tick as the growl sound. Both calls also pass 26.
            ato.r().letterbox(Trilha.fixa(0.85))
                    .vinheta(Trilha.de(new double[]{0.0, 0.24, 120.0, 0.2}))
                    // o grito chacoalha a câmera
                    .tremor(GRITO + 10 - ACORDA, 0.3, 26);
        });

        // Petals run for the whole scene, 0 to DURACAO, in three pink tones, and the lambda
        // returns 0.7 for every tick.
        c.efeito(0, DURACAO, Efeitos.petalas(9.0, 120, t -> 0.7,
                new int[]{0xF7A8D0, 0xFFC7E2, 0xE987BC}, new Vec3(-0.035, -0.028, 0.018), 0.075, 901L));

        // The black track array alternates tick and value: fully black at 0, clear by 9, clear
        // again at DURACAO - 14 = 286, and black at 300.
        c.musica("dragonminez:cutscene.saga16_rf31", 7.889999999999999, 0.85, 0.3, 2.5)
                .preto(Trilha.de(new double[]{0.0, 1.0, 9.0, 0.0, DURACAO - 14.0, 0.0, DURACAO, 1.0}));

        // The wind at tick 1 and the growl are the only sounds with a nonzero fifth argument (60
        // and 26). The block1 beats at 60, 69, 78 and 87 are nine ticks apart.
        c.som(1, "ud_sfx_voo_vento", 0.20, 1.1, 60, null)
                // batidas durante a dança
                .som(60, "block1", 0.40, 0.80, 0, null).som(69, "block1", 0.35, 0.85, 0, null)
                .som(78, "block1", 0.40, 0.80, 0, null).som(87, "block1", 0.35, 0.85, 0, null)
                .som(FESTA, "evasion2", 0.25, 1.5, 0, null)
                .som(FESTA + 10, "evasion2", 0.22, 1.7, 0, null)
                .som(DANCA + 64, "block1", 0.50, 0.75, 0, null)
                .som(DANCA + 74, "evasion1", 0.30, 1.3, 0, null)
                .som(ACORDA, "oozaru_heartbeat", 0.70, 0.9, 0, null)
                .som(ACORDA + 1, "lockon", 0.25, 0.7, 0, null)
                .som(VE, "evasion2", 0.20, 1.4, 0, null)
                .som(GRITO + 10, "oozaru_growl_player", 0.35, 0.75, 26, null);

        // The band's line runs from 98 to 150, past ACORDA into the second act. The second line
        // starts two ticks after FALA and ends at the scream.
        c.fala(FESTA, FESTA + 52, "pelucias", 39)
                .fala(FALA + 2, GRITO, "freeza", 40);

        return c.construir();
    }

    /**
     * Places one flying figure at a named mark with a position and yaw that vary over time, then
     * gives it two clips. The argument i is that figure's phase, and it also offsets its clip
     * start and festa tick.
     */
    private static void voa(CenaRof.Construtor c, String id, ModeloAtor modelo, String marcaId, int i,
                            String animBase, String animDanca) {
        // The mark is looked up once here and captured by the placement object below.
        Marca inicio = c.cenario().marca(marcaId);
        c.ator(id, modelo).em(new Ator.Lugar() {
            @Override
            public Vec3 pos(double t) {
                // Each axis has its own frequency and phase offset. Around the mark, x and z sway
                // by up to 0.25 and y by up to 0.16. For example, at t = 0 and i = 0 the offset is
                // (0, 0, 0.25).
                return inicio.pos().m_82520_(0.25 * Math.sin(t * 0.045 + i * 1.7),
                        0.16 * Math.sin(t * 0.09 + i), 0.25 * Math.cos(t * 0.038 + i * 2.3));
            }

            @Override
            public double yaw(double t) {
                // Yaw swings by up to 8 either side of the mark's yaw, with the phase set by i.
                return inicio.yaw() + 8.0 * Math.sin(t * 0.04 + i);
            }
        }).clipe(0.0, animBase, i * 7, 0.0)
                .clipe(FESTA + i, animDanca, 0.0, 4.0)
                .luz(LUZ);
    }
}
