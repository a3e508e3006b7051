package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Matemática das correntes: calcula posições, rotações, escalas e cores de elos, peças, brilhos e anéis
 *  numa {@link Saida} plana. O estado vivo de cada corrente mora em {@link Corrente}. */
public final class AmCorrentesCalc {
    public static final double ELO = 2.2;        // unidades de âncora por elo
    public static final int NMAX = 90;           // cap de elos por corrente
    public static final int TOCO = 2;
    public static final int ARGOLA = 0, MEIA = 1, BLOCO = 2, ESTACA = 3; // índices das peças

    private AmCorrentesCalc() {}

    /** CAP por tipo de peça: [argolas, meias, blocos, estacas]. */
    public static final int[] CAP = {16, 16, 16, 4};
    public static final int CAP_BRILHOS = 770, CAP_ANEIS = 64;
    public static final double VOLTAS = 1.25;    // voltas da hélice do punho
    public static final double PUNHO_AVANCO = 1.0;   // avanço do centro da hélice ao longo do antebraço, fator de Rg
    public static final double PUNHO_RAIO = 1.05;    // raio da hélice como fator de Rg
    public static final double PUNHO_PASSO = 0.8;    // altura TOTAL da hélice = fator*Rg
    public static final double PUXA_HZ = 0.9;    // velocidade do pulso de ouro
    public static final double PUXA_S0 = 0.12;   // onde o pulso chega (0=rei, 1=alvo)

    /** Posição relativa a uma âncora ({@code anc}, pode ser null). */
    public record Pos(String anc, double x, double y, double z) {}

    /** Definição de uma corrente: osso da mão, cotovelo (opcional), origem, alvo, peça do alvo e base da peça. */
    public record Def(int id, String osso, String cotovelo, Pos de, Pos para, String peca, Pos base) {}

    public static final Def[] PADRAO = {
            new Def(1, "rei_d_mao", "cotovelo_d", new Pos("rei", -12.0, -14.0, 25.0), new Pos("bosque", 0.0, 4.9, 0.0), "estaca", new Pos("bosque", 0.0, -1.0, 0.0)),
            new Def(2, "rei_e_mao", "cotovelo_e", new Pos("rei", 12.0, -14.0, 25.0), new Pos("pantano", 0.0, 4.9, 0.0), "estaca", new Pos("pantano", 0.0, -1.0, 0.0)),
            new Def(3, "coracao", null, new Pos("rei", 0.0, -8.0, 23.0), new Pos("portal", 0.0, 17.2, 0.0), "chave", new Pos("portal", 0.0, 15.5, 0.0))};

    /** Lê as definições do JSON; sem lista (ou vazia) devolve {@link #PADRAO}. Campos ausentes vêm do padrão de
     *  mesmo id (ou, sem ele, do padrão na mesma posição). */
    public static List<Def> defs(JsonArray lista) {
        List<Def> r = new ArrayList<>();
        if (lista != null && !lista.isEmpty()) {
            for (int i=0;i<lista.size();i++) {
                JsonObject c = lista.get(i).isJsonObject() ? lista.get(i).getAsJsonObject() : new JsonObject();
                // A missing or zero id takes the 1-based position, e.g. the third entry becomes id
                // 3.
                int id = c.has("id") && c.get("id").isJsonPrimitive() && c.get("id").getAsInt() != 0 ? c.get("id").getAsInt() : i+1;
                Def pad = null;
                for (Def p : PADRAO) if (p.id() == id) pad = p;
                // An id not in PADRAO borrows the default at the same index; past the end, pad is
                // null, peca becomes "estaca" and base equals para.
                if (pad == null && i < PADRAO.length) pad = PADRAO[i];
                Pos para = pos(c, "para", pad==null?null:pad.para());
                Pos base = pos(c, "base", pad!=null&&pad.base()!=null?pad.base():para);
                if (base == null) base = para;
                r.add(new Def(id, str(c,"osso",pad==null?null:pad.osso()), str(c,"cotovelo",pad==null?null:pad.cotovelo()),
                        pos(c,"de",pad==null?null:pad.de()), para,
                        str(c,"peca",pad!=null&&pad.peca()!=null?pad.peca():"estaca"), base));
            }
            return r;
        }
        r.addAll(List.of(PADRAO));
        return r;
    }

