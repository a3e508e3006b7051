/*
 * Parses the optional "medidor" object of a JSON payload into an immutable gauge view, clamping
 * each numeric field and bounding each list. The static factory de does all the parsing. The
 * instance methods then derive the fill fraction, the danger state and the request text from the
 * stored values. comLados replaces only the side entries.
 */
package com.dragonminez.champions.sagarof.cliente.hud;

import com.dragonminez.champions.sagarof.cliente.kit.RecorteSaga;
import com.dragonminez.champions.sagarof.cliente.kit.TextosSaga;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public record MedidorVista(String id, String nome, String pede, String pedeTexto, double valor, double max, boolean bomCheio, double limite,
                           List<Float> marcas, int etapa, int etapas, int erros, int errosMax, long faltaMs,
                           List<Lado> lados, boolean alerta, String carimbo, int cor) {
    public record Lado(String id, String nome, double valor, boolean ativo, String corpo) {
    }

    /**
     * Returns null when the gauge object is missing or its id is empty or longer than 64
     * characters. Otherwise every field gets a bounded value, and missing numbers start from 0.
     */
    public static MedidorVista de(JsonObject raiz) {
        JsonObject medidorJson = RecorteSaga.obj(raiz, "medidor");
        if (medidorJson == null) {
            return null;
        }
        String id = RecorteSaga.txt(medidorJson, "id");
        if (id.isEmpty() || id.length() > 64) {
            return null;
        }
        // Fallback keys come from the id: with id "ki", an empty nome becomes
        // "rof.lutas.medidor.ki" and an empty pede becomes "rof.lutas.medidor.ki.pede".
        String chave = "rof.lutas.medidor." + id;
        String nome = RecorteSaga.txt(medidorJson, "nome");
        String pede = RecorteSaga.txt(medidorJson, "pede");
        // Any "bom" other than "vazio", including a missing one, means a full bar is the good
        // state.
        boolean bomCheio = !"vazio".equals(RecorteSaga.txt(medidorJson, "bom"));
        double max = Math.max(0D, RecorteSaga.num(medidorJson, "max", 0D));

        // Até 4 marcas, só valores estritamente entre 0 e 1; entradas inválidas são ignoradas
        List<Float> marcas = new ArrayList<>();
        for (var entrada : RecorteSaga.arr(medidorJson, "marcas")) {
            if (marcas.size() >= 4 || !entrada.isJsonPrimitive()) {
                continue;
            }
            try {
                float limiar = entrada.getAsFloat();
                if (limiar > 0F && limiar < 1F) {
                    marcas.add(limiar);
                }
            } catch (RuntimeException ignorada) {
            }
        }

        List<Lado> lados = new ArrayList<>();
        for (var entrada : RecorteSaga.arr(medidorJson, "lados")) {
            // At most three sides are kept, and non-object entries are skipped without counting
            // toward that limit.
            if (lados.size() >= 3 || !entrada.isJsonObject()) {
                continue;
            }
            JsonObject lado = entrada.getAsJsonObject();
            // A missing valor is stored as -1, outside the clamped 0..1 range, so it stays
            // distinguishable from a real zero.
            double ladoValor = lado.has("valor")
                    ? Math.max(0D, Math.min(1D, RecorteSaga.num(lado, "valor", 0D))) : -1D;
            lados.add(new Lado(RecorteSaga.txt(lado, "id"), RecorteSaga.txt(lado, "nome"),
                    ladoValor, RecorteSaga.bool(lado, "ativo", false), RecorteSaga.txt(lado, "corpo")));
        }

        int total = faixa(medidorJson, "etapas", 8);
        // etapa is capped one past the step count: etapas 5 and feitas 3 give min(6, 4) = 4.
        // Without feitas the raw etapa (0..9) is used. limite defaults to 0 when full is good and
        // 1 otherwise, which are the values perigo treats as off.
        return new MedidorVista(id, nome.isEmpty() ? chave : nome, pede.isEmpty() ? chave + ".pede" : pede,
                curto(RecorteSaga.txt(medidorJson, "pedeTexto")),
                Math.max(0D, Math.min(max, RecorteSaga.num(medidorJson, "valor", 0D))), max, bomCheio,
                Math.max(0D, Math.min(1D, RecorteSaga.num(medidorJson, "limite", bomCheio ? 0D : 1D))),
                List.copyOf(marcas),
                Math.min(Math.max(1, total) + 1, medidorJson.has("feitas")
                        ? faixa(medidorJson, "feitas", 8) + 1 : faixa(medidorJson, "etapa", 9)),
                total, faixa(medidorJson, "erros", 5), faixa(medidorJson, "errosMax", 5),
                Math.max(0L, (long) RecorteSaga.num(medidorJson, "faltaMs", 0D)), List.copyOf(lados),
                RecorteSaga.bool(medidorJson, "alerta", false), RecorteSaga.txt(medidorJson, "carimbo"),
                RecorteSaga.hex(RecorteSaga.txt(medidorJson, "cor"), 0xFF7FD4FF));
    }

    private static String curto(String texto) {
        return texto.length() > 160 ? texto.substring(0, 160) : texto;
    }

    /**
     * A literal pedeTexto, already cut to 160 characters, wins over the translated key, whose
     * lookup falls back to an empty string.
     */
    public String pedido(TextosSaga textos) {
        return pedeTexto.isEmpty() ? textos.ou(pede, "") : pedeTexto;
    }

    /**
     * Clamps to 0..limite and then truncates, so 3.7 becomes 3 and a negative or missing value
     * becomes 0.
     */
    private static int faixa(JsonObject corpo, String chave, int limite) {
        return (int) Math.max(0D, Math.min(limite, RecorteSaga.num(corpo, chave, 0D)));
    }

    /**
     * Hands back the same instance when the sides are unchanged, avoiding a new record.
     */
    public MedidorVista comLados(List<Lado> atualizados) {
        if (atualizados.equals(lados)) {
            return this;
        }
        return new MedidorVista(id, nome, pede, pedeTexto, valor, max, bomCheio, limite, marcas, etapa,
                etapas, erros, errosMax, faltaMs, List.copyOf(atualizados), alerta, carimbo, cor);
    }

    public boolean temBarra() {
        return max > 0D;
    }

    public float fracao() {
        return max <= 0D ? 0F : (float) (valor / max);
    }

    public boolean perigo(float fracao) {
        if (alerta) {
            return true;
        }
        if (!temBarra()) {
            return false;
        }
        // With full as good, danger means the fraction is at or below limite (limite 0.25,
        // fraction 0.2 gives true). Otherwise danger means reaching limite or more. A limite of 0,
        // or of 1, disables the check.
        return bomCheio ? limite > 0D && fracao <= limite : limite < 1D && fracao >= limite;
    }
}
