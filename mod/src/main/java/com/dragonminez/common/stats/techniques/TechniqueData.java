package com.dragonminez.common.stats.techniques;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/**
 * A technique a character can learn and equip: its id and display name, who made it, the races
 * that may use it, and its cooldown and cast times in ticks.
 */
public class TechniqueData {
    protected String id = "";
    protected String name = "";
    protected String author = "";
    protected int cooldown;
    protected int castTime;
    protected int pvpCastTicks;
    protected final List<String> allowedRaces = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id == null ? "" : id; }
    /** Same as {@link #getId()}. */
    public String getTechniqueId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name == null ? "" : name; }
    public void setAuthor(String author) { this.author = author == null ? "" : author; }
    /** Cooldown in ticks. */
    public int getCooldown() { return cooldown; }
    public void setCooldown(int cooldown) { this.cooldown = Math.max(0, cooldown); }
    /** Cast time in ticks; zero casts at once. */
    public int getCastTime() { return castTime; }
    public void setCastTime(int castTime) { this.castTime = Math.max(0, castTime); }
    public int getBaseChargeTicks() { return castTime; }
    public boolean isInstantCast() { return castTime <= 0; }
    /** Cast ticks in player-versus-player fights; zero keeps the normal cast time. */
    public int getPvpCastTicks() { return pvpCastTicks; }
    public void setPvpCastTicks(int pvpCastTicks) { this.pvpCastTicks = Math.max(0, pvpCastTicks); }
    /** Race names that may use the technique; "ALL" allows every race. */
    public List<String> getAllowedRaces() { return allowedRaces; }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Id", id);
        tag.m_128359_("Name", name);
        tag.m_128359_("Author", author);
        tag.m_128405_("Cooldown", cooldown);
        tag.m_128405_("CastTime", castTime);
        tag.m_128405_("PvpCastTicks", pvpCastTicks);
        ListTag races = new ListTag();
        for (String race : allowedRaces) races.add(StringTag.m_129297_(race));
        tag.m_128365_("AllowedRaces", races);
        return tag;
    }

    public void load(CompoundTag tag) {
        if (tag == null) return;
        setId(tag.m_128461_("Id"));
        setName(tag.m_128461_("Name"));
        setAuthor(tag.m_128461_("Author"));
        setCooldown(tag.m_128451_("Cooldown"));
        setCastTime(tag.m_128451_("CastTime"));
        setPvpCastTicks(tag.m_128451_("PvpCastTicks"));
        allowedRaces.clear();
        ListTag races = tag.m_128437_("AllowedRaces", 8);
        for (int i = 0; i < races.size(); i++) allowedRaces.add(races.m_128778_(i));
    }
}
