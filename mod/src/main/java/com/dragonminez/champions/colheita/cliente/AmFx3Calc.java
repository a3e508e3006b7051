/*
 * Builds one frame of stage effects into flat buffers. quadro takes the active events with their
 * ages and resolves world points through Pontos. It then hands each event by type to salva
 * (volleys of arcing shots), racha (glowing ground cracks) or engole (debris pulled into a
 * target), and finally adds furia sparks at bones from Ossos. Every output goes into a reusable
 * Saida whose counters only grow, so limpar must run between frames. Randomness comes from
 * Mulberry generators seeded from event time and particle index, so an event at a given age yields
 * the same particles every frame.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Calculos dos efeitos do Palco
 */
public final class AmFx3Calc {
    private AmFx3Calc(){}

    /**
     * Buffer capacities: MAXQ ground quads, MAXP debris pieces, CAP_ADD point sprites and
     * CAP_RISCO streaks; writes past a capacity are dropped.
     */
    public static final int MAXQ = 6000, MAXP = 420, CAP_ADD = 6000, CAP_RISCO = 2500;

    /**
     * idade is the event's age, in the same units as the delays and dur values read from the
     * event.
     */
    public record Ev(AmShow.Evento e, double idade) {}

    /**
     * Saida do quadro ped = posicoes vec3, pedRot = matrizes 3x3 planas
     */
    public static final class Saida {
        /**
         * Each add entry is 8 doubles: x, y, z, size, r, g, b, alpha.
         */
        public final double[] add = new double[CAP_ADD*8]; public int na;
        /**
         * Each risco entry is 12 doubles: centre, size, rgba, stretch factor and a direction
         * vector.
         */
        public final double[] risco = new double[CAP_RISCO*12]; public int nr;
        /**
         * Each chao entry is 12 doubles: one height, four x,z corners in order, then rgb.
         */
        public final double[] chao = new double[MAXQ*12]; public int nq;
        public final double[] ped = new double[MAXP*3]; public final double[] pedRot = new double[MAXP*9];
        public final double[] pedEsc = new double[MAXP]; public final double[] pedCor = new double[MAXP*3]; public int np;
        /**
         * Only the counts are reset; array contents stay, so readers must use the counts.
         */
        public void limpar(){ np=nq=nr=na=0; }
        void add(double x,double y,double z,double tam,double r,double g,double b,double a){
            if(na>=CAP_ADD)return; int i=na++*8; add[i]=x;add[i+1]=y;add[i+2]=z;add[i+3]=tam;add[i+4]=r;add[i+5]=g;add[i+6]=b;add[i+7]=a;
        }
        void risco(double x,double y,double z,double tam,double r,double g,double b,double a,double alonga,double dx,double dy,double dz){
            if(nr>=CAP_RISCO)return; int i=nr++*12; risco[i]=x;risco[i+1]=y;risco[i+2]=z;risco[i+3]=tam;risco[i+4]=r;risco[i+5]=g;risco[i+6]=b;risco[i+7]=a;risco[i+8]=alonga;risco[i+9]=dx;risco[i+10]=dy;risco[i+11]=dz;
        }
    }

    /* ---------- fissuras (segmentos no plano do chao), com cache ---------- */

    public record Seg(double ax,double az,double bx,double bz,double d,double w){}
    /**
     * Shared across callers: the returned lists are handed out as-is, so callers must not modify
     * them.
     */
    private static final Map<String,List<Seg>> CACHE = new HashMap<>();

