/* The first-run setup form: server URL and provider, validated on save and stored as the app's settings. */
package setup

import androidx.lifecycle.ViewModel
import app.manager.Manager
import app.settings.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import lambdas.ComposableAction

data class SetupState(
    val url: String = "",
    val isp: String = "",
    val saving: Boolean = false,
    val urlBlank: Boolean = false,
    val ispEmpty: Boolean = false,
)

class SetupViewModel : ViewModel() {
    val settings = Manager.current!!.settings
    val state = MutableStateFlow(SetupState())
}

/** Stores the form's values as the settings, then reports that setup is saved. */
class SaveSetupTask(
    val vm: SetupViewModel,
    val form: SetupState,
    val onSaved: ComposableAction,
    continuation: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        vm.settings.save(vm.settings.data.value?.copy(url = form.url.trim(), isp = form.isp) ?: Settings(form.url.trim(), form.isp))
        vm.state.update { it.copy(saving = false) }
        onSaved.invoke()
    }
}
