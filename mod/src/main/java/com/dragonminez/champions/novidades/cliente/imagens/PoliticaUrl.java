package com.dragonminez.champions.novidades.cliente.imagens;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/// Decide quais URLs de imagem podem ser baixadas: só https, porta 443, domínio da lista do servidor e destino fora da rede local.
public final class PoliticaUrl implements Politica {

	/**
	 * URL_MAX caps both the raw text and the rebuilt canonical URL, and RefImagem.ler uses it too.
	 */
	public static final int URL_MAX = 2048;

	/// Teto (kb) e o padrão quando a config vem zerada.
	public static final int MAX_KB_TETO = 4096;
	public static final int MAX_KB_PADRAO = 2048;

	/// Teto (px), o padrão e o mínimo do lado da imagem.
	public static final int MAX_PX_TETO = 2048;
	public static final int MAX_PX_PADRAO = 2048;
	public static final int MAX_PX_MIN = 16;

	/**
	 * Only numbers the DNS thread names, so each one is distinct.
	 */
	private static final AtomicInteger CONTADOR_DNS = new AtomicInteger();

	/// Até 4 resoluções ao mesmo tempo; sem fila, o excesso é recusado.
	private static final ThreadPoolExecutor DNS = new ThreadPoolExecutor(
			0, 4, 30L, TimeUnit.SECONDS,
			new SynchronousQueue<>(),
			runnable -> {
				var thread = new Thread(runnable, "DMZ-NovImg-dns-" + CONTADOR_DNS.incrementAndGet());
				// Daemon, so a lookup that hangs never keeps the JVM from exiting.
				thread.setDaemon(true);
				return thread;
			});

	/// Injetável; por padrão é InetAddress.getAllByName.
	@FunctionalInterface
	public interface Resolvedor {
		InetAddress[] resolver(String host) throws IOException;
	}

	private final List<String> exatos;
	private final List<String> sufixos;   // ".exemplo.com", pra conferir com endsWith
	private final Resolvedor resolvedor;

	/**
	 * Each entry goes through entrada: invalid entries and IP literals are dropped without error,
	 * duplicates collapse and order is kept. A null list allows no domain at all.
	 */
	public PoliticaUrl(List<String> dominios, Resolvedor resolvedor) {
		var exato = new LinkedHashSet<String>();
		var sufixo = new LinkedHashSet<String>();
		if (dominios != null) {
			for (String bruto : dominios) {
				String entrada = entrada(bruto);
				if (entrada == null) continue;
				if (entrada.startsWith("*.")) {
                    // Keeps the dot: "*.exemplo.com" becomes ".exemplo.com". The bare
                    // "exemplo.com" then needs its own exact entry.
                    sufixo.add(entrada.substring(1));
                } else {
                    exato.add(entrada);
                }
			}
		}
		this.exatos = List.copyOf(exato);
		this.sufixos = List.copyOf(sufixo);
		this.resolvedor = resolvedor;
	}

	public static PoliticaUrl de(List<String> dominios) {
		return new PoliticaUrl(dominios, InetAddress::getAllByName);
	}

	/// O teto em bytes: zero ou menos cai no padrão, e nunca passa do teto.
	public static int tetoBytes(int kbNaConfig) {
		// Example: 0 gives 2048 kb = 2,097,152 bytes; 10000 gives 4096 kb = 4,194,304 bytes. The
		// product never overflows an int.
		int kb = kbNaConfig <= 0 ? MAX_KB_PADRAO : Math.min(kbNaConfig, MAX_KB_TETO);
		return kb * 1024;
	}

	/// O lado máximo em píxeis: zero cai no padrão, e nunca vai abaixo do mínimo nem acima do teto.
	public static int tetoPx(int pxNaConfig) {
		if (pxNaConfig <= 0) return MAX_PX_PADRAO;
		// Example: 8 becomes 16 and 5000 becomes 2048.
		return Math.max(MAX_PX_MIN, Math.min(pxNaConfig, MAX_PX_TETO));
	}

