package de.vellenia.heally.usb;

/* AUTO-GENERATED FILE.  DO NOT MODIFY.
 *
 * This class was automatically generated from the
 * resource data it found. It should not be modified by hand.
 */
public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean(null);
}
