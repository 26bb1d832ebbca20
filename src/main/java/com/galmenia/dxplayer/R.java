package com.galmenia.dxplayer;

public final class R {
    public static final class array {
        public static final int menu_array=0x7f060000;
        public static final int netstream_menu_array=0x7f060001;
        public static final int protocol_array=0x7f060002;
        public static final int protocol_array_values=0x7f060003;
    }
    public static final class attr {
        /**  이미지의 상태, true, false는 버튼의 check 유무에 따라 ImageSelector에서 결정
         */
        public static final int is_checked=0x7f010000;
        /**  true 인 경우 이미지를 토글하고, false인 경우이미지를 트리거
         */
        public static final int personality=0x7f010001;
    }
    public static final class drawable {
        public static final int add=0x7f020000;
        public static final int bt_pause_c=0x7f020001;
        public static final int bt_pause_n=0x7f020002;
        public static final int bt_play_c=0x7f020003;
        public static final int bt_play_n=0x7f020004;
        public static final int camera=0x7f020005;
        public static final int checkable_image_selector_pause=0x7f020006;
        public static final int checkable_image_selector_play_forward=0x7f020007;
        public static final int ic_drawer=0x7f020008;
        public static final int ic_launcher=0x7f020009;
        public static final int setup=0x7f02000a;
    }
    public static final class id {
        public static final int button_auth_cancel=0x7f080012;
        public static final int button_auth_ok=0x7f080013;
        public static final int button_cancel=0x7f08000e;
        public static final int button_ok=0x7f08000f;
        public static final int button_playpause=0x7f080007;
        public static final int check=0x7f080000;
        public static final int checkItem=0x7f08001d;
        public static final int drawer_main=0x7f080002;
        public static final int dxPlayer=0x7f080006;
        public static final int edit_netstream_name=0x7f08000c;
        public static final int edit_netstream_url=0x7f08000d;
        public static final int edit_password=0x7f080011;
        public static final int edit_username=0x7f080010;
        public static final int fragment_main=0x7f080003;
        public static final int imageChild=0x7f08001c;
        public static final int imageGroup=0x7f08001a;
        public static final int image_thumbnail=0x7f080017;
        public static final int item_add=0x7f08001f;
        public static final int item_setup=0x7f080020;
        public static final int layout_ctrl=0x7f080008;
        public static final int layout_main=0x7f080005;
        public static final int lblListHeader=0x7f08001b;
        public static final int lblListItem=0x7f08001e;
        public static final int list_menu=0x7f080004;
        public static final int listview_mediafile=0x7f080015;
        public static final int listview_netstream=0x7f080016;
        public static final int listview_netstream_menu=0x7f080014;
        public static final int radio=0x7f080001;
        public static final int seek_timeline=0x7f08000a;
        public static final int text_media_name=0x7f080018;
        public static final int text_playtime=0x7f080009;
        public static final int text_stream_name=0x7f080019;
        public static final int text_totaltime=0x7f08000b;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int activity_media_play=0x7f030001;
        public static final int activity_setup=0x7f030002;
        public static final int dialog_netstream_add=0x7f030003;
        public static final int dialog_netstream_auth=0x7f030004;
        public static final int dialog_netstream_menu=0x7f030005;
        public static final int drawer_list_item=0x7f030006;
        public static final int fragment_mediafile=0x7f030007;
        public static final int fragment_netstream=0x7f030008;
        public static final int layout_listview_mediafile=0x7f030009;
        public static final int layout_listview_netstream=0x7f03000a;
        public static final int list_group=0x7f03000b;
        public static final int list_item=0x7f03000c;
    }
    public static final class menu {
        public static final int menu_setup=0x7f070000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int hello_world=0x7f040001;
        public static final int drawer_open=0x7f040002;
        public static final int drawer_close=0x7f040003;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
        public static final int OverlayActionBarTheme=0x7f050002;
    }
    public static final class styleable {
        /**  Attributes that can be used with a CheckableImageButton.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #CheckableImageButton_is_checked com.galmenia.dxplayer:is_checked}</code></td><td> 이미지의 상태, true, false는 버튼의 check 유무에 따라 ImageSelector에서 결정</td></tr>
           <tr><td><code>{@link #CheckableImageButton_personality com.galmenia.dxplayer:personality}</code></td><td> true 인 경우 이미지를 토글하고, false인 경우이미지를 트리거</td></tr>
           </table>
           @see #CheckableImageButton_is_checked
           @see #CheckableImageButton_personality
         */
        public static final int[] CheckableImageButton={
            0x7f010000, 0x7f010001
        };
        /**
          <p>This symbol is the offset where the {@link com.galmenia.dxplayer.R.attr#is_checked}
          attribute's value can be found in the {@link #CheckableImageButton} array.


          <p>Use with {@link android.content.res.Resources.Theme#obtainStyledAttributes(AttributeSet, int[], int, int)},
          {@link android.content.res.TypedArray#getBoolean(int, boolean)}.
          @attr description
          @attr name com.galmenia.dxplayer:is_checked
        */
        public static final int CheckableImageButton_is_checked=0;
        /**
          <p>This symbol is the offset where the {@link com.galmenia.dxplayer.R.attr#personality}
          attribute's value can be found in the {@link #CheckableImageButton} array.


          <p>Use with {@link android.content.res.Resources.Theme#obtainStyledAttributes(AttributeSet, int[], int, int)},
          {@link android.content.res.TypedArray#getBoolean(int, boolean)}.
          @attr description
          @attr name com.galmenia.dxplayer:personality
        */
        public static final int CheckableImageButton_personality=1;
    }
}
