package uk.org.dranotro.battery;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int days_of_month=0x7f050002;
        public static final int days_of_month_values=0x7f050003;
        public static final int temp_units=0x7f050000;
        public static final int temp_units_values=0x7f050001;
    }
    public static final class attr {
    }
    public static final class bool {
        public static final int useHdpiByDefault=0x7f060000;
    }
    public static final class drawable {
        public static final int bar=0x7f020000;
        public static final int hdpi_background=0x7f020001;
        public static final int hdpi_battery_overlay=0x7f020002;
        public static final int hdpi_battery_overlay_charging=0x7f020003;
        public static final int hdpi_battery_overlay_problem=0x7f020004;
        public static final int hdpi_border_overlay=0x7f020005;
        public static final int hdpi_charging=0x7f020006;
        public static final int hdpi_charging05=0x7f020007;
        public static final int hdpi_charging1=0x7f020008;
        public static final int hdpi_charging15=0x7f020009;
        public static final int hdpi_charging2=0x7f02000a;
        public static final int hdpi_charging25=0x7f02000b;
        public static final int hdpi_charging3=0x7f02000c;
        public static final int hdpi_label=0x7f02000d;
        public static final int icon=0x7f02000e;
        public static final int iconprefs=0x7f02000f;
        public static final int ldpi_background=0x7f020010;
        public static final int ldpi_battery_overlay=0x7f020011;
        public static final int ldpi_battery_overlay_charging=0x7f020012;
        public static final int ldpi_battery_overlay_problem=0x7f020013;
        public static final int ldpi_border_overlay=0x7f020014;
        public static final int ldpi_charging=0x7f020015;
        public static final int ldpi_charging05=0x7f020016;
        public static final int ldpi_charging1=0x7f020017;
        public static final int ldpi_charging15=0x7f020018;
        public static final int ldpi_charging2=0x7f020019;
        public static final int ldpi_charging25=0x7f02001a;
        public static final int ldpi_charging3=0x7f02001b;
        public static final int ldpi_label=0x7f02001c;
        public static final int orange_bar=0x7f02001d;
        public static final int preview_background=0x7f02001e;
        public static final int red_bar=0x7f02001f;
        public static final int tabicon_prefs=0x7f020020;
        public static final int tabicon_prefs_black=0x7f020021;
        public static final int tabicon_prefs_white=0x7f020022;
        public static final int tabicon_preview=0x7f020023;
        public static final int tabicon_preview_black=0x7f020024;
        public static final int tabicon_preview_white=0x7f020025;
    }
    public static final class id {
        public static final int AccuracyText=0x7f08000e;
        public static final int BarView=0x7f080004;
        public static final int ChargingOverlay=0x7f080007;
        public static final int ChargingOverlayWrapper=0x7f080006;
        public static final int Disclaimer=0x7f080012;
        public static final int HealthText=0x7f08000c;
        public static final int RelativeLayout01=0x7f080002;
        public static final int ScrollView01=0x7f08000b;
        public static final int StatusText=0x7f08000d;
        public static final int TechText=0x7f080011;
        public static final int TempText=0x7f08000f;
        public static final int TextOverlay=0x7f080003;
        public static final int UsageButton=0x7f080013;
        public static final int VoltageText=0x7f080010;
        public static final int WidgetFrameLayout=0x7f080015;
        public static final int WidgetPreview=0x7f080014;
        public static final int background=0x7f080001;
        public static final int border_overlay=0x7f08000a;
        public static final int hdpi_border_overlay=0x7f080005;
        public static final int label=0x7f080009;
        public static final int overlay=0x7f080008;
        public static final int whole_widget=0x7f080000;
    }
    public static final class layout {
        public static final int changelog=0x7f030000;
        public static final int hdpi_widget=0x7f030001;
        public static final int ldpi_widget=0x7f030002;
        public static final int main=0x7f030003;
        public static final int not_installed=0x7f030004;
        public static final int preview_text=0x7f030005;
        public static final int widget_preview=0x7f030006;
    }
    public static final class string {
        /**
         * Application name
         */
        public static final int app_name=0x7f070000;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
        public static final int widgetprovider=0x7f040001;
    }
}
