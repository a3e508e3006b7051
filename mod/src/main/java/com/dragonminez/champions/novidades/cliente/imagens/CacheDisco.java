package com.dragonminez.champions.novidades.cliente.imagens;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.function.LongSupplier;
import java.util.stream.Stream;

/// Cache em disco dos bytes baixados, um arquivo por URL (nome = sha-256 da URL). O uso renova a data do arquivo e,
/// passado o teto de bytes, os menos usados saem primeiro.
public final class CacheDisco {

	private static final String EXTENSAO = ".img";

	private final Path pasta;
	private final long tetoBytes;
	private final LongSupplier relogioMs;

	public CacheDisco(Path pasta, long tetoBytes, LongSupplier relogioMs) {
		this.pasta = pasta;
		this.tetoBytes = tetoBytes;
		this.relogioMs = relogioMs;
	}

	/// Sha-256 do texto em UTF-8, em hexadecimal minúsculo.
	public static String sha256(String texto) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(texto.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 indisponível", e);
		}
	}

	private Path arquivo(String url) {
		return pasta.resolve(sha256(url) + EXTENSAO);
	}

	/// Os bytes guardados da URL, ou null sem cópia (ou se a leitura falhar).
	public synchronized byte[] ler(String url) {
		Path arquivo = arquivo(url);
		try {
			if (!Files.isRegularFile(arquivo)) return null;
			byte[] bytes = Files.readAllBytes(arquivo);
			Files.setLastModifiedTime(arquivo, FileTime.fromMillis(relogioMs.getAsLong()));
			return bytes;
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	/// Guarda os bytes da URL e despeja os mais antigos acima do teto. Falhas de disco são ignoradas: o cache é só atalho.
	public synchronized void gravar(String url, byte[] bytes) {
		if (bytes == null || bytes.length > tetoBytes) return;
		try {
			Files.createDirectories(pasta);
			Path temporario = Files.createTempFile(pasta, "novo", ".tmp");
			Files.write(temporario, bytes);
			Path destino = arquivo(url);
			Files.move(temporario, destino, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			Files.setLastModifiedTime(destino, FileTime.fromMillis(relogioMs.getAsLong()));
			despejar();
		} catch (IOException | RuntimeException ignorada) {
		}
	}

	/// Tira a cópia da URL (por exemplo, quando ela não decodifica mais).
	public synchronized void apagar(String url) {
		try {
			Files.deleteIfExists(arquivo(url));
		} catch (IOException ignorada) {
		}
	}

	private void despejar() throws IOException {
		List<Path> arquivos = new ArrayList<>();
		try (Stream<Path> lista = Files.list(pasta)) {
			lista.filter(p -> p.getFileName().toString().endsWith(EXTENSAO)).forEach(arquivos::add);
		}
		long total = 0;
		for (Path p : arquivos) total += Files.size(p);
		if (total <= tetoBytes) return;
		arquivos.sort(Comparator.comparingLong(p -> {
			try {
				return Files.getLastModifiedTime(p).toMillis();
			} catch (IOException e) {
				return Long.MIN_VALUE;
			}
		}));
		for (Path p : arquivos) {
			if (total <= tetoBytes) break;
			long tamanho = Files.size(p);
			Files.deleteIfExists(p);
			total -= tamanho;
		}
	}
}
