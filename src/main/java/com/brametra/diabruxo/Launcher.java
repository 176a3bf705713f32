package com.brametra.diabruxo;

/**
 * The main class used to start the application.
 */
public class Launcher {

    /**
     * Constructs a {@link Launcher}.
     */
    public Launcher() {
        // Do nothing
    }

    /**
     * Starts the application.
     *
     * @param args the arguments
     */
    public static void main(String[] args) {
        // Delegates to App.main, passing the arguments unchanged.
        App.main(args);
    }
}
