package com.dragonminez.champions.realidades.cliente.cena;

import com.dragonminez.champions.realidades.cliente.tela.base.PincelRl;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Desenha uma cena sobre o PincelCena + o PincelRl: vinheta e estilhaços, clarão, impacto, linhas,
 * cortina, as barras, o miolo (cartão do chefe / título / fala) e a dica "pular". Os
 * textos/cores/nomes vêm de um {@link Ctx}, reaproveitado a cada frame.
 */
public final class TelaCena {

    /** Raiz das chaves de língua da cena. */
    public static final String K = "realidades.cena.";

    /** Altura de cada barra, em fração da altura da tela. */
    public static final float BARRA = 0.11875f;
    
    /** Tom escuro da vinheta e das faixas dos títulos. */
    public static final int ESCURO = 0x05030A;
    private TelaCena() {}

    /**
     * Estado de tradução/identidade da cena, com caches; {@link #esquecer()} limpa-os.
     */
    public static final class Ctx {
        /** Tradução do lang. */
        public Textos textos;
        /** Id do chefe atual — pra lore.chefe.&lt;chefe&gt;.*. */
        public String chefeId = "";
        /** Cor da rota (filetes das barras e trincas da cortina). */
        public int corRota = 0xE07CFF;
        /** Mostra o aviso de espera pelo parceiro. */
        public boolean esperandoParceiro;
        /** Nome da tecla de pular, mostrado na dica. */
        public String teclaPular = "Shift";
        /** Tempo de cena a partir do qual a dica aparece. */
        public double pularApos = 0.6;
        /**
         * Switches for the skip hint, the impact screen and the speed lines.
         */
        public boolean mostraDica = true;
        public boolean impacto = true;
        public boolean linhasVel = true;
        /** Retrato do chefe no cartão; vazio = sem retrato. */
        public String retratoChefe = "";
        /** Chaves {@code @...} já resolvidas em chaves de língua. */
        public final Map<String, String> chaves = new HashMap<>();
        /** {@code @x} → quem fala de fato. */
        public final Map<String, String> quens = new HashMap<>();
        /** Textos traduzidos por chave. */
        private final Map<String, String> cache = new HashMap<>();
        /** Textos quebrados em linhas, por objeto. */
        private final Map<Object, String[]> linhas = new IdentityHashMap<>();
        /**
         * -1 matches no real width, so the first linhas() call starts clean.
         */
        private float largLinhas = -1f;
        /** A dica "pular" montada com a tecla atual. */
        private String dica, dicaDe; // dicaDe = a tecla com que a dica foi montada
        private String favor, favorDe; // o mesmo, pro texto "a favor" do chefe

