// Stand-in for Forge's network: the entity-spawn packet and opening a menu for a player. With client and server in
// one JVM, the spawn packet carries nothing and a menu opens as the player's open container (no screen is made for
// it: the mod registers none).
package net.minecraftforge.network;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;

public class NetworkHooks {

	private NetworkHooks() {
	}

	public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
		return new Packet<>() {
			@Override
			public void m_5779_(FriendlyByteBuf buf) {
				buf.writeInt(entity.m_19879_());
			}

		};
	}

	private static final Map<ServerPlayer, Integer> CONTAINER_COUNTERS = new WeakHashMap<>();

	/**
	 * Opens the provider's menu on the player: the menu open before is closed (PlayerContainerEvent.Close), the new one
	 * gets the player's next container id (1 to 100), becomes the open menu, and PlayerContainerEvent.Open is fired.
	 */
	public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, BlockPos pos) {
		if (player.m_9236_().m_5776_()) return;
		if (player.f_36096_ != player.f_36095_) player.m_6915_();
		int id = CONTAINER_COUNTERS.merge(player, 1, (a, b) -> a % 100 + 1);
		AbstractContainerMenu menu = containerSupplier.m_7208_(id, player.m_150109_(), player);
		if (menu == null) return;
		player.f_36096_ = player.containerMenu = menu;
		System.out.println("[menu -> " + player.m_36316_().getName() + "] " + containerSupplier.m_5446_().getString() + " at " + pos);
		MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(player, menu));
	}
}
