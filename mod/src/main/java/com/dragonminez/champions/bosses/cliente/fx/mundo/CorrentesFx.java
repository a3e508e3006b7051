package com.dragonminez.champions.bosses.cliente.fx.mundo;

/** Correntes de energia, lanças e impactos, desenhados com o PincelFx. */
public final class CorrentesFx {
    private CorrentesFx(){}

    /** Paleta de um estilo: borda/miolo do tubo + cores do núcleo de fogo.
     *  `universal` troca o desenho da corrente pelo tubo de energia. */
    public static final class Tom {
        public final double[] borda, miolo, nucA, nucB, nucC; public final boolean universal;
        Tom(int borda, int miolo, double[] a, double[] b, double[] c, boolean universal){
            this.borda=FxMat.hexL(borda); this.miolo=FxMat.hexL(miolo); this.nucA=a; this.nucB=b; this.nucC=c; this.universal=universal; }
    }
    public static final Tom MUNDIAL = new Tom(0xFF7A4D,0xFFD2B8, new double[]{1,0.64,0.48},new double[]{1,0.19,0.07},new double[]{0.8,0.14,0.05}, false);
    public static final Tom UNIVERSAL = new Tom(0xA78BFF,0xE2DAFF, new double[]{0.78,0.72,1},new double[]{0.42,0.28,1},new double[]{0.3,0.2,0.72}, true);

    /** Estado de uma corrente. Com k ou fade quase zero ela não é desenhada. */
    public static final class Corrente {
        public double x,y,z; public double k=1, fade=1; public double[] aura; public boolean heroi;
        public int i;   // índice (varia forma/fase)
        /** Índice do alvo. */
        public int alvo;
    }

    /** Fração u ao longo do tubo onde a aura termina de dar lugar ao tom. */
    public static double uAura(double comprimento){ return Math.min(0.2, 7.5/Math.max(1.0,comprimento)); }
    /** Peso do tom numa u: 0 perto da origem (aura), 1 a partir de uAura. */
    public static double rampaTom(double u, double comprimento){
        double uA=uAura(comprimento); return FxMat.ss(0.4*uA, uA, u); }

    /** Cor = aura×(1−k)+cat×k, escrita em out. */
    private static void mistura(double[] aura, double[] cat, double k, float[] out){
        out[0]=(float)FxMat.lerp(aura[0],cat[0],k);
        out[1]=(float)FxMat.lerp(aura[1],cat[1],k);
        out[2]=(float)FxMat.lerp(aura[2],cat[2],k);
    }

