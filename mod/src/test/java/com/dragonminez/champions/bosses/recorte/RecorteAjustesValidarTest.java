/*
 * Feeds RecorteAjustes.validar a corpo.posicao whose first item is text, and checks that it adds
 * exactly one error naming the full path.
 */
package com.dragonminez.champions.bosses.recorte;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The recorte settings from bosses.json. */
class RecorteAjustesValidarTest {

	@Test
	void aBodyPositionWithATextItemIsRefusedWithAMessage() {
		JsonObject mecanica = JsonParser.parseString("{\"corpo\": {\"posicao\": [\"x\", 184, -120]}}").getAsJsonObject();
		List<String> erros = new ArrayList<>();
		RecorteAjustes.validar(mecanica, erros);
		assertEquals(List.of("encontro.recorte.mecanica.corpo.posicao: precisa ser [x, y, z]"), erros);
	}
}
