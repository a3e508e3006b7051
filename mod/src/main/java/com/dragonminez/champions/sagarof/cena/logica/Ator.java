package com.dragonminez.champions.sagarof.cena.logica;

import com.dragonminez.champions.sagarof.cena.logica.fx.Fx;
import com.dragonminez.champions.ultimates.divinas.diretor.Curva;
import com.dragonminez.champions.ultimates.divinas.diretor.Trilha;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleFunction;

import net.minecraft.world.phys.Vec3;

/**
 * Um ator da cena: modelo, lugar no tempo, clipes com mistura, faixas de
 * aparição, rostos, cabelo, aura e rachaduras. O estado de cada instante sai
 * de {@link #estado(double)}.
 */
public final class Ator {

    public static final double CALMA = 8.0;

    private record Clipe(double de, String nome, double inicio, double mistura) {}

    private record Faixa(double de, double ate) {}

    public final String nome;
    public final ModeloAtor modelo;

    private Lugar lugar = Lugar.fixo(Vec3.f_82478_, 0);
    private final List<Clipe> clipes = new ArrayList<>();
    private final List<Faixa> faixas = new ArrayList<>();
    private Trilha escala = Trilha.UM;
    private Trilha alfa = Trilha.UM;
    private Trilha tintaForca = Trilha.ZERO;
    private Trilha luz = Trilha.ZERO;
    private int tinta = 0xFFFFFF;

    private Trilha corteDe;

    private Trilha corteAte;
    private final List<Rosto> rostos = new ArrayList<>();

    private int preset;
    private int corDe;
    private int corPara;
    private int corRacha;
    private Trilha fator = Trilha.ZERO;
    private Trilha frente;
    private Trilha sobe = Trilha.ZERO;
    private Trilha treme = Trilha.ZERO;
    private Trilha peito;
    private Trilha braco;
    private Trilha face;
    private Trilha resto;
    private Trilha brilhoRacha = Trilha.UM;
    private DoubleFunction<Vec3> vento = t -> Vec3.f_82478_;
    private final List<FaixaAura> auras = new ArrayList<>();

    Ator(String nome, ModeloAtor modelo) {
        this.nome = nome;
        this.modelo = modelo;
    }

    /** Lugar fixo. */
    public Ator em(Vec3 pos, double yaw) {
        this.lugar = Lugar.fixo(pos, yaw);
        return this;
    }

    /** Lugar dado por uma trajetória (por exemplo Caminho.lugar). */
    public Ator em(Lugar lugar) {
        this.lugar = lugar;
        return this;
    }

    /** Chave de lugar: instante, posição, yaw e curva de chegada (null = suave). */
    public record Chave(double t, Vec3 pos, double yaw, Curva chegada) {}

    /**
     * Lugar por chaves de tempo: posição lerpada com easing, yaw pelo CAMINHO MENOR
     * (vira atrás vai um ângulo só, nunca o tombo de 350°). As chaves têm de vir
     * em tempo crescente.
     */
    public Ator em(Chave... chaves) {
        // Copy so the caller can't reshape the path after the check. Times must rise strictly, so
        // two keys at the same instant are rejected.
        final Chave[] c = chaves.clone();
        for (int i = 1; i < c.length; i++) {
            if (!(c[i].t > c[i - 1].t))
                throw new IllegalArgumentException(nome + ": chaves de lugar fora de ordem em "
                        + c[i].t);
        }
        this.lugar = new Lugar() {
            private int indice(double t) {
                int i = 0;
                while (i + 1 < c.length && t >= c[i + 1].t) i++;
                return i;
            }

            private double fracao(double t, int i) {
                // A fraction of 0 holds the key's own values before the first key and after the
                // last.
                if (i + 1 >= c.length || t <= c[0].t) return 0;
                return (c[i + 1].chegada == null ? Curva.SUAVE : c[i + 1].chegada)
                        .em((t - c[i].t) / (c[i + 1].t - c[i].t));
            }

            @Override
            public Vec3 pos(double t) {
                int i = indice(t);
                if (i + 1 >= c.length || t <= c[0].t) return c[i].pos;
                return c[i].pos.m_165921_(c[i + 1].pos, fracao(t, i));
            }

            @Override
            public double yaw(double t) {
                int i = indice(t);
                if (i + 1 >= c.length || t <= c[0].t) return c[i].yaw;
                // Java's % keeps the sign of the dividend, so +540 makes the operand positive. The
                // difference lands in [-180, 180). For 350 to 10: (-340 + 540) % 360 - 180 = 20, a
                // turn of +20, not -340. The returned yaw is not wrapped back into 0..360.
                double d = ((c[i + 1].yaw - c[i].yaw) % 360 + 540) % 360 - 180;
                return c[i].yaw + d * fracao(t, i);
            }
        };
        return this;
    }

