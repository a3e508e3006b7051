package com.dragonminez.champions.colheita.amanhecer.v4;

import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.colheita.rede.AmanhecerC2S;
import com.dragonminez.champions.colheita.rede.AmanhecerS2C;
import com.dragonminez.champions.colheita.servidor.AmV4Ponte;
import com.dragonminez.champions.colheita.servidor.AmanhecerConfig;
import com.dragonminez.champions.colheita.servidor.AmanhecerDados;
import com.dragonminez.champions.colheita.servidor.AmanhecerLugares;
import com.dragonminez.champions.colheita.servidor.AmanhecerServico;
import com.dragonminez.common.network.NetworkHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Núcleo server-side do v4: as JANELAS que agendam os apertos e o canal
 *  genérico que as resolve (ataque, pulo, segura, solte). Com o motor
 *  desligado tudo vira no-op. */
public final class AmV4Servidor {
    private AmV4Servidor() {}

    public static final Logger LOG = LoggerFactory.getLogger("DMZ/Amanhecer/v4");

    // Default inline: se a config sumir, nenhum caminho pode NPE — valem os padrões do v4.
    static final AmV4Config PADRAO = new AmV4Config().normalizar();

    public static AmV4Config cfg() {
        AmanhecerConfig k = AmanhecerConfig.get();
        AmV4Config c = k == null ? null : k.v4;
        return c != null ? c : PADRAO;
    }
    /** Motor global ligado E a config v4 ligada. */
    public static boolean ligado() {
        AmanhecerConfig k = AmanhecerConfig.get();
        return k != null && k.ligado() && cfg().ligado();
    }
    public static boolean peca(String nome) {
        if (!ligado()) return false;
        AmV4Config c = cfg();
        // A peça vale junto com a chave da SUA seção; nome sem seção conta como ativo.
        boolean secao = switch (nome) {
            case "convocacao" -> c.convocacao.ativo;
            case "janelas" -> c.janelas.ativo;
            case "choque" -> c.choque.ativo;
            case "maos" -> c.maos.ativo;
            case "sombras" -> c.sombras.ativo;
            case "luzes" -> c.luzes.ativo;
            case "portador" -> c.portador.ativo;
            case "participa" -> c.participa.ativo;
            case "bolha" -> c.bolha.ativo;
            case "puxao" -> c.puxao.ativo;
            default -> true;
        };
        return c.peca(nome, secao);
    }

    static long ms(double s) { return Math.round(s * 1000.0); }
    static MinecraftServer servidor() { return AmanhecerServico.servidor(); }
    static AmV4Dados dados() {
        MinecraftServer s = servidor();
        return s == null ? null : AmV4Dados.de(s);
    }

    // ── observador leve: UM consumer que recebe eventos do caminho quente.
    //    Ninguém ouvindo = uma leitura volatile e pronto. ──
    public static volatile Consumer<Object[]> OBSERVADOR;
    static void obs(Object... info) {
        // Reads the volatile once into a local, so clearing OBSERVADOR between the check and the
        // call cannot cause an NPE.
        Consumer<Object[]> b = OBSERVADOR;
        if (b != null) b.accept(info);
    }

    // ── JANELAS: tudo o que a noite agenda, pré-computado. Chave inclui a base
    //    da etapa, então o mesmo bloco em duas etapas nunca colide. ──
    public static final class Janela {
        public final String chave, id, dono, verbo;
        public final long base;        // base da etapa
        public final long de, ate, impacto, perfDe, perfAte;
        public final Set<UUID> part = new LinkedHashSet<>();
        public final Map<UUID, Long> soltou = new LinkedHashMap<>();   // uuid → carimbo
        public final Set<UUID> perfeitos = new HashSet<>();
        public final Map<UUID, Long> seguradoMs = new HashMap<>();     // quanto cada um segurou
        public int plateia;            // presentes na abertura (denominador do aperto)
        /**
         * Starts at -1 so the first count, even 0, differs and gets sent.
         */
        public int contaEnviada = -1;  // última contagem enviada
        public boolean aberta, resolvida;
        /**
         * -1 means the closing step has not been recorded yet.
         */
        public long fechandoPasso = -1;
        public long resolvidaMs;
        public long ultimaConta, ultimaAmostra;
        public int segurando;          // última medição (segura)
        public double pct;             // fração segurando na última amostra
        public double somaMedia; public int amostrasMedia; // média na janela de média
        public JsonObject fim;         // resumo do fecho

        Janela(String chave, String id, String dono, String verbo, long base,
               long de, long ate, long impacto, long perfDe, long perfAte) {
            this.chave = chave; this.id = id; this.dono = dono; this.verbo = verbo; this.base = base;
            this.de = de; this.ate = ate; this.impacto = impacto; this.perfDe = perfDe; this.perfAte = perfAte;
        }
        /**
         * NaN when no sample fell in the averaging band. Callers treat NaN as no average.
         */
        public double media() { return amostrasMedia == 0 ? Double.NaN : somaMedia / amostrasMedia; }
    }
    /**
     * Insertion order is creation order, which the loops here follow.
     */
    public static final LinkedHashMap<String, Janela> JANELAS = new LinkedHashMap<>();
    static final Set<String> NASCIDAS = new HashSet<>();  // "bloco@base" já instanciados
    static String chaveBloco = "";

    // duração da fúria segundo o show, com o padrão da config.
    static double furiaDur() { return AmV4Janelas.furia(AmShow.get(), cfg().furiaSegundos); }

