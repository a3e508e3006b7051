// Stand-in for GeckoLib: the description block of a model file (texture size and the like).
package software.bernie.geckolib.loading.json.raw;

public record ModelProperties(String identifier, Double textureWidth, Double textureHeight) {
}
