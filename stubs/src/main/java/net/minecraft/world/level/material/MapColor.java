// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.material;

/** Map colours, numbered in order; nothing is drawn, so each is only an id. */
public class MapColor {
	private static int next = 1;

	public static final MapColor f_283808_ = new MapColor(0);
	public static final MapColor f_283750_ = new MapColor(next++);
	public static final MapColor f_283757_ = new MapColor(next++);
	public static final MapColor f_283761_ = new MapColor(next++);
	public static final MapColor f_283765_ = new MapColor(next++);
	public static final MapColor f_283772_ = new MapColor(next++);
	public static final MapColor f_283798_ = new MapColor(next++);
	public static final MapColor f_283818_ = new MapColor(next++);
	public static final MapColor f_283820_ = new MapColor(next++);
	public static final MapColor f_283824_ = new MapColor(next++);
	public static final MapColor f_283825_ = new MapColor(next++);
	public static final MapColor f_283832_ = new MapColor(next++);
	public static final MapColor f_283843_ = new MapColor(next++);
	public static final MapColor f_283861_ = new MapColor(next++);
	public static final MapColor f_283875_ = new MapColor(next++);
	public static final MapColor f_283889_ = new MapColor(next++);
	public static final MapColor f_283906_ = new MapColor(next++);
	public static final MapColor f_283913_ = new MapColor(next++);
	public static final MapColor f_283927_ = new MapColor(next++);
	public static final MapColor f_283942_ = new MapColor(next++);
	public static final MapColor f_283947_ = new MapColor(next++);

	public final int f_283871_;
	/** f_283871_ under its readable name. */
	public final int col;

	/**
	 * The id is ignored, so every colour ends with 0 in both fields, whereas Minecraft gives each
	 * colour its own RGB value.
	 */
	private MapColor(int id) {
		this.f_283871_ = 0;
		this.col = f_283871_;
	}
}
