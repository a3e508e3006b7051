// Stand-in for GeckoLib: turns a geometry tree into a baked model.
package software.bernie.geckolib.loading.object;

import java.util.ArrayList;

import software.bernie.geckolib.cache.object.BakedGeoModel;

public interface BakedModelFactory {
	BakedModelFactory DEFAULT_FACTORY = geometryTree -> new BakedGeoModel(new ArrayList<>(), geometryTree.properties());

	BakedGeoModel constructGeoModel(GeometryTree geometryTree);
}
