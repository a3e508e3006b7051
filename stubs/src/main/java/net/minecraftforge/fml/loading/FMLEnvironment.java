// Stand-in for Forge: the environment the loader runs in (a dedicated server, or a client when the host starts one).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {

	public static Dist dist = Dist.DEDICATED_SERVER;

	/** Whether the game runs as released (not from a development workspace): the host sets it when a user starts it. */
	public static boolean production = false;

	private FMLEnvironment() {
	}
}
