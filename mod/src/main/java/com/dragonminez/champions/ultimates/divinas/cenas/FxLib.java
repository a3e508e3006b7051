/*
 * Draws procedural visual effects from data records: desenhar checks that r from c.r() lies in the
 * record's [de, ate) window, resolves the anchor point, derives local time t, looping time tau and
 * the seed sem, then hands off by the name b.f to one effect method. Every effect reads its
 * parameters from the record and emits primitives into the FxSaida; none of the methods keep state
 * between calls. All variation comes from the hash h, keyed by particle index, seed and fixed
 * offsets, so the same inputs give the same picture. Shared helpers (eixos, esfera, circulo,
 * anelDe, estouroDe, curva, daVaga, normais) build frames, rings, shards, curves and meshes for
 * several effects, and quantos scales most particle counts by c.det().
 */
package com.dragonminez.champions.ultimates.divinas.cenas;

import com.dragonminez.champions.ultimates.divinas.diretor.Ponto;

import java.util.Set;

import net.minecraft.world.phys.Vec3;

/**
 * Biblioteca de efeitos procedurais. Cada efeito lê um {@link FxDado} e o {@link FxContexto} e emite
 * primitivas visuais (caco, ponto, fita, malha, brilho, bloco…) numa {@link FxSaida}. Toda geração
 * aqui é determinística: a mesma entrada no mesmo tempo desenha sempre o mesmo.
 */
public final class FxLib {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private FxLib() {}

    /** Nomes aceitos como {@code f} nos dados. */
    private static final Set<String> NOMES = Set.of(
            "estouro", "po", "faiscas", "estrela", "onda", "jato", "anel", "saltam", "riscos", "arcos",
            "suga", "explosao", "chuva", "neve", "areia", "respingo", "esteira", "brasas", "fendas",
            "aro", "vento", "aneisFeixe", "espiral", "fita", "halo", "raiosMiudos", "soltos", "queda",
            "janela", "racha", "raiosLuz", "corte", "voam", "poeiraCamera", "espelhos", "frente",
            "nevoa", "pontos", "fumaca", "linha", "sobem", "cupula", "bolha", "chamas", "lasca",
            "redoma", "vaga", "tubo", "pano", "disco", "cone", "cristas");

    /**
     * Set.of sets throw NullPointerException from contains(null), so a record with a null name
     * fails here instead of returning false.
     */
    public static boolean existe(String nome) {
        return NOMES.contains(nome);
    }

    /** Os nomes conhecidos. */
    public static Set<String> nomes() {
        // Returns the same unmodifiable Set.of instance each time, so callers can read it but any
        // attempt to add or remove throws.
        return NOMES;
    }

    /** Branco-azulado (RGB 0-1) — o miolo claro das fitas e clarões. */
    private static final float[] BRANCO = {0.95f, 0.98f, 1.0f};
    /**
     * These int colours are only handed to b.cor as defaults, unlike BRANCO, which is a float
     * triple passed straight to the output.
     */
    private static final int AZUL = 0xCCEDFF;
    private static final int TERRA = 0xC97A45;

    // ======================= helpers matemáticos =======================

    /** Hash determinístico em [0,1): seno do produto escalado, parte fracionária. */
    public static double h(double a, double b) {
        // Subtracting floor(s) keeps the result in [0,1) even when the sine product is negative;
        // h(0,0) gives sin(0)=0 and so 0. StrictMath makes the result bit-identical on every JVM,
        // which the determinism depends on. Effects call h(q, k) with the same particle key q and
        // different k to get separate values for direction, size, spin and so on.
        double s = StrictMath.sin(a * 127.1 + b * 311.7) * 43758.5453;
        return s - Math.floor(s);
    }


    /**
     * Clamps to [0,1]; a NaN passes both comparisons and comes back as NaN.
     */
    static double sat(double x) { return x < 0 ? 0 : x > 1 ? 1 : x; }
    /**
     * Smoothstep on the clamped input: su(0.25) = 0.0625 * 2.5 = 0.15625 and su(0.5) = 0.5, with
     * zero slope at both ends.
     */
    static double su(double x) { double t = sat(x); return t * t * (3 - 2 * t); }
    /**
     * Cubic ease-out: fast start, flat finish; eout(0.5) = 1 - 0.125 = 0.875.
     */
    static double eout(double x) { double t = sat(x); return 1 - (1 - t) * (1 - t) * (1 - t); }
    static double lerp(double a, double b, double i) { return a + (b - a) * i; }
    /**
     * Wraps into [0, n) for positive n even when a is negative, unlike Java's %; mod(-1, 8) = (-1
     * + 8) % 8 = 7. The looping effects rely on this when tau is subtracted.
     */
    private static double mod(double a, double n) { return (a % n + n) % n; }
    private static Vec3 v(double x, double y, double z) { return new Vec3(x, y, z); }
    /**
     * When the m_82553_ value of the input is below 1e-9 it returns (0,1,0) instead of scaling by
     * 1/l, so a zero-length direction never produces NaN components.
     */
    private static Vec3 norm(Vec3 a) { double l = a.m_82553_(); return l < 1e-9 ? new Vec3(0, 1, 0) : a.m_82490_(1.0 / l); }
    /** ponto na esfera unitária a partir de dois "aleatórios" u,w em [0,1]. */
    private static Vec3 esfera(double u, double w) {
        // th spans a full turn from u, and ph = acos(2w - 1) makes the middle component cos(ph) =
        // 2w - 1 uniform, which spreads points evenly over the sphere. Example: u = 0, w = 0.5
        // gives ph = π/2 and the point (1, 0, 0); w = 1 gives (0, 1, 0).
        double th = u * 6.2832, ph = Math.acos(2 * w - 1);
        return v(Math.sin(ph) * Math.cos(th), Math.cos(ph), Math.sin(ph) * Math.sin(th));
    }
    /** base ortonormal {u,w} cobrindo o plano perpendicular à direção d, girada por g. */
    public static Vec3[] eixos(Vec3 d, double g) {
        // The direction is normalised first so the frame vectors come out unit length whatever
        // magnitude the caller passes.
        d = norm(d);
        // The helper vector is (0,1,0) unless the f_82480_ component of d has magnitude 0.95 or
        // more, in which case (1,0,0) is used, so the m_82537_ with d never comes from two nearly
        // parallel vectors.
        Vec3 u = norm((Math.abs(d.f_82480_) < 0.95 ? v(0, 1, 0) : v(1, 0, 0)).m_82537_(d));
        Vec3 w = d.m_82537_(u);
        // The pair is turned by g inside its own plane: (u cos g + w sin g, w cos g - u sin g).
        // With g = 0 the result is simply {u, w}; effects pass a hashed or time-based g to spin
        // shards and cuts.
        double cg = Math.cos(g), sg = Math.sin(g);
        return new Vec3[] { u.m_82490_(cg).m_82549_(w.m_82490_(sg)), w.m_82490_(cg).m_82549_(u.m_82490_(-sg)) };
    }
    /**
     * Wraps one value into an array for the fita calls whose width or alpha does not vary along
     * the ribbon.
     */
    private static double[] um(double s) { return new double[] { s }; }

    /** quantidade do dado ("n"), escalada pelo detalhe do contexto. */
    private static int quantos(FxDado b, FxContexto c, int base) {
        // b.n("n", base, r) times c.det(), rounded: with the default base 40 and det 0.5 this
        // gives 20, and det 0 gives no particles at all.
        return (int) Math.round(b.n("n", base, c.r()) * c.det());
    }
    /** fita reta a→b de largura fixa, com alfa indo de {@code alfa} a {@code alfa2}. */
    private static void linha(FxSaida f, Vec3 a, Vec3 b, double larg, double alfa, double alfa2, float[] cor, boolean branco) {
        // Two points, one width and two alphas, so the segment's alpha goes from alfa at a to
        // alfa2 at b; the fifth argument is the flag circulo sets to true for its closed loop, and
        // here it is false.
        f.fita(new Vec3[] { a, b }, um(larg), new double[]{alfa, alfa2}, cor, false, branco);
    }

    // ======================= despacho =======================

    /** Desenha o efeito do dado, se o tempo do contexto estiver em [de, ate). */
    public static void desenhar(FxDado b, FxContexto c, FxSaida f) {
        // The window is half open: at r == ate nothing is drawn, and every effect below can assume
        // r is at least de.
        double r = c.r();
        if (r < b.de || r >= b.ate) return;
        Ponto pn = b.p("p");
        // Without a "p" entry the anchor is the constant Vec3.f_82478_ rather than a point from
        // c.ponto.
        Vec3 p = pn == null ? Vec3.f_82478_ : c.ponto(pn);
        // t restarts at zero when the window opens, while tau is scaled from r itself, so looping
        // effects that take tau keep their phase no matter when the record starts. Example: de =
        // 10, r = 25 gives t = 15 and tau = 1.25.
        double t = r - b.de, tau = r * 0.05;
        // sem defaults to 0 and is added into each effect's hash keys, so two records of the same
        // effect with different sem scatter their particles differently.
        double sem = b.n("sem", 0, r);
        {switch (b.f) {
            case "estouro" -> estouro(b, c, f, p, t, sem);
            case "po" -> po(b, c, f, p, t, sem);
            case "faiscas" -> faiscas(b, c, f, p, t, sem);
            case "estrela" -> estrela(b, c, f, p, t);
            // k is the fraction of vida gone; the shell is only emitted while k ≤ 1. Example with
            // the defaults at t = 4: k = 0.5, radius = lerp(0.4, 4, 0.875) = 3.55 and strength 0.2
            // * 0.25 = 0.05, so strength falls off quadratically.
            case "onda" -> { double k = t / b.n("vida", 8, r);
                if (k <= 1) f.casca(p, lerp(b.n("r0", 0.4, r), b.n("r1", 4, r), eout(k)), b.cor("cor", AZUL),
                        b.n("k", 0.2, r) * (1 - k) * (1 - k)); }
            case "bolha" -> f.casca(p, b.n("raio", 2, r), b.cor("cor", AZUL), b.n("k", 0.2, r));
            case "jato" -> jato(b, c, f, p, t, sem);
            case "anel" -> anel(b, c, f, p, t, sem);
            case "saltam" -> saltam(b, c, f, p, t, sem);
            // riscos also gets the raw Ponto, because without a "dir" entry it needs c.velocidade
            // of that point.
            case "riscos" -> riscos(b, c, f, pn, p, sem);
            case "arcos" -> arcos(b, c, f);
            case "suga" -> suga(b, c, f, p, tau, sem);
            case "explosao" -> explosao(b, c, f, p, t);
            case "chuva" -> chuva(b, c, f, tau);
            case "neve" -> neve(b, c, f, tau);
            case "areia" -> areia(b, c, f, p, tau, sem);
            case "respingo" -> respingo(b, c, f, p, t, sem);
            case "esteira" -> esteira(b, c, f, t, sem);
            case "brasas" -> brasas(b, c, f, p, tau, sem);
            case "fendas" -> fendas(b, c, f, p, t, sem);
            case "aro" -> aro(b, c, f, p, t);
            case "vento" -> vento(b, c, f, p, t, sem);
            case "aneisFeixe" -> aneisFeixe(b, c, f, tau);
            case "espiral" -> espiral(b, c, f, tau, sem);
            case "fita" -> fita(b, c, f);
            // A strength of 0.004 or less emits nothing.
            case "halo" -> { double k = b.n("k", 0.3, r), tm = b.n("tam", 1, r);
                if (k > 0.004) f.brilho(p, tm, tm, 0, b.cor("cor", 0x40A6FF), k); }
            case "raiosMiudos" -> raiosMiudos(b, c, f, p, t, sem);
            case "soltos" -> soltos(b, c, f, p, tau, sem);
            case "queda" -> queda(b, c, f, p, t);
            case "janela" -> janela(b, c, f, p, sem);
            // The direction falls back to (0,1,0) and is normalised; nothing is emitted unless
            // cresce exceeds 0.001 and the strength exceeds 0.004.
            case "racha" -> { Vec3 dd = b.v("dir"); double cresce = b.n("cresce", 1, r), bril = b.n("k", 1, r);
                if (cresce > 0.001 && bril > 0.004)
                    f.racha(norm(dd == null ? v(0, 1, 0) : dd), cresce, bril, b.n("faceta", 0.5, r), b.n("cai", 0, r), b.n("lin", 0.6, r)); }
            case "raiosLuz" -> raiosLuz(b, c, f, p, t, sem);
            case "corte" -> corte(b, c, f, p, t);
            case "voam" -> voam(b, c, f, p, t, sem);
            case "poeiraCamera" -> poeiraCamera(b, c, f, t);
            case "espelhos" -> espelhos(b, c, f, p, t, tau);
            case "frente" -> frente(b, c, f);
            case "nevoa" -> nevoa(b, c, f, p, tau, sem);
            case "pontos" -> pontos(b, c, f, p, tau, sem);
            case "fumaca" -> fumaca(b, c, f, p, tau, sem);
            // Without a second point "b" the break leaves the switch and nothing is drawn.
            case "linha" -> { Ponto pb = b.p("b");
                if (pb == null) break;
                double k = b.n("k", 1, r), larg = b.n("larg", 0.04, r);
                Vec3 A = p, B = c.ponto(pb);
                // Two passes over the same segment: a coloured band three times as wide at half
                // strength, then a thin white core at 0.9, the same glow-plus-core layering
                // several effects below use.
                linha(f, A, B, larg * 3, 0.5 * k, 0.5 * k, b.cor("cor", 0x80C8FF), false);
                linha(f, A, B, larg, 0.9 * k, 0.9 * k, BRANCO, true); }
            case "sobem" -> sobem(b, c, f, p, t, tau, sem);
            case "cupula" -> cupula(b, c, f, p, t, sem);
            case "chamas" -> chamas(b, c, f, p, tau, sem);
            case "lasca" -> lasca(b, c, f, p, sem);
            case "redoma" -> redoma(b, c, f, p);
            case "vaga" -> vaga(b, c, f, p, tau, sem);
            case "tubo" -> tubo(b, c, f, tau, sem);
            case "pano" -> pano(b, c, f, tau, sem);
            case "disco" -> disco(b, c, f, p, tau, sem);
            case "cone" -> cone(b, c, f, tau, sem);
            case "cristas" -> cristas(b, c, f, p, t, sem);
            // Names with no case, including ones accepted by existe but not handled here, draw
            // nothing.
            default -> { }
        }}
    }

    // ======================= EFEITOS =======================

    /** estouro — cacos lançados em esfera (ou num cone na direção {@code dir}), girando. */
    private static void estouro(FxDado b, FxContexto c, FxSaida f, Vec3 p, double t, double sem) {
        // Shards fly out from p and slow down: each reaches up to raio * (0.3..1) as 1 - exp(-t *
        // vel) approaches 1. With vel 0.22 at t = 10 that factor is 1 - e^-2.2 ≈ 0.89.
        double r = c.r();
        double raio = b.n("raio", 3, r), foco = b.n("foco", 0.7, r), vel = b.n("vel", 0.22, r), g = b.n("g", 0, r);
        double vx = b.n("vx", 0, r), vida = b.n("vida", 0, r), tam = b.n("tam", 0.5, r), fio = b.n("fio", 1, r);
        double alfa = b.n("alfa", 1, r), longe = b.n("longe", 0, r);
        int forma = (int) b.n("tipo", 0, r);
        Vec3 dir = b.v("dir");
        // luz stays null unless the record has a "luz" entry, so the default passed to b.cor for
        // it is only reached when the entry exists.
        float[] cor = b.cor("cor", 0xFFFFFF), luz = b.tem("luz") ? b.cor("luz", 0) : null;
        int n = quantos(b, c, 40);
        for (int i = 0; i < n; i++) {
            // q is the per-shard hash key; multiplying sem by 71 moves whole seeds far apart so
            // neighbouring seeds do not reuse the same keys.
            double q = i + sem * 71;
            Vec3 dv = esfera(h(q, 1), h(q, 2));
            // With a dir, the random direction is shrunk to (1 - 0.6 foco) of its weight and dir
            // added at foco * (0.4..1.4), then renormalised; foco 0.7 gives 0.58 random against
            // 0.28..0.98 of dir, a cone rather than a sphere.
            if (dir != null) dv = norm(dv.m_82490_(1 - foco * 0.6).m_82549_(dir.m_82490_(foco * (0.4 + h(q, 13)))));
            double d = raio * (0.3 + 0.7 * h(q, 3)) * (1 - Math.exp(-t * vel));
            // vx adds sideways drift and g * t² pulls shards down, both on top of the outward
            // spread.
            Vec3 pp = v(p.f_82479_ + dv.f_82479_ * d + vx * t,
                        p.f_82480_ + dv.f_82480_ * d - g * t * t,
                        p.f_82481_ + dv.f_82481_ * d);
            // With vida > 0 shards shrink over the last 35% of vida and reach zero at t = vida;
            // vida 20 at t = 16 gives sat(4 / 7) ≈ 0.57. vida 0 keeps full size.
            double prog = vida > 0 ? sat((vida - t) / (vida * 0.35)) : 1;
            double s = tam * (0.35 + 1.1 * h(q, 4) * h(q, 4)) * prog;
            double spin = t * (0.06 + 0.16 * h(q, 5)) + h(q, 6) * 6;
            // A shard is skipped when it has shrunk below 0.004, when longe > 0 and it lies within
            // longe + s of c.cam(), or when c.livre(pp, s) is false.
            if (s < 0.004 || (longe > 0 && pp.m_82554_(c.cam()) < longe + s) || !c.livre(pp, s)) continue;
            // The axis from three time-varying sines tumbles each shard; eixos then gives its two
            // edge vectors, the second scaled to 0.6..1.2 of the first so shards are not all
            // square.
            Vec3[] e = eixos(v(Math.sin(spin + h(q, 7) * 6), Math.cos(spin * 0.8 + h(q, 8) * 6), Math.sin(spin * 0.6 + h(q, 9) * 6)), h(q, 10) * 6);
            f.caco(pp, e[0].m_82490_(s), e[1].m_82490_(s * (0.6 + 0.6 * h(q, 11))), forma, h(q, 12) * 40 + i, fio, alfa, cor, luz);
        }
    }