    /** Peça que governa a janela: sombras e mãos pelo prefixo do id,
     *  segura/solte pelo choque, o resto pelas janelas. */
    static boolean habilitada(Janela j) {
        if (j.id.startsWith("sombras_")) return peca("sombras");
        if (j.id.startsWith("maos_"))    return peca("maos");
        if ("segura".equals(j.verbo) || "solte".equals(j.verbo)) return peca("choque");
        return peca("janelas");
    }

    /** Instancia as janelas de um bloco para sua base. Janelas que o relógio já
     *  passou de muito não nascem (não disparar história velha). */
    static int instanciar(String dono, long base, double furiaDur) {
        int criadas = 0;
        // Dono sobreposto que não é desta instância: não abre janela.
        if (dono.equals(cfg().sombras.sobreposto) && !AmV4Sombras.minha(dono)) return 0;
        if (dono.equals(cfg().maos.sobreposto) && !AmV4Maos.minha(dono)) return 0;
        // The dono@base key is kept even when no window gets created, so the same block at the
        // same base is scanned only once until limparMemoria clears NASCIDAS.
        if (!NASCIDAS.add(dono + "@" + base)) return 0; // já escaneado
        AmShow show = AmShow.get();
        AmShow.Bloco b = show == null ? null : show.bloco(dono);
        // sobreposto não elástico: nada nasce depois da duração do bloco.
        double tetoSobreposto = (b != null && "sobreposto".equals(b.tipo) && !b.elastico()) ? b.dur : Double.MAX_VALUE;
        long agora = AmanhecerServico.agora();
        long tarde = ms(cfg().janelas.folgaSegundos) + cfg().janelas.latMaxMs;
        for (AmV4Config.Def d : AmV4Janelas.deBloco(show, dono, cfg(), furiaDur)) {
            // Both sides are in seconds from the block start. A non-elastic overlay creates no
            // window that starts at or after its duration.
            if (d.de >= tetoSobreposto) continue;
            String chave = d.id + "@" + base;
            if (JANELAS.containsKey(chave)) continue;
            long de = base + ms(d.de), ate = base + ms(d.ate);
            // A window is skipped when its end is already further back than the grace plus the
            // maximum latency. For example, folgaSegundos 0.5 and latMaxMs 300 skip any window
            // that ended more than 800 ms ago.
            if (agora > ate + tarde) continue;     // passou do relógio: não reviver
            // Sem impacto próprio, o impacto é o fim da janela.
            long imp = d.impacto >= 0 ? base + ms(d.impacto) : ate;
            long ps = d.perfeitoDe >= 0 ? base + ms(d.perfeitoDe) : -1;
            long pe = d.perfeitoAte >= 0 ? base + ms(d.perfeitoAte) : -1;
            JANELAS.put(chave, new Janela(chave, d.id, dono, d.verbo, base, de, ate, imp, ps, pe));
            criadas++;
        }
        return criadas;
    }

    // ── PASSO: chamado a cada tick de etapa. Erro = no máximo uma etapa cega:
    //    tudo numa caixa forte. ──
    public static void passo(MinecraftServer srv, AmanhecerDados d, AmanhecerServico.Etapa e,
                             List<ServerPlayer> part, long agora) {
        passos++;
        try {
            if (!ligado()) {
                // With the engine off and nothing left in memory, the step returns at once.
                // Otherwise memory is cleared once, and later steps take the early return.
                if (JANELAS.isEmpty() && chaveBloco.isEmpty()) return; // v3 puro: quase zero
                limparMemoria();
                return;
            }
            AmV4Dados dv = AmV4Dados.de(srv);
            if (dv.alinhar(d)) limparMemoria(); // novo show nesta sessão: estado zerado
            // A convocação roda antes de todo o jogo.
            AmV4Convocacao.passo(srv, d, dv, e, part, agora);
            // Convocation runs on every stage. Everything below runs only on show stages.
            if (!e.show()) return;
            // Instanciar a cada MUDANÇA de chave da etapa.
            String chave = e.bloco() + "@" + d.etapaInicioMs;
            if (!chave.equals(chaveBloco)) {
                chaveBloco = chave;
                // As não-resolvidas de bases antigas não podem acumular.
                JANELAS.values().removeIf(j -> !j.resolvida && j.base < d.etapaInicioMs - 1000);
                int n = instanciar(e.bloco(), d.etapaInicioMs, furiaDur());
                if (n > 0) LOG.info("[Amanhecer/v4] block {}: {} window(s)", e.bloco(), n);
            }
            // Sobrepostos: nascem pela própria base, sem troca de chave.
            for (Map.Entry<String, Long> sb : d.sobrepostos.entrySet())
                if (sb.getValue() >= d.etapaInicioMs - 1000) instanciar(sb.getKey(), sb.getValue(), furiaDur());
            AmV4Sombras.passo(srv, d, dv, e, part, agora); // onda de sombras
            AmV4Maos.passo(srv, d, dv, e, part, agora);
            janelas(srv, d, dv, part, agora);
            luzes(srv, d, dv, e, agora);
            AmV4Participa.passo(srv, d, dv, e, agora);
            AmV4Ritmo.passo(srv, d, e, part, agora);
        } catch (RuntimeException | LinkageError ex) {
            // Logs only when passos mod 400 is 0 or 1, so a failure repeating every step logs at
            // most twice per 400 steps.
            if (passos % 400 < 2) LOG.warn("[Amanhecer/v4] step failed", ex);
        }
    }

