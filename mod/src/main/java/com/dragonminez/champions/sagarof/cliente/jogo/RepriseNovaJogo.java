package com.dragonminez.champions.sagarof.cliente.jogo;

import com.dragonminez.champions.sagarof.cliente.codice.CodiceSecoes;
import com.dragonminez.champions.sagarof.cliente.codice.RepriseNova;
import com.dragonminez.champions.sagarof.cliente.codice.RepriseVista;
import com.dragonminez.champions.sintonia.cliente.cajado.CajadoVista;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A marca "nova" da Reprise no jogo: uma Reprise aberta é nova até o jogador abri-la. As vistas
 * ficam em {@code config/dragonminez/} + {@link RepriseNova#ARQUIVO}, por número de série da Reprise.
 */
@OnlyIn(Dist.CLIENT)
public final class RepriseNovaJogo {

    private static Set<String> vistas;

    private RepriseNovaJogo() {
    }

    private static String chave(RepriseVista v) {
        return "reprise." + v.serial();
    }

    private static Path arquivo() {
        return Minecraft.m_91087_().f_91069_.toPath().resolve("config").resolve("dragonminez").resolve(RepriseNova.ARQUIVO);
    }

    private static Set<String> vistas() {
        if (vistas == null) {
            String conteudo = null;
            try {
                Path a = arquivo();
                if (Files.isRegularFile(a)) conteudo = Files.readString(a, StandardCharsets.UTF_8);
            } catch (IOException | RuntimeException ignorado) {
                // arquivo ilegível: nada visto
            }
            vistas = RepriseNova.ler(conteudo);
        }
        return vistas;
    }

    /** A Reprise atual é nova (aberta e ainda não vista)? */
    static boolean nova() {
        RepriseVista v = SagaUiCliente.ESTADO.reprise();
        return RepriseNova.ligada() && RepriseNova.nova(v, v.visto()) && !vistas().contains(chave(v));
    }

    /** O jogador abriu a Reprise: ela deixa de ser nova. */
    static void vista() {
        RepriseVista v = SagaUiCliente.ESTADO.reprise();
        if (!v.chegou() || !v.aberta()) return;
        String k = chave(v);
        if (vistas().contains(k)) return;
        String json = RepriseNova.marcar(vistas(), k);
        vistas = RepriseNova.ler(json);
        try {
            Path a = arquivo();
            Files.createDirectories(a.getParent());
            Files.writeString(a, json, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException ignorado) {
            // sem gravar, a marca vale só até sair do jogo
        }
    }

    /** O estado das três seções do Códice: missões feitas, grau do Cajado e estrelas da Reprise. */
    static CodiceSecoes.Estado secoes(int feitos, int total) {
        RepriseVista v = SagaUiCliente.ESTADO.reprise();
        int grau = 0;
        for (CajadoVista.Nivel n : SagaUiCliente.ESTADO.cajado().niveis()) {
            if (n.exame() != null) grau = Math.max(grau, n.exame().grau());
        }
        boolean aberta = v.chegou() && v.ativo() && v.aberta();
        return new CodiceSecoes.Estado(feitos, total, grau, aberta, v.estrelas(), v.total(), aberta && nova());
    }
}
