package com.dragonminez.champions.desafios.conteudo.chefe;

import com.dragonminez.champions.desafios.comum.DsCue;
import com.dragonminez.champions.desafios.conteudo.base.Evasivos;
import com.dragonminez.champions.desafios.conteudo.entidade.ChefeDesafioEntity;
import com.dragonminez.champions.desafios.servidor.nucleo.SalaCtx;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

/** {@link AnfitriaoChefe} concreto: faz a ponte da maquina com a instancia viva. */
public final class AnfitriaoSala implements AnfitriaoChefe {
	private static final MathContext MC=MathContext.DECIMAL64;
	/** Marca, na thread atual, que um golpe do chefe está sendo aplicado. */
	static final ThreadLocal<Boolean> TRAVADO=ThreadLocal.withInitial(()->Boolean.FALSE);
	/**
	 * True only while ferirComTeto applies a blow on this thread, so other code on the thread can
	 * tell boss blows apart.
	 */
	public static boolean travado(){return Boolean.TRUE.equals(TRAVADO.get());}
	private final SalaCtx ctx;
	private LutaChefe luta;
	/** Janela de dano recente por jogador (ticks do mundo). */
	private final Map<UUID,ArrayDeque<double[]>> danos=new HashMap<>(); // [tickMundo,dano]
	@Nullable private UUID ultimoAlvo;
	@Nullable private Supplier<ServerPlayer> alvoForcado;

	public AnfitriaoSala(SalaCtx ctx){ this.ctx=ctx; }
	/** Força a escolha de alvo para o jogador fornecido, quando elegível. */
	public void alvoForcado(@Nullable Supplier<ServerPlayer> s){ this.alvoForcado=s; }
	void luta(LutaChefe l){ this.luta=l; }
	public SalaCtx ctx(){ return ctx; }

	@Override public List<ServerPlayer> jogadores(){ return ctx.emJogo(); }

	/**
	 * Escolhe o alvo entre os jogadores a até 64 blocos do chefe. Com 60% de
	 * chance prefere o alvo atual do chefe (senão o líder de dano recente); no
	 * resto prefere o líder de dano. Sem nenhum dos dois, sorteia. Nunca repete
	 * o mesmo jogador duas vezes seguidas. 1 so jogador: so ele.
	 */
	@Override @Nullable public ServerPlayer alvo(){
		ChefeDesafioEntity chefe=chefe();
		List<ServerPlayer> elegiveis=new ArrayList<>();
		// With no boss entity every player is eligible.
		for(ServerPlayer p:jogadores()) if(chefe==null||p.m_20280_(chefe)<=64*64) elegiveis.add(p);
		if(elegiveis.isEmpty()) return null;
		// Alvo forçado: ignora a mistura se o jogador estiver entre os elegíveis.
		if(alvoForcado!=null){
			ServerPlayer f=alvoForcado.get();
			// A forced target skips the mix and the no-repeat rule; an ineligible one falls
			// through to the normal choice.
			if(f!=null&&elegiveis.contains(f))return guardar(f);
		}
		// With one player the no-repeat rule cannot apply, so the same player is returned every
		// time.
		if(elegiveis.size()==1) return guardar(elegiveis.get(0));
		ServerPlayer agressor=(chefe!=null&&chefe.m_5448_() instanceof ServerPlayer sp&&elegiveis.contains(sp))?sp:null;
		ServerPlayer topoAgora=topoDeDano(elegiveis); // líder pelo dano recente
		// Without luta the 60% branch never runs, so the damage leader wins over the aggressor.
		ServerPlayer escolhido=(luta!=null&&luta.alea().chance(0.6))
				?(agressor!=null?agressor:topoAgora):(topoAgora!=null?topoAgora:agressor);
		// Without luta the fallback is the first eligible player, not a random one.
		if(escolhido==null) escolhido=elegiveis.get(luta==null?0:luta.alea().i(elegiveis.size()));
		if(escolhido.m_20148_().equals(ultimoAlvo)){ // NUNCA o mesmo 2 seguidos
			List<ServerPlayer> outros=new ArrayList<>(elegiveis); outros.remove(escolhido);
			ServerPlayer t=topoDeDano(outros);
			// outros is never empty here because at least two players are eligible.
			escolhido=t!=null?t:outros.get(luta==null?0:luta.alea().i(outros.size()));
		}
		return guardar(escolhido);
	}

	/** Memoriza o último alvo escolhido. */
	private ServerPlayer guardar(ServerPlayer s){ ultimoAlvo=s.m_20148_(); return s; }

