package account;

import kotlin.io.CloseableKt;

import android.content.Context;
import android.os.Build;

import com.braritec.asrkb.store.AsrSettings;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

import app.network.HttpClients;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import analytics.Analytics;

/**
 * Клиент аккаунта: привязка устройства, обновление JWT, сохранение токенов/email/tier
 * в {@link AsrSettings}, телеметрия через {@link Analytics#logEvent}.
 *
 * <p>{@link #refreshToken} и {@link #pairDevice} — <b>синхронные</b>, вызывать с фонового потока.
 */
public final class AccountManager {

    /**
     * The single shared instance; the private constructor prevents any other.
     */
    public static final AccountManager INSTANCE = new AccountManager();

    /** Если задан, используется вместо общего клиента при обновлении токена. */
    private static volatile OkHttpClient clientOverride;

    /**
     * Both POST bodies, pairing and refresh, are sent with this media type.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.Companion.get("application/json");

    private AccountManager() {}

    // ── Telemetry ("account" event) ───────────────────────────────────────────

    private void trackTokenState(Context ctx, String action, AsrSettings prefs, String result) {
        // Telemetry needs a context. refreshToken$default passes null, so those calls report
        // nothing.
        if (ctx == null) return;
        try {
            // Seconds, the same unit as getExpiresAt. expiresInSec goes negative once the token
            // has expired.
            long now = System.currentTimeMillis() / 1000;
            Analytics.INSTANCE.logEvent(ctx, "account", action, MapsKt.mapOf(
                    TuplesKt.to("result", result),
                    TuplesKt.to("connected", (Boolean) prefs.isConnected()),
                    TuplesKt.to("hasToken", (Boolean) !StringsKt.isBlank(prefs.getAccessToken())),
                    TuplesKt.to("hasRefresh", (Boolean) !StringsKt.isBlank(prefs.getRefreshToken())),
                    TuplesKt.to("expiresInSec", (Long) (prefs.getExpiresAt() - now)),
                    TuplesKt.to("tier", (String) prefs.getTier())
            ));
        } catch (Throwable ignored) {
            // Ошибки телеметрии игнорируются.
        }
    }

    // ── Token lifecycle ───────────────────────────────────────────────────────

    /**
     * Вариант {@link #refreshToken} с параметрами по умолчанию (force = false, context = null).
     *
     * @throws JSONException при сборке тела запроса
     */
    public static /* synthetic */ void refreshToken$default(
            AccountManager accountManager,
            AsrSettings asrSettings,
            boolean z,
            Context context,
            int i2,
            Object obj) throws JSONException {
        // Bit 2 means force was omitted and bit 4 means context was omitted. prefs has no default
        // and is always used as passed.
        if ((i2 & 2) != 0) {
            z = false;
        }
        if ((i2 & 4) != 0) {
            context = null;
        }
        accountManager.refreshToken(asrSettings, z, context);
    }

    /**
     * A field the server omits comes back from optString as an empty string. The guard before each
     * setter decides whether it overwrites the stored value. Nothing is saved here; callers save.
     */
    private void applyTokenResponse(AsrSettings prefs, JSONObject json) {
        String newToken = json.optString("access_token");
        Intrinsics.checkNotNull(newToken);
        if (!StringsKt.isBlank(newToken)) {
            prefs.setAccessToken(newToken);
        }
        String r = json.optString("refresh_token");
        Intrinsics.checkNotNull(r);
        if (!StringsKt.isBlank(r)) {
            prefs.setRefreshToken(r);
        }
        // expires_in is relative. For example, 3600 at now = 1000 gives expiresAt = 4600. Zero, a
        // negative or a missing value keeps the old expiry.
        long expiresIn = json.optLong("expires_in", 0);
        if (expiresIn > 0) {
            prefs.setExpiresAt(System.currentTimeMillis() / 1000 + expiresIn);
        }
        String email = json.optString("email");
        Intrinsics.checkNotNull(email);
        if (!StringsKt.isBlank(email)) {
            prefs.setEmail(email);
        }
        String tier = json.optString("tier");
        Intrinsics.checkNotNull(tier);
        if (!StringsKt.isBlank(tier)) {
            prefs.setTier(tier);
        }
    }

