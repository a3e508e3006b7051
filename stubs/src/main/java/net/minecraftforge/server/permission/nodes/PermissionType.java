// Stand-in for Forge's permissions: the value type of a permission node.
package net.minecraftforge.server.permission.nodes;

public final class PermissionType<T> {

	private final Class<T> typeToken;
	private final String typeName;

	PermissionType(Class<T> typeToken, String typeName) {
		this.typeToken = typeToken;
		this.typeName = typeName;
	}
}
