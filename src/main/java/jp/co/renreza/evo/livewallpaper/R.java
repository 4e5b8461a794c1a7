package jp.co.renreza.evo.livewallpaper;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int next_icon=0x7f020000;
        public static final int picture001=0x7f020001;
        public static final int picture002=0x7f020002;
        public static final int picture003=0x7f020003;
        public static final int picture004=0x7f020004;
        public static final int picture005=0x7f020005;
        public static final int picture006=0x7f020006;
        public static final int picture007=0x7f020007;
        public static final int picture008=0x7f020008;
        public static final int picture009=0x7f020009;
        public static final int picture010=0x7f02000a;
        public static final int thumbnail=0x7f02000b;
        public static final int thumbnail_big=0x7f02000c;
    }
    public static final class string {
        public static final int about_dialog_acknowledgement_0=0x7f040012;
        public static final int about_dialog_acknowledgement_1=0x7f040013;
        public static final int about_dialog_acknowledgement_2=0x7f040014;
        public static final int about_dialog_acknowledgement_3=0x7f040015;
        public static final int about_dialog_acknowledgement_4=0x7f040016;
        public static final int app_name=0x7f040000;
        public static final int description=0x7f040001;
        public static final int dna_file_name=0x7f040002;
        public static final int setting_about_key=0x7f04000f;
        public static final int setting_about_summary=0x7f040011;
        public static final int setting_about_title=0x7f040010;
        public static final int setting_clear_dna_dialog_message=0x7f040007;
        public static final int setting_clear_dna_key=0x7f040004;
        public static final int setting_clear_dna_summary=0x7f040006;
        public static final int setting_clear_dna_title=0x7f040005;
        public static final int setting_draw_speed_dialog_message=0x7f04000b;
        public static final int setting_draw_speed_key=0x7f040008;
        public static final int setting_draw_speed_summary=0x7f04000a;
        public static final int setting_draw_speed_title=0x7f040009;
        public static final int setting_nexticon_visible_key=0x7f04000c;
        public static final int setting_nexticon_visible_summary=0x7f04000e;
        public static final int setting_nexticon_visible_title=0x7f04000d;
        public static final int settings=0x7f040003;
    }
    public static final class xml {
        public static final int settings=0x7f030000;
        public static final int wallpaper=0x7f030001;
    }
}
