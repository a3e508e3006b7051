/*
 * Tracks a character's per-tick flags, timers and partner links, with plain setters for most
 * fields and clamping only for the timers, the shadow dummy percent and the selected action. Each
 * call to tick counts the fusion and potara pose timers down by one, stopping at zero. save writes
 * every field to an NBT compound and leaves out null UUIDs. load reads a compound back with every
 * key optional: an absent key keeps the current value, except the three UUIDs, which become null,
 * and the visited dimension list, which is replaced only when a list is present.
 */
package com.dragonminez.common.stats.character;

import com.dragonminez.common.stats.extras.ActionMode;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/**
 * What a character is doing and what state it is in: created and alive, stunned, blocking,
 * charging, flying, aura, fusion and the other flags and timers the game reads each tick.
 */
public class Status {
	private boolean hasCreatedCharacter;
	/**
	 * Characters start alive; tailVisible likewise starts true.
	 */
	private boolean alive = true;
	private boolean stunEffect;
	private boolean knockedDown;
	private boolean strikeLocked;
	private boolean blocking;
	/**
	 * Raw long timestamps set by callers; this class only stores and saves them and never compares
	 * them.
	 */
	private long lastBlockTime;
	private long lastHurtTime;
	private boolean actionCharging;
	private boolean chargingKi;
	private boolean descending;
	/**
	 * Stored as a plain int with no range check on set or load.
	 */
	private int flightMode;
	private boolean auraActive;
	private boolean permanentAura;
	private boolean auraPresence;
	private boolean forceHalo;
	private boolean androidUpgraded;
	private boolean tailVisible = true;
	private boolean fused;
	private boolean fusionLeader;
	private UUID fusionPartnerUUID;
	/**
	 * The string fields start empty, and their setters turn null into an empty string.
	 */
	private String fusionType = "";
	private String fusionName = "";
	/**
	 * Counted down by tick; the setter floors it at zero, so -20 becomes 0.
	 */
	private int fusionTimer;
	private boolean potaraLeader;
	private UUID potaraPartnerUUID;
	private int potaraPoseTimer;
	/**
	 * Starts as "blade"; its setter maps null to an empty string.
	 */
	private String kiWeaponType = "blade";
	private boolean friendlyFistEnabled;
	private UUID activeShadowDummyUUID;
	/**
	 * The setter keeps this within 0 to 100, but load assigns the saved number directly.
	 */
	private int shadowDummyPercent;
	/**
	 * Null never comes through the setter or load, because both fall back to FORM.
	 */
	private ActionMode selectedAction = ActionMode.FORM;
	/**
	 * Insertion-ordered and free of duplicates, so save writes dimensions in the order they were
	 * first visited and marking one twice has no effect. The field is final, so load clears and
	 * refills it instead of replacing it.
	 */
	private final Set<String> visitedDimensions = new LinkedHashSet<>();

