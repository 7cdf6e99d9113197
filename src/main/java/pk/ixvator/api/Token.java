/*
 * Holds a token string together with the user's name and company, each returned as stored.
 */
package pk.ixvator.api;

public class Token {
    private String token;
    private String name;
    private String company;

    public String getToken() {
        return token;
    }

    public String getName() { return name; }

    public String getCompany() { return company; }
}
