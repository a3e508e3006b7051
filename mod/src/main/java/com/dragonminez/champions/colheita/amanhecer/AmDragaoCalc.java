/*
 * Builds a sampled 3D path once per instance, then answers time queries about a scripted scene on
 * it: where the rei is, how far along the path the head has moved, and the spine, frames, section
 * scale and jaw opening that follow. The constructor samples eight segments with trecho and stores
 * cumulative arc length in cum and a back vector per sample in COST. Segments 3 to 7 are stored
 * relative to the rei, and ponto adds the rei position K at query time. Per frame a caller gets a
 * spine with espinha(t), then reads it by distance from the head with naEspinha, quadro and
 * escalaSecao, or the head pose with cabeca.
 */
package com.dragonminez.champions.colheita.amanhecer;

public final class AmDragaoCalc {
    public static final int VERSAO = 1;
    /**
     * BEAT is the length in seconds given to the step after the last aperto in passoCoil.
     */
    public static final double R_ENROLA_NATIVO = 1.05, VOLTAS = 1.25, COMPR_PX = 225.75, K_PADRAO = 1.5625, BEAT = 1.0/1.9;
    public static final double REI_ESC = 0.155, FRENTE_PEITO = 17.0, DA_BOCA = 26.0, CHAO = 0.0, R_COIL = 26.25,
            COIL_Y0 = 13.0, COIL_Y1 = 43.0;
    public static final double[] REI_0={0,45.50,93.00}, REI_FIM={0,205.50,341.00}, PEITO_PX={0,245,-2},
        MULTIDAO={3,0,42}, REI_31={0,46.50,94.50};
    /**
     * Beats spaced about BEAT apart, from the default ENROLA to the default GRITO.
     */
    public static final double[] APERTOS_PADRAO={34.00,34.53,35.05,35.58,36.10,36.63,37.16,37.68,38.21,38.74,39.26,39.79};
    /**
     * D_ARRASTO is the path length dragged from MORDE to SOLTA, D_REI how far the rei moves
     * meanwhile, INERCIA its extra glide until ENROLA.
     */
    static final double D_ARRASTO=67, D_REI=50, INERCIA=16, EIXO_Z=3;
    /**
     * Sideways direction of the bulge in segment 1; as an instance field it is set before the
     * constructor body calls trecho.
     */
    final double[] lado={1,0,0};

    public static double dPxDeY(double yModelo){ return 14.5-yModelo; }

    // Tempos plugáveis (segundos)
    public static final class Tempos {
        /**
         * rei, sCabeca and the other timing methods divide by gaps between neighbouring times, so
         * the times must increase in the order listed.
         */
        public double TRANCA=30.30, OMBRO=30.62, ROMPE=30.66, MORDE=31.00, ARRASTA=32.25, SOLTA=33.05,
            ENROLA=34.00, GRITO=39.79, EMPINA=39.82, RUGE=40.78, BOTE=42.00, PINO=42.74,
            CRAVA=44.20, SOME=45.90;
        public Tempos copia(){ Tempos o=new Tempos(); o.TRANCA=TRANCA;o.OMBRO=OMBRO;o.ROMPE=ROMPE;o.MORDE=MORDE;
            o.ARRASTA=ARRASTA;o.SOLTA=SOLTA;o.ENROLA=ENROLA;o.GRITO=GRITO;o.EMPINA=EMPINA;o.RUGE=RUGE;
            o.BOTE=BOTE;o.PINO=PINO;o.CRAVA=CRAVA;o.SOME=SOME; return o; }
        /**
         * Returns false and changes nothing for an unknown or differently cased name, or for a NaN
         * or infinite value; order is not checked.
         */
        public boolean por(String nome, double v){
            if(!Double.isFinite(v)) return false;
            switch(nome){
                case "TRANCA":TRANCA=v;break; case "OMBRO":OMBRO=v;break; case "ROMPE":ROMPE=v;break;
                case "MORDE":MORDE=v;break; case "ARRASTA":ARRASTA=v;break; case "SOLTA":SOLTA=v;break;
                case "ENROLA":ENROLA=v;break; case "GRITO":GRITO=v;break; case "EMPINA":EMPINA=v;break;
                case "RUGE":RUGE=v;break; case "BOTE":BOTE=v;break; case "PINO":PINO=v;break;
                case "CRAVA":CRAVA=v;break; case "SOME":SOME=v;break; default: return false;
            } return true;
        }
    }
    /**
     * The path, K_pino and PINO_REL are built from T once in the constructor, so later edits to
     * T's public fields change timing but not the path.
     */
    public final Tempos T; public final double[] apertos; public final double k, corpo;
    public final double[] contato, aprox, Pb, dArrasto, P_rel, K_rel, K_34, K_pino, dPino, dRuge;
    final double[] q0, dq0, Q5, e6, rRuge, r2, PINO_REL;

