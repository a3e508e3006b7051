// Plain stand-in for an outside mod, CustomNPCs: how an NPC shows (name, skin, custom model, size where 5 is the
// normal size).
package noppes.npcs.entity.data;

import net.minecraft.nbt.CompoundTag;

public class DataDisplay {
	public String name = "Npc";
	/** 0 uses the skin texture, any other value a player skin. */
	public int skinType;
	public String skinTexture = "";
	public int size = 5;
	private final CustomModelData customModelData = new CustomModelData();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSkinTexture() {
		return skinTexture;
	}

	public CustomModelData getCustomModelData() {
		return customModelData;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = Math.max(1, Math.min(30, size));
	}

	public void save(CompoundTag tag) {
		tag.m_128359_("Name", name);
		tag.m_128405_("SkinType", skinType);
		tag.m_128359_("SkinTexture", skinTexture);
		tag.m_128405_("Size", size);
		tag.m_128359_("Model", customModelData.model);
	}

	public void load(CompoundTag tag) {
		if (tag.m_128441_("Name")) name = tag.m_128461_("Name");
		if (tag.m_128441_("SkinType")) skinType = tag.m_128451_("SkinType");
		if (tag.m_128441_("SkinTexture")) skinTexture = tag.m_128461_("SkinTexture");
		if (tag.m_128441_("Size")) setSize(tag.m_128451_("Size"));
		if (tag.m_128441_("Model")) customModelData.model = tag.m_128461_("Model");
	}

	public static class CustomModelData {
		public String model = "";

		public String getModel() {
			return model;
		}

	}
}
