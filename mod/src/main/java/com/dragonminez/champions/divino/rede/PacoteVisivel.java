/*
 * Carries the visible state of one entity to clients: up to 8 values plus up to 12 markers placed
 * at world coordinates. The constructor enforces these limits and clamps each value to 0..65535.
 * de converts VisivelDados, whose markers hold absolute end times, into times remaining. escrever
 * writes counts as single bytes, and ler rejects counts above 8 values, 12 markers and 6 extras
 * per marker.
 */
package com.dragonminez.champions.divino.rede;

import com.dragonminez.champions.divino.VisivelDados;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

public record PacoteVisivel(int entidade, String raca, int esquema, int serial, boolean ativo,
		int[] valores, List<MarcaRede> marcas) {

	public static final int MAX_RACA = 24;

	public record MarcaRede(int forma, int id, double x, double y, double z, float raio,
			int faltaMs, int valor, int valorMax, int bits, float[] extras) {
	}

	/**
	 * For example, values {70000, -5, 3} become {65535, 0, 3}, 15 markers keep the first 12, and a
	 * 30-character race keeps 24.
	 */
	public PacoteVisivel(int entidade, String raca, int esquema, int serial, boolean ativo,
			int[] valores, List<MarcaRede> marcas) {
		String r = raca == null ? "" : (raca.length() > MAX_RACA ? raca.substring(0, MAX_RACA) : raca);
		int[] src = valores == null ? new int[0] : valores;
		int n = Math.min(8, src.length);
		int[] vals = new int[n];
		for (int i = 0; i < n; i++) {
			vals[i] = Math.max(0, Math.min(65535, src[i]));
		}
		List<MarcaRede> lista = marcas == null ? List.of() : marcas;
		// List.copyOf makes an immutable list that later changes to the caller's list do not
		// affect, and it throws on null markers.
		List<MarcaRede> ms = List.copyOf(lista.size() > 12
				? lista.subList(0, 12) : lista);
		this.entidade = entidade;
		this.raca = r;
		this.esquema = esquema;
		this.serial = serial;
		this.ativo = ativo;
		this.valores = vals;
		this.marcas = ms;
	}

	/**
	 * fim is inactive, with scheme 0 and no values or markers.
	 */
	public static PacoteVisivel fim(int entidade, String raca, int serial) {
		return new PacoteVisivel(entidade, raca, 0, serial, false, new int[0], List.of());
	}

	public static PacoteVisivel de(int entidade, String raca, int esquema, int serial,
			VisivelDados dados, long agora) {
		List<MarcaRede> ms = new ArrayList<>();
		if (dados != null) {
			for (VisivelDados.Marca m : dados.marcas()) {
				ms.add(new MarcaRede(m.forma(), m.id(), m.x(), m.y(), m.z(), m.raio(),
						(int) Math.min(Integer.MAX_VALUE, m.fimMs() <= 0L ? 0L : Math.max(0L, m.fimMs() - agora)),
						m.valor(), m.valorMax(), m.bits(), m.extras()));
			}
		}
		// Always active. Values from dados are clamped and cut to 8 by the constructor.
		return new PacoteVisivel(entidade, raca, esquema, serial, true,
				dados == null ? new int[0] : dados.valores(), ms);
	}

	public void escrever(FriendlyByteBuf buf) {
		buf.m_130130_(entidade);
		buf.m_130072_(raca, MAX_RACA);
		buf.m_130130_(esquema);
		buf.m_130130_(serial);
		buf.writeBoolean(ativo);
		// Single-byte counts are enough because the constructor caps values at 8 and markers at
		// 12.
		buf.writeByte(valores.length);
		for (int v : valores) buf.m_130130_(v);
		buf.writeByte(marcas.size());
		for (MarcaRede m : marcas) {
			// forma and id are read back unsigned, so only 0..255 survive a round trip. For
			// example, 300 arrives as 44.
			buf.writeByte(m.forma());
			buf.writeByte(m.id());
			buf.writeDouble(m.x());
			buf.writeDouble(m.y());
			buf.writeDouble(m.z());
			buf.writeFloat(m.raio());
			// Negative faltaMs, valor and valorMax are sent as 0, while bits are sent unchanged.
			buf.m_130130_(Math.max(0, m.faltaMs()));
			buf.m_130130_(Math.max(0, m.valor()));
			buf.m_130130_(Math.max(0, m.valorMax()));
			buf.m_130130_(m.bits());
			float[] ex = m.extras() == null ? new float[0] : m.extras();
			// Null extras send none, and only the first 6 extras are sent.
			int en = Math.min(6, ex.length);
			buf.writeByte(en);
			for (int i = 0; i < en; i++) buf.writeFloat(ex[i]);
		}
	}

	public static PacoteVisivel ler(FriendlyByteBuf buf) {
		int entidade = buf.m_130242_();
		String raca = buf.m_130136_(MAX_RACA);
		int esquema = buf.m_130242_();
		int serial = buf.m_130242_();
		boolean ativo = buf.readBoolean();
		int n = buf.readUnsignedByte();
		// The limits match the constructor and are checked before allocating.
		if (n > 8) throw new IllegalArgumentException("estado vis\u00edvel com " + n + " valores");
		int[] valores = new int[n];
		for (int i = 0; i < n; i++) valores[i] = buf.m_130242_();
		int nm = buf.readUnsignedByte();
		if (nm > 12) throw new IllegalArgumentException("estado vis\u00edvel com " + nm + " marcas");
		List<MarcaRede> marcas = new ArrayList<>(nm);
		for (int i = 0; i < nm; i++) {
			int forma = buf.readUnsignedByte();
			int id = buf.readUnsignedByte();
			double x = buf.readDouble();
			double y = buf.readDouble();
			double z = buf.readDouble();
			float raio = buf.readFloat();
			int falta = buf.m_130242_();
			int val = buf.m_130242_();
			int vmax = buf.m_130242_();
			int bits = buf.m_130242_();
			int ne = buf.readUnsignedByte();
			if (ne > 6) throw new IllegalArgumentException("marca com " + ne + " extras");
			float[] extras = new float[ne];
			for (int j = 0; j < ne; j++) extras[j] = buf.readFloat();
			marcas.add(new MarcaRede(forma, id, x, y, z, raio, falta, val, vmax, bits, extras));
		}
		// The constructor runs again, so values read from the wire are clamped as well.
		return new PacoteVisivel(entidade, raca, esquema, serial, ativo, valores, marcas);
	}

	public int valor(int idx) {
		return idx >= 0 && idx < valores.length ? valores[idx] : 0;
	}

	/**
	 * Values are clamped to 0..65535, so any bit from 16 to 31 is always false.
	 */
	public boolean bit(int idx, int bit) {
		return (valor(idx) & (1 << bit)) != 0;
	}
}
