package co.jalvarex.vehiculo;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
