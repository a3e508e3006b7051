/*
 * Server-side presentation helpers for a role appointment. They send chat lines, broadcasts,
 * screen titles, music, particles and a sound, all coloured by a role key. "anjo" and "hakaishin"
 * get their own colours and particles, and any other key, including null, falls back to gold.
 * `nomeacao` composes the rest in a fixed order: title, speech with an optional seat broadcast,
 * music, particles, then sound. Most helpers catch runtime errors so a presentation failure is
 * logged or dropped instead of reaching the caller; `aviso` and `titulo` do not catch.
 */
package com.dragonminez.champions.mundo.herdeiro;

import com.dragonminez.champions.api.musica.ChampionsMusicaCenaApi;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import org.joml.Vector3f;

final class HerdeiroCena {

    private HerdeiroCena() { }

    static ChatFormatting cor(String chave) {
        return switch (chave == null ? "" : chave) {
            case "anjo" -> ChatFormatting.AQUA;
            case "hakaishin" -> ChatFormatting.DARK_PURPLE;
            default -> ChatFormatting.GOLD;
        };
    }

    /**
     * Same key mapping as `cor`, packed as 0xRRGGBB. `particulas` unpacks it into dust colour
     * channels.
     */
    static int rgb(String chave) {
        return switch (chave == null ? "" : chave) {
            case "anjo" -> 0x8FE3FF;
            case "hakaishin" -> 0x9B4DFF;
            default -> 0xF2C14E;
        };
    }

    /**
     * Concatenates the key into the translation key, so a null key becomes "herdeiro.deus.null"
     * while the colour falls back to gold.
     */
    static Component deus(String chave) {
        return Component.m_237115_("herdeiro.deus." + chave).m_130944_(cor(chave), ChatFormatting.BOLD);
    }

    static Component posto(String chave) {
        return Component.m_237115_("mundo.posto." + chave).m_130940_(cor(chave));
    }

