package com.dragonminez.champions.microdash.client;

import com.dragonminez.champions.armas.integracao.ArmasArma;
import com.dragonminez.champions.armas.integracao.ArmasCompat;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsCombatApproachClientState;
import com.dragonminez.champions.client.ChampionsCombatClientState;
import com.dragonminez.champions.client.SuperDashClientState;
import com.dragonminez.champions.fight.ameaca.client.AmeacaClient;
import com.dragonminez.champions.fight.cadeia.CadeiaRegras;
import com.dragonminez.champions.fight.client.FightAfterimages;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightEffects;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.fight.client.ImpactoFxSoft;
import com.dragonminez.champions.fight.reactions.client.ReactionsClient;
import com.dragonminez.champions.fight.zanzoken.client.ZanzokenClient;
import com.dragonminez.champions.microdash.MicroDashC2S;
import com.dragonminez.champions.microdash.MicroDashConfig;
import com.dragonminez.champions.microdash.MicroDashRegras;
import com.dragonminez.champions.microdash.MicroDashS2C;
import com.dragonminez.champions.voo.client.VooDashCliente;
import com.dragonminez.client.events.LockOnEvent;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.TechniqueDispatcher;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client facade for micro-dash. Server-authoritative logic lives in
 * {@link MicroDashRegras}; this class owns only prediction, sound, FOV, HUD, and afterimages.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class MicroDashCliente {
    private MicroDashCliente(){}

    /**
     * Local mirror of the server chain state, used for prediction and the HUD.
     */
    private static final MicroDashRegras.Estado ESPELHO = new MicroDashRegras.Estado();
    private static int seq;
    /**
     * Counts perfect dodges by the local player since the last reset.
     */
    public static int perfeitos;
    private static final MicroDashRegras.PassoPrevisto PASSO = new MicroDashRegras.PassoPrevisto();
    // Orbita: curva ao redor do alvo travado durante strafe.
    private static boolean orbita; private static LivingEntity orbitaAlvo; private static double orbitaRaio;
    private static int corpoLocalId = Integer.MIN_VALUE;
    private static int fovTicks, flashTicks, semRecursoTicks; private static float fovK;
    private static long hudMostraAte;
    private static SoundInstance ultimoSom;

    // ── Integracao Kakarot: ativa por padrao; a system property em false desliga ──

    /** Ticks extras em que um R apertado durante o passo fica guardado para disparar ao fim dele. */
    public static final int BUFFER = 4;
    /** Kakarot/mergulho do micro-dash ativos por padrao;
     *  {@code -Ddragonminez.champions.microdashKakarot=false} volta ao caminho classico. */
    private static final boolean KAKAROT =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.microdashKakarot", "true"));
    /** Override por sessao de {@link #KAKAROT}; {@code null} = sem override. */
    public static volatile Boolean kakarotAuditOverride;
    /** Override por sessao do bloco polido; {@code null} = sem override. */
    public static volatile Boolean polidoAuditOverride;

    /** Contagem regressiva (ticks) do tremor de camera no primeiro passo polido; FX-only. */
    private static int tremorTicks;

    /** Sopro soft do passo no caminho classico (exige o soft profile ativo);
     *  {@code -Ddragonminez.champions.microdashSoproSoft=false} desliga. */
    private static final boolean SOPRO_SOFT =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.microdashSoproSoft", "true"));
    /** Override por sessao de {@link #SOPRO_SOFT}; {@code null} = sem override. */
    public static volatile Boolean soproAuditOverride;
    private static final FightEffects.FxSet TERRA = FightEffects.FxSet.lit("reacoes_terra");

    /** Chamado por dashes longos que assumem o corpo do jogador: aborta a previsao do micro-dash
     *  para nao duelar em {@code setDeltaMovement}. */
    public static void cederAoDashLongo(LocalPlayer player){
        // Stops the step, orbit and body tilt. FOV is cut so no dash effect lingers.
        PASSO.interromper();
        limparOrbita();
        if(player!=null)MicroDashCorpo.cancelarEntidade(player.m_19879_());
        fovTicks=0;
    }

    /** R: previsao local do micro-dash; durante um passo o input fica em buffer.
     *  @return true se o R foi consumido ou guardado. */
    public static boolean aoApertarR(LocalPlayer player, StatsData data, boolean forcado){
        MicroDashConfig.Valores v=MicroDashConfig.get();
        atualizarEscopo(player,data);
        if(!livre(player,data,forcado,v))return false;
        Minecraft mc=Minecraft.m_91087_(); float lado=0,frente=0;
        if(mc.f_91066_!=null){ // lado = dir - esq (raw keys)
            if(KeyBinds.isPhysicallyDown(mc.f_91066_.f_92085_))frente+=1;
            if(KeyBinds.isPhysicallyDown(mc.f_91066_.f_92087_))frente-=1;
            if(KeyBinds.isPhysicallyDown(mc.f_91066_.f_92086_))lado-=1;
            if(KeyBinds.isPhysicallyDown(mc.f_91066_.f_92088_))lado+=1;
        }
        // Apertado no meio do passo: guarda o input ate o passo acabar, mais BUFFER ticks.
        if(PASSO.tick>=0&&PASSO.tick<PASSO.dur-1){
            // The buffer lasts for the rest of the step plus BUFFER. With dur 6 at tick 2 that is
            // 4 + 3 = 7 ticks. A later press overwrites the stored direction.
            PASSO.bufferTicks=BUFFER+(PASSO.dur-1-PASSO.tick); PASSO.bufX=lado; PASSO.bufZ=frente; return true;
        }
        return disparar(player,data,lado,frente,v);
    }
    /** Pode disparar agora: skill, movimento livre, janela de esquiva perfeita, arma e combate. */
    static boolean livre(LocalPlayer player,StatsData data,boolean forcado,MicroDashConfig.Valores v){
        if(!v.ativo||player==null||data==null||data.getSkills().getSkillLevel("microdash")<1)return false;
        if(forcado||!movimentoLivre(player,data,v))return false;
        // The two counters are ticks and times 50 gives milliseconds. With a 200 ms window the
        // press is refused while the gap is at most 7 ticks (350 ≤ 360), which leaves 160 ms of
        // slack past the window.
        if(player.f_20916_>0&&ConfigManager.getCombatConfig().getEnablePerfectEvasion()&&
                (player.f_20917_-player.f_20916_)*50<=ConfigManager.getCombatConfig().getPerfectEvasionWindowMs()+160)return false;
        if(armaDoR(player)&&!MicroDashArma.liberaR(player,data))return false;
        return !v.soEmCombate||emCombate(player,data);
    }
    /** Se o estilo de Armas local assume o R. */
    static boolean armaDoR(LocalPlayer player){
        boolean temEstilo=ArmasCompat.estiloLocal(player);
        return MicroDashRegras.armaDoR(temEstilo,temEstilo&&divinoLocal(player));
    }
    /** Falhas de execucao ou de link com o mod de Armas contam como estilo nao divino. */
    private static boolean divinoLocal(LocalPlayer player){
        // Any runtime or linkage failure from the Armas mod counts as not divine.
        try{ return ArmasArma.estiloDivino(player)>=0; }
        catch(RuntimeException|LinkageError ignorado){ return false; }
    }

    static boolean movimentoLivre(LocalPlayer player,StatsData data,MicroDashConfig.Valores v){
        if(player==null||data==null||!player.m_6084_()||!data.getStatus().isHasCreatedCharacter())return false;
        boolean voando=data.getSkills().isSkillActive("fly");
        // Flying additionally needs vooPermitido. Whether the player is on the ground or in the
        // air is checked below only when not flying.
        if(!v.ativo||voando&&!vooPermitido(player,data,v))return false;
        if(data.getStatus().isStunned()||player.m_21023_(MainEffects.STUN.get())||
                data.getStatus().isActionCharging()||data.getStatus().getPotaraPoseTimer()>0||
                TechniqueDispatcher.isMovementRestrictedKiAttack(player,data))return false;
        if(SuperDashClientState.isActive(player.m_19879_())||
                ChampionsCombatApproachClientState.isActive(player.m_19879_()))return false;
        // Travas locais de combate, cinematica e reacao.
        if(ChampionsCombatClientState.isLocalMovementLocked()||
                ChampionsCinematicClientState.isLocalMotionLocked()||ReactionsClient.locksInput(player))
            return false;
        if(player.m_20159_()||player.m_21255_()||player.m_5803_())return false;
        if(!voando&&(player.m_20096_()?!v.noChao:!v.noAr))return false;
        if(ChampionsCombatClientState.isPursuitWindow()||
                ChampionsCombatClientState.isAirRecoveryWindow()||
                ChampionsCombatClientState.isLocalFollowupDefender())return false;
        if(ZanzokenClient.avisoNaTela())return false;
        // Recuar com aviso de ameaca na tela nao dispara.
        Minecraft mc=Minecraft.m_91087_();
        // Holding back while a threat warning is on screen does not fire. Any other key state
        // passes.
        return mc.f_91066_==null||!KeyBinds.isPhysicallyDown(mc.f_91066_.f_92087_)||!AmeacaClient.avisoNaTela();
    }

    /** Micro-dash em voo: exige noVoo e, fora do modo de voo de combate, noVooBusca. */
    static boolean vooPermitido(LocalPlayer player,StatsData data,MicroDashConfig.Valores v){
        if(!v.noVoo)return false;
        // Flight mode 1 is combat flight. Any other mode also needs noVooBusca.
        boolean combate=data.getStatus().getFlightMode()==1;
        if(!combate&&!v.noVooBusca)return false;
        return VooDashCliente.podeComecar(player);
    }

    private static StatsData dados(LocalPlayer player){
        return player==null?null:StatsProvider.get(StatsCapability.INSTANCE,player).orElse(null);
    }

    private static void atualizarEscopo(LocalPlayer player,StatsData data){
        if(player==null||data==null)return;
        // A reset only happens when the binding to this player and character token changes, so
        // switching characters drops every local prediction.
        if(ESPELHO.vincularPredicao(player,data.getPlayerQuestData().getRewardChoices().characterToken())){
            limparLocal();
            corpoLocalId=player.m_19879_();
        }
    }

    private static void limparLocal(){
        MicroDashArma.limparInvestida();
        MicroDashRasgo.limpar();
        MicroDashFx.limpar();
        MicroDashAnim.limpar();
        ESPELHO.zerar();PASSO.interromper();limparOrbita();
        // Integer.MIN_VALUE marks that no local body id is held.
        if(corpoLocalId!=Integer.MIN_VALUE)MicroDashCorpo.cancelarEntidade(corpoLocalId);
        corpoLocalId=Integer.MIN_VALUE;
        perfeitos=0;semRecursoTicks=0;flashTicks=0;fovTicks=0;fovK=0;hudMostraAte=0;
        if(ultimoSom!=null){Minecraft.m_91087_().m_91106_().m_120399_(ultimoSom);ultimoSom=null;}
    }

    @SubscribeEvent
    public static void onLogin(ClientPlayerNetworkEvent.LoggingIn event){
        MicroDashCorpo.limpar();
        ESPELHO.desvincularPredicao();
        limparLocal();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event){
        MicroDashCorpo.limpar();
        ESPELHO.desvincularPredicao();
        limparLocal();
    }

    // Em combate: timer de combate, lock valido, participante local ou golpe trocado recentemente.
    static boolean emCombate(LocalPlayer player,StatsData data){
        if(data.getCooldowns().hasCooldown("CombatTimer"))return true;
        if(LockOnEvent.validLockedTarget()!=null)return true;
        if(ChampionsCombatClientState.isLocalParticipant())return true;
        // The window is in seconds times 20 ticks. A 3 s setting counts a hit given or taken in
        // the last 60 ticks.
        int janela=(int)(MicroDashConfig.get().combateJanelaS*20);
        return player.m_21188_()!=null&&player.f_19797_-player.m_21213_()<janela
                ||player.m_21214_()!=null&&player.f_19797_-player.m_21215_()<janela;
    }

    private static boolean disparar(LocalPlayer player,StatsData data,float lado,float frente,MicroDashConfig.Valores v){
        long agora=System.currentTimeMillis();
        MicroDashRegras.fecharCadeiaVencida(ESPELHO,agora,v);
        int nivel=data.getSkills().getSkillLevel("microdash");
        MicroDashRegras.Situacao sit=new MicroDashRegras.Situacao();
        // This is always true here because livre already checked the combat requirement.
        sit.nivel=nivel; sit.emCombate=true; sit.noChao=player.m_20096_();
        sit.voando=data.getSkills().isSkillActive("fly");
        sit.vooCombate=sit.voando&&data.getStatus().getFlightMode()==1;
        sit.criativo=player.m_7500_()||player.m_5833_();
        sit.recursoAtual=v.usaKi()?data.getResources().getCurrentEnergy():data.getResources().getCurrentStamina();
        sit.recursoMax=v.usaKi()?data.getMaxEnergy():data.getMaxStamina();
        // Avalia 40 ms (2 ticks) a frente.
        MicroDashRegras.Motivo m=MicroDashRegras.avaliar(ESPELHO,agora+40L,sit,v);
        if(m==MicroDashRegras.Motivo.SEM_RECURSO){
            // The press is consumed so it cannot fall through to other uses of R.
            semRecurso(player); return true; // aviso local-only; nao envia input nem tira cadeia
        }
        if(m==MicroDashRegras.Motivo.RECARGA||m==MicroDashRegras.Motivo.CEDO){
            hudMostraAte=agora+1500; return true; // button pressed, but the dash is not ready yet
        }
        if(m!=MicroDashRegras.Motivo.OK)return false;
        // The link number is read before consumir so the effects use the link this press occupies.
        int elo=MicroDashRegras.proximoElo(ESPELHO,agora,v);
        MicroDashRegras.consumir(ESPELHO,agora,sit,v);
        // Em voo: pulo sobe, agachar desce.
        int subida=0; Minecraft mc=Minecraft.m_91087_();
        if(sit.voando&&mc.f_91066_!=null){if(KeyBinds.isPhysicallyDown(mc.f_91066_.f_92089_))subida=1;
            else if(KeyBinds.isPhysicallyDown(mc.f_91066_.f_92090_))subida=2;}
        boolean neutro=lado==0&&frente==0;
        // In flight, a pure up or down press is not neutral. Otherwise neutral steps back when
        // neutroRecua is set, and forward when it is not.
        if(neutro&&subida!=0)neutro=false;
        else if(neutro&&v.neutroRecua)frente=-1; else if(neutro)frente=1;
        double dist=MicroDashRegras.distancia(nivel,neutro&&v.neutroRecua,v);
        resolverDirecao(player,lado,frente,dist,subida,sit.voando);
        PASSO.dist=dist;PASSO.dur=v.duracaoTicks;PASSO.expoente=v.curvaExpoente;
        PASSO.teleporte=v.teleporte();PASSO.voo=sit.voando;PASSO.tick=0;
        // seq wraps at 8 bits, so 255 is followed by 0. The mirror stores it to match the server
        // reply.
        seq=(seq+1)&0xFF; ESPELHO.seq=seq;
        // Investida do estilo de Armas prevista so no chao.
        if(sit.noChao&&!sit.voando&&ArmasCompat.estiloLocal(player))
            MicroDashArma.preverInvestida(seq,v.duracaoTicks*50.0,player.m_20186_(),
                    CadeiaRegras.direcaoDosEixos(lado,frente));
        NetworkHandler.sendToServer(new MicroDashC2S(seq,lado,frente,(float)PASSO.dirX,(float)PASSO.dirZ,subida));
        // Corpo e efeitos previstos ja no press, na mesma direcao enviada ao servidor.
        animarPasso(player,MicroDashRegras.ladoDoClipe(lado,frente),PASSO.dirX,PASSO.dirZ,
                seq,subida,sit.voando,elo);
        efeitos(player,player.m_20185_(),player.m_20186_(),player.m_20189_(),elo,true,
                PASSO.dirX,PASSO.dirY,PASSO.dirZ,dist,sit.voando);
        // Camera shake only on the first link of a chain, and only with the polished block on.
        if(elo==0&&polido())tremorTicks=4; // tremor de camera no primeiro passo da cadeia
        if(!kakarot()||elo==0){ // classico: todo passo. Kakarot: so o 1o passo da cadeia
            // The FOV kick pulls in when stepping back, is small for a strafe, and is largest
            // forward.
            fovK=frente<-0.5f?-0.022f:(Math.abs(lado)>0.5f?0.016f:0.03f); // pull / strafe / forward
            fovTicks=6;
        }
        hudMostraAte=agora+2200;
        return true;
    }

    private static void resolverDirecao(LocalPlayer player,float lado,float frente,double dist,int subida,boolean voando){
        Minecraft mc=Minecraft.m_91087_();
        float yaw=mc.f_91063_.m_109153_().m_90593_()?mc.f_91063_.m_109153_().m_90590_():player.m_146908_();
        double fx=-Mth.m_14031_(yaw*0.017453292f),fz=Mth.m_14089_(yaw*0.017453292f); // chao: ignora pitch
        LivingEntity alvo=LockOnEvent.validLockedTarget(); double dAlvo=0;
        if(alvo!=null){double ax=alvo.m_20185_()-player.m_20185_(),az=alvo.m_20189_()-player.m_20189_();
            dAlvo=Math.sqrt(ax*ax+az*az);
            // Within 0.5 blocks of the target the lock is ignored. dAlvo goes back to 0, so orbit
            // and aimed flight never engage.
            if(dAlvo>0.5){fx=ax/dAlvo;fz=az/dAlvo;} else dAlvo=0;}
        // (-fz, fx) is perpendicular to the facing vector, and lado moves along it. The orbit is
        // cleared first, so only a strafe that qualifies below turns it back on.
        limparOrbita(); double pxv=-fz,pzv=fx,dx=fx*frente+pxv*lado,dz=fz*frente+pzv*lado; double dy=0;
        if(dAlvo>0&&Math.abs(lado)>0.5f&&Math.abs(frente)<0.5f){
            // Strafe com lock: segue a corda do circulo ao redor do alvo.
            double theta=Math.asin(Math.min(0.95,dist/(2*dAlvo)));
            orbita=true;orbitaAlvo=alvo;orbitaRaio=dAlvo;
            double ct=Math.cos(theta),st=Math.sin(theta); dx=pxv*lado*ct+fx*st; dz=pzv*lado*ct+fz*st;
        }
        if(voando){
            if(alvo!=null&&dAlvo>0&&Math.abs(frente)>0.5f&&Math.abs(lado)<0.5f){
                double ay=alvo.m_20186_()+alvo.m_20206_()*0.5-(player.m_20186_()+player.m_20206_()*0.5);
                double comp=Math.sqrt(dAlvo*dAlvo+ay*ay);
                // Forward or back in flight with a lock follows the straight 3D line between body
                // centres. The horizontal part shrinks by dAlvo/comp.
                if(comp>0.5){dx=fx*dAlvo/comp*frente;dz=fz*dAlvo/comp*frente;dy=ay/comp*frente;}
            }
            if(subida!=0)dy+=subida==1?1:-1;
            // Pure up or down in flight drops the horizontal part, so the step is strictly
            // vertical.
            if(lado==0&&frente==0&&subida!=0)dx=dz=0;
        }
        double comp=Math.sqrt(dx*dx+dy*dy+dz*dz);
        // A zero-length result falls back to a unit step opposite the facing vector, so the
        // normalisation below never divides by zero.
        if(comp<1e-4){dx=-fx;dz=-fz;dy=0;comp=1;}
        PASSO.dirX=dx/comp;PASSO.dirY=dy/comp;PASSO.dirZ=dz/comp;
    }

    private static void semRecurso(LocalPlayer player){
        semRecursoTicks=12; hudMostraAte=System.currentTimeMillis()+1800;
        tocar(MainSounds.NO_KI_FORM.get(),0.45f,1f,player.m_20185_(),player.m_20186_(),player.m_20189_(),false);
    }

    public static void receber(MicroDashS2C m){
        Minecraft mc=Minecraft.m_91087_();
        switch(m.tipo()){
        case 0->MicroDashConfig.usar(MicroDashConfig.deJson(m.json()));
        case 1->{
            StatsData data=dados(mc.f_91074_);
            if(mc.f_91074_==null||data==null)return;
            atualizarEscopo(mc.f_91074_,data);
            // Replies that do not match a pending seq are ignored.
            if(!ESPELHO.consumirResposta(m.a()))return;
            MicroDashArma.respostaInvestida(m.a(),m.b()==1);
            // 1 means accepted, and nothing more is undone.
            if(m.b()==1)return;
            MicroDashCorpo.cancelar(mc.f_91074_.m_19879_(),m.a()); // so o corpo deste seq
            if(kakarot())MicroDashAnim.parar(mc.f_91074_);
            MicroDashPostura.cancelar(mc.f_91074_); // passo rejeitado
            // The server code is clamped into the enum range, so an unknown value maps to the last
            // Motivo instead of throwing.
            MicroDashRegras.Motivo motivo=MicroDashRegras.Motivo.values()[
                    Mth.m_14045_(m.c(),0,MicroDashRegras.Motivo.values().length-1)];
            // tick -1 means no step is running. Only a step still moving is stopped and has its
            // horizontal speed cut to 30%.
            if(PASSO.tick>=0){ // passo rejeitado ainda em andamento
                boolean livre=movimentoLivre(mc.f_91074_,data,MicroDashConfig.get());
                PASSO.interromper();limparOrbita();
                if(!livre)MicroDashCorpo.cancelarEntidade(mc.f_91074_.m_19879_());
                if(livre)mc.f_91074_.m_20256_(mc.f_91074_.m_20184_().m_82542_(0.3,1,0.3));
            }
            if(motivo==MicroDashRegras.Motivo.SEM_RECURSO&&mc.f_91074_!=null)semRecurso(mc.f_91074_);
            // A cooldown rejection starts the local cooldown from config. Any other rejection
            // hands back one chain link, never below zero.
            if(motivo==MicroDashRegras.Motivo.RECARGA)
                ESPELHO.recargaAteMs=System.currentTimeMillis()+MicroDashConfig.get().recargaCadeiaMs;
            else if(ESPELHO.elo>0)ESPELHO.elo--;
        }
        case 2->{
            if(mc.f_91073_==null)return;
            Entity remoto=mc.f_91073_.m_6815_(m.a());
            // Own steps and invalid side codes are ignored, since the local step was already
            // animated on press.
            if(remoto==null||remoto==mc.f_91074_||!MicroDashS2C.ladoValido(m.b()))return;
            int subida=MicroDashS2C.vertical(m.b());boolean voando=MicroDashS2C.voo(m.b());
            double ivx=m.gx(),ivz=m.gz(),ivy=subida==1?1:subida==2?-1:0;
            // When the move has both a vertical and a horizontal part, each axis is scaled by
            // 1/√2. A unit horizontal direction plus ±1 vertical then stays length 1.
            if(subida!=0&&Math.abs(ivx)+Math.abs(ivz)>1e-3){ivx*=0.7071;ivz*=0.7071;ivy*=0.7071;}
            animarPasso(remoto,MicroDashS2C.lado(m.b()),ivx,ivz,m.c()&255,subida,voando,
                    Math.max(0,m.d()-1));
            efeitos(remoto,m.fx(),m.fy(),m.fz(),Math.max(0,m.d()-1),false,
                    ivx,ivy,ivz,MicroDashConfig.get().distancia,voando);
        }
        case 3->{
            if(mc.f_91073_==null)return;
            Entity alvoP=mc.f_91073_.m_6815_(m.a());
            if(alvoP==null)return;
            boolean eu=alvoP==mc.f_91074_;
            // The slow-mo option replaces any FOV kick in progress with a stronger pull-in over 8
            // ticks.
            if(eu){perfeitos++;flashTicks=7;if(MicroDashConfig.get().perfeitoSlowMo){fovK=-0.045f;fovTicks=8;}}
            tocar(MainSounds.CHAMPIONS_ZANZOKEN_TIGHT.get(),eu?0.55f:0.3f,1.45f,
                    alvoP.m_20185_(),alvoP.m_20186_(),alvoP.m_20189_(),false);
            // Eco branco na posicao de quem esquivou.
            FightAfterimages.spawn(new FightAfterimages.Echo(
                    alvoP.m_9236_().m_46467_(),alvoP.m_20182_(),
                    alvoP instanceof LivingEntity le?le.f_20883_:alvoP.m_146908_(),
                    "combat.per_eco",0.0,0xFFFFFF,0.5f,6f,
                    alvoP.m_20206_()/1.8f,-1));
        }
        }
    }

    private static final RandomSource SORTE = RandomSource.m_216327_();

    /** Animacao do passo, local no press ou alheia via S2C. Kakarot: postura ou clipe; no classico (e
     *  Kakarot no ar sem voo) inclina o corpo. Sem direcao horizontal usa o yaw do corpo e o lado do clipe. */
    private static void animarPasso(Entity alvo,int lado,double gx,
                                    double gz,int id,int subida,boolean voo,int eco){
        if(alvo==null||!MicroDashS2C.ladoValido(lado))return;
        if(kakarot()){
            if(MicroDashPostura.passo(alvo,lado,id,voo))return;
            MicroDashAnim.tocar(alvo,lado,subida,voo,eco);
            // On the Kakarot path the body only tilts when airborne and not flying. It returns on
            // the ground or in flight.
            if(voo||alvo.m_20096_())return;
        }
        double px,pz;
        double len=Math.sqrt(gx*gx+gz*gz);
        if(!Double.isFinite(len)||len<1e-6){
            float y=alvo instanceof LivingEntity le?le.f_20883_:alvo.m_146908_();
            double ys=-Mth.m_14031_(y*0.017453292f),yc=Mth.m_14089_(y*0.017453292f);
            // With no usable direction, lado 3 and 4 take the two perpendiculars of the body yaw,
            // 2 takes the reverse of it, and any other value takes the yaw itself.
            px=lado==3?-yc:lado==4?yc:lado==2?-ys:ys; pz=lado==3?ys:lado==4?-ys:lado==2?-yc:yc;
        }else{px=gx/len;pz=gz/len;}
        MicroDashCorpo.inclinar(alvo,px,pz,id);
    }

    private static void limparOrbita(){orbita=false;orbitaAlvo=null;orbitaRaio=0;}

    /** Kill-switch da apresentacao Kakarot local; o override de sessao vence a property. */
    static boolean kakarot(){
        // The session override wins over the system property when set.
        Boolean ab=kakarotAuditOverride;
        return ab!=null?ab:KAKAROT;
    }
    /** Bloco polido (tremor, som escalonado): so com Kakarot ativo, desligavel pelo override de sessao. */
    public static boolean polido(){
        Boolean ab=polidoAuditOverride;
        // Off whenever Kakarot is off, whatever the override says.
        return kakarot()&&(ab==null||ab);
    }

    /** Sopro soft: override de sessao ou property, e o soft profile precisa estar ativo. */
    static boolean soproSoft(){
        Boolean ab=soproAuditOverride;
        // Needs the soft profile active even when the override is true.
        return (ab!=null?ab:SOPRO_SOFT)&&ImpactoFxSoft.ativo();
    }

    static void efeitos(Entity alvo,double fx,double fy,double fz,int eco,
                        boolean eu,double gx,double gy,double gz,double dist,boolean noAr){
        float yaw=alvo instanceof LivingEntity le?le.f_20883_:alvo.m_146908_();
        // The Kakarot path replaces all classic effects below.
        if(kakarot()){efeitosKakarot(alvo,fx,fy,fz,eco,eu,gx,gy,gz,dist,noAr,yaw);return;}
        float trilha=eu?0.30f:0.36f;
        FightAfterimages.spawn(new FightAfterimages.Echo(alvo.m_9236_().m_46467_(),
                new Vec3(fx,fy,fz),yaw,"combat.per_eco",0.0,0x5AA8FF,
                trilha,4f,alvo.m_20206_()/1.8f,-1));
        if(soproSoft()){
            double ng=Math.sqrt(gx*gx+gz*gz);
            if(!Double.isFinite(ng)||ng<1e-6){ng=1;gx=-Mth.m_14031_(yaw*0.017453292f);gz=Mth.m_14089_(yaw*0.017453292f);}
            Vec3[] ancora={new Vec3(fx,fy,fz),new Vec3(gx/ng,0,gz/ng)};
            // Intensidade cresce com o elo da cadeia, ate 4.
            FightEffects.spawn(FightClock.now(),TERRA,"reacoes_terra.passo",9f,alvo.m_20206_()/1.8f,
                    a->ancora,0f,0f,Math.min(1f,0.25f*Math.min(4,eco)));
        }else if(alvo.m_20096_()){
            alvo.m_9236_().m_7106_(ParticleTypes.f_123759_,fx,fy+0.05,fz,0,0.01,0);
            if(eco==0)alvo.m_9236_().m_7106_(ParticleTypes.f_123796_,fx,fy+0.1,fz,0,0.02,0);
        }else alvo.m_9236_().m_7106_(ParticleTypes.f_123796_,fx,fy+0.9,fz,0,0,0);
        // Each link scales the volume by 0.8, counting at most 4 links. The player's own link 2
        // plays at 0.55 × 0.64 ≈ 0.35.
        float vol=(eu?0.55f:0.32f)*(float)Math.pow(0.8,Math.min(4,eco));
        float pitch=1.12f+(SORTE.m_188501_()-0.5f)*0.1f+eco*0.03f;
        tocar(MainSounds.TP.get(),vol,pitch,fx,fy,fz,eu);
    }

    /** Efeitos do passo Kakarot: rasgo, fx do passo, poeira no chao e som. */
    static void efeitosKakarot(Entity alvo,double fx,double fy,double fz,int eco,
                               boolean eu,double gx,double gy,double gz,double dist,boolean noAr,float yaw){
        Vec3 dir=new Vec3(gx,gy,gz);
        if(!Double.isFinite(dir.m_82556_())||dir.m_82556_()<1e-6)
            dir=new Vec3(-Mth.m_14031_(yaw*0.017453292f),0,Mth.m_14089_(yaw*0.017453292f));
        Vec3 d=dir.m_82541_();
        Vec3 pe=new Vec3(fx,fy,fz);
        double esc=alvo.m_20206_()/1.8;
        boolean noChao=!noAr&&alvo.m_20096_();
        // Semente estavel por passo.
        int mseed=alvo.m_19879_()*31+eco*7+(int)(alvo.m_9236_().m_46467_()&1023);
        Minecraft mc=Minecraft.m_91087_();
        // Proprio passo em primeira pessoa: o rasgo muda de modo e toma o lado relativo a camera.
        boolean alvoAqui=eu&&mc.f_91066_!=null&&mc.f_91066_.m_92176_().m_90612_();
        Vec3 centro=pe.m_82520_(0,alvo.m_20206_()*0.5,0);
        int ladoCamera=1;
        // The sign says which side of the camera's horizontal axis the step goes. It is +1 when
        // the dot product is zero.
        if(alvoAqui)ladoCamera=d.m_82526_(Vec3.m_82498_(0f,mc.f_91063_.m_109153_().m_90590_())
                .m_82537_(new Vec3(0,1,0)))>=0.0?1:-1;
        MicroDashRasgo.iniciar(alvo,centro,centro.m_82549_(d.m_82490_(dist)),alvo.m_20206_(),mseed,
                alvoAqui,ladoCamera);
        // Em primeira pessoa o proprio passo fica so com o rasgo.
        if(!alvoAqui)MicroDashFx.passo(pe,d,dist,esc,noAr,noChao,mseed);
        if(noChao&&ImpactoFxSoft.ativo()){
            Vec3[] ancora={pe,new Vec3(d.f_82479_,0,d.f_82481_)};
            FightEffects.spawn(FightClock.now(),TERRA,"reacoes_terra.passo_poeira",9f,esc,a->ancora,
                    0f,0f,Math.min(1f,0.25f*Math.min(4,eco)));
        }
        float vol,pitch;
        if(polido()){
            // Volume cai por elo com piso 0,62; pitch sobe por elo, alterna nos impares e tem teto 1,34.
            vol=(eu?0.55f:0.32f)*(float)Math.max(0.62,Math.pow(0.88,eco));
            pitch=Math.min(1.34f,1.1f+Math.min(eco,8)*0.022f+(eco%2==1?0.045f:0f)
                    +(SORTE.m_188501_()-0.5f)*0.04f);
        }else{
            vol=(eu?0.55f:0.32f)*(float)Math.pow(0.8,Math.min(4,eco));
            pitch=1.12f+(SORTE.m_188501_()-0.5f)*0.1f+Math.min(eco,6)*0.03f;
        }
        tocar(MainSounds.TP.get(),vol,pitch,fx,fy,fz,eu);
    }

    /** Toca o som; o som do proprio jogador interrompe o anterior dele antes de tocar. */
    static void tocar(SoundEvent som,float vol,float pitch,double x,double y,double z,boolean proprio){
        Minecraft mc=Minecraft.m_91087_();if(mc.m_91106_()==null)return;
        // Only the player's own sounds cut their previous one. Remote steps overlap.
        if(proprio&&ultimoSom!=null)mc.m_91106_().m_120399_(ultimoSom);
        SimpleSoundInstance s=new SimpleSoundInstance(som,SoundSource.PLAYERS,vol,pitch,SORTE,x,y,z);
        mc.m_91106_().m_120367_(s); if(proprio)ultimoSom=s;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event){
        // Only the START phase of the local player on the client side runs.
        if(event.phase!=TickEvent.Phase.START||!event.player.m_9236_().m_5776_())return;
        Minecraft mc=Minecraft.m_91087_();if(event.player!=mc.f_91074_)return;
        LocalPlayer player=mc.f_91074_;
        StatsData data=dados(player);
        // Losing stats data drops every local prediction and effect.
        if(data==null){limparLocal();return;}
        atualizarEscopo(player,data);
        MicroDashCorpo.podar();
        if(fovTicks>0)fovTicks--;
        if(tremorTicks>0)tremorTicks--;
        if(flashTicks>0)flashTicks--;if(semRecursoTicks>0)semRecursoTicks--;
        // When the step cannot continue, orbit, body tilt and FOV kick all stop, and the buffer is
        // not handled this tick.
        if(!PASSO.continuar(movimentoLivre(player,data,MicroDashConfig.get()))){
            limparOrbita(); MicroDashCorpo.cancelarEntidade(player.m_19879_()); fovTicks=0; return;
        }
        if(PASSO.tick>=0){
            double passo=MicroDashRegras.passo(PASSO.tick,PASSO.dur,PASSO.dist,PASSO.expoente,PASSO.teleporte);
            Vec3 vi=player.m_20184_();
            if(PASSO.voo){ // voo: soma o passo ao movimento atual
                player.m_20256_(vi.m_82520_(PASSO.dirX*passo,PASSO.dirY*passo,PASSO.dirZ*passo));
                // Flight steps reset fall distance on every tick.
                player.f_19789_=0;
                if(++PASSO.tick>=PASSO.dur)PASSO.tick=-1;
            }else{
                // Chao: no ar durante o passo a queda fica amortecida.
                double yCusto=player.m_20096_()?vi.f_82480_:Math.max(vi.f_82480_,-0.05)*0.5;
                double cx2=0,cz2=0;
                if(orbita&&orbitaAlvo!=null&&orbitaAlvo.m_6084_()){
                    double ddx=player.m_20185_()-orbitaAlvo.m_20185_(),ddz=player.m_20189_()-orbitaAlvo.m_20189_();
                    double dd=Math.sqrt(ddx*ddx+ddz*ddz);
                    // Pulls the player back by half the radius error each tick. At radius 5 and
                    // distance 5.4, this moves them 0.2 blocks toward the target.
                    if(dd>0.5){double c=(dd-orbitaRaio)*0.5/dd;cx2=-ddx*c;cz2=-ddz*c;}
                }
                // This sets the velocity outright rather than adding to it. That is why long
                // dashes must call cederAoDashLongo to avoid fighting over it.
                player.m_20334_(PASSO.dirX*passo+PASSO.carX+cx2,yCusto,PASSO.dirZ*passo+PASSO.carZ+cz2);
                PASSO.carX*=0.5;PASSO.carZ*=0.5;
                if(++PASSO.tick>=PASSO.dur){
                    // Orbita nao impulsiona no fim.
                    double slice=orbita?0:(PASSO.teleporte?0.4:1.0)*MicroDashConfig.get().momento*PASSO.dist/PASSO.dur;
                    PASSO.carX=PASSO.dirX*slice;PASSO.carZ=PASSO.dirZ*slice;PASSO.tick=-1;
                }
            }
        }else if(Math.abs(PASSO.carX)+Math.abs(PASSO.carZ)>1e-3){PASSO.carX*=0.5;PASSO.carZ*=0.5;}
        // Buffer: passo terminou -> dispara o input guardado; senao o buffer esfria.
        if(PASSO.bufferTicks>0&&PASSO.tick<0){
            PASSO.bufferTicks=0;
            if(livre(player,data,false,MicroDashConfig.get()))disparar(player,data,PASSO.bufX,PASSO.bufZ,MicroDashConfig.get());
        }else if(PASSO.bufferTicks>0)PASSO.bufferTicks--;
    }

    /** Tremor de camera do primeiro passo polido, escalado pelos efeitos de tela do vanilla. */
    @SubscribeEvent
    public static void onCamera(ViewportEvent.ComputeCameraAngles event){
        if(tremorTicks<=0||!FightScreen.effects())return;
        Minecraft mc=Minecraft.m_91087_();
        // Vanilla screen-effect scale. At 0.01 or below there is no shake at all.
        float cap=mc.f_91066_.m_231924_().m_231551_().floatValue(); // escala de efeitos de tela
        if(cap<=0.01f)return;
        // Envelope amortecido em 4 ticks (fracao real)
        float gate=Mth.m_14036_((tremorTicks-(float)event.getPartialTick())/4f,0f,1f)*cap;
        float t=(float)(mc.f_91074_==null?0:mc.f_91074_.f_19797_)+(float)event.getPartialTick();
        event.setYaw(event.getYaw()+Mth.m_14031_(t*2.7f)*0.55f*gate*gate);
        event.setPitch(event.getPitch()+Mth.m_14089_(t*3.3f)*0.40f*gate*gate);
    }

    @SubscribeEvent
    public static void onFov(ComputeFovModifierEvent event){
        LocalPlayer player=Minecraft.m_91087_().f_91074_;
        if(event.getPlayer()!=player)return;
        StatsData data=dados(player);
        if(data!=null)atualizarEscopo(player,data);
        if(fovTicks<=0)return;
        // sin(fovTicks/6·π) is 0 at 6 ticks and peaks at 3, so the kick swells and fades. The
        // 8-tick slow-mo value still gives a positive s² on the first ticks. The result is clamped
        // to 0.8–1.16.
        float s=Mth.m_14031_(fovTicks/6f*3.1415927f);float vg=Minecraft.m_91087_().f_91066_.m_231925_().m_231551_().floatValue();
        event.setNewFovModifier(Mth.m_14036_(event.getNewFovModifier()*(1+fovK*s*s*vg),0.8f,1.16f));
    }

    @SubscribeEvent
    public static void onHud(RenderGuiOverlayEvent.Post event){
        // Drawn once per frame, after the crosshair layer.
        if(event.getOverlay()!=VanillaGuiOverlay.CROSSHAIR.type())return;
        if(TabListGate.hidesHud())return;
        Minecraft mc=Minecraft.m_91087_();
        LocalPlayer player=mc.f_91074_;
        // HUD escondido ou tela aberta: nao desenha.
        if(player==null||mc.f_91066_.f_92062_||mc.f_91080_!=null)return;
        StatsData data=dados(player);
        if(data==null)return;
        atualizarEscopo(player,data);
        GuiGraphics g=event.getGuiGraphics();int w=g.m_280182_(),h=g.m_280206_();
        if(flashTicks>0){ // flash da esquiva perfeita
            // At full flash the alpha is 0.24 × 255 ≈ 61, and it falls with the square of the
            // remaining ticks.
            float k=flashTicks/7f; g.m_280509_(0,0,w,h,(int)(k*k*0.24f*255)<<24|0xFFFFFF);
        }
        // The perfect-dodge flash above is drawn even when the pips are hidden.
        long agora=System.currentTimeMillis();if(agora>hudMostraAte)return;
        int nivel=data.getSkills().getSkillLevel("microdash");
        if(nivel<1)return;
        MicroDashConfig.Valores v=MicroDashConfig.get();
        int max=MicroDashRegras.cadeiaMax(nivel,v);
        boolean recarga=agora<ESPELHO.recargaAteMs;
        // cheio is the number of links already used. During the cooldown every pip shows as spent.
        int cheio=recarga?max:Math.min(max,MicroDashRegras.proximoElo(ESPELHO,agora,v));
        // Fully visible until the last 400 ms. With 200 ms left, the alpha factor is 0.5.
        float k=Mth.m_14036_((hudMostraAte-agora)/400f,0,1); // 0,4s de fade-out
        // Each pip takes 6 px: 3 px lit plus a 1 px dark border each side. Three pips span 17 px,
        // centred 13 px below the screen centre.
        int cx=w/2,y=h/2+13,len=max*6-1,x0=cx-len/2;
        // Sem recurso: os pips tremem.
        int shake=semRecursoTicks>0?(semRecursoTicks%2==0?1:-1):0;
        for(int i=0;i<max;i++){
            int x=x0+i*6+shake,ready=i>=cheio?1:0;
            int sing=semRecursoTicks>0?0xE0504A:ready!=0?0x9FE6FF:0x3A5566,a=(int)((ready!=0?0.9f:0.45f)*k*255);
            g.m_280509_(x-1,y-1,x+4,y+2,(int)(a*0.55f)<<24); // fundo escuro do pip
            g.m_280509_(x,y,x+3,y+1,a<<24|sing);
        }
        if(recarga){ // barra de recarga da cadeia
            // The bar fills as the cooldown runs out. Math.max(1, ...) avoids dividing by zero
            // when recargaCadeiaMs is 0.
            float p=Mth.m_14036_(1-(ESPELHO.recargaAteMs-agora)/(float)Math.max(1,v.recargaCadeiaMs),0,1);
            g.m_280509_(x0,y+3,x0+(int)(len*p),y+4,(int)(0.7f*k*255)<<24|0x9FE6FF);
        }
    }
}
