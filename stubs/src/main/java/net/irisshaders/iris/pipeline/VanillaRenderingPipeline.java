// Stand-in for Iris/Oculus (not installed here): the pipeline without a shader pack.
package net.irisshaders.iris.pipeline;

public class VanillaRenderingPipeline implements WorldRenderingPipeline {
}
