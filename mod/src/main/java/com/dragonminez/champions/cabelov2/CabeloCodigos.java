package com.dragonminez.champions.cabelov2;

import com.dragonminez.champions.cabelov2.modelo.CustomHair;
import com.dragonminez.champions.cabelov2.modelo.HairCodec;
import com.dragonminez.champions.cabelov2.modelo.HairLimits;
import com.dragonminez.champions.cabelov2.modelo.HairPoseBuilder;
import com.dragonminez.champions.cabelov2.modelo.HairPresets;
import com.dragonminez.champions.cabelov2.modelo.HairSanitizer;
import com.dragonminez.champions.cabelov2.modelo.HairStrand;
import com.dragonminez.champions.cabelov2.modelo.HairStyleSlot;
import com.dragonminez.champions.cabelov2.modelo.StrandPose;
import com.dragonminez.common.hair.HairManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/**
 * Gera e lê códigos de cabelo de todas as gerações (V1/V4/V5, DMZ v2 e o envelope
 * DMZC) e faz a ponte entre o estilo V2 e o cabelo V5, guardando o V2 exato como
 * anexo dentro do V5.
 */
public final class CabeloCodigos {
	private CabeloCodigos() {
	}

	public static final String PREFIXO = "DMZC";
	public static final int VERSAO = 1; // versão do envelope
	public static final String CHAVE_ANEXO = "x2";

	private static final String CHAVE_CODIGO = "f";
	private static final String CHAVE_VERSAO = "v";
	private static final String CHAVE_TIPO = "t";
	private static final String CHAVE_ESTILOS = "e";
	private static final String CHAVE_EXTENSOES = "x";

	private static final int MAX_CODIGO = 256 * 1024;
	private static final int MAX_DESCOMPRIMIDO = 2 * 1024 * 1024;
	/** Tamanho máximo, em bytes de NBT, de um cabelo V5 com anexo. */
	public static final int LIMITE_PACOTE = 30_000;

	public enum Formato {
		NOSSO_V4, NOSSO_V5, NOSSO_V1, UPSTREAM_V2, CHAMPIONS, DESCONHECIDO
	}

	/**
	 * Resultado da leitura de um código. {@link #extensoes()} é o NBT extra que o
	 * envelope DMZC carrega além dos estilos; {@link #erro()} é não nulo em caso de falha.
	 */
	public record Leitura(Formato formato, int versao, boolean conjunto,
			EnumMap<HairStyleSlot, CustomHair> estilos,
			CompoundTag extensoes, String erro) {
		public boolean ok() {
			// A reading without a base style counts as failed even when erro is null.
			return erro == null && estilos != null && estilos.containsKey(HairStyleSlot.BASE);
		}

		public CustomHair base() {
			return estilos != null ? estilos.get(HairStyleSlot.BASE) : null;
		}
	}

	public static Formato formato(String codigo) {
		if (codigo == null) return Formato.DESCONHECIDO;
		String c = codigo.trim();
		if (c.startsWith("DMZ22:") || c.startsWith("DMZF22:"))
			return Formato.UPSTREAM_V2;
		// A DMZC prefix without a valid version is not an envelope. It falls through the checks
		// below and ends as DESCONHECIDO.
		if (c.startsWith(PREFIXO) && versaoChampions(c) > 0)
			return Formato.CHAMPIONS;
		if (c.startsWith("DMZ1:") || c.startsWith("DMZF1:"))
			return Formato.NOSSO_V1;
		if (c.startsWith("DMZ5:") || c.startsWith("DMZF5:"))
			return Formato.NOSSO_V5;
		if (c.startsWith("DMZ4:") || c.startsWith("DMZF4:"))
			return Formato.NOSSO_V4;
		return Formato.DESCONHECIDO;
	}

	/** Código no formato DMZ v2 ou no envelope DMZC. */
	public static boolean ehNovo(String codigo) {
		Formato f = formato(codigo);
		return f == Formato.UPSTREAM_V2 || f == Formato.CHAMPIONS;
	}

