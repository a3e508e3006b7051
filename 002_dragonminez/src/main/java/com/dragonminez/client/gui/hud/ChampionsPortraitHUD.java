/*
 * Draws a portrait-style combat HUD into the overlay frame's "player" slot. The HUD shows a bust
 * of the HUD player, smoothed health, ki, stamina, posture and transformation bars, the player's
 * name, power release and optional numbers. render takes either exact values from the numeric
 * display client state, asking for a resync when they are missing, or the player's and stats'
 * float values. It turns them into 0–1 ratios that drive static motion objects, which keep their
 * animation state from frame to frame. Drawing runs under a clip and a scaled pose that are undone
 * in finally blocks. portrait briefly overwrites the player's rotations and sets renderingPortrait
 * so this HUD is skipped while the bust is drawn.
 */
package com.dragonminez.client.gui.hud;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsHudDensity;
import com.dragonminez.champions.client.ChampionsNumericDisplayClientState;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.FusionClient;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.client.TransformationCamera;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.MenuFadeContext;
import com.dragonminez.client.render.PortraitRenderContext;
import com.dragonminez.client.util.ChampionsExactDisplay;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;
import com.dragonminez.common.config.HudStyle;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.systems.RenderSystem;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Portrait-style combat HUD: player bust with health, ki, stamina and posture bars. */
public final class ChampionsPortraitHUD {
    /**
     * Smoothed bar state kept across frames; each bar snaps to its target through reset on a fresh
     * session and otherwise moves toward it through update with the frame's dt.
     */
    private static final CombatResourceMotion HP = new CombatResourceMotion(), KI=new CombatResourceMotion(),
        STAMINA=new CombatResourceMotion(), POSTURE=new CombatResourceMotion();

    /**
     * Transformation bar, which snaps to its target when the subject changes or the target falls
     * to zero.
     */
    private static final CombatResourceMotion TRANSFORM = new CombatResourceMotion();
    private static final PostureBreakMotion POSTURE_BREAK = new PostureBreakMotion();
    /**
     * subject and world hold the last drawn player and level, previous is the last frame's
     * nanoTime with zero meaning no prior frame, and opened is when the reveal fade started.
     */
    private static UUID subject; private static Object world; private static long previous, opened;
    /**
     * previousPostureKnown lets posture snap instead of animating on the frame its value first
     * becomes known.
     */
    private static boolean renderingPortrait, previousPostureKnown;
    private static final int GREEN=0xFF55EE86, CYAN=0xFF43D4FA, GOLD=0xFFFFCF59, TEXT=0xFFE2EDF2;

    /**
     * The overlay ignores the gui and partial tick and draws only from the screen size.
     */
    public static final IGuiOverlay OVERLAY=(gui, graphics, partialTick, width, height)->render(graphics,width,height);

    private ChampionsPortraitHUD(){}
    private static Component text(String value){return Component.m_237113_(value).m_130948_(Style.f_131099_.m_131150_(ChampionsMenuTheme.font()));}
    /**
     * Returns 0 for a NaN or infinite input or a max of zero or less, and otherwise clamps; 30/120
     * gives 0.25 and 150/100 gives 1.
     */
    private static float ratio(float current,float max){return Float.isFinite(current)&&Float.isFinite(max)&&max>0F?Mth.m_14036_(current/max,0F,1F):0F;}

