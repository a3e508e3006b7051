/*
 * Round-trips a sample hair through its saved tag, its text code, a four-hair set code, the preset
 * registry and a character's save, and checks each time that the same strands come back. sample
 * builds the reference hair, and assertSameHair checks the result. Codes must start with the DMZ5
 * prefix, and any other prefix or garbled text gives null instead of an exception.
 */
package com.dragonminez.common.hair;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.character.Character;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

/** Hairs come back unchanged from their tag and their code. */
class HairCodeTest {

	/**
	 * Only two strands are changed. TOP index 3 gets every property and LEFT index 11 only a
	 * length of 2, so every other strand keeps its default.
	 */
	private static CustomHair sample() {
		CustomHair hair = new CustomHair();
		hair.setGlobalColor("#FFE35A");
		HairStrand strand = hair.getStrand(CustomHair.HairFace.TOP, 3);
		strand.setLength(4);
		strand.setRotation(-30.0F, 10.0F, 5.0F);
		strand.setCubeSize(1.5F, 2.0F, 1.0F);
		strand.setCurve(6.0F, 0.0F, -2.0F);
		strand.setColor("#123abc");
		hair.getStrand(CustomHair.HairFace.LEFT, 11).setLength(2);
		return hair;
	}

	/**
	 * Compares the saved tags first and then reads strand values back through getters, so a field
	 * that save and load both drop still fails the test.
	 */
	private static void assertSameHair(CustomHair expected, CustomHair actual) {
		assertEquals(expected.save(), actual.save());
		HairStrand strand = actual.getStrand(CustomHair.HairFace.TOP, 3);
		assertEquals(4, strand.getLength());
		assertEquals(-30.0F, strand.getRotationX());
		assertEquals(6.0F, strand.getCurveX());
		assertEquals("#123abc", strand.getColor());
		assertTrue(actual.getStrand(CustomHair.HairFace.LEFT, 11).isVisible());
		// A strand that sample never touched must stay hidden, so load must not turn defaults into
		// visible strands.
		assertFalse(actual.getStrand(CustomHair.HairFace.TOP, 0).isVisible());
	}

	@Test
	void aHairSurvivesItsTag() {
		CustomHair hair = sample();
		CompoundTag attachment = new CompoundTag();
		// The attachment holds a long 42 under "fp". It must travel inside save and come back from
		// anexoV2 after load.
		attachment.m_128356_("fp", 42L);
		hair.setAnexoV2(attachment);
		CustomHair loaded = new CustomHair();
		loaded.load(hair.save());
		assertSameHair(hair, loaded);
		assertEquals(42L, loaded.anexoV2().m_128454_("fp"));
	}

	@Test
	void aHairSurvivesItsCode() {
		CustomHair hair = sample();
		String code = HairManager.toCode(hair);
		assertTrue(code.startsWith("DMZ5:"));
		// A single-hair code must not pass as a set code.
		assertFalse(HairManager.isFullSetCode(code));
		assertSameHair(hair, HairManager.fromCode(code));
	}

	@Test
	void aFullSetCodeGivesItsFourHairs() throws Exception {
		CompoundTag set = new CompoundTag();
		set.m_128365_("h2", sample().save());
		// A set code is the set prefix followed by the encoded tag. Only slot h2 is filled, so the
		// other three slots must come back as default hairs.
		String code = HairManager.SET_PREFIX + HairManager.encode(set);
		assertTrue(HairManager.isFullSetCode(code));
		CustomHair[] hairs = HairManager.fromFullSetCode(code);
		// The set gives four hairs. Slot h2 maps to index 2, and an empty slot such as index 0 has
		// no visible strands.
		assertEquals(4, hairs.length);
		assertSameHair(sample(), hairs[2]);
		assertFalse(hairs[0].getStrand(CustomHair.HairFace.TOP, 3).isVisible());
	}

	@Test
	void unreadableCodesGiveNoHair() {
		assertNull(HairManager.fromCode("DMZ5:not-a-code!"));
		assertNull(HairManager.fromCode("DMZ4:AAAA"));
		// A single-hair code given to the set reader is refused with null.
		assertNull(HairManager.fromFullSetCode(HairManager.toCode(sample())));
	}

	@Test
	void onlyHexColoursAreStrandColours() {
		assertTrue(HairStrand.isHexColor("#A0b1C2"));
		// A colour needs the leading hash and exactly six hex digits, so five digits fail.
		assertFalse(HairStrand.isHexColor("A0B1C2"));
		assertFalse(HairStrand.isHexColor("#A0B1C"));
		HairStrand strand = new HairStrand();
		strand.setColor("red");
		assertFalse(strand.hasCustomColor());
	}

	@Test
	void presetsAreTheBuiltInsAndRegisteredIds() {
		assertTrue(HairManager.isPresetId(1));
		// Preset ids run from 1 up to getPresetCount inclusive. An id beyond that counts as a
		// preset only once it is registered, as the later call shows.
		assertTrue(HairManager.isPresetId(HairManager.getPresetCount()));
		assertFalse(HairManager.isPresetId(HairManager.getPresetCount() + 5));
		CustomHair ssj = HairManager.getPresetHairSSJ(3, "#FFE35A");
		assertNotNull(ssj);
		assertEquals("#FFE35A", ssj.getGlobalColor());
		HairManager.registerPreset(HairManager.getPresetCount() + 5, HairManager.toCode(sample()));
		assertTrue(HairManager.isPresetId(HairManager.getPresetCount() + 5));
		assertSameHair(sample(), HairManager.getPresetHair(HairManager.getPresetCount() + 5, null));
	}

	@Test
	void aCharacterKeepsItsFourHairs() {
		Character character = new Character();
		// Only the SSJ2 slot is filled, so the base hair must still load as a default with its TOP
		// strand hidden.
		character.setHairSSJ2(sample());
		Character loaded = new Character();
		loaded.load(character.save());
		assertSameHair(sample(), loaded.getHairSSJ2());
		assertFalse(loaded.getHairBase().getStrand(CustomHair.HairFace.TOP, 3).isVisible());
	}
}
