/*
 * Draws a shattering glass rift, either the sky rift (id "f_ceu") or a jump rift in the world, by
 * appending render primitives to lists the caller supplies. Engine samples are copied into F.
 * estadoVidro then turns one F plus the script timings into an Estado that holds the seeded web,
 * the loosening schedule, the window frame, how far each radial line has broken, the brightness
 * and the beat timing. vidroFx builds that state once per call and passes it to the crack, hole,
 * shard and theme layers. fendaCeu then adds the sky-only wind, debris, hands, chimes and final
 * tear. Webs are cached per seed in a synchronized map, and every other result is rebuilt on each
 * call.
 */
package com.dragonminez.champions.eventoaovivo.comum;

import com.dragonminez.champions.cosmos.travessia.TravessiaFx;
import com.dragonminez.champions.cosmos.travessia.TravessiaFx.Lote;
import com.dragonminez.champions.transformation.motor.TfBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;

/**
 * A Fenda-Vidro: a teia de vidro estilhaçada radialmente, o buraco que cresce de dentro pra fora,
 * os cacos que se soltam e os efeitos do céu (vento, destroços, mãos, badaladas e o rasgo final).
 * A teia é determinística por semente.
 */
public final class EvFenda {
    public static final int VIDRO_NR = 14;                                        // linhas = raios da estrela
    public static final int BURACO_SALTO = 4;
    /**
     * estadoVidro divides by VIDRO_ANEIS[BURACO_CEU - 1], which is 58.0. That scales 0.62 of the
     * sky rift's tam to this ring's radius before the sky factors are applied.
     */
    public static final int BURACO_CEU  = 6;                                      // anel de referência do tamanho no céu

    private EvFenda() {}

    /**
     * There are nine base radii, one per ring, and teia multiplies each by 1 + 0.10 times a hashed
     * jitter per node. quadroSalto scales ring 4 (42.0) to half the rift size. crescimentoRadial
     * uses the last radius, 150.0, as the full crack length.
     */
    public static final double[] VIDRO_ANEIS = {5.0, 11.0, 19.0, 29.0, 42.0, 58.0, 78.0, 102.0, 150.0}; // raios dos anéis
    /**
     * tema() falls back to "ouro" for a null or unknown name, and "ouro" is the only entry with
     * semVerde set.
     */
    public static final Map<String, Tema> TEMA;
    /** O destino (para qual mundo a fenda leva): cor dos cacos do lado de dentro. */
    public static final Map<String, double[]> COR_DESTINO;
    /**
     * These are the outer flame colours of the hole border in mioloBuraco. Themes with semVerde
     * replace them with their own cor and luz. The arrays are static and mutable, so writing into
     * them affects every rift.
     */
    static final double[] FOGO_VERDE;
    static final double[] FOGO_VIOLETA;
    // posição (fração do contorno) de onde saem as duas mãos
    public static final double[] LADOS_MAOS;
    public static final double FENDA_ELEV = 17.0;
    /**
     * This is the distance of the sky frame from the eye; mode "ar" uses FENDA_DIST_AR instead.
     * Sizes are scaled by dist / FENDA_DIST, which is about 0.27 for 40 / 148.
     */
    public static final double FENDA_DIST = 148.0;
    public static final double FENDA_DIST_AR = 40.0;
    public static final double ESCALA_CEU = 0.66;
    /**
     * teia fills this seed-to-web cache. The synchronized wrapper guards each single get and put,
     * and teia stops adding entries once 512 seeds are stored.
     */
    private static final Map<Integer, Teia> MEMO_TEIA;

    static {
        // The table is built in a plain HashMap and published only through an unmodifiable view,
        // so any put through TEMA throws UnsupportedOperationException.
        Map<String, Tema> t = new HashMap<>();
        t.put("vortice",  new Tema(EvFxBase.v3(1.0, 0.55, 0.25),  EvFxBase.v3(1.0, 0.86, 0.62), false)); // laranja/brasa
        t.put("papel",    new Tema(EvFxBase.v3(0.98, 0.90, 0.70), EvFxBase.v3(1.0, 0.98, 0.90), false)); // amarelo papel
        t.put("pixel",    new Tema(EvFxBase.v3(0.66, 0.42, 1.0),  EvFxBase.v3(0.95, 0.85, 1.0), false)); // violeta
        t.put("vitral",   new Tema(EvFxBase.v3(0.50, 0.82, 1.0),  EvFxBase.v3(0.90, 0.98, 1.0), false)); // azul claro
        t.put("abobora",  new Tema(EvFxBase.v3(1.0, 0.55, 0.15),  EvFxBase.v3(1.0, 0.86, 0.50), false)); // laranja
        t.put("pupila",   new Tema(EvFxBase.v3(1.0, 0.82, 0.29),  EvFxBase.v3(1.0, 0.97, 0.70), false)); // âmbar
        t.put("anel",     new Tema(EvFxBase.v3(1.0, 0.80, 0.42),  EvFxBase.v3(1.0, 0.95, 0.78), false)); // dourado
        t.put("caramelo", new Tema(EvFxBase.v3(1.0, 0.50, 0.75),  EvFxBase.v3(1.0, 0.88, 0.94), false)); // rosa
        t.put("costelas", new Tema(EvFxBase.v3(0.92, 0.88, 0.82), EvFxBase.v3(1.0, 0.97, 0.92), false)); // osso
        t.put("tinta",    new Tema(EvFxBase.v3(0.85, 0.88, 1.0),  EvFxBase.v3(1.0, 1.0, 1.0),   false)); // branco-azulado
        t.put("agua",     new Tema(EvFxBase.v3(0.36, 0.72, 1.0),  EvFxBase.v3(0.85, 0.96, 1.0), false)); // água
        t.put("estatica", new Tema(EvFxBase.v3(0.86, 0.88, 0.92), EvFxBase.v3(1.0, 1.0, 1.0),   false)); // cinza
        t.put("ouro",     new Tema(EvFxBase.v3(1.0, 0.82, 0.48),  EvFxBase.v3(1.0, 0.97, 0.84), true));  // dourado sem verde
        TEMA = Collections.unmodifiableMap(t);
        Map<String, double[]> d = new HashMap<>();
        d.put("vortice",  EvFxBase.v3(0.66, 0.3, 1.0));
        d.put("papel",    EvFxBase.v3(0.94, 0.88, 0.72));
        d.put("pixel",    EvFxBase.v3(0.66, 0.42, 1.0));
        d.put("catedral", EvFxBase.v3(0.5, 0.82, 1.0));
        d.put("gigante",  EvFxBase.v3(1.0, 0.6, 0.2));
        d.put("serpente", EvFxBase.v3(1.0, 0.72, 0.36));
        d.put("escolha",  EvFxBase.v3(1.0, 0.45, 0.75));
        d.put("doces",    EvFxBase.v3(1.0, 0.55, 0.82));
        d.put("ossos",    EvFxBase.v3(0.95, 0.4, 0.3));
        d.put("escolhido",EvFxBase.v3(1.0, 0.55, 0.82));
        d.put("sombras",  EvFxBase.v3(0.92, 0.94, 1.0));
        d.put("abismo",   EvFxBase.v3(0.3, 0.72, 1.0));
        d.put("zapping",  EvFxBase.v3(0.8, 0.85, 0.9));
        d.put("anel",     EvFxBase.v3(1.0, 0.82, 0.45));
        d.put("real",     EvFxBase.v3(0.55, 0.42, 0.9));
        COR_DESTINO = Collections.unmodifiableMap(d);
        FOGO_VERDE  = new double[]{0.45, 1.0, 0.50}; // chama externa clássica
        FOGO_VIOLETA= new double[]{0.62, 0.32, 1.0}; // chama externa larga
        LADOS_MAOS = new double[]{0.0, 0.5};
        MEMO_TEIA = Collections.synchronizedMap(new HashMap<>());
    }

    /**
     * cor is the main body colour and luz is the bright core. semVerde swaps the green and violet
     * colours of the border flames, the sparks and the jump-rift crack veil for the theme's own
     * colours.
     */
    public record Tema(double[] cor, double[] luz, boolean semVerde) {}

    /** Tema da fenda pelo nome; sem tema conhecido, o dourado. */
    static Tema tema(String nome) {
        // At most two lookups happen: the named theme, then "ouro", which the static block always
        // puts in TEMA.
        Tema t = nome == null ? null : TEMA.get(nome);
        return t != null ? t : TEMA.get("ouro");
    }

    // === A fenda, copiada da amostra do motor ==================================================
    public static final class F {
        /**
         * Mutable copy of one engine rift sample. The id "f_ceu" marks the sky rift, and the fase
         * values "abre" and "fecha" switch masking and closing behaviour.
         */
        public String id;
        public String tema;
        public String destino;
        public String fase;
        public double[] pos;
        public double tam;
        /**
         * estadoVidro treats 0 or NaN as 1 and otherwise truncates the value to int before mixing
         * it into the web seed.
         */
        public double semente;
        /**
         * estadoVidro reads this as closing progress while fase is "fecha" and clamps it to 0..1
         * into Estado.fecha.
         */
        public double u;
        /**
         * This is the crossing time. mascaraFenda turns the mask full once the sample time reaches
         * it, agendaSalto passes it on as cruza, and estaloFecha snaps no earlier than t + 0.3.
         */
        public double t;
        /**
         * surge, abre and fecha are the crack start, hole opening and closing times on the sample
         * clock. agendaSalto derives its whole schedule from them.
         */
        public double surge;
        public double abre;
        public double fecha;
        /**
         * NaN or 0 means both worlds. Any other value is compared with -1 or 1, which vidroFx and
         * mascaraFenda derive from the viewer's world.
         */
        public double lado = Double.NaN;
        public boolean chao;
        public boolean tela;
        public boolean segura;
        /**
         * The sample constructor never sets this, so it stays false unless assigned later. When
         * true, mioloBuraco gives a jump rift the dark-background look instead of the open window.
         */
        public boolean mini;
        public double puxa = -1.0;
        public double dentro;
        /**
         * pu and du use -1 as the unset value. cacosVidro extends shards by ease(pu) while pu is
         * non-negative, and extends them fully when only du is non-negative.
         */
        public double pu = -1.0;
        public double du = -1.0;
        public double[] saida;
        /**
         * Defaults to true. mascaraFenda only considers rifts that have janela set and tela clear.
         */
        public boolean janela = true;
        public double[] estagios;

        public F() {}

        /**
         * Copies field by field. pos, saida and estagios keep whatever array references the record
         * accessors return, and mini is left at false.
         */
        public F(EvMotor.FendaS s) {
            id = s.id();
            tema = s.tema();
            destino = s.destino();
            fase = s.fase();
            pos = s.pos();
            tam = s.tam();
            semente = s.semente();
            u = s.u();
            t = s.t();
            surge = s.surge();
            abre = s.abre();
            fecha = s.fecha();
            lado = s.lado();
            chao = s.chao();
            tela = s.tela();
            segura = s.segura();
            puxa = s.puxa();
            dentro = s.dentro();
            pu = s.pu();
            du = s.du();
            saida = s.saida();
            janela = s.janela();
            estagios = s.estagios();
        }

        /**
         * The copy is shallow: it shares pos, saida and estagios with this object, so mutating
         * those arrays affects both. Unlike the sample constructor, it carries mini over.
         */
        F copia() {
            F f = new F();
            f.id = id;
            f.tema = tema;
            f.destino = destino;
            f.fase = fase;
            f.pos = pos;
            f.tam = tam;
            f.semente = semente;
            f.u = u;
            f.t = t;
            f.surge = surge;
            f.abre = abre;
            f.fecha = fecha;
            f.lado = lado;
            f.chao = chao;
            f.tela = tela;
            f.segura = segura;
            f.mini = mini;
            f.puxa = puxa;
            f.dentro = dentro;
            f.pu = pu;
            f.du = du;
            f.saida = saida;
            f.janela = janela;
            f.estagios = estagios;
            return f;
        }

        /** Sem lado definido (NaN ou 0): vale para os dois mundos. */
        boolean semLado() {
            // Any other value, such as 1 or -1, must equal the viewer's side for the rift to count
            // as the viewer's own.
            return Double.isNaN(lado) || lado == 0.0;
        }
    }

    /**
     * Builds one F per engine sample, in the order of S.fendas. The list is new on every call, so
     * reassigning fields of these F objects does not touch the sample.
     */
    public static List<F> fendas(EvMotor.Amostra S) {
        List<F> l = new ArrayList<>(S.fendas.size());
        for (EvMotor.FendaS s : S.fendas) l.add(new F(s));
        return l;
    }

    // === O Quadro da janela ===================================================================
    /** O olho de onde a fenda do céu é vista: o do ctx, o da fenda, ou um padrão. */
    public static double[] olhoCeu(EvFxBase.Ctx ctx) {
        if (ctx != null && ctx.olho != null) return ctx.olho;
        EvFxBase.Fenda0 F = ctx != null ? ctx.fenda : null;
        // Falls back to (0, 1.62, 10) when neither the context nor its fenda supplies an eye. ctx
        // itself may be null.
        return F != null && F.olho() != null ? F.olho() : EvFxBase.v3(0.0, 1.62, 10.0);
    }

    /**
     * Window frame. c is the web centre in world space, u and v are the in-plane axes that pf
     * multiplies by k, n faces back toward the viewer and dir is its opposite. copia shares the
     * vector arrays.
     */
    public static final class Quadro {
        public double[] olho;
        public double[] dir;
        public double[] u;
        public double[] v;
        public double[] n;
        public double[] c;
        public double yaw;
        public double k;
        public double dist;
        public String modo;
        public boolean ceu;

        Quadro copia() {
            Quadro q = new Quadro();
            q.olho = olho;
            q.dir = dir;
            q.u = u;
            q.v = v;
            q.n = n;
            q.c = c;
            q.yaw = yaw;
            q.k = k;
            q.dist = dist;
            q.modo = modo;
            q.ceu = ceu;
            return q;
        }
    }

    /** O quadro do vidro-céu: a fenda a uma distância fixa do olho, na direção do yaw, elevada. */
    public static Quadro quadroFenda(EvFxBase.Ctx ctx) {
        // A null ctx or fenda is replaced by an all-null Fenda0, so the yaw, mode and eye defaults
        // below all apply.
        EvFxBase.Fenda0 F = (ctx != null && ctx.fenda != null) ? ctx.fenda : new EvFxBase.Fenda0(null, null, null);
        double[] olho = olhoCeu(ctx);
        double yaw = F.yaw() != null ? F.yaw().doubleValue() : 180.0;
        String modo = (F.modo() != null && !F.modo().isEmpty()) ? F.modo() : "ceu";
        // Yaw defaults to 180 and mode to "ceu". In mode "ar" the rift sits 40 units away instead
        // of 148, and k becomes 40 / 148, about 0.27. estadoVidro later replaces k for the sky
        // rift but keeps this distance ratio.
        double dist = "ar".equals(modo) ? FENDA_DIST_AR : FENDA_DIST;
        double k = dist / FENDA_DIST;
        double el = 0.29670597283903605; // FENDA_ELEV em radianos
        double[] fr = TfBase.PES.frente(yaw);
        // The horizontal facing from TfBase.PES.frente(yaw) is tilted up by el: y becomes sin(el)
        // and the horizontal parts are scaled by cos(el).
        double[] dir = EvFxBase.v3(fr[0] * Math.cos(el), Math.sin(el), fr[2] * Math.cos(el));
        // u is perpendicular to both dir and world up, so it lies horizontal. v = u × dir then
        // points up along the window.
        double[] u = TfBase.V.norm(TfBase.V.cross(dir, EvFxBase.v3(0, 1, 0)));
        double[] v = TfBase.V.cross(u, dir);
        Quadro q = new Quadro();
        q.olho = olho;
        q.yaw = yaw;
        q.dir = dir;
        q.u = u;
        q.v = v;
        q.n = TfBase.V.mul(dir, -1.0);
        // The centre sits dist along dir from the eye, so the window moves with the eye.
        q.c = TfBase.V.add(olho, TfBase.V.mul(dir, dist));
        q.k = k;
        q.dist = dist;
        q.modo = modo;
        q.ceu = true;
        return q;
    }