    public static void render(GuiGraphics graphics,int width,int height){
        Minecraft mc=Minecraft.m_91087_(); GeneralUserConfig settings=ConfigManager.getUserConfig();
        // Zeroing previous makes the next visible frame reset every bar and replay the reveal.
        if(mc.f_91066_.f_92062_||mc.f_91066_.f_92063_||mc.f_91080_!=null){previous=0;return;}
        // These early returns keep previous, but a gap longer than one second still restarts the
        // reveal later; renderingPortrait stops a nested call while the bust is being drawn.
        if(mc.f_91074_==null||mc.f_91066_.f_92062_||mc.f_91066_.f_92063_||renderingPortrait||settings.getHudStyle()!=HudStyle.PORTRAIT||ChampionsCinematicClientState.isLocalHudHidden())return;
        OverlayPacking.Box slot=ChampionsOverlayFrame.slot("player"); if(slot==null){previous=0;return;}
        Player player=FusionClient.hudPlayer();
        StatsProvider.get(StatsCapability.INSTANCE,player).ifPresent(s->{StatsData d=(StatsData)s;
            // A player without a created character gets no HUD, and the timing state is left as it
            // was.
            if(!d.getStatus().isHasCreatedCharacter())return; boolean exact=ChampionsExactDisplay.exact(player);
            ChampionsNumericDisplayClientState.View lv=ChampionsNumericDisplayClientState.get(player);
            // Exact mode needs an exact snapshot that is available; otherwise it requests a resync
            // and clears lv, so the exact ratios get null inputs.
            if(exact&&(lv==null||!lv.exact()||ChampionsNumericDisplayClientState.isSnapshotUnavailable(player))){
                ChampionsNumericDisplayClientState.requestResync(player);lv=null;
            }
            float health=exact?ChampionsExactDisplay.ratio(lv==null?null:lv.currentHealth(),lv==null?null:lv.maxHealth()):ratio(player.m_21223_(),(float)player.m_21133_(Attributes.f_22276_));
            float ki=exact?ChampionsExactDisplay.ratio(lv==null?null:lv.currentKi(),lv==null?null:lv.maxKi()):ratio(d.getResources().getCurrentEnergy(),d.getMaxEnergy()),
                stamina=exact?ChampionsExactDisplay.ratio(lv==null?null:lv.currentStamina(),lv==null?null:lv.maxStamina()):ratio(d.getResources().getCurrentStamina(),d.getMaxStamina());
            // In legacy mode posture counts as broken only when poise is at or below zero and the
            // stun effect is active; no accumulated value is passed.
            PortraitPostureState posture=exact?PortraitPostureState.resolve(lv==null?null:lv.postureRemaining(),lv==null?null:lv.postureMaximum(),lv==null?null:lv.postureAccumulated(),lv!=null&&lv.postureBroken()):PortraitPostureState.resolve(BigDecimal.valueOf(d.getResources().getCurrentPoise()),BigDecimal.valueOf(d.getMaxPoise()),null,d.getResources().getCurrentPoise()<=0F&&player.m_21023_(MainEffects.STUN.get()));
            boolean hasPoise=posture.present(),poiseKnown=posture.known(),poiseBroken=posture.broken(); float p=posture.fraction(); long now=System.nanoTime();
            // fresh is true when the player's UUID or the world reference has changed; that case,
            // or previous being zero, resets all four bars and the break animation. A gap of more
            // than one second only restarts the reveal.
            boolean fresh=!player.m_20148_().equals(subject)||world!=mc.f_91073_; if(fresh||previous==0){subject=player.m_20148_();world=mc.f_91073_;opened=now;HP.reset(health);KI.reset(ki);STAMINA.reset(stamina);POSTURE.reset(p);POSTURE_BREAK.reset();} if(now-previous>1_000_000_000L)opened=now;
            // dt is zero on the first frame and capped at 0.25 s, so a 600 ms stall advances the
            // bars by 0.25 s.
            float dt=previous==0?0:Math.min(.25F,(now-previous)/1_000_000_000F);previous=now;
            // An exact view that has not arrived shows empty bars rather than animating toward
            // stale values.
            if(exact&&lv==null){HP.reset(0F);KI.reset(0F);STAMINA.reset(0F);}else{HP.update(health,dt);KI.update(ki,dt);STAMINA.update(stamina,dt);}
            // Posture animates only when its value was known on both this frame and the last one;
            // otherwise it snaps.
            if(poiseKnown&&previousPostureKnown){POSTURE.update(p,dt);}else{POSTURE.reset(p);}previousPostureKnown=poiseKnown;POSTURE_BREAK.update(now,hasPoise&&poiseKnown,poiseBroken);
            // Fades in over 280 ms with smoothstep easing; at 70 ms t is 0.25, giving 0.0625 × 2.5
            // ≈ 0.156.
            float reveal=Mth.m_14036_((now-opened)/280_000_000F,0,1);reveal=reveal*reveal*(3-2*reveal);
            // The configured scale is clamped to 0.5–3 and multiplied by the density factor, then
            // capped so the 222-unit layout fits in width − 12 with a floor of 0.35. At width 400
            // the cap is 388/222 ≈ 1.75. The shader colour is copied so the finally block can
            // restore it.
            float local=Mth.m_14036_(settings.getChampionsHudScale(),0.5F,3.0F)*ChampionsHudDensity.factor();local=Math.min(local,Math.max(.35F,(width-12)/222F));int left=slot.x(),top=slot.y();float[] color=RenderSystem.getShaderColor().clone();
            // The clip is set in screen coordinates before the pose is translated and scaled, so
            // it covers the whole slot whatever the local scale.
            graphics.m_280262_();graphics.m_280588_(slot.x(),slot.y(),slot.x()+slot.width(),slot.y()+slot.height());graphics.m_280168_().m_85836_();graphics.m_280168_().m_252880_(left,top,0F);graphics.m_280168_().m_85841_(local,local,1F);
            // The portrait recoil grows with the health bar's damage and the fight camera scale.
            float recoil=HP.damage()*FightCamera.cameraScale();
            MenuFadeContext.begin(reveal);graphics.m_280246_(1,1,1,1);try{
                ChampionsHudBounds.report(HudStyle.PORTRAIT,graphics,0,0,220,88);
                boolean effects=settings.getCinematicScreenEffects();
                // Particle count per bar is 0 on LOW, 3 on MEDIUM and 5 otherwise, and 0 when
                // shake intensity is zero. Ki gets one fewer and stamina two fewer, so MEDIUM
                // gives 3, 2 and 1.
                int particles="LOW".equals(settings.getCinematicQuality())?0:("MEDIUM".equals(settings.getCinematicQuality())?3:5);
                if(settings.getCinematicShakeIntensity()==0)particles=0;
                PortraitHudPainter.portraitLight(graphics,HP,now/1e9,effects);
                PortraitHudPainter.bar(graphics,PortraitHudLayout.HEALTH,HP,GREEN,now/1e9,effects,particles);
                PortraitHudPainter.bar(graphics,PortraitHudLayout.KI,KI,CYAN,now/1e9,effects,Math.max(0,particles-1));
                PortraitHudPainter.bar(graphics,PortraitHudLayout.STAMINA,STAMINA,GOLD,now/1e9,effects,Math.max(0,particles-2));
                if(hasPoise){
                    // An unbroken bar blends from violet toward orange as p rises past 0.65; p =
                    // 0.825 gives t = 0.5.
                    int poiseC=poiseBroken?0xFFFF8168:mix(0xFFC1ADFF,0xFFFFAE6C,Mth.m_14036_((p-.65F)/.35F,0,1));
                    // The small tick mark uses the bar colour with its alpha forced to 0xAA.
                    graphics.m_280509_(59,67,60,71,(poiseC&0x00FFFFFF)|0xAA000000);PortraitHudPainter.bar(graphics,PortraitHudLayout.POSTURE,POSTURE,poiseC,now/1e9,false,0);
                    if(effects)PortraitHudPainter.postureBreak(graphics,PortraitHudLayout.POSTURE,POSTURE_BREAK.progress(now),settings.getCinematicShakeIntensity()<=0,"LOW".equals(settings.getCinematicQuality()));
                    // A broken posture adds " !", an unknown one adds " —", and a known one adds
                    // nothing.
                    Component status=text(Component.m_237115_("hud.dragonminez.champions.posture").getString()+(poiseBroken?" !":poiseKnown?"":" —"));
                    telemetryText(graphics,status,64,66,44,.8F,poiseBroken?poiseC:0xFFBEBDD3);
                    // The break notice takes the row used by battle power, which is why battle
                    // power is skipped while this alpha is above 0.02.
                    float breakNotice=POSTURE_BREAK.labelAlpha(now);
                    if(breakNotice>.02F){
                        ChampionsMenuTheme.plate(graphics,58,75,158,10,3,ChampionsMenuTheme.alpha(0xFF241B22,breakNotice*.94F));
                        graphics.m_280509_(59,77,60,82,ChampionsMenuTheme.alpha(0xFFFFAD8B,breakNotice));
                        telemetryText(graphics,text(Component.m_237115_("hud.dragonminez.champions.posture_broken").getString()),64,76,145,.8F,ChampionsMenuTheme.alpha(0xFFFFBD9E,breakNotice));
                    }
                }
                // The name is trimmed to 83 units so it stays clear of the numbers drawn at the
                // right edge.
                Component title=ChampionsMenuTheme.fit(mc.f_91062_,text(player.m_36316_().getName()),83);
                graphics.m_280614_(mc.f_91062_,title,62,8,TEXT,true);
                // The bust is pushed left and down by the recoil in its own pose push, so the bars
                // stay still.
                graphics.m_280168_().m_85836_();try{graphics.m_280168_().m_85837_(-recoil*.9,recoil*.5,0);portrait(graphics,player);}finally{graphics.m_280168_().m_85849_();}
                Component pl=text(d.getResources().getPowerRelease()+"%"); if(!settings.getHideHudNumbers())graphics.m_280614_(mc.f_91062_,pl,28-mc.f_91062_.m_92852_(pl)/2,68,0xFFE2F5FF,true);
                // During camera recovery the bar shows the recovery fraction; otherwise it shows
                // the action charge divided by 100 and clamped to 0–1.
                float charge=Mth.m_14036_(d.getResources().getActionCharge()/100F,0F,1F);boolean recovering=TransformationCamera.recovering();float transformTarget=recovering?TransformationCamera.recoveryFraction():charge;
                // A target of zero snaps the bar empty instead of draining it.
                if(fresh||transformTarget<=0F)TRANSFORM.reset(transformTarget);else TRANSFORM.update(transformTarget,dt);float transformation=TRANSFORM.front();
                PortraitHudPainter.transformation(graphics,transformation,now/1e9,effects&&settings.getCinematicShakeIntensity()>0,recovering);
                // Exact numbers only appear when numbers are not hidden and advanced descriptions
                // are on.
                if(!settings.getHideHudNumbers()&&settings.getAdvancedDescription()){boolean percent=settings.getAdvancedDescriptionPercentage();
                    value(graphics,216,8,health,exact,lv==null?null:lv.currentHealth(),lv==null?null:lv.maxHealth(),player.m_21223_(),d.getMaxHealth(),percent,GREEN);value(graphics,216,41,ki,exact,lv==null?null:lv.currentKi(),lv==null?null:lv.maxKi(),d.getResources().getCurrentEnergy(),d.getMaxEnergy(),percent,CYAN);value(graphics,216,54,stamina,exact,lv==null?null:lv.currentStamina(),lv==null?null:lv.maxStamina(),d.getResources().getCurrentStamina(),d.getMaxStamina(),percent,GOLD);
                    // In exact mode with no view, the battle power shows the unavailable text
                    // instead of a value.
                    String battlePower=exact?(lv==null?ChampionsExactDisplay.unavailableText():ChampionsExactDisplay.compact(lv.battlePower())):ChampionsExactDisplay.compact(BigDecimal.valueOf(d.getBattlePowerExact()));
                    if(POSTURE_BREAK.labelAlpha(now)<=.02F)battlePower(graphics,battlePower);
                }
            }finally{graphics.m_280262_();MenuFadeContext.end();graphics.m_280246_(color[0],color[1],color[2],color[3]);graphics.m_280168_().m_85849_();graphics.m_280618_();}
        });
    }