        /** Chave traduzida (cacheada), ou string vazia. */
        public String t(String chave) {
            // Null or empty keys are not cached.
            if (chave == null || chave.isEmpty()) return "";
            String v = cache.get(chave);
            if (v == null) {
                // Missing keys cache "" too, so textos is asked once per key until esquecer().
                v = textos != null && textos.tem(chave) ? textos.t(chave) : "";
                cache.put(chave, v);
            }
            return v;
        }
        /** A dica "pular" com a tecla atual, cacheada por tecla. */
        public String dica() {
            // Rebuilt only when the key name changes. teclaPular must not be null.
            if (dica == null || !teclaPular.equals(dicaDe)) {
                dicaDe = teclaPular;
                dica = textos != null && textos.tem("realidades.cena.pular")
                        ? textos.t("realidades.cena.pular", teclaPular) : "";
            }
            return dica;
        }
        /** Nome de quem fala na língua, com cache. */
        private final Map<String, String> nomes = new HashMap<>();
        public String nome(String quem) {
            // Cached by quem alone. For "chefe" the name keeps the chefeId of the first lookup
            // until esquecer().
            String n = nomes.get(quem);
            if (n == null) {
                // pelo id fixo de quem fala
                n = t(TelaCena.chaveQuem(quem, chefeId));
                nomes.put(quem, n);
            }
            return n;
        }
        /** Texto "a favor" do chefe atual, cacheado por chefe. */
        public String favor() {
            // Rebuilt when chefeId changes. An empty chefeId gives "".
            if (favor == null || !chefeId.equals(favorDe)) {
                favorDe = chefeId;
                favor = chefeId.isEmpty() ? "" : t("realidades.lore.chefe." + chefeId + ".afavor");
            }
            return favor;
        }
        /** O texto quebrado para a largura, cacheado por objeto; outra largura limpa o cache. */
        String[] linhas(Object chave, String texto, float largura, PincelRl rl) {
            // This is an exact float comparison. Any other width drops every wrapped entry, not
            // only this key's.
            if (largura != largLinhas) {
                linhas.clear();
                largLinhas = largura;
            }
            // Keyed by the identity of the Fala or Titulo, so equal but distinct objects are
            // wrapped separately.
            String[] ls = linhas.get(chave);
            if (ls == null) {
                ls = TelaCena.quebrar(texto, largura, rl);
                linhas.put(chave, ls);
            }
            return ls;
        }
        /** Resolve chaves {@code @...}: as de {@link #chaves}, ou {@code @chefe.x} no chefeId atual. */
        public String chave(String chave) {
            // Keys without "@", null included, come back unchanged.
            if (chave == null || !chave.startsWith("@")) return chave;
            // Resolved keys stay in chaves, including an @chefe.x key built from the chefeId of
            // that moment.
            String c = chaves.get(chave);
            if (c != null) return c;
            if (chave.startsWith("@chefe.")) {
                // sem chefe → "" (t() devolve "")
                String v = chefeId != null && !chefeId.isEmpty()
                        ? "realidades.lore.chefe." + chefeId + "." + chave.substring(7) : "";
                chaves.put(chave, v);
                return v;
            }
            // Unknown @ keys give "" and are not stored.
            return "";
        }
        /** Quem fala: para chaves {@code @...}, o mapeado em {@link #quens}, se houver. */
        public String quem(String quem, String alvo) {
            return alvo != null && alvo.startsWith("@") ? quens.getOrDefault(alvo, quem) : quem;
        }
        /** Limpa os caches de textos, linhas, nomes, dica e favor. */
        public void esquecer() {
            // chaves and quens are kept. Setting dica and favor to null forces a rebuild on the
            // next call.
            cache.clear(); linhas.clear(); nomes.clear();
            largLinhas = -1f; dica = null; favor = null;
        }
    }

