package com.dragonminez.champions.novidades.cliente.imagens;

import java.net.URI;

/// Carrega uma imagem de URL: confere na política, usa a cópia do disco quando há, senão baixa e guarda, e decodifica
/// no teto de lado. Uma cópia do disco que não decodifica é apagada e baixada de novo.
public final class CarregadorImagens {

	private final Baixador baixador;
	private final CacheDisco cache;

	public CarregadorImagens(Baixador baixador, CacheDisco cache) {
		this.baixador = baixador;
		this.cache = cache;
	}

	public Decodificador.Imagem carregar(PoliticaUrl politica, String url, int maxKB, int maxPx) throws Exception {
		URI uri = politica.conferir(url);
		String chave = uri.toString();
		int tetoPx = PoliticaUrl.tetoPx(maxPx);
		byte[] guardados = cache.ler(chave);
		if (guardados != null && guardados.length <= PoliticaUrl.tetoBytes(maxKB)) {
			try {
				return Decodificador.decodificar(guardados, tetoPx);
			} catch (ImagemRecusada ruim) {
				cache.apagar(chave);
			}
		}
		byte[] bytes = baixador.baixar(politica, uri, PoliticaUrl.tetoBytes(maxKB));
		Decodificador.Imagem imagem = Decodificador.decodificar(bytes, tetoPx);
		cache.gravar(chave, bytes);
		return imagem;
	}
}
