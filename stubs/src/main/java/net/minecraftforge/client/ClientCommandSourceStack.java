// Stand-in for Forge's client commands: the source a client command runs as (the client's player, at its place),
// whose replies go to the client's chat.
package net.minecraftforge.client;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public class ClientCommandSourceStack extends CommandSourceStack {

	public ClientCommandSourceStack(Minecraft minecraft) {
		super(new ChatSource(minecraft), minecraft.f_91074_ == null ? Vec3.f_82478_ : minecraft.f_91074_.m_20182_(), null, 0,
				minecraft.f_91074_ == null ? "" : minecraft.f_91074_.m_36316_().getName(),
				minecraft.f_91074_ == null ? Component.m_237119_() : minecraft.f_91074_.m_5446_(), null, minecraft.f_91074_);
	}

	/** The client's chat, taking every reply. */
	private record ChatSource(Minecraft minecraft) implements CommandSource {
		@Override
		public void m_213846_(Component message) {
			minecraft.f_91065_.m_93076_().m_93785_(message);
		}

		@Override
		public boolean m_6999_() {
			return true;
		}

		@Override
		public boolean m_7028_() {
			return true;
		}

	}
}