    public static double clamp(double v,double a,double b){return v<a?a:(v>b?b:v);}
    public static double mix(double a,double b,double k){return a+(b-a)*k;}
    /**
     * Cubic ease on clamped input, flat at 0 and 1; ss(0.5)=0.5. s2 below is the quintic form,
     * also flat in its second derivative.
     */
    public static double ss(double u){u=clamp(u,0,1);return u*u*(3-2*u);}
    public static double s2(double u){u=clamp(u,0,1);return u*u*u*(u*(u*6-15)+10);}
    static double[] add(double[]a,double[]b){return new double[]{a[0]+b[0],a[1]+b[1],a[2]+b[2]};}
    static double[] sub(double[]a,double[]b){return new double[]{a[0]-b[0],a[1]-b[1],a[2]-b[2]};}
    static double[] esc(double[]a,double k){return new double[]{a[0]*k,a[1]*k,a[2]*k};}
    static double dot(double[]a,double[]b){return a[0]*b[0]+a[1]*b[1]+a[2]*b[2];}
    static double[] cruz(double[]a,double[]b){return new double[]{a[1]*b[2]-a[2]*b[1],a[2]*b[0]-a[0]*b[2],a[0]*b[1]-a[1]*b[0]};}
    static double tam(double[]a){return Math.sqrt(a[0]*a[0]+a[1]*a[1]+a[2]*a[2]);}
    /**
     * Vectors shorter than 1e-9 become the zero vector instead of dividing by zero.
     */
    static double[] nrm(double[]a){double l=tam(a); return l>1e-9?new double[]{a[0]/l,a[1]/l,a[2]/l}:new double[]{0,0,0};}
    static double[] lerp3(double[]a,double[]b,double k){return new double[]{mix(a[0],b[0],k),mix(a[1],b[1],k),mix(a[2],b[2],k)};}
    static double[] bezier(double[]a,double[]b,double[]c,double[]d,double u){double v=1-u; double A=v*v*v,B=3*v*v*u,C=3*v*u*u,D=u*u*u;
        return new double[]{A*a[0]+B*b[0]+C*c[0]+D*d[0],A*a[1]+B*b[1]+C*c[1]+D*d[1],A*a[2]+B*b[2]+C*c[2]+D*d[2]};}
    /**
     * Rotates v about unit axis k by the angle whose cosine is c and sine s.
     */
    static double[] roda(double[]v,double[]k,double c,double s){double d=dot(k,v),x[]=cruz(k,v);
        return new double[]{v[0]*c+x[0]*s+k[0]*d*(1-c),v[1]*c+x[1]*s+k[1]*d*(1-c),v[2]*c+x[2]*s+k[2]*d*(1-c)};}

    public final double eixoZ = 3.0;
    public static final double[][] FUROS = {
        { 27.60, 65.30, -72.00 },
        {-27.60, 65.30, -72.00 },
        {  0.00, 30.00, -78.00 },
    };
    public static final double[][] FUROS_DIR = {
        {  0.10, 0.03, -1.0 },
        { -0.10, 0.03, -1.0 },
        {  0.00, -0.06, -1.0 },
    };

    /** distancia no caminho entre amostras consecutivas da espinha */
    public static final double PASSO = 3.0;

