package preset.ui

import com.braritec.asrkb.store.AsrSettings
import com.braritec.asrkb.store.SpeechPreset
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json

/** The speech presets and the selected one, for [PresetBinder]; every change is saved in [AsrSettings]. */
class PresetViewModel(private val prefs: AsrSettings) {
    data class State(val presets: List<SpeechPreset>, val selectedId: String) {
        val selectedPreset: SpeechPreset? get() = presets.firstOrNull { it.id == selectedId }

        /** The editor works on the selected preset, so it is off while none is selected. */
        val enabled: Boolean get() = selectedPreset != null
    }

    /**
     * The stored selection is used as is. An id that matches no stored preset leaves
     * selectedPreset null, which turns the editor off.
     */
    private val _state = MutableStateFlow(State(load(), prefs.selectedPresetId))
    val state: StateFlow<State> = _state

    fun selectPreset(id: String) = save(_state.value.presets, id)

    /** Adds an empty preset with [name] and selects it. */
    fun createPreset(name: String) {
        val preset = SpeechPreset(UUID.randomUUID().toString(), name, "")
        save(_state.value.presets + preset, preset.id)
    }

    /** Removes the preset; when it was the selected one, the first left is selected. */
    fun deletePreset(id: String) {
        val s = _state.value
        val left = s.presets.filter { it.id != id }
        // When the last preset goes, the selection becomes "", which matches no id, so the editor
        // turns off.
        save(left, if (s.selectedId == id) left.firstOrNull()?.id ?: "" else s.selectedId)
    }

    fun updateName(name: String) = edit { it.copy(name = name) }

    fun updateContent(content: String) = edit { it.copy(content = content) }

    private fun edit(change: (SpeechPreset) -> SpeechPreset) {
        val s = _state.value
        // Only the selected preset is changed. With no valid selection nothing matches, and the
        // list is saved unchanged.
        save(s.presets.map { if (it.id == s.selectedId) change(it) else it }, s.selectedId)
    }

    /**
     * Settings are written before the state is published, so observers only see what is already
     * stored.
     */
    private fun save(presets: List<SpeechPreset>, selectedId: String) {
        prefs.speechPresets = Json.encodeToString(presets)
        prefs.selectedPresetId = selectedId
        _state.value = State(presets, selectedId)
    }

    /**
     * Stored text that fails to decode gives an empty list instead of an exception.
     */
    private fun load(): List<SpeechPreset> =
        runCatching { Json.decodeFromString<List<SpeechPreset>>(prefs.speechPresets) }.getOrDefault(emptyList())
}
