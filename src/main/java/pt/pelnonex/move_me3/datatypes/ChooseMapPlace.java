/*
 * Place subclass built from a name alone, adding no fields or behaviour of its own.
 */
package pt.pelnonex.move_me3.datatypes;

public class ChooseMapPlace extends Place{

    public ChooseMapPlace(String name) {
        super(name);
    }
}
