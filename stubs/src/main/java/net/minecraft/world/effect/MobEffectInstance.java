// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.effect;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.LivingEntity;

/**
 * Never builds a hidden effect, where the game's merge keeps a weaker but longer effect waiting
 * behind a stronger one. So hiddenEffect is only ever what a constructor was given, and it is
 * neither saved nor read back.
 */
public class MobEffectInstance implements Comparable<MobEffectInstance> {
	public static final int f_267410_ = -1;

	private final MobEffect effect;
	private int duration;
	private int amplifier;
	private boolean ambient;
	private boolean visible;
	private boolean showIcon;
	@Nullable
	private MobEffectInstance hiddenEffect;

	public MobEffectInstance(MobEffect effect, int duration) {
		this(effect, duration, 0);
	}

	public MobEffectInstance(MobEffect effect, int duration, int amplifier) {
		this(effect, duration, amplifier, false, true);
	}

	public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
		this(effect, duration, amplifier, ambient, visible, visible);
	}

	public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
		this(effect, duration, amplifier, ambient, visible, showIcon, null);
	}

	public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon, @Nullable MobEffectInstance hiddenEffect) {
		this.effect = effect;
		this.duration = duration;
		this.amplifier = amplifier;
		this.ambient = ambient;
		this.visible = visible;
		this.showIcon = showIcon;
		this.hiddenEffect = hiddenEffect;
	}

	public MobEffectInstance(MobEffectInstance other) {
		this.effect = other.effect;
		m_19548_(other);
	}

	void m_19548_(MobEffectInstance other) {
		this.duration = other.duration;
		this.amplifier = other.amplifier;
		this.ambient = other.ambient;
		this.visible = other.visible;
		this.showIcon = other.showIcon;
	}

	/** Merges another instance of the same effect into this one; true if anything changed. */
	public boolean m_19558_(MobEffectInstance other) {
		boolean changed = false;
		if (other.amplifier > amplifier) {
			this.amplifier = other.amplifier;
			this.duration = other.duration;
			changed = true;
		} else if (other.amplifier == amplifier && (other.m_267577_() || !m_267577_() && other.duration > duration)) {
			this.duration = other.duration;
			changed = true;
		}
		if (!other.ambient && ambient || changed) {
			this.ambient = other.ambient;
			changed = true;
		}
		if (other.visible != visible) {
			this.visible = other.visible;
			changed = true;
		}
		if (other.showIcon != showIcon) {
			this.showIcon = other.showIcon;
			changed = true;
		}
		return changed;
	}

	public boolean update(MobEffectInstance other) {
		return m_19558_(other);
	}

	public MobEffect m_19544_() {
		return effect;
	}

	public int m_19557_() {
		return duration;
	}

	public int m_19564_() {
		return amplifier;
	}

	public boolean m_267577_() {
		return duration == f_267410_;
	}

	/** Whether the effect ends within that many ticks (an infinite one never does). */
	public boolean m_267633_(int ticks) {
		return !m_267577_() && duration <= ticks;
	}

	public boolean m_19575_() {
		return showIcon;
	}

	/** One tick of the effect; false once it has run out. */
	public boolean m_19552_(LivingEntity entity, Runnable onHiddenExpired) {
		if (m_267577_() || duration > 0) {
			if (effect.m_6584_(duration, amplifier)) effect.m_6742_(entity, amplifier);
			if (!m_267577_()) --duration;
			if (duration == 0 && hiddenEffect != null) {
				m_19548_(hiddenEffect);
				this.hiddenEffect = hiddenEffect.hiddenEffect;
				onHiddenExpired.run();
			}
		}
		return m_267577_() || duration > 0;
	}

	public String m_19576_() {
		return effect.m_19481_();
	}

	public CompoundTag m_19555_(CompoundTag tag) {
		tag.m_128405_("Id", MobEffect.m_19459_(effect));
		tag.m_128344_("Amplifier", (byte) amplifier);
		tag.m_128405_("Duration", duration);
		tag.m_128379_("Ambient", ambient);
		tag.m_128379_("ShowParticles", visible);
		tag.m_128379_("ShowIcon", showIcon);
		return tag;
	}

	public CompoundTag save(CompoundTag tag) {
		return m_19555_(tag);
	}

	@Nullable
	public static MobEffectInstance m_19560_(CompoundTag tag) {
		MobEffect effect = MobEffect.m_19453_(tag.m_128451_("Id"));
		if (effect == null) return null;
		boolean visible = !tag.m_128425_("ShowParticles", Tag.TAG_BYTE) || tag.m_128471_("ShowParticles");
		boolean icon = tag.m_128425_("ShowIcon", Tag.TAG_BYTE) ? tag.m_128471_("ShowIcon") : visible;
		return new MobEffectInstance(effect, tag.m_128451_("Duration"), Math.max(tag.m_128445_("Amplifier"), 0), tag.m_128471_("Ambient"), visible, icon);
	}

	@Override
	public int compareTo(MobEffectInstance other) {
		// Ties stay equal here; the game's ordering also breaks them by the effect's color.
		if ((duration <= 32147 || other.duration <= 32147) && (ambient || !other.ambient)) {
			return Integer.compare(duration, other.duration);
		}
		return Boolean.compare(ambient, other.ambient);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		return o instanceof MobEffectInstance i && duration == i.duration && amplifier == i.amplifier && ambient == i.ambient && effect.equals(i.effect);
	}

	@Override
	public int hashCode() {
		int h = effect.hashCode();
		h = 31 * h + duration;
		h = 31 * h + amplifier;
		return 31 * h + (ambient ? 1 : 0);
	}

	@Override
	public String toString() {
		return m_19576_() + (amplifier > 0 ? " x " + (amplifier + 1) : "") + ", Duration: " + (m_267577_() ? "infinite" : String.valueOf(duration));
	}
}
