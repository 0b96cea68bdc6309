/*
 * Contract for one kind of instruction. matches decides whether it applies, resolveIntent may give
 * an Intent or null, and handle carries the instruction out and reports through the callback.
 */
package tech.cytetro.kit.ui.link;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import tech.cytetro.kit.ui.uri.Instruction;

public interface InstructionHandler {
	boolean matches(@NonNull Instruction instruction);
	@Nullable
	Intent resolveIntent(Context context, @NonNull Instruction instruction);
	void handle(@NonNull Context context, @NonNull Instruction instruction, @NonNull HandlerCallback callback);
}
