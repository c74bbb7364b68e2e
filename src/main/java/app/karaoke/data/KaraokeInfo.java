/*
 * Holds one karaoke entry; hidden starts true until explicitly set.
 */
package app.karaoke.data;

public class KaraokeInfo {
    public String index;
    public String name;
    public String address;
    public String phone;
    public boolean hidden = true;
}
