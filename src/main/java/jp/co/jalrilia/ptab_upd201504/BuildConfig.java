package jp.co.jalrilia.ptab_upd201504;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
