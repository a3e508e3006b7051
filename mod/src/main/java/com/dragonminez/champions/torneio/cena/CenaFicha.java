/*
 * Builds a CompoundTag describing one player for the scene, under the key names CenaNbt defines.
 * The position falls back to the player's own, the start position falls back to the mark, and the
 * yaw falls back to the player's yaw. Stats and title are read in separate guarded blocks, so if
 * either source throws, its keys are simply missing.
 */
package com.dragonminez.champions.torneio.cena;

import com.dragonminez.champions.api.numeric.ChampionsNumberFormatApi;
import com.dragonminez.champions.character.CharacterSlotSummaries;
import com.dragonminez.champions.titulos.api.ChampionsTitulosApi;
import com.dragonminez.champions.torneio.comum.TorneioIds;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

final class CenaFicha {

    private CenaFicha() {
    }

    static CompoundTag de(ServerPlayer jogador, Vec3 marca, float yaw, Vec3 inicio) {
        CompoundTag t = new CompoundTag();
        t.m_128362_("u", jogador.m_20148_());
        t.m_128405_("id", jogador.m_19879_());
        t.m_128359_("nome", TorneioIds.txt(jogador.m_36316_().getName(), 64));
        Vec3 m = marca != null ? marca : jogador.m_20182_();
        CenaNbt.vec(t, "marca", m.f_82479_, m.f_82480_, m.f_82481_);
        Vec3 i = inicio != null ? inicio : m;
        CenaNbt.vec(t, "inicio", i.f_82479_, i.f_82480_, i.f_82481_);
        // A NaN or infinite yaw argument means "use the player's current yaw".
        t.m_128350_("yaw", Float.isFinite(yaw) ? yaw : jogador.m_146908_());
        // Failure aborts only this block. Keys written before the throw, for example raca, stay in
        // the tag and later ones are absent.
        try {
            StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null);
            if (dados != null) {
                com.dragonminez.common.stats.character.Character personagem = dados.getCharacter();
                String raca = personagem.getRaceName();
                // Race, form and stack values are stored as translation keys, for example
                // "race.dragonminez." plus the race name.
                t.m_128359_("raca", "race.dragonminez." + raca);
                if (personagem.hasActiveForm()) {
                    t.m_128359_("forma", "race.dragonminez." + raca + ".form."
                            + personagem.getActiveFormGroup() + "." + personagem.getActiveForm());
                }
                if (personagem.hasActiveStackForm()) {
                    t.m_128359_("pilha", "race.dragonminez.stack.form."
                            + personagem.getActiveStackFormGroup() + "." + personagem.getActiveStackForm());
                }
                t.m_128359_("poder", poder(jogador, dados));
                t.m_128405_("aura", aura(personagem));
                t.m_128365_("apar", CharacterSlotSummaries.appearance(dados));
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        // Kept in its own try so a title failure cannot drop the stats. When no title is equipped,
        // an empty string is passed to TorneioIds.txt.
        try {
            t.m_128359_("titulo", TorneioIds.txt(ChampionsTitulosApi.equipado(jogador.m_20148_()).orElse(""), 64));
        } catch (RuntimeException | LinkageError ignored) {
        }
        return t;
    }

    /**
     * An override for "battlepower" takes precedence, then android-upgraded characters show "???".
     * Only otherwise is the exact battle power formatted, and any runtime failure yields "".
     */
    static String poder(ServerPlayer jogador, StatsData dados) {
        try {
            BigDecimal fixo = ChampionsExactHealthService.override(jogador, "battlepower");
            if (fixo != null) return ChampionsNumberFormatApi.numFormat(fixo);
            if (dados.getStatus().isAndroidUpgraded()) return "???";
            return ChampionsNumberFormatApi.numFormat(dados.getBattlePowerExactValue());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * Prefers the active form's hex aura colour: "#FF8800" has '#' stripped and parses to
     * 0xFF8800. The mask keeps only the low 24 bits, so an 8-digit value loses its top byte. If
     * there is no form colour or parsing fails, it uses the float RGB.
     */
    private static int aura(com.dragonminez.common.stats.character.Character personagem) {
        try {
            FormConfig.FormData forma = personagem.getActiveFormData();
            if (forma != null && forma.getAuraColor() != null && !forma.getAuraColor().isBlank()) {
                return Integer.parseUnsignedInt(forma.getAuraColor().replace("#", "").trim(), 16) & 0xFFFFFF;
            }
        } catch (RuntimeException ignored) {
        }
        float[] rgb = personagem.getRgbAuraColor();
        // A missing or short array gives the fixed default colour.
        if (rgb == null || rgb.length < 3) return 0xFFE7A0;
        // Channels are clamped and scaled, so {1, 0.5, 0} gives 255, 128 (127.5 rounded) and 0,
        // which is 0xFF8000.
        return (Math.round(clamp(rgb[0]) * 255) << 16)
                | (Math.round(clamp(rgb[1]) * 255) << 8)
                | Math.round(clamp(rgb[2]) * 255);
    }

    private static float clamp(float v) {
        // A non-finite channel becomes 1, a full channel.
        return Float.isFinite(v) ? Math.max(0f, Math.min(1f, v)) : 1f;
    }
}
