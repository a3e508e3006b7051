/*
 * Helpers for measuring against boxes and vectors: the angle between two vectors in degrees, and
 * the offset and distance from a point to the nearest point of an axis-aligned box.
 */
package com.dragonminez.client.collision;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class CollisionHelper {
	
	public static double angleBetween(Vec3 a, Vec3 b)
	{
		// Cosine of the angle: the first product divided by the product of the two vector lengths;
		// perpendicular vectors give 0 and hence 90 degrees.
		double theta = a.m_82526_(b) / (a.m_82553_() * b.m_82553_());
		theta = Math.acos(theta);
		theta *= 180 / Math.PI;
		// A zero-length vector or a cosine pushed past ±1 by rounding makes acos return NaN, which
		// is reported as 0.
		if(Double.isNaN(theta)) theta = 0;
		return theta;
	}
	
	/**
	 * Per axis, the offset is positive when the point is below the box's lower bound, negative
	 * when above its upper bound, and 0 inside. For a box spanning x 2–4, x = 1 gives 1, x = 5
	 * gives −1, and x = 3 gives 0.
	 */
	public static Vec3 distanceVector(Vec3 vec, AABB aabb)	{
		double xdistance, ydistance, zdistance;
		if(aabb.f_82288_ > vec.f_82479_) xdistance = (aabb.f_82288_) - vec.f_82479_; else if(aabb.f_82291_ < vec.f_82479_) xdistance = (aabb.f_82291_) - vec.f_82479_; else xdistance = 0;
		if(aabb.f_82289_ > vec.f_82480_) ydistance = (aabb.f_82289_) - vec.f_82480_; else if(aabb.f_82292_ < vec.f_82480_) ydistance = (aabb.f_82292_) - vec.f_82480_; else ydistance = 0;
		if(aabb.f_82290_ > vec.f_82481_) zdistance = (aabb.f_82290_) - vec.f_82481_; else if(aabb.f_82293_ < vec.f_82481_) zdistance = (aabb.f_82293_) - vec.f_82481_; else zdistance = 0;
		return new Vec3(xdistance, ydistance, zdistance);
	}
	
	/**
	 * A point inside or on the box yields 0.
	 */
	public static double distance(Vec3 pos, AABB boundingBox) {
		return distanceVector(pos, boundingBox).m_82553_();
	}
}