    /**
     * Desenha a corrente de c até o alvo numa curva Bézier em arco. No estilo universal o desenho
     * passa a correnteUniversal. Borda e miolo vão da cor da aura para a do tom ao longo do tubo.
     */
    public static void corrente(PincelFx F, Corrente c, double[] alvo, Tom tom, double a, double tt){
        // Chains with k at or below 0.02 or fade at or below 0.003 are skipped before any point
        // arrays are allocated.
        if(c.k<=0.02 || c.fade<=0.003) return;
        if(tom.universal){ correnteUniversal(F,c,alvo,tom,a,tt); return; }

        double chega=FxMat.eout(c.k);
        double L0=FxMat.len(alvo[0]-c.x, alvo[1]-c.y, alvo[2]-c.z);   // comprimento do tubo
        // origem 1.3 acima da corrente; chegada espalhada em volta do alvo conforme o índice
        double[] de={c.x, c.y+1.3, c.z};
        // Each index turns the arrival point 2.4 rad around a 0.25 circle, so chains aimed at one
        // target end at separate spots instead of stacking.
        double[] cheg={alvo[0]+Math.cos(c.i*2.4)*0.25, alvo[1]-0.2, alvo[2]+Math.sin(c.i*2.4)*0.25};
        double[] ct1={de[0]+(de[0]-alvo[0])*0.3, de[1]+(alvo[1]-de[1])*0.55, de[2]+(de[2]-alvo[2])*0.3};
        double[] ct2={cheg[0]+(de[0]-alvo[0])*0.32, cheg[1]+2.2, cheg[2]+(de[2]-alvo[2])*0.32};
        int nn=c.heroi?36:22;
        double[][] pts=new double[nn+1][3];
        for(int n=0;n<=nn;n++){
            // Scaling by chega draws only the first chega of the curve, so the tube grows toward
            // the target as k rises.
            double u=(double)n/nn*chega;
            // The sin(PI*u) factor keeps the start fixed; the far end is also still only once
            // chega reaches 1.
            double vai=Math.sin(tt*7+c.i*2+u*11)*0.09*Math.sin(Math.PI*u);   // serpenteio
            FxMat.bez(de,ct1,ct2,cheg,u,pts[n]);
            pts[n][0]+=vai; pts[n][1]+=Math.cos(tt*6+c.i+u*8)*0.06; pts[n][2]-=vai; // oscilação
        }
        double al=a*c.fade;
        // borda e miolo passam da aura ao tom ao longo de u
        double[] au=c.aura==null? tom.borda : c.aura;
        // Pulls the aura toward white for the core: 0.75*c+0.25, so 0.4 becomes 0.55; min caps
        // each channel at 1.
        double[] mioloAu={Math.min(1,au[0]*0.75+0.25),Math.min(1,au[1]*0.75+0.25),Math.min(1,au[2]*0.75+0.25)};
        PincelFx.Cor01 borda=(u,o)->mistura(au, c.heroi?(new double[]{tom.borda[0]*0.9,tom.borda[1]*0.9,tom.borda[2]*0.9}):tom.borda, rampaTom(u,L0), o);
        PincelFx.Cor01 miolo=(u,o)->mistura(mioloAu, tom.miolo, rampaTom(u,L0), o);
        if(c.heroi){
            double W=(c.i<=1?0.5:0.4);
            // The u*0.86+0.07 argument keeps the sine within 0.07π to 0.93π, so the ends never
            // reach zero width; at u=0 the factor is about W*0.47, and at u=1 it is halved again.
            F.fitaDupla(pts,nn+1, u->(W)*(0.24+0.76*Math.pow(Math.sin(Math.PI*Math.min(1,u*0.86+0.07)),0.8)) *(1-0.5*u), u->0.8*al, borda,miolo, c.i*0.37,tt);
            // Here the lambdas take the point index q, so q/nn brings it back to 0..1.
            F.glow(pts,nn+1, q->0.85*(1-0.5*q/nn), q->0.10*al, tom.borda[0],tom.borda[1],tom.borda[2], false);
        } else {
            F.fitaDupla(pts,nn+1, u->0.13*(1-0.5*u), u->0.34*al, borda,miolo, c.i*0.37,tt);
        }
    }

