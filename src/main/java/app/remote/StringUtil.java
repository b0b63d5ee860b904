/*
 * appendIndex concatenates, so ("ch", 3) gives "ch3".
 */
package app.remote;

public abstract class StringUtil {
    public static String appendIndex(String s,int i){return new StringBuilder(s).append(i).toString();}
}