    /** O quadro do vidro-salto: deitado no chão, ou de pé virado para a multidão. */
    public static Quadro quadroSalto(F f) {
        double[] c = f.pos;
        // Floor rifts face straight up. Standing rifts face the point (0, 8 + y / 2,
        // EvPalco.MULTIDAO[2] + 10), so a rift at height 4 aims at height 10 over the crowd.
        double[] n = f.chao ? EvFxBase.v3(0, 1, 0)
            : TfBase.V.norm(TfBase.V.sub(EvFxBase.v3(0, 8 + c[1] * 0.5, EvPalco.MULTIDAO[2] + 10), c));
        // For floor rifts u is the world x axis. For standing rifts it is the horizontal axis up ×
        // n, and in both cases v = n × u completes the frame.
        double[] u = f.chao ? EvFxBase.v3(1, 0, 0) : TfBase.V.norm(TfBase.V.cross(EvFxBase.v3(0, 1, 0), n));
        double[] v = TfBase.V.cross(n, u);
        double[] dir = TfBase.V.mul(n, -1.0);
        Quadro q = new Quadro();
        // The nominal eye stands 30 units in front of the window along n, and dist records the
        // same 30.
        q.olho = TfBase.V.add(c, TfBase.V.mul(n, 30.0));
        q.dir = dir;
        q.u = u;
        q.v = v;
        q.n = n;
        q.c = c;
        // k maps web units so that ring 4 (radius 42) spans half of tam. For example, tam 10 gives
        // k = 5 / 42, about 0.119.
        q.k = (f.tam / 2.0) / VIDRO_ANEIS[4];
        q.dist = 30.0;
        q.modo = "salto";
        q.ceu = false;
        return q;
    }

    /** Ponto (a, b) do plano da janela em coordenadas do mundo. */
    static double[] pf(Quadro Q, double a, double b) {
        // Returns c + (u·a + v·b)·k. Callers pass noTeia output, whose b is already flattened by
        // 0.86.
        return EvFxBase.v3(Q.c[0] + (Q.u[0] * a + Q.v[0] * b) * Q.k,
            Q.c[1] + (Q.u[1] * a + Q.v[1] * b) * Q.k,
            Q.c[2] + (Q.u[2] * a + Q.v[2] * b) * Q.k);
    }

    // === A teia — ESTILHAÇADO RADIAL =========================================================
    static double[] puxoes(EvFxBase.Tempos T) { return new double[]{T.maos + 1.7, T.maos + 3.4, T.maos + 5.1}; }

    /** A teia de vidro: NR linhas radiais desalinhadas × NA anéis irregulares. Fixa por semente. */
    public record Teia(int nr, int na, double[][] th, double[][] rr, double[][] meio) {}

    /** Quando cada nó (linha i, anel j) se solta. */
    interface Solta { double em(Teia w, int sem, int i, int j); }

    /**
     * Returns the cached web for the seed, or builds a new one. For each ring j, row i holds the
     * node angle th, the node radius rr and the sideways offset meio of the edge midpoint, which
     * trincasTeia uses. All jitter comes from EvFxBase.hs, keyed by seed and node, with a separate
     * salt for each array.
     */
    public static Teia teia(int sem) {
        Teia cache = MEMO_TEIA.get(sem);
        if (cache != null) return cache;
        int nr = VIDRO_NR, na = VIDRO_ANEIS.length;
        double[][] th = new double[nr + 1][na], rr = new double[nr + 1][na], meio = new double[nr + 1][na];
        for (int i = 0; i <= nr; i++) {
            int ii = i % nr;
            // linhas desalinhadas (jitter de até 38% do passo); a última repete a primeira uma volta adiante
            double base = (ii + 0.38 * EvFxBase.hs(sem, ii, 1)) / nr * Math.PI * 2 + 0.15
                + (i == nr ? Math.PI * 2 : 0);
            for (int j = 0; j < na; j++) {
                // The key ii * 16 + j stays distinct for every node because there are only nine
                // rings, fewer than 16.
                th[i][j]   = base + 0.045 * EvFxBase.hs(sem, ii * 16 + j, 2);
                rr[i][j]   = VIDRO_ANEIS[j] * (1.0 + 0.10 * EvFxBase.hs(sem, ii * 16 + j, 3)); // anéis irregulares
                meio[i][j] = 0.6 * EvFxBase.hs(sem, ii * 16 + j, 5);                 // deslocamento da aresta do meio
            }
        }
        cache = new Teia(nr, na, th, rr, meio);
        // Once 512 seeds are stored, a web for a new seed is still returned but is rebuilt on
        // every later call.
        if (MEMO_TEIA.size() < 512) MEMO_TEIA.put(sem, cache); // teto p/ o cache não crescer sem fim
        return cache;
    }

    // nó da teia em coordenadas da janela; j<0 é o centro
    static double[] noTeia(Teia W, int i, int j) {
        // Converts node (i, j) from polar form to window units, with y flattened by 0.86 so the
        // web is wider than tall. Any negative ring returns the centre, which is how d[i] = -1
        // becomes a hole of size zero on that line.
        if (j < 0) return new double[]{0, 0};
        return new double[]{W.rr[i][j] * Math.cos(W.th[i][j]), W.rr[i][j] * Math.sin(W.th[i][j]) * 0.86};
    }

    /**
     * Timing plan for one rift. fissura and fissuraDur drive the axis cracks; teia0, teiaPasso and
     * teiaDur drive the staggered other lines; arcos0 and arcoPasso drive the ring arcs. abre,
     * cruza and fecha are the opening, crossing and closing times, and solta gives each node's
     * loosening time.
     */
    record Agenda(double fissura, double fissuraDur, double teia0, double teiaPasso, double teiaDur,
                  double arcos0, double arcoPasso, double abre, double cruza, double fecha, Solta solta) {}

    // Janela do CÉU: os anéis se soltam nos marcos do roteiro (vento, destroços, puxões, badaladas).
    static Agenda agendaCeu(EvFxBase.Tempos T) {
        // The sky plan is keyed to script marks in T. Cracks start at T.fenda + 1.4, web lines
        // start at T.lua + 0.4 and step 0.42 s, arcs start at T.lua + 1.4, and the hole opens at
        // T.vento. Each ring then loosens on its own event.
        return new Agenda(T.fenda + 1.4, 3.2,
            T.lua + 0.4, 0.42, 2.4, T.lua + 1.4, 0.85, T.vento, 1.6, 2.4,
            (W, sem, i, j) -> {
            double h = EvFxBase.hf(sem, i * 16 + j, 4); // jitter fixo por nó
            // Rings 0 and 1 loosen with the wind, ring 1 0.04 s later. Ring 2 is spread over 2.4 s
            // from debris start + 0.3. Ring 3 loosens on the first pull, and ring 4 on the second
            // or third pull, alternating by line.
            if (j <= 1) return T.vento + 0.04 * j + 0.06 * h;
            if (j == 2) return T.destrocos + 0.3 + 2.4 * h;
            if (j == 3) return puxoes(T)[0] + 0.05 * h;
            if (j == 4) return puxoes(T)[1 + (i % 2)] + 0.05 * h;
            if (j <= 6) { int kb = (j - 5) * 6 + (i % 6); return (kb < T.badaladas.length ? T.badaladas[kb] : -1.0 + kb * 0.08) + 0.03 * h; }
            // anéis externos: só parte deles se solta, e cada vez menos
            return h < 0.6 - 0.25 * (j - 7) ? 0.02 * (j - 7) + 0.06 * h : 1e9;
        });
    }

    // Janela do SALTO: a teia racha entre o surge e o abre; os anéis internos caem no abre.
    static Agenda agendaSalto(F f) {
        // The cracking window is abre - surge, at least 0.6 s. Example: surge 2 and abre 4 give
        // racha 2. The axis crack then starts at 2 and lasts 0.8 s, lines start at 2.36 and step
        // 0.08 s over 0.7 s, and arcs start at 2.8 and step 0.14 s.
        double racha = Math.max(0.6, f.abre - f.surge);
        return new Agenda(f.surge, Math.min(1.6, racha * 0.4), f.surge + racha * 0.18, racha * 0.04, racha * 0.35,
            f.surge + racha * 0.4, racha * 0.07, f.abre, f.t, f.fecha, (W, sem, i, j) -> {
            double h = EvFxBase.hf(sem, i * 16 + j, 4);
            // Inner nodes with h < 0.3 drop a fixed fraction before abre. For example, h 0.1 drops
            // about 0.257 s before abre.
            if (j < 2 && h < 0.3) return f.abre - 0.42857142857142855 * (0.5 + h); // alguns nós internos caem antes do abre
            // Rings 0 to 4 follow abre with small per-ring and per-node delays. Rings 5 to 8 of a
            // jump rift get 1e9 and stay attached.
            if (j <= 4) return f.abre + 0.045 * j + 0.06 * h;
            return 1e9;
        });
    }

    // === Estado da janela por frame (calculado uma vez, lido por todas as camadas) ===========
    public static final class Estado {
        /**
         * estadoVidro fills this once per call, and every drawing layer reads it. copia is
         * shallow.
         */
        public F f;
        public boolean ceu;
        public boolean buraco;
        public EvFxBase.Tempos T;
        Agenda A;
        public Teia W;
        public Quadro Q;
        public int sem;
        /**
         * d[i] is the outermost ring already loosened on line i, or -1 when none is. The cells
         * from the centre out to that ring form the hole.
         */
        public int[] d;
        /**
         * raioMin and raioMax are the smallest and largest node radii across the broken edges.
         * mioloBuraco sizes its dark disc and its spirals from raioMin.
         */
        public double raioMin;
        public double raioMax;
        public double brilho;
        /**
         * Seconds since the last beat. On the sky it is the last chime in T.badaladas at or before
         * t, and it stays 1e9 before the first chime. On a jump rift it is measured from the
         * current sixteenth-note slot.
         */
        public double xb;
        public double t;
        /**
         * Closing progress 0..1 of a jump rift in phase "fecha", and 0 otherwise. Layers fade by
         * vivo = 1 - fecha.
         */
        public double fecha;
        public Tema tema;
        /**
         * Wind, debris and hand strengths from the world sample. They stay 0 when the world
         * reports no rift.
         */
        public double fVento;
        public double fDestrocos;
        public double fMaos;

        Estado copia() {
            Estado e = new Estado();
            e.f = f;
            e.ceu = ceu;
            e.buraco = buraco;
            e.T = T;
            e.A = A;
            e.W = W;
            e.Q = Q;
            e.sem = sem;
            e.d = d;
            e.raioMin = raioMin;
            e.raioMax = raioMax;
            e.brilho = brilho;
            e.xb = xb;
            e.t = t;
            e.fecha = fecha;
            e.tema = tema;
            e.fVento = fVento;
            e.fDestrocos = fDestrocos;
            e.fMaos = fMaos;
            return e;
        }
    }

    /**
     * Picks the sky or jump schedule and frame by id, then derives the seed and rescales the sky
     * frame. It then walks every radial line to find how far that line has broken and how large
     * the hole is. Finally it computes the brightness and beat phase and packs everything into one
     * Estado.
     */
    public static Estado estadoVidro(EvRoteiro R, EvMotor.Amostra S, EvFxBase.Ctx ctx, F f) {
        EvFxBase.Tempos T = EvFxBase.tempos(R);
        double t = S.t;
        boolean ceu = "f_ceu".equals(f.id);
        // The seed is the context seed XOR (rift seed × 0x9E3779B1). Because * binds tighter than
        // ^, the product is taken first, and the int multiplication wraps on overflow. A rift seed
        // of 0 or NaN counts as 1.
        int sem = EvFxBase.semDe(ctx) ^ (f.semente == 0 || Double.isNaN(f.semente) ? 1 : (int) f.semente) * 0x9E3779B1;
        Teia W = teia(sem);
        Agenda A = ceu ? agendaCeu(T) : agendaSalto(f);
        Quadro Q = ceu ? quadroFenda(ctx) : quadroSalto(f);
        boolean fechando = !ceu && "fecha".equals(f.fase);
        // Sky scale is 0.62 of tam divided by ring radius 58, times the distance ratio and
        // ESCALA_CEU. With tam 60 in mode "ceu": 60 × 0.62 / 58 × 1 × 0.66 ≈ 0.42.
        if (ceu) Q.k = f.tam * 0.62 / VIDRO_ANEIS[BURACO_CEU - 1] * (Q.dist / FENDA_DIST) * ESCALA_CEU;

        // progresso por linha e extensão atual do buraco (min/máx dos dois vizinhos)
        int[] d = new int[W.nr];
        double raioMin = 1e9, raioMax = 0;
        for (int i = 0; i < W.nr; i++) {
            // Counts how many rings in a row have reached their loosening time and stops at the
            // first ring still attached. A later ring that loosened early therefore does not count
            // until every ring inside it has gone.
            int j = 0;
            while (j < W.na && t >= A.solta().em(W, sem, i, j)) j++;
            d[i] = j - 1;
            // The hole edge on line i runs between node j-1 of line i and node j-1 of line i + 1,
            // so both radii feed raioMin and raioMax. A line with no broken ring contributes 0.
            double r = j > 0 ? Math.min(W.rr[i][j - 1], W.rr[i + 1][j - 1]) : 0;
            raioMin = Math.min(raioMin, r);
            raioMax = Math.max(raioMax, j > 0 ? Math.max(W.rr[i][j - 1], W.rr[i + 1][j - 1]) : 0);
        }
        double xA = t - A.abre();
        // Jump example: at xA = 0.15, brilho = 0.6 + 0.6 × 1 × e^-0.225 + 0.3 × 0.5 ≈ 1.23, and
        // the flash term then decays. The sky sum combines a 6 s ramp after T.lua, a 0.3 step
        // after abre, a ramp over the last 3 s before zero, and a decaying 0.8·e^-2t after zero.
        double brilho = ceu
            ? 0.55 + 0.2 * EvFxBase.clamp((t - T.lua) / 6, 0, 1) + 0.3 * EvFxBase.clamp(xA / 0.3, 0, 1)
                + 0.45 * EvFxBase.clamp((t + 3) / 3, 0, 1) + (t > 0 ? 0.8 * Math.exp(-2 * t) : 0)
            : 0.6 + 0.6 * EvFxBase.clamp(xA / 0.15, 0, 1) * Math.exp(-Math.max(0, xA) * 1.5) + 0.3 * EvFxBase.clamp(xA / 0.3, 0, 1);
        double xb = 1e9;
        // Sky: takes the offset from each chime at or before t, keeping the last one in the array.
        // Jump rift: takes the offset from the first value of EvFxBase.semicolcheia(R, t), plus
        // 0.001.
        if (ceu) { for (double tb : T.badaladas) if (t >= tb) xb = t - tb; }
        else     { xb = t - EvFxBase.semicolcheia(R, t)[0] + 0.001; }

        Estado E = new Estado();
        E.f = f;
        E.ceu = ceu;
        E.T = T;
        E.A = A;
        E.W = W;
        E.Q = Q;
        E.sem = sem;
        E.d = d;
        // raioMin keeps its 1e9 start only if no line was examined, and in that case it reads as
        // 0.
        E.raioMin = raioMin > 1e8 ? 0 : raioMin;
        E.raioMax = raioMax;
        E.buraco = raioMax > 0;
        E.brilho = brilho;
        E.xb = xb;
        E.t = t;
        E.tema = tema(f.tema);
        // Only jump rifts in phase "fecha" close. Their u is clamped to 0..1, and the layers dim
        // by 1 - fecha.
        E.fecha = fechando ? EvFxBase.clamp(f.u, 0, 1) : 0;
        EvMotor.MundoS M = S.mundo;
        // The strengths are copied only when the world sample has a rift. Otherwise they stay 0,
        // and fendaCeu skips the wind, debris and hand layers.
        if (M.temFenda) {
            E.fVento = M.fVento;
            E.fDestrocos = M.fDestrocos;
            E.fMaos = M.fMaos;
        }
        return E;
    }

