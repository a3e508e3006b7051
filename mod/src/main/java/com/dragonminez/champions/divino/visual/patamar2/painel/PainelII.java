/*
 * Draws the tier-II status panel for one frame through a PincelHd. desenhar resolves the Forma
 * against the race default and draws the frame and fixed marks. It then either shows the
 * suppressed state, or builds a fresh Ctx and dispatches on the Forma's tipo to one of ten shape
 * drawers or to generico. Drawers read race values through EsquemaII, paint labels with the steady
 * pencil and figures with Ctx.w, which may shake, and register one footer status in the Ctx.
 * rodape must run after the drawer, because it shows only what was registered, and the DOM layer
 * is drawn last.
 */
package com.dragonminez.champions.divino.visual.patamar2.painel;

import com.dragonminez.champions.divino.patamar2.FormaII;
import com.dragonminez.champions.divino.visual.logica.Cor;
import com.dragonminez.champions.divino.visual.logica.PainelDef;
import com.dragonminez.champions.divino.visual.logica.PainelDom;
import com.dragonminez.champions.divino.visual.logica.PainelHd;
import com.dragonminez.champions.divino.visual.logica.PecasHd;
import com.dragonminez.champions.divino.visual.logica.PincelHd;

import java.util.Locale;

/**
 * Desenha o painel do Patamar II: um desenhista por tipo de forma, com cabeçalho e rodapé comuns.
 */
public final class PainelII {

    /** Geometria do painel: margens, cabeçalho, barra, rodapé e centro do emblema. */
    static final float X0 = 6f, XE = 26f, CY_CAB = 7.0f, GY = 12.0f, GH = 4.0f, CY_PRECO = 22.6f;
    /**
     * Right edge of the panel content. Right-anchored texts, such as the header counter and the
     * footer status, are placed at XD, and most bars end here.
     */
    public static final float XD = 105.2f;
    /**
     * Center of the emblem area on the left; every shape drawer that has an emblem lays out its
     * figure around (ECX, ECY).
     */
    static final float ECX = 14f, ECY = 10.9f;
    /** Amplitude do tremor por degrau (0..3). */
    public static final float[] TREMOR = {0.32f, 0.20f, 0.10f, 0f};

    static final float STATUS = 0.78f, MINI = 0.60f;

    /**
     * Colors are 24-bit RGB with no alpha byte; every draw passes them through PecasHd.a with an
     * opacity.
     */
    static final int TEXTO = 0xE4EDF3, MUDO = 0x8C9DAC, PLACA = 0x101B27, TRILHO = 0x1B2A38, TRILHO_LUZ = 0x2E4050;
    static final int PERIGO = 0xFF4A3D, RUBRO = 0xD8341A, BRASA = 0xFF7C34, NUCLEO = 0xFFF0B0;
    static final int CHIP_BORDA = 0x3A4856, CHIP_FUNDO = 0x18232F;
    static final int CELESTE = 0xE3F7FF, FOSCO = 0xB39A63, RADIANTE = 0xFFE88C, AUREO = 0xFFF8DE, CINZA_OURO = 0x8C8A84;
    static final int CARTA_TOPO = 0xF8F4EB, CARTA_BASE = 0xD6CCB8;
    /**
     * One color per portrait slot in retratos, indexed 0 to 4, so it must keep five entries.
     */
    static final int[] RETRATO = {0xFF8A1E, 0x3F7DFF, 0x55CC5E, 0xD8C4FF, 0xFFD166};

    private PainelII() {}

    /**
     * Forma resolvida da barra. tipo = identidade visual (gotas/medalhao/silhuetas/...), não o id da raça.
     */
    public record Forma(String tipo, int cor, int corBorda, int max, float tremor) {
        /** Forma com intensidade de tremor cheia. */
        public Forma(String tipo, int cor, int corBorda, int max) {
            // A tremor of 1 leaves the per-degree amplitude from TREMOR unscaled when Ctx builds
            // the shaking pencil.
            this(tipo, cor, corBorda, max, 1f);
        }
    }

    /** Forma padrão de uma raça, a partir de FormaII e EsquemaII. */
    public static Forma padrao(String raca) {
        // Race ids are compared trimmed and lower-cased with Locale.ROOT, so " Saiyan " and
        // "saiyan" resolve alike; null is treated as the empty id.
        String r = raca == null ? "" : raca.trim().toLowerCase(Locale.ROOT);
        FormaII d = FormaII.porId(r);
        // An id FormaII does not know still gets its visual type and maximum from EsquemaII; only
        // the colors fall back to fixed defaults.
        if (d == null) {
            return new Forma(EsquemaII.tipoPadrao(r), 0xE0503C, 0xFFFFFF, EsquemaII.maxPadrao(r));
        }
        // Known races take color, border and maximum from FormaII; Cor.hex receives the same
        // fallback colors used for unknown races.
        return new Forma(EsquemaII.tipoPadrao(r), Cor.hex(d.cor, 0xE0503C), Cor.hex(d.corBorda, 0xFFFFFF), d.recursoMax);
    }

    /** Raça dona de cada tipo visual; vazio quando o tipo não tem desenhista. */
    static String donoDoTipo(String tipo) {
        // desenhar uses this only to tell a known type (non-empty result) from one that must go to
        // generico. Adding a drawer therefore needs both a case here and a case in the desenhar
        // switch.
        return switch (tipo) {
            case "gotas" -> "saiyan";
            case "medalhao" -> "frostdemon";
            case "silhuetas" -> "namekian";
            case "cartas" -> "human";
            case "antebraco" -> "android";
            case "retratos" -> "bioandroid";
            case "fio" -> "majin";
            case "luas" -> "sphinxian";
            case "pergaminho" -> "demon";
            case "chao" -> "grays";
            default -> "";
        };
    }

    /**
     * Same as the four-argument form with NosPainel.NADA, so the drawers get no extra animation
     * inputs.
     */
    public static void desenhar(PincelHd p, PainelHd.Quadro q, Forma f) { desenhar(p, q, f, NosPainel.NADA); }

    public static void desenhar(PincelHd pBase, PainelHd.Quadro q, Forma f, NosPainel nos) {
        // Nothing is drawn without a pencil or a frame. A null Forma is accepted, since normal
        // then falls back to the race default.
        if (pBase == null || q == null) {
            return;
        }
        String r = q.raca() == null ? "" : q.raca().trim().toLowerCase(Locale.ROOT);
        Forma fd = normal(f, r);
        // Training and suppressed frames draw through the grayed pencil from PecasHd.cinza, so
        // every later step, the shape drawer included, inherits the gray look.
        PincelHd p = (q.treino() || q.suprimido()) ? PecasHd.cinza(pBase) : pBase;
        boolean off = q.suprimido();
        // The border color slides from the theme color toward PERIGO by the frame's danger level;
        // suppressed frames use the flat chip border instead.
        int borda = off ? CHIP_BORDA : PecasHd.mix(q.tema(), PERIGO, PecasHd.limitar(q.perigo()));

        // Suppressed frames get zero danger and no full state in the frame. Effects are requested
        // only when they are enabled and motion is not reduced.
        PecasHd.moldura(p, off ? CHIP_BORDA : q.tema(), off ? 0f : q.perigo(), q.pulso(),
            !off && q.cheio(), off, q, q.efeitos() && !q.reduzido());
        registroII(p, borda, off);
        // qBar is a copy whose definition carries the Forma color. It is handed only to
        // PecasHd.dom, so the DOM layer matches the shape color while every other read still uses
        // q.
        PainelHd.Quadro qBar = comCor(q, fd);

        // Suppressed path: no shape drawer and no footer, only the suppressed text and a hidden
        // DOM layer, then return.
        if (off) {
            PecasHd.suprimido(p, T(q, "hud.dragonminez.divino.painel.suprimido"));
            PecasHd.dom(p, qBar, new PainelDom(PainelDom.Modo.OCULTO, 0f, ""), 0f);
            return;
        }
        // The degree is read from q.l() through EsquemaII.valor. Ctx and the footer still clamp it
        // to 0..3 wherever it indexes an array.
        int l = EsquemaII.valor(q.l(), 2, 0, 0, 3);
        // A new Ctx per call keeps the footer status of one frame out of the next. A null
        // NosPainel becomes NADA, so drawers can read its fields without null checks.
        Ctx cx = new Ctx(p, q, fd, l, nos == null ? NosPainel.NADA : nos);
        String dono2 = donoDoTipo(fd.tipo());
        // An unknown tipo becomes the empty string, which matches no case below and falls through
        // to generico with the race id.
        String obj = dono2.isEmpty() ? "" : fd.tipo();
        switch (obj) {
            case "gotas" -> gotas(cx);
            case "medalhao" -> medalhao(cx);
            case "silhuetas" -> silhuetas(cx);
            case "cartas" -> cartas(cx);
            case "antebraco" -> antebraco(cx);
            case "retratos" -> retratos(cx);
            case "fio" -> fio(cx);
            case "luas" -> luas(cx);
            case "pergaminho" -> pergaminho(cx);
            case "chao" -> chao(cx);
            default -> generico(cx, r);
        }
        // The footer runs after the drawer, because the drawer is what registers its status into
        // cx.
        rodape(cx);
        // The DOM layer is drawn last, over the shape, using the recolored copy.
        PecasHd.dom(p, qBar, q.dom(), q.clarao());
    }

    /** Só a moldura, o rótulo e o DOM, sem desenhista de forma. */
    public static void neutro(PincelHd pBase, PainelHd.Quadro q) {
        if (pBase == null || q == null) {
            return;
        }
        // The race id is normalized the same way as in desenhar; it is used for the fallback
        // label.
        String r = q.raca() == null ? "" : q.raca().trim().toLowerCase(Locale.ROOT);
        PincelHd p = (q.treino() || q.suprimido()) ? PecasHd.cinza(pBase) : pBase;
        // The frame is drawn with no danger, no full state and no effects flag.
        PecasHd.moldura(p, q.suprimido() ? CHIP_BORDA : q.tema(), 0f, q.pulso(),
            false, q.suprimido(), q, false);
        // PecasHd.suprimido is reused as the single line of text: the suppressed message when
        // suppressed, otherwise the translated resource label.
        PecasHd.suprimido(p, q.suprimido() ? T(q, "hud.dragonminez.divino.painel.suprimido") : rotulo(q, r));
        PecasHd.dom(p, q, q.suprimido() ? new PainelDom(PainelDom.Modo.OCULTO, 0f, "") : q.dom(),
            q.suprimido() ? 0f : q.clarao());
    }

    /** Completa a forma com o padrão da raça e limita seus valores. */
    static Forma normal(Forma f, String raca) {
        // The race default is computed first, so that a null Forma or an empty tipo can fall back
        // to it.
        Forma d = padrao(raca);
        if (f == null) {
            return d;
        }
        // Type strings are normalized like race ids. Only an empty result takes the default type;
        // an unknown one is kept and later routes to generico.
        String tipo = f.tipo() == null ? "" : f.tipo().trim().toLowerCase(Locale.ROOT);
        if (tipo.isEmpty()) {
            tipo = d.tipo();
        }
        // Colors drop any alpha byte (0xFF123456 becomes 0x123456), max is clamped to 0..1000 and
        // a non-finite tremor becomes 1. Unlike tipo, colors and max are never replaced by the
        // race default, even when zero.
        return new Forma(tipo, f.cor() & 0xFFFFFF, f.corBorda() & 0xFFFFFF,
            Math.max(0, Math.min(1000, f.max())),
            Float.isFinite(f.tremor()) ? PecasHd.limitar(f.tremor()) : 1f);
    }

    /** Marcas fixas do Patamar II sobre a moldura. */
    static void registroII(PincelHd p, int cor, boolean off) {
        // Fixed marks at constant coordinates; the strip on the left is dimmer when suppressed
        // (0.25 against 0.42 opacity).
        PecasHd.rect(p, 14.45f, 0f, 1.10f, 0.90f, PecasHd.a(PLACA, 1f));
        PecasHd.rect(p, 1.65f, 9.5f, 0.45f, 11f, PecasHd.a(cor, off ? 0.25f : 0.42f));
    }

    /** Copia o quadro trocando a cor da definição pela cor da forma. */
    static PainelHd.Quadro comCor(PainelHd.Quadro q, Forma f) {
        PainelDef d = q.def();
        // Without a definition the copy uses ICONE_PADRAO, a recuo of 1 and no centering; only the
        // color comes from the Forma.
        PainelDef nd = new PainelDef(q.raca(), f.cor(),
            d == null ? PainelDef.ICONE_PADRAO : d.icone(),
            d == null ? 1 : d.precoRecuo(), d != null && d.precoCentro());
        // Every other field is copied in constructor order, so any change to the components of
        // PainelHd.Quadro must be mirrored here.
        return new PainelHd.Quadro(q.raca(), nd, q.l(), q.v(), q.dom(), q.clarao(),
            q.perigo(), q.pulso(), q.t(), q.anim(), q.carga(), q.agora(),
            q.reduzido(), q.efeitos(), q.treino(), q.suprimido(), q.tema(), q.extra());
    }

    /** Contexto de um desenho: forma resolvida, cores, pincel com tremor e o status do rodapé. */
    static final class Ctx {
        /**
         * p is the steady pencil for labels and the footer. w is the pencil for figures: a Tremor
         * around p, or p itself when there is no shake.
         */
        final PincelHd p, w;
        final PainelHd.Quadro q;
        final Forma f;
        final NosPainel nos;
        /**
         * cor is f.cor made legible. par is the contrast color: the legible border when the
         * border's luma is at least 0.30, otherwise cor mixed 45% toward white.
         */
        final int cor, par;
        final int deg;
        /**
         * fx mirrors q.efeitos() and gates the glows; mov is false under reduced motion and gates
         * every time-based offset.
         */
        final boolean fx, mov;
        final double t;
        final float pulso;
        /**
         * Footer status registered by the drawer during this call; stTem tells whether anything
         * was registered.
         */
        boolean stTem, stPerigo;
        long stMs, stTotal;
        int stCor;
        String stTexto = "";

        Ctx(PincelHd p, PainelHd.Quadro q, Forma f, int deg, NosPainel nos) {
            this.p = p;
            this.q = q;
            this.f = f;
            this.deg = deg;
            this.nos = nos;
            this.cor = PecasHd.legivel(f.cor());
            this.par = PecasHd.luma(f.corBorda()) >= 0.30f
                ? PecasHd.legivel(f.corBorda()) : PecasHd.mix(cor, 0xFFFFFF, 0.45f);
            this.fx = q.efeitos();
            this.mov = !q.reduzido();
            // t is the time value from PecasHd.s(q) that every oscillation in the drawers uses.
            this.t = PecasHd.s(q);
            this.pulso = q.pulso();
            // Só as figuras tremem; sem amplitude o pincel original é usado direto.
            float amp = mov ? TREMOR[Math.max(0, Math.min(3, deg))] * f.tremor()
                * (1f - PecasHd.limitar(nos.guarda)) : 0f;
            // With deg 0, f.tremor 1 and nos.guarda 0 the amplitude is 0.32. A guarda of 1, degree
            // 3 or reduced motion gives 0, and then figures do not shake.
            if (amp > 0f) {
                double jf = t * Math.PI * 2.0;
                // Each offset is a weighted sum of two sines whose weights add up to 1, so dx
                // stays within ±amp and dy within ±0.8·amp. The offset is fixed for the whole
                // frame.
                this.w = new Tremor(p, amp * (float) (0.62 * Math.sin(jf * 6.1) + 0.38 * Math.sin(jf * 8.7 + 1.3)),
                    amp * 0.80f * (float) (0.60 * Math.sin(jf * 7.3 + 0.7) + 0.40 * Math.sin(jf * 9.9 + 2.1)));
            } else {
                this.w = p;
            }
        }

        /** Registra a contagem do rodapé; perigo tem prioridade sobre o resto. */
        void status(long ms, long tot, boolean perigo, int cor) {
            // Once something is registered, a later call replaces it only when the new call is a
            // danger and the stored one is not. So a danger always prevails over a non-danger, and
            // between two of the same kind the first one wins.
            if (stTem && (stPerigo || !perigo)) {
                return;
            }
            stTem = true;
            stPerigo = perigo;
            stMs = ms;
            stTotal = tot;
            stCor = cor;
            // The countdown text is built once here from EsquemaII.segundos; status(Ctx) draws it
            // as given.
            stTexto = EsquemaII.segundos(ms);
        }

        /** Registra um texto no rodapé sem contagem de tempo. */
        void sinal(String txt, boolean perigo, int cor) {
            // Same priority rule as status. With ms and total at 0, the footer shows a diamond
            // instead of a clock unless the entry is a danger.
            if (stTem && (stPerigo || !perigo)) {
                return;
            }
            stTem = true;
            stPerigo = perigo;
            stMs = 0L;
            stTotal = 0L;
            stCor = cor;
            stTexto = txt == null ? "" : txt;
        }

        /** Valor animado pelo animador do quadro, quando houver. */
        float deslize(int indice, float valor, float velocidadeSegundo) {
            // Without an animator the value is returned as given, and a non-finite value becomes
            // 0. indice selects the animator channel, so each animated value in a drawer uses its
            // own index.
            if (q.anim() == null || !Float.isFinite(valor)) {
                return Float.isFinite(valor) ? valor : 0f;
            }
            float v = q.anim().deslize(indice, valor, q.agora(), velocidadeSegundo);
            // A non-finite animator result falls back to the target value.
            return Float.isFinite(v) ? v : valor;
        }

        int valorCor(boolean vivo, boolean quente) {
            // Header value color: frame danger overrides everything, then hot, then alive versus
            // muted.
            return q.emPerigo() ? PERIGO : (quente ? NUCLEO : (vivo ? TEXTO : MUDO));
        }

        int rotCor() {
            return q.cheio() ? PecasHd.pico(q) : MUDO;
        }
    }

