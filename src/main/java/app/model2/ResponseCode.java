package app.model2;

/**
 * Values of a server answer's "Code" field as passed to the callbacks (see ApiPaths.stateActive).
 */
public class ResponseCode {
    public static final int SUCCESS = 1;
}
