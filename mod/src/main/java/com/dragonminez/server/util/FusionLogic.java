package com.dragonminez.server.util;

import com.dragonminez.champions.fusion.FusionControls;
import com.dragonminez.champions.fusion.FusionInviteService;
import com.dragonminez.champions.fusion.FusionLifecycle;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;
import com.dragonminez.common.stats.character.Status;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.MinecraftForge;

/**
 * The rules of fusion. Two players fuse into one body: the leader keeps moving and fighting, the
 * partner rides along as a spectator watching through the leader's eyes. The fusion dance
 * (METAMORU) lasts half an hour and the earrings (POTHALA) an hour; both ask only that the two
 * are free to fuse.
 */
public final class FusionLogic {
	public static final String METAMORU = "METAMORU";
	public static final String POTHALA = "POTHALA";
	/** Fusion dance length: 30 minutes. */
	public static final int METAMORU_TICKS = 30 * 60 * 20;
	/** Earring fusion length: 60 minutes. */
	public static final int POTHALA_TICKS = 60 * 60 * 20;
	/** Aura of a fusion when the partners' colours are unknown. */
	static final int DEFAULT_AURA = 0xFFFFE070;

	private FusionLogic() {}

	/** Whether two players could fuse at all: both alive, created, unfused, distinct and within the invite's range. */
	static boolean canFuse(ServerPlayer a, ServerPlayer b, StatsData da, StatsData db) {
		if (a == null || b == null || a == b || da == null || db == null) return false;
		if (!a.m_6084_() || !b.m_6084_() || a.m_5833_() || b.m_5833_()) return false;
		if (a.m_9236_() != b.m_9236_() || a.m_20270_(b) > FusionInviteService.RANGE) return false;
		for (StatsData d : new StatsData[]{da, db}) {
			Status s = d.getStatus();
			if (!s.isHasCreatedCharacter() || s.isFused() || s.getFusionPartnerUUID() != null) return false;
		}
		return true;
	}

	/** Whether the two may do the fusion dance: free to fuse. */
	public static boolean canMetamoru(ServerPlayer a, ServerPlayer b, StatsData da, StatsData db) {
		return canFuse(a, b, da, db);
	}

	/**
	 * The fused warrior's name: the first half of the leader's name and the second half of the
	 * partner's ("Goku" and "Vegeta" give "Goeta"). The type does not change the name.
	 */
	public static String previewFusionName(ServerPlayer leader, ServerPlayer partner, String type) {
		String a = leader == null ? "" : leader.m_36316_().getName();
		String b = partner == null ? "" : partner.m_36316_().getName();
		return fusionName(a, b);
	}

	static String fusionName(String a, String b) {
		String first = a == null ? "" : a;
		String second = b == null ? "" : b;
		return first.substring(0, (first.length() + 1) / 2) + second.substring(second.length() / 2);
	}

