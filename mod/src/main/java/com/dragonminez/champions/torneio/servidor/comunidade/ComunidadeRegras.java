package com.dragonminez.champions.torneio.servidor.comunidade;

import com.dragonminez.champions.arenas.api.ArenaSuporte;
import com.dragonminez.champions.arenas.api.ModeloResumo;
import com.dragonminez.champions.arenas.comum.NomeFiltro;
import com.dragonminez.champions.regras.HabilidadeOpcao;
import com.dragonminez.champions.regras.RegrasComunidade;
import com.dragonminez.champions.regras.RegrasDeCombate;
import com.dragonminez.champions.torneio.comum.ArenaOpcao;
import com.dragonminez.champions.torneio.comum.BaseComunidade;
import com.dragonminez.champions.torneio.comum.FormatoLimite;
import com.dragonminez.champions.torneio.comum.LimitesComunidade;
import com.dragonminez.champions.torneio.comum.PacotePremio;
import com.dragonminez.champions.torneio.comum.PedidoComunidade;
import com.dragonminez.champions.torneio.comum.PoderesAnfitriao;
import com.dragonminez.champions.torneio.servidor.dados.ConfigComunidade;
import com.dragonminez.champions.torneio.servidor.dados.PresetDef;
import com.dragonminez.champions.torneio.servidor.dominio.EstadoTorneio;
import com.dragonminez.champions.torneio.servidor.dominio.Inscricao;
import com.dragonminez.champions.torneio.servidor.dominio.Pote;
import com.dragonminez.champions.torneio.servidor.dominio.RegrasFfa;
import com.dragonminez.champions.torneio.servidor.dominio.RegrasPartida;
import com.dragonminez.champions.torneio.servidor.dominio.TabelaPremios;
import com.dragonminez.champions.torneio.servidor.dominio.Torneio;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * As regras dos torneios de comunidade: as checagens devolvem uma {@link Recusa} ou uma chave de
 * idioma ({@code ""} passa), e os passos que as seguem aplicam a ação ao torneio.
 */
public final class ComunidadeRegras {
    private ComunidadeRegras() {}

    /** Uma recusa já pronta para mostrar: a chave de idioma e os argumentos dela. */
    public record Recusa(String chave, List<String> args, long liberaEmMs) {

        public static final Recusa NENHUMA = new Recusa("", List.of(), 0L);

        public Recusa {
            // A null key becomes "", which ok() treats as passing.
            chave = chave == null ? "" : chave;
            // Kept as an immutable copy, and null becomes an empty list.
            args = args == null ? List.of() : List.copyOf(args);
        }

        public static Recusa de(String chave, long liberaEmMs, Object... args) {
            List<String> a = new ArrayList<>();
            // Null arguments become the text "null".
            if (args != null) for (Object o : args) a.add(String.valueOf(o));
            return new Recusa(chave, a, liberaEmMs);
        }

        public boolean ok() { return chave.isEmpty(); }
    }

    /** O anfitrião está bloqueado? A recusa leva a data/hora da liberação e o motivo gravado. */
    public static Recusa bloqueio(Anfitrioes a, UUID host, long agora, ZoneId zona) {
        Anfitrioes.Registro r = a == null ? null : a.de(host);
        // Blocked strictly while now is before the stored end. A missing registry or record means
        // no block.
        if (r != null && r.bloqueadoAteMs > agora) {
            return Recusa.de("torneio.comunidade.recusa.bloqueado", r.bloqueadoAteMs,
                    dataHora(r.bloqueadoAteMs, zona), r.bloqueioMotivo == null || r.bloqueioMotivo.isBlank()
                            ? "-" : r.bloqueioMotivo);
        }
        return Recusa.NENHUMA;
    }

    /** Comunidades em estado ativo (não encerradas). */
    public static int ativos(Collection<Torneio> todos) {
        int n = 0;
        if (todos != null) for (Torneio t : todos) if (t.comunidade() && t.estado.ativo()) n++;
        return n;
    }

    /** Limites de criação: quantos no total, quantos do anfitrião, a espera do cancelamento e o limite diário. */
    public static Recusa limites(ConfigComunidade c, Anfitrioes a, UUID host,
                                 Collection<Torneio> todos, long agora) {
        ConfigComunidade.Criar cr = c.criar();
        int ativos = 0, doHost = 0;
        String nomeDoHost = "";
        if (todos != null) for (Torneio t : todos) {
            if (!t.comunidade() || !t.estado.ativo()) continue;
            ativos++;
            if (t.ehAnfitriao(host)) {
                // Reports the name of the first of the host's active tournaments found.
                if (doHost == 0) nomeDoHost = t.nome;
                doHost++;
            }
        }
        // The checks run in this order: global cap, per-host cap, cancel cooldown, daily cap. The
        // first one hit is the refusal shown.
        if (ativos >= cr.maxAtivos()) {
            return Recusa.de("torneio.comunidade.recusa.limite_global", 0L, cr.maxAtivos());
        }
        if (doHost >= cr.maxPorAnfitriao()) {
            return Recusa.de("torneio.comunidade.recusa.limite_anfitriao", 0L, nomeDoHost);
        }
        long espera = a == null ? 0L : a.esperaAte(host, cr.cooldownCancelamentoMinutos());
        if (espera > agora) {
            return Recusa.de("torneio.comunidade.recusa.cooldown", espera, minutosAte(espera, agora));
        }
        // The daily refusal carries the time the oldest creation leaves the 24h window, as
        // liberaDiario computes it.
        if (a != null && a.criadosEm24h(host, agora) >= cr.maxCriadosPor24h()) {
            return Recusa.de("torneio.comunidade.recusa.limite_diario",
                    a.liberaDiario(host, agora, cr.maxCriadosPor24h()), cr.maxCriadosPor24h());
        }
        return Recusa.NENHUMA;
    }