    /**
     * Grows n main cracks evenly spaced round the circle with jitter; each starts 0.8 from the
     * centre and is 55% to 100% of raio long. synchronized guards the HashMap cache.
     */
    public static synchronized List<Seg> fissuras(long sem, double raio, int n){
        String k=sem+"|"+raio+"|"+n; List<Seg> c=CACHE.get(k); if(c!=null)return c;
        AmMotor.Mulberry R=new AmMotor.Mulberry(sem); List<Seg> segs=new ArrayList<>();
        for(int i=0;i<n;i++){
            double a=(i/(double)n)*Math.PI*2+(R.proximo()-0.5)*0.5, comp=raio*(0.55+R.proximo()*0.45), w=0.5+R.proximo()*0.25;
            ramo(R,segs, Math.cos(a)*0.8, Math.sin(a)*0.8, a, comp, w, 0.8, 0);
        }
        // The size is checked before put, so the cache holds up to 65 keys before it is emptied
        // all at once.
        if(CACHE.size()>64)CACHE.clear(); CACHE.put(k,segs); return segs;
    }
    static void ramo(AmMotor.Mulberry R, List<Seg> segs, double x,double z,double ang,double comp,double w,double d0,int nivel){
        // Random walk along the crack: steps = max(2, round(comp/1.3)), e.g. comp 13 gives 10
        // steps of length 0.9 to 1.7 with turns up to ±0.375 rad.
        double px=x,pz=z,d=d0; long passos=Math.max(2, Math.round(comp/1.3));
        for(int i=0;i<passos;i++){
            ang+=(R.proximo()-0.5)*0.75; double L=0.9+R.proximo()*0.8;
            double nx=px+Math.cos(ang)*L, nz=pz+Math.sin(ang)*L;
            // d is the distance along the crack from the centre to the segment midpoint; width
            // tapers linearly toward 30% of w at the tip.
            segs.add(new Seg(px,pz,nx,nz,d+L*0.5,w*(1-(i/(double)passos)*0.7)));
            px=nx; pz=nz; d+=L;
            // A 16% chance per step forks a side branch 30% to 60% as long and 0.6 as wide, down
            // to nivel 2. Branches draw from the same generator, so draw order fixes the shape.
            if(nivel<2&&R.proximo()<0.16){ double sinal=R.proximo()<0.5?-1:1;
                ramo(R,segs,px,pz,ang+sinal*(0.5+R.proximo()*0.6), comp*(0.3+R.proximo()*0.3), w*0.6, d, nivel+1); }
        }
    }

    /* ---------- assembly ---------- */

    /** Resolve uma posicao por evento: se o evento traz o ponto (campo [ancora,x,y,z]), usa-o;
     *  senao, ancora nomeada (alma). */
    static void ponto(AmShow.Evento e, String campo, String anc, double x, double y, double z,
                      AmCorrentesCalc.Pontos pontos, double[] out){
        double[] off = new double[3];
        // A field given as an array of at least four elements overrides the default anchor; e.pos
        // returns its anchor name and fills off with the offset.
        if(e.cru.has(campo)&&e.cru.get(campo).isJsonArray()&&e.cru.getAsJsonArray(campo).size()>=4){
            String a = e.pos(campo, off); pontos.ponto(new AmCorrentesCalc.Pos(a, off[0], off[1], off[2]), out);
        } else pontos.ponto(new AmCorrentesCalc.Pos(anc, x, y, z), out);
    }
    /**
     * Zero counts as absent, so an explicit 0 in the event still falls back to padrao.
     */
    static double ou(AmShow.Evento e, String k, double padrao){ double v = e.num(k,0); return v!=0?v:padrao; }
    /**
     * Cubic ease-in on a clamped input, e.g. 0.5 gives 0.125; eout mirrors it, so 0.5 gives 0.875.
     */
    static double ein(double u){ u=AmFormacao.clamp(u,0,1); return u*u*u; }
    static double eout(double u){ u=AmFormacao.clamp(u,0,1); return 1-(1-u)*(1-u)*(1-u); }

    /** Compoe todos os efeitos ativos neste timestamp no Saida. centro3: centro das salvas
     *  (pode ser null, usa a praca); pontos: resolve onde cada alma/local esta AGORA. */
    public static void quadro(List<Ev> evs, double[] centro3, AmCorrentesCalc.Pontos pontos, AmCorrentesCalc.Ossos ossos,
                              boolean reiVis, double esc, double forma, boolean palco, double tau, Saida o){
        // The volley centre is copied so that centro3 is never written; without it, the praca
        // anchor is used.
        double[] cen=new double[3]; if(centro3!=null)System.arraycopy(centro3,0,cen,0,3); else pontos.ponto(new AmCorrentesCalc.Pos("praca",0,0,0),cen);
        // Scratch vectors are shared by all events in the frame; P is later reused by furia.
        double[] T=new double[3], S=new double[3], Tj=new double[3], H=new double[3], H2=new double[3], P=new double[3], C=new double[3];
        for(Ev ev:evs){ AmShow.Evento e=ev.e(); double a=ev.idade();
            switch(e.tipo){
                case "salva" -> salva(e,a,cen,pontos,T,S,Tj,H,H2,o);
                case "racha" -> racha(e,a,pontos,tau,C,o);
                case "engole" -> engole(e,a,pontos,tau,S,T,P,o);
                default -> {}
            } }
        // furia runs once per frame whether or not any event is active.
        furia(forma, palco, reiVis, ossos, esc, tau, P, o);
    }

