package app.auth;

/**
 * The profile a social sign-in (Facebook or Google) hands to its AuthHandler.LoginListener.
 */
public class FbProfile {
    public String name;
    public String email;
    public String id;
    /** "facebook" or "google". */
    public String provider;

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getId() {
        return id;
    }

    public String getProvider() {
        return provider;
    }
}
