/*
 * Builds the 480-tick "rof_terra" cutscene as a CenaRof by chaining calls on one
 * CenaRof.Construtor: actors with their clip, face, light and visibility tracks, three camera acts
 * over consecutive tick ranges, world effects, sounds, music, a black-fade track and a speech cue,
 * and finally construir. The tick constants are shared by camera shots, effects and audio, so
 * moving one constant moves every cue keyed on it. Act contents use ticks relative to the act's
 * start, while effects and sounds use absolute ticks. Group actors, the third act's base and the
 * late bubble effects are all lifted by the same SOBE vector at tick 300, so the group appears to
 * travel into space together.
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
import com.dragonminez.champions.ultimates.divinas.diretor.Impacto;
import com.dragonminez.champions.ultimates.divinas.diretor.Osso;
import com.dragonminez.champions.ultimates.divinas.diretor.PontoLivre;
import com.dragonminez.champions.ultimates.divinas.diretor.Trilha;

import net.minecraft.world.phys.Vec3;

/**
 * Holds only static members, and the private constructor blocks instances, so montar is the single
 * way in.
 */
public final class CenaTerra {
    /**
     * Passed to CenaRof.de as the scene's identifier.
     */
    public static final String ID = "rof_terra";
    /**
     * The third act and the black track both end exactly at this tick.
     */
    public static final int DURACAO = 480;
    /**
     * Absolute tick marks for the story beats. ESPACO (300) equals the literal 300 used in salvo
     * and in aparece(0, 300), so those values need to move together.
     */
    public static final int PUNHO = 146, RACHA = 168, LUZ = 230, BOLHA = 262, ESPACO = 300,
            ESTOURO = 346, DENTRO = 384;
    private static final int BRASA = 0xFFB060, CIANO = 0x8FE3FF;

    private CenaTerra() {}

    /**
     * Freeza's fallen spot: it is the origin of base g and the centre for the rising rocks and the
     * large dust cloud.
     */
    static final Vec3 CAIDO = new Vec3(180.5, 31, 196.5);
    /**
     * Centre of the group. The bubble, its ring and its light are anchored here, and after ESPACO
     * they are offset by SOBE.
     */
    static final Vec3 GRUPO = new Vec3(188.2, 31, 203.6);
    static final Vec3 SOBE = new Vec3(0, 170, 0);
    static final double YAW = -62.3;

    /** Posição fixa até o tick 300; depois sobe com SOBE e flutua de leve. */
    private static Ator.Lugar salvo(Vec3 p, double yaw) {
        return new Ator.Lugar() {
            @Override public Vec3 pos(double t) {
                if (t < 300) return p;
                // Bob amplitude is 0.07 blocks at 0.06 rad per tick, giving a period of about 105
                // ticks. Adding the x coordinate to the phase means actors at different x values
                // do not bob in unison.
                return p.m_82549_(SOBE).m_82520_(0, 0.07 * Math.sin(t * 0.06 + p.f_82479_), 0);
            }
            @Override public double yaw(double t) { return yaw; }
        };
    }

