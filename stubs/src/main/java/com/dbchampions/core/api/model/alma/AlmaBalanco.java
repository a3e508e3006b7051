// Replacement for the core mod's API: the soul balance numbers, sent to clients as JSON (Gson).
package com.dbchampions.core.api.model.alma;

import com.dbchampions.core.server.soul.guardiao.GuardiaoServico;

import java.util.ArrayList;
import java.util.List;

/** Plain fields so Gson writes and reads them; {@link #validar()} lists what is out of range. */
public final class AlmaBalanco {
	public double[] fatorPorRaridade = {1.0, 1.1, 1.2, 1.35, 1.5, 1.7, 2.0};
	public double fatorPorEstrela = 0.1;
	public double fatorVinculoPorNivel = 0.01;
	public int recargaBaseSegundos = 60;
	public int recargaPorEstrelaSegundos = 5;
	public int recargaPvpSegundos = AlmaRegras.RECARGA_PVP_SEGUNDOS;
	public double pvpTetoChamado = AlmaRegras.PVP_TETO_CHAMADO;
	public double pvpTetoContra = AlmaRegras.PVP_TETO_CONTRA;
	public int[] vinculoTetoPorEstrela = {10, 20, 30, 40, 50};
	public long tpPorXp = AlmaRegras.TP_POR_XP;
	public int[] copiasPorEstrela = {0, 1, 1, 2, 3};
	public long[] fragmentosPorEstrela = {0, 40, 80, 160, 320};
	public double semCopiaFator = 2.0;
	public int provaDesdeEstrela = 4;
	public double duplaAlvoVida = AlmaRegras.DUPLA_ALVO_VIDA;
	public long[] marcosFragmentos = {10, 25, 50};
	public int guardiaoVinculoPorDefesa = GuardiaoServico.VINCULO_POR_DEFESA;
	public int guardiaoEsperaHoras = 12;
	/** The main copy (index 0) of a group is kept out of dissolving. */
	public boolean protegeDissolver = true;

	/** Empty when every number can be used; otherwise one line per problem. */
	public List<String> validar() {
		List<String> erros = new ArrayList<>();
		if (fatorPorRaridade == null || fatorPorRaridade.length == 0) erros.add("fatorPorRaridade vazio");
		int estrelas = vinculoTetoPorEstrela == null ? 0 : vinculoTetoPorEstrela.length;
		if (estrelas == 0) erros.add("vinculoTetoPorEstrela vazio");
		if (copiasPorEstrela == null || copiasPorEstrela.length != estrelas)
			erros.add("copiasPorEstrela precisa de " + estrelas + " valores");
		if (fragmentosPorEstrela == null || fragmentosPorEstrela.length != estrelas)
			erros.add("fragmentosPorEstrela precisa de " + estrelas + " valores");
		if (marcosFragmentos == null) erros.add("marcosFragmentos ausente");
		if (recargaBaseSegundos <= 0 || recargaPorEstrelaSegundos < 0 || recargaPvpSegundos <= 0)
			erros.add("recargas fora do intervalo");
		if (tpPorXp < 0 || semCopiaFator < 0 || provaDesdeEstrela < 1) erros.add("custos fora do intervalo");
		if (duplaAlvoVida < 0 || duplaAlvoVida > 1 || pvpTetoChamado < 0 || pvpTetoContra < 0)
			erros.add("frações fora do intervalo");
		if (guardiaoVinculoPorDefesa < 0 || guardiaoEsperaHoras < 0) erros.add("guardião fora do intervalo");
		return erros;
	}
}
