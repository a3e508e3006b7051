package com.dragonminez.champions.almas.cliente.tela;

import com.dbchampions.core.api.model.alma.AlmaRegras;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Estado do frame atual (camadas de desenho, layout, modelo, UI), o registro de
 * alvos clicaveis e as primitivas de texto/forma compartilhadas pelas telas das almas.
 */
public final class AlmasCtx {

    /** Retangulo clicavel ja recortado, na ordem de registro. */
    public record Alvo(String id, int x, int y, int w, int h) {
        /**
         * The right and bottom edges are excluded, so two targets that share an edge never both
         * match one point.
         */
        public boolean em(double mx, double my) {
            return mx >= x && my >= y && mx < x + w && my < y + h;
        }
    }

    /** Ganchos do mundo do jogo, com respostas padrao. */
    public interface Mundo {
        /**
         * The default null means the world has no saga data for this id.
         */
        default int[] saga(String id) {
            return null;
        }

        default boolean sagaCompleta(String almaId) { return false; }

        /** Desenha o retrato 3D da alma; false se nada foi desenhado. */
        default boolean retrato3d(AlmasModelo.Alma alma, String perfilId, int x, int y, int tam, float tSeg) {
            return false;
        }

        /** Rotulo da tecla que abre as Almas. */
        default String tecla() { return "N"; }

        /** Desenha a moldura de dominio; false se nada foi desenhado. */
        default boolean molduraDominio(int x, int y, int tam, int corRaridade) { return false; }

        /** Desenha a arte de uma aba; false se nada foi desenhado. */
        default boolean aba(String id, int x, int y, int w, int h, int mx, int my, float t, String almaId) {
            return false;
        }
    }

    public final Pincel p;
    public final Textos t;
    public final AlmasTexturas tx;
    public final AlmasLayout L;
    public final AlmasModelo m;
    public final AlmasUi u;
    public final Mundo mundo;
    /**
     * The mouse position is fixed when the frame is built, so every hover test in the frame sees
     * the same point.
     */
    public final int mx, my;
    public final int livreAte;     // limite direito para os chips
    public final long agora;       // ms
    public final float dt;         // s
    public final boolean pvp;

    /** Alvos clicaveis registrados neste frame. */
    public final java.util.List<Alvo> alvos = new java.util.ArrayList<>();
    /**
     * The active clip is [x, y, w, h], or null outside any clipe() call.
     */
    private int[] clipe;

    public AlmasCtx(Pincel p, Textos t, AlmasTexturas tx, AlmasLayout L, AlmasModelo m, AlmasUi u, Mundo mundo,
             int mx, int my, int livreAte, long agora, float dt, boolean pvp) {
        this.p = p; this.t = t; this.tx = tx; this.L = L; this.m = m; this.u = u; this.mundo = mundo;
        this.mx = mx; this.my = my; this.livreAte = livreAte; this.agora = agora; this.dt = dt; this.pvp = pvp;
    }

    /**
     * Seconds since the page changed, clamped at 0 so a page start later than agora cannot give
     * negative animation time.
     */
    public float tPagina() { return Math.max(0, (agora - u.paginaDesde) / 1000f); }

    /** Relogio em segundos para animacoes continuas. */
    public float tSeg() { return agora / 1000f; }

    /**
     * Desenha {@code f} dentro do recorte {@code r}; enquanto isso, alvos e hover
     * ficam limitados a ele.
     */
    public void clipe(int[] r, Runnable f) {
        // The outer clip is saved and restored in finally, so a nested call, even one that throws,
        // leaves the outer clip active again. Targets are cut only against the innermost rect, not
        // against its intersection with outer ones.
        int[] a = clipe;
        clipe = r;
        try { p.recorte(r[0], r[1], r[2], r[3], f); } finally { clipe = a; }
    }

    /**
     * Cantos do topo a partir de 5 estrelas; no dominio, tenta antes a moldura do mundo.
     */
    public void sinalDoTopo(int estrelas, int vinculo, int raridade, int x, int y, int tam) {
        if (estrelas < 5) return;
        // If the world hook draws nothing (the default returns false), the code falls through to
        // the plain gold corners.
        if (AlmaRegras.dominio(estrelas, vinculo) && mundo.molduraDominio(x, y, tam, AlmaArte.tier(raridade))) return;
        AlmaArte.cantos(p, x, y, tam, 0xFFEBC568);
    }