    private static void po(FxDado b, FxContexto c, FxSaida f, Vec3 p, double t, double sem) {
        // Each grain has faded out by t = 40, so the early return only saves the loop.
        if (t > 40) return;
        double r = b.n("raio", 2, c.r());
        float[] cor = b.cor("cor", 0xC7EDFF);
        int n = quantos(b, c, 40);
        for (int i = 0; i < n; i++) {
            // The offset 9000 shifts po's hash keys away from those of the other effects at the
            // same index and seed.
            double q = i + sem * 33 + 9000;
            double up = r * (0.2 + 0.8 * h(q, 3)) * (1 - Math.exp(-t * 0.16));
            Vec3 dv = esfera(h(q, 1), h(q, 2));
            // Grains spread outward, sink by 0.004 t² and flicker with sin(t * 1.3 + i). The fade
            // sat((26 + 14 h - t) / 12) ends between t = 26 (h = 0) and t = 40 (h = 1), matching
            // the cutoff above.
            f.ponto(v(p.f_82479_ + dv.f_82479_ * up, p.f_82480_ + dv.f_82480_ * up - 0.004 * t * t, p.f_82481_ + dv.f_82481_ * up),
                    cor, (0.4 + 0.6 * h(q, 4)) * sat((26 + 14 * h(q, 5) - t) / 12) * (0.6 + 0.4 * Math.sin(t * 1.3 + i)),
                    0.014 + 0.035 * h(q, 6) * h(q, 6));
        }
    }

    private static void faiscas(FxDado b, FxContexto c, FxSaida f, Vec3 p, double t, double sem) {
        double r = c.r(), vida = b.n("vida", 10, r);
        if (t > vida) return;
        // nf runs from 1 at t = 0 to 0 at vida and scales each streak's length, width and alpha
        // together.
        double nf = 1 - t / vida;
        double vel = b.n("v", 2.2, r), comp = b.n("comp", 1, r), larg = b.n("larg", 0.05, r);
        Vec3 dir = b.v("dir");
        float[] cor = b.cor("cor", AZUL);
        int n = quantos(b, c, 18);
        for (int i = 0; i < n; i++) {
            double q = i + sem * 17 + 500;
            Vec3 dv = esfera(h(q, 1), h(q, 2));
            if (dir != null) dv = norm(dv.m_82490_(0.75).m_82549_(dir.m_82490_(0.6 + h(q, 7))));
            // d1 is where the streak's near end has travelled; d2 is its length, shrinking with
            // nf, so sparks shorten as they slow.
            double d1 = vel * (0.35 + 0.65 * h(q, 3)) * (1 - Math.exp(-t * 0.35));
            double d2 = (0.1 + 0.5 * h(q, 4)) * nf * comp;
            Vec3 a = p.m_82549_(dv.m_82490_(d1)), b2 = p.m_82549_(dv.m_82490_(d1 + d2));
            // A coloured pass and a white core at 0.28 of the width share the same endpoints.
            linha(f, a, b2, larg * nf, 0.85 * nf, 0.85 * nf, cor, false);
            linha(f, a, b2, larg * 0.28 * nf, 0.9 * nf, 0.9 * nf, BRANCO, true);
        }
    }

    private static void estrela(FxDado b, FxContexto c, FxSaida f, Vec3 p, double t) {
        // The star lives 7 units of t; nf fades it linearly over that span and it grows 12% per
        // unit.
        if (t > 7) return;
        double r = c.r(), nf = 1 - t / 7;
        double tam = b.n("tam", 2, r), giro = b.n("giro", 0.4, r);
        // The centre is moved by tras along the normalised difference between p and the camera
        // position.
        Vec3 q = p.m_82549_(norm(p.m_82546_(c.cam())).m_82490_(b.n("tras", 0.5, r)));
        float[] cor = b.cor("cor", 0xD9F2FF);
        f.estrela(q, tam * (1 + t * 0.12), tam * (1 + t * 0.12), giro + t * 0.03, cor, 0.5 * nf);
        f.brilho(q, tam * 0.7, tam * 0.7, 0, cor, 0.28 * nf);
    }

    /** jato — sopros lançados num leque (ou em todas as direções), subindo e caindo. */
    private static void jato(FxDado b, FxContexto c, FxSaida f, Vec3 p, double t, double sem) {
        double r = c.r(), vida = b.n("vida", 30, r);
        // Each puff lives vida * (0.6..1.2), so once t passes vida * 1.2 every puff has expired.
        if (t > vida * 1.2) return;
        boolean usaAng = b.tem("ang");
        double angF = b.n("ang", 0, r), abre = b.n("abre", 60, r);
        double v = b.n("v", 0.2, r), comp = b.n("freia", 1, r), up = b.n("up", 0.12, r), gEle = b.n("g", 0.002, r);
        double esp = b.n("esp", 0.3, r), espY = b.n("espY", 0.1, r);
        double tam = b.n("tam", 0.5, r), alfa = b.n("alfa", 0.45, r);
        double baixo = b.n("baixo", 0, r), piso = b.tem("piso") ? b.n("piso", 0, r) : -999;
        float[] cor = b.cor("cor", TERRA);
        int n = quantos(b, c, 24);
        for (int i = 0; i < n; i++) {
            double q = i + sem * 57 + 2000;
            double life = vida * (0.6 + 0.6 * h(q, 8));
            double nf = t / life;
            if (nf >= 1) continue;
            // With an "ang" entry puffs go in a fan of abre degrees centred on ang (both converted
            // to radians); without it they go in any horizontal direction.
            double ang = usaAng ? (angF + (h(q, 1) - 0.5) * abre) * Math.PI / 180 : h(q, 1) * 6.2832;
            // Horizontal travel grows with t but is damped by (1 - 0.45 nf), so puffs coast to a
            // stop near the end of their life.
            double vf = v * (0.25 + 0.75 * h(q, 2)) * t * (1 - 0.45 * nf) * comp;
            double gf = up * (0.2 + 0.8 * h(q, 3)) * t - gEle * t * t;
            // Height is up * t - g * t², clamped from below at baixo so puffs do not sink under
            // it.
            double yf = Math.max(baixo, gf);
            Vec3 pp = v(p.f_82479_ + Math.cos(ang) * vf + (h(q, 5) - 0.5) * esp,
                        p.f_82480_ + yf + (h(q, 9) - 0.3) * espY,
                        p.f_82481_ + Math.sin(ang) * vf + (h(q, 6) - 0.5) * esp);
            double s = tam * (0.5 + 0.9 * h(q, 4)) * (0.6 + 1.1 * nf);
            // Alpha ramps in over the first 2 units of t and falls to zero at the puff's own life;
            // life 30 at t = 15 gives 0.45 * 1 * 0.5 = 0.225 with the default alfa. piso is -999
            // when the record has no "piso" entry.
            f.sopro(pp, s, cor, alfa * Math.min(1, t * 0.5) * (1 - nf),
                    h(q, 7) * 6.28 + t * 0.02 * (h(q, 1) - 0.5), h(q, 6) * 9, piso, s * 0.3);
        }
    }

    /** anel — sopros num aro que se expande (pelo chão, ou no plano do ponto). */
    private static void anel(FxDado b, FxContexto c, FxSaida f, Vec3 p, double t, double sem) {
        double r = c.r();
        // A value of "plano" above 0.5 keeps the ring at the height of p instead of following
        // c.piso.
        anelDe(c, f, p, t, b.n("vida", 22, r), b.n("r0", 0.4, r), b.n("r1", 5, r),
               quantos(b, c, 40), b.n("larg", 0.7, r), b.n("alt", 0.7, r), b.n("alfa", 0.5, r),
               sem, b.cor("cor", TERRA), b.n("plano", 0, r) > 0.5);
    }

    /** O aro de sopros em expansão (reusado por "anel", "explosao" e "cupula"). */
    private static void anelDe(FxContexto c, FxSaida f, Vec3 p, double t, double vida,
            double r0, double r1, int n, double larg, double alt, double alfaU, double tau, float[] cor, boolean plano) {
        if (t > vida) return;
        // The radius eases from r0 to r0 + r1, not to r1: with the defaults 0.4 and 5 the ring
        // ends at 5.4.
        double nf = t / vida, rr = r0 + r1 * eout(nf);
        for (int i = 0; i < n; i++) {
            // Here tau is only a seed: callers pass sem or a fixed number, so the puff layout does
            // not move with time.
            double q = i + tau * 91 + 4000;
            // Angles are spread evenly by index with a jitter under one slot, so puffs never bunch
            // on one side of the ring.
            double ang = (i + h(q, 1)) / n * 6.2832;
            double rad = rr + (h(q, 2) - 0.5) * larg;
            double px = p.f_82479_ + Math.cos(ang) * rad, pz = p.f_82481_ + Math.sin(ang) * rad;
            // plano: fica na altura do centro em vez de seguir o piso
            double py = plano ? p.f_82480_ : c.piso(px, pz);
            double s = alt * (0.6 + 0.9 * h(q, 3)) * (0.6 + 0.7 * nf);
            f.sopro(v(px, py + s * 0.25, pz), s, cor, alfaU * (1 - nf) * (0.5 + 0.5 * h(q, 4)),
                    h(q, 5) * 6.28, h(q, 6) * 9, py, s * 0.3);
        }
    }

    /** saltam — blocos que saltam do ponto e caem pela gravidade. */
    private static void saltam(FxDado b, FxContexto c, FxSaida f, Vec3 p, double t, double sem) {
        double r = c.r(), vida = b.n("vida", 40, r);
        // Blocks stop after vida; in the last 8 units their size shrinks linearly to zero through
        // min(1, (vida - t) / 8).
        if (t > vida) return;
        boolean usaAng = b.tem("ang");
        double angF = b.n("ang", 0, r), abre = b.n("abre", 120, r);
        double v = b.n("v", 0.16, r), up = b.n("up", 0.3, r), gEle = b.n("g", 0.018, r), rr = b.n("r", 0.3, r), tam = b.n("tam", 0.22, r);
        int n = quantos(b, c, 20);
        for (int i = 0; i < n; i++) {
            double q = i + sem * 43 + 7000;
            double ang = usaAng ? (angF + (h(q, 1) - 0.5) * abre) * Math.PI / 180 : h(q, 1) * 6.2832;
            double vf = v * (0.3 + 0.7 * h(q, 2));
            double yf = up * (0.3 + 0.7 * h(q, 3)) * t - gEle * t * t;
            // A block that has fallen more than 0.4 below p is dropped, but only after t = 4.
            if (yf < -0.4 && t > 4) continue;
            double radF = vf * t + rr * h(q, 4);
            double s = tam * (0.5 + 1.1 * h(q, 8)) * Math.min(1, (vida - t) / 8);
            Vec3 pp = v(p.f_82479_ + Math.cos(ang) * radF, p.f_82480_ + yf, p.f_82481_ + Math.sin(ang) * radF);
            if (!c.livre(pp, s)) continue;
            // The block kind is floor(h * 3), so 0, 1 or 2; the rotation grows with t while the
            // third angle is a fixed random heading.
            f.bloco((int) Math.floor(h(q, 11) * 3), pp,
                    v(t * 0.25 * (h(q, 5) - 0.5), t * 0.22 * (h(q, 6) - 0.5), h(q, 7) * 6),
                    s, 1);
        }
    }

    /** riscos — traços de velocidade atrás do ponto, na direção dada ou na do seu movimento. */
    private static void riscos(FxDado b, FxContexto c, FxSaida f, Ponto ref, Vec3 p, double sem) {
        double r = c.r();
        double nf = b.n("k", 1, r);
        Vec3 adir = b.v("dir");
        // Without "dir" the streaks follow the point's motion: below a speed of 0.2 nothing is
        // drawn, and strength ramps with sat((vm - 0.28) * 2), so 0.5 gives 0.44 and 0.78 or more
        // full strength. Between 0.2 and 0.28 the factor is 0 and the later check returns.
        if (adir == null) {
            Vec3 vel = ref == null ? Vec3.f_82478_ : c.velocidade(ref);
            double vm = vel.m_82553_();
            if (vm < 0.2) return;
            nf *= sat((vm - 0.28) * 2);
            adir = vel.m_82490_(1 / vm);
        }
        if (nf <= 0.01) return;
        double L = b.n("L", 2.2, r), r0 = b.n("r0", 0.35, r), r1 = b.n("r1", 0.9, r);
        double larg = b.n("larg", 0.04, r), alfaMax = b.n("alfa", 0.5, r);
        int n = quantos(b, c, 14);
        // Positions are re-hashed each time floor(r * 0.75) steps, so streaks jump to new spots
        // about every 1.33 units of r instead of moving smoothly.
        int tick = (int) Math.floor(r * 0.75);
        Vec3[] ey = eixos(adir, 0);
        float[] cor = b.cor("cor", 0x80CCFF);
        for (int i = 0; i < n; i++) {
            double q = i + tick * 31 + sem * 7;
            double ang = h(q, 61) * 6.2832, rad = r0 + r1 * h(q, 62);
            // Each streak starts 0.3..(0.3 + L) behind p along the direction and extends a further
            // 0.3 L..L backwards; alpha goes from full at the front to zero at the tail.
            double zOff = -0.3 - L * h(q, 63), len = L * (0.3 + 0.7 * h(q, 64));
            Vec3 base = p.m_82549_(ey[0].m_82490_(Math.cos(ang) * rad)).m_82549_(ey[1].m_82490_(Math.sin(ang) * rad));
            Vec3 a = base.m_82549_(adir.m_82490_(zOff)), b2 = base.m_82549_(adir.m_82490_(zOff - len));
            linha(f, a, b2, larg * (0.5 + h(q, 65)), alfaMax * nf, 0, cor, false);
        }
    }

    /** raiosLuz — raios de luz que crescem do ponto para fora, podendo girar. */
    private static void raiosLuz(FxDado b, FxContexto c, FxSaida f, Vec3 p, double t, double sem) {
        // Rays do not depend on a lifetime; strength comes only from "k", and values of 0.01 or
        // less draw nothing.
        double r = c.r(), nf = b.n("k", 0.4, r);
        double comp = b.n("comp", 4, r), larg = b.n("larg", 0.5, r);
        double giro = b.n("gira", 0, r), r0 = b.n("r0", 0.3, r);
        if (nf <= 0.01) return;
        float[] cor = b.cor("cor", 0x66B8FF);
            int n = quantos(b, c, 14);
            for (int i = 0; i < n; i++) {
                double q = i + 40 + sem;
                double ang = h(q, 1) * 6.28 + giro * t;
                // tilt spans -0.42..0.78 before normalising, so more rays point upward than
                // downward.
                double tilt = (h(q, 2) - 0.35) * 1.2;
                Vec3 dv = norm(v(Math.cos(ang), tilt, Math.sin(ang)));
                // Length eases to its full comp * (0.4..1) over the first 9 units of t; width
                // tapers from larg * (0.4..1.4) to larg * 0.12 and alpha from nf to 0.
                double grow = comp * (0.4 + 0.6 * h(q, 3)) * eout(sat(t / 9));
                f.fita(new Vec3[]{p.m_82549_(dv.m_82490_(r0)), p.m_82549_(dv.m_82490_(r0 + grow))},
                       new double[]{larg * (0.4 + h(q, 4)), larg * 0.12},
                       new double[]{nf, 0}, cor, false, false);
            }
    }