    // === Contorno do buraco ===================================================================
    static double[][] contornoBuraco(Estado E) {
        // Builds the hole outline in window units. For each line it takes the broken node on that
        // line and the one on the next line, both at ring d[i], giving 2 × nr = 28 points in order
        // around the web. A line with d[i] = -1 contributes two centre points, pinching the
        // outline to the middle there.
        Teia W = E.W;
        double[][] o = new double[W.nr * 2][];
        for (int i = 0; i < W.nr; i++) {
            int j = E.d[i];
            o[i * 2]     = noTeia(W, i, j);
            o[i * 2 + 1] = noTeia(W, i + 1, j);
        }
        return o;
    }
    static double[][] contorno3(Estado E) {
        // The same outline mapped through pf into world space, one point per entry.
        double[][] ct = contornoBuraco(E);
        double[][] o = new double[ct.length][];
        for (int i = 0; i < ct.length; i++) o[i] = pf(E.Q, ct[i][0], ct[i][1]);
        return o;
    }

    // === Crescimento das rachaduras ===========================================================
    // Comprimento radial da rachadura da linha i: mistura do tempo quantizado na semicolcheia com o tempo contínuo.
    static double crescimentoRadial(EvRoteiro R, Estado E, double t, int i) {
        // Crack length on line i at time t, from 0 up to 150. g gives the grown fraction at a
        // given time. It is evaluated both at the beat-snapped time tq and at t, and k weights the
        // snapped value, so the cracks advance mostly in steps on the beat.
        Agenda A = E.A;
        double rmax = VIDRO_ANEIS[VIDRO_ANEIS.length - 1];
        double[] sq = EvFxBase.semicolcheia(R, t);
        // k is 0.85 plus 0.15 times the second semicolcheia value, so a value of 0.5 gives 0.925.
        double tq = sq[0], k = 0.85 + 0.15 * sq[1];
        boolean eixo = (i == 0 || i * 2 == E.W.nr); // as linhas do eixo principal rompem primeiro (a fissura)
        DoubleUnaryOperator g = tt -> eixo
            ? 0.55 * EvFxBase.eout((tt - A.fissura()) / A.fissuraDur()) + 0.45 * EvFxBase.ease((tt - A.fissura() - A.fissuraDur()) / Math.max(1.0, A.teiaDur() * 3))
            : 0.8 * EvFxBase.eout((tt - A.teia0() - ((i * 5) % E.W.nr) * A.teiaPasso()) / A.teiaDur())
                + 0.2 * EvFxBase.ease((tt - A.abre() + 1.0) / 2.0);
        // Example with k 0.9, g(tq) 0.4 and g(t) 0.5: 150 × (0.36 + 0.05) = 61.5. A negative blend
        // is floored at 0.
        return rmax * Math.max(0, g.applyAsDouble(tq) * k + g.applyAsDouble(t) * (1 - k));
    }

    // === Renderização =========================================================================
    /** Desenha o vidro inteiro da fenda.
     *  @param oc prims no referencial do CÉU · @param om prims do MUNDO */
    public static Estado vidroFx(List<TravessiaFx.Prim> oc, List<TravessiaFx.Prim> om,
                                 EvRoteiro R, EvMotor.Amostra S, EvFxBase.Ctx ctx, F f) {
        // Computes the state once, then draws into oc for the sky rift or om for a jump rift,
        // layer by layer. The layers are the starting fissure, a growth glow, the cracks, the sky
        // rays, the stages, the hole, the f_reino extras, the shards, the theme details, the
        // closing snap and the pull. It returns the state so fendaCeu can reuse it.
        Estado E = estadoVidro(R, S, ctx, f);
        List<TravessiaFx.Prim> o = E.ceu ? oc : om;
        Quadro Q = E.Q; double k = Q.k, t = S.t, br = E.brilho, xA = t - E.A.fissura();
        Tema tm = E.tema;

        // The viewer's side is 1 in world 2 and -1 otherwise, including for a null context. meu
        // also holds for rifts with no side.
        int ladoMeu = ctx != null && ctx.estado != null && ctx.estado.mundo() == 2 ? 1 : -1;
        boolean meu = f.semLado() || f.lado == ladoMeu;
        // A closed jump rift skips every layer below and draws only the exit effect, and only on
        // its own side.
        if (!E.ceu && "fecha".equals(f.fase)) {
            if (meu) EvFx.saidaFenda(o, R, S, ctx, f, E.sem);
            return E; // fechada: só a saída
        }
        // The sky rift always has fecha 0, so its vivo stays 1.
        double vivo = 1.0 - E.fecha;

        // === 1) a fissura inicial: estrela + brilho no centro ===
        if (xA > -0.2 && xA < 14) {
            // Fissure flash alpha rises over the half second after xA = -0.2 and holds until 1.4
            // s. It then fades linearly, but never below 0.45, until the window ends at xA = 14.
            // At xA = 5.4 it is 0.5.
            double a = EvFxBase.clamp((xA + 0.2) / 0.5, 0, 1) * (xA < 1.4 ? 1 : EvFxBase.clamp(1 - (xA - 1.4) / 8, 0.45, 1));
            double tw = 0.8 + 0.2 * Math.sin(t * 9);
            // Star and glow sizes swell from 5 and 12 web units by another 18 and 30 over the
            // first 1.4 s. tw adds a 9 rad/s shimmer to the star.
            EvFxBase.sprite(o, Lote.ESTRELA, Q.c, k * (5 + 18 * EvFxBase.eout(xA / 1.4)) * tw, tm.luz(), 0.95 * a * vivo);
            EvFxBase.sprite(o, Lote.BRILHO, Q.c, k * (12 + 30 * EvFxBase.eout(xA / 1.4)), E.ceu ? EvFxBase.C.violeta : tm.cor(), 0.5 * a * vivo);
        }
        // brilho que acompanha o crescimento das rachaduras
        double cresce = crescimentoRadial(R, E, t, 0);
        EvFxBase.sprite(o, Lote.BRILHO, Q.c, k * (cresce * 1.4 + 40), E.ceu ? EvFxBase.C.violeta : tm.cor(), 0.18 * br * vivo);

        if (E.buraco) EvFxBase.sprite(o, Lote.BRILHO, Q.c, k * (E.raioMax * 3.2 + 20), tm.cor(), 0.30 * br * vivo); // luz atrás do buraco

        // === 2) TRINCAS de VIDRO ===
        trincasTeia(o, R, Q, E, t, ctx, vivo);

        // === 2.5) raios do céu até o chão ===
        if (E.ceu && "f_ceu".equals(f.id))
            raiosDoCeu(o, Q, E, t, ctx, br * vivo * (0.45 + 0.55 * EvFxBase.clamp((t + 30) / 30, 0, 1)));

        // === 3) estágios sobre a teia ===
        if (!E.ceu || meu) EvFx.estagiosFenda(o, R, S, ctx, f, E);
        // The interior is drawn only once some line has lost a ring.
        if (E.buraco) mioloBuraco(o, R, Q, E, t, ctx);
        // Only the rift with id "f_reino" passes the state to EvReinoJanela for its extra layer.
        if ("f_reino".equals(f.id)) EvReinoJanela.fenda(o, R, E, t, ctx);
        // === 3.6) CACOS de VIDRO ===
        cacosVidro(o, Q, E, t, ctx);
        // Theme details appear on jump rifts from abre on; the sky rift never draws them.
        if (!E.ceu && t >= E.A.abre()) detalheTema(o, E, t, ctx);
        if (E.fecha > 0) estaloFecha(o, E, t, ctx);
        // The pull effect is drawn only for jump rifts on the viewer's side.
        if (!E.ceu && meu) EvFx.puxaoFx(o, R, S, ctx, f, E, E.sem);
        return E;
    }

    // === Raios do céu: leque de fitas da fenda até o chão =====================================
    static void raiosDoCeu(List<TravessiaFx.Prim> o, Quadro Q, Estado E, double t,
                                 EvFxBase.Ctx ctx, double forca) {
        // Draws a fan of n glow ribbons from the sky window down to ground level near the eye.
        // Nothing is drawn when the strength is at most 0.01.
        if (forca <= 0.01) return;
        double[] olho = Q.olho != null ? Q.olho : EvFxBase.olhoDe(ctx);
        double[] c = Q.c;
        // Ground is taken 1.62 below the eye. Each ribbon lands at 0.4 + 0.3 h of the eye-to-rift
        // depth dz, measured from the rift.
        double chao = olho[1] - 1.62, dz = olho[2] - c[2];
        // violeta → laranja com o tempo, puxado pro creme
        double[] cor = TfBase.V.lerp(TfBase.V.lerp(EvFxBase.C.violeta, EvFxBase.C.laranja, EvFxBase.clamp((t + 24) / 24, 0, 1)), EvFxBase.C.creme, 0.25);
        int n = EvFxBase.nE(7.0, ctx);
        for (int i = 0; i < n; i++) {
            double h = EvFxBase.hf(E.sem, i, 611);
            double a = ((i + 0.5) / n - 0.5) * 1.5 + 0.1 * Math.sin(t * 0.21 + i * 1.7); // leque + balanço lento
            // The fan angle spreads about ±0.75 rad plus the sway, and 0.55 × dz × tan(a) sets
            // each foot's sideways offset.
            double[] pe = EvFxBase.v3(c[0] + dz * 0.55 * Math.tan(a), chao, c[2] + dz * (0.4 + 0.3 * h));
            int k = 7; double[][] pts = new double[k][]; double[] lg = new double[k], al = new double[k];
            for (int j = 0; j < k; j++) {
                double u = j / (double) (k - 1);
                pts[j] = TfBase.V.lerp(c, pe, u); // o raio nasce na fenda
                // Width starts at 3 × Q.k at the rift and adds (7 + 10 h) units by the foot.
                lg[j] = Q.k * 3 + (7 + 10 * h) * u;
                // Alpha ramps in over the first 8 percent of the ribbon, falls as (1 - u)^1.3 to
                // zero at the ground, and carries a slow flicker per ribbon.
                al[j] = forca * (0.13 + 0.12 * h) * EvFxBase.clamp(u / 0.08, 0, 1)
                    * Math.pow(1 - u, 1.3) * (0.75 + 0.25 * Math.sin(t * (0.7 + h) + i));
            }
            EvFxBase.fita(o, Lote.GLOW, pts, lg, al, cor);
        }
    }

