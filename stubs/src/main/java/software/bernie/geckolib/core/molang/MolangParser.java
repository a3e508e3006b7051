// Stand-in for GeckoLib: the Molang variables animations read (no expression parsing).
package software.bernie.geckolib.core.molang;

import java.util.HashMap;
import java.util.Map;
import java.util.function.DoubleSupplier;

public class MolangParser {
	private static Map<String, LazyVariable> VARIABLES = new HashMap<>();
	public static final MolangParser INSTANCE = new MolangParser();

	protected MolangParser() {
	}

	public LazyVariable getVariable(String name) {
		return VARIABLES.computeIfAbsent(name, key -> new LazyVariable(key, 0));
	}

	public void setValue(String name, DoubleSupplier value) {
		getVariable(name).set(value);
	}
}
