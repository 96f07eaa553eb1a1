package account;

/**
 * Ошибка из POST /api/pair — превышен лимит устройств аккаунта (отвечает 403).
 * limit — максимальное число устройств аккаунта, если сервер вернул, иначе null.
 */
public final class PairDeviceLimitException extends IllegalStateException {

  private final Integer limit;

  /**
   * limit is null when the server sent no positive limit; the message is always
   * "pair_device_limit", so callers tell this case apart by type.
   */
  public PairDeviceLimitException(Integer limit) {
    super("pair_device_limit");
    this.limit = limit;
  }

  public final Integer getLimit() {
    return limit;
  }
}