    // ---- O anfitrião pode jogar no próprio torneio? ----

    /**
     * Devolve a chave do aviso que recusa o jogo ao anfitrião, ou {@code ""} quando pode.
     * {@code ipHash} é o IP de quem vai jogar; {@code ipHashAnfitriaoAgora}, o IP com que o anfitrião
     * está logado agora. Com {@code ipHash} vazio só o UUID conta.
     */
    public static String podeJogar(ConfigComunidade c, Torneio t, UUID jogador, String ipHash,
                                   String ipHashAnfitriaoAgora) {
        // Passes for non-community tournaments and when the config lets hosts play. Otherwise the
        // host's UUID is always refused.
        if (t == null || !t.comunidade() || c == null || c.anfitriaoPodeJogar()) return "";
        if (t.ehAnfitriao(jogador)) return "torneio.bloqueio.anfitriao";
        // Compares against both the IP stored at creation and the host's current one.
        if (c.bloquearIpDoAnfitriao() && ipHash != null && !ipHash.isEmpty()
                && (ipHash.equals(t.anfitriaoIpHash) || ipHash.equals(ipHashAnfitriaoAgora))) {
            return "torneio.bloqueio.ip_anfitriao";
        }
        return "";
    }

    // ---- O anfitrião (ou a staff) cancela ----

    /**
     * Pode cancelar? Tem de ser o anfitrião; na preparação ({@link EstadoTorneio#preparacao()})
     * sempre pode, depois só se {@code cancelarAposInicio} deixar.
     */
    public static String podeCancelarAnfitriao(ConfigComunidade c, Torneio t, UUID quem) {
        if (t == null || !t.comunidade() || !t.estado.ativo()) {
            return "torneio.comunidade.recusa.nao_encontrado";
        }
        if (!t.ehAnfitriao(quem)) return "torneio.comunidade.recusa.nao_anfitriao";
        // During preparation the host may always cancel.
        if (t.estado.preparacao()) return "";
        // Depois de começar, só o que a config abre. O encerrado não chega aqui: não é ativo.
        return c.anfitriao().cancelarAposInicio() ? "" : "torneio.comunidade.recusa.ja_comecou";
    }

    /** Minutos que o autor vai esperar pra criar de novo depois de cancelar. A staff não espera. */
    public static int esperaCancelar(ConfigComunidade c, boolean staff) {
        // A negative configured cooldown counts as 0.
        return staff ? 0 : Math.max(0, c.criar().cooldownCancelamentoMinutos());
    }

    /** A chave do aviso de cancelado, com a espera ou sem ela. */
    public static String chaveCancelado(int esperaMinutos) {
        return esperaMinutos > 0 ? "torneio.comunidade.ok.cancelado"
                : "torneio.comunidade.ok.cancelado.sem_espera";
    }

    /** A staff cancela em qualquer estado ativo. Devolve erro se não houver torneio. */
    public static String podeCancelarStaff(Torneio t) {
        return t != null && t.comunidade() && t.estado.ativo() ? ""
                : "torneio.comunidade.recusa.nao_encontrado";
    }

    // ---- O anfitrião anuncia o torneio dele ----

    /**
     * Pode divulgar agora? Só o anfitrião, durante as inscrições, dentro do máximo de divulgações e
     * do intervalo entre elas; com uma divulgação já na fila, espera.
     */
    public static Recusa podeDivulgar(ConfigComunidade c, Torneio t, UUID quem,
                                      boolean naFila, long agora) {
        if (t == null || !t.comunidade() || !t.estado.ativo()) {
            return Recusa.de("torneio.comunidade.recusa.nao_encontrado", 0L);
        }
        if (!t.ehAnfitriao(quem)) return Recusa.de("torneio.comunidade.recusa.nao_anfitriao", 0L);
        if (t.estado != EstadoTorneio.INSCRICOES) {
            return Recusa.de("torneio.comunidade.recusa.divulgar_fechado", 0L);
        }
        ConfigComunidade.Anuncios an = c.anuncios();
        if (t.divulgacoes >= an.divulgarMaximo()) {
            return Recusa.de("torneio.comunidade.recusa.divulgar_limite", 0L, an.divulgarMaximo());
        }
        // A queued announcement blocks before the interval is checked, and no release time is
        // given.
        if (naFila) return Recusa.de("torneio.comunidade.recusa.divulgar_espera", 0L,
                an.divulgarIntervaloMinutos());
        // No earlier announcement leaves libera at 0, so there is no wait. For example, the last
        // one at T with a 10-minute interval frees at T + 600,000 ms.
        long libera = t.ultimoAnuncioMs > 0L
                ? t.ultimoAnuncioMs + an.divulgarIntervaloMinutos() * 60000L : 0L;
        if (libera > agora) {
            return Recusa.de("torneio.comunidade.recusa.divulgar_espera", libera, minutosAte(libera, agora));
        }
        return Recusa.NENHUMA;
    }

