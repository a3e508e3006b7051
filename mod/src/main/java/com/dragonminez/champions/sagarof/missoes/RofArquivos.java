package com.dragonminez.champions.sagarof.missoes;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/** Os arquivos que a saga grava e remove – sem Minecraft. */
public final class RofArquivos {

	private RofArquivos() {
	}

	/**
	 * These settings fix the exact text that gravar compares with the disk; changing them makes
	 * every file differ and be rewritten once.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

	/** Contagem de arquivos escritos, iguais e tirados, e o primeiro erro (vazio se nenhum). */
	public record Resumo(int escritos, int iguais, int tirados, String erro) {
		/**
		 * erro must not be null; empty means no error. Example: "escritos 3, iguais 40, tirados
		 * 1".
		 */
		public String linha() {
			return "escritos " + escritos + ", iguais " + iguais + ", tirados " + tirados
					+ (erro.isEmpty() ? "" : " (ERRO: " + erro + ")");
		}
	}

	public static java.nio.file.Path pastaMissoes(java.nio.file.Path dmz) {
		return dmz.resolve("quests").resolve("saga_rof");
	}

	public static java.nio.file.Path manifesto(java.nio.file.Path dmz) {
		return dmz.resolve("sagas").resolve("rof_saga.json");
	}

	/** Onde moram as missões laterais. */
	public static java.nio.file.Path pastaLaterais(java.nio.file.Path dmz) {
		return dmz.resolve("sidequests").resolve("saga_rof");
	}

	/** Ativa: grava as missões, o manifesto e as laterais, e remove os JSON que sobraram.
	 * Desligada: remove o manifesto e as laterais. */
	public static Resumo aplicar(java.nio.file.Path dmz, boolean ativa, Map<String, JsonObject> jsons,
								 JsonObject manifesto, Map<String, JsonObject> laterais) {
		// c holds the counts in the order written, unchanged, removed. Every error is collected,
		// but only the first reaches the Resumo.
		int[] c = new int[3];
		List<String> erros = new ArrayList<>();
		if (ativa) {
			// When off, the missions folder is not touched, so those files stay on disk.
			pasta(pastaMissoes(dmz), jsons, c, erros);
			gravar(manifesto(dmz), manifesto, c, erros);
			pasta(pastaLaterais(dmz), laterais, c, erros);
		} else {
			tirar(manifesto(dmz), c, erros);
			// todo JSON da pasta das laterais vai embora
			limparPasta(pastaLaterais(dmz), Map.of(), c, erros);
		}
		return new Resumo(c[0], c[1], c[2], erros.isEmpty() ? "" : erros.get(0));
	}

	private static void pasta(java.nio.file.Path pasta, Map<String, JsonObject> jsons, int[] c,
							  List<String> erros) {
		for (Map.Entry<String, JsonObject> missao : jsons.entrySet()) {
			gravar(pasta.resolve(missao.getKey()), missao.getValue(), c, erros);
		}
		// arquivo que saiu da saga (renomeado, cortado) também é removido: disco igual ao código
		limparPasta(pasta, jsons, c, erros);
	}

	/** Remove os JSON da pasta que não estão no mapa. */
	private static void limparPasta(java.nio.file.Path pasta, Map<String, JsonObject> jsons,
									 int[] c, List<String> erros) {
		if (!Files.isDirectory(pasta)) {
			return;
		}
		try (Stream<Path> entradas = Files.list(pasta)) {
			for (java.nio.file.Path p : entradas.toList()) {
				String nome = p.getFileName().toString();
				// Map keys are compared with bare file names, so they must look like "x.json", not
				// paths. Files not ending in .json are never removed.
				if (nome.endsWith(".json") && !jsons.containsKey(nome)) {
					tirar(p, c, erros);
				}
			}
		} catch (IOException e) {
			erros.add(pasta + ": " + e.getMessage());
		}
	}

	private static void gravar(java.nio.file.Path p, JsonObject json, int[] c, List<String> erros) {
		try {
			String novo = GSON.toJson(json) + "\n";
			// A file with identical text is left alone and counted as unchanged. An unreadable
			// file reads as "" and is rewritten.
			if (Files.isRegularFile(p) && novo.equals(lerTexto(p))) {
				c[1]++;
			} else {
				// Missing parent folders are created, so a first run works on an empty tree.
				Files.createDirectories(p.getParent());
				Files.writeString(p, novo, StandardCharsets.UTF_8);
				c[0]++;
			}
		} catch (IOException | RuntimeException e) {
			erros.add(p.getFileName() + ": " + e.getMessage());
		}
	}

	private static void tirar(java.nio.file.Path p, int[] c, List<String> erros) {
		try {
			// A file already gone is neither counted nor an error.
			if (Files.deleteIfExists(p)) {
				c[2]++;
			}
		} catch (IOException e) {
			erros.add(p.getFileName() + ": " + e.getMessage());
		}
	}

	static String lerTexto(java.nio.file.Path p) {
		try {
			return Files.readString(p, StandardCharsets.UTF_8);
		} catch (IOException | RuntimeException e) {
			return "";
		}
	}
}