    /** Pincel que desloca tudo o que desenha por um deslocamento fixo. */
    static final class Tremor implements PincelHd {
        private final PincelHd p;
        private final float dx, dy;

        Tremor(PincelHd p, float dx, float dy) {
            this.p = p;
            this.dx = dx;
            this.dy = dy;
        }

        @Override
        public void quad(float ax, float ay, float bx, float by, float cx, float cy, float ex, float ey,
                         int corA, int corB, int corC, int corE) {
            // Only positions are shifted; colors pass through unchanged.
            p.quad(ax + dx, ay + dy, bx + dx, by + dy, cx + dx, cy + dy, ex + dx, ey + dy,
                corA, corB, corC, corE);
        }

        @Override
        public float largura(String txt) {
            // Text width is not shifted, so layouts measured through either pencil agree.
            return p.largura(txt);
        }

        @Override
        public void texto(String txt, float x, float y, float esc, int cor, boolean neg) {
            p.texto(txt, x + dx, y + dy, esc, cor, neg);
        }
    }

    /** Selo de duas estrelas do Patamar II, ao lado do rótulo. */
    static void seloII(Ctx c, float x, float y) {
        // A glow behind the seal only when the frame is full and effects are on.
        if (c.q.cheio() && c.fx) {
            PecasHd.glow(c.p, x + 2.8f, y, 4.4f, 3.6f, PecasHd.pico(c.q), 0.32f, 12);
        }
        // The smaller star in the contrast color is drawn first, so the larger star in the main
        // color overlaps it.
        estrela(c.p, x + 3.85f, y + 0.5f, 1.7f, 0.58f, PecasHd.a(c.par, 1f),
            PecasHd.a(PecasHd.mix(c.par, 0xFFFFFF, 0.70f), 1f));
        estrela(c.p, x + 1.8f, y - 0.4f, 1.95f, 0.66f, PecasHd.a(c.cor, 1f),
            PecasHd.a(PecasHd.mix(c.cor, 0xFFFFFF, 0.75f), 1f));
    }

    static void estrela(PincelHd p, float cx, float cy, float ex, float ey, int cor, int miolo) {
        // Tall thin diamond: ex is the long half-axis and ey the short one.
        p.quad(cx, cy - ex, cx + ey, cy, cx, cy + ex, cx - ey, cy, cor, cor, cor, cor);
        // The same diamond turned 90 degrees; together the two make a four-pointed star.
        p.quad(cx - ex, cy, cx, cy - ey, cx + ex, cy, cx, cy + ey, cor, cor, cor, cor);
        // A center diamond slightly smaller than the arms' width, in the lighter miolo color.
        float m = ey * 0.92f;
        p.quad(cx, cy - m, cx + m, cy, cx, cy + m, cx - m, cy, miolo, miolo, miolo, miolo);
    }

    static void cabecalhoII(Ctx c, float x0, String rotulo, int cor, String direita, int corDireita) {
        cabecalhoII(c, x0, rotulo, cor, direita, corDireita, 0f);
    }

    static void cabecalhoII(Ctx c, float x0, String rotulo, int cor, String direita, int corDireita,
                            float suplemento) {
        // The seal sits at x0, and the label starts 6.6 units to its right.
        seloII(c, x0, CY_CAB);
        float nomeX = x0 + 6.6f;
        // The right text takes its measured width scaled by 0.95, capped at 40, or 0 when there is
        // no right text.
        float larguraDireita = direita != null && !direita.isEmpty()
            ? Math.min(40f, c.p.largura(direita) * 0.95f) : 0f;
        // The label gets what is left before the right text, minus a 3-unit gap and any
        // suplemento, never less than 8. Example: x0 26, right width 10 and no suplemento give
        // 105.2 − 32.6 − 10 − 3 = 59.6.
        float largura = Math.max(8f, XD - nomeX - larguraDireita - 3f - Math.max(0f, suplemento));
        PecasHd.caber(c.p, rotulo, nomeX, CY_CAB + 0.2f, 0.68f, largura, PecasHd.a(cor, 1f), 0, true);
        if (larguraDireita > 0f) {
            // The right text is anchored at XD with mode 2, the same mode status(Ctx) uses for its
            // right-edge text.
            PecasHd.caber(c.p, direita, XD, CY_CAB, 0.95f, 40f, PecasHd.a(corDireita, 1f), 2, true);
        }
    }

    /** Rodapé: pedra do degrau, nome do degrau e status à direita. */
    static void rodape(Ctx c) {
        // The gem or stone for the current degree sits at the left of the footer.
        pedra(c, 8.5f, CY_PRECO);
        // The status is drawn first, so its width is known before the degree name is fitted.
        float direitaX = status(c);
        // The degree indexes EsquemaII.T_DEGRAU after clamping to 0..3.
        String degrau = T(c.q, EsquemaII.T_DEGRAU[Math.max(0, Math.min(3, c.deg))]);
        // Degree name color: NUCLEO from 3, TEXTO for 1 and 2, MUDO for 0.
        int corDegrau = c.deg >= 3 ? NUCLEO : (c.deg > 0 ? TEXTO : MUDO);
        float x0 = 12.4f;
        // The degree name fits between x 12.4 and the status; with no status its width is 105.2 −
        // 3 − 12.4 = 89.8.
        PecasHd.caber(c.p, degrau, x0, CY_PRECO + 0.2f, 0.72f,
            Math.max(8f, XD - direitaX - 3f - x0), PecasHd.a(corDegrau, 1f), 0, true);
    }

    /** Desenha o status registrado e devolve a largura ocupada à direita. */
    static float status(Ctx c) {
        // With nothing registered there is no icon and the width is zero, which leaves the whole
        // footer to the degree name.
        if (!c.stTem) {
            return 0f;
        }
        float cy = CY_PRECO;
        // A danger scales opacity by 0.7 + 0.3 · pulse; other states stay at full opacity.
        float pulso = c.stPerigo ? 0.7f + 0.3f * c.pulso : 1f;
        // The text is fitted right-anchored at XD into at most 18 units, and the value caber
        // returns is taken as the width used.
        float textoW = c.stTexto.isEmpty() ? 0f
            : PecasHd.caber(c.p, c.stTexto, XD, cy + 0.2f, 0.78f, 18f,
                PecasHd.a(c.stPerigo ? PERIGO : c.stCor, pulso), 2, true);
        // The icon sits 3.1 units left of the text, or 2.2 units from XD when there is no text.
        float iconeX = XD - textoW - (textoW > 0f ? 3.1f : 2.2f);
        if (c.stPerigo) {
            PecasHd.aviso(c.p, iconeX, cy, PecasHd.a(PERIGO, pulso));
        } else if (c.stMs > 0L && c.stTotal > 0L && c.stMs < Long.MAX_VALUE / 4L) {
            relogio(c.p, iconeX, cy, EsquemaII.fracao(c.stMs, c.stTotal), c.stCor);
        } else {
            PecasHd.losango(c.p, iconeX, cy, 1.30f, PecasHd.a(c.stCor, 0.90f));
        }
        // Width reported to rodape: the text width plus 5.5, or 4.6 with no text, because iconeX
        // already subtracted the text and its gap.
        return XD - iconeX + 2.4f;
    }

    static void relogio(PincelHd p, float cx, float cy, float fracao, int cor) {
        // The full ring track is drawn first, then the filled arc over it.
        PecasHd.anel(p, cx, cy, 1.20f, 2.00f, PecasHd.a(TRILHO_LUZ, 1f),
            PecasHd.a(TRILHO_LUZ, 1f), 0.0, Math.PI * 2.0, 20);
        if (fracao > 0f) {
            // The arc is given in degrees: a fraction of 0.25 sweeps 90 degrees.
            PecasHd.arco(p, cx, cy, 1.20f, 2.00f, 0.0, 360f * PecasHd.limitar(fracao), PecasHd.a(cor, 1f));
        }
        PecasHd.losango(p, cx, cy, 0.50f, PecasHd.a(cor, 1f));
    }

    /** Raios do contorno da pedra do degrau 0. */
    static final float[] ROCHA = {2.45f, 2.00f, 2.50f, 1.85f, 2.35f, 2.05f, 2.40f};

    /** Pedra bruta no degrau 0; gema lapidada, acendendo faceta por degrau, nos demais. */
    static void pedra(Ctx c, float cx, float cy) {
        PincelHd p = c.p;
        int base = c.cor;
        // Degree 0 draws a rough stone instead of the cut gem and returns early.
        if (c.deg <= 0) {
            float[][] pts = new float[ROCHA.length][];
            for (int i = 0; i < ROCHA.length; i++) {
                // Seven vertices at equal angles, offset by 12 degrees, each at its own ROCHA
                // radius, with y squashed by 0.92.
                double a = Math.toRadians(i * 360.0 / ROCHA.length + 12.0);
                pts[i] = new float[]{cx + (float) Math.cos(a) * ROCHA[i], cy + (float) Math.sin(a) * ROCHA[i] * 0.92f};
            }
            PecasHd.leque(p, cx, cy, PecasHd.a(PecasHd.mix(base, 0x29323C, 0.74f), 1f), pts);
            int corBorda = PecasHd.a(PecasHd.mix(base, MUDO, 0.50f), 0.95f);
            // The outline wraps from the last vertex back to the first through the modulo.
            for (int i = 0; i < pts.length; i++) {
                float[] a = pts[i], b = pts[(i + 1) % pts.length];
                PecasHd.linha(p, a[0], a[1], b[0], b[1], 0.42f, corBorda);
            }
            PecasHd.linha(p, cx - 0.9f, cy - 0.6f, cx + 0.3f, cy + 0.5f, 0.30f,
                PecasHd.a(PecasHd.mix(base, MUDO, 0.50f), 0.55f));
            return;
        }
        // Three y levels: the top edge, the girdle and the bottom point of the gem.
        float yTopo = cy - 2.05f, yMeio = cy - 0.45f, yBase = cy + 2.55f;
        int escuro = PecasHd.a(PecasHd.mix(base, TRILHO, 0.76f), 1f);
        int claro = PecasHd.a(PecasHd.mix(base, 0xFFFFFF, 0.45f), 1f);
        int meio = PecasHd.a(base, 1f);
        int sombra = PecasHd.a(PecasHd.mix(base, PLACA, 0.30f), 1f);
        // Facets light up one per degree: the left one from 1, the middle one from 2, the right
        // one from 3.
        boolean quente = c.deg >= 1, brasa = c.deg >= 2, centro = c.deg >= 3;
        // Degree 3 adds a glow behind the gem when effects are on.
        if (centro && c.fx) {
            PecasHd.glow(p, cx, cy, 4.2f, 4.2f, PecasHd.mix(base, 0xFFFFFF, 0.40f), 0.30f, 12);
        }
        // An unlit facet keeps the dark color.
        int a1 = quente ? claro : escuro;
        int a2 = brasa ? meio : escuro;
        int a3 = centro ? sombra : escuro;
        p.quad(cx - 1.55f, yTopo, cx - 0.55f, yTopo, cx, yBase, cx - 2.65f, yMeio, a1, a1, a1, a1);
        p.quad(cx - 0.55f, yTopo, cx + 0.55f, yTopo, cx, yBase, cx, yBase, a2, a2, a2, a2);
        p.quad(cx + 0.55f, yTopo, cx + 1.55f, yTopo, cx + 2.65f, yMeio, cx, yBase, a3, a3, a3, a3);
        // The top edge highlight is stronger once degree 1 is reached.
        PecasHd.rect(p, cx - 1.50f, yTopo, 3.0f, 0.32f, PecasHd.a(0xFFFFFF, quente ? 0.55f : 0.14f));
        if (centro) {
            // At degree 3 a sparkle pulses between 0.56 and 1 times its size; under reduced motion
            // it stays at full size.
            float oscilacao = 0.78f + 0.22f * (float) Math.sin(c.t * 2.6);
            brilho(p, cx + 2.00f, yTopo + 0.10f,
                1.45f * (c.mov ? oscilacao : 1f), PecasHd.a(0xFFFFFF, 0.95f));
        }
    }

    // =================================================================================================
    // saiyan | gotas
    // =================================================================================================