    /** Corrente do estilo universal: tubo de energia ondulante que se desenrola até o alvo,
     *  com halo, núcleos em camadas e pulsos ao longo do eixo. */
    private static void correnteUniversal(PincelFx F, Corrente c, double[] para, Tom tom, double a, double relogio){
        double k = FxMat.sat(c.k);                      // progresso do desenrolar
        double fd = a * c.fade * 0.72;
        double s0 = c.i * 1.9;                          // fase por corrente
        double t = relogio + c.i * 0.7;

        double[] de = {c.x, c.y + 2.3, c.z};
        double L0 = FxMat.len(para[0]-de[0], para[1]-de[1], para[2]-de[2]);

        // centro-linha: Bézier cúbica que sobe da origem e chega ao alvo
        double[] dv = FxMat.norm(de[0]-para[0], de[1]-para[1], de[2]-para[2]);
        double[] m1 = {de[0],   de[1] + L0*0.38, de[2]};
        double[] m2 = {para[0] + dv[0]*L0*0.28, para[1] + dv[1]*L0*0.28, para[2] + dv[2]*L0*0.28};

        int N = c.heroi ? 72 : 22;
        double am0 = c.heroi ? 2.2 : 1.4;
        double[][] pts = new double[N+1][3];
        double[] ol = F.olho();
        double[] perto = new double[N+1], tela = new double[N+1];
        for(int i=0;i<=N;i++){
            double u=(double)i/N*k;                    // o tubo se desenrola da origem ao alvo
            double am=Math.sin(Math.PI*Math.min(1,u))*am0;   // ondulação nula nas pontas
            FxMat.bez(de,m1,m2,para,u,pts[i]);
            pts[i][0]+=Math.sin(u*8 - t*1.7 + s0)*am + Math.sin(u*19 - t*3.3 + s0*2)*am*0.22;
            pts[i][1]+=Math.sin(u*7 - t*1.3 + s0*1.7)*am*0.4;
            pts[i][2]+=Math.cos(u*9 - t*1.5 + s0*0.7)*am + Math.cos(u*17 - t*2.9 + s0*3)*am*0.22;
            // atenuação perto do olho e largura mínima em tela
            double dq=FxMat.dist(pts[i], ol);
            perto[i]=FxMat.ss(1.2,11.0,dq);
            tela[i]=F.porTela()*dq;
        }
        // Same form as uAura but capped at 0.15: L0=100 gives 0.075, and short tubes stop at 0.15.
        double uAu=Math.min(0.15,7.5/Math.max(1,L0));
        // máscaras por u: aura perto da origem, tom depois; "some" apaga a ponta
        PincelFx.F uD = i->(double)i/N*k, aura=i->1-FxMat.ss(uAu*0.3,uAu,uD.em(i)), oTom=i->FxMat.ss(uAu*0.3,uAu,uD.em(i));
        // The second factor fades the growing tip: at u=k it is 0.15 and reaches 1 once u is about
        // 0.094 behind k. The first factor dims the last stretch past u=0.62 even when fully
        // unrolled.
        PincelFx.F some=i->(1-0.85*FxMat.ss(0.62,0.98,uD.em(i))) * Math.min(1, (k-uD.em(i))*9+0.15);
        double[] TN=tom.miolo, TB=tom.borda;
        double[] au=c.aura==null? TB : c.aura;
        if(c.heroi){
            double W=0.78; double fg=a*c.fade*1.3;
            // Width falls from 1 at the origin to 0.2 at the far end, and perto scales it down to
            // 0.34 near the eye.
            PincelFx.F af=i->(0.2+0.8*Math.pow(1-uD.em(i),2)) * (0.34+0.66*perto[i]);
            // tela grows with distance, so the tela/115 floor keeps far tubes from thinning below
            // a fixed share of the screen.
            PincelFx.F w1=i->Math.max(W*af.em(i), tela[i]/115.0);       // largura com piso em tela
            PincelFx.F wg=i->Math.max(W*2.5*af.em(i), tela[i]/42.0);
            F.glow(pts,N+1, wg, i->fg*0.16*some.em(i)*oTom.em(i)*perto[i], TB[0],TB[1],TB[2], false);   // halo (borda)
            F.nucleo(pts,N+1, w1, i->fd*0.8*some.em(i)*oTom.em(i), TB[0]*0.46,TB[1]*0.46,TB[2]*0.46, false, true);
            F.nucleo(pts,N+1, i->w1.em(i)*0.5, i->fd*0.75*some.em(i)*oTom.em(i), TN[0]*0.42,TN[1]*0.42,TN[2]*0.42, false, true); // miolo
            // trecho da aura junto à origem
            F.glow(pts,N+1, wg, i->fg*0.20*aura.em(i)*perto[i], au[0],au[1],au[2], false);
            F.nucleo(pts,N+1, w1, i->fd*0.8*aura.em(i), au[0]*0.5,au[1]*0.5,au[2]*0.5, false, true);
            F.nucleo(pts,N+1, i->w1.em(i)*0.45, i->fd*0.7*aura.em(i), au[0]*0.26+0.14,au[1]*0.26+0.14,au[2]*0.26+0.14, false, true);
            F.nucleo(pts,N+1, i->w1.em(i)*0.36, i->fd*0.8*some.em(i)*Math.pow(0.5+0.5*Math.sin(uD.em(i)*42 - t*11 + s0),5),
                TN[0]*0.85, TN[1]*0.85, TN[2]*0.85, false, true);   // pulsos correndo pelo núcleo
            // The glowing tip is shown only while unrolling, because a finished tube has reached
            // the target.
            if(k<1){
                F.ponto(pts[N][0],pts[N][1],pts[N][2], TN[0]*0.6,TN[1]*0.6,TN[2]*0.6, 0.8*fd*perto[N], W*0.5);   // ponta incandescente
            }
        } else {
            double al=0.42;
            // Non-hero chains use a fixed minimum width of 0.18 plus a looser screen floor of
            // tela/260.
            PincelFx.F W=i->Math.max(0.18, tela[i]/260.0);
            F.nucleo(pts,N+1, W, i->fd*al*some.em(i)*oTom.em(i), TB[0]*0.42,TB[1]*0.42,TB[2]*0.42, false, false);
            F.nucleo(pts,N+1, W, i->fd*al*0.8*aura.em(i), (au[0]*0.45+TB[0]*0.55)*0.42,(au[1]*0.45+TB[1]*0.55)*0.42,(au[2]*0.45+TB[2]*0.55)*0.42, false, false);
        }
    }

