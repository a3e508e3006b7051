// Stand-in for Forge's loader: access to the loading mod list.
package net.minecraftforge.fml.loading;

public class FMLLoader {

	private static final LoadingModList LOADING_MOD_LIST = new LoadingModList();

	private FMLLoader() {
	}

	public static LoadingModList getLoadingModList() {
		return LOADING_MOD_LIST;
	}
}
