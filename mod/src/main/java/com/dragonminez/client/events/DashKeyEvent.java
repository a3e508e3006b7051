package com.dragonminez.client.events;

import com.dragonminez.champions.microdash.client.MicroDashCliente;
import com.dragonminez.champions.voo.client.VooDashCliente;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.C2S.DashC2S;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The dash key, read each client tick: the flight dash takes the press first
 * ({@link VooDashCliente#aoApertarR}: handled, or the flight dash to send), then the micro-dash;
 * a press neither takes is the ordinary dash (DashC2S), the double dash while its window is open.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class DashKeyEvent {
	private DashKeyEvent() {
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		LocalPlayer local = mc.f_91074_;
		while (KeyBinds.DASH_KEY.m_90859_()) {
			StatsData data = local == null ? null : StatsProvider.get(StatsCapability.INSTANCE, local).orElse(null);
			if (data == null) {
				continue;
			}
			// Right and forward positive, as the dashes read them; nothing held is forward.
			float x = (KeyBinds.isPhysicallyDown(mc.f_91066_.f_92088_) ? 1 : 0) - (KeyBinds.isPhysicallyDown(mc.f_91066_.f_92086_) ? 1 : 0);
			float z = (KeyBinds.isPhysicallyDown(mc.f_91066_.f_92085_) ? 1 : 0) - (KeyBinds.isPhysicallyDown(mc.f_91066_.f_92087_) ? 1 : 0);
			if (x == 0 && z == 0) {
				z = 1;
			}
			int voo = VooDashCliente.aoApertarR(local, data, x, false);
			if (voo == VooDashCliente.VOO_MANDA) {
				continue;
			}
			if (voo != 0) {
				NetworkHandler.sendToServer(new DashC2S(x, z, false, voo));
			} else if (!MicroDashCliente.aoApertarR(local, data, false)) {
				NetworkHandler.sendToServer(new DashC2S(x, z, data.getCooldowns().hasCooldown("DashActive")));
			}
		}
	}
}
