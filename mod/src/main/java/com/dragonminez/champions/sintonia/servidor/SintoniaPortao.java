package com.dragonminez.champions.sintonia.servidor;

import com.dragonminez.champions.quest.beerus.FormaDivinaPortao;
import com.dragonminez.champions.quest.beerus.PortaoDivino;
import com.dragonminez.champions.quest.beerus.PortaoRegistro;
import com.dragonminez.champions.sintonia.Sintonia;
import com.dragonminez.champions.sintonia.logica.Progressao;
import com.dragonminez.champions.sintonia.logica.SintoniaEstado;
import com.dragonminez.common.stats.StatsData;
import com.mojang.logging.LogUtils;

/**
 * Embrulho do portão existente: com a Sintonia ligada, a próxima falta
 * vem da progressão dela; desligada, vale o portão de sempre.
 */
public final class SintoniaPortao implements FormaDivinaPortao {
    private final FormaDivinaPortao base;

    /**
     * base always answers conquistou, and answers proximaFalta whenever the Sintonia cannot
     * decide.
     */
    SintoniaPortao(FormaDivinaPortao base) {
        this.base = base;
    }

    /** Instala o embrulho uma vez só. Blindado: nunca derruba o setup. */
    static void registrar() {
        try {
            // Idempotent: if the registered gate is already a wrapper, a second call does nothing.
            // It wraps a new PortaoDivino, not whatever gate was registered before.
            if (PortaoRegistro.get() instanceof SintoniaPortao) {
                return;
            }
            PortaoRegistro.registrar(new SintoniaPortao(new PortaoDivino()));
        } catch (RuntimeException | LinkageError t) {
            LogUtils.getLogger().warn(
                    "[V15-R sintonia] portão da 31 não registrado: {}", t.toString());
        }
    }

    /** Consulta o portão registrado para saber se o rito foi cumprido. */
    static boolean ritoFeito(StatsData d) {
        // Asks the registry, so the answer comes from whichever gate is installed there.
        return PortaoRegistro.get().conquistou(d);
    }

    @Override
    public boolean conquistou(StatsData d) {
        // The Sintonia never changes completion, only which step is reported as missing.
        return base.conquistou(d);
    }

    @Override
    public FormaDivinaPortao.Falta proximaFalta(StatsData d) {
        // An inactive Sintonia or null data falls back to the base gate.
        if (!Sintonia.ativo() || d == null) {
            return base.proximaFalta(d);
        }
        // Checked first, so a player who already completed never sees a Sintonia step.
        if (base.conquistou(d)) {
            return FormaDivinaPortao.Falta.NENHUMA;
        }
        SintoniaEstado e = SintoniaServico.estado(d);
        // A player without Sintonia state also falls back to the base gate.
        if (e == null) {
            return base.proximaFalta(d);
        }
        Progressao.Falta f = Progressao.proximaFalta(e, SintoniaServico.raca(d),
                false, Sintonia.cfg());
        return converter(f);
    }

    /** Traduz a falta da progressão para o tipo do portão. */
    static FormaDivinaPortao.Falta converter(Progressao.Falta f) {
        // An exhaustive switch expression over the enum with no default, so a new Falta type will
        // not compile until it is mapped here. PROVA and RITO carry no seal, hence "" and 0.
        return switch (f.tipo()) {
            case NENHUMA -> FormaDivinaPortao.Falta.NENHUMA;
            case GRAU -> new FormaDivinaPortao.Falta(
                    FormaDivinaPortao.Tipo.GRAU, f.selo().id, f.numero());
            case MARCA -> new FormaDivinaPortao.Falta(
                    FormaDivinaPortao.Tipo.MARCA, f.selo().id, f.numero());
            case PROVA -> new FormaDivinaPortao.Falta(
                    FormaDivinaPortao.Tipo.PROVA, "", 0);
            case RITO -> new FormaDivinaPortao.Falta(
                    FormaDivinaPortao.Tipo.RITO, "", 0);
        };
    }
}
