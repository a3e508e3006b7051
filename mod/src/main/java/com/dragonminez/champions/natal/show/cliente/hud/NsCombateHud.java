/*
 * Draws the player's combat overlay for the show on each frame. desenhar reads the "combate"
 * object from the client state, and draws only when the HUD key is on, combat has "on" and the
 * player takes part. A knocked-down player gets the downed screen and hit-result pops. Anyone else
 * gets, in order, the incoming-hit prompt, the charge prompt, the attack-opening prompt and all
 * result pops. Scripted hits, charges and openings come from each running AmShow block through
 * doBloco, which caches per block until the show instance changes. The static foco flag is cleared
 * at the start of each frame and set by whichever section draws a focused prompt. ameaca's return
 * value keeps the charge and opening titles off screen while a hit prompt is up.
 */
package com.dragonminez.champions.natal.show.cliente.hud;

import com.dragonminez.champions.bosses.cliente.hud.ReviverTecla;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.EventoHudLugar;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.colheita.amanhecer.AmHudCalc;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.colheita.cliente.AmCliente;
import com.dragonminez.champions.colheita.cliente.AmDesenho;
import com.dragonminez.champions.colheita.cliente.AmHud;
import com.dragonminez.champions.colheita.cliente.AmTela;
import com.dragonminez.champions.natal.show.cliente.NatalShowCliente;
import com.dragonminez.champions.natal.show.cliente.NsChaves;
import com.dragonminez.champions.natal.show.cliente.NsTeclas;
import com.dragonminez.champions.natal.show.cliente.combate.NsCombateCliente;
import com.dragonminez.champions.natal.show.comum.NsCombateRegras;
import com.dragonminez.champions.natal.show.comum.NsCombateRoteiro;
import com.dragonminez.client.util.KeyBinds;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.IdentityHashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.settings.KeyModifier;

public final class NsCombateHud {

    /**
     * Colours are plain 0xRRGGBB values without alpha; opacity is added at each draw through
     * AmDesenho.argb.
     */
    static final int GELO = 0x8FD8FF;
    static final int GELO_CLARO = 0xF4FBFF;
    static final int FUNDO = 0x06101C;
    static final int PERIGO = 0xFF6B5C;
    static final int OURO = 0xFFD66B;
    static final int AZUL = 0xA9C9FF;
    static final int VERDE = 0x9DFFB0;
    /**
     * Prefix for every translation key read through t and tf, so t("ou") looks up
     * "natal.combate.ou".
     */
    static final String P = "natal.combate.";

    private NsCombateHud() {}

    /**
     * Keyed by object identity, so two separate block instances always get separate entries even
     * if they hold the same data; doBloco empties it whenever AmShow.get() returns a different
     * show.
     */
    private static final Map<AmShow.Bloco, NsCombateRoteiro.DoBloco> CACHE = new IdentityHashMap<>();
    private static AmShow cacheShow;

    /**
     * Reset to false at the top of desenhar and set by ameaca, carga, abertura or the downed
     * branch, so it reflects only the most recent frame.
     */
    static boolean foco;

    public static boolean temFoco() { return foco; }

    /**
     * Returns "r" only when the key is "espaco", the phase is "esquiva" or "jaula", and the combat
     * state has "on"; every other combination returns the key unchanged. Example: ("esquiva",
     * "espaco") during combat gives "r", while ("jaula", "g") gives "g".
     */
    public static String teclaDaFase(String fase, String tecla) {
        if (!"espaco".equals(tecla)) return tecla;
        if (!"esquiva".equals(fase) && !"jaula".equals(fase)) return tecla;
        JsonObject c = combateDoEstado();
        return (c != null && c.has("on")) ? "r" : tecla;
    }

    /**
     * The show identity is checked on every call, so a show switch drops all cached entries before
     * this lookup. A null block returns the shared VAZIO and never touches the cache.
     */
    static NsCombateRoteiro.DoBloco doBloco(AmShow.Bloco b) {
        AmShow s = AmShow.get();
        if (s != cacheShow) {
            CACHE.clear();
            cacheShow = s;
        }
        return b == null ? NsCombateRoteiro.VAZIO
                : CACHE.computeIfAbsent(b, NsCombateRoteiro::de);
    }

    /**
     * Returns null when "combate" is absent or is not an object, and every caller treats null as
     * no combat; the result of estadoCru is used without a null check.
     */
    static JsonObject combateDoEstado() {
        JsonObject e = NatalShowCliente.estadoCru();
        return e.has("combate") && e.get("combate").isJsonObject() ? e.getAsJsonObject("combate") : null;
    }

    /**
     * False unless "participa" exists, is a JSON primitive and reads as true.
     */
    static boolean participa() {
        JsonObject c = NatalShowCliente.pessoalCru();
        return c.has("participa") && c.get("participa").isJsonPrimitive() && c.get("participa").getAsBoolean();
    }

    static String t(String sub) {
        return NsHud.texto(P + sub);
    }

    /**
     * An empty translation gives "", which callers use to skip drawing. A pattern that does not
     * fit the arguments throws IllegalFormatException and falls back to the raw pattern instead of
     * breaking the draw loop. Locale.ROOT keeps number formatting independent of the system
     * locale.
     */
    static String tf(String sub, Object... args) {
        String f = t(sub);
        if (f.isEmpty()) return "";
        try { return String.format(Locale.ROOT, f, args); }
        catch (IllegalFormatException ex) { return f; }
    }

    static String tecla(KeyMapping key, String padrao) {
        return NsTeclas.nome(key, padrao);
    }

    /**
     * Each wrapper passes the mod's key binding and a fallback label to NsTeclas.nome, so the
     * prompts follow the player's rebinding.
     */
    static String teclaR() { return tecla(KeyBinds.DASH_KEY, "R"); }

    static String teclaGuarda() { return tecla(KeyBinds.BLOCK_KEY, "RMB"); }

    static String teclaC() { return tecla(KeyBinds.KI_CHARGE, "C"); }

    static String teclaG() { return tecla(KeyBinds.ACTION_KEY, "G"); }

    /**
     * When the state carries "lt" set to false, the prompt names the key in option f_92090_, with
     * fallback "SHIFT". Otherwise it uses ReviverTecla's key name in upper case, and falls back to
     * "M" if that call throws or its class fails to link.
     */
    static String teclaLevantar() {
        JsonObject c = combateDoEstado();
        if (c != null && c.has("lt") && !c.get("lt").getAsBoolean()) {
            return tecla(Minecraft.m_91087_().f_91066_.f_92090_, "SHIFT");
        }
        try {
            return ReviverTecla.nome().toUpperCase(Locale.ROOT);
        } catch (RuntimeException ex) {
            return "M";
        } catch (LinkageError le) {
            return "M";
        }
    }

    /**
     * Reads c.j[key] as a number and returns padrao when c is null, "j" or the key is missing, or
     * any lookup throws, for instance when "j" is not an object. From their use, "a", "d", "p" and
     * "so" are in milliseconds.
     */
    static double janela(JsonObject c, String key, double padrao) {
        try {
            return (c != null && c.has("j") && c.getAsJsonObject("j").has(key))
                    ? c.getAsJsonObject("j").get(key).getAsDouble() : padrao;
        } catch (RuntimeException ex) {
            return padrao;
        }
    }

