package com.dragonminez.champions.mundo.herdeiro;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

/**
 * Regras puras dos Arcos de Herdeiro: chaves das cadeiras, convocação, Encargo, Ordem do dia,
 * Favor, mandato, Embate, sucessão e escopo. Mexem só em {@link HerdeiroDados}; quem fala com o
 * jogo é o {@link HerdeiroServico}.
 */
public final class HerdeiroRegras {

    private HerdeiroRegras() {}

    /** O relógio do posto: dias e semanas viram à meia-noite de Brasília. */
    public static final ZoneId BRT = ZoneId.of("America/Sao_Paulo");
    public static final long DIA_MS = 86_400_000L;
    static final long HORA_MS = 3_600_000L;

    /** O que o posto sabe de um jogador na hora da regra. */
    public record Perfil(String uuid, String nome, String caminho, boolean candidato, double merito,
                         double meritoTeto, boolean missaoOk, boolean contaOk, int universo) {}

    /** Onde está cada lado de um Embate aceito. */
    public enum Presenca { LIVRE, OCUPADO, AUSENTE }

    /** Um ajuste de escopo: movida, guardada, acordada, conflito, reserva_perdida ou embate. */
    public record Migracao(String tipo, String uuid, String nome, String caminho, String de, String para) {}

    /** Por que a troca de universo é recusada ("" libera) e a cadeira envolvida. */
    public record TravaTroca(String motivo, String chave) {}

    /** Embate que venceu o prazo: sem_resposta, nao_compareceu ou expirou. */
    public record Expirou(String tipo, String chave, HerdeiroDados.Embate embate, boolean herdeiroZerou) {}

    /** Desfecho de um Embate lutado. */
    public record Resultado(boolean desafianteVenceu, HerdeiroDados.Embate embate) {}

    // ==== chaves ====

    /** "universo:caminho" no escopo por universo; só o caminho no escopo do servidor. */
    public static String chave(HerdeiroConfig cfg, int universo, String caminho) {
        String c = caminho == null ? "" : caminho;
        return cfg != null && cfg.porUniverso() ? universo + ":" + c : c;
    }