    /** arcos — arcos elétricos enrolados em volta do eixo a→b. */
    private static void arcos(FxDado b, FxContexto c, FxSaida f) {
        double r = c.r(), nf = b.n("k", 1, r);
        Ponto pa = b.p("a"), pb = b.p("b");
        // Both end points are required; with either missing, or strength 0.01 or less, nothing is
        // drawn.
        if (nf <= 0.01 || pa == null || pb == null) return;
        Vec3 A = c.ponto(pa), B = c.ponto(pb);
        Vec3 d = norm(B.m_82546_(A));
        Vec3[] ey = eixos(d, 0);
        double total = B.m_82554_(A);
        double thick = b.n("raio", 0.16, r);
        float[] cor = b.cor("cor", 0x339EFF);
        int seg = quantos(b, c, 12);
        // Each arc has N + 1 = 10 points.
        int N = 9;
        for (int k = 0; k < seg; k++) {
            // The key depends on floor(r * 1.2), so every arc re-randomises its start, span and
            // twist in steps instead of moving smoothly, which gives the flicker.
            double q = Math.floor(r * 1.2) * 13 + k * 31;
            double a0 = h(q, 4) * 6.28;
            double amp = 1.0 + 1.9 * h(q, 6);
            double st = 0.75 * h(q, 5);
            double L = 0.1 + 0.22 * h(q, 9);
            Vec3[] pts = new Vec3[N + 1];
            for (int u = 0; u <= N; u++) {
                double fac = u / (double) N;
                double ang = a0 + amp * fac;
                double salt = h(q + u, 8) - 0.5;
                double rad = thick + 0.035 * Math.sin(fac * 3.14) + salt * 0.05;
                // Along the axis each arc starts at st + 0.12 (0.12..0.87 of the distance) and
                // covers a further L (0.1..0.32), while winding amp (1..2.9) radians around it.
                Vec3 spine = A.m_82549_(d.m_82490_(total * (st + L * fac + 0.12)));
                pts[u] = spine.m_82549_(ey[0].m_82490_(Math.cos(ang) * rad))
                              .m_82549_(ey[1].m_82490_(Math.sin(ang) * rad));
            }
            // Later arcs fade first: nf = 1 keeps arc 12 at 2.4 - 1.44 = 0.96, while nf = 0.25
            // gives 0.6 - 0.12 k and hides arcs from k = 5 on.
            double alfa = sat((nf * 2.4 - k * 0.12));
            f.fita(pts, um(0.03), um(0.55 * alfa), cor, false, false);
            // The wide coloured pass and the thin white core reuse the same point array.
            f.fita(pts, um(0.007), um(0.9 * alfa), BRANCO, false, true);
        }
    }

    /** suga — traços que espiralam de {@code r0} para dentro, até {@code rm} do ponto. */
    private static void suga(FxDado b, FxContexto c, FxSaida f, Vec3 p, double tau, double sem) {
        double r = c.r(), nf = b.n("k", 1, r);
        if (nf <= 0.01) return;
        double vel = b.n("vel", 1, r), r0 = b.n("r0", 2, r), rm = b.n("rm", 0.2, r);
        double larg = b.n("larg", 0.022, r);
        float[] cor = b.cor("cor", 0x66CCFF);
        int n = quantos(b, c, 40);
        for (int i = 0; i < n; i++) {
            double q = 600 + sem;
            // u runs 0..1 and wraps; each streak loops at a speed of (0.7..1.2) * vel in tau. Note
            // that i is the first hash argument and the offset q the second.
            double u = (tau * (0.7 + 0.5 * h(i, 1 + q)) * vel + h(i, 2 + q)) % 1;
            double ang = h(i, 3 + q) * 6.28;
            double ph = Math.acos(2 * h(i, 4 + q) - 1);
            // Radius drops from r0 * (0.5..1.5) + rm at u = 0 to rm at u = 1, while alpha grows
            // with u, so streaks brighten as they close in.
            double rd = (1 - u) * r0 * (0.5 + h(i, 5 + q)) + rm;
            // The angle gains 1.4 * (1 - u) as the streak falls, making the inward path a spiral;
            // the tail trails 0.12 rad behind at 0.9 of the radius.
            double a1 = ang + 1.4 * (1 - u), a2 = a1 - 0.12;
            Vec3 d1 = v(Math.sin(ph) * Math.cos(a1), Math.cos(ph), Math.sin(ph) * Math.sin(a1));
            Vec3 d2 = v(Math.sin(ph) * Math.cos(a2), Math.cos(ph), Math.sin(ph) * Math.sin(a2));
            double alfa = 0.8 * u * nf;
            linha(f, p.m_82549_(d1.m_82490_(rd)), p.m_82549_(d2.m_82490_(rd * 0.9)),
                  larg * (0.6 + 0.8 * h(i, 6 + q)), alfa, alfa, cor, false);
        }
    }

    /** explosão grande — raios de clarão, fumaça em três camadas (rente ao chão, bola, coluna),
     * aro no chão, anel de poeira, cacos, brasas subindo e brilho. */
    private static void explosao(FxDado b, FxContexto c, FxSaida f, Vec3 p, double t) {
        // The latest smoke puff ends before t = 110: the ball layer starts by 12 and lives at most
        // 78 * 1.25 = 97.5, ending by 109.5.
        if (t > 110) return;
        double r = c.r();
        double R = b.n("R", 6, r), chao = b.n("chao", 0, r);
        double det = c.det(), cacos = b.n("cacos", 1, r), fumo = b.n("fumo", 1, r);
        float[] cor = b.cor("cor", 0x52B8FF);
        float[] fmEsc = b.cor("fumoEscuro", 0x3A4258), fmCla = b.cor("fumoClaro", 0x93A0B8);
        float[] po = b.cor("po", TERRA);
        // Rays fade in over 2 units of t and out between t = 8 and 20.
        double a = sat(t / 2) * sat((20 - t) / 12);
        // The bound is compared as a double, so det 0.5 gives 8 rays.
        if (a > 0) for (int i = 0; i < 16 * det; i++) { double q = i + 40;
            double an = h(q, 1) * 6.28, el = (h(q, 2) - 0.35) * 1.2;
            Vec3 d = norm(v(Math.cos(an), el, Math.sin(an)));
            double L = R * (1.2 + 2.2 * h(q, 3)) * eout(sat(t / 9));
            f.fita(new Vec3[]{p.m_82549_(d.m_82490_(R * 0.3)), p.m_82549_(d.m_82490_(L))},
                    new double[]{0.42 * R * 0.4 * (0.4 + h(q, 4)), 0.05 * R * 0.4 * (0.4 + h(q, 4))},
                    new double[]{0.4 * a, 0}, cor, false, false); }
        int ns = (int) Math.round(112 * det * fumo);
        for (int i = 0; i < ns; i++) { double q = i + 900;
            // The first 42% of the puffs form the ground layer, the next 36% the ball, the rest
            // the column; with ns = 112 that is 48, 40 and 24 puffs.
            int layer = i < ns * 0.42 ? 0 : i < ns * 0.78 ? 1 : 2;
            // Each layer starts later (1..5, 3..12, 8..24) and gets a different lifetime scaled by
            // 0.75..1.25 per puff.
            double delay = layer == 0 ? 1 + h(q, 1) * 4 : layer == 1 ? 3 + h(q, 1) * 9 : 8 + h(q, 1) * 16;
            double life = layer == 0 ? 62 : layer == 1 ? 78 : 66;
            double lt = t - delay;
            if (lt < 0) continue; double lr = lt / (life * (0.75 + 0.5 * h(q, 9))); if (lr >= 1) continue;
            // 2.39996 rad steps the angle so consecutive puffs do not line up; e eases the spread,
            // faster for the ground layer.
            double th = (i + h(q, 2)) * 2.39996, e = 1 - Math.exp(-lt * (layer == 0 ? 0.11 : 0.085));
            Vec3 fp; double fs;
            if (layer == 0) {
                double rd = R * (0.35 + 1.3 * e * (0.5 + 0.5 * h(q, 3)));
                fp = v(p.f_82479_ + Math.cos(th) * rd, chao + R * (0.1 + 0.22 * h(q, 4)) + lt * 0.006 * R, p.f_82481_ + Math.sin(th) * rd);
                fs = R * (0.11 + 0.17 * e) * (0.6 + 0.8 * h(q, 5));
            } else if (layer == 1) {
                double el = Math.acos(1 - 1.6 * h(q, 6));
                double rd = R * (0.3 + 0.75 * e * (0.7 + 0.3 * h(q, 3)));
                fp = v(p.f_82479_ + Math.sin(el) * Math.cos(th) * rd, p.f_82480_ + Math.cos(el) * rd * 0.85 + lt * 0.02 * R, p.f_82481_ + Math.sin(el) * Math.sin(th) * rd);
                fs = R * (0.15 + 0.2 * e) * (0.6 + 0.8 * h(q, 5));
            } else {
                double rd = R * (0.15 + 0.45 * h(q, 3)) * (0.6 + 0.4 * e);
                fp = v(p.f_82479_ + Math.cos(th) * rd, p.f_82480_ + R * (0.2 + 1.5 * e * (0.4 + 0.6 * h(q, 6))) + lt * 0.028 * R, p.f_82481_ + Math.sin(th) * rd);
                fs = R * (0.12 + 0.18 * e) * (0.6 + 0.8 * h(q, 5));
            }
            double dark = h(q, 7);
            double ember = layer == 0 ? 0.4 + 0.4 * h(q, 10) : layer == 1 ? 0.2 * h(q, 10) : 0;
            double warm = 0.55 + 0.4 * dark;
            // Size grows in over the first 2 units of a puff's life. The colour blends dark and
            // light smoke by dark, then moves toward the po colour scaled by warm by ember, which
            // is strongest in the ground layer and zero in the column.
            f.fumo(fp, fs * Math.min(1, lt * 0.45 + 0.15),
                   new float[]{(float) lerp(lerp(fmEsc[0], fmCla[0], dark), po[0] * warm, ember),
                               (float) lerp(lerp(fmEsc[1], fmCla[1], dark), po[1] * warm, ember),
                               (float) lerp(lerp(fmEsc[2], fmCla[2], dark), po[2] * warm, ember)}, cor,
                   sat(1 - lt / (layer == 1 ? 34 : layer == 2 ? 24 : 16)), h(q, 8) * 40 + i, sat((lr - 0.22) / 0.78));
        }
        // The ground ring runs only while t < 22, widening to R * 3.9 as it thins and fades.
        if (t < 22) {
            double cg = sat(t / 18);
            double rr = R * (0.5 + 3.4 * eout(cg));
            circulo(f, v(p.f_82479_, chao + 0.12, p.f_82481_), v(0, 1, 0), rr, 56, 0.5 * (1 - cg) + 0.08, 0.55 * (1 - cg), cor, false);
        }
        // A dust ring at floor height with a fixed seed of 5 and a life of 34.
        anelDe(c, f, v(p.f_82479_, chao, p.f_82481_), t, 34, R * 0.5, R * 3.6, (int) Math.round(70 * det), R * 0.5, R * 0.42, 0.5, 5, po, false);
        if (cacos > 0) {
            // Two shard bursts of white, shape 0 and shape 5, with different seeds; cacos scales
            // their counts and 0 turns them off.
            estouroDe(c, f, p, t, (int) Math.round(70 * det * cacos), R * 2.8, 0, R * 0.14, 0.1, 0.006, 21, 70);
            estouroDe(c, f, p, t, (int) Math.round(40 * det * cacos), R * 2.2, 5, R * 0.1, 0.12, 0.006, 23, 60);
        }
        for (int i = 0; i < 120 * det; i++) { double q = i + 300;
            // Embers appear between t = 6 and 36 and each lives 30..60; they climb up to 2.2 R
            // while turning by up to 1.2 rad, and their alpha is sin(π lr), peaking halfway.
            double lt = t - 6 - 30 * h(q, 1); if (lt < 0) continue; double lr = lt / (30 + 30 * h(q, 2)); if (lr >= 1) continue;
            double th = h(q, 3) * 6.28, rd = R * (0.2 + 1.6 * h(q, 4));
            f.ponto(v(p.f_82479_ + Math.cos(th + lr * 1.2) * rd, chao + R * 0.2 + R * 2.2 * lr * (0.5 + h(q, 5)), p.f_82481_ + Math.sin(th + lr * 1.2) * rd),
                    cor, 0.8 * Math.sin(lr * 3.14), 0.02 * R * (0.5 + h(q, 6))); }
        // The flash ramps in over 1.5 units of t and is gone by t = 26.
        double fa = sat(t / 1.5) * sat((26 - t) / 18);
        if (fa > 0) { f.brilho(p, R * 4.2, R * 4.2, 0, cor, 0.42 * fa); f.brilho(p, R * 2.0, R * 2.0, 0, BRANCO, 0.3 * fa); }
    }

    /** estouroDe — cacos brancos lançados em esfera, com contagem, raio, forma, tamanho, velocidade,
     * gravidade, semente e vida dados. */
    private static void estouroDe(FxContexto c, FxSaida f, Vec3 p, double t, int n, double R,
            int forma, double tam, double vel, double g, double semente, double vida) {
        for (int i = 0; i < n; i++) {
            // Same motion as estouro without dir, vx, longe or luz; all shards are white at full
            // alpha, and vida must be positive because it divides the shrink term.
            double q = i + semente * 71, sp = R * (0.3 + 0.7 * h(q, 3)) * (1 - Math.exp(-t * vel));
            double prog = sat((vida - t) / (vida * 0.35));
            double s = tam * (0.35 + 1.1 * h(q, 4) * h(q, 4)) * prog, spin = t * (0.06 + 0.16 * h(q, 5)) + h(q, 6) * 6;
            Vec3 d = esfera(h(q, 1), h(q, 2));
            Vec3 pp = v(p.f_82479_ + d.f_82479_ * sp, p.f_82480_ + d.f_82480_ * sp - g * t * t, p.f_82481_ + d.f_82481_ * sp);
            if (s < 0.004 || !c.livre(pp, s)) continue;
            Vec3[] e = eixos(v(Math.sin(spin + h(q, 7) * 6), Math.cos(spin * 0.8 + h(q, 8) * 6), Math.sin(spin * 0.6 + h(q, 9) * 6)), h(q, 10) * 6);
            f.caco(pp, e[0].m_82490_(s), e[1].m_82490_(s * (0.6 + 0.6 * h(q, 11))), forma, h(q, 12) * 40 + i, 1, 1, BRANCO, null);
        }
    }

    /** ponto na superfície da esfera de raio {@code R} centrada em {@code pc}, na latitude/longitude dadas. */
    private static Vec3 naEsfera(Vec3 pc, double R, double lat, double lon) {
        // lat is measured up from the plane through pc (π/2 is the top) and lon turns around the
        // vertical axis.
        return pc.m_82520_(Math.cos(lat) * Math.cos(lon) * R, Math.sin(lat) * R, Math.cos(lat) * Math.sin(lon) * R);
    }

    /** círculo fechado de {@code n} pontos num plano com normal {@code nrm}, centrado em {@code cent}. */
    private static void circulo(FxSaida f, Vec3 cent, Vec3 nrm, double rad, int n, double grossa, double alfa, float[] cor, boolean branco) {
        Vec3[] e = eixos(nrm, 0);
        // n points spaced evenly over a full turn; the true flag passed to fita closes the loop,
        // which linha leaves open.
        Vec3[] pts = new Vec3[n];
        for (int s = 0; s < n; s++) {
            double a = s / (double) n * 6.2832;
            pts[s] = cent.m_82549_(e[0].m_82490_(Math.cos(a) * rad)).m_82549_(e[1].m_82490_(Math.sin(a) * rad));
        }
        f.fita(pts, um(grossa), um(alfa), cor, true, branco);
    }

    /** chuva — gotas em traços finos que caem em volta da câmera. */
    private static void chuva(FxDado b, FxContexto c, FxSaida f, double tau) {
        double r = c.r(), nf = b.n("k", 1, r), vel = b.n("vel", 9, r);
        // The rain box is centred 3.5 ahead of the camera along c.olha(), so it stays in view as
        // the camera turns.
        Vec3 cam = c.cam().m_82549_(c.olha().m_82490_(3.5));
        float[] cor = b.cor("cor", 0xBFE6FF);
        int n = quantos(b, c, 80);
        for (int i = 0; i < n; i++) {
            int q = i + 140;
            double cx = cam.f_82479_ - 5 + 10 * h(q, 1), cz = cam.f_82481_ - 4 + 8 * h(q, 3);
            // Each drop falls at vel * (0.8..1.2) and wraps through a 5-high band from 2.4 below
            // to 2.6 above the box centre, so drops never run out.
            double y = mod(cam.f_82480_ - 2 + 5 * h(q, 2) - tau * vel * (0.8 + 0.4 * h(q, 4)), 5) + cam.f_82480_ - 2.4;
            linha(f, v(cx, y, cz), v(cx - 0.12, y - 0.55, cz), 0.012, 0.32 * nf, 0.32 * nf, cor, false);
        }
    }

