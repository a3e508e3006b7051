/*
 * Paints the HUD strip of combatant cards from already resolved Setor records, and the danger
 * arrows that point away from the strip. larguraCartao picks one width for all cards from the
 * screen width, largura adds up cards and gaps, and desenhar places the cards left to right and
 * hands each one a side code for cartao. Cards in danger pulse with the heartbeat curve from
 * coracao, which uses the Quadro clock; seta uses the same curve and is anchored at a point on the
 * edge of a rectangle, found by ponto. Portraits and the empty-health slash are queued on Quadro
 * lists (corpos, depois) instead of being painted on the spot.
 */
package com.dragonminez.champions.sagarof.cliente.hud;

import com.dragonminez.champions.sagarof.cliente.kit.Kit;
import com.dragonminez.champions.sagarof.cliente.kit.Quadro;
import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

import java.util.List;

/** Faixa de cartoes do HUD. */
public final class LinhaHud {
    /**
     * MIN and MAX clamp the card width, and a card narrower than APERTADO switches to the compact
     * layout.
     */
    public static final int H=40,VAO=6,MAX=112,MIN=77,APERTADO=88,PERIGO=0xFFFF5449,SETA=14;
    private LinhaHud(){}

    /** Estado ja resolvido de um combatente antes da pintura. */
    public record Setor(String id,String nome,String onde,String corpo,float vida,float fantasma,boolean perigo,
                        int aliados,boolean foco,float rumo){}

    /** Largura comum dos cartoes para a tela. */
    public static int larguraCartao(int telaLargura){return Math.max(MIN,Math.min(MAX,(telaLargura-60)/3));}

    /** Largura total da faixa para uma quantidade de cartoes. */
    public static int largura(int larguraCartao,int quantidade){return quantidade*larguraCartao+(quantidade-1)*VAO;}

    /** Desenha a faixa completa. */
    public static void desenhar(Quadro quadro,List<Setor> setores,int largura){
        // Cards step by width plus VAO. The side code is 3 for a lone card; otherwise it is 2 for
        // the first, 0 for the last and 3 in between, so three cards get 2, 3, 0.
        for(int i=0;i<setores.size();i++)
            cartao(quadro,setores.get(i),i*(largura+VAO),largura,
                    setores.size()<2?3:i==0?2:i==setores.size()-1?0:3);
    }

    /** Intensidade do pulso cardiaco, num ciclo de 1150 ms. */
    static float coracao(long agora,boolean reduzido){
        if(reduzido)return .75f;
        // f is the phase within the cycle; for example agora=1725 gives 575/1150 = 0.5.
        float f=agora%1150L/1150f;
        // Two beats, one at phase 0.02 at full strength and one at 0.22 at 80%, are merged by
        // taking their maximum.
        return Math.max(golpe(f,.02f),golpe(f,.22f)*.8f);
    }

    /** Forma batida e depois relaxada usada no pulso. */
    private static float golpe(float f,float centro){
        float d=f-centro;
        // Rises linearly over 0.05 and then decays over 0.22; with centro 0.02, f=0.045 gives 0.5
        // and f=0.17 gives 1-0.1/0.22 ≈ 0.545.
        return d<0f?0f:d<.05f?d/.05f:Math.max(0f,1f-(d-.05f)/.22f);
    }

