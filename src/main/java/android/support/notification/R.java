package android.support.notification;

public final class R
{
    public static final class color
    {
        public static final int notification_action_color_filter = 0x7f05017b;
        public static final int notification_icon_bg_color = 0x7f05017c;
        public static final int notification_material_background_media_default_color = 0x7f05017d;
        public static final int primary_text_default_material_dark = 0x7f050184;
        public static final int ripple_material_light = 0x7f050189;
        public static final int secondary_text_default_material_dark = 0x7f05018a;
        public static final int secondary_text_default_material_light = 0x7f05018b;

    }


    public static final class id
    {
        public static final int action0 = 0x7f09000d;
        public static final int action_container = 0x7f090015;
        public static final int action_divider = 0x7f090018;
        public static final int action_image = 0x7f090019;
        public static final int action_text = 0x7f090023;
        public static final int actions = 0x7f090024;
        public static final int async = 0x7f090042;
        public static final int blocking = 0x7f090047;
        public static final int cancel_action = 0x7f0900b0;
        public static final int chronometer = 0x7f0900c5;
        public static final int end_padder = 0x7f09013f;
        public static final int forever = 0x7f090150;
        public static final int icon = 0x7f090161;
        public static final int icon_group = 0x7f090162;
        public static final int info = 0x7f090182;
        public static final int italic = 0x7f090183;
        public static final int line1 = 0x7f09019a;
        public static final int line3 = 0x7f09019b;
        public static final int media_actions = 0x7f0901f0;
        public static final int normal = 0x7f090204;
        public static final int notification_background = 0x7f090205;
        public static final int notification_main_column = 0x7f090206;
        public static final int notification_main_column_container = 0x7f090207;
        public static final int right_icon = 0x7f09021c;
        public static final int right_side = 0x7f09021d;
        public static final int status_bar_latest_event_content = 0x7f090273;
        public static final int text = 0x7f09027a;
        public static final int text2 = 0x7f09027c;
        public static final int time = 0x7f0902e8;
        public static final int title = 0x7f0902f2;

    }


    public static final class integer
    {
        public static final int cancel_button_image_alpha = 0x7f0a0004;
        public static final int status_bar_notification_info_maxnum = 0x7f0a0007;

    }


    public static final class layout
    {
        public static final int notification_action = 0x7f0b0111;
        public static final int notification_action_tombstone = 0x7f0b0112;
        public static final int notification_media_action = 0x7f0b0113;
        public static final int notification_media_cancel_action = 0x7f0b0114;
        public static final int notification_template_big_media = 0x7f0b0115;
        public static final int notification_template_big_media_custom = 0x7f0b0116;
        public static final int notification_template_big_media_narrow = 0x7f0b0117;
        public static final int notification_template_big_media_narrow_custom = 0x7f0b0118;
        public static final int notification_template_custom_big = 0x7f0b0119;
        public static final int notification_template_icon_group = 0x7f0b011a;
        public static final int notification_template_lines_media = 0x7f0b011c;
        public static final int notification_template_media = 0x7f0b011d;
        public static final int notification_template_media_custom = 0x7f0b011e;
        public static final int notification_template_part_chronometer = 0x7f0b011f;
        public static final int notification_template_part_time = 0x7f0b0120;

    }

}