	public boolean isHasCreatedCharacter() { return hasCreatedCharacter; }
	public void setHasCreatedCharacter(boolean hasCreatedCharacter) { this.hasCreatedCharacter = hasCreatedCharacter; }
	public boolean isAlive() { return alive; }
	public void setAlive(boolean alive) { this.alive = alive; }
	public boolean isStunEffect() { return stunEffect; }
	public void setStunEffect(boolean stunEffect) { this.stunEffect = stunEffect; }
	public boolean isKnockedDown() { return knockedDown; }
	public void setKnockedDown(boolean knockedDown) { this.knockedDown = knockedDown; }
	public boolean isStrikeLocked() { return strikeLocked; }
	public void setStrikeLocked(boolean strikeLocked) { this.strikeLocked = strikeLocked; }
	public boolean isBlocking() { return blocking; }
	public void setBlocking(boolean blocking) { this.blocking = blocking; }
	public long getLastBlockTime() { return lastBlockTime; }
	public void setLastBlockTime(long lastBlockTime) { this.lastBlockTime = lastBlockTime; }
	public long getLastHurtTime() { return lastHurtTime; }
	public void setLastHurtTime(long lastHurtTime) { this.lastHurtTime = lastHurtTime; }
	public boolean isActionCharging() { return actionCharging; }
	public void setActionCharging(boolean actionCharging) { this.actionCharging = actionCharging; }
	public boolean isChargingKi() { return chargingKi; }
	public void setChargingKi(boolean chargingKi) { this.chargingKi = chargingKi; }
	public boolean isDescending() { return descending; }
	public void setDescending(boolean descending) { this.descending = descending; }
	public int getFlightMode() { return flightMode; }
	public void setFlightMode(int flightMode) { this.flightMode = flightMode; }
	public boolean isAuraActive() { return auraActive; }
	public void setAuraActive(boolean auraActive) { this.auraActive = auraActive; }
	public boolean isPermanentAura() { return permanentAura; }
	public void setPermanentAura(boolean permanentAura) { this.permanentAura = permanentAura; }
	public boolean isAuraPresence() { return auraPresence; }
	public void setAuraPresence(boolean auraPresence) { this.auraPresence = auraPresence; }
	public void setForceHalo(boolean forceHalo) { this.forceHalo = forceHalo; }
	public boolean isAndroidUpgraded() { return androidUpgraded; }
	public void setAndroidUpgraded(boolean androidUpgraded) { this.androidUpgraded = androidUpgraded; }
	public boolean isTailVisible() { return tailVisible; }
	public void setTailVisible(boolean tailVisible) { this.tailVisible = tailVisible; }
	public boolean isFused() { return fused; }
	public void setFused(boolean fused) { this.fused = fused; }
	public boolean isFusionLeader() { return fusionLeader; }
	public void setFusionLeader(boolean fusionLeader) { this.fusionLeader = fusionLeader; }
	public UUID getFusionPartnerUUID() { return fusionPartnerUUID; }
	public void setFusionPartnerUUID(UUID fusionPartnerUUID) { this.fusionPartnerUUID = fusionPartnerUUID; }
	public void setFusionType(String fusionType) { this.fusionType = fusionType == null ? "" : fusionType; }
	public String getFusionName() { return fusionName; }
	public void setFusionName(String fusionName) { this.fusionName = fusionName == null ? "" : fusionName; }
	public int getFusionTimer() { return fusionTimer; }
	public void setFusionTimer(int fusionTimer) { this.fusionTimer = Math.max(0, fusionTimer); }
	public void setPotaraLeader(boolean potaraLeader) { this.potaraLeader = potaraLeader; }
	public UUID getPotaraPartnerUUID() { return potaraPartnerUUID; }
	public void setPotaraPartnerUUID(UUID potaraPartnerUUID) { this.potaraPartnerUUID = potaraPartnerUUID; }
	public int getPotaraPoseTimer() { return potaraPoseTimer; }
	/**
	 * Negatives map to 0 here; tick only counts down from values above zero.
	 */
	public void setPotaraPoseTimer(int potaraPoseTimer) { this.potaraPoseTimer = Math.max(0, potaraPoseTimer); }
	public String getKiWeaponType() { return kiWeaponType; }
	public void setKiWeaponType(String kiWeaponType) { this.kiWeaponType = kiWeaponType == null ? "" : kiWeaponType; }
	public boolean isFriendlyFistEnabled() { return friendlyFistEnabled; }
	public UUID getActiveShadowDummyUUID() { return activeShadowDummyUUID; }
	public void setActiveShadowDummyUUID(UUID activeShadowDummyUUID) { this.activeShadowDummyUUID = activeShadowDummyUUID; }
	public int getShadowDummyPercent() { return shadowDummyPercent; }
	/**
	 * For example, 150 is stored as 100 and -10 as 0.
	 */
	public void setShadowDummyPercent(int shadowDummyPercent) { this.shadowDummyPercent = Math.max(0, Math.min(100, shadowDummyPercent)); }

	/** Stunned while a stun effect holds or while knocked down. */
	public boolean isStunned() { return stunEffect || knockedDown; }

	public ActionMode getSelectedAction() { return selectedAction; }
	/**
	 * A null choice resets to FORM.
	 */
	public void setSelectedAction(ActionMode selectedAction) { this.selectedAction = selectedAction == null ? ActionMode.FORM : selectedAction; }

	/**
	 * Whether a dummy exists is judged only by a stored UUID, so clearing it means setting the
	 * UUID to null.
	 */
	public boolean hasActiveShadowDummy() { return activeShadowDummyUUID != null; }

