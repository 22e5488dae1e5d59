package text

import androidx.compose.ui.text.font.FontWeight

object FontWeights {
    val EMPHASIZED = FontWeight.SemiBold
}
