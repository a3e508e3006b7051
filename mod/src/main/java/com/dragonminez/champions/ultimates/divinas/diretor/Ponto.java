package com.dragonminez.champions.ultimates.divinas.diretor;

import java.util.Set;

import net.minecraft.world.phys.Vec3;

/**
 * Um lugar no tempo: dado o tick e o contexto, onde fica.
 *
 * <p>Factories, nao subclasses anonimas. {@link #osso(Quem, Osso)} segue o membro real de
 * quem esta representado, no tempo. {@link #peca(String)} aponta para um ELENCO na cena em
 * vez de falar em blocos.
 */
public abstract class Ponto {

    /**
     * Package-private, so subclasses can only live in this package.
     */
    Ponto() { }

    public abstract Vec3 em(double tick, Contexto contexto);

    /** Para que lado o ponto olha - default: sem opiniao. */
    Vec3 frente(double tick, Contexto contexto) {
        // The default front is +X, the same fallback PecaCena uses.
        return new Vec3(1, 0, 0);
    }

    /** Quais PEÇAS este ponto lê. */
    void pecasUsadas(Set<String> nomes) { }

    /** Tudo que um ponto precisa no tick: os corpos vivos, as pecas e o encontro. */
    public interface Contexto {
        Corpos corpos();

        /** Onde a peca do elenco esta (no osso dado, ou vazio). */
        Vec3 peca(String nome, String osso, double tick);

        /** Para que lado a peça realmente olha. */
        Vec3 frenteDaPeca(String nome, double tick);

        /** O ponto entre os duelistas. */
        default Vec3 encontro(double tick) {
            // Used when the context has no better meeting point.
            return new Vec3(0, 1.3, 0);
        }
    }

    /** Fixo: o mesmo lugar em todo tick. */
    public static Ponto em(double x, double y, double z) {
        Vec3 v = new Vec3(x, y, z);
        return new Ponto() {
            public Vec3 em(double tick, Contexto contexto) {
                return v;
            }
        };
    }

    public static Ponto em(Vec3 vec) {
        return em(vec.f_82479_, vec.f_82480_, vec.f_82481_);
    }

    /**
     * Um caminho que NAO e segmentos retos: uma curva SUAVE entre os pontos marcados. Cada
     * grupo de quatro e (tick, x, y, z).
     */
    public static Ponto caminho(double... pontos) {
        return caminho(Curva.SUAVE, pontos);
    }

    /** Como {@link #caminho(double...)}, com a curva escolhida. */
    public static Ponto caminho(Curva curva, double... pontos) {
        // At least one (tick, x, y, z) group is required, and only whole groups are accepted.
        if (pontos == null || pontos.length < 4 || pontos.length % 4 != 0)
            throw new IllegalArgumentException("caminho: (tick, x, y, z) ...");
        int n = pontos.length / 4;
        // Each axis becomes a track of interleaved (tick, value) pairs. Example: caminho(0,1,2,3,
        // 10,4,5,6) gives xs = {0,1,10,4} and ys = {0,2,10,5}.
        double[] xs = new double[2 * n], ys = new double[2 * n], zs = new double[2 * n];
        // uma trilha por eixo, todas com os mesmos ticks
        for (int i = 0; i < n; i++) {
            zs[2 * i] = ys[2 * i] = xs[2 * i] = pontos[4 * i];
            xs[2 * i + 1] = pontos[4 * i + 1];
            ys[2 * i + 1] = pontos[4 * i + 2];
            zs[2 * i + 1] = pontos[4 * i + 3];
        }
        Trilha tx = Trilha.de(curva, xs).noTeto(), ty = Trilha.de(curva, ys).noTeto(), tz = Trilha.de(curva, zs).noTeto();
        return new Ponto() {
            public Vec3 em(double tick, Contexto contexto) {
                return new Vec3(tx.em(tick), ty.em(tick), tz.em(tick));
            }
        };
    }

