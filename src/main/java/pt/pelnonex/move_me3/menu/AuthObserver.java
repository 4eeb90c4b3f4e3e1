/*
 * Callback for components that must react when the user logs out.
 */
package pt.pelnonex.move_me3.menu;

public interface AuthObserver {
    public void onLogout();
}
