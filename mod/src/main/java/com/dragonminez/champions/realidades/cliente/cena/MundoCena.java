/*
 * Draws the spatial part of scripted effects for one frame. desenhar walks the Roteiro's effect
 * list and keeps each entry whose window from t to t+dur contains the scene time. It resolves that
 * entry's anchor through Palco into sa and dispatches on the effect name to one of six routines.
 * Each routine turns elapsed time into fade and progress factors, fills the shared point buffer P
 * with polylines, and hands them to PincelFx with the mutable width and alpha providers LAR and
 * ALF. Because P, LAR, ALF and the color caches are instance fields, calls on one instance have to
 * be sequential.
 */
package com.dragonminez.champions.realidades.cliente.cena;

import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;

/** Renderiza a parte ESPACIAL dos efeitos (FX do roteiro) acompanhando o personagem. */
public final class MundoCena {

    /**
     * Bounds the points in a single stroke; the largest stroke built here has 48 points (the
     * portal border), so every loop stays inside P.
     */
    static final int MAXP = 72;
    /**
     * Scratch polyline shared by every stroke. Each routine overwrites rows 0..n-1 and passes n,
     * so the content is only valid until the next stroke is built.
     */
    private final double[][] P = new double[MAXP][3];
    /**
     * Receives the resolved anchor and is passed to the routines as pos: indices 0..2 are used as
     * a position, and pos[3] is handed to Palco.frenteX/frenteZ.
     */
    private final double[] sa = new double[4]; // saída posição
    private final double[] tn = new double[4]; // temporário
    /**
     * Reused providers. Each call site sets v right before drawing, and for ALF also n and
     * envelope. Anything not reset carries over from the previous stroke.
     */
    private final Largura LAR = new Largura();
    private final Alfa ALF = new Alfa();

    /**
     * Constant width: the same v for every point index.
     */
    static final class Largura implements PincelFx.F { double v; @Override public double em(int i){return v;} }
    static final class Alfa implements PincelFx.F {
        double v; int n; boolean envelope;
        /**
         * With envelope on, alpha rises and falls along the stroke. For n=7 and v=1, points 0, 3
         * and 6 get 0, 1 and about 0, so the stroke ends fade out. With n of 1 or less, v is
         * returned unchanged.
         */
        @Override public double em(int i){ return envelope && n>1 ? v*Math.sin(Math.PI*i/(n-1.0)) : v; }
    }

    // paleta em RGB linear
    static final double[] ORQ=lin(0xE07CFF), ORQ_CLARA=lin(0xF2C2FF);
    static final double[] VIOLETA=lin(0x8E44FF), MENTA=lin(0xB8FFF2), ANJO=lin(0xC9E6FF), BRANCO=lin(0xFFFFFF);
    static final double[] ROSA_MAJIN=lin(0xC97FA6), ROSA_ESCURO=lin(0x6E3A55);
    static final double[] PRETO=lin(0x05030A);

    /**
     * A color equal to the value ORQ is built from means "default" and returns the caller's
     * fallback. Any other color is converted anew, which allocates an array.
     */
    static double[] cor(int rgb, double[] fb){ return rgb==0xE07CFF ? fb : lin(rgb); }
    /** Mesma cor, mais clara (adiciona 55% do espaço até branco). */
    static double[] clara(int rgb, double[] fb){
        if(rgb==0xE07CFF) return fb;
        int r=(rgb>>16)&0xff,g=(rgb>>8)&0xff,b=rgb&0xff;
        // Integer division truncates: a channel of 100 becomes 100 + 155*55/100 = 185.
        r+=(255-r)*55/100; g+=(255-g)*55/100; b+=(255-b)*55/100;
        return lin((r<<16)|(g<<8)|b);
    }
    /**
     * Each 8-bit channel is normalized and raised to 2.2; a channel of 128 gives about 0.502, then
     * about 0.22.
     */
    static double[] lin(int rgb){ return new double[]{Math.pow(((rgb>>16)&0xff)/255.0,2.2),
            Math.pow(((rgb>>8)&0xff)/255.0,2.2), Math.pow((rgb&0xff)/255.0,2.2)}; }

    /** Desenha TODOS os FX do roteiro em {@code tempoCena}, ancorados no personagem. */
    public void desenhar(PincelFx pincel, Roteiro roteiro, Palco palco, double tempoCena) {
        if (roteiro == null) return;
        int n = roteiro.fx.size();
        for (int i = 0; i < n; i++) {
            Roteiro.Fx fx = roteiro.fx.get(i);
            // The break requires roteiro.fx to be ordered by start time: once one entry starts
            // after tempoCena, all later entries are treated as not started either.
            if (fx.t() > tempoCena) break;
            double el = tempoCena - fx.t();
            // Finished effects are skipped without stopping the loop, because a later entry can
            // still be active.
            if (el > fx.dur()) continue;
            // Entries whose anchor Palco does not resolve are skipped; otherwise sa is handed to
            // the routine as pos.
            if (!Palco.resolver(palco, fx.onde(), tn, sa)) continue;
            // escala do personagem: redimensiona o FX do alvo
            double esc = fx.onde().nome().endsWith("~") ? palco.escala(fx.onde().nome()) : 1.0;
            // esc stays 1.0 unless the anchor name ends in "~". Each routine receives it as REFt
            // and scales radii and widths with it. Names without a case reach the empty default
            // and draw nothing.
            switch (fx.nome()) {
                case "anel" -> anel(pincel, sa, fx, el, tempoCena, esc);
                case "luz_anjo" -> luzAnjo(pincel, sa, fx, el, esc);
                case "portal" -> portal(pincel, sa, fx, el, tempoCena, esc);
                case "gosma" -> gosma(pincel, sa, fx, el, esc);
                case "marca" -> marca(pincel, sa, fx, el, esc);
                case "eco" -> eco(pincel, sa, fx, el, tempoCena, esc);
                default -> { }
            }
        }
    }

