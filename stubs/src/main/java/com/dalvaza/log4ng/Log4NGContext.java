/* Stand-in for the host platform's logging context (the platform that loads connectors is not available here). */
package com.dalvaza.log4ng;

import org.apache.log4j.NDC;

/** A stack of context labels attached to the log lines of the current thread. */
public class Log4NGContext {
    public static void push(String context) {
        NDC.push(context);
    }

    public static void pop() {
        NDC.pop();
    }
}