    /** Desenha a cena do roteiro no tempo {@code rt}.
     *  {@code ocultar} esconde a fala e a dica; o resto da cena continua. */
    public static void desenhar(PincelCena pc, Roteiro r, double rt, Estilhaco est, double anim, Ctx ctx, boolean ocultar) {
        float L = pc.w(), A = pc.h();
        double ver = r == null ? 0 : r.vinheta(rt);
        if (ver > 0.004) vinheta(pc, L, A, ver);
        if (est != null && est.ativo()) est.desenhar(pc, anim);
        // The vignette and the shards still draw with no script. Everything after this needs one.
        if (r == null) { pc.fim(); return; }

        double clara = r.clarao(rt);
        if (clara > 0.004) clarao(pc, L, A, clara, r.corClarao(rt));
        // impacto: inverte as cores na metade do tempo
        Roteiro.Tela imp = r.tela("impacto", rt);
        // The impact lasts 0.067 s and flips its colours at the half, 0.0335 s.
        if (imp != null && ctx.impacto && rt - imp.t() < .067)
            impacto(pc, L, A, rt - imp.t() >= .0335, imp.t());
        // linhas de velocidade, sumindo no fim
        Roteiro.Tela vel = r.tela("linhas", rt);
        if (vel != null && ctx.linhasVel && rt - vel.t() < vel.dur())
            linhas(pc, L, A, rt, (float)(vel.forca() * (1 - Curva.ss(vel.dur() * 0.6, vel.dur(), rt - vel.t()))));
        // cortina, na cor do roteiro, com trincas na cor da rota
        double cor = r.cortina(rt);
        if (cor > .002) cortina(pc, L, A, cor, r.corCortina(rt), ctx.corRota);

        // barras pretas + filetes na cor da rota
        float bar = (float)(A * BARRA * r.barras(rt));
        if (bar > .5f) {
            pc.modo(0);
            pc.ret(0, 0, L, bar, 0xFF020203);
            pc.ret(0, A - bar, L, A, 0xFF020203);
            // The thin line's alpha follows how far the bars are open, up to 0.35.
            int fio = PincelCena.argb(0.35 * Curva.c01(bar / (A * BARRA)), ctx.corRota);
            pc.ret(0, bar, L, bar + pc.px(), fio);
            pc.ret(0, A - bar - pc.px(), L, A - bar, fio);
        }
        // Flushes the shapes so the text below is drawn over them.
        pc.fim();

        // ── textos ──
        PincelRl rl = pc.rl();
        Roteiro.Titulo tt = r.titulo(rt);
        if (tt != null) {
            if ("chefe".equals(tt.tipo())) cartaoChefe(pc, rl, tt, rt, L, A, ctx);
            else titulo(pc, rl, tt, rt, L, A, ctx);
        }
        Roteiro.Fala f = r.fala(rt);
        if (f != null && !ocultar) fala(pc, rl, f, rt, L, A, bar, ctx);

        // dica de pular (na barra de cima) + o aviso de espera pelo parceiro
        if (ctx.mostraDica && !ocultar && rt > ctx.pularApos && rt < r.dur - 0.6 && bar >= 9) {
            String dica = ctx.dica(); // cacheada por tecla
            if (!dica.isEmpty())
                rl.texto(dica, L - 8, (bar - 8) / 2, 0xC08C9DAC, true, 2);
        }
        if (ctx.esperandoParceiro)
            rl.texto(ctx.t(K + "esperando_parceiro"), 8, bar >= 9 ? (bar - 8) / 2 : 6,
                    PincelCena.argb(0.55 + 0.35 * Math.sin(anim * 3.2), 0xE4EDF3), true, 0);
    }

    // ═════ Atmosfera ═════

    /** Escurece as bordas em gradiente, sem cobrir o centro. */
    static void vinheta(PincelCena pc, float L, float A, double f) {
        // ESCURO has no alpha bits, so esc is the dark tone fully transparent. Each gradient fades
        // from the screen edge to nothing. The edge alpha is capped at 0.62.
        int negro = PincelCena.argb(Math.min(0.62, f), ESCURO), esc = ESCURO;
        float fx = L * 0.22f, fy = A * 0.36f;
        pc.modo(0);
        pc.retV(0, 0, L, fy, negro, esc);
        pc.retV(0, A - fy, L, A, esc, negro);
        pc.quad(0, 0, negro, fx, 0, esc, fx, A, esc, 0, A, negro);
        pc.quad(L - fx, 0, esc, L, 0, negro, L, A, negro, L - fx, A, esc);
    }

    /** Tela de impacto: fundo chapado e 22 raios saindo do centro; {@code inverte} troca as cores. */
    static void impacto(PincelCena pc, float L, float A, boolean inverte, double t0) {
        pc.modo(0);
        int fundo = inverte ? 0xF0060309 : 0xE8F4F0FF, barra = inverte ? 0xFFF4F0FF : 0xFF0A0614;
        pc.ret(0, 0, L, A, fundo);
        float cx = L * 0.5f, cy = A * 0.5f;
        float raio = (float)Math.sqrt(L * L + A * A); // cobre a tela toda, sem borda aparecer
        // Seeded by the impact start in milliseconds, so the rays hold still for the whole impact
        // and differ from one impact to the next.
        int semente = (int)(t0 * 1000);
        for (int i = 0; i < 22; i++) {
            // Each of the 22 slots is shifted by up to 0.7 of its width. The half-width met ranges
            // from 0.012 to 0.042 rad.
            double ang = (i + Curva.hash(i, 1, semente) * 0.7) * Math.PI * 2 / 22,
                    met = 0.012 + 0.03 * Curva.hash(i, 2, semente);
            // Rays start 6–16% of the diagonal from the centre and end a full diagonal away, past
            // every corner.
            float r = (float)(raio * (0.06 + 0.1 * Curva.hash(i, 3, semente)));
            pc.tri(cx + (float)Math.cos(ang) * r, cy + (float)Math.sin(ang) * r, barra,
                    cx + (float)Math.cos(ang - met) * raio, cy + (float)Math.sin(ang - met) * raio, barra,
                    cx + (float)Math.cos(ang + met) * raio, cy + (float)Math.sin(ang + met) * raio, barra);
        }
    }

