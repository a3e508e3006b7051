/*
 * Builds the whole "rof_orbe" cutscene as a single CenaRof through one builder chain in montar:
 * actors, three camera acts, world effects, sounds, music, a fade track and dialogue lines, then
 * construir. The timeline runs 0–420 and is split at MERGULHO (112) and VOLTA (330), so the first
 * and last acts frame Whis at a point 150 high and the middle act plays on the ship bridge. Most
 * effects check those two bounds and switch on or off there. The orb position comes from the
 * "staff_orb" bone of Whis and is shared by the glow, the light and the two rings.
 */
package com.dragonminez.champions.sagarof.cena.logica.cenas;

import com.dragonminez.champions.sagarof.cena.logica.Ator;
import com.dragonminez.champions.sagarof.cena.logica.Base;
import com.dragonminez.champions.sagarof.cena.logica.CenaRof;
import com.dragonminez.champions.sagarof.cena.logica.Cenario;
import com.dragonminez.champions.sagarof.cena.logica.Marca;
import com.dragonminez.champions.sagarof.cena.logica.ModeloAtor;
import com.dragonminez.champions.sagarof.cena.logica.Saida;
import com.dragonminez.champions.sagarof.cena.logica.Voo;
import com.dragonminez.champions.sagarof.cena.logica.fx.Efeitos;
import com.dragonminez.champions.sagarof.cena.logica.fx.Fx;
import com.dragonminez.champions.ultimates.divinas.diretor.Osso;
import com.dragonminez.champions.ultimates.divinas.diretor.Trilha;

import java.util.function.DoubleFunction;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.world.phys.Vec3;

/// Cena do orbe de Whis: o orbe (0–112), a ponte da nave de Sorbet (112–330) e a volta (330–420).
///
public final class CenaOrbe {

    /**
     * Scene identifier handed to CenaRof.de; DURACAO is the total length in ticks and ends the
     * last act and the fade track.
     */
    public static final String ID = "rof_orbe";
    public static final int DURACAO = 420;

    /**
     * Tick where the cut to the bridge happens; act 1 ends and act 2 begins here.
     */
    public static final int MERGULHO = 112;

    /**
     * Tick where the scene returns to Whis; act 2 ends here and the bridge actors disappear.
     */
    public static final int VOLTA = 330;
    /// Ciano do orbe.
    private static final int CIANO = 0x8FE3FF;

    /**
     * Only static members; the class is never instantiated.
     */
    private CenaOrbe() {
    }