	public static boolean ehConjuntoNovo(String codigo) {
		if (!ehNovo(codigo)) return false;
		String c = codigo.trim();
		if (c.startsWith("DMZF22:")) return true;
		if (c.startsWith("DMZ22:")) return false;
		// A DMZC code keeps its set flag inside the payload, so the whole code is decoded here.
		Leitura l = ler(c);
		return l.ok() && l.conjunto();
	}

	// ==== Leitura (qualquer geração) =======================================================

	/** Versão do envelope, embutida no prefixo: «DMZC2:...» -> 2; 0 se não for um envelope válido. */
	static int versaoChampions(String c) {
		if (!c.startsWith(PREFIXO)) return 0;
		int i = PREFIXO.length();
		int j = i;
		while (j < c.length() && Character.isDigit(c.charAt(j))) j++;
		// At least one digit followed by ':' is required. "DMZC1:..." gives 1, while "DMZC:..."
		// and "DMZC1" give 0. A digit run too long for an int also gives 0.
		if (j == i || j >= c.length() || c.charAt(j) != ':') return 0;
		try {
			return Integer.parseInt(c.substring(i, j));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Lê qualquer geração de código e devolve os estilos V2. */
	public static Leitura ler(String codigo) {
		if (codigo == null || codigo.isBlank())
			return falha(Formato.DESCONHECIDO, "código vazio");
		String c = codigo.trim();
		// Length is checked on the trimmed text, before any decoding.
		if (c.length() > MAX_CODIGO)
			return falha(Formato.DESCONHECIDO, "código grande demais");

		Formato f = formato(c);
		// Errors from the codecs become a failed Leitura whose message names only the exception
		// class.
		try {
			return switch (f) {
				case UPSTREAM_V2 -> {
					boolean conj = c.startsWith("DMZF22:");
					EnumMap<HairStyleSlot, CustomHair> m = conj
							? HairCodec.fromFullSetCode(c)
							: soBase(HairCodec.fromCode(c));
					if (m == null)
						yield falha(f, "código do DMZ v2 inválido");
					// The DMZ v2 format is reported as version 22.
					yield new Leitura(f, 22, conj, m, null, null);
				}
				case CHAMPIONS -> lerChampions(c);
				case NOSSO_V4, NOSSO_V5, NOSSO_V1 -> {
					boolean conj = HairManager.isFullSetCode(c);
					EnumMap<HairStyleSlot, CustomHair> m = new EnumMap<>(HairStyleSlot.class);
					if (conj) {
						var hairs = HairManager.fromFullSetCode(c);
						if (hairs == null || hairs.length == 0)
							yield falha(f, "código antigo inválido");
						// o conjunto antigo só traz base/ssj/ssj2/ssj3, nessa ordem
						HairStyleSlot[] family = {HairStyleSlot.BASE, HairStyleSlot.SSJ,
								HairStyleSlot.SSJ2, HairStyleSlot.SSJ3};
						// Legacy sets shorter than four fill only the leading slots, and null
						// entries are skipped.
						for (int i = 0; i < family.length && i < hairs.length; i++)
							if (hairs[i] != null) m.put(family[i], deV5(hairs[i]));
					} else {
						var hair = HairManager.fromCode(c);
						if (hair == null)
							yield falha(f, "código antigo inválido");
						m.put(HairStyleSlot.BASE, deV5(hair));
					}
					int versao = switch (f) {
						case NOSSO_V1 -> 1;
						case NOSSO_V4 -> 4;
						case NOSSO_V5 -> 5;
						default -> 1;
					};
					yield new Leitura(f, versao, conj, m, null, null);
				}
				default -> falha(f, "formato desconhecido");
			};
		} catch (RuntimeException e) {
			// código malformado vira falha em vez de exceção
			return falha(f, "código ilegível: " + e.getClass().getSimpleName());
		}
	}

	private static Leitura lerChampions(String c) {
		int versao = versaoChampions(c);
		// Older envelope versions are read the same way as the current one; only newer ones are
		// refused.
		if (versao > VERSAO)
			return falha(Formato.CHAMPIONS, "código de uma versão mais nova do mod (" + PREFIXO + versao + ")");
		final CompoundTag raiz;
		try {
			raiz = decodificar(c.substring(c.indexOf(':') + 1));
		} catch (IOException | RuntimeException e) {
			return falha(Formato.CHAMPIONS, "código DMZC ilegível");
		}
		// Rejects a payload that decodes as NBT but lacks the lowercase prefix marker that gerar
		// writes.
		if (!PREFIXO.toLowerCase(Locale.ROOT).equals(raiz.m_128461_(CHAVE_CODIGO)))
			return falha(Formato.CHAMPIONS, "envelope DMZC sem assinatura");

		CompoundTag envelope = raiz.m_128469_(CHAVE_ESTILOS);
		EnumMap<HairStyleSlot, CustomHair> m = new EnumMap<>(HairStyleSlot.class);
		for (HairStyleSlot s : HairStyleSlot.values())
			if (envelope.m_128425_(s.getCodeKey(), 10))
				m.put(s, CustomHair.fromTag(envelope.m_128469_(s.getCodeKey())));
		if (!m.containsKey(HairStyleSlot.BASE))
			return falha(Formato.CHAMPIONS, "envelope DMZC sem o estilo base");

		// Missing extensions become an empty tag here, while the other formats leave them null;
		// noV5 accepts both.
		CompoundTag extensoes = raiz.m_128425_(CHAVE_EXTENSOES, 10)
				? raiz.m_128469_(CHAVE_EXTENSOES).m_6426_()
				: new CompoundTag();
		return new Leitura(Formato.CHAMPIONS, raiz.m_128451_(CHAVE_VERSAO), "c".equals(raiz.m_128461_(CHAVE_TIPO)), m,
				extensoes,
				null);
	}

	private static Leitura falha(Formato f, String porque) {
		// estilos is null here, so ok() is false for every failure.
		return new Leitura(f, 0, false, null, null, porque);
	}

	private static EnumMap<HairStyleSlot, CustomHair> soBase(CustomHair h) {
		if (h == null) return null;
		EnumMap<HairStyleSlot, CustomHair> m = new EnumMap<>(HairStyleSlot.class);
		m.put(HairStyleSlot.BASE, h);
		return m;
	}

	// ==== V2 exato dentro do V5 =======================================================

	/** Chave de identidade de um cabelo V5: digital da forma combinada com o hash e a digital do anexo. */
	public static long chave(com.dragonminez.common.hair.CustomHair hair) {
		CompoundTag anexo = hair.anexoV2();
		// Without an attachment the key is the shape fingerprint times 31. With one, the
		// attachment's hash and fingerprint make the exact V2 part of the identity.
		long extra = anexo != null ? (anexo.m_128454_("hh") * 17L + anexo.m_128454_("fp")) : 0L;
		return digital(hair) * 31L + extra;
	}

	/** Estilo V2 de um cabelo V5: o exato do anexo, se ele confere; senão a conversão direta. */
	public static CustomHair deV5(com.dragonminez.common.hair.CustomHair hair) {
		CustomHair exato = exatoDoAnexo(hair);
		return exato != null ? exato : CustomHair.fromTag(hair.save());
	}

	/** Código DMZC de um único estilo, no slot base. */
	public static String gerarEstilo(CustomHair estilo) {
		EnumMap<HairStyleSlot, CustomHair> m = new EnumMap<>(HairStyleSlot.class);
		m.put(HairStyleSlot.BASE, estilo != null ? estilo : new CustomHair());
		return gerar(m, false, null);
	}

	/** Código DMZC de um conjunto de estilos. */
	public static String gerarConjunto(EnumMap<HairStyleSlot, CustomHair> estilos) {
		return gerar(estilos, true, null);
	}

	public static String gerar(EnumMap<HairStyleSlot, CustomHair> estilos, boolean conjunto,
			CompoundTag extensoes) {
		CompoundTag raiz = new CompoundTag();
		raiz.m_128359_(CHAVE_CODIGO, PREFIXO.toLowerCase(Locale.ROOT));
		raiz.m_128405_(CHAVE_VERSAO, VERSAO);
		raiz.m_128359_(CHAVE_TIPO, conjunto ? "c" : "s");
		CompoundTag e = new CompoundTag();
		if (estilos != null)
			for (Map.Entry<HairStyleSlot, CustomHair> it : estilos.entrySet())
				if (it.getValue() != null)
					e.m_128365_(it.getKey().getCodeKey(), it.getValue().save());
		// Every code carries a base style, so ok() holds for anything gerar produces.
		if (!e.m_128441_(HairStyleSlot.BASE.getCodeKey()))
			e.m_128365_(HairStyleSlot.BASE.getCodeKey(), new CustomHair().save());
		raiz.m_128365_(CHAVE_ESTILOS, e);
		if (extensoes != null && !extensoes.m_128456_())
			raiz.m_128365_(CHAVE_EXTENSOES, extensoes.m_6426_());
		try {
			return PREFIXO + VERSAO + ":" + codificar(raiz);
		} catch (IOException ex) {
			// Callers get an empty string on failure, and registrarDoUpstream then skips
			// registration.
			return "";
		}
	}

	/** Código de conjunto no formato do DMZ v2. */
	public static String gerarCompativelUpstream(EnumMap<HairStyleSlot, CustomHair> estilos) {
		return HairCodec.toFullSetCode(estilos);
	}

	// ==== Ponte para o V5 =================================================

	/** Estilo base do código como cabelo V5 com anexo, ou {@code null} se o código não for válido. */
	public static com.dragonminez.common.hair.CustomHair v5Estilo(String codigo) {
		Leitura l = ler(codigo);
		return l.ok() ? noV5(l, HairStyleSlot.BASE, l.base()) : null;
	}

	private static com.dragonminez.common.hair.CustomHair noV5(Leitura leitura, HairStyleSlot slot,
			CustomHair estilo) {
		CompoundTag extensoes = leitura.extensoes();
		if (extensoes != null && extensoes.m_128425_(CHAVE_LEGADO, 10)) {
			CompoundTag legados = extensoes.m_128469_(CHAVE_LEGADO);
			if (legados.m_128425_(slot.getCodeKey(), 10)) {
				// o envelope traz a tag V5 original deste slot: usa ela e só anexa o V2
				var hair = new com.dragonminez.common.hair.CustomHair();
				// The original V5 shape is kept as it is. anexar fingerprints that shape, so the
				// exact V2 comes back later only while the shape stays unchanged.
				hair.load(legados.m_128469_(slot.getCodeKey()));
				anexar(hair, estilo);
				return hair;
			}
		}
		return comAnexo(estilo);
	}

	private static final String CHAVE_LEGADO = "l5";

	/** Prende o estilo V2 comprimido ao cabelo V5, com a digital da forma V5. */
	private static void anexar(com.dragonminez.common.hair.CustomHair hair, CustomHair estilo) {
		CompoundTag anexo = new CompoundTag();
		// The fingerprint is taken before the attachment is set. digital reads only strands and
		// colours, so attaching does not change it, and exatoDoAnexo can compare it later.
		anexo.m_128356_("fp", digital(hair));
		byte[] bytes = comprimir(estilo.save());
		anexo.m_128382_("hz", bytes);
		anexo.m_128356_("hh", Arrays.hashCode(bytes));
		// Size is measured with the attachment in place. Over 30 000 bytes the hair keeps its V5
		// shape and loses the exact V2.
		hair.setAnexoV2(anexo);
		// se o anexo estoura o limite, o cabelo segue sem ele
		if (bytesNbt(hair.save()) > LIMITE_PACOTE)
			hair.setAnexoV2(null);
	}

	/** Tamanho da tag serializada em bytes. */
	public static int bytesNbt(CompoundTag tag) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			try (DataOutputStream out = new DataOutputStream(buffer)) {
				NbtIo.m_128941_(tag, out);
			}
			return buffer.size();
		} catch (IOException e) {
			return Integer.MAX_VALUE;
		}
	}

