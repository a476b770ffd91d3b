package com.ixvevex.ocmsshell.v7;

/** Resource ID constants mirroring the compiled resources.arsc output. */
public final class R {

    public static final class drawable {
        public static final int milyon88_launcher_background = 0x7f010001;
        public static final int milyon88_launcher_foreground = 0x7f010002;
        public static final int milyon88_launcher_full = 0x7f010003;
        public static final int ic_launcher_bg = 0x7f010000;
    }

    public static final class mipmap {
        public static final int milyon88_launcher = 0x7f020001;
        public static final int ic_launcher = 0x7f020000;
    }

    public static final class string {
        public static final int failover_finding = 0x7f030002;
        public static final int failover_title = 0x7f030003;
        public static final int failover_contact_support = 0x7f030000;
        public static final int failover_find_connection = 0x7f030001;
    }

    public static final class xml {
        public static final int network_security_config = 0x7f040000;
    }
}
