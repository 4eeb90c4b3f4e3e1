package pt.pelnonex.move_me3.datatypes;

/**
 * Billing data of the logged client, as Gson reads it from the client data reply.
 */
public class ClientInfo {
    private String name;
    private String email;
    private String nif;
    private String address;
    private String zipCode;

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getNif() {
        return nif;
    }

    public String getAddress() {
        return address;
    }

    public String getZipCode() {
        return zipCode;
    }
}
