/*
 * Carries the divine panel state for one player from server to client. The canonical constructor
 * normalizes every input. The race is cut to 24 characters, the panel keeps at most 24 entries
 * (the shorter of the two arrays), each type becomes 0 or 1, kit is clamped to 0..3, and the
 * remaining time cannot go below 0. The factories fim, escondido and de build common states, and
 * comTreino and comTroca return adjusted copies. escrever and ler use one fixed field order, with
 * treino and the exchange state as trailing optional fields.
 */
package com.dragonminez.champions.divino.rede;

import com.dragonminez.champions.divino.PainelDados;
import com.dragonminez.champions.divino.troca.EstadoTroca;

import net.minecraft.network.FriendlyByteBuf;

public record PacoteEstado(int serial, String raca, int esquema, boolean ativo, int kit,
		boolean suprimido, int domFaltaMs, byte[] tipos, int[] valores, boolean treino,
		EstadoTroca troca) {

	public static final int MAX_RACA = 24;

	public PacoteEstado(int serial, String raca, int esquema, boolean ativo, int kit,
			boolean suprimido, int domFaltaMs, byte[] tipos, int[] valores, boolean treino) {
		this(serial, raca, esquema, ativo, kit, suprimido, domFaltaMs, tipos, valores, treino, null);
	}

	public PacoteEstado(int serial, String raca, int esquema, boolean ativo, int kit,
			boolean suprimido, int domFaltaMs, byte[] tipos, int[] valores) {
		this(serial, raca, esquema, ativo, kit, suprimido, domFaltaMs, tipos, valores, false, null);
	}

	/**
	 * fim is inactive with scheme 0, so oculto() is false.
	 */
	public static PacoteEstado fim(int serial, String raca) {
		return new PacoteEstado(serial, raca, 0, false, 0, false, 0, new byte[0], new int[0]);
	}

	/**
	 * escondido is inactive with a scheme of at least 1, so oculto() is true. For example, a
	 * scheme of 0 is raised to 1.
	 */
	public static PacoteEstado escondido(int serial, String raca, int esquema) {
		return new PacoteEstado(serial, raca, Math.max(1, esquema), false, 0, false, 0,
				new byte[0], new int[0]);
	}

	public boolean oculto() {
		return !ativo && esquema > 0;
	}

	/**
	 * Builds fresh arrays, so the caller's arrays are not kept. For example, 30 types and 10
	 * values give n = 10, kit 5 becomes 3, and domFaltaMs -200 becomes 0.
	 */
	public PacoteEstado(int serial, String raca, int esquema, boolean ativo, int kit,
			boolean suprimido, int domFaltaMs, byte[] tipos, int[] valores, boolean treino,
			EstadoTroca troca) {
		String r = raca == null ? "" : (raca.length() > MAX_RACA ? raca.substring(0, MAX_RACA) : raca);
		// MAX_RACA also caps the number of panel entries, so ler's limit of 24 matches this one.
		int n = Math.min(MAX_RACA, Math.min(tipos == null ? 0 : tipos.length,
				valores == null ? 0 : valores.length));
		byte[] tp = new byte[n];
		int[] vl = new int[n];
		for (int i = 0; i < n; i++) {
			// tipo 1 marca prazo; qualquer outro vira 0
			tp[i] = tipos[i] == 1 ? (byte) 1 : (byte) 0;
			vl[i] = valores[i];
		}
		int k = Math.max(0, Math.min(3, kit));
		int du = Math.max(0, domFaltaMs);
		this.serial = serial;
		this.raca = r;
		this.esquema = esquema;
		this.ativo = ativo;
		this.kit = k;
		this.suprimido = suprimido;
		this.domFaltaMs = du;
		this.tipos = tp;
		this.valores = vl;
		this.treino = treino;
		this.troca = troca;
	}

	/**
	 * Builds an active packet whose end time is turned into milliseconds remaining from agora. For
	 * example, domFimMs 5000 with agora 8000 gives 0. A gap over Integer.MAX_VALUE is capped
	 * there. treino is false and troca is null.
	 */
	public static PacoteEstado de(int serial, String raca, int esquema, int kit, boolean suprimido,
			long domFimMs, PainelDados dados, long agora) {
		int n = dados == null ? 0 : dados.tamanho();
		byte[] tipos = new byte[n];
		int[] valores = new int[n];
		for (int i = 0; i < n; i++) {
			tipos[i] = dados.tipo(i);
			valores[i] = dados.naRede(i, agora);
		}
		int faltaMs = (int) Math.min(Integer.MAX_VALUE, Math.max(0L, domFimMs - agora));
		return new PacoteEstado(serial, raca, esquema, true, kit, suprimido, faltaMs, tipos, valores, false);
	}

	public PacoteEstado comTreino(boolean treino) {
		// Turning training on forces kit to 0; turning it off keeps the current kit.
		return new PacoteEstado(serial, raca, esquema, ativo, treino ? 0 : kit, suprimido,
				domFaltaMs, tipos, valores, treino, troca);
	}

	public PacoteEstado comTroca(EstadoTroca troca) {
		return new PacoteEstado(serial, raca, esquema, ativo, kit, suprimido, domFaltaMs, tipos,
				valores, treino, troca);
	}

	/**
	 * The write order must match ler field by field. The count written is valores.length, which
	 * the constructor made equal to tipos.length.
	 */
	public void escrever(FriendlyByteBuf buf) {
		buf.m_130130_(serial);
		buf.m_130072_(raca, MAX_RACA);
		buf.m_130130_(esquema);
		buf.writeBoolean(ativo);
		buf.m_130130_(kit);
		buf.writeBoolean(suprimido);
		buf.m_130130_(domFaltaMs);
		buf.m_130130_(valores.length);
		for (int i = 0; i < valores.length; i++) {
			buf.writeByte(tipos[i]);
			buf.m_130130_(valores[i]);
		}
		buf.writeBoolean(treino);
		buf.writeBoolean(troca != null);
		if (troca != null) troca.escrever(buf);
	}

	public static PacoteEstado ler(FriendlyByteBuf buf) {
		int serial = buf.m_130242_();
		String raca = buf.m_130136_(MAX_RACA);
		int esquema = buf.m_130242_();
		boolean ativo = buf.readBoolean();
		int kit = buf.m_130242_();
		boolean suprimido = buf.readBoolean();
		int domFaltaMs = buf.m_130242_();
		int n = buf.m_130242_();
		// A count outside 0..24 is rejected before the arrays are allocated.
		if (n < 0 || n > MAX_RACA) throw new IllegalArgumentException("painel divino com " + n + " valores");
		byte[] tipos = new byte[n];
		int[] valores = new int[n];
		for (int i = 0; i < n; i++) {
			tipos[i] = buf.readByte();
			valores[i] = buf.m_130242_();
		}
		// campos opcionais no fim do pacote
		boolean treino = buf.isReadable() && buf.readBoolean();
		// A buffer that ends after the entries gives treino false and troca null. The exchange
		// state is read only when its flag byte is true.
		EstadoTroca troca = buf.isReadable() && buf.readBoolean() ? EstadoTroca.ler(buf) : null;
		return new PacoteEstado(serial, raca, esquema, ativo, kit, suprimido, domFaltaMs, tipos,
				valores, treino, troca);
	}

	/**
	 * An out-of-range index returns 0 instead of throwing.
	 */
	public int valor(int i) {
		return i >= 0 && i < valores.length ? valores[i] : 0;
	}

	public boolean prazo(int i) {
		return i >= 0 && i < tipos.length && tipos[i] == 1;
	}

	/**
	 * If valor(2) is 5 (binary 101), bits 0 and 2 are true and bit 1 is false. Java masks the
	 * shift count, so bit 32 tests the same bit as bit 0.
	 */
	public boolean bit(int mascara, int bit) {
		return (valor(mascara) & (1 << bit)) != 0;
	}
}
