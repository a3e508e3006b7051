/*
 * Client-side handling for ExecutorVazioEntity bosses, all driven by the shared
 * ExecutorVazioEntity.vivosNoCliente() collection. limitar scales a requested camera offset down
 * so the camera stops where its path would first enter a boss part, and cameraDentro tests whether
 * the current camera sits inside one part. Empurrao nudges the local player horizontally away from
 * each nearby boss once per client tick. Registro binds the two executor entity types to their
 * renderers on the mod bus.
 */
package com.dragonminez.champions.bosses.executor.cliente;

import com.dragonminez.champions.bosses.executor.ExecutorEntidades;
import com.dragonminez.champions.bosses.executor.ExecutorVazioEntity;

import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

public final class ExecutorCamera {

    /**
     * Padding, in blocks, added on every side of a part's box before the camera path is tested
     * against it.
     */
    private static final double FOLGA = 0.4;
    private static final double RAIO_EMPURRA = 3.0;
    private static final double FORCA_EMPURRA = 0.09;
    /**
     * The push applies only while the player's y is between 2 below and this many blocks above the
     * boss's y.
     */
    private static final double ALTURA_EMPURRA = 18.0;

    private ExecutorCamera() {}

    // Shortens the camera offset so the camera stops before entering any nearby boss part.
    public static Vec3 limitar(Camera camera, Entity foco, Vec3 desejado) {
        if (desejado == null || ExecutorVazioEntity.vivosNoCliente().isEmpty()) return desejado;
        Vec3 olho = camera.m_90583_();
        Vector3f dir = camera.m_253058_();
        Vector3f cima = camera.m_253028_();
        Vector3f esq = camera.m_252775_();
        // desejado is read in the camera's own frame, with x along dir, y along cima and z along
        // esq; this turns it into the world point the camera would reach from olho.
        Vec3 camPedida = olho.m_82520_(
                dir.x() * desejado.f_82479_ + cima.x() * desejado.f_82480_ + esq.x() * desejado.f_82481_,
                dir.y() * desejado.f_82479_ + cima.y() * desejado.f_82480_ + esq.y() * desejado.f_82481_,
                dir.z() * desejado.f_82479_ + cima.z() * desejado.f_82480_ + esq.z() * desejado.f_82481_);
        double longe = olho.m_82554_(camPedida);
        if (longe < 0.001) return desejado;

        double perto = 1.0;
        for (ExecutorVazioEntity executor : ExecutorVazioEntity.vivosNoCliente()) {
            if (executor.m_213877_() || executor.m_9236_() != foco.m_9236_()) continue;
            // Bosses more than 64 blocks from the eye are ignored; the check compares against 64
            // squared, 4096.
            if (executor.m_20238_(olho) > 64.0 * 64.0) continue;
            net.minecraftforge.entity.PartEntity<?>[] partes = executor.getParts();
            if (partes == null) continue;
            for (net.minecraftforge.entity.PartEntity<?> parte : partes) {
                AABB casca = parte.m_20191_().m_82400_(FOLGA);
                // A box that already holds the eye is skipped, so only parts the path enters from
                // outside can shorten it.
                if (casca.m_82390_(olho)) continue;
                Optional<Vec3> entrada = casca.m_82371_(olho, camPedida);
                if (entrada.isPresent()) {
                    // perto is the fraction of the path before the nearest entry. If longe is 4
                    // and the path enters a box 1 block out, perto becomes 0.25 and the offset is
                    // scaled to a quarter.
                    perto = Math.min(perto, entrada.get().m_82554_(olho) / longe);
                }
            }
        }
        if (perto >= 1.0) return desejado;
        return desejado.m_82490_(Math.max(0.0, perto));
    }

    static boolean cameraDentro(ExecutorVazioEntity executor, int idx) {
        net.minecraftforge.entity.PartEntity<?>[] partes = executor.getParts();
        if (partes == null || idx >= partes.length) return false;
        Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();
        return camera != null && camera.m_90593_()
                && partes[idx].m_20191_().m_82400_(0.2).m_82390_(camera.m_90583_());
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class Empurrao {

        private Empurrao() {}

        @SubscribeEvent
        public static void tique(TickEvent.ClientTickEvent ev) {
            if (ev.phase != TickEvent.Phase.END || ExecutorVazioEntity.vivosNoCliente().isEmpty()) return;
            LocalPlayer eu = Minecraft.m_91087_().f_91074_;
            if (eu == null || eu.m_5833_()) return;

            for (ExecutorVazioEntity executor : ExecutorVazioEntity.vivosNoCliente()) {
                if (executor.m_213877_() || executor.m_9236_() != eu.m_9236_()) continue;
                double dx = eu.m_20185_() - executor.m_20185_();
                double dz = eu.m_20189_() - executor.m_20189_();
                double dy = eu.m_20186_() - executor.m_20186_();
                double dist = Math.sqrt(dx * dx + dz * dz);
                if (dist >= RAIO_EMPURRA || dy < -2.0 || dy > ALTURA_EMPURRA) continue;
                // A player exactly above the boss's centre has no direction to be pushed along, so
                // +x is used and dist is set to 1 to avoid dividing by zero.
                if (dist < 0.001) {
                    dx = 1.0;
                    dz = 0.0;
                    dist = 1.0;
                }
                // The force falls off linearly with distance. At dist 1.5 it is 0.09 × (1 − 0.5) =
                // 0.045, applied along the unit vector from the boss to the player.
                double forca = FORCA_EMPURRA * (1.0 - dist / RAIO_EMPURRA);
                eu.m_5997_(dx / dist * forca, 0.0, dz / dist * forca);
            }
        }
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registro {

        private Registro() {}

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers ev) {
            ev.registerEntityRenderer(ExecutorEntidades.TIPO, ExecutorVazioRenderer::new);
            ev.registerEntityRenderer(ExecutorEntidades.APAGADO, ExecutorApagadoRenderer::new);
        }
    }
}
