package com.dragonminez.champions.quest.beerus;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.SkillsConfig;

import java.util.ArrayList;
import java.util.List;

/** Guarda a implementação ativa do pré-requisito da Forma Divina. {@link PortaoProvisorio} é o padrão. */
public final class PortaoRegistro {

    private PortaoRegistro() {}

    /**
     * Replaced whole, never mutated, so every thread sees a complete implementation.
     */
    private static volatile FormaDivinaPortao ativo = new PortaoProvisorio();

    public static FormaDivinaPortao get() { return ativo; }

    /** null volta ao padrão. */
    public static void registrar(FormaDivinaPortao portao) {
        // Null installs a fresh provisional gate.
        ativo = portao == null ? new PortaoProvisorio() : portao;
    }

    /** Registra as skills do portão que ainda não existem. Retorna os ids criados. */
    public static List<String> garantirSkills() {
        List<String> criados = new ArrayList<>();
        try {
            SkillsConfig config = ConfigManager.getSkillsConfig();
            // Without a skills configuration nothing is created and the list is empty.
            if (config == null) return criados;
            BeerusSagaConfig.Portao p = BeerusSagaConfig.get().portao;
            for (String id : List.of(p.skillForma, p.skillProva)) {
                // putIfAbsent leaves existing skills and their costs untouched. Only ids actually
                // inserted are reported.
                if (config.getSkills().putIfAbsent(id,
                        new SkillsConfig.SkillCosts(new ArrayList<>(List.of(-1)))) == null)
                    criados.add(id);
            }
        } catch (RuntimeException | LinkageError ignored) {}
        return criados;
    }
}
