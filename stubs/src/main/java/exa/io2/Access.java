/* Stand-in for the platform's native file reader library (access modes). */
package exa.io2;

/** How a file is opened. */
public enum Access {
    Read, Sequential, DirectIO
}
