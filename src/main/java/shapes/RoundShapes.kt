package shapes

import androidx.compose.foundation.shape.CircleShape

object RoundShapes {
    fun circle() = CircleShape
}
