/*
 * Pays out a closed rift once. It builds participant records from the rift's parts and asks the
 * cycle core for scores and fragment shares. Then, for each participant with a positive score and
 * a UUID key, it limits fragments to the weekly ceiling, updates account counters, queues the
 * credit, adds merit, and either applies or defers glory, divine merit and contract progress,
 * depending on whether the player was found. Queued credits use a stable key and leave the queue
 * only when tentarPagar gets an "ok" reply. Glory and divine merit are called through cached
 * reflected methods, each turned off for good by its first missing class or method.
 */
package com.dragonminez.champions.mundo.patrulha;

import com.dragonminez.champions.mundo.MundoArquivos;
import com.dragonminez.champions.mundo.MundoServico;
import com.dragonminez.champions.mundo.nucleo.FendaCiclo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Recompensas das FENDAS: fragmentos, glória, mérito divino, títulos, chave temporal. Roda uma vez
 * por fenda e reparte relevância. Todo crédito de fragmentos tem chave estável de 1 uso e passa
 * pela fila de PENDENTES da conta. Glória e mérito divino vão por reflexão e, sem o módulo,
 * desistem para sempre (avisam 1×).
 */
final class PatrulhaPagamentos {

    /**
     * Looked up on first use and reused by every later call.
     */
    private static java.lang.reflect.Method gloriaM, divinoM;
    /**
     * Set when a class or method lookup fails; nothing resets them, so gloria or divino return at
     * once for the rest of the run.
     */
    private static boolean gloriaAusente, divinoAusente;

    private PatrulhaPagamentos() {
    }

