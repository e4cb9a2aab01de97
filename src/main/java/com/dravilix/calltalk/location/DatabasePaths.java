/*
 * Process-wide holder for the database directory path, which the CallTracerDatabase constructor
 * sets.
 */
package com.dravilix.calltalk.location;

public class DatabasePaths {
    public static String databasePath = "";
}