    // ── CANAL GENÉRICO: abre, conta os vivos, fecha e guarda o resumo do fecho. ──

    static List<ServerPlayer> plateia(List<ServerPlayer> part) {
        List<ServerPlayer> r = new ArrayList<>(part.size());
        for (ServerPlayer p : part)
            if (p.m_6084_() && !p.m_5833_()) r.add(p);
        return r;
    }

    static void janelas(MinecraftServer srv, AmanhecerDados d, AmV4Dados dv,
                        List<ServerPlayer> part, long agora) {
        // The audience list is built only once some window is due and enabled, and then shared by
        // every window in this step.
        List<ServerPlayer> plat = null; // só quando alguma janela está em curso
        for (Janela j : JANELAS.values()) {
            if (j.resolvida || agora < j.de) continue;
            if (!habilitada(j)) continue;
            if (plat == null) plat = plateia(part);
            if (!j.aberta) abrir(j, part, plat, agora);
            switch (j.verbo) {
                case "ataque" -> passoAtaque(srv, d, dv, j, part, agora);
                case "pulo" -> passoPulo(srv, d, dv, j, part, plat, agora);
                case "segura" -> passoSegura(srv, d, dv, j, part, plat, agora);
                case "solte" -> passoSolte(srv, d, dv, j, part, plat, agora);
                default -> {}
            }
        }
        // As resolvidas ficam 30 s para o estado ainda mostrar o fecho.
        JANELAS.values().removeIf(jn -> jn.resolvida && agora - jn.resolvidaMs > 30_000);
    }

    static void abrir(Janela j, List<ServerPlayer> part, List<ServerPlayer> plat, long agora) {
        j.aberta = true;
        // plateia is fixed here, once, and later closes use this number.
        j.plateia = plat.size();
        janelasAbertas++;
        JsonObject r = base("janela", j);
        r.addProperty("fase", "abre");
        r.addProperty("plateia", j.plateia);
        enviar(part, r);
        obs("janela_abre", j.id, j.de, j.ate, j.plateia);
    }

    static JsonObject base(String k, Janela j) {
        JsonObject r = new JsonObject();
        r.addProperty("k", k); r.addProperty("id", j.id); r.addProperty("verbo", j.verbo);
        r.addProperty("de", j.de); r.addProperty("ate", j.ate);
        if (j.impacto != j.ate) r.addProperty("impacto", j.impacto);
        return r;
    }

    // ── ATAQUE: apertos até fechar; o servidor conta e, no fecho, aplica o
    //    desfecho da janela. ──
    static void passoAtaque(MinecraftServer srv, AmanhecerDados d, AmV4Dados dv, Janela j,
                            List<ServerPlayer> part, long agora) {
        AmV4Config.Janelas cj = cfg().janelas;
        int n = j.part.size();
        // A count goes out only when it changed, at most once per contaIntervaloMs, and not later
        // than 250 ms past ate plus the grace.
        if (n != j.contaEnviada && agora - j.ultimaConta >= cj.contaIntervaloMs
            && agora <= j.ate + ms(cj.folgaSegundos) + 250) {
            j.contaEnviada = n; j.ultimaConta = agora;
            JsonObject r = new JsonObject();
            r.addProperty("k", "janela"); r.addProperty("fase", "conta");
            r.addProperty("id", j.id); r.addProperty("n", n);
            enviar(part, r);
        }
        // Fecho com UM PASSO de servidor de folga: apertos ainda a caminho
        // entram antes de o placar se declarar.
        if (AmV4Calc.fechou(j.ate, ms(cj.folgaSegundos), agora)) {
            // The first step that sees the window closed only records its step number. Resolution
            // waits for a later step, so presses still in flight get one more server tick to land.
            // For example, closed at passos 100, resolved at 101.
            if (j.fechandoPasso < 0) j.fechandoPasso = passos;
            else if (passos > j.fechandoPasso) resolverAtaque(srv, d, dv, j, part, agora);
        }
    }

    /** O fecho do ataque: o resumo sai UMA vez e o efeito aplica uma vez. */
    static void resolverAtaque(MinecraftServer srv, AmanhecerDados d, AmV4Dados dv, Janela j,
                               List<ServerPlayer> part, long agora) {
        // Guards against a second close, so the summary and side effects happen once.
        if (j.resolvida) return;
        j.resolvida = true; j.resolvidaMs = agora;
        janelasResolvidas++;
        int n = j.part.size();
        JsonObject r = new JsonObject();
        r.addProperty("k", "janela"); r.addProperty("fase", "fim");
        r.addProperty("id", j.id); r.addProperty("n", n);
        r.addProperty("plateia", j.plateia);
        // n is compared with the audience at opening, not with who is present at close.
        r.addProperty("frac", AmV4Calc.pct(n, Math.max(1, j.plateia)));
        int entalhe = -1;
        switch (j.id) {
            // corrente1, corrente2 and meianoite set victory bits 1, 2 and 3. Bit 4 comes from
            // luzes.
            case "corrente1" -> vitoria(dv, 1);
            case "corrente2" -> vitoria(dv, 2);
            case "meianoite" -> { vitoria(dv, 3); entalhe = 1; }
            case "elo" -> entalhe = 2;
            case "sombras_rachem1", "sombras_rachem2" -> { AmV4Sombras.rachou(dv, j.part); entalhe = 0; }
            case "maos_salva" -> {
                r.addProperty("lumes", Math.round(AmV4Maos.salva(srv, d, n)));
                entalhe = 3;
            }
            default -> {}
        }
        // Portador: cada participante ganha uma salva e, se houver, o entalhe da janela.
        if (peca("portador")) for (UUID u : j.part) {
            AmV4Dados.Pessoal pv = dv.de(u);
            pv.salvas++;
            // entalhe 0..3 maps to mask bits 1, 2, 4, 8, and -1 adds no bit.
            if (entalhe >= 0) pv.entalhes |= 1 << entalhe;
        }
        dv.m_77762_();
        j.fim = r;
        enviar(part, r);
        obs("janela_fim", j.id, n, j.plateia);
    }