    /** neve — flocos suaves que caem em volta da câmera. */
    private static void neve(FxDado b, FxContexto c, FxSaida f, double tau) {
        double r = c.r(), nf = b.n("k", 1, r);
        Vec3 cam = c.cam().m_82549_(c.olha().m_82490_(3.5));
        float[] cor = b.cor("cor", 0xFFFFFF);
        int n = quantos(b, c, 170);
        for (int i = 0; i < n; i++) {
            int q = i + 200;
            // Flakes fall through an 8-high band wrapped by mod and spread over a 12 by 12 area
            // around the box centre.
            double dn = mod(h(q, 2) * 8 - tau * (0.8 + h(q, 4)), 8);
            f.ponto(v(cam.f_82479_ - 6 + 12 * h(q, 1), cam.f_82480_ - 3.5 + dn, cam.f_82481_ - 6 + 12 * h(q, 3)),
                    cor, 0.5 * h(q, 5) * nf, 0.02 + 0.035 * h(q, 6));
        }
    }

    // ======================= chão e poeira =======================

    /** areia — poeira que corre rente ao chão + grãos claros suspensos em volta. */
    private static void areia(FxDado b, FxContexto c, FxSaida f, Vec3 p, double tau, double sem) {
        double r = c.r(), nf = b.n("k", 1, r), area = b.n("area", 10, r), vel = b.n("vel", 3, r);
        float[] escuro = b.cor("cor", 0xE0A060), claro = b.cor("grao", 0xFFBF66);
        int n = quantos(b, c, 46);
        for (int i = 0; i < n; i++) {
            double q = i + 70 + sem;
            double ox = p.f_82479_ + area * (h(q, 1) - 0.5) * 2, oz = p.f_82481_ + area * 0.9 * (h(q, 2) - 0.5) * 2;
            // Dust wisps slide along the first horizontal axis, wrapped into [-4, 4) around their
            // own spot, so the flow repeats without gaps.
            f.sopro(v(ox + mod(tau * vel + h(q, 3) * 8, 8) - 4, p.f_82480_ + 0.1 + 0.3 * h(q, 4), oz),
                    1.0 + 1.6 * h(q, 5), escuro, 0.1 * nf, h(q, 6) * 6, h(q, 7) * 9, p.f_82480_ - 0.3, 0.4);
        }
        // The grain count is 110 * det and does not use the "n" entry.
        int ng = (int) Math.round(110 * c.det());
        for (int i = 0; i < ng; i++) {
            double q = i + 90 + sem;
            f.ponto(v(p.f_82479_ + area * 1.2 * (h(q, 1) - 0.5) * 2, p.f_82480_ + 0.1 + 4.0 * h(q, 2), p.f_82481_ + area * 0.9 * (h(q, 3) - 0.5) * 2),
                    claro, 0.45 * h(q, 4) * nf, 0.014 + 0.02 * h(q, 5));
        }
    }

    /** respingo — sopros que se abrem do ponto do impacto + gotas claras que saltam e caem. */
    private static void respingo(FxDado b, FxContexto c, FxSaida f, Vec3 p, double t, double sem) {
        // Puffs live 18..36, and nothing is drawn after t = 34.
        if (t > 34) return;
        double r = c.r(), nf = b.n("k", 1, r);
        float[] escuro = b.cor("cor", 0xB8D6E0), luz = b.cor("luz", 0xCCF2FF);
        int n = quantos(b, c, 46);
        for (int i = 0; i < n; i++) {
            // The seed enters through (20 + sem) * 57, so the key spacing differs from jato even
            // though the offset 2000 is the same.
            double q = i + (20 + sem) * 57 + 2000;
            double life = 30 * (0.6 + 0.6 * h(q, 8)); if (t >= life) continue;
            double el = h(q, 1) * 6.2832, wd = 0.16 * nf * (0.25 + 0.75 * h(q, 2)) * t * (1 - 0.45 * (t / life)),
                   wy = 0.3 * nf * (0.2 + 0.8 * h(q, 3)) * t - 0.011 * t * t, sz = 0.46 * (0.5 + 0.9 * h(q, 4)) * (0.6 + 1.1 * (t / life));
            f.sopro(v(p.f_82479_ + Math.cos(el) * wd + (h(q, 5) - 0.5) * 0.5, p.f_82480_ + Math.max(0, wy) + (h(q, 9) - 0.3) * 0.1, p.f_82481_ + Math.sin(el) * wd + (h(q, 6) - 0.5) * 0.5),
                    sz, escuro, 0.5 * Math.min(1, t * 0.5) * (1 - t / life), h(q, 7) * 6.28, h(q, 6) * 9, p.f_82480_ - 0.6, sz * 0.3);
        }
        int nspl = (int) Math.round(40 * c.det());
        for (int i = 0; i < nspl; i++) {
            double q = i + sem;
            double an = h(q, 111) * 6.28, sp = 0.14 * nf * (0.4 + h(q, 112)), vy = 0.05 + 0.34 * nf * (0.3 + 0.7 * h(q, 113)) * t - 0.013 * t * t;
            // Droplets rise and fall under -0.013 t² and are emitted only while their height
            // offset stays above -0.2.
            if (vy > -0.2) f.ponto(v(p.f_82479_ + Math.cos(an) * sp * t, p.f_82480_ + vy, p.f_82481_ + Math.sin(an) * sp * t), luz, 0.6 * h(q, 114), 0.02 + 0.03 * h(q, 115));
        }
    }

    /** esteira — poeira levantada dos dois lados ao longo de um trilho percorrido no tempo. */
    private static void esteira(FxDado b, FxContexto c, FxSaida f, double t, double sem) {
        double r = c.r(), sz = b.n("tam", 0.28, r), alfaU = b.n("alfa", 0.42, r), spread = b.n("espalha", 0.16, r);
        double[] trilho = b.lista("trilho");
        // The trail needs at least two keyframes of four numbers each.
        if (trilho == null || trilho.length < 8) return;
        float[] cor = b.cor("cor", TERRA);
        // smear = r % 0.5, so frac = r - smear - k * 0.5 lands on multiples of 0.5: puffs belong
        // to fixed trail times and age in place rather than sliding along with r. Example: r =
        // 12.3, de = 10 gives frac 12.0, 11.5, … 10.0, five emissions.
        double smear = r % 0.5;
        int perTick = quantos(b, c, 26);
        for (int k = 0; k < perTick; k++) {
            double back = k * 0.5;
            double frac = r - smear - back;
            // Emissions stop at the first trail time before de; perTick also caps how far back
            // they go.
            if (frac < b.de) break;
            Vec3 cx = trilho(trilho, frac);
            double ago = (r - frac) * 1.2;
            // A "nivel" entry fixes the height; otherwise it follows c.piso under each trail
            // point.
            double sh = b.tem("nivel") ? b.n("nivel", 0, r) : c.piso(cx.f_82479_, cx.f_82481_);
            for (int side = -1; side <= 1; side += 2) {
                double q = Math.floor(frac * 2) + side * 50 + sem;
                // One puff on each side: it spreads out by spread * ago, rises then sinks with
                // -0.004 ago², grows, and fades to zero once ago reaches 15, 12.5 units after its
                // trail time.
                f.sopro(v(cx.f_82479_ + (h(q, 1) - 0.5) * 0.4, sh + 0.02 + 0.1 * ago * h(q, 2) - 0.004 * ago * ago,
                        cx.f_82481_ + side * spread * ago * h(q, 3)),
                        sz + 0.06 * ago, cor, alfaU * sat(1 - ago / 15), h(q, 4) * 6, h(q, 5) * 9, sh - 0.4, 0.2);
            }
        }
    }

    /** Posição no trilho {t0,x0,y0,z0, t1,x1,y1,z1, …} no tempo {@code s}, interpolada linearmente. */
    static Vec3 trilho(double[] loop, double s) {
        // Before the first time the first position is returned, and after the last time the last
        // position. The array is read in groups of four, so its length must be a multiple of four.
        if (s <= loop[0]) return v(loop[1], loop[2], loop[3]);
        for (int k = 4; k < loop.length; k += 4) {
            if (s <= loop[k]) {
                // Equal neighbouring times are guarded by 1e-6 instead of dividing by zero.
                // Example {0,0,0,0, 10,10,0,0} at s = 2.5: u = 0.25, position (2.5, 0, 0).
                double u = (s - loop[k - 4]) / Math.max(1e-6, loop[k] - loop[k - 4]);
                return v(lerp(loop[k - 3], loop[k + 1], u), lerp(loop[k - 2], loop[k + 2], u), lerp(loop[k - 1], loop[k + 3], u));
            }
        }
        int last = loop.length;
        return v(loop[last - 3], loop[last - 2], loop[last - 1]);
    }

    /** brasas — pontinhos quentes que sobem em volta do ponto e se apagam. */
    private static void brasas(FxDado b, FxContexto c, FxSaida f, Vec3 p, double tau, double sem) {
        double r = c.r(), nf = b.n("k", 1, r), area = b.n("area", 5, r), alt = b.n("alt", 4.5, r);
        double tam = b.n("tam", 0.02, r), vel = b.n("vel", 1, r);
        float[] cor = b.cor("cor", 0xFF9933);
        int n = quantos(b, c, 90);
        for (int i = 0; i < n; i++) {
            double q = i + 230 + sem;
            // lr loops 0..1 per ember; height is lr * alt and alpha sin(π lr), so embers brighten
            // as they rise and fade before they wrap back to the bottom.
            double life = 1, lr = mod(tau * vel * (0.4 + 0.6 * h(q, 4)) + h(q, 5), life);
            f.ponto(v(p.f_82479_ - area + area * 2 * h(q, 1) + Math.sin(tau * 3 + i) * 0.2,
                    p.f_82480_ + lr * alt, p.f_82481_ - area + area * 2 * h(q, 3)),
                    cor, 0.9 * Math.sin(lr * 3.14) * nf, tam * (1 + 2 * h(q, 7)));
        }
    }

    /** fendas no chão — riscos incandescentes que irradiam do ponto pelo piso. */
    private static void fendas(FxDado b, FxContexto c, FxSaida f, Vec3 p, double t, double sem) {
        double r = c.r(), R = b.n("raio", 3.6, r), vel = b.n("vel", 8, r);
        // Strength fades over the last 25 units before vida and the method returns once it drops
        // to 0.01 or below.
        double nf = b.n("k", 1, r) * sat((b.n("vida", 40, r) - t) / 25);
        double larg = b.n("larg", 0.26, r);
        if (nf <= 0.01) return;
        float[] cor = b.cor("cor", 0xFF6614), luz = b.cor("luz", 0xFFCC66);
        int n = quantos(b, c, 16);
        for (int i = 0; i < n; i++) {
            // Cracks are spaced evenly around p, shifted by 0.3 rad and jittered by up to ±0.25
            // rad.
            double an = (double) i / n * 6.28 + 0.3 + (h(i + sem, 3) - 0.5) * 0.5;
            // Each crack grows to its full length R * (0.6..1.3) over vel units of t.
            double len = R * sat(t / vel) * (0.6 + 0.7 * h(i + sem, 8));
            int m = 5; Vec3[] pts = new Vec3[m]; double[] wd = new double[m], ld = new double[m];
            for (int j = 0; j < m; j++) {
                double fr = (double) j / (m - 1), d = len * fr;
                // The first point gets no wobble so every crack starts exactly at p; later points
                // wander up to ±0.15 times how far along they are.
                double wobX = (j == 0 ? 0 : (h(i * 7 + j + sem, 5) - 0.5) * 0.3 * fr);
                double wobZ = (j == 0 ? 0 : (h(i * 7 + j + sem, 6) - 0.5) * 0.3 * fr);
                double px = p.f_82479_ + Math.cos(an) * d + wobX, pz = p.f_82481_ + Math.sin(an) * d + wobZ;
                pts[j] = v(px, c.piso(px, pz) + 0.06, pz);
                // Width tapers to a quarter at the tip, and the bright core is one fifth of it.
                wd[j] = larg * (1 - 0.75 * fr); ld[j] = wd[j] * 0.2;
            }
            f.fita(pts, wd, um(0.6 * nf), cor, false, false);
            f.fita(pts, ld, um(0.9 * nf), luz, false, true);
        }
    }

    /** aro — anel fino que se expande (uma vez, ou repetindo a cada {@code repete}). */
    private static void aro(FxDado b, FxContexto c, FxSaida f, Vec3 p, double t) {
        double r = c.r(), vida = b.n("vida", 18, r), repete = b.n("repete", 0, r), nf = b.n("k", 0.5, r);
        // With repete > 0 the ring restarts every repete units and u never exceeds 1; otherwise it
        // runs once and returns after vida. Example repete 10 at t = 23: u = 0.3.
        double u = repete > 0 ? mod(t, repete) / repete : t / vida; if (u > 1 || nf <= 0.01) return;
        Vec3 nx = b.v("nx"); double rad = lerp(b.n("r0", 0.4, r), b.n("r1", 4, r), eout(u));
        // A repeating ring rises and falls as sin(π u) (0.81 at u = 0.3), while a single ring
        // fades linearly; only the single ring thins, to 40% of larg.
        double env = repete > 0 ? Math.sin(u * 3.14) : 1 - u, larg = b.n("larg", 0.14, r);
        Vec3 cen = p.m_82520_(0, b.n("sobe", 0, r) * u, 0);
        float[] cor = b.cor("cor", 0x66CCFF);
        circulo(f, cen, nx == null ? v(0, 1, 0) : nx, rad, 48, larg * (repete > 0 ? 1 : 1 - 0.6 * u), nf * env, cor, false);
        // A "miolo" entry above 0 adds a white core at 22% of the width on the same circle.
        if (b.n("miolo", 0, r) > 0) circulo(f, cen, nx == null ? v(0, 1, 0) : nx, rad, 48, larg * 0.22, nf * env, BRANCO, true);
    }

    /** vento — rajada de sopros que correm numa direção pelo chão. */
    private static void vento(FxDado b, FxContexto c, FxSaida f, Vec3 p, double t, double sem) {
        double r = c.r(), vel = b.n("vel", 0.75, r), larg = b.n("larg", 4.5, r), corre = b.n("cauda", 2.5, r);
        double vida = b.n("vida", 26, r), alfa = b.n("alfa", 0.3, r), alt = b.n("alt", 0.9, r);
        // Puffs move along dir (default (1,0,0)); uz is the normalised m_82537_ of that direction
        // with (0,1,0) and spreads them sideways.
        Vec3 dir = b.v("dir"); Vec3 ux = norm(dir == null ? v(1, 0, 0) : dir), uz = norm(ux.m_82537_(v(0, 1, 0)));
        float[] cor = b.cor("cor", TERRA);
        int n = quantos(b, c, 46);
        for (int i = 0; i < n; i++) {
            double q = i + 30 + sem;
            // The front sits at t * vel and puffs trail up to cauda behind it.
            double along = t * vel - corre * h(q, 1);
            double side = (h(q, 2) - 0.5) * larg;
            Vec3 pp = p.m_82549_(ux.m_82490_(along)).m_82549_(uz.m_82490_(side));
            double ground = c.piso(pp.f_82479_, pp.f_82481_);
            // Each puff sits 0.1 to 0.1 + alt above c.piso at its own spot; alpha fades over the
            // 10 units before vida but the method keeps emitting afterwards.
            f.sopro(v(pp.f_82479_, ground + 0.1 + alt * h(q, 3), pp.f_82481_),
                    0.5 + 0.8 * h(q, 4), cor, alfa * sat((vida - t) / 10), h(q, 5) * 6, h(q, 6) * 9, ground, 0.2);
        }
    }

    // ======================= efeitos atmosféricos =======================

    /** neblina de chão — sopros gordos e lentos rente ao piso em volta do ponto. */
    private static void nevoa(FxDado b, FxContexto c, FxSaida f, Vec3 p, double tau, double sem) {
        double r = c.r(), nf = b.n("k", 0.12, r), area = b.n("area", 8, r), sz = b.n("tam", 1.6, r), alt = b.n("alt", 0.5, r);
        float[] cor = b.cor("cor", 0xA8B4CC);
        int n = quantos(b, c, 40);
        for (int i = 0; i < n; i++) {
            double q = i + 1600 + sem;
            // Puffs sway slowly sideways with sin(tau * 0.3 + i) while staying in a square of side
            // 2 * area.
            double x = p.f_82479_ + area * (h(q, 1) - 0.5) * 2 + Math.sin(tau * 0.3 + i) * 0.4;
            double z = p.f_82481_ + area * (h(q, 2) - 0.5) * 2;
            double gy = c.piso(x, z);
            f.sopro(v(x, gy + alt * h(q, 3), z), sz * (0.6 + 0.8 * h(q, 4)), cor, nf * (0.5 + 0.5 * h(q, 5)), h(q, 6) * 6 + tau * 0.1, h(q, 7) * 9, gy - 0.2, 0.3);
        }
    }

