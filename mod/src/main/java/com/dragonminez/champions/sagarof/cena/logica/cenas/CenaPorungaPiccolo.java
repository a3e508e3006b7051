/*
 * Builds, in one call, the Namek scene in which the dragon balls summon Porunga, the wish is
 * granted and Piccolo appears in light in front of Goku. montar() opens a CenaRof builder, reads
 * the named marks of the "rof_namek" set, and registers three actors, four camera acts, visual
 * effects, sounds, music, a black fade and subtitles on that builder. The acts and most effect
 * windows are keyed to the public tick constants, so changing one constant shifts every step that
 * is derived from it. Nothing exists until construir() is called at the end.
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

import java.util.function.DoubleUnaryOperator;

import net.minecraft.world.phys.Vec3;

/**
 * Cena em Namek: as esferas chamam o Porunga, o desejo é concedido e Piccolo surge na luz diante de Goku.
 */
public final class CenaPorungaPiccolo {

    /**
     * Scene identifier; together with DURACAO it is the first thing passed to CenaRof.de.
     */
    public static final String ID = "rof_porunga_piccolo";
    /**
     * Total length in ticks; the last act, Goku's clip, the atmospheric filter and the black fade
     * all end here.
     */
    public static final int DURACAO = 400;

    /**
     * Tick at which the light column rises from the balls; the "Q2 a luz sobe" shot also starts at
     * 44.
     */
    public static final int LUZ = 44;
    /**
     * Tick at which Porunga's ring, dust and green light start; his alpha reaches 1 at 76, just
     * after this.
     */
    public static final int SURGE = 74;
    /**
     * Boundary between the first and second acts and the anchor for all of Piccolo's timings, e.g.
     * CONCEDE + 38 = 224 for his appearance.
     */
    public static final int CONCEDE = 186;
    /**
     * Start of the third act (230), which is also CONCEDE + 44, the tick of Piccolo's clip and of
     * his ring.
     */
    public static final int VOLTA = 230;
    /**
     * Start of Piccolo's subtitle, which runs until CRUZA.
     */
    public static final int FALA = 316;
    /**
     * Start of the last act (358); the black fade starts rising again at CRUZA + 30 = 388.
     */
    public static final int CRUZA = 358;

    private static final int OURO = 0x00FFE08A;
    private static final int VERDE = 0x00A8FFB8;

    private CenaPorungaPiccolo() {
    }