    /** Um osso de quem esta na cena, no tempo. */
    public static Ponto osso(Quem quem, Osso osso) {
        if (quem == null || osso == null) throw new IllegalArgumentException("osso: quem e qual");
        return new Ponto() {
            public Vec3 em(double tick, Contexto contexto) {
                return contexto.corpos().osso(quem, osso, tick);
            }

            // The front follows the body being tracked rather than the default +X.
            Vec3 frente(double tick, Contexto contexto) {
                return contexto.corpos().frente(quem, tick);
            }
        };
    }

    /** Onde defendente e atacante se encontram. */
    public static Ponto encontro() {
        return new Ponto() {
            public Vec3 em(double tick, Contexto contexto) {
                return contexto.encontro(tick);
            }
        };
    }

    /** Um pedaco do proprio ELENCO, por nome. */
    public static Ponto peca(String nome) {
        return peca(nome, "");
    }

    /** Um PONTO de uma peça do elenco, por nome e osso. */
    public static Ponto peca(String nome, String ponto) {
        if (nome == null || nome.isBlank()) throw new IllegalArgumentException("peca: o nome na cena");
        return new Ponto() {
            public Vec3 em(double tick, Contexto contexto) {
                // A null osso is treated as "", the piece itself.
                return contexto.peca(nome, ponto == null ? "" : ponto, tick);
            }

            Vec3 frente(double tick, Contexto contexto) {
                return contexto.frenteDaPeca(nome, tick);
            }

            // Reports the name this point reads, so the cast it depends on can be collected.
            void pecasUsadas(Set<String> nomes) {
                nomes.add(nome);
            }
        };
    }

    /** Ponto no meio do caminho: {@code t=0} e a, {@code t=1} e b. A frente e a de a. */
    public static Ponto entre(Ponto a, Ponto b, double t) {
        return new Ponto() {
            public Vec3 em(double tick, Contexto contexto) {
                return a.em(tick, contexto).m_165921_(b.em(tick, contexto), t);
            }

            Vec3 frente(double tick, Contexto contexto) {
                // The front is taken from a alone, even when t is near 1.
                return a.frente(tick, contexto);
            }

            void pecasUsadas(Set<String> nomes) {
                a.pecasUsadas(nomes);
                b.pecasUsadas(nomes);
            }
        };
    }

    /**
     * Desloca o ponto no REFERENCIAL do que ele segura: {@code frente} anda na direcao da
     * frente, {@code cima} sobe (fixo no mundo), {@code direita} vai pro lado direito dessa
     * frente.
     */
    public Ponto mais(double frente, double cima, double direita) {
        return new Ponto() {
            public Vec3 em(double tick, Contexto contexto) {
                // The front comes from the wrapped point at the same tick. That front is used for
                // both the forward and the right offsets.
                Vec3 f = frente(tick, contexto);
                Vec3 d = direita(f);
                // cima is added along world Y and ignores any tilt of the front. The right offset
                // always lies flat in the ground plane.
                return Ponto.this.em(tick, contexto).m_82549_(f.m_82490_(frente)).m_82520_(0, cima, 0).m_82549_(d.m_82490_(direita));
            }

            Vec3 frente(double tick, Contexto contexto) {
                return Ponto.this.frente(tick, contexto);
            }

            void pecasUsadas(Set<String> nomes) {
                Ponto.this.pecasUsadas(nomes);
            }
        };
    }

    /** A lateral da frente, no plano do chao. */
    public static Vec3 direita(Vec3 frente) {
        // Right is (-fz, 0, fx) normalised in the ground plane. Example: front (1,0,0) gives
        // (0,0,1). A vertical front has no horizontal part and falls back to (0,0,1).
        double plano = Math.hypot(frente.f_82479_, frente.f_82481_);
        return plano < 1e-6 ? new Vec3(0, 0, 1) : new Vec3(-frente.f_82481_ / plano, 0, frente.f_82479_ / plano);
    }

    /** Normaliza; vetor quase nulo ou nao finito devolve {@code fallback}. */
    static Vec3 unitario(Vec3 vec, Vec3 fallback) {
        double m = vec.m_82553_();
        // Near-zero, NaN or infinite magnitudes return fallback instead of dividing.
        return m < 1e-6 || !Double.isFinite(m) ? fallback : vec.m_82490_(1.0 / m);
    }
}
