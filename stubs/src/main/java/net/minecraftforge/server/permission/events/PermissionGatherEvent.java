// Stand-in for Forge's permissions: fired so that mods name their permission nodes.
package net.minecraftforge.server.permission.events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.server.permission.nodes.PermissionNode;

public class PermissionGatherEvent extends Event {

	public static class Nodes extends PermissionGatherEvent {

		private final List<PermissionNode<?>> nodes = new ArrayList<>();

		/**
		 * Keeps duplicates, where Forge's event throws on a repeated node.
		 */
		public void addNodes(PermissionNode<?>... nodes) {
			Collections.addAll(this.nodes, nodes);
		}

		public List<PermissionNode<?>> getNodes() {
			return Collections.unmodifiableList(nodes);
		}
	}
}
