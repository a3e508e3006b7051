// Stand-in for GeckoLib: head and pose data of an entity for its animation state.
package software.bernie.geckolib.model.data;

public record EntityModelData(boolean isSitting, boolean isChild, float netHeadYaw, float headPitch) {
}