    /** Clipe do instante zero, sem mistura. */
    public Ator clipe(String nome) {
        return clipe(0, nome, 0, 0);
    }

    /**
     * Toca {@code nome} a partir de {@code de}, entrando por mistura
     * de {@code mistura} sobre o clipe que estiver tocando. {@code inicio} entra
     * o clipe já avançado no tempo dele.
     */
    public Ator clipe(double de, String nome, double inicio, double mistura) {
        clipes.add(new Clipe(de, nome, inicio, mistura));
        return this;
    }

    /** O ator só existe (visível) entre {@code de} e {@code ate}. */
    public Ator aparece(double de, double ate) {
        faixas.add(new Faixa(de, ate));
        return this;
    }

    public Ator escala(Trilha trilha) {
        this.escala = trilha;
        return this;
    }

    public Ator alfa(Trilha trilha) {
        this.alfa = trilha;
        return this;
    }

    /** Tinta rgb, com força 0..1 ao longo do tempo. */
    public Ator tinta(int rgb, Trilha forca) {
        this.tinta = rgb & 0xFFFFFF;
        this.tintaForca = forca;
        return this;
    }

    /** Luz 0..1 do ator ao longo do tempo. */
    public Ator luz(Trilha trilha) {
        this.luz = trilha;
        return this;
    }

    /** Corte por altura: só fica o que está entre as alturas {@code de} e {@code ate}. */
    public Ator entreAlturas(Trilha de, Trilha ate) {
        this.corteDe = de;
        this.corteAte = ate;
        return this;
    }

    /** Entre {@code de} e {@code ate} mostra o rosto {@code nome}. */
    public Ator rosto(double de, double ate, String nome) {
        rostos.add(new Rosto(de, ate, nome, false));
        return this;
    }

    /**
     * Fala: reparte {@code de}..{@code ate} num número ímpar de ciclos de pelo
     * menos 8, com a folga espalhada por sorteio fixo; os ciclos pares
     * (0, 2, ...) mostram o rosto {@code nome}.
     */
    public Ator fala(double de, double ate, String nome) {
        // The 1e-9 keeps exact multiples from rounding down: a span of 24 gives 3 cycles, not 2.
        // There is always at least one cycle.
        int ciclos = Math.max(1, (int) Math.floor((ate - de) / 8 + 1e-9));
        // With an odd count the last cycle is even too, so the speech both starts and ends on the
        // face. A span of 20 gives 2 cycles, which drops to 1.
        if (ciclos % 2 == 0) ciclos--;
        double[] g = new double[ciclos];
        double soma = 0;
        // This is negative when the span is under 8. The last cycle still ends at ate.
        double folga = ate - de - ciclos * 8.0;
        double a = de;
        // The seed drops the fraction of de, so speeches starting in the same tick get the same
        // split. The slack is shared in proportion to these weights.
        for (int k = 0; k < ciclos; k++) soma += g[k] = Fx.entre((long) de * 31 + k, 5, 0.5, 1.5);
        for (int k = 0; k < ciclos; k++) {
            // The last cycle is pinned to ate so summing rounding can't leave a gap or run past
            // it.
            double b = k == ciclos - 1 ? ate : a + 8.0 + folga * g[k] / soma;
            if (k % 2 == 0) rosto(a, b, nome);
            a = b;
        }
        return this;
    }

