package com.solvarex.appyglam;

public final class R {
    public static final class menu {
        public static final int cloud = 0x7f0f0000;
        public static final int flow = 0x7f0f0001;
        public static final int home = 0x7f0f0002;
        public static final int news = 0x7f0f0003;
        public static final int search = 0x7f0f0004;
    }
    public static final class styleable {
        /** Attributes that can be used with a Cloud3dView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #Cloud3dView_android_textSize com.solvarex.appyglam:android_textSize}</code></td><td></td></tr>
           <tr><td><code>{@link #Cloud3dView_android_typeface com.solvarex.appyglam:android_typeface}</code></td><td></td></tr>
           <tr><td><code>{@link #Cloud3dView_android_textStyle com.solvarex.appyglam:android_textStyle}</code></td><td></td></tr>
           <tr><td><code>{@link #Cloud3dView_android_textColor com.solvarex.appyglam:android_textColor}</code></td><td></td></tr>
           <tr><td><code>{@link #Cloud3dView_android_shadowColor com.solvarex.appyglam:android_shadowColor}</code></td><td></td></tr>
           <tr><td><code>{@link #Cloud3dView_android_shadowDx com.solvarex.appyglam:android_shadowDx}</code></td><td></td></tr>
           <tr><td><code>{@link #Cloud3dView_android_shadowDy com.solvarex.appyglam:android_shadowDy}</code></td><td></td></tr>
           <tr><td><code>{@link #Cloud3dView_android_shadowRadius com.solvarex.appyglam:android_shadowRadius}</code></td><td></td></tr>
           <tr><td><code>{@link #Cloud3dView_tags com.solvarex.appyglam:tags}</code></td><td></td></tr>
           <tr><td><code>{@link #Cloud3dView_shape com.solvarex.appyglam:shape}</code></td><td></td></tr>
           <tr><td><code>{@link #Cloud3dView_radius com.solvarex.appyglam:radius}</code></td><td></td></tr>
           <tr><td><code>{@link #Cloud3dView_textScaleZ com.solvarex.appyglam:textScaleZ}</code></td><td></td></tr>
           </table>
           @see #Cloud3dView_android_textSize
           @see #Cloud3dView_android_typeface
           @see #Cloud3dView_android_textStyle
           @see #Cloud3dView_android_textColor
           @see #Cloud3dView_android_shadowColor
           @see #Cloud3dView_android_shadowDx
           @see #Cloud3dView_android_shadowDy
           @see #Cloud3dView_android_shadowRadius
           @see #Cloud3dView_tags
           @see #Cloud3dView_shape
           @see #Cloud3dView_radius
           @see #Cloud3dView_textScaleZ
         */
        public static final int[] Cloud3dView = {
            0x01010095, 0x01010096, 0x01010097, 0x01010098,
            0x01010161, 0x01010162, 0x01010163, 0x01010164,
            0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006
        };
        /**
          <p>This symbol is the offset where the {@link android.R.attr#textSize}
          attribute's value can be found in the {@link #Cloud3dView} array.

          @attr name android:textSize
        */
        public static final int Cloud3dView_android_textSize = 0;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#typeface}
          attribute's value can be found in the {@link #Cloud3dView} array.

          @attr name android:typeface
        */
        public static final int Cloud3dView_android_typeface = 1;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#textStyle}
          attribute's value can be found in the {@link #Cloud3dView} array.

          @attr name android:textStyle
        */
        public static final int Cloud3dView_android_textStyle = 2;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#textColor}
          attribute's value can be found in the {@link #Cloud3dView} array.

          @attr name android:textColor
        */
        public static final int Cloud3dView_android_textColor = 3;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#shadowColor}
          attribute's value can be found in the {@link #Cloud3dView} array.

          @attr name android:shadowColor
        */
        public static final int Cloud3dView_android_shadowColor = 4;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#shadowDx}
          attribute's value can be found in the {@link #Cloud3dView} array.

          @attr name android:shadowDx
        */
        public static final int Cloud3dView_android_shadowDx = 5;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#shadowDy}
          attribute's value can be found in the {@link #Cloud3dView} array.

          @attr name android:shadowDy
        */
        public static final int Cloud3dView_android_shadowDy = 6;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#shadowRadius}
          attribute's value can be found in the {@link #Cloud3dView} array.