    static String str(JsonObject o, String k, String padrao) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() && !e.getAsString().isEmpty() ? e.getAsString() : padrao;
    }

    /** Lê [âncora, x, y, z]; fora desse formato devolve {@code padrao}. */
    static Pos pos(JsonObject o, String k, Pos padrao) {
        JsonElement e = o.get(k);
        // Shorter arrays or non-arrays give the default; a JSON null first element gives a null
        // anchor.
        if (e != null && e.isJsonArray() && e.getAsJsonArray().size() >= 4) {
            JsonArray a = e.getAsJsonArray();
            return new Pos(a.get(0).isJsonNull()?null:a.get(0).getAsString(), a.get(1).getAsDouble(), a.get(2).getAsDouble(), a.get(3).getAsDouble());
        }
        return padrao;
    }

    /** Estado vivo de uma corrente. */
    public static final class Corrente {
        public double tens, racha, parte, recua, tau, fase;   // parte >= 0.5 = partida
        public double[][] pulsos = new double[0][];            // [idade, amplitude, duração (0 = 3), estalo > 0]
        public Corrente set(double tensVivo, double racha, double parte, double recua, double tau, int fase) {
            this.tens = AmFormacao.clamp(tensVivo,0,1); this.racha = AmFormacao.clamp(racha,0,1);
            // fase is stored multiplied by 2.1 rad, so chains with different fase sway out of
            // step; parte and tau are not clamped.
            this.parte = parte; this.recua = AmFormacao.clamp(recua,0,1); this.tau = tau; this.fase = fase*2.1; return this;
        }
    }

    /** Saída plana do encoder: transforms + brilhos juntos. */
    public static final class Saida {
        // elos da cadeia (até 270)
        public int n = 0; public double[] pos = new double[3*270];
        public double[] rot = new double[9*270]; public double[] esc = new double[270]; public double[] cor = new double[3*270];
        // peças por tipo: [argolas, meias, blocos, estacas] — cada uma com contador e buffer.
        public final int[] np = new int[4];                 // preenchidas por tipo
        /**
         * pedidas keeps counting past CAP so overflow can be detected; np never exceeds CAP.
         */
        public final int[] pedidas = new int[4];            // pedidas incl. descartadas (>cap = transbordou)
        public final double[][] ppos = new double[4][], prot = new double[4][], pesc = new double[4][], pcor = new double[4][];
        /** Brilhos: 12 valores cada (pos, tamanho, cor, alfa, direção, alongamento). Cap CAP_BRILHOS. */
        public int nb = 0; public double[] bri = new double[CAP_BRILHOS*12];
        public int na = 0; public double[] anel = new double[CAP_ANEIS*8];
        public Saida() { for (int t=0;t<4;t++){ ppos[t]=new double[CAP[t]*3]; prot[t]=new double[CAP[t]*9]; pesc[t]=new double[CAP[t]*3]; pcor[t]=new double[CAP[t]*3]; } }
        /**
         * Buffers are reused; without this the counters keep growing and everything stops at the
         * caps.
         */
        public void limpar() { n = 0; nb = 0; na = 0; for (int t=0;t<4;t++) pedidas[t]=np[t]=0; }

        void elo(double[] P, double[] R, double s, double r, double g, double b) {
            // Past 270 links, further links are dropped silently.
            if (n >= 270) return;
            System.arraycopy(P,0,pos,n*3,3); System.arraycopy(R,0,rot,n*9,9);
            esc[n] = s; cor[n*3]=r; cor[n*3+1]=g; cor[n*3+2]=b; n++;
        }
        void peca(int t, double x, double y, double z, double[] R, double sx, double sy, double sz, double r, double g, double b) {
            int i = pedidas[t]++;
            if (i >= CAP[t]) return;                              // CAP estourado → descarta (pedidas segue contando)
            ppos[t][i*3]=x; ppos[t][i*3+1]=y; ppos[t][i*3+2]=z;
            System.arraycopy(R,0,prot[t],i*9,9);
            pesc[t][i*3]=sx; pesc[t][i*3+1]=sy; pesc[t][i*3+2]=sz; pcor[t][i*3]=r; pcor[t][i*3+1]=g; pcor[t][i*3+2]=b;
            np[t] = Math.min(pedidas[t], CAP[t]);
        }
        void brilho(double x,double y,double z,double tam,double r,double g,double b,double a,double[] dir,double alonga) {
            if (nb >= CAP_BRILHOS) return;
            int i = nb++*12; bri[i]=x; bri[i+1]=y; bri[i+2]=z; bri[i+3]=tam; bri[i+4]=r; bri[i+5]=g; bri[i+6]=b; bri[i+7]=a;
            // Without a direction, the last four values are zeroed so stale data from an earlier
            // frame is not reused.
            if (dir != null) { bri[i+8]=dir[0]; bri[i+9]=dir[1]; bri[i+10]=dir[2]; bri[i+11]=alonga; }
            else { bri[i+8]=bri[i+9]=bri[i+10]=bri[i+11]=0; }
        }
        void anel(double x,double y,double z,double tam,double r,double g,double b,double a) {
            if (na >= CAP_ANEIS) return;
            int i=na++*8; anel[i]=x; anel[i+1]=y; anel[i+2]=z; anel[i+3]=tam; anel[i+4]=r; anel[i+5]=g; anel[i+6]=b; anel[i+7]=a;
        }
    }

    // ── ponto: arco + balanço + pulsos; devolve o brilho do estalo no ponto ──
    public static double ponto(Corrente c, double[] A, double[] B, double s, double[] out) {
        double dx=B[0]-A[0], dy=B[1]-A[1], dz=B[2]-A[2], L=Math.sqrt(dx*dx+dy*dy+dz*dz);
        out[0]=A[0]+dx*s; out[1]=A[1]+dy*s; out[2]=A[2]+dz*s;
        double sen=Math.sin(Math.PI*s);
        // Sag peaks at s=0.5. E.g. L=50: tens=0 drops 5.6 units, tens=1 only 0.6.
        out[1] -= (0.012 + (1-c.tens)*0.10)*L*sen;                          // arco (mais tensão = mais reto)
        // balanço lateral, perpendicular à corda no plano horizontal
        double lx=-dz, lz=dx, ll=Math.sqrt(lx*lx+lz*lz); if(ll==0)ll=1; lx/=ll; lz/=ll;
        double balanco = (0.25 + (1-c.tens)*0.80) * Math.sin(c.tau*0.62 + c.fase + s*1.7) * sen;
        out[0]+=lx*balanco; out[2]+=lz*balanco;
        // pulsos: onda amortecida + bolha de estalo correndo pela corrente
        double up = 0, side = 0, glow = 0;
        // Pulses with negative age have not started and are skipped.
        for (double[] p : c.pulsos) { double ag=p[0]; if (ag<0) continue; double amort=Math.exp(-ag*1.1);
            up += p[1]*0.9*amort*Math.sin(6.5973445725385655*ag)*sen;
            // sin(2π·s) is zero at both ends, so the sideways wobble leaves the endpoints in
            // place.
            side += p[1]*0.45*amort*Math.sin(5.026548245743669*ag+1.3)*Math.sin(6.283185307179586*s);
            // The snap bulge travels along the chain at 55 units per second of age (sc=ag·55/L)
            // and fades over the pulse duration, 3 when p[2] is 0.
            if (p[3] > 0) { double sc=ag*55/L, d=(s-sc)/0.07; double b=Math.exp(-d*d)*Math.max(0,1-ag/(p[2]!=0?p[2]:3)); up+=b*p[1]*1.6; glow=Math.max(glow,b); }
        }
        out[1] += up; out[0] += lx*side; out[2] += lz*side;
        return glow;
    }

    // ── Scratch por thread do encoder — alocado UMA vez por thread, não por corrente ──
    private static final ThreadLocal<double[][]> TMP = ThreadLocal.withInitial(() -> new double[24][9]);

    /** Calcula uma corrente e escreve em {@code o}. kRei = escala das peças no rei; runas ∈ 0..1;
     *  idadeEstalo &lt; 0 ou NaN ⇒ sem estalo. Devolve false quando o rei não está visível e
     *  {@code dissolveNoBloco} está ligado (nada a desenhar). */
    public static boolean corrente(Def d, int i, Corrente c, Ossos ossos,
                                   boolean reiVis, boolean dissolveNoBloco, double kRei,
                                   Pontos pontos, double runas, double idadeEstalo, Saida o) {
        // The scratch arrays are shared by every call on the same thread, so slot contents are
        // overwritten on the next call and must not be kept; slots 0 to 21 are used, each 9 long
        // so R fits.
        double[][] T = TMP.get();
        double[] A=T[0], B=T[1], base=T[2], dir=T[3], eixo=T[4], q=T[5], q2=T[6], R=T[7];
        double[] P=T[8], P2=T[9], cot=T[10], tmp=T[11];
        int N = d.id();

        // Without visibility or the bone, A comes from the fixed anchor de; false is returned only
        // when the king is hidden and dissolveNoBloco is set.
        if (!reiVis || d.osso() == null || !ossos.osso(d.osso(), A)) { if (!reiVis && dissolveNoBloco) return false; pontos.ponto(d.de(), A); }  // sem osso → âncora fixa
        pontos.ponto(d.para(), B); pontos.ponto(d.base()!=null?d.base():d.para(), base);

        boolean rompendo = c.parte >= 0.5;
        boolean isEZ = "estaca".equals(d.peca()), isCZ = "chave".equals(d.peca());

        // BASE — estaca com rastro de runas, ou bloco de pedra com pedras soltas
        sub(A,B,dir); nrm(dir);
        double[] I = {1,0,0, 0,1,0, 0,0,1};
        if (isEZ) {
            o.peca(ESTACA, base[0],base[1],base[2], I, 1,1,1, rompendo?0.10:0.14, rompendo?0.09:0.12, rompendo?0.12:0.17);
            double dim = rompendo ? 0.2 : 1.0;                               // partida apaga o rastro
            for (int k=0;k<4;k++) { double a=k*Math.PI/2+Math.PI/4, h=1.2+k*0.7;
                o.brilho(base[0]+Math.cos(a)*0.82,base[1]+h,base[2]+Math.sin(a)*0.82, 0.7, (0.4+runas*1.4)*dim,(0.15+runas*0.7)*dim,0.8*dim,0.9, null,0); }
        } else {
            o.peca(BLOCO, base[0],base[1],base[2], I, 4.2,0.8,4.2, 0.12,0.11,0.15);
            for (double[] r : new double[][]{{-1.6,-1.6},{1.6,-1.6},{-1.6,1.6},{1.6,1.6}}) o.peca(BLOCO, base[0]+r[0],base[1]+0.5,base[2]+r[1], I, 0.5,0.35,0.5, 0.32,0.26,0.2);
            o.peca(BLOCO, base[0],base[1]+0.7,base[2], I, 0.9,0.6,0.9, 0.16,0.14,0.19);
        }
        // JUNTA NO ALVO — argola inteira, ou meia argola tombada na partida
        eixoArgola(dir, eixo); deZ(eixo, q);
        if (!rompendo) {
            rot(q, R);
            double e2 = isCZ ? 1.6 : 1.15;
            o.peca(ARGOLA, B[0],B[1],B[2], R, e2,e2,e2, 0.16,0.14,0.2); o.brilho(B[0],B[1],B[2], 2.6, 0.3+0.5*runas, 0.1+0.3*runas, 0.55, 0.7, null,0);
        } else { eixoAngulo(eixo, 0.9, q2); mul(q, q2, tmp); rot(tmp, R); o.peca(MEIA, B[0],B[1]-0.5,B[2], R, 1.15,1.15,1.15, 0.2,0.12,0.08); }

        // RUNAS — anel de segmentos girando em volta da base
        if (runas > 0.01 || c.racha > 0.01) {
            for (int k=0;k<10;k++) { double a=k/10.0*Math.PI*2 + c.tau*0.4, r=3.2;
                o.anel(base[0]+Math.cos(a)*r, base[1]+0.2, base[2]+Math.sin(a)*r, 1.6, (0.5+1.6*runas)*0.8, (0.2+0.9*runas)*0.8, 0.9*(1-runas*0.5), 0.8); }
        }

        boolean temCot = reiVis && d.cotovelo() != null && ossos.osso(d.cotovelo(), cot);
        boolean puxa = !rompendo && d.cotovelo() == null;
        double Rg = 0;
        if (temCot) {
            // PUNHO: hélice de elos em volta do antebraço (mão→cotovelo); a corrente parte da ponta da hélice.
            double[] ab=T[12]; sub(cot,A,ab); double Lab=len(ab); nrm(ab); Rg=Math.max(0.8,0.2*Lab);
            double kE = Math.max(1.0, Rg/1.3);
            double[] H=T[19], u=T[20], v=T[21];
            H[0]=A[0]+ab[0]*(Rg*PUNHO_AVANCO); H[1]=A[1]+ab[1]*(Rg*PUNHO_AVANCO); H[2]=A[2]+ab[2]*(Rg*PUNHO_AVANCO);
            // u is horizontal and perpendicular to the forearm; a near-vertical forearm falls back
            // to X.
            u[0]=-ab[2]; u[1]=0; u[2]=ab[0];
            if (u[0]*u[0]+u[1]*u[1]+u[2]*u[2]<1e-4) {u[0]=1;u[1]=0;u[2]=0;}
            nrm(u);
            v[0]=ab[1]*u[2]-ab[2]*u[1]; v[1]=ab[2]*u[0]-ab[0]*u[2]; v[2]=ab[0]*u[1]-ab[1]*u[0];   // v = ab × u
            // direção de saída da corrente, perpendicular ao antebraço (na partida, para baixo)
            double[] para=T[13];
            if (rompendo) {para[0]=0;para[1]=-1;para[2]=0;} else sub(B,H,para);
            // The exit direction is projected off the forearm axis; if nothing remains, it points
            // down.
            double pd=para[0]*ab[0]+para[1]*ab[1]+para[2]*ab[2];
            para[0]-=ab[0]*pd; para[1]-=ab[1]*pd; para[2]-=ab[2]*pd;
            if (para[0]*para[0]+para[1]*para[1]+para[2]*para[2]<1e-6) {para[0]=0;para[1]=-1;para[2]=0;}
            nrm(para);
            double r=Rg*PUNHO_RAIO, passo=Rg*PUNHO_PASSO;
            double te=Math.atan2(para[0]*v[0]+para[1]*v[1]+para[2]*v[2], para[0]*u[0]+para[1]*u[1]+para[2]*u[2]);   // ângulo final = direção de saída
            // 7.8539… is VOLTAS·2π (1.25 turns). E.g. Rg=2: r=2.1, kE≈1.54,
            // 7.854·2.1/(1.8·1.54)≈5.96 → 6 links; always clamped to 4..8.
            int nC = (int)Math.min(8L, Math.max(4L, Math.round(7.853981633974483*r/(1.8*kE))));   // arco de VOLTAS voltas ÷ ~1.8 por elo
            // Dividing by nC-1 puts the last link exactly at angle te, so the helix ends facing
            // the exit direction.
            double dT = 7.853981633974483/(nC-1);
            for (int j=0;j<nC;j++) {
                // P2 is a bit further along the helix, giving the local tangent used to orient the
                // link.
                helice(H,u,v,ab,r,te,dT,nC,passo,j, P); helice(H,u,v,ab,r,te,dT,nC,passo,j+0.35, P2);
                orientar(P,P2,j,dir,q,R);
                o.elo(P, R, Math.max(1.0, 1.0)*kE, 0.05,0.03,0.09);
            }
            o.brilho(H[0],H[1],H[2], Rg*1.5, 0.35, 0.12, 0.6, 0.7, null,0);
            helice(H,u,v,ab,r,te,dT,nC,passo,nC-1, P);           // ponta da hélice
            // The straight chain then starts just past the helix tip instead of at the hand.
            A[0]=P[0]+para[0]*(0.3*kE); A[1]=P[1]+para[1]*(0.3*kE); A[2]=P[2]+para[2]*(0.3*kE);    // corrente sai da ponta
        } else {
            // Sem cotovelo: argola no rei, deitada na direção horizontal A→B (miolo dourado quando puxa)
            double[] fr = T[12]; sub(B,A,fr); fr[1]=0; if(fr[0]*fr[0]+fr[2]*fr[2]<1e-4){fr[0]=0;fr[1]=0;fr[2]=1;} nrm(fr);
            deZ(fr,q); rot(q,R);
            o.peca(ARGOLA, A[0],A[1],A[2], R, 0.62*kRei,0.62*kRei,0.9*kRei, 0.17,0.15,0.2);
            o.peca(ARGOLA, A[0]+fr[0]*(-0.12*kRei),A[1]+fr[1]*(-0.12*kRei),A[2]+fr[2]*(-0.12*kRei), R, 0.36*kRei,0.36*kRei,0.7*kRei, puxa?0.62:0.12, puxa?0.36:0.1, puxa?0.09:0.14);
        }

        double L=dist(A,B);
        if (!rompendo) {
            // CORRENTE inteira — caminho curvo (ponto); rachaduras acendem elos sorteados, ouro sobe quando puxa
            int nE = (int)Math.min(NMAX, Math.max(6, Math.round(L/ELO)));
            for (int k=0;k<nE;k++) {
                // s2 is clamped to 1 so the last link still aims at B.
                double s=(k+0.5)/nE, s2=Math.min(1,(k+1.5)/nE);
                double glow=ponto(c,A,B,s,P); ponto(c,A,B,s2,P2);
                orientar(P,P2,k,dir,q,R);
                // Which links light depends on k and the chain id through hash; raising racha
                // lights more of them.
                double fis = AmPalcoRuido.hash(k,N,0) < c.racha ? 0.65+0.35*Math.sin(c.tau*3.4+k*1.3) : 0;
                double ouro = puxa ? ouroEm(c.tau,s) : 0;
                o.elo(P, R, Math.max(1.0,1.0), 0.05+fis*3.0+glow*1.6+ouro*1.7, 0.03+fis*1.6+glow*0.5+ouro*0.95, 0.09+fis*0.3+glow*1.4+ouro*0.22);
                if (k%2==0) o.brilho(P[0],P[1],P[2], 2.2+1.4*fis+2.5*glow, 0.08+0.85*fis+0.9*glow, 0.02+0.42*fis+0.25*glow, 0.28+0.05*fis+0.9*glow, 0.8, null,0);
            }
            if (puxa) {
                // 3 bulbos de ouro chegando ao rei; o miolo da argola acende quando um chega
                double chega = 0;
                // Three bulbs a third of a cycle apart; each travels from s=PUXA_S0 down to 0 (the
                // king) once per 1/PUXA_HZ ≈ 1.11 s, fading in and out with sin(π·u2).
                for (int j2=0;j2<3;j2++) { double x=c.tau*PUXA_HZ+j2/3.0, u2=x-Math.floor(x), a2=Math.sin(Math.PI*u2);
                    ponto(c,A,B,PUXA_S0*(1-u2),P); o.brilho(P[0],P[1],P[2],(0.8+0.9*u2)*kRei,1.9*a2,1.05*a2,0.3*a2,0.9,null,0);
                    // The ring core lights when a bulb's phase is near 1, i.e. as it reaches the
                    // king.
                    double dc=(1-u2)/0.12; chega=Math.max(chega, Math.exp(-dc*dc)); }
                o.brilho(A[0],A[1],A[2], 1.2*kRei, 0.25+1.1*chega, 0.14+0.6*chega, 0.08+0.1*chega, 0.85, null,0);
            }
            return true;
        }

        // PARTIDA — a corrente encolhe de volta para o rei (recua 0→1) e a ponta solta pende sob ele
        double kE = Math.max(1.0, Rg/1.3);
        // E.g. r=0.5 gives e=0.875: most of the retraction happens early.
        double r=c.recua, e=1-Math.pow(1-r,3);                    // easeOutCubic
        double toco = 4.4*kE;                                      // comprimento mínimo que sobra
        // E.g. L=30, kE=1, r=0.5: 4.4 + 25.6·0.125 = 7.6; never shorter than toco.
        double comp = toco + Math.max(0,L-toco)*(1-e);
        double ldx=-(B[2]-A[2]), ldz=B[0]-A[0], ll=Math.sqrt(ldx*ldx+ldz*ldz); if(ll==0)ll=1; ldx/=ll; ldz/=ll;  // perpendicular horizontal a A→B
        // Clamped to 1 so a chain already shorter than comp does not overshoot B.
        double kk = Math.min(1, comp/Math.max(L,1e-3));             // fração da corda até o comp retraído
        double[] F = T[14];
        double fsx=A[0]+(B[0]-A[0])*kk, fsy=A[1]+(B[1]-A[1])*kk, fsz=A[2]+(B[2]-A[2])*kk;
        // no fim do recuo (r > 0.55) a ponta F passa a pender balançando sob o rei
        double px=A[0]+Math.sin(c.tau*0.9+i)*0.6, py=A[1]-toco, pz=A[2]+Math.cos(c.tau*0.7+i)*0.4;
        // The argument is 0 at r=0.55 and 1 at r=1, so before 0.55 the tip follows the chord.
        double kp = AmFormacao.ss((r-0.55)/0.45);
        F[0]=fsx+(px-fsx)*kp; F[1]=fsy+(py-fsy)*kp; F[2]=fsz+(pz-fsz)*kp;
        int nE = (int)Math.min(NMAX, Math.max(2, Math.round(comp/(ELO*kE))));
        for (int j=0;j<nE;j++) {
            double s1=(j+0.5)/nE, s1b=Math.min(1,(j+1.5)/nE);
            recuo(A,F,ldx,ldz,comp,r,s1,P);
            recuo(A,F,ldx,ldz,comp,r,s1b,P2);
            // With more than two links, roughly the last third heats up; with two, only the last
            // gets a fixed 0.6.
            double ponta = nE<=2 ? (j==nE-1?0.6:0.0) : AmFormacao.ss((j-nE*0.66)/Math.max(1.0,nE*0.34));   // ponta quente
            // Only the last link gets a nonzero factor (0.5), shrinking it by up to 30%; this
            // fades to none as r reaches 1.
            double some = nE>2 ? AmFormacao.clamp((j-(nE-2))*0.5,0,1)*(1-r) : 0;
            orientar(P,P2,j,dir,q,R);
            double esc=Math.max(1.0,1.0)*kE*(1-0.6*some);
            if (nE<=2 && j==nE-1) {
                // último elo do toco vira meia argola em brasa; o elo fica na origem com escala 0
                deZ(dir,q2); double[] R2=T[15]; rot(q2,R2);
                o.peca(MEIA, P[0],P[1],P[2], R2, 0.62*kE,0.62*kE,0.62*kE, 0.9,0.42,0.12);
                o.brilho(P[0],P[1],P[2], 1.4*kE, 1.6,0.7,0.18, 0.9, null,0);
                double quente = Math.max(ponta, Math.max(0,1-r*1.4)*0.35);
                double[] zero=T[16]; zero[2]=0; zero[1]=0; zero[0]=0;
                // A scale-0 elo at the origin still takes a link slot, so the loop emits one elo
                // per iteration while the visible tip is the half ring.
                o.elo(zero, R, 0.0, 0.05+quente*2.8, 0.03+quente*1.3, 0.08+quente*0.2);
                if (quente>0.08&&(j%2==0||ponta>.5)) o.brilho(P[0],P[1],P[2],1.6+1.6*quente,1.9*quente,0.85*quente,0.22*quente,0.9,null,0);
            } else { double quente = Math.max(ponta, Math.max(0,1-r*1.4)*0.35);
                o.elo(P, R, esc, 0.05+quente*2.8, 0.03+quente*1.3, 0.08+quente*0.2); if (quente>0.08&&(j%2==0||ponta>.5)) o.brilho(P[0],P[1],P[2],1.6+1.6*quente,1.9*quente,0.85*quente,0.22*quente,0.9,null,0); }
        }
        // faíscas saindo da ponta F enquanto recua
        if (r<0.98) { for (int j=0;j<16;j++) { AmMotor.Mulberry ecR=new AmMotor.Mulberry(119L+N*97L+j+(long)Math.floor(c.tau*8)*31L);
            double vx=(ecR.proximo()-0.5)*4, vy=(ecR.proximo()*0.8+0.2)*4, vz=(ecR.proximo()-0.5)*4;
            double t=(c.tau*8+j)%8/8*0.6, a=1-t/0.6; o.brilho(F[0]+vx*t,F[1]+vy*t,F[2]+vz*t, 0.5, 2.2*a,1.0*a,0.25*a, 1,null,0); } }
        // ESTALO: explosão de faíscas balísticas saindo do alvo (até 2.5s). idadeEstalo<0/NaN ⇒ sem estalo.
        if (!Double.isNaN(idadeEstalo) && idadeEstalo >= 0 && idadeEstalo < 2.5) {
            double[] v = T[17], d3 = T[18];
            // The seed depends only on the chain id and spark index, never on tau, so every snap
            // replays the same burst.
            for (int j=0;j<70;j++) { AmMotor.Mulberry sR=new AmMotor.Mulberry(90L + N*131L + j);
                v[0]=sR.proximo()-0.5; v[1]=sR.proximo()*0.9-0.2; v[2]=sR.proximo()-0.5; double vl=Math.sqrt(v[0]*v[0]+v[1]*v[1]+v[2]*v[2]); if(vl==0)vl=1;
                double vel=8+sR.proximo()*24; v[0]=v[0]/vl*vel; v[1]=v[1]/vl*vel; v[2]=v[2]/vl*vel;
                // Closed-form trajectory from the age alone; y falls by 9t², so the trail
                // direction below uses vy-18t, its exact derivative.
                double t=idadeEstalo, x=B[0]+v[0]*t, y=B[1]+v[1]*t - 9.0*t*t, z=B[2]+v[2]*t;   // queda com gravidade
                double a = Math.max(0, 1 - t/(1.0+sR.proximo()*1.5));
                d3[0]=v[0]; d3[1]=v[1]-18.0*t; d3[2]=v[2];                          // velocidade atual = direção do rastro
                o.brilho(x,y,z, 0.6, 2.4*a,1.3*a,0.35*a,1.0, d3,3.5); } }
        return true;
    }

    /** Ponto j (fracionário) da hélice cilíndrica de centro H, eixo ab, raio r; termina no ângulo te. */
    static void helice(double[] H,double[] u,double[] v,double[] ab,double r,double te,double dT,int nC,
                               double passo,double j,double[] o) {
        // j=0 sits at height -passo/2 and angle te-2.5π; j=nC-1 at +passo/2 and angle te.
        double th=te-(nC-1-j)*dT, cs=Math.cos(th)*r, sn=Math.sin(th)*r, h=(j/(nC-1)-0.5)*passo;
        for(int k=0;k<3;k++) o[k]=H[k]+u[k]*cs+v[k]*sn+ab[k]*h;
    }
    /** Intensidade de ouro na altura s: máximo das gaussianas dos 3 bulbos. */
    static double ouroEm(double tau, double s) {
        double o=0;
        // Same phases and positions as the bulbs in corrente, so the gold on the links follows the
        // moving bulbs.
        for (int j2=0;j2<3;j2++) { double x=tau*PUXA_HZ+j2/3.0, u2=x-Math.floor(x), sj=PUXA_S0*(1-u2), a2=Math.sin(Math.PI*u2);
            double d=(s-sj)/0.025; o=Math.max(o, a2*Math.exp(-d*d)); }
        return o;
    }
    /** Ponto u da corrente recuando de A até F. */
    static void recuo(double[] A, double[] F, double lx, double lz, double comp, double r, double u, double[] o) {
        o[0]=A[0]+(F[0]-A[0])*u; o[1]=A[1]+(F[1]-A[1])*u; o[2]=A[2]+(F[2]-A[2])*u;
        double onda=Math.sin(Math.PI*u)*(1-r)*0.18*comp;             // onda lateral
        double chic=Math.sin(u*Math.PI*2-r*9)*(1-r)*0.08*comp;       // chicote
        o[0]+=lx*(onda+chic); o[2]+=lz*(onda+chic);
        // The downward sag grows with r, bending the retracting curve.
        o[1]-=Math.sin(Math.PI*u)*0.06*comp*r;                  // peso que vai dobrando a curva
    }

    /** Orientação do elo de P para P2, com roll alternado de 90° entre elos vizinhos. */
    static void orientar(double[] P,double[] P2,int k,double[] dir,double[] q,double[] R) {
        dir[0]=P2[0]-P[0]; dir[1]=P2[1]-P[1]; dir[2]=P2[2]-P[2];
        double l=Math.sqrt(dir[0]*dir[0]+dir[1]*dir[1]+dir[2]*dir[2]); if(l==0)l=1; dir[0]/=l; dir[1]/=l; dir[2]/=l;
        // quaternion de arco mínimo de X para dir
        double w=dir[0]+1, x,y,z;
        // When dir points along -X, w≈0 and the minimal arc is undefined, so a 180° turn about Y
        // is used.
        if (w<1e-6){x=0;y=1;z=0;w=0;}else{x=0;y=-dir[2];z=dir[1];}
        double n=Math.sqrt(x*x+y*y+z*z+w*w); if(n==0){x=y=z=0;w=1;}else{x/=n;y/=n;z/=n;w/=n;}
        // Odd links get a 90° roll about X; the quaternion uses the half angle, π/4.
        double h=(k%2)*Math.PI/4, bx=Math.sin(h), bw=Math.cos(h);   // q = qf * roll(x)
        q[0]=x*bw+w*bx; q[1]=y*bw+z*bx; q[2]=z*bw-y*bx; q[3]=w*bw-x*bx;
        rot(q, R);
    }
    /** Quaternion de arco mínimo de Z para o eixo unitário v. */
    static void deZ(double[] v,double[] q) {
        double w=v[2]+1, x,y,z;
        // When v points along -Z, a 180° turn about Y is used instead of the undefined minimal
        // arc.
        if (w<1e-6){x=0;y=-1;z=0;w=0;}else{x=-v[1];y=v[0];z=0;}
        double n=Math.sqrt(x*x+y*y+z*z+w*w); if(n==0){q[0]=q[1]=q[2]=0;q[3]=1;return;}
        q[0]=x/n;q[1]=y/n;q[2]=z/n;q[3]=w/n;
    }
    /** Quaternion de rotação de ângulo ang ao redor do eixo unitário e. */
    static void eixoAngulo(double[] e,double ang,double[] q) {
        double s=Math.sin(ang/2); q[0]=e[0]*s; q[1]=e[1]*s; q[2]=e[2]*s; q[3]=Math.cos(ang/2);
    }
    /**
     * Hamilton product in xyzw order; a·b applies b first.
     */
    static void mul(double[] a,double[] b,double[] o) { // o = a·b
        double x=a[0]*b[3]+a[3]*b[0]+a[1]*b[2]-a[2]*b[1], y=a[1]*b[3]+a[3]*b[1]+a[2]*b[0]-a[0]*b[2],
               z=a[2]*b[3]+a[3]*b[2]+a[0]*b[1]-a[1]*b[0], w=a[3]*b[3]-a[0]*b[0]-a[1]*b[1]-a[2]*b[2];
        o[0]=x;o[1]=y;o[2]=z;o[3]=w;
    }
    /** Matriz 3x3 do quaternion {@code q} (xyzw). */
    static void rot(double[] q,double[] R) {
        double x=q[0],y=q[1],z=q[2],w=q[3], x2=x+x,y2=y+y,z2=z+z, xx=x*x2,xy=x*y2,xz=x*z2,yy=y*y2,yz=y*z2,zz=z*z2,wx=w*x2,wy=w*y2,wz=w*z2;
        R[0]=1-(yy+zz); R[1]=xy-wz; R[2]=xz+wy;
        R[3]=xy+wz; R[4]=1-(xx+zz); R[5]=yz-wx;
        R[6]=xz-wy; R[7]=yz+wx; R[8]=1-(xx+yy);
    }

    // ── operações mínimas de vetor (escalares — sem Vector3f por elo) ──────────
    static void sub(double[] a,double[] b,double[] o){o[0]=a[0]-b[0];o[1]=a[1]-b[1];o[2]=a[2]-b[2];}
    /** Eixo da argola: horizontal, normal a dir (X quando dir é vertical). */
    static void eixoArgola(double[] dir,double[] out) {
        out[0]=-dir[2]; out[1]=0; out[2]=dir[0];
        // A vertical dir has no horizontal normal, so the X axis is used.
        if(out[0]*out[0]+out[2]*out[2]<1e-4){out[0]=1;out[1]=0;out[2]=0;return;}
        nrm(out);
    }
    static double len(double[] a){return Math.sqrt(a[0]*a[0]+a[1]*a[1]+a[2]*a[2]);}
    static void nrm(double[] a){double l=len(a); if(l>0){a[0]/=l;a[1]/=l;a[2]/=l;}}
    static double dist(double[] a,double[] b){double dx=a[0]-b[0],dy=a[1]-b[1],dz=a[2]-b[2];return Math.sqrt(dx*dx+dy*dy+dz*dz);}

    public interface Ossos { boolean osso(String nome, double[] out); }   // out = posição do osso; false se não achou
    public interface Pontos { void ponto(Pos p, double[] out); }          // posição da âncora
}
