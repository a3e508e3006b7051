// Stand-in for GeckoLib: a packed ARGB colour.
package software.bernie.geckolib.core.object;

public record Color(int argbInt) {
	public static final Color WHITE = ofARGB(255, 255, 255, 255);

	public static Color ofARGB(int alpha, int red, int green, int blue) {
		return new Color((alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF);
	}

	public static Color ofRGBA(int red, int green, int blue, int alpha) {
		return ofARGB(alpha, red, green, blue);
	}

	public static Color ofRGBA(float red, float green, float blue, float alpha) {
		return ofRGBA((int) (red * 255 + 0.5f), (int) (green * 255 + 0.5f), (int) (blue * 255 + 0.5f),
				(int) (alpha * 255 + 0.5f));
	}
}
