/*
 * Callbacks MotorTroca relies on: clock, config, per-side situation and ping-widened windows, plus
 * hooks to pay ki, apply a swap via virar (false means failure) and report start, stop, success,
 * refusal, break and exhaustion.
 */
package com.dragonminez.champions.divino.troca;

public interface MundoTroca {

    long agora();

    ConfigTroca cfg();

    SituacaoTroca situacao(int lado);

    int janela(int baseMs, int pingMs);

    boolean cancelado(int de, int para, TrocaVia via, boolean deixaVale);

    void pagarKi(double valor);

    void comecou(Troca troca);

    void parou(Troca troca);

    boolean virar(Troca troca);

    void trocou(Troca troca, long recargaMs);

    void recusou(TrocaRecusa motivo, TrocaVia via);

    void quebrou(Troca troca, String motivo);

    void exaurir(long exaustaoMs);

    void painel();

    void fimResquicio(String motivo);

    long precoRestanteMs();
}
