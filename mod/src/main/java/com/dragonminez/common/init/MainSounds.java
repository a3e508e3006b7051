/*
 * Registers the mod's sound events through one DeferredRegister, each made by sound(), which
 * builds a SoundEvent from a ResourceLocation in Reference.MOD_ID with the same path as the
 * registry id. The fields cover combat hits, ki charges and impacts, menu clicks and a numbered
 * run of menu music tracks, and none carries logic of its own. register() attaches the register to
 * the mod bus, and the fields resolve only after the sound registry event has fired.
 */
package com.dragonminez.common.init;

import com.dragonminez.Reference;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's sound events. Each id is the field name in lower case, and each is named in
 * assets/dragonminez/sounds.json.
 */
public final class MainSounds {
    /**
     * Declared before the fields below because each registers into it through sound() during
     * static initialization; a field moved above it would call sound() while SOUND_EVENTS is still
     * null and fail class initialization with a NullPointerException.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, Reference.MOD_ID);

    /**
     * Field order does not affect the ids: each id comes only from the string passed to sound(),
     * so renaming a field keeps its sound, while changing the string changes both the registry
     * name and the sound location.
     */
    public static final RegistryObject<SoundEvent> ABSORB1 = sound("absorb1");
    public static final RegistryObject<SoundEvent> ANCHOR_SLAM = sound("anchor_slam");
    public static final RegistryObject<SoundEvent> AURA_START = sound("aura_start");
    /**
     * BLOCK1 to BLOCK3, like the CRITICO, EVASION and GOLPE fields, are separate events with
     * separate ids; nothing in this class groups them.
     */
    public static final RegistryObject<SoundEvent> BLOCK1 = sound("block1");
    public static final RegistryObject<SoundEvent> BLOCK2 = sound("block2");
    public static final RegistryObject<SoundEvent> BLOCK3 = sound("block3");
    /**
     * The champions_ prefix is part of each id string, not only of the field name.
     */
    public static final RegistryObject<SoundEvent> CHAMPIONS_DASH_COMET = sound("champions_dash_comet");
    public static final RegistryObject<SoundEvent> CHAMPIONS_EXPLOSION_POP = sound("champions_explosion_pop");
    public static final RegistryObject<SoundEvent> CHAMPIONS_FALL_WHOOSH = sound("champions_fall_whoosh");
    public static final RegistryObject<SoundEvent> CHAMPIONS_GENKI_CHARGE = sound("champions_genki_charge");
    public static final RegistryObject<SoundEvent> CHAMPIONS_GROUND_IMPACT = sound("champions_ground_impact");
    public static final RegistryObject<SoundEvent> CHAMPIONS_ORBS_CONVERGE = sound("champions_orbs_converge");
    public static final RegistryObject<SoundEvent> CHAMPIONS_SUN_PRESSURE = sound("champions_sun_pressure");
    public static final RegistryObject<SoundEvent> CHAMPIONS_ULTIMATE_EXPLOSION = sound("champions_ultimate_explosion");
    public static final RegistryObject<SoundEvent> CHAMPIONS_ZANZOKEN_TIGHT = sound("champions_zanzoken_tight");
    public static final RegistryObject<SoundEvent> CLAYMORE_SLAM = sound("claymore_slam");
    public static final RegistryObject<SoundEvent> CONFIRM_MENU = sound("confirm_menu");
    public static final RegistryObject<SoundEvent> CRITICO1 = sound("critico1");
    public static final RegistryObject<SoundEvent> CRITICO2 = sound("critico2");
    public static final RegistryObject<SoundEvent> DRAGONBALLS = sound("dragonballs");
    public static final RegistryObject<SoundEvent> EVASION1 = sound("evasion1");
    public static final RegistryObject<SoundEvent> EVASION2 = sound("evasion2");
    public static final RegistryObject<SoundEvent> FIST_PUNCH = sound("fist_punch");
    public static final RegistryObject<SoundEvent> GOLPE1 = sound("golpe1");
    public static final RegistryObject<SoundEvent> GOLPE2 = sound("golpe2");
    public static final RegistryObject<SoundEvent> GOLPE4 = sound("golpe4");
    public static final RegistryObject<SoundEvent> GOLPE5 = sound("golpe5");
    public static final RegistryObject<SoundEvent> INSTA_FORM_ON = sound("insta_form_on");
    public static final RegistryObject<SoundEvent> KIBLAST_ATTACK = sound("kiblast_attack");
    public static final RegistryObject<SoundEvent> KI_BEAM_CHARGE = sound("ki_beam_charge");
    public static final RegistryObject<SoundEvent> KI_CHARGE_LOOP = sound("ki_charge_loop");
    public static final RegistryObject<SoundEvent> KI_EXPLOSION_CHARGE = sound("ki_explosion_charge");
    public static final RegistryObject<SoundEvent> KI_EXPLOSION_IMPACT = sound("ki_explosion_impact");
    public static final RegistryObject<SoundEvent> KI_FINALFLASH_CHARGE = sound("ki_finalflash_charge");
    public static final RegistryObject<SoundEvent> KI_KAME_CHARGE = sound("ki_kame_charge");
    public static final RegistryObject<SoundEvent> KI_KAME_FIRE = sound("ki_kame_fire");
    public static final RegistryObject<SoundEvent> KI_SPARKS = sound("ki_sparks");
    public static final RegistryObject<SoundEvent> KI_SPIRITBOMB_CHARGE = sound("ki_spiritbomb_charge");
    public static final RegistryObject<SoundEvent> KI_SUPERNOVA_CHARGE = sound("ki_supernova_charge");
    public static final RegistryObject<SoundEvent> KNOCKBACK_CHARACTER = sound("knockback_character");
    public static final RegistryObject<SoundEvent> NAVE_OPEN = sound("nave_open");
    public static final RegistryObject<SoundEvent> NO_KI_FORM = sound("no_ki_form");
    public static final RegistryObject<SoundEvent> OOZARU_HEARTBEAT = sound("oozaru_heartbeat");
    public static final RegistryObject<SoundEvent> PIP_MENU = sound("pip_menu");
    /**
     * Shares the id "senzu_bean" with MainItems.SENZU_BEAN; the two live in separate registries,
     * so the names do not clash.
     */
    public static final RegistryObject<SoundEvent> SENZU_BEAN = sound("senzu_bean");
    public static final RegistryObject<SoundEvent> SWITCH_OFF = sound("switch_off");
    public static final RegistryObject<SoundEvent> SWITCH_ON = sound("switch_on");
    public static final RegistryObject<SoundEvent> TP = sound("tp");
    public static final RegistryObject<SoundEvent> TP_SHORT = sound("tp_short");
    public static final RegistryObject<SoundEvent> UI_MENU_SWITCH = sound("ui_menu_switch");
    public static final RegistryObject<SoundEvent> UNBLOCK = sound("unblock");
    public static final RegistryObject<SoundEvent> ZANZOKEN = sound("zanzoken");
    /**
     * MENU_MUSIC_1 to MENU_MUSIC_39 follow one pattern, the number in the field name matching the
     * number in the id, e.g. MENU_MUSIC_7 is "menu_music_7"; a new track follows the same pattern
     * with the next number.
     */
    public static final RegistryObject<SoundEvent> MENU_MUSIC_1 = sound("menu_music_1");
    public static final RegistryObject<SoundEvent> MENU_MUSIC_2 = sound("menu_music_2");
    public static final RegistryObject<SoundEvent> MENU_MUSIC_3 = sound("menu_music_3");
    public static final RegistryObject<SoundEvent> MENU_MUSIC_4 = sound("menu_music_4");
    public static final RegistryObject<SoundEvent> MENU_MUSIC_5 = sound("menu_music_5");
    public static final RegistryObject<SoundEvent> MENU_MUSIC_6 = sound("menu_music_6");
    public static final RegistryObject<SoundEvent> MENU_MUSIC_7 = sound("menu_music_7");
    public static final RegistryObject<SoundEvent> MENU_MUSIC_8 = sound("menu_music_8");
    public static final RegistryObject<SoundEvent> MENU_MUSIC_9 = sound("menu_music_9");
    public static final RegistryObject<SoundEvent> MENU_MUSIC_10 = sound("menu_music_10");
    public static final RegistryObject<SoundEvent> MENU_MUSIC_11 = sound("menu_music_11");
    public static final RegistryObject<SoundEvent> MENU_MUSIC_12 = sound("menu_music_12");
    public static final RegistryObject<SoundEvent> MENU_MUSIC_13 = sound("menu_music_13");
    public static final RegistryObject<SoundEvent> MENU_MUSIC_14 = sound("menu_music_14");
    public static final RegistryObject<SoundEvent> MENU_MUSIC_15 = sound("menu_music_15");
    public static final RegistryObject<SoundEvent> MENU_MUSIC_16 = sound("menu_music_16");
    public static final RegistryObject<SoundEvent> MENU_MUSIC_17 = sound("menu_music_17");
    public static final RegistryObject<SoundEvent> MENU_MUSIC_18 = sound("menu_music_18");
    public static final RegistryObject<SoundEvent> MENU_MUSIC_19 = sound("menu_music_19");
    public static final RegistryObject<SoundEvent> MENU_MUSIC_20 = sound("menu_music_20");
    public static final RegistryObject<SoundEvent> MENU_MUSIC_21 = sound("menu_music_21");
    public static final RegistryObject<SoundEvent> MENU_MUSIC_22 = sound("menu_music_22");
    public static final RegistryObject<SoundEvent> MENU_MUSIC_23 = sound("menu_music_23");
    public static final RegistryObject<SoundEvent> MENU_MUSIC_24 = sound("menu_music_24");
    public static final RegistryObject<SoundEvent> MENU_MUSIC_25 = sound("menu_music_25");
    public static final RegistryObject<SoundEvent> MENU_MUSIC_26 = sound("menu_music_26");
    public static final RegistryObject<SoundEvent> MENU_MUSIC_27 = sound("menu_music_27");
    public static final RegistryObject<SoundEvent> MENU_MUSIC_28 = sound("menu_music_28");
    public static final RegistryObject<SoundEvent> MENU_MUSIC_29 = sound("menu_music_29");
    public static final RegistryObject<SoundEvent> MENU_MUSIC_30 = sound("menu_music_30");
    public static final RegistryObject<SoundEvent> MENU_MUSIC_31 = sound("menu_music_31");
    public static final RegistryObject<SoundEvent> MENU_MUSIC_32 = sound("menu_music_32");
    public static final RegistryObject<SoundEvent> MENU_MUSIC_33 = sound("menu_music_33");
    public static final RegistryObject<SoundEvent> MENU_MUSIC_34 = sound("menu_music_34");
    public static final RegistryObject<SoundEvent> MENU_MUSIC_35 = sound("menu_music_35");
    public static final RegistryObject<SoundEvent> MENU_MUSIC_36 = sound("menu_music_36");
    public static final RegistryObject<SoundEvent> MENU_MUSIC_37 = sound("menu_music_37");
    public static final RegistryObject<SoundEvent> MENU_MUSIC_38 = sound("menu_music_38");
    public static final RegistryObject<SoundEvent> MENU_MUSIC_39 = sound("menu_music_39");

    private MainSounds() {
    }

    /**
     * The ResourceLocation uses the same namespace and path that DeferredRegister gives the
     * registry entry, so the event's location and its registry name agree; e.g. "tp" yields
     * MOD_ID:tp for both. The lambda runs only when the registry event fires, so id is captured at
     * field initialization but not used until then.
     */
    private static RegistryObject<SoundEvent> sound(String id) {
        return SOUND_EVENTS.register(id, () -> SoundEvent.m_262824_(ResourceLocation.fromNamespaceAndPath(Reference.MOD_ID, id)));
    }

    /**
     * Must be given the mod event bus; RegistryObject.get() on any field above fails until the
     * sound registry event has fired.
     */
    public static void register(IEventBus modEventBus) {
        SOUND_EVENTS.register(modEventBus);
    }
}
