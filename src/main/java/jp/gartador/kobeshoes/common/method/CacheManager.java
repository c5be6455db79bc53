package jp.gartador.kobeshoes.common.method;

/**
 * What the screens share while a popup is open: whether one is showing.
 */
public class CacheManager {
    /**
     * A plain field with no locking, so it gives no guarantee across threads.
     */
    public boolean dialogShowing;
}