    /** Quantos avisos ainda dá pra mandar, contando o que está na fila. */
    public static int divulgacoesRestantes(ConfigComunidade c, Torneio t, boolean divulgacaoNaFila) {
        // The queued one already counts. With a max of 3, 1 done and 1 queued, this gives 1, and
        // it never goes below 0.
        return Math.max(0, c.anuncios().divulgarMaximo()
                - t.divulgacoes - (divulgacaoNaFila ? 1 : 0));
    }

    /**
     * Marca o anúncio: a hora, o aviso {@code abertas} e, se for divulgação, mais uma na conta.
     */
    public static void anunciado(Torneio t, boolean divulgacao, long agora) {
        t.ultimoAnuncioMs = agora;
        t.avisos.add("abertas");
        if (divulgacao) t.divulgacoes++;
        t.registrar(agora, divulgacao
                ? "divulgado no chat (" + t.divulgacoes + "ª vez)" : "anunciado no chat");
    }

    // ---- Poderes da tela (PoderesAnfitriao) ----

    public static PoderesAnfitriao poderes(ConfigComunidade c, boolean staff) {
        ConfigComunidade.Anfitriao a = c.anfitriao();
        if (staff) {
            // A staff tem todos os poderes ligados.
            return new PoderesAnfitriao(true, true, true, true, true,
                    a.maxPausaMinutos(), a.maxPausas(), a.maxExpulsoes(), a.maxAdiarMinutos());
        }
        // Pausing is reported off when maxPausas is 0, even if the switch is on.
        return new PoderesAnfitriao(a.pausar() && a.maxPausas() > 0, a.expulsar(), a.adiar(), a.aviso(),
                a.cancelarAposInicio(),
                a.maxPausaMinutos(), a.maxPausas(), a.maxExpulsoes(), a.maxAdiarMinutos());
    }

    /** Quem pode mexer: o anfitrião ou a staff; e só com o torneio ainda vivo. */
    private static String quemAge(Torneio t, UUID quem, boolean staff) {
        if (t == null || !t.comunidade() || !t.estado.ativo()) {
            return "torneio.comunidade.recusa.nao_encontrado";
        }
        if (!staff && !t.ehAnfitriao(quem)) return "torneio.comunidade.recusa.nao_anfitriao";
        return "";
    }

    // ---- Pausar ----

    public static Recusa podePausar(ConfigComunidade c, Torneio t, UUID quem, boolean staff, long agora) {
        String q = quemAge(t, quem, staff);
        if (!q.isEmpty()) return Recusa.de(q, 0L);
        if (!staff && !c.anfitriao().pausar()) {
            return Recusa.de("torneio.comunidade.recusa.poder_desligado", 0L);
        }
        if (t.estado != EstadoTorneio.SORTEIO && t.estado != EstadoTorneio.EM_ANDAMENTO) {
            return Recusa.de("torneio.comunidade.recusa.pausa_estado", 0L);
        }
        // The refusal carries the current pause end as its release time.
        if (t.pausadoPeloAnfitriao(agora)) {
            return Recusa.de("torneio.comunidade.recusa.pausa_ja", t.pausaAteMs);
        }
        // Staff pauses ignore the limit, matching pausar, which does not count them.
        if (!staff && t.pausas >= c.anfitriao().maxPausas()) {
            return Recusa.de("torneio.comunidade.recusa.pausa_limite", 0L, c.anfitriao().maxPausas());
        }
        return Recusa.NENHUMA;
    }

    /** Minutos pedidos, ajustados ao teto. A staff passa do teto padrão, até 120 minutos. */
    public static int minutosDePausa(ConfigComunidade c, String arg, boolean staff) {
        // Non-numeric, empty or int-overflowing input falls back to the default. The result is
        // then held in 1..max. With a default of 10, "30" gives 10 for the host and 30 for staff,
        // and "-5" gives 1.
        int padrao = Math.max(1, c.anfitriao().maxPausaMinutos());
        int max = staff ? Math.max(padrao, 120) : padrao;
        int m;
        try { m = Integer.parseInt((arg == null ? "" : arg.trim())); }
        catch (NumberFormatException vazio) { m = padrao; }
        return Math.max(1, Math.min(max, m));
    }

