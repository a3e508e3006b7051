package com.dragonminez.common.hair;

import net.minecraft.nbt.CompoundTag;

/**
 * One strand of a custom hair: a chain of {@link #getLength()} cubes rooted on a face of the head.
 * The root is turned by the rotations, each cube is {@code cubeWidth x cubeHeight x cubeDepth}
 * pixels stretched by the scales and by {@code lengthScale} along the strand, and every joint bends
 * by the curves. A strand of length 0 is an empty slot. Its colour, when it has one of its own, is
 * a "#RRGGBB" hex colour; otherwise the hair's colour is used.
 *
 * <p>Saved as a tag with the keys i (id), l (length), ls (length scale), rx/ry/rz (rotation),
 * sx/sy/sz (scale), cw/ch/cd (cube size), cx/cy/cz (curve) and c (colour, only when set).</p>
 */
public class HairStrand {
	private int id;
	private int length;
	private float lengthScale = 1.0F;
	private float rotationX;
	private float rotationY;
	private float rotationZ;
	private float scaleX = 1.0F;
	private float scaleY = 1.0F;
	private float scaleZ = 1.0F;
	private float cubeWidth = 1.0F;
	private float cubeHeight = 1.0F;
	private float cubeDepth = 1.0F;
	private float curveX;
	private float curveY;
	private float curveZ;
	private String color;

	public HairStrand() {
	}

	public HairStrand(int id) {
		this.id = id;
	}

	/** Whether the text is a "#RRGGBB" colour (any case). */
	public static boolean isHexColor(String color) {
		return color != null && color.matches("#[0-9a-fA-F]{6}");
	}

	public int getId() { return id; }
	/** Number of cubes in the chain; 0 for an empty slot. */
	public int getLength() { return length; }
	public void setLength(int length) { this.length = Math.max(0, length); }
	public float getLengthScale() { return lengthScale; }
	public void setLengthScale(float lengthScale) { this.lengthScale = lengthScale; }
	public float getRotationX() { return rotationX; }
	public float getRotationY() { return rotationY; }
	public float getRotationZ() { return rotationZ; }
	public void setRotation(float x, float y, float z) { rotationX = x; rotationY = y; rotationZ = z; }
	public float getScaleX() { return scaleX; }
	public float getScaleY() { return scaleY; }
	public float getScaleZ() { return scaleZ; }
	public float getCubeWidth() { return cubeWidth; }
	public float getCubeHeight() { return cubeHeight; }
	public float getCubeDepth() { return cubeDepth; }
	public void setCubeSize(float width, float height, float depth) { cubeWidth = width; cubeHeight = height; cubeDepth = depth; }
	public float getCurveX() { return curveX; }
	public float getCurveY() { return curveY; }
	public float getCurveZ() { return curveZ; }
	public void setCurve(float x, float y, float z) { curveX = x; curveY = y; curveZ = z; }

	/** The strand's own colour, or null when it takes the hair's colour. */
	public String getColor() { return color; }

	/** Sets the strand's own colour; anything that is not a hex colour clears it. */
	public void setColor(String color) { this.color = isHexColor(color) ? color : null; }

	public boolean hasCustomColor() { return color != null; }

	/** A strand is drawn only when it has at least one cube. */
	public boolean isVisible() { return length > 0; }

	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.m_128405_("i", id);
		tag.m_128405_("l", length);
		tag.m_128350_("ls", lengthScale);
		tag.m_128350_("rx", rotationX);
		tag.m_128350_("ry", rotationY);
		tag.m_128350_("rz", rotationZ);
		tag.m_128350_("sx", scaleX);
		tag.m_128350_("sy", scaleY);
		tag.m_128350_("sz", scaleZ);
		tag.m_128350_("cw", cubeWidth);
		tag.m_128350_("ch", cubeHeight);
		tag.m_128350_("cd", cubeDepth);
		tag.m_128350_("cx", curveX);
		tag.m_128350_("cy", curveY);
		tag.m_128350_("cz", curveZ);
		if (color != null) tag.m_128359_("c", color);
		return tag;
	}

	/** Reads a saved strand; absent keys keep their current values, and "c" absent clears the colour. */
	public void load(CompoundTag tag) {
		if (tag == null) return;
		if (tag.m_128441_("i")) id = tag.m_128451_("i");
		if (tag.m_128441_("l")) setLength(tag.m_128451_("l"));
		if (tag.m_128441_("ls")) lengthScale = tag.m_128457_("ls");
		if (tag.m_128441_("rx")) rotationX = tag.m_128457_("rx");
		if (tag.m_128441_("ry")) rotationY = tag.m_128457_("ry");
		if (tag.m_128441_("rz")) rotationZ = tag.m_128457_("rz");
		if (tag.m_128441_("sx")) scaleX = tag.m_128457_("sx");
		if (tag.m_128441_("sy")) scaleY = tag.m_128457_("sy");
		if (tag.m_128441_("sz")) scaleZ = tag.m_128457_("sz");
		if (tag.m_128441_("cw")) cubeWidth = tag.m_128457_("cw");
		if (tag.m_128441_("ch")) cubeHeight = tag.m_128457_("ch");
		if (tag.m_128441_("cd")) cubeDepth = tag.m_128457_("cd");
		if (tag.m_128441_("cx")) curveX = tag.m_128457_("cx");
		if (tag.m_128441_("cy")) curveY = tag.m_128457_("cy");
		if (tag.m_128441_("cz")) curveZ = tag.m_128457_("cz");
		setColor(tag.m_128441_("c") ? tag.m_128461_("c") : null);
	}

	public HairStrand copy() {
		HairStrand copy = new HairStrand();
		copy.load(save());
		return copy;
	}
}
