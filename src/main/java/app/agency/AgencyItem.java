package app.agency;

/**
 * One row of the agency and deal lists: an agency (idx, address, name, phone) or a trade (idx,
 * description, counterpart name, status). name is the index sent back to the server.
 */
public class AgencyItem {
    public String name;
    public String location;
    public String agentCode;
    public String agentIndex;
    public String phoneNumber;
    public boolean checked;

    public AgencyItem(String name, String location, String agentCode, String agentIndex) {
        this.name = name;
        this.location = location;
        this.agentCode = agentCode;
        this.agentIndex = agentIndex;
        this.phoneNumber = agentIndex;
    }
}