    /**
     * Espalha piscadas de duração 3 entre {@code de} e {@code ate}: a primeira
     * após 8..40, as seguintes a cada 45..75, sorteadas a partir do nome do ator.
     */
    public Ator pisca(double de, double ate, String base) {
        // The seed comes from the actor's name, so the same actor blinks at the same times on
        // every run. ++s gives each gap its own draw.
        long s = this.nome.hashCode();
        double t = de + Fx.entre(s, 1, 8, 40);
        // Only blinks that finish before ate are added.
        while (t + 3 < ate) {
            pisca(t, base);
            t += Fx.entre(++s, 2, 45, 75);
        }
        return this;
    }

    /** Uma piscada de duração 3 em {@code de}. */
    public Ator pisca(double de, String base) {
        rostos.add(new Rosto(de, de + 3, base, true));
        return this;
    }

    /** Cópia das chaves de rosto. */
    public List<Rosto> rostos() { return List.copyOf(rostos); }

    /** Rosto em {@code t}: a piscada sobe por cima, não fica desenhada embaixo. */
    public String rostoEm(double t) {
        String piscada = "";
        boolean axada = false;
        for (Rosto r : rostos) {
            // Among plain faces covering t, the one added last wins. Once a blink matches, plain
            // faces are skipped, whatever their order. The result is "" when nothing covers t.
            if (t >= r.de && t < r.ate && (r.piscada || !axada)) {
                piscada = r.nome;
                axada |= r.piscada;
            }
        }
        return piscada;
    }

    /** Cabelo de uma cor só, com o preset dado. */
    public Ator cabelo(int preset, int rgb) {
        return cabelo(preset, rgb, rgb, Trilha.ZERO, null);
    }

    /** Cabelo de {@code corDe} a {@code corPara}; sem {@code frente}, a cor segue o {@code fator}. */
    public Ator cabelo(int preset, int corDe, int corPara, Trilha fator, Trilha frente) {
        this.preset = preset;
        this.corDe = corDe & 0xFFFFFF;
        this.corPara = corPara & 0xFFFFFF;
        this.fator = fator;
        this.frente = frente;
        return this;
    }

    /** Movimento do cabelo no tempo: subida, vento e tremor. */
    public Ator cabeloVivo(Trilha sobe, DoubleFunction<Vec3> vento, Trilha treme) {
        this.sobe = sobe;
        this.vento = vento;
        this.treme = treme;
        return this;
    }

    /** Aura numa faixa de tempo: paleta, intensidade e opacidade. */
    public Ator aura(double de, double ate, String paleta, Trilha intensidade, Trilha opacidade) {
        auras.add(new FaixaAura(de, ate, paleta, intensidade, opacidade));
        return this;
    }

    /** Rachaduras luminosas por região (peito, braço, face, resto), com cor e brilho. */
    public Ator racha(int cor, Trilha peito, Trilha braco, Trilha face, Trilha resto,
                      Trilha brilho) {
        this.corRacha = cor & 0xFFFFFF;
        this.peito = peito;
        this.braco = braco;
        this.face = face;
        this.resto = resto;
        this.brilhoRacha = brilho;
        return this;
    }

    private Cabelo cabeloEm(double t) {
        // A preset of 0 or less means no hair, so the state gets null.
        if (preset <= 0) return null;
        double k = um(fator.em(t));
        return new Cabelo(preset, k, corDe, corPara,
                frente == null ? -1 : um(frente.em(t)),
                sobe.em(t), vento.apply(t), treme.em(t));
    }

    private record FaixaAura(double de, double ate, String paleta, Trilha intensidade,
                             Trilha opacidade) {}

    private Aura auraEm(double t) {
        FaixaAura f = null;
        // Overlapping bands: the one added last wins.
        for (FaixaAura a : auras) if (t >= a.de && t < a.ate) f = a;
        if (f == null) return null;
        double i = Math.max(0, Math.min(1.35, f.intensidade.em(t)));
        double o = um(f.opacidade.em(t));
        // Null tells the renderer to skip a near-invisible aura.
        if (i < 0.004 || o < 0.004) return null;
        return new Aura(f.paleta, i, o);
    }

    private Racha rachaEm(double t) {
        // peito is only set together with the other regions by racha, so it alone marks that
        // cracks were set.
        if (peito == null) return null;
        Racha r = new Racha(um(peito.em(t)), um(braco.em(t)), um(face.em(t)),
                um(resto.em(t)), corRacha, Math.max(0, brilhoRacha.em(t)));
        return r.peito + r.braco + r.rosto + r.resto < 0.004 || r.brilho < 0.004 ? null : r;
    }

