package app.compat;

import kotlin.random.Random;

import kotlin.internal.jdk7.JDK7PlatformImplementations;

public class ApiLevelProvider extends JDK7PlatformImplementations {

    /**
     * Checks if the current SDK level is at least the provided one.
     * If SDK is unknown, it is assumed suitable.
     */
    private final boolean isSdkAtLeast(int sdkLevel) {
        Integer apiLevel = ApiLevelProvider.SdkLevelHolder.sdkInt;

        return apiLevel == null || apiLevel >= sdkLevel;
    }

    @Override
    public Random defaultPlatformRandom() {
        // An unknown SDK level also takes the level-34 path, because isSdkAtLeast treats unknown
        // as suitable.
        return isSdkAtLeast(34)
                ? new kotlin.random.jdk8.PlatformThreadLocalRandom()
                : super.defaultPlatformRandom();
    }

    private static final class SdkLevelHolder {
        public static final ApiLevelProvider.SdkLevelHolder INSTANCE = new ApiLevelProvider.SdkLevelHolder();

        public static final Integer sdkInt;

        static {
            Integer value;
            try {
                // Read by reflection, so this works even where android.os.Build is absent. Any
                // failure leaves the level unknown.
                Object fieldValue = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
                if (fieldValue instanceof Integer) {
                    value = (Integer) fieldValue;
                } else {
                    value = null;
                }
            } catch (Throwable e) {
                value = null;
            }

            // Only a positive SDK level counts as known
            sdkInt = value != null && value > 0 ? value : null;
        }
    }
}
