/*
 * Draws real ki beams (a wave or a laser) for support scenes by keeping one client-only projectile
 * entity per scene and rendering it by hand. Each frame the caller hands a Pedido to pedir, which
 * stores it and creates the entity on first use. The AFTER_ENTITIES render stage then draws and
 * consumes each stored Pedido. Any runtime or linkage failure sets the quebrado flag, after which
 * pedir returns false and callers draw the beam with their own brush instead.
 */
package com.dragonminez.champions.almas.cliente.fx.assinatura.apoio;

import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaCenaInfo;
import com.dragonminez.champions.client.ClientOnlyEntityIds;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.ki.KiLaserEntity;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
final class KiDoApoio {

    enum Forma {
        ONDA, LASER
    }

    record Pedido(
            Forma forma,
            Vec3 de,
            Vec3 para,
            float comprimento,
            float tamanho,
            boolean disparando,
            float idade,
            int vida,
            int cor,
            int cor2,
            int cor3
    ) {
    }

    private static final boolean LIGADO = true;
    private static final int LUZ = 15728880;
    /**
     * Set only by desligar and never cleared here, so the first failure turns the real beam off
     * for the rest of the session.
     */
    private static boolean quebrado;

    private static final class Corpo {
        final AbstractKiProjectile k;
        Pedido pedido;

        Corpo(AbstractKiProjectile k) {
            this.k = k;
        }
    }

    /**
     * Keyed by object identity rather than equals, so each scene instance owns exactly one body.
     */
    private static final Map<AlmaCenaInfo, Corpo> CORPOS = new IdentityHashMap<>();
    /**
     * Caches reflected data accessors under the key "class name#field", so each lookup happens
     * once.
     */
    private static final Map<String, EntityDataAccessor<Float>> ACESSORES = new HashMap<>();

    /**
     * Returns true when the request will be drawn as a real beam, and false when the feature is
     * off, broken, or there is no client level.
     */
    static boolean pedir(AlmaCenaInfo c, Pedido p) {
        if (!LIGADO || quebrado) return false;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return false;
        try {
            Corpo corpo = CORPOS.get(c);
            // The body is rebuilt when the kind changes. For example, a stored KiWaveEntity
            // receiving a LASER request compares true != false, so a new laser body replaces it.
            if (corpo == null || (p.forma() == Forma.LASER) != (corpo.k instanceof KiLaserEntity)) {
                corpo = new Corpo(criar(mc, p));
                CORPOS.put(c, corpo);
            }
            // Only the latest request per scene is kept; desenhar draws it once and then clears
            // it.
            corpo.pedido = p;
            return true;
        } catch (RuntimeException | LinkageError falha) {
            desligar(falha);
            return false;
        }
    }

    /**
     * Builds a projectile that is never added to the level: no gravity, a client-only id, and a
     * cast time of 7 for lasers.
     */
    private static AbstractKiProjectile criar(Minecraft mc, Pedido p) {
        AbstractKiProjectile k;
        if (p.forma() == Forma.LASER) {
            KiLaserEntity l = new KiLaserEntity((EntityType) MainEntities.KI_LASER.get(), mc.f_91073_);
            l.setKiRenderType(1);
            l.setCastTime(Math.max(1, Mth.m_14143_(7f)));
            k = l;
        } else {
            KiWaveEntity w = new KiWaveEntity((EntityType) MainEntities.KI_WAVE.get(), mc.f_91073_);
            w.setKiRenderType(1);
            w.setCastSize(0.14f);
            w.setCastWave(5);
            k = w;
        }
        k.setSize(p.tamanho());
        k.setColors(p.cor(), p.cor2(), p.cor3());
        k.setMaxLife(p.vida());
        k.setFiring(false);
        k.m_20242_(true);
        ClientOnlyEntityIds.assign(k);
        return k;
    }

    @SubscribeEvent
    public static void desenhar(RenderLevelStageEvent ev) {
        // Runs only in the AFTER_ENTITIES stage, and skips all the setup when no scene has a body.
        if (!LIGADO || ev.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || CORPOS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            CORPOS.clear();
            return;
        }
        try {
            // Skips the shader shadow pass so beams are not drawn again there; if the compat check
            // itself fails, drawing simply continues.
            if (IrisCompat.isRenderingShadowPass()) return;
        } catch (RuntimeException | LinkageError ignored) {
        }
        Vec3 cam = ev.getCamera().m_90583_();
        PoseStack pose = ev.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        Iterator<Corpo> it = CORPOS.values().iterator();
        while (it.hasNext()) {
            Corpo corpo = it.next();
            Pedido p = corpo.pedido;
            // Consuming the request means a scene that did not call pedir since the last frame
            // loses its body on this pass.
            corpo.pedido = null;
            if (p == null) {
                it.remove();
                continue;
            }
            try {
                posar(corpo.k, p);
                desenharCorpo(mc, corpo.k, cam, pose, buffers, p.idade());
            } catch (RuntimeException | LinkageError falha) {
                // One failing body turns the feature off and drops every body.
                desligar(falha);
                CORPOS.clear();
                return;
            }
        }
    }

