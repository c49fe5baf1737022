/*
 * Stand-in for the UserVoice feedback service, which no reachable registry serves: launching it
 * opens the configured feedback site in the browser.
 */
package com.uservoice.uservoicesdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class UserVoice {

    private static Config sConfig = null;

    public static void init(Config config, Context context) {
        sConfig = config;
    }

    public static void launchUserVoice(Context context, int flags) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + sConfig.getSite()));
        intent.setFlags(flags);
        context.startActivity(intent);
    }
}
