/*
 * Builds HerdeiroEvento payloads that describe an acting player, a target and points, then ships
 * them as JSON through BossesRede under one type tag. Events go either to every player within the
 * configured radius of a position or to a single player. estado assembles a snapshot of a player's
 * tree: which tree is shown, node levels, next costs, active recharges and economy figures.
 */
package com.dragonminez.champions.herdeiro;

import com.dragonminez.champions.bosses.rede.BossesRede;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class HerdeiroRede {

    /**
     * Tag passed on every enviarCompartilhado call made here.
     */
    public static final int TIPO = 42;

    private HerdeiroRede() {
    }

    /**
     * "s" is random in 0..1048575 (below 1 << 20); the actor fields prefixed "o" are added only
     * when o is non-null.
     */
    public static HerdeiroEvento de(String nome, ServerPlayer o) {
        HerdeiroEvento e = HerdeiroEvento.de(nome)
            .com("s", ThreadLocalRandom.current().nextInt(1 << 20));
        if (o != null) {
            e.com("o", o.m_19879_())
                .pos("o", o.m_20185_(), o.m_20186_(), o.m_20189_())
                .com("oyaw", o.m_146908_());
        }
        return e;
    }

    /**
     * Target fields use the "a" prefix; chefe comes from the caller, while jog is true only when
     * the target is a Player.
     */
    public static HerdeiroEvento alvo(HerdeiroEvento e, LivingEntity a, boolean chefe) {
        if (a == null) return e;
        return e.com("a", a.m_19879_())
            .pos("a", a.m_20185_(), a.m_20186_(), a.m_20189_())
            .com("aalt", a.m_20206_())
            .com("alarg", a.m_20205_())
            .com("chefe", chefe)
            .com("jog", a instanceof Player);
    }

    public static HerdeiroEvento ponto(HerdeiroEvento e, String chave, Vec3 v) {
        return v == null ? e : e.pos(chave, v.f_82479_, v.f_82480_, v.f_82481_);
    }

    /**
     * caber runs before json() so the serialized text reflects it. The radius is at least 1, so
     * alcanceAviso 0.5 gives quad 1 and 32 gives 1024, which is compared against m_82557_ with no
     * square root. Errors are swallowed per player so one failed send does not stop the rest.
     */
    public static void enviar(ServerLevel mundo, Vec3 pos, HerdeiroEvento evento) {
        if (mundo == null || pos == null || evento == null) return;
        if (!HerdeiroConfig.ativo()) return;
        evento.caber();
        String json = evento.json();
        double raio = Math.max(1.0, HerdeiroConfig.get().alcanceAviso);
        double quad = raio * raio;
        for (ServerPlayer p : mundo.m_6907_()) {
            if (p.m_20182_().m_82557_(pos) > quad) continue;
            try {
                BossesRede.enviarCompartilhado(p, TIPO, json);
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }

    public static void enviar(Entity ancora, HerdeiroEvento evento) {
        if (ancora == null) return;
        // Anchors outside a ServerLevel send nothing.
        if (ancora.m_9236_() instanceof ServerLevel mundo) {
            enviar(mundo, ancora.m_20182_(), evento);
        }
    }

    /**
     * Unlike the broadcast, this path is not gated by HerdeiroConfig.ativo.
     */
    public static void paraSi(ServerPlayer para, HerdeiroEvento evento) {
        if (para == null || evento == null) return;
        evento.caber();
        try {
            BossesRede.enviarCompartilhado(para, TIPO, evento.json());
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    public static HerdeiroEvento estado(ServerPlayer o, String pedida, boolean abrir, String linha) {
        HerdeiroConfig.Valores v = HerdeiroConfig.get();
        String posto = HerdeiroServico.posto(o);
        // The tree is chosen in order: explicit pedida, then the current posto, then a crowned
        // tree from the account.
        String arv = pedida != null && !pedida.isEmpty() ? pedida : posto;
        HerdeiroDados.Conta conta = HerdeiroDados.existente(o.m_20148_());

        if ((arv == null || arv.isEmpty()) && conta != null) {
            // If several trees are crowned, the last one in the map's iteration order wins.
            for (Map.Entry<String, HerdeiroDados.Arvore> e : conta.arvores.entrySet()) {
                if (e.getValue().s.coroado) arv = e.getKey();
            }
        }
        if (arv == null) arv = "";

        // With no account or no data for the tree, every node reports level 0 and dados-based
        // fields fall back to zero.
        HerdeiroDados.Arvore dados = conta == null ? null : conta.arvore(arv);
        Map<String, Integer> niveis = new LinkedHashMap<>();
        Map<String, Integer> custos = new LinkedHashMap<>();
        Map<String, Long> rec = new LinkedHashMap<>();
        long agora = System.currentTimeMillis();
        // LinkedHashMaps keep the node order returned by nos in the serialized maps.
        for (HerdeiroArvore.No n : HerdeiroArvore.nos(arv)) {
            int atual = dados == null ? 0 : dados.nivel(n.id());
            niveis.put(n.id(), atual);
            custos.put(n.id(), HerdeiroRegrasCombate.custoProximo(n, atual, v.economia));
            if (n.tecnica()) {
                long restante = HerdeiroServico.RECARGAS.restanteMs(o.m_20148_(), n.id(), agora);
                // Only techniques with time still remaining appear in rec, so an absent key means
                // ready.
                if (restante > 0L) rec.put(n.id(), restante);
            }
        }
        HerdeiroEvento e = HerdeiroEvento.de("h_estado")
            .com("arv", arv)
            .com("posto", posto)
            .com("dorme", !arv.isEmpty() && !arv.equals(posto))
            .com("ativo", HerdeiroConfig.ativo())
            .com("via", HerdeiroArvore.viaLigada())
            .com("epi", HerdeiroDados.disponivel(dados, v.economia))
            .com("ganhas", HerdeiroDados.ganhas(dados, v.economia))
            .com("gasto", dados == null ? 0 : HerdeiroDados.gasto(dados, v.economia))
            .com("dias", dados == null ? 0.0 : dados.s.msNoPosto / 86_400_000.0)
            .com("apiceDias", v.economia.apiceDias)
            .com("apicePassivas", v.economia.apicePassivas)
            .mapa("nos", niveis)
            .mapa("rec", rec)
            .mapa("custo", custos);
        // abrir and ver are added only when requested, so their absence means not set.
        if (abrir) e.com("abrir", 1);
        if (linha != null && !linha.isEmpty()) e.com("ver", linha);
        return e;
    }

    public static void mandarEstado(ServerPlayer o, boolean abrir) {
        paraSi(o, estado(o, null, abrir, null));
    }

    public static void mandarLiberou(ServerPlayer o, String no, int nivel) {
        paraSi(o, HerdeiroEvento.de("h_liberou").com("no", no).com("niv", nivel));
    }
}