    static void gotas(Ctx c) {
        PainelHd.Quadro q = c.q;
        // Race values are read from q.l() and capped by the Forma maximum.
        EsquemaII.LeituraSaiyan ly = EsquemaII.saiyan(q.l(), c.f.max());
        EsquemaII.Comum co = ly.c();
        // cap is at least 1, so the divisions below never divide by zero; at most 12 drops are
        // drawn even when the maximum is higher.
        int cap = Math.max(1, co.max());
        int ativas = Math.min(12, cap);
        // Cada estado vale pela flag ou pelo tempo restante.
        int kiAg = ly.kiAgitado() || ly.kiAgitadoMs() > 0 ? 1 : 0;
        int ponto = ly.pontoAzul() || ly.pontoAzulMs() > 0 ? 1 : 0;
        int azul = ly.azulPleno() || ly.azulPlenoMs() > 0 ? 1 : 0;
        boolean cheio = azul == 1 || co.cheio();
        // ki is the resource scaled to the drop count: resource 6 with cap 10 gives 6.0, and
        // resource 5 with cap 20 and 12 drops gives 3.0. Channel 4 of the animator smooths it.
        float ki = c.deslize(4, (float) (co.recurso() * ativas) / cap, 90f);

        // The counter shows resource over maximum; it is hot when blue is active or the resource
        // is full.
        cabecalhoII(c, XE, rotulo(q, "saiyan"), c.rotCor(), co.recurso() + "/" + co.max(),
            c.valorCor(co.recurso() > 0, cheio));

        PincelHd w = c.w;
        float orb = 5.25f;
        NosPainel nos = c.nos;
        float mente = PecasHd.limitar(nos.mente);
        float guarda = PecasHd.limitar(nos.guarda);
        // tom applies only when nos.tom is 0 or more and the blue state is off; a smaller nos.tom
        // gives a stronger tint.
        float tom = nos.tom >= 0f && azul == 0 ? 1f - PecasHd.limitar(nos.tom) : 0f;
        // Orbit rotation offset in radians; zero under reduced motion.
        double vel = c.mov ? nos.giro * mente : 0.0;
        // Base orbit ring color: a darker track mix, tinted toward PERIGO during the agitated
        // state, and less dark when full.
        int corA = kiAg == 1 ? PecasHd.mix(PecasHd.mix(c.cor, TRILHO, 0.60f), PERIGO, 0.35f)
            : PecasHd.mix(c.cor, TRILHO, cheio ? 0.35f : 0.62f);
        // realce takes the strongest of guarda, 80% of mente and tom, and brightens the ring
        // toward a whitened cor.
        float realce = Math.max(Math.max(guarda, mente * 0.80f), tom);
        if (realce > 0f) {
            corA = PecasHd.mix(corA, PecasHd.mix(c.cor, 0xFFFFFF, 0.60f), 0.85f * realce);
        }
        PecasHd.anel(w, ECX, ECY, orb - 0.20f, orb + 0.20f, PecasHd.a(corA, 1f), PecasHd.a(corA, 1f), 0.0, Math.PI * 2, 40);
        if (c.fx && realce > 0.01f) {
            PecasHd.anel(w, ECX, ECY, orb + 0.30f, orb + 1.90f, PecasHd.a(PecasHd.mix(c.cor, 0xFFFFFF, 0.35f),
                0.34f * realce), PecasHd.a(c.cor, 0f), 0.0, Math.PI * 2, 40);
        }
        // Expanding ring, turned off by a negative nos.diapasao; its radius eases out with f and
        // it fades as f grows. Example: seguidas 3 and f 0.5 give 5.25 + 0.6 + (1.1 + 0.84) · 0.75
        // ≈ 7.31.
        if (nos.diapasao >= 0f && c.mov) {
            float f = PecasHd.limitar(nos.diapasao);
            float pico = orb + 0.60f + (1.10f + 0.28f * Math.min(8, Math.max(1, nos.seguidas)))
                * (1f - (1f - f) * (1f - f));
            PecasHd.anel(w, ECX, ECY, pico - 0.22f, pico + 0.22f,
                PecasHd.a(PecasHd.mix(c.cor, 0xFFFFFF, 0.70f), 0.85f * (1f - f)),
                PecasHd.a(c.cor, 0.50f * (1f - f)), 0.0, Math.PI * 2, 40);
        }
        // Point state: an outer halo plus a white arc swept by the fraction EsquemaII.fracao gives
        // for its time over 3000 ms, or a full circle when only the flag is set.
        if (ponto == 1) {
            float f = ly.pontoAzulMs() > 0 ? EsquemaII.fracao(ly.pontoAzulMs(), 3000L) : 1f;
            if (c.fx) PecasHd.anel(w, ECX, ECY, orb + 0.40f, orb + 2.20f,
                PecasHd.a(c.par, 0.32f), PecasHd.a(c.par, 0f), 0.0, Math.PI * 2, 40);
            PecasHd.arco(w, ECX, ECY, orb - 0.42f, orb + 0.42f, 0.0, 360f * f, PecasHd.a(0xFFFFFF, 0.95f));
        }

        // Respiro lento (1,6 s) do núcleo.
        float respiro = c.mov ? 0.5f + 0.5f * (float) Math.sin(c.t * Math.PI * 2 / 1.6) : 1f;
        // The core glow is larger and breathes over 1.6 s when full; otherwise its size and
        // strength grow with realce.
        if (c.fx) {
            PecasHd.glow(w, ECX, ECY, cheio ? 5.8f : 3.9f + 1.6f * realce,
                cheio ? 5.8f : 3.9f + 1.6f * realce,
                cheio ? CELESTE : 0xFFFFFF,
                cheio ? 0.26f + 0.12f * respiro : 0.16f + 0.14f * realce, 16);
        }
        PecasHd.orbe(w, ECX, ECY, 2.20f, 0xFFFFFF, PecasHd.mix(c.cor, 0xFFFFFF, 0.45f));

        int corGota = kiAg == 1 ? PecasHd.mix(PecasHd.mix(c.cor, TRILHO, 0.72f), PERIGO, 0.22f)
            : PecasHd.mix(c.cor, TRILHO, 0.72f);
        // Drops start at the top (−90 degrees), are spaced evenly and are all turned by vel.
        for (int i = 0; i < ativas; i++) {
            double ang = Math.toRadians(-90.0 + i * 360.0 / ativas) + vel;
            float jx = 0f, jy = 0f;
            // In the agitated state each drop jitters by up to 0.34 units, at its own phase.
            if (kiAg == 1 && c.mov) {
                jx = 0.34f * (float) Math.sin(c.t * 43.0 + i * 1.7);
                jy = 0.34f * (float) Math.cos(c.t * 37.0 + i * 2.3);
            }
            // Target color: CELESTE when full, otherwise a ramp from cor toward par across the
            // slots that reaches 85% on the last; a single drop gets no ramp.
            int alvo = cheio ? CELESTE : PecasHd.mix(c.cor, c.par, ativas > 1 ? 0.85f * i / (ativas - 1) : 0f);
            if (kiAg == 1) {
                alvo = PecasHd.mix(alvo, PERIGO, 0.50f);
            }
            // Per-drop fill from ki: with ki 6.0, drops 0 to 5 get 1, and from drop 6 on the value
            // is 0 or below before limiting; ki 2.4 gives drop 2 a fill of 0.4.
            float f = PecasHd.limitar(ki - i);
            int destino = PecasHd.mix(corGota, alvo, f);
            // Partly empty drops are pulled toward a tinted track color, in proportion to tom and
            // to how empty they are.
            if (tom > 0f && f < 1f) {
                destino = PecasHd.mix(destino, PecasHd.mix(corGota, CELESTE, 0.75f), tom * (1f - f));
            }
            // The drop's tail points outward along its angle; its brightness is its fill, but
            // never less than 80% of tom.
            gota(w, ECX + (float) Math.cos(ang) * orb + jx, ECY + (float) Math.sin(ang) * orb + jy,
                ang, 0.95f, 1.95f, destino, Math.max(f, tom * 0.80f));
        }

        // The recompor animation runs only when nos.recompor is 0 or more.
        if (nos.recompor >= 0f) {
            recompor(c, w, orb, ki, ativas);
        }
        // A positive nos.ponto draws a filled disc over the core that fades with its value.
        if (nos.ponto > 0f) {
            float p = PecasHd.limitar(nos.ponto);
            if (c.fx) {
                PecasHd.glow(w, ECX, ECY, 3.6f, 3.6f, c.cor, 0.75f * p, 14);
            }
            disco(w, ECX, ECY, 1.50f, PecasHd.a(PecasHd.mix(c.cor, 0x0A3A8A, 0.25f), p), 18);
            PecasHd.anel(w, ECX, ECY, 1.50f, 1.95f, PecasHd.a(0xFFFFFF, p),
                PecasHd.a(0xFFFFFF, 0.40f * p), 0.0, Math.PI * 2, 20);
        }
        // The link marker sits halfway between two slots, chosen by elos modulo the drop count,
        // and is hidden while the point state is on.
        if (ly.elos() > 0 && ponto == 0) {
            double ang = Math.toRadians(-90.0 + ((ly.elos() % ativas) + 0.5) * 360.0 / ativas) + vel;
            float gx = ECX + (float) Math.cos(ang) * orb, gy = ECY + (float) Math.sin(ang) * orb;
            float pulso = c.mov
                ? 0.45f + 0.55f * (float) (0.5 + 0.5 * Math.cos(c.t * Math.PI * 2 * 1.25))
                : 1f;
            if (c.fx) {
                PecasHd.glow(w, gx, gy, 2.0f, 2.0f, 0xFFFFFF, 0.50f * pulso, 8);
            }
            PecasHd.losango(w, gx, gy, 0.80f, PecasHd.a(0xFFFFFF, pulso));
        }

        // Bar geometry; the three branches below decide what the bar shows and which footer status
        // is registered.
        float bx0 = XE, bx1 = XD, bcy = 12.5f, bh = 3.0f;
        long faixa;
        // The agitated state comes first: the bar shows its time over the degree-scaled total and
        // registers a danger status.
        if (kiAg == 1) {
            faixa = EsquemaII.porDegrau(EsquemaII.Saiyan.KI_AGITADO_MS, c.deg);
            PecasHd.barra(w, bx0, bcy, bx1 - bx0, bh, ly.kiAgitadoMs() > 0
                ? EsquemaII.fracao(ly.kiAgitadoMs(), faixa) : 1f,
                PecasHd.mix(PERIGO, 0xFFFFFF, 0.15f * c.pulso), 0xFFFFFF);
            c.status(ly.kiAgitadoMs(), faixa, true, PERIGO);
        } else if (azul == 1 && ly.azulPlenoMs() > 0) {
            faixa = EsquemaII.porDegrau(EsquemaII.Saiyan.AZUL_PLENO_MS, c.deg);
            brilhoCheio(c, bx0, bx1);
            PecasHd.barra(w, bx0, bcy, bx1 - bx0, bh, EsquemaII.fracao(ly.azulPlenoMs(), faixa),
                CELESTE, 0xFFFFFF);
            // Registered before the blue status, so when the point state is on, its 3000 ms timer
            // is what the footer shows and the blue call is ignored.
            if (ponto == 1) {
                c.status(ly.pontoAzulMs(), 3000L, false, 0xFFFFFF);
            }
            c.status(ly.azulPlenoMs(), faixa, false, CELESTE);
        } else {
            // Normal bar: the fill is ki over the drop count, with notches at resource 4 and 7.
            brilhoCheio(c, bx0, bx1);
            PecasHd.barra(w, bx0, bcy, bx1 - bx0, bh, ki / ativas, cheio ? CELESTE : c.cor,
                cheio ? 0xFFFFFF : c.par);
            for (int marco : new int[]{4, 7}) {
                // A notch is skipped unless it falls strictly inside 0..cap.
                if (marco <= 0 || marco >= cap) {
                    continue;
                }
                // The usable length is reduced by 0.7 · bh. Example: cap 10, notch 4 gives 26 +
                // (79.2 − 2.1) · 0.4 ≈ 56.8.
                float mx = bx0 + (bx1 - bx0 - bh * 0.7f) * marco / cap;
                PecasHd.rect(w, mx - 0.30f, bcy, 0.60f, bh, PecasHd.a(PLACA, 0.90f));
                // The diamond under each notch lights up once the resource reaches that notch.
                PecasHd.losango(w, mx, bcy + bh + 1.7f, 0.80f,
                    PecasHd.a(co.recurso() >= marco ? NUCLEO : TRILHO_LUZ, 1f));
            }
            if (ponto == 1) {
                c.status(ly.pontoAzulMs(), 3000L, false, 0xFFFFFF);
            }
        }

    }

    /** Recompor: três gotinhas voltam de fora da órbita até os slots. */
    private static void recompor(Ctx c, PincelHd w, float orb, float ki, int ativas) {
        // The phase is read before the reduced-motion check; under reduced motion nothing is
        // drawn.
        float fase = PecasHd.limitar(c.nos.recompor);
        if (!c.mov) {
            return;
        }
        for (int k = 0; k < 3; k++) {
            // Three drops start 0.12 of the phase apart and each travels over 0.72 of it. Example:
            // phase 0.5 gives 0.69, 0.53 and 0.36; a drop at exactly 0 or 1 is not drawn.
            float f = PecasHd.limitar((fase - 0.12f * k) / 0.72f);
            if (f <= 0f || f >= 1f) {
                continue;
            }
            // ease-in-out
            float e = f * f * (3f - 2f * f);
            // Each drop targets the slot just below the current fill, k slots further back, and
            // never before slot 0.
            double alvo = Math.toRadians(-90.0 + Math.max(0f, ki - 1f - k) * 360.0 / ativas);
            // The start angle is 1.5 radians past the target, 0.5 less for each later drop.
            double ang = alvo + 1.5 - 0.5 * k;
            // The radius shrinks from orb + 4.2 + 1.1k down to orb; y starts squashed to 75% and
            // reaches full height on arrival.
            float rr = orb + (4.2f + 1.1f * k) * (1f - e);
            double a2 = ang + (alvo - ang) * e;
            float px = ECX + (float) Math.cos(a2) * rr;
            float py = ECY + (float) Math.sin(a2) * rr * (0.75f + 0.25f * e);
            if (c.fx) {
                PecasHd.glow(w, px, py, 1.6f, 1.6f, c.cor, 0.60f, 8);
            }
            // The tail points away from the center, and the color whitens as the drop arrives.
            gota(w, px, py, Math.atan2(py - ECY, px - ECX), 0.60f, 1.50f,
                PecasHd.mix(c.cor, 0xFFFFFF, 0.35f + 0.40f * e), 1f);
        }
    }

    /** Gota: círculo com cauda apontando na direção do ângulo. */
    static void gota(PincelHd p, float cx, float cy, double ang, float raio, float cauda,
                      int cor, float brilho) {
        float ux = (float) Math.cos(ang), uy = (float) Math.sin(ang);
        // tang is the distance of the tip from the center.
        float tang = raio + cauda;
        // This is the angle between the tail direction and each tangent point: for raio 0.95 and
        // cauda 1.95 it is acos(0.95 / 2.9), about 71 degrees.
        double meio = Math.acos(raio / tang);
        float lx = cx + raio * (float) Math.cos(ang + meio);
        float ly = cy + raio * (float) Math.sin(ang + meio);
        float rx = cx + raio * (float) Math.cos(ang - meio);
        float ry = cy + raio * (float) Math.sin(ang - meio);
        int base = PecasHd.a(cor, 1f);
        int ponta = PecasHd.a(PecasHd.mix(cor, 0xFFFFFF, 0.08f + 0.30f * PecasHd.limitar(brilho)), 1f);
        // A kite from the center to both tangent points and the tip; only the tip takes the
        // brighter color.
        p.quad(cx, cy, lx, ly, cx + ux * tang, cy + uy * tang, rx, ry, base, base, ponta, base);
        // The round head is drawn over the kite, rotated to the tail angle.
        PecasHd.leque(p, cx, cy, base, circulo(cx, cy, raio, 10, ang));
    }

    // =================================================================================================
    // frostdemon | medalhao
    // =================================================================================================

    static void medalhao(Ctx c) {
        PainelHd.Quadro q = c.q;
        EsquemaII.LeituraFrostdemon ly = EsquemaII.frostdemon(q.l(), c.f.max());
        EsquemaII.Comum co = ly.c();
        // The gold-off and smile states each count when the flag is set or time remains.
        int ouro = ly.ouroApagado() || ly.ouroApagadoMs() > 0 ? 1 : 0;
        int sorriso = ly.sorriso() || ly.sorrisoMs() > 0 ? 1 : 0;
        // Gold-off forces level 0; otherwise the level is ly.faixa().
        int degrau = ouro == 1 ? 0 : ly.faixa();
        // ki is in percent: fracao() times 100, smoothed on channel 4.
        float ki = c.deslize(4, co.fracao() * 100f, 90f);

        int corBase = c.cor;
        // One color per band; the second band uses the shape's own color.
        int[] famas = {FOSCO, corBase, RADIANTE, AUREO};
        // Faixas em porcentagem: 0-25, 25-60, 60-90, 90-100.
        float[] de = {0f, 25f, 60f, 90f};
        float[] ate = {de[1], de[2], de[3], 100f};
        // The counter shows the raw resource only; it is hot from level 3.
        cabecalhoII(c, XE, rotulo(q, "frostdemon"), c.rotCor(),
            Integer.toString(co.recurso()), c.valorCor(co.recurso() > 0, degrau >= 3));

        PincelHd w = c.w;
        float orb = 6.9f;
        // Levels 2 and up draw rays; they turn at 0.25 rad per unit of t unless motion is reduced.
        if (degrau >= 2) {
            // Raios em volta do medalhão nas faixas altas.
            int raios = degrau >= 3 ? 12 : 8;
            // Rays run from just outside the rim to orb + 1.05, or to orb + 1.55 at level 3.
            float dentro = orb + 0.5f, fora = orb + (degrau >= 3 ? 1.55f : 1.05f);
            double giro = c.mov ? c.t * 0.25 : 0.0;
            if (c.fx) {
                PecasHd.glow(w, ECX, ECY, orb + 2.6f, orb + 2.6f,
                    degrau >= 3 ? AUREO : corBase, degrau >= 3 ? 0.22f : 0.12f, 18);
            }
            for (int i = 0; i < raios; i++) {
                double a = giro + i * Math.PI * 2 / raios;
                float c2 = (float) Math.cos(a), s2 = (float) Math.sin(a);
                PecasHd.linha(w, ECX + c2 * dentro, ECY + s2 * dentro, ECX + c2 * fora,
                    ECY + s2 * fora, 0.55f, PecasHd.a(degrau >= 3 ? AUREO : RADIANTE, 0.9f));
            }
        }
        // Outer rim of the medallion, in gray-gold while the gold is off.
        PecasHd.anel(w, ECX, ECY, orb - 1.20f, orb, PecasHd.a(ouro == 1
            ? PecasHd.mix(CINZA_OURO, 0xFFFFFF, 0.30f) : PecasHd.mix(corBase, 0xFFFFFF, 0.38f), 1f),
            PecasHd.a(ouro == 1 ? PecasHd.mix(CINZA_OURO, PLACA, 0.45f)
                : PecasHd.mix(corBase, 0x5A3A08, 0.50f), 1f), 0.0, Math.PI * 2, 48);
        disco(w, ECX, ECY, orb - 1.20f, PecasHd.a(PecasHd.mix(corBase, PLACA, 0.84f), 1f), 32);
        // Ring radii from the outside in: ring i spans ri[i] to ri[i + 1] + 0.28, and ri[3] is the
        // core radius.
        float[] ri = {orb - 1.45f, 4.4f, 3.2f, 2.00f};
        for (int i = 0; i < 3; i++) {
            float fora = ri[i], dentroF = ri[i + 1] + 0.28f;
            int trilho = PecasHd.mix(corBase, PLACA, 0.72f);
            PecasHd.anel(w, ECX, ECY, dentroF, fora, PecasHd.a(trilho, 1f),
                PecasHd.a(trilho, 1f), 0.0, Math.PI * 2, 36);
            // Each ring fills clockwise from the top by its own band: at ki 40 ring 0 is full,
            // ring 1 is (40 − 25) / 35 ≈ 0.43 and ring 2 is empty.
            float f = PecasHd.limitar((ki - de[i]) / (ate[i] - de[i]));
            if (f > 0f) {
                // Gold-off paints every filled band in CINZA_OURO; the arc's segment count grows
                // with the fill and is never below 3.
                int corF = ouro == 1 ? CINZA_OURO : famas[i];
                PecasHd.anel(w, ECX, ECY, dentroF, fora, PecasHd.a(PecasHd.mix(corF, 0xFFFFFF, 0.20f), 1f),
                    PecasHd.a(PecasHd.mix(corF, 0x5A3A08, 0.25f), 1f), -Math.PI / 2,
                    -Math.PI / 2 + Math.PI * 2 * f, Math.max(3, (int) Math.ceil(36f * f)));
            }
        }
        // O núcleo só ganha o ouro na última faixa.
        float aux = ouro == 1 ? 0f : PecasHd.limitar((ki - de[3]) / (ate[3] - de[3]));
        // The core color moves from par toward AUREO by the last band's fill, so ki 95 gives 0.5;
        // gold-off uses a fixed gray.
        int corOrbe = ouro == 1 ? PecasHd.mix(CINZA_OURO, PLACA, 0.20f)
            : PecasHd.mix(c.par, AUREO, aux);
        if (aux > 0.5f && c.fx) {
            PecasHd.glow(w, ECX, ECY, 3.6f, 3.6f, AUREO, 0.40f, 12);
        }
        PecasHd.orbe(w, ECX, ECY, ri[3], PecasHd.mix(corOrbe, 0xFFFFFF, 0.30f), PecasHd.mix(corOrbe, 0x1A0A2A, 0.38f));
        // The gold-off total is scaled by degree, and with no time left the fraction is 1.
        long faixaOuro = EsquemaII.porDegrau(EsquemaII.Frostdemon.OURO_APAGADO_MS, c.deg);
        float f0 = ly.ouroApagadoMs() > 0 ? EsquemaII.fracao(ly.ouroApagadoMs(), faixaOuro) : 1f;
        // Gold-off: a pulsing danger arc and a lock over the core.
        if (ouro == 1) {
            PecasHd.arco(w, ECX, ECY, orb - 0.55f, orb + 0.10f, 0.0, 360f * f0,
                PecasHd.a(PERIGO, 0.75f + 0.25f * c.pulso));
            PecasHd.cadeadoMini(w, ECX, ECY + 0.25f, PecasHd.a(0xEDEDED, 1f));
        } else if (sorriso == 1) {
            // Brilho percorrendo o arco superior do medalhão.
            double cursor = Math.toRadians(-165.0 + 150.0 * (c.mov ? (c.t * 0.8) % 1.0 : 0.20));
            // Smile: a sparkle slides along the upper arc from −165 to −15 degrees, repeating
            // every 1.25 units of t; under reduced motion it rests 20% of the way along.
            float sx = ECX + (float) Math.cos(cursor) * (orb - 0.60f),
                sy = ECY + (float) Math.sin(cursor) * (orb - 0.60f);
            if (c.fx) {
                PecasHd.glow(w, sx, sy, 2.6f, 2.6f, 0xFFFFFF, 0.50f, 8);
            }
            brilho(w, sx, sy, 1.70f, PecasHd.a(0xFFFFFF, 1f));
        }

        // Barra dividida nas mesmas faixas do medalhão.
        float bx0 = 27.1f, bx1 = 104.1f, by = 12f, bh = 4f, bw = bx1 - bx0;
        brilhoCheio(c, bx0, bx1);
        // Fill edge: bw is 77, so ki 40 puts it at 27.1 + 30.8 = 57.9.
        float sx1 = bx0 + bw * PecasHd.limitar(ki / 100f);
        for (int i = 0; i < 4; i++) {
            float x1 = bx0 + bw * de[i] / 100f, x2 = bx0 + bw * ate[i] / 100f;
            // Each band has a faint tinted track, and its filled part stops at the fill edge or at
            // the band's end.
            PecasHd.rect(w, x1, by, x2 - x1, bh, PecasHd.a(PecasHd.mix(TRILHO, famas[i], 0.14f), 0.95f));
            float fim = Math.min(x2, sx1);
            if (fim > x1) {
                int corF = ouro == 1 ? CINZA_OURO : famas[i];
                PecasHd.vgrad(w, x1, by, fim - x1, bh, PecasHd.a(PecasHd.mix(corF, 0xFFFFFF, 0.30f), 1f),
                    PecasHd.a(PecasHd.mix(corF, PLACA, 0.30f), 1f));
            }
        }
        PecasHd.rect(w, bx0, by, bw, 0.40f, PecasHd.a(TRILHO_LUZ, 1f));
        PecasHd.rect(w, bx0, by, Math.max(0f, sx1 - bx0), 0.40f, PecasHd.a(0xFFFFFF, 0.40f));
        // Dividers at 25, 60 and 90 percent, the last one in AUREO.
        for (int i = 1; i < 4; i++) {
            PecasHd.marca(w, bx0 + bw * de[i] / 100f, by - 0.8f, by + bh + 0.8f,
                PecasHd.a(i == 3 ? AUREO : 0xFFFFFF, 0.50f));
        }
        // Cursor at the fill edge: a dark backing and a colored stick, PERIGO while the gold is
        // off and AUREO at level 3.
        PecasHd.rect(w, sx1 - 1.05f, by - 1f, 2.10f, bh + 2f, PecasHd.a(PLACA, 0.92f));
        PecasHd.rect(w, sx1 - 0.60f, by - 0.55f, 1.20f, bh + 1.1f,
            PecasHd.a(ouro == 1 ? PERIGO : degrau >= 3 ? AUREO : 0xFFFFFF, 1f));
        // Gold-off registers a danger status; smile uses a fixed 5000 ms total.
        if (ouro == 1) {
            linhaTempo(w, bx0, by + bh + 1.5f, bw, f0, PERIGO);
            c.status(ly.ouroApagadoMs(), faixaOuro, true, PERIGO);
        } else if (sorriso == 1) {
            linhaTempo(w, bx0, by + bh + 1.5f, bw,
                ly.sorrisoMs() > 0 ? EsquemaII.fracao(ly.sorrisoMs(), 5000L) : 1f, 0xFFFFFF);
            c.status(ly.sorrisoMs(), 5000L, false, 0xFFFFFF);
        }
    }