	/** Código DMZC a partir de cabelos V5 na ordem base, ssj, ssj2, ssj3. */
	public static String gerarDoV5(com.dragonminez.common.hair.CustomHair[] hairs, boolean conjunto) {
		HairStyleSlot[] ordem = {HairStyleSlot.BASE, HairStyleSlot.SSJ, HairStyleSlot.SSJ2, HairStyleSlot.SSJ3};
		EnumMap<HairStyleSlot, CustomHair> estilos = new EnumMap<>(HairStyleSlot.class);
		CompoundTag legado = new CompoundTag();
		for (int i = 0; i < ordem.length && hairs != null && i < hairs.length; i++) {
			if (hairs[i] == null) continue;
			estilos.put(ordem[i], deV5(hairs[i]));
			// a tag V5 literal vai junto, sem o anexo
			CompoundTag tag = hairs[i].save();
			// The stored V5 tag drops its own attachment. noV5 builds a fresh one against that
			// shape when the code is read back.
			tag.m_128473_(CHAVE_ANEXO);
			legado.m_128365_(ordem[i].getCodeKey(), tag);
		}
		// o SSJ4 só existe no anexo do cabelo base
		if (conjunto && hairs != null && hairs.length > 0) {
			// Reached only for sets; a single style never carries SSJ4.
			CustomHair ssj4 = ssj4DoAnexo(hairs[0]);
			if (ssj4 != null) estilos.put(HairStyleSlot.SSJ4, ssj4);
		}
		CompoundTag ex = new CompoundTag();
		ex.m_128365_(CHAVE_LEGADO, legado);
		return gerar(estilos, conjunto, ex);
	}

