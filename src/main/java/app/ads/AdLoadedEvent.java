package app.ads;

/**
 * EventBus event posted when a feed ad has loaded, so lists showing ad rows refresh.
 */
public class AdLoadedEvent {
}
