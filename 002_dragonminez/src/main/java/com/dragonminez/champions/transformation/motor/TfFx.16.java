package com.dragonminez.champions.transformation.motor;

import com.dragonminez.champions.cosmos.travessia.TravessiaFx;
import com.dragonminez.champions.transformation.TransformacaoCenas;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Os efeitos visuais parametrizados do xml: tudo passa por aqui ({@link #emitir}). */
public final class TfFx {

	static final double[] BRANCO = {1.0, 1.0, 1.0};
	
	private static volatile boolean ajLow, ajReduzidas, ajOcultar;
	
	/** Argumentos de {@link #emitir} reunidos num record. */
	public record Ctx(
			TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas,
			boolean ocultarClaroes, double luzCorpo, double[] olho) {
		public Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas,
				boolean ocultarClaroes) {
			this(cena, sem, ciclo, low, reduzidas, ocultarClaroes, Double.NaN, null);
		}
		public Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas,
				boolean ocultarClaroes, double luzCorpo) {
			this(cena, sem, ciclo, low, reduzidas, ocultarClaroes, luzCorpo, null);
		}
	}
	
	// ═════════════════════════════════════════════════════════════════════════
	//  CORPO: dissolvido em lascas
	// ═════════════════════════════════════════════════════════════════════════

	static final double[][] LADOS_CASCA = {{0, 0, 1}, {0, 0, -1}, {1, 0, 0}, {-1, 0, 0}};

	/** Uma caixa de origem: base, topo, eixos lateral/frontal, meia espessura (hx,hz).
	 *  {@code fora} NaN = usa o {@code fora} do efeito. */
	record CaixaCasca(double[] b, double[] t, double[] ex, double[] ez,
			double hx, double hz, String tipo, boolean cabeca, double fora) {
		CaixaCasca(double[] b, double[] t, double[] ex, double[] ez,
				double hx, double hz, String tipo, boolean cabeca) {
			this(b, t, ex, ez, hx, hz, tipo, cabeca, Double.NaN);
		}
	}

	/**
	 * Same array object as LADOS_CASCA.
	 */
	static final double[][] LADOS_LASCA = LADOS_CASCA;

	static final int LASCAS_MAX_SEMENTES_CABELO = 2;

	/** Desfaz o corpo em lascas que voam a partir das faces das caixas, seguindo a curva
	 *  {@code frente} pela altura (ou todas de uma vez, com {@code estouro}). */
	static void lascasLuz(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
		escala(ctx);
		double A=alfaDe(e,1)*envelope(tl,dur,par(e,"ent",0),par(e,"sai",0.1));
		if(A<=0.005) return;
		boolean estouro=parV(e,"estouro",false);
		JsonElement frente=TfJson.get(e,"frente");
		InversaFrente inv=(estouro||frente==null||!frente.isJsonArray())?null:inversaFrente(frente);
		if(!estouro&&inv==null) return;										// frente invalida = nada
		double voo=Math.max(0.1,par(e,"voo",1)),espalha=Math.max(0,par(e,"espalha",0.08));
		// fora da janela de tempo em que alguma lasca pode estar voando
		if(inv!=null&&(tl<inv.t0()-espalha||tl>inv.t1()+voo+espalha)) return;
		// In estouro each start is espalha*rt, which lies in [0,espalha). After voo+espalha every
		// slice has landed.
		if(estouro&&tl>voo+espalha) return;
		// Rounded and at least 1. With max 320 and a factor of 0.5, this gives 160.
		int cheio=(int)Math.max(1,Math.floor(par(e,"max",320)*fatorParticulas(ctx)+0.5));
		int sem=semente(ctx,1727653,e);
		List<CaixaCasca> caixas=caixasCasca(e,ctx);
		// 1ª passada só conta as lascas em voo; a 2ª emite, com o corte que respeita o max
		int voando=percorrerLascas(e,tl,ctx,caixas,inv,estouro,voo,espalha,sem,2.0,A,null);
		if(voando<=0) return;
		// rk is drawn from [0,1), so 2.0 lets every slice through, and cheio/voando keeps about
		// cheio of them. With max 320 and 800 slices in flight, guarda is 0.4 and about 320 are
		// emitted.
		double guarda=voando>cheio?cheio/(double)voando:2.0;				// 2 passa tudo (rk∈[0,1))
		percorrerLascas(e,tl,ctx,caixas,inv,estouro,voo,espalha,sem,guarda,A,out);
	}

	/** Percorre as lascas de todas as caixas e devolve quantas estão em voo.
	 *  Com {@code out==null} só conta; senão emite as que passam no corte {@code rk<guarda}. */
	static int percorrerLascas(JsonObject e,double tl,Ctx ctx,List<CaixaCasca> caixas,
			InversaFrente inv,boolean estouro,double voo,double espalha,int sem,
			double guarda,double A,List<TravessiaFx.Prim> out){
		double s=escala(ctx),h=alturaCorpo(ctx),dy=elevacaoCorpo(ctx);
		// The floor of 0.04 on passo bounds how many slices a box can produce.
		double passo=Math.max(0.04,par(e,"passo",0.13))*s,fora=par(e,"fora",0.02)*s;
		double afasta=0,sobe=0,giro=0,tam=0;double[] cor=null,corB=null,corF=null;
		// Flight and colour parameters are only read when emitting. The counting pass leaves them
		// at zero or null.
		if(out!=null){afasta=par(e,"afasta",0.35)*s;sobe=par(e,"sobe",0.55)*s;
			// Degrees to radians: 520 becomes about 9.08.
			giro=par(e,"giro",520)*0.017453292519943295;tam=Math.max(0.01,par(e,"tam",0.07))*s;
			cor=corDe(e.get("cor"),ctx,BRANCO);corB=corDe(e.get("corBrilho"),ctx,TfBase.V.lerp(auraAlvo(ctx),BRANCO,0.45));
			corF=corDe(e.get("corFaisca"),ctx,TfBase.V.lerp(corB,BRANCO,0.5));}
		int voando=0;
		for(int ci=0;ci<caixas.size();ci++){
			CaixaCasca K=caixas.get(ci);
			boolean fio="cabelo".equals(K.tipo());
			double bx=K.b()[0],by=K.b()[1],bz=K.b()[2];
			double ewx=K.t()[0]-bx,ewy=K.t()[1]-by,ewz=K.t()[2]-bz,L=Math.sqrt(ewx*ewx+ewy*ewy+ewz*ewz);
			// A box with top equal to base has no axis and would divide by zero.
			if(L<=1.0E-5) continue;
			double wx=ewx/L,wy=ewy/L,wz=ewz/L;
			double foraK=!Double.isNaN(K.fora())?K.fora():(fio?1.2*fora:fora);	// cabelo um pouco mais para fora
			double[] ex=K.ex(),ez=K.ez();
			for(int li=0;li<LADOS_LASCA.length;li++){
				double[] ln=LADOS_LASCA[li];
				// direção lateral da face: a normal girada de 90° no plano ex/ez
				double phn=Math.atan2(ln[0],ln[2]);
				// For the normal (0,0,1), cv=1 and sv=0, so the side runs along ex. For (1,0,0),
				// cv=0 and sv=-1, so it runs along -ez.
				double cv=Math.cos(phn),sv=-Math.sin(phn);
				double nx=ex[0]*ln[0]+ez[0]*ln[2],ny=ex[1]*ln[0]+ez[1]*ln[2],nz=ex[2]*ln[0]+ez[2]*ln[2];
				double vx=ex[0]*cv+ez[0]*sv,vy=ex[1]*cv+ez[1]*sv,vz=ex[2]*cv+ez[2]*sv;
				// For the face (0,0,1) this gives hw = hx+foraK and hn = hz+foraK.
				double hw=Math.abs(cv)*K.hx()+Math.abs(sv)*K.hz()+foraK;		// meia largura DESTA face, ao longo da lateral
				double hn=Math.abs(ln[0])*K.hx()+Math.abs(ln[2])*K.hz()+foraK;	// distância da face ao eixo, ao longo da normal
				double W=2*hw;
				// Example: W=0.5 with passo 0.13 gives round(3.85) = 4 columns.
				int nu=fio?1:(int)Math.max(1,roundJs(W/passo));
				// no cabelo só uma lasca por lado, e só nos dois primeiros lados
				int nw=fio?(li<2?1:0):(int)Math.max(1,roundJs(L/passo));
				TfBase.Sorteio rf=sorteioItem(sem,ci*8+li,0);
				for(int j=0;j<nw;j++)for(int i=0;i<nu;i++){
					// Jitter of ±0.4 cell keeps each point inside its own cell.
					double x=(i+0.5+rf.entre(-0.4,0.4))*W/nu,y=(j+0.5+rf.entre(-0.4,0.4))*L/nw;
					double fy=y/L,fx=x-hw;
					double px=bx+ewx*fy+nx*hn+vx*fx,py=by+ewy*fy+ny*hn+vy*fx,pz=bz+ewz*fy+nz*hn+vz*fx;
					// Ids stay distinct only while j*nu+i stays below 10000 and li below 10.
					int idc=ci*100000+li*10000+j*nu+i;
					double rt=sorteio01(TfBase.semear(TfBase.semear(sem,idc),1));
					// Salt 7 against salt 1 makes the cut draw independent of the start time. For
					// a given sem the same slice keeps the same rk on every frame, so the kept
					// subset stays stable.
					double rk=sorteio01(TfBase.semear(TfBase.semear(sem,idc),7));
					double q=clamp((py-dy)/h,0,1);
					// inv is non-null here whenever estouro is false, because the early return in
					// lascasLuz guarantees it.
					double tr=estouro?espalha*rt:inv.tempo(q)+espalha*(rt-0.5);	// partida: no estouro logo no início, senão quando a frente chega à altura q
					double tau=tl-tr;
					// The negated test also rejects NaN. When the front never reaches q, tempo
					// gives +inf, tau becomes -inf and the slice is skipped.
					if(!(tau>=0)||tau>=voo) continue;
					voando++;
					if(out==null||rk>=guarda) continue;								// rk abaixo do corte = entra (guarda=2 aceita sempre)
					lascaLuz(out,px,py,pz,nx,ny,nz,vx,vy,vz,wx,wy,wz,tau,voo,afasta,sobe,giro,tam,cor,corB,corF,A,sorteioItem(sem,idc,2),s,(idc&1)==0);
				}
			}
		}
		return voando;
	}

	/** Uma lasca no instante {@code tau} do seu voo: afasta pela normal, sobe, gira e encolhe;
	 *  estalo na partida e faísca no fim. */
	static void lascaLuz(List<TravessiaFx.Prim> out,double px,double py,double pz,
			double nx,double ny,double nz,double vx,double vy,double vz,double wx,double wy,double wz,
			double tau,double voo,double afasta,double sobe,double giro,double tam,double[] cor,
			double[] corB,double[] corF,double A,TfBase.Sorteio rl,double s,boolean estalo){
		// k stays in [0,1) because the caller already dropped tau >= voo.
		double k=tau/voo,ek=eout(k);
		double ra=rl.entre(0.6,1.4),rs=rl.entre(0.5,1.5),lat=rl.entre(-1,1);
		double g0=rl.entre(0,6.283185307179586),gv=rl.entre(0.6,1.4)*(rl.next()<0.5?-1:1),tw=rl.entre(0,6.283185307179586);
		double af=afasta*ra*ek+0.01*s;									// afastamento ao longo da normal
		double up=sobe*rs*(0.4*k+0.6*k*k);
		double la=lat*afasta*0.5*ek;
		double cx=px+nx*af+vx*la,cy=py+ny*af+up+vy*la,cz=pz+nz*af+vz*la;
		double tamK=tam*(1-0.65*ease(k))*(0.8+0.4*ra);					// encolhe ao longo do voo
		double ang=g0+gv*giro*tau;
		double dc=Math.cos(ang)*tamK*0.5,ds=Math.sin(ang)*tamK*0.5;
		double dx=vx*dc+wx*ds,dyy=vy*dc+wy*ds,dz=vz*dc+wz*ds;
		// The ease argument runs from 0 at k=0.55 to 1 at k=1.
		double alfa=A*(1-ease((k-0.55)/0.45));
		if(alfa>0.01){
			double[][] pts={{cx-dx,cy-dyy,cz-dz},{cx+dx,cy+dyy,cz+dz}};
			double m=ease(clamp(k/0.7,0,1))*0.8;
			// o núcleo vai da cor base para a do brilho ao longo do voo
			double[] cc={cor[0]+(corB[0]-cor[0])*m,cor[1]+(corB[1]-cor[1])*m,cor[2]+(corB[2]-cor[2])*m};
			fita(out,TravessiaFx.Lote.GLOW,pts,tamK*1.9,Math.min(1,0.55*alfa),corB);
			fita(out,TravessiaFx.Lote.NUCLEO,pts,tamK*0.42,Math.min(1,alfa),cc);
		}
		// The flash applies only to even ids, about half the slices. It fades linearly over the
		// first 0.1 of tau.
		if(estalo&&tau<0.1) sprite(out,TravessiaFx.Lote.BRILHO,new double[]{px+nx*0.01*s,py+ny*0.01*s,pz+nz*0.01*s},tam*4.5,corB,Math.min(1,A*0.75*(1-tau/0.1)));
		if(k>0.5){
			double pisca=0.5+0.5*Math.sin(tw+tau*24);
			// The spark appears only in the second half of the flight and fades out as k reaches
			// 1. The 0.01*s term keeps its size above zero.
			sprite(out,TravessiaFx.Lote.ESTRELA,new double[]{cx,cy,cz},tam*1.8*(1-k)*(0.6+0.8*pisca)+0.01*s,corF,Math.min(1,A*2.2*(1-k)*pisca));
		}
	}

	/** xorshift32 → [0,1). */
	static double sorteio01(int x){
		// Xorshift maps 0 to 0 forever, so 0 is replaced by 1.
		if(x==0)x=1;
		x^=x<<13;x^=x>>>17;x^=x<<5;
		// The unsigned value divided by 2^32 always lands in [0,1).
		return Integer.toUnsignedLong(x)/4294967296.0;
	}

	/** Inversa tabelada da curva {@code frente}: para cada altura q, o tempo em que a frente a alcança.
	 *  {@code qs} guarda o máximo acumulado da curva em 256 amostras entre t0 e t1. */
	record InversaFrente(JsonElement v,double t0,double t1,double[] qs){
		/** menor t em que a frente chega a q (qs monotônico; acima do máximo → nunca chega). */
		double tempo(double q){
			int n=qs.length;
			if(q<=qs[0]) return t0;
			if(q>qs[n-1]) return Double.POSITIVE_INFINITY;
			int lo=0,hi=n-1;
			// Invariant: qs[lo] < q <= qs[hi]. The loop ends with hi = lo+1.
			while(hi-lo>1){ int mid=(lo+hi)>>>1; if(qs[mid]<q)lo=mid;else hi=mid; }
			// On a flat stretch (a==b), f=0 avoids dividing by zero.
			double a=qs[lo],b=qs[hi],f=(b-a)>1.0E-9?(q-a)/(b-a):0.0;
			// With n=256, lo=127 and f=0.5, this gives t0 + (t1-t0)*127.5/255, the midpoint.
			return t0+(t1-t0)*(lo+f)/(n-1);
		}
	}

	// cache por thread, indexado pela identidade do JsonElement
	private static final ThreadLocal<InversaFrente[]> INVERSAS=ThreadLocal.withInitial(()->new InversaFrente[8]);

	static InversaFrente inversaFrente(JsonElement v){
		InversaFrente[] cs=INVERSAS.get();
		// The mask needs the array length to be a power of two. A collision simply overwrites the
		// slot. The hit test is by identity, so an equal but distinct JsonElement is sampled
		// again.
		int h=System.identityHashCode(v)&(cs.length-1);
		InversaFrente c=cs[h];
		if(c!=null&&c.v()==v) return c;
		double[] a=TfJson.vetor(v);
		// Needs an even count with at least 4 numbers, otherwise there is no curve.
		if(a==null||a.length<4||a.length%2!=0) return null;
		double[][] k=TfBase.curva(a);
		double t0=k[0][0],t1=k[k.length-1][0];
		// Also rejects NaN times.
		if(!(t1>t0)) return null;
		double[] qs=new double[256];double ult=Double.NEGATIVE_INFINITY;
		// The running maximum makes qs non-decreasing, which the binary search in tempo relies on.
		for(int i=0;i<qs.length;i++){double q=TfBase.amostra(k,t0+(t1-t0)*i/(qs.length-1.0));ult=Math.max(ult,q);qs[i]=ult;}
		cs[h]=c=new InversaFrente(v,t0,t1,qs);
		return c;
	}

	// ═════════════════════════════════════════════════════════════════════════
	//  CATÁLOGO
	// ═════════════════════════════════════════════════════════════════════════

	public static final List<String> TIPOS = List.of(
			"anel_chao", "anel_ar", "trincas", "cratera", "pedras", "poeira_espiral", "parede_poeira",
			"coluna_luz", "raio_ceu", "ki_convergindo", "vapor", "fumaca", "casulo", "cacos", "brasas",
			"corrupcao", "cubos", "estilhaco_ar", "chama_divina", "estrelas", "orbita_detritos",
			"onda_terreno", "raios_deus", "ceu_claro", "brilho_radiante", "faiscas_estrela",
			"ondas_luz", "nebulosa", "vortice", "corpo_luz", "galaxia_aura",
			"casca_corpo", "lascas_luz");

	/** Tipos que só fazem sentido no chão. */
	public static final List<String> SO_NO_CHAO = List.of(
			"anel_chao", "trincas", "cratera", "pedras", "parede_poeira", "onda_terreno");

	/** Emite o efeito {@code e} no instante {@code tl} da sua duração {@code dur}. */
	public static List<TravessiaFx.Prim> emitir(JsonObject e,double tl,double dur,
			TransformacaoCenas.Ctx cena,int sem,int ciclo){
		// The volatile flags are read afresh on every call.
		return emitir(e,tl,dur,new Ctx(cena,sem,ciclo,ajLow,ajReduzidas,ajOcultar));
	}

	/** Idem, com a luz do corpo. */
	public static List<TravessiaFx.Prim> emitir(JsonObject e,double tl,double dur,
			TransformacaoCenas.Ctx cena,int sem,int ciclo,double luzCorpo){
		return emitir(e,tl,dur,new Ctx(cena,sem,ciclo,ajLow,ajReduzidas,ajOcultar,luzCorpo));
	}

	/** Idem, com a luz do corpo e a posição do olho. */
	public static List<TravessiaFx.Prim> emitir(JsonObject e,double tl,double dur,
			TransformacaoCenas.Ctx cena,int sem,int ciclo,double luzCorpo,double[] olho){
		return emitir(e,tl,dur,new Ctx(cena,sem,ciclo,ajLow,ajReduzidas,ajOcultar,luzCorpo,olho));
	}

	public static List<TravessiaFx.Prim> emitir(JsonObject e,double tl,double dur,Ctx ctx){
		List<TravessiaFx.Prim> out=new ArrayList<>();
		// A NaN tl fails both tests and yields an empty list. The end tolerates 1e-6 past dur.
		if(e==null||!(tl>=0)||!(tl<=dur+1.0E-6)) return out;
		String tipo=TfJson.texto(e,"tipo","");
		// Ground-only types emit nothing when the scene is not on the ground.
		if(!ctx.cena().noChao()&&SO_NO_CHAO.contains(tipo)) return out;
		switch(tipo){
			case "anel_chao"->anelChao(e,tl,dur,ctx,out);
			case "anel_ar"->anelAr(e,tl,dur,ctx,out);
			case "trincas"->trincas(e,tl,dur,ctx,out);
			case "cratera"->cratera(e,tl,dur,ctx,out);
			case "pedras"->pedras(e,tl,dur,ctx,out);
			case "poeira_espiral"->poeiraEspiral(e,tl,dur,ctx,out);
			case "parede_poeira"->paredePoeira(e,tl,dur,ctx,out);
			case "coluna_luz"->colunaLuz(e,tl,dur,ctx,out);
			case "raio_ceu"->raioCeu(e,tl,dur,ctx,out);
			case "ki_convergindo"->kiConvergindo(e,tl,dur,ctx,out);
			case "vapor"->vapor(e,tl,dur,ctx,out);
			case "fumaca"->fumaca(e,tl,dur,ctx,out);
			case "casulo"->casulo(e,tl,dur,ctx,out);
			case "cacos"->cacos(e,tl,dur,ctx,out);
			case "brasas"->brasas(e,tl,dur,ctx,out);
			case "corrupcao"->corrupcao(e,tl,dur,ctx,out);
			case "cubos"->cubos(e,tl,dur,ctx,out);
			case "estilhaco_ar"->estilhacoAr(e,tl,dur,ctx,out);
			case "chama_divina"->chamaDivina(e,tl,dur,ctx,out);
			case "estrelas"->estrelas(e,tl,dur,ctx,out);
			case "orbita_detritos"->orbitaDetritos(e,tl,dur,ctx,out);
			case "onda_terreno"->ondaTerreno(e,tl,dur,ctx,out);
			case "raios_deus"->raiosDeus(e,tl,dur,ctx,out);
			case "ceu_claro"->ceuClaro(e,tl,dur,ctx,out);
			case "brilho_radiante"->brilhoRadiante(e,tl,dur,ctx,out);
			case "faiscas_estrela"->faiscasEstrela(e,tl,dur,ctx,out);
			case "ondas_luz"->ondasLuz(e,tl,dur,ctx,out);
			case "nebulosa"->nebulosa(e,tl,dur,ctx,out);
			case "vortice"->vortice(e,tl,dur,ctx,out);
			case "corpo_luz"->corpoLuz(e,tl,dur,ctx,out);
			case "galaxia_aura"->galaxiaAura(e,tl,dur,ctx,out);
			case "casca_corpo"->cascaCorpo(e,tl,dur,ctx,out);
			case "lascas_luz"->lascasLuz(e,tl,dur,ctx,out);
			default->{}
		}
		return out;
	}

	// ═════════════════════════════════════════════════════════════════════════
	//  APARADORES
	// ═════════════════════════════════════════════════════════════════════════

	static double clamp(double v,double a,double b){ return TfBase.clamp(v,a,b); }
	static double ease(double t){ return TfBase.ease(t); }
	static double eout(double t){ return TfBase.eout(t); }
	static double ein(double t){ return TfBase.ein(t); }

	/** ToInt32 do JS: NaN/±inf → 0, senão truncado módulo 2³². */
	static int int32(double v){
		if(Double.isNaN(v)||Double.isInfinite(v)) return 0;
		// This truncates toward zero, so -1.5 becomes -1.
		double t=v<0?Math.ceil(v):Math.floor(v);
		// The cast to int keeps the low 32 bits. 4294967297 becomes 1 and 3000000000 becomes
		// -1294967296.
		return (int)((long)(t%4294967296.0));
	}

	/** Math.round do JS: floor(v+0.5). */
	static double roundJs(double v){ return Math.floor(v+0.5); }
	static double[] cheio(int n,double v){
		double[] a=new double[n];
		Arrays.fill(a,v);
		return a;
	}

	/** Os 3 primeiros números do vetor; o que faltar fica NaN. */
	static double[] vec3(JsonElement v){
		double[] a=TfJson.vetor(v);
		double[] o={Double.NaN,Double.NaN,Double.NaN};
		// A shorter vector leaves the trailing entries NaN, and extra entries are ignored.
		if(a!=null) System.arraycopy(a,0,o,0,Math.min(3,a.length));
		return o;
	}
	/**
	 * Indexes past the end give NaN.
	 */
	static double at(double[] a,int i){ return i<a.length?a[i]:Double.NaN; }
	static double[] vetorOu(JsonElement v){
		double[] a=TfJson.vetor(v);
		return a!=null?a:new double[0];
	}
	static JsonArray umTexto(String s){
		JsonArray a=new JsonArray();
		a.add(s);
		return a;
	}

	/** Lista crescente de double, sem boxing; {@link #array} devolve só os elementos adicionados. */
	static final class Lista{
		private double[] a=new double[8];
		private int n;
		void add(double v){
			// Capacity starts at 8 and doubles when full.
			if(n==a.length) a=Arrays.copyOf(a,n*2);
			a[n++]=v;
		}
		/**
		 * Returns a copy, so later adds do not change an array already handed out.
		 */
		double[] array(){ return Arrays.copyOf(a,n); }
	}
}
