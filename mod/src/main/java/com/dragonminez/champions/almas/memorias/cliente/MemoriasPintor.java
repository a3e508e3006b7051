/*
 * Paints the body of a Memorias panel from a layout and a model, and returns the clickable
 * rectangles drawn in this frame as Alvo entries. desenhar picks one of three views: an empty or
 * loading plate when there is no key or no memories, a reading page when leidaN names a collected
 * memory, or else up to three cards with the soul's speech strip. Each card draws a numbered
 * badge, title and objective, then either a lock or a meter with an optional button, and a reward
 * line. Active buttons register ids such as "ler:2", "coletar:2" or "voltar", so callers hit-test
 * the returned list with Alvo.em.
 */
package com.dragonminez.champions.almas.memorias.cliente;

import com.dragonminez.champions.almas.memorias.comum.AlmasFalas;
import com.dragonminez.champions.torneio.cliente.desenho.Cores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Dibuja el cuerpo de la ficha de unas Memorias: los cartones, la faixa con la fala del alma
 * y la vista de lectura de un relato. Recibe los rectángulos del layout y pinta con el pincel.
 */
public final class MemoriasPintor {

    /**
     * ARGB colours shared by the cards, the strip and the reading view; they are public, so other
     * client code can reuse them.
     */
    public static final int TEXT = 0xFFE4EDF3, MUTED = 0xFF8C9DAC, GOLD = 0xFFEBC568;
    public static final int VERDE = 0xFF8EDB8C, ALMA = 0xFF9DB2FF;

    private MemoriasPintor() {
    }

    /**
     * A named hit area; r holds x, y, width and height in that order, as em reads them.
     */
    public record Alvo(String id, int[] r) {
        public boolean em(double mx, double my) {
            // Left and top edges are inclusive and right and bottom exclusive, so with r =
            // {10,20,30,12} the point (40,20) misses while (39,31) hits.
            return mx >= r[0] && my >= r[1] && mx < r[0] + r[2] && my < r[1] + r[3];
        }
    }

    /** Dibuja los cartones y la faixa (o el estado vacío). {@code leidaN}>0 = se está LEYENDO ese relato. */
    public static List<Alvo> desenhar(Pincel p, Textos t, MemoriasLayout L, MemoriasModelo m,
                                      int leidaN, int mx, int my, Set<Integer> enviando) {
        List<Alvo> alvos = new ArrayList<>();
        // Both the missing key and the empty list return no alvos, so nothing on the panel is
        // clickable in that state.
        if (m.chave == null || m.memorias.isEmpty()) { vazio(p, t, L, m); return alvos; }

        // Vista LECTURA: página de un recuerdo ya coleccionado.
        MemoriasModelo.Memoria aberta = leidaN > 0 ? m.memoria(leidaN) : null;
        // A leidaN that points at no memory, or at one not yet COLETADA, falls through to the card
        // view, so the reading page opens only for collected memories.
        if (aberta != null && aberta.estado() == MemoriasModelo.Estado.COLETADA) {
            leitura(p, t, L, m, aberta, mx, my, alvos);
            return alvos;
        }

        // Card slot i shows memory number i+1 and uses L.cartoes[i]; a missing memory leaves its
        // slot blank.
        for (int i = 0; i < 3; i++) {
            MemoriasModelo.Memoria x = m.memoria(i + 1);
            if (x != null) cartao(p, t, L, m, x, i, mx, my, enviando, alvos);
        }
        faixa(p, t, L, m);
        return alvos;
    }

    // ── estado vacío ──────────────────────────────────────────────────────────

    private static void vazio(Pincel p, Textos t, MemoriasLayout L, MemoriasModelo m) {
        p.plate(L.x, L.y, L.w, L.h, 4, 0xF0101B27);
        // While the model is loading, the loading text replaces the "no memories" text.
        String s = t.t(m.carregando ? "almas.memoria.carregando" : "almas.memoria.sem");
        p.texto(p.caber(s, L.w - 16), L.x + L.w / 2f, L.y + L.h / 2f - 4, MUTED, false, 1);
    }

    // ── objetivo legible de una Memoria ───────────────────────────────────────

    public static String objetivo(Textos t, MemoriasModelo.Memoria x) {
        // A "prova" objective passes prova()-1 and prova(), so prova 3 gives arguments 2 and 3;
        // other types pass meta under a key built from the type name.
        if ("prova".equals(x.tipo()))
            return t.t("almas.memoria.obj.prova", x.prova() - 1, x.prova());
        return t.t("almas.memoria.obj." + x.tipo(), x.meta());
    }

