/* Thin names for the layout node's constructor and setters, as Compose UI's own layouts apply them. */
package nodes;

import androidx.compose.ui.node.ComposeUiNode;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * The casts erase each setter's typed parameters to Object so callers can pass any node and value,
 * and the suppressed warnings are those unchecked raw casts.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class NodeSetters {
    // The private constructor keeps the class from being instantiated, since it only holds static
    // fields.
    private NodeSetters() {}

    // Each field reads the ComposeUiNode companion's function once, when the class loads, so every
    // caller shares that same function instance.
    public static final Function0<Object> CONSTRUCTOR = (Function0) ComposeUiNode.Companion.getConstructor();
    public static final Function2<Object, Object, Unit> SET_MEASURE_POLICY =
            (Function2) ComposeUiNode.Companion.getSetMeasurePolicy();
    public static final Function2<Object, Object, Unit> SET_LOCALS =
            (Function2) ComposeUiNode.Companion.getSetResolvedCompositionLocals();
    public static final Function2<Object, Object, Unit> SET_KEY_HASH =
            (Function2) ComposeUiNode.Companion.getSetCompositeKeyHash();
    public static final Function2<Object, Object, Unit> SET_MODIFIER =
            (Function2) ComposeUiNode.Companion.getSetModifier();
}
