package cn.obroza.wifimeter;

public final class R {
    public static final class style {
        public static final int Day = 0x7f080000, GM = 0x7f080001;
    }
    public static final class string {
        public static final int __arcore_cancel = 0x7f070000, __arcore_continue = 0x7f070001,
                __arcore_install_app = 0x7f070002, __arcore_install_feature = 0x7f070003, __arcore_installing = 0x7f070004;
    }
    public static final class raw {
        public static final int keep_arcore = 0x7f060000;
    }
    public static final class mipmap {
        public static final int app = 0x7f050000;
    }
    public static final class layout {
        public static final int __arcore_education = 0x7f040000;
    }
    public static final class id {
        public static final int __arcore_cancelButton = 0x7f030000, __arcore_continueButton = 0x7f030001, __arcore_messageText = 0x7f030002;
    }
    public static final class drawable {
        public static final int banner = 0x7f020000, mark = 0x7f020001;
    }
    public static final class color { public static final int base = 0x7f010000; }
}
