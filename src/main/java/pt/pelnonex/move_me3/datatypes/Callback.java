/*
 * Generic single-method listener: onResult receives one value of type T.
 */
package pt.pelnonex.move_me3.datatypes;

public interface Callback<T> {
    void onResult(T result);
}
