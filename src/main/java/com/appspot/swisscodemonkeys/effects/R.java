package com.appspot.swisscodemonkeys.effects;

public final class R {
    public static final class anim {
        public static final int activity_next=0x7f040000;
        public static final int activity_prev=0x7f040001;
        public static final int edit_menu_fade_in=0x7f040002;
        public static final int edit_menu_fade_out=0x7f040003;
        public static final int fade_in=0x7f040004;
        public static final int menu_move_down=0x7f040005;
        public static final int menu_move_up=0x7f040006;
        public static final int move_out=0x7f040007;
        public static final int undo=0x7f040008;
    }
    public static final class array {
        public static final int jpegQualityTitles=0x7f070002;
        public static final int jpegQualityValues=0x7f070003;
        public static final int sizeTitles=0x7f070000;
        public static final int sizeValues=0x7f070001;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int gray=0x7f090000;
    }
    public static final class drawable {
        public static final int add=0x7f020000;
        public static final int delete=0x7f020001;
        public static final int gallery_arrow=0x7f020002;
        public static final int gallery_item=0x7f020003;
        public static final int gallery_item_arrow=0x7f020004;
        public static final int gallery_pressed=0x7f020005;
        public static final int gallery_selected=0x7f020006;
        public static final int gallery_selected_arrow=0x7f020007;
        public static final int icon=0x7f020008;
        public static final int next=0x7f020009;
        public static final int prev=0x7f02000a;
        public static final int remove=0x7f02000b;
        public static final int theme_gray_button=0x7f02000c;
        public static final int theme_gray_button_disabled=0x7f02000d;
        public static final int theme_gray_button_pressed=0x7f02000e;
        public static final int theme_gray_button_selected=0x7f02000f;
        public static final int theme_gray_button_style=0x7f020010;
        public static final int theme_progress_horizontal=0x7f020011;
        public static final int theme_seek_thumb=0x7f020012;
        public static final int theme_seek_thumb_normal=0x7f020013;
        public static final int theme_seek_thumb_pressed=0x7f020014;
        public static final int theme_seek_thumb_selected=0x7f020015;
    }
    public static final class id {
        public static final int FrameLayout01=0x7f0a002d;
        public static final int FrameLayout02=0x7f0a0017;
        public static final int GalleryFrame=0x7f0a0018;
        public static final int ImageFrame=0x7f0a0014;
        public static final int ImageView01=0x7f0a002a;
        public static final int TextView01=0x7f0a0025;
        public static final int alertTitle=0x7f0a0004;
        public static final int bottomImage=0x7f0a0015;
        public static final int buttonCancel=0x7f0a000e;
        public static final int buttonDelete=0x7f0a0011;
        public static final int buttonLeft=0x7f0a0010;
        public static final int buttonLoadImage=0x7f0a0026;
        public static final int buttonOk=0x7f0a000d;
        public static final int buttonRight=0x7f0a0012;
        public static final int confirm=0x7f0a0009;
        public static final int contentPanel=0x7f0a0006;
        public static final int editMode=0x7f0a001c;
        public static final int edit_effect=0x7f0a000f;
        public static final int effectGallery=0x7f0a001a;
        public static final int effectText=0x7f0a000a;
        public static final int effectTitle=0x7f0a0019;
        public static final int effects=0x7f0a001d;
        public static final int emptySession=0x7f0a002e;
        public static final int entry=0x7f0a002b;
        public static final int icon=0x7f0a0003;
        public static final int layout111=0x7f0a000c;
        public static final int menu_add_effect=0x7f0a001b;
        public static final int menu_edit_effect=0x7f0a001e;
        public static final int menu_select_effect=0x7f0a0021;
        public static final int no_image=0x7f0a0024;
        public static final int paramLayout=0x7f0a000b;
        public static final int paramName=0x7f0a0028;
        public static final int paramSeekBar=0x7f0a0029;
        public static final int parameter=0x7f0a0027;
        public static final int parentPanel=0x7f0a0000;
        public static final int redo=0x7f0a001f;
        public static final int root=0x7f0a0013;
        public static final int sessionDelete=0x7f0a002c;
        public static final int session_grid=0x7f0a002f;
        public static final int switchEditMode=0x7f0a0023;
        public static final int text1=0x7f0a0007;
        public static final int text2=0x7f0a0008;
        public static final int titleDivider=0x7f0a0005;
        public static final int title_template=0x7f0a0002;
        public static final int topImage=0x7f0a0016;
        public static final int topPanel=0x7f0a0001;
        public static final int topTitle=0x7f0a0022;
        public static final int undo=0x7f0a0020;
    }
    public static final class layout {
        public static final int chooser_dialog=0x7f030000;
        public static final int chooser_list_item=0x7f030001;
        public static final int confirm=0x7f030002;
        public static final int edit_effect=0x7f030003;
        public static final int main=0x7f030004;
        public static final int menu_add_effect=0x7f030005;
        public static final int menu_edit_effect=0x7f030006;
        public static final int menu_select_effect=0x7f030007;
        public static final int no_image=0x7f030008;
        public static final int param=0x7f030009;
        public static final int session_entry=0x7f03000a;
        public static final int session_history=0x7f03000b;
        public static final int spinner=0x7f03000c;
    }
    public static final class string {
        public static final int addEffect=0x7f060029;
        public static final int app_name=0x7f060018;
        public static final int askBeforeLeave=0x7f060009;
        public static final int askBeforeLeaveSummary=0x7f060047;
        public static final int askBeforeLeaveTitle=0x7f060046;
        public static final int cancel=0x7f060010;
        public static final int clearEffects=0x7f060036;
        public static final int contactDevs=0x7f06000a;
        public static final int contactDevsSummary=0x7f060049;
        public static final int contactDevsTitle=0x7f060048;
        public static final int deleteDialog=0x7f06002b;
        public static final int deleteEffectFromSession=0x7f06002a;
        public static final int editEffect=0x7f060021;
        public static final int editEffectButton=0x7f060020;
        public static final int editEffects=0x7f060016;
        public static final int effectsBlur=0x7f060024;
        public static final int effectsColor=0x7f060023;
        public static final int effectsDecoration=0x7f060026;
        public static final int effectsTransform=0x7f060025;
        public static final int emptySession=0x7f06000e;
        public static final int extraEmailLine=0x7f060019;
        public static final int favorites=0x7f060022;
        public static final int fx=0x7f060013;
        public static final int hello=0x7f060017;
        public static final int imageSettings=0x7f06003f;
        public static final int justgallery=0x7f06004a;
        public static final int loadImage=0x7f06001e;
        public static final int loadSessionMessage=0x7f060030;
        public static final int loadingDialog=0x7f06002f;
        public static final int loadingEffectFromHistory=0x7f06002c;
        public static final int loadingImageDialog=0x7f060033;
        public static final int loadingImageMessage=0x7f060034;
        public static final int noImage=0x7f06000f;
        public static final int ok=0x7f060011;
        public static final int onlyEffect=0x7f060032;
        public static final int original=0x7f06001f;
        public static final int pref_settings=0x7f060001;
        public static final int pref_update_category_title=0x7f060002;
        public static final int pref_update_summary=0x7f060004;
        public static final int pref_update_title=0x7f060003;
        public static final int preferences=0x7f060000;
        public static final int quality=0x7f060008;
        public static final int qualityDialogTitle=0x7f060044;
        public static final int qualitySummary=0x7f060043;
        public static final int qualityTitle=0x7f060045;
        public static final int reallyWantToLeave=0x7f060028;
        public static final int redo=0x7f060015;
        public static final int saveError=0x7f06001c;
        public static final int saveMemError=0x7f06002d;
        public static final int saveToast=0x7f06004b;
        public static final int savedImage=0x7f06001d;
        public static final int savingDialog=0x7f06001b;
        public static final int savingSession=0x7f060027;
        public static final int selectEffect=0x7f060012;
        public static final int sendImage=0x7f06001a;
        public static final int sessionHistory=0x7f06002e;
        public static final int sessionTitle=0x7f06000d;
        public static final int sharingSection=0x7f060037;
        public static final int signature=0x7f060006;
        public static final int signatureDefault=0x7f06003d;
        public static final int signatureSummary=0x7f06003c;
        public static final int signatureTitle=0x7f06003b;
        public static final int size=0x7f060007;
        public static final int sizeDialogTitle=0x7f060042;
        public static final int sizeSummary=0x7f060041;
        public static final int sizeTitle=0x7f060040;
        public static final int sizeWarning=0x7f06003e;
        public static final int subject=0x7f060005;
        public static final int subjectDefault=0x7f06003a;
        public static final int subjectSummary=0x7f060039;
        public static final int subjectTitle=0x7f060038;
        public static final int toastAdded=0x7f06000c;
        public static final int toastRemoved=0x7f06000b;
        public static final int undo=0x7f060014;
        public static final int yes=0x7f060035;
        public static final int yesBoth=0x7f060031;
    }
    public static final class style {
        public static final int ButtonGray=0x7f080001;
        public static final int SeekBarGray=0x7f080000;
        public static final int SpinnerGray=0x7f080002;
        public static final int ThemeGray=0x7f080003;
        public static final int Theme_Dialog_Alert=0x7f080004;
    }
    public static final class styleable {
        public static final int[] Gallery1={android.R.attr.galleryItemBackground};
        public static final int Gallery1_android_galleryItemBackground=0;
    }
    public static final class xml {
        public static final int preferences=0x7f050000;
    }
}