	/** Conjunto V5 (base, ssj, ssj2, ssj3) de um código de conjunto, ou {@code null}. */
	public static com.dragonminez.common.hair.CustomHair[] v5Conjunto(String codigo) {
		Leitura l = ler(codigo);
		if (!l.ok() || !l.conjunto()) return null;
		HairStyleSlot[] ordem = {HairStyleSlot.BASE, HairStyleSlot.SSJ, HairStyleSlot.SSJ2, HairStyleSlot.SSJ3};
		var out = new com.dragonminez.common.hair.CustomHair[ordem.length];
		for (int i = 0; i < ordem.length; i++) {
			CustomHair h = l.estilos().get(ordem[i]);
			// Slots missing from the code fall back to the base style, so all four entries are
			// always filled.
			out[i] = noV5(l, ordem[i], h != null ? h : l.base());
		}
		// o SSJ4 não tem lugar no conjunto V5: vai no anexo do cabelo base
		CustomHair ssj4 = l.estilos().get(HairStyleSlot.SSJ4);
		if (ssj4 != null && !ssj4.isEmpty()) {
			CompoundTag a = out[0].getAnexoV2();
			// Only a base hair that kept its attachment can carry SSJ4; otherwise SSJ4 is dropped.
			if (a != null) {
				// This copy is taken before SSJ4 is added, so the attachment can be put back if
				// the base hair grows past the limit.
				CompoundTag semS4 = a.m_6426_();
				a.m_128382_(V2_S4_Z, comprimir(ssj4.save()));
				out[0].setAnexoV2(a);
				if (bytesNbt(out[0].save()) > LIMITE_PACOTE)
					out[0].setAnexoV2(semS4);
			}
		}
		return out;
	}