    /** Paga uma fenda encerrada. Roda 1×. */
    static void pagarFenda(MinecraftServer servidor, PatrulhaFenda fenda) {
        // The flag is set before any other payout work, so a repeated call returns here even if a
        // later step threw.
        if (fenda.pago) {
            return;
        }
        fenda.pago = true;
        PatrulhaDiretor.marcar();
        PatrulhaConfig config = PatrulhaConfig.get();
        var nucleo = PatrulhaDiretor.ciclo();
        FendaCiclo.Fenda fc = fenda.ciclo();
        // Copies the echo state onto the cycle record before recompensa receives it.
        if (fenda.ehEco()) {
            fc.eco = true;
        }

        List<FendaCiclo.Participante> ps = new ArrayList<>();
        // Fragments each account already earned this week, keyed like partes, handed to the core's
        // reward computation.
        Map<String, Integer> ja = new HashMap<>();
        for (var entrada : fenda.partes.entrySet()) {
            PatrulhaFenda.Parte p = entrada.getValue();
            ps.add(new FendaCiclo.Participante(entrada.getKey(), p.objetivos, p.dano, p.suporte, p.ativoMs, p.patrulha));
            // A key that is not a UUID still goes into ps and is scored, but gets no entry in ja
            // and is skipped in the payout loop.
            try {
                ja.put(entrada.getKey(), PatrulhaContas.conta(UUID.fromString(entrada.getKey())).fragSemana);
            } catch (IllegalArgumentException ignorado) { // chave que não é UUID: sem conta
            }
        }
        // Measures from opening when abertaEm is positive, otherwise from creation; for example,
        // opened at 1000 ms and paid at 61000 ms gives 60000 ms.
        long duracao = System.currentTimeMillis() - (fenda.abertaEm > 0 ? fenda.abertaEm : fenda.criadoEm);
        Map<String, Double> pontos = nucleo.pontuar(ps, duracao);
        Map<String, Integer> frag = nucleo.recompensa(fc, ps, ja, duracao);
        // The top score sets rel = score / melhor below, so the best scorer gets 1.0; if nobody
        // scored, it stays 0 and rel becomes 0.
        double melhor = 0.0;
        for (double p : pontos.values()) {
            melhor = Math.max(melhor, p);
        }

        // Bônus de coleta do planeta da fenda: vale até o instante guardado.
        Long bonusAte = fenda.planeta.isBlank() ? null : PatrulhaDiretor.BONUS_COLETA.get(fenda.planeta);
        // The bonus holds only while the stored deadline is still in the future; a blank planet or
        // no entry leaves it off.
        boolean bonus = bonusAte != null && bonusAte > System.currentTimeMillis();

        com.google.gson.JsonObject aud = new com.google.gson.JsonObject();
        aud.addProperty("id", fenda.id);
        aud.addProperty("vitoria", fenda.vitoria);
        aud.addProperty("eco", fenda.ehEco());
        aud.addProperty("bonusColeta", bonus);
        // A rift flagged hot only counts when the hot-spot feature is switched on in config.
        boolean quente = fenda.quente && config.pontosQuentes.ligado;
        aud.addProperty("pontoQuente", quente);
        if (fenda.origem != null && !fenda.origem.isBlank()) {
            aud.addProperty("origem", fenda.origem);
        }
        com.google.gson.JsonObject porConta = new com.google.gson.JsonObject();
        // One generator per payout, drawn from only for the temporal key.
        java.util.Random rnd = new java.util.Random();

        for (var entrada : pontos.entrySet()) {
            double score = entrada.getValue();
            if (score <= 0) {
                continue; // sem pontuação: nada
            }
            UUID u;
            try {
                u = UUID.fromString(entrada.getKey());
            } catch (IllegalArgumentException ex) {
                // Non-UUID keys are skipped, matching the account lookup above.
                continue;
            }
            PatrulhaFenda.Parte parte = fenda.partes.get(entrada.getKey());
            // A null jogador here decides further down between applying rewards now and deferring
            // them.
            ServerPlayer jogador = servidor.m_6846_().m_11259_(u);
            PatrulhaContas.Conta conta = PatrulhaContas.conta(u);
            // Refreshes the stored display name only when the part has a non-blank name.
            if (parte != null && !parte.nome.isBlank()) {
                conta.nome = parte.nome;
            }

            // Fragmentos: parte justa (do núcleo) +bônus de coleta, tudo grudado no teto semanal.
            int v = frag.getOrDefault(entrada.getKey(), 0);
            if (bonus && v > 0) {
                // Example: 40 fragments with bonusColetaPct 25 become round(40*1.25) = 50, then
                // limited to what is left of tetoSemanal; if the week is already over the ceiling,
                // the min goes negative and the max below clamps it to 0.
                v = Math.min(Math.round(v * (1f + config.recompensas.bonusColetaPct / 100f)), config.recompensas.tetoSemanal - conta.fragSemana);
            }
            v = Math.max(0, v);
            // Ponto Quente empilha com a patente do jogador
            // no MESMO teto semanal.
            int pctQuente = quente ? config.pontosQuentes.fragmentosPct : 0;
            // The patent comes from current merit, not from the stored patente field.
            int pctPatente = config.vantagem(PatrulhaContas.patentePorMerito(conta.merito)).fragmentosPct;
            if (v > 0 && (pctQuente > 0 || pctPatente > 0)) {
                // comBonus multiplies the percentages and limits the result to max(v, remaining);
                // the outer min then limits it to the remaining amount alone. Example: v 50,
                // tetoSemanal 300, fragSemana 280, 20% hot and 10% patent gives min(66, max(50,
                // 20)) = 50, which the outer min cuts to 20.
                v = Math.max(0, Math.min(PatrulhaPontosQuentes.comBonus(
                        v, config.recompensas.tetoSemanal, conta.fragSemana, pctQuente, pctPatente),
                        config.recompensas.tetoSemanal - conta.fragSemana));
            }

            double rel = melhor > 0 ? score / melhor : 0.0;
            // Every paid participant counts one rift; victories leave echoes out, and echoes are
            // counted separately whatever the outcome.
            conta.fendas++;
            if (fenda.vitoria && !fenda.ehEco()) {
                conta.vitorias++;
            }
            if (fenda.ehEco()) {
                conta.ecos++;
            }

            // Counters rise before the credit is queued, so the weekly ceiling already includes
            // this payout while the credit is still pending.
            if (v > 0) {
                conta.fragSemana += v;
                conta.fragTotal += v;
                // The key is built from the rift id and the account, so the same rift and player
                // always produce the same key.
                creditar(servidor, u, v, chave("mundo_pat_", fenda.id, u),
                        fenda.ehEco() ? "mundo.patrulha.motivo.eco" : "mundo.patrulha.motivo.fenda");
            }
            // Mérito: com prontidão 3 ou mais, ganha o bônus de prontidão.
            int merito = (int) Math.round(v * config.recompensas.meritoFator
                    * (PatrulhaContratos.prontidao(conta) >= 3 ? 1.0 + config.recompensas.prontidaoBonus : 1.0));
            // Example: v 20, meritoFator 2.0, prontidão 3 and prontidaoBonus 0.5 give
            // round(20*2*1.5) = 60; with v 0 the merit is 0 and merito is not called.
            if (merito > 0) {
                merito(servidor, u, jogador, merito);
            }
            // The base is gloriaMaior for a non-echo victory of class "maior", gloriaMenor for any
            // other non-echo victory, and gloriaEco for echoes and defeats; it is then scaled by
            // rel and the hot multiplier. Example: gloriaMaior 100, rel 0.5 and gloriaPct 20 give
            // round(100*0.5*1.2) = 60.
            int gl = (int) Math.round((!fenda.ehEco() && fenda.vitoria
                    ? "maior".equals(fenda.classe) ? config.recompensas.gloriaMaior
                    : config.recompensas.gloriaMenor
                    : config.recompensas.gloriaEco) * rel
                    // Ponto Quente aumenta a Glória da localidade (multiplicador separado).
                    * (quente ? (1.0 + Math.max(0, config.pontosQuentes.gloriaPct) / 100.0) : 1.0));

            // Glória, mérito divino e progresso de contratos: com o jogador offline, ficam ADIADOS
            // na conta até o login.
            List<PatrulhaContas.Adiado> resto = new ArrayList<>();
            if (gl > 0) {
                resto.add(new PatrulhaContas.Adiado("gloria", "fenda", gl));
            }
            // The boss share goes only to a part marked chefe in a non-echo victory, scaled by
            // rel.
            if (fenda.vitoria && !fenda.ehEco() && parte != null && parte.chefe) {
                resto.add(new PatrulhaContas.Adiado("divino", "chefe",
                        (int) Math.round(config.recompensas.divinoChefe * rel)));
            }
            // Support grows linearly up to 20 points and stays at the full divinoSuporte after
            // that; 10 support gives half.
            if (parte != null && parte.suporte > 0) {
                resto.add(new PatrulhaContas.Adiado("divino", "suporte",
                        (int) Math.round(config.recompensas.divinoSuporte * Math.min(1.0, parte.suporte / 20.0))));
            }
            // Repair is full from 3 focos and halved outside echoes; for example, 1 foco in a
            // normal rift gives divinoReparo/3*0.5.
            if (parte != null && parte.focos > 0) {
                resto.add(new PatrulhaContas.Adiado("divino", "reparo",
                        (int) Math.round(config.recompensas.divinoReparo * Math.min(1.0, parte.focos / 3.0)
                                * (fenda.ehEco() ? 1.0 : 0.5))));
            }

            // Progresso dos contratos.
            if (fenda.vitoria && !fenda.ehEco()) {
                // "conter" counts non-echo victories of any class.
                resto.add(new PatrulhaContas.Adiado("contrato", "conter", 1));
            }
            if (fenda.vitoria && "maior".equals(fenda.classe)) {
                resto.add(new PatrulhaContas.Adiado("contrato", "maior", 1));
            }
            // Same condition as above, but this report goes straight to the Realidades API; it is
            // never deferred and runs even when jogador is null.
            if (fenda.vitoria && "maior".equals(fenda.classe)) {
                try {
                    // The id is "rl-pt-" plus the rift id; a missing module shows up as
                    // RuntimeException or LinkageError and is ignored.
                    com.dragonminez.champions.api.realidades.ChampionsRealidadesApi
                            .fonteExterna(u.toString(), "patrulha_maior", 1, "rl-pt-" + fenda.id);
                } catch (RuntimeException | LinkageError semRl) {
                    // sem Realidades: ignora
                }
            }
            // Needs both the participant's chefe flag and a rift that has a boss.
            if (fenda.vitoria && parte != null && parte.chefe && fenda.temChefe()) {
                resto.add(new PatrulhaContas.Adiado("contrato", "chefe", 1));
            }
            if (fenda.ehEco()) {
                resto.add(new PatrulhaContas.Adiado("contrato", "eco", 1));
            }
            if (jogador == null) {
                PatrulhaContas.adiar(u, resto); // offline: o 1º login quita
            } else {
                // Applied in the order queued; gloria and divino ignore amounts that rounded to 0.
                for (PatrulhaContas.Adiado ad : resto) {
                    aplicar(jogador, ad);
                }
            }

            // Chave temporal: só em vitória na Maior, com o jogador online, dentro do teto mensal
            // e por sorteio.
            if (jogador != null && fenda.vitoria && "maior".equals(fenda.classe)
                    && PatrulhaContas.chavesNoMes() < config.recompensas.chaveTetoMensal
                    && rnd.nextDouble() < config.recompensas.chaveChance
                    && darItem(jogador, config.recompensas.chaveItem, 1)) {
                // The monthly count and the notice happen only after darItem returns true; thanks
                // to the && order, the random draw happens only while under the monthly limit.
                PatrulhaContas.contarChave();
                PatrulhaAvisos.chave(jogador);
                com.google.gson.JsonObject k = new com.google.gson.JsonObject();
                k.addProperty("conta", u.toString());
                k.addProperty("fenda", fenda.id);
                MundoArquivos.auditar("patrulha", "chave_temporal", k);
            }

            com.google.gson.JsonObject pc = new com.google.gson.JsonObject();
            // Example: a score of 0.123456 is written as 0.123.
            pc.addProperty("score", Math.round(score * 1000.0) / 1000.0);
            pc.addProperty("frag", v);
            pc.addProperty("merito", merito);
            porConta.add(entrada.getKey(), pc);
        }
        // All accounts of the rift end up in one audit record, written after the loop.
        aud.add("contas", porConta);
        MundoArquivos.auditar("patrulha", "pagamento", aud);
        PatrulhaContas.marcar();
    }