    /** pontos — partículas que sobem em volta do ponto, cintilando. */
    private static void pontos(FxDado b, FxContexto c, FxSaida f, Vec3 p, double tau, double sem) {
        double r = c.r(), nf = b.n("k", 0.7, r), area = b.n("area", 6, r), alt = b.n("alt", 6, r), sz = b.n("tam", 0.03, r);
        double vel = b.n("sobe", 0.3, r); float[] cor = b.cor("cor", AZUL);
        int n = quantos(b, c, 60);
        for (int i = 0; i < n; i++) {
            double q = i + 1700 + sem;
            // Height climbs with tau and wraps within [0, alt); brightness twinkles at sin(tau * 5
            // + i).
            double h01 = mod(h(q, 3) * alt + tau * vel * (0.5 + h(q, 4)), alt);
            f.ponto(v(p.f_82479_ + area * (h(q, 1) - 0.5) * 2 + Math.sin(tau + i) * 0.1, p.f_82480_ + h01, p.f_82481_ + area * (h(q, 2) - 0.5) * 2),
                    cor, nf * (0.4 + 0.6 * h(q, 5)) * (0.6 + 0.4 * Math.sin(tau * 5 + i)), sz * (0.4 + 1.2 * h(q, 6) * h(q, 6)));
        }
    }

    /** fumaça — chumaços lentos que sobem de um ponto, crescem e somem. */
    private static void fumaca(FxDado b, FxContexto c, FxSaida f, Vec3 p, double tau, double sem) {
        double r = c.r(), nf = b.n("k", 0.25, r), area = b.n("area", 0.3, r), alt = b.n("sobe", 0.9, r);
        double sz = b.n("tam", 0.18, r), cresce = b.n("cresce", 0.4, r), vel = b.n("vel", 0.5, r);
        // A strength of 0.004 or less draws nothing.
        if (nf <= 0.004) return;
        float[] cor = b.cor("cor", 0xBFD1E6);
        int n = quantos(b, c, 10);
        for (int i = 0; i < n; i++) {
            double q = i + 1300 + sem;
            // lr loops 0..1: puffs rise to alt, grow from tam to tam + cresce and fade linearly;
            // the floor argument -999 is the value jato uses when no floor is set.
            double life = 1, lr = mod(tau * vel + h(q, 1), life);
            f.sopro(v(p.f_82479_ + (h(q, 2) - 0.5) * area, p.f_82480_ + lr * alt, p.f_82481_ + (h(q, 3) - 0.5) * area),
                    sz + cresce * lr, cor, nf * (1 - lr), h(q, 4) * 6, h(q, 5) * 9, -999, 0.2);
        }
    }

    // ======================= feixes, fitas e cacos =======================

    /** aneisFeixe — anéis que correm ao longo do eixo a→b. */
    private static void aneisFeixe(FxDado b, FxContexto c, FxSaida f, double tau) {
        double r = c.r(), nf = b.n("k", 0.32, r), R = b.n("raio", 0.9, r), larg = b.n("larg", 0.1, r), vel = b.n("vel", 1.4, r);
        Ponto pa = b.p("a"), pb = b.p("b");
        if (pa == null || pb == null || nf <= 0.01) return;
        Vec3 A = c.ponto(pa), B = c.ponto(pb); Vec3 u = norm(B.m_82546_(A));
        double alc = A.m_82554_(B); float[] cor = b.cor("cor", 0x73D9FF);
        // The ring count is b.n("n", 5, r) cast to int and is not scaled by c.det(), unlike
        // quantos.
        int RING = (int) b.n("n", 5, r);
        for (int ri = 0; ri < RING; ri++) {
            // Rings are spaced evenly along the axis and slide with tau, wrapping from b back to
            // a; the radius varies by ±35% with sin(ri * 3).
            double ph = mod((double) ri / RING + tau * vel, 1), rr = R * (1 + 0.35 * Math.sin(ri * 3));
            Vec3 cc = A.m_82549_(u.m_82490_(ph * alc));
            circulo(f, cc, u, rr, 36, larg, nf, cor, false);
        }
    }

    /** espiral — traços curtos que giram em volta do eixo a→b enquanto correm por ele. */
    private static void espiral(FxDado b, FxContexto c, FxSaida f, double tau, double sem) {
        double r = c.r(), nf = b.n("k", 0.42, r), R = b.n("raio", 0.55, r), off = b.n("abre", 0.75, r);
        double larg = b.n("larg", 0.04, r);
        Ponto pa = b.p("a"), pb = b.p("b");
        if (pa == null || pb == null || nf <= 0.01) return;
        Vec3 A = c.ponto(pa), B = c.ponto(pb); Vec3 u = norm(B.m_82546_(A)); Vec3[] ey = eixos(u, 0);
        double alc = A.m_82554_(B); float[] cor = b.cor("cor", 0x59CCFF);
        int n = quantos(b, c, 44);
        for (int i = 0; i < n; i++) {
            double q = i + sem;
            // su here is a local distance along the axis that wraps over the axis length, not the
            // smoothstep helper.
            double ph = h(q, 741) * 6.28 + tau * 4, rr = R + off * h(q, 742), su = mod(h(q, 743) + tau * 2.2, 1) * alc;
            double lag = 0.6 + 1.6 * h(q, 744), yph = nf * h(q, 745);
            // Each streak spans lag along the axis and 0.25 rad around it, so it points along the
            // spiral.
            linha(f, A.m_82549_(u.m_82490_(su)).m_82549_(ey[0].m_82490_(Math.cos(ph) * rr)).m_82549_(ey[1].m_82490_(Math.sin(ph) * rr)),
                  A.m_82549_(u.m_82490_(su + lag)).m_82549_(ey[0].m_82490_(Math.cos(ph + 0.25) * rr)).m_82549_(ey[1].m_82490_(Math.sin(ph + 0.25) * rr)),
                  larg, yph, yph, cor, false);
        }
    }

    /** frente — brilho na ponta b com raios abertos voltados para trás. */
    private static void frente(FxDado b, FxContexto c, FxSaida f) {
        double r = c.r(), nf = b.n("k", 1, r), tm = b.n("tam", 1, r);
        Ponto pa = b.p("a"), pb = b.p("b");
        if (pa == null || pb == null || nf <= 0.01) return;
        Vec3 A = c.ponto(pa), B = c.ponto(pb); Vec3 u = norm(B.m_82546_(A)); Vec3[] ey = eixos(u, 0);
        float[] cor = b.cor("cor", 0x73D1FF);
        // The glow sits at point b, not at a.
        f.brilho(B, 2.2 * tm, 2.2 * tm, 0, cor, 0.36 * nf);
        int RAYS = quantos(b, c, 20);
        for (int ri = 0; ri < RAYS; ri++) {
            // Ray layout re-hashes at each whole value of r.
            double q = ri + Math.floor(r) * 3;
            double ang = h(q, 801) * 6.28, len = 0.5 + 1.2 * h(q, 802);
            Vec3 rd = ey[0].m_82490_(Math.cos(ang)).m_82549_(ey[1].m_82490_(Math.sin(ang)));
            // Each ray starts 0.35 tm out from b and is pulled back by half its length along the
            // a→b direction, so the rays sweep behind the tip.
            linha(f, B.m_82549_(rd.m_82490_(0.35 * tm)), B.m_82549_(rd.m_82490_(len * tm)).m_82549_(u.m_82490_(-0.5 * len * tm)),
                  0.06 * tm, 0.5 * nf, 0.5 * nf, cor, false);
        }
    }

    /** fita — fita curva pelos pontos {@code pts} (trecho u0..u1), com casca e miolo claro. */
    private static void fita(FxDado b, FxContexto c, FxSaida f) {
        double r = c.r(), nf = b.n("k", 0.8, r);
        double larg = b.n("larg", 0.1, r), u0 = b.n("u0", 0, r), u1 = b.n("u1", 1, r), miolo = b.n("miolo", 0.25, r);
        double cauda = b.n("ponta", 1, r);   // afinamento das pontas: 0 = largura uniforme
        Ponto[] ps = b.pontos("pts");
        // At least two points, a positive strength and u1 > u0 are required; otherwise nothing is
        // drawn.
        if (ps.length < 2 || nf <= 0.01 || u1 <= u0) return;
        int sub = (int) b.n("sub", 6, r);   // amostras por trecho entre dois pontos
        // (points - 1) * sub + 1 samples; 3 points with sub 6 give 13.
        int totalPts = (ps.length - 1) * sub + 1;
        Vec3[] nos = new Vec3[ps.length];
        for (int pi = 0; pi < ps.length; pi++) nos[pi] = c.ponto(ps[pi]);
        Vec3[] pts = new Vec3[totalPts];
        double[] casca = new double[totalPts], miolos = new double[totalPts], proA = new double[totalPts],
                proB = new double[totalPts];
        for (int pi = 0; pi < totalPts; pi++) {
            // Samples are spread evenly over u0..u1 of the curve, so the ribbon can show only part
            // of the path.
            pts[pi] = curva(nos, u0 + (u1 - u0) * pi / (totalPts - 1));
            // Taper near both ends: with 13 samples and ponta 1 the divisor is 2.34, so sample 0
            // has f2 = 0 (width 25% of larg, alpha 0), sample 1 0.43, and from sample 3 on 1.
            // ponta 0 keeps width and alpha uniform.
            double f2 = cauda > 0 ? Math.min(1, Math.min(pi, totalPts - 1 - pi) / Math.max(1, totalPts * 0.18 * cauda)) : 1;
            casca[pi] = larg * (0.25 + 0.75 * f2);
            miolos[pi] = casca[pi] * miolo;
            proA[pi] = proB[pi] = nf * f2;
        }
        float[] cor = b.cor("cor", 0x66CCFF);
        // "dura" above 0.5 sets the last flag of the outer pass, the one the white cores set to
        // true.
        boolean dura = b.n("dura", 0, r) > 0.5;
        f.fita(pts, casca, proA, cor, false, dura);
        if (miolo > 0) f.fita(pts, miolos, proB, b.cor("luz", 0xF2FAFF), false, true);
    }

    /** Ponto na curva Catmull-Rom que passa por {@code pts}, com {@code t} em [0,1]. */
    static Vec3 curva(Vec3[] pts, double t) {
        // t is clamped, scaled to a segment index and fraction; the index is capped at length - 2
        // so t = 1 ends on the last point with fr = 1.
        double sc = sat(t) * (pts.length - 1);
        int i = Math.min(pts.length - 2, (int) sc);
        double fr = sc - i;
        // Missing neighbours at both ends are replaced by the end points, so the curve still
        // starts and ends on them. At least two points are needed.
        Vec3 p0 = pts[Math.max(0, i - 1)], p1 = pts[i], p2 = pts[i + 1], p3 = pts[Math.min(pts.length - 1, i + 2)];
        return v(cr(p0.f_82479_, p1.f_82479_, p2.f_82479_, p3.f_82479_, fr),
                 cr(p0.f_82480_, p1.f_82480_, p2.f_82480_, p3.f_82480_, fr),
                 cr(p0.f_82481_, p1.f_82481_, p2.f_82481_, p3.f_82481_, fr));
    }

    /** Catmull-Rom escalar entre b e d, com vizinhos a e c. */
    private static double cr(double a, double b, double d, double c, double t) {
        // At t = 0 this gives b and at t = 1 it gives d, so the curve passes through every control
        // point.
        return 0.5 * ((2 * b) + (-a + d) * t + (2 * a - 5 * b + 4 * d - c) * t * t + (-a + 3 * b - 3 * d + c) * t * t * t);
    }

    /** raios miúdos — raios curtos e tortos que saltam do ponto em todas as direções. */
    private static void raiosMiudos(FxDado b, FxContexto c, FxSaida f, Vec3 p, double t, double sem) {
        // Strength fades in over the first 4 units of t.
        double r = c.r(), nf = b.n("k", 1, r) * sat(t / 4), R = b.n("raio", 1.2, r), larg = b.n("larg", 0.05, r);
        if (nf <= 0.01) return;
        float[] cor = b.cor("cor", 0x66BFFF);
        int NS = quantos(b, c, 9);
        for (int k = 0; k < NS; k++) {
            // Bolts re-hash on each step of floor(r * 1.2), giving the crackle.
            double q = Math.floor(r * 1.2) * 11 + k * 7 + sem;
            Vec3 d = esfera(h(q, 1), h(q, 20));
            double rn = R * (0.4 + 0.9 * h(q, 2));
            Vec3[] pts = new Vec3[7];
            double[] casca = new double[7], miolo = new double[7];
            pts[0] = p;
            for (int s = 1; s <= 6; s++) {
                double fr = (double) s / 6;
                // Each of the 6 later points is jittered by up to ±0.07 on each axis around the
                // straight line; point 0 stays on p.
                pts[s] = p.m_82549_(d.m_82490_(rn * fr))
                        .m_82520_((h(q, s + 3) - 0.5) * 0.14, (h(q, s + 9) - 0.5) * 0.14, (h(q, s + 15) - 0.5) * 0.14);
            }
            // Width falls linearly to 1/7 of larg at the last point, with a white core at 24%.
            for (int s = 0; s < 7; s++) { casca[s] = larg * (1.0 - s / 7.0); miolo[s] = larg * 0.24 * (1.0 - s / 7.0); }
            f.fita(pts, casca, um(0.6 * nf), cor, false, false);
            f.fita(pts, miolo, um(0.9 * nf), BRANCO, false, true);
        }
    }

    /** soltos — cacos que orbitam devagar em volta do ponto, flutuando. */
    private static void soltos(FxDado b, FxContexto c, FxSaida f, Vec3 p, double tau, double sem) {
        double r = c.r(), nf = b.n("k", 1, r), r0 = b.n("r0", 4, r), r1 = b.n("r1", 12, r);
        double t0 = b.n("t0", 0.08, r), t1 = b.n("t1", 0.4, r), y0 = b.n("y0", -2, r), y1 = b.n("y1", 9, r);
        // tipo -1 (the default) cycles shapes 1..4 by index; any value 0 or above is used for all
        // shards.
        double shape = b.n("tipo", -1, r); float[] cor = b.cor("cor", 0xFFFFFF);
        int NP = quantos(b, c, 20);
        for (int k = 0; k < NP; k++) {
            double q = k + sem * 13;
            // The orbit turns slowly at tau * 0.05, and a small bob of ±0.15 is added to height.
            double ang = h(q, 641) * 6.28 + tau * 0.05;
            double rad = r0 + r1 * h(q, 642);
            double sz = (t0 + (t1 * h(q, 647) * h(q, 647))) * nf;
            Vec3 pos = v(p.f_82479_ + Math.cos(ang) * rad, p.f_82480_ + y0 + y1 * h(q, 648) + Math.sin(tau + k) * 0.15, p.f_82481_ + Math.sin(ang) * rad);
            if (sz < 0.004 || !c.livre(pos, sz)) continue;
            Vec3[] ax = eixos(v(h(q, 643) - 0.5, h(q, 644) - 0.5, h(q, 645) - 0.5), tau * (0.2 + 0.5 * h(q, 649)) + h(q, 646) * 6);
            f.caco(pos, ax[0].m_82490_(sz), ax[1].m_82490_(sz), shape < 0 ? (1 + k % 4) : (int) shape, k, 1, 1, cor, null);
        }
    }

    /** queda — cacos que caem em espiral numa área larga em volta do ponto, em ciclo. */
    private static void queda(FxDado b, FxContexto c, FxSaida f, Vec3 p, double t) {
        double r = c.r(), nf = b.n("k", 1, r), area = b.n("area", 34, r), shape = b.n("tipo", 0, r); float[] cor = b.cor("cor", 0xFFFFFF);
        int n = quantos(b, c, 100);
        // Shards follow a spiral layout: the angle steps 2.39996 rad and the radius grows with
        // sqrt((i + 0.5) / 100); with area 34, shard 0 sits at 5 + 34 * 0.071 ≈ 7.4. The 100 is
        // fixed, so counts above 100 spread past 5 + area.
        for (int i = 0; i < n; i++) { double th = i, ph = i * 2.39996, rd = 5 + area * Math.sqrt((i + 0.5) / 100.0);
            double sy = 34 - rd * 0.3 + 26 * h(th, 401) - t * (0.34 + 0.8 * h(th, 402));
            // Height wraps into [-26, 44), so shards that fall below re-enter at the top.
            double y = mod(sy + 26, 70) - 26, spin = t * (0.03 + 0.07 * h(th, 403)) + h(th, 404) * 1.2 - 0.6;
            Vec3 fall = norm(v(Math.cos(ph) * 0.45 + Math.sin(spin * 2 + h(th, 405) * 6) * 0.7, -1, Math.sin(ph) * 0.45 + Math.cos(spin * 2 + h(th, 406) * 6) * 0.7));
            Vec3[] ax = eixos(fall, h(th, 407) * 6);
            // Farther shards are drawn larger, scaled by 0.5 + rd / 24.
            double size = (0.9 + 2.4 * h(th, 408)) * (0.5 + rd / 24) * nf;
            Vec3 pos = v(p.f_82479_ + Math.cos(ph) * rd, p.f_82480_ + y, p.f_82481_ + Math.sin(ph) * rd);
            if (size < 0.01 || !c.livre(pos, size)) continue;
            // tipo 10 or above is used for all shards; otherwise every fifth index gets shape 1 +
            // i % 4 (i = 0, 5, 10, 15 give 1, 2, 3, 4) and the rest shape 0.
            f.caco(pos, ax[0].m_82490_(size), ax[1].m_82490_(size * (0.7 + 0.5 * h(th, 409))), shape >= 10 ? (int) shape : (i % 5 == 0 ? 1 + i % 4 : 0), i * 1.7, 1.1, 1, cor, null); }
    }

