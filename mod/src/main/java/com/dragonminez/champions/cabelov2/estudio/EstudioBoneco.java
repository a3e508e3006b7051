package com.dragonminez.champions.cabelov2.estudio;

import com.dragonminez.champions.cabelov2.CabeloCodigos;
import com.dragonminez.champions.cabelov2.CabeloV2Config;
import com.dragonminez.champions.cabelov2.modelo.HairStyleSlot;
import com.dragonminez.champions.client.ClientOnlyEntityIds;
import com.dragonminez.client.render.PortraitRenderContext;
import com.dragonminez.client.render.layer.DMZSkinLayer;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Pose;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

import org.joml.Quaternionf;

/** Boneco do estúdio: um {@code RemotePlayer} só do cliente, usado para desenhar o preview do cabelo. */
public final class EstudioBoneco extends RemotePlayer {

    private final StatsData dados;
    /** entregue por {@link #getCapability} no lugar da capability de stats. */
    private final LazyOptional<StatsData> cap;
    /**
     * Shared by all callers and replaced when the client level changes.
     */
    private static EstudioBoneco unico;
    /**
     * MIN_VALUE makes the first preparar always copy.
     */
    private int copiadoNoTick = Integer.MIN_VALUE;
    private StatsData fonteCopiada;

    private EstudioBoneco(ClientLevel level, GameProfile perfil) {
        super(level, perfil);
        this.dados = new StatsData(this);
        // The stats capability of this boneco returns its own StatsData, not the local player's.
        this.cap = LazyOptional.of(() -> dados);
        m_6034_(0, 0, 0);
        m_20124_(Pose.STANDING);
        m_6853_(true);
    }

