// Stand-in for Forge's permissions: the permission value types.
package net.minecraftforge.server.permission.nodes;

public final class PermissionTypes {

	public static final PermissionType<Boolean> BOOLEAN = new PermissionType<>(Boolean.class, "boolean");

	private PermissionTypes() {
	}
}
