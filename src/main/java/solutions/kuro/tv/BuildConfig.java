package solutions.kuro.tv;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "solutions.kuro.tv.kiosk";
    public static final String BUILD_TYPE = "sideload";
    public static final String FLAVOR = "kioskProduction";
    public static final String FLAVOR_app = "kiosk";
    public static final String FLAVOR_env = "production";
    public static final String SOURCE_COMMIT = "7d468e9fce380d58";
    public static final int VERSION_CODE = 474;
    public static final String VERSION_NAME = "2.1.474";
    public static final boolean BOOT_LAUNCH = true;
    public static final String BASE_URL = "https://vendor.example";
    public static final String PAGE = "/kk/";
}
