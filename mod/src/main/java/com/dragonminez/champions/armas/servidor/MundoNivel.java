package com.dragonminez.champions.armas.servidor;

import com.dragonminez.champions.armas.dados.DadosArmas;
import com.dragonminez.champions.armas.logica.Acerto;
import com.dragonminez.champions.armas.logica.Arco;
import com.dragonminez.champions.armas.logica.ArmasLogica;
import com.dragonminez.champions.armas.logica.Lutador;
import com.dragonminez.champions.armas.logica.Mundo;
import com.dragonminez.champions.armas.logica.Projetil;
import com.dragonminez.champions.combat.MeleeCadence;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Estado de armas de um ServerLevel. */
final class MundoNivel {
    final ServerLevel nivel;
    final DadosArmas dados;
    final Mundo M;
    final ArmasPonte ponte;

    /** Arena: até 64 lutadores (ids 0..63). */
    final Vaga[] vagas = new Vaga[64];
    final Map<Integer, Vaga> porEntidade = new HashMap<>();
    int evProcessado;
    long tickJogo;
    /** -1 = não está vazio. */
    long vazioDesde = -1;

    /** Entidades espelho (ArmasCrescente). */
    final ArmasCrescente[] espelhos = new ArmasCrescente[16];
    /** Contador de geração por espelho. */
    final int[] geracao = new int[16];

    /** Cenas em curso por id. */
    final Map<Integer, ArmasCenaServidor.Cena> cenas = new HashMap<>();

    /** Subpasso atual (-1 = nenhum) e total de subpassos. */
    int passo = -1;
    /**
     * Defaults to a single substep.
     */
    int passos = 1;

    MundoNivel(ServerLevel nivel, DadosArmas dados) {
        this.nivel = nivel;
        this.dados = dados;
        // The bridge is installed right after the world is built, before any fighter joins.
        M = ArmasLogica.criarMundo(dados, null);
        ponte = new ArmasPonte(this);
        M.ganchos = ponte;
    }

    Vaga vaga(int id){ return id < 0 || id >= vagas.length ? null : vagas[id]; }

    /** A entidade de uma vaga; a versão por Lutador só a devolve se a vaga ainda for desse lutador. */
    LivingEntity entidade(int id){ Vaga v = vaga(id); return v == null ? null : v.e; }
    /**
     * Stale Lutador references from a reused slot get null instead of the new entity.
     */
    LivingEntity entidade(Lutador L){
        Vaga v = L == null ? null : vaga(L.id);
        return v != null && v.L == L ? v.e : null;
    }

    /** Abre vaga pra um campeão. null se a arena encheu (64). */
    Vaga abrir(LivingEntity e, boolean ativo, int[] estilos, boolean npc) {
        int id = -1;
        // The lowest free slot is reused first.
        for(int i=0;i<vagas.length;i++) if(vagas[i] == null){ id = i; break; }
        if(id < 0) return null;
        // Example: with 3 fighters listed and slot 5 as the first free one, the id becomes 3.
        if(id > M.lutadores.size()) id = M.lutadores.size();   // não passa do fim da lista de lutadores
        Lutador L = ArmasLogica.criarLutadorEm(M, id, e.m_7755_().getString(), npc,
                e.m_20185_(), e.m_20189_(), e.m_146908_(), estilos, 1000, -1);
        L.entidade = e.m_19879_();
        L.y = e.m_20186_(); L.py = L.y;
        L.noChao = e.m_20096_();
        ArmasLogica.entrarGuarda(M, L);
        Vaga v = new Vaga(id, e, L);
        v.ativo = ativo;
        // The activity clock starts at the current tick.
        v.ultimoAtivoPerto = tickJogo;
        vagas[id] = v;
        porEntidade.put(e.m_19879_(), v);
        return v;
    }

    /** Fecha uma vaga: o lutador sai dos alvos de todos; projéteis, arcos e acertos atrasados dele
     *  são desativados; a entidade segue viva. */
    void fechar(Vaga v) {
        if(v == null || vagas[v.id] != v) return;             // já fechada: idempotente
        Lutador L = v.L;
        try { ArmasServico.esquecerLutador(this, L); }
        catch(RuntimeException ex) { ArmasServico.aviso("esquecerLutador", ex); }
        // Marked absent before the references are cleared, so target lookups skip it.
        L.ausente = true;
        // Ids stay within 0..63 so each fighter has its own bit in the long masks. Java masks the
        // shift count to 6 bits.
        long bit = ~(1L << L.id);
        for(Lutador o : M.lutadores) {
            o.acertados &= bit;
            if(o.alvoContra == L.id) o.alvoContra = -1;
            if(o.finalAlvo == L.id) o.finalAlvo = -1;
            if(o.agulhasAlvo == L.id) { o.agulhasAlvo = -1; o.agulhasEm = -1; }
            if(o.alvo == L.id) o.alvo = -1;
        }
        for(Projetil P : M.projeteis) {
            P.acertados &= bit;
            if(P.ativo && P.dono == L.id) P.ativo = false;
        }
        for(Arco R : M.arcos) {
            R.acertados &= bit;
            if(R.ativo && R.dono == L.id) R.ativo = false;
        }
        // Delayed hits are dropped whether the fighter is the attacker or the defender.
        for(Acerto h : M.atrasados)
            if(h.ativo && (h.a == L || h.d == L)) h.ativo = false;
        vagas[v.id] = null;
        // Only the index is dropped. The entity itself stays alive.
        porEntidade.remove(v.e.m_19879_());
    }

    /** Verdade se não houver nenhuma vaga aberta. */
    boolean vazio() {
        for(Vaga v : vagas) if(v != null) return false;
        return true;
    }

    /** Um lutador na arena e o estado da sua entidade. */
    static final class Vaga {
        final int id;
        final LivingEntity e;
        final UUID uuid;
        final Lutador L;
        boolean ativo;
        long ultimoAtivoPerto;

        final ArmasEntradas entradas = new ArmasEntradas();
        final MeleeCadence.Hold retido = new MeleeCadence.Hold(); // ataque apertado retido
        boolean trocou;
        boolean dashPendente;
        boolean dashTras;

        boolean semEntrada;

        long blockVisto;
        double x0, y0, z0, vx0, vy0, vz0, ki0;
        long semChaoAte;
        long semSaidaEm = -1;

        // --- último estado enviado (-1 = nada enviado) ---
        int visSeqEnviado = -1;
        int estadoEnviado = -1;
        int estiloEnviado = -1;
        long retratoEm = -4611686018427387904L;

        boolean gravidadeGuardada;
        boolean semGravidadeAntes;

        /** Cérebro do NPC (criado preguiçoso). */
        ArmasNpc.Cerebro cerebro;

        String estiloEmUso = "";

        Vaga(int id, LivingEntity e, Lutador L) {
            this.id = id; this.e = e; this.uuid = e.m_20148_(); this.L = L;
        }
    }
}