    /** Pinta um cartao de combatente. */
    private static void cartao(Quadro q,Setor setor,int x,int largura,int lado){
        Pincel p=q.p;
        // A 300-wide screen gives (300-60)/3 = 80, which is below APERTADO, so densidade is 1.
        int h=32,y=0,densidade=largura<APERTADO?1:0;
        // Health at or below 0.001 counts as empty: the portrait dims to 0.35 alpha and a slash is
        // queued.
        boolean vazio=setor.vida()<=.001f;
        // Accent colour is red in danger, amber below 60% health, and blue otherwise.
        int cor=setor.perigo()?PERIGO:setor.vida()<.6f?0xFFFFC35A:0xFF7FD4FF;
        float pulso=setor.perigo()?coracao(q.agora,q.reduzido):0f;
        p.plate(x-1,y-1,largura+2,h+2,6,SintoniaCores.alfa(0xFF05090E,.62f));
        p.plate(x,y,largura,h,5,setor.perigo()?SintoniaCores.mix(0xE80D1620,0xE83A1216,.35f+.45f*pulso):0xE60D1620);
        p.fill(x+5,y,x+largura,y+1,SintoniaCores.alfa(cor,.95f));
        if(setor.perigo())p.anel(x,y,largura,h,5,SintoniaCores.alfa(PERIGO,.25f+.75f*pulso));
        int fx=x+4,fy=y+4,side=24;
        p.plate(fx,fy,side,side,4,0xFF142532);
        p.gradV(fx+1,fy+side/2,fx+side-1,fy+side-1,SintoniaCores.alfa(cor,0),SintoniaCores.alfa(cor,.35f));
        // The portrait is not drawn here but queued in q.corpos, inset one pixel inside its frame.
        q.corpos.add(new Quadro.Corpo("rosto:"+setor.corpo(),fx+1,fy+1,side-2,side-2,vazio?.35f:1f));
        p.anel(fx,fy,side,side,4,SintoniaCores.alfa(cor,setor.perigo()?.6f+.4f*pulso:.8f));
        int tx=x+(densidade!=0?31:33),tw=largura-(tx-x)-(densidade!=0?4:6);
        // Width kept for the location label: a fixed 6 in compact mode, where an arrow replaces
        // the label, otherwise the smaller of half the column and the label width at 0.68 scale.
        float petStr=densidade!=0?6f:Math.min(tw*.50f,p.largura(setor.onde())*.68f);
        if(densidade!=0)Kit.seta(p,tx+tw-3,y+8.2f,2.6f,lado,setor.perigo()?0xFFFFB9B3:0xFF8C9DAC);
        else Kit.encaixa(p,setor.onde(),tx+tw,y+5.5f,Math.round(tw*.50f),.68f,setor.perigo()?0xFFFFB9B3:0xFF8C9DAC,2);
        Kit.encaixa(p,setor.nome(),tx,y+5f,Math.round(tw-petStr-(densidade!=0?2:4)),.82f,0xFFFFFFFF,0);
        int bw=tw,bh=6,bx=tx,by=y+15;
        p.plate(bx,by,bw,bh,2,0xFF0A131B);
        // Fill lengths scale to the inner width bw-2; bw=40 at half health gives round(38*0.5) =
        // 19.
        int vida=Math.round((bw-2)*Kit.limita(setor.vida())),ghost=Math.round((bw-2)*Kit.limita(setor.fantasma()));
        // The lighter segment covers only the span by which the ghost value exceeds current
        // health.
        if(ghost>vida)p.fill(bx+1+vida,by+1,bx+1+ghost,by+bh-1,0xD0FFE9E6);
        if(vida>0){
            p.gradH(bx+1,by+1,bx+1+vida,by+bh-1,SintoniaCores.mix(cor,0xFF05090E,.4f),cor);
            p.fill(bx+1,by+1,bx+1+vida,by+2,SintoniaCores.alfa(0xFFFFFFFF,.2f));
            p.fill(bx+vida,by+1,bx+1+vida,by+bh-1,SintoniaCores.clarear(cor,.6f));
        }
        // Fixed divider tick at 30% of the inner bar width.
        int splitX=bx+1+Math.round((bw-2)*.3f);
        p.fill(splitX,by+1,splitX+1,by+bh-1,SintoniaCores.alfa(0xFF05090E,.85f));
        // Ally diamonds are capped at 3 in compact mode and 6 otherwise; 8 allies in the wide
        // layout show 6 diamonds and "+2".
        int mostrar=Math.min(densidade!=0?3:6,setor.aliados());
        for(int i=0;i<mostrar;i++)Kit.losango(p,tx+3+i*6.4f,y+26.2f,2.2f,2.2f,0xFF92CBA8);
        if(setor.aliados()>mostrar)p.textoEscala("+"+(setor.aliados()-mostrar),tx+3+mostrar*6.4f,y+23.6f,.68f,0xFF92CBA8,false,0);
        int kx=x+largura-10,ky=y+22+4;
        if(setor.perigo())triangulo(p,kx,ky,4.4f,SintoniaCores.mix(PERIGO,0xFFFFFFFF,.25f*pulso),pulso);
        else if(vazio)q.depois.add(()->Kit.seg(p,fx+3,fy+side-3,fx+side-3,fy+3,1.6f,PERIGO));
        if(setor.foco()){
            // Focus arrows bob on an 800 ms sine; with reduced motion the phase is fixed and sobe
            // is 0.
            float fase=q.reduzido?.5f:(q.agora%800L)/800f,sobe=q.reduzido?0f:-2.2f*(float)Math.sin(Math.PI*fase);
            float cfx=x+largura/2f;
            Kit.seta(p,cfx,y+h+4.6f+sobe,3.4f,3,cor);
            Kit.seta(p,cfx-8f,y+h+5.4f+sobe*.6f,2.5f,3,SintoniaCores.alfa(cor,.55f));
            Kit.seta(p,cfx+8f,y+h+5.4f+sobe*.6f,2.5f,3,SintoniaCores.alfa(cor,.55f));
        }
    }

