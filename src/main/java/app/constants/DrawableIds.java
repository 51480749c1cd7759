/*
 * Gathers drawable resource ids in one place, some as literal values and some from the generated R
 * class. PuzzleWebView decodes the four album thumbnails named here, plus the search thumbnail,
 * into bitmaps for its album grid. The other entries are not read by the code here.
 */
package app.constants;

import com.melmetro.android.game.yopuzzle.R;

public abstract class DrawableIds {
    public static int drawableA = 0x7f07008a;
    public static int drawableB = 0x7f070095;
    public static int albumFavoritesThumbnail = 0x7f0700b8;
    public static int drawableD = 0x7f0700b9;
    public static int drawableE = 0x7f0700c0;
    public static int drawableF = 0x7f0700ca;
    public static int drawableG = 0x7f0700cb;
    public static int albumBuiltinThumbnail = 0x7f0700cc;
    public static int albumFullThumbnail = 0x7f0700d1;
    public static int albumGalleryThumbnail = 0x7f0700de;
    public static int albumSearchThumbnail = 0x7f0700e2;
    public static int drawableL = 0x7f0700e3;
    public static int drawableM = 0x7f0700e8;
    public static int drawableN = 0x7f0700ec;
    public static int drawableO = 0x7f0700ef;
    public static int drawableP = 0x7f0700f3;
    public static int drawableQ = 0x7f0700f6;
    public static int drawableR = 0x7f0700f9;
    public static int drawableS = 0x7f0700fd;
    /**
     * From here down the ids come from the generated R class, so they follow resource changes at
     * each build. The literal values above stay correct only while the built resource table keeps
     * the same entries.
     */
    public static int favoritePlaceholder = R.drawable.favorite_placeholder;
    public static int galleryItemBackground = R.drawable.gallery_item_background;
    public static int thumbnailPlaceholder = R.drawable.thumbnail_placeholder;
    public static int levelThumbnailFirst = R.drawable.level_thumb_1;
    /**
     * Each slide id points at the first image of its set, and the sets run from the first to the
     * eighth.
     */
    public static int firstSlideSet = R.drawable.slide_1_1;
    public static int secondSlideSet = R.drawable.slide_2_1;
    public static int thirdSlideSet = R.drawable.slide_3_1;
    public static int fourthSlideSet = R.drawable.slide_4_1;
    public static int fifthSlideSet = R.drawable.slide_5_1;
    public static int sixthSlideSet = R.drawable.slide_6_1;
    public static int seventhSlideSet = R.drawable.slide_7_1;
    public static int eighthSlideSet = R.drawable.slide_8_1;
}
