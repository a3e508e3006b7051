// Plain stand-in for an outside mod, CustomNPCs: its NPC entity, with the data holders the dragonminez bridge
// reads and writes by name (stats, ais, display, modelData, the animation state) and the death it reports on the
// mod's own event bus.
package noppes.npcs.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;

import noppes.npcs.api.event.NpcEvent;
import noppes.npcs.api.wrapper.NpcWrapper;
import noppes.npcs.api.wrapper.WrapperNpcAPI;
import noppes.npcs.entity.data.DataAI;
import noppes.npcs.entity.data.DataDisplay;
import noppes.npcs.entity.data.DataStats;
import noppes.npcs.entity.data.ModelData;

public class NpcEntity extends PathfinderMob {
	public final DataStats stats = new DataStats(this);
	public final DataAI ais = new DataAI(this);
	public final DataDisplay display = new DataDisplay();
	public final ModelData modelData = new ModelData();
	/** The animation shown now, one of the AnimationType values. */
	public int currentAnimation;
	/** The goal that holds the animation while it plays; {@code temp} is the animation it keeps. */
	public final AnimateGoal animateAi = new AnimateGoal();
	/** Raised when the AI settings changed and the tasks must be rebuilt. */
	public boolean updateAI;
	private boolean killed;

	public NpcEntity(EntityType<? extends NpcEntity> type, Level level) {
		super(type, level);
	}

	public void setCurrentAnimation(int animation) {
		this.currentAnimation = animation;
	}

	/** Rebuilds the tasks from the AI settings: the navigation follows the movement type. */
	public void updateTasks() {
		m_20242_(ais.movementType == 1);
		this.updateAI = false;
	}

	public boolean isKilled() {
		return killed;
	}

	/** Brings a killed NPC back at full health where it stands. */
	public void reset() {
		this.killed = false;
		m_20124_(Pose.STANDING);
		m_21153_(m_21233_());
	}

	@Override
	public void m_6667_(DamageSource source) {
		super.m_6667_(source);
		if (killed || m_20089_() != Pose.DYING) return;
		this.killed = true;
		WrapperNpcAPI.EVENT_BUS.post(new NpcEvent.DiedEvent(new NpcWrapper(this), source));
	}

	@Override
	public void m_7380_(CompoundTag tag) {
		super.m_7380_(tag);
		CompoundTag npc = new CompoundTag();
		stats.save(npc);
		ais.save(npc);
		display.save(npc);
		modelData.save(npc);
		npc.m_128379_("Killed", killed);
		tag.m_128365_("CustomNpc", npc);
	}

	@Override
	public void m_7378_(CompoundTag tag) {
		super.m_7378_(tag);
		CompoundTag npc = tag.m_128469_("CustomNpc");
		stats.load(npc);
		ais.load(npc);
		display.load(npc);
		modelData.load(npc);
		this.killed = npc.m_128471_("Killed");
	}

	public static final class AnimateGoal {
		public int temp;
	}
}
