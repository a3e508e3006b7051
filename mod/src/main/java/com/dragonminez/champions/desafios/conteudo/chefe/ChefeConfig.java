package com.dragonminez.champions.desafios.conteudo.chefe;

import com.dragonminez.champions.desafios.comum.DsEscala;
import com.dragonminez.champions.npc.DsClonePonte;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Configuração resolvida de UMA luta contra UM chefe: o ChefeDef base + o
 * clone (papel, lendária) + o tier + o ritmo + o porte do grupo. Construção
 * pura (sem mundo).
 * <ul>
 *   <li><b>Vida</b>: vida do perfil do clone (ou {@link #VIDA_SEM_CLONE}) ×
 *       fator do papel × estatística de vida do ChefeDef × escala pelo número de
 *       jogadores × multiplicador de vida (mínimo 10).</li>
 *   <li><b>Ki/golpe</b>: derivam do perfil do clone (ou {@link #GOLPE_SEM_CLONE})
 *       × estatísticas do ChefeDef.</li>
 *   <li><b>Ritmo</b>: tier (+1 no papel 0), limitado a [1,5].</li>
 * </ul>
 */
public final class ChefeConfig {
	private static final MathContext MC=MathContext.DECIMAL64;
	/** Valores base usados quando não há perfil de clone. */
	public static final BigDecimal VIDA_SEM_CLONE=BigDecimal.valueOf(2000L);
	public static final BigDecimal GOLPE_SEM_CLONE=BigDecimal.valueOf(40L);

	public final ChefeDef def;
	/** Id do chefe (padrão: id do ChefeDef). */
	public final String chefeId;
	public final String clone;
	public final byte papel;
	public final boolean ls;
	public final int tier;
	public final int jogadores;
	public final int ritmo;
	public final double multVida;
	/** Vida total EXATA do boss somada entre fases. */
	public final BigDecimal vidaTotal;
	public final BigDecimal golpe, ki;
	/** Atributos vindos do perfil do clone (null = sem perfil). */
	@Nullable public final BigDecimal defesa, poder, postura;
	public final int cor;
	/** Multiplicador de dano aplicado aos golpes do chefe (padrão 1.0). */
	public double fatorDano=1.0;
	/** Sequência EFETIVA de fases (ls = fasesLs; boss = rota filtrada pelo tier). */
	public final List<String> sequencia;
	/**
	 * Normalização das FASES EFETIVAS: a soma de fatias da trilha escolhida pode
	 * não fechar 1.0; este fator faz as fatias da trilha somarem 1.0, mantendo a
	 * vida TOTAL do embate em qualquer caminho.
	 */
	public final double escalaFatia;
	/** Modelo do clone a usar, definido pelo host (null = sem troca). */
	@Nullable public String[] modeloClone;

	public ChefeConfig(ChefeDef def, String chefeId, String clone, byte papel, boolean ls, int tier, int jogadores,
			double multVida,@Nullable DsClonePonte.Perfil perfil){
		super();
		this.def=def;
		this.chefeId=chefeId==null?def.id:chefeId;
		this.clone=clone==null?"":clone;
		this.papel=papel;
		this.ls=ls;
		// Tier is clamped to [1, 8] and players to [1, 5] before they drive scaling and the phase
		// trail.
		this.tier=Math.max(1,Math.min(8,tier));
		this.jogadores=Math.max(1,Math.min(5,jogadores));
		this.multVida=multVida<=0?1.0:multVida;
		// Uses the raw tier, not the clamped one; e.g. tier 4 in papel 0 gives 5, and tier 0 gives
		// 1.
		this.ritmo=Math.max(1,Math.min(5,tier+(papel==0?1:0)));

		// A missing or non-positive profile life uses VIDA_SEM_CLONE.
		BigDecimal poderClone=perfil!=null&&perfil.vida()!=null&&perfil.vida().signum()>0
				?perfil.vida():VIDA_SEM_CLONE;
		// Priority: ls, then papel 0, then papel 3 with a fixed 0.04, else 1.0.
		double fp=ls?def.fatorLs:
				(papel==0)?def.fatorChefe:
				(papel==3)?0.04:1.0;
		// papel 1 takes fatorChefe only when the def's own papel is not "chefe".
		if(!ls&&papel==1&&def.fatorChefe>0&&!"chefe".equals(def.papel))
			fp=def.fatorChefe;
		vidaTotal=poderClone
				.multiply(BigDecimal.valueOf(fp*def.estatisticas.vida*DsEscala.vidaChefe(this.jogadores)*this.multVida),MC)
				.max(BigDecimal.TEN);
		golpe=(perfil!=null&&perfil.golpe()!=null&&perfil.golpe().signum()>0
				?perfil.golpe():GOLPE_SEM_CLONE)
				.multiply(BigDecimal.valueOf(def.estatisticas.golpe),MC);
		ki=(perfil!=null&&perfil.danoKi()!=null&&perfil.danoKi().signum()>0
				?perfil.danoKi():(perfil!=null&&perfil.golpe()!=null&&perfil.golpe().signum()>0?perfil.golpe():GOLPE_SEM_CLONE))
				.multiply(BigDecimal.valueOf(def.estatisticas.ki),MC);
		// Unlike poder and postura, defesa is not scaled by a ChefeDef stat.
		defesa=perfil==null?null:perfil.defesa();
		poder=perfil==null||perfil.poder()==null?null:perfil.poder().multiply(BigDecimal.valueOf(def.estatisticas.poder),MC);
		postura=perfil==null||perfil.postura()==null?null:perfil.postura().multiply(BigDecimal.valueOf(def.estatisticas.postura),MC);
		this.cor=ChefeDef.cor(def.cor,0xFFFFFF);
		this.sequencia=Collections.unmodifiableList(sequencia(def,ls,this.tier));
		double soma=0; for(String fid:this.sequencia){ChefeDef.FaseDef ff=def.fase(fid); if(ff!=null)soma+=ff.fatia;}
		// E.g. fatias 0.3, 0.3, 0.2 sum to 0.8, so escalaFatia is 1.25. Unknown ids add nothing; a
		// zero sum leaves 1.0.
		this.escalaFatia=soma>0?(1.0/soma):1.0;
	}

	/**
	 * A trilha de fases por porte.
	 * <ul>
	 *   <li><b>LS</b>: a lista {@code fasesLs} (sem repetidas e só fases
	 *       existentes), em ordem; vazia cai na primeira fase do ChefeDef.</li>
	 *   <li><b>Boss</b>: anda da primeira fase pelas {@link #proxima} até acabar
	 *       ou repetir. Fases com {@code tierMin} acima do tier ficam de fora
	 *       (exceto a primeira).</li>
	 * </ul>
	 */
	static List<String> sequencia(ChefeDef def,boolean ls,int tier){
		List<String> seq=new ArrayList<>();
		if(ls){
			// Unknown ids and duplicates are dropped; the listed order is kept.
			for(String id:def.fasesLs) if(def.fase(id)!=null&&!seq.contains(id)) seq.add(id);
			if(seq.isEmpty()&&!def.fases.isEmpty()) seq.add(def.fases.get(0).id);
			return seq;
		}
		if(def.fases.isEmpty()) return seq;
		// `visitadas` é a defesa contra CICLO de `proxima` na definição.
		ChefeDef.FaseDef atual=def.fases.get(0);
		Map<String,Boolean> visitadas=new LinkedHashMap<>();
		// put returns non-null on a revisit, which ends the walk on a cycle.
		while(atual!=null&&visitadas.put(atual.id,Boolean.TRUE)==null){
			// The first phase is always kept, so the trail is never empty while fases exist.
			if(atual.tierMin<=tier||seq.isEmpty()) seq.add(atual.id); // tierMin acima do tier PULA
			atual=proxima(def,atual,tier);
		}
		return seq;
	}

	/**
	 * Próxima fase na trilha do tier: a {@code proxima} configurada (se o tier a
	 * alcança), SENÃO a seguinte na definição que o tier alcança e que não seja
	 * alternativa de outra fase.
	 */
	@Nullable static ChefeDef.FaseDef proxima(ChefeDef def,ChefeDef.FaseDef atual,int tier){
		if(atual.proxima!=null&&!atual.proxima.isBlank()){ // CONFIGURADA → É o caminho
			ChefeDef.FaseDef p=def.fase(atual.proxima);
			// An unreachable configured next phase ends the trail; no forward search follows.
			return(p!=null&&p.tierMin<=tier)?p:null; // null = tier pula o ramo configurado = FIM
		}
		int ix=def.indiceFase(atual.id);
		// If the current id is not found (ix < 0) the loop is skipped and null is returned.
		for(int k=ix+1;ix>=0&&k<def.fases.size();k++){
			ChefeDef.FaseDef n=def.fases.get(k);
			if(n==null) continue;
			if(n.tierMin>tier) continue;           // tier não chega nela = fica de fora
			if(soAlternativa(def,n.id)) continue;  // alternativas só entram pelo pulo
			return n;
		}
		return null;
	}

	static boolean soAlternativa(ChefeDef def,String id){
		if(id==null) return false;
		for(ChefeDef.FaseDef f:def.fases){
			if(f==null) continue;
			if(f.aoZerar!=null&&id.equals(f.aoZerar.alternativa)) return true;
			if(f.aoIniciar!=null&&id.equals(f.aoIniciar.alternativa)) return true;
		}
		return false;
	}

	/** Fração normalizada do embate que cai nesta fase (soma = 1 ao longo da trilha). */
	public double fatia(ChefeDef.FaseDef f){
		// A null phase gets an unnormalised 0.3; any phase gets at least 0.01.
		return f==null?0.3:Math.max(0.01,f.fatia*escalaFatia);
	}

	/** Caixa de vida EXATA da fase — fatia da vida total × multiplicador da fase (mín. 0.05). */
	public BigDecimal vidaFase(ChefeDef.FaseDef f,double multFase){
		// E.g. vidaTotal 10000, fatia 0.375 and multFase 0.01 (raised to 0.05) give 187.5; the
		// result is never below 1.
		return vidaTotal.multiply(BigDecimal.valueOf(fatia(f)*Math.max(0.05,multFase)),MC).max(BigDecimal.ONE);
	}

	/** Quantas fases tem ESTA run (mínimo 1). */
	public int fases(){ return Math.max(1,sequencia.size()); }

	/** Índice da fase na sequência; se ausente, o seguinte a {@code sec}, limitado à última. */
	public int indice(String faseId,int sec){
		int i=sequencia.indexOf(faseId);
		// E.g. an unknown id with sec 5 and 3 phases gives 2, the last index.
		return i>=0?i:Math.min(fases()-1,sec+1);
	}
}