    /**
     * The value is right-aligned to x 210 at 0.9 scale, and the label gets the remaining width. A
     * value 50 units wide ends at 165, which leaves the label 95 units.
     */
    private static void battlePower(GuiGraphics graphics,String value){
        Font fo=Minecraft.m_91087_().f_91062_;
        graphics.m_280509_(59,78,60,82,0xAAD7B976);
        Component fittedValue=ChampionsMenuTheme.fit(fo,text(value),64);
        int valueRight=210-(int)Math.ceil(fo.m_92852_(fittedValue)*.9F);
        Component fittedLabel=text(Component.m_237115_("gui.dragonminez.character_stats.battle_power").getString().toUpperCase(Locale.ROOT));
        telemetryText(graphics,fittedLabel,64,76,valueRight-70,.8F,0xFFC1D0D9);
        telemetryText(graphics,fittedValue,valueRight,76,64,.9F,0xFFFFD779);
    }

    /**
     * The text is fitted to width/scale before scaling so its drawn width stays within width;
     * width 44 at 0.8 allows 55 unscaled units.
     */
    private static void telemetryText(GuiGraphics graphics,Component component,int x,int y,int width,float scale,int color){
        Font fo=Minecraft.m_91087_().f_91062_;Component fitted=ChampionsMenuTheme.fit(fo,component,Math.max(1,(int)(width/scale)));
        graphics.m_280168_().m_85836_();try{graphics.m_280168_().m_252880_(x,y,0F);graphics.m_280168_().m_85841_(scale,scale,1F);graphics.m_280614_(fo,fitted,0,0,color,true);}finally{graphics.m_280168_().m_85849_();}
    }