	/// Os domínios exatos e depois os curingas.
	public List<String> entradas() {
		var resultado = new ArrayList<>(exatos);
		for (String sufixo : sufixos) resultado.add("*" + sufixo);
		return resultado;
	}

	/// Lança com o motivo da recusa.
	public URI conferir(String urlBruta) throws ImagemRecusada {
		// The length is checked before trim, so surrounding whitespace counts toward URL_MAX.
		if (urlBruta == null || urlBruta.isBlank()) {
            throw ImagemRecusada.recusa("sem URL");
        }
		if (urlBruta.length() > URL_MAX) {
            throw ImagemRecusada.recusa("URL longa demais");
        }

		URI uri;
		try {
            uri = new URI(urlBruta.trim());
        } catch (URISyntaxException e) {
            throw ImagemRecusada.recusa("URL inválida");
        }
		return conferir(uri);
	}

	@Override
	public URI conferir(URI uri) throws ImagemRecusada {
		if (uri == null) throw ImagemRecusada.recusa("sem URL");

		if (!uri.isAbsolute() || uri.isOpaque()) {
            throw ImagemRecusada.recusa("URL não absoluta");
        }

		if (!"https".equalsIgnoreCase(uri.getScheme())) {
            throw ImagemRecusada.recusa("só https");
        }

		// recusa credencial na URL
		if (uri.getRawUserInfo() != null || uri.getRawAuthority() == null || uri.getRawAuthority().indexOf('@') >= 0) {
            throw ImagemRecusada.recusa("URL com usuário/senha");
        }

		// -1 means no port was written. An explicit ":443" passes and is dropped from the
		// canonical URL.
		if (uri.getPort() != -1 && uri.getPort() != 443) {
            throw ImagemRecusada.recusa("porta diferente de 443");
        }

		String host = uri.getHost();
		if (host == null) throw ImagemRecusada.recusa("host inválido");

		// Lowercase and without the trailing dot, so "Cdn.Exemplo.COM." compares equal to the list
		// entry "cdn.exemplo.com".
		host = semPontoFinal(host.toLowerCase(Locale.ROOT));

		if (ipLiteral(host)) throw ImagemRecusada.recusa("IP literal no lugar do domínio");
		if (!hostValido(host)) throw ImagemRecusada.recusa("host inválido");

		if (!permitido(host)) throw ImagemRecusada.recusa("domínio fora da lista do servidor: " + host);

		// monta a URL canônica: caminho e query intactos, sem porta, credencial nem fragmento
		String caminho = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
		String canon = "https://" + host + caminho + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
		if (canon.length() > URL_MAX) throw ImagemRecusada.recusa("URL longa demais");

		try {
            // toASCIIString percent-encodes any non-ASCII characters in the path or query, so the
            // URI returned holds only ASCII.
            return new URI(new URI(canon).toASCIIString());
        } catch (URISyntaxException e) {
            throw ImagemRecusada.recusa("URL inválida");
        }
	}

	public boolean permite(String url) {
		try { conferir(url); return true; } catch (ImagemRecusada recusada) { return false; }
	}

	/// Os sufixos guardam o ponto inicial, então "*.exemplo.com" não casa com "outroexemplo.com".
	boolean permitido(String host) {
		if (exatos.contains(host)) return true;
		for (String sufixo : sufixos) if (host.endsWith(sufixo)) return true;
		return false;
	}

