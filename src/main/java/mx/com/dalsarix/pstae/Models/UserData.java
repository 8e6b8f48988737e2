/*
 * Holds the user fields Name, ProviderId, Provider and UserTAE as public strings that the
 * constructor sets.
 */
package mx.com.dalsarix.pstae.Models;

public class UserData {
    public String Name;
    public String ProviderId;
    public String Provider;
    public String UserTAE;

    public UserData(String Name, String ProviderId, String Provider, String UserTAE){
        this.Name = Name;
        this.ProviderId = ProviderId;
        this.Provider = Provider;
        this.UserTAE = UserTAE;
    }
}
