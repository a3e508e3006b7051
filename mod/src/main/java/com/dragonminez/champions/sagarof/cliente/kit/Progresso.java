package com.dragonminez.champions.sagarof.cliente.kit;

import java.util.ArrayList;
import java.util.List;

/**
 * O progresso mostrado no Cajado: os Ritos obtidos e as provas feitas da saga.
 */
public record Progresso(boolean temI, boolean temII, int feitas, int total) {

  /** Ritos obtidos e saga sem provas. */
  public static final Progresso PADRAO = new Progresso(true, true, 0, 0);

  /** A saga está feita quando tem provas e todas foram cumpridas. */
  public boolean sagaFeita() {
    // A saga with no trials never counts as done.
    return total > 0 && feitas >= total;
  }

  /** A falta do Rito, cumprida por {@link #temII}. */
  public FaltaPintor.Falta rito(TextosSaga textos) {
    // Only temII marks this line as done.
    return new FaltaPintor.Falta(textos.t("sagaui.falta.rito"), temII, "rito");
  }

  /** As provas da própria saga (feitas de total, ou o texto sem provas). */
  public FaltaPintor.Falta saga(TextosSaga textos) {
    // Done trials are capped at the total: 5 of 3 shows 3/3.
    return new FaltaPintor.Falta(total > 0
        ? textos.t("sagaui.falta.saga", Math.min(feitas, total), total)
        : textos.t("sagaui.falta.saga.sem"),
        sagaFeita(), "saga");
  }

  /** As faltas do Cajado: o Rito e a saga. */
  public List<FaltaPintor.Falta> doCajado(TextosSaga textos) {
    // The order is fixed: Rito first, then the saga.
    List<FaltaPintor.Falta> linhas = new ArrayList<>(2);
    linhas.add(rito(textos));
    linhas.add(saga(textos));
    return linhas;
  }
}
