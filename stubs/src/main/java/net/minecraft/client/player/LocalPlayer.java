// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.level.GameType;

/** The player this client plays as. */
public class LocalPlayer extends AbstractClientPlayer {
	public final ClientPacketListener f_108617_;
	public Input f_108618_ = new Input();
	protected final Minecraft f_108619_;

	public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, GameProfile profile) {
		super(level, profile);
		this.f_108619_ = minecraft;
		this.f_108617_ = connection;
	}

	/** The mount the player makes jump, if it rides one. */
	public net.minecraft.world.entity.PlayerRideableJumping m_245714_() {
		return m_20202_() instanceof net.minecraft.world.entity.PlayerRideableJumping mount ? mount : null;
	}

	/** A message to the player on this client: into the chat. */
	@Override
	public void m_213846_(net.minecraft.network.chat.Component message) {
		f_108619_.f_91065_.m_93076_().m_93785_(message);
	}

	/** A message shown on this client: over the hotbar, or into the chat. */
	@Override
	public void m_5661_(net.minecraft.network.chat.Component message, boolean actionBar) {
		if (actionBar) {
			f_108619_.f_91065_.m_93063_(message, false);
		} else {
			f_108619_.f_91065_.m_93076_().m_93785_(message);
		}
	}

	@Override
	protected GameType gameMode() {
		return f_108619_ != null && f_108619_.f_91072_ != null ? f_108619_.f_91072_.m_105295_() : super.gameMode();
	}
}
