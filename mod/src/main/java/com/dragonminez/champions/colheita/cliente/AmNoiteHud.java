/*
 * Client HUD for the timed attack windows "palma", "meianoite" and "elo" during the "furia" block.
 * It keeps per-window counts pushed by the server, records the local player's attack-key press
 * once per window and block, and draws the prompt plate, result plates and small banners on an
 * overlay registered above all others. Server "janela" messages reach CONTAS through janela(). Key
 * and mouse presses flow through aperto(), which stores the press time in APERTOS, reports it to
 * the server and plays a sound. desenhar() runs on each overlay render, reads both maps through
 * contaServidor, plateia and meuAperto, and limpar() resets all of this shared state.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.client.gui.hud.TabListGate;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AmNoiteHud {

    private AmNoiteHud() {}

    /**
     * Only these window ids are counted, pressed or drawn; every other "janela" id is ignored in
     * janela(), aperto() and desenhar().
     */
    static final Set<String> IDS = Set.of("palma", "meianoite", "elo");

    // Per window id: {server count, audience size, finished flag}
    static final Map<String, int[]> CONTAS = new ConcurrentHashMap<>();

    // Local presses, keyed by "id@blockMs", storing the block time of the press
    static final Map<String, Double> APERTOS = new HashMap<>();

    static void registrar() {
        // Hooks janela() to server "janela" messages; must run before counts can arrive, otherwise
        // contaServidor falls back to the V4 state snapshot.
        AmV4Cliente.ouvir("janela", AmNoiteHud::janela);
    }

    static void limpar() {
        // Clearing participaEstado as well forces participaPresente() to repeat its class lookup
        // on the next frame.
        CONTAS.clear();
        APERTOS.clear();
        participaEstado = -1;
    }

    static void janela(JsonObject o) {
        try {
            // An id missing from the message becomes "", which is not in IDS, so the message is
            // dropped.
            String id = o.has("id") ? o.get("id").getAsString() : "";
            if (!IDS.contains(id)) return;
            int n = o.has("n") ? o.get("n").getAsInt() : 0;
            int pl = o.has("plateia") ? o.get("plateia").getAsInt() : 0;
            boolean fim = o.has("fase") && "fim".equals(o.get("fase").getAsString());
            int[] c = CONTAS.computeIfAbsent(id, k -> new int[]{0, 0, 0});
            // An "abre" phase restarts the count and finished flag, so a reopened window does not
            // inherit the previous run's totals.
            if ("abre".equals(o.has("fase") ? o.get("fase").getAsString() : "")) {
                c[0] = 0;
                c[2] = 0;
            }
            // The count only rises: a late or reordered message with a smaller n cannot lower it.
            c[0] = Math.max(c[0], n);
            // A missing or zero audience keeps the last known size, so plateia() falls back to 80
            // only until a positive value arrives.
            if (pl > 0) c[1] = pl;
            if (fim) c[2] = 1;
        } catch (RuntimeException ignored) {}
    }

    /**
     * Returns the live count from CONTAS, else the "n" of the matching entry in the V4 state's
     * "janelas" array, else -1; callers clamp -1 to 0 before drawing.
     */
    static int contaServidor(String id) {
        int[] c = CONTAS.get(id);
        // An entry created with zeros still wins here, so once any message for an id is seen the
        // snapshot is no longer consulted.
        if (c != null) return c[0];
        try {
            var v4 = AmV4Cliente.estadoV4();
            if (v4 != null && v4.has("janelas")) {
                for (var e : v4.getAsJsonArray("janelas")) {
                    var j = e.getAsJsonObject();
                    if (id.equals(j.get("id").getAsString())) return j.get("n").getAsInt();
                }
            }
        } catch (RuntimeException ignored) {}
        return -1;
    }

    static int plateia(String id) {
        int[] c = CONTAS.get(id);
        // Example: no entry or c[1] == 0 gives 80, so the 40% mark on the bar sits at 32.
        return (c != null && c[1] > 0) ? c[1] : 80;
    }

    static double meuAperto(String id) {
        // The key includes the current block start, so a press from an earlier run of the block
        // reads as NaN (not pressed).
        Double v = APERTOS.get(id + "@" + AmCliente.blocoMs());
        return v == null ? Double.NaN : v;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void mouse(InputEvent.MouseButton.Pre e) {
        // Only action value 1 is handled; other actions for the same button or key do nothing.
        if (e.getAction() != 1) return;
        aperto(InputConstants.Type.MOUSE.m_84895_(e.getButton()));
    }

    @SubscribeEvent
    public static void tecla(InputEvent.Key e) {
        if (e.getAction() != 1) return;
        aperto(InputConstants.m_84827_(e.getKey(), e.getScanCode()));
    }

    /**
     * Called for every mouse button and key; only a press matching the attack key mapping while a
     * "janela" event is under 0.15 s old registers.
     */
    static void aperto(InputConstants.Key k) {
        var mc = Minecraft.m_91087_();
        // Presses are ignored while those client objects are null or another screen is open.
        if (mc.f_91066_ == null || mc.f_91074_ == null || mc.f_91080_ != null) return;
        try {
            if (!AmCliente.ativo() || !mc.f_91066_.f_92096_.isActiveAndMatches(k)) return;
            for (var ev : AmCliente.eventos("janela", 0.15)) {
                String id = ev.e().str("id", "");
                if (!IDS.contains(id)) continue;
                // A missing "verbo" counts as "ataque"; windows with any other verb take no press
                // here.
                if (!"ataque".equals(ev.e().str("verbo", "ataque"))) continue;
                String ch = id + "@" + AmCliente.blocoMs();
                // One press per window per block: a repeated press finds the key already stored
                // and sends nothing.
                if (APERTOS.containsKey(ch)) continue;
                APERTOS.put(ch, AmCliente.tBloco());
                // Message type 3 carries the window id and the press time in whole milliseconds.
                AmV4Cliente.mandar(3, id, Math.round(AmCliente.agoraMsD()));
                AmSom.agora("dragonminez:amanhecer_impacto_quadro", 0.3f, 1.0f);
            }
        } catch (RuntimeException | LinkageError ignored) {}
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Camada {
        private Camada() {}

        @SubscribeEvent
        public static void camadasAmNoiteHud(RegisterGuiOverlaysEvent e) {
            // Registering the overlay is what makes desenhar() run each frame under the
            // "amanhecer_noite" name.
            e.registerAboveAll("amanhecer_noite", AmNoiteHud::desenhar);
        }
    }

    // -1 = not checked yet, 0 = absent, 1 = present
    static int participaEstado = -1;

    /**
     * Failure counter for desenhar(); only every 400th failure, starting with the first, is
     * logged.
     */
    static int avisos;

    // This HUD stays hidden when AmParticipaHud is available
    static boolean participaPresente() {
        if (participaEstado < 0) {
            try {
                // The class is looked up without initialising it, and the result is cached in
                // participaEstado so the lookup happens at most once between limpar() calls.
                Class.forName(AmNoiteHud.class.getPackageName() + ".AmParticipaHud", false,
                        AmNoiteHud.class.getClassLoader());
                participaEstado = 1;
            } catch (ClassNotFoundException | LinkageError e) {
                participaEstado = 0;
            }
        }
        return participaEstado == 1;
    }

    /**
     * Draw order matters: active windows take the centre slot, results only appear when no window
     * is live, and banners are faded out while a window is shown.
     */
    public static void desenhar(ForgeGui gui, GuiGraphics g, float pt, int sw, int sh) {
        try {
            if (!AmNoite.LIGADO) return;
            if (participaPresente()) return;
            if (!AmCliente.ativo() || !"furia".equals(AmCliente.bloco())) return;
            var mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
            try {
                if (TabListGate.hidesHud()) return;
            } catch (RuntimeException | LinkageError ignored) {}

            float GW = sw;
            float GH = sh;
            double lb = clamp(AmCliente.curva("pos.letterbox", 0), 0, 1);
            // Letterbox height from the aspect ratio r = GH / GW: max(0, (r - 0.41841…) / r * 0.5)
            // * lb * GH; for 1920×1080 with lb = 1, r = 0.5625 gives about 0.128 * 1080 ≈ 138 px.
            float barra = (float) (Math.max(0, (GH / GW - 0.41841004184100417) / (GH / GW) * 0.5) * lb * GH);

            // esm is a shared opacity factor: "pos.preto" at 1 leaves 20%, AmPuxao can scale it
            // further, and a recent "impacto" event cuts it to 15%.
            double esm = 1.0 - clamp(AmCliente.curva("pos.preto", 0), 0, 1) * 0.8;
            try {
                esm *= AmPuxao.hudFator();
            } catch (RuntimeException | LinkageError ignored) {}
            if (!AmCliente.eventos("impacto", 0.25).isEmpty()) esm *= 0.15;

            // Any "cartao" event under 0.1 s old hides the whole HUD for that frame.
            if (!AmCliente.eventos("cartao", 0.1).isEmpty()) return;

            boolean janela = false;
            for (var ev : AmCliente.eventos("janela", 0.4)) {
                String id = ev.e().str("id", "");
                if (!IDS.contains(id)) continue;
                janelaAtaque(g, ev.e(), ev.idade(), GW, GH, barra, esm);
                janela = true;
            }

            if (!janela) resultados(g, GW, GH, barra, esm);
            // While a window is drawn the banners get zero opacity, keeping the centre area for
            // the prompt.
            selos(g, GW, GH, barra, esm * (janela ? 0 : 1));
        } catch (RuntimeException f) {
            if (avisos++ % 400 == 0) AmCliente.LOG.warn("[Amanhecer/noite] HUD failed: {}", f.toString());
        }
    }

    static double clamp(double v, double a, double b) {
        return v < a ? a : (v > b ? b : v);
    }

    /**
     * Smoothstep on [0,1]; for example ss(0.5) = 0.5, and inputs outside the range clamp to 0 or
     * 1.
     */
    static double ss(double u) {
        u = clamp(u, 0, 1);
        return u * u * (3 - 2 * u);
    }

    /**
     * Cubic ease-out; eout(0.5) = 1 - 0.125 = 0.875, so movement is mostly done by halfway.
     */
    static double eout(double u) {
        u = clamp(u, 0, 1);
        return 1 - (1 - u) * (1 - u) * (1 - u);
    }

    static float yPlaca(float GH, float barra) {
        // Plate centre sits at 84% of height unless the bottom letterbox pushes it up; GH 1080
        // with barra 138 gives min(907.2, 906) = 906.
        return Math.min(GH * 0.84f, GH - barra - 36.0f);
    }

    static void janelaAtaque(GuiGraphics g, AmShow.Evento e, double idade,
                             float GW, float GH, float barra, double esm) {
        double dur = e.dur;
        // The plate stays "fica" seconds (default 0.06) past the event duration before its fade
        // ends.
        double fim = dur + e.num("fica", 0.06);
        double anelT = e.num("anel", e.t + dur) - e.t;
        // Fades in over 0.10 s and out over the last 0.16 s before fim; with dur 1.0 and idade
        // 0.05, a = min(0.5, 1) * esm.
        double a = Math.min(ss(idade / 0.10), ss((fim - idade) / 0.16)) * esm;
        if (a <= 0.003) return;

        String id = e.str("id", "");
        int n = Math.max(0, contaServidor(id));
        int plateia = plateia(id);
        double meu = meuAperto(id);
        double tb = AmCliente.tBloco();
        // With no press, desde is 9 s so bate is effectively 0; right after a press bate is 1, and
        // after 0.1 s about e^-1.1 ≈ 0.33.
        double desde = Double.isNaN(meu) ? 9.0 : (tb - meu);
        double bate = Math.exp(-desde * 11.0);

        String T = AmCombateHud.up(AmCombateHud.texto(e.str("chave", "am.noite.salva.olho")));
        // Title scale follows width, at least 2; GW 480 gives round(2.4) = 2.
        float esc = Math.max(2, Math.round(GW / 200f));
        float th = AmCombateHud.alturaTitulo(esc);
        float tw = AmCombateHud.larguraTitulo(T, esc);
        float kw = 22;
        float gap = 16;
        // Total row width is title, a 16 px gap and a 22 px key slot, centred on cx.
        float tot = tw + gap + kw;
        float cx = GW / 2f;
        float cy = yPlaca(GH, barra);
        float x0 = cx - tot / 2f;
        float y0 = cy - th / 2f;

        double ent = eout(idade / 0.16);
        // z starts at 1.30 at idade 0 and settles to 1.0 as ent reaches 1, plus up to 0.03 from
        // bate; it is applied as the x and y factor about (cx, cy + 6).
        float z = (float) (1.0 + 0.30 * (1 - ent) + 0.03 * bate);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy + 6f, 0);
        g.m_280168_().m_85841_(z, z, 1f);
        g.m_280168_().m_252880_(-cx, -(cy + 6f), 0);

        AmCombateHud.placa(g, x0 - 14f, y0 - 7f, tot + 28f, th + 26f, 7f,
                AmDesenho.argb(0x0E0604, 0.72), AmDesenho.argb(0xFFBE5A, 0.6),
                0xEBC568, ent, eout(idade / 0.12), (idade - 0.14) / 0.70, 0, a);
        AmCombateHud.titulo(g, T, x0, y0 - 1f, esc,
                0xFFF6D8, 0xFFB347,
                0xFF8A2A, a, 1.0, 0, -1.0, 0);

        // u runs 0→1 over the ring time (at least 0.05 s); the radius shrinks from 25 to 10 and
        // the arc sweep empties, turning blue once the player has pressed.
        double u = clamp(idade / Math.max(0.05, anelT), 0.0, 1.0);
        float R = (float) (10 + 15 * (1 - u));
        float kx = x0 + tw + gap + kw / 2f;
        int corAnel = Double.isNaN(meu) ? 0xFFB347 : 0x94CFE2;
        AmDesenho.arco(g, kx, cy, R, 1.5f, -Math.PI / 2, 2 * Math.PI * (1 - u),
                AmDesenho.argb(corAnel, a));
        AmDesenho.arco(g, kx, cy, R, 0.75f, 0, 2 * Math.PI, AmDesenho.argb(corAnel, a * 0.30));
        // Expanding pulse ring after a press, drawn while bate > 0.05, i.e. for about 0.27 s.
        if (bate > 0.05)
            AmDesenho.arco(g, kx, cy, (float) (9 + desde * 60), 1.2f, 0, 2 * Math.PI,
                    AmDesenho.argb(0xFFE39A, a * bate * 0.8));
        String[] tk = AmCombateHud.teclaAtaque();
        float tkw = AmCombateHud.larguraTecla(tk);
        AmCombateHud.tecla(g, tk, kx - tkw / 2f, cy, a, bate, Double.isNaN(meu) ? 0.0 : 1.0);

        float mx = x0 - 6;
        // Bar is 14 px narrower than the row to leave room for the count label at its right.
        float mw = tot + 12 - 26;
        float my = y0 + th + 5;
        float mh = 5;
        // Fill is n / plateia clamped to 1; with plateia 80 and n 40 the bar is half full and
        // turns gold, since 40 ≥ 32, the 40% marker drawn at mk.
        float f = (float) clamp(n / (double) plateia, 0, 1);
        float mk = mx + mw * 0.4f;
        AmDesenho.retangulo(g, mx, my, mw, mh, AmDesenho.argb(0x000000, 0.62 * a));
        if (f > 0.005)
            AmDesenho.retangulo(g, mx, my, mw * f, mh,
                    AmDesenho.argb(n >= plateia * 0.4 ? 0xFFD36A : 0x7FE8FF, a));
        AmDesenho.retangulo(g, mk - 0.5f, my - 1f, 1, mh + 2f, AmDesenho.argb(0xEBC568, a));
        AmCombateHud.txt(g, "\u00D7" + n, mx + mw + 5, my - 2f,
                (n >= plateia * 0.4 ? 0xFFD36A : 0xFFFFFF), a, 1.0f);

        if (!Double.isNaN(meu)) {
            String v = AmCombateHud.up(AmCombateHud.texto("am.noite.voce_entrou"));
            // The "you joined" line slides down 4 px and fades in over 0.22 s after the press.
            double kv = eout(desde / 0.22);
            AmCombateHud.txt(g, v, cx - AmCombateHud.larg(v) / 2f,
                    (float) (y0 - 19 + (1 - kv) * 4), 0x94CFE2, a * kv, 1.0f);
        } else {
            // Before a press, an optional hint key from the event fades in over 0.20 s instead.
            String dica = e.str("dica", "");
            if (!dica.isEmpty()) {
                String v = AmCombateHud.up(AmCombateHud.texto(dica));
                AmCombateHud.txt(g, v, cx - AmCombateHud.larg(v) / 2f, y0 - 19, 0xFFE39A,
                        a * ss(idade / 0.20), 1.0f);
            }
        }
        // Closes the pose state opened above so later overlays are not scaled.
        g.m_280168_().m_85849_();
    }

    /**
     * Scans the "furia" block's "noite_salva" events and shows each result for 1.25 s, starting
     * 0.42 s after its "chega" time; events without "chega" or "res" are skipped.
     */
    static void resultados(GuiGraphics g, float GW, float GH, float barra, double esm) {
        AmShow S = AmShow.get();
        AmShow.Bloco B = S == null ? null : S.bloco("furia");
        if (B == null) return;
        double t = AmCliente.tBloco();
        for (var e : B.eventos) {
            if (!"noite_salva".equals(e.tipo)) continue;
            double ch = e.num("chega", Double.NaN);
            double id = t - (ch + 0.42);
            if (Double.isNaN(ch) || id < 0 || id > 1.25) continue;
            String res = e.str("res", "");
            if (res.isEmpty()) continue;
            // Fades in over 0.12 s and out over the final 0.25 s; the count under the title uses
            // the event's own window id, with -1 shown as 0.
            double a = Math.min(ss(id / 0.12), ss((1.25 - id) / 0.25)) * esm;
            if (a <= 0.003) continue;
            String T = AmCombateHud.up(AmCombateHud.texto(res));
            String N = AmCombateHud.up(AmCombateHud.textoF("am.cb.resultado",
                    Math.max(0, contaServidor(e.str("id", "")))));
            float esc = Math.max(2, Math.round(GW / 240f));
            float th = AmCombateHud.alturaTitulo(esc);
            float tw = AmCombateHud.larguraTitulo(T, esc);
            float cx = GW / 2f;
            float cy = yPlaca(GH, barra);
            // Pop scale starts at 1.28 and decays; at id = 0.1 it is 1 + 0.28 * e^-0.9 ≈ 1.11.
            float pop = (float) (1.0 + 0.28 * Math.exp(-id * 9.0));
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx, cy, 0);
            g.m_280168_().m_85841_(pop, pop, 1f);
            g.m_280168_().m_252880_(-cx, -cy, 0);
            AmCombateHud.placa(g, cx - tw / 2f - 14f, cy - th / 2f - 6f, tw + 28f, th + 22f, 7f,
                    AmDesenho.argb(0x100804, 0.70), AmDesenho.argb(0xFFD36A, 0.55),
                    0xFFD36A, 1.0, 1.0, id / 0.60, 0, a);
            AmCombateHud.titulo(g, T, cx - tw / 2f, cy - th / 2f - 1f, esc,
                    0xFFF6D8, 0xFFD36A,
                    0xFF8A2A, a, 1.0, 0, -1.0, 0);
            AmCombateHud.txt(g, N, cx - AmCombateHud.larg(N) / 2f, cy + th / 2f + 3f,
                    0xFFD36A, a, 1.0f);
            g.m_280168_().m_85849_();
        }
    }

    /**
     * Draws three banner kinds from recent events: top-centre seals, right-side personal notes and
     * a bottom result plate, each faded by its own duration.
     */
    static void selos(GuiGraphics g, float GW, float GH, float barra, double esm) {
        double parado = clamp(AmCliente.curva("pos.parado", 0), 0, 1);
        for (var ev : AmCliente.eventos("hud_selo", 3.0)) {
            String ch = ev.e().str("chave", "");
            if (!ch.startsWith("am.noite.")) continue;
            double d = ev.e().dur > 0 ? ev.e().dur : 2.4;
            double id = ev.idade();
            // Default seal duration is 2.4 s; fade in over 0.20 s and out over the last 0.35 s.
            double a = Math.min(ss(id / 0.20), ss((d - id) / 0.35)) * esm;
            if (a <= 0.003) continue;
            String st = AmCombateHud.texto(ch);
            float w = AmCombateHud.larg(st);
            float y = barra + 14;
            float ww = w + 34;
            AmDesenho.retangulo(g, GW / 2f - ww / 2f, y - 4, ww, 15,
                    AmDesenho.argb(0x0A0610, 0.60 * a));
            AmDesenho.retangulo(g, GW / 2f - ww / 2f, y - 4, ww, 1,
                    AmDesenho.argb(0xEBC568, 0.45 * a));
            AmDesenho.retangulo(g, GW / 2f - ww / 2f, y + 10, ww, 1,
                    AmDesenho.argb(0xEBC568, 0.45 * a));
            AmCombateHud.txt(g, st, GW / 2f - w / 2f, y,
                    parado > 0.5 ? 0xB9B2C4 : 0xFFD27A, a, 1.0f);
        }
        for (var ev : AmCliente.eventos("hud_pessoal", 3.0)) {
            String ch = ev.e().str("chave", "");
            // The key suffix maps ".2" to "meianoite" and ".3" to "elo"; any other suffix is
            // skipped.
            String janela = ch.endsWith(".2") ? "meianoite" : ch.endsWith(".3") ? "elo" : null;
            if (!ch.startsWith("am.noite.chama") || janela == null) continue;
            // Personal notes appear only for windows this player pressed during the current block.
            if (Double.isNaN(meuAperto(janela))) continue;
            double d = ev.e().dur > 0 ? ev.e().dur : 2.2;
            double id = ev.idade();
            double a = Math.min(ss(id / 0.20), ss((d - id) / 0.35)) * esm;
            String st = AmCombateHud.texto(ch);
            float w = AmCombateHud.larg(st);
            float x = GW - w - 22;
            float y = GH * 0.24f;
            AmDesenho.retangulo(g, x - 8, y - 5, w + 18, 17, AmDesenho.argb(0x0A0610, 0.62 * a));
            AmDesenho.retangulo(g, x - 8, y - 5, 2, 17, AmDesenho.argb(0xFFD27A, a));
            AmCombateHud.txt(g, st, x, y, 0xFFE6A8, a, 1.0f);
        }
        for (var ev : AmCliente.eventos("hud_resultado", 2.0)) {
            String ch = ev.e().str("chave", "");
            // Only the "am.noite.res.puxaram" result is drawn here, 56 px above the bottom
            // letterbox, with a default of 1.05 s.
            if (!"am.noite.res.puxaram".equals(ch)) continue;
            double d = ev.e().dur > 0 ? ev.e().dur : 1.05;
            double id = ev.idade();
            double a = Math.min(ss(id / 0.20), ss((d - id) / 0.35)) * esm;
            if (a <= 0.003) continue;
            String st = AmCombateHud.up(AmCombateHud.texto(ch));
            float esc = Math.max(2, Math.round(GW / 200f));
            float th = AmCombateHud.alturaTitulo(esc);
            float tw = AmCombateHud.larguraTitulo(st, esc);
            float cx = GW / 2f;
            float cy = GH - barra - 56;
            float pop = (float) (1.0 + 0.28 * Math.exp(-id * 9.0));
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx, cy, 0);
            g.m_280168_().m_85841_(pop, pop, 1f);
            g.m_280168_().m_252880_(-cx, -cy, 0);
            AmCombateHud.placa(g, cx - tw / 2f - 12f, cy - th / 2f - 6f, tw + 24f, th + 12f, 7f,
                    AmDesenho.argb(0x100804, 0.70), AmDesenho.argb(0xFFD36A, 0.60),
                    0xFFD36A, 1.0, 1.0, id / 0.60, 0, a);
            AmCombateHud.titulo(g, st, cx - tw / 2f, cy - th / 2f, esc,
                    0xFFF6D8, 0xFFD36A,
                    0xFF8A2A, a, 1.0, 0, -1.0, 0);
            g.m_280168_().m_85849_();
        }
    }
}