	/** Converte o estilo V2 para V5 e anexa o V2 exato. */
	public static com.dragonminez.common.hair.CustomHair comAnexo(CustomHair estilo) {
		com.dragonminez.common.hair.CustomHair hair = paraV5(estilo);
		anexar(hair, estilo);
		return hair;
	}

	private static final String V2_Z = "hz"; // estilo comprimido
	private static final String V2_S4_Z = "s4z"; // SSJ4 comprimido
	private static final String V2_S4 = "s4"; // SSJ4 sem compressão
	private static final String V2_H = "h"; // estilo sem compressão

	/**
	 * O estilo V2 guardado no V5, se a digital do anexo confere com a forma atual;
	 * {@code null} caso contrário.
	 */
	public static CustomHair exatoDoAnexo(com.dragonminez.common.hair.CustomHair hair) {
		CompoundTag anexo = hair != null ? hair.anexoV2() : null;
		// Any change to a strand's geometry or colour changes the fingerprint, and the hair then
		// falls back to direct conversion.
		if (anexo == null || anexo.m_128454_("fp") != digital(hair)) return null;
		CompoundTag tag = lerAnexo(anexo, V2_Z, V2_H);
		if (tag == null) return null;
		CustomHair h = CustomHair.fromTag(tag);
		// The exact style is sanitized with base-slot limits before use.
		HairSanitizer.sanitize(h, HairStyleSlot.BASE, HairLimits.current());
		return h;
	}

