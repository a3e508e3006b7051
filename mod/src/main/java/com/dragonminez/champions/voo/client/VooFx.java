package com.dragonminez.champions.voo.client;

import com.dragonminez.champions.cosmos.travessia.TravessiaFx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/// Os efeitos do voo como dados puros: rastros das mãos e dos pés, poeira e respingos na
/// superfície e clarões dos eventos. A cada tick o {@link VooRender} entrega os jogadores; no
/// quadro, {@link #primitivas} devolve as primitivas do {@link TravessiaFx} para desenhar.
public final class VooFx {
    private VooFx() {}

    /// Constantes dos efeitos.
    public static final class K {
        private K() {}
        /// Pontos guardados por rastro e o tempo de vida de cada ponto, em ticks.
        public static final int RASTRO_PONTOS = 14;
        public static final double RASTRO_VIDA = 12.0;
        public static final double RASTRO_LARG = 0.09;
        /// Altura até onde a superfície levanta poeira, em blocos.
        public static final double POEIRA_ALTURA = 4.0;
        public static final double PARTICULA_VIDA = 18.0;

        public static final class DASH {
            private DASH() {}

            /// As imagens que ficam para trás no dash.
            public static final class FANTASMA {
                private FANTASMA() {}
                /// Cada eco: {atraso em ticks, alfa, vida em ticks}.
                public static final double[][] ECOS = {{0, 0.55, 8}, {2, 0.38, 7}, {4, 0.22, 6}};
                /// Esmaece perto da câmera: {começa, some} em blocos.
                public static final double[] PERTO = {0.6, 2.2};
                /// Escudo do corpo do dono: {raio, suavidade}.
                public static final double[] ESCUDO = {0.45, 0.35};
                /// Cor sem dados de aura.
                public static final double[] AZUL = {0.45, 0.7, 1.0};
            }
        }
    }

    /// A superfície sob o jogador: altura do topo, se é água e a cor.
    public record Superficie(double topo, boolean agua, double[] cor) {}

    /// O mundo que os efeitos consultam.
    public interface Mundo {
        Superficie superficie(double x, double z);

        double[] corBloco(double x, double y, double z);
    }

    /// Pontos do corpo num quadro: meio, centro, pés, mãos, ombros e cintura.
    public record Ancoras(double[] meio, double[] centro, double[][] pes, double[][] maos,
                          double[][] ombros, double[] cintura) {
        public Ancoras(double[] meio, double[] centro, double[][] pes, double[][] maos) {
            this(meio, centro, pes, maos, null, null);
        }
    }

    /// O estado de um jogador num tick.
    public static final class Jogador {
        public int id;
        public double[] pos, vel, centro, cintura;
        public double[][] pes, maos, ombros;
        public double[] cor = {1, 1, 1};
        public double escala = 1.0;
        public Superficie superficie;
        public double luz = 1.0;
        public List<VooFisica.Evento> eventos = List.of();
        public boolean local, rapido, sup, hiper, temParede, acroSemRapido0;
        public String fase = "fora";
        public double curva, sprint, aura;
        public VooAcro.Acro acro;
        public String paredeModo;
        public String floreio;
        public VooAcro.Dash dash;
        public double[] cam, camFrente;
        public double tanMeia = Math.tan(Math.toRadians(35));
    }

    /// Um ponto de rastro.
    private record Marca(double[] p, double t0) {}

    /// Os rastros de um jogador: duas mãos e dois pés.
    private static final class Rastros {
        final List<Deque<Marca>> fitas = List.of(new ArrayDeque<>(), new ArrayDeque<>(), new ArrayDeque<>(), new ArrayDeque<>());
        double[] cor = {1, 1, 1};
        double escala = 1.0, forca;
        long visto;
    }

    /// Uma partícula solta: poeira, respingo ou faísca.
    private static final class Particula {
        final TravessiaFx.Lote lote;
        final double[] p, v, cor;
        final double t0, vida, tam, alfa;