    /** Registra so a parte visivel, dentro do clipe ativo. */
    public void alvo(String id, int x, int y, int w, int h) {
        if (clipe != null) {
            // Example: a target at x=90, w=40 inside a clip at x=100, w=50 is stored as x=100,
            // w=30.
            int x0 = Math.max(x, clipe[0]), y0 = Math.max(y, clipe[1]);
            int x1 = Math.min(x + w, clipe[0] + clipe[2]), y1 = Math.min(y + h, clipe[1] + clipe[3]);
            if (x1 <= x0 || y1 <= y0) return; // inteiro fora da borda: nao e alvo
            alvos.add(new Alvo(id, x0, y0, x1 - x0, y1 - y0));
        } else {
            alvos.add(new Alvo(id, x, y, w, h));
        }
    }

    /** Mouse dentro do retangulo e dentro do clipe ativo. */
    public boolean sobre(int x, int y, int w, int h) {
        // Unlike Alvo.em, this also requires the mouse to be inside the active clip, so parts
        // scrolled out of view do not show hover.
        return mx >= x && my >= y && mx < x + w && my < y + h && (clipe == null || AlmasLayout.em(clipe, mx, my));
    }

    // ---------- idioma ----------

    public String tr(String k, Object... a) { return t.t(k, a); }

    /** Nome da alma no idioma ativo, com o nome recebido como padrao. */
    public String nome(AlmasModelo.Alma a) { return nomeDef(a.def(), a.nome()); }

    /**
     * The translation key comes from the catalog key of def; padrao is used when the key has no
     * translation.
     */
    public String nomeDef(String def, String padrao) { return t.ou("almas.nome." + AlmasCatalogo.chave(def), padrao); }

    // ---------- texto ----------

    public void tx(String s, int x, int y, int c) { p.texto(s, x, y, c, false, 0); }

    /**
     * max is a pixel width; p.caber shortens the string to fit it before drawing.
     */
    public void txF(String s, int x, int y, int max, int c) {
        p.texto(p.caber(s, max), x, y, c, false, 0);
    }

    /**
     * Alignment code 2 treats dir as the right edge; txC uses 1 with cx as the centre, and tx uses
     * 0 as the left edge.
     */
    public void txD(String s, int dir, int y, int c) { p.texto(s, dir, y, c, false, 2); }

    public void txDF(String s, int dir, int y, int max, int c) {
        p.texto(p.caber(s, max), dir, y, c, false, 2);
    }

    public void txC(String s, int cx, int y, int c) { p.texto(s, cx, y, c, false, 1); }

    public void txCF(String s, int cx, int y, int max, int c) {
        p.texto(p.caber(s, max), cx, y, c, false, 1);
    }

    /**
     * Paragrafo em ate {@code maxLinhas} linhas; a ultima junta o resto e e cortada
     * na largura. Devolve o numero de linhas usadas.
     */
    public int par(String s, int x, int y, int max, int cor, int passo, int maxLinhas) {
        // Zero or negative maxLinhas draws nothing and returns 0.
        if (maxLinhas <= 0) return 0;
        List<String> ls = quebrar(s, max);
        int n = Math.min(maxLinhas, ls.size());
        for (int i = 0; i < n; i++) {
            String l = ls.get(i);
            // On the last allowed line, only the next wrapped line is appended before fitting, and
            // caber cuts whatever passes max.
            if (i == n - 1 && n < ls.size()) l = p.caber(l + " " + ls.get(i + 1), max);
            tx(l, x, y + i * passo, cor);
        }
        return n;
    }

    /**
     * A null or empty string gives an empty list. A word wider than max stays whole on its own
     * line, and repeated spaces yield empty words.
     */
    public List<String> quebrar(String s, int max) {
        List<String> r = new ArrayList<>();
        StringBuilder ln = new StringBuilder();
        for (String w : (s == null ? "" : s).split(" ")) {
            String pr = ln.length() == 0 ? w : ln + " " + w;
            if (p.largura(pr) > max && ln.length() > 0) {
                r.add(ln.toString());
                ln = new StringBuilder(w);
            } else {
                ln = new StringBuilder(pr);
            }
        }
        if (ln.length() > 0) r.add(ln.toString());
        return r;
    }