	/** The fused aura as opaque ARGB: the mean of both partners' aura colours. */
	public static int previewAuraColor(StatsData leader, StatsData partner) {
		float[] a = leader == null ? null : Character.rgb(leader.getCharacter().getAuraColor());
		float[] b = partner == null ? null : Character.rgb(partner.getCharacter().getAuraColor());
		if (a == null && b == null) return DEFAULT_AURA;
		if (a == null) a = b;
		if (b == null) b = a;
		int red = Math.round((a[0] + b[0]) / 2.0F * 255.0F);
		int green = Math.round((a[1] + b[1]) / 2.0F * 255.0F);
		int blue = Math.round((a[2] + b[2]) / 2.0F * 255.0F);
		return 0xFF000000 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF);
	}

	/**
	 * Fuses the two by the dance. False, and nothing changed, when the rules refuse it or a
	 * listener cancels the {@link DMZEvent.FusionEvent}.
	 */
	public static boolean applyMetamoru(ServerPlayer leader, ServerPlayer partner, StatsData l, StatsData p) {
		if (!canMetamoru(leader, partner, l, p)) return false;
		if (MinecraftForge.EVENT_BUS.post(new DMZEvent.FusionEvent(leader, partner, DMZEvent.FusionEvent.FusionType.DANCE))) return false;
		fuse(leader, partner, l, p, METAMORU, METAMORU_TICKS);
		return true;
	}

	/**
	 * Fuses the two by the earrings. False, and nothing changed, when the rules refuse it or a
	 * listener cancels the {@link DMZEvent.FusionEvent}.
	 */
	public static boolean applyPothala(ServerPlayer leader, ServerPlayer partner, StatsData l, StatsData p) {
		if (!canFuse(leader, partner, l, p)) return false;
		if (MinecraftForge.EVENT_BUS.post(new DMZEvent.FusionEvent(leader, partner, DMZEvent.FusionEvent.FusionType.POTHALA))) return false;
		fuse(leader, partner, l, p, POTHALA, POTHALA_TICKS);
		return true;
	}

	private static void fuse(ServerPlayer leader, ServerPlayer partner, StatsData l, StatsData p, String type, int ticks) {
		String name = previewFusionName(leader, partner, type);
		link(l.getStatus(), partner.m_20148_(), true, type, name, ticks);
		link(p.getStatus(), leader.m_20148_(), false, type, name, 0);
		for (StatsData d : new StatsData[]{l, p}) {
			d.getStatus().setActionCharging(false);
			d.getResources().setActionCharge(0);
		}
		// The partner's forms end: only the body shows a form.
		p.getCharacter().clearActiveForm(partner, false);
		p.getCharacter().clearActiveStackForm(partner, false);
		// The partner's own game mode is kept to be restored when the fusion ends.
		partner.getPersistentData().m_128405_(FusionLifecycle.PREVIOUS_MODE, partner.f_8941_.m_9290_().m_46392_());
		partner.m_143403_(GameType.SPECTATOR);
		partner.m_8999_(leader.m_284548_(), leader.m_20185_(), leader.m_20186_(), leader.m_20189_(), leader.m_146908_(), leader.m_146909_());
		partner.m_9213_(leader);
		FusionControls.followInstance(leader, partner);
		sync(leader);
		sync(partner);
	}

	private static void link(Status status, UUID partner, boolean leader, String type, String name, int ticks) {
		status.setFused(true);
		status.setFusionLeader(leader);
		status.setFusionPartnerUUID(partner);
		status.setFusionType(type);
		status.setFusionName(name);
		status.setFusionTimer(ticks);
	}

	/**
	 * Ends the fusion of this player and of its partner, if the partner is online: both statuses
	 * are cleared and the partner gets its body, game mode and instance back. With notify, both
	 * are told and their stats are sent out.
	 */
	public static void endFusion(ServerPlayer player, StatsData data, boolean notify) {
		if (player == null || data == null) return;
		UUID partnerId = data.getStatus().getFusionPartnerUUID();
		ServerPlayer partner = partnerId == null || player.f_8924_ == null ? null
			: player.f_8924_.m_6846_().m_11259_(partnerId);
		unlink(data.getStatus());
		if (partner != null) {
			StatsProvider.get(StatsCapability.INSTANCE, partner).ifPresent(other -> {
				if (player.m_20148_().equals(other.getStatus().getFusionPartnerUUID())) unlink(other.getStatus());
			});
			FusionLifecycle.restoreProxy(partner);
		}
		FusionLifecycle.restoreProxy(player);
		if (notify) {
			for (ServerPlayer p : partner == null ? new ServerPlayer[]{player} : new ServerPlayer[]{player, partner}) {
				p.m_213846_(Component.m_264568_("message.dragonminez.fusion.ended", "The fusion has ended."));
			}
		}
		sync(player);
		if (partner != null) sync(partner);
	}

	private static void unlink(Status status) {
		status.setFused(false);
		status.setFusionLeader(false);
		status.setFusionPartnerUUID(null);
		status.setFusionType("");
		status.setFusionName("");
		status.setFusionTimer(0);
	}

	private static void sync(ServerPlayer player) {
		NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
	}
}