    /** Lança do estilo mundial: cresce a partir do alvo e desce até o contato. */
    public static void lancaMundial(PincelFx F, double[] alvo, double[] contato, double s, double cresce, double desce, double apaga, double tt){
        if(apaga<=0.002 || cresce<=0.002) return;
        Tom tom = MUNDIAL;
        double[] eixo=FxMat.norm(contato[0]-alvo[0], contato[1]-alvo[1], contato[2]-alvo[2]);
        // Grows from 2.6*s to 5.2*s. At cresce=1, d0 is 0.6s+5.2s = 5.8s from the target along the
        // axis.
        double Ll=(2.6+2.6*cresce)*s;     // comprimento da lança
        double d0=0.6*s + Ll*cresce;
        double e=FxMat.ein(desce);                     // ponta vai de d0 ao contato
        double[] ponta={FxMat.lerp(alvo[0]+eixo[0]*d0, contato[0], e), FxMat.lerp(alvo[1]+eixo[1]*d0, contato[1], e),
                          FxMat.lerp(alvo[2]+eixo[2]*d0, contato[2], e)};
        int N=16; double[][] pts=new double[N+1][3];
        // Points run backward from ponta along the axis, so the tip is the first point and the
        // tail is Ll behind it.
        for(int i=0;i<=N;i++){ double u=(double)i/N*Ll; pts[i][0]=ponta[0]-eixo[0]*u; pts[i][1]=ponta[1]-eixo[1]*u; pts[i][2]=ponta[2]-eixo[2]*u; }
        double W=(0.34+0.62*cresce)*s;
        PincelFx.Cor01 borda=(u,o)->{o[0]=(float)tom.borda[0];o[1]=(float)tom.borda[1];o[2]=(float)tom.borda[2];}, miolo=(u,o)->{o[0]=(float)tom.miolo[0];o[1]=(float)tom.miolo[1];o[2]=(float)tom.miolo[2];};
        // Width climbs from 0.1 to about 0.98 over the first third, then falls to about 0.5 at the
        // tail.
        F.fitaDupla(pts,N+1, u->W*(u<0.34? 0.1+u*2.6 : 1-(u-0.34)*0.75), u->0.8*cresce*apaga, borda,miolo, 0,tt);
        F.glow(pts,N+1, i->W*2.0, i->0.13*cresce*apaga, tom.borda[0],tom.borda[1],tom.borda[2], false);
    }

