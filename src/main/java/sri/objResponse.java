/*
 * Parses a delimited text reply into a header of field names and raw row strings, then looks up
 * one cell by row index and field name. Rows stay unsplit until getValor reads them.
 */
package sri;

import java.util.ArrayList;

public class objResponse {

    private final ArrayList<String> campos;
    private final ArrayList<String> datos;
    
    public objResponse() {
        campos = new ArrayList<>();
        datos = new ArrayList<>();
    }
    
    // Records are separated by '▼' and fields by '▲'; the first record holds the field names.
    public void setDatos(String respuesta) {
        String[] dato;
        String[] registros = respuesta.split("▼");
        for (int i = 0; i < registros.length; i++) {
            if (i == 0) {
                dato = registros[i].split("▲");
                for (int j = 0; j < dato.length; j++) {
                    this.campos.add(dato[j]);
                }
            } else {
                this.datos.add(registros[i]);
            }
        }
    }

    public int getrows() {
        return this.datos.size();
    }

    public String getValor(int indice, String campo) {
        // When a name repeats in the header, the last matching column wins; unknown names or
        // out-of-range rows give an empty string.
        int idcol = -1;
        for (int i = 0; i < this.campos.size(); i++) {
            if (this.campos.get(i).equals(campo)) {
                idcol = i;
            }
        }
        if (idcol == -1) {
            return "";
        }
        if (indice < 0) {
            return "";
        }
        if (indice >= this.datos.size()) {
            return "";
        }
        // The -1 limit keeps trailing empty fields so column indexes line up, for example "a▲▲"
        // splits into three entries.
        String[] registro = this.datos.get(indice).split("▲", -1);
        return registro[idcol];
    }

 }
