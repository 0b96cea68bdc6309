/*
 * Matches instructions by method name and starts the Intent a subclass builds in getIntent, then
 * reports success, or cancel when no Intent is built.
 */
package tech.cytetro.kit.ui.uri;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

/**
 * The action handler for all URI instructions. Handlers should
 * extend this class.
 */
public abstract class BaseInstructionHandler implements InstructionHandler {

    @NonNull
    private String mInstructionName;

    public BaseInstructionHandler(@NonNull String instructionName) {
        mInstructionName = instructionName;
    }

    @Override
    public boolean canHandleInstruction(@NonNull Instruction instruction) {
        // The reference check lets a null name match a null method; otherwise equals compares the
        // strings.
        return (instruction.getMethod() == mInstructionName ||
                (mInstructionName != null && mInstructionName.equals(instruction.getMethod())));
    }

    @Override
    public void handleInstruction(@NonNull Context context, Instruction instruction,
                                         InstructionHandlerCallback callback) {

        Intent intent = getIntent(context, instruction);

        if (intent != null) {
            context.startActivity(intent);
            callback.onSuccess();
        }
        else {
            // A null Intent counts as a cancel, which ends the chain.
            callback.onCancel();
        }
    }
}
