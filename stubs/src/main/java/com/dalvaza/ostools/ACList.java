/* Stand-in for the platform's OS tools library (access control), read here with java.nio. */
package com.dalvaza.ostools;

/** The access control of one file: its owner's token (the owner's name as the filesystem gives it). */
public class ACList {
    public String owner;
}
