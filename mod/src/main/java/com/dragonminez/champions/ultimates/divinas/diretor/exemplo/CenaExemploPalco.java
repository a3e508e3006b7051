/*
 * Scripts an example ultimate, 150 long, in which each blow swaps the backdrop. roteiroDaCena
 * chains camera shots, timed stages with their transitions, tints, meeting effects, overlays,
 * flashes, tremors and ground effects into one Roteiro. The constructor hands that script to
 * CenaExemplo together with beat marks, colours, a weight list and sound cues. The overrides then
 * place the actors: the attacker slides along x, the victim stays fixed and the impact point is a
 * constant.
 */
package com.dragonminez.champions.ultimates.divinas.diretor.exemplo;

import com.dragonminez.champions.ultimates.divinas.diretor.Curva;
import com.dragonminez.champions.ultimates.divinas.diretor.Osso;
import com.dragonminez.champions.ultimates.divinas.diretor.Palco;
import com.dragonminez.champions.ultimates.divinas.diretor.Plano;
import com.dragonminez.champions.ultimates.divinas.diretor.Ponto;
import com.dragonminez.champions.ultimates.divinas.diretor.Quem;
import com.dragonminez.champions.ultimates.divinas.diretor.Roteiro;
import com.dragonminez.champions.ultimates.divinas.diretor.SonsDivinos;
import com.dragonminez.champions.ultimates.divinas.diretor.Trilha;
import com.dragonminez.champions.ultimates.divinas.diretor.Troca;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Cena-exemplo que troca de palco a cada golpe: tronos, deserto, mar, neve, lava e, a partir do close
 * nos olhos, cristal.
 */
public final class CenaExemploPalco extends CenaExemplo {

    /**
     * Also the id passed to Roteiro.de, so the script carries the scene's name.
     */
    public static final String ID = "exemplo_palco_ultimate";

    /** Comprimento da cena. */
    static final int DUR = 150;

    /** Marcas das viradas da cena. */
    static final int CORTINA = 14, DESERTO = 46, MAR = 58, NEVE = 70, LAVA = 82, OLHO = 94,
            CRISTAL = 112, VOLTA = 140;

