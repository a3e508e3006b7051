/*
 * Draws the live event's overlay on the client each frame, above all other overlays. It reads the
 * current script and timeline sample, then paints up to four zones: a top card, meter, countdown
 * or channel banner; a bottom key prompt; a subtitle; and a right-side personal counter. A title
 * card is also shown during the portal arrival window. The HUD part of the script JSON is parsed
 * once into an Hr cache tied to the script instance. Server state snapshots are folded into one
 * shared Sim per frame, which also records when values rise so meters and counters can flash.
 * Drawing goes through small helpers that emit coloured quads and scaled text in a themed font set
 * at the start of each frame, and panel positions come from EvHudLayout, shifted by the overlay
 * packer.
 */
package com.dragonminez.champions.eventoaovivo.cliente;

import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.EventoHudLugar;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.eventoaovivo.comum.EvCenarios;
import com.dragonminez.champions.eventoaovivo.comum.EvHudLayout;
import com.dragonminez.champions.eventoaovivo.comum.EvMotor;
import com.dragonminez.champions.eventoaovivo.comum.EvRoteiro;
import com.dragonminez.champions.eventoaovivo.rede.EvPacotes;
import com.dragonminez.champions.transformation.motor.TfBase;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.util.KeyBinds;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Listens on the mod bus and only on the client, so registrar runs during overlay registration and
 * nowhere on a server.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class EvHud {
    private EvHud() {}

    @SubscribeEvent
    public static void registrar(RegisterGuiOverlaysEvent event) {
        // The overlay id is evento_hud; desenhar then receives the gui, graphics, partial tick and
        // screen width and height on every frame.
        event.registerAboveAll("evento_hud", EvHud::desenhar);
    }

    /**
     * Palette as 24-bit RGB without alpha; argb adds the alpha byte at draw time, so any top byte
     * written here would be dropped.
     */
    static final int GOLD = 0xEBC568;
    static final int CYAN = 0x94CFE2;
    static final int TEXT = 0xE4EDF3;
    static final int MUTED = 0x8C9DAC;
    static final int FUNDO = 0x101B27;
    static final int ALMA = 0x7FE8D8;
    static final int SANGUE = 0xE0475A;
    static final int DOCE = 0xFF7FC0;
    static final int OSSO = 0xE8E0D0;
    static final int VERDE = 0x9DFF5A;
    static final int OURO = 0xFFD27A;
    static final int BRANCO = 0xFFFFFF;
    static final int TINTA_TECLA = 0x131F2A;
    /**
     * Not final: building an Hr for a script with an "acento" entry overwrites it, and every later
     * draw uses that accent until another script changes it again.
     */
    static int ACAO = 0xFF8A2A;

    /**
     * Prefix for translation keys; H narrows it to the HUD keys that L looks up.
     */
    static final String PRE = "evento_ao_vivo.halloween_2026.";
    static final String H = PRE + "hud.";

    /**
     * Parsed view of the script's "HUD" object. It is built once per script instance by hr(), and
     * the draw code indexes its arrays by the zone index the timeline supplies.
     */
    static final class Hr {
        final EvRoteiro R;
        final JsonObject zonas, escalas;
        final JsonArray cartoes, metros, prompts, legendas, pessoal;
        final double trocaEntra, jogoDe, jogoSobe;
        final int dimensoes;
        Hr(EvRoteiro roteiro) {
            this.R = roteiro;
            // A script without HUD gets an empty object here, which leaves every array empty and
            // every number at its default.
            JsonObject hud = roteiro.raiz.has("HUD") ? roteiro.raiz.getAsJsonObject("HUD") : new JsonObject();
            // Gson returns null for a missing member, so zonas can be null; desenhar and
            // chegadaDoPortal both stop early in that case.
            this.zonas = hud.getAsJsonObject("zonas");
            this.escalas = hud.has("escalas") ? hud.getAsJsonObject("escalas") : new JsonObject();
            this.cartoes = arr(hud, "cartoes");
            this.metros = arr(hud, "metros");
            this.prompts = arr(hud, "prompts");
            this.legendas = arr(hud, "legendas");
            this.pessoal = arr(hud, "pessoal");
            // Entry duration of a zone swap, used by anima and the portal fade; it is 0.25 s when
            // "troca" or its "entra" is absent.
            this.trocaEntra = hud.has("troca") ? num(hud.getAsJsonObject("troca"), "entra", 0.25) : 0.25;
            // Only an object counts; without it jogoDe stays positive infinity, so the comparison
            // in desenhar never starts the push.
            JsonObject je = hud.has("hudDoJogo") && hud.get("hudDoJogo").isJsonObject()
                    ? hud.getAsJsonObject("hudDoJogo") : null;
            this.jogoDe = je != null ? num(je, "de", Double.POSITIVE_INFINITY) : Double.POSITIVE_INFINITY;
            this.jogoSobe = je != null ? num(je, "sobe", 0) : 0;
            if (hud.has("acento")) {
                // Drops the first character of the string and parses the rest as hex; a non-string
                // value or a bad number throws here and ACAO keeps its current value.
                try { ACAO = Integer.parseInt(hud.get("acento").getAsString().substring(1), 16); }
                catch (RuntimeException ignored) {}
            }
            // Counts the cards whose tipo is "mundo"; carimbo draws one diamond per such card.
            int d = 0;
            for (var e : this.cartoes) if ("mundo".equals(str(e.getAsJsonObject(), "tipo"))) d++;
            this.dimensoes = d;
        }

        /**
         * Returns {upper, lower} bounds for text scale; cabe and zonaBase clamp into that range. A
         * type with no entry gets {1, 1}, which fixes the scale at 1. An entry must hold at least
         * two numbers.
         */
        double[] escala(String tipo) {
            if (tipo == null || !this.escalas.has(tipo)) return new double[]{1, 1};
            JsonArray a = this.escalas.getAsJsonArray(tipo);
            return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble()};
        }
    }

    /**
     * A missing or non-array member becomes a fresh empty array, so loops are fine; indexing it
     * with get still throws, and desenhar catches that.
     */
    static JsonArray arr(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    /**
     * Returns the default for null objects, missing keys, JSON null, objects and arrays; a string
     * primitive is passed to getAsDouble and must parse as a number.
     */
    static double num(JsonObject o, String k, double dflt) {
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsDouble() : dflt;
    }

    /**
     * Missing key or JSON null gives null; a number primitive comes back as its text.
     */
    static String str(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    /**
     * True for a boolean true or for any non-zero number primitive; missing, null, false and 0 all
     * give false, so JSON flags may be written either as booleans or as 1/0.
     */
    static boolean sim(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsJsonPrimitive().isBoolean()
                ? o.get(k).getAsBoolean()
                : o != null && o.has(k) && o.get(k).isJsonPrimitive()
                && o.get(k).getAsJsonPrimitive().isNumber() && o.get(k).getAsDouble() != 0;
    }

    /**
     * Single cached parse; it is replaced whenever a different EvRoteiro instance arrives,
     * compared by reference and not by content.
     */
    private static Hr hr;

    /**
     * Rebuilding also reapplies the script's accent colour to ACAO.
     */
    static Hr hr(EvRoteiro roteiro) {
        if (hr == null || hr.R != roteiro) hr = new Hr(roteiro);
        return hr;
    }

    /**
     * A null key skips translation and returns the Portuguese fallback, or "" when that is null
     * too; otherwise the current Language is asked for chave with that fallback passed along.
     */
    static String L(String chave, String pt) {
        return chave == null ? (pt == null ? "" : pt)
                : Language.m_128107_().m_118919_(chave, pt == null ? "" : pt);
    }

    /**
     * Plain text replacement, not String.format: every %s gets the same value, and any other %
     * sign in a translation stays untouched.
     */
    static String fmt(String modelo, String valor) {
        return modelo.replace("%s", valor);
    }

    /**
     * Starts as the default style; desenhar sets the theme font on it every frame. comp applies it
     * to all text, so measured widths match drawn text.
     */
    private static Style estilo = Style.f_131099_;
    private static Font fonte;

    static Component comp(String s) {
        return Component.m_237113_(s).m_130948_(estilo);
    }

    /**
     * Needs fonte, which desenhar assigns before any drawing; the result is the pixel width of the
     * styled text times the scale.
     */
    static double larg(String s, double escala) {
        return fonte.m_92852_(comp(s)) * escala;
    }

    static double larg(String s) {
        return larg(s, 1);
    }

    /**
     * Alpha is clamped to 0..1 and rounded to a byte, and the colour's own top byte is masked off.
     * Example: hex 0xEBC568 with alfa 0.5 gives round(127.5) = 128, so the result is 0x80EBC568.
     */
    static int argb(int hex, double alfa) {
        return ((int) Math.round(TfBase.clamp(alfa, 0, 1) * 255.0)) << 24 | (hex & 0xFFFFFF);
    }

    /**
     * Writes the four corners in the order given, all in one packed colour. A fully transparent
     * colour writes nothing. Callers list corners going around the shape so the quad is not
     * twisted.
     */
    static void quad(GuiGraphics g, float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy,
                     int argb) {
        if ((argb >>> 24) == 0) return;
        VertexConsumer buf = g.m_280091_().m_6299_(RenderType.m_285907_());
        Matrix4f mtx = g.m_280168_().m_85850_().m_252922_();
        buf.m_252986_(mtx, ax, ay, 0).m_193479_(argb).m_5752_();
        buf.m_252986_(mtx, bx, by, 0).m_193479_(argb).m_5752_();
        buf.m_252986_(mtx, cx, cy, 0).m_193479_(argb).m_5752_();
        buf.m_252986_(mtx, dx, dy, 0).m_193479_(argb).m_5752_();
    }

    /**
     * Zero or negative width or height draws nothing, which is what lets animated widths such as
     * (w - 12) * e start at zero. Corners go top-left, bottom-left, bottom-right, top-right.
     */
    static void rect(GuiGraphics g, double x, double y, double w, double h, int argb) {
        if (w <= 0 || h <= 0) return;
        quad(g, (float) x, (float) y, (float) x, (float) (y + h), (float) (x + w), (float) (y + h),
                (float) (x + w), (float) y, argb);
    }

    /**
     * Plate with the top-left and bottom-right corners cut diagonally by r, and the other two
     * corners square. The top and bottom strips are trapezoids and the middle is a rect.
     */
    static void placa(GuiGraphics g, double x, double y, double w, double h, double r, int argb) {
        if (w <= 0 || h <= 0) return;
        // r is kept within 0..min(w, h)/2 so the cut strips cannot overlap. Example: w 100, h 6, r
        // 4 gives r = 3, and the middle rect then has height 0 and is skipped.
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        float fx = (float) x, fy = (float) y, fr = (float) r, r2 = (float) (x + w);
        float b = (float) (y + h);
        quad(g, fx + fr, fy, fx, fy + fr, r2, fy + fr, r2, fy, argb);
        rect(g, x, y + r, w, h - 2 * r, argb);
        quad(g, fx, b - fr, fx, b, r2 - fr, b, r2, b - fr, argb);
    }

    /**
     * Dark plate at 94% of alfa with three accent lines that grow with the eased trilho: a faint
     * top line, a left edge line starting 6 px down, and a brighter top segment at most 26 px
     * long. Example: h = 30 lets the left line reach min(26, 24) - 6 = 18 px.
     */
    static void painel(GuiGraphics g, double x, double y, double w, double h, int tom, double alfa, double trilho) {
        if (alfa <= 0 || w <= 0 || h <= 0) return;
        placa(g, x, y, w, h, 4, argb(FUNDO, 0.94 * alfa));
        double e = TfBase.ease(TfBase.clamp(trilho, 0, 1));
        rect(g, x + 8, y, (w - 12) * e, 1, argb(tom, 0.24 * alfa));
        rect(g, x, y + 6, 1, (Math.min(h - 4, 24) - 6) * e, argb(tom, 0.6 * alfa));
        rect(g, x + 5, y, (Math.min(w - 5, 31) - 5) * e, 1, argb(tom, 0.72 * alfa));
    }

    /**
     * Diamond centred on (cx, cy) with half-diagonal r, drawn as a single quad.
     */
    static void losango(GuiGraphics g, double cx, double cy, double r, int argb) {
        float fx = (float) cx, fy = (float) cy, fr = (float) r;
        quad(g, fx, fy - fr, fx - fr, fy, fx, fy + fr, fx + fr, fy, argb);
    }

    /**
     * Ring made of 40 quad segments between radii r - esp/2 and r + esp/2; each segment spans 9
     * degrees.
     */
    static void anel(GuiGraphics g, double cx, double cy, double r, double esp, int argb) {
        int n = 40;
        for (int i = 0; i < n; i++) {
            double a1 = i * 2 * Math.PI / n, a2 = (i + 1) * 2 * Math.PI / n;
            double r1 = r - esp / 2, r2 = r + esp / 2;
            quad(g, (float) (cx + Math.cos(a1) * r2), (float) (cy + Math.sin(a1) * r2),
                    (float) (cx + Math.cos(a1) * r1), (float) (cy + Math.sin(a1) * r1),
                    (float) (cx + Math.cos(a2) * r1), (float) (cy + Math.sin(a2) * r1),
                    (float) (cx + Math.cos(a2) * r2), (float) (cy + Math.sin(a2) * r2), argb);
        }
    }

    /**
     * Radial glow made of 32 wedges. Each wedge is a quad whose first and last vertex are both the
     * centre, at full alpha, with the rim at zero alpha, so it fades outward. Near-zero alpha
     * skips all the work.
     */
    static void brilho(GuiGraphics g, double cx, double cy, double r, int tom, double alfa) {
        if (alfa <= 0.003) return;
        VertexConsumer buf = g.m_280091_().m_6299_(RenderType.m_285907_());
        Matrix4f mtx = g.m_280168_().m_85850_().m_252922_();
        int centro = argb(tom, alfa), borda = argb(tom, 0);
        int n = 32;
        for (int i = 0; i < n; i++) {
            double a1 = i * 2 * Math.PI / n, a2 = (i + 1) * 2 * Math.PI / n;
            buf.m_252986_(mtx, (float) cx, (float) cy, 0).m_193479_(centro).m_5752_();
            buf.m_252986_(mtx, (float) (cx + Math.cos(a1) * r), (float) (cy + Math.sin(a1) * r), 0)
                    .m_193479_(borda).m_5752_();
            buf.m_252986_(mtx, (float) (cx + Math.cos(a2) * r), (float) (cy + Math.sin(a2) * r), 0)
                    .m_193479_(borda).m_5752_();
            buf.m_252986_(mtx, (float) cx, (float) cy, 0).m_193479_(centro).m_5752_();
        }
    }

    /**
     * The push and pop around the draw keep the translate and scale local to this string, so text
     * is scaled about its own top-left corner. Null, empty or almost invisible text (alpha below
     * 0.02) is skipped.
     */
    static void txt(GuiGraphics g, String s, double x, double y, int cor, double alfa,
                    double escala, boolean sombra) {
        if (s == null || s.isEmpty() || alfa < 0.02) return;
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_85837_(x, y, 0);
        if (escala != 1) pose.m_85841_((float) escala, (float) escala, 1);
        g.m_280614_(fonte, comp(s), 0, 0, argb(cor, alfa), sombra);
        pose.m_85849_();
    }

    /**
     * Default text: scale 1 with a shadow.
     */
    static void txt(GuiGraphics g, String s, double x, double y, int cor, double alfa) {
        txt(g, s, x, y, cor, alfa, 1, true);
    }

    /**
     * Centres using the scaled width, so the left edge is cx minus half the width after scaling.
     */
    static void txtC(GuiGraphics g, String s, double cx, double y, int cor, double alfa, double escala) {
        txt(g, s, cx - larg(s, escala) / 2, y, cor, alfa, escala, true);
    }

    /**
     * Scale that fits s into the box less 12 px of padding, clamped by the type's escala pair.
     * Example: box 200 and text 94 px give 188/94 = 2, which [1.5, 0.8] limits to 1.5; text 300 px
     * gives 0.63, raised to 0.8.
     */
    static double cabe(Hr hr, String s, String tipo, double caixa) {
        double[] e = hr.escala(tipo);
        return Math.max(e[1], Math.min(e[0], (caixa - 12) / Math.max(1, larg(s))));
    }

    /**
     * Rounds, then puts '.' before every group of three digits counted from the right. Example:
     * 1234567.4 becomes "1234567", with dots before the 2 and the 5, giving "1.234.567". -1500
     * gives "-1.500".
     */
    static String numBR(double n) {
        String digitos = String.valueOf(Math.round(n));
        StringBuilder partes = new StringBuilder();
        int inicio = digitos.startsWith("-") ? 1 : 0;
        for (int i = inicio; i < digitos.length(); i++) {
            if (i > inicio && (digitos.length() - i) % 3 == 0) partes.append('.');
            partes.append(digitos.charAt(i));
        }
        return (inicio == 1 ? "-" : "") + partes;
    }

    /**
     * Rounds seconds up, so 59.2 shows "01:00". Negative values show "00:00". Minutes are not
     * wrapped into hours.
     */
    static String mmss(double s) {
        long t = (long) Math.max(0, Math.ceil(s));
        return String.format(Locale.ROOT, "%02d:%02d", t / 60, t % 60);
    }

    /**
     * Per-zone animation values: overall alpha, vertical offset in px, width factor, accent-line
     * progress, and text alpha.
     */
    record Anima(double alfa, double desl, double abre, double trilho, double aTxt) {}

    /**
     * desl = (1 - ease(a)) * 6, so a panel slides up to 6 px as it fades. Within trocaEntra + 0.05
     * s of entering, width grows from 92% to full over 0.25 s. Text then waits 0.06 s and ramps
     * over 0.2 s: at tl 0.16 with a = 1, text alpha is 0.5. trilho reaches 1 at tl 0.3.
     */
    static Anima anima(Hr hr, EvMotor.ZonaS zona) {
        double a = TfBase.clamp(zona.alfa(), 0, 1);
        boolean entra = zona.tl() < hr.trocaEntra + 0.05;
        return new Anima(a, (1 - TfBase.ease(a)) * 6, entra
                ? 0.92 + 0.08 * TfBase.eout(TfBase.clamp(zona.tl() / 0.25, 0, 1)) : 1,
                TfBase.clamp(zona.tl() / 0.3, 0, 1), entra ? a * TfBase.clamp((zona.tl() - 0.06) / 0.2, 0, 1) : a);
    }

    /**
     * Index into the list for this zone; a missing or non-primitive value means entry 0.
     */
    static int idx(EvMotor.ZonaS zona) {
        return zona.i() != null && zona.i().isJsonPrimitive() ? zona.i().getAsInt() : 0;
    }

    static String lista(EvMotor.ZonaS zona) {
        return zona.lista() != null && zona.lista().isJsonPrimitive() ? zona.lista().getAsString() : "";
    }

    /**
     * Exactly one part is set: mouse is "esq" or "dir" for a mouse-button icon, nome is a key
     * label, or wasd holds four labels. The first label is drawn on the top row and the other
     * three below it.
     */
    record Tecla(String mouse, String nome, String[] wasd) {}

    /**
     * Maps an action word from a prompt to a binding. MOVER reads four movement bindings. An
     * unknown word comes back as its own label. Mouse buttons 0 and 1 become the mouse icon;
     * anything else becomes a short key name.
     */
    static Tecla teclaDe(String acao) {
        Minecraft mc = Minecraft.m_91087_();
        KeyMapping k = switch (acao) {
            case "ATAQUE" -> mc.f_91066_.f_92096_;
            case "DEFESA" -> KeyBinds.BLOCK_KEY;
            case "TURBO" -> mc.f_91066_.f_92091_;
            case "DASH" -> KeyBinds.DASH_KEY;
            case "KI" -> KeyBinds.KI_CHARGE;
            default -> null;
        };
        if ("MOVER".equals(acao))
            return new Tecla(null, null, new String[]{curto(mc.f_91066_.f_92085_), curto(mc.f_91066_.f_92086_),
                    curto(mc.f_91066_.f_92087_), curto(mc.f_91066_.f_92088_)});
        if (k == null) return new Tecla(null, acao, null);
        InputConstants.Key key = k.getKey();
        if (key.m_84868_() == InputConstants.Type.MOUSE && key.m_84873_() == 0) return new Tecla("esq", null, null);
        if (key.m_84868_() == InputConstants.Type.MOUSE && key.m_84873_() == 1) return new Tecla("dir", null, null);
        return new Tecla(null, curto(k), null);
    }

    /**
     * Mouse buttons show as "MOUSE n" counting from 1. The listed key codes get fixed labels. A
     * key equal to InputConstants.f_84822_ shows "?". Any other name is upper-cased and cut to 7
     * characters so key caps stay narrow.
     */
    static String curto(KeyMapping k) {
        InputConstants.Key key = k.getKey();
        if (key.m_84868_() == InputConstants.Type.MOUSE) return "MOUSE " + (key.m_84873_() + 1);
        if (key.m_84868_() == InputConstants.Type.KEYSYM) {
            // GLFW codes of tab, caps lock and the left/right modifier keys
            String fixa = switch (key.m_84873_()) {
                case 340, 344 -> "SHIFT";
                case 341, 345 -> "CTRL";
                case 342, 346 -> "ALT";
                case 258 -> "TAB";
                case 280 -> "CAPS";
                default -> null;
            };
            if (fixa != null) return fixa;
        }
        if (key.equals(InputConstants.f_84822_)) return "?";
        String nome = k.m_90863_().getString().toUpperCase(Locale.ROOT);
        return nome.length() > 7 ? nome.substring(0, 7) : nome;
    }

    /**
     * Width reserved for a key in prompt layout: 10 for a mouse icon, 23 for the movement cluster,
     * otherwise the label width plus 6 and at least 11.
     */
    static double larguraTecla(String acao) {
        Tecla t = teclaDe(acao);
        if (t.mouse() != null) return 10;
        if (t.wasd() != null) return 23;
        return Math.max(11, larg(t.nome()) + 6);
    }

    /**
     * Key cap: a plate with 2 px cuts and a faint dark line one pixel above the bottom edge; forte
     * switches the body to the accent colour.
     */
    static void capa(GuiGraphics g, double x, double y, double w, double h, double alfa, boolean forte) {
        placa(g, x, y, w, h, 2, forte ? argb(ACAO, 0.95 * alfa) : argb(TEXT, 0.92 * alfa));
        rect(g, x + 1, y + h - 2, w - 2, 1, argb(FUNDO, 0.35 * alfa));
    }

    /**
     * Draws one key vertically centred on y starting at x, and returns the width it used so the
     * caller can advance. On the mouse icon, the pressed-button side uses the accent at 75% to
     * 100% alpha following pulso.
     */
    static double desenharTecla(GuiGraphics g, String acao, double x, double y, double alfa, double pulso) {
        Tecla t = teclaDe(acao);
        if (t.mouse() != null) {
            // The body is built from overlapping rects so its corners look rounded; the two thin
            // dark lines split the buttons from each other and from the palm.
            double w = 10, h = 14, y0 = y - h / 2;
            int corpo = argb(TEXT, 0.92 * alfa);
            rect(g, x + 2, y0, w - 4, h, corpo);
            rect(g, x, y0 + 2, w, h - 6, corpo);
            rect(g, x + 1, y0 + 1, w - 2, h - 3, corpo);
            rect(g, x + 4, y0 + h - 1, w - 8, 1, corpo);
            rect(g, "esq".equals(t.mouse()) ? x + 1 : x + w - 4.5, y0 + 1, 3.5, 5.5,
                    argb(ACAO, alfa * (0.75 + 0.25 * pulso)));
            rect(g, x + w / 2 - 0.5, y0 + 1, 1, 6, argb(FUNDO, 0.6 * alfa));
            rect(g, x + 1, y0 + 6.5, w - 2, 0.8, argb(FUNDO, 0.6 * alfa));
            return w;
        }
        if (t.wasd() != null) {
            // Caps of 6.5 px with 1 px gaps. The top cap sits over the middle of the bottom row,
            // and labels are drawn at 0.75 scale centred in each cap.
            double s = 6.5, y0 = y - s - 0.5;
            capa(g, x + s + 1, y0, s, s, alfa, false);
            txt(g, t.wasd()[0], x + s + 1 + (s - larg(t.wasd()[0], 0.75)) / 2, y0 + 0.6,
                    TINTA_TECLA, alfa, 0.75, false);
            for (int i = 0; i < 3; i++) {
                capa(g, x + i * (s + 1), y0 + s + 1, s, s, alfa, false);
                txt(g, t.wasd()[i + 1], x + i * (s + 1) + (s - larg(t.wasd()[i + 1], 0.75)) / 2,
                        y0 + s + 1.6, TINTA_TECLA, alfa, 0.75, false);
            }
            return 3 * (s + 1) - 1;
        }
        double w = larguraTecla(acao), h = 13;
        capa(g, x, y - h / 2, w, h, alfa, false);
        txt(g, t.nome(), x + (w - larg(t.nome())) / 2, y - h / 2 + 3, TINTA_TECLA, alfa, 1, false);
        return w;
    }

    /**
     * Mutable snapshot of the show state. One shared instance is updated in place every frame;
     * until the first server state arrives, the defaults here are what the draw code sees. Values
     * in pessoal are {value, time of last rise}, with -9 meaning no recent rise. tique holds the
     * last rise time of shared values.
     */
    static final class Sim {
        String escolha = "doces";
        double nGrupo, nOutros, almasLib, meta = 300, almaGrande = 1, ritmo, firmes, aneis;
        double voto0 = 0.5, intactos = 1, energia, nivel = 1;
        boolean perfeito;
        final Map<String, double[]> pessoal = new HashMap<>();
        final Map<String, Double> tique = new HashMap<>();
    }

    private static final Sim SIM = new Sim();
    /**
     * Last value seen for each key, prefixed "p." or "m.". It persists across frames, so it is the
     * baseline that decides whether a value rose.
     */
    private static final Map<String, Double> ANTES = new HashMap<>();
    /**
     * Number of whole pips counted so far, and the time the latest pip began; -9 keeps its flash
     * off.
     */
    private static double intactoN, intactoT = -9;

    /**
     * Stores the new value and stamps t only when it beats the previous one by more than 1e-9; the
     * first sighting just sets the baseline. Example: almas goes from 10 to 12 at t = 30, so tique
     * almas = 30 and the meter flashes for 0.25 s.
     */
    static void sobe(String chave, double valor, double t, boolean pessoal) {
        String k = (pessoal ? "p." : "m.") + chave;
        Double ant = ANTES.put(k, valor);
        if (ant != null && valor > ant + 1.0E-9) {
            if (pessoal) SIM.pessoal.computeIfAbsent(chave, q -> new double[]{0, -9})[1] = t;
            else SIM.tique.put(chave, t);
        }
    }

    static Sim sim(EvRoteiro roteiro, double t) {
        Sim s = SIM;
        // Set first so the side is right even before any server state; without a state the other
        // fields keep their previous values.
        s.escolha = EvCliente.grupoAgora() == 2 ? "ossos" : "doces";

        EvPacotes.EvEstadoS2C k = EvCliente.estadoShow;
        if (k != null) {
            s.almasLib = k.almas();
            // A floor of 1 keeps the almas/meta ratio in metro finite.
            s.meta = Math.max(1, k.meta());
            // The server sends these in thousandths: 750 becomes 0.75, shown as "75%".
            s.almaGrande = k.vidaGrande() / 1000.0;
            s.ritmo = k.ritmo() / 1000.0;
            s.firmes = k.firmes() / 1000.0;
            s.aneis = k.aneis();
            int voto0 = Math.max(0, k.votoDoces()), voto1 = Math.max(0, k.votoOssos());
            // Share of votes for doces, or an even split with no votes. Example: 30 to 10 gives
            // 0.75.
            s.voto0 = voto0 + voto1 > 0 ? (double) voto0 / (voto0 + voto1) : 0.5;

            // The server's last group wins (2 is ossos, 1 is doces), and 0 falls back to the
            // locally known group. The local current group overrides this when it differs from
            // EvCliente.grupo or when the server has not reported one.
            byte ultimo = k.meuGrupo();
            boolean ossos = ultimo == 2 || (ultimo != 1 && EvCliente.grupo == 2);
            byte agora = EvCliente.grupoAgora();
            if (agora != EvCliente.grupo || ultimo == 0) {
                ossos = agora == 2 || (agora != 1 && ossos);
            }
            s.escolha = ossos ? "ossos" : "doces";
            // Players on the same side, not counting this player, floored at 0.
            s.nGrupo = Math.max(0, (ossos ? voto1 : voto0) - 1);
            s.nOutros = ossos ? voto0 : voto1;

            s.intactos = k.intactos() / 1000.0;
            s.energia = k.energia() / 1000.0;
            s.nivel = Math.max(1, k.nivel());
            s.perfeito = k.perfeito();

            sobe("almas", s.almasLib, t, false);
            sobe("ritmo", s.ritmo, t, false);
            sobe("aneis", s.aneis, t, false);
            sobe("intactos", s.intactos, t, false);
            sobe("energia", s.energia, t, false);

            // Personal values get their own rise times; the ring count uses
            // EvEntrada.aneisPrevistos for the current time.
            pessoal(s, "almas", k.minhasAlmas(), t);
            pessoal(s, "ritmo", k.meusPassos(), t);
            pessoal(s, "aneis", EvEntrada.aneisPrevistos(k.meusAneis(), t), t);

            EvRoteiro.Inter inter = roteiro.inter("dragao");
            // During the "dragao" interval while the state reports intacto, whole periods of
            // 8*60/140 s (about 3.43 s) are counted from inter.de, and time is capped at
            // inter.ate. Example: t = de + 7 gives floor(7 / 3.43) = 2 pips that began at de +
            // 6.86.
            if (inter != null && t >= inter.de && k.intacto()) {
                double pips = Math.floor((Math.min(t, inter.ate) - inter.de) / (8.0 * 60 / 140));
                // Only a larger count is stored, so intactoT is the start of the newest pip and
                // drives the "+1" flash in zonaDireita.
                if (pips > intactoN) {
                    intactoN = pips;
                    intactoT = inter.de + pips * 8.0 * 60.0 / 140.0;
                }
            }
            s.pessoal.put("intacto", new double[]{intactoN, intactoT});
            // Ki is shown as a percentage with a rise time of -9, so it never pulses.
            s.pessoal.put("ki", new double[]{s.energia * 100, -9});
        }
        return s;
    }

    /**
     * The value is replaced every call, but t is stamped only on an increase; a drop just lowers
     * the baseline for the next rise.
     */
    static void pessoal(Sim s, String chave, double valor, double t) {
        double[] par = s.pessoal.computeIfAbsent(chave, q -> new double[]{0, -9});
        if (valor > par[0] + 1.0E-9) par[1] = t;
        par[0] = valor;
    }

    /**
     * Fills script placeholders from the snapshot. {almas} includes the goal, percentages are
     * rounded whole numbers, and {nivel} is truncated to an integer. A null template becomes "".
     */
    static String preencher(String s, Sim sim) {
        String mundo = "ossos".equals(sim.escolha)
                ? L(H + "mundo.ossos", "DESERTO DE OSSOS")
                : L(H + "mundo.doces", "DOCES DERRETIDOS");
        return (s == null ? "" : s)
                .replace("{MUNDO}", mundo)
                .replace("{n}", numBR(sim.nGrupo))
                .replace("{outros}", numBR(sim.nOutros))
                .replace("{almas}", numBR(sim.almasLib) + " / " + numBR(sim.meta))
                .replace("{firmes}", Math.round(sim.firmes * 100) + "%")
                .replace("{intactos}", Math.round(sim.intactos * 100) + "%")
                .replace("{nivel}", String.valueOf((int) sim.nivel));
    }

    /**
     * Returns at once when that options flag is set. Otherwise it sets the font, draws the portal
     * arrival, then draws the zones for the current sample; EvPresagios supplies the sample when
     * EvCliente has none.
     */
    static void desenhar(ForgeGui gui, GuiGraphics g, float parcial, int w, int h) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_) return;
        try {
            fonte = mc.f_91062_;
            estilo = Style.f_131099_.m_131150_(ChampionsMenuTheme.font());

            // Runs before the script and sample checks, so the arrival title can show with no
            // timeline sample.
            chegadaDoPortal(g, w, h);

            EvRoteiro roteiro = EvCliente.roteiro();
            EvMotor.Amostra a = EvCliente.amostra();
            if (a == null) a = EvPresagios.amostra();
            if (roteiro == null || a == null) return;
            Hr hr = hr(roteiro);
            if (hr.zonas == null) return;
            double t = a.t;

            double des = a.mundo.dessatura;
            // Tint and letterbox scale with the sample's world values; each letterbox bar reaches
            // 9.5% of the screen height at full strength.
            if (des > 0.01) rect(g, 0, 0, w, h, argb(0x1E1428, 0.35 * des));
            double lb = a.mundo.letterbox;
            if (lb > 0.01) {
                double barra = h * 0.095 * lb;
                rect(g, 0, 0, w, barra, 0xFF000000);
                rect(g, 0, h - barra, w, barra, 0xFF000000);
            }

            Map<String, EvMotor.ZonaS> zonas = a.hud.zonas;
            // After jogoDe, the base and legend zones are pushed by up to jogoSobe, eased in over
            // 0.6 s.
            double empurrao = t >= hr.jogoDe
                    ? hr.jogoSobe * TfBase.ease(TfBase.clamp((t - hr.jogoDe) / 0.6, 0, 1)) : 0;
            Sim sim = sim(roteiro, t);

            // zonaTopo calls EvCoreHud.topoVisivel and reservar, which must fall between
            // inicioQuadro and fimQuadro so they are counted for this frame.
            EvCoreHud.inicioQuadro();
            zonaTopo(g, hr, w, h, zonas.get("topo"), a, sim, t);
            EvCoreHud.fimQuadro();
            zonaBase(g, hr, w, h, zonas.get("base"), empurrao);
            zonaLegenda(g, hr, w, h, zonas.get("legenda"), empurrao);
            zonaDireita(g, hr, w, h, zonas.get("direita"), sim, t);
        } catch (RuntimeException ex) {
            // Any runtime error in a frame, such as a zone index beyond its array, is handed to
            // EvFxRender.falhou instead of reaching the render loop.
            EvFxRender.falhou("hud", ex);
        } finally {
            // Runs on every frame that passed the options check, even after an error or an early
            // return.
            g.m_280262_();
        }
    }

    /**
     * Rounds the requested box outward to whole pixels and asks ChampionsOverlayFrame.placeEvento
     * where it may go. It returns the shift from the requested corner, or null, which callers
     * treat as do not draw. Example: x 10.4 and w 20.2 send left 10 and width ceil(30.6) - 10 =
     * 21.
     */
    static double[] lugar(String zona, double x, double y, double w, double h,
                          EventoHudLugar.Direcao dir, double perto, boolean visivel) {
        int cx = (int) Math.floor(x), cy = (int) Math.floor(y);
        OverlayPacking.Box box = ChampionsOverlayFrame.placeEvento(zona,
                (int) Math.ceil(x + w) - cx, (int) Math.ceil(y + h) - cy, cx, cy, dir, (int) perto, visivel);
        return box == null ? null : new double[]{box.x() - cx, box.y() - cy};
    }

    /**
     * Accent colour by card type; unknown or null types use plain text colour.
     */
    static int corCartao(String tipo) {
        return switch (tipo == null ? "" : tipo) {
            case "lugar", "chefe" -> ACAO;
            case "mundo" -> ALMA;
            case "resultado", "titulo" -> GOLD;
            case "creditos" -> MUTED;
            default -> TEXT;
        };
    }

    /**
     * The panel is centred horizontally, lifted by desl and narrowed by abre. The zone's lista
     * picks countdown, channel, meter or card; any other value draws nothing.
     */
    static void zonaTopo(GuiGraphics g, Hr hr, double w, double h, EvMotor.ZonaS zona,
                         EvMotor.Amostra a, Sim sim, double t) {
        if (zona == null || zona.alfa() <= 0) return;
        EvHudLayout.Ret r = EvHudLayout.zona(hr.zonas, "topo", w, h, 0);
        Anima a2 = anima(hr, zona);
        if (a2.alfa() > 0.05) EvCoreHud.topoVisivel(r.y() + r.h());
        double cx = w / 2.0, y = r.y() - a2.desl(), cw = r.w() * a2.abre(), x = cx - cw / 2;
        String lista = lista(zona);

        if ("contagem".equals(lista)) {
            // Without a countdown, restante is -t, so the line reads "MEIA-NOITE EM 1" because of
            // the floor of 1 below.
            double restante = a.hud.temContagem ? a.hud.restante : -t;
            int pips = a.hud.temContagem ? a.hud.relogio : 0;
            String nome = L(H + "contagem.titulo", "A NOITE ETERNA");
            painel(g, x, y, cw, r.h(), GOLD, a2.alfa(), a2.trilho());
            if (a2.alfa() > 0.05) EvCoreHud.reservar(x, y, cw, r.h());
            double esc = cabe(hr, nome, "contagem", cw);
            txtC(g, nome, cx, y + 6, GOLD, a2.aTxt(), esc);
            boolean vermelho = restante <= 3;
            // Above 60 s it shows mm:ss, e.g. 75.2 shows "01:16". Below that it shows whole
            // seconds, e.g. 12.4 shows 12. At 3 s or less the text turns to the accent colour.
            String sub = restante > 60
                    ? fmt(L(H + "contagem.comeca", "COMEÇA EM %s"), mmss(restante))
                    : fmt(L(H + "contagem.meianoite", "MEIA-NOITE EM %s"),
                    String.valueOf(Math.max(1, Math.round(restante))));
            txtC(g, sub, cx, y + 9 + 9 * esc, vermelho ? ACAO : TEXT, a2.aTxt(), 1);
            if (pips > 0) {
                // Twelve diamonds 12 px apart from cx - 66; the first pips of them are lit and the
                // rest are dim.
                for (int i = 0; i < 12; i++)
                    losango(g, cx - 66 + i * 12, y + r.h() - 8, 2.6,
                            i < pips ? argb(ACAO, a2.aTxt()) : argb(MUTED, 0.5 * a2.aTxt()));
            }
            return;
        }
        if ("canal".equals(lista)) {
            canal(g, hr, x, y, cw, a2, a, cx);
            return;
        }
        if ("metros".equals(lista)) {
            // The meter key comes from the metros entry at this zone's index.
            metro(g, x, y, cw, str(hr.metros.get(idx(zona)).getAsJsonObject(), "metro"),
                    a2, sim, t, zona);
            return;
        }
        if ("cartoes".equals(lista))
            cartao(g, hr, x, y, cw, r.h(), hr.cartoes.get(idx(zona)).getAsJsonObject(), a2, sim, zona, cx);
    }

    /**
     * Title and subtitle are translated, with the subtitle key being chave + ".sub", and then
     * placeholders are filled. A chefe card whose untranslated title contains "DRAG" uses VERDE.
     * Title cards take their own path; mundo cards draw the dimension stamp instead of a plain
     * subtitle.
     */
    static void cartao(GuiGraphics g, Hr hr, double x, double y, double w, double h, JsonObject cartao,
                       Anima a2, Sim sim, EvMotor.ZonaS zona, double cx) {
        String chave = str(cartao, "chave"), tipo = str(cartao, "tipo"), pt = str(cartao, "titulo");
        String titulo = preencher(L(chave, pt), sim);
        String sub = preencher(L(chave == null ? null : chave + ".sub", str(cartao, "sub")), sim);
        int tom = "chefe".equals(tipo) && pt != null && pt.contains("DRAG") ? VERDE : corCartao(tipo);
        double esc = cabe(hr, titulo, tipo, w);

        if ("titulo".equals(tipo)) {
            titulo(g, x, y, w, h, titulo, sub, a2, zona.tl(), cx, esc);
            return;
        }
        painel(g, x, y, w, h, tom, a2.alfa(), a2.trilho());
        if ("resultado".equals(tipo)) {
            // A result card starts with a gold flash over the panel that fades out over 0.4 s.
            double f = TfBase.eout(TfBase.clamp(zona.tl() / 0.4, 0, 1));
            placa(g, x, y, w, h, 4, argb(GOLD, a2.alfa() * (1 - f) * 0.45));
        }
        // Chefe cards get a bar along the bottom that fills as the accent line grows.
        if ("chefe".equals(tipo))
            rect(g, x + 6, y + h - 5, (w - 12) * TfBase.eout(a2.trilho()), 1.5, argb(tom, 0.85 * a2.alfa()));
        txtC(g, titulo, cx, y + 6, tom, a2.aTxt(), esc);

        if ("mundo".equals(tipo)) {
            carimbo(g, hr, cx, y + 9 + 9 * esc, sub, a2, zona, tom);
            return;
        }
        if (!sub.isEmpty())
            txtC(g, sub, cx, y + 9 + 9 * esc, "resultado".equals(tipo) ? TEXT : MUTED, a2.aTxt(),
                    "resultado".equals(tipo) ? 1.25 : 1);
    }

    /**
     * The glow's radius is 0.6 of the width, so it spills past the panel. It is bracketed by
     * g.m_280588_ with the panel box grown 20 px on each side and 8 px above and below, and by
     * g.m_280618_. The gold divider opens from the centre over 0.7 s, and the subtitle fades in
     * between 0.35 s and 0.65 s.
     */
    static void titulo(GuiGraphics g, double x, double y, double w, double h, String titulo, String sub,
                       Anima a2, double tl, double cx, double esc) {
        double d = TfBase.eout(TfBase.clamp(tl / 0.7, 0, 1));
        g.m_280588_((int) Math.floor(x - 20), (int) Math.floor(y - 8), (int) Math.ceil(x + w + 20),
                (int) Math.ceil(y + h + 8));
        brilho(g, cx, y + h / 2, w * 0.6, OURO, 0.22 * a2.alfa() * d);
        g.m_280618_();
        painel(g, x, y, w, h, GOLD, a2.alfa(), a2.trilho());
        txtC(g, titulo, cx, y + 5, GOLD, a2.aTxt(), esc);
        rect(g, cx - (w / 2 - 18) * d, y + 8 + 9 * esc, (w - 36) * d, 1, argb(GOLD, a2.alfa()));
        losango(g, cx, y + 8.5 + 9 * esc, 2.2 * d, argb(OURO, a2.alfa()));
        txtC(g, sub, cx, y + 12 + 9 * esc, TEXT, a2.aTxt() * TfBase.clamp((tl - 0.35) / 0.3, 0, 1), 1);
    }

    /**
     * NUM finds the first run of digits; SO_NUM accepts text with exactly one run of digits.
     */
    static final Pattern NUM = Pattern.compile("\\d+");
    static final Pattern SO_NUM = Pattern.compile("^\\D*\\d+\\D*$");

    /**
     * With exactly one positive number n in the subtitle, it draws "DIMENSÃO n" followed by one
     * diamond per mundo card: earlier ones filled, number n popping in, later ones dim. Anything
     * else is shown as the upper-cased subtitle. The row is centred using label width + 8 + 9 px
     * per diamond.
     */
    static void carimbo(GuiGraphics g, Hr hr, double cx, double y, String sub, Anima a2,
                        EvMotor.ZonaS zona, int tom) {
        Matcher m = NUM.matcher(sub);
        int n = m.find() ? Integer.parseInt(m.group()) : 0;
        String rot = L(H + "dimensao", "DIMENSÃO") + (n != 0 ? " " + n : "");
        boolean ok = SO_NUM.matcher(sub).matches() && n > 0;
        if (!ok) {
            txtC(g, sub.toUpperCase(Locale.ROOT), cx, y, MUTED, a2.aTxt(), 1);
            return;
        }
        double w = larg(rot), gap = 9;
        double x0 = cx - (w + 8 + hr.dimensoes * gap) / 2;
        txt(g, rot, x0, y, MUTED, a2.aTxt());
        double t = TfBase.clamp((zona.tl() - 0.25) / 0.25, 0, 1);
        for (int i = 1; i <= hr.dimensoes; i++) {
            double dx = x0 + w + 8 + (i - 1) * gap + 4, dy = y + 4.5;
            if (i < n) losango(g, dx, dy, 2.4, argb(tom, 0.85 * a2.aTxt()));
            else if (i == n) {
                // The current diamond appears between 0.25 s and 0.5 s and shrinks from 2.4 times
                // its size: at t = 0 its radius is 2.8 * 2.4 = 6.72. A faint halo is drawn until
                // it settles.
                double e = 1 + 1.4 * (1 - TfBase.eout(t));
                losango(g, dx, dy, 2.8 * e, argb(ACAO, a2.aTxt() * t));
                if (t < 1) losango(g, dx, dy, 4.6 * e, argb(ACAO, 0.25 * a2.aTxt() * t));
            } else losango(g, dx, dy, 2.0, argb(MUTED, 0.35 * a2.aTxt()));
        }
    }

    static void canal(GuiGraphics g, Hr hr, double x, double y, double w, Anima a2,
                      EvMotor.Amostra a, double cx) {
        // Drawn only in the "zapping" scenario, and only when the current channel has a name.
        EvCenarios.CanalAgora canal = "zapping".equals(a.cenario) ? EvCenariosRender.canal(a) : null;
        if (canal == null || canal.nome() == null) return;
        String nome = L(canal.chave(), canal.nome());
        // Uses the channel's own label when it has one, otherwise n + 1 as two digits, e.g. n = 6
        // gives "07".
        String titulo = fmt(L(H + "canal", "CANAL %s"),
                canal.canal() != null ? canal.canal()
                        : String.format(Locale.ROOT, "%02d", canal.n() + 1)) + " · " + nome;
        double h = 30, esc = cabe(hr, titulo, "canal", w);
        // trocou is 1 at a channel switch and 0 after 0.15 s; while it lasts the title shifts up
        // to 1.5 px right and turns white until it drops to 0.5.
        double trocou = TfBase.clamp(1 - canal.tl() / 0.15, 0, 1);
        placa(g, x, y, w, h, 4, argb(0x060C06, 0.86 * a2.alfa()));
        rect(g, x, y + 6, 1, h - 12, argb(VERDE, 0.6 * a2.alfa()));
        rect(g, x + 8, y, (w - 12) * a2.trilho(), 1, argb(VERDE, 0.24 * a2.alfa()));
        // Faint horizontal lines every 3 px across the plate; four bars at the right edge rise in
        // height, the last one dimmer.
        for (double sy = y + 3; sy < y + h - 2; sy += 3)
            rect(g, x + 2, sy, w - 4, 1, argb(VERDE, 0.035 * a2.alfa()));
        txtC(g, titulo, cx + (trocou > 0 ? 1.5 * trocou : 0), y + (h - 9 * esc) / 2 + 0.5,
                trocou > 0.5 ? BRANCO : 0xC8FFB0, a2.aTxt(), esc);
        for (int i = 0; i < 4; i++)
            rect(g, x + w - 16 + i * 3, y + 20 - i * 2.5, 2, 3 + i * 2.5,
                    argb(VERDE, a2.alfa() * (i < 3 ? 0.8 : 0.3)));
    }

    /**
     * Meter label key and fallback, colour, optional subtitle {key, fallback}, and fractions of
     * the bar where tick marks go.
     */
    record Metro(String chave, String pt, int tom, String[] sub, double[] marcas) {}

    /**
     * The ritmo colour here is replaced by the current ACAO when drawn.
     */
    static final Map<String, Metro> METRO = Map.of(
            "almas", new Metro("metro.almas", "ALMAS LIBERTADAS", ALMA, null, null),
            "alma_grande", new Metro("metro.alma_grande", "A ALMA GRANDE", SANGUE,
                    new String[]{"metro.alma_grande.sub", "TODOS JUNTOS"}, null),
            "ritmo", new Metro("metro.ritmo", "NO RITMO", 0xFF8A2A, null, null),
            "firmes", new Metro("metro.firmes", "FIRMES", GOLD, null, null),
            "aneis", new Metro("metro.aneis", "ANÉIS", ALMA, null, null),
            "intactos", new Metro("metro.intactos", "INTACTOS", ALMA, null, null),
            "energia", new Metro("metro.energia", "ENERGIA DAS ALMAS", 0xBFE8FF, null,
                    new double[]{0.55, 0.85}));

    static void metro(GuiGraphics g, double x, double y, double w, String chave, Anima a2,
                      Sim sim, double t, EvMotor.ZonaS zona) {
        // Vote meter: a split bar with the doces share on the left. sosDoces is true when the
        // player chose ossos, and then the doces side and label are dimmed. A 1 px divider marks
        // the split.
        if ("voto".equals(chave)) {
            painel(g, x, y, w, 30, CYAN, a2.alfa(), a2.trilho());
            double v0 = sim.voto0, bx = x + 8, bw = w - 16;
            boolean sosDoces = "ossos".equals(sim.escolha);
            rect(g, bx, y + 20, bw * v0, 5, argb(DOCE, a2.alfa() * (sosDoces ? 0.7 : 1)));
            rect(g, bx + bw * v0, y + 20, bw * (1 - v0), 5, argb(OSSO, a2.alfa() * (sosDoces ? 1 : 0.7)));
            rect(g, bx + bw * v0 - 0.5, y + 18, 1, 9, argb(TEXT, a2.alfa()));
            String esq = L(H + "metro.voto.doces", "DOCES") + " " + Math.round(v0 * 100) + "%";
            String dir = Math.round((1 - v0) * 100) + "% " + L(H + "metro.voto.ossos", "OSSOS");
            txt(g, esq, bx, y + 7, sosDoces ? MUTED : DOCE, a2.aTxt());
            txt(g, dir, bx + bw - larg(dir), y + 7, sosDoces ? OSSO : MUTED, a2.aTxt());
            return;
        }
        // An unlisted key still draws a generic cyan meter labelled with the upper-cased key, an
        // empty bar and no number.
        Metro mt = METRO.getOrDefault(chave, new Metro(chave,
                chave == null ? "" : chave.toUpperCase(Locale.ROOT), CYAN, null, null));
        double v = 0;
        int tom = "ritmo".equals(chave) ? ACAO : mt.tom();
        String num = "";

        if ("almas".equals(chave)) {
            num = numBR(sim.almasLib) + " / " + numBR(sim.meta);
            // meta is at least 1 from sim, so this ratio is finite; rings fill against 300.
            v = sim.almasLib / sim.meta;
        } else if ("alma_grande".equals(chave)) {
            num = Math.round(sim.almaGrande * 100) + "%";
            v = sim.almaGrande;
        } else if ("firmes".equals(chave)) {
            num = Math.round(sim.firmes * 100) + "%";
            v = sim.firmes;
        } else if ("aneis".equals(chave)) {
            num = numBR(sim.aneis);
            v = Math.min(1, sim.aneis / 300.0);
        } else if ("ritmo".equals(chave)) {
            num = Math.round(sim.ritmo * 100) + "%";
            v = sim.ritmo;
        } else if ("intactos".equals(chave)) {
            num = Math.round(sim.intactos * 100) + "%";
            v = sim.intactos;
        } else if ("energia".equals(chave)) {
            num = Math.round(sim.energia * 100) + "% · "
                    + fmt(L(H + "metro.nivel", "NÍVEL %s"), String.valueOf((int) sim.nivel));
            v = sim.energia;
        }

        Double tk = sim.tique.get(chave);
        // Flash strength goes from 1 at a rise to 0 after 0.25 s. Example: a rise at 30 seen at t
        // = 30.1 gives 0.6.
        double tic = tk != null ? TfBase.clamp(1 - (t - tk) / 0.25, 0, 1) : 0;
        double bx = x + 8, bw = w - 16;
        String nome = L(H + mt.chave(), mt.pt())
                + (mt.sub() != null ? " · " + L(H + mt.sub()[0], mt.sub()[1]) : "");
        painel(g, x, y, w, 30, tom, a2.alfa(), a2.trilho());
        rect(g, bx, y + 20, bw, 5, argb(0, 0.5 * a2.alfa()));
        // The fill eases from empty to its value during the zone's first 0.5 s; values outside
        // 0..1 are clamped.
        double p = TfBase.clamp(v, 0, 1) * TfBase.eout(TfBase.clamp(zona.tl() / 0.5, 0, 1));
        rect(g, bx, y + 20, bw * p, 5, argb(tom, a2.alfa()));
        if ("alma_grande".equals(chave))
            rect(g, bx, y + 20, bw * p, 1, argb(BRANCO, 0.25 * a2.alfa()));
        if (tic > 0) rect(g, bx, y + 19, bw * p, 7, argb(BRANCO, a2.alfa() * tic * 0.7));
        // Each mark turns gold once the value reaches it.
        if (mt.marcas() != null)
            for (double mk : mt.marcas())
                rect(g, bx + bw * mk, y + 18, 1, 9, argb(v >= mk ? GOLD : TEXT, a2.alfa()));
        txt(g, nome, bx, y + 7, MUTED, a2.aTxt());
        txt(g, num, bx + bw - larg(num), y + 7, tic > 0 ? BRANCO : TEXT, a2.aTxt());
    }

    /**
     * Matches action tags written as upper-case words in brackets, such as [ATAQUE].
     */
    static final Pattern TECLA = Pattern.compile("\\[([A-Z]+)\\]");

    /**
     * Key prompt. Bracketed tags become key drawings, and the rest of the text is scaled to fit
     * beside them. Placement is asked for the full, unanimated box, and the shift it returns is
     * added to the animated position.
     */
    static void zonaBase(GuiGraphics g, Hr hr, double w, double h, EvMotor.ZonaS zona, double empurrao) {
        if (zona == null || zona.alfa() <= 0) return;
        JsonObject prompt = hr.prompts.get(idx(zona)).getAsJsonObject();
        Anima a2 = anima(hr, zona);
        EvHudLayout.Ret r = EvHudLayout.zona(hr.zonas, "base", w, h, empurrao);
        double y = r.y() + a2.desl(), cw = r.w() * a2.abre(), x = w / 2.0 - cw / 2;
        double[] lugar = lugar("ev_base", w / 2.0 - r.w() / 2, r.y(), r.w(), r.h(),
                EventoHudLugar.Direcao.SOBE, w / 4.0, true);
        if (lugar == null) return;
        y += lugar[1];
        x += lugar[0];
        String txt = L(str(prompt, "chave"), str(prompt, "txt"));
        List<String> teclas = new ArrayList<>();
        Matcher m = TECLA.matcher(txt);
        while (m.find()) teclas.add(m.group(1));
        // Removes the tags and the spaces after them, leaving the words shown after the keys.
        String resto = txt.replaceAll("\\[[A-Z]+\\]\\s*", "");
        boolean semInfo = !sim(prompt, "info");
        boolean destaque = sim(prompt, "destaque");
        int tom = semInfo ? ACAO : CYAN;
        double t = zona.tl();
        // Highlighted prompts pulse with sin(9t), about 1.4 cycles per second.
        double pulso = destaque ? 0.5 + 0.5 * Math.sin(t * 9) : 0;
        double larg = 0;
        for (String k : teclas) larg += larguraTecla(k) + 6;
        double[] e = hr.escala("aviso");
        // The text scale fits what is left after 20 px of padding and the keys. Example: cw 240
        // with two 20 px keys reserves 52 px, leaving 168 px for the text.
        double esc = Math.max(e[1], Math.min(e[0], (cw - 20 - larg) / Math.max(1, larg(resto))));
        painel(g, x, y, cw, r.h(), tom, a2.alfa(), a2.trilho());
        // With "janela", the bottom bar shrinks to nothing by dur - 0.2 s, and the divisor is kept
        // at least 0.1.
        double janela = sim(prompt, "janela") ? 1 - TfBase.clamp(zona.tl() / Math.max(0.1, zona.dur() - 0.2), 0, 1) : 1;
        rect(g, x + 6, y + r.h() - 3, (cw - 12) * janela * a2.trilho(), 1.5, argb(tom, a2.alfa() * (0.85 + 0.15 * pulso)));
        double total = larg + larg(resto, esc);
        double cy = y + r.h() / 2 - 0.5, fx = x + cw / 2.0 - total / 2;
        for (String k : teclas) {
            double tw = desenharTecla(g, k, fx, cy, a2.alfa(), pulso);
            if (sim(prompt, "anel")) {
                // The ring around each key shrinks from radius 25.5 to 11.25 over the zone's
                // duration while its alpha rises from 0.5 to 1.
                double f = TfBase.clamp(t / Math.max(0.1, zona.dur()), 0, 1);
                anel(g, fx + tw / 2, cy, 15 * (1.7 - 0.95 * TfBase.ease(f)), 1.5, argb(ACAO, a2.alfa() * (0.5 + 0.5 * f)));
            }
            fx += tw + 6;
        }
        txt(g, resto, fx, cy - 9 * esc / 2 + 1, semInfo ? (destaque ? ACAO : TEXT) : CYAN,
                a2.aTxt() * (destaque ? 0.85 + 0.15 * pulso : 1), esc, true);
    }

    /**
     * Greedy word wrap on single spaces. A word wider than max still gets its own unbroken line,
     * and an empty string gives no lines.
     */
    static List<String> quebra(String s, double max, double escala) {
        List<String> linhas = new ArrayList<>();
        String atual = "";
        for (String palavra : s.split(" ")) {
            String teste = atual.isEmpty() ? palavra : atual + " " + palavra;
            if (larg(teste, escala) > max && !atual.isEmpty()) {
                linhas.add(atual);
                atual = palavra;
            } else atual = teste;
        }
        if (!atual.isEmpty()) linhas.add(atual);
        return linhas;
    }

    /**
     * Compared against the untranslated speaker name, so the colours do not change with the
     * language.
     */
    static int corQuem(String quem) {
        return switch (quem == null ? "" : quem) {
            case "ALMAS" -> ALMA;
            case "REI DAS ABÓBORAS", "VOZ" -> ACAO;
            case "DRAGÃO DAS ALMAS" -> VERDE;
            default -> MUTED;
        };
    }

    /**
     * Subtitle. At most two wrapped lines fit in a panel 19 + 11 per line + 4 px tall, anchored to
     * the bottom of the zone. The width follows the widest line plus 16, capped by the zone. The
     * panel slides left by desl while fading.
     */
    static void zonaLegenda(GuiGraphics g, Hr hr, double w, double h, EvMotor.ZonaS zona, double empurrao) {
        if (zona == null || zona.alfa() <= 0) return;
        JsonObject leg = hr.legendas.get(idx(zona)).getAsJsonObject();
        Anima a2 = anima(hr, zona);
        EvHudLayout.Ret r = EvHudLayout.zona(hr.zonas, "legenda", w, h, empurrao);
        double df = -a2.desl();

        String quem = L(str(leg, "chaveQuem"), str(leg, "quem"));
        List<String> linhas = quebra(L(str(leg, "chave"), str(leg, "txt")), r.w() - 14, 1);
        if (linhas.size() > 2) linhas = linhas.subList(0, 2);
        double altPainel = 19 + linhas.size() * 11 + 4, ypaBase = r.y() + r.h() - altPainel;
        double larg = larg(quem);
        for (String linha : linhas) larg = Math.max(larg, larg(linha));
        larg = Math.min(r.w(), larg + 16);
        double[] lugar = lugar("ev_legenda", r.x(), ypaBase, larg, altPainel,
                EventoHudLugar.Direcao.SOBE, w / 2.0, true);
        if (lugar == null) return;
        double dx = df + lugar[0];
        double yTexto = ypaBase + lugar[1];
        int tom = corQuem(str(leg, "quem"));
        painel(g, r.x() + dx, yTexto, larg * a2.abre(), altPainel, tom, a2.alfa() * 0.92, a2.trilho());
        txt(g, quem, r.x() + 8 + dx, yTexto + 5, tom, a2.aTxt());
        String juntas = String.join(" ", linhas);
        // Typing speed is at least 45 characters per second, or faster so the text finishes by 60%
        // of the duration. Example: 80 characters over 2 s type at 66.7/s, so 40 are shown at tl
        // 0.7.
        double velocidade = Math.max(45, juntas.length() / Math.max(0.3, zona.dur() * 0.6));
        int letras = (int) Math.floor(TfBase.clamp((zona.tl() - 0.1) * velocidade, 0, juntas.length()));
        for (int i = 0; i < linhas.size(); i++) {
            String linha = linhas.get(i);
            String p = linha.substring(0, Math.max(0, Math.min(linha.length(), letras)));
            // The count runs across lines and includes the joining space, so the second line
            // starts only after the first is complete.
            letras -= linha.length() + 1;
            if (!p.isEmpty()) txt(g, p, r.x() + 8 + dx, yTexto + 17 + i * 11, TEXT, a2.aTxt());
        }
    }

    /**
     * Personal counter types and their labels; a type not listed here draws nothing.
     */
    static final Map<String, String[]> PESSOAL = Map.of(
            "almas", new String[]{"pessoal.almas", "ALMAS"},
            "ritmo", new String[]{"pessoal.ritmo", "RITMO"},
            "aneis", new String[]{"pessoal.aneis", "ANÉIS"},
            "intacto", new String[]{"pessoal.intacto", "INTACTO"},
            "ki", new String[]{"pessoal.ki", "KI"});

    /**
     * Right-side personal counter. It is right-aligned in the zone, its number pulses for 0.4 s
     * after a rise, and a "+1" floats up beside it for every type except ki.
     */
    static void zonaDireita(GuiGraphics g, Hr hr, double w, double h, EvMotor.ZonaS zona, Sim sim, double t) {
        if (zona == null || zona.alfa() <= 0) return;
        String tipo = str(hr.pessoal.get(idx(zona)).getAsJsonObject(), "tipo");
        if (tipo == null || !PESSOAL.containsKey(tipo)) return;
        Anima a2 = anima(hr, zona);
        EvHudLayout.Ret r = EvHudLayout.zona(hr.zonas, "direita", w, h, 0);
        double des = a2.desl();
        double[] pulso = sim.pessoal.getOrDefault(tipo, new double[]{0, -9});
        // f goes from 1 at the rise to 0 after 0.4 s, e.g. 0.2 s after a rise it is 0.5.
        double f = TfBase.clamp(1 - (t - pulso[1]) / 0.4, 0, 1);

        boolean perfeito = "ki".equals(tipo) && sim.perfeito;
        String rot = perfeito
                ? L(H + "pessoal.perfeito", "PERFEITO!")
                : L(H + PESSOAL.get(tipo)[0], PESSOAL.get(tipo)[1]);
        // Ki shows a percentage, or no number at all when perfeito; other types show a count such
        // as "×3".
        String v = "ki".equals(tipo) ? (perfeito ? "" : Math.round(pulso[0]) + "%") : "×" + (long) pulso[0];

        int tom = perfeito ? ACAO : ALMA;
        double larg = Math.min(r.w(), larg(rot) + (v.isEmpty() ? 0 : larg(v) + 8) + 18);
        double xDireita = r.x() + r.w() - larg + des;
        double caixaY = r.y() + r.h() / 2 - 12;
        // The box asked of the packer is 14 px wider on the left and starts 4 px higher, which
        // leaves room for the rising "+1".
        double[] lugar = lugar("ev_pessoal", r.x() + r.w() - larg - 14, caixaY - 4, larg + 14, 28,
                EventoHudLugar.Direcao.PERTO, 0, true);
        if (lugar == null) return;
        double x = xDireita + lugar[0];
        double y = caixaY + lugar[1];
        painel(g, x, y, larg, 24, tom, a2.alfa() * 0.9, a2.trilho());
        txt(g, rot, x + 7, y + 8, perfeito ? ACAO : MUTED, a2.aTxt());
        if (!v.isEmpty()) {
            // The number grows up to 1.3 times and lifts 2 px at the start of a pulse, and stays
            // right-aligned 8 px from the edge.
            double e = 1 + 0.30 * f;
            txt(g, v, x + larg - 8 - larg(v, e), y + 8 - 2 * f, f > 0 ? BRANCO : TEXT, a2.aTxt(), e, true);
        }
        if (f > 0 && !"ki".equals(tipo))
            txt(g, L(H + "pessoal.mais1", "+1"), x - 14, y + 6 - 10 * (1 - f), tom, a2.aTxt() * f);
    }

    /**
     * After the portal reaches state 3 and before the event is active, it shows the script's first
     * "titulo" card for 4 s, starting 3.9 s after portalEm by the server clock.
     */
    static void chegadaDoPortal(GuiGraphics g, double w, double h) {
        if (EvCliente.portal != 3 || EvCliente.ativo()) return;
        double venta = (EvRelogio.servidorMs() - EvCliente.portalEm) / 1000.0 - 3.9;
        double venda = 4.0;
        if (venta < 0 || venta >= venda) return;
        EvRoteiro roteiro = EvCliente.roteiro();
        if (roteiro == null) return;
        Hr hr = hr(roteiro);
        JsonObject titulo = null;
        for (JsonElement c : hr.cartoes) if ("titulo".equals(str(c.getAsJsonObject(), "tipo"))) {
            titulo = c.getAsJsonObject();
            break;
        }
        if (titulo == null || hr.zonas == null) return;
        // Fades in over trocaEntra and out over the last 0.2 s. Example: with trocaEntra 0.25,
        // venta 0.1 gives 0.4, and venta 3.9 gives 0.5.
        double a2 = TfBase.clamp(venta / hr.trocaEntra, 0, 1) * TfBase.clamp((venda - venta) / 0.2, 0, 1);
        // A zone built here with that alpha, tl = venta and duration 4 lets the same entry
        // animation and title drawing run without a timeline sample.
        Anima sa = anima(hr, new EvMotor.ZonaS(null, null, null, a2, venta, venda));
        EvHudLayout.Ret r = EvHudLayout.zona(hr.zonas, "topo", w, h, 0);
        double cx = w / 2.0, y = r.y() - sa.desl(), cw = r.w() * sa.abre(), x = cx - cw / 2;
        String chave = str(titulo, "chave");
        String p = L(chave, str(titulo, "titulo"));
        String sub = L(chave + ".sub", str(titulo, "sub"));
        titulo(g, x, y, cw, r.h(), p, sub, sa, venta, cx, cabe(hr, p, "titulo", cw));
    }
}
