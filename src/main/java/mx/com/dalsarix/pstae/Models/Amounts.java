/*
 * Holds one product option: its product id, its carrier id and its MX and USA amounts, all kept as
 * strings.
 */
package mx.com.dalsarix.pstae.Models;

public class Amounts {
    public String IdProducto;
    public String IdCarrier;
    public String MontoMX;
    public String MontoUSA;

    public Amounts(String IdProducto, String IdCarrier, String MontoMX, String MontoUSA){
        this.IdProducto = IdProducto;
        this.IdCarrier = IdCarrier;
        this.MontoMX = MontoMX;
        this.MontoUSA = MontoUSA;
    }
}