    private static void cartao(Pincel p, Textos t, MemoriasLayout L, MemoriasModelo m,
                               MemoriasModelo.Memoria x, int i, int mx, int my,
                               Set<Integer> enviando, List<Alvo> alvos) {
        int[] c = L.cartoes[i];
        MemoriasModelo.Estado est = x.estado();
        boolean bloq = est == MemoriasModelo.Estado.BLOQUEADA, feita = est == MemoriasModelo.Estado.COLETADA,
                pronta = est == MemoriasModelo.Estado.PRONTA;
        // Collected cards are green, locked ones muted and every other state gold; the same colour
        // tints the badge and the top rule.
        int cor = feita ? VERDE : bloq ? MUTED : GOLD;

        p.plate(c[0], c[1], c[2], c[3], 4, bloq ? 0x90131F2A : 0xD0152231);
        p.fill(c[0] + 5, c[1], c[0] + c[2], c[1] + 1, Cores.alfa(cor, 0.6f));
        if (pronta) { // pulso del estado «listo para coletar»
            // pulso swings between 0 and 1 about every 1.43 s, as the sine advances 1.4π per
            // second, so the side bar's alpha runs from 0.45 to 0.9.
            float pulso = 0.5f + 0.5f * (float) Math.sin((p.agoraMs() / 1000.0) * Math.PI * 1.4);
            p.fill(c[0], c[1] + 6, c[0] + 1, c[1] + c[3] - 6, Cores.alfa(GOLD, 0.45f + 0.45f * pulso));
        }

        int tx = c[0] + L.textoX;

        // ── insignia con el número ──
        int tile = L.tile, ty = c[1] + (L.compacto ? 3 : 8);
        p.plate(c[0] + (L.compacto ? 4 : 8), ty, tile, tile, 3, Cores.alfa(cor, 0.22f));
        p.texto(Integer.toString(x.n()), c[0] + (L.compacto ? 4 : 8) + tile / 2f, ty + (tile - 8) / 2f, cor, false, 1);

        // ── título y objetivo ──
        p.texto(p.caber(t.t(titulo(m.chave, x.n())), L.textoW()), tx, c[1] + L.dyTitulo,
                bloq ? MUTED : TEXT, false, 0);
        p.texto(p.caber(objetivo(t, x), L.textoW()), tx, c[1] + L.dyObjetivo, MUTED, false, 0);

        // ── estado: bloqueada = cadeado + condición · si no = medidor + botón ──
        if (bloq) {
            cadeado(p, tx, c[1] + L.dyProgresso);
            p.texto(p.caber(t.t("almas.memoria.bloqueada", x.abre()), L.textoW() - 12), tx + 11,
                    c[1] + L.dyProgresso, MUTED, false, 0);
        } else {
            int[] b = null;
            if (feita) {
                b = botao(p, L, i, t.t("almas.memoria.ler"), "ler:" + x.n(), VERDE, mx, my, alvos, true);
            } else if (pronta) {
                // A number in enviando shows the sending label and disables the button, so it
                // registers no alvo and cannot be clicked again until removed.
                boolean espera = enviando != null && enviando.contains(x.n());
                b = botao(p, L, i, t.t(espera ? "almas.memoria.enviando" : "almas.memoria.coletar"),
                        "coletar:" + x.n(), GOLD, mx, my, alvos, !espera);
            }
            // medidor: entre el texto y el botón · el texto del progreso justo después.
            // Una Prova sin botón no lleva medidor ni progreso.
            boolean semBarra = b == null && "prova".equals(x.tipo());
            if (!semBarra) {
                // With a button, the meter ends 8 px left of it: a button at x 200 and tx 40 give
                // a width of 152; without one, the layout's meter width is used.
                int mw = b != null ? b[0] - tx - 8 : L.medidorW();
                int my0 = c[1] + L.dyMedidor;
                // A meta of zero or less leaves the bar empty instead of dividing by zero, and
                // progress past the goal is clamped, so 7 / 5 fills the bar fully.
                float f = x.meta() <= 0 ? 0 : Math.min(1f, (float) x.atual() / x.meta());
                p.fill(tx, my0, tx + mw, my0 + L.medidorH, 0xFF16222E);
                int fw = Math.round(mw * f), cm = feita ? VERDE : GOLD;
                p.fill(tx, my0, tx + fw, my0 + L.medidorH, cm);
                // The lighter top highlight needs at least two rows, or it would cover the whole
                // fill.
                if (L.medidorH >= 2) p.fill(tx, my0, tx + fw, my0 + 1, Cores.mix(cm, 0xFFFFFFFF, 0.35f));
                // The "current / goal" text only appears when no button sits where it would go.
                if (b == null) p.texto(x.atual() + " / " + x.meta(), tx + mw + 8, c[1] + L.dyProgresso, TEXT, false, 0);
            }
        }

        // ── línea base: recompensa legible o ya coleccionada ──
        int by = c[1] + L.dyBase;
        // Collected cards replace the reward line with a collected notice.
        if (feita) {
            p.texto(t.t("almas.memoria.coletada"), tx, by, VERDE, false, 0);
        } else {
            // Línea con XP y fragmentos.
            p.texto(p.caber(t.t("almas.memoria.premio", x.xp(), x.fragmentos()), L.textoW()),
                    tx, by, bloq ? MUTED : Cores.mix(TEXT, GOLD, 0.40f), false, 0);
        }

    }

