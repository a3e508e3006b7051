package com.dragonminez.champions.divino.arvore.racas.comum1a5;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.MecanicaDivina;
import com.dragonminez.champions.divino.patamar2.GanchosII;
import com.dragonminez.champions.divino.patamar2.servidor.GanchosServidor;

import java.util.UUID;

/** Cada peça privada da mecânica base que a Árvore precisa usar, buscada uma vez só. */
public final class Primitivas {

  private Primitivas() {
  }

  /**
   * Each handle is looked up once, when the class loads. A missing target gives an empty Privado
   * whose chamar returns null, so every caller must treat null as absent.
   */
  public static final Privado SEM_CARGA = Privado.metodo(ContextoDivino.class, "tecnicaSemCarga",
      long.class);
  public static final Privado SEM_CARGA_PRONTA = Privado.metodo(ContextoDivino.class,
      "tecnicaSemCargaPronta");
  public static final Privado GASTAR_VIGOR = Privado.metodo(ContextoDivino.class, "gastarVigor",
      double.class);
  public static final Privado ATRASAR_CARGA = Privado.metodo(ContextoDivino.class,
      "atrasarCargaAlvo", UUID.class, long.class);
  public static final Privado AO_CARGA_DO_ALVO = Privado.metodo(MecanicaDivina.class,
      "aoCargaDoAlvo", ContextoDivino.class, Object.class, GanchosII.TecnicaUsada.class);
  public static final Privado TETO_DUPLOS = Privado.metodo(ContextoDivino.class, "tetoDuplos",
      int.class, long.class);
  /** {@code GanchosServidor.duplosMax}: a contagem de duplos do jogador. */
  static final Privado DUPLOS_MAX = Privado.metodo(GanchosServidor.class, "duplosMax", UUID.class,
      boolean.class);

  /**
   * Aplica o teto de duplos pela mecânica base. {@code true} se a base aceitou (devolveu
   * {@code ""}), o teto é positivo e a contagem de duplos já o alcança (ou não pôde ser lida).
   */
  public static boolean tetoDuplos(ContextoDivino contexto, int max, long reacaoId) {
    // Only an empty string from the base counts as accepted. Any other result, including null from
    // a target that was not found, gives false.
    if (contexto == null
        || !"".equals(Primitivas.TETO_DUPLOS.chamar(contexto, max, reacaoId))) {
      return false;
    }
    // A count that can't be read, or isn't an Integer, counts as the ceiling reached. Example: max
    // 3 and count 3 gives true; count 2 gives false; max 0 always gives false.
    return max > 0
        && (!(Primitivas.DUPLOS_MAX.chamar(null, contexto.jogadorId(),
            contexto.emPvp()) instanceof Integer d) || d >= max);
  }

  public static boolean semCargaPronta(ContextoDivino contexto) {
    // Only Boolean.TRUE counts; null from a missing target reads as not ready.
    return Boolean.TRUE.equals(Primitivas.SEM_CARGA_PRONTA.chamar(contexto));
  }
}
