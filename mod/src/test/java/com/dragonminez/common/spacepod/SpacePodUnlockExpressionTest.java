/*
 * Unit tests for SpacePodUnlockExpression.parse and evaluate, using a Context built from three
 * sets. The sets hold completed quests, completed campaign routes and rules in force. The cases
 * cover an empty expression, "&", "|" with its precedence, "!" with parentheses, and parse errors.
 */
package com.dragonminez.common.spacepod;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

/** A space-pod destination opens by its unlock expression. */
class SpacePodUnlockExpressionTest {

	/** A player who completed {@code quests} and routes {@code routes}, on a server where {@code rules} hold. */
	private static SpacePodUnlockExpression.Context player(Set<String> quests, Set<String> routes,
			Set<SpacePodUnlockExpression.Rule> rules) {
		// Each query is answered only by membership in the matching set, so a test controls the
		// result fully through the sets it passes.
		return new SpacePodUnlockExpression.Context() {
			public boolean questCompleted(String questId) { return quests.contains(questId); }

			public boolean campaignRouteCompleted(String campaign) { return routes.contains(campaign); }

			public boolean rule(SpacePodUnlockExpression.Rule rule) { return rules.contains(rule); }
		};
	}

	@Test
	void aBlankExpressionIsOpenToEveryone() {
		// The empty string parses to an expression that is true even with all three sets empty.
		assertTrue(SpacePodUnlockExpression.parse("").evaluate(player(Set.of(), Set.of(), Set.of())));
	}

	@Test
	void andNeedsEveryPart() {
		SpacePodUnlockExpression gate = SpacePodUnlockExpression.parse("rule(OTHERWORLD_ENABLED) & quest(bulma_otherworld_drive)");
		// Two terms joined by "&" parse into an And node.
		assertInstanceOf(SpacePodUnlockExpression.And.class, gate);
		// Completing the quest without the OTHERWORLD_ENABLED rule in force fails the And.
		assertFalse(gate.evaluate(player(Set.of("bulma_otherworld_drive"), Set.of(), Set.of())));
		assertTrue(gate.evaluate(player(Set.of("bulma_otherworld_drive"), Set.of(),
				Set.of(SpacePodUnlockExpression.Rule.OTHERWORLD_ENABLED))));
	}

	@Test
	void orNeedsAnyPartAndAndBindsTighter() {
		// Because "&" binds tighter, this reads as quest(a) | (quest(b) & campaign(c)).
		SpacePodUnlockExpression gate = SpacePodUnlockExpression.parse("quest(a) | quest(b) & campaign(c)");
		// Quest a alone satisfies the left side of the "|".
		assertTrue(gate.evaluate(player(Set.of("a"), Set.of(), Set.of())));
		// Quest b without campaign c fails. With "|" binding tighter, (a | b) & c would instead
		// reject the first case.
		assertFalse(gate.evaluate(player(Set.of("b"), Set.of(), Set.of())));
		assertTrue(gate.evaluate(player(Set.of("b"), Set.of("c"), Set.of())));
	}

	@Test
	void notAndParenthesesInvert() {
		SpacePodUnlockExpression gate = SpacePodUnlockExpression.parse("!(quest(a) | quest(b))");
		// With neither quest completed, the group is false and "!" makes it true.
		assertTrue(gate.evaluate(player(Set.of(), Set.of(), Set.of())));
		assertFalse(gate.evaluate(player(Set.of("b"), Set.of(), Set.of())));
	}

	@Test
	void aMalformedExpressionIsRefused() {
		// A trailing "&" with no right-hand side is refused.
		assertThrows(IllegalArgumentException.class, () -> SpacePodUnlockExpression.parse("quest(a) &"));
		// "level" is not a known term, so the parser refuses it.
		assertThrows(IllegalArgumentException.class, () -> SpacePodUnlockExpression.parse("level(5)"));
	}
}
