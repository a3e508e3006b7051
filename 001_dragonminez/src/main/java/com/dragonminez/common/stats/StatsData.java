package com.dragonminez.common.stats;

import com.dragonminez.champions.linhagem.RacialTreeData;
import com.dragonminez.champions.ultimates.UltimateTreeData;
import com.dragonminez.common.quest.TamagamiSequenceData;
import com.dragonminez.common.stats.character.BonusStats;
import com.dragonminez.common.stats.character.Character;
import com.dragonminez.common.stats.character.Cooldowns;
import com.dragonminez.common.stats.character.Effects;
import com.dragonminez.common.stats.character.Resources;
import com.dragonminez.common.stats.character.Stats;
import com.dragonminez.common.stats.character.Status;
import com.dragonminez.common.stats.skills.Skills;
import com.dragonminez.common.stats.techniques.Techniques;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/** A player's stats: the capability attached to every player. */
public class StatsData {
	private final Player player;
	private final Status status = new Status();
	private final Resources resources = new Resources();
	private final Character character = new Character();
	private final Stats stats = new Stats();
	private final BonusStats bonusStats = new BonusStats();
	private final Skills skills = new Skills();
	private final Techniques techniques = new Techniques();
	private final Cooldowns cooldowns = new Cooldowns();
	private final Effects effects = new Effects();
	private final UltimateTreeData ultimateTree = new UltimateTreeData();
	private final RacialTreeData racialTree = new RacialTreeData();
	private final TamagamiSequenceData tamagamiSequence = new TamagamiSequenceData();
	private CompoundTag dragonWishState = new CompoundTag();

	public StatsData(Player player) {
		this.player = player;
	}

	public Player getPlayer() { return player; }
	public Status getStatus() { return status; }
	public Resources getResources() { return resources; }
	public Character getCharacter() { return character; }
	public Stats getStats() { return stats; }
	public BonusStats getBonusStats() { return bonusStats; }
	public Skills getSkills() { return skills; }
	public Techniques getTechniques() { return techniques; }
	public Cooldowns getCooldowns() { return cooldowns; }
	public Effects getEffects() { return effects; }
	public UltimateTreeData getUltimateTree() { return ultimateTree; }
	public RacialTreeData getRacialTree() { return racialTree; }
	public TamagamiSequenceData getTamagamiSequence() { return tamagamiSequence; }
	public CompoundTag getDragonWishState() { return dragonWishState; }

	public CompoundTag save() {
		return new CompoundTag();
	}

	public void load(CompoundTag tag) {
	}
}
