// Stand-in for GeckoLib: plain state, no rendering.
package software.bernie.geckolib;

public class GeckoLib {
	public static final String MOD_ID = "geckolib";
	/** Set once the library is set going; until then model lookups go straight to the model. */
	public static volatile boolean hasInitialized;

}