    // =================================================================================================
    // namekian | silhuetas
    // =================================================================================================

    /** Variante com três silhuetas, usada quando o máximo é 3 ou mais. */
    private static void silhuetas3(Ctx c, PincelHd w, EsquemaII.LeituraNamekian ly, float yFig) {
        PainelHd.Quadro q = c.q;
        EsquemaII.Comum co = ly.c();
        // mx is at least 1, so the segment widths below stay finite.
        int mx = Math.max(1, ly.golpesMax());
        // Time window from EsquemaII.Namekian.duploMs for the maximum, shared by the time lines
        // and the footer.
        long janela = EsquemaII.Namekian.duploMs(co.max());
        int[] g = new int[3];
        long[] fraca = new long[3];
        boolean[] loop = new boolean[3];
        for (int i = 0; i < 3; i++) {
            boolean viva = i < ly.vivos();
            // For the third silhouette, when EsquemaII.veio(q.l(), 9) is false and nos.golpes3 is
            // 0 or more, the count comes from nos, capped at mx.
            boolean smoke = i == 2 && !EsquemaII.veio(q.l(), 9) && c.nos.golpes3 >= 0;
            g[i] = !viva ? 0 : (smoke ? Math.min(mx, c.nos.golpes3) : ly.golpes()[i]);
            // Likewise its time comes from nos.ms3, never below 0, when EsquemaII.veio(q.l(), 10)
            // is false.
            fraca[i] = !viva ? 0L : (i == 2 && !EsquemaII.veio(q.l(), 10)
                ? Math.max(0L, c.nos.ms3) : ly.duploMs()[i]);
            // Loop state: alive with a count of exactly 1 while the maximum is above 1.
            loop[i] = viva && g[i] == 1 && mx > 1;
        }
        // Horizontal offsets from ECX for the three side figures.
        float[] gap = {-6.3f, 2.75f, 6.5f};
        // Drawn from index 2 down, so figure 0 ends up on top.
        for (int i = 2; i >= 0; i--) {
            int cor, sombra;
            boolean vivo = i < ly.vivos();
            if (!vivo) {
                cor = PecasHd.mix(TRILHO_LUZ, c.cor, 0.12f);
                sombra = PecasHd.mix(TRILHO, c.cor, 0.06f);
            } else if (loop[i]) {
                cor = PecasHd.mix(PERIGO, 0xFFFFFF, 0.25f * c.pulso);
                sombra = RUBRO;
            } else {
                cor = PecasHd.mix(c.par, c.cor, 0.30f);
                sombra = PecasHd.mix(c.cor, PLACA, 0.50f);
            }
            figura(w, ECX + gap[i], yFig, 0.50f, cor, sombra);
        }
        // The central figure sits 1.75 units left of ECX at scale 0.82.
        float cx = ECX - 1.75f;
        if (c.fx && co.cheio()) {
            PecasHd.glow(w, cx, 11.9f, 8.0f, 7.0f, c.cor, 0.14f, 16);
        }
        figura(w, cx, yFig, 0.82f, PecasHd.mix(c.cor, 0xFFFFFF, 0.30f),
            PecasHd.mix(c.cor, 0x5A1A04, 0.38f));
        for (int i = 0; i < 2; i++) {
            float cax = cx + (i == 0 ? -1.6f : 1.6f), cay = 3.3f;
            // Crown diamonds: the first ly.coro() of them are lit.
            boolean acesa = i < ly.coro();
            if (acesa && c.fx) {
                PecasHd.glow(w, cax, cay, 1.7f, 1.7f, NUCLEO, 0.45f, 8);
            }
            PecasHd.losango(w, cax, cay, 0.75f, PecasHd.a(acesa ? NUCLEO : TRILHO_LUZ, 1f));
        }

        // Three groups share 104.2 − 26 with 3.2-unit spaces, so pitch is 71.8 / 3 ≈ 23.93.
        float x0 = 26f, espaco = 3.2f, pitch = (104.2f - 26f - espaco * 2f) / 3f;
        long sinalMs = 0L;
        boolean sinal = false;
        for (int i = 0; i < 3; i++) {
            float bx0 = x0 + i * (pitch + espaco), by = 12f, bh = 4f;
            boolean viva = i < ly.vivos();
            // The gap between segments tightens to 0.8 when there are more than 4 of them.
            float gap2 = mx > 4 ? 0.80f : 1f;
            // Example: mx 3 with gap 1 gives (23.93 − 2) / 3 ≈ 7.31 per segment.
            float w2 = (pitch - (mx - 1) * gap2) / mx;
            for (int s = 0; s < mx; s++) {
                float x1 = bx0 + s * (w2 + gap2);
                // Inner edges pass the gap as ta and tb to the segment drawers, while the group's
                // outer ends pass 0.
                float ta = s > 0 ? gap2 : 0f, tb = s < mx - 1 ? gap2 : 0f;
                PecasHd.gomoVazio(w, x1, by, w2, bh, ta, tb);
                if (s < g[i]) {
                    if (loop[i]) {
                        PecasHd.gomo(w, x1, by, w2, bh, ta, tb, 1f,
                            PecasHd.mix(PERIGO, 0xFFFFFF, 0.25f * c.pulso), RUBRO);
                    } else {
                        PecasHd.gomo(w, x1, by, w2, bh, ta, tb, 1f,
                            PecasHd.mix(c.cor, 0xFFFFFF, 0.22f), PecasHd.mix(c.cor, 0x3A1A08, 0.38f));
                    }
                }
            }
            // Time line: full when alive with no time, the window fraction when time remains,
            // empty when dead.
            linhaTempo(w, bx0, by + bh + 1.4f, pitch,
                viva ? (fraca[i] > 0 ? EsquemaII.fracao(fraca[i], janela) : 1f) : 0f, loop[i] ? PERIGO : c.par);
            if (loop[i]) {
                PecasHd.stroke(w, bx0 - 0.80f, by - 0.90f, pitch + 1.6f, bh + 1.8f, 1f, 0.45f,
                    PecasHd.a(PERIGO, 0.55f + 0.35f * c.pulso));
                sinal = true;
            }
            // Keeps the smallest positive time among the live silhouettes for the footer.
            if (viva && fraca[i] > 0 && (sinalMs == 0L || fraca[i] < sinalMs)) {
                sinalMs = fraca[i];
            }
        }
        // Any loop gives a danger signal with no text; otherwise the shortest time is shown
        // against the window.
        if (sinal) {
            c.sinal("", true, PERIGO);
        } else if (sinalMs > 0L) {
            c.status(sinalMs, janela, false, c.par);
        }
    }

    static void silhuetas(Ctx c) {
        PainelHd.Quadro q = c.q;
        EsquemaII.LeituraNamekian ly = EsquemaII.namekian(q.l(), c.f.max());
        EsquemaII.Comum co = ly.c();
        cabecalhoII(c, XE, rotulo(q, "namekian"), c.rotCor(),
            co.recurso() + "/" + co.max(), c.valorCor(ly.vivos() > 0, co.cheio()));

        PincelHd w = c.w;
        float cx = ECX, yFig = 17.599998f;
        // A maximum of 3 or more uses the three-figure layout and stops here.
        if (co.max() >= 3) {
            silhuetas3(c, w, ly, yFig);
            return;
        }
        // Uma silhueta com um só golpe restante entra em perigo.
        boolean[] loop = new boolean[2];
        for (int i = 0; i < 2; i++) {
            loop[i] = i < ly.vivos() && ly.golpes()[i] == 1 && ly.golpesMax() > 1;
        }
        for (int i = 0; i < 2; i++) {
            int cor, sombra;
            boolean vivo = i < ly.vivos();
            if (!vivo) {
                cor = PecasHd.mix(TRILHO_LUZ, c.cor, 0.12f);
                sombra = PecasHd.mix(TRILHO, c.cor, 0.06f);
            } else if (loop[i]) {
                cor = PecasHd.mix(PERIGO, 0xFFFFFF, 0.25f * c.pulso);
                sombra = RUBRO;
            } else {
                cor = PecasHd.mix(c.par, c.cor, 0.30f);
                sombra = PecasHd.mix(c.cor, PLACA, 0.50f);
            }
            // Two side figures at ±5.6 around ECX, at scale 0.74.
            figura(w, ECX + (i == 0 ? -5.6f : 5.6f), yFig, 0.74f, cor, sombra);
        }
        if (c.fx && co.cheio()) {
            PecasHd.glow(w, cx, 11.9f, 8.0f, 7.0f, c.cor, 0.14f, 16);
        }
        figura(w, cx, yFig, 1.00f, PecasHd.mix(c.cor, 0xFFFFFF, 0.30f),
            PecasHd.mix(c.cor, 0x5A1A04, 0.38f));
        // Coroa acima da silhueta central: 2 losangos.
        for (int i = 0; i < 2; i++) {
            float cax = cx + (i == 0 ? -1.6f : 1.6f), cay = 3.2f;
            boolean acesa = i < ly.coro();
            if (acesa && c.fx) {
                PecasHd.glow(w, cax, cay, 1.7f, 1.7f, NUCLEO, 0.45f, 8);
            }
            PecasHd.losango(w, cax, cay, 0.75f, PecasHd.a(acesa ? NUCLEO : TRILHO_LUZ, 1f));
        }

        // Two groups with a 6-unit space: pitch = (104.2 − 26 − 6) / 2 = 36.1.
        float x0 = 26f, pitch = (104.2f - x0 - 6f) / 2f;
        long sinalMs = 0L;
        int mx = Math.max(1, ly.golpesMax());
        for (int i = 0; i < 2; i++) {
            float bx0 = x0 + i * (pitch + 6f), by = 12f, bh = 4f;
            boolean vivo = i < ly.vivos();
            int usados = vivo ? ly.golpes()[i] : 0;
            // Segments leave 1.2 between them: mx 2 gives (36.1 − 1.2) / 2 = 17.45.
            float w2 = (pitch - (mx - 1) * 1.2f) / mx;
            for (int s = 0; s < mx; s++) {
                float x1 = bx0 + s * (w2 + 1.2f);
                float tremas = s > 0 ? 1.2f : 0f, arrE = s < mx - 1 ? 1.2f : 0f;
                PecasHd.gomoVazio(w, x1, by, w2, bh, tremas, arrE);
                if (s < usados) {
                    if (loop[i]) {
                        PecasHd.gomo(w, x1, by, w2, bh, tremas, arrE, 1f,
                            PecasHd.mix(PERIGO, 0xFFFFFF, 0.25f * c.pulso), RUBRO);
                    } else {
                        PecasHd.gomo(w, x1, by, w2, bh, tremas, arrE, 1f,
                            PecasHd.mix(c.cor, 0xFFFFFF, 0.22f), PecasHd.mix(c.cor, 0x3A1A08, 0.38f));
                    }
                }
            }
            // Dead silhouettes read as 0 ms, and the time line is scaled against a fixed 20000 ms.
            long mini = vivo ? ly.duploMs()[i] : 0L;
            linhaTempo(w, bx0, by + bh + 1.4f, pitch,
                vivo ? (mini > 0 ? EsquemaII.fracao(mini, 20000L) : 1f) : 0f, loop[i] ? PERIGO : c.par);
            if (loop[i]) {
                PecasHd.stroke(w, bx0 - 0.90f, by - 1.0f, pitch + 1.8f, bh + 2.0f,
                    1f, 0.45f, PecasHd.a(PERIGO, 0.55f + 0.35f * c.pulso));
            }
            if (vivo && mini > 0 && (sinalMs == 0L || mini < sinalMs)) {
                sinalMs = mini;
            }
        }
        // Here ly.porUmGolpe() decides the danger signal, not the per-figure loop flags.
        if (ly.porUmGolpe()) {
            c.sinal("", true, PERIGO);
        } else if (sinalMs > 0L) {
            c.status(sinalMs, 20000L, false, c.par);
        }
    }

    /** Silhueta com pernas, tronco, cabeça e antenas; yBase = linha dos pés, k = escala. */
    static void figura(PincelHd p, float cx, float yBase, float k, int frente, int sombra) {
        // Vertical layout from the feet up, all scaled by k: shoulders 3.8 above the base, neck
        // 8.1, head center 1.75 above the neck.
        float ombros = yBase - 3.8f * k, pesco = yBase - 8.1f * k, cabY = pesco - 1.75f * k;
        float cabR = 1.50f * k;
        // Shades are front, shadow and two blends of them; the legs go from the thick blend at the
        // top to the shadow at the feet.
        int f = PecasHd.a(frente, 1f), s = PecasHd.a(sombra, 1f);
        int espesso = PecasHd.a(PecasHd.mix(frente, sombra, 0.55f), 1f);
        int fino = PecasHd.a(PecasHd.mix(frente, sombra, 0.20f), 1f);
        // Pernas
        p.quad(cx - 2.10f * k, ombros, cx - 0.30f * k, ombros, cx - 0.55f * k, yBase,
            cx - 2.40f * k, yBase, espesso, espesso, s, s);
        p.quad(cx + 0.30f * k, ombros, cx + 2.10f * k, ombros, cx + 2.40f * k, yBase,
            cx + 0.55f * k, yBase, espesso, espesso, s, s);
        // Tronco
        p.quad(cx - 3.3f * k, pesco + 0.5f * k, cx + 3.3f * k, pesco + 0.5f * k,
            cx + 2.1f * k, ombros + 0.1f * k, cx - 2.1f * k, ombros + 0.1f * k, f, f, espesso, espesso);
        // Ombros
        p.quad(cx - 3.3f * k, pesco + 0.5f * k, cx - 2.1f * k, pesco - 0.35f * k,
            cx + 2.1f * k, pesco - 0.35f * k, cx + 3.3f * k, pesco + 0.5f * k, f, f, f, f);
        // The head is a 12-sided disc in the light blend.
        PecasHd.leque(p, cx, cabY, fino, circulo(cx, cabY, cabR, 12, 0.0));
        // Antenas
        float espAntena = Math.max(0.45f, 0.5f * k);
        PecasHd.linha(p, cx - 0.55f * k, cabY - cabR * 0.75f,
            cx - 1.50f * k, cabY - cabR - 1.55f * k, espAntena, f);
        PecasHd.linha(p, cx + 0.55f * k, cabY - cabR * 0.75f,
            cx + 1.50f * k, cabY - cabR - 1.55f * k, espAntena, f);
    }

    // =================================================================================================
    // human | cartas
    // =================================================================================================

