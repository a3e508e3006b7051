package com.dragonminez.champions.novidades.cliente.imagens;

import java.util.Locale;
import java.util.regex.Pattern;

/// Duas grafias: `https://host/arquivo` na rede e `jar:namespace:caminho` no jar.
public record RefImagem(RefImagem.Tipo tipo, String ns, String caminho, String url) {

	public enum Tipo { JAR, HTTPS }

	/// Caracteres aceitos no namespace e no caminho de uma referência de jar.
	private static final Pattern NS = Pattern.compile("[a-z0-9_.-]{1,64}");
	private static final Pattern CAMINHO = Pattern.compile("[a-z0-9/._-]{1,256}");

	/// Devolve null para referência mal-formada ou que tente subir de diretório.
	public static RefImagem ler(String nbt) {
		if (nbt == null) {
			return null;
		}

		String p = nbt.trim();

		if (p.isEmpty() || p.length() > PoliticaUrl.URL_MAX) {
			return null;
		}

		if (p.startsWith("jar:")) {
			String resto = p.substring(4);
			int doisPontos = resto.indexOf(':');

			// Refuses a missing colon and an empty namespace. CAMINHO has no ':', so a second
			// colon fails later.
			if (doisPontos <= 0) {
				return null;
			}

			String ns = resto.substring(0, doisPontos);
			String caminho = resto.substring(doisPontos + 1);

			if (!NS.matcher(ns).matches() || !CAMINHO.matcher(caminho).matches()) {
				return null;
			}

			if (ns.contains("..") || ns.startsWith(".")) {
				return null;
			}

			// Example: "a/../b", "/a" and "a//b" are all refused.
			if (caminho.startsWith("/") || caminho.endsWith("/") || caminho.contains("//") || caminho.contains("..")) {
				return null;
			}

			return new RefImagem(Tipo.JAR, ns, caminho, null);
		}

		// Only the prefix is checked here. The URL is kept as written, with its original case and
		// spaces inside.
		if (p.toLowerCase(Locale.ROOT).startsWith("https://")) {
			return new RefImagem(Tipo.HTTPS, null, null, p);
		}

		return null;
	}

	public static String hashCurto(String url) {
		// A null URL hashes the same as "".
		return CacheDisco.sha256(url == null ? "" : url).substring(0, 16);
	}
}
