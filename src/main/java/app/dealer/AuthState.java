/*
 * Shared between a screen and its worker threads. The workers read rooms, and running is checked
 * before each report reaches the screen.
 */
package app.dealer;

import java.util.ArrayList;

/**
 * The room list of an authorization screen and the worker that fills it.
 */
public class AuthState {
    public ArrayList<SpinnerConfig> rooms = new ArrayList<SpinnerConfig>();
    /** Copy of rooms taken when the list was last read. */
    public ArrayList<SpinnerConfig> selectedRooms;
    /** Set on teardown, so that no new list read starts. */
    public boolean running;
    public Thread worker;
    public Runnable task;
}
