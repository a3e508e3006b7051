package com.dragonminez.champions.colheita.amanhecer.v4;

/**
 * As fatias da ponte da abobora, cada uma com o seu botao.
 */
public final class AmV4AboboraConfig {
	/** Chave da ponte inteira; so vale com a v4 ligada. */
	public boolean ativo = true;
	public boolean palco = true;
	public boolean textura = true;
	public boolean reduzido = false;
	public boolean lanterna = true;
	public boolean causa = true;

	/**
	 * There are only booleans here, so there is nothing to clamp. It returns itself so calls can
	 * chain.
	 */
	public AmV4AboboraConfig normalizar() {
		return this;
	}
}