    /**
     * Fills round(width × ratio) one-pixel columns with a gradient running from a 30% darkened
     * colour to the full colour across the track's full width.
     */
    private static void barTrack(GuiGraphics graphics,int x,int y,int width,int height,float ratio,int color){
        int filled=Math.round(width*Mth.m_14036_(ratio,0,1));for(int i=0;i<filled;i++){
            int c=mix(mix(color,0xFF17323F,.3F),color,i/(float)Math.max(1,width-1));
            graphics.m_280509_(x+i,y,x+i+1,y+height,c);
        }
    }
    /**
     * Interpolates each RGB channel linearly and keeps a's alpha; t = 0 returns a's colour and t =
     * 1 returns b's channels.
     */
    private static int mix(int a,int b,float t){int red=(int)(((a>>16)&255)*(1-t)+((b>>16)&255)*t),green=(int)(((a>>8)&255)*(1-t)+((b>>8)&255)*t),blue=(int)((a&255)*(1-t)+(b&255)*t);return (a&0xFF000000)|red<<16|green<<8|blue;}
    /**
     * Missing exact values show the unavailable text. In percentage mode the ratio is rounded, so
     * 0.666 shows as "67%". The text is fitted to 69 units and right-aligned to right.
     */
    private static void value(GuiGraphics graphics,int right,int y,float ratio,boolean exact,BigDecimal current,BigDecimal max,float legacyCurrent,float legacyMax,boolean percentage,int color){
        String number=exact?(current==null||max==null?ChampionsExactDisplay.unavailableText():percentage?Math.round(ratio*100)+"%":ChampionsExactDisplay.compact(current)+" / "+ChampionsExactDisplay.compact(max)):percentage?Math.round(ratio*100)+"%":ChampionsHUD.compactResourceNumber(legacyCurrent)+" / "+ChampionsHUD.compactResourceNumber(legacyMax);Font fo=Minecraft.m_91087_().f_91062_;Component n=ChampionsMenuTheme.fit(fo,text(number),69);graphics.m_280614_(fo,n,right-fo.m_92852_(n),y,color,true);}
    // Temporarily faces the player toward the viewer for the bust render; rotations are restored in finally.
    private static void portrait(GuiGraphics graphics,Player player){Matrix4f pose=graphics.m_280168_().m_85850_().m_252922_();Vector3f a=pose.transformPosition(new Vector3f(5,0,0)),b=pose.transformPosition(new Vector3f(51,66,0));graphics.m_280262_();graphics.m_280588_((int)a.x,(int)a.y,(int)Math.ceil(b.x),(int)Math.ceil(b.y));float body=player.f_20883_,oldBody=player.f_20884_,yaw=player.m_146908_(),pitch=player.m_146909_(),head=player.f_20885_,oldHead=player.f_20886_,oldYaw=player.f_19859_,oldPitch=player.f_19860_;try{renderingPortrait=true;player.f_20884_=180;player.f_20883_=180;player.m_146922_(180);player.f_19859_=180;player.m_146926_(0);player.f_19860_=0;player.f_20886_=180;player.f_20885_=180;
    // If the average of the first two model scaling values is above 1, the bust shrinks by 0.9375
    // divided by that average; 1.5 gives 0.625 and a size of round(24.375) = 24, with a minimum of
    // 8.
    float[] inverseScale={1F};StatsProvider.get(StatsCapability.INSTANCE,player).ifPresent(s->{StatsData d=(StatsData)s;Float[] models=d.getCharacter().getResolvedModelScaling();float combined=(models[0]+models[1])/2F;if(combined>1F)inverseScale[0]=.9375F/combined;});
    PortraitRenderContext.runBust(()->InventoryScreen.m_280432_(graphics,28,96,Math.max(8,Math.round(39*inverseScale[0])),new Quaternionf().rotateZ(3.1415927F).rotateX(.16F),new Quaternionf().rotateX(.16F),player));}
    finally{player.f_20883_=body;player.f_20884_=oldBody;player.m_146922_(yaw);player.m_146926_(pitch);player.f_20885_=head;player.f_20886_=oldHead;player.f_19859_=oldYaw;player.f_19860_=oldPitch;renderingPortrait=false;graphics.m_280262_();graphics.m_280618_();graphics.m_280246_(1,1,1,1);}}
}