    /**
     * base is a bottom margin kept clear in positions such as altura - base - 70. intMestre scales
     * the charge and opening prompts, and intPulso scales the hit prompt, the downed screen and
     * the result pops.
     */
    public static void desenhar(GuiGraphics g, float largura, float altura, float base,
                                double intMestre, double intPulso) {
        foco = false;
        JsonObject c = combateDoEstado();
        // Leaving early also clears the open charge id, so no charge stays marked as open while
        // nothing is drawn.
        if (!NsChaves.ligado("hud") || c == null || !c.has("on") || !participa()) {
            NsCombateCliente.cargaAberta("");
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Positions in ameaca, abertura and mira read from mc.f_91074_, so nothing is drawn while
        // it is null.
        if (mc.f_91074_ == null) return;

        // agora is the show clock in milliseconds and is compared with result timestamps and press
        // times. t is wall-clock seconds and only drives animation phases such as sine pulses and
        // shimmer sweeps.
        long agora = AmCliente.agoraMs();
        double t = System.nanoTime() / 1_000_000_000.0;

        // While down, the downed screen and hit-result pops are the only drawing (desenharSoGolpes
        // true); the hit, charge and opening prompts are skipped, and the charge id is cleared.
        if (NsCombateCliente.caido()) {
            foco = true;
            NsCombateCliente.cargaAberta("");
            try {
                caido(g, largura, altura, base, intPulso, agora, t);
            } catch (RuntimeException ex) { }
            try {
                retornos(g, largura, altura, base, intPulso, agora, t, true);
            } catch (RuntimeException ex) { }
            return;
        }

        // Stays false if ameaca throws, so a failed hit prompt never hides the charge and opening
        // prompts.
        boolean ameacaAtiva = false;
        try {
            ameacaAtiva = ameaca(g, largura, altura, base, intPulso, agora, t, mc, c);
        } catch (RuntimeException ex) { }

        try {
            // If carga throws, the charge id is cleared here, since carga may have failed before
            // it set the id for this frame.
            carga(g, largura, altura, base, intMestre, agora, t, c, ameacaAtiva);
        } catch (RuntimeException ex) {
            NsCombateCliente.cargaAberta("");
        }

        try {
            abertura(g, largura, altura, base, intMestre, agora, t, c, ameacaAtiva, mc);
        } catch (RuntimeException ex) { }

        // Result pops are drawn last so they sit above the prompts.
        try {
            retornos(g, largura, altura, base, intPulso, agora, t, false);
        } catch (RuntimeException ex) { }
    }

    /**
     * Picks one scripted hit across all blocks that are not overlaid, using delta = impact time
     * minus source time. A hit is kept from aviso+0.05 s before impact to 0.35 s after it.
     * Example: aviso 1.0 and impact 10.0 give delta 0.8 at t 9.2, which is kept, and delta -0.4 at
     * t 10.4, which is dropped. Returns true whenever a hit was chosen, even if it is too faint to
     * draw.
     */
    static boolean ameaca(GuiGraphics g, float largura, float altura, float base,
                          double intMestre, long agora, double t, Minecraft mc, JsonObject c) {
        NsCombateRoteiro.Golpe golpe = null;
        // Sentinel above any kept delta, since kept deltas never exceed aviso+0.05.
        double melhor = 1e9;
        boolean emCena = c.has("emCena") && c.get("emCena").getAsBoolean();
        List<AmCliente.Fonte> fontes = AmCliente.fontes();
        AmCliente.Fonte principal = fontes.isEmpty() ? null : fontes.get(0);
        for (AmCliente.Fonte f : fontes) {
            if (f.bloco() == null || f.sobreposto() != null) continue;
            for (NsCombateRoteiro.Golpe gl : doBloco(f.bloco()).golpes()) {
                double delta = gl.impacto() - f.t();
                if (delta > gl.aviso() + 0.05) continue;
                if (delta < -0.35) continue;
                // Unless the state says combat is in a scene, a hit is ignored when the first
                // source's block is in "cena" mode at that hit's impact moment.
                if (!emCena && principal != null && principal.bloco() != null
                        && "cena".equals(principal.bloco().modo(principal.t() + delta))) continue;
                // Positioned hits need the player inside naArea of radius raio around the hit
                // point. The point is the anchor offset plus x, y, z, and the offset is zero with
                // no anchor or anchor "o".
                if (gl.temPos()) {
                    double[] off = (gl.anc() == null || "o".equals(gl.anc()))
                            ? new double[3] : AmCliente.ancora(gl.anc());
                    Vec3 p = AmCliente.mundo(
                            off[0] + gl.x(), off[1] + gl.y(), off[2] + gl.z());
                    if (!NsCombateHudCalc.naArea(
                            mc.f_91074_.m_20185_() - p.f_82479_, mc.f_91074_.m_20186_() - p.f_82480_,
                            mc.f_91074_.m_20189_() - p.f_82481_, gl.raio())) continue;
                }
                // The smallest delta wins, and a negative delta counts too. A hit that landed 0.2
                // s ago (-0.2) therefore beats one due in 0.5 s. On a tie, the first one found is
                // kept.
                if (delta < melhor) {
                    melhor = delta;
                    golpe = gl;
                }
            }
        }
        if (golpe == null) return false;
        foco = true;
        // Floored at 0.3 s for the danger, ring and fade-in maths; the scan above used the raw
        // aviso.
        double aviso = Math.max(0.3, golpe.aviso());
        double p = NsCombateHudCalc.perigo(melhor, aviso, t);
        NsCombateRegras.Defesa d = golpe.defesa();
        // A block-only defence shows blue. Dodge-only or either defence shows red.
        int cor = d == NsCombateRegras.Defesa.BLOQUEIO ? AZUL : PERIGO;

        borda(g, largura, altura, cor, 0.45 * p * intMestre);

        String acao = t(d == NsCombateRegras.Defesa.DESVIO ? "desvie"
                : d == NsCombateRegras.Defesa.BLOQUEIO ? "defenda" : "desvie_defenda");
        // shIn gets (aviso-melhor)/0.18, so it rises over the first 0.18 s of the warning; aviso
        // 1.0 and melhor 0.91 give 0.5. shOut gets -melhor/0.30 only after impact; melhor -0.15
        // gives 1 - ss(0.5).
        double shIn = NsHudCalc.ss((aviso - melhor) / 0.18);
        double shOut = melhor < 0 ? (1 - NsHudCalc.ss(-melhor / 0.30)) : 1;
        double op = intMestre * shIn * shOut;
        // Still returns true, so carga and abertura stay hidden while the prompt fades.
        if (op < 0.02) return true;

        float cx = largura / 2f;
        // Title sits at 64% of the height but always at least 70 pixels above the bottom margin.
        float yTit = Math.min(altura * 0.64f, altura - base - 70f);
        // uT is the text scale unit: width / 240 rounded, never below 2. A width of 960 gives 4.
        float uT = Math.max(2, Math.round(largura / 240f));
        // The title wobble shrinks as the ring fills, so it steadies near impact.
        double pulso = 1 + 0.04 * Math.sin(t * 18.0) * (1 - NsCombateHudCalc.anel(melhor, aviso));

        if (!acao.isEmpty()) {
            NsHud.numero(g, acao, cx, yTit - 22f, uT, pulso, 0xFFFFFF, cor, NsCombateHudCalc.escura(cor, 0.60), op);
        }

        // Converts seconds to impact into the ms clock: agora 5000 and melhor 0.25 give momento
        // 5250.
        long momento = agora + Math.round(melhor * 1000.0);
        double aAntes = janela(c, "a", 350.0), aDepois = janela(c, "d", 350.0);
        double pRef = janela(c, "p", 250.0);
        // A dash counts when the last dash time lies in [momento - a, momento + d], with defaults
        // of 350 ms each side. With momento 5250 that is 4900..5600. It counts only when the
        // defence accepts a dodge.
        boolean saquei = d.aceitaDesvio()
                && NsCombateCliente.ultimoR() >= momento - aAntes
                && NsCombateCliente.ultimoR() <= momento + aDepois;
        // Guarding is checked as a live state at draw time, with no time window.
        boolean guardei = d.aceitaGuarda() && NsCombateCliente.guardando();
        // The perfect window uses "p" (default 250 ms) before and "d" after, in seconds; inside it
        // the chips and the "agora" text turn gold.
        boolean dentroPerfeito = NsCombateHudCalc.agora(melhor, pRef / 1000.0, aDepois / 1000.0);

        String ou = t("ou");
        double anel = NsCombateHudCalc.anel(melhor, aviso);

        KeyMapping kDes = KeyBinds.DASH_KEY, kGua = KeyBinds.BLOCK_KEY;
        // Either defence shows both chips centred as one row with "ou" between them. The gap is a
        // fixed 6 pixels when that translation is empty.
        if (d == NsCombateRegras.Defesa.QUALQUER) {
            String tDes = teclaR(), tGua = teclaGuarda();
            float wDes = chipLarg(kDes, tDes), wOu = ou.isEmpty() ? 6f : AmHud.larg(ou) + 10f, wGua = chipLarg(kGua, tGua);
            float x0 = cx - (wDes + wOu + wGua) / 2f;
            chip(g, x0 + wDes / 2f, yTit + 6f, kDes, tDes, t("dica.desvio"), PERIGO,
                    saquei, dentroPerfeito, anel, op, t);
            if (!ou.isEmpty()) {
                AmHud.txt(g, ou, x0 + wDes + 5f, yTit + 2f, 0xC9D6E2, op, 1f);
            }
            chip(g, x0 + wDes + wOu + wGua / 2f, yTit + 6f, kGua, tGua, t("dica.guarda"), AZUL,
                    guardei, dentroPerfeito, anel, op, t);
        } else if (d == NsCombateRegras.Defesa.DESVIO) {
            chip(g, cx, yTit + 6f, kDes, teclaR(), t("dica.desvio"), PERIGO,
                    saquei, dentroPerfeito, anel, op, t);
        } else {
            chip(g, cx, yTit + 6f, kGua, teclaGuarda(), t("dica.guarda"), AZUL,
                    guardei, dentroPerfeito, anel, op, t);
        }

        // "agora" flashes only inside the perfect window and only until a dash or guard has
        // registered.
        if (dentroPerfeito && !saquei && !guardei) {
            String txtAgora = t("agora");
            if (!txtAgora.isEmpty()) {
                double ap = 0.7 + 0.3 * Math.abs(Math.sin(t * 14.0));
                AmHud.txt(g, txtAgora, cx - AmHud.larg(txtAgora) / 2f, yTit + 30f, OURO, op * ap, 1f);
            }
        }
        return true;
    }

    /**
     * Returns the button number 0 to 2 for a mouse binding without a modifier. It returns -1 for
     * null, any modifier, keyboard keys, higher buttons, or when reading the binding throws or
     * fails to link.
     */
    static int botaoDoMouse(KeyMapping k) {
        try {
            if (k == null || k.getKeyModifier() != KeyModifier.NONE) return -1;
            return k.getKey().m_84868_() == InputConstants.Type.MOUSE && k.getKey().m_84873_() <= 2
                    ? k.getKey().m_84873_() : -1;
        } catch (RuntimeException | LinkageError ex) { return -1; }
    }

    /**
     * Repeats chip's width rule and adds 18 for the ring margin, so any change to chip's sizing
     * must be made here too or the QUALQUER row will be off-centre.
     */
    static float chipLarg(KeyMapping k, String rotulo) {
        float w = botaoDoMouse(k) >= 0 ? 22f : Math.max(22f, AmHud.larg(rotulo) + 14f);
        return w + 18f;
    }

    static void chip(GuiGraphics g, float cx, float y, KeyMapping k, String rotulo, String dica,
                     int cor, boolean feito, boolean dentro, double anel, double op, double t) {
        int btn = botaoDoMouse(k);
        // Mouse chips are a fixed 22x22. Key chips are the label width plus 14, at least 22, and
        // 16 high.
        float w = btn >= 0 ? 22f : Math.max(22f, AmHud.larg(rotulo) + 14f), h = btn >= 0 ? 22f : 16f;
        // Ring radius is half the larger side plus 8; a 22-wide chip gives 19.
        float r = Math.max(w, h) / 2f + 8f;
        int corA = dentro ? OURO : cor;
        AmDesenho.arco(g, cx, y, r, 3.0f, 0, Math.PI * 2, AmDesenho.argb(FUNDO, 0.65 * op));
        // The progress arc starts at the top (-π/2) and sweeps 2π·anel. It is skipped below 0.002
        // so no speck shows at zero.
        if (anel > 0.002) {
            AmDesenho.arco(g, cx, y, r, 2.0f, -Math.PI / 2, Math.PI * 2 * anel,
                    AmDesenho.argb(corA, op));
        }
        // Gold outer ring breathing by ±2 pixels marks the perfect window.
        if (dentro) {
            AmDesenho.arco(g, cx, y, r + 3f + (float) (2.0 * Math.sin(t * 16.0)), 1.0f, 0, Math.PI * 2,
                    AmDesenho.argb(OURO, 0.55 * op));
        }
        if (feito) {
            AmDesenho.brilhoRadial(g, cx, y, r * 1.6f, r * 1.6f, AmDesenho.argb(VERDE, 0.35 * op));
        }
        if (btn >= 0) {
            mouse(g, cx, y, btn, feito ? VERDE : cor, feito, op);
        } else {
            // The shimmer value (t*0.9)%1.6-0.3 cycles from -0.3 to 1.3 about every 1.78 s. A
            // finished chip passes -1 instead and turns green with dark text.
            AmHud.placa(g, cx - w / 2f, y - h / 2f, w, h,
                    AmHud.placa(4f, feito ? AmDesenho.argb(VERDE, 0.95) : AmDesenho.argb(FUNDO, 0.92),
                            feito ? 0 : AmDesenho.argb(cor, 0.95), 0, 1.0, 0, null,
                            feito ? -1 : (t * 0.9) % 1.6 - 0.3, AmDesenho.argb(0xFFFFFF, 0.10), op));
            AmHud.txt(g, rotulo, cx - AmHud.larg(rotulo) / 2f, y - 4f,
                    feito ? 0x0C1A12 : 0xFFFFFF, op, 1f);
        }
        // The hint is drawn at 0.7 scale, so its width is scaled by 0.7 before centring.
        if (dica != null && !dica.isEmpty()) {
            AmHud.txt(g, dica, cx - AmHud.larg(dica) * 0.7f / 2f, y + r + 3f,
                    NsHudCalc.clara(cor, 0.25), op * 0.9, 0.7f);
        }
    }

    /**
     * Draws a 12x17 mouse icon. Button 0 fills the left half with a cut corner, button 1 the right
     * half, and any other value a small wheel bar. A divider runs across at meio, six pixels from
     * the top.
     */
    static void mouse(GuiGraphics g, float cx, float cy, int btn, int cor, boolean feito, double op) {
        float w = 12f, h = 17f, x = cx - w / 2f, y = cy - h / 2f, meio = y + 6f;
        AmHud.placa(g, x, y, w, h,
                AmHud.placa(3f, AmDesenho.argb(FUNDO, 0.92), AmDesenho.argb(cor, 0.95), 0, 1.0, 0, null, -1, 0, op));
        // esq is five points because its top-left corner is bevelled by 2.5; dir is a plain
        // four-point rectangle.
        float[] esq = { x + 1f + 2.5f, y + 1f, cx - 0.5f, y + 1f, cx - 0.5f, meio, x + 1f, meio, x + 1f, y + 1f + 2.5f };
        float[] dir = { cx + 0.5f, y + 1f, x + w - 1f, y + 1f, x + w - 1f, meio, cx + 0.5f, meio };
        if (btn == 0) AmDesenho.poligono(g, esq, AmDesenho.argb(cor, op));
        else if (btn == 1) AmDesenho.poligono(g, dir, AmDesenho.argb(cor, op));
        else AmDesenho.retangulo(g, cx - 1f, y + 2f, 2f, 3f, AmDesenho.argb(cor, op));
        AmDesenho.linha(g, x + 1f, meio + 0.5f, x + w - 1f, meio + 0.5f, 0.75f, AmDesenho.argb(cor, 0.7 * op));
        // The vertical split is left out for the wheel so the wheel bar stays visible.
        if (btn != 2) AmDesenho.linha(g, cx, y + 1f, cx, meio, 0.75f, AmDesenho.argb(cor, 0.7 * op));
    }

    /**
     * Edge vignette on all four sides. An outer band st (35% of the depth) fades from full to 38%
     * of pulso, then fades to transparent over the rest of the depth. Depth is 22% of the height
     * at top and bottom and 14% of the width at the sides. A height of 500 gives a depth of 110
     * and an outer band of 38.5.
     */
    static void borda(GuiGraphics g, float largura, float altura, int cor, double pulso) {
        if (pulso < 0.01) return;
        float nt = altura * 0.22f, nl = largura * 0.14f, st = nt * 0.35f, sl = nl * 0.35f;
        int da = AmDesenho.argb(cor, pulso), me = AmDesenho.argb(cor, pulso * 0.38), vz = AmDesenho.argb(cor, 0);
        AmDesenho.gradienteV(g, 0, 0, largura, st, da, me);
        AmDesenho.gradienteV(g, 0, st, largura, nt - st, me, vz);
        AmDesenho.gradienteV(g, 0, altura - nt, largura, nt - st, vz, me);
        AmDesenho.gradienteV(g, 0, altura - st, largura, st, me, da);
        AmDesenho.gradienteH(g, 0, 0, sl, altura, da, me);
        AmDesenho.gradienteH(g, sl, 0, nl - sl, altura, me, vz);
        AmDesenho.gradienteH(g, largura - nl, 0, nl - sl, altura, vz, me);
        AmDesenho.gradienteH(g, largura - sl, 0, sl, altura, me, da);
    }

    /**
     * Each result lives for dur seconds after emMs. placa gives kp[0] as opacity and kp[1] as
     * scale, and sobe gives an upward drift. With desenharSoGolpes set, "c", "a" and the "q" texts
     * are skipped, leaving only "g" results. Results outside their lifetime or below 0.02 opacity
     * are skipped.
     */
    static void retornos(GuiGraphics g, float largura, float altura, float base, double intMestre,
                         long agora, double t, boolean desenharSoGolpes) {
        float uT = Math.max(2, Math.round(largura / 240f));
        for (NsCombateCliente.Retorno r : NsCombateCliente.retornos(agora)) {
            double tnu = (agora - r.emMs()) / 1000.0;
            if (tnu < 0 || tnu > r.dur()) continue;
            double[] kp = NsCombateHudCalc.placa(tnu, r.dur());
            double op = kp[0] * intMestre;
            if (op < 0.02) continue;
            float subir = (float) NsCombateHudCalc.sobe(tnu, r.dur());

            switch (r.k()) {
                case "g" -> {
                    // Results of "caiu" get no pop.
                    if ("caiu".equals(r.r())) break;
                    int cor = NsCombateHudCalc.cor(r.r());
                    String txt = t("r." + r.r());
                    // Placed at 40% of the height but never closer than 96 pixels to the bottom
                    // margin, then lifted by subir.
                    float y = Math.min(altura * 0.40f, altura - base - 96f) - subir;
                    // "perfeito" and "aparou" burst gold rays. "atingido" and "derrubado" flash a
                    // red border that fades over 0.6 s.
                    if ("perfeito".equals(r.r()) || "aparou".equals(r.r())) {
                        raios(g, largura / 2f, y, 46f * (float) kp[1], OURO, op, tnu);
                    }
                    if ("atingido".equals(r.r()) || "derrubado".equals(r.r())) {
                        borda(g, largura, altura, PERIGO, 0.40 * op * (1 - NsHudCalc.ss(tnu / 0.6)));
                    }
                    if (!txt.isEmpty()) {
                        NsHud.numero(g, txt, largura / 2f, y, uT, kp[1], 0xFFFFFF, cor,
                                NsCombateHudCalc.escura(cor, 0.60), op);
                    }
                    // dn tracks the y of the next line. After a damage number it moves down by
                    // uT*9+2 so the sub-line clears it.
                    float dn = y + 6f + uT * 5f;
                    String dmg = NsCombateHudCalc.menos(r.v1());
                    if (!dmg.isEmpty()) {
                        NsHud.numero(g, dmg, largura / 2f, dn + uT * 3f, Math.max(1f, uT - 1f),
                                kp[1], 0xFFE3DE, PERIGO, 0x4A1410, op);
                        dn += uT * 9 + 2;
                    }
                    String sub = "";
                    if ("derrubado".equals(r.r())) {
                        sub = t("r.derrubado.sub");
                    } else if (r.n1() >= 2 && ("desviou".equals(r.r()) || "perfeito".equals(r.r())
                            || "aparou".equals(r.r()) || "bloqueou".equals(r.r()))) {
                        sub = tf("sequencia", r.n1());
                    }
                    if (!sub.isEmpty()) {
                        linhaComPlaca(g, sub, largura / 2f, dn, NsHudCalc.clara(cor, 0.3), cor, op);
                    }
                }
                case "c" -> {
                    if (desenharSoGolpes) break;
                    // Charge results sit higher, at 30% of the height with at least 120 pixels of
                    // margin.
                    float y = Math.min(altura * 0.30f, altura - base - 120f) - subir;
                    String txt = tf("carga.meu", NsCombateHudCalc.pct(r.v1()));
                    int cor = "perfeito".equals(r.r()) ? OURO : GELO;
                    if ("perfeito".equals(r.r())) {
                        raios(g, largura / 2f, y, 50f * (float) kp[1], OURO, op, tnu);
                    }
                    if (!txt.isEmpty()) {
                        NsHud.numero(g, txt, largura / 2f, y, uT, kp[1], 0xFFFFFF, cor,
                                NsCombateHudCalc.escura(cor, 0.6), op);
                    }
                    StringBuilder sb = new StringBuilder();
                    // The line joins the release verdict, the form note and the final collective
                    // percentage, separated by three spaces, and skips whichever parts are empty.
                    if ("perfeito".equals(r.r())) sb.append(t("carga.perfeito"));
                    else if ("segurou".equals(r.r())) sb.append(t("carga.nao_soltou"));
                    if ("forma".equals(r.a())) {
                        if (sb.length() > 0) sb.append("   ");
                        sb.append(t("carga.forma"));
                    }
                    String coletivo = tf("carga.coletivo_fim", NsCombateHudCalc.pct(r.v2()));
                    if (!coletivo.isEmpty()) {
                        if (sb.length() > 0) sb.append("   ");
                        sb.append(coletivo);
                    }
                    String linha = sb.toString();
                    if (!linha.isEmpty()) {
                        linhaComPlaca(g, linha, largura / 2f, y + 6f + uT * 5f,
                                NsHudCalc.clara(cor, 0.3), cor, op);
                    }
                }
                case "a" -> {
                    if (desenharSoGolpes) break;
                    if ("fim".equals(r.r())) {
                        // The summary shows only when n1 is positive. Its plate is 24 pixels wider
                        // than the text and gold-edged.
                        String resumo = r.n1() > 0 ? tf("ataque.fim", r.n1(), r.n2()) : "";
                        if (!resumo.isEmpty()) {
                            float y = Math.min(altura * 0.30f, altura - base - 120f) - subir;
                            AmHud.placa(g, largura / 2f - AmHud.larg(resumo) / 2f - 12f, y - 9f,
                                    AmHud.larg(resumo) + 24f, 18f,
                                    AmHud.placa(5f, AmDesenho.argb(FUNDO, 0.85),
                                            AmDesenho.argb(OURO, 0.7), OURO, 1, 1, null, -1, 0, op));
                            AmHud.txt(g, resumo, largura / 2f - AmHud.larg(resumo) / 2f, y - 4f,
                                    0xFFF1C4, op, 1f);
                        }
                        break;
                    }
                    // The hit marker sits at screen centre. The "acerto" label starts 18 pixels
                    // right of centre and drifts up with subir.
                    float bx = largura / 2f + 18f, by = altura / 2f - 14f - subir;
                    marcaDeAcerto(g, largura / 2f, altura / 2f, op, tnu);
                    String ac = t("ataque.acerto");
                    if (!ac.isEmpty()) AmHud.txt(g, ac, bx, by, OURO, op, 1f);
                    if (r.n1() >= 2) {
                        String txt = tf("ataque.combo", r.n1());
                        float esc = (float) kp[1];
                        // The combo text is drawn at 0,0, so its position comes from the transform
                        // set here: a move to bx, by+11 and a scale of kp[1]*1.25. The last call
                        // undoes the transform before other drawing.
                        g.m_280168_().m_85836_();
                        g.m_280168_().m_252880_(bx, by + 11f, 0);
                        g.m_280168_().m_85841_(esc * 1.25f, esc * 1.25f, 1f);
                        AmHud.txt(g, txt, 0, 0, 0xFFF1C4, op, 1);
                        g.m_280168_().m_85849_();
                    }
                }
                case "q" -> {
                    // Only "levantou" and "resgate" draw here, and both are skipped while down;
                    // any other "q" result draws nothing.
                    float y = Math.min(altura * 0.40f, altura - base - 96f) - subir;
                    if ("levantou".equals(r.r())) {
                        if (desenharSoGolpes) break;
                        String txt = t("de_pe");
                        // Names the helper in upper case when one is given. Otherwise it shows the
                        // phase line if extra is set, or nothing.
                        String quem = r.a() != null && !r.a().isEmpty()
                                ? tf("levantou.por", r.a().toUpperCase(Locale.ROOT))
                                : r.extra() ? t("levantou.fase") : "";
                        if (!txt.isEmpty()) NsHud.numero(g, txt, largura / 2f, y, uT, kp[1], 0xFFFFFF, VERDE, 0x1E5A35, op);
                        if (!quem.isEmpty()) linhaComPlaca(g, quem, largura / 2f, y + 6f + uT * 5f, 0xCFF8DA, VERDE, op);
                    } else if ("resgate".equals(r.r())) {
                        if (desenharSoGolpes) break;
                        // A rescue with no actor still formats, with an empty name.
                        String txt = tf("resgate", r.a() == null ? "" : r.a().toUpperCase(Locale.ROOT));
                        String extra = r.n1() >= 2 ? tf("resgates", r.n1()) : "";
                        float yy = Math.min(altura * 0.24f, altura - base - 140f) - subir;
                        if (!txt.isEmpty()) {
                            float w = AmHud.larg(txt) + 30f;
                            AmHud.placa(g, largura / 2f - w / 2f, yy - 10f, w, 20f,
                                    AmHud.placa(5f, AmDesenho.argb(FUNDO, 0.86),
                                            AmDesenho.argb(VERDE, 0.8), VERDE, 1, 1, null,
                                            (tnu * 0.8) % 1.6 - 0.3, AmDesenho.argb(0xFFFFFF, 0.12), op));
                            AmHud.txt(g, txt, largura / 2f - AmHud.larg(txt) / 2f, yy - 4f, 0xE6FFEC, op, 1f);
                        }
                        if (!extra.isEmpty()) {
                            AmHud.txt(g, extra, largura / 2f - AmHud.larg(extra) * 0.8f / 2f, yy + 13f,
                                    VERDE, op, 0.8f);
                        }
                    }
                }
            }
        }
    }

    /**
     * Plate is 16 pixels wider than the text and 14 high, starting 3 pixels above the text's y.
     */
    static void linhaComPlaca(GuiGraphics g, String txt, float cx, float y, int cor, int corPlaca, double op) {
        float w = AmHud.larg(txt) + 16f;
        AmHud.placa(g, cx - w / 2f, y - 3f, w, 14f,
                AmHud.placa(4f, AmDesenho.argb(FUNDO, 0.78), AmDesenho.argb(corPlaca, 0.45), 0, 1, 0, null, -1, 0, op));
        AmHud.txt(g, txt, cx - AmHud.larg(txt) / 2f, y, cor, op, 1f);
    }

    /**
     * The burst lasts 0.45 s: at tnu 0.225, k is 0.5 and fade is half of op. A ring expands from
     * 0.5r to 2.1r, and 16 rays push outward, with even rays longer and thicker. Vertical offsets
     * are scaled by 0.55 to flatten the burst into an ellipse.
     */
    static void raios(GuiGraphics g, float cx, float cy, float r, int cor, double op, double tnu) {
        double k = NsHudCalc.clamp(tnu / 0.45, 0, 1);
        double fade = (1 - k) * op;
        if (fade < 0.02) return;
        AmDesenho.brilhoRadial(g, cx, cy, r * 2.4f, r * 1.1f, AmDesenho.argb(cor, 0.42 * fade));
        AmDesenho.brilhoRadial(g, cx, cy, r * 1.1f, r * 0.5f, AmDesenho.argb(0xFFFFFF, 0.30 * fade));
        AmDesenho.arco(g, cx, cy, (float) (r * (0.5 + 1.6 * NsHudCalc.eout(k))),
                (float) (2.5 * (1 - k) + 0.5), 0, Math.PI * 2, AmDesenho.argb(cor, 0.70 * fade));
        int raios = 16;
        for (int i = 0; i < raios; i++) {
            double ang = (i / (double) raios) * Math.PI * 2 + 0.2;
            double tam = (i % 2 == 0) ? 1.0 : 0.7;
            float e1 = (float) (r * (0.45 + 0.90 * k)), e2 = (float) (r * (0.75 + 1.5 * k * tam));
            AmDesenho.linha(g, cx + (float) Math.cos(ang) * e1, cy + (float) Math.sin(ang) * e1 * 0.55f,
                    cx + (float) Math.cos(ang) * e2, cy + (float) Math.sin(ang) * e2 * 0.55f,
                    (i % 2 == 0) ? 1.6f : 1.0f, AmDesenho.argb(cor, 0.90 * fade));
        }
    }

    /**
     * Four diagonal strokes at 45°, 135°, 225° and 315° spread from radii 4–9 to 7–14 and fade out
     * over 0.25 s.
     */
    static void marcaDeAcerto(GuiGraphics g, float cx, float cy, double op, double tnu) {
        double k = NsHudCalc.clamp(tnu / 0.25, 0, 1);
        double fade = op * (1 - k);
        if (fade < 0.02) return;
        float e1 = 4f + 3f * (float) k, e2 = 9f + 5f * (float) k;
        for (int i = 0; i < 4; i++) {
            double ang = Math.PI / 4 + i * Math.PI / 2;
            AmDesenho.linha(g, cx + (float) Math.cos(ang) * e1, cy + (float) Math.sin(ang) * e1,
                    cx + (float) Math.cos(ang) * e2, cy + (float) Math.sin(ang) * e2,
                    1.5f, AmDesenho.argb(OURO, fade));
        }
    }

    /**
     * Picks the charge whose window covers the source time, from 2 s before start to fim + release
     * window + 0.3 s. Later matches overwrite earlier ones, so the last source and last charge in
     * order win. The release window is solta when positive, else "so" ms / 1000 (default 1.5 s).
     * Example: start 10, fim 13 and solta 0 give an active span of 8.0 to 14.8.
     */
    static void carga(GuiGraphics g, float largura, float altura, float base, double intMestre,
                      long agora, double t, JsonObject c, boolean ameacaAtiva) {
        NsCombateRoteiro.Carga ativa = null;
        double tCarga = 0;
        for (AmCliente.Fonte f : AmCliente.fontes()) {
            if (f.bloco() == null || f.sobreposto() != null) continue;
            for (NsCombateRoteiro.Carga ch : doBloco(f.bloco()).cargas()) {
                double fim = ch.fim();
                double soltaJ = ch.solta() > 0 ? ch.solta() : janela(c, "so", 1500) / 1000.0;
                if (f.t() >= ch.t() - 2.0 && f.t() <= fim + soltaJ + 0.3) {
                    ativa = ch;
                    tCarga = f.t();
                }
            }
        }
        if (ativa == null) {
            NsCombateCliente.cargaAberta("");
            return;
        }
        // Charges without an id are named "c" plus their index.
        String idCarga = ativa.id() == null ? ("c" + ativa.idx()) : ativa.id();
        // The charge counts as open only from its start to fim+0.2, not during the lead-in or the
        // release phase. It is set before the threat check, so input keeps working while a hit
        // prompt hides the visuals.
        NsCombateCliente.cargaAberta(tCarga >= ativa.t() && tCarga <= ativa.fim() + 0.2 ? idCarga : "");
        if (ameacaAtiva) return;
        foco = true;
        double soltaJan = ativa.solta() > 0 ? ativa.solta() : janela(c, "so", 1500) / 1000.0;
        float uT = Math.max(2, Math.round(largura / 240f));
        float cx = largura / 2f;
        float y = Math.min(altura * 0.24f, altura - base - 150f);
        float base2 = Math.min(altura * 0.76f, altura - base - 46f);

        // Collective percentage and participant count default to 0 when "carga" is missing or not
        // an object.
        double coletivoPct = 0;
        int n = 0;
        if (c.has("carga") && c.get("carga").isJsonObject()) {
            JsonObject cg = c.getAsJsonObject("carga");
            coletivoPct = cg.has("pct") ? cg.get("pct").getAsDouble() : 0;
            n = cg.has("n") ? cg.get("n").getAsInt() : 0;
        }

        // Three phases. Before start, "prepara" fades in over 0.4 s from 2 s ahead. Up to fim, the
        // title, key ring and collective bar show. After fim, "solte" shows until the release
        // window ends.
        if (tCarga < ativa.t()) {
            double op = intMestre * NsHudCalc.ss((tCarga - (ativa.t() - 2.0)) / 0.4);
            String txt = t("carga.prepara");
            if (!txt.isEmpty()) NsHud.numero(g, txt, cx, y, Math.max(1f, uT - 1f), 1.0, 0xFFFFFF, GELO, 0x1B4A66, op);
        } else if (tCarga <= ativa.fim()) {
            double op = intMestre * NsHudCalc.ss((tCarga - ativa.t()) / 0.30);
            String txt = t("carga.titulo");
            if (!txt.isEmpty()) NsHud.numero(g, txt, cx, y, uT, 1.0 + 0.03 * Math.sin(t * 6.0),
                    0xFFFFFF, OURO, 0x6B4A12, op);
            // Own progress comes from how long this charge was held and the elapsed time, with
            // "fc" defaulting to 0.8.
            double local = NsCombateHudCalc.cargaLocal(NsCombateCliente.cargaSegurou(idCarga),
                    tCarga - ativa.t(), janela(c, "fc", 0.8));
            boolean digitando = false;
            try { digitando = KeyBinds.isPhysicallyDown(KeyBinds.KI_CHARGE); }
            catch (RuntimeException | LinkageError ex) { }
            // The last argument is the remaining share of the duration: dur 4 and 1 s elapsed give
            // 0.75. Duration is floored at 0.1 to avoid dividing by zero.
            teclaCarga(g, cx, base2, teclaC(), local, digitando, op, t,
                    1.0 - (tCarga - ativa.t()) / Math.max(0.1, ativa.dur()));
            barraColetiva(g, cx, base2 - 42f, largura, coletivoPct, n, op, t);
            if (ativa.forma()) {
                String dica = tf("carga.forma_dica", teclaG());
                if (!dica.isEmpty()) AmHud.txt(g, dica, cx - AmHud.larg(dica) * 0.8f / 2f, base2 + 22f, 0xC9D6E2, op * 0.85, 0.8f);
            }
        } else {
            double apos = tCarga - ativa.fim();
            // Fades out over 0.3 s once the release window has passed.
            double op = intMestre * (1 - NsHudCalc.ss((apos - soltaJan) / 0.3));
            String txt = t("carga.solte");
            double pk = NsCombateHudCalc.placa(apos, soltaJan + 0.3)[1];
            if (!txt.isEmpty()) NsHud.numero(g, txt, cx, y, uT + 1f, pk, 0xFFFFFF, OURO, 0x6B4A12, op);
            boolean digitando = false;
            try { digitando = KeyBinds.isPhysicallyDown(KeyBinds.KI_CHARGE); }
            catch (RuntimeException | LinkageError ex) { }
            // The progress ring is full while C is held and empty otherwise. The outer arc drains
            // as 1 - apos/soltaJan.
            teclaCarga(g, cx, base2, teclaC(), digitando ? 1 : 0, !digitando, op, t, 1 - apos / soltaJan);
            barraColetiva(g, cx, base2 - 42f, largura, coletivoPct, n, op, t);
        }
    }

    /**
     * Draws a dark ring, then a gold progress arc from the top clamped to [0,1], then a thin outer
     * ice arc for drenoClocoh. The glow and the gold key fill show when digitando is true.
     */
    static void teclaCarga(GuiGraphics g, float cx, float cy, String tecla, double progresso,
                           boolean digitando, double op, double t, double drenoClocoh) {
        float w = Math.max(22f, AmHud.larg(tecla) + 14f), h = 16f;
        float r = w / 2f + 9f;
        AmDesenho.arco(g, cx, cy, r, 4.0f, 0, Math.PI * 2, AmDesenho.argb(FUNDO, 0.7 * op));
        if (progresso > 0.002) {
            AmDesenho.arco(g, cx, cy, r, 3.0f, -Math.PI / 2,
                    Math.PI * 2 * NsHudCalc.clamp(progresso, 0, 1), AmDesenho.argb(OURO, op));
        }
        if (drenoClocoh > 0.002) {
            AmDesenho.arco(g, cx, cy, r + 5f, 1.0f, -Math.PI / 2,
                    Math.PI * 2 * NsHudCalc.clamp(drenoClocoh, 0, 1), AmDesenho.argb(GELO, 0.6 * op));
        }
        if (digitando) {
            AmDesenho.brilhoRadial(g, cx, cy, r * 1.7f, r * 1.7f,
                    AmDesenho.argb(OURO, (0.22 + 0.12 * Math.sin(t * 9.0)) * op));
        }
        AmHud.placa(g, cx - w / 2f, cy - h / 2f, w, h,
                AmHud.placa(4f, digitando ? AmDesenho.argb(OURO, 0.95) : AmDesenho.argb(FUNDO, 0.92),
                        digitando ? 0 : AmDesenho.argb(OURO, 0.9), 0, 1.0, 0, null, -1, 0, op));
        AmHud.txt(g, tecla, cx - AmHud.larg(tecla) / 2f, cy - 4f, digitando ? 0x2A1C05 : 0xFFFFFF, op, 1f);
    }

    static void barraColetiva(GuiGraphics g, float cx, float y, float largura, double pct, int n, double op, double t) {
        // The bar is 42% of the width, at most 220 pixels. Its fill spans w-6 times pct clamped to
        // [0,1], so a 220 bar at 0.5 fills 107.
        float w = Math.min(largura * 0.42f, 220f), h = 12f, x = cx - w / 2f, y0 = y - h / 2f;
        double p = NsHudCalc.clamp(pct, 0, 1);
        AmHud.placa(g, x, y0, w, h,
                AmHud.placa(5f, AmDesenho.argb(FUNDO, 0.86), AmDesenho.argb(OURO, 0.55), OURO, 1, 1, null, -1, 0, op));
        float fil = (float) ((w - 6f) * p);
        if (fil > 1f) {
            AmDesenho.gradienteH(g, x + 3f, y0 + 3f, fil, h - 6f,
                    AmDesenho.argb(0xC8962A, 0.9 * op), AmDesenho.argb(0xFFF1C4, op));
            AmDesenho.brilhoRadial(g, x + 3f + fil, y, 10f, 8f,
                    AmDesenho.argb(0xFFF1C4, (0.45 + 0.2 * Math.sin(t * 8.0)) * op));
        }
        String coletiva = t("carga.coletivo");
        // The label uses the unclamped pct, so values above 1.001 add the supercharge text while
        // the fill stays full.
        String numero = NsCombateHudCalc.pct(pct) + (pct > 1.001 ? "  " + t("carga.supercarga") : "");
        if (!coletiva.isEmpty()) AmHud.txt(g, coletiva, x, y0 - 11f, 0xF2E3B8, op, 1f);
        AmHud.txt(g, numero, x + w - AmHud.larg(numero), y0 - 11f, 0xFFF1C4, op, 1f);
        if (n > 0) {
            String quem = tf("carga.quantos", n);
            if (!quem.isEmpty()) AmHud.txt(g, quem, cx - AmHud.larg(quem) * 0.75f / 2f, y0 + h + 3f, 0xC9D6E2, op * 0.8, 0.75f);
        }
    }

    /**
     * Finds the last opening whose window covers the source time, from 4 s before start to
     * fim+0.4. The aim marker is drawn even during a hit prompt; only the title, key combo and
     * crowd box give way to it.
     */
    static void abertura(GuiGraphics g, float largura, float altura, float base, double intMestre,
                         long agora, double t, JsonObject c, boolean ameacaAtiva, Minecraft mc) {
        NsCombateRoteiro.Abertura ativa = null;
        double tAb = 0;
        for (AmCliente.Fonte f : AmCliente.fontes()) {
            if (f.bloco() == null || f.sobreposto() != null) continue;
            for (NsCombateRoteiro.Abertura ab : doBloco(f.bloco()).aberturas()) {
                if (f.t() >= ab.t() - 4.0 && f.t() <= ab.fim() + 0.4) {
                    ativa = ab;
                    tAb = f.t();
                }
            }
        }
        if (ativa == null) return;

        double[] off = ativa.anc() == null || "o".equals(ativa.anc()) ? new double[3] : AmCliente.ancora(ativa.anc());
        Vec3 alvo = AmCliente.mundo(off[0] + ativa.x(), off[1] + ativa.y(), off[2] + ativa.z());
        Vec3 olhos = mc.f_91074_.m_146892_(), olhar = mc.f_91074_.m_20154_();
        // Aim test uses the eye position, the look vector, the target, raio and "mg" (default 10).
        boolean naMira = NsCombateRegras.naMira(olhos.f_82479_, olhos.f_82480_, olhos.f_82481_,
                olhar.f_82479_, olhar.f_82480_, olhar.f_82481_, alvo.f_82479_, alvo.f_82480_, alvo.f_82481_,
                ativa.raio(), janela(c, "mg", 10.0));

        double shIn = NsHudCalc.ss((tAb - (ativa.t() - 4.0)) / 0.4), shOut = 1 - NsHudCalc.ss((tAb - ativa.fim()) / 0.4);
        double op = intMestre * shIn * shOut;
        // pode is false before the opening starts, so the marker stays ice blue until then, even
        // when aimed.
        mira(g, largura, altura, base, alvo, ativa.raio(), naMira, op, t, tAb >= ativa.t());

        if (ameacaAtiva) return;
        foco = true;
        float uT = Math.max(2, Math.round(largura / 240f));
        float cx = largura / 2f;
        float y = Math.min(altura * 0.22f, altura - base - 150f);
        String titulo = t(tAb < ativa.t() ? "ataque.prepara" : "ataque.titulo");
        if (!titulo.isEmpty()) {
            NsHud.numero(g, titulo, cx, y, tAb < ativa.t() ? Math.max(1f, uT - 1f) : uT, 1.0,
                    0xFFFFFF, OURO, 0x6B4A12, op);
        }
        String secBase = t("ataque.tecla");
        float y2 = Math.min(altura * 0.76f, altura - base - 46f);
        rajada(g, cx, y2, op, t);
        if (!secBase.isEmpty()) {
            AmHud.txt(g, secBase, cx - AmHud.larg(secBase) * 0.75f / 2f, y2 + 13f, 0xC9D6E2, op * 0.9, 0.75f);
        }
        int multidao = 0;
        // The crowd total is read only when "ataque" is an object with "tot"; otherwise it stays
        // 0.
        if (c.has("ataque") && c.get("ataque").isJsonObject() && c.getAsJsonObject("ataque").has("tot")) {
            multidao = c.getAsJsonObject("ataque").get("tot").getAsInt();
        }
        String l1 = tf("ataque.multidao", multidao);
        String l2 = NsCombateCliente.ataqueMeus() > 0 ? tf("ataque.meus", NsCombateCliente.ataqueMeus()) : "";
        // The crowd box appears only after the opening starts. ChampionsOverlayFrame.placeEvento
        // places it near the right edge below base+40, and 16 or 27 pixels high depending on
        // whether the player's own count is shown. A null box means it was not placed, so nothing
        // is drawn.
        if (!l1.isEmpty() && tAb >= ativa.t()) {
            float w = Math.max(AmHud.larg(l1), AmHud.larg(l2)) + 22f;
            OverlayPacking.Box box = ChampionsOverlayFrame.placeEvento("show_multidao", (int) Math.ceil(w),
                    l2.isEmpty() ? 16 : 27, (int) Math.floor(largura - w - 8f),
                    (int) Math.floor(base + 40f), EventoHudLugar.Direcao.DESCE, 0, true);
            if (box == null) {
                return;
            }
            float x = box.x();
            float py = box.y();
            AmHud.placa(g, x, py, w, l2.isEmpty() ? 16f : 27f,
                    AmHud.placa(5f, AmDesenho.argb(FUNDO, 0.82), AmDesenho.argb(OURO, 0.5), OURO, 1, 1, "dir", -1, 0, op));
            AmHud.txt(g, l1, x + 11f, py + 4f, 0xFFF1C4, op, 1f);
            if (!l2.isEmpty()) AmHud.txt(g, l2, x + 11f, py + 15f, 0xC9D6E2, op, 1f);
        }
    }

    /**
     * Draws the modifier key, a "+", then the use key, centred as one row. A mouse binding becomes
     * the mouse icon, and a blank keyboard name becomes "?". The modifier chip turns gold while
     * physically held.
     */
    static void rajada(GuiGraphics g, float cx, float y, double op, double t) {
        KeyMapping kMod = NsTeclas.segundaFuncao(), kUse = NsTeclas.usar();
        String mod = tecla(kMod, "ALT"), use = tecla(kUse, "");
        int btn = botaoDoMouse(kUse);
        if (btn < 0 && use.isBlank()) use = "?";
        boolean modDown = false;
        try { modDown = kMod != null && KeyBinds.isPhysicallyDown(kMod); }
        catch (RuntimeException | LinkageError ex) { }
        float wMod = Math.max(22f, AmHud.larg(mod) + 14f);
        float wUse = btn >= 0 ? 14f : Math.max(22f, AmHud.larg(use) + 14f);
        float wMais = AmHud.larg("+") + 10f;
        float x0 = cx - (wMod + wMais + wUse) / 2f;
        AmHud.placa(g, x0, y - 8f, wMod, 16f,
                AmHud.placa(4f, modDown ? AmDesenho.argb(OURO, 0.95) : AmDesenho.argb(FUNDO, 0.92),
                        modDown ? 0 : AmDesenho.argb(OURO, 0.9), 0, 1.0, 0, null, modDown ? -1 : (t * 0.9) % 1.6 - 0.3,
                        AmDesenho.argb(0xFFFFFF, 0.10), op));
        AmHud.txt(g, mod, x0 + wMod / 2f - AmHud.larg(mod) / 2f, y - 4f, modDown ? 0x2A1C05 : 0xFFFFFF, op, 1f);
        AmHud.txt(g, "+", x0 + wMod + 5f, y - 4f, 0xC9D6E2, op, 1f);
        float xu = x0 + wMod + wMais;
        if (btn >= 0) {
            mouse(g, xu + wUse / 2f, y, btn, OURO, false, op);
        } else {
            AmHud.placa(g, xu, y - 8f, wUse, 16f,
                    AmHud.placa(4f, AmDesenho.argb(FUNDO, 0.92), AmDesenho.argb(OURO, 0.9), 0, 1.0, 0, null, -1, 0, op));
            AmHud.txt(g, use, xu + wUse / 2f - AmHud.larg(use) / 2f, y - 4f, 0xFFFFFF, op, 1f);
        }
    }

    /**
     * Projects the target to GUI space; a null projection draws nothing. When marcador flags m[2],
     * a ring is drawn at the point with radius raio / distance * altura * 0.9, clamped to 14..30%
     * of the height. Example: raio 3, distance 10 and height 500 give 135. Distance is floored at
     * 4 and is 30 with no player.
     */
    static void mira(GuiGraphics g, float largura, float altura, float base, Vec3 alvo,
                     double raio, boolean naMira, double op, double t, boolean pode) {
        if (op < 0.02) return;
        double[] ts = AmTela.naTelaGui(alvo);
        if (ts == null) return;
        double[] m = AmHudCalc.marcador(ts[0], ts[1], ts[2] > 0.5, largura, altura, 22, base + 22f);
        int cor = (naMira && pode) ? OURO : GELO;
        double aMira = NsCombateHudCalc.mira(naMira && pode, t);
        if (m[2] > 0.5) {
            Minecraft mc = Minecraft.m_91087_();
            float r = (float) NsHudCalc.clamp(raio
                    / (mc.f_91074_ == null ? 30.0 : Math.max(4.0, mc.f_91074_.m_146892_().m_82554_(alvo)))
                    * altura * 0.9, 14, altura * 0.30);
            AmDesenho.arco(g, (float) m[0], (float) m[1], r, 1.5f, 0, Math.PI * 2, AmDesenho.argb(cor, op * aMira));
            AmDesenho.arco(g, (float) m[0], (float) m[1], r + 4f, 0.75f, t * 0.8, Math.PI * 1.2,
                    AmDesenho.argb(cor, 0.5 * op * aMira));
            for (int i = 0; i < 4; i++) {
                double ang = i * Math.PI / 2 + t * 0.6;
                AmDesenho.losango(g, (float) m[0] + (float) Math.cos(ang) * r, (float) m[1] + (float) Math.sin(ang) * r,
                        3.2f, AmDesenho.argb(cor, op * aMira), 0);
            }
            if (naMira && pode) {
                AmDesenho.brilhoRadial(g, (float) m[0], (float) m[1], r * 1.3f, r * 1.3f, AmDesenho.argb(OURO, 0.16 * op));
            }
        } else {
            // Otherwise an arrow turned by m[3] is drawn at the marker point.
            AmDesenho.poligono(g, AmDesenho.girar((float) m[0], (float) m[1],
                    new float[] { 8, 0, -4, -6, -1.5f, 0, -4, 6 }, m[3]), AmDesenho.argb(cor, op));
        }
    }

    /**
     * Three stacked borders darken the edges, and the top one pulses red. tnu counts from
     * caidoDesde, and the fade-in takes 0.35 s. The title's scale uses placa with a huge duration
     * so it never runs out.
     */
    static void caido(GuiGraphics g, float largura, float altura, float base, double intMestre, long agora, double t) {
        double tnu = (agora - NsCombateCliente.caidoDesde()) / 1000.0;
        double op = intMestre * NsHudCalc.ss(tnu / 0.35);
        borda(g, largura, altura, 0x02050A, 0.82 * op);
        borda(g, largura, altura, 0x0A1830, 0.45 * op);
        borda(g, largura, altura, PERIGO, 0.16 * op * (0.6 + 0.4 * Math.sin(t * 2.2)));

        float uT = Math.max(2, Math.round(largura / 240f));
        float cx = largura / 2f;
        float y = Math.min(altura * 0.36f, altura - base - 110f);
        String titulo = t("caido.titulo");
        if (!titulo.isEmpty()) {
            NsHud.numero(g, titulo, cx, y, uT + 1f, NsCombateHudCalc.placa(tnu, 1e9)[1],
                    0xFFFFFF, PERIGO, 0x4A1410, op);
        }

        String quem = NsCombateCliente.ajudaQuem();
        float y2 = y + 14f + uT * 6f;
        // While a helper is named, a green plate shows their progress bar from ajudaFrac, and the
        // method returns early, skipping the self-recovery line.
        if (!quem.isEmpty()) {
            String txt = tf("caido.ajuda", quem.toUpperCase(Locale.ROOT));
            float w = Math.max(160f, AmHud.larg(txt) + 30f);
            AmHud.placa(g, cx - w / 2f, y2 - 10f, w, 30f,
                    AmHud.placa(5f, AmDesenho.argb(FUNDO, 0.88), AmDesenho.argb(VERDE, 0.85), VERDE, 1, 1, null, -1, 0, op));
            AmHud.txt(g, txt, cx - AmHud.larg(txt) / 2f, y2 - 5f, 0xE6FFEC, op, 1f);
            double frac = NsCombateCliente.ajudaFrac();
            float bw = w - 24f;
            AmDesenho.retangulo(g, cx - bw / 2f, y2 + 9f, bw, 3f, AmDesenho.argb(0x22323F, 0.9 * op));
            if (frac > 0.002) {
                AmDesenho.gradienteH(g, cx - bw / 2f, y2 + 9f, (float) (bw * frac), 3f,
                        AmDesenho.argb(0x2E9E5B, op), AmDesenho.argb(VERDE, op));
                AmDesenho.brilhoRadial(g, cx - bw / 2f + (float) (bw * frac), y2 + 10.5f, 7f, 5f,
                        AmDesenho.argb(VERDE, 0.6 * op));
            }
            return;
        } else {
            // With no helper, the hint names the stand-up key chosen by teclaLevantar.
            String dica = tf("caido.dica", teclaLevantar());
            if (!dica.isEmpty()) {
                float w = AmHud.larg(dica) + 30f;
                AmHud.placa(g, cx - w / 2f, y2 - 10f, w, 20f,
                        AmHud.placa(5f, AmDesenho.argb(FUNDO, 0.86), AmDesenho.argb(GELO, 0.6), GELO, 1, 1, null,
                                (t * 0.5) % 1.6 - 0.3, AmDesenho.argb(0xFFFFFF, 0.08), op));
                AmHud.txt(g, dica, cx - AmHud.larg(dica) / 2f, y2 - 4f, GELO_CLARO, op, 1f);
            }
        }
        long ate = NsCombateCliente.caidoAte();
        // Shows the remaining time while caidoAte is still ahead of agora, and the phase-end text
        // otherwise.
        String sozinho = ate > agora ? tf("caido.sozinho", NsCombateHudCalc.prazo(ate - agora)) : t("caido.sozinho_fase");
        if (!sozinho.isEmpty()) {
            AmHud.txt(g, sozinho, cx - AmHud.larg(sozinho) * 0.85f / 2f, y2 + 16f, 0xC9D6E2, op * 0.9, 0.85f);
        }
    }
}