    /** Botón interno: lo dibuja, registra su alvo si está activo y DEVUELVE su rectángulo. */
    private static int[] botao(Pincel p, MemoriasLayout L, int i, String rot, String id, int cor,
                               int mx, int my, List<Alvo> alvos, boolean on) {
        int[] b = L.botao(i, p.largura(rot));
        // Hover is only tested for active buttons, so a disabled one never lights up.
        boolean s = on && mx >= b[0] && my >= b[1] && mx < b[0] + b[2] && my < b[1] + b[3];
        // Corner radius is a third of the height capped at 4, so a 9 px tall button gets radius 3.
        p.plate(b[0], b[1], b[2], b[3], Math.min(4, b[3] / 3), s ? 0xF02B4253 : 0xD5192937);
        p.fill(b[0] + 3, b[1] + b[3] - 1, b[0] + b[2] - 3, b[1] + b[3], Cores.alfa(cor, on ? 0.85f : 0.35f));
        p.texto(rot, b[0] + b[2] / 2f, b[1] + (b[3] - 8) / 2f, on ? (s ? Cores.mix(TEXT, cor, 0.35f) : TEXT) : MUTED, false, 1);
        // The rectangle is returned even when inactive, because the caller still sizes the meter
        // against it.
        if (on) alvos.add(new Alvo(id, b));
        return b;
    }

    /** Cadeado a mano (~8×8): arco + cuerpo + ojo. */
    private static void cadeado(Pincel p, int x, int y) {
        int c = 0xFF8C9DAC, e = 0xFF5F6F7E;
        p.fill(x + 2, y, x + 6, y + 1, c);            // arriba del arco
        p.fill(x + 1, y + 1, x + 2, y + 3, c);        // pierna izq
        p.fill(x + 6, y + 1, x + 7, y + 3, c);        // pierna der
        p.fill(x, y + 3, x + 8, y + 8, c);            // cuerpo
        p.fill(x, y + 7, x + 8, y + 8, e);            // sombra inferior
        p.fill(x + 3, y + 4, x + 5, y + 6, 0xFF16222E); // ojo
    }

    /**
     * Draws the strip naming the soul, an optional domain chip at its right edge and up to two
     * lines of speech.
     */
    private static void faixa(Pincel p, Textos t, MemoriasLayout L, MemoriasModelo m) {
        int[] f = L.faixa;
        p.plate(f[0], f[1], f[2], f[3], 4, 0xD0101B27);
        p.fill(f[0] + 5, f[1], f[0] + f[2], f[1] + 1, Cores.alfa(ALMA, 0.6f));
        int dy = L.compacto ? 2 : 4;
        p.texto(t.t("almas.memoria.diz", t.t("almas.memoria.nome." + m.chave)), f[0] + 8, f[1] + dy, ALMA, false, 0);
        // Chip de dominio a la derecha.
        if (m.dominio) {
            String d = t.t("almas.memoria.dominio");
            int w = p.largura(d) + 10;
            int x = f[0] + f[2] - w - 6;
            p.plate(x, f[1] + (L.compacto ? 1 : 3), w, 11, 2, 0xD5192937);
            p.fill(x + 3, f[1] + (L.compacto ? 11 : 13), x + w - 3, f[1] + (L.compacto ? 12 : 14),
                    Cores.alfa(GOLD, 0.9f));
            p.texto(d, x + 5, f[1] + (L.compacto ? 2 : 4), GOLD, false, 0);
        }
        // coletadas is clamped to 0..3 before asking AlmasFalas for a "ficha" speech key; a null
        // key leaves the strip with only its title line.
        String k = AlmasFalas.chave(m.definicao, "ficha", Math.min(3, Math.max(0, m.coletadas)));
        if (k == null) return;
        // Speech wraps to the strip width minus 8 px each side and only the first two lines are
        // drawn, starting one passoFala below the title.
        List<String> ls = quebrar(p, t.t(k), f[2] - 16);
        for (int i = 0; i < Math.min(2, ls.size()); i++)
            p.texto(ls.get(i), f[0] + 8, f[1] + dy + L.passoFala + i * L.passoFala, TEXT, false, 0);
    }