    /**
     * Scratch point buffers shared by linhas, cortina and cartaoChefe. Each use refills the points
     * it passes, so these calls must not overlap.
     */
    private static final float[] XS = new float[8];
    /** Linhas brancas de velocidade, do centro até além da meia-diagonal da tela (√(L²+A²)/2). */
    static void linhas(PincelCena pc, float L, float A, double t0, float f) {
        if (f <= 0.01f) return;
        pc.modo(1);
        float cx = L * 0.5f, cy = A * 0.5f;
        float meia = (float)Math.sqrt(L * L + A * A) * 0.5f;
        // The pattern is reshuffled 20 times a second. Seeds 71 and 72 keep the angle and the
        // inner radius independent.
        int frame = (int)(t0 * 20);
        for (int i = 0; i < 26; i++) {
            double ang = Curva.hash(i, frame, 71) * Math.PI * 2;
            double r0 = meia * (0.62 + 0.3 * Curva.hash(i, frame, 72)), r1 = meia * 1.05;
            XS[0] = cx + (float)(Math.cos(ang) * r0); YS[0] = cy + (float)(Math.sin(ang) * r0);
            XS[1] = cx + (float)(Math.cos(ang) * r1); YS[1] = cy + (float)(Math.sin(ang) * r1);
            Traco.linha(pc, XS, YS, 2, Math.max(pc.px(), A * 0.0025f), 0xFFFFFF, 0.35f * f, 0.9f, 1f);
        }
    }

    private static final float[] YS = new float[8];

    /**
     * Clarão: um véu da cor por toda a tela e um halo a partir do centro.
     */
    static void clarao(PincelCena pc, float L, float A, double f, int cor) {
        pc.modo(0);
        pc.ret(0, 0, L, A, PincelCena.argb(f * 0.22, cor));
        pc.modo(1);
        Traco.halo(pc, L * .5f, A * .5f, (float)(0.62 * Math.sqrt(L * L + A * A)), cor, (float)(f * 0.78));
    }

    /**
     * A cortina: dois painéis inclinados que fecham das laterais até o meio, com trincas na cor da
     * rota nas bordas, mais fortes no meio do fechamento.
     */
    static void cortina(PincelCena pc, float L, float A, double anim, int cor, int corRota) {
        float mio = L * 0.5f, olho = L * 0.045f;
        // f runs from 0 to 1. At 1 each slanted edge passes the middle by 0.2·olho, so the two
        // panels overlap with no gap. With L=1000: olho=45, ex=509 and dx=491. At 0 both panels
        // sit just outside the screen.
        float f = (float)Curva.c01(anim), ex = -olho + (mio + olho * 1.2f) * f, dx = L + olho - (mio + olho * 1.2f) * f;
        // Forces full opacity, whatever alpha the script colour carries.
        cor |= 0xFF000000;
        pc.modo(0);
        pc.quad(-olho * 2, 0, cor, ex + olho, 0, cor, ex - olho, A, cor, -olho * 2, A, cor);
        pc.quad(dx + olho, 0, cor, L + olho * 2, 0, cor, L + olho * 2, A, cor, dx - olho, A, cor);
        // The glow follows sin(πf), so it peaks halfway through the close. Once the curtain is
        // closed (f ≥ 0.995) it keeps an extra 0.25, so the cracks stay lit.
        float brilho = (float)(Math.sin(Math.PI * Math.min(1f, f)) * 0.9 + (f >= 0.995 ? 0.25 : 0));
        if (brilho > .01f) {
            XS[0] = ex + olho; YS[0] = 0; XS[1] = ex - olho; YS[1] = A;
            Traco.trinca(pc, XS, YS, 2, Math.max(pc.px(), A * 0.0022f), corRota,
                    PincelCena.mistura(corRota, 0xFFFFFF, 0.5), brilho, 0, 1);
            XS[0] = dx + olho; YS[0] = 0; XS[1] = dx - olho; YS[1] = A;
            Traco.trinca(pc, XS, YS, 2, Math.max(pc.px(), A * 0.0022f), corRota,
                    PincelCena.mistura(corRota, 0xFFFFFF, 0.5), brilho, 0, 1);
        }
    }