        Particula(TravessiaFx.Lote lote, double[] p, double[] v, double[] cor, double t0, double vida, double tam, double alfa) {
            this.lote = lote; this.p = p; this.v = v; this.cor = cor;
            this.t0 = t0; this.vida = vida; this.tam = tam; this.alfa = alfa;
        }
    }

    /// Um clarão de evento, que cresce e some.
    private record Clarao(int id, double[] p, double[] n, double raio, double[] cor, double t0, double vida) {}

    /// O estado dos efeitos entre os ticks.
    public static final class Sistema {
        public int tetoParticulas = 1600;
        long tick;
        long semente = 0x9E3779B97F4A7C15L;
        final Map<Integer, Rastros> rastros = new HashMap<>();
        final List<Particula> particulas = new ArrayList<>();
        final List<Clarao> claroes = new ArrayList<>();
        final Set<Integer> marcados = new HashSet<>();

        double aleatorio() {
            semente ^= semente << 13;
            semente ^= semente >>> 7;
            semente ^= semente << 17;
            return (semente >>> 11) * 0x1.0p-53;
        }
    }

    public static Sistema novoSistema() { return new Sistema(); }

    /// Uma base ortonormal perpendicular à direção `d`: {eixoA, eixoB}.
    public static double[][] base(double[] d) {
        double[] n = VooFisica.V.norm(d);
        if (VooFisica.V.len(n) < 1e-9) n = new double[]{0, 0, 1};
        double[] ref = Math.abs(n[1]) < 0.9 ? new double[]{0, 1, 0} : new double[]{1, 0, 0};
        double[] a = VooFisica.V.norm(VooFisica.V.cross(n, ref));
        double[] b = VooFisica.V.cross(n, a);
        return new double[][]{a, b};
    }

    /// Um passo: anota os rastros, levanta poeira, cria os clarões e envelhece tudo.
    public static void tick(Sistema s, List<Jogador> jogadores, Mundo mundo) {
        s.tick++;
        s.marcados.clear();
        for (Jogador j : jogadores) {
            if (j == null || j.pos == null) continue;
            double vel = VooFisica.V.len(j.vel);
            boolean boost = "boost".equals(j.fase);
            double forca = boost ? (j.hiper ? 1.0 : j.sup ? 0.85 : 0.65) : j.rapido ? 0.4 : 0.0;
            if (j.dash != null) forca = Math.max(forca, 0.7);
            Rastros r = s.rastros.computeIfAbsent(j.id, k -> new Rastros());
            r.cor = j.cor.clone();
            r.escala = j.escala;
            r.forca = forca;
            r.visto = s.tick;
            if (forca > 0.0) {
                anotar(r.fitas.get(0), j.maos, 0, s.tick);
                anotar(r.fitas.get(1), j.maos, 1, s.tick);
                anotar(r.fitas.get(2), j.pes, 0, s.tick);
                anotar(r.fitas.get(3), j.pes, 1, s.tick);
            }
            poeira(s, j, vel, forca, mundo);
            eventos(s, j);
        }
        // rastros e partículas envelhecem
        Iterator<Map.Entry<Integer, Rastros>> it = s.rastros.entrySet().iterator();
        while (it.hasNext()) {
            Rastros r = it.next().getValue();
            boolean vazio = true;
            for (Deque<Marca> f : r.fitas) {
                while (!f.isEmpty() && s.tick - f.peekFirst().t0() > K.RASTRO_VIDA) f.pollFirst();
                vazio &= f.isEmpty();
            }
            if (vazio && s.tick - r.visto > 2) it.remove();
        }
        for (Particula p : s.particulas) {
            p.p[0] += p.v[0]; p.p[1] += p.v[1]; p.p[2] += p.v[2];
            p.v[0] *= 0.9; p.v[1] = p.v[1] * 0.9 - 0.004; p.v[2] *= 0.9;
        }
        s.particulas.removeIf(p -> s.tick - p.t0 > p.vida);
        while (s.particulas.size() > s.tetoParticulas) s.particulas.remove(0);
        s.claroes.removeIf(c -> s.tick - c.t0() > c.vida());
    }

