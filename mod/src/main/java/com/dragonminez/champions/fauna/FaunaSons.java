/*
 * Maps each species to the game sound it uses for ambient calls, hurt, death, a battle roar and
 * footsteps. Each method first checks a few named species or the chefe and voa flags, then falls
 * back to the species' archetype. ambiente and passo may return null, meaning silence.
 */
package com.dragonminez.champions.fauna;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

import org.jetbrains.annotations.Nullable;

/**
 * A VOZ de cada espécie — qual som do jogo ela usa em cada hora. Escolhida por ARQUÉTIPO e, em
 * alguns casos de assinatura, por ESPÉCIE.
 */
public final class FaunaSons {
    private FaunaSons() {
    }

    /** A fala do dia a dia ({@code null} = muda). Quadrúpedes agressivos usam outro som. */
    @Nullable
    public static SoundEvent ambiente(FaunaEspecie e) {
        // These species checks come before the archetype switch, so the three overridden species
        // ignore their archetype entirely.
        if (e == FaunaEspecie.BALEIA_CELESTE) {
            return SoundEvents.f_11878_;
        }
        if (e == FaunaEspecie.OLHO_VIGIA) {
            return SoundEvents.f_11999_;
        }
        if (e == FaunaEspecie.FUNGOIDE) {
            return null;                                        // fungo não fala
        }
        // There is no default branch, so the switch must cover every archetype; adding a constant
        // to the archetype enum stops compilation here, in dor and in morte until each case gets a
        // sound.
        return switch (e.arquetipo) {
            case QUADRUPEDE -> e.temperamento == FaunaEspecie.Temperamento.AGRESSIVO
                    ? SoundEvents.f_12619_
                    : SoundEvents.f_271535_;
            case HEXAPODE -> SoundEvents.f_12432_;
            case HUMANOIDE -> SoundEvents.f_12301_;
            case ALADO -> SoundEvents.f_12227_;
            case FLUTUANTE -> SoundEvents.f_215671_;
            case SERPENTE -> SoundEvents.f_11789_;
            case GOSMA -> SoundEvents.f_12470_;
        };
    }

    /**
     * The chefe flag changes the sound only for quadrupeds and humanoids; among floaters, only
     * BALEIA_CELESTE differs.
     */
    public static SoundEvent dor(FaunaEspecie e) {
        return switch (e.arquetipo) {
            case QUADRUPEDE -> e.chefe ? SoundEvents.f_12360_ : SoundEvents.f_271520_;
            case HEXAPODE -> SoundEvents.f_12434_;
            case HUMANOIDE -> e.chefe ? SoundEvents.f_12008_ : SoundEvents.f_12304_;
            case ALADO -> SoundEvents.f_12231_;
            case FLUTUANTE -> e == FaunaEspecie.BALEIA_CELESTE ? SoundEvents.f_11884_ : SoundEvents.f_215675_;
            case SERPENTE -> SoundEvents.f_12421_;
            case GOSMA -> SoundEvents.f_12386_;
        };
    }

    /**
     * Follows the same branching as dor case for case, so a species with a distinct hurt sound
     * also has a distinct death sound.
     */
    public static SoundEvent morte(FaunaEspecie e) {
        return switch (e.arquetipo) {
            case QUADRUPEDE -> e.chefe ? SoundEvents.f_12359_ : SoundEvents.f_271214_;
            case HEXAPODE -> SoundEvents.f_12433_;
            case HUMANOIDE -> e.chefe ? SoundEvents.f_12059_ : SoundEvents.f_12303_;
            case ALADO -> SoundEvents.f_12229_;
            case FLUTUANTE -> e == FaunaEspecie.BALEIA_CELESTE ? SoundEvents.f_11881_ : SoundEvents.f_215672_;
            case SERPENTE -> SoundEvents.f_12420_;
            case GOSMA -> SoundEvents.f_12385_;
        };
    }

    /** O berro de batalha. */
    public static SoundEvent rugido(FaunaEspecie e) {
        return switch (e.arquetipo) {
            // Hexapods reuse the same sound as their ambient call.
            case HEXAPODE -> SoundEvents.f_12432_;
            case ALADO -> e.chefe ? SoundEvents.f_11894_ : SoundEvents.f_12228_;
            case FLUTUANTE -> e == FaunaEspecie.BALEIA_CELESTE ? SoundEvents.f_11880_ : SoundEvents.f_12001_;
            case GOSMA -> SoundEvents.f_12384_;
            // QUADRUPEDE, HUMANOIDE and SERPENTE all share this roar, whether chefe or not.
            default -> SoundEvents.f_12363_;
        };
    }

    /** Som de passo ({@code null} para voadores); chefes usam outro som. */
    @Nullable
    public static SoundEvent passo(FaunaEspecie e) {
        // Checked before the archetype, so any flying species is silent underfoot whatever its
        // archetype; an ALADO that does not fly still reaches the switch below.
        if (e.voa) {
            return null;
        }
        return switch (e.arquetipo) {
            case HEXAPODE -> SoundEvents.f_12435_;
            case SERPENTE -> SoundEvents.f_12335_;
            case GOSMA -> SoundEvents.f_12469_;
            // Catches every non-flying QUADRUPEDE, HUMANOIDE, ALADO and FLUTUANTE, with the chefe
            // flag choosing between the two steps.
            default -> e.chefe ? SoundEvents.f_12361_ : SoundEvents.f_271325_;
        };
    }
}
