/* Thin name for the row scope's weight modifier element, which Compose keeps internal to Kotlin callers. */
package layout;

import androidx.compose.foundation.layout.LayoutWeightElement;
import androidx.compose.ui.Modifier;

public final class RowWeights {
    private RowWeights() {}

    public static Modifier element(float weight, boolean fill) {
        return new LayoutWeightElement(weight, fill);
    }
}
