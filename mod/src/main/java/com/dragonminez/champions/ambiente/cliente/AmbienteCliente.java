package com.dragonminez.champions.ambiente.cliente;

import com.dragonminez.champions.ambiente.comum.AmanhecerPlacaCalc;
import com.dragonminez.champions.ambiente.comum.AmbienteTema;
import com.dragonminez.champions.ambiente.comum.ContadorCalc;
import com.dragonminez.champions.ambiente.rede.AmbienteS2C;
import com.dragonminez.champions.ambiente.rede.ContadorS2C;
import com.dragonminez.champions.eventoaovivo.cliente.EvCliente;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side state of the ambient event and of the countdown. The packets only copy values;
 * the visible intensity eases toward the server's target in wall-clock time.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AmbienteCliente {
    /**
     * Holds only static state and event handlers, so it is never instantiated.
     */
    private AmbienteCliente() {}

    // Target set by the server. 'k' chases the target at a rate of 1/fadeS per second.
    static String temaAlvo = "";
    static float kAlvo = 0f;
    static float fadeS = 3f;
    // Moon angles sent in the packet (visual only).
    static float luaYaw = 150f, luaElev = 30f;
    static boolean previewAmbiente;

    // Countdown state received from the server.
    static volatile ContadorS2C contador;

    /** Server time (ms) = currentTimeMillis + offsetMs. */
    static long offsetMs = 0;

    static boolean temRelogio;

    static String tema = "";
    static float k = 0f;
    /** Last step in nanoTime; 0 = not started. */
    private static long ultimoNs = 0;
    /** Smoothed drama (0..1). */
    private static float dramaSuave = 0f;

    /** Test override: while set, this theme is shown at full strength, ignoring the server target. */
    public static volatile String auditTema = null;

    /* ------------------------------------------------------------------ rede */

    public static void receber(AmbienteS2C pacote) {
        // Copies the values, clamping anything that is not finite or out of range.
        temaAlvo = pacote.tema() == null ? "" : pacote.tema();
        // NaN or infinity becomes 0; anything else is clamped to [0, 1], so 1.4 becomes 1.
        kAlvo = Float.isFinite(pacote.intensidade())
                ? Math.max(0f, Math.min(1f, pacote.intensidade())) : 0f;
        // Floor of 0.2 s keeps the per-second step finite; 0.05 becomes 0.2, and NaN falls back to
        // 3.
        fadeS = Float.isFinite(pacote.fadeS()) ? Math.max(0.2f, pacote.fadeS()) : 3f;
        if (Float.isFinite(pacote.luaYaw())) luaYaw = pacote.luaYaw();
        if (Float.isFinite(pacote.luaElev())) luaElev = pacote.luaElev();
        // Only bit 0 of the flags is read here, as the preview flag.
        previewAmbiente = (pacote.bits() & 1) != 0;

        // Prepares the resources ahead of time: sky themes load their own,
        // other themes use the shared art.
        if (EspacoCeu.eh(temaAlvo)) EspacoCeu.preparar(temaAlvo);
        else if (!temaAlvo.isEmpty()) AmbienteArte.preparar();
    }

    /** Countdown sync; also refreshes the server clock offset. */
    public static void receber(ContadorS2C c) {
        // One sample sets the offset: server 10_000 and local 9_400 give offsetMs = 600.
        offsetMs = c.agoraServidorMs() - System.currentTimeMillis();
        temRelogio = true;
        // An inactive packet drops the countdown, so restanteMs() returns Long.MAX_VALUE and the
        // drama target falls to 0.
        contador = c.ativo() ? c : null;
        // The countdown plate uses the shared art.
        if (c.ativo()) AmbienteArte.preparar();
    }

    // Logging out clears the state so the next world does not inherit the event.
    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut out) {
        limpar();
    }

    /**
     * Clears targets and visible values together, so no fade-out plays after logout.
     */
    static void limpar() {
        temaAlvo = "";
        kAlvo = 0f;
        tema = "";
        k = 0f;
        contador = null;
        temRelogio = false;
        offsetMs = 0;
        dramaSuave = 0f;
        previewAmbiente = false;
        AmbienteParticulas.limpar();
        AmbienteSons.limpar();
        EspacoCeu.limpar();
    }

    /* ---------------------------------------------------------------- config */

    static GeneralUserConfig opcoes() {
        // LinkageError is caught too, so config classes that fail to load count as "no config".
        try {
            return ConfigManager.getUserConfig();
        } catch (RuntimeException | LinkageError e) {
            return null; // config not available
        }
    }

    public static boolean ligado() {
        GeneralUserConfig c = opcoes();
        // Without config the ambient stays on by default; reduzido() defaults to off.
        return c == null || c.getEventoAmbiente();
    }

    public static boolean contadorLigado() {
        GeneralUserConfig c = opcoes();
        return c == null || c.getEventoContador();
    }

    public static boolean reduzido() {
        GeneralUserConfig c = opcoes();
        return c != null && c.getEventoAmbienteReduzido();
    }

    /* ----------------------------------------------------------------- sky (tick) */

    /** Advances the ease in wall-clock time: whatever the frame rate, the fade takes
     *  {@code fadeS} seconds. */
    static void passo() {
        long agora = System.nanoTime();
        // The first call gives dt = 0 and only records the time. A stall counts as at most 0.25 s,
        // so a 2 s pause with fade 3 s moves k by about 0.083 and does not jump.
        float dt = ultimoNs == 0 ? 0f : Math.min(0.25f, (agora - ultimoNs) / 1_000_000_000f);
        // If nanoTime has not advanced, the step is skipped without touching ultimoNs.
        if (dt <= 0f && ultimoNs != 0) return;
        ultimoNs = agora;

        // Audit overrides the target: forced theme at full strength.
        String alvo = auditTema != null ? auditTema : temaAlvo;
        float kA = auditTema != null ? 1f : kAlvo;
        // Ambient off or unknown theme: target zero, so the current theme fades out.
        if (!ligado() || AmbienteTema.porId(alvo) == null) kA = 0f;
        float fade = Math.max(0.2f, fadeS);

        // Recent jump from/to a sky theme: shorter fade.
        boolean salto = EspacoCeu.eh(alvo) || EspacoCeu.eh(tema);
        // 0.35 is a ceiling: longer fades shrink to it, shorter ones are kept.
        if (salto && EspacoCeu.saltoRecente()) fade = Math.min(fade, 0.35f);
        // dt 0.05 s and fade 3 s give a step of about 0.0167, so 0→1 takes 60 such steps, which is
        // 3 s.
        float passo = dt / fade;

        if (alvo.equals(tema)) {
            // Same theme: converge k.
            if (k < kA) k = Math.min(kA, k + passo);
            else if (k > kA) k = Math.max(kA, k - passo);
        } else if (salto && EspacoCeu.eh(alvo) && EspacoCeu.eh(tema)) {
            // Between two sky themes the switch is immediate, keeping k.
            tema = alvo;
        } else {
            // Different theme: fade down to zero and only then adopt the new one.
            k = Math.max(0f, k - passo);
            // The new theme is adopted at k = 0 and rises toward kA on later steps through the
            // branch above.
            if (k <= 0f) tema = alvo;
        }
        // Drama follows its raw value at about 6x per second.
        float dramaAlvo = dramaBruto();
        // The factor is capped at 1, so a long dt lands on the target with no overshoot; dt 0.05
        // closes 30% of the gap.
        dramaSuave += (dramaAlvo - dramaSuave) * Math.min(1f, dt * 6f);
    }

    /** Theme effectively visible (k above threshold), or {@code null} when there is no event. */
    public static AmbienteTema tema() {
        // "natal" and sky themes still advance k and show in temaId(), but get no AmbienteTema
        // here, so fog and cloud hiding ignore them.
        if (k <= 0.001f || "natal".equals(tema) || EspacoCeu.eh(tema)) return null;
        return AmbienteTema.porId(tema);
    }

    /** Visible theme id ("" when none). */
    public static String temaId() {
        return k <= 0.001f ? "" : tema;
    }

    public static float intensidade() {
        // Zero whenever tema() is null, including for "natal" and sky themes.
        return tema() == null ? 0f : k;
    }

    /* --------------------------------------------------------------- clock */

    public static float luaYaw() { return luaYaw; }

    public static float luaElev() { return luaElev; }

    /** Current server time (ms) = system clock + server offset. */
    public static long agoraServidorMs() {
        // Before the first countdown packet offsetMs is 0, so this is the local clock; temRelogio
        // tells the two apart.
        return System.currentTimeMillis() + offsetMs;
    }

    /** Sky clock (s): server time plus the test offset {@link #auditDeslocaCeu}. */
    public static double tempoCeu() {
        return agoraServidorMs() / 1000.0 + auditDeslocaCeu;
    }

    /** Test only: seconds added to the sky clock. */
    public static volatile double auditDeslocaCeu = 0;

    public static ContadorS2C contador() {
        return contador;
    }

    /** Server-time ms remaining ({@code Long.MAX_VALUE} without an active countdown). */
    public static long restanteMs() {
        ContadorS2C c = contador;
        // Goes negative once the target time has passed.
        return c == null ? Long.MAX_VALUE : c.alvoMs() - agoraServidorMs();
    }

    /** Plate position in the player's dimension, or {@code null}. */
    public static Vec3 posContador() {
        ContadorS2C c = contador;
        Minecraft mc = Minecraft.m_91087_();
        // The countdown dimension is compared as text with the current level's dimension id.
        if (c == null || mc.f_91073_ == null
                || !c.dimensao().equals(mc.f_91073_.m_46472_().m_135782_().toString())) return null;
        return new Vec3(c.x(), c.y(), c.z());
    }

    /** Distance from the camera to the plate (infinity when there is none). */
    public static double distanciaContador() {
        Vec3 p = posContador();
        Minecraft mc = Minecraft.m_91087_();
        return (p == null || mc.f_91063_ == null) ? Double.POSITIVE_INFINITY
                : mc.f_91063_.m_109153_().m_90583_().m_82554_(p);
    }

    /**
     * Countdown drama [0..1], weighted by the distance to the plate or, when the countdown's
     * theme is the current one, by its intensity. Zero while a show plays.
     */
    static float dramaBruto() {
        ContadorS2C c = contador;
        if (c == null || showTocando() || AmanhecerPlacaCalc.dele(c.tema())) return 0f;
        float base = ContadorCalc.drama(restanteMs(), c.posZeroS());
        if (base <= 0f) return 0f;
        // Full weight at 160 blocks or closer and zero from 260 on; 210 blocks gives 0.5. An
        // infinite distance also gives 0.
        float dist = (float) Math.max(0, Math.min(1,
                (260.0 - distanciaContador()) / 100.0));
        boolean transicao = AmbienteTema.porId(tema) != null && c.tema().equals(tema);
        // The larger of distance weight and k applies, so a distant player still feels the drama
        // once the countdown's own theme is showing.
        return base * Math.max(dist, transicao ? k : 0f);
    }

    /** Whether a live show is playing. */
    public static boolean showTocando() {
        try {
            return EvCliente.ativo();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** Smoothed drama [0..1]. */
    public static float drama() {
        return dramaSuave;
    }

    /* ------------------------------------------------------------- sons */

    /** Runs the ambient sounds every client tick while in a world. */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs only in the END phase, so sounds advance once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        try {
            AmbienteSons.tick(mc);
        } catch (RuntimeException | LinkageError e) {
            // Failures are reported and swallowed, so the handler still runs on the next tick.
            AmbienteArte.falhou("sons", e);
        }
    }

    /* ------------------------------------------------------------- audit */

    /** Debug line of the ambient state. */
    public static String auditInfo() {
        // The volatile field is read once, so every value on the line comes from the same
        // countdown.
        ContadorS2C c = contador;
        return String.format(Locale.ROOT,
                "tema=%s k=%.2f alvo=%s kAlvo=%.2f drama=%.2f contador=%s rest=%s dist=%.1f"
                        + " relogio=%s off=%d arte=%s particulas=%d",
                tema, k, temaAlvo, kAlvo, dramaSuave,
                c == null ? "-" : c.tema() + (c.preview() ? "(teste)" : ""),
                c == null ? "-" : Long.toString(restanteMs() / 1000),
                distanciaContador(),
                temRelogio, offsetMs, AmbienteArte.pronta(),
                AmbienteParticulas.vivas());
    }
}
