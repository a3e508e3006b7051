/*
 * Plays cinematic duel music as a tickable sound whose fades and track position follow the session
 * clock rather than wall time. begin picks a spec and timing per cinematic type, aligns the track
 * start to a bar line, and either plays at once or parks the instance in pending. clientTick later
 * promotes pending and watches the battle track. The static current and pending slots are shared
 * by every entry point. m_7788_ turns the recorded fade and skip times into a volume on each tick.
 */
package com.dragonminez.champions.duel.client;

import com.dragonminez.champions.network.DuelCinematicS2C;
import com.dragonminez.champions.network.DuelCinematicS2C.Segment;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class DuelCinematicMusic extends AbstractTickableSoundInstance {
	private static DuelCinematicMusic current;
	/**
	 * At most one instance sits in each slot: pending waits for the session to reach its
	 * startDelay, and current is set only by play().
	 */
	private static DuelCinematicMusic pending;

	private final DuelCinematicClient.Session session;
	private final DuelCinematicTimelines.MusicSpec spec;
	private final float trackStart;
	private final float startDelay;
	private final float fadeAt;
	/**
	 * Session-time markers in seconds, where -1 means not triggered. They are written once, so a
	 * later request cannot move an earlier fade.
	 */
	private float skipAt = -1f;
	private float cutAt = -1f;
	private float cutLength;
	private final boolean battle;
	private final Level level = Minecraft.m_91087_().f_91073_;
	private long playedNanos;

	static final String BATTLE_TRACK = "dragonminez:duelo_abertura";
	/**
	 * Loop points are seconds in the track file, which DuelMusicStream turns into frame indices
	 * using the stream's sample rate.
	 */
	static final double BATTLE_LOOP_START = 62.501066;
	static final double BATTLE_LOOP_END = 142.091156;
	static final double BATTLE_LOOP_XFADE = 0.012;
	static final float BATTLE_VOLUME = 0.55f;
	static final float BATTLE_END_FADE = 2.5f;
	static final double BATTLE_LEAVE_DIST = 160;

	private DuelCinematicMusic(DuelCinematicClient.Session session, DuelCinematicTimelines.MusicSpec spec,
							   SoundEvent sound, float trackStart, float startDelay, float fadeAt) {
		super(sound, SoundSource.RECORDS, SoundInstance.m_235150_());
		this.session = session;
		this.spec = spec;
		this.trackStart = trackStart;
		this.startDelay = startDelay;
		this.fadeAt = fadeAt;
		// Only the battle track outside type 3 loops and keeps playing after the cinematic; every
		// other spec fades out and stops.
		this.battle = BATTLE_TRACK.equals(spec.sound()) && session.p.type() != 3;
		this.cutLength = spec.cut();

		this.f_119578_ = false;
		this.f_119582_ = true;
		this.f_119580_ = Attenuation.NONE;

		this.f_119577_ = 0;
		this.f_119576_ = 0;
		this.f_119575_ = 0;

		this.f_119579_ = 0;
		this.f_119573_ = 0f;
	}

	static void begin(DuelCinematicClient.Session s) {
		// A battle track already past its fade point keeps fading out on its own.
		if (current != null && current.battle && current.seconds() > current.fadeAt) {
			current.end(1.2f);
			current = null;
			pending = null;
		} else {
			// Other music is removed before the segments are checked, so an early return below
			// leaves silence rather than the old track.
			stopAll(false);
		}

		List<DuelCinematicS2C.Segment> segs = s.p.segments();
		DuelCinematicTimelines.MusicSpec spec;

		float target;
		float fade;
		if (s.p.type() == 0) {
			Segment boss = find(segs, 3);
			Segment fight = find(segs, 4);
			if (boss == null || fight == null) return;
			spec = DuelCinematicTimelines.OPENING_MUSIC;
			target = (boss.start() - boss.tau0() + 3 * 12) / 20f;
			fade = fight.start() / 20f;
		} else if (s.p.type() == 1) {
			Segment clan = find(segs, 1);
			if (clan == null) return;
			spec = DuelCinematicTimelines.INVASION_MUSIC;
			target = (clan.start() - clan.tau0() + 6 * 16) / 20f;
			fade = s.p.duration() / 20f;
		} else if (s.p.type() == 3) {
			Segment death = find(segs, 5);
			Segment victory = find(segs, 6);
			Segment end = find(segs, 7);
			if (victory == null || end == null) return;
			spec = DuelCinematicTimelines.FINALE_MUSIC;
			target = death != null ? (death.start() + 3 * 28) / 20f : victory.start() / 20f;
			fade = end.start() / 20f;
		} else {
			return;
		}

		ResourceLocation id = ResourceLocation.m_135820_(spec.sound());
		if (id == null) return;

		float start;
		if (spec.hasMark()) {
			// Starting the file at mark - target makes the mark land at target: mark 20 s and
			// target 15 s start the file at 5 s.
			start = spec.mark() - target;
		} else {
			start = spec.from();
		}

		float wait = 0f;
		// A start before the usable part of the file becomes a delay instead: with from 8 s, start
		// 5 s gives a wait of min(maxDelay, 3) s and start 8 s.
		if (start < spec.from()) {
			wait = Math.min(spec.maxDelay(), spec.from() - start);
			start = spec.from();
		}

		// Align the start to the next bar line, delaying playback accordingly.
		for (float bar : spec.bars()) {
			// The 0.02 s tolerance counts a bar slightly behind start as reached: a bar at 7.99
			// with start 8 adds no wait. If no bar qualifies, start and wait stay unchanged.
			if (bar >= start - 0.02f) {
				wait += Math.max(0f, bar - start);
				start = Math.max(start, bar);
				break;
			}
		}

		DuelCinematicMusic m = new DuelCinematicMusic(s, spec, SoundEvent.m_262824_(id), start, wait, fade + spec.hold());
		Minecraft.m_91087_().m_91397_().m_120186_();
		if (wait <= 0f) {
			m.play();
		} else {
			pending = m;
		}
	}

	private static Segment find(List<Segment> segs, int type) {
		for (Segment g : segs) {
			if (g.type() == type) return g;
		}
		return null;
	}

	private void play() {
		current = this;
		playedNanos = System.nanoTime();
		Minecraft.m_91087_().m_91106_().m_120367_(this);
	}

	private void end(float seconds) {
		if (cutAt < 0f) {
			cutAt = seconds();
			cutLength = seconds;
		}
	}

	static void endBattle() {
		if (current != null && current.battle) current.end(BATTLE_END_FADE);
		if (pending != null && pending.battle) pending = null;
	}

	static void sceneCancelled(long id) {
		if (current != null && current.session.p.id() == id) current.end(1.0f);
		if (pending != null && pending.session.p.id() == id) pending = null;
	}

	static void skip() {
		if (current != null && current.skipAt < 0f) current.skipAt = current.seconds();
		pending = null;
	}

	static void stopAll(boolean suave) {
		pending = null;
		if (current == null) return;
		if (suave) current.end(current.battle ? BATTLE_END_FADE : current.spec.cut());
		else {
			Minecraft.m_91087_().m_91106_().m_120399_(current);
			current = null;
		}
	}

	static boolean playing() {
		return current != null || pending != null;
	}

	static void clientTick() {
		// startDelay is compared with absolute session time, so a 1.5 s wait starts playback at
		// session tick 30.
		if (pending != null && pending.seconds() >= pending.startDelay) {
			DuelCinematicMusic m = pending;
			pending = null;
			m.play();
		}
		Minecraft mc = Minecraft.m_91087_();
		if (current == null) return;
		// The sound manager check is consulted only three seconds after play(). Until then,
		// current is kept whatever that check would return.
		if (System.nanoTime() - current.playedNanos > 3_000_000_000L
				&& !mc.m_91106_().m_120403_(current)) {
			current = null;
			return;
		}
		// After the cinematic, the battle track runs until the player dies, leaves or walks away.
		if (!current.battle || current.cutAt >= 0f
				|| current.seconds() < current.session.p.duration() / 20f) return;
		LocalPlayer player = mc.f_91074_;
		DuelCinematicS2C.Frame f = current.session.p.arenaFrame();
		// Distance is compared squared, against 160 * 160 = 25600.
		boolean gone = player == null || !player.m_6084_() || player.m_9236_() != current.level
				|| player.m_20182_().m_82531_(f.x(), f.y(), f.z()) > BATTLE_LEAVE_DIST * BATTLE_LEAVE_DIST;
		if (gone) current.end(BATTLE_END_FADE);
	}

	private float seconds() {
		return session.t() / 20f;
	}

	@Override
	public boolean m_7784_() {
		return true;
	}

	@Override
	public void m_7788_() {
		float t = seconds();
		float v;
		if (battle) {
			// Battle music settles to a fixed volume instead of fading out.
			float toward = Math.max(1f - down(t, fadeAt, spec.out()), 1f - down(t, skipAt, spec.skip()));
			v = (spec.volume() + (BATTLE_VOLUME - spec.volume()) * toward)
					* smoother((t - startDelay) / spec.in()) * down(t, cutAt, cutLength);
		} else {
			v = spec.volume() * smoother((t - startDelay) / spec.in())
					* down(t, fadeAt, spec.out()) * down(t, skipAt, spec.skip()) * down(t, cutAt, cutLength);
		}
		f_119573_ = Math.max(0f, v);
		// Battle music finishes only through a cut. Other music also finishes once its fade or
		// skip window has fully elapsed.
		boolean done = (cutAt >= 0f && t > cutAt + cutLength)
				|| (!battle && (t > fadeAt + spec.out() || skipAt >= 0f && t > skipAt + spec.skip()));
		if (done) {
			m_119609_();
			if (current == this) current = null;
		}
	}

	/**
	 * Quadratic fall from 1 to 0 over d seconds after t0. It returns 1 while t0 is unset or not
	 * yet reached: t0 10, d 2 and t 11 give u 0.5 and a result of 0.25.
	 */
	private static float down(float t, float t0, float d) {
		if (t0 < 0f || t <= t0) return 1f;
		float u = Math.min(1f, (t - t0) / d);
		return (1f - u) * (1f - u);
	}

	/**
	 * Clamped smootherstep with zero slope at both ends. An input of 0.5 maps to 0.125 * (0.5 * (3
	 * - 15) + 10) = 0.5.
	 */
	private static float smoother(float x) {
		x = Math.max(0f, Math.min(1f, x));
		return x * x * x * (x * (x * 6f - 15f) + 10f);
	}

	@Override
	public CompletableFuture<AudioStream> getStream(SoundBufferLibrary lib, Sound sound, boolean looping) {
		return lib.m_120204_(sound.m_119790_(), looping).thenApply(this::seek);
	}

	private AudioStream seek(AudioStream in) {
		try {
			// The requested position is the time elapsed past the delay, plus 0.05 s: trackStart
			// 8.5, delay 0.5 and session time 3 s ask for 11.05 s. Non-battle tracks pass -1,
			// which disables looping.
			return new DuelMusicStream(in, () -> trackStart + Math.max(0f, seconds() - startDelay) + 0.05f,
					battle ? BATTLE_LOOP_START : -1, BATTLE_LOOP_END, BATTLE_LOOP_XFADE);
		} catch (IOException ex) {
			return in;
		}
	}

	@SubscribeEvent
	public static void silenceVanilla(PlaySoundEvent e) {
		SoundInstance s = e.getSound();
		if (s != null && playing() && s.m_8070_() == SoundSource.MUSIC
				&& !(s instanceof DuelCinematicMusic)) {
			e.setSound(null);
		}
	}

}