	/** O SSJ4 guardado no anexo do cabelo base, se a digital confere; {@code null} caso contrário. */
	public static CustomHair ssj4DoAnexo(com.dragonminez.common.hair.CustomHair base) {
		CompoundTag anexo = base != null ? base.anexoV2() : null;
		if (anexo == null || anexo.m_128454_("fp") != digital(base)) return null;
		CompoundTag tag = lerAnexo(anexo, V2_S4_Z, V2_S4);
		return tag != null ? CustomHair.fromTag(tag) : null;
	}

	/** Aproximação V5 de um estilo V2, fio a fio. */
	public static com.dragonminez.common.hair.CustomHair paraV5(CustomHair estilo) {
		com.dragonminez.common.hair.CustomHair hair = new com.dragonminez.common.hair.CustomHair();
		if (estilo == null) return hair;
		hair.setGlobalColor(estilo.getGlobalColor());
		// One pose object is reused for every strand.
		StrandPose pose = new StrandPose();
		for (CustomHair.HairFace face : CustomHair.HairFace.values()) {
			com.dragonminez.common.hair.CustomHair.HairFace faceV5 =
					com.dragonminez.common.hair.CustomHair.HairFace.valueOf(face.name());
			for (int i = 0; i < face.maxStrands; i++) {
				HairStrand strand = estilo.getStrand(face, i);
				if (strand == null || !strand.isVisible()) continue;
				var destino = hair.getStrand(faceV5, i);
				// comprimento total do fio em pixels
				HairPoseBuilder.buildGeometry(strand, face, i, pose);
				double total = 0;
				for (int k = 0; k < pose.segments; k++) total += pose.lengths[k] * 16.0;
				// altura do cubo: os segmentos diminuem em progressão geométrica de razão 0.85
				int n = Math.max(1, Math.min(8, strand.getSegments()));
				// Cube height is chosen so that n segments shrinking by 0.85 add up to the strand
				// length. For n=4, soma = (1-0.85^4)/0.15 ≈ 3.19, so a 40 px strand gets h ≈
				// 12.55.
				double soma = (1 - Math.pow(0.85, n)) / (1 - 0.85);
				float h = (float) (total / soma);
				float escala = 1f;
				// Heights over 8 move into the length scale, capped at 4. An h of 12.55 gives
				// escala ≈ 1.57 and brings h back to 8. Above 32 the scale stays at 4 and limita
				// clamps the height to 8.
				if (h > 8f) {
					escala = Math.min(4f, h / 8f);
					h = (float) (total / soma / escala);
				}
				// a curvatura é dividida entre as juntas da cadeia
				float juntas = Math.max(1, n - 1);
				CompoundTag t = new CompoundTag();
				// This id is unique per strand only while each face has fewer than 100 strands.
				t.m_128405_("i", face.ordinal() * 100 + i);
				t.m_128405_("l", n);
				t.m_128350_("ls", escala);
				t.m_128350_("rx", strand.getRotationX());
				t.m_128350_("ry", strand.getRotationY());
				t.m_128350_("rz", strand.getRotationZ());
				t.m_128350_("sx", 1f);
				t.m_128350_("sy", 1f);
				t.m_128350_("sz", 1f);
				t.m_128350_("cw", limita(strand.getWidth()));
				t.m_128350_("ch", limita(h));
				t.m_128350_("cd", limita(strand.getDepth()));
				t.m_128350_("cx", strand.getBendX() / juntas);
				t.m_128350_("cy", strand.getBendY() / juntas);
				t.m_128350_("cz", strand.getBendZ() / juntas);
				// Only hex colours are carried over; any other value leaves the strand without its
				// own colour.
				if (strand.getColor() != null && com.dragonminez.common.hair.HairStrand.isHexColor(strand.getColor()))
					t.m_128359_("c", strand.getColor());
				destino.load(t);
			}
		}
		return hair;
	}