    // ===================== ANEL (círculo mágico giratório) =====================
    void anel(PincelFx pincel, double[] pos, Roteiro.Fx fx, double el, double T, double REFt) {
        // Flooring at 0.1 s keeps el/dur away from a division by zero.
        double dur = Math.max(0.1, fx.dur());
        boolean fecha = fx.forca()<0;                    // −força = anel que fecha em vez de abrir
        double p  = fecha ? 1-Curva.c01(el/dur) : Curva.c01(el/dur);   // progresso da abertura
        double fIn  = fecha ? 1 : Curva.ss(0,0.35,el);
        // A closing ring fades while 1-el/dur passes through Curva.ss(0,0.35,...), which is its
        // last 35% of duration. An opening ring fades only in its last 0.25 s.
        double fOut = fecha ? Curva.ss(0,0.35,1-el/dur) : 1-Curva.ss(dur-0.25,dur,el);
        // While closing, p runs from 1 to 0, so the extra factor dims the ring from full opacity
        // to 35%.
        double op = fIn*fOut*(fecha?0.35+0.65*p:1);
        if (op<=0.002) return;
        // Only the magnitude of forca is used from here on. The sign just picks opening or
        // closing, while the size drives spin speed, particle count and arc count.
        double giro = Math.abs(fx.forca());
        // rotação: acelera enquanto abre; no fecho, é puxada e oscila
        double rot = fecha ? giro*(2.6*el*p + 0.4*Math.sin(el*23)*(1-p)*0.1)
                           : giro*(0.35*el + 2.6*Math.pow(p,2.6)*dur/3.6);
        double veu = giro*Curva.ss(0.62,0.96,p);          // intensidade do véu central no fim da abertura
        // A non-positive fx.raio selects the default 4.6; REFt scales either value.
        double raio = REFt*(fx.raio()<=0?4.6:fx.raio());
        // The two ring colors are cached in cor, ca and cb. They are recomputed only when fx.cor()
        // differs from the last ring drawn, so cor and clara do not allocate every frame.
        if (fx.cor()!=cor){ cor=fx.cor(); ca=cor(cor,ORQ); cb=clara(cor,ORQ_CLARA); }

        // (rx, rz) is the facing direction turned a quarter turn in the horizontal plane. Points
        // take cos(a) along it and sin(a) vertically, so the ring stands upright, facing the
        // character's front.
        double rx=-Palco.frenteZ(pos[3]), rz=Palco.frenteX(pos[3]);
        // gro compares the radius with the default, so widths follow ring size but never drop
        // below the Math.max floors. For example, raio 2.3 gives gro 0.5 and a glow width of
        // max(0.16, 0.15) = 0.16.
        double gro=raio/4.6;
        // feixe com folga nas juntas: não fecha em anel sólido
        banda(pincel,pos,rx,rz,raio,12,0.18,rot ,op,ca,cb,Math.max(0.16,0.30*gro),Math.max(0.028,0.048*gro));
        // hélice interna girando no sentido inverso
        banda(pincel,pos,rx,rz,raio*0.77,8,0.24,-rot*1.35,op, fx.cor()==0xE07CFF?VIOLETA:ca,cb,Math.max(0.13,0.24*gro),Math.max(0.022,0.04*gro));
        // RUNAS: estrelas no meio de cada feixe (cintilam por fase)
        for (int i=0;i<12;i++){
            // Half-step angles put each rune at the middle of one of the 12 beams drawn by the
            // first banda call.
            double a=rot+(i+0.5)*Math.PI*2/12, x=pos[0]+Math.cos(a)*rx*raio, y=pos[1]+Math.sin(a)*raio, z=pos[2]+Math.cos(a)*rz*raio;
            double fl=0.55+0.45*Math.sin(T*7+i*1.7);
            pincel.estrela(x,y,z,0.42,0.42,T*1.5+i,ORQ_CLARA[0],ORQ_CLARA[1],ORQ_CLARA[2],0.55*op*fl);
        }
        // partículas girando em volta do anel
        int nA=(int)Math.round(10+34*Math.pow(p,1.4)*giro);
        for (int i=0;i<nA;i++){
            // u is the fractional part of a time ramp whose speed depends on the per-particle
            // hash. Each particle therefore drifts out to 1.35 raio, fading with 1-u, and then
            // restarts.
            double isp=Curva.hash(i,3,77), u=(T*(1.2+isp)+isp*7)%1.0;
            double ang=Curva.hash(i,4,77)*Math.PI*2+rot;
            double ur=raio*(1+u*0.35), uo=ang+u*0.9*(0.5+p);
            double ox=Math.cos(uo)*rx*ur, oz=Math.cos(uo)*rz*ur;
            pincel.ponto(pos[0]+ox,pos[1]+Math.sin(uo)*ur,pos[2]+oz,ORQ_CLARA[0],ORQ_CLARA[1],ORQ_CLARA[2],op*(1-u)*(0.45+0.55*p),0.07+0.05*(1-u));
        }
        // ARCOS: relâmpagos de fora da borda até o anel
        int passo=(int)Math.floor(T/0.07);
        int nArc=(int)Math.round(2+4*p*giro);
        for (int k=0;k<nArc;k++){
            // The skip threshold rises with p, so more arcs light up as the ring opens.
            if(Curva.hash(passo,k,91)>0.55+0.4*p) continue;          // acendem em rajadas esparsas
            double a=Curva.hash(passo,k+10,91)*Math.PI*2;
            int n=7;
            for (int i=0;i<n;i++){
                double u=i/(n-1.0), rr=Curva.mix(raio*1.62,raio*1.02,u);   // de fora → borda
                // End points get zero jitter, so each arc starts and ends on its radial line;
                // interior points wobble in angle and height.
                double j=(i==0||i==n-1)?0:(Curva.hash(passo*13+k,i,92)-0.5)*0.5;
                double aa=a+j*0.12;
                P[i][0]=pos[0]+Math.cos(aa)*rx*rr; P[i][1]=pos[1]+Math.sin(aa)*rr+j*0.2; P[i][2]=pos[2]+Math.cos(aa)*rz*rr;
            }
            LAR.v=0.09; ALF.v=0.55*op; ALF.n=n; ALF.envelope=true;
            pincel.glow(P,n,LAR,ALF, ORQ[0],ORQ[1],ORQ[2],false);
            // Only v changes for the core pass; n=7 and the envelope carry over from the glow
            // setup above.
            LAR.v=0.020; ALF.v=0.9*op; pincel.nucleo(P,n,LAR,ALF, ORQ_CLARA[0]*2.2,ORQ_CLARA[1]*2.2,ORQ_CLARA[2]*2.2,false,false);
        }

        // ---- CENTRO: véu escuro de fundo + espiral e brilho na frente ----
        if(veu>0.01){
            // The veil grows with veu, through Curva.SAI, up to 0.7 of the ring radius.
            double rv=raio*0.70*Curva.SAI.em(veu);
            pincel.spriteVeu(pos[0],pos[1],pos[2],rv*2.1,rv*2.1, PRETO[0],PRETO[1],PRETO[2],0.55*veu*op); // véu escuro de fundo
            // Six arms spaced 60 degrees apart turn at 0.6 of the ring rotation. Each 18-point arm
            // winds 2.4 rad inward to 8% of rv.
            for(int i=0;i<6;i++){                           // braços espirais de luz
                int n=18; double ang0=i*Math.PI/3+rot*0.6;
                for(int k=0;k<n;k++){ double u=k/(n-1.0), rr=rv*(1-u*0.92), ar=ang0+u*2.4;
                    P[k][0]=pos[0]+Math.cos(ar)*rx*rr; P[k][1]=pos[1]+Math.sin(ar)*rr; P[k][2]=pos[2]+Math.cos(ar)*rz*rr; }
                LAR.v=0.05; ALF.v=0.45*veu*op; ALF.n=n; ALF.envelope=true; pincel.glow(P,n,LAR,ALF,ORQ[0],ORQ[1],ORQ[2],false);
            }

            pincel.sprite(pos[0],pos[1],pos[2],rv*1.4,rv*1.4,0, ORQ[0],ORQ[1],ORQ[2],0.5*veu*op);             // miolo
            pincel.estrela(pos[0],pos[1],pos[2],rv*0.9,rv*0.9,T*0.8, BRANCO[0],BRANCO[1],BRANCO[2],0.6*veu*op); // cerne branco
        }
        // The halo is drawn whenever the ring is visible, rising from 0.16 to 0.40 of op as p goes
        // from 0 to 1.
        pincel.sprite(pos[0],pos[1],pos[2],raio*3.4,raio*3.4,0, ca[0],ca[1],ca[2],(0.16+0.24*p)*op);  // auréola
    }
    /**
     * anel's color cache starts at the default, so a default-colored ring needs no conversion.
     */
    private int cor = 0xE07CFF;
    private double[] ca = ORQ, cb = ORQ_CLARA;
    // um enxame de feixes com folga angular — não fecha na junta
    private void banda(PincelFx pincel,double[] pos,double rx,double rz,double raio,int n,double folga,
                       double rot,double op,double[] cA,double[] cB,double wCor,double wMiolo){
        // Every beam is sampled at 10 points, overwriting P rows 0..9 each time.
        final int f=10;
        double seg=Math.PI*2/n;
        for(int i=0;i<n;i++){
            // folga is the fraction of each segment left empty, split between both ends. With n=12
            // and folga 0.18, a segment is 30 degrees, the gap is 5.4 degrees, and each beam spans
            // 24.6 degrees.
            double a0=rot+i*seg+seg*folga*0.5, a1=rot+(i+1)*seg-seg*folga*0.5;
            for(int k=0;k<f;k++){
                double ang=Curva.mix(a0,a1,k/(f-1.0));
                P[k][0]=pos[0]+Math.cos(ang)*rx*raio; P[k][1]=pos[1]+Math.sin(ang)*raio; P[k][2]=pos[2]+Math.cos(ang)*rz*raio;
            }
            // Each beam gets three passes from wide to narrow: a dimmed veil at 0.7 of the glow
            // width, the glow, then a core in cB brightened 2.4 times. ALF.n is set once because
            // every pass uses f points.
            LAR.v=wCor*0.7; ALF.v=0.50*op; ALF.n=f; ALF.envelope=false;
            pincel.veu(P,f,LAR,ALF, cA[0]*0.55,cA[1]*0.55,cA[2]*0.55);
            LAR.v=wCor; ALF.v=0.70*op; pincel.glow(P,f,LAR,ALF, cA[0],cA[1],cA[2],false);
            LAR.v=wMiolo; ALF.v=0.95*op; pincel.nucleo(P,f,LAR,ALF, cB[0]*2.4,cB[1]*2.4,cB[2]*2.4,false,true);
        }
    }