    /** Dá a pausa. Só a do anfitrião entra na contagem do limite. */
    public static void pausar(Torneio t, int minutos, boolean staff, String quem, long agora) {
        // At least one minute, even if a caller passes 0 or less.
        t.pausaAteMs = agora + Math.max(1, minutos) * 60_000L;
        if (!staff) t.pausas++;
        t.registrar(agora, (staff ? "staff " : "anfitrião ") + quem + " pausou o torneio por "
                + minutos + " min");
    }

    // ---- Retomar ----

    public static Recusa podeRetomar(Torneio t, UUID quem, boolean staff, long agora) {
        String q = quemAge(t, quem, staff);
        if (!q.isEmpty()) return Recusa.de(q, 0L);
        if (!t.pausadoPeloAnfitriao(agora)) {
            return Recusa.de("torneio.comunidade.recusa.nao_pausado", 0L);
        }
        return Recusa.NENHUMA;
    }

    public static void retomar(Torneio t, String quem, long agora) {
        // Clearing to 0 ends the pause. A null quem logs it as the pause running out.
        t.pausaAteMs = 0L;
        t.registrar(agora, quem == null ? "a pausa do anfitrião terminou" : quem + " retomou o torneio");
    }

    // ---- Expulsar ----

    /** Quem foi, por que. Lido de {@code UUID|motivo}. */
    public record Expulsao(UUID alvo, String motivo) {}

    public static Expulsao lerExpulsao(String arg) {
        String s = arg == null ? "" : arg;
        int barra = s.indexOf('|');
        // Splits on the first '|' only, so the reason may itself contain bars. With no bar the
        // whole text is the UUID and the reason is empty.
        String u = (barra < 0 ? s : s.substring(0, barra)).trim();
        String m = barra < 0 ? "" : s.substring(barra + 1);
        UUID alvo;
        // A malformed or empty UUID becomes a null target, which podeExpulsar refuses.
        try { alvo = u.isEmpty() ? null : UUID.fromString(u); }
        catch (IllegalArgumentException ruim) { alvo = null; }
        return new Expulsao(alvo, limparTexto(m, 120));
    }

    public static Recusa podeExpulsar(ConfigComunidade c, Torneio t, UUID quem, boolean staff,
                                      UUID alvo, String motivo) {
        String q = quemAge(t, quem, staff);
        if (!q.isEmpty()) return Recusa.de(q, 0L);
        if (!staff && !c.anfitriao().expulsar()) {
            return Recusa.de("torneio.comunidade.recusa.poder_desligado", 0L);
        }
        Inscricao i = alvo == null ? null : t.inscrito(alvo);
        // Before the start, any registration can be expelled. Once in progress, an already
        // eliminated or withdrawn player is refused as a target.
        boolean jaFora = i == null || (t.estado.emCurso() && (i.eliminado() || i.desistiu));
        if (jaFora) return Recusa.de("torneio.comunidade.recusa.expulsar_alvo", 0L);
        if (motivo == null || motivo.isBlank()) return Recusa.de("torneio.comunidade.recusa.motivo", 0L);
        if (!staff && t.expulsoes >= c.anfitriao().maxExpulsoes()) {
            return Recusa.de("torneio.comunidade.recusa.expulsar_limite", 0L, c.anfitriao().maxExpulsoes());
        }
        return Recusa.NENHUMA;
    }

    /**
     * Expulsa de verdade. Antes do início a inscrição sai, e o parceiro de dupla entra entre os
     * afetados. Depois, a inscrição fica, marcada como desistente e desclassificada (e, na dupla, o
     * parceiro também). O motivo sai no registro.
     *
     * @return UUIDs afetados (o alvo e, se havia, o parceiro).
     */
    public static List<UUID> expulsar(Torneio t, UUID alvo, String motivo, boolean staff,
                                      String quem, long agora) {
        List<UUID> afetados = new ArrayList<>();
        Inscricao i = t.inscrito(alvo);
        if (i == null) return afetados;
        afetados.add(alvo);
        if (!t.estado.emCurso()) {
            // The partner is reported only while still registered.
            if (i.parceiro != null && t.inscrito(i.parceiro) != null) afetados.add(i.parceiro);
            t.remover(alvo);
            t.registrar(agora, (staff ? "staff " : "anfitrião ") + quem + " expulsou "
                    + i.nome + " (" + motivo + ")");
        } else {
            i.desistiu = true;
            i.desclassificado = true;
            if (t.duplas() && i.parceiro != null) {
                Inscricao p = t.inscrito(i.parceiro);
                // The partner only counts as affected, and is marked withdrawn, if still in play.
                // Disqualification is set on the partner either way.
                if (p != null && !p.desistiu && !p.eliminado()) {
                    p.desistiu = true;
                    afetados.add(p.uuid);
                }
                if (p != null) p.desclassificado = true;
            }
            t.registrar(agora, (staff ? "staff " : "anfitrião ") + quem + " desclassificou "
                    + i.nome + " (" + motivo + ")");
        }
        // Staff expulsions never use up the host's limit, whatever the branch above.
        if (!staff) t.expulsoes++;
        return afetados;
    }

    // ---- Adiar ----

