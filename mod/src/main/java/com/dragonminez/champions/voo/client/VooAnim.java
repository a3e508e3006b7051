/*
 * Links the flight state to GeckoLib player animation on the client. raw caches one RawAnimation
 * per clip, and facil installs a per-controller easing override that only acts during the
 * transition into that clip. molang publishes ten flight values from the entity's VooQuadro frame
 * as Molang variables through shared suppliers. acabar and cabeca rewrite arm and head bone
 * rotations from frame data through VooAcabamento, rolar records the head roll so desfazerCabeca
 * can restore it, and limpar drops that stored state.
 */
package com.dragonminez.champions.voo.client;

import com.dragonminez.champions.armas.cliente.ArmasPorte;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.client.render.PortraitRenderContext;

import java.lang.ref.WeakReference;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoubleSupplier;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.EasingType;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.molang.MolangParser;
import software.bernie.geckolib.core.state.BoneSnapshot;

public final class VooAnim {

    private VooAnim() {}

    public static final ResourceLocation ANIMACOES = ResourceLocation.fromNamespaceAndPath(
        "dragonminez", "animations/entity/races/voo.animation.json");

    /**
     * Reusing instances matters: Curva compares the controller's current animation with its raw by
     * reference.
     */
    private static final Map<String, RawAnimation> CACHE = new ConcurrentHashMap<>();

    /**
     * Clips that VooConta.repete accepts loop; all others play once and hold the last frame.
     */
    public static RawAnimation raw(String clip) {
        return CACHE.computeIfAbsent(clip, c -> VooConta.repete(c)
            ? RawAnimation.begin().thenLoop(c)
            : RawAnimation.begin().thenPlayAndHold(c));
    }

    /**
     * False only for clips under the voo. prefix.
     */
    public static boolean permitePoseDaArma(String clip) {
        return clip == null || !clip.startsWith("voo.");
    }

    public static <T extends GeoAnimatable> void facil(AnimationController<T> ctl, Player p, RawAnimation raw) {
        if (ctl == null) {
            return;
        }
        // An unknown easing name yields null, which installs a function that always returns null
        // and skips Curva.
        EasingType e = curva(VooCliente.facil(p));
        if (e == null) {
            ctl.setOverrideEasingTypeFunction(a -> null);
            return;
        }

        // One Curva per controller is reused and retargeted, so repeated calls allocate nothing
        // new.
        @SuppressWarnings("unchecked")
        Curva<T> c = (Curva<T>) CURVAS.get(ctl);
        if (c == null) {
            c = new Curva<>(ctl);
            CURVAS.put(ctl, c);
        }
        c.raw = raw;
        c.e = e;
        ctl.setOverrideEasingTypeFunction(c);
    }

    /**
     * Easing override that returns e only while its controller is TRANSITIONING into raw, and null
     * otherwise.
     */
    private static final class Curva<T extends GeoAnimatable>
            implements Function<T, EasingType> {
        /**
         * Held weakly because this Curva is the value stored in CURVAS under the same controller;
         * a strong reference from a WeakHashMap value to its key would keep the entry alive
         * forever.
         */
        private final WeakReference<AnimationController<T>> ctl;
        RawAnimation raw;
        EasingType e;

        Curva(AnimationController<T> ctl) {
            this.ctl = new WeakReference<>(ctl);
        }

        @Override
        public EasingType apply(T animatable) {
            AnimationController<T> k = this.ctl.get();
            return k != null
                && k.getAnimationState() == AnimationController.State.TRANSITIONING
                && k.getCurrentRawAnimation() == this.raw
                ? this.e : null;
        }
    }

    private static final Map<AnimationController<?>, Curva<?>> CURVAS = new WeakHashMap<>();

    static EasingType curva(String facil) {
        if ("meio".equals(facil)) {
            return EasingType.EASE_IN_OUT_SINE;
        }
        if ("sai".equals(facil)) {
            return EasingType.EASE_OUT_SINE;
        }
        return null;
    }

    /**
     * Order must match the v[0] to v[9] assignments in molang.
     */
    static final String[] VARIAVEIS = {
        "variable.voo_cd", "variable.voo_ce", "variable.voo_cp", "variable.voo_vento",
        "variable.voo_ap", "variable.voo_an", "variable.voo_barreira",
        "variable.voo_fecha", "variable.voo_abre", "variable.voo_assim"
    };

    public static void molang(Player p, MolangParser parser) {
        VooQuadro.Frame f = p == null ? null : VooQuadro.de(p.m_19879_());
        // Not flying, or no Molang data: every variable reads the values of the ZERO record.
        VooDiretor.Molang m = f != null && f.voando() && f.molang() != null
            ? f.molang() : VooDiretor.Molang.ZERO;
        // VALORES is shared by all players, and the suppliers read it only when Molang evaluates,
        // so they see the values of the most recent molang call.
        double[] v = VALORES;
        v[0] = m.cd();
        v[1] = m.ce();
        v[2] = m.cp();
        v[3] = m.vento();
        v[4] = m.ap();
        v[5] = m.an();
        v[6] = m.barreira();
        v[7] = m.fecha();
        v[8] = m.abre();
        v[9] = m.assim();
        for (int i = 0; i < VARIAVEIS.length; i++) {
            parser.setValue(VARIAVEIS[i], FORNECE[i]);
        }
    }