	@Override
	public void conferirDestino(URI uri, long prazoEmNanos) throws ImagemRecusada {
		String host = uri.getHost();
		Future<InetAddress[]> consulta;
		try {
			// Refused straight away when four lookups are already running.
			consulta = DNS.submit(() -> resolvedor.resolver(host));
		} catch (RejectedExecutionException e) {
			throw ImagemRecusada.falha("DNS ocupado");
		}
		try {
			// o get espera uma duração, então conta o que resta do prazo
			InetAddress[] enderecos = consulta.get(Math.max(0, prazoEmNanos - System.nanoTime()), TimeUnit.NANOSECONDS);
			if (enderecos == null || enderecos.length == 0) {
                throw ImagemRecusada.falha("nome não resolveu: " + host);
            }
			// A single local address is enough to refuse the host, even if it also has public
			// records.
			for (InetAddress address : enderecos) {
                if (enderecoProibido(address)) {
                    throw ImagemRecusada.recusa("o domínio aponta para a rede local: " + host);
                }
            }
		} catch (InterruptedException e) {
			// Cancelling interrupts the lookup thread, and the interrupt flag is restored for the
			// caller.
			consulta.cancel(true);
			Thread.currentThread().interrupt();
			throw new ImagemRecusada("DNS interrompido", false, e);
		} catch (TimeoutException e) {
			consulta.cancel(true);
			throw ImagemRecusada.falha("DNS passou do prazo: " + host);
		} catch (ExecutionException e) {
			// Errors thrown by the resolver arrive wrapped, and their cause is passed on.
			throw new ImagemRecusada("nome não resolveu: " + host, false, e.getCause());
		}
	}

	/**
	 * Example: " *.Exemplo.COM. " gives "*.exemplo.com". A bare "*" or an IP gives null.
	 */
	static String entrada(String bruto) {
		if (bruto == null) return null;
		String entrada = bruto.trim().toLowerCase(Locale.ROOT);
		boolean curinga = entrada.startsWith("*.");
		String host = semPontoFinal(curinga ? entrada.substring(2) : entrada);
		if (ipLiteral(host) || !hostValido(host)) return null;
		return curinga ? "*." + host : host;
	}

	static String semPontoFinal(String host) {
		return host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
	}

	/// Trata como IP qualquer host com ':' ou colchetes, ou cujo último rótulo começa com dígito.
	static boolean ipLiteral(String host) {
		if (host.isEmpty()) return false;
		if (host.indexOf(':') >= 0 || host.indexOf('[') >= 0 || host.indexOf(']') >= 0) return true;
		int ultimo = host.lastIndexOf('.');
		// If the host ends in '.', the last label is empty and the first character is tested
		// instead. With no dot at all, ultimo is -1 and the index is 0.
		char primeiro = host.charAt(ultimo + 1 < host.length() ? ultimo + 1 : 0);
		return primeiro >= '0' && primeiro <= '9';
	}

	/// Só letras ASCII minúsculas, dígitos e hífen, com pelo menos um ponto.
	static boolean hostValido(String host) {
		// 253 and 63 are the DNS name and label length limits. Uppercase fails, so callers
		// lowercase first.
		if (host.isEmpty() || host.length() > 253 || host.indexOf('.') < 0) return false;
		// The -1 keeps empty labels, so "a..b" and "a.b." are refused.
		for (String rotulo : host.split("\\.", -1)) {
			if (rotulo.isEmpty() || rotulo.length() > 63) return false;
			if (rotulo.charAt(0) == '-' || rotulo.charAt(rotulo.length() - 1) == '-') return false;
			for (int i = 0; i < rotulo.length(); i++) {
				char c = rotulo.charAt(i);
				if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-')) return false;
			}
		}
		return true;
	}

	/**
	 * Besides the flags: 0/8, 240/4 and above, 100.64/10, 198.18/15, and IPv6 fc00::/7. Any other
	 * address type is refused.
	 */
	static boolean enderecoProibido(InetAddress addr) {
		if (addr.isAnyLocalAddress() || addr.isLoopbackAddress() || addr.isLinkLocalAddress()
				|| addr.isSiteLocalAddress() || addr.isMulticastAddress()) {
			return true;
		}
		byte[] bytes = addr.getAddress();
		if (addr instanceof Inet4Address) {
			int b0 = bytes[0] & 0xFF;
			int b1 = bytes[1] & 0xFF;
			return b0 == 0
					|| b0 >= 240
					|| (b0 == 100 && b1 >= 64 && b1 <= 127)
					|| (b0 == 198 && (b1 == 18 || b1 == 19));
		}
		if (addr instanceof Inet6Address) {
			return (bytes[0] & 0xFE) == 0xFC;
		}
		return true;
	}
}