    /** Lança do estilo universal entre b e p, virada para a câmera: fuso com halo, bordas,
     *  faixas pulsantes, faíscas correndo e brilho na ponta. k é o progresso, R0 o raio máximo. */
    public static void lancaUniversal(PincelFx F, double[] b, double[] p, double k,
                                      double R0, double t, double apaga){
        if(k<=0.002 || apaga<=0.002) return;
        Tom tom = UNIVERSAL;
        double[] TN=tom.miolo, TB=tom.borda;
        double[] olho=F.olho();
        double comp=FxMat.dist(b,p);
        double[] f=FxMat.norm(p[0]-b[0],p[1]-b[1],p[2]-b[2]);                                             // eixo da lança
        double[] ol=FxMat.norm(olho[0]-b[0],olho[1]-b[1],olho[2]-b[2]);                                   // direção à câmera
        // lateral perpendicular ao eixo e à câmera; usa o eixo Y quando quase alinhados
        double[] lx=FxMat.cruz(f, Math.abs(f[0]*ol[0]+f[1]*ol[1]+f[2]*ol[2])>0.98? new double[]{0,1,0}: ol);
        // The cross product of unit vectors that are not perpendicular is shorter than 1, so it is
        // renormalised here.
        lx=FxMat.norm(lx[0],lx[1],lx[2]);

        int N=46;
        double[][] eixo=new double[N+1][3], bE=new double[N+1][3], bD=new double[N+1][3];
        double[] W=new double[N+1];
        for(int i=0;i<=N;i++){
            double u=(double)i/N;
            double r=fuso(u,R0,k);
            cen(b,f,comp,u,k, eixo[i]);
            W[i]=r;
            for(int c=0;c<3;c++){
                bE[i][c]=eixo[i][c]+lx[c]*r;
                bD[i][c]=eixo[i][c]-lx[c]*r;
            }
        }
        double ka=k*apaga;

        // halo e casca externa
        F.glow(eixo,N+1, i->W[i]*4.4, i->0.16*ka, TB[0],TB[1],TB[2], false);
        F.nucleo(eixo,N+1, i->W[i]*2.1, i->0.8*ka, TB[0]*0.30,TB[1]*0.30,TB[2]*0.30, false, true);
        // miolo
        F.nucleo(eixo,N+1, i->W[i]*1.15, i->0.7*ka, TN[0]*0.14,TN[1]*0.14,TN[2]*0.14, false, true);

        // bordas do fuso
        double lb=0.09+0.045*R0;
        F.nucleo(bE,N+1, i->lb, i->0.8*ka, TN[0]*0.62,TN[1]*0.62,TN[2]*0.62, false, true);
        F.nucleo(bD,N+1, i->lb, i->0.8*ka, TN[0]*0.62,TN[1]*0.62,TN[2]*0.62, false, true);

        // faixas longitudinais com pulsos
        for(int j=-2;j<=2;j++){
            // jj is an effectively final copy of j so the lambda below can capture it. q puts the
            // five stripes at 0, ±0.37 and ±0.74 of the radius, inside the edges.
            double q=j/2.7; int jj=j;
            double[][] fa=new double[N+1][3];
            for(int i=0;i<=N;i++) for(int c=0;c<3;c++) fa[i][c]=eixo[i][c]+lx[c]*q*W[i];
            F.nucleo(fa,N+1, i->0.05+0.16*W[i],
                i->0.8*ka*Math.pow(0.5+0.5*Math.sin((double)i/N*11-t*10+jj*1.9),4)*Math.pow(Math.sin(Math.PI*i/N),0.5),
                TN[0]*0.46,TN[1]*0.46,TN[2]*0.46, false, true);
        }

        // faíscas em "V" correndo ao longo do eixo
        for(int r=0;r<6;r++){
            // The double modulo keeps uu in [0,1) even when t*0.42 is negative.
            double uu=((t*0.42+r/6.0)%1+1)%1;
            double u0=Math.max(0,uu-0.032);
            double r0=fuso(u0,R0,k)*0.9;
            double[] c0=new double[3]; cen(b,f,comp,u0,k,c0);
            double[][] ch=new double[3][3];
            // The centre point sits 0.012 ahead and the arms 0.032 behind, which forms the V.
            cen(b,f,comp,Math.min(1,uu+0.012),k, ch[1]);
            for(int c=0;c<3;c++){ ch[0][c]=c0[c]+lx[c]*r0; ch[2][c]=c0[c]-lx[c]*r0; }
            // Spark alpha is zero at both ends of the spear.
            double al=0.8*ka*Math.sin(Math.PI*uu);
            F.nucleo(ch,3, i->0.05+0.05*R0, i->al, TN[0]*0.6,TN[1]*0.6,TN[2]*0.6, false, true);
        }

        // brilho na ponta
        {
        double[] pt=new double[3]; cen(b,f,comp,1.0,k,pt);
        double e=R0*(2.3+0.5*Math.sin(t*17));                       // tamanho cintilante
        F.sprite(pt[0],pt[1],pt[2], e*1.7,e*1.7, 0, 0.66,0.58,1.0, 0.55*ka);
        F.estrela(pt[0],pt[1],pt[2], e,e, t*0.7, 0.72,0.68,1.0, 0.5*ka);
        }
    }

