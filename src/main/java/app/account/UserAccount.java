package app.account;

/**
 * The signed-in account as remembered in the preferences (AppPreferences.saveAccount stores it as
 * Gson JSON under "MSACCOUNT").
 */
public class UserAccount {
    public String email;
    public String identifier;
    public String displayName;
    public int type;
    public String username;

    public UserAccount() {
    }

    public UserAccount(String email, String identifier, String displayName, int type, String username) {
        this.email = email;
        this.identifier = identifier;
        this.displayName = displayName;
        this.type = type;
        this.username = username;
    }
}
