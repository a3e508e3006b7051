package com.dragonminez.champions.fight.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Cliente: agenda sons de golpe com um offset temporal no clock da cena e os toca na posição informada quando o clock alcança o instante agendado.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class FightSounds {

    /**
     * Um som da animação: instante (t, relativo ao início agendado) + evento + volume/pitch.
     */
    public record Cue(float t, String sound, float volume, float pitch) {
    }

    private FightSounds() {
    }

    /**
     * Entries leave only when due, when they fall more than 600 clock units ahead, or on clear().
     * A due entry is removed before it plays, so with no world loaded it is lost.
     */
    private static final List<Pending> PENDING = new ArrayList<>();
    /**
     * Sound events are built once per name and shared by play() and hold(). Entries are never
     * evicted.
     */
    private static final Map<String, SoundEvent> SOUNDS = new HashMap<>();

    /**
     * Agenda a lista de sons de uma animação a partir do instante {@code at} do clock da cena, numa posição fixa.
     */
    public static void schedule(float at, Cue[] cues, Vec3 where) {
        if (cues == null || where == null) return;
        // The time is absolute on the scene clock. For example, at=100 with t=2.5 plays once the
        // clock reaches 102.5. The fixed position is wrapped as a supplier so every overload
        // shares Pending.
        for (Cue c : cues) PENDING.add(new Pending(at + c.t(), c, () -> where, 1f));
    }

    /**
     * Agenda a lista acompanhando uma posição viva, lida no momento de tocar.
     */
    public static void schedule(float at, Cue[] cues, Supplier<Vec3> where) {
        if (cues == null || where == null) return;
        for (Cue c : cues) PENDING.add(new Pending(at + c.t(), c, where, 1f));
    }

    /**
     * Agenda <b>um</b> som a partir do instante {@code at}, com um multiplicador de pitch.
     */
    public static void schedule(float at, Cue cue, Supplier<Vec3> where, float pitchScale) {
        if (cue == null || where == null) return;
        PENDING.add(new Pending(at + cue.t(), cue, where, pitchScale));
    }

    /**
     * Toca o som agora, na posição informada, com o volume/pitch do cue.
     */
    public static void play(Vec3 at, Cue cue, float pitchScale) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || at == null || cue == null) return;
        SoundEvent sound = SOUNDS.computeIfAbsent(cue.sound(),
                s -> SoundEvent.m_262824_(ResourceLocation.fromNamespaceAndPath("dragonminez", s)));
        // The effective pitch is the cue pitch times pitchScale, so 1.0 × 1.2 gives 1.2.
        level.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, sound, SoundSource.PLAYERS, cue.volume(), cue.pitch() * pitchScale, false);
    }

    /**
     * This drops only scheduled cues. Held sounds already playing keep running.
     */
    public static void clear() {
        PENDING.clear();
    }

    /**
     * Inicia um som contínuo que segue a posição viva; devolve null sem mundo ou sem posição.
     */
    public static Held hold(String sound, float volume, float pitch, int delay, Supplier<Vec3> where, int maxTicks) {
        Minecraft mc = Minecraft.m_91087_();
        // The position is checked here because the constructor dereferences where.get() without a
        // null check.
        if (mc.f_91073_ == null || where == null || where.get() == null) return null;
        SoundEvent event = SOUNDS.computeIfAbsent(sound,
                s -> SoundEvent.m_262824_(ResourceLocation.fromNamespaceAndPath("dragonminez", s)));
        Held held = new Held(event, volume, pitch, Math.max(0, delay), where, maxTicks);
        mc.m_91106_().m_120367_(held);
        return held;
    }

    /**
     * Som <b>contínuo</b> em loop (via {@code f_119578_}) que acompanha a posição viva e faz fade-out ao ser solto ou ao atingir o limite de ticks.
     */
    public static final class Held extends AbstractTickableSoundInstance {
        private final float base;
        private final int max;
        private final Supplier<Vec3> where;
        private int age;
        /**
         * -1 means no fade is running. Once it is 0 or more it holds the fade length, and left
         * counts down from it.
         */
        private int fade = -1;
        private int left;

        private Held(SoundEvent event, float volume, float pitch, int delay, Supplier<Vec3> where, int maxTicks) {
            super(event, SoundSource.PLAYERS, SoundInstance.m_235150_());
            this.base = volume;
            this.f_119573_ = volume;
            this.f_119574_ = pitch;
            this.f_119579_ = delay;
            this.f_119578_ = true;
            this.where = where;
            this.max = Math.max(1, maxTicks);
            Vec3 p = where.get();
            this.f_119575_ = p.f_82479_;
            this.f_119576_ = p.f_82480_;
            this.f_119577_ = p.f_82481_;
        }

        /**
         * Solta: fade-out de {@code ticks} ticks antes de parar.
         */
        public void release(int ticks) {
            // A second release does not restart a fade already running.
            if (fade >= 0) return;
            fade = left = Math.max(1, ticks);
        }

        @Override
        public void m_7788_() {
            age++;
            Vec3 p = where.get();
            // A position that disappears stops the sound at once, with no fade.
            if (p == null) {
                m_119609_();
                return;
            }
            this.f_119575_ = p.f_82479_;
            this.f_119576_ = p.f_82480_;
            this.f_119577_ = p.f_82481_;
            // Past max ticks it fades over 5 ticks, so an unreleased sound lasts at most max + 5
            // ticks.
            if (fade < 0 && age >= max) release(5);
            if (fade >= 0) {
                left--;
                // The fade is linear. With fade=5 and base=1.0 the volume goes 0.8, 0.6, 0.4, 0.2,
                // 0, then the sound stops.
                f_119573_ = base * Math.max(0, left) / (float) fade;
                if (left <= 0) m_119609_();
            }
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) return;
        float now = FightClock.tick();
        // Coleta os devidos primeiro e toca depois; agendados longe demais no futuro são descartados.
        List<Pending> due = new ArrayList<>();
        Iterator<Pending> it = PENDING.iterator();
        while (it.hasNext()) {
            Pending p = it.next();
            if (p.at <= now) {
                due.add(p);
                it.remove();
            } else if (p.at > now + 600f) {
                it.remove();
            }
        }
        for (Pending p : due) {
            Vec3 where = p.where.get();
            // The position is read only at play time. A null position skips this cue, which is
            // already removed.
            if (where != null) play(where, p.cue, p.pitchScale);
        }
    }

    private record Pending(float at, Cue cue, Supplier<Vec3> where, float pitchScale) {
    }
}
