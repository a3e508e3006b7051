/*
 * Checks that the validators for divine visual definitions flag a legend key longer than one
 * letter, and let through swap names that loading accepts even when capitalised or padded with
 * spaces.
 */
package com.dragonminez.champions.divino.visual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.divino.visual.logica.MarcaDef;
import com.dragonminez.champions.divino.visual.patamar2.logica.TrocaDef;
import com.google.gson.JsonParser;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The checks of the divine visual definitions report what loading would reject, and only that. */
class VisualDefsValidarTest {

	@Test
	void aLegendKeyOfTwoLettersIsReportedBesideAValidLetter() {
		// Legend "a" is a valid single letter and "ab" is not; only the second should be reported.
		MarcaDef def = MarcaDef.ler(JsonParser.parseString(
				"{\"cores\": {\"a\": \"#FF0000\", \"ab\": \"#00FF00\"}}").getAsJsonObject());
		List<String> erros = def.validar("human");
		// The error must quote the bad key as 'ab'.
		assertTrue(erros.stream().anyMatch(e -> e.contains("'ab'")), erros.toString());
	}

	@Test
	void swapNamesInCapitalsOrWithSpacesPassAsLoadingAcceptsThem() {
		// "Silhuetas" has a capital and " flocos " has surrounding spaces, and validation must
		// produce no errors for either.
		List<String> erros = TrocaDef.validar("namekian", JsonParser.parseString(
				"{\"detalhe\": \"Silhuetas\", \"resquicio\": {\"tipo\": \" flocos \"}}").getAsJsonObject());
		assertEquals(List.of(), erros);
	}
}