    /** sobem — cacos espalhados em volta do ponto que sobem devagar, girando. */
    private static void sobem(FxDado b, FxContexto c, FxSaida f, Vec3 p, double t, double tau, double sem) {
        double r = c.r(), nf = b.n("k", 1, r), shape = b.n("tipo", 0, r); float[] cor = b.cor("cor", 0xFFFFFF);
        int n = quantos(b, c, 80);
        // Shards sit 4..44 from p and rise at 0.03..0.15 per unit of t from a start height of
        // 0.3..14.3.
        for (int i = 0; i < n; i++) { double q = i + sem, ang = (h(q, 801) - 0.5) * 6.28, rd = 4 + 40 * h(q, 802),
                    sy = 0.3 + 14 * h(q, 803) + t * (0.03 + 0.12 * h(q, 804)), spin = tau * (0.4 + h(q, 805)) + h(q, 806) * 6;
            double sz = (0.06 + 0.5 * h(q, 808) * h(q, 808)) * (0.5 + rd / 30) * nf;
            Vec3 pos = v(p.f_82479_ + Math.cos(ang) * rd, p.f_82480_ + sy, p.f_82481_ + Math.sin(ang) * rd);
            if (sz < 0.004 || !c.livre(pos, sz)) continue;
            Vec3[] ax = eixos(v(Math.sin(spin), Math.cos(spin * 0.7), Math.sin(spin * 0.5 + 1)), h(q, 807) * 6);
            // tipo 10 or above is used for all; otherwise every sixth shard cycles shapes 1..4 and
            // the others use tipo.
            f.caco(pos, ax[0].m_82490_(sz), ax[1].m_82490_(sz * 0.8), shape >= 10 ? (int) shape : (i % 6 == 0 ? 1 + (i / 6) % 4 : (int) shape), i * 1.3, 1, 1, cor, null); }
    }

    /** janela — placa que aparece, pode rachar a partir de {@code quebra} e some em {@code some};
     * vista por trás usa o mundo {@code volta}, se houver. */
    private static void janela(FxDado b, FxContexto c, FxSaida f, Vec3 p, double sem) {
        double r = c.r();
        // Grows in with smoothstep over 12 units with a slight overshoot of up to 10%, then holds
        // at 1 from 14 on.
        double see = r - b.de, appear = see < 14 ? su(sat(see / 12)) * (1 + 0.1 * Math.sin(Math.min(1, see / 12) * 3.14)) : 1;
        // "quebra" and later "mundo", "volta" and "some" are read with 0 instead of r; quebra and
        // some default to 1e9, so without them the pane neither cracks nor fades.
        double hab = r - b.n("quebra", 1e9, 0);
        double w = b.n("w", 1.5, r), hh = b.n("h", 1.8, r); Vec3 nx = b.v("nx"); if (nx == null) nx = v(1, 0, 0);
        // behind holds unless the m_82526_ of the camera's offset from p with nx is negative; then
        // a "volta" of 0 or above replaces "mundo".
        boolean behind = !(c.cam().m_82546_(p).m_82526_(nx) < 0);
        int mode = (int) b.n("mundo", 0, 0), backMode = (int) b.n("volta", -1, 0);
        // The pane fades over the 6 units before "some" and is skipped below 0.01.
        double fade = appear * sat((b.n("some", 1e9, 0) - r) / 6); if (fade < 0.01) return;
        // The first crack value jumps to 0.25 at the break and eases to 1.75 over 5 units; the
        // second ramps from 0 at 1.5 before the break to 1 at 1.5 after it.
        f.janela(p, nx, b.n("giro", 0, r), w * fade, hh * fade, behind && backMode >= 0 ? backMode : mode, sem, hab < 0 ? 0 : 0.25 + 1.5 * eout(sat(hab / 5)), hab < -1.5 ? 0 : sat((hab + 1.5) / 3), b.n("fio", 1.1, r), b.n("luz", 1, r));
    }

    /** espelhos — placas em volta do ponto que surgem, viram para o centro e, por levas, se
     * acendem com um feixe até o foco. */
    private static void espelhos(FxDado b, FxContexto c, FxSaida f, Vec3 p, double t, double tau) {
        double r = c.r(), some = b.n("some", 1e9, 0), h0 = b.n("alt", 0.8, r); double[] levas = b.lista("levas");
        Ponto pf = b.p("foco"); Vec3 foco = pf == null ? p : c.ponto(pf);
        int nM = quantos(b, c, 24);
        // Placement uses 2.39996 rad steps; side runs -0.42..1.08 across the set and, times the
        // radial distance, sets each pane's height above h0.
        for (int i = 0; i < nM; i++) { int si = i + 5; double ang = i * 2.39996, side = (i + 0.5) / nM * 1.5 - 0.42,
                radial = 6.5 + 5.5 * h(si, 1), hE = 1.5 + 1.5 * h(si, 2), off = (h(si, 3) - 0.5) * 1.2, tm = 0.75 + 0.5 * h(si, 4);
            double ang0 = ang + tau * 0.06; Vec3 mp = v(p.f_82479_ + Math.cos(ang0) * radial, p.f_82480_ + h0 + side * radial * 0.62, p.f_82481_ + Math.sin(ang0) * radial);
            Vec3 n = norm(p.m_82520_(0, 0.2, 0).m_82546_(mp)), t1 = norm(v(Math.sin(ang * 3), Math.cos(ang * 2), Math.sin(ang * 5)));
            // Each pane turns toward the centre over 9 units starting at 3 + (i % 12) * 0.7, with
            // a small wobble that dies out 20 units after that start.
            double seg = 3 + (i % 12) * 0.7, e0 = su(sat((t - seg) / 9)); double e = e0 + 0.06 * Math.sin(sat((t - seg) / 14) * 6.28) * (1 - sat((t - seg - 14) / 6));
            // Panes appear with a stagger of (i % 8) * 0.6, fade before "some", and are skipped
            // while tiny.
            double fin = su(sat((t - (i % 8) * 0.6) / 8)), out = fin * sat((some - r) / 6); if (out * hE < 0.02) continue;
            // Without "levas" nothing lights. Otherwise a pane takes its wave start from levas[i %
            // length], then waits 3 plus (i >> 2) * 0.5 more before brightening over 3 units.
            double lit = levas == null ? 0 : su(sat((r - levas[i % levas.length] - 3 - (i >> 2) * 0.5) / 3));
            f.janela(mp, norm(t1.m_165921_(n, e)), off * (1 - e0), hE * tm * out, hE * out, -1, i + 3, 0, 0, 0.7 + 0.8 * lit, lit);
            // The beam is a three-point ribbon from the pane through an in-between point to foco,
            // drawn once lit passes 0.02.
            if (lit > 0.02) f.fita(new Vec3[]{mp, mp.m_165921_(foco, 0.5), foco}, new double[]{0.03 + 0.14 * lit, 0.03 + 0.07 * lit, 0.03}, um(0.18 * lit * sat((some - r) / 6)), b.cor("cor", 0x40B3FF), false, false);
        }
    }

    /** corte — arco de golpe que se abre em volta do ponto e some. */
    private static void corte(FxDado b, FxContexto c, FxSaida f, Vec3 p, double t) {
        double r = c.r(), u = t / b.n("vida", 8, r);
        if (u > 1) return;
        Vec3 nx = b.v("nx");
        Vec3[] e = eixos(nx == null ? v(0, 1, 0) : nx, b.n("giro", 0, r));
        double R = b.n("raio", 1.1, r), g0 = b.n("g0", -60, r) * Math.PI / 180, g1 = b.n("g1", 60, r) * Math.PI / 180;
        double larg = b.n("larg", 0.22, r);
        // The head reaches the end angle by u ≈ 0.45 while the tail starts moving at u = 0.25 and
        // catches up at u = 1, so the arc opens, then shrinks to nothing.
        double ponta = eout(sat(u * 2.2)), cauda = eout(sat((u - 0.25) / 0.75));
        double nf = b.n("k", 0.8, r) * (1 - u);
        int m = 18;
        Vec3[] pts = new Vec3[m]; double[] casca = new double[m], miolo = new double[m];
        for (int s = 0; s < m; s++) {
            double fr = (double) s / (m - 1);
            // Points run from the tail angle to the head angle; g0 and g1 are read in degrees.
            double a = g0 + (g1 - g0) * (cauda + (ponta - cauda) * fr);
            pts[s] = p.m_82549_(e[0].m_82490_(Math.cos(a) * R)).m_82549_(e[1].m_82490_(Math.sin(a) * R));
            // Width is zero at the tail and larg at the head.
            casca[s] = larg * fr; miolo[s] = larg * 0.3 * fr;
        }
        f.fita(pts, casca, um(nf), b.cor("cor", 0x80CCFF), false, false);
        f.fita(pts, miolo, um(nf), BRANCO, false, true);
    }

    /** voam — cacos que voam do ponto, oscilando e girando, e caem devagar. */
    private static void voam(FxDado b, FxContexto c, FxSaida f, Vec3 p, double t, double sem) {
        double r = c.r(), R = b.n("raio", 3, r), sz = b.n("tam", 0.12, r), vida = b.n("vida", 60, r);
        double cai = b.n("cai", 0.02, r), vel = b.n("vel", 0.12, r), sobe = b.n("sobe", 0.5, r);
        int shape = (int) b.n("tipo", 14, r); float[] cor = b.cor("cor", 0xFFFFFF);
        Vec3 dirT = b.v("dir");
        int n = quantos(b, c, 24);
        for (int i = 0; i < n; i++) { double q = i + sem * 29 + 1900, rd = R * (0.25 + 0.75 * h(q, 3)) * (1 - Math.exp(-t * vel));
            double fade = sat((vida - t) / (vida * 0.3)), sF = sz * (0.5 + 0.9 * h(q, 4)) * fade;
            double rl = t * (0.1 + 0.18 * h(q, 5)) + h(q, 6) * 6;
            Vec3 st = esfera(h(q, 1), h(q, 2));
            // With a dir, the random direction keeps 0.6 of its weight and gains dir at 0.6..1.6
            // before renormalising.
            if (dirT != null) st = norm(st.m_82490_(0.6).m_82549_(dirT.m_82490_(0.6 + h(q, 13))));
            // Shards wobble by up to 0.1 sideways and 0.04 vertically; sobe scales the vertical
            // spread and cai * t * (0.4..1.4) lets them sink.
            Vec3 pp = v(p.f_82479_ + st.f_82479_ * rd + Math.sin(rl) * 0.1,
                        p.f_82480_ + st.f_82480_ * rd * sobe - cai * t * (0.4 + h(q, 8)) + Math.sin(rl * 1.7) * 0.04,
                        p.f_82481_ + st.f_82481_ * rd + Math.cos(rl) * 0.1);
            if (sF < 0.004 || !c.livre(pp, sF)) continue;
            Vec3[] ax = eixos(v(Math.sin(rl), Math.cos(rl * 0.8 + h(q, 7) * 6), Math.sin(rl * 0.6 + h(q, 9) * 6)), rl * 0.5);
            f.caco(pp, ax[0].m_82490_(sF), ax[1].m_82490_(sF * (0.7 + 0.5 * h(q, 11))), shape, h(q, 12) * 40 + i, 0.3, 1, cor, null); }
    }

    /** poeiraCamera — véu de poeira que passa devagar diante da câmera. */
    private static void poeiraCamera(FxDado b, FxContexto c, FxSaida f, double t) {
        // vida here is the record's window length, not a "vida" entry.
        double r = c.r(), vida = b.ate - b.de, aU = b.n("alfa", 0.22, r); Vec3 cam = c.cam();
        Vec3 lk = c.olha(), rt = norm(lk.m_82537_(v(0, 1, 0))); float[] cor = b.cor("cor", 0x7A5230);
        int n = quantos(b, c, 40);
        // u loops once per 20 units of t and moves each puff from 7 ahead of the camera to 0.9, so
        // the dust drifts toward the viewer.
        for (int i = 0; i < n; i++) { int si = i + 1200; double u = mod(t * 0.05 + h(si, 1), 1), fwd = lerp(7, 0.9, u),
                    side = (h(si, 2) - 0.5) * 5, ht = -1.2 + 1.7 * h(si, 3);
            // Alpha is sin(π u) along each pass, fades in over 5 units and fades out over the last
            // 14 of the window.
            f.sopro(cam.m_82549_(lk.m_82490_(fwd)).m_82549_(rt.m_82490_(side)).m_82520_(0, ht, 0), 0.8 + 1.2 * h(si, 4), cor,
                    aU * sat(t / 5) * sat((vida - t) / 14) * Math.sin(u * 3.14), h(si, 5) * 6 + t * 0.05, h(si, 6) * 9, -999, 0.3); }
    }

    /** lasca — um único caco no ponto, orientado por {@code nx} e girado por {@code w}. */
    private static void lasca(FxDado b, FxContexto c, FxSaida f, Vec3 p, double sem) {
        double r = c.r(), tam = b.n("tam", 0.2, r), w = b.n("w", 0, r);
        double cw = Math.cos(w), sw = Math.sin(w);
        // Sizes under 0.003 draw nothing.
        if (tam < 0.003) return;
        Vec3 nx = b.v("nx");
        // Without "nx" a fixed tilted default direction is used.
        if (nx == null) nx = v(-0.85, 0.12, 0.5);
        // nx is turned about the vertical by w and lifted by 0.4 sin(0.8 w), then eixos turns the
        // frame by 0.3 + 0.6 w, so animating w tumbles the shard.
        Vec3[] e = eixos(norm(v(nx.f_82479_ * cw + nx.f_82481_ * sw, nx.f_82480_ + 0.4 * Math.sin(w * 0.8),
                nx.f_82481_ * cw - nx.f_82479_ * sw)), 0.3 + w * 0.6);
        f.caco(p, e[0].m_82490_(tam), e[1].m_82490_(tam * b.n("alt", 1.25, r)), (int) b.n("tipo", 0, r),
                sem, b.n("fio", 1.3, r), b.n("alfa", 1, r), b.cor("cor", 0xFFFFFF),
                b.tem("luz") ? b.cor("luz", 0) : null);
    }

    /** redoma — raios que descem do topo de uma esfera, com galhos laterais, crescendo com {@code cresce}. */
    private static void redoma(FxDado b, FxContexto c, FxSaida f, Vec3 p) {
        double r = c.r(), R = b.n("R", 12, r), cresce = b.n("cresce", 1, r), nf = b.n("k", 0.8, r), baixo = b.n("baixo", 0.62, r);
        if (cresce <= 0.01 || nf <= 0.01) return;
        float[] cor = b.cor("cor", 0x66B8FF);
        int n = quantos(b, c, 13);
        for (int i = 0; i < n; i++) {
            // Each meridian starts at lat 1.45, close to the top, at an evenly spaced longitude
            // with up to 0.3 rad of jitter.
            double lon = i * 6.2832 / n + h(i, 1) * 0.3, lat = 1.45;
            Vec3 a = naEsfera(p, R, lat, lon);
            for (int s = 1; s <= 9; s++) {
                // Each step drops 0.085..0.115 rad in lat and jitters lon by ±0.17, making a
                // jagged descending bolt of at most 9 segments.
                lat -= 0.085 + 0.03 * h(i * 9 + s, 2);
                lon += (h(i * 9 + s, 3) - 0.5) * 0.34;
                // The bolt stops below baixo, or when it has descended more than cresce * 0.85 rad
                // from the top: cresce 0.5 stops it below lat 1.025.
                if (lat < baixo || (1.45 - lat) / 0.85 > cresce) break;
                Vec3 bb = naEsfera(p, R, lat, lon);
                linha(f, a, bb, 0.16, 0.34 * nf, 0.34 * nf, cor, false);
                linha(f, a, bb, 0.03, 0.75 * nf, 0.75 * nf, BRANCO, true);
                // Every second segment sprouts a 4-segment side branch whose alpha drops by 0.2
                // per segment.
                if (s % 2 == 0) {
                    // galho lateral
                    double la = lat, lo = lon, lado = h(i * 9 + s, 4) < 0.5 ? -1 : 1;
                    Vec3 g = bb;
                    for (int k = 0; k < 4; k++) {
                        la -= 0.03 * h(i * 31 + s * 7 + k, 5);
                        // The longitude step is divided by max(0.35, cos(la)) so side branches
                        // keep a similar length near the top; at la = 1.3, cos ≈ 0.27 and the 0.35
                        // floor applies.
                        lo += lado * (0.06 + 0.06 * h(i * 31 + s * 7 + k, 6)) / Math.max(0.35, Math.cos(la));
                        Vec3 g2 = naEsfera(p, R, la, lo);
                        linha(f, g, g2, 0.09, 0.28 * nf * (1 - k * 0.2), 0.28 * nf * (0.8 - k * 0.2), cor, false);
                        linha(f, g, g2, 0.018, 0.6 * nf * (1 - k * 0.2), 0.6 * nf * (0.8 - k * 0.2), BRANCO, true);
                        g = g2;
                    }
                }
                a = bb;
            }
        }
    }

