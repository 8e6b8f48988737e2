/*
 * Pairs a carrier's name with its id, both as strings.
 */
package mx.com.dalsarix.pstae.Models;

public class Carriers {
    public String Name;
    public String Id;

    public Carriers(String Name, String Id){
        this.Name = Name;
        this.Id = Id;
    }
}
