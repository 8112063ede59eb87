// Stand-in for the app maker's private helper com.chanel.lib.MailHelper (no registry serves it):
// opens the user's mail app with a new message.
package com.chanel.lib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MailHelper {

    public static void sendMail(Context context, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(intent);
    }
}
