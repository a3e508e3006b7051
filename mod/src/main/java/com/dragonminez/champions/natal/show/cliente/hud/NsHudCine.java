/*
 * Draws the cinematic HUD layers: title, name and info cards, villain voice lines and a flying
 * objective callout. Every entry point first checks ligada(), asks NsHudCineCalc for a timing
 * record (alfa, revela, linha, brilho, desl and others), multiplies its alpha by the caller's
 * opacity oit, and paints through AmHud and AmDesenho. foco() reads the live client events to tell
 * what else is on screen, and that feeds the voice-line lift, the callout permission and the
 * countdown weight. Static fields carry state between frames: sobeK/sobeNs ease the voice line's
 * height, and the chamada fields with visibilidade remember which objective callout is showing.
 */
package com.dragonminez.champions.natal.show.cliente.hud;

import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.colheita.cliente.AmCliente;
import com.dragonminez.champions.colheita.cliente.AmDesenho;
import com.dragonminez.champions.colheita.cliente.AmHud;
import com.dragonminez.champions.natal.show.cliente.NsChaves;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

public final class NsHudCine {

    private NsHudCine() {
    }

    /**
     * Dark colour used for the soft radial backing drawn behind every text block.
     */
    static final int SOMBRA = 0x02060C;
    /**
     * Eased lift fraction for the voice line, kept between frames: 0 rests at 0.665 of the band
     * height and 1 rises to 0.52.
     */
    static double sobeK;
    /**
     * nanoTime of the previous vozes frame; 0 means no frame yet, which makes the first step snap.
     */
    static long sobeNs;

    public static boolean ligada() {
        // Catching LinkageError as well as RuntimeException makes any failure in reading the
        // toggles, even a class that fails to load, switch the cinematic HUD off instead of
        // breaking the render.
        try {
            return NsChaves.ligado("cine") && NsChaves.ligado("hud");
        } catch (RuntimeException | LinkageError ignorada) {
            return false;
        }
    }

    /**
     * Fills all but the fifth slot of the Foco snapshot, which is always false: an active qte
     * event, micro events (only with the "micro" toggle on), a card weighing TITULO or VIRADA, and
     * a subtitle spoken by a villain voice.
     */
    static NsHudCineCalc.Foco foco() {
        boolean qte = !AmCliente.eventos("qte", 0.0).isEmpty();
        boolean micro = NsChaves.ligado("micro") && !AmCliente.eventos("nt_micro", 0.0).isEmpty();
        boolean nome = false;
        boolean vilao = false;
        for (AmCliente.EvAtivo e : AmCliente.eventos("cartao", 0.0)) {
            NsHudCineCalc.Peso p = NsHudCineCalc.peso(e.e().str("estilo", "titulo"),
                    e.e().cru.has("peso") ? e.e().str("peso", "") : null);
            if (p == NsHudCineCalc.Peso.TITULO || p == NsHudCineCalc.Peso.VIRADA) nome = true;
        }
        for (AmCliente.EvAtivo e : AmCliente.eventos("legenda", 0.0)) {
            if (NsHudCineCalc.vozDeVilao(e.e().str("quem", ""))) vilao = true;
        }
        return new NsHudCineCalc.Foco(qte, micro, nome, vilao, false);
    }

    /**
     * Returns false only when the HUD is off or the style is teaser or portador. It returns true
     * once it has taken the card, even if nothing gets drawn because the card is faded out or its
     * text is empty.
     */
    public static boolean cartao(GuiGraphics g, float gw, float gh, float top, double oit, AmCliente.EvAtivo ev) {
        if (!ligada()) return false;
        AmShow.Evento e = ev.e();
        String estilo = e.str("estilo", "titulo");
        if ("teaser".equals(estilo) || "portador".equals(estilo)) return false;
        NsHudCineCalc.Peso peso = NsHudCineCalc.peso(estilo,
                e.cru.has("peso") ? e.str("peso", "") : null);
        // A card with no positive duration is timed as 4 seconds.
        double dur = e.dur > 0 ? e.dur : 4.0;
        NsHudCineCalc.Cartao k = NsHudCineCalc.cartao(peso, ev.idade(), dur);

        double o = k.alfa() * oit;
        // The card is practically invisible, so drawing is skipped but the card still counts as
        // handled.
        if (o < 0.01) return true;

        String chaveTxt = AmHud.up(AmHud.texto(e.str("chave", "")));
        String sub = e.cru.has("sub") ? AmHud.texto(e.str("sub", "")) : "";
        String kicker = e.cru.has("kicker") ? AmHud.up(AmHud.texto(e.str("kicker", ""))) : "";
        // The check runs on the resolved and upper-cased text, so a key that resolves to nothing
        // is skipped too.
        if (chaveTxt.isEmpty()) return true;

        // The event's own cor comes first, then the client state nt.ato.cor; corHex falls back to
        // 0x8FD8FF.
        int cor = NsHudCineCalc.corHex(e.cru.has("cor") ? e.str("cor", "")
                : AmCliente.estadoTexto("nt.ato.cor"), 0x8FD8FF);

        switch (peso) {
            // nome gets the raw chave id as well, since it derives a voice id from it.
            case NOME -> nome(g, gw, gh, top, o, k, chaveTxt, sub, e.str("chave", ""));
            case INFO -> info(g, gw, gh, top, o, k, chaveTxt, sub, cor);
            // Every weight other than NOME and INFO is drawn as a centred title, with VIRADA
            // switching on the larger, tinted variant.
            default -> titulo(g, gw, gh, top, o, k, chaveTxt, sub, kicker, cor, peso == NsHudCineCalc.Peso.VIRADA);
        }
        return true;
    }

