// Stand-in for GeckoLib: the Gson instance model files are read with.
package software.bernie.geckolib.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class JsonUtil {
	public static final Gson GEO_GSON = new GsonBuilder().setLenient().create();

	private JsonUtil() {
	}
}
