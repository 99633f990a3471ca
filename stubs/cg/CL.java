package cg;

/**
 * Stand-in for the handset platform SDK's callback interface (the SDK itself cannot be had).
 * Only the callback that the stand-in platform calls is declared.
 */
public interface CL {
    /** The platform's own screen is done: the game takes over. */
    void onGS();
}