    // ===================== LUZ DO ANJO (coluna de luz + círculo + raios) =====================
    void luzAnjo(PincelFx pincel, double[] pos, Roteiro.Fx fx, double el, double REFt) {
        double dur = Math.max(0.1, fx.dur());
        // forca multiplies opacity directly here, so a zero or negative force ends the call at the
        // early return.
        double op = Curva.ss(0,0.4,el)*(1-Curva.ss(dur-0.6,dur,el))*fx.forca();
        if (op<=0.003) return;
        double raio = REFt*(fx.raio()<=0?1.4:fx.raio());
        double apo = 7.5*REFt;
        // 1) COLUNA: sprites de luz empilhados, mais fracos no alto
        for (int i=0;i<9;i++){
            double y=pos[1]+0.4+i*apo/9;
            // Alpha drops 0.018 per level, from 0.22 at the bottom to 0.076 at the ninth sprite.
            pincel.sprite(pos[0],y,pos[2],raio*2.2,raio*2.6,0, ANJO[0],ANJO[1],ANJO[2],op*(0.22-0.018*i));
        }
        // 2) CÍRCULO DE LUZ no chão cresce até o raio
        int n=40; double rr=raio*(0.6+0.9*Curva.SAI.em(Curva.c01(el/1.2)));
        // Dividing by n-1 lands the last point on the first, closing the 40-point loop just above
        // the anchor height.
        for(int i=0;i<n;i++){ double a=i*Math.PI*2/(n-1); P[i][0]=pos[0]+Math.cos(a)*rr; P[i][1]=pos[1]+0.06; P[i][2]=pos[2]+Math.sin(a)*rr; }
        LAR.v=0.16; ALF.v=0.55*op; ALF.n=n; ALF.envelope=false;
        pincel.glow(P,n,LAR,ALF, ANJO[0],ANJO[1],ANJO[2],true);
        LAR.v=0.025; ALF.v=0.80*op; pincel.nucleo(P,n,LAR,ALF, BRANCO[0]*2,BRANCO[1]*2,BRANCO[2]*2,true,false);
        // 3) 7 raios verticais girando devagar
        for(int b=0;b<7;b++){
            // Seven rays sit evenly at 0.55 raio and turn 0.35 rad per second of elapsed time.
            double ang=b*Math.PI*2/7+el*0.35, rb=raio*0.55;
            int m=6;
            for(int i=0;i<m;i++){ P[i][0]=pos[0]+Math.cos(ang)*rb; P[i][1]=pos[1]+0.1+i*apo/(m-1); P[i][2]=pos[2]+Math.sin(ang)*rb; }
            LAR.v=0.22*REFt; ALF.v=0.32*op; ALF.n=m; ALF.envelope=true;
            pincel.glow(P,m,LAR,ALF, ANJO[0],ANJO[1],ANJO[2],false);
            LAR.v=0.03*REFt; ALF.v=0.55*op; pincel.nucleo(P,m,LAR,ALF, BRANCO[0]*1.8,BRANCO[1]*1.8,BRANCO[2]*1.8,false,false);
        }
        // 4) pó de luz ascendente na coluna
        for(int i=0;i<28;i++){
            // u wraps from 1 back to 0, so each grain climbs the column height apo and restarts.
            // The sin(PI*u) alpha hides the jump.
            double u=(el*(0.35+0.3*Curva.hash(i,1,13))+Curva.hash(i,2,13))%1.0;
            double ang=Curva.hash(i,3,13)*Math.PI*2, rr2=raio*(0.3+0.7*Curva.hash(i,4,13));
            pincel.ponto(pos[0]+Math.cos(ang)*rr2, pos[1]+0.2+u*apo, pos[2]+Math.sin(ang)*rr2,
                         ANJO[0],ANJO[1],ANJO[2],op*0.8*Math.sin(Math.PI*u),0.06);
        }
    }

