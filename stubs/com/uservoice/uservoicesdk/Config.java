/*
 * Stand-in for the UserVoice feedback service's settings: the feedback site's host.
 */
package com.uservoice.uservoicesdk;

public class Config {

    private final String mSite;

    public Config(String site) {
        mSite = site;
    }

    public String getSite() {
        return mSite;
    }
}
