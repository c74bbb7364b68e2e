/*
 * Plain holder of four strings, each null until assigned.
 */
package app.karaoke.data;

public class ResultInfo {

    public String label;
    public String value;
    public String detail;
    public String extra;
}