    static void salva(AmShow.Evento e, double a, double[] cen, AmCorrentesCalc.Pontos pontos, double[] T,double[] S,double[] Tj,double[] H,double[] H2, Saida o){
        ponto(e,"alvo","rei", 0,0,25, pontos,T);
        double[] c=AmPalcoRuido.lin(e.str("cor","#ffd36a"),1.0);
        // Count defaults to 24, capped at 60. The seed is event time in milliseconds plus 777, and
        // each shot reseeds with sem+j*131 so its draws stay stable across frames.
        int n=(int)Math.min(ou(e,"n",24),60); double raio=ou(e,"raio",12); long sem=Math.round(e.t*1000)+777;
        for(int j=0;j<n;j++){ AmMotor.Mulberry R=new AmMotor.Mulberry(sem+j*131L);
            // Each shot waits 0 to 0.7 and flies for 0.38 to 0.68. sqrt on the radius spreads
            // starts evenly over the disc, which is squashed to 0.85 in z.
            double atraso=R.proximo()*0.7, voo=0.38+R.proximo()*0.3, a0=R.proximo()*Math.PI*2, rr=Math.sqrt(R.proximo())*raio;
            S[0]=cen[0]+Math.cos(a0)*rr; S[1]=cen[1]+1.6+R.proximo()*1.5; S[2]=cen[2]+Math.sin(a0)*rr*0.85;
            Tj[0]=T[0]+(R.proximo()-0.5)*4; Tj[1]=T[1]+(R.proximo()-0.5)*4; Tj[2]=T[2]+(R.proximo()-0.5)*4;
            // p runs 0 to 1 during flight; before the delay it is negative and nothing is drawn.
            double p=(a-atraso)/voo;
            // Height follows sin(πp)*alt on top of an eased straight path, so the arc peaks
            // mid-flight and lands on the jittered target Tj.
            if(p>=0&&p<=1){ double alt=3.0+R.proximo()*4.0, arco=Math.sin(Math.PI*p)*alt, k=ein(p);
                for(int i=0;i<3;i++)H[i]=S[i]+(Tj[i]-S[i])*k; H[1]+=arco;
                // A second point 0.12 behind in progress gives the trail; the streak spans the two
                // points, with length at least 0.5.
                double p2=Math.max(0,p-0.12), k2=ein(p2);
                for(int i=0;i<3;i++)H2[i]=S[i]+(Tj[i]-S[i])*k2; H2[1]+=Math.sin(Math.PI*p2)*alt;
                double dx=H[0]-H2[0],dy=H[1]-H2[1],dz=H[2]-H2[2], L=Math.max(0.5,Math.sqrt(dx*dx+dy*dy+dz*dz));
                o.risco((H[0]+H2[0])/2,(H[1]+H2[1])/2,(H[2]+H2[2])/2, 1.9, c[0]*2,c[1]*2,c[2]*2, 0.95, L/1.9, dx,dy,dz);
                o.add(H[0],H[1],H[2], 3.0, c[0]*2.8,c[1]*2.8,c[2]*2.8, 1.0);
                o.add(H[0],H[1],H[2], 7.5, c[0]*0.6,c[1]*0.6,c[2]*0.6, 0.7);
                // Launch flash for the first 18% of flight, shrinking linearly, e.g. p=0.09 gives
                // half size.
                if(p<0.18){ double k0=1-p/0.18; o.add(S[0],S[1],S[2], 4.5*k0, c[0]*2.2*k0,c[1]*2.2*k0,c[2]*2.2*k0, 1); }
            } else if(p>1){ double ti=a-atraso-voo; if(ti<0.45){ double k=1-ti/0.45;
                o.add(Tj[0],Tj[1],Tj[2], 3.0+ti*14.0, c[0]*2.2*k,c[1]*2.2*k,c[2]*2.2*k, 1);
                // Five sparks fly at speed 14 in directions biased upward (vy drawn in -0.3..0.7)
                // and fall under the -6*ti² term.
                for(int s=0;s<5;s++){ AmMotor.Mulberry R2=new AmMotor.Mulberry(sem+j*31L+s); double vx=R2.proximo()-.5,vy=R2.proximo()-.3,vz=R2.proximo()-.5,vl=Math.sqrt(vx*vx+vy*vy+vz*vz);if(vl==0)vl=1;vx=vx/vl*14;vy=vy/vl*14;vz=vz/vl*14; o.add(Tj[0]+vx*ti,Tj[1]+vy*ti-6*ti*ti,Tj[2]+vz*ti, 0.45, c[0]*2*k,c[1]*2*k,c[2]*2*k, 1);} } }
        }
    }