    public AmDragaoCalc(){ this(null,null,K_PADRAO,COMPR_PX); }
    public AmDragaoCalc(Tempos tempos,double[] aps,double kk,double comprPx){
        T=tempos==null?new Tempos():tempos.copia();
        // Any length other than 12 falls back to the defaults, because passoCoil reads exactly 12
        // entries.
        apertos=(aps!=null&&aps.length==12)?aps.clone():APERTOS_PADRAO.clone();
        // Non-positive inputs fall back to defaults; the default body length is 225.75*1.5625 =
        // 352.734375.
        k=kk>0?kk:K_PADRAO; corpo=(comprPx>0?comprPx:COMPR_PX)*k;
        // Contact point: the rei's chest offset scaled by REI_ESC, moved FRENTE_PEITO toward −z,
        // giving (0, 84.475, 77.19).
        contato=new double[]{REI_31[0],REI_31[1]+PEITO_PX[1]*REI_ESC,
            REI_31[2]+PEITO_PX[2]*REI_ESC-FRENTE_PEITO};
        aprox=nrm(sub(contato,MULTIDAO)); Pb=sub(contato,esc(aprox,DA_BOCA));
        // dArrasto is already unit length (0.8²+0.6²=1), so segment 2 from Pb has arc length
        // exactly D_ARRASTO.
        dArrasto=nrm(new double[]{0,0.8,0.6}); P_rel=add(Pb,esc(dArrasto,D_ARRASTO));
        // K_rel is the rei at SOLTA (REI_31 plus 67*50/67 along dArrasto) and K_34 the rei at
        // ENROLA; Q5 = P_rel−K_rel makes segment 3 start at P_rel while the rei is at K_rel.
        K_rel=add(REI_31,esc(dArrasto,D_REI)); K_34=add(K_rel,esc(dArrasto,INERCIA));
        K_pino=add(K_34,subidaLenta(T.PINO));
        // q0 is segment 4's helix at u=0 and dq0 its starting tangent, so segment 3 joins
        // smoothly; e6 is the helix at u=1, where segment 5 starts.
        q0=new double[]{R_COIL,COIL_Y0,EIXO_Z};
        dq0=nrm(new double[]{0,0.14551309082687575,1});
        Q5=sub(P_rel,K_rel); e6=new double[]{0,COIL_Y1,EIXO_Z+R_COIL};
        rRuge=new double[]{10,110,-26};
        dRuge=nrm(new double[]{-0.1,-0.2,-1}); r2=add(rRuge,esc(dRuge,9));
        // PINO_REL, the path's end, lies 26 units back along dPino from the rei's chest offset
        // lowered by 2.
        dPino=nrm(sub(REI_FIM,K_pino));
        PINO_REL=sub(new double[]{0,PEITO_PX[1]*REI_ESC-2,PEITO_PX[2]*REI_ESC-FRENTE_PEITO},esc(dPino,26));
        // Segment 0 keeps its u=0 sample and the others skip it because it repeats the previous
        // end, giving 1+sum(ns) = 1055 samples.
        int[] ns={2,120,60,180,320,180,12,180}; boolean[] rel={false,false,false,true,true,true,true,true};
        int total=1; for(int n:ns)total+=n;
        pts=new double[total][]; tr=new byte[total]; cum=new double[total];
        double[] marcaIni=new double[8], marcaFim=new double[8];
        int np=0;
        for(int x=0;x<8;x++){ marcaIni[x]=np>0?cum[np-1]:0; for(int i=(np>0?1:0);i<=ns[x];i++){
            double[] p=trecho(x,(double)i/ns[x]); pts[np]=p; tr[np]=(byte)(rel[x]?1:0);
            // No length is added where the frame flag changes, from segment 2 to 3, since the two
            // points sit in different frames; cum gets two equal entries there.
            if(i==0&&np==0) cum[np]=0; else cum[np]=cum[np-1]+(rel[x]==(tr[np-1]==1)?tam(sub(p,pts[np-1])):0);
            np++; } marcaFim[x]=cum[np-1]; }
        // marcas de comprimento no caminho de cada trecho
        baixo = marcaIni[0];
        voo   = marcaIni[1]; voo_fim = marcaFim[1];
        arrasto_fim = marcaFim[2];
        solta = marcaIni[3];
        enrola = marcaIni[4]; enrola_fim = marcaFim[4];
        empina_fim = marcaFim[5]; ruge_fim = marcaFim[6]; bote_fim = marcaFim[7];
        // relogio da cabeca em comprimento de caminho
        s_m=voo+18.0; s_b=voo_fim; s_r=arrasto_fim; s_c0=enrola; s_c1=enrola_fim;
        s_e1=empina_fim; s_u1=ruge_fim; s_p=bote_fim; L_coil=s_c1-s_c0;
        // frente-costas: transporte paralelo da bi-normal de TODO o caminho
        int n=cum.length; COST=new double[n][];
        double[] c={0,1,0}; double[] ant=null;
        for(int i=0;i<n;i++){
            // Tangent by central difference over ±2 samples; if those lie in different frames the
            // previous tangent is reused, or +z at the start.
            int ia=Math.max(0,i-2), ib=Math.min(n-1,i+2);
            double[] a=pts[ia], b=pts[ib];
            boolean sl=(tr[ia]==tr[ib]);
            double[] Fd=sl?nrm(sub(b,a)):(ant!=null?ant:new double[]{0,0,1});
            // Applies to c the minimal rotation taking the previous tangent to this one; skipped
            // when their cross product is below 1e-7.
            if(ant!=null){
                double[] ax=cruz(ant,Fd); double sn=tam(ax);
                if(sn>1e-7){ double[] kk2=esc(ax,1/sn); double csn=clamp(dot(ant,Fd),-1,1);
                    double ang=Math.atan2(sn,csn); c=roda(c,kk2,Math.cos(ang),Math.sin(ang)); }
            }
            double[] al=alvoCostas(i);
            double[] aP=sub(al,esc(Fd,dot(al,Fd))); double lP=tam(aP);
            double passo=i>0?(cum[i]-cum[i-1]):1;
            // Nudges c toward the target's part perpendicular to the tangent with weight 0.05 per
            // unit of step, capped at 0.4: 0.15 for a 3-unit step, 0 at the frame jump.
            if(lP>0.15) c=nrm(add(c,esc(aP,Math.min(0.4,0.05*passo)/lP)));
            c=nrm(sub(c,esc(Fd,dot(c,Fd))));
            COST[i]=c; ant=Fd;
        }
    }

