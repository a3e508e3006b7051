// Stand-in for Forge's permissions: the permission value types.
package net.minecraftforge.server.permission.nodes;

public final class PermissionTypes {

	public static final PermissionType<Boolean> BOOLEAN = new PermissionType<>(Boolean.class, "boolean");
	public static final PermissionType<String> STRING = new PermissionType<>(String.class, "string");

	private PermissionTypes() {
	}
}
