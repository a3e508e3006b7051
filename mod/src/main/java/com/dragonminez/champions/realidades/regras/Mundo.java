/*
 * Interface through which rules read and change the game. It offers queries about the current
 * climb, route, realidade, room, clocks, markers, enemies and players, and commands to spawn,
 * remove, heal, damage, move and apply effects to entities and players, plus fx, meter, next-time
 * and point updates. Entities are addressed by String uuid and players by UUID. Only jsonRealidade
 * and limpar have defaults, an empty string and doing nothing.
 */
package com.dragonminez.champions.realidades.regras;

import com.dragonminez.champions.realidades.comum.Rota;
import com.dragonminez.champions.realidades.comum.TipoSala;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public interface Mundo {

	/**
	 * Tag keys shared with the code that marks entities; TAG_DV ends in a dot, so it is used as a
	 * prefix.
	 */
	String TAG_OBJETO = "rl2b.objeto";
	String TAG_CHEFE = "realidades.chefe";
	String TAG_METAL = "realidades.metal";
	String TAG_DV = "realidades.dv.";

	String subida();
	Rota rota();
	String realidadeId();
	int salaIndice();
	TipoSala tipoSala();
	long semente();
	String divergencia();
	long agoraMs();
	long epochMs();
	double[] origem();

	JsonObject marcadores();
	List<String> realidadesDaRota(Rota rota);
	String regraDe(String realidade);
	String chefeDe(String realidade);

	default String jsonRealidade(String realidadeId) { return ""; }

	List<Alvo> inimigos();
	List<Jog> jogadores();
	boolean podeNascer();
	boolean gravidadeLigada();
	double resistencia(UUID uuid);
	/**
	 * Mutable map shared by all rules; Regra.radar keeps its per-rule block lists here under one
	 * key.
	 */
	Map<String, Object> dados();

	String nascer(Alvo molde, double x, double y, double z, double escala, String rotas);
	String nascerDivergente(String realidadeId, String div, double x, double y, double z, double escala, String rotas);
	String nascerObjeto(double x, double y, double z, double yaw, String json);
	void remover(String uuid);
	void matar(String uuid, UUID causador);

	void vidaFracao(String uuid, double frac);
	void curar(String uuid, double quanto);
	void escalarVida(String uuid, double por);
	void ferirFracao(String uuid, double frac, String elemento);
	void teleportar(String uuid, double x, double y, double z);
	void semIa(String uuid, boolean on);
	boolean efeito(String uuid, String id, String nivel, double seg, int particula);
	void tirarEfeito(String uuid, String id);
	void ferirJogador(UUID uuid, double quanto, String elemento, String qual);
	void queda(UUID uuid, String mortal);
	void empurrar(UUID uuid, double vx, double vy, double vz);
	void derrubar(UUID uuid, String mortal);
	void restricoes(Set<String> ids);
	void gravidade(UUID uuid, double mult);

	void fx(int tipo, String chave, int msPara, double x, double y, double z, float raio, String json);
	void fx(UUID alvo, int tipo, String chave, int msPara, double x, double y, double z, float raio, String json);
	void medidor(float frac);
	void proxima(long epochMs);
	void pontos(int n);

	default void limpar() {
	}
}
