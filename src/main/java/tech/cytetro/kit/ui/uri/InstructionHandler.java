package tech.cytetro.kit.ui.uri;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * This handler instance shares instances between uri
 * executions, so it must have no internal state.
 *
 */
public interface InstructionHandler {

    boolean canHandleInstruction(@NonNull Instruction instruction);

    void handleInstruction(
            @NonNull Context context,
            @NonNull Instruction instruction,
            @NonNull InstructionHandlerCallback callback);

    @Nullable
    Intent getIntent(
            Context context,
            @NonNull Instruction instruction);
}