    /** instância única, recriada quando o mundo do cliente muda. */
    public static EstudioBoneco obter() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return null;
        // Recreated whenever the client level is a different instance.
        if (unico == null || unico.m_9236_() != mc.f_91073_) {
            // UUID fixo derivado do UUID do jogador
            UUID id = UUID.nameUUIDFromBytes(("dmz-estudio-cabelo:"
                    + mc.f_91074_.m_20148_()).getBytes(StandardCharsets.UTF_8));
            unico = ClientOnlyEntityIds.assign(new EstudioBoneco(mc.f_91073_, new GameProfile(id, "estudio")));
        }
        return unico;
    }

    /** forma mostrada em cada slot (BASE, SSJ, SSJ2, SSJ3, SSJ4): grupo e nome da forma. */
    static final String[][] FORMA = {
            {"", ""}, {"supersaiyan", "supersaiyanmastered"},
            {"supersaiyan", "supersaiyan2"}, {"supersaiyan", "supersaiyan3"},
            {"oozaru", "supersaiyan4"}};

    /** copia os dados do jogador e aplica os cabelos do slot; devolve false se não for possível. */
    boolean preparar(CustomHair[] v5, HairStyleSlot slot) {
        Minecraft mc = Minecraft.m_91087_();
        // sem os dados do jogador não há o que desenhar
        StatsData fonte = mc.f_91074_ == null ? null
                : StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).orElse(null);
        // Without player stats or a hair array, nothing is drawn.
        if (fonte == null || v5 == null) return false;
        try {
        // recopia quando o tick avança ou quando a capability local troca de instância
        if (copiadoNoTick != mc.f_91074_.f_19797_ || fonteCopiada != fonte) {
            dados.copyFrom(fonte);
            copiadoNoTick = mc.f_91074_.f_19797_;
            fonteCopiada = fonte;
        }
        // Mirrors the player's tick count.
        f_19797_ = mc.f_91074_.f_19797_;
        var ch = dados.getCharacter();

        // limpa as formas ativas copiadas do jogador
        ch.clearActiveForm();
        // Active forms copied from the player are cleared before the slot's own form is applied.
        ch.clearActiveStackForm();

        ch.setHairId(0);
        ch.setRenderHairBase(true);
        ch.setActiveHeadBone("hair");

        int i = slot.index();
        // Slot indexes past the end of FORMA reuse its last row.
        var f = FORMA[Math.min(i, FORMA.length - 1)];
        // a raça tem essa forma configurada?
        boolean temForma = i > 0
                && ConfigManager.getForm(ch.getRaceName(), f[0], f[1]) != null;
        // Index 0 is BASE and has no form. In this branch v5 needs at least four entries.
        if (i == 0 || temForma) {
            ch.setHairBase(v5[0].copy());
            ch.setHairSSJ(v5[1].copy());
            ch.setHairSSJ2(v5[2].copy());
            ch.setHairSSJ3(v5[3].copy());
            if (temForma) ch.setActiveForm(f[0], f[1]);
        } else {
            // sem a forma: o cabelo do slot (ou o SSJ4 do anexo) vai para todos os slots
            var base = v5[i <= 3 ? i : 0].copy();
            // For SSJ4 without the form, the SSJ4 found in v5[0]'s attachment is used when there
            // is one. Otherwise v5[0] is used.
            if (i == 4) {
                var s4 = CabeloCodigos.ssj4DoAnexo(v5[0]);
                if (s4 != null) base = CabeloCodigos.comAnexo(s4);
            }
            // The same hair goes into all four slots, so every slot shows it.
            ch.setHairBase(base);
            ch.setHairSSJ(base.copy());
            ch.setHairSSJ2(base.copy());
            ch.setHairSSJ3(base.copy());
        }

        // desliga carga, bloqueio e voo
        dados.getStatus().setActionCharging(false);
        dados.getStatus().setChargingKi(false);
        dados.getStatus().setBlocking(false);
        dados.getSkills().setSkillActive("fly", false);
        // vida cheia
        if (m_21223_() < m_21233_()) m_21153_(m_21233_());
        dados.updateTransformationSkillLimits(ch.getRaceName());
        return true;
        } catch (RuntimeException ruim) {
            // Any runtime failure while preparing means nothing is drawn.
            return false;
        }
    }

    /** desenha o boneco recortado ao retângulo (x0, y0)-(x1, y1); devolve false se não desenhar. */
    public static boolean desenhar(GuiGraphics g, CustomHair[] v5,
                                   HairStyleSlot slot,
                                   int cx, int pe, int escala, float yaw, float pitch,
                                   int x0, int y0, int x1, int y1) {
        EstudioBoneco b = obter();
        if (b == null || !b.preparar(v5, slot)) return false;
        // Current and previous yaw are set to the same value, so there is no turn between frames.
        b.f_20883_ = 180 + yaw; b.f_20884_ = b.f_20883_; b.m_146922_(180 + yaw);
        b.f_19859_ = b.m_146908_(); b.m_146926_(0); b.f_19860_ = 0;
        b.f_20885_ = b.m_146908_(); b.f_20886_ = b.f_20885_;

        // gira 180° em Z e inclina pela câmera (pitch)
        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf cPose = new Quaternionf().rotateX((float) Math.toRadians(pitch));
        pose.mul(cPose);

        // força os cabelos V2 durante o desenho; o finally desfaz
        CabeloV2Config.forcar(true, null);
        // PREVIEW_MODE is a shared static. It is saved here and restored in finally.
        boolean prev = DMZSkinLayer.PREVIEW_MODE;
        DMZSkinLayer.PREVIEW_MODE = true;
        // The finally block undoes these steps.
        g.m_280588_(x0, y0, x1, y1);
        try {
            g.m_280262_();
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, 0, 150);
            PortraitRenderContext.run(
                    () -> InventoryScreen.m_280432_(g, cx, pe, escala, pose, cPose, b));
            return true;
        } catch (RuntimeException ruim) {
            return false;
        } finally {
            g.m_280262_();
            g.m_280168_().m_85849_();
            g.m_280618_();
            DMZSkinLayer.PREVIEW_MODE = prev;
            // Clears both overrides, including pente, which was not forced here.
            CabeloV2Config.forcar(null, null);
        }
    }

    // entrega os dados próprios do boneco para a capability de stats
    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        // cap is still null if this runs during the superclass constructor, before the field is
        // assigned.
        if (capability == StatsCapability.INSTANCE) return cap == null ? LazyOptional.empty() : cap.cast();
        return super.getCapability(capability, side);
    }
}
