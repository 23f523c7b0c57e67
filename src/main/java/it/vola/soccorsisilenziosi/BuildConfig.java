package it.vola.soccorsisilenziosi;

public final class BuildConfig {
    public static final String APPLICATION_ID = "it.vola.soccorsisilenziosi";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "0.34.11";
    public static final int VERSION_CODE = 74;
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LICENSE_SERVER = "";
    public static final String ASSISTANT_URL = "https://relay.example/functions/v1/amico-h24";
    public static final String VOICE_RELAY_URL = "";
    public static final String VOICE_RELAY_KEY = "";
}
