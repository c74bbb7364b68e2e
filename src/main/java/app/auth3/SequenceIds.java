/*
 * Static shared counters. nextSequence advances sequence by 7911 to 15820, because
 * (int)(Math.random()*7910) yields 0 to 7909 before 7911 is added.
 */
package app.auth3;

public class SequenceIds {
    public static int sequence = 10001;
    public static int mbcCursor = 0;
    public static int kbsCursor = 0;
    public static int lineD = 1001;
    public static int pasCursor = 20002;
    public static int totCursor = 2002;


    public static int nextSequence() {
        return sequence = sequence + (int) (Math.random() * 7910) + 1 + 7910;
    }
}
