// Stand-in for Forge's permissions: a named permission with its type and its default resolver.
package net.minecraftforge.server.permission.nodes;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class PermissionNode<T> {

	private final String nodeName;
	private final PermissionType<T> type;
	private final PermissionResolver<T> defaultResolver;

	/**
	 * Takes no dynamic context keys, which Forge's constructor accepts as trailing arguments.
	 */
	public PermissionNode(String modID, String nodeName, PermissionType<T> type, PermissionResolver<T> defaultResolver) {
		this.nodeName = modID + "." + nodeName;
		this.type = type;
		this.defaultResolver = defaultResolver;
	}

	public String getNodeName() {
		return nodeName;
	}

	public PermissionType<T> getType() {
		return type;
	}

	public PermissionResolver<T> getDefaultResolver() {
		return defaultResolver;
	}

	@FunctionalInterface
	public interface PermissionResolver<T> {

		T resolve(ServerPlayer player, UUID playerUUID, PermissionDynamicContext<?>... context);
	}
}
