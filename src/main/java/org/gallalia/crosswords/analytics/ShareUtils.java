/*
 * Builds and launches a share chooser for a crossword game. shareGame picks the message wording
 * from the solved state and the saved share-template preference, and logs a complete or incomplete
 * share event. When previews are enabled, it renders a 600x600 PNG thumbnail into a share folder
 * under the app cache and exposes it through a FileProvider content URI. The text and any image
 * URI go into one ACTION_SEND intent, so a failed preview only drops the attachment.
 */
package org.gallalia.crosswords.analytics;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

import org.gallalia.crosswords.R;
import org.gallalia.crosswords.CrosswordLookup;
import org.gallalia.crosswords.Settings;
import org.gallalia.ararat.core.Crossword;
import org.gallalia.ararat.core.GameProgress;
import app.render.ThumbnailRenderer;


public final class ShareUtils {
    private final static String LOG_TAG = ShareUtils.class.getSimpleName();

    public final static int SHARE_TEMPLATE_DEFAULT = 1;
    public final static int SHARE_TEMPLATE_NO_SOURCE = 2;

    public static void shareGame(Context context, int providerId,
                                 Crossword game, GameProgress progress, long time) {
        SharedPreferences settings = Settings.INSTANCE.getPreferences(context);
        // Any stored value other than SHARE_TEMPLATE_NO_SOURCE, including an unknown one, falls
        // through to the default wording that names the source.
        int shareTemplate = settings.getInt("solveShareTemplate",
                SHARE_TEMPLATE_DEFAULT);

        // The time is in milliseconds, and integer division drops the fraction, so 65999 ms
        // becomes 65 seconds before formatting.
        String timeStr = DateUtils.formatElapsedTime(time / 1000);

        String subject;

        String source = CrosswordLookup.INSTANCE.getSourceTitle(providerId);
        // The placeholder fills the source slot of the default templates when the provider has no
        // title.
        if (null == source) {
            source = "?";
        }

        // A null progress counts as incomplete, so the message then carries no elapsed time.
        if (progress != null && progress.getSolved()) {
            if (shareTemplate == SHARE_TEMPLATE_NO_SOURCE) {
                subject = context.getString(R.string.share_complete_no_provider, game.getTitle(),
                        timeStr);
            }
            else {
                subject = context.getString(R.string.share_complete_default,
                        game.getTitle(), source, timeStr);
            }
            TrackerUtils.INSTANCE.logEvent("Share", "complete", null, null);
        }
        else {
            if (shareTemplate == SHARE_TEMPLATE_NO_SOURCE) {
                subject = context.getString(R.string.share_incomplete_no_provider, game.getTitle());
            }
            else {
                subject = context.getString(R.string.share_incomplete_default,
                        game.getTitle(), source);
            }
            TrackerUtils.INSTANCE.logEvent("Share", "incomplete", null, null);
        }

        Uri imageUri = null;
        // The preview is on when the preference has never been set.
        if (settings.getBoolean("shareIncludePreview", true)) {
            File outputDir = new File(context.getCacheDir(), "share");
            ThumbnailRenderer renderer = new ThumbnailRenderer(context);
            // If the folder is missing and cannot be created, the share goes out as text only.
            if (outputDir.exists() || outputDir.mkdir()) {
                File outputFile = new File(outputDir,
                        "share-" + System.currentTimeMillis() + ".png");
                try {
                    renderer.renderToFile(outputFile.toString(), game, progress, 600, 600, 6);
                    imageUri = FileProvider.getUriForFile(context,
                            "org.gallalia.crosswords.sharingprovider", outputFile);
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Error generating crossword thumbnail", e);
                }
            }
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
        if (imageUri != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        }
        context.startActivity(Intent.createChooser(shareIntent,
                context.getString(R.string.share)));
    }
}
