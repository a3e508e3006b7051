package com.dragonminez.champions.novidades.cliente.imagens;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/// Abre o pedido de uma imagem e devolve status, cabeçalhos e corpo.
public interface Transporte {

	/// URL e cabeçalhos do pedido.
	record Requisicao(URI url, Map<String, String> cabecalhos) {}

	/// Resposta recebida; fechar solta o corpo.
	final class Resposta implements Closeable {
		private final int status;
		private final Map<String, List<String>> cabecalhos; // a chave vem em caixa baixa
		private final InputStream corpo;

		public Resposta(int status, Map<String, List<String>> cabecalhos, InputStream corpo) {
			this.status = status;
			var entrada = new HashMap<String, List<String>>();
			if (cabecalhos != null) {
                // Entries with a null key or a null list are dropped. A null inside a list makes
                // List.copyOf throw.
                cabecalhos.forEach((chave, valores) -> {
                    if (chave != null && valores != null) {
                        entrada.put(chave.toLowerCase(Locale.ROOT), List.copyOf(valores));
                    }
                });
            }
			// If two names differ only in case, just one of their lists survives.
			this.cabecalhos = Map.copyOf(entrada);

			// A null body becomes an empty stream, so corpo() never returns null.
			this.corpo = corpo == null ? InputStream.nullInputStream() : corpo;
		}

		public int status() {
			return status;
		}

		/// Primeiro valor do cabeçalho, ou null.
		public String cabecalho(String nome) {
			// The lookup ignores case. A null name throws.
			List<String> valores = cabecalhos.get(nome.toLowerCase(Locale.ROOT));
			return valores == null || valores.isEmpty() ? null : valores.get(0);
		}

		/// Todos os valores do cabeçalho, em ordem.
		public List<String> todos(String nome) {
			return cabecalhos.getOrDefault(nome.toLowerCase(Locale.ROOT), List.of());
		}

		/// Corpo da resposta; nunca null.
		public InputStream corpo() {
            return corpo;
        }

		@Override
		public void close() {
			try {
                corpo.close();
            } catch (IOException | RuntimeException ignorada) {}
		}
	}

	/// `prazoEmNanos` é o instante-limite, na escala de System.nanoTime().
	Resposta abrir(Requisicao requisicao, long prazoEmNanos) throws IOException;
}
