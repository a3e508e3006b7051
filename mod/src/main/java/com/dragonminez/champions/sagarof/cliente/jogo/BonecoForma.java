/*
 * Draws the local player as they would look in a chosen form, using a client-only RemotePlayer
 * subclass (Boneco) that holds its own copy of the player's stats with that form set active.
 * desenhar keeps one Boneco per form key, plus a scene variant, and drops all of them whenever the
 * world, player UUID, character token, skin or model changes. Each call refreshes the clone, fixes
 * it facing the camera, scales it to the area and renders it clipped to that rectangle. tocar and
 * parar track the single Boneco whose looping scene is registered with FightAnimator, and close
 * releases everything.
 */
package com.dragonminez.champions.sagarof.cliente.jogo;

import com.dragonminez.champions.client.ClientOnlyEntityIds;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.client.gui.character.util.MenuFadeContext;
import com.dragonminez.client.render.PortraitRenderContext;
import com.dragonminez.client.render.layer.DMZSkinLayer;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Pose;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.loading.object.BakedAnimations;

/**
 * Desenha o jogador numa forma escolhida: um {@link RemotePlayer} só-cliente com os stats
 * clonados, a pele e o modelo do jogador, recortado à área pedida e opcionalmente animado
 * em loop pelo {@link FightAnimator}.
 */
@OnlyIn(Dist.CLIENT)
final class BonecoForma implements AutoCloseable {

    private final Map<String, Boneco> bonecos = new HashMap<>();
    private ClientLevel mundo;
    private UUID dono;
    private String token;
    private String modelo;
    private ResourceLocation pele;

    /**
     * Shared by every instance, so only the first render failure of the session is logged.
     */
    private static boolean falhaDita;

    // Cache de existência de clipe por nome; é refeita quando o cache de animações do GeckoLib
    // ou a lista de arquivos de animação muda.
    private static final Map<String, Boolean> CLIPES = new HashMap<>();
    /**
     * Compared by identity, not by content, against the map GeckoLib currently returns.
     */
    private static Object clipesDe;
    private static int clipesArquivos;