    // ── vista LECTURA de un recuerdo coleccionado ─────────────────────────────

    private static void leitura(Pincel p, Textos t, MemoriasLayout L, MemoriasModelo m,
                                MemoriasModelo.Memoria x, int mx, int my, List<Alvo> alvos) {
        p.plate(L.x, L.y, L.w, L.h, 4, 0xF0101B27);
        p.fill(L.x + 5, L.y, L.x + L.w, L.y + 1, Cores.alfa(VERDE, 0.6f));
        // Insignia numerada (verde = coleccionado) + título del recuerdo.
        int top = L.compacto ? 4 : 8;
        p.plate(L.x + 8, L.y + top, L.tile, L.tile, 3, Cores.alfa(VERDE, 0.22f));
        p.texto(Integer.toString(x.n()), L.x + 8 + L.tile / 2f, L.y + top + (L.tile - 8) / 2f, VERDE, false, 1);
        p.texto(p.caber(t.t(titulo(m.chave, x.n())), L.w - L.tile - 24), L.x + 8 + L.tile + 8, L.y + top + (L.tile - 8) / 2f, TEXT, false, 0);
        // Relato, recortado a las líneas que caben.
        int[] r = L.relato();
        List<String> ls = quebrar(p, t.t(relato(m.chave, x.n())), r[2]);
        // Integer division keeps only whole lines: a height of 60 with a step of 10 fits 6 lines,
        // and any further lines are dropped.
        int caben = r[3] / L.passoRelato;
        for (int i = 0; i < Math.min(caben, ls.size()); i++)
            p.texto(ls.get(i), r[0], r[1] + i * L.passoRelato, TEXT, false, 0);
        // Volver.
        String v = t.t("almas.memoria.voltar");
        int[] b = L.voltar(p.largura(v));
        // The back button is always active and always registers its "voltar" alvo.
        boolean s = mx >= b[0] && my >= b[1] && mx < b[0] + b[2] && my < b[1] + b[3];
        p.plate(b[0], b[1], b[2], b[3], Math.min(4, b[3] / 3), s ? 0xF02B4253 : 0xD5192937);
        p.texto(v, b[0] + b[2] / 2f, b[1] + (b[3] - 8) / 2f, s ? Cores.mix(TEXT, ALMA, 0.35f) : TEXT, false, 1);
        alvos.add(new Alvo("voltar", b));
    }

    // ── textos y quiebre ──────────────────────────────────────────────────────

    public static String titulo(String chave, int n) { return "almas.memoria." + chave + "." + n + ".titulo"; }

    public static String relato(String chave, int n) { return "almas.memoria." + chave + "." + n + ".relato"; }

    public static List<String> quebrar(Pincel p, String s, int max) {
        List<String> r = new ArrayList<>();
        StringBuilder ln = new StringBuilder();
        // A null string counts as empty; splitting on single spaces keeps each word intact.
        for (String w : (s == null ? "" : s).split(" ")) {
            String pr = ln.length() == 0 ? w : ln + " " + w;
            // A line only breaks when it already holds a word, so a single word wider than max
            // stands alone on an over-wide line instead of looping.
            if (p.largura(pr) > max && ln.length() > 0) { r.add(ln.toString()); ln = new StringBuilder(w); }
            else ln = new StringBuilder(pr);
        }
        // The last partial line is flushed here; empty input splits to one empty word, leaves ln
        // empty and returns an empty list.
        if (ln.length() > 0) r.add(ln.toString());
        return r;
    }
}
