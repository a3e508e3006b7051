/*
 * Builds the 500-tick regeneration cutscene, split at ABRE into two acts: inside the tube, then
 * outside it on the ship set. The positions `dentro` (inside the tube) and `fora` (outside it),
 * both derived from set marks, anchor the actor placement, the camera shots, the lights and the
 * particles. The `gatilhos` array holds each soldier's firing tick and drives their clips, muzzle
 * flashes, bursts and sounds. `montar` fills one builder in this order: marks, actors, the two
 * camera acts, set effects, sounds, music, black fade, dialogue, and finally `construir`.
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

import net.minecraft.world.phys.Vec3;

/**
 * R — A regeneração. 500t. Cenário {@code rof_nave_sorbet}. Freeza fica dentro do tubo até o tubo
 * estourar aos 212; depois aparece fora dele, de joelhos, e ri.
 */
public final class CenaRegeneracao {

    public static final String ID = "rof_regeneracao";
    public static final int DURACAO = 500;

    /**
     * Also ends the closed-eyes face given to the freeza actor by `rosto(0, OLHOS, ...)`.
     */
    public static final int OLHOS = 106;      // os olhos se abrem
    public static final int CADEIA = 124;     // começa a cadeia dos rastreadores
    /**
     * Splits the two acts, switches the freeza actor from inside to outside, and ends every effect
     * that belongs to the tube.
     */
    public static final int ABRE = 212;       // o tubo estoura

    private static final int VERDE = 0x7CFFB0;
    private static final int ROXO = 0xB46BFF;

    private CenaRegeneracao() {
    }