    // ── PULO: no impacto, quem pulou desviou; o resumo sai na hora. ──
    static void passoPulo(MinecraftServer srv, AmanhecerDados d, AmV4Dados dv, Janela j,
                          List<ServerPlayer> part, List<ServerPlayer> plat, long agora) {
        // A jump window does nothing before impact and resolves on the first step at or after it,
        // whoever has pressed.
        if (agora < j.impacto) return;
        j.resolvida = true; j.resolvidaMs = agora;
        janelasResolvidas++;
        // Janelas das mãos: os alvos vêm de AmV4Maos, e quem não pulou leva o sopro.
        boolean zaga = j.id.startsWith("maos_");
        // For mãos windows only AmV4Maos targets are judged. plateia in the summary is that target
        // count, not the full audience.
        List<ServerPlayer> alvos = zaga ? AmV4Maos.alvos(plat) : plat;
        int desviaram = 0;
        for (ServerPlayer p : alvos) {
            boolean pulou = j.part.contains(p.m_20148_());
            JsonObject r = new JsonObject();
            r.addProperty("k", "pulo"); r.addProperty("id", j.id);
            r.addProperty("ok", pulou);
            enviarA(p, r);
            if (pulou) {
                desviaram++;
                if (peca("portador")) dv.de(p.m_20148_()).esquivas++;
            } else if (zaga)
                AmV4Maos.sopro(srv, d, p, agora);
        }
        dv.m_77762_();
        JsonObject fim = new JsonObject();
        fim.addProperty("k", "janela"); fim.addProperty("fase", "fim");
        fim.addProperty("id", j.id); fim.addProperty("n", desviaram);
        fim.addProperty("plateia", alvos.size());
        j.fim = fim;
        enviar(part, fim);
        obs("pulo_fim", j.id, desviaram, alvos.size());
    }

    // ── SEGURA: amostra a % que segura; no fecho mede a média, conta as
    //    chamas acesas e marca os participantes. ──
    static void passoSegura(MinecraftServer srv, AmanhecerDados d, AmV4Dados dv, Janela j,
                            List<ServerPlayer> part, List<ServerPlayer> plat, long agora) {
        AmV4Config.Choque k = cfg().choque;
        // Sampling runs until 100 ms past ate. The first step after that resolves the window, so
        // resolution is always later than the last sample.
        if (agora <= j.ate + 100) {
            if (agora - j.ultimaAmostra < k.intervaloMs) return;
            // The first sample credits nothing, and gaps are capped at 2 s. Samples at 10 000 and
            // 13 500 ms credit 2000 ms, not 3500.
            long dt = j.ultimaAmostra == 0 ? 0 : Math.min(2000, agora - j.ultimaAmostra);
            j.ultimaAmostra = agora;
            int n = 0;
            for (ServerPlayer p : plat) {
                if (!segurando(p, agora)) continue;
                n++;
                if (dt > 0) j.seguradoMs.merge(p.m_20148_(), dt, Long::sum);
            }
            j.segurando = n;
            j.pct = AmV4Calc.pct(n, plat.size());
            double tb = (agora - j.base) / 1000.0;
            // No "choque" só conta para a média a banda configurada; as demais contam sempre.
            if (!"choque".equals(j.id) || (tb >= k.mediaDe && tb <= k.mediaAte)) {
                j.somaMedia += j.pct;
                j.amostrasMedia++;
            }
            amostras++;
            JsonObject r = new JsonObject();
            r.addProperty("k", "pct"); r.addProperty("id", j.id);
            // Rounds to three decimals, so 0.66666 becomes 0.667.
            r.addProperty("p", Math.round(j.pct * 1000) / 1000.0);
            r.addProperty("n", n); r.addProperty("de", plat.size());
            r.addProperty("em", agora);
            if ("chama".equals(j.id)) r.addProperty("acesas", acesas(j));
            AmV4Ritmo.anexarChoque(r, j.id, plat, agora);
            enviar(part, r);
            pacotesPct++;
            return;
        }
        // Fecho: média e chamas. O resumo sai uma vez.
        j.resolvida = true; j.resolvidaMs = agora;
        janelasResolvidas++;
        JsonObject r = new JsonObject();
        r.addProperty("k", "janela"); r.addProperty("fase", "fim");
        r.addProperty("id", j.id);
        double med = j.media();
        r.addProperty("media", Double.isNaN(med) ? 0 : Math.round(med * 1000) / 1000.0);
        int acesas = acesas(j);
        r.addProperty("acesas", acesas);
        r.addProperty("plateia", plat.size());
        // Quem segurou o mínimo entra como participante.
        for (Map.Entry<UUID, Long> sm : j.seguradoMs.entrySet())
            if (sm.getValue() >= ms(k.chamaMinimaSegundos)) j.part.add(sm.getKey());
        if ("chama".equals(j.id)) dv.chamas = acesas;
        if ("choque".equals(j.id) && !Double.isNaN(med)) dv.nivelSegurou = med;
        if ("acendam".equals(j.id) && peca("portador"))
            for (UUID u : j.part) dv.de(u).acendeu = true;
        dv.m_77762_();
        j.fim = r;
        enviar(part, r);
        obs("segura_fim", j.id, med, acesas);
    }

