/*
 * Scripts a melee combo scene. The static constants hold the beat ticks. The constructor builds a
 * Roteiro from them and hands it to CenaExemplo, together with sound cues placed on the same
 * ticks. The overridden position methods turn each tick into offsets for the attacker and the
 * victim, using vai and the same constants. Because both paths share one timeline, the effects
 * (dust, crater, lines, trails) land where the bodies are.
 */
package com.dragonminez.champions.ultimates.divinas.diretor.exemplo;

import com.dragonminez.champions.ultimates.divinas.diretor.CameraDados;
import com.dragonminez.champions.ultimates.divinas.diretor.Curva;
import com.dragonminez.champions.ultimates.divinas.diretor.Osso;
import com.dragonminez.champions.ultimates.divinas.diretor.Ponto;
import com.dragonminez.champions.ultimates.divinas.diretor.Quem;
import com.dragonminez.champions.ultimates.divinas.diretor.Roteiro;
import com.dragonminez.champions.ultimates.divinas.diretor.SonsDivinos;
import com.dragonminez.champions.ultimates.divinas.diretor.Trilha;

import net.minecraft.world.phys.Vec3;

/**
 * O atacante investe, acerta a vitima com uma sequencia de golpes e a derruba no chao. O roteiro
 * cuida de camera, letterbox, vinheta, tremor, clarao, poeira, cratera, pedras e do olhar dos
 * personagens.
 */
public final class CenaExemploLuta extends CenaExemplo {

    /** Id do trabalho do exemplo. */
    public static final String ID = "exemplo_luta_ultimate";

    /**
     * Scene length in ticks, given to Roteiro.de. The letterbox track also uses it as its last
     * key, fading from FIM to DUR.
     */
    static final int DUR = 170;
    /**
     * Beat ticks in ascending order. Other timings are offsets from them, such as MARTELO + 1,
     * CHUTE + 18, POUSA - 2 and FIM - 8, so moving one beat moves everything tied to it.
     */
    static final int INVESTE = 19, SOCO = 30, SOCO2 = 36, CHUTE = 44,
            GANCHO = 56, MARTELO = 78, CHAO = 86, POUSA = 98, FIM = 150;

    public CenaExemploLuta() {
        // The first int array takes four of the beats. Each hit beat also gets its own sound cue
        // below.
        super(roteiroDaCena(), "ult.exemplo_luta", new int[]{INVESTE, SOCO, MARTELO, FIM},
                new int[]{0xFFF6D0, 0xFFC040, 0xB06010, 0xFFE08A}, 1.4,
                new double[]{0, 0, 14, 0.2, 22, 0.8, 60, 0.5, 76, 1.0, 92, 0.2, 120, 0.0},
                SonsDivinos.deixa(INVESTE, "ud_sfx_voo_vento", 0.5, 1.1),
                SonsDivinos.deixa(SOCO, "critic_punch1", 1.0, 1.0),
                SonsDivinos.deixa(SOCO2, "critic_punch2", 0.9, 1.05),
                SonsDivinos.deixa(CHUTE, "critic_punch1", 1.2, 0.9),
                SonsDivinos.deixa(GANCHO, "critic_punch2", 1.4, 0.85),
                SonsDivinos.deixa(MARTELO, "critic_punch1", 1.6, 0.8),
                SonsDivinos.deixa(CHAO, "ki_explosion_impact", 1.0, 0.8));
    }

    private static Roteiro roteiroDaCena() {
        // Each call adds a track to the builder, and construir ends the chain.
        return Roteiro.de(ID, DUR)
                .camera(CameraDados.ler("exemplo_luta"))
                // os contatos alinham o impacto visual com os golpes
                .contato(SOCO, Quem.ATACANTE, Osso.MAO_DIREITA, Osso.QUEIXO, 0.16)
                .contato(SOCO2, Quem.ATACANTE, Osso.MAO_ESQUERDA, Osso.QUEIXO, 0.16, 4, 4)
                .contato(CHUTE, Quem.ATACANTE, Osso.PE_DIREITO, Osso.BARRIGA, 0.2, 6, 5)
                .contato(GANCHO, Quem.ATACANTE, Osso.MAO_DIREITA, Osso.QUEIXO, 0.16, 7, 6)
                .contato(MARTELO, Quem.ATACANTE, Osso.MAOS, Osso.BARRIGA, 0.2, 7, 6)
                // para onde os personagens olham em cada trecho
                .olhar(0, INVESTE, Quem.ATACANTE, Trilha.fixa(0.7))
                .olhar(0, SOCO, Quem.VITIMA, Trilha.fixa(0.7))
                .olhar(POUSA, FIM, Quem.ATACANTE,
                        Trilha.de(new double[]{POUSA, 0, 106, 0.8, FIM - 8, 0.8, FIM, 0}))
                // o impacto equilibrado, sem clarões em todo golpe
                .tremor(SOCO, 0.25, 5)
                .tremor(SOCO2, 0.2, 5)
                .tremor(CHUTE, 0.35, 7)
                .tremor(GANCHO, 0.5, 8)
                .tremor(MARTELO, 0.6, 8)
                .tremor(CHAO, 0.9, 16)
                .clarao(GANCHO, 0.3, 0xFFF0D0, 0, 5)
                .clarao(MARTELO, 0.4, 0xFFF0D0, 0, 6)
                .linhas(22, SOCO, Ponto.osso(Quem.VITIMA, Osso.PEITO), Trilha.fixa(0.6))
                .linhas(MARTELO + 1, CHAO, Ponto.osso(Quem.VITIMA, Osso.CENTRO), Trilha.fixa(0.5))
                .rastro(INVESTE, SOCO, Quem.ATACANTE, 4, 0.9)
                .rastro(MARTELO + 1, CHAO, Quem.VITIMA, 3, 0.9)
                .poeira(INVESTE, Ponto.em(-4, 0, 0), 1.6)
                .poeira(CHUTE, Ponto.em(1, 0, 0), 1.0)
                .poeira(CHUTE + 18, Ponto.em(1.6, 0, 0), 2.0)
                .poeira(CHAO, Ponto.em(3, 0, 0), 4.0)
                .poeira(POUSA - 2, Ponto.em(4.3, 0, 0), 1.4)
                .poeira(POUSA, Ponto.em(2.3, 0, 0), 1.6)
                .cratera(CHAO, Ponto.em(3, 0, 0), 2.4)
                .pedras(CHAO, CHAO + 30, Ponto.em(3, 0, 0), 3.0, 24, 2.2, 41L)
                .letterbox(Trilha.de(new double[]{0, 0, 8, 0.8, FIM, 0.8, DUR, 0}))
                .vinheta(Trilha.fixa(0.22))
                .aberracao(Trilha.sino(CHAO - 1, CHAO, CHAO + 8, 0.5))
                // paleta da cena
                .cores(0xFFF6D0, 0xFFC040, 0xB06010)
                .construir();
    }