    /** Raio do fuso em u, escalado por R0 e pelo progresso k. */
    private static double fuso(double u, double R0, double k){
        // The peak is where u^0.72 = 0.5, so u ≈ 0.38 and the widest part leans toward b. At k=0
        // the radius is still 0.12*R0.
        return Math.pow(Math.sin(Math.PI*Math.pow(u,0.72)), 0.9) * R0 * (0.12 + 0.88*k);
    }
    /** Ponto do eixo em u; o trecho visível cresce a partir do meio conforme k. */
    private static void cen(double[] b, double[] f, double comp, double u, double k, double[] o){
        // At k=0 only the middle is covered, from 0.325 to 0.675 of comp. At k=1 the axis spans
        // all of b to p.
        double q=comp*(0.5+(u-0.5)*(0.35+0.65*k));
        o[0]=b[0]+f[0]*q; o[1]=b[1]+f[1]*q; o[2]=b[2]+f[2]*q;
    }

    /** Bola de fogo no alvo (só no estilo mundial): cresce com a carga e encolhe ao descer. */
    public static void no(PincelFx F, double[] alvo, Tom tom, double s, double cresce, double desce, double tt){
        // The fireball stops once desce reaches 0.98, so it is gone before the spear lands.
        if(tom.universal || desce>=0.98 || cresce<=0.002) return;
        F.nucleoFogo(1,alvo[0],alvo[1],alvo[2],null,(0.3+0.42*cresce)*(1-desce*0.8)*s,1,tt, 0.12, 0, tom.nucA,tom.nucB,tom.nucC);
    }

    /** Impacto do estilo universal: anéis que se expandem em volta de G, orientados pela
     *  direção de G até no, e um clarão que decai. */
    public static void impactoUniversal(PincelFx F, double[] G, double[] no, double depois, double s){
        if(depois<0||depois>3) return;
        double[] br=FxMat.hexL(0xA78BFF), cl=FxMat.hexL(0xE2DAFF);
        // base dos anéis: direção horizontal G→no, levemente inclinada para baixo
        double[] vam=FxMat.norm(no[0]-G[0], -0.18*Math.max(0.001,Math.hypot(no[0]-G[0],no[2]-G[2])), no[2]-G[2]);
        double[] ld=FxMat.cruz(vam,new double[]{0,1,0});   ld=FxMat.norm(ld[0],ld[1],ld[2]);
        double[] up=FxMat.cruz(ld,vam);                    up=FxMat.norm(up[0],up[1],up[2]);
        double[][] sh={{1.00,1.00},{1.5,0.55},{0.66,0.85},{2.20,0.40}};     // {velocidade, espessura}
        int n=120;
        for(double[] q:sh){
            // A ring ends at depois = 1.9/speed: 0.86 s for speed 2.2 and 2.88 s for 0.66, both
            // inside the 3 s window.
            double u=FxMat.sat(depois*q[0]/1.9);
            if(u>=1) continue;
            // Radius eases from 8*s to 228*s.
            double raio=(8.0+220.0*(1-Math.pow(1-u,2.4)))*s;
            double wg=(4.0+26.0*u)*q[1]*s;
            double ag=0.45*Math.pow(1-u,1.5);
            double wn=(0.75+3.6*u)*q[1]*s;
            double an=0.7*Math.pow(1-u,2.0);
            double[][] anel=new double[n][3];
            for(int i=0;i<n;i++){
                // 6.2832 approximates 2π, so n points close the loop.
                double a=i/(double)n*6.2832;
                double ca=Math.cos(a)*raio, sa=Math.sin(a)*raio*0.72;   // anel achatado
                for(int c=0;c<3;c++) anel[i][c]=G[c]+ld[c]*ca+up[c]*sa;
            }
            F.glow(anel,n, i->wg, i->ag, br[0],br[1],br[2], true);
            F.nucleo(anel,n, i->wn, i->an, cl[0],cl[1],cl[2], true, true);
        }
        // clarão
        double fla=Math.exp(-depois/0.26);
        double tam=70.0*(1+depois)*s;
        F.sprite(G[0],G[1],G[2], tam,tam, 0, br[0],br[1],br[2], 0.5*fla);
        F.ponto(G[0],G[1],G[2], 1,0.97,1, fla, 5.0*fla*s);
        F.sprite(G[0],G[1],G[2], 340*s, 7*s, 0, cl[0],cl[1],cl[2], 0.7*fla*fla);   // risco horizontal
    }

