/*
 * Keeps a client-side list of up to 48 veins received from the server as JSON and uses it to drive
 * sounds, per-frame animation and GL drawing. receber rebuilds the static array V and count n on
 * the client thread, merging entries by id. tique reads the list every tick to pick the nearest
 * target, play hum and tick sounds and send a request when use is pressed. estagio captures camera
 * and environment state, runs animar once per frame in the AFTER_ENTITIES stage, then draws
 * crystals there and additive effects in AFTER_PARTICLES. Meshes are built lazily by encaixar and
 * released by soltarMalha, which queues the GL deletion as a render call.
 */
package com.dragonminez.champions.natal.cliente.veios;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.natal.cliente.NatalClienteRede;
import com.dragonminez.champions.natal.cliente.jogo.NatalClienteMenu;
import com.dragonminez.champions.natal.comum.NatalVeioMalha;
import com.dragonminez.champions.natal.comum.NatalVeios;
import com.dragonminez.champions.natal.rede.NatalRede;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.ShaderPackEffectPass;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.util.Arrays;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Cliente dos Veios de Ki. Mantem a lista vinda do servidor, toca os sons de transicao,
 * anima o estado de cada veio e desenha os cristais (AFTER_ENTITIES) e os efeitos
 * (AFTER_PARTICLES). Com pack de shader, o desenho passa pelo ShaderPackEffectPass.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class NatalVeiosCliente {

    /** Maximo de veios guardados no cliente. */
    static final int MAX = 48;

    /**
     * Holds only static state and handlers, so it is never instantiated.
     */
    private NatalVeiosCliente() {}

    /** Estado de um veio no cliente. */
    static final class Veio {
        String id = "";
        /**
         * Derived from the id when the vein is first seen; it shapes the mesh and offsets this
         * vein's idle tick rhythm in tique.
         */
        long semente;
        double x, y, z;
        /**
         * Block coordinates are the floor of x, y, z; encaixar uses them as the mesh origin and
         * shifts them by 4 to find the surrounding chunks.
         */
        int bx, by, bz;
        /**
         * Server-time stamps: pronto later than now means the vein is depleted, and a nonzero cf
         * means a charge running from ci to cf.
         */
        long pronto, ci, cf;
        /**
         * Marks the player's own vein, which makes its charging hum louder.
         */
        boolean meu;
        double[] dePe; // posicao "dp" vinda do servidor (null quando ausente)
        // malha local do encaixe (invalidada ao mexer/recriar)
        NatalVeioMalha.Encaixe enc;
        /**
         * GL handles from NatalVeiosGl.subir; zero means no uploaded mesh, and nVert is the float
         * count divided by 13.
         */
        int vao, vbo, nVert;
        /**
         * Set only in encaixar as the vein position plus the fitted offset; sounds and drawing use
         * it whenever enc is present.
         */
        double fx, fy, fz; // ponto final no mundo
        double chao = -0.8; // deslocamento de fy ate o chao mais proximo
        /**
         * Client ms of the last fit attempt; animar retries only after 1500 ms, and soltarMalha
         * resets it to 0 so the next frame retries at once.
         */
        long encaixeTentado;
        // animacao interpolada (movida em animar)
        float brilho, carga;
        float retorno = 1f; // reserva suavizada
        float apagado;      // 0 firme .. 1 apagado (acompanha a reserva)
        float anelA, anelP, anelModo, feixe, estrela;
        // explosoes do cristal
        long estouroMs = -1, renasceMs = -1, interrompeMs = -1;
        boolean esgotadoAntes;
        // luz ambiente (amostrada de tempos em tempos)
        float luz = 1f;
        long luzMs;
        long somMs;    // ultima vez que este veio tocou um som
        int somPasso;
        /**
         * Starts very large so a vein counts as far away until tique or animar measures it.
         */
        double dist = 1e9; // distancia ate o jogador/camera
    }

    /**
     * Only the first n slots are live; receber copies all 48 slots, so every slot past n is null
     * after an update.
     */
    static final Veio[] V = new Veio[MAX];
    static int n;
    /**
     * True only when the server switched the feature on and at least one vein was received.
     */
    static volatile boolean on;
    static double alcance = 5.0;
    static long q;
    /**
     * Both default to the same values receber falls back to when the payload omits rec and eu.
     */
    static long recVeio = 60_000, eu;
    static long recEu = 300_000;

    /** O servidor mandou os veios visiveis — funde por id com a lista local. */
    public static void receber(String json) {
        Minecraft mc = Minecraft.m_91087_();
        // Work is redone from mc.execute unless the check passes, so the static list is only
        // changed inside that branch.
        if (!mc.m_18695_()) { mc.execute(() -> receber(json)); return; }
        // Snapshot taken because tirar nulls slots of V while merging; a malformed payload
        // restores it in the catch.
        Veio[] antes = V.clone();
        try {
            JsonObject r = JsonParser.parseString(json).getAsJsonObject();
            long agora = NatalClienteRede.agoraServidor();
            boolean ligado = r.has("on") && r.get("on").getAsBoolean();
            // Each optional key falls back to a fixed default, so an older or partial payload
            // still parses.
            alcance = r.has("alc") ? r.get("alc").getAsDouble() : 5.0;
            q = r.has("q") ? r.get("q").getAsLong() : 0;
            recVeio = r.has("rec") ? r.get("rec").getAsLong() : 60_000;
            eu = r.has("eu") ? r.get("eu").getAsLong() : 0;
            recEu = r.has("recEu") ? r.get("recEu").getAsLong() : 300_000;

            Veio[] nova = new Veio[MAX];
            int nn = 0;
            if (ligado && r.has("v") && r.get("v").isJsonArray()) {
                for (JsonElement el : r.getAsJsonArray("v")) {
                    // Entries past the 48-slot limit and non-object entries are skipped rather
                    // than ending the loop.
                    if (nn >= MAX || !el.isJsonObject()) continue;
                    JsonObject o = el.getAsJsonObject();
                    String id = o.get("id").getAsString();
                    // Removing a matched vein from V leaves only vanished veins there, which the
                    // later cleanup loop releases.
                    Veio v = tirar(id);
                    boolean existia = v != null;
                    if (v == null) { v = new Veio(); v.id = id; v.semente = NatalVeioMalha.semente(id); }
                    double ox = o.get("x").getAsDouble(), oy = o.get("y").getAsDouble(), oz = o.get("z").getAsDouble();
                    // A move above 0.01 on any axis drops the fitted mesh so animar fits it again
                    // at the new spot.
                    if (v.enc != null && (Math.abs(ox - v.x) > 0.01 || Math.abs(oy - v.y) > 0.01 || Math.abs(oz - v.z) > 0.01)) soltarMalha(v);
                    v.x = ox; v.y = oy; v.z = oz;
                    v.bx = (int) Math.floor(ox); v.by = (int) Math.floor(oy); v.bz = (int) Math.floor(oz);
                    long p = o.get("p").getAsLong(), ci = o.get("ci").getAsLong(), cf = o.get("cf").getAsLong();
                    // Known veins compare old and new stamps to fire sounds and bursts; a new vein
                    // snaps straight to its state without sound.
                    if (existia) transicao(v, p, ci, cf, agora); else {
                        v.retorno = (float) NatalVeios.retorno(p, recVeio, agora); // entrou na area ja esgotado
                        v.esgotadoAntes = p > agora;
                        v.apagado = v.esgotadoAntes ? 1 : 0; // de cara apagado, sem animar o "acabar"
                    }
                    v.pronto = p; v.ci = ci; v.cf = cf;
                    v.meu = o.get("m").getAsBoolean();
                    double[] dp = null;
                    if (o.has("dp") && o.get("dp").isJsonArray() && o.getAsJsonArray("dp").size() == 3)
                        dp = new double[]{o.getAsJsonArray("dp").get(0).getAsDouble(), o.getAsJsonArray("dp").get(1).getAsDouble(), o.getAsJsonArray("dp").get(2).getAsDouble()};
                    // Arrays.equals treats two nulls as equal, so only an actual change of the dp
                    // position, including appearing or vanishing, forces a refit.
                    if (v.enc != null && !Arrays.equals(dp, v.dePe)) soltarMalha(v); // apontou/soltou
                    v.dePe = dp;
                    nova[nn++] = v;
                }
            }
            // os que sumiram soltam a malha e saem da lista
            for (int i = 0; i < n; i++) if (V[i] != null) soltarMalha(V[i]);
            // Copying all 48 slots overwrites stale references beyond the new count with nulls.
            System.arraycopy(nova, 0, V, 0, MAX);
            n = nn;
            on = ligado && n > 0;
        } catch (RuntimeException ignorado) { System.arraycopy(antes, 0, V, 0, MAX); /* payload ruim em pacote */ }
    }

    /**
     * Linear search by id that also clears the slot, so each server entry can claim a local vein
     * only once.
     */
    static Veio tirar(String id) {
        for (int i = 0; i < n; i++) if (V[i] != null && V[i].id.equals(id)) { Veio v = V[i]; V[i] = null; return v; }
        return null;
    }

    /** Compara carga/esgotamento entre o estado antigo e o novo pra disparar som+explosao. */
    static void transicao(Veio v, long p, long ci, long cf, long agora) {
        // Example: cf was 1000 and is now 0 while p is later than now, so the charge finished and
        // the vein emptied, giving a burst and two sounds; with p already past, the charge was
        // interrupted instead.
        boolean carregou = v.cf > 0, carregaAgora = cf > 0;
        // Burst marks use local client ms, while p, ci and cf are compared against the server
        // clock passed in as agora.
        long agoraMs = Util.m_137550_();
        if (carregou && !carregaAgora) {
            if (p > agora) { v.estouroMs = agoraMs; som(v, SoundEvents.f_144050_, 1.0f, 0.9f, 48); som(v, SoundEvents.f_144243_, 0.9f, 1.6f, 48); }
            else { v.interrompeMs = agoraMs; som(v, SoundEvents.f_144245_, 0.7f, 0.55f, 24); }
        } else if (!carregou && carregaAgora) { v.somPasso = 0; v.somMs = agoraMs; som(v, SoundEvents.f_144243_, 0.8f, 0.9f, 32); }
        else if (!carregou && v.pronto <= agora && p > agora) { v.estouroMs = agoraMs; som(v, SoundEvents.f_144050_, 1.0f, 0.9f, 48); }
    }

    /**
     * Plays at the fitted point when a mesh exists, otherwise one block above the vein, and stays
     * silent beyond raio.
     */
    static void som(Veio v, SoundEvent ev, float vol, float tom, double raio) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        double sx = v.enc != null ? v.fx : v.x, sy = v.enc != null ? v.fy : v.y + 1, sz = v.enc != null ? v.fz : v.z;
        // Compares squared distances, so raio is squared instead of taking a root per sound.
        if (mc.f_91074_.m_20275_(sx, sy, sz) > raio * raio) return;
        mc.f_91073_.m_7785_(sx, sy, sz, ev, SoundSource.BLOCKS, vol, tom, false);
    }

    // ===================================================================================
    // Tick: distancia, sons por distancia e o pedido ao usar no veio alvo.
    // ===================================================================================

    private static boolean usoAntes;
    /**
     * Client ms of the last request; tique leaves at least 350 ms between requests.
     */
    private static long pedidoMs;

    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent e) {
        // Runs once per tick, at the end phase only.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Clearing usoAntes and the target here means the warning has nothing to show and a key
        // held while off counts as a fresh press later.
        if (mc.f_91074_ == null || mc.f_91073_ == null || !on) { usoAntes = false; NatalVeiosAviso.alvo = null; return; }
        long agora = NatalClienteRede.agoraServidor(), agoraMs = Util.m_137550_();
        // alvo = o veio mais proximo dentro do alcance
        Veio alvo = null; double melhor = Double.MAX_VALUE;
        // Targets are only chosen when the menu data reports the red zone type.
        boolean vermelha = "vermelha".equals(NatalClienteMenu.DADOS.zonaTipo);
        for (int i = 0; i < n; i++) {
            Veio v = V[i];
            // Measured to half a block above the vein; animar later overwrites dist with the
            // camera distance to the fitted point for veins that have a mesh.
            double d2 = mc.f_91074_.m_20275_(v.x, v.y + 0.5, v.z);
            v.dist = Math.sqrt(d2);
            // so ha alvo em zona vermelha
            if (vermelha && d2 < melhor && NatalVeios.perto(mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(), v.x, v.y, v.z, alcance)) { melhor = d2; alvo = v; }
            // zumbido com carga em andamento (sobe de tom); tique ocasional nos que estao cheios
            if (v.cf > agora && v.ci > 0 && agoraMs - v.somMs >= 260) {
                // The hum repeats at most every 260 ms while a charge is running.
                v.somMs = agoraMs;
                double carg = NatalVeios.progresso(v.ci, v.cf, agora);
                // Pitch rises with charge progress: halfway gives 0.95 + 0.8 * 0.5 = 1.35.
                som(v, SoundEvents.f_144243_, v.meu ? 0.55f : 0.3f, (float) (0.95 + 0.8 * carg), 20);
            } else if (v.cf <= agora && v.pronto <= agora && v.dist < 10
                    && agoraMs - v.somMs > 3500 + (v.semente & 0x7FF) * 2L) { // cada veio num ritmo proprio (semente)
                // The idle interval is 3500 + (semente & 0x7FF) * 2 ms, so between 3500 and 7594
                // ms depending on the vein.
                v.somMs = agoraMs;
                som(v, SoundEvents.f_144243_, 0.18f, (float) (1.1 + 0.4 * NatalVeioMalha.hash(v.semente, agoraMs / 1000, 1, 2)), 12);
            }
        }
        // Published every tick so NatalVeiosAviso can render the current target or none.
        NatalVeiosAviso.alvo = alvo;
        // ao apertar usar no alvo liberado, pede o veio ao servidor
        boolean uso = mc.f_91066_.f_92095_.m_90857_();
        // Also requires mc.f_91080_ to be null, a 350 ms gap since the last request and
        // NatalVeiosAviso.estado reporting 0 for the target.
        if (alvo != null && uso && !usoAntes && mc.f_91080_ == null && agoraMs - pedidoMs > 350
                && NatalVeiosAviso.estado(alvo, agora) == 0) {
            pedidoMs = agoraMs;
            NatalVeiosAviso.pediuMs = agoraMs;
            // The request carries the vein id after the veio: prefix; the result comes back
            // through a later receber.
            NatalRede.pedir(0, "veio:" + alvo.id);
        }
        usoAntes = uso;
    }

    // ===================================================================================
    // Render: cristais em AFTER_ENTITIES, efeitos em AFTER_PARTICLES.
    // ===================================================================================

    static final Matrix4f VISTA = new Matrix4f();
    static final Matrix4f PROJ = new Matrix4f();
    static final Matrix3f ROT = new Matrix3f();
    static final Vector3f DIREITA = new Vector3f(), CIMA = new Vector3f();
    static double cx, cy, cz;
    /**
     * World size of one pixel per unit of depth, rebuilt each frame in pegarQuadro and sent to the
     * effects shader.
     */
    static float pixelK = 0.001f;
    static float fogIni, fogFim = 1f;
    static float dia = 1f, tempo;
    static final float[] FOG = new float[4], CEU = new float[4];
    static final float[] SOL = new float[3];
    /**
     * Client ms of the previous animated frame; 0 makes animar use a fixed first step.
     */
    static long ultimoQuadro;
    /**
     * Separate keys let ShaderPackEffectPass tell the crystal and effect submissions apart.
     */
    static final Object CHAVE_CRISTAIS = new Object(), CHAVE_EFEITOS = new Object();

    /**
     * Any runtime or linkage error counts as no shader pack, so the draw falls back to direct
     * rendering.
     */
    static boolean pack() { try { return IrisCompat.isShaderPackInUse(); } catch (RuntimeException | LinkageError e) { return false; } }
    static boolean sombra() { try { return IrisCompat.isRenderingShadowPass(); } catch (RuntimeException | LinkageError e) { return false; } }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void estagio(RenderLevelStageEvent e) {
        RenderLevelStageEvent.Stage st = e.getStage();
        // Only the two stages handled here pass; all others return at once.
        boolean crist = st == RenderLevelStageEvent.Stage.AFTER_ENTITIES;
        if (!(crist || st == RenderLevelStageEvent.Stage.AFTER_PARTICLES)) return;
        if (!on || n == 0) return;
        Minecraft mc = Minecraft.m_91087_();
        // Skips the shadow pass so veins are not drawn into it.
        if (mc.f_91073_ == null || mc.f_91074_ == null || sombra()) return;
        try {
            if (!NatalClienteMenu.config().ativo) return;
            // Must run before animar, which reads the camera position cx, cy, cz captured here.
            pegarQuadro(e, mc, crist);                       // matrizes + base + estado ambiental
            // Animation advances only in the crystal stage, so the effects stage of the same frame
            // reuses its values.
            if (crist) animar(mc);                           // uma passada de animacao por quadro
            if (pack()) {
                // com pack de shader o desenho vai pelo ShaderPackEffectPass
                ShaderPackEffectPass.submit(crist ? CHAVE_CRISTAIS : CHAVE_EFEITOS, false,
                        crist ? NatalVeiosCliente::desenharCristais : NatalVeiosCliente::desenharEfeitos);
            } else if (crist) desenharCristais(); else desenharEfeitos(); // sem pack: desenho direto
        } catch (RuntimeException | LinkageError x) {
            // no maximo 1 aviso a cada 200 falhas
            if (avisos++ % 200 == 0) NatalVeiosGl.LOG.warn("[NatalVeios] o estágio {} falhou: {}", st, x.toString());
        }
    }

    /**
     * Counts failures; warnings go out at counts 0, 200, 400 and so on.
     */
    static int avisos;

    /** Captura o estado do quadro. Neblina, sol, ceu e tempo so sao lidos no estagio dos cristais. */
    static void pegarQuadro(RenderLevelStageEvent e, Minecraft mc, boolean crist) {
        PROJ.set(e.getProjectionMatrix());
        // ROT starts as the inverse view rotation, so transforming unit X and Y gives the camera's
        // right and up axes in world space.
        ROT.set(RenderSystem.getInverseViewRotationMatrix());
        ROT.transform(DIREITA.set(1, 0, 0));
        ROT.transform(CIMA.set(0, 1, 0));
        // Inverting turns it into the world-to-camera rotation used as the view matrix.
        ROT.invert();                                        // matriz de mundo -> camera
        // The view has no translation because shaders get positions relative to the camera through
        // Origem.
        VISTA.identity().set(ROT);                           // vista so com rotacao (origem na camera)
        Vec3 cam = e.getCamera().m_90583_();
        cx = cam.f_82479_; cy = cam.f_82480_; cz = cam.f_82481_;
        float py = Math.abs(PROJ.m11());
        // 2 / |m11| is the visible height at unit distance, divided by the value from m_85442_ (at
        // least 1); for example m11 = 2 over 1000 gives 0.001, and a near-zero m11 falls back to
        // 1.4.
        pixelK = (py > 1e-4f ? 2f / py : 1.4f) / Math.max(1, mc.m_91268_().m_85442_());
        if (crist) {
            fogIni = RenderSystem.getShaderFogStart(); fogFim = RenderSystem.getShaderFogEnd();
            System.arraycopy(RenderSystem.getShaderFogColor(), 0, FOG, 0, 4);
            // The angle value is scaled by 2π; its cosine feeds the day factor and the sun height.
            float pt = e.getPartialTick(), ang = mc.f_91073_.m_46942_(pt);
            double ar = ang * Math.PI * 2, sa = Math.cos(ar), so = Math.sin(ar);
            dia = (float) NatalVeios.suave(-0.15, 0.35, sa);             // 1=dia, 0=noite
            // The sun vector is (-sin, cos, 0.28), mirrored when below the horizon so it always
            // points upward; at angle 0 it is (0, 1, 0.28).
            double sx = -so, sy = sa, sz = 0.28; if (sy < 0) { sx = -sx; sy = -sy; }
            double sm = Math.sqrt(sx * sx + sy * sy + sz * sz);
            SOL[0] = (float) (sx / sm); SOL[1] = (float) (sy / sm); SOL[2] = (float) (sz / sm);
            Vec3 cc = mc.f_91073_.m_171660_(cam, pt);           // cor do ceu acompanha o clima
            // Each sky channel is 0.6 of the level's sky color plus an offset, never below a
            // floor; a blue channel of 0 still gives 0.3.
            float piso = 0.22f;
            CEU[0] = (float) Math.max(piso * 0.55, cc.f_82479_ * 0.6 + 0.18);
            CEU[1] = (float) Math.max(piso * 0.7, cc.f_82480_ * 0.6 + 0.22);
            CEU[2] = (float) Math.max(piso, cc.f_82481_ * 0.6 + 0.3);
            CEU[3] = dia;
            // Shader time in seconds wraps every hour, staying between 0 and 3600.
            tempo = (float) ((Util.m_137550_() % 3_600_000L) / 1000.0);
        }
    }

    /** Encaixa as malhas proximas, mede a distancia ate a camera, amostra a luz de tempos em
     *  tempos e faz as interpolacoes por dt. */
    static void animar(Minecraft mc) {
        // The frame step is capped at 0.1 s so a stall does not jump animations, and the first
        // frame uses 0.016 s.
        long agora = Util.m_137550_(); float dt = ultimoQuadro == 0 ? 0.016f : Math.min(0.1f, (agora - ultimoQuadro) / 1000f); ultimoQuadro = agora;
        // The player's own recharge is over once eu is at or before the server time; it brightens
        // beam and star.
        long agSrv = NatalClienteRede.agoraServidor(); boolean euOn = eu <= agSrv;
        ClientLevel mundo = mc.f_91073_;
        for (int i = 0; i < n; i++) {
            Veio v = V[i];
            double dx = v.x - cx, dz = v.z - cz;
            double dPerto = Math.sqrt(dx * dx + dz * dz);
            // Only veins within 112 blocks horizontally are fitted, and failed attempts wait 1500
            // ms.
            if (v.enc == null && dPerto < 112 && agora - v.encaixeTentado > 1500) {
                v.encaixeTentado = agora;
                encaixar(mundo, v);
            }
            // Veins without a mesh keep the distance from tique and skip all animation.
            if (v.enc == null) continue;
            v.dist = Math.sqrt((v.fx - cx) * (v.fx - cx) + (v.fy - cy) * (v.fy - cy) + (v.fz - cz) * (v.fz - cz));
            if (agora - v.luzMs > 1000) { v.luzMs = agora;
                BlockPos pos = BlockPos.m_274561_(v.fx, v.fy + 1.2, v.fz);
                // Light is sampled once per second 1.2 blocks above the point, taking the brighter
                // of sky and block light over 15, at least 0.25.
                v.luz = Math.max(0.25f, Math.max(mundo.m_45517_(LightLayer.SKY, pos) / 15f, mundo.m_45517_(LightLayer.BLOCK, pos) / 15f));
            }
            boolean carr = v.cf > agSrv && v.ci > 0;
            double reserv = NatalVeios.retorno(v.pronto, recVeio, agSrv);   // 0 = esgotado .. 1 = cheio
            boolean esgot = reserv < 1.0;               // esgotado enquanto nao enche de novo
            // Leaving the depleted state starts the rebirth burst and its sound once, because
            // esgotadoAntes is updated right after.
            if (v.esgotadoAntes && !esgot) { v.renasceMs = agora; som(v, SoundEvents.f_144053_, 0.6f, 1.3f, 24); } // som ao estar cheio de novo
            v.esgotadoAntes = esgot;
            double alvoRet = esgot ? reserv : 1.0;
            // A smaller rate is passed when the reserve goes down (0.07) than when it goes up
            // (0.15).
            v.retorno = (float) NatalVeios.aproxima(v.retorno, alvoRet, dt, alvoRet < v.retorno ? 0.07 : 0.15);
            // Dimming target while depleted is 1 - 0.55 * reserve²; a reserve of 0.5 gives 0.8625,
            // easing to 0 when full.
            v.apagado = (float) NatalVeios.aproxima(v.apagado, esgot ? 1.0 - 0.55 * reserv * reserv : 0.0, dt, 0.18);
            v.brilho = (float) NatalVeios.aproxima(v.brilho, esgot ? 0.0 : 1.0, dt, 0.3);
            // Charge follows server progress exactly while charging, then eases toward 0.
            v.carga = carr ? (float) NatalVeios.progresso(v.ci, v.cf, agSrv) : (float) NatalVeios.aproxima(v.carga, 0, dt, 0.12);
            float perto = (float) NatalVeios.alfaPerto(v.dist);
            float ap = 0, pp = v.anelP, am = v.anelModo;
            // Mode 0 shows charge progress; mode 1 shows refill within 26 blocks, fading between
            // 16 and 26.
            if (carr || v.carga > 0.01f) { ap = perto; pp = v.carga; am = 0; }
            else if (esgot && v.dist < 26) { ap = 0.55f * (float) (1 - NatalVeios.suave(16, 26, v.dist)); pp = (float) reserv; am = 1; }
            v.anelA = (float) NatalVeios.aproxima(v.anelA, ap, dt, 0.12);
            v.anelP = pp; v.anelModo = am;
            double dono = esgot ? 0 : 1;
            // The beam is zero while depleted, scaled to 0.85 or 0.3 by the player's own recharge
            // and cut to 0.4 while charging.
            v.feixe = (float) NatalVeios.aproxima(v.feixe, (float) (dono * NatalVeios.alfaFeixe(v.dist) * (euOn ? 0.85 : 0.3) * (carr ? 0.4 : 1)), dt, 0.25);
            v.estrela = (float) NatalVeios.aproxima(v.estrela, (float) (dono * NatalVeios.alfaFaisca(v.dist) * (euOn ? 1.0 : 0.45)), dt, 0.25);
        }
    }

    /** Encaixa a malha de um veio contra os blocos solidos do mundo e sobe pra GPU. */
    static void encaixar(ClientLevel mundo, Veio v) {
        // Needs the 3×3 chunks around the vein; returning early leaves enc null so animar tries
        // again later.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            if (!mundo.m_7232_((v.bx >> 4) + dx, (v.bz >> 4) + dz)) return; // chunks vizinhos ainda nao carregados: tenta depois
        BlockPos.MutableBlockPos mb = new BlockPos.MutableBlockPos();
        // A block counts as solid only when both state checks pass at the reused mutable position.
        NatalVeioMalha.Solido solido = (x, y, z) -> { mb.m_122178_(x, y, z); BlockState est = mundo.m_8055_(mb); return !est.m_60795_() && est.m_60838_(mundo, mb); };
        NatalVeioMalha.Encaixe enc = NatalVeioMalha.encaixar(v.semente, v.bx, v.by, v.bz, v.dePe, solido);
        float[] dados = NatalVeioMalha.malhaCristais(enc);
        int[] vv = NatalVeiosGl.subir(dados, NatalVeiosGl.CRISTAL_ATR);
        // Each vertex is 13 floats, so the vertex count is the array length over 13.
        v.vao = vv[0]; v.vbo = vv[1]; v.nVert = dados.length / 13; // 13 floats por vertice
        v.enc = enc; v.fx = v.x + enc.fx(); v.fy = v.y + enc.fy(); v.fz = v.z + enc.fz();
        int colX = (int) Math.floor(v.fx), colZ = (int) Math.floor(v.fz);
        double chaoY = v.y;
        // Scans down from the fitted point to three blocks below the vein for the first solid
        // block; with none found the floor stays at y.
        for (int yy = (int) Math.floor(v.fy); yy >= v.by - 3; yy--) if (solido.solido(colX, yy, colZ)) { chaoY = yy + 1; break; }
        // Example: fy 64.3 and a solid block at 62 give a floor at 63, so chao is -1.3.
        v.chao = chaoY - v.fy;
    }

    /**
     * Shared uniforms for both shaders; the view and projection slots are set only when the shader
     * declares them.
     */
    static void comuns(ShaderInstance s) {
        if (s.f_173308_ != null) s.f_173308_.m_5679_(VISTA);
        if (s.f_173309_ != null) s.f_173309_.m_5679_(PROJ);
        NatalVeiosGl.u(s, "Tempo", tempo);
        NatalVeiosGl.u(s, "FogStart", fogIni); NatalVeiosGl.u(s, "FogEnd", fogFim);
        NatalVeiosGl.u(s, "FogColor", FOG[0], FOG[1], FOG[2], FOG[3]);
    }

    /** Idade (s, ate 30) de uma explosao; -1 se nunca aconteceu. */
    static float idade(long marca, long agoraMs) { return marca < 0 ? -1 : Math.min(30, (agoraMs - marca) / 1000f); }

    /**
     * Origem is relative to the camera to match the rotation-only view matrix.
     */
    static void porVeio(ShaderInstance s, Veio v, long agoraMs) {
        NatalVeiosGl.u(s, "Origem", (float) (v.fx - cx), (float) (v.fy - cy), (float) (v.fz - cz));
        NatalVeiosGl.u(s, "Estado", v.brilho, v.carga, v.retorno, v.apagado);
    }

    /** Cristais: opacos, cull ligado, escrevendo no depth. */
    static void desenharCristais() {
        ShaderInstance s = NatalVeiosGl.CRISTAL;
        // No shader loaded means nothing is drawn.
        if (s == null) return;
        long agoraMs = Util.m_137550_();
        RenderSystem.enableDepthTest(); RenderSystem.depthFunc(515); RenderSystem.depthMask(true);
        RenderSystem.disableBlend(); RenderSystem.enableCull();
        try {
            comuns(s);
            NatalVeiosGl.u(s, "Ceu", CEU[0], CEU[1], CEU[2], CEU[3]);
            NatalVeiosGl.u(s, "SolDir", SOL[0], SOL[1], SOL[2]);
            for (int i = 0; i < n; i++) {
                Veio v = V[i];
                // Veins without an uploaded mesh or farther than 128 blocks are skipped.
                if (v.vao == 0 || v.dist > 128) continue;
                porVeio(s, v, agoraMs);
                // Packs the three burst ages and the sampled light into one vec4.
                NatalVeiosGl.u(s, "Fx", idade(v.estouroMs, agoraMs), idade(v.renasceMs, agoraMs), idade(v.interrompeMs, agoraMs), v.luz);
                // Apply and clear wrap each vein's draw so its per-vein uniforms are uploaded
                // first.
                s.m_173363_();
                NatalVeiosGl.desenhar(v.vao, v.nVert);
                s.m_173362_();
            }
        } finally { VertexBuffer.m_85931_(); }
    }

    /** Efeitos: blend aditivo, sem escrever no depth e com cull desligado; so desenha os veios
     *  com algum efeito visivel ou proximos. */
    static void desenharEfeitos() {
        ShaderInstance s = NatalVeiosGl.BRILHO;
        if (s == null) return;
        long agoraMs = Util.m_137550_();
        // The shared effects mesh is made ready before any vein uses it.
        NatalVeiosGl.efeitosProntos(); // garante a malha dos efeitos
        ChampionsBlend.additive(() -> s);
        // Depth is tested but not written, so additive effects are hidden by terrain without
        // hiding each other.
        RenderSystem.enableDepthTest(); RenderSystem.depthFunc(515); RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        try {
            comuns(s);
            NatalVeiosGl.u(s, "Direita", DIREITA.x, DIREITA.y, DIREITA.z);
            NatalVeiosGl.u(s, "Cima", CIMA.x, CIMA.y, CIMA.z);
            NatalVeiosGl.u(s, "PixelK", pixelK);
            for (int i = 0; i < n; i++) {
                Veio v = V[i];
                if (v.enc == null || v.dist > 160) continue;
                float ee = idade(v.estouroMs, agoraMs), er = idade(v.renasceMs, agoraMs), ei = idade(v.interrompeMs, agoraMs);
                // A vein is drawn if any fade is visible, a burst or rebirth is still young, or it
                // is within 44 blocks.
                boolean vivo = v.feixe > 0.003f || v.estrela > 0.003f || v.anelA > 0.003f || (ee >= 0 && ee < 1.3f) || (er >= 0 && er < 1f) || v.dist < 44;
                if (!vivo) continue;
                porVeio(s, v, agoraMs);
                NatalVeiosGl.u(s, "Fx", ee, er, ei, v.feixe);
                NatalVeiosGl.u(s, "Fx2", v.anelP, v.anelA, v.anelModo, v.estrela);
                NatalVeiosGl.u(s, "Perto", (float) NatalVeios.alfaPerto(v.dist));
                NatalVeiosGl.u(s, "Dist", (float) v.dist);
                NatalVeiosGl.u(s, "Chao", (float) v.chao);
                s.m_173363_();
                // Every vein draws the same shared effects mesh, positioned by its uniforms.
                NatalVeiosGl.desenhar(NatalVeiosGl.vaoEfeitos, NatalVeiosGl.nEfeitos);
                s.m_173362_();
            }
        } finally {
            VertexBuffer.m_85931_();                            // desvincula o VAO
            // Restores the cull and depth-write state changed above even when drawing throws.
            RenderSystem.enableCull(); RenderSystem.depthMask(true);
            ChampionsBlend.restoreVanillaCache();
        }
    }

    // -------- ciclo de vida das malhas --------

    static void soltarMalha(Veio v) {
        // Handles are copied before zeroing so the queued render call can still delete them.
        int vao = v.vao, vbo = v.vbo; v.nVert = 0; v.vbo = 0; v.vao = 0; v.enc = null; v.encaixeTentado = 0;
        if (vao != 0 || vbo != 0) RenderSystem.recordRenderCall(() -> NatalVeiosGl.soltar(vao, vbo));
    }

    /**
     * Releases every live vein mesh plus the shared effects mesh.
     */
    static void soltarGl() {
        for (int i = 0; i < n; i++) if (V[i] != null) soltarMalha(V[i]);
        NatalVeiosGl.soltarEfeitos();
    }

    /** Saiu do mundo/servidor: zera tudo e solta as malhas. */
    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        // Each mesh is released before its slot is cleared so its GL handles are still queued for
        // deletion.
        for (int i = 0; i < n; i++) if (V[i] != null) { soltarMalha(V[i]); V[i] = null; }
        // Resetting ultimoQuadro makes the next world start with the fixed first-frame step.
        n = 0; on = false; NatalVeiosAviso.alvo = null; ultimoQuadro = 0;
    }

}
