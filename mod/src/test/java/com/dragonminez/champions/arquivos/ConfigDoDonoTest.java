package com.dragonminez.champions.arquivos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The owner's config: a missing file is generated, a broken one is reported where it breaks and left as is, new fields get defaults. */
class ConfigDoDonoTest {

	/**
	 * Cfg::new supplies these initializer values as the defaults.
	 */
	static final class Cfg {
		boolean ativo = true;
		int limite = 5;
	}

	@TempDir
	Path pasta;

	@Test
	void missingIsGeneratedBrokenIsReportedAndNewFieldsGetDefaults() throws Exception {
		Gson gson = new Gson();
		Path f = pasta.resolve("dono.json");
		ConfigDoDono.Carga<Cfg> criada = ConfigDoDono.carregar(f, Cfg.class, Cfg::new, gson);
		assertTrue(criada.ok() && criada.criado() && Files.exists(f));

		// The missing value after limite sits on the second line, which the error text must name.
		Files.writeString(f, "{\"ativo\": false,\n \"limite\": }", StandardCharsets.UTF_8);
		ConfigDoDono.Carga<Cfg> quebrada = ConfigDoDono.carregar(f, Cfg.class, Cfg::new, gson);
		assertFalse(quebrada.ok());
		assertTrue(quebrada.erro().contains("linha 2"), quebrada.erro());
		assertEquals("{\"ativo\": false,\n \"limite\": }", Files.readString(f, StandardCharsets.UTF_8));

		Files.writeString(f, "{\"ativo\": false}", StandardCharsets.UTF_8);
		ConfigDoDono.Carga<Cfg> antiga = ConfigDoDono.carregar(f, Cfg.class, Cfg::new, gson);
		assertTrue(antiga.ok());
		assertFalse(antiga.valor().ativo);
		// Only limite is listed because the file lacks it, while ativo keeps the false read from
		// the file.
		assertEquals(List.of("limite"), antiga.faltando());
		// The .novo file is written next to the original; the original's content is not checked
		// here.
		assertTrue(antiga.novoGravado() && Files.exists(pasta.resolve("dono.json.novo")));
	}
}