    /**
     * Lowers the scale in 0.5 steps until the title fits largMax, never below 1. Example: a target
     * of 4 that is too wide at 4 but fits at 3.5 returns 3.5; a target of 0.8 returns 1.
     */
    static float cabe(String txt, float escalaAlvo, float largMax) {
        float e = escalaAlvo;
        while (e > 1f && AmHud.larguraTitulo(txt, e) > largMax) e -= 0.5f;
        return Math.max(1f, e);
    }

    static void titulo(GuiGraphics g, float gw, float gh, float top, double oit,
                       NsHudCineCalc.Cartao k, String chave, String sub, String kicker, int cor, boolean virada) {
        float bandaH = gh - 2f * top;
        // Screen width / 120 (or / 95 for virada), rounded to the nearest 0.5, minimum 2.5. With
        // gw=480: 4.0 normally, and virada gives 480/95≈5.05, so round(10.1)/2 = 5.0.
        float escala = Math.max(2.5f, Math.round((gw / (virada ? 95f : 120f)) * 2f) / 2f);
        escala = cabe(chave, escala, gw * 0.86f);
        float largura = AmHud.larguraTitulo(chave, escala);
        float altura = AmHud.alturaTitulo(escala);
        float cx = gw / 2f;
        // Centre height is top plus the band height times the weight's floor fraction, nudged
        // vertically by desl.
        float y = (float) (top + bandaH * NsHudCineCalc.andarY(virada
                ? NsHudCineCalc.Peso.VIRADA : NsHudCineCalc.Peso.TITULO) + k.desl());
        float txtY = y - altura / 2f;

        AmDesenho.brilhoRadial(g, cx, y, largura * 0.75f + 30f, altura * 2.2f + 18f,
                AmDesenho.argb(SOMBRA, 0.55 * oit));
        if (virada) {
            // Extra tinted glow for virada: strength 0.16·oit·(0.5+0.5·e^(−2·brilho)), full at
            // brilho 0 and falling toward half as brilho grows.
            AmDesenho.brilhoRadial(g, cx, y, largura * 0.62f + 20f, altura * 1.6f + 10f,
                    AmDesenho.argb(cor, 0.16 * oit * (0.5 + 0.5 * Math.exp(-k.brilho() * 2.0))));
        }
        // A negative onda means no ring. As onda goes from 0 to 1 the ring's radius grows from 10
        // to 10+0.42·gw, its line thins from 3.75 to 0.75 and it fades out.
        if (k.onda() >= 0) {
            double r = 10 + k.onda() * gw * 0.42;
            AmDesenho.arco(g, cx, y, (float) r, (float) (3.0 * (1 - k.onda()) + 0.75),
                    0, Math.PI * 2, AmDesenho.argb(NsHudCalc.clara(cor, 0.4), oit * (1 - k.onda()) * 0.8));
        }

        if (!kicker.isEmpty()) {
            rotulo(g, kicker, cx, txtY - 14f, cor, oit * k.sub(), 1.6f, true);
        }

        // Push, translate to (cx,y), scale by soco, then translate back, so the punch scales the
        // title about its own centre. The finally pop keeps the pose stack balanced even if
        // drawing throws.
        g.m_280168_().m_85836_();
        try {
            g.m_280168_().m_252880_(cx, y, 0f);
            g.m_280168_().m_85841_((float) k.soco(), (float) k.soco(), 1f);
            g.m_280168_().m_252880_(-cx, -y, 0f);
            AmHud.titulo(g, chave, cx - largura / 2f, txtY, escala, 0xFFFFFF,
                    virada ? NsHudCalc.clara(cor, 0.35) : 0xCFEFFF, cor, oit,
                    Math.max(0.002, k.revela()), 0.0, k.brilho(), 0xFFFFFF);
        } finally {
            g.m_280168_().m_85849_();
        }

        // Underline spans at least 120 px (or the title plus 40) times linha. It is built from two
        // gradients that meet in white at the centre, with a diamond on top, and is skipped while
        // under 1 px.
        float lLinha = (float) (Math.max(largura + 40f, 120f) * k.linha());
        float ly = txtY + altura + 5f;
        if (lLinha > 1f) {
            AmDesenho.gradienteH(g, cx - lLinha / 2f, ly, lLinha / 2f, 1f,
                    AmDesenho.argb(cor, 0.0), AmDesenho.argb(0xFFFFFF, 0.85 * oit));
            AmDesenho.gradienteH(g, cx, ly, lLinha / 2f, 1f,
                    AmDesenho.argb(0xFFFFFF, 0.85 * oit), AmDesenho.argb(cor, 0.0));
            AmDesenho.losango(g, cx, ly + 0.5f, 2.2f, AmDesenho.argb(cor, oit), 0f);
        }
        if (!sub.isEmpty()) {
            rotulo(g, AmHud.up(sub), cx, ly + 7f,
                    NsHudCalc.clara(cor, 0.45), oit * k.sub(), 1.2f, true);
        }
    }

