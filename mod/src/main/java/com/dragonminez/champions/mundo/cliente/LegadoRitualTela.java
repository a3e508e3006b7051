/*
 * Draws a two-step rebirth ritual for the Legado stage and sends the request once the seal button
 * has been held long enough. Step 1 builds three columns from the legado JSON in MundoCliente:
 * what is lost, what is kept and what is gained, with cancel and continue buttons. Step 2 shows a
 * bar that fills while the left button is held. Each render rebuilds the list of click targets
 * that the mouse handlers read, so a click is tested against the last frame drawn. A full bar
 * sends one renascer request; the registered listener then closes the screen on an ok reply, or
 * drops back to step 1 with a message, and an 8 s wait with no reply does the same.
 */
package com.dragonminez.champions.mundo.cliente;

import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.common.numeric.ExactNumberFormatter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Ritual do Legado, em duas etapas: a despedida nomeada do que se perde, inteira e sem rolagem,
 * e, depois, o selo que se sela segurando o botão até a barra encher.
 */
@OnlyIn(Dist.CLIENT)
public class LegadoRitualTela extends Screen {

    /**
     * Virtual canvas size; all drawing and hit tests use these coordinates and are scaled to fit
     * the window.
     */
    private static final int VW = 640, VH = 360;
    /**
     * Screen reopened by m_7379_ when the ritual is cancelled.
     */
    private final Screen volta;
    /**
     * Kept as one instance because OUVINTES.remove compares by equals, and a fresh method
     * reference would not match the one that was registered.
     */
    private final Runnable ouvinte = this::mudou;
    /** 1 = despedida nomeada; 2 = segurar o selo. */
    private int passo = 1;
    /** System.currentTimeMillis() desde quando o botão de selar está preso (0 = solto). */
    private long segurandoDesde;
    /**
     * True from sending the request until a reply or the timeout; while it is true, pressing or
     * releasing no longer changes segurandoDesde and the back button is disabled.
     */
    private boolean enviado;
    private long enviadoEm;
    private long abertoEm = System.currentTimeMillis();
    /**
     * Message shown in step 1 after a refusal or a timeout; continuing to step 2 clears it.
     */
    private Component erro;

    /**
     * Scale and offsets are recomputed on every render and reused by vx/vy when a click arrives.
     */
    private float esc = 1f, ox, oy;
    /**
     * Half-open rectangle in virtual coordinates: a target at x=31 with w=120 covers 31 up to but
     * not including 151.
     */
    private record Alvo(String id, int x, int y, int w, int h) {
        boolean em(double mx, double my) { return mx >= x && my >= y && mx < x + w && my < y + h; }
    }
    /**
     * Rebuilt on every frame, so only what was drawn last can be clicked.
     */
    private final List<Alvo> alvos = new ArrayList<>();
    private String hover;

    public LegadoRitualTela(Screen volta) {
        super(Component.m_237115_("mundo.ritual.titulo"));
        this.volta = volta;
    }

    @Override
    protected void m_7856_() {
        MundoCliente.ouvir(ouvinte);
        // Drops any legado reply already stored, so a leftover answer cannot be taken as the
        // answer to this screen's request.
        MundoCliente.limparResposta();
    }

    @Override
    public void m_7861_() { MundoCliente.pararDeOuvir(ouvinte); }

    @Override
    public boolean m_7043_() { return false; }

    // ===== status do servidor =====

    private void mudou() {
        JsonObject r = MundoCliente.resposta();
        // Runs after every MundoCliente receive of any kind; it ignores stale replies (resposta()
        // returns null after 6 s), replies that arrive when nothing was sent, and replies for
        // other actions.
        if (r == null || !enviado || !"renascer".equals(MundoTela.str(r, "acao"))) return;
        String cod = MundoTela.str(r, "codigo");
        // Consumes the reply so later broadcasts from other data types do not handle it again.
        MundoCliente.limparResposta();
        // Success closes the screen completely instead of returning to volta.
        if ("ok".equals(cod)) { Minecraft.m_91087_().m_91152_(null); return; }
        // recusa: volta ao passo 1 com o motivo na cara, e o selo SOLTO (segurar de novo, deliberado)
        enviado = false; segurandoDesde = 0; passo = 1;
        // Codes with the prefix "ocupado:" share one key, e.g. "ocupado:x" gives
        // mundo.ritual.erro.ocupado; an unlisted code such as "abc" falls back to
        // mundo.ritual.erro.erro.
        String k = cod.startsWith("ocupado:") ? "ocupado" : cod;
        erro = MundoPincel.t("mundo.ritual.erro." + switch (k) {
            case "inelegivel", "ocupado", "skript", "desligado" -> k; default -> "erro"; });
    }

