/*
 * Settings screen that turns preference clicks into actions: sharing a canned message, opening
 * store pages, showing the bundled license text, and confirming thumbnail deletion. onCreate
 * inflates the preference XML and registers this activity as the click listener on five
 * preferences, and onPreferenceClick dispatches on the clicked preference's key. Both dialogs go
 * through the activity's managed-dialog mechanism, so showDialog(id) leads to onCreateDialog,
 * which builds the dialog for id 1 (license) or id 2 (thumbnail deletion).
 */
package com.evririx.carbuncle;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

public class CarbunclePreference extends PreferenceActivity
    implements Preference.OnPreferenceClickListener {
    protected Preference tweetPreference;
    protected Preference developerPreference;
    protected Preference openSourcePreference;

    /**
     * Sends the tweet_message string as plain text through ACTION_SEND, so whichever installed app
     * accepts that intent composes the post.
     */
    private void shareOnTwitter() {
        Uri uri = Uri.parse("http://twitter.com/");
        Intent intent = new Intent(Intent.ACTION_SEND, uri);
        intent.setType("text/plain");
        Resources resources = getResources();
        intent.putExtra(Intent.EXTRA_TEXT,
            resources.getString(R.string.tweet_message));
        startActivity(intent);
    }

    /**
     * Opens the store details page for the package named in the URI; with no app handling the
     * market scheme, startActivity throws ActivityNotFoundException.
     */
    private void openExVersionMarket() {
        Uri uri = Uri.parse("market://details?id=com.example.carbuncleex");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Opens a store search for the publisher's apps, with the same dependence on a market handler.
     */
    private void openDeveloperPage() {
        Uri uri = Uri.parse("market://search?q=pub:Example%20Soft");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Id 1 maps to the license dialog in onCreateDialog, so the ids used here, in
     * onPreferenceClick and there must stay in step.
     */
    private void showLicenseDialog() { showDialog(1); }

    /**
     * Builds the license dialog with the raw license resource as its message, decoded with the
     * platform default charset. If reading fails, a toast reports it and the dialog is still
     * returned, titled but with no message.
     */
    private Dialog createLicenseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.opensourcelicense);
        Resources resources = getResources();
        try {
            InputStream inputStream = resources.openRawResource(R.raw.license);
            byte buf[] = new byte[inputStream.available()];
            while (inputStream.read(buf) != -1);
            builder.setMessage(new String(buf));
            inputStream.close();
        } catch (IOException e) {
            Toast.makeText(this, R.string.faild_lisence_load, Toast.LENGTH_LONG)
                 .show();
        }
        return builder.create();
    }

    /**
     * Builds the deletion confirmation; only the positive button does any work, starting a
     * ThumbnailDeleteTask tied to this activity.
     */
    private Dialog createDeleteThumbnailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.delete_thumnail_title);
        builder.setMessage(R.string.confirm_delete_thumnail);
        builder.setPositiveButton(R.string.yes,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ThumbnailDeleteTask thumbnailDeleteTask =
                        new ThumbnailDeleteTask(CarbunclePreference.this);
                    thumbnailDeleteTask.execute();
                }
            });
        // A null listener still dismisses the dialog when pressed, so cancel has no other effect.
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window w = getWindow();
        // Hides the status bar while this screen is shown.
        w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        addPreferencesFromResource(R.xml.preference);
        tweetPreference = findPreference("tweet_key");
        tweetPreference.setOnPreferenceClickListener(this);
        openSourcePreference = findPreference("open_source_key");
        openSourcePreference.setOnPreferenceClickListener(this);
        developerPreference = findPreference("evririx_key");
        developerPreference.setOnPreferenceClickListener(this);
        Preference delete_thumnail = findPreference("delete_thumnail_key");
        delete_thumnail.setOnPreferenceClickListener(this);
        Preference ex_version = findPreference("ex_version_key");
        ex_version.setOnPreferenceClickListener(this);
    }

    /**
     * Called once per id by showDialog; the activity then keeps and reuses the returned dialog, so
     * the license text is read only the first time. Unknown ids return null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 1:
            dialog = this.createLicenseDialog();
            break;
        case 2:
            dialog = this.createDeleteThumbnailDialog();
            break;
        default:
            break;
        }
        return dialog;
    }

    /**
     * Dispatches by key; the keys must match those registered in onCreate. Returning true marks
     * every click as handled, including keys with no branch.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if ("tweet_key".equals(key)) {
            this.shareOnTwitter();
        } else if ("open_source_key".equals(key)) {
            this.showLicenseDialog();
        } else if ("evririx_key".equals(key)) {
            this.openDeveloperPage();
        } else if ("delete_thumnail_key".equals(key)) {
            this.showDialog(2);
        } else if ("ex_version_key".equals(key)) {
            this.openExVersionMarket();
        }
        return true;
    }
}