	/**
	 * Keeps cube sizes within 0.1 to 8.
	 */
	private static float limita(float valor) {
		return Math.max(0.1f, Math.min(8f, valor));
	}

	// ==== Presets do DMZ v2 ====================================================

	/** Registra presets do DMZ v2 sob IDs nossos, como códigos DMZC de conjunto. */
	public static void registrarPresetsNovos() {
		registrarDoUpstream(28, 23);
		registrarDoUpstream(29, 28);
	}

	private static void registrarDoUpstream(int nosso, int deles) {
		if (!HairPresets.exists(deles)) return;
		EnumMap<HairStyleSlot, CustomHair> m = new EnumMap<>(HairStyleSlot.class);
		for (HairStyleSlot s : HairStyleSlot.values()) {
			CustomHair h = HairPresets.get(deles, s);
			// Styles are copied so the stored code does not share objects with the preset table. A
			// missing preset registers nothing.
			if (h != null) m.put(s, h.copy());
		}
		String codigo = gerarConjunto(m);
		if (!codigo.isEmpty()) HairManager.registerPreset(nosso, codigo);
	}

	// ==== Digital ========================================================

	/** Hash da forma de um cabelo V5: geometria e cor de cada fio visível. */
	public static long digital(com.dragonminez.common.hair.CustomHair h) {
		long hash = 0x9E3779B97F4A7C15L;
		for (com.dragonminez.common.hair.CustomHair.HairFace face :
				com.dragonminez.common.hair.CustomHair.HairFace.values()) {
			var fios = h.getStrands(face);
			if (fios == null) continue;
			for (var fio : fios) {
				// Each empty slot still changes the hash, so the same strand at a different index
				// gives a different fingerprint.
				if (fio == null || !fio.isVisible()) {
					// fios vazios também contam, para a posição dos outros pesar no hash
					hash = hash * 31 + 7;
					continue;
				}
				hash = mix(hash, fio.getLength());
				// Raw float bits are hashed, so 0.0 and -0.0 count as different values.
				hash = mix(hash, Float.floatToIntBits(fio.getLengthScale()));
				hash = mix(hash, Float.floatToIntBits(fio.getRotationX()));
				hash = mix(hash, Float.floatToIntBits(fio.getRotationY()));
				hash = mix(hash, Float.floatToIntBits(fio.getRotationZ()));
				hash = mix(hash, Float.floatToIntBits(fio.getScaleX()));
				hash = mix(hash, Float.floatToIntBits(fio.getScaleY()));
				hash = mix(hash, Float.floatToIntBits(fio.getScaleZ()));
				hash = mix(hash, Float.floatToIntBits(fio.getCubeWidth()));
				hash = mix(hash, Float.floatToIntBits(fio.getCubeHeight()));
				hash = mix(hash, Float.floatToIntBits(fio.getCubeDepth()));
				hash = mix(hash, Float.floatToIntBits(fio.getCurveX()));
				hash = mix(hash, Float.floatToIntBits(fio.getCurveY()));
				hash = mix(hash, Float.floatToIntBits(fio.getCurveZ()));
				String cor = fio.getColor();
				// Colour is lowercased, so "#AABBCC" and "#aabbcc" give the same fingerprint.
				hash = mix(hash, cor != null ? cor.toLowerCase(Locale.ROOT).hashCode() : 0);
			}
		}
		return hash;
	}

	private static long mix(long hash, int valor) {
		hash ^= valor;
		hash *= 0xBF58476D1CE4E5B9L;
		return hash ^ (hash >>> 31);
	}