    /**
     * The third argument is a duration, not an end tick. The curve gets 0 at tick de and 1 at tick
     * de + para. For example, vai(c, 23.5, INVESTE, 9) evaluates c.em(0.5).
     */
    private static double vai(Curva c, double t, double de, double para) {
        return c.em((t - de) / para);
    }

    /** O atacante entra, acerta os golpes e sobe atras da vitima antes de voltar ao chao. */
    @Override
    public Vec3 atacante(double tick) {
        double entra = vai(Curva.MACIA, tick, INVESTE, 9);
        double soco = vai(Curva.MACIA, tick, SOCO + 1, 4);
        double soco2 = vai(Curva.MACIA, tick, 49, 6);
        double chute = vai(Curva.MACIA, tick, 62, 11);
        double gancho = vai(Curva.MACIA, tick, 62, 11);
        double volta = vai(Curva.MACIA, tick, 80, 18);
        // The attacker starts at x = -4.0. When every curve reaches 1, the weights add up to 6.3,
        // which leaves x at 2.3.
        double x = -4.0 + 3.05 * entra + 0.5 * soco + 1.3 * soco2 + 1.45 * chute;
        // Height grows with gancho and is scaled back by volta, which runs from tick 80 to 98. For
        // example, gancho 1 and volta 0.5 give y = 3.05.
        double y = 6.1 * gancho * (1 - volta);
        return new Vec3(x, y, 0);
    }

    /** A vítima cambaleia pelos socos, é lançada ao ar e despenca até o chão. */
    @Override
    public boolean moveVitima(double tick) {
        // The victim is driven from tick 30 inclusive up to tick 150 exclusive.
        return tick >= SOCO && tick < FIM;
    }

    @Override
    public Vec3 vitima(double tick) {
        double soco = vai(Curva.SAI, tick, SOCO, 4);
        double soco2 = vai(Curva.SAI, tick, SOCO2, 4);
        double chute = vai(Curva.SAI, tick, CHUTE, 7);
        double gancho = vai(Curva.MACIA, tick, GANCHO, 18);
        double chao = vai(Curva.SAI, tick, CHAO, 10);
        // The weights sum to 4.3, which is the x of the dust placed at POUSA - 2.
        double x = 0.35 * soco + 0.35 * soco2 + 1.2 * chute + 1.1 * gancho + 1.3 * chao;
        double y = 0;
        // Vertical motion has three phases. First, a rise to 6.4 begins at GANCHO. Next comes a
        // fall from tick 78.5 to 86 with exponent 1.6: at tick 82.25 the fraction is 0.5, and y =
        // 6.4 × (1 - 0.33) ≈ 4.29. Last is a bounce. Outside these phases y stays 0.
        if (tick >= GANCHO && tick < MARTELO + 0.5) {
            // lançada pelo gancho, a altura vai crescendo
            y = 6.4 * vai(Curva.SAI, tick, GANCHO, 20);
        } else if (tick >= MARTELO + 0.5 && tick < CHAO) {
            // depois do martelo cai até aterrissar (CHAO)
            y = 6.4 * (1 - Math.pow((tick - (MARTELO + 0.5)) / (CHAO - (MARTELO + 0.5)), 1.6));
        } else if (tick >= CHAO && tick < POUSA - 2) {
            // ressalto leve ao bater no chão
            double p = (tick - CHAO) / 10.0;
            // The parabola peaks at p = 0.5 (tick 91) with y = 0.7. It returns to 0 at p = 1, so
            // ending the branch at tick 96 leaves no jump.
            y = 2.8 * p * (1 - p);
        }
        // z is always 0, so both actors move along the same line that the dust and crater points
        // use.
        return new Vec3(x, y, 0);
    }

    @Override
    public boolean vitimaDepoisDoClimax() {
        return true;
    }

    @Override
    public Vec3 impacto() {
        // The impact point's x equals the x of the crater, dust and rock spots at CHAO. Its height
        // sits above the victim's 6.4 peak.
        return new Vec3(3.0, 7.0, 0);
    }
}
