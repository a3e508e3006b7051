/*
 * Connects the flight state to GeckoLib animation for player models. It caches raw flight
 * animations and gives each controller one easing override, which acts only while that controller
 * is transitioning into the requested animation. Each call also publishes per-frame flight values
 * to Molang, through fixed suppliers that read a shared array. After animation it rewrites the arm
 * and head bones, recording each head roll it writes so desfazerCabeca can undo it. limpar clears
 * that record and the easing map, and client setup registers the animation file.
 */
package com.dragonminez.champions.voo.client;

import com.dragonminez.champions.armas.cliente.ArmasPorte;
import com.dragonminez.champions.bosses.cliente.fx.abismo.ChegadaApi;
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
     * Holds one RawAnimation per name, built on first request: looping if VooConta.repete says so,
     * otherwise play-and-hold. Later calls return the same instance, which Curva's identity check
     * depends on.
     */
    private static final Map<String, RawAnimation> CACHE = new ConcurrentHashMap<>();

    public static RawAnimation raw(String nome) {
        return CACHE.computeIfAbsent(nome, n -> VooConta.repete(n)
                ? RawAnimation.begin().thenLoop(n)
                : RawAnimation.begin().thenPlayAndHold(n));
    }

    /**
     * Null or any name outside the "voo." prefix allows the weapon pose; "voo.parado" blocks it
     * and "idle" allows it.
     */
    public static boolean permitePoseDaArma(String anim) {
        return anim == null || !anim.startsWith("voo.");
    }

    public static <T extends GeoAnimatable> void facil(
            AnimationController<T> controller, Player player, RawAnimation raw) {
        if (controller == null) {
            return;
        }
        // An unknown or absent curve key clears the override with a function that always yields
        // null. Otherwise the controller's existing Curva is retargeted, so repeated calls
        // allocate nothing new.
        EasingType easing = curva(VooCliente.facil(player));
        if (easing == null) {
            controller.setOverrideEasingTypeFunction(animatable -> null);
            return;
        }
        @SuppressWarnings("unchecked")
        Curva<T> curva = (Curva<T>) CURVAS.get(controller);
        if (curva == null) {
            curva = new Curva<>(controller);
            CURVAS.put(controller, curva);
        }
        curva.raw = raw;
        curva.easing = easing;
        controller.setOverrideEasingTypeFunction(curva);
    }

    /**
     * Holds the controller only weakly: CURVAS is a WeakHashMap keyed by controller, and a value
     * that referenced its key strongly would keep that entry from ever being dropped.
     */
    private static final class Curva<T extends GeoAnimatable> implements Function<T, EasingType> {

        private final WeakReference<AnimationController<T>> controlador;
        RawAnimation raw;
        EasingType easing;

        Curva(AnimationController<T> controlador) {
            this.controlador = new WeakReference<>(controlador);
        }

        @Override
        public EasingType apply(T animatable) {
            AnimationController<T> atual = controlador.get();
            // Easing applies only during a transition whose current animation is the very instance
            // passed to facil; any other state or animation falls back to the controller's
            // default.
            return atual != null
                    && atual.getAnimationState() == AnimationController.State.TRANSITIONING
                    && atual.getCurrentRawAnimation() == raw
                    ? easing : null;
        }
    }

    private static final Map<AnimationController<?>, Curva<?>> CURVAS = new WeakHashMap<>();

    /**
     * "meio" gives ease-in-out sine and "sai" gives ease-out sine. Any other key, including null,
     * yields null, meaning no override.
     */
    static EasingType curva(String chave) {
        if ("meio".equals(chave)) {
            return EasingType.EASE_IN_OUT_SINE;
        }
        if ("sai".equals(chave)) {
            return EasingType.EASE_OUT_SINE;
        }
        return null;
    }

    /**
     * The order here must match the VALORES indices written in molang: index 0 is voo_cd and index
     * 9 is voo_assim.
     */
    static final String[] VARIAVEIS = {
            "variable.voo_cd", "variable.voo_ce", "variable.voo_cp", "variable.voo_vento",
            "variable.voo_ap", "variable.voo_an", "variable.voo_barreira",
            "variable.voo_fecha", "variable.voo_abre", "variable.voo_assim"
    };

    public static void molang(Player player, MolangParser parser) {
        VooQuadro.Frame frame = player == null
                ? null : VooQuadro.de(player.m_19879_());
        // When there is no player, no frame, no flight or no Molang data, every variable gets the
        // ZERO values rather than stale ones.
        VooDiretor.Molang m = frame != null && frame.voando() && frame.molang() != null
                ? frame.molang() : VooDiretor.Molang.ZERO;
        double[] valores = VALORES;
        valores[0] = m.cd();
        valores[1] = m.ce();
        valores[2] = m.cp();
        valores[3] = m.vento();
        valores[4] = m.ap();
        valores[5] = m.an();
        valores[6] = m.barreira();
        valores[7] = m.fecha();
        valores[8] = m.abre();
        valores[9] = m.assim();
        if (player != null) {
            // ChegadaApi may adjust the shared array in place before it is exposed.
            ChegadaApi.molangDoVoo(player, valores);
        }
        for (int i = 0; i < VARIAVEIS.length; i++) {
            // The suppliers read VALORES when evaluated, so the parser sees whatever the latest
            // call wrote.
            parser.setValue(VARIAVEIS[i], FORNECE[i]);
        }
    }

    private static final double[] VALORES = new double[VARIAVEIS.length];
    private static final DoubleSupplier[] FORNECE = new DoubleSupplier[VARIAVEIS.length];

    static {
        // Each lambda captures its own index copy, so FORNECE[3] always reads VALORES[3].
        for (int i = 0; i < FORNECE.length; i++) {
            final int indice = i;
            FORNECE[i] = () -> VALORES[indice];
        }
    }

    /**
     * Keyed by bone identity; each entry holds the roll this class wrote, then the roll it
     * replaced.
     */
    private static final Map<CoreGeoBone, float[]> ROLAGEM = new IdentityHashMap<>();

    public static void acabar(Player player, CoreGeoBone braco, CoreGeoBone bracoOposto, boolean soltas) {
        VooQuadro.Frame frame = VooQuadro.doCorpo(player);
        // Arm finishing runs only for a flying frame with the finishing flag set, and only if at
        // least one arm is present.
        if (frame == null || !frame.voando() || !frame.acabamento()) {
            return;
        }
        if (braco == null && bracoOposto == null) {
            return;
        }
        double[][] bracos = VooAcabamento.bracos(kit(braco), kit(bracoOposto));
        boolean portaD = ArmasPorte.bracoNoPorte(player, true);
        boolean portaE = ArmasPorte.bracoNoPorte(player, false);
        // The first arm is left alone when soltas is set or the right arm holds a weapon; the
        // opposite arm is left alone when the left arm holds one.
        if (braco != null && !soltas && !portaD) {
            osso(braco, bracos[0]);
        }
        if (bracoOposto != null && !portaE) {
            osso(bracoOposto, bracos[1]);
        }
    }

    /**
     * Gives the bone's rotation offset from its rest pose in degrees. A missing bone yields zeros,
     * so VooAcabamento.bracos still receives two inputs.
     */
    private static double[] kit(CoreGeoBone osso) {
        if (osso == null) {
            return new double[]{0, 0, 0};
        }
        BoneSnapshot inicial = osso.getInitialSnapshot();
        return new double[]{
                Math.toDegrees(osso.getRotX() - inicial.getRotX()),
                Math.toDegrees(osso.getRotY() - inicial.getRotY()),
                Math.toDegrees(osso.getRotZ() - inicial.getRotZ())
        };
    }

    /**
     * Reverses kit by converting back to radians and re-adding the rest rotation. For example,
     * grau {90,0,0} with a rest rotX of 0.1 gives rotX of about 1.6708.
     */
    private static void osso(CoreGeoBone osso, double[] grau) {
        BoneSnapshot inicial = osso.getInitialSnapshot();
        osso.setRotX((float) Math.toRadians(grau[0]) + inicial.getRotX());
        osso.setRotY((float) Math.toRadians(grau[1]) + inicial.getRotY());
        osso.setRotZ((float) Math.toRadians(grau[2]) + inicial.getRotZ());
    }

    public static void cabeca(Player player, CoreGeoBone cabeca, CoreGeoBone pescoco, CoreGeoBone corpo) {
        // Portrait renders, non-flying frames, frames without head data and first-person view all
        // leave the head untouched.
        if (cabeca == null || PortraitRenderContext.active()) {
            return;
        }
        VooQuadro.Frame frame = VooQuadro.doCorpo(player);
        if (frame == null || !frame.voando() || frame.cabeca() == null) {
            return;
        }
        if (VooCliente.primeiraPessoa(player)) {
            return;
        }
        float pitch = pescoco != null ? pescoco.getRotX() : 0f;
        float paa = pescoco != null ? pescoco.getRotY() : 0f;
        float corpoPitch = corpo != null ? corpo.getRotX() : 0f;
        float corpoPaa = corpo != null ? corpo.getRotY() : 0f;
        // This constant converts degrees to radians with a sign flip, so a head pitch of 30 gives
        // -0.5236.
        double yawRad = -frame.headYaw() * 0.01745329238474369;
        double pitchRad = -frame.headPitch() * 0.01745329238474369;
        // Neck and body pitch are subtracted so the head pitch is relative to the chain, held
        // between minus and plus pi/2.
        double eixoX = Mth.m_14008_(pitchRad - pitch - corpoPitch, -1.5707963705062866, 1.5707963705062866);
        double[] a = VooAcabamento.cabeca(eixoX, cabeca.getInitialSnapshot().getRotZ(),
                yawRad, paa, corpoPaa, frame.k(), frame.cabeca().yaw(), frame.cabeca().pitch());
        cabeca.setRotX((float) a[0]);
        cabeca.setRotY((float) a[1]);
        rolar(cabeca, (float) a[2]);
    }

    // Remembers the applied roll and the previous one so desfazerCabeca can restore it.
    static void rolar(CoreGeoBone cabeca, float ladeira) {
        float antes = cabeca.getRotZ();
        cabeca.setRotZ(ladeira);
        ROLAGEM.put(cabeca, new float[]{cabeca.getRotZ(), antes});
    }

    public static void desfazerCabeca(CoreGeoBone cabeca) {
        if (cabeca == null || ROLAGEM.isEmpty()) {
            return;
        }
        float[] guardado = ROLAGEM.remove(cabeca);
        // The old roll is restored only if the bone still bit-equals the roll written by rolar; a
        // roll set by later animation is kept. The entry is removed either way.
        if (guardado != null
                && Float.floatToIntBits(cabeca.getRotZ()) == Float.floatToIntBits(guardado[0])) {
            cabeca.setRotZ(guardado[1]);
        }
    }

    /**
     * Drops all recorded head rolls and per-controller curves; recorded rolls are not restored.
     */
    static void limpar() {
        ROLAGEM.clear();
        CURVAS.clear();
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void onClientSetupVooAnim(FMLClientSetupEvent event) {
            // enqueueWork defers registration to the main thread after the parallel setup phase.
            event.enqueueWork(() -> FightAnimator.registerAnimations(ANIMACOES));
        }
    }
}