    static void racha(AmShow.Evento e, double a, AmCorrentesCalc.Pontos pontos, double tau, double[] C, Saida o){
        ponto(e,"pos","praca",0,0,0, pontos,C);
        double[] c=AmPalcoRuido.lin(e.str("cor","#b46cff"),1.0);
        double raio=ou(e,"raio",18), dur=ou(e,"dur",4);
        List<Seg> segs=fissuras(Math.round(e.t*997)+13, raio, (int)ou(e,"n",9));
        // cresce is ss of a/0.35; esfria is one minus ss over a window starting at 45% of dur and
        // spanning 55% of it. Quads sit 0.14 above the centre.
        double cresce=AmFormacao.ss(a/0.35), esfria=1-AmFormacao.ss((a-dur*0.45)/(dur*0.55)), y=C[1]+0.14;
        // A segment lights once cresce*raio passes its distance d and ramps over 1.2 units, e.g.
        // cresce*raio=10, d=9.4 gives vis 0.5.
        for(Seg s:segs){ if(o.nq>=MAXQ)break; double vis=AmFormacao.clamp((cresce*raio-s.d())/1.2,0,1); if(vis<=0)continue;
            double ax=C[0]+s.ax(),az=C[2]+s.az(),bx=C[0]+s.bx(),bz=C[2]+s.bz(), dx=bx-ax,dz=bz-az, L=Math.hypot(dx,dz);if(L==0)L=1;
            // Offset is half the width along the segment normal. Brightness flickers with tau,
            // adds an early boost of 1.4*exp(-1.8a) and falls linearly with d.
            double nx=-dz/L*s.w()*0.5, nz=dx/L*s.w()*0.5, quente=0.6+0.4*Math.sin(tau*9.0+s.d()*0.7),
                   k=vis*esfria*(1.6+1.4*Math.exp(-a*1.8))*quente*(1-s.d()/(raio*1.6));
            int i=o.nq++*12; double[] q=o.chao;
            q[i]=y; q[i+1]=ax+nx; q[i+2]=az+nz; q[i+3]=ax-nx; q[i+4]=az-nz; q[i+5]=bx-nx; q[i+6]=bz-nz; q[i+7]=bx+nx; q[i+8]=bz+nz;
            q[i+9]=c[0]*k; q[i+10]=c[1]*k; q[i+11]=c[2]*k;
            // Sparks sit on segments where round(3d) is a multiple of 4, roughly one in four, once
            // half visible.
            if(vis>0.5&&(Math.round(s.d()*3)%4==0)) o.add(ax,y+0.3,az, 1.4+s.w()*2.0, c[0]*0.9*k,c[1]*0.9*k,c[2]*0.9*k, 0.8);
        }
        // Opening flash over the first 0.6, shrinking linearly.
        if(a<0.6){ double k=1-a/0.6; o.add(C[0],y+1.0,C[2], raio*0.8, c[0]*1.4*k,c[1]*1.4*k,c[2]*1.4*k, 1); }
    }

