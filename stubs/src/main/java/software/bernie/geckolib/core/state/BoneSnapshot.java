// Stand-in for GeckoLib: a copy of one bone's rotation, offset and scale.
package software.bernie.geckolib.core.state;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

/**
 * Holds only the nine transform values; GeckoLib's snapshot also tracks which animations are in
 * progress and their reset ticks, which this stub lacks.
 */
public class BoneSnapshot {
	private final CoreGeoBone bone;
	private float scaleX;
	private float scaleY;
	private float scaleZ;
	private float offsetPosX;
	private float offsetPosY;
	private float offsetPosZ;
	private float rotX;
	private float rotY;
	private float rotZ;

	public BoneSnapshot(CoreGeoBone bone) {
		this.bone = bone;
		this.rotX = bone.getRotX();
		this.rotY = bone.getRotY();
		this.rotZ = bone.getRotZ();
		this.offsetPosX = bone.getPosX();
		this.offsetPosY = bone.getPosY();
		this.offsetPosZ = bone.getPosZ();
		this.scaleX = bone.getScaleX();
		this.scaleY = bone.getScaleY();
		this.scaleZ = bone.getScaleZ();
	}

	private BoneSnapshot(BoneSnapshot other) {
		this.bone = other.bone;
		this.scaleX = other.scaleX;
		this.scaleY = other.scaleY;
		this.scaleZ = other.scaleZ;
		this.offsetPosX = other.offsetPosX;
		this.offsetPosY = other.offsetPosY;
		this.offsetPosZ = other.offsetPosZ;
		this.rotX = other.rotX;
		this.rotY = other.rotY;
		this.rotZ = other.rotZ;
	}

	public static BoneSnapshot copy(BoneSnapshot snapshot) {
		return new BoneSnapshot(snapshot);
	}

	public CoreGeoBone getBone() {
		return bone;
	}

	public float getScaleX() {
		return scaleX;
	}

	public float getScaleY() {
		return scaleY;
	}

	public float getScaleZ() {
		return scaleZ;
	}

	public float getOffsetX() {
		return offsetPosX;
	}

	public float getOffsetY() {
		return offsetPosY;
	}

	public float getOffsetZ() {
		return offsetPosZ;
	}

	public float getRotX() {
		return rotX;
	}

	public float getRotY() {
		return rotY;
	}

	public float getRotZ() {
		return rotZ;
	}

	public void updateScale(float scaleX, float scaleY, float scaleZ) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.scaleZ = scaleZ;
	}

	public void updateOffset(float offsetX, float offsetY, float offsetZ) {
		this.offsetPosX = offsetX;
		this.offsetPosY = offsetY;
		this.offsetPosZ = offsetZ;
	}

	public void updateRotation(float rotX, float rotY, float rotZ) {
		this.rotX = rotX;
		this.rotY = rotY;
		this.rotZ = rotZ;
	}
}