    /** O universo da chave; 0 quando ela não tem universo. */
    public static int universoDaChave(String chave) {
        if (chave == null) return 0;
        int dois = chave.indexOf(':');
        if (dois <= 0) return 0;
        try {
            return Integer.parseInt(chave.substring(0, dois));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String caminhoDaChave(String chave) {
        if (chave == null) return "";
        int dois = chave.indexOf(':');
        return dois < 0 ? chave : chave.substring(dois + 1);
    }

    /** A cadeira que a conta ocupa; "" quando nenhuma. */
    public static String cadeiraDe(HerdeiroDados dados, String uuid) {
        if (dados == null || uuid == null || uuid.isEmpty()) return "";
        for (Map.Entry<String, HerdeiroDados.Cadeira> e : dados.cadeiras.entrySet()) {
            if (uuid.equals(e.getValue().ocupante)) return e.getKey();
        }
        return "";
    }

    /** A cadeira guardada pela mudança de escopo para a conta; "" quando nenhuma. */
    public static String guardadaDe(HerdeiroDados dados, String uuid) {
        if (dados == null || uuid == null || uuid.isEmpty()) return "";
        for (Map.Entry<String, HerdeiroDados.Cadeira> e : dados.guardadas.entrySet()) {
            if (uuid.equals(e.getValue().ocupante)) return e.getKey();
        }
        return "";
    }

    /** As chaves das cadeiras do mesmo escopo (mesmo universo), a própria inclusa. */
    public static List<String> mesmoEscopo(HerdeiroDados dados, String chave) {
        List<String> l = new ArrayList<>();
        int u = universoDaChave(chave);
        for (String k : dados.cadeiras.keySet()) {
            if (universoDaChave(k) == u) l.add(k);
        }
        return l;
    }

    /** A chave pertence ao escopo atual. */
    static boolean doEscopo(HerdeiroConfig cfg, String chave, int universos) {
        int u = universoDaChave(chave);
        return cfg.porUniverso() ? u >= 1 && u <= universos && chave.indexOf(':') > 0 : chave.indexOf(':') < 0;
    }

    /** Cria as cadeiras que faltam no escopo atual. */
    public static void garantirCadeiras(HerdeiroDados dados, HerdeiroConfig cfg, int universos) {
        if (cfg.porUniverso()) {
            for (int u = 1; u <= Math.max(1, universos); u++) {
                for (String caminho : HerdeiroConfig.CAMINHOS) garantir(dados, u + ":" + caminho, caminho, u);
            }
        } else {
            for (String caminho : HerdeiroConfig.CAMINHOS) garantir(dados, caminho, caminho, 0);
        }
    }

    private static void garantir(HerdeiroDados dados, String chave, String caminho, int universo) {
        HerdeiroDados.Cadeira c = dados.cadeiras.computeIfAbsent(chave, k -> new HerdeiroDados.Cadeira());
        c.caminho = caminho;
        c.universo = universo;
        if (c.ocupante == null) c.ocupante = "";
    }

    // ==== relógio ====

    /** O dia em Brasília, "aaaa-mm-dd". */
    public static String dia(long agora) {
        return Instant.ofEpochMilli(agora).atZone(BRT).toLocalDate().toString();
    }

    /** A semana em Brasília, contada de segunda a domingo desde 1970. */
    public static long semana(long agora) {
        long diaEpoca = Instant.ofEpochMilli(agora).atZone(BRT).toLocalDate().toEpochDay();
        // 1970-01-01 foi quinta: +3 põe a segunda no começo da semana.
        return Math.floorDiv(diaEpoca + 3L, 7L);
    }

    /** Horas até a próxima meia-noite de Brasília. */
    public static double horasAteVirada(long agora) {
        ZonedDateTime z = Instant.ofEpochMilli(agora).atZone(BRT);
        ZonedDateTime meiaNoite = z.toLocalDate().plusDays(1).atStartOfDay(BRT);
        return (meiaNoite.toInstant().toEpochMilli() - agora) / (double) HORA_MS;
    }

    /** A janela da Caça de hoje, {inicio, fim}; null quando desligada ou fora dos dias. */
    public static long[] janelaCaca(HerdeiroConfig.Caca caca, long agora) {
        if (caca == null || !caca.ativa) return null;
        LocalDate hoje = Instant.ofEpochMilli(agora).atZone(BRT).toLocalDate();
        if (caca.dias != null && !caca.dias.contains(hoje.getDayOfWeek().getValue())) return null;
        LocalTime hora;
        try {
            hora = LocalTime.parse(caca.horario == null ? "" : caca.horario.trim());
        } catch (RuntimeException e) {
            return null;
        }
        long inicio = hoje.atTime(hora).atZone(BRT).toInstant().toEpochMilli();
        return new long[]{inicio, inicio + Math.max(1, caca.duracaoMin) * 60_000L};
    }

    public static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    // ==== convocação e Encargo ====

    /** Por que o jogador não pode ser convocado; "" quando pode. */
    public static String motivoConvocacao(HerdeiroConfig cfg, HerdeiroDados dados, Perfil perfil, long agora) {
        if (!cfg.ativo) return "desligado";
        if (perfil == null || perfil.caminho() == null || perfil.caminho().isEmpty()) return "sem_caminho";
        if (!perfil.candidato()) return "nao_candidato";
        double piso = cfg.meritoMin > 0 ? cfg.meritoMin : perfil.meritoTeto();
        if (perfil.merito() < piso) return "merito";
        if (!perfil.missaoOk()) return "missao";
        if (cfg.exigirContaValida && !perfil.contaOk()) return "conta";
        if (cfg.porUniverso() && perfil.universo() <= 0) return "sem_universo";
        if (!cadeiraDe(dados, perfil.uuid()).isEmpty()) return "ja_herdeiro";
        HerdeiroDados.Conta conta = dados.contas.get(perfil.uuid());
        if (conta != null && conta.recargaAte > agora) return "recarga";
        return "";
    }

    /** Grava a convocação no caminho do perfil; false quando já estava convocado nele. */
    public static boolean convocar(HerdeiroDados dados, Perfil perfil, int afinidade, long agora) {
        if (perfil == null || perfil.caminho() == null || perfil.caminho().isEmpty()) return false;
        HerdeiroDados.Conta conta = dados.conta(perfil.uuid());
        conta.nome = perfil.nome();
        if (perfil.caminho().equals(conta.caminho)) return false;
        conta.caminho = perfil.caminho();
        conta.convocadoEm = agora;
        conta.afinidade = afinidade;
        conta.encargo.clear();
        conta.encargoBonusDado = false;
        return true;
    }

    public static void desconvocar(HerdeiroDados dados, String uuid) {
        HerdeiroDados.Conta conta = dados.contas.get(uuid);
        if (conta == null) return;
        conta.caminho = "";
        conta.encargo.clear();
        conta.encargoBonusDado = false;
    }

    /** Pontos de afinidade: a escolha na saga e os feitos lembrados do caminho. */
    public static int afinidade(HerdeiroConfig cfg, String caminho, String escolha, Predicate<String> tem) {
        HerdeiroConfig.Afinidade a = cfg.afinidade;
        int pontos = 0;
        String certa = a.escolha == null ? null : a.escolha.get(caminho);
        if (certa != null && !certa.isEmpty() && certa.equals(escolha)) pontos += a.pontosEscolha;
        int feitos = 0;
        List<String> lembra = a.lembra == null ? null : a.lembra.get(caminho);
        if (lembra != null) {
            for (String requisito : lembra) {
                if (feitos >= a.feitosMax) break;
                if (requisito != null && tem != null && tem.test(requisito)) feitos++;
            }
        }
        return pontos + feitos * a.pontosFeito;
    }

    public static List<HerdeiroConfig.Meta> metasEncargo(HerdeiroConfig cfg, String caminho) {
        List<HerdeiroConfig.Meta> l = caminho == null ? null : cfg.encargo.get(caminho);
        return l == null ? List.of() : l;
    }

    public static boolean encargoCompleto(HerdeiroConfig cfg, HerdeiroDados.Conta conta) {
        if (conta == null || conta.caminho == null || conta.caminho.isEmpty()) return false;
        List<HerdeiroConfig.Meta> metas = metasEncargo(cfg, conta.caminho);
        if (metas.isEmpty()) return false;
        for (HerdeiroConfig.Meta m : metas) {
            if (conta.encargo.getOrDefault(m.tipo, 0) < Math.max(1, m.qtd)) return false;
        }
        return true;
    }

    /** Soma o sinal às metas do Encargo; devolve as metas que se completaram agora. */
    public static List<String> progredirEncargo(HerdeiroConfig cfg, HerdeiroDados dados, String uuid,
                                                String tipo, int qtd) {
        HerdeiroDados.Conta conta = dados.contas.get(uuid);
        if (conta == null || conta.caminho.isEmpty() || qtd <= 0) return List.of();
        List<String> feitas = new ArrayList<>();
        for (HerdeiroConfig.Meta m : metasEncargo(cfg, conta.caminho)) {
            if (!casa(m.tipo, tipo)) continue;
            int meta = Math.max(1, m.qtd);
            int antes = conta.encargo.getOrDefault(m.tipo, 0);
            if (antes >= meta) continue;
            int depois = Math.min(meta, antes + qtd);
            conta.encargo.put(m.tipo, depois);
            if (depois >= meta) feitas.add(m.tipo);
        }
        return feitas;
    }

    /** O sinal serve à meta (ou à Ordem) deste tipo. */
    public static boolean casa(String esperado, String tipo) {
        return esperado != null && !esperado.isEmpty() && esperado.equals(tipo);
    }

    /** O bônus de Pretensão de quem completou o Encargo com a cadeira ocupada, uma vez. */
    public static boolean bonusEncargo(HerdeiroConfig cfg, HerdeiroDados dados, String uuid) {
        HerdeiroDados.Conta conta = dados.contas.get(uuid);
        if (conta == null || conta.caminho.isEmpty() || conta.encargoBonusDado) return false;
        conta.encargoBonusDado = true;
        somarPretensao(conta, conta.caminho, cfg.pretensao.encargo);
        return true;
    }

    /** O título de candidato do degrau 5 ainda deve ser dado. */
    public static boolean deveDarTituloDegrau5(boolean ativo, boolean ligado, boolean candidato, int degrau,
                                               boolean jaTem, String titulo) {
        return ativo && ligado && candidato && degrau >= 5 && !jaTem && titulo != null && !titulo.isEmpty();
    }

    // ==== nomeação ====

    /** Por que o convocado não pode se apresentar; "" quando pode. */
    public static String podeApresentar(HerdeiroConfig cfg, HerdeiroDados dados, Perfil perfil,
                                        boolean naDimensao, long agora) {
        String motivo = motivoConvocacao(cfg, dados, perfil, agora);
        if (!motivo.isEmpty()) return motivo;
        HerdeiroDados.Conta conta = dados.contas.get(perfil.uuid());
        if (conta == null || !perfil.caminho().equals(conta.caminho)) return "nao_convocado";
        if (!encargoCompleto(cfg, conta)) return "encargo";
        HerdeiroDados.Cadeira cadeira = dados.cadeiras.get(chave(cfg, perfil.universo(), perfil.caminho()));
        if (cadeira == null) return "sem_universo";
        if (!cadeira.vaga()) return "ocupada";
        if (reservadaParaOutro(cadeira, perfil.uuid(), agora)) return "guardada";
        if (!naDimensao) return "dimensao";
        return "";
    }

    private static boolean reservadaParaOutro(HerdeiroDados.Cadeira cadeira, String uuid, long agora) {
        return !cadeira.reservadaPara.isEmpty() && cadeira.reservaAte > agora
                && !cadeira.reservadaPara.equals(uuid);
    }

    /** Senta o perfil na cadeira vaga; null quando não dá. */
    public static HerdeiroDados.Cadeira nomear(HerdeiroConfig cfg, HerdeiroDados dados, String chave, Perfil perfil,
                                               int afinidade, long agora) {
        HerdeiroDados.Cadeira c = dados.cadeiras.get(chave);
        if (c == null || !c.vaga() || perfil == null) return null;
        if (!cadeiraDe(dados, perfil.uuid()).isEmpty()) return null;
        if (reservadaParaOutro(c, perfil.uuid(), agora)) return null;
        c.ocupante = perfil.uuid();
        c.nome = perfil.nome();
        c.universoOcupante = perfil.universo();
        c.desde = agora;
        c.mandato = 1;
        c.mandatoAte = agora + Math.max(1, cfg.mandato.dias) * DIA_MS;
        c.favor = clamp(cfg.favor.inicial, 0, cfg.favor.max);
        c.ultimaAtividade = agora;
        c.ordemDia = "";
        c.ordemId = "";
        c.ordemTipo = "";
        c.ordemMeta = 0;
        c.ordemFeito = 0;
        c.ordemPaga = false;
        c.ordemAnterior = "";
        c.trocas = 0;
        c.ordensTotal = 0;
        c.ordensSemana = 0;
        c.semanaOrdens = semana(agora);
        c.cacaDia = "";
        c.cacaDerrotas = 0;
        c.cacaVitorias = 0;
        c.cacaAmostras = 0;
        c.cacaPresente = 0;
        c.cacaFechada = false;
        limparReserva(c);
        c.sucessaoPulados.clear();
        c.sucessaoInicio = 0L;
        c.congeladaEm = 0L;
        HerdeiroDados.Conta conta = dados.conta(perfil.uuid());
        conta.nome = perfil.nome();
        conta.caminho = perfil.caminho();
        conta.afinidade = afinidade;
        conta.vezesHerdeiro++;
        conta.pretensao = 0;
        conta.pretensaoCaminho = "";
        return c;
    }

    // ==== Ordem do dia e Favor ====

    /**
     * Vira o dia da cadeira: a Ordem de ontem não cumprida custa Favor e uma nova é sorteada.
     * Devolve o Favor perdido como número negativo, ou 0.
     */
    public static int virarDia(HerdeiroConfig cfg, HerdeiroDados.Cadeira cadeira, String hoje) {
        if (cadeira == null || cadeira.vaga() || hoje.equals(cadeira.ordemDia)) return 0;
        int perdeu = 0;
        if (!cadeira.ordemDia.isEmpty() && !cadeira.ordemPaga && !cadeira.ordemId.isEmpty()) {
            int antes = cadeira.favor;
            favor(cfg, cadeira, cfg.favor.semOrdem);
            perdeu = Math.min(0, cadeira.favor - antes);
        }
        cadeira.ordemAnterior = cadeira.ordemId;
        atribuirOrdem(cadeira, sortear(cfg, cadeira.caminho, cadeira.ordemAnterior), hoje);
        cadeira.trocas = 0;
        return perdeu;
    }

    /** Dá a Ordem do dia; sem Ordem (carência), o dia conta como pago. */
    public static void atribuirOrdem(HerdeiroDados.Cadeira cadeira, HerdeiroConfig.Ordem ordem, String hoje) {
        cadeira.ordemDia = hoje;
        cadeira.ordemFeito = 0;
        if (ordem == null) {
            cadeira.ordemId = "";
            cadeira.ordemTipo = "";
            cadeira.ordemMeta = 0;
            cadeira.ordemPaga = true;
        } else {
            cadeira.ordemId = ordem.id;
            cadeira.ordemTipo = ordem.tipo;
            cadeira.ordemMeta = Math.max(1, ordem.qtd);
            cadeira.ordemPaga = false;
        }
    }

    /** Sorteia uma Ordem do caminho pelo peso, evitando repetir a anterior quando há outra. */
    static HerdeiroConfig.Ordem sortear(HerdeiroConfig cfg, String caminho, String evitar) {
        List<HerdeiroConfig.Ordem> todas = cfg.ordens.get(caminho);
        if (todas == null || todas.isEmpty()) return null;
        List<HerdeiroConfig.Ordem> l = new ArrayList<>();
        for (HerdeiroConfig.Ordem o : todas) {
            if (o != null && (evitar == null || !evitar.equals(o.id))) l.add(o);
        }
        if (l.isEmpty()) l.addAll(todas);
        int total = 0;
        for (HerdeiroConfig.Ordem o : l) total += Math.max(1, o.peso);
        int r = ThreadLocalRandom.current().nextInt(total);
        for (HerdeiroConfig.Ordem o : l) {
            r -= Math.max(1, o.peso);
            if (r < 0) return o;
        }
        return l.get(l.size() - 1);
    }

    /** Troca a Ordem de hoje por outra, dentro das trocas do dia. */
    public static boolean trocarOrdem(HerdeiroConfig cfg, HerdeiroDados.Cadeira cadeira, String hoje) {
        if (cadeira == null || cadeira.vaga() || cadeira.ordemPaga || !hoje.equals(cadeira.ordemDia)
                || cadeira.trocas >= cfg.trocasOrdemDia) return false;
        HerdeiroConfig.Ordem nova = sortear(cfg, cadeira.caminho, cadeira.ordemId);
        if (nova == null || nova.id.equals(cadeira.ordemId)) return false;
        atribuirOrdem(cadeira, nova, hoje);
        cadeira.trocas++;
        return true;
    }

    /** Soma o sinal à Ordem de hoje; true quando ela acabou de se completar. */
    public static boolean progredirOrdem(HerdeiroDados.Cadeira cadeira, String tipo, int qtd, String hoje) {
        if (cadeira == null || cadeira.ordemPaga || qtd <= 0 || !hoje.equals(cadeira.ordemDia)
                || !casa(cadeira.ordemTipo, tipo)) return false;
        cadeira.ordemFeito = Math.min(cadeira.ordemMeta, cadeira.ordemFeito + qtd);
        return cadeira.ordemFeito >= cadeira.ordemMeta;
    }

    /**
     * Paga a Ordem cumprida. Devolve true quando, com ela, as três cadeiras do escopo cumpriram a
     * Ordem de hoje: a harmonia da Trindade, paga uma vez por dia e escopo.
     */
    public static boolean pagarOrdem(HerdeiroConfig cfg, HerdeiroDados dados, String chave, long agora) {
        HerdeiroDados.Cadeira c = dados.cadeiras.get(chave);
        if (c == null || c.vaga() || c.ordemPaga) return false;
        c.ordemPaga = true;
        c.ultimaAtividade = agora;
        favor(cfg, c, cfg.favor.ordem);
        c.ordensTotal++;
        long semana = semana(agora);
        if (c.semanaOrdens != semana) {
            c.semanaOrdens = semana;
            c.ordensSemana = 0;
        }
        c.ordensSemana++;
        String hoje = dia(agora);
        List<String> escopo = mesmoEscopo(dados, chave);
        if (escopo.size() < HerdeiroConfig.CAMINHOS.size()) return false;
        for (String k : escopo) {
            HerdeiroDados.Cadeira o = dados.cadeiras.get(k);
            if (o == null || o.vaga() || !o.ordemPaga || !hoje.equals(o.ordemDia) || o.ordemId.isEmpty()) return false;
        }
        String marca = hoje + "|" + universoDaChave(chave);
        if (dados.harmonias.contains(marca)) return false;
        dados.harmonias.add(marca);
        while (dados.harmonias.size() > 100) dados.harmonias.remove(0);
        for (String k : escopo) favor(cfg, dados.cadeiras.get(k), cfg.trindade.harmoniaFavor);
        return true;
    }

    /** Soma {@code delta} ao Favor, entre 0 e o máximo; devolve o Favor que ficou. */
    public static int favor(HerdeiroConfig cfg, HerdeiroDados.Cadeira cadeira, int delta) {
        if (cadeira == null) return 0;
        cadeira.favor = clamp(cadeira.favor + delta, 0, cfg.favor.max);
        return cadeira.favor;
    }

    // ==== mandato, ausência e dispensa ====

    public static boolean ausente(HerdeiroConfig cfg, HerdeiroDados.Cadeira cadeira, long agora) {
        if (cadeira == null || cadeira.vaga() || cfg.favor.ausenciaHoras <= 0) return false;
        long desde = Math.max(cadeira.ultimaAtividade, cadeira.desde);
        return agora - desde > cfg.favor.ausenciaHoras * HORA_MS;
    }

    /** "" antes do fim; no fim, "honra" (mandatos esgotados), "renova" ou "favor" (Favor curto). */
    public static String fimDoMandato(HerdeiroConfig cfg, HerdeiroDados.Cadeira cadeira, long agora) {
        if (cadeira == null || cadeira.vaga() || cadeira.mandatoAte > agora) return "";
        if (cadeira.mandato >= Math.max(1, cfg.mandato.seguidosMax)) return "honra";
        return cadeira.favor >= cfg.mandato.renovarFavor ? "renova" : "favor";
    }

    public static void renovar(HerdeiroConfig cfg, HerdeiroDados.Cadeira cadeira) {
        cadeira.mandato++;
        cadeira.mandatoAte = cadeira.mandatoAte + Math.max(1, cfg.mandato.dias) * DIA_MS;
    }

    /** Tira o ocupante e registra a saída na Galeria; null quando a cadeira já estava vaga. */
    public static HerdeiroDados.Galeria dispensar(HerdeiroConfig cfg, HerdeiroDados dados, String chave,
                                                  String motivo, long agora) {
        HerdeiroDados.Cadeira c = dados.cadeiras.get(chave);
        if (c == null || c.vaga()) return null;
        HerdeiroDados.Galeria g = new HerdeiroDados.Galeria();
        g.caminho = c.caminho;
        g.chave = chave;
        g.uuid = c.ocupante;
        g.nome = c.nome;
        g.motivo = motivo == null ? "" : motivo;
        g.universo = c.universoOcupante;
        g.mandatos = c.mandato;
        g.ordens = c.ordensTotal;
        g.desde = c.desde;
        g.ate = agora;
        dados.galeria.add(0, g);
        while (dados.galeria.size() > 200) dados.galeria.remove(dados.galeria.size() - 1);
        HerdeiroDados.Conta conta = dados.conta(c.ocupante);
        conta.recargaAte = Math.max(conta.recargaAte, agora + Math.max(0, cfg.recargaExDias) * DIA_MS);
        conta.caminho = "";
        conta.encargo.clear();
        conta.encargoBonusDado = false;
        // Um Embate pedido contra quem saiu perde o sentido: a Pretensão volta inteira.
        HerdeiroDados.Embate embate = dados.embates.get(chave);
        if (embate != null && !HerdeiroDados.Embate.LUTA.equals(embate.estado)) {
            dados.embates.remove(chave);
            somarPretensao(dados.conta(embate.desafiante), embate.caminho, embate.pretensaoGasta);
        }
        c.ocupante = "";
        c.nome = "";
        c.universoOcupante = 0;
        c.desde = 0L;
        c.mandatoAte = 0L;
        c.mandato = 0;
        c.favor = 0;
        c.ordemDia = "";
        c.ordemId = "";
        c.ordemTipo = "";
        c.ordemMeta = 0;
        c.ordemFeito = 0;
        c.ordemPaga = false;
        c.trocas = 0;
        c.sucessaoPulados.clear();
        c.sucessaoInicio = 0L;
        return g;
    }

    /** Motivos de saída que abrem a sucessão. */
    public static boolean dispensaComSucessao(String motivo) {
        return switch (motivo == null ? "" : motivo) {
            case "ausencia", "favor", "fuga", "renuncia", "mandato", "honra" -> true;
            default -> false;
        };
    }

    // ==== sucessão ====

    public static String guardarParaSucessor(HerdeiroConfig cfg, HerdeiroDados dados, String chave,
                                             String anterior, long agora) {
        return guardarParaSucessor(cfg, dados, chave, anterior, agora, null, null);
    }

    public static String guardarParaSucessor(HerdeiroConfig cfg, HerdeiroDados dados, String chave,
                                             String anterior, long agora, Predicate<String> pode) {
        return guardarParaSucessor(cfg, dados, chave, anterior, agora, pode, null);
    }

    /**
     * Guarda a cadeira vaga para o próximo pretendente da fila (maior Pretensão) que passe em
     * {@code pode} e no {@code escopo}. Devolve o uuid escolhido, ou "" quando a fila acabou.
     */
    public static String guardarParaSucessor(HerdeiroConfig cfg, HerdeiroDados dados, String chave,
                                             String anterior, long agora, Predicate<String> pode,
                                             Predicate<String> escopo) {
        HerdeiroDados.Cadeira c = dados.cadeiras.get(chave);
        if (c == null || !c.vaga()) return "";
        if (anterior != null && !anterior.isEmpty() && !c.sucessaoPulados.contains(anterior)) {
            c.sucessaoPulados.add(anterior);
        }
        limparReserva(c);
        if (!cfg.sucessao.ativa) return "";
        if (c.sucessaoInicio <= 0L) c.sucessaoInicio = agora;
        long teto = c.sucessaoInicio + Math.max(1, cfg.sucessao.tetoHoras) * HORA_MS;
        if (teto <= agora) return "";
        for (Map.Entry<String, HerdeiroDados.Conta> e : pretendentes(dados, c.caminho, Integer.MAX_VALUE, escopo)) {
            String uuid = e.getKey();
            if (c.sucessaoPulados.contains(uuid) || !cadeiraDe(dados, uuid).isEmpty()) continue;
            if (pode != null && !pode.test(uuid)) continue;
            c.reservadaPara = uuid;
            c.reservadaNome = e.getValue().nome;
            c.reservaSucessao = true;
            c.reservaAte = Math.min(teto, agora + Math.max(1, cfg.sucessao.horas) * HORA_MS);
            return uuid;
        }
        return "";
    }

    /** Por que o perfil não serve de sucessor na cadeira; "" quando serve. */
    public static String motivoSucessor(HerdeiroConfig cfg, HerdeiroDados dados, String chave, Perfil perfil,
                                        boolean online, long agora) {
        if (perfil == null) return "sem_perfil";
        if (!caminhoDaChave(chave).equals(perfil.caminho())) return "caminho";
        if (!perfil.candidato()) return "nao_candidato";
        if (cfg.porUniverso() && perfil.universo() != universoDaChave(chave)) return "universo";
        if (online) {
            double piso = cfg.meritoMin > 0 ? cfg.meritoMin : perfil.meritoTeto();
            if (perfil.merito() < piso) return "merito";
            if (!perfil.missaoOk()) return "missao";
        }
        if (cfg.exigirContaValida && !perfil.contaOk()) return "conta";
        if (!cadeiraDe(dados, perfil.uuid()).isEmpty()) return "ja_herdeiro";
        HerdeiroDados.Conta conta = dados.contas.get(perfil.uuid());
        if (conta != null && conta.recargaAte > agora) return "recarga";
        return "";
    }

    /** A checagem frouxa de quem tem a cadeira guardada: candidato do caminho dela. */
    public static boolean sucessorElegivel(HerdeiroConfig cfg, HerdeiroDados dados, String chave, Perfil perfil,
                                           long agora) {
        return perfil != null && perfil.candidato() && caminhoDaChave(chave).equals(perfil.caminho())
                && cadeiraDe(dados, perfil.uuid()).isEmpty()
                && (!cfg.porUniverso() || perfil.universo() == universoDaChave(chave));
    }

    public static void limparReservaVencida(HerdeiroDados.Cadeira cadeira, long agora) {
        if (cadeira != null && !cadeira.reservadaPara.isEmpty() && cadeira.reservaAte <= agora) limparReserva(cadeira);
    }

    private static void limparReserva(HerdeiroDados.Cadeira c) {
        c.reservadaPara = "";
        c.reservadaNome = "";
        c.reservaAte = 0L;
        c.reservaSucessao = false;
    }

    // ==== Pretensão ====

    public static void somarPretensao(HerdeiroDados.Conta conta, String caminho, int qtd) {
        if (conta == null || caminho == null || caminho.isEmpty() || qtd == 0) return;
        if (!caminho.equals(conta.pretensaoCaminho)) {
            conta.pretensaoCaminho = caminho;
            conta.pretensao = 0;
        }
        conta.pretensao = Math.max(0, conta.pretensao + qtd);
    }

    /** A Pretensão não acompanha a troca de universo: zera e devolve quanto se perdeu. */
    public static int largarPretensao(HerdeiroDados dados, String uuid) {
        HerdeiroDados.Conta conta = dados.contas.get(uuid);
        if (conta == null || conta.pretensao <= 0) return 0;
        int perdida = conta.pretensao;
        conta.pretensao = 0;
        return perdida;
    }

    public static void decairPretensao(HerdeiroConfig cfg, HerdeiroDados dados) {
        double fica = 1.0 - Math.max(0.0, Math.min(1.0, cfg.pretensao.decaiSemana));
        for (HerdeiroDados.Conta conta : dados.contas.values()) {
            if (conta.pretensao > 0) conta.pretensao = (int) Math.floor(conta.pretensao * fica);
        }
    }

    /** Os maiores pretendentes do caminho, na ordem da Pretensão; {@code escopo} null = todos. */
    public static List<Map.Entry<String, HerdeiroDados.Conta>> pretendentes(HerdeiroDados dados, String caminho,
                                                                         int limite, Predicate<String> escopo) {
        List<Map.Entry<String, HerdeiroDados.Conta>> l = new ArrayList<>();
        for (Map.Entry<String, HerdeiroDados.Conta> e : dados.contas.entrySet()) {
            HerdeiroDados.Conta c = e.getValue();
            if (c == null || c.pretensao <= 0 || caminho == null || !caminho.equals(c.pretensaoCaminho)) continue;
            if (escopo != null && !escopo.test(e.getKey())) continue;
            l.add(new AbstractMap.SimpleImmutableEntry<>(e.getKey(), c));
        }
        l.sort(Comparator.comparingInt((Map.Entry<String, HerdeiroDados.Conta> e) -> e.getValue().pretensao).reversed());
        return l.size() > limite ? new ArrayList<>(l.subList(0, Math.max(0, limite))) : l;
    }

    // ==== Embate ====

    /** Por que o perfil não pode desafiar a cadeira; "" quando pode. */
    public static String podeDesafiar(HerdeiroConfig cfg, HerdeiroDados dados, String chave, Perfil perfil, long agora) {
        if (!cfg.ativo || !cfg.embate.ativo) return "desligado";
        if (perfil == null || perfil.caminho().isEmpty()) return "sem_caminho";
        if (!perfil.candidato()) return "nao_candidato";
        if (cfg.porUniverso() && perfil.universo() <= 0) return "sem_universo";
        HerdeiroDados.Cadeira c = dados.cadeiras.get(chave);
        if (c == null) return "sem_universo";
        if (c.vaga()) return "vaga";
        if (perfil.uuid().equals(c.ocupante)) return "proprio";
        if (!cadeiraDe(dados, perfil.uuid()).isEmpty()) return "ja_herdeiro";
        if (dados.embates.containsKey(chave)) return "embate";
        for (HerdeiroDados.Embate e : dados.embates.values()) {
            if (perfil.uuid().equals(e.desafiante)) return "embate";
        }
        HerdeiroDados.Conta conta = dados.contas.get(perfil.uuid());
        if (conta != null && conta.embateRecargaAte > agora) return "recarga";
        if (conta == null || !perfil.caminho().equals(conta.pretensaoCaminho)
                || conta.pretensao < cfg.pretensao.embate) return "pretensao";
        return "";
    }

    /** Registra o pedido de Embate, gastando a Pretensão; null quando não há a quem desafiar. */
    public static HerdeiroDados.Embate desafiar(HerdeiroConfig cfg, HerdeiroDados dados, String chave,
                                                Perfil perfil, long agora) {
        HerdeiroDados.Cadeira c = dados.cadeiras.get(chave);
        if (c == null || c.vaga() || perfil == null || dados.embates.containsKey(chave)) return null;
        HerdeiroDados.Conta conta = dados.conta(perfil.uuid());
        conta.nome = perfil.nome();
        int gasto = Math.min(conta.pretensao, cfg.pretensao.embate);
        conta.pretensao -= gasto;
        HerdeiroDados.Embate e = new HerdeiroDados.Embate();
        e.chave = chave;
        e.caminho = c.caminho;
        e.desafiante = perfil.uuid();
        e.nomeDesafiante = perfil.nome();
        e.herdeiro = c.ocupante;
        e.nomeHerdeiro = c.nome;
        e.criadoEm = agora;
        e.prazo = agora + Math.max(1, cfg.embate.prazoRespostaHoras) * HORA_MS;
        e.estado = HerdeiroDados.Embate.PEDIDO;
        e.pretensaoGasta = gasto;
        dados.embates.put(chave, e);
        return e;
    }

    /** O Herdeiro aceita o pedido; devolve o motivo da recusa ou "". */
    public static String aceitar(HerdeiroConfig cfg, HerdeiroDados dados, String chave, String herdeiro, long agora) {
        HerdeiroDados.Embate e = dados.embates.get(chave);
        if (e == null) return "sem_embate";
        if (!e.herdeiro.equals(herdeiro)) return "nao_e_herdeiro";
        if (!HerdeiroDados.Embate.PEDIDO.equals(e.estado)) return "ja_aceito";
        e.estado = HerdeiroDados.Embate.ACEITO;
        e.aceitoEm = agora;
        e.prazo = agora + Math.max(1, cfg.embate.prazoLutaHoras) * HORA_MS;
        return "";
    }

    /** Conta o tempo em que só um dos lados estava livre contra quem estava fora de alcance. */
    public static void contarFalta(HerdeiroDados.Embate embate, Presenca desafiante, Presenca herdeiro, long andamento) {
        if (embate == null || andamento <= 0) return;
        if (desafiante == Presenca.AUSENTE && herdeiro == Presenca.LIVRE) embate.faltouDesafianteMs += andamento;
        if (herdeiro == Presenca.AUSENTE && desafiante == Presenca.LIVRE) embate.faltouHerdeiroMs += andamento;
    }

    /** Recusas de sala que põem o jogador fora de alcance (e não só ocupado). */
    public static boolean recusaAusente(String recusa) {
        if (recusa == null) return false;
        return switch (recusa) {
            case "indisponivel", "morto", "salao", "em_sala", "treino_mental", "instancia" -> true;
            default -> false;
        };
    }

    /** O Embate aceito vira luta; false quando não há Embate aceito na cadeira. */
    public static boolean comecarLuta(HerdeiroDados dados, String chave) {
        HerdeiroDados.Embate e = dados.embates.get(chave);
        if (e == null || !HerdeiroDados.Embate.ACEITO.equals(e.estado)) return false;
        e.estado = HerdeiroDados.Embate.LUTA;
        return true;
    }

    /** A luta não abriu (ou caiu antes do fim): o Embate volta a esperar. */
    public static void lutaNaoAbriu(HerdeiroDados dados, String chave) {
        HerdeiroDados.Embate e = dados.embates.get(chave);
        if (e != null && HerdeiroDados.Embate.LUTA.equals(e.estado)) e.estado = HerdeiroDados.Embate.ACEITO;
    }

    /** Embates em luta no reinício voltam a esperar; devolve quantos. */
    public static int reiniciou(HerdeiroConfig cfg, HerdeiroDados dados, long agora) {
        int n = 0;
        for (HerdeiroDados.Embate e : dados.embates.values()) {
            if (!HerdeiroDados.Embate.LUTA.equals(e.estado)) continue;
            e.estado = HerdeiroDados.Embate.ACEITO;
            e.prazo = Math.max(e.prazo, agora + Math.max(1, cfg.embate.prazoLutaHoras) * HORA_MS);
            n++;
        }
        return n;
    }

    /**
     * Queda durante a luta, com o tempo fora de cada lado (-1 = presente): "" espera; "anular"
     * quando os dois passaram da reconexão; senão vence quem ficou ("herdeiro" ou "desafiante").
     */
    public static String quedaNaLuta(long foraDesafiante, long foraHerdeiro, long reconexaoMs) {
        boolean dCaiu = foraDesafiante >= 0 && foraDesafiante >= reconexaoMs;
        boolean hCaiu = foraHerdeiro >= 0 && foraHerdeiro >= reconexaoMs;
        if (dCaiu && hCaiu) return "anular";
        if (dCaiu) return foraHerdeiro >= 0 ? "" : "herdeiro";
        if (hCaiu) return foraDesafiante >= 0 ? "" : "desafiante";
        return "";
    }

    /** No fim do tempo vence a maior vida; no empate, o Herdeiro defende a cadeira. */
    public static String vencedorPorTempo(HerdeiroDados.Embate embate, double vidaDesafiante, double vidaHerdeiro) {
        return vidaDesafiante > vidaHerdeiro ? embate.desafiante : embate.herdeiro;
    }

    /** Fecha o Embate lutado; null quando ele não existe mais. */
    public static Resultado resolverEmbate(HerdeiroConfig cfg, HerdeiroDados dados, String chave, String vencedor,
                                           long agora) {
        HerdeiroDados.Embate e = dados.embates.remove(chave);
        if (e == null) return null;
        boolean desafianteVenceu = e.desafiante.equals(vencedor);
        if (!desafianteVenceu) {
            favor(cfg, dados.cadeiras.get(chave), cfg.favor.embateVitoria);
            HerdeiroDados.Conta conta = dados.conta(e.desafiante);
            conta.embateRecargaAte = Math.max(conta.embateRecargaAte,
                    agora + Math.max(0, cfg.embate.recargaPerdeuDias) * DIA_MS);
            somarPretensao(conta, e.caminho, cfg.pretensao.derrota);
        }
        return new Resultado(desafianteVenceu, e);
    }

    /**
     * Embates com prazo vencido: pedido sem resposta custa Favor ao Herdeiro; aceito e não
     * lutado pune quem mais faltou, ou devolve parte da Pretensão quando ninguém faltou mais.
     */
    public static List<Expirou> expirar(HerdeiroConfig cfg, HerdeiroDados dados, long agora) {
        List<Expirou> l = new ArrayList<>();
        for (Iterator<Map.Entry<String, HerdeiroDados.Embate>> it = dados.embates.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, HerdeiroDados.Embate> en = it.next();
            HerdeiroDados.Embate e = en.getValue();
            if (e.prazo > agora || HerdeiroDados.Embate.LUTA.equals(e.estado)) continue;
            it.remove();
            HerdeiroDados.Cadeira c = dados.cadeiras.get(en.getKey());
            HerdeiroDados.Conta desafiante = dados.conta(e.desafiante);
            String tipo;
            boolean zerou = false;
            if (HerdeiroDados.Embate.PEDIDO.equals(e.estado)) {
                tipo = "sem_resposta";
            } else if (e.faltouHerdeiroMs > e.faltouDesafianteMs) {
                tipo = "nao_compareceu";
            } else {
                tipo = "expirou";
            }
            if (!"expirou".equals(tipo)) {
                if (c != null && e.herdeiro.equals(c.ocupante)) zerou = favor(cfg, c, cfg.favor.embateSemResposta) <= 0;
                somarPretensao(desafiante, e.caminho, e.pretensaoGasta);
            } else {
                somarPretensao(desafiante, e.caminho,
                        (int) Math.round(e.pretensaoGasta * Math.max(0.0, Math.min(1.0, cfg.embate.devolveExpirou))));
            }
            l.add(new Expirou(tipo, en.getKey(), e, zerou));
        }
        return l;
    }

    // ==== escopo e troca de universo ====

    /**
     * Põe as cadeiras no escopo atual: o ocupante vai para a cadeira do seu universo quando ela
     * está vaga; sem ela (ou ocupada) a cadeira fica guardada até vagar. Cadeiras de fora do
     * escopo somem.
     */
    public static List<Migracao> migrarEscopo(HerdeiroConfig cfg, HerdeiroDados dados, int universos,
                                              ToIntFunction<String> universoDe, long agora) {
        List<Migracao> l = new ArrayList<>();
        garantirCadeiras(dados, cfg, universos);
        Map<String, HerdeiroDados.Cadeira> mover = new LinkedHashMap<>();
        for (Map.Entry<String, HerdeiroDados.Cadeira> e : new ArrayList<>(dados.cadeiras.entrySet())) {
            String de = e.getKey();
            HerdeiroDados.Cadeira c = e.getValue();
            boolean doEscopo = doEscopo(cfg, de, universos);
            if (c.vaga()) {
                if (!doEscopo) {
                    if (!c.reservadaPara.isEmpty() && c.reservaAte > agora) {
                        l.add(new Migracao("reserva_perdida", c.reservadaPara, c.reservadaNome, c.caminho, de, ""));
                    }
                    dados.cadeiras.remove(de);
                }
                continue;
            }
            int u = cfg.porUniverso() ? universoDe.applyAsInt(c.ocupante) : 0;
            String para = cfg.porUniverso() && u <= 0 ? "" : chave(cfg, u, c.caminho);
            if (doEscopo && para.equals(de)) continue;
            mover.put(de, c);
        }
        for (Map.Entry<String, HerdeiroDados.Cadeira> e : mover.entrySet()) {
            String de = e.getKey();
            HerdeiroDados.Cadeira c = e.getValue();
            dados.cadeiras.remove(de);
            if (doEscopo(cfg, de, universos)) garantir(dados, de, caminhoDaChave(de), universoDaChave(de));
            if (dados.embates.containsKey(de)) {
                l.add(new Migracao("embate", c.ocupante, c.nome, c.caminho, de, ""));
            }
            int u = cfg.porUniverso() ? universoDe.applyAsInt(c.ocupante) : 0;
            String para = cfg.porUniverso() && u <= 0 ? "" : chave(cfg, u, c.caminho);
            HerdeiroDados.Cadeira alvo = para.isEmpty() ? null : dados.cadeiras.get(para);
            if (alvo != null && alvo.vaga()) {
                dados.cadeiras.put(para, sentar(c, para, u));
                l.add(new Migracao("movida", c.ocupante, c.nome, c.caminho, de, para));
            } else {
                dados.guardadas.put(de, c);
                l.add(new Migracao(alvo == null ? "guardada" : "conflito", c.ocupante, c.nome, c.caminho, de, para));
            }
        }
        // Cadeiras guardadas acordam quando a cadeira do universo do ocupante vaga.
        for (Map.Entry<String, HerdeiroDados.Cadeira> e : new ArrayList<>(dados.guardadas.entrySet())) {
            HerdeiroDados.Cadeira c = e.getValue();
            if (c == null || c.vaga()) {
                dados.guardadas.remove(e.getKey());
                continue;
            }
            if (!cadeiraDe(dados, c.ocupante).isEmpty()) continue;
            int u = cfg.porUniverso() ? universoDe.applyAsInt(c.ocupante) : 0;
            if (cfg.porUniverso() && u <= 0) continue;
            String para = chave(cfg, u, c.caminho);
            HerdeiroDados.Cadeira alvo = dados.cadeiras.get(para);
            if (alvo == null || !alvo.vaga() || reservadaParaOutro(alvo, c.ocupante, agora)) continue;
            dados.guardadas.remove(e.getKey());
            dados.cadeiras.put(para, sentar(c, para, u));
            c.ultimaAtividade = Math.max(c.ultimaAtividade, agora);
            l.add(new Migracao("acordada", c.ocupante, c.nome, c.caminho, e.getKey(), para));
        }
        return l;
    }

    private static HerdeiroDados.Cadeira sentar(HerdeiroDados.Cadeira c, String chave, int universo) {
        c.caminho = caminhoDaChave(chave);
        c.universo = universo;
        if (universo > 0) c.universoOcupante = universo;
        return c;
    }

    /** O que impede o jogador de trocar de universo: o posto, um Embate ou uma cadeira guardada. */
    public static TravaTroca travaTroca(HerdeiroConfig cfg, HerdeiroDados dados, String uuid, long agora) {
        if (!cfg.porUniverso() || !cfg.universo.travaTroca) return new TravaTroca("", "");
        String posto = cadeiraDe(dados, uuid);
        if (!posto.isEmpty()) return new TravaTroca("posto", posto);
        for (HerdeiroDados.Embate e : dados.embates.values()) {
            if (uuid.equals(e.desafiante) || uuid.equals(e.herdeiro)) return new TravaTroca("embate", e.chave);
        }
        String guardada = guardadaDe(dados, uuid);
        if (!guardada.isEmpty()) return new TravaTroca("guardada", guardada);
        for (Map.Entry<String, HerdeiroDados.Cadeira> e : dados.cadeiras.entrySet()) {
            HerdeiroDados.Cadeira c = e.getValue();
            if (c.vaga() && uuid.equals(c.reservadaPara) && c.reservaAte > agora) return new TravaTroca("guardada", e.getKey());
        }
        return new TravaTroca("", "");
    }
}
