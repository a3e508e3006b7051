/*
 * Exercises PartySavedData directly, without a server: creating parties, moving a member from one
 * party to another, removing players, and a save-and-load round trip through a CompoundTag. A last
 * test checks PartyProgressionPolicy.permits against lists of levels and a ratio, including -1 as
 * the value that turns the check off.
 */
package com.dragonminez.common.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.server.world.data.PartySavedData;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

/** Parties: membership, leadership, saving with the world, and the level gap that stops shared progress. */
class PartyRulesTest {

	@Test
	void playerIsInOnePartyAndLeadPassesOnWhenTheLeaderLeaves() {
		PartySavedData parties = new PartySavedData();
		UUID leader = UUID.randomUUID();
		UUID member = UUID.randomUUID();
		PartySavedData.PartyInstance first = parties.createParty(leader);
		assertTrue(parties.addPlayerToParty(first.getPartyId(), member));
		PartySavedData.PartyInstance second = parties.createParty(UUID.randomUUID());
		// member is added to a second party without being removed from the first; the assertion
		// after shows the add moves it out of the first.
		parties.addPlayerToParty(second.getPartyId(), member);
		assertFalse(first.isMember(member), "joining another party leaves the first");
		// With member gone, leader is the only one left in first, so removing leader leaves it
		// empty.
		parties.removePlayer(leader);
		assertNull(parties.getPartyOf(leader));
		assertNull(parties.getParty(first.getPartyId()), "a party left empty is disbanded");
		// second's leader is the random UUID; after that player leaves, member is the only one
		// left and must become leader.
		parties.removePlayer(second.getLeaderId());
		assertEquals(member, second.getLeaderId());
	}

	@Test
	void partiesAreSavedWithTheWorld() {
		PartySavedData parties = new PartySavedData();
		UUID leader = UUID.randomUUID();
		UUID member = UUID.randomUUID();
		PartySavedData.PartyInstance party = parties.createParty(leader);
		parties.addPlayerToParty(party.getPartyId(), member);
		party.recordLevel(member, 42);
		party.setPvpEnabled(true);
		// The tag m_7176_ fills from a new CompoundTag is passed to load, giving a separate
		// instance to read back from.
		PartySavedData loaded = PartySavedData.load(parties.m_7176_(new CompoundTag()));
		PartySavedData.PartyInstance back = loaded.getPartyOf(member);
		// Order is part of the check: leader first, then member, as they joined.
		assertEquals(List.of(leader, member), back.getMembers());
		assertEquals(42, back.level(member));
		assertTrue(back.isPvpEnabled());
	}

	@Test
	void levelGapBeyondTheRatioStopsSharedProgress() {
		// 100 and 150 differ by a factor of 1.5, inside 2.0; 100 and 10,000 differ by a factor of
		// 100, far beyond it.
		assertTrue(PartyProgressionPolicy.permits(List.of(100, 150), 2.0D));
		assertFalse(PartyProgressionPolicy.permits(List.of(100, 10_000), 2.0D));
		assertTrue(PartyProgressionPolicy.permits(List.of(100, 10_000), -1.0D), "-1 turns the check off");
	}
}
