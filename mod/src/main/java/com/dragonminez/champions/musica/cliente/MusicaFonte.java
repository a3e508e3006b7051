package com.dragonminez.champions.musica.cliente;

import com.dragonminez.champions.musica.MusicaTabela;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Onde o cliente encontra os {@code .ogg} da música de combate.
 */
final class MusicaFonte {
	private MusicaFonte() {
	}

	/**
	 * Pasta dos sons embutidos.
	 */
	static final String PASTA_RECURSO = "musica_combate/";

	/**
	 * Subpasta de {@code config/dragonminez} para arquivos soltos.
	 */
	static final String PASTA_DISCO = "musica";

	/**
	 * Caminho do {@code .ogg} solto em {@code config/dragonminez/musica}, ou {@code null} se o nome é inválido,
	 * sai da pasta ou o arquivo não existe.
	 */
	static Path noDisco(Path pastaConfig, String nome) {
		if (!MusicaTabela.nomeValido(nome) || pastaConfig == null) {
			return null;
		}
		// The folder is normalized too, so startsWith compares two normalized paths.
		final var pasta = pastaConfig.resolve("dragonminez").resolve(PASTA_DISCO).normalize();
		final var p = pasta.resolve(nome + ".ogg").normalize(); // normalize + startsWith: o nome não sai da pasta
		// A name like ../x normalizes to config/dragonminez/x.ogg, which fails startsWith, so the
		// result is null. Directories also return null.
		return p.startsWith(pasta) && Files.isRegularFile(p) ? p : null;
	}

	/**
	 * Local do som no formato {@code dragonminez:musica_combate/nome}.
	 */
	static String localDoSom(String nome) {
		return "dragonminez:" + PASTA_RECURSO + nome;
	}
}
