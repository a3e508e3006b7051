// Stand-in for the game (Minecraft): a player on the server. What the mod sends to it (messages, packets) is kept and
// printed to standard output as "[<player name>] <text>".
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetCameraPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class ServerPlayer extends Player implements CommandSource {
	public static final String PERSISTED_NBT_TAG = "PlayerPersisted";

	public final MinecraftServer f_8924_;
	public final MinecraftServer server;
	public final ServerPlayerGameMode f_8941_;
	public final ServerPlayerGameMode gameMode;
	public ServerGamePacketListenerImpl f_8906_;
	public ServerGamePacketListenerImpl connection;
	public int f_8943_;
	private final List<Component> messages = new ArrayList<>();
	@Nullable
	private final BlockPos respawnPosition = null;
	private final ResourceKey<Level> respawnDimension = Level.f_46428_;
	private boolean disconnected;
	private String language = "en_us";
	private final ServerStatsCounter stats;
	@Nullable
	private Entity camera;

	public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
		super(level, level.m_220360_(), level.m_220361_(), profile);
		this.f_8924_ = server;
		this.server = server;
		this.f_8941_ = new ServerPlayerGameMode(this);
		this.gameMode = f_8941_;
		this.stats = new ServerStatsCounter(server, server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_)
				.resolve("stats").resolve(profile.getId() + ".json").toFile());
		new ServerGamePacketListenerImpl(server, this);
	}

	/** A tick: the player's own, one more tick of play time, and the chunks it sees follow where it is. */
	@Override
	public void m_8119_() {
		super.m_8119_();
		stats.m_13023_(this, Stats.f_12988_.m_12902_(Stats.f_144255_), 1);
		m_284548_().m_7726_().m_8385_(this);
	}

	/** The player stops seeing the chunk; no chunk data is sent here, so the client has nothing to forget. */
	public void untrackChunk(ChunkPos pos) {
	}

	/**
	 * After death, once the death screen shows (20 ticks), the player comes back: its client asks for that, and the
	 * player list respawns it.
	 */
	@Override
	protected void m_6153_() {
		if (++f_20919_ == 20) f_8924_.m_6846_().m_11236_(this, false);
	}

	public ServerStatsCounter m_8951_() {
		return stats;
	}

	/** The entity the player looks through: itself unless set otherwise. */
	public Entity m_8954_() {
		return camera == null ? this : camera;
	}

	/** Looks through the entity (itself when null); the player is told when that changes. */
	public void m_9213_(@Nullable Entity entity) {
		Entity next = entity == null ? this : entity;
		if (m_8954_() == next) return;
		camera = next;
		if (f_8906_ != null) f_8906_.m_9829_(new ClientboundSetCameraPacket(next));
	}

	/** Whatever container the player had open is closed (removed, then PlayerContainerEvent.Close): its own inventory is open again. */
	public void m_6915_() {
		f_36096_.m_6877_(this);
		net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerContainerEvent.Close(this, f_36096_));
		f_36096_ = f_36095_;
	}

	public ServerLevel m_284548_() {
		return (ServerLevel) m_9236_();
	}

	public ServerLevel serverLevel() {
		return m_284548_();
	}

	public void m_284127_(ServerLevel level) {
		m_284535_(level);
	}

	/** The player's address: the host part of its connection's remote address. */
	public String m_9239_() {
		String address = f_8906_.f_9742_.m_129523_().toString();
		address = address.substring(address.indexOf('/') + 1);
		return address.substring(0, address.indexOf(':'));
	}

	/** The language the player's client set, as its client information told; "en_us" until it does. */
	public String getLanguage() {
		return language;
	}

	/** The client's information: its language, among its other settings. */
	public void m_9156_(net.minecraft.network.protocol.game.ServerboundClientInformationPacket information) {
		this.language = information.language();
	}

	/** Launcher use: every message this player received. */
	public List<Component> receivedMessages() {
		return messages;
	}

	@Override
	public void m_213846_(Component message) {
		m_240418_(message, false);
	}

	/** Keeps the message and prints it; an overlay message is the line shown above the hotbar. */
	public void m_240418_(Component message, boolean overlay) {
		messages.add(message);
		System.out.println("[" + m_36316_().getName() + "] " + (overlay ? "(action bar) " : "") + message.getString());
	}

	@Override
	public void m_5661_(Component message, boolean actionBar) {
		m_240418_(message, actionBar);
	}

	@Override
	public boolean m_6999_() {
		return true;
	}

	@Override
	public boolean m_7028_() {
		return true;
	}

	/** The player's permission level: its operator level on the server. */
	public int m_8088_() {
		return f_8924_.m_6846_().getPermissionLevel(m_36316_());
	}

	@Override
	public boolean m_20310_(int level) {
		return m_8088_() >= level;
	}

	public CommandSourceStack m_20203_() {
		return new CommandSourceStack(this, m_20182_(), m_284548_(), m_8088_(), m_7755_().getString(), m_5446_(), f_8924_, this);
	}

	public CommandSourceStack createCommandSourceStack() {
		return m_20203_();
	}

	/**
	 * Moves the player, who first stops riding, to another level if {@code level} is not its own: Forge's travel event
	 * may cancel that; the client is told the new dimension (its level changes there), then the player leaves the old
	 * level, and once moved, Forge's changed-dimension event follows.
	 */
	public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
		m_8127_();
		ServerLevel from = m_284548_();
		if (level == from) {
			m_7678_(x, y, z, yRot, xRot);
			return;
		}
		if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityTravelToDimensionEvent(this, level.m_46472_()))) return;
		if (f_8906_ != null) f_8906_.m_9829_(new net.minecraft.network.protocol.game.ClientboundRespawnPacket(level.m_46472_()));
		from.m_143261_(this);
		m_284535_(level);
		m_7678_(x, y, z, yRot, xRot);
		level.m_8834_(this);
		net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(this, from.m_46472_(), level.m_46472_()));
	}

	public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
		m_8999_(level, x, y, z, yRot, xRot);
	}

	/** Moves the player as {@link #m_8999_}, then puts it at the given place ({@code relative} names what the client gets as a change). */
	public boolean m_264318_(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
		if (level != m_284548_()) m_8999_(level, m_20185_(), m_20186_(), m_20189_(), m_146908_(), m_146909_());
		f_8906_.m_9780_(x, y, z, yRot, xRot, relative);
		return true;
	}

	/** Whether the player is on its way to another dimension: moves between levels are instant here. */
	public boolean m_8958_() {
		return false;
	}

	public boolean m_9232_() {
		return disconnected;
	}

	public boolean hasDisconnected() {
		return m_9232_();
	}

	/** Marks the player gone; the player list calls it when the player leaves. */
	public void m_9230_() {
		disconnected = true;
	}

	/** The player's session ends before it leaves the player list: it is marked gone. */
	public void m_9231_() {
		m_9230_();
	}

	@Nullable
	public BlockPos m_8961_() {
		return respawnPosition;
	}

	public ResourceKey<Level> m_8963_() {
		return respawnDimension;
	}

	public void m_9243_() {
	}

	public boolean m_143403_(GameType type) {
		return f_8941_.m_143473_(type);
	}

	@Override
	public boolean m_7500_() {
		return f_8941_.m_9290_() == GameType.CREATIVE;
	}

	@Override
	public boolean m_5833_() {
		return f_8941_.m_9290_() == GameType.SPECTATOR;
	}
}