    public static Recusa podeAdiar(ConfigComunidade c, Torneio t, UUID quem, boolean staff,
                                   int minutos, Map<String, Long> iniciosOficiais) {
        String q = quemAge(t, quem, staff);
        if (!q.isEmpty()) return Recusa.de(q, 0L);
        if (!staff && !c.anfitriao().adiar()) {
            return Recusa.de("torneio.comunidade.recusa.poder_desligado", 0L);
        }
        if (!t.estado.preparacao()) return Recusa.de("torneio.comunidade.recusa.adiar_estado", 0L);
        int max = c.anfitriao().maxAdiarMinutos();
        // The 1..10080 bound (one week in minutes) applies to staff too. For the host the total
        // counts, not the request. With a max of 60 and 45 already used, asking for 20 is refused.
        if (minutos < 1 || minutos > 10080 || (!staff && t.adiadoMinutos + minutos > max)) {
            return Recusa.de("torneio.comunidade.recusa.adiar_limite", 0L, max);
        }
        // Staff skips both the creation-window check and the official-start gap below.
        if (staff) return Recusa.NENHUMA;
        long novo = t.inicioMs + minutos * 60_000L;
        // The new start must stay within maximoHoras of creation, not of now.
        if (novo > t.criadoMs + c.inicio().maximoHoras() * 3_600_000L) {
            return Recusa.de("torneio.comunidade.recusa.inicio_tarde", 0L,
                    c.inicio().maximoHoras());
        }
        String oficial = oficialPerto(novo, c.inicio().folgaOficialMinutos(), iniciosOficiais);
        if (oficial != null) return Recusa.de("torneio.comunidade.recusa.inicio_oficial", 0L, oficial);
        return Recusa.NENHUMA;
    }

    /**
     * Adia o começo, e a virada do check-in anda na mesma medida (guarda a distância entre os dois).
     * Só o adiamento do anfitrião soma no contador.
     */
    public static void adiar(Torneio t, int minutos, boolean staff, String quem, long agora) {
        // If the check-in time somehow lies after the start, the gap is clamped to 0, so check-in
        // then moves onto the new start. For example, start 20:00 and check-in 19:45, delayed by
        // 30, become 20:30 and 20:15.
        long margem = Math.max(0L, t.inicioMs - t.checkinMs);
        t.inicioMs += minutos * 60_000L;
        t.checkinMs = t.inicioMs - margem;
        if (!staff) t.adiadoMinutos += minutos;
        // Já em check-in, mas o novo check-in ainda não chegou: volta às inscrições e o aviso
        // de check-in sai da lista para valer de novo.
        if (t.estado == EstadoTorneio.CHECKIN && agora < t.checkinMs) {
            t.estado = EstadoTorneio.INSCRICOES;
            t.avisos.remove("checkin");
        }
        t.registrar(agora, (staff ? "staff " : "anfitrião ") + quem + " adiou o início em "
                + minutos + " min");
    }

    // ---- Aviso (recado) ----

    public static Recusa podeAvisar(ConfigComunidade c, Torneio t, UUID quem, boolean staff,
                                    String texto, List<String> bloqueados, long agora) {
        String q = quemAge(t, quem, staff);
        if (!q.isEmpty()) return Recusa.de(q, 0L);
        if (!staff && !c.anfitriao().aviso()) {
            return Recusa.de("torneio.comunidade.recusa.poder_desligado", 0L);
        }
        int max = 120;
        // Cleaned without a cut so that over-long text is refused here, not silently shortened as
        // the expulsion reason is.
        String s = limparTexto(texto, Integer.MAX_VALUE);
        if (s.isEmpty() || s.length() > max) {
            return Recusa.de("torneio.comunidade.recusa.aviso_texto", 0L, max);
        }
        if (!staff && contemBloqueada(s, bloqueados)) {
            return Recusa.de("torneio.comunidade.recusa.aviso_bloqueado", 0L);
        }
        // Staff is exempt from the blocked words above and from the count and interval below.
        if (staff) return Recusa.NENHUMA;
        ConfigComunidade.Anfitriao a = c.anfitriao();
        if (t.avisosEnviados >= a.avisoMaximo()) {
            return Recusa.de("torneio.comunidade.recusa.aviso_limite", 0L, a.avisoMaximo());
        }
        // 0 means no notice sent yet, so there is no wait.
        long libera = t.ultimoAvisoMs > 0L
                ? t.ultimoAvisoMs + a.avisoIntervaloSegundos() * 1000L : 0L;
        if (libera > agora) {
            return Recusa.de("torneio.comunidade.recusa.aviso_espera", libera,
                    Math.max(1L, (libera - agora + 999L) / 1000L));
        }
        return Recusa.NENHUMA;
    }

    /** Conta o recado do anfitrião (o da staff não conta) e registra. */
    public static void avisou(Torneio t, String texto, boolean staff, String quem, long agora) {
        if (!staff) {
            t.avisosEnviados++;
            t.ultimoAvisoMs = agora;
        }
        t.registrar(agora, (staff ? "staff " : "anfitrião ") + quem + " mandou um recado: " + texto);
    }

    // ---- Apoio ----

