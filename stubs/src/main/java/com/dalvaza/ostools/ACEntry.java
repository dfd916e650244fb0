/* Stand-in for the platform's OS tools library (access control), read here with java.nio. */
package com.dalvaza.ostools;

/** One access control entry: who ("*" for everyone), the rights as rwx bits (4 read, 2 write, 1 execute), allow or deny. */
public class ACEntry {
    public String identifier;
    public int flags;
    public boolean deny;

    public ACEntry(String identifier, int flags, boolean deny) {
        this.identifier = identifier;
        this.flags = flags;
        this.deny = deny;
    }
}