    // === 4) TRINCAS de VIDRO (estilhaçado radial) =============================================
    /** Rachaduras radiais que crescem com o tempo + arcos entre linhas vizinhas. */
    static void trincasTeia(List<TravessiaFx.Prim> o, EvRoteiro R, Quadro Q, Estado E, double t,
                                  EvFxBase.Ctx ctx, double vivo) {
        // For each line, draws a jagged ribbon from where the hole ends out to the current crack
        // length, then quadratic arcs between neighbouring lines on rings that are still attached.
        // Crack paths zigzag through each segment's offset midpoint taken from teia.
        Teia W = E.W; double k = Q.k; int nr = W.nr;
        Agenda A = E.A;
        // no céu, as trincas somem logo depois do zero
        double fade = (E.ceu && t > 0 ? EvFxBase.clamp(1 - t / 0.5, 0, 1) : 1) * vivo;
        double boost = 1.0 + 0.9 * EvFxBase.pulso(E.xb, 0.02, 0.18);
        double pul = 0.78 + 0.22 * Math.sin(t * 2.4);
        // The return comes after the fade is computed, so sky cracks vanish once t reaches 0.5,
        // and jump cracks vanish when the rift has fully closed.
        if (fade <= 0) return;
        double al = 0.85 * fade * boost * pul;
        Tema tm = E.tema;
        // The wide veil is violet except on a jump rift whose theme has semVerde. Before T.lua on
        // the sky, the veil uses the theme colour instead, because enf is then above 1.
        double[] veu = E.ceu || !tm.semVerde() ? EvFxBase.C.violeta : tm.cor();
        double enf = (E.ceu && t < E.T.lua) ? 1.7 : 1.0; // antes da lua, trincas mais largas
        for (int i = 0; i < nr; i++) {
            // Lines shorter than half a unit draw nothing.
            double L = crescimentoRadial(R, E, t, i);
            if (L < 0.5) continue;
            // começa na quebra mais externa das duas células vizinhas
            int j0 = Math.max(E.d[(i + nr - 1) % nr], E.d[i]);
            List<double[]> pts = new ArrayList<>();
            // r0 is the radius where the drawn crack starts. The path begins at the centre only
            // when neither neighbouring cell has broken.
            double r0 = j0 >= 0 ? W.rr[i][j0] : 0;
            if (j0 < 0) pts.add(new double[]{0, 0});
            // Walks outward one ring per step, adding each segment's offset midpoint and far node.
            // It stops inside the first segment the crack has not finished.
            for (int j = Math.max(0, j0); j < W.na; j++) {
                double[] a = noTeia(W, i, j - 1), b = noTeia(W, i, j);
                // A zero or NaN segment length uses 1 as the divisor, so the normal stays finite.
                double seg = TfBase.hypot(b[0] - a[0], b[1] - a[1]), sg = seg == 0 || Double.isNaN(seg) ? 1 : seg;
                double nx = -(b[1] - a[1]) / sg, ny = (b[0] - a[0]) / sg;
                // The midpoint is pushed sideways along the segment normal by meio times 12
                // percent of the segment length.
                double m = W.meio[i][j] * seg * 0.12;
                double[] meio = {(a[0] + b[0]) / 2 + nx * m, (a[1] + b[1]) / 2 + ny * m};
                if (W.rr[i][j] > L) {
                    // ff is the fraction of the unfinished segment already covered. Past one half,
                    // the path goes through the midpoint and then part of the way to b. Example:
                    // rings at 29 and 42 with L = 39 give ff ≈ 0.77, so the tip lies 54 percent of
                    // the way from the midpoint to b.
                    double ff = j > 0 ? (L - W.rr[i][j - 1]) / (W.rr[i][j] - W.rr[i][j - 1]) : L / W.rr[i][j];
                    if (ff > 0.5) pts.add(meio); // a aresta passa pelo ponto do meio
                    pts.add(ff > 0.5 ? new double[]{meio[0] + (b[0] - meio[0]) * (ff - 0.5) * 2, meio[1] + (b[1] - meio[1]) * (ff - 0.5) * 2}
                                     : new double[]{a[0] + (meio[0] - a[0]) * ff * 2, a[1] + (meio[1] - a[1]) * ff * 2});
                    break;
                }
                pts.add(meio); pts.add(b);
            }
            // Lines whose crack has not passed r0, or that produced only one point, are skipped.
            if (pts.size() < 2 || L <= r0) continue;
            double[][] pp = new double[pts.size()][];
            for (int q = 0; q < pp.length; q++) pp[q] = pf(Q, pts.get(q)[0], pts.get(q)[1]);
            EvFxBase.fita(o, Lote.GLOW, pp, 5 * k * enf, 0.3 * al, enf > 1 ? tm.cor() : veu);  // véu largo
            EvFxBase.fita(o, Lote.GLOW, pp, 2.4 * k * enf, 0.6 * al, tm.cor());          // corpo
            EvFxBase.fita(o, Lote.NUCLEO, pp, 0.8 * k * enf, al, tm.luz());                // núcleo
            // estrela na ponta + faísca que percorre a rachadura
            EvFxBase.sprite(o, Lote.ESTRELA, pp[pp.length - 1], 3.2 * k * (0.6 + 0.8 * EvFxBase.pulso(E.xb, 0.01, 0.1)), tm.luz(), 0.7 * fade);
            // The spark phase is t × 0.5 plus a hashed offset per line. fz falls as that phase
            // advances, so the spark runs from the crack tip back toward its start.
            double fz = (1.0 - EvFxBase.frac(t * 0.5 + EvFxBase.hf(E.sem, i, 57)));
            double x  = fz * (pp.length - 1);
            // i0 and the factor x - i0 place the spark between two path vertices. The upper index
            // is capped at the last vertex.
            int i0 = (int) Math.floor(x);
            EvFxBase.sprite(o, Lote.BRILHO, TfBase.V.lerp(pp[i0], pp[Math.min(pp.length - 1, i0 + 1)], x - i0), 7 * k, tm.luz(), 0.6 * al);
        }
        // ARCOS entre linhas vizinhas, nos anéis ainda não soltos
        for (int j = 0; j < W.na - 1; j++) for (int i = 0; i < nr; i++) {
            // Arcs only span rings that are still attached on line i.
            if (E.d[i] >= j) continue;
            // Each arc starts at arcos0 plus one arcoPasso per ring, plus 0.7 × arcoPasso times a
            // hashed delay.
            double ini = A.arcos0() + j * A.arcoPasso() + A.arcoPasso() * 0.7 * EvFxBase.hf(E.sem, i * 16 + j, 61);
            double[] sq = EvFxBase.semicolcheia(R, t);
            // g is the drawn fraction of the arc. It grows from 0 at ini over max(0.12, 0.6 ×
            // arcoPasso) seconds of beat-snapped time and is weighted by 0.85 + 0.15 times the
            // beat value.
            double g = EvFxBase.clamp((Math.max(sq[0], ini) - ini) / Math.max(0.12, A.arcoPasso() * 0.6), 0, 1) * (0.85 + 0.15 * sq[1]);
            if (g <= 0) continue;
            // só depois que as duas rachaduras vizinhas alcançaram o anel
            if (Math.min(crescimentoRadial(R, E, t, i), crescimentoRadial(R, E, t, (i + 1) % nr)) < W.rr[i][j]) continue;
            // The arc endpoints are the ring-j nodes on lines i and i + 1.
            double[] mI = noTeia(W, i, j), mD = noTeia(W, i + 1, j);
            double[] m = {(mI[0] + mD[0]) * 0.47, (mI[1] + mD[1]) * 0.47}; // controle puxado pra dentro
            double[][] pts = new double[5][];
            for (int s = 0; s <= 4; s++) {
                double u = s / 4.0 * g; // o arco avança de uma linha à outra
                // Quadratic Bézier from mI through control point m to mD. u only runs up to g, so
                // a partial arc ends between the two lines.
                double[] qq = {(1 - u) * (1 - u) * mI[0] + 2 * (1 - u) * u * m[0] + u * u * mD[0],
                                     (1 - u) * (1 - u) * mI[1] + 2 * (1 - u) * u * m[1] + u * u * mD[1]};
                pts[s] = pf(Q, qq[0], qq[1]);
            }
            EvFxBase.fita(o, Lote.GLOW, pts, 2.6 * k, 0.4 * al, tm.cor());
            EvFxBase.fita(o, Lote.NUCLEO, pts, 0.6 * k, 0.8 * al, tm.luz());
        }
    }

    // === 5) INTERIOR do buraco + a borda ======================================================
    /** Miolo: fundo escuro, espirais, blocos, contorno em chamas, faíscas e brasas. */
    static void mioloBuraco(List<TravessiaFx.Prim> o, EvRoteiro R, Quadro Q, Estado E, double t,
                                  EvFxBase.Ctx ctx) {
        // Draws the hole: an optional dark disc with shadow wedges, rotating spiral ribbons,
        // floating dark cubes, an inset glow outline, two sky-only orange marks, the flaming
        // border, sparks jumping between outline points, and embers drifting inward. Jump rifts
        // that are not mini keep fundo at 0, which leaves the interior open.
        Teia W = E.W; double k = Q.k, br = E.brilho, vivo = 1.0 - E.fecha;
        int nr = W.nr;
        Tema tm = E.tema;
        double[][] ct3 = contorno3(E);
        boolean janela = !E.ceu && !E.f.mini;
        double fundo = janela ? 0 : 0.96 * (E.ceu && t > 0 ? 1 - 0.7 * EvFxBase.eout(t / 0.6) : 1); // a janela não escurece o fundo
        if (E.ceu && t > -0.86) {
            // The sky burst weight k2 ramps from 0 at t = -0.86 to 0.35 just before zero. At zero
            // it jumps to 1 and then decays back toward 0.35.
            double k2 = t < 0 ? (t + 0.86) / 0.86 * 0.35 : 0.35 + 0.65 * Math.exp(-0.8 * t);
            EvFxBase.sprite(o, Lote.BRILHO, Q.c, Math.max(4, E.raioMax) * 2.2 * k, EvFxBase.v3(1.0, 0.62, 0.32), 0.75 * k2);
            EvFxBase.sprite(o, Lote.ESTRELA, Q.c, Math.max(4, E.raioMax) * 1.2 * k, EvFxBase.C.creme, 0.5 * k2);
        }
        if (fundo > 0) {
            // The dark disc is 1.15 × raioMin across, using a radius of at least 1 unit.
            EvFxBase.disco(o, Q.c, Q.n, Math.max(1, E.raioMin) * 1.15 * k, EvFxBase.C.vazio, fundo);
            // sombras do centro até cada corda do contorno
            for (int i = 0; i < nr; i++) {
                int j = E.d[i]; if (j < 0) continue;
                double[] a = noTeia(W, i, j), b = noTeia(W, i + 1, j);
                double[] m = {(a[0] + b[0]) / 2, (a[1] + b[1]) / 2}; // meio da corda
                double L = TfBase.hypot(m[0], m[1]);
                double w = TfBase.hypot(a[0] - b[0], a[1] - b[1]); // largura da corda
                // Chords whose midpoint lies within 90 percent of raioMin are already covered by
                // the disc and get no wedge.
                if (L <= E.raioMin * 0.9) continue;
                // Each wedge runs from the centre to 97 percent of the chord midpoint, with widths
                // 0, 0.9 and 1.5 chord widths at its three points.
                EvFxBase.fita(o, Lote.SOMBRA, new double[][]{Q.c, pf(Q, m[0] * 0.5, m[1] * 0.5), pf(Q, m[0] * 0.97, m[1] * 0.97)},
                    EvFxBase.v3(0, w * 0.9 * k, w * 1.5 * k), fundo, EvFxBase.C.vazio);
            }
        }
        // espirais girando dentro do buraco
        double rr = Math.max(2, E.raioMin) * 0.95, gira = t * (0.9 + (E.ceu ? 0.6 * EvFxBase.clamp(t + 3, 0, 3) : 0.8));
        // Open windows start the spirals at 62 percent of the radius, which keeps the centre
        // clear. Other holes start them at 12 percent.
        double rIn = janela ? 0.62 : 0.12;
        boolean reino = "f_reino".equals(E.f.id);
        // The f_reino rift draws no spirals and no floating cubes.
        int nb = reino ? 0 : EvFxBase.nE(4.0, ctx);
        double[][] coresB = {EvFxBase.C.magenta, tm.cor(), EvFxBase.C.violeta, EvFxBase.C.alma};
        for (int b = 0; b < nb; b++) {
            double[][] pts = new double[19][];
            double[] al = new double[19];
            for (int s = 0; s <= 18; s++) {
                double f = s / 18.0, r = rr * (rIn + (0.97 - rIn) * f);
                // The nb arms are evenly offset, each turns 3.4 rad from its inner to its outer
                // end, and all rotate with gira. Alpha peaks halfway along each arm.
                double a = (double) b / nb * Math.PI * 2 + gira + f * 3.4;
                pts[s] = pf(Q, r * Math.cos(a), r * Math.sin(a) * 0.86);
                al[s] = (janela ? 0.3 : 0.55) * br * Math.sin(Math.PI * f) * vivo;
            }
            EvFxBase.fita(o, Lote.GLOW, pts, (0.8 + rr * 0.06) * k, al, coresB[b % 4]);
        }
        // blocos escuros flutuando no miolo
        int nl = reino ? 0 : EvFxBase.nP(janela ? 6.0 : 10.0, ctx);
        for (int i = 0; i < nl; i++) {
            double a = EvFxBase.hf(E.sem, i, 31) * Math.PI * 2 + t * 0.25;
            // Cubes sit at rr × (0.7 + 0.25 h) in open windows and at rr × 0.7 h otherwise.
            double r = rr * (janela ? 0.7 + 0.25 * EvFxBase.hf(E.sem, i, 32) : 0.7 * EvFxBase.hf(E.sem, i, 32));
            double[] p = pf(Q, r * Math.cos(a), r * Math.sin(a) * 0.86);
            EvFxBase.cubo(o, p, 0.9 * k, EvFxBase.v3(0, a, 0), EvFxBase.v3(0.08, 0.04, 0.06));
            EvFxBase.sprite(o, Lote.BRILHO, p, 3.2 * k, tm.cor(), 0.35 * vivo);
        }
        // contorno recuado 14% pra dentro
        double[][] dentro = new double[ct3.length][];
        for (int i = 0; i < ct3.length; i++) dentro[i] = TfBase.V.lerp(Q.c, ct3[i], 0.86);
        EvFxBase.fita(o, Lote.GLOW, dentro, 5 * k, (janela ? 0.3 : 0.5) * br * vivo, tm.cor(), true);
        // dois traços laranja dentro do buraco entre a 9ª e a 12ª badalada (só no céu)
        EvFxBase.Tempos T = E.T;
        // The marks read chime indices 8 and 11, so they need at least 12 chimes. ab ramps in over
        // 0.25 s after index 8 and drops over the last 0.08 s before index 11.
        if (E.ceu && T.badaladas.length >= 12) {
            double ab = EvFxBase.clamp((t - T.badaladas[8]) / 0.25, 0, 1) * EvFxBase.clamp((T.badaladas[11] - t) / 0.08, 0, 1);
            if (ab > 0.01) {
                for (int lado : new int[]{-1, 1}) {
                    // The marks sit at x = ±3.6, y = 1.4 in window units. Each leans outward by
                    // 0.3 and is 2.8 × ab tall.
                    double cx = lado * 3.6, cy = 1.4, h = 2.8 * ab;
                    EvFxBase.fita(o, Lote.GLOW, new double[][]{pf(Q, cx, cy - h * 0.5), pf(Q, cx + lado * 0.3, cy + h * 0.5)},
                        new double[]{3.4 * k, 0.0}, 0.95, EvFxBase.v3(1.0, 0.55, 0.12));
                    EvFxBase.sprite(o, Lote.BRILHO, pf(Q, cx, cy), 6.0 * k, EvFxBase.C.laranja, 0.6 * ab);
                }
            }
        }
        // borda em chamas
        double bd = 1.0 + 0.7 * EvFxBase.pulso(E.xb, 0.03, 0.25), tremula = 0.75 + 0.25 * Math.sin(t * 23) * Math.sin(t * 7.3);
        // The flames are green and violet unless the theme has semVerde, in which case they use
        // cor and luz.
        double[] fogo = tm.semVerde() ? tm.cor() : FOGO_VERDE;
        EvFxBase.fita(o, Lote.GLOW, ct3, 9 * k, 0.26 * br * vivo * tremula, tm.semVerde() ? tm.luz() : FOGO_VIOLETA, true);  // borda quente larga
        double[][] fora = new double[ct3.length][];
        for (int i = 0; i < ct3.length; i++) fora[i] = TfBase.V.lerp(Q.c, ct3[i], 1.03); // borda externa, colada no contorno
        EvFxBase.fita(o, Lote.GLOW, fora, 5 * k, 0.32 * br * vivo * tremula, fogo, true);   // fogo fino por fora
        // bd = 1 + 0.7 × pulso(xb) widens the body and core of the border after each beat.
        EvFxBase.fita(o, Lote.GLOW, ct3, 3 * k * bd, 0.85 * vivo, tm.cor(), true);
        EvFxBase.fita(o, Lote.NUCLEO, ct3, 0.7 * k * bd, vivo, tm.luz(), true);
        // FAÍSCAS entre pontos do contorno, sorteadas a cada fatia de 0.06s
        int fatia = (int) Math.floor(t / 0.06);
        int na = EvFxBase.nE(4.0, ctx);
        for (int a = 0; a < na; a++) {
            int semB = E.sem ^ (fatia + a * 7919) * 0x9E3779B1; // semente por fatia+slot: estável dentro da fatia
            // Start and end points are chosen from the outline by hashed index. Because the seed
            // changes with each 0.06 s slice, a spark stays steady within its slice and is
            // reshuffled on the next.
            double[] pIni = ct3[(int) Math.floor(EvFxBase.hf(semB, a, 1) * ct3.length)];
            double[] pFim = ct3[(int) Math.floor(EvFxBase.hf(semB, a, 2) * ct3.length)];
            double d = TfBase.V.len(TfBase.V.sub(pFim, pIni));
            if (d < 2 * k) continue; // pontos colados demais: pula
            double[][] pts = new double[8][];
            // lado is the in-plane perpendicular to the spark. Interior points bend along it by
            // hashed jitter plus a sine bulge of 15 percent of the length, and every point sits
            // 0.5 × k in front along n.
            double[] lado = TfBase.V.norm(TfBase.V.cross(TfBase.V.sub(pFim, pIni), Q.n));
            for (int q = 0; q <= 7; q++) {
                double f = q / 7.0;
                double des = (q == 0 || q == 7) ? 0 : EvFxBase.hs(semB, a * 16 + q, 3) * 0.12 * d + Math.sin(f * Math.PI) * 0.15 * d;
                pts[q] = TfBase.V.add(TfBase.V.lerp(pIni, pFim, f), TfBase.V.add(TfBase.V.mul(lado, des), TfBase.V.mul(Q.n, 0.5 * k)));
            }
            EvFxBase.fita(o, Lote.GLOW, pts, 1.4 * k, 0.45 * vivo, tm.semVerde() ? tm.cor() : FOGO_VERDE);
            EvFxBase.fita(o, Lote.NUCLEO, pts, 0.22 * k, 0.9 * vivo, tm.luz());
        }
        // BRASAS saindo do contorno para o centro
        int nbr = EvFxBase.nP(36.0, ctx);
        for (int i = 0; i < nbr; i++) {
            // Each ember has its own cycle of 1.2 s plus a hashed extra, and a hashed phase.
            // ein(ph) × 0.8 carries it from an outline point most of the way to the centre, and
            // sin(π ph) fades it in and out.
            double ph = EvFxBase.frac(t / (1.2 + EvFxBase.hf(E.sem, i, 41)) + EvFxBase.hf(E.sem, i, 42));
            double fl = 0.55 + 0.45 * Math.sin(t * (17 + 9 * EvFxBase.hf(E.sem, i, 44)) + i);
            double[] p = ct3[(int) Math.floor(EvFxBase.hf(E.sem, i, 43) * ct3.length)];
            // Two of every three embers are orange; every third uses the theme's light colour.
            EvFxBase.ponto(o, Lote.PONTOS, TfBase.V.lerp(p, Q.c, EvFxBase.ein(ph) * 0.8),
                i % 3 != 0 ? EvFxBase.v3(1.0, 0.6, 0.2) : tm.luz(), Math.sin(Math.PI * ph) * fl * vivo, (1.2 + 0.8 * EvFxBase.hf(E.sem, i, 45)) * k);
        }
        // brilhos em vértices do contorno
        for (int i = 0; i < ct3.length; i += 3)
            EvFxBase.sprite(o, Lote.BRILHO, ct3[i], 3.5 * k, tm.luz(), 0.4 * br * vivo * (tm.semVerde() ? 0.5 : 1));
    }

