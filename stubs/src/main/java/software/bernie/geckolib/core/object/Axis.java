// Stand-in for GeckoLib: the three model axes.
package software.bernie.geckolib.core.object;

public enum Axis {
	X,
	Y,
	Z
}
