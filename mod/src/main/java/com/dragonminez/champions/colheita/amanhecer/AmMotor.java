package com.dragonminez.champions.colheita.amanhecer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Motor do {@code amanhecer} — <b>puro</b> (sem Minecraft, sem tempo de parede).
 *
 * <p>Utilitários básicos ({@link #ease}, {@link #curva}, {@link #degrau}, {@link #vetor}, {@link #tau}),
 * resolução de câmera, sorteio de reinos por slot e montagem do estado de um bloco em um instante.</p>
 */
public final class AmMotor {
    /**
     * Only static kernels live here, so the class is not instantiated.
     */
    private AmMotor() {
    }

    /* ============================================================
     *  Kernels básicos
     * ============================================================ */

    static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /**
     * Suaviza {@code u∈[0,1]} conforme a curva nomeada: 0 linear, 2 smootherstep, 3 ease-in cúbico,
     * 4 ease-out cúbico, 5 ease-in-out cúbico, 6 degrau (0); demais → smoothstep.
     */
    public static double ease(byte nome, double u) {
        // Input outside [0,1] is clamped first, so every curve returns 0 at the start and 1 at the
        // end. The only exception is 6, which always returns 0.
        u = clamp(u, 0.0, 1.0);
        return switch (nome) {
            case 0 -> u;
            case 2 -> u * u * u * (u * (u * 6.0 - 15.0) + 10.0);
            case 3 -> u * u * u;
            case 4 -> 1.0 - (1.0 - u) * (1.0 - u) * (1.0 - u);
            case 5 -> (u < 0.5) ? 4.0 * u * u * u : 1.0 - Math.pow(-2.0 * u + 2.0, 3) / 2.0;
            // 6 always gives 0, so the value holds at the start node until the next node.
            case 6 -> 0.0;
            default -> u * u * (3.0 - 2.0 * u);
        };
    }

    /** Índice do trecho que contém {@code t} (tempos em ordem crescente). Fora dos limites → -1 (antes) ou n-1 (depois). */
    public static int segmento(double[] tempos, double t) {
        if (tempos == null || tempos.length == 0)
            return -1;
        if (t < tempos[0])
            return -1;
        int lo = 0, hi = tempos.length - 1;
        if (t >= tempos[hi])
            return hi;
        // Loop invariant: tempos[lo] <= t < tempos[hi]. With repeated times it returns the last
        // equal index. Example: {0,2,5} gives 1 for t=3, 2 for t=5 and −1 for t=−1.
        while (hi - lo > 1) {
            int meio = (lo + hi) >>> 1;
            if (tempos[meio] <= t)
                lo = meio;
            else
                hi = meio;
        }
        return lo;
    }

    /**
     * Avalia uma curva escalar em {@code t}. Fora do intervalo: segura o extremo. Sem nós → {@code padrao}.
     */
    public static double curva(AmShow.Curva cur, double t, double padrao) {
        if (cur == null || cur.n() == 0)
            return padrao;
        int i = segmento(cur.t, t);
        if (i < 0)
            return cur.v[0];
        if (i >= cur.n() - 1)
            return cur.v[cur.n() - 1];
        double d = cur.t[i + 1] - cur.t[i];
        // A gap of 1e-9 or less takes the next node's value instead of dividing by almost zero.
        double w = d <= 1e-9 ? 1.0 : ease(cur.e[i], (t - cur.t[i]) / d);
        return cur.v[i] + (cur.v[i + 1] - cur.v[i]) * w;
    }

    /** Valor do degrau vigente em {@code t} (mantém até o próximo nó). Sem nó ainda / sem degraus → null. */
    public static Object degrau(AmShow.Degrau deg, double t) {
        if (deg == null || deg.n() == 0)
            return null;
        int i = segmento(deg.t, t);
        return i < 0 ? null : deg.v[i];
    }

    /* ------------------------------------------------------------
     * Curvas vetoriais 3D.
     *
     * Tipos: reta com easing (ver {@link #ease}) e Catmull-Rom (7),
     * que passa pelos nós com tangentes suaves.
     * ------------------------------------------------------------ */

    /** Ponto âncora absoluto: âncora nomeada + deslocamento; "o" ou nome ausente → deslocamento puro. */
    static void ponto(Map<String, double[]> ancoras, String nome, double x, double y, double z, double[] out) {
        // A name not found in the map also counts as a pure offset, the same as "o" or null.
        double[] a = nome == null || "o".equals(nome) ? null : ancoras.get(nome);
        if (a != null) {
            out[0] = a[0] + x;
            out[1] = a[1] + y;
            out[2] = a[2] + z;
        } else {
            out[0] = x;
            out[1] = y;
            out[2] = z;
        }
    }

    /** Preenche {@code out} (xyz) com o i-ésimo ponto já resolvido de uma curva vetorial. */
    static void P(AmShow.VCurva vcur, int idx, Map<String, double[]> ancoras, double[] out) {
        ponto(ancoras, vcur.anc[idx], vcur.x[idx], vcur.y[idx], vcur.z[idx], out);
    }

    /**
     * Avalia a curva vetorial em {@code t}, escrevendo xyz em {@code out}. Fora do intervalo:
     * segura o extremo. Sem nós → retorna false e {@code out} fica intacto.
     */
    public static boolean vetor(AmShow.VCurva vcur, double t, Map<String, double[]> ancoras, double[] out) {
        if (vcur == null || vcur.n() == 0)
            return false;
        int n = vcur.n();
        int i = segmento(vcur.t, t);
        if (i < 0) {
            P(vcur, 0, ancoras, out);
            return true;
        }
        if (i >= n - 1) {
            P(vcur, n - 1, ancoras, out);
            return true;
        }
        double d = vcur.t[i + 1] - vcur.t[i];
        byte suav = vcur.e[i];
        double u = d <= 1e-9 ? 1.0 : clamp((t - vcur.t[i]) / d, 0.0, 1.0);
        double[] p1 = new double[3], p2 = new double[3];
        P(vcur, i, ancoras, p1);
        P(vcur, i + 1, ancoras, p2);
        // 7 = Catmull-Rom
        if (suav == 7) {
            double[] p0 = new double[3], p3 = new double[3];
            if (i > 0)
                P(vcur, i - 1, ancoras, p0);
            else
                System.arraycopy(p1, 0, p0, 0, 3);
            if (i + 2 < n)
                P(vcur, i + 2, ancoras, p3);
            else
                System.arraycopy(p2, 0, p3, 0, 3);
            double u2 = u * u, u3 = u2 * u;
            for (int c = 0; c < 3; c++)
                out[c] = 0.5 * (2.0 * p1[c] + (-p0[c] + p2[c]) * u
                        + (2.0 * p0[c] - 5.0 * p1[c] + 4.0 * p2[c] - p3[c]) * u2
                        + (-p0[c] + 3.0 * p1[c] - 3.0 * p2[c] + p3[c]) * u3);
            return true;
        }
        double w = ease(suav, u);
        out[0] = p1[0] + (p2[0] - p1[0]) * w;
        out[1] = p1[1] + (p2[1] - p1[1]) * w;
        out[2] = p1[2] + (p2[2] - p1[2]) * w;
        return true;
    }

    /** Tempo desenrolado τ a partir do tempo efetivo {@code t}; fora da tabela avança 1:1 a partir da ponta. */
    public static double tau(AmShow.Bloco bloco, double t) {
        double[][] tabela = bloco.tau;
        if (tabela == null || tabela.length == 0)
            return t;
        int n = tabela.length;
        // The rows must be ordered by their first column, because segmento does a binary search
        // over it.
        double[] ts = new double[n];
        for (int j = 0; j < n; j++)
            ts[j] = tabela[j][0];
        int i = segmento(ts, t);
        // Outside the table τ moves 1:1 from the nearest row. Example: with rows {0,0} and {10,5},
        // t=4 gives 2, t=12 gives 7 and t=−1 gives −1.
        if (i < 0)
            return tabela[0][1] + (t - tabela[0][0]);
        if (i >= n - 1)
            return tabela[n - 1][1] + (t - tabela[n - 1][0]);
        double d = tabela[i + 1][0] - tabela[i][0];
        return d <= 1e-9 ? tabela[i + 1][1] : tabela[i][1] + (tabela[i + 1][1] - tabela[i][1]) * (t - tabela[i][0]) / d;
    }

    /** Ator amostrado em um instante: tudo já resolvido em τ. */
    public static final class AtorS {
        public String id, modelo, clipe, variante;
        public final double[] pos = new double[3]; // derivado da âncora + offset
        public double yaw, pitch, rolo, esc, brilho, vis, tl; // tl = tempo local no clipe
    }

    /** Câmera resolvida. {@code jogador=true} → o jogador controla: o motor não emite pose. */
    public static final class Cam {
        public boolean jogador;
        public final double[] pos = new double[3];
        public final double[] alvo = new double[3];
        public double fov = 70, rolo;
        /** Em mistura com {@link #jogador}: a pose do plano anterior, de onde a mistura parte. */
        public Cam de;
        public double mistura; // fator [0,1] da mistura
        /** Índice do plano vigente. */
        public int plano = -1;
        public boolean temPos; // false quando jogador=true (pose não disponível)
        /**
         * Mistura pendente com a câmera do jogador — o motor não conhece a pose do jogador,
         * então o cliente pega a pose viva e monta a mescla localmente.
         * NaN = sem mistura pendente; {@link #jogador}=true indica que o jogador é o próprio plano.
         */
        public double misturaJogador = Double.NaN;

        /** True quando há mistura com o jogador que o motor não pôde resolver (cliente faz localmente). */
        public boolean temMisturaJogador() {
            return !Double.isNaN(misturaJogador);
        }
    }

    /**
     * Evento ainda visível: idade em τ, progresso u∈[0,1] e {@code sub} = id da parte de origem (ou null).
     */
    public record EventoS(AmShow.Evento e, double idade, double u, String sub) {
        /** Construtor de conveniência para eventos simples (não dentro de uma parte). */
        public EventoS(AmShow.Evento e, double idade, double u) {
            this(e, idade, u, null);
        }
    }

    /** Parte vigente de um bloco composto: qual sub-cena está rodando e em qual instante LOCAL. */
    public record ParteS(String id, double t0, double dur, double t) {
    }

    /** Estado de um bloco em um instante. */
    public static final class Estado {
        public String bloco;
        public double t, tau;
        public final Map<String, AtorS> atores = new LinkedHashMap<>();
        public final Map<String, Double> curvas = new HashMap<>(); // sob 'pos.'/'hud.'/'tela.' em t, demais em τ
        public final Map<String, Object> estados = new LinkedHashMap<>();
        public final Map<String, double[]> vetores = new LinkedHashMap<>();
        public final List<EventoS> eventos = new ArrayList<>();
        public Cam camera;
        /** Parte vigente quando o bloco é composto; null em cena simples. */
        public ParteS parte;

        /** Lê uma curva escalar do estado; {@code padrao} se ausente. */
        public double curva(String nome, double padrao) {
            Double v = curvas.get(nome);
            return v == null ? padrao : v;
        }

        /** Valor do degrau vigente como texto, ou null se ausente. Inteiros saem sem o ".0" do Double. */
        public String estado(String nome) {
            Object v = estados.get(nome);
            return v == null ? null
                    : (v instanceof Double d
                    && d == Math.rint(d) && !Double.isInfinite(d)) ? Long.toString((long) d.doubleValue())
                    : v.toString();
        }

        /** Valor resolvido de uma curva vetorial; null se ausente. */
        public double[] vetor(String nome) {
            return vetores.get(nome);
        }
    }

    /* ============================================================
     *  Kernels maiores — amostragem de show
     * ============================================================ */

    /** Ator em τ: offset somado à âncora; clipe/variante por degrau; tl = (τ − início do clipe)·velocidade. */
    static AtorS ator(AmShow.Ator atorDef, double ta, Map<String, double[]> ancoras) {
        AtorS s = new AtorS();
        s.id = atorDef.id;
        s.modelo = atorDef.modelo;
        s.vis = curva(atorDef.vis, ta, 1.0);
        int ci = segmento(atorDef.clipeT, ta), vi = segmento(atorDef.varT, ta);
        // An actor with no position nodes sits at the origin.
        if (!vetor(atorDef.pos, ta, ancoras, s.pos)) { s.pos[0] = s.pos[1] = s.pos[2] = 0.0; }
        s.yaw = curva(atorDef.yaw, ta, 0.0);
        s.pitch = curva(atorDef.pitch, ta, 0.0);
        s.rolo = curva(atorDef.rolo, ta, 0.0);
        s.esc = curva(atorDef.esc, ta, 1.0);
        s.brilho = curva(atorDef.brilho, ta, 1.0);
        s.clipe = ci < 0 ? null : atorDef.clipeNome[ci];
        // The clip's local time scales with its speed. Example: a clip starting at τ=2 with speed
        // 1.5 is at 3 when τ=4.
        s.tl = ci < 0 ? 0.0 : (ta - atorDef.clipeT[ci]) * atorDef.clipeVel[ci];
        s.variante = vi < 0 ? null : atorDef.varNome[vi];
        return s;
    }

    /** Mapa de âncoras vazio: os offsets do plano "segue" são relativos ao ator. */
    static final Map<String, double[]> VAZIO = new HashMap<>();

    /**
     * Pose instantânea de um plano (a mistura é resolvida em {@link #camera}).
     * {@code jogador} retorna null.
     */
    static Cam camPlano(AmShow.Plano plano, double t, Map<String, double[]> ancoras, Map<String, AtorS> atores) {
        if ("jogador".equals(plano.tipo))
            return null;
        // u = progresso local do plano, limitado a [0,1]
        double u = clamp((t - plano.de) / Math.max(1e-6, plano.ate - plano.de), 0.0, 1.0);
        Cam cam = new Cam();
        cam.fov = curva(plano.fov, u, 70.0);
        cam.rolo = curva(plano.rolo, u, 0.0);
        if ("orbita".equals(plano.tipo)) {
            double[] ce = new double[3];
            ponto(ancoras, plano.centroAnc, plano.cx, plano.cy, plano.cz, ce);
            double raio = curva(plano.raio, u, 20.0);
            double rad = curva(plano.ang, u, 0.0) * Math.PI / 180.0;
            double alt = curva(plano.alt, u, 0.0);
            // Angles are in degrees. Example: raio 20 at 90° puts the camera 20 along +x from the
            // centre, with the same z.
            cam.pos[0] = ce[0] + raio * Math.sin(rad); // 0° → −z, 90° → +x
            cam.pos[1] = ce[1] + alt;
            cam.pos[2] = ce[2] - raio * Math.cos(rad);
            if (plano.alvo != null)
                vetor(plano.alvo, u, ancoras, cam.alvo);
            else
                System.arraycopy(ce, 0, cam.alvo, 0, 3);
            cam.temPos = true;
            return cam;
        }
        if ("segue".equals(plano.tipo)) {
            AtorS ator = atores == null ? null : atores.get(plano.ator);
            double bx = ator == null ? 0.0 : ator.pos[0], by = ator == null ? 0.0 : ator.pos[1], bz = ator == null ? 0.0 : ator.pos[2];
            double[] o = new double[3], oa = new double[3];
            // With VAZIO every anchor name misses, so the offsets stay relative to the actor. A
            // missing actor means offsets from the origin. A curve with no nodes leaves its offset
            // at zero.
            vetor(plano.pos, u, VAZIO, o);
            vetor(plano.alvo, u, VAZIO, oa);
            cam.pos[0] = bx + o[0];
            cam.pos[1] = by + o[1];
            cam.pos[2] = bz + o[2];
            cam.alvo[0] = bx + oa[0];
            cam.alvo[1] = by + oa[1];
            cam.alvo[2] = bz + oa[2];
            cam.temPos = true;
            return cam;
        }
        vetor(plano.pos, u, ancoras, cam.pos);
        vetor(plano.alvo, u, ancoras, cam.alvo);
        cam.temPos = true;
        return cam;
    }

    /* ------------------------------------------------------------
     * Resolução da câmera: plano vigente pelo seu início; mistura
     * opcional na entrada do plano — com o plano anterior, ou, no
     * plano 0, com a câmera do jogador (resolvida no cliente).
     * ------------------------------------------------------------ */
    public static Cam camera(AmShow.Bloco bloco, double t, Map<String, double[]> ancoras, Map<String, AtorS> atores) {
        AmShow.Plano[] planos = bloco.planos;
        if (planos.length == 0) {
            Cam j = new Cam();
            j.jogador = true;
            return j;
        }
        int i = 0;
        // The linear scan expects planes ordered by start time. Before the second plane starts,
        // including before planos[0].de, plane 0 is the one in effect.
        while (i + 1 < planos.length && t >= planos[i + 1].de)
            i++;
        AmShow.Plano plano = planos[i];
        Cam cur = camPlano(plano, t, ancoras, atores);
        double mistura = plano.mistura;
        // Mistura de entrada do plano 0 com a câmera do jogador.
        if (mistura > 0.0 && i == 0 && cur != null && (t - plano.de) < mistura) {
            cur.plano = i;
            // sem pose do jogador aqui: marca a mescla pendente para o cliente resolver localmente
            cur.misturaJogador = ease((byte) 1, (t - plano.de) / mistura);
            return cur;
        }
        // Mistura com o plano anterior.
        if (mistura > 0.0 && i > 0 && (t - plano.de) < mistura) {
            double w = ease((byte) 1, (t - plano.de) / mistura);
            Cam prev = camPlano(planos[i - 1], t, ancoras, atores);
            if (cur == null) {
                // destino na câmera do jogador: mescla pendente (cliente resolve)
                Cam j = new Cam();
                j.jogador = true;
                j.mistura = w;
                j.de = prev;
                j.plano = i;
                return j;
            }
            // When the previous plane is jogador, prev is null and the current pose is returned
            // without a blend.
            if (prev != null) {
                Cam o = new Cam();
                for (int c = 0; c < 3; c++) {
                    o.pos[c] = prev.pos[c] + (cur.pos[c] - prev.pos[c]) * w;
                    o.alvo[c] = prev.alvo[c] + (cur.alvo[c] - prev.alvo[c]) * w;
                }
                o.fov = prev.fov + (cur.fov - prev.fov) * w;
                o.rolo = prev.rolo + (cur.rolo - prev.rolo) * w;
                o.plano = i;
                o.temPos = true;
                return o;
            }
        }
        if (cur == null) {
            Cam j = new Cam();
            j.jogador = true;
            j.plano = i;
            return j;
        }
        cur.plano = i;
        return cur;
    }

    /**
     * Nomes sob 'pos.'/'hud.'/'tela.' são amostrados no tempo efetivo t; os demais em τ.
     */
    static boolean emT(String nome) {
        return nome.startsWith("pos.") || nome.startsWith("hud.") || nome.startsWith("tela.");
    }

    /* ============================================================
     *  SORTEIO — escolha de reinos por slot
     * ============================================================ */

    /**
     * PRNG mulberry32 com aritmética inteira de 32 bits: portável e determinístico.
     */
    public static final class Mulberry {
        private int a;

        public Mulberry(long semente) {
            // Only the low 32 bits of the seed are kept, so seeds that differ only in the high 32
            // bits give the same sequence and the same draw.
            this.a = (int) semente;
        }

        /** Próximo em [0,1). */
        public double proximo() {
            a += 0x6D2B79F5; // soma32 (int com overflow)
            int t = a;
            // Unsigned shifts (>>>) and int multiplication wrap at 32 bits, so every step stays
            // inside the 32-bit state and the sequence for a seed is the same on every JVM.
            t = (t ^ (t >>> 15)) * (t | 1); // imul32
            t ^= t + ((t ^ (t >>> 7)) * (t | 61)); // imul32
            // The mask reads the int as unsigned (0..2^32−1), and dividing by 2^32 keeps the
            // result in [0,1), never 1.
            return (((t ^ (t >>> 14)) & 0xFFFFFFFFL)) / 4_294_967_296.0;
        }
    }

    /**
     * Sorteia {@code n} reinos do pool, determinístico na {@code semente}.
     * Algoritmo: Fisher–Yates completo ({@code i=len-1..1} com {@code floor(u*(i+1))}) e
     * pega os n primeiros. {@code n} negativo → todos.
     */
    public static String[] escolherReinos(long semente, String[] pool, int n) {
        // The shuffle works on a clone, so the caller's pool keeps its order; a null pool yields
        // an empty result.
        String[] lista = pool == null ? new String[0] : pool.clone();
        Mulberry gerador = new Mulberry(semente);
        for (int i = lista.length - 1; i > 0; i--) {
            // Because proximo() is below 1, j always falls in [0, i], so the swap never leaves the
            // array.
            int j = (int) Math.floor(gerador.proximo() * (i + 1));
            String x = lista[i];
            lista[i] = lista[j];
            lista[j] = x;
        }
        // n larger than the pool is capped to the pool size, and a negative n takes the whole
        // shuffled pool. Example: 5 reinos with n=3 gives the first 3 after the shuffle.
        int quantos = Math.max(0, Math.min(n < 0 ? lista.length : n, lista.length));
        String[] res = new String[quantos];
        System.arraycopy(lista, 0, res, 0, quantos);
        return res;
    }

    /** Conveniência: sorteia pelo slots_quantos do bloco composto. */
    public static String[] escolha(AmShow show, String idBloco, long semente) {
        AmShow.Bloco bloco = show == null ? null : show.bloco(idBloco);
        if (bloco == null || bloco.slotsPool == null)
            return new String[0];
        return escolherReinos(semente, bloco.slotsPool, bloco.slotsQuantos());
    }

    /**
     * Id do primeiro bloco composto com slots_pool; null se não houver.
     */
    public static String composto(AmShow show) {
        if (show == null) return null;
        for (AmShow.Bloco bloco : show.blocos.values())
            if (bloco.composto() && bloco.slotsPool != null) return bloco.id;
        return null;
    }

    static boolean vazio(String s) {
        return s == null || s.isEmpty();
    }

    /** Quem é a parte: bloco fixo vence sempre; senão a escolha do slot;
     * senão slots_pool[slot % len]; null se nada resolver. */
    static String idDaParte(AmShow.Bloco bloco, AmShow.Parte parte, String[] escolha) {
        if (!vazio(parte.bloco()))
            return parte.bloco();
        Integer slot = parte.slot();
        if (slot != null && escolha != null && slot >= 0 && slot < escolha.length && !vazio(escolha[slot]))
            return escolha[slot];
        if (slot != null && bloco.slotsPool != null && bloco.slotsPool.length > 0) {
            // A negative slot gives a negative remainder in Java, which the i >= 0 check rejects.
            // Example: with 3 entries, slot 5 picks index 2 and slot −1 resolves nothing.
            int i = slot % bloco.slotsPool.length;
            if (i >= 0 && !vazio(bloco.slotsPool[i]))
                return bloco.slotsPool[i];
        }
        return null;
    }

    public static ParteS parte(AmShow show, AmShow.Bloco bloco, double t, String[] escolha) {
        if (bloco == null || bloco.partes.length == 0)
            return null;
        double t0 = 0.0;
        ParteS ultimo = null;
        for (AmShow.Parte parte : bloco.partes) {
            String id = idDaParte(bloco, parte, escolha);
            AmShow.Bloco sub = id == null ? null : show.bloco(id);
            // A declared duration of 0 or NaN falls back to the child block's duration. Without a
            // child it is 0, and a zero-length part is passed over unless it is last.
            double d = parte.dur() == 0.0 || Double.isNaN(parte.dur()) ? (sub == null || Double.isNaN(sub.dur) || sub.dur == 0.0 ? 0.0 : sub.dur) : parte.dur(); // dur declarada na parte vence; senão a duração do filho; senão 0
            // t is local to the part. Example: parts of 3 and 5 with t=4 give the second part at
            // local time 1. At t=10 it is still the second part, at local time 7, because past the
            // end the last part is held.
            ultimo = new ParteS(id, t0, d, t - t0);
            if (t < t0 + d)
                return ultimo;
            t0 += d;
        }
        return ultimo; // passou do fim: devolve a última parte
    }

    /** Lista das partes de um bloco, com t0 acumulado pelas durações. */
    public static List<ParteS> partes(AmShow show, AmShow.Bloco bloco, String[] escolha) {
        List<ParteS> r = new ArrayList<>();
        if (bloco == null)
            return r;
        double t0 = 0.0;
        for (AmShow.Parte parte : bloco.partes) {
            String id = idDaParte(bloco, parte, escolha);
            AmShow.Bloco sub = id == null ? null : show.bloco(id);
            double d = parte.dur() == 0.0 || Double.isNaN(parte.dur()) ? (sub == null || Double.isNaN(sub.dur) || sub.dur == 0.0 ? 0.0 : sub.dur) : parte.dur();
            // The list only carries layout, so the local time is always 0.
            r.add(new ParteS(id, t0, d, 0.0));
            t0 += d;
        }
        return r;
    }

    /* ============================================================
     *  ESTADO
     * ============================================================ */

    /** Sobrecarga sem escolha de slots. */
    public static Estado estado(AmShow show, String idBloco, double t, Map<String, double[]> ancoras) {
        return estado(show, idBloco, t, ancoras, null);
    }

    /**
     * Estado composto: pai ∪ parte vigente. Atores, curvas, estados e vetores do filho
     * sobrepõem os do pai de mesma chave; eventos do filho saem com sub = id da parte;
     * a câmera é a do filho quando ele tem planos. Sem parte, cai no estado simples.
     */
    public static Estado estado(AmShow show, String idBloco, double t, Map<String, double[]> ancoras, String[] escolha) {
        AmShow.Bloco bloco = show.bloco(idBloco);
        if (bloco == null)
            return null;
        ParteS parteAtual = parte(show, bloco, t, escolha);
        if (parteAtual != null) {
            Estado pai = estadoSimples(show, bloco, idBloco, t, ancoras);
            AmShow.Bloco subBloco = parteAtual.id() == null ? null : show.bloco(parteAtual.id());
            Estado sub = subBloco == null ? null
                    : estadoSimples(show, subBloco, parteAtual.id(), parteAtual.t(), ancoras);
            // The part is recorded even when its block cannot be resolved. The caller then gets
            // the parent state alone.
            pai.parte = parteAtual;
            if (sub == null)
                return pai;
            Estado o = new Estado();
            o.bloco = idBloco;
            o.t = t;
            o.tau = pai.tau; // o τ é o do pai
            o.parte = parteAtual;
            // The child's camera is used only when the child has planes of its own. Otherwise the
            // parent's camera stays.
            o.camera = subBloco.planos.length > 0 ? sub.camera : pai.camera;
            // Parent first, then child: on a duplicate key the child's value wins. In the
            // LinkedHashMap the key keeps its position from the parent.
            o.atores.putAll(pai.atores); // filho sobrepõe o mesmo id
            o.atores.putAll(sub.atores);
            o.curvas.putAll(pai.curvas); // chave duplicada → vence o filho
            o.curvas.putAll(sub.curvas);
            o.estados.putAll(pai.estados);
            o.estados.putAll(sub.estados);
            o.vetores.putAll(pai.vetores);
            o.vetores.putAll(sub.vetores);
            o.eventos.addAll(pai.eventos);
            for (EventoS x : sub.eventos)
                o.eventos.add(new EventoS(x.e(), x.idade(), x.u(), parteAtual.id()));
            return o;
        }
        return estadoSimples(show, bloco, idBloco, t, ancoras);
    }

    /**
     * Estado de um bloco em seu tempo efetivo {@code t}: atores resolvidos em τ, curvas
     * amostradas, estados de cena, eventos ativos e câmera resolvida.
     */
    static Estado estadoSimples(AmShow show, AmShow.Bloco bloco, String idBloco, double t, Map<String, double[]> ancoras) {
        // Âncoras: as passadas sobrepõem as padrão do show.
        Map<String, double[]> A = new HashMap<>(show.ancorasPadrao);
        if (ancoras != null)
            A.putAll(ancoras);
        Estado s = new Estado();
        s.bloco = idBloco;
        s.t = t;
        double ta = tau(bloco, t);
        s.tau = ta;
        for (AmShow.Ator a : bloco.atores)
            s.atores.put(a.id, ator(a, ta, A));
        // Names under pos., hud. and tela. ignore the τ table and follow t.
        for (Map.Entry<String, AmShow.Curva> e : bloco.curvas.entrySet()) { // curvas: tempo efetivo para pos./hud./tela.
            String n = e.getKey();
            s.curvas.put(n, curva(e.getValue(), emT(n) ? t : ta, 0.0));
        }
        for (AmShow.Evento e : bloco.eventos) {
            double d = e.dur;
            // The 0.001 floor lets an event with zero or negative dur show for a short moment. In
            // that case u is fixed at 1.
            if (t >= e.t && t < e.t + Math.max(d, 0.001))
                s.eventos.add(new EventoS(e, tau(bloco, t) - tau(bloco, e.t), d > 0.0 ? (t - e.t) / d : 1.0));
        }
        // The camera must come after the actors, since "segue" reads their resolved positions from
        // s.atores.
        s.camera = camera(bloco, t, A, s.atores);
        // prefixos de emT em t; demais em τ
        for (Map.Entry<String, AmShow.Degrau> e : bloco.estados.entrySet())
            s.estados.put(e.getKey(), degrau(e.getValue(), emT(e.getKey()) ? t : ta));
        for (Map.Entry<String, AmShow.VCurva> e : bloco.vetores.entrySet()) {
            double[] v = new double[3];
            // A vector curve with no nodes still puts its key in the map, but with a null value.
            s.vetores.put(e.getKey(), vetor(e.getValue(), ta, A, v) ? v : null);
        }
        return s;
    }
}
