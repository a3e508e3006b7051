// Stand-in for Iris/Oculus (not installed here): how the world is drawn.
package net.irisshaders.iris.pipeline;

public interface WorldRenderingPipeline {
}