    /**
     * Sets the current and both previous positions to the origin with zero velocity, so render
     * interpolation has nothing to move between.
     */
    private static void posar(AbstractKiProjectile k, Pedido p) {
        Vec3 o = p.de();
        k.m_6034_(o.f_82479_, o.f_82480_, o.f_82481_);
        k.f_19854_ = o.f_82479_;
        k.f_19855_ = o.f_82480_;
        k.f_19856_ = o.f_82481_;
        k.f_19790_ = o.f_82479_;
        k.f_19791_ = o.f_82480_;
        k.f_19792_ = o.f_82481_;
        k.m_20256_(Vec3.f_82478_);
        Vec3 d = p.para().m_82546_(o);
        if (d.m_82556_() > 1.0e-6) {
            // Yaw is atan2(z, x) in degrees minus 90. For d = (0,0,1), atan2 gives 90, so yaw is
            // 0. Pitch is minus the angle above the horizontal, so straight up gives -90.
            float yaw = (float) (Mth.m_14136_(d.f_82481_, d.f_82479_) * 57.295776f) - 90f;
            float pitch = (float) -(Mth.m_14136_(d.f_82480_, d.m_165924_()) * 57.295776f);
            k.m_146922_(yaw);
            k.f_19859_ = yaw;
            k.m_146926_(pitch);
            k.f_19860_ = pitch;
            if (k instanceof KiLaserEntity) {
                // The laser's fixed aim lives in synced entity data, so it is written through the
                // reflected accessors.
                definir(k, KiLaserEntity.class, "FIXED_YAW", yaw);
                definir(k, KiLaserEntity.class, "FIXED_PITCH", pitch);
            }
        }
        if (Math.abs(k.getSize() - p.tamanho()) > 0.001f) {
            k.setSize(p.tamanho());
        }
        k.setFiring(p.disparando());
        if (p.disparando()) {
            // The beam length is the distance times the growth fraction, floored at 0.1. For
            // example, a distance of 10 and comprimento 0.5 give 5.
            float comp = Math.max(0.1f, (float) d.m_82553_() * p.comprimento());
            definir(k, k instanceof KiLaserEntity ? KiLaserEntity.class : KiWaveEntity.class, "BEAM_LENGTH", comp);
        }
    }

    /**
     * Splits idade into a tick count and a partial tick: 5.3 becomes tickCount 5 and partial 0.3.
     * The entity is translated relative to the camera, and the batch is flushed even when
     * rendering throws.
     */
    private static void desenharCorpo(Minecraft mc, AbstractKiProjectile k, Vec3 cam, PoseStack pose, MultiBufferSource.BufferSource buffers, float idade) {
        int inteiro = Mth.m_14143_(idade);
        k.f_19797_ = Math.max(0, inteiro);
        float parte = Mth.m_14036_(idade - inteiro, 0f, 1f);
        pose.m_85836_();
        try {
            pose.m_85837_(k.m_20185_() - cam.f_82479_, k.m_20186_() - cam.f_82480_, k.m_20189_() - cam.f_82481_);
            mc.m_91290_().m_114384_(k, 0, 0, 0, k.m_146908_(), parte, pose, buffers, 0xF000F0);
            buffers.m_109911_();
        } catch (RuntimeException falha) {
            buffers.m_109911_();
            throw falha;
        } finally {
            pose.m_85849_();
        }
    }

    /**
     * A missing field becomes an IllegalStateException, which the callers' RuntimeException
     * handlers turn into a shutdown of the feature.
     */
    private static void definir(AbstractKiProjectile k, Class<?> classe, String campo, float valor) {
        String chave = classe.getName() + '#' + campo;
        EntityDataAccessor<Float> a = ACESSORES.get(chave);
        if (a == null) {
            try {
                Field f = classe.getDeclaredField(campo);
                f.setAccessible(true);
                a = (EntityDataAccessor) f.get(null);
            } catch (ReflectiveOperationException falha) {
                throw new IllegalStateException(chave, falha);
            }
            ACESSORES.put(chave, a);
        }
        k.m_20088_().m_135381_(a, valor);
    }

    /**
     * Logs only the first failure; later failures just keep the flag set.
     */
    private static void desligar(Throwable falha) {
        if (!quebrado) {
            LogUtils.getLogger().error("[DMZ almas] feixe do Apoio desligado, fica o pincel: {}", falha.toString());
        }
        quebrado = true;
    }

    /**
     * Drops all bodies when the player logs out.
     */
    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut ev) {
        CORPOS.clear();
    }

    private KiDoApoio() {
    }
}
