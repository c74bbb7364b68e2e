/*
 * This is a plain holder filled from server tags by DealListTask.sendItems. AgentDealCheckAdapter
 * reads checked, and AgencySubmitTask clears it after each accepted request.
 */
package app.agency;

/**
 * One row of the agency and deal lists: an agency (idx, address, name, phone) or a trade (idx,
 * description, counterpart name, status). idx is the index sent back to the server.
 */
public class AgencyItem {
    public String idx;
    public String location;
    public String displayName;
    public String detail;
    public String phoneNumber;
    public boolean checked;

    public AgencyItem(String idx, String location, String displayName, String detail) {
        this.idx = idx;
        this.location = location;
        this.displayName = displayName;
        this.detail = detail;
        this.phoneNumber = detail;
    }
}