    /** Paga um contrato: fragmentos (no teto semanal) + mérito. */
    static void pagarContrato(ServerPlayer p, PatrulhaContas.Conta conta, PatrulhaConfig.Contrato ct) {
        PatrulhaConfig c = PatrulhaConfig.get();
        // Example: fragmentos 50 with 30 left in the week gives 30; with the ceiling already
        // passed it gives 0.
        int v = Math.max(0, Math.min(c.contratos.fragmentos, c.recompensas.tetoSemanal - conta.fragSemana));
        if (v > 0) {
            conta.fragSemana += v;
            conta.fragTotal += v;
            // The key includes the account's week and the contract id, so the same contract in
            // another week gets a different key.
            creditar(p.m_20194_(), p.m_20148_(), v,
                    chave("mundo_pat_ct_" + conta.semana + "_", ct.id, p.m_20148_()),
                    "mundo.patrulha.motivo.contrato");
        }
        // Merit uses at least 1 as its base, so a contract paid 0 fragments still gives
        // round(meritoFator); no readiness bonus applies here.
        merito(p.m_20194_(), p.m_20148_(), p, (int) Math.round(Math.max(v, 1) * c.recompensas.meritoFator));
        com.google.gson.JsonObject a = new com.google.gson.JsonObject();
        a.addProperty("conta", p.m_20149_());
        a.addProperty("contrato", ct.id);
        a.addProperty("frag", v);
        MundoArquivos.auditar("patrulha", "contrato", a);
    }