    /**
     * Normaliza um texto livre: tira os códigos {@code §} (com o caractere seguinte) e qualquer
     * controle, junta os espaços num só e corta em {@code max}.
     */
    public static String limparTexto(String s, int max) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length());
        boolean espaco = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Skips the § and the character after it. A trailing § just ends the loop.
            if (ch == '§') { i++; continue; }
            if (Character.isISOControl(ch) || Character.isWhitespace(ch)) {
                // Whitespace or control runs collapse into one space, added only before the next
                // kept character. Leading and trailing ones vanish, so "  a \n b  " becomes "a b".
                espaco = b.length() > 0;
                continue;
            }
            if (espaco) { b.append(' '); espaco = false; }
            b.append(ch);
        }
        String r = b.toString();
        // Cuts after cleaning, so max counts characters of the final text.
        return r.length() > max ? r.substring(0, max) : r;
    }

    /** O texto traz palavra da lista? Compara normalizado, por contains. */
    public static boolean contemBloqueada(String texto, List<String> bloqueados) {
        if (bloqueados == null || bloqueados.isEmpty()) return false;
        String n = NomeFiltro.normalizar(texto);
        if (n.isEmpty()) return false;
        for (String w : bloqueados) {
            String x = NomeFiltro.normalizar(w);
            // Substring match, so an entry also hits inside longer words. Entries that normalize
            // to empty are skipped, since they would match every text.
            if (!x.isEmpty() && n.contains(x)) return true;
        }
        return false;
    }

    /** Quantos inscritos não são falsos. */
    public static int jogadoresReais(Torneio t) {
        int n = 0;
        for (Inscricao i : t.inscritos) if (!i.falso) n++;
        return n;
    }

    /**
     * O título do campeão. Torneio da casa usa a tabela de prêmios; comunidade só com o título
     * configurado e jogadores reais suficientes.
     */
    public static String tituloDoCampeao(ConfigComunidade c, Torneio t) {
        if (t == null) return "";
        if (!t.comunidade()) return t.premios.tituloDoCampeao();
        String id = c.fim().titulo();
        if (id == null || id.isBlank()) return "";
        // A community title needs a non-blank id and enough non-fake entrants.
        return jogadoresReais(t) >= c.fim().tituloMinimoConfirmados() ? id : "";
    }

    // ---- Limites para o assistente: o que a config deixa, montado de uma vez ----

    public static LimitesComunidade limitesDoAssistente(ConfigComunidade c) {
        List<FormatoLimite> fs = new ArrayList<>();
        for (Map.Entry<String, ConfigComunidade.Formato> e : c.formatos().entrySet()) {
            byte f = Torneio.formatoPorNome(e.getKey());
            // Unknown format names are skipped, and unknown or repeated key types are dropped.
            if (f < 0) continue;
            List<Byte> ch = new ArrayList<>();
            for (String s : e.getValue().chaves()) {
                byte k = Torneio.tipoChavePorNome(s);
                if (k >= 0 && !ch.contains(k)) ch.add(k);
            }
            ConfigComunidade.Formato x = e.getValue();
            fs.add(new FormatoLimite(f, x.ativo(), ch, x.vagasMin(), x.vagasMax(), x.minimoMin()));
        }
        RegrasComunidade.Opcoes o = c.regras();
        int poder = (o.poderLivre() ? LimitesComunidade.bit(RegrasDeCombate.Poder.LIVRE) : 0)
                | (o.poderIgualado() ? LimitesComunidade.bit(RegrasDeCombate.Poder.IGUALADO) : 0)
                | (o.poderTeto() ? LimitesComunidade.bit(RegrasDeCombate.Poder.TETO) : 0);
        int ult = (o.ultimatesLivres() ? LimitesComunidade.bit(RegrasDeCombate.Ultimates.LIVRES) : 0)
                | (o.ultimatesPorRound() ? LimitesComunidade.bit(RegrasDeCombate.Ultimates.POR_ROUND) : 0)
                | (o.semUltimates() ? LimitesComunidade.bit(RegrasDeCombate.Ultimates.PROIBIDAS) : 0);
        // Free techniques are always offered, and the others only when enabled.
        int tec = LimitesComunidade.bit(RegrasDeCombate.Tecnicas.LIVRES)
                | (o.semKi() ? LimitesComunidade.bit(RegrasDeCombate.Tecnicas.SEM_KI) : 0)
                | (o.banirTecnicas() ? LimitesComunidade.bit(RegrasDeCombate.Tecnicas.LISTA) : 0);
        int voo = (o.vooLivre() ? LimitesComunidade.bit(RegrasDeCombate.Voo.LIVRE) : 0)
                | (o.vooCombate() ? LimitesComunidade.bit(RegrasDeCombate.Voo.COMBATE) : 0)
                | (o.vooProibido() ? LimitesComunidade.bit(RegrasDeCombate.Voo.PROIBIDO) : 0);
        int cats = 0;
        for (String s : o.categoriasBaniveis()) {
            byte b = HabilidadeOpcao.categoriaPorNome(s);
            if (b >= 0) cats |= HabilidadeOpcao.bit(b);
        }
        List<String> fixas = new ArrayList<>();
        for (Map.Entry<String, Boolean> e : o.fixas().entrySet()) {
            fixas.add(e.getKey() + "=" + e.getValue());
        }
        ConfigComunidade.Partida p = c.partida();
        ConfigComunidade.Inicio i = c.inicio();
        // The maximum is passed in minutes (hours × 60).
        return new LimitesComunidade(fs, i.minimoMinutos(), i.maximoHoras() * 60, i.checkinMinutos(),
                c.nome().minimo(), c.nome().maximo(), poder, o.tetoMinimo(), o.tetoMaximo(),
                o.tetoPasso(), o.formasEscolha(), ult, o.ultimatesPorRoundMaximo(),
                tec, voo, o.banirUltimates(), o.banirTecnicas(), cats, o.maxBanidas(),
                o.interruptores(), fixas,
                p.melhorDe(), p.melhorDeFinal(), p.segundosRound(), p.semTempo(), p.ringOutEscolha(),
                p.curaEntreRounds(), p.pilarEscolha(), c.anfitriaoPodeJogar());
    }

    /** A base nascendo da predefinição, com as fixas aplicadas às regras. */
    public static BaseComunidade base(PresetDef p, Map<String, Boolean> fixas) {
        RegrasDeCombate r = RegrasComunidade.comFixas(p.regras(), fixas);
        RegrasPartida pt = p.partida();
        return new BaseComunidade(p.id(), p.chaveLang(), p.formato(), p.tipoChave(),
                r.paraJson().toString(), pt.melhorDe(), pt.melhorDeFinal(), pt.segundosRound(),
                pt.ringOut(), pt.curaEntreRoundsPercent());
    }

    public static ArenaOpcao arena(ModeloResumo m, ArenaSuporte s, boolean oficial) {
        List<String> formatos = new ArrayList<>();
        for (String f : List.of("1v1", "2v2", "ffa")) {
            // Without support data, the model decides. With support but nothing declared, the
            // valid list decides. Otherwise the support's own check does.
            boolean ok = s == null ? m.aceita(f) : s.declarados().isEmpty()
                    ? s.validos().contains(f) : s.aceita(f);
            if (ok) formatos.add(f);
        }
        String nome = m.nome() == null || m.nome().isBlank() ? m.id() : m.nome();
        // Official arenas show no author.
        return new ArenaOpcao(m.id(), nome, oficial ? "" : m.autor(), oficial, formatos,
                s == null ? 0 : s.lutadoresFfa(), s != null && s.temPiso(),
                m.tamX(), m.tamY(), m.tamZ());
    }

    /**
     * As habilidades que o assistente oferece no ban: só as da categoria que as regras deixam banir
     * e que a config não pôs na lista de não baniveis.
     */
    public static List<HabilidadeOpcao> habilidadesBaniveis(List<HabilidadeOpcao> todas,
                                                            RegrasComunidade.Opcoes o) {
        Set<String> nao = new HashSet<>();
        // Only the list is lowercased. h.id() is compared as it is, so only lowercase ids can
        // match.
        for (String s : o.naoBaniveis()) nao.add(s.trim().toLowerCase(Locale.ROOT));
        List<HabilidadeOpcao> r = new ArrayList<>();
        if (todas == null) return r;
        for (HabilidadeOpcao h : todas) {
            // Category 0 is ruled by banirUltimates, and every other category by banirTecnicas.
            boolean ult = h.categoria() == 0;
            if (ult ? !o.banirUltimates() : !o.banirTecnicas()) continue;
            if (!o.podeBanir(h.categoria())) continue;
            if (nao.contains(h.id())) continue;
            r.add(h);
        }
        return r;
    }

    /**
     * Os pacotes que o anfitrião pode pôr: os sem permissão exigida, mais os que ele tem permissão
     * de usar.
     */
    public static List<PacotePremio> pacotes(ConfigComunidade c, Predicate<String> temPermissao) {
        List<PacotePremio> r = new ArrayList<>();
        for (ConfigComunidade.Pacote p : c.premios().pacotes()) {
            // A blank permission is open to all. With no predicate, every pack needing a
            // permission is left out.
            if (!p.permissao().isBlank() && (temPermissao == null
                    || !temPermissao.test(p.permissao()))) continue;
            r.add(new PacotePremio(p.id(), p.nome(), p.descricao()));
        }
        return r;
    }

    // ---- Montagem ----

    public static Torneio montar(int id, PedidoComunidade p, ComunidadeValidacao.Resultado r,
                                 ConfigComunidade c, PresetDef base, UUID host, String hostNome,
                                 String hostIpHash, long agora, long semente, boolean resetFinalPadrao,
                                 int minimoGrupos, boolean protecao) {
        Torneio t = new Torneio();
        t.id = id;
        t.nome = r.nomeLimpo();
        t.tipo = 1;
        t.formato = p.formato();
        t.tipoChave = p.tipoChave();
        t.estado = EstadoTorneio.RASCUNHO;
        t.vagas = p.vagas();
        // Clamped to at least 2 and at most the slots. For example, minimo 10 with 8 slots gives
        // 8, and minimo 0 gives 2. With fewer than 2 slots the result is 2, which is above the
        // slots.
        t.minimo = Math.max(2, Math.min(p.minimo(), p.vagas()));
        t.preset = base == null ? p.base() : base.id();
        t.presetChave = base == null ? "torneio.preset." + p.base() : base.chaveLang();
        t.regras = r.regras();
        t.partida = r.partida();
        RegrasFfa bf = base != null && base.formato() == 2
                ? base.ffa() : RegrasFfa.PADRAO;
        boolean pilar = p.formato() == 2 && p.pilar()
                && c.partida().pilarEscolha();
        t.ffa = new RegrasFfa(bf.pontosColocacao(), bf.pontoPorKo(),
                p.ringOut(),
                pilar ? c.partida().pilarSegundos() : 0,
                bf.bateriaMinima(), bf.bateriaMaxima(), bf.tamanhoDecisiva());
        t.resetFinal = base != null && base.resetFinal() != null
                ? base.resetFinal() : resetFinalPadrao;
        t.minimoGrupos = minimoGrupos;
        t.arenas = new ArrayList<>(java.util.List.of(p.arena().trim()));
        t.sementePorPoder = base != null && base.sementePorPoder();
        t.protecao = protecao;
        t.sagaExigida = "";
        t.premios = TabelaPremios.VAZIA;
        t.anfitriao = hostNome == null ? "" : hostNome;
        t.anfitriaoUuid = host;
        t.anfitriaoIpHash = hostIpHash == null ? "" : hostIpHash;
        t.criadoMs = agora;
        t.inicioMs = p.inicioMs();
        // Check-in opens checkinMinutos before the start. With 15 and a start at 20:00, that is
        // 19:45.
        t.checkinMs = p.inicioMs() - c.inicio().checkinMinutos() * 60_000L;
        // The OR forces the seed odd, so it is never 0.
        t.semente = semente | 1L;
        ConfigComunidade.Pacote pk = c.premios().pacote(p.pacote());
        if (pk != null) {
            t.pacote = pk.id();
            t.pacoteNome = pk.nome();
            t.pacoteDescricao = pk.descricao();
        }
        // Taxa que não passa pelo pote não impede a criação: o torneio segue sem taxa.
        if (p.taxa() > 0 && c.taxa().ativo()) {
            String e = Pote.travar(t, p.taxa(), p.divisao(), p.divisaoLivre(),
                    c.taxa().limites(), c.taxa().recurso(), true);
            if (!e.isEmpty()) t.registrar(agora, "a taxa pedida não serviu (" + e + "): sem taxa");
        }
        t.registrar(agora, "criado por " + t.anfitriao + " (comunidade; base " + t.preset
                + ", regras " + t.regras.codigo() + (pk == null ? "" : ", pacote " + pk.id())
                + (t.cobraTaxa() ? ", taxa " + t.taxa + " Lúmens, divisão " + Pote.descreverDivisao(t) : "")
                + ")");
        return t;
    }

    // ---- Início: a folga até os torneios oficiais ----

    /**
     * O inicioMs cai perto demais de algum início oficial? Devolve a chave do mais próximo dentro da
     * folga, ou {@code null} se nenhum.
     */
    public static String oficialPerto(long inicioMs, int folgaMinutos,
                                      Map<String, Long> iniciosOficiais) {
        // A gap of 0 or less, or no map, disables the check.
        if (folgaMinutos <= 0 || iniciosOficiais == null) return null;
        String melhor = null;
        long menor = Long.MAX_VALUE;
        for (Map.Entry<String, Long> e : iniciosOficiais.entrySet()) {
            if (e.getValue() == null) continue;
            long d = Math.abs(inicioMs - e.getValue());
            // Strictly inside the gap, keeping the nearest. With a 30-minute gap and an official
            // start at 20:00, a start at 19:40 (20 min away) is returned.
            if (d < (long) folgaMinutos * 60_000L && d < menor) {
                menor = d;
                melhor = e.getKey();
            }
        }
        return melhor;
    }

    // ---- Display ----

    static long minutosAte(long ms, long agora) {
        // Rounds up to whole minutes and never shows less than 1. For example, 61,000 ms left
        // gives (61,000 + 59,999) / 60,000 = 2, and 1 ms left still gives 1.
        return Math.max(1L, (ms - agora + 59_999L) / 60_000L);
    }

    /** "dd/MM HH:mm" no fuso dado; sem fuso, America/Sao_Paulo. */
    public static String dataHora(long ms, ZoneId zona) {
        ZonedDateTime z = Instant.ofEpochMilli(ms).atZone(zona == null
                ? ZoneId.of("America/Sao_Paulo") : zona);
        // Day comes before month.
        return java.lang.String.format(java.util.Locale.ROOT, "%02d/%02d %02d:%02d",
                z.getDayOfMonth(), z.getMonthValue(), z.getHour(), z.getMinute());
    }
}
