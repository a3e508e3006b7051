// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public class GsonHelper {
	private GsonHelper() {
	}

	public static JsonObject m_13918_(JsonElement element, String name) {
		if (element != null && element.isJsonObject()) return element.getAsJsonObject();
		throw new JsonSyntaxException("Expected " + name + " to be a JsonObject, was " + (element == null ? "null" : element.toString()));
	}

	/**
	 * A member that is present but not a number, JSON null included, gives the fallback in this
	 * stub, unlike the game, which throws JsonSyntaxException; the float and double readers below
	 * do the same.
	 */
	public static int m_13824_(JsonObject object, String name, int fallback) {
		JsonElement e = object.get(name);
		return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsInt() : fallback;
	}

	public static float m_13820_(JsonObject object, String name, float fallback) {
		JsonElement e = object.get(name);
		return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsFloat() : fallback;
	}

	public static double m_144742_(JsonObject object, String name, double fallback) {
		JsonElement e = object.get(name);
		return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsDouble() : fallback;
	}

}