    /**
     * Each call creates a new Construtor and returns a new CenaRof. Every setting goes through c,
     * and construir runs last.
     */
    public static CenaRof montar() {
        CenaRof.Construtor c = CenaRof.de(ID, DURACAO,
                Cenario.de("rof_campo_invasao_crateras"));

        // Local frame at Freeza's spot. The act 1 camera and the impact point are expressed
        // relative to it.
        Base g = Base.de(CAIDO, YAW);
        // Vegeta's standing spot, which is reused as the anchor for the light column and the point
        // light under his feet from LUZ.
        Vec3 vegetaA = new Vec3(184.5, 31, 198.6);
        // Facing shared by all group actors and by the third act's base. It is derived from GRUPO
        // and CAIDO, so it stays correct if either point moves.
        double yawGrupo = Base.yaw(GRUPO, CAIDO);

        // atores
        c.ator("freeza", ModeloAtor.FREEZA).em(CAIDO, YAW)
                .clipe("rof.terra.freeza")
                .luz(Trilha.de(0, 0.12, PUNHO, 0.14, RACHA, 0.5, LUZ, 0.8))
                .rosto(0, 62, "freeza_fecha")
                .fala(62, 126, "freeza_fala")
                .rosto(150, 196, "freeza_grito")
                .aparece(0, 300);

        // The light and aura tracks read as tick/value pairs: the aura holds 0.7 until LUZ, drops
        // to 0.2 by tick 250, and its window ends at 250. The tint ramps from LUZ (230) to tick
        // 290, so it is still rising while the bubble appears at 262.
        c.ator("vegeta", ModeloAtor.VEGETA_AZUL).em(vegetaA, 117.7)
                .clipe("rof.terra.vegeta")
                .cabelo(2, 0x1FC8FF, 0x1FC8FF, Trilha.UM, null)
                .luz(Trilha.de(0, 0.18, RACHA, 0.25, LUZ, 0.7, 258, 1))
                .aura(0, 250, "blue", Trilha.de(0, 0.7, LUZ, 0.7, 250, 0.2), Trilha.UM)
                .tinta(0xFFF0D8, Trilha.de(LUZ, 0, BOLHA, 0.7, 290, 1))
                .rosto(0, 300, "vegeta_azul_serio")
                .aparece(0, 300);

        // Whis, Bills, Goku, Bulma and Gohan are placed with salvo, so they follow the group up by
        // SOBE at tick 300. Freeza and Vegeta use fixed positions and are only visible from 0 to
        // 300, so they are left behind.
        c.ator("whis", ModeloAtor.WHIS).em(salvo(new Vec3(188.5, 31, 203.5), yawGrupo))
                .clipe(0, "rof.whis.idle", 0, 0)
                .clipe(254, "rof.whis.staff_tap", 0, 5)
                .clipe(290, "rof.whis.idle", 0, 8)
                .clipe(430, "rof.whis.look_orb", 0, 8)
                .luz(Trilha.fixa(0.2));
        c.ator("bills", ModeloAtor.BILLS).em(salvo(new Vec3(190.2, 31, 204.9), yawGrupo))
                .clipe(0, "rof.bills.idle", 0, 0)
                .luz(Trilha.fixa(0.18));
        // The face track spans the full DURACAO, so Goku keeps this expression in all three acts.
        c.ator("goku", ModeloAtor.GOKU).em(salvo(new Vec3(186.3, 31, 202.6), yawGrupo))
                .clipe("rof.terra.goku")
                .cabelo(1, 0x17171C)
                .luz(Trilha.fixa(0.16))
                .rosto(0, DURACAO, "goku_serio");
        // Bulma and Gohan both switch clips at BOLHA (262), the tick the bubble effect starts.
        c.ator("bulma", ModeloAtor.BULMA).em(salvo(new Vec3(187.5, 31, 205.2), yawGrupo))
                .clipe(0, "rof.comum.parado2", 0, 0)
                .clipe(262, "rof.comum.olha_alto", 0, 10)
                .luz(Trilha.fixa(0.18));
        c.ator("gohan", ModeloAtor.GOHAN).em(salvo(new Vec3(189.3, 31, 201.9), yawGrupo))
                .clipe(0, "rof.comum.guarda", 0, 0)
                .clipe(262, "rof.terra.gohan", 0, 6)
                .luz(Trilha.fixa(0.18));

        // ============================================================= ARCO 1
        c.ato(0, ESPACO, g, "freeza", "vegeta", (a) -> {

            // I1 — o vencido.
            a.voo(0, 60, "I1 o vencido", Voo.de()
                    .chave(0, 5.35, 0.50, 0.62, 0, 0.75, 0.0, 38, 4)
                    .chave(30, 5.10, 0.58, 0.72, 0, 0.72, 0.0, 42, 1)
                    .chave(60, 4.75, 0.68, 0.85, 0, 0.70, 0.0, 46, -1),
                    0.012, 0.6);

            // I2 — close no rosto de Freeza.
            a.voo(60, 128, "I2 sem planeta", Direcao.rosto(a, "freeza",
                            60, 128,
                            -0.02,
                            Direcao.foco(2.2, 24, -0.12, 42, 3),
                            Direcao.foco(1.8, 13, -0.06, 36),      // aproximando
                            Direcao.foco(1.6, 7, -0.02, 32, -2)),
                    0.010, 0.6);

            // I3 — o punho: a câmera segue o antebraço direito de Freeza.
            Voo.Onde mao = a.ponto("freeza", "right_forearm", 0, -6.6, 0);
            // The camera position uses fixed local offsets while the target is read from mao on
            // every tick, so the shot tracks the forearm as the clip animates it through PUNHO.
            a.voo(128, 156, "I3 o punho", Voo.de()
                    .chave(128, Voo.Onde.fixo(1.55, 0.32, 1.15), t -> mao.em(t),
                            76, -5)
                    .chave(146, Voo.Onde.fixo(1.50, 0.30, 1.05), t -> mao.em(t),
                            84, 2)
                    .chave(156, Voo.Onde.fixo(1.40, 0.34, 0.95), t -> mao.em(t),
                            70, 0),
                    0.020, 1.2);

            // I4 — o silêncio: close no rosto de Vegeta.
            a.voo(156, RACHA, "I4 sil\u00eancio", Direcao.rosto(a, "vegeta",
                            156, RACHA,
                            0,
                            Direcao.foco(1.75, 14, 0.04, 32, 1),
                            Direcao.foco(1.50, 8, 0.02, 27)),
                    0.005, 0.3);

            // I5 — a câmera sobe e recua até o horizonte.
            a.voo(RACHA, LUZ, "I5 at\u00e9 o horizonte", Voo.de()
                    .chave(RACHA, Voo.Onde.fixo(1.30, 1.30, 2.60), Voo.Onde.fixo(0.4, 0.2, 0), 60, -6)
                    .chave(184, Voo.Onde.fixo(-2, 7, 9), Voo.Onde.fixo(1, 0.2, 0), 68, 3)
                    .chave(LUZ, Voo.Onde.fixo(-14, 27, 20), Voo.Onde.fixo(6, 1, -3), 72, -2),
                    0.020, 1.0);

            // I6 — Vegeta na luz
            a.voo(LUZ, BOLHA, "I6 Vegeta na luz", Direcao.rosto(a, "vegeta",
                            LUZ, BOLHA,
                            -0.25,
                            Direcao.foco(2.6, -20, -0.25, 46, 4),
                            Direcao.foco(2.2, -10, -0.20, 42, -2),
                            Direcao.foco(2.0, -4, -0.16, 38)),
                    0.030, 1.8);

            // I7 — plano geral do grupo quando a bolha surge
            a.voo(BOLHA, ESPACO, "I7 a bolha", Direcao.geral(a,
                            BOLHA, ESPACO,
                            new Vec3(182.6, 32.5, 204.6), GRUPO.m_82520_(0, 1.1, 0), 56, -3,
                            new Vec3(181.2, 32.9, 204.9), GRUPO.m_82520_(0, 1.3, 0), 60, 1),
                    0.030, 1.6);

            // These post effects cover act 1 only. Shake bursts land on PUNHO, RACHA and LUZ, and
            // the impact frames fire once at PUNHO. Aberration climbs from LUZ to tick 292, just
            // before the act ends at 300.
            a.r().letterbox(Trilha.fixa(0.85))
                    .vinheta(Trilha.de(0, 0.24, 156, 0.40, 168, 0.12, 290, 0.05))
                    .exposicao(Trilha.de(0, 0, LUZ, 0.03, 290, 0.2))
                    .aberracao(Trilha.de(LUZ, 0, 292, 0.40))
                    .tremor(PUNHO, 1.0, 10).tremor(RACHA, 0.7, 60)
                    .tremor(LUZ, 0.9, 68)
                    .impacto(PUNHO, PontoLivre.de(t -> new Vec3(0.9, 0.3, 0.2)),
                            Impacto.PRETO_NO_BRANCO, Impacto.BRANCO_NO_PRETO);
        });

        // ============================================================= ARCO 2
        Base no = Base.de(GRUPO.m_82520_(0, 230, 0), 0);
        // World point 46 units along the local axis of base no, which sits 230 above GRUPO. The
        // act 2 keyframes aim at the same local 46, 0, 0, and the planet, the blast and the flakes
        // are all centred on terraReal, so camera and effects share one target.
        Vec3 terraReal = no.mundo(46, 0, 0); // centro da Terra vista do espaço
        // Runs from 300 to 384, so ESTOURO - ESPACO = 46 is the burst tick inside the act. I9's
        // fast swing key falls at local 54, eight ticks after the burst.
        c.ato(ESPACO, DENTRO, no, "whis", "whis", (a) -> {

            // I8 — a Terra incha.
            a.voo(0, ESTOURO - ESPACO, "I8 a Terra incha", Voo.de()
                    .chave(0, 4.0, 3.0, -3, 46, 0, 0, 44, 4)
                    .chave(24, 6.0, 2.0, -1.5, 46, 0, 0, 42, 1)
                    .chave(ESTOURO - ESPACO, 8.0, 1.4, -0.5, 46, 0, 0, 39, 0),
                    0.010, 0.5);

            // I9 — a Terra estoura.
            a.voo(ESTOURO - ESPACO, DENTRO - ESPACO, "I9 ela estoura", Voo.de()
                    .chave(ESTOURO - ESPACO, 6.0, 1.4, -0.5, 46, 0, 0, 44, -3)
                    .chave(ESTOURO - ESPACO + 8, -2, 2.0, 0.60, 46, 0, 0, 56, 7)
                    .chave(DENTRO - ESPACO, -12, 3.0, 2.0, 46, 0, 0, 62, 0),
                    0.030, 1.6);

            // The flash comes at local 48, two ticks after the burst. Aberration peaks at local 48
            // and is back to 0 by local 66.
            a.r().letterbox(Trilha.fixa(0.85))
                    .vinheta(Trilha.de(0, 0.34, ESTOURO - ESPACO, 0.10))
                    .tremor(20, 0.3, 26).tremor(ESTOURO - ESPACO, 1.0, 26)
                    .impacto(ESTOURO - ESPACO,
                            PontoLivre.de(t -> new Vec3(46, 0, 0)),
                            Impacto.PRETO_NO_BRANCO, Impacto.BRANCO_NO_PRETO)
                    .clarao(ESTOURO - ESPACO + 2, 0.45, 0xFFE9C8, 1, 14)
                    .aberracao(Trilha.de(ESTOURO - ESPACO, 0,
                            ESTOURO - ESPACO + 2, 0.4,
                            ESTOURO - ESPACO + 20, 0));
        });

        // ============================================================= ARCO 3
        Base dentro = Base.de(GRUPO.m_82549_(SOBE), yawGrupo);
        // Starts at DENTRO (384) on a base lifted by SOBE and turned by yawGrupo, matching where
        // salvo has placed the group. In I11 the camera target is a point 45% of the way from
        // Whis's eyes toward the staff orb.
        c.ato(DENTRO, DURACAO, dentro, "gohan", "whis", (a) -> {

            // I10 — dentro da bolha: close no rosto de Gohan.
            a.voo(0, 56, "I10 dentro da bolha", Direcao.parte(a, "gohan",
                            Direcao.macio(a.osso("gohan", Osso.OLHOS), 8), 0, 56,
                            0.0,
                            Direcao.foco(2.9, 74, 0.12, 46, 3),
                            Direcao.foco(2.5, 58, -0.10, 43),
                            Direcao.foco(2.1, 40, -0.32, 40, -2)),
                    0.012, 0.7);

            // I11 — entre os olhos de Whis e o orbe do cajado
            a.voo(56, DURACAO - DENTRO, "I11 o orbe", Direcao.parte(a, "whis",
                            d -> a.osso("whis", Osso.OLHOS).em(d)
                                    .m_165921_(a.ponto("whis", "staff_orb", 0, 0, 0).em(d), 0.45),
                            56, DURACAO - DENTRO,
                            0.0,
                            Direcao.foco(2.7, -24, 0.10, 42, 2),
                            Direcao.foco(2.2, -14, 0.05, 36)),
                    0.008, 0.4);

            // The flash at local 0 marks the cut into the bubble.
            a.r().letterbox(Trilha.fixa(0.85))
                    .vinheta(Trilha.fixa(0.28))
                    .clarao(0, 0.2, 0xFFD8A8, 0, 10);
        });

        // ============================================================= MUNDO
        // clima do campo: escurece até a rachadura e esquenta depois dela
        c.efeito(0, ESPACO, Efeitos.clima(
                tt -> Fx.lerp(0.86, 0.62, Fx.passo(PUNHO, RACHA, tt))
                        + 0.5 * Fx.passo(RACHA, 290, tt),
                tt -> Fx.cor(0xF4F0FF, 0xFFC080, Fx.passo(RACHA, 260, tt)),
                tt -> 0.3 * (1 - Fx.passo(RACHA, BOLHA - 72, tt))
                        + 0.4 * Fx.janela(PUNHO + 4, RACHA + 2, 4, tt),
                tt -> Fx.lerp(0.8, 1.25, Fx.passo(RACHA, 290, tt))));

        // no espaço: sem palco e com céu de espaço
        c.efeito(ESPACO, DURACAO, (tt, l, s, d) -> {
            // From ESPACO to the end, the stage is removed and the sky is switched to space,
            // matching the camera leaving the ground.
            s.semPalco(); s.ceu("espaco");
        });

        // a luz que acumula na mão (brilho + luz pontual)
        var mao = Direcao.noOsso(c, "freeza", "right_forearm", 0, -6.8, 0);
        // Window 130–188. The first curve climbs from 0.08 to 0.28 by PUNHO (146), then to 0.58 by
        // tick 152. The second ramps to 0.9 between ticks 130 and 140 and falls to zero between
        // RACHA (168) and 186, just before the window closes.
        c.efeito(PUNHO - 16, RACHA + 20, Efeitos.brilho(mao,
                tt -> 0.08 + 0.20 * Fx.passo(PUNHO - 14, PUNHO, tt)
                        + 0.30 * Fx.passo(PUNHO, PUNHO + 6, tt),
                tt -> 0.9 * Fx.passo(PUNHO - 16, PUNHO - 6, tt) * (1 - Fx.passo(RACHA, RACHA + 18, tt)),
                0xC77BFF));
        // Same window as the glow. Intensity reaches 1.3 by PUNHO and drops to zero over RACHA to
        // RACHA+18.
        c.efeito(PUNHO - 16, RACHA + 20, Efeitos.luz(mao, 5,
                0xC77BFF, tt -> 1.3 * Fx.passo(PUNHO - 12, PUNHO, tt)
                        * (1 - Fx.passo(RACHA, RACHA + 18, tt))));

        // ponto do chão onde o punho acerta
        Vec3 impacto = g.mundo(0.95, 0.02, 0.25);
        // The impact point is 0.95 forward and 0.25 sideways in Freeza's frame, just above the
        // ground. The dust, cracks and light shafts all radiate from it.
        c.efeito(PUNHO, RACHA + 22,
                Efeitos.poeira(impacto, PUNHO, 40, 2.4, 16, 0xB8AE92, 0.4,
                        t -> t, 811));

        // a fratura irradia e não para de crescer
        c.efeito(PUNHO, RACHA, Objetos.rachaduras(impacto, 7, 2.2, 0.08, 0.0,
                t -> Fx.passo(PUNHO, PUNHO + 6, t), t -> 0.8,
                0xFFE9C8, 0xFFB060, 821));
        // The growth fraction is (t - 168) / 52 clamped to [0, 1], so the cracks reach full length
        // at tick 220. For example, at tick 194 the raw value is 0.5 before easing. The second
        // curve rises from 0.5 to 1.1 by tick 200.
        c.efeito(RACHA, ESPACO, Objetos.rachaduras(impacto, 13, 62, 0.55, 3.4,
                t -> Fx.sai(Fx.lim((t - RACHA) / 52.0, 0, 1)),
                t -> 0.5 + 0.6 * Fx.passo(RACHA, RACHA + 32, t),
                0xFFF6DC, 0xFFB060, 831));

        // pedras levantam do chão em volta de Freeza
        c.efeito(RACHA, ESPACO, Efeitos.pedras(CAIDO,
                3.0, 26.0, 54, 6.0, t -> (t - RACHA) * 0.9,
                new int[]{0x3F4436, 0x59604A, 0x2E3229, 0x6B6A52},
                t -> Fx.passo(RACHA, RACHA + 16, t), 841));

        // fachos de luz subindo do ponto do impacto
        c.efeito(RACHA, ESPACO, Efeitos.fachos(tt -> impacto, 12, 30, 1.2,
                tt -> 0.55 * Fx.passo(RACHA + 8, LUZ - 10, tt), 0.0040,
                0xFFF6DC, 0xFFB060, 851));
        // Lifted 1.5 above the impact point. Intensity reaches 3.2 by LUZ - 10 = 220 and then
        // holds until ESPACO.
        c.efeito(RACHA, ESPACO, Efeitos.luz(tt -> impacto.m_82520_(0, 1.5, 0), 34,
                0xFFB060, tt -> 3.2 * Fx.passo(RACHA, LUZ - 10, tt)));
        c.efeito(RACHA, ESPACO, Efeitos.poeira(CAIDO, RACHA + 2, 110, 22, 50,
                0xB99A70, 0.36, t -> t, 861));

        // eclosão sob os pés de Vegeta (coluna + luz)
        c.efeito(LUZ, ESPACO, Efeitos.coluna(tt -> vegetaA.m_82520_(0, -1, 0),
                1.6, 12, 24, tt -> Fx.passo(LUZ, LUZ + 20, tt), 0.12, 0.16,
                0xFFF6DC, 0xFFB060, 871));
        // Glow from under Vegeta's feet, reaching 3.0 at tick 256, six ticks before the bubble.
        c.efeito(LUZ, ESPACO, Efeitos.luz(tt -> vegetaA.m_82520_(0, 0.4, 0), 9,
                0xFFE0A8, tt -> 3.0 * Fx.passo(LUZ, LUZ + 26, tt)));

        // a bolha que protege o grupo
        c.efeito(BOLHA, ESPACO, Objetos.bolha(tt -> GRUPO.m_82520_(0.3, 1.1, 0),
                tt -> 3.9 * Fx.sai(Fx.lim((tt - BOLHA - 1) / 12.0, 0, 1)), tt -> 1.1 * Fx.passo(BOLHA, BOLHA + 4, tt),
                0x8FE3FF));
        // The first bubble's size eases over (tt - 263) / 12, reaching 3.9 at tick 275, with its
        // second curve at 1.1 by tick 266. No bubble is drawn between 300 and 384. This second
        // bubble is lifted by SOBE and holds a fixed 3.9 and 0.42 for the last act.
        c.efeito(DENTRO, DURACAO, Objetos.bolha(tt -> GRUPO.m_82549_(SOBE).m_82520_(0.3, 1.1, 0),
                tt -> 3.9, tt -> 0.42, 0x8FE3FF));
        c.efeito(BOLHA, ESPACO, Efeitos.anel(GRUPO.m_82520_(0.3, 0.05, 0),
                BOLHA + 2, 22, 5.5, 0.2, 0xFFFFFF, 0x8FE3FF));
        // The offset switches from the zero vector to SOBE at ESPACO, so one light stays over the
        // group before and after the lift.
        c.efeito(BOLHA, DURACAO, Efeitos.luz(tt ->
                        GRUPO.m_82549_(tt < ESPACO ? Vec3.f_82478_ : SOBE).m_82520_(0, 2.6, 0),
                7, 0xDCEEFF, tt -> 0.9));

        // a Terra vista do espaço, crescendo
        c.efeito(ESPACO, ESPACO + 52, (tt, l, s, d) ->
                Objetos.planeta(s, terraReal, 13, 1.2 + (tt - ESPACO) * 0.0025,
                        Fx.entra(Fx.lim((tt - ESPACO - 12) / 34.0, 0, 1)),
                        0, 1 - Fx.passo(ESPACO + 47, ESPACO + 51, tt), l));

        // o estouro: clarão, onda de choque e fragmentos
        c.efeito(ESPACO + 32, DENTRO, (tt, l, s, d) -> {
            // Normalised time since the burst: 0 at ESTOURO (346), 1 at DENTRO (384), clamped
            // outside that range.
            double t = Fx.lim((tt - ESTOURO) / 38.0, 0, 1);
            // Build-up from tick 332 to the burst, used only while tt < ESTOURO.
            double blanc = Fx.passo(ESPACO + 32, ESTOURO, tt);
            // Stays at 1 until t = 0.35 (about tick 359), then falls to 0 by tick 384.
            double fade = 1 - Fx.passo(0.35, 1.0, t);
            // Before the burst the orange glow scales with blanc and the white one with blanc
            // squared, so the white core lags behind (at blanc 0.5 the intensities are 0.25 and
            // 0.125). At the burst they jump to 0.95 and 1.0, both times fade.
            s.lote(Saida.Material.LUZ).brilho(terraReal,
                    15 + 34 * Fx.sai(t), l, 0xFFB060,
                    tt < ESTOURO ? 0.5 * blanc : 0.95 * fade);
            s.lote(Saida.Material.LUZ).brilho(terraReal,
                    7 + 14 * Fx.sai(t), l, 0xFFFFFF,
                    tt < ESTOURO ? 0.5 * blanc * blanc : 1.0 * fade);

            // Shockwave and fragments exist only from the burst onward. The glows above also cover
            // the 14-tick build-up.
            if (tt < ESTOURO) return;
            // onda de choque + fragmentos em expansão
            Fx.anelDeLuz(s, terraReal, 14 + 70 * Fx.sai(t),
                    1.6, 80, 0xFFE0B0, 0.9 * (1 - t), l);
            Fx.anel(s, terraReal, 12 + 88 * Fx.sai(t), 15 + 96 * Fx.sai(t),
                    72, 0xFFC080, 0, 0xFFE9C8, 0.6 * (1 - t));
            // When d is true the fragment count is halved, from 44 to 22.
            for (int i = 0; i < (d ? 22 : 44); i++) {
                // Each fragment takes its direction, spread, size and spin offset from Fx.entre
                // keyed on k with slots 1 to 4.
                long k = 5200 + i;
                double th = Fx.entre(k, 1, 0, Math.PI * 2);
                double ph = Fx.entre(k, 2, -1, 1);
                // ph acts as the vertical component and r = sqrt(1 - ph²) scales the horizontal
                // part, so dir has unit length. For example, ph = 0.6 gives r = 0.8.
                double r = Math.sqrt(1 - ph * ph);
                Vec3 dir = new Vec3(r * Math.cos(th), ph, r * Math.sin(th));
                double e = Fx.entre(k, 3, 0.25, 1.1);
                // Distance from the centre grows from 8 at t = 0 to 8 + 46e at t = 1, which is at
                // most 58.6 for e = 1.1.
                Vec3 p = terraReal.m_82549_(dir.m_82490_((8 + e * 46 * Fx.sai(t))));
                // Size shrinks to 60% by t = 1. The colour blend factor max(0, 0.9 - 1.3t) reaches
                // 0 at t ≈ 0.69, around tick 372.
                Fx.pedra(s, p, Fx.entre(k, 4, 0.5, 2.4) * (1 - 0.4 * t),
                        (tt - ESTOURO) * 0.030 * e + k, (tt - ESTOURO) * 0.040, (tt - ESTOURO) * 0.020,
                        Fx.cor(0x3A2A22, 0xFF8A3A, Math.max(0, 0.9 - t * 1.3)), 3, k);
            }
        });

        // flocos de luz
        c.efeito(ESTOURO, DENTRO, Efeitos.flocos(terraReal, ESTOURO, 38, 46,
                120, 0.8, t -> t, 0xFFF2D0, 0xFFB060, 0, 881));

        // destroços suspensos em volta da bolha
        c.efeito(DENTRO, DURACAO, Efeitos.suspenso(GRUPO.m_82549_(SOBE).m_82520_(-20, -8, -22),
                26, 18, 120, tt -> 60 + tt * 0.3, tt -> 0.9,
                new int[]{0xFFB060, 0x6A4A38, 0x3A2E2A, 0xFF8A3A},
                0.22, new Vec3(0.020, 0.006, 0.015), 891));

        // Fixed size 11. Intensity falls from 0.5 to 0.25 across the last act.
        c.efeito(DENTRO, DURACAO, Efeitos.brilho(tt -> GRUPO.m_82549_(SOBE).m_82520_(-26, 0, -27),
                tt -> 11, tt -> 0.5 * (1 - 0.5 * Fx.passo(DENTRO, DURACAO, tt)), 0xFFB060));

        // anel no piso da bolha
        c.efeito(DENTRO, DURACAO, (tt, l, s, d) ->
                Fx.anel(s, GRUPO.m_82549_(SOBE).m_82520_(0.3, -0.02, 0), 0, 3.4, 44,
                        0x8FE3FF, 0.30, 0x8FE3FF, 0.02));

        // o orbe do Whis acende
        var bola = Direcao.noOsso(c, "whis", "staff_orb", 0, 0, 0);
        // Starts at DENTRO + 56 = 440, the tick I11 begins framing the orb. The first curve rises
        // from 0.20 to 0.50 between ticks 444 and 470.
        c.efeito(DENTRO + 56, DURACAO, Efeitos.brilho(bola,
                tt -> 0.20 + 0.30 * Fx.passo(DENTRO + 60, DURACAO - 10, tt),
                tt -> 0.8, 0x8FE3FF));

        // ============================================================= ÁUDIO
        c.som(1, "ud_sfx_voo_vento", 0.30, 0.7, 60, null)
                .som(40, "ki_sparks", 0.15, 0.8, 0, null)
                .som(PUNHO - 8, "ki_charge_loop", 0.4, 1.3, 10, null)
                .som(PUNHO, "oozaru_fist", 0.8, 0.9, 0, null)
                .som(PUNHO + 1, "ud_sfx_impacto_trinca", 0.8, 0.8, 0, null)
                .som(PUNHO + 14, "oozaru_heartbeat", 1.0, 0.7, 0, null)
                .som(RACHA, "ud_sfx_impacto_trinca", 1.0, 0.6, 0, null)
                .som(RACHA + 2, "ki_supernova_charge", 0.6, 0.7, 120, null)
                .som(RACHA + 4, "ud_sfx_queda_pedras", 0.7, 0.8, 0, null)
                .som(RACHA + 32, "ud_sfx_queda_pedras", 0.6, 0.7, 0, null)
                .som(LUZ, "ki_explosion_charge", 0.8, 0.8, 60, null)
                .som(BOLHA + 2, "mace_slam", 0.6, 1.6, 0, null)
                .som(BOLHA + 3, "transform_off", 0.5, 1.5, 0, null)
                .som(BOLHA + 54, "ud_sfx_impacto_trinca", 0.5, 0.5, 0, null)
                .som(ESPACO + 32, "ud_sfx_impacto_trinca", 0.6, 0.55, 0, null)
                .som(ESTOURO, "ki_explosion_impact", 1.1, 0.6, 0, null)
                .som(ESTOURO + 1, "ki_supernova_fire", 0.8, 0.7, 0, null)
                .som(DENTRO + 24, "oozaru_heartbeat", 0.5, 0.7, 0, null)
                .som(DENTRO + 24, "hammer_slam", 0.35, 0.7, 0, null)
                .som(DENTRO + 60, "parry", 0.25, 1.6, 0, null);
        // The black track below fades in from black over ticks 0 to 8. It goes to black over 296
        // to 299 and holds through 301 to hide the jump to space, clears by 308, and fades to
        // black again over 466 to 480.
        c.musica("dragonminez:cutscene.saga15_t22", 0, 0.85, 0.30, 2.5);

        // ============================================================= COR
        c.preto(Trilha.de(0, 1, 8, 0, ESPACO - 4, 0, ESPACO - 1, 1,
                ESPACO + 1, 1, ESPACO + 8, 0,
                DURACAO - 14, 0, DURACAO, 1));

        // The 62–128 window matches Freeza's fala face track and the I2 close-up.
        c.fala(62, 128, "freeza", 15);

        // Nothing is registered after this point.
        return c.construir();
    }
}
