/*
 * Serves fixed readings: the channel values come from the constructor, and the other fields are
 * set by chainable setters that return this. By default, kit is 1, there is no Dom wait and no
 * event, with age Long.MAX_VALUE.
 */
package com.dragonminez.champions.divino.visual.logica;

/** Leitura de valores fixos, pra montar cenários com valor exato. */
public final class PainelLeituraFixa implements PainelLeitura {
	private final long[] v;
	private int kit = 1;
	private long dom;
	private boolean segurando;
	private int evCodigo;
	private int evA;
	private int evB;
	private long evIdade = Long.MAX_VALUE;

	public PainelLeituraFixa(long... valores) {
		// The array is cloned, so later writes to the caller's array do not change the readings.
		this.v = valores == null ? new long[0] : valores.clone();
	}

	public PainelLeituraFixa kit(int kit) {
		this.kit = kit;
		return this;
	}

	public PainelLeituraFixa dom(long domFaltaMs) {
		// A negative wait is stored as 0, e.g. -50 → 0, which reads as not recharging.
		this.dom = Math.max(0L, domFaltaMs);
		return this;
	}

	public PainelLeituraFixa segurando(boolean segurando) {
		this.segurando = segurando;
		return this;
	}

	public PainelLeituraFixa evento(int codigo, int a, int b, long idadeMs) {
		this.evCodigo = codigo;
		this.evA = a;
		this.evB = b;
		this.evIdade = idadeMs;
		return this;
	}

	@Override public int tamanho() {return v.length;}
	/**
	 * An out-of-range channel reads 0 instead of throwing.
	 */
	@Override public long falta(int canal) {return canal >= 0 && canal < v.length ? v[canal] : 0;}
	@Override public int kit() {return kit;}
	@Override public long domFaltaMs() {return dom;}
	@Override public boolean domSegurando() {return segurando;}
	@Override public int eventoCodigo() {return evCodigo;}
	@Override public int eventoA() {return evA;}
	@Override public int eventoB() {return evB;}
	@Override public long eventoIdadeMs() {return evIdade;}
}
