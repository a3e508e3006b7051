/*
 * Immutable snapshot of a player's swap state, normalized on construction and written to or read
 * from a FriendlyByteBuf. The short constructor and the short read path leave the resquício and
 * ki-cost fields at zero. chave() reduces each remaining-time field to 0 or 1, so two snapshots
 * that differ only in countdown progress compare equal under record equality.
 */
package com.dragonminez.champions.divino.troca;

import net.minecraft.network.FriendlyByteBuf;

public record EstadoTroca(int lado, int degrau, int recargaFaltaMs, int recargaTotalMs, int guardadoPct,
		int guardadoFaltaMs, int deixaFaltaMs, int bits, int resquicioFaltaMs, int resquicioTotalMs,
		int custoKiMil) {

	public EstadoTroca(int lado, int degrau, int recargaFaltaMs, int recargaTotalMs, int guardadoPct,
			int guardadoFaltaMs, int deixaFaltaMs, int bits) {
		this(lado, degrau, recargaFaltaMs, recargaTotalMs, guardadoPct, guardadoFaltaMs, deixaFaltaMs, bits, 0, 0, 0);
	}

	/**
	 * The sentinel fits in the single unsigned byte that guardadoPct is written as.
	 */
	public static final int SEM_GUARDADO = 255;
	public static final int BIT_BONUS_DEIXA = 0;
	public static final int BIT_PVP = 1;
	public static final int BIT_DESLIGADA = 2;
	public static final int BIT_DEUS_VERDADEIRO = 3;

	public static final int BIT_RESQUICIO_LIMPO = 4;
	public static final int BIT_TROCANDO = 5;

	/**
	 * Any lado other than 2 becomes 1. A guardadoPct outside 0..100 becomes SEM_GUARDADO and
	 * forces guardadoFaltaMs to 0. bits is cut to its low 8 bits to match its one-byte encoding.
	 * The total is raised to at least the remaining time, so remaining 500 with total 300 gives
	 * total 500.
	 */
	public EstadoTroca {
		lado = lado == 2 ? 2 : 1;
		degrau = Math.max(0, Math.min(3, degrau));
		recargaFaltaMs = Math.max(0, recargaFaltaMs);
		recargaTotalMs = Math.max(0, recargaTotalMs);
		guardadoPct = guardadoPct < 0 || guardadoPct > 100 ? SEM_GUARDADO : guardadoPct;
		guardadoFaltaMs = guardadoPct == SEM_GUARDADO ? 0 : Math.max(0, guardadoFaltaMs);
		deixaFaltaMs = Math.max(0, deixaFaltaMs);
		bits &= 0xFF;
		resquicioFaltaMs = Math.max(0, resquicioFaltaMs);
		resquicioTotalMs = Math.max(resquicioFaltaMs, resquicioTotalMs);
		custoKiMil = Math.max(0, Math.min(1000, custoKiMil));
	}

	public EstadoTroca comBits(int bits) {
		return new EstadoTroca(lado, degrau, recargaFaltaMs, recargaTotalMs, guardadoPct, guardadoFaltaMs,
				deixaFaltaMs, bits, resquicioFaltaMs, resquicioTotalMs, custoKiMil);
	}

	public EstadoTroca chave() {
		return new EstadoTroca(lado, degrau, recargaFaltaMs > 0 ? 1 : 0, recargaTotalMs,
				guardadoPct, guardadoFaltaMs > 0 ? 1 : 0, deixaFaltaMs > 0 ? 1 : 0, bits,
				resquicioFaltaMs > 0 ? 1 : 0, resquicioTotalMs, custoKiMil);
	}

	public boolean temGuardado() {
		return guardadoPct != SEM_GUARDADO;
	}

	/**
	 * n is a bit index: BIT_PVP (1) tests mask 2.
	 */
	public boolean bit(int n) {
		return (bits & (1 << n)) != 0;
	}

	/**
	 * The write order must match ler field for field.
	 */
	public void escrever(FriendlyByteBuf b) {
		b.writeByte(lado);
		b.writeByte(degrau);
		b.m_130130_(recargaFaltaMs);
		b.m_130130_(recargaTotalMs);
		b.writeByte(guardadoPct);
		b.m_130130_(guardadoFaltaMs);
		b.m_130130_(deixaFaltaMs);
		b.writeByte(bits);
		b.m_130130_(resquicioFaltaMs);
		b.m_130130_(resquicioTotalMs);
		b.m_130130_(custoKiMil);
	}

	/**
	 * When the buffer ends right after bits, the short constructor is used and the last three
	 * fields become 0.
	 */
	public static EstadoTroca ler(FriendlyByteBuf b) {
		int l = b.readUnsignedByte();
		int d = b.readUnsignedByte();
		int rf = b.m_130242_();
		int rt = b.m_130242_();
		int g = b.readUnsignedByte();
		int gf = b.m_130242_();
		int df = b.m_130242_();
		int bits = b.readUnsignedByte();
		if (!b.isReadable()) return new EstadoTroca(l, d, rf, rt, g, gf, df, bits);
		return new EstadoTroca(l, d, rf, rt, g, gf, df, bits, b.m_130242_(), b.m_130242_(), b.m_130242_());
	}
}