    /** O título centrado sobre uma faixa escura em gradiente, com subtítulo opcional. */
    static void titulo(PincelCena pc, PincelRl rl, Roteiro.Titulo tt, double rt, float L, float A, Ctx ctx) {
        double a = rt - tt.t();
        // Fades in from 0.02 to 0.2 s and out over the last 0.35 s. Below an alpha of 0.03 nothing
        // is drawn.
        double alpha = Curva.ss(0.02, 0.2, a) * (1 - Curva.ss(tt.dur() - 0.35, tt.dur(), a));
        if (alpha < 0.03) return;
        // The scale peaks up to 28% above esc right after entering.
        double acento = 0.28 * Curva.soco(a, 0, 0.05, 0.14); // o título pulsa ao entrar
        float esc = (float)(tt.esc() * (1 + acento));
        String s = ctx.t(ctx.chave(tt.chave()));
        if (s.isEmpty()) return;
        float cy = (float)(A * tt.y());
        String sub = ctx.t(ctx.chave(tt.sub()));

        // The dark band fades in from cy - 10 to e1, then out to e2. e2 reaches 22 px below that
        // point with a subtitle and 10 px without.
        float larF = L, e1 = cy + 4 * esc, e0 = cy - 10, e2 = cy + 8 * esc + (sub.isEmpty() ? 10 : 22);
        int escuroZero = PincelCena.argb(0.0, ESCURO), escuroMeio = PincelCena.argb(0.42 * alpha, ESCURO);
        pc.modo(0);
        pc.retV(0, e0, larF, e1, escuroZero, escuroMeio);
        pc.retV(0, e1, larF, e2, escuroMeio, escuroZero);
        pc.fim();

        rl.titulo(s, L / 2 - rl.larguraTitulo(s, esc) / 2, cy, esc, 0xFFFFFF, (float)alpha, tt.cor());
        if (!sub.isEmpty()) {
            // a cor do título, clareada
            rl.textoEscala(sub, L / 2, cy + 8 * esc + 7, 1.25f,
                    PincelCena.argb(alpha * 0.95, PincelCena.mistura(tt.cor(), 0xFFFFFF, 0.45)), true, 1);
        }
    }

