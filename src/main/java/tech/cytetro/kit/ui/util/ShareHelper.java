package tech.cytetro.kit.ui.util;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import tech.cytetro.kit.R;

public class ShareHelper {

	/**
	 * Offers the URL to the apps that can send text, through the system chooser.
	 */
	public static void shareUrl(@NonNull Context context, @NonNull String url) {
		Intent intent = new Intent(Intent.ACTION_SEND);

		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, url);

		context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_via)));
	}
}
