// Stand-in for Fast Android Networking (com.androidnetworking): request priority (kept, not used for scheduling).
package com.androidnetworking.common;

/**
 * Lacks the IMMEDIATE level of the library's Priority.
 */
public enum Priority {
    LOW, MEDIUM, HIGH
}
