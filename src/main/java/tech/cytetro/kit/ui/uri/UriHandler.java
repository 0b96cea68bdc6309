package tech.cytetro.kit.ui.uri;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;

import tech.cytetro.kit.ui.app.SearchResultActivity;
import tech.cytetro.kit.ui.web.WebActivity;

/**
 * Support URIs in the IqNect format.
 * URIs may have a series of one or more instructions with optional
 * parameters. The handlers are iterated for each URI and extract a queue
 * of actions to perform, which are processed in turn.
 */
public class UriHandler {

    private static final String TAG = "UriHandler";
    private Collection<InstructionHandler> mInstructionHandlers = new ArrayList<>();

    private final static String SCHEME = "iqnect";

    private InstructionHandler mFullScreenInstructionHandler =
            new BaseInstructionHandler("fullscreen") {
                @Override
                public Intent getIntent(Context context, Instruction instruction) {
                    return fullscreenIntent(context, Uri.parse(instruction.getParam()));
                }
            };

    private InstructionHandler mSearchInstructionHandler =
            new BaseInstructionHandler("iq") {
        @Override
        public boolean canHandleInstruction(Instruction instruction) {
            return "iq".equals(instruction.getMethod()) || "url".equals(instruction.getMethod());
        }

        @Override
        public Intent getIntent(Context context, Instruction instruction) {
            // Full screen search is disabled.
            return null;
        }
    };

    public UriHandler(Gson gson) {
        registerInstructionHandler(mFullScreenInstructionHandler);
        registerInstructionHandler(mSearchInstructionHandler);
    }

    /**
     * Determine whether the uri is in IqNect or web format
     * and execute the appropriate handlers.
     *
     * Returns whether the uri scheme was handled or not.
     */
    public boolean handleUri(@NonNull Context context, @NonNull Uri uri) {

        Log.d(TAG,"handleUri:" + "uri=" + uri.toString());

        if (SCHEME.equalsIgnoreCase(uri.getScheme())) {
            executeChain(context, new InstructionChain(uri));
            return true;
        }
        else {
            Intent intent = getNonIqnectIntent(context, uri);
            if (intent != null) {
                context.startActivity(intent);
                return true;
            }
            else {
                return false;
            }
        }
    }

    private void executeChain(
            @NonNull final Context context,
            @NonNull final InstructionChain chain) {
        final Instruction instruction = chain.first();
        final InstructionHandler handler = getHandler(instruction);
        if (instruction == null || handler == null) {
            return;
        }

        Log.d(TAG, "executing instruction: " + instruction);

        handler.handleInstruction(context, instruction, new InstructionHandlerCallback() {
            @Override
            public void onSuccess() {
                // remove this instruction from the chain
                chain.getInstructions().pollFirst();
                if (chain.getInstructions().size() == 0) {
                    finish();
                }
                else {
                    // launch next instruction after this one has finished executing
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            executeChain(context, chain);
                        }
                    });
                }
            }

            @Override
            public void onCancel() {
                finish();
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG ,"instruction handler onError " + e);
                finish();
            }

            private void finish() {
                Log.d(TAG, "chain finished executing: " + chain);
            }
        });
    }

    @Nullable
    private InstructionHandler getHandler(@Nullable Instruction instruction) {

        if (instruction == null) {
            return null;
        }

        for (InstructionHandler handler : mInstructionHandlers) {
            if (handler.canHandleInstruction(instruction)) {
                return handler;
            }
        }

        // no handler for instruction
        Log.d(TAG, "no handler for instruction: " + instruction);

        return null;
    }

    /**
     * Handles full screen and network uris:
     *
     * 1. Full screen video URIs are viewed in full screen
     *
     * 2. Common intents:
     *   tel:
     *   mailto:
     *   market://
     *   Viewed in the appropriate application.
     *
     * 3. Wirewax info URIs:
     *   http://player.wirewax.com/appGo.php
     *   Viewed in SearchResultActivity.
     */
    @Nullable
    private Intent getNonIqnectIntent(@NonNull Context context, @NonNull Uri uri) {

        if (uri.toString().startsWith("http://embed.wirewax.com")) {
            Log.d(TAG, "full screen uri: " + uri);
            return fullscreenIntent(context, uri);
        }
        else if (isViewableProtocol(uri)) {
            Log.d(TAG, "viewable uri: " + uri);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            return intent;
        }
        else if (uri.toString().startsWith("http://player.wirewax.com/appGo.php")) {
            Log.d(TAG, "wirewax info uri: " + uri);

            return SearchResultActivity.newIntentWithUri(context, uri);
        }
        else {
            return null;
        }
    }

    public void registerInstructionHandler(InstructionHandler handler) {
        mInstructionHandlers.add(handler);
    }

    private boolean isViewableProtocol(Uri uri) {
        String uriString = uri.toString();
        return uriString.startsWith("market://") ||
               uriString.startsWith("tel:") ||
               uriString.startsWith("mailto:");
    }

    @Nullable
    private Intent fullscreenIntent(Context context,Uri uri) {
        return WebActivity.createIntent(
                context,
                null,
                uri,
                true);
    }
}