    /** Triangulo de alerta com pulsacao e sinal de exclamacao no miolo. */
    static void triangulo(Pincel p,float cx,float cy,float raio,int cor,float pulso){
        // The triangle grows by up to 18% at full pulse.
        float k=1+.18f*pulso;
        Kit.tri(p,cx,cy-raio*k,cx+raio*k,cy+raio*.75f*k,cx-raio*k,cy+raio*.75f*k,cor);
        int miolo=0xFF1B0A0A;
        // Dark bar and dot form the exclamation mark.
        p.quad(cx-.55f,cy-raio*.35f,cx+.55f,cy-raio*.35f,cx+.4f,cy+raio*.22f,cx-.4f,cy+raio*.22f,miolo);
        p.quad(cx-.5f,cy+raio*.36f,cx+.5f,cy+raio*.36f,cx+.5f,cy+raio*.58f,cx-.5f,cy+raio*.58f,miolo);
    }

    /** Ponto na borda do retangulo na direcao do angulo informado, a partir do centro. */
    public static float[] ponto(float angulo,float x0,float y0,float x1,float y1){
        // Half extents are floored at 1 so that degenerate rectangles still give a finite
        // distance.
        float ca=(float)Math.cos(angulo),sa=(float)Math.sin(angulo),meiaW=Math.max(1f,(x1-x0)/2f),
                meiaH=Math.max(1f,(y1-y0)/2f);
        // k is the distance to the nearer edge, and an axis with a near-zero component gets 1e6 so
        // the other axis wins; angle 0 on 0..100 by 0..40 gives k=50 and the point (100,20).
        float k=Math.min(Math.abs(ca)<.001f?1e6f:meiaW/Math.abs(ca),
                Math.abs(sa)<.001f?1e6f:meiaH/Math.abs(sa));
        return new float[]{(x0+x1)/2f+ca*k,(y0+y1)/2f+sa*k};
    }

    /** Indica quando uma seta derivada do perigo pode ser desenhada. */
    public static boolean aponta(Setor setor){return setor.perigo()&&!Float.isNaN(setor.rumo());}

    /** Seta de alguem com perigo, com balanco e pulsacao de coracao. */
    public static void seta(Quadro q,Setor setor,float[] postoBorda){
        // Nothing is drawn unless the combatant is in danger and rumo is not NaN.
        if(!aponta(setor))return;
        Pincel p=q.p;
        float ca=(float)Math.cos(setor.rumo()),sa=(float)Math.sin(setor.rumo());
        // The arrow sways along its own direction by up to 3.2 pixels.
        float dentro=q.reduzido?0f:(float)Math.sin(q.agora*.0082)*3.2f;
        float pulso=coracao(q.agora,q.reduzido);
        float px=postoBorda[0]+ca*dentro,py=postoBorda[1]+sa*dentro;
        p.halo(px,py,18f,18f,PERIGO,.35f+.35f*pulso);
        float comp=10f,larg=7f;
        float bx=px+ca*comp,by=py+sa*comp;
        // Each wing tip sits 4 back and 7 to one side of the anchor.
        float asx=px-ca*4.0f-sa*larg,asy=py-sa*4.0f+ca*larg;
        float arx=px-ca*4.0f+sa*larg,ary=py-sa*4.0f-ca*larg;
        float rx=px-ca*.5f,ry=py-sa*.5f;
        // A slightly enlarged dark quad forms the outline, and two halves in PERIGO, one
        // lightened, are laid over it.
        p.quad(bx+ca*1.6f,by+sa*1.6f,asx-sa*1.4f,asy+ca*1.4f,rx-ca*1.6f,ry-sa*1.6f,arx+sa*1.4f,ary-ca*1.4f,0xC005090E);
        p.quad(bx,by,asx,asy,rx,ry,rx,ry,PERIGO);
        p.quad(bx,by,rx,ry,rx,ry,arx,ary,SintoniaCores.clarear(PERIGO,.25f));
    }
}
