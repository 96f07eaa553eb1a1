package app.compat;

import h4.c_2;

import y3.a_2;

public class ApiLevelProvider extends a_2 {

    /**
     * Checks if the current SDK level is at least the provided one.
     * If SDK is unknown, it is assumed suitable.
     */
    private final boolean isSdkAtLeast(int sdkLevel) {
        Integer apiLevel = ApiLevelProvider.SdkLevelHolder.sdkInt;

        return apiLevel == null || apiLevel >= sdkLevel;
    }

    @Override
    public c_2 b() {
        // An unknown SDK level also takes the level-34 path, because isSdkAtLeast treats unknown
        // as suitable.
        return isSdkAtLeast(34)
                ? new i4.a_2()
                : super.b();
    }

    private static final class SdkLevelHolder {
        public static final ApiLevelProvider.SdkLevelHolder INSTANCE = new ApiLevelProvider.SdkLevelHolder();

        public static final Integer sdkInt;

        static {
            Integer value;
            try {
                // Read by reflection, so this works even where android.os.Build is absent. Any
                // failure leaves the level unknown.
                Object fieldValue = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get((Object) null);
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
