/*
 * Describes a whole duel cinematic for the client: arena name, colour and frame, a boss section,
 * timed segments, up to three clans with their members, and timed sound events. encode writes
 * these sections in a fixed order, and the buffer constructor reads them back in the same order
 * through readSegments, readClans and readEvents. Each list on the wire starts with its count.
 * phase builds a bare packet that carries only an id and a phase, and handle passes the decoded
 * packet to DuelCinematicClient on the client.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.duel.client.DuelCinematicClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record DuelCinematicS2C(
		long id,
		int phase,
		int type,
		int duration,
		String arena,
		int arenaColor,
		Frame arenaFrame,
		Boss boss,
		List<Segment> segments,
		List<Clan> clans,
		List<Event> events) {

	public static final int START = 0;
	public static final int END = 1;
	public static final int CANCEL = 2;
	public static final int MUSIC_END = 3;

	public static final int OPENING = 0;
	public static final int INVASION = 1;
	public static final int REGISTRATION = 2;
	public static final int FINALE = 3;

	public static final int SEG_INTRO = 0;
	public static final int SEG_CLAN = 1;
	public static final int SEG_VS = 2;
	public static final int SEG_BOSS = 3;
	public static final int SEG_FIGHT = 4;
	public static final int SEG_DEATH = 5;
	public static final int SEG_VICTORY = 6;
	public static final int SEG_END = 7;

	/**
	 * A frame is three doubles followed by three floats, and write and read always move it as one
	 * block in that order.
	 */
	public record Frame(
			double x, double y, double z, float fx, float fz, float k) {

		static Frame read(FriendlyByteBuf buf) {
			return new Frame(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(),
					buf.readFloat(), buf.readFloat());
		}

		void write(FriendlyByteBuf buf) {
			buf.writeDouble(this.x);
			buf.writeDouble(this.y);
			buf.writeDouble(this.z);
			buf.writeFloat(this.fx);
			buf.writeFloat(this.fz);
			buf.writeFloat(this.k);
		}

		/**
		 * NONE is the placeholder frame: position 0,0,0 with fx 1, fz 0 and k 1.
		 */
		public static final Frame NONE = new Frame(0, 0, 0, 1, 0, 1);
	}

	public record Boss(int entityId, String name, Frame frame, int start) {
		/**
		 * NONE marks "no boss" with entityId -1 and start -1. encode still writes every boss
		 * field, so the boss section is always present on the wire.
		 */
		public static final Boss NONE = new Boss(-1, "", Frame.NONE, -1);
	}

	public record Segment(int type, int start, int duration, int tau0, int clan) {}

	public record Member(int entityId, String name, double x, double y, double z, float yaw, float slotZ, char entry,
			String clip, String pose, int clipDuration, int start) {}

	public record Clan(int index, String name, String tag, int color, Frame frame, List<Member> members) {}

	public record Event(int t, String sound, double x, double y, double z, float shake) {}

	/**
	 * The boss fields are read inline, between the arena frame and the segment list, in the order
	 * encode writes them: entityId, name, frame, start. Left-to-right argument evaluation keeps
	 * that order.
	 */
	public DuelCinematicS2C(FriendlyByteBuf buf) {
		this(buf.readLong(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
				buf.m_130136_(32), buf.readInt(), Frame.read(buf),
				new Boss(buf.m_130242_(), buf.m_130136_(64), Frame.read(buf), buf.m_130242_()),
				readSegments(buf), readClans(buf), readEvents(buf));
	}

	private static List<Segment> readSegments(FriendlyByteBuf buf) {
		// At most 16 segments are read; a sent count of 20 gives 16 iterations.
		int count = Math.min(16, buf.m_130242_());
		List<Segment> out = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			// clan index is sent shifted by one so that -1 (no clan) stays non-negative
			out.add(new Segment(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
					buf.m_130242_() - 1));
		}
		return out;
	}

	private static List<Clan> readClans(FriendlyByteBuf buf) {
		// At most three clans are read, and at most 32 members within each clan.
		int count = Math.min(3, buf.m_130242_());
		List<Clan> out = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			int index = buf.m_130242_();
			String name = buf.m_130136_(64);
			String tag = buf.m_130136_(16);
			int color = buf.readInt();
			Frame frame = Frame.read(buf);
			int size = Math.min(32, buf.m_130242_());
			List<Member> members = new ArrayList<>(size);
			for (int m = 0; m < size; m++) {
				// The arguments follow encode's member order: entityId, name, x, y, z, yaw, slotZ,
				// entry, clip, pose, clipDuration, start.
				members.add(new Member(buf.m_130242_(), buf.m_130136_(32), buf.readDouble(), buf.readDouble(),
						buf.readDouble(), buf.readFloat(), buf.readFloat(), buf.readChar(),
						buf.m_130136_(64), buf.m_130136_(64), buf.m_130242_(), buf.m_130242_()));
			}
			out.add(new Clan(index, name, tag, color, frame, members));
		}
		return out;
	}

	private static List<Event> readEvents(FriendlyByteBuf buf) {
		// At most 512 events are read per packet.
		int count = Math.min(512, buf.m_130242_());
		List<Event> out = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			out.add(new Event(buf.m_130242_(), buf.m_130136_(32), buf.readDouble(), buf.readDouble(),
					buf.readDouble(), buf.readFloat()));
		}
		return out;
	}

	/**
	 * This write order is the wire format. Any field that is added or moved here must be matched
	 * in the buffer constructor and in the three read helpers.
	 */
	public static void encode(DuelCinematicS2C p, FriendlyByteBuf buf) {
		buf.writeLong(p.id);
		buf.m_130130_(p.phase);
		buf.m_130130_(p.type);
		buf.m_130130_(p.duration);
		buf.m_130072_(p.arena, 32);
		buf.writeInt(p.arenaColor);
		p.arenaFrame.write(buf);
		buf.m_130130_(p.boss.entityId());
		buf.m_130072_(p.boss.name(), 64);
		p.boss.frame().write(buf);
		buf.m_130130_(p.boss.start());

		buf.m_130130_(p.segments.size());
		for (Segment s : p.segments) {
			buf.m_130130_(s.type());
			buf.m_130130_(s.start());
			buf.m_130130_(s.duration());
			buf.m_130130_(s.tau0());
			// This pairs with the minus one in readSegments: clan -1 is written as 0 and decodes
			// back to -1.
			buf.m_130130_(s.clan() + 1);
		}
		buf.m_130130_(p.clans.size());
		for (Clan clan : p.clans) {
			buf.m_130130_(clan.index());
			buf.m_130072_(clan.name(), 64);
			buf.m_130072_(clan.tag(), 16);
			buf.writeInt(clan.color());
			clan.frame().write(buf);
			buf.m_130130_(clan.members().size());
			for (Member m : clan.members()) {
				buf.m_130130_(m.entityId());
				buf.m_130072_(m.name(), 32);
				buf.writeDouble(m.x());
				buf.writeDouble(m.y());
				buf.writeDouble(m.z());
				buf.writeFloat(m.yaw());
				buf.writeFloat(m.slotZ());
				buf.writeChar(m.entry());
				buf.m_130072_(m.clip(), 64);
				buf.m_130072_(m.pose(), 64);
				buf.m_130130_(m.clipDuration());
				buf.m_130130_(m.start());
			}
		}
		buf.m_130130_(p.events.size());
		for (Event e : p.events) {
			buf.m_130130_(e.t());
			// A null sound is written as an empty string, so the write does not depend on the
			// event having a sound.
			buf.m_130072_(e.sound() == null ? "" : e.sound(), 32);
			buf.writeDouble(e.x());
			buf.writeDouble(e.y());
			buf.writeDouble(e.z());
			buf.writeFloat(e.shake());
		}
	}

	/**
	 * Every section other than id and phase is filled with NONE values or empty lists, so encode
	 * can dereference arenaFrame, boss and the lists without null checks.
	 */
	public static DuelCinematicS2C phase(long id, int phase) {
		return new DuelCinematicS2C(id, phase, 0, 0, "",
				0, Frame.NONE, Boss.NONE, List.of(), List.of(), List.of());
	}

	/**
	 * The client call is queued on the receiving thread and runs only on the client side.
	 */
	public static void handle(DuelCinematicS2C p, Supplier<NetworkEvent.Context> ctx) {
		NetworkEvent.Context context = ctx.get();
		context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> DuelCinematicClient.accept(p)));
		context.setPacketHandled(true);
	}
}