    // === Zonas das mãos: os cacos são empurrados para fora delas ==============================
    record ZonaMao(double[] c, double r, double[] fo) {}

    /** Zonas (no plano da janela) ocupadas pelas mãos que saem pela borda. Só no céu. */
    static List<ZonaMao> zonasMaos(Estado E, double t) {
        // Returns null, not an empty list, when the rift is not the sky rift, when hand strength
        // is at most 0.01, or before either hand starts. Callers pass the null straight to
        // foraDasMaos, which then moves nothing.
        if (!E.ceu || E.fMaos <= 0.01) return null;
        double[][] ct = contornoBuraco(E); EvFxBase.Tempos T = E.T;
        List<ZonaMao> out = new ArrayList<>();
        // Zone size scales with fMaos. Full strength gives esc 14 and a zone radius of 11.9.
        double esc = 14 * E.fMaos;
        double[] ss = LADOS_MAOS;
        for (int j = 0; j < ss.length; j++) {
            // The second hand starts 0.15 s after the first.
            double x = t - (T.maos + 0.15 * j); if (x <= 0) continue;
            double sai = EvFxBase.eout(x / 0.8);
            double[] b = ct[(int) Math.min(ct.length - 1, Math.round(ss[j] * ct.length))];
            double[] fo = TfBase.V.norm(EvFxBase.v3(b[0], b[1], 0));     // para fora pela borda do buraco
            // As sai grows, the zone centre slides from the hole centre to the border node, ending
            // 0.3 × esc beyond it along the outward direction fo.
            out.add(new ZonaMao(new double[]{b[0] * sai + fo[0] * esc * 0.3, b[1] * sai + fo[1] * esc * 0.3}, esc * 0.85, fo));
        }
        return out.isEmpty() ? null : out;
    }

    /** Empurra o ponto pa para fora das zonas; devolve o quanto ele estava dentro (0 fora, 1 centro). */
    static double foraDasMaos(List<ZonaMao> Z, double[] pa) {
        // Mutates pa in place: a point inside a zone is moved onto that zone's circle. Zones are
        // applied in list order, so a later zone can push a point back into an earlier one. A
        // point exactly at a zone's centre is pushed along that zone's fo.
        double dentro = 0; if (Z == null) return 0;
        for (ZonaMao z : Z) {
            double dx = pa[0] - z.c()[0], dy = pa[1] - z.c()[1], d = TfBase.hypot(dx, dy);
            // Depth example: radius 12 and distance 3 give 1 - 3/12 = 0.75. The largest depth over
            // all zones is returned.
            if (d >= z.r()) continue; dentro = Math.max(dentro, 1 - d / z.r());
            double ux = d > 1e-3 ? dx / d : z.fo()[0], uy = d > 1e-3 ? dy / d : z.fo()[1];
            pa[0] = z.c()[0] + ux * z.r(); pa[1] = z.c()[1] + uy * z.r();
        }
        return dentro;
    }

    // === 3.6) CACOS de VIDRO ==================================================================
    /** Cada célula solta vira um caco (duas placas: frente e verso) que salta para fora e gira. */
    static void cacosVidro(List<TravessiaFx.Prim> o, Quadro Q, Estado E, double t,
                                 EvFxBase.Ctx ctx) {
        // Every loosened cell of the hole becomes a two-slab shard that flies out from the cell
        // centre, lifts off the plane, spins and shrinks. Cell (i, j) is bounded by rings j - 1
        // and j of lines i and i + 1, and ring 0's inner corners are the centre. Sky shards are
        // blasted outward after zero, while jump shards are held back while the rift pulls or
        // closes.
        Teia W = E.W; double k = Q.k; int nr = W.nr;
        // A contido of 0 or NaN counts as 1.
        double cont = ctx != null && ctx.contido != 0.0 && !Double.isNaN(ctx.contido) ? ctx.contido : 1.0;
        // passo is 1, 2 or 3, because the product is floored at 0.35 and 1 / 0.35 rounds to 3. A
        // product of 0.5 gives passo 2, and (i * 3 + j) % passo then keeps every other cell.
        int passo = (int) Math.max(1L, Math.round(1.0 / Math.max(0.35, EvFxBase.q(ctx) * cont))); // menos cacos em qualidade baixa
        // The back face takes its colour from the destination table and falls back to the theme
        // colour.
        double[] dest = E.f.destino != null && COR_DESTINO.containsKey(E.f.destino) ? COR_DESTINO.get(E.f.destino) : E.tema.cor();
        boolean ouro = !E.ceu && "ouro".equals(E.f.tema);
        // The front face is dark violet on the sky, pale gold for the "ouro" jump theme, and
        // otherwise the theme colour blended 70 percent toward near-black.
        double[] agora = E.ceu ? EvFxBase.v3(0.14, 0.09, 0.22)
            : ouro ? EvFxBase.v3(0.98, 0.84, 0.55) : TfBase.V.lerp(E.tema.cor(), EvFxBase.v3(0.1, 0.08, 0.12), 0.7);
        // volta eases from 0 to 1 as the jump rift closes, pulling shards back and stopping their
        // spin.
        double volta = E.fecha > 0 ? EvFxBase.ein(E.fecha) : 0;
        List<ZonaMao> ZM = zonasMaos(E, t);
        for (int i = 0; i < nr; i++) {
            // The loop stops at d[i], so only loosened rings produce shards.
            for (int j = 0; j < W.na && E.d[i] >= j; j++) {
                if ((i * 3 + j) % passo != 0) continue;
                double ts = E.A.solta().em(W, E.sem, i, j);
                // x is the time since this cell loosened, and it drives the shard's jump and spin.
                double x = t - ts;
                if (x < 0) continue;
                double[] a = noTeia(W, i, j - 1), b = noTeia(W, i + 1, j - 1);
                double[] c2 = noTeia(W, i + 1, j), d2 = noTeia(W, i, j);
                double[] m = {(a[0] + b[0] + c2[0] + d2[0]) / 4, (a[1] + b[1] + c2[1] + d2[1]) / 4}; // centro da célula
                double[] rad = TfBase.V.norm(EvFxBase.v3(m[0], m[1], 0));
                // Width is 90 percent of the outer edge length and height is 90 percent of the
                // ring gap, each at least 1. Ring 0's gap is measured from the centre.
                double larg = Math.max(1, TfBase.hypot(c2[0] - d2[0], c2[1] - d2[1]) * 0.9);
                double alt = Math.max(1, W.rr[i][j] - (j > 0 ? W.rr[i][j - 1] : 0)) * 0.9;
                double h = EvFxBase.hf(E.sem, i * 16 + j, 71);
                // After abre, jump rifts other than "ouro" damp shard motion by up to 60 percent,
                // easing in over 0.8 s.
                double puxa = !E.ceu && !ouro && t > E.A.abre() ? EvFxBase.ease((t - E.A.abre()) / 0.8) * 0.6 : 0;
                // The sky blast distance after zero approaches (40 + 50 h) / 2.2. At t = 1 it is
                // about 0.404 × (40 + 50 h).
                double blast = E.ceu && t > 0 ? (1 - Math.exp(-2.2 * t)) / 2.2 * (40 + 50 * h) : 0;
                // pulo lifts the shard off the plane and fora moves it outward. Both ease in over
                // 0.6 s, then keep growing linearly, and both are scaled down by puxa and volta.
                double pulo = (5 * EvFxBase.eout(x / 0.6) + 0.8 * x) * (1 - puxa) * (1 - volta);
                double fora = (2 * EvFxBase.eout(x / 0.6) + 0.6 * x) * (1 - puxa) * (1 - volta);
                double[] pa = {m[0] + rad[0] * (fora + blast * 0.7),
                    m[1] + rad[1] * (fora + blast * 0.7) + 0.8 * Math.sin(t * 1.3 + i + j) * (1 - volta)};
                // Hand zones push the shard's window position aside, and naMao also reduces its
                // lift and size below.
                double naMao = foraDasMaos(ZM, pa);
                // Jump shards move toward the viewer by (4 + 6 h) units, eased by pu while pu is
                // set and applied in full once only du is set.
                double estende = !E.ceu ? (E.f.pu >= 0 ? EvFxBase.ease(E.f.pu) : E.f.du >= 0 ? 1 : 0) * (4 + 6 * h) : 0;
                double[] c = TfBase.V.add(pf(Q, pa[0], pa[1]),
                    TfBase.V.mul(Q.n, (pulo * (1 - 0.8 * naMao) + blast * 0.5 + estende) * k));
                // Sky shards shrink to nothing by t = 1.7. Closing keeps at least 70 percent of
                // the size, and a shard at the centre of a hand zone keeps 55 percent.
                double esc = EvFxBase.clamp(1 - (E.ceu && t > 0 ? t / 1.7 : 0), 0, 1) * (1 - volta * 0.3) * (1 - 0.45 * naMao);
                // Gold jump shards also fade out over 0.6 s after abre, each delayed by 0.12 h.
                if (ouro && t > E.A.abre())
                    esc *= 1 - EvFxBase.ease(EvFxBase.clamp((t - E.A.abre() - 0.12 * h) / 0.6, 0, 1));
                if (esc <= 0.02) continue;
                // eR is the radial direction in world space and eixo is the tilt axis in the
                // plane. Rotating both the radial and the normal by ang gives the shard's own
                // frame, which eulerXYZ turns into angles for the cubes.
                double[] eR = TfBase.V.norm(TfBase.V.add(TfBase.V.mul(Q.u, rad[0]), TfBase.V.mul(Q.v, rad[1])));
                double[] eixo = TfBase.V.norm(TfBase.V.cross(Q.n, eR));
                double ang = (x * (0.5 + 1.1 * h) + (E.ceu && t > 0 ? t * 4 : 0) + puxa * 2) * (1 - volta);
                double[] aR = EvFxBase.girar(eR, eixo, ang);
                double[] aN = EvFxBase.girar(Q.n, eixo, ang);
                double[] aT = TfBase.V.cross(aR, aN);
                double[] rot = EvFxBase.eulerXYZ(aR, aN, aT);
                double ex = 0.45 * k;
                double[] tam = {alt * k * esc, ex, larg * k * esc};
                EvFxBase.cubo(o, TfBase.V.add(c, TfBase.V.mul(aN, ex * 0.5)), tam, rot, agora);  // face de cá
                EvFxBase.cubo(o, TfBase.V.sub(c, TfBase.V.mul(aN, ex * 0.5)), tam, rot,
                    E.ceu ? EvFxBase.v3(1.0, 0.56, 0.24) : dest);                                // face do destino
                double pega = Math.pow(Math.max(0, Math.sin(ang * 1.7 + h * 6)), 8); // reflexo ao girar
                // Even rings always get a soft glow; odd rings get one only while a glint is
                // showing.
                if (pega > 0.05 || j % 2 == 0)
                    EvFxBase.sprite(o, Lote.BRILHO, c, (alt + larg) * 0.6 * k,
                        pega > 0.05 ? E.tema.luz() : E.tema.cor(), 0.22 * esc + 0.5 * pega);
            }
        }
    }

