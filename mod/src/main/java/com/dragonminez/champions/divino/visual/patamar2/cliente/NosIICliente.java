package com.dragonminez.champions.divino.visual.patamar2.cliente;

import com.dragonminez.champions.divino.DivinoFormas;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.cliente.DivinoCliente;
import com.dragonminez.champions.divino.visual.patamar2.logica.MarcaVida;
import com.dragonminez.champions.divino.visual.patamar2.logica.NosIIDef;
import com.dragonminez.champions.divino.visual.patamar2.logica.NosIIEstado;
import com.dragonminez.champions.divino.visual.patamar2.malha.MalhaNosCorpoII;
import com.dragonminez.champions.divino.visual.patamar2.painel.NosPainel;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Os nós da árvore II no cliente: um {@link NosIIEstado} por entidade, alimentado pelos eventos
 * divinos que chegam do servidor, e o que o corpo, a íris, a proporção e o painel leem dele.
 *
 * <p>Tudo roda na thread do cliente (eventos, tique e desenho).
 */
public final class NosIICliente {

    private NosIICliente() {}

    /** Uma entidade sem eventos nem tique por este tempo, e quieta, é esquecida. */
    static final long ESQUECE_MS = 10_000L;
    /** Acima de tantas entidades, as quietas saem primeiro; passado o dobro, tudo é limpo. */
    static final int MAX = 128;

    /** Estado de uma entidade. */
    static final class Vivo {
        final NosIIEstado estado = new NosIIEstado();
        final MalhaNosCorpoII.Corpo corpo = new MalhaNosCorpoII.Corpo();
        final NosPainel painel = new NosPainel();
        String raca = "";
        long visto;
    }

    private static final Int2ObjectOpenHashMap<Vivo> VIVOS = new Int2ObjectOpenHashMap<>();

    /** Os efeitos soltos que os eventos pedem não têm desenho no corpo; são descartados aqui. */
    private static final NosIIEstado.Saida SEM_EFEITO = (efeito, forca) -> { };

    private static boolean instalado;

    /** Passa a ouvir os eventos divinos (uma vez só). */
    public static void instalar() {
        if (instalado) return;
        instalado = true;
        DivinoCliente.ouvirEvento(NosIICliente::evento);
    }

    static void evento(DivinoCliente.Evento e) {
        if (e == null || e.raca() == null) return;
        RacaDivina raca = RacaDivina.porId(e.raca());
        if (raca == null) return;
        Vivo v = vivo(e.entidade(), raca.id, e.emMs());
        v.estado.evento(raca.id, e.codigo(), e.valorA(), e.valorB(), DadosII.nos(raca.id), e.emMs(), SEM_EFEITO);
    }

    private static Vivo vivo(int entidade, String raca, long agora) {
        Vivo v = VIVOS.get(entidade);
        if (v == null) {
            VIVOS.put(entidade, v = new Vivo());
        }
        // Uma troca de raça zera o que a raça anterior deixou.
        if (!v.raca.equals(raca)) {
            v.estado.limpar();
            v.raca = raca;
        }
        v.visto = agora;
        return v;
    }

