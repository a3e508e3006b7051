// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

/** Particles added are kept in a list; none is drawn. */
public class ParticleEngine {
	private final List<Particle> particles = new ArrayList<>();
	private ClientLevel level;

	public void m_107342_(ClientLevel level) {
		this.level = level;
		particles.clear();
	}

	public void setLevel(ClientLevel level) {
		m_107342_(level);
	}

	public Particle m_107370_(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
		return null;
	}
}
