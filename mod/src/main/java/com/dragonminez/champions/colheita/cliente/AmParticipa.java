/*
 * Client-side participation layer for a timed show. It reads on/off switches and tuning numbers
 * from a "participa" section of the server's v4 state, and each one can be overridden by a JVM
 * system property. Server messages keep per-window counts, the show level and the server's
 * "perfect" verdict in static maps and fields. Mouse and key events, plus a per-frame poll, track
 * attack, jump and charge-key input, and the render tick turns that input into hold reports,
 * release ("solte") timing and flame lighting. All the static state is shared between the event
 * handlers and is reset on logout, and the Setup class must run first so the server listeners and
 * the world draw hook are installed.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmParticipaCalc;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.client.util.ChampionsGameplayInputGuard;
import com.dragonminez.client.util.KeyBinds;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AmParticipa {
    private AmParticipa() {}

    static final String P = "dragonminez.champions.amanhecer.v4.participa";

    /**
     * Read once when the class loads. Only the literal "false" (any case) turns it off, so a
     * missing property or any other text leaves it on.
     */
    public static final boolean LIGADO = !"false".equalsIgnoreCase(
            System.getProperty(P, "true"));
    // Bits: 1 chama, 2 disparo, 4 marcadores/pessoais/linha, 8 regra do solte, 16 segura.
    public static volatile int auditDesligar = 0;

    /**
     * Returns null unless the v4 state has an object under "participa", so every setting falls
     * back to its default before state arrives.
     */
    static JsonObject secao() {
        JsonObject v4 = com.dragonminez.champions.colheita.cliente.AmV4Cliente.estadoV4();
        return (v4 != null && v4.has("participa") && v4.get("participa").isJsonObject())
                ? v4.getAsJsonObject("participa") : null;
    }

    /**
     * A system property beats the server value, and any property text other than "false" counts as
     * true, so "0" gives true. A JSON primitive goes through Gson's boolean conversion, and padrao
     * is used only if that throws or the field is absent.
     */
    static boolean chave(String campo, String jvm, boolean padrao) {
        String s = System.getProperty(P + "." + jvm);
        if (s != null) return !"false".equalsIgnoreCase(s.trim());
        JsonObject o = secao();
        if (o != null && o.has(campo) && o.get(campo).isJsonPrimitive()) {
            try { return o.get(campo).getAsBoolean(); }
            catch (RuntimeException jamais) { return padrao; }
        }
        return padrao;
    }

    /**
     * The precedence is reversed from chave: the JSON value is read first and a parseable property
     * then replaces it, while an unparseable property keeps the JSON value. NaN or infinity
     * returns padrao unclamped, and anything else is clamped. For chamaOpacidade, a property of
     * "5" gives 1.0 and "NaN" gives 0.85.
     */
    static double numero(String campo, String jvm, double padrao, double min, double max) {
        double v = padrao;
        JsonObject o = secao();
        if (o != null && o.has(campo) && o.get(campo).isJsonPrimitive()) {
            try { v = o.get(campo).getAsDouble(); } catch (RuntimeException jamais) { }
        }
        String s = System.getProperty(P + "." + jvm);
        if (s != null) { try { v = Double.parseDouble(s.trim()); } catch (NumberFormatException jamais) { } }
        if (!Double.isFinite(v)) return padrao;
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Master gate for the visual extras and the shot. solteRegra, segura, disparoDaVaga and the
     * numeric settings do not depend on it.
     */
    public static boolean extras() {
        return LIGADO && com.dragonminez.champions.colheita.cliente.AmV4Cliente.peca("participa");
    }

    public static boolean solteRegra() {
        // Bit 8 of auditDesligar switches this rule off whatever the config says.
        return chave("solte", "solte", true) && (auditDesligar & 8) == 0;
    }

    public static boolean disparo() {
        return extras() && chave("disp", "disparo", true) && (auditDesligar & 2) == 0;
    }

    public static boolean disparoDaVaga() {
        return chave("dVaga", "disparoDaVaga", false);
    }

    public static boolean chama() {
        return extras() && chave("chama", "chama", true) && (auditDesligar & 1) == 0;
    }

    public static double chamaOpacidade() { return numero("chOp", "chamaOpacidade", 0.85, 0.1, 1.0); }

    public static double chamaTamanho() { return numero("chTam", "chamaTamanho", 1.0, 0.3, 2.0); }

    public static double chamaPrimeiraPessoa() { return numero("ch1p", "chamaPrimeiraPessoa", 0.6, 0.0, 1.0); }

    public static double chamaTetoTela() { return numero("chTeto", "chamaTetoTela", 0.22, 0.05, 0.6); }

    public static boolean marcador() {
        return extras() && chave("marca", "marcador", true) && (auditDesligar & 4) == 0;
    }

    public static boolean pessoais() {
        return extras() && chave("pess", "pessoais", true) && (auditDesligar & 4) == 0;
    }

    public static boolean linhaPortador() {
        return extras() && chave("linha", "linhaPortador", true) && (auditDesligar & 4) == 0;
    }

    public static boolean segura() {
        return chave("seg", "segura", true) && (auditDesligar & 16) == 0;
    }

    public static double solteChipDepois() { return numero("chipS", "solteChipDepois", 0.36, 0.0, 3.0); }

    public static boolean chamaPalcos() {
        return chama() && chave("chPalco", "chamaPalcos", true);
    }

    public static double chamaPalcoTamanho() { return numero("chPalTam", "chamaPalcoTamanho", 1.0, 0.0, 2.0); }

    public static double nivelCartaoEm() { return numero("nivEm", "nivelCartaoEm", 32.3, 0.0, 118.0); }

    public static boolean nivelCartaoCanto() { return chave("nivCanto", "nivelCartaoCanto", false); }

    public static boolean reiCala() { return chave("reiCala", "reiCalaComPrimario", true); }

    public static double reiFalaEspera() { return numero("reiEsp", "reiFalaEspera", 2.5, 0.0, 5.0); }

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void setupAmParticipa(FMLClientSetupEvent e) {
            // Runs on the client main thread after setup. The previous world hook is captured
            // first, so whatever it drew still draws before the participation effects.
            e.enqueueWork(() -> {
                AmV4Cliente.ouvir("janela", AmParticipa::janela);
                AmV4Cliente.ouvir("pct", AmParticipa::pct);
                AmV4Cliente.ouvir("nivel", AmParticipa::nivel);
                AmV4Cliente.ouvir("solte", AmParticipa::solteAceito);
                final AmMundo.Peca antes = AmMundo.PUXAO;
                AmMundo.PUXAO = () -> {
                    if (antes != null) antes.desenhar();
                    AmParticipaFx.mundo();
                };
            });
        }
    }

    // Por janela: {contagem, plateia, terminou, acesas}.
    static final Map<String, int[]> CONTAS = new HashMap<>();
    /**
     * Zero means no level has come from the server, and nivel only stores the values 1 to 3.
     */
    static int nivelServidor;
    static long nivelMs;

    /**
     * Returns "" for a missing or non-primitive field, so callers test isEmpty instead of null.
     */
    static String str(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "";
    }

    /**
     * getAsInt throws on non-numeric strings, and that case returns p as well.
     */
    static int inteiro(JsonObject o, String k, int p) {
        try {
            return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsInt() : p;
        } catch (RuntimeException e) {
            return p;
        }
    }

    /**
     * A new slot starts as {-1,0,0,-1}: count unknown, no audience, not finished, lit count
     * unknown. The count only grows through max, so a late smaller n cannot lower it: with c[0]=7,
     * a message with n=5 keeps 7. An "abre" in the same message zeroes the count before n is
     * applied.
     */
    static void janela(JsonObject o) {
        String id = str(o, "id");
        String fase = str(o, "fase");
        if (id.isEmpty()) return;
        int[] c = CONTAS.computeIfAbsent(id, k -> new int[] {-1, 0, 0, -1});
        if ("abre".equals(fase)) { c[0] = 0; c[2] = 0; c[3] = -1; }
        if (o.has("n")) c[0] = Math.max(c[0], inteiro(o, "n", 0));
        int pl = inteiro(o, "plateia", 0);
        if (pl > 0) c[1] = pl;
        if (o.has("acesas")) c[3] = inteiro(o, "acesas", -1);
        if ("fim".equals(fase)) c[2] = 1;
    }

    /**
     * Progress messages carry the audience size as "de", and only a positive value replaces it.
     */
    static void pct(JsonObject o) {
        String id = str(o, "id");
        if (id.isEmpty()) return;
        int[] c = CONTAS.computeIfAbsent(id, k -> new int[] {-1, 0, 0, -1});
        int de = inteiro(o, "de", 0);
        if (de > 0) c[1] = de;
        if (o.has("acesas")) c[3] = inteiro(o, "acesas", -1);
    }

    static void nivel(JsonObject o) {
        int n = inteiro(o, "n", 0);
        if (n >= 1 && n <= 3) { nivelServidor = n; nivelMs = AmCliente.agoraMs(); }
    }

    /**
     * Only the current solte tracker is touched. A server value of 1 forces perfeito() to true,
     * while 0 still leaves the local decision in force.
     */
    static void solteAceito(JsonObject o) {
        SolteJ s = solte;
        if (s != null && o.has("perfeito")) {
            try { s.servidorPerfeito = o.get("perfeito").getAsBoolean() ? 1 : 0; }
            catch (RuntimeException ruim) { }
        }
    }

    /**
     * The live count is preferred once it is at least 0, then the window entry in the v4 state,
     * else -1.
     */
    public static int conta(String id) {
        int[] c = CONTAS.get(id);
        if (c != null && c[0] >= 0) return c[0];
        JsonObject j = estadoJanela(id);
        return j != null ? inteiro(j, "n", -1) : -1;
    }

    /**
     * Uses 80 when neither the live slot nor the state entry gives a positive audience.
     */
    public static int plateia(String id) {
        int[] c = CONTAS.get(id);
        if (c != null && c[1] > 0) return c[1];
        JsonObject j = estadoJanela(id);
        int p = j != null ? inteiro(j, "plateia", 0) : 0;
        return p > 0 ? p : 80;
    }

    /**
     * The lit count comes from the slot of the window with id "chama", falling back to the state's
     * "chamas" field.
     */
    public static int acesas() {
        int[] c = CONTAS.get("chama");
        if (c != null && c[3] >= 0) return c[3];
        JsonObject v4 = com.dragonminez.champions.colheita.cliente.AmV4Cliente.estadoV4();
        return v4 != null && v4.has("chamas") ? inteiro(v4, "chamas", -1) : -1;
    }

    /**
     * Linear scan that returns the first entry whose id matches. Any Gson exception yields null.
     */
    static JsonObject estadoJanela(String id) {
        try {
            JsonObject v4 = com.dragonminez.champions.colheita.cliente.AmV4Cliente.estadoV4();
            if (v4 == null || !v4.has("janelas") || !v4.get("janelas").isJsonArray()) return null;
            for (JsonElement e : v4.getAsJsonArray("janelas")) {
                if (e.isJsonObject() && id.equals(str(e.getAsJsonObject(), "id"))) return e.getAsJsonObject();
            }
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Priority is the server message, then "nivel.n" in the state if positive, then the rounded
     * curve value. A curve of 2.4 gives 2, while 3.6 rounds to 4 and falls outside 1 to 3, giving
     * 0.
     */
    public static int nivelDaHora() {
        if (nivelServidor > 0) return nivelServidor;
        try {
            JsonObject v4 = com.dragonminez.champions.colheita.cliente.AmV4Cliente.estadoV4();
            if (v4 != null && v4.has("nivel") && v4.get("nivel").isJsonObject()) {
                int n = inteiro(v4.getAsJsonObject("nivel"), "n", 0);
                if (n > 0) return n;
            }
        } catch (RuntimeException jamais) { }
        int c = (int) Math.round(AmCliente.curva("pt.nivel", 0.0));
        return (c >= 1 && c <= 3) ? c : 0;
    }

    public static JsonObject pessoal() {
        try {
            JsonObject p = AmCliente.pessoal();
            return p != null && p.has("v4") && p.get("v4").isJsonObject()
                    ? p.getAsJsonObject("v4") : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Returns 0 when there is no personal v4 section; otherwise the raw mask goes to
     * AmParticipaCalc.bits.
     */
    public static int entalhes() {
        JsonObject p = pessoal();
        return p == null ? 0 : AmParticipaCalc.bits(inteiro(p, "entalhes", 0));
    }

    /**
     * Slot n from 1 to 4 maps to bit n-1, so a mask of 5 (binary 101) marks slots 1 and 3.
     */
    public static boolean entalheMeu(int n) {
        JsonObject p = pessoal();
        return p != null && n >= 1 && n <= 4 && (inteiro(p, "entalhes", 0) & (1 << (n - 1))) != 0;
    }

    /**
     * Caches, per simple class name, whether that class exists in this package, including negative
     * results.
     */
    private static final Map<String, Boolean> CLASSES = new HashMap<>();

    /**
     * initialize=false looks the class up without running its static initializer. Linkage errors
     * count as absent.
     */
    static boolean classe(String n) {
        return CLASSES.computeIfAbsent(n, k -> {
            try { Class.forName(AmParticipa.class.getPackageName() + "." + k, false,
                    AmParticipa.class.getClassLoader()); return true; }
            catch (ClassNotFoundException | LinkageError jamais) { return false; }
        });
    }

    static final Set<String> NOITE = Set.of("palma", "meianoite", "elo");

    /**
     * True when another client class in this package is present to handle this window id. aperto
     * still records the press but sends nothing for it.
     */
    static boolean outroManda(String id) {
        if (id.startsWith("cr_")) return classe("AmCorrida");
        if (id.startsWith("maos_")) return classe("AmMaosHud");
        if (NOITE.contains(id)) return classe("AmNoiteHud");
        return false;
    }

    /**
     * Maps a window key to the show time of the first press in that window.
     */
    static final Map<String, Double> APERTOS = new HashMap<>();
    static boolean cDown;
    static boolean cFisica;
    static boolean cPeloEvento;

    /**
     * The key appends the block start, or the source epoch when the source is overlaid. The same
     * window id in a later block therefore gets a fresh key and can be pressed again.
     */
    static String chaveJanela(AmCliente.EvAtivo ev) {
        return ev.e().str("id", "") + "@" + (ev.fonte().sobreposto() == null
                ? AmCliente.blocoMs() : ev.fonte().epoca());
    }

    public static double meuAperto(AmCliente.EvAtivo ev) {
        Double v = APERTOS.get(chaveJanela(ev));
        return v == null ? Double.NaN : v;
    }

    /**
     * Matches on id plus "@", so "cr_1" does not match a key for "cr_10".
     */
    public static boolean entrei(String id) {
        for (String k : APERTOS.keySet()) if (k.startsWith(id + "@")) return true;
        return false;
    }

    static boolean podeApertar() {
        // Returns false when the first or third client field is null or the second is set.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null || mc.f_91066_ == null) return false;
        // If the guard itself fails, input is allowed rather than blocked.
        try {
            return ChampionsGameplayInputGuard.isGameplayInputAllowed(mc);
        } catch (RuntimeException | LinkageError f) {
            return true;
        }
    }

    /**
     * Only the attack and jump bindings count. Each matching window with the same verb (default
     * "ataque") is handled once per key: the show time is stored first, then code 3 (attack) or 4
     * (jump) is sent with the current ms.
     */
    static void aperto(InputConstants.Key k) {
        Minecraft mc = Minecraft.m_91087_();
        if (!podeApertar()) return;
        try {
            if (!AmCliente.ativo()) return;
            final boolean ataque = mc.f_91066_.f_92096_.isActiveAndMatches(k);
            final boolean pulo = mc.f_91066_.f_92089_.isActiveAndMatches(k);
            if (!ataque && !pulo) return;
            for (AmCliente.EvAtivo ev : AmCliente.eventos("janela", 0.15)) {
                final String id = ev.e().str("id", "");
                final String verbo = ev.e().str("verbo", "ataque");
                if (id.isEmpty()) continue;
                if (!((ataque && "ataque".equals(verbo)) || (pulo && "pulo".equals(verbo)))) continue;
                final String ch = chaveJanela(ev);
                if (APERTOS.containsKey(ch)) continue;
                APERTOS.put(ch, ev.fonte().t());
                // The whole map is cleared once it exceeds 256 entries.
                if (APERTOS.size() > 256) APERTOS.clear();
                if (outroManda(id)) continue;
                AmV4Cliente.mandar(ataque ? 3 : 4, id, Math.round(AmCliente.agoraMsD()));
                if (ataque) AmSom.agora("dragonminez:amanhecer_impacto_quadro", 0.3f, 1.0f);
            }
        } catch (RuntimeException | LinkageError falhou) {
        }
    }

    static double cDesdeMs = Double.NaN;

    /**
     * A failed binding lookup counts as no match.
     */
    static boolean casaCarga(InputConstants.Key k) {
        try {
            return KeyBinds.KI_CHARGE.isActiveAndMatches(k);
        } catch (RuntimeException | LinkageError f) {
            return false;
        }
    }

    /**
     * Uses the bound key's display name in upper case, falling back to "C" on a blank name or any
     * failure.
     */
    public static String nomeTecla() {
        try {
            String s = KeyBinds.KI_CHARGE.m_90863_().getString();
            if (s == null || s.isBlank()) return "C";
            return s.toUpperCase(Locale.ROOT);
        } catch (RuntimeException | LinkageError jamais) {
            return "C";
        }
    }

    public static boolean segurandoC() {
        return cDown;
    }

    /**
     * Seconds the charge key has been held, or -1 when it is up.
     */
    public static double seguraHa() {
        return cDown && !Double.isNaN(cDesdeMs) ? (AmCliente.agoraMsD() - cDesdeMs) / 1000.0 : -1;
    }

    /**
     * Repeats of the same state are ignored, so cDesdeMs keeps the first press time. A press
     * starts hold tracking, and a release goes to the solte logic.
     */
    static void carga(boolean desceu) {
        if (desceu == cDown) return;
        final double agora = AmCliente.agoraMsD();
        cDown = desceu;
        if (desceu) { cDesdeMs = agora; mudouSegura(true, agora); }
        else { cDesdeMs = Double.NaN; soltouC(agora); }
    }

    /**
     * Highest priority with receiveCanceled, so clicks still arrive when another handler cancels
     * them. A release is not gated by podeApertar, so a hold that started always ends.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void mouse(InputEvent.MouseButton.Pre e) {
        final InputConstants.Key k = InputConstants.Type.MOUSE.m_84895_(e.getButton());
        if (e.getAction() == GLFW.GLFW_PRESS) {
            aperto(k);
            if (casaCarga(k) && podeApertar()) { cPeloEvento = true; carga(true); }
        } else if (e.getAction() == GLFW.GLFW_RELEASE && casaCarga(k)) {
            carga(false);
        }
    }

    @SubscribeEvent
    public static void tecla(InputEvent.Key e) {
        final InputConstants.Key k = InputConstants.m_84827_(e.getKey(), e.getScanCode());
        if (e.getAction() == GLFW.GLFW_PRESS) {
            aperto(k);
            if (casaCarga(k) && podeApertar()) { cPeloEvento = true; carga(true); }
        } else if (e.getAction() == GLFW.GLFW_RELEASE && casaCarga(k)) {
            carga(false);
        }
    }

    /**
     * Per-frame poll that backs up the key events. A physically held key starts a hold only if no
     * event already started one, and a released key ends it. cPeloEvento is cleared on release so
     * later presses can be picked up by either path. If the physical query fails, the current
     * state is kept.
     */
    static void reservaDoQuadro() {
        boolean f;
        try { f = KeyBinds.isPhysicallyDown(KeyBinds.KI_CHARGE); }
        catch (RuntimeException | LinkageError x) { f = cDown; }
        if (f && !cDown && !cPeloEvento && podeApertar()) carga(true);
        if (!f && cDown) carga(false);
        if (!f) cPeloEvento = false;
        cFisica = f;
    }

    /**
     * Very old timestamps so the first send is never throttled.
     */
    static double seguraMandouMs = -1e18;
    static double seguraRepeteMs = -1e18;
    static int seguraEstado = -1;
    static boolean seguraPendente;

    static SolteJ solte;
    static AmCliente.EvAtivo solteEv;

    /**
     * Any active "solte" window makes this false. A "segura" window with id "choque" is not
     * counted.
     */
    static boolean naJanelaSegura() {
        boolean seg = false;
        for (AmCliente.EvAtivo ev : AmCliente.eventos("janela", 0.0)) {
            String v = ev.e().str("verbo", "");
            String id = ev.e().str("id", "");
            if ("solte".equals(v)) return false;
            if ("segura".equals(v) && !"choque".equals(id)) seg = true;
        }
        return seg;
    }

    /**
     * Only flags a pending send; passoSegura sends it on the next frame. The down flag is not read
     * here.
     */
    static void mudouSegura(boolean down, double agora) {
        if (!segura() || !AmCliente.ativo()) return;
        if (naJanelaSegura()) seguraPendente = true;
    }

    /**
     * Sends code 5 with "1" or "0". A change in state is throttled to one send per 500 ms, and an
     * unchanged state is resent every 2000 ms. A press at 1000 ms after a send at 800 ms waits
     * until 1300 ms. Leaving the window resets the state to -1, so entering again sends at once.
     */
    static void passoSegura(double agora) {
        if (!segura() || !AmCliente.ativo()) { seguraEstado = -1; return; }
        if (!naJanelaSegura()) { seguraEstado = -1; seguraPendente = false; return; }
        final int quero = cDown ? 1 : 0;
        final boolean muda = quero != seguraEstado || seguraPendente;
        final boolean repete = agora - seguraRepeteMs >= 2000;
        if (!muda && !repete) return;
        if (muda && agora - seguraMandouMs < 500) return;
        AmV4Cliente.mandar(5, quero == 1 ? "1" : "0", Math.round(agora));
        seguraEstado = quero;
        seguraPendente = false;
        seguraMandouMs = agora;
        seguraRepeteMs = agora;
    }

    /**
     * Tracker for one solte window, identified by its chaveJanela key. upT and upMs keep the last
     * 24 releases, in show time and in client milliseconds.
     */
    static final class SolteJ {
        final String chave;
        final AmParticipaCalc.Solte s;
        final double t0;

        final double perfA;

        final double perfB;
        final double[] upT = new double[24];

        final double[] upMs = new double[24];
        int nUps;
        boolean enviado;

        int servidorPerfeito = -1;
        boolean segurou;

        SolteJ(String chave, double de, double ate, double perfA, double perfB) {
            this.chave = chave;
            this.t0 = de;
            this.perfA = perfA;
            this.perfB = perfB;
            this.s = new AmParticipaCalc.Solte(de, ate, perfA, perfB);
        }

        /**
         * NaN when no release has been recorded.
         */
        double ultimo() {
            return nUps == 0 ? Double.NaN : upT[nUps - 1];
        }

        /**
         * The server verdict of 1 wins; otherwise the decision from AmParticipaCalc.Solte is used
         * when one exists.
         */
        boolean perfeito() {
            return servidorPerfeito == 1 || (s.decidida() != null && s.decidida().perfeito());
        }
    }

    /**
     * First active window whose verb is "solte", looked up with a 2.5 argument.
     */
    static AmCliente.EvAtivo achaSolte() {
        for (AmCliente.EvAtivo ev : AmCliente.eventos("janela", 2.5)) {
            if ("solte".equals(ev.e().str("verbo", ""))) return ev;
        }
        return null;
    }

    /**
     * Reads the "perfeito" pair from the raw event, or two NaNs if it is missing, shorter than 2
     * or not numeric.
     */
    static double[] perfeitoDe(AmShow.Evento e) {
        try {
            if (e.cru.has("perfeito") && e.cru.get("perfeito").isJsonArray()
                    && e.cru.getAsJsonArray("perfeito").size() >= 2) {
                return new double[] { e.cru.getAsJsonArray("perfeito").get(0).getAsDouble(),
                        e.cru.getAsJsonArray("perfeito").get(1).getAsDouble() };
            }
        } catch (RuntimeException jamais) { }
        return new double[] { Double.NaN, Double.NaN };
    }

    /**
     * A new tracker is built whenever the window key changes. Holding the key anywhere inside [de,
     * ate] sets segurou. Once the show time passes ate without a send, fim(t) decides: a decision
     * sends its stamp, and null marks the tracker as sent without a message.
     */
    static void passoSolte() {
        AmCliente.EvAtivo ev = AmCliente.ativo() ? achaSolte() : null;
        solteEv = ev;
        if (ev == null) return;
        String ch = chaveJanela(ev);
        if (solte == null || !solte.chave.equals(ch)) {
            double[] pf = perfeitoDe(ev.e());
            solte = new SolteJ(ch, ev.e().t, ev.e().t + ev.e().dur, pf[0], pf[1]);
        }
        SolteJ s = solte;
        double t = ev.fonte().t();
        if (t >= s.s.de && t <= s.s.ate && cDown) s.segurou = true;
        if (!s.enviado && t >= s.s.ate) {
            AmParticipaCalc.Decisao d = s.s.fim(t);
            if (d != null) mandarSolte(s, d.carimbo());
            else s.enviado = true;
        }
    }

    /**
     * A release inside the window before any send is recorded; when the arrays are full the oldest
     * entry is shifted out. With the rule off, the release time is sent at once and the calculator
     * is still told. With the rule on, a message goes only if soltou returns a decision.
     */
    static void soltouC(double agoraMs) {
        try {
            AmCliente.EvAtivo ev = AmCliente.ativo() ? achaSolte() : null;
            if (ev != null) {
                double t = ev.fonte().t();
                String ch = chaveJanela(ev);
                if (solte == null || !solte.chave.equals(ch)) {
                    double[] pf = perfeitoDe(ev.e());
                    solte = new SolteJ(ch, ev.e().t, ev.e().t + ev.e().dur, pf[0], pf[1]);
                }
                SolteJ s = solte;
                if (t >= s.s.de && t <= s.s.ate && !s.enviado) {
                    if (s.nUps < s.upT.length) { s.upT[s.nUps] = t; s.upMs[s.nUps] = agoraMs; s.nUps++; }
                    else {
                        System.arraycopy(s.upT, 1, s.upT, 0, s.upT.length - 1);
                        System.arraycopy(s.upMs, 1, s.upMs, 0, s.upMs.length - 1);
                        s.upT[s.upT.length - 1] = t; s.upMs[s.upMs.length - 1] = agoraMs;
                    }
                    if (!solteRegra()) { mandarSolte(s, t); s.s.soltou(t); return; }
                    AmParticipaCalc.Decisao d = s.s.soltou(t);
                    if (d != null) mandarSolte(s, d.carimbo());
                    return;
                }
                // A release within 0.15 s before or 0.5 s after the window is consumed here and
                // never reaches the hold logic. Any other release falls through to mudouSegura.
                if (t >= s.s.de - 0.15 && t <= s.s.ate + 0.5) return;
            }
        } catch (RuntimeException | LinkageError jamais) {
        }
        mudouSegura(false, agoraMs);
    }

    /**
     * Sends at most once per tracker. It reports the client milliseconds of the release whose show
     * time equals the stamp (last match wins), or the current time when no recorded release
     * matches, with code 6.
     */
    static void mandarSolte(SolteJ s, double carimboT) {
        if (s.enviado) return;
        s.enviado = true;
        double ms = Double.NaN;
        for (int i = 0; i < s.nUps; i++) {
            if (Math.abs(s.upT[i] - carimboT) < 1e-9) ms = s.upMs[i];
        }
        if (Double.isNaN(ms)) ms = AmCliente.agoraMsD();
        AmV4Cliente.mandar(6, "solte", Math.round(ms));
    }

    static SolteJ solteAtual() {
        return solte;
    }

    /**
     * Flame state is tagged with the show id (t0Ms), so a new show resets it without clearing
     * anything.
     */
    static long chamaShow = Long.MIN_VALUE;
    static long chamaViuJanela = Long.MIN_VALUE;
    static double chamaNasceu = Double.NaN;

    static boolean acendeuSol;
    static long acendeuSolShow = Long.MIN_VALUE;

    static final double FIM_JANELA_CHAMA = 50.5;

    static int avisos;

    static long showId() {
        return AmCliente.t0Ms;
    }

    /**
     * True once the flame was lit in this show. During "abertura" before 50.5 s it is false.
     * Otherwise it is true unless the "chama" window was seen in this show without lighting, so a
     * client that never saw the window counts it as lit.
     */
    public static boolean chamaAcesa() {
        final long id = showId();
        if (chamaShow == id) return true;

        if ("abertura".equals(AmCliente.bloco()) && AmCliente.tBloco() < FIM_JANELA_CHAMA) return false;

        return chamaViuJanela != id;
    }

    public static double chamaNasceu() {
        return chamaShow == showId() ? chamaNasceu : Double.NaN;
    }

    public static boolean acendeuSol() {
        return acendeuSol && acendeuSolShow == showId();
    }

    /**
     * Each lighting happens at most once per show. The "chama" window needs a hold of at least 0.3
     * s after its "de" time, and "acendam" needs at least 0.12 s.
     */
    static void passoChama() {
        if (!AmCliente.ativo()) return;
        final long id = showId();
        for (AmCliente.EvAtivo ev : AmCliente.eventos("janela", 0.0)) {
            final String jid = ev.e().str("id", "");
            if (!"segura".equals(ev.e().str("verbo", ""))) continue;
            final double de = ev.e().num("de", ev.e().t);
            final double t = ev.fonte().t();
            if ("chama".equals(jid)) {
                chamaViuJanela = id;
                if (chamaShow != id && t >= de && seguraHa() >= 0.3) {
                    chamaShow = id;
                    chamaNasceu = t;
                    AmSom.agora("dragonminez:halloween_vela_acende", 0.95f, 1.0f);
                    AmParticipaHud.pessoalLocal("am.pt.chama.selo", "chama", 0, 2.6);
                }
            } else if ("acendam".equals(jid)) {
                if ((!acendeuSol || acendeuSolShow != id) && t >= de && seguraHa() >= 0.12) {
                    acendeuSol = true;
                    acendeuSolShow = id;
                    AmSom.agora("dragonminez:halloween_vela_acende", 1.0f, 1.0f);
                }
            }
        }
    }

    @SubscribeEvent
    public static void quadro(TickEvent.RenderTickEvent e) {
        // Runs once per frame at the start phase. The key poll runs before the active check so key
        // state stays in sync even when no show is running.
        if (e.phase != TickEvent.Phase.START) return;
        try {
            reservaDoQuadro();
            if (!AmCliente.ativo()) return;
            final double agora = AmCliente.agoraMsD();
            passoSolte();
            passoSegura(agora);
            passoChama();
        } catch (RuntimeException | LinkageError f) {
            // Logs the first failure and then one in every 600.
            if (avisos++ % 600 == 0)
                AmCliente.LOG.warn("[Amanhecer/participa] o quadro falhou: {}", f.toString());
        }
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        // The flame fields are not cleared here because they are already tagged with the show id.
        CONTAS.clear();
        APERTOS.clear();
        solte = null;
        solteEv = null;
        nivelServidor = 0;
        cDown = false;
        cDesdeMs = Double.NaN;
        seguraEstado = -1;
        AmParticipaHud.limpar();
        AmParticipaFx.limpar();
    }

    /**
     * One-line status summary of the flags, counters and current solte tracker, formatted with a
     * fixed locale.
     */
    public static String auditInfo() {
        SolteJ s = solte;
        return String.format(Locale.ROOT,
                "participa: extras=%s C=%s chama=%s(ent %d) solte=%s nivel=%d contas=%d apertos=%d",
                extras(), cDown, chamaAcesa(), entalhes(),
                s == null ? "-" : s.nUps + " ups, enviado " + s.enviado + ", perf " + s.perfeito(),
                nivelDaHora(), CONTAS.size(), APERTOS.size());
    }
}
