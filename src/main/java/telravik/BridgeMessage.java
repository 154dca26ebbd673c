package telravik;

/**
 * Carries the plug-in's asynchronous answers to the game engine, as string messages.
 */
public final class BridgeMessage {

    /**
     * The engine's side of the bridge.
     */
    public interface Receiver {
        void onMessage(String message);
    }

    private static volatile Receiver receiver;

    private BridgeMessage() {}

    public static void setReceiver(Receiver receiver) {
        BridgeMessage.receiver = receiver;
    }

    /**
     * With no receiver set, the message is dropped.
     */
    public static void send(String message) {
        Receiver current = receiver;
        if (current != null) current.onMessage(message);
    }
}
