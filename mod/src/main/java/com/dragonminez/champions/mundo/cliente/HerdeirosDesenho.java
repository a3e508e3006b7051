/*
 * Draws the heirs screen from a JSON snapshot sent by the server, using a drawing interface that
 * the screen supplies. There are tabs for the seats and the player's inspector, for a per-universe
 * table and for a gallery, plus a compact post plate. All members are static. The only shared
 * state is the `galeriaTodos` flag. The tolerant readers `obj`, `arr`, `str`, `lng` and `bool`
 * turn missing or mistyped fields into empty objects, empty arrays, "", 0 or false. That lets
 * every renderer read partial snapshots without null checks. The primitives `plate`, `card`,
 * `barra`, `chip`, `check` and `losango` are combined by the tab renderers. Those renderers lay
 * out top to bottom by advancing a y cursor, and they skip any section that would pass their
 * bottom limit. Clickable regions are registered through `alvo` or `botao` with ids prefixed
 * `her:`.
 */
package com.dragonminez.champions.mundo.cliente;

import com.dragonminez.champions.api.numeric.ChampionsNumberFormatApi;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Desenho das abas de herdeiros (barra de abas, cadeiras, inspetor,
 * universos e galeria) e da placa de posto, sobre um {@link Pincel}
 * fornecido pela tela. Os dados vêm do snapshot JSON do servidor.
 */
public final class HerdeirosDesenho {

    // Paleta.
    public static final int TEXT =         0xFFE4EDF3;
    public static final int MUTED =        0xFF8C9DAC;
    public static final int GOLD =         0xFFEBC568;
    /**
     * Grey used for vacant seats, pending checks and the vacant post plate accent.
     */
    public static final int LOCK =         0xFF56636F;
    /**
     * Green used for completed checks, paid orders and an "ok" server response.
     */
    public static final int VERDE =        0xFF8EDB8C;
    public static final int DIV =          0xFFD7B8FF;
    /**
     * Salmon marks the hunt, favor below a quarter of its maximum, and non-ok responses.
     */
    public static final int SALMAO =       0xFFEB9B7D;
    /**
     * Near-black used as text colour over the highlighted chip fill and for the padlock keyhole.
     */
    public static final int ESCURO =       0xFF0B1117;

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private HerdeirosDesenho() {}

    /** Ordem canônica das cadeiras. */
    public static final String[] IDS =
            {"hakaishin", "anjo", "kaioshin"};

    /** Cor do posto. */
    public static int cor(String id) {
        // A null id is matched as the empty string and falls through to the default colour, which
        // has the same value as DIV.
        return switch (id == null ? "" : id) {
            case "hakaishin" -> 0xFF9B4DFF;
            case "anjo" -> 0xFF8FE3FF;
            case "kaioshin" -> 0xFFF2C14E;
            default -> 0xFFD7B8FF;
        };
    }

    /** Aplica um alfa (0 a 1) a uma cor RGB. */
    public static int alfa(int cor, float alpha) {
        // The alpha is clamped to 0..1 and scaled to 0..255 with rounding, and any alpha already
        // in `cor` is discarded. Example: alpha 0.5 gives round(127.5) = 128, so the result is
        // 0x80 in the top byte over the same RGB.
        int a = Math.round(255 * Math.max(0F, Math.min(1F, alpha)));
        return (a << 24) | (cor & 0xFFFFFF);
    }

    /** Mistura ARGB linear ({@code t} de 0 a 1, de {@code a} até {@code b}). */
    public static int mix(int a, int b, float t) {
        float k = Math.max(0F, Math.min(1F, t));
        // Each channel is interpolated separately. Alpha is read with the unsigned shift so that
        // colours with a high alpha byte do not sign-extend. Example: mix(MUTED, TEXT, 0.5) gives
        // red (0x8C + 0xE4) / 2 = 140 + 44 = 184.
        int aa = Math.round((a >>> 24) + ((b >>> 24) - (a >>> 24)) * k);
        int rr = Math.round(((a >> 16) & 255) + (((b >> 16) & 255) - ((a >> 16) & 255)) * k);
        int gg = Math.round(((a >> 8) & 255) + (((b >> 8) & 255) - ((a >> 8) & 255)) * k);
        int bb = Math.round((a & 255) + ((b & 255) - (a & 255)) * k);
        return (aa << 24) | (rr << 16) | (gg << 8) | bb;
    }

    /**
     * All output goes through this interface: rectangles, text measurement and drawing, icons,
     * halos, buttons, click targets, hover tests, tooltips, keyed text lookup and time. That keeps
     * the layout code free of any rendering state.
     */
    public interface Pincel {
        void fill(int x1, int y1, int x2, int y2, int cor);
        int largura(String texto);
        void texto(String texto, int x, int y, int cor, boolean negrito);
        /**
         * Draws the texture at `path` as a square of side `tamanho`. Here the paths come from
         * `insignia`.
         */
        void icone(String path, int x, int y, int tamanho, float alpha);
        /** Halo de luz centrado em {@code (cx,cy)}. */
        void halo(float cx, float cy, float raio, int cor, float forca);
        void botao(String id, int x, int y, int largura, int altura,
                   String texto, int cor, boolean sobre, float alpha);
        /**
         * Registers a clickable rectangle under `id`. Ids used here are `her:aba:<tab>`,
         * `her:gal:<mode>` and the button ids.
         */
        void alvo(String id, int x, int y, int largura, int altura);
        /**
         * Reports whether the mouse is inside the given rectangle. It is used for both hover
         * styling and tooltips.
         */
        boolean sobre(int x, int y, int largura, int altura);
        /** Dica de várias linhas sob o mouse. */
        void dica(String... linhas);
        String tr(String chave, Object... args);
        /**
         * Current time in milliseconds. It is compared against the millisecond timestamps in the
         * snapshot ("mandatoAte", "recargaAte", "fim", "inicio").
         */
        long agora();
        String data(long ms);
        String hora(long ms);
    }

    /**
     * Returns a new empty object when the parent is null, the key is missing or the value is not
     * an object. Callers can chain lookups safely, but anything written into the fallback is not
     * stored in `dados`.
     */
    static JsonObject obj(JsonObject dados, String chave) {
        return dados != null && dados.has(chave) && dados.get(chave).isJsonObject()
                ? dados.getAsJsonObject(chave) : new JsonObject();
    }

    /**
     * The same fallback rule as `obj`, for arrays. An empty array makes every loop over it a
     * no-op.
     */
    static JsonArray arr(JsonObject dados, String chave) {
        return dados != null && dados.has(chave) && dados.get(chave).isJsonArray()
                ? dados.getAsJsonArray(chave) : new JsonArray();
    }