    /** Chamas acesas = quem segurou ao menos o mínimo configurado. */
    static int acesas(Janela j) {
        int n = 0; long min = ms(cfg().choque.chamaMinimaSegundos);
        for (long m : j.seguradoMs.values()) if (m >= min) n++;
        return n;
    }

    /** Está "segurando"? Três fontes, na ordem:
     *  1) ritmo recente (AmV4Ritmo);
     *  2) tecla ligada via c2s, até a validade esgotar;
     *  3) Ki carregando (opcional). */
    static boolean segurando(ServerPlayer p, long agora) {
        if (AmV4Ritmo.recente(p, agora)) return true;
        long[] r = SEGURA.get(p.m_20148_());
        long validade = ms(cfg().choque.validadeSegundos);
        // While a key state is within its validity it wins, even when it is 0. Once the validity
        // runs out, the check falls back to Ki charging.
        if (r != null && agora - r[2] <= validade) return r[0] == 1;
        return cfg().choque.contaCarregandoKi && AmV4Ponte.carregando(p);
    }

    /** Nível da noite: da média do choque da mesma base e da fração que soltou. */
    static void decidirNivel(MinecraftServer srv, AmV4Dados dv, Janela j, long agora) {
        // Math.max(1, …) keeps the denominator at least 1 when nobody was present at opening.
        double soltouFrac = AmV4Calc.pct(j.soltou.size(), Math.max(1, j.plateia));
        double segurou = Double.NaN;
        for (Janela c : JANELAS.values())
            if ("choque".equals(c.id) && c.base == j.base) segurou = c.media();
        // Sem média do choque: a última gravada, ou 0.5.
        if (Double.isNaN(segurou))
            segurou = dv.nivelSegurou > 0 ? dv.nivelSegurou : 0.5;
        AmV4Config.Choque k = cfg().choque;
        dv.nivel = AmV4Calc.nivel(segurou, soltouFrac, k.nivelA, k.nivelB);
        dv.nivelMs = agora; dv.nivelSegurou = segurou; dv.nivelSoltou = soltouFrac;
        dv.m_77762_();
        // Saves right away so a decided level survives a stop before the next regular save.
        AmV4Dados.salvarJa(srv); // gravar já
        LOG.info("[Amanhecer/v4] level {} (held {}, released {} of {})", dv.nivel,
            String.format(Locale.ROOT, "%.2f", segurou), j.soltou.size(), j.plateia);
    }

    // ── SOLTE: fecho = nível da noite; o resumo diz o nível decidido. ──
    static void passoSolte(MinecraftServer srv, AmanhecerDados d, AmV4Dados dv, Janela j,
                           List<ServerPlayer> part, List<ServerPlayer> plat, long agora) {
        // O nível pode ser decidido antes do fecho, `nivelFolgaSegundos` depois do fim da janela.
        double nf = cfg().janelas.nivelFolgaSegundos;
        // A nivel of 0 means not decided yet. A negative nivelFolgaSegundos turns off the early
        // decision, and an early decision uses only the releases received so far.
        if (dv.nivel == 0 && nf >= 0 && AmV4Calc.fechou(j.ate, ms(nf), agora))
            decidirNivel(srv, dv, j, agora);
        if (!AmV4Calc.fechou(j.ate, ms(cfg().janelas.folgaSegundos), agora)) return;
        // Mesmo passo de folga do ataque antes de fechar a conta de quem soltou.
        if (j.fechandoPasso < 0) { j.fechandoPasso = passos; return; }
        if (passos <= j.fechandoPasso) return;
        j.resolvida = true; j.resolvidaMs = agora;
        janelasResolvidas++;
        if (peca("portador")) {
            for (UUID u : j.soltou.keySet()) dv.de(u).soltou = true;
            for (UUID u : j.perfeitos) dv.de(u).perfeito = true;
        }
        // Decides at close only if no early decision already set the level, so the level is
        // computed at most once per night.
        if (dv.nivel == 0) decidirNivel(srv, dv, j, agora);
        JsonObject r = new JsonObject();
        r.addProperty("k", "nivel");
        r.addProperty("n", dv.nivel); r.addProperty("em", dv.nivelMs);
        r.addProperty("segurou", Math.round(dv.nivelSegurou * 1000) / 1000.0);
        r.addProperty("soltou", Math.round(dv.nivelSoltou * 1000) / 1000.0);
        r.addProperty("perfeitos", j.perfeitos.size());
        j.fim = r;
        enviar(part, r);
        AmV4Ponte.sincronizarJa(srv);
        obs("nivel", dv.nivel, j.soltou.size(), j.perfeitos.size());
    }

