/*
 * Mapping target for a client info response; the view model reads only the first ClientInfo in its
 * list.
 */
package pt.pelnonex.move_me3.ticketing.Purchase.PickType;

import java.util.ArrayList;
import java.util.List;

import pt.pelnonex.move_me3.datatypes.ClientInfo;

public class ClientInfoDTO {

    private final List<ClientInfo> data;

    public ClientInfoDTO() {
        data = new ArrayList<>();
    }

    public List<ClientInfo> getData() {
        return data;
    }

}