    // ===================== PORTAL (fenda vertical que abre em oval escuro + estilhaços) =====================
    void portal(PincelFx pincel, double[] pos, Roteiro.Fx fx, double el, double T, double REFt) {
        double dur = Math.max(0.1, fx.dur());
        // Both phases shrink for short effects: dur=2 gives 0.18 and 0.43, while dur=0.5 gives 0.1
        // and 0.175.
        double fOpen=Math.min(0.18,dur*0.2);
        double fClose=Math.min(0.43,dur*0.35);
        // The fade acts only at the end, over min(0.5, 0.35*dur); a non-positive force counts as
        // 1.
        double fade=(1-Curva.ss(dur-Math.min(0.5,dur*0.35),dur,el))*(fx.forca()<=0?1:fx.forca());
        if(fade<=0.003) return;
        double raio=REFt*(fx.raio()<=0?1.7:fx.raio());
        double vx=Palco.frenteX(pos[3]), vz=Palco.frenteZ(pos[3]);   // frente do personagem
        double rx=-vz, rz=vx;              // eixo HORIZONTAL do portal
        double H=raio*1.35;                // meia-altura da fenda (vertical)
        double c=pos[1]+H+0.1*REFt;        // centro do portal
        // kA drives the slit from el/fOpen. kF drives the oval, starts at 0.7*fOpen, spans fClose,
        // and already includes fade.
        double kA=Curva.SAI.em(Curva.c01(el/fOpen));
        double kF=Curva.SAI.em(Curva.c01((el-fOpen*0.7)/fClose))*fade;
        // Slot 0 holds the base color and slot 1 the lightened one. Both arrays belong to the corC
        // cache, so they stay valid only until that slot is asked for another color.
        double[] fenda=corC(fx.cor(),ORQ,0), zen=corC(fx.cor(),ORQ_CLARA,1);
        // 1) oval escuro + costuras brilhantes sendo sugadas para dentro
        if(kF>0.01){
            pincel.spriteVeu(pos[0],c,pos[2],raio*2.0*kF,H*2.1, PRETO[0],PRETO[1],PRETO[2],0.82*kF);
            pincel.spriteVeu(pos[0],c,pos[2],raio*1.3*kF,H*1.5, PRETO[0],PRETO[1],PRETO[2],0.60*kF);
            pincel.sprite(pos[0],c,pos[2],raio*2.6*Math.max(0.3,kF),H*2.4,0, fenda[0],fenda[1],fenda[2],0.3*fade); // auréola de borda
            for(int i=0;i<12;i++){                       // costuras brilhantes ao redor
                double u=(T*0.9+Curva.hash(i,1,31))%1.0;
                double ang=i*Math.PI*2/12+Curva.hash(i,2,31)*0.4;
                int n=6;
                // Seams slide inward toward the center as u grows, floored at 0.05 of the radius.
                for(int k=0;k<n;k++){ double rr=Math.max(0.05,(1-u)*(1-k*0.06))*0.92, a=ang+k*0.05;
                    P[k][0]=pos[0]+Math.cos(a)*rx*raio*kF*rr; P[k][1]=c+Math.sin(a)*H*rr; P[k][2]=pos[2]+Math.cos(a)*rz*raio*kF*rr; }
                LAR.v=0.035*REFt; ALF.v=0.38*kF*Math.sin(Math.PI*u); ALF.n=n; ALF.envelope=true;
                pincel.glow(P,n,LAR,ALF, fenda[0],fenda[1],fenda[2],false);
            }
        }
        // 2) FENDA em pé — cresce ao abrir e some conforme o oval se abre
        double ka=kA*(1-0.85*Curva.c01(kF))*fade;
        if(ka>0.01){
            int n=11;
            // Jitter is scaled by (1-kF), so the slit straightens as the oval opens; its end
            // points stay on the axis.
            for(int i=0;i<n;i++){ double v=(i/(n-1.0))*2-1, j=(i==0||i==n-1)?0:(Curva.hash(i,3,33)-0.5)*0.35*raio*(1-kF);
                P[i][0]=pos[0]+rx*j; P[i][1]=c+v*H*kA; P[i][2]=pos[2]+rz*j; }
            LAR.v=0.30*REFt; ALF.v=0.70*ka; ALF.n=n; ALF.envelope=true;
            pincel.glow(P,n,LAR,ALF, fenda[0],fenda[1],fenda[2],false);
            LAR.v=0.06*REFt; ALF.v=ka; pincel.nucleo(P,n,LAR,ALF, zen[0]*2.6,zen[1]*2.6,zen[2]*2.6,false,true);
        }
        // 3) clarão branco logo ao abrir
        double kR=kA*(1-Curva.c01((el-fOpen*0.5)/Math.max(0.1,fClose)))*fade;
        // The flash is tied to opening and dies out as (el-0.5*fOpen)/fClose grows.
        if(kR>0.01){
            pincel.estrela(pos[0],c,pos[2],raio*2.6,raio*2.6,0.3, BRANCO[0],BRANCO[1],BRANCO[2],0.85*kR);
            pincel.sprite(pos[0],c,pos[2],raio*3.6,H*3.2,0, zen[0],zen[1],zen[2],0.35*kR);
        }
        // 4) borda do oval, lascas radiais e elipse no chão
        if(kF>0.01){
            int n=48;
            for(int i=0;i<n;i++){
                // The tremor seed (int)(T*12) changes 12 times a second. Its amplitude of 0.09
                // shrinks to 0.054 at full kF.
                double a=i*Math.PI*2/(n-1), w=(Curva.hash(i,(int)(T*12),5)-0.5)*0.09*(1-kF*0.4); // tremor leve da borda
                P[i][0]=pos[0]+Math.cos(a)*rx*raio*kF*(1+w);
                P[i][1]=c+Math.sin(a)*H*(1+w);
                P[i][2]=pos[2]+Math.cos(a)*rz*raio*kF*(1+w);
            }
            LAR.v=0.24*REFt; ALF.v=0.60*kF; ALF.n=n; ALF.envelope=false;
            pincel.glow(P,n,LAR,ALF, fenda[0],fenda[1],fenda[2],true);
            LAR.v=0.040*REFt; ALF.v=0.95*kF; pincel.nucleo(P,n,LAR,ALF, zen[0]*2.4,zen[1]*2.4,zen[2]*2.4,true,false);
            // lascas curtas saindo da borda para fora
            for(int i=0;i<11;i++){
                double a=i*Math.PI*2/11+0.3+Curva.hash(i,9,6)*0.3;
                int n2=5;
                for(int k=0;k<n2;k++){ double rr=1+k*0.11*(0.7+Curva.hash(i,8,6)), e=(Curva.hash(i,k,6)-0.5)*0.2;
                    P[k][0]=pos[0]+Math.cos(a+e)*rx*raio*kF*rr; P[k][1]=c+Math.sin(a+e)*H*rr; P[k][2]=pos[2]+Math.cos(a+e)*rz*raio*kF*rr; }
                LAR.v=0.05*REFt; ALF.v=0.55*kF; ALF.n=n2; ALF.envelope=true;
                pincel.glow(P,n2,LAR,ALF, fenda[0],fenda[1],fenda[2],false);
                LAR.v=0.012*REFt; ALF.v=0.8*kF; pincel.nucleo(P,n2,LAR,ALF, zen[0]*2.0,zen[1]*2.0,zen[2]*2.0,false,false);
            }
            // elipse de luz no chão
            int m=32;
            for(int i=0;i<m;i++){ double a=i*Math.PI*2/(m-1);
                // The ground ellipse spans 1.15*raio*kF across and a fixed 0.45*raio along the
                // facing direction, just above the anchor height.
                P[i][0]=pos[0]+Math.cos(a)*rx*raio*1.15*kF+Math.sin(a)*vx*raio*0.45; P[i][1]=pos[1]+0.06;
                P[i][2]=pos[2]+Math.cos(a)*rz*raio*1.15*kF+Math.sin(a)*vz*raio*0.45; }
            LAR.v=0.30*REFt; ALF.v=0.28*kF; ALF.n=m; ALF.envelope=false;
            pincel.glow(P,m,LAR,ALF, fenda[0],fenda[1],fenda[2],true);
        }
        // 5) ESTILHAÇOS lançados para os lados quando o oval abre, caindo com gravidade
        double tq=el-fOpen*0.7;
        // Shards live for 1.3 s from tq=0, fading through fq.
        if(tq>0 && tq<1.3){
            double fq=1-Curva.c01(tq/1.3);
            for(int i=0;i<18;i++){
                // Even indices fly to one side along the facing direction, odd indices to the
                // other.
                double lado=i%2==0?1:-1;
                double sy=(Curva.hash(i,1,37)*2-1)*0.8;
                double fw=(2.0+2.6*Curva.hash(i,2,37))*lado;
                double sd=(Curva.hash(i,3,37)*2-1)*1.8;
                double up=1.0+1.8*Curva.hash(i,4,37);
                // kv approaches 1/2.2, about 0.45, so sideways travel eases to a stop; at tq=1 it
                // is 0.40. Gravity still pulls py down by 4.5*tq*tq.
                double kv=(1-Math.exp(-2.2*tq))/2.2;
                double px=pos[0]+(vx*fw+rx*sd)*kv*REFt;
                double pz=pos[2]+(vz*fw+rz*sd)*kv*REFt;
                double py=c+sy*H+up*kv*REFt-4.5*tq*tq;
                double rot=Curva.hash(i,5,37)*6+tq*(5+7*Curva.hash(i,6,37));
                estilha(pincel,px,py,pz,(0.12+0.16*Curva.hash(i,7,37))*REFt,rot,rx,rz,fenda,zen,fq*fade);
            }
        }
        // Dust appears only once the oval is past 5% open.
        if(kF>0.05){
            // 6) poeira subindo da borda do oval
            for(int i=0;i<18;i++){
                double u=(T*(0.7+0.5*Curva.hash(i,1,39))+Curva.hash(i,2,39))%1.0;
                double a=Curva.hash(i,3,39)*Math.PI*2;
                pincel.ponto(pos[0]+Math.cos(a)*rx*raio*kF*(1+u*0.5)+vx*u*0.3, c+Math.sin(a)*H*(1+u*0.5)+u*0.4, pos[2]+Math.cos(a)*rz*raio*kF*(1+u*0.5)+vz*u*0.3,
                             zen[0],zen[1],zen[2], 0.8*kF*(1-u), 0.06*REFt);
            }
        }
    }
    // estilhaço: lâmina curta de 3 pontos com miolo sólido e cintilação ocasional
    private void estilha(PincelFx pincel,double x,double y,double z,double s,double ang,
                         double rx,double rz,double[] cb,double[] cz,double op){
        if(op<=0.004) return;
        double ca=Math.cos(ang),sa=Math.sin(ang);
        // The half-axis has length s and is turned by ang within the vertical plane that contains
        // the horizontal direction (-rz, rx).
        double ux=-rz*sa*s, uy=ca*s, uz=rx*sa*s;             // eixo do estilhaço
        P[0][0]=x-ux;P[0][1]=y-uy;P[0][2]=z-uz;
        P[1][0]=x   ;P[1][1]=y   ;P[1][2]=z   ;
        P[2][0]=x+ux;P[2][1]=y+uy;P[2][2]=z+uz;
        LAR.v=s*0.45; ALF.v=0.45*op; ALF.n=3; ALF.envelope=true;
        pincel.glow(P,3,LAR,ALF, cb[0],cb[1],cb[2],false);
        LAR.v=s*0.10; ALF.v=0.95*op; pincel.nucleo(P,3,LAR,ALF, cz[0]*2.2,cz[1]*2.2,cz[2]*2.2,false,false);
        // The fourteenth power exceeds 0.04 only when |sin| is above about 0.79, so the star
        // flashes only near those peaks of the spin.
        double tw=Math.abs(Math.sin(ang*1.7+0.4)); tw=Math.pow(tw,14);  // cintilação em rajada
        if(tw>0.04) pincel.estrela(x,y,z,s*2.4,s*2.4,ang, BRANCO[0],BRANCO[1],BRANCO[2],0.8*op*tw);
    }
    // cache de cor linear por slot (slot 1 = clareada 55% em direção ao branco), sem alocar a cada quadro
    private final int[] ccR={-1,-1}; private final double[][] ccL=new double[2][3];
    /**
     * The default color returns ref. Other colors return the slot's array, recomputed only when
     * rgb changes, so callers must not write to it.
     */
    private double[] corC(int rgb, double[] ref, int s){
        if(rgb==0xE07CFF) return ref;
        if(ccR[s]!=rgb){
            ccR[s]=rgb; int r=(rgb>>16)&255,g=(rgb>>8)&255,b=rgb&255;
            if(s==1){ r+=(255-r)*55/100; g+=(255-g)*55/100; b+=(255-b)*55/100; }
            ccL[s][0]=Math.pow(r/255.0,2.2); ccL[s][1]=Math.pow(g/255.0,2.2); ccL[s][2]=Math.pow(b/255.0,2.2);
        }
        return ccL[s];
    }

