// Stand-in for GeckoLib's math library (mclib): a fixed value.
package com.eliotlash.mclib.math;

public class Constant implements IValue {
	private double value;

	public Constant(double value) {
		this.value = value;
	}

	@Override
	public double get() {
		return value;
	}
}
