/*
 * Builds the betrayal cutscene "rof_traicao" as a CenaRof, using one Construtor to register
 * actors, two camera acts, visual effects, sounds, music, the black fade and a speech line. All
 * positions derive from the stage mark "palco.shisami.chefe", so moving that mark moves the whole
 * scene. The actor ids registered first ("shisami", "gohan", "tagoma") are repeated as strings in
 * the acts and in Direcao.noOsso, so renaming one means renaming every use.
 */
package com.dragonminez.champions.sagarof.cena.logica.cenas;

import com.dragonminez.champions.sagarof.cena.logica.Ator;
import com.dragonminez.champions.sagarof.cena.logica.CenaRof;
import com.dragonminez.champions.sagarof.cena.logica.Cenario;
import com.dragonminez.champions.sagarof.cena.logica.Marca;
import com.dragonminez.champions.sagarof.cena.logica.ModeloAtor;
import com.dragonminez.champions.sagarof.cena.logica.Voo;
import com.dragonminez.champions.sagarof.cena.logica.fx.Efeitos;
import com.dragonminez.champions.sagarof.cena.logica.fx.Fx;
import com.dragonminez.champions.ultimates.divinas.diretor.Impacto;
import com.dragonminez.champions.ultimates.divinas.diretor.PontoLivre;
import com.dragonminez.champions.ultimates.divinas.diretor.Trilha;

import java.util.function.DoubleFunction;

import net.minecraft.world.phys.Vec3;

public final class CenaTraicao {

    public static final String ID = "rof_traicao";
    /**
     * Total length in ticks; it bounds the climate effect and matches the end of the second act
     * (240).
     */
    public static final int DURACAO = 240;
    /**
     * Tick of the shot. Only the laserbeam sound uses this constant; the T4 camera start, impact,
     * flash, beam and light-flake timings near 95 are separate literals and must be moved by hand.
     */
    public static final int TIRO = 95;
    private static final int ROSA = 0xFF6AB0;

    private CenaTraicao() {
    }