    /** O cartão do chefe: o retrato em losango entrando pela esquerda (sem retrato, um losango
     *  chapado). Ao lado, o título, o subtítulo e o texto "a favor". */
    static void cartaoChefe(PincelCena pc, PincelRl rl, Roteiro.Titulo tt, double rt, float L, float A, Ctx ctx) {
        double a = rt - tt.t();
        double alpha = Curva.ss(0, 0.22, a) * (1 - Curva.ss(tt.dur() - 0.35, tt.dur(), a));
        if (alpha < 0.03) return;
        // Slides in from 5% of L to the left over 0.45 s, unless pc.reduzido() is set.
        float cx = L * 0.17f - (pc.reduzido() ? 0 : (float)((1 - Curva.SAI.em(a / 0.45)) * L * 0.05));
        float cy = A * (float)tt.y();
        // Sized from the smaller screen side. The diamond is 18% taller than it is wide.
        float rx = Math.min(L, A) * 0.115f, ry = rx * 1.18f;
        int cor = tt.cor();

        // sombra em gradiente atrás do cartão
        int negro = PincelCena.argb(0.55 * alpha, ESCURO),
                sem   = PincelCena.argb(0, ESCURO);
        float cx0 = L * 0.6f, yc = cy - ry - 16, yb = cy + ry + 22;
        pc.modo(0);
        pc.quad(0, yc, negro, cx0, yc, sem, cx0, yb, sem, 0, yb, negro);

        if (!ctx.retratoChefe.isEmpty() && rl.existe(ctx.retratoChefe)) {
            // Flushes the shadow before rl draws the portrait over it.
            pc.fim();
            rl.fotoLosango(ctx.retratoChefe, cx, cy, rx, ry, 0.5f, 0.42f, 1f, PincelCena.argb(alpha, 0xFFFFFF));
        } else {
            pc.modo(0); // sem retrato: losango chapado
            pc.quad(cx, cy - ry, PincelCena.argb(alpha * 0.9, 0x140C22), cx + rx, cy, PincelCena.argb(alpha * 0.9, 0x140C22),
                    cx, cy + ry, PincelCena.argb(alpha * 0.9, 0x0B0716), cx - rx, cy, PincelCena.argb(alpha * 0.9, 0x0B0716));
        }
        // Five points, so the outline closes back on the top vertex.
        XS[0] = cx; XS[1] = cx + rx; XS[2] = cx; XS[3] = cx - rx; XS[4] = cx;
        YS[0] = cy - ry; YS[1] = cy; YS[2] = cy + ry; YS[3] = cy; YS[4] = cy - ry;
        Traco.trinca(pc, XS, YS, 5, Math.max(pc.px() * 1.2f, A * 0.0024f), cor,
                PincelCena.mistura(cor, 0xFFFFFF, 0.5), (float)alpha, 0, 1);
        pc.fim();

        // texto ao lado do cartão
        float tx = cx + rx + 14;
        rl.textoEscala(ctx.t(K + "divergente"), tx, cy - 30, 1f, PincelCena.argb(alpha, cor), true, 0);
        String s = ctx.t(ctx.chave(tt.chave()));
        float esc = (float)(tt.esc() * (1 + 0.22 * Curva.soco(a, 0.08, 0.05, 0.14)));
        rl.titulo(s, tx, cy - 18, esc, 0xFFFFFF, (float)alpha, cor);
        String sub = ctx.t(ctx.chave(tt.sub()));
        float y = cy - 18 + 8 * esc + 6;
        if (!sub.isEmpty())
            rl.textoEscala(sub, tx, y, 1.15f,
                    PincelCena.argb(alpha * 0.95, PincelCena.mistura(cor, 0xFFFFFF, 0.5)), true, 0);

        String favor = ctx.favor(); // cacheado por chefe
        // The "a favor" text waits 0.35 s and fades in until 0.6 s. It shows at most 4 lines, 10
        // px apart.
        if (!favor.isEmpty() && a > 0.35) {
            double af = alpha * Curva.ss(0.35, 0.6, a);
            String rot = ctx.t(K + "a_favor");
            // Wrapped at 34% of L, never under 120 px.
            String[] ls = ctx.linhas(tt, favor, Math.max(120, L * 0.34f), rl); // quebra cacheada
            float ay = y + 16;
            rl.texto(rot, tx, ay, PincelCena.argb(af, 0xEBC568), true, 0);
            float ox = rl.largura(rot) + 4;
            for (int i = 0; i < ls.length && i < 4; i++)
                rl.texto(ls[i], tx + ox, ay + i * 10, PincelCena.argb(af * 0.9, 0xC8D2DC), true, 0);
        }
    }

