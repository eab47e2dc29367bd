package com.peldavio.fattybooth;

public final class R {
    public static final class anim {
        public static final int bottom_slide_down=0x7f040000;
        public static final int bottom_slide_up=0x7f040001;
        public static final int shake=0x7f040002;
        public static final int top_slide_down=0x7f040003;
        public static final int top_slide_up=0x7f040004;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int after_0=0x7f020000;
        public static final int after_1=0x7f020001;
        public static final int before_0=0x7f020002;
        public static final int before_1=0x7f020003;
        public static final int btn_gmail=0x7f020004;
        public static final int button_highlight_border=0x7f020005;
        public static final int camera_overlay=0x7f020006;
        public static final int chin_shadow=0x7f020007;
        public static final int detection_dlg_background=0x7f020008;
        public static final int double_chin=0x7f020009;
        public static final int email_icon=0x7f02000a;
        public static final int facebook_header=0x7f02000b;
        public static final int facebook_icon=0x7f02000c;
        public static final int fb_icon=0x7f02000d;
        public static final int gmail_icon=0x7f02000e;
        public static final int grunge_button=0x7f02000f;
        public static final int help_button_selector=0x7f020010;
        public static final int help_icon=0x7f020011;
        public static final int help_icon_pressed=0x7f020012;
        public static final int icon=0x7f020013;
        public static final int main_background=0x7f020014;
        public static final int pick_picture_background=0x7f020015;
        public static final int picture_frame=0x7f020016;
        public static final int placeholder_0_before=0x7f020017;
        public static final int selector_chin=0x7f020018;
        public static final int selector_eye=0x7f020019;
        public static final int selector_mouth=0x7f02001a;
        public static final int start_button=0x7f02001b;
        public static final int start_button_pressed=0x7f02001c;
        public static final int start_button_selector=0x7f02001d;
        public static final int twitter_header=0x7f02001e;
        public static final int twitter_icon=0x7f02001f;
    }
    public static final class id {
        public static final int ProgressBar01=0x7f060003;
        public static final int TextView01=0x7f060000;
        public static final int TextView02=0x7f060004;
        public static final int View01=0x7f06000d;
        public static final int btn_back=0x7f060018;
        public static final int btn_browse=0x7f06000c;
        public static final int btn_camera=0x7f06000b;
        public static final int btn_cancel=0x7f060012;
        public static final int btn_close_account=0x7f06000f;
        public static final int btn_facebook=0x7f06001b;
        public static final int btn_gmail=0x7f06001d;
        public static final int btn_help=0x7f060007;
        public static final int btn_next=0x7f06000a;
        public static final int btn_post=0x7f060011;
        public static final int btn_save=0x7f060019;
        public static final int btn_start=0x7f060006;
        public static final int btn_twitter=0x7f06001c;
        public static final int camera_view=0x7f060001;
        public static final int edit_message=0x7f060010;
        public static final int edit_password=0x7f060015;
        public static final int edit_username=0x7f060014;
        public static final int feature_picker=0x7f060008;
        public static final int image_view=0x7f060016;
        public static final int images_grid=0x7f060005;
        public static final int take_pic_button=0x7f060002;
        public static final int top_bar=0x7f060009;
        public static final int twitter_header=0x7f060013;
        public static final int txt_account_name=0x7f06000e;
        public static final int txt_shake_prompt=0x7f06001e;
        public static final int viewer_bottom_bar=0x7f06001a;
        public static final int viewer_top_bar=0x7f060017;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int camera_picture=0x7f030001;
        public static final int detection_dlg=0x7f030002;
        public static final int help_dialog=0x7f030003;
        public static final int main=0x7f030004;
        public static final int pick_feature=0x7f030005;
        public static final int pick_picture=0x7f030006;
        public static final int post_facebook=0x7f030007;
        public static final int post_twitter=0x7f030008;
        public static final int view_morph=0x7f030009;
    }
    public static final class string {
        public static final int about=0x7f050009;
        public static final int app_name=0x7f050001;
        public static final int browse=0x7f050006;
        public static final int camera=0x7f050005;
        public static final int face_detect_instructions=0x7f050008;
        public static final int hello=0x7f050000;
        public static final int help_about=0x7f05000a;
        public static final int help_about_msg=0x7f05000b;
        public static final int memory_error=0x7f050012;
        public static final int message_prompt=0x7f050007;
        public static final int need_sd_send_email=0x7f05000c;
        public static final int post_fb_sucess=0x7f05000e;
        public static final int post_twitter_success=0x7f05000f;
        public static final int profile_bad=0x7f050004;
        public static final int save=0x7f050011;
        public static final int save_success=0x7f05000d;
        public static final int sd_card_not_present_camera=0x7f050002;
        public static final int start_over=0x7f050010;
        public static final int use_front_only=0x7f050003;
    }
}
