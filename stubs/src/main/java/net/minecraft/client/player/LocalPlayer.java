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

	@Override
	protected GameType gameMode() {
		return f_108619_ != null && f_108619_.f_91072_ != null ? f_108619_.f_91072_.m_105295_() : super.gameMode();
	}
}
