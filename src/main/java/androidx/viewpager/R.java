package androidx.viewpager;

public final class R {
  private R() {}

  public static final class styleable {
    public static int[] ColorStateListItem = { 0x010101a5, 0x0101031f, 0x01010647, 0x7f03002e, 0x7f0302bd };
    /**
     * This symbol is the offset where the {@link android.R.attr#color}
     * attribute's value can be found in the {@link #ColorStateListItem} array.
     */
    public static int ColorStateListItem_android_color = 0;
    /**
     * This symbol is the offset where the {@link android.R.attr#alpha}
     * attribute's value can be found in the {@link #ColorStateListItem} array.
     */
    public static int ColorStateListItem_android_alpha = 1;
    /**
     * This symbol is the offset where the {@link android.R.attr#lStar}
     * attribute's value can be found in the {@link #ColorStateListItem} array.
     */
    public static int ColorStateListItem_android_lStar = 2;
    /**
     * This symbol is the offset where the {@link androidx.appcompat.R.attr#alpha}
     * attribute's value can be found in the {@link #ColorStateListItem} array.
     */
    public static int ColorStateListItem_alpha = 3;
    /**
     * This symbol is the offset where the {@link androidx.appcompat.R.attr#lStar}
     * attribute's value can be found in the {@link #ColorStateListItem} array.
     */
    public static int ColorStateListItem_lStar = 4;
    /**
     * Attributes that can be used with a FontFamily.
     */
    public static int[] FontFamily = { 0x7f03023c, 0x7f03023d, 0x7f03023e, 0x7f03023f, 0x7f030240, 0x7f030241, 0x7f030242, 0x7f030243 };
    /**
     * This symbol is the offset where the {@link androidx.appcompat.R.attr#fontProviderAuthority}
     * attribute's value can be found in the {@link #FontFamily} array.
     */
    public static int FontFamily_fontProviderAuthority = 0;
    /**
     * This symbol is the offset where the {@link androidx.appcompat.R.attr#fontProviderCerts}
     * attribute's value can be found in the {@link #FontFamily} array.
     */
    public static int FontFamily_fontProviderCerts = 1;
    /**
     * This symbol is the offset where the {@link androidx.appcompat.R.attr#fontProviderFallbackQuery}
     * attribute's value can be found in the {@link #FontFamily} array.
     */
    public static int FontFamily_fontProviderFallbackQuery = 2;
    /**
     * This symbol is the offset where the {@link androidx.appcompat.R.attr#fontProviderFetchStrategy}
     * attribute's value can be found in the {@link #FontFamily} array.
     */
    public static int FontFamily_fontProviderFetchStrategy = 3;
    /**
     * This symbol is the offset where the {@link androidx.appcompat.R.attr#fontProviderFetchTimeout}
     * attribute's value can be found in the {@link #FontFamily} array.
     */
    public static int FontFamily_fontProviderFetchTimeout = 4;
    /**
     * This symbol is the offset where the {@link androidx.appcompat.R.attr#fontProviderPackage}
     * attribute's value can be found in the {@link #FontFamily} array.
     */
    public static int FontFamily_fontProviderPackage = 5;
    /**
     * This symbol is the offset where the {@link androidx.appcompat.R.attr#fontProviderQuery}
     * attribute's value can be found in the {@link #FontFamily} array.
     */
    public static int FontFamily_fontProviderQuery = 6;
    /**
     * This symbol is the offset where the {@link androidx.appcompat.R.attr#fontProviderSystemFontFamily}
     * attribute's value can be found in the {@link #FontFamily} array.
     */
    public static int FontFamily_fontProviderSystemFontFamily = 7;
    /**
     * Attributes that can be used with a FontFamilyFont.
     */
    public static int[] FontFamilyFont = { 0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f03023a, 0x7f030244, 0x7f030245, 0x7f030246, 0x7f030564 };
    /**
     * This symbol is the offset where the {@link android.R.attr#font}
     * attribute's value can be found in the {@link #FontFamilyFont} array.
     */
    public static int FontFamilyFont_android_font = 0;
    /**
     * This symbol is the offset where the {@link android.R.attr#fontWeight}
     * attribute's value can be found in the {@link #FontFamilyFont} array.
     */
    public static int FontFamilyFont_android_fontWeight = 1;
    /**
     * This symbol is the offset where the {@link android.R.attr#fontStyle}
     * attribute's value can be found in the {@link #FontFamilyFont} array.
     */
    public static int FontFamilyFont_android_fontStyle = 2;
    /**
     * This symbol is the offset where the {@link android.R.attr#ttcIndex}
     * attribute's value can be found in the {@link #FontFamilyFont} array.
     */
    public static int FontFamilyFont_android_ttcIndex = 3;
    /**
     * This symbol is the offset where the {@link android.R.attr#fontVariationSettings}
     * attribute's value can be found in the {@link #FontFamilyFont} array.
     */
    public static int FontFamilyFont_android_fontVariationSettings = 4;
    /**
     * This symbol is the offset where the {@link androidx.appcompat.R.attr#font}
     * attribute's value can be found in the {@link #FontFamilyFont} array.
     */
    public static int FontFamilyFont_font = 5;
    /**
     * This symbol is the offset where the {@link androidx.appcompat.R.attr#fontStyle}
     * attribute's value can be found in the {@link #FontFamilyFont} array.
     */
    public static int FontFamilyFont_fontStyle = 6;
    /**
     * This symbol is the offset where the {@link androidx.appcompat.R.attr#fontVariationSettings}
     * attribute's value can be found in the {@link #FontFamilyFont} array.
     */
    public static int FontFamilyFont_fontVariationSettings = 7;
    /**
     * This symbol is the offset where the {@link androidx.appcompat.R.attr#fontWeight}
     * attribute's value can be found in the {@link #FontFamilyFont} array.
     */
    public static int FontFamilyFont_fontWeight = 8;
    /**
     * This symbol is the offset where the {@link androidx.appcompat.R.attr#ttcIndex}
     * attribute's value can be found in the {@link #FontFamilyFont} array.
     */
    public static int FontFamilyFont_ttcIndex = 9;
    /**
     * Attributes that can be used with a GradientColor.
     */
    public static int[] GradientColor = { 0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3, 0x010101a4, 0x01010201, 0x0101020b, 0x01010510, 0x01010511, 0x01010512, 0x01010513 };
    /**
     * This symbol is the offset where the {@link android.R.attr#startColor}
     * attribute's value can be found in the {@link #GradientColor} array.
     */
    public static int GradientColor_android_startColor = 0;
    /**
     * This symbol is the offset where the {@link android.R.attr#endColor}
     * attribute's value can be found in the {@link #GradientColor} array.
     */
    public static int GradientColor_android_endColor = 1;
    /**
     * This symbol is the offset where the {@link android.R.attr#type}
     * attribute's value can be found in the {@link #GradientColor} array.
     */
    public static int GradientColor_android_type = 2;
    /**
     * This symbol is the offset where the {@link android.R.attr#centerX}
     * attribute's value can be found in the {@link #GradientColor} array.
     */
    public static int GradientColor_android_centerX = 3;
    /**
     * This symbol is the offset where the {@link android.R.attr#centerY}
     * attribute's value can be found in the {@link #GradientColor} array.
     */
    public static int GradientColor_android_centerY = 4;
    /**
     * This symbol is the offset where the {@link android.R.attr#gradientRadius}
     * attribute's value can be found in the {@link #GradientColor} array.
     */
    public static int GradientColor_android_gradientRadius = 5;
    /**
     * This symbol is the offset where the {@link android.R.attr#tileMode}
     * attribute's value can be found in the {@link #GradientColor} array.
     */
    public static int GradientColor_android_tileMode = 6;
    /**
     * This symbol is the offset where the {@link android.R.attr#centerColor}
     * attribute's value can be found in the {@link #GradientColor} array.
     */
    public static int GradientColor_android_centerColor = 7;
    /**
     * This symbol is the offset where the {@link android.R.attr#startX}
     * attribute's value can be found in the {@link #GradientColor} array.
     */
    public static int GradientColor_android_startX = 8;
    /**
     * This symbol is the offset where the {@link android.R.attr#startY}
     * attribute's value can be found in the {@link #GradientColor} array.
     */
    public static int GradientColor_android_startY = 9;
    /**
     * This symbol is the offset where the {@link android.R.attr#endX}
     * attribute's value can be found in the {@link #GradientColor} array.
     */
    public static int GradientColor_android_endX = 10;
    /**
     * This symbol is the offset where the {@link android.R.attr#endY}
     * attribute's value can be found in the {@link #GradientColor} array.
     */
    public static int GradientColor_android_endY = 11;
    /**
     * Attributes that can be used with a GradientColorItem.
     */
    public static int[] GradientColorItem = { 0x010101a5, 0x01010514 };
    /**
     * This symbol is the offset where the {@link android.R.attr#color}
     * attribute's value can be found in the {@link #GradientColorItem} array.
     */
    public static int GradientColorItem_android_color = 0;
    /**
     * This symbol is the offset where the {@link android.R.attr#offset}
     * attribute's value can be found in the {@link #GradientColorItem} array.
     */
    public static int GradientColorItem_android_offset = 1;