    // ── VITÓRIAS / LUZES: bits persistidos, um por ato; o bit 4 é o do rei puxado na fúria. ──
    static void vitoria(AmV4Dados dv, int bit) {
        // Each bit is set once. Repeated calls for a set bit do not mark the data dirty or notify
        // the observer.
        if (!peca("luzes") || (dv.vitorias & (1 << bit)) != 0) return;
        dv.vitorias |= 1 << bit;
        dv.m_77762_();
        obs("vitoria", bit, dv.vitorias);
    }
    static void luzes(MinecraftServer srv, AmanhecerDados d, AmV4Dados dv,
                      AmanhecerServico.Etapa e, long agora) {
        // 16 is bit 4 (1 << 4), the fury pull. Once it is set, the fury check stops running.
        if (e != AmanhecerServico.Etapa.FURIA || (dv.vitorias & 16) != 0) return;
        double dur = furiaDur();
        double t = (agora - d.etapaInicioMs) / 1000.0;
        // Fúria longa (>= 119 s) usa reiPuxadoEm; mais curta, reiPuxadoSemPonte.
        double em = dur >= 119 ? cfg().luzes.reiPuxadoEm : cfg().luzes.reiPuxadoSemPonte;
        if (t >= em) vitoria(dv, 4);
    }

    // ── Contagem externa de salvas e esquivas do portador. ──
    public static void contarSalvaPd(UUID u) {
        try {
            if (!peca("portador")) return;
            AmV4Dados dv = dados(); if (dv == null) return;
            dv.de(u).salvas++; dv.m_77762_();
        } catch (RuntimeException | LinkageError ignorado) {}
    }
    public static void contarEsquivaPd(UUID u) {
        try {
            if (!peca("portador")) return;
            AmV4Dados dv = dados(); if (dv == null) return;
            dv.de(u).esquivas++; dv.m_77762_();
        } catch (RuntimeException | LinkageError ignorado) {}
    }

    // ── C2S: mensagens de tipo >= 3 (v4) são nossas. ──
    /** Retorna se a mensagem é do v4 (consumida), mesmo quando recusada. */
    public static boolean recebido(ServerPlayer p, AmanhecerC2S m) {
        // Types below 3 return false so the caller keeps handling them. Every type 3 or higher is
        // reported as consumed, even when refused, disabled or failing.
        if (m == null || m.tipo() < 3) return false;
        try {
            if (p == null || !ligado()) return true;
            // The rate is counted before dispatch, so refused and unknown types also use up the
            // budget.
            if (!taxa(p)) { recusados++; return true; }
            long agora = AmanhecerServico.agora();
            switch (m.tipo()) {
                case 3 -> apertar(p, m.bloco(), m.blocoMs(), agora, "ataque");
                case 4 -> apertar(p, m.bloco(), m.blocoMs(), agora, "pulo");
                case 5 -> segura(p, "1".equals(m.bloco()), m.blocoMs(), agora);
                case 6 -> soltar(p, m.blocoMs(), agora);
                case 7 -> AmV4Convocacao.pronto(p, m.bloco(), m.blocoMs(), agora);
                case 8 -> AmV4Ritmo.receber(p, m.bloco(), m.blocoMs(), agora);
                default -> {}
            }
        } catch (RuntimeException | LinkageError ex) {
            LOG.debug("[Amanhecer/v4] message {} failed: {}", m.tipo(), ex.toString());
        }
        return true;
    }

    // limite de mensagens por jogador (uuid → [início da janela de 10 s, contagem])
    static final Map<UUID, long[]> TAXA = new HashMap<>();
    static boolean taxa(ServerPlayer p) {
        long agora = System.currentTimeMillis();
        long[] t = TAXA.computeIfAbsent(p.m_20148_(), u -> new long[]{agora, 0});
        // The window restarts once more than 10 s have passed since its start. The count is
        // incremented before comparing, so with taxaPor10s 20 the 21st message in a window is
        // refused. This uses wall-clock time, not AmanhecerServico.agora.
        if (agora - t[0] > 10_000) { t[0] = agora; t[1] = 0; }
        return ++t[1] <= cfg().taxaPor10s;
    }

    /** Só quem está vivo, não é espectador e participa do lugar conta. */
    static boolean daPlateia(ServerPlayer p) {
        return p.m_6084_() && !p.m_5833_() && AmanhecerLugares.participa(p);
    }

    static Janela janelaDo(String id, String verbo, long carimbo) {
        if (id == null) return null;
        AmV4Config.Janelas k = cfg().janelas;
        Janela melhor = null;
        for (Janela j : JANELAS.values()) {
            if (j.resolvida || !j.id.equals(id) || !j.verbo.equals(verbo)) continue;
            // O carimbo tem de cair na janela, com as tolerâncias.
            if (carimbo < j.de - k.tolAntesMs || carimbo > j.ate + k.tolDepoisMs) continue;
            // When several unresolved windows with the same id and verb accept the stamp, the one
            // with the latest start wins.
            if (melhor == null || j.de > melhor.de) melhor = j; // a mais recente
        }
        return melhor;
    }

    /** Aperto chegou. Retorna se contou. A janela é achada pelo CARIMBO. */
    public static boolean apertar(ServerPlayer p, String id, long carimbo, long agora, String verbo) {
        Janela j = janelaDo(id, verbo, carimbo);
        AmV4Config.Janelas k = cfg().janelas;
        if (j == null || !habilitada(j)) { recusados++; return false; }
        if (!AmV4Calc.aperto(j.de, j.ate, carimbo, agora, k.tolAntesMs, k.tolDepoisMs, k.latMaxMs)) {
            recusados++;
            obs("recusa", j.id, p.m_20148_(), carimbo);
            return false;
        }
        // Pulo que chega depois do impacto (+60 ms) não conta.
        if ("pulo".equals(verbo) && agora > j.impacto + 60) { recusados++; return false; }
        if (!daPlateia(p)) { recusados++; return false; }
        // A repeated press from the same player returns false but is not counted as refused.
        if (!j.part.add(p.m_20148_())) return false;
        if ("pulo".equals(verbo)) esquivas++; else apertos++;
        obs("aperto", j.id, p.m_20148_(), carimbo);
        return true;
    }