    /** Textura do reflexo no close dos olhos. */
    static final ResourceLocation GALAXIA = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "textures/diretor/reflexo_galaxia.png");

    public CenaExemploPalco() {
        // The int array repeats the CORTINA, DESERTO, CRISTAL and VOLTA marks, and the first three
        // colours repeat the cores call in the script. The double array uses the same time/value
        // pair layout as the Trilha.de arrays, climbing to 1.0 at 112 and dropping to 0 at 140.
        // Each stage blow reuses one sound with its last value nudged (0.95, 1.0, 1.05, 0.90), and
        // the final cue at 112 has the largest third value.
        super(roteiroDaCena(),
                "ult.exemplo_palco", new int[]{14, 46, 112, 140},
                new int[]{0xFFF6D0, 0xFFC040, 0xB06010, 0xFFE08A}, 2.0,
                new double[]{0.0, 0.0, 20.0, 0.4, 46.0, 0.8, 112.0, 1.0, 140.0, 0.0},
                // sons: vento na cortina e um golpe a cada palco
                SonsDivinos.deixa(14, "ud_sfx_voo_vento", 0.4, 0.9),
                SonsDivinos.deixa(46, "critic_punch2", 1.0, 0.95),
                SonsDivinos.deixa(58, "critic_punch2", 1.0, 1.0),
                SonsDivinos.deixa(70, "critic_punch2", 1.0, 1.05),
                SonsDivinos.deixa(82, "critic_punch2", 1.0, 0.90),
                // golpe final
                SonsDivinos.deixa(112, "critic_punch2", 1.4, 0.85));
    }

    /**
     * Shot spans run back to back from 0 to DUR with no gap, but stage spans start only at 14. The
     * crystal stage runs to DUR - 6 = 144, past VOLTA, so it carries into the return shot. Only
     * the first and last stages pass explicit entry and exit transitions.
     */
    private static Roteiro roteiroDaCena() {
        // A cortina com borda que abre o palco dos tronos.
        Troca cortina = Troca.cortina(16, 0.0).borda(0xFFC64A, 3.2);
        // Every time below is a literal that equals a class mark, so changing a mark moves no shot
        // or effect; they must be edited together.
        return Roteiro.de(ID, DUR)
                .plano(0, 14, Plano.orbita(Ponto.em(-0.8, 1.0, 0.0), 4.6, 0.2, 250.0, 238.0).fov(52.0).naMao(0.015, 0.6))
                .plano(14, 34, Plano.trilho()
                        .chave(14, Ponto.em(-6.4, 1.1, 0.9), Ponto.em(6.0, 2.6, 0.0), 74.0, 0.0)
                        .chave(34, Ponto.em(-7.2, 1.9, 0.5), Ponto.em(6.0, 2.4, 0.0), 78.0, 0.0).naMao(0.01, 0.6))
                .plano(34, 46, Plano.orbita(Ponto.em(-0.8, 1.1, 0.0), 9.0, 4.2, 214.0, 200.0).fov(58.0).curva(Curva.SAI))
                .plano(46, 58, Plano.trilho()
                        .chave(46, Ponto.em(-0.85, 0.7, -4.6), Ponto.em(-0.85, 1.15, 0.0), 54.0, 0.0)
                        .chave(58, Ponto.em(-0.85, 0.62, -4.2), Ponto.em(-0.85, 1.15, 0.0), 54.0, 0.0))
                .plano(58, 70, Plano.trilho()
                        .chave(58, Ponto.em(-3.9, 0.55, 2.2), Ponto.em(-0.4, 1.3, 0.0), 58.0, -6.0)
                        .chave(70, Ponto.em(-3.6, 0.55, 2.5), Ponto.em(-0.4, 1.3, 0.0), 58.0, -6.0))
                .plano(70, 82, Plano.trilho()
                        .chave(70, Ponto.em(1.9, 0.6, 2.9), Ponto.em(-1.1, 1.9, -0.3), 62.0, 5.0)
                        .chave(82, Ponto.em(1.7, 0.55, 3.2), Ponto.em(-1.1, 1.9, -0.3), 62.0, 5.0))
                .plano(82, 94, Plano.trilho()
                        .chave(82, Ponto.em(-0.85, 0.4, 3.6), Ponto.em(-0.85, 1.35, 0.0), 60.0, 0.0)
                        .chave(94, Ponto.em(-0.85, 0.35, 3.1), Ponto.em(-0.85, 1.4, 0.0), 60.0, 0.0))
                // o olho: close nos olhos do atacante, empurrando devagar
                .plano(94, 112, Plano.close(Quem.ATACANTE, Osso.OLHOS)
                        .distancia(0.62).angulo(6.0).altura(0.02).fov(24.0).empurra(0.3).curva(Curva.LINEAR))
                // o golpe final: órbita em volta do encontro
                .plano(112, 140, Plano.orbita(Ponto.encontro(), 3.4, -0.35, 70.0, 118.0).fov(56.0).curva(Curva.SAI))
                // volta
                .plano(140, 150, Plano.orbita(Ponto.em(-0.8, 1.0, 0.0), 5.0, 0.4, 130.0, 138.0).fov(52.0))
                .palco(14, 46, Palco.tronos(), cortina, Troca.corte())
                .palco(46, 58, Palco.deserto().semAstros()
                        .sol(90.0, 9.0, 15.0, 0xFFF6D8, 0xFFB040, 1.0))
                .palco(58, 70, Palco.mar())
                .palco(70, 82, Palco.neve().semAstros()
                        .lua(-115.0, 30.0, 2.8, 0xEAF4FF, 0x6FA0FF, 0.5, 0.2))
                .palco(82, 94, Palco.lava())
                .palco(94, DUR - 6, Palco.cristal(),
                        Troca.corte(), Troca.iris(10, 180.0, -10.0).borda(0x9CC8FF, 2.0))
                .tingir(46, 58, Quem.ATACANTE, 0x050302, Trilha.UM)
                .tingir(46, 58, Quem.VITIMA, 0x050302, Trilha.UM)
                .encontro(46, 94, true, true, Trilha.UM)
                .encontro(110, 140, true, true,
                        Trilha.de(new double[]{110.0, 0.0, 112.0, 1.0, 134.0, 1.0, 140.0, 0.0}))
                .reflexo(94, 112, Quem.ATACANTE, GALAXIA, 8, 2.0, Trilha.de(new double[]{94.0, 0.0, 100.0, 1.0}), 1.0)
                .esconder(14, 46, Quem.VITIMA)
                .letterbox(Trilha.de(new double[]{0.0, 0.0, 8.0, 1.0, 140.0, 1.0, 150.0, 0.0}))
                .vinheta(Trilha.fixa(0.3))
                .clarao(46, 0.5, 0xFFF0C8, 0, 4)
                .clarao(58, 0.4, 0xE0FFFF, 0, 4)
                .clarao(70, 0.4, 0xE8F0FF, 0, 4)
                .clarao(82, 0.4, 0xFFB080, 0, 4)
                .clarao(112, 0.6, 0xCFE6FF, 0, 8)
                .tremor(46, 0.4, 8).tremor(58, 0.4, 8).tremor(70, 0.4, 8).tremor(82, 0.4, 8).tremor(112, 0.9, 16)
                .cores(0xFFF6D0, 0xFFC040, 0xB06010)
                .mundo(construtor -> {
                    // poeira no chão a cada golpe de palco
                    for (int golpe : new int[]{46, 58, 70, 82}) {
                        // The same 2.2 radius at the same ground point for each of the four stage
                        // blows; x = -0.85 matches the targets of the straight-on shots.
                        construtor.poeira(golpe, Ponto.em(-0.85, 0.0, 0.0), 2.2);
                    }
                    // The final blow gets a wider burst (4.0), a crater and stones lasting to 140.
                    // The orb weight goes from 0 to 0.3 by 49, holds until 108, peaks at 0.7 on
                    // the final blow and fades to 0 at 140.
                    construtor.poeira(112, Ponto.em(-0.85, 0.0, 0.0), 4.0)
                            .cratera(112, Ponto.em(-0.85, 0.0, 0.0), 1.8)
                            .pedras(112, 140, Ponto.em(-0.85, 0.0, 0.0), 2.0, 12, 1.4, 17L)
                            .orbe(46, 140, Ponto.encontro(),
                                    Trilha.de(new double[]{46.0, 0.0, 49.0, 0.3, 108.0, 0.3, 112.0, 0.7, 140.0, 0.0}),
                                    false);
                })
                .construir();
    }

    /**
     * The retreat term's argument runs from 0 to 1 between 14 and 24, and the advance term's
     * between 44 and 46, so the advance ends exactly on the DESERTO blow. Both terms weigh 0.5
     * with opposite signs around the base x = -1.9.
     */
    @Override
    public Vec3 atacante(double tempo) {
        // recua ao entrar na cortina e avança no primeiro golpe
        return new Vec3(-1.9 - 0.5 * Curva.SAI.em((tempo - 14.0) / 10.0)
                + 0.5 * Curva.SAI_FORTE.em((tempo - 46.0 + 2.0) / 2.0), 0.0, 0.0);
    }

    @Override
    public boolean moveVitima(double tempo) {
        return false;   // a vítima fica parada
    }

    /**
     * The position does not depend on tempo, which fits moveVitima returning false.
     */
    @Override
    public Vec3 vitima(double tempo) {
        return Vec3.f_82478_;
    }

    @Override
    public Vec3 impacto() {
        // A constant point near the (-0.8, 1.0–1.1, 0) centre that the opening orbits circle.
        return new Vec3(-0.8, 1.3, 0.0);
    }
}
