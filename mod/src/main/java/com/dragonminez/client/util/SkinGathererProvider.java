package com.dragonminez.client.util;

import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

/**
 * Monta a pele do corpo de um jogador em camadas, na ordem de desenho, e entrega cada uma a um
 * destino: o corpo base (e a segunda e a terceira camadas de cor das raças que as têm), as peças
 * de androide, a tatuagem e as marcas de efeito. As camadas base são desenhadas como estão; as
 * outras aparecem e somem aos poucos.
 */
public final class SkinGathererProvider {
    public static final SkinGathererProvider INSTANCE = new SkinGathererProvider();

    /** Where the skin layers go. */
    public interface BodyLayerSink {
        /** A base layer, always fully shown. */
        void base(ResourceLocation texture, float[] rgb);

        /** A layer that fades towards the given opacity; the group keys its fade. */
        void fading(String group, ResourceLocation texture, float[] rgb, float alpha);
    }

    private static final Map<String, ResourceLocation> CACHE = new ConcurrentHashMap<>();
    static final float[] WHITE = {1.0F, 1.0F, 1.0F};

    private SkinGathererProvider() {
    }

    /** The mod's texture at this path, one instance per path. */
    public static ResourceLocation getCachedTexture(String path) {
        return CACHE.computeIfAbsent(path, p -> ResourceLocation.fromNamespaceAndPath("dragonminez", p));
    }

    /** Folder of a race's textures: humans and Saiyans share one. */
    public static String raceFolder(String race) {
        String r = race == null ? "human" : race.toLowerCase(Locale.ROOT);
        return r.equals("human") || r.equals("saiyan") ? "humansaiyan" : r;
    }

    /** Whether the race's body has second and third colour layers. */
    public static boolean hasColorLayers(String race) {
        String r = raceFolder(race);
        return r.equals("namekian") || r.equals("frostdemon") || r.equals("arcosian") || r.equals("majin") || r.equals("bioandroid");
    }

    static String build(Character c) {
        return ("female".equalsIgnoreCase(c.getGender()) ? "female" : "male") + "_" + Math.max(0, c.getBodyType());
    }

    /** A form's body colour if it sets one, else the character's. */
    static float[] color(float[] character, FormConfig.FormData form, int layer) {
        float[] formColor = null;
        if (form != null) {
            formColor = switch (layer) {
                case 1 -> form.getRgbBodyColor1();
                case 2 -> form.getRgbBodyColor2();
                default -> form.getRgbBodyColor3();
            };
        }
        if (formColor != null) {
            return formColor;
        }
        return character == null ? WHITE : character;
    }

    public void gatherBodyLayers(AbstractClientPlayer player, StatsData stats, float partialTick, BodyLayerSink sink) {
        Character c = stats.getCharacter();
        String folder = raceFolder(c.getRaceName());
        FormConfig.FormData form = c.hasActiveForm() ? c.getActiveFormData() : null;
        String base = "textures/entity/races/" + folder + "/bodytype_" + build(c);
        sink.base(getCachedTexture(base + ".png"), color(c.getRgbBodyColor(), form, 1));
        if (hasColorLayers(c.getRaceName())) {
            sink.base(getCachedTexture(base + "_layer2.png"), color(c.getRgbBodyColor2(), form, 2));
            sink.base(getCachedTexture(base + "_layer3.png"), color(c.getRgbBodyColor3(), form, 3));
        }
    }

    public void gatherAndroidLayers(AbstractClientPlayer player, StatsData stats, float partialTick, BodyLayerSink sink) {
        Character c = stats.getCharacter();
        if ("android".equalsIgnoreCase(c.getRaceName())) {
            sink.fading("android", getCachedTexture("textures/entity/races/android/parts_" + build(c) + ".png"), WHITE, 1.0F);
        }
    }

    public void gatherTattooLayers(AbstractClientPlayer player, StatsData stats, float partialTick, BodyLayerSink sink) {
        int tattoo = stats.getCharacter().getTattooType();
        if (tattoo > 0) {
            sink.fading("tattoo", getCachedTexture("textures/entity/races/tattoos/tattoo_" + tattoo + ".png"), WHITE, 1.0F);
        }
    }

    public void gatherEffectLayers(AbstractClientPlayer player, StatsData stats, float partialTick, BodyLayerSink sink) {
        sink.fading("majin", getCachedTexture("textures/entity/races/effects/majin_mark.png"), WHITE,
                stats.getEffects().hasEffect("majin") ? 1.0F : 0.0F);
    }
}
