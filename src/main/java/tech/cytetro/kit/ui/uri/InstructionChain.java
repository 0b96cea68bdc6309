package tech.cytetro.kit.ui.uri;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * A chain of URI instructions. The chain exists as a FIFO queue
 * of instructions extracted in order from the URI. The mutated
 * instance is not bound to the source URI.
 *
 */
public class InstructionChain {
    private static final String TAG = "InstructionChain";
    private static final String UTF_8 = "UTF-8";
    private LinkedList<Instruction> mInstructions;
    private Uri mUri;

    public InstructionChain(Uri uri) {
        mUri = uri;
        mInstructions = new LinkedList<>(getInstructions(uri));
    }

    @Nullable
    private static String decodeParam(String param) {
        try {
            return URLDecoder.decode(param, UTF_8);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "charset problem for string " + param + " " + e.getMessage());
            return null;
        }
    }

    public LinkedList<Instruction> getInstructions() {
        return mInstructions;
    }

    public String toString() {
        return mUri.toString();
    }

    public Instruction first() {
        return mInstructions.size() > 0 ? mInstructions.get(0) : null;
    }

    /**
     * Extract the instructions from the URI.
     * @param uri The URI
     * @return the instructions in URI order
     */
    @NonNull
    private Collection<Instruction> getInstructions(@NonNull Uri uri) {
        Collection<Instruction> instructions = new ArrayList<>();

        if (uri.getPath().length() < 1) {
            return instructions;
        }

        // get the uri path minus leading slash
        String encodedPath = uri.getEncodedPath().substring(1);

        // split on the path components
        List<String> parts = new ArrayList<>(
                Arrays.asList(encodedPath.split("/")));

        // make iqnect://foo the same as iqnect:///foo to handle slightly malformed uris
        parts.add(0, uri.getAuthority());

        Log.d(TAG, "parts: " + parts);

        // create instructions from pairs of components
        // make sure there's at least one more pair
        for (int i = 0; i + 1 < parts.size(); i+= 2) {
            Instruction instruction = new Instruction(parts.get(i), decodeParam(parts.get(i + 1)));
            instructions.add(instruction);
            Log.d(TAG, "url instruction: " + instruction.getMethod() + " " + instruction.getParam());
        }

        return instructions;
    }
}
