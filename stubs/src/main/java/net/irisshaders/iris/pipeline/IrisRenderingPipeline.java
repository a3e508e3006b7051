// Stand-in for Iris/Oculus (not installed here): the pipeline of a shader pack (a mixin target; never created here).
package net.irisshaders.iris.pipeline;

import java.util.Set;

import net.irisshaders.iris.targets.RenderTargets;

public class IrisRenderingPipeline implements WorldRenderingPipeline {
	private final Set<Integer> flippedAfterTranslucent = Set.of();

	public Set<Integer> getFlippedAfterTranslucent() {
		return flippedAfterTranslucent;
	}

	public void beginLevelRendering() {
	}

	public void beginTranslucents() {
	}
}
