package be.dormevia.vision360.ui.fx.service.sync;

/**
 * The base for per-entity sync. Pull-only services throw NotImplementedException from syncPush.
 */
public abstract class SyncServiceTemplate {

    /**
     * Transfers local modifications to the server.
     */
    public abstract void syncPush();

    /**
     * Brings the local data up-to-date with the server.
     */
    public abstract void syncPull();

}
