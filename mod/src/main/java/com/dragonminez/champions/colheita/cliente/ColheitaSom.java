/*
 * Plays the Colheita event's sounds on the client. Each call turns a short name under the
 * "dragonminez" namespace into a SoundEvent and hands a fresh instance to the Minecraft client's
 * sound manager. ui() plays a sound with no position, and em() places one at world coordinates in
 * the AMBIENT source. Both swallow RuntimeException, so a sound that cannot be played leaves the
 * moment silent instead of breaking the caller.
 */
package com.dragonminez.champions.colheita.cliente;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * Sons do evento Colheita, tocados direto no SoundManager do cliente.
 */
final class ColheitaSom {

    /**
     * Three variants of the same soul-burst sound, kept separate so callers can choose or vary
     * between them.
     */
    static final String ALMA_A = "halloween_alma_estoura_a";
    static final String ALMA_B = "halloween_alma_estoura_b";
    static final String ALMA_C = "halloween_alma_estoura_c";
    static final String ANEL_PONTO = "halloween_anel_ponto";
    static final String NASCE = "halloween_fogo_fantasma";
    static final String NASCE_ELITE = "halloween_vela_acende";
    static final String NASCE_CEIFADOR = "halloween_risada_gigante";
    static final String APAGOU = "halloween_blackout";
    static final String MARCO = "halloween_brilho_magico";
    static final String ESTAGIO = "halloween_titulo_impacto";
    static final String ESTAGIO_CORRENTE = "halloween_correntes_luz";
    /**
     * Same name as IMPACTO, so both constants play one sound; the same holds for MARCO and BRILHO.
     */
    static final String PRONTO = "halloween_revelacao_impacto";
    static final String PRONTO_PORTAL = "halloween_portal_abre";
    static final String PRONTO_STINGER = "halloween_orgao_stinger_1";
    static final String ROLETA_FERVE = "halloween_vortice";
    static final String ROLETA_CARTA = "halloween_alma_rajada";
    static final String ROLETA_LENDA = "halloween_sino";
    static final String ROLETA_EPICO = "halloween_titulo_impacto_sol";
    static final String DOCE = "halloween_vela_coroa_03";
    static final String PRESSAO = "halloween_fenda_tensao";
    static final String TIQUE = "halloween_relogio_tique";
    static final String RISER = "halloween_riser_tensao";
    static final String CORACAO = "halloween_coracao";
    static final String IMPACTO = "halloween_revelacao_impacto";
    static final String LANTERNAS = "halloween_explosao_lanternas";
    static final String BRILHO = "halloween_brilho_magico";
    static final String ESTOURA_GRANDE = "halloween_alma_grande_estoura";

    private ColheitaSom() {}

    /**
     * The event is rebuilt from the name on every call and nothing is cached, so callers may pass
     * names not listed above, as ColheitaSustosCliente does.
     */
    static SoundEvent evento(String nome) {
        return SoundEvent.m_262824_(new ResourceLocation("dragonminez", nome));
    }

    /** Som de UI/momento, sem posição no mundo. */
    static void ui(String nome, float volume, float tom) {
        // The factory call receives tom before volume, the reverse of this method's own parameter
        // order.
        try {
            net.minecraft.client.Minecraft.m_91087_().m_91106_()
                    .m_120367_(SimpleSoundInstance.m_119755_(evento(nome), tom, volume));
        } catch (RuntimeException somIndisponivel) {
            // som indisponível: o momento passa mudo
        }
    }

    /** Som posicionado no mundo, espacializado pelo engine. */
    static void em(String nome, double x, double y, double z, float volume, float tom) {
        // The coordinates are absolute world positions; the AMBIENT source puts the sound under
        // the player's ambient volume setting rather than a UI one.
        try {
            net.minecraft.client.Minecraft.m_91087_().m_91106_()
                    .m_120367_(new SimpleSoundInstance(evento(nome), SoundSource.AMBIENT,
                            volume, tom, SoundInstance.m_235150_(), x, y, z));
        } catch (RuntimeException somIndisponivel) {
            // som indisponível: o momento passa mudo
        }
    }
}
