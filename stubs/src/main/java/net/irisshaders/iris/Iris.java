// Stand-in for Iris/Oculus (not installed here): no shader pack is in use.
package net.irisshaders.iris;

import net.irisshaders.iris.pipeline.VanillaRenderingPipeline;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;

public class Iris {
	/** The name of the shader pack in use; null, as none is. */
	public static String getCurrentPackName() {
		return null;
	}

	/** The pipeline for a dimension: the vanilla one, as no shader pack is in use. */
	private static WorldRenderingPipeline createPipeline(NamespacedId dimensionId) {
		return new VanillaRenderingPipeline();
	}
}
