// Stand-in for Forge's permissions: extra context passed along with a permission query.
package net.minecraftforge.server.permission.nodes;

public class PermissionDynamicContext<T> {

	private final T value;

	public PermissionDynamicContext(T value) {
		this.value = value;
	}
}
