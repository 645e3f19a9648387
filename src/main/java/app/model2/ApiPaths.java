package app.model2;

public class ApiPaths
{

    public static String userEndpoint = "User.php";
    public static String roomEndpoint = "Room.php";
    public static String assetEndpoint = "Asset.php";
    public static String blockEndpoint = "Block.php";

    /**
     * Result code that BannerManager and FeedCache treat as success.
     */
    public static int stateActive = 1;
    public static int stateLimit = 3;
    public static int stateMax = 3;
    // Client-side state: the user has too few diamonds for the purchase.
    public static int stateNotEnoughDiamonds = 3;

    public static int defaultState = 0;
}