    /** Um jogador do lado 2 visto neste tique: guarda a raça dele. */
    public static void jogador(AbstractClientPlayer jogador, long agora) {
        if (jogador == null) return;
        StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null);
        RacaDivina raca = DivinoFormas.racaDe(dados);
        if (raca == null) return;
        vivo(jogador.m_19879_(), raca.id, agora);
    }

    /** Uma vez por tique: avança os estados e esquece quem sumiu. */
    public static void tique(Minecraft minecraft, long agora) {
        if (VIVOS.isEmpty()) return;
        var it = VIVOS.int2ObjectEntrySet().fastIterator();
        while (it.hasNext()) {
            var entrada = it.next();
            Vivo v = entrada.getValue();
            v.estado.passo(agora, SEM_EFEITO);
            boolean some = agora - v.visto > ESQUECE_MS && v.estado.quieto(agora);
            if (some || (VIVOS.size() > MAX && v.estado.quieto(agora))) it.remove();
        }
        if (VIVOS.size() > MAX * 2) VIVOS.clear();
    }

    /** Esquece tudo (troca de mundo, saída). */
    public static void limpar() {
        VIVOS.clear();
    }

    /** Esferas do duplo namekian que pularam: a posição vista vai direto ao novo lugar. */
    public static void pularam(int entidade, MarcaVida[] pulos, double[] de, int n) {
        if (pulos == null) return;
        long agora = DivinoCliente.agora();
        for (int i = 0; i < n && i < pulos.length; i++) {
            if (pulos[i] != null) pulos[i].saltar(agora);
        }
        Vivo v = VIVOS.get(entidade);
        if (v != null) v.visto = agora;
    }

    // ---------------------------------------------------------------- leituras

    /** Nível do músculo do mestre (human), 0 quando não há. */
    public static float musculo(Entity jogador) {
        if (jogador == null) return 0f;
        Vivo v = VIVOS.get(jogador.m_19879_());
        if (v == null || !"human".equals(v.raca)) return 0f;
        return v.estado.musculo(DivinoCliente.agora());
    }

    /** Mente clara (saiyan): o nível da primeira habilidade, 0 quando não há. */
    public static float menteClara(int entidade) {
        Vivo v = VIVOS.get(entidade);
        if (v == null || !"saiyan".equals(v.raca)) return 0f;
        return v.estado.nivel(NosIIEstado.H1, DivinoCliente.agora());
    }

    /** Se o braço bumerangue (android) está fora do corpo. */
    public static boolean bracoFora(int entidade, long agora) {
        Vivo v = VIVOS.get(entidade);
        return v != null && "android".equals(v.raca) && v.estado.bracoFora(agora);
    }

    /**
     * O que os nós põem no corpo desta entidade agora, ou null quando nada aparece. O objeto
     * devolvido é reaproveitado a cada chamada.
     */
    public static MalhaNosCorpoII.Corpo noCorpo(int entidade, RacaDivina raca, long agora, boolean reduzido) {
        if (raca == null) return null;
        Vivo v = VIVOS.get(entidade);
        if (v == null || !v.raca.equals(raca.id)) return null;
        NosIIEstado s = v.estado;
        MalhaNosCorpoII.Corpo c = v.corpo;
        // bx, by e bz vêm do meio das mãos, que a camada põe depois; aqui voltam ao padrão.
        c.limpar();
        c.reduzido = reduzido;
        c.semente = entidade;
        c.t = (agora % 3_600_000L) / 1000.0;
        switch (raca.id) {
            case "saiyan" -> {
                c.mente = s.nivel(NosIIEstado.H1, agora);
                c.gotas = s.aberto(NosIIEstado.H1, agora) ? s.seguidas() : -1;
                c.riscos = s.riscos(false, agora);
                c.riscosNivel = s.riscosNivel(agora);
                c.maoBranca = NosIIEstado.u(s.desdePegou(NosIIEstado.H3, agora), 900);
            }
            case "frostdemon" -> {
                c.fiado = s.nivel(NosIIEstado.H1, agora);
                c.apagou = NosIIEstado.u(s.desdeFechou(NosIIEstado.H3, agora), 1200);
                c.ferido = NosIIEstado.u(s.desdeFerido(agora), 900);
                c.pose = NosIIEstado.u(s.desdePegou(NosIIEstado.P3, agora), 1500);
            }
            case "human" -> {
                c.bola = s.bola(agora);
                c.puf = s.puf(agora);
                c.vapor = s.vapor(agora);
                c.mordida = s.mordida();
            }
            case "android" -> {
                c.armado = s.nivel(NosIIEstado.H1, agora);
                c.braco = s.bracoU(agora);
                c.encaixe = s.encaixe(agora);
                c.bracoPego = s.bracoPego();
                c.placa = NosIIEstado.u(s.desdeAbriu(NosIIEstado.H2, agora), 1200);
            }
            default -> {
                return null;
            }
        }
        return MalhaNosCorpoII.algo(raca.id, c) ? c : null;
    }

    /** O que os nós do próprio jogador mostram no painel; {@link NosPainel#NADA} sem jogador. */
    public static NosPainel painel(String raca, long agora) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null || raca == null) return NosPainel.NADA;
        Vivo v = VIVOS.get(mc.f_91074_.m_19879_());
        if (v == null || !v.raca.equals(raca)) return NosPainel.NADA;
        NosPainel p = v.painel.limpar();
        NosIIEstado s = v.estado;
        p.seguidas = s.seguidas();
        if ("saiyan".equals(raca)) {
            p.mente = s.nivel(NosIIEstado.H1, agora);
            p.ponto = s.nivel(NosIIEstado.P1, agora);
            p.guarda = s.nivel(NosIIEstado.P2, agora);
        }
        return p;
    }
}
