/*
 * Holds a spherical zone in one dimension: an id, centre and radius fixed at construction, plus
 * rule flags callers switch while the zone is open. Membership is an inclusive squared-distance
 * test, with the squared radius computed once because raio is final.
 */
package com.dragonminez.champions.bosses.luta;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class ZonaPublica {

	public final String id;
	public final ResourceKey<Level> dim;
	public final Vec3 centro;
	public final double raio;

	public boolean tregua;
	public boolean semConstruir;
	public boolean semQuebraDeBloco;
	public boolean quedaEmVezDeMorte;

	public volatile ExtensaoCaido extensao;

	public volatile boolean deOutroDiretor;

	public boolean semChao;

	public final Map<UUID, Integer> quedas = new HashMap<>();

	private final double raio2;

	public ZonaPublica(String id, ResourceKey<Level> dim, Vec3 centro, double raio) {
		this.id = id;
		this.dim = dim;
		this.centro = centro;
		this.raio = raio;
		this.raio2 = raio * raio;
	}

	public boolean contem(ResourceKey<Level> d, Vec3 p) {
		return dim.equals(d) && p.m_82557_(centro) <= raio * raio;
	}

	/**
	 * A reference check runs before equals, so the same key object skips the comparison. With
	 * centre (0,0,0), radius 12 and point (12,0,0), 144 <= 144, so the point is inside.
	 */
	public boolean contem(ResourceKey<Level> d, double x, double y, double z) {
		if (dim != d && !dim.equals(d)) return false;
		double dx = x - centro.f_82479_;
		double dy = y - centro.f_82480_;
		double dz = z - centro.f_82481_;
		return dx * dx + dy * dy + dz * dz <= raio2;
	}
}
