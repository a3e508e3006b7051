package com.dragonminez.champions.realidades.servidor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Estado do MUNDO: semana, índice da rotação, viradas semanais, o número Um de cada prestígio
 * e o último anúncio.
 */
public final class EstadoServidor {

    public int versao = 1;
    public String semana = "";
    public int deslocamento = 0;                // saltos somados ao índice
    public int forcado = -1;                    // índice fixo só para forcadoSemana (-1 = não)
    public String forcadoSemana = "";
    public int congelado = -1;                  // índice travado (-1 = não)
    public boolean pausa = false;
    public List<String> viradas = new ArrayList<>();   // semanas já viradas

    public Map<String, String> numeroUm = new LinkedHashMap<>();
    public Map<String, String> ipsPrestigio = new LinkedHashMap<>();
    public long ultimoAnuncio = 0L;

    /** Índice da semana atual: congelado, forçado para a semana, ou contado desde a primeira semana. */
    public int indice(String primeira, String semanaAtual) {
        // Precedence: congelado wins over forcado, and forcado applies only while semanaAtual
        // equals forcadoSemana.
        if (congelado >= 0) return congelado;
        if (forcado >= 0 && semanaAtual.equals(forcadoSemana)) return forcado;
        long desde;
        // A week that cannot be parsed counts as zero weeks elapsed, so the index falls back to
        // deslocamento alone.
        try { desde = Semana.entre(primeira, semanaAtual); } catch (RuntimeException e) { desde = 0L; }
        // floorMod keeps the result in 0..1048575 even with a negative shift: desde 3 and
        // deslocamento -5 give 1048574.
        return Math.floorMod(desde + deslocamento, 1048576);
    }

    /** Anota a virada (idempotente, sem duplicar; mantém as últimas 52 semanas). */
    public void marcarVirada(String id) {
        // The oldest entries leave from the front, so the list stays in insertion order.
        if (!viradas.contains(id)) viradas.add(id);
        while (viradas.size() > 52) viradas.remove(0);
    }
}