    static void nome(GuiGraphics g, float gw, float gh, float top, double oit,
                     NsHudCineCalc.Cartao k, String chave, String sub, String quemId) {
        String bare = quemId;
        // Keeps only what follows the last dot, e.g. "x.y.rei" becomes "rei", to use as the voice
        // id for colour lookup.
        int dot = quemId.lastIndexOf('.');
        if (dot >= 0) bare = quemId.substring(dot + 1);
        int cor = corDaVoz(bare, 0x8FD8FF);

        float bandaH = gh - 2f * top;
        // Scale is gw/100 rounded to 0.5, minimum 3, fitted to 58% of the width.
        float escala = Math.max(3f, Math.round((gw / 100f) * 2f) / 2f);
        escala = cabe(chave, escala, gw * 0.58f);
        float largura = AmHud.larguraTitulo(chave, escala);
        float altura = AmHud.alturaTitulo(escala);
        // Name cards are left-aligned at 7.5% of the width and slide horizontally by desl, where
        // titles move vertically.
        float x = (float) (gw * 0.075 + k.desl());
        float y = (float) (top + bandaH * NsHudCineCalc.andarY(NsHudCineCalc.Peso.NOME));
        float txtY = y - altura / 2f;

        AmDesenho.brilhoRadial(g, x + largura * 0.45f, y, largura * 0.8f + 30f, altura * 2.2f + 16f,
                AmDesenho.argb(SOMBRA, 0.5 * oit));
        // The side bar's bottom stays fixed while its height grows to altura+22 as linha goes from
        // 0 to 1, so it extends upward.
        float c = (float) ((altura + 22f) * k.linha());
        AmDesenho.retangulo(g, x - 9f, y + altura / 2f + 4f - c, 2f, c, AmDesenho.argb(cor, oit));
        AmDesenho.brilhoRadial(g, x - 8f, y, 6f, altura, AmDesenho.argb(cor, 0.25 * oit));

        if (!sub.isEmpty()) {
            rotulo(g, AmHud.up(sub), x, txtY - 13f,
                    NsHudCalc.clara(cor, 0.35), oit * k.sub(), 1.4f, false);
        }
        AmHud.titulo(g, chave, x, txtY, escala, 0xFFFFFF,
                NsHudCalc.clara(cor, 0.55), cor, oit,
                Math.max(0.002, k.revela()), 0.0, k.brilho(), 0xFFFFFF);

        AmDesenho.gradienteH(g, x - 9f, txtY + altura + 4f, (float) ((largura + 30f) * k.linha()),
                1.5f, AmDesenho.argb(cor, oit), AmDesenho.argb(cor, 0.0));
    }

