/*
 * Holds one segment's extra turn, width and depth scales and optional colour, and saves or
 * restores them as a tag; copy builds the new override through a save and load round trip.
 */
package com.dragonminez.champions.cabelov2.modelo;

import net.minecraft.nbt.CompoundTag;

/** Changes to one segment of a strand: extra rotation, thickness scales and its own colour. */
public class HairSegmentOverride {
	private float rotationX;
	private float rotationY;
	private float rotationZ;
	/**
	 * Scales start at 1 so a fresh override leaves the thickness unchanged.
	 */
	private float widthScale = 1f;
	private float depthScale = 1f;
	private String color;

	public float getRotationX() { return rotationX; }
	public float getRotationY() { return rotationY; }
	public float getRotationZ() { return rotationZ; }
	public void setRotation(float x, float y, float z) { rotationX = x; rotationY = y; rotationZ = z; }
	public float getWidthScale() { return widthScale; }
	public void setWidthScale(float widthScale) { this.widthScale = widthScale; }
	public float getDepthScale() { return depthScale; }
	public void setDepthScale(float depthScale) { this.depthScale = depthScale; }
	public String getColor() { return color; }
	/**
	 * A colour is kept only when HairColors.parse gives a non-negative result; anything else, null
	 * included, becomes null.
	 */
	public void setColor(String color) { this.color = HairColors.parse(color) >= 0 ? color : null; }

	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.m_128350_("rx", rotationX);
		tag.m_128350_("ry", rotationY);
		tag.m_128350_("rz", rotationZ);
		tag.m_128350_("ws", widthScale);
		tag.m_128350_("ds", depthScale);
		// A null colour writes no key, which load reads back as null.
		if (color != null) tag.m_128359_("c", color);
		return tag;
	}

	public void load(CompoundTag tag) {
		rotationX = tag.m_128457_("rx");
		rotationY = tag.m_128457_("ry");
		rotationZ = tag.m_128457_("rz");
		// Missing scale keys fall back to 1 rather than 0, so tags saved without them keep the
		// thickness.
		widthScale = tag.m_128441_("ws") ? tag.m_128457_("ws") : 1f;
		depthScale = tag.m_128441_("ds") ? tag.m_128457_("ds") : 1f;
		setColor(tag.m_128441_("c") ? tag.m_128461_("c") : null);
	}

	public HairSegmentOverride copy() {
		HairSegmentOverride o = new HairSegmentOverride();
		o.load(save());
		return o;
	}
}