    static void cartas(Ctx c) {
        PainelHd.Quadro q = c.q;
        EsquemaII.LeituraHuman ly = EsquemaII.human(q.l(), c.f.max());
        EsquemaII.Comum co = ly.c();
        int cap = Math.max(1, co.max());
        // At most five cards are drawn, and cap is at least 1.
        int ativas = Math.min(5, cap);
        int manjado = ly.manjado() || ly.manjadoMs() > 0 ? 1 : 0;
        // The trick state counts by flag or by remaining time, like manjado.
        boolean magico = ly.truque() || ly.truqueMs() > 0;
        String lacoD = co.recurso() + "/" + co.max();
        cabecalhoII(c, XE, rotulo(q, "human"), c.rotCor(), lacoD,
            c.valorCor(co.recurso() > 0, magico || co.cheio()));

        PincelHd w = c.w;
        // ki is the resource scaled to the card count, as in gotas.
        float ki = c.deslize(4, (float) (co.recurso() * ativas) / cap, 90f), cx = ECX;
        float cy = 19.8f, raio = 8.7f, carta = 6.0f, altura = 9.0f;
        // Abertura do leque por carta, menor quando há mais cartas.
        float passo = ativas <= 4
            ? 15f : 12f;
        // Com manjado, a última carta cheia fica marcada.
        int foco = manjado == 1
            ? Math.max(0, Math.min(ativas - 1, co.recurso() * ativas / cap - 1)) : -1;
        // A glow behind the fan while the trick is active.
        if (magico && c.fx) {
            PecasHd.glow(w, cx, ECY, 9.5f, 8.0f, c.par, 0.24f, 16);
        }
        for (int i = 0; i < ativas; i++) {
            // Cards spread symmetrically around the vertical: five cards at 12 degrees sit at −24,
            // −12, 0, 12 and 24, and the center card lands at (14, 19.8 − 8.7 = 11.1).
            double a = Math.toRadians((i - (ativas - 1) / 2.0f) * passo);
            carta(c, w, cx + (float) Math.sin(a) * raio, cy - (float) Math.cos(a) * raio,
                a, carta, altura, PecasHd.limitar(ki - i), i == foco, magico);
        }

        // Sold state: a pulsing sparkle at a fixed spot above the fan.
        if (ly.vendido()) {
            float tx = 20.2f, ty = 4.4f;
            float p = c.mov
                ? 0.65f + 0.35f * (float) Math.sin(c.t * 9.0) : 1f;
            if (c.fx) {
                PecasHd.glow(w, tx, ty, 2.4f, 2.4f, c.par, 0.50f * p, 8);
            }
            brilho(w, tx, ty, 1.60f, PecasHd.a(PecasHd.mix(c.par, 0xFFFFFF, 0.40f), p));
        }

        float bx0 = XE, bx1 = XD, by = 12.5f, bh = 3.0f;
        long fraca;
        // Manjado comes before the trick: a danger bar and a danger status against a degree-scaled
        // total.
        if (manjado == 1) {
            fraca = EsquemaII.porDegrau(EsquemaII.Human.MANJADO_MS, c.deg);
            PecasHd.barra(w, bx0, by, bx1 - bx0, bh, ly.manjadoMs() > 0
                ? EsquemaII.fracao(ly.manjadoMs(), fraca) : 1f,
                PecasHd.mix(PERIGO, 0xFFFFFF, 0.15f * c.pulso), 0xFFFFFF);
            c.status(ly.manjadoMs(), fraca, true, PERIGO);
        } else if (magico) {
            brilhoCheio(c, bx0, bx1);
            PecasHd.barra(w, bx0, by, bx1 - bx0, bh, ly.truqueMs() > 0
                ? EsquemaII.fracao(ly.truqueMs(), 5000L) : 1f, c.par, 0xFFFFFF);
            c.status(ly.truqueMs(), 5000L, false, c.par);
        } else {
            brilhoCheio(c, bx0, bx1);
            PecasHd.barra(w, bx0, by, bx1 - bx0, bh, ki / ativas,
                PecasHd.mix(c.par, 0xFFFFFF, 0.30f), 0xFFFFFF);
            // Normal bar: dividers between the card slots.
            for (int i = 1; i < ativas; i++) {
                float mx = bx0 + (bx1 - bx0 - bh * 0.7f) * i / ativas;
                PecasHd.rect(w, mx - 0.30f, by, 0.60f, bh, PecasHd.a(PLACA, 0.90f));
            }
        }
        // Fintas: losangos à direita, abaixo da barra.
        int fintas = Math.min(6, ly.fintas());
        // At most six fintas, placed leftward from the right edge every 3.4 units.
        for (int i = 0; i < fintas; i++) {
            PecasHd.losango(w, XD - 1.3f - i * 3.4f, 18.1f,
                0.85f, PecasHd.a(c.par, 1f));
        }
    }

    /** Carta girada no leque; f = quanto está cheia, foco = manjada, facil = truque ativo. */
    static void carta(Ctx c, PincelHd p, float cx, float cy, double ang, float larg,
                       float alt, float f, boolean foco, boolean facil) {
        // (dx, dy) is the card's width axis and (px, py) its height axis, the width axis turned 90
        // degrees; at angle 0 they are plain x and y.
        float dx = (float) Math.cos(ang), dy = (float) Math.sin(ang);
        float px = -dy, py = dx;
        // A dark backing 0.45 larger on each side is drawn first, then the face.
        retangulo(p, cx, cy, dx, dy, px, py, larg / 2f + 0.45f, alt / 2f + 0.45f,
            PecasHd.a(PLACA, 0.96f), PecasHd.a(PLACA, 0.96f));
        // Face colors move from dark chip tones to the card colors as the card fills.
        int manso = PecasHd.mix(PecasHd.mix(CHIP_FUNDO, 0xFFFFFF, 0.06f), CARTA_TOPO, f);
        int base = PecasHd.mix(PecasHd.mix(PLACA, CHIP_FUNDO, 0.50f), CARTA_BASE, f);
        retangulo(p, cx, cy, dx, dy, px, py, larg / 2f, alt / 2f,
            PecasHd.a(manso, 1f), PecasHd.a(base, 1f));
        // Border: a marked card pulses toward PERIGO, the trick uses a light par, and otherwise
        // the border ramps from track to par with the fill.
        int borda = foco
            ? PecasHd.mix(PERIGO, 0xFFFFFF, 0.25f * c.pulso)
            : facil ? PecasHd.mix(c.par, 0xFFFFFF, 0.25f)
            : PecasHd.mix(TRILHO_LUZ, c.par, f);
        // The inner border is inset 0.85 from the face edge; the corners go around the rectangle,
        // so consecutive pairs form its four sides.
        float mw = larg / 2f - 0.85f, mh = alt / 2f - 0.85f;
        float[][] k = {
            {cx - dx * mw - px * mh, cy - dy * mw - py * mh},
            {cx + dx * mw - px * mh, cy + dy * mw - py * mh},
            {cx + dx * mw + px * mh, cy + dy * mw + py * mh},
            {cx - dx * mw + px * mh, cy - dy * mw + py * mh}};
        for (int i = 0; i < 4; i++) {
            PecasHd.linha(p, k[i][0], k[i][1], k[(i + 1) % 4][0], k[(i + 1) % 4][1],
                0.45f, PecasHd.a(borda, 1f));
        }
        int corNaipe = foco ? PERIGO
            : PecasHd.mix(TRILHO_LUZ, facil ? 0xFFFFFF : c.par, f);
        float hw = 1.25f, hm = 1.95f;
        // The suit mark is a diamond 1.95 tall and 1.25 wide in card axes.
        p.quad(cx - px * hm, cy - py * hm, cx + dx * hw, cy + dy * hw,
            cx + px * hm, cy + py * hm, cx - dx * hw, cy - dy * hw,
            PecasHd.a(corNaipe, 1f), PecasHd.a(corNaipe, 1f),
            PecasHd.a(corNaipe, 1f), PecasHd.a(corNaipe, 1f));
        // A marked card gets a diagonal slash across its face.
        if (foco) {
            PecasHd.linha(p, cx - dx * 2f - px * 3.20f, cy - dy * 2f - py * 3.20f,
                cx + dx * 2f + px * 3.20f, cy + dy * 2f + py * 3.20f, 0.60f,
                PecasHd.a(PERIGO, 0.95f));
        }
    }

    /** Retângulo girado com eixos (dx,dy) e (px,py); cor de cima e de baixo. */
    static void retangulo(PincelHd p, float cx, float cy, float dx, float dy, float px, float py,
                       float meiaX, float meiaY, int corCima, int corBaixo) {
        // Corners go top-left, top-right, bottom-right, bottom-left in card axes, so the first two
        // take corCima and the last two corBaixo.
        p.quad(cx - dx * meiaX - px * meiaY, cy - dy * meiaX - py * meiaY,
            cx + dx * meiaX - px * meiaY, cy + dy * meiaX - py * meiaY,
            cx + dx * meiaX + px * meiaY, cy + dy * meiaX + py * meiaY,
            cx - dx * meiaX + px * meiaY, cy - dy * meiaX + py * meiaY,
            corCima, corCima, corBaixo, corBaixo);
    }

    // =================================================================================================
    // android | antebraco
    // =================================================================================================

    static void antebraco(Ctx c) {
        PainelHd.Quadro q = c.q;
        EsquemaII.LeituraAndroid ly = EsquemaII.android(q.l(), c.f.max());
        EsquemaII.Comum co = ly.c();
        int cap = Math.max(1, co.max());
        // At most six cells; trava counts only by remaining time.
        int ativas = Math.min(6, cap);
        int trava = ly.travaMs() > 0 ? 1 : 0;
        cabecalhoII(c, XE, rotulo(q, "android"), c.rotCor(),
            co.recurso() + "/" + co.max(), c.valorCor(co.recurso() > 0, co.cheio() || ly.rajada()));

        PincelHd w = c.w;
        // Reach value: raioDecimos in tenths, smoothed on channel 4.
        float hexF = c.deslize(4, ly.raioDecimos() / 10f, 110f);
        // Guide hexagons at reach 3 to 6, radii 3.6 to 7.2.
        for (int i = 3; i <= 6; i++) {
            anelHex(w, ECX, ECY, hexR(i) + 0.18f, hexR(i) - 0.18f, PecasHd.a(TRILHO_LUZ, 0.85f));
        }
        // Live hexagon radius: reach 4.5 gives 5.4, kept between 1.2 and hexR(6.2) = 7.44.
        float rLive = Math.max(1.2f, Math.min(hexR(6.2f), hexR(hexF)));
        int corHex = trava == 1 ? PecasHd.mix(c.cor, PERIGO, 0.60f) : c.cor;
        if (c.fx) {
            PecasHd.glow(w, ECX, ECY, rLive + 1.6f, rLive + 1.6f, corHex, 0.16f, 16);
        }
        PecasHd.leque(w, ECX, ECY, PecasHd.a(corHex, 0.16f), hexagono(ECX, ECY, rLive));
        anelHex(w, ECX, ECY, rLive + 0.25f, rLive - 0.30f, PecasHd.a(corHex, 0.95f));
        if (c.mov && c.fx) {
            // Ponto de luz percorrendo o contorno do hexágono.
            float lap = (float) (c.t * 0.35 % 1.0) * 6f;
            // A light point circles the hexagon once every 1 / 0.35 ≈ 2.9 units of t: lap runs
            // 0..6, its integer part picks the edge and the rest the position along that edge.
            int seg = Math.min(5, (int) lap);
            float fr = lap - seg;
            float[][] v = hexagono(ECX, ECY, rLive);
            float[] a = v[seg], b = v[(seg + 1) % 6];
            PecasHd.glow(w, a[0] + (b[0] - a[0]) * fr, a[1] + (b[1] - a[1]) * fr,
                1.7f, 1.7f, 0xFFFFFF, 0.70f, 8);
        }
        PecasHd.losango(w, ECX, ECY, 1.05f, PecasHd.a(c.par, 1f));

        // Placa do antebraço com as células de carga.
        float bx0 = 26f, bx1 = 95.399994f, by = 10.4f, bh = 7.2f;
        // The full-state glow spans up to XD, so it covers the tip as well as the plate.
        brilhoCheio(c, bx0, XD);
        PecasHd.plate(w, bx0, by, bx1 - bx0, bh, 1.6f, PecasHd.a(PecasHd.mix(PLACA, c.cor, 0.16f), 0.98f));
        PecasHd.stroke(w, bx0, by, bx1 - bx0, bh, 1.6f, 0.40f, PecasHd.a(PecasHd.mix(c.cor, TRILHO, 0.35f), 1f));
        // Cell fill comes from the resource on channel 5, scaled to the cell count.
        float vr = c.deslize(5, (float) (co.recurso() * ativas) / cap, 90f);
        float sx0 = bx0 + 2.30f, sx1 = bx1 - 2.30f, sgap = 2.00f;
        // Cells share the plate width minus 2.3 of padding at each side and 2-unit gaps: six cells
        // give (64.8 − 10) / 6 ≈ 9.13 each.
        float sw = (sx1 - sx0 - (ativas - 1) * sgap) / ativas, sh = 3.20f;
        float sy = by + (bh - sh) / 2f;
        for (int i = 0; i < ativas; i++) {
            float x1 = sx0 + i * (sw + sgap);
            PecasHd.plate(w, x1, sy, sw, sh, 0.80f, PecasHd.a(TRILHO, 1f));
            PecasHd.stroke(w, x1, sy, sw, sh, 0.80f, 0.30f, PecasHd.a(TRILHO_LUZ, 1f));
            // Per-cell fill works like the drops: a value of 3.5 fills cells 0 to 2 and half of
            // cell 3.
            float cheio = PecasHd.limitar(vr - i);
            if (cheio <= 0f) {
                continue;
            }
            float fim = (sw - 1f) * cheio;
            int s = trava == 1 ? PecasHd.mix(c.cor, PERIGO, 0.50f) : c.cor;
            PecasHd.vgrad(w, x1 + 0.5f, sy + 0.5f, fim, sh - 1f,
                PecasHd.a(PecasHd.mix(s, 0xFFFFFF, 0.50f), 1f),
                PecasHd.a(PecasHd.mix(s, PLACA, 0.25f), 1f));
            PecasHd.rect(w, x1 + 0.5f, sy + 0.5f, fim, 0.35f, PecasHd.a(0xFFFFFF, 0.50f));
            // A full cell gets a par tab at its right end.
            if (cheio >= 0.999f) {
                PecasHd.rect(w, x1 + sw - 2.1f, sy + 0.5f, 1.6f, sh - 1f, PecasHd.a(c.par, 1f));
            }
        }
        // Two small marks at one and two thirds of the plate.
        for (int i = 1; i < 3; i++) {
            PecasHd.rect(w, bx0 + (bx1 - bx0) * i / 3f, by + 0.40f, 0.35f, 1f,
                PecasHd.a(PecasHd.mix(c.cor, TRILHO, 0.50f), 0.80f));
        }

        // Ponta do braço: duas lâminas com LED e as setas de tramados.
        float px0 = bx1 + 0.70f, px1 = XD;
        // The tip spans from just past the plate to XD.
        float pw = px1 - px0;
        int chapa = PecasHd.mix(PLACA, c.cor, 0.28f);
        // The LED is PERIGO under trava, lit while any resource remains and dark otherwise.
        int led = trava == 1 ? PERIGO : co.recurso() > 0
            ? PecasHd.mix(c.cor, 0xFFFFFF, 0.40f) : TRILHO_LUZ;
        for (int i = 0; i < 2; i++) {
            float ly1 = 12.15f + i * 2.30f;
            PecasHd.vgrad(w, px0, ly1, pw - 0.90f, 1.5f,
                PecasHd.a(PecasHd.mix(chapa, 0xFFFFFF, 0.25f), 1f), PecasHd.a(chapa, 1f));
            PecasHd.rect(w, px1 - 0.9f, ly1, 0.9f, 1.5f, PecasHd.a(led, 1f));
        }
        if (co.recurso() > 0 && trava == 0 && c.fx) {
            PecasHd.glow(w, 103.6f, 14f, 1.6f, 2.6f, led, 0.35f, 8);
        }
        boolean limite = ly.rajada();
        float ax = px0 + 1.4f, ay = 17.6f;
        // Three arrow heads; the first ly.tramados() are lit, in NUCLEO while rajada is on.
        for (int i = 0; i < 3; i++) {
            float mx = ax + i * 2.6f;
            int s = PecasHd.a(i < ly.tramados() ? (limite ? NUCLEO : c.par) : TRILHO_LUZ, 1f);
            PecasHd.linha(w, mx - 0.70f, ay - 0.90f, mx + 0.30f, ay, 0.50f, s);
            PecasHd.linha(w, mx + 0.30f, ay, mx - 0.70f, ay + 0.90f, 0.50f, s);
        }
        if (limite && c.fx) {
            PecasHd.glow(w, px0 + 4.0f, ay, 4.2f, 2.0f, NUCLEO, 0.35f, 10);
        }

        // trava: a lock over the tip and a danger status against the degree-scaled total.
        if (trava == 1) {
            long fraca = EsquemaII.porDegrau(EsquemaII.Android.TRAVA_MS, c.deg);
            PecasHd.cadeadoMini(w, px0 + pw / 2f - 0.5f, 14f, PecasHd.a(PERIGO, 0.80f + 0.20f * c.pulso));
            c.status(ly.travaMs(), fraca, true, PERIGO);
        }
    }

    /** Raio do hexágono para um valor de alcance. */
    static float hexR(float cm) {
        // 1.2 units of radius per reach unit, so reach 5 gives radius 6.
        return 1.2f * cm;
    }

    static float[][] hexagono(float cx, float cy, float r) {
        float[][] v = new float[6][];
        for (int i = 0; i < 6; i++) {
            // Vertices every 60 degrees starting at 0, so the hexagon has points on its left and
            // right.
            double a = Math.toRadians(i * 60.0);
            v[i] = new float[]{cx + (float) Math.cos(a) * r, cy + (float) Math.sin(a) * r};
        }
        return v;
    }