    // tecla ligada por jogador (uuid → [on?1:0, carimbo, recebido em])
    static final Map<UUID, long[]> SEGURA = new HashMap<>();
    public static void segura(ServerPlayer p, boolean on, long carimbo, long agora) {
        // Carimbo do futuro ou atrasado demais: ignora.
        if (carimbo > agora + 250 || agora - carimbo > cfg().janelas.latMaxMs) {
            recusados++;
            return;
        }
        long[] atual = SEGURA.get(p.m_20148_());
        // Only an older stamp is dropped. An equal stamp overwrites the stored state.
        if (atual != null && carimbo < atual[1]) return; // fora de ordem
        SEGURA.put(p.m_20148_(), new long[]{on ? 1 : 0, carimbo, agora});
        // Releasing the key also tries the solte path. It counts only if the stamp falls inside an
        // open solte window.
        if (!on) soltar(p, carimbo, agora); // largar a tecla também conta como solte
    }

    /** Solte chegou: registra na janela "solte" do carimbo e marca o perfeito.
     *  Retorna se contou. */
    public static boolean soltar(ServerPlayer p, long carimbo, long agora) {
        AmV4Config.Janelas k = cfg().janelas;
        Janela j = null;
        for (Janela x : JANELAS.values()) {
            if (x.resolvida || !"solte".equals(x.verbo)) continue;
            // Idem apertar: o carimbo tem de cair na janela.
            if (carimbo < x.de - k.tolAntesMs || carimbo > x.ate + k.tolDepoisMs) continue;
            if (j == null || x.de > j.de) j = x;
        }
        if (j == null || !habilitada(j)) return false;
        if (!AmV4Calc.aperto(j.de, j.ate, carimbo, agora, k.tolAntesMs, k.tolDepoisMs, k.latMaxMs) || !daPlateia(p)) {
            recusados++; return false;
        }
        // Only the first release per player is kept. Its stamp stays, and later releases return
        // false without counting as refused.
        if (j.soltou.putIfAbsent(p.m_20148_(), carimbo) != null) return false;
        // A negative perfDe means the window has no perfect band.
        if (j.perfDe >= 0 && AmV4Calc.perfeito(carimbo, j.perfDe, j.perfAte, cfg().choque.perfeitoTolMs))
            j.perfeitos.add(p.m_20148_());
        soltos++;
        JsonObject r = new JsonObject();
        r.addProperty("k", "solte"); r.addProperty("id", j.id);
        r.addProperty("perfeito", j.perfeitos.contains(p.m_20148_()));
        enviarA(p, r);
        obs("soltou", j.id, p.m_20148_(), carimbo, j.perfeitos.contains(p.m_20148_()));
        return true;
    }

    // ── saída: pacote S2C tipo 7 ──
    static void enviar(List<ServerPlayer> ps, JsonObject o) {
        // An empty or null list sends nothing.
        if (ps == null || ps.isEmpty()) return;
        AmV4Ponte.enviarLista(ps, new AmanhecerS2C(7, o.toString()));
    }
    static void enviarA(ServerPlayer p, JsonObject o) {
        // Send failures to a single player are swallowed, so one client cannot break the loop of a
        // resolution.
        try { NetworkHandler.sendToPlayer(new AmanhecerS2C(7, o.toString()), p);
        } catch (RuntimeException ignorado) {}
    }

