/*
 * Immutable record wrapping one token string, with record-generated accessor, equals and hashCode.
 */
package pt.pelnonex.move_me3.datatypes;

public record NotificationToken(String token) {
}
