package com.dragonminez.champions.ultimates.divinas.familias.cena;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Vocabulario visual das cenas divinas: cada cena descreve o frame como uma lista destas
 * formas.
 */
public sealed interface FxDivino {

    /** Orbe centrada num ponto. */
    record Orbe(Vec3 centro, double raio, double opacidade, boolean quente) implements FxDivino {
    }

    /** Feixe entre dois pontos. */
    record Feixe(Vec3 inicio, Vec3 fim, double raio, double opacidade, boolean quente) implements FxDivino {
    }

    /** Anel em torno do eixo {@code normal}, entre os raios {@code dentro} e {@code fora}. */
    record Anel(Vec3 centro, Vec3 normal, double dentro, double fora, int cor, double alfa)
            implements FxDivino {
    }

    /** Brilho centrado num ponto. */
    record Brilho(Vec3 centro, double raio, int cor, double alfa) implements FxDivino {
    }

    /** Risco de luz entre dois pontos. */
    record Risco(Vec3 a, Vec3 b, double raio, int cor, double alfa, boolean forte)
            implements FxDivino {
    }

    /** Construtor que descarta o que ficou invisivel ou com coordenadas nao finitas. */
    final class Lista {
        private final List<FxDivino> itens = new ArrayList<>();

        public Lista orbe(Vec3 centro, double raio, double opacidade, boolean quente) {
            // Opacity is capped at 1 but not raised. Anything at 0.005 or below is dropped rather
            // than drawn invisibly.
            if (ok(centro) && raio > 0.01 && opacidade > 0.005) {
                itens.add(new Orbe(centro, raio, Math.min(1.0, opacidade), quente));
            }
            return this;
        }

        public Lista feixe(Vec3 inicio, Vec3 fim, double raio, double opacidade, boolean quente) {
            if (ok(inicio) && ok(fim) && raio > 0.005 && opacidade > 0.005
                    && inicio.m_82557_(fim) > 1e-4) {
                itens.add(new Feixe(inicio, fim, raio, Math.min(1.0, opacidade), quente));
            }
            return this;
        }

        public Lista anel(Vec3 centro, Vec3 normal, double raioDentro, double raioFora,
                          int corDentro, double opacidade) {
            if (ok(centro) && ok(normal) && normal.m_82556_() > 1e-6 && raioFora > 0.01 && opacidade > 0.005) {
                // The inner radius is forced into [0, raioFora], so a ring never has its inside
                // outside its outside.
                itens.add(new Anel(centro, normal,
                        Math.max(0.0, Math.min(raioDentro, raioFora)), raioFora, corDentro, Math.min(1.0, opacidade)));
            }
            return this;
        }

        public Lista brilho(Vec3 centro, double raio, int cor, double opacidade) {
            if (ok(centro) && raio > 0.01 && opacidade > 0.005) {
                itens.add(new Brilho(centro, raio, cor, Math.min(1.0, opacidade)));
            }
            return this;
        }

        public Lista risco(Vec3 esquerda, Vec3 direita, double largura, int cor, double opacidade, boolean duplo) {
            if (ok(esquerda) && ok(direita) && largura > 0.002 && opacidade > 0.005
                    && esquerda.m_82557_(direita) > 1e-5) {
                itens.add(new Risco(esquerda, direita, largura, cor, Math.min(1.0, opacidade), duplo));
            }
            return this;
        }

        public List<FxDivino> lista() {
            // The caller gets an immutable snapshot. Later additions to this builder do not change
            // lists already returned.
            return List.copyOf(itens);
        }

        private static boolean ok(Vec3 v) {
            return v != null && Double.isFinite(v.f_82479_) && Double.isFinite(v.f_82480_)
                    && Double.isFinite(v.f_82481_);
        }
    }

    /** Hash deterministico no intervalo {@code [0,1)}. */
    static double hash(int semente, int salto) {
        // The multiply binds tighter than the xor, and semente and salto are widened to long
        // before multiplying, so this is (semente*K1) ^ (salto*K2) in 64 bits.
        long x = semente * 0x9E3779B97F4A7C15L ^ salto * 0xC2B2AE3D27D4EB4FL;
        x = (x ^ (x >>> 31)) * -4658895280553007687L;
        x = (x ^ (x >>> 29));
        // The top 53 bits times 2^-53 fill a double's mantissa exactly. The result is at most 1 -
        // 2^-53 and never reaches 1.
        return ((x >>> 11) * 0x1.0p-53);
    }

    /** Colina suave de 0 a 1 de volta a 0 entre {@code de} e {@code ate}. */
    static double sino(double terco, double de, double ate) {
        // The interval is open and a NaN fails both tests, so both give 0. Example: sino(15, 10,
        // 20) = sin(pi/2) = 1.
        if (!(terco > de && terco < ate)) return 0.0;
        return Math.sin(Math.PI * ((terco - de) / (ate - de)));
    }

    /** Janela plana com entrada e saida suaves. */
    static double janela(double terco, double de, double ate, double altura) {
        // The ramp up takes 4 units after de and the ramp down takes the last 5 before ate.
        // Example: janela(t, 10, 30, 1) is 0 at 10, 1 from 14 to 25, and 0 at 30. A span shorter
        // than 9 lets the ramps overlap, so the peak stays below altura.
        double entra = suave(lin(terco, de, de + 4.0));
        double sai = suave(lin(terco, ate - 5.0, ate));
        return altura * entra * (1.0 - sai);
    }

    static double suave(double t) {
        // Smoothstep maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
        return t * t * (3.0 - 2.0 * t);
    }

    static double lin(double valor, double de, double ate) {
        // A degenerate range becomes a step at de. A NaN valor fails valor < de and gives 1.
        if (!Double.isFinite(valor) || ate <= de) return valor < de ? 0.0 : 1.0;
        return Math.max(0.0, Math.min(1.0, (valor - de) / (ate - de)));
    }
}