    // === Detalhes do tema na borda (só no salto, depois do abre) ==============================
    static void detalheTema(List<TravessiaFx.Prim> o, Estado E, double t, EvFxBase.Ctx ctx) {
        // Decorates every passo-th outline point according to the theme name, pushing objects
        // outward along the centre-to-point direction d. It then adds whole rings for pupila, anel
        // and agua. Unknown or null themes draw nothing.
        Quadro Q = E.Q;
        double k = Q.k;
        double vivo = 1 - E.fecha;
        Tema tm = E.tema;
        double[][] ct = contorno3(E);
        int n = ct.length;
        // passo spaces about nE(20) decorations over the outline. With 28 points and a count of 10
        // it is round(2.8) = 3.
        int passo = (int) Math.max(1L, Math.round((double) n / EvFxBase.nE(20.0, ctx)));
        // A null theme becomes the empty string because a switch on a null String throws
        // NullPointerException.
        String tema = E.f.tema == null ? "" : E.f.tema;
        for (int i = 0; i < n; i += passo) {
            double[] p = ct[i];
            double[] d = TfBase.V.norm(TfBase.V.sub(p, Q.c));
            double h = EvFxBase.hf(E.sem, i, 421);
            switch (tema) {
                case "papel":
                    EvFxBase.cubo(o, TfBase.V.add(p, TfBase.V.mul(d, 0.6 * k)), EvFxBase.v3(1.6 * k, 0.08 * k, 1.0 * k),
                        EvFxBase.v3(Math.atan2(d[1], d[0]), 0.4 + 0.5 * h, 0.8 * Math.sin(t * 3 + i)), EvFxBase.C.papel);
                    break;
                case "pixel":
                    EvFxBase.cubo(o, TfBase.V.add(p, TfBase.V.mul(d, 0.5 * k)), 1.0 * k, EvFxBase.v3(0, 0, 0),
                        EvFxBase.C.pixel4[i % 4]);
                    break;
                case "vitral":
                    EvFxBase.cubo(o, TfBase.V.add(p, TfBase.V.mul(d, 1.2 * k * h)), EvFxBase.v3(1.6 * k, 0.12 * k, 1.2 * k),
                        EvFxBase.v3(h * 3, t * 0.5 + i, h * 2), EvFxBase.C.vitral[i % 5]);
                    EvFxBase.sprite(o, Lote.BRILHO, p, 3 * k, EvFxBase.C.vitral[i % 5], 0.45 * vivo);
                    break;
                case "abobora":
                    EvFxBase.cubo(o, TfBase.V.add(p, TfBase.V.mul(d, 0.9 * k)), EvFxBase.v3(1.8 * k, 0.7 * k, 1.4 * k),
                        EvFxBase.v3(h * 3, t * 0.4 + i, h), i % 3 != 0 ? EvFxBase.C.abobora : EvFxBase.v3(0.95, 0.75, 0.3));
                    break;
                case "pupila":
                    EvFxBase.sprite(o, Lote.BRILHO, p, 3.2 * k, EvFxBase.v3(1.0, 0.85, 0.3), 0.5 * vivo);
                    break;
                case "anel":
                    EvFxBase.lanterna(o, p, 0.9 * k, t + i, EvFxBase.C.ouro, vivo, 1);
                    break;
                case "caramelo": {
                    // gota escorrendo da borda
                    double[] gota = TfBase.V.add(p, EvFxBase.v3(0, -(0.8 + 4 * EvFxBase.frac(h + t * 0.4)) * k, 0));
                    EvFxBase.cubo(o, gota, EvFxBase.v3(0.6 * k, 1.1 * k, 0.6 * k), EvFxBase.v3(0, i, 0), EvFxBase.C.caramelo);
                    EvFxBase.sprite(o, Lote.BRILHO, gota, 1.1 * k, EvFxBase.v3(1.0, 0.85, 0.5), 0.4 * vivo);
                    break;
                }
                case "costelas":
                    // Ribs use only every second decorated point.
                    if (i % (passo * 2) == 0)
                        EvFxBase.cubo(o, TfBase.V.add(p, TfBase.V.mul(d, 1.4 * k)), EvFxBase.v3(0.8 * k, 4.2 * k, 0.8 * k),
                            EvFxBase.v3(0, 0, Math.atan2(d[1], d[0]) - Math.PI / 2), EvFxBase.C.osso);
                    break;
                case "tinta":
                    EvFxBase.cubo(o, TfBase.V.add(p, TfBase.V.mul(d, (0.8 + 3 * h) * k)), (0.5 + 0.9 * h) * k,
                        EvFxBase.v3(h * 3, t + i, h), EvFxBase.C.tinta);
                    break;
                case "agua":
                    EvFxBase.ponto(o, Lote.PONTOS, TfBase.V.add(p, TfBase.V.mul(d, 1.0 * k * Math.sin(t * 4 + i))),
                        EvFxBase.C.agua, 0.7 * vivo, 0.45 * k);
                    break;
                case "ouro":
                    if (i % (passo * 2) == 0)
                        EvFxBase.sprite(o, Lote.ESTRELA, p, 3.2 * k, EvFxBase.C.ouroClaro, 0.7 * vivo);
                    break;
                default:
                    break;
            }
        }
        // The base ring radius comes from raioMax, at least 1, scaled to world units.
        double R0 = Math.max(E.raioMax, 1) * k;
        if ("pupila".equals(tema)) {
            EvFxBase.anel(o, Lote.GLOW, Q.c, Q.n, R0 * 1.35, 2.4 * k, 0.55 * vivo, EvFxBase.v3(1.0, 0.85, 0.3), 48);
            EvFxBase.anel(o, Lote.GLOW, Q.c, Q.n, R0 * 1.9, 4.0 * k, 0.25 * vivo, EvFxBase.v3(0.9, 0.7, 0.2), 48);
        }
        if ("anel".equals(tema)) {
            EvFxBase.anel(o, Lote.GLOW, Q.c, Q.n, R0 * 1.06, 2.2 * k, 0.7 * vivo, EvFxBase.C.ouro, 56);
            EvFxBase.anel(o, Lote.NUCLEO, Q.c, Q.n, R0 * 1.06, 0.4 * k, vivo, EvFxBase.C.creme, 56);
        }
        if ("agua".equals(tema)) {
            for (int i = 0; i < 3; i++)
                EvFxBase.anel(o, Lote.GLOW, Q.c, Q.n, R0 * (0.4 + 0.3 * i + 0.2 * EvFxBase.frac(t * 0.8)), 0.4 * k,
                    0.35 * vivo, EvFxBase.C.agua, 48);
        }
    }

    // === Estalo ao fechar: anel que encolhe e depois um clarão ================================
    static void estaloFecha(List<TravessiaFx.Prim> o, Estado E, double t, EvFxBase.Ctx ctx) {
        F f = E.f;
        Quadro Q = E.Q;
        double k = Q.k;
        // The snap time is the later of 0.3 s after crossing and 0.12 s before fecha. For example,
        // t 5 and fecha 6 give 5.88. A ring shrinks to nothing over the 0.25 s before the snap,
        // then a star and a burst last 0.45 s.
        double tSnap = Math.max(f.t + 0.3, f.fecha - 0.12);
        double x = t - tSnap;
        Tema tm = E.tema;
        if (x > -0.25 && x < 0)
            EvFxBase.anel(o, Lote.GLOW, Q.c, Q.n, Math.max(1, E.raioMax) * k * (-x / 0.25), 1.6 * k, 0.7, tm.luz(), 40);
        if (x >= 0 && x < 0.45) {
            EvFxBase.sprite(o, Lote.ESTRELA, Q.c, (8 + 30 * EvFxBase.eout(x / 0.1)) * k, tm.luz(), Math.max(0, 1 - x / 0.45));
            EvFxBase.rajada(o, Q.c, x, 0.45, EvFxBase.nP(18.0, ctx), 18 * k, E.sem + 99, tm.luz(), 0.6 * k, 0.0);
        }
    }

    // === A fenda do céu ======================================================================
    static F fendaCeuDe(EvRoteiro R, EvMotor.Amostra S) {
        // Prefers the engine's f_ceu sample. Otherwise it uses the default sky rift, which is null
        // outside its time window.
        for (EvMotor.FendaS s : S.fendas)
            if ("f_ceu".equals(s.id())) return new F(s);
        return fendaCeuPadrao(R, S);
    }

    static void fendaCeu(List<TravessiaFx.Prim> oc, List<TravessiaFx.Prim> om, EvRoteiro R, EvMotor.Amostra S,
                         EvFxBase.Ctx ctx, int sem) {
        // Draws the sky glass first and reuses its state for the extra layers. Wind draws both the
        // sky swirl and the world streaks. Debris and hands are drawn only above their thresholds,
        // chimes are always drawn, and the tear only from t = 0.
        F f = fendaCeuDe(R, S);
        if (f == null) return;
        Estado E = vidroFx(oc, om, R, S, ctx, f);
        Quadro Q = E.Q;
        EvFxBase.Tempos T = E.T;
        if (E.fVento > 0.01) {
            redemoinhoCeu(oc, Q, E, S, ctx, sem);
            vento(om, Q, E, S, ctx, sem);
        }
        if (E.fDestrocos > 0.001) destrocos(om, Q, E, S, ctx, sem, T);
        if (E.fMaos > 0.01) luzMaos(oc, Q, E, R, S, ctx, sem);
        badaladas(oc, Q, E, S, ctx, T);
        if (S.t >= 0) rasgo(oc, om, Q, E, S, ctx, sem);
    }

    /** Fenda do céu padrão, quando o motor não manda uma: existe de T.fenda até 2.4s. */
    public static F fendaCeuPadrao(EvRoteiro R, EvMotor.Amostra S) {
        EvFxBase.Tempos T = EvFxBase.tempos(R);
        // Returns null before T.fenda and from 2.4 s on, so callers must handle the case of no sky
        // rift.
        if (S.t < T.fenda || S.t >= 2.4) return null;
        F f = new F();
        f.id = "f_ceu";
        f.tema = "vortice";
        f.destino = "vortice";
        f.pos = EvFxBase.v3(0.0, 44.9, -131.5);
        f.tam = 60.0;
        f.semente = 11.0;
        // The phase follows the sample time: "racha" before 0, "abre" until 1.6, which is also
        // this rift's crossing time t, and "fecha" until 2.4.
        f.fase = S.t < 0 ? "racha" : S.t < 1.6 ? "abre" : "fecha";
        f.u = 0.0;
        f.t = 1.6;
        f.surge = T.fenda;
        f.abre = 0.0;
        f.fecha = 2.4;
        return f;
    }

    // === Redemoinho: braços espirais em volta da fenda =========================================
    static void redemoinhoCeu(List<TravessiaFx.Prim> o, Quadro Q, Estado E, EvMotor.Amostra S, EvFxBase.Ctx ctx,
                              int sem) {
        // Draws spiral arms around the sky rift. Each arm starts 230 units out and curls 2.6 rad
        // inward to just outside the hole, and the arms turn faster as the wind gets stronger.
        double v = E.fVento;
        double t = S.t;
        double k = Q.k;
        // The arms fade out over 0.6 s after zero.
        double fade = t > 0 ? EvFxBase.clamp(1 - t / 0.6, 0, 1) : 1;
        int na = EvFxBase.nE(10.0, ctx);
        int n = 22;
        for (int j = 0; j < na; j++) {
            double[][] pts = new double[n][];
            double[] al = new double[n];
            double th0 = (double) j / na * Math.PI * 2 + t * (0.06 + 0.22 * v);
            // The inner radius keeps clear of the hole: raioMax 29 gives 29 × 1.3 + 10 = 47.7, and
            // any raioMax below 8 counts as 8.
            double rin = Math.max(E.raioMax, 8) * 1.3 + 10;
            for (int i = 0; i < n; i++) {
                double f = (double) i / (n - 1);
                double r = rin + (230 - rin) * Math.pow(1 - f, 1.4);
                double th = th0 + 2.6 * f;
                pts[i] = pf(Q, r * Math.cos(th), r * Math.sin(th) * 0.82);
                // Alpha is capped at wind strength 1 and peaks mid-arm.
                al[i] = 0.15 * Math.min(1, v) * Math.sin(Math.PI * f) * fade;
            }
            EvFxBase.fita(o, Lote.GLOW, pts, (6 + 6 * EvFxBase.hf(sem, j, 71)) * k, al,
                j % 2 != 0 ? EvFxBase.C.violeta : EvFxBase.v3(1.0, 0.5, 0.2));
        }
    }

    // === Vento: riscos, folhas e poeira puxados do jogador para a fenda =======================
    private record Fluxo(double ph, double[] p0, double[] tg, double[] dR, double v) {
        /**
         * Position at progress f: 18 × (0.6 + v) units along dR toward the rift, rising 3 units by
         * f = 1, plus a sideways bulge of 2 × sin(π f) along tg.
         */
        double[] p(double f) {
            return TfBase.V.add(p0,
                TfBase.V.add(TfBase.V.mul(dR, f * 18 * (0.6 + v)),
                    TfBase.V.add(EvFxBase.v3(0, f * 3, 0), TfBase.V.mul(tg, 2 * Math.sin(Math.PI * f)))));
        }
    }

    /**
     * Three particle sets ride the same flow toward the rift: streaks of five trailing samples,
     * tumbling leaf cubes, and dust that travels only 60 percent of the path. Wind strength is
     * capped at 1.3, and the streaks and dust fade out over 1.2 s after zero.
     */
    static void vento(List<TravessiaFx.Prim> o, Quadro Q, Estado E, EvMotor.Amostra S, EvFxBase.Ctx ctx, int sem) {
        double v = Math.min(1.3, E.fVento);
        double t = S.t;
        // The player position comes from ctx, or else from 1.62 below the frame eye.
        double[] pe = ctx != null && ctx.jogador != null ? ctx.jogador : TfBase.V.sub(Q.olho, EvFxBase.v3(0, 1.62, 0));
        double[] alvo = Q.c;
        double[] dR = TfBase.V.norm(TfBase.V.sub(alvo, pe));
        double fade = t > 0 ? EvFxBase.clamp(1 - t / 1.2, 0, 1) : 1;
        int nr = EvFxBase.nP(48.0, ctx);
        for (int i = 0; i < nr; i++) {
            // The salt bases 81, 91 and 101 keep the three sets' hashes apart. ciclo is the number
            // of seconds one trip takes.
            Fluxo F = fluxo(pe, dR, v, t, sem, i, 81, 0.9 + 0.8 * EvFxBase.hf(sem, i, 80));
            double[][] pts = new double[5][];
            double[] al = new double[5];
            for (int m = 0; m < 5; m++) {
                // Trail samples lag 0.05 apart in progress, are clamped at the start, and fade
                // toward the tail.
                double f = Math.max(0, F.ph() - m * 0.05);
                pts[m] = F.p(f);
                al[m] = 0.28 * v * Math.sin(Math.PI * F.ph()) * (1 - m / 5.0) * fade;
            }
            EvFxBase.fita(o, Lote.GLOW, pts, 0.05 + 0.04 * EvFxBase.hf(sem, i, 85), al, EvFxBase.v3(0.85, 0.9, 1.0));
        }
        int nf = EvFxBase.nP(36.0, ctx);
        // Leaves cycle through palette slots 0, 5, 4 and 3 of EvFxBase.C.blocos.
        int[] qual = {0, 5, 4, 3};
        for (int i = 0; i < nf; i++) {
            Fluxo F = fluxo(pe, dR, v, t, sem, i, 91, 1.6 + 1.2 * EvFxBase.hf(sem, i, 90));
            double tam = 0.1 + 0.12 * EvFxBase.hf(sem, i, 95);
            EvFxBase.cubo(o, F.p(F.ph()), EvFxBase.v3(tam, tam * 0.3, tam),
                EvFxBase.v3(t * 4 + i, t * 3 + i * 2, t * 5), EvFxBase.C.blocos[qual[i % 4]]);
        }
        int np = EvFxBase.nP(60.0, ctx);
        for (int i = 0; i < np; i++) {
            Fluxo F = fluxo(pe, dR, v, t, sem, i, 101, 1.1 + 0.9 * EvFxBase.hf(sem, i, 100));
            EvFxBase.ponto(o, Lote.POEIRA, F.p(F.ph() * 0.6), ctx != null && ctx.chao != null ? ctx.chao : EvFxBase.C.poeira,
                0.35 * v * Math.sin(Math.PI * F.ph()) * fade, 0.08);
        }
    }

    /**
     * Per-particle flow. The phase loops every ciclo seconds with a hashed offset. The start point
     * is placed around the player at a hashed angle, at radius 2 + 14 h and height 0.2 + 4 h, and
     * tg is the horizontal tangent around the player at that point.
     */
    private static Fluxo fluxo(double[] pe, double[] dR, double v, double t, int sem, int i, int sal, double ciclo) {
        double ph = EvFxBase.frac(t / ciclo + EvFxBase.hf(sem, i, sal));
        double a = EvFxBase.hf(sem, i, sal + 1) * Math.PI * 2;
        double r = 2 + 14 * EvFxBase.hf(sem, i, sal + 2);
        double h = 0.2 + 4 * EvFxBase.hf(sem, i, sal + 3);
        double[] p0 = EvFxBase.v3(pe[0] + r * Math.sin(a), pe[1] + h, pe[2] + r * Math.cos(a));
        double[] tg = TfBase.V.norm(TfBase.V.cross(EvFxBase.v3(0, 1, 0), TfBase.V.sub(p0, pe)));
        return new Fluxo(ph, p0, tg, dR, v);
    }

