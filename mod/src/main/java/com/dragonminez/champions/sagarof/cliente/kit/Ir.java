package com.dragonminez.champions.sagarof.cliente.kit;

import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

/**
 * Ancoras de navegacao entre capitulos: montagem das chaves, base e sub-chave, rotulo legivel e o link clicavel "Ir".
 */
public final class Ir {
  private Ir() {}

  // Ancoras de destino.
  public static final String ACAO = "saga_ir";
  public static final String SELOS = "selos";
  public static final String FORMAS = "formas";
  public static final String PROEZAS = "formas:proezas";
  public static final String CAJADO = "cajado";
  public static final String ARVORE = "arvore";
  public static final String RITO = "rito";
  public static final String SAGA = "saga";
  public static final String RECORDES = "recordes";
  public static final String REPRISE = "reprise";
  public static final String ULTIMATES = "ultimates";
  public static final String CONTROLES = "controles";

  /** Chave de um exame do Cajado (nivel 1..3). */
  public static String exame(int nivel) {
    // The level is clamped, so exame(5) gives "cajado:exame:3".
    return CAJADO + ":exame:" + Math.max(1, Math.min(3, nivel));
  }

  /** Chave composta de um exercício do Cajado. */
  public static String exercicio(String id) {
    return CAJADO + ":ex:" + id;
  }

  /** Chave composta de um nó da Árvore. */
  public static String no(String id) {
    // A null or empty id falls back to the bare chapter key.
    return (id == null || id.isEmpty()) ? ARVORE : ARVORE + ":" + id;
  }

  /** Chave composta de uma Ultimate. */
  public static String ultimate(String id) {
    return (id == null || id.isEmpty()) ? ULTIMATES : ULTIMATES + ":" + id;
  }

  /** Chave de uma forma (I ou II). */
  public static String forma(int nivel) {
    // Every level other than 2 maps to "I".
    return "forma:" + (nivel == 2 ? "II" : "I");
  }

  /** Chave composta de um capítulo do "como funciona". */
  public static String como(String capId) {
    return "como:" + capId;
  }

  /** Todas as bases de ancora conhecidas: capítulo (`base`) ou `base.sub`. */
  public static final String[] BASES = {
    SELOS,
    FORMAS,
    FORMAS + ".proezas",
    CAJADO,
    CAJADO + ".ex",
    CAJADO + ".exame",
    ARVORE,
    ARVORE + ".no",
    RITO,
    SAGA,
    RECORDES,
    REPRISE,
    ULTIMATES,
    ULTIMATES + ".no",
    CONTROLES,
    "como",
    "forma",
  };

  /** Chave → base (`formas:proezas` → `formas.proezas`, `arvore:x` → `arvore.no`). */
  public static String base(String destino) {
    if (destino == null || destino.isEmpty()) return "";
    // Only the first two segments matter. "cajado:ex:abc" gives "cajado.ex", any "arvore:x" gives
    // "arvore.no", and "forma:II" gives "forma".
    String[] p = destino.split(":");
    return switch (p[0]) {
      case FORMAS -> p.length > 1 ? FORMAS + "." + p[1] : FORMAS;
      case CAJADO -> p.length > 1 ? CAJADO + "." + p[1] : CAJADO;
      case ARVORE -> p.length > 1 ? ARVORE + ".no" : ARVORE;
      case ULTIMATES -> p.length > 1 ? ULTIMATES + ".no" : ULTIMATES;
      default -> p[0];
    };
  }

  /**
   * Sub-chave da ancora: o trecho depois do último ':' ({@code formas:proezas:HOLD_EKI} → {@code HOLD_EKI}); vazio se não houver.
   */
  public static String resto(String destino) {
    // A key with no ':' has no sub-key. For example, "cajado:exame:2" gives "2".
    int i = destino == null ? -1 : destino.lastIndexOf(':');
    return i < 0 ? "" : destino.substring(i + 1);
  }

  // Algarismos romanos para o nível do exame.
  private static final String[] ROMANO = {"", "I", "II", "III"};

  public static String rotulo(Quadro q, String destino) {
    return rotulo(q.t, destino);
  }

  /** Variante sem quadro, só com os textos. */
  public static String rotulo(TextosSaga t, String destino) {
    if (destino == null || destino.isEmpty()) return "";
    String ctx = base(destino), suf = resto(destino);
    if (ctx.equals("cajado.exame"))
      suf = suf.length() == 1 && suf.charAt(0) >= '1' && suf.charAt(0) <= '3' ? ROMANO[suf.charAt(0) - '0'] : suf;
    // The text key is built from the base, and the sub-key is passed as the argument.
    return t.t("sagaui.ir." + ctx, suf);
  }

  /**
   * Link "Ir" terminando em {@code x}: rótulo sublinhado + seta, com zona de clique ({@link #ACAO}) para o destino. Devolve a largura usada
   * (0 sem destino).
   */
  public static int link(Quadro q, float x, float y, String destino, float fatorOuDouradas) {
    return link(q, x, y, rotulo(q, destino), destino, fatorOuDouradas);
  }

  /** Variante com rótulo já pronto. */
  public static int link(Quadro q, float x, float y, String g, String destino, float fatorOuDouradas) {
    if (destino == null || destino.isEmpty()) return 0;
    Pincel p = q.p;
    // The 9 px holds the arrow. The link ends at x, so it starts at x - bw. Height is 8*fator + 3,
    // which gives 11 at fator 1.
    int bw = Math.round(p.largura(g) * fatorOuDouradas) + 9, ax = Math.round(x) - bw, ay = Math.round(y) - 2,
      ah = Math.round(8f * fatorOuDouradas) + 3;
    boolean sob = q.sobre(ax, ay, bw, ah);
    int tinta = sob ? 0xFFFFFFFF : -8399617;
    p.textoEscala(g, ax, y, fatorOuDouradas, tinta, false, 0);
    // sublinhado sob o rótulo
    p.fill(ax, ay + ah - 1, ax + bw - 9, ay + ah, SintoniaCores.alfa(tinta, sob ? 0.9f : 0.4f));
    Kit.seta(p, x - 4.5f + (sob && !q.reduzido ? 1 : 0), y + 3.4f * fatorOuDouradas,
      2.5f * fatorOuDouradas, 0, tinta);
    q.zona(ax, ay, bw, ah, ACAO, destino);
    return bw;
  }

  /** Largura do link sem desenhar (para planejar a faixa). */
  public static int larguraLink(Pincel p, String texto, float escala) {
    // This must stay equal to bw in link, or planned strips will not match what is drawn.
    return Math.round(p.largura(texto) * escala) + 9;
  }
}
