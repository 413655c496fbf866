/*
 * Runnable that calls the manager's availability object with the manager's context.
 */
package app.playservices;

public final class ClientRunnable implements Runnable {
    
    private final ApiClientManager owner;

    public ClientRunnable(ApiClientManager manager) {
        super();
        this.owner = manager;
    }
    
    @Override
    public final void run() {
        ApiClientManager.getApiAvailability(this.owner).a(ApiClientManager.getContext(this.owner));
    }
    
}
