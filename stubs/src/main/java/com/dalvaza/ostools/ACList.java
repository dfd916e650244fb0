/* Stand-in for the platform's OS tools library (access control), read here with java.nio. */
package com.dalvaza.ostools;

/** The access control of one file: its owner's and group's tokens (names as the filesystem gives them) and its entries. */
public class ACList {
    public String owner;
    public String group;
    public ACEntry[] entries = new ACEntry[0];
}
