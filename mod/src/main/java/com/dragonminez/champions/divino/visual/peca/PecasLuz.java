package com.dragonminez.champions.divino.visual.peca;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.visual.VisualDivino;
import com.dragonminez.champions.divino.visual.bioandroid.HeliceBio;
import com.dragonminez.champions.divino.visual.bioandroid.NervurasBio;
import com.dragonminez.champions.divino.visual.cliente.VisualRecursos;
import com.dragonminez.champions.divino.visual.demon.CirculoDemonio;
import com.dragonminez.champions.divino.visual.frostdemon.ChifresFreeza;
import com.dragonminez.champions.divino.visual.human.EnsoHumano;
import com.dragonminez.champions.divino.visual.logica.SinalOrcamento;
import com.dragonminez.champions.divino.visual.logica.VisualArquivos;
import com.dragonminez.champions.divino.visual.logica.VisualConfig;
import com.dragonminez.champions.divino.visual.majin.BolhaMajin;
import com.dragonminez.champions.divino.visual.sphinxian.GarrasSphinx;
import com.google.gson.JsonObject;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.Reader;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * O cache das peças 3D de luz: uma definição por raça, relida quando os recursos mudam, e um estado por entidade
 * que compartilha essa definição.
 */
public final class PecasLuz {
    private PecasLuz() {}

    /**
     * Um tipo de peça: o arquivo principal e, opcional, uma reserva mais simples.<br>
     * Ex.: BIO_ANDROIDE {@code nervuras}, com {@code helice} como reserva.
     */
    public record Tipo(RacaDivina raca, String arquivo, Function<JsonObject, PecaDef> leitor, String reserva, Function<JsonObject, PecaDef> leitorReserva) {
        /** Peça sem reserva. */
        public Tipo(RacaDivina raca, String arquivo, Function<JsonObject, PecaDef> leitor) {
            this(raca, arquivo, leitor, null, null);
        }
    }

    /** Todas as peças 3D conhecidas, uma por raça. */
    public static final List<Tipo> TIPOS = List.of(
            new Tipo(RacaDivina.BIO_ANDROIDE, "nervuras", NervurasBio::ler, "helice", HeliceBio::ler),
            new Tipo(RacaDivina.DEMONIO, "circulo", CirculoDemonio::ler),
            new Tipo(RacaDivina.HUMANO, "enso", EnsoHumano::ler),
            new Tipo(RacaDivina.MAJIN, "bolha", BolhaMajin::ler),
            new Tipo(RacaDivina.SPHINXIAN, "garras", GarrasSphinx::ler),
            new Tipo(RacaDivina.CLA_FREEZA, "chifres", ChifresFreeza::ler)
    );

    /** O registro de uma raça: os arquivos, a definição lida e os estados por entidade. */
    static final class Registro {
        final Tipo tipo;
        final ResourceLocation dados;
        final ResourceLocation dadosReserva; // a reserva mais simples; null = sem reserva
        PecaDef def;                         // null = não vale: fica a 2D
        int versao = -1;                     // a versão dos recursos para que a def foi lida

        // estados por id de entidade
        final Int2ObjectOpenHashMap<Object> estados = new Int2ObjectOpenHashMap();
        // último uso de cada estado, por id de entidade
        final Int2LongOpenHashMap uso = new Int2LongOpenHashMap();

        final SinalOrcamento orcamento = new SinalOrcamento();
        long ultimaPoda;
        boolean avisou;

        Registro(Tipo tipo) {
            this.tipo = tipo;
            this.dados = ResourceLocation.fromNamespaceAndPath("dragonminez", VisualArquivos.caminho(tipo.raca().id, tipo.arquivo()));
            // A fallback needs both a name and a reader; with only one of them the race has no
            // fallback. escolher checks the same pair.
            this.dadosReserva = tipo.reserva() != null && tipo.leitorReserva() != null
                    ? ResourceLocation.fromNamespaceAndPath("dragonminez", VisualArquivos.caminho(tipo.raca().id, tipo.reserva())) : null;
        }
    }

    /**
     * One registry per race; if TIPOS listed a race twice, the later entry would replace the
     * earlier one.
     */
    private static final Map<RacaDivina, Registro> REGISTROS = new EnumMap<>(RacaDivina.class);
    static {
        for (Tipo tipo : TIPOS) {
            REGISTROS.put(tipo.raca(), new Registro(tipo));
        }
    }

    static Registro de(RacaDivina raca) {
        return raca == null ? null : REGISTROS.get(raca);
    }