    static void engole(AmShow.Evento e, double a, AmCorrentesCalc.Pontos pontos, double tau, double[] D1,double[] T,double[] P, Saida o){
        ponto(e,"de","praca",0,0,0, pontos,D1);
        ponto(e,"para","portal",0,0,0, pontos,T);
        double raio=ou(e,"raio",40), dur=ou(e,"dur",6);
        // Count defaults to 260, capped at MAXP; the loop also stops when the ped buffer is full.
        int n=(int)Math.min(ou(e,"n",260),MAXP); long sem=Math.round(e.t*1000)+4242;
        double[] q=new double[4], R9=new double[9];
        for(int j=0;j<n&&o.np<MAXP;j++){ AmMotor.Mulberry R=new AmMotor.Mulberry(sem+j*977L);
            // Each piece waits 0 to 55% of dur and then travels over 45% of dur, so all pieces
            // finish by dur.
            double atraso=R.proximo()*dur*0.55, a0=R.proximo()*Math.PI*2, rr=Math.sqrt(R.proximo())*raio, u=(a-atraso)/(dur*0.45);
            if(u<0||u>1)continue;
            double sx=D1[0]+Math.cos(a0)*rr, sy=D1[1]+0.5, sz=D1[2]+Math.sin(a0)*rr;
            // The piece rises during the first third of u, then is pulled in: s eases in from
            // u=0.2 while it swirls on a shrinking radius.
            double sobe=eout(Math.min(1,u*3))*(4+R.proximo()*8);
            double s=ein(Math.max(0,(u-0.2)/0.8)), ang=a0+s*(2.5+R.proximo()*2.0), raioS=rr*(1-s);
            P[0]=sx+(T[0]-sx)*s; P[1]=sy+(T[1]-sy)*s; P[2]=sz+(T[2]-sz)*s;
            // The swirl offset is zero at s=0 and fades to zero as s reaches 1, so the start and
            // target points hold exactly.
            P[0]+=(Math.cos(ang)*raioS-Math.cos(a0)*rr)*(1-s)*0.6; P[2]+=(Math.sin(ang)*raioS-Math.sin(a0)*rr)*(1-s)*0.6;
            P[1]+=sobe*(1-s);
            // 12% are lanterns with a fixed base size. Skipping the size draw shifts their later
            // draws, which stays deterministic.
            boolean lant=R.proximo()<0.12; double tam=(lant?0.6:0.6+R.proximo()*1.6)*(1-0.85*s);
            // Spin angles grow with age at per-piece rates; only x and y rotate.
            double ex=a*(1+R.proximo()*3), ey=a*(1+R.proximo()*3); euler(ex,ey,0,q); AmCorrentesCalc.rot(q,R9);
            int i=o.np; o.ped[i*3]=P[0]; o.ped[i*3+1]=P[1]; o.ped[i*3+2]=P[2]; System.arraycopy(R9,0,o.pedRot,i*9,9);
            o.pedEsc[i]=Math.max(0.01,tam);
            if(lant){ o.pedCor[i*3]=2.2; o.pedCor[i*3+1]=1.2; o.pedCor[i*3+2]=0.4; }
            else{ double g=0.38+R.proximo()*0.2; o.pedCor[i*3]=g*1.15; o.pedCor[i*3+1]=g*1.0; o.pedCor[i*3+2]=g*0.95; }
            o.np++;
            // Glow on every third non-lantern piece; streaks toward the target on lanterns and
            // every fifth piece.
            if(!lant&&j%3==0) o.add(P[0],P[1],P[2], tam*2.2+0.6, 1.4*(1-s*0.5),0.9*(1-s*0.5),0.35, 0.7);
            if(lant||j%5==0){ double dx=T[0]-P[0],dy=T[1]-P[1],dz=T[2]-P[2],dl=Math.sqrt(dx*dx+dy*dy+dz*dz),m=2+s*4;
                if(dl>0){dx=dx/dl*m;dy=dy/dl*m;dz=dz/dl*m;}
                o.risco(P[0],P[1],P[2], 0.6, lant?2.0:0.9,lant?1.1:0.6,lant?0.35:1.0, 0.8*(1-s*0.5), 2+s*5, dx,dy,dz); }
        }
        // Target glow fades in over 1.5 and out over 1 after dur.
        double k=AmFormacao.ss(a/1.5)*(1-AmFormacao.ss((a-dur)/1.0));
        o.add(T[0],T[1],T[2], 14+6*Math.sin(tau*3), 2*k,1.3*k,0.6*k, 1);
        // 40 inward streaks cycle with tau from 30 to 70 units out, on an ellipse in the target's
        // z plane.
        for(int j=0;j<40;j++){ AmMotor.Mulberry R=new AmMotor.Mulberry(sem+9000+j);
            double a0=R.proximo()*Math.PI*2, r0=30+R.proximo()*40, s=(tau*(0.5+R.proximo())+R.proximo())%1,
                   px=T[0]+Math.cos(a0)*r0*(1-s), py=T[1]+Math.sin(a0)*r0*(1-s)*0.7, pz=T[2],
                   dx=T[0]-px,dy=T[1]-py,dz=T[2]-pz,dl=Math.sqrt(dx*dx+dy*dy+dz*dz); if(dl>0){dx=dx/dl*3;dy=dy/dl*3;dz=dz/dl*3;}
            o.risco(px,py,pz, 0.7, 1.6*k*s,1.0*k*s,0.5*k*s, 0.8, 4.0, dx,dy,dz); }
    }

