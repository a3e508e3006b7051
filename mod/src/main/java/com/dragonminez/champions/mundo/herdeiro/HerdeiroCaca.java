package com.dragonminez.champions.mundo.herdeiro;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * A Hora da Caça: na janela do dia os Herdeiros sentados ficam marcados como procurados; a
 * presença deles é amostrada e, no fechamento, vira Favor (presente) ou perda de Favor (ausente).
 */
public final class HerdeiroCaca {

    private HerdeiroCaca() {}

    private static long proximaAmostra;

    public static boolean aberta() {
        return HerdeiroServico.dados().caca.aberta;
    }

    /** O Herdeiro da conta está marcado como procurado na Caça aberta. */
    public static boolean marcado(String uuid) {
        if (uuid == null || uuid.isEmpty() || !aberta() || !HerdeiroServico.config().caca.marcaProcurado) return false;
        return !HerdeiroRegras.cadeiraDe(HerdeiroServico.dados(), uuid).isEmpty();
    }

    /** Servidor subiu: uma Caça gravada como aberta que já passou do fim é fechada. */
    static void aoIniciar() {
        HerdeiroDados.Caca caca = HerdeiroServico.dados().caca;
        long agora = System.currentTimeMillis();
        if (caca.aberta && agora >= caca.fim) fechar(agora, true);
        proximaAmostra = agora;
    }

    /** Servidor parando: o estado fica gravado para o aoIniciar. */
    static void aoParar() {
        proximaAmostra = 0L;
    }

    /** Posto desligado: a Caça aberta fecha sem contar presença. */
    static void desligada() {
        if (aberta()) fechar(System.currentTimeMillis(), false);
    }

    static void tique(long agora) {
        HerdeiroConfig cfg = HerdeiroServico.config();
        HerdeiroDados.Caca caca = HerdeiroServico.dados().caca;
        if (caca.aberta) {
            if (agora >= caca.fim) {
                fechar(agora, true);
            } else if (agora >= proximaAmostra) {
                proximaAmostra = agora + Math.max(5, cfg.caca.amostraSegundos) * 1000L;
                amostrar();
            }
            return;
        }
        long[] janela = HerdeiroRegras.janelaCaca(cfg.caca, agora);
        if (janela == null || agora < janela[0] || agora >= janela[1]) return;
        String hoje = HerdeiroRegras.dia(agora);
        // Uma Caça por dia: fechada ou recusada hoje, não abre de novo.
        if (hoje.equals(caca.dia) && (caca.fechada || !caca.recusa.isEmpty())) return;
        abrir(agora, janela[1], false);
    }

    /** Abre ({@code abrir}) ou fecha a Caça por comando; devolve o que aconteceu. */
    static String forcar(boolean abrir, long agora) {
        if (abrir) {
            if (aberta()) return "já estava aberta";
            String recusa = abrir(agora, agora + Math.max(1, HerdeiroServico.config().caca.duracaoMin) * 60_000L, true);
            return recusa.isEmpty() ? "aberta" : "não abriu (" + recusa + ")";
        }
        if (!aberta()) return "não estava aberta";
        fechar(agora, true);
        return "fechada";
    }

    private static String abrir(long agora, long fim, boolean forcada) {
        HerdeiroDados dados = HerdeiroServico.dados();
        HerdeiroDados.Caca caca = dados.caca;
        String hoje = HerdeiroRegras.dia(agora);
        caca.dia = hoje;
        caca.forcada = forcada;
        caca.recusa = "";
        int sentados = 0;
        for (HerdeiroDados.Cadeira c : dados.cadeiras.values()) {
            if (c.vaga()) continue;
            sentados++;
            c.cacaDia = hoje;
            c.cacaAmostras = 0;
            c.cacaPresente = 0;
            c.cacaDerrotas = 0;
            c.cacaVitorias = 0;
            c.cacaFechada = false;
        }
        if (sentados == 0) {
            caca.recusa = "sem_herdeiros";
            caca.aberta = false;
            HerdeiroServico.sujar();
            return caca.recusa;
        }
        caca.aberta = true;
        caca.fechada = false;
        caca.inicio = agora;
        caca.fim = fim;
        proximaAmostra = agora;
        HerdeiroServico.sujar();
        HerdeiroServico.auditar("caca_aberta", "", "", forcada ? "forcada" : "agenda");
        MinecraftServer server = HerdeiroServico.servidor();
        if (server != null && HerdeiroServico.config().caca.anunciar) {
            HerdeiroCena.anunciar(server, "herdeiro.anuncio.caca.aberta",
                    Math.max(1L, (fim - agora + 59_999L) / 60_000L));
        }
        HerdeiroServico.enviarTodos();
        return "";
    }

    /** Conta uma amostra de presença de cada Herdeiro sentado. */
    private static void amostrar() {
        HerdeiroConfig cfg = HerdeiroServico.config();
        for (HerdeiroDados.Cadeira c : HerdeiroServico.dados().cadeiras.values()) {
            if (c.vaga() || c.cacaFechada) continue;
            c.cacaAmostras++;
            ServerPlayer p = HerdeiroServico.online(c.ocupante);
            if (p == null || !p.m_6084_()) continue;
            String dim = p.m_9236_().m_46472_().m_135782_().toString();
            if (cfg.caca.dimensoes == null || cfg.caca.dimensoes.isEmpty() || cfg.caca.dimensoes.contains(dim)) {
                c.cacaPresente++;
                c.ultimaAtividade = Math.max(c.ultimaAtividade, System.currentTimeMillis());
            }
        }
        HerdeiroServico.sujar();
    }

    /** Fecha a Caça; com {@code contar}, a presença amostrada vira Favor. */
    private static void fechar(long agora, boolean contar) {
        HerdeiroConfig cfg = HerdeiroServico.config();
        HerdeiroDados dados = HerdeiroServico.dados();
        dados.caca.aberta = false;
        dados.caca.fechada = true;
        dados.caca.fim = Math.min(dados.caca.fim, agora);
        for (HerdeiroDados.Cadeira c : dados.cadeiras.values()) {
            if (c.vaga() || c.cacaFechada || !dados.caca.dia.equals(c.cacaDia)) continue;
            c.cacaFechada = true;
            if (!contar || c.cacaAmostras <= 0) continue;
            boolean presente = c.cacaPresente / (double) c.cacaAmostras >= cfg.caca.presencaMin;
            int delta = presente ? cfg.favor.cacaPresente : cfg.favor.cacaAusente;
            HerdeiroRegras.favor(cfg, c, delta);
            ServerPlayer p = HerdeiroServico.online(c.ocupante);
            if (p != null) {
                HerdeiroCena.fala(p, c.caminho, "herdeiro.fala." + c.caminho + ".caca."
                        + (presente ? "presente" : "ausente"), Math.abs(delta));
            }
        }
        HerdeiroServico.sujar();
        HerdeiroServico.auditar("caca_fechada", "", "", contar ? "" : "desligada");
        HerdeiroServico.enviarTodos();
    }
}
