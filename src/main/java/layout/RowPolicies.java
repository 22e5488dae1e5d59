/* Thin name for the row measure policy that Compose's Row uses. */
package layout;

import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.foundation.layout.RowKt;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.layout.MeasurePolicy;
import runtime.Composer;

/**
 * Lets callers outside Kotlin build the measure policy that Compose's Row uses.
 */
public final class RowPolicies {
    private RowPolicies() {}

    public static MeasurePolicy create(Arrangement.Horizontal arrangement, Alignment.Vertical alignment,
                                       Composer composer, int changed) {
        // Unwraps the runtime.Composer to the Compose runtime's own composer. The other arguments
        // pass through unchanged.
        return RowKt.rowMeasurePolicy(arrangement, alignment, composer.getReal(), changed);
    }
}