    static void info(GuiGraphics g, float gw, float gh, float top, double o,
                     NsHudCineCalc.Cartao k, String chave, String sub, int cor) {
        float bandaH = gh - 2f * top;
        // Smallest card scale: gw/260 rounded to 0.5, minimum 1.5, fitted to 80% of the width.
        float escala = Math.max(1.5f, Math.round((gw / 260f) * 2f) / 2f);
        escala = cabe(chave, escala, gw * 0.8f);
        float largura = AmHud.larguraTitulo(chave, escala);
        float alturaTit = AmHud.alturaTitulo(escala);
        float cx = gw / 2f;
        float txtY = (float) (top + bandaH * NsHudCineCalc.andarY(NsHudCineCalc.Peso.INFO)
                - alturaTit / 2f + k.desl());

        // The plaque fits the wider of title and subtitle plus 46 px padding; its height adds 12
        // px, or 23 px with a subtitle.
        float larg = Math.max(largura, sub.isEmpty() ? 0f : AmHud.larg(sub)) + 46f;
        // The inner placa call builds the style passed to the outer one, which draws it.
        AmHud.placa(g, cx - larg / 2f, txtY - 6f, larg, alturaTit + (sub.isEmpty() ? 12 : 23),
                AmHud.placa(7f, AmDesenho.argb(0x06101C, 0.78), AmDesenho.argb(cor, 0.45),
                        cor, k.linha(), k.linha(), null, k.brilho(),
                        AmDesenho.argb(0xFFFFFF, 0.12), o));

        AmHud.titulo(g, chave, cx - largura / 2f, txtY, escala, 0xFFFFFF,
                NsHudCalc.clara(cor, 0.5), cor, o,
                Math.max(0.002, k.revela()), 0.0, k.brilho(), 0xFFFFFF);
        if (!sub.isEmpty()) {
            AmHud.txt(g, sub, cx - AmHud.larg(sub) / 2f, txtY + alturaTit + 3f, 0xDCEBFA,
                    o * k.sub(), 1.0f);
        }
    }

    /**
     * Letter-spaced label drawn one character at a time. Centred labels start at cx − total/2 and
     * get 26 px fading rules 6 px out on both sides; otherwise cx is the left edge.
     */
    static void rotulo(GuiGraphics g, String texto, float cx, float y, int cor, double alfa,
                       float espacamento, boolean centrado) {
        if (texto.isEmpty() || alfa < 0.01) return;
        double total = NsHudCineCalc.largEspacada(texto, espacamento, AmHud::larg);
        float x = centrado ? (float) (cx - total / 2.0) : cx;
        for (int i = 0; i < texto.length(); i++) {
            String c = texto.substring(i, i + 1);
            AmHud.txt(g, c, x, y, cor, alfa, 1.0f);
            x += AmHud.larg(c) + espacamento;
        }
        if (centrado) {
            float trecho = 26f;
            AmDesenho.gradienteH(g, (float) (cx - total / 2.0 - 6 - trecho), y + 4f, trecho, 0.75f,
                    AmDesenho.argb(cor, 0.0), AmDesenho.argb(cor, 0.8 * alfa));
            AmDesenho.gradienteH(g, (float) (cx + total / 2.0 + 6), y + 4f, trecho, 0.75f,
                    AmDesenho.argb(cor, 0.8 * alfa), AmDesenho.argb(cor, 0.0));
        }
    }

    /**
     * Colour from the profile's voice map; an unknown id or any failure while reading the profile
     * gives padrao.
     */
    static int corDaVoz(String idVoz, int padrao) {
        try {
            Integer c = AmCliente.perfil().vozes.get(idVoz);
            return c == null ? padrao : c;
        } catch (RuntimeException | LinkageError ignorada) {
            return padrao;
        }
    }

    public static boolean ehVozGrande(AmCliente.EvAtivo ev) {
        return ligada() && NsHudCineCalc.vozDeVilao(ev.e().str("quem", ""));
    }

