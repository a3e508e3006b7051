/*
 * Carries one tournament summary row as an immutable record that can be written to and read from a
 * FriendlyByteBuf. Every construction path ends in the canonical constructor, which trims strings,
 * cuts lists to protocol caps and replaces a null taxa. The shorter constructors and the com...
 * copy methods therefore only supply defaults or swap one field. escrever writes the fields in a
 * fixed order and ler reads them back in that same order with the same caps, so a new field must
 * go at the same position in both.
 */
package com.dragonminez.champions.torneio.comum;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/** Linha da lista de torneios. */
public record TorneioResumo(int id, String nome, byte tipo, byte formato, byte tipoChave, byte estado,
							int inscritos, int vagas, int minimo, long inscricaoAbreMs, long checkinMs, long inicioMs,
							String arenaNome, String anfitriao, String preset, String codigoRegras,
							List<RegraChip> chips, List<PremioLinha> premios, byte minhaSituacao, String bloqueio,
							int rodadaAtual, int totalRodadas, String dupla, String conviteDe, boolean souAnfitriao,
							String arenaAutor, List<String> proibidas, boolean pausado, TaxaVista taxa) {

	/** Teto de nomes proibidos que viajam no resumo. */
	public static final int MAX_PROIBIDAS = 64;

	/** Sem taxa. */
	public TorneioResumo(int id, String nome, byte tipo, byte formato, byte tipoChave, byte estado,
						 int inscritos, int vagas, int minimo, long inscricaoAbreMs, long checkinMs, long inicioMs,
						 String arenaNome, String anfitriao, String preset, String codigoRegras,
						 List<RegraChip> chips, List<PremioLinha> premios, byte minhaSituacao,
						 String bloqueio, int rodadaAtual, int totalRodadas, String dupla, String conviteDe,
						 boolean souAnfitriao, String arenaAutor, List<String> proibidas, boolean pausado) {
		// Every shorter constructor ends up here, so a record built without a taxa carries
		// TaxaVista.NENHUMA.
		this(id, nome, tipo, formato, tipoChave, estado, inscritos, vagas, minimo, inscricaoAbreMs, checkinMs,
				inicioMs, arenaNome, anfitriao, preset, codigoRegras, chips, premios, minhaSituacao,
				bloqueio, rodadaAtual, totalRodadas, dupla, conviteDe, souAnfitriao, arenaAutor, proibidas,
				pausado, TaxaVista.NENHUMA);
	}

	/** Sem o flag de pausado: fica como nao pausado. */
	public TorneioResumo(int id, String nome, byte tipo, byte formato, byte tipoChave, byte estado,
						 int inscritos, int vagas, int minimo, long inscricaoAbreMs, long checkinMs, long inicioMs,
						 String arenaNome, String anfitriao, String preset, String codigoRegras,
						 List<RegraChip> chips, List<PremioLinha> premios, byte minhaSituacao,
						 String bloqueio, int rodadaAtual, int totalRodadas, String dupla, String conviteDe,
						 boolean souAnfitriao, String arenaAutor, List<String> proibidas) {
		this(id, nome, tipo, formato, tipoChave, estado, inscritos, vagas, minimo, inscricaoAbreMs, checkinMs,
				inicioMs, arenaNome, anfitriao, preset, codigoRegras, chips, premios, minhaSituacao,
				bloqueio, rodadaAtual, totalRodadas, dupla, conviteDe, souAnfitriao, arenaAutor, proibidas,
				false);
	}

	/**
	 * Construtor canonico: limita textos e listas ao teto do protocolo antes de virar record.
	 */
	public TorneioResumo {
		// Null becomes empty and a longer name keeps only its first 64 characters, so a
		// 70-character name is cut to 64. The same number appears on the matching calls in ler and
		// escrever.
		nome = TorneioIds.txt(nome, 64);
		arenaNome = TorneioIds.txt(arenaNome, 64);
		anfitriao = TorneioIds.txt(anfitriao, 64);
		preset = TorneioIds.txt(preset, 96);
		// The rules code has its own cap of 16, which has no constant in TorneioIds.
		codigoRegras = TorneioIds.txt(codigoRegras, 16);
		// A null list becomes empty and a longer one keeps only its first MAX_CHIPS entries, so 40
		// chips become the first 32. List.copyOf then stores an unmodifiable list that later
		// changes to the caller's list can't reach, and it throws NullPointerException on a null
		// element.
		chips = chips == null ? List.of()
				: List.copyOf(chips.size() > TorneioIds.MAX_CHIPS ? chips.subList(0, TorneioIds.MAX_CHIPS) : chips);
		// Follows the same rule as chips with MAX_PREMIOS, so 20 prizes keep the first 16.
		premios = premios == null ? List.of()
				: List.copyOf(premios.size() > TorneioIds.MAX_PREMIOS ? premios.subList(0, TorneioIds.MAX_PREMIOS) : premios);
		bloqueio = TorneioIds.txt(bloqueio, 96);
		dupla = TorneioIds.txt(dupla, 64);
		conviteDe = TorneioIds.txt(conviteDe, 64);
		arenaAutor = TorneioIds.txt(arenaAutor, 64);
		// Passes MAX_PROIBIDAS and 96 to Fio.textos, the same numbers ler passes to Fio.lerTextos
		// for this field.
		proibidas = Fio.textos(proibidas, MAX_PROIBIDAS, 96);
		// After this line taxa is never null. escrever relies on that when it calls taxa.escrever
		// without a check.
		taxa = taxa == null ? TaxaVista.NENHUMA : taxa;
	}

	/** Sem nomes proibidos. */
	public TorneioResumo(int id, String nome, byte tipo, byte formato, byte tipoChave, byte estado,
						 int inscritos, int vagas, int minimo, long inscricaoAbreMs, long checkinMs, long inicioMs,
						 String arenaNome, String anfitriao, String preset, String codigoRegras,
						 List<RegraChip> chips, List<PremioLinha> premios, byte minhaSituacao,
						 String bloqueio, int rodadaAtual, int totalRodadas, String dupla, String conviteDe,
						 boolean souAnfitriao, String arenaAutor) {
		this(id, nome, tipo, formato, tipoChave, estado, inscritos, vagas, minimo, inscricaoAbreMs, checkinMs,
				inicioMs, arenaNome, anfitriao, preset, codigoRegras, chips, premios, minhaSituacao,
				bloqueio, rodadaAtual, totalRodadas, dupla, conviteDe, souAnfitriao, arenaAutor, List.of());
	}

	/** Sem dupla nem convite. */
	public TorneioResumo(int id, String nome, byte tipo, byte formato, byte tipoChave, byte estado,
						 int inscritos, int vagas, int minimo, long inscricaoAbreMs, long checkinMs, long inicioMs,
						 String arenaNome, String anfitriao, String preset, String codigoRegras,
						 List<RegraChip> chips, List<PremioLinha> premios, byte minhaSituacao,
						 String bloqueio, int rodadaAtual, int totalRodadas) {
		// Heads the chain of shorter constructors, each adding one default and handing on. This
		// one adds empty dupla and conviteDe. The next adds souAnfitriao false and an empty
		// arenaAutor, the next an empty proibidas, the next pausado false, and the last
		// TaxaVista.NENHUMA before the canonical constructor.
		this(id, nome, tipo, formato, tipoChave, estado, inscritos, vagas, minimo, inscricaoAbreMs, checkinMs,
				inicioMs, arenaNome, anfitriao, preset, codigoRegras, chips, premios, minhaSituacao, bloqueio,
				rodadaAtual, totalRodadas, "", "");
	}

	/** Sem os campos de anfitriao: nao e anfitriao e sem autor de arena. */
	public TorneioResumo(int id, String nome, byte tipo, byte formato, byte tipoChave, byte estado,
						 int inscritos, int vagas, int minimo, long inscricaoAbreMs, long checkinMs, long inicioMs,
						 String arenaNome, String anfitriao, String preset, String codigoRegras,
						 List<RegraChip> chips, List<PremioLinha> premios, byte minhaSituacao,
						 String bloqueio, int rodadaAtual, int totalRodadas, String dupla, String conviteDe) {
		this(id, nome, tipo, formato, tipoChave, estado, inscritos, vagas, minimo, inscricaoAbreMs, checkinMs,
				inicioMs, arenaNome, anfitriao, preset, codigoRegras, chips, premios, minhaSituacao, bloqueio,
				rodadaAtual, totalRodadas, dupla, conviteDe, false, "");
	}

	/** Copia com outro estado de pausa. */
	public TorneioResumo comPausado(boolean pausado) {
		// Builds a new record through the canonical constructor, so the text and list caps run
		// again. They leave values that are already trimmed unchanged.
		return new TorneioResumo(id, nome, tipo, formato, tipoChave, estado, inscritos, vagas, minimo,
				inscricaoAbreMs, checkinMs, inicioMs, arenaNome, anfitriao, preset, codigoRegras, chips, premios,
				minhaSituacao, bloqueio, rodadaAtual, totalRodadas, dupla, conviteDe, souAnfitriao, arenaAutor,
				proibidas, pausado, taxa);
	}

	/** Copia com outra taxa. */
	public TorneioResumo comTaxa(TaxaVista taxa) {
		// A null taxa passed here turns into TaxaVista.NENHUMA in the canonical constructor.
		return new TorneioResumo(id, nome, tipo, formato, tipoChave, estado, inscritos, vagas, minimo,
				inscricaoAbreMs, checkinMs, inicioMs, arenaNome, anfitriao, preset, codigoRegras, chips, premios,
				minhaSituacao, bloqueio, rodadaAtual, totalRodadas, dupla, conviteDe, souAnfitriao, arenaAutor,
				proibidas, pausado, taxa);
	}

	/** Copia com outra lista de nomes proibidos. */
	public TorneioResumo comProibidas(List<String> nomes) {
		// nomes goes through Fio.textos in the canonical constructor, like any other proibidas
		// list.
		return new TorneioResumo(id, nome, tipo, formato, tipoChave, estado, inscritos, vagas, minimo,
				inscricaoAbreMs, checkinMs, inicioMs, arenaNome, anfitriao, preset, codigoRegras, chips, premios,
				minhaSituacao, bloqueio, rodadaAtual, totalRodadas, dupla, conviteDe, souAnfitriao, arenaAutor,
				nomes, pausado, taxa);
	}

	/**
	 * Reads the fields in exactly the order escrever writes them. One field read out of place
	 * shifts every read after it.
	 */
	public static TorneioResumo ler(FriendlyByteBuf buf) {
		int id = buf.m_130242_();
		String nome = buf.m_130136_(64);
		byte tipo = buf.readByte();
		byte formato = buf.readByte();
		byte tipoChave = buf.readByte();
		byte estado = buf.readByte();
		int inscritos = buf.m_130242_();
		int vagas = buf.m_130242_();
		int minimo = buf.m_130242_();
		long abre = buf.readLong();
		long checkin = buf.readLong();
		long inicio = buf.readLong();
		String arena = buf.m_130136_(64);
		String anfitriao = buf.m_130136_(64);
		String preset = buf.m_130136_(96);
		String codigo = buf.m_130136_(16);
		// Cuts the chip count to MAX_CHIPS, the cap the constructor also applies, so a record
		// written by escrever never goes past it. The list is presized to that count.
		int nc = Math.min(buf.m_130242_(), TorneioIds.MAX_CHIPS);
		List<RegraChip> chips = new ArrayList<>(nc);
		for (int i = 0; i < nc; i++) chips.add(RegraChip.ler(buf));
		int np = Math.min(buf.m_130242_(), TorneioIds.MAX_PREMIOS);
		List<PremioLinha> premios = new ArrayList<>(np);
		for (int i = 0; i < np; i++) premios.add(PremioLinha.ler(buf));
		byte sit = buf.readByte();
		String bloqueio = buf.m_130136_(96);
		int rodada = buf.m_130242_();
		int total = buf.m_130242_();
		String dupla = buf.m_130136_(64);
		String convite = buf.m_130136_(64);
		boolean souAnfitriao = buf.readBoolean();
		String arenaAutor = buf.m_130136_(64);
		// Uses MAX_PROIBIDAS and 96, matching the canonical constructor, while escrever passes 96
		// for the same field.
		List<String> proibidas = Fio.lerTextos(buf, MAX_PROIBIDAS, 96);
		boolean pausado = buf.readBoolean();
		// The taxa is read last, matching taxa.escrever at the end of escrever.
		TaxaVista taxa = TaxaVista.ler(buf);
		// Goes through the canonical constructor, so values read from the buffer are trimmed just
		// as locally built ones are.
		return new TorneioResumo(id, nome, tipo, formato, tipoChave, estado, inscritos, vagas, minimo, abre,
				checkin, inicio, arena, anfitriao, preset, codigo, chips, premios, sit, bloqueio, rodada, total,
				dupla, convite, souAnfitriao, arenaAutor, proibidas, pausado, taxa);
	}

	/**
	 * Writes every field in the order ler expects, with the same caps on each string. chips,
	 * premios and taxa are non-null here because the canonical constructor replaces nulls.
	 */
	public void escrever(FriendlyByteBuf buf) {
		buf.m_130130_(id);
		buf.m_130072_(nome, 64);
		buf.writeByte(tipo);
		buf.writeByte(formato);
		buf.writeByte(tipoChave);
		buf.writeByte(estado);
		buf.m_130130_(inscritos);
		buf.m_130130_(vagas);
		buf.m_130130_(minimo);
		buf.writeLong(inscricaoAbreMs);
		buf.writeLong(checkinMs);
		buf.writeLong(inicioMs);
		buf.m_130072_(arenaNome, 64);
		buf.m_130072_(anfitriao, 64);
		buf.m_130072_(preset, 96);
		buf.m_130072_(codigoRegras, 16);
		// The count goes before the entries so ler knows how many RegraChip.ler calls to make. The
		// constructor keeps that count at most MAX_CHIPS.
		buf.m_130130_(chips.size());
		for (RegraChip c : chips) c.escrever(buf);
		buf.m_130130_(premios.size());
		for (PremioLinha p : premios) p.escrever(buf);
		buf.writeByte(minhaSituacao);
		buf.m_130072_(bloqueio, 96);
		buf.m_130130_(rodadaAtual);
		buf.m_130130_(totalRodadas);
		buf.m_130072_(dupla, 64);
		buf.m_130072_(conviteDe, 64);
		buf.writeBoolean(souAnfitriao);
		buf.m_130072_(arenaAutor, 64);
		// Passes 96 to Fio.escreverTextos, the same number ler gives Fio.lerTextos for this field.
		Fio.escreverTextos(buf, proibidas, 96);
		buf.writeBoolean(pausado);
		taxa.escrever(buf);
	}
}