    // ---------- layout/forma ----------

    /** Bloco que aparece com atraso, deslizando e ganhando alfa. */
    public void bloco(float atraso, Runnable f) {
        // The fade lasts 0.32 s after atraso. Example: atraso 0.1 and tPagina 0.26 feed 0.5 to
        // ease. Before the start nothing is drawn, and once complete f runs without the alpha and
        // offset wrappers.
        float k = AlmaArte.ease((tPagina() - atraso) / 0.32f);
        if (k <= 0) return;
        if (k >= 1) { f.run(); return; }
        // The block slides up from 6 px below its final place as k grows.
        p.comAlfa(k, () -> p.desloca(0, (1 - k) * 6, f));
    }

    public void botao(String id, int x, int y, int w, int h, String rotulo, int tint, boolean on, boolean sel) {
        // A disabled button never takes hover and registers no click target.
        boolean s = on && sobre(x, y, w, h);
        float hov = u.hover(id, s, dt);
        AlmaArte.botao(p, x, y, w, h, hov, sel, on, tint);
        String f = p.caber(rotulo, w - 6);
        int cor = on ? (sel || hov > .5f ? AlmaArte.mix(0xFFE4EDF3, tint, .35f) : 0xFFE4EDF3) : 0xFF8C9DAC;
        // (h - 8) / 2 centres a line of text 8 px tall.
        p.texto(f, x + w / 2f, y + (h - 8) / 2, cor, false, 1);
        if (on) alvo(id, x, y, w, h);
    }

    /**
     * Botao de segurar: enquanto o clique e mantido, preenche uma barra de progresso
     * e troca o rotulo.
     */
    public void botaoSegurar(String id, int[] r, String rotulo, String rotuloSegurando, int tint, boolean on) {
        int x = r[0], y = r[1], w = r[2], h = r[3];
        boolean s = on && sobre(x, y, w, h);
        // Hover minimo quando ativo.
        float hov = Math.max(u.hover(id, s, dt), on ? 0.20f : 0f);
        // Hold progress is read only while the button is on, so a disabled button always shows its
        // plain label.
        float pr = on ? u.segurar.progresso(id, agora) : 0f;
        AlmaArte.botao(p, x, y, w, h, hov, false, on, tint);
        if (pr > 0f) {
            // The corner radius is capped at 4 and at a third of the height, so short buttons keep
            // a valid rounding.
            p.plate(x, y, Math.round(w * pr), h, Math.min(4, h / 3), AlmaArte.alfa(tint, 0.28f));
            p.fill(x + 3, y + h - 2, x + 3 + Math.round((w - 8) * pr), y + h - 1, tint);
            // Brilho que avanca com o progresso.
            p.halo(x + w * pr, y + h / 2f, 34, 24, tint, 0.40f * pr);
        }
        // The label margin here is 8 px, not the 6 px used by botao, leaving room for the progress
        // bar ends.
        String f = p.caber(pr > 0f ? rotuloSegurando : rotulo, w - 8);
        p.texto(f, x + w / 2f, y + (h - 8) / 2, !on ? 0xFF8C9DAC : pr > 0f ? tint : 0xFFE4EDF3,
            false, 1);
        if (on) alvo(id, x, y, w, h);
    }

    public int chip(String s, int x, int y, int c) {
        int w = p.largura(s) + 10;
        // A chip that would pass livreAte is skipped and x is returned unchanged, so a shorter
        // chip called later can still fit.
        if (x + w > livreAte) return x;
        p.plate(x, y, w, 13, 2, 0xD5192937);
        p.fill(x + 3, y + 12, x + w - 3, y + 13, AlmaArte.alfa(c, 0.80f));
        tx(s, x + 5, y + 3, c);
        // The next x includes an 8 px gap. Example: a 30 px wide chip at x=100 returns 138.
        return x + w + 8;
    }

    public String fator(double v) {
        // Locale.ROOT fixes the dot as separator. It becomes a comma unless the language starts
        // with "en": 1.5 gives "x1.5" or "x1,5".
        String s = String.format(Locale.ROOT, "%.1f", v);
        return "x" + (t.idioma().startsWith("en") ? s : s.replace('.', ','));
    }
}