    /**
     * Players whose `f_8906_` is null are skipped. That field is the same one `titulo` sends
     * packets through.
     */
    static void fala(ServerPlayer player, String chave, String chaveFala, Object... args) {
        if (player == null || player.f_8906_ == null) return;
        try {
            player.m_213846_(Component.m_237113_("")
                    .m_7220_(Component.m_237113_("[").m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(deus(chave))
                    .m_7220_(Component.m_237113_("] ").m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(Component.m_237110_(chaveFala, args).m_130940_(ChatFormatting.WHITE)));
        } catch (RuntimeException erro) {
            HerdeiroServico.LOG.warn("[Herdeiro] fala {}: {}", chaveFala, erro.toString());
        }
    }

    /**
     * Unlike `fala`, has no try block, so a runtime error from building or sending the line
     * reaches the caller.
     */
    static void aviso(ServerPlayer player, String chave, Object... args) {
        if (player == null || player.f_8906_ == null) return;
        player.m_213846_(Component.m_237113_("")
                .m_7220_(Component.m_237113_("✦ ").m_130940_(ChatFormatting.GOLD))
                .m_7220_(Component.m_237110_(chave, args)));
    }

    static void anunciar(MinecraftServer server, String chave, Object... args) {
        if (server == null) return;
        try {
            server.m_6846_().m_240416_(Component.m_237113_("")
                    .m_7220_(Component.m_237113_("✦ ").m_130940_(ChatFormatting.GOLD))
                    .m_7220_(Component.m_237110_(chave, args).m_130940_(ChatFormatting.YELLOW)), false);
        } catch (RuntimeException erro) {
            HerdeiroServico.LOG.warn("[Herdeiro] anúncio {}: {}", chave, erro.toString());
        }
    }

    /**
     * A key whose universe number is 0 or less gets a plain announcement. Otherwise the message is
     * nested as the second argument of the universe template; for universe 7 the arguments are (7,
     * message).
     */
    static void anunciarCadeira(MinecraftServer server, String chaveCadeira, String mensagem, Object... args) {
        int universo = HerdeiroRegras.universoDaChave(chaveCadeira);
        if (universo <= 0) {
            anunciar(server, mensagem, args);
            return;
        }
        anunciar(server, "herdeiro.anuncio.universo", universo, Component.m_237110_(mensagem, args));
    }

    /**
     * Sends the timing packet first, then the subtitle, then the title. A null subtitle becomes an
     * empty component. Timings are in ticks, so 15/90/25 is 0.75 s in, 4.5 s held and 1.25 s out.
     */
    static void titulo(ServerPlayer player, Component titulo, Component subtitulo, int entrada, int permanencia, int saida) {
        if (player == null || player.f_8906_ == null) return;
        if (subtitulo == null) subtitulo = Component.m_237119_();
        player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(entrada, permanencia, saida));
        player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(subtitulo));
        player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(titulo));
    }

    static void nomeacao(HerdeiroConfig config, ServerPlayer player, String chave, boolean embate, boolean comCadeira) {
        nomeacao(config, player, chave, embate, comCadeira, "");
    }

    /**
     * `config` is dereferenced unguarded, so it must be non-null; only a null player is skipped.
     * The closing sound plays at the player's position, and its errors are swallowed.
     */
    static void nomeacao(HerdeiroConfig config, ServerPlayer player, String chave, boolean embate, boolean comCadeira, String chaveCadeira) {
        if (player == null) return;
        titulo(player, Component.m_237115_("mundo.posto." + chave).m_130944_(cor(chave), ChatFormatting.BOLD),
                Component.m_237115_("herdeiro.tela.nomeado.sub." + chave), 15, 90, 25);
        falaNomeacao(config, player, chave, embate, comCadeira, chaveCadeira);
        musica(player, config.nomeacao.musica.get(chave));
        if (config.nomeacao.particulas) particulas(player, chave, 2.2, 90);
        try {
            player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12496_, SoundSource.PLAYERS, 1.0F, 0.85F);
        } catch (RuntimeException ignored) {
        }
    }

    static void falaNomeacao(HerdeiroConfig config, ServerPlayer player, String chave, boolean embate, boolean comCadeira) {
        falaNomeacao(config, player, chave, embate, comCadeira, "");
    }

    /**
     * The speech key is built from the role and the clash flag, for example
     * "herdeiro.fala.anjo.nomeacao.embate". The server-wide broadcast needs both `comCadeira` and
     * the config flag.
     */
    static void falaNomeacao(HerdeiroConfig config, ServerPlayer player, String chave, boolean embate, boolean comCadeira, String chaveCadeira) {
        fala(player, chave, "herdeiro.fala." + chave + (embate ? ".nomeacao.embate" : ".nomeacao"), player.m_5446_());
        if (comCadeira && config.nomeacao.anunciar) {
            anunciarCadeira(player.m_20194_(), chaveCadeira, "herdeiro.anuncio.nomeado",
                    player.m_5446_(), posto(chave), deus(chave));
        }
    }

    /**
     * Blank or absent tracks are skipped. A looping track passes end 0 and its loop bounds; a
     * one-shot passes loop bounds 0. Start and end are clamped at 0 and volume is clamped to 0–1,
     * so 1.4 plays at 1.0. Catching LinkageError logs a class-loading failure of the music API
     * instead of throwing.
     */
    static void musica(ServerPlayer player, HerdeiroConfig.Faixa faixa) {
        if (player == null || faixa == null || faixa.som == null || faixa.som.isBlank()) return;
        try {
            ChampionsMusicaCenaApi.tocarJogador(player.m_36316_().getName(), "herdeiro", faixa.som,
                    Math.max(0.0, faixa.de), faixa.laco() ? 0.0 : Math.max(0.0, faixa.ate),
                    faixa.laco() ? faixa.lacoDe : 0.0, faixa.laco() ? faixa.lacoAte : 0.0,
                    Math.max(0.0, Math.min(1.0, faixa.volume)), 10, 40, 0.0, 0.0);
        } catch (RuntimeException | LinkageError erro) {
            HerdeiroServico.LOG.warn("[Herdeiro] música {}: {}", faixa.som, erro.toString());
        }
    }

    /**
     * Stops only the "herdeiro" channel for this player. Any failure is ignored.
     */
    static void pararMusica(ServerPlayer player) {
        if (player == null) return;
        try {
            ChampionsMusicaCenaApi.pararJogador(player.m_36316_().getName(), "herdeiro", 30);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    static void particulas(ServerPlayer player, String chave, double raio, int quantidade) {
        try {
            ServerLevel level = player.m_284548_();
            int rgb = rgb(chave);
            // Unpacks the role colour. For 0x9B4DFF that is about 0.61, 0.30 and 1.0, at dust size
            // 1.6.
            DustParticleOptions dust = new DustParticleOptions(new Vector3f(
                    ((rgb >> 16) & 0xFF) / 255.0F, ((rgb >> 8) & 0xFF) / 255.0F, (rgb & 0xFF) / 255.0F), 1.6F);
            // Switching on a null key throws here after the dust options are built. The outer
            // catch absorbs it, so no particles spawn.
            SimpleParticleType base = switch (chave) {
                case "anjo" -> ParticleTypes.f_123810_;
                case "hakaishin" -> ParticleTypes.f_123799_;
                default -> ParticleTypes.f_123748_;
            };
            // Evenly spaced ring points at angle 2πi/quantidade around the player. With 0 points
            // the loop is skipped and nothing divides by zero.
            for (int i = 0; i < quantidade; i++) {
                double ang = Math.PI * 2.0 * i / quantidade;
                level.m_8767_(dust, player.m_20185_() + Math.cos(ang) * raio, player.m_20186_() + 0.1,
                        player.m_20189_() + Math.sin(ang) * raio, 1, 0.0, 0.02, 0.0, 0.0);
            }
            // A fixed column of 24 role particles, rising 0.12 per step from 0.2 to 2.96 above the
            // player's feet.
            for (int i = 0; i < 24; i++) {
                level.m_8767_(base, player.m_20185_(), player.m_20186_() + 0.2 + i * 0.12,
                        player.m_20189_(), 2, 0.18, 0.02, 0.18, 0.01);
            }
        } catch (RuntimeException ignored) {
        }
    }
}