    /**
     * Answers whether any animation file known to FightAnimator defines a clip with this name.
     * Negative answers are cached too, and any runtime or linkage error is reported as false.
     */
    static boolean temClipe(String nome) {
        try {
            if (nome == null || nome.isEmpty()) {
                return false;
            }
            Map<ResourceLocation, BakedAnimations> todos = GeckoLibCache.getBakedAnimations();
            // A new map instance from GeckoLib or a different file count clears every cached
            // answer, so clips added by a reload are found.
            if (todos != clipesDe || FightAnimator.animationFiles().size() != clipesArquivos) {
                CLIPES.clear();
                clipesDe = todos;
                clipesArquivos = FightAnimator.animationFiles().size();
            }
            Boolean ja = CLIPES.get(nome);
            if (ja == null) {
                ja = false;
                for (var arquivo : FightAnimator.animationFiles()) {
                    BakedAnimations anims = todos.get(arquivo);
                    if (anims != null && anims.getAnimation(nome) != null) {
                        ja = true;
                        break;
                    }
                }
                CLIPES.put(nome, ja);
            }
            return ja;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    // O boneco que está tocando uma cena em loop e o nome dessa cena ("" = nenhuma).
    private Boneco noPalco;
    private String tocando = "";
    /**
     * Passed to FightAnimator.loop along with the clip name.
     */
    private static final int TRANSICAO = 4;

    /**
     * Only one Boneco plays a scene at a time. Any previous scene is released before the new one
     * starts.
     */
    private void tocar(Boneco boneco, String nome) {
        // desenhar calls this every frame, so an unchanged boneco and scene must not restart the
        // animation.
        if (boneco == noPalco && nome.equals(tocando)) {
            return;
        }
        parar();
        noPalco = boneco;
        tocando = nome;
        // An empty name stops the current scene without starting another, and leaves this boneco
        // recorded as on stage.
        if (nome.isEmpty()) {
            return;
        }
        try {
            // The client-only flag is switched on here and switched back off in parar, so the two
            // calls always come in pairs.
            FightAnimator.manterSoCliente(boneco.m_19879_(), true);
            FightAnimator.play(boneco.m_19879_(), this, 46, FightClock.now(),
                    FightAnimator.loop(nome, TRANSICAO));
        } catch (RuntimeException | LinkageError ignorada) {
        }
    }

    private void parar() {
        // Release runs only when a scene was actually started, matching the guard in tocar.
        if (noPalco != null && !tocando.isEmpty()) {
            try {
                FightAnimator.release(this);
                FightAnimator.manterSoCliente(noPalco.m_19879_(), false);
            } catch (RuntimeException | LinkageError ignorada) {
            }
        }
        noPalco = null;
        tocando = "";
    }

    /** Desenha o boneco da forma {@code grupo/nome} sem cena. */
    boolean desenhar(GuiGraphics g, int x, int y, int w, int h, String grupo, String nome, float guinada) {
        return desenhar(g, x, y, w, h, grupo, nome, guinada, null);
    }

    /**
     * Desenha o boneco da forma; com {@code palco} não nulo, toca essa cena em loop.
     * Devolve {@code false} se nada foi desenhado.
     */
    boolean desenhar(GuiGraphics g, int x, int y, int w, int h, String grupo, String nome, float guinada, @Nullable String palco) {
        var local = Minecraft.m_91087_().f_91074_;
        // Areas shorter than 24 px are skipped, as are calls with no local player or with a player
        // outside a ClientLevel.
        if (local == null || !(local.m_9236_() instanceof ClientLevel mundo) || h < 24) {
            return false;
        }
        if (grupo == null || nome == null || nome.isEmpty()) {
            return false;
        }
        var dados = JogadorSaga.stats();
        if (dados == null) {
            return false;
        }
        try {
            FormConfig.FormData forma = ConfigManager.getForm(dados.getCharacter().getRaceName(), grupo, nome);
            if (forma == null) {
                return false;
            }
            var skin = local.m_108560_();
            if (skin == null) {
                skin = DefaultPlayerSkin.m_118626_();
            }
            var slim = local.m_108564_();
            // Mudou mundo, dono, token do personagem, pele ou modelo: os bonecos são descartados.
            var token = dados.getPlayerQuestData().getRewardChoices().characterToken();
            if (this.mundo != mundo || !Objects.equals(this.dono, local.m_20148_())
                    || !Objects.equals(this.token, token)
                    || !Objects.equals(this.pele, skin) || !Objects.equals(this.modelo, slim)) {
                close();
                this.mundo = mundo;
                this.dono = local.m_20148_();
                this.token = token;
                this.pele = skin;
                this.modelo = slim;
            }

            // Example: grupo "ssj", nome "ssj1" and a scene give "ssj/ssj1@palco", while a null
            // palco gives "ssj/ssj1".
            String chave = grupo + "/" + nome + (palco == null ? "" : "@palco");
            var boneco = bonecos.get(chave);
            if (boneco == null) {
                // Identidade estável por dono + token do personagem + chave da forma.
                UUID identidade = UUID.nameUUIDFromBytes(("dragonminez-saga-forma:"
                        + dono + ":" + token + ":" + chave).getBytes(StandardCharsets.UTF_8));
                boneco = ClientOnlyEntityIds.assign(new Boneco(mundo, new GameProfile(identidade, "SagaForma"), skin, slim));
                bonecos.put(chave, boneco);
            }
            // Refreshes the boneco on every draw. preparar itself limits how often the stats are
            // recopied.
            boneco.preparar(local, dados, grupo, nome);
            if (palco != null) {
                tocar(boneco, palco);
            }

            // Orientação fixa voltada para a câmera, com a guinada pedida.
            boneco.f_20883_ = boneco.f_20884_ = 180.0F + guinada;
            boneco.m_146922_(180.0F + guinada);
            boneco.f_19859_ = boneco.m_146908_();
            boneco.m_146926_(0.0F);
            boneco.f_19860_ = 0.0F;
            boneco.f_20885_ = boneco.f_20886_ = boneco.m_146908_();
            // Formas maiores que o normal são reduzidas para caber na área.
            float escalaForma = 1.0F;
            var escalas = forma.getModelScaling();
            // The average of the first two scaling values decides the shrink. For example, [1.5,
            // 1.5] gives 0.9375 / 1.5 = 0.625, while averages of 1 or less leave the factor at 1.
            if (escalas != null && escalas.length >= 2 && escalas[0] != null && escalas[1] != null) {
                float media = (escalas[0] + escalas[1]) / 2.0F;
                if (Float.isFinite(media) && media > 1.0F) {
                    escalaForma = 0.9375F / media;
                }
            }
            // With w=100 and h=210, min(44, 100) = 44, and 44 * 0.625 = 27.5 rounds to 28. The
            // floor of 1 keeps a zero scale out of the render.
            int escala = Math.max(1, Math.round(Math.min(w * 0.44F, h / 2.1F) * escalaForma));
            Boneco alvo = boneco;

            // Recorte em coordenadas de ecrã da área pedida.
            Matrix4f poseTransform = g.m_280168_().m_85850_().m_252922_();
            // The area corners pass through the current pose matrix, so the clip covers where the
            // area actually lands on screen. Rounding is outward, floor for the top-left and ceil
            // for the bottom-right.
            Vector3f topoLocal = poseTransform.transformPosition(new Vector3f(x, y, 0.0F));
            Vector3f fundoLocal = poseTransform.transformPosition(new Vector3f(x + w, y + h, 0.0F));
            g.m_280262_();
            g.m_280588_(
                    (int) Math.floor(topoLocal.x),
                    (int) Math.floor(topoLocal.y),
                    (int) Math.ceil(fundoLocal.x),
                    (int) Math.ceil(fundoLocal.y));
            g.m_280168_().m_85836_();
            // The model is pushed forward in depth so it draws in front of the GUI behind it.
            g.m_280168_().m_252880_(0.0F, 0.0F, 150.0F);

            // The previous flag value is saved and restored in finally, so an exception during the
            // render cannot leave preview mode switched on.
            boolean previewAnterior = DMZSkinLayer.PREVIEW_MODE;
            DMZSkinLayer.PREVIEW_MODE = true;
            try {
                var baseZ = new Quaternionf().rotateZ((float) Math.PI);
                var inclinacao = new Quaternionf().rotateX(0.0F);
                PortraitRenderContext.run(() -> MenuFadeContext.runOpaque(
                        () -> InventoryScreen.m_280432_(g, x + w / 2, y + h - 2, escala, baseZ, inclinacao, alvo)));
            } finally {
                g.m_280262_();
                DMZSkinLayer.PREVIEW_MODE = previewAnterior;
                g.m_280168_().m_85849_();
                g.m_280618_();
            }
            return true;
        } catch (RuntimeException | LinkageError e) {
            if (!falhaDita) {
                falhaDita = true;
                LogUtils.getLogger().warn("[sf13] boneco da forma: {}", e.toString());
            }
            return false;
        }
    }

    @Override
    public void close() {
        // Stops the scene first, because parar needs noPalco, which is one of the bonecos about to
        // be released.
        parar();
        for (var b : bonecos.values()) {
            // Invalidating each capability means stats handed out earlier stop resolving once the
            // boneco is dropped.
            b.soltar();
        }
        bonecos.clear();
        mundo = null;
        dono = null;
        modelo = null;
        token = null;
        pele = null;
    }

    /**
     * Jogador só-cliente com um {@link StatsData} próprio, exposto pela capability de stats,
     * e com a pele e o modelo fixados na criação.
     */
    private static final class Boneco extends RemotePlayer {

        private final StatsData dados;
        private final LazyOptional<StatsData> capacidade;
        private final ResourceLocation pele;
        private final String modelo;
        /**
         * Integer.MIN_VALUE means the stats have never been copied, which forces a copy on the
         * first preparar.
         */
        private int copiado = Integer.MIN_VALUE;

        private Boneco(ClientLevel mundo, GameProfile perfil, ResourceLocation pele, String modelo) {
            super(mundo, perfil);
            this.dados = new StatsData(this);
            this.capacidade = LazyOptional.of(() -> dados);
            this.pele = pele;
            this.modelo = modelo;
            m_20124_(Pose.STANDING);
            m_6853_(true);
            m_6034_(0.0D, 0.0D, 0.0D);
        }

        private void preparar(AbstractClientPlayer jogador, StatsData reais, String grupo, String nome) {
            // The counter is taken from the real player, so the throttle below follows the
            // player's ticks.
            f_19797_ = jogador.f_19797_;
            // Mantém a vida sempre cheia.
            if (m_21223_() < m_21233_()) {
                m_21153_(m_21233_());
            }
            // Recopia os dados do personagem no máximo a cada 5 ticks.
            if (copiado != Integer.MIN_VALUE && f_19797_ >= copiado && f_19797_ - copiado < 5) {
                return;
            }
            // After copying the real character, every active form is cleared and only the
            // requested group/name is set, so the player's current transformation never shows
            // through.
            dados.getCharacter().copyFrom(reais.getCharacter());
            var character = dados.getCharacter();
            character.clearActiveForm();
            character.clearActiveStackForm();
            character.setActiveForm(grupo, nome);
            dados.getStatus().setHasCreatedCharacter(true);
            dados.getStatus().setAlive(true);
            dados.getStatus().setTailVisible(reais.getStatus().isTailVisible());
            dados.getStatus().setAndroidUpgraded(reais.getStatus().isAndroidUpgraded());
            // O clone nunca carrega, bloqueia, mostra aura nem voa.
            dados.getStatus().setActionCharging(false);
            dados.getStatus().setChargingKi(false);
            dados.getStatus().setBlocking(false);
            dados.getStatus().setAuraActive(false);
            dados.getSkills().setSkillActive("fly", false);
            m_6210_();
            copiado = f_19797_;
        }

        private void soltar() {
            capacidade.invalidate();
        }

        @Override
        public String m_108564_() {
            // A null or blank model name falls back to "default".
            return modelo == null || modelo.isBlank() ? "default" : modelo;
        }

        @Override
        public ResourceLocation m_108560_() {
            return pele == null ? DefaultPlayerSkin.m_118626_() : pele;
        }

        // Os stats vistos pelo render são os do boneco, não os do jogador.
        @Override
        @NotNull
        public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction faces) {
            // During the RemotePlayer constructor the capacidade field is still null, because Java
            // assigns fields only after super returns. In that case an empty optional is returned.
            if (capability == StatsCapability.INSTANCE) {
                return capacidade == null ? LazyOptional.empty() : capacidade.cast();
            }
            return super.getCapability(capability, faces);
        }
    }
}
