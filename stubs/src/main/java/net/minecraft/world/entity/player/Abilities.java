// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public class Abilities {
	public boolean f_35934_;
	public boolean f_35935_;
	public boolean f_35936_;
	public boolean f_35937_;
	/**
	 * f_35935_, f_35936_ and f_35937_ under their readable names. The player hands them out when its abilities are asked
	 * for, and takes back what was changed through them then and when its abilities are updated.
	 */
	public boolean flying;
	public boolean mayfly;
	public boolean instabuild;
	private boolean handedFlying;
	private boolean handedMayfly;
	private boolean handedInstabuild;
	public boolean f_35938_ = true;
	private float flyingSpeed = 0.05F;
	private float walkingSpeed = 0.1F;

	/** Takes back what was set through the readable names since they were handed out, then hands them out again. */
	void sync() {
		if (flying != handedFlying) f_35935_ = flying;
		if (mayfly != handedMayfly) f_35936_ = mayfly;
		if (instabuild != handedInstabuild) f_35937_ = instabuild;
		flying = handedFlying = f_35935_;
		mayfly = handedMayfly = f_35936_;
		instabuild = handedInstabuild = f_35937_;
	}

	public void m_35945_(CompoundTag tag) {
		CompoundTag a = new CompoundTag();
		a.m_128379_("invulnerable", f_35934_);
		a.m_128379_("flying", f_35935_);
		a.m_128379_("mayfly", f_35936_);
		a.m_128379_("instabuild", f_35937_);
		a.m_128379_("mayBuild", f_35938_);
		a.m_128350_("flySpeed", flyingSpeed);
		a.m_128350_("walkSpeed", walkingSpeed);
		tag.m_128365_("abilities", a);
	}

	public void m_35950_(CompoundTag tag) {
		if (!tag.m_128425_("abilities", Tag.TAG_COMPOUND)) return;
		CompoundTag a = tag.m_128469_("abilities");
		f_35934_ = a.m_128471_("invulnerable");
		f_35935_ = a.m_128471_("flying");
		f_35936_ = a.m_128471_("mayfly");
		f_35937_ = a.m_128471_("instabuild");
		if (a.m_128425_("flySpeed", Tag.TAG_ANY_NUMERIC)) {
			flyingSpeed = a.m_128457_("flySpeed");
			walkingSpeed = a.m_128457_("walkSpeed");
		}
		if (a.m_128425_("mayBuild", Tag.TAG_BYTE)) f_35938_ = a.m_128471_("mayBuild");
	}
}