    /// Marca quem passou pelo último passo; quem não foi marcado perde o rastro aos poucos.
    public static void marcar(Sistema s, Jogador j) {
        if (j != null) s.marcados.add(j.id);
    }

    private static void anotar(Deque<Marca> fita, double[][] de, int i, long tick) {
        if (de == null || de.length <= i || de[i] == null) return;
        fita.addLast(new Marca(de[i].clone(), tick));
        while (fita.size() > K.RASTRO_PONTOS) fita.pollFirst();
    }

    /// Poeira no chão ou respingo na água quando o voo passa baixo e rápido.
    private static void poeira(Sistema s, Jogador j, double vel, double forca, Mundo mundo) {
        Superficie sup = j.superficie;
        if (sup == null && mundo != null) sup = mundo.superficie(j.pos[0], j.pos[2]);
        if (sup == null || forca <= 0.0) return;
        double altura = j.pos[1] - sup.topo();
        if (altura < 0 || altura > K.POEIRA_ALTURA * j.escala) return;
        double perto = 1.0 - altura / (K.POEIRA_ALTURA * j.escala);
        int n = (int) Math.round(2 + 6 * perto * forca * Math.min(1.0, vel));
        for (int k = 0; k < n; k++) {
            double ang = s.aleatorio() * Math.PI * 2;
            double raio = (0.3 + s.aleatorio() * 0.9) * j.escala;
            double[] p = {j.pos[0] + Math.cos(ang) * raio, sup.topo() + 0.05, j.pos[2] + Math.sin(ang) * raio};
            double[] v = {Math.cos(ang) * 0.12 * forca - j.vel[0] * 0.2, (sup.agua() ? 0.18 : 0.05) * (0.5 + s.aleatorio()),
                    Math.sin(ang) * 0.12 * forca - j.vel[2] * 0.2};
            double[] cor = sup.cor() != null ? sup.cor().clone() : new double[]{0.6, 0.6, 0.6};
            s.particulas.add(new Particula(sup.agua() ? TravessiaFx.Lote.PONTOS : TravessiaFx.Lote.POEIRA,
                    p, v, cor, s.tick, K.PARTICULA_VIDA * (0.6 + 0.4 * s.aleatorio()),
                    (sup.agua() ? 0.08 : 0.22) * j.escala, 0.5 * perto * j.luz));
        }
    }

    /// Clarões e faíscas dos eventos do tick.
    private static void eventos(Sistema s, Jogador j) {
        if (j.eventos == null) return;
        double[] meio = j.centro != null ? j.centro : new double[]{j.pos[0], j.pos[1] + 0.9 * j.escala, j.pos[2]};
        for (VooFisica.Evento e : j.eventos) {
            if (e.tipo() == null) continue;
            double[] dir = e.dir() != null ? e.dir() : VooFisica.V.norm(j.vel);
            switch (e.tipo()) {
                case "IGNICAO", "BARREIRA", "HIPER" -> {
                    double r = ("HIPER".equals(e.tipo()) ? 2.6 : "BARREIRA".equals(e.tipo()) ? 2.0 : 1.2) * j.escala;
                    s.claroes.add(new Clarao(j.id, meio.clone(), dir, r, j.cor.clone(), s.tick, 8));
                    faiscas(s, meio, j.cor, 10, 0.25 * j.escala);
                }
                case "PAREDE", "QUICA", "POUSO" -> {
                    double[] p = e.ponto() != null ? e.ponto() : j.pos;
                    double[] n = e.normal() != null ? e.normal() : new double[]{0, 1, 0};
                    double f = Double.isNaN(e.forca()) ? 0.5 : e.forca();
                    s.claroes.add(new Clarao(j.id, p.clone(), n, (0.6 + 1.4 * f) * j.escala, new double[]{1, 1, 1}, s.tick, 6));
                    faiscas(s, p, new double[]{0.9, 0.9, 0.85}, (int) (4 + 8 * f), 0.18 * j.escala);
                }
                case "DASH" -> faiscas(s, meio, j.cor, 6, 0.2 * j.escala);
                default -> { }
            }
        }
    }