    private static double um(double v) {
        return Math.max(0, Math.min(1, v));
    }

    public int preset() { return preset; }

    public Vec3 pos(double t) {
        return this.lugar.pos(t);
    }

    public double yaw(double t) {
        return this.lugar.yaw(t);
    }

    public Vec3 frente(double t) {
        return Base.direcao(this.lugar.yaw(t));
    }

    public double escala(double t) {
        return this.escala.em(t);
    }

    public boolean visivel(double t) {
        // Bands are half-open [de, ate). With no bands the actor exists whenever alpha is above
        // 0.004.
        if (faixas.isEmpty()) return alfa.em(t) > 0.004;
        for (Faixa f : faixas) if (t >= f.de && t < f.ate) return alfa.em(t) > 0.004;
        return false;
    }

    public List<String> clipes() {
        return clipes.stream().map(c -> c.nome).toList();
    }

    /** Estado do ator no instante {@code t}. */
    public Estado estado(double t) {
        Clipe atual = null;
        Clipe anterior = null;
        for (Clipe c : clipes) {
            // Clips are read in the order added and are expected in rising de. The last one
            // already started is current, and the one chosen before it is mixed from. Before any
            // clip starts, the first one is used, and its tc comes out negative.
            if (t >= c.de || atual == null) {
                anterior = atual;
                atual = c;
            }
        }
        // Mistura enquanto o novo clipe não toma tudo.
        double peso = 1;
        // The weight rises from 0 to 1 over mistura ticks. Once it reaches 1, clipeAntes is null.
        if (atual != null && anterior != null && atual.mistura > 0 && t < atual.de + atual.mistura)
            peso = Curva.SUAVE.em((t - atual.de) / atual.mistura);
        return new Estado(nome, modelo,
                lugar.pos(t), lugar.yaw(t),
                atual == null ? null : atual.nome,
                atual == null ? 0 : t - atual.de + atual.inicio,
                anterior == null || peso >= 1 ? null : anterior.nome,
                anterior == null ? 0 : t - anterior.de + anterior.inicio,
                peso,
                escala.em(t),
                Math.max(0, Math.min(1, alfa.em(t))),
                tinta,
                Math.max(0, Math.min(1, tintaForca.em(t))),
                Math.max(0, Math.min(1, luz.em(t))),
                rostoEm(t),
                corteDe == null ? -99 : corteDe.em(t),
                corteAte == null ? 99 : corteAte.em(t),
                cabeloEm(t), auraEm(t), rachaEm(t));
    }

    /** Uma chave do rosto: {@code de}–{@code ate} sai o {@code nome}; piscada passa por cima dos outros. */
    public record Rosto(double de, double ate, String nome, boolean piscada) {}

    /** Cabelo num instante: preset, cores, fator, frente (-1 = sem gradiente) e movimento. */
    public record Cabelo(int preset, double fator, int corDe, int corPara, double frente, double sobe, Vec3 vento,
                         double treme) {}

    /** Aura num instante. */
    public record Aura(String paleta, double intensidade, double opacidade) {}

    /** Rachaduras num instante, por região. */
    public record Racha(double peito, double braco, double rosto, double resto, int cor, double brilho) {}

    /** Tudo o que o ator é num instante. */
    public record Estado(String nome, ModeloAtor modelo,
                         Vec3 pos, double yaw,
                         String clipe, double tc,
                         String clipeAntes, double tcAntes, double peso,
                         double escala, double alfa, int tinta, double tintaForca, double luz,
                         String rosto, double corteDe, double corteAte, Cabelo cabelo,
                         Aura aura, Racha racha) {}

    /** De onde o ator está (e apontado para onde) num instante {@code t}. */
    public interface Lugar {
        Vec3 pos(double t);

        /** Guinada em graus (0 = +Z). */
        double yaw(double t);

        static Lugar fixo(Vec3 pos, double yaw) {
            return new Lugar() {
                public Vec3 pos(double t) { return pos; }

                public double yaw(double t) { return yaw; }
            };
        }
    }
}