    /** Euler -> quaternion x,y,z,w (sem alocacao); escreve o quaternion feito. */
    static void euler(double x,double y,double z,double[] q){
        // Half-angle products of the three axis rotations, written in x, y, z, w order.
        double cx=Math.cos(x/2),cy=Math.cos(y/2),cz=Math.cos(z/2),sx=Math.sin(x/2),sy=Math.sin(y/2),sz=Math.sin(z/2);
        q[0]=sx*cy*cz+cx*sy*sz; q[1]=cx*sy*cz-sx*cy*sz; q[2]=cx*cy*sz+sx*sy*cz; q[3]=cx*cy*cz-sx*sy*sz;
    }

    /* ---------- furia (faiscas nos pontos de acao) ----------
     * Pontos de acao = ombros, maos e peito, mais uma aura sobre a cabeca. A posicao 3D de cada
     * ponto vem da pose (Ossos); em cada um sobe um redemoinho de faiscas violeta. Escala pelo
     * tamanho do Rei; desliga no palco, com o Rei invisivel ou sem forma. Osso ausente apenas pula. */
    static final String[] FURIA = {"ombro_d","ombro_e","rei_d_mao","rei_e_mao","peito"};
    /**
     * Parallel to FURIA: entry b sizes bone b.
     */
    static final double[] FURIA_TAM = {1.0,1.0,0.8,0.8,1.3}; // peito maior
    static void furia(double forma,boolean palco,boolean reiVis,AmCorrentesCalc.Ossos ossos,double esc,double tau,double[] P, Saida o){
        // fo is forma clamped to 0..1; sparks need fo above 0.02, no stage and the Rei visible.
        double fo=AmFormacao.clamp(forma,0,1); if(!(fo>0.02&&!palco&&reiVis))return; // so com forma, fora do palco, Rei visivel
        // e.g. esc 0.22 gives k=2; a non-positive esc counts as 0.11, giving k=1.
        double k=(esc>0?esc:0.11)/0.11; // escala pelo tamanho real do Rei (padrao ~0.11)
        for(int b=0;b<FURIA.length;b++){ String nome=FURIA[b]; double tamB=FURIA_TAM[b]; if(!ossos.osso(nome,P))continue; // origem = ponto de acao (mundo)
            // The seed depends on name length, so bones with equal-length names share one spark
            // pattern.
            for(int j=0;j<9;j++){ AmMotor.Mulberry R=new AmMotor.Mulberry(240L+j*17L+nome.length()*101L);
                // s cycles 0..1 with tau at a per-spark rate, so each spark rises 5k units and
                // restarts.
                double s=(tau*(0.9+R.proximo()*0.6)+R.proximo())%1, sobe=s*5.0*k, // sobe do ponto, recicla (escalados com o Rei)
                       x=P[0]+(R.proximo()-.5)*3*k, z=P[2]+(R.proximo()-.5)*3*k,
                       a=Math.sin(Math.PI*s)*fo*(0.75+0.25*Math.sin(tau*11+j)); // violeta pulsante, some nas bordas
                o.add(x, P[1]+sobe, z, (1.4+R.proximo())*k*tamB*(1-s*0.5), 1*a,0.3*a,2*a, 1); } // encolhem ao subir
            // Steady glow at each bone found, sized by its FURIA_TAM entry.
            o.add(P[0],P[1],P[2], 5*k*tamB, 0.35*fo,0.08*fo,0.7*fo, 0.7); } // brilho violeta no ponto
        // Aura 9k above the head, drawn only if the cabeca bone resolves.
        if(ossos.osso("cabeca",P)) o.add(P[0],P[1]+9*k,P[2], 16*k, 0.5*fo,0.12*fo,1.0*fo, 0.7); // aura geral violeta sobre a cabeca
    }
}
