// Stand-in for GeckoLib: the bone tree of a raw model, ready to bake (bones are not read here).
package software.bernie.geckolib.loading.object;

import software.bernie.geckolib.loading.json.raw.Model;
import software.bernie.geckolib.loading.json.raw.ModelProperties;

public record GeometryTree(ModelProperties properties) {
	public static GeometryTree fromModel(Model model) {
		return new GeometryTree(new ModelProperties("geometry.unknown", 64.0, 64.0));
	}
}