    /**
     * Only the youngest villain line among vivas (smallest age) is drawn, so a newer line replaces
     * an older one.
     */
    public static void vozes(GuiGraphics g, float gw, float gh, float top, double oit,
                             List<AmCliente.EvAtivo> vivas) {
        if (!ligada()) return;
        AmCliente.EvAtivo ev = null;
        for (AmCliente.EvAtivo a : vivas) {
            if (NsHudCineCalc.vozDeVilao(a.e().str("quem", ""))
                    && (ev == null || a.idade() < ev.idade())) ev = a;
        }
        if (ev == null) return;
        AmShow.Evento e = ev.e();
        String quem = e.str("quem", "rei");
        String chave = AmHud.texto(e.str("chave", ""));
        if (chave.isEmpty()) return;
        // A villain line with no positive duration is timed as 3.5 seconds, and the voice timing
        // also takes the character count.
        double dur = e.dur > 0 ? e.dur : 3.5;
        NsHudCineCalc.Voz k = NsHudCineCalc.voz(ev.idade(), dur, chave.length());
        double o = k.alfa() * oit;
        if (o < 0.01) return;

        int cor = corDaVoz(quem, 0x8FD8FF);
        double peso = NsHudCineCalc.pesoDaVoz(quem);

        float bandaH = gh - 2f * top;
        // Base scale is gw/250 times the voice's weight, rounded to 0.5, minimum 1.5. With gw=500
        // and weight 1.5 it is 3.0, giving the candidates {3.0, 2.5, 2.0}.
        float escala0 = (float) Math.max(1.5, Math.round((gw / 250.0) * peso * 2.0) / 2.0);
        double[] escalas = {escala0, Math.max(1.0, escala0 - 0.5), Math.max(1f, escala0 - 1f)};
        // encaixa receives 74% of the width, 2 and the candidate scales, plus a measurer mapping a
        // scale index to text width. It returns the chosen index and the wrapped lines.
        NsHudCineCalc.Encaixe e2 = NsHudCineCalc.encaixa(chave, gw * 0.74f, 2, escalas,
                i -> txt -> AmHud.larguraTitulo(txt, (float) escalas[i]));
        float escala = (float) escalas[e2.escala()];
        float lin = AmHud.alturaTitulo(escala) + 3f;
        float alturaBloco = lin * e2.linhas().size();

        // suaviza a subida da legenda conforme o tempo entre quadros
        long agora = System.nanoTime();
        // Seconds since the last frame, capped at 0.25. The first frame uses 1.0, and since min(1,
        // 6·1)=1 sobeK jumps straight to its target.
        double dt = sobeNs == 0 ? 1.0 : Math.min(0.25, (agora - sobeNs) / 1e9);
        sobeNs = agora;
        NsHudCineCalc.Foco foco = foco();
        double alvoSobe = foco.vozSobe() ? 1 : 0;
        // Exponential approach: at 60 fps, dt≈0.0167 moves sobeK about 10% of the remaining gap
        // each frame.
        sobeK += (alvoSobe - sobeK) * Math.min(1.0, 6 * dt);
        float y = (float) (top + bandaH * (0.665 - 0.145 * sobeK) + k.desl());
        float topTxt = y - alturaBloco / 2f;

        float larguraMax = 0f;
        for (String l : e2.linhas()) larguraMax = Math.max(larguraMax, AmHud.larguraTitulo(l, escala));
        AmDesenho.brilhoRadial(g, gw / 2f, y, larguraMax * 0.72f + 34f, alturaBloco * 1.5f + 20f,
                AmDesenho.argb(SOMBRA, 0.6 * o));
        AmDesenho.brilhoRadial(g, gw / 2f, y, larguraMax * 0.55f + 20f, alturaBloco * 0.9f + 10f,
                AmDesenho.argb(cor, 0.07 * o));

        // Speaker label from the key natal.ab.nome.<quem>; it is omitted when it resolves empty,
        // and it fades in over the first 0.35 s.
        String rotulo = AmHud.up(AmHud.texto("natal.ab.nome." + quem));
        if (!rotulo.isEmpty()) {
            rotulo(g, rotulo, gw / 2f, topTxt - 12f,
                    cor, o * NsHudCineCalc.ss(ev.idade() / 0.35), 1.6f, true);
        }

        int n = e2.linhas().size();
        for (int i = 0; i < n; i++) {
            String l = e2.linhas().get(i);
            float lw = AmHud.larguraTitulo(l, escala);
            double revela = NsHudCineCalc.clamp(k.revela() * n - i, 0, 1);
            if (revela <= 0.002) continue;
            AmHud.titulo(g, l, gw / 2f - lw / 2f, topTxt + i * lin, escala, 0xFFFFFF,
                    NsHudCalc.clara(cor, 0.45), cor, o, revela, 0.0, k.brilho() - i * 0.25, 0xFFFFFF);
        }
    }

