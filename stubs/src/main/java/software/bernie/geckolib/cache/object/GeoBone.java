// Stand-in for GeckoLib: a model bone keeping its transforms, visibility, cubes and children.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector4f;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.state.BoneSnapshot;

public class GeoBone implements CoreGeoBone {
	private final GeoBone parent;
	private final String name;
	private final List<GeoBone> children = new ArrayList<>();
	private final List<GeoCube> cubes = new ArrayList<>();
	private final Boolean mirror;
	private final Double inflate;
	private final Boolean dontRender;
	private final Boolean reset;

	private BoneSnapshot initialSnapshot;
	private boolean hidden;
	private boolean childrenHidden;

	private float scaleX = 1;
	private float scaleY = 1;
	private float scaleZ = 1;
	private float positionX;
	private float positionY;
	private float positionZ;
	private float pivotX;
	private float pivotY;
	private float pivotZ;
	private float rotX;
	private float rotY;
	private float rotZ;

	private boolean positionChanged;
	private boolean rotationChanged;
	private boolean scaleChanged;

	private boolean trackingMatrices;
	private final Matrix4f modelSpaceMatrix = new Matrix4f();
	private final Matrix4f localSpaceMatrix = new Matrix4f();
	private final Matrix4f worldSpaceMatrix = new Matrix4f();
	private final Matrix3f worldSpaceNormal = new Matrix3f();

	public GeoBone(GeoBone parent, String name, Boolean mirror, Double inflate, Boolean dontRender, Boolean reset) {
		this.parent = parent;
		this.name = name;
		this.mirror = mirror;
		this.inflate = inflate;
		this.dontRender = dontRender;
		this.reset = reset;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public GeoBone getParent() {
		return parent;
	}

	@Override
	public float getRotX() {
		return rotX;
	}

	@Override
	public float getRotY() {
		return rotY;
	}

	@Override
	public float getRotZ() {
		return rotZ;
	}

	@Override
	public float getPosX() {
		return positionX;
	}

	@Override
	public float getPosY() {
		return positionY;
	}

	@Override
	public float getPosZ() {
		return positionZ;
	}

	@Override
	public float getScaleX() {
		return scaleX;
	}

	@Override
	public float getScaleY() {
		return scaleY;
	}

	@Override
	public float getScaleZ() {
		return scaleZ;
	}

	@Override
	public void setRotX(float value) {
		this.rotX = value;
		markRotationAsChanged();
	}

	@Override
	public void setRotY(float value) {
		this.rotY = value;
		markRotationAsChanged();
	}

	@Override
	public void setRotZ(float value) {
		this.rotZ = value;
		markRotationAsChanged();
	}

	@Override
	public void setPosX(float value) {
		this.positionX = value;
		markPositionAsChanged();
	}

	@Override
	public void setPosY(float value) {
		this.positionY = value;
		markPositionAsChanged();
	}

	@Override
	public void setPosZ(float value) {
		this.positionZ = value;
		markPositionAsChanged();
	}

	@Override
	public void setScaleX(float value) {
		this.scaleX = value;
		markScaleAsChanged();
	}

	@Override
	public void setScaleY(float value) {
		this.scaleY = value;
		markScaleAsChanged();
	}

	@Override
	public void setScaleZ(float value) {
		this.scaleZ = value;
		markScaleAsChanged();
	}

	@Override
	public boolean isHidden() {
		return hidden;
	}

	@Override
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
		setChildrenHidden(hidden);
	}

	@Override
	public void setChildrenHidden(boolean hideChildren) {
		this.childrenHidden = hideChildren;
	}

	@Override
	public boolean isHidingChildren() {
		return childrenHidden;
	}

	@Override
	public void setPivotX(float value) {
		this.pivotX = value;
	}

	@Override
	public void setPivotY(float value) {
		this.pivotY = value;
	}

	@Override
	public void setPivotZ(float value) {
		this.pivotZ = value;
	}

	@Override
	public float getPivotX() {
		return pivotX;
	}

	@Override
	public float getPivotY() {
		return pivotY;
	}

	@Override
	public float getPivotZ() {
		return pivotZ;
	}

	@Override
	public void markScaleAsChanged() {
		this.scaleChanged = true;
	}

	@Override
	public void markRotationAsChanged() {
		this.rotationChanged = true;
	}

	@Override
	public void markPositionAsChanged() {
		this.positionChanged = true;
	}

	@Override
	public boolean hasScaleChanged() {
		return scaleChanged;
	}

	@Override
	public boolean hasRotationChanged() {
		return rotationChanged;
	}

	@Override
	public boolean hasPositionChanged() {
		return positionChanged;
	}

	@Override
	public void resetStateChanges() {
		this.scaleChanged = false;
		this.rotationChanged = false;
		this.positionChanged = false;
	}

	@Override
	public void saveInitialSnapshot() {
		if (initialSnapshot == null) {
			initialSnapshot = new BoneSnapshot(this);
		}
	}

	@Override
	public BoneSnapshot getInitialSnapshot() {
		return initialSnapshot;
	}

	@Override
	public List<GeoBone> getChildBones() {
		return children;
	}

	public List<GeoCube> getCubes() {
		return cubes;
	}

	public Boolean getMirror() {
		return mirror;
	}

	public Double getInflate() {
		return inflate;
	}

	public Boolean shouldNeverRender() {
		return dontRender;
	}

	public Boolean getReset() {
		return reset;
	}

	public boolean isTrackingMatrices() {
		return trackingMatrices;
	}

	public void setTrackingMatrices(boolean trackingMatrices) {
		this.trackingMatrices = trackingMatrices;
	}

	public Matrix4f getModelSpaceMatrix() {
		return modelSpaceMatrix;
	}

	public void setModelSpaceMatrix(Matrix4f matrix) {
		this.modelSpaceMatrix.set(matrix);
	}

	public Matrix4f getLocalSpaceMatrix() {
		return localSpaceMatrix;
	}

	public void setLocalSpaceMatrix(Matrix4f matrix) {
		this.localSpaceMatrix.set(matrix);
	}

	public Matrix4f getWorldSpaceMatrix() {
		return worldSpaceMatrix;
	}

	public void setWorldSpaceMatrix(Matrix4f matrix) {
		this.worldSpaceMatrix.set(matrix);
	}

	public Matrix3f getWorldSpaceNormal() {
		return worldSpaceNormal;
	}

	public void setWorldSpaceNormal(Matrix3f matrix) {
		this.worldSpaceNormal.set(matrix);
	}

	public Vector3d getWorldPosition() {
		Vector4f position = getWorldSpaceMatrix().transform(new Vector4f(0, 0, 0, 1));
		return new Vector3d(position.x(), position.y(), position.z());
	}

	/**
	 * Equality here is identity, so two bones match only when they are the same object; GeckoLib
	 * instead compares hash codes built from the name, the parent's name and the counts of cubes
	 * and children, so separately built bones of the same shape are equal there.
	 */
	@Override
	public boolean equals(Object obj) {
		return this == obj;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(this);
	}
}
