package unnamed;

/**
 * Receives the events of menus, dialogs and the canvas: an id, a key or argument, and the object
 * that sent it.
 */
public interface ActionListener {

    void onEvent( int id, int key, Object payload );

}
