// Stand-in for GeckoLib's math library (mclib): a value read on demand.
package com.eliotlash.mclib.math;

public interface IValue {
	double get();
}
