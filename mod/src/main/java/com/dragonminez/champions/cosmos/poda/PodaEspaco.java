/*
 * Finds region files that hold only empty chunks and writes pruned copies of them. Each chunk is
 * judged empty when its decoded NBT has only air in its section palettes, has no entities, ticks,
 * structures or unknown keys, and the same-named file in the entities folder shows no saved
 * entities for that slot. analisar runs analisarArquivo on every region file and only totals
 * counts and estimated sizes. gerar runs the same analysis, writes each file's kept chunks into a
 * new folder, and copies unreadable region files and other plain files unchanged. trocar then
 * swaps the folders by renaming them, while datas reads only the headers to count last-write
 * timestamps per day.
 */
package com.dragonminez.champions.cosmos.poda;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public final class PodaEspaco {

	/**
	 * Size of one sector in bytes. The header takes two sectors (locations, then timestamps),
	 * which is why 8192 and first data sector 2 appear below.
	 */
	static final int SETOR = 4096;

	private PodaEspaco() {
	}

	/**
	 * analisar and gerar call this after each region file with the number done so far and the
	 * total.
	 */
	@FunctionalInterface
	public interface Progresso {
		void passo(int processados, int total);
	}

	/**
	 * Totals across all region files. bytesDepois is an estimate built by somar, and bytesEscritos
	 * is filled only by gerar.
	 */
	public static final class Resultado {
		public int arquivos;
		public int arquivosDepois;
		public int chunks;
		public int vazios;
		public int mantidos;
		public int erros;
		public long bytesAntes;
		public long bytesDepois;
		public long bytesEscritos;
		public boolean cancelado;
		public final java.util.Map<String, Integer> motivos = new java.util.TreeMap<>();

		/**
		 * Cuts everything from " (" on, so that "blocos (x)" and "blocos (y)" both count under
		 * "blocos". A reason such as "compressão 4" has no " (" and stays as it is.
		 */
		void motivo(String m) {
			motivos.merge(m.contains(" (") ? m.substring(0, m.indexOf(" (")) : m, 1, Integer::sum);
		}

		/**
		 * Math.max(1, chunks) keeps the percentage at 0.0% instead of dividing by zero when no
		 * chunk was read. trim drops the final newline.
		 */
		public String resumo() {
			StringBuilder b = new StringBuilder();
			b.append("regi\u00f5es .mca: ").append(arquivos).append(" (").append(humano(bytesAntes))
					.append(")  chunks: ").append(chunks).append('\n');
			b.append("vazios (saem): ").append(vazios)
					.append(String.format(Locale.ROOT, " (%.1f%%)", 100.0 * vazios / Math.max(1, chunks)))
					.append("  mantidos: ").append(mantidos).append('\n');
			b.append("depois: ").append(arquivosDepois).append(" regi\u00f5es, ~").append(humano(bytesDepois))
					.append(" (economia ~").append(humano(Math.max(0, bytesAntes - bytesDepois))).append(")\n");
			if (!motivos.isEmpty()) {
				b.append("motivos para manter: ");
				motivos.forEach((k, v) -> b.append(k).append('=').append(v).append("  "));
				b.append('\n');
			}
			if (erros > 0) {
				b.append("erros de leitura: ").append(erros).append(" (esses chunks/arquivos foram MANTIDOS)\n");
			}
			if (cancelado) {
				b.append("CANCELADO antes do fim\n");
			}
			return b.toString().trim();
		}
	}

	/**
	 * Stands in for a byte, int or long array tag whose contents were skipped. Only the element
	 * count is kept, which is all verdade needs.
	 */
	record Arranjo(int n) {}

	/**
	 * Reads the root tag's type byte and discards its name, then decodes the payload. A root type
	 * of 0 or any unlisted type ends in an IOException.
	 */
	static Object lerNbt(byte[] cru) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(cru));
		int t = in.readUnsignedByte();
		in.readUTF();
		return tag(in, t, 0);
	}

	/**
	 * Recursively turns an NBT payload into boxed numbers, String, List, LinkedHashMap (which
	 * keeps the key order) or Arranjo. The depth limit makes deeply nested input fail with an
	 * IOException rather than run the stack out.
	 */
	private static Object tag(DataInputStream in, int t, int prof) throws IOException {
		if (prof > 512) throw new IOException("nbt fundo demais");
		switch (t) {
			case 1 -> {
				return in.readByte();
			}
			case 2 -> {
				return in.readShort();
			}
			case 3 -> {
				return in.readInt();
			}
			case 4 -> {
				return in.readLong();
			}
			case 5 -> {
				return in.readFloat();
			}
			case 6 -> {
				return in.readDouble();
			}
			case 7 -> {
				int n = in.readInt();
				pular(in, n);
				return new Arranjo(n);
			}
			case 8 -> {
				return in.readUTF();
			}
			case 9 -> {
				int et = in.readUnsignedByte();
				int n = in.readInt();
				if (n < 0) throw new IOException("lista negativa");
				// The starting capacity is capped, so a huge declared count does not allocate up
				// front. Truncated data then fails with an EOF while the elements are read.
				List<Object> l = new ArrayList<>(Math.min(n, SETOR));
				// List elements have no type byte or name of their own; all of them are read with
				// the single element type et.
				for (int i = 0; i < n; i++) l.add(tag(in, et, prof + 1));
				return l;
			}
			case 10 -> {
				Map<String, Object> m = new LinkedHashMap<>();
				while (true) {
					int tt = in.readUnsignedByte();
					// Tag type 0 closes the compound.
					if (tt == 0) break;
					String nome = in.readUTF();
					m.put(nome, tag(in, tt, prof + 1));
				}
				return m;
			}
			case 11 -> {
				int n = in.readInt();
				// Four bytes per int. The 4L keeps the product from overflowing int, and a
				// negative count is rejected in pular.
				pular(in, 4L * n);
				return new Arranjo(n);
			}
			case 12 -> {
				int n = in.readInt();
				pular(in, 8L * n);
				return new Arranjo(n);
			}
			default -> throw new IOException("tag NBT desconhecida " + t);
		}
	}

	/**
	 * skip may return 0 even before the end of the stream. In that case one byte is read to tell a
	 * stall from a truly truncated input.
	 */
	private static void pular(DataInputStream in, long n) throws IOException {
		if (n < 0) throw new IOException("tamanho negativo");
		while (n > 0) {
			long k = in.skip(n);
			if (k <= 0) {
				if (in.read() < 0) throw new EOFException("nbt truncado");
				k = 1;
			}
			n -= k;
		}
	}

	/**
	 * Type 1 is gzip, 2 is zlib and 3 is an uncompressed copy of the range. Any other type returns
	 * null, which callers record as a reason to keep the chunk.
	 */
	static byte[] descomprimir(int tipo, byte[] dado, int ini, int len) throws IOException {
		InputStream in = switch (tipo) {
			case 1 -> new GZIPInputStream(new ByteArrayInputStream(dado, ini, len));
			case 2 -> new InflaterInputStream(new ByteArrayInputStream(dado, ini, len));
			case 3 -> {
				byte[] b = new byte[len];
				System.arraycopy(dado, ini, b, 0, len);
				yield new ByteArrayInputStream(b);
			}
			default -> null;
		};
		if (in == null) return null;
		try (InputStream s = in) {
			return s.readAllBytes();
		}
	}

	/**
	 * carga holds the 4-byte length, then the compression byte, then the data. externo is the high
	 * bit of that byte, which the code reports as an external .mcc chunk. setores is the one-byte
	 * sector count from the header.
	 */
	record Entrada(int indice, int setores, int carimbo, byte[] carga, boolean externo) {}

	// Cabeçalho: 1024 entradas de posição (3 bytes de setor + 1 de contagem) e depois 1024 carimbos de tempo.
	static List<Entrada> lerRegiao(byte[] d) {
		List<Entrada> out = new ArrayList<>();
		// A file too short to hold both header sectors yields no entries, so callers see it as
		// having zero chunks.
		if (d.length < 8192) return out;
		for (int i = 0; i < 1024; i++) {
			int off = ((d[i * 4] & 0xFF) << 16) | ((d[i * 4 + 1] & 0xFF) << 8) | (d[i * 4 + 2] & 0xFF);
			int cnt = d[i * 4 + 3] & 0xFF;
			// A location of all zeros marks a slot that holds no chunk.
			if (off == 0 && cnt == 0) continue;
			int ts = int32(d, SETOR + i * 4);
			long p = (long) off * SETOR;
			// off >= 2 keeps the data from pointing into the header. The p + 5 check makes sure
			// the length and the compression byte are both present.
			if (off >= 2 && p + 5 <= d.length) {
				int ln = int32(d, (int) p);
				// For example, off=2 and ln=1000 copy 1004 bytes starting at byte 8192. A length
				// that is zero, negative or past the end of the file gives an entry with null
				// carga instead.
				if (ln > 0 && p + 4 + ln <= d.length) {
					byte[] carga = new byte[4 + ln];
					System.arraycopy(d, (int) p, carga, 0, 4 + ln);
					out.add(new Entrada(i, cnt, ts, carga, (d[(int) p + 4] & 0x80) != 0));
					continue;
				}
			}
			out.add(new Entrada(i, cnt, ts, null, false));
		}
		return out;
	}

	/**
	 * Big-endian signed 32-bit read. Callers mask the result when they need it unsigned.
	 */
	private static int int32(byte[] d, int p) {
		return ((d[p] & 0xFF) << 24) | ((d[p + 1] & 0xFF) << 16) | ((d[p + 2] & 0xFF) << 8) | (d[p + 3] & 0xFF);
	}

	/**
	 * Returns the slots that must be kept because of saved entities. A missing entities file gives
	 * an empty set. An unreadable one keeps all 1024 slots, and any entry that cannot be decoded,
	 * or whose Entities value is truthy, is kept.
	 */
	static Set<Integer> chunksComEntidades(Path entidades) {
		Set<Integer> manter = new HashSet<>();
		if (entidades == null || !Files.isRegularFile(entidades)) return manter;
		List<Entrada> itens;
		try {
			itens = lerRegiao(Files.readAllBytes(entidades));
		} catch (IOException | RuntimeException e) {
			for (int i = 0; i < 1024; i++) manter.add(i);
			return manter;
		}
		for (Entrada e : itens) {
			if (e.carga() == null || e.externo()) {
				manter.add(e.indice());
				continue;
			}
			try {
				byte[] cru = descomprimir(e.carga()[4] & 0xFF, e.carga(), 5, e.carga().length - 5);
				if (cru == null) {
					manter.add(e.indice());
					continue;
				}
				Object t = lerNbt(cru);
				Object ents = t instanceof Map<?, ?> m ? m.get("Entities") : null;
				if (verdade(ents)) manter.add(e.indice());
			} catch (IOException | RuntimeException x) {
				manter.add(e.indice());
			}
		}
		return manter;
	}

	/**
	 * Block names counted as empty space when a section palette is checked.
	 */
	static final Set<String> AR = Set.of("minecraft:air", "minecraft:void_air", "minecraft:cave_air");

	/**
	 * Truthiness test: null, empty lists, maps and strings, zero-length arrays and zero numbers
	 * (for example Byte 0 or 0.0f) are false. Any other value is true.
	 */
	static boolean verdade(Object o) {
		if (o == null) return false;
		if (o instanceof List<?> l) return !l.isEmpty();
		if (o instanceof Map<?, ?> m) return !m.isEmpty();
		if (o instanceof String s) return !s.isEmpty();
		if (o instanceof Arranjo a) return a.n() > 0;
		if (o instanceof Number n) return n.doubleValue() != 0;
		return true;
	}

	/**
	 * Top-level chunk keys that classificar understands. Any other key keeps the chunk.
	 */
	static final Set<String> CHAVES_CONHECIDAS = Set.of("DataVersion", "xPos", "yPos", "zPos", "Status",
			"LastUpdate", "InhabitedTime", "sections", "block_entities", "block_ticks", "fluid_ticks",
			"PostProcessing", "Heightmaps", "structures", "CarvingMasks", "isLightOn", "entities", "Lights",
			"blending_data", "below_zero_retrogen", "UpgradeData", "ForgeCaps");

	// Devolve o motivo para manter o chunk, ou null se ele estiver vazio.
	static String classificar(Object tag) {
		if (!(tag instanceof Map<?, ?> m) || !m.containsKey("DataVersion")) return "sem DataVersion";
		List<String> desconhecidas = new ArrayList<>();
		for (Object k : m.keySet()) {
			if (!CHAVES_CONHECIDAS.contains(String.valueOf(k))) desconhecidas.add(String.valueOf(k));
		}
		if (!desconhecidas.isEmpty()) {
			// Sorting makes the reason text the same on every run, whatever the key order in the
			// file.
			desconhecidas.sort(null);
			return "chave desconhecida " + String.join(",", desconhecidas);
		}
		Object caps = m.get("ForgeCaps");
		// An absent ForgeCaps or an empty compound passes. Any other value, even one that is not a
		// compound, keeps the chunk.
		if (caps != null && !(caps instanceof Map<?, ?> cm && cm.isEmpty())) return "ForgeCaps";
		Object up = m.get("UpgradeData");
		if (up != null && !(up instanceof Map<?, ?> um && um.isEmpty())) return "UpgradeData";
		// The order here decides which reason is reported when several of them apply.
		for (String k : new String[]{"block_entities", "entities", "block_ticks", "fluid_ticks"}) {
			if (verdade(m.get(k))) return k;
		}
		if (m.get("structures") instanceof Map<?, ?> st
				&& (verdade(st.get("starts")) || verdade(st.get("References")))) return "structures";
		// The chunk is kept as soon as any section palette has a name that is not in AR, and that
		// name is put in the reason.
		if (m.get("sections") instanceof List<?> secoes) {
			for (Object so : secoes) {
				if (!(so instanceof Map<?, ?> sec)) continue;
				if (!(sec.get("block_states") instanceof Map<?, ?> bs)) continue;
				if (!(bs.get("palette") instanceof List<?> pal)) continue;
				for (Object b : pal) {
					Object nome = b instanceof Map<?, ?> bm ? bm.get("Name") : null;
					if (!AR.contains(nome)) return "blocos (" + nome + ")";
				}
			}
		} else if (m.containsKey("sections") && verdade(m.get("sections"))) {
			return "sections estranho";
		}
		return null;
	}

	/**
	 * Outcome for one region file. ilegivel means the file must be carried over whole, and
	 * setoresMantidos feeds the size estimate in somar.
	 */
	static final class Analise {
		final List<Entrada> mantidas = new ArrayList<>();
		int chunks;
		int vazios;
		int mantidos;
		int erros;
		long setoresMantidos;
		boolean ilegivel;
	}

	static Analise analisarArquivo(Path mca, Path pastaEntidades, Resultado r) {
		Analise a = new Analise();
		byte[] dado;
		try {
			dado = Files.readAllBytes(mca);
		} catch (IOException | RuntimeException e) {
			a.ilegivel = true;
			a.erros++;
			r.motivo("erro lendo regi\u00e3o");
			return a;
		}
		List<Entrada> itens;
		try {
			itens = lerRegiao(dado);
		} catch (RuntimeException e) {
			a.ilegivel = true;
			a.erros++;
			r.motivo("erro lendo regi\u00e3o");
			return a;
		}
		// A single entry without a readable payload marks the whole file unreadable, with all its
		// entries counted as kept. gerar then copies that file byte for byte.
		for (Entrada e : itens) {
			if (e.carga() == null) {
				a.ilegivel = true;
				a.erros++;
				a.chunks = itens.size();
				a.mantidos = itens.size();
				r.motivo("setor inv\u00e1lido");
				return a;
			}
		}
		// The entities file must have the same name as the region file. With no entities folder,
		// every chunk gets the reason "sem pasta entities" and is kept.
		Set<Integer> comEnt = pastaEntidades == null ? null
				: chunksComEntidades(pastaEntidades.resolve(mca.getFileName().toString()));
		for (Entrada e : itens) {
			a.chunks++;
			String motivo = null;
			if (comEnt == null) {
				motivo = "sem pasta entities";
			} else if (e.carga() == null) {
				motivo = "setor inv\u00e1lido";
			} else if (e.externo()) {
				motivo = "chunk externo .mcc";
			} else {
				try {
					byte[] cru = descomprimir(e.carga()[4] & 0xFF, e.carga(), 5, e.carga().length - 5);
					motivo = cru == null ? "compress\u00e3o " + (e.carga()[4] & 0xFF) : classificar(lerNbt(cru));
				} catch (IOException | RuntimeException x) {
					motivo = "erro NBT";
					a.erros++;
				}
			}
			// The entity check runs only after the chunk's content has been found empty.
			if (motivo == null && comEnt.contains(e.indice())) motivo = "entidades salvas";
			if (motivo == null) {
				a.vazios++;
			} else {
				a.mantidos++;
				a.mantidas.add(e);
				// Uses the header's sector count, not the payload length, so the estimate matches
				// the sectors the chunk occupies now.
				a.setoresMantidos += e.setores();
				r.motivo(motivo);
			}
		}
		return a;
	}

	/**
	 * Takes only regular files whose names match REGIAO, and sorts them so they are processed in a
	 * fixed order.
	 */
	private static List<Path> regioes(Path pastaRegiao) throws IOException {
		List<Path> l = new ArrayList<>();
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(pastaRegiao)) {
			for (Path p : ds) {
				if (Files.isRegularFile(p) && REGIAO.matcher(p.getFileName().toString()).matches()) l.add(p);
			}
		}
		l.sort(null);
		return l;
	}

	/**
	 * Groups 1 and 2 are the region's x and z, which may be negative.
	 */
	static final Pattern REGIAO = Pattern.compile("^r\\.(-?\\d+)\\.(-?\\d+)\\.mca$");

	/**
	 * Dry run that writes nothing. parar is checked before each file, so a cancel leaves the
	 * totals of the files already done.
	 */
	public static Resultado analisar(Path pastaRegiao, Path pastaEntidades, Progresso prog, BooleanSupplier parar)
			throws IOException {
		Resultado r = new Resultado();
		Path ent = pastaEntidades != null && Files.isDirectory(pastaEntidades) ? pastaEntidades : null;
		List<Path> arqs = regioes(pastaRegiao);
		r.arquivos = arqs.size();
		int feitos = 0;
		for (Path f : arqs) {
			if (parar != null && parar.getAsBoolean()) {
				r.cancelado = true;
				break;
			}
			long tam = tamanho(f);
			r.bytesAntes += tam;
			Analise a = analisarArquivo(f, ent, r);
			somar(r, a, tam);
			if (prog != null) prog.passo(++feitos, arqs.size());
		}
		return r;
	}

	/**
	 * An unreadable file counts at its full size and, if it recorded no kept chunks, as one kept
	 * item. A readable file is estimated at two header sectors plus its kept sectors, so three
	 * chunks of 2 sectors give 8192 + 24576 = 32768 bytes. A file with nothing kept adds nothing.
	 */
	private static void somar(Resultado r, Analise a, long tam) {
		r.chunks += a.chunks;
		r.vazios += a.vazios;
		r.mantidos += a.mantidos;
		r.erros += a.erros;
		if (a.ilegivel) {
			r.arquivosDepois++;
			r.bytesDepois += tam;
			if (a.mantidos == 0) r.mantidos++;
		} else if (a.mantidos > 0) {
			r.arquivosDepois++;
			r.bytesDepois += 2L * SETOR + a.setoresMantidos * SETOR;
		}
	}

	/**
	 * Returns 0 when the size cannot be read, so totals go on without that file.
	 */
	private static long tamanho(Path p) {
		try {
			return Files.size(p);
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * Refuses to run without an entities folder, or when the destination already exists, before it
	 * writes anything. Unlike analisar, it cannot be cancelled.
	 */
	public static Resultado gerar(Path pastaRegiao, Path pastaEntidades, Path destino, Progresso prog)
			throws IOException {
		if (pastaEntidades == null || !Files.isDirectory(pastaEntidades)) {
			throw new IOException("sem a pasta entities/: n\u00e3o d\u00e1 para provar que um chunk n\u00e3o tem entidade; nada foi feito");
		}
		if (Files.exists(destino)) {
			throw new IOException("a pasta " + destino.getFileName()
					+ " j\u00e1 existe; apague ou renomeie antes (nada foi feito)");
		}
		Files.createDirectories(destino);
		Resultado r = new Resultado();
		List<Path> arqs = regioes(pastaRegiao);
		r.arquivos = arqs.size();
		int feitos = 0;
		for (Path f : arqs) {
			long tam = tamanho(f);
			r.bytesAntes += tam;
			Analise a = analisarArquivo(f, pastaEntidades, r);
			somar(r, a, tam);
			Path out = destino.resolve(f.getFileName().toString());
			if (a.ilegivel) {
				Files.copy(f, out, StandardCopyOption.COPY_ATTRIBUTES);
				r.bytesEscritos += tam;
			} else if (a.mantidos > 0) {
				r.bytesEscritos += escreverRegiao(out, a.mantidas);
				// Reads the written file back and compares its entry count with what was meant to
				// be kept. A mismatch aborts with an IOException.
				int relidos = lerRegiao(Files.readAllBytes(out)).size();
				if (relidos != a.mantidas.size()) {
					throw new IOException("confer\u00eancia falhou em " + f.getFileName()
							+ ": " + relidos + " de " + a.mantidas.size() + " chunks");
				}
			}
			if (prog != null) prog.passo(++feitos, arqs.size());
		}
		// Plain files that are not region files are copied over unchanged. Subfolders are not
		// copied.
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(pastaRegiao)) {
			for (Path p : ds) {
				if (Files.isRegularFile(p) && !REGIAO.matcher(p.getFileName().toString()).matches()) {
					Files.copy(p, destino.resolve(p.getFileName().toString()), StandardCopyOption.COPY_ATTRIBUTES);
					r.bytesEscritos += tamanho(p);
				}
			}
		}
		return r;
	}

	/**
	 * Packs the entries in slot order, starting right after the two header sectors. Each entry
	 * gets ceil(length / 4096) sectors and is padded with zeros, so a 5000-byte payload takes 2
	 * sectors plus 3192 zero bytes, and the next entry starts 2 sectors later. The count is capped
	 * at 255 because it is stored in one byte.
	 */
	static long escreverRegiao(Path p, List<Entrada> mantidas) throws IOException {
		List<Entrada> l = new ArrayList<>(mantidas);
		l.sort((x, y) -> Integer.compare(x.indice(), y.indice()));
		byte[] cab = new byte[8192];
		ByteArrayOutputStream corpo = new ByteArrayOutputStream();
		int setor = 2;
		for (Entrada e : l) {
			if (e.carga() == null) continue;
			int prec = (e.carga().length + SETOR - 1) / SETOR;
			if (prec > 255) prec = 255;
			cab[e.indice() * 4] = (byte) (setor >> 16);
			cab[e.indice() * 4 + 1] = (byte) (setor >> 8);
			cab[e.indice() * 4 + 2] = (byte) setor;
			cab[e.indice() * 4 + 3] = (byte) prec;
			int ts = e.carimbo();
			int q = SETOR + e.indice() * 4;
			cab[q] = (byte) (ts >> 24);
			cab[q + 1] = (byte) (ts >> 16);
			cab[q + 2] = (byte) (ts >> 8);
			cab[q + 3] = (byte) ts;
			corpo.write(e.carga());
			corpo.write(new byte[prec * SETOR - e.carga().length]);
			setor += prec;
		}
		// Grava num temporário e só então substitui o destino.
		Path tmp = p.resolveSibling(p.getFileName() + ".tmp");
		try (FileChannel ch = FileChannel.open(tmp, StandardOpenOption.CREATE,
				StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
			ch.write(ByteBuffer.wrap(cab));
			ch.write(ByteBuffer.wrap(corpo.toByteArray()));
			// Flushes both data and metadata to disk before the rename makes the file visible.
			ch.force(true);
		}
		Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING);
		// Returns the byte count written: the full header plus the padded body.
		return (long) cab.length + corpo.size();
	}

	/**
	 * Moves the current region folder to antiga, then moves the pruned folder into its place. If
	 * the second move fails, the original is moved back, and if that also fails the error names
	 * where the original now lies.
	 */
	public static Path trocar(Path pastaRegiao, Path podada, Path antiga) throws IOException {
		if (!Files.isDirectory(pastaRegiao)) throw new IOException("n\u00e3o achei " + pastaRegiao);
		if (!Files.isDirectory(podada)) throw new IOException("n\u00e3o achei " + podada);
		if (Files.exists(antiga)) throw new IOException(antiga.getFileName() + " j\u00e1 existe");
		mover(pastaRegiao, antiga);
		try {
			mover(podada, pastaRegiao);
		} catch (IOException | RuntimeException e) {
			try {
				mover(antiga, pastaRegiao);
			} catch (IOException | RuntimeException volta) {
				e.addSuppressed(volta);
				throw new IOException("FALHOU a troca E a volta: a regi\u00e3o original est\u00e1 em " + antiga
						+ " (renomeie para region \u00e0 m\u00e3o)", e);
			}
			throw new IOException("a troca falhou; a regi\u00e3o original voltou para o lugar", e);
		}
		return antiga;
	}

	/**
	 * Checked before every move; by default it never fails. Setting it makes a move throw on
	 * purpose, which exercises the rollback in trocar. It is volatile so a change made on one
	 * thread is seen by the others.
	 */
	static volatile Predicate<Path> falharMover = p -> false;

	/**
	 * Tries an atomic rename first and falls back to a plain move when the file system does not
	 * support atomic moves.
	 */
	private static void mover(Path de, Path para) throws IOException {
		if (falharMover.test(de)) throw new IOException("falha simulada movendo " + de.getFileName());
		try {
			Files.move(de, para, StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException e) {
			Files.move(de, para);
		}
	}

	/**
	 * Timestamp totals filled by datas. porDia is kept sorted by date.
	 */
	public static final class Datas {
		public int arquivos;
		public int chunks;
		public int semData;
		public int erros;
		public long bytes;
		public boolean cancelado;
		public final TreeMap<LocalDate, Integer> porDia = new TreeMap<>();

		/**
		 * Lists the dias most recent days, newest first, and adds up the older ones. With dias=2
		 * and four dates, two lines are printed and the other two days are summed under "antes
		 * disso".
		 */
		public String resumo(int dias) {
			StringBuilder b = new StringBuilder();
			b.append("regi\u00f5es .mca: ").append(arquivos).append(" (").append(humano(bytes))
					.append(")  chunks: ").append(chunks).append('\n');
			if (porDia.isEmpty()) {
				b.append("nenhum chunk com data\n");
			} else {
				b.append("gravados de ").append(porDia.firstKey()).append(" a ").append(porDia.lastKey())
						.append(" (\u00faltimo carimbo de cada chunk):\n");
				int n = 0;
				int resto = 0;
				for (java.util.Map.Entry<LocalDate, Integer> e : porDia.descendingMap().entrySet()) {
					if (n++ < dias) b.append("  ").append(e.getKey()).append(": ").append(e.getValue()).append('\n');
					else resto += e.getValue();
				}
				if (resto > 0) b.append("  antes disso: ").append(resto).append('\n');
			}
			if (semData > 0) b.append("sem data: ").append(semData).append('\n');
			if (erros > 0) b.append("arquivos ileg\u00edveis: ").append(erros).append('\n');
			if (cancelado) b.append("CANCELADO antes do fim\n");
			return b.toString().trim();
		}
	}

	public static Datas datas(Path pasta, ZoneId fuso, BooleanSupplier parar) throws IOException {
		Datas d = new Datas();
		for (Path f : regioes(pasta)) {
			if (parar != null && parar.getAsBoolean()) {
				d.cancelado = true;
				break;
			}
			d.arquivos++;
			d.bytes += tamanho(f);
			byte[] cab = new byte[8192];
			int lidos;
			try (InputStream in = Files.newInputStream(f)) {
				// Only the two header sectors are read; the chunk data is never touched.
				lidos = in.readNBytes(cab, 0, cab.length);
			} catch (IOException | RuntimeException e) {
				d.erros++;
				continue;
			}
			// A file shorter than the header still counts in arquivos and bytes, but adds no
			// chunks and no error.
			if (lidos < cab.length) continue;
			for (int i = 0; i < 1024; i++) {
				// A slot counts as present when its whole 4-byte location entry is non-zero.
				if (int32(cab, i * 4) == 0) continue;
				d.chunks++;
				// The mask reads the timestamp as unsigned seconds. Zero counts as "sem data", and
				// any other value becomes a date in the zone fuso.
				long ts = int32(cab, SETOR + i * 4) & 0xFFFFFFFFL;
				if (ts == 0) d.semData++;
				else d.porDia.merge(Instant.ofEpochSecond(ts).atZone(fuso).toLocalDate(), 1, Integer::sum);
			}
		}
		return d;
	}

	/**
	 * Adds up the sizes of all regular files under p, recursively. The one-element array lets the
	 * lambda add to the total, and on a walk error the sum so far is returned.
	 */
	public static long tamanhoPasta(Path p) {
		if (!Files.isDirectory(p)) return 0;
		long[] t = {0};
		try (Stream<Path> s = Files.walk(p)) {
			s.filter(Files::isRegularFile).forEach(f -> t[0] += tamanho(f));
		} catch (IOException | RuntimeException e) {
			return t[0];
		}
		return t[0];
	}

	/**
	 * Divides by 1024 until the value drops below 1024 or the unit reaches TB, so 1536 gives "1.5
	 * KB". Locale.ROOT always uses a dot as the decimal mark.
	 */
	public static String humano(long n) {
		double v = n;
		String[] u = {"B", "KB", "MB", "GB", "TB"};
		int i = 0;
		while (Math.abs(v) >= 1024 && i < u.length - 1) {
			v /= 1024;
			i++;
		}
		return String.format(Locale.ROOT, "%.1f %s", v, u[i]);
	}

	// Coordenadas globais do chunk a partir do nome da região e do índice (0..1023) dentro dela.
	static int[] chunkDe(String arquivo, int indice) {
		Matcher m = REGIAO.matcher(arquivo);
		if (!m.matches()) return null;
		// The low 5 bits of the index are the x offset and the high bits the z offset. For
		// r.-1.2.mca, index 33 gives x = -32 + 1 = -31 and z = 64 + 1 = 65. A name that does not
		// match REGIAO returns null.
		return new int[]{Integer.parseInt(m.group(1)) * 32 + (indice & 31),
				Integer.parseInt(m.group(2)) * 32 + (indice >> 5)};
	}
}
