package com.caltalin.vurexlib;

public final class R {
    public static final class attr {
        public static final int is_checked = 0x7f010000;
        public static final int personality = 0x7f010001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020009;
    }
    public static final class id {
        public static final int check = 0x7f080000;
        public static final int radio = 0x7f080001;
        public static final int lblListHeader=0x7f08001b;
        public static final int imageGroup=0x7f08001a;
        public static final int imageChild=0x7f08001c;
        public static final int checkItem=0x7f08001d;
        public static final int lblListItem=0x7f08001e;
    }
    public static final class layout {
        public static final int list_group=0x7f03000b;
        public static final int list_item=0x7f03000c;
    }
    public static final class string {
        public static final int app_name = 0x7f040000;
        public static final int hello_world = 0x7f040001;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f050000;
        public static final int AppTheme = 0x7f050001;
    }
    public static final class styleable {
        public static final int CheckableImageButton_is_checked=0x00000000;
        public static final int CheckableImageButton_personality=0x00000001;
        public static final int[] CheckableImageButton={ 0x7f010000, 0x7f010001
                };
    }
}