    // ===================== GOSMA (nuvem rosa + gotas) =====================
    void gosma(PincelFx p, double[] pos, Roteiro.Fx fx, double el, double REFt) {
        double dur=Math.max(0.1,fx.dur());
        // The fade starts at 55% of dur, and forca multiplies opacity.
        double op=(1-Curva.ss(dur*0.55,dur,el))*fx.forca();
        if(op<=0.003) return;
        double raio=REFt*(fx.raio()<=0?1.6:fx.raio());
        // app is the spread factor and takes el/0.5 as its input, so the expansion is paced over
        // the first half second.
        double app=Curva.SAI.em(Curva.c01(el/0.5));
        // a) nuvem: sopros ao redor que se espalham e sobem
        for(int i=0;i<22;i++){
            double ang=Curva.hash(i,1,41)*Math.PI*2, rr=raio*(0.2+0.9*Curva.hash(i,2,41))*app;
            // The -0.3 offset biases puffs upward, and el*0.35 keeps lifting them.
            double oy=pos[1]+0.6+(Curva.hash(i,3,41)-0.3)*raio*app+el*0.35;   // sobe com o tempo
            double sr=raio*(0.55+0.6*Curva.hash(i,4,41))*(0.6+0.4*app);
            p.sopro(pos[0]+Math.cos(ang)*rr, oy, pos[2]+Math.sin(ang)*rr, sr,
                    ROSA_MAJIN[0],ROSA_MAJIN[1],ROSA_MAJIN[2],0.55*op, ROSA_ESCURO[0]*0.2,ROSA_ESCURO[1]*0.2,ROSA_ESCURO[2]*0.2,
                    i%16,ang,0.25,0.6);
        }
        // b) gotas rosa que saltam
        for(int i=0;i<16;i++){
            // All 16 drops share u and differ only in hashed direction and reach.
            double u=Curva.c01(el/0.9);
            double ang=Curva.hash(i,5,41)*Math.PI*2, rr=2.2+2.5*Curva.hash(i,6,41);
            double px=pos[0]+Math.cos(ang)*rr*u, pz=pos[2]+Math.sin(ang)*rr*u;
            // As u runs from 0 to 1, height peaks at u=0.25 (1.375 above the anchor) and ends 2
            // below it, while alpha falls with 1-u.
            double py=pos[1]+1.0+3.0*u-6*u*u;                         // sobe, abre, cai
            p.ponto(px,py,pz,ROSA_MAJIN[0],ROSA_MAJIN[1],ROSA_MAJIN[2],0.8*op*(1-u),0.12);
        }
    }
    // ===================== ECO (véu + faíscas + traço de luz) =====================
    void eco(PincelFx p, double[] pos, Roteiro.Fx fx, double el, double T, double REFt){
        double dur=Math.max(0.1,fx.dur());
        // Fades in over 0.6 s and out over the last 0.6 s; a non-positive force counts as 1.
        double op=Curva.ss(0,0.6,el)*(1-Curva.ss(dur-0.6,dur,el))*(fx.forca()<=0?1:fx.forca());
        if(op<=0.003) return;
        double raio=REFt*(fx.raio()<=0?1.8:fx.raio());
        double[] cm=corC(fx.cor(),MENTA,0);
        // br pulses between 0.5 and 1.0.
        double br=0.75+0.25*Math.sin(T*2.2);
        // a) véu pulsante na silhueta + faíscas em volta
        p.sprite(pos[0],pos[1]+raio*0.55,pos[2],raio*1.1,raio*1.5,0, cm[0],cm[1],cm[2],0.16*op*br);
        for(int i=0;i<12;i++){
            double u=(T*(0.25+0.2*Curva.hash(i,1,71))+Curva.hash(i,2,71))%1.0;
            double ang=Curva.hash(i,3,71)*Math.PI*2, rr=(0.35+0.25*Curva.hash(i,4,71))*REFt;
            p.ponto(pos[0]+Math.cos(ang)*rr,pos[1]+u*raio*1.2,pos[2]+Math.sin(ang)*rr, cm[0],cm[1],cm[2],0.7*op*Math.sin(Math.PI*u),0.045*REFt);
        }
        // b) a cada ~1.4s um traço de luz horizontal rápido
        int cyc=(int)Math.floor(T/1.4);
        // u is time into the 1.4 s cycle minus a hashed delay. The streak shows only while u is
        // between 0 and 0.12 s, and its alpha falls linearly over that window.
        double u=T-cyc*1.4-Curva.hash(cyc,5,71)*0.3;
        if(u>=0 && u<0.12){
            double yo=pos[1]+raio*(0.25+0.6*Curva.hash(cyc,6,71));
            // Taking x and z from the screen axis keeps the streak horizontal on screen at height
            // yo, whatever the facing.
            double[] d=p.dirX();   // eixo de tela
            double dx=d[0],dz=d[2];
            P[0][0]=pos[0]-dx*(0.55*REFt); P[0][1]=yo; P[0][2]=pos[2]-dz*(0.55*REFt);
            P[1][0]=pos[0]+dx*(0.55*REFt); P[1][1]=yo; P[1][2]=pos[2]+dz*(0.55*REFt);
            LAR.v=0.05*REFt; ALF.v=0.8*op*(1-u/0.12); ALF.n=2; ALF.envelope=false;
            p.glow(P,2,LAR,ALF, cm[0],cm[1],cm[2],false);
            // The core reuses ALF from the glow and is drawn pure white.
            LAR.v=0.012*REFt; p.nucleo(P,2,LAR,ALF, 1,1,1,false,false);
        }
    }

