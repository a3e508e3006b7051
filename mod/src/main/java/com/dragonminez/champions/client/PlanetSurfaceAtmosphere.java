/*
 * Shows an arrival effect and ambient particles while the client level uses planet-surface sky
 * effects. Each client tick compares the surface body id and the level with the last ones seen.
 * When either changes, it records the start time, the body name and a lightened atmosphere colour.
 * It also spawns particles chosen by the planet's visual archetype. The GUI handler reads those
 * shared fields and draws a 5 s card: a screen flash, a spaced title on a card, a growing rule and
 * a subtitle. cardStart of -1 means no card, and that is also the value set while
 * TravessiaClient.ativa() is true.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.cosmos.PlanetVisualArchetype;
import com.dragonminez.champions.cosmos.PlanetVisualDefinition;
import com.dragonminez.champions.cosmos.PlanetVisualGenerator;
import com.dragonminez.champions.cosmos.travessia.client.TravessiaClient;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.server.world.dimension.CustomSpecialEffects;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Ambiente e cartão de chegada locais à superfície sincronizada. */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class PlanetSurfaceAtmosphere {
    /**
     * Total card life in seconds; the render handler ends the card once this is passed.
     */
    private static final float CARD_SECONDS = 5.0F;

    /**
     * lastBody and lastLevel together detect an arrival, either a new body id or a new level
     * object.
     */
    private static String lastBody = "";
    private static ClientLevel lastLevel;
    /**
     * Wall-clock ms when the card began, or -1 when no card is active.
     */
    private static long cardStart = -1L;
    /**
     * Calculado uma vez por chegada: não se reposiciona em cada frame
     */
    private static int cardY = -1;
    private static String cardName = "";
    /**
     * Packed 0xRRGGBB without alpha. Each draw ORs in its own alpha.
     */
    private static int cardColor = 0x8FD8FF;

    private PlanetSurfaceAtmosphere() {}

    /**
     * Returns null unless the level's special effects are PlanetSurfaceEffects, and both handlers
     * treat null as not being on a surface.
     */
    private static ChampionsCosmosClientState.SurfaceContext context(Minecraft minecraft) {
        return minecraft.f_91073_ != null && minecraft.f_91073_.m_104583_() instanceof
                CustomSpecialEffects.PlanetSurfaceEffects
                ? ChampionsCosmosClientState.surfaceContext() : null;
    }

    /**
     * If generating from the synced profile throws, the same seed is used with the ROCKY profile
     * at version 1.
     */
    private static PlanetVisualDefinition visual(ChampionsCosmosClientState.SurfaceContext context) {
        try {
            return PlanetVisualGenerator.generate(context.visualSeed(), context.visualProfile(), context.visualVersion());
        } catch (RuntimeException ignored) {
            return PlanetVisualGenerator.generate(context.visualSeed(), "ROCKY", 1);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ChampionsCosmosClientState.SurfaceContext context = context(minecraft);
        if (context == null || minecraft.f_91074_ == null) {
            // Forgets the body when there is no level or no surface, so arriving at the same body
            // again shows the card again. If only the player is missing, it is kept.
            if (minecraft.f_91073_ == null || context == null) {
                lastBody = "";
            }
            return;
        }
        if (!context.bodyId().equals(lastBody) || minecraft.f_91073_ != lastLevel) {
            lastBody = context.bodyId();
            lastLevel = minecraft.f_91073_;
            // No card is started while TravessiaClient.ativa() is true.
            cardStart = TravessiaClient.ativa() ? -1L : System.currentTimeMillis();
            cardY = -1;
            cardName = ChampionsCosmosNavigationHud.bodyName(context.bodyId());
            PlanetVisualDefinition.Color accent = visual(context).atmosphereColor();
            // Each channel is lifted toward white by c*0.6 + 0.4 and then scaled to 0–255. Red 0.5
            // becomes 0.7, which gives 178.
            cardColor = Mth.m_14143_(Mth.m_14036_(accent.red() * 0.6F + 0.4F, 0.0F, 1.0F) * 255.0F) << 16
                    | Mth.m_14143_(Mth.m_14036_(accent.green() * 0.6F + 0.4F, 0.0F, 1.0F) * 255.0F) << 8
                    | Mth.m_14143_(Mth.m_14036_(accent.blue() * 0.6F + 0.4F, 0.0F, 1.0F) * 255.0F);
        }
        if (!minecraft.m_91104_()) {
            ambience(minecraft, context);
        }
    }

    /** Partículas de ambiente conforme o arquétipo visual; nenhuma no modo mínimo. */
    private static void ambience(Minecraft minecraft, ChampionsCosmosClientState.SurfaceContext context) {
        ParticleStatus status = minecraft.f_91066_.m_231929_().m_231551_();
        // MINIMAL particles spawns nothing. DECREASED halves the rate further down.
        if (status == ParticleStatus.MINIMAL) {
            return;
        }
        PlanetVisualArchetype type;
        try {
            // A profile that fails to parse gives no particles this tick.
            type = PlanetVisualArchetype.parse(context.visualProfile());
        } catch (RuntimeException ignored) {
            return;
        }
        ParticleOptions particle;
        float perTick;
        // Default drift speed. CRYSTALLINE uses a much smaller one.
        double drift = 0.02D;
        switch (type) {
            case VOLCANIC -> {
                particle = ParticleTypes.f_123783_;
                perTick = 3.0F;
            }
            case ALIEN -> {
                particle = ParticleTypes.f_175833_;
                perTick = 1.2F;
            }
            case CRYSTALLINE -> {
                particle = ParticleTypes.f_123810_;
                perTick = 0.25F;
                drift = 0.004D;
            }
            case LUNAR, BARREN -> {
                particle = ParticleTypes.f_123790_;
                perTick = 1.0F;
            }
            case ROCKY -> {
                particle = ParticleTypes.f_123790_;
                perTick = 0.5F;
            }
            // Archetypes not listed above have no ambient particles.
            default -> {
                return;
            }
        }
        if (status == ParticleStatus.DECREASED) {
            perTick *= 0.5F;
        }
        RandomSource random = minecraft.f_91073_.f_46441_;
        // A fractional rate becomes a whole count plus one more with a chance equal to the
        // fraction. 1.2 gives 1, plus a second particle 20% of the time, so the average is 1.2.
        int count = (int) perTick + (random.m_188501_() < perTick - (int) perTick ? 1 : 0);
        LocalPlayer player = minecraft.f_91074_;
        for (int i = 0; i < count; i++) {
            // Spawns in a 28-block square centred on the LocalPlayer, from 2 below to 8 above its
            // y.
            double x = player.m_20185_() + (random.m_188500_() - 0.5D) * 28.0D;
            double y = player.m_20186_() + random.m_188500_() * 10.0D - 2.0D;
            double z = player.m_20189_() + (random.m_188500_() - 0.5D) * 28.0D;
            // The vertical speed uses an offset of 0.4 instead of 0.5, so particles drift slightly
            // upward on average.
            minecraft.f_91073_.m_7106_(particle, x, y, z,
                    (random.m_188500_() - 0.5D) * drift,
                    (random.m_188500_() - 0.4D) * drift,
                    (random.m_188500_() - 0.5D) * drift);
        }
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (cardStart < 0L) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        float seconds = (System.currentTimeMillis() - cardStart) / 1000.0F;
        // Ends the card after 5 s or on leaving the surface. Resetting cardStart stops the later
        // checks.
        if (seconds > CARD_SECONDS || context(minecraft) == null) {
            cardStart = -1L;
            return;
        }
        // The timer keeps running while the card is hidden here, so hidden time counts toward the
        // 5 s.
        if (minecraft.f_91066_.f_92062_ || minecraft.f_91066_.f_92063_ || minecraft.f_91080_ != null
                || TabListGate.hidesHud() || ChampionsCinematicClientState.isLocalHudHidden()) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        int width = graphics.m_280182_();
        int height = graphics.m_280206_();

        if (seconds < 1.4F) {
            // Clarão inicial que esmorece ao longo de 1,4 s.
            float flash = 1.0F - seconds / 1.4F;
            // The white wash fades with the square of flash and the colour tint fades linearly, so
            // the tint lasts longer. Both pass through ChampionsFlash.wash before being scaled to
            // 0–255.
            int alpha = Mth.m_14143_(ChampionsFlash.wash(flash * flash * 150.0F / 255.0F) * 255.0F);
            int tint = Mth.m_14143_(ChampionsFlash.wash(flash * 90.0F / 255.0F) * 255.0F);
            if (alpha > 0) {
                graphics.m_280509_(0, 0, width, height, (alpha << 24) | 0xFFE2C4);
            }
            if (tint > 0) {
                graphics.m_280509_(0, 0, width, height, (tint << 24) | cardColor);
            }
        }

        // Título entra e sai com transições suaves.
        float in = smooth(0.5F, 1.3F, seconds);
        float out = 1.0F - smooth(3.8F, 5.0F, seconds);
        float alpha = in * out;
        if (alpha <= 0.02F) {
            return;
        }
        Font font = minecraft.f_91062_;
        Component title = ChampionsMenuTheme.clean(Component.m_237113_(
                spaced(cardName.toUpperCase(Locale.ROOT))));
        int centerX = width / 2;
        // The scale is capped at 2.4 and shrinks so the title fits within width - 32. The max with
        // 1 avoids dividing by zero for an empty name.
        float scale = Math.min(2.4F, (width - 32.0F) / Math.max(1, font.m_92852_(title)));

        // -----------------------------------------------------------------
        // Cartão central: nome do corpo em letras grandes.
        // -----------------------------------------------------------------
        if (cardY < 0) {
            // Computed through FightScreen.headlineY from a value derived from cardStart, then
            // raised by 4*scale. The tick resets cardY to -1 on each arrival, so the card keeps
            // its place through the animation.
            cardY = Math.round(FightScreen.headlineY(
                    -1_000_000L - (cardStart % 100_000L), width, height, height * 0.30F, scale, 34) - 4 * scale);
        }
        int titleY = cardY;
        int cardW = Math.min(width - 16, Math.round(font.m_92852_(title) * scale) + 24);
        int cardH = Math.round(9 * scale) + 26;
        // Reserves the card's rectangle in the overlay frame so other overlays can avoid it.
        ChampionsOverlayFrame.placeExact("arrival_card", cardW, cardH, centerX - cardW / 2, titleY - 2);
        ChampionsTitleText.titleCentered(graphics, title, centerX, titleY,
                0xFFFFFFFF, alpha, scale, 0xFF000000 | cardColor);

        // The rule's half-width grows between 0.7 and 1.6 s, up to the smaller of 220 and 0.6
        // times the scaled title width.
        int rule = Mth.m_14143_(smooth(0.7F, 1.6F, seconds)
                * Math.min(220.0F, font.m_92852_(title) * scale * 0.6F));
        int ruleY = titleY + Mth.m_14143_(9 * scale) + 5;
        graphics.m_280509_(centerX - rule, ruleY, centerX + rule, ruleY + 1,
                Mth.m_14143_(alpha * 200.0F) << 24 | cardColor);

        Component subtitle = ChampionsMenuTheme.clean(
                Component.m_237115_("dragonminez.cosmos.arrival_subtitle"));
        // The subtitle alpha never drops below 8, while the other elements can fade lower.
        graphics.m_280614_(font, subtitle, centerX - font.m_92852_(subtitle) / 2, ruleY + 6,
                (Math.max(8, Mth.m_14143_(alpha * 210.0F)) << 24) | cardColor, true);
    }

    /**
     * Puts one space between characters, so "MARS" becomes "M A R S".
     */
    private static String spaced(String value) {
        StringBuilder builder = new StringBuilder(value.length() * 2);
        for (int i = 0; i < value.length(); i++) {
            if (i > 0) {
                builder.append(' ');
            }
            builder.append(value.charAt(i));
        }
        return builder.toString();
    }

    /**
     * Smoothstep between the two edges: 0.9 between 0.5 and 1.3 gives t = 0.5, which maps to 0.5.
     * Values outside the edges clamp to 0 or 1.
     */
    private static float smooth(float edge0, float edge1, float value) {
        float t = Mth.m_14036_((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }
}
