package app.notify;

/**
 * Constant names are sent to analytics through name(), so renaming one changes the recorded value.
 */
public enum ResultState {
    VSTAVLEN_SAM,      // Уже вставлен сам
    ZHDYOT_OCHEREDI,   // Ждёт очереди
    POZDNIY,           // Пришёл поздно
    VIDEO              // Видео
}