    // === Destroços: blocos do chão sugados para a fenda + lanternas ===========================
    static void destrocos(List<TravessiaFx.Prim> o, Quadro Q, Estado E, EvMotor.Amostra S, EvFxBase.Ctx ctx, int sem,
                          EvFxBase.Tempos T) {
        // Debris cubes rise from around the player, or from context blocks when they exist, spiral
        // into the rift and shrink, each piece with a hashed start and period. Lanterns follow a
        // similar looping path. Nothing is drawn after t = 1.4.
        List<ZonaMao> ZM = zonasMaos(E, S.t);
        double t = S.t;
        double v = E.fVento;
        double[] pe = ctx != null && ctx.jogador != null ? ctx.jogador : TfBase.V.sub(Q.olho, EvFxBase.v3(0, 1.62, 0));
        List<EvFxBase.Bloco> blocos = ctx != null ? ctx.blocos : null;
        int nd = EvFxBase.nP(80.0, ctx);
        if (t > 1.4) return;
        for (int i = 0; i < nd; i++) {
            // Each piece starts 2.6 h seconds after T.destrocos and trembles for 0.6 s before it
            // lifts.
            double t0 = T.destrocos + 2.6 * EvFxBase.hf(sem, i, 111);
            double x = t - t0;
            if (x < -0.6) continue;
            // The period shortens with wind from 6.5 s toward 4.9 s, times a per-piece factor of
            // 0.8 + 0.4 h.
            double per = (6.5 - 1.6 * Math.min(1, v)) * (0.8 + 0.4 * EvFxBase.hf(sem, i, 112));
            // Each completed cycle moves to the block 7 further on and rehashes the ground spot
            // through i * 13 + ciclo.
            int ciclo = x < 0 ? 0 : (int) Math.floor(x / per);
            double ph = x < 0 ? 0 : (x - ciclo * per) / per;
            EvFxBase.Bloco bl = blocos != null && !blocos.isEmpty() ? blocos.get((i + ciclo * 7) % blocos.size()) : null;
            double a = EvFxBase.hf(sem, i * 13 + ciclo, 113) * Math.PI * 2;
            double r = 3 + 13 * EvFxBase.hf(sem, i * 13 + ciclo, 114);
            double[] chao = bl != null ? bl.p() : EvFxBase.v3(pe[0] + r * Math.sin(a), pe[1] - 0.5, pe[2] + r * Math.cos(a));
            double tam0 = 0.25 + 0.65 * EvFxBase.hf(sem, i, 115);
            double[] cor = bl != null ? bl.cor() : EvFxBase.C.blocos[i % EvFxBase.C.blocos.length];
            if (x < 0) {
                // tremendo no chão antes de subir
                double hop = 0.08 * Math.abs(Math.sin(t * 40 + i)) * (1 + x / 0.6);
                EvFxBase.cubo(o, EvFxBase.v3(chao[0], chao[1] + hop, chao[2]), tam0,
                    EvFxBase.v3(0.1 * Math.sin(t * 30 + i), 0, 0.1 * Math.cos(t * 27 + i)), cor);
            } else {
                double[] ax = TfBase.V.norm(TfBase.V.sub(Q.c, chao));
                double[][] b = EvFxBase.baseDe(ax);
                // Around the straight path to the rift, the piece circles at a radius sp that
                // shrinks to 0 on arrival. It also gets an early upward bump of up to 2.5 and
                // stops 3 percent short of the centre.
                double sp = (2.5 + 3 * EvFxBase.hf(sem, i, 116)) * (1 - ph);
                double w = ph * 9 + i;
                double[] p = TfBase.V.lerp(chao, Q.c, Math.pow(EvFxBase.ein(ph), 1.2) * 0.97);
                p = TfBase.V.add(p, TfBase.V.add(TfBase.V.mul(b[0], Math.cos(w) * sp), TfBase.V.mul(b[1], Math.sin(w) * sp)));
                p[1] += 2.5 * EvFxBase.eout(ph * 4) * (1 - ph);
                if (ZM != null && ph > 0.5) {
                    // desvia das mãos no plano da janela
                    double[] rel = TfBase.V.sub(p, Q.c);
                    // In the second half of the path only, the point is projected into window
                    // units by dotting with u and v and dividing by k. It is then pushed out of
                    // the hand zones, and the in-plane shift is applied back in world space.
                    double[] pa = {TfBase.V.dot(rel, Q.u) / Q.k, TfBase.V.dot(rel, Q.v) / Q.k};
                    double[] pa0 = pa.clone();
                    if (foraDasMaos(ZM, pa) > 0)
                        p = TfBase.V.add(p, TfBase.V.add(TfBase.V.mul(Q.u, (pa[0] - pa0[0]) * Q.k),
                            TfBase.V.mul(Q.v, (pa[1] - pa0[1]) * Q.k)));
                }
                // The piece shrinks to 15 percent of its size on arrival.
                double tam = tam0 * (1 - 0.85 * EvFxBase.ein(ph));
                double gx = x * (1.5 + 3.5 * EvFxBase.hf(sem, i, 117));
                EvFxBase.cubo(o, p, tam, EvFxBase.v3(gx, gx * 0.7 + i, gx * 0.4), cor);
                EvFxBase.sprite(o, Lote.BRILHO, p, tam * 2.4,
                    TfBase.V.lerp(EvFxBase.C.violeta, EvFxBase.v3(1.0, 0.55, 0.22), ph), 0.22 + 0.25 * ph);
            }
        }
        int nl = EvFxBase.nE(14.0, ctx);
        for (int i = 0; i < nl; i++) {
            // Lanterns start 0.8 + 3.5 h seconds after T.destrocos and loop every 9 × (0.8 + 0.4
            // h) s. Each loop moves the ground angle on by 1 rad.
            double x = t - (T.destrocos + 0.8 + 3.5 * EvFxBase.hf(sem, i, 121));
            if (x < 0) continue;
            double per = 9 * (0.8 + 0.4 * EvFxBase.hf(sem, i, 122));
            double ph = EvFxBase.frac(x / per);
            double a = EvFxBase.hf(sem, i, 123) * Math.PI * 2 + Math.floor(x / per);
            double r = 4 + 6 * EvFxBase.hf(sem, i, 124);
            double[] chao = EvFxBase.v3(pe[0] + r * Math.sin(a), pe[1], pe[2] + r * Math.cos(a));
            double[] p = TfBase.V.lerp(chao, Q.c, EvFxBase.ein(ph) * 0.95);
            p[1] += 3 * EvFxBase.eout(ph * 3);
            EvFxBase.lanterna(o, p, 0.55 * (1 - 0.8 * EvFxBase.ein(ph)), x * 1.5 + i, EvFxBase.C.abobora, 1.0, 2);
        }
    }

    // === As mãos que saem pela borda do buraco do céu =========================================
    public record Mao(double[] p, double[] dir, double[] eixo, double[] normal, double escala, double agarra,
                      double puxa, double testa, boolean visivel) {}

    /**
     * Poses the two hands of the sky rift. Each hand sits on its outline node, slides out from the
     * hole centre over 0.8 s, grips from 0.6 s on and swells on each pull. Returns an empty list
     * when there is no sky rift or hand strength is at most 0.001. A hand before its start is
     * still listed but marked not visible.
     */
    public static List<Mao> maosFenda(EvRoteiro R, EvMotor.Amostra S, EvFxBase.Ctx ctx) {
        EvFxBase.Tempos T = EvFxBase.tempos(R);
        EvMotor.MundoS M = S.mundo;
        F f = fendaCeuDe(R, S);
        List<Mao> out = new ArrayList<>();
        if (f == null || !M.temFenda || M.fMaos <= 0.001) return out;
        Estado E = estadoVidro(R, S, ctx, f);
        Quadro Q = E.Q;
        double[][] ct = contornoBuraco(E);
        double[] ss = LADOS_MAOS;
        for (int j = 0; j < ss.length; j++) {
            double s = ss[j];
            double x = S.t - (T.maos + 0.15 * j);
            double sai = EvFxBase.eout(x / 0.8);
            // The grip ramps from 0 at 0.6 s to 1 at 0.85 s after the hand's start.
            double agarra = EvFxBase.clamp((x - 0.6) / 0.25, 0, 1);
            double[] borda = ct[(int) Math.min(ct.length - 1, Math.round(s * ct.length))];
            double puxa = 0;
            for (double tp : puxoes(T)) {
                double y = S.t - tp;
                // Each pull acts from 0.2 s before to 1.0 s after its time and peaks at 0.4 s.
                // Where pulls overlap, the largest value wins.
                if (y > -0.2 && y < 1.0) puxa = Math.max(puxa, Math.sin(Math.PI * EvFxBase.clamp((y + 0.2) / 1.2, 0, 1)));
            }
            double[] fora = TfBase.V.norm(EvFxBase.v3(borda[0], borda[1], 0));
            double[] p = pf(Q, borda[0] * sai, borda[1] * sai);
            double[] dir = TfBase.V.norm(TfBase.V.add(TfBase.V.mul(Q.u, fora[0]), TfBase.V.mul(Q.v, fora[1])));
            // Scale 14 × k × fMaos matches the zone size in zonasMaos. testa oscillates between 0
            // and 1 at 5 rad/s, shifted per hand.
            out.add(new Mao(p, dir, TfBase.V.cross(Q.n, dir), Q.n, 14 * Q.k * M.fMaos, agarra, puxa,
                0.5 + 0.5 * Math.sin(S.t * 5 + j * 1.3), M.fMaos > 0.01 && x > 0));
        }
        return out;
    }

    /**
     * Draws a glow, a flare and, if requested, cube hands for each visible hand. Then, over 2.2 s
     * for each of the three pulls, it draws cracks running out from both hands, chips and bursts
     * at the border, a centre flash, and on the last pull a tear joining the two hands.
     */
    static void luzMaos(List<TravessiaFx.Prim> o, Quadro Q, Estado E, EvRoteiro R, EvMotor.Amostra S, EvFxBase.Ctx ctx,
                        int sem) {
        EvFxBase.Tempos T = E.T;
        List<Mao> M = maosFenda(R, S, ctx);
        double k = Q.k;
        double t = S.t;
        for (int j = 0; j < M.size(); j++) {
            Mao m = M.get(j);
            if (!m.visivel()) continue;
            EvFxBase.sprite(o, Lote.BRILHO, m.p(), 13 * k, EvFxBase.C.brasa, (0.3 + 0.35 * m.agarra() + 0.3 * m.puxa()) * E.fMaos);
            EvFxBase.sprite(o, Lote.BRILHO, m.p(), 6 * k, EvFxBase.C.laranja, (0.25 + 0.4 * m.puxa()) * E.fMaos);
            EvFxBase.rajada(o, m.p(), t - (T.maos + 0.15 * j + 0.6), 0.7, EvFxBase.nP(12.0, ctx), 22 * k,
                sem + j * 977, EvFxBase.C.laranja, 1.4 * k, 0.0);
            // Cube hands are drawn only when the context asks for them.
            if (ctx != null && ctx.maosProvisorias) maoProvisoria(o, m, t + j);
        }
        // a cada puxão: fissuras saindo das mãos, lascas e, no último, o rasgo entre as duas
        double[][] ct = contornoBuraco(E);
        double[] px = puxoes(T);
        for (int n = 0; n < px.length; n++) {
            double x = t - px[n];
            if (x < 0 || x > 2.2) continue;
            boolean ultimo = n == 2;
            // Strength stays 1 for 0.4 s, then fades and holds at 0.25 from 1.75 s until the 2.2 s
            // cut-off.
            double vivo = EvFxBase.clamp(1 - (x - 0.4) / 1.8, 0.25, 1);
            for (int j = 0; j < LADOS_MAOS.length; j++) {
                double[] b = ct[(int) Math.min(ct.length - 1, Math.round(LADOS_MAOS[j] * ct.length))];
                double[] fo = TfBase.V.norm(EvFxBase.v3(b[0], b[1], 0));
                double[] la = {-fo[1], fo[0]};
                // Crack length is 34 on the first pull, 42 on the second and 70 on the last, and
                // it grows to that length over 0.14 s.
                double L = (ultimo ? 70 : 34 + 8 * n) * EvFxBase.eout(EvFxBase.clamp(x / 0.14, 0, 1));
                double[][] pts = new double[7][];
                for (int q = 0; q <= 6; q++) {
                    double f = q / 6.0;
                    // The first point gets no jitter, so the crack stays attached to the border.
                    double jit = (q == 0 ? 0 : EvFxBase.hs(sem, n * 31 + j * 7 + q, 701)) * 5;
                    pts[q] = pf(Q, b[0] + fo[0] * L * f + la[0] * jit, b[1] + fo[1] * L * f + la[1] * jit);
                }
                EvFxBase.fita(o, Lote.GLOW, pts, 4 * k, 0.55 * vivo, EvFxBase.C.brasa);
                EvFxBase.fita(o, Lote.NUCLEO, pts, 0.9 * k, 0.95 * vivo, EvFxBase.C.creme);
                EvFxBase.sprite(o, Lote.ESTRELA, pts[pts.length - 1], 4 * k, EvFxBase.C.creme, 0.8 * Math.max(0, 1 - x / 0.4));
                double[] pm = pf(Q, b[0] * 1.02, b[1] * 1.02);
                int nk = EvFxBase.nP(ultimo ? 16.0 : 10.0, ctx);
                // Chips fly only during the first 1.2 s and shrink to zero size by then.
                if (x < 1.2) {
                    for (int i = 0; i < nk; i++) {
                        int h0 = n * 100 + j * 40 + i;
                        double[] d = TfBase.V.norm(TfBase.V.add(TfBase.V.mul(Q.n, 0.5 + EvFxBase.hf(sem, h0, 702)),
                            TfBase.V.add(TfBase.V.mul(Q.u, fo[0] + EvFxBase.hs(sem, h0, 703) * 0.8),
                                TfBase.V.mul(Q.v, fo[1] + EvFxBase.hs(sem, h0, 704) * 0.8))));
                        // Travel distance eases toward (12 + 18 h) × k / 3.
                        double v = (12 + 18 * EvFxBase.hf(sem, h0, 705)) * k * (1 - Math.exp(-3 * x)) / 3;
                        double tam = (1 + 2 * EvFxBase.hf(sem, h0, 706)) * k * (1 - x / 1.2);
                        double g = x * 6 + i;
                        EvFxBase.cubo(o, TfBase.V.add(pm, TfBase.V.mul(d, v)), EvFxBase.v3(tam, tam * 0.2, tam * 0.8),
                            EvFxBase.v3(g, g * 0.5, g * 1.2), i % 2 != 0 ? EvFxBase.v3(0.14, 0.09, 0.22) : EvFxBase.C.brasa);
                    }
                }
                EvFxBase.rajada(o, pm, x, 0.8, EvFxBase.nP(14.0, ctx), 26 * k, sem + n * 53 + j * 11,
                    EvFxBase.C.laranja, 1.3 * k, 0.0);
            }
            // A centre flash covers the first 0.8 s of each pull.
            if (x < 0.8)
                EvFxBase.sprite(o, Lote.BRILHO, Q.c, (E.raioMax * 2.6 + 24) * k, EvFxBase.C.brasa, 0.45 * EvFxBase.pulso(x, 0.03, 0.25));
            if (ultimo) {
                // The tear runs between the two hand nodes in 11 points. Over 0.2 s, f stretches
                // its x by up to 25 percent and grows its jitter, which is 0 at both ends.
                double[] a = ct[(int) (Math.round(LADOS_MAOS[0] * ct.length) % ct.length)];
                double[] bb = ct[(int) (Math.round(LADOS_MAOS[1] * ct.length) % ct.length)];
                double f = EvFxBase.eout(EvFxBase.clamp(x / 0.2, 0, 1));
                double[][] pts = new double[11][];
                for (int q = 0; q <= 10; q++) {
                    double u = q / 10.0;
                    double jit = Math.sin(u * Math.PI) * EvFxBase.hs(sem, q, 711) * 8;
                    pts[q] = pf(Q, (a[0] + (bb[0] - a[0]) * u) * (1 + 0.25 * f), a[1] + (bb[1] - a[1]) * u + jit * f);
                }
                EvFxBase.fita(o, Lote.GLOW, pts, 9 * k, 0.6 * vivo, EvFxBase.C.brasa);
                EvFxBase.fita(o, Lote.NUCLEO, pts, 1.6 * k, 0.95 * vivo, EvFxBase.C.creme);
            }
        }
    }

