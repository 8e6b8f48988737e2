/*
 * Pairs the two int values Name and Icon for one service.
 */
package mx.com.dalsarix.pstae.Models;

public class Services {
    public int Name;
    public int Icon;
    public Services(int Name, int Icon){
        this.Name = Name;
        this.Icon = Icon;
    }
}