    /**
     * Returns a fresh scene on each call by running every builder step in order and finishing with
     * construir().
     */
    public static CenaRof montar() {
        CenaRof.Construtor b = CenaRof.de(ID, DURACAO, Cenario.de("rof_campo_invasao"));
        Marca palco = b.cenario().marca("palco.shisami.chefe");
        Vec3 chefe = palco.pos();
        // Gohan stands 0.66 along the mark's offset axis, and is turned 180 degrees from Shisami's
        // yaw so the two face each other.
        Vec3 gohanPos = palco.mais(0.66, 0.0, 0.0);
        // Tagoma starts far behind at offset -15. The T3 look target (-15, 1.6, -0.4) reuses these
        // coordinates so the camera looks back at him.
        Vec3 tagomaAbracado = palco.mais(-15.0, 0.0, -0.4);

        b.ator("shisami", ModeloAtor.SHISAMI)
                .em(chefe, palco.yaw())
                .clipe("rof.traicao.shisami")
                .luz(Trilha.fixa(0.1));

        b.ator("gohan", ModeloAtor.GOHAN)
                .em(gohanPos, palco.yaw() + 180.0)
                .clipe("rof.traicao.gohan")
                .luz(Trilha.fixa(0.1));

        // Tagoma is the only actor with a moving Lugar: his position jumps from -15 to -5.2 along
        // the offset axis, while his yaw always follows the mark.
        b.ator("tagoma", ModeloAtor.TAGOMA)
                .em(new Ator.Lugar() {
                    // muda de posição a partir do tick 160
                    @Override
                    public Vec3 pos(double tick) {
                        return tick < 160.0 ? tagomaAbracado : palco.mais(-5.2, 0.0, -0.6);
                    }

                    @Override
                    public double yaw(double tick) {
                        return palco.yaw();
                    }
                })
                .clipe("rof.traicao.tagoma")
                .luz(Trilha.fixa(0.15));

        // First act, ticks 0–132: four shots end to end (0–40, 40–68, 68–95, 95–132) covering the
        // embrace, Gohan's face, the light behind and the shot itself.
        b.ato(0, 132, palco.base(), "shisami", "gohan", t1 -> {
            t1.voo(0, 40, "T1 o abraço",
                    Voo.de().orbita(0.0, 40.0, 6, t -> t,
                            Voo.Onde.fixo(0.5, 0.0, 0.0), 3.6, 3.0, 1.7, 1.25,
                            62.0, 104.0, Voo.Onde.fixo(0.5, 1.5, 0.0), 46.0, 40.0, 3.0, -2.0),
                    0.014, 1.0);
            t1.voo(40, 68, "T2 Gohan",
                    Direcao.rosto(t1, "gohan", 40.0, 68.0, 0.0,
                            Direcao.foco(2.0, 70.0, 0.16, 40.0, -5.0),
                            Direcao.foco(1.65, 60.0, 0.12, 35.0, -1.0)),
                    0.014, 1.2);
            t1.voo(68, 95, "T3 a luz atrás",
                    Voo.de().chave(68.0, Voo.Onde.fixo(3.4, 2.0, 1.5), Voo.Onde.fixo(-15.0, 1.6, -0.4), 30.0, 2.0)
                            .chave(95.0, Voo.Onde.fixo(3.0, 1.95, 1.75), Voo.Onde.fixo(-15.0, 1.6, -0.4), 15.0, 0.0));
            t1.voo(95, 132, "T4 o tiro",
                    Voo.de().chave(95.0, Voo.Onde.fixo(0.4, 1.5, 6.2), Voo.Onde.fixo(0.2, 1.55, 0.0), 52.0, 8.0)
                            .chave(102.0, Voo.Onde.fixo(0.5, 1.5, 5.6), Voo.Onde.fixo(0.4, 1.6, 0.0), 54.0, 5.0)
                            .chave(132.0, Voo.Onde.fixo(1.0, 1.3, 4.6), Voo.Onde.fixo(0.5, 1.5, 0.0), 46.0, 1.0),
                    0.02, 1.4);
            // The vignette keyframes are tick/value pairs: 0.18 at 0, 0.30 at 68, 0.16 at 95. The
            // shake, impact and flash land just after the shot tick 95.
            t1.r()
                    .letterbox(Trilha.fixa(0.85))
                    .vinheta(Trilha.de(0.0, 0.18, 68.0, 0.30, 95.0, 0.16))
                    .tremor(96, 0.9, 22)
                    .impacto(96, PontoLivre.de(t -> new Vec3(0.5, 1.5, 0.0)),
                            Impacto.PRETO_NO_BRANCO, Impacto.BRANCO_NO_PRETO)
                    .clarao(98, 0.4, 0xFFD0E8, 1, 8)
                    .aberracao(Trilha.de(95.0, 0.0, 97.0, 0.35, 112.0, 0.0));
        });

        b.ato(132, 240, palco.base(), "shisami", "tagoma", t2 -> {
            // Length of the second act, 240 - 132 = 108. Shot ticks here are counted from the act
            // start, so T5 covers absolute 132–172 and T7 runs from local 84 to 108, absolute
            // 216–240.
            int fim = 240 - 132;
            t2.voo(0, 40, "T5 o corpo cai",
                    Voo.de().chave(0.0, Voo.Onde.fixo(0.8, 1.1, 4.4), Voo.Onde.fixo(0.5, 1.1, 0.0), 56.0, -4.0)
                            .chave(26.0, Voo.Onde.fixo(0.7, 1.0, 4.2), Voo.Onde.fixo(0.4, 0.8, 0.0), 54.0, -1.0)
                            .chave(40.0, Voo.Onde.fixo(0.6, 0.95, 4.0), Voo.Onde.fixo(0.1, 0.6, 0.0), 52.0, 1.0),
                    0.012, 0.8);
            t2.voo(40, 84, "T6 Tagoma",
                    Direcao.rosto(t2, "tagoma", 40.0, 84.0, -0.06,
                            Direcao.foco(3.0, 22.0, -0.5, 36.0, 2.0),
                            Direcao.foco(2.3, 10.0, -0.3, 32.0),
                            Direcao.foco(2.1, 5.0, -0.25, 30.0, -1.0)),
                    0.008, 0.4);
            t2.voo(84, fim, "T7 Gohan no chão",
                    Direcao.geral(t2, 84.0, fim,
                            gohanPos.m_82549_(palco.base().dir(1.5, 1.0, 0.9)),
                            gohanPos.m_82549_(palco.base().dir(-2.2, 1.0, 0.0)),
                            54.0, -2.0,
                            gohanPos.m_82549_(palco.base().dir(1.9, 1.25, 1.2)),
                            gohanPos.m_82549_(palco.base().dir(-2.6, 1.0, 0.0)),
                            50.0, 1.0),
                    0.012, 0.7);
            t2.r()
                    .letterbox(Trilha.fixa(0.85))
                    .vinheta(Trilha.fixa(0.26))
                    .tremor(40, 0.3, 8);
        });

        b.efeito(0.0, DURACAO, Efeitos.clima(
                t -> Fx.lerp(0.92, 0.70, Fx.passo(66.0, 94.0, t)) + 0.20 * Fx.passo(110.0, 150.0, t),
                0xF6EEFF,
                t -> 0.12 * Fx.passo(100.0, 170.0, t),
                t -> 0.86));

        // Hand anchor on Tagoma's "right_forearm" bone, shared by the glow, the point light and
        // the beam origin; it is created after "tagoma" is registered on b.
        DoubleFunction<Vec3> mao = Direcao.noOsso(b, "tagoma", "right_forearm", 0.0, -7.0, 0.0);
        b.efeito(64.0, 104.0, Efeitos.brilho(mao,
                t -> 0.12 + 0.50 * Fx.passo(70.0, 94.0, t) + 0.04 * Math.sin(t * 1.5),
                t -> 0.95 * Fx.passo(66.0, 78.0, t) * (1.0 - Fx.passo(97.0, 104.0, t)),
                ROSA));
        b.efeito(64.0, 104.0, Efeitos.luz(mao, 7.0, ROSA,
                t -> 1.6 * Fx.passo(70.0, 94.0, t) * (1.0 - Fx.passo(97.0, 104.0, t))));
        // The beam's fade value stays at 1.0 until tick 103, then falls through the 103–120 ramp,
        // ending before the effect window closes at 122.
        b.efeito(94.0, 122.0, Efeitos.feixe(mao,
                t -> chefe.m_82549_(palco.base().dir(19.0, 1.5, 0.0)),
                0.12,
                t -> Fx.passo(94.0, 97.4, t),
                t -> t < 103.0 ? 1.0 : 1.0 - Fx.passo(103.0, 120.0, t),
                ROSA));
        Vec3 centroLuz = palco.mais(0.5, 1.52, 0.0);
        // The time function slows the flakes to 70% speed from tick 95. For example, at t = 125 it
        // returns 95 + 30 * 0.7 = 116. The fixed long 611L is passed as the last argument.
        b.efeito(95.0, 150.0, Efeitos.flocos(centroLuz, 96.0, 44.0, 3.2, 34, 0.06,
                t -> 95.0 + (t - 95.0) * 0.7, 0xFFE0F0, ROSA, 2.0, 611L));
        b.efeito(95.0, 140.0, Efeitos.luz(t -> centroLuz, 7.0, ROSA,
                t -> 2.2 * (1.0 - Fx.passo(99.0, 126.0, t))));

        b.efeito(160.0, 200.0, Efeitos.poeira(chefe.m_82549_(palco.base().dir(1.2, 0.0, 0.0)),
                170.0, 34.0, 3.4, 20, 0x9C937A, 0.36, t -> t, 633L));

        // Sounds with a null position are passed no point. The others are placed at the boss mark
        // or at Tagoma's first spot.
        b.som(1, "ud_sfx_voo_vento", 0.20, 0.80, 60, null);
        b.som(6, "oozaru_growl_player", 0.25, 1.10, 40, chefe);
        b.som(44, "block2", 0.4, 0.7, 0, chefe);
        b.som(66, "ki_beam_charge", 0.40, 1.20, 30, tagomaAbracado);
        b.som(TIRO, "laserbeam", 0.80, 0.90, 0, null);
        b.som(96, "ki_explosion_impact", 0.55, 1.10, 0, null);
        b.som(97, "critic_punch1", 0.5, 0.8, 0, null);
        b.som(112, "oozaru_heartbeat", 0.8, 0.8, 0, null);
        b.som(152, "knockback_character", 0.4, 0.7, 0, null);
        b.som(171, "ud_sfx_queda_pedras", 0.5, 0.7, 0, chefe);
        // Pairs with the tick-171 rock sound; both fall inside the 160–200 dust effect at the
        // boss.
        b.som(171, "mace_slam", 0.4, 0.6, 0, chefe);
        b.som(206, "block1", 0.25, 0.80, 0, null);

        b.musica("dragonminez:cutscene.saga16_rf16", 23.17, 0.85, 0.30, 2.5);
        // Black-overlay keyframes as tick/value pairs: fully black at 0, clear by 8, held clear
        // until 230, black again at 240.
        b.preto(Trilha.de(0.0, 1.0, 8.0, 0.0, 230.0, 0.0, 240.0, 1.0));

        // Tagoma's line runs from tick 174 to 234, during the second act's Tagoma and
        // Gohan-on-the-ground shots.
        b.fala(174, 234, "tagoma", 8);
        return b.construir();
    }
}
