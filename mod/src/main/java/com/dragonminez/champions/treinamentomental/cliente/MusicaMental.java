/*
 * Plays a looping client-side track named by the mind-training state while the player is in the
 * mind, and lets callers lower its volume. `tick` runs once per client tick. It moves the shared
 * `abafar` level toward its target and compares the wanted track with `id`. It then swaps or
 * restarts the `Faixa` held in `atual`. Each `Faixa` reads `abafar` on its own tick to set its
 * volume, and fades itself out when told to leave.
 */
package com.dragonminez.champions.treinamentomental.cliente;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class MusicaMental {

    /**
     * Track currently handed to the sound engine, or null; `id` holds the track name it was
     * started for, or "" for none.
     */
    private static Faixa atual;
    private static String id = "";
    /**
     * Current volume multiplier in 0..1, read by every `Faixa` tick; `abafarAlvo` is where it is
     * heading and `abafarPasso` how far it moves per tick.
     */
    private static float abafar = 1f;
    private static float abafarAlvo = 1f;
    private static float abafarPasso = 0.05f;

    private MusicaMental() {}

    /**
     * Clamps the target to 0..1 and picks a step that covers the gap in `ticks` ticks; e.g. from
     * 1.0 to 0.25 over 15 ticks gives 0.05 per tick, and ticks of 0 or less arrive in one tick.
     */
    public static void abafar(float alvo, int ticks) {
        abafarAlvo = Math.max(0f, Math.min(1f, alvo));
        abafarPasso = Math.abs(abafarAlvo - abafar) / Math.max(1, ticks);
    }

    public static boolean tocando() {
        return atual != null && !atual.m_7801_();
    }

    public static boolean ehNossa(SoundInstance s) {
        return s instanceof Faixa;
    }

    static void tick() {
        if (abafar < abafarAlvo) abafar = Math.min(abafarAlvo, abafar + abafarPasso);
        else if (abafar > abafarAlvo) abafar = Math.max(abafarAlvo, abafar - abafarPasso);

        // Outside the mind, or when the state has no track name, the wanted track is "", which
        // stops whatever is playing.
        String desejada = TreinoMentalCliente.naMente() ? TreinoMentalCliente.estado().musica() : "";
        if (desejada == null) desejada = "";
        ResourceLocation rl = desejada.isEmpty() ? null : ResourceLocation.m_135820_(desejada);
        // Only tracks from the mod's own namespace are played
        if (rl != null && !"dragonminez".equals(rl.m_135827_())) {
            rl = null;
            desejada = "";
        }

        // A changed name makes the old track fade out on its own rather than cut, and a new one
        // starts only when the name is non-empty and allowed.
        if (!desejada.equals(id)) {
            if (atual != null) atual.sair();
            atual = null;
            id = desejada;
            if (rl != null) {
                atual = new Faixa(SoundEvent.m_262824_(rl));
                Minecraft.m_91087_().m_91397_().m_120186_();
                Minecraft.m_91087_().m_91106_().m_120367_(atual);
            }
        } else if (atual != null && atual.m_7801_() && rl != null) {
            atual = new Faixa(SoundEvent.m_262824_(rl));
            Minecraft.m_91087_().m_91106_().m_120367_(atual);
        }
    }

    static void parar() {
        if (atual != null) atual.sair();
        atual = null;
        id = "";
    }

    /**
     * Looping, non-attenuated track whose volume is `fade * abafar`; `fade` rises 0.03 per tick,
     * reaching full in about 34 ticks, and falls 0.04 per tick after `sair`.
     */
    static final class Faixa extends AbstractTickableSoundInstance {
        private float fade = 0f;
        private boolean saindo;

        Faixa(SoundEvent evento) {
            super(evento, SoundSource.RECORDS, SoundInstance.m_235150_());
            this.f_119578_ = true;
            this.f_119579_ = 0;
            // Starts at a tiny non-zero volume; the tick then raises it as `fade` grows.
            this.f_119573_ = 0.0001f;
            this.f_119582_ = true;
            this.f_119580_ = SoundInstance.Attenuation.NONE;
        }

        void sair() {
            this.saindo = true;
        }

        @Override
        public void m_7788_() {
            this.fade = saindo ? fade - 0.04f : Math.min(1f, fade + 0.03f);
            if (fade <= 0f && saindo) {
                this.m_119609_();
                return;
            }
            // Floored at 0.0001 so the track never reaches exactly zero; e.g. fade 0.5 with abafar
            // 0.4 gives volume 0.2.
            this.f_119573_ = Math.max(0.0001f, fade * MusicaMental.abafar);
        }

        @Override
        public boolean m_7784_() {
            return true;
        }
    }
}