    /** Monta o bloco "v4" do snapshot: peças, janelas recentes, nível, luzes,
     *  chamas e o estado das demais partes do v4. */
    public static void estado(JsonObject o, AmanhecerDados d, long agora) {
        try {
            // Reserve state is written before the engine check, so it appears even with v4 off.
            AmV4SombrasReserva.estado(o); // entra mesmo com o motor OFF
            if (!ligado()) return;
            MinecraftServer srv = servidor(); if (srv == null) return;
            AmV4Dados dv = AmV4Dados.de(srv);
            JsonObject x = new JsonObject(); x.addProperty("v", 4);
            JsonObject pc = new JsonObject();
            for (String p : new String[]{"convocacao","janelas","choque","maos","sombras","luzes","portador","puxao"})
                pc.addProperty(p, peca(p));
            AmV4Noite.estado(x);
            AmV4Participa.estado(x, pc);
            AmV4Bolha.estado(x, pc);
            x.add("pecas", pc);
            JsonObject px = new JsonObject();
            px.addProperty("janela", cfg().puxao.janela);
            px.addProperty("reduzido", cfg().puxao.reduzido);
            x.add("puxao", px);
            x.addProperty("furia", furiaDur());
            JsonObject conv = AmV4Convocacao.estado(dv, d);
            if (conv != null) x.add("conv", conv);
            JsonArray js = new JsonArray();
            Janela pct = null;
            for (Janela j : JANELAS.values()) {
                // Shows windows resolved at most 10 s ago, plus unresolved ones opening within the
                // next 30 s.
                if (j.resolvida && agora - j.resolvidaMs > 10_000) continue;
                if (agora < j.de - 30_000) continue; // só as que abrem em até 30 s
                JsonObject a = new JsonObject();
                a.addProperty("id", j.id); a.addProperty("verbo", j.verbo);
                a.addProperty("de", j.de); a.addProperty("ate", j.ate);
                if (j.impacto != j.ate) a.addProperty("impacto", j.impacto);
                a.addProperty("n", "segura".equals(j.verbo) ? j.segurando
                    : "solte".equals(j.verbo) ? j.soltou.size() : j.part.size());
                a.addProperty("plateia", j.plateia);
                a.addProperty("fim", j.resolvida);
                js.add(a);
                // If several holds are open, the last one in insertion order is reported.
                if ("segura".equals(j.verbo) && j.aberta && !j.resolvida) pct = j;
            }
            if (!js.isEmpty()) x.add("janelas", js);
            if (pct != null) {
                JsonObject p = new JsonObject();
                p.addProperty("id", pct.id);
                p.addProperty("p", Math.round(pct.pct * 1000) / 1000.0);
                p.addProperty("n", pct.segurando); p.addProperty("em", pct.ultimaAmostra);
                x.add("pct", p);
            }
            if (dv.nivel > 0) {
                JsonObject n = new JsonObject();
                n.addProperty("n", dv.nivel); n.addProperty("em", dv.nivelMs);
                x.add("nivel", n);
            }
            JsonObject so = AmV4Sombras.estado(dv);
            if (so != null) x.add("sombras", so);
            JsonObject ma = AmV4Maos.estado(dv);
            if (ma != null) x.add("maos", ma);
            AmV4MaosComandos.estado(x);
            JsonObject lz = new JsonObject();
            lz.addProperty("mascara", dv.vitorias);
            lz.addProperty("n", AmV4Calc.vitorias(dv.vitorias));
            x.add("luzes", lz);
            AmV4SombrasReserva.visual(x);
            if (dv.chamas > 0) x.addProperty("chamas", dv.chamas);
            AmV4Dragao.estado(x);
            AmV4Ritmo.estado(x);
            AmV4Abobora.estado(x);
            o.add("v4", x);
        } catch (RuntimeException | LinkageError ex) {
            LOG.debug("[Amanhecer/v4] state field failed: {}", ex.toString());
        }
    }

    /** A nota pessoal do jogador no snapshot: salvas, esquivas, perfeito,
     *  entalhes e o nível da noite. */
    public static void pessoal(JsonObject o, ServerPlayer p, long agora) {
        try {
            if (!ligado() || !peca("portador")) return;
            AmV4Dados dv = dados(); if (dv == null) return;
            AmV4Dados.Pessoal x = dv.pessoal.get(p.m_20148_());
            JsonObject j = new JsonObject();
            j.addProperty("salvas", x == null ? 0 : x.salvas);
            j.addProperty("esquivas", x == null ? 0 : x.esquivas);
            j.addProperty("perfeito", x != null && x.perfeito);
            j.addProperty("entalhes", x == null ? 0 : x.entalhes);
            j.addProperty("nivel", dv.nivel);
            o.add("v4", j);
        } catch (RuntimeException | LinkageError ignorado) {}
    }

    // ── CONTADORES (status / simulador) ──
    public static long passos, janelasAbertas, janelasResolvidas,
        apertos, esquivas, recusados, soltos, amostras, pacotesPct;

    // ── LIFECYCLE ──
    public static void limpar() { limparMemoria(); AmV4Convocacao.limpar(true); pacotesPct = amostras = soltos = recusados = esquivas = apertos = janelasResolvidas = janelasAbertas = passos = 0;
        AmV4Ritmo.zerarContadores(); } // fim de show
    static void limparMemoria() {
        JANELAS.clear(); NASCIDAS.clear(); chaveBloco = "";
        SEGURA.clear(); TAXA.clear();
        AmV4Ritmo.limpar(); AmV4Convocacao.limpar(false); AmV4Sombras.limpar();
        AmV4Maos.limpar();
    }

    public static String status() {
        if (!ligado()) return "v4 OFF (v3)";
        MinecraftServer srv = servidor();
        AmV4Dados dv = srv == null ? null : AmV4Dados.de(srv);
        StringBuilder sb = new StringBuilder("v4: ");
        for (String p : new String[]{"convocacao","janelas","choque","maos","sombras","luzes","portador"})
            sb.append(p).append(peca(p) ? '+' : '-').append(' ');
        sb.append(String.format(Locale.ROOT,
            "| fury %.1f s | windows %d open / %d resolved, presses %d, dodges %d, releases %d, refused %d | %% samples %d",
            furiaDur(), janelasAbertas, janelasResolvidas, apertos, esquivas, soltos, recusados, amostras));
        if (dv != null) sb.append(String.format(Locale.ROOT,
            " | level %d | lights %s (%d) | flames %d",
            dv.nivel, Integer.toBinaryString(dv.vitorias), AmV4Calc.vitorias(dv.vitorias), dv.chamas));
        sb.append('\n').append(AmV4Convocacao.status(dv));
        sb.append('\n').append(AmV4Sombras.status(dv))
          .append(" | ").append(AmV4Maos.status(dv));
        sb.append('\n').append(AmV4SombrasReserva.status());
        sb.append('\n').append(AmV4Dragao.status());
        sb.append('\n').append(AmV4Participa.status());
        sb.append('\n').append(AmV4Bolha.status());
        sb.append('\n').append(AmV4MaosComandos.status());
        sb.append('\n').append(AmV4Ritmo.status());
        sb.append('\n').append(AmV4Abobora.status());
        sb.append('\n').append(AmV4Noite.status());
        return sb.toString();
    }
}