    static void anelHex(PincelHd w, float cx, float cy, float rOut, float rIn, int cor) {
        float[][] vo = hexagono(cx, cy, rOut), vi = hexagono(cx, cy, rIn);
        for (int i = 0; i < 6; i++) {
            int j = (i + 1) % 6;
            // Each side is a quad between matching outer and inner vertices.
            w.quad(vo[i][0], vo[i][1], vo[j][0], vo[j][1], vi[j][0], vi[j][1], vi[i][0], vi[i][1],
                cor, cor, cor, cor);
        }
    }

    // =================================================================================================
    // bioandroid | retratos
    // =================================================================================================

    static void retratos(Ctx c) {
        PainelHd.Quadro q = c.q;
        EsquemaII.LeituraBioandroid ly = EsquemaII.bioandroid(q.l(), c.f.max());
        EsquemaII.Comum co = ly.c();
        // cap is the per-portrait maximum, at least 1; it divides the charges and sizes the
        // segments.
        int cap = Math.max(1, ly.porRetrato());
        int copia = ly.copia() || ly.copiaMs() > 0 ? 1 : 0;
        cabecalhoII(c, XE, rotulo(q, "bioandroid"), c.rotCor(),
            co.recurso() + "/" + co.max(), c.valorCor(co.recurso() > 0, co.cheio()));

        PincelHd w = c.w;
        float cx = ECX, cy = ECY, r = 5.55f;
        // Breathing over 1.4 units of t; fixed at 1 under reduced motion.
        float respiro = c.mov ? 0.5f + 0.5f * (float) Math.sin(c.t * Math.PI * 2 / 1.4) : 1f;
        float[] px = new float[5], py = new float[5], enc = new float[5];
        for (int i = 0; i < 5; i++) {
            // Portraits sit on a pentagon of radius 5.55, starting at the top.
            double a = Math.toRadians(-90 + i * 72);
            px[i] = cx + (float) Math.cos(a) * r;
            py[i] = cy + (float) Math.sin(a) * r;
            // Each portrait smooths its own charge, on channels 4 to 8.
            enc[i] = c.deslize(4 + i, (float) ly.cargas()[i] / cap, 90f);
            boolean aceso = ly.aceso(i);
            PecasHd.linha(w, cx, cy, px[i], py[i], 0.40f,
                PecasHd.a(aceso ? PecasHd.mix(c.cor, 0xFFFFFF, 0.30f) : PecasHd.mix(c.cor, TRILHO, 0.55f), 0.90f));
        }
        if (copia == 1 && c.fx) {
            PecasHd.glow(w, cx, cy, 4.4f, 4.4f, PecasHd.mix(c.cor, 0xFFFFFF, 0.40f),
                0.35f + 0.15f * respiro, 12);
        }
        // The copy state whitens the core and adds a breathing octagon ring.
        int centro = copia == 1
            ? PecasHd.mix(c.cor, 0xFFFFFF, 0.55f) : c.cor;
        PecasHd.orbe(w, cx, cy, 2.25f, PecasHd.mix(centro, 0xFFFFFF, 0.20f), PecasHd.mix(centro, 0x1B1A24, 0.45f));
        if (copia == 1) {
            PecasHd.anelOct(w, cx, cy, 2.95f, 2.50f, PecasHd.a(0xFFFFFF, 0.70f + 0.30f * respiro));
        }

        // Cinco retratos nos vértices do pentágono.
        for (int i = 0; i < 5; i++) {
            int cor = RETRATO[i];
            boolean aceso = ly.aceso(i);
            // The face portrait is larger (2.7 against 2.15), raised by 0.6 and ringed in a fixed
            // highlight color.
            boolean rosto = ly.rosto() == i;
            float rr = rosto ? 2.7f : 2.15f;
            float gx = px[i], gy = py[i];
            if (rosto) {
                if (c.fx) {
                    PecasHd.glow(w, gx, gy, 5.2f, 5.2f, 0xFFE9A6, 0.30f + 0.18f * respiro, 12);
                }
                PecasHd.anelOct(w, gx, gy, rr + 1.25f, rr + 0.60f,
                    PecasHd.a(0xFFE9A6, 0.85f + 0.15f * respiro));
            }
            // The mark above each portrait is drawn before the octagons, in the portrait color:
            // lighter when lit, darker when not.
            marcaRetrato(w, i, gx, gy - (rosto ? 0.6f : 0f), rr,
                PecasHd.a(rosto ? 0xFFE9A6
                    : aceso ? PecasHd.mix(cor, 0xFFFFFF, 0.25f) : PecasHd.mix(cor, TRILHO, 0.55f), 1f));
            // A dark octagon 0.5 larger, then the tinted body.
            PecasHd.leque(w, gx, gy, PecasHd.a(PecasHd.mix(0x1B1A24, PLACA, 0.30f), 1f),
                PecasHd.oct(gx, gy, rr + 0.50f));
            PecasHd.leque(w, gx, gy, PecasHd.a(PecasHd.mix(PLACA, cor, 0.12f), 1f),
                PecasHd.oct(gx, gy, rr));
            // Lit portraits are drawn full; unlit ones show their charge as a fill rising from the
            // bottom.
            if (aceso) {
                if (c.fx) {
                    PecasHd.glow(w, gx, gy, 3.6f, 3.6f, cor, 0.30f, 10);
                }
                PecasHd.orbe(w, gx, gy, rr, PecasHd.mix(cor, 0xFFFFFF, 0.35f), PecasHd.mix(cor, 0x1B1A24, 0.30f));
                PecasHd.anelOct(w, gx, gy, rr + 0.50f, rr, PecasHd.a(PecasHd.mix(cor, 0xFFFFFF, 0.60f), 0.95f));
            } else if (enc[i] > 0.01f) {
                // Retrato apagado enche de baixo para cima conforme a carga.
                float corte = gy + rr - 2f * rr * PecasHd.limitar(enc[i]);
                // The cut line rises with the charge and reaches the center at 0.5; the result of
                // PecasHd.abaixoDe is drawn only when it has at least three points.
                float[][] seg = PecasHd.abaixoDe(PecasHd.oct(gx, gy, rr), corte);
                if (seg.length >= 3) {
                    PecasHd.leque(w, gx, gy + rr - rr * PecasHd.limitar(enc[i]),
                        PecasHd.a(PecasHd.mix(cor, TRILHO, 0.30f), 1f), seg);
                }
            }
        }

        // Gomos de carga por retrato.
        float g0 = 26f, g1 = 105.2f, gc = 12f, gh = 4f;
        // Five groups of width (79.2 − 4 · 2.4) / 5 = 13.92, with 2.4 between groups.
        float gap = 2.4f, gks = 1.0f, gpw = (79.2f - 4f * gap) / 5f;
        brilhoCheio(c, g0, g1);
        for (int i = 0; i < 5; i++) {
            float x1 = g0 + i * (gpw + gap);
            int cor = RETRATO[i];
            int usados = ly.cargas()[i];
            // Segment width for cap segments with 1-unit gaps: cap 3 gives (13.92 − 2) / 3 ≈ 3.97.
            float w2 = (gpw - (cap - 1) * gks) / cap;
            for (int s = 0; s < cap; s++) {
                float gx = x1 + s * (w2 + gks);
                float ta = s > 0 ? gks : 0f, tb = s < cap - 1 ? gks : 0f;
                PecasHd.gomoVazio(w, gx, gc, w2, gh, ta, tb);
                if (s < usados) {
                    PecasHd.gomo(w, gx, gc, w2, gh, ta, tb, 1f,
                        PecasHd.mix(cor, 0xFFFFFF, 0.25f), PecasHd.mix(cor, 0x1B1A24, 0.35f));
                }
            }
            // Under the face group a thicker highlight bar, under lit groups a thin bar in their
            // own color.
            if (ly.rosto() == i) {
                PecasHd.rect(w, x1, gc + gh + 1.0f, gpw, 0.8f, PecasHd.a(0xFFE9A6, 0.85f + 0.15f * respiro));
            } else if (ly.aceso(i)) {
                PecasHd.rect(w, x1, gc + gh + 1.1f, gpw, 0.55f, PecasHd.a(PecasHd.mix(cor, 0xFFFFFF, 0.50f), 1f));
            }
        }

        int roubo = ly.drenoExtra();
        // A drain of 30% or more is a danger signal showing its percent; as the first
        // registration, nothing later replaces it.
        if (roubo >= 30) {
            c.sinal("+" + roubo + "%", true, PERIGO);
        } else if (copia == 1) {
            c.status(ly.copiaMs(), 20000L, false, PecasHd.mix(c.cor, 0xFFFFFF, 0.50f));
        }
        // A smaller drain shows only when nothing was registered above: drain 10 without copy
        // gives "+10%", while with copy active the copy timer stays.
        if (roubo > 0) {
            c.sinal("+" + roubo + "%", false, BRASA);
        }
    }

    /** Marca acima de cada retrato, um desenho por índice. */
    static void marcaRetrato(PincelHd p, int tipo, float cx, float cy, float rr, int s) {
        // Every mark is drawn upward from just above the portrait top.
        float topo = cy - rr - 0.20f;
        // Indices 0 to 3 each have their own shape; index 4 and any other use the three-diamond
        // mark.
        switch (tipo) {
            case 0 -> {
                for (int i = -1; i <= 1; i++) {
                    p.quad(cx + i * 1.2f - 0.70f, topo + 0.60f,
                        cx + i * 1.2f + 0.70f, topo + 0.60f,
                        cx + i * 1.6f, topo - 1.10f,
                        cx + i * 1.6f, topo - 1.10f, s, s, s, s);
                }
            }
            case 1 -> p.quad(cx - 1.10f, topo + 0.60f, cx + 1.10f, topo + 0.60f,
                cx + 0.20f, topo - 1.80f, cx - 0.20f, topo - 1.80f, s, s, s, s);
            case 2 -> {
                PecasHd.linha(p, cx - 0.50f, topo + 0.50f, cx - 1.30f, topo - 1.20f, 0.45f, s);
                PecasHd.linha(p, cx + 0.50f, topo + 0.50f, cx + 1.30f, topo - 1.20f, 0.45f, s);
            }
            case 3 -> {
                PecasHd.leque(p, cx, topo + 0.50f, s,
                    new float[][]{{cx - 1.60f, topo + 0.60f}, {cx - 1.10f, topo - 0.50f},
                        {cx, topo - 0.95f}, {cx + 1.10f, topo - 0.50f},
                        {cx + 1.60f, topo + 0.60f}});
            }
            default -> {
                for (int i = -1; i <= 1; i++) {
                    PecasHd.losango(p, cx + i * 0.90f, topo - 0.35f, 0.38f, s);
                }
            }
        }
    }

    // =================================================================================================
    // majin | fio
    // =================================================================================================

    static void fio(Ctx c) {
        PainelHd.Quadro q = c.q;
        EsquemaII.LeituraMajin ly = EsquemaII.majin(q.l(), c.f.max());
        EsquemaII.Comum co = ly.c();
        boolean lacre = ly.travado();
        boolean limite = ly.noLimite();
        // This layout spans the full width, so the header starts at X0.
        cabecalhoII(c, X0, rotulo(q, "majin"), c.rotCor(), Integer.toString(co.recurso()),
            c.valorCor(co.recurso() > 0, co.cheio()));
        PincelHd w = c.w;
        float x0 = 8.40f, x1 = 103.2f, y = 12.3f;
        // dk is the resource fraction smoothed on channel 4; it drives the bar and the wire's
        // tension.
        float dk = c.deslize(4, co.fracao(), 90f);
        // rompe, at least 1, is the distance mapped to the right end of the track.
        int rompe = Math.max(1, ly.rompe());
        // Faixas de distância, proporcionais até o ponto de ruptura.
        float yFaixa = 14.7f;
        // Band edges at distance 0, 6, 10, 14 and rompe; with rompe 20 the inner edges fall at
        // about 36.8, 55.8 and 74.8.
        float[] bi = {0, 6, 10, 14, rompe};
        int[] cor = {TRILHO_LUZ,
            PecasHd.mix(c.cor, TRILHO, 0.55f), PecasHd.mix(c.cor, TRILHO, 0.20f),
            PecasHd.mix(BRASA, c.cor, 0.30f)};
        for (int i = 0; i < 4; i++) {
            float xa = xDist(bi[i], rompe, x0, x1), xb = xDist(bi[i + 1], rompe, x0, x1);
            // A band collapses when rompe is not above its start, since both of its edges clamp to
            // the same x.
            if (xb > xa) {
                // Every band but the last leaves a 0.5 gap at its right end.
                PecasHd.rect(w, xa, yFaixa, xb - xa - (i < 3 ? 0.5f : 0f), 0.55f, PecasHd.a(cor[i], 1f));
            }
        }
        // Danger tick at the rupture end of the track.
        PecasHd.marca(w, x1, yFaixa - 1.0f, yFaixa + 1.4f, PecasHd.a(PERIGO, 0.90f));
        float base = c.deslize(5, ly.distanciaDecimos() / 10f, 110f);
        // The end marker follows the smoothed distance while the loop is on, never closer than
        // 1.5; otherwise it rests 6 units before the end.
        float bxDist = ly.laco() ? xDist(Math.max(1.5f, base), rompe, x0, x1) : x1 - 6f;
        // Locked: two short strokes from the ends and a lock midway between them.
        if (lacre) {
            int corW = PecasHd.a(PecasHd.mix(PERIGO, 0xFFFFFF, 0.15f * c.pulso), 1f);
            onda(w, x0 + 1.4f, y, x0 + 9f, y + 1.6f, 8, 0.50f, 1, 0.0, 0.70f, corW);
            onda(w, bxDist - 1.2f, y, bxDist - 8f, y + 1.8f, 8, 0.50f, 1, 0.0, 0.70f, corW);
            PecasHd.cadeadoMini(w, (x0 + bxDist) / 2f, y + 0.1f, PecasHd.a(PERIGO, 0.90f));
        } else if (ly.laco()) {
            // Fio esticado: a onda fica mais rápida, mais fina e com mais nós conforme a carga.
            float amp = c.mov ? 0.25f + 0.60f * dk : 0f;
            // Example: dk 0.5 gives amplitude 0.55, 3 nodes, 7.5 cycles per unit of t and a width
            // of 0.85.
            int nos = 1 + Math.min(3, (int) (dk * 4f));
            double fase = c.t * Math.PI * 2 * (3f + 9f * dk);
            float esp = 1.05f - 0.40f * dk;
            int corL = limite
                ? PecasHd.mix(PERIGO, 0xFFFFFF, 0.25f * c.pulso)
                : PecasHd.mix(c.cor, 0xFFFFFF, 0.20f + 0.50f * dk);
            // A wider, faint copy under the wire serves as its glow.
            if (c.fx) {
                onda(w, x0 + 1.2f, y, bxDist - 1.2f, y, 28, amp, nos, fase, esp * 2.6f,
                    PecasHd.a(corL, 0.22f));
            }
            onda(w, x0 + 1.2f, y, bxDist - 1.2f, y, 28, amp, nos, fase, esp, PecasHd.a(corL, 1f));
        } else {
            // Loop off: a slack line of six dashes.
            for (int i = 0; i < 6; i++) {
                PecasHd.rect(w, x0 + 2.4f + i * 3.20f, y - 0.25f, 1.6f, 0.5f,
                    PecasHd.a(PecasHd.mix(c.cor, TRILHO, 0.55f), 1f));
            }
        }
        PecasHd.orbe(w, x0, y, 1.55f,
            PecasHd.mix(c.cor, 0xFFFFFF, 0.35f), PecasHd.mix(c.cor, 0x5A1236, 0.40f));
        // End marker: a hollow dark diamond when idle, par when looped, PERIGO at the limit or
        // when locked.
        if (!ly.laco() && !lacre) {
            PecasHd.losango(w, bxDist, y, 1.50f, PecasHd.a(TRILHO_LUZ, 1f));
            PecasHd.losango(w, bxDist, y, 0.90f, PecasHd.a(PLACA, 1f));
        } else {
            PecasHd.losango(w, bxDist, y, 1.70f,
                PecasHd.a(!limite && !lacre ? c.par : PERIGO, 1f));
            PecasHd.losango(w, bxDist, y, 0.85f, PecasHd.a(PLACA, 1f));
        }
        // Com o laço ativo a barra vibra na horizontal.
        float ox = c.mov && ly.laco() ? 0.28f * dk * (float) Math.sin(c.t * 53.0) : 0f;
        float by = 16f, bh = 2.20f;
        brilhoCheio(c, x0, x1);
        // The bar shakes horizontally with the loop, by up to 0.28 · dk.
        PecasHd.barra(w, x0 + ox, by, x1 - x0, bh, dk, limite ? PERIGO : c.cor, 0xFFFFFF);
        // A midpoint notch, with a marker below it that turns BRASA at resource 50 or more.
        float meio = x0 + (x1 - x0 - bh * 0.7f) * 0.5f;
        PecasHd.rect(w, meio - 0.3f + ox, by, 0.6f, bh, PecasHd.a(PLACA, 0.9f));
        p0Marca(w, meio + ox, by + bh + 0.4f, PecasHd.a(co.recurso() >= 50 ? BRASA : TRILHO_LUZ, 1f));
        // The lock registers a danger countdown and the limit a danger signal; the loop timer over
        // 10000 ms shows only when neither did.
        if (lacre) {
            c.status(ly.travaMs(), EsquemaII.porDegrau(EsquemaII.Majin.TRAVA_MS, c.deg), true, PERIGO);
        } else if (limite) {
            c.sinal("", true, PERIGO);
        }
        if (ly.laco() && ly.lacoMs() > 0) {
            c.status(ly.lacoMs(), 10000L, false, c.par);
        }
    }

    /** Posição x de um valor entre 0 e max no trecho x0..x1. */
    static float xDist(float valorCompleto, int maxCompleto, float x0, float x1) {
        // Maps a distance onto x0..x1, clamped at both ends: 5 of 20 on 8.4..103.2 gives 8.4 +
        // 94.8 · 0.25 = 32.1.
        return x0 + (x1 - x0) * PecasHd.limitar(valorCompleto / maxCompleto);
    }

