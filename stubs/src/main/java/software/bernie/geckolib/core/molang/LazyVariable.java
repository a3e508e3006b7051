// Stand-in for GeckoLib: a named Molang variable read on demand.
package software.bernie.geckolib.core.molang;

import com.eliotlash.mclib.math.IValue;

import java.util.function.DoubleSupplier;

public class LazyVariable implements IValue {
	private final String name;
	private DoubleSupplier valueSupplier;

	public LazyVariable(String name, double value) {
		this(name, () -> value);
	}

	public LazyVariable(String name, DoubleSupplier valueSupplier) {
		this.name = name;
		this.valueSupplier = valueSupplier;
	}

	public String getName() {
		return name;
	}

	public void set(DoubleSupplier valueSupplier) {
		this.valueSupplier = valueSupplier;
	}

	@Override
	public double get() {
		return valueSupplier.getAsDouble();
	}
}
