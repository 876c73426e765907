package com.dalveto.magicnotes;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131099682;
        public static int ic_launcher_background = 2131099749;
        public static int purple_200 = 2131100411;
        public static int purple_500 = 2131100412;
        public static int purple_700 = 2131100413;
        public static int teal_200 = 2131100426;
        public static int teal_700 = 2131100427;
        public static int white = 2131100430;

        private color() {}
    }

    public static final class dimen {
        public static int fab_margin = 2131165330;

        private dimen() {}
    }

    public static final class drawable {
        public static int ic_add = 2131230860;
        public static int ic_add_photo = 2131230861;
        public static int ic_backup = 2131230863;
        public static int ic_close = 2131230872;
        public static int ic_delete = 2131230873;
        public static int ic_edit = 2131230874;
        public static int ic_launcher_background = 2131230876;
        public static int ic_launcher_foreground = 2131230877;
        public static int ic_mic = 2131230881;
        public static int ic_palette = 2131230886;
        public static int ic_pause = 2131230887;
        public static int ic_play = 2131230888;
        public static int ic_save = 2131230889;
        public static int ic_settings = 2131230891;
        public static int ic_share = 2131230892;
        public static int ic_stop = 2131230893;

        private drawable() {}
    }

    public static final class id {
        public static int action_delete = 2131296316;
        public static int action_edit = 2131296318;
        public static int action_settings = 2131296325;
        public static int action_share = 2131296326;
        public static int addImageButton = 2131296331;
        public static int audio_controls = 2131296345;
        public static int btnBackup = 2131296366;
        public static int btnStartStop = 2131296367;
        public static int container = 2131296394;
        public static int contentEditText = 2131296396;
        public static int contentInputLayout = 2131296397;
        public static int contentTextView = 2131296399;
        public static int content_layout = 2131296400;
        public static int dateTextView = 2131296411;
        public static int duration = 2131296441;
        public static int etPinCode = 2131296455;
        public static int etTitle = 2131296456;
        public static int fabAddNote = 2131296460;
        public static int fabAddVoice = 2131296461;
        public static int fullScreenImageView = 2131296482;
        public static int imageView = 2131296506;
        public static int imagesRecycler = 2131296507;
        public static int menu_save = 2131296557;
        public static int nav_graph = 2131296593;
        public static int note_content = 2131296610;
        public static int note_date = 2131296611;
        public static int note_title = 2131296612;
        public static int notesListFragment = 2131296613;
        public static int pinCodeContainer = 2131296649;
        public static int play_button = 2131296650;
        public static int progressBar = 2131296655;
        public static int progressContainer = 2131296656;
        public static int recyclerView = 2131296662;
        public static int removeButton = 2131296663;
        public static int seekBar = 2131296693;
        public static int switchPinCode = 2131296737;
        public static int titleEditText = 2131296771;
        public static int toolbar = 2131296774;
        public static int tvProgressStatus = 2131296786;
        public static int tvStatus = 2131296787;
        public static int voice_icon = 2131296802;

        private id() {}
    }

    public static final class layout {
        public static int activity_full_screen_image = 2131492892;
        public static int activity_main = 2131492893;
        public static int activity_note_detail = 2131492894;
        public static int activity_note_edit = 2131492895;
        public static int dialog_settings = 2131492914;
        public static int dialog_voice_note = 2131492915;
        public static int fragment_notes_list = 2131492917;
        public static int item_editable_image = 2131492920;
        public static int item_note = 2131492921;
        public static int item_selected_image = 2131492922;

        private layout() {}
    }

    public static final class menu {
        public static int menu_main = 2131623936;
        public static int menu_note_detail = 2131623937;
        public static int note_edit_menu = 2131623938;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {}
    }

    public static final class navigation {
        public static int nav_graph = 2131755008;

        private navigation() {}
    }

    public static final class string {
        public static int add_image = 2131886107;
        public static int add_note = 2131886108;
        public static int app_name = 2131886110;
        public static int backup_restore = 2131886112;
        public static int backup_title = 2131886113;
        public static int biometric_auth_subtitle = 2131886114;
        public static int biometric_auth_title = 2131886115;
        public static int biometric_error = 2131886116;
        public static int biometric_failed = 2131886117;
        public static int biometric_not_recognized = 2131886118;
        public static int biometric_not_setup_message = 2131886119;
        public static int biometric_not_setup_title = 2131886120;
        public static int biometric_subtitle = 2131886123;
        public static int biometric_success = 2131886124;
        public static int biometric_title = 2131886125;
        public static int cancel = 2131886139;
        public static int content_or_image_required = 2131886145;
        public static int content_required = 2131886146;
        public static int delete = 2131886149;
        public static int delete_confirmation = 2131886150;
        public static int deletepin = 2131886151;
        public static int discard = 2131886153;
        public static int edit = 2131886154;
        public static int edit_note = 2131886155;
        public static int enable_pin_code = 2131886156;
        public static int enter_pin = 2131886157;
        public static int export_error = 2131886160;
        public static int export_notes = 2131886161;
        public static int export_success = 2131886162;
        public static int exporting_notes = 2131886163;
        public static int go_to_settings = 2131886185;
        public static int import_error = 2131886188;
        public static int import_notes = 2131886189;
        public static int import_success = 2131886190;
        public static int importing_notes = 2131886191;
        public static int no = 2131886295;
        public static int no_name = 2131886296;
        public static int no_notes_to_export = 2131886297;
        public static int note_content = 2131886298;
        public static int note_deleted = 2131886299;
        public static int note_options = 2131886300;
        public static int note_saved = 2131886301;
        public static int note_title = 2131886302;
        public static int ok = 2131886303;
        public static int pin_code_disabled = 2131886309;
        public static int pin_code_required = 2131886310;
        public static int pin_code_saved = 2131886311;
        public static int pin_correct = 2131886312;
        public static int pin_incorrect = 2131886313;
        public static int pin_length_error = 2131886314;
        public static int pin_must_be_4_digits = 2131886315;
        public static int pin_not_set = 2131886316;
        public static int pincode_settings = 2131886317;
        public static int preparing_data = 2131886318;
        public static int processing = 2131886319;
        public static int record_error = 2131886320;
        public static int record_error_saving = 2131886321;
        public static int record_init_error = 2131886322;
        public static int record_no_audio_warning = 2131886323;
        public static int record_permission_denied = 2131886324;
        public static int record_permission_explanation = 2131886325;
        public static int record_permission_title = 2131886326;
        public static int record_prepare_error = 2131886327;
        public static int record_start = 2131886328;
        public static int record_stop = 2131886329;
        public static int recording_in_progress = 2131886330;
        public static int save = 2131886331;
        public static int save_and_exit = 2131886332;
        public static int savepincode = 2131886333;
        public static int settings = 2131886339;
        public static int setup_pin_first = 2131886340;
        public static int share = 2131886341;
        public static int share_note = 2131886342;
        public static int start_recording = 2131886345;
        public static int stop_recording = 2131886347;
        public static int too_many_attempts = 2131886348;
        public static int undo = 2131886349;
        public static int unnamed_note = 2131886350;
        public static int unsaved_changes_message = 2131886351;
        public static int unsaved_changes_title = 2131886352;
        public static int use_pin_code = 2131886359;
        public static int voice_note = 2131886361;
        public static int yes = 2131886362;

        private string() {}
    }

    public static final class style {
        public static int BottomSheetDialog = 2131951903;
        public static int CustomSeekBar = 2131951907;
        public static int ModalBottomSheet = 2131951928;
        public static int ShapeAppearanceBottomSheet = 2131952003;
        public static int SquareShapeAppearance = 2131952023;
        public static int Theme_MagicNotes = 2131952172;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;

        private xml() {}
    }
}