    /** Triângulo pequeno com a ponta em (cx, yRua). */
    static void p0Marca(PincelHd w, float cx, float yRua, int cor) {
        // The fourth vertex repeats the third, so the quad is a triangle with its tip up at (cx,
        // yRua).
        w.quad(cx, yRua, cx + 0.9f, yRua + 1.1f, cx - 0.9f, yRua + 1.1f, cx - 0.9f, yRua + 1.1f,
            cor, cor, cor, cor);
    }

    /** Linha senoidal entre dois pontos, em segmentos. */
    static void onda(PincelHd p, float xv, float yv, float xw, float yw, int segs, float amp,
                      int nos, double fase, float esp, int cor) {
        // The sine of the phase is taken once, so the whole line keeps its shape and only its
        // height scales over time.
        float px = xv, py = yv, s0 = (float) Math.sin(fase);
        for (int i = 1; i <= segs; i++) {
            float fr = (float) i / segs;
            float x = xv + (xw - xv) * fr;
            // The offset sin(π · fr · nos) is 0 at both ends, so the line always starts and ends
            // on the given points, with nos half-waves between them.
            float y = yv + (yw - yv) * fr + amp * (float) Math.sin(Math.PI * fr * nos) * s0;
            PecasHd.linha(p, px, py, x, y, esp, cor);
            px = x;
            py = y;
        }
    }

    // =================================================================================================
    // sphinxian | luas
    // =================================================================================================

    static void luas(Ctx c) {
        PainelHd.Quadro q = c.q;
        EsquemaII.LeituraSphinxian ly = EsquemaII.sphinxian(q.l(), c.f.max());
        EsquemaII.Comum co = ly.c();
        int cap = Math.max(1, co.max());
        // At most eight moons; semLua counts only by remaining time.
        int ativas = Math.min(8, cap);
        int semLua = ly.semLuaMs() > 0 ? 1 : 0;
        boolean pesadas = ly.pesadas();
        String lacoL = co.recurso() + "/" + co.max();
        // The header reserves 15.4 units on the right for the mines.
        cabecalhoII(c, XE, rotulo(q, "sphinxian"), c.rotCor(), lacoL,
            c.valorCor(co.recurso() > 0, co.cheio()), 15.4f);
        // Minas ao lado do contador do cabeçalho.
        int minas = Math.min(4, ly.minas());
        float sfLua = c.p.largura(lacoL) * 0.95f;
        for (int i = 0; i < minas; i++) {
            // Up to four mines run leftward from the counter, 3.6 apart.
            mina(c.p, XD - sfLua - 3.2f - i * 3.6f, CY_CAB, c.par);
        }

        PincelHd w = c.w;
        // The orbit is an ellipse with half-axes 7.1 by 2.9 around a planet of radius 3.45.
        float cx = ECX, cy = ECY, a = 7.10f, b = 2.90f, rr = 3.45f;
        // Moons travel at 0.55 rad per unit of t and stay still under reduced motion.
        double fase = c.mov ? c.t * 0.55 : 0.0;
        int corLua = semLua == 1 ? PecasHd.mix(PERIGO, TRILHO, 0.35f)
            : pesadas ? PecasHd.mix(c.cor, BRASA, 0.45f) : PecasHd.mix(c.cor, TRILHO, 0.45f);
        float ki = c.deslize(4, (float) (co.recurso() * ativas) / cap, 90f);

        // Metade de trás da órbita e luas atrás do planeta.
        elipse(w, a, b, true, PecasHd.a(corLua, 0.9f));
        // The draw order lets the planet hide the back half: back arc and back moons, then the
        // planet, then front arc and front moons.
        for (int i = 0; i < ativas; i++) {
            lua(c, w, i, ativas, fase, a, b, ki, false);
        }
        float respiro = c.mov ? 0.5f + 0.5f * (float) Math.sin(c.t * Math.PI * 2 / 2.2) : 1f;
        if (c.fx && semLua == 0) {
            PecasHd.glow(w, cx, cy, rr + 2.6f, rr + 2.6f, c.cor,
                0.16f + 0.06f * respiro, 14);
        }
        // The planet has a vertical gradient and is darker while semLua is on.
        discoV(w, cx, cy, rr, 24, semLua == 1
            ? PecasHd.mix(c.cor, PLACA, 0.45f) : PecasHd.mix(c.cor, 0xFFFFFF, 0.22f),
            PecasHd.mix(c.cor, 0x12041C, semLua == 1 ? 0.75f : 0.55f));
        PecasHd.rect(w, cx - rr * 0.80f, 11.25f, rr * 1.60f, 0.45f,
            PecasHd.a(PecasHd.mix(c.cor, 0x12041C, 0.35f), 0.55f));
        PecasHd.losango(w, cx - 1.30f, cy - 1.30f, 0.55f,
            PecasHd.a(0xFFFFFF, semLua == 1 ? 0.25f : 0.70f));

        // Metade da frente por cima do planeta.
        elipse(w, a, b, false, PecasHd.a(corLua, 0.95f));
        for (int i = 0; i < ativas; i++) {
            lua(c, w, i, ativas, fase, a, b, ki, true);
        }

        float x0 = 26f, x1 = XD, by = GY, bh = GH, frag = 1.8f, gap = 2.4f;
        // Segment width: eight moons give (79.2 − 7 · 1.8) / 8 = 8.325.
        float fw = (x1 - x0 - (ativas - 1) * frag) / ativas;
        brilhoCheio(c, x0, x1);
        for (int i = 0; i < ativas; i++) {
            float bx0 = x0 + i * (fw + frag);
            float ta = i > 0 ? gap : 0f, tb = i < ativas - 1 ? gap : 0f;
            PecasHd.gomoVazio(w, bx0, by, fw, bh, ta, tb);
            // Fill per segment comes from ki, like the moons.
            float fa = PecasHd.limitar(ki - i);
            if (fa <= 0f) {
                continue;
            }
            // A partir da terceira lua, pesadas mudam a sombra do gomo.
            boolean gordo = i >= 2 && pesadas;
            // Segments 2 and up take a BRASA shadow while pesadas is on.
            int base = semLua == 1 ? PecasHd.mix(c.cor, TRILHO, 0.50f)
                : PecasHd.mix(c.cor, 0xFFFFFF, 0.32f);
            int sombra = gordo ? PecasHd.mix(c.cor, BRASA, 0.50f)
                : PecasHd.mix(c.cor, 0x2B0A3D, 0.30f);
            PecasHd.gomo(w, bx0, by, fw, bh, ta, tb, fa, base, sombra);
        }
        // The weight marker runs from the third segment to the right end, only when there are at
        // least three segments.
        int inicioPeso = 3;
        if (inicioPeso <= ativas) {
            float pod = x0 + (inicioPeso - 1) * (fw + frag);
            int neg = PecasHd.a(pesadas ? BRASA : TRILHO_LUZ, 1f);
            PecasHd.rect(w, pod + 2.4f, by + bh + 1.2f, x1 - pod - 2.4f, 0.5f, neg);
            peso(w, pod + 0.9f, by + bh + 1.45f, neg);
        }
        if (semLua == 1) {
            c.status(ly.semLuaMs(), EsquemaII.porDegrau(EsquemaII.Sphinxian.SEM_LUA_MS, c.deg),
                true, PERIGO);
        }
    }

    /** Ícone de peso. */
    static void peso(PincelHd w, float cx, float py, int corLv) {
        // A trapezoid body with a small square handle above it.
        w.quad(cx - 0.7f, py - 0.6f, cx + 0.7f, py - 0.6f, cx + 1.1f, py + 0.9f,
            cx - 1.1f, py + 0.9f, corLv, corLv, corLv, corLv);
        PecasHd.rect(w, cx - 0.3f, py - 1.2f, 0.60f, 0.60f, corLv);
    }

    /** Ícone de mina: brilho com losango vazado. */
    static void mina(PincelHd p, float cx, float cy, int cor) {
        // The inner dark diamond hollows out the larger one, over a four-pointed sparkle.
        int c = PecasHd.a(cor, 1f);
        brilho(p, cx, cy, 1.6f, c);
        PecasHd.losango(p, cx, cy, 1.0f, c);
        PecasHd.losango(p, cx, cy, 0.45f, PecasHd.a(PLACA, 1f));
    }

    /** Meia elipse da órbita em volta do centro: a de trás (atras) ou a da frente. */
    static void elipse(PincelHd p, float a, float b, boolean atras, int cor) {
        int n = 24;
        // The back half covers angles π to 2π, which is above the center on screen since y grows
        // downward; the front half covers 0 to π, in 24 segments each.
        double i0 = atras ? Math.PI : 0.0;
        float pxv = 0f, pyv = 0f;
        for (int i = 0; i <= n; i++) {
            double ang = i0 + Math.PI * i / n;
            float xv = ECX + (float) Math.cos(ang) * a, yv = ECY + (float) Math.sin(ang) * b;
            if (i > 0) {
                PecasHd.linha(p, pxv, pyv, xv, yv, 0.42f, cor);
            }
            pxv = xv;
            pyv = yv;
        }
    }

    /** Lua i na órbita; só desenha se estiver do lado pedido (frente ou trás). */
    static void lua(Ctx c, PincelHd p, int i, int ativas, double fase, float a, float b,
                     float ki, boolean naFrente) {
        double ang = fase + i * Math.PI * 2 / ativas;
        float senv = (float) Math.sin(ang);
        // A moon whose sine is 0 or more belongs to the front pass, otherwise to the back pass, so
        // each moon is drawn once per frame.
        if ((senv >= 0f) != naFrente) {
            return;
        }
        float xv = ECX + (float) Math.cos(ang) * a, yv = ECY + senv * b;
        float fa = PecasHd.limitar(ki - i);
        // Luas ao fundo ficam um pouco menores.
        float rr = 1.20f * (0.82f + 0.18f * senv);
        // Empty moons show as small diamonds.
        if (fa <= 0.01f) {
            PecasHd.losango(p, xv, yv, 0.50f, PecasHd.a(TRILHO_LUZ, 1f));
            return;
        }
        int borda = PecasHd.mix(PecasHd.mix(c.cor, TRILHO, 0.50f),
            PecasHd.mix(c.cor, 0xFFFFFF, 0.45f), fa);
        int miolo = PecasHd.mix(c.cor, 0x2B0A3D, 0.45f);
        // Back moons are darkened 30% toward PLACA; front moons reach a radius of 1.2, back ones
        // shrink to about 0.77.
        if (!naFrente) {
            borda = PecasHd.mix(borda, PLACA, 0.30f);
            miolo = PecasHd.mix(miolo, PLACA, 0.30f);
        }
        discoV(p, xv, yv, rr, 12, borda, miolo);
    }

    // =================================================================================================
    // demon | pergaminho
    // =================================================================================================

    static void pergaminho(Ctx c) {
        PainelHd.Quadro q = c.q;
        EsquemaII.LeituraDemon ly = EsquemaII.demon(q.l(), c.f.max());
        EsquemaII.Comum co = ly.c();
        boolean semFe = ly.semFe();
        String feL = co.recurso() + "/" + co.max();
        // The header reserves 9.4 units for three honor diamonds.
        cabecalhoII(c, X0, rotulo(q, "demon"), c.rotCor(), feL,
            c.valorCor(co.recurso() > 0, co.cheio()), 9.4f);
        // 3 losangos de honradas ao lado do contador.
        float sfFe = c.p.largura(feL) * 0.95f;
        for (int i = 0; i < 3; i++) {
            boolean honrada = i < ly.honradas();
            // Diamonds fill from the left toward the counter; once two or more are honored, the
            // lit ones turn PERIGO.
            PecasHd.losango(c.p, XD - sfFe - 2.6f - (2 - i) * 2.8f, CY_CAB, 0.85f,
                PecasHd.a(honrada ? (ly.honradas() >= 2 ? PERIGO : BRASA) : TRILHO_LUZ, 1f));
        }

        PincelHd w = c.w;
        float x0 = 7.40f, x1 = 104f, y0 = 10.70f, y1 = 17.70f;
        // The paper colors go gray while semFe is on.
        int tR = semFe ? PecasHd.mix(0x9A8A80, PLACA, 0.72f) : PecasHd.mix(0xE6D3A3, PLACA, 0.70f);
        int tB = semFe ? PecasHd.mix(0x7A6A62, PLACA, 0.76f) : PecasHd.mix(0xC4A970, PLACA, 0.76f);
        brilhoCheio(c, x0, x1);
        PecasHd.vgrad(w, x0 + 0.80f, y0, x1 - x0 - 1.60f, y1 - y0,
            PecasHd.a(tR, 1f), PecasHd.a(tB, 1f));
        PecasHd.rect(w, x0 + 0.80f, y0, x1 - x0 - 1.60f, 0.40f, PecasHd.a(c.cor, 0.75f));
        PecasHd.rect(w, x0 + 0.80f, y1 - 0.40f, x1 - x0 - 1.60f, 0.40f,
            PecasHd.a(c.cor, 0.50f));

        // Rolos nas duas pontas do pergaminho.
        int rolo = PecasHd.mix(c.f.corBorda(), 0xFFFFFF, 0.18f);
        // Rollers at both ends, based on the Forma's border color.
        for (float rx : new float[]{x0, x1}) {
            PecasHd.vgrad(w, rx - 0.9f, y0 - 0.9f, 1.8f, y1 - y0 + 1.8f,
                PecasHd.a(PecasHd.mix(rolo, 0xFFFFFF, 0.2f), 1f), PecasHd.a(PecasHd.mix(rolo, PLACA, 0.3f), 1f));
            PecasHd.rect(w, rx - 1.1f, y0 - 1.1f, 2.2f, 0.55f, PecasHd.a(c.cor, 0.9f));
            PecasHd.rect(w, rx - 1.1f, y1 + 0.55f, 2.2f, 0.55f, PecasHd.a(c.cor, 0.9f));
        }

        if (semFe) {
            // Rasgo em zigue-zague ao longo do pergaminho.
            float[] desvio = {-0.9f, 0.8f, -0.6f, 1.0f, -0.8f, 0.5f, -0.3f};
            float ax = x0 + 1.2f;
            float ay = (y0 + y1) / 2f;
            for (int i = 1; i <= 12; i++) {
                float bx = x0 + 1.2f + (x1 - x0 - 2.4f) * i / 12f;
                float byr = (y0 + y1) / 2f + desvio[i % desvio.length];
                PecasHd.linha(w, ax, ay, bx, byr, 0.7f, PecasHd.a(PLACA, 1f));
                PecasHd.linha(w, ax, ay - 0.5f, bx, byr - 0.5f, 0.25f, PecasHd.a(PERIGO, 0.6f + 0.3f * c.pulso));
                ax = bx;
                ay = byr;
            }
        }

        // 3 lacres de cera com contagem própria.
        for (int i = 0; i < 3; i++) {
            // Seals at 1/6, 3/6 and 5/6 of the width.
            float bcx = x0 + (x1 - x0) * (i * 2 + 1) / 6f, bcy = (y0 + y1) / 2f;
            long ms = ly.lacresMs()[i];
            boolean vivo = ly.ativo(i);
            // A seal counts as urgent under 1500 ms.
            int urgente = vivo && ms < 1500L ? 1 : 0;
            if (vivo) {
                // A time at or above Long.MAX_VALUE / 4 draws a full ring; otherwise the ring
                // shows the fraction over 6000 ms.
                float f = ms >= Long.MAX_VALUE / 4L ? 1f : EsquemaII.fracao(ms, 6000L);
                PecasHd.anel(w, bcx, bcy, 3.25f, 3.75f, PecasHd.a(TRILHO_LUZ, 0.9f),
                    PecasHd.a(TRILHO_LUZ, 0.9f), 0.0, Math.PI * 2, 28);
                PecasHd.arco(w, bcx, bcy, 3.25f, 3.75f, 0.0, 360f * f,
                    PecasHd.a(urgente == 1 ? BRASA : c.cor, urgente == 1 ? 0.60f + 0.40f * c.pulso : 1f));
                if (c.fx) {
                    PecasHd.glow(w, bcx, bcy, 3.6f, 3.6f, 0xC8243F, 0.30f, 10);
                }
                cera(w, bcx, bcy, 2.75f, semFe ? PecasHd.mix(0x8E1B3A, 0x707070, 0.70f) : 0xB8213F);
                glifo(w, i, bcx, bcy, PecasHd.a(semFe ? MUDO : PecasHd.mix(c.cor, 0xFFFFFF, 0.20f), 1f));
                // The countdown text is drawn only when EsquemaII.segundos returns text.
                String mm = EsquemaII.segundos(ms);
                if (!mm.isEmpty()) {
                    PecasHd.caber(c.p, mm, bcx + 4.3f, bcy + 0.2f, 0.6f, 9f,
                        PecasHd.a(urgente == 1 ? BRASA : TEXTO, 1f), 0, true);
                }
            } else {
                // Each dash covers 24 degrees, from 8 to 32 past each 45-degree step.
                for (int s = 0; s < 8; s++) { // lacre vazio: 8 arcos tracejados
                    PecasHd.arco(w, bcx, bcy, 2.45f, 2.85f, s * 45 + 8, s * 45 + 32,
                        PecasHd.a(PecasHd.mix(0x8E1B3A, PLACA, 0.45f), 1f));
                }
                glifo(w, i, bcx, bcy, PecasHd.a(PecasHd.mix(0x8E1B3A, PLACA, 0.30f), 1f));
            }
        }

        // semFe registers a danger status against the degree-scaled total.
        if (semFe) {
            c.status(ly.feQuebradaMs(), EsquemaII.porDegrau(EsquemaII.Demon.FE_QUEBRADA_MS, c.deg),
                true, PERIGO);
        }
    }

