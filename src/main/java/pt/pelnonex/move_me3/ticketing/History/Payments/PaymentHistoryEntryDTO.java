/*
 * Holds the list of payment entries that a payments history response body is mapped into; the list
 * starts empty.
 */
package pt.pelnonex.move_me3.ticketing.History.Payments;

import java.util.ArrayList;
import java.util.List;

import pt.pelnonex.move_me3.datatypes.PaymentHistoryEntry;

public final class PaymentHistoryEntryDTO {

    private final List<PaymentHistoryEntry> payload = new ArrayList<>();

    public List<PaymentHistoryEntry> getPayload() {
        return payload;
    }
}
