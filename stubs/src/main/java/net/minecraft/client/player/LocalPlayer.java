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
	/** Whether a health change shows as a hurt: not for the first health the server sends. */
	private boolean flashOnSetHealth;

	public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, GameProfile profile) {
		super(level, profile);
		this.f_108619_ = minecraft;
		this.f_108617_ = connection;
	}

	/** Moves the player by the given motion, as every entity moves. */
	@Override
	public void m_6478_(net.minecraft.world.entity.MoverType type, net.minecraft.world.phys.Vec3 movement) {
		super.m_6478_(type, movement);
	}

	/** The health the server sends: a loss after the first shows as a hurt (hurt time, no damage taken again). */
	public void m_108760_(float health) {
		if (flashOnSetHealth) {
			float loss = m_21223_() - health;
			if (loss <= 0.0F) {
				m_21153_(health);
				if (loss < 0.0F) this.f_19802_ = 10;
			} else {
				this.f_19802_ = 20;
				m_21153_(health);
				this.f_20917_ = 10;
				this.f_20916_ = f_20917_;
			}
		} else {
			m_21153_(health);
			this.flashOnSetHealth = true;
		}
	}

	/** The player's own step: the movement keys are read into the input, then the player travels by them. */
	@Override
	public void m_8107_() {
		f_108618_.m_214106_(m_6047_(), 0.3F);
		this.f_20900_ = f_108618_.f_108566_;
		this.f_20902_ = f_108618_.f_108567_;
		super.m_8107_();
	}

	/** Swings the hand, and the swing's packet makes the player on the server swing it too. */
	@Override
	public void m_6674_(net.minecraft.world.InteractionHand hand) {
		super.m_6674_(hand);
		net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
		net.minecraft.server.level.ServerPlayer player = server == null ? null : server.getPlayerList().getPlayer(m_20148_());
		if (player != null) player.m_6674_(hand);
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