    /** Chave estável de 1 uso. */
    static String chave(String prefixo, String id, UUID u) {
        // Takes the first 16 hex digits of the UUID without dashes, replaces any character other
        // than letters, digits, underscore and hyphen, then cuts to 64; for example, "mundo_pat_"
        // with id "f1" gives 10+2+1+16 = 29 characters.
        String k = prefixo + id + "_" + u.toString().replace("-", "").substring(0, 16);
        k = k.replaceAll("[^a-zA-Z0-9_-]", "_");
        return k.length() > 64 ? k.substring(0, 64) : k;
    }

    /** Crédito: SEMPRE vai pra fila primeiro (registro + pendente), depois tenta liquidar. */
    static void creditar(MinecraftServer servidor, UUID u, int qtd, String chave, String motivo) {
        // Queued first, so a credit that cannot be paid now stays on the account for a later
        // tentarPagar.
        PatrulhaContas.pendente(u, chave, qtd, motivo);
        tentarPagar(servidor, u);
    }

    /** Tenta zerar a fila de créditos do jogador. Seguro de chamar sempre. */
    static void tentarPagar(MinecraftServer servidor, UUID u) {
        // Leaves the queue untouched when there is no server, the service is not configured, or
        // the player is not found.
        if (servidor == null || !PatrulhaServico.configurado()) {
            return;
        }
        ServerPlayer p = servidor.m_6846_().m_11259_(u);
        if (p == null) {
            return;
        }
        PatrulhaContas.Conta conta = PatrulhaContas.conta(u);
        // The iterator lets paid entries be removed during the walk; failed ones stay and are
        // tried again on a later call with the same key.
        for (var it = conta.pendentes.iterator(); it.hasNext(); ) {
            PatrulhaContas.Pendente pe = it.next();
            String r = PatrulhaServico.creditar(p, pe.qtd, pe.chave);
            // Only the exact reply "ok" counts as paid; any other string, including null, keeps
            // the entry.
            if ("ok".equals(r)) {
                it.remove();
                PatrulhaContas.marcar();
                // A blank motivo falls back to the rift reason key.
                PatrulhaAvisos.fragmentos(p, pe.qtd, pe.motivo.isBlank() ? "mundo.patrulha.motivo.fenda" : pe.motivo, pe.chave);
                com.google.gson.JsonObject a = new com.google.gson.JsonObject();
                a.addProperty("conta", u.toString());
                a.addProperty("chave", pe.chave);
                a.addProperty("qtd", pe.qtd);
                MundoArquivos.auditar("patrulha", "credito", a);
            } else {
                // Não pendura a fila toda: fica registrado como pendente e segue para o próximo.
                MundoServico.LOG.warn("[Patrulha] crédito {} ({}) de {} ficou pendente: {}", pe.chave, pe.qtd, p.m_36316_().getName(), r);
            }
        }
    }
    /** Entrega UMA pendência adiada (por tipo). */
    private static void aplicar(ServerPlayer p, PatrulhaContas.Adiado a) {
        // An unknown tipo is dropped without a log.
        switch (a.tipo) {
            case "gloria" -> gloria(p, a.qtd);
            case "divino" -> divino(p, a.fonte, a.qtd);
            case "contrato" -> PatrulhaContratos.progredir(p, a.fonte, a.qtd);
            default -> {
            }
        }
    }

