// Stand-in for Forge: the environment the loader runs in (this host is a dedicated server).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {

	public static Dist dist = Dist.DEDICATED_SERVER;

	public static boolean production = false;

	private FMLEnvironment() {
	}
}