    // caminho amostrado: pontos, marca de trecho relativo ao rei, comprimento acumulado e costas
    final double[][] pts, COST; final byte[] tr; final double[] cum;
    public final double baixo,voo,voo_fim,arrasto_fim,solta,enrola,enrola_fim,empina_fim,ruge_fim,bote_fim;
    public final double s_m,s_b,s_r,s_c0,s_c1,s_e1,s_u1,s_p,L_coil;

    /**
     * Zero at ENROLA, then linear; at the default PINO it adds (0, 10.051, 7.866).
     */
    double[] subidaLenta(double t){return new double[]{0,1.15*(t-T.ENROLA),0.90*(t-T.ENROLA)};}
    /**
     * Segments 0 to 2 are in scene coordinates, 3 to 7 relative to the rei; each segment's u=0
     * point equals the previous segment's end.
     */
    double[] trecho(int x,double u){switch(x){
        case 0:return add(sub(MULTIDAO,esc(aprox,18.0+corpo+40)),esc(aprox,(corpo+40)*u));
        // The sin² bulge is 0 at both ends and 12 along lado at u=0.5, so the joins stay intact.
        case 1:{double s=Math.sin(Math.PI*u);return add(lerp3(sub(MULTIDAO,esc(aprox,18.0)),Pb,u),esc(lado,12*(s*s)));}
        case 2:return add(Pb,esc(dArrasto,D_ARRASTO*u));
        case 3:return bezier(Q5,add(Q5,new double[]{44,0,20}),sub(q0,esc(dq0,62)),q0,u);
        // Helix of radius R_COIL around the line x=0, z=EIXO_Z, rising from COIL_Y0 to COIL_Y1.
        case 4:{double a=7.853981633974483*u;return new double[]{R_COIL*Math.cos(a),mix(COIL_Y0,COIL_Y1,u),EIXO_Z+R_COIL*Math.sin(a)};}
        case 5:return bezier(e6,add(e6,new double[]{-40,30,6}),sub(rRuge,esc(dRuge,62)),rRuge,u);
        case 6:return lerp3(rRuge,r2,u);
        default:return bezier(r2,add(add(r2,esc(dRuge,26)),new double[]{66,-14,0}),add(sub(PINO_REL,esc(dPino,58)),new double[]{60,2,0}),PINO_REL,u);
    }}
    /** Alvo local das costas em cada ponto do caminho. */
    double[] alvoCostas(int i){
        double s=cum[i]; double[] P=pts[i];
        // In the coil, widened by 20 before and 10 after, the back points outward from the coil
        // axis with a fixed upward part.
        if(s>=s_c0-20&&s<=s_c1+10) return nrm(new double[]{P[0],7.875,P[2]-EIXO_Z});
        if(s>s_u1) return nrm(new double[]{0,1,-0.5});
        return new double[]{0,1,0};
    }
    /** Distancia arrastada a partir de MORDE (0..D_ARRASTO). */
    double sArr(double t){ if(t<=T.MORDE)return 0;
        // Creeps linearly to 4.2, then adds 62.8 with s2, reaching 67 = D_ARRASTO at SOLTA without
        // a jump.
        if(t<T.ARRASTA)return 4.2*(t-T.MORDE)/(T.ARRASTA-T.MORDE);
        if(t<T.SOLTA)return 4.2+62.8*s2((t-T.ARRASTA)/(T.SOLTA-T.ARRASTA)); return D_ARRASTO; }
    /** Posicao do rei no instante t. */
    public double[] rei(double t){
        // lerp3 with k=0 returns a new copy of REI_0, so callers may modify the result.
        if(t<=T.ROMPE) return lerp3(REI_0,REI_0,0);
        if(t<=T.MORDE) return lerp3(REI_0,REI_31,ss((t-T.ROMPE)/(T.MORDE-T.ROMPE)));
        if(t<=T.SOLTA) return add(REI_31,esc(dArrasto,sArr(t)*D_REI/D_ARRASTO));
        // Exponential settle (0.35 s), normalized by u0 so it runs from K_rel at SOLTA to exactly
        // K_34 at ENROLA.
        if(t<=T.ENROLA){ double u=Math.exp(-(t-T.SOLTA)/0.35), u0=Math.exp(-(T.ENROLA-T.SOLTA)/0.35);
            return add(K_rel,esc(dArrasto,INERCIA*(1-u)/(1-u0)));}
        if(t<=T.PINO)  return add(K_34,subidaLenta(t));
        if(t<T.CRAVA){ double u=(t-T.PINO)/(T.CRAVA-T.PINO); return lerp3(K_pino,REI_FIM,Math.pow(u,1.75)); }
        return REI_FIM.clone();
    }
    /** Fracao 0..1 da volta enrolada: avanca um passo por aperto, rapido no inicio de cada passo. */
    public double passoCoil(double t){
        // n counts beats reached, assuming ascending order.
        int n=0; for(int i=0;i<12;i++) if(t>=apertos[i]) n=i+1;
        if(n==0) return 0;
        double t0=apertos[n-1], t1=n<12?apertos[n]:t0+BEAT, u=(t-t0)/(t1-t0);
        // The step fraction is 0.35u plus an ease-out worth 0.65 that completes at u=0.55; at
        // u=0.55 of the first step, (0.1925+0.65)/12 ≈ 0.070. After the last step u passes 1, so
        // the result can exceed 1.
        return (n-1+(0.35*u+0.65*(1-Math.pow(1-clamp(u/0.55,0,1),3))))/12;
    }
    /** Posicao da cabeca no caminho no instante t. */
    public double sCabeca(double t){
        // Holds at s_m−6, easing to s_m over the 0.3 s before ROMPE.
        if(t<T.ROMPE) return s_m-6+6*ss((t-(T.ROMPE-0.3))/0.3);
        if(t<T.MORDE) return s_m+(s_b-s_m)*Math.pow((t-T.ROMPE)/(T.MORDE-T.ROMPE),1.45);
        // Reaches s_b+67 = s_r at SOLTA, since segment 2 is a straight line of length D_ARRASTO.
        if(t<=T.SOLTA) return s_b+sArr(t);
        if(t<T.ENROLA) return s_r+(s_c0-s_r)*(1-Math.pow(1-(t-T.SOLTA)/(T.ENROLA-T.SOLTA),1.5));
        if(t<T.GRITO)  return s_c0+L_coil*Math.min(passoCoil(t),1);
        // Starts at 11/12 of the coil: with the defaults the last aperto equals GRITO, so
        // passoCoil is at 11/12 when this branch takes over.
        if(t<T.RUGE)   return s_c0+L_coil*11.0/12.0+(s_e1-(s_c0+L_coil*11.0/12.0))*s2(clamp((t-T.GRITO)/(T.RUGE-T.GRITO),0,1));
        if(t<T.BOTE)   return s_e1+(s_u1-s_e1)*ss((t-T.RUGE)/(T.BOTE-T.RUGE));
        if(t<T.PINO)   return s_u1+(s_p-s_u1)*Math.pow(ss((t-T.BOTE)/(T.PINO-T.BOTE)),1.25);
        return s_p;
    }
    int idx(double s){
        // Returns the last index with cum ≤ s, clamped to 0..length−2 so i+1 is valid; at the
        // duplicated cum entries it takes the later one.
        if(s<=0)return 0; int n=cum.length-1; if(s>=cum[n])return n-1;
        int a=0,b=n; while(b-a>1){int m=(a+b)>>1;if(cum[m]<=s)a=m;else b=m;} return a;
    }
    /** pulso do aperto mais recente: sobe em 0.05 s e decai exponencialmente */
    public double apertoQ(double t){
        // Strongest pulse over all beats: a linear rise over the 0.05 s before a beat, then
        // e^(−x/0.17), about 0.37 at 0.17 s after.
        double q=0; for(double tk:apertos){double x=t-tk; if(x>=-0.05) q=Math.max(q,x<0?(x+0.05)/0.05:Math.exp(-x/0.17));}
        return q;
    }
    /** ponto do caminho em s; nos trechos relativos soma a posicao do rei K e aperta a volta */
    public double[] ponto(double s,double t,double[] K){
        // Outside the path u clamps, so the first or last point is held.
        int i=idx(s); double d=cum[i+1]-cum[i];
        double u=d>1e-9?clamp((s-cum[i])/d,0,1):0;
        double[] a=pts[i],b=pts[i+1]; double[] p=lerp3(a,b,u);
        if(tr[i+1]==1){
            if(s>=s_c0&&s<=s_c1){
                // Squeezes x and z toward the coil axis, keeping y: up to 8.5% over 5.8 s after
                // ENROLA plus 15% at a beat peak, a factor of 0.765 at most.
                double q=apertoQ(t), aperto=1-0.085*Math.min(1,(t-T.ENROLA)/5.8)-0.15*q;
                p=new double[]{p[0]*aperto,p[1],EIXO_Z+(p[2]-EIXO_Z)*aperto};
            }
            return new double[]{p[0]+K[0],p[1]+K[1],p[2]+K[2]};
        }
        return p;
    }
    /** FRENTE-COSTAS: bi-normal transportada ao longo do caminho. */
    public double[] costas(double s){
        int i=idx(s); double d=cum[i+1]-cum[i];
        double u=d>1e-9?clamp((s-cum[i])/d,0,1):0;
        return nrm(lerp3(COST[i],COST[i+1],u));
    }

