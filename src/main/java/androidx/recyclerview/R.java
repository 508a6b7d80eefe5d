package androidx.recyclerview;

public final class R {
  public static final class attr {
    public static int recyclerViewStyle = 2130903933;
  }

  public static final class dimen {
    public static int fastscroll_default_thickness = 2131099794;
    public static int fastscroll_margin = 2131099795;
    public static int fastscroll_minimum_range = 2131099796;
  }

  public static final class styleable {
    public static int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130903084, 2130903627};

    public static int[] FontFamily = {2130903527, 2130903528, 2130903529, 2130903530, 2130903531, 2130903532, 2130903533, 2130903534};

    public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903525, 2130903535, 2130903536, 2130903537, 2130904207};

    public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};

    public static int[] GradientColorItem = {16843173, 16844052};

    public static int[] RecyclerView = {16842948, 16842987, 16842993, 2130903485, 2130903486, 2130903487, 2130903488, 2130903489, 2130903637, 2130903939, 2130903995, 2130904001};
    public static int RecyclerView_android_orientation = 0;
    public static int RecyclerView_android_clipToPadding = 1;
    public static int RecyclerView_android_descendantFocusability = 2;
    public static int RecyclerView_fastScrollEnabled = 3;
    public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static int RecyclerView_layoutManager = 8;
    public static int RecyclerView_reverseLayout = 9;
    public static int RecyclerView_spanCount = 10;
    public static int RecyclerView_stackFromEnd = 11;
  }
}
