/*
 * A data holder for one room of a shop with every field kept as unparsed text, so whoever reads it
 * must convert the auth numbers and dates.
 */
package app.karaoke.data;

/**
 * One room of a shop as the room lists report it. All fields are text, null until read.
 */
public class ShopAuthRecord {
    public String shopIdx;
    public String room;
    public String serial;
    public String uuid;
    public String currentAuth;
    public String requestDate;
    public String lastDate;
    public String requestAuth;
    public String authStatus;
    public String authStatusValue;
    public String authStatusRequestValue;
    /** "0" when the room is hidden from the room list. */
    public String hide;
}
