/*
 * Wraps another Pincel and forwards every call. Each colour argument is converted to grey by
 * PainelPaleta.cinza on the way, and its alpha byte is kept. Geometry, text widths, alpha,
 * transforms, clipping and the clock pass through unchanged. Drawing code that receives this
 * wrapper produces a grey picture without any change of its own.
 */
package com.dragonminez.champions.divino.visual.logica;

import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

/**
 * Decorador que passa cada cor pedida pro cinza ({@link PainelPaleta#cinza},
 * mantendo o alfa) antes de delegar ao pincel real.
 */
public final class PainelPincelCinza implements Pincel {
	private final Pincel base;

	public PainelPincelCinza(Pincel base) {
		this.base = base;
	}

	/**
	 * The top byte is kept and only the RGB is greyed, e.g. 0x80101B27 has luminance 25, which is
	 * below 0x40, so it becomes 31 per channel and the result is 0x801F1F1F.
	 */
	private static int c(int cor) {
		return (cor & 0xFF000000) | PainelPaleta.cinza(cor & 0xFFFFFF);
	}

	@Override public void fill(int x, int y, int l, int a, int cor) {base.fill(x, y, l, a, c(cor));}
	@Override public void plate(int x, int y, int l, int a, int raio, int cor) {base.plate(x, y, l, a, raio, c(cor));}
	@Override public void gradV(int x, int y, int l, int a, int topo, int base0) {base.gradV(x, y, l, a, c(topo), c(base0));}
	@Override public void gradH(int x, int y, int l, int a, int esq, int dir) {base.gradH(x, y, l, a, c(esq), c(dir));}
	@Override public void quad(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, int cor) {base.quad(x1, y1, x2, y2, x3, y3, x4, y4, c(cor));}
	@Override public void luz(int x, int y, int l, int a, int cor) {base.luz(x, y, l, a, c(cor));}
	@Override public void halo(float cx, float cy, float raio, float forca, int cor, float expoente) {base.halo(cx, cy, raio, forca, c(cor), expoente);}
	/**
	 * The image tint is greyed too, so a tinted image loses its hue.
	 */
	@Override public void imagem(String idRecurso, float x, float y, float largura, float altura, int tinta) {base.imagem(idRecurso, x, y, largura, altura, c(tinta));}
	/**
	 * Widths are delegated unchanged, because colour does not affect measurement.
	 */
	@Override public int largura(String texto) {return base.largura(texto);}
	@Override public void texto(String s, float x, float y, int cor, boolean negrito, int tracking) {base.texto(s, x, y, c(cor), negrito, tracking);}
	@Override public void textoEscala(String s, float x, float y, float escala, int cor, boolean negrito, int tracking) {base.textoEscala(s, x, y, escala, c(cor), negrito, tracking);}
	/**
	 * Both the title colour and its shadow colour are greyed.
	 */
	@Override public void titulo(String s, float x, float y, float escala, int cor, float passoEntre, int corSombra) {base.titulo(s, x, y, escala, c(cor), passoEntre, c(corSombra));}
	@Override public int larguraTitulo(String s, float escala) {return base.larguraTitulo(s, escala);}
	/**
	 * The scoped calls pass the same Runnable along, so drawing inside it is greyed only if it
	 * goes through this wrapper.
	 */
	@Override public void comAlfa(float alfa, Runnable acao) {base.comAlfa(alfa, acao);}
	@Override public void desloca(float dx, float dy, Runnable acao) {base.desloca(dx, dy, acao);}
	@Override public void escala(float fator, float ox, float oy, Runnable acao) {base.escala(fator, ox, oy, acao);}
	@Override public void gira(float angulo, float cx, float cy, Runnable acao) {base.gira(angulo, cx, cy, acao);}
	@Override public void recorte(int x, int y, int l, int a, Runnable acao) {base.recorte(x, y, l, a, acao);}
	@Override public float alfa() {return base.alfa();}
	@Override public long agoraMs() {return base.agoraMs();}
}