    private styleable() {}
  }

  public static final class attr {
    /**
     * <p>May be an integer value, such as "<code>100</code>".
     */
    public static int alpha = 0x7f03002e;
    /**
     * The font to use for text. Value is "@font/" followed by a resource identifier.
     */
    public static int font = 0x7f03023a;
    /**
     * The authority of the Provider to be used for the request.
     */
    public static int fontProviderAuthority = 0x7f03023c;
    /**
     * The sets of hashes for the certificate transparency for the array of signatures used to
     *     compare against the signatures on packages returned by this request.
     */
    public static int fontProviderCerts = 0x7f03023d;
    /**
     * The strategy to use when fetching fonts from a provider.
     */
    public static int fontProviderFetchStrategy = 0x7f03023f;
    /**
     * The amount of time, in milliseconds, to wait for a font fetch to complete.
     */
    public static int fontProviderFetchTimeout = 0x7f030240;
    /**
     * The package for the Provider to be used for the request.
     */
    public static int fontProviderPackage = 0x7f030241;
    /**
     * The query to be passed to the Provider to be used for the request.
     */
    public static int fontProviderQuery = 0x7f030242;
    /**
     * The desired text style, such as "normal" and "italic".
     */
    public static int fontStyle = 0x7f030244;
    /**
     * The value to specify font variation settings.
     */
    public static int fontVariationSettings = 0x7f030245;
    /**
     * The desired weight of the font. This is a value from 1 to 1000 the same as TTF OpenType's
     * usWeightClass.
     */
    public static int fontWeight = 0x7f030246;
    /**
     * Only used for TTC (font collections, single file includes multiple font files). Identifies
     * which sub-font to use. Value is 0-based index number.
     */
    public static int ttcIndex = 0x7f030564;

