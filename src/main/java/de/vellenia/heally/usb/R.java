package de.vellenia.heally.usb;

/* AUTO-GENERATED FILE.  DO NOT MODIFY.
 *
 * This class was automatically generated from the
 * resource data it found. It should not be modified by hand.
 */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int hlicon=0x7f020000;
        public static final int hlusbicon=0x7f020001;
    }
    public static final class id {
        public static final int tvMain=0x7f060000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
        public static final int svn_version_long=0x7f050002;
        public static final int svn_version_short=0x7f050003;
    }
    public static final class xml {
        public static final int device_filter=0x7f040000;
    }
}