    // ======================= malhas =======================

    /** normais de uma malha em linhas de {@code w} pontos, por diferenças centrais. */
    private static Vec3[] normais(Vec3[] pts, int w) {
        // Points are stored row by row, w per row; hh is length / w.
        int hh = pts.length / w;
        Vec3[] ns = new Vec3[pts.length];
        for (int j = 0; j < hh; j++) {
            for (int i = 0; i < w; i++) {
                // The normal is the m_82537_ of the difference along the row with the difference
                // down the column; at edges the index is clamped, so those differences are
                // one-sided.
                ns[j * w + i] = norm(pts[j * w + Math.min(w - 1, i + 1)]
                        .m_82546_(pts[j * w + Math.max(0, i - 1)])
                        .m_82537_(pts[Math.min(hh - 1, j + 1) * w + i].m_82546_(pts[Math.max(0, j - 1) * w + i])));
            }
        }
        return ns;
    }

    // perfil da vaga em 13 nós: avanço (OX, +OXQ × enrolar), altura (OY, +OYQ × enrolar), espuma (OE), brilho (OF)
    private static final double[] OX = {0.66, 0.22, -0.03, -0.12, -0.06, 0.1, 0.16, 0.18, 0.18, 0.02, -0.36, -0.86,
            -1.55};
    /**
     * All six tables have 13 entries, indexed 0..12 by perfil; OXQ and OYQ are multiplied by the
     * curl amount.
     */
    private static final double[] OXQ = {0.0, 0.0, 0.0, 0.0, 0.0, 0.06, 0.28, 0.48, 0.34, 0.06, 0.0, 0.0, 0.0};
    private static final double[] OY = {0.0, 0.06, 0.27, 0.55, 0.8, 0.955, 0.97, 0.9, 1.05, 1.1, 0.88, 0.42, 0.0};
    private static final double[] OYQ = {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, -0.02, -0.24, -0.05, 0.0, 0.0, 0.0, 0.0};
    private static final double[] OE = {0.62, 0.26, 0.1, 0.12, 0.24, 0.42, 0.74, 1.0, 0.9, 0.6, 0.3, 0.12, 0.2};
    private static final double[] OF = {0.0, 0.0, 0.0, 0.16, 0.4, 0.7, 0.95, 0.95, 0.6, 0.25, 0.0, 0.0, 0.0};

    /** valor do perfil da vaga no nó {@code k} (limitado a 0..12) para o campo dado. */
    private static double perfil(int k, int campo, double enrola) {
        // k is clamped to 0..12, so the Catmull-Rom neighbours k - 1 and k + 2 repeat the end
        // nodes at the ends.
        int i = k < 0 ? 0 : k > 12 ? 12 : k;
        // campo 0 gives advance, 1 height, 2 foam, 3 brightness; only the first two depend on
        // enrola.
        return campo == 0 ? OX[i] + OXQ[i] * enrola : campo == 1 ? OY[i] + OYQ[i] * enrola : campo == 2 ? OE[i] : OF[i];
    }

    /** ponto da vaga: {@code s} ao longo do perfil (0..12), {@code u} de lado a lado (-1..1). */
    private static Vec3 daVaga(Vec3 p, Vec3 dir, double alt, double larg, double enrola, double sem, double tau,
            double s, double u) {
        // Height scales down toward the sides, to 0.4 of alt at |u| = 1, and gets a time-varying
        // ripple that is zero at u = 0 and grows toward the sides.
        double esc = alt * (1 - 0.6 * Math.pow(Math.abs(u), 1.7)) * (1 + Math.min(1, Math.abs(u) * 2.4)
                * (0.07 * Math.sin(u * 7.3 + sem + tau * 1.7) + 0.04 * Math.sin(u * 15.1 - tau * 2.3)));
        // The curl amount is clamped to 0..2.2 and varies across the width so the lip does not
        // curl evenly.
        double q = Math.max(0, Math.min(2.2, enrola * (0.8 + 0.34 * Math.sin(u * 4.1 + sem * 2.3))));
        // k is clamped to 0..11, so s = 12 gives k = 11, fr = 1 and lands on node 12.
        int k = (int) Math.floor(Math.min(11.999, Math.max(0, s)));
        double fr = s - k;
        double x = cr(perfil(k - 1, 0, q), perfil(k, 0, q), perfil(k + 1, 0, q), perfil(k + 2, 0, q), fr);
        // Height is clamped at zero so the mesh does not dip below p.
        double y = Math.max(0, cr(perfil(k - 1, 1, q), perfil(k, 1, q), perfil(k + 1, 1, q), perfil(k + 2, 1, q), fr));
        // Besides the profile advance, the front bends: the centre leads by up to 0.3 alt over the
        // edges.
        double fwd = x * esc + alt * (0.1 * Math.sin(u * 2.7 + sem) - 0.3 * u * u);
        double lado = u * larg;
        // The side offset is perpendicular to dir within the plane of its first and third
        // components.
        return v(p.f_82479_ + dir.f_82479_ * fwd - dir.f_82481_ * lado, p.f_82480_ + y * esc,
                p.f_82481_ + dir.f_82481_ * fwd + dir.f_82479_ * lado);
    }

    /** vaga — onda gigante em malha que enrola, com garras de espuma na crista, borrifos e névoa na base. */
    private static void vaga(FxDado b, FxContexto c, FxSaida f, Vec3 p, double tau, double sem) {
        double r = c.r(), alt = b.n("alt", 20, r), larg = b.n("larg", 26, r), enrola = b.n("enrola", 0.7, r);
        double nf = b.n("k", 1, r), garras = b.n("garras", 22, r), nevoa = b.n("nevoa", 1, r);
        if (nf <= 0.01 || alt < 0.05) return;
        Vec3 dd = b.v("dir");
        Vec3 dir = dd == null ? v(-1, 0, 0) : norm(dd);
        float[] cor = b.cor("cor", 0x2F8FE8), espuma = b.cor("espuma", 0xEAF6FF), tinta = b.cor("tinta", 0x0E2F66);
        // det below 0.6 uses a 23 by 19 mesh instead of 35 by 27.
        int w = c.det() < 0.6 ? 23 : 35, hh = c.det() < 0.6 ? 19 : 27;
        Vec3[] pts = new Vec3[w * hh];
        double[] us = new double[w * hh], vs = new double[w * hh], esp = new double[w * hh], bri = new double[w * hh];
        for (int j = 0; j < hh; j++) {
            for (int i = 0; i < w; i++) {
                // Rows run along the profile (s from 0 to 12) and columns across the width (u from
                // -1 to 1).
                double s = j * 12.0 / (hh - 1);
                double u = -1.0 + 2.0 * i / (w - 1);
                int k = (int) Math.floor(Math.min(11.999, s));
                int idx = j * w + i;
                double fr = s - k;
                // borda is 1 for |u| ≤ 0.72 and falls to 0 at |u| = 1; at u = 0.86 it is 0.5.
                double borda = 1 - sat((Math.abs(u) - 0.72) / 0.28);
                pts[idx] = daVaga(p, dir, alt, larg, enrola, sem, tau, s, u);
                us[idx] = u * larg / 6;
                // The second texture coordinate climbs to 1 at s = 7 and falls back to 0 at s =
                // 12.
                vs[idx] = s <= 7 ? s / 7 : 1 - (s - 7) / 5;
                // Foam interpolates the OE table linearly, scales it by 0.45 + 0.75 enrola, and
                // adds up to 0.3 toward the edges.
                esp[idx] = sat((perfil(k, 2, 0) * (1 - fr) + perfil(k + 1, 2, 0) * fr) * (0.45 + 0.75 * enrola)
                        + (1 - borda) * 0.3);
                bri[idx] = (perfil(k, 3, 0) * (1 - fr) + perfil(k + 1, 3, 0) * fr) * borda;
            }
        }
        f.malha(pts, normais(pts, w), w, us, vs, esp, bri, cor, nf, 0, sem);
        // garras de espuma na crista
        int ng = (int) Math.round(garras * Math.max(0.5, c.det()));
        for (int g = 0; g < ng; g++) {
            double q = g + sem * 31 + 700;
            // Claws are spread evenly over u = -0.9..0.9 with a jitter under one slot.
            double u = -0.9 + 1.8 * (g + 0.5 + (h(q, 1) - 0.5) * 0.7) / ng;
            double pulso = 0.75 + 0.25 * Math.sin(tau * (2.2 + h(q, 2)) + h(q, 3) * 6.28);
            double tam = alt * (0.085 + 0.085 * h(q, 4)) * pulso * (0.35 + 0.85 * enrola) * (1 - 0.55 * Math.abs(u));
            if (tam < 0.02) continue;
            // Claws are rooted just past the crest, at s 6.75..7.15.
            Vec3 base = daVaga(p, dir, alt, larg, enrola, sem, tau, 6.75 + 0.4 * h(q, 5), u);
            Vec3 lado = v(-dir.f_82481_, 0, dir.f_82479_);
            // The shadow copy is offset by alt * 0.012 along the normalised difference between the
            // base and the camera.
            Vec3 atras = norm(base.m_82546_(c.cam())).m_82490_(alt * 0.012);
            for (int k = 0; k < 3; k++) {
                double dt = tam * (k == 0 ? 1 : 0.55 + 0.2 * h(q, 6 + k));
                double abre = (k - 1 + (h(q, 9 + k) - 0.5)) * 0.35 * (k == 0 ? 0.4 : 1);
                Vec3[] dedo = new Vec3[6];
                double[] lg = new double[6], lgT = new double[6];
                for (int s = 0; s < 6; s++) {
                    double fr = s / 5.0;
                    // Each finger reaches forward and curls down: height dt (0.4 fr - 1.05 fr²)
                    // ends 0.65 dt below the root, and width tapers toward the tip.
                    double fw = dt * (0.78 * fr + 0.1 * Math.sin(fr * 3.1));
                    dedo[s] = v(base.f_82479_ + dir.f_82479_ * fw + lado.f_82479_ * abre * dt * fr,
                            base.f_82480_ + dt * (0.4 * fr - 1.05 * fr * fr),
                            base.f_82481_ + dir.f_82481_ * fw + lado.f_82481_ * abre * dt * fr);
                    lg[s] = dt * 0.3 * Math.pow(1 - fr * 0.97, 0.75);
                    lgT[s] = lg[s] * 1.42;
                }
                Vec3[] sombra = new Vec3[6];
                for (int s = 0; s < 6; s++) sombra[s] = dedo[s].m_82549_(atras);
                // The dark shadow is emitted before the foam so the foam follows it.
                f.fita(sombra, lgT, um(nf), tinta, false, true);
                f.fita(dedo, lg, um(nf), espuma, false, true);
            }
        }
        // borrifos que saltam da crista
        int n = quantos(b, c, 70);
        for (int i = 0; i < n; i++) {
            double q = i + sem * 17 + 1500;
            // lr loops 0..1; each droplet leaves the crest at s = 7, flies forward and drops with
            // -0.42 lr², fading in and out as sin(π lr).
            double lr = mod(tau * (0.5 + 0.5 * h(q, 1)) + h(q, 2), 1);
            Vec3 cr = daVaga(p, dir, alt, larg, enrola, sem, tau, 7.0, -0.95 + 1.9 * h(q, 3));
            double fw = alt * (0.1 + 0.34 * h(q, 4)) * lr;
            double dy = alt * (0.1 * h(q, 5) * lr - 0.42 * lr * lr);
            f.ponto(v(cr.f_82479_ + dir.f_82479_ * fw, cr.f_82480_ + dy, cr.f_82481_ + dir.f_82481_ * fw), espuma,
                    0.85 * nf * Math.sin(lr * 3.14), alt * (0.006 + 0.012 * h(q, 6)));
        }
        // névoa na base
        int nn = (int) Math.round(18 * nevoa * c.det());
        for (int i = 0; i < nn; i++) {
            double q = i + sem * 13 + 2400;
            double lr = mod(tau * (0.35 + 0.2 * h(q, 1)) + h(q, 2), 1);
            // Mist rises from near the foot of the wave at s = 0.25, growing as it rises.
            Vec3 pe = daVaga(p, dir, alt, larg, enrola, sem, tau, 0.25, -0.95 + 1.9 * h(q, 3));
            f.sopro(v(pe.f_82479_ + dir.f_82479_ * alt * 0.1 * lr, pe.f_82480_ + alt * (0.02 + 0.12 * lr),
                    pe.f_82481_ + dir.f_82481_ * alt * 0.1 * lr), alt * (0.14 + 0.22 * lr), espuma,
                    0.34 * nf * Math.sin(lr * 3.14), h(q, 4) * 6.28, h(q, 5), p.f_82480_, alt * 0.03);
        }
    }

    /** tubo — malha em tubo (ou calha, pelo arco g0..g1) ao longo de a→b, com água correndo e riscos claros. */
    private static void tubo(FxDado b, FxContexto c, FxSaida f, double tau, double sem) {
        double r = c.r(), raio = b.n("raio", 3, r), g0 = b.n("g0", -60, r), g1 = b.n("g1", 200, r);
        double vel = b.n("vel", 6, r), nf = b.n("k", 1, r), gira = b.n("gira", 0, r), fecha = b.n("fecha", 1, r);
        Ponto pa = b.p("a"), pb = b.p("b");
        if (nf <= 0.01 || pa == null || pb == null) return;
        Vec3 A = c.ponto(pa), ab = c.ponto(pb).m_82546_(A);
        Vec3 u = norm(ab), lado = norm(u.m_82537_(v(0, 1, 0))), cima = lado.m_82537_(u);
        double len = ab.m_82553_();
        float[] cor = b.cor("cor", 0x2F8FE8);
        int tipo = (int) b.n("tipo", 0, r);
        int w = c.det() < 0.6 ? 17 : 29, hh = c.det() < 0.6 ? 13 : 21;
        double rMax = raio * Math.max(1, fecha);
        // For a thin tube the grid is reduced. Example: rMax 1, g0 -60, g1 200: 260 / 360 ≈ 0.72,
        // (8 + 6) * 0.72 ≈ 10.1 rounds up to 11, so hh = 12; with gira 0, w = 17.
        if (rMax < 1.2) {
            // tubo fino: menos pontos
            w = Math.min(w, Math.max(17, (int) Math.ceil(Math.abs(gira) / 30.0) + 1));
            hh = Math.min(hh, 1 + Math.max(3, (int) Math.ceil((8 + 6 * rMax) * Math.min(1, Math.abs(g1 - g0) / 360.0))));
        }
        Vec3[] pts = new Vec3[w * hh];
        double[] us = new double[w * hh], vs = new double[w * hh], esp = new double[w * hh], bri = new double[w * hh];
        for (int j = 0; j < hh; j++) {
            for (int i = 0; i < w; i++) {
                double fl = i / (w - 1.0), fa = j / (hh - 1.0);
                // Rows run around the arc g0..g1 in degrees; gira adds a twist that grows along
                // the length.
                double ang = Math.toRadians(g0 + (g1 - g0) * fa + gira * fl);
                double d = fl * len;
                int idx = j * w + i;
                // The radius goes from raio * fecha at a to raio at b, with two small ripples
                // moving in tau.
                double rad = raio * lerp(fecha, 1, fl) * (1 + 0.05 * Math.sin(d * 0.9 + ang * 2 - tau * 7)
                        + 0.035 * Math.sin(d * 2.1 - ang * 3 - tau * 11));
                pts[idx] = A.m_82549_(u.m_82490_(d)).m_82549_(lado.m_82490_(Math.cos(ang) * rad))
                        .m_82549_(cima.m_82490_(Math.sin(ang) * rad));
                us[idx] = ang * raio / 5;
                // Subtracting tau * vel scrolls the second texture coordinate along the tube, so
                // the surface appears to flow.
                vs[idx] = fl * len / (raio * 2.2) - tau * vel / (raio * 2.2);
                // Foam is strongest at the start of the arc and again in its last 14%.
                esp[idx] = sat(0.95 - fa * 3.2) + sat((fa - 0.86) / 0.14) * 0.8 + 0.1;
                bri[idx] = sat(1 - Math.abs(fa - 0.42) * 2.2) * 0.9 + (1 - fl) * 0.1;
            }
        }
        f.malha(pts, normais(pts, w), w, us, vs, esp, bri, cor, nf, tipo, sem);
        int n = quantos(b, c, 40);
        for (int i = 0; i < n; i++) {
            double q = i + sem * 19 + 3100;
            // Streaks move along the axis at about vel per unit of tau and wrap back to a.
            double lr = mod(h(q, 1) - tau * vel / Math.max(1, len) * (0.8 + 0.5 * h(q, 2)), 1);
            double ang = Math.toRadians(g0 + (g1 - g0) * h(q, 3));
            double rd = raio * (0.8 + 0.16 * h(q, 4));
            Vec3 pp = A.m_82549_(u.m_82490_(lr * len))
                    .m_82549_(lado.m_82490_(Math.cos(ang) * rd))
                    .m_82549_(cima.m_82490_(Math.sin(ang) * rd));
            // The streak's alpha rises from 0.05 nf at its head to 0.75 nf at its trailing end.
            linha(f, pp, pp.m_82549_(u.m_82490_(-(0.5 + 1.3 * h(q, 5)))), 0.03, 0.05 * nf, 0.75 * nf, BRANCO, true);
        }
    }

