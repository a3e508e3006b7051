// Stand-in for the game (Minecraft): who runs a command, where, with which permission level, and where replies go.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class CommandSourceStack implements SharedSuggestionProvider {
	public static final SimpleCommandExceptionType f_81287_ = new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));

	private final CommandSource source;
	private final Vec3 worldPosition;
	private final ServerLevel level;
	private final int permissionLevel;
	private final String textName;
	private final Component displayName;
	private final MinecraftServer server;
	@Nullable
	private final Entity entity;
	private final boolean silent;

	public CommandSourceStack(CommandSource source, Vec3 worldPosition, ServerLevel level, int permissionLevel, String textName,
			Component displayName, MinecraftServer server, @Nullable Entity entity) {
		this(source, worldPosition, level, permissionLevel, textName, displayName, server, entity, false);
	}

	protected CommandSourceStack(CommandSource source, Vec3 worldPosition, ServerLevel level, int permissionLevel, String textName,
			Component displayName, MinecraftServer server, @Nullable Entity entity, boolean silent) {
		this.source = source;
		this.worldPosition = worldPosition;
		this.level = level;
		this.permissionLevel = permissionLevel;
		this.textName = textName;
		this.displayName = displayName;
		this.server = server;
		this.entity = entity;
		this.silent = silent;
	}

	public CommandSourceStack m_81348_(Vec3 position) {
		if (worldPosition.equals(position)) return this;
		return new CommandSourceStack(source, position, level, permissionLevel, textName, displayName, server, entity, silent);
	}

	public CommandSourceStack m_81327_(ServerLevel newLevel) {
		if (newLevel == level) return this;
		return new CommandSourceStack(source, worldPosition, newLevel, permissionLevel, textName, displayName, server, entity, silent);
	}

	public CommandSourceStack m_81324_() {
		if (silent) return this;
		return new CommandSourceStack(source, worldPosition, level, permissionLevel, textName, displayName, server, entity, true);
	}

	public CommandSourceStack m_81325_(int newPermissionLevel) {
		if (newPermissionLevel == permissionLevel) return this;
		return new CommandSourceStack(source, worldPosition, level, newPermissionLevel, textName, displayName, server, entity, silent);
	}

	public String m_81368_() {
		return textName;
	}

	public boolean m_6761_(int level) {
		return permissionLevel >= level;
	}

	public boolean hasPermission(int level) {
		return m_6761_(level);
	}

	public Vec3 m_81371_() {
		return worldPosition;
	}

	public Vec3 getPosition() {
		return m_81371_();
	}

	/** The rotation the command runs with (pitch, yaw): its entity's, else none. */
	public net.minecraft.world.phys.Vec2 m_81376_() {
		// Read from the entity on each call; the game keeps a rotation given when the stack is
		// built.
		return entity == null ? new net.minecraft.world.phys.Vec2(0.0F, 0.0F) : new net.minecraft.world.phys.Vec2(entity.m_146909_(), entity.m_146908_());
	}

	public ServerLevel m_81372_() {
		return level;
	}

	@Nullable
	public Entity m_81373_() {
		return entity;
	}

	@Nullable
	public Entity getEntity() {
		return m_81373_();
	}

	public ServerPlayer m_81375_() throws CommandSyntaxException {
		if (entity instanceof ServerPlayer player) return player;
		throw f_81287_.create();
	}

	@Nullable
	public ServerPlayer m_230896_() {
		return entity instanceof ServerPlayer player ? player : null;
	}

	@Nullable
	public ServerPlayer getPlayer() {
		return m_230896_();
	}

	public MinecraftServer m_81377_() {
		return server;
	}

	public MinecraftServer getServer() {
		return m_81377_();
	}

	/** Sends the message to the source itself, whatever it accepts. */
	public void m_243053_(Component message) {
		// Dropped when silent here; the game sends it regardless, to the player if there is one,
		// else to the source.
		if (!silent) source.m_213846_(message);
	}

	public void m_288197_(Supplier<Component> message, boolean allowLogging) {
		// allowLogging is ignored here; the game, when it is set, also relays the message to
		// operators.
		if (source.m_6999_() && !silent) source.m_213846_(message.get());
	}

	public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
		m_288197_(message, allowLogging);
	}

	public void m_81352_(Component message) {
		if (source.m_7028_() && !silent) source.m_213846_(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
	}

	public void sendFailure(Component message) {
		m_81352_(message);
	}

	@Override
	public Collection<String> m_5982_() {
		return java.util.Arrays.asList(server.m_6846_().m_11291_());
	}
}
