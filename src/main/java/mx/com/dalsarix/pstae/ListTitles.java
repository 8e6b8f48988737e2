/*
 * Holds a title and subtitle, fixed by the constructor and read through the two getters.
 */
package mx.com.dalsarix.pstae;

public class ListTitles {
    private String Title;
    private String SubTitle;


    public ListTitles(String title, String subtitle ) {
        this.Title = title;
        this.SubTitle = subtitle;
    }

    public String getTitle() {
        return Title;
    }

    public String getSubTitle() {
        return SubTitle;
    }
}