    /** Impacto no chão: faíscas, anel, brilho no contato e poeira sobre o terreno. */
    public static void impacto(PincelFx F, TerrenoFx T, double[] posT, double[] contato, Tom tom, double age, double s){
        // The impact lasts 1.6 time units. At zero or below nothing is drawn.
        if(age<=0||age>1.6) return;
        double[] cam=F.olho();
        double r0c=1.0;
        double g0c=0.50;
        double b0c=0.14;
        // 1) faíscas radiais
        for(int i=0;i<22;i+=F.passo()){
            double  a=FxMat.hash1(i,161)*6.2832, r0=age*(20+32*FxMat.hash1(i,162))*s, L=(1.1+2.4*FxMat.hash1(i,163))*s;
            double x=posT[0]+Math.cos(a)*r0, z=posT[2]+Math.sin(a)*r0;
            double y=posT[1]+1.0+age*(4+8*FxMat.hash1(i,164))*s;
            double w=(0.04+0.05*FxMat.hash1(i,165)), alr=0.40*Math.exp(-age/0.14);
            double[][] seg={{x,y,z},{x+Math.cos(a)*L, y+L*0.20, z+Math.sin(a)*L}};
            F.nucleo(seg,2, u->w, u->alr, r0c,g0c,b0c, false,true);
        }
        // 2) anel que se expande no chão
        double r2=(4+40*FxMat.eout(FxMat.sat(age/0.6)))*s;
        double wa=(4+9*age)*s;
        double abe=0.26*Math.exp(-age/0.26);
        int n=72; double[][] an=new double[n][3];
        for(int i=0;i<n;i++){ double a=i/(double)n*6.2832;
            an[i][0]=posT[0]+Math.cos(a)*r2; an[i][1]=posT[1]+1.2; an[i][2]=posT[2]+Math.sin(a)*r2; }
        F.glow(an,n, i->wa, i->abe, r0c,g0c,b0c+0.02, true);
        // 3) brilho no contato
        if(age>0.07) F.sprite(contato[0],contato[1],contato[2],
            (9+12*age)*s,(9+12*age)*s, 0, r0c,0.42,0.12, 0.34*Math.exp(-age/0.10));

        // Without terrain only the dust is skipped. Sparks, ring and glow are already drawn.
        if(T==null) return;
        // 4) poeira sobre o terreno, evitando a vizinhança da câmera
        for(int i=0;i<60;i+=F.passo()){
            // The radius starts at 4.5*s and approaches 28.5*s as age grows.
            double a=FxMat.hash1(i,166)*6.2832, rr=((4+24*FxMat.hash1(i,167))*(1-Math.exp(-age/0.28))+4.5)*s;
            double x=posT[0]+Math.cos(a)*rr, z=posT[2]+Math.sin(a)*rr;
            // Dust within 5 units of the camera horizontally is dropped.
            if(Math.hypot(x-cam[0],z-cam[2])<5) continue;
            double cin=FxMat.lerp(0.016,0.04,FxMat.hash1(i,168));
            double q=Math.exp(-age/0.10)*0.30;   // brilho quente inicial
            // Alpha ramps in over 0.05, holds until 0.35, then falls by e every 0.30.
            F.sopro(x, T.pisoS(x,z)+0.6+1.2*FxMat.hash1(i,169)+age*1.2, z,
                (2.6+4.0*FxMat.hash1(i,170))*(1+age), cin*1.35,cin,cin*0.68,
                Math.min(1,age/0.05)*0.68*Math.exp(-Math.max(0,age-0.35)/0.30),
                1.4*q,0.36*q,0.04*q, i%16, FxMat.hash1(i,171)*6.0, 0,1.4);
        }
    }
}
