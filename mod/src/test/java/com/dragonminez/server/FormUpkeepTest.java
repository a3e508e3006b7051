/*
 * Runs one call of a form handler's upkeep on bare StatsData, with null as the first argument in
 * place of a player. transformed builds a created character in the superforms ssj1 form with its
 * resources refilled. Each test reads the exact energy before and after one upkeep and compares
 * them. The cases are the plain drain, a revert when energy is below the drain, an item timer
 * paying in place of ki, and a stack form sharing the drain with the main form.
 */
package com.dragonminez.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.StatsData;
import com.dragonminez.server.events.players.actionmode.FormModeHandler;
import com.dragonminez.server.events.players.actionmode.StackFormModeHandler;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/** A form's upkeep: a second of it costs ki, an item pays instead, and a player out of ki reverts. */
class FormUpkeepTest {

	/**
	 * Every test starts from this same state: a created character in a form, with its resources
	 * refilled, so energy readings compare against a known pool.
	 */
	private static StatsData transformed() {
		StatsData data = new StatsData(null);
		data.getStatus().setHasCreatedCharacter(true);
		data.getCharacter().setActiveForm("superforms", "ssj1");
		data.getResources().refill();
		return data;
	}

	@Test
	void aSecondOfFormDrainsTheFormsKi() {
		StatsData data = transformed();
		// Energy is read as BigDecimal and compared with compareTo, so a mere scale difference
		// such as 10.0 against 10.00 does not fail the check, as equals would.
		BigDecimal before = data.getResources().getCurrentEnergyExact();
		// The adjusted drain is the amount one upkeep call is expected to take. Its sign is
		// checked first so the test cannot pass on a zero drain.
		BigDecimal drain = BigDecimal.valueOf(data.getAdjustedEnergyDrain());
		assertTrue(drain.signum() > 0);
		new FormModeHandler().upkeep(null, data);
		assertEquals(0, before.subtract(drain).compareTo(data.getResources().getCurrentEnergyExact()));
		assertTrue(data.getCharacter().hasActiveForm());
	}

	@Test
	void aPlayerWhoCannotPayRevertsAndKeepsTheKiLeft() {
		StatsData data = transformed();
		// 0.5 stands below the drain: the form is expected to end, and the 0.5 is expected to stay
		// untouched rather than be partly spent. The 1e-6 tolerance absorbs float rounding.
		data.getResources().setCurrentEnergy(0.5F);
		new FormModeHandler().upkeep(null, data);
		assertFalse(data.getCharacter().hasActiveForm());
		assertEquals(0.5F, data.getResources().getCurrentEnergy(), 1.0E-6F);
	}

	@Test
	void anItemKeepsTheFormWithoutKi() {
		StatsData data = transformed();
		// The item timer is set to 40 ticks. One upkeep is expected to take 20 ticks from it,
		// leaving 20, and no energy.
		data.getCharacter().setActiveFormItemDurationTicks(40);
		BigDecimal before = data.getResources().getCurrentEnergyExact();
		new FormModeHandler().upkeep(null, data);
		assertEquals(20, data.getCharacter().getActiveFormItemDurationTicks());
		assertEquals(0, before.compareTo(data.getResources().getCurrentEnergyExact()));
	}

	@Test
	void twoFormsSplitTheDrainAndTheStackFormRevertsOnItsOwn() {
		StatsData data = transformed();
		data.getCharacter().setActiveStackForm("kaioken", "x2");
		BigDecimal before = data.getResources().getCurrentEnergyExact();
		// total is the drain read with both forms active. The two handlers together are expected
		// to spend within 0.0001 of it.
		BigDecimal total = BigDecimal.valueOf(data.getAdjustedEnergyDrain());
		new FormModeHandler().upkeep(null, data);
		new StackFormModeHandler().upkeep(null, data);
		BigDecimal spent = before.subtract(data.getResources().getCurrentEnergyExact());
		assertTrue(spent.subtract(total).abs().compareTo(new BigDecimal("0.0001")) < 0, "spent " + spent + " of " + total);
		// With energy at 0, only the stack handler runs, so only the stack form is expected to
		// drop; the main form stays because its handler is not called again.
		data.getResources().setCurrentEnergy(0.0F);
		new StackFormModeHandler().upkeep(null, data);
		assertFalse(data.getCharacter().hasActiveStackForm());
		assertTrue(data.getCharacter().hasActiveForm());
	}
}
