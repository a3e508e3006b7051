package com.dragonminez.champions.bosses.servidor;

import com.dragonminez.champions.bosses.comum.BossCategoria;
import com.dragonminez.champions.bosses.comum.PesoRegras;
import com.dragonminez.champions.bosses.config.BossesConfig;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Horários determinísticos dos eventos de boss. */
public final class BossAgenda {

  private BossAgenda() {}

  /**
   * Slot de evento; {@code planeta} exibe o destino, {@code indice} identifica o horário configurado.
   */
  public record Slot(BossCategoria categoria, long zeroMs, String hora, int indice, String planeta) {
    /** Chave estável do slot, sem depender do planeta. */
    public String chave() {
      // The key uses only the category id and start time, so the planet rotation never changes it.
      return categoria.id() + "@" + zeroMs;
    }
  }

  /** Fuso usado para {@code hora}. */
  public static ZoneId fuso() {
    try {
      return ZoneId.of(BossesConfig.texto("agenda", "fuso", "America/Sao_Paulo"));
    } catch (RuntimeException invalido) {
      // An invalid zone in the config falls back to the default zone instead of failing.
      return ZoneId.of("America/Sao_Paulo");
    }
  }

  /** Horários do dia configurados para a categoria. */
  public static List<String> horarios(BossCategoria categoria) {
    return BossesConfig.lista(
        "agenda",
        categoria.id(),
        categoria == BossCategoria.MUNDIAL
            ? List.of("12:00", "19:00")
            : List.of("16:00", "22:30"));
  }

  /** Resolve uma janela de tempo em slots concretos, com planeta em rodízio por dia e horário. */
  public static List<Slot> slots(BossCategoria categoria, long deMs, long ateMs) {
    List<Slot> saida = new ArrayList<>();
    // A reversed window yields an empty list.
    if (ateMs < deMs) return saida;
    ZoneId zona = fuso();
    List<String> horas = horarios(categoria);
    List<String> planetas =
        categoria == BossCategoria.MUNDIAL
            ? BossCatalogo.planetasHabilitados()
            : List.of(BossCatalogo.ESPACO);
    // Days are taken in the configured zone, with both ends included. Hours outside the window are
    // dropped below.
    LocalDate fim = Instant.ofEpochMilli(ateMs).atZone(zona).toLocalDate();
    for (LocalDate dia = Instant.ofEpochMilli(deMs).atZone(zona).toLocalDate();
        !dia.isAfter(fim);
        dia = dia.plusDays(1)) {
      for (int i = 0; i < horas.size(); i++) {
        LocalTime hora;
        try {
          hora = LocalTime.parse(horas.get(i));
        } catch (RuntimeException invalida) {
          // An unparsable hour is skipped but still uses up its index, so indice and the planet
          // rotation stay tied to the config position.
          continue;
        }
        long agora = dia.atTime(hora).atZone(zona).toInstant().toEpochMilli();
        if (agora < deMs || agora > ateMs) continue;
        // floorMod keeps the index non-negative. For example, epoch day 10, hour index 1 and 2
        // planets give planet 1.
        int indicePlaneta = Math.floorMod(dia.toEpochDay() + i, planetas.size());
        saida.add(new Slot(categoria, agora, horas.get(i), i, planetas.get(indicePlaneta)));
      }
    }
    // The config hours may be out of order, so slots are sorted by start time.
    saida.sort(Comparator.comparingLong(Slot::zeroMs));
    return saida;
  }

  /** Slot mundial do mesmo dia de {@code agoraMs}, na hora configurada de amanhecer. */
  static boolean reservadoParaAmanhecer(Slot slot, long agoraMs) {
    // A non-positive current time means there is no reference day, so the result is false.
    if (agoraMs <= 0L || slot.categoria() != BossCategoria.MUNDIAL) return false;
    ZoneId zona = fuso();
    ZonedDateTime zdt = Instant.ofEpochMilli(slot.zeroMs()).atZone(zona);
    LocalDate data = Instant.ofEpochMilli(agoraMs).atZone(zona).toLocalDate();
    LocalTime horaMundial =
        LocalTime.parse(BossesConfig.texto("agenda", "amanhecer_mundial_hora", "19:00"));
    return data.equals(zdt.toLocalDate()) && horaMundial.equals(zdt.toLocalTime());
  }

  /** Tempo de anúncio antes do combate. */
  public static long preludioMs(BossCategoria categoria) {
    // With the defaults, the mundial prelude is 600 s and the universal prelude is 20 + 480 = 500
    // s.
    return categoria == BossCategoria.MUNDIAL
        ? seg("mundial", "pressagio_seg", 600)
        : seg("universal", "rachadura_seg", 20) + seg("universal", "preparo_seg", 480);
  }

  /** Duração máxima da luta, da abertura ao fim da vitória; a luta pode terminar antes. */
  public static long lutaMs(BossCategoria categoria) {
    // With the defaults, mundial is 10 + 600 + the longest fight + 10 + 60 seconds.
    return categoria == BossCategoria.MUNDIAL
        ? seg("mundial", "queda_seg", 10)
            + seg("mundial", "espera_seg", 600)
            + lutaMaisLongaMs(categoria)
            + seg("mundial", "golpe_seg", 10)
            + seg("mundial", "vitoria_max_seg", 60)
        : seg("universal", "abertura_seg", 8)
            + seg("universal", "espera_seg", 600)
            + lutaMaisLongaMs(categoria)
            + seg("universal", "golpe_seg", 10)
            + seg("universal", "vitoria_max_seg", 60);
  }

  /** Teto próprio de cada boss, com fallback para a luta geral da categoria. */
  public static long lutaBossMs(BossCategoria categoria, String bossId) {
    double seg = bossId == null ? -1 : BossesConfig.numero("luta_seg_boss", bossId, -1);
    // A positive per-boss value wins. Zero, negative or absent values fall through.
    if (seg > 0) return (long) (seg * 1000);
    if (categoria == BossCategoria.UNIVERSAL && bossId != null) {
      double peso = PesoRegras
          .limiteLutaSeg(
              BossesConfig.secao("peso"),
              BossesConfig.secao("ameaca"),
              bossId);
      if (peso > 0) return (long) (peso * 1000);
    }
    // The default is 1200 s, which gives 1,200,000 ms.
    return (long) (BossesConfig.numero(categoria.id(), "luta_seg", 1200) * 1000);
  }

  /** Último fim de janela, incluindo o rastro. */
  public static long ateFimDoRastroMs(BossCategoria categoria) {
    return lutaMs(categoria)
        + (categoria == BossCategoria.UNIVERSAL
            ? seg("universal", "colapso_seg", 6)
            : 0L)
        + seg(categoria.id(), "rastro_seg", 600);
  }

  /** Maior teto de luta entre os bosses habilitados da categoria. */
  static long lutaMaisLongaMs(BossCategoria categoria) {
    // Starting from the category cap means the result is never below it.
    long aquele = lutaBossMs(categoria, null);
    for (BossCatalogo.Entrada e
        : BossCatalogo.habilitados(categoria, "")) {
      aquele = Math.max(aquele, lutaBossMs(categoria, e.bossId()));
    }
    return aquele;
  }

  static long seg(String secao, String chave, double padrao) {
    // Seconds are converted to ms and truncated, so 0.5 gives 500.
    return (long) (BossesConfig.numero(secao, chave, padrao) * 1000);
  }
}
