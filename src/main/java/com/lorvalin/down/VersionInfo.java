/*
 * Fixed, publicly exposed version name and numeric version code constants.
 */
package com.lorvalin.down;

public class VersionInfo {
    public final static String VERSION_NAME = "1.0.0";
    public final static int VERSION_CODE = 1;
}
