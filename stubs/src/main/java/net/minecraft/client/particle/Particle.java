// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;

/** A particle: position, motion, colour, age and lifetime; ticks move it. */
public abstract class Particle {
	protected final ClientLevel f_107208_;
	protected double f_107209_;
	protected double f_107210_;
	protected double f_107211_;
	protected double f_107212_;
	protected double f_107213_;
	protected double f_107214_;
	protected double f_107215_;
	protected double f_107216_;
	protected double f_107217_;
	protected boolean f_107219_ = true;
	protected int f_107224_;
	protected int f_107225_;
	protected float f_107226_;
	protected float f_107228_ = 1.0F;
	protected float f_107229_ = 1.0F;
	protected float f_107227_ = 1.0F;
	protected float f_107230_ = 1.0F;
	protected float f_107231_;
	protected float f_107204_;
	protected float f_172258_ = 0.98F;
	protected final RandomSource f_107223_ = RandomSource.m_216327_();
	private AABB bb = new AABB(0, 0, 0, 0, 0, 0);

	protected Particle(ClientLevel level, double x, double y, double z) {
		this.f_107208_ = level;
		m_107264_(x, y, z);
		this.f_107209_ = x;
		this.f_107210_ = y;
		this.f_107211_ = z;
		// Lifetime is fixed at 60 ticks here; the game picks it at random.
		this.f_107225_ = 60;
	}

	public Particle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz) {
		this(level, x, y, z);
		this.f_107215_ = dx;
		this.f_107216_ = dy;
		// Motion is kept as given here; the game adds random jitter to it.
		this.f_107217_ = dz;
	}

	public void m_107259_(AABB bb) {
		this.bb = bb;
	}

	/** Moves the particle, and its bounding box (0.2 wide and high) with it. */
	public void m_107264_(double x, double y, double z) {
		this.f_107212_ = x;
		this.f_107213_ = y;
		this.f_107214_ = z;
		this.bb = new AABB(x - 0.1, y, z - 0.1, x + 0.1, y + 0.2, z + 0.1);
	}

	public void m_107253_(float r, float g, float b) {
		this.f_107227_ = r;
		this.f_107228_ = g;
		this.f_107229_ = b;
	}

	public void m_172260_(double dx, double dy, double dz) {
		this.f_107215_ = dx;
		this.f_107216_ = dy;
		this.f_107217_ = dz;
	}

	public void m_5989_() {
		this.f_107209_ = f_107212_;
		this.f_107210_ = f_107213_;
		this.f_107211_ = f_107214_;
		if (f_107224_++ >= f_107225_) {
			m_107274_();
			return;
		}
		m_6257_(f_107215_, f_107216_, f_107217_);
		f_107215_ *= f_172258_;
		f_107216_ *= f_172258_;
		f_107217_ *= f_172258_;
	}

	public void m_6257_(double dx, double dy, double dz) {
		// No collision with the world here; the game clips the move against blocks.
		m_107264_(f_107212_ + dx, f_107213_ + dy, f_107214_ + dz);
	}

	public abstract void m_5744_(VertexConsumer buffer, Camera camera, float partialTick);

	public abstract ParticleRenderType m_7556_();

	protected int m_6355_(float partialTick) {
		return LightTexture.f_173040_;
	}

	/**
	 * Empty here; the game marks the particle removed.
	 */
	public void m_107274_() {
	}

	public AABB m_107277_() {
		return bb;
	}

	/** Puts the particle at the bottom centre of its bounding box. */
	protected void m_107275_() {
		this.f_107212_ = (bb.f_82288_ + bb.f_82291_) / 2.0;
		this.f_107213_ = bb.f_82289_;
		this.f_107214_ = (bb.f_82290_ + bb.f_82293_) / 2.0;
	}
}