    /** A fala: o nome colorido de quem fala + o texto em linhas; se não cabe na barra de baixo,
     *  vai acima dela sobre um fundo escuro. */
    static void fala(PincelCena pc, PincelRl rl, Roteiro.Fala f, double rt, float L, float A, float bar, Ctx ctx) {
        double a = rt - f.t();
        double alpha = Curva.ss(0, 0.2, a) * (1 - Curva.ss(f.dur() - 0.25, f.dur(), a));
        if (alpha < 0.03) return;
        String q = ctx.quem(f.quem(), f.chave());
        String nome = ctx.nome(q);
        String txt = ctx.t(ctx.chave(f.chave()));
        if (txt.isEmpty()) return;
        int cor = corQuem(q);

        float larN = nome.isEmpty() ? 0 : rl.largura(nome) + 8;
        // Wrap width is L - 60 capped at 560, minus the name, never under 120 px.
        String[] linhas = ctx.linhas(f, txt, Math.max(120, Math.min(560, L - 60) - larN), rl);
        float larT = 0; for (String s : linhas) larT = Math.max(larT, rl.largura(s));

        float x = (L - larN - larT) / 2, y = A - bar / 2 - (10.0f * linhas.length) / 2;
        // Lines are 10 px tall. If they plus a 14 px margin don't fit in the bottom bar, the text
        // moves above it, which also happens when the bars are closed. For example, with bar 57, 3
        // lines (44) fit but 5 lines (64) don't.
        if (bar < 14 + 10.0f * linhas.length) {
            y = A - 22 - 10.0f * linhas.length;
            float alt = 10.0f * linhas.length, m = 10;
            pc.modo(0);
            // The backdrop is transparent at its top and bottom edges and 55% dark at the middle.
            pc.retV(x - m, y - m, x + larN + larT + m, y + alt / 2, 0x020203, PincelCena.argb(alpha * 0.55, 0x020203));
            pc.retV(x - m, y + alt / 2, x + larN + larT + m, y + alt + m, PincelCena.argb(alpha * 0.55, 0x020203),
                    0x020203);
            pc.fim();
        }
        if (!nome.isEmpty()) rl.texto(nome, x, y, PincelCena.argb(alpha, cor), true, 0);
        for (int i = 0; i < linhas.length; i++)
            rl.texto(linhas[i], x + larN, y + 10.0f * i, PincelCena.argb(alpha, 0xE4EDF3), true, 0);
    }

    // ═════ texto ═════

    /** Cor do nome de quem fala, pelo id fixo. */
    public static int corQuem(String q) {
        // Unknown ids all get the same colour as the default corRota.
        return "bulma".equals(q) ? 0x7FD8FF : "bulma9".equals(q) ? 0xB8FFF2
                : "whis".equals(q) ? 0xC9B8FF : "jogador".equals(q) ? 0xEBC568 : 0xE07CFF;
    }

    /** Chave de língua do nome de quem fala. */
    public static String chaveQuem(String q, String chefe) {
        // q must not be null: a switch on a null String throws NullPointerException.
        switch (q) {
            case "bulma": case "bulma9": case "whis": return "realidades.lore.quem." + q;
            case "chefe": return chefe != null && !chefe.isEmpty()
                    ? "realidades.lore.chefe." + chefe + ".nome" : K + "quem.chefe";
            case "anomalia": return "realidades.lore.chefe.dv_anomalia.nome";
            default: return K + "quem." + q;
        }
    }

    /** Quebra o texto por palavras em linhas que cabem na largura. */
    static String[] quebrar(String texto, float largura, PincelRl rl) {
        // Null or empty text gives no lines.
        if (texto == null || texto.isEmpty()) return new String[0];
        List<String> ls = new ArrayList<>();
        StringBuilder linha = new StringBuilder();
        // split(" ") turns runs of spaces into empty words. A word wider than largura still gets a
        // line of its own, unbroken.
        for (String palavra : texto.split(" ")) {
            String tenta = linha.length() == 0 ? palavra : linha + " " + palavra;
            // Written as !(<=) so that a NaN width also counts as not fitting.
            if (!(rl.largura(tenta) <= largura) && linha.length() != 0) {
                ls.add(linha.toString());
                linha.setLength(0);
                linha.append(palavra);
            } else {
                linha.setLength(0);
                linha.append(tenta);
            }
        }
        if (linha.length() > 0) ls.add(linha.toString());
        return ls.toArray(new String[0]);
    }
}