    private attr() {}
  }

  /**
   * Color definition.
   */
  public static final class color {
    public static int notification_action_color_filter = 0x7f0503a8;
    public static int notification_icon_bg_color = 0x7f0503a9;
    public static int ripple_material_light = 0x7f05051b;
    public static int secondary_text_default_material_light = 0x7f05051d;

    private color() {}
  }

  /**
   * Dimensional resources.
   */
  public static final class dimen {
    public static int compat_button_inset_horizontal_material = 0x7f060058;
    public static int compat_button_inset_vertical_material = 0x7f060059;
    public static int compat_button_padding_horizontal_material = 0x7f06005a;
    public static int compat_button_padding_vertical_material = 0x7f06005b;
    public static int compat_control_corner_material = 0x7f06005c;
    public static int compat_notification_large_icon_max_height = 0x7f06005d;
    public static int compat_notification_large_icon_max_width = 0x7f06005e;
    public static int notification_action_icon_size = 0x7f0603f2;
    public static int notification_action_text_size = 0x7f0603f3;
    public static int notification_big_circle_margin = 0x7f0603f4;
    public static int notification_content_margin_start = 0x7f0603f5;
    public static int notification_large_icon_height = 0x7f0603f6;
    public static int notification_large_icon_width = 0x7f0603f7;
    public static int notification_main_column_padding_top = 0x7f0603f8;
    public static int notification_media_narrow_margin = 0x7f0603f9;
    public static int notification_right_icon_size = 0x7f0603fa;
    public static int notification_right_side_padding_top = 0x7f0603fb;
    public static int notification_small_icon_background_padding = 0x7f0603fc;
    public static int notification_small_icon_size_as_large = 0x7f0603fd;
    public static int notification_subtext_size = 0x7f0603fe;
    public static int notification_top_pad = 0x7f0603ff;
    public static int notification_top_pad_large_text = 0x7f060400;

