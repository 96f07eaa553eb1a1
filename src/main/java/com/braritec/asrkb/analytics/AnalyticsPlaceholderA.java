/*
 * Declares an empty abstract class that has no members, state or behavior.
 */
package com.braritec.asrkb.analytics;

public abstract class AnalyticsPlaceholderA {
}
