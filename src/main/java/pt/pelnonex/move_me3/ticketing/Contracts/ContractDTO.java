/*
 * Deserialization target for the contracts reply; its payload list holds the parsed contracts.
 */
package pt.pelnonex.move_me3.ticketing.Contracts;

import java.util.ArrayList;
import java.util.List;

import pt.pelnonex.move_me3.datatypes.Contract;

public class ContractDTO {
    private final List<Contract> payload = new ArrayList<>();

    public List<Contract> getPayload() { return payload; }
}