    private dimen() {}
  }

  /**
   * Drawable resources
   */
  public static final class drawable {
    public static int notification_action_background = 0x7f0700ff;
    public static int notification_bg = 0x7f070100;
    public static int notification_bg_low = 0x7f070101;
    public static int notification_bg_low_normal = 0x7f070102;
    public static int notification_bg_low_pressed = 0x7f070103;
    public static int notification_bg_normal = 0x7f070104;
    public static int notification_bg_normal_pressed = 0x7f070105;
    public static int notification_icon_background = 0x7f070106;
    public static int notification_template_icon_bg = 0x7f070108;
    public static int notification_template_icon_low_bg = 0x7f070109;
    public static int notification_tile_bg = 0x7f07010a;
    public static int notify_panel_notification_icon_bg = 0x7f07010b;

    private drawable() {}
  }

  /**
   * ID definition.
   */
  public static final class id {
    public static int action_container = 0x7f08003b;
    public static int action_divider = 0x7f08003d;
    public static int action_image = 0x7f08003e;
    public static int action_text = 0x7f080044;
    public static int actions = 0x7f080045;
    public static int async = 0x7f080057;
    public static int blocking = 0x7f080066;
    public static int chronometer = 0x7f0800b1;
    public static int forever = 0x7f080117;
    public static int icon = 0x7f08012e;
    public static int icon_group = 0x7f08012f;
    public static int info = 0x7f080143;
    public static int italic = 0x7f080147;
    public static int line1 = 0x7f08015c;
    public static int line3 = 0x7f08015d;
    public static int normal = 0x7f0801b2;
    public static int notification_background = 0x7f0801b4;
    public static int notification_main_column = 0x7f0801b5;
    public static int notification_main_column_container = 0x7f0801b6;
    public static int right_icon = 0x7f080201;
    public static int right_side = 0x7f080202;
    public static int tag_transition_group = 0x7f080259;
    public static int tag_unhandled_key_event_manager = 0x7f08025a;
    public static int tag_unhandled_key_listeners = 0x7f08025b;
    public static int text = 0x7f08025e;
    public static int text2 = 0x7f08025f;
    public static int time = 0x7f08026e;
    public static int title = 0x7f08026f;

    private id() {}
  }

  /**
   * Integer definitions
   */
  public static final class integer {
    public static int status_bar_notification_info_maxnum = 0x7f090048;

    private integer() {}
  }

  /**
   * Layout resources
   */
  public static final class layout {
    public static int notification_action = 0x7f0c0081;
    public static int notification_action_tombstone = 0x7f0c0082;
    public static int notification_template_custom_big = 0x7f0c0083;
    public static int notification_template_icon_group = 0x7f0c0084;
    public static int notification_template_part_chronometer = 0x7f0c0085;
    public static int notification_template_part_time = 0x7f0c0086;

    private layout() {}
  }

  /**
   * String definitions.
   */
  public static final class string {
    public static int status_bar_notification_info_overflow = 0x7f1200d8;

    private string() {}
  }

  /**
   * Style/theme definitions.
   */
  public static final class style {
    public static int TextAppearance_Compat_Notification = 0x7f1301f6;
    public static int TextAppearance_Compat_Notification_Info = 0x7f1301f7;
    public static int TextAppearance_Compat_Notification_Line2 = 0x7f1301f8;
    public static int TextAppearance_Compat_Notification_Time = 0x7f1301f9;
    public static int TextAppearance_Compat_Notification_Title = 0x7f1301fa;
    public static int Widget_Compat_NotificationActionContainer = 0x7f13038e;
    public static int Widget_Compat_NotificationActionText = 0x7f13038f;

    private style() {}
  }
}
