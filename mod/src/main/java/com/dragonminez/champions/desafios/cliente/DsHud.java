package com.dragonminez.champions.desafios.cliente;

import com.dragonminez.champions.desafios.comum.DsBau;
import com.dragonminez.champions.desafios.comum.DsEstadoMembro;
import com.dragonminez.champions.desafios.comum.DsRitmo;
import com.dragonminez.champions.desafios.rede.DsHudS2C;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/** Snapshot imutável do {@link DsHudS2C} pronto pros widgets consumirem. */
public record DsHud(float intensidade, DsRitmo ritmo, String objetivo, String objetivoArgs,
                    int prog, int meta, float barra,
                    float chefeVida, float chefePostura, boolean chefeAberto, float chefeEscudo,
                    int pontos, int combo, float comboResta, long zeniBanco,
                    @Nullable DsBau bau, float bauProg,
                    List<Membro> membros, int contagem, long recebido) {

    public static DsHud de(DsHudS2C h, long agora) {
        List<Membro> m = new ArrayList<>(h.membros().size());
        for (DsHudS2C.Membro x : h.membros())
            m.add(new Membro(x.uuid(), x.vida(), x.vidas(), DsEstadoMembro.de(x.estado()), x.reviver()));
        // A negative bauGrau means no chest, so bau is null and widgets must check it.
        return new DsHud(h.intensidade(), DsRitmo.de(h.estadoDiretor()), h.objetivo(), h.objetivoArgs(),
                h.prog(), h.meta(), h.barra(),
                h.chefeVida(), h.chefePostura(), h.chefeAberto(), h.chefeEscudo(),
                h.pontos(), h.combo(), h.comboResta(), h.zeniBanco(),
                h.bauGrau() < 0 ? null : DsBau.de(h.bauGrau()), h.bauProg(),
                List.copyOf(m), h.contagem(), agora);
    }

    /** HUD vazio: o padrão do cliente fora de desafio. */
    public static final DsHud VAZIO = de(DsHudS2C.vazio(), 0L);

    /** Estado de um membro (saúde/vidas/estado/reviver), por UUID (null se não está na corrida). */
    public @Nullable Membro membro(UUID uuid) {
        if (uuid == null) return null;
        // Linear scan that returns the first match when UUIDs repeat. Returns null when the UUID
        // is absent.
        for (Membro m : membros) if (uuid.equals(m.uuid())) return m;
        return null;
    }

    /** Há uma barra de objetivo (valor negativo = oculta). */
    public boolean temBarra() {
        // 0 still counts as a visible empty bar; only negative values hide it.
        return barra >= 0.0F;
    }

    /** O chefe tem escudo (valor negativo = sem escudo). */
    public boolean temEscudo() {
        // A shield value of 0 still counts as a shield; only negative values mean none.
        return chefeEscudo >= 0.0F;
    }

    /** Um membro: saúde, vidas, estado e progresso de reviver. */
    public record Membro(UUID uuid, float vida, int vidas, DsEstadoMembro estado, float reviver) {
    }
}