	public void markVisitedDimension(String dimension) {
		// Null and blank names are ignored; names are stored as given, with no trimming or case
		// change.
		if (dimension != null && !dimension.isBlank()) visitedDimensions.add(dimension);
	}

	public boolean hasVisitedDimension(String dimension) {
		// The match is exact and case-sensitive, and null counts as not visited.
		return dimension != null && visitedDimensions.contains(dimension);
	}

	/** One tick passes: the fusion and potara pose timers count down. */
	public void tick() {
		// Each timer stops at zero: a fusion timer of 2 reads 1, then 0, then stays at 0. Values
		// of zero or less are left alone.
		if (potaraPoseTimer > 0) potaraPoseTimer--;
		if (fusionTimer > 0) fusionTimer--;
	}

	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		// These keys must match the ones load reads; a key renamed on only one side is skipped on
		// load and the current value is kept.
		tag.m_128379_("HasCreatedCharacter", hasCreatedCharacter);
		tag.m_128379_("IsAlive", alive);
		tag.m_128379_("StunEffect", stunEffect);
		tag.m_128379_("IsKnockedDown", knockedDown);
		tag.m_128379_("IsStrikeLocked", strikeLocked);
		tag.m_128379_("IsBlocking", blocking);
		// Stored as longs, the two timestamps keep their full range.
		tag.m_128356_("LastBlockTime", lastBlockTime);
		tag.m_128356_("LastHurtTime", lastHurtTime);
		tag.m_128379_("ActionCharging", actionCharging);
		tag.m_128379_("IsChargingKi", chargingKi);
		tag.m_128379_("Descending", descending);
		tag.m_128405_("FlightMode", flightMode);
		tag.m_128379_("AuraActive", auraActive);
		tag.m_128379_("PermanentAura", permanentAura);
		tag.m_128379_("AuraPresence", auraPresence);
		tag.m_128379_("ForceHalo", forceHalo);
		tag.m_128379_("AndroidUpgraded", androidUpgraded);
		tag.m_128379_("TailVisible", tailVisible);
		tag.m_128379_("IsFused", fused);
		tag.m_128379_("IsFusionLeader", fusionLeader);
		// Null UUIDs are left out instead of written, and load turns a missing UUID back into
		// null, so an empty partner survives a save and load.
		if (fusionPartnerUUID != null) tag.m_128362_("FusionPartnerUUID", fusionPartnerUUID);
		tag.m_128359_("FusionType", fusionType);
		tag.m_128359_("FusionName", fusionName);
		tag.m_128405_("FusionTimer", fusionTimer);
		tag.m_128379_("PotaraLeader", potaraLeader);
		if (potaraPartnerUUID != null) tag.m_128362_("PotaraPartnerUUID", potaraPartnerUUID);
		tag.m_128405_("PotaraPoseTimer", potaraPoseTimer);
		tag.m_128359_("KiWeaponType", kiWeaponType);
		tag.m_128379_("FriendlyFist", friendlyFistEnabled);
		if (activeShadowDummyUUID != null) tag.m_128362_("ActiveShadowDummyUUID", activeShadowDummyUUID);
		tag.m_128405_("ShadowDummyPercent", shadowDummyPercent);
		// The action is stored by constant name, so renaming an ActionMode constant makes older
		// saves fall back to FORM on load.
		tag.m_128359_("SelectedAction", selectedAction.name());
		ListTag visited = new ListTag();
		// Each dimension becomes one string element of the list.
		for (String dimension : visitedDimensions) visited.add(StringTag.m_129297_(dimension));
		tag.m_128365_("VisitedDimensions", visited);
		return tag;
	}

	/** Reads a saved status; keys that are absent keep their current values. */
	public void load(CompoundTag tag) {
		// A null tag leaves every field untouched.
		if (tag == null) return;
		// Each flag is read only when its key is present, so a partial tag updates just the fields
		// it names.
		if (tag.m_128441_("HasCreatedCharacter")) hasCreatedCharacter = tag.m_128471_("HasCreatedCharacter");
		if (tag.m_128441_("IsAlive")) alive = tag.m_128471_("IsAlive");
		if (tag.m_128441_("StunEffect")) stunEffect = tag.m_128471_("StunEffect");
		if (tag.m_128441_("IsKnockedDown")) knockedDown = tag.m_128471_("IsKnockedDown");
		if (tag.m_128441_("IsStrikeLocked")) strikeLocked = tag.m_128471_("IsStrikeLocked");
		if (tag.m_128441_("IsBlocking")) blocking = tag.m_128471_("IsBlocking");
		if (tag.m_128441_("LastBlockTime")) lastBlockTime = tag.m_128454_("LastBlockTime");
		if (tag.m_128441_("LastHurtTime")) lastHurtTime = tag.m_128454_("LastHurtTime");
		if (tag.m_128441_("ActionCharging")) actionCharging = tag.m_128471_("ActionCharging");
		if (tag.m_128441_("IsChargingKi")) chargingKi = tag.m_128471_("IsChargingKi");
		if (tag.m_128441_("Descending")) descending = tag.m_128471_("Descending");
		if (tag.m_128441_("FlightMode")) flightMode = tag.m_128451_("FlightMode");
		if (tag.m_128441_("AuraActive")) auraActive = tag.m_128471_("AuraActive");
		if (tag.m_128441_("PermanentAura")) permanentAura = tag.m_128471_("PermanentAura");
		if (tag.m_128441_("AuraPresence")) auraPresence = tag.m_128471_("AuraPresence");
		if (tag.m_128441_("ForceHalo")) forceHalo = tag.m_128471_("ForceHalo");
		if (tag.m_128441_("AndroidUpgraded")) androidUpgraded = tag.m_128471_("AndroidUpgraded");
		if (tag.m_128441_("TailVisible")) tailVisible = tag.m_128471_("TailVisible");
		if (tag.m_128441_("IsFused")) fused = tag.m_128471_("IsFused");
		if (tag.m_128441_("IsFusionLeader")) fusionLeader = tag.m_128471_("IsFusionLeader");
		// Unlike the flags, the partner and dummy UUIDs are cleared when absent, so loading a tag
		// without one drops any existing link.
		fusionPartnerUUID = tag.m_128403_("FusionPartnerUUID") ? tag.m_128342_("FusionPartnerUUID") : null;
		if (tag.m_128441_("FusionType")) fusionType = tag.m_128461_("FusionType");
		if (tag.m_128441_("FusionName")) fusionName = tag.m_128461_("FusionName");
		// Timers are read without the setters' floor at zero.
		if (tag.m_128441_("FusionTimer")) fusionTimer = tag.m_128451_("FusionTimer");
		if (tag.m_128441_("PotaraLeader")) potaraLeader = tag.m_128471_("PotaraLeader");
		potaraPartnerUUID = tag.m_128403_("PotaraPartnerUUID") ? tag.m_128342_("PotaraPartnerUUID") : null;
		if (tag.m_128441_("PotaraPoseTimer")) potaraPoseTimer = tag.m_128451_("PotaraPoseTimer");
		if (tag.m_128441_("KiWeaponType")) kiWeaponType = tag.m_128461_("KiWeaponType");
		if (tag.m_128441_("FriendlyFist")) friendlyFistEnabled = tag.m_128471_("FriendlyFist");
		activeShadowDummyUUID = tag.m_128403_("ActiveShadowDummyUUID") ? tag.m_128342_("ActiveShadowDummyUUID") : null;
		if (tag.m_128441_("ShadowDummyPercent")) shadowDummyPercent = tag.m_128451_("ShadowDummyPercent");
		if (tag.m_128441_("SelectedAction")) {
			try {
				// valueOf throws IllegalArgumentException for a name with no matching constant;
				// the catch turns that into FORM.
				selectedAction = ActionMode.valueOf(tag.m_128461_("SelectedAction"));
			} catch (IllegalArgumentException ignored) {
				selectedAction = ActionMode.FORM;
			}
		}
		// NBT type 9 is a list. The set is cleared and refilled only when such a list is present,
		// so a tag without one keeps the dimensions already marked.
		if (tag.m_128425_("VisitedDimensions", 9)) {
			visitedDimensions.clear();
			// Elements are requested as string tags, which are type 8.
			ListTag visited = tag.m_128437_("VisitedDimensions", 8);
			// Adding to the set drops duplicates from the saved list and keeps the order in which
			// each entry first appears.
			for (int i = 0; i < visited.size(); i++) visitedDimensions.add(visited.m_128778_(i));
		}
	}
}