    /**
     * With the HUD off the same list comes back. Otherwise a new list leaves out the villain lines
     * that vozes draws.
     */
    public static List<AmCliente.EvAtivo> semVilao(List<AmCliente.EvAtivo> lista) {
        if (!ligada()) return lista;
        List<AmCliente.EvAtivo> r = new ArrayList<>(lista.size());
        for (AmCliente.EvAtivo ev : lista) {
            if (!NsHudCineCalc.vozDeVilao(ev.e().str("quem", ""))) r.add(ev);
        }
        return r;
    }

    /**
     * Callout state: start time, whether the current key is shown, and the last key seen.
     */
    static long chamadaNs;
    static boolean chamadaVista;
    static String chamadaChave = "";
    /**
     * Starts true, so the first visible call records a time.
     */
    static boolean estavaOculto = true;
    static long visivelNs;

    /**
     * Records when the HUD goes from hidden to visible; the moment is used to treat a callout key
     * appearing soon after as a repeat.
     */
    static void visibilidade(boolean visivel) {
        if (visivel && estavaOculto) visivelNs = System.nanoTime();
        estavaOculto = !visivel;
    }

    static double chamada(GuiGraphics g, float gw, float gh, float top, String chave,
                          String texto, double objRestante, double oit, int cor) {
        if (!ligada() || texto.isEmpty()) return objRestante;
        long agora = System.nanoTime();
        // Whether to show is decided once per new key and then kept for every later frame with
        // that key.
        if (!chave.equals(chamadaChave)) {
            chamadaChave = chave;
            // A key that changes within 1.2 s of the HUD becoming visible counts as a repeat.
            boolean repetido = agora - visivelNs < 1_200_000_000L;
            // Shown when under 4 of the objective remains or it is a repeat, and only with oit
            // above 0.3 and foco allowing a callout.
            chamadaVista = (objRestante < 4.0 || repetido)
                    && oit > 0.3 && foco().chamadaPode();
            chamadaNs = agora;
        }
        if (!chamadaVista) return objRestante;

        double idade = (agora - chamadaNs) / 1e9;
        NsHudCineCalc.Chamada k = NsHudCineCalc.chamada(idade);
        if (k.alfa() > 0.01) {
            float h = gh - 2f * top;
            float escala = Math.max(2f, Math.round((gw / 210f) * 2f) / 2f);
            escala = cabe(texto, escala, gw * 0.82f);
            float largura = AmHud.larguraTitulo(texto, escala);
            float altura = AmHud.alturaTitulo(escala);
            float cx = gw / 2f;
            float midY = top + h * 0.30f;
            // destino no canto superior esquerdo
            float destX = 8f + largura * 0.45f * 0.5f + 17f;
            float destY = top + 15f;
            // As voa goes from 0 to 1, the callout flies from the centre at 30% of the band height
            // toward the top-left point.
            float x = (float) (cx + (destX - cx) * k.voa());
            float y = (float) (midY + (destY - midY) * k.voa());
            double o = k.alfa() * oit;

            AmDesenho.brilhoRadial(g, x, y, largura * 0.7f + 24f, altura * 2.4f + 14f,
                    AmDesenho.argb(SOMBRA, 0.5 * o));

            g.m_280168_().m_85836_();
            try {
                g.m_280168_().m_252880_(x, y, 0f);
                g.m_280168_().m_85841_((float) k.escala(), (float) k.escala(), 1f);
                g.m_280168_().m_252880_(-x, -y, 0f);

                String rotObj = AmHud.up(AmHud.texto("natal.ab.n2d.hud.objetivo"));
                // The objective label fades out as the callout flies, multiplied by 1 − voa.
                rotulo(g, rotObj, x, y - altura / 2f - 13f, cor, o * (1 - k.voa()), 1.6f, true);

                AmHud.titulo(g, texto, x - largura / 2f, y - altura / 2f, escala, 0xFFFFFF,
                        NsHudCalc.clara(cor, 0.5), cor, o,
                        Math.max(0.002, k.revela()), 0.0, -1.0, 0);
            } finally {
                g.m_280168_().m_85849_();
            }
        }
        // Returns the smaller of the calc's idadeDaFaixa value and objRestante; hidden callouts
        // return objRestante unchanged.
        return Math.min(NsHudCineCalc.idadeDaFaixa(idade, true), objRestante);
    }

    /**
     * Countdown weight is 1.0 when the HUD is off or foco throws a RuntimeException.
     */
    static double pesoDaContagem() {
        if (!ligada()) return 1.0;
        try {
            return foco().contagemPeso();
        } catch (RuntimeException ignorada) {
            return 1.0;
        }
    }
}