    /** A definição vigente: relida quando a versão dos recursos muda. */
    static PecaDef def(Registro r) {
        // The registry starts at -1, so the first call always reads the file unless the resource
        // version is itself -1.
        int v = VisualRecursos.versao();
        if (v != r.versao) {
            r.versao = v;
            r.def = ler(r);
            // The states were built by the old definition's novoEstado, so they cannot be kept
            // past a reread.
            r.estados.clear();              // os estados são da definição antiga
            r.uso.clear();
        }
        return r.def;
    }

    /** O principal e, se ele não valer (ou não existir) e houver reserva, a reserva. */
    private static PecaDef ler(Registro r) {
        PecaDef def = ler(r.dados, r.tipo.leitor());
        // The fallback is only tried when the main file is missing, fails to read, fails
        // validation or does not hold, never in addition to it.
        if (def == null && r.dadosReserva != null) {
            def = ler(r.dadosReserva, r.tipo.leitorReserva());
        }
        return def;
    }

    private static PecaDef ler(ResourceLocation arquivo, Function<JsonObject, PecaDef> leitor) {
        try {
            Optional<Resource> vindo = Minecraft.m_91087_().m_91098_().m_213713_(arquivo);
            if (vindo.isEmpty()) {
                return null;
            }
            JsonObject json;
            try (Reader entrada = vindo.get().m_215508_()) {
                json = VisualArquivos.objeto(entrada, arquivo.toString());
            }
            PecaDef def = leitor.apply(json);
            List<String> erros = def.validar();
            if (!erros.isEmpty()) {
                LogUtil.error(Env.CLIENT, "Visual divino: a peça 3D {} inválida (fica a 2D): {}", arquivo, erros);
                return null;
            }
            // A definition that validates but does not hold is treated like a missing file.
            return def.vale() ? def : null;
        } catch (Exception e) {
            LogUtil.error(Env.CLIENT, "Visual divino: {} não leu ({}); fica a 2D", arquivo, e.toString());
            return null;
        }
    }

    /**
     * A escolha pura para uma raça, a partir dos JSON já lidos: o principal que vale ou a reserva mais simples.
     */
    public static PecaDef escolher(Tipo tipo, JsonObject principal, JsonObject reserva) {
        PecaDef def = principal == null ? null : tipo.leitor().apply(principal);
        if (def != null && def.validar().isEmpty() && def.vale()) {
            return def;
        }
        if (tipo.reserva() != null && tipo.leitorReserva() != null && reserva != null) {
            PecaDef simples = tipo.leitorReserva().apply(reserva);
            // An invalid fallback gives null; there is nothing further to fall back to.
            return simples.validar().isEmpty() && simples.vale() ? simples : null;
        }
        return null;
    }

    /**
     * A peça 3D da raça vale? O sinal está ligado, a raça tem definição válida e o gancho {@code formasHd} aceita a raça.
     */
    public static boolean ligada(RacaDivina raca) {
        Registro r = de(raca);
        // Short-circuit order: def(r), which may reread the file, only runs once the race has a
        // registry and the signal is on.
        return r != null && VisualDivino.ligado(VisualConfig.Parte.SINAL)
                && def(r) != null && VisualDivino.gancho("formasHd", raca);
    }

    /** A peça 3D da raça substitui a parte dada? */
    public static boolean substitui(RacaDivina raca, String parte) {
        Registro r = de(raca);
        PecaDef def = r == null ? null : def(r);
        return def != null && def.substitui(parte);
    }

    /** O estado da peça desta entidade: criado na primeira vez; os sem uso recente são podados. */
    static Object estado(Registro r, int id, long agora) {
        // r.def must already be non-null here, so callers must check def(r) before calling.
        Object parte = r.estados.get(id);
        if (parte == null) {
            r.estados.put(id, parte = r.def.novoEstado());
        }
        r.uso.put(id, agora);
        // ultimaPoda starts at 0, so the first prune happens as soon as agora passes 2000.
        // Example: an id last used at 1000 is dropped by a prune at 6001 or later.
        if (agora - r.ultimaPoda > 2000L) { // poda a cada 2000; some o que ficou mais de 5000 sem uso
            r.ultimaPoda = agora;
            // Removing through the entry set also drops the matching state, so both maps always
            // hold the same ids.
            r.uso.int2LongEntrySet().removeIf(quem -> {
                boolean sumiu = agora - quem.getLongValue() > 5000L;
                if (sumiu) {
                    r.estados.remove(quem.getIntKey());
                }
                return sumiu;
            });
        }
        return parte;
    }

    /** Resumo: quantos estados vivos há por raça. */
    public static String resumo() {
        // Only live states are counted, so a race whose states were cleared by a reread shows 0.
        StringBuilder sb = new StringBuilder("peças 3D:");
        for (Registro r : REGISTROS.values()) {
            sb.append(' ').append(r.tipo.raca().id).append('=').append(r.estados.size());
        }
        return sb.toString();
    }
}
