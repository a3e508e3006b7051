package com.dragonminez.champions.natal.contador.cliente;

import com.dragonminez.champions.natal.contador.comum.CtPacote;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;

/** Lado do cliente do contador final: o modo da placa e os textos (traduções, datas e frase) no idioma do jogador. */
public final class CtCliente {

    private CtCliente() {
    }

    /** O que a placa mostra: nada, a contagem, a entrega (zero), o show ao vivo, a espera ou a lembrança. */
    public enum Modo { NADA, CONTA, ENTREGA, VIVO, ESPERA, LEMBRA }

    /** Prefixo das chaves de tradução do contador. */
    static final String P = "contadorfinal.";

    /** Zona usada quando a do pacote não é válida. */
    static final String ZONA_PADRAO = "America/Sao_Paulo";

    /** Tradução de {@code contadorfinal.<chave>}; sem tradução, a chave crua. */
    static String t(final String chave) {
        return I18n.m_118938_(P + chave);
    }

    /** Código do idioma do jogador, em minúsculas (ex.: "pt_br"); "en_us" sem jogo. */
    static String lang() {
        try {
            final String l = Minecraft.m_91087_().m_91102_().m_264236_();
            return l == null || l.isEmpty() ? "en_us" : l.toLowerCase(Locale.ROOT);
        } catch (RuntimeException | LinkageError e) {
            return "en_us";
        }
    }

    /** O {@link Locale} do idioma do jogador ("pt_br" → pt-BR). */
    static Locale locale() {
        return Locale.forLanguageTag(lang().replace('_', '-'));
    }

    static ZoneId zona(final CtPacote pacote) {
        try {
            return ZoneId.of(pacote.zona == null || pacote.zona.isBlank() ? ZONA_PADRAO : pacote.zona);
        } catch (DateTimeException e) {
            return ZoneId.of(ZONA_PADRAO);
        }
    }

    /** Data e hora de {@code ms} na zona do pacote, por extenso no idioma do jogador. */
    static String data(final CtPacote pacote, final long ms) {
        final ZonedDateTime z = Instant.ofEpochMilli(ms).atZone(zona(pacote));
        return DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(locale()).format(z)
                + "  \u00b7  " + hora(z);
    }

    static String hora(final ZonedDateTime z) {
        return DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT).format(z);
    }

    /** Na lembrança: a data do show e, se houver, a da reprise. */
    static String datasDaLembranca(final CtPacote pacote) {
        final String show = pacote.showMs > 0 ? data(pacote, pacote.showMs) : data(pacote, pacote.alvo);
        return pacote.repriseMs > 0 ? show + "  \u00b7  " + t("reprise") + " " + data(pacote, pacote.repriseMs) : show;
    }

    /** A frase do pacote no idioma do jogador (o código inteiro, depois só a língua, depois a primeira); senão a tradução. */
    static String frase(final CtPacote pacote) {
        final String l = lang();
        String f = pacote.frase.get(l);
        if (f == null) {
            final int sep = l.indexOf('_');
            f = pacote.frase.get(sep > 0 ? l.substring(0, sep) : l);
        }
        if (f == null && !pacote.frase.isEmpty()) f = pacote.frase.values().iterator().next();
        return f != null ? f : t("frase");
    }

    /** "Hoje HH:mm" ou "Amanhã HH:mm" quando o alvo cai hoje ou amanhã na zona do pacote; senão "". */
    static String hojeAmanha(final CtPacote pacote, final long alvo, final long agora) {
        final ZoneId zona = zona(pacote);
        final ZonedDateTime z = Instant.ofEpochMilli(alvo).atZone(zona);
        final LocalDate hoje = Instant.ofEpochMilli(agora).atZone(zona).toLocalDate();
        final LocalDate dia = z.toLocalDate();
        if (dia.equals(hoje)) return t("hoje") + " " + hora(z);
        if (dia.equals(hoje.plusDays(1))) return t("amanha") + " " + hora(z);
        return "";
    }
}