    // ===================== MARCA (estilhaços + onda de choque) =====================
    void marca(PincelFx p, double[] pos, Roteiro.Fx fx, double el, double REFt) {
        double dur=Math.max(0.1,fx.dur());
        // Fading starts at 40% of dur.
        double op=(1-Curva.ss(dur*0.4,dur,el))*fx.forca();
        if(op<=0.003) return;
        double raio=REFt*(fx.raio()<=0?2.0:fx.raio());
        double y=pos[1]+raio*0.55;
        // a) estilhaços voando para todos os lados, caindo com gravidade
        double kv=(1-Math.exp(-2.4*el))/2.4;
        for(int i=0;i<22;i++){
            double ang=Curva.hash(i,1,57)*Math.PI*2;
            double sl=(Curva.hash(i,2,57)-0.4)*1.6;                   // inclinação vertical do voo
            // Math.max(1, REFt*0.8) only enlarges the flight: below REFt 1.25, distances stay
            // unscaled.
            double rr=(3.5+4.0*Curva.hash(i,3,57))*Math.max(1,REFt*0.8);
            double px=pos[0]+Math.cos(ang)*rr*kv, py=y+sl*rr*kv-2.5*el*el, pz=pos[2]+Math.sin(ang)*rr*kv;
            double rot=Curva.hash(i,4,57)*6+el*(4+6*Curva.hash(i,5,57)); // gira no voo
            // (-sin, cos) makes each shard spin in the vertical plane of its own flight direction.
            estilha(p,px,py,pz,(0.14+0.14*Curva.hash(i,6,57))*Math.max(1,REFt*0.7),rot,-Math.sin(ang),Math.cos(ang),ORQ,ORQ_CLARA,op);
        }
        // b) onda de choque que cresce e some
        int n=40; double rr=0.6+5.5*Curva.SAI.em(Curva.c01(el/0.8));
        // The shock radius runs from 0.6 toward 6.1 and is not scaled by REFt.
        for(int i=0;i<n;i++){ double a=i*Math.PI*2/(n-1); P[i][0]=pos[0]+Math.cos(a)*rr; P[i][1]=y; P[i][2]=pos[2]+Math.sin(a)*rr; }
        LAR.v=0.24*Math.max(1,REFt*0.7); ALF.v=0.75*op*(1-Curva.c01(el/0.8)); ALF.n=n; ALF.envelope=false;
        p.glow(P,n,LAR,ALF, ORQ[0],ORQ[1],ORQ[2],true);
        // The flash decays as exp(-el/0.25); at el=0.25 it is 0.37 of its start.
        p.sprite(pos[0],y,pos[2],raio*2.2,raio*2.2,0, ORQ[0],ORQ[1],ORQ[2],0.45*op*Math.exp(-el/0.25));
    }

}
