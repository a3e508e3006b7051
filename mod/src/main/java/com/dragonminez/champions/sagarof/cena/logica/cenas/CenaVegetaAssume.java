/*
 * Builds one fixed 280-tick cutscene in which Vegeta drops onto the field, slaps Sorbet's shot
 * back into him and takes over the fight against the golden Freeza. Actors, camera shots, screen
 * treatments, particle effects, sounds, music and fades are all registered on one
 * CenaRof.Construtor and returned by construir. Most timings derive from the beat constants TIRO,
 * TAPA, VOLTA, FALA and AZUL, but literal ticks such as 60, 80, 108, 120 and 140 do not follow
 * them. Positions come from two scenario marks, with further points laid out in the stage's local
 * frame through Base.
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
import com.dragonminez.champions.sagarof.cena.logica.fx.Fx;
import com.dragonminez.champions.ultimates.divinas.diretor.Impacto;
import com.dragonminez.champions.ultimates.divinas.diretor.Osso;
import com.dragonminez.champions.ultimates.divinas.diretor.PontoLivre;
import com.dragonminez.champions.ultimates.divinas.diretor.Trilha;

import java.util.function.DoubleFunction;

import net.minecraft.world.phys.Vec3;

/** Vegeta cai no campo, rebate com um tapa o tiro de Sorbet e assume a luta contra o Freeza dourado. */
public final class CenaVegetaAssume {

    public static final String ID = "rof_vegeta_assume";
    /**
     * Total length in ticks; the blue actor and its aura, the last effects and the closing fade
     * all run up to this value.
     */
    public static final int DURACAO = 280;

    /**
     * Beat ticks: the shot leaves Sorbet's hand at TIRO, Vegeta's hand meets it at TAPA, it
     * reaches Sorbet's chest at VOLTA, the acts change at FALA, and the blue actor takes over at
     * AZUL.
     */
    public static final int TIRO = 74;
    public static final int TAPA = 88;
    public static final int VOLTA = 112;
    public static final int FALA = 132;
    public static final int AZUL = 226;

    private CenaVegetaAssume() {
    }