    /**
     * JSON null and a missing key give "". Arrays, objects or values that `getAsString` rejects
     * throw, and the catch turns those into "" as well.
     */
    static String str(JsonObject dados, String chave) {
        try {
            return dados != null && dados.has(chave) && !dados.get(chave).isJsonNull()
                    ? dados.get(chave).getAsString() : "";
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * A missing key gives 0. A JSON null or a non-numeric value makes `getAsLong` throw, and the
     * catch maps that to 0.
     */
    static long lng(JsonObject dados, String chave) {
        try {
            return dados != null && dados.has(chave) ? dados.get(chave).getAsLong() : 0L;
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    /**
     * Only a value Gson reads as true returns true. Missing keys, nulls and unreadable values all
     * end as false.
     */
    static boolean bool(JsonObject dados, String chave) {
        try {
            return dados != null && dados.has(chave) && dados.get(chave).getAsBoolean();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Se o sistema de herdeiros está ativo no snapshot. */
    public static boolean ativo(JsonObject dados) {
        // Reads the top-level "ativo" flag with the same defaulting as `bool`.
        return bool(dados, "ativo");
    }

    /** Valor em forma compacta; cai no número inteiro se a API falhar. */
    public static String compacto(long valor) {
        // `LinkageError` is caught as well as runtime errors, so a format API that is missing or
        // incompatible at run time still yields plain digits. A null or empty result also falls
        // back to `Long.toString`.
        try {
            String fmt = ChampionsNumberFormatApi.formatCompact(valor);
            if (fmt != null && !fmt.isEmpty()) return fmt;
        } catch (RuntimeException | LinkageError ignored) {}
        return Long.toString(valor);
    }

    /** Tempo restante em dias, horas ou minutos. */
    static String falta(Pincel pincel, long ms) {
        // Zero or negative time is shown as zero minutes. Otherwise the milliseconds are cut down
        // to whole minutes, hours and days. Example: 90,061,000 ms is 1501 min, 25 h and 1 d, so
        // the day key gets (1, 1). 30,000 ms is 0 min and is shown as 1 min through `Math.max`.
        if (ms <= 0L) return pincel.tr("herdeiro.tela.tempo.min", 0);
        long min = ms / 60000L;
        long h = min / 60L;
        long d = h / 24L;
        if (d > 0L) return pincel.tr("herdeiro.tela.tempo.d", d, h % 24L);
        if (h > 0L) return pincel.tr("herdeiro.tela.tempo.h", h, min % 60L);
        return pincel.tr("herdeiro.tela.tempo.min", Math.max(1L, min));
    }

    /**
     * Placa com os cantos superior esquerdo e inferior direito chanfrados
     * em {@code r} px, desenhada linha a linha (dois fills por degrau).
     */
    static void plate(Pincel pincel, int x, int y, int w, int h, int r, int cor) {
        // Empty or negative sizes draw nothing. The chamfer is clamped to half the smaller side so
        // the two cut corners can never overlap. Example: w = 10, h = 6, r = 4 gives r = 3.
        if (w <= 0 || h <= 0) return;
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        // The central band spans the full width between the two chamfer rows.
        pincel.fill(x, y + r, x + w, y + h - r, cor);
        for (int i = 0; i < r; i++) {
            // The top row i starts r - i pixels in from the left and the bottom row i stops r - i
            // pixels short of the right. Row 0 is indented the most, which produces the diagonals
            // at top-left and bottom-right.
            pincel.fill(x + r - i, y + i, x + w, y + i + 1, cor);
            pincel.fill(x, y + h - i - 1, x + w - r + i, y + h - i, cor);
        }
    }

    // ---- molduras compartilhadas pelas abas ----

    /** Cartão: fundo escuro, filete no topo e cantoneira à esquerda na
     *  cor de destaque. */
    static void card(Pincel g, int x, int y, int w, int h, int accent) {
        // The dark body always uses a chamfer of 4 and 94% alpha, whatever the accent.
        plate(g, x, y, w, h, 4, alfa(0x101B27, 0.94F));
        g.fill(x + 8, y, x + w - 4, y + 1, alfa(accent, 0.24F));
        // The left accent tick runs from y + 6 down to at most 24 px, or h - 4 on short cards.
        g.fill(x, y + 6, x + 1, y + Math.min(h - 4, 24), alfa(accent, 0.6F));
        // A brighter accent segment overlays the start of the top rule, capped at 31 px from x.
        g.fill(x + 5, y, x + Math.min(w - 5, 31), y + 1, alfa(accent, 0.72F));
    }

    /** Barra com trilho escuro e preenchimento colorido, com leve
     *  brilho no topo. */
    static void barra(Pincel g, int x, int y, int w, int h, float frac, int cor) {
        // The track chamfer is at most 2 and at most half the height, so thin bars stay
        // rectangular-looking.
        plate(g, x, y, w, h, Math.min(2, h / 2), 0xFF101A24);
        // The fill covers the clamped fraction of the inner width w - 2, so fractions outside 0..1
        // are safe. Example: w = 100, frac = 0.5 gives round(98 × 0.5) = 49 px. A zero result
        // skips the fill and the highlight.
        int fill = Math.round((w - 2) * Math.max(0F, Math.min(1F, frac)));
        if (fill > 0) {
            plate(g, x + 1, y + 1, fill, h - 2, Math.min(2, (h - 2) / 2), cor);
            // A one-pixel white line at 25% across the top of the fill gives the sheen.
            g.fill(x + 1, y + 1, x + 1 + fill, y + 2, alfa(0xFFFFFF, 0.25F));
        }
    }

    /** Chip de texto: com {@code realce}, fundo cheio e texto escuro; sem,
     *  fundo tênue, sublinhado e texto na cor. Retorna a largura. */
    static int chip(Pincel g, int x, int y, String texto, int cor, boolean realce) {
        // The width is the measured text plus 4 px padding on each side. The height is fixed at 11
        // px, and callers use the returned width to place the chip.
        int w = g.largura(texto) + 8;
        plate(g, x, y, w, 11, 3, realce ? alfa(cor, 0.92F) : alfa(cor, 0.16F));
        if (!realce) g.fill(x + 3, y + 10, x + w - 3, y + 11, alfa(cor, 0.6F));
        g.texto(texto, x + 4, y + 2, realce ? ESCURO : cor, false);
        return w;
    }

    /** Cadeado desenhado com retângulos (sem textura, escala limpa). */
    static void cadeado(Pincel g, int x, int y, int cor) {
        // The glyph occupies an 8×10 box: the shackle takes rows 0–3 and the body rows 4–9.
        g.fill(x + 2, y, x + 6, y + 1, cor);       // topo do arco
        g.fill(x + 1, y + 1, x + 2, y + 4, cor);   // prumo esquerdo
        g.fill(x + 6, y + 1, x + 7, y + 4, cor);   // prumo direito
        plate(g, x, y + 4, 8, 6, 1, cor);          // corpo
        g.fill(x + 3, y + 6, x + 5, y + 8, ESCURO); // fechadura
    }

    /** Caixa de checagem: visto quando feito, traço quando pendente. */
    static void check(Pincel g, int x, int y, boolean ok) {
        int cor = ok ? VERDE : LOCK;
        // The box is 9×9 and tinted with the state colour, slightly stronger when done.
        plate(g, x, y, 9, 9, 2, alfa(cor, ok ? 0.25F : 0.18F));
        if (ok) {
            // Five 2-px-tall steps, each shifted one pixel right, form the tick. The first three
            // go down and the last two rise.
            g.fill(x + 2, y + 4, x + 3, y + 6, cor);
            g.fill(x + 3, y + 5, x + 4, y + 7, cor);
            g.fill(x + 4, y + 4, x + 5, y + 6, cor);
            g.fill(x + 5, y + 3, x + 6, y + 5, cor);
            g.fill(x + 6, y + 2, x + 7, y + 4, cor);
        } else {
            g.fill(x + 3, y + 4, x + 6, y + 5, cor);
        }
    }

    /** Losango pequeno {@code cx,cy} de raio {@code r} (marca de lista). */
    static void losango(Pincel g, int cx, int cy, int r, int cor) {
        // Each row is 2·dx + 1 wide, with dx shrinking away from the centre row. Example: r = 2
        // gives rows 1, 3, 5, 3, 1 px wide.
        for (int dy = -r; dy <= r; dy++) {
            int dx = r - Math.abs(dy);
            g.fill(cx - dx, cy + dy, cx + dx + 1, cy + dy + 1, cor);
        }
    }

    /** Texto encurtado com {@code …} até caber na largura. */
    static String caber(Pincel g, String texto, int largura) {
        // Null text or a non-positive width returns "", so the callers always get a drawable
        // string.
        if (texto == null) return "";
        if (largura <= 0) return "";
        if (g.largura(texto) <= largura) return texto;
        String corte = texto;
        // One character is removed per pass until the text plus the ellipsis fits. At least one
        // character is always kept, so a single character plus ellipsis is returned even when that
        // is wider than the limit.
        while (corte.length() > 1 && g.largura(corte + "…") > largura) {
            corte = corte.substring(0, corte.length() - 1);
        }
        // Trailing whitespace is removed so the ellipsis does not follow a space.
        return corte.stripTrailing() + "…";
    }

    /** Texto simples, sem quebra. */
    static void escreve(Pincel g, String texto, int x, int y, int cor, boolean negrito) {
        g.texto(texto, x, y, cor, negrito);
    }

    static void escreveR(Pincel g, String texto, int direita, int y, int cor, boolean negrito) {
        // Right-aligned: the text ends at `direita`.
        g.texto(texto, direita - g.largura(texto), y, cor, negrito);
    }

    static void escreveC(Pincel g, String texto, int cx, int y, int cor, boolean negrito) {
        // Centred on `cx` using integer halving of the measured width.
        g.texto(texto, cx - g.largura(texto) / 2, y, cor, negrito);
    }

    /** Quebra um parágrafo em linhas que cabem na largura. */
    static List<String> quebrar(Pincel g, String texto, int largura) {
        List<String> linhas = new ArrayList<>();
        if (texto == null || texto.isEmpty()) return linhas;
        StringBuilder atual = new StringBuilder();
        // Words are split on single spaces, so consecutive spaces produce empty words. A word
        // wider than the limit is never split; it stays on its own line, because a break only
        // happens when the current line already holds something.
        for (String palavra : texto.split(" ")) {
            String junto = atual.isEmpty() ? palavra : atual + " " + palavra;
            if (g.largura(junto) > largura && !atual.isEmpty()) {
                linhas.add(atual.toString());
                atual.setLength(0);
                atual.append(palavra);
            } else {
                atual.setLength(0);
                atual.append(junto);
            }
        }
        // The last partial line is added unless the text yielded nothing at all.
        if (!atual.isEmpty()) linhas.add(atual.toString());
        return linhas;
    }

    /** Parágrafo quebrado em até {@code maxLinhas}; retorna as linhas usadas. */
    static int paragrafo(Pincel g, String texto, int x, int y, int largura,
                         int cor, int gap, int maxLinhas, boolean centro) {
        List<String> linhas = quebrar(g, texto, largura);
        // At least one line is allowed even when `maxLinhas` is zero or negative. Empty text still
        // gives 0 lines, so callers that advance by 10 × the result move nothing.
        int usadas = Math.min(linhas.size(), Math.max(1, maxLinhas));
        for (int i = 0; i < usadas; i++) {
            String l = linhas.get(i);
            // Último permitido vai encurtado se faltou espaço.
            if (i == usadas - 1 && linhas.size() > usadas) {
                l = caber(g, String.join(" ", linhas.subList(i, linhas.size())), largura);
            }
            if (centro) escreveC(g, l, x + largura / 2, y + i * gap, cor, false);
            else escreve(g, l, x, y + i * gap, cor, false);
        }
        return usadas;
    }

    // ==== Abas ============================================================
    // Renderização sem estado: a tela manda o snapshot `herdeiros` e o id da
    // aba ativa; cada rótulo registra um alvo de clique ({@code her:aba:<id>}).

    public static final String[] ABAS = {"caminhos", "herdeiros", "galeria"};
    /**
     * Tab strip height in pixels. It also sets the height of each tab's hover and click area.
     */
    public static final int ALTURA_ABAS = 16;

    /** Abas do escopo de um universo: inclui «Universos» (ver {@link #abasDe}). */
    public static final String[] ABAS_U =
            {"caminhos", "herdeiros", "universos", "galeria"};

    /** Escolha da sessão na galeria: {@code true} mostra a galeria geral
     *  em vez da do universo. */
    public static boolean galeriaTodos;

    /** Este snapshot é da vista de um universo específico. */
    public static boolean porUniverso(JsonObject dados) {
        // True only when "escopo" is exactly "universo".
        return "universo".equals(str(dados, "escopo"));
    }

    /** Universo a que o snapshot se refere, {@code 0} quando ausente. */
    public static long universo(JsonObject dados) {
        // Reads "universo" through `lng`, so a missing or unreadable value is 0, which callers
        // treat as "no universe".
        return lng(dados, "universo");
    }

    /** As abas deste escopo: em «um universo» aparece a aba «Universos» só
     * se o snapshot traz a lista de universos. */
    public static String[] abasDe(JsonObject dados) {
        // The per-universe tab set is used only when the scope is a universe and the "universos"
        // array is non-empty. Both results are shared public arrays, so callers must not modify
        // them.
        return porUniverso(dados) && !arr(dados, "universos").isEmpty()
                ? ABAS_U : ABAS;
    }

    static String rotuloAba(Pincel pincel, String id) {
        // The "universos" label uses a different key family from the other tabs.
        return "universos".equals(id)
                ? pincel.tr("mundo.herdeiros.aba.universos")
                : pincel.tr("herdeiro.tela.aba." + id);
    }

    /** Desenha a barra de abas na faixa {@code [x, x+largura]} alinhada em
     *  {@code y}. A ativa e a sob o mouse ganham sublinhado e filete. */
    public static void abas(Pincel pincel, int x, int y,
                            int largura, String ativa) {
        // An empty snapshot means the global tab set and no universe label on the right.
        abas(pincel, new JsonObject(), x, y, largura, ativa);
    }

    /** Versão que conhece o escopo do snapshot: em «um universo» a barra
     * ganha a aba «Universos» e um rótulo do universo à direita. */
    public static void abas(Pincel pincel, JsonObject dados, int x, int y,
                            int largura, String ativa) {
        int cx = x;
        // Tabs start one pixel above `y`, and every tab element is placed relative to this base.
        int baseY = y - 1;
        int altura = ALTURA_ABAS;
        for (String id : abasDe(dados)) {
            String rotulo = rotuloAba(pincel, id);
            // Each tab is the label width plus 18 px, with the label 9 px in from the left.
            int larguraAba = pincel.largura(rotulo) + 18;
            boolean on = id.equals(ativa);
            // Hover is tested before drawing so the plate, underline and label colour all reflect
            // it.
            boolean hover = pincel.sobre(cx, baseY, larguraAba, altura);
            // Placa da aba: ativa, sob o mouse ou neutra.
            plate(pincel, cx, baseY, larguraAba, altura, 4, on ? 0xED253A49 : (hover ? 0xF02B4253 : 0xD5192937));
            if (on || hover) {
                pincel.fill(cx + 3, baseY + altura - 2, cx + larguraAba - 5, baseY + altura - 1,
                        alfa(DIV, on ? 0.95F : 0.75F));
                pincel.fill(cx + 2, baseY + 4, cx + 3, baseY + altura - 4,
                        alfa(DIV, on ? 0.9F : 0.5F));
            }
            escreve(pincel, rotulo, cx + 9, baseY + 4,
                    on ? TEXT : (hover ? mix(MUTED, TEXT, 0.5F) : MUTED), on);
            // The click target covers the whole tab plate. A click reports `her:aba:<id>`.
            pincel.alvo("her:aba:" + id, cx, baseY, larguraAba, altura);
            // A 3 px gap separates tabs. After the loop `cx` marks where the tabs end, which
            // bounds the universe label.
            cx += larguraAba + 3;
        }
        // Rótulo do universo à direita, com dica no hover.
        if (porUniverso(dados) && universo(dados) > 0L) {
            String titulo = pincel.tr("mundo.herdeiros.titulo", universo(dados));
            // The full title is used when it fits, then the short one, otherwise the short one
            // truncated by `melhor`.
            String texto = melhor(pincel, x + largura - cx - 8, titulo,
                    pincel.tr("mundo.herdeiros.tituloCurto", universo(dados)));
            int larguraRot = pincel.largura(texto);
            // The label, its underline and its tooltip are drawn only when the chosen text fits
            // the remaining space.
            if (larguraRot <= x + largura - cx - 8) {
                escreveR(pincel, texto, x + largura - 2, baseY + 4, alfa(DIV, 0.95F), false);
                pincel.fill(x + largura - 2 - larguraRot, baseY + altura - 2,
                        x + largura - 2, baseY + altura - 1, alfa(DIV, 0.35F));
                if (pincel.sobre(x + largura - 2 - larguraRot, baseY, larguraRot, altura)) {
                    pincel.dica(titulo, pincel.tr("mundo.herdeiros.titulo.dica"),
                            pincel.tr("mundo.herdeiros.caca.dica"));
                }
            }
        }
    }

    // ==== aba Herdeiros ====================================================
    // A grade das 3 cadeiras + o inspetor de {@code eu}. Os alvos de clique
    // usam ids {@code her:*}.

    /** Aba Herdeiros: as três cadeiras lado a lado e o inspetor à direita. */
    public static void herdeiros(Pincel g, JsonObject dados, int x, int y, int w, int h) {
        // The inspector is fixed at 188 px. `w` and `h` act as right and bottom coordinates, not
        // sizes, since `x` and `y` are subtracted later. Example: x = 10, w = 400 gives the
        // inspector at 190 and seat columns of (190 − 6 − 10 − 14) / 3 = 53 px.
        int larguraInspetor = 188;
        int xInspetor = w - 22 - larguraInspetor;
        int larguraCadeira = (xInspetor - 6 - x - 14) / 3;
        int altura = h - y;
        JsonArray cadeiras = arr(dados, "cadeiras");
        // Exactly three columns are always drawn. A missing or non-object entry becomes an empty
        // object, which `cadeira` treats as vacant.
        for (int i = 0; i < 3; i++) {
            JsonObject ch = i < cadeiras.size() && cadeiras.get(i).isJsonObject()
                    ? cadeiras.get(i).getAsJsonObject() : new JsonObject();
            // The seat's own "caminho" wins. Only a missing or empty one falls back to the
            // canonical id for that column.
            cadeira(g, dados, ch, str(ch, "caminho").isEmpty() ? IDS[i] : str(ch, "caminho"),
                    x + i * (larguraCadeira + 7), y, larguraCadeira, altura);
        }
        inspetor(g, dados, xInspetor, y, larguraInspetor, altura);
    }

    /** Primeira opção não vazia que cabe na largura; senão a última, encurtada. */
    static String melhor(Pincel g, int largura, String... opcoes) {
        for (String opcao : opcoes) {
            if (opcao != null && !opcao.isEmpty() && g.largura(opcao) <= largura) return opcao;
        }
        return caber(g, opcoes.length == 0 ? "" : opcoes[opcoes.length - 1], largura);
    }

    /** Caminho da textura da insígnia de um posto; o sufixo escolhe a
     *  variante (por exemplo {@code _vaga} ou {@code _lista}). */
    public static String insignia(String caminho, String sufixo) {
        // Builds a texture path from the post id and a variant suffix. An empty suffix selects the
        // plain insignia.
        return "textures/gui/mundo/tab/herdeiro_" + caminho + sufixo + ".png";
    }

    /** Uma coluna da grade: insígnia, posto e deus; o estado (vaga com o
     *  que pede, ou ocupante com favor, mandato e ordens); depois embate,
     *  pretendentes e antigos ocupantes, conforme couber. */
    static void cadeira(Pincel g, JsonObject dados, JsonObject ch,
                        String caminho, int x, int y, int w, int h) {
        // `base` is the lowest usable y for optional sections, and `tw` is the inner text width
        // with 7 px margins.
        int cor = cor(caminho);
        int base = y + h - 6;
        int tw = w - 14;
        // A seat counts as vacant when it is flagged "vaga" or has no "nome", so an empty object
        // is vacant.
        boolean vago = bool(ch, "vaga") || !ch.has("nome");
        card(g, x, y, w, h, cor);
        // Only occupied seats get the glow behind the insignia.
        if (!vago) g.halo(x + w / 2F, y + 26, 30F, cor, 0.45F);
        // insígnia do posto, centrada no card
        g.icone(insignia(caminho, vago ? "_vaga" : ""),
                x + w / 2 - 14, y + 10, 28, 1F);
        boolean procurado = bool(ch, "emCaca");
        if (procurado) {
            // sem espaço, o chip vira só "!"
            int disp = (w - 28) / 2 - 8;
            String txt = g.largura(g.tr("herdeiro.tela.procurado")) + 8 <= disp
                    ? g.tr("herdeiro.tela.procurado") : "!";
            // The tooltip hover area is a fixed 38×14 region at the top-right, independent of the
            // chip's actual width.
            if (g.sobre(x + w - 40, y + 2, 38, 14)) {
                g.dica(g.tr("herdeiro.tela.procurado"),
                        g.tr("herdeiro.tela.procurado.dica"));
            }
            chip(g, x + w - (g.largura(txt) + 8) - 4, y + 4,
                    txt, SALMAO, true);
        }

        int yy = y + 42;
        // The post name is upper-cased with the root locale, centred, and limited to two lines.
        // The y cursor advances by the lines actually used.
        int usadas = paragrafo(g, g.tr("mundo.posto." + caminho).toUpperCase(Locale.ROOT),
                x + 5, yy, w - 10, alfa(cor, 0.95F), 10, 2, true);
        yy += 10 * usadas;
        String deus = g.tr("herdeiro.deus." + caminho);
        // Shows the "chosen by" phrase with the god's name when it fits, otherwise just the name.
        escreveC(g, melhor(g, w - 10, g.tr("herdeiro.tela.escolhe", deus), deus),
                x + w / 2, yy + 1, MUTED, false);
        yy += 14;
        g.fill(x + 8, yy, x + w - 8, yy + 1, alfa(cor, 0.25F));
        yy += 6;

        if (vago) {
            // Vacancy banner across the column, 6 px inset on each side.
            plate(g, x + 6, yy, w - 12, 18, 3, alfa(LOCK, 0.28F));
            escreveC(g, g.tr("herdeiro.tela.vago"), x + w / 2,
                    yy + 5, mix(LOCK, TEXT, 0.45F), true);
            yy += 23;
            String guarda = str(ch, "guardadaPara");
            // Three cases: a seat reserved for this player shows the until-text, a seat reserved
            // for someone else shows their name, and an unreserved seat shows the generic text in
            // up to four lines.
            if (!guarda.isEmpty() && bool(ch, "guardadaParaMim")) {
                int l = paragrafo(g, g.tr("herdeiro.tela.guardada.voce", str(ch, "guardadaAteTxt")),
                        x + 6, yy, w - 12, GOLD, 10, 3, true);
                yy += 10 * l + 2;
            } else if (!guarda.isEmpty()) {
                int l = paragrafo(g, g.tr("herdeiro.tela.guardada", guarda),
                        x + 6, yy, w - 12, GOLD, 10, 2, true);
                yy += 10 * l + 2;
            } else {
                int l = paragrafo(g, g.tr("herdeiro.tela.vago.txt"),
                        x + 6, yy, w - 12, MUTED, 10, 4, true);
                yy += 10 * l + 2;
            }
            // o que a cadeira pede para ser ocupada
            JsonArray pede = arr(ch, "pede");
            // The requirement list is all-or-nothing. The header (3 + 11 px) and 11 px per entry
            // must all fit 30 px above `base`, otherwise none of it is drawn.
            if (!pede.isEmpty() && yy + 14 + 11 * pede.size() < base - 30) {
                yy += 3;
                escreve(g, caber(g, g.tr("herdeiro.tela.pede"), tw),
                        x + 7, yy, alfa(cor, 0.9F), false);
                yy += 11;
                for (var el : pede) {
                    if (!el.isJsonObject()) continue;
                    JsonObject it = el.getAsJsonObject();
                    // The goal is at least 1. The "tipo" has ':' replaced with '_' to form the
                    // key, so "a:b" becomes "herdeiro.meta.a_b".
                    long meta = Math.max(1L, lng(it, "meta"));
                    String custo = "×" + compacto(meta);
                    // The label is truncated to leave room for the right-aligned cost and the 10
                    // px bullet offset.
                    losango(g, x + 9, yy + 3, 2, alfa(cor, 0.7F));
                    escreve(g, caber(g, g.tr("herdeiro.meta." + str(it, "tipo")
                                    .replace(':', '_')), tw - 10 - g.largura(custo)),
                            x + 14, yy, alfa(TEXT, 0.85F), false);
                    escreveR(g, custo, x + w - 7, yy, MUTED, false);
                    yy += 11;
                }
            }
        } else {
            // Occupied branch: centred holder name, then optional universe, favor, term, order and
            // order count.
            escreveC(g, caber(g, str(ch, "nome"), w - 10), x + w / 2, yy,
                    TEXT, true);
            yy += 10;
            long cu = lng(ch, "u");
            // The holder's universe is shown only in the global view, since in a per-universe view
            // it is implied.
            if (cu > 0L && !porUniverso(dados)) {
                escreveC(g, melhor(g, w - 10, g.tr("herdeiro.tela.universo", cu), "U" + cu),
                        x + w / 2, yy, alfa(MUTED, 0.85F), false);
                yy += 10;
            }
            yy += 3;
            long favor = lng(ch, "favor");
            // The maximum is floored at 1 so the fraction below never divides by zero.
            long favorMax = Math.max(1L, lng(dados, "favorMax"));
            String numPart = compacto(favor) + "/" + compacto(favorMax);
            // The options are the long label, the short label, then "". When neither label fits
            // beside the numbers, `melhor` returns "" and the label is left out.
            String favorRot = melhor(g, tw - g.largura(numPart) - 4,
                    g.tr("herdeiro.tela.favor"), g.tr("herdeiro.tela.favorCurto"), "");
            if (!favorRot.isEmpty()) escreve(g, favorRot, x + 7, yy, alfa(cor, 0.9F), false);
            // Below a quarter of the maximum the numbers and the bar turn salmon. Example: max
            // 100, favor 24 gives 96 < 100, salmon; favor 25 gives 100, normal.
            escreveR(g, numPart, x + w - 7, yy, favor * 4 < favorMax ? SALMAO : TEXT, false);
            yy += 10;
            barra(g, x + 7, yy, tw, 5, favor / (float) favorMax,
                    favor * 4 < favorMax ? SALMAO : cor);
            // The hover region spans from the label line down through the bar.
            if (g.sobre(x + 7, yy - 10, tw, 16)) {
                g.dica(g.tr("herdeiro.tela.favor"),
                        numPart,
                        g.tr("herdeiro.tela.favor.dica"));
            }
            yy += 9;
            long mandato = lng(ch, "mandato");
            long mandatosMax = lng(dados, "mandatosMax");
            // sem máximo de mandatos, mostra só o número atual
            String mandatoTxt = mandatosMax > 0L
                    ? g.tr("herdeiro.tela.mandato", compacto(mandato), compacto(mandatosMax))
                    : g.tr("herdeiro.tela.mandatoSem", compacto(mandato));
            escreve(g, caber(g, mandatoTxt, tw), x + 7, yy, TEXT, false);
            yy += 10;
            // An expired term gives a negative remainder, which `falta` shows as zero minutes.
            long resta = lng(ch, "mandatoAte") - g.agora();
            String quanto = falta(g, resta);
            escreve(g, melhor(g, tw, g.tr("herdeiro.tela.termina", quanto), quanto),
                    x + 7, yy, alfa(MUTED, 0.9F), false);
            yy += 11;
            // "ordemFeita" drives both the check mark and which label key is used.
            boolean pronta = bool(ch, "ordemFeita");
            check(g, x + 7, yy - 1, pronta);
            escreve(g, melhor(g, tw - 12,
                            g.tr(pronta ? "herdeiro.tela.ordemFeita" : "herdeiro.tela.ordemPendente"),
                            g.tr("herdeiro.tela.ordemCurta")),
                    x + 19, yy, pronta ? TEXT : MUTED, false);
            yy += 11;
            long vida = lng(ch, "ordens");
            escreve(g, melhor(g, tw, g.tr("herdeiro.tela.ordens", compacto(vida)),
                            g.tr("herdeiro.tela.ordensCurto", compacto(vida))),
                    x + 7, yy, alfa(MUTED, 0.8F), false);
            yy += 12;
        }

        // The challenge box needs "estado" and at least 34 px above `base`.
        JsonObject emb = obj(ch, "embate");
        if (emb.has("estado") && yy + 34 < base) {
            String estado = str(emb, "estado");
            // Any state other than "luta" or "aceito" is shown as "pedido".
            String status = "luta".equals(estado) ? g.tr("herdeiro.tela.embate.luta")
                    : g.tr("herdeiro.tela.embate." + (("aceito".equals(estado)) ? "aceito" : "pedido"));
            long prazo = lng(emb, "prazo");
            // A fight in progress has no deadline, so the deadline text is empty.
            String prazoTxt = "luta".equals(estado) ? ""
                    : g.tr("herdeiro.tela.embate.ate", g.data(prazo));
            // Se o aviso e o estado cabem inteiros, a caixa usa duas linhas;
            // senão, três linhas encurtadas.
            boolean linhaUnica = g.largura(g.tr("herdeiro.tela.embate.marcado", str(emb, "desafiante"))) <= w - 18
                    && g.largura(status + " · " + prazoTxt) <= w - 18;
            // Two lines take 22 px and three lines take 32 px. The full forms are used only when
            // both fit within w − 18.
            int altura = linhaUnica ? 22 : 32;
            // The tint is stronger during a fight.
            plate(g, x + 5, yy, w - 10, altura, 3, alfa(GOLD, "luta".equals(estado) ? 0.18F : 0.1F));
            g.fill(x + 5, yy + 3, x + 7, yy + altura - 3, GOLD);
            if (linhaUnica) {
                escreve(g, g.tr("herdeiro.tela.embate.marcado",
                                str(emb, "desafiante")), x + 10, yy + 2, GOLD, false);
                escreve(g, prazoTxt.isEmpty() ? status : status + " · " + prazoTxt,
                        x + 10, yy + 12, alfa(TEXT, 0.8F), false);
            } else {
                escreve(g, caber(g, g.tr("herdeiro.tela.embate.curto"), w - 18), x + 10, yy + 2, GOLD, false);
                escreve(g, caber(g, str(emb, "desafiante"), w - 18), x + 10, yy + 12, TEXT, false);
                escreve(g, caber(g, prazoTxt.isEmpty() ? status : prazoTxt, w - 18),
                        x + 10, yy + 22, alfa(TEXT, 0.8F), false);
            }
            yy += altura + 5;
        }

        // quem pretende o posto: o primeiro em dourado, e quem atinge a
        // meta do embate também
        JsonArray pedidos = arr(ch, "pretendentes");
        // The target is floored at 1 before use as a divisor. It is cast to int, unlike the long
        // version in `inspetor`.
        int meta = Math.max(1, (int) lng(dados, "pretensaoEmbate"));
        // The whole claimants section, header included, needs 22 px above `base`.
        if (yy + 22 < base) {
            g.fill(x + 8, yy, x + w - 8, yy + 1, alfa(cor, 0.18F));
            yy += 4;
            escreve(g, caber(g, g.tr("herdeiro.tela.pretendentes"), tw),
                    x + 7, yy, alfa(cor, 0.9F), false);
            yy += 11;
            if (pedidos.isEmpty()) {
                int l = paragrafo(g, g.tr("herdeiro.tela.semPretendentes"),
                        x + 7, yy, tw, alfa(MUTED, 0.75F), 10, 2, false);
                yy += 10 * l;
            }
            int mostrar = 0;
            for (var el : pedidos) {
                // At most five claimants are listed, and the list ends early when a row would pass
                // `base`. A non-object entry ends the list rather than being skipped.
                if (mostrar >= 5 || yy + 10 > base || !el.isJsonObject()) break;
                JsonObject p = el.getAsJsonObject();
                long v = lng(p, "v");
                String ptxt = compacto(v);
                // The first listed claimant gets a gold bullet, and others get the post colour.
                losango(g, x + 9, yy + 3, 2, mostrar == 0 ? GOLD : alfa(cor, 0.7F));
                String nome = caber(g, str(p, "nome"), w - 30 - g.largura(ptxt));
                escreve(g, nome, x + 14, yy, mostrar == 0 ? TEXT : alfa(TEXT, 0.85F), false);
                escreveR(g, ptxt, x + w - 7, yy, v >= meta ? GOLD : MUTED, false);
                // The underline shows progress toward the target, capped at full width. Example: w
                // = 100, target 10, v = 5 gives round(79 × 0.5) = 40 px.
                g.fill(x + 14, yy + 9, x + 14 + Math.round((w - 21) * Math.min(1F, v / (float) meta)),
                        yy + 10, alfa(v >= meta ? GOLD : cor, 0.55F));
                yy += 11;
                mostrar++;
            }
            yy += 4;
        }

        // quem já ocupou este posto (galeria)
        List<JsonObject> passado = new ArrayList<>();
        // Only gallery entries whose "caminho" matches this column's post are kept, in snapshot
        // order.
        for (var el : arr(dados, "galeria")) {
            if (el.isJsonObject() && caminho.equals(str(el.getAsJsonObject(), "caminho"))) {
                passado.add(el.getAsJsonObject());
            }
        }
        // Former holders need 32 px above `base` before the header is drawn. Each holder then
        // needs 20 px.
        if (!passado.isEmpty() && yy + 32 < base) {
            g.fill(x + 8, yy, x + w - 8, yy + 1, alfa(cor, 0.18F));
            yy += 4;
            escreve(g, melhor(g, tw, g.tr("herdeiro.tela.antes"),
                            g.tr("herdeiro.tela.antesCurto")), x + 7, yy, alfa(MUTED, 0.9F), false);
            yy += 11;
            for (JsonObject antigo : passado) {
                if (yy + 20 > base) break;
                escreve(g, caber(g, str(antigo, "nome"), tw), x + 7, yy, alfa(TEXT, 0.8F), false);
                yy += 10;
                // Days are rounded up and floored at 1. Example: 36 h is 129,600,000 ms; adding
                // 86,399,999 and dividing by 86,400,000 gives 2.
                long dias = Math.max(1L, (lng(antigo, "ate") - lng(antigo, "desde") + 86_399_999L) / 86_400_000L);
                String tempo = g.tr("herdeiro.tela.galeria.dias", compacto(dias));
                // Falls back to the duration alone when the duration and dismissal reason together
                // are too wide.
                escreve(g, melhor(g, tw, tempo + " · "
                                + g.tr("herdeiro.motivo.dispensa." + str(antigo, "motivo")), tempo),
                        x + 7, yy, alfa(MUTED, 0.7F), false);
                yy += 12;
            }
        }
    }

    /** Inspetor do próprio jogador: estado, ordem/encargo/requisitos,
     *  pretensão, caça, resposta, guia e botões. */
    static void inspetor(Pincel g, JsonObject dados, int x, int y, int w, int h) {
        // Everything about the local player comes from the "eu" object. A missing one reads as a
        // candidate with no post.
        JsonObject eu = obj(dados, "eu");
        String caminho = str(eu, "caminho");
        int cor = cor(caminho);
        card(g, x, y, w, h, cor);
        escreve(g, caber(g, g.tr("herdeiro.tela.voce"), w - 16), x + 8, y + 7, alfa(cor, 0.95F), true);
        boolean herdeiro = bool(eu, "herdeiro");
        boolean convocado = bool(eu, "convocado");
        // Estado curto do jogador.
        String posto = caminho.isEmpty() ? "" : g.tr("mundo.posto." + caminho);
        String status;
        // Priority is heir, then summoned, then any positive claim, then plain candidate.
        if (herdeiro) status = g.tr("herdeiro.tela.estado.herdeiro", posto);
        else if (convocado) status = g.tr("herdeiro.tela.estado.convocado", posto);
        else if (lng(eu, "pretensao") > 0L) status = g.tr("herdeiro.tela.estado.pretendente", posto);
        else status = g.tr("herdeiro.tela.estado.candidato");
        int yc = y + 19;
        yc += 10 * paragrafo(g, status, x + 8, yc, w - 16,
                herdeiro ? cor : MUTED, 10, 2, false);
        yc += 4;
        // Lowest y the inspector's optional sections may use.
        int limite = y + h - 8;
        // Exactly one block is drawn, matching the same state priority, and it returns the
        // advanced y.
        if (herdeiro) {
            yc = ordem(g, dados, eu, x, yc, w, cor);
        } else if (convocado) {
            yc = encargo(g, eu, x, yc, w, cor);
        } else {
            yc = requisitos(g, eu, x, yc, w, cor);
        }
        yc += 4;
        JsonObject emb = new JsonObject();
        // The claim bar appears only for non-heirs who have a post, with progress floored at a
        // target of 1.
        if (!herdeiro && !caminho.isEmpty()) {
            long pretensao = lng(eu, "pretensao");
            long meta = Math.max(1L, lng(dados, "pretensaoEmbate"));
            escreve(g, g.tr("herdeiro.tela.pretensao"), x + 8, yc, alfa(cor, 0.9F), false);
            escreveR(g, compacto(pretensao) + "/" + compacto(meta), x + w - 8, yc,
                    pretensao >= meta ? GOLD : TEXT, false);
            yc += 10;
            barra(g, x + 8, yc, w - 16, 4, pretensao / (float) meta,
                    pretensao >= meta ? GOLD : alfa(cor, 0.8F));
            yc += 8;
            String desafio = str(eu, "embateDesafio");
            // An active challenge shows its state. Otherwise the challenge button appears only
            // when "desafiar" is present and reads as empty.
            if (!desafio.isEmpty()) {
                String st = g.tr("herdeiro.tela.embate."
                        + ("luta".equals(desafio) ? "luta" : ("aceito".equals(desafio) ? "aceito" : "pedido")));
                int l = paragrafo(g, g.tr("herdeiro.tela.embate.marcado", str(eu, "embateContra"))
                                + " · " + st, x + 8, yc, w - 16, GOLD, 10, 2, false);
                yc += 10 * l;
            } else if (str(eu, "desafiar").isEmpty() && eu.has("desafiar")) {
                g.botao("her:embate", x + 8, yc, w - 16, 18,
                        g.tr("herdeiro.tela.desafiar"), GOLD, true, 1F);
                yc += 21;
            }
            yc += 2;
        }

        if (herdeiro) {
            // A heir gets the accept button only while their challenge is "pedido" and 20 px
            // remain.
            if ("pedido".equals(str(eu, "embateMeu")) && yc + 20 < limite) {
                g.botao("her:aceitar", x + 8, yc, w - 16, 18,
                        g.tr("herdeiro.tela.aceitar"), GOLD, true, 1F);
                yc += 21;
            }
        }

        // Caça de hoje: estado e horário.
        JsonObject caca = obj(dados, "caca");
        // The hunt section needs 22 px above the limit.
        if (yc + 22 < limite) {
            escreve(g, g.tr("herdeiro.tela.caca"), x + 8, yc, alfa(SALMAO, 0.9F), false);
            yc += 10;
            String cacaTxt;
            int cacaCor = TEXT;
            // Cases are checked in order: hunt disabled, open now (time to end), refused (reason),
            // starting later today (start and end hours), otherwise tomorrow's schedule string.
            if (!bool(caca, "ligada")) {
                cacaTxt = g.tr("herdeiro.tela.caca.desligada");
                cacaCor = MUTED;
            } else if (bool(caca, "aberta")) {
                cacaTxt = g.tr("herdeiro.tela.caca.aberta", falta(g, lng(caca, "fim") - g.agora()));
                cacaCor = SALMAO;
            } else if (!str(caca, "recusa").isEmpty()) {
                cacaTxt = g.tr("herdeiro.tela.caca.nao",
                        g.tr("herdeiro.motivo.agenda." + str(caca, "recusa")));
                cacaCor = MUTED;
            } else if (lng(caca, "inicio") > g.agora()) {
                cacaTxt = g.tr("herdeiro.tela.caca.hoje", g.hora(lng(caca, "inicio")),
                        g.hora(lng(caca, "fim")));
            } else {
                cacaTxt = g.tr("herdeiro.tela.caca.amanha", str(caca, "horario"));
            }
            escreve(g, caber(g, cacaTxt, w - 16), x + 8, yc, cacaCor, false);
            yc += 13;
        }

        // The response banner height follows its wrapped text, capped at two lines. Example: two
        // lines give a 24 px plate and advance y by 28.
        String resposta = str(dados, "resposta");
        if (!resposta.isEmpty() && yc + 14 < limite) {
            boolean ok = "ok".equals(resposta);
            String txt = g.tr("herdeiro.motivo." + resposta);
            int usadas = Math.min(2, quebrar(g, txt, w - 22).size());
            plate(g, x + 6, yc, w - 12, 4 + 10 * usadas, 3, alfa(ok ? VERDE : SALMAO, 0.14F));
            g.fill(x + 6, yc + 2, x + 8, yc + 2 + 10 * usadas, ok ? VERDE : SALMAO);
            paragrafo(g, txt, x + 12, yc + 2, w - 22, ok ? VERDE : SALMAO, 10, 2, false);
            yc += 8 + 10 * usadas;
        }

        // Os botões Assistir e Ensinamentos empilham de baixo para cima;
        // o guia fica acima do espaço reservado para eles.
        boolean emLuta = false;
        // `emLuta` is set when any seat's challenge is in the "luta" state.
        for (var c : arr(dados, "cadeiras")) {
            if (c.isJsonObject() && "luta".equals(str(obj(c.getAsJsonObject(), "embate"), "estado"))) {
                emLuta = true;
            }
        }
        // 21 px is reserved for each bottom button that will be offered, so the guide stays above
        // them.
        int por = (emLuta && bool(dados, "espectadores") ? 21 : 0)
                + (herdeiro && bool(dados, "ensinamentos") ? 21 : 0);
        int topo = limite - por;
        // The guide gets the span from just below the content to 4 px above the reserved buttons.
        guia(g, dados, herdeiro, x, yc + 2, w, topo - 4, cor);

        // Buttons stack upward from the bottom. Each is drawn only while its y stays below the
        // content cursor.
        int yb = limite - 18;
        if (emLuta && bool(dados, "espectadores") && yb > yc) {
            g.botao("her:assistir", x + 8, yb, w - 16, 18,
                    g.tr("herdeiro.tela.assistir"), SALMAO, true, 0.6F);
            yb -= 21;
        }
        if (herdeiro && bool(dados, "ensinamentos") && yb > yc) {
            g.botao("her:ensinamentos", x + 8, yb, w - 16, 18,
                    g.tr("herdeiro.tela.ensinamentos"), cor, true, 0.8F);
        }
    }

    /** Guia curto de regras no rodapé do inspetor, ancorado em {@code yMax};
     * não é desenhado se não couber. */
    static void guia(Pincel g, JsonObject dados, boolean herdeiro,
                     int x, int yTopo, int w, int yMax, int cor) {
        // Heirs see the rules with the favor gained per order, the favor lost without one (shown
        // as a positive number) and the absence hours. Others see the three candidate lines.
        String[] linhas = herdeiro
                ? new String[]{
                        g.tr("herdeiro.tela.guia.herdeiro.1",
                                compacto(lng(dados, "favorOrdem")),
                                compacto(Math.abs(lng(dados, "favorSemOrdem")))),
                        g.tr("herdeiro.tela.guia.herdeiro.2"),
                        g.tr("herdeiro.tela.guia.herdeiro.3",
                                compacto(lng(dados, "ausenciaHoras")))}
                : new String[]{
                        g.tr("herdeiro.tela.guia.candidato.1"),
                        g.tr("herdeiro.tela.guia.candidato.2"),
                        g.tr("herdeiro.tela.guia.candidato.3")};
        // The height is a 16 px header, 10 px per wrapped line, and 6 px padding. The text is
        // wrapped at the same width it is drawn with.
        int altura = 16;
        for (String linha : linhas) altura += quebrar(g, linha, w - 26).size() * 10;
        altura += 6;
        // The guide is skipped entirely rather than clipped when it would not fit. When it does
        // fit, it is anchored so its bottom sits at `yMax`.
        if (yTopo + altura > yMax) return;
        int base = yMax - altura;
        plate(g, x + 6, base, w - 12, altura, 3, alfa(0x1F3547, 0.45F));
        escreve(g, caber(g, g.tr("herdeiro.tela.guia.titulo"), w - 20),
                x + 11, base + 4, alfa(cor, 0.85F), false);
        int yy = base + 16;
        for (String linha : linhas) {
            losango(g, x + 13, yy + 3, 2, alfa(cor, 0.8F));
            yy += 10 * paragrafo(g, linha, x + 19, yy, w - 26,
                    alfa(TEXT, 0.82F), 10, 4, false);
        }
    }

    /** Bloco de ordem (herdeiro): a ordem atual com progresso, a troca e o favor. */
    static int ordem(Pincel g, JsonObject dados, JsonObject eu, int x, int yc, int w, int cor) {
        // An order without an "id" shows the "no order" text and returns early.
        JsonObject ordem = obj(eu, "ordem");
        escreve(g, g.tr("herdeiro.tela.ordem"), x + 8, yc, alfa(cor, 0.9F), false);
        yc += 11;
        String id = str(ordem, "id");
        if (id.isEmpty()) {
            escreve(g, g.tr("herdeiro.cmd.ordem.sem"), x + 8, yc, MUTED, false);
            return yc + 12;
        }
        long meta = Math.max(1L, lng(ordem, "meta"));
        // Progress is clamped to the goal, so the bar and the counter never exceed full.
        long feito = Math.min(meta, lng(ordem, "feito"));
        boolean pronta = bool(ordem, "paga");
        // Fixed 38 px box for two description lines and the progress row.
        plate(g, x + 6, yc - 2, w - 12, 38, 3, alfa(cor, pronta ? 0.14F : 0.08F));
        g.fill(x + 6, yc + 2, x + 8, yc + 32, pronta ? VERDE : cor);
        paragrafo(g, g.tr("herdeiro.ordem." + id, compacto(meta)), x + 12, yc + 1, w - 22,
                pronta ? TEXT : alfa(TEXT, 0.92F), 10, 2, false);
        // The bar leaves about 42 px on the right for the right-aligned counter.
        barra(g, x + 12, yc + 24, w - 54, 5, feito / (float) meta, pronta ? VERDE : cor);
        escreveR(g, compacto(feito) + "/" + compacto(meta), x + w - 10, yc + 23,
                pronta ? VERDE : TEXT, false);
        yc += 40;
        long trocas = lng(ordem, "trocas");
        // The swap button appears only for an unpaid order with swaps left.
        if (!pronta && trocas > 0L) {
            g.botao("her:ordem", x + w - 8 - 90, yc, 90, 16,
                    g.tr("herdeiro.tela.trocar", compacto(trocas)), cor, true, 0.4F);
            yc += 19;
        }
        long favor = 0L;
        long favorMax = Math.max(1L, lng(dados, "favorMax"));
        // The player's favor is looked up in the seat list by their own post. The last match wins,
        // and 0 is used when none matches.
        for (var el : arr(dados, "cadeiras")) {
            if (el.isJsonObject() && str(eu, "caminho").equals(str(el.getAsJsonObject(), "caminho"))) {
                favor = lng(el.getAsJsonObject(), "favor");
            }
        }
        escreve(g, g.tr("herdeiro.tela.favor"), x + 8, yc, alfa(cor, 0.9F), false);
        escreveR(g, compacto(favor) + "/" + compacto(favorMax), x + w - 8, yc, favor * 4 < favorMax ? SALMAO : TEXT, false);
        yc += 10;
        barra(g, x + 8, yc, w - 16, 5, favor / (float) favorMax, favor * 4 < favorMax ? SALMAO : cor);
        return yc + 9;
    }

    /** Bloco de encargo (convocado): as metas e o botão de apresentar-se. */
    static int encargo(Pincel g, JsonObject eu, int x, int yc, int w, int cor) {
        escreve(g, g.tr("herdeiro.tela.encargo"), x + 8, yc, alfa(cor, 0.9F), false);
        yc += 11;
        // Non-object entries are skipped. A goal is done when its clamped progress reaches its
        // target.
        for (var el : arr(eu, "encargo")) {
            if (!el.isJsonObject()) continue;
            JsonObject m = el.getAsJsonObject();
            long meta = Math.max(1L, lng(m, "meta"));
            long feito = Math.min(meta, lng(m, "feito"));
            boolean ok = feito >= meta;
            check(g, x + 8, yc - 1, ok);
            String progresso = compacto(feito) + "/" + compacto(meta);
            // The label is truncated to leave room for the check box and the measured progress
            // text.
            escreve(g, caber(g, g.tr("herdeiro.meta." + str(m, "tipo")
                            .replace(':', '_')), w - 30 - g.largura(progresso)),
                    x + 20, yc, ok ? TEXT : alfa(TEXT, 0.8F), false);
            escreveR(g, progresso, x + w - 8, yc, ok ? VERDE : MUTED, false);
            yc += 11;
        }
        yc += 3;
        String apresentar = str(eu, "apresentar");
        // The present button appears only when "encargoOk" is set. It is enabled only when
        // "apresentar" is empty; otherwise it is drawn at zero alpha and its reason is shown
        // below.
        if (bool(eu, "encargoOk")) {
            boolean habilitado = apresentar.isEmpty();
            g.botao("her:apresentar", x + 8, yc, w - 16, 18,
                    g.tr("herdeiro.tela.apresentar"), cor, habilitado,
                    habilitado ? 1F : 0F);
            yc += 21;
            if (!apresentar.isEmpty()) {
                // The reason "dimensao" is shown with a per-post location text. Other reasons use
                // the shared reason keys.
                String texto = "dimensao".equals(apresentar)
                        ? g.tr("herdeiro.tela.ondeApresentar." + str(eu, "caminho"))
                        : g.tr("herdeiro.motivo." + apresentar);
                yc += 10 * paragrafo(g, texto, x + 8, yc, w - 16,
                        MUTED, 10, 2, false);
            }
        }
        return yc;
    }

    /** Bloco de requisitos (candidato): checklist + motivo exato do não. */
    static int requisitos(Pincel g, JsonObject eu, int x, int yc, int w, int cor) {
        escreve(g, g.tr("herdeiro.tela.req.titulo"), x + 8, yc, alfa(cor, 0.9F), false);
        yc += 11;
        // The merit row passes only when a positive minimum exists and the points reach it. A
        // minimum of 0 always shows as pending.
        long pontos = lng(eu, "merito");
        long piso = lng(eu, "meritoMin");
        yc = req(g, x, yc, w, bool(eu, "candidato"), g.tr("herdeiro.tela.req.candidato"));
        yc = req(g, x, yc, w, pontos >= piso && piso > 0L,
                g.tr("herdeiro.tela.req.merito", compacto(pontos), compacto(piso)));
        yc = req(g, x, yc, w, bool(eu, "missao"), g.tr("herdeiro.tela.req.missao"));
        yc = req(g, x, yc, w, bool(eu, "conta"), g.tr("herdeiro.tela.req.conta"));
        long recargaAte = lng(eu, "recargaAte");
        // The cooldown row is added, always as pending, only while its end time is still in the
        // future.
        if (recargaAte > g.agora()) {
            yc = req(g, x, yc, w, false, g.tr("herdeiro.tela.req.recarga",
                    falta(g, recargaAte - g.agora())));
        }
        String motivo = str(eu, "motivo");
        // The reason "desligado" is not shown.
        if (!motivo.isEmpty() && !"desligado".equals(motivo)) {
            int l = paragrafo(g, g.tr("herdeiro.motivo." + motivo), x + 8, yc + 2,
                    w - 16, alfa(MUTED, 0.9F), 10, 2, false);
            yc += 10 * l + 2;
        }
        return yc;
    }

    /** Uma linha de checklist (marca/traço + texto). */
    static int req(Pincel g, int x, int yc, int w, boolean ok, String texto) {
        // Each row takes 11 px. The text is truncated to w − 30 beside the 9 px box.
        check(g, x + 8, yc - 1, ok);
        escreve(g, caber(g, texto, w - 30), x + 20, yc, ok ? TEXT : alfa(TEXT, 0.75F), false);
        return yc + 11;
    }

    // ==== aba Universos + placa de posto ===================================

    /**
     * Aba Universos: uma linha por universo com o ocupante de cada
     * cadeira e selos de caça e embate; dica no hover de cada célula.
     */
    public static void universos(Pincel g, JsonObject dados,
                                 int x, int y, int w, int h) {
        // As in `herdeiros`, `w` and `h` are right and bottom coordinates, so the card size is
        // derived from them.
        int tw = w - 22 - x;
        int th = h - y;
        card(g, x, y, tw, th, DIV);
        String titulo = g.tr("mundo.herdeiros.universos.titulo");
        escreve(g, caber(g, titulo, tw - 20), x + 10, y + 7, alfa(DIV, 0.95F), true);
        String sub = g.tr("mundo.herdeiros.universos.sub");
        // The subtitle is shown only if it fits beside the title with 26 px to spare.
        if (g.largura(sub) <= tw - 26 - g.largura(titulo)) {
            escreveR(g, sub, x + tw - 10, y + 7, alfa(MUTED, 0.85F), false);
        }
        JsonArray universos = arr(dados, "universos");
        // coluna do universo: 20% da largura, entre 78 e 120 px
        int colU = Math.max(78, Math.min(120, (int) (tw * 0.20F)));
        // The three seat columns split the rest equally.
        int col3 = (tw - 20 - colU) / 3;
        int yc = y + 21;
        escreve(g, caber(g, g.tr("mundo.herdeiros.universos.col.u"), colU - 4),
                x + 10, yc, alfa(MUTED, 0.85F), false);
        for (int i = 0; i < 3; i++) {
            int cx = x + 10 + colU + i * col3;
            g.icone(insignia(IDS[i], "_lista"), cx, yc - 2, 11, 1F);
            escreve(g, caber(g, g.tr("mundo.caminho.curto." + IDS[i]), col3 - 18),
                    cx + 14, yc, alfa(cor(IDS[i]), 0.9F), false);
        }
        yc += 11;
        g.fill(x + 8, yc, x + tw - 8, yc + 1, alfa(DIV, 0.25F));
        yc += 3;
        // altura da linha entre 11 e 16 px, repartindo o espaço disponível;
        // o próprio universo ganha destaque e os demais alternam a zebra
        int rh = Math.max(11, Math.min(16, (y + th - 15 - yc) / Math.max(1, universos.size())));
        long favorMax = Math.max(1L, lng(dados, "favorMax"));
        int linha = 0;
        for (var el : universos) {
            // The table stops at the first non-object entry or the first row that would pass the
            // card bottom.
            if (!el.isJsonObject() || yc + rh > y + th - 2) break;
            JsonObject u = el.getAsJsonObject();
            long ua = lng(u, "u");
            boolean meu = bool(u, "meu");
            // Baseline that vertically centres 8 px text in the row.
            int texto = yc + (rh - 8) / 2;
            // The player's own universe gets a tinted row and a left bar. Other rows alternate a
            // faint zebra by row count.
            if (meu) {
                plate(g, x + 6, yc, tw - 12, rh - 1, 2, alfa(DIV, 0.2F));
                g.fill(x + 6, yc + 2, x + 8, yc + rh - 3, DIV);
            } else if (linha % 2 == 0) {
                plate(g, x + 6, yc, tw - 12, rh - 1, 2, alfa(0x1F3547, 0.35F));
            }
            String deus = str(u, "deus");
            String selo = g.tr("mundo.herdeiros.seu");
            // Room for the identifier shrinks by the "yours" tag when shown. "U<n> · god" falls
            // back to "U<n>".
            String ident = melhor(g, colU - 6 - (meu ? g.largura(selo) + 6 : 0),
                    deus.isEmpty() ? "U" + ua : "U" + ua + " · " + deus, "U" + ua);
            escreve(g, ident, x + 12, texto, meu ? TEXT : mix(MUTED, TEXT, 0.4F), meu);
            if (meu) escreve(g, selo, x + 12 + g.largura(ident) + 5, texto, DIV, false);

            JsonArray cads = arr(u, "cadeiras");
            for (int i = 0; i < 3; i++) {
                JsonObject ch = new JsonObject();
                // The seat is found by post id. The last match wins, and an empty object is used
                // when none matches.
                for (var c : cads) {
                    if (c.isJsonObject() && IDS[i].equals(str(c.getAsJsonObject(), "caminho"))) {
                        ch = c.getAsJsonObject();
                    }
                }
                int cx = x + 10 + colU + i * col3;
                boolean vago = bool(ch, "vaga") || !ch.has("nome");
                boolean procurado = bool(ch, "emCaca");
                // Here the challenge is read as a state string. A non-empty value means a
                // challenge exists.
                boolean embate = !str(ch, "embate").isEmpty();
                // Vacant seats draw their insignia at 30% alpha.
                g.icone(insignia(IDS[i], "_lista"), cx, texto - 2, 11, vago ? 0.3F : 1F);
                // a largura do nome abre lugar para os selos da cadeira
                int reserva = (procurado ? 6 : 0) + (embate ? 6 : 0);
                // Vacant cells show "reserved" or "vacant" instead of a name.
                String rot = vago
                        ? (bool(ch, "guardada") ? g.tr("mundo.herdeiros.guardado")
                                : g.tr("herdeiro.tela.vago"))
                        : caber(g, str(ch, "nome"), col3 - 20 - reserva);
                escreve(g, rot, cx + 14, texto,
                        vago ? mix(LOCK, TEXT, 0.35F)
                                : (meu ? TEXT : alfa(TEXT, 0.85F)), false);
                // The seals follow the drawn label: salmon for the hunt, then gold for a
                // challenge.
                int sx = cx + 14 + g.largura(rot) + 3;
                if (procurado) { losango(g, sx + 2, texto + 4, 2, SALMAO); sx += 6; }
                if (embate) losango(g, sx + 2, texto + 4, 2, GOLD);
                // Hover: o posto, o universo, o favor e a caça ou o embate.
                if (g.sobre(cx, yc, col3, rh)) {
                    String pos = g.tr("mundo.posto." + IDS[i]);
                    String angariado = g.tr("herdeiro.tela.universo", ua);
                    String favor = g.tr("herdeiro.tela.favor") + " "
                            + compacto(lng(ch, "favor")) + "/" + compacto(favorMax);
                    // The hunt takes precedence over a challenge in the tooltip's extra line. With
                    // neither, no fourth line is added.
                    String rotina = procurado
                            ? g.tr("herdeiro.tela.procurado")
                            : embate
                                    ? g.tr("mundo.herdeiros.embate",
                                            g.tr("herdeiro.tela.embate." + ("luta".equals(str(ch, "embate")) ? "luta" : ("aceito".equals(str(ch, "embate")) ? "aceito" : "pedido")))
                            )
                            : null;
                    // Vacant cells show only post, status and universe. Occupied cells add the
                    // name and favor.
                    if (vago) {
                        g.dica(pos + " · " + rot, angariado);
                    } else if (rotina != null) {
                        g.dica(str(ch, "nome"), pos + " · " + angariado, favor, rotina);
                    } else {
                        g.dica(str(ch, "nome"), pos + " · " + angariado, favor);
                    }
                }
            }
            yc += rh;
            linha++;
        }
        // legenda dos selos
        if (yc + 11 <= y + th - 2) {
            int lx = x + 12;
            losango(g, lx + 2, yc + 6, 2, SALMAO);
            String cacaRot = g.tr("mundo.herdeiros.legenda.caca");
            String embRot = g.tr("mundo.herdeiros.legenda.embate");
            String dicaRot = g.tr("mundo.herdeiros.legenda.dica");
            escreve(g, cacaRot, lx + 7, yc + 3, alfa(MUTED, 0.85F), false);
            int ex = lx + 7 + g.largura(cacaRot) + 10;
            losango(g, ex + 2, yc + 6, 2, GOLD);
            escreve(g, embRot, ex + 7, yc + 3, alfa(MUTED, 0.85F), false);
            // The hint is shown only if it fits after both legend entries.
            if (ex + 7 + g.largura(embRot) + 10 + g.largura(dicaRot) <= x + tw - 10) {
                escreveR(g, dicaRot, x + tw - 10, yc + 3,
                        alfa(MUTED, 0.6F), false);
            }
        }
    }

    /** Aba Galeria: os herdeiros que já deixaram o posto, do universo ou
     *  geral, conforme a escolha em {@link #galeriaTodos}. */
    public static void galeria(Pincel g, JsonObject dados,
                               int x, int y, int w, int h) {
        // Width and height are derived the same way as in `universos`.
        int tw = w - 22 - x;
        int th = h - y;
        card(g, x, y, tw, th, GOLD);
        // The all/yours toggle exists only in a per-universe view whose snapshot includes
        // "galeriaGeral". Only then can `galeriaTodos` take effect.
        boolean geral = porUniverso(dados) && dados.has("galeriaGeral");
        boolean visaoGeral = geral && galeriaTodos;
        String titulo = porUniverso(dados) && universo(dados) > 0L
                ? (visaoGeral ? g.tr("mundo.herdeiros.galeria.tituloTodos")
                        : g.tr("mundo.herdeiros.galeria.titulo", universo(dados)))
                : g.tr("herdeiro.tela.galeria.titulo");
        // A alternância «todos» / «seu» só existe quando o servidor manda a
        // galeria geral.
        int tx = x + tw - 8;
        if (geral) for (String modo : new String[]{"todos", "seu"}) {
            String rotulo = g.tr("mundo.herdeiros.galeria." + modo);
            int bw = g.largura(rotulo) + 14;
            int ty = y + 4;
            boolean on = visaoGeral == "todos".equals(modo);
            boolean hover = g.sobre(tx - bw, ty, bw, 13);
            plate(g, tx - bw, ty, bw, 13, 3, on ? alfa(GOLD, 0.22F)
                    : (hover ? 0xF02B4253 : 0xD5192937));
            if (on || hover) g.fill(tx - bw + 3, ty + 11, tx - 4, ty + 12,
                    alfa(GOLD, on ? 0.9F : 0.6F));
            escreve(g, rotulo, tx - bw + 7, ty + 3, on ? TEXT : MUTED, on);
            g.alvo("her:gal:" + modo, tx - bw, ty, bw, 13);
            tx -= bw + 3;
        }
        // The title is truncated to the space left of the toggle buttons.
        escreve(g, caber(g, titulo, tx - x - 16), x + 10, y + 7, alfa(GOLD, 0.95F), true);
        // The general list is read only in the general view. Otherwise the universe or global list
        // under "galeria" is read.
        JsonArray galeria = arr(dados, visaoGeral ? "galeriaGeral" : "galeria");
        // An empty list shows a centred message of up to three lines and nothing else.
        if (galeria.isEmpty()) {
            paragrafo(g, g.tr("herdeiro.tela.galeria.vazia"),
                    x + 20, y + th / 2 - 10, tw - 40, MUTED, 11, 3, true);
            return;
        }
        // Colunas: insígnia, nome, período, mandatos, ordens e saída.
        int[] col = {x + 10, x + 34, x + 34 + (int) (tw * 0.24),
                x + 34 + (int) (tw * 0.52), x + 34 + (int) (tw * 0.64),
                x + 34 + (int) (tw * 0.75)};
        // Header keys line up with the column positions. Index 0, the insignia column, has no
        // header.
        String[] head = {"", "herdeiro.tela.galeria.col.nome",
                "herdeiro.tela.galeria.col.periodo",
                "herdeiro.tela.galeria.col.mandatos",
                "herdeiro.tela.galeria.col.ordens",
                "herdeiro.tela.galeria.col.saida"};
        int yc = y + 22;
        // Starts at 1 to skip the insignia column's empty header.
        for (int i = 1; i < head.length; i++) {
            escreve(g, g.tr(head[i]), col[i], yc, alfa(MUTED, 0.85F), false);
        }
        yc += 11;
        g.fill(x + 8, yc, x + tw - 8, yc + 1, alfa(GOLD, 0.25F));
        yc += 4;
        int linha = 0;
        for (var el : galeria) {
            // Listing stops at a non-object entry or when a 14 px row would pass the card bottom.
            if (!el.isJsonObject() || yc + 14 > y + th - 4) break;
            JsonObject antigo = el.getAsJsonObject();
            String posto = str(antigo, "caminho");
            // The row colour follows the entry's own post, not the current tab.
            int cor = cor(posto);
            if (linha % 2 == 0) {
                plate(g, x + 6, yc - 2, tw - 12, 14, 2, alfa(0x1F3547, 0.35F));
            }
            g.icone(insignia(posto, "_lista"), col[0], yc - 1, 11, 1F);
            // The name is truncated to end 6 px before the period column.
            String nome = caber(g, str(antigo, "nome"), col[2] - col[1] - 6);
            int nw = g.largura(nome);
            escreve(g, nome, col[1], yc + 1, TEXT, false);
            long hu = lng(antigo, "u");
            // The universe tag is added after the name only if it ends before the period column.
            if (hu > 0L && col[1] + nw + 6 + g.largura("U" + hu) < col[2] - 6) {
                escreve(g, "U" + hu, col[1] + nw + 6, yc + 1, alfa(MUTED, 0.7F), false);
            }
            long desde = lng(antigo, "desde");
            long ate = lng(antigo, "ate");
            // Days are rounded up and floored at 1, as in the seat's former-holders list.
            long dias = Math.max(1L, (ate - desde + 86_399_999L) / 86_400_000L);
            escreve(g, caber(g, g.data(desde) + " – " + g.data(ate) + " · "
                            + g.tr("herdeiro.tela.galeria.dias", compacto(dias)),
                            col[3] - col[2] - 6), col[2], yc + 1, alfa(TEXT, 0.85F), false);
            escreve(g, compacto(lng(antigo, "mandatos")), col[3], yc + 1, cor, false);
            escreve(g, compacto(lng(antigo, "ordens")), col[4], yc + 1, TEXT, false);
            // The exit reason is truncated to the space from the last column to the card edge.
            escreve(g, caber(g, g.tr("herdeiro.motivo.dispensa."
                            + str(antigo, "motivo")), x + tw - 10 - col[5]),
                    col[5], yc + 1, alfa(MUTED, 0.95F), false);
            // The hover area covers the full row and shows name and post.
            if (g.sobre(x + 6, yc - 2, tw - 12, 14)) {
                g.dica(str(antigo, "nome"), g.tr("mundo.posto." + posto));
            }
            yc += 15;
            linha++;
        }
    }

    /**
     * Placa compacta de um posto: ocupante e favor, com dica no hover;
     * o clique abre a aba Herdeiros.
     */
    public static void placaPosto(Pincel g, JsonObject dados, String caminho,
                                  int x, int y, int w) {
        // The seat is found by post. The last match wins, and with none the plate shows vacant.
        int cor = cor(caminho);
        JsonObject ch = new JsonObject();
        for (var el : arr(dados, "cadeiras")) {
            if (el.isJsonObject() && caminho.equals(str(el.getAsJsonObject(), "caminho"))) {
                ch = el.getAsJsonObject();
            }
        }
        boolean vago = bool(ch, "vaga") || !ch.has("nome");
        // Fixed 38 px plate: dark for vacant, tinted with the post colour when occupied.
        plate(g, x + 6, y, w - 12, 38, 3, vago ? 0x50162432 : alfa(cor, 0.12F));
        g.fill(x + 6, y + 4, x + 8, y + 34, vago ? LOCK : cor);
        String cab = g.tr("herdeiro.tela.posto15");
        // The header tries "header · post" first, then "header · U<n>" in a universe view, then
        // the header alone.
        escreve(g, melhor(g, w - 24, cab + " · " + g.tr("mundo.posto." + caminho),
                        porUniverso(dados) && universo(dados) > 0L
                                ? cab + " · U" + universo(dados) : cab, cab),
                x + 12, y + 4, alfa(cor, 0.95F), false);
        // The tooltip names the post, plus the universe in a universe view, and then the holder or
        // "vacant".
        if (g.sobre(x + 6, y, w - 12, 38)) {
            g.dica(g.tr("mundo.posto." + caminho)
                            + (porUniverso(dados) && universo(dados) > 0L
                               ? " · " + g.tr("herdeiro.tela.universo", universo(dados)) : ""),
                    vago ? g.tr("herdeiro.tela.vago") : str(ch, "nome"));
        }
        if (vago) {
            escreve(g, caber(g, g.tr("herdeiro.tela.vago"), w - 24),
                    x + 12, y + 15, mix(LOCK, TEXT, 0.5F), true);
        } else {
            escreve(g, caber(g, str(ch, "nome"), w - 24),
                    x + 12, y + 15, TEXT, true);
            // Only occupied plates get the favor bar. Its maximum is floored at 1, and it turns
            // salmon below a quarter of the maximum, as in the seat column.
            long favor = lng(ch, "favor");
            long favorMax = Math.max(1L, lng(dados, "favorMax"));
            barra(g, x + 12, y + 27, w - 24, 4, favor / (float) favorMax,
                    favor * 4 < favorMax ? SALMAO : cor);
        }
        // o clique abre a aba Herdeiros
        g.alvo("her:aba:herdeiros", x + 6, y, w - 12, 38);
    }
}
