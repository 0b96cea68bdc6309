package tech.cytetro.kit.ui.uri;

import android.support.annotation.Nullable;

/**
 * A parsed URI instruction. For example, "url/<the-url>".
 * One or more of these may exist in a URI, and are executed in order
 * from left to right. Once successful, the instruction and any params are
 * removed from the chain. The user may cancel an instruction, and the
 * entire chain of instructions is also terminated.
 *
 */
public class Instruction {
    private String mMethod;

    @Nullable
    private String mParam;

    public Instruction(String method, @Nullable String param) {
        mMethod = method;
        mParam = param;
    }

    public String getMethod() {
        return mMethod;
    }

    @Nullable
    public String getParam() {
        return mParam;
    }

    public String toString() {
        return String.format("%s/%s",
                mMethod,
                mParam);
    }
}