    // espinha amostrada da cabeca para tras, de PASSO em PASSO no caminho
    public static final class Espinha { public double[] P,L; public int n; public double sh,t; public double[] K; }
    /**
     * Covers corpo plus 30 at PASSO spacing: ceil(382.734375/3)+2 = 130 with the defaults.
     */
    public int amostras(){ return (int)Math.ceil((corpo+30)/PASSO)+2; }
    public Espinha espinha(double t){ return espinha(t,null); }
    public Espinha espinha(double t, Espinha saida){
        final double[] K=rei(t); final double sh=sCabeca(t); final int n=amostras();
        // Arrays in saida are reused and overwritten when large enough; otherwise new ones are
        // made.
        Espinha E=saida; if(E==null||E.P==null||E.P.length<n*3){ E=(E==null?new Espinha():E); E.P=new double[n*3]; E.L=new double[n]; }
        double lAc=0, px=0,py=0,pz=0; int m=0;
        for(int j=0;j<n;j++){
            double s=sh-j*PASSO;
            double[] p=ponto(s,t,K);
            // L is true 3D distance from the head, which departs from j*PASSO where the coil is
            // squeezed or the path crosses frames.
            if(j>0){ double dx=p[0]-px,dy=p[1]-py,dz=p[2]-pz; lAc+=Math.sqrt(dx*dx+dy*dy+dz*dz); }
            px=p[0];py=p[1];pz=p[2];
            E.P[j*3]=p[0]; E.P[j*3+1]=p[1]; E.P[j*3+2]=p[2]; E.L[j]=lAc; m=j+1;
        }
        // E.K keeps the rei position so cabeca evaluates the path with the same K.
        E.n=m; E.sh=sh; E.t=t; E.K=K; return E;
    }

