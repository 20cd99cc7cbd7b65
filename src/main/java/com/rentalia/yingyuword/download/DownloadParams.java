/*
 * Holds the flags attached to a download as its tag; DownloadBroadcaster copies them into every
 * broadcast it sends.
 */
package com.rentalia.yingyuword.download;

public class DownloadParams {

    public boolean upgrade;
    public boolean background;
}