    public static CenaRof montar() {
        CenaRof.Construtor c = CenaRof.de(ID, DURACAO,
                Cenario.de("rof_campo_invasao_crateras"));
        // palco anchors the stage frame and Goku; mira places Sorbet and the burst where the
        // returned shot lands.
        Marca palco = c.cenario().marca("palco.anel");
        Marca mira = c.cenario().marca("cena.sorbet.mira");
        // b.mundo turns stage-local offsets into world points relative to the mark and the yaw
        // 116.6, so pisa, longe and chao move with the mark; b.local, used later for the camera,
        // maps world points back.
        Base b = Base.de(palco.pos(), 116.6D);
        Vec3 pisa = b.mundo(0.95D, 0.0D, 0.82D);
        Vec3 longe = b.mundo(6.4D, 0.0D, 0.5D);
        // chao is where Vegeta lands; the end of the H3 camera target, the landing debris and the
        // transformation effects reuse it.
        Vec3 chao = b.mundo(-1.7D, 0.0D, -0.2D);

        c.ator("goku", ModeloAtor.GOKU)
                .em(palco.pos(), 116.6D)
                .clipe("rof.vegeta_assume.goku")
                .cabelo(1, 0x17171C)
                .luz(Trilha.fixa(0.12D))
                .rosto(0, 96, "goku_fecha");
        c.ator("ouro", ModeloAtor.FREEZA_OURO)
                .em(new Ator.Lugar() {
                    @Override
                    public Vec3 pos(double t) {
                        // Freeza stands at pisa facing 26.6 (the base yaw minus 90) until FALA,
                        // then jumps to longe facing 296.6 (the base yaw plus 180).
                        return t < FALA ? pisa : longe;
                    }

                    @Override
                    public double yaw(double t) {
                        return t < FALA ? 26.599999999999994D : 296.6D;
                    }
                })
                .clipe("rof.vegeta_assume.freeza")
                .luz(Trilha.fixa(0.22D))
                .aura(0, DURACAO, "divino2_frostdemon_2", Trilha.de(0.0D, 0.6D, 212.0D, 0.6D, 230.0D, 1.0D), Trilha.UM)
                .fala(2, 40, "ouro_fala")
                .pisca(140, 210, "ouro_fecha");
        // Sorbet brightens from tick 108, takes on the pale tint over 111–115, fades out over
        // 116–124 and stops appearing at 124, just after the returned shot hits him at VOLTA.
        c.ator("sorbet", ModeloAtor.SORBET)
                .em(mira.pos(), mira.yaw())
                .clipe("rof.vegeta_assume.sorbet")
                .luz(Trilha.de(0.0D, 0.14D, 108.0D, 0.2D, 114.0D, 1.0D))
                .tinta(0xFFF2E8, Trilha.de(111.0D, 0.0D, 115.0D, 1.0D))
                .alfa(Trilha.de(116.0D, 1.0D, 124.0D, 0.0D))
                .aparece(0, 124);
        // Vegeta desce do alto até o chão entre os ticks 60 e 80 e se vira entre 108 e 120
        Ator.Lugar onda = new Ator.Lugar() {
            @Override
            public Vec3 pos(double t) {
                // u rises from 0 at tick 60 to 1 at tick 80; the height 34·(1−u²) is 34 at 60,
                // 25.5 at 70 and 0 at 80, so the drop speeds up and reaches chao exactly on the
                // tick-80 tremor, slam sound and ground debris.
                double u = Fx.lim((t - 60.0D) / 20.0D, 0.0D, 1.0D);
                return chao.m_82520_(0.0D, 34.0D * (1.0D - u * u), 0.0D);
            }

            @Override
            public double yaw(double t) {
                // Starts at 296.6, the yaw Freeza takes after FALA, and turns by 180 toward the
                // base yaw 116.6 as the Fx.passo factor for ticks 108–120 goes from 0 to 1.
                return 296.6D - 180.0D * Fx.passo(108.0D, 120.0D, t);
            }
        };
        // Normal Vegeta appears over 60–226 and the blue actor from 226, both with the same Lugar
        // and clip so the pose does not jump; Vegeta's tint rises over 218–226 and the blue
        // actor's falls over 226–238, so the swap happens under a full tint.
        c.ator("vegeta", ModeloAtor.VEGETA)
                .em(onda)
                .clipe("rof.vegeta_assume.vegeta")
                .cabelo(2, 0x17171C)
                .luz(Trilha.de(0.0D, 0.14D, 216.0D, 0.14D, 226.0D, 0.9D))
                .tinta(0xEAF6FF, Trilha.de(218.0D, 0.0D, 226.0D, 1.0D))
                .rosto(84, 132, "vegeta_serio")
                .fala(140, 206, "vegeta_fala")
                .pisca(206, 214, "vegeta_fecha")
                .aparece(60, 226);
        c.ator("vazul", ModeloAtor.VEGETA_AZUL)
                .em(onda)
                .clipe("rof.vegeta_assume.vegeta")
                .cabelo(2, 0x1FC8FF, 0x1FC8FF, Trilha.UM, null)
                .cabeloVivo(Trilha.de(226.0D, 0.14D, 250.0D, 0.04D), t -> new Vec3(0.0D, 0.02D, 0.0D), Trilha.de(226.0D, 0.04D, 250.0D, 0.01D))
                .luz(Trilha.de(226.0D, 1.0D, 252.0D, 0.22D))
                .tinta(0xEAF6FF, Trilha.de(226.0D, 1.0D, 238.0D, 0.0D))
                .rosto(226, DURACAO, "vegeta_azul_serio")
                .aura(226, DURACAO, "blue", Trilha.de(226.0D, 0.0D, 230.0D, 1.35D, 250.0D, 1.0D, 280.0D, 0.95D), Trilha.UM)
                .aparece(226, DURACAO);

        // Functions from tick to a world point on a named bone, used for the shot's endpoints and
        // the slap ring.
        DoubleFunction<Vec3> puxaSorbet = Direcao.noOsso(c, "sorbet", "right_forearm", 0.0D, -6.2D, -0.4D);
        DoubleFunction<Vec3> puxaVegeta = Direcao.noOsso(c, "vegeta", "right_forearm", 0.0D, -6.4D, 0.0D);
        // In raio below, each endpoint is sampled at a fixed beat tick, so each leg is a straight
        // line. The first leg spans 74→88 over 14 ticks (t=81 is halfway); the second spans 88→112
        // over 24 ticks (t=100 is halfway). Both are clamped, so the head rests at each endpoint.
        DoubleFunction<Vec3> peitoSorbet = Direcao.noOsso(c, "sorbet", Osso.PEITO);
        // Ponta do tiro: vai da mão de Sorbet até a de Vegeta e, depois do tapa, volta ao peito de Sorbet
        DoubleFunction<Vec3> raio = t -> t < TAPA
                ? puxaSorbet.apply((double) TIRO).m_165921_(puxaVegeta.apply((double) TAPA),
                Fx.lim((t - TIRO) / 14.0D, 0.0D, 1.0D))
                : puxaVegeta.apply((double) TAPA).m_165921_(peitoSorbet.apply((double) VOLTA),
                Fx.lim((t - TAPA) / 24.0D, 0.0D, 1.0D));

        // Act one covers ticks 0 to FALA; the shots H1–H5 meet end to end at 44, 70, 84 and 104,
        // leaving no gap up to 132.
        c.ato(0, FALA, b, "ouro", "vegeta", cena -> {
            cena.voo(0, 44, "H1 o dedo",
                    Voo.de()
                            .chave(0, 2.50D, 0.44D, -2.50D, 1.0D, 0.95D, 0.55D, 58.0D, -5.0D)
                            .chave(22, 2.25D, 0.46D, -2.20D, 1.0D, 1.15D, 0.62D, 54.0D, -1.0D)
                            .chave(44, 2.00D, 0.50D, -1.95D, 1.0D, 1.30D, 0.70D, 49.0D, 2.0D),
                    0.012D, 0.60D);
            cena.voo(44, 70, "H2 Sorbet mira",
                    Direcao.rosto(cena, "sorbet", 44.0D, 70.0D, 0.0D,
                            Direcao.foco(2.10D, -24.0D, 0.0D, 44.0D, -4.0D),
                            Direcao.foco(1.70D, -12.0D, 0.0D, 38.0D, -1.0D)),
                    0.012D, 0.70D);
            // While Vegeta falls, the target follows his chest bone each tick; the last key
            // switches to a fixed target at chao's local coordinates raised by 0.9, where he has
            // landed.
            cena.voo(70, 84, "H3 ele cai",
                    Voo.de()
                            .chave(70.0D, Voo.Onde.fixo(-4.40D, 0.55D, 1.90D),
                                    t -> cena.osso("vegeta", Osso.PEITO).em(t), 70.0D, 8.0D)
                            .chave(79.0D, Voo.Onde.fixo(-4.60D, 0.50D, 2.00D),
                                    t -> cena.osso("vegeta", Osso.PEITO).em(t), 66.0D, 2.0D)
                            .chave(84.0D, Voo.Onde.fixo(-4.50D, 0.55D, 1.95D),
                                    Voo.Onde.fixo(-1.70D, 0.90D, -0.20D), 62.0D, 0.0D),
                    0.030D, 1.60D);
            // Converts Vegeta's world point to stage-local coordinates so it can be mixed with the
            // local camera targets below.
            Voo.Onde mao = t -> b.local(puxaVegeta.apply(t));
            // Targets lean 40% toward Vegeta's moving hand through the slap, easing to 25% by tick
            // 104.
            cena.voo(84, 104, "H4 o tapa",
                    Voo.de()
                            .chave(84.0D, t -> new Vec3(-3.35D, 1.00D, 0.75D), t -> new Vec3(-1.70D, 1.15D, -0.10D).m_165921_(mao.em(t), 0.40D), 78.0D, -6.0D)
                            .chave(89.0D, t -> new Vec3(-3.20D, 1.05D, 0.70D), t -> new Vec3(-1.70D, 1.15D, -0.10D).m_165921_(mao.em(t), 0.40D), 88.0D, 7.0D)
                            .chave(104.0D, t -> new Vec3(-3.60D, 1.15D, 0.95D), t -> new Vec3(-1.70D, 1.25D, -0.10D).m_165921_(mao.em(t), 0.25D), 70.0D, 1.0D),
                    0.030D, 1.60D);
            cena.voo(104, FALA, "H5 ele volta",
                    Voo.de()
                            .chave(104.0D, cena.junto("sorbet", 2.70D, 1.35D, -1.0D), cena.junto("sorbet", 0.0D, 1.05D, 0.0D), 54.0D, 5.0D)
                            .chave(113.0D, cena.junto("sorbet", 2.90D, 1.40D, -1.1D), cena.junto("sorbet", 0.0D, 1.10D, 0.0D), 56.0D, -5.0D)
                            .chave(132.0D, cena.junto("sorbet", 4.20D, 1.70D, -1.6D), cena.junto("sorbet", 0.0D, 1.20D, 0.0D), 60.0D, 0.0D),
                    0.030D, 1.60D);
            // The tremors hit on the landing (TAPA − 8 = 80), on the slap and on the hit on
            // Sorbet; the impact frame, the aberration pulse (peak at 90, gone by 98) and the
            // flash one tick after VOLTA mark the same beats.
            cena.r()
                    .letterbox(Trilha.fixa(0.85D))
                    .vinheta(Trilha.de(0.0D, 0.28D, 44.0D, 0.20D, (double) TAPA + 16.0D, 0.14D))
                    .tremor(TAPA - 8, 0.9D, 10)
                    .tremor(TAPA, 1.0D, 12)
                    .tremor(VOLTA, 1.0D, 16)
                    .impacto(TAPA, PontoLivre.de(t -> new Vec3(-1.90D, 1.30D, -0.40D)), Impacto.PRETO_NO_BRANCO, Impacto.BRANCO_NO_PRETO)
                    .clarao(VOLTA + 1, 0.44D, 0xFFE4D8, 1, 10)
                    .aberracao(Trilha.de(TAPA, 0.0D, TAPA + 2, 0.35D, TAPA + 10, 0.0D));
        });
        // Act two has the two names swapped, and its shot ticks are written as offsets from FALA
        // (AZUL − FALA, DURACAO − FALA), so H6–H8 cover absolute ticks 132–212, 212–252 and
        // 252–280.
        c.ato(FALA, DURACAO, b, "vegeta", "ouro", cena -> {
            cena.voo(0, 80, "H6 troca de lutador",
                    Direcao.rosto(cena, "vegeta", 0.0D, 80.0D, -0.05D,
                            Direcao.foco(2.50D, -26.0D, 0.03D, 39.0D, 2.0D),
                            Direcao.foco(2.10D, -13.0D, 0.01D, 34.0D),
                            Direcao.foco(1.90D, -6.0D, 0.0D, 31.0D, -1.0D)),
                    0.008D, 0.40D);
            // The middle key sits at AZUL − FALA, so the shot passes a key exactly at the
            // transformation.
            cena.voo(80, 120, "H7 frente a frente",
                    Voo.de()
                            .chave(80.0D, 2.40D, 1.35D, -7.0D, 2.40D, 1.15D, 0.0D, 56.0D, 2.0D)
                            .chave(AZUL - FALA, 2.20D, 1.20D, -5.9D, 1.60D, 1.20D, 0.0D, 54.0D, -2.0D)
                            .chave(120.0D, 1.60D, 1.10D, -5.2D, 1.20D, 1.30D, 0.0D, 50.0D, 1.0D),
                    0.016D, 0.90D);
            // The last shot follows the blue actor, which only appears from AZUL onward.
            cena.voo(120, DURACAO - FALA, "H8 o Príncipe",
                    Direcao.rosto(cena, "vazul", 120.0D, DURACAO - FALA, -0.04D,
                            Direcao.foco(2.60D, 30.0D, -0.10D, 42.0D, -3.0D),
                            Direcao.foco(2.10D, 15.0D, -0.05D, 35.0D),
                            Direcao.foco(1.90D, 8.0D, -0.02D, 32.0D, 1.0D)),
                    0.010D, 0.60D);
            // Local tick TAPA − 4 = 84 is absolute 216, ten ticks before AZUL; the stronger tremor
            // and the pale blue flash fall on the transformation itself.
            cena.r()
                    .letterbox(Trilha.fixa(0.85D))
                    .vinheta(Trilha.fixa(0.20D))
                    .tremor(TAPA - 4, 0.4D, 10)
                    .tremor(AZUL - FALA, 0.9D, 20)
                    .clarao(AZUL - FALA, 0.4D, 0xDDF4FF, 1, 12);
        });

        // The first value climbs from 0.92 to 1.08 over AZUL..AZUL+4, the second fades from 0.2 to
        // 0 during the fall (60–80), and the third stays at 0.92.
        c.efeito(0, DURACAO, Efeitos.clima(t -> 0.92D + 0.16D * Fx.passo(AZUL, AZUL + 4.0D, t), 0xFFF4EA,
                t -> 0.2D * (1.0D - Fx.passo(60.0D, 80.0D, t)), t -> 0.92D));
        // Charge glow in Sorbet's hand over ticks 50–80: its size grows from 0.05 to 0.25 between
        // 56 and 74, and its strength fades in over 50–58 and out over 74–80 once the shot has
        // left.
        c.efeito(TIRO - 24, TIRO + 6, Efeitos.brilho(puxaSorbet,
                t -> 0.05D + 0.2D * Fx.passo(TIRO - 18, TIRO, t),
                t -> 0.9D * Fx.passo(TIRO - 24, TIRO - 16, t) * (1.0D - Fx.passo(TIRO, TIRO + 6, t)),
                0xFF6A5E));
        // A red halo and a smaller white core ride the shot head raio, backed by the red point
        // light.
        c.efeito(TIRO, VOLTA, Efeitos.brilho(raio, t -> 0.30D, t -> 0.95D, 0xFF6A5E));
        c.efeito(TIRO, VOLTA, Efeitos.brilho(raio, t -> 0.13D, t -> 1.0D, 0xFFFFFF));
        c.efeito(TIRO, VOLTA, Efeitos.luz(raio, 6.0D, 0xFF6A5E, t -> 1.6D));
        // The beam's tail runs the same two legs as raio, 5 ticks late on the first and 6 on the
        // second, so the lag sets the streak length. At tick 87 the tail is 8/14 along while the
        // head is 13/14; right after TAPA the tail starts again from Vegeta's hand.
        c.efeito(TIRO, VOLTA, Efeitos.feixe(
                t -> t < TAPA
                        ? puxaSorbet.apply((double) TIRO).m_165921_(puxaVegeta.apply((double) TAPA), Fx.lim((t - TIRO - 5.0D) / 14.0D, 0.0D, 1.0D))
                        : puxaVegeta.apply((double) TAPA).m_165921_(peitoSorbet.apply((double) VOLTA), Fx.lim((t - TAPA - 6.0D) / 24.0D, 0.0D, 1.0D)),
                raio, 0.080D, t -> 1.0D, t -> 1.0D, 0xFF6A5E));
        // Sparks at the slap point; each particle emitter here gets its own constant seed.
        c.efeito(TAPA, VOLTA + 8, Efeitos.flocos(b.mundo(-2.1D, 1.3D, -0.6D), TAPA, 30.0D, 3.6D, 30, 0.060D, t -> t, 0xFFFFFF, 0xFF6A5E, 1.4D, 711L));
        // Ring at Vegeta's hand as sampled at TAPA: its radius grows from 0.30 to 3.50 over 14
        // ticks through Fx.sai, and its opacity of 0.80 fades out over ticks 91–103.
        c.efeito(TAPA, VOLTA + 8, (tick, sub, cena, fator) -> Fx.anelDeLuz(cena, puxaVegeta.apply((double) TAPA),
                0.30D + 3.20D * Fx.sai(Fx.lim((tick - TAPA) / 14.0D, 0.0D, 1.0D)), 0.120D, 48, 0xFFE4D8,
                0.80D * (1.0D - Fx.passo(TAPA + 3, VOLTA - 9, tick)), sub));
        // Landing ring, dust and stones at chao run over ticks 79–130 and start at 80, the tick
        // the fall ends.
        c.efeito(VOLTA - 33, VOLTA + 18, Efeitos.anel(chao, VOLTA - 32, 26.0D, 8.0D, 0.140D, 0xFFF2DC, 0xB8AE92));
        c.efeito(VOLTA - 33, VOLTA + 18, Efeitos.poeira(chao, VOLTA - 32, 44.0D, 5.5D, 34, 0xB8AE92, 0.480D, t -> t, 721L));
        // Stones run on the time (t − 78)·0.8 and are shaped by Fx.janela over 79–128.
        c.efeito(VOLTA - 33, VOLTA + 18, Efeitos.pedras(chao, 1.0D, 3.4D, 26, 0.80D, t -> (t - (VOLTA - 34.0D)) * 0.80D,
                new int[]{0x3F4436, 0x59604A, 0x6B6A52}, t -> Fx.janela(VOLTA - 33.0D, VOLTA + 16.0D, 6.0D, t), 731L));
        // Burst where the returned shot hits Sorbet: the glow 1.1 above mira grows to 3.10 over 10
        // ticks and fades over 118–134, next to sparks, dust and a light that fades over 116–138.
        c.efeito(VOLTA, VOLTA + 38, Efeitos.brilho(t -> mira.pos().m_82520_(0.0D, 1.10D, 0.0D),
                t -> 0.50D + 2.60D * Fx.sai(Fx.lim((t - VOLTA) / 10.0D, 0.0D, 1.0D)), t -> 1.0D - Fx.passo(VOLTA + 6, VOLTA + 22, t), 0xFFC8B0));
        c.efeito(VOLTA, VOLTA + 38, Efeitos.flocos(mira.pos().m_82520_(0.0D, 1.10D, 0.0D), VOLTA, 38.0D, 4.6D, 60, 0.090D, t -> t, 0xFFFFFF, 0xFF6A5E, 1.8D, 741L));
        c.efeito(VOLTA, VOLTA + 38, Efeitos.poeira(mira.pos(), VOLTA, 38.0D, 4.4D, 26, 0xA79C7E, 0.50D, t -> t, 751L));
        c.efeito(VOLTA, VOLTA + 38, Efeitos.luz(t -> mira.pos().m_82520_(0.0D, 1.20D, 0.0D), 9.0D, 0xFFB090,
                t -> 3.0D * (1.0D - Fx.passo(VOLTA + 4, FALA + 6, t))));
        // Particles gather above chao over 212–226; ring, dust and blue flakes then start at AZUL.
        c.efeito(AZUL - 14, AZUL + 2, Efeitos.recolhe(t -> chao.m_82520_(0.0D, 1.10D, 0.0D), 3.2D, 40,
                t -> Fx.passo(AZUL - 14.0D, AZUL + 0.0D, t), 0xFFFFFF, 0x2EC4FF, 0.050D, 761L));
        c.efeito(AZUL, AZUL + 36, Efeitos.anel(chao, AZUL, 30.0D, 9.0D, 0.340D, 0xFFFFFF, 0x2EC4FF));
        c.efeito(AZUL, AZUL + 44, Efeitos.poeira(chao, AZUL, 42.0D, 5.0D, 26, 0xB8AE92, 0.420D, t -> t, 771L));
        c.efeito(AZUL, DURACAO, Efeitos.flocos(chao.m_82520_(0.0D, 1.20D, 0.0D), AZUL, 54.0D, 3.0D, 60, 0.070D, t -> t, 0xEAF6FF, 0x2EC4FF, -0.40D, 781L));
        // The blue light ramps in over 216–226, then its strength eases from 2.6 to 1.0 over
        // 226–252.
        c.efeito(AZUL - 10, DURACAO, Efeitos.luz(t -> chao.m_82520_(0.0D, 1.40D, 0.0D), 9.0D, 0x2EC4FF,
                t -> Fx.passo(AZUL - 10.0D, AZUL + 0.0D, t) * Fx.lerp(2.6D, 1.0D, Fx.passo(AZUL, AZUL + 26.0D, t))));
        // The golden light uses the same FALA switch between pisa and longe as Freeza's Lugar, so
        // it stays with him.
        c.efeito(0, DURACAO, Efeitos.luz(t -> (t < FALA ? pisa : longe).m_82520_(0.0D, 1.30D, 0.0D), 6.0D, 0xFFC83C,
                t -> 0.70D));
        // Sound cues are grouped on the beats: slam and falling rocks at the landing, parry and
        // punch at the slap, an impact at VOLTA, and charge and transformation sounds from AZUL −
        // 14 to AZUL + 1.
        c.som(2, "oozaru_growl_player", 0.15D, 1.6D, 20, null);
        c.som(50, "lockon", 0.30D, 1.4D, 0, null);
        c.som(TIRO - 16, "ki_disk_charge", 0.40D, 1.5D, 16, null);
        c.som(TIRO - 12, "ud_sfx_voo_vento", 0.70D, 1.2D, 18, null);
        c.som(TIRO, "laserbeam", 0.60D, 1.2D, 0, null);
        c.som(TAPA - 8, "hammer_slam", 0.70D, 0.9D, 0, null);
        c.som(TAPA - 7, "ud_sfx_queda_pedras", 0.50D, 1.0D, 0, null);
        c.som(TAPA, "parry", 0.90D, 0.9D, 0, null);
        c.som(TAPA, "critic_punch2", 0.60D, 1.1D, 0, null);
        c.som(TAPA + 4, "ud_sfx_voo_vento", 0.40D, 1.4D, 18, null);
        c.som(VOLTA, "ki_explosion_impact", 0.90D, 1.0D, 0, null);
        c.som(VOLTA + 4, "ud_sfx_queda_pedras", 0.40D, 0.9D, 0, null);
        c.som(AZUL - 14, "ki_explosion_charge", 0.50D, 1.1D, 14, null);
        c.som(AZUL, "transform_on", 0.90D, 1.0D, 0, null);
        c.som(AZUL, "aura_start", 0.70D, 1.0D, 0, null);
        c.som(AZUL + 1, "ki_explosion_impact", 0.50D, 1.1D, 0, null);
        c.musica("dragonminez:cutscene.saga16_rf27", 18.0D, 0.850D, 0.30D, 2.0D);
        // The black screen fades out over ticks 0–7, stays clear until 270 and closes back to
        // black at DURACAO.
        c.preto(Trilha.de(0.0D, 1.0D, 7.0D, 0.0D, 270.0D, 0.0D, 280.0D, 1.0D));
        // The dialogue spans ticks 140–208, around Vegeta's fala track of 140–206.
        c.fala(140, 208, "vegeta", 14);
        return c.construir();
    }
}
