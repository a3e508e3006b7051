package com.dragonminez.champions.combat;

import com.dragonminez.champions.armas.integracao.ArmasCompat;
import com.dragonminez.champions.network.DashClashPresentationS2C;
import com.dragonminez.common.network.NetworkHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sends the Dash Clash presentation packets for a clash and watches the loser's flight until it lands.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class DashClashPresentation {

	private DashClashPresentation() {
	}

	/** One clash's presentation state. */
	public static final class Track {
		final UUID session;
		final int firstId;
		final int secondId;
		/** Last exchange phase sent, or -1 before the first one. */
		int state = -1;
		int leader = -1;
		int serial;
		/** Game time of the start or of the last exchange packet actually sent -- drives the per-exchange cadence. */
		long since;
		DashClashFxEntity fx;
		/** Set when ArmasCompat took over the presentation at start; every later call is routed to it. */
		boolean armas;

		Track(UUID session, int firstId, int secondId) {
			this.session = session;
			this.firstId = firstId;
			this.secondId = secondId;
		}
	}

	/** The loser's flight after the final hit, watched until it lands. */
	private record Flight(UUID session, int firstId, int secondId, ResourceKey<Level> dimension, long launchedAt,
			int serial) {
	}

	/** Loser UUID -> their pending flight. */
	private static final Map<UUID, Flight> FLIGHTS = new HashMap<>();

	/** Starts the presentation and returns the track to drive the rest of it. */
	public static Track start(ServerLevel level, LivingEntity first, LivingEntity second, UUID session, Vec3 feet,
			float firstYaw) {
		// Ids are taken here, so every packet and the landing report use the same ids even if an
		// entity later unloads.
		Track track = new Track(session, first.m_19879_(), second.m_19879_());
		// When ArmasCompat handles the clash, leave the presentation to it.
		if (ArmasCompat.travaComeca(level, first, second, session, feet, firstYaw)) {
			// Here since and fx stay unset, and every later call hands off to ArmasCompat before
			// touching them.
			track.armas = true;
			return track;
		}
		track.since = level.m_46467_();
		track.fx = DashClashFxEntity.spawn(level, feet, firstYaw, first.m_19879_(), second.m_19879_());
		send(first, second, packet(track, DashClashPresentationS2C.Event.START, 0, -1, feet, firstYaw));
		return track;
	}

	/** Reports the current score lead, either through ArmasCompat or as an exchange packet. */
	public static void exchange(LivingEntity first, LivingEntity second, Track track, int firstScore, int secondScore,
			long now) {
		if (track == null) {
			return;
		}
		if (track.armas) {
			ArmasCompat.travaTroca(first, second, track.session, firstScore, secondScore, now);
			return;
		}
		int lead = firstScore - secondScore;
		int state = DashClashTimelines.stateFor(lead);
		// 0 means first leads, 1 means second leads, -1 when the phase is 0. Example: scores 7 and
		// 4 give lead 3 and leader 0.
		int leader = state == 0 ? -1 : lead > 0 ? 0 : 1;
		// The first exchange always goes out; after that only phase changes, at most one every 6 ticks.
		if (track.state < 0 || (state != track.state || leader != track.leader) && now - track.since >= 6) {
			track.state = state;
			track.leader = leader;
			track.since = now;
			send(first, second,
					packet(track, DashClashPresentationS2C.Event.EXCHANGE, state, leader, null, 0));
		}
	}

	public static void resolve(LivingEntity first, LivingEntity second, Track track, int firstScore, int secondScore) {
		if (track == null) {
			return;
		}
		if (track.armas) {
			ArmasCompat.travaResolve(first, second, track.session, firstScore, secondScore);
			return;
		}
		int lead = firstScore - secondScore;
		// 0 on a tie, 1 for a margin of 5 or more, 2 otherwise. Example: 8 to 2 gives 1, 5 to 3
		// gives 2. Side is -1 on a tie.
		int finish = lead == 0 ? 0 : Math.abs(lead) >= 5 ? 1 : 2;
		send(first, second, packet(track, DashClashPresentationS2C.Event.RESOLVE, finish, lead > 0 ? 0 : lead < 0 ? 1 : -1,
				null, 0));
	}

	/** Sends the end of the clash, schedules the fx removal and starts watching for the loser's landing. */
	public static void end(ServerLevel level, LivingEntity first, LivingEntity second, Track track, LivingEntity winner,
			LivingEntity loser) {
		if (track == null) {
			return;
		}
		if (track.armas) {
			ArmasCompat.travaFim(level, first, second, track.session, winner, loser);
			return;
		}
		// Any non-null winner other than first counts as side 1.
		int side = winner == null ? -1 : winner == first ? 0 : 1;
		send(first, second, packet(track, DashClashPresentationS2C.Event.END, 0, side, null, 0));
		if (track.fx != null) {
			track.fx.endAt(level.m_46467_());
		}
		if (loser != null) {
			// Keyed by the loser, so a later end for the same entity replaces its pending flight.
			// The serial is drawn from the track, so the impact ranks after END.
			FLIGHTS.put(loser.m_20148_(),
					new Flight(track.session, track.firstId, track.secondId, level.m_46472_(), level.m_46467_(), ++track.serial));
		}
	}

	/** Cancels the presentation and removes the fx. */
	public static void cancel(LivingEntity first, LivingEntity second, Track track) {
		if (track == null) {
			return;
		}
		if (track.armas) {
			ArmasCompat.travaCancela(first, second, track.session);
			return;
		}
		send(first, second, packet(track, DashClashPresentationS2C.Event.CANCEL, 0, -1, null, 0));
		// Skipped when the fx already removed itself, for example after its timeout.
		if (track.fx != null && !track.fx.m_213877_()) {
			track.fx.m_146870_();
		}
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// Runs once per tick, in the END phase only.
		if (event.phase != TickEvent.Phase.END || FLIGHTS.isEmpty()) {
			return;
		}
		MinecraftServer server = event.getServer();
		Iterator<Map.Entry<UUID, Flight>> it = FLIGHTS.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, Flight> entry = it.next();
			Flight flight = entry.getValue();
			ServerLevel level = server.m_129880_(flight.dimension());
			Entity entity = level == null ? null : level.m_8791_(entry.getKey());
			// A missing dimension makes age maximal, so the flight is dropped. Past 46 ticks it is
			// dropped without an impact packet.
			long age = level == null ? Long.MAX_VALUE : level.m_46467_() - flight.launchedAt;
			if (!(entity instanceof LivingEntity loser) || !loser.m_6084_() || age > 46) {
				it.remove();
				continue;
			}
			// The first two ticks are never checked, so ground contact at launch is not reported
			// as a landing.
			if (age < 2) {
				continue;
			}
			// Ground wins over wall when both hold.
			int kind = loser.m_20096_() ? 0 : loser.f_19862_ ? 1 : -1;
			if (kind < 0) {
				continue;
			}
			// Report the landing: 0 on the ground, 1 against a wall.
			NetworkHandler.sendToTrackingEntityAndSelf(new DashClashPresentationS2C(flight.session, flight.firstId,
					flight.secondId, DashClashPresentationS2C.Event.IMPACT, kind, -1, flight.serial, Vec3.f_82478_,
					0), loser);
			it.remove();
		}
	}

	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent event) {
		// The map is static and would otherwise outlive the server.
		FLIGHTS.clear();
	}

	private static DashClashPresentationS2C packet(Track track, DashClashPresentationS2C.Event event, int value,
			int side, Vec3 center, float yaw) {
		// START always carries serial 0; every later packet from a track carries a strictly higher
		// serial.
		return new DashClashPresentationS2C(track.session, track.firstId, track.secondId, event, value, side,
				event == DashClashPresentationS2C.Event.START ? 0 : ++track.serial,
				center == null ? Vec3.f_82478_ : center, yaw);
	}

	private static void send(LivingEntity first, LivingEntity second, DashClashPresentationS2C packet) {
		if (first != null) {
			NetworkHandler.sendToTrackingEntityAndSelf(packet, first);
		}
		// When both arguments are the same entity, it gets the packet once.
		if (second != null && second != first) {
			NetworkHandler.sendToTrackingEntityAndSelf(packet, second);
		}
	}
}