    /** ponto a distancia d ao longo da espinha, interpolado entre amostras */
    public static double[] naEspinha(Espinha E,double d,double[] out){
        // Needs n ≥ 2; beyond either end u is not clamped, so the end pair is extrapolated.
        double[] L=E.L; int n=E.n, a=0,b=n-1;
        if(d<=0){a=0;b=1;} else if(d>=L[n-1]){a=n-2;b=n-1;}
        else{ while(b-a>1){int m=(a+b)>>1;if(L[m]<=d)a=m;else b=m;} }
        double dl=L[b]-L[a]; double u=dl>1e-9?(d-L[a])/dl:0; double[] P=E.P;
        if(out==null)out=new double[3];
        out[0]=P[a*3]+(P[b*3]-P[a*3])*u; out[1]=P[a*3+1]+(P[b*3+1]-P[a*3+1])*u; out[2]=P[a*3+2]+(P[b*3+2]-P[a*3+2])*u;
        return out;
    }
    /** posicao no caminho de um ponto a distancia d da cabeca ao longo dessa espinha */
    public static double sDe(Espinha E,double d){ return E.sh-clamp(d,0,E.L[E.n-1])*(PASSO*(E.n-1)/Math.max(1e-6,E.L[E.n-1]));
    }
    /** quadro local: P posicao, F frente, C costas, R direita */
    public static final class Quadro{ public final double[]P=new double[3],F=new double[3],C=new double[3],R=new double[3]; }
    // buffers de trabalho de quadro()
    private final double[] qa=new double[3], qb=new double[3];
    public Quadro quadro(Espinha E,double d){ return quadro(E,d,new Quadro()); }
    /** versao sem alocar: reusa o Quadro fornecido e os buffers qa/qb, portanto nao e thread-safe. */
    public Quadro quadro(Espinha E,double d,Quadro q){
        naEspinha(E,d,q.P);
        naEspinha(E,d-7,qa); naEspinha(E,d+7,qb);
        // F points from the sample 7 farther back toward the one 7 nearer the head; C is made
        // perpendicular to F and R = F×C.
        double[] F=nrm(sub(qa,qb)); double[] C=costas(sDe(E,d)); C=nrm(sub(C,esc(F,dot(C,F))));
        double[] R=cruz(F,C);
        System.arraycopy(F,0,q.F,0,3); System.arraycopy(C,0,q.C,0,3); System.arraycopy(R,0,q.R,0,3);
        return q;
    }
    /** escala da secao (0..1): 1 = corpo cheio. */
    public double escalaSecao(Espinha E,double d){
        // After CRAVA, d below comido−4 gets 0 and d above comido+10 keeps the full scale.
        double s=sDe(E,d), t=E.t;
        double g=ss((s-(s_m-22))/22.0);                  // volume cresce a partir de s_m-22
        if(t>=T.CRAVA) g*=ss((d-comido(t)+4)/14.0);      // some a parte ja engolida
        return g;
    }
    /** comprimento do corpo ja engolido no instante t */
    public double comido(double t){
        // Linear from 0 at CRAVA to corpo at SOME−0.2, 1.5 s later with the defaults, and keeps
        // growing after.
        return t<T.CRAVA?0:(t-T.CRAVA)*corpo/(T.SOME-T.CRAVA-0.2);
    }