    /**
     * Called once to produce the scene; every actor referenced by name in the acts and effects
     * must have been registered with b.ator before it is used.
     */
    public static CenaRof montar() {
        CenaRof.Construtor b = CenaRof.de(ID, DURACAO, Cenario.de("rof_nave_sorbet"))
                .ceu("espaco");

        // Markers come from the "rof_nave_sorbet" scenery and anchor the bridge actors, the radar
        // effects and the act 2 base.
        Marca sorbet = b.cenario().marca("npc.sorbet");
        Marca radar = b.cenario().marca("cena.radar");
        Marca mesa = b.cenario().marca("cena.mesa_radar");

        // ── Atores ──
        Vec3 pWhis = new Vec3(sorbet.pos().f_82479_, 150, sorbet.pos().f_82481_);
        // Clip start ticks resolve to 0, 34, 98, 330, 346 and 368, so the talk and tap animations
        // line up with the dialogue windows and the sounds at the same ticks.
        b.ator("whis", ModeloAtor.WHIS)
                .em(pWhis, 90)
                .clipe(0, "rof.whis.look_orb", 4, 0)
                .clipe(MERGULHO - 78, "rof.whis.talk_1", 0, 8)
                .clipe(MERGULHO - 14, "rof.whis.look_orb", 10, 8)
                .clipe(VOLTA, "rof.whis.look_orb", 20, 0)
                .clipe(VOLTA + 16, "rof.whis.staff_tap", 0, 5)
                .clipe(VOLTA + 38, "rof.whis.talk_2", 0, 8)
                .luz(Trilha.de(0, 0.12, 40, 0.28, 112, 0.40, VOLTA, 0.35, VOLTA + 40, 0.20));
        // Whis is visible from 0 to 116 and again from 330 to 420, a few ticks past the cut so the
        // orb does not vanish during the flash.
        b.atorDe("whis").aparece(0, MERGULHO + 4).aparece(VOLTA, DURACAO);

        // Sorbet stands 1.4 units along the first axis from his marker while his facing comes from
        // that marker.
        final Vec3 pSorbet = sorbet.mais(1.4, 0, 0);
        b.ator("sorbet", ModeloAtor.SORBET)
                .em(new Ator.Lugar() {
                    // The position is fixed, so only the facing is animated.
                    @Override public Vec3 pos(double t) { return pSorbet; }
                    @Override public double yaw(double t) {
                        // Adds 62 times Fx.passo(250, 270, t) to the marker yaw, so the turn is
                        // bounded by the ticks 250 and 270.
                        return sorbet.yaw() + 62.0 * Fx.passo(250, 270, t);
                    }
                })
                .clipe(MERGULHO, "rof.orbe.sorbet", 0, 0)
                .aparece(MERGULHO + 2, VOLTA)
                .luz(Trilha.fixa(0.20));

        // Tagoma, Shisami and the soldiers only appear between 114 and 330, the bridge window.
        Marca tagoma = b.cenario().marca("npc.tagoma");
        Marca shisami = b.cenario().marca("npc.shisami");
        b.ator("tagoma", ModeloAtor.TAGOMA).em(tagoma.pos(), tagoma.yaw())
                .clipe(0, "rof.comum.cruzados", 20, 0)
                .aparece(MERGULHO + 2, VOLTA).luz(Trilha.fixa(0.20));
        b.ator("shisami", ModeloAtor.SHISAMI).em(shisami.pos(), shisami.yaw())
                .clipe(0, "rof.comum.sentido", 10, 0)
                .aparece(MERGULHO + 2, VOLTA).luz(Trilha.fixa(0.20));
        // Direcao.tropa registers the actors "soldado1" to "soldado4" from the "palco.ponte."
        // markers, and the loop below relies on that naming.
        Direcao.tropa(b, "soldado", "palco.ponte.", 4, new ModeloAtor[]{
                        ModeloAtor.SOLDADO_1, ModeloAtor.SOLDADO_3, ModeloAtor.SOLDADO_2},
                "rof.comum.tropa", 0);
        for (int i = 1; i <= 4; i++) b.atorDe("soldado" + i).aparece(MERGULHO + 2, VOLTA).luz(Trilha.fixa(0.20));

        // Function of time giving the world position of the orb bone; the glow, light and ring
        // effects further down all follow it.
        DoubleFunction<Vec3> orbe = Direcao.noOsso(b, "whis", "staff_orb", 0, 0, 0);

        // ── ATO 1 · o orbe (0–112) ──
        b.ato(0, MERGULHO, Base.de(pWhis, 90), "whis", "whis", c -> {
            // Camera keys in this act are offsets from the moving orb point, so the framing tracks
            // the staff as Whis moves.
            Voo.Onde onde = c.ponto("whis", "staff_orb", 0, 0, 0);
            Voo.Onde olhos = c.osso("whis", Osso.OLHOS);
            // O1 close — o orbe acende no olhar
            c.voo(0, 36, "O1 o orbe acende",
                    Voo.de()
                            .chave(00, t -> onde.em(t).m_82520_(0.95, 0.02, -0.30), t -> onde.em(t).m_82520_(0, -0.02, 0.05), 33, -3)
                            .chave(20, t -> onde.em(t).m_82520_(1.25, 0.05, -0.10), t -> onde.em(t).m_82520_(0, 0.02, 0.12), 38, -1)
                            .chave(36, t -> onde.em(t).m_82520_(1.70, 0.12, 0.35), t -> onde.em(t).m_165921_(olhos.em(0), 0.42), 46, 0));
            // O2 até o mergulho
            c.voo(36, MERGULHO - 12, "O2 Whis",
                    Direcao.rosto(c, "whis", 36, MERGULHO - 12, -0.10,
                            Direcao.foco(2.50, -24, 0.05, 37, 1), Direcao.foco(2.15, -13, 0.03, 33), Direcao.foco(1.95, -7, 0, 31, -1)), 0.008, 0.40);
            // O3 o mergulho — descida curta até o orbe
            c.voo(MERGULHO - 12, MERGULHO, "O3 o mergulho",
                    Voo.de()
                            .chave(MERGULHO - 12, t -> onde.em(t).m_82520_(1.60, 0.20, 0.40), onde, 48, 0)
                            .chave(MERGULHO - 5, t -> onde.em(t).m_82520_(0.70, 0.08, 0.14), onde, 62, 14)
                            .chave(MERGULHO, t -> onde.em(t).m_82520_(0.16, 0.01, 0.02), t -> onde.em(t).m_82520_(-0.6, 0, 0), 92, 32));
            // The chromatic aberration ramps from 0 at tick 98 to 0.50 at 111, just before the
            // cut, matching the flash at 107.
            c.r().letterbox(Trilha.fixa(0.85)).vinheta(Trilha.de(0, 0.40, 40, 0.22, 100, 0.30))
                    .clarao(MERGULHO - 5, 0.45, 0xCFF3FF, 5, 6)
                    .aberracao(Trilha.de(MERGULHO - 14, 0, MERGULHO - 1, 0.50));
        });

        // ── ATO 2 · a ponte (112–330) ──
        b.ato(MERGULHO, VOLTA, sorbet.base(), "sorbet", "tagoma", c -> {
            // Voo times inside an act are local to its start, so the last shot ends at VOLTA - d =
            // 218 local, which is tick 330.
            int d = MERGULHO;
            // O4 Sorbet na ponte
            c.voo(0, 58, "O4 a ponte",
                    Voo.de()
                            .chave(0, no(c, 13.4, 25.5, 41), no(c, 30, 20.0, 48.5), 84, -9)
                            .chave(14, no(c, 14.4, 23.6, 43.2), no(c, 31, 20.2, 48.5), 66, -2)
                            .chave(58, no(c, 25.2, 21.6, 45.4), no(c, 31.2, 20.1, 48.5), 48, 0).parte(),
                    0.010, 0.40);
            // O5 Sorbet
            c.voo(58, 128, "O5 Sorbet",
                    Direcao.rosto(c, "sorbet", 58, 128, -0.06,
                            Direcao.foco(2.90, 26, 0.10, 36, 1), Direcao.foco(2.30, 15, 0.04, 32), Direcao.foco(2.00, 6, 0, 30, -1)), 0.008, 0.40);
            // O6 Tagoma
            c.voo(128, 139, "O6 Tagoma",
                    Direcao.rosto(c, "tagoma", 128, 139, -0.06,
                            Direcao.foco(2.10, -24, 0.05, 37, 3), Direcao.foco(1.75, -15, 0.02, 33)), 0.012, 0.80);
            // Shots O6 and O6b split the 128–150 window into two 11-tick cuts on Tagoma and
            // Shisami.
            c.voo(139, 150, "O6b Shisami",
                    Direcao.rosto(c, "shisami", 139, 150, -0.10,
                            Direcao.foco(2.50, 24, 0.10, 39, -3), Direcao.foco(2.10, 14, 0.05, 35)), 0.012, 0.80);
            // O7 ele aponta o radar
            Vec3 pRadar = radar.pos();
            // Camera points passed through no are fixed world coordinates, unlike the orb-relative
            // offsets used in acts 1 and 3.
            c.voo(150, 176, "O7 ele aponta o radar",
                    Voo.de()
                            .chave(150, no(c, 27.2, 19.4, 50.8), no(c, 36, 21.6, 36), 60, 2)
                            .chave(176, no(c, 27.0, 19.8, 50.1), no(c, 36, 22.4, 36), 54, -1));
            // O8 as sete — aproximação do radar
            c.voo(176, VOLTA - d, "O8 as sete",
                    Voo.de()
                            .chave(176, Direcao.no(c, pRadar.m_82520_(3.2, -2.4, 9.8)), Direcao.no(c, pRadar.m_82520_(0, 0.2, 0)), 46, 4)
                            .chave(198, Direcao.no(c, pRadar.m_82520_(1.0, -0.9, 7.8)), Direcao.no(c, pRadar.m_82520_(0, 0.1, 0)), 48, 0)
                            .chave(VOLTA - d, Direcao.no(c, pRadar.m_82520_(-0.5, 0.1, 5.6)), Direcao.no(c, pRadar.m_82520_(0.1, 0, 0)), 54, -3));
            // Local tick 0 here is scene tick 112, so the flash and the aberration fading out by
            // local 9 cover the cut, and aberration returns from local 208 to 217.
            c.r().letterbox(Trilha.fixa(0.85)).vinheta(Trilha.fixa(0.20))
                    .aberracao(Trilha.de(0, 0.50, 9, 0.00, 208, 0.00, 217, 0.40))
                    .clarao(0, 0.40, 0xCFF3FF, 0, 8);
        });

        // ── ATO 3 · a volta (330–420) ──
        b.ato(VOLTA, DURACAO, Base.de(pWhis, 90), "whis", "whis", c -> {
            Voo.Onde onde = c.ponto("whis", "staff_orb", 0, 0, 0);
            // Both keys of O9 are orb-relative, so the camera pulls back from the orb as the image
            // closes.
            c.voo(0, 26, "O9 a imagem fecha",
                    Voo.de()
                            .chave(0, t -> onde.em(t).m_82520_(0.50, 0.02, -0.10), onde, 62, -8)
                            .chave(26, t -> onde.em(t).m_82520_(1.50, -0.10, 0.20), t -> onde.em(t).m_82520_(0, -0.10, 0.10), 44, 0));
            c.voo(26, 90, "O10 Whis fecha",
                    Direcao.rosto(c, "whis", 26, 90, -0.08,
                            Direcao.foco(2.00, 16, 0.06, 34, -1), Direcao.foco(2.20, 6, 0.02, 34), Direcao.foco(2.60, -4, 0.02, 36, 1)), 0.008, 0.40);
            c.r().letterbox(Trilha.fixa(0.85)).vinheta(Trilha.fixa(0.24))
                    .clarao(0, 0.35, 0xCFF3FF, 0, 9);
        });

        // ── MUNDO ──
        b.efeito(0, DURACAO, (t, l, s, ctx) -> {
            // Outside the bridge window the stage is dropped and the night planet sky replaces the
            // space sky of the scenery.
            if (t < MERGULHO || t >= VOLTA) {
                s.semPalco();
                s.ceu("rof_planeta_noite");
            }
        });

        // Intensidade do orbe: acende no início, cresce no mergulho e se apaga na volta.
        DoubleUnaryOperator fase = t -> t < VOLTA
                ? Fx.passo(2, 26, t) + 0.90 * Fx.passo(MERGULHO - 14, MERGULHO, t)
                : 1.20 * (1 - Fx.passo(VOLTA + 18, VOLTA + 30, t)) + 0.18;
        // This glow ends at 113 and the next starts at 330, so there is none on the bridge; its
        // radius pulses with a sine and grows by up to 1.10 during the final 12 ticks before the
        // cut.
        b.efeito(0, MERGULHO + 1, Efeitos.brilho(orbe,
                t -> 0.34 + 0.03 * Math.sin(t * 0.4) + 1.10 * Fx.passo(MERGULHO - 12, MERGULHO, t), t -> 0.75 * fase.applyAsDouble(t), CIANO));
        // After the return the radius is fixed at 0.36 and only the strength follows fase.
        b.efeito(VOLTA, DURACAO, Efeitos.brilho(orbe, t -> 0.36, t -> 0.70 * fase.applyAsDouble(t), CIANO));

        // Luz do orbe, apagada enquanto a cena está na ponte.
        b.efeito(0, DURACAO, Efeitos.luz(orbe, 5.0, CIANO, t -> {
            // The light is forced to zero on the bridge even though the effect spans the whole
            // scene.
            if (t >= MERGULHO && t < VOLTA) return 0;
            return 1.10 * fase.applyAsDouble(t);
        }));

        // Dois anéis em volta do orbe, fora da ponte.
        for (int gi = 0; gi < 2; gi++) {
            // g selects the ring: base radius 0.30 or 0.52 and staggered timings.
            final int g = gi;
            b.efeito(0, DURACAO, (t, l, s, ctx) -> {
                if (t >= MERGULHO && t < VOLTA) return;
                // Fade-in windows are 8–30 for g=0 and 16–38 for g=1; fade-out windows are 344–356
                // and 348–360.
                double ent = t < VOLTA ? Fx.passo(MERGULHO - 104 + g * 8, MERGULHO - 82 + g * 8, t) : 1 - Fx.passo(VOLTA + 14 + g * 4, VOLTA + 26 + g * 4, t);
                // Nearly invisible rings are skipped entirely.
                if (ent <= 0.01) return;
                Vec3 c = orbe.apply(t).m_82520_(0, -0.02, 0);
                // After VOLTA the radius factor is 0.4 + 0.6 * ent, so a fading ring shrinks only
                // to 40 percent; before VOLTA it scales fully with ent.
                double raio = (0.30 + g * 0.22) * (t < VOLTA ? ent : 0.4 + 0.6 * ent) + 0.02 * Math.sin(t * 0.3 + g);
                Fx.anelDeLuz(s, c, raio, 0.018, 40, CIANO, 0.50 * ent, l);
            });
        }

        // Luz pulsante sobre a mesa do radar.
        b.efeito(MERGULHO, VOLTA, Efeitos.luz(t -> mesa.pos().m_82520_(0, 1.0, 0), 7.0, 0x7CFFB0,
                t -> 0.60 + 0.05 * Math.sin(t * 0.4)));

        // Anéis translúcidos empilhados sobre a mesa do radar.
        b.efeito(MERGULHO, VOLTA, (t, l, s, ctx) -> {
            // Ring centre sits 1.15 above the table marker.
            Vec3 c = mesa.pos().m_82520_(0, 1.15, 0);
            for (int k = 0; k < 4; k++) {
                // k = 0..3 gives angles of about -0.63, -0.21, 0.21 and 0.63 rad; height
                // sin(a)*0.75 and radius cos(a)*0.75 place the four rings on a sphere of radius
                // 0.75.
                double a = (k - 1.5) * 0.42;
                Fx.anelDeLuz(s, c.m_82520_(0, Math.sin(a) * 0.75, 0), Math.cos(a) * 0.75, 0.014, 36, 0x7CFFB0, 0.4, l);
            }
        });

        // Sete alvos no radar em pulso espaçado: cada lockon nasce com um anel que se desfaz.
        final double[][] offAlvos = {{-1.5, 1.6}, {0.9, 2.1}, {2.0, 0.5}, {1.3, -1.4}, {-0.6, -2.0}, {-2.2, -0.7}, {0.1, 0.3}};
        // Targets appear at 300, 304, ... 324, all before VOLTA, each with its own lockon sound.
        for (int gi = 0; gi < 7; gi++) {
            final int g = gi;
            final double nasce = 300 + g * 4;
            b.efeito(nasce, VOLTA, (t, l, s, ctx) -> {
                double local = t - nasce;
                // Fades in over 2 ticks, then flickers between 0.44 and 1.0 of full strength.
                double ent = Fx.passo(0, 2, local) * (0.72 + 0.28 * Math.cos(local * 0.5));
                // Reaches 1 twelve ticks after birth; the expanding ring is drawn only before
                // that.
                double estabiliza = Fx.lim(local / 12.0, 0, 1);
                Vec3 alvo = radar.pos().m_82520_(offAlvos[g][0], offAlvos[g][1], 0.75);
                s.lote(Saida.Material.LUZ).brilho(alvo, 0.42 + 0.50 * (1 - Fx.passo(0, 5, local)), l, 0xFFB648, ent);
                s.lote(Saida.Material.LUZ).brilho(alvo, 0.16, l, 0xFFF3C8, ent);
                if (estabiliza < 1) argola(s, alvo, 0.25 + 0.90 * Fx.sai(estabiliza), 0.05, 0xFFC75E, (1 - estabiliza) * 0.90);
            });
            // Pitch rises from 1.1 for the first target to 1.58 for the seventh.
            b.som(nasce, "lockon", 0.34, 1.1 + g * 0.08, 0, null);
        }
        // Onda do radar: anel que se expande a cada 26 ticks.
        b.efeito(252, VOLTA, (t, l, s, ctx) -> {
            // ph runs from 0 up to just under 1 every 26 ticks, so the radius grows from 0.20
            // toward 3.30 while opacity falls from 0.40 toward 0.
            double ph = (t % 26.0) / 26.0;
            argola(s, radar.pos().m_82520_(0, 0, 0.70), 0.20 + 3.10 * ph, 0.07, 0x9CFF6A, 0.40 * (1 - ph));
        });

        // Som
        b.som(1, "ud_sfx_voo_vento", 0.14, 0.8, 100, null)
                .som(4, "transform_off", 0.35, 1.5, 0, null)
                .som(18, "ki_sparks", 0.18, 1.4, 0, null)
                .som(MERGULHO - 11, "tp", 0.55, 1.1, 0, null)
                .som(MERGULHO, "ki_explosion_impact", 0.22, 1.6, 0, null)
                .som(MERGULHO + 2, "ki_charge_loop", 0.10, 0.60, 200, null)
                .som(204, "block1", 0.40, 0.9, 0, null)
                .som(262, "claymore_swing", 0.18, 1.2, 0, null)
                .som(VOLTA, "tp_short", 0.50, 1.2, 0, null)
                .som(352, "parry", 0.45, 1.5, 0, null)
                .som(353, "transform_off", 0.40, 1.4, 0, null)
        ;

        // Music starts at tick 0.
        b.musica("dragonminez:cutscene.saga15_t08", 0, 0.85, 0.30, 2.5);

        // Fully black at 0, clear by 10, black again over the last 12 ticks.
        b.preto(Trilha.de(0, 1, 10, 0, DURACAO - 12, 0, DURACAO, 1));

        // Falas
        b.fala(VOLTA - 290, VOLTA - 232, "whis", 20)
                .fala(MERGULHO + 60, MERGULHO + 126, "sorbet", 2)
                .fala(VOLTA + 30, VOLTA + 86, "whis", 21);

        return b.construir();
    }

    /**
     * Wraps a fixed world coordinate as a Voo.Onde for camera keys.
     */
    private static Voo.Onde no(CenaRof.AtoCena c, double x, double y, double z) {
        return Direcao.no(c, new Vec3(x, y, z));
    }

    /**
     * Draws a flat ring of 44 glass quads around c; only the first two coordinates are offset, so
     * the ring lies in a plane of constant depth, with inner radius raio - grossura/2 and outer
     * radius raio + grossura/2.
     */
    static void argola(Saida s, Vec3 c, double raio, double grossura, int cor, double op) {
        final int n = 44;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
            double r0 = raio - grossura / 2, r1 = raio + grossura / 2;
            s.lote(Saida.Material.VIDRO).face(
                    c.m_82520_(Math.cos(a0) * r0, Math.sin(a0) * r0, 0),
                    c.m_82520_(Math.cos(a0) * r1, Math.sin(a0) * r1, 0),
                    c.m_82520_(Math.cos(a1) * r1, Math.sin(a1) * r1, 0),
                    c.m_82520_(Math.cos(a1) * r0, Math.sin(a1) * r0, 0),
                    0, 0, 1, 1, cor, op);
        }
    }
}
