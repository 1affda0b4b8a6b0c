/*
 * Groups a named list of channels, in the shape Gson reads from the JSON keys name and lista.
 */
package com.tormenex.play;

import java.util.List;

public class Categoria {
    private String name;
    private List<Canal> lista;

    public String getName() { return name; }
    public List<Canal> getLista() { return lista; }
}