    /**
     * Reads every position from the set's marks before building anything, so all actors, camera
     * keys and effects are expressed as offsets from those marks. Changing a mark therefore moves
     * the whole composition consistently.
     */
    public static CenaRof montar() {
        CenaRof.Construtor c = CenaRof.de(ID, DURACAO, Cenario.de("rof_namek")).ceu("namek");
        final Marca porunga = c.cenario().marca("palco.porunga");
        final Marca esferas = c.cenario().marca("cena.esferas");
        final Marca gokuMarca = c.cenario().marca("cena.goku");
        final Marca piccoloMarca = c.cenario().marca("cena.piccolo");
        final Vec3 gem = esferas.pos();
        // Porunga's face point is his stage mark raised 4.2 on Y; his model is placed here and
        // several camera targets and glows offset from it.
        final Vec3 rosto = porunga.pos().m_82520_(0, 4.2, 0);
        // Two yaws computed from Goku's mark, one toward Porunga and one toward Piccolo; Goku's
        // turn blends between them.
        final double yawGk = Base.yaw(gokuMarca.pos(), porunga.pos());
        final double yawPk = Base.yaw(gokuMarca.pos(), piccoloMarca.pos());

        // Porunga's tracks are arrays that alternate a tick with a value. With alpha at 0 until 68
        // and 1 at 76, he fades in around SURGE. He fades out between 380 and 394, and aparece(68,
        // 395) bounds his visibility to that span.
        c.ator("porunga", ModeloAtor.PORUNGA)
                .em(rosto, porunga.yaw())
                .clipe(0, "rof.porunga.espera", 0, 0)
                .clipe(CONCEDE, "rof.porunga.conceder", 0, 10)
                .clipe(264, "rof.porunga.espera", 40, 14)
                .luz(Trilha.de(new double[]{0, 0.9, 84, 0.9, 124, 0.22, 376, 0.22, 392, 0.9}))
                .tinta(0xFFF6D0, Trilha.de(new double[]{0, 1.0, 78, 1.0, 110, 0.0, 372, 0.0, 388, 1.0}))
                .alfa(Trilha.de(new double[]{0, 0.0, 68, 0.0, 76, 1.0, 380, 1.0, 394, 0.0}))
                .aparece(68, 395);

        // Goku stays on his mark, but his yaw is computed per tick, so the turn can be animated
        // without moving him.
        c.ator("goku", ModeloAtor.GOKU)
                .em(new Ator.Lugar() {
                    @Override
                    public Vec3 pos(double t) {
                        return gokuMarca.pos();
                    }

                    @Override
                    public double yaw(double t) {
                        // Blends from yawGk to yawPk as passo(250, 264, t) moves. The turn
                        // therefore comes just after the "parado" clip starts at 246, when Piccolo
                        // is already visible.
                        return Fx.lerp(yawGk, yawPk, Fx.passo(250, 264, t));
                    }
                })
                .clipe(0, "rof.comum.olha_alto", 0, 0)
                .clipe(246, "rof.comum.parado", 0, 12)
                .cabelo(1, 0x17171C)
                .luz(Trilha.fixa(0.14))
                .rosto(0, 60, "goku_serio")
                .pisca(60, DURACAO, "goku_fecha")
                .aparece(0, DURACAO);

        // Piccolo's tracks start at CONCEDE + 38 = 224. His alpha goes 0 to 1 by 230 (VOLTA), the
        // tick of his clip, while light and tint decay later, to 260 and 262.
        c.ator("piccolo", ModeloAtor.PICCOLO)
                .em(piccoloMarca.pos(), piccoloMarca.yaw())
                .clipe(CONCEDE + 44, "rof.porunga.piccolo", 0, 0)
                .luz(Trilha.de(new double[]{CONCEDE + 38, 1.0, CONCEDE + 74, 0.18}))
                .tinta(0xFFF6D0, Trilha.de(new double[]{CONCEDE + 38, 1.0, CONCEDE + 50, 1.0, CONCEDE + 76, 0.0}))
                .alfa(Trilha.de(new double[]{CONCEDE + 38, 0.0, CONCEDE + 44, 1.0}))
                .aparece(CONCEDE + 38, DURACAO);

        // ■■■ BLOCOS ■■■
        Base base = Base.de(gem, 180);
        // The first act spans ticks 0 to CONCEDE. Because it starts at 0, its shot times are
        // written as absolute ticks with no offset.
        c.ato(0, CONCEDE, base, "goku", "porunga",
                cn -> {
                    cn.voo(0, 44, "Q1 as Esferas", Direcao.geral(cn, 0, 44, gem.m_82520_(2.3, 0.75, 3.1),
                            gem.m_82520_(0.1, 0.45, 0), 50, -3, gem.m_82520_(0.9, 1.00, 3.2),
                            gem.m_82520_(0, 0.50, 0), 44, 1.0), 0.01, 0.50);
                    // Each key sets a camera position and a target, then two numbers. The target
                    // climbs from 0.8 to 17 above the balls between 44 and 74, following the
                    // rising light column.
                    cn.voo(44, 74, "Q2 a luz sobe", Voo.de()
                            .chave(44, Direcao.no(cn, gem.m_82520_(1.7, 0.35, 4.4)),
                                    Direcao.no(cn, gem.m_82520_(0, 0.80, 0)), 70, 4)
                            .chave(58, Direcao.no(cn, gem.m_82520_(1.4, 0.40, 4.2)),
                                    Direcao.no(cn, gem.m_82520_(0, 9.00, -2)), 78, -2)
                            .chave(74, Direcao.no(cn, gem.m_82520_(1.2, 0.50, 4.0)),
                                    Direcao.no(cn, gem.m_82520_(0, 17.0, -9)), 84, 0), 0.016, 1.10);
                    // These keys frame from behind Goku's mark toward points above Porunga's face,
                    // rising from +2.0 to +6.4 as he appears.
                    cn.voo(74, 132, "Q3 Porunga", Voo.de()
                            .chave(74, Direcao.no(cn, gokuMarca.pos().m_82520_(1.5, 0.7, 4.4)),
                                    Direcao.no(cn, rosto.m_82520_(0, 2.0, 0)), 72, -5)
                            .chave(98, Direcao.no(cn, gokuMarca.pos().m_82520_(1.1, 1.3, 4.0)),
                                    Direcao.no(cn, rosto.m_82520_(0, 5.4, 0)), 70, 1)
                            .chave(132, Direcao.no(cn, gokuMarca.pos().m_82520_(0.5, 2.2, 3.5)),
                                    Direcao.no(cn, rosto.m_82520_(0, 6.4, 0)), 62, 0), 0.014, 0.80);
                    // Ends at 186 to match the act boundary; the Porunga subtitle starting at 138
                    // falls inside this shot.
                    cn.voo(132, 186, "Q4 ele fala",
                            Direcao.rosto(cn, "porunga", 132, 186, 0.20,
                                    Direcao.foco(13.0, 22.0, -4.6, 46, 2.0),
                                    Direcao.foco(10.5, 13.0, -3.4, 42),
                                    Direcao.foco(9.2, 8.0, -2.8, 39, -1.0)), 0.010, 0.50);

                    // The first tremor lines up with LUZ (44) and the stronger one with SURGE
                    // (74); the flash at 72 lands just before the surge.
                    cn.r().letterbox(Trilha.fixa(0.85))
                            .vinheta(Trilha.de(new double[]{0, 0.18, 60, 0.34, 110, 0.26}))
                            .tremor(44, 0.35, 30)
                            .tremor(74, 0.90, 30)
                            .clarao(72, 0.42, 0xFFF4CC, 3, 16);
                });

        // The second act runs from CONCEDE to VOLTA, a span of 44 ticks, and its shots are timed
        // relative to its start.
        c.ato(CONCEDE, VOLTA, base, "porunga", "goku",
                cn -> {
                    // tempos do ato contados a partir do seu início
                    int offs = CONCEDE;
                    // Absolute tick 214 minus offs gives 28, so this shot covers ticks 186 to 214
                    // of the scene.
                    cn.voo(0, 214 - offs, "Q5 ele concede", Voo.de()
                            .chave(0, Direcao.no(cn, porunga.pos().m_82520_(-9, 2.4, 15)),
                                    Direcao.no(cn, rosto.m_82520_(0, 4.6, 0)), 66, 5)
                            .chave(214 - offs, Direcao.no(cn, porunga.pos().m_82520_(-6.4, 1.8, 13)),
                                    Direcao.no(cn, rosto.m_82520_(0, 6.2, 0)), 72, -1), 0.012, 0.70);
                    // Covers local 28 to 44, which is absolute 214 to 230, ending exactly at
                    // VOLTA.
                    cn.voo(214 - offs, 230 - offs, "Q6 os olhos", Direcao.rosto(cn, "porunga", 214 - offs, 230 - offs, 0.75,
                            Direcao.foco(7.6, -14.0, 0.2, 42, -4.0),
                            Direcao.foco(5.6, -7.0, 0.5, 36)), 0.020, 1.00);
                    // The flash sits at local 40, absolute 226, four ticks before the act ends and
                    // near Piccolo's alpha ramp from 224 to 230.
                    cn.r().letterbox(Trilha.fixa(0.85))
                            .vinheta(Trilha.fixa(0.30))
                            .tremor(214 - offs, 0.5, 16)
                            .clarao(230 - offs - 4, 0.42, 0xFFF4CC, 4, 0);
                });

        // The last two acts are anchored on Piccolo's mark, because their cameras are placed
        // relative to him.
        c.ato(VOLTA, CRUZA, Base.de(piccoloMarca.pos(), piccoloMarca.yaw()), "piccolo", "goku",
                cn -> {
                    // tempos do ato contados a partir do seu início
                    int offs = VOLTA;
                    // Local 0 to 26 is absolute 230 to 256; the cn.junto positions follow
                    // Piccolo's actor instead of a fixed point.
                    cn.voo(0, 256 - offs, "Q7 a luz desce",
                            Voo.de().chave(0, cn.junto("piccolo", 3.6, 0.5, 2.2), cn.junto("piccolo", 0.0, 0.7, 0), 60, -5.0)
                                    .chave(256 - offs, cn.junto("piccolo", 2.9, 0.7, 1.5), cn.junto("piccolo", 0, 1.15, 0), 54, 0.0),
                            0.012, 0.8);
                    // a câmera segue o ponto entre a mão direita e os olhos.
                    cn.voo(256 - offs, 298 - offs, "Q8 as mãos", Direcao.parte(cn, "piccolo",
                            Direcao.macio(ct -> cn.osso("piccolo", Osso.MAO_DIREITA).em(ct)
                                    .m_165921_(cn.osso("piccolo", Osso.OLHOS).em(ct), 0.45), 8.0), 256 - offs, 298 - offs,
                            0.0, Direcao.foco(2.4, -34.0, 0.5, 46, 3.0),
                            Direcao.foco(2.0, -22.0, 0.32, 42),
                            Direcao.foco(1.8, -14.0, 0.16, 39, -1.0)), 0.010, 0.50);
                    // Local 68 to 128 is absolute 298 to 358. It covers the subtitle that starts
                    // at FALA (316) and ends where the last act begins.
                    cn.voo(298 - offs, 358 - offs, "Q9 a primeira pergunta",
                            Direcao.rosto(cn, "piccolo", 298 - offs, 358 - offs, -0.04,
                                    Direcao.foco(2.3, 22.0, 0.02, 40, 2.0),
                                    Direcao.foco(1.95, 13.0, 0.02, 35),
                                    Direcao.foco(1.8, 8.0, 0.0, 33, -1.0)), 0.008, 0.40);
                    // The tremor and flash at local 0 (absolute 230) coincide with Piccolo's clip
                    // and ring at CONCEDE + 44.
                    cn.r().letterbox(Trilha.fixa(0.85))
                            .vinheta(Trilha.de(new double[]{0, 0.10, 40, 0.22}))
                            .tremor(0, 0.40, 12)
                            .clarao(0, 0.45, 0xFFF4CC, 0, 14);
                });

        // The last act is 42 ticks long (358 to 400).
        c.ato(CRUZA, DURACAO, Base.de(piccoloMarca.pos(), piccoloMarca.yaw()), "goku", "piccolo",
                cn -> {
                    // tempos do ato contados a partir do seu início
                    int offs = CRUZA;
                    // Local 0 to DURACAO - offs (42) covers the rest of the scene, during which
                    // the black fade closes from 388.
                    cn.voo(0, DURACAO - offs, "Q10 de volta",
                            Voo.de().chave(0, cn.junto("piccolo", 6.0, 1.75, -0.9), cn.junto("piccolo", -1.0, 2.30, -0.2), 54, 1.0)
                                    .chave(DURACAO - offs, cn.junto("piccolo", 8.2, 2.30, -0.5), cn.junto("piccolo", -3.0, 4.0, 0), 64, -1.0),
                            0.010, 0.5);
                    cn.r().letterbox(Trilha.fixa(0.85))
                            .vinheta(Trilha.fixa(0.20));
                });

        // ■■■ EFEITOS ■■■
        // Filtro atmosférico da cena inteira.
        c.efeito(0, DURACAO, Efeitos.clima(
                t -> Fx.lerp(Fx.lerp(1.0, 0.5, Fx.passo(20, 68, t)), 1.0, Fx.passo(262, 340, t)),
                t -> Fx.cor(0x00FFFFFF, 0x00DDEBFF, Fx.janela(20, 330, 40, t)),
                t -> 0.12 * Fx.janela(20, 320, 40, t),
                t -> 0.95));
        // Três relâmpagos no céu atrás do Porunga.
        for (int i = 0; i < 3; i++) {
            // For i = 0, 1 and 2 this gives dx = -30, -4 and 22, with starts at 50, 59 and 68 that
            // end before SURGE + 8. Each bolt gets its own seed, 1200 + i.
            final double dx = -30 + i * 26;
            final double offs = 50 + i * 9;
            c.efeito(offs, offs + 10, Efeitos.relampago(offs, 10, porunga.pos().m_82520_(dx, 44, -34),
                    porunga.pos().m_82520_(dx * 0.8 + 5.0, 14, -36), 0.34, 0x00EAF6FF, 1200 + i));
        }
        // Pulso das esferas: oscila e cresce enquanto a luz sobe.
        DoubleUnaryOperator pulso = t -> 0.35 + 0.25 * Math.sin(t * 0.22)
                + 1.1 * Fx.passo(30, 54, t) * (1.0 - Fx.passo(240, 300, t));

        // As esferas: seis em anel e uma no centro.
        c.efeito(0, DURACAO, (t, lt, s, camZero) -> {
            // Fades the balls out between 380 and 394. Once env drops to 0.01 or lower, the loop
            // draws nothing.
            double env = 1.0 - Fx.passo(380, 394, t);
            for (int i = 0; i < 7 && env > 0.01; i++) {
                // For i from 0 to 5 this places the balls at 60-degree steps on a ring of radius
                // 1.05. The angle computed for i = 6 is not used, because that ball goes in the
                // centre.
                double a = (Math.PI * 2 * i) / 6;
                // Sampling the pulse at t + i * 2 staggers the balls in time so they do not
                // oscillate in sync.
                double loc = pulso.applyAsDouble(t + i * 2);
                Vec3 p = i == 6 ? gem.m_82520_(0.00, 0.42, 0.00)
                        : gem.m_82520_(Math.cos(a) * 1.05, 0.42, Math.sin(a) * 1.05);
                // Colour blends by loc * 0.5 clamped to 0 to 1; the count argument uses 10 instead
                // of 16 when camZero is set.
                Fx.esfera(s, p, 0.42 * env, camZero ? 10 : 16, Fx.cor(0x00F08A1E, 0x00FFE08A, Fx.lim(loc * 0.5, 0, 1)), 0x009A4A08, 0x00FFF6DA, 1.0, lt);
                // Passes i + 1, which ranges from 1 to 7, and the same faded radius as the ball.
                CenaShenlong.estrelas(s, p, i + 1, 0.42 * env, lt);
                s.lote(Saida.Material.LUZ).brilho(p, (0.6 + 0.8 * Fx.lim(loc, 0, 1.5)) * env, lt, 0x00FFE08A, (0.24 + 0.4 * Fx.lim(loc, 0, 1.2)) * env);
            }
        });
        // The light's strength uses the same pulse, clamped to 0 to 1.4, giving 0.5 to 2.32.
        c.efeito(0, DURACAO, Efeitos.luz(t -> gem.m_82520_(0, 1.2, 0), 12, 0x00FFE08A, t -> 0.5 + 1.3 * Fx.lim(pulso.applyAsDouble(t), 0, 1.4)));
        // Coluna de luz que sobe das esferas.
        c.efeito(LUZ, LUZ + 80,
                Efeitos.coluna(t -> gem, 1.7, 46, 46,
                        t -> Fx.passo(LUZ, LUZ + 10, t) * (1 - Fx.passo(LUZ + 52, LUZ + 78, t)),
                        1.6, 0.24, 0x00FFF7DC, 0x00FFE08A, 1211));
        // The glow above Porunga's face grows between 66 and 76 and fades between SURGE + 8 and
        // SURGE + 42. That is 82 to 116, which lies past the effect's end at 118.
        c.efeito(LUZ + 22, LUZ + 74,
                Efeitos.brilho(t -> rosto.m_82520_(0, 5.0, 2.0), t -> 4.0 + 13.0 * Fx.passo(LUZ + 22, LUZ + 32, t),
                        t -> 0.9 * (1 - Fx.passo(SURGE + 8, SURGE + 42, t)), 0x00FFF0B8));
        // Surge: anel e poeira no palco do Porunga.
        c.efeito(SURGE, SURGE + 38, Efeitos.anel(porunga.pos(), SURGE, 36, 22, 0.5, 0x00FFF7DC, 0x00FFE08A));
        // Dust starts at SURGE and runs 64 ticks inside a 66-tick window; 1221 is its seed.
        c.efeito(SURGE, SURGE + 66,
                Efeitos.poeira(porunga.pos(), SURGE, 64, 14, 46, 0x009CC8B0, 0.36, t -> t, 1221));
        // Luz verde sobre o rosto do Porunga enquanto ele está em cena.
        c.efeito(SURGE, 392,
                Efeitos.luz(t -> rosto.m_82520_(0, 6.0, 5.0), 34, 0x00A8FFB8,
                        t -> 1.3 * Fx.passo(SURGE + 8, SURGE + 46, t) * (1 - Fx.passo(376, 392, t))));
        // Brilho dos dois olhos do Porunga.
        for (int i = -1; i <= 1; i += 2) {
            // Two passes, i = -1 and 1, mirror the eye offset at ±7.5. The effect window is 94 to
            // 300, while the alpha opens between 98 and 130 and closes between 250 and 290.
            c.efeito(CONCEDE - 92, CONCEDE + 114,
                    Efeitos.brilho(Direcao.noOsso(c, "porunga", "cabeca", i * 7.5, 9.0, -31),
                            t -> 0.5 + 1.5 * Fx.passo(CONCEDE + 20, CONCEDE + 38, t)
                                    + 0.06 * Math.sin(t * 0.5),
                            t -> 0.6 * Fx.passo(98, 130, t) * (1 - Fx.passo(CONCEDE + 64, CONCEDE + 104, t)),
                            0x00FF4A3A));
        }
        // A volta de Piccolo: coluna, brilho, luz, anel e flocos no ponto onde ele aparece.
        c.efeito(CONCEDE + 32, CONCEDE + 90,
                Efeitos.coluna(t -> piccoloMarca.pos(), 0.95, 30, 30, t -> Fx.passo(CONCEDE + 32, CONCEDE + 44, t) * (1 - Fx.passo(CONCEDE + 60, CONCEDE + 88, t)),
                        1.2, 0.2, 0x00FFFFFF, 0x00A8FFB8, 1231));
        // The glow, light, ring and flakes all centre on Piccolo's mark, so moving that mark moves
        // the whole appearance.
        c.efeito(CONCEDE + 34, CONCEDE + 94,
                Efeitos.brilho(t -> piccoloMarca.pos().m_82520_(0, 1.1, 0),
                        t -> 0.5 + 1.5 * Fx.janela(CONCEDE + 36, CONCEDE + 76, 12.0, t),
                        t -> 0.85 * Fx.janela(CONCEDE + 34, CONCEDE + 90, 14.0, t), 0x00EFFFE8));
        c.efeito(CONCEDE + 34, CONCEDE + 104,
                Efeitos.luz(t -> piccoloMarca.pos().m_82520_(0, 1.6, 0.4), 9, 0x00A8FFB8,
                        t -> 2.0 * Fx.janela(CONCEDE + 34, CONCEDE + 102, 14.0, t)));
        c.efeito(CONCEDE + 44, CONCEDE + 76,
                Efeitos.anel(piccoloMarca.pos(), CONCEDE + 44, 30, 6, 0.22, 0x00FFFFFF, 0x00A8FFB8));
        c.efeito(CONCEDE + 44, CONCEDE + 134,
                Efeitos.flocos(piccoloMarca.pos().m_82520_(0, 1.2, 0), CONCEDE + 44, 84, 1.8, 46, 0.06,
                        t -> t, 0x00FFFFFF, 0x00A8FFB8, -0.5, 1241));
        // Saída do Porunga no fim da cena.
        c.efeito(370, DURACAO,
                Efeitos.coluna(t -> porunga.pos(), 3.2, 46, 46, t -> Fx.janela(372, 400, 8.0, t),
                        1.8, 0.3, 0x00FFF7DC, 0x00FFE08A, 1251));
        c.efeito(370, DURACAO,
                Efeitos.brilho(t -> rosto.m_82520_(0, 5.0, 2.0), t -> 6.0 + 8.0 * Fx.passo(374, 392, t),
                        t -> 0.7 * Fx.janela(372, 399, 8.0, t), 0x00FFF0B8));

        // ■■■ SOM ■■■
        c.som(1,   "ud_sfx_voo_vento", 0.22, 1.10, 60, null)
                .som(30,  "ki_spiritbomb_charge",      0.45, 1.20, 40, null)
                .som(LUZ, "ki_beam_charge",            0.50, 1.10, 30, null)
                .som(LUZ + 8, "ud_sfx_faisca_raio",    0.40, 0.80, 0, null)
                .som(LUZ + 17, "ud_sfx_faisca_raio",   0.35, 0.95, 0, null)
                .som(SURGE,       "shenron",                    0.90, 0.85, 0, null)
                .som(SURGE + 2,   "ki_explosion_impact",        0.50, 0.80, 0, null)
                .som(SURGE + 66,  "oozaru_heartbeat",           0.50, 0.70, 0, null)
                .som(CONCEDE + 20, "ki_explosion_charge",   0.45, 1.30, 20, null)
                .som(CONCEDE + 44, "tp",                    0.80, 0.80, 0, null)
                .som(CONCEDE + 45, "ki_kame_fire",          0.35, 1.50, 0, null)
                .som(CONCEDE + 64, "transform_off",         0.40, 1.20, 0, null)
                .som(CRUZA + 2,   "block3",                  0.25, 1.20, 0, null)
                .som(CRUZA + 18,  "absorb1",                 0.45, 1.20, 0, null);
        c.musica("dragonminez:cutscene.saga16_rf03", 19.55, 0.85, 0.30, 2.5);
        // abre e fecha a cena no preto.
        c.preto(Trilha.de(new double[]{0, 1.0, 9, 0, CRUZA + 30, 0.0, DURACAO, 1.0}));

        // ■■■ LEGENDAS ■■■
        c.fala(138, 212, "porunga", 35).fala(FALA, CRUZA, "piccolo", 36);
        // Returns the finished scene; nothing registered above has any effect until this call.
        return c.construir();
    }
}
