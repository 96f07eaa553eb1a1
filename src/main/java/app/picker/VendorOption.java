package app.picker;

import com.braritec.asrkb.R;

/** What a recognition provider offers, shown as coloured tags in the vendor picker. */
public enum VendorOption {
    /**
     * Each constant holds three resource ids: the tag's label string, its background colour and
     * its text colour.
     */
    Online(R.string.vendorOptionOnline, R.color.vendorOptionOnlineBg, R.color.vendorOptionOnlineText),
    NonStreaming(R.string.vendorOptionNonStreaming, R.color.vendorOptionNonStreamingBg, R.color.vendorOptionNonStreamingText),
    Accurate(R.string.vendorOptionAccurate, R.color.vendorOptionAccurateBg, R.color.vendorOptionAccurateText),
    Custom(R.string.vendorOptionCustom, R.color.vendorOptionCustomBg, R.color.vendorOptionCustomText);

    /**
     * These are resource ids, not the colours themselves; resolve them through a Context.
     */
    private final int labelResId;
    private final int bgColorResId;
    private final int textColorResId;

    VendorOption(int labelResId, int bgColorResId, int textColorResId) {
        this.labelResId = labelResId;
        this.bgColorResId = bgColorResId;
        this.textColorResId = textColorResId;
    }

    public int getLabelResId() {
        return labelResId;
    }

    public int getBgColorResId() {
        return bgColorResId;
    }

    public int getTextColorResId() {
        return textColorResId;
    }
}