    /** Aplica TUDO que ficou adiado na conta do jogador online. */
    static void aplicarAdiados(ServerPlayer p) {
        PatrulhaContas.Conta conta = PatrulhaContas.conta(p.m_20148_());
        if (conta.adiados.isEmpty()) {
            return;
        }
        // Copied and cleared before applying, so anything added to adiados during the loop waits
        // for a later call.
        List<PatrulhaContas.Adiado> fila = new ArrayList<>(conta.adiados);
        conta.adiados.clear();
        PatrulhaContas.marcar();
        for (PatrulhaContas.Adiado a : fila) {
            aplicar(p, a);
        }
    }

    /** Soma mérito e SOBE patente na hora — na borda, a cerimônia: aviso + avanço de título. */
    static void merito(MinecraftServer servidor, UUID u, ServerPlayer p, int qtd) {
        PatrulhaContas.Conta conta = PatrulhaContas.conta(u);
        String antes = PatrulhaContas.patentePorMerito(conta.merito);
        // A negative qtd adds nothing.
        conta.merito += Math.max(0, qtd);
        String depois = PatrulhaContas.patentePorMerito(conta.merito);
        conta.patente = depois;
        PatrulhaContas.marcar();
        // Both patents come from merit, so only a crossed boundary triggers the audit, the notice
        // and titles.
        if (!antes.equals(depois)) {
            com.google.gson.JsonObject a = new com.google.gson.JsonObject();
            a.addProperty("conta", u.toString());
            a.addProperty("de", antes);
            a.addProperty("para", depois);
            a.addProperty("merito", conta.merito);
            MundoArquivos.auditar("patrulha", "patente", a);
            // With p null the new patent is still stored, but the notice and titles are skipped on
            // this call.
            if (p != null) {
                PatrulhaAvisos.patente(p, depois);
                titulos(p);
            }
        }
    }

