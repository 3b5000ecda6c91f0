/*
 * Holds one X.501 name's attributes as UTF-8 bytes, filled by KSX509.toName; ou is never null and
 * ouCount always equals its length.
 */
package com.dalleria.crypto;

/**
 * The attributes of an X.501 name as raw UTF-8 bytes. The OUs are kept in the order the name
 * holds them; KSX509Util prints them from the last to the first.
 */
public class KSX501Name {
    public byte[] cn;
    public byte[] o;
    public byte[] c;
    public byte[] l;
    public byte[] st;
    public byte[][] ou = new byte[0][];
    public int ouCount;
}