    private static void faiscas(Sistema s, double[] c, double[] cor, int n, double vel) {
        for (int k = 0; k < n; k++) {
            double[] v = {s.aleatorio() - 0.5, s.aleatorio() - 0.5, s.aleatorio() - 0.5};
            v = VooFisica.V.mul(VooFisica.V.norm(v), vel * (0.5 + s.aleatorio()));
            s.particulas.add(new Particula(TravessiaFx.Lote.BRILHO, c.clone(), v, cor.clone(), s.tick,
                    6 + 6 * s.aleatorio(), 0.06, 0.9));
        }
    }

    /// As primitivas do quadro. `cam` e `frente` são a câmera; `tope` encolhe o que fica perto da
    /// câmera quando ela se afasta; `ancoras` prendem a ponta de cada rastro ao corpo deste quadro.
    public static List<TravessiaFx.Prim> primitivas(Sistema s, float pt, double[] cam, double[] frente,
                                                   double tope, Map<Integer, Ancoras> ancoras) {
        List<TravessiaFx.Prim> out = new ArrayList<>();
        double agora = s.tick - 1 + pt;
        for (Map.Entry<Integer, Rastros> en : s.rastros.entrySet()) {
            Rastros r = en.getValue();
            Ancoras a = ancoras == null ? null : ancoras.get(en.getKey());
            for (int i = 0; i < r.fitas.size(); i++) {
                Deque<Marca> f = r.fitas.get(i);
                double[] ponta = null;
                if (a != null) {
                    double[][] de = i < 2 ? a.maos() : a.pes();
                    int k = i % 2;
                    if (de != null && de.length > k) ponta = de[k];
                }
                TravessiaFx.Prim p = fita(f, ponta, agora, r, i < 2 ? 1.0 : 0.7);
                if (p != null) out.add(p);
            }
        }
        for (Particula p : s.particulas) {
            double u = (agora - p.t0) / p.vida;
            if (u < 0 || u >= 1) continue;
            double alfa = p.alfa * (1 - u);
            double[] pos = p.p.clone();
            if (perto(cam, pos) < 0.3 * Math.max(0.2, tope)) continue;
            out.add(p.lote == TravessiaFx.Lote.BRILHO
                    ? new TravessiaFx.Ponto(p.lote, pos, p.cor, alfa, p.tam)
                    : new TravessiaFx.Sprite(p.lote, pos, p.tam * (1 + u), p.cor, alfa));
        }
        for (Clarao c : s.claroes) {
            double u = (agora - c.t0()) / c.vida();
            if (u < 0 || u >= 1) continue;
            out.add(new TravessiaFx.Disco(TravessiaFx.Lote.GLOW, c.p(), c.n(), c.raio() * (0.3 + 0.7 * u), c.cor(), 0.6 * (1 - u)));
        }
        return out;
    }

    private static TravessiaFx.Prim fita(Deque<Marca> f, double[] ponta, double agora, Rastros r, double k) {
        int n = f.size() + (ponta != null ? 1 : 0);
        if (n < 2 || r.forca <= 0 && f.isEmpty()) return null;
        double[][] pts = new double[n][];
        double[] larg = new double[n];
        double[] alfa = new double[n];
        int i = 0;
        for (Marca m : f) {
            double u = Math.max(0.0, Math.min(1.0, (agora - m.t0()) / K.RASTRO_VIDA));
            pts[i] = m.p();
            larg[i] = K.RASTRO_LARG * r.escala * k * (1 - u);
            alfa[i] = 0.7 * Math.max(r.forca, 0.3) * (1 - u) * (1 - u);
            i++;
        }
        if (ponta != null) {
            pts[i] = ponta.clone();
            larg[i] = K.RASTRO_LARG * r.escala * k;
            alfa[i] = 0.7 * Math.max(r.forca, 0.3);
        }
        return new TravessiaFx.Fita(TravessiaFx.Lote.GLOW, pts, larg, alfa, r.cor, false);
    }

    private static double perto(double[] cam, double[] p) {
        if (cam == null) return Double.POSITIVE_INFINITY;
        double dx = p[0] - cam[0], dy = p[1] - cam[1], dz = p[2] - cam[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