    /** Títulos caem conforme a PATENTE (catálogo do servidor), 1×, via Títulos. Sem Títulos, nada quebra. */
    static void titulos(ServerPlayer p) {
        PatrulhaContas.Conta conta = PatrulhaContas.conta(p.m_20148_());
        PatrulhaConfig c = PatrulhaConfig.get();
        // Every title whose patent index is at or below the current one is granted once; a held id
        // is skipped, and a failed grant is tried again on a later call because its id was not
        // stored.
        int idx = c.indicePatente(PatrulhaContas.patentePorMerito(conta.merito));
        for (var e : c.carreira.titulos.entrySet()) {
            if (c.indicePatente(e.getKey()) <= idx && !conta.titulos.contains(e.getValue())) {
                try {
                    if (com.dragonminez.champions.titulos.api.ChampionsTitulosApi.def(e.getValue()).isEmpty()) {
                        continue; // sem o título no catálogo: não grava ghost (jogador teria o id na conta sem o título)
                    }
                    com.dragonminez.champions.titulos.api.ChampionsTitulosApi.conceder(
                            p.m_20148_(), p.m_36316_().getName(), e.getValue(), "patrulha");
                    conta.titulos.add(e.getValue());
                    PatrulhaContas.marcar();
                    com.google.gson.JsonObject a = new com.google.gson.JsonObject();
                    a.addProperty("conta", p.m_20149_());
                    a.addProperty("titulo", e.getValue());
                    MundoArquivos.auditar("patrulha", "titulo", a);
                } catch (RuntimeException | LinkageError err) {
                    MundoServico.LOG.warn("[Patrulha] título {} não concedido: {}", e.getValue(), err.toString());
                }
            }
        }
    }

    /** Dá um consumível (id do item configurado) ao jogador; cai no chão se o inventário tá cheio. */
    static boolean darItem(ServerPlayer p, String id, int qtd) {
        // A null id becomes an empty string; a null parse, a null registry result or the compared
        // item counts as unknown and returns false.
        var rl = net.minecraft.resources.ResourceLocation.m_135820_(id == null ? "" : id);
        var it = rl == null ? null : net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(rl);
        if (it == null || it == net.minecraft.world.item.Items.f_41852_) {
            MundoServico.LOG.warn("[Patrulha] item desconhecido {}", id);
            return false;
        }
        // At least one item is given, even for qtd 0 or below.
        var stack = new net.minecraft.world.item.ItemStack(it, Math.max(1, qtd));
        if (!p.m_150109_().m_36054_(stack) && !stack.m_41619_()) {
            var caiu = p.m_36176_(stack, false);
            if (caiu != null) {
                caiu.m_32061_();
                caiu.m_266426_(p.m_20148_());
            }
        }
        // Returns true whenever the id resolved, whatever happened in the insertion branch.
        return true;
    }

    /** Glória via Universos (reflexão: sem o add-on, vira no-op). */
    static void gloria(ServerPlayer p, int pts) {
        // Skips reflection once the module was found missing, and for zero or negative points.
        if (gloriaAusente || pts <= 0) {
            return;
        }
        try {
            // Looked up once, then invoked as a static method with a null receiver and the fixed
            // source "fenda".
            if (gloriaM == null) {
                gloriaM = Class.forName("com.dragonminez.champions.mundo.universos.UniversoServico")
                        .getMethod("gloria", ServerPlayer.class, String.class, int.class);
            }
            gloriaM.invoke(null, p, "fenda", pts);
        } catch (ClassNotFoundException | NoSuchMethodException ausente) {
            // Only a missing class or method turns glory off for good; any other error is logged
            // and the next call tries again.
            gloriaAusente = true;
            MundoServico.LOG.info("[Patrulha] Universos ausente: sem Glória ({})", ausente.toString());
        } catch (Throwable erro) {
            MundoServico.LOG.warn("[Patrulha] Glória falhou: {}", erro.toString());
        }
    }

    /** Mérito Divino via Candidatura (reflexão: sem o add-on, vira no-op). */
    static void divino(ServerPlayer p, String fonte, int pts) {
        // Unlike gloria, the source comes from the caller, such as "chefe", "suporte" or "reparo"
        // from pagarFenda.
        if (divinoAusente || pts <= 0) {
            return;
        }
        try {
            if (divinoM == null) {
                divinoM = Class.forName("com.dragonminez.champions.mundo.universos.CandidaturaServico")
                        .getMethod("merito", ServerPlayer.class, String.class, int.class);
            }
            divinoM.invoke(null, p, fonte, pts);
        } catch (ClassNotFoundException | NoSuchMethodException ausente) {
            // As with glory, only a missing class or method turns this off permanently.
            divinoAusente = true;
            MundoServico.LOG.info("[Patrulha] Candidatura ausente: sem Mérito Divino ({})", ausente.toString());
        } catch (Throwable erro) {
            MundoServico.LOG.warn("[Patrulha] Mérito Divino falhou: {}", erro.toString());
        }
    }
}