    /** Mão provisória feita de cubos: palma + quatro dedos que se curvam ao agarrar. */
    static void maoProvisoria(List<TravessiaFx.Prim> o, Mao m, double t) {
        // Builds a hand from cubes: a palm behind p and four fingers spread across eixo. Each
        // finger is a base cube and a tip bent back along -normal by curva.
        double e = m.escala();
        // curva spans 0.4 to 1.05, because agarra is clamped to 0..1 and testa stays within 0..1.
        double curva = 0.4 + 0.5 * m.agarra() + 0.15 * m.testa();
        double[] f = m.dir();
        double[] u = m.eixo();
        double[] n = m.normal();
        EvFxBase.cubo(o, TfBase.V.add(m.p(), TfBase.V.mul(f, -0.35 * e)), EvFxBase.v3(0.55 * e, 0.18 * e, 0.42 * e),
            EvFxBase.eulerXYZ(f, n, TfBase.V.cross(f, n)), EvFxBase.C.vinha);
        for (int d = 0; d < 4; d++) {
            // Fingers sit at -1.5, -0.5, 0.5 and 1.5 steps of 0.13 e, and the middle two are 15
            // percent longer.
            double lat = (d - 1.5) * 0.13 * e;
            double L = 0.26 * e * (d != 1 && d != 2 ? 1.0 : 1.15);
            double[] base = TfBase.V.add(TfBase.V.add(m.p(), TfBase.V.mul(f, -0.1 * e)), TfBase.V.mul(u, lat));
            double[] p1 = TfBase.V.add(base, TfBase.V.mul(f, L * 0.5));
            double[] p2 = TfBase.V.add(TfBase.V.add(base, TfBase.V.mul(f, L * (1 - 0.3 * curva))), TfBase.V.mul(n, -L * 0.6 * curva));
            EvFxBase.cubo(o, p1, 0.09 * e, EvFxBase.v3(0, 0, 0), EvFxBase.C.vinha);
            EvFxBase.cubo(o, p2, 0.08 * e, EvFxBase.v3(0, 0, 0), EvFxBase.C.vinha);
            EvFxBase.sprite(o, Lote.BRILHO, p2, 0.16 * e, EvFxBase.C.laranja, 0.6);
        }
    }

    // === Badaladas: um anel que se expande a cada uma (a última mais forte) ===================
    static void badaladas(List<TravessiaFx.Prim> o, Quadro Q, Estado E, EvMotor.Amostra S, EvFxBase.Ctx ctx,
                          EvFxBase.Tempos T) {
        // Draws one ring per chime for 0.9 s. It grows from max(8, raioMax) to 2.4 times that size
        // while fading as (1 - x/0.9)^1.5. The last chime is 1.5 times wider and brighter.
        double t = S.t;
        double k = Q.k;
        for (int i = 0; i < T.badaladas.length; i++) {
            double x = t - T.badaladas[i];
            if (x < 0 || x > 0.9) continue;
            double forte = i == T.badaladas.length - 1 ? 1.5 : 1.0;
            double r = Math.max(8, E.raioMax) * (1 + 1.4 * EvFxBase.eout(x / 0.9));
            double al = 0.6 * Math.pow(1 - x / 0.9, 1.5) * forte;
            double[][] pts = new double[48][];
            for (int j = 0; j < 48; j++) {
                double g = j / 48.0 * Math.PI * 2;
                pts[j] = pf(Q, r * Math.cos(g), r * Math.sin(g) * 0.86);
            }
            EvFxBase.fita(o, Lote.GLOW, pts, 4.5 * k * forte, al * 0.6, EvFxBase.C.ouro, true);
            EvFxBase.fita(o, Lote.NUCLEO, pts, 0.6 * k, al, EvFxBase.C.creme, true);
        }
    }

    // === O rasgo final do céu (de 0 a 1.9s) ===================================================
    static void rasgo(List<TravessiaFx.Prim> oc, List<TravessiaFx.Prim> om, Quadro Q, Estado E, EvMotor.Amostra S,
                      EvFxBase.Ctx ctx, int sem) {
        // Draws the final sky tear between 0 and 1.9 s: two shock rings on the sky sphere, rays, a
        // star and glow, a large burst, and big shards flying out from the rim until 1.6 s. It
        // then adds a dust ring and ballistic pebbles around the player in the world list.
        double x = S.t;
        double k = Q.k;
        if (x < 0 || x > 1.9) return;
        ondaCeu(oc, Q, x, k, 0.0, 1.0, new double[][]{EvFxBase.C.creme, EvFxBase.v3(1.0, 0.62, 0.3), EvFxBase.C.violeta}, 8.0);
        // The second ring starts 0.14 s later at 70 percent strength.
        ondaCeu(oc, Q, x, k, 0.14, 0.7, new double[][]{EvFxBase.C.almaClara, EvFxBase.C.violeta, EvFxBase.C.roxo}, 5.0);
        EvFxBase.raiosPlano(oc, Q.c, Q.u, Q.v, EvFxBase.nE(18.0, ctx), (40 + 260 * EvFxBase.eout(x / 0.8)) * k,
            3 * k, 0.9 * Math.max(0, 1 - x / 0.9), EvFxBase.C.ouroClaro, sem + 7, 0.1);
        EvFxBase.sprite(oc, Lote.ESTRELA, Q.c, (60 + 220 * EvFxBase.eout(x / 0.3)) * k, EvFxBase.C.creme,
            Math.pow(Math.max(0, 1 - x / 0.55), 2));
        EvFxBase.sprite(oc, Lote.BRILHO, Q.c, (80 + 160 * EvFxBase.eout(x / 0.5)) * k, EvFxBase.v3(1.0, 0.6, 0.3),
            0.55 * Math.max(0, 1 - x / 1.6));
        EvFxBase.rajada(oc, Q.c, x, 1.3, EvFxBase.nP(120.0, ctx), 120 * k, sem + 13, EvFxBase.C.ouroClaro, 1.6 * k, 0.0);
        if (x < 1.6) {
            // lascas grandes voando para fora da borda
            double r0 = Math.max(6, E.raioMax) * k;
            int ns = EvFxBase.nE(28.0, ctx);
            for (int i = 0; i < ns; i++) {
                // Shards are spaced evenly around the rim with a small hashed angle jitter and a
                // per-shard delay of 0.04 h.
                double g = (double) i / ns * Math.PI * 2 + EvFxBase.hs(sem, i, 171) * 0.18;
                double h = EvFxBase.hf(sem, i, 172);
                double y = Math.max(0, x - 0.04 * EvFxBase.hf(sem, i, 173));
                double[] radial = TfBase.V.add(TfBase.V.mul(Q.u, Math.cos(g)), TfBase.V.mul(Q.v, Math.sin(g)));
                // Outward travel (34 + 46 h) k y (1 - 0.22 y) slows slightly over time, while
                // travel along n grows linearly.
                double fora = (34 + 46 * h) * k * y * (1 - 0.22 * y);
                double frente = (18 + 30 * EvFxBase.hf(sem, i, 174)) * k * y;
                double[] p = TfBase.V.add(TfBase.V.add(Q.c, TfBase.V.mul(radial, r0 * (0.85 + 0.25 * h) + fora)),
                    TfBase.V.mul(Q.n, frente));
                // Shard size fades over the last 0.6 s before 1.6.
                double s = (2.6 + 4.2 * EvFxBase.hf(sem, i, 175)) * k * EvFxBase.clamp((1.6 - x) / 0.6, 0, 1);
                if (s <= 0.01) continue;
                EvFxBase.cubo(oc, p, EvFxBase.v3(s, s * 0.18, s * 0.7),
                    EvFxBase.v3(y * (6 + 5 * h) + i, y * 4 + i * 0.7, y * 3),
                    i % 3 == 0 ? EvFxBase.v3(0.14, 0.05, 0.2)
                        : i % 3 == 1 ? EvFxBase.v3(1.0, 0.5, 0.16) : EvFxBase.v3(1.0, 0.72, 0.3));
            }
        }
        // onda de poeira e pedrinhas em volta do jogador
        double[] pe = ctx != null && ctx.jogador != null ? ctx.jogador : TfBase.V.sub(Q.olho, EvFxBase.v3(0, 1.62, 0));
        int np = EvFxBase.nP(30.0, ctx);
        // The dust ring radius grows from 1.5 toward 17.5 as eout(x / 0.9) rises.
        double rr = 1.5 + 16 * EvFxBase.eout(x / 0.9);
        for (int i = 0; i < np; i++) {
            double g = (double) i / np * Math.PI * 2 + EvFxBase.hs(sem, i, 141) * 0.1;
            double[] p = EvFxBase.v3(pe[0] + rr * Math.cos(g), pe[1] + 0.35 + 0.3 * EvFxBase.hf(sem, i, 142), pe[2] + rr * Math.sin(g));
            double[] corP = TfBase.V.lerp(TfBase.V.lerp(EvFxBase.C.violeta, EvFxBase.v3(1.0, 0.5, 0.2), EvFxBase.hf(sem, i, 144)),
                ctx != null && ctx.chao != null ? ctx.chao : EvFxBase.C.poeira, 0.22);
            EvFxBase.sprite(om, Lote.PUFF, p, 1.4 + 1.2 * EvFxBase.hf(sem, i, 143) + x, corP, 0.55 * Math.max(0, 1 - x / 1.2));
        }
        int npe = EvFxBase.nP(30.0, ctx);
        for (int i = 0; i < npe; i++) {
            double g = EvFxBase.hf(sem, i, 151) * Math.PI * 2;
            double v = 4 + 6 * EvFxBase.hf(sem, i, 152);
            double up = 4 + 5 * EvFxBase.hf(sem, i, 153);
            // Pebble height is up × x - 9.8 x². With up 6 at x = 0.7 it is 4.2 - 4.80 = -0.60, so
            // that pebble is skipped.
            double y = up * x - 9.8 * x * x;
            if (y < -0.2) continue;
            EvFxBase.cubo(om, EvFxBase.v3(pe[0] + Math.cos(g) * (1 + v * x), pe[1] + y, pe[2] + Math.sin(g) * (1 + v * x)),
                0.18 + 0.15 * EvFxBase.hf(sem, i, 154), EvFxBase.v3(x * 8, x * 5 + i, 0), EvFxBase.C.blocos[i % 4]);
        }
    }

    // Anel de choque que se abre a partir da direção do olho, sobre a esfera do céu
    private static void ondaCeu(List<TravessiaFx.Prim> oc, Quadro Q, double x, double k, double atraso, double amp,
                                double[][] cores, double w0) {
        // Draws a ring of 72 points on the sphere of radius Q.dist around the eye. Its angle a
        // from the view direction grows from 2 to 152 degrees over 1.6 s, so the ring opens from
        // the rift and sweeps past the sides to behind the viewer.
        double y = x - atraso;
        if (y < 0 || y > 1.6) return;
        // Alpha falls as (1 - y / 1.6)^1.3 times amp, while the three ribbon widths grow with y.
        double al = Math.pow(1 - y / 1.6, 1.3) * amp;
        double a = (2 + 150 * EvFxBase.eout(y / 1.6)) * 0.017453292519943295; // graus → radianos
        double[][] pts = new double[72][];
        for (int j = 0; j < 72; j++) {
            double g = j / 72.0 * Math.PI * 2;
            double[] d = TfBase.V.add(TfBase.V.mul(Q.dir, Math.cos(a)),
                TfBase.V.mul(TfBase.V.add(TfBase.V.mul(Q.u, Math.cos(g)), TfBase.V.mul(Q.v, Math.sin(g))), Math.sin(a)));
            pts[j] = TfBase.V.add(Q.olho, TfBase.V.mul(d, Q.dist));
        }
        EvFxBase.fita(oc, Lote.GLOW, pts, (w0 * 2.6 + 30 * y) * k, 0.3 * al, cores[2], true);
        EvFxBase.fita(oc, Lote.GLOW, pts, (w0 + 10 * y) * k, 0.8 * al, cores[1], true);
        EvFxBase.fita(oc, Lote.NUCLEO, pts, (1.4 + 2.5 * y) * k, al, cores[0], true);
    }

    // === Máscara: o recorte da janela aberta para o mundo de dentro ===========================
    public record Mascara(F f, boolean cheia, double[] centro, double[][] pts) {}

    /**
     * Chooses the rift that cuts the open-window mask. First choice is the first non-screen window
     * rift in phase "abre" on the viewer's side, where the sky rift only counts before its
     * crossing time. Failing that, it takes the rift of an ongoing "fenda" transition. Returns
     * null when neither exists.
     */
    public static Mascara mascaraFenda(EvRoteiro R, EvMotor.Amostra S, EvFxBase.Ctx ctx) {
        List<F> Fs = new ArrayList<>();
        for (EvMotor.FendaS s : S.fendas)
            if (!s.tela() && s.janela()) Fs.add(new F(s));
        int escolha = ctx != null && ctx.estado != null && ctx.estado.mundo() == 2 ? 1 : -1;
        EvMotor.Trans X = S.transicao;
        F f = null;
        for (F x : Fs) {
            if ("abre".equals(x.fase) && (!"f_ceu".equals(x.id) || S.t < x.t) && (x.semLado() || x.lado == escolha)) {
                f = x;
                break;
            }
        }
        // sem fenda abrindo: a da transição em curso (ou a variante do lado do jogador)
        if (f == null && X != null && "fenda".equals(X.dispositivo()) && X.fenda() != null && !X.fenda().tela()) {
            String alvo = X.fenda().id();
            // A transition may name a base id, and the side variant appends "_b" in world 2 and
            // "_a" otherwise.
            String alvo2 = X.fenda().id() + (escolha > 0 ? "_b" : "_a");
            for (F x : Fs) {
                if (x.id.equals(alvo) || x.id.equals(alvo2)) {
                    f = x;
                    break;
                }
            }
        }
        if (f == null) return null;
        // From the crossing time on, the mask is full, centred on f.pos and with no outline.
        if (S.t >= f.t) return new Mascara(f, true, f.pos, new double[0][]);
        Estado E = estadoVidro(R, S, ctx, f);
        // Before crossing, the mask is the current hole outline in world space.
        return new Mascara(f, false, E.Q.c, contorno3(E));
    }
}