    /** pano — malha de pano pendurada ao longo de a→b, ondulando ao vento. */
    private static void pano(FxDado b, FxContexto c, FxSaida f, double tau, double sem) {
        double r = c.r(), alt = b.n("alt", 3, r), dobra = b.n("dobra", 0.25, r), nf = b.n("k", 1, r), vento = b.n("vento", 1, r);
        Ponto pa = b.p("a"), pb = b.p("b");
        if (nf <= 0.01 || pa == null || pb == null) return;
        Vec3 A = c.ponto(pa), ab = c.ponto(pb).m_82546_(A);
        // lado is perpendicular to a→b and to the vertical and carries the flutter sideways.
        Vec3 lado = norm(norm(ab).m_82537_(v(0, 1, 0)));
        float[] cor = b.cor("cor", 0xD9A93A);
        int tipo = (int) b.n("tipo", 2, r);
        int w = c.det() < 0.6 ? 13 : 25, hh = c.det() < 0.6 ? 9 : 15;
        Vec3[] pts = new Vec3[w * hh];
        double[] us = new double[w * hh], vs = new double[w * hh], esp = new double[w * hh], bri = new double[w * hh];
        for (int j = 0; j < hh; j++) {
            for (int i = 0; i < w; i++) {
                double fl = i / (w - 1.0), fa = j / (hh - 1.0);
                double onda = Math.sin(fl * 9.5 + sem - tau * 2.4 * vento) * 0.7
                        + Math.sin(fl * 4.1 - tau * 1.3 * vento + fa * 3) * 0.5;
                int idx = j * w + i;
                // The top row hangs from a→b, sagging by up to 6% of alt mid-span; each row hangs
                // alt * fa lower, and the flutter grows from a quarter at the top to full at the
                // bottom.
                pts[idx] = A.m_82549_(ab.m_82490_(fl))
                        .m_82520_(0, -alt * fa - 0.06 * alt * Math.sin(fl * 3.14) * (1 - fa), 0)
                        .m_82549_(lado.m_82490_(dobra * onda * (0.25 + 0.75 * fa)));
                us[idx] = fl * ab.m_82553_() / 2;
                vs[idx] = 1 - fa;
                esp[idx] = 0;
                bri[idx] = 0.25;
            }
        }
        f.malha(pts, normais(pts, w), w, us, vs, esp, bri, cor, nf, tipo, sem);
    }

    /** disco — malha em disco (ou funil) girando no plano de normal {@code nx}, com anel claro opcional. */
    private static void disco(FxDado b, FxContexto c, FxSaida f, Vec3 p, double tau, double sem) {
        double r = c.r(), R = b.n("R", 4, r), r0 = b.n("r0", 0, r), nf = b.n("k", 1, r), gira = b.n("gira", 0.3, r);
        // "anel" below zero disables the bright ring; "funil" deepens the centre.
        double anel = b.n("anel", -1, r), funil = b.n("funil", 0, r);
        if (nf <= 0.01 || R <= 0.01) return;
        Vec3 nx = b.v("nx");
        Vec3 nrm = nx == null ? v(0, 1, 0) : norm(nx);
        Vec3[] e = eixos(nrm, 0);
        float[] cor = b.cor("cor", 0x7FB4FF);
        int tipo = (int) b.n("tipo", 5, r);
        int w = c.det() < 0.6 ? 25 : 41, hh = c.det() < 0.6 ? 6 : 9;
        Vec3[] pts = new Vec3[w * hh];
        double[] us = new double[w * hh], vs = new double[w * hh], esp = new double[w * hh], bri = new double[w * hh];
        for (int j = 0; j < hh; j++) {
            for (int i = 0; i < w; i++) {
                double fl = i / (w - 1.0);
                // Rows run from radius fraction r0 to 1 (times R); columns run around the circle
                // and turn with gira * tau.
                double rr = lerp(r0, 1, j / (hh - 1.0));
                double ang = fl * 6.283185 + gira * tau;
                double da = (anel - rr) / 0.09;
                int idx = j * w + i;
                pts[idx] = p.m_82549_(e[0].m_82490_(Math.cos(ang) * rr * R))
                        .m_82549_(e[1].m_82490_(Math.sin(ang) * rr * R))
                        .m_82549_(nrm.m_82490_(-funil * R * (1 - rr) * (1 - rr)));
                us[idx] = fl;
                vs[idx] = rr;
                // Foam is a Gaussian band of width about 0.09 around fraction anel: anel 0.5 at rr
                // 0.59 gives exp(-1) ≈ 0.37.
                esp[idx] = anel < 0 ? 0 : Math.exp(-da * da);
                bri[idx] = 0;
            }
        }
        f.malha(pts, normais(pts, w), w, us, vs, esp, bri, cor, nf, tipo, sem);
    }

    /** cone — malha em cone rasgado ao longo de a→b, abrindo com {@code abre} e girando. */
    private static void cone(FxDado b, FxContexto c, FxSaida f, double tau, double sem) {
        double r = c.r(), raio = b.n("raio", 4, r), ponta = b.n("ponta", 0.1, r), abre = b.n("abre", 1, r);
        double nf = b.n("k", 1, r), rasga = b.n("rasga", 0.16, r), gira = b.n("gira", 0.2, r), curva = b.n("curva", 0.8, r);
        double g0 = b.n("g0", 0, r) * Math.PI / 180, g1 = b.n("g1", 360, r) * Math.PI / 180;
        Ponto pa = b.p("a"), pb = b.p("b");
        // abre of 0.01 or less, or a missing point, draws nothing.
        if (nf <= 0.01 || abre <= 0.01 || pa == null || pb == null) return;
        Vec3 A = c.ponto(pa), ab = c.ponto(pb).m_82546_(A);
        Vec3 u = norm(ab), lado = norm(u.m_82537_(v(0, 1, 0))), cima = lado.m_82537_(u);
        // The length along a→b is scaled by abre, so the cone extends as abre grows.
        double comp = ab.m_82553_() * abre;
        float[] cor = b.cor("cor", 0x6FA8FF);
        int tipo = (int) b.n("tipo", 4, r);
        int w = c.det() < 0.6 ? 13 : 21, hh = c.det() < 0.6 ? 21 : 37;
        Vec3[] pts = new Vec3[w * hh];
        double[] us = new double[w * hh], vs = new double[w * hh], esp = new double[w * hh], bri = new double[w * hh];
        for (int j = 0; j < hh; j++) {
            for (int i = 0; i < w; i++) {
                double fl = i / (w - 1.0), fa = j / (hh - 1.0);
                double ang = g0 + (g1 - g0) * fa + gira * tau;
                // ruido is a fixed sum of three sines in angle and seed; its weights add to 1, so
                // it stays within ±1.
                double ruido = Math.sin(ang * 3 + sem) * 0.5 + Math.sin(ang * 7 - sem * 2) * 0.3
                        + Math.sin(ang * 13 + sem * 5) * 0.2;
                int idx = j * w + i;
                // The radius grows from ponta at a to raio * min(1, abre + 0.2) following
                // fl^curva, and the tearing scales with fl², so the mouth is ragged while the tip
                // stays smooth.
                double rad = (ponta + (raio * Math.min(1, abre + 0.2) - ponta) * Math.pow(fl, curva)) * (1 + rasga * ruido * fl * fl);
                pts[idx] = A.m_82549_(u.m_82490_(comp * fl * (1 + rasga * 0.6 * ruido * fl * fl * fl)))
                        .m_82549_(lado.m_82490_(Math.cos(ang) * rad)).m_82549_(cima.m_82490_(Math.sin(ang) * rad));
                us[idx] = fa;
                vs[idx] = fl;
                // Foam covers the last 18% of the length and brightness the first quarter.
                esp[idx] = sat((fl - 0.82) / 0.18);
                bri[idx] = sat(1 - fl * 4);
            }
        }
        f.malha(pts, normais(pts, w), w, us, vs, esp, bri, cor, nf, tipo, sem);
    }

    /** cristas — ondas de blocos que se erguem em anéis a partir do ponto, avançando com o tempo. */
    private static void cristas(FxDado b, FxContexto c, FxSaida f, Vec3 p, double t, double sem) {
        double r = c.r(), vida = b.n("vida", 40, r);
        if (t > vida) return;
        double vel = b.n("vel", 0.5, r), raio = b.n("raio", 12, r), r0 = b.n("r0", 1.6, r), alt = b.n("alt", 0.9, r);
        double larg = b.n("larg", 0.9, r), passo = b.n("passo", 3, r), para = b.n("para", 1e9, r), tam = b.n("tam", 0.9, r);
        double some = b.n("some", 12, r), angF = b.n("ang", 0, r), abreF = b.n("abre", 360, r);
        int ncr = (int) b.n("cr", 3, r);
        int max = quantos(b, c, 420);
        int feitos = 0;
        // The crest front moves out at vel and freezes once t reaches "para".
        double pos = vel * Math.min(t, para);
        double s = sat((vida - t) / Math.max(1, some));
        double abre = abreF * Math.PI / 180, ang0 = angF * Math.PI / 180;
        // env is smoothstep of the remaining life over "some", so crests shrink away before vida.
        double env = s * s * (3 - 2 * s);
        for (int k = 0; k < 60; k++) {
            // Rings are spaced tam * 0.96 apart, up to 60 rings or until raio is passed.
            double rad = r0 + k * tam * 0.96;
            if (rad > raio) break;
            double soma = 0, incl = 0;
            for (int j = 0; j < ncr; j++) {
                // ncr crests follow each other passo apart; each is a Gaussian of width larg and
                // each later one is 22% weaker; incl sums slope times height and later tilts the
                // blocks.
                double x = (rad - (pos - j * passo)) / larg;
                double g = Math.exp(-x * x) * (1 - 0.22 * j);
                soma += g;
                incl += x * g;
            }
            // Height also falls by up to 45% toward raio; rings lower than 0.06 are skipped.
            double y = soma * (alt * (1 - 0.45 * rad / raio) * env);
            if (y < 0.06) continue;
            // Blocks per ring fill the arc at about tam * 1.04 spacing with a minimum of 3.
            // Example: r0 1.6, tam 0.9, ring 2 at radius 3.33 over 360° gives floor(22.3) = 22
            // blocks.
            int n = (int) Math.max(3, Math.floor(abre * rad / (tam * 1.04)));
            for (int i = 0; i < n; i++) {
                // Reaching the cap ends the whole method, so outer rings get no blocks.
                if (feitos >= max) return;
                double q = i + k * 71 + sem * 37;
                double a = ang0 - abre * 0.5 + (i + 0.5 + 0.24 * (h(q, 1) - 0.5)) / n * abre;
                double yy = y * (0.72 + 0.5 * h(q, 2));
                double sz = tam * (0.86 + 0.2 * h(q, 3));
                Vec3 pp = v(p.f_82479_ + Math.cos(a) * rad, p.f_82480_ + yy - sz * 0.5, p.f_82481_ + Math.sin(a) * rad);
                // Positions that c.livre rejects are skipped and do not count toward the cap.
                if (!c.livre(pp, sz)) continue;
                feitos++;
                // Each block faces its own angle (-a) and tips by -0.34 incl, so it leans with the
                // crest's slope.
                f.bloco((int) Math.floor(h(q, 4) * 3), pp,
                        v(0.1 * (h(q, 5) - 0.5), -a + 0.12 * (h(q, 6) - 0.5), -0.34 * incl + 0.16 * (h(q, 7) - 0.5)), sz, 1);
            }
        }
    }

    /** cupula — cúpula de energia que incha e some, com aro, anel de poeira e cacos. */
    private static void cupula(FxDado b, FxContexto c, FxSaida f, Vec3 p, double t, double sem) {
        double r = c.r(), R = b.n("R", 5, r), u = t / b.n("vida", 26, r);
        float[] cor = b.cor("cor", 0x52B8FF), po = b.cor("po", TERRA);
        if (u <= 1) {
            // The shell swells to full size over the first 6 units of t, and the inner white shell
            // is 72% as large.
            double rr = R * (0.25 + 0.75 * eout(sat(t / 6)));
            f.casca(p, rr, cor, 0.3 * (1 - u));
            f.casca(p, rr * 0.72, BRANCO, 0.16 * (1 - u));
            f.brilho(p, rr * 2.2, rr * 2.2, 0, cor, 0.26 * (1 - u));
            circulo(f, v(p.f_82479_, p.f_82480_ - R * 0.25, p.f_82481_), v(0, 1, 0), rr * 1.25, 48,
                    0.22 * (1 - u) + 0.05, 0.5 * (1 - u), cor, false);
        }
        // After vida the dust ring (life 30) and shards (life 50) keep going on their own timers.
        anelDe(c, f, p, t, 30, R * 0.4, R * 2.0, (int) Math.round(44 * c.det()), R * 0.4, R * 0.28, 0.45, 5 + sem, po, false);
        estouroDe(c, f, p, t, (int) Math.round(34 * c.det()), R * 1.8, (int) b.n("tipo", 0, r), R * 0.1, 0.1, 0.006, 21 + sem, 50);
    }

    /** chamas — línguas de fogo em fitas que sobem em volta do ponto. */
    private static void chamas(FxDado b, FxContexto c, FxSaida f, Vec3 p, double tau, double sem) {
        double r = c.r(), nf = b.n("k", 0.5, r), raio = b.n("raio", 0.5, r), alt = b.n("alt", 2, r);
        double larg = b.n("larg", 0.16, r), vel = b.n("vel", 1, r);
        if (nf <= 0.01) return;
        float[] cor = b.cor("cor", 0x40A6FF);
        int n = quantos(b, c, 18);
        for (int i = 0; i < n; i++) {
            double q = i + 2100 + sem;
            // lr loops 0..1 per tongue; the tongue rises with it and fades in and out as sin(π
            // lr).
            double lr = mod(tau * vel * (0.7 + 0.6 * h(q, 1)) + h(q, 2), 1);
            double ang = h(q, 3) * 6.28 + lr * 0.8;
            double rd = raio * (0.7 + 0.5 * h(q, 4));
            Vec3[] pts = new Vec3[6];
            double[] lg = new double[6];
            for (int s = 0; s < 6; s++) {
                double fr = s / 5.0;
                // Each tongue covers 0.28 alt in height from its base at 0.9 lr alt, and its
                // radius narrows with height while wobbling.
                double y = alt * (lr * 0.9 + fr * 0.28);
                double rr = rd * (1 + 0.25 * Math.sin(y * 2 + tau * 4 + i)) * (1 - 0.45 * y / alt);
                pts[s] = v(p.f_82479_ + Math.cos(ang + fr * 0.25) * rr, p.f_82480_ + y,
                        p.f_82481_ + Math.sin(ang + fr * 0.25) * rr);
                // Width follows a sine over the length, thin at both ends and widest near the
                // middle.
                lg[s] = larg * Math.sin((fr * 0.9 + 0.05) * 3.14);
            }
            f.fita(pts, lg, um(nf * Math.sin(lr * 3.14)), cor, false, false);
        }
    }
}