    /**
     * Assembles the whole scene on one builder and returns the built scene; it reads set marks, so
     * the `rof_nave_sorbet` set must provide every mark name used below.
     */
    public static CenaRof montar() {
        CenaRof.Construtor c = CenaRof.de(ID, DURACAO, Cenario.de("rof_nave_sorbet")).ceu("espaco");

        // ── marcas ──
        Marca tubo = c.cenario().marca("palco.tubo");
        // The body is placed 1.15 above the tube mark, so the tube effects and camera shots built
        // from `dentro` all follow that mark.
        Vec3 dentro = tubo.pos().m_82520_(0, 1.15, 0); // dentro do tubo
        // Takes x from the tube, height from the `palco.regeneracao` mark, and z 6.2 beyond the
        // tube, so the kneeling spot lies in front of the tube at floor level.
        Vec3 fora = new Vec3(tubo.pos().f_82479_, c.cenario().marca("palco.regeneracao").pos().f_82480_, tubo.pos().f_82481_ + 6.2);

        // ── atores ──
        c.ator("freeza", ModeloAtor.FREEZA_CLASSICO)
                .em(new Ator.Lugar() {
                    @Override
                    public Vec3 pos(double t) {
                        // A hard cut with no blend: before tick 212 the body is inside the tube,
                        // and from 212 onward it is outside.
                        return t < ABRE ? dentro : fora;
                    }

                    @Override
                    public double yaw(double t) {
                        // Both positions share the tube mark's yaw, so the body faces the same way
                        // before and after the burst.
                        return tubo.yaw();
                    }
                })
                .clipe("rof.regeneracao.freeza")
                .tinta(0x0B2A1C, Trilha.de(new double[]{0, 0.92, 60, 0.86, 106, 0.55, 170, 0.30, ABRE, 0.10, ABRE + 8, 0.0}))
                .luz(Trilha.de(new double[]{0, 0.0, 106, 0.15, ABRE + 4, 0.28, DURACAO, 0.12}))
                // a boca mexe nas duas falas do fim
                .fala(268, 312, "classico_fala")
                .fala(386, 464, "classico_fala")
                .rosto(0, OLHOS, "classico_fecha");

        // Sorbet e Tagoma assistem de fora do tubo.
        Marca palcoSorbet1 = c.cenario().marca("palco.regeneracao.1");
        // Only the height comes from these two marks; x and z are fixed numbers, and each actor's
        // yaw is aimed at `fora`.
        Marca palcoSorbet2 = c.cenario().marca("palco.regeneracao.2");
        // Starts idle and blends into kneeling at 300; the second actor follows at 304, so the two
        // do not kneel in sync.
        c.ator("sorbet", ModeloAtor.SORBET)
                .em(new Vec3(86.6, palcoSorbet1.pos().f_82480_, 27.2),
                        Base.yaw(new Vec3(86.6, 0, 27.2), fora))
                .clipe(0, "rof.comum.parado", 0, 0)
                .clipe(300, "rof.comum.ajoelhado", 0, 14.0)
                .luz(Trilha.fixa(0.12));
        c.ator("tagoma", ModeloAtor.TAGOMA)
                .em(new Vec3(88.6, palcoSorbet2.pos().f_82480_, 27.2),
                        Base.yaw(new Vec3(88.6, 0, 27.2), fora))
                .clipe(0, "rof.comum.cruzados", 0, 0)
                .clipe(304, "rof.comum.ajoelhado", 20.0, 16.0)
                .luz(Trilha.fixa(0.12));

        // Ordem de disparo: soldados 1, 6, 3 e 4, de 13 em 13 a partir de 129; os demais logo antes do estouro.
        ModeloAtor[] jaula = {ModeloAtor.SOLDADO_2, ModeloAtor.SOLDADO_1, ModeloAtor.SOLDADO_3};
        // Soldier numbers in the order they fire, each one matched to one of the four rastreador
        // close-ups.
        int[] ordemTiro = {1, 6, 3, 4};
        // Indexed 1 to 6 by soldier number, and slot 0 is left unused. The first loop gives every
        // soldier 184 + 2i, and the second overwrites the four in ordemTiro. The result is soldier
        // 1 at 129, 6 at 142, 3 at 155, 4 at 168, 2 at 188 and 5 at 194.
        double[] gatilhos = new double[7];
        for (int i = 1; i <= 6; i++) gatilhos[i] = 184 + i * 2;
        for (int i = 0; i < ordemTiro.length; i++) gatilhos[ordemTiro[i]] = 129 + i * 13;
        for (int i = 1; i <= 6; i++) {
            // Needs marks `palco.regeneracao.soldado.1` to `.6`.
            Marca h = c.cenario().marca("palco.regeneracao.soldado." + i);
            // Moves each soldier 1.5 further from the centre line through `fora`, on whichever
            // side its mark lies, and 1.2 along z. Each soldier is then turned to face the body
            // inside the tube.
            Vec3 p = h.pos().m_82520_(h.pos().f_82479_ < fora.f_82479_ ? -1.5 : 1.5, 0, 1.2);
            // `i % 3` cycles the models, so soldiers 1 to 6 get SOLDADO_1, SOLDADO_3, SOLDADO_2,
            // SOLDADO_1, SOLDADO_3 and SOLDADO_2. The idle clip is offset by i*11 ticks so the
            // soldiers do not move in unison.
            c.ator("soldado" + i, jaula[i % jaula.length])
                    .em(p, Base.yaw(p, dentro))
                    .clipe(0, "rof.comum.tropa", i * 11, 0)
                    // o clipe de tiro começa 20t antes do disparo
                    .clipe(gatilhos[i] - 20, "rof.regeneracao.soldado", 0, 4.0)
                    .luz(Trilha.fixa(0.1));
        }

        // ── cena 1 (0-212): a regeneração ──
        c.ato(0, ABRE, Base.de(fora, 0), "freeza", "sorbet", ctx -> {
            // Tracks the eye bone, so R3 can keep looking at the eyes while they move.
            Voo.Onde olhos = ctx.osso("freeza", Osso.OLHOS);
            ctx.voo(0, 58, "R1 o tubo",
                    Direcao.geral(ctx, 0, 58,
                            dentro.m_82520_(5.6, -2.0, 9.4), dentro.m_82520_(0, 1.2, 0), 60,
                            3.0, dentro.m_82520_(3.0, 0.9, 7.2), dentro.m_82520_(0, 1.3, 0), 48, 0), 0.010, 0.40);
            ctx.voo(58, 96, "R2 a silhueta",
                    Direcao.geral(ctx, 58, 96, dentro.m_82520_(-1.6, 0.6, 6.0), dentro.m_82520_(0, 1.1, 0), 40,
                            -2.0, dentro.m_82520_(-0.9, 1.2, 4.9), dentro.m_82520_(0, 1.45, 0), 33, 0), 0.008, 0.40);
            // The camera is fixed at an offset from where the eyes were at tick 96, and only the
            // look target follows the eyes.
            ctx.voo(96, 124, "R3 os olhos",
                    Voo.de().chave(96, t -> olhos.em(96).m_82520_(4.1, 0.05, 0.5), t -> olhos.em(t), 15, 2.0)
                            .chave(124, t -> olhos.em(96).m_82520_(3.9, 0.02, 0.1), t -> olhos.em(t), 11, 0));
            // um plano curto no rosto de cada rastreador, na ordem de disparo
            for (int k = 0; k < 4; k++) {
                // The shots start at 124, 137, 150 and 163, each 13 ticks long, so the chain ends
                // at 176, exactly where R5 begins. Shot k frames soldier ordemTiro[k], whose
                // trigger is 129 + 13k, five ticks into the shot.
                int q = 124 + k * 13;
                // The side alternates between +24 and -26, so consecutive close-ups cut across the
                // axis.
                double lado = k % 2 == 0 ? 24.0 : -26.0;
                ctx.voo(q, q + 13, "R4" + "abcd".charAt(k) + " rastreador",
                        Direcao.rosto(ctx, "soldado" + ordemTiro[k], q, q + 13, -0.05,
                                Direcao.foco(1.75, lado, 0.06, 40 - k * 3, k % 2 == 0 ? 4.0 : -5.0),
                                Direcao.foco(1.40, lado * 0.6, 0.02, 36 - k * 3, k % 2 == 0 ? -2.0 : 2.0)), 0.020, 2.0);
            }
            // Starts where the last rastreador shot ends and holds until the burst at 212, framing
            // the tube from the outside position.
            ctx.voo(176, 212, "R5 o tubo estoura",
                    Direcao.geral(ctx, 176, 212,
                            fora.m_82520_(-2.9, 1.5, 6.4), dentro.m_82520_(0, 1.0, 0), 56,
                            -3.0, fora.m_82520_(-1.2, 1.4, 4.4), dentro.m_82520_(0, 1.2, 0), 64, 2.0), 0.020, 1.30);
            // The first shake starts at 128, one tick before the first shot at 129. The flash at
            // 207 lands just before the burst at 212.
            ctx.r().letterbox(Trilha.fixa(0.85)).vinheta(Trilha.de(new double[]{0, 0.40, 100, 0.30, 176, 0.24}))
                    .tremor(128, 0.35, 52).tremor(186, 0.70, 28).clarao(207, 0.45, 0xCFFFE0, 4, 10)
                    // aberração curta quando os olhos se abrem
                    .aberracao(Trilha.de(new double[]{104, 0, 106, 0.25, 114, 0}));
        });

        // ── cena 2 (212-500): fora do tubo ──
        c.ato(ABRE, DURACAO, Base.de(fora, 0), "freeza", "sorbet", ctx -> {
            // Ticks in this act are relative, so 0 here is tick 212 of the scene.
            ctx.voo(0, 50, "R6 sai do vapor",
                    Direcao.geral(ctx, 0, 50,
                            fora.m_82520_(1.1, 0.25, 2.4), fora.m_82520_(0, 0.55, 0), 66,
                            -4.0, fora.m_82520_(-1.3, 1.5, 2.9), fora.m_82520_(0, 1.45, 0), 46, 1.0), 0.010, 0.50);
            ctx.voo(50, 106, "R7 a dor",
                    Direcao.rosto(ctx, "freeza", 50, 106, -0.12,
                            Direcao.foco(2.40, 32.0, -0.10, 37, 2.0),
                            Direcao.foco(2.05, 22.0, -0.04, 33),
                            Direcao.foco(1.90, 16.0, 0.00, 31, -1.0)), 0.008, 0.40);
            ctx.voo(106, 140, "R8 de joelhos",
                    Direcao.geral(ctx, 106, 140,
                            fora.m_82520_(0.9, 2.0, -1.1), fora.m_82520_(0, 0.9, 5.2), 52,
                            2.0, fora.m_82520_(1.1, 2.05, -1.3), fora.m_82520_(0, 0.8, 5.4), 50, -1.0), 0.010, 0.50);
            // The longest shot, 140 to 262 (352 to 474 absolute), uses five focus points that
            // tighten from 2.80 to 1.60.
            ctx.voo(140, 262, "R9 o olhar",
                    Direcao.rosto(ctx, "freeza", 140, 262, -0.04,
                            Direcao.foco(2.80, -62.0, 0.12, 40, -2.0),
                            Direcao.foco(2.20, -34.0, 0.06, 36, -1.0),
                            Direcao.foco(1.85, -8.0, 0.00, 31, 0.0),
                            Direcao.foco(1.70, 2.0, -0.02, 28, 1.0),
                            Direcao.foco(1.60, 4.0, -0.03, 26, 1.0)), 0.007, 0.40);
            // tempos do ato são relativos: o último plano vai até o fim do ato
            ctx.voo(262, DURACAO - 212, "R10 ri",
                    Direcao.geral(ctx, 262, DURACAO - 212,
                            fora.m_82520_(0.3, 1.2, 3.4), fora.m_82520_(0, 1.35, 0), 48,
                            0.0, fora.m_82520_(0.2, 2.3, 8.6), fora.m_82520_(0, 1.3, 0), 56, 0.0), 0.010, 0.40);
            // The shake at relative 0 hits at the moment of the burst.
            ctx.r().letterbox(Trilha.fixa(0.85)).vinheta(Trilha.de(new double[]{0, 0.20, 150, 0.34})).tremor(0, 0.40, 16);
        });

        // ── o palco ──
        // clima: cai até os olhos abrirem, oscila até perto do estouro e muda fora do tubo
        c.efeito(0, DURACAO, Efeitos.clima(t -> t < ABRE
                ? 0.62 - 0.10 * Fx.passo(60, 106, t) + (t > 106 ? 0.06 * Math.sin(t * 1.1) * (1 - Fx.passo(180, 200, t)) : 0)
                : 0.90, 0xE6FFF0, t -> 0, t -> 0.8));
        // luz verde do tubo, que cresce até o estouro
        c.efeito(0, ABRE + 6, Efeitos.luz(t -> dentro.m_82520_(0, 1.2, 1.5), 11, VERDE, t -> 1.0 + 0.22 * Math.sin(t * 0.18) + (t > 180 ? 1.6 * Fx.passo(182, 206, t) : 0)));
        // Draws 12 bubbles when `reduzido` is set and 26 otherwise, only while the body is inside
        // the tube.
        c.efeito(0, ABRE, (t, lente, saida, reduzido) -> {
            // bolhas subindo dentro do tubo
            for (int i = 0; i < (reduzido ? 12 : 26); i++) {
                // Each bubble gets its own seed, 400 + i, and the second argument of Fx.entre
                // picks which of its parameters is drawn.
                long s = 400 + i;
                double P = Fx.entre(s, 1, 34, 70);
                // P acts as the bubble's cycle length and the seeded offset shifts its phase, so u
                // climbs from 0 towards 1 and wraps. For example, with P = 50, offset 10 and t =
                // 65: (75 % 50) / 50 = 0.5.
                double u = ((t + Fx.entre(s, 2, 0, P)) % P) / P;
                double a = Fx.entre(s, 3, 0, Math.PI * 2) + t * 0.01;
                double r0 = Fx.entre(s, 4, 0.30, 1.9);
                // Height runs from 1.0 below to 3.6 above `dentro` as u goes from 0 to 1.
                Vec3 p = dentro.m_82520_(Math.cos(a) * r0 + 0.05 * Math.sin(t * 0.2 + i), -1.0 + 4.6 * u, Math.sin(a) * r0);
                // The alpha 0.5·sin(πu) is 0 at both u = 0 and u = 1, so the wrap back to the
                // bottom is not visible.
                saida.lote(Saida.Material.LUZ).brilho(p, Fx.entre(s, 5, 0.03, 0.09), lente, 0xCFFFE0, 0.5 * Math.sin(Math.PI * u));
            }
        });
        // brilho verde atrás do corpo, dentro do tubo
        c.efeito(0, ABRE, Efeitos.brilho(t -> dentro.m_82520_(0, 1.0, -1.6),
                t -> 2.2 + 0.12 * Math.sin(t * 0.18), t -> 0.80, VERDE));
        // os olhos acendem quando se abrem
        for (int lado = -1; lado <= 1; lado += 2) {
            // Runs for lado = -1 and then 1, mirroring the ±1.9 offset on the head bone to make
            // two eye glows. The alpha rises between 105 and 108, and the size swells within the
            // 106 to 114 window.
            c.efeito(104, ABRE, Efeitos.brilho(
                    Direcao.noOsso(c, "freeza", "head", lado * 1.9, 4.0, -4.2),
                    t -> 0.050 + 0.030 * Fx.janela(106, 114, 3.0, t),
                    t -> 0.90 * Fx.passo(105, 108, t), 0xFF4A5A));
        }
        // The sound call inside this loop fires once per soldier, at its trigger tick.
        for (int i = 1; i <= 6; i++) {
            // A local copy is needed so the lambdas below can capture the trigger value; `i`
            // changes on every iteration.
            double gatilho = gatilhos[i];
            // cada rastreador acende antes do gatilho e estoura nele
            DoubleFunction<Vec3> muzzle = Direcao.noOsso(
                    c, "soldado" + i, "head", 2.2, 4.0, -4.4);
            // A charge glow during the 12 ticks before the trigger, whose alpha reaches 0.5 by
            // gatilho − 2.
            c.efeito(gatilho - 12, gatilho, Efeitos.brilho(muzzle,
                    t -> 0.07 + 0.03 * Math.sin(t * 2.4),
                    t -> 0.50 * Fx.passo(gatilho - 12, gatilho - 2, t), 0xFF6A3A));
            c.efeito(gatilho, gatilho + 12, (t, lente, saida, reduzido) -> {
                // e runs from 0 to 1 over the 12 ticks after the trigger. At t = gatilho + 6, e =
                // 0.5 and the core alpha (1 − e)² = 0.25.
                double e = (t - gatilho) / 12.0;
                // The muzzle is sampled at the trigger tick, so the burst stays where it fired
                // instead of following the head.
                Vec3 origem = muzzle.apply(gatilho);
                saida.lote(Saida.Material.LUZ).brilho(origem, 0.12 + 0.50 * Fx.sai(e),
                        lente, 0xFFC27A, (1 - e) * (1 - e));
                for (int k = 0; k < 12; k++) {
                    // The seeds 900 + k are the same for every soldier, so all six bursts share
                    // the same spread pattern.
                    long s = 900 + k;
                    double a = Fx.entre(s, 1, 0, Math.PI * 2);
                    double r = Fx.entre(s, 2, 0.40, 1.5) * Fx.sai(e) * 0.6;
                    // Places the shard in the camera plane, at right·cos a + up·(sin a + 0.25),
                    // scaled by r. The +0.25 lifts the ring upward, and r grows as Fx.sai(e)
                    // grows.
                    Vec3 off = lente.direita().m_82490_(Math.cos(a)).m_82549_(lente.cima().m_82490_(Math.sin(a) + 0.25)).m_82490_(r);
                    // A small quad whose colour alternates by the parity of k and which fades with
                    // 1 − e.
                    saida.lote(Saida.Material.CORPO).face(origem.m_82549_(off),
                                    origem.m_82549_(off).m_82549_(lente.cima().m_82490_(0.03)),
                                    origem.m_82549_(off).m_82549_(lente.direita().m_82490_(0.035)),
                                    origem.m_82549_(off).m_82549_(lente.direita().m_82490_(0.02)),
                                    0, 0, 1, 1, k % 2 == 0 ? 0x7CFF9A : 0x2A2E36, 1 - e);
                    // A streak along the shard's offset from the origin, so it points outward from
                    // the burst.
                    saida.lote(Saida.Material.LUZ).risco(origem.m_82549_(off), off, 0.12, 0.02, lente, 0xFFD9A0, (1 - e) * 0.9);
                }
            });
            // Pitch rises with the soldier number, from 1.15 for soldier 1 to 1.40 for soldier 6.
            if (i <= 6) c.som(gatilho, "ki_sparks", 0.50, 1.1 + i * 0.05, 0, null);
        }
        // estilhaços do tubo: lentos até o estouro, depois no ritmo normal
        c.efeito(ABRE - 16, ABRE + 38, Efeitos.flocos(dentro.m_82520_(0, 1.4, 2.6), ABRE - 12, 46, 5.2,
                70, 0.09, t -> t < ABRE ? ABRE - 12 + (t - (ABRE - 12)) * 0.4 : ABRE - 12 + 12 * 0.4 + (t - ABRE),
                0xD8FFE8, VERDE, 3.2, 1300));
        // Dust at floor height, taking `fora`'s y just in front of the tube, lasting 88 ticks past
        // the burst.
        c.efeito(ABRE - 16, ABRE + 88, Efeitos.poeira(new Vec3(dentro.f_82479_, fora.f_82480_, dentro.f_82481_ + 1), ABRE - 14,
                80, 9.0, 44, 0xBFE8D0, 0.30, t -> t, 1400));
        // Dust behind the kneeling spot that lasts to the end of the scene.
        c.efeito(ABRE, DURACAO, Efeitos.poeira(fora.m_82520_(0, 0, -2), ABRE - 14, 190, 7.0, 30, 0xCFEFDC, 0.2, t -> t, 1500));
        // luz da cena 2, fora do tubo
        c.efeito(ABRE, DURACAO, Efeitos.luz(t -> fora.m_82520_(1.4, 2.2, 2.2), 8, 0xD9C2FF, t -> 0.5));
        // A purple light added at 352 that fades in between 356 and 384, shortly before the second
        // line of dialogue.
        c.efeito(352, DURACAO, Efeitos.luz(t -> fora.m_82520_(-1.6, 1.4, 0.6), 6, ROXO,
                t -> 0.9 * Fx.passo(356, 384, t)));

        // ── som ──
        c.som(1, "ki_charge_loop", 0.18, 0.6, 190, null).som(30, "ud_sfx_voo_vento", 0.12, 0.6, 90, null)
                .som(58, "oozaru_heartbeat", 0.60, 0.80, 0, null).som(84, "oozaru_heartbeat", 0.80, 0.90, 0, null)
                .som(106, "oozaru_heartbeat", 1.00, 1.00, 0, null).som(107, "lockon", 0.40, 0.60, 0, null)
                .som(186, "ud_sfx_impacto_trinca", 0.70, 1.1, 0, null)
                .som(198, "ud_sfx_impacto_trinca", 0.90, 0.9, 0, null).som(206, "ki_explosion_impact", 0.50, 1.3, 0, null)
                .som(214, "ud_sfx_voo_vento", 0.35, 1.4, 40, null).som(218, "block1", 0.40, 0.70, 0, null)
                .som(242, "block1", 0.35, 0.75, 0, null).som(302, "block3", 0.35, 0.80, 0, null)
                .som(376, "evasion1", 0.30, 0.80, 0, null).som(378, "oozaru_heartbeat", 0.80, 0.70, 0, null)
                .som(410, "block2", 0.30, 0.90, 0, null);

        c.musica("dragonminez:cutscene.saga15_t06", 0, 0.85, 0.3, 2.5);
        // The screen opens from black over the first 10 ticks and returns to black over the last
        // 12 (488 to 500).
        c.preto(Trilha.de(new double[]{0, 1, 10, 0, DURACAO - 12, 0, DURACAO, 1}));
        // Each dialogue window surrounds its mouth window in the actor setup (268–312 and 386–464)
        // by a few ticks.
        c.fala(264, 316, "freeza", 23).fala(384, 466, "freeza", 4);
        // Must come last, because every call above only adds to the builder.
        return c.construir();
    }
}