          @attr name android:shadowRadius
        */
        public static final int Cloud3dView_android_shadowRadius = 7;
        /**
          <p>This symbol is the offset where the {@link com.solvarex.appyglam.R.attr#tags}
          attribute's value can be found in the {@link #Cloud3dView} array.

          @attr name com.solvarex.appyglam:tags
        */
        public static final int Cloud3dView_tags = 8;
        /**
          <p>This symbol is the offset where the {@link com.solvarex.appyglam.R.attr#shape}
          attribute's value can be found in the {@link #Cloud3dView} array.

          @attr name com.solvarex.appyglam:shape
        */
        public static final int Cloud3dView_shape = 9;
        /**
          <p>This symbol is the offset where the {@link com.solvarex.appyglam.R.attr#radius}
          attribute's value can be found in the {@link #Cloud3dView} array.

          @attr name com.solvarex.appyglam:radius
        */
        public static final int Cloud3dView_radius = 10;
        /**
          <p>This symbol is the offset where the {@link com.solvarex.appyglam.R.attr#textScaleZ}
          attribute's value can be found in the {@link #Cloud3dView} array.

          @attr name com.solvarex.appyglam:textScaleZ
        */
        public static final int Cloud3dView_textScaleZ = 11;
        /** Attributes that can be used with a custom theme.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #Theme_viewSliderStyle com.solvarex.appyglam:viewSliderStyle}</code></td><td></td></tr>
           <tr><td><code>{@link #Theme_cloud3dViewStyle com.solvarex.appyglam:cloud3dViewStyle}</code></td><td></td></tr>
           <tr><td><code>{@link #Theme_zoomImageViewStyle com.solvarex.appyglam:zoomImageViewStyle}</code></td><td></td></tr>
           </table>
           @see #Theme_viewSliderStyle
           @see #Theme_cloud3dViewStyle
           @see #Theme_zoomImageViewStyle
         */
        public static final int[] Theme = {
            0x7f010000, 0x7f010001, 0x7f010002
        };
        /**
          <p>This symbol is the offset where the {@link com.solvarex.appyglam.R.attr#viewSliderStyle}
          attribute's value can be found in the {@link #Theme} array.

          @attr name com.solvarex.appyglam:viewSliderStyle
        */
        public static final int Theme_viewSliderStyle = 0;
        /**
          <p>This symbol is the offset where the {@link com.solvarex.appyglam.R.attr#cloud3dViewStyle}
          attribute's value can be found in the {@link #Theme} array.

          @attr name com.solvarex.appyglam:cloud3dViewStyle
        */
        public static final int Theme_cloud3dViewStyle = 1;
        /**
          <p>This symbol is the offset where the {@link com.solvarex.appyglam.R.attr#zoomImageViewStyle}
          attribute's value can be found in the {@link #Theme} array.

          @attr name com.solvarex.appyglam:zoomImageViewStyle
        */
        public static final int Theme_zoomImageViewStyle = 2;
    };
    public static final class plurals {
        public static final int more_news=0x7f0b0000;
        public static final int rates=0x7f0b0001;
    };
    public static final class string {
        public static final int about_cgu=0x7f0a00aa;
        public static final int about_contact=0x7f0a00a9;
        public static final int about_vendor=0x7f0a00a8;
        public static final int about_version=0x7f0a00a7;
        public static final int add_more=0x7f0a0036;
        public static final int all_tags=0x7f0a0030;
        public static final int announces_title=0x7f0a0049;
        public static final int app_name=0x7f0a0000;
        public static final int app_scheme=0x7f0a0003;
        public static final int app_vendor=0x7f0a0002;
        public static final int app_version=0x7f0a0001;
        public static final int ask_change_region=0x7f0a005f;
        public static final int ask_delete_news=0x7f0a003b;
        public static final int ask_remove_favorite=0x7f0a0038;
        public static final int cancel=0x7f0a002c;
        public static final int close=0x7f0a002b;
        public static final int cloud_default_title=0x7f0a004a;
        public static final int cloud_hint=0x7f0a004b;
        public static final int confirm=0x7f0a002d;
        public static final int connection_error=0x7f0a002f;
        public static final int delete=0x7f0a002e;
        public static final int dialog_cgu_title=0x7f0a0028;
        public static final int dialog_changelog_title=0x7f0a0020;
        public static final int dialog_confirm_title=0x7f0a001d;
        public static final int dialog_error_title=0x7f0a001e;
        public static final int dialog_faq_title=0x7f0a0029;
        public static final int dialog_fonts_title=0x7f0a0021;
        public static final int dialog_info_title=0x7f0a001c;
        public static final int dialog_providers_title=0x7f0a0023;
        public static final int dialog_rate_app_title=0x7f0a005a;
        public static final int dialog_rate_title=0x7f0a0027;
        public static final int dialog_region_title=0x7f0a0022;
        public static final int dialog_select_title=0x7f0a0024;
        public static final int dialog_shapes_title=0x7f0a0025;
        public static final int dialog_share_title=0x7f0a0026;
        public static final int dialog_update_app_title=0x7f0a0054;
        public static final int dialog_warning_title=0x7f0a001f;
        public static final int dialog_widget_config_title=0x7f0a002a;
        public static final int extend_link=0x7f0a0048;
        public static final int extend_news=0x7f0a0046;
        public static final int extend_tags=0x7f0a0047;
        public static final int extend_title=0x7f0a0045;
        public static final int favorite_added=0x7f0a0037;
        public static final int favorite_removed=0x7f0a0039;
        public static final int getting_more_news=0x7f0a0034;
        public static final int install_app=0x7f0a0057;
        public static final int later=0x7f0a0059;
        public static final int menu_fonts=0x7f0a0016;
        public static final int menu_grid=0x7f0a0018;
        public static final int menu_help=0x7f0a001a;
        public static final int menu_list=0x7f0a0017;
        public static final int menu_settings=0x7f0a001b;
        public static final int menu_shape=0x7f0a0019;
        public static final int news_deleted=0x7f0a003c;
        public static final int news_saved=0x7f0a003a;
        public static final int no=0x7f0a005d;
        public static final int no_more_news=0x7f0a0035;
        public static final int no_news=0x7f0a0032;
        public static final int no_saved_news=0x7f0a0033;
        public static final int no_tags=0x7f0a0031;
        public static final int not_subscribed=0x7f0a0064;
        public static final int notif_alert=0x7f0a006d;
        public static final int notif_wake_up=0x7f0a006c;
        public static final int notifs_breaking_news_summary=0x7f0a009b;
        public static final int notifs_breaking_news_title=0x7f0a009a;
        public static final int notifs_category_settings=0x7f0a00a2;
        public static final int notifs_corporate_news_summary=0x7f0a00a1;
        public static final int notifs_corporate_news_title=0x7f0a00a0;
        public static final int notifs_custom_news_summary=0x7f0a009d;
        public static final int notifs_custom_news_summary1=0x7f0a009e;
        public static final int notifs_custom_news_summary2=0x7f0a009f;
        public static final int notifs_custom_news_title=0x7f0a009c;
        public static final int notifs_delay_summary=0x7f0a00a4;
        public static final int notifs_delay_title=0x7f0a00a3;
        public static final int notifs_sound_summary=0x7f0a00a6;
        public static final int notifs_sound_title=0x7f0a00a5;
        public static final int notifs_title=0x7f0a004f;
        public static final int now=0x7f0a0058;
        public static final int quit=0x7f0a0053;
        public static final int rate=0x7f0a003f;
        public static final int rate_app=0x7f0a005b;
        public static final int rated=0x7f0a0040;
        public static final int read_more=0x7f0a003e;
        public static final int read_video=0x7f0a003d;
        public static final int replace_app=0x7f0a0056;
        public static final int restart_app=0x7f0a0060;
        public static final int resubscribe=0x7f0a0068;
        public static final int save=0x7f0a0042;
        public static final int search_hint=0x7f0a004d;
        public static final int search_title=0x7f0a004c;
        public static final int settings_about_summary=0x7f0a0099;
        public static final int settings_about_title=0x7f0a0098;
        public static final int settings_category_community=0x7f0a008e;
        public static final int settings_category_help=0x7f0a0095;
        public static final int settings_faq_summary=0x7f0a0097;
        public static final int settings_faq_title=0x7f0a0096;
        public static final int settings_feedback_summary=0x7f0a0094;
        public static final int settings_feedback_title=0x7f0a0093;
        public static final int settings_notifs_summary=0x7f0a008d;
        public static final int settings_notifs_title=0x7f0a008c;
        public static final int settings_rate_summary=0x7f0a0092;
        public static final int settings_rate_title=0x7f0a0091;
        public static final int settings_regions_summary=0x7f0a0089;
        public static final int settings_regions_title=0x7f0a0088;
        public static final int settings_share_summary=0x7f0a0090;
        public static final int settings_share_title=0x7f0a008f;
        public static final int settings_subscription_summary=0x7f0a008b;
        public static final int settings_subscription_title=0x7f0a008a;
        public static final int settings_title=0x7f0a004e;
        public static final int share=0x7f0a0043;
        public static final int stream_published=0x7f0a0044;
        public static final int subscribe=0x7f0a0067;
        public static final int subscribed=0x7f0a0065;
        public static final int subscription_failure=0x7f0a006a;
        public static final int subscription_faq=0x7f0a006b;
        public static final int subscription_not_supported=0x7f0a0063;
        public static final int subscription_success=0x7f0a0069;
        public static final int subscription_summary=0x7f0a0062;
        public static final int subscription_title=0x7f0a0061;
        public static final int tab_all=0x7f0a0009;
        public static final int tab_featured=0x7f0a000c;
        public static final int tab_home=0x7f0a0006;
        public static final int tab_last_added=0x7f0a000e;
        public static final int tab_latest_news=0x7f0a0005;
        public static final int tab_most_popular=0x7f0a000d;
        public static final int tab_most_rated=0x7f0a000a;
        public static final int tab_most_viewed=0x7f0a000b;
        public static final int tab_normal=0x7f0a0007;
        public static final int tab_selected_news=0x7f0a0004;
        public static final int tab_videos=0x7f0a0008;
        public static final int tag_breaking_news=0x7f0a0012;
        public static final int tag_gallery=0x7f0a0014;
        public static final int tag_latest_news=0x7f0a000f;
        public static final int tag_saved_news=0x7f0a0011;
        public static final int tag_scan=0x7f0a0010;
        public static final int tag_selected_news=0x7f0a0013;
        public static final int tag_videos=0x7f0a0015;
        public static final int tutorial_cloud_extend=0x7f0a0083;
        public static final int tutorial_cloud_shape=0x7f0a0084;
        public static final int tutorial_flow_extend=0x7f0a007d;
        public static final int tutorial_flow_favorite=0x7f0a007b;
        public static final int tutorial_flow_tags=0x7f0a007c;
        public static final int tutorial_hint=0x7f0a006e;
        public static final int tutorial_home_delete=0x7f0a0073;
        public static final int tutorial_home_no_video=0x7f0a0070;
        public static final int tutorial_home_scan=0x7f0a0074;
        public static final int tutorial_home_scan2=0x7f0a0075;
        public static final int tutorial_home_search=0x7f0a0072;
        public static final int tutorial_home_video=0x7f0a006f;
        public static final int tutorial_home_welcome=0x7f0a0071;
        public static final int tutorial_latest_news_welcome=0x7f0a0077;
        public static final int tutorial_news_rate=0x7f0a0081;
        public static final int tutorial_news_save=0x7f0a0082;
        public static final int tutorial_news_share=0x7f0a0080;
        public static final int tutorial_news_tags=0x7f0a007e;
        public static final int tutorial_news_zoom=0x7f0a007f;
        public static final int tutorial_saved_news_delete=0x7f0a007a;
        public static final int tutorial_saved_news_welcome=0x7f0a0079;
        public static final int tutorial_scan_welcome=0x7f0a0078;
        public static final int tutorial_search_featured=0x7f0a0085;
        public static final int tutorial_search_last_added=0x7f0a0087;
        public static final int tutorial_search_most_popular=0x7f0a0086;
        public static final int tutorial_selected_news_welcome=0x7f0a0076;
        public static final int twitter_connect=0x7f0a00af;
        public static final int twitter_connect_error=0x7f0a00b1;
        public static final int twitter_connecting=0x7f0a00b0;
        public static final int twitter_info=0x7f0a00b2;
        public static final int twitter_password_hint=0x7f0a00ac;
        public static final int twitter_send=0x7f0a00b3;
        public static final int twitter_send_error=0x7f0a00b5;
        public static final int twitter_sending=0x7f0a00b4;
        public static final int twitter_sent=0x7f0a00b6;
        public static final int twitter_session_check=0x7f0a00ad;
        public static final int twitter_session_error=0x7f0a00ae;
        public static final int twitter_username_hint=0x7f0a00ab;
        public static final int unrated=0x7f0a0041;
        public static final int unsubscribed=0x7f0a0066;
        public static final int update_app=0x7f0a0055;
        public static final int vast_skip=0x7f0a00b8;
        public static final int vast_status=0x7f0a00b7;
        public static final int video_loading=0x7f0a0051;
        public static final int video_title=0x7f0a0050;
        public static final int webview_loading=0x7f0a0052;
        public static final int widget_warning=0x7f0a005e;
        public static final int yes=0x7f0a005c;
    };
    public static final class raw {
        public static final int changelog=0x7f060000;
    };
    public static final class layout {
        public static final int activity_item=0x7f030000;
        public static final int announce=0x7f030001;
        public static final int announce_header=0x7f030002;
        public static final int btn_fake=0x7f030003;
        public static final int cloud=0x7f030004;
        public static final int divider=0x7f030005;
        public static final int extend=0x7f030006;
        public static final int extend_footer=0x7f030007;
        public static final int extend_header=0x7f030008;
        public static final int extend_item=0x7f030009;
        public static final int fill=0x7f03000a;
        public static final int flow=0x7f03000b;
        public static final int flow_grid_item=0x7f03000c;
        public static final int flow_grid_more=0x7f03000d;
        public static final int flow_list_item=0x7f03000e;
        public static final int flow_list_more=0x7f03000f;
        public static final int home=0x7f030010;
        public static final int home_grid_add=0x7f030011;
        public static final int home_grid_item=0x7f030012;
        public static final int home_scan_item=0x7f030013;
        public static final int main=0x7f030014;
        public static final int mood_item=0x7f030015;
        public static final int mopub_video_loading_progress=0x7f030016;
        public static final int news=0x7f030017;
        public static final int news_detail=0x7f030018;
        public static final int news_more=0x7f030019;
        public static final int provider_item=0x7f03001a;
        public static final int search=0x7f03001b;
        public static final int search_item=0x7f03001c;
        public static final int search_tab=0x7f03001d;
        public static final int separator=0x7f03001e;
        public static final int simple_multiplechoice_item=0x7f03001f;
        public static final int simple_singlechoice_item=0x7f030020;
        public static final int splash=0x7f030021;
        public static final int subscription=0x7f030022;
        public static final int tab_indicator=0x7f030023;
        public static final int tab_indicator_icon=0x7f030024;
        public static final int tab_segment_left=0x7f030025;
        public static final int tab_segment_mid=0x7f030026;
        public static final int tab_segment_right=0x7f030027;
        public static final int twitter=0x7f030028;
        public static final int video_loading=0x7f030029;
        public static final int widget=0x7f03002a;
        public static final int widget_loading=0x7f03002b;
        public static final int zoom=0x7f03002c;
        public static final int zoom_item=0x7f03002d;
    };
    public static final class integer {
        public static final int news_flow_size=0x7f0d0000;
        public static final int news_notifs_size=0x7f0d0003;
        public static final int news_scan_size=0x7f0d0001;
        public static final int news_widget_size=0x7f0d0002;
        public static final int tag_cloud_size=0x7f0d0004;
        public static final int tag_search_size=0x7f0d0005;
    };
    public static final class id {
        public static final int about=0x7f080048;
        public static final int announces=0x7f080039;
        public static final int arrow=0x7f080011;
        public static final int bar1=0x7f08002b;
        public static final int bar2=0x7f08002c;
        public static final int barrel=0x7f080002;
        public static final int baseline=0x7f080047;
        public static final int cgu=0x7f08004b;
        public static final int check=0x7f08002d;
        public static final int close=0x7f08005c;
        public static final int cloud=0x7f080009;
        public static final int connect=0x7f080053;
        public static final int contact=0x7f08004a;
        public static final int content=0x7f08000d;
        public static final int count=0x7f080028;
        public static final int date=0x7f080022;
        public static final int desc=0x7f080006;
        public static final int edit=0x7f08003e;
        public static final int extend=0x7f08001c;
        public static final int extend_footer=0x7f08000f;
        public static final int extend_header=0x7f080010;
        public static final int extend_list=0x7f08000e;
        public static final int faq=0x7f08004f;
        public static final int flat=0x7f080000;
        public static final int flipper=0x7f080018;
        public static final int flow=0x7f080012;
        public static final int font_size=0x7f08005e;
        public static final int grid=0x7f08001a;
        public static final int handle=0x7f08000c;
        public static final int help=0x7f08005d;
        public static final int home=0x7f080007;
        public static final int icon=0x7f080003;
        public static final int image=0x7f080027;
        public static final int img=0x7f08001e;
        public static final int img_progress=0x7f080020;
        public static final int interstitial=0x7f08004c;
        public static final int label=0x7f080004;
        public static final int left=0x7f080057;
        public static final int like=0x7f080038;
        public static final int list=0x7f080019;
        public static final int message=0x7f080054;
        public static final int mood=0x7f080032;
        public static final int more=0x7f080034;
        public static final int name=0x7f080029;
        public static final int news=0x7f08002f;
        public static final int no_news=0x7f08001b;
        public static final int no_tags=0x7f080045;
        public static final int overlay=0x7f08005b;
        public static final int password=0x7f080051;
        public static final int play=0x7f08001f;
        public static final int plusone=0x7f080037;
        public static final int preview=0x7f08001d;
        public static final int progress=0x7f08000a;
        public static final int progress_indicator=0x7f08002e;
        public static final int provider=0x7f080021;
        public static final int rate=0x7f08003c;
        public static final int rate_mood=0x7f080031;
        public static final int ratings=0x7f080023;
        public static final int refresh=0x7f080015;
        public static final int results=0x7f080044;
        public static final int right=0x7f080058;
        public static final int save=0x7f08003d;
        public static final int scan=0x7f080026;
        public static final int scroller=0x7f080030;
        public static final int search=0x7f080024;
        public static final int select=0x7f080013;
        public static final int send=0x7f080055;
        public static final int session=0x7f080052;
        public static final int settings=0x7f080025;
        public static final int shape=0x7f080008;
        public static final int share=0x7f08003b;
        public static final int slider=0x7f08000b;
        public static final int social=0x7f080035;
        public static final int speak=0x7f08003f;
        public static final int sphere=0x7f080001;
        public static final int splash=0x7f080046;
        public static final int star=0x7f080014;
        public static final int status=0x7f08004d;
        public static final int subscribe=0x7f08004e;
        public static final int tab0=0x7f080040;
        public static final int tab1=0x7f080041;
        public static final int tab2=0x7f080042;
        public static final int tab3=0x7f080043;
        public static final int tabs=0x7f080017;
        public static final int tag=0x7f080056;
        public static final int tags=0x7f080016;
        public static final int text=0x7f08002a;
        public static final int title=0x7f080005;
        public static final int tools=0x7f08003a;
        public static final int tweet=0x7f080036;
        public static final int username=0x7f080050;
        public static final int version=0x7f080049;
        public static final int zoom=0x7f080033;
        public static final int zoom_fit=0x7f08005a;
        public static final int zoom_x1=0x7f080059;
    };
    public static final class drawable {
        public static final int arrow=0x7f020000;
        public static final int arrow_black=0x7f020001;
        public static final int arrow_white=0x7f020002;
        public static final int background_transparent=0x7f020097;
        public static final int btn_background=0x7f020003;
        public static final int btn_background_focused=0x7f020004;
        public static final int btn_background_normal=0x7f020005;
        public static final int btn_background_pressed=0x7f020006;
        public static final int btn_background_red=0x7f020007;
        public static final int btn_background_red_focused=0x7f020008;
        public static final int btn_background_red_normal=0x7f020009;
        public static final int btn_background_red_pressed=0x7f02000a;
        public static final int btn_close=0x7f02000b;
        public static final int btn_close_normal=0x7f02000c;
        public static final int btn_close_pressed=0x7f02000d;
        public static final int btn_search_background=0x7f02000e;
        public static final int btn_search_background_focused=0x7f02000f;
        public static final int btn_search_background_normal=0x7f020010;
        public static final int btn_search_background_pressed=0x7f020011;
        public static final int btn_square_overlay=0x7f020012;
        public static final int btn_square_overlay_normal=0x7f020013;
        public static final int btn_square_overlay_pressed=0x7f020014;
        public static final int carpet_down=0x7f020015;
        public static final int carpet_up=0x7f020016;
        public static final int checkbox_star=0x7f020017;
        public static final int default_icon=0x7f020018;
        public static final int dim_background=0x7f020098;
        public static final int dim_background_transparent=0x7f020099;
        public static final int divider=0x7f020019;
        public static final int edit_background=0x7f02001a;
        public static final int edit_search_background=0x7f02001b;
        public static final int edit_search_background_focused=0x7f02001c;
        public static final int edit_search_background_normal=0x7f02001d;
        public static final int edit_search_background_pressed=0x7f02001e;
        public static final int facebook_icon=0x7f02001f;
        public static final int fb_icon=0x7f020020;
        public static final int glow=0x7f020021;
        public static final int google_icon=0x7f020022;
        public static final int ic_btn_add=0x7f020023;
        public static final int ic_btn_barrel=0x7f020024;
        public static final int ic_btn_barrel_black=0x7f020025;
        public static final int ic_btn_barrel_white=0x7f020026;
        public static final int ic_btn_edit_search=0x7f020027;
        public static final int ic_btn_edit_speak=0x7f020028;
        public static final int ic_btn_extend=0x7f020029;
        public static final int ic_btn_flat=0x7f02002a;
        public static final int ic_btn_flat_black=0x7f02002b;
        public static final int ic_btn_flat_white=0x7f02002c;
        public static final int ic_btn_home=0x7f02002d;
        public static final int ic_btn_left=0x7f02002e;
        public static final int ic_btn_left_black=0x7f02002f;
        public static final int ic_btn_left_gray=0x7f020030;
        public static final int ic_btn_play=0x7f020031;
        public static final int ic_btn_rate=0x7f020032;
        public static final int ic_btn_refresh=0x7f020033;
        public static final int ic_btn_right=0x7f020034;
        public static final int ic_btn_right_black=0x7f020035;
        public static final int ic_btn_right_gray=0x7f020036;
        public static final int ic_btn_save=0x7f020037;
        public static final int ic_btn_search=0x7f020038;
        public static final int ic_btn_select=0x7f020039;
        public static final int ic_btn_settings=0x7f02003a;
        public static final int ic_btn_shape=0x7f02003b;
        public static final int ic_btn_share=0x7f02003c;
        public static final int ic_btn_sphere=0x7f02003d;
        public static final int ic_btn_sphere_black=0x7f02003e;
        public static final int ic_btn_sphere_white=0x7f02003f;
        public static final int ic_btn_star=0x7f020040;
        public static final int ic_btn_star_off=0x7f020041;
        public static final int ic_btn_star_on=0x7f020042;
        public static final int ic_btn_tags=0x7f020043;
        public static final int ic_btn_zoom=0x7f020044;
        public static final int ic_btn_zoom_fit=0x7f020045;
        public static final int ic_btn_zoom_x1=0x7f020046;
        public static final int ic_menu_fonts=0x7f020047;
        public static final int ic_menu_grid=0x7f020048;
        public static final int ic_menu_help=0x7f020049;
        public static final int ic_menu_list=0x7f02004a;
        public static final int ic_menu_settings=0x7f02004b;
        public static final int ic_menu_shape=0x7f02004c;
        public static final int ic_related_news=0x7f02004d;
        public static final int ic_related_tags=0x7f02004e;
        public static final int ic_tab_search=0x7f02004f;
        public static final int ic_tab_search_selected=0x7f020050;
        public static final int ic_tab_search_unselected=0x7f020051;
        public static final int icon=0x7f020052;
        public static final int list_selector=0x7f020053;
        public static final int list_selector_focused=0x7f020054;
        public static final int list_selector_pressed=0x7f020055;
        public static final int logo=0x7f020056;
        public static final int missing=0x7f020057;
        public static final int mood1=0x7f020058;
        public static final int mood1_small=0x7f020059;
        public static final int mood2=0x7f02005a;
        public static final int mood2_small=0x7f02005b;
        public static final int mood3=0x7f02005c;
        public static final int mood3_small=0x7f02005d;
        public static final int mood4=0x7f02005e;
        public static final int mood4_small=0x7f02005f;
        public static final int mood5=0x7f020060;
        public static final int mood5_small=0x7f020061;
        public static final int mopub_close_button_normal=0x7f020062;
        public static final int mopub_close_button_pressed=0x7f020063;
        public static final int mopub_default_video_poster=0x7f020064;
        public static final int news_overlay=0x7f020065;
        public static final int notif_icon=0x7f020066;
        public static final int preference_category=0x7f020067;
        public static final int progress=0x7f020068;
        public static final int progress_inverse=0x7f020069;
        public static final int progress_small=0x7f02006a;
        public static final int progress_small_inverse=0x7f02006b;
        public static final int separator=0x7f02006c;
        public static final int shadow=0x7f02006d;
        public static final int splash=0x7f02006e;
        public static final int splash_baseline=0x7f02006f;
        public static final int splash_icon=0x7f020070;
        public static final int tab_background=0x7f020071;
        public static final int tab_indicator=0x7f020072;
        public static final int tab_indicator_focused=0x7f020073;
        public static final int tab_indicator_pressed=0x7f020074;
        public static final int tab_indicator_selected=0x7f020075;
        public static final int tab_segment_left=0x7f020076;
        public static final int tab_segment_left_focused=0x7f020077;
        public static final int tab_segment_left_normal=0x7f020078;
        public static final int tab_segment_left_pressed=0x7f020079;
        public static final int tab_segment_left_selected=0x7f02007a;
        public static final int tab_segment_mid=0x7f02007b;
        public static final int tab_segment_mid_focused=0x7f02007c;
        public static final int tab_segment_mid_normal=0x7f02007d;
        public static final int tab_segment_mid_pressed=0x7f02007e;
        public static final int tab_segment_mid_selected=0x7f02007f;
        public static final int tab_segment_right=0x7f020080;
        public static final int tab_segment_right_focused=0x7f020081;
        public static final int tab_segment_right_normal=0x7f020082;
        public static final int tab_segment_right_pressed=0x7f020083;
        public static final int tab_segment_right_selected=0x7f020084;
        public static final int tag=0x7f020085;
        public static final int tag_black=0x7f020086;
        public static final int tag_overlay=0x7f020087;
        public static final int tag_overlay_focused=0x7f020088;
        public static final int tag_overlay_normal=0x7f020089;
        public static final int tag_overlay_pressed=0x7f02008a;
        public static final int tag_white=0x7f02008b;
        public static final int title_bar=0x7f02008c;
        public static final int title_bar_shadow=0x7f02008d;
        public static final int twitter_icon=0x7f02008e;
        public static final int twitter_logo=0x7f02008f;
        public static final int vast_button=0x7f020090;
        public static final int vast_tooltip=0x7f020091;
        public static final int video_icon=0x7f020092;
        public static final int widget_background=0x7f020093;
        public static final int widget_icon=0x7f020094;
        public static final int wikipedia_icon=0x7f020095;
        public static final int youtube_icon=0x7f020096;
    };
    public static final class dimen {
        public static final int news_grid_column_width=0x7f0e0003;
        public static final int news_grid_preview_height=0x7f0e0005;
        public static final int news_grid_preview_width=0x7f0e0004;
        public static final int news_list_preview_height=0x7f0e0002;
        public static final int news_list_preview_width=0x7f0e0001;
        public static final int scan_preview_height=0x7f0e0007;
        public static final int scan_preview_width=0x7f0e0006;
        public static final int status_bar_height=0x7f0e0000;
        public static final int tags_grid_column_width=0x7f0e0008;
        public static final int tags_grid_icon_height=0x7f0e000a;
        public static final int tags_grid_icon_width=0x7f0e0009;
    };
    public static final class color {
        public static final int background=0x7f090003;
        public static final int black=0x7f090000;
        public static final int link_background=0x7f090004;
        public static final int link_text=0x7f09000b;
        public static final int mood_color=0x7f090013;
        public static final int mood_color_transparent=0x7f090014;
        public static final int pressed_text=0x7f09000d;
        public static final int primary_text=0x7f090005;
        public static final int primary_text_disabled=0x7f090006;
        public static final int primary_text_inverse=0x7f090007;
        public static final int red=0x7f090001;
        public static final int secondary_text=0x7f090008;
        public static final int secondary_text_disabled=0x7f090009;
        public static final int secondary_text_inverse=0x7f09000a;
        public static final int selectable_primary_text=0x7f090015;
        public static final int selectable_secondary_text=0x7f090016;
        public static final int selectable_text=0x7f090017;
        public static final int selected_text=0x7f09000c;
        public static final int shadow_text=0x7f09000e;
        public static final int spinner_end=0x7f090011;
        public static final int spinner_end_inverse=0x7f090012;
        public static final int spinner_start=0x7f09000f;
        public static final int spinner_start_inverse=0x7f090010;
        public static final int tab_indicator_text=0x7f090018;
        public static final int tab_segment_text=0x7f090019;
        public static final int white=0x7f090002;
    };
    public static final class attr {
        public static final int shape=0x7f010004;
        public static final int textScaleZ=0x7f010006;
        public static final int zoomImageViewStyle=0x7f010002;
        public static final int viewSliderStyle=0x7f010000;
        public static final int radius=0x7f010005;
        public static final int tags=0x7f010003;
        public static final int cloud3dViewStyle=0x7f010001;
    };
    public static final class array {
        public static final int date_patterns=0x7f070000;
        public static final int fonts_names=0x7f070002;
        public static final int mood_icons=0x7f070007;
        public static final int mood_icons_small=0x7f070008;
        public static final int mood_ids=0x7f070005;
        public static final int mood_names=0x7f070006;
        public static final int notifs_delay_entries=0x7f070003;
        public static final int notifs_delay_values=0x7f070004;
        public static final int shape_names=0x7f070001;
    };
    public static final class xml {
        public static final int notifs=0x7f050000;
        public static final int settings=0x7f050001;
        public static final int widget_provider_info=0x7f050002;
    };
    public static final class anim {
        public static final int fade_in=0x7f040000;
        public static final int fade_out=0x7f040001;
        public static final int layout_grid_fade=0x7f040002;
        public static final int layout_list_cascade=0x7f040003;
        public static final int slide_down=0x7f040004;
        public static final int slide_in=0x7f040005;
        public static final int zoom_in=0x7f040006;
    };
    public static final class style {
        public static final int TextAppearanceLarge=0x7f0c0002;
        public static final int TextAppearanceMedium=0x7f0c0001;
        public static final int TextAppearanceSmall=0x7f0c0000;
        public static final int Theme=0x7f0c0013;
        public static final int Theme_NoTitleBar=0x7f0c0014;
        public static final int Theme_NoTitleBar_Translucent=0x7f0c0015;
        public static final int Widget=0x7f0c0004;
        public static final int Widget_AutoCompleteTextView=0x7f0c000a;
        public static final int Widget_Cloud3dView=0x7f0c0011;
        public static final int Widget_EditText=0x7f0c0009;
        public static final int Widget_Gallery=0x7f0c000e;
        public static final int Widget_GridView=0x7f0c000d;
        public static final int Widget_ImageButton=0x7f0c0008;
        public static final int Widget_ListView=0x7f0c000c;
        public static final int Widget_ProgressBar=0x7f0c0006;
        public static final int Widget_ProgressBarSmall=0x7f0c0007;
        public static final int Widget_ScrollView=0x7f0c000b;
        public static final int Widget_TextView=0x7f0c0005;
        public static final int Widget_TextView_ListSeparator=0x7f0c000f;
        public static final int Widget_ViewSlider=0x7f0c0010;
        public static final int Widget_ZoomImageView=0x7f0c0012;
        public static final int WindowTitleBackground=0x7f0c0003;
    };
}
