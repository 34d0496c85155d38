package cloud;

/**
 * Told how a provider's sign-in ended.
 */
public interface ConnectionListener {
    void onConnected();

    void onConnectionFailed();
}