	/** Líder de dano nos últimos ~10s entre os elegíveis. */
	@Nullable private ServerPlayer topoDeDano(List<ServerPlayer> elegiveis){
		// bd starts at 0, so a player with no recent damage never leads; null when nobody has
		// damage.
		long agora=ctx.nivel().m_46467_(); ServerPlayer best=null; double bd=0;
		for(ServerPlayer p:elegiveis){ double d=danoRecente(p.m_20148_(),agora); if(d>bd){bd=d;best=p;} }
		return best;
	}

	/** Dano infligido pelo jogador nos últimos ~200 ticks (10s). */
	public double danoRecente(UUID u,long agora){
		ArrayDeque<double[]> q=danos.get(u); if(q==null) return 0;
		while(!q.isEmpty()&&agora-(long)q.peekFirst()[0]>200) q.removeFirst();
		double s=0; for(double[] e:q) s+=e[1];
		return s;
	}

	/** Registro de dano causado pelo jogador (guarda no máximo 200 entradas). */
	void registrarDano(ServerPlayer p,double dano){
		if(p==null||dano<=0) return;
		ArrayDeque<double[]> q=danos.computeIfAbsent(p.m_20148_(),k->new ArrayDeque<>());
		q.addLast(new double[]{ctx.nivel().m_46467_(),dano});
		while(q.size()>200) q.removeFirst();
	}

	@Override public ChefeDesafioEntity chefe(){ return luta==null?null:luta.entidade(); }
	@Override public int agora(){ return ctx.agora(); }
	@Override public void cue(DsCue c){ if(c!=null) ctx.cue(c); }
	@Override public boolean esquivou(ServerPlayer alvo,int tick,int raio){
		// Window is [tick - max(1, raio), tick + 2]; e.g. tick 100 and raio 5 give 95..102.
		return Evasivos.entre(alvo,(long)tick-Math.max(1,raio),tick+2L);
	}
	/**
	 * Igual a {@link #esquivou}, mas recebe um tick absoluto do mundo e consulta
	 * também {@link SalaCtx#esquivouEntre} no tick equivalente do host.
	 */
	public boolean esquivouEm(ServerPlayer alvo,long tickAbs,int raioTicks){
		long agoraMundo=ctx.nivel().m_46467_();
		// Maps the world tick to host time by the world-time gap; e.g. host 500, world 10000,
		// tickAbs 9990 give 490.
		int viradaAbs=(int)(ctx.agora()-(agoraMundo-tickAbs));
		boolean ex=false;
		// A failing host check counts as no dodge; the world-tick check still decides.
		try{ex=ctx.esquivouEntre(alvo,viradaAbs-Math.max(1,raioTicks),viradaAbs+2);}catch(RuntimeException e){}
		return ex||Evasivos.entre(alvo,tickAbs-Math.max(1,raioTicks),tickAbs+2L);
	}
	/**
	 * Double.MAX_VALUE as the fraction means no cap.
	 */
	@Override public void ferir(ServerPlayer alvo,double dano,String tag){ ferirComTeto(alvo,dano,tag,Double.MAX_VALUE); }
	@Override public double ferirComTeto(ServerPlayer alvo,double dano,String tag,double capFracMaxHp){
		ChefeDesafioEntity chefe=chefe();
		if(alvo==null||chefe==null||dano<=0||luta==null) return 0.0;
		// Damage = golpe × dano × fatorDano × multDano; e.g. 40 × 1.5 × 1.0 × 2 = 120.
		BigDecimal d=luta.config().golpe.multiply(BigDecimal.valueOf(dano*luta.config().fatorDano*luta.multDano()),MC);
		// Cleared in finally so an exception cannot leave the thread marked.
		TRAVADO.set(Boolean.TRUE);
		try{ return ctx.efeitos().ferirGolpe(alvo,d,chefe,tag==null?"golpe":tag,capFracMaxHp); }
		finally{ TRAVADO.set(Boolean.FALSE); }
	}
	@Override public int atordoar(ServerPlayer alvo,int duracao){ return ctx.efeitos().atordoar(alvo,duracao); }
	@Override public void anunciar(String rotulo,int durTicks,String chaveMusica){ ctx.anunciar(rotulo,durTicks,chaveMusica); }
	@Override public void musica(String faixa){ if(faixa!=null&&!faixa.isBlank()) ctx.musica(faixa); }
	@Override public void faseMudou(int fase,int total,String forma){
		// Without luta the phase is reported as not gigante.
		boolean gigante=luta!=null&&luta.config().def.forma(forma).gigante;
		ctx.chefeFase(fase,total,forma,gigante);
	}
}
