package com.dragonminez.server.events.players.statuseffect;

import com.dragonminez.champions.fusion.FusionControls;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.util.FusionLogic;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps a fusion together each tick, driven from the body (the leader): the partner follows the
 * body across worlds and stays at its side watching through it, and the fusion ends when its time
 * runs out or the partner is gone.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public class FusionStatusHandler {
	/** The partner is brought back when it drifts farther than this from the body. */
	static final double FOLLOW_DISTANCE = 2.0D;

	@SubscribeEvent
	public static void onTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		if (data != null && data.getStatus().isFused()) new FusionStatusHandler().onPlayerTick(player, data);
	}

	/** One tick of the fusion as seen from this player; only the body does the work. */
	public void onPlayerTick(ServerPlayer body, StatsData data) {
		if (body == null || data == null || !data.getStatus().isFused() || !data.getStatus().isFusionLeader()) return;
		ServerPlayer partner = FusionControls.partner(body) instanceof ServerPlayer p ? p : null;
		if (partner == null || !partner.m_6084_() || !body.m_6084_() || data.getStatus().getFusionTimer() <= 0) {
			FusionLogic.endFusion(body, data, true);
			return;
		}
		if (partner.m_9236_() != body.m_9236_() || partner.m_20270_(body) > FOLLOW_DISTANCE) {
			partner.m_8999_(body.m_284548_(), body.m_20185_(), body.m_20186_(), body.m_20189_(),
				body.m_146908_(), body.m_146909_());
			partner.m_9213_(body);
		}
		FusionControls.followInstance(body, partner);
	}
}
