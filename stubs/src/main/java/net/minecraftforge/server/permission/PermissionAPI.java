// Stand-in for Forge's permissions: the registered nodes and the active handler, which answers with each node's
// default resolver. The host gathers the nodes when the server starts.
package net.minecraftforge.server.permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.server.permission.events.PermissionGatherEvent;
import net.minecraftforge.server.permission.nodes.PermissionDynamicContext;
import net.minecraftforge.server.permission.nodes.PermissionNode;

public final class PermissionAPI {

	private static volatile List<PermissionNode<?>> registered;

	private PermissionAPI() {
	}

	/** The active handler's name; this host's handler resolves each node by its default resolver. */
	public static ResourceLocation getActivePermissionHandler() {
		return registered == null ? null : new ResourceLocation("forge", "default_handler");
	}

	public static Collection<PermissionNode<?>> getRegisteredNodes() {
		List<PermissionNode<?>> nodes = registered;
		return nodes == null ? List.of() : nodes;
	}

	public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
		if (!getRegisteredNodes().contains(node)) {
			throw new IllegalStateException("Permission node " + node.getNodeName() + " is not registered");
		}
		return node.getDefaultResolver().resolve(player, player.m_20148_(), context);
	}

	/** Host side: asks the mods for their nodes (PermissionGatherEvent.Nodes) and activates the default handler. */
	public static void initializePermissionAPI() {
		PermissionGatherEvent.Nodes event = new PermissionGatherEvent.Nodes();
		MinecraftForge.EVENT_BUS.post(event);
		registered = Collections.unmodifiableList(new ArrayList<>(event.getNodes()));
	}
}