	// ==== Compactação ================================================

	// NBT -> deflate cru (sem cabeçalho zlib) -> base64 URL sem padding.

	/** NBT comprimido com deflate cru; vazio em caso de erro. */
	static byte[] comprimir(CompoundTag tag) {
		try {
			ByteArrayOutputStream nbtBytes = new ByteArrayOutputStream();
			try (DataOutputStream out = new DataOutputStream(nbtBytes)) {
				NbtIo.m_128941_(tag, out);
			}
			ByteArrayOutputStream comprimido = new ByteArrayOutputStream();
			Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
			try (DeflaterOutputStream out = new DeflaterOutputStream(comprimido, deflater)) {
				out.write(nbtBytes.toByteArray());
			} finally {
				deflater.end();
			}
			return comprimido.toByteArray();
		} catch (IOException e) {
			// An empty array stores no usable style: reading it back fails to inflate and yields
			// null.
			return new byte[0];
		}
	}

	/** Lê do anexo a tag comprimida, se houver, senão a tag crua; {@code null} se nenhuma servir. */
	static CompoundTag lerAnexo(CompoundTag anexo, String comprimida, String crua) {
		// The compressed entry wins over the raw one. If it fails to inflate, the result is null
		// and the raw entry is not tried.
		if (anexo.m_128425_(comprimida, 7)) {
			try {
				return inflarNbt(anexo.m_128463_(comprimida));
			} catch (IOException | RuntimeException e) {
				return null;
			}
		}
		return anexo.m_128425_(crua, 10) ? anexo.m_128469_(crua) : null;
	}

	static CompoundTag inflarNbt(byte[] comp) throws IOException {
		// Raw deflate with no zlib header, matching the nowrap Deflater in comprimir. The inflater
		// is ended in finally to free its native memory.
		Inflater inflater = new Inflater(true);
		ByteArrayOutputStream bruto = new ByteArrayOutputStream();
		try (InputStream entrada = new InflaterInputStream(new ByteArrayInputStream(comp), inflater)) {
			byte[] buffer = new byte[4096];
			int lidos;
			while ((lidos = entrada.read(buffer)) != -1) {
				bruto.write(buffer, 0, lidos);
				// The limit is checked after each 4096-byte chunk, so the output may pass 2 MiB by
				// up to one chunk before reading stops.
				if (bruto.size() > MAX_DESCOMPRIMIDO)
					throw new IOException("anexo descomprimido grande demais");
			}
		} finally {
			inflater.end();
		}
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bruto.toByteArray()))) {
			return NbtIo.m_128934_(in, new NbtAccounter(MAX_DESCOMPRIMIDO));
		}
	}

	static String codificar(CompoundTag tag) throws IOException {
		ByteArrayOutputStream nbtBytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(nbtBytes)) {
			NbtIo.m_128941_(tag, out);
		}
		ByteArrayOutputStream comprimido = new ByteArrayOutputStream();
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
		try (DeflaterOutputStream out = new DeflaterOutputStream(comprimido, deflater)) {
			out.write(nbtBytes.toByteArray());
		} finally {
			deflater.end();
		}
		return Base64.getUrlEncoder().withoutPadding().encodeToString(comprimido.toByteArray());
	}

	static CompoundTag decodificar(String carga) throws IOException {
		byte[] comp = Base64.getUrlDecoder().decode(carga);
		Inflater inflater = new Inflater(true);
		ByteArrayOutputStream bruto = new ByteArrayOutputStream();
		try (InputStream entrada = new InflaterInputStream(new ByteArrayInputStream(comp), inflater)) {
			byte[] buffer = new byte[4096];
			int lidos;
			while ((lidos = entrada.read(buffer)) != -1) {
				bruto.write(buffer, 0, lidos);
				if (bruto.size() > MAX_DESCOMPRIMIDO)
					throw new IOException("código descomprimido grande demais");
			}
		} finally {
			inflater.end();
		}
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bruto.toByteArray()))) {
			return NbtIo.m_128934_(in, new NbtAccounter(MAX_DESCOMPRIMIDO));
		}
	}
}