    /** Selo de cera: disco de borda ondulada com anel interno. */
    static void cera(PincelHd p, float cx, float cy, float gio, int pinta) {
        int n = 14;
        float[][] v = new float[n][];
        for (int i = 0; i < n; i++) {
            double a = i * Math.PI * 2 / n;
            // 14 points alternating between full and 90% radius give the wavy edge.
            float r = gio * (i % 2 == 0 ? 1f : 0.90f);
            v[i] = new float[]{cx + (float) Math.cos(a) * r, cy + (float) Math.sin(a) * r};
        }
        int claro = PecasHd.a(PecasHd.mix(pinta, 0xFFFFFF, 0.25f), 1f);
        int mordente = PecasHd.a(PecasHd.mix(pinta, 0x1A0408, 0.35f), 1f);
        for (int i = 0; i < n; i++) {
            float[] a = v[i], b = v[(i + 1) % n];
            // Each wedge is a triangle, with the center repeated, light at the center and darker
            // at the edge.
            p.quad(cx, cy, a[0], a[1], b[0], b[1], cx, cy, claro, mordente, mordente, claro);
        }
        PecasHd.anel(p, cx, cy, gio * 0.62f, gio * 0.70f, PecasHd.a(PecasHd.mix(pinta, 0x1A0408, 0.40f), 0.8f),
            PecasHd.a(PecasHd.mix(pinta, 0x1A0408, 0.40f), 0.8f), 0.0, Math.PI * 2, 18);
    }

    /** Glifo gravado em cada lacre (0, 1 e os demais). */
    static void glifo(PincelHd p, int i, float cx, float cy, int s) {
        // Indices 0 and 1 have their own glyph; any other index uses the star glyph.
        switch (i) {
            case 0 -> {
                PecasHd.arco(p, cx, cy, 0.85f, 1.40f, 50.0, 320.0, s);
                double car = Math.toRadians(-40.0);
                float hx = cx + (float) Math.cos(car) * 1.12f, hy = cy + (float) Math.sin(car) * 1.12f;
                p.quad(hx - 0.90f, hy - 0.5f, hx + 0.4f, hy - 1.0f,
                    hx + 0.5f, hy + 0.6f, hx + 0.5f, hy + 0.6f, s, s, s, s);
            }
            case 1 -> {
                PecasHd.linha(p, cx - 1.30f, cy, cx + 0.8f, cy, 0.55f, s);
                p.quad(cx + 1.80f, cy, cx + 0.6f, cy - 1.1f, cx + 0.6f, cy + 1.1f,
                    cx + 0.6f, cy + 1.1f, s, s, s, s);
                PecasHd.linha(p, cx - 1.9f, cy - 1.0f, cx - 0.9f, cy - 1.0f, 0.35f, s);
                PecasHd.linha(p, cx - 1.9f, cy + 1.0f, cx - 0.9f, cy + 1.0f, 0.35f, s);
            }
            default -> {
                brilho(p, cx, cy, 1.8f, s);
                float t = 1.05f;
                p.quad(cx - t, cy - t, cx - 0.15f, cy - 0.35f, cx + t, cy + t, cx + 0.15f, cy + 0.35f, s, s, s, s);
                p.quad(cx + t, cy - t, cx + 0.35f, cy - 0.15f, cx - t, cy + t, cx - 0.35f, cy + 0.15f, s, s, s, s);
            }
        }
    }

    // =================================================================================================
    // grays | chao
    // =================================================================================================

    static void chao(Ctx c) {
        PainelHd.Quadro q = c.q;
        EsquemaII.LeituraGrays ly = EsquemaII.grays(q.l(), c.f.max());
        EsquemaII.Comum co = ly.c();
        int cap = Math.max(1, co.max());
        // Works out to min(6, cap): cap 3 gives 3, cap 10 gives 6.
        int ativas = Math.min(Math.min(6, Math.max(cap, 4)), cap);
        int golpeVazio = ly.golpeVazioMs() > 0 ? 1 : 0;
        cabecalhoII(c, X0, rotulo(q, "grays"), c.rotCor(),
            co.recurso() + "/" + co.max(), c.valorCor(co.recurso() > 0, co.cheio()));

        PincelHd w = c.w;
        // Chão de lajes em duas fileiras.
        float cx0 = 6.8f, cx1 = 105.2f, cy0 = 10.8f, cy1 = 17.6f;
        // jm is the middle line; the two rows of slabs leave 0.5 between them.
        float cw = cx1 - cx0, jm = (cy0 + cy1) / 2f;
        brilhoCheio(c, cx0, cx1);
        lajes(w, cx0, cx1, cy0, jm - 0.25f, JUNTA_A, 0);
        // The second row uses the JUNTA_B joints, so its slabs do not line up with the first row.
        lajes(w, cx0, cx1, jm + 0.25f, cy1, JUNTA_B, 3);

        // Uma rachadura por slot; cicatrizes ativas brilham e mostram o tempo restante.
        for (int i = 0; i < ativas; i++) {
            // Slot i is centered at (i + 0.5) / ativas of the width: four slots over 98.4 put slot
            // 0 at 19.1. During golpeVazio, slot 0 moves 4 units right, away from the danger crack
            // at cx0 + 2.6.
            float rx0 = cx0 + cw * (i + 0.5f) / ativas + (i == 0 && golpeVazio == 1 ? 4.0f : 0f);
            // Slots beyond the scar array read as 0 ms, that is, inactive.
            long ms = i < ly.cicatrizesMs().length ? ly.cicatrizesMs()[i] : 0L;
            boolean viva = ms > 0L;
            // Huge times show as full; other times show the fraction over the degree-scaled scar
            // total.
            float fv = viva ? (ms >= Long.MAX_VALUE / 4L ? 1f
                : EsquemaII.fracao(ms, EsquemaII.porDegrau(
                EsquemaII.Grays.CICATRIZ_MS, c.deg))) : 0f;
            // The crack shape cycles through the six RACHA rows.
            float[] serr = RACHA[i % RACHA.length];
            if (!viva) {
                racha(w, rx0, cy0, cy1, serr, 0.40f, PecasHd.a(0x1C1A18, 0.9f));
            } else {
                int fenda = PecasHd.mix(PecasHd.mix(c.cor, PLACA, 0.45f),
                    PecasHd.mix(c.cor, 0xFFE2B8, 0.45f), 0.30f + 0.70f * fv);
                if (c.fx) {
                    // An active crack gets a wide faint glow, then the colored fissure, then a
                    // thin light core whose opacity grows with fv.
                    racha(w, rx0, cy0, cy1, serr, 1.90f, PecasHd.a(c.cor, 0.14f + 0.16f * fv));
                }
                racha(w, rx0, cy0, cy1, serr, 0.85f, PecasHd.a(fenda, 1f));
                racha(w, rx0, cy0, cy1, serr, 0.40f, PecasHd.a(
                    PecasHd.mix(0xFFF1D0, fenda, 0.30f), 0.55f + 0.45f * fv));
                // Faíscas subindo pela rachadura.
                if (c.fx && c.mov) {
                    for (int g = 0; g < 2; g++) {
                        // Two sparks per crack, offset in phase by slot and by half a cycle; they
                        // rise from bottom to top and fade as they rise.
                        float ph = (float) ((c.t * 0.7 + i * 0.37 + g * 0.5) % 1.0);
                        PecasHd.losango(w, rx0 + serr[(g * 3) % serr.length] * 0.6f +
                                (g == 0 ? 0.8f : -0.7f), cy1 - ph * (cy1 - cy0), 0.38f,
                            PecasHd.a(PecasHd.mix(c.cor, 0xFFE2B8, 0.50f), (1f - ph) * fv));
                    }
                }
                // Tempo à direita da rachadura, ou à esquerda se não couber.
                String ck = EsquemaII.segundos(ms);
                float mm = ck.isEmpty() ? 0f : Math.min(10f, c.p.largura(ck) * 0.60f);
                // The time goes right of the crack when it fits before cx1, otherwise to the left
                // with anchor mode 2.
                boolean direita = rx0 + 2.2f + mm <= cx1;
                if (mm > 0f) {
                    // The text turns BRASA when fv is under 0.25.
                    PecasHd.caber(c.p, ck, direita ? rx0 + 2.2f : rx0 - 2.2f, jm + 0.2f,
                        0.60f, 10f, PecasHd.a(fv < 0.25f ? BRASA : TEXTO, 1f),
                        direita ? 0 : 2, true);
                }
            }
        }

        // golpeVazio: a pulsing danger crack near the left edge with a marker, and a danger status
        // over 3000 ms.
        if (golpeVazio == 1) {
            float px = cx0 + 2.6f;
            racha(w, px, cy0, cy1, RACHA[1], 0.85f,
                PecasHd.a(PecasHd.mix(PERIGO, 0xFFFFFF, 0.20f * c.pulso), 1f));
            p0Marca(w, px, cy0 + 0.2f, PecasHd.a(0xFFFFFF, 1f));
            c.status(ly.golpeVazioMs(), 3000L, true, PERIGO);
        }
    }

    /** Juntas das lajes: pares (x no topo, x na base) em fração da largura. */
    static final float[][] JUNTA_A = {{0, 0}, {0.160f, 0.145f}, {0.330f, 0.350f},
        {0.470f, 0.455f}, {0.640f, 0.660f}, {0.790f, 0.775f}, {1.0f, 1.0f}};
    /**
     * Each entry is a joint given as top and bottom fractions; both rows start at 0 and end at 1,
     * so the slabs cover the whole width.
     */
    static final float[][] JUNTA_B = {{0, 0}, {0.090f, 0.105f}, {0.250f, 0.235f},
        {0.410f, 0.425f}, {0.560f, 0.545f}, {0.720f, 0.735f}, {0.880f, 0.870f}, {1f, 1f}};

    static void lajes(PincelHd p, float ex0, float ex1, float ry0, float ry1,
                       float[][] juntas, int fila) {
        float w = ex1 - ex0;
        // Joints are pulled in by 0.3 on inner sides, leaving gaps between slabs, while the outer
        // edges stay flush.
        float recuo = 0.30f;
        for (int i = 0; i + 1 < juntas.length; i++) {
            float ax = ex0 + w * juntas[i][0] + (i > 0 ? recuo : 0f);
            float bx = ex0 + w * juntas[i + 1][0] - (i + 2 < juntas.length ? recuo : 0f);
            float cx = ex0 + w * juntas[i][1] + (i > 0 ? recuo : 0f);
            float dx = ex0 + w * juntas[i + 1][1] - (i + 2 < juntas.length ? recuo : 0f);
            // The tone cycles through three stone colors, offset by fila.
            int t = (i + fila) % 3;
            int pedra = PecasHd.mix(t == 0 ? 0x4E4944 : t == 1 ? 0x46413C : 0x534C45,
                PLACA, 0.22f);
            int baixo = PecasHd.mix(t == 0 ? 0x3A3631 : t == 1 ? 0x34302C : 0x3D3833,
                PLACA, 0.30f);
            // Each slab is a trapezoid between its top and bottom joint positions, lighter on top.
            p.quad(ax, ry0, bx, ry0, dx, ry1, cx, ry1,
                PecasHd.a(pedra, 1f), PecasHd.a(pedra, 1f),
                PecasHd.a(baixo, 1f), PecasHd.a(baixo, 1f));
            PecasHd.rect(p, ax, ry0, bx - ax, 0.3f, PecasHd.a(0xFFFFFF, 0.07f));
        }
    }

    /**
     * Horizontal offsets of each crack at evenly spaced heights; each row needs at least two
     * values, and chao reads serr[(g · 3) % length].
     */
    static final float[][] RACHA = {
        {0f, -0.9f, 0.7f, -0.4f, 1.0f, -0.5f, 0.3f},
        {0f, 0.8f, -0.6f, 0.9f, -0.8f, 0.4f, -0.2f},
        {0f, -0.6f, 1.0f, -0.9f, 0.5f, -0.7f, 0.4f},
        {0f, 0.7f, -0.9f, 0.4f, -0.5f, 0.9f, -0.3f},
        {0f, -0.8f, 0.5f, -0.7f, 0.8f, -0.4f, 0.6f},
        {0f, 0.5f, -0.8f, 0.9f, -0.6f, 0.3f, -0.5f}};

    /** Rachadura vertical de yv0 a yv1, com desvios horizontais em serr. */
    static void racha(PincelHd p, float xv, float yv0, float yv1, float[] serr, float gio, int cor) {
        float px = xv + serr[0], py = yv0;
        for (int i = 1; i < serr.length; i++) {
            float x = xv + serr[i];
            // Seven offsets give six segments from yv0 to yv1.
            float y = yv0 + (yv1 - yv0) * i / (serr.length - 1);
            PecasHd.linha(p, px, py, x, y, gio, cor);
            px = x;
            py = y;
        }
    }

    // =================================================================================================
    // Genérico: raça sem desenhista próprio.
    // =================================================================================================

    static void generico(Ctx c, String raca) {
        EsquemaII.Comum co = EsquemaII.comum(c.q.l(), raca, c.f.max());
        // The counter shows resource over maximum, or the resource alone when the maximum is 0 or
        // less.
        String lacoL = co.max() > 0 ? co.recurso() + "/" + co.max() : Integer.toString(co.recurso());
        cabecalhoII(c, X0, rotulo(c.q, raca), c.rotCor(),
            lacoL, c.valorCor(co.recurso() > 0, co.cheio()));
        float ki = c.deslize(4, co.fracao(), 90f);
        brilhoCheio(c, X0, XD);
        // One plain bar across the full width.
        PecasHd.barra(c.w, X0, 12.5f, XD - X0, 3.0f, ki, c.cor, c.par);
    }

    // === primitivas locais ==========================================================================

    /** Brilho pulsante atrás da barra quando o recurso está cheio. */
    static void brilhoCheio(Ctx c, float x0, float x1) {
        // The glow is drawn only when full, with effects, with motion and outside training.
        if (!c.q.cheio() || !c.fx || !c.mov || c.q.treino()) {
            return;
        }
        // It pulses over 1.6 units of t, is half as wide as the span and is centered on it.
        float pulso = 0.5f + 0.5f * (float) Math.sin(c.t * Math.PI * 2 / 1.6);
        float larg = (x1 - x0) * 0.50f;
        PecasHd.glow(c.p, (x0 + x1) / 2f, 14f, larg, 6.0f,
            PecasHd.mix(c.cor, 0xFFFFFF, 0.40f), 0.08f + 0.08f * pulso, 18);
    }

    /** Linha do tempo: trilho escuro e preenchimento proporcional. */
    static void linhaTempo(PincelHd p, float x, float yv, float larg, float fr, int cor) {
        PecasHd.rect(p, x, yv, larg, 0.6f, PecasHd.a(TRILHO_LUZ, 1f));
        // The fraction is limited before scaling; zero or less leaves only the track.
        if (fr > 0f) {
            PecasHd.rect(p, x, yv, larg * PecasHd.limitar(fr), 0.6f, PecasHd.a(cor, 1f));
        }
    }

    /** Brilho de 4 pontas. */
    static void brilho(PincelHd p, float cx, float cy, float raio, int cor) {
        // The arms are 28% as wide as they are long.
        float f = raio * 0.28f;
        p.quad(cx, cy - raio, cx + f, cy, cx, cy + raio, cx - f, cy, cor, cor, cor, cor);
        p.quad(cx - raio, cy, cx, cy - f, cx + raio, cy, cx, cy + f, cor, cor, cor, cor);
    }

    /** Pontos de um círculo. */
    static float[][] circulo(float cx, float cy, float raio, int lados, double rotacao) {
        float[][] v = new float[lados][];
        for (int i = 0; i < lados; i++) {
            // Vertices start at rotacao and go evenly around; lados sets their count.
            double a = rotacao + i * Math.PI * 2 / lados;
            v[i] = new float[]{cx + (float) Math.cos(a) * raio, cy + (float) Math.sin(a) * raio};
        }
        return v;
    }

    /** Círculo cheio de uma cor. */
    static void disco(PincelHd p, float cx, float cy, float raio, int cor, int lados) {
        PecasHd.leque(p, cx, cy, cor, circulo(cx, cy, raio, lados, 0.0));
    }

    /** Círculo com gradiente vertical: cor no topo, pez na base. */
    static void discoV(PincelHd p, float cx, float cy, float raio, int lados, int cor, int pez) {
        float[][] v = circulo(cx, cy, raio, lados, 0.0);
        // The center takes the 45% mix; each rim vertex mixes by its height, 0 at the top and 1 at
        // the bottom.
        int cf = PecasHd.a(PecasHd.mix(cor, pez, 0.45f), 1f);
        for (int i = 0; i < lados; i++) {
            float[] a = v[i], b = v[(i + 1) % lados];
            int ca = PecasHd.a(PecasHd.mix(cor, pez, (a[1] - (cy - raio)) / (2f * raio)), 1f);
            int cb = PecasHd.a(PecasHd.mix(cor, pez, (b[1] - (cy - raio)) / (2f * raio)), 1f);
            // Each wedge is a triangle, with the center repeated.
            p.quad(cx, cy, a[0], a[1], b[0], b[1], cx, cy, cf, ca, cb, cf);
        }
    }

    static String T(PainelHd.Quadro q, String k) {
        // A missing translator or a missing entry gives an empty string, never null.
        if (q.t() == null) {
            return "";
        }
        String s = q.t().T(k);
        return s == null ? "" : s;
    }

    /** Rótulo traduzido do recurso; sem tradução, o nome da raça em maiúsculas. */
    static String rotulo(PainelHd.Quadro q, String raca) {
        String k = EsquemaII.tRecurso(raca), s = T(q, k);
        // An empty result, or one equal to the key ignoring case, counts as untranslated, so the
        // race id is shown in upper case, for example "SAIYAN" for "saiyan".
        return s.isEmpty() || s.equalsIgnoreCase(k)
            ? raca.toUpperCase(Locale.ROOT) : s;
    }
}
