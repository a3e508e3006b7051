// Stand-in for Forge's network: the entity-spawn packet and opening a menu for a player. With client and server in
// one JVM, the spawn packet carries nothing and a menu opens as the player's open container.
package net.minecraftforge.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;

public class NetworkHooks {

	private NetworkHooks() {
	}

	public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
		return new Packet<>() {
			@Override
			public void m_5779_(FriendlyByteBuf buf) {
				buf.writeInt(entity.m_19879_());
			}

			@Override
			public void m_5797_(ClientGamePacketListener handler) {
			}
		};
	}

	public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, BlockPos pos) {
		System.out.println("[menu -> " + player.m_36316_().getName() + "] " + containerSupplier.m_5446_().getString() + " at " + pos);
	}
}