    /** Обнуляем сессию и сохраняем настройки. */
    public void clearTokens(AsrSettings prefs) {
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        // Empty strings, not null, are stored. expiresAt = 0 makes every later expiry check treat
        // the session as expired.
        prefs.setAccessToken("");
        prefs.setRefreshToken("");
        prefs.setExpiresAt(0);
        prefs.setEmail("");
        prefs.setTier("");
        prefs.save();
    }

    // ── High-level flows ──────────────────────────────────────────────────────

    /**
     * Вызвать с фонового потока. Если есть refresh-токен, но access пустой или протухает < 2 мин —
     * продлеваем (принудительно); при 401 — disconnect. Без refresh-токена ничего не делаем (anon).
     *
     * @throws JSONException при сборке тела запроса в {@link #refreshToken}
     */
    public synchronized void ensureFreshToken(Context context, AsrSettings prefs) throws JSONException {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        // Synchronized: a refresh token is good for one use, so concurrent callers renew it once.
        // Without a refresh token nothing is renewed; only the state is reported.
        if (StringsKt.isBlank(prefs.getRefreshToken())) {
            trackTokenState(context, "token_state", prefs,
                    StringsKt.isBlank(prefs.getAccessToken()) ? "anon" : "manual_token");
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        // A 120-second margin. Forcing the refresh bypasses refreshToken's own one-hour window.
        boolean accessValid = !StringsKt.isBlank(prefs.getAccessToken()) && (prefs.getExpiresAt() - now) > 120;
        if (accessValid) {
            trackTokenState(context, "token_state", prefs, "fresh");
            return;
        }
        refreshToken(prefs, true, context);
    }

    /**
     * Привязать устройство кодом → POST {@code /api/pair}.
     * При успехе сохраняет access/refresh/email/tier. Возвращает email
     * аккаунта (или пустую строку).
     *
     * @throws IllegalStateException при неуспешном ответе: на 403 с ошибкой device_limit —
     *     {@link PairDeviceLimitException}; иначе — {@code IllegalStateException("pair_failed_<code>")}
     */
    public String pairDevice(AsrSettings prefs, String code) {
        try {
            Intrinsics.checkNotNullParameter(prefs, "prefs");
            Intrinsics.checkNotNullParameter(code, "code");
            RequestBody requestBody = RequestBody.Companion.create(
                    new JSONObject()
                            .put("code", code)
                            .put("device_id", prefs.getDeviceId())
                            .put("name", Build.MODEL != null ? Build.MODEL : "Телефон")
                            .toString(),
                    JSON_MEDIA_TYPE);
            Request request = new Request.Builder()
                    .url(prefs.getServerBaseUrl() + "/api/pair")
                    .post(requestBody)
                    .build();
            // Synchronous network call, which is why this must not run on the main thread.
            Response response = HttpClients.INSTANCE.getClient().newCall(request).execute();
            String email;
            try {
                // The body can be read only once, so it is read before the status check and reused
                // for the error.
                String body = response.body() != null ? response.body().string() : "";
                if (body == null) body = "";
                if (!response.isSuccessful()) {
                    throw pairError(response.code(), body);
                }
                JSONObject json = new JSONObject(body);
                applyTokenResponse(prefs, json);
                // Saved only after a 2xx response. A JSONException from parsing the body happens
                // before any field is set.
                prefs.save();
                // Read from the response rather than from prefs, so an absent email returns ""
                // even if one was stored earlier.
                email = json.optString("email");
            } catch (Throwable e) {
                // The response is closed together with the failure before rethrowing; on
                // success it gets null.
                CloseableKt.closeFinally(response, e);
                throw e;
            }
            CloseableKt.closeFinally(response, null);
            return email;
        } catch (Throwable t) {
            // Rethrows the original throwable unchanged, including a checked IOException, without
            // declaring it.
            throw sneakyThrow(t);
        }
    }

    /**
     * Only a 403 whose body is JSON with error = "device_limit" gives PairDeviceLimitException. A
     * non-JSON body or any other code gives "pair_failed_<code>", such as "pair_failed_500".
     */
    public IllegalStateException pairError(int code, String body) {
        Intrinsics.checkNotNullParameter(body, "body");
        if (code == 403) {
            try {
                // A body that is not JSON throws here and ends in the generic error below.
                JSONObject json = new JSONObject(body);
                if (json != null && Intrinsics.areEqual(json.optString("error"), "device_limit")) {
                    // A missing, zero or negative limit becomes null instead of 0.
                    int optInt = json.optInt("limit", 0);
                    Integer limit = optInt > 0 ? optInt : null;
                    return new PairDeviceLimitException(limit);
                }
            } catch (Throwable ignored) {
                // falls through to generic IllegalStateException below
            }
        }
        return new IllegalStateException("pair_failed_" + code);
    }

    /**
     * Обновляет токены по refresh-токену, если {@code force} или access-токен пуст
     * либо истекает менее чем через час. Ошибки сети и разбора ответа не бросаются,
     * а попадают в телеметрию как "offline".
     *
     * @throws JSONException при сборке тела запроса
     */
    public void refreshToken(AsrSettings prefs, boolean force, Context context) throws JSONException {
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        String refresh = prefs.getRefreshToken();
        // Unlike ensureFreshToken, a missing refresh token returns silently with no telemetry.
        if (StringsKt.isBlank(refresh)) return;
        long now = System.currentTimeMillis() / 1000;
        // A one-hour window. For example, with 1800 seconds left and force false, the token is
        // still renewed.
        boolean accessValid = !StringsKt.isBlank(prefs.getAccessToken()) && (prefs.getExpiresAt() - now) > 3600;
        if (!force && accessValid) return;

        RequestBody requestBody = RequestBody.Companion.create(
                new JSONObject()
                        .put("refresh_token", refresh)
                        .put("device_id", prefs.getDeviceId())
                        .toString(),
                JSON_MEDIA_TYPE);
        Request request = new Request.Builder()
                .url(prefs.getServerBaseUrl() + "/api/token/refresh")
                .post(requestBody)
                .build();

        Response response;
        try {
            // The volatile field is read once so a concurrent change cannot switch clients
            // mid-call.
            OkHttpClient client = clientOverride;
            response = (client == null ? HttpClients.INSTANCE.getClient() : client).newCall(request).execute();
        } catch (Throwable ignored) {
            trackTokenState(context, "refresh", prefs, "offline");
            return;
        }
        try {
            try {
                String body = response.body() != null ? response.body().string() : "";
                if (body == null) body = "";
                if (response.isSuccessful()) {
                    applyTokenResponse(prefs, new JSONObject(body));
                    // Saved as in pairDevice, so the rotated tokens outlive a restart.
                    prefs.save();
                    trackTokenState(context, "refresh", prefs, "ok");
                } else if (response.code() == 401) {
                    // A 401 means the refresh token was rejected; the session is wiped and saved.
                    clearTokens(prefs);
                    trackTokenState(context, "refresh", prefs, "401_disconnect");
                } else {
                    // Other error codes keep the current tokens so a later attempt can retry.
                    trackTokenState(context, "refresh", prefs, "http_" + response.code());
                }
            } catch (Throwable e) {
                CloseableKt.closeFinally(response, e);
                throw e;
            }
            CloseableKt.closeFinally(response, null);
        } catch (Throwable ignored) {
            // Ошибка чтения или разбора ответа учитывается как "offline".
            trackTokenState(context, "refresh", prefs, "offline");
        }
    }

    /**
     * Ручной фолбэк: авторизация по уже существующей access-JWT, вставленной пользователем.
     * Refresh-токен и срок действия сбрасываются.
     */
    public void applyManualToken(AsrSettings prefs, String token) {
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        Intrinsics.checkNotNullParameter(token, "token");
        prefs.setAccessToken(StringsKt.trim(token).toString());
        prefs.setRefreshToken("");
        // With no refresh token, ensureFreshToken returns early, so a manual token is never
        // renewed automatically. Nothing is saved here.
        prefs.setExpiresAt(0L);
    }

    /** Пробрасывает проверяемое исключение без объявления в throws. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is unchecked, so the original throwable propagates as is; the return
        // type only lets callers write "throw".
        throw (T) thrown;
    }
}
