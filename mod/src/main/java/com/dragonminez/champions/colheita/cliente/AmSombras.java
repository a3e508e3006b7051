/*
 * Client-side controller for one show effect keyed by a block whose "sombras" config has a "ceuR"
 * entry. It loads that block's Dados from show.json on a background thread, then decides each
 * frame whether an overlapping show state lies inside the block's time window. While one does, it
 * takes over the camera, stage and formation, and it also rewrites the client's block schedule.
 * Outside that path it draws a full-screen edge overlay before the GUI and a title card after it,
 * and can redirect entity rendering to a flat texture. Settings resolve from system properties
 * under P, then the server's "sombrasVisual" object, then defaults, and the auditDesligar bits can
 * turn single pieces off. registrar must have run so the stage class and the "janela" listener
 * that fills CONTAS exist.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.colheita.amanhecer.AmHudCalc;
import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmPuxaoCalc;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.colheita.amanhecer.AmSombrasCalc;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AmSombras {

    /**
     * Prefix for every system property read here: P itself switches the whole feature, and P + "."
     * + prop overrides the setting named prop.
     */
    static final String P = "dragonminez.champions.amanhecer.v4.sombras";

    private AmSombras() {}

    /**
     * Evaluated once at class load: an absent property defaults to "true", and only a
     * case-insensitive "false" turns the feature off; setting the property later has no effect.
     */
    public static final boolean LIGADO = !"false".equalsIgnoreCase(System.getProperty(P, "true"));

    /**
     * Run-time bit mask: 0x01 stage, 0x02 queda block, 0x04 client-side block swap, 0x08 prenuncio
     * overlay, 0x10 flat-texture bodies, 0x20 stage warm-up; zero leaves everything to the other
     * switches.
     */
    public static volatile int auditDesligar = 0;

    public static final double BRANCO = 0.93;

    public static final String ID_PALCO = "sombras";

    /**
     * Filled by the shader registration callback in Setup; while it is null antesDaGui draws
     * nothing.
     */
    static volatile ShaderInstance BORDA;

    /**
     * viagem is the configured block, queda and v3 are its suffixed siblings when the show defines
     * them (else null), janV and janQ are [start, end] windows in seconds, dur is the viagem
     * duration and guardiao is chosen from the viagem prefix.
     */
    record Dados(String viagem, String queda, String v3, AmSombrasCalc.Cfg cfg,
                 double[] janV, double[] janQ, double dur, String guardiao) {}

    /**
     * Records which AmShow instance dados belongs to; readers compare it with AmShow.get(), so a
     * new show hides the old Dados until a fresh read finishes.
     */
    private static volatile AmShow dadosDe;
    private static volatile Dados dados;
    /**
     * Keeps at most one background read running at a time.
     */
    private static final AtomicBoolean LENDO = new AtomicBoolean();

    /**
     * Start in ms of viagem, or of v3 after a swap, from the last schedule aoLerEstado saw; 0 when
     * neither is scheduled.
     */
    static volatile long epocaViagem;
    public static long trocasCliente;

    /**
     * Returns cached Dados only for the current show; otherwise it starts at most one async read
     * and returns null at once, so callers get null until the read ends. This method and its
     * callers (aoLerEstado, estagio) are the only places a read starts, while dono and the other
     * readers just check the cache.
     */
    static Dados dados() {
        AmShow show = AmShow.get();
        if (show == null) return null;
        if (dadosDe == show) return dados;
        if (LENDO.compareAndSet(false, true))
            java.util.concurrent.CompletableFuture.runAsync(() -> {
                Dados novo = null;
                try { novo = ler(show); }
                catch (Exception | LinkageError ex) {
                    AmCliente.LOG.warn("[Amanhecer/sombras] o show não deu os dados da viagem: {}", ex.toString());
                }
                finally { dados = novo; dadosDe = show; LENDO.set(false); }
            }, net.minecraft.Util.m_183991_());
        return null;
    }

    /**
     * Reads show.json from the classpath on every call and returns null for a missing file, a
     * missing "blocos" object, no qualifying block, or a block the show lacks or marks elastico.
     */
    static Dados ler(AmShow show) throws Exception {
        JsonObject raiz;
        try (InputStream in = AmShow.class.getResourceAsStream(
                "/assets/dragonminez/colheita/amanhecer/show.json")) {
            if (in == null) return null;
            raiz = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        JsonObject blocos = raiz.has("blocos") && raiz.get("blocos").isJsonObject()
                ? raiz.getAsJsonObject("blocos") : null;
        if (blocos == null) return null;

        String viagem = null;
        JsonObject cfgJson = null;
        // Keys are visited in the JSON object's order, so the first block whose sombras object has
        // "ceuR" wins and later matches are ignored.
        for (Map.Entry<String, JsonElement> e : blocos.entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            JsonObject b = e.getValue().getAsJsonObject();
            if (b.has("sombras") && b.get("sombras").isJsonObject()
                    && b.getAsJsonObject("sombras").has("ceuR")) {
                viagem = e.getKey();
                cfgJson = b.getAsJsonObject("sombras");
                break;
            }
        }
        if (viagem == null) return null;
        AmShow.Bloco vb = show.bloco(viagem);
        if (vb == null || vb.elastico()) return null;

        // Siblings are found by naming: for viagem "x", "x_queda" and "x_v3" are used only when
        // the show has those blocks.
        String queda = show.bloco(viagem + "_queda") != null ? viagem + "_queda" : null;
        String v3 = show.bloco(viagem + "_v3") != null ? viagem + "_v3" : null;

        double[] janV = janela(vb);
        double[] janQ = queda == null ? null : janela(show.bloco(queda));

        // Example: an id starting "luta2_" maps to "guardiao2"; every other id maps to
        // "guardiao1".
        String guardiao = viagem.startsWith("luta2_") ? "guardiao2" : "guardiao1";
        return new Dados(viagem, queda, v3, AmSombrasCalc.Cfg.ler(cfgJson),
                janV, janQ, vb.dur, guardiao);
    }

    /**
     * Spans from the first plan's de to the last plan's ate, so planos are taken to be in time
     * order; with no planos there is no window and donoEm never claims the block.
     */
    static double[] janela(AmShow.Bloco b) {
        if (b == null || b.planos.length == 0) return null;
        return new double[] { b.planos[0].de, b.planos[b.planos.length - 1].ate };
    }

    static JsonObject vis() {
        JsonObject est = AmV4Cliente.estadoV4();
        return est != null && est.has("sombrasVisual") && est.get("sombrasVisual").isJsonObject()
                ? est.getAsJsonObject("sombrasVisual") : null;
    }

    /**
     * Precedence is property, then sombrasVisual entry no, then padrao. A property is false only
     * when it trims to "false", and an entry that cannot be read as a boolean gives padrao. The
     * JSON key and the property suffix can differ, as with "camPx" and "camPuxao".
     */
    static boolean chave(String no, String prop, boolean padrao) {
        String forcado = System.getProperty(P + "." + prop);
        if (forcado != null) return !"false".equalsIgnoreCase(forcado.trim());
        JsonObject v = vis();
        try { return v == null || !v.has(no) ? padrao : v.get(no).getAsBoolean(); }
        catch (RuntimeException ex) { return padrao; }
    }

    /**
     * Same precedence as chave; a parse error, NaN or infinity gives padrao, and finite values are
     * clamped. Example: reflexoEscala with property "0.9" yields 0.5, and with "abc" yields 0.25.
     */
    static double numero(String no, String prop, double padrao, double min, double max) {
        double v = padrao;
        String forcado = System.getProperty(P + "." + prop);
        try {
            if (forcado != null) v = Double.parseDouble(forcado.trim());
            else { JsonObject o = vis(); if (o != null && o.has(no)) v = o.get(no).getAsDouble(); }
        } catch (RuntimeException ex) { v = padrao; }
        return Double.isFinite(v) ? Math.max(min, Math.min(max, v)) : padrao;
    }

    /**
     * Needs the global switch, bit 0x01 clear and the "palco" setting; donoEm checks this, so
     * turning it off stops every takeover.
     */
    public static boolean palcoLigado() {
        return LIGADO && (auditDesligar & 0x01) == 0 && chave("palco", "palco", true);
    }
    public static boolean reflexo()     { return chave("reflexo", "reflexo", true); }
    public static double reflexoEscala(){ return numero("refEsc", "reflexoEscala", 0.25, 0.1, 0.5); }
    public static boolean prenuncio()   { return (auditDesligar & 0x08) == 0 && chave("pren", "prenuncio", true); }
    public static double prenuncioForca(){ return numero("prenF", "prenuncioForca", 1.0, 0.0, 2.0); }
    public static boolean mundoPinta()  { return chave("pinta", "mundoPinta", true); }
    public static boolean tiros()       { return chave("tiros", "tiros", true); }
    public static boolean corposBrancosLigado() {
        return (auditDesligar & 0x10) == 0 && chave("brancos", "corposBrancos", true);
    }
    public static boolean quedaLigada() { return (auditDesligar & 0x02) == 0 && chave("queda", "queda", true); }
    public static boolean camPuxao()    { return chave("camPx", "camPuxao", true); }
    public static boolean cartaoNoShift(){ return chave("cartao", "cartaoNoShift", true); }
    /**
     * Of these switches, only this one defaults to false.
     */
    public static boolean tetoParticulas(){ return chave("teto", "tetoParticulas", false); }

    public static boolean viagemNoServidor() {
        return AmV4Cliente.estadoV4() != null && AmV4Cliente.peca("sombras");
    }

    /**
     * Edits the block schedule (id to start ms) in place. When the server doesn't run the sombras
     * piece, viagem is removed and its start moves to v3 if v3 exists and isn't already scheduled.
     * If v3 is null, viagem is just dropped.
     */
    public static void aoLerEstado(LinkedHashMap<String, Long> v) {
        try {
            Dados d = dados();
            // While Dados are loading or absent, the schedule is left untouched and the epoch
            // reset.
            if (d == null || v == null) { epocaViagem = 0L; return; }
            boolean mexeu = false;
            Long viagemMs = v.get(d.viagem);
            if (viagemMs != null && (auditDesligar & 0x04) == 0 && !viagemNoServidor()) {
                v.remove(d.viagem);
                if (d.v3 != null && !v.containsKey(d.v3)) v.put(d.v3, viagemMs);
                mexeu = true;
                trocasCliente++;
            }
            // Read again after the swap: a removed viagem gives ep null, so the epoch comes from
            // v3 and no queda is added.
            Long ep = v.get(d.viagem);
            Long emV3 = d.v3 == null ? null : v.get(d.v3);
            epocaViagem = ep != null ? ep : (emV3 != null ? emV3 : 0L);
            if (ep != null && d.queda != null && quedaLigada() && !v.containsKey(d.queda)) {
                // Example: viagem at 10000 ms with dur 12.5 s schedules queda at 10000 + 12500 =
                // 22500 ms.
                v.put(d.queda, ep + Math.round(d.dur * 1000.0));
                mexeu = true;
            }
            if (mexeu) {
                // Rebuilds the LinkedHashMap so its iteration order follows start time; List.sort
                // is stable, so equal starts keep their previous order.
                List<Map.Entry<String, Long>> es = new ArrayList<>(v.entrySet());
                es.sort(Map.Entry.comparingByValue());
                v.clear();
                for (Map.Entry<String, Long> e : es) v.put(e.getKey(), e.getValue());
            }
        } catch (RuntimeException | LinkageError ex) {
            AmCliente.LOG.debug("[Amanhecer/sombras] o ESTADO: {}", ex.toString());
        }
    }

    /**
     * An error from AmCamera counts as "not skipped".
     */
    static boolean semCamera() {
        try { return AmCamera.pulou(); }
        catch (RuntimeException | LinkageError e) { return false; }
    }

    /**
     * Inclusive at both ends: with janV = [0, 30], t = 30 is owned and t = 30.01 is not. Only
     * viagem and queda have windows, so any other block id yields false.
     */
    static boolean donoEm(Dados d, String bloco, double t) {
        if (d == null || bloco == null || !palcoLigado() || semCamera()) return false;
        double[] j = bloco.equals(d.viagem) ? d.janV : bloco.equals(d.queda) ? d.janQ : null;
        return j != null && t >= j[0] && t <= j[1];
    }

    /**
     * One-entry cache for estadoCamera keyed by the identity of the owning Estado: the same object
     * reuses the mix, and a different object rebuilds it.
     */
    private static AmMotor.Estado camDe, camPara;

    /**
     * Uses only Dados already loaded for the current show and never starts a read; returns the
     * first state in AmCliente.sobrepostos() order that donoEm accepts, or null on any error.
     */
    static AmMotor.Estado dono() {
        Dados d = dadosDe == AmShow.get() ? dados : null;
        if (d == null) return null;
        try {
            if (!AmCliente.ativo()) return null;
            for (AmMotor.Estado e : AmCliente.sobrepostos())
                if (e != null && donoEm(d, e.bloco, e.t)) return e;
        } catch (RuntimeException | LinkageError ex) { return null; }
        return null;
    }

    /**
     * Forces "cena" while a sombras block owns the frame; an existing "cena" passes through, and
     * errors keep the caller's mode.
     */
    public static String modo(String atual) {
        if ("cena".equals(atual)) return atual;
        try { return dono() == null ? atual : "cena"; }
        catch (RuntimeException | LinkageError e) { return atual; }
    }

    /**
     * Returns d unless the owner has a camera; the replacement copies bloco, t, tau, parte and
     * camera, then swaps in the comPuxao camera when that switch is on and the camera has a
     * position.
     */
    public static AmMotor.Estado estadoCamera(AmMotor.Estado d) {
        AmMotor.Estado dono = dono();
        if (dono == null || dono.camera == null) return d;
        if (camDe == dono && camPara != null) return camPara;
        AmMotor.Estado mistura = new AmMotor.Estado();
        mistura.bloco = dono.bloco;
        mistura.t = dono.t;
        mistura.tau = dono.tau;
        mistura.parte = dono.parte;
        mistura.camera = dono.camera;
        if (camPuxao() && dono.camera.temPos) mistura.camera = comPuxao(dono);
        camDe = dono;
        camPara = mistura;
        return mistura;
    }

    static AmMotor.Cam comPuxao(AmMotor.Estado dono) {
        AmMotor.Cam nula = dono.camera;
        try {
            java.util.List<AmPuxaoCalc.St> sts = new java.util.ArrayList<>();
            // Only living AmPuxao entries that overlap, belong to the owner's block and have a
            // state contribute; with none, the scripted camera stays.
            for (AmPuxao.Viva p : AmPuxao.vivas())
                if (p.sobreposto() && dono.bloco.equals(p.bloco()) && p.st() != null)
                    sts.add(p.st());
            if (sts.isEmpty()) return nula;

            // Built from clones so AmPuxaoCalc cannot alter the scripted camera's arrays.
            AmPuxaoCalc.Pose pose = new AmPuxaoCalc.Pose(nula.pos.clone(), nula.alvo.clone(),
                    nula.fov, nula.rolo);
            AmPuxaoCalc.Eu eu = AmPuxao.eu();
            AmPuxaoCalc.Amb amb = AmPuxao.amb();
            AmPuxaoCalc.Formacao f = amb == null ? null : amb.formacao(dono.t);
            // The first collected state's t is passed as the time, and the formation shape falls
            // back to "praca" when there is no environment or formation.
            AmPuxaoCalc.Pose nova = AmPuxaoCalc.camera(sts, pose, sts.get(0).t,
                    eu == null ? null : eu.pos(), false, AmPuxao.reduzido(),
                    f == null ? "praca" : f.forma());
            // A null result or the very same pose object means no adjustment, so the original Cam
            // is returned.
            if (nova == null || nova == pose) return nula;

            // A fresh Cam takes the computed position, target, fov and roll, while plano and the
            // player and mistura fields carry over unchanged.
            AmMotor.Cam c = new AmMotor.Cam();
            System.arraycopy(nova.pos, 0, c.pos, 0, 3);
            System.arraycopy(nova.alvo, 0, c.alvo, 0, 3);
            c.fov = nova.fov;
            c.rolo = nova.rolo;
            c.plano = nula.plano;
            c.temPos = true;
            c.misturaJogador = nula.misturaJogador;
            c.jogador = nula.jogador;
            c.mistura = nula.mistura;
            c.de = nula.de;
            return c;
        } catch (RuntimeException | LinkageError e) {
            // Throttled logging: quadros % 600 == 1 fires on frames 1, 601, 1201 and so on, once
            // per 600 frames.
            if (quadros % 600L == 1) AmCliente.LOG.debug("[Amanhecer/sombras] a câmera do puxão: {}", e.toString());
            return nula;
        }
    }

    /**
     * Registers first so the stage class is mapped before AmPalco.qual is asked; the owner is used
     * only when a stage is found for it.
     */
    public static AmMotor.Estado estadoPalco(AmMotor.Estado d) {
        registrar();
        AmMotor.Estado dono = dono();
        if (dono == null) return d;
        return AmPalco.qual(dono) != null ? dono : d;
    }

    /**
     * The owner drives formation only if its show block defines the vector "multidao.centro".
     */
    public static AmMotor.Estado estadoFormacao(AmMotor.Estado d) {
        AmMotor.Estado dono = dono();
        if (dono == null) return d;
        try {
            AmShow show = AmShow.get();
            AmShow.Bloco b = show == null ? null : show.bloco(dono.bloco);
            return b != null && b.vetores.containsKey("multidao.centro") ? dono : d;
        } catch (RuntimeException | LinkageError e) { return d; }
    }

    /**
     * Returns -1 when nothing owns the frame or the window is missing. viagem fades in over apdur
     * seconds from its window start. The fade-out before the window end is skipped for viagem when
     * an enabled queda follows, and queda gets the fade-out only. apdur is floored at 0.001 so the
     * division never hits zero.
     */
    public static double pesoFormacao(double apdur) {
        AmMotor.Estado e = dono();
        Dados d = dadosDe == AmShow.get() ? dados : null;
        if (e == null || d == null) return -1.0;
        boolean viagem = e.bloco.equals(d.viagem);
        double[] j = viagem ? d.janV : d.janQ;
        if (j == null) return -1.0;
        double ap = Math.max(0.001, apdur);
        double peso = 1.0;
        if (viagem) peso = Math.min(peso, AmFormacao.ss((e.t - j[0]) / ap));
        if (!viagem || d.queda == null || !quedaLigada())
            peso = Math.min(peso, AmFormacao.ss((j[1] - e.t) / ap));
        return peso;
    }

    /**
     * For viagem or queda blocks, drops the "palco" state whenever donoEm refuses the time, so the
     * stage is not requested outside the window or while the stage or camera is off.
     */
    public static void fonte(AmShow.Bloco b, AmMotor.Estado e, double t) {
        try {
            Dados d = dadosDe == AmShow.get() ? dados : null;
            if (d == null || b == null || e == null) return;
            if (!b.id.equals(d.viagem) && !b.id.equals(d.queda)) return;
            if (!donoEm(d, b.id, t)) e.estados.remove("palco");
        } catch (RuntimeException | LinkageError ex) { /* deixa passar */ }
    }

    /**
     * NaN when Dados aren't loaded or viagem isn't among the overlapping states.
     */
    static double tViagem() {
        Dados d = dadosDe == AmShow.get() ? dados : null;
        if (d == null) return Double.NaN;
        try {
            for (AmMotor.Estado e : AmCliente.sobrepostos())
                if (e != null && d.viagem.equals(e.bloco)) return e.t;
        } catch (RuntimeException | LinkageError ex) { return Double.NaN; }
        return Double.NaN;
    }

    /**
     * Per-id pair {n, plateia} filled by conta from "janela" messages and read by both fracao
     * methods.
     */
    static final Map<String, double[]> CONTAS = new HashMap<>();

    /**
     * Highest n/plateia among two fixed ids, capped at 1. Example: {3, 5} and {4, 10} give
     * max(0.6, 0.4) = 0.6; with no positive plateia it returns the fixed default 0.58.
     */
    public static double fracao() {
        double f = -1.0;
        for (String id : new String[] { "sombras_rachem1", "sombras_rachem2" }) {
            double[] c = CONTAS.get(id);
            if (c != null && c[1] > 0) f = Math.max(f, c[0] / c[1]);
        }
        return f < 0.0 ? 0.58 : Math.min(1.0, f);
    }

    /**
     * -1 marks an unknown id or one without a positive plateia.
     */
    public static double fracao(String bloco) {
        double[] c = CONTAS.get(bloco);
        return c == null || c[1] <= 0 ? -1.0 : Math.min(1.0, c[0] / c[1]);
    }

    /**
     * Only ids starting "sombras_" are kept, and a missing id is "" and ignored. A given plateia
     * is floored at 1. Without one, the first message fills it from the size of a client-side
     * collection, at least 1, and later messages keep it. Read errors are swallowed, leaving
     * earlier values.
     */
    static void conta(JsonObject o) {
        try {
            String id = o.has("id") ? o.get("id").getAsString() : "";
            if (!id.startsWith("sombras_")) return;
            double[] c = CONTAS.computeIfAbsent(id, k -> new double[] { 0, 0 });
            if (o.has("n")) c[0] = o.get("n").getAsDouble();
            if (o.has("plateia")) c[1] = Math.max(1, o.get("plateia").getAsDouble());
            else if (c[1] <= 0)
                c[1] = Math.max(1, net.minecraft.client.Minecraft.m_91087_()
                        .m_91403_() == null ? 1 : net.minecraft.client.Minecraft.m_91087_()
                        .m_91403_().m_105142_().size());
        } catch (RuntimeException ex) { }
    }

    private static ResourceLocation texBranca;
    private static long quadros;

    private static long quadroBrancos = -1;
    private static boolean brancosAgora;

    /**
     * Evaluated at most once per frame and cached against quadros; the -1 start ensures the first
     * call computes. True only with the switch on, "sombras" as the current stage and curve
     * "sombras.nanquim" above 0.5.
     */
    public static boolean brancos() {
        if (quadroBrancos == quadros) return brancosAgora;
        quadroBrancos = quadros;
        boolean v = false;
        try {
            v = corposBrancosLigado() && "sombras".equals(AmPalco.atual())
                    && AmCliente.curva("sombras.nanquim", 0) > 0.5;
        } catch (RuntimeException | LinkageError e) { v = false; }
        brancosAgora = v;
        return v;
    }

    /**
     * Returns src untouched unless brancos() holds; the 16x16 single-colour texture is created
     * lazily on first use and reused afterwards.
     */
    public static net.minecraft.client.renderer.MultiBufferSource corpos(
            net.minecraft.client.renderer.MultiBufferSource src) {
        if (!brancos()) return src;
        try {
            if (texBranca == null) {
                com.mojang.blaze3d.platform.NativeImage img =
                        new com.mojang.blaze3d.platform.NativeImage(16, 16, false);
                img.m_84997_(0, 0, 16, 16, 0xFFF4F2EE);
                texBranca = net.minecraft.client.Minecraft.m_91087_().m_91097_()
                        .m_118490_("dmz_sombras_branco",
                                new net.minecraft.client.renderer.texture.DynamicTexture(img));
            }
            net.minecraft.client.renderer.RenderType rt =
                    net.minecraft.client.renderer.RenderType.m_110458_(texBranca);
            // Consumers requested with the vertex format DefaultVertexFormat.f_85812_ are
            // redirected to the flat-texture render type; every other format passes through to
            // src.
            return outro -> outro.m_110508_() == com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85812_
                    ? src.m_6299_(rt) : src.m_6299_(outro);
        } catch (RuntimeException | LinkageError e) { return src; }
    }

    /**
     * quadros drives the per-frame brancos cache and the log throttling.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void quadroEv(TickEvent.RenderTickEvent e) {
        if (e.phase == TickEvent.Phase.START) quadros++;
    }

    /**
     * After the level is drawn, prepares the reino registered under ID_PALCO ahead of ownership.
     * This only happens while the client is in the guardiao block, the server runs the piece and
     * AmPalco isn't covering the screen. The dados() call here usually triggers the first Dados
     * read.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void estagio(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        if ((auditDesligar & 0x20) != 0 || !LIGADO) return;
        try {
            registrar();
            if (!AmCliente.ativo() || AmPalco.cobrindo()) return;
            Dados d = dados();
            if (d == null || !palcoLigado()) return;
            if (!viagemNoServidor() || !d.guardiao.equals(AmCliente.bloco())) return;
            AmReino r = AmPalco.reino(ID_PALCO);
            if (r != null) AmPalco.preparado(r);
        } catch (RuntimeException | LinkageError ex) {
            if (quadros % 600L == 1)
                AmCliente.LOG.debug("[Amanhecer/sombras] o aquecimento: {}", ex.toString());
        }
    }

    /**
     * Overlay strength in [0, 1]. While viagem overlaps, it follows curve "sombras.mancha" only
     * before cfg.c2 and while the sombras stage isn't current. Otherwise, in the guardiao block
     * with the server piece on, it comes from the guardian's life. That second branch runs only
     * when epocaViagem lies more than 500 ms before AmCliente.blocoMs().
     */
    static double mancha() {
        Dados d = dadosDe == AmShow.get() ? dados : null;
        if (d == null || !prenuncio() || !AmCliente.ativo()) return 0.0;
        double v = 0.0;
        double t = tViagem();
        if (!Double.isNaN(t)) {
            if (t < d.cfg.c2 && !ID_PALCO.equals(AmPalco.atual()))
                v = AmCliente.curva("sombras.mancha", 0.0);
        } else if (d.guardiao.equals(AmCliente.bloco()) && viagemNoServidor()
                && epocaViagem < AmCliente.blocoMs() - 500) {
            v = AmSombrasCalc.manchaPelaVida(AmCliente.vidaGuardiao());
            // Derived by text: "_50" becomes "_75" in the viagem id, and an id without "_50" stays
            // equal to viagem.
            String irCertos = d.viagem.replace("_50", "_75");
            for (AmMotor.Estado e : AmCliente.sobrepostos()) {
                if (e == null || !irCertos.equals(e.bloco) || !(e.t >= 0 && e.t < 1.8)) continue;
                // Pulse over the first 1.8 s of that block: 0.42 * sin(pi * t / 1.8), peaking at
                // 0.42 when t = 0.9 and zero at both ends.
                v = Math.max(v, 0.42 * Math.sin(Math.PI * Math.min(1.0, e.t / 1.8)));
                // ep estimates that block's start in ms, and the whisper replays only when the
                // estimate moves by more than 4000 ms, so per-frame calls play it once per
                // occurrence.
                long ep = Math.round(AmCliente.agoraMsD() - e.t * 1000.0);
                if (Math.abs(ep - sussurroEp) > 4000) {
                    sussurroEp = ep;
                    try { AmSom.agora("dragonminez:halloween_pressagio_sussurro", 0.55f, 1.0f); }
                    catch (RuntimeException | LinkageError se) { }
                }
            }
        }
        // The force scales before clamping, so a force of 2 saturates at 1 once the raw value
        // reaches 0.5.
        v *= prenuncioForca();
        return Math.max(0.0, Math.min(1.0, v));
    }

    private static long sussurroEp;
    private static volatile boolean registrado;

    /**
     * Draws one full-screen clip-space quad (-1..1) with BORDA, skipping strengths up to 0.003.
     * The uniform "Borda" gets strength, block time modulo 3600 s and a ratio of two window sizes
     * with the divisor floored at 1. Depth test and writes are off for the draw, and afterwards
     * they and default blending are restored.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void antesDaGui(RenderGuiEvent.Pre e) {
        if (!LIGADO || BORDA == null) return;
        try {
            double m = mancha();
            if (m <= 0.003) return;
            Minecraft mc = Minecraft.m_91087_();
            ShaderInstance sh = BORDA;
            AmPalcoGl.alfa(sh);
            RenderSystem.setShader(() -> sh);
            AmPalcoGl.u(sh, "Borda", (float) m, (float) (AmCliente.tBloco() % 3600.0),
                    (float) mc.m_91268_().m_85441_()
                            / Math.max(1, mc.m_91268_().m_85442_()), 0f);
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            var bb = Tesselator.m_85913_().m_85915_();
            bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            bb.m_5483_(-1, -1, 0).m_7421_(0, 0).m_5752_();
            bb.m_5483_(1, -1, 0).m_7421_(1, 0).m_5752_();
            bb.m_5483_(1, 1, 0).m_7421_(1, 1).m_5752_();
            bb.m_5483_(-1, 1, 0).m_7421_(0, 1).m_5752_();
            BufferUploader.m_231202_(bb.m_231175_());
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            ChampionsBlend.restoreVanillaCache();
        } catch (RuntimeException | LinkageError ex) {
            if (quadros % 600L == 1)
                AmCliente.LOG.debug("[Amanhecer/sombras] o prenúncio: {}", ex.toString());
        }
    }

    /**
     * The title card is the fallback when the block doesn't own the frame, for example with the
     * stage off or the camera skipped. Example: c2 = 5 and c5 = 15 show it from 4.9 to 14.7 s, and
     * t = 6 passes 1.1 of 9.8.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void gui(RenderGuiEvent.Post e) {
        if (!cartaoNoShift()) return;
        try {
            Dados d = dadosDe == AmShow.get() ? dados : null;
            if (d == null || !AmCliente.ativo()) return;
            double t = tViagem();
            double tc2 = d.cfg.c2 - 0.1;
            double tc5 = d.cfg.c5 - 0.3;
            if (Double.isNaN(t) || t < tc2 || t > tc5) return;
            if (donoEm(d, d.viagem, t)) return;
            cartao(e.getGuiGraphics(), t - tc2, tc5 - tc2);
        } catch (RuntimeException | LinkageError ex) {
            if (quadros % 600L == 1)
                AmCliente.LOG.debug("[Amanhecer/sombras] o cartão: {}", ex.toString());
        }
    }

    /**
     * The text falls back to a fixed title when the translation is empty or comes back as the
     * upper-cased key. Alpha comes from AmHudCalc.tempo and nothing is drawn at 0.003 or below.
     * Scale is w/160 rounded with a minimum of 2 (480 wide gives 3). The plate is 34 wider and 12
     * taller than the title, centred horizontally, with the title at 30% of the height shifted by
     * desl.
     */
    static void cartao(GuiGraphics g, double t, double total) {
        Minecraft mc = Minecraft.m_91087_();
        float w = mc.m_91268_().m_85445_(), h = mc.m_91268_().m_85446_();
        String ttl = AmHud.up(AmHud.texto("am.sombras.cartao"));
        if (ttl.isEmpty() || "AM.SOMBRAS.CARTAO".equals(ttl)) ttl = "PRESOS NA NOITE";
        AmHudCalc.Linha l = AmHudCalc.tempo(t, total);
        double LOG = l.a();
        if (LOG <= 0.003) return;
        int esc = Math.max(2, Math.round(w / 160f));
        float fit = AmHudCalc.cabe(AmHud.larg(ttl), esc, 0.8, w);
        float tw = AmHud.larguraTitulo(ttl, fit), th = AmHud.alturaTitulo(fit);
        float ty = (float) (h * 0.30 - th / 2f - l.desl());
        float plW = tw + 34f, plX = (w - plW) / 2f, plY = ty - 6f, plH = th + 12f;
        int ouro = 0x00E8C060;
        int bd = AmDesenho.argb(0x00020203, 0.78);
        int bg = AmDesenho.argb(ouro, 0.40);
        AmHud.placa(g, plX, plY, plW, plH, AmHud.placa(7f, bd, bg, ouro,
                l.abre(), l.trilho(), null, l.brilho(), 0, LOG));
        AmHud.titulo(g, ttl, (w - tw) / 2f, ty, fit,
                0x00F2F2F6, 0x00C9CBD4, 0x001A1A22, LOG, l.pin(), l.pout(), l.brilho(), 0x00FFE7A8);
    }

    /**
     * Idempotent through registrado, which is set before the work, so a failed step is not
     * retried; each step fails on its own with a warning, and putIfAbsent keeps any class already
     * mapped to the stage id.
     */
    static void registrar() {
        if (registrado) return;
        registrado = true;
        try {
            AmPalco.CLASSES.putIfAbsent(ID_PALCO, "AmNoiteSombras");
        } catch (RuntimeException | LinkageError e) {
            AmCliente.LOG.warn("[Amanhecer/sombras] o palco não entrou no registro: {}", e.toString());
        }
        try {
            AmV4Cliente.ouvir("janela", AmSombras::conta);
        } catch (RuntimeException | LinkageError e) {
            AmCliente.LOG.warn("[Amanhecer/sombras] o ouvinte das contas falhou: {}", e.toString());
        }
    }

    /**
     * Mod-bus handlers: client setup queues registrar through enqueueWork, and shader registration
     * stores the am_sombras_borda program in BORDA.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez",
            bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void setupAmSombras(FMLClientSetupEvent e) {
            e.enqueueWork(AmSombras::registrar);
        }

        @SubscribeEvent
        public static void shadersAmSombras(RegisterShadersEvent e) {
            AmPalcoGl.registrar(e, "am_sombras_borda", DefaultVertexFormat.f_85817_,
                    s -> BORDA = s);
        }
    }

    /**
     * One-line diagnostic formatted with Locale.ROOT; it calls brancos() and mancha(), so it can
     * fill the per-frame brancos cache and may play the whisper sound.
     */
    public static String auditInfo() {
        Dados d = dadosDe == AmShow.get() ? dados : null;
        AmMotor.Estado dono = dono();
        return String.format(java.util.Locale.ROOT,
                "sombras: show=%s dono=%s t=%.2f palco=%s brancos=%s mancha=%.2f fracao=%.2f "
                        + "servidor=%s trocasCliente=%d chaves[palco=%s reflexo=%s(%.2f) "
                        + "pren=%s(%.2f) pinta=%s tiros=%s brancos=%s queda=%s camPx=%s cartao=%s "
                        + "teto=%s]",
                d == null ? "-" : d.viagem, dono == null ? "-" : dono.bloco,
                dono == null ? Double.NaN : dono.t, AmPalco.atual(), brancos(),
                mancha(), fracao(), viagemNoServidor(), trocasCliente,
                palcoLigado(), reflexo(), reflexoEscala(), prenuncio(), prenuncioForca(),
                mundoPinta(), tiros(), corposBrancosLigado(), quedaLigada(), camPuxao(),
                cartaoNoShift(), tetoParticulas());
    }
}
