/*
 * Builds the chat texts for tournaments: translation keys for round names, a gold prefix,
 * clickable command buttons, delivery to one player or everyone, and formatting of numbers, times
 * and dates by language. Round names come from how many rounds remain, or for bracket matches from
 * the match's section and the section its winner moves to. All methods are static and keep no
 * state.
 */
package com.dragonminez.champions.torneio.servidor;

import com.dragonminez.champions.ChampionsLanguagePreference;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class TorneioTextos {

    private TorneioTextos() {
    }

    /**
     * Names rounds by how many remain. With 5 rounds, round 4 is the final, 3 the semifinal, 2
     * quartas and 1 oitavas, while round 0 falls back by index to "primeira". Rounds that go past
     * the total also fall back by index.
     */
    public static String chaveRodada(int rodada, int totalRodadas) {
        int faltam = totalRodadas - 1 - rodada;
        return switch (faltam) {
            case 0 -> "torneio.rodada.final";
            case 1 -> "torneio.rodada.semifinal";
            case 2 -> "torneio.rodada.quartas";
            case 3 -> "torneio.rodada.oitavas";
            default -> switch (rodada) {
                case 0 -> "torneio.rodada.primeira";
                case 1 -> "torneio.rodada.segunda";
                case 2 -> "torneio.rodada.terceira";
                default -> "torneio.rodada.mata_mata";
            };
        };
    }

    public static MutableComponent rodada(int rodada, int totalRodadas) {
        return Component.m_237115_(chaveRodada(rodada, totalRodadas));
    }

    /**
     * Null input gives "primeira", and batteries get their own keys, with a separate one for the
     * deciding battery. Section 1 is the lower bracket and becomes its final when the winner's
     * next match is not in section 1. Sections 2, 3 and 4 map directly. Other sections use
     * upper-bracket keys when chave.tipo() is 1, and otherwise are named by position among the
     * rounds of section 0.
     */
    public static String chaveRodada(com.dragonminez.champions.torneio.servidor.dominio.Chave chave,
                                     com.dragonminez.champions.torneio.servidor.dominio.Confronto confronto) {
        if (chave == null || confronto == null) return "torneio.rodada.primeira";
        if (confronto.ehBateria()) {
            return confronto.decisiva ? "torneio.rodada.bateria_decisiva" : "torneio.rodada.bateria";
        }
        return switch (confronto.secao) {
            case 1 -> {
                com.dragonminez.champions.torneio.servidor.dominio.Confronto destino =
                        chave.confronto(confronto.destinoVencedor);
                yield destino != null && destino.secao == 1 ? "torneio.rodada.inferior"
                        : "torneio.rodada.inferior_final";
            }
            case 2 -> "torneio.rodada.grande_final";
            case 3 -> "torneio.rodada.reinicio";
            case 4 -> "torneio.rodada.grupos";
            default -> {
                if (chave.tipo() == 1) {
                    com.dragonminez.champions.torneio.servidor.dominio.Confronto destino =
                            chave.confronto(confronto.destinoVencedor);
                    yield destino != null && destino.secao == 0 ? "torneio.rodada.superior"
                            : "torneio.rodada.superior_final";
                }
                yield chaveRodada(confronto.rodadaSecao, chave.rodadasDaSecao((byte) 0));
            }
        };
    }

    public static MutableComponent rodada(com.dragonminez.champions.torneio.servidor.dominio.Chave chave,
                                          com.dragonminez.champions.torneio.servidor.dominio.Confronto confronto) {
        return Component.m_237115_(chaveRodada(chave, confronto));
    }

    public static MutableComponent posicao(String pos) {
        return Component.m_237115_(com.dragonminez.champions.torneio.servidor.dominio.Colocacao.chaveLang(pos));
    }

    public static MutableComponent prefixo() {
        return Component.m_237115_("torneio.chat.prefixo").m_130940_(ChatFormatting.GOLD);
    }

    /**
     * A leading space, then a yellow label that runs comando when clicked and shows the command as
     * hover text.
     */
    public static MutableComponent botao(String chave, String comando) {
        return Component.m_237113_(" ").m_7220_(Component.m_237115_(chave)
                .m_130938_(estilo -> estilo.m_131140_(ChatFormatting.YELLOW).m_131162_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, comando))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237113_(comando)))));
    }

    public static void para(ServerPlayer p, Component c) {
        // Nothing is sent to a null player or when p.m_9232_() is true; every message starts with
        // the prefix.
        if (p == null || p.m_9232_()) return;
        p.m_213846_(prefixo().m_7220_(c));
    }

    public static void global(MinecraftServer servidor, Component c) {
        if (servidor == null) return;
        servidor.m_6846_().m_240416_(prefixo().m_7220_(c), false);
    }

    /**
     * Uses the explicit language preference first, then the client language lowercased. It returns
     * "pt_br" for a null player, a blank language or any runtime error.
     */
    public static String idioma(ServerPlayer p) {
        if (p == null) return "pt_br";
        try {
            if (ChampionsLanguagePreference.isConfigured(p)) return ChampionsLanguagePreference.get(p);
            String lingua = p.getLanguage();
            return lingua == null || lingua.isBlank() ? "pt_br" : lingua.toLowerCase(Locale.ROOT);
        } catch (RuntimeException ignora) {
            return "pt_br";
        }
    }

    /**
     * Groups digits by thousands: "1234567" becomes "1,234,567" for "en…", uses narrow no-break
     * spaces for "fr…", and uses dots otherwise, e.g. "1.234.567" for pt_br. BigInteger accepts
     * values of any size; input that cannot be parsed comes back unchanged.
     */
    public static String numero(String valor, String idioma) {
        try {
            java.math.BigInteger n = new java.math.BigInteger(valor.trim());
            String base = String.format(Locale.ROOT, "%,d", n);
            String lingua = idioma == null ? "pt_br" : idioma;
            if (lingua.startsWith("en")) return base;
            if (lingua.startsWith("fr")) return base.replace(',', '\u202f');
            return base.replace(',', '.');
        } catch (RuntimeException ignora) {
            return valor;
        }
    }

    /**
     * 24-hour "HH:mm" in the given zone.
     */
    public static String hora(long ms, java.time.ZoneId zona) {
        java.time.ZonedDateTime zonada = java.time.Instant.ofEpochMilli(ms).atZone(zona);
        return String.format(Locale.ROOT, "%02d:%02d", zonada.getHour(), zonada.getMinute());
    }

    public static MutableComponent dia(long ms, java.time.ZoneId zona) {
        // Day-of-week suffix runs from 1 for Monday to 7 for Sunday.
        int d = java.time.Instant.ofEpochMilli(ms).atZone(zona).getDayOfWeek().getValue();
        return Component.m_237115_("torneio.dia." + d);
    }

    /**
     * "dd/MM" in the given zone, with no year.
     */
    public static String data(long ms, java.time.ZoneId zona) {
        java.time.ZonedDateTime zonada = java.time.Instant.ofEpochMilli(ms).atZone(zona);
        return String.format(Locale.ROOT, "%02d/%02d",
                zonada.getDayOfMonth(), zonada.getMonthValue());
    }
}