    private static final double[] VALORES = new double[VARIAVEIS.length];
    private static final DoubleSupplier[] FORNECE = new DoubleSupplier[VARIAVEIS.length];
    static {
        for (int i = 0; i < FORNECE.length; i++) {
            final int k = i;
            FORNECE[i] = () -> VALORES[k];
        }
    }

    public static void acabar(Player p, CoreGeoBone direito, CoreGeoBone esquerdo, boolean direitoPreso) {
        VooQuadro.Frame f = VooQuadro.doCorpo(p);
        // Arms are only touched while the frame reports flying with acabamento enabled.
        if (f == null || !f.voando() || !f.acabamento()) {
            return;
        }
        if (direito == null && esquerdo == null) {
            return;
        }

        double[] rd = kit(direito);
        double[] re = kit(esquerdo);
        // Both arms are computed even if one is not written back; a null bone contributes a zero
        // offset.
        double[][] out = VooAcabamento.bracos(rd, re);

        boolean dPorte = ArmasPorte.bracoNoPorte(p, true);
        boolean ePorte = ArmasPorte.bracoNoPorte(p, false);
        // The right arm keeps its animated rotation when direitoPreso is set or
        // ArmasPorte.bracoNoPorte reports it; the left arm checks only the latter.
        if (direito != null && !direitoPreso && !dPorte) {
            osso(direito, out[0]);
        }
        if (esquerdo != null && !ePorte) {
            osso(esquerdo, out[1]);
        }
    }

    /**
     * Offset from the bone's initial rotation, in degrees as VooAcabamento expects; osso applies
     * the inverse.
     */
    private static double[] kit(CoreGeoBone b) {
        if (b == null) {
            return new double[]{0, 0, 0};
        }
        BoneSnapshot r = b.getInitialSnapshot();
        return new double[]{
            Math.toDegrees(b.getRotX() - r.getRotX()),
            Math.toDegrees(b.getRotY() - r.getRotY()),
            Math.toDegrees(b.getRotZ() - r.getRotZ())
        };
    }

    private static void osso(CoreGeoBone b, double[] graus) {
        BoneSnapshot r = b.getInitialSnapshot();
        b.setRotX((float) Math.toRadians(graus[0]) + r.getRotX());
        b.setRotY((float) Math.toRadians(graus[1]) + r.getRotY());
        b.setRotZ((float) Math.toRadians(graus[2]) + r.getRotZ());
    }

    /**
     * Identity keys give one entry per bone object, holding the Z stored by rolar and the Z from
     * before.
     */
    private static final Map<CoreGeoBone, float[]> ROLAGEM = new IdentityHashMap<>();

    public static void cabeca(Player p, CoreGeoBone head, CoreGeoBone waist, CoreGeoBone root) {
        // Skipped for portrait rendering, and below for first person, leaving the animated head
        // unchanged.
        if (head == null || PortraitRenderContext.active()) {
            return;
        }
        VooQuadro.Frame f = VooQuadro.doCorpo(p);
        if (f == null || !f.voando() || f.cabeca() == null) {
            return;
        }
        if (VooCliente.primeiraPessoa(p)) {
            return;
        }
        // A missing waist or root counts as zero rotation.
        float wx = waist != null ? waist.getRotX() : 0f;
        float wy = waist != null ? waist.getRotY() : 0f;
        float rx = root != null ? root.getRotX() : 0f;
        float ry = root != null ? root.getRotY() : 0f;
        // degrees to radians with the float-precision factor
        double L = -f.headYaw() * 0.01745329238474369;

        // Pitch in radians with waist and root X rotation subtracted, bounded by
        // ±1.5707963705062866.
        double hx = Mth.m_14008_(
            -f.headPitch() * 0.01745329238474369 - wx - rx,
            -1.5707963705062866, 1.5707963705062866);
        // The head's initial Z rotation serves as the base roll hz.
        double[] r = VooAcabamento.cabeca(hx, head.getInitialSnapshot().getRotZ(),
            L, wy, ry, f.k(), f.cabeca().yaw(), f.cabeca().pitch());
        head.setRotX((float) r[0]);
        head.setRotY((float) r[1]);
        rolar(head, (float) r[2]);
    }

    static void rolar(CoreGeoBone head, float z) {
        // Z is read back after setting it, so the stored value is exactly what the bone holds.
        float antes = head.getRotZ();
        head.setRotZ(z);
        ROLAGEM.put(head, new float[]{head.getRotZ(), antes});
    }

    public static void desfazerCabeca(CoreGeoBone head) {
        // Nothing was recorded, so there is nothing to undo.
        if (head == null || ROLAGEM.isEmpty()) {
            return;
        }
        float[] e = ROLAGEM.remove(head);
        // The entry is removed either way, but Z is restored only if it is bit-for-bit what rolar
        // left, so a later change to Z is kept.
        if (e != null && Float.floatToIntBits(head.getRotZ()) == Float.floatToIntBits(e[0])) {
            head.setRotZ(e[1]);
        }
    }

    static void limpar() {
        ROLAGEM.clear();
        CURVAS.clear();
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // enqueueWork runs the registration on the main thread instead of the parallel setup
            // thread.
            event.enqueueWork(() -> FightAnimator.registerAnimations(ANIMACOES));
        }
    }
}
