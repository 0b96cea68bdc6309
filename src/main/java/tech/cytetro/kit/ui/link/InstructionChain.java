/*
 * Turns a URI into an ordered queue of name and argument instructions. The authority gives the
 * first name, and the path segments then alternate argument, name, argument. Each argument is
 * URL-decoded. The queue is built once in the constructor and handed out as the live list, so
 * callers consume it by removing from the front. getFirst reads the head, or null once the queue
 * is empty.
 */
package tech.cytetro.kit.ui.link;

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

import tech.cytetro.kit.ui.uri.Instruction;

public class InstructionChain {
	private Uri uri;
	private LinkedList<Instruction> instructions;

	public InstructionChain(Uri uri) {
		this.uri = uri;
		this.instructions = new LinkedList<>(parseInstructions(uri));
	}

	@Nullable
	private static String urlDecode(String encoded) {
		try {
			return URLDecoder.decode(encoded, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			Log.e("InstructionChain", "charset problem for string " + encoded + " " + ex.getMessage());
		}
		// Reached only if decoding throws; the instruction is then built with a null argument.
		return null;
	}

	public LinkedList<Instruction> getInstructions() {
		return instructions;
	}

	@Override
	public String toString() {
		return uri.toString();
	}

	public Instruction getFirst() {
		return instructions.size() > 0 ? instructions.get(0) : null;
	}

	@NonNull
	private Collection<Instruction> parseInstructions(@NonNull Uri dataUri) {
		// URI is of format: iqnect://<name>/<argument>/<name>/<argument>...
		Collection<Instruction> result = new ArrayList<>();
		// An empty path yields no instructions, even when the authority names one.
		if (dataUri.getPath().length() < 1) {
			return result;
		}
		// Dropping the leading slash stops split from producing an empty first segment.
		String encodedPath = dataUri.getEncodedPath().substring(1);

		List<String> parts = new ArrayList<>(Arrays.asList(encodedPath.split("/")));
		parts.add(0, dataUri.getAuthority());
		Log.d("InstructionChain", "parts: " + parts);
		for (int i = 0; i + 1 < parts.size(); i += 2) {
			Instruction instruction =
					new Instruction(parts.get(i), urlDecode(parts.get(i + 1)));
			result.add(instruction);
			Log.d("InstructionChain", "url instruction: " + instruction.getMethod() + " "
					+ instruction.getParam());
		}
		return result;
	}
}