    // ===== coordenadas =====

    private double vx(double mx) { return (mx - ox) / esc; }
    /**
     * Inverse of the translate and scale in render: with esc 2 and oy 20, a screen y of 120 maps
     * to a virtual y of 50.
     */
    private double vy(double my) { return (my - oy) / esc; }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float parcial) {
        esc = Math.min((float) this.f_96543_ / VW, (float) this.f_96544_ / VH);
        // Scales of 1 or more are floored to whole numbers: 1600x900 gives min(2.5, 2.5) = 2,
        // which leaves margins; scales below 1 stay fractional.
        if (esc >= 1f) esc = (float) Math.floor(esc);
        // Centres the canvas: width 1600 at esc 2 gives ox = (1600 - 1280) / 2 = 160.
        ox = (this.f_96543_ - VW * esc) / 2f;
        oy = (this.f_96544_ - VH * esc) / 2f;
        g.m_280024_(0, 0, this.f_96543_, this.f_96544_, 0xF00A0D14, 0xFA06080C);
        // Pushes the pose; it is popped at the end of render so the scale does not leak into other
        // drawing.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(ox, oy, 0);
        g.m_280168_().m_85841_(esc, esc, 1f);
        // The mouse is converted to virtual space so that the hover tests in botao match the drawn
        // rectangles.
        int mx = (int) vx(mouseX), my = (int) vy(mouseY);
        alvos.clear();

        JsonObject l = MundoCliente.legado();
        // Current stage; both steps describe stage est+1.
        int est = MundoTela.num(l, "estagio");
        // Opening progress over 420 ms, passed through suave and used for the fade and slide in
        // step 1.
        float abre = MundoPincel.suave((System.currentTimeMillis() - abertoEm) / 420f);

        if (passo == 1) passo1(g, l, est, mx, my, abre);
        else passo2(g, l, est, mx, my);

        hover = null;
        // If targets overlap, the last one added wins the hover.
        for (Alvo a : alvos) if (a.em(mx, my)) hover = a.id;
        g.m_280168_().m_85849_();
    }

    // ===== passo 1: a despedida nomeada, inteira na página =====

    private void passo1(GuiGraphics g, JsonObject l, int est, int mx, int my, float abre) {
        MundoPincel.halo(g, 320, 30, 120, 0xFFF2C46B, 0.35f);
        ChampionsTitleText.titleCentered(g, MundoPincel.t("mundo.ritual.titulo"), 320, 18, 0xFFF2C46B,
                abre, 2f, 0xFFF2C46B);
        MundoPincel.escreveC(g, f_96547_, MundoPincel.t("mundo.ritual.passo1", MundoPincel.romano(est),
                MundoPincel.romano(est + 1)), 320, 44, 0xFF8C9DAC, false);

        // o que se PERDE: cada atributo em uma linha só, sem rolagem
        JsonObject pe = l.has("perde") ? l.getAsJsonObject("perde") : new JsonObject();
        List<Component> perde = new ArrayList<>();
        List<Component> mantem = new ArrayList<>();
        List<Component> ganha = new ArrayList<>();
        perde.add(MundoPincel.t("mundo.ritual.perde.atributos"));
        if (pe.has("atributos")) for (JsonElement e : pe.getAsJsonArray("atributos")) {
            JsonObject a = e.getAsJsonObject();
            // Each attribute line starts with two spaces, and coluna draws such lines indented in
            // grey. The values are shortened by curto.
            perde.add(MundoPincel.c("  " + Component.m_237115_("mundo.legado.buff."
                    + a.get("id").getAsString().toLowerCase(Locale.ROOT)).getString()
                    + "  " + curto(a.get("de").getAsString()) + "  >  " + curto(a.get("para").getAsString())));
        }
        perde.add(MundoPincel.t("mundo.ritual.perde.tp", curto(MundoTela.str(pe, "tp"))));
        perde.add(MundoPincel.t("mundo.ritual.perde.sagas", MundoTela.num(pe, "sagasFeitas"),
                MundoTela.num(pe, "sagasTotal")));
        // The kept list is fixed here and does not come from the server.
        for (String k : new String[] { "zeni", "formas", "ultimates", "maestria", "marcos", "identidade", "cosmeticos" })
            mantem.add(MundoPincel.t("mundo.ritual.mantem." + k));
        // o que se GANHA, baseado no estágio novo (efic[est+1] × passo)
        JsonArray efic = l.has("efic") ? l.getAsJsonArray("efic") : new JsonArray();
        // Efficiency = passo × efic[est+1] / 100, e.g. passo 10 and efic 150 give 15. It shows "?"
        // when the array has no entry for the next stage.
        String ef = est + 1 < efic.size()
                ? MundoTela.fmt(MundoTela.dbl(l, "passo") * efic.get(est + 1).getAsDouble() / 100) : "?";
        ganha.add(MundoPincel.t("mundo.ritual.ganha.trilha", MundoPincel.romano(est + 1), ef));
        if (MundoTela.bool(l, "tituloProx")) ganha.add(MundoPincel.t("mundo.ritual.ganha.titulo", MundoPincel.romano(est + 1)));
        ganha.add(MundoPincel.t("mundo.ritual.ganha.selo"));
        ganha.add(MundoPincel.t("mundo.ritual.ganha.sagas"));

        // Columns are 186 wide at x 31, 227 and 423, which leaves a 10 px gap (31 + 186 + 10 =
        // 227).
        coluna(g, 31, MundoPincel.t("mundo.ritual.perde"), 0xFFEB9B7D, perde,
                MundoPincel.t("mundo.ritual.perde.aviso"), abre);
        coluna(g, 227, MundoPincel.t("mundo.ritual.mantem"), 0xFF8EDB8C, mantem, null, abre);
        coluna(g, 423, MundoPincel.t("mundo.ritual.ganha"), 0xFFF2C46B, ganha, null, abre);

        if (erro != null) MundoPincel.escreveC(g, f_96547_, erro, 320, 296, 0xFFEB9B7D, false);
        botao(g, "cancelar", 31, 306, 120, 22, MundoPincel.t("mundo.ritual.cancelar"), 0xFF8C9DAC, true, 0f, mx, my);
        // Continue is enabled only when legado "pode" is true; a disabled button registers no
        // target, so it cannot be clicked.
        botao(g, "continuar", 489, 306, 120, 22, MundoPincel.t("mundo.ritual.continuar"), 0xFFF2C46B,
                MundoTela.bool(l, "pode"), 0.8f, mx, my);
    }

    private void coluna(GuiGraphics g, int x, Component titulo, int cor, List<Component> linhas,
            Component rodape, float abre) {
        // Slides the panel down by up to 10 px while it opens: abre 0 gives y 74, abre 1 gives y
        // 64.
        int y = 64 + Math.round((1f - abre) * 10);
        ChampionsMenuTheme.panel(g, x, y, 186, 220, cor, abre);
        g.m_280509_(x + 1, y, x + 185, y + 2, MundoPincel.a(cor, 0.8f * abre));
        MundoPincel.escreveC(g, f_96547_, titulo, x + 93, y + 10, cor, true);
        int ly = y + 30;
        for (Component c : linhas) {
            // A sub-line gets no bullet and a 13 px step instead of 18.
            boolean sub = c.getString().startsWith("  ");
            if (!sub) MundoPincel.plate(g, x + 8, ly + 2, 3, 3, 1, cor);
            g.m_280614_(f_96547_, MundoPincel.caber(f_96547_, c, 166), x + (sub ? 20 : 16), ly,
                    sub ? 0xFF8C9DAC : 0xFFE4EDF3, false);
            ly += sub ? 13 : 18;
        }
        if (rodape != null)
            g.m_280614_(f_96547_, MundoPincel.caber(f_96547_, rodape, 170), x + 10, y + 204,
                    MundoPincel.a(0xFFEB9B7D, 0.9f), false);
    }

    // ===== passo 2: o selo, segurado =====

    private void passo2(GuiGraphics g, JsonObject l, int est, int mx, int my) {
        int novo = est + 1;
        int cor = MundoPincel.est(novo);
        float cx = 320, cy = 120, raio = 46;
        MundoPincel.halo(g, cx, 140, 150, cor, 0.45f);
        ChampionsMenuTheme.panel(g, 140, 40, 360, 280, cor, 1f);
        MundoPincel.escreveC(g, f_96547_, MundoPincel.t("mundo.ritual.passo2"), 320, 52, 0xFF8C9DAC, false);

        // Hold time in seconds from the server, 2 by default, and never below 0.5.
        double segurar = Math.max(0.5, l.has("segurar") ? l.get("segurar").getAsDouble() : 2.0);
        // Progress is 0 while the button is released; with segurar 2, holding for 1500 ms gives
        // 0.75, capped at 1.
        float prog = segurandoDesde == 0 ? 0 : (float) Math.min(1.0,
                (System.currentTimeMillis() - segurandoDesde) / (segurar * 1000.0));

        // o pulso que acelera com o progresso
        float bate = (float) (0.5 + 0.5 * Math.sin(System.currentTimeMillis() / (220.0 - prog * 120)));
        // The pulse divisor goes from 220 at prog 0 down to 100 at prog 1, so the ring beats
        // faster as the bar fills.
        MundoPincel.anel(g, cx, cy, raio + 2 * bate * prog,
                MundoPincel.a(cor, 0.45f + 0.4f * prog));
        MundoPincel.anel(g, cx, cy, raio + 6 + 4 * prog, MundoPincel.a(cor, 0.18f + 0.3f * prog));

        MundoPincel.selo(g, f_96547_, 320, 120, 26, novo, MundoPincel.romano(novo));
        ChampionsTitleText.titleCentered(g, MundoPincel.t("mundo.legado.titulo", MundoPincel.romano(novo)),
                320, 180, cor, 1f, 2f, cor);

        MundoPincel.escreveC(g, f_96547_, MundoPincel.t("mundo.ritual.frase1"), 320, 206, 0xFFE4EDF3, false);
        MundoPincel.escreveC(g, f_96547_, MundoPincel.t("mundo.ritual.frase2"), 320, 218, 0xFF8C9DAC, false);

        // a barra que enche — e o botão de selar
        int bx = 200, by = 244, bw = 240, bh = 26;
        MundoPincel.halo(g, bx + bw * prog, by + bh / 2f, 24, cor, 0.2f + 0.7f * prog);
        MundoPincel.plate(g, bx, by, bw, bh, 5, 0xED253A49);
        // Fill width inside the 1 px border: prog 0.5 gives round(238 × 0.5) = 119.
        int fw = Math.round((bw - 2) * prog);
        if (fw > 0) {
            MundoPincel.plate(g, bx + 1, by + 1, fw, bh - 2, 4, MundoPincel.a(cor, 0.78f));
            g.m_280509_(bx + 3, by + 1, bx + 1 + fw, by + 2, MundoPincel.a(0x00FFFFFF, 0.35f));
        }
        MundoPincel.escreveC(g, f_96547_, enviado ? MundoPincel.t("mundo.ritual.selando")
                : MundoPincel.t("mundo.ritual.segure"), bx + bw / 2, by + 9, 0xFFE4EDF3, true);
        // The whole bar is the hold target; pressing it starts the timer in the click handler.
        alvos.add(new Alvo("segurar", bx, by, bw, bh));
        MundoPincel.escreveC(g, f_96547_, MundoPincel.t("mundo.ritual.dica2"), 320, 284, 0xFF8C9DAC, false);
        botao(g, "voltar", 280, 298, 80, 16, MundoPincel.t("mundo.ritual.voltar"), 0xFF8C9DAC, !enviado, 0f, mx, my);

        // 100%: pede o renascimento ao servidor
        if (prog >= 1f && !enviado) {
            // The flag is set before sending, so the following frames at prog 1 do not send again.
            enviado = true; enviadoEm = System.currentTimeMillis();
            MundoTela.som(1.35f, 0.8f);
            MundoCliente.enviar("legado", "renascer", "");
        }
        // o servidor demorou além do razoável: solta o selo e diz
        if (enviado && System.currentTimeMillis() - enviadoEm > 8000) {
            // After 8000 ms with no reply, the seal is released and the screen goes back to step 1
            // with the generic error.
            enviado = false; segurandoDesde = 0;
            erro = MundoPincel.t("mundo.ritual.erro.erro"); passo = 1;
        }
    }

    private void botao(GuiGraphics g, String id, int x, int y, int w, int h, Component rotulo,
            int acento, boolean ativo, float brilho, int mx, int my) {
        // Only an active button shows hover.
        boolean hov = ativo && mx >= x && my >= y && mx < x + w && my < y + h;
        if (ativo && brilho > 0)
            MundoPincel.halo(g, x + w / 2f, y + h / 2f, w * 0.55f, acento, 0.4f * brilho);
        ChampionsMenuTheme.button(g, x, y, w, h, hov ? 1f : 0f, ativo && brilho > 0, ativo, acento);
        Component r = MundoPincel.caber(f_96547_, rotulo, w - 6);
        // Centres the possibly shortened label within the button width.
        int tx = x + (w - f_96547_.m_92852_(r)) / 2;
        if (!ativo) MundoPincel.cadeado(g, tx - 12, y + (h - 10) / 2, 0xFF56636F);
        g.m_280614_(f_96547_, r, tx, y + (h - 8) / 2, ativo ? 0xFFE4EDF3 : 0xFF56636F, ativo);
        // Only active buttons become click targets.
        if (ativo) alvos.add(new Alvo(id, x, y, w, h));
    }

    /** Números grandes encurtados pra caber na coluna. */
    private static String curto(String n) {
        // A null or empty value is shown as "0".
        if (n == null || n.isEmpty()) return "0";
        try {
            return ExactNumberFormatter.compact(new BigInteger(n));
        } catch (RuntimeException | LinkageError e) {
            // Text that is not an integer, e.g. "1.5", makes the BigInteger parse throw and lands
            // here; text longer than 12 characters is cut to 12 plus an ellipsis.
            return n.length() > 12 ? n.substring(0, 12) + "…" : n;
        }
    }

    // ===== entrada =====

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only the left button is handled; other buttons fall through unconsumed.
        if (button != 0) return false;
        double mx = vx(mouseX), my = vy(mouseY);
        // Tests the targets of the last render; the first hit consumes the click.
        for (Alvo a : alvos) {
            if (!a.em(mx, my)) continue;
            switch (a.id) {
                case "cancelar" -> { MundoTela.som(0.8f, 0.5f); this.m_7379_(); }
                case "continuar" -> { MundoTela.som(1.1f, 0.6f); passo = 2; erro = null; }
                // Going back also releases any hold in progress.
                case "voltar" -> { MundoTela.som(0.8f, 0.5f); passo = 1; segurandoDesde = 0; }
                // Pressing again while holding restarts the timer from zero.
                case "segurar" -> { if (!enviado) segurandoDesde = System.currentTimeMillis(); }
                default -> { }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Once the request is sent, release leaves the timer alone, so the bar stays full while
        // the reply is awaited.
        if (button == 0 && !enviado) segurandoDesde = 0; // soltou antes de completar: cancela o selo
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public void m_7379_() { Minecraft.m_91087_().m_91152_(volta); }

    /**
     * Sets step 2 directly, with the same effect as the continue button but without the sound.
     */
    public void auditIrPasso2() { passo = 2; erro = null; }

    /**
     * Starts the hold timer as a press on the bar would, whatever step is showing; only step 2
     * reads it.
     */
    public void auditSegurar() {
        if (!enviado) segurandoDesde = System.currentTimeMillis();
    }
}