    public static final class Cabeca { public final double[] P=new double[3],F=new double[3],C=new double[3],R=new double[3]; public double boca, rugido; }
    /** pose da cabeca; com E nulo calcula a espinha do instante t. */
    public Cabeca cabeca(double t, Espinha E){
        if(E==null) E=espinha(t);
        double s=E.sh;                    // estaca da cabeca
        double ePasso=8.0;
        double[] a=ponto(s+ePasso,t,E.K), b=ponto(s-ePasso,t,E.K);
        // alem do fim do caminho usa so o lado de tras
        boolean conj=(s+ePasso>s_p);
        double[] Fd=conj?nrm(sub(ponto(s,t,E.K),b)):nrm(sub(a,b));
        // Blend weight toward dRuge rises over the 0.3 s before RUGE and falls from BOTE−0.06 to
        // BOTE+0.06.
        if(t>T.RUGE-0.3&&t<T.BOTE+0.06){ double w=ss((t-(T.RUGE-0.3))/0.3)*(1-ss((t-(T.BOTE-0.06))/0.12)); Fd=nrm(lerp3(Fd,dRuge,w)); }
        if(t>=T.PINO) Fd=dPino.clone();
        else if(t>T.PINO-0.16) Fd=nrm(lerp3(Fd,dPino,ss((t-(T.PINO-0.16))/0.16)));
        // costas do caminho, ortogonalizadas contra F
        double[] C=costas(s); C=nrm(sub(C,esc(Fd,dot(C,Fd))));
        // Allocates a new Cabeca each call; its position is the spine's first sample.
        Cabeca c=new Cabeca();
        c.P[0]=E.P[0];c.P[1]=E.P[1];c.P[2]=E.P[2];
        System.arraycopy(Fd,0,c.F,0,3); System.arraycopy(C,0,c.C,0,3);
        System.arraycopy(cruz(Fd,C),0,c.R,0,3);
        c.boca=boca(t); c.rugido=rugido(t);
        return c;
    }
    /** abertura da mandibula 0..1 */
    public double boca(double t){
        // The phase branches only raise the opening above the roar value.
        double r=rugido(t);
        double b=r;
        if(t<T.MORDE) b=Math.max(b,0.9*ss((t-(T.ROMPE-0.1))/0.28));
        else if(t<T.SOLTA) b=Math.max(b,mix(0.9,0.42,ss((t-T.MORDE)/0.12)));
        else if(t<T.ENROLA) b=Math.max(b,mix(0.42,0.18,ss((t-T.SOLTA)/0.5)));
        else if(t<T.GRITO) b=Math.max(b,0.14+0.22*apertoQ(t));
        // Opens from 0.62 to 0.92 across the strike, then closes to 0.4 within 0.1 s after PINO.
        if(t>=T.BOTE-0.05&&t<T.PINO) b=Math.max(b,0.62+0.30*ss((t-T.BOTE)/(T.PINO-T.BOTE)));
        else if(t>=T.PINO) b=Math.max(b,mix(0.92,0.4,ss((t-T.PINO)/0.1)));
        return clamp(b,0,1);
    }
    /** intensidade do rugido 0..1, entre RUGE e BOTE */
    public double rugido(double t){
        // Rises over 0.45 s before RUGE, holds 1, falls to 0.6 by BOTE, then drops to 0.
        if(t<T.RUGE-0.45) return 0;
        if(t<T.RUGE) return ss((t-(T.RUGE-0.45))/0.45);
        if(t<T.BOTE-0.2) return 1;
        if(t<T.BOTE) return mix(1,0.6,ss((t-(T.BOTE-0.2))/0.2)); return 0;
    }
    /** peito do rei */
    public double[] reiPeito(double t,double[] K){ if(K==null)K=rei(t); return new double[]{K[0], K[1]+PEITO_PX[1]*REI_ESC, K[2]+PEITO_PX[2]*REI_ESC}; }
    /** cara do rei */
    public double[] reiCara(double t,double[] K){ if(K==null)K=rei(t); return new double[]{K[0], K[1]+56, K[2]-7}; }
    /** base da coroa do rei */
    public double[] reiCoroa(double t,double[] K){ if(K==null)K=rei(t); return new double[]{K[0], K[1]+76, K[2]-3}; }
    /** eixo do rei, deslocado em Z */
    public double[] eixoRei(double t,double[] K){ if(K==null)K=rei(t); return new double[]{K[0], K[1], K[2]+3}; }

    /**
     * Equals s_p, the arc length at the last sample.
     */
    public double comprimentoCaminho(){ return cum[cum.length-1]; }
    public int pontosCaminho(){ return cum.length; }
}
