/*
 * Base handler that matches instructions whose method equals a fixed name. It runs an instruction
 * by starting the Intent from resolveIntent, so subclasses only supply that Intent.
 */
package tech.cytetro.kit.ui.link;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import tech.cytetro.kit.ui.uri.Instruction;

/**
 * Handles the instructions for one specific web/url command
 */
public abstract class NamedInstructionHandler implements InstructionHandler {
	@NonNull
	private String name;

	public NamedInstructionHandler(@NonNull String name) {
		this.name = name;
	}

	@Override
	public boolean matches(@NonNull Instruction instruction) {
		// The reference check covers two equal references, including both null; equals covers
		// equal strings.
		return instruction.getMethod() == name || (name != null && name.equals(instruction.getMethod()));
	}

	@Override
	public void handle(@NonNull Context context, Instruction instruction, HandlerCallback handlerCallback) {
		Intent intent = resolveIntent(context, instruction);
		// A null Intent starts nothing and reports failure, which ends the calling chain.
		if (intent != null) {
			context.startActivity(intent);
			handlerCallback.onSuccess();
		} else {
			handlerCallback.onFailure();
		}
	}
}
