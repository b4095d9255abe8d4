package com.lansato.travelmoodpro;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int bg_native_saved_avatar = 2131230846;
        public static int bg_native_saved_back_outline = 2131230847;
        public static int bg_native_saved_icon_outline = 2131230848;
        public static int bg_native_saved_panel = 2131230849;
        public static int bg_native_saved_selected = 2131230850;
        public static int bg_native_saved_sort = 2131230851;
        public static int bg_native_saved_trips_back = 2131230852;
        public static int bg_native_saved_trips_count = 2131230853;
        public static int bg_native_saved_trips_page = 2131230854;
        public static int bg_native_saved_trips_search = 2131230855;
        public static int bg_native_trip_viewer_header = 2131230856;
        public static int bg_saved_trip_inline_menu = 2131230857;
        public static int bg_widget_count_pill = 2131230858;
        public static int bg_widget_count_pill_light = 2131230859;
        public static int bg_widget_saved_trips = 2131230860;
        public static int bg_widget_saved_trips_light = 2131230861;
        public static int bg_widget_selected_day_1 = 2131230862;
        public static int bg_widget_selected_day_2 = 2131230863;
        public static int bg_widget_selected_day_3 = 2131230864;
        public static int bg_widget_selected_day_4 = 2131230865;
        public static int bg_widget_selected_day_5 = 2131230866;
        public static int bg_widget_selected_edit_pill = 2131230867;
        public static int bg_widget_selected_order_button = 2131230868;
        public static int bg_widget_selected_order_number = 2131230869;
        public static int bg_widget_selected_tile = 2131230870;
        public static int bg_widget_selected_trips_light = 2131230871;
        public static int bg_widget_trip_row = 2131230872;
        public static int bg_widget_trip_row_light = 2131230873;
        public static int ic_delete_solid = 2131230919;
        public static int ic_edit_outline = 2131230920;
        public static int ic_launcher_background = 2131230922;
        public static int ic_native_cloud_arrow = 2131230930;
        public static int ic_native_cloud_back = 2131230931;
        public static int ic_native_cloud_bookmark = 2131230932;
        public static int ic_native_cloud_calendar = 2131230933;
        public static int ic_native_cloud_check = 2131230934;
        public static int ic_native_cloud_chevron = 2131230935;
        public static int ic_native_cloud_grid = 2131230936;
        public static int ic_native_cloud_list = 2131230937;
        public static int ic_native_cloud_map = 2131230938;
        public static int ic_native_cloud_more = 2131230939;
        public static int ic_native_cloud_refresh = 2131230940;
        public static int ic_native_cloud_sample_check = 2131230941;
        public static int ic_native_cloud_sparkles = 2131230942;
        public static int ic_native_cloud_square = 2131230943;
        public static int ic_native_saved_account = 2131230944;
        public static int ic_native_saved_search = 2131230945;
        public static int ic_native_saved_search_clear = 2131230946;
        public static int ic_native_sort_az = 2131230947;
        public static int ic_native_sort_future = 2131230948;
        public static int ic_native_sort_oldest = 2131230949;
        public static int ic_native_sort_recent = 2131230950;
        public static int ic_native_sort_za = 2131230951;
        public static int ic_shortcut_background_white = 2131230956;
        public static int ic_shortcut_recent_trip = 2131230957;
        public static int ic_shortcut_recent_trip_adaptive = 2131230958;
        public static int ic_shortcut_recent_trip_inset = 2131230959;
        public static int ic_shortcut_saved_trips = 2131230960;
        public static int ic_shortcut_saved_trips_adaptive = 2131230961;
        public static int ic_shortcut_saved_trips_inset = 2131230962;
        public static int ic_widget_selected_star = 2131230963;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnBack = 2131296346;
        public static int clearSearchButton = 2131296360;
        public static int emptyState = 2131296413;
        public static int gridViewButton = 2131296447;
        public static int listView = 2131296481;
        public static int mapSavedTripsBadge = 2131296484;
        public static int nativeAvatarImage = 2131296543;
        public static int nativeBrandPro = 2131296544;
        public static int nativeBrandTitle = 2131296545;
        public static int nativeHeaderLogo = 2131296546;
        public static int nativeSavedEyebrow = 2131296547;
        public static int nativeSavedTripsRoot = 2131296548;
        public static int nativeSearchSurface = 2131296549;
        public static int nativeViewerRoot = 2131296550;
        public static int previewContext = 2131296598;
        public static int previewDatesInfo = 2131296599;
        public static int previewDatesLine = 2131296600;
        public static int previewHead = 2131296601;
        public static int previewMetaRow = 2131296602;
        public static int previewPrimaryRow = 2131296603;
        public static int previewSavedIcon = 2131296604;
        public static int previewSavedInfo = 2131296605;
        public static int previewSavedLine = 2131296606;
        public static int previewTripInfo = 2131296607;
        public static int refreshTripsButton = 2131296613;
        public static int saved_trip_adapter_ref = 2131296624;
        public static int searchTripsInput = 2131296633;
        public static int selected_config_checkbox = 2131296646;
        public static int selected_config_move_down = 2131296647;
        public static int selected_config_move_up = 2131296648;
        public static int selected_config_order_number = 2131296649;
        public static int selected_days_1 = 2131296650;
        public static int selected_days_2 = 2131296651;
        public static int selected_days_3 = 2131296652;
        public static int selected_days_4 = 2131296653;
        public static int selected_days_5 = 2131296654;
        public static int selected_tile_1 = 2131296655;
        public static int selected_tile_2 = 2131296656;
        public static int selected_tile_3 = 2131296657;
        public static int selected_tile_4 = 2131296658;
        public static int selected_tile_5 = 2131296659;
        public static int selected_tiles_container = 2131296660;
        public static int selected_title_1 = 2131296661;
        public static int selected_title_2 = 2131296662;
        public static int selected_title_3 = 2131296663;
        public static int selected_title_4 = 2131296664;
        public static int selected_title_5 = 2131296665;
        public static int selected_widget_cancel = 2131296666;
        public static int selected_widget_config_empty = 2131296667;
        public static int selected_widget_counter = 2131296668;
        public static int selected_widget_edit = 2131296669;
        public static int selected_widget_header = 2131296670;
        public static int selected_widget_save = 2131296671;
        public static int selected_widget_trip_list = 2131296672;
        public static int sortChevronIcon = 2131296685;
        public static int sortPickerTrigger = 2131296686;
        public static int sortTripsButton = 2131296687;
        public static int tvLibraryCount = 2131296758;
        public static int tvResultsCount = 2131296759;
        public static int tvSavedTripsTitle = 2131296760;
        public static int viewModeButton = 2131296766;
        public static int webView = 2131296774;
        public static int widget_count = 2131296776;
        public static int widget_empty = 2131296777;
        public static int widget_header = 2131296778;
        public static int widget_root = 2131296779;
        public static int widget_trip_days_1 = 2131296780;
        public static int widget_trip_days_2 = 2131296781;
        public static int widget_trip_days_3 = 2131296782;
        public static int widget_trip_days_4 = 2131296783;
        public static int widget_trip_days_5 = 2131296784;
        public static int widget_trip_list = 2131296785;
        public static int widget_trip_row_1 = 2131296786;
        public static int widget_trip_row_2 = 2131296787;
        public static int widget_trip_row_3 = 2131296788;
        public static int widget_trip_row_4 = 2131296789;
        public static int widget_trip_row_5 = 2131296790;
        public static int widget_trip_row_click_target = 2131296791;
        public static int widget_trip_row_label = 2131296792;
        public static int widget_trip_title_1 = 2131296793;
        public static int widget_trip_title_2 = 2131296794;
        public static int widget_trip_title_3 = 2131296795;
        public static int widget_trip_title_4 = 2131296796;
        public static int widget_trip_title_5 = 2131296797;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int activity_saved_trip_viewer = 2131492893;
        public static int activity_saved_trips = 2131492894;
        public static int activity_selected_trips_widget_configure = 2131492895;
        public static int widget_saved_trip_row_dark = 2131492976;
        public static int widget_saved_trip_row_light = 2131492977;
        public static int widget_saved_trips = 2131492978;
        public static int widget_saved_trips_light = 2131492979;
        public static int widget_saved_trips_preview_dark = 2131492980;
        public static int widget_saved_trips_preview_light = 2131492981;
        public static int widget_selected_trip_config_row = 2131492982;
        public static int widget_selected_trips = 2131492983;
        public static int widget_selected_trips_compact = 2131492984;
        public static int widget_selected_trips_preview = 2131492985;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755038;
        public static int shortcut_my_saved_trips = 2131755204;
        public static int widget_saved_trips_dark_picker_name = 2131755208;
        public static int widget_saved_trips_empty = 2131755209;
        public static int widget_saved_trips_light_picker_name = 2131755210;
        public static int widget_saved_trips_name = 2131755211;
        public static int widget_saved_trips_subtitle = 2131755212;
        public static int widget_selected_trips_cancel = 2131755213;
        public static int widget_selected_trips_choose = 2131755214;
        public static int widget_selected_trips_config_counter = 2131755215;
        public static int widget_selected_trips_config_empty = 2131755216;
        public static int widget_selected_trips_config_subtitle = 2131755217;
        public static int widget_selected_trips_config_title = 2131755218;
        public static int widget_selected_trips_edit = 2131755219;
        public static int widget_selected_trips_name = 2131755220;
        public static int widget_selected_trips_picker_name = 2131755221;
        public static int widget_selected_trips_save = 2131755222;
        public static int widget_selected_trips_subtitle = 2131755223;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_TravelMoodIntelligence = 2131821173;

        private style() {
        }
    }

    public static final class xml {
        public static int saved_trips_widget_info = 2131951616;
        public static int saved_trips_widget_info_light = 2131951617;
        public static int selected_trips_widget_info = 2131951618;
        public static int shortcuts = 2131951619;

        private xml() {
        }
    }
}
