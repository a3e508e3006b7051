/*
 * Draws the Rift's persistent world visuals each frame and keeps client-side bookkeeping
 * consistent between ticks. The end-of-tick handler prunes entity-keyed state (cached Rift state,
 * debris trails, fading debris) once those entities leave the level, and announces the Alto once
 * each time a sphere enters it. The render handler, after particles, builds three brush layers and
 * draws in turn: spheres, Gomah eyes, debris trails and impacts. The trail map is filled during
 * drawing and pruned during ticks. Logging out clears everything. olho is shared with
 * RiftClienteFx so eye-hit sparks match the drawn eye.
 */
package com.dragonminez.champions.desafios.tematicas.rift.cliente;

import com.dragonminez.champions.desafios.cliente.DsCliente;
import com.dragonminez.champions.desafios.tematicas.rift.DestrocoEntity;
import com.dragonminez.champions.desafios.tematicas.rift.EsferaGuardiaoEntity;
import com.dragonminez.champions.desafios.tematicas.rift.desenho.RiftFx;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Desenho do Rift no mundo: pedestal e relógio das esferas, portador e
 * fio do guardião, olhos do Gomah, rastros dos destroços em voo e
 * impactos. No tick, poda o estado do cliente e anuncia o Alto.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class RiftMundoFx {

    private RiftMundoFx() {
    }

    /** Quantos pontos o rastro de um destroço guarda. */
    private static final int RASTRO = 10;

    /** Pontos do rastro de cada destroço, atualizados no desenho. */
    private static final Map<Integer, ArrayDeque<Vec3>> RASTROS = new HashMap<>();

    /** Poda estado e rastros de entidades que sumiram e anuncia o Alto uma vez por subida. */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so pruning happens once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        RiftClienteEstado.podar();
        // Drops trails of ids no longer in the level, or all of them when there is no level.
        RASTROS.keySet().removeIf(id -> {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            return level == null || level.m_6815_(id) == null;
        });
        // This predicate is the reverse of the one above: it is true while the entity still
        // exists.
        DestrocoSumindo.podar(id -> {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            return level != null && level.m_6815_(id) != null;
        });
        // With no spheres on the client, forgetting the announced set lets a later sphere announce
        // again.
        if (EsferaGuardiaoEntity.NO_CLIENTE.isEmpty()) {
            ALTAS.clear();
            return;
        }
        Set<Integer> vivas = new HashSet<>();
        // Iterates a snapshot of the shared collection.
        for (EsferaGuardiaoEntity e : List.copyOf(EsferaGuardiaoEntity.NO_CLIENTE)) {
            // A sphere counts as in the Alto only while alive, in state 1 and with marca(4) true.
            if (!e.m_6084_() || e.estado() != 1 || !e.marca(4)) continue;
            vivas.add(e.m_19879_());
            // Só anuncia quando a esfera acaba de entrar no Alto.
            if (ALTAS.add(e.m_19879_())) RiftClienteFx.alto(e.portador());
        }
        // Spheres that left the Alto are dropped, so re-entry announces again: sphere 12
        // announces, stays silent while it remains, leaves, then announces on return.
        ALTAS.retainAll(vivas);
    }

    /** Esferas no Alto cujo anúncio já saiu. */
    private static final Set<Integer> ALTAS = new HashSet<>();

    /**
     * Leaving the server resets every cache so no ids carry over to the next session.
     */
    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut event) {
        RiftClienteEstado.limpar();
        RASTROS.clear();
        ALTAS.clear();
        DestrocoSumindo.limpar();
    }

    @SubscribeEvent
    public static void desenhar(RenderLevelStageEvent event) {
        // Runs only in the after-particles stage, once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !DsCliente.naCorrida()) return;
        boolean naCena = !DestrocoEntity.NO_CLIENTE.isEmpty()
                || !EsferaGuardiaoEntity.NO_CLIENTE.isEmpty();
        boolean efeitos = !RiftClienteEstado.GOMAH.isEmpty() || !RiftClienteEstado.EFEITOS.isEmpty();
        // Nothing on scene means no brushes are created at all.
        if (!naCena && !efeitos) return;

        PoseStack pose = event.getPoseStack();
        Camera camera = event.getCamera();
        float pt = event.getPartialTick();
        // Game time plus partial tick gives a smooth animation clock.
        float t = mc.f_91073_.m_46467_() + pt;
        Vec3 cam = camera.m_90583_();
        // Um pincel por camada: luz, véu e luz no chão.
        RiftFx.Camadas camadas = new RiftFx.Camadas(
                pincel(pose, camera, DsDesenho.luz()),
                pincel(pose, camera, DsDesenho.veu()),
                pincel(pose, camera, DsDesenho.chaoLuz()));

        // === Esferas: pedestal, relógio, portador e fio do guardião ===
        for (EsferaGuardiaoEntity es : List.copyOf(EsferaGuardiaoEntity.NO_CLIENTE)) {
            // 4096 is 64 squared, so spheres farther than 64 blocks are skipped.
            if (!es.m_6084_() || es.m_20182_().m_82557_(cam) > 4096.0) continue;
            Vec3 centro = es.m_20318_(pt).m_82520_(0, 0.40d, 0);
            Vec3 berco = es.pedestal();
            boolean carregando = es.estado() == 0;
            // A cradle at the origin (squared length at most 1e-6) is treated as unset and gets no
            // pedestal.
            if (berco.m_82556_() > 1.0e-6) {
                // The pedestal sits 1.1 below the cradle, and shows progress only while the sphere
                // is in state 0.
                RiftFx.pedestal(camadas, berco.m_82492_(0, 1.1d, 0), t,
                        carregando ? es.progresso() : 0f, carregando, 1f);
            }
            if (es.estado() == 3) {
                RiftFx.relogio(camadas, centro, es.progresso(), t, 1f);
            }
            if (es.estado() == 1) {
                Entity sustentada = mc.f_91073_.m_6815_(es.portador());
                if (sustentada != null) {
                    RiftFx.portador(camadas, sustentada.m_20318_(pt), sustentada.m_20206_(), t, 1f);
                }
                // Fio do guardião até a esfera.
                Entity guardiao = mc.f_91073_.m_6815_(es.guardiao());
                if (guardiao != null && guardiao.m_6084_()) {
                    // The thread starts at 62% of the guardian's height and ends at the sphere
                    // centre.
                    Vec3 olhoG = guardiao.m_20318_(pt).m_82520_(0, guardiao.m_20206_() * 0.62, 0);
                    RiftFx.fio(camadas, olhoG, centro, t, 1f);
                }
            }
        }

        // === Olhos do Gomah ===
        for (var e : RiftClienteEstado.GOMAH.entrySet()) {
            RiftClienteEstado.Gomah g = e.getValue();
            if (g.olho() == 0) continue;
            Entity ent = mc.f_91073_.m_6815_(e.getKey());
            if (ent == null || !ent.m_6084_()) continue;
            // Eyes are culled beyond 96 blocks.
            if (ent.m_20182_().m_82557_(cam) > 96.0 * 96.0) continue;
            // Scale is height over 11, floored at 0.5: a 22-tall Gomah gives 2.0, a 3-tall one
            // 0.5.
            float escala = (float) Math.max(0.5, ent.m_20206_() / 11.0);
            // In eye state 1 the fade is 1 minus falta, in state 2 it is falta, otherwise 0; falta
            // 0.25 gives 0.75 and 0.25 respectively.
            float entrada = g.olho() == 1
                    ? 1f - g.falta()
                    : (g.olho() == 2 ? g.falta() : 0f);
            RiftFx.olho(camadas, olho(ent, g, pt), g.olho(), t, escala, entrada,
                    RiftClienteEstado.acertoOlho(e.getKey()), 1f);
        }

        // === Rastro dos destroços em voo ===
        for (DestrocoEntity d : List.copyOf(DestrocoEntity.NO_CLIENTE)) {
            if (!d.m_6084_() || d.m_20182_().m_82557_(cam) > 64.0 * 64.0) continue;
            byte estado = d.estado();
            ArrayDeque<Vec3> trilha = RASTROS.get(d.m_19879_());
            // Outside flight states 1 and 2, one oldest point is removed per frame. When one point
            // remains the entry is deleted, and a single point is never drawn.
            if (estado != 1 && estado != 2) {
                // Fora de voo: o rastro encolhe pela cauda em vez de sumir de vez.
                if (trilha != null) {
                    if (trilha.size() > 1) trilha.removeFirst();
                    else RASTROS.remove(d.m_19879_());
                    if (trilha.size() >= 2) {
                        RiftFx.rastro(camadas, trilha.toArray(new Vec3[0]), 0x6FA8FF, 0.6f);
                    }
                }
                continue;
            }
            if (trilha == null) RASTROS.put(d.m_19879_(), trilha = new ArrayDeque<>());
            // Centro interpolado do destroço; só entra ponto novo se ele andou.
            Vec3 centroInterpolado = d.m_20318_(pt).m_82520_(0, 0.60d, 0);
            // 0.04 is 0.2 squared, so a point is only added after the debris moves more than 0.2
            // blocks.
            if (trilha.isEmpty() || trilha.peekLast().m_82557_(centroInterpolado) > 0.04) {
                trilha.addLast(centroInterpolado);
            }
            while (trilha.size() > RASTRO) trilha.removeFirst();
            if (trilha.size() >= 2) {
                RiftFx.rastro(camadas, trilha.toArray(new Vec3[0]),
                        estado == 2 ? 0xFFB547 : 0x6FA8FF, 1f);
            }
        }

        // === Impactos, removidos ao terminar ===
        Iterator<RiftClienteEstado.Efeito> vivos = RiftClienteEstado.EFEITOS.iterator();
        while (vivos.hasNext()) {
            RiftClienteEstado.Efeito ef = vivos.next();
            float u = ef.u();
            if (u > 1f) {
                vivos.remove();
                continue;
            }
            RiftFx.impacto(camadas, ef.onde(), u, ef.cor(),
                    "falha".equals(ef.tipo()) ? 1f : 0.8f);
        }
        // Called once, after every layer has received this frame's geometry.
        DsDesenho.fechar();
    }

    /**
     * Ponto do olho do Gomah: sobe a fração oa da altura e avança a
     * fração of da largura na direção do corpo, na posição interpolada.
     */
    static Vec3 olho(Entity ent, RiftClienteEstado.Gomah g, float partial) {
        double yrot = Math.toRadians(ent instanceof LivingEntity le
                ? le.f_20883_ : ent.m_146908_());
        Vec3 direita = new Vec3(-Math.sin(yrot), 0, Math.cos(yrot));
        return ent.m_20318_(partial).m_82520_(0.0, ent.m_20206_() * g.oa(), 0)
                .m_82549_(direita.m_82490_(ent.m_20205_() * g.of()));
    }

    /**
     * Adapts a DsDesenho.Pincel to RiftFx.Pincel3D: quads and camera position go straight through,
     * while olhar returns the look vector captured when the brush was made.
     */
    private record Pincel(DsDesenho.Pincel d, Vec3 cam) implements RiftFx.Pincel3D {

        @Override
        public void quad(Vec3 a1, Vec3 a2, Vec3 a3, Vec3 a4, int c1, int c2, int c3, int c4) {
            d.quad(a1, a2, a3, a4, c1, c2, c3, c4);
        }

        @Override
        public Vec3 camera() {
            return d.camera();
        }

        @Override
        public Vec3 olhar() {
            return cam;
        }
    }

    /**
     * Copies the camera's Vector3f look direction into a Vec3 for each layer.
     */
    private static Pincel pincel(PoseStack pose, Camera camera, RenderType tipo) {
        Vector3f l = camera.m_253058_();
        return new Pincel(new DsDesenho.Pincel(pose, camera, tipo),
                new Vec3(l.x(), l.y(), l.z()));
    }
}
