package com.dragonminez.champions.cabelov2.modelo;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * One strand of a V2 hair: a chain of {@link #getSegments()} segments, {@link #getLength()} pixels
 * long in all, rooted at its slot's base position moved by the offset. The root is turned by the
 * rotation (degrees), the chain bends by the bend angles (degrees, spread over its joints) and
 * twists along its axis. Width and depth are the root's thickness in pixels; the taper thins it
 * towards the tip. Colours are "#RRGGBB" (null: the hair's colour); a tip colour blends towards
 * the tip. Segments may carry overrides.
 */
public class HairStrand {
	private float offsetX;
	private float offsetY;
	private float offsetZ;
	private float rotationX;
	private float rotationY;
	private float rotationZ;
	private float length;
	private float lengthRatio = 1f;
	private int segments;
	private float width = 2f;
	private float depth = 2f;
	private float taper;
	private float taperCurve = 1f;
	private float twist;
	private float bendX;
	private float bendY;
	private float bendZ;
	private String color;
	private String tipColor;
	private HairJointStyle jointStyle = HairJointStyle.BLOCKS;
	private final Map<Integer, HairSegmentOverride> overrides = new TreeMap<>();
	private int id;

	public HairStrand() {
	}

	public HairStrand(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/** Whether the text is a "#RRGGBB" colour (any case). */
	public static boolean isHexColor(String color) {
		return color != null && color.matches("#[0-9a-fA-F]{6}");
	}

	public float getOffsetX() { return offsetX; }
	public float getOffsetY() { return offsetY; }
	public float getOffsetZ() { return offsetZ; }
	public void setOffset(float x, float y, float z) { offsetX = x; offsetY = y; offsetZ = z; }
	public float getRotationX() { return rotationX; }
	public float getRotationY() { return rotationY; }
	public float getRotationZ() { return rotationZ; }
	public void setRotation(float x, float y, float z) { rotationX = x; rotationY = y; rotationZ = z; }
	/** Length of the whole strand in pixels. */
	public float getLength() { return length; }
	public void setLength(float length) { this.length = Math.max(0f, length); }
	/** How each segment's length compares to the one before it (1: all equal). */
	public float getLengthRatio() { return lengthRatio; }
	public void setLengthRatio(float lengthRatio) { this.lengthRatio = lengthRatio > 0f ? lengthRatio : 1f; }
	public int getSegments() { return segments; }
	public void setSegments(int segments) { this.segments = Math.max(0, segments); }
	public float getWidth() { return width; }
	public void setWidth(float width) { this.width = width; }
	public float getDepth() { return depth; }
	public void setDepth(float depth) { this.depth = depth; }
	/** How much thinner the tip is than the root, 0 (not at all) to 1 (to a point). */
	public float getTaper() { return taper; }
	public void setTaper(float taper) { this.taper = taper; }
	public float getTaperCurve() { return taperCurve; }
	public void setTaperCurve(float taperCurve) { this.taperCurve = taperCurve; }
	public float getTwist() { return twist; }
	public void setTwist(float twist) { this.twist = twist; }
	public float getBendX() { return bendX; }
	public float getBendY() { return bendY; }
	public float getBendZ() { return bendZ; }
	public void setBend(float x, float y, float z) { bendX = x; bendY = y; bendZ = z; }
	public String getColor() { return color; }
	public void setColor(String color) { this.color = isHexColor(color) ? color : null; }
	public String getTipColor() { return tipColor; }
	public void setTipColor(String tipColor) { this.tipColor = isHexColor(tipColor) ? tipColor : null; }
	public HairJointStyle getJointStyle() { return jointStyle; }
	public void setJointStyle(HairJointStyle jointStyle) { this.jointStyle = jointStyle != null ? jointStyle : HairJointStyle.BLOCKS; }

	/** The override of segment {@code index}, or null. */
	public HairSegmentOverride getOverride(int index) {
		return overrides.get(index);
	}

	public HairSegmentOverride getOrCreateOverride(int index) {
		return overrides.computeIfAbsent(index, k -> new HairSegmentOverride());
	}

	/** A strand is drawn only when it has segments and length. */
	public boolean isVisible() {
		return segments > 0 && length > 0f;
	}

	/** Mirrors the strand left to right: X offset, Y and Z turns, Y and Z bends and the twist change sign. */
	public void mirror() {
		offsetX = -offsetX;
		rotationY = -rotationY;
		rotationZ = -rotationZ;
		bendY = -bendY;
		bendZ = -bendZ;
		twist = -twist;
		for (HairSegmentOverride o : overrides.values())
			o.setRotation(o.getRotationX(), -o.getRotationY(), -o.getRotationZ());
	}

	public void copyFrom(HairStrand other) {
		if (other == null || other == this) return;
		load(other.save());
	}

	public HairStrand copy() {
		HairStrand copy = new HairStrand();
		copy.copyFrom(this);
		return copy;
	}

	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.m_128350_("ox", offsetX);
		tag.m_128350_("oy", offsetY);
		tag.m_128350_("oz", offsetZ);
		tag.m_128350_("rx", rotationX);
		tag.m_128350_("ry", rotationY);
		tag.m_128350_("rz", rotationZ);
		tag.m_128350_("len", length);
		tag.m_128350_("lr", lengthRatio);
		tag.m_128405_("seg", segments);
		tag.m_128350_("w", width);
		tag.m_128350_("d", depth);
		tag.m_128350_("tp", taper);
		tag.m_128350_("tc", taperCurve);
		tag.m_128350_("tw", twist);
		tag.m_128350_("bx", bendX);
		tag.m_128350_("by", bendY);
		tag.m_128350_("bz", bendZ);
		if (color != null) tag.m_128359_("c", color);
		if (tipColor != null) tag.m_128359_("tc2", tipColor);
		tag.m_128359_("j", jointStyle.name());
		if (!overrides.isEmpty()) {
			ListTag list = new ListTag();
			for (Map.Entry<Integer, HairSegmentOverride> e : overrides.entrySet()) {
				CompoundTag o = e.getValue().save();
				o.m_128405_("k", e.getKey());
				list.add(o);
			}
			tag.m_128365_("ov", list);
		}
		return tag;
	}

	public void load(CompoundTag tag) {
		if (tag == null) return;
		offsetX = tag.m_128457_("ox");
		offsetY = tag.m_128457_("oy");
		offsetZ = tag.m_128457_("oz");
		rotationX = tag.m_128457_("rx");
		rotationY = tag.m_128457_("ry");
		rotationZ = tag.m_128457_("rz");
		setLength(tag.m_128457_("len"));
		setLengthRatio(tag.m_128441_("lr") ? tag.m_128457_("lr") : 1f);
		setSegments(tag.m_128451_("seg"));
		width = tag.m_128441_("w") ? tag.m_128457_("w") : 2f;
		depth = tag.m_128441_("d") ? tag.m_128457_("d") : 2f;
		taper = tag.m_128457_("tp");
		taperCurve = tag.m_128441_("tc") ? tag.m_128457_("tc") : 1f;
		twist = tag.m_128457_("tw");
		bendX = tag.m_128457_("bx");
		bendY = tag.m_128457_("by");
		bendZ = tag.m_128457_("bz");
		setColor(tag.m_128441_("c") ? tag.m_128461_("c") : null);
		setTipColor(tag.m_128441_("tc2") ? tag.m_128461_("tc2") : null);
		HairJointStyle js = HairJointStyle.BLOCKS;
		for (HairJointStyle s : HairJointStyle.values()) if (s.name().equals(tag.m_128461_("j"))) js = s;
		jointStyle = js;
		overrides.clear();
		ListTag list = tag.m_128437_("ov", 10);
		for (int i = 0; i < list.size(); i++) {
			CompoundTag o = list.m_128728_(i);
			HairSegmentOverride ov = new HairSegmentOverride();
			ov.load(o);
			overrides.put(o.m_128451_("k"), ov);
		}
	}
}
